/*
 * Drives the hosted MIDlet through the menu paths a player would take. Before each test a new
 * title canvas is shown. Keys go in through Game's helpers, which call the current canvas's key
 * handlers directly. Results are read back from the screen number, from static SoccerCanvas fields
 * reached by reflection, and from the MIDlet's settings store. The host starts once per JVM, so
 * the store and the static game state carry over from one test to the next, and the bonus-team
 * tests lock the team again in finally blocks. The exit test runs ExitRun in a JVM of its own, so
 * ending that MIDlet leaves the shared host running.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Before;
import org.junit.Test;

/** One test a job, each through the MIDlet as MicroEmulator runs it. */
public class JobsTest {
    /**
     * A Teams record in which each of the sixteen ids appears once, in order, so that in seeded
     * standings and cup entries index i is team i.
     */
    static final String SIXTEEN_TEAMS = "0,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15";

    /**
     * Runs before each test. Game.title starts the host on first use, sets the match time to 1
     * minute and waits until a new title canvas is current, so the first key of each test lands on
     * a title menu.
     */
    @Before
    public void showTitleMenu() {
        Game.title();
    }

    @Test
    public void startShowsTheSplashesThenTheTitleMenuWithSoundAndVibrationOnAndACallDoesNotHoldTheLogo() {
        // the company splash hands on to the logo; the headless host at times shows what startApp sets only late
        List<String> seen = Game.startSequence;
        // startSequence is filled once, by the first Game.start in this JVM, and holds each screen
        // in the order seen with repeats collapsed. The last two must be logo then title, and the
        // only longer run allowed puts the company splash before them.
        assertEquals(Arrays.asList("logo", "title"), seen.subList(seen.size() - 2, seen.size()));
        assertTrue(seen.size() == 2 || seen.equals(Arrays.asList("company", "logo", "title")));
        assertNotNull(SoccerMIDlet.settings);
        assertTrue(Game.soundAtStart);
        assertTrue(Game.vibrationAtStart);

        // a call hides the logo before its three seconds are up: shown again, it hands on to the title menu
        SoccerCanvas logo = new SoccerCanvas(false);
        Game.show(logo);
        Game.show(new Form("call"));
        // Sleeping past the logo's three seconds while the call is shown means the logo can only
        // hand on after it is current again.
        Game.sleep(3500);
        // Plain setCurrent rather than Game.show: show waits for current() to be the logo, and the
        // logo may already have handed on by the time that check runs.
        Display.getDisplay(SoccerMIDlet.instance).setCurrent(logo);
        Game.waitFor("the title menu after the call", () -> Game.current() != logo && Game.screen() == 100);
    }

    @Test
    public void settingsToggleSoundAndVibrationAndKeepThemInTheStore() {
        // Two rows down opens the settings screen, 101. Its first row toggles sound and its second
        // toggles vibration, as the assertions below read them.
        Game.action(Canvas.DOWN, 2);
        Game.fire();
        assertEquals(101, Game.screen());
        Game.fire();
        Game.action(Canvas.DOWN, 1);
        Game.fire();
        assertFalse(SettingsStore.soundEnabled);
        assertFalse(SettingsStore.vibrationEnabled);
        // Each toggle is saved at once: a second SettingsStore opened on SoccerDB reads the
        // strings "false". It is closed again so it does not stay open beside the MIDlet's own
        // store.
        SettingsStore reread = SettingsStore.load("SoccerDB");
        assertEquals("false", reread.getSetting("SOUND"));
        assertEquals("false", reread.getSetting("VIBRATION"));
        reread.close();

        // Fire on the vibration row turns vibration back on, and one row up plus Fire restores
        // sound, leaving both on for the tests that follow.
        Game.fire();
        Game.action(Canvas.UP, 1);
        Game.fire();
        assertTrue(SettingsStore.soundEnabled);
        assertTrue(SettingsStore.vibrationEnabled);
        assertEquals("true", SoccerMIDlet.settings.getSetting("SOUND"));
        // Two rows below vibration is the entry that returns to the title, screen 100.
        Game.action(Canvas.DOWN, 2);
        Game.fire();
        assertEquals(100, Game.screen());
    }

