import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Drives the real MIDlet in MicroEmulator's headless host, started once for the whole test run. */
class Game {
    /**
     * Record stores kept in memory, so every JVM starts with none; the system class loader lets
     * the tests reach the MIDlet's own classes and static fields directly.
     */
    static final String[] HOST_ARGS = {"--usesystemclassloader", "--rms", "memory", "SoccerMIDlet"};
    /** What the handset showed from start to the title menu, and the settings the new store gave. */
    static final List<String> startSequence = new ArrayList<>();
    static boolean soundAtStart;
    static boolean vibrationAtStart;
    private static boolean started;

    /**
     * Runs once per JVM. It is synchronized, so a second caller blocks until the first has reached
     * the title menu.
     */
    static synchronized void start() {
        if (started) {
            return;
        }
        started = true;
        Thread host = new Thread(() -> Headless.main(HOST_ARGS));
        // Daemon, so the host never keeps the test JVM alive.
        host.setDaemon(true);
        host.start();
        // SoccerMIDlet's static fields need the host's context: touch it only once the MIDlet exists
        waitFor("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() != null);
        waitFor("the title menu", () -> {
            String seen = describe(current());
            // Adds a screen only when it differs from the last one seen, and skips
            // non-SoccerCanvas screens. A splash shown for less than one 20 ms poll can be missed.
            if (!seen.isEmpty() && (startSequence.isEmpty() || !startSequence.get(startSequence.size() - 1).equals(seen))) {
                startSequence.add(seen);
            }
            return "title".equals(seen);
        });
        // Read right at the title menu, before any test toggles them.
        soundAtStart = SettingsStore.soundEnabled;
        vibrationAtStart = SettingsStore.vibrationEnabled;
    }

    private static String describe(Displayable shown) {
        if (!(shown instanceof SoccerCanvas)) {
            return "";
        }
        if ((Boolean) get(shown, "splash")) {
            return (Boolean) get(shown, "showCompany") ? "company" : "logo";
        }
        // describe has already returned "" for anything but a SoccerCanvas, so screen() cannot be
        // -1 here.
        return screen() == 100 ? "title" : "screen " + screen();
    }

    /** Shows the title menu as the logo splash hands it on, with the match time setting at 1 minute. */
    static void title() {
        start();
        // Set before the canvas is built, so every test starts with one-minute matches.
        SoccerMIDlet.settings.putSetting("TM", "1");
        show(new SoccerCanvas((byte) 100));
    }

    static void show(Displayable next) {
        Display.getDisplay(SoccerMIDlet.instance).setCurrent(next);
        // setCurrent may take effect later, so wait until the display reports the new screen.
        waitFor("the new screen", () -> current() == next);
    }

    static Displayable current() {
        return Display.getDisplay(SoccerMIDlet.instance).getCurrent();
    }

    static int screen() {
        Displayable shown = current();
        // -1 for a match, a penalty, a form or nothing.
        return shown instanceof SoccerCanvas ? (Byte) get(shown, "screen") : -1;
    }

    static MatchCanvas match() {
        Displayable shown = current();
        return shown instanceof MatchCanvas ? (MatchCanvas) shown : null;
    }

    static void press(int keyCode) {
        handle("keyPressed", keyCode);
    }

    static void release(int keyCode) {
        handle("keyReleased", keyCode);
    }

    /** Calls a key handler of the canvas that is current, as the host's event thread would. */
    private static void handle(String handler, int keyCode) {
        try {
            // keyPressed and keyReleased are protected in Canvas. Calling them reflectively still
            // dispatches to the current canvas's override.
            Method method = Canvas.class.getDeclaredMethod(handler, int.class);
            method.setAccessible(true);
            // Runs on the caller's thread, not on the host's event thread.
            method.invoke(current(), keyCode);
        } catch (InvocationTargetException e) {
            // Unwraps the reflection wrapper so the game's own exception is the reported cause.
            throw new AssertionError(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void key(int keyCode) {
        press(keyCode);
        release(keyCode);
    }

    /** Presses the key of a game action (Canvas.UP, DOWN, LEFT, RIGHT, FIRE) the given number of times. */
    static void action(int gameAction, int times) {
        for (int i = 0; i < times; i++) {
            // The key code is looked up before each press, because the current canvas can change
            // after a key.
            key(((Canvas) current()).getKeyCode(gameAction));
        }
    }

    static void fire() {
        action(Canvas.FIRE, 1);
    }

    /** From the title menu: New Game, then the cup menu entry at the given row. */
    static void newGame(int cupMenuRow) {
        fire();
        waitFor("the cup menu", () -> screen() == 11);
        // Rows count from 0 at the top of the cup menu.
        action(Canvas.DOWN, cupMenuRow);
        fire();
    }

    /**
     * Plays the current match until it reaches one of the given states, kicking off and taking set pieces
     * as a player would; where wantedLead is set, puts the ball over the goal line for your team whenever
     * your lead is smaller.
     */
    static MatchCanvas play(int wantedLead, int... untilStates) {
        waitFor("the match", () -> match() != null);
        MatchCanvas match = match();
        // Four minutes per call, whichever states are wanted.
        long end = System.currentTimeMillis() + 240000;
        while (true) {
            int state = match.getState();
            for (int wanted : untilStates) {
                if (state == wanted) {
                    return match;
                }
            }
            // Fails if another screen replaces the match before a wanted state comes.
            if (current() != match || System.currentTimeMillis() > end) {
                throw new AssertionError("the match did not reach " + java.util.Arrays.toString(untilStates) + ", state " + state);
            }
            // Kick-off: UP stays held until the state leaves 20.
            if (state == 20) {
                int up = match.getKeyCode(Canvas.UP);
                match.keyPressed(up);
                waitFor("the kick-off", () -> match.getState() != 20);
                match.keyReleased(up);
            } else if (state == 80 || state == 90) {
                action(Canvas.FIRE, 1);
            } else if (state == 50 && lead(match) < wantedLead) {
                goalForYourTeam(match);
                waitFor("the goal", () -> match.getState() != 50);
            }
            sleep(50);
        }
    }

    static int lead(MatchCanvas match) {
        // Team 0 is yours, so the value is positive when you lead.
        return match.getTeam((byte) 0).getScore() - match.getTeam((byte) 1).getScore();
    }

    /** Puts the ball still on your opponents' goal line, between the posts. */
    static void goalForYourTeam(MatchCanvas match) {
        // x 128 is between the posts. homeSide picks the end, so the goal stays the opponents'
        // after the sides change.
        putBall(match, 128, match.homeSide == 0 ? -4 : 352);
    }

    /** Puts the ball still and free at the given place while the match thread rests. */
    static void putBall(MatchCanvas match, int x, int y) {
        // The 300 ms pause gives the match thread time to rest before the ball is touched.
        match.pauseGame();
        sleep(300);
        Piece ball = match.getBall();
        ball.setVelocity(0, 0, 0, false);
        ball.reset();
        ball.setPosition(x, y, 0);
        match.resumeGame();
    }

    /** Saves the game record as given (key, value, key, value ...) in the MIDlet's own store. */
    static void seed(String... keysAndValues) {
        // Takes the keys and values as pairs; an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            SoccerMIDlet.settings.putSetting(keysAndValues[i], keysAndValues[i + 1]);
        }
        // One save after all puts writes the whole set.
        SoccerMIDlet.settings.save();
    }

    static Object get(Object owner, String name) {
        try {
            // A Class reads a static field, anything else an instance field. getDeclaredField
            // finds only fields declared on that exact class, not inherited ones.
            Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner instanceof Class ? null : owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void waitFor(String what, BooleanSupplier condition) {
        // The condition is checked before any sleep, so one that already holds returns at once. It
        // is then polled every 20 ms for up to 60 s.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(20);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
