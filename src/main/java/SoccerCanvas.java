/*
 * Runs the game's menu, team-selection, lineup, tournament-standings, help and about screens on a
 * 128 by 116 drawing area, and the two intro splash screens. The byte field screen is the state:
 * setScreen switches it, loads the images that screen needs and enables input, while paint,
 * keyPressed and the worker loop in run each dispatch on it. Tournament progress lives in static
 * arrays (entrants, league counters, cup bracket) that survive across canvas instances and are
 * written to and read from SoccerMIDlet.settings by saveGame and loadGame. A canvas built with the
 * boolean constructor is a splash: its thread loads shared data behind an intro image and then
 * replaces itself with the next canvas. Matches are not played here; the lineup and practice paths
 * hand the two Team objects to MatchCanvas or PenaltyCanvas.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class SoccerCanvas extends Canvas implements Runnable {
   /**
    * Full match length in minutes, read from setting "TM" with a default of 5 and cycled from 1 to
    * 9 on the match-setting screen; the lineup screen gives MatchCanvas half of it in
    * milliseconds.
    */
   private static byte matchMinutes;
   /**
    * Persisted under "CS"; the constructor treats a missing setting as true and any stored text
    * other than "true" as false.
    */
   public static boolean changeSides;
   /**
    * One clock-seeded generator for the whole class; randomIndex draws from it when the tournament
    * entrants are filled in.
    */
   public static Random random = new Random(System.currentTimeMillis());
   /**
    * Current screen code. setScreen assigns it before loading anything, so loadStep, paint and
    * keyPressed already see the new screen while it is still being prepared.
    */
   private byte screen;
   /**
    * 0 while the player picks their own team on the flag grid, 1 while picking the opponent in
    * practice mode; every setScreen resets it to 0.
    */
   private byte teamSide;
   /**
    * Loading-bar percentage from 0 to 100, set step by step by loadStep and drawn by paintLoading.
    */
   private byte progress;
   /**
    * Set by every setScreen so the next paint draws the full screen; the painters clear it, and
    * the frame, help and about painters skip their background and text when it is false.
    */
   private boolean dirty;
   /**
    * Loop flag for the worker thread in run; startThread starts a thread only while it is false,
    * and stopThread clears it so the loop ends after its current pass.
    */
   private boolean running;
   /**
    * When this is 0, the worker loop in run stops itself right after its first prepareMatches
    * pass.
    */
   private byte threadState;
   /**
    * Cleared by every setScreen and set again only by screens that accept keys, so keys pressed
    * during loading are ignored.
    */
   private boolean inputEnabled;
   /**
    * Decides whether keyPressed and keyReleased repaint after a handler runs; handlers clear it
    * after they have put another displayable on the display or changed screen.
    */
   private boolean keyHandled;
   private byte fontHeight;
   /**
    * Highlighted row or grid cell on the current screen; its range depends on the screen, for
    * example 0 to 31 on the flag grid and 0 to 12 on the lineup screen.
    */
   private byte cursor;
   /**
    * Practice option taken from the match-type menu: 0 leads to a MatchCanvas and 1 to a
    * PenaltyCanvas once both teams are organised.
    */
   public static byte selectedMode;
   /**
    * First league-table row shown; handleStandingsKey keeps it between 0 and teamIds.length minus
    * 4, so four rows always fit.
    */
   private byte scrollOffset;
   /**
    * Slot 0 holds the player's side and slot 1 the opponent; loadStep fills the slots and the
    * lineup and practice paths pass both to the match canvases.
    */
   private static Team[] teams;
   /**
    * Row chosen on the cup menu: 0 runs the knockout cup, 1 the league and 2 practice; loadGame
    * sets -1 when no value was saved.
    */
   public static byte matchType;
   /**
    * Becomes true when the second-half lineup (screen 50) is entered; it locks the jersey row and
    * makes MatchCanvas start at half 1 instead of 0.
    */
   public static boolean secondHalf;
   public static boolean goldenGoal;
   /**
    * Scores copied from the live teams by saveGame and put back onto newly built teams by loadStep
    * on screen 60.
    */
   private static byte score1;
   private static byte score2;
   /**
    * Flag-atlas indexes (0 to 31) of the two sides of the next match; team1Index is the home side
    * for recordResult.
    */
   private static byte team1Index;
   private static byte team2Index;
   public static byte[] shirtColors;
   private static byte[] scores;
   /**
    * Flag-atlas indexes of the 16 tournament entrants, with the player's own team in slot 0; wins,
    * draws and losses use the same slot numbers.
    */
   private static byte[] teamIds;
   /**
    * League counters per entrant slot; the arrays hold 32 entries, but the code reads only the
    * first teamIds.length.
    */
   private static byte[] wins;
   private static byte[] draws;
   private static byte[] losses;
   /**
    * Knockout bracket of 15 winners, -1 where undecided: slots 0 to 7 win the first round, 8 to 11
    * the next, 12 and 13 the semi-finals and 14 the final.
    */
   private static byte[] cupTeams;
   private static Image arrowImage;
   private static Image flagsImage;
   private static Image cupImage;
   private static Image panelImage;
   private static Image logoImage;
   private static Image helpButtonImage;
   private static Image helpDigitsImage;
   private static Image digitsImage;
   /**
    * Vertical offset of the help text, from 0 at the top down to -119, moved in steps of 17.
    */
   private static int helpScroll;
   /**
    * Width of one arrow frame: a quarter of arrow.png on the loading and lineup screens, half of
    * scrollarrow.png on the help screen.
    */
   private int arrowWidth;
   private int arrowHeight;
   private String[] titleMenu;
   private String[] cupMenu;
   private String[] matchTypeMenu;
   public static final String[] pauseMenu;
   /**
    * Set while an up or down key is held on the help screen; the help painter draws that arrow
    * pressed and repaints the text only while one of these flags or dirty is set.
    */
   private boolean scrollingUp;
   private boolean scrollingDown;
   /**
    * True while paintHelp runs; help key handlers ignore input and skip the repaint while it is
    * set.
    */
   private boolean paintingHelp;
   private boolean showCompany;  // If true: show company logo intro, if false: show game logo intro
   /**
    * Marks that the intro has already been left or hidden; finishIntro acts only while it is
    * false, so the next canvas is created once.
    */
   private boolean stopped;
   /**
    * Set by the splash thread after its loading work, and waited on by finishIntro before it moves
    * on.
    */
   private boolean introDone;
   private boolean splash;  // True while this canvas only shows an intro image

   /**
    * Joins the values with commas, for example {3, 0, 12} becomes "3,0,12"; a null array gives the
    * empty string, which loadGame later reads back as null.
    */
   private static String bytesToCsv(byte[] values) {
      String csv = "";
      if(values == null) {
         return csv;
      }

      for(byte index = 0; index < values.length - 1; ++index) {
         csv = csv + values[index] + ",";
      }

      return csv + values[values.length - 1];
   }

   /**
    * Splits the text on commas and parses each part with Byte.parseByte, so "3,0,12" gives {3, 0,
    * 12}; a part that is not a valid byte throws NumberFormatException.
    */
   private static byte[] csvToBytes(String csv) {
      byte[] result = null;
      Vector parts = new Vector(32);
      if(csv == "") {
         return result;
      }

      int start = 0;
      int comma;
      // Each pass stores the text between start and the next comma and moves start just past that
      // comma; the part after the last comma is added below.
      for(; (comma = csv.indexOf(",", start)) != -1; start = comma + 1) {
         parts.addElement(csv.substring(start, comma));
      }

      parts.addElement(csv.substring(start));
      result = new byte[parts.size()];

      for(byte index = 0; index < result.length; ++index) {
         result[index] = Byte.parseByte((String)parts.elementAt(index));
      }

      return result;
   }

   /**
    * Copies the live scores first so the saved snapshot matches the match in progress, then writes
    * every tournament field under its own key and stores them all with one save call.
    */
   public static void saveGame() {
      score1 = teams[0].getScore();
      score2 = teams[1].getScore();
      SoccerMIDlet.settings.putSetting("Half", "" + secondHalf);
      SoccerMIDlet.settings.putSetting("GG", "" + goldenGoal);
      SoccerMIDlet.settings.putSetting("CT", "" + matchType);
      SoccerMIDlet.settings.putSetting("S1", "" + score1);
      SoccerMIDlet.settings.putSetting("S2", "" + score2);
      SoccerMIDlet.settings.putSetting("T1", "" + team1Index);
      SoccerMIDlet.settings.putSetting("T2", "" + team2Index);
      SoccerMIDlet.settings.putSetting("Teams", bytesToCsv(teamIds));
      SoccerMIDlet.settings.putSetting("Wins", bytesToCsv(wins));
      SoccerMIDlet.settings.putSetting("Draws", bytesToCsv(draws));
      SoccerMIDlet.settings.putSetting("Losses", bytesToCsv(losses));
      SoccerMIDlet.settings.putSetting("Cup", bytesToCsv(cupTeams));
      SoccerMIDlet.settings.putSetting("Color", bytesToCsv(shirtColors));
      SoccerMIDlet.settings.putSetting("Score", bytesToCsv(scores));
      SoccerMIDlet.settings.save();
   }

   /**
    * Reads back what saveGame wrote. A boolean is true unless its value is missing or "false"; a
    * missing number becomes 0, except the match type, which becomes -1; a missing array becomes
    * null and is created later by resetTeamData(false).
    */
   public static void loadGame() {
      String value = SoccerMIDlet.settings.getSetting("Half");
      secondHalf = value != null && !value.equals("false");
      value = SoccerMIDlet.settings.getSetting("GG");
      goldenGoal = value != null && !value.equals("false");
      value = SoccerMIDlet.settings.getSetting("CT");
      matchType = (byte)(value != null && !value.equals("")?Byte.parseByte(value):-1);
      value = SoccerMIDlet.settings.getSetting("S1");
      score1 = (byte)(value != null && !value.equals("")?Byte.parseByte(value):0);
      value = SoccerMIDlet.settings.getSetting("S2");
      score2 = (byte)(value != null && !value.equals("")?Byte.parseByte(value):0);
      value = SoccerMIDlet.settings.getSetting("T1");
      team1Index = (byte)(value != null && !value.equals("")?Byte.parseByte(value):0);
      value = SoccerMIDlet.settings.getSetting("T2");
      team2Index = (byte)(value != null && !value.equals("")?Byte.parseByte(value):0);
      value = SoccerMIDlet.settings.getSetting("Teams");
      teamIds = value != null && !value.equals("")?csvToBytes(value):null;
      value = SoccerMIDlet.settings.getSetting("Wins");
      wins = value != null && !value.equals("")?csvToBytes(value):null;
      value = SoccerMIDlet.settings.getSetting("Draws");
      draws = value != null && !value.equals("")?csvToBytes(value):null;
      value = SoccerMIDlet.settings.getSetting("Losses");
      losses = value != null && !value.equals("")?csvToBytes(value):null;
      value = SoccerMIDlet.settings.getSetting("Cup");
      cupTeams = value != null && !value.equals("")?csvToBytes(value):null;
      value = SoccerMIDlet.settings.getSetting("Color");
      shirtColors = value != null && !value.equals("")?csvToBytes(value):null;
      value = SoccerMIDlet.settings.getSetting("Score");
      scores = value != null && !value.equals("")?csvToBytes(value):null;
   }

   /**
    * With resetAll false, only arrays that are still null are created, so a loaded game keeps its
    * data; with true, every array is replaced by an empty one.
    */
   private static void resetTeamData(boolean resetAll) {
      if(teamIds == null || resetAll) {
         teamIds = new byte[16];
      }

      if(shirtColors == null || resetAll) {
         shirtColors = new byte[2];
      }

      if(wins == null || resetAll) {
         wins = new byte[32];
      }

      if(draws == null || resetAll) {
         draws = new byte[32];
      }

      if(losses == null || resetAll) {
         losses = new byte[32];
      }

      // The bracket starts with every slot set to -1, because the cup code finds the next match by
      // looking for the first -1.
      if(cupTeams == null || resetAll) {
         cupTeams = new byte[16];

         for(int index = 0; index < 16; ++index) {
            cupTeams[index] = -1;
         }
      }

   }

   /**
    * Builds a menu canvas: reads the match settings, measures the small system font and enters the
    * requested screen through prepareState, which may replace the state code before setScreen sees
    * it.
    */
   SoccerCanvas(byte state) {
      this.titleMenu = new String[]{"New Game", "Continue", "Settings", "Help", "About", "Exit"};
      this.cupMenu = new String[]{"Advanced World Cup", "World League", "Practice", "Match Setting", "Back"};
      this.matchTypeMenu = new String[]{"Match", "PenaltyShootout", "Back"};
      this.setFullScreenMode(true);
      this.splash = false;
      String value = SoccerMIDlet.settings.getSetting("TM");
      // A missing or empty "TM" setting means a 5-minute match.
      matchMinutes = (byte)(value != null && !value.equals("")?Byte.parseByte(value):5);
      value = SoccerMIDlet.settings.getSetting("CS");
      changeSides = value == null || value.equals("true");
      goldenGoal = false;
      this.fontHeight = (byte)Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight();
      this.setScreen(this.prepareState(state));
   }

   /**
    * Resets shared state for the screen about to be entered and returns the screen code to use,
    * which differs from the argument only for 70.
    */
   private byte prepareState(byte state) {
      switch(state) {
      // New game: drops cached images, wipes all tournament data and forgets the teams.
      case 10:
         helpButtonImage = null;
         helpDigitsImage = null;
         arrowImage = null;
         digitsImage = null;
         secondHalf = false;
         this.cursor = 0;
         resetTeamData(true);
         teams = null;
         break;
      // Entering a tournament round keeps the existing tournament data, only creating arrays that
      // are missing.
      case 25:
         secondHalf = false;
         this.cursor = 0;
         resetTeamData(false);
         if(teams == null) {
            teams = new Team[2];
         }
         break;
      case 60:
         this.cursor = 0;
         resetTeamData(false);
         if(teams == null) {
            teams = new Team[2];
         }
         break;
      // Continue after loadGame: builds fresh team slots, so loadStep on screen 60 restores the
      // teams from the saved scores, and resumes at the second-half path (60) or the next round
      // (25) depending on the saved half.
      case 70:
         helpButtonImage = null;
         helpDigitsImage = null;
         arrowImage = null;
         this.cursor = 0;
         resetTeamData(false);
         teams = new Team[2];
         if(secondHalf) {
            state = 60;
         } else {
            state = 25;
         }
         break;
      // Title and about screens drop the large images and the teams.
      case 100:
      case 102:
         helpButtonImage = null;
         helpDigitsImage = null;
         arrowImage = null;
         digitsImage = null;
         secondHalf = false;
         this.cursor = 0;
         teams = null;
         break;
      default:
         break;
      }

      return state;
   }

   /**
    * Performs one loading step for the current screen and advances progress; setScreen and
    * prepareMatches call it with steps 0, 1, 2 in order (only 0 and 1 on screen 35), refreshing
    * after each so the bar grows.
    */
   public void loadStep(byte step) {
      switch(this.screen) {
      case 10:
         switch(step) {
         case 0:
            this.progress = (byte)(this.screen == 10?40:20);
            break;
         case 1:
            this.progress = (byte)(this.screen == 10?80:40);
            break;
         case 2:
            // The arrow strip is loaded once and kept; its width is split into four frames.
            if(arrowImage == null) {
               arrowImage = SoccerMIDlet.loadImage("arrow.png");
            }

            this.arrowWidth = arrowImage.getWidth() / 4;
            this.arrowHeight = arrowImage.getHeight();
            if(this.screen == 25) {
               this.loadFlags();
            }

            this.progress = (byte)(this.screen == 10?100:60);
            break;
         default:
            break;
         }
         break;
      case 25:
         // Team slots may have been dropped by prepareState for the title screen, so they are
         // recreated before step 0 fills them.
         if(teams == null) {
            teams = new Team[2];
         }

         switch(step) {
         case 0:
            teams[0] = new Team(false);
            this.progress = (byte)(this.screen == 10?40:20);
            break;
         case 1:
            teams[1] = new Team(true);
            this.progress = (byte)(this.screen == 10?80:40);
            break;
         case 2:
            if(arrowImage == null) {
               arrowImage = SoccerMIDlet.loadImage("arrow.png");
            }

            this.arrowWidth = arrowImage.getWidth() / 4;
            this.arrowHeight = arrowImage.getHeight();
            this.loadFlags();
            this.progress = (byte)(this.screen == 10?100:60);
            break;
         default:
            break;
         }
         break;
      // Screen 35 builds each team from its atlas index and cuts that team's flag out of the 8 by
      // 4 atlas into its own portrait image; each step creates its own portrait, so the two teams
      // never share one image.
      case 35: {
         int flagWidth = flagsImage.getWidth() / 8;
         int flagHeight = flagsImage.getHeight() / 4;
         Image portrait = Image.createImage(flagWidth, flagHeight);
         Graphics portraitGraphics = portrait.getGraphics();
         if(teams == null) {
            teams = new Team[2];
         }

         switch(step) {
         case 0:
            teams[0] = new Team(false);
            teams[0].loadTeam(team1Index);
            // The atlas is drawn shifted so only the cell of team1Index falls inside the portrait;
            // for index 13 it moves left by 5 cell widths and up by 1 cell height. Anchor 20 is
            // top-left.
            portraitGraphics.drawImage(flagsImage, -(team1Index % 8) * flagWidth, -(team1Index / 8) * flagHeight, 20);
            teams[0].setPortrait(portrait);
            this.progress = 40;
            break;
         case 1:
            teams[1] = new Team(true);
            teams[1].loadTeam(team2Index);
            portraitGraphics.drawImage(flagsImage, -(team2Index % 8) * flagWidth, -(team2Index / 8) * flagHeight, 20);
            teams[1].setPortrait(portrait);
            this.progress = 80;
            break;
         default:
            break;
         }
         break;
      }
      // Screen 60 resumes a saved game: steps 0 and 1 create the teams only if their slots are
      // empty and put the saved scores back, step 2 loads both teams and portraits.
      case 60:
         switch(step) {
         case 0:
            if(teams[0] == null) {
               teams[0] = new Team(false);
               teams[0].setScore(score1);
            }

            this.progress = 40;
            break;
         case 1:
            if(teams[1] == null) {
               teams[1] = new Team(true);
               teams[1].setScore(score2);
            }

            this.progress = 80;
            break;
         case 2: {
            this.loadFlags();
            int flagWidth = flagsImage.getWidth() / 8;
            int flagHeight = flagsImage.getHeight() / 4;
            Image portrait = Image.createImage(flagWidth, flagHeight);
            Graphics portraitGraphics = portrait.getGraphics();
            teams[0].loadTeam(team1Index);
            portraitGraphics.drawImage(flagsImage, -(team1Index % 8) * flagWidth, -(team1Index / 8) * flagHeight, 20);
            teams[0].setPortrait(portrait);
            Image secondPortrait = Image.createImage(flagWidth, flagHeight);
            Graphics secondGraphics = secondPortrait.getGraphics();
            teams[1].loadTeam(team2Index);
            secondGraphics.drawImage(flagsImage, -(team2Index % 8) * flagWidth, -(team2Index / 8) * flagHeight, 20);
            teams[1].setPortrait(secondPortrait);
            // The atlas is released once both portraits are cut, since screen 50 does not draw the
            // flag grid.
            flagsImage = null;
            if(arrowImage == null) {
               arrowImage = SoccerMIDlet.loadImage("arrow.png");
            }

            this.arrowWidth = arrowImage.getWidth() / 4;
            this.arrowHeight = arrowImage.getHeight();
            this.progress = 100;
            break;
         }
         default:
            break;
         }
         break;
      default:
         break;
      }

   }

   /**
    * Builds the flag atlas once and keeps it in the static field until a screen releases it. The
    * file is copied into a mutable image created with Image.createImage, because only a mutable
    * image has a Graphics to draw the bonus flag onto.
    */
   private void loadFlags() {
      if(flagsImage == null) {
         Image source = SoccerMIDlet.loadImage("/flags.png");
         int width = source.getWidth();
         int height = source.getHeight();
         flagsImage = Image.createImage(width, height);
         Graphics flagsGraphics = flagsImage.getGraphics();
         flagsGraphics.drawImage(source, 0, 0, 20);
         if(SettingsStore.rcEnabled) {
            Image bonusFlag = SoccerMIDlet.loadImage("/funflag.png");
            // When the bonus is unlocked, the bonus image is drawn over cell column 5, row 0 of
            // the atlas, which is country index 5.
            flagsGraphics.drawImage(bonusFlag, width / 8 * 5, height / 4 * 0, 20);
         }
      }

   }

   /**
    * Calls System.gc on every repaint, then draws either the splash image or the painter of the
    * current screen; screens 10, 25, 35 and 60 show only the loading bar.
    */
   public void paint(Graphics graphics) {
      System.gc();
      graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
      if(this.splash) {
         if(panelImage != null) {
            // Anchor 3 centres the image on (64, 58), the middle of the 128 by 116 area. The field
            // is cleared after the first draw, so later repaints of the splash draw nothing new.
            graphics.drawImage(panelImage, 64, 58, 3);
            panelImage = null;
         }
      } else {
         switch(this.screen) {
         case 10:
         case 25:
         case 35:
         case 60:
            this.paintLoading(graphics);
            break;
         case 11:
            this.paintCupMenu(graphics);
            break;
         case 12:
            this.paintMatchTypeMenu(graphics);
            break;
         case 20:
            this.paintTeamSelect(graphics);
            break;
         case 30:
            this.paintStandings(graphics);
            break;
         case 40:
         case 50:
            this.paintLineup(graphics);
            break;
         case 80:
            this.paintMatchSetting(graphics);
            break;
         case 90:
            this.paintHelp(graphics);
            break;
         case 100:
            this.paintTitleMenu(graphics);
            break;
         case 101:
            this.paintSettings(graphics);
            break;
         case 102:
            this.paintAbout(graphics);
            break;
         default:
            break;
         }
      }

   }

   /**
    * Synchronised with stopThread so two calls cannot both see running as false and start two
    * loops.
    */
   public synchronized void startThread() {
      if(!this.running) {
         this.running = true;
         (new Thread(this)).start();
      }

   }

   public synchronized void stopThread() {
      this.running = false;
   }

   /**
    * Hiding the canvas marks the intro as stopped, so a pending finishIntro does nothing until
    * showNotify runs.
    */
   protected void hideNotify() {
      this.stopped = true;
      this.stopThread();
   }

   /**
    * An intro that was hidden before it finished moves on to the next canvas when it is shown
    * again; menu screens ignore showNotify.
    */
   protected void showNotify() {
      if(this.splash && this.stopped) {
         this.stopped = false;
         this.finishIntro();
      }
   }

   /**
    * Ignores keys during splashes and on loading screens. Key code -21 leaves the current screen
    * for the title menu, or quits from the title menu; any other key is mapped to a game action
    * and passed to the handler of the current screen.
    */
   protected void keyPressed(int keyCode) {
      if(!this.splash && this.screen != 25 && this.screen != 35 && this.screen != 60 && this.screen != 65) {
         if(keyCode == -21) {
            if(this.inputEnabled) {
               switch(this.screen) {
               case 100:
                  SoccerMIDlet.instance.quit();
                  break;
               default:
                  // The worker is stopped before leaving, so a loop in run cannot keep driving the
                  // screen that was just left.
                  this.stopThread();
                  this.setScreen(this.prepareState((byte)100));
                  break;
               }
            }

         } else {
            // Set before the handler runs so the screen repaints by default; a handler clears it
            // when it has moved away.
            this.keyHandled = true;
            if(this.inputEnabled) {
               // Map the numeric keypad onto game actions
               switch(keyCode) {
               case -22:
               case Canvas.KEY_NUM5:
                  // Replacing the digit with the key code of a game action lets each handler's
                  // getGameAction call read it as that action.
                  keyCode = this.getKeyCode(Canvas.FIRE);
                  break;
               case Canvas.KEY_NUM2:
                  keyCode = this.getKeyCode(Canvas.UP);
                  break;
               case Canvas.KEY_NUM4:
                  keyCode = this.getKeyCode(Canvas.LEFT);
                  break;
               case Canvas.KEY_NUM6:
                  keyCode = this.getKeyCode(Canvas.RIGHT);
                  break;
               case Canvas.KEY_NUM8:
                  keyCode = this.getKeyCode(Canvas.DOWN);
                  break;
               default:
                  break;
               }

               switch(this.screen) {
               case 11:
                  this.handleCupMenuKey(keyCode);
                  break;
               case 12:
                  this.handleMatchTypeKey(keyCode);
                  break;
               case 20:
                  this.handleTeamSelectKey(keyCode);
                  break;
               case 30:
                  this.handleStandingsKey(keyCode);
                  break;
               case 40:
               case 50:
                  this.handleLineupKey(keyCode);
                  break;
               case 80:
                  this.handleMatchSettingKey(keyCode);
                  break;
               case 90:
                  this.handleHelpKey(keyCode);
                  break;
               case 100:
                  this.handleTitleMenuKey(keyCode);
                  break;
               case 101:
                  this.handleSettingsKey(keyCode);
                  break;
               case 102:
                  this.handleAboutKey(keyCode);
                  break;
               default:
                  break;
               }
            }

            if(this.keyHandled) {
               this.refresh();
            }

         }
      }
   }

   /**
    * Only the help screen reacts to key releases, to draw the held scroll arrow as released.
    */
   protected void keyReleased(int keyCode) {
      if(this.inputEnabled && this.screen == 90) {
         this.keyHandled = false;
         this.handleHelpKeyRelease(keyCode);
         if(this.keyHandled) {
            this.refresh();
         }
      }
   }

   /**
    * Runs in one of two modes. For a menu canvas it loops while running, doing one prepareMatches
    * pass and repaint per frame of about 66 ms. For a splash canvas it loads shared data once,
    * keeps the intro image up for the rest of three seconds and then calls finishIntro.
    */
   public void run() {
      if(!this.splash) {
         while(this.running) {
            long startTime = System.currentTimeMillis();
            this.prepareMatches();
            if(this.threadState == 0) {
               this.stopThread();
               return;
            }

            this.refresh();
            // Sleeps only for whatever remains of the 66 ms frame, so a pass that took 20 ms is
            // followed by a 46 ms sleep, and a pass longer than the frame is followed by none.
            long remaining = 66L - (System.currentTimeMillis() - startTime);
            if(remaining > 0L) {
               try {
                  Thread.sleep(remaining);
               } catch(Exception e) {
               }
            }
         }
         return;
      }

      long startTime = System.currentTimeMillis();
      // The first splash loads the country data and the second loads the fonts, so each loading
      // job runs while an intro image is visible.
      if(this.showCompany) {
         Team.loadCountries();
      } else {
         SoccerMIDlet.loadFonts();
      }

      // Tells finishIntro, which may already be waiting after a showNotify, that the loading work
      // is done.
      this.introDone = true;
      // Keep the intro image on screen for at least three seconds
      long remaining = 3000L - (System.currentTimeMillis() - startTime);
      if(remaining > 0L) {
         try {
            Thread.sleep(remaining);
         } catch(Exception e) {
         }
      }

      this.finishIntro();
   }

   /**
    * Switches to a screen, loads what it needs and repaints. Screens 10, 25, 35 and 60 do all
    * their loading here and then call setScreen again for the screen that follows, so the
    * image-release block below first runs for the inner call and then once more with this call's
    * old and new screen.
    */
   public void setScreen(byte newScreen) {
      byte previousScreen = this.screen;
      this.screen = newScreen;
      this.teamSide = 0;
      this.inputEnabled = false;
      this.dirty = true;
      // The cup and panel images are per-screen, so they are dropped on every switch and reloaded
      // only by the screens that draw them.
      cupImage = null;
      panelImage = null;
      switch(newScreen) {
      case 10:
         if(logoImage == null) {
            logoImage = SoccerMIDlet.loadImage("/logo.png");
         }

         // Screen 10 loads in three steps, refreshing after each so the loading bar advances, then
         // opens the cup menu.
         for(byte step = 0; step < 3; ++step) {
            this.loadStep(step);
            this.refresh();
         }

         if(newScreen == 10) {
            this.setScreen((byte)11);
         }
         break;
      case 11:
      case 12:
      case 80:
         // The digit strip is used by the match-setting screen to show the minutes.
         digitsImage = SoccerMIDlet.loadImage("/0to9b.png");
         this.inputEnabled = true;
         break;
      case 20:
         this.loadFlags();
         this.inputEnabled = true;
         break;
      case 25:
      case 60:
         // Loads and repaints through steps 0 to 2 as on screen 10; screen 25 then plays the
         // computer-only matches of the round before showing the standings.
         for(byte step = 0; step < 3; ++step) {
            this.loadStep(step);
            this.refresh();
         }

         if(newScreen == 25) {
            if(matchType == 0) {
               // Simulate the computer-only cup matches until the player's team is up
               do {
                  // The first -1 slot is the next undecided match. Slots below 8 pair entrants 2n
                  // and 2n+1, so slot 3 pairs teamIds[6] and teamIds[7]; slots from 8 pair earlier
                  // winners, so slot 9 pairs cupTeams[2] and cupTeams[3].
                  byte slot;
                  for(slot = 0; slot < cupTeams.length && cupTeams[slot] != -1; ++slot) {
                  }

                  // Slot 15 means all 15 results are in; setting team1Index to the player's team
                  // ends the loop even if the player was knocked out earlier.
                  if(slot == cupTeams.length - 1) {
                     team1Index = teamIds[0];
                     team2Index = teamIds[teamIds.length - 1];
                  } else if(slot > 7) {
                     team1Index = cupTeams[(slot - 8) * 2];
                     team2Index = cupTeams[(slot - 8) * 2 + 1];
                  } else {
                     team1Index = teamIds[slot * 2];
                     team2Index = teamIds[slot * 2 + 1];
                  }

                  // Matches without the player are decided by MatchCanvas.compareTeams, whose
                  // result is 0 for team1 and 1 for team2 in recordResult; the loop stops at the
                  // first match whose first side is the player, and that match is left to be
                  // played.
                  if(team1Index != teamIds[0]) {
                     Team home = new Team(true);
                     Team away = new Team(true);
                     home.setTeamId(team1Index);
                     away.setTeamId(team2Index);
                     recordResult(MatchCanvas.compareTeams(home, away, false));
                  }
               } while(team1Index != teamIds[0]);
            } else {
               // The player's games played so far is the round number; in round r each entrant i
               // from 1 plays entrant i + r when that index exists. For r = 3, entrant 5 plays
               // entrant 8 and entrants 13 to 15 sit out.
               byte round = (byte)(wins[0] + draws[0] + losses[0]);

               for(byte index = 1; index < teamIds.length; ++index) {
                  byte opponent = (byte)(index + round);
                  if(opponent < teamIds.length) {
                     team1Index = teamIds[index];
                     team2Index = teamIds[opponent];
                     Team home = new Team(true);
                     Team away = new Team(true);
                     home.setTeamId(team1Index);
                     away.setTeamId(team2Index);
                     recordResult(MatchCanvas.compareTeams(home, away, true));
                  }
               }

               // After the last round (15 games for 16 entrants) the index is pulled back by one
               // so that teamIds[round + 1] stays inside the array.
               if(round == teamIds.length - 1) {
                  --round;
               }

               // The player's next league opponent is teamIds[round + 1]; in round 3 that is
               // teamIds[4].
               team1Index = teamIds[0];
               team2Index = teamIds[round + 1];
            }

            // Shows a full bar before moving on to the standings.
            this.progress = 100;
            this.refresh();
            this.setScreen((byte)30);
            break;
         }

         if(newScreen == 60) {
            this.setScreen((byte)50);
         }
         break;
      case 30:
         this.loadFlags();
         if(cupImage == null) {
            cupImage = SoccerMIDlet.loadImage("/cup.png");
         }

         if(matchType == 1) {
            panelImage = SoccerMIDlet.loadImage("/leaguepanel.png");
         } else {
            panelImage = SoccerMIDlet.loadImage("/cuppanel.png");
         }

         this.inputEnabled = true;
         break;
      // Builds both teams with loading steps 0 and 1, then either starts a practice match straight
      // away or goes on to the lineup screen.
      case 35:
         for(byte step = 0; step < 2; ++step) {
            this.loadStep(step);
            this.refresh();
         }

         if(matchType == 2) {
            this.clearPanel();
            switch(selectedMode) {
            case 0:
               // If both sides have the same jersey, the opponent takes the next one, so the two
               // teams look different.
               if(teams[0].getJersey() == teams[1].getJersey()) {
                  teams[1].setJersey((byte)(teams[1].getJersey() + 1), (byte)1, false);
               }

               // A practice match is handed the full match length in milliseconds, for example 5
               // minutes gives 300000.
               Display.getDisplay(SoccerMIDlet.instance).setCurrent(new MatchCanvas((byte)2, teams[0], teams[1], matchMinutes * 60 * 1000, true, false));
               break;
            case 1:
               Display.getDisplay(SoccerMIDlet.instance).setCurrent(new PenaltyCanvas(teams[0], teams[1], (byte)0, false, null, (byte[][])null));
               break;
            default:
               break;
            }
            break;
         }

         this.setScreen((byte)40);
         break;
      case 40:
         this.cursor = 0;
         panelImage = SoccerMIDlet.loadImage("/selectmember.png");
         this.inputEnabled = true;
         break;
      case 50:
         secondHalf = true;
         this.cursor = 0;
         panelImage = SoccerMIDlet.loadImage("/selectmember.png");
         this.inputEnabled = true;
         break;
      case 90:
         helpButtonImage = SoccerMIDlet.loadImage("/helpbut.png");
         helpDigitsImage = SoccerMIDlet.loadImage("/helpdigi.png");
         arrowImage = SoccerMIDlet.loadImage("/scrollarrow.png");
         this.arrowWidth = arrowImage.getWidth() / 2;
         this.arrowHeight = arrowImage.getHeight();
         helpScroll = 0;
         this.scrollingUp = false;
         this.scrollingDown = false;
         this.paintingHelp = false;
         this.inputEnabled = true;
         break;
      case 100:
         if(logoImage == null) {
            logoImage = SoccerMIDlet.loadImage("/logo.png");
         }

         this.inputEnabled = true;
         break;
      case 101:
         logoImage = SoccerMIDlet.loadImage("/logo.png");
         this.inputEnabled = true;
         break;
      case 102:
         this.inputEnabled = true;
         break;
      default:
         break;
      }

      // Images tied to one screen are released when it is left: the flag atlas after screen 35,
      // the logo on any screen that does not show a menu, and the help images after screen 90.
      if(previousScreen != newScreen) {
         if(previousScreen == 35) {
            flagsImage = null;
         }

         if(newScreen != 10 && newScreen != 101 && newScreen != 100 && newScreen != 11 && newScreen != 12 && newScreen != 80) {
            logoImage = null;
         }

         if(previousScreen == 90) {
            helpButtonImage = null;
            helpDigitsImage = null;
            arrowImage = null;
         }
      }

      this.refresh();
   }

   public void clearPanel() {
      panelImage = null;
   }

   /**
    * serviceRepaints makes the paint happen before this returns, which is what lets the loading
    * loops show each step as it finishes.
    */
   public void refresh() {
      this.repaint();
      this.serviceRepaints();
   }

   /**
    * Stores the result of the match between team1Index and team2Index. For the cup it fills the
    * next empty bracket slot with the winner; otherwise 0 counts as a win for team1, 1 as a win
    * for team2 and any other value as a draw for both.
    */
   public static void recordResult(byte result) {
      if(matchType == 0) {
         byte slot;
         for(slot = 0; slot < cupTeams.length && cupTeams[slot] != -1; ++slot) {
         }

         // The result picks one side of the pair: for slot 2 with result 1 the winner is
         // teamIds[5]; for slot 12 with result 0 it is cupTeams[8].
         cupTeams[slot] = slot > 7?cupTeams[(slot - 8) * 2 + result]:teamIds[slot * 2 + result];
      } else {
         for(byte index = 0; index < teamIds.length; ++index) {
            if(teamIds[index] == team1Index) {
               if(result == 0) {
                  ++wins[index];
               } else if(result == 1) {
                  ++losses[index];
               } else {
                  ++draws[index];
               }
            } else if(teamIds[index] == team2Index) {
               if(result == 1) {
                  ++wins[index];
               } else if(result == 0) {
                  ++losses[index];
               } else {
                  ++draws[index];
               }
            }
         }
      }

   }

   /**
    * Returns a value from 0 to bound minus 1. The remainder lies in 0 to bound, zero is drawn
    * again, and one is subtracted, so randomIndex(32) gives 0 to 31.
    */
   public static int randomIndex(int bound) {
      int value;
      do {
         value = Math.abs(random.nextInt()) % (bound + 1);
      } while(value == 0);

      return value - 1;
   }

   /**
    * Work done by the worker thread on each pass: it repeats the loading and round set-up that
    * setScreen does for screens 10 and 35, and then clears keyHandled.
    */
   private void prepareMatches() {
      System.out.println("executing");
      switch(this.screen) {
      case 10:
         for(byte step = 0; step < 3; ++step) {
            this.loadStep(step);
            this.refresh();
         }

         if(this.screen == 10) {
            this.setScreen((byte)11);
            break;
         }

         // The same round simulation as in setScreen for screen 25: cup matches are played until
         // the player's match is next, and league rounds are filled in for the computer sides.
         if(this.screen == 25) {
            if(matchType == 0) {
               do {
                  byte slot;
                  for(slot = 0; slot < cupTeams.length && cupTeams[slot] != -1; ++slot) {
                  }

                  if(slot == cupTeams.length - 1) {
                     team1Index = teamIds[0];
                     team2Index = teamIds[teamIds.length - 1];
                  } else if(slot > 7) {
                     team1Index = cupTeams[(slot - 8) * 2];
                     team2Index = cupTeams[(slot - 8) * 2 + 1];
                  } else {
                     team1Index = teamIds[slot * 2];
                     team2Index = teamIds[slot * 2 + 1];
                  }

                  if(team1Index != teamIds[0]) {
                     Team home = new Team(true);
                     Team away = new Team(true);
                     home.setTeamId(team1Index);
                     away.setTeamId(team2Index);
                     recordResult(MatchCanvas.compareTeams(home, away, false));
                  }
               } while(team1Index != teamIds[0]);
            } else {
               byte round = (byte)(wins[0] + draws[0] + losses[0]);

               for(byte index = 1; index < teamIds.length; ++index) {
                  byte opponent = (byte)(index + round);
                  if(opponent < teamIds.length) {
                     team1Index = teamIds[index];
                     team2Index = teamIds[opponent];
                     Team home = new Team(true);
                     Team away = new Team(true);
                     home.setTeamId(team1Index);
                     away.setTeamId(team2Index);
                     recordResult(MatchCanvas.compareTeams(home, away, true));
                  }
               }

               if(round == teamIds.length - 1) {
                  --round;
               }

               team1Index = teamIds[0];
               team2Index = teamIds[round + 1];
            }

            this.progress = 100;
            this.refresh();
            this.setScreen((byte)30);
            break;
         }

         if(this.screen == 60) {
            this.setScreen((byte)50);
         }
         break;
      case 35:
         for(byte step = 0; step < 2; ++step) {
            this.loadStep(step);
            this.refresh();
         }

         if(matchType == 2) {
            this.clearPanel();
            switch(selectedMode) {
            case 0:
               if(teams[0].getJersey() == teams[1].getJersey()) {
                  teams[1].setJersey((byte)(teams[1].getJersey() + 1), (byte)1, false);
               }

               Display.getDisplay(SoccerMIDlet.instance).setCurrent(new MatchCanvas((byte)2, teams[0], teams[1], matchMinutes * 60 * 1000, true, false));
               break;
            case 1:
               Display.getDisplay(SoccerMIDlet.instance).setCurrent(new PenaltyCanvas(teams[0], teams[1], (byte)0, false, null, (byte[][])null));
               break;
            default:
               break;
            }
         } else {
            this.setScreen((byte)40);
         }

         this.keyHandled = false;
         break;
      default:
         break;
      }

   }

   /**
    * Chooses the caption for the loading screen: screen 35 shows its own text while the teams are
    * built, every other loading screen shows the general text.
    */
   private void paintLoading(Graphics graphics) {
      switch(this.screen) {
      case 35:
         paintLoadingScreen(graphics, "Organizing Team...", this.progress);
         break;
      default:
         paintLoadingScreen(graphics, "Loading...", this.progress);
         break;
      }

   }

   /**
    * Draws the whole loading screen using only its arguments, so it needs no canvas instance. The
    * caption is drawn in the small system font, and the font in use before is restored afterwards.
    */
   public static void paintLoadingScreen(Graphics graphics, String text, int progress) {
      graphics.setColor(4835071);
      graphics.fillRect(0, 0, 128, 116);
      graphics.setColor(10545663);
      graphics.fillRect(0, 32, 128, 65);
      graphics.setColor(14286847);
      graphics.fillRect(0, 47, 128, 35);
      graphics.setColor(0);
      graphics.fillRect(31, 66, 65, 14);
      graphics.fillRect(30, 67, 67, 12);
      graphics.fillRect(29, 68, 69, 10);
      graphics.setColor(16777215);
      graphics.fillRect(31, 67, 65, 11);
      graphics.fillRect(30, 68, 67, 9);
      graphics.setColor(0);
      graphics.fillRect(32, 68, 63, 9);
      graphics.fillRect(31, 69, 65, 7);
      Font previousFont = graphics.getFont();
      graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
      // Anchor 33 places the bottom centre of the caption at (64, 38).
      SoccerMIDlet.drawOutlinedString(graphics, text, 64, 38, 0, 16777215, 33);
      graphics.setFont(previousFont);
      // The bar fills 41 pixels at 100 percent; for progress 60 it is 41 * 60 / 100 = 24 pixels
      // long.
      int barLength = 41 * progress / 100;
      graphics.setColor(16768710);
      graphics.drawLine(32, 69, 32, 75);
      graphics.drawLine(32, 69, 32 + barLength, 69);
      graphics.setColor(16736079);
      graphics.fillRect(33, 70, barLength, 3);
      graphics.setColor(12648448);
      graphics.fillRect(33, 73, barLength, 3);
   }

   /**
    * Centres a menu box of itemCount rows in the 116-pixel height, lifted by 11 pixels, and
    * returns its top edge. For six rows the top is (116 - 60 + 15) / 2 - 11 = 24; for three rows
    * it is 39.
    */
   private int paintMenuHeader(Graphics graphics, int itemCount, boolean firstPaint) {
      int top = (116 - itemCount * 10 + 5 + 4 + 6) / 2 - 11;
      this.dirty = false;
      if(logoImage != null) {
         graphics.drawImage(logoImage, 64, 58, 3);
      }

      paintMenuBox(graphics, itemCount, top, this.cursor);
      return top;
   }

   /**
    * Draws a box itemCount * 10 + 15 pixels high from top, with layered edge lines, and a
    * highlight bar behind row selected; rows are 10 pixels apart and the highlight starts 8 pixels
    * below the top plus ten times the row.
    */
   public static void paintMenuBox(Graphics graphics, int itemCount, int top, byte selected) {
      graphics.setColor(0);
      graphics.fillRect(0, top, 128, itemCount * 10 + 5 + 4 + 6);
      graphics.setColor(38901);
      graphics.fillRect(1, top + 1, 126, itemCount * 10 + 5 + 4 + 6 - 3);
      graphics.setColor(7929855);
      graphics.drawLine(1, top, 126, top);
      graphics.drawLine(1, top + itemCount * 10 + 5 + 4 + 1, 126, top + itemCount * 10 + 5 + 4 + 1);
      graphics.setColor(0);
      graphics.drawLine(1, top + 3, 126, top + 3);
      graphics.setColor(8357512);
      graphics.drawLine(1, top + itemCount * 10 + 5 + 4, 126, top + itemCount * 10 + 5 + 4);
      graphics.setColor(11254976);
      graphics.fillRect(1, top + 4, 126, itemCount * 10 + 5);
      graphics.setColor(8357512);
      graphics.fillRect(1, selected * 10 + top + 5 + 5 - 2, 126, 9);
      graphics.setColor(16777215);
      graphics.fillRect(1, selected * 10 + top + 5 + 5 - 2, 125, 8);
      graphics.setColor(16742400);
      graphics.fillRect(2, selected * 10 + top + 5 + 5 - 1, 124, 7);
   }

   /**
    * Cup menu: up and down stop at the first and last rows. Fire stores the chosen row in
    * matchType and opens practice, match settings, the title menu, or team selection for cup and
    * league.
    */
   private void handleCupMenuKey(int keyCode) {
      switch(this.getGameAction(keyCode)) {
      case Canvas.UP:
         --this.cursor;
         if(this.cursor < 0) {
            this.cursor = 0;
         }
         break;
      case Canvas.DOWN:
         ++this.cursor;
         if(this.cursor >= this.cupMenu.length) {
            this.cursor = (byte)(this.cupMenu.length - 1);
         }
         break;
      case Canvas.FIRE:
         matchType = this.cursor;
         this.cursor = 0;
         // The last row is Back; matchType still receives its row number.
         if(matchType == this.cupMenu.length - 1) {
            this.stopThread();
            this.setScreen((byte)100);
         } else if(matchType == 2) {
            this.setScreen((byte)12);
         } else if(matchType == 3) {
            this.setScreen((byte)80);
         } else {
            this.setScreen((byte)20);
         }
         break;
      default:
         break;
      }

   }

   private void paintCupMenu(Graphics graphics) {
      int top = this.paintMenuHeader(graphics, this.cupMenu.length, this.dirty && this.screen == 11);

      for(byte index = 0; index < this.cupMenu.length; ++index) {
         SoccerMIDlet.drawText(graphics, this.cupMenu[index], 64, top + 5 + 5 + index * 10, 1);
      }

   }

   /**
    * Title menu: fire on New Game starts from an empty tournament; Continue loads the saved
    * tournament only when a match type was saved, and otherwise also starts a new one.
    */
   private void handleTitleMenuKey(int keyCode) {
      switch(this.getGameAction(keyCode)) {
      case Canvas.UP:
         --this.cursor;
         if(this.cursor < 0) {
            this.cursor = 0;
         }
         break;
      case Canvas.DOWN:
         ++this.cursor;
         if(this.cursor >= this.titleMenu.length) {
            this.cursor = (byte)(this.titleMenu.length - 1);
         }
         break;
      case Canvas.FIRE:
         switch(this.cursor) {
         case 0:
            this.setScreen(this.prepareState((byte)10));
            break;
         case 1:
            String savedType = SoccerMIDlet.settings.getSetting("CT");
            if(savedType != null && !savedType.equals("")) {
               loadGame();
               this.setScreen(this.prepareState((byte)70));
            } else {
               this.setScreen(this.prepareState((byte)10));
            }
            break;
         case 2:
            this.cursor = 0;
            this.setScreen((byte)101);
            break;
         case 3:
            this.setScreen((byte)90);
            break;
         case 4:
            this.setScreen((byte)102);
            break;
         case 5:
            SoccerMIDlet.instance.quit();
            break;
         default:
            break;
         }
         break;
      default:
         break;
      }

   }

   private void paintTitleMenu(Graphics graphics) {
      int top = this.paintMenuHeader(graphics, this.titleMenu.length, this.dirty && this.screen == 100);

      for(byte index = 0; index < this.titleMenu.length; ++index) {
         SoccerMIDlet.drawText(graphics, this.titleMenu[index], 64, top + 5 + 5 + index * 10, 1);
      }

   }

   /**
    * Match-type menu in practice: fire remembers the option in selectedMode and goes to team
    * selection, while Back replaces this canvas with a new one that opens the cup menu again.
    */
   private void handleMatchTypeKey(int keyCode) {
      switch(this.getGameAction(keyCode)) {
      case Canvas.UP:
         --this.cursor;
         if(this.cursor < 0) {
            this.cursor = 0;
         }
         break;
      case Canvas.DOWN:
         ++this.cursor;
         if(this.cursor >= this.matchTypeMenu.length) {
            this.cursor = (byte)(this.matchTypeMenu.length - 1);
         }
         break;
      case Canvas.FIRE:
         selectedMode = this.cursor;
         if(this.cursor == 2) {
            Display.getDisplay(SoccerMIDlet.instance).setCurrent(new SoccerCanvas((byte)10));
            this.keyHandled = false;
         } else {
            this.setScreen((byte)20);
         }

         this.cursor = 0;
         break;
      default:
         break;
      }

   }

   private void paintMatchTypeMenu(Graphics graphics) {
      int top = this.paintMenuHeader(graphics, this.matchTypeMenu.length, this.dirty && this.screen == 12);

      for(byte index = 0; index < this.matchTypeMenu.length; ++index) {
         SoccerMIDlet.drawText(graphics, this.matchTypeMenu[index], 64, top + 5 + 5 + index * 10, 1);
      }

   }

   /**
    * Match settings: fire on row 0 cycles the minutes from 1 to 9 and wraps back to 1, row 1
    * toggles side changes, and row 2 returns to the cup menu. Both settings are saved after every
    * fire press, including Back.
    */
   private void handleMatchSettingKey(int keyCode) {
      switch(this.getGameAction(keyCode)) {
      case Canvas.UP:
         --this.cursor;
         if(this.cursor < 0) {
            this.cursor = 0;
         }
         break;
      case Canvas.DOWN:
         ++this.cursor;
         if(this.cursor >= 3) {
            this.cursor = 2;
         }
         break;
      case Canvas.FIRE:
         switch(this.cursor) {
         case 0:
            ++matchMinutes;
            if(matchMinutes > 9) {
               matchMinutes = 1;
            }
            break;
         case 1:
            changeSides = !changeSides;
            break;
         case 2:
            Display.getDisplay(SoccerMIDlet.instance).setCurrent(new SoccerCanvas((byte)10));
            this.keyHandled = false;
            break;
         default:
            break;
         }

         SoccerMIDlet.settings.putSetting("TM", "" + matchMinutes);
         SoccerMIDlet.settings.putSetting("CS", "" + changeSides);
         SoccerMIDlet.settings.save();
         break;
      default:
         break;
      }

   }

   /**
    * Writes the row text with a gap, then shows the minutes as one glyph cut from the ten-glyph
    * digit strip: clipped to one glyph width and shifted left by matchMinutes glyphs, so 5 minutes
    * on a 60-pixel strip shifts it by 30.
    */
   private void paintMatchSetting(Graphics graphics) {
      int top = this.paintMenuHeader(graphics, 3, this.dirty && this.screen == 80);
      int left = 64 - SoccerMIDlet.textWidth("Match Time   min.") / 2;
      SoccerMIDlet.drawText(graphics, "Match Time   min.", left, top + 5 + 5, 4);
      graphics.setClip(left + SoccerMIDlet.textWidth("Match Time "), top + 5 + 5, digitsImage.getWidth() / 10, digitsImage.getHeight());
      graphics.drawImage(digitsImage, left + SoccerMIDlet.textWidth("Match Time ") - matchMinutes * digitsImage.getWidth() / 10, top + 5 + 5, 20);
      SoccerMIDlet.drawText(graphics, "Change Side " + (changeSides?"Enabled":"Disabled"), 64, top + 5 + 5 + 10, 1);
      SoccerMIDlet.drawText(graphics, "Back", 64, top + 5 + 5 + 20, 1);
   }

   /**
    * Moves a cursor over an 8 by 4 grid of 32 flags with wraparound in both directions. Up from
    * cell 3 gives 3 - 8 + 32 = 27, and down from 27 gives 35 - 32 = 3.
    */
   private void handleTeamSelectKey(int keyCode) {
      switch(this.getGameAction(keyCode)) {
      case Canvas.UP:
         this.cursor = (byte)(this.cursor - 8);
         if(this.cursor < 0) {
            this.cursor = (byte)(this.cursor + 32);
         }
         break;
      case Canvas.LEFT:
         --this.cursor;
         if(this.cursor < 0) {
            this.cursor = 31;
         }
         break;
      case Canvas.RIGHT:
         ++this.cursor;
         if(this.cursor >= 32) {
            this.cursor = 0;
         }
         break;
      case Canvas.DOWN:
         this.cursor = (byte)(this.cursor + 8);
         if(this.cursor >= 32) {
            this.cursor = (byte)(this.cursor - 32);
         }
         break;
      case Canvas.FIRE:
         switch(this.teamSide) {
         case 0:
            // In practice the first choice is only the player's side; the second pick follows with
            // teamSide set to 1.
            team1Index = this.cursor;
            if(matchType == 2) {
               this.teamSide = 1;
               return;
            }

            // For cup and league the player's team becomes entrant 0, and the other 15 entrants
            // are drawn at random, each checked against those already chosen so no country appears
            // twice.
            teamIds[0] = this.cursor;
            // Fill the remaining slots with distinct random teams
            int filled = 1;

            while(filled < teamIds.length) {
               while(true) {
                  boolean isNew = true;
                  byte candidate = (byte)randomIndex(32);
                  for(int index = 0; index < filled; ++index) {
                     if(teamIds[index] == candidate) {
                        isNew = false;
                        break;
                     }
                  }

                  if(isNew) {
                     teamIds[filled] = candidate;
                  }

                  if(isNew) {
                     ++filled;
                     break;
                  }
               }
            }

            // The first opponent is entrant 1, the player's first-round partner in the cup and the
            // round-0 opponent in the league.
            team2Index = teamIds[1];
            this.setScreen((byte)30);
            return;
         case 1:
            // The opponent may not be the player's own team; choosing it again does nothing.
            if(team1Index != this.cursor) {
               team2Index = this.cursor;
               this.setScreen((byte)35);
            }
            return;
         default:
            return;
         }
      default:
         break;
      }
   }

   /**
    * Draws a box with a one-pixel drop shadow down and to the right, a border and a filled inside.
    */
   private void paintBox(Graphics graphics, int shadowColor, int borderColor, int fillColor, int x, int y, int width, int height) {
      graphics.setColor(shadowColor);
      graphics.fillRect(x + 1, y + 1, width, height);
      graphics.setColor(borderColor);
      graphics.fillRect(x, y, width, height);
      graphics.setColor(fillColor);
      graphics.fillRect(x + 1, y + 1, width - 2, height - 2);
   }

   /**
    * Draws value as 3-pixel-spaced segments: value * 7 / 127 + 1 gives 1 segment for 0, 4 for 64
    * and 8 for 127, and eight segments span 25 pixels, which fits inside the 27-pixel box of
    * paintStatBars.
    */
   public void paintBar(Graphics graphics, int x, int y, byte value) {
      byte segments = (byte)(value * 7 / 127 + 1);
      for(byte segment = 0; segment < segments; ++segment) {
         graphics.setColor(12680960);
         graphics.fillRect(segment * 3 + x, y, 4, 6);
         graphics.setColor(16774487);
         graphics.fillRect(segment * 3 + x + 1, y + 1, 2, 4);
      }

   }

   /**
    * Team-selection screen: stat panels at the top, flag grid in the middle and a prompt line at
    * the bottom. The left panel follows the cursor while the player chooses, then stays on the
    * player's team; the right panel is highlighted and filled only while the opponent is chosen.
    */
   private void paintTeamSelect(Graphics graphics) {
      graphics.setColor(0);
      graphics.fillRect(0, 0, 128, 116);
      if(this.dirty && this.screen == 20) {
         this.dirty = false;
      }

      this.paintFlagGrid(graphics);
      graphics.setColor(8032148);
      graphics.fillRect(1, 106, 126, 9);
      graphics.setColor(16777215);
      graphics.fillRect(1, 106, 125, 8);
      graphics.setColor(14871534);
      graphics.fillRect(2, 107, 124, 7);
      byte country = (byte)(this.teamSide == 0?this.cursor:team1Index);
      byte power = Team.getCountryStat(country, (byte)0);
      byte skill = Team.getCountryStat(country, (byte)1);
      byte reaction = Team.getCountryStat(country, (byte)2);
      String name = Team.getCountryName(country);
      graphics.setColor(15990271);
      graphics.fillRect(1, 1, 125, 13);
      graphics.fillRect(1, 16, 125, 36);
      graphics.setColor(25505);
      graphics.drawLine(1, 14, 63, 14);
      graphics.drawLine(1, 52, 63, 52);
      graphics.setColor(38645);
      graphics.fillRect(2, 2, 62, 12);
      graphics.setColor(6668022);
      graphics.fillRect(2, 17, 62, 35);
      if(this.teamSide == 1) {
         graphics.setColor(25505);
         graphics.drawLine(64, 1, 64, 52);
         graphics.setColor(13179940);
         graphics.drawLine(65, 14, 126, 14);
         graphics.drawLine(65, 52, 126, 52);
         graphics.drawLine(126, 1, 126, 52);
         graphics.setColor(16730705);
         graphics.fillRect(66, 2, 60, 12);
         graphics.setColor(16754586);
         graphics.fillRect(66, 17, 60, 35);
      } else {
         graphics.setColor(6908265);
         graphics.drawLine(64, 1, 64, 52);
         graphics.drawLine(65, 14, 126, 14);
         graphics.drawLine(65, 52, 126, 52);
         graphics.drawLine(126, 1, 126, 52);
         graphics.setColor(9539985);
         graphics.fillRect(66, 2, 60, 12);
         graphics.setColor(12500670);
         graphics.fillRect(66, 17, 60, 35);
      }

      this.paintStatBars(graphics, 0, -4, power, skill, reaction, 7298);
      graphics.setColor(16777215);
      graphics.drawString(name, 32, 2, 17);
      if(this.teamSide == 1) {
         country = this.cursor;
         power = Team.getCountryStat(country, (byte)0);
         skill = Team.getCountryStat(country, (byte)1);
         reaction = Team.getCountryStat(country, (byte)2);
         name = Team.getCountryName(country);
         this.paintStatBars(graphics, 64, -4, power, skill, reaction, 13179940);
         graphics.setColor(16777215);
         graphics.drawString(name, 96, 2, 17);
         SoccerMIDlet.drawText(graphics, "Select computer team", 64, 108, 1);
      } else {
         SoccerMIDlet.drawText(graphics, "Select your team", 64, 108, 1);
      }

   }

   /**
    * Draws all 32 flags from the atlas, flag i at column i % 8 and row i / 8 with 15 and 11 pixel
    * spacing, each over a one-pixel shadow, then outlines the cursor cell.
    */
   private void paintFlagGrid(Graphics graphics) {
      graphics.setColor(5334636);
      graphics.fillRect(2, 54, 125, 51);
      graphics.setColor(16777215);
      graphics.drawLine(1, 54, 1, 103);
      graphics.drawLine(2, 54, 125, 54);
      graphics.setColor(11584456);
      graphics.fillRect(2, 55, 124, 49);
      int flagWidth = flagsImage.getWidth() / 8;
      int flagHeight = flagsImage.getHeight() / 4;
      int columnSpacing = 15;
      int rowSpacing = 11;
      int left = 6;
      int top = 59;

      for(byte index = 0; index < 32; ++index) {
         int x = index % 8 * columnSpacing + left;
         int y = index / 8 * rowSpacing + top;
         // The clip is reset before each shadow, because the previous flag left the clip set to
         // its own cell.
         graphics.setClip(0, 0, 128, 116);
         graphics.setColor(0);
         graphics.fillRect(x + 1, y + 1, flagWidth, flagHeight);
         graphics.setClip(x, y, flagWidth, flagHeight);
         // Clipping to the cell and shifting the atlas by the cell's column and row shows only
         // flag index; anchor 0 is treated as top-left.
         graphics.drawImage(flagsImage, x - index % 8 * flagWidth, y - index / 8 * flagHeight, 0);
      }

      graphics.setClip(0, 0, 128, 116);
      graphics.setColor(16711680);
      graphics.drawRect(this.cursor % 8 * columnSpacing + left - 1, this.cursor / 8 * rowSpacing + top - 1, flagWidth + 2, flagHeight + 2);
   }

   /**
    * Draws the three labels and three bar boxes 11 pixels apart, starting at y + 24, with each bar
    * one pixel inside its box.
    */
   private void paintStatBars(Graphics graphics, int x, int y, byte power, byte skill, byte reaction, int shadowColor) {
      SoccerMIDlet.drawText(graphics, "power", x + 4, y + 26, 4);
      SoccerMIDlet.drawText(graphics, "skill", x + 4, y + 37, 4);
      SoccerMIDlet.drawText(graphics, "react", x + 4, y + 48, 4);
      graphics.setClip(0, 0, 128, 116);

      for(byte row = 0; row < 3; ++row) {
         this.paintBox(graphics, shadowColor, 10682359, 0, x + 32, y + 24 + row * 11, 27, 8);
      }

      this.paintBar(graphics, x + 33, y + 25, power);
      this.paintBar(graphics, x + 33, y + 36, skill);
      this.paintBar(graphics, x + 33, y + 47, reaction);
   }

   /**
    * Standings: up and down scroll the league table only. Fire ends a finished cup or league,
    * unlocking the bonus flag when the player won, or otherwise goes on to organise the player's
    * next match.
    */
   private void handleStandingsKey(int keyCode) {
      switch(this.getGameAction(keyCode)) {
      case Canvas.UP:
         if(matchType == 1) {
            --this.scrollOffset;
            if(this.scrollOffset < 0) {
               this.scrollOffset = 0;
            }
         }
         break;
      case Canvas.DOWN:
         if(matchType == 1) {
            ++this.scrollOffset;
            if(this.scrollOffset >= teamIds.length - 3) {
               this.scrollOffset = (byte)(teamIds.length - 3 - 1);
            }
         }
         break;
      case Canvas.FIRE:
         // Slot 14 holds the final's winner, so a value there means the cup is over.
         if(matchType == 0 && cupTeams[14] != -1) {
            // The cup is over; winning it with the player's team unlocks the bonus
            if(cupTeams[14] == teamIds[0]) {
               SettingsStore.rcEnabled = true;
               SoccerMIDlet.settings.putSetting("RC", "true");
               SoccerMIDlet.settings.save();
            }

            Display.getDisplay(SoccerMIDlet.instance).setCurrent(new SoccerCanvas((byte)10));
            this.keyHandled = false;
         } else if(matchType == 1 && wins[0] + draws[0] + losses[0] == 15) {
            int userPoints = wins[0] * 3 + draws[0];
            boolean isChampion = true;

            // The player is champion unless some other entrant has strictly more points, so a tie
            // for first still counts.
            for(byte index = 1; index < 16; ++index) {
               if(userPoints < wins[index] * 3 + draws[index]) {
                  isChampion = false;
                  break;
               }
            }

            if(isChampion) {
               SettingsStore.rcEnabled = true;
               SoccerMIDlet.settings.putSetting("RC", "true");
               SoccerMIDlet.settings.save();
            }

            Display.getDisplay(SoccerMIDlet.instance).setCurrent(new SoccerCanvas((byte)10));
            this.keyHandled = false;
         } else {
            this.setScreen((byte)35);
         }
         break;
      default:
         break;
      }

   }

   /**
    * The cup shows a bracket and every other match type shows the league table.
    */
   private void paintStandings(Graphics graphics) {
      if(matchType == 0) {
         this.paintCupBracket(graphics);
      } else {
         this.paintLeagueTable(graphics);
      }

   }

   /**
    * Draws the 16 entrants along the bottom in eight columns of pairs, then each decided bracket
    * slot's winner at its fixed position, and the trophy once all 15 results are in.
    */
   private void paintCupBracket(Graphics graphics) {
      graphics.setColor(0);
      graphics.drawRect(0, 0, 128, 116);
      graphics.drawImage(panelImage, 64, 58, 3);
      graphics.setColor(16777215);
      graphics.drawString("World Cup", 64, 3, 17);
      int[] columns = new int[]{12, 26, 40, 54, 70, 84, 98, 112};
      int flagWidth = flagsImage.getWidth() / 8;
      int flagHeight = flagsImage.getHeight() / 4;
      graphics.setColor(0);

      for(int index = 0; index < teamIds.length; ++index) {
         // Each pass draws two entrants, the pair's first above the second; the extra index
         // increment inside the loop moves to the second one.
         int x = columns[index / 2] - flagWidth / 2 + 1;
         int y = 99;
         graphics.fillRect(x + 1, y + 1, flagWidth, flagHeight);
         graphics.setClip(x, y, flagWidth, flagHeight);
         graphics.drawImage(flagsImage, x - teamIds[index] % 8 * flagWidth, y - teamIds[index] / 8 * flagHeight, 20);
         graphics.setClip(0, 0, 128, 116);
         ++index;
         int lowerY = y + (flagHeight + 2);
         graphics.fillRect(x + 1, lowerY + 1, flagWidth, flagHeight);
         graphics.setClip(x, lowerY, flagWidth, flagHeight);
         graphics.drawImage(flagsImage, x - teamIds[index] % 8 * flagWidth, lowerY - teamIds[index] / 8 * flagHeight, 20);
         graphics.setClip(0, 0, 128, 116);
      }

      graphics.setColor(16711680);
      // Outlines the first column's top flag, where entrant 0, the player's team, is drawn.
      graphics.drawRect(8, 99, 11, 8);
      int[][] bracketSlots = new int[][]{{12, 87}, {28, 87}, {40, 87}, {56, 87}, {70, 87}, {86, 87}, {98, 87}, {114, 87}, {19, 69}, {49, 69}, {77, 69}, {107, 69}, {33, 55}, {93, 55}, {63, 47}};

      // Winners are drawn in slot order until the first undecided slot, so a partly played round
      // shows only its finished matches.
      int slot;
      for(slot = 0; slot < cupTeams.length && cupTeams[slot] != -1; ++slot) {
         int x = bracketSlots[slot][0] - flagWidth / 2;
         int y = bracketSlots[slot][1] - flagHeight;
         graphics.fillRect(x + 1, y + 1, flagWidth, flagHeight);
         graphics.setClip(x, y, flagWidth, flagHeight);
         graphics.drawImage(flagsImage, x - cupTeams[slot] % 8 * flagWidth, y - cupTeams[slot] / 8 * flagHeight, 20);
         graphics.setClip(0, 0, 128, 116);
      }

      if(slot == cupTeams.length - 1) {
         graphics.drawImage(cupImage, 64, 18, 17);
      }

   }

   /**
    * Draws four table rows starting at scrollOffset, with the player's row in its own colour.
    * Every count is shown with at least two digits, so 7 becomes "07", and points are three per
    * win plus one per draw, so 4 wins and 2 draws give 14.
    */
   private void paintLeagueTable(Graphics graphics) {
      graphics.setColor(0);
      graphics.fillRect(0, 0, 128, 116);
      graphics.drawImage(panelImage, 1, 31, 20);
      graphics.drawImage(panelImage, 1, 3, 20);
      graphics.setColor(301271);
      graphics.fillRect(0, 0, 128, 2);
      int rowHeight = 14;
      graphics.setColor(16777215);
      graphics.drawString("Name", 3, 3 * rowHeight, 20);
      graphics.setColor(0);
      graphics.drawString("W", 67, 3 * rowHeight, 17);
      graphics.drawString("D", 85, 3 * rowHeight, 17);
      graphics.drawString("L", 101, 3 * rowHeight, 17);
      graphics.drawString("P", 118, 3 * rowHeight, 17);

      for(int row = 0; row < 4; ++row) {
         byte team = (byte)(row + this.scrollOffset);
         if(team >= teamIds.length) {
            break;
         }

         if(team == 0) {
            graphics.setColor(16711680);
         } else {
            graphics.setColor(0);
         }

         graphics.drawString(Team.getCountryName(teamIds[team]), 3, (row + 4) * rowHeight - 1, 0);
         byte value = wins[team];
         String text;
         if(value < 10) {
            text = "0" + value;
         } else {
            text = "" + value;
         }

         graphics.drawString(text, 67, (row + 4) * rowHeight, 17);
         value = draws[team];
         if(value < 10) {
            text = "0" + value;
         } else {
            text = "" + value;
         }

         graphics.drawString(text, 85, (row + 4) * rowHeight, 17);
         value = losses[team];
         if(value < 10) {
            text = "0" + value;
         } else {
            text = "" + value;
         }

         graphics.drawString(text, 101, (row + 4) * rowHeight, 17);
         value = (byte)(wins[team] * 3 + draws[team]);
         if(value < 10) {
            text = "0" + value;
         } else {
            text = "" + value;
         }

         graphics.drawString(text, 118, (row + 4) * rowHeight, 17);
      }

      // The trophy is drawn only once every entrant has played teamIds.length minus 1 games.
      boolean allPlayed = true;
      byte leader = -1;
      byte leaderPoints = -1;

      for(byte team = 0; team < teamIds.length; ++team) {
         if(wins[team] + draws[team] + losses[team] < teamIds.length - 1) {
            allPlayed = false;
         } else {
            byte points = (byte)(wins[team] * 3 + draws[team]);
            if(points > leaderPoints || leader == -1) {
               leader = team;
               leaderPoints = points;
            }
         }
      }

      if(allPlayed) {
         graphics.drawImage(cupImage, 64, 9, 17);
      }

   }

   /**
    * Lineup: cursor 0 is the formation, 1 the jersey, and 2 to 12 are the eleven positions. Left
    * and right change the formation or jersey, or on a position both put the first unused player
    * of the 12 there; fire starts the half once the formation is valid.
    */
   private void handleLineupKey(int keyCode) {
      switch(this.getGameAction(keyCode)) {
      case Canvas.UP:
         --this.cursor;
         if(this.cursor < 0) {
            this.cursor = 12;
         }

         // In the second half the jersey row is skipped, so up from row 2 lands on row 0.
         if(secondHalf && this.cursor == 1) {
            this.cursor = 0;
         }
         break;
      case Canvas.LEFT:
         switch(this.cursor) {
         case 0:
            teams[0].prevFormation();
            break;
         case 1:
            if(!secondHalf) {
               teams[0].setJersey((byte)(teams[0].getJersey() - 1), (byte)0, true);
            }
            break;
         default:
            // Swap the selected position with the first unused player
            boolean[] freePlayers = new boolean[12];

            for(byte index = 0; index < 12; ++index) {
               freePlayers[index] = true;
            }
            for(byte index = 0; index < 11; ++index) {
               freePlayers[teams[0].getPlayerSlot(index)] = false;
            }
            for(byte index = 0; index < 12; ++index) {
               if(freePlayers[index]) {
                  teams[0].assignPlayer((byte)(this.cursor - 2), index);
                  break;
               }
            }
            break;
         }
         break;
      case Canvas.RIGHT:
         switch(this.cursor) {
         case 0:
            teams[0].nextFormation();
            break;
         case 1:
            if(!secondHalf) {
               teams[0].setJersey((byte)(teams[0].getJersey() + 1), (byte)0, true);
            }
            break;
         default:
            boolean[] freePlayers = new boolean[12];

            for(byte index = 0; index < 12; ++index) {
               freePlayers[index] = true;
            }
            for(byte index = 0; index < 11; ++index) {
               freePlayers[teams[0].getPlayerSlot(index)] = false;
            }
            for(byte index = 0; index < 12; ++index) {
               if(freePlayers[index]) {
                  teams[0].assignPlayer((byte)(this.cursor - 2), index);
                  break;
               }
            }
            break;
         }
         break;
      case Canvas.DOWN:
         ++this.cursor;
         if(this.cursor >= 13) {
            this.cursor = 0;
         }

         // Down from row 0 skips the locked jersey row in the second half.
         if(secondHalf && this.cursor == 1) {
            this.cursor = 2;
         }
         break;
      case Canvas.FIRE:
         if(teams[0].hasValidFormation()) {
            if(teams[0].getJersey() == teams[1].getJersey()) {
               teams[1].setJersey((byte)(teams[1].getJersey() + 1), (byte)1, false);
            }

            this.stopThread();
            this.clearPanel();
            // Each half gets half the match length, so 5 minutes gives 150000 ms; the league flag
            // and golden-goal flag are passed on, and secondHalf selects half 1 instead of 0.
            Display.getDisplay(SoccerMIDlet.instance).setCurrent(new MatchCanvas((byte)(secondHalf?1:0), teams[0], teams[1], matchMinutes * 60 * 1000 / 2, matchType == 1, goldenGoal));
            this.keyHandled = false;
         }
         break;
      default:
         break;
      }

   }

   /**
    * Draws the lineup panel, the formation diagram, the player list with positions and, on a
    * position row, that player's stat bars.
    */
   private void paintLineup(Graphics graphics) {
      graphics.setClip(0, 0, 128, 116);
      graphics.setColor(0);
      graphics.fillRect(0, 0, 128, 116);
      graphics.drawImage(panelImage, 0, 0, 20);
      if(this.cursor < 2) {
         SoccerMIDlet.drawText(graphics, "Please", 4, 83, 4);
         SoccerMIDlet.drawText(graphics, "Select", 4, 93, 4);
         SoccerMIDlet.drawText(graphics, this.cursor == 0?"Formation":"Jersey", 4, 103, 4);
      }

      // Each nibble of the formation code holds the player count of one line
      short formation = teams[0].getFormationCode();
      byte playerIndex = 0;

      for(byte line = 0; line < 3; ++line) {
         byte count = (byte)(formation & 15);
         int column = (2 - line) * 12 + 20 + 2;
         // A line of one player is drawn lower and alone; four players are spaced 128 / (5 * 3) =
         // 8 pixels apart starting 9 pixels down.
         int top = 5 + (count == 1?16:4);
         int spacing = count != 1?128 / (5 * (count - 1)):0;

         for(byte slot = 0; slot < count; ++slot) {
            graphics.setColor(this.cursor == playerIndex + slot + 2?16711680:0);
            graphics.drawRect(column, top + slot * spacing, 1, 1);
         }

         formation >>= 4;
         if(line == 1) {
            formation >>= 4;
         }

         playerIndex += count;
      }

      graphics.setColor(this.cursor == 12?16711680:0);
      graphics.drawRect(8, 21, 1, 1);
      if(this.cursor > 1) {
         graphics.setColor(8357512);
         // Highlights list row cursor - 2, whose top is at row * 116 / 11 + 1; cursor 5 gives row
         // 3 at y = 32.
         graphics.fillRect(66, (this.cursor - 2) * 116 / 11 + 10 - 9, 60, 7);
         graphics.setColor(16777215);
         graphics.fillRect(66, (this.cursor - 2) * 116 / 11 + 10 - 9, 59, 6);
         graphics.setColor(16742400);
         graphics.fillRect(67, (this.cursor - 2) * 116 / 11 + 11 - 9, 58, 5);
      } else {
         int leftX = 1;
         // On the formation and jersey rows, a left arrow uses the first frame of the strip and a
         // right arrow uses the second by drawing the strip one frame width further left; the
         // jersey row uses fixed positions.
         int rightX = leftX + 64 - this.arrowWidth - 1;
         int arrowY = this.cursor * 128 / 3 + 21 - this.arrowHeight / 2;
         if(this.cursor == 1) {
            leftX = 5;
            rightX = 55;
            arrowY = 56;
         }

         graphics.setClip(leftX, arrowY, this.arrowWidth, this.arrowHeight);
         graphics.drawImage(arrowImage, leftX, arrowY, 0);
         graphics.setClip(rightX, arrowY, this.arrowWidth, this.arrowHeight);
         graphics.drawImage(arrowImage, rightX - this.arrowWidth, arrowY, 0);
         graphics.setClip(0, 0, 128, 128);
      }

      teams[0].drawPlayer(graphics, (byte)-1, 33, 69);

      for(byte index = 0; index < 11; ++index) {
         SoccerMIDlet.drawText(graphics, teams[0].getPlayerName(index), 64 + this.arrowWidth + 2, index * 116 / 11 + 11 - 9, 4);
         SoccerMIDlet.drawText(graphics, Team.positionName(teams[0].getPlayer(index).getRank()), 128 - this.arrowWidth - 2, index * 116 / 11 + 11 - 9, 8);
      }

      if(this.cursor > 1) {
         graphics.setClip(0, 0, 128, 128);
         this.paintStatBars(graphics, 0, 58,
                 teams[0].getPlayer((byte)(this.cursor - 2)).getPower(),
                 teams[0].getPlayer((byte)(this.cursor - 2)).getSkill(),
                 teams[0].getPlayer((byte)(this.cursor - 2)).getReaction(),
                 7298);
      }

   }

   /**
    * Up and down scroll the help by 17 pixels between 0 and -119 and mark that arrow as pressed;
    * fire returns to the title menu.
    */
   private void handleHelpKey(int keyCode) {
      if(this.paintingHelp) {
         this.keyHandled = false;
         return;
      }

      switch(this.getGameAction(keyCode)) {
      case Canvas.UP:
         this.scrollingUp = true;
         this.scrollingDown = false;
         helpScroll += 17;
         if(helpScroll > 0) {
            helpScroll = 0;
         }
         break;
      case Canvas.DOWN:
         this.scrollingDown = true;
         this.scrollingUp = false;
         helpScroll -= 17;
         if(helpScroll < -119) {
            helpScroll = -119;
         }
         break;
      case Canvas.FIRE:
         this.setScreen((byte)100);
         this.keyHandled = false;
         break;
      default:
         break;
      }
   }

   /**
    * Releasing up or down redraws that arrow as not pressed.
    */
   private void handleHelpKeyRelease(int keyCode) {
      if(this.paintingHelp) {
         this.keyHandled = false;
         return;
      }

      switch(this.getGameAction(keyCode)) {
      case Canvas.UP:
         this.scrollingUp = false;
         this.keyHandled = true;
         break;
      case Canvas.DOWN:
         this.scrollingDown = false;
         this.keyHandled = true;
         break;
      default:
         break;
      }
   }

   /**
    * paintingHelp is set only for the duration of the paint, so key handlers ignore presses while
    * it runs.
    */
   private void paintHelp(Graphics graphics) {
      this.paintingHelp = true;
      this.paintFrame(graphics, (byte)90);
      this.paintHelpContent(graphics);
      this.paintingHelp = false;
   }

   /**
    * Draws the title bar and content frame only on the first paint after setScreen for that
    * screen, leaving later paints to redraw the content alone.
    */
   private void paintFrame(Graphics graphics, byte forScreen) {
      if(this.dirty && this.screen == forScreen) {
         graphics.setColor(0);
         graphics.fillRect(0, 0, 128, 116);
         graphics.setColor(16777215);
         graphics.fillRect(1, 1, 126, 14);
         graphics.fillRect(1, 16, 126, 98);
         graphics.setColor(38645);
         graphics.fillRect(2, 2, 125, 12);
         graphics.setColor(25505);
         graphics.drawLine(1, 14, 126, 14);
         graphics.setColor(5546924);
         graphics.drawLine(1, 114, 126, 114);
         graphics.drawLine(126, 17, 126, 113);
      }

   }

   /**
    * Builds the help page in a 118 by 97 offscreen image and copies it to (2, 17), but only when
    * the screen is new or an arrow is held. The scroll bar and arrows are redrawn on every paint.
    */
   private void paintHelpContent(Graphics graphics) {
      Image helpImage = Image.createImage(118, 97);
      Graphics helpGraphics = helpImage.getGraphics();
      if(this.dirty || this.scrollingUp || this.scrollingDown) {
         graphics.setColor(16777215);
         graphics.drawString("Help", 64, 3, 17);
         helpGraphics.setColor(15007742);
         helpGraphics.fillRect(0, 0, helpImage.getWidth(), helpImage.getHeight());
      }

      int barX = 120;
      int barY = 16;
      graphics.setColor(3855084);
      graphics.fillRect(barX, barY, 127 - barX, 115 - barY);
      graphics.setColor(550030);
      graphics.fillRect(barX + 1, barY + 8, 127 - barX - 1, 115 - barY - 16);
      graphics.setClip((this.scrollingUp?2:1) + barX, (this.scrollingUp?3:2) + barY, this.arrowWidth, this.arrowHeight);
      graphics.drawImage(arrowImage, (this.scrollingUp?2:1) + barX, (this.scrollingUp?3:2) + barY, 20);
      graphics.setClip(0, 0, 128, 116);
      graphics.setColor(this.scrollingUp?0:13172735);
      graphics.drawLine(barX, barY, barX + 6, barY);
      graphics.drawLine(barX, barY, barX, barY + 6);
      graphics.setClip((this.scrollingDown?2:1) + barX, (this.scrollingDown?95:94) + barY, this.arrowWidth, this.arrowHeight);
      graphics.drawImage(arrowImage, (this.scrollingDown?2:1) + barX - this.arrowWidth, (this.scrollingDown?95:94) + barY, 20);
      graphics.setClip(0, 0, 128, 116);
      graphics.setColor(this.scrollingDown?0:13172735);
      graphics.drawLine(barX, barY + 92, barX + 6, barY + 92);
      graphics.drawLine(barX, barY + 92, barX, barY + 98);
      graphics.setClip(0, 0, 128, 116);
      graphics.setColor(0);
      graphics.drawRect(barX, barY + 7, 127 - barX, 115 - barY - 14 - 1);
      // The thumb moves 18 pixels over the whole range: at helpScroll -119 it sits at 16 + 8 + 18
      // = 42.
      int thumbY = barY + 8 + 18 * -helpScroll / 119;
      graphics.setColor(13172735);
      graphics.drawLine(barX, thumbY, barX + 6, thumbY);
      graphics.drawLine(barX, thumbY, barX, thumbY + 64);
      graphics.setColor(3855084);
      graphics.fillRect(barX + 1, thumbY + 1, 6, 64);
      graphics.setColor(0);
      graphics.drawLine(barX, thumbY + 65, barX + 6, thumbY + 65);
      // Rows sit 16 pixels apart, scrolled by helpScroll; a row is drawn only when its top lies
      // between -17 and 126, which skips rows that cannot reach the offscreen image.
      if(this.dirty || this.scrollingUp || this.scrollingDown) {
         int buttonX = 25;
         int top = helpScroll + 3;
         int textX = 52;
         int rowHeight = 16;
         int buttonWidth = helpButtonImage.getWidth();
         int buttonHeight = helpButtonImage.getHeight();
         int textHeight = SoccerMIDlet.getFontHeight();
         // The digit strip holds 11 glyphs side by side; row n shows glyph n on its button.
         int digitWidth = helpDigitsImage.getWidth() / 11;
         int digitHeight = helpDigitsImage.getHeight();
         int digitX = buttonX - digitWidth / 2 - 1;
         helpGraphics.setColor(0);
         String[][] labels = new String[][]{{"go upperleft", ""}, {"go upwards", ""}, {"go upperright", ""}, {"go left", ""}, {"shoot or", "slide tackle"}, {"go right", ""}, {"go lowerleft", ""}, {"go downwards", ""}, {"go lowerright", ""}, {"pass or", "change player"}, {"shoot or", "slide tackle"}, {"curve left", ""}, {"curve right", ""}};

         for(byte row = 0; row < 11; ++row) {
            if(top + row * rowHeight > -17 && top + row * rowHeight < 126) {
               helpGraphics.drawImage(helpButtonImage, buttonX, top + row * rowHeight, 17);
               helpGraphics.setClip(digitX, top + row * rowHeight + 4, digitWidth, digitHeight);
               helpGraphics.drawImage(helpDigitsImage, digitX - row * digitWidth, top + row * rowHeight + 4, 20);
               helpGraphics.setClip(0, 0, helpImage.getWidth(), helpImage.getHeight());
               // Rows 4, 9 and 10 have two-line labels and are drawn from the row top; the others
               // are centred on the button height.
               if(row < 9 && row != 4) {
                  SoccerMIDlet.drawText(helpGraphics, labels[row][0], textX, top + row * rowHeight + (buttonHeight - textHeight) / 2, 4);
               } else {
                  SoccerMIDlet.drawText(helpGraphics, labels[row][0], textX, top + row * rowHeight + 2, 4);
                  SoccerMIDlet.drawText(helpGraphics, labels[row][1], textX, top + row * rowHeight + 2 + textHeight + 1, 4);
               }
            }
         }

         // Key combinations: two buttons joined by a plus sign
         if(top + 11 * rowHeight > -17 && top + 11 * rowHeight < 126) {
            // Rows 11 and 12 show two buttons joined by a drawn plus sign: glyph 10 on the left
            // button, and glyph 3 or glyph 5 on the right.
            helpGraphics.drawImage(helpButtonImage, buttonX - 3 - buttonWidth / 2, top + 11 * rowHeight, 17);
            helpGraphics.setClip(digitX - 3 - buttonWidth / 2, top + 11 * rowHeight + 4, digitWidth, digitHeight);
            helpGraphics.drawImage(helpDigitsImage, digitX - 3 - buttonWidth / 2 - 10 * digitWidth, top + 11 * rowHeight + 4, 20);
            helpGraphics.setClip(0, 0, helpImage.getWidth(), helpImage.getHeight());
            helpGraphics.drawLine(buttonX - 2, top + 11 * rowHeight + buttonHeight / 2, buttonX + 2, top + 11 * rowHeight + buttonHeight / 2);
            helpGraphics.drawLine(buttonX, top + 11 * rowHeight + buttonHeight / 2 - 2, buttonX, top + 11 * rowHeight + buttonHeight / 2 + 2);
            helpGraphics.drawImage(helpButtonImage, buttonX + 4 + buttonWidth / 2, top + 11 * rowHeight, 17);
            helpGraphics.setClip(digitX + 4 + buttonWidth / 2, top + 11 * rowHeight + 4, digitWidth, digitHeight);
            helpGraphics.drawImage(helpDigitsImage, digitX + 4 + buttonWidth / 2 - 3 * digitWidth, top + 11 * rowHeight + 4, 20);
            helpGraphics.setClip(0, 0, helpImage.getWidth(), helpImage.getHeight());
            SoccerMIDlet.drawText(helpGraphics, labels[11][0], textX, top + 11 * rowHeight + (buttonHeight - textHeight) / 2, 4);
         }

         if(top + 12 * rowHeight > -17 && top + 12 * rowHeight < 126) {
            helpGraphics.drawImage(helpButtonImage, buttonX - 3 - buttonWidth / 2, top + 12 * rowHeight, 17);
            helpGraphics.setClip(digitX - 3 - buttonWidth / 2, top + 12 * rowHeight + 4, digitWidth, digitHeight);
            helpGraphics.drawImage(helpDigitsImage, digitX - 3 - buttonWidth / 2 - 10 * digitWidth, top + 12 * rowHeight + 4, 20);
            helpGraphics.setClip(0, 0, helpImage.getWidth(), helpImage.getHeight());
            helpGraphics.drawLine(buttonX - 2, top + 12 * rowHeight + buttonHeight / 2, buttonX + 2, top + 12 * rowHeight + buttonHeight / 2);
            helpGraphics.drawLine(buttonX, top + 12 * rowHeight + buttonHeight / 2 - 2, buttonX, top + 12 * rowHeight + buttonHeight / 2 + 2);
            helpGraphics.drawImage(helpButtonImage, buttonX + 4 + buttonWidth / 2, top + 12 * rowHeight, 17);
            helpGraphics.setClip(digitX + 4 + buttonWidth / 2, top + 12 * rowHeight + 4, digitWidth, digitHeight);
            helpGraphics.drawImage(helpDigitsImage, digitX + 4 + buttonWidth / 2 - 5 * digitWidth, top + 12 * rowHeight + 4, 20);
            helpGraphics.setClip(0, 0, helpImage.getWidth(), helpImage.getHeight());
            SoccerMIDlet.drawText(helpGraphics, labels[12][0], textX, top + 12 * rowHeight + (buttonHeight - textHeight) / 2, 4);
         }

         graphics.drawImage(helpImage, 2, 17, 20);
         // Clearing dirty here means later paints leave the page alone until a scroll key is held
         // again.
         this.dirty = false;
      }

   }

   private void handleAboutKey(int keyCode) {
      switch(this.getGameAction(keyCode)) {
      case Canvas.FIRE:
         this.setScreen((byte)100);
         this.keyHandled = false;
         break;
      default:
         break;
      }

   }

   private void paintAbout(Graphics graphics) {
      this.paintFrame(graphics, (byte)102);
      this.paintAboutText(graphics);
   }

   private void paintAboutText(Graphics graphics) {
      if(this.dirty) {
         graphics.setColor(16777215);
         graphics.drawString("About", 64, 3, 17);
         graphics.setColor(15007742);
         graphics.fillRect(0, 16, 128, 100);
      }

      Font previousFont = graphics.getFont();
      graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
      graphics.setColor(0);
      graphics.drawString("Lumenware", 3, 20, 20);
      graphics.drawString("Dream Team Soccer", 3, 35, 20);
      graphics.drawString("v. 1.0.3", 3, 50, 20);
      graphics.drawString("Program by Lumenware", 3, 65, 20);
      graphics.drawString("(c) Lumenware 2004.", 3, 80, 20);
      graphics.drawString("All rights reserved.", 3, 95, 20);
      graphics.setFont(previousFont);
   }

   /**
    * Settings menu: fire toggles sound or vibration, or returns to the title menu on Back; both
    * flags are saved after every fire press.
    */
   private void handleSettingsKey(int keyCode) {
      switch(this.getGameAction(keyCode)) {
      case Canvas.UP:
         --this.cursor;
         if(this.cursor < 0) {
            this.cursor = 0;
         }
         break;
      case Canvas.DOWN:
         ++this.cursor;
         if(this.cursor >= 3) {
            this.cursor = 2;
         }
         break;
      case Canvas.FIRE:
         switch(this.cursor) {
         case 0:
            SettingsStore.soundEnabled = !SettingsStore.soundEnabled;
            break;
         case 1:
            SettingsStore.vibrationEnabled = !SettingsStore.vibrationEnabled;
            break;
         case 2:
            this.setScreen((byte)100);
            break;
         default:
            break;
         }

         SoccerMIDlet.settings.putSetting("SOUND", "" + SettingsStore.soundEnabled);
         SoccerMIDlet.settings.putSetting("VIBRATION", "" + SettingsStore.vibrationEnabled);
         SoccerMIDlet.settings.save();
         break;
      default:
         break;
      }

   }

   private void paintSettings(Graphics graphics) {
      int top = this.paintMenuHeader(graphics, 3, this.dirty && this.screen == 101);
      SoccerMIDlet.drawText(graphics, "Sound " + (SettingsStore.soundEnabled?"On":"Off"), 64, top + 5 + 5, 1);
      SoccerMIDlet.drawText(graphics, "Vibration " + (SettingsStore.vibrationEnabled?"On":"Off"), 64, top + 5 + 5 + 10, 1);
      SoccerMIDlet.drawText(graphics, "Back", 64, top + 5 + 5 + 20, 1);
   }

   /**
    * Builds a splash canvas: shows the given intro image, starts the game music and starts the
    * thread whose run method does the loading behind it.
    */
   public SoccerCanvas(boolean showCompany) {
      this.titleMenu = new String[]{"New Game", "Continue", "Settings", "Help", "About", "Exit"};
      this.cupMenu = new String[]{"Advanced World Cup", "World League", "Practice", "Match Setting", "Back"};
      this.matchTypeMenu = new String[]{"Match", "PenaltyShootout", "Back"};
      this.setFullScreenMode(true);
      this.splash = true;
      this.stopped = false;
      this.introDone = false;
      this.showCompany = showCompany;
      if(this.showCompany) {
         panelImage = SoccerMIDlet.loadImage("/company.png");
         // The first splash always starts the music; the second starts it only if nothing is
         // playing.
         SoccerMIDlet.soundManager.playGameMusic();
      } else {
         panelImage = SoccerMIDlet.loadImage("/logo.png");
         SoccerMIDlet.soundManager.playGameMusicIfIdle();
      }

      this.startThread();
   }

   /**
    * Moves from a splash to the next canvas exactly once: it waits in 100 ms steps until the
    * loading in run has finished, then the first splash opens the second, and the second stops the
    * music and opens the title menu. Being synchronized, two callers cannot both pass the stopped
    * check.
    */
   public synchronized void finishIntro() {
      if(!this.stopped) {
         this.stopped = true;

         while(!this.introDone) {
            try {
               Thread.sleep(100L);
            } catch(Exception e) {
            }
         }

         if(this.showCompany) {
            Display.getDisplay(SoccerMIDlet.instance).setCurrent(new SoccerCanvas(false));
         } else {
            SoccerMIDlet.soundManager.stopMusic(0);
            Display.getDisplay(SoccerMIDlet.instance).setCurrent(new SoccerCanvas((byte)100));
         }
      }

   }

   static {
      pauseMenu = new String[]{"Resume game", "Settings", "Back to title"};
   }

}