    @Test
    public void helpScrollsWithinItsBoundsAndAboutReturnsToTheTitle() {
        // Three rows down is Help, screen 90. helpScroll is a static field read by reflection.
        Game.action(Canvas.DOWN, 3);
        Game.fire();
        assertEquals(90, Game.screen());
        // Each arrow press moves helpScroll by 17. Ten DOWN presses stop at the floor of -119,
        // three UP presses give -119 + 3 × 17 = -68, and ten more UP presses stop at 0 rather than
        // going positive.
        Game.action(Canvas.DOWN, 10);
        assertEquals(-119, Game.get(SoccerCanvas.class, "helpScroll"));
        Game.action(Canvas.UP, 3);
        assertEquals(-68, Game.get(SoccerCanvas.class, "helpScroll"));
        Game.action(Canvas.UP, 10);
        assertEquals(0, Game.get(SoccerCanvas.class, "helpScroll"));
        Game.fire();
        assertEquals(100, Game.screen());

        // One row down from where the cursor now rests opens screen 102, and Fire there leads back
        // to the title.
        Game.action(Canvas.DOWN, 1);
        Game.fire();
        assertEquals(102, Game.screen());
        Game.fire();
        assertEquals(100, Game.screen());
    }

    @Test
    public void matchSettingCyclesTheMatchTimeTogglesChangeSidesAndGoesBack() {
        // Row 3 of the cup menu opens the match setting screen, 80. Its first row cycles TM, which
        // title() set to 1, so eight presses give 2 through 9 and the ninth wraps to 1.
        Game.newGame(3);
        assertEquals(80, Game.screen());
        for (int minutes = 2; minutes <= 9; minutes++) {
            Game.fire();
            assertEquals("" + minutes, SoccerMIDlet.settings.getSetting("TM"));
        }
        Game.fire();
        assertEquals("1", SoccerMIDlet.settings.getSetting("TM"));

        // changeSides is read first because earlier tests may have left either value. Two presses
        // must flip the stored CS string and then flip it back.
        boolean changeSides = SoccerCanvas.changeSides;
        Game.action(Canvas.DOWN, 1);
        Game.fire();
        assertEquals("" + !changeSides, SoccerMIDlet.settings.getSetting("CS"));
        Game.fire();
        assertEquals("" + changeSides, SoccerMIDlet.settings.getSetting("CS"));
        // The third row leaves for the cup menu.
        Game.action(Canvas.DOWN, 1);
        Game.fire();
        Game.waitFor("the cup menu", () -> Game.screen() == 11);
    }

    @Test
    public void practiceMatchIsPlayedToItsEndAgainstADifferentTeam() {
        // Row 2 of the cup menu opens screen 12, and its first entry leads to team selection,
        // screen 20.
        Game.newGame(2);
        assertEquals(12, Game.screen());
        Game.fire();
        assertEquals(20, Game.screen());
        // The first Fire picks your team. The second, on the same team, must leave the screen at
        // 20. Moving RIGHT to another team lets Fire start the match.
        Game.fire();
        Game.fire();
        assertEquals("your own team is no opponent", 20, Game.screen());
        Game.action(Canvas.RIGHT, 1);
        Game.fire();
        // A wantedLead of -99 never triggers a placed goal, so the match runs on its own to state
        // 60, after which the game returns to the cup menu.
        Game.play(-99, 60);
        Game.waitFor("the cup menu", () -> Game.screen() == 11);
    }

