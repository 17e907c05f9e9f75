/*
 * Checks the rules behind the menu jobs directly in the hosted game code: the settings record
 * format, formations and lineups, cup and league bookkeeping, and the penalty keeper's rolls.
 * Tests build teams and canvases themselves, or put values into SoccerMIDlet.settings and call
 * SoccerCanvas.loadGame, instead of going through menus. The penalty test swaps in a Random whose
 * nextInt returns a scripted list, and puts the shared one back afterwards.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** The rules the jobs rest on, in the game's own code as MicroEmulator hosts it. */
public class RulesTest {
    @Before
    public void hostTheGame() {
        // Starts the host on first use only, since the settings and static game state below need
        // it.
        Game.start();
        // Gives SoccerCanvas.shirtColors a two-entry array when nothing has set it yet, so the
        // teams and canvas built directly below do not meet a null one.
        if (SoccerCanvas.shirtColors == null) {
            SoccerCanvas.shirtColors = new byte[2];
        }
    }

    @Test
    public void settingsRecordIsLengthPrefixedKeysAndValuesInOneRecord() throws Exception {
        // reset with null gives an empty store, so a key never put reads null.
        SettingsStore store = SettingsStore.reset("RulesDB", null);
        assertNull("a new store holds nothing", store.getSetting("SOUND"));
        store.putSetting("SOUND", "false");
        store.save();
        store.putSetting("SOUND", "true");
        store.save();
        store.close();

        RecordStore raw = RecordStore.openRecordStore("RulesDB", false);
        // Two saves leave a single record, id 1, because save rewrites it. Each key and value is
        // one length byte followed by its characters: 5 then SOUND, 4 then true.
        assertEquals("saving again rewrites the one record", 1, raw.getNumRecords());
        assertArrayEquals(new byte[] {5, 'S', 'O', 'U', 'N', 'D', 4, 't', 'r', 'u', 'e'}, raw.getRecord(1));
        // A record written by hand checks the reading side. TM has length 1 and value 7. CS has
        // length 0 and reads as the empty string. SOUND, absent from the record, reads null.
        raw.setRecord(1, new byte[] {2, 'T', 'M', 1, '7', 2, 'C', 'S', 0}, 0, 9);
        raw.closeRecordStore();

        SettingsStore reread = SettingsStore.load("RulesDB");
        assertEquals("7", reread.getSetting("TM"));
        assertEquals("", reread.getSetting("CS"));
        assertNull(reread.getSetting("SOUND"));
        reread.close();
    }

    @Test
    public void storeWithAnEmptyRecordIsRefusedAndResetToAnEmptyOne() throws Exception {
        RecordStore raw = RecordStore.openRecordStore("EmptyDB", true);
        // A record of zero bytes makes load return null. reset then leaves the store with no
        // records until something is saved.
        raw.addRecord(new byte[0], 0, 0);
        raw.closeRecordStore();
        assertNull(SettingsStore.load("EmptyDB"));

        SettingsStore fresh = SettingsStore.reset("EmptyDB", null);
        assertNull(fresh.getSetting("SOUND"));
        fresh.close();
        raw = RecordStore.openRecordStore("EmptyDB", false);
        assertEquals(0, raw.getNumRecords());
        raw.closeRecordStore();
    }

    @Test
    public void formationNibblesGiveEachLineItsPlayersAndOneKeeper() {
        // Team 0's starting formation gives players 0 to 9 field positions and player 10 the
        // keeper.
        Team team = new Team(false);
        team.loadTeam((byte) 0);
        String[] positions = new String[11];
        for (byte player = 0; player < 11; player++) {
            positions[player] = Team.positionName(team.getPlayer(player).getRank());
        }
        assertArrayEquals(new String[] {"LF", "MF", "RF", "LC", "MC", "RC", "LB", "MB", "MB", "RB", "GK"}, positions);

        for (int formation = 0; formation < Team.formations.length; formation++) {
            int[] perLine = new int[4];
            int keepers = 0;
            for (byte player = 0; player < 11; player++) {
                byte rank = team.getPlayer(player).getRank();
                if (rank == 70) {
                    keepers++;
                } else {
                    perLine[rank % 10]++;
                }
            }
            assertEquals(1, keepers);
            for (int line = 0; line < 4; line++) {
                assertEquals("formation " + formation + " line " + line, (Team.formations[formation] >> (4 * line)) & 15, perLine[line]);
            }
            // After formations.length calls to nextFormation the code wraps to the first, and
            // prevFormation from there wraps to the last.
            team.nextFormation();
        }
        assertEquals("after the last comes the first", Team.formations[0], team.getFormationCode());
        team.prevFormation();
        assertEquals(Team.formations[Team.formations.length - 1], team.getFormationCode());
    }

    @Test
    public void lineupWithAPlayerUsedTwiceIsRefused() {
        Team team = new Team(false);
        team.loadTeam((byte) 3);
        assertTrue(team.hasValidFormation());
        // Putting player 0 into slot 1 repeats slot 0's player and is refused. The substitute 11
        // makes the lineup valid again. Player 12 is one past the last and wraps to 0, repeating
        // it once more.
        team.assignPlayer((byte) 1, (byte) 0);
        assertFalse(team.hasValidFormation());
        team.assignPlayer((byte) 1, (byte) 11);
        assertTrue("the substitute in place of the second", team.hasValidFormation());
        team.assignPlayer((byte) 2, (byte) 12);
        assertEquals("past the last player comes the first", 0, team.getPlayerSlot((byte) 2));
        assertFalse(team.hasValidFormation());
    }

