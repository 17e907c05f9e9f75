/*
 * Simulates and draws one moving piece of a soccer match on a 256 by 348 field: the footballers,
 * and also the piece with playerId 71 that players hold, pass and shoot. Each update advances the
 * animation and makes a held piece follow its holder. It then runs decide for enabled pieces
 * flagged as enemy, and moves the piece either at a walking speed along dx/dy or by its velocity
 * with decay, curve and falling height. Last it clamps the piece to the field, or to the goal box
 * for index 10. Movement is timestamp based, so resetTimers or setState(1) must restart the clocks
 * after any pause.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class Piece {

    /**
     * When false, update never calls decide, so the piece only moves by targets and velocities set
     * from outside.
     */
    private boolean enabled;
    /**
     * Movement and pose code read by update and draw: 0 idle, 1 running, 2 sliding, 4 a timed
     * lunge used for keeper dives; changes go through setState, which refuses them in phase 3.
     */
    private byte state;
    /**
     * 0 free, 1 steering toward targetX/targetY, 3 a two-second lockout counted from retreatStart.
     */
    private byte phase;
    /**
     * Team side of this piece or, for a held piece, of its holder; -1 means none, as set by the
     * constructor and reset.
     */
    private byte owner;
    private byte playerId;
    private byte index;
    /**
     * Index of the holding player inside the owner's team, or -1 when the piece is loose; update
     * reads it to glue a playerId 71 piece to that player.
     */
    private byte targetIndex;
    /**
     * Kept in 0..10 by the wrap in setPassTarget.
     */
    private byte passTarget;
    /**
     * Ratings that scaleToRange turns into a 90..110 percent factor for values 0..127; skill also
     * feeds randomBoost.
     */
    private byte power;
    private byte skill;
    private byte reaction;
    /**
     * Current animation cell, advanced modulo frames by update.
     */
    private byte frameIndex;
    private byte frames;
    /**
     * Formation slot: the tens digit picks a column in spacingX, the ones digit picks a row in
     * spacingY, and 70 marks the goal slot.
     */
    private byte rank;
    /**
     * Squared distance last stored by measureDistance; takeBallIfAble and decide read it without
     * recomputing, so it must be refreshed first.
     */
    public int distanceSq;
    /**
     * Spin sign; capX/capY hold the velocity signs captured by setCurve, so bending can slow an
     * axis to zero but never reverse it.
     */
    private byte curve;
    private byte capX;
    private byte capY;
    /**
     * Field coordinates; height is the distance above ground and is forced back to 0 on landing.
     */
    private int posX;
    private int posY;
    private int height;
    /**
     * Speeds in field units per second; each step moves vel * elapsed ms / 1000.
     */
    private int velX;
    private int velY;
    private int velZ;
    /**
     * Animation frames per second; 0 stops frame advance.
     */
    private int moveRate;
    /**
     * Per-axis deceleration in units per second per second; decayZ also pulls velZ down like
     * gravity.
     */
    private int decayX;
    private int decayY;
    private int decayZ;
    /**
     * Direction signs -1, 0 or 1 used for walking, facing and sprite choice.
     */
    private byte dx;
    private byte dy;
    private byte dz;
    private int targetX;
    private int targetY;
    /**
     * Time of the last animation step; 0 makes update skip frame advance.
     */
    private long stateStart;
    /**
     * Time each axis last moved; these only advance when a whole unit was covered, so fractional
     * progress carries over to later frames.
     */
    private long lastMoveX;
    private long lastMoveY;
    private long lastMoveZ;
    private long decayXTime;
    private long decayYTime;
    private long decayZTime;
    private long retreatStart;
    /**
     * Time of the last real state change; ends state 4 after one second.
     */
    private long stateTime;
    private long hitTime;
    public Team team;
    /**
     * Time of the last pass or shot; while non-zero takeBallIfAble refuses, and update clears it
     * once more than a second has passed.
     */
    private long cooldownEnd;

    /**
     * Starts idle in phase 0 with no owner, holder or velocity; setPhase(0) doesn't touch state,
     * which stays at its default 0.
     */
    Piece(byte playerId, int posX, int posY, int height, boolean enabled) {
        this.playerId = playerId;
        clearTarget();
        this.enabled = enabled;
        this.rank = 0;
        this.posX = posX;
        this.posY = posY;
        this.height = height;
        this.frameIndex = 0;
        this.velZ = 0;
        this.velY = 0;
        this.velX = 0;
        // A playerId 71 piece animates two frames at 2 per second from the start, while players
        // get one frame and no rate until setState changes it.
        this.moveRate = playerId == 71 ? 2 : 0;
        this.decayZ = 0;
        this.decayY = 0;
        this.decayX = 0;
        this.stateStart = 0L;
        this.decayZTime = 0L;
        this.decayYTime = 0L;
        this.decayXTime = 0L;
        this.lastMoveZ = 0L;
        this.lastMoveY = 0L;
        this.lastMoveX = 0L;
        this.cooldownEnd = 0L;
        setPhase((byte) 0);
        this.owner = -1;
        this.frames = (byte) (playerId == 71 ? 2 : 1);
        clearTarget();
    }

    private void clearTarget() {
        this.targetIndex = -1;
    }

    /**
     * Linear map of a 0..127 stat to a percent: 0 gives 90, 127 gives 110, and 64 gives
     * 64*20/127=10 plus 90, so 100.
     */
    private byte scaleToRange(byte value) {
        return (byte) (value * 20 / 127 + 90);
    }

    /**
     * Returns 100 when the draw is at most the stat, otherwise a factor that grows with the
     * overshoot. Example: value 27, draw 102: 75*10/50=15, so 105.
     */
    private byte randomBoost(byte value) {
        byte rand = (byte) SoccerCanvas.randomIndex(127);
        if (rand <= value) {
            return 100;
        }
        return (byte) ((byte) (rand - value) * 10 / (byte) ((127 - value) / 2) + 90);
    }

    /**
     * Avoids a square root; callers compare the result with squared thresholds.
     */
    public static int squaredDistance(int x1, int y1, int x2, int y2) {
        return (x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2);
    }

    /**
     * Returns -1, 0 or 1 by dividing by the absolute value.
     */
    public static byte sign(long value) {
        return value == 0L ? 0 : (byte) (value / Math.abs(value));
    }

    public int getPosX() {
        return posX;
    }

    public int getPosY() {
        return posY;
    }

    public int getHeight() {
        return height;
    }

    /**
     * setPhase(1) also switches to running; update then steers dx/dy toward the target and stops
     * within a tolerance.
     */
    public void setTarget(int x, int y) {
        this.targetX = x;
        this.targetY = y;
        setPhase((byte) 1);
    }

    /**
     * A non-keeper running straight up or down with frameIndex 0 shows cell 1 instead, so vertical
     * runs display the running cell.
     */
    public byte getFrame() {
        return getState() == 1 && dx == 0 && frameIndex == 0 && getIndex() != 10 ? 1 : frameIndex;
    }

    public byte getPhase() {
        return phase;
    }

    /**
     * Phase 1 forces running. Phase 3 stamps retreatStart and sets state 0 before the phase is
     * stored; after that, setState ignores every request until update ends the lockout.
     */
    public void setPhase(byte value) {
        switch (value) {
            case 1:
                setState((byte) 1);
                break;
            case 3:
                this.retreatStart = System.currentTimeMillis();
                setState((byte) 0);
                break;
        }
        this.phase = value;
    }

    /**
     * Resets frameIndex so it stays below the new frames count used as the modulo in update.
     */
    public void setFrames(byte frames) {
        this.frameIndex = 0;
        this.frames = frames;
    }

    /**
     * Draws with the feet at screen x,y by clipping to one cell of a horizontal sprite strip and
     * shifting the strip left by frame * cell width; anchor 20 is Graphics.TOP|LEFT.
     */
    public void draw(Graphics g, int x, int y) {
        int frame;
        int sub;
        // goalkeeper sprite
        if (getIndex() == 10) {
            sub = 0;
            // States 4 and 5 use cell 1 and state 6 uses cell 2, all others cell 0; facing left
            // adds 2 to non-zero cells.
            switch (state) {
                case 4:
                case 5:
                    sub = 1;
                    break;

                case 6:
                    sub = 2;
                    break;
            }
            frame = sub + frameIndex;
            if (dx < 0 && frame != 0) {
                frame += 2;
            }
            // Skips drawing unless the sprite overlaps a 128 pixel wide view between y 11 and 116
            // plus the sprite height.
            if (x > -team.keeperWidth / 2 && x < 128 + team.keeperWidth / 2 && y > 11 && y < 116 + team.keeperHeight) {
                g.setClip(x - team.keeperWidth / 2, y - team.keeperHeight, team.keeperWidth, team.keeperHeight);
                g.drawImage(team.keeperImage, (x - team.keeperWidth / 2) - frame * team.keeperWidth, y - team.keeperHeight, 20);
            }
            return;
        }
        Image image;
        int spriteWidth;
        int spriteHeight;
        int[] offsetsX;
        int[] offsetsY;
        Image headImage = team.headImage;
        byte headWidth = team.headWidth;
        byte headHeight = team.headHeight;
        // Slide cell by direction: 8 straight, 2 right, 5 left, minus 1 moving down or 2 moving
        // up; e.g. dx>0, dy<0 gives cell 0.
        if (getState() == 2) {
            image = team.slideImage;
            spriteWidth = team.slideWidth;
            spriteHeight = team.slideHeight;
            if (dx == 0) {
                frame = 8;
            } else if (dx > 0) {
                frame = 2;
            } else {
                frame = 5;
            }
            if (dy > 0) {
                frame--;
            } else if (dy < 0) {
                frame -= 2;
            }
            // Each kit variant, from playerStats column 3, owns 8 slide cells, so variant 1 starts
            // at cell 8.
            sub = frame + 8 * team.playerStats[getPlayerId()][3];
            // Per-cell head shifts, so the head sits lower and sideways in lying slide poses.
            offsetsX = (new int[]{
                    -4, -3, -4, 4, 3, 4, 2, 2, -4, -3,
                    -4, 4, 3, 4, 2, 2
                });
            offsetsY = (new int[]{
                    6, 3, 6, 6, 3, 6, 0, 0, 6, 3,
                    6, 6, 3, 6, 0, 0
                });
        } else {
            image = team.bodyImage;
            spriteWidth = team.bodyWidth;
            spriteHeight = team.bodyHeight;
            // Body cells: 0 idle, 7 for state 7, 1 vertical run, 3 horizontal run; adding frames
            // moves to the mirrored left-facing cells.
            switch (getState()) {
                case 0:
                    frame = 0;
                    break;

                case 7:
                    frame = 7;
                    if (dx < 0) {
                        frame += frames;
                    }
                    break;

                default:
                    if (dx == 0) {
                        frame = 1;
                    } else {
                        frame = 3;
                        if (dx < 0) {
                            frame += frames;
                        }
                    }
                    break;
            }
            // Body strips hold 9 cells per kit variant.
            sub = frame + 9 * team.playerStats[getPlayerId()][3];
            // Standing and running poses add no head shift.
            offsetsX = (new int[]{
                    0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                    0, 0, 0, 0, 0, 0, 0, 0
                });
            offsetsY = (new int[]{
                    0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                    0, 0, 0, 0, 0, 0, 0, 0
                });
        }
        // Adds the animation step to the base cell; the same index picks the head shift.
        int bodyFrame = sub + frameIndex;
        int headOffsetX = offsetsX[bodyFrame];
        int headOffsetY = offsetsY[bodyFrame];
        // Head cell 0 by default, 1 moving up, 2 facing right, 3 facing left; horizontal facing
        // wins over vertical.
        int headFrame = 0;
        if (dx != 0) {
            if (dx > 0) {
                headFrame = 2;
            } else {
                headFrame = 3;
            }
        } else if (dy < 0) {
            headFrame = 1;
        }
        // Head strips hold 4 cells per variant from playerStats column 4.
        int headFrameIndex = headFrame + 4 * team.playerStats[getPlayerId()][4];
        int bodyX = x - team.bodyWidth / 2;
        int bodyY = y - team.bodyHeight;
        int headX = (x - team.headWidth / 2) + headOffsetX;
        int headY = (y - team.bodyHeight) - team.headHeight + headOffsetY;
        // Body and head are drawn only when the body overlaps the view; the head is stacked
        // directly above the body height.
        if (bodyX > -spriteWidth && bodyX < 128 && y > 11 && headY < 116) {
            g.setClip(bodyX, bodyY, spriteWidth, spriteHeight);
            g.drawImage(image, bodyX - bodyFrame * spriteWidth, bodyY, 20);
            g.setClip(headX, headY, headWidth, headHeight);
            g.drawImage(headImage, headX - headFrameIndex * headWidth, headY, 20);
        }
    }

    public void markHitTime() {
        hitTime = System.currentTimeMillis();
    }

    public byte getState() {
        return state;
    }

    /**
     * Ignored when the state is unchanged or during phase 3. Each real change clears moveRate and
     * the animation clock and stamps stateTime.
     */
    public void setState(byte state) {
        if (this.state == state) {
            return;
        }
        if (getPhase() == 3) {
            return;
        }
        this.state = state;
        this.moveRate = 0;
        this.stateStart = 0L;
        this.stateTime = System.currentTimeMillis();
        switch (state) {
            case 0:
                setFrames((byte) 1);
                this.velZ = 0;
                this.velY = 0;
                this.velX = 0;
                break;

            // Running restarts every axis clock, so the first walking step measures from now and
            // not from an old stamp.
            case 1:
                this.stateStart = System.currentTimeMillis();
                this.decayZTime = this.stateStart;
                this.decayYTime = this.stateStart;
                this.decayXTime = this.stateStart;
                this.lastMoveZ = this.stateStart;
                this.lastMoveY = this.stateStart;
                this.lastMoveX = this.stateStart;
                // The keeper runs with a single frame, players with two at 4 per second.
                if (getIndex() == 10) {
                    setFrames((byte) 1);
                } else {
                    setFrames((byte) 2);
                }
                this.moveRate = 4;
                break;

            case 2:
            case 5:
            case 6:
            default:
                setFrames((byte) 1);
                // Slides restart the clocks and launch at 10 units per second per moving axis; a
                // diagonal slide gets (±10, ±10).
                if (state == 2) {
                    long currentTime = System.currentTimeMillis();
                    this.decayZTime = currentTime;
                    this.decayYTime = currentTime;
                    this.decayXTime = currentTime;
                    this.lastMoveZ = currentTime;
                    this.lastMoveY = currentTime;
                    this.lastMoveX = currentTime;
                    // A slide from standstill goes toward y 0 for the home side and toward y 348
                    // for the other.
                    if (dx == 0 && dy == 0) {
                        if (MatchCanvas.instance.homeSide == getOwner()) {
                            dy = -1;
                        } else {
                            dy = 1;
                        }
                    }
                    velX = dx * 10;
                    velY = dy * 10;
                }
                break;

            case 4:
                // State 4 animates two frames at 2 per second; update keeps it from wrapping back.
                setFrames((byte) 2);
                this.moveRate = 2;
                break;
        }
    }

    public byte getTargetIndex() {
        return targetIndex;
    }

    /**
     * Attaches a held piece to player targetIndex of team owner.
     */
    public void setOwnerAndTarget(byte owner, byte targetIndex) {
        this.owner = owner;
        this.targetIndex = targetIndex;
    }

    public byte getOwner() {
        return owner;
    }

    public void setOwner(byte owner) {
        this.owner = owner;
    }

    public byte getPassTarget() {
        return passTarget;
    }

    /**
     * Wraps indexes around 0..10: 11 or more becomes 0, a negative value becomes 10.
     */
    public void setPassTarget(byte value) {
        if (value >= 11) {
            value = 0;
        }
        if (value < 0) {
            value = 10;
        }
        passTarget = value;
    }

    public byte getPower() {
        return power;
    }

    public byte getSkill() {
        return skill;
    }

    public byte getReaction() {
        return reaction;
    }

    public void setPlayerId(byte value) {
        playerId = value;
    }

    public byte getPlayerId() {
        return playerId;
    }

    public void setIndex(byte value) {
        index = value;
    }

    public byte getIndex() {
        return index;
    }

    public byte getRank() {
        return rank;
    }

    public void setRank(byte value) {
        rank = value;
    }

    public void setPosition(int x, int y, int height) {
        posX = x;
        posY = y;
        this.height = height;
    }

    public int getVelX() {
        return velX;
    }

    public int getVelY() {
        return velY;
    }

    public int getVelZ() {
        return velZ;
    }

    public byte getDx() {
        return dx;
    }

    public byte getDy() {
        return dy;
    }

    public byte getDz() {
        return dz;
    }

    /**
     * Only signs are kept, so (40, -2, 0) becomes (1, -1, 0); callers use dampen first to drop
     * tiny offsets.
     */
    public void setMoveVector(int dx, int dy, int dz) {
        this.dx = sign(dx);
        this.dy = sign(dy);
        this.dz = sign(dz);
    }

    /**
     * Offsets below 3 count as zero so a piece almost aligned with the ball stops jittering across
     * it.
     */
    public int dampen(int value) {
        if (Math.abs(value) < 3) {
            return 0;
        }
        return value;
    }

    /**
     * For non-71 pieces in a match, velocities are scaled by the reaction percent; e.g. 40 with
     * reaction 127 gives 40*110/100=44.
     */
    public void setVelocity(int x, int y, int z, boolean flag) {
        velX = x;
        velY = y;
        velZ = z;
        if (getPlayerId() != 71 && MatchCanvas.isInMatch()) {
            velX = (velX * scaleToRange(reaction)) / 100;
            velY = (velY * scaleToRange(reaction)) / 100;
            velZ = (velZ * scaleToRange(reaction)) / 100;
        }
        // Directions follow the scaled velocity, so facing matches travel.
        dx = sign(velX);
        dy = sign(velY);
        dz = sign(velZ);
        // true turns on deceleration of 5 on x and y and 15 on z; false stops all decay, so the
        // piece keeps its speed.
        if (flag) {
            decayY = 5;
            decayX = 5;
            decayZ = 15;
        } else {
            decayZ = 0;
            decayY = 0;
            decayX = 0;
        }
    }

    public void setFrameIndex(byte frameIndex) {
        this.frameIndex = frameIndex;
    }

    public void setStats(byte power, byte skill, byte reaction) {
        this.power = power;
        this.skill = skill;
        this.reaction = reaction;
    }

    /**
     * Only sets a spin from zero or clears one, so a spin in flight can't be swapped. It captures
     * the current velocity signs as the no-reverse limits.
     */
    public void setCurve(byte value) {
        if (curve == 0 || value == 0) {
            curve = value;
            capX = sign(getVelX());
            capY = sign(getVelY());
        }
    }

    /**
     * Order matters: animation, holder following, lockout, decision, target steering, then
     * movement and clamping.
     */
    public void update(long currentTime, boolean isEnemy) {
        // Time since the last animation step; it keeps growing until a whole frame is due.
        long delta = currentTime - stateStart;
        // Clears the pass or shot cooldown once it is more than a second old.
        if (cooldownEnd > 0L) {
            if (((currentTime - cooldownEnd) > 1000L)) {
                cooldownEnd = 0L;
            }
        }
        // Whole frames due; e.g. moveRate 4 and 300 ms give 1. Below 250 ms the result is 0,
        // stateStart stays put and time accumulates.
        int speed = (int) (((long) moveRate * delta) / 1000L);
        if (speed != 0 && stateStart != 0L) {
            byte newFrame = (byte) ((byte) (frameIndex + speed) % frames);
            if (getState() == 4) {
                // In state 4 the frame can't decrease, so the pose holds its last cell and doesn't
                // loop.
                newFrame = (byte) Math.max(newFrame, frameIndex);
            }
            frameIndex = newFrame;
            stateStart = currentTime;
        }
        // a held piece follows its holder
        if ((getPlayerId() == 71) && (targetIndex != -1)) {
            // Placed 2 units ahead of the holder in its facing direction at ground level; return
            // skips all physics for the held piece.
            Piece other = MatchCanvas.instance.getTeam(owner).getPlayer(targetIndex);
            setPosition(other.getPosX() + (other.getDx() * 2), other.getPosY() + (other.getDy() * 2), 0);
            return;
        }
        // Phase 3 holds the piece for 2000 ms. Resetting the timers afterwards stops the locked
        // time from becoming one huge first step.
        if (getPhase() == 3) {
            if ((currentTime - retreatStart) < 2000L) {
                return;
            }
            retreatStart = 0L;
            setPhase((byte) 0);
            resetTimers(currentTime);
        }
        // decide runs only when the caller flags the piece as enemy and it is enabled.
        if (enabled && isEnemy) {
            decide();
        }
        long sinceMoveX = currentTime - lastMoveX;
        long sinceMoveY = currentTime - lastMoveY;
        long sinceMoveZ = currentTime - lastMoveZ;
        long sinceDecayX = currentTime - decayXTime;
        long sinceDecayY = currentTime - decayYTime;
        long sinceDecayZ = currentTime - decayZTime;
        // Arrival tolerance is 6 units per axis, widened to 48 for enemy pieces while the match
        // state is 120.
        if (getPhase() == 1) {
            if (Math.abs(getPosX() - targetX) <= 6 * ((isEnemy ? MatchCanvas.instance.getState() == 120 ? 8 : 1 : 1))
                    && Math.abs(getPosY() - targetY) <= 6 * ((isEnemy ? MatchCanvas.instance.getState() == 120 ? 8 : 1
                    : 1))) {
                setPhase((byte) 0);
                setVelocity(0, 0, 0, false);
                if (getState() != 6) {
                    setState((byte) 0);
                }
            } else {

                // Axes within 3 units stop moving, so the piece doesn't oscillate around the
                // target.
                int diffX = targetX - getPosX();
                if (Math.abs(diffX) <= 3) {
                    diffX = 0;
                }
                dx = sign(diffX);
                int diffY = targetY - getPosY();
                if (Math.abs(diffY) <= 3) {
                    diffY = 0;
                }
                dy = sign(diffY);
            }
        }
        // Idle players don't move; a playerId 71 piece continues so its velocity can play out.
        if (getState() == 0 && getPlayerId() != 71) {
            return;
        }
        // Walking branch: no velocity, no vertical decay and not sliding.
        if (velX == 0 && velY == 0 && decayZ == 0 && getState() != 2) {
            if (getState() == 1 || getState() == 6 || getState() == 4) {
                // The state 4 lunge lasts one second, then the piece resumes running.
                if (getState() == 4 && (currentTime - stateTime) > 1000L) {
                    setState((byte) 1);
                } else {
                    // Walking speed: 25, 20 while this player holds the piece returned by getBall,
                    // 50 for enemy pieces in match state 10, 35 in state 4.
                    int effectiveSpeed = 25;
                    if (getPlayerId() != 71 && MatchCanvas.isInMatch()) {
                        Piece ball = MatchCanvas.instance.getBall();
                        if (ball.getOwner() == getOwner() && ball.getTargetIndex() == getIndex()) {
                            effectiveSpeed = 20;
                        }
                    }
                    if (isEnemy && MatchCanvas.instance.getState() == 10) {
                        effectiveSpeed = 50;
                    }
                    if (getState() == 4) {
                        effectiveSpeed = 35;
                    }
                    // E.g. 25 units per second over 200 ms gives 5 units.
                    int moveDistX = (int) ((sinceMoveX * effectiveSpeed) / 1000L);
                    int moveDistY = (int) ((sinceMoveY * effectiveSpeed) / 1000L);
                    if (moveDistX != 0 || moveDistY != 0) {
                        // A zero stamp means the clock never started, and sinceMove would then be
                        // the whole currentTime, so that axis skips its step.
                        if (lastMoveX != 0L) {
                            if ((getPlayerId() != 71) && MatchCanvas.isInMatch()) {
                                moveDistX = (moveDistX * scaleToRange(reaction)) / 100;
                            }
                            posX += moveDistX * dx;
                        }
                        if (lastMoveY != 0L) {
                            if ((getPlayerId() != 71) && MatchCanvas.isInMatch()) {
                                moveDistY = (moveDistY * scaleToRange(reaction)) / 100;
                            }
                            posY += moveDistY * dy;
                        }
                    }
                    // Stamps advance only after a whole unit, so short frames add up to later
                    // steps.
                    if (moveDistX != 0) {
                        lastMoveX = currentTime;
                    }
                    if (moveDistY != 0) {
                        lastMoveY = currentTime;
                    }
                }
            }
        } else {
            // Velocity branch: distance = velocity * elapsed ms / 1000 per axis, with height moved
            // by velZ.
            int moveByVeloX = (int) ((sinceMoveX * velX) / 1000L);
            int moveByVeloY = (int) ((sinceMoveY * velY) / 1000L);
            int moveByVeloZ = (int) ((sinceMoveZ * velZ) / 1000L);
            if (moveByVeloX != 0 || moveByVeloY != 0 || decayZ != 0 || getState() == 2) {
                posX += moveByVeloX;
                posY += moveByVeloY;
                height += moveByVeloZ;
                // Slides never advance lastMove, so the distance counts from the slide start.
                // After 700 ms the slider goes idle if it holds the piece from getBall, otherwise
                // it enters the two-second phase 3 lockout.
                if (getState() == 2) {
                    if (sinceMoveX > 700L || sinceMoveY > 700L) {
                        if (MatchCanvas.instance.getBall().getOwner() == getOwner()
                                && MatchCanvas.instance.getBall().getTargetIndex() == getIndex()) {
                            setState((byte) 0);
                        } else {
                            setPhase((byte) 3);
                        }
                    }
                } else {
                    // curve: bend one axis while moving along the other
                    if (moveByVeloX != 0) {
                        // Each x step bends velY by 3 in the spin direction. capY zeroes velY
                        // instead of letting it cross the start sign; e.g. velY -10 with curve<0
                        // goes -7, -4, -1, then 0.
                        if (curve < 0) {
                            if (getVelX() < 0) {
                                velY += 3;
                            } else if (getVelX() > 0) {
                                velY -= 3;
                            }
                            if (capY != 0 && sign(velY) != capY) {
                                velY = 0;
                            }
                        } else if (curve > 0) {
                            if (getVelX() < 0) {
                                velY -= 3;
                            } else if (getVelX() > 0) {
                                velY += 3;
                            }
                            if (capY != 0 && sign(velY) != capY) {
                                velY = 0;
                            }
                        }
                        lastMoveX = currentTime;
                    }
                    if (moveByVeloY != 0) {
                        // Same bending on velX for each y step, limited by capX.
                        if (curve < 0) {
                            if (getVelY() < 0) {
                                velX -= 3;
                            } else if (getVelY() > 0) {
                                velX += 3;
                            }
                            if (capX != 0 && sign(velX) != capX) {
                                velX = 0;
                            }
                        } else if (curve > 0) {
                            if (getVelY() < 0) {
                                velX += 3;
                            } else if (getVelY() > 0) {
                                velX -= 3;
                            }
                            if (capX != 0 && sign(velX) != capX) {
                                velX = 0;
                            }
                        }
                        lastMoveY = currentTime;
                    }
                    if (moveByVeloZ != 0) {
                        lastMoveZ = currentTime;
                    }
                    // Reapplying setVelocity recomputes dx/dy/dz, rescales non-71 pieces by
                    // reaction again, and resets decay to 5, 5 and 15.
                    setVelocity(getVelX(), getVelY(), getVelZ(), true);
                }
                // Magnitude drops by decayX * elapsed / 1000. E.g. velX 40, decayX 5, 400 ms gives
                // 38. A result at or past zero stops the axis and its decay.
                if (decayX != 0) {
                    if (velX != 0) {
                        int decayAmount = (int) (velX
                                - (velX * decayX * sinceDecayX) / (1000 * Math.abs(velX)));
                        // The decay clock advances only when the speed actually changed, so small
                        // losses accumulate.
                        if (velX != decayAmount) {
                            decayXTime = currentTime;
                            if (decayAmount * velX > 0) {
                                velX = decayAmount;
                            } else {
                                decayX = 0;
                                velX = 0;
                            }
                        }
                    } else {
                        decayX = 0;
                    }
                }
                if (decayY != 0) {
                    if (velY != 0) {
                        int decayAmount = (int) (velY
                                - (velY * decayY * sinceDecayY) / (1000 * Math.abs(velY)));
                        if (velY != decayAmount) {
                            decayYTime = currentTime;
                            if (decayAmount * velY > 0) {
                                velY = decayAmount;
                            } else {
                                decayY = 0;
                                velY = 0;
                            }
                        }
                    } else {
                        decayY = 0;
                    }
                }
                // velZ falls by decayZ per second whatever its sign; e.g. velZ 15 with decay 15
                // turns downward after one second. Dropping below ground snaps height to 0 and
                // stops vertical motion.
                if (decayZ != 0) {
                    if (getHeight() >= 0) {
                        int decayAmount = (int) (velZ - (decayZ * sinceDecayZ) / 1000L);
                        if (velZ != decayAmount) {
                            decayZTime = currentTime;
                            velZ = decayAmount;
                        }
                    } else {
                        decayZ = 0;
                        velZ = 0;
                        setPosition(getPosX(), getPosY(), 0);
                    }
                }
            }
        }
        // In a match, index 10 stays in a box with x in 96..160 and y in 331..343 for the home
        // side or 5..17 for the other side.
        if (getIndex() == 10 && MatchCanvas.isInMatch()) {
            if (getPosX() < 96) {
                setPosition(96, getPosY(), getHeight());
            } else if (getPosX() > 160) {
                setPosition(160, getPosY(), getHeight());
            }
            int minY = owner == MatchCanvas.instance.homeSide ? 331 : 5;
            int maxY = owner == MatchCanvas.instance.homeSide ? 343 : 17;
            if (getPosY() < minY) {
                setPosition(getPosX(), minY, getHeight());
            } else if (getPosY() > maxY) {
                setPosition(getPosX(), maxY, getHeight());
            }
        } else {
            // Other pieces are held between -5 and 261 on x and -5 and 353 on y.
            if (MatchCanvas.isInMatch()) {
                if (getPosX() < -5) {
                    setPosition(-5, getPosY(), getHeight());
                } else if (getPosX() > 261) {
                    setPosition(261, getPosY(), getHeight());
                }
                if (getPosY() < -5) {
                    setPosition(getPosX(), -5, getHeight());
                } else if (getPosY() > 348 + 5) {
                    setPosition(getPosX(), 348 + 5, getHeight());
                }
            }
        }
    }

    /**
     * Either places the piece at its formation slot at once or sets it as a target to run to.
     */
    public void moveToward(byte formation, boolean instant) {
        if (instant) {
            this.setPosition(this.spacingX(formation), this.spacingY(formation), 0);
        } else {
            this.setTarget(this.spacingX(formation), this.spacingY(formation));
        }

    }

    /**
     * Column x is 256*(2*tens digit+1)/10, e.g. rank 30 gives 179. Rank 70 stands at 128. In match
     * state 90 the columns shrink to 170 wide, mirrored when the piece from getBall is on the
     * right. Ranks with ones digit 0 squeeze into the middle third outside formation 0; e.g. rank
     * 0 gives 8+85=93.
     */
    private int spacingX(byte formation) {
        if (this.rank == 70) {
            return 128;
        } else if (MatchCanvas.instance.getState() == 90) {
            return MatchCanvas.instance.getBall().getPosX() < 128 ? 170 * (rank * 2 / 10 + 1) / 10
                    : 256 - 170 * (rank * 2 / 10 + 1) / 10;
        } else if (formation == 0) {
            return 256 * (rank * 2 / 10 + 1) / 10;
        } else {
            return this.getRank() % 10 == 0 ? 256 * (rank * 2 / 10 + 1) / 30 + 256 / 3 : 256 * (rank * 2 / 10 + 1) / 10;
        }
    }

    /**
     * Row y comes from the ones digit of rank, so that digit must be 0..3; the tables repeat their
     * third entry at index 3.
     */
    private int spacingY(byte formation) {
        int row;
        if (this.rank == 70) {
            // Rank 70 stands on its own goal line.
            row = this.getOwner() == MatchCanvas.instance.homeSide ? 343 : 5;
        } else {
            int[] rows;
            if (MatchCanvas.instance.getState() == 90) {
                if (this.getOwner() == MatchCanvas.instance.getBall().getOwner()) {
                    rows = new int[]{34, 138, 242, 242};
                } else {
                    rows = new int[]{243, 277, 312, 312};
                }
            } else if (formation == 0) {
                if (this.getOwner() == MatchCanvas.instance.activeTeam) {
                    rows = new int[]{174, 232, 290, 290};
                } else {
                    rows = new int[]{208, 254, 300, 300};
                }
            } else {
                rows = new int[]{34, 138, 242, 242};
            }

            row = rows[this.rank % 10];
            // Rows are written for the home side and mirrored for the other, e.g. 232 becomes 116.
            if (this.owner != MatchCanvas.instance.homeSide) {
                row = 348 - row;
            }
        }

        return row;
    }

    /**
     * Restarts every motion and animation clock, so the next step measures from currentTime.
     */
    public void resetTimers(long currentTime) {
        decayZTime = currentTime;
        decayYTime = currentTime;
        decayXTime = currentTime;
        lastMoveZ = currentTime;
        lastMoveY = currentTime;
        lastMoveX = currentTime;
        stateStart = currentTime;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Axis-aligned box test of half-width distance; z is ignored.
     */
    public boolean isNear(int x, int y, int z, byte distance) {
        if (Math.abs(x - getPosX()) <= distance && Math.abs(y - getPosY()) <= distance) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isNearOther(Piece other, byte distance) {
        return isNear(other.getPosX(), other.getPosY(), other.getHeight(), distance);
    }

    /**
     * Tries to take the piece other from a loose state or from an opponent; distanceSq must be
     * fresh from measureDistance. Reach is within half the squared sprite width, or the full
     * square for a lunging keeper, and never beyond 655; e.g. width 10 gives 50.
     */
    public boolean takeBallIfAble(Piece other) {
        if (getOwner() == other.getOwner()) {
            return false;
        }
        if (distanceSq > 655) {
            return false;
        }
        if (distanceSq >= ((MatchCanvas.instance.getTeam(getOwner()).getSpriteWidth(getIndex()) * MatchCanvas.instance
                .getTeam(getOwner()).getSpriteWidth(getIndex())) / 2)
                && (getIndex() != 10 || getState() != 4 || distanceSq >= (MatchCanvas.instance.getTeam(getOwner())
                .getSpriteWidth(getIndex()) * MatchCanvas.instance.getTeam(getOwner()).getSpriteWidth(getIndex())))) {
            return false;
        }
        // No grab right after this piece passed or shot.
        if (cooldownEnd != 0L) {
            return false;
        }
        // Non-keepers fail when the piece is above height 5, or when it is held and canTarget
        // refuses. The keeper fails only when it is above 7, so it can take a held piece.
        if (((other.getHeight() > 5) || ((other.getTargetIndex() != -1) && !canTarget(other)))
                && ((other.getHeight() > 7) || (getIndex() != 10))) {
            return false;
        }
        // The previous holder is locked for two seconds so it can't take it straight back.
        if (other.getTargetIndex() != -1) {
            MatchCanvas.instance.getTeam(other.getOwner()).getPlayer(other.getTargetIndex()).setPhase((byte) 3);
        }
        // The piece now follows this player and stops moving.
        other.setOwnerAndTarget(getOwner(), getIndex());
        other.setVelocity(0, 0, 0, false);
        // A keeper that catches it stops its lunge.
        if (getIndex() == 10) {
            markHitTime();
            setState((byte) 0);
        }
        return true;
    }

    /**
     * Taking a held piece is allowed only while sliding and when its holder isn't sliding too.
     */
    private boolean canTarget(Piece other) {
        boolean canTarget = false;
        switch (getState()) {
            case 0:
                canTarget = false;
                break;
            case 2:
                if ((other.getOwner() == -1) && (other.getTargetIndex() == -1)) {
                    canTarget = true;
                    break;
                } else if (MatchCanvas.instance.getTeam(other.getOwner()).getPlayer(other.getTargetIndex())
                        .getState() != 2) {
                    canTarget = true;
                    break;
                } else {
                    canTarget = false;
                    break;
                }
            default:
                canTarget = false;
                break;
        }
        return canTarget;
    }

    public void measureDistance(Piece other) {
        distanceSq = squaredDistance(getPosX(), getPosY(), other.getPosX(), other.getPosY());
    }

    /**
     * Detaches the piece. setCurve(0) always applies here, recapturing the caps from the current
     * velocity, so callers set the new velocity before calling this.
     */
    public void reset() {
        owner = -1;
        targetIndex = -1;
        setCurve((byte) 0);
    }

    /**
     * Aims at the pass-target teammate and nudges the piece one sprite width that way; with no
     * target it uses the facing, defaulting to dirY 1. The smaller component, signed, divides
     * both, and a component above baseSpeed scales both back. Example: (40,20) with base 40 goes
     * to (80,40), then denominator 200 gives (40,20).
     */
    public void pass(Piece other, boolean strong) {
        int dirX = 0;
        int dirY = 0;
        if (getPassTarget() != -1) {
            Piece mate = MatchCanvas.instance.getTeam(getOwner()).getPlayer(getPassTarget());
            dirX = mate.getPosX() - getPosX();
            dirY = mate.getPosY() - getPosY();
            other.setPosition(other.getPosX()
                    + (sign(dirX) * MatchCanvas.instance.getTeam(getOwner()).getSpriteWidth(getTargetIndex())),
                    other.getPosY() + (sign(dirY)
                            * MatchCanvas.instance.getTeam(getOwner()).getSpriteWidth(getTargetIndex())), 0);
        } else {
            dirX = getDx();
            dirY = getDy();
            if ((dirX == 0) && (dirY == 0)) {
                dirY = 1;
            }
        }
        // Speeds are lower in match state 80; strong passes get less speed and no lift, weak ones
        // a vertical 15.
        int baseSpeed = 0;
        int scale = Math.abs(dirX > dirY ? dirY : dirX);
        if (MatchCanvas.instance.getState() == 80) {
            baseSpeed = strong ? 20 : 30;
        } else {
            baseSpeed = strong ? 30 : 40;
        }
        if (scale == 0) {
            scale = 1;
        }
        dirX = (dirX * baseSpeed) / scale;
        dirY = (dirY * baseSpeed) / scale;
        int maxAxis = Math.max(dirX, dirY);
        if (maxAxis > baseSpeed) {
            int denominator = (maxAxis * 100) / baseSpeed;
            dirX = (dirX * 100) / denominator;
            dirY = (dirY * 100) / denominator;
        }
        // Timers restart before launch so the first move doesn't use stale elapsed time.
        other.resetTimers(System.currentTimeMillis());
        // Power percent times random skill boost, divided by 10000; e.g. 40*100*100/10000 keeps
        // 40.
        other.setVelocity(
                ((dirX * scaleToRange(getPower())) * randomBoost(getSkill())) / 10000,
                ((dirY * scaleToRange(getPower())) * randomBoost(getSkill())) / 10000,
                strong ? 0 : 15,
                true);
        // reset must follow setVelocity so its spin caps take the new direction.
        other.reset();
        setState((byte) 0);
        // Starts the one-second window in which this piece can't take it back.
        cooldownEnd = System.currentTimeMillis();
    }

    /**
     * Outside match state 90, a direction that opposes the current facing on any moving axis is
     * replaced by the facing.
     */
    public void shoot(Piece other, int dirX, int dirY, boolean strong) {
        if ((sign(dirX) != dx && dx != 0 || sign(dirY) != dy && dy != 0)
                && (MatchCanvas.instance.getState() != 90)) {
            dirX = dx;
            dirY = dy;
        }
        // A keeper splits a random accuracy value between the axes, x getting randomized+90
        // percent and y the rest; others get 100 percent on both.
        int randomized = getIndex() == 10 ? SoccerCanvas.randomIndex(10 + 1) : 10;
        int otherRandomized = getIndex() == 10 ? 10 - randomized : 10;
        int shotX = (((dirX * randomBoost(getSkill())) / 100) * (randomized + 90)) / 100;
        int shotY = (((dirY * randomBoost(getSkill())) / 100) * (otherRandomized + 90)) / 100;
        // If the skill scaling rounds both components to 0, the raw direction is used so the shot
        // still moves.
        if ((shotX == 0) && (shotY == 0)) {
            shotX = dirX;
            shotY = dirY;
        }
        other.setPosition(other.getPosX()
                + (sign(shotX) * MatchCanvas.instance.getTeam(getOwner()).getSpriteWidth(getTargetIndex())),
                other.getPosY() + (sign(shotY)
                        * MatchCanvas.instance.getTeam(getOwner()).getSpriteWidth(getTargetIndex())), 0);
        // Keeper clearances are slower, with lift scaled by power; field players shoot at 60 or 80
        // with lift 5 or 15. Normalization matches pass.
        int baseSpeed = 0;
        int effect = 0;
        int scale = Math.abs(shotX > shotY ? shotY : shotX);
        if (getIndex() == 10) {
            baseSpeed = strong ? 30 : 40;
            effect = (strong ? 5 : 30) * scaleToRange(getPower()) / 100;
        } else {
            baseSpeed = strong ? 60 : 80;
            effect = strong ? 5 : 15;
        }
        if (scale == 0) {
            scale = 1;
        }
        int speedX = (shotX * baseSpeed) / scale;
        int speedY = (shotY * baseSpeed) / scale;
        int maxAxis = Math.max(speedX, speedY);
        if (maxAxis > baseSpeed) {
            int denominator = (maxAxis * 100) / baseSpeed;
            speedX = (speedX * 100) / denominator;
            speedY = (speedY * 100) / denominator;
        }
        other.resetTimers(System.currentTimeMillis());
        other.setVelocity((speedX * scaleToRange(getPower())) / 100,
                (speedY * scaleToRange(getPower())) / 100,
                effect,
                true);
        // Clears any spin after detaching.
        other.reset();
        other.setCurve((byte) 0);
        setState((byte) 0);
        cooldownEnd = System.currentTimeMillis();
    }

    /**
     * Offsets under 3 units count as arrived and make the piece idle; otherwise it runs by
     * direction signs only.
     */
    private void moveTowardPoint(int x, int y) {
        int dx = x - getPosX();
        int dy = y - getPosY();
        if (Math.abs(dx) < 3) {
            dx = 0;
        }
        if (Math.abs(dy) < 3) {
            dy = 0;
        }
        if ((dx == 0) && (dy == 0)) {
            setState((byte) 0);
        } else {
            setMoveVector(dx, dy, 0);
            setState((byte) 1);
        }
    }

    /**
     * Per-frame AI for one enemy piece: the keeper slot, set-piece holders, then field players
     * chosen by the nearest-player check and the ones digit of rank.
     */
    private void decide() {
        Piece ball = MatchCanvas.instance.getBall();
        Team team = MatchCanvas.instance.getTeam(getOwner());
        Team opp = MatchCanvas.instance.getTeam((byte) (1 - getOwner()));
        byte nearest = team.getNearestPlayer();
        if (getRank() == 70) {
            if (getState() != 4) {
                // A keeper holding the piece faces upfield and picks at random between a weak shot
                // and a weak pass.
                if ((ball.getOwner() == getOwner()) && (ball.getTargetIndex() == getIndex())) {
                    setMoveVector(0, getOwner() == MatchCanvas.instance.homeSide ? -1 : 1, 0);
                    if (SoccerCanvas.randomIndex(1 + 1) == 0) {
                        hitTime = 0L;
                        shoot(ball, getDx(), getDy(), false);
                    } else {
                        pass(ball, false);
                    }
                } else {
                    // Otherwise it tracks the piece on each axis, ignoring offsets under 3.
                    if (getPosX() != ball.getPosX()) {
                        setMoveVector(dampen(ball.getPosX() - getPosX()), getDy(), 0);
                        setState((byte) 1);
                    }
                    if (getPosY() != ball.getPosY()) {
                        setMoveVector(getDx(), dampen(ball.getPosY() - getPosY()), 0);
                        setState((byte) 1);
                    }
                    // dive when the ball comes in fast from the side
                    if (distanceSq < 1892 && sign(getPosY() - ball.getPosY()) == ball.getDy() && ball.getDx() != 0
                            && ball.getTargetIndex() == -1 && Math.abs(ball.getVelX()) > 10
                            && ((ball.getDx() < 0 && ball.getPosX() - getPosX() < 5)
                            || (ball.getDx() > 0 && ball.getPosX() - getPosX() > 5))) {
                        // Lunges along the piece's horizontal direction; resetTimers makes the
                        // lunge movement start from now.
                        setMoveVector(ball.getDx(), 0, 0);
                        setState((byte) 4);
                        resetTimers(System.currentTimeMillis());
                    }
                }
            }
        } else if (MatchCanvas.isSetPieceState()) {
            // At a set piece the holder waits 2000 ms in states 80 or 90, passes strongly to an
            // assigned teammate, then locks itself for two seconds.
            if ((ball.getOwner() == getOwner()) && (ball.getTargetIndex() == getIndex())) {
                if (((MatchCanvas.instance.getState() == 80) || (MatchCanvas.instance.getState() == 90))
                        && (MatchCanvas.instance.getStateElapsed() > 2000L)) {
                    setMoveVector(ball.getPosX() <= 0 ? 1 : -1, 0, 0);
                    team.assignPassTarget(getIndex());
                    pass(ball, true);
                    setMoveVector(ball.getPosX() <= 128 ? 1 : -1, 0, 0);
                    setPhase((byte) 3);
                }
            }
        } else if (getState() != 2) {
            // The nearest player chases a loose piece or challenges an opponent holder, unless
            // that holder is index 10.
            if ((getIndex() == nearest)
                    && ((ball.getOwner() == -1) || (ball.getOwner() != getOwner() && ball.getTargetIndex() != 10))) {
                if (ball.getOwner() == -1) {
                    moveTowardPoint(ball.getPosX(), ball.getPosY());
                } else if ((distanceSq < 655) && SoccerCanvas.randomIndex(9 + 1) < 3) {
                    int dx = ball.getPosX() - getPosX();
                    int dy = ball.getPosY() - getPosY();
                    if (Math.abs(dx) <= 10) {
                        dx = 0;
                    }
                    if (Math.abs(dy) <= 10) {
                        dy = 0;
                    }
                    setMoveVector(dx, dy, 0);
                    setState((byte) 2);
                } else {
                    moveTowardPoint(ball.getPosX(), ball.getPosY());
                }
            } else {
                // Ranks with ones digit 0 attack the goal; digits 1 and 3 carry forward or pass;
                // other ranks do nothing here.
                switch (getRank()) {
                    case 0:
                    case 10:
                    case 20:
                    case 30:
                    case 40:
                        if (ball.getOwner() == getOwner()) {
                            if (ball.getTargetIndex() == getIndex()) {
                                setMoveVector(0, MatchCanvas.instance.homeSide == getOwner() ? -1 : 1, 0);
                                setState((byte) 1);
                                // Distance to the goal end this side attacks: home attacks toward
                                // y 0, the other side toward 348.
                                int distFromGoal = getOwner() == MatchCanvas.instance.homeSide ? getPosY()
                                        : 348 - getPosY();
                                // Within 43 units, wide players cut inside and players near a post
                                // shoot across goal. E.g. x 80 gives 96-80=16, plus 72 when the
                                // draw is non-zero.
                                if (distFromGoal < 43) {
                                    if (getPosX() < 64) {
                                        setMoveVector(1, 0, 0);
                                        setState((byte) 1);
                                    } else if (getPosX() > 192) {
                                        setMoveVector(-1, 0, 0);
                                        setState((byte) 1);
                                    } else if (getPosX() < 96) {
                                        shoot(ball,
                                                96 - ball.getPosX() + (SoccerCanvas.randomIndex(3 + 1) > 0 ? 1 : 0) * 72,
                                                getDy() * Math.abs(distFromGoal), true);
                                    } else if (getPosX() > 160) {
                                        shoot(ball,
                                                160 - ball.getPosX() - (SoccerCanvas.randomIndex(3 + 1) > 0 ? 1 : 0)
                                                        * 68,
                                                getDy() * Math.abs(distFromGoal), true);
                                    } else {
                                        // When the opposing keeper is within 10 units on x, a
                                        // central player within 21 of x 128 dribbles sideways;
                                        // farther out it shoots toward 102 or 154.
                                        boolean isClose = (Math
                                                .abs(opp.getPlayer((byte) 10).getPosX() - getPosX()) < 10);
                                        if (isClose) {
                                            if (Math.abs(getPosX() - 128) < 21) {
                                                setMoveVector(getPosX() - 128 == 0 ? 1 : getPosX() - 128, 0, 0);
                                                setState((byte) 1);
                                            } else {
                                                shoot(ball,
                                                        (ball.getPosX() > 128 ? 102 : 154) - getPosX(),
                                                        (getPosY() - 174 > 0 ? 348 : 0) - getPosY(), true);
                                            }
                                        } else {
                                            shoot(ball, getDx(), getDy(), true);
                                        }

                                    }
                                }
                            } else {
                                // Teammates without the piece take attacking slots via formation
                                // 2; without possession they take defensive formation 0 slots.
                                moveTowardPoint(spacingX((byte) 2), spacingY((byte) 2));
                            }
                        } else {
                            moveTowardPoint(spacingX((byte) 0), spacingY((byte) 0));
                        }
                        break;

                    case 1:
                    case 11:
                    case 21:
                    case 31:
                    case 41:
                    case 3:
                    case 13:
                    case 23:
                    case 33:
                    case 43:

                        if (ball.getOwner() == getOwner()) {
                            if (ball.getTargetIndex() == getIndex()) {
                                // The holder runs to its attacking slot while that slot is farther
                                // upfield, then passes strongly.
                                int y = spacingY((byte) 2);
                                boolean reposition = false;
                                if (getOwner() == MatchCanvas.instance.homeSide) {
                                    if (y < getPosY()) {
                                        reposition = true;
                                    }
                                } else if (y > getPosY()) {
                                    reposition = true;
                                }
                                if (reposition) {
                                    setMoveVector(dampen(spacingX((byte) 2) - getPosX()), y - getPosY(), 0);
                                    setState((byte) 1);
                                } else {
                                    pass(ball, true);
                                }
                            } else {
                                moveTowardPoint(spacingX((byte) 2), spacingY((byte) 2));
                            }
                        } else if (distanceSq < 4096) {
                            moveTowardPoint(ball.getPosX(), ball.getPosY());
                        } else {
                            moveTowardPoint(spacingX((byte) 0), spacingY((byte) 0));
                        }
                        break;
                    default:
                        break;

                }
            }
        }
    }

}