    @Test
    public void penaltyPracticeShootsSwapsSidesAndLeavesWithASoftKey() {
        // One row down on screen 12 starts penalty practice, with the team choice made as for a
        // match.
        Game.newGame(2);
        Game.action(Canvas.DOWN, 1);
        Game.fire();
        Game.fire();
        Game.action(Canvas.RIGHT, 1);
        Game.fire();
        Game.waitFor("the penalty", () -> Game.current() instanceof PenaltyCanvas);
        PenaltyCanvas shot = (PenaltyCanvas) Game.current();
        // kickerStage is kept so the next round can be checked for the two teams trading roles.
        Team shooters = (Team) Game.get(shot, "kickerStage");
        // LEFT is held until direction reads 0 and only then released, so the aim is set before
        // the shot. FIRE is then held for 300 ms before release.
        int left = shot.getKeyCode(Canvas.LEFT);
        Game.press(left);
        Game.waitFor("the aim", () -> (Byte) Game.get(shot, "direction") == 0);
        Game.release(left);
        int fire = shot.getKeyCode(Canvas.FIRE);
        Game.press(fire);
        Game.sleep(300);
        Game.release(fire);
        Game.waitFor("the result", () -> (Byte) Game.get(shot, "state") == 50);
        // An x below 64 once the result is in shows that the left aim took effect.
        assertTrue("aimed left", ((Piece) Game.get(shot, "ball")).getPosX() < 64);

        // The next round is a new PenaltyCanvas. The former kickerStage must now keep goal, and
        // the computer's kicker is enabled.
        Game.waitFor("the next round", () -> Game.current() != shot);
        PenaltyCanvas next = (PenaltyCanvas) Game.current();
        assertEquals(shooters, Game.get(next, "keeperStage"));
        assertTrue("the computer shoots now", ((Piece) Game.get(next, "kicker")).isEnabled());
        // Key code -21 ends practice and goes back to the cup menu.
        Game.press(-21);
        Game.waitFor("the cup menu", () -> Game.screen() == 11);
    }

    @Test
    public void worldCupDrawsSixteenTeamsTakesALineupAndFillsTheRound() {
        // Row 0 is the world cup. Fire on team selection leads to the bracket, screen 30, with
        // your team 0 first in teamIds and sixteen distinct ids drawn.
        Game.newGame(0);
        Game.fire();
        assertEquals(30, Game.screen());
        byte[] teamIds = (byte[]) Game.get(SoccerCanvas.class, "teamIds");
        assertEquals(0, teamIds[0]);
        Set<Byte> distinct = new HashSet<>();
        for (byte id : teamIds) {
            distinct.add(id);
        }
        assertEquals(16, distinct.size());

        // Screen 40 is the lineup, where RIGHT changes the row the cursor is on. The first row
        // sets the formation to formations[1], the second sets the jersey to 1, and the third puts
        // player 11 in slot 0.
        Game.fire();
        assertEquals(40, Game.screen());
        Team yours = ((Team[]) Game.get(SoccerCanvas.class, "teams"))[0];
        Game.action(Canvas.RIGHT, 1);
        assertEquals(Team.formations[1], yours.getFormationCode());
        Game.action(Canvas.DOWN, 1);
        Game.action(Canvas.RIGHT, 1);
        assertEquals(1, yours.getJersey());
        Game.action(Canvas.DOWN, 1);
        Game.action(Canvas.RIGHT, 1);
        assertEquals("the substitute comes on", 11, yours.getPlayerSlot((byte) 0));

        // With wantedLead 2 the helper places a goal for you whenever your lead is under two in
        // open play, steering both halves toward the win the bracket check needs.
        Game.fire();
        Game.play(2, 65);
        Game.waitFor("the second-half lineup", () -> Game.screen() == 50);
        Game.fire();
        Game.play(2, 60);
        Game.waitFor("the bracket", () -> Game.screen() == 30);
        // Slot s of the first round holds the winner of teamIds[2s] and teamIds[2s+1]. Slot 0 is
        // your pair, and slot 3, for example, takes teamIds[6] or teamIds[7]. Slot 8, your next
        // match, stays -1 until it is played.
        byte[] cup = (byte[]) Game.get(SoccerCanvas.class, "cupTeams");
        assertEquals("your win", teamIds[0], cup[0]);
        for (int slot = 1; slot < 8; slot++) {
            assertTrue("computer match " + slot, cup[slot] == teamIds[slot * 2] || cup[slot] == teamIds[slot * 2 + 1]);
        }
        assertEquals("your next match is still to play", -1, cup[8]);
    }

    @Test
    public void cupWonByYourTeamUnlocksTheBonusTeamInPlaceOfEntryFive() {
        // Entries 0 to 7 hold first-round winners, 8 to 11 and 12 to 13 the later rounds, and
        // entry 14 holds your team 0 as the winner, with 15 left at -1.
        Game.seed("CT", "0", "Half", "false", "Teams", SIXTEEN_TEAMS,
                "Cup", "0,2,4,6,8,10,12,14,0,4,8,12,0,8,0,-1");
        continueToTheStandingsAndClose();
        // The finally block locks the bonus team again even when an assertion fails, because
        // rcEnabled and the store outlive this test.
        try {
            assertTrue(SettingsStore.rcEnabled);
            assertEquals("true", SoccerMIDlet.settings.getSetting("RC"));
            assertEquals("Dream-Team", Team.getCountryName((byte) 5));
        } finally {
            lockTheBonusTeam();
        }
        // Once the team is locked, entry 5 has its usual name back.
        assertEquals("Slovenia", Team.getCountryName((byte) 5));
    }

