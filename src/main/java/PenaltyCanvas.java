/*
 * Runs a single penalty kick on its own game-loop thread: start() launches run(), which calls
 * updateState() and refresh() about every 66 ms to move state 10 (aim or choose dive) through 20
 * (run-up), 30 (one-second flight), 40 (settle) and 50 (two-second result). Key handlers only set
 * fields the loop reads (diveChoice, pressStartTime, moveLeft, moveRight), or trigger the kick
 * when the fire key is released. When a shootout or practice kick ends, a new PenaltyCanvas takes
 * over with the two Team objects swapped and the human's role flipped, sharing the same results
 * array, so no instance plays a second kick. paint() runs on the UI thread and reads the same
 * fields, and the painting flag lets returnToMenu() wait before it frees them.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class PenaltyCanvas extends Canvas implements Runnable {
    /**
     * The kicker and keeper come from the two Team objects. Whichever of them isEnabled() gets its
     * choice drawn at random in setState(20), and keys drive the other.
     */
    private Piece kicker;
    private Piece keeper;
    private Piece ball;
    private Team keeperStage;
    private Team kickerStage;
    private Image ballImage;
    private Image arrowImage;
    private Image backgroundImage;
    private Canvas parentCanvas;

    /**
     * Takes the values 10 to 60. Only keyPressed sets 60, in practice mode, and updateState
     * answers it with returnToMenu().
     */
    private byte state;
    /**
     * Set once in the constructor: 1 when a parent is given without results, 2 for a shootout with
     * a shared results array, 3 for practice with neither.
     */
    private byte mode;
    /**
     * Set at construction and on resume. The next refresh then repaints the whole screen and
     * drawBackground redraws the backdrop once, after which refresh only repaints rows 24 to 127.
     */
    private boolean fullRepaint;
    private boolean running;
    /**
     * A loop thread keeps going only while running is true and it is still the thread stored here,
     * so a start() after pause() never leaves two loops running.
     */
    private Thread loop;
    /**
     * Cleared when the kick starts and never set again on this instance, because the next kick
     * gets a new canvas.
     */
    private boolean inputEnabled;
    /**
     * Static so that sudden-death status carries over to the next canvas. It is true while owner 1
     * must answer a goal that owner 0 scored on its extra kick.
     */
    private static boolean tiebreak;

    /**
     * Aim column: 0 left, 1 centre, 2 right. It sets the ball's x velocity (-44, 0, 44) and the
     * marker's x (33, 64, 95).
     */
    private byte direction;
    /**
     * Charge from 0 to 100 while fire is held. setState(20) divides it by 35 into a height level
     * from 0 to 2.
     */
    private byte power;
    private long pressStartTime;
    private long stateStartTime;
    /**
     * 0 until a dive is chosen. After that it holds a keypad digit from 1 to 9: rows 1-3, 4-6, 7-9
     * and columns left, centre, right, as setState(30) decodes them.
     */
    private byte diveChoice;
    /**
     * Indexed [owner][round] with -1 for unplayed, 0 for saved and 1 for scored. In mode 2 the
     * same array object passes to every following canvas.
     */
    private byte[][] results = null;

    private boolean moveLeft;
    private boolean moveRight;
    private boolean saved;
    /**
     * True for the whole of paint(). returnToMenu() polls it before it nulls fields that paint
     * reads.
     */
    private boolean painting;

    private long blinkTime;
    private byte menuIndex;
    private boolean paused;
    private boolean inSettings;
    /**
     * Flipped by XOR with 0xFFFF every 500 ms, so the aim marker alternates between 0xFF00 and
     * 0x00FF.
     */
    private int blinkColor = 0xFF00;

    /**
     * shooterAI true makes the kicker computer-driven and leaves the keeper to the player. The
     * keeper is always player index 10 of keeperStage.
     */
    PenaltyCanvas(Team kickerStage, Team keeperStage, byte shooterIndex, boolean shooterAI, Canvas parentCanvas, byte[][] results) {
        System.gc();
        this.setFullScreenMode(true);
        this.fullRepaint = true;
        this.painting = false;
        this.kickerStage = kickerStage;
        this.keeperStage = keeperStage;
        this.kicker = kickerStage.getPlayer(shooterIndex);
        // The kicker starts below and left of the ball at (64,96), and the keeper stands on the
        // goal line at (64,64). setState(20) aims the run-up from these positions.
        this.kicker.setPosition(39, 121, 0);
        this.kicker.setEnabled(shooterAI);
        this.kicker.setPhase((byte)0);
        this.kicker.setState((byte)0);
        this.kicker.setMoveVector(0, -1, 0);

        this.keeper = keeperStage.getPlayer((byte)10);
        this.keeper.setPosition(64, 64, 0);
        this.keeper.setEnabled(!shooterAI);
        this.keeper.setPhase((byte)0);
        this.keeper.setState((byte)0);
        this.keeper.setMoveVector(0, 1, 0);

        this.parentCanvas = parentCanvas;
        this.ball = new Piece((byte)71, 0, 0, 0, true);
        this.ball.setPosition(64, 96, 0);
        this.ballImage = SoccerMIDlet.loadImage("/ball.png");
        this.arrowImage = SoccerMIDlet.loadImage("/arrow.png");
        this.kickerStage.loadTeamImages();
        this.keeperStage.loadTeamImages();

        // With no results, a null parent means practice (mode 3). Otherwise mode 1 applies, and
        // mode 2 only when a results array is supplied.
        if (results == null) {
            if (parentCanvas == null) this.mode = 3;
            else this.mode = 1;
        } else {
            this.mode = 2;
            this.results = results;
        }

        this.moveLeft = false;
        this.moveRight = false;
        this.diveChoice = 0;
        this.running = false;
        this.inputEnabled = true;
        this.direction = 1;
        this.power = 0;
        // Entering state 10 starts the loop thread from the constructor itself. The later
        // showNotify() -> resume() -> start() does not start a second thread while running is
        // true.
        this.setState((byte)10);
    }

    public void paint(Graphics graphics) {
        System.gc();
        this.painting = true;
        // The 116-pixel clip keeps the background, ball and keeper off the bottom 12 rows. The
        // kicker is drawn afterwards with the full clip, so it can overlap them.
        graphics.setClip(0, 0, 128, 116);
        this.drawBackground(graphics);
        // After a goal in states 40 and 50 the ball is drawn first, so the keeper covers it. In
        // every other case the ball is drawn over the keeper.
        if ((this.state == 40 || this.state == 50) && !this.saved) {
            this.drawBall(graphics);
            this.drawKeeper(graphics);
        } else {
            this.drawKeeper(graphics);
            this.drawBall(graphics);
        }
        graphics.setClip(0, 0, 128, 128);
        this.drawKicker(graphics);
        graphics.setClip(0, 0, 128, 128);
        // The aim cross and the power bar appear only while the player is the kicker (kicker not
        // enabled) and is still aiming.
        if (this.state == 10 && !this.kicker.isEnabled()) {
            this.drawAimMarker(graphics);
            this.drawPowerBar(graphics);
        }

        if (this.mode == 2) {
            this.drawGoalNet(graphics);
        }

        if (this.state == 50) {
            this.drawResultText(graphics);
        }

        if (this.state == 10 && this.mode == 3) {
            String[] textLines;
            if (this.kicker.isEnabled()) {
                textLines = new String[]{"Press 1-9 to", "control the keeper"};
            } else {
                textLines = new String[]{"4,6 for direction", "*/5 for height"};
            }

            SoccerMIDlet.drawMessageBox(graphics, textLines, 0);
        }

        // The menu is painted last so it covers the frozen frame.
        if (this.paused) {
            drawMenu(graphics, this.inSettings, this.menuIndex);
        }

        this.painting = false;
    }

    protected void hideNotify() {
        this.pause();
    }

    protected void showNotify() {
        // resume() clears paused, so showing the screen again always drops the pause menu and
        // restarts the loop.
        this.resume();
    }

    private void resume() {
        this.fullRepaint = true;
        this.paused = false;
        this.start();
    }

    /**
     * Clearing running makes run() exit at its next check. Resetting inSettings makes the menu
     * reopen at the top level.
     */
    private void pause() {
        this.running = false;
        this.paused = true;
        this.inSettings = false;
    }

    /**
     * While paused, every key goes to the menu. Key codes -21 and -22 either leave at once
     * (practice, no parent) or open the pause menu. Other keys count only while aiming in state
     * 10.
     */
    protected void keyPressed(int keyCode) {
        if (this.paused) {
            this.handleKey(keyCode);
        } else if (keyCode != -21 && keyCode != -22) {
            if (this.inputEnabled) {
                switch(this.state) {
                case 10:
                    // The computer kicks, so the key picks a dive: digit 1 to 9 becomes diveChoice
                    // from 1 to 9, and updateState starts the kick on the next frame.
                    if (this.kicker.isEnabled()) {
                        if (keyCode >= Canvas.KEY_NUM1 && keyCode <= Canvas.KEY_NUM9) {
                            this.diveChoice = (byte) (keyCode - Canvas.KEY_NUM0);
                        }
                        break;
                    }

                    // Marks the start of the charge. updateState turns the held time into power,
                    // and releasing the key kicks.
                    if (keyCode == Canvas.KEY_STAR || keyCode == Canvas.KEY_NUM5 || this.getGameAction(keyCode) == Canvas.FIRE) {
                        this.pressStartTime = System.currentTimeMillis();
                        break;
                    }

                    // Any other key cancels a pending charge, so a later fire release does not
                    // kick.
                    this.pressStartTime = 0L;
                    if (keyCode == Canvas.KEY_NUM4 || this.getGameAction(keyCode) == Canvas.LEFT) {
                        this.moveLeft = true;
                        break;
                    }

                    if (keyCode == Canvas.KEY_NUM6 || this.getGameAction(keyCode) == Canvas.RIGHT) {
                        this.moveRight = true;
                        break;
                    }
                }

            }
        } else if (this.parentCanvas == null) {
            this.setState((byte)60);
        } else {
            this.pause();
            this.refresh();
        }
    }

    /**
     * Releasing fire kicks with the current power only while a charge is pending (pressStartTime
     * not 0). Left and right are cleared only when matched by game action.
     */
    protected void keyReleased(int keyCode) {
        if (this.inputEnabled) {
            if ((keyCode == Canvas.KEY_STAR || keyCode == Canvas.KEY_NUM5 || this.getGameAction(keyCode) == Canvas.FIRE) && this.pressStartTime != 0L) {
                this.setState((byte) 20);
            } else {
                if (this.inputEnabled) {
                    switch(this.getGameAction(keyCode)) {
                    case Canvas.LEFT:
                        this.moveLeft = false;
                        break;
                    case Canvas.RIGHT:
                        this.moveRight = false;
                    }

                }
            }
        }
    }

    public void run() {
        while (this.running && this.loop == Thread.currentThread()) {
            long startTime = System.currentTimeMillis();
            this.updateState();
            if (this.running) {
                this.refresh();
            }

            // Keeps each frame at 66 ms. For example, if update and paint take 20 ms, the thread
            // sleeps 46 ms. An overrun skips the sleep.
            long elapsedTime = 66L - (System.currentTimeMillis() - startTime);
            if (elapsedTime > 0L) {
                try {
                    Thread.sleep(elapsedTime);
                } catch (Exception exception) {
                }
            }
        }

    }

    /**
     * Draws the title 17 pixels above the box and three rows at y 59, 69 and 79, which match
     * menuIndex 0 to 2.
     */
    public static void drawMenu(Graphics graphics, boolean inSettings, byte menuIndex) {
        int menuTop = 49;
        SoccerCanvas.paintMenuBox(graphics, 3, menuTop, menuIndex);
        SoccerMIDlet.drawOutlinedString(graphics, inSettings ? "Settings" : "Paused", 64, menuTop - 17, 0, 255, 17);
        if (inSettings) {
            SoccerMIDlet.drawText(graphics, "Sound " + (SettingsStore.soundEnabled ? "On" : "Off"), 64, menuTop + 5 + 5, 1);
            SoccerMIDlet.drawText(graphics, "Vibration " + (SettingsStore.vibrationEnabled ? "On" : "Off"), 64, menuTop + 5 + 5 + 10, 1);
            SoccerMIDlet.drawText(graphics, "Back", 64, menuTop + 5 + 5 + 20, 1);
        } else {
            for(byte i = 0; i < SoccerCanvas.pauseMenu.length; i++) {
                SoccerMIDlet.drawText(graphics, SoccerCanvas.pauseMenu[i], 64, menuTop + 5 + 5 + i * 10, 1);
            }
        }

    }

    /**
     * Key -22 acts as FIRE on the current row. Key -21 first jumps to the row that resumes (Back,
     * index 2, in settings; index 0 in the pause menu) and then fires it.
     */
    private void handleKey(int keyCode) {
        int gameAction = this.getGameAction(keyCode);
        if (keyCode == -22) {
            gameAction = Canvas.FIRE;
        }

        if (keyCode == -21) {
            this.menuIndex = (byte)(this.inSettings ? 2 : 0);
            gameAction = Canvas.FIRE;
        }

        boolean shouldRequestDraw = true;
        // UP and DOWN move the selection, clamped to the three rows 0 to 2.
        switch(gameAction) {
        case Canvas.UP:
            --this.menuIndex;
            if (this.menuIndex < 0) {
                this.menuIndex = 0;
            }
            break;
        case Canvas.DOWN:
            ++this.menuIndex;
            if (this.menuIndex >= 2) {
                this.menuIndex = 2;
            }
            break;
        case Canvas.FIRE:
            if (this.inSettings) {
                switch(this.menuIndex) {
                case 0:
                    SettingsStore.soundEnabled = !SettingsStore.soundEnabled;
                    break;
                case 1:
                    SettingsStore.vibrationEnabled = !SettingsStore.vibrationEnabled;
                    break;
                case 2:
                    this.resume();
                }
            } else {
                switch(this.menuIndex) {
                case 0:
                    this.resume();
                    break;
                case 1:
                    this.inSettings = true;
                    break;
                case 2:
                    // Quitting frees this canvas and switches the display, so no repaint is
                    // requested for it.
                    shouldRequestDraw = false;
                    this.releaseResources();
                    Display.getDisplay(SoccerMIDlet.instance).setCurrent(new SoccerCanvas(false));
                }
            }
        }

        if (shouldRequestDraw) {
            this.refresh();
        }

    }

    /**
     * Runs the entry action for the new state, then stamps stateStartTime, which states 30 and 50
     * use for their timeouts.
     */
    public void setState(byte state) {
        this.state = state;
        switch(state) {
        case 10:
            this.start();
            break;
        case 20:
            this.inputEnabled = false;
            // Aims the kicker's run-up straight at the ball from its current position.
            this.kicker.setVelocity(this.ball.getPosX() - this.kicker.getPosX(), this.ball.getPosY() - this.kicker.getPosY(), 0, false);
            this.kicker.setState((byte)1);
            this.kicker.resetTimers(System.currentTimeMillis());
            if (this.keeper.isEnabled()) {
                this.diveChoice = (byte)SoccerCanvas.randomIndex(10);
            }

            if (this.kicker.isEnabled()) {
                this.direction = (byte)SoccerCanvas.randomIndex(3);
                this.power = (byte)SoccerCanvas.randomIndex(3);
            } else {
                // Maps the 0 to 100 charge to height: for example 80/35 = 2 (high), 69/35 = 1,
                // 34/35 = 0.
                this.power /= 35;
            }
            break;
        case 30:
            this.kicker.setFrameIndex((byte)1);
            // The column gives x velocity -44, 0 or 44. Height 0, 1 or 2 gives a rising y velocity
            // of -46, -59 or -72.
            this.ball.setVelocity(this.direction == 0 ? -44 : (this.direction == 1 ? 0 : 44), this.power == 0 ? -46 : (this.power == 1 ? -59 : -72), 0, false);
            // The keeper's dive follows the digit's column (x -41, 0 or 44) and row (y -25 for
            // 1-3, -16 for 4 and 6, else 0). For example, diveChoice 4 gives (-41, -16), stats -1
            // and state 4.
            this.keeper.setVelocity(this.diveChoice != 1 && this.diveChoice != 4 && this.diveChoice != 7 ? (this.diveChoice != 2 && this.diveChoice != 5 && this.diveChoice != 8 ? 44 : 0) : -41, this.diveChoice != 1 && this.diveChoice != 2 && this.diveChoice != 3 ? (this.diveChoice != 4 && this.diveChoice != 6 ? 0 : -16) : -25, 0, false);
            this.keeper.setStats((byte)(this.diveChoice != 1 && this.diveChoice != 4 && this.diveChoice != 7 ? (this.diveChoice != 2 && this.diveChoice != 5 && this.diveChoice != 8 ? 1 : 0) : -1), (byte)0, (byte)0);
            this.keeper.setState(this.diveChoice != 2 && this.diveChoice != 5 && this.diveChoice != 8 ? (this.diveChoice != 4 && this.diveChoice != 7 ? (byte)5 : (byte)4) : (byte)1);
            this.ball.resetTimers(System.currentTimeMillis());
            this.keeper.resetTimers(System.currentTimeMillis());
            // The condition below lists every matching pair: 1, 2, 3 with height 2 in their
            // column; 4 and 6 with height 1; 7 and 9 with height 0; 5 or 8 with a centre shot of
            // height 0 or 1. A match falls through to the else branch.
            this.saved = false;
            // A save is only possible when diveChoice matches the ball's direction and height.
            if ((this.diveChoice != 1 || this.direction != 0 || this.power != 2) && (this.diveChoice != 2 || this.direction != 1 || this.power != 2) && (this.diveChoice != 3 || this.direction != 2 || this.power != 2) && (this.diveChoice != 4 || this.direction != 0 || this.power != 1) && (this.diveChoice != 6 || this.direction != 2 || this.power != 1) && (this.diveChoice != 7 || this.direction != 0 || this.power != 0) && (this.diveChoice != 9 || this.direction != 2 || this.power != 0) && (this.diveChoice != 5 && this.diveChoice != 8 || this.direction != 1 || this.power != 1 && this.power != 0)) {
            } else {
                // Even a matching dive saves only when the random index is above 10. The bound is
                // 127 minus kicker skill plus keeper skill, so a stronger keeper raises it.
                if (SoccerCanvas.randomIndex(127 - this.kicker.getSkill() + this.keeper.getSkill()) > 10) {
                    this.saved = true;
                }
            }
            break;
        case 40:
            // A caught ball settles at y 63 and a goal at y 66, just behind the line. Only a goal
            // vibrates.
            if (this.saved) {
                this.ball.setVelocity(0, 0, 0, false);
                this.ball.setTarget(this.ball.getPosX(), 63);
            } else {
                SoccerMIDlet.soundManager.vibrate(30, 500);
                this.ball.setVelocity(0, 0, 0, false);
                this.ball.setTarget(this.ball.getPosX(), 66);
            }

            this.keeper.setVelocity(0, 0, 0, false);
            this.keeper.setTarget(this.keeper.getPosX(), 68);
            // Centre dives (2, 5, 8) keep state 1, and the others switch to state 6 for landing.
            this.keeper.setState((byte)(this.diveChoice != 2 && this.diveChoice != 5 && this.diveChoice != 8 ? 6 : 1));
        }

        this.stateStartTime = System.currentTimeMillis();
    }

    /**
     * Stops the loop and drops everything, including both Team objects. Use this only when no
     * later PenaltyCanvas needs them.
     */
    public void releaseResources() {
        this.running = false;
        this.ball = null;
        this.ballImage = null;
        this.backgroundImage = null;
        this.kicker = null;
        this.keeper = null;
        this.kickerStage.release();
        this.keeperStage.release();
        this.kickerStage = null;
        this.keeperStage = null;
    }

    /**
     * Unlike releaseResources(), this keeps kickerStage and keeperStage, which the next kick's
     * canvas receives.
     */
    public void releaseSprites() {
        this.running = false;
        this.ball = null;
        this.ballImage = null;
        this.backgroundImage = null;
    }

    /**
     * Synchronized, and it starts a thread only when none is running, so repeated calls from
     * setState(10) and showNotify() share one loop.
     */
    public synchronized void start() {
        if (!this.running) {
            this.running = true;
            this.loop = new Thread(this);
            this.loop.start();
        }

    }

    /**
     * Runs on the loop thread. It polls once a second until no paint is in progress, so paint()
     * never sees the nulled fields.
     */
    private void returnToMenu() {
        while(this.painting) {
            try {
                Thread.sleep(1000L);
            } catch (Exception exception) {
            }
        }

        this.releaseResources();
        Display.getDisplay(SoccerMIDlet.instance).setCurrent(new SoccerCanvas((byte)10));
    }

    private void updateState() {
        long now = System.currentTimeMillis();
        switch(this.state) {
        case 10:
            // When the player is the keeper, the frame waits only for a dive digit. Otherwise it
            // steps the aim and updates the charge.
            if (this.kicker.isEnabled() && this.diveChoice > 0) {
                this.setState((byte)20);
            } else {
                this.moveAim();
                if (this.pressStartTime > 0L) {
                    // The charge gains one point per 10 ms held. For example, 750 ms gives 75. At
                    // 1000 ms it reaches 100 and the start time resets, so the bar wraps back to
                    // about 6 on the next frame.
                    this.power = (byte)((int)Math.min(100L, (now - this.pressStartTime) / 10L));
                    if (this.power == 100) {
                        this.pressStartTime = now;
                    }
                }
            }

            return;
        case 20:
            // The kicker keeps running until the ball reports it within 3 of the kicker, and then
            // the ball is struck.
            if (this.ball.isNearOther(this.kicker, (byte)3)) {
                this.setState((byte)30);
            } else {
                this.kicker.update(now, false);
            }

            return;
        case 30:
            // Ball and keeper move freely for one second, then both are sent to their resting
            // spots.
            if (now - this.stateStartTime > 1000L) {
                this.setState((byte)40);
            } else {
                this.ball.update(now, false);
                this.keeper.update(now, false);
            }

            return;
        case 40:
            // Each piece keeps updating until its phase drops to 0. The result shows only when
            // both have stopped.
            if (this.ball.getPhase() != 0) {
                this.ball.update(now, false);
            }

            if (this.keeper.getPhase() != 0) {
                this.keeper.update(now, false);
            }

            if (this.ball.getPhase() == 0 && this.keeper.getPhase() == 0) {
                this.setState((byte)50);
            } else {
                // Points the keeper's x move vector back toward the goal centre at x 64, keeping
                // the y and z parts.
                this.keeper.setMoveVector(this.keeper.getPosX() == 64 ? 0 : (this.keeper.getPosX() < 64 ? -1 : 1), this.keeper.getDy(), this.keeper.getDz());
            }

            return;
        case 50:
            this.keeper.setMoveVector(this.keeper.getPosX() == 64 ? 0 : (this.keeper.getPosX() < 64 ? -1 : 1), this.keeper.getDy(), this.keeper.getDz());
            // The result stays on screen for two seconds before this canvas hands over.
            if (now - this.stateStartTime > 2000L) {
                this.running = false;
                switch(this.mode) {
                case 2:
                    // Find the first round this side has not played yet.
                    byte i;
                    for(i = 0; i < 5 && this.results[this.kicker.getOwner()][i] != -1; ++i) {
                    }

                    // When all five regular kicks of this side are recorded, the kicks are
                    // sudden-death pairs, owner 0 first. The static tiebreak flag remembers
                    // whether owner 0 scored its kick.
                    if (i == 5) {
                        if (tiebreak) {
                            // Owner 0 scored and this answering kick was saved, so the other side
                            // wins. If it scored too, the flag is cleared and another pair
                            // follows.
                            if (this.saved) {
                                SoccerCanvas.recordResult((byte)(1 - this.kicker.getOwner()));
                                SoccerCanvas.secondHalf = false;
                                SoccerCanvas.saveGame();
                                Display.getDisplay(SoccerMIDlet.instance).setCurrent(new SoccerCanvas((byte)25));
                                this.releaseResources();
                            } else {
                                this.releaseSprites();
                                tiebreak = false;
                                Display.getDisplay(SoccerMIDlet.instance).setCurrent(new PenaltyCanvas(this.keeperStage, this.kickerStage, (byte)0, !this.kicker.isEnabled(), this, this.results));
                                this.parentCanvas = null;
                            }
                        } else if (this.kicker.getOwner() == 0) {
                            if (!this.saved) {
                                tiebreak = true;
                            }

                            this.releaseSprites();
                            Display.getDisplay(SoccerMIDlet.instance).setCurrent(new PenaltyCanvas(this.keeperStage, this.kickerStage, (byte)0, !this.kicker.isEnabled(), this, this.results));
                            this.parentCanvas = null;
                        } else if (this.saved) {
                            this.releaseSprites();
                            Display.getDisplay(SoccerMIDlet.instance).setCurrent(new PenaltyCanvas(this.keeperStage, this.kickerStage, (byte)0, !this.kicker.isEnabled(), this, this.results));
                            this.parentCanvas = null;
                        } else {
                            SoccerCanvas.recordResult(this.kicker.getOwner());
                            SoccerCanvas.secondHalf = false;
                            SoccerCanvas.saveGame();
                            Display.getDisplay(SoccerMIDlet.instance).setCurrent(new SoccerCanvas((byte)25));
                            this.releaseResources();
                        }
                    } else {
                        // Records 0 for a save or 1 for a goal in the first open round of the
                        // kicker's row.
                        this.results[this.kicker.getOwner()][i] = (byte)(this.saved ? 0 : 1);
                        // After owner 1's fifth kick, both rows are complete and the goals are
                        // tallied.
                        if (i == 4 && this.kicker.getOwner() == 1) {
                            byte homeGoals = 0;
                            byte awayGoals = 0;

                            for(byte j = 0; j < 5; ++j) {
                                this.releaseSprites();
                                if (this.results[0][j] == 1) {
                                    ++homeGoals;
                                }

                                if (this.results[1][j] == 1) {
                                    ++awayGoals;
                                }
                            }

                            if (homeGoals > awayGoals) {
                                SoccerCanvas.recordResult((byte)0);
                                SoccerCanvas.secondHalf = false;
                                SoccerCanvas.saveGame();
                                Display.getDisplay(SoccerMIDlet.instance).setCurrent(new SoccerCanvas((byte)25));
                                this.releaseResources();
                            } else if (awayGoals > homeGoals) {
                                SoccerCanvas.recordResult((byte)1);
                                SoccerCanvas.secondHalf = false;
                                SoccerCanvas.saveGame();
                                Display.getDisplay(SoccerMIDlet.instance).setCurrent(new SoccerCanvas((byte)25));
                                this.releaseResources();
                            } else {
                                // A level score starts sudden death with tiebreak cleared.
                                tiebreak = false;
                                Display.getDisplay(SoccerMIDlet.instance).setCurrent(new PenaltyCanvas(this.keeperStage, this.kickerStage, (byte)0, !this.kicker.isEnabled(), this, this.results));
                                this.parentCanvas = null;
                            }
                        } else {
                            this.releaseSprites();
                            // The next kick swaps the Team objects and flips the AI flag, so the
                            // player changes role. Passing this only makes the parent non-null, so
                            // the keys open the pause menu.
                            Display.getDisplay(SoccerMIDlet.instance).setCurrent(new PenaltyCanvas(this.keeperStage, this.kickerStage, (byte)0, !this.kicker.isEnabled(), this, this.results));
                            this.parentCanvas = null;
                        }
                    }
                    break;
                case 3:
                    this.releaseSprites();
                    // Null parent and null results keep the next canvas in practice mode, so
                    // practice kicks repeat without end.
                    Display.getDisplay(SoccerMIDlet.instance).setCurrent(new PenaltyCanvas(this.keeperStage, this.kickerStage, (byte)0, !this.kicker.isEnabled(), null, null));
                }
            }
            return;
        case 60:
            this.returnToMenu();
            return;
        default:
            return;
        }
    }

    /**
     * serviceRepaints() makes the paint finish before the loop thread goes on to sleep.
     */
    private void refresh() {
        if (this.fullRepaint) {
            this.repaint();
        } else {
            this.repaint(0, 24, 128, 104);
        }

        this.serviceRepaints();
    }

    private void drawResultText(Graphics graphics) {
        Font oldFont = graphics.getFont();
        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE));
        if (this.saved) {
            SoccerMIDlet.drawOutlinedString(graphics, "Caught!!", 64, 51, 16777215, 255, 17);
        } else {
            SoccerMIDlet.drawOutlinedString(graphics, "Goal!!", 64, 51, 16777215, 255, 17);
        }

        graphics.setFont(oldFont);
    }

    /**
     * The penaltyBK_1 backdrop is loaded and drawn only on a full repaint. The pitch bands and
     * lines below are redrawn every frame to erase moving sprites.
     */
    private void drawBackground(Graphics graphics) {
        if (this.fullRepaint) {
            this.fullRepaint = false;
            graphics.drawImage(SoccerMIDlet.loadImage("/penaltyBK_1.png"), 0, 0, 20);
        }

        graphics.setColor(61200);
        graphics.fillRect(0, 96, 128, 32);
        graphics.fillRect(0, 72, 128, 8);
        graphics.fillRect(0, 60, 128, 4);
        graphics.setColor(52752);
        graphics.fillRect(0, 80, 128, 16);
        graphics.fillRect(0, 64, 128, 8);
        graphics.setColor(16777215);
        graphics.drawLine(0, 64, 128, 64);
        graphics.drawLine(12, 64, -12, 88);
        graphics.drawLine(116, 64, 140, 88);
        graphics.drawLine(0, 88, 128, 88);
        // The overlay image loads lazily on first use and again after releaseSprites() nulls it.
        if (this.backgroundImage == null) {
            this.backgroundImage = SoccerMIDlet.loadImage("/penaltyBK.png");
        }

        if (this.backgroundImage != null) {
            // Outside aiming, the clip leaves the top 30 rows untouched.
            if (this.state != 10) {
                graphics.setClip(0, 30, 128, 98);
            }

            graphics.drawImage(this.backgroundImage, 0, 16, 20);
            graphics.setClip(0, 0, 128, 128);
        }

        if (this.results != null) {
            this.drawGoalNet(graphics);
        }

    }

    private void drawKeeper(Graphics graphics) {
        this.keeperStage.drawPlayer(graphics, (byte)10, this.keeper.getPosX(), this.keeper.getPosY());
        if (!this.keeper.isEnabled() && this.state == 10) {
            // The arrow image holds four frames side by side, and the clip shows only its last
            // quarter, centred on the piece. For example, with width 32 the clip spans x-4 to x+3,
            // and the image drawn from x-28 exposes columns 24 to 31.
            graphics.setClip(this.keeper.getPosX() - this.arrowImage.getWidth() / 8, this.keeper.getPosY() - this.keeperStage.getSpriteHeight(this.keeper.getIndex()) - this.arrowImage.getHeight() + 1, this.arrowImage.getWidth() / 4, this.arrowImage.getHeight());
            graphics.drawImage(this.arrowImage, this.keeper.getPosX() - this.arrowImage.getWidth() * 7 / 8, this.keeper.getPosY() - this.keeperStage.getSpriteHeight(this.keeper.getIndex()), 36);
        }

    }

    private void drawBall(Graphics graphics) {
        // The ball image holds two frames, each half its width. getFrame() shifts the image left
        // by one frame width, so frame 1 shows the right half inside the clip.
        graphics.setClip(this.ball.getPosX() - this.ballImage.getWidth() / 4, this.ball.getPosY() - this.ballImage.getHeight() / 2, this.ballImage.getWidth() / 2, this.ballImage.getHeight());
        graphics.drawImage(this.ballImage, this.ball.getPosX() - this.ballImage.getWidth() / 4 - this.ball.getFrame() * this.ballImage.getWidth() / 2, this.ball.getPosY() - this.ballImage.getHeight() / 2, 0);
        graphics.setClip(0, 0, 128, 128);
    }

    private void drawKicker(Graphics graphics) {
        this.kickerStage.drawPlayer(graphics, this.kicker.getIndex(), this.kicker.getPosX(), this.kicker.getPosY());
        if (!this.kicker.isEnabled() && this.state == 10) {
            graphics.setClip(this.kicker.getPosX() - this.arrowImage.getWidth() / 8, this.kicker.getPosY() - this.kickerStage.getSpriteHeight(this.kicker.getIndex()) - this.arrowImage.getHeight(), this.arrowImage.getWidth() / 4, this.arrowImage.getHeight());
            graphics.drawImage(this.arrowImage, this.kicker.getPosX() - this.arrowImage.getWidth() * 7 / 8, this.kicker.getPosY() - this.kickerStage.getSpriteHeight(this.kicker.getIndex()), 36);
        }

    }

    private void drawAimMarker(Graphics graphics) {
        long time = System.currentTimeMillis();
        if (time - this.blinkTime > 500L) {
            this.blinkTime = time;
            this.blinkColor ^= 65535;
        }

        graphics.setColor(this.blinkColor);
        // Cross centre x is 33 + 31 * direction, giving 33, 64 or 95. The two rectangles form a
        // plus centred at y 48.
        graphics.fillRect(33 + 62 * this.direction / 2 - 1, 44, 3, 9);
        graphics.fillRect(33 + 62 * this.direction / 2 - 4, 47, 9, 3);
    }

    private void drawPowerBar(Graphics graphics) {
        graphics.setColor(10716711);
        graphics.fillRect(114, 62, 5, 27);
        graphics.setColor(16777215);
        graphics.fillRect(115, 63, 3, 25);
        // The red fill rises from the bottom of the 25-pixel track. For example, power 60 gives 15
        // pixels drawn from y 73 to 88.
        int powerLevel = 25 * this.power / 100;
        graphics.setColor(16711680);
        graphics.fillRect(115, 12 + (76 - powerLevel), 3, powerLevel);
    }

    /**
     * Draws the shootout scoreboard: owner 0's row on top and owner 1's below, with five columns
     * for the rounds.
     */
    private void drawGoalNet(Graphics graphics) {
        graphics.setColor(815976);
        graphics.fillRect(73, 94, 53, 20);
        graphics.setColor(0);
        graphics.drawRect(73, 94, 53, 20);
        graphics.drawLine(73, 104, 125, 104);
        graphics.setColor(815976);
        graphics.drawLine(73, 96, 73, 102);
        graphics.drawLine(73, 106, 73, 112);
        graphics.setColor(0);
        graphics.drawLine(72, 96, 72, 102);
        graphics.drawLine(72, 106, 72, 112);

        int i;
        for(i = 0; i < 5; ++i) {
            graphics.drawLine(86 + i * 8, 94, 86 + i * 8, 114);
        }

        graphics.setColor(0);
        // Black rectangles offset by one pixel shadow each portrait. Both are sized from the
        // kicking team's portrait.
        graphics.fillRect(76, 97 + 10 * this.kicker.getOwner(), this.kickerStage.getPortrait().getWidth(), this.kickerStage.getPortrait().getHeight());
        graphics.fillRect(76, 97 + 10 * this.keeper.getOwner(), this.kickerStage.getPortrait().getWidth(), this.kickerStage.getPortrait().getHeight());
        graphics.drawImage(this.kickerStage.getPortrait(), 75, 96 + 10 * this.kicker.getOwner(), 20);
        graphics.drawImage(this.keeperStage.getPortrait(), 75, 96 + 10 * this.keeper.getOwner(), 20);
        graphics.setColor(16767116);

        for(i = 0; i < 2; ++i) {
            for(byte j = 0; j < 5; ++j) {
                // A goal (1) draws a circle and a save (0) draws a cross, while an unplayed round
                // (-1) stays blank.
                if (this.results[i][j] == 1) {
                    graphics.drawArc(88 + j * 8, 96 + i * 11, 5, 5, 0, 360);
                } else if (this.results[i][j] == 0) {
                    graphics.drawLine(88 + j * 8, 96 + i * 11, 93 + j * 8, 101 + i * 11);
                    graphics.drawLine(88 + j * 8, 101 + i * 11, 93 + j * 8, 96 + i * 11);
                }
            }
        }

    }

    /**
     * Each press moves the aim one column, clamped from 0 to 2, because the flag is cleared here.
     * Left wins if both flags are set.
     */
    private void moveAim() {
        if (this.moveLeft) {
            --this.direction;
            if (this.direction < 0) {
                this.direction = 0;
            }

            this.moveLeft = false;
        } else if (this.moveRight) {
            ++this.direction;
            if (this.direction > 2) {
                this.direction = 2;
            }

            this.moveRight = false;
        }

    }
}
