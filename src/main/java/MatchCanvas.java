/*
 * Runs one soccer match: a 128x116 view scrolls over a 256x348 pitch, and a worker thread calls
 * updateState and then repaints, aiming for a 100 ms frame. The static state byte drives
 * everything: loading, the opening setup, kickoff, open play, set-piece announcements, throw-ins,
 * corners, goal kicks, goals and the end of a half or match. paint reads the same state to choose
 * the view origin and which layers to draw. Key callbacks only record pressedKey, releasedKey and
 * the press time; handleInput reads them on the next update. Ending a match releases resources,
 * stops the loop and hands the display to SoccerCanvas or PenaltyCanvas.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class MatchCanvas extends Canvas implements Runnable {

	/**
	 * Set by the constructor and cleared by releaseResources, so it is non-null only while a match
	 * canvas is alive.
	 */
	public static MatchCanvas instance;

	/**
	 * Team homeSide scores when the ball crosses y=0 and the other team scores past y=348;
	 * shooting aims at y=0 when this is 0 and at y=348 otherwise.
	 */
	public byte homeSide;
	/**
	 * Team whose nearest-player search picks the selection at kickoff; after a goal it becomes the
	 * conceding team.
	 */
	public byte activeTeam;

	/**
	 * Mode 0 ends in state 65 (half over, match saved for a second half), mode 1 adds 45 minutes
	 * to the clock and ends in state 60, and mode 2 ends in state 60 and returns straight to
	 * SoccerCanvas.
	 */
	private byte matchMode;
	private Team teams[];
	private Piece ball;
	private Image ballImage;
	private Image ballImageAir;
	private Image keeperUpper;
	private Image keeperLower;
	private Image arrowImage;
	private Image arrowYellow;

	private Image scoreImage;

	private Image clockImage;
	private Image images[];

	/**
	 * Sizes are read from the loaded images in state 9; drawing clips to one frame of each sprite
	 * strip.
	 */
	private byte ballHalfWidth;
	private byte ballHeight;
	private byte ballAirHalfWidth;
	private byte ballAirHeight;
	/**
	 * The arrow image holds four frames side by side, so a frame is a quarter of its width and is
	 * picked by shifting the draw position left by frameIndex times this value.
	 */
	private byte arrowQuarterWidth;
	private byte arrowHeight;

	/**
	 * Index into team 0 of the player the user steers; setSelectedPlayer keeps only this piece
	 * disabled.
	 */
	private byte selectedPlayer;
	/**
	 * Team that last took the ball; resolveBallOutcome uses it to award throw-ins, corners and
	 * goal kicks to the other side.
	 */
	private byte kickingTeam;
	private byte kickingPlayer;

	/**
	 * Static so the static queries isInMatch and isSetPieceState can read it; setState is the only
	 * writer apart from the initializer.
	 */
	private static byte state = 0;
	/**
	 * State to enter when the state 120 announcement ends; callers must set it before calling
	 * setState(120), because that call and drawResultText read it.
	 */
	private static byte nextState;
	/**
	 * Progress value passed to the loading screen while images load.
	 */
	private byte messageY;

	/**
	 * Visible pitch rectangle in pitch coordinates, recomputed at the start of every paint; screen
	 * position is pitch position minus viewX/viewY.
	 */
	private int viewX;
	private int viewY;
	private int viewRight;
	private int viewBottom;

	private boolean running;
	private boolean startPending;
	private boolean isFriendly;
	private boolean useFullTime;
	/**
	 * While true, each updateState adds now - pauseStart to matchTime, so the match clock only
	 * advances while this flag is set; pauseTimer sets it and resumeTimer clears it.
	 */
	private boolean timerPaused;

	/**
	 * 0 means no key; keyPressed stores the code and handleInput clears it once a held shot or
	 * pass fires.
	 */
	private int pressedKey;
	private int releasedKey;

	private long keyDownTime;
	private long keyHoldTime;
	private long stateStartTime;
	private long now;
	/**
	 * 0 until the first entry into state 50 after kickoff; the end-of-half check waits for it to
	 * be non-zero so time can't run out before play starts.
	 */
	private long kickoffTime;
	private long pauseStart;
	/**
	 * Milliseconds of counted play compared with matchDuration; buildClockImage scales this ratio
	 * onto 45 displayed minutes.
	 */
	private long matchTime;
	private long matchDuration;
	/**
	 * Time of the last shot or pass; a horizontal press within 1000 ms of it curves the ball
	 * instead of moving the player.
	 */
	private long lastPlayerSwitch;

	private Font font;

	private boolean paused;
	private boolean kickPending;

	/**
	 * Pitch x of the aiming marker that swings across the goal; a shot in open play is aimed at
	 * it.
	 */
	private int arrowX;
	private byte arrowDir;
	private long lastArrowMove;
	private byte menuIndex;
	private boolean inOptions;

	/**
	 * Frame and time counters for the run loop; every ten frames the totals are copied to
	 * avgUpdate and avgRender and reset.
	 */
	private int frameCount;
	private long updateTime;
	private long renderTime;

	private long avgRender;
	private long avgUpdate;
	
	/**
	 * matchTime value at the last clock image rebuild, so the image is rebuilt at most once per
	 * second of match time.
	 */
	private long lastClockUpdate;

	/**
	 * Ball position at the end of the previous resolveBallOutcome, used to find where the ball
	 * crossed a goal line between frames.
	 */
	int lastBallX;
	int lastBallY;

	/**
	 * Sets up the match and starts the game thread last, so run sees fully initialized fields;
	 * image loading is deferred to state 9 on that thread.
	 */
	MatchCanvas(byte mode, Team teamA, Team teamB, long matchDuration,
			boolean friendly, boolean useFullTime) {
		System.gc();
		setFullScreenMode(true);
		instance = this;
		this.matchMode = mode;
		this.isFriendly = friendly;
		this.useFullTime = useFullTime;
		this.teams = new Team[2];
		this.teams[0] = teamA;
		this.teams[1] = teamB;
		this.matchDuration = matchDuration;
		this.matchTime = 0;
		this.pauseStart = 0;
		this.arrowDir = 3;
		this.arrowX = 96;
		this.lastArrowMove = 0;
		// The ball starts on the centre spot (128,174) at height 0, matching the kickoff position
		// used in state 20.
		this.ball = new Piece((byte) 71, 128, 174, 0, true);
		this.ball.resetTimers(System.currentTimeMillis());
		this.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);

		switch (this.matchMode) {
		case 0:
		case 2:
			this.homeSide = 0;
			this.activeTeam = 0;
			this.startPending = true;
			setState((byte) 9);
			break;
		case 1:
			// Mode 1 is a second half, so sides may be swapped and team 1 kicks off.
			this.homeSide = (byte) (SoccerCanvas.changeSides ? 1 : 0);
			this.activeTeam = 1;
			this.startPending = true;
			setState((byte) 9);
			break;
		}

		// Clears the clock flag; the clock only starts once state 50 calls pauseTimer.
		resumeTimer();
		this.paused = false;
		this.running = true;
		new Thread(this).start();
	}

	/**
	 * Decides a match without playing it: each side draws SoccerCanvas.randomIndex of the sum of
	 * its three country stats, and the higher draw wins. Returns 0 when teamA wins and 1 when
	 * teamB wins. Without forceResult the draw is repeated until the two values differ, so 2 (a
	 * tie) is returned only when forceResult is true.
	 */
	public static byte compareTeams(Team teamA, Team teamB, boolean forceResult) {
		int scoreA = 0;
		int scoreB = 0;

		do {
			scoreA = SoccerCanvas
					.randomIndex(Team.getCountryStat(teamA.getTeamId(),
							(byte) 0)
							+ Team.getCountryStat(teamA.getTeamId(), (byte) 1)
							+ Team.getCountryStat(teamA.getTeamId(), (byte) 2));
			scoreB = SoccerCanvas
					.randomIndex(Team.getCountryStat(teamB.getTeamId(),
							(byte) 0)
							+ Team.getCountryStat(teamB.getTeamId(), (byte) 1)
							+ Team.getCountryStat(teamB.getTeamId(), (byte) 2));
		} while (!forceResult && scoreA == scoreB);

		return (byte) (scoreA > scoreB ? 0 : (scoreB > scoreA ? 1 : 2));
	}

	public void paint(Graphics graphics) {
		resetClip(graphics);

		if (getState() == 9) {
			SoccerCanvas.paintLoadingScreen(graphics, "Preparing Match...",
					this.messageY);
			return;
		}

		// State 10 uses a fixed view: x from -10 to 118 and y from 116 to 232 on the pitch.
		if (getState() == 10) {
			this.viewX = -10;
			this.viewRight = this.viewX + 128;
			this.viewY = 116;
			this.viewBottom = this.viewY + 116;
		} else if (getState() != 90 && getState() != 80
				|| this.ball.getOwner() != 0) {
			this.viewX = this.ball.getPosX() - 64;
			this.viewRight = this.ball.getPosX() + 64;
			this.viewY = this.ball.getPosY() - 58;
			this.viewBottom = this.ball.getPosY() + 58;
		} else {
			Piece selectedPiece = this.teams[0].getPlayer(this.teams[0]
					.getPlayer(this.ball.getTargetIndex()).getPassTarget());
			this.viewX = selectedPiece.getPosX() - 64;
			this.viewRight = selectedPiece.getPosX() + 64;
			this.viewY = selectedPiece.getPosY() - 58;
			this.viewBottom = selectedPiece.getPosY() + 58;
		}

		// Clamps the view to the pitch plus a margin while keeping it 128 wide; e.g. ball x 240
		// gives viewX 176 and viewRight 304, which becomes viewX 176 - 39 = 137 and viewRight 265.
		if (this.viewX < -10) {
			this.viewRight += -this.viewX - 10;
			this.viewX = -10;
		} else if (this.viewRight >= 266) {
			this.viewX -= (this.viewRight - 256) - 10 + 1;
			this.viewRight = 265;
		}

		// Same clamp vertically with a 30 pixel top margin and 116 rows; e.g. ball y 340 gives
		// viewY 282 and viewBottom 398, which becomes viewY 251 and viewBottom 367.
		if (this.viewY < -30) {
			this.viewBottom += -this.viewY - 30;
			this.viewY = -30;
		} else if (this.viewBottom >= 368) {
			this.viewY -= (this.viewBottom - 348) - 20 + 1;
			this.viewBottom = 367;
		}

		// Layer order: pitch, shadows and depth-sorted pieces, HUD, then a ball at height 8 or
		// more so it flies over everything, then the score bar. States 60, 65, 70 and 110 draw
		// only the message layer.
		switch (state) {
		case 10:
		case 20:
		case 50:
		case 80:
		case 90:
		case 120:
			drawPitch(graphics);
			drawPlayers(graphics);
			drawHud(graphics);
			if(ball.getHeight()>=8)
				this.drawBall(graphics);
			drawScoreBar(graphics);
			// falls through: the set-piece message is drawn over the pitch
		case 60:
		case 65:
		case 70:
		case 110:
			drawResultText(graphics);
			break;
		}

		// The pause menu is drawn by PenaltyCanvas's shared menu routine on top of the frame.
		if (this.paused) {
			PenaltyCanvas.drawMenu(graphics, this.inOptions, this.menuIndex);
		}

		graphics.setClip(0, 0, 128, 116);
	}

	/**
	 * Key codes -21 and -22 open the pause menu except while loading; other presses are stored for
	 * handleInput, and during an announcement (state 120) they are dropped.
	 */
	protected void keyPressed(int keyCode) {
		if (this.paused) {
			handleMenuKey(keyCode);
			return;
		}

		if ((keyCode == -21 || keyCode == -22) && state != 9) {
			pauseGame();
			refresh();
		} else if (state != 120) {
			this.pressedKey = keyCode;
			this.keyDownTime = this.now;
		}
	}

	/**
	 * Only the release of the last pressed key counts; if a held shot already cleared pressedKey,
	 * the release is ignored, so one press never fires twice.
	 */
	protected void keyReleased(int keyCode) {
		if (keyCode == this.pressedKey) {
			this.keyHoldTime = this.now - this.keyDownTime;
			this.releasedKey = this.pressedKey;
			this.pressedKey = 0;
		}
	}

	/**
	 * Rebuilds the score and clock images each time the canvas is shown, then resumes play.
	 */
	protected void showNotify() {
		this.buildScoreImage();
		this.buildClockImage();
		resumeGame();
	}

	protected void hideNotify() {
		pauseGame();
	}
	/**
	 * Both menus have three entries, indices 0 to 2, clamped at the ends. Key -22 activates the
	 * current entry. Key -21 picks entry 2 in options or entry 0 in the main menu and activates
	 * it, which resumes play either way.
	 */
	private void handleMenuKey(int keyCode)
	  {
	    boolean repaintNeeded = true;
	    int action = getGameAction(keyCode);

	    if (keyCode == -22) {
	      action = Canvas.FIRE;
	    }
	    if (keyCode == -21)
	    {
	      this.menuIndex = ((byte)(this.inOptions ? 2 : 0));
	      action = Canvas.FIRE;
	    }

	    switch (action)
	    {
	    case Canvas.UP:
	      this.menuIndex = ((byte)(this.menuIndex - 1));
	      if (this.menuIndex >= 0)
	        break;
	      this.menuIndex = 0; break;
	    case Canvas.DOWN:
	      this.menuIndex = ((byte)(this.menuIndex + 1));
	      if (this.menuIndex < 2)
	        break;
	      this.menuIndex = 2;
	      break;
	    case Canvas.FIRE:
	      if (this.inOptions)
	      {
	        switch (this.menuIndex)
	        {
	        case 0:
	          SettingsStore.soundEnabled = (!SettingsStore.soundEnabled);
	          break;
	        case 1:
	          SettingsStore.vibrationEnabled = (!SettingsStore.vibrationEnabled);
	          break;
	        case 2:
	          resumeGame();
	        }

	      }
	      else
	      {
	        switch (this.menuIndex)
	        {
	        case 0:
	          resumeGame();
	          break;
	        case 1:
	          this.inOptions = true;
	          break;
	        // Quit: the loop is stopped and resources are released before the new screen is set;
	        // repainting is skipped because the fields paint needs are now null.
	        case 2:
	          repaintNeeded = false;
	          this.running = false;
	          endMatch();
	          Display.getDisplay(SoccerMIDlet.instance).setCurrent(new SoccerCanvas(false));
	        }

	      }

	      break;
	    }

	    if (repaintNeeded)
	      refresh();
	  }

	/**
	 * False during teardown (0), the opening setup (10), the end screens (60, 65) and state 100.
	 */
	public static boolean isInMatch() {
		return state != 100 && state != 10 && state != 0 && state != 60
				&& state != 65;
	}

	public static boolean isSetPieceState() {
		return state == 90 || state == 10 || state == 80;
	}

	/**
	 * Each pass updates and renders synchronously, then sleeps for the rest of a 100 ms budget;
	 * e.g. 30 ms of work means a 70 ms sleep. While paused only the sleep runs. Clearing running
	 * ends the loop after the current pass.
	 */
	public void run() {
		this.frameCount = 0;
		this.updateTime = 0;
		this.renderTime = 0;

		while (this.running) {
			now = System.currentTimeMillis();

			if (!paused) {
				this.frameCount++;
				long start = System.currentTimeMillis();
				updateState();
				this.updateTime += System.currentTimeMillis() - start;
				long renderStart = System.currentTimeMillis();

				// teams is null after releaseResources, so painting is skipped once a match has
				// been torn down inside updateState.
				if (this.teams != null) {
					refresh();
				}

				this.renderTime += System.currentTimeMillis() - renderStart;

				if(this.frameCount == 10) {
					avgUpdate = this.updateTime;
					avgRender = this.renderTime;
					this.frameCount = 0;
					this.renderTime = 0;
					this.updateTime = 0;
				}
			}

			long sleepTime = 100 - (System.currentTimeMillis() - now);
			if (sleepTime > 0) {
				try {
					Thread.sleep(sleepTime);
				} catch (Exception ex) {
				}
			}
		}
		return;
	}

	/**
	 * Starts counting match time from now; updateState moves pauseStart forward each frame as it
	 * adds elapsed time.
	 */
	public void pauseTimer() {
		this.pauseStart = this.now;
		this.timerPaused = true;
	}

	public void resumeTimer() {
		this.timerPaused = false;
		this.pauseStart = 0;
	}

	/**
	 * In open play the clock flag is cleared so time spent in the menu is not counted.
	 */
	public void pauseGame() {
		if (state == 50)
		{
			resumeTimer();
		}

		this.paused = true;
		this.inOptions = false;
	}

	/**
	 * Restarts the clock with pauseStart set to now when play was in state 50 or the clock was
	 * running, so the gap spent paused is dropped rather than added to matchTime.
	 */
	public void resumeGame() {
		if (this.teams != null) {
			for (byte i = 0; i < 2; i++) {
				this.teams[i].updateAll();
			}
		}

		if (this.ball != null) {
			this.ball.resetTimers(now);
		}

		if (state == 50 || this.timerPaused)
			pauseTimer();

		this.paused = false;
		this.inOptions = false;
	}

	/**
	 * Releases both teams' resources, then this canvas's fields.
	 */
	public void endMatch() {
		  this.teams[0].release();
		  this.teams[1].release();
		  releaseResources();
		}

	/**
	 * Nulls every resource and returns to state 0; after this paint and handleInput can no longer
	 * run, so callers also stop the loop.
	 */
	public void releaseResources() {
		MatchCanvas.instance = null;
		this.teams = null;
		this.ball = null;
		this.ballImage = null;
		this.ballImageAir = null;
		this.keeperUpper = null;
		this.keeperLower = null;
		this.arrowImage = null;
		this.arrowYellow = null;
		this.scoreImage = null;
		this.clockImage = null;
		this.images = null;
		setState((byte) 0);
	}

	public Team getTeam(byte index) {
		return this.teams[index];
	}

	public Piece getBall() {
		return this.ball;
	}

	/**
	 * Measured with the frame time now, which is updated once per loop pass.
	 */
	public long getStateElapsed() {
		return this.now - this.stateStartTime;
	}

	public byte getState() {
		return MatchCanvas.state;
	}

	/**
	 * Every transition first clears the clock flag; only state 50, and state 120 when the next
	 * state isn't a goal kick, switch it back on. stateStartTime is stamped after the per-state
	 * setup so timed states count from entry.
	 */
	private void setState(byte gameState) {
		MatchCanvas.state = gameState;
		resumeTimer();
		switch (gameState) {
		case 9:
			this.messageY = 0;
			break;
		case 10:
			this.teams[0].setCornerSetup();
			this.teams[1].setCornerSetup();
			this.matchTime = 0;
			break;
		case 20:
			this.teams[0].setKickoffPositions();
			this.teams[1].setKickoffPositions();
			// Kickoff: ball back on the centre spot at rest, and the selection goes to the index
			// returned by the active team's nearest-player search.
			this.ball.reset();
			this.ball.setVelocity(0, 0, 0, false);
			this.ball.setPosition(128, 174, 0);
			this.teams[0].applyToAll(this.ball);
			this.teams[1].applyToAll(this.ball);
			setSelectedPlayer(
					this.teams[this.activeTeam].findNearestPlayer((byte) -1));
			this.kickPending = false;
			this.kickoffTime = 0;
			SoccerMIDlet.soundManager.playSoundEffect(1);
			break;
		case 50:
			pauseTimer();
			this.teams[0].applyToAll(this.ball);
			this.teams[1].applyToAll(this.ball);

			if (this.selectedPlayer == -1) {
				setSelectedPlayer(
						this.teams[this.activeTeam].findNearestPlayer((byte) -1));
			}

			// Only the first entry after a kickoff stamps the time; later re-entries from set
			// pieces keep it.
			if (this.kickoffTime == 0) {
				this.kickoffTime = this.now;
			}
			break;
		case 60:
			this.ball.reset();
			this.kickoffTime = 0;
		// State 60 falls through so both end states re-enable the user's player.
		case 65:
			this.teams[0].getPlayer(this.selectedPlayer).setEnabled(true);
			break;
		case 70:
			this.ball.reset();
			this.kickoffTime = 0;
			break;
		case 80:
		case 90:
			this.teams[0].assignPassTarget(this.selectedPlayer);
			break;
		// Goal-kick announcements (nextState 110) keep the clock stopped; other announcements let
		// it run.
		case 120:
			if (nextState != 110)
				pauseTimer();
			break;
		}

		this.stateStartTime = this.now;
	}

	private void resetClip(Graphics graphics) {
		graphics.setClip(0, 0, 128, 116);
	}

	/**
	 * Paints synchronously on the calling thread, so the frame is finished before the loop
	 * continues; loading progress relies on this.
	 */
	private void refresh() {
		repaint();
		serviceRepaints();
	}

	private void drawResultText(Graphics graphics) {
		Font previousFont = graphics.getFont();
		graphics.setColor(16711680);
		graphics.setFont(this.font);

		switch (state) {
		case 60:
			SoccerMIDlet.drawOutlinedString(graphics, "Match Ended", 64, 50,
					16777215, 255, 17);
			// The result is told from team 0's side: equal scores give "Draw", a lower team 0
			// score "You lost", otherwise "You win".
			SoccerMIDlet.drawOutlinedString(
					graphics,
					teams[0].getScore() == teams[1].getScore() ? "Draw"
							: (teams[0].getScore() < teams[1].getScore() ? "You lost"
									: "You win"), 64, 80, 16777215, 255, 17);
			break;
		case 65:
			SoccerMIDlet.drawOutlinedString(graphics, "Half Court", 64, 30,
					16777215, 255, 17);
			SoccerMIDlet.drawOutlinedString(graphics, "Ended", 64, 60,
					16777215, 255, 17);
			break;
		case 70:
			SoccerMIDlet.drawOutlinedString(graphics, "Goal!!", 64, 58,
					16777215, 255, 17);
			break;
		case 120:
			// The announcement text follows nextState; when the keeper catches the ball (nextState
			// 50) no text is shown.
			if (nextState == 110) {
				SoccerMIDlet.drawOutlinedString(graphics, "Goal Kick", 64, 50,
						16777215, 255, 17);
			} else if (nextState == 80) {
				SoccerMIDlet.drawOutlinedString(graphics, "Throw-in", 64, 50,
						16777215, 255, 17);
			} else if (nextState == 90) {
				SoccerMIDlet.drawOutlinedString(graphics, "Corner", 64, 50,
						16777215, 255, 17);
			}
			break;
		}

		graphics.setFont(previousFont);
	}

	/**
	 * Draws the pitch in view coordinates: 17-pixel grass stripes, the outline from (0,0) to
	 * (255,347), corner arcs, the halfway line and circle, both penalty boxes, and, when team 0
	 * holds the ball attacking the top goal, the aiming marker.
	 */
	private void drawPitch(Graphics graphics) {
		byte line = 0;

		for (int i = -2; i < 22; i++) {
			byte height = 17;
			int y = i * height;

			if (y >= this.viewY - height && y <= this.viewBottom) {
				int renderY = y - this.viewY;
				int color;

				if (line != 0)
					color = 61200;
				else
					color = 36368;

				graphics.setColor(color);

				graphics.fillRect(0, renderY, 128, height);
			}
			// The stripe colour toggles on every row, including rows off screen, so stripes stay
			// fixed to the pitch while the view scrolls.
			line = (byte) (line == 0 ? 1 : 0);
		}

		graphics.setColor(16777215);
		graphics.drawRect(-this.viewX, -this.viewY, 255, 347);

		for (int w = 0; w < 4; w++) {
			// Corner w sits at (0,0), (255,0), (255,347) and (0,347) in turn; each gets a quarter
			// circle of radius 5 starting at -w*90 degrees, drawn only when near the screen.
			int x = (w == 1 || w == 2 ? 1 : 0) * 255 - this.viewX - 5;
			int y = (w == 2 || w == 3 ? 1 : 0) * 347 - this.viewY - 5;
			if (x > -5 && x < 133 && y > -5 && y < 133) {
				graphics.drawArc(x, y, 10, 10, -w * 90, -90);
			}
		}

		// The halfway line sits at y=174 and the circle has radius 25, so they are drawn only when
		// the view overlaps rows 149 to 199.
		if (this.viewY < 199 && this.viewBottom > 149) {
			graphics.drawLine(-this.viewX, 174 - this.viewY, 255 - this.viewX,
					174 - this.viewY);
			graphics.drawArc(128 - this.viewX - 25, 174 - this.viewY - 25, 51,
					51, 0, 360);
		}

		// Top penalty area (128x43 from x 64), goal area (64x17 from x 96), the arc, the spot at
		// (128,29), and the keeper image anchored bottom-centre at the goal line.
		if (this.viewY < 43) {
			graphics.drawRect(64 - this.viewX, -this.viewY, 128, 43);

			graphics.drawRect(96 - this.viewX, -this.viewY, 64, 17);
			graphics.drawArc(96 - this.viewX, 43 - this.viewY - 8, 64, 17, 0,
					-180);

			graphics.drawRect(128 - this.viewX, 29 - this.viewY, 2, 2);
			graphics.drawImage(this.keeperUpper, 131 - this.viewX,
					0 - this.viewY, 33);
		}

		if (this.viewBottom > 305) {

			graphics.drawRect(64 - this.viewX, 305 - this.viewY, 128, 42);

			graphics.drawRect(96 - this.viewX, 331 - this.viewY, 64, 16);
			graphics.drawArc(96 - this.viewX, 348 - this.viewY - 43 - 8, 64,
					17, 0, 180);

			graphics.drawRect(128 - this.viewX, 318 - this.viewY, 2, 2);
		}

		// The marker sits just under the 11-pixel score bar, or on the goal line's screen row when
		// the view reaches above the pitch, and uses arrow frame 2.
		if (this.ball.getOwner() == 0 && this.homeSide == 0 && state != 120) {
			int x = this.arrowX - this.viewX;

			int y = 11;

			if (this.viewY < 0) {
				y = -this.viewY;
			}

			graphics.setClip(x, y, this.arrowQuarterWidth, this.arrowHeight);
			graphics.drawImage(this.arrowImage, x - 2 * this.arrowQuarterWidth,
					y, 20);
		}

		resetClip(graphics);
	}

	/**
	 * Draws every shadow first, then pieces in order of screen y so lower pieces overlap higher
	 * ones, then the selection arrows. The ball is drawn in depth order only at height 5 or less;
	 * heights 6 and 7 are drawn at the end here, and 8 or more in paint after the HUD.
	 */
	private void drawPlayers(Graphics graphics) {
		int y;
		byte head = 0;

		// Pieces are depth-sorted by screen y in a linked list:
		// [team, player, y, next]; entry 0 is the ball, -1 ends the list.
		int[][] playerArray = new int[23][4];

		for (byte col = 0; col < playerArray.length; col++) {
			playerArray[col][2] = 9999;
		}

		int ballY = this.ball.getPosY() - this.viewY;
		playerArray[0][0] = -1;
		playerArray[0][1] = -1;
		playerArray[0][2] = ballY;
		playerArray[0][3] = -1;

		int index = 0;
		for (byte team = 0; team < 2; team++) {
			for (byte player = 0; player < 11; player++) {
				index++;
				y = this.teams[team].getPlayer(player).getPosY() - this.viewY;

				playerArray[index][0] = team;
				playerArray[index][1] = player;
				playerArray[index][2] = y;

				byte node = head;
				byte parent = 0;

				// Walks the list while the new y is not smaller, so ties go after existing
				// entries; e.g. with the ball at y 50, a player at y 30 becomes the new head and
				// one at y 60 is linked after the ball.
				while (y >= playerArray[node][2]) {
					parent = node;
					node = (byte) playerArray[node][3];
					if (node == -1)
						break;
				}

				if (node == head) {
					playerArray[index][3] = head;
					head = (byte) index;
				} else {
					playerArray[index][3] = playerArray[parent][3];
					playerArray[parent][3] = index;
				}
			}
		}

		// Ball shadow, offset by half the ball image height; the size argument is height/10.
		drawDot(graphics, this.ball.getPosX() - this.viewX, this.ball.getPosY()
						- this.viewY + this.ballHeight / 2, this.ball.getHeight() / 10);

		for (byte player = 0; player < 11; player++) {
			Piece piece = this.teams[0].getPlayer(player);
			drawDot(graphics, piece.getPosX() - this.viewX,
					piece.getPosY() - this.viewY, piece.getHeight() / 10);
			piece = this.teams[1].getPlayer(player);
			drawDot(graphics, piece.getPosX() - this.viewX,
					piece.getPosY() - this.viewY, piece.getHeight() / 10);
		}

		resetClip(graphics);

		do {
			byte teamIndex = (byte) playerArray[head][0];
			byte playerIndex = (byte) playerArray[head][1];

			if (teamIndex == -1 && playerIndex == -1) {
				if(this.ball.getHeight() <= 5)
					drawBall(graphics);
			} else {
				int x = this.teams[teamIndex].getPlayer(playerIndex).getPosX() - this.viewX;
				y = playerArray[head][2];
				this.teams[teamIndex].drawPlayer(graphics, playerIndex, x, y);
			}
			head = (byte) playerArray[head][3];
		} while (head != -1);

		// The user's player gets the arrow image; when team 0 holds the ball, the yellow arrow
		// marks the selected player's pass target.
		if (state != 120) {
			Piece movingPiece = this.teams[0].getPlayer(selectedPlayer);
			int pieceX = movingPiece.getPosX() - this.viewX;
			int pieceY = movingPiece.getPosY() - this.viewY;

			drawArrow(graphics, this.arrowImage, pieceX, pieceY);

			if (this.ball.getOwner() == 0) {
				movingPiece = this.teams[0].getPlayer(movingPiece.getPassTarget());
				pieceX = movingPiece.getPosX() - this.viewX;
				pieceY = movingPiece.getPosY() - this.viewY;

				drawArrow(graphics, this.arrowYellow, pieceX, pieceY);
			}
		}

		resetClip(graphics);
		
		if(ball.getHeight() > 5 && ball.getHeight() < 8)
			this.drawBall(graphics);
	}

	/**
	 * On screen, arrow frame 3 is centred above the piece using the sprite height of the selected
	 * player. Off screen, frames 0 to 3 mean left, right, top and bottom, and the marker is
	 * clamped to that screen edge.
	 */
	private void drawArrow(Graphics graphics, Image arrowImage, int px, int py) {
		if (px > -5 && px < 133 && py > 11 && py < 121) {
			int x = px - (this.arrowQuarterWidth / 2);
			int y = py - this.teams[0].getSpriteHeight(selectedPlayer) - 2 - this.arrowHeight;
			graphics.setClip(x, y, this.arrowQuarterWidth, this.arrowHeight);
			graphics.drawImage(arrowImage, x - 3 * this.arrowQuarterWidth, y,20);
		} else {
			// Off-screen: draw an edge marker pointing towards the piece
			byte dir = (byte) (px < 0 ? 0 : (px > 128 ? 1 : (py <= 11 ? 2 : 3)));
			
			int x = px > 0 ? (px < 128 ? px : 128 - this.arrowQuarterWidth) : 0;
			int y = py > 0 ? (py < 116 ? py : 116
							- this.arrowHeight) : 11;
			
			graphics.setClip(x, y, arrowQuarterWidth, this.arrowHeight);
			
			graphics.drawImage(arrowImage, x - dir * arrowQuarterWidth, y, 20);
		}
	}

	/**
	 * Uses the air image above height 5. Each sprite strip is treated as frames of half the image
	 * width, chosen by the ball's frame, and the ball is raised by height/10 pixels.
	 */
	private void drawBall(Graphics graphics) {
		int x, y;

		Image ballImg = null;
		byte width, height;
		
		if(ball.getHeight() > 5) {
			ballImg = this.ballImageAir;
			width = this.ballAirHalfWidth;
			height = this.ballAirHeight;
		} else {
			ballImg = this.ballImage;
			width = this.ballHalfWidth;
			height = this.ballHeight;
		}

		x = ball.getPosX() - this.viewX - width/2;
		y = ball.getPosY() - this.viewY - height
						- ball.getHeight() / 10;

		// A held ball is pushed three pixels per unit of the holder's facing, so it sits in front
		// of the holder.
		if (this.ball.getOwner() != -1 && this.ball.getTargetIndex() != -1) {
			x += this.teams[this.ball.getOwner()].getPlayer(this.ball.getTargetIndex()).getDx() * 3;
			y += this.teams[this.ball.getOwner()].getPlayer(this.ball.getTargetIndex()).getDy() * 3;
		}
		
		// During a throw-in the ball is shifted beside the thrower and raised
		if(getState() == 80)
		{
			// e.g. with a sprite 15 pixels tall the ball rises 9 pixels and moves one sprite width
			// outward from the side of the screen the holder is on.
			if(x < 64)
				x -= 1 * this.teams[this.ball.getOwner()].getSpriteWidth(this.ball.getTargetIndex());
			else
				x += 1 * this.teams[this.ball.getOwner()].getSpriteWidth(this.ball.getTargetIndex());
			
			y -= 3 * this.teams[this.ball.getOwner()].getSpriteHeight(this.ball.getTargetIndex()) / 5;
		}

		graphics.setClip(x, y, width, height);
		graphics.drawImage(ballImg,
				x - width * this.ball.getFrame(), y, 0);

		resetClip(graphics);
	}

	/**
	 * Shadow ellipse whose size shrinks as the piece rises: radius above 10 gives 4 pixels, above
	 * 5 gives 6, otherwise 8; e.g. height 120 gives 12 and a 4x4 dot. Fully off-screen dots are
	 * skipped.
	 */
	private void drawDot(Graphics graphics, int x, int y, int radius) {
		int height = 8;
		int width = 8;

		if (radius > 10) {
			height = 4;
			width = 4;
		} else if (radius > 5) {
			height = 6;
			width = 6;
		}

		graphics.setColor(810324);

		x -= width >> 1;
		y -= height >> 1;

		if (x > -width && x < 128 && y > -height && y < 116)
			graphics.fillArc(x, y, width, height, 0, 360);
	}

	/**
	 * Draws the lower keeper image, the ball holder's portrait and name at the bottom left, and
	 * the aiming marker when team 0 attacks the bottom goal.
	 */
	private void drawHud(Graphics graphics) {
		if (this.viewBottom > 305) {
			graphics.drawImage(this.keeperLower, 131 - this.viewX,
					338 - this.viewY, 17);
		}

		if (this.ball.getOwner() != -1 && this.ball.getTargetIndex() != -1)
		{
			graphics.setColor(0);
			graphics.fillRect(3, 105, teams[ball.getOwner()].getPortrait().getWidth(), teams[ball.getOwner()].getPortrait().getHeight());
			graphics.drawImage(this.teams[this.ball.getOwner()].getPortrait(), 2, 104, 20);
			SoccerMIDlet.drawText(graphics,
					this.teams[this.ball.getOwner()].getPlayerName(this.ball.getTargetIndex()), 14,
					106, 4);
		}

		if (this.ball.getOwner() == 0 && this.homeSide != 0 && state != 120) {
			int x = this.arrowX - this.viewX;

			// The marker sits on the bottom screen row, or higher when the view extends past y=348
			// so it stays on the goal line; e.g. viewBottom 360 lifts it by 12 pixels.
			int y = 116 - this.arrowHeight;

			if (this.viewBottom > 348) {
				y = 116 - (this.viewBottom - 348) - this.arrowHeight;
			}

			graphics.setClip(x, y, this.arrowQuarterWidth, this.arrowHeight);
			graphics.drawImage(this.arrowImage, x - 3 * this.arrowQuarterWidth,
					y, 20);
		}

		resetClip(graphics);
	}

	/**
	 * Top bar holding the clock image centred at x 25 and the score image centred at x 96.
	 */
	private void drawScoreBar(Graphics graphics) {
		graphics.setColor(815976);
		
		graphics.fillRect(1, 1, 128, 9);
		
		graphics.setColor(0);
		graphics.drawLine(1, 10, 128, 10);

		graphics.setColor(16764823);
		graphics.drawLine(0, 0, 0, 10);
		graphics.drawLine(0, 0, 128, 0);
		drawClock(graphics);
		drawScoreboard(graphics);
	}

	private void drawClock(Graphics graphics) 
	{
		// Throttled by match time, not wall time, so the image isn't rebuilt while the clock is
		// stopped.
		if((matchTime - lastClockUpdate) > 1000)
		{
			lastClockUpdate = matchTime;
			buildClockImage();
		}
		
		graphics.drawImage(clockImage, 25, 3, 17);			
	}

	private void drawScoreboard(Graphics graphics) {
		graphics.drawImage(this.scoreImage, 96, 2, 17);
	}

	/**
	 * One game step: adds counted time to the clock, then runs the work of the current state,
	 * which may call setState to move on.
	 */
	private void updateState() {
		boolean found;

		if (this.timerPaused) {
			this.matchTime += this.now - this.pauseStart;
			this.pauseStart = this.now;
		}

		switch (state) {
		// Loads all images, repainting synchronously after each team so the loading screen shows
		// progress 30, 60 and 100, then moves to the opening setup.
		case 9:
			this.ballImage = SoccerMIDlet.loadImage("/ball.png");
			this.ballHalfWidth = (byte) (this.ballImage.getWidth() / 2);
			this.ballHeight = (byte) this.ballImage.getHeight();
			this.ballImageAir = SoccerMIDlet.loadImage("/ball_b.png");
			this.ballAirHalfWidth = (byte) (this.ballImageAir.getWidth() / 2);
			this.ballAirHeight = (byte) this.ballImageAir.getHeight();
			this.keeperUpper = SoccerMIDlet.loadImage("/keep_u.png");
			this.keeperLower = SoccerMIDlet.loadImage("/keep_l.png");
			this.arrowImage = SoccerMIDlet.loadImage("/arrow.png");
			this.arrowYellow = SoccerMIDlet.loadImage("/arrow_y.png");
			this.arrowQuarterWidth = (byte) (this.arrowImage.getWidth() / 4);
			this.arrowHeight = (byte) this.arrowYellow.getHeight();

			this.messageY = 30;
			refresh();
			this.teams[0].loadTeamImages();
			this.messageY = 60;
			refresh();
			this.teams[1].loadTeamImages();
			this.messageY = 100;
			refresh();

			setState((byte) 10);
			break;
		case 10:
			handleInput();

			// Waits until every player of both teams is still before kickoff.
			if (this.teams[0].allStill() && this.teams[1].allStill()) {
				setState((byte) 20);
			}
			break;
		case 20:
			handleInput();

			// kickPending is set by any movement, shot or pass input in handleInput.
			if (this.kickPending) {
				setState((byte) 50);
			}
			break;
		case 50:
		
			// Time ends the half only after a kickoff has happened; the break skips the rest of
			// this step so no more ball handling runs.
			if (this.matchTime > this.matchDuration && this.kickoffTime != 0) 
			{
				if (this.matchMode == 0) 
				{
					setState((byte) 65);
				} else if (this.matchMode == 1
						|| this.matchMode == 2) {
					setState((byte) 60);
				}
				
				SoccerMIDlet.soundManager.playSoundEffect(0);
				break;
			}

			handleInput();

			this.teams[0].applyToAll(this.ball);
			this.teams[1].applyToAll(this.ball);

			found = false;
			// The first player, team 0 before team 1, whose takeBallIfAble succeeds gets the ball;
			// a team 0 taker becomes the selected player.
			for (byte team = 0; team < 2 && !found; team++) {
				for (byte index = 0; index < 11 && !found; index++) {
					if (this.teams[team].getPlayer(index).takeBallIfAble(this.ball)) {
						this.kickingTeam = team;
						this.kickingPlayer = index;

						if (team == 0) {
							setSelectedPlayer(index);
						}

						// Index 10 is the player startGoalKick gives the ball to; when it gets the
						// ball, both teams' actions are reset and play resumes through an
						// announcement with nextState 50.
						if (index == 10) {
							this.teams[this.ball.getOwner()].setPlayerActions(
									(byte) 2, false);
							this.teams[1 - this.ball.getOwner()].setPlayerActions(
									(byte) 0, false);
							nextState = 50;
							setState((byte) 120);
						}

						found = true;
					}
				}
			}

			this.teams[0].assignPassTarget(this.selectedPlayer);
			this.resolveBallOutcome();
			break;
		case 60:
		case 65:
			// The end screen is held for one second before leaving.
			if (this.now - this.stateStartTime > 1000) {
				// Mode 2 returns straight to SoccerCanvas without recording a result.
				if (this.matchMode == 2) {
					endMatch();
					running = false;
					Display.getDisplay(SoccerMIDlet.instance).setCurrent(
							new SoccerCanvas((byte) 10));
				} else if (state == 65) {
					releaseResources();
					running = false;
					SoccerCanvas.secondHalf = true;
					SoccerCanvas.saveGame();
					Display.getDisplay(SoccerMIDlet.instance).setCurrent(
							new SoccerCanvas((byte) 60));
				} else {
					running = false;

					// A friendly or a decided match records 0 for a team 0 win, 1 for a loss and 2
					// for a draw; code 2 can only occur in a friendly.
					if (this.isFriendly
							|| this.teams[0].getScore() != this.teams[1]
									.getScore()) {

						if (this.teams[0].getScore() > this.teams[1]
								.getScore()) {
							SoccerCanvas.recordResult((byte) 0);
						} else if (this.teams[0].getScore() < this.teams[1]
								.getScore()) {
							SoccerCanvas.recordResult((byte) 1);
						} else {
							SoccerCanvas.recordResult((byte) 2);
						}

						SoccerCanvas.secondHalf = false;
						SoccerCanvas.saveGame();

						Display.getDisplay(SoccerMIDlet.instance).setCurrent(
								new SoccerCanvas((byte) 25));
						endMatch();
					} else {
						// A drawn non-friendly match goes to penalties
						byte[][] result = new byte[2][5];

						for (byte i = 0; i < 2; i++) {
							for (byte j = 0; j < 5; j++) {
								result[i][j] = -1;
							}
						}

						// Team references are kept before releaseResources nulls the fields,
						// because the shootout needs them; each side's five kick results start at
						// -1.
						Team team0 = this.teams[0];
						Team team1 = this.teams[1];

						releaseResources();

						Display.getDisplay(SoccerMIDlet.instance).setCurrent(
								new PenaltyCanvas(team0, team1, (byte) 0,
										false, this, result));
					}
				}
			}
			break;
		case 70:
			// The goal message is held for two seconds, then play restarts from kickoff.
			if (this.now - this.stateStartTime > 2000) {
				setState((byte) 20);
			}
			break;
		case 80:
		case 90:
			handleInput();

			// The set piece ends once the ball has neither owner nor target, that is after it has
			// been played.
			if (this.ball.getOwner() == -1 && this.ball.getTargetIndex() == -1) {
				setState((byte) 50);
			}
			break;
		// Runs for a single step after a goal-kick announcement: state 50 is entered first, then
		// the holder's hit time is marked while the ball still has its owner.
		case 110:
			resumeGame();
			setState((byte) 50);
			getTeam(ball.getOwner()).getPlayer(ball.getTargetIndex()).markHitTime();
			break;
		case 120:
			handleInput();
			// An announcement waits until every piece is still or two seconds pass; throw-ins and
			// corners always wait the full two seconds.
			if(now - this.stateStartTime <= 2000 && 
					(!teams[0].allStill() || !teams[1].allStill() || nextState == 90 || nextState == 80))
				break;
			setState(nextState);
			break;
		}
	}

	/**
	 * Goal mouth is x 102 to 154. With no horizontal speed the current x decides; with no vertical
	 * speed the ball can't have crossed a goal line.
	 */
	private boolean isBallInGoalMouth() {
		if (this.ball.getVelX() == 0) {
			return this.ball.getPosX() >= 102 && this.ball.getPosX() <= 154;
		}
		if (this.ball.getVelY() == 0) {
			return false;
		}

		// Interpolate where the ball crossed the goal line since the last frame
		int y = this.ball.getPosY() < 174 ? 0 : 348;
		// e.g. last (120,10), now (130,-10), line y 0: ((0-10)*130 + (-10-0)*120) / (-10-10) =
		// 125, inside the mouth.
		int x = ((y - this.lastBallY) * this.ball.getPosX() + (this.ball.getPosY() - y)
				* this.lastBallX)
				/ (this.ball.getPosY() - this.lastBallY);

		return x >= 102 && x <= 154;
	}

	/**
	 * Draws "home-away" centred on a 46x8 image, with team 0's portrait right-anchored left of the
	 * text and team 1's left-anchored right of it; rebuilt on show and after each goal.
	 */
	private void buildScoreImage()
	{
		 scoreImage = Image.createImage(46, 8);
		 Graphics g = scoreImage.getGraphics();
		 
		 g.setColor(0x0c7368);
		 g.fillRect(0, 0, scoreImage.getWidth(), scoreImage.getHeight());
		 
		 int xCenter= scoreImage.getWidth()/2;
		 int y = 0;
		 String text = this.teams[0].getScore() + "-" + this.teams[1].getScore();
		 int textHalfWidth = SoccerMIDlet.textWidth(text)/2;
		 SoccerMIDlet.drawText(g, text, xCenter, y + 1, 1);
		 resetClip(g);
		 g.drawImage(this.teams[0].getPortrait(),  xCenter - textHalfWidth - 7, y, 24);
		 g.drawImage(this.teams[1].getPortrait(), xCenter + textHalfWidth + 6, y, 20);
	 }

	 private void buildClockImage()
	 {
		 String text;		 
		 // Scales matchTime onto 2700 seconds; e.g. matchDuration 90000 and matchTime 45000 give
		 // 1350 s, shown as 22:30, or 67:30 in mode 1.
		 long actualTime = (matchTime * 45 * 60) / matchDuration;
		 byte seconds = (byte) (actualTime % 60);
		 byte minutes = (byte) (actualTime / 60 + (matchMode == 1 ? 45 : 0));
			
		 if (minutes < 10)
			 text = "0" + minutes;
		 else
			 text = "" + minutes;
	
		 text = text + ":";

		 if (seconds < 10)
			 text = text + "0" + seconds;
		 else
			 text = text + seconds;
		
		 clockImage = Image.createImage(25, 5);
		 Graphics g = clockImage.getGraphics(); 
		 g.setColor(0x0c7368);
		 g.fillRect(0, 0, 25, 5);
		 SoccerMIDlet.drawText(g, text, clockImage.getWidth()/2 , 0, 1);
	}
	
	/**
	 * Checks the ball against the pitch edges after each open-play step: a goal, a throw-in or a
	 * goal-line exit leading to a goal kick or corner. Any of these starts a new state. The last
	 * ball position is stored at the end whatever happens.
	 */
	private void resolveBallOutcome() {
		// A goal needs the ball past y<0 or y>348, crossing inside the mouth, at height 8 or less.
		if (((this.ball.getPosY() < 0 && isBallInGoalMouth()) || (this.ball.getPosY() > 348 && isBallInGoalMouth()))
				&& this.ball.getHeight() <= 8) {
			// Crossing y<0 scores for team homeSide, crossing y>348 for the other team; the ball
			// is parked just inside the net by the nearer post.
			this.teams[this.ball.getPosY() < 0 ? this.homeSide : 1 - this.homeSide].setScore((byte) (teams[this.ball.getPosY() < 0 ? this.homeSide
					: 1 - this.homeSide].getScore() + 1));
			buildScoreImage();
			SoccerMIDlet.soundManager.vibrate(30, 500);
			this.activeTeam = (byte) (this.ball.getPosY() < 0 ? 1 - this.homeSide
					: this.homeSide);
			this.ball.setPosition(this.ball.getPosX() < 128 ? 102 : 154,
					this.ball.getPosY() < 174 ? -4 : 352, this.ball.getHeight());

			// draw the ball in the net before switching to the goal screen
			repaint();
			serviceRepaints();

			setState((byte) 70);
		} else if ((this.ball.getPosX() < 0 || this.ball.getPosX() > 256)
				&& this.ball.getPosY() > 0 && this.ball.getPosY() < 348) {
			// Throw-in for the team that didn't touch it last. Team 0 uses the selected player,
			// otherwise a random index, and index 10 is mapped to 0. The thrower stands on the
			// touchline facing in, and the next index stands 25 pixels inside.
			byte team = (byte) (1 - this.kickingTeam);
			byte player = (byte) (team == 0 ? this.selectedPlayer
					: SoccerCanvas.randomIndex(10));
			if (player == 10)
				player = 0;

			this.teams[0].setKickoffPositions();
			this.teams[1].setKickoffPositions();
			this.teams[team].getPlayer(player).setPosition(
					ball.getPosX() < 0 ? 0 : 256, this.ball.getPosY(), 0);
			this.teams[team].getPlayer(player).setMoveVector(
					this.ball.getPosX() < 0 ? 1 : -1, 0, 0);
			this.teams[team].getPlayer(player).setState((byte) 7);
			byte receiver = (byte) (player + 1);

			if (receiver == 10) {
				receiver = 0;
			}

			this.teams[team].getPlayer(receiver).setPosition(
					this.ball.getPosX() < 0 ? 25 : 230, this.ball.getPosY(), 0);
			this.teams[team].getPlayer(receiver).setState((byte) 0);
			this.ball.setOwnerAndTarget(team, player);
			nextState = 80;
			setState((byte) 120);

		} else if (this.ball.getPosY() < 0 || this.ball.getPosY() > 348) {
			// Leaving over a goal line after the attacking team's touch gives a goal kick; after
			// the defending team's touch, a corner.
			if (this.ball.getPosY() < 0 && this.kickingTeam == this.homeSide
					|| this.ball.getPosY() > 348 && this.kickingTeam != homeSide) {
				startGoalKick();
			} else {
				startCornerKick();
			}
		}

		this.lastBallX = this.ball.getPosX();
		this.lastBallY = this.ball.getPosY();
	}

	/**
	 * The team defending the goal the ball left by gets the ball at index 10, facing into the
	 * field, and the announcement is followed by state 110.
	 */
	private void startGoalKick() {
		byte team = (byte) (this.ball.getPosY() < 174 ? 1 - this.homeSide
				: this.homeSide);
		byte player = 10;
		this.ball.setOwnerAndTarget(team, player);
		getTeam(team).getPlayer(player).setMoveVector(0,
				this.ball.getPosY() < 174 ? 1 : -1, 0);
		getTeam(team).getPlayer(player).setState((byte) 0);

		if (team == 0)
			setSelectedPlayer(player);
		this.teams[team].setPlayerActions(
				(byte) 2, false);
		this.teams[1 - team].setPlayerActions(
				(byte) 0, false);
		nextState = 110;
		setState((byte) 120);
	}

	/**
	 * Same taker choice as a throw-in. The taker stands at the nearest corner facing diagonally
	 * in; the next index stands at x 25 or 230 and y 17 (348/20) or 330 (348*19/20).
	 */
	private void startCornerKick() {
		byte team = (byte) (1 - this.kickingTeam);
		byte player = (byte) (team == 0 ? this.selectedPlayer
				: SoccerCanvas.randomIndex(10));
		if (player == 10)
			player = 0;
		this.ball.setOwnerAndTarget(team, player);
		nextState = 90;
		setState((byte) 120);
		this.teams[0].setKickoffPositions();
		this.teams[1].setKickoffPositions();

		this.teams[team].getPlayer(player).setPosition(
				this.ball.getPosX() < 128 ? 0 : 256, this.ball.getPosY() < 174 ? 0 : 348,
				0);
		this.teams[team].getPlayer(player).setMoveVector(
				this.ball.getPosX() < 128 ? 1 : -1, this.ball.getPosY() < 174 ? 1 : -1, 0);
		this.teams[team].getPlayer(player).setState((byte) 0);
		player++;
		if (player == 10)
			player = 0;

		this.teams[team].getPlayer(player).setPosition(
				this.ball.getPosX() < 128 ? 25 : 230,
				348 * (this.ball.getPosY() < 174 ? 1 : 19) / 20, 0);
		this.teams[team].getPlayer(player).setState((byte) 0);
	}

	/**
	 * Re-enables and resets the previously selected piece only when the selection changes, then
	 * disables the new one.
	 */
	private void setSelectedPlayer(byte player) {
		if (player != this.selectedPlayer) {
			this.teams[0].getPlayer(this.selectedPlayer).setEnabled(true);
			this.teams[0].getPlayer(this.selectedPlayer).setState((byte) 0);
		}

		this.selectedPlayer = player;
		this.teams[0].getPlayer(this.selectedPlayer).setEnabled(false);
	}

	/**
	 * Turns the stored key state into actions. Keys are read only in kickoff, open play, throw-ins
	 * and corners. Outside kickoff it then updates all pieces and the ball and swings the aiming
	 * marker.
	 */
	private void handleInput() {
		boolean shortCharge = false;
		boolean shootPressed = false;
		boolean passPressed = false;
		boolean moveInputPresent = false;

		boolean idle = false;
		byte dx = 0;
		byte dy = 0;
		int dl = 0;

		Piece selectedPiece = this.teams[0].getPlayer(this.selectedPlayer);
		if (getState() == 20 || getState() == 50 || getState() == 80
				|| getState() == 90) {
			int action = 0;
			// getGameAction can throw for a code with no game action; the key is then dropped.
			try {
				action = getGameAction(this.pressedKey);
			} catch (Exception ex) {
				this.pressedKey = 0;
			}

			if (this.pressedKey != 0) {
				switch (action) {
				case Canvas.UP:
					dy = -1;
					moveInputPresent = true;
					break;
				case Canvas.LEFT:
					dx = -1;
					moveInputPresent = true;
					break;
				case Canvas.RIGHT:
					dx = 1;
					moveInputPresent = true;
					break;
				case Canvas.DOWN:
					dy = 1;
					moveInputPresent = true;
					break;
				case Canvas.FIRE:
					// Holding fire for over a second shoots while still held and clears
					// pressedKey, so the later release is ignored.
					if(now - this.keyDownTime > 1000)
					{
						shootPressed = true;
						this.pressedKey = 0;
					}
					break;
				}
				
				// Number keys also map directly, including diagonals; 5 and * shoot and # passes
				// after a one-second hold.
				switch(this.pressedKey)
				{			
					case Canvas.KEY_NUM5: 
						if(now - this.keyDownTime > 1000)
						{
							shootPressed = true;
							this.pressedKey = 0;
						}
						break;
					case Canvas.KEY_STAR:
						if(now - this.keyDownTime > 1000)
						{
							shootPressed = true;
							this.pressedKey = 0;
						}
						break;
					case Canvas.KEY_POUND: 
						if(now - this.keyDownTime > 1000)
						{
							passPressed = true;
							this.pressedKey = 0;
						}
						break;
					case Canvas.KEY_NUM8: 
					{ // DOWN
						dy = 1;
						moveInputPresent = true;
						break;
					}
					case Canvas.KEY_NUM2: 
					{ // UP
						dy = -1;
						moveInputPresent = true;
						break;
					}
					case Canvas.KEY_NUM4: 
					{ // LEFT
						dx = -1;
						moveInputPresent = true;
						break;
					}
					case Canvas.KEY_NUM6: 
					{ // RIGHT
						dx = 1;
						moveInputPresent = true;
						break;
					}
					case Canvas.KEY_NUM3: 
					{ // UPRIGHT
						dy = -1;
						dx = 1;
						moveInputPresent = true;
						break;
					}
					case Canvas.KEY_NUM1: 
					{ // UPLEFT
						dy = -1;
						dx = -1;
						moveInputPresent = true;
						break;
					}
					case Canvas.KEY_NUM9: 
					{ // DOWNRIGHT
						dx = 1;
						dy = 1;
						moveInputPresent = true;
						break;
					}
					case Canvas.KEY_NUM7: 
					{ // DOWNLEFT
						dx = -1;
						dy = 1;
						moveInputPresent = true;
						break;
					}
				}
			} else {
				idle = true;
			}

			if (moveInputPresent || shootPressed || passPressed) {
				this.kickPending = true;
			}

			if (moveInputPresent && (state == 90 || state == 80)) {

				// During a set piece, left/right cycles the pass target
				do {
					if (dx < 0) {
						selectedPiece.setPassTarget((byte) (selectedPiece.getPassTarget() - 1));
					} else if (dx > 0) {
						selectedPiece.setPassTarget((byte) (selectedPiece.getPassTarget() + 1));
					}
				} while (selectedPiece.getPassTarget() == this.selectedPlayer);

				Piece passTarget = this.teams[0].getPlayer(selectedPiece.getPassTarget());

				selectedPiece.setMoveVector(passTarget.getPosX() - selectedPiece.getPosX(),
						passTarget.getPosY() - selectedPiece.getPosY(), 0);
				// pressedKey is cleared so each press moves the target one step; the early return
				// skips release handling and piece updates for this step.
				this.pressedKey = 0;
				return;
			} else {
				// A horizontal-only press within a second of a shot or pass curves the ball once;
				// lastPlayerSwitch is cleared so later presses move normally.
				if(dx!=0 && dy ==0 && (now - this.lastPlayerSwitch) < 1000)
				{
					this.lastPlayerSwitch = 0;
					this.ball.setCurve(dx);
				}
				else if (selectedPiece.getState() != 2 && (moveInputPresent || idle)) {
					// In open play an idle player stops (state 0) while keeping its facing and
					// input makes it run (state 1); at kickoff and set pieces it keeps its current
					// facing and only turns.
					if (getState() == 50)
					{
						if(idle)
						{
							selectedPiece.setState((byte) 0);
							dx = selectedPiece.getDx();
							dy = selectedPiece.getDy();
						}
						else
						{
							selectedPiece.setState((byte) 1);
						}
					}
					else
					{
						dx = selectedPiece.getDx();
						dy = selectedPiece.getDy();
					}
					
					selectedPiece.setMoveVector(dx, dy, dl);
				}
			}

			// Releases under one second give a short charge; the hold is measured from keyDownTime
			// to now.
			if (this.releasedKey != 0) {
				
				switch (releasedKey) {
				case Canvas.KEY_STAR:
				case Canvas.KEY_NUM5:
					shootPressed = true;
					if(now - this.keyDownTime <= 1000)
						shortCharge = true;
					break;
				}
				
				if(getGameAction(releasedKey) == Canvas.FIRE)
				{
					shootPressed = true;
					if(now - this.keyDownTime <= 1000)
						shortCharge = true;
				}

				if(releasedKey == Canvas.KEY_POUND)
				{
					passPressed = true;
				
					if(now - this.keyDownTime <= 1000)
						shortCharge = true;
				}
				releasedKey = 0;
			}
			if (shootPressed) {
				// Except in a throw-in, a team 0 holder shoots: in a corner along a fixed diagonal
				// set by the ball's side and homeSide, otherwise at arrowX on the goal line team 0
				// attacks. If another piece holds the ball, the user's player is set to state 2.
				if (getState() != 80) {
					if (this.ball.getOwner() == 0
							&& this.ball.getTargetIndex() == this.selectedPlayer) {
						if (getState() == 90) {
							selectedPiece.shoot(this.ball,
									this.ball.getPosX() < 128 ? 1 : -1,
									this.homeSide == 0 ? 1 : -1, shortCharge);
						} else {

							selectedPiece.shoot(this.ball, this.arrowX
									- selectedPiece.getPosX(),
									(this.homeSide == 0 ? 0 : 348) - selectedPiece.getPosY(),
									shortCharge);
						}

						this.lastPlayerSwitch = this.now;
						setState((byte) 50);

					} else if (this.ball.getOwner() != -1) {
						selectedPiece.setState((byte) 2);
					}
				} else if (this.ball.getOwner() == 0
						&& this.ball.getTargetIndex() == this.selectedPlayer) {
					selectedPiece.pass(this.ball, false);
					this.lastPlayerSwitch = this.now;
					setState((byte) 50);
				}
			} else if (passPressed) {
				if (this.ball.getOwner() == 0 && this.ball.getTargetIndex() == this.selectedPlayer) {
					selectedPiece.pass(this.ball, shortCharge);
					this.lastPlayerSwitch = this.now;
					setState((byte) 50);
				} else 
				{

					setSelectedPlayer(this.teams[0]
							.findNearestPlayer(this.selectedPlayer));
				}
			}
		}

		if (20 != state) {
			for (byte team = 0; team < 2; team++) {
				if (this.teams[team].findNearestPlayer((byte) -1) == 10) {
					this.teams[team].findNearestPlayer((byte) 10);
				}

				for (byte index = 0; index < 11; index++) {
					// The second argument is false during announcements.
					this.teams[team].getPlayer(index).update(this.now,
							state != 120);
				}
			}

			this.ball.update(this.now, false);

			// Swing the aiming arrow back and forth across the goal
			if (this.now - this.lastArrowMove > 100) 
			{
				this.lastArrowMove = this.now;
				this.arrowX += this.arrowDir;
				if (this.arrowX < 96 || this.arrowX > 160) {
					this.arrowDir = (byte) -this.arrowDir;
				}
			}
		}
	}
}