    @Test
    public void worldLeagueTalliesYourMatchAndTheComputerOnlyMatchesOfTheRound() {
        // Row 1 is the world league. Screen 30 shows the table, and two presses of Fire pass the
        // table and the lineup straight into the match.
        Game.newGame(1);
        Game.fire();
        assertEquals(30, Game.screen());
        Game.fire();
        Game.fire();
        Game.play(-99, 65);
        Game.waitFor("the second-half lineup", () -> Game.screen() == 50);
        Game.fire();
        Game.play(-99, 60);
        Game.waitFor("the table", () -> Game.screen() == 30);
        byte[] wins = (byte[]) Game.get(SoccerCanvas.class, "wins");
        byte[] draws = (byte[]) Game.get(SoccerCanvas.class, "draws");
        byte[] losses = (byte[]) Game.get(SoccerCanvas.class, "losses");
        // Team 0 and team 15 count one game each and every other team two, 30 team results in all.
        // Each decided match adds one win and one loss, so wins and losses must total the same.
        int[] expectedGames = {1, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 1};
        int allWins = 0;
        int allLosses = 0;
        for (int team = 0; team < 16; team++) {
            assertEquals("games of " + team, expectedGames[team], wins[team] + draws[team] + losses[team]);
            allWins += wins[team];
            allLosses += losses[team];
        }
        assertEquals(allWins, allLosses);
    }

    /** Continue on the title menu, then Enter on the standings of a cup or season that is over. */
    private static void continueToTheStandingsAndClose() {
        // Row 1 of the title is Continue. For a finished cup or season it shows the standings,
        // screen 30, and Fire there closes them into the cup menu.
        Game.action(Canvas.DOWN, 1);
        Game.fire();
        assertEquals(30, Game.screen());
        Game.fire();
        Game.waitFor("the cup menu", () -> Game.screen() == 11);
    }

    /**
     * Clears both the static flag and the stored RC value, so neither later tests in this JVM nor
     * a reload of the store see the bonus team unlocked.
     */
    private static void lockTheBonusTeam() {
        SettingsStore.rcEnabled = false;
        Game.seed("RC", "false");
    }

    @Test
    public void finishedSeasonWithTheBestPointsUnlocksTheBonusTeam() {
        // Team 0 has 10 wins, 3 draws and 2 losses, which gives 10 × 3 + 3 = 33 points. Team 1 has
        // 11 × 3 = 33, and each of the rest has 15 draws for 15, so your team is level with the
        // best.
        Game.seed("CT", "1", "Half", "false", "Teams", SIXTEEN_TEAMS,
                "Wins", "10,11,0,0,0,0,0,0,0,0,0,0,0,0,0,0",
                "Draws", "3,0,15,15,15,15,15,15,15,15,15,15,15,15,15,15",
                "Losses", "2,4,0,0,0,0,0,0,0,0,0,0,0,0,0,0");
        continueToTheStandingsAndClose();
        try {
            assertTrue("33 points, level with the best", SettingsStore.rcEnabled);
        } finally {
            lockTheBonusTeam();
        }
    }