    @Test
    public void cupSlotTakesTheWinnerOfItsPair() {
        load("CT", "0", "Teams", "20,21,22,23,24,25,26,27,28,29,30,31,1,2,3,4",
                "Cup", "-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1");
        // In a cup, recordResult(1) sends on the away team of the next open pair and 0 the home
        // team. Pair 20/21 gives 21 in slot 0, and pair 22/23 gives 22 in slot 1.
        SoccerCanvas.recordResult((byte) 1);
        SoccerCanvas.recordResult((byte) 0);
        byte[] cup = (byte[]) Game.get(SoccerCanvas.class, "cupTeams");
        assertEquals("away wins the first pair", 21, cup[0]);
        assertEquals("home wins the second pair", 22, cup[1]);

        // CT and Teams stay from the first load. With slots 0 to 7 filled, 20 v 22 with an away
        // win puts 22 in slot 8, and 24 v 26 with a home win puts 24 in slot 9.
        load("Cup", "20,22,24,26,28,30,1,3,-1,-1,-1,-1,-1,-1,-1,-1");
        SoccerCanvas.recordResult((byte) 1);
        SoccerCanvas.recordResult((byte) 0);
        cup = (byte[]) Game.get(SoccerCanvas.class, "cupTeams");
        assertEquals("the quarter-final takes the winners of slots 0 and 1", 22, cup[8]);
        assertEquals(24, cup[9]);
    }

    @Test
    public void leagueTalliesAWinADrawAndALossForBothTeams() {
        String nothing = "0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0";
        // T1 22 and T2 4 sit at indices 2 and 15 of Teams, where their tallies go. A 0 is a win
        // for T1, 2 a draw and 1 a win for T2, so T1 ends 1-1-2, T2 ends 2-1-1, and there are
        // eight entries in all.
        load("CT", "1", "Teams", "20,21,22,23,24,25,26,27,28,29,30,31,1,2,3,4", "T1", "22", "T2", "4",
                "Wins", nothing, "Draws", nothing, "Losses", nothing);
        SoccerCanvas.recordResult((byte) 0);
        SoccerCanvas.recordResult((byte) 2);
        SoccerCanvas.recordResult((byte) 1);
        SoccerCanvas.recordResult((byte) 1);
        byte[] wins = (byte[]) Game.get(SoccerCanvas.class, "wins");
        byte[] draws = (byte[]) Game.get(SoccerCanvas.class, "draws");
        byte[] losses = (byte[]) Game.get(SoccerCanvas.class, "losses");
        assertArrayEquals(new byte[] {1, 1, 2}, new byte[] {wins[2], draws[2], losses[2]});
        assertArrayEquals(new byte[] {2, 1, 1}, new byte[] {wins[15], draws[15], losses[15]});
        assertEquals("no other team played", 8, sum(wins) + sum(draws) + sum(losses));
    }

    private static void load(String... keysAndValues) {
        // Puts the values into the MIDlet's settings without saving, then rebuilds the game's
        // static state from them.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            SoccerMIDlet.settings.putSetting(keysAndValues[i], keysAndValues[i + 1]);
        }
        SoccerCanvas.loadGame();
    }

    private static int sum(byte[] values) {
        int sum = 0;
        for (byte value : values) {
            sum += value;
        }
        return sum;
    }

    @Test
    public void keeperSavesOnlyWhereTheShotGoesAndWhenHisRollBeatsTen() {
        // the rolls are the shot's direction, its height and the keeper's chance; 2 picks the middle of three
        assertTrue("5 guesses the middle", saved('5', 2, 2, 12));
        // The same middle shot with a last roll of 11 instead of 12 goes in. Key 4 misses a shot
        // whose first roll is 2 but saves one whose first roll is 1.
        assertFalse("a roll of 10 lets it in", saved('5', 2, 2, 11));
        assertFalse("4 guesses the left", saved('4', 2, 2, 12));
        assertTrue(saved('4', 1, 2, 12));
    }

    /** The computer shoots with the given rolls of SoccerCanvas.random; you keep with the given key. */
    private static boolean saved(char keeperKey, int... rolls) {
        // Only the no-argument nextInt is scripted, so a draw past the given rolls throws. The
        // shared Random is restored in finally, along with hideNotify, whatever the outcome.
        Random chance = SoccerCanvas.random;
        SoccerCanvas.random = new Random() {
            int next;

            public int nextInt() {
                return rolls[next++];
            }
        };
        Team shooters = new Team(false);
        shooters.loadTeam((byte) 0);
        Team keepers = new Team(true);
        keepers.loadTeam((byte) 1);
        // Team 0 shoots at team 1. The keeper key is pressed at once, and saved is read once state
        // reaches 50.
        PenaltyCanvas penalty = new PenaltyCanvas(shooters, keepers, (byte) 0, true, null, null);
        try {
            penalty.keyPressed(keeperKey);
            Game.waitFor("the result", () -> (Byte) Game.get(penalty, "state") == 50);
            return (Boolean) Game.get(penalty, "saved");
        } finally {
            penalty.hideNotify();
            SoccerCanvas.random = chance;
        }
    }
}
