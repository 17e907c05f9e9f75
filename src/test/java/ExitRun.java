import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotOpenException;

import org.microemu.MIDletBridge;

/** Runs in a JVM of its own: starts the game, picks Exit on the title menu and tells what became of it. */
public class ExitRun {
    /**
     * Exits through System.exit in any case; JobsTest judges the run by its exit status and the
     * last printed line.
     */
    public static void main(String[] args) throws Exception {
        try {
            Game.start();
            SoccerMIDlet game = SoccerMIDlet.instance;
            // Held before Exit so it can still be queried once destroyApp has closed it.
            RecordStore store = (RecordStore) Game.get(SoccerMIDlet.settings, "store");
            Game.action(Canvas.DOWN, 5);
            int fire = ((Canvas) Game.current()).getKeyCode(Canvas.FIRE);
            // the key's repaint waits on the host's event thread, which ends with the MIDlet
            Thread exit = new Thread(() -> Game.press(fire));
            // Daemon, so a press still blocked after the MIDlet ends cannot keep this JVM alive.
            exit.setDaemon(true);
            exit.start();
            Game.waitFor("the MIDlet's end", () -> MIDletBridge.getMIDletContext(game) == null);
            try {
                // On a closed record store this throws RecordStoreNotOpenException, which is the
                // outcome the test wants.
                store.getNumRecords();
                System.out.println("store open");
            } catch (RecordStoreNotOpenException e) {
                System.out.println("store closed, MIDlet ended");
            }
        } finally {
            System.exit(0);
        }
    }
}