    @Test
    public void drawnCupMatchGoesToAShootoutOfFiveKicksASide() {
        // Two presses of Fire from the world cup row reach the lineup, screen 40, where the drawn
        // teams are read.
        Game.newGame(0);
        Game.fire();
        Game.fire();
        assertEquals(40, Game.screen());
        Team[] teams = (Team[]) Game.get(SoccerCanvas.class, "teams");
        byte[] teamIds = (byte[]) Game.get(SoccerCanvas.class, "teamIds");
        // a second half of one second, too short for anyone to score
        Game.show(new MatchCanvas((byte) 1, teams[0], teams[1], 1000, false, false));
        // With no goal the match ends level in state 60 and hands over to a PenaltyCanvas
        // shootout.
        Game.play(-99, 60);
        Game.waitFor("the shootout", () -> Game.current() instanceof PenaltyCanvas);
        // results is read from the first kick only. After the shootout it must hold all five kicks
        // of each side, so later kicks record into this same array.
        byte[][] results = (byte[][]) Game.get(Game.current(), "results");
        while (!(Game.current() instanceof SoccerCanvas)) {
            PenaltyCanvas kick = (PenaltyCanvas) Game.current();
            // Keys are sent only while a kick waits in state 10 with input enabled. When the
            // computer's kicker is enabled you keep goal with '5'; otherwise you shoot with Fire.
            if ((Byte) Game.get(kick, "state") == 10 && (Boolean) Game.get(kick, "inputEnabled")) {
                if (((Piece) Game.get(kick, "kicker")).isEnabled()) {
                    Game.key('5');
                } else {
                    Game.key(kick.getKeyCode(Canvas.FIRE));
                }
            }
            Game.sleep(100);
        }
        Game.waitFor("the bracket", () -> Game.screen() == 30);
        int yourGoals = 0;
        int theirGoals = 0;
        // No entry may still be -1, and each side's five entries are summed as its goals.
        for (int kick = 0; kick < 5; kick++) {
            assertNotEquals(-1, results[0][kick]);
            assertNotEquals(-1, results[1][kick]);
            yourGoals += results[0][kick];
            theirGoals += results[1][kick];
        }
        byte winner = ((byte[]) Game.get(SoccerCanvas.class, "cupTeams"))[0];
        // Unequal totals fix the winner held in cupTeams[0]. Equal totals accept either team.
        if (yourGoals != theirGoals) {
            assertEquals(yourGoals > theirGoals ? teamIds[0] : teamIds[1], winner);
        } else {
            assertTrue(winner == teamIds[0] || winner == teamIds[1]);
        }
    }

    @Test
    public void matchPlayThrowsInScoresAndThePauseMenuResumesTogglesSoundAndLeaves() {
        // A practice match is played to state 50, the state in which play() places goals.
        Game.newGame(2);
        Game.fire();
        Game.fire();
        Game.action(Canvas.RIGHT, 1);
        Game.fire();
        MatchCanvas match = Game.play(-99, 50);
        // the computer touches the ball last and puts it over your goal line: your keeper takes the goal kick
        Piece theirs = match.getTeam((byte) 1).getPlayer((byte) 5);
        // Putting the ball at the opposing player's feet lets him touch it. Only after kickingTeam
        // reads 1 is the ball put over your line at x 20, wide of x 128, where goalForYourTeam
        // places it between the posts.
        Game.putBall(match, theirs.getPosX(), theirs.getPosY());
        Game.waitFor("the computer's touch", () -> (Byte) Game.get(match, "kickingTeam") == 1);
        Game.putBall(match, 20, 352);
        // selectedPlayer 10 is your keeper, the GK in the player order that RulesTest checks.
        Game.waitFor("the goal kick", () -> (Byte) Game.get(match, "selectedPlayer") == 10 && match.getState() == 50);
        // over the touchline with your keeper selected: a field player throws in
        Game.putBall(match, -4, 174);
        Game.waitFor("the throw-in", () -> match.getState() == 120);
        // Target index 0 shows that a field player, not the keeper who was still selected, takes
        // the throw.
        assertEquals(0, match.getBall().getTargetIndex());
        // play presses Fire through state 80 and returns once the match is back in state 50, where
        // the goal is then placed by hand.
        Game.play(-99, 80);
        Game.play(-99, 50);
        int before = match.getTeam((byte) 0).getScore();
        Game.goalForYourTeam(match);
        Game.waitFor("the goal", () -> match.getState() == 70);
        assertEquals(before + 1, match.getTeam((byte) 0).getScore());

        // Key -21 pauses the match, and Fire on the first row resumes it.
        Game.press(-21);
        assertTrue((Boolean) Game.get(match, "paused"));
        Game.fire();
        assertFalse((Boolean) Game.get(match, "paused"));
        // After -22, one row down and Fire, then one row up and Fire, the sound toggle turns
        // soundEnabled off. Fire again on the same row turns it back on.
        Game.press(-22);
        Game.action(Canvas.DOWN, 1);
        Game.fire();
        Game.action(Canvas.UP, 1);
        Game.fire();
        assertFalse(SettingsStore.soundEnabled);
        Game.fire();
        assertTrue(SettingsStore.soundEnabled);
        // Inside the pause menu, -21 acts as Back and resumes the match.
        Game.press(-21);
        assertFalse("Back resumes the match", (Boolean) Game.get(match, "paused"));
        // After pausing again, the third row leaves the match for the title and must stop its
        // loop.
        Game.press(-21);
        Game.action(Canvas.DOWN, 2);
        Game.fire();
        Game.waitFor("the title menu", () -> Game.screen() == 100);
        assertFalse("the match loop ends", (Boolean) Game.get(match, "running"));
    }

