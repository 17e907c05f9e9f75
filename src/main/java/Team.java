/*
 * Models one side of a match. It holds eleven Piece objects on the field, a roster of twelve names
 * with five stat bytes each from data.bin, and country names, ratings and stats read once from
 * country.bin. The chosen formation code drives layoutPlayers, which gives each piece a rank that
 * positionName turns into a label. Changing the formation or assigning a roster entry runs it
 * again. Sprite strips live mostly in static fields shared by all instances, and release clears
 * them. findNearestPlayer and assignPassTarget only read each piece's distanceSq, so applyToAll
 * must run first against the reference piece.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class Team {

    // Each nibble, lowest first, is the number of outfield players in one line.
    public static final short[] formations = {
            16435,
            12370,
            12355,
            20545,
            20530,
            16465,
            16450,
    };

    private static String[] countryNames;
    private static byte[] countryRatings;
    private static byte[][] countryStats;
    private String[] playerNames;
    /**
     * Twelve roster rows of five bytes; assignPlayer copies the first three into a piece.
     */
    public byte[][] playerStats;
    private byte teamId;
    private byte jersey;
    private byte formationIndex;
    private byte score;
    private Piece[] players;
    private byte nearestPlayer;
    public Image portrait;
    public static Image headImage;
    public Image bodyImage;
    public Image slideImage;
    public Image keeperImage;
    private static Image[] bodyImages;
    public static byte headWidth;
    public static byte headHeight;
    public static byte bodyWidth;
    public static byte bodyHeight;
    public byte slideWidth;
    public byte slideHeight;
    public byte keeperWidth;
    public byte keeperHeight;

    Team(boolean homeTeam) {
        this.score = 0;
        this.teamId = -1;
        this.formationIndex = 0;

		this.players = new Piece[11];
        for (int i = 0; i < 11; i++) {
			this.players[i] = new Piece((byte)0, 0, 0, 0, true);
            this.players[i].team = this;
            // Home pieces get owner 1, away pieces 0; the pieces must exist before layoutPlayers
            // sets their ranks.
            this.players[i].setOwner((byte)(homeTeam ? 1 : 0));
        }

		layoutPlayers();

        if (countryNames == null) {
            loadCountries();
        }
        // Shared by all teams and loaded only while the static array is empty; each body strip has
        // 18 frames.
        if (bodyImages == null) {
			bodyImages = new Image[3];
            for (byte b = 0; b < bodyImages.length; b++){
                bodyImages[b] = SoccerMIDlet.loadImage("/body_" + b + ".png");
            }
			bodyWidth = (byte)(bodyImages[0].getWidth() / 18);
            bodyHeight = (byte)bodyImages[0].getHeight();
        }

		loadHead();
        // Writes palette slot 0 of SoccerCanvas.shirtColors and loads this team's images.
        setJersey((byte)0, (byte)0, true);
    }

    public static void loadCountries() {
        if (countryNames == null) {
			countryNames = new String[33];
            countryRatings = new byte[33];
            countryStats = new byte[33][3];
			try {
				// The file holds a UTF string of 33 comma-separated names, then four bytes per
				// country: a rating and three stats. The last name has no trailing comma, so the
				// end of the string bounds it.
				DataInputStream dis = new DataInputStream(SoccerMIDlet.instance.getClass().getResourceAsStream("/country.bin"));
				String countryData = dis.readUTF();
                int offset = 0;
                int commaIndex = 0;
                for (int i = 0; i < 33; i++) {
					commaIndex = countryData.indexOf(",", offset);
                    if (commaIndex == -1){
                        commaIndex = countryData.length();
                    }

					countryNames[i] = countryData.substring(offset, commaIndex);
                    offset = commaIndex + 1;
                    countryRatings[i] = dis.readByte();
                    countryStats[i][0] = dis.readByte();
                    countryStats[i][1] = dis.readByte();
                    countryStats[i][2] = dis.readByte();
                }
				dis.close();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void loadHead() {
        if (headImage == null) {
			headImage = SoccerMIDlet.loadImage("/head.png");
            // The head strip is a grid of 12 columns by 2 rows.
            headWidth = (byte)(headImage.getWidth() / 12);
            headHeight = (byte)(headImage.getHeight() / 2);
        }
    }

    /**
     * After this, loadHead and the constructor reload the static strips, but loadTeamImages cannot
     * run until bodyImages is loaded again.
     */
    public void release() {
		this.players = null;
        headImage = null;
        this.bodyImage = null;
        this.slideImage = null;
        this.keeperImage = null;
        bodyImages = null;
    }

    public void loadTeamImages() {
        // setJersey keeps jersey in 0..2, so it indexes bodyImages directly; slide strips have 16
        // frames and keeper strips 10.
        this.bodyImage = bodyImages[this.jersey];
        this.slideImage = SoccerMIDlet.loadImage("/slide_" + this.jersey + ".png");
        this.slideWidth = (byte)(this.slideImage.getWidth() / 16);
        this.slideHeight = (byte)this.slideImage.getHeight();

		this.keeperImage = SoccerMIDlet.loadImage("/keeper.png");
        this.keeperWidth = (byte)(this.keeperImage.getWidth() / 10);
        this.keeperHeight = (byte)this.keeperImage.getHeight();
    }

    public void setPortrait(Image portrait) {
        this.portrait = portrait;
    }

    public static String positionName(byte rank) {
        String[] lanePrefixes = { "L", "M", "M", "M", "R" };
        String[] lineSuffixes = { "F", "C", "C", "B" };
        // rank / 10 picks the lane and rank % 10 the line, so 41 gives RC. Rank 70 is handled
        // first because 70 / 10 falls past the lane table.
        if (rank == 70) {
            return "GK";
        }
        return lanePrefixes[rank / 10] + lineSuffixes[rank % 10];
    }

    public static byte getCountryStat(byte index, byte stat) {
        byte actualIndex = index;
        // With rcEnabled, index 5 maps to entry 32; getCountryName and loadTeam do the same so all
        // three agree.
        if ((SettingsStore.rcEnabled) && (actualIndex == 5)) {
            actualIndex = 32;
        }
        return countryStats[actualIndex][stat];
    }

    public static String getCountryName(byte index) {
        byte actualIndex = index;
        if ((SettingsStore.rcEnabled) && (actualIndex == 5)) {
            actualIndex = 32;
        }
        return countryNames[actualIndex];
    }

    public void loadTeam(byte index) {
        byte actualIndex = index;
        if ((SettingsStore.rcEnabled) && (actualIndex == 5)) {
            actualIndex = 32;
        }
        this.teamId = actualIndex;

		this.playerNames = new String[12];
        this.playerStats = new byte[12][5];
        System.gc();

		try {
			// The file holds a UTF string of names, 12 per team and comma-separated, then 5 stat
			// bytes per player, 60 per team, in the same order.
			DataInputStream dis = new DataInputStream(SoccerMIDlet.instance.getClass().getResourceAsStream("/data.bin"));
			String teamData = dis.readUTF();
		    int offset = 0;
			int commaIndex = 0;

			// Earlier teams are skipped in both parts: 12 commas in the string and 60 bytes in the
			// stream. For index 2 that is 24 names and 120 bytes.
			for (int teamIdx = 0; teamIdx < actualIndex; teamIdx++) {
				for (int playerIdx = 0; playerIdx < 12; playerIdx++){
					offset = teamData.indexOf(",", offset) + 1;
                }
                dis.skip(60L);
            }
            for (int i = 0; i < 12; i++) {
				commaIndex = teamData.indexOf(",", offset);
                if (commaIndex == -1){
                    commaIndex = teamData.length();
               }

				this.playerNames[i] = teamData.substring(offset, commaIndex);
                for (int j = 0; j < 5; j++) {
					this.playerStats[i][j] = dis.readByte();
                }

				offset = commaIndex + 1;
            }
            // Roster entries 0 to 10 go to pieces 0 to 10; entry 11 is given to no piece here.
            for (byte b = 0; b < 11; b++){
                assignPlayer(b, b);
            }
            dis.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setTeamId(byte id) {
        this.teamId = id;
    }

    public void assignPlayer(byte index, byte playerId) {
        byte actualPlayerId = playerId;
        // Ids wrap so callers can cycle through the roster: -1 becomes 11 and 12 becomes 0.
        if (actualPlayerId < 0) {
            actualPlayerId = 11;
        }
        else if (actualPlayerId >= 12){
            actualPlayerId = 0;
         }
        this.players[index].setPlayerId(actualPlayerId);
        this.players[index].setIndex(index);
        this.players[index].setStats(this.playerStats[actualPlayerId][0], this.playerStats[actualPlayerId][1], this.playerStats[actualPlayerId][2]);
        layoutPlayers();
    }

    public byte getPlayerSlot(byte index) {
        return this.players[index].getPlayerId();
    }

    public boolean hasValidFormation() {
		boolean[] free = new boolean[12];
        boolean isValid = true;
        for (byte i = 0; i < 12; i++){
            free[i] = true;
         }


		for (byte i = 0; i < 11; i++) {
			byte playerSlot = this.players[i].getPlayerId();
            // Valid only if all eleven ids lie in 0..11 and none repeats; the first failure ends
            // the scan.
            if ((playerSlot < 0) || (playerSlot >= 12) || (!free[playerSlot])) {
                isValid = false;
                break;
            }
			free[playerSlot] = false;
         }

		return isValid;
    }

    public byte getTeamId() {
        return this.teamId;
    }

    public void setJersey(byte jerseyId, byte paletteIndex, boolean reloadImages) {
        byte actualJersey = jerseyId;
        // Jersey ids wrap: -1 becomes 2 and 3 becomes 0. With reloadImages false, only the choice
        // is recorded.
        if (actualJersey < 0) {
            actualJersey = 2;
        } else if (actualJersey >= 3){
            actualJersey = 0;
         }
        this.jersey = actualJersey;
        SoccerCanvas.shirtColors[paletteIndex] = actualJersey;
        if (reloadImages){
            loadTeamImages();
         }
    }

    public byte getJersey() {
        return this.jersey;
    }

    public Piece getPlayer(byte index) {
        return this.players[index];
    }

    public Image getPortrait() {
        return this.portrait;
    }

    public String getPlayerName(byte index) {
        return this.playerNames[this.players[index].getPlayerId()];
    }

    public byte getScore() {
        return this.score;
    }

    public void setScore(byte score) {
        this.score = score;
    }

    public int getSpriteHeight(byte index) {
        // Slot 10 uses the keeper strip; every other slot stacks a head on a body.
        if (index == 10) {
            return this.keeperHeight;
        }
        return headHeight + bodyHeight;
    }

    public int getSpriteWidth(byte index) {
        if (index == 10) {
            return this.keeperWidth;
        }
        return bodyWidth;
    }

    public void drawPlayer(Graphics g, byte index, int x, int y) {
        // With index -1, the first head and body frames are drawn with no piece, using (x, y) as
        // the bottom centre. Afterwards the clip is reset to 128 by 116.
        if (index == -1) {
            g.setClip(x - headWidth / 2, y - bodyHeight - headHeight, headWidth, headHeight);
            g.drawImage(headImage, x - headWidth / 2, y - bodyHeight - headHeight, 20);
            g.setClip(x - bodyWidth / 2, y - bodyHeight, bodyWidth, bodyHeight);
			g.drawImage(this.bodyImage, x - bodyWidth / 2, y - bodyHeight, 20);
        } else {
			this.players[index].draw(g, x, y);
        }
		g.setClip(0, 0, 128, 116);
    }

    public short getFormationCode() {
        return formations[this.formationIndex];
    }

    // A rank is lane * 10 + line; the goalkeeper gets 70.
    private void layoutPlayers() {
        byte currentFormationIndex = this.formationIndex;
        byte line = 0;
        byte position = 0;
        for (short formationComponent = formations[currentFormationIndex]; formationComponent > 0; formationComponent >>= 4){
            byte count = (byte)(formationComponent & 0xF);
            switch (count) {
                case 1:
                    this.players[position].setRank((byte)(20 + line));
                    break;
                case 3:
                case 5:
                    this.players[(position + count / 2)].setRank((byte)(20 + line));
                case 4:
                    if (count > 3) {
                        this.players[(position + 1)].setRank((byte)(10 + line));
                        this.players[(position + count - 2)].setRank((byte)(30 + line));
                    }
                case 2:
                    this.players[position].setRank(line);
                    this.players[(position + count - 1)].setRank((byte)(40 + line));
            }
            // A count of 0 or above 5 sets no rank, but position and line still advance.
            position = (byte)(count + position);
            line = (byte)(line + 1);
         }

		// The piece after the last outfield line becomes goalkeeper; the loop ends once the
		// remaining code is 0.
		this.players[position].setRank((byte)70);
    }

    public void prevFormation() {
        // Both directions wrap around the formations table.
        this.formationIndex = (byte)(this.formationIndex - 1);
        if (this.formationIndex < 0) {
            this.formationIndex = (byte)(formations.length - 1);
        }
        layoutPlayers();
    }

    public void nextFormation() {
        this.formationIndex = (byte)(this.formationIndex + 1);
        if (this.formationIndex >= formations.length) {
            this.formationIndex = 0;
        }
        layoutPlayers();
    }

    public void setKickoffPositions() {
        // Every piece is reset and sent toward formation 0 with the instant flag.
        for (int i = 0; i < 11; i++) {
			this.players[i].setPhase((byte)0);
            this.players[i].setState((byte)0);
            this.players[i].moveToward((byte)0, true);
        }
		// Only the team whose id matches MatchCanvas's active team gets pieces 0 and 1 on the
		// kickoff spots. Piece 1's spot depends on whether the active team is the home side.
		if (getTeamId() == MatchCanvas.instance.getTeam(MatchCanvas.instance.activeTeam).getTeamId()) {
			this.players[0].setPosition(128, 174, 0);
            if (MatchCanvas.instance.activeTeam == MatchCanvas.instance.homeSide){
                this.players[1].setPosition(140, 191, 0);
            } else {
                this.players[1].setPosition(115, 156, 0);
             }
         }
    }

    public void setCornerSetup() {
        // side is 0 for MatchCanvas team 0, otherwise 1. The sign below is +1 when side equals
        // homeSide, else -1.
        byte side = (byte)(MatchCanvas.instance.getTeam((byte)0).getTeamId() == getTeamId() ? 0 : 1);
        for (byte b = 0; b < 10; b++) {
			// Outfield pieces line up at x = 0, -20 ... -180 on y = 174 plus 20 times the sign,
			// and head for x = 153.
			this.players[b].setPosition(-(b * 20), 174 + (20 * (side == MatchCanvas.instance.homeSide ? 1 : -1)), 0);
            this.players[b].setMoveVector(0, (byte)(side == MatchCanvas.instance.homeSide ? -1 : 1), 0);
            this.players[b].setTarget(153, 174 + (20 * (side == MatchCanvas.instance.homeSide ? 1 : -1)));
            this.players[b].setState((byte)1);
         }

		// The keeper stands at y = 348 times the sign.
		this.players[10].setPosition(128, (side == MatchCanvas.instance.homeSide ? 1 : -1) * 348, 0);
        this.players[10].setMoveVector(0, (byte)(side == MatchCanvas.instance.homeSide ? -1 : 1), 0);
        // Restarts every piece's timers from the current time.
        updateAll();
    }

    public void setPlayerActions(byte formation, boolean instant) {
        // Only the ten outfield pieces get the new action; piece 10 is left as it is.
        for (byte b = 0; b < 10; b++) {
			this.players[b].moveToward(formation, instant);
            this.players[b].setState((byte)1);
         }
    }

    public void updateAll() {
		for (byte b = 0; b < 11; b++){
			this.players[b].resetTimers(System.currentTimeMillis());
        }
    }

    public boolean allStill() {
		boolean allStopped = true;
        for (byte b = 0; b < 11; b++) {
			if (this.players[b].getPhase() != 0) {
                allStopped = false;
                break;
            }
        }
        return allStopped;
    }

    public byte findNearestPlayer(byte index) {
        this.nearestPlayer = -1;
        int minDistance = -1;
        for (byte i = 0; i < 11; i++) {
			// Skips index itself. -1 means no distance taken yet; a later piece replaces the best
			// only when strictly closer, so ties keep the lower index.
			if ((i != index) && ((this.players[i].distanceSq < minDistance) || (minDistance == -1))) {
				minDistance = this.players[i].distanceSq;
				this.nearestPlayer = i;
			}
         }

		return this.nearestPlayer;
    }

    public byte getNearestPlayer() {
        return this.nearestPlayer;
    }

    public void assignPassTarget(byte playerIndex) {
        byte currentBest = -1;
        int currentBestDist = -1;
        for (byte i = 0; i < 11; i++) {
			byte deltaX = Piece.sign(this.players[i].getPosX() - this.players[playerIndex].getPosX());
            byte deltaY = Piece.sign(this.players[i].getPosY() - this.players[playerIndex].getPosY());
            // A teammate qualifies when its direction from the passer matches the passer's dx or
            // dy on a non-zero axis, or when it is level on one axis and matches on the other. For
            // a passer with dx = 1 and dy = 0, a teammate to the right qualifies. The closest by
            // distanceSq wins, and -1 is stored if none qualifies.
            if ((i != playerIndex) && ((((deltaX != 0) && (deltaX == this.players[playerIndex].getDx())) || ((deltaY != 0) && (deltaY == this.players[playerIndex].getDy()))) || (((deltaX == 0) && (deltaY == this.players[playerIndex].getDy())) || ((deltaY == 0) && (deltaX == this.players[playerIndex].getDx())))) && (
				(currentBestDist == -1) || (this.players[i].distanceSq < currentBestDist))) {
				currentBest = i;
				currentBestDist = this.players[i].distanceSq;
			}
         }

		this.players[playerIndex].setPassTarget(currentBest);
    }

    public void applyToAll(Piece target) {
        for (byte b = 0; b < 11; b++){
			this.players[b].measureDistance(target);
        }
    }
}