    @Test
    public void continueResumesASeasonAtItsStandings() {
        // Teams puts team 3 at index 0, so Continue must restore this league with your team 3 and
        // its one win.
        Game.seed("CT", "1", "Half", "false", "Teams", "3,1,2,0,4,5,6,7,8,9,10,11,12,13,14,15",
                "Wins", "1,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0",
                "Draws", "0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0",
                "Losses", "0,1,0,0,0,0,0,0,0,0,0,0,0,0,0,0");
        Game.action(Canvas.DOWN, 1);
        Game.fire();
        assertEquals(30, Game.screen());
        assertEquals(1, SoccerCanvas.matchType);
        assertEquals(3, ((byte[]) Game.get(SoccerCanvas.class, "teamIds"))[0]);
        assertEquals("your win stays, the round is played", 1, ((byte[]) Game.get(SoccerCanvas.class, "wins"))[0]);
    }

    @Test
    public void continueAtHalfTimeKeepsTheScoreAfterARestart() {
        // Three presses of Fire from the world cup row pass team selection, the bracket and the
        // lineup into the match. It is played to half time, state 65, steered toward a two-goal
        // lead.
        Game.newGame(0);
        Game.fire();
        Game.fire();
        Game.fire();
        MatchCanvas firstHalf = Game.play(2, 65);
        int yours = firstHalf.getTeam((byte) 0).getScore();
        int theirs = firstHalf.getTeam((byte) 1).getScore();
        Game.waitFor("the second-half lineup", () -> Game.screen() == 50);

        // Exit closes the store as destroyApp does; a new start opens it as startApp does
        Game.press(-21);
        assertEquals(100, Game.screen());
        // The MIDlet's store object is replaced by one freshly loaded from SoccerDB, so the
        // half-time state has to come from what was saved.
        SoccerMIDlet.settings.close();
        SoccerMIDlet.settings = SettingsStore.load("SoccerDB");
        Game.title();
        // Continue must go straight back to the second-half lineup, screen 50.
        Game.action(Canvas.DOWN, 1);
        Game.fire();
        assertEquals(50, Game.screen());
        Game.fire();
        // play checks the state before it places any goal, so returning at state 50 reads the
        // scores as restored, before the helper can add to them.
        MatchCanvas secondHalf = Game.play(1, 50);
        assertEquals(yours, secondHalf.getTeam((byte) 0).getScore());
        assertEquals(theirs, secondHalf.getTeam((byte) 1).getScore());
        // With wantedLead 1 the helper only adds goals for your team, so your score can only have
        // grown.
        Game.play(1, 60);
        assertTrue(secondHalf.getTeam((byte) 0).getScore() >= yours);
        Game.waitFor("the bracket", () -> Game.screen() == 30);
        assertEquals(((byte[]) Game.get(SoccerCanvas.class, "teamIds"))[0], ((byte[]) Game.get(SoccerCanvas.class, "cupTeams"))[0]);
    }

    @Test
    public void exitClosesTheStoreAndEndsTheMIDlet() throws Exception {
        // ExitRun runs in a child JVM with the same classpath and headless AWT, so ending its
        // MIDlet does not stop the host the other tests share.
        Process run = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"), "ExitRun")
                .redirectErrorStream(true).start();
        String last = "";
        // Reading to the end before waitFor keeps the child from blocking on a full output pipe.
        // Only the last line is kept.
        try (BufferedReader out = new BufferedReader(new InputStreamReader(run.getInputStream()))) {
            for (String line = out.readLine(); line != null; line = out.readLine()) {
                last = line;
            }
        }
        // ExitRun's finally block always exits with 0, so the last printed line, not the exit
        // code, tells whether the store was closed.
        assertEquals(0, run.waitFor());
        assertEquals("store closed, MIDlet ended", last);
    }
}
