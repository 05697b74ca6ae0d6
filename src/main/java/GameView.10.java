/*
 * Runs two mini-games and their menus on a 128x160 GameCanvas, keeping all state in static fields
 * that its methods share. loadLevel turns level bytes into a list of wall segments, and
 * rotateSegments turns that maze a quarter turn at a time while computeSnap drops the ball onto
 * the nearest floor below it. drawBoard then paints the walls, hole and ball around the screen
 * point (64,85). initEnemies gives each monster a jump path and picks a one-based leader;
 * updateGame checks the digit the player enters against that leader, and renderGame moves and
 * animates the monsters. So loadLevel must run before the maze methods, and initEnemies before
 * updateGame and renderGame.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

public final class GameView extends GameCanvas implements Runnable {
	/**
	 * Index into fonts of the sprite set that holds the hole, ball and ball-effect frames used by
	 * drawBoard.
	 */
	private static final int SPRITE_CHARACTER = 26;
	public static final int STATE_GAMEOVER = 3;

	static Graphics graphics = null;
	private static long startTime;
	public static GloftBRC3 engine;
	private static long timer;
	private static boolean loaded = false;
	private static boolean changeState;
	private static boolean flashing2;
	private static long animTick2;
	private static int selectedIndex2 = -1;
	private static String titleDialog = "";
	private static int[][] menuLayout;
	private static int[] menuValues;
	private static int jumpGap = 40;
	private static int fixedScale = 4096;
	private static int menuIndex;
	private static boolean dirty;
	private static int subState;
	public static int levelIndex2;
	private static int state;
	private static int clockPhase;
	private static int clockFlag;
	private static long animTick;
	private static int[] buttonValues;
	private static int[][] animFrames;
	private static int[] animDefault;
	private static int[] bannerPositions;
	private static int animOffset;
	private static int levelIndex;
	private static int[][] buttonLayout;
	private static int[] layoutValues;
	private static int currentValue;
	private static String labelText;
	private static int cursor;
	private static int maxEntries;
	private static int enteredValue;
	private static int[] keyBuffer;
	private static int attempts;
	private static int cursorIndex;
	private static boolean showHints;
	private static boolean hitFlagC;
	public static int score;
	public static int bufferIndex;
	private static int fadeStep;
	private static int deathCount;
	private static String currentText;
	/**
	 * Each entry is laid out as cols, rows, then rows*cols grid characters, then ball and target
	 * cells as column/row pairs.
	 */
	private static byte[][] levelBytes;
	/**
	 * Segments stored as {x1, y1, x2, y2}; the four border segments take the first slots, so a
	 * grid may add at most 28 more before the fixed capacity of 32 is exceeded.
	 */
	private static int[][] frameTable2;
	private static int segmentCount;
	private static int ballX2;
	private static int ballY2;
	private static int targetX2;
	private static int targetY2;
	private static int focusIndex;
	private static int rotation;
	private static int nextY;
	private static int scrollIndex;
	private static boolean highlight;
	private static int angle2;
	/**
	 * Per-level monster settings, read by initEnemies as count, START_X, low slot, high slot and
	 * move speed.
	 */
	private static int[][] animRows;
	/**
	 * Per-monster row: [0] fixed-point x, [1] path step of -1 or 1, [2] variant 0 or 1, [3] own
	 * index, [4] path position, [5] x velocity, [6] animation state (-1 once gone), [7] animation
	 * tick, [8] distinct type 0..8.
	 */
	private static int[][] animCols;
	private static int[][] animFrames2;
	private static int direction;
	private static int leaderIndex;
	private static int targetNumber;
	private static int phaseCounter;
	private static int[][] creditsLayout;
	private static int[] creditsValues;
	private static int cameraX;
	private static int cameraY;
	private static int clipW;
	private static int clipH;
	private static int[] keyCodeMap;
	private static int keyEvents;
	private static byte[] keyDown;
	private static byte[] keyHeld;
	private static int lastKeyCode;
	public static Sprite[] fonts;
	private static int currentOption;
	public static int currentState;
	private static int inputType;
	private static int[] channelTimes;
	private static long[] timers;
	private static int currentSlot2;
	private static int labelOffset;
	private static byte[] saveData;
	private static boolean cheatEnabled;

	/**
	 * Rerolls the level number while it equals the one last loaded (focusIndex). With cheatEnabled
	 * it steps through selectedIndex2 instead of choosing at random.
	 */
	private static void loadLevel(int level) {
		int temp = level;
		while (temp == focusIndex) {
			temp = RandomUtil.randomInt(0, 8) + level;
		}
		if (cheatEnabled) {
			if (clockFlag != -1) {
				selectedIndex2++;
			}
			temp = selectedIndex2;
		}
		byte level2[] = levelBytes[temp];
		focusIndex = temp;
		frameTable2 = new int[32][4];
		segmentCount = 0;
		int offset = 0;
		int cols = (int) level2[offset];
		int rows = (int) level2[offset + 1];
		offset += 2;
		// Only cols sets the frame size, so the border is square: cols=9 gives half=4 and walls
		// from -48 to 48.
		int half = cols >> 1;
		int leftX = (-half) * 12;
		int rightX = half * 12;
		int topX = (-half) * 12;
		int bottomX = half * 12;
		frameTable2[segmentCount] = new int[] { leftX, topX, rightX, topX };
		segmentCount++;
		frameTable2[segmentCount] = new int[] { leftX, topX, leftX, bottomX };
		segmentCount++;
		frameTable2[segmentCount] = new int[] { leftX, bottomX, rightX, bottomX };
		segmentCount++;
		frameTable2[segmentCount] = new int[] { rightX, topX, rightX, bottomX };
		segmentCount++;
		for (int r = 0; r < rows; r++) {
			for (int c = 0; c < cols; c++) {
				char t = (char) level2[offset++];
				int x, y;
				boolean segX = false;
				boolean segY = false;
				// '+' adds a wall on the cell's top edge and one on its left edge, '-' adds only
				// the top one and '|' only the left one.
				if (t == '+') {
					segX = true;
					segY = true;
				} else if (t == '-') {
					segX = true;
				} else if (t == '|') {
					segY = true;
				}
				// Walls on the outer rows and columns are dropped, because the border segments
				// already cover them.
				if (r == 0 || r == rows - 1) {
					segX = false;
				}
				if (c == 0 || c == cols - 1) {
					segY = false;
				}
				if (segX) {
					x = (c - half) * 12;
					y = (r - half) * 12;
					frameTable2[segmentCount] = new int[] { x, y, x + 12, y };
					segmentCount++;
				}
				if (segY) {
					x = (c - half) * 12;
					y = (r - half) * 12;
					frameTable2[segmentCount] = new int[] { x, y, x, y + 12 };
					segmentCount++;
				}
			}
		}
		// Cells are turned into the centre of a 12-pixel cell: column 4 with half=4 gives 0*12+6 =
		// 6.
		ballX2 = (level2[offset++] - half) * 12 + 6;
		ballY2 = (level2[offset++] - half) * 12 + 6;
		targetX2 = (level2[offset++] - half) * 12 + 6;
		targetY2 = (level2[offset++] - half) * 12 + 6;
		state = 0;
		// Drops the ball onto its floor before any rotation, so the puzzle starts from a resting
		// position.
		computeSnap();
		ballY2 = nextY;
		int r2 = RandomUtil.randomInt(0, 3);
		// Level index 37 is never turned at random. Other levels get r2 quarter turns, then up to
		// 5 more while the ball rests on the target, so the puzzle does not start already solved.
		if (levelIndex2 != 37) {
			for (int x1 = 0; x1 < r2; x1++) {
				rotation = 1;
				rotateSegments();
				computeSnap();
				ballY2 = nextY;
			}
			for (int x1 = 0; ballY2 == targetY2 && ballX2 == targetX2 && x1 < 5; x1++) {
				rotation = 1;
				rotateSegments();
				computeSnap();
				ballY2 = nextY;
			}
		}
		angle2 = 0;
		rotation = 0;
		animTick = 0L;
	}

	/**
	 * rotation 1 maps (x,y) to (-y,x), so (12,0) becomes (0,12); -1 is the inverse turn. Walls,
	 * ball and target all turn about the origin, which keeps them lined up. Any other value leaves
	 * every point as it is.
	 */
	private static void rotateSegments() {
		for (int i = 0; i < segmentCount; i++) {
			int x1;
			int y1;
			if (rotation == 1) {
				x1 = frameTable2[i][0];
				y1 = frameTable2[i][1];
				frameTable2[i][0] = -y1;
				frameTable2[i][1] = x1;
				x1 = frameTable2[i][2];
				y1 = frameTable2[i][3];
				frameTable2[i][2] = -y1;
				frameTable2[i][3] = x1;
			}
			if (rotation == -1) {
				x1 = frameTable2[i][0];
				y1 = frameTable2[i][1];
				frameTable2[i][0] = y1;
				frameTable2[i][1] = -x1;
				x1 = frameTable2[i][2];
				y1 = frameTable2[i][3];
				frameTable2[i][2] = y1;
				frameTable2[i][3] = -x1;
			}
		}
		int x2 = ballX2;
		int y2 = ballY2;
		if (rotation == 1) {
			ballX2 = -y2;
			ballY2 = x2;
		}
		if (rotation == -1) {
			ballX2 = y2;
			ballY2 = -x2;
		}
		x2 = targetX2;
		y2 = targetY2;
		if (rotation == 1) {
			targetX2 = -y2;
			targetY2 = x2;
		}
		if (rotation == -1) {
			targetX2 = y2;
			targetY2 = -x2;
		}
		// Clears the drawing angle, since the points now hold the turned coordinates and would
		// otherwise be turned twice when drawn.
		angle2 = 0;
	}

	/**
	 * Looks for the nearest horizontal wall strictly below the ball whose x range contains ballX2,
	 * then stores a resting y in nextY. With the ball at x=6 and a floor at y=48 the result is
	 * 48-6=42, which is already a multiple of 6.
	 */
	private static void computeSnap() {
		nextY = Integer.MAX_VALUE;
		for (int i = 0; i < segmentCount; i++) {
			if (frameTable2[i][1] == frameTable2[i][3] && frameTable2[i][1] > ballY2
					&& frameTable2[i][1] < nextY && RandomUtil.isBetween(ballX2, frameTable2[i][0],
							frameTable2[i][2])) {
				nextY = frameTable2[i][1];
			}
		}
		// Integer division truncates toward zero, so a floor at -12 gives -18. If no floor is
		// found, nextY stays close to Integer.MAX_VALUE.
		nextY -= 6;
		nextY = (int) (nextY / 6) * 6;
		scrollIndex = 0;
	}

	/**
	 * Coordinates are relative to the maze centre and are shifted by (64,85) onto the screen;
	 * while angle2 is non-zero every point is first turned by RandomUtil.rotatePoint.
	 */
	private static void drawBoard() {
		graphics.setColor(64);
		int x1;
		int x2;
		int y1;
		int y2;
		int[] point = new int[2];
		for (int i = 0; i < segmentCount; i++) {
			x1 = frameTable2[i][0];
			y1 = frameTable2[i][1];
			if (angle2 != 0) {
				RandomUtil.rotatePoint(x1, y1, angle2, point);
				x1 = point[0];
				y1 = point[1];
			}
			x2 = frameTable2[i][2];
			y2 = frameTable2[i][3];
			if (angle2 != 0) {
				RandomUtil.rotatePoint(x2, y2, angle2, point);
				x2 = point[0];
				y2 = point[1];
			}
			// Walls are three pixels thick, drawn as lines at -1, 0 and +1 across them. Whether a
			// wall counts as vertical or horizontal is taken from the stored points, not the drawn
			// ones.
			if (frameTable2[i][0] == frameTable2[i][2]) {
				for (int j = -1; j <= 1; j++) {
					graphics.drawLine(x1 + 64 + j, y1 + 85, x2 + 64 + j, y2 + 85);
				}
			}
			if (frameTable2[i][1] == frameTable2[i][3]) {
				for (int j = -1; j <= 1; j++) {
					graphics.drawLine(x1 + 64, y1 + 85 + j, x2 + 64, y2 + 85 + j);
				}
			}
		}
		x1 = targetX2;
		y1 = targetY2;
		if (angle2 != 0) {
			RandomUtil.rotatePoint(x1, y1, angle2, point);
			x1 = point[0];
			y1 = point[1];
		}
		x1 += 64;
		y1 += 85;
		int HOLE_INDEX = 0;
		drawSprite(SPRITE_CHARACTER, HOLE_INDEX, x1, y1);
		x2 = ballX2;
		y2 = ballY2;
		if (angle2 != 0) {
			RandomUtil.rotatePoint(x2, y2, angle2, point);
			x2 = point[0];
			y2 = point[1];
		}
		x2 += 64;
		y2 += 85;
		int BALL_INDEX = 1;
		// After game over the ball shows frames 9 upward, going by channelTimes and capped at 14.
		// While highlight is set it shows frames 2..6, and reaching 6 clears highlight.
		if (state == STATE_GAMEOVER) {
			int f = 9 + channelTimes[currentSlot2];
			if (f >= 14) {
				f = 14;
			}
			drawSprite(SPRITE_CHARACTER, f, x2, y2);
		} else {
			if (highlight) {
				int f = 2 + channelTimes[currentSlot2];
				if (f >= 6) {
					f = 6;
					highlight = false;
				}
				drawSprite(SPRITE_CHARACTER, f, x2, y2);
			} else {
				drawSprite(SPRITE_CHARACTER, BALL_INDEX, x2, y2);
			}
		}
	}

	/**
	 * START_X sets the range of each monster's x velocity.
	 */
	private static void initEnemies() {
		animCols = new int[animRows[levelIndex2][0]][9];
		animFrames2 = new int[animRows[levelIndex2][0]][];
		if (levelIndex2 >= 25) {
			direction = RandomUtil.randomBetween(0, 1);
		} else {
			direction = 0;
		}
		int limitHigh = animRows[levelIndex2][3];
		final int AVERAGE_MONSTER_X_LOW = animRows[levelIndex2][2];
		final int START_X = animRows[levelIndex2][1];
		final int MOVE_SPEED = animRows[levelIndex2][4];
		final int MONSTER_COUNT = animRows[levelIndex2][0];
		int top;
		int mid;
		top = limitHigh;
		// Raises top so the slot range holds at least MONSTER_COUNT+1 values; the random pick
		// below needs enough free slots, or it never ends.
		if (limitHigh < AVERAGE_MONSTER_X_LOW + MONSTER_COUNT + 1) {
			top = AVERAGE_MONSTER_X_LOW + MONSTER_COUNT + 1;
		}
		int[] idx = new int[MONSTER_COUNT];
		int[] dd = new int[top + 2 - AVERAGE_MONSTER_X_LOW];
		// One random monster gets top+2, outside the slot range the others draw from. For
		// direction 0 that gives the largest starting speed, and for direction 1, where it is
		// negated, the smallest.
		int special = RandomUtil.randomBetween(0, MONSTER_COUNT - 1);
		for (int i = 0; i < MONSTER_COUNT; i++) {
			if (special == i) {
				if (direction == 0) {
					idx[i] = top + 2;
				} else {
					idx[i] = top + 2;
					idx[i] = -idx[i];
				}
				idx[i] = RandomUtil.toFixed(70 + idx[i]);
			} else {
				// dd marks the slot offsets already taken, so no two ordinary monsters share a
				// starting speed.
				do {
					mid = RandomUtil.randomBetween(0, dd.length - 3);
				} while (dd[mid] == 1);
				dd[mid] = 1;
				idx[i] = AVERAGE_MONSTER_X_LOW + mid;
				if (RandomUtil.randomBetween(0, 100) > 50) {
					idx[i] = -idx[i];
				}
				idx[i] = RandomUtil.toFixed(70 + idx[i]);
			}
		}
		for (int i = 0; i < idx.length; i++) {
			System.out.print(RandomUtil.fromFixed(idx[i]) + ",");
		}
		int[] monsterTypeUsed = new int[9];
		for (int i = 0; i < MONSTER_COUNT; i++) {
			animCols[i][0] = RandomUtil.toFixed(RandomUtil.randomBetween(20, 108));
			animCols[i][2] = (RandomUtil.randomBetween(0, 100) < 50 ? 0 : 1);
			animCols[i][3] = i;
			animCols[i][5] = RandomUtil.toFixed(RandomUtil.randomBetween(-START_X << 1, START_X + 1)) / 16;
			animCols[i][6] = 0;
			// Types must differ between monsters, so MONSTER_COUNT may be at most 9 or this loop
			// never ends.
			do {
				animCols[i][8] = RandomUtil.randomBetween(0, 8);
			} while (monsterTypeUsed[animCols[i][8]] == 1);
			monsterTypeUsed[animCols[i][8]] = 1;
		}
		leaderIndex = 0;
		int lder = 500;
		if (direction == 1) {
			lder = -100;
		}
		// lder starts above any reachable end height (500) for direction 0 and below it (-100) for
		// direction 1, so the first monster always sets it.
		for (int i = 0; i < MONSTER_COUNT; i++) {
			int[] path = new int[300];
			int ptr = 0;
			int y = 140;
			if (animCols[i][2] == 0) {
				y -= 12;
			} else {
				y -= 10;
			}
			// Starts the monster 12 or 10 pixels above y=140, depending on its variant. Each step
			// lowers idx by MOVE_SPEED in fixed point and raises y by idx/16, so the climb slows
			// down until idx is no longer positive.
			do {
				path[ptr] = y;
				idx[i] -= RandomUtil.toFixed(MOVE_SPEED) / 16;
				y -= RandomUtil.fromFixed(idx[i] / 16);
				ptr++;
			} while (idx[i] > 0);
			// The last computed step, taken once idx had dropped to zero or below, is not kept in
			// the path.
			animFrames2[i] = new int[ptr - 1];
			System.arraycopy(path, 0, animFrames2[i], 0, ptr - 1);
			int endY = animFrames2[i][(ptr - 2)] - (animCols[i][2] == 0 ? 12 : 10);
			// The leader is the monster whose jump ends highest for direction 0, or lowest for
			// direction 1.
			if (direction == 0) {
				if (endY < lder) {
					lder = endY;
					leaderIndex = i;
				}
			} else if (endY > lder) {
				lder = endY;
				leaderIndex = i;
			}
		}
		// leaderIndex is stored one-based, so every use below reads leaderIndex-1.
		leaderIndex++;
		for (int i = 0; i < MONSTER_COUNT; i++) {
			animCols[i][4] = RandomUtil.randomInt(0, animFrames2[i].length - 1);
			animCols[i][1] = (RandomUtil.randomInt(0, 100) < 50 ? -1 : 1);
		}
		animTick = 0L;
		phaseCounter = 0;
		targetNumber = -1;
	}

	/**
	 * hitFlagC starts a new round: the score is updated and the monsters are generated again.
	 */
	private static void updateGame() {
		if (hitFlagC) {
			updateScore();
			initEnemies();
			hitFlagC = false;
		}
		accumulateIdle();
		updateCooldown();
		// A digit is accepted only while no answer is shown, and only if some monster's type+1
		// equals it; otherwise targetNumber falls back to -1 and input is read again.
		if ((clockPhase == 0) && (targetNumber < 0)) {
			targetNumber = getKeyDigit();
			if (targetNumber > 0) {
				boolean ke = false;
				for (int i = 0; i < animCols.length; i++) {
					if (animCols[i][8] + 1 == targetNumber) {
						ke = true;
						break;
					}
				}
				if (!ke) {
					targetNumber = -1;
				}
			} else {
				targetNumber = -1;
			}
		}
		// The chosen monster gets state 3 unless it is the leader; the leader always gets state 2,
		// and phaseCounter starts at 100.
		if (targetNumber > 0 && phaseCounter == 0) {
			phaseCounter = 100;
			if (targetNumber != animCols[(leaderIndex - 1)][8] + 1) {
				for (int i = 0; i < animCols.length; i++) {
					if (animCols[i][8] + 1 == targetNumber) {
						animCols[i][6] = 3;
						animCols[i][7] = 0;
						break;
					}
				}
			}
			animCols[(leaderIndex - 1)][6] = 2;
			animCols[(leaderIndex - 1)][7] = 0;
		}
		// Every tenth tick the first monster still in play, and not in state 2, 3 or 8, is
		// switched to state 8. Once none is left, phaseCounter becomes -1.
		if (phaseCounter > 0) {
			for (int i = 0; i < animCols.length; i++) {
				if ((animCols[i][6] != 2) && (animCols[i][6] != 3)
						&& (animCols[i][6] != 8) && (animCols[i][6] >= 0)) {
					if ((phaseCounter - 100) % 10 == 0) {
						animCols[i][6] = 8;
						animCols[i][7] = 0;
					}
					if (i == animCols.length - 1 && animCols[i][6] == 8) {
						phaseCounter = -1;
					}
					break;
				}
				if (i == animCols.length - 1) {
					phaseCounter = -1;
				}
			}
			if (phaseCounter > 0) {
				phaseCounter++;
			}
		}
		// A negative phaseCounter marks the sequence as done, so clockPhase is set once: 1 if the
		// digit matches the leader's type+1, -1 if not.
		if (phaseCounter < 0 && clockPhase == 0) {
			if (targetNumber == animCols[(leaderIndex - 1)][8] + 1) {
				clockPhase = 1;
				playSound(11);
			} else {
				clockPhase = -1;
				playSound(11);
			}
		}
		if (checkTimeout()) {
			playSound(12);
		}
	}

	/**
	 * Only while showHints is set are the monsters moved, animated and drawn in this frame.
	 */
	private static void renderGame() {
		prepareFrame();
		fillColorRect(GameView.graphics, 0, 140, 128, 2, 16777215);
		if (showHints) {
			for (int i = 0; i < animCols.length; i++) {
				if (animCols[i][6] >= 0) {
					animCols[i][0] += animCols[i][5];
					// x bounces between 20 and 108 in fixed point by reversing its velocity at
					// either edge.
					if (animCols[i][0] <= RandomUtil.toFixed(20)) {
						animCols[i][0] = RandomUtil.toFixed(20);
						animCols[i][5] = (-animCols[i][5]);
					}
					if (animCols[i][0] >= RandomUtil.toFixed(108)) {
						animCols[i][0] = RandomUtil.toFixed(108);
						animCols[i][5] = (-animCols[i][5]);
					}
					int xPos = RandomUtil.fromFixed(animCols[i][0]);
					int yPos = animFrames2[i][animCols[i][4]];
					animCols[i][4] += animCols[i][1];
					// The path position moves back and forth, so each monster keeps rising and
					// falling along its stored heights.
					if (animCols[i][4] < 0) {
						animCols[i][1] = (-animCols[i][1]);
						animCols[i][4] = 1;
					}
					if (animCols[i][4] >= animFrames2[i].length) {
						animCols[i][1] = (-animCols[i][1]);
						animCols[i][4] = animFrames2[i].length - 2;
					}
					int frameA = animCols[i][6];
					int frameB = 10 + animCols[i][8];
					// Variant 1 monsters in state 3 or below use the animation 4 further on and
					// the overlay frame 9 further on.
					if ((animCols[i][2] == 1) && (animCols[i][6] <= 3)) {
						frameA += 4;
						frameB += 9;
					}
					int frameStart = fonts[15].getAnimFrame(frameA, animCols[i][7]);
					fonts[15].setPalette(255);
					GameView.graphics.setClip(0, 0, 128, 160);
					fonts[15].paintAnimFrame(GameView.graphics, frameA, frameStart, xPos, yPos, Sprite.flags[0]);
					if (animCols[i][6] != 8) {
						fonts[15].paintFrame(GameView.graphics, frameB, xPos, yPos, Sprite.flags[0]);
					}
					GameView.graphics.setClip(0, 0, 128, 160);
					animCols[i][7] = ((animCols[i][7] + 1) % fonts[15].getAnimLength(frameA));
					// Reaching path position 1 while climbing restarts animation 1, and tick 8 of
					// animation 1 returns the monster to state 0.
					if (animCols[i][6] <= 1) {
						if ((animCols[i][4] == 1) && (animCols[i][1] == 1)) {
							animCols[i][6] = 1;
							animCols[i][7] = 0;
						}
						if ((animCols[i][7] == 8) && (animCols[i][6] == 1)) {
							animCols[i][7] = 0;
							animCols[i][6] = 0;
						}
					}
					// When animation 8 reaches its last tick, the monster is set to -1 and is no
					// longer drawn or counted.
					if ((animCols[i][6] == 8) && (animCols[i][7] == fonts[15].getAnimLength(8) - 1)) {
						animCols[i][6] = -1;
					}
				}
			}
			// After a wrong answer, shows the leader's number so the player can see the right one.
			if (clockPhase == -1) {
				drawText(getText(350) + (animCols[(leaderIndex - 1)][8] + 1), 64, 100, 16, 0);
			}
			if (direction == 0) {
				drawLabel(getText(367), 26, false);
			} else {
				drawLabel(getText(368), 26, false);
			}
		}
		drawBackdrop();
		drawCommandBar(-1, -1);
	}

	/**
	 * Resets every row of the credits layout to the normal values 7 and 23, then gives the
	 * selected row 0 and 16.
	 */
	private static void updateMenu() {
		updateLayout(creditsLayout, creditsValues);

		handleInput2();
		showPanel(276 + menuIndex, 0, 0);
		for (int i = 0; i < creditsLayout.length; i++) {
			creditsLayout[i][8] = 7;
			creditsLayout[i][11] = 23;
		}
		creditsLayout[menuIndex][8] = 0;
		creditsLayout[menuIndex][11] = 16;
		if (isKeyPressed(263184)) {
			if (menuIndex == 0) {
				playSound(49);
			}
			if (menuIndex == 1) {
				playEffect(2);
			}
		}
	}

	/**
	 * Joins texts 260..266 with "^^" between them, putting the MIDlet-Version application property
	 * in place of "[V]" in the first one.
	 */
	private static void showVersionInfo() {
		currentText = null;
		String toDraw = "";
		for (int i = 260; i <= 266; i++) {
			if (i == 260) {
				String versionNumber = ((MIDlet) engine)
						.getAppProperty("MIDlet-Version");
				toDraw += replaceToken(getText(i), "[V]", versionNumber);
			} else
				toDraw += getText(i);
			if (i != 266) {
				toDraw += "^^";
			}
		}
		showScrollBox(toDraw, 10, 60, 108, 80, 16, -1);
	}

	/**
	 * Drops every sprite except slots 0 and 21, then asks for garbage collection before resetting
	 * state.
	 */
	private static void freeSprites() {
		for (int i = 0; i < fonts.length; i++) {
			if ((i != 21) && (i != 0)) {
				fonts[i] = null;
			}
		}
		System.gc();
		Thread.yield();
		resetState();
	}

	/**
	 * The masks are tested in order and the first match wins, so a mask that also matches an
	 * earlier one can never be the result.
	 */
	private static int getKeyAction() {
		int action = 0;
		if (isKeyPressed(131072)) {
			action = 26;
		} else if (isKeyPressed(263184)) {
			action = 25;
		} else if (isKeyPressed(130)) {
			action = 21;
		} else if (isKeyPressed(8200)) {
			action = 32;
		} else if (isKeyPressed(516)) {
			action = 23;
		} else if (isKeyPressed(2049)) {
			action = 24;
		}
		return action;
	}

	private static void drawResults() {
		drawIcon(0);
		drawRow(true, 528, 0);
		drawText(getText(44 + fadeStep / 5), 64, 32, 16
				+ deathCount, 0);
		// The arrows sit just outside the wider of two values: labelOffset read before and after
		// the second drawText.
		int widthBefore = labelOffset;
		drawText(getText(getLevelValue(fadeStep) + 0), 64, 20, 16
				+ deathCount, 0);
		int maxWidth = Math.max(widthBefore, labelOffset);
		drawAnimatedSprite(25, 2, animTick2, 64
				- maxWidth / 2 - 5, 30);
		drawAnimatedSprite(25, 3, animTick2, 64
				+ maxWidth / 2 + 5, 30);
		int offsetA = 0;
		int offsetB = 0;
		long firstTimer = timers[0];
		// Slides the rows in along a quadratic curve of the timer
		int play_time = (int) (firstTimer * timers[0] * 60L / 90000L);
		// In state 0 the label and value columns move apart as the timer grows; in state 3 they
		// move back together from 60 to 0.
		if (state == 0) {
			offsetA = play_time;
		}
		if (state == 3) {
			offsetA = 60 - play_time;
		}
		for (int i = 0; i < 3; i++) {
			int y = 55 + i * 15;
			drawText(getText(i + 30), 35 - offsetA, y, 0, 0);
			// saveData holds three bytes per fadeStep starting at 380, and each byte selects a
			// text index from 372 upward.
			drawText(getText(saveData[380 + fadeStep * 3 + i] + 372),
					offsetA + 85, y, 1, 0);
		}
		drawPopupBox();
		drawButtons(-1, 269);
	}

	private static void fillScreen(int color) {
		fillColorRect(GameView.graphics, 0, 0, 128, 160, color);
	}

	private static void resetClip() {
		GameView.graphics.setClip(0, 0, 128, 160);
	}

	private static void fillColorRect(Graphics g, int x, int y, int w, int h,
			int c) {
		g.setColor(c);
		g.fillRect(x, y, w, h);
	}

	private static void drawColorRect(Graphics g, int x, int y, int w, int h,
			int c) {
		g.setColor(c);
		// The outline is drawn at w-1 by h-1 so that it covers exactly w by h pixels.
		g.drawRect(x, y, w - 1, h - 1);
	}

	/**
	 * Anything drawn to a Graphics other than the screen's is reported as visible. For the screen,
	 * the rectangle is tested against the camera rectangle.
	 */
	public static boolean isClipVisible(Graphics g, int x, int y, int w, int h) {
		if (GameView.graphics != g) {
			return true;
		}
		return RandomUtil.rectsIntersect(x, y, x + w, y + h, cameraX, cameraY, cameraX
				+ clipW, cameraY + clipH);
	}

	private static void drawSprite(int spriteIndex, int frameID, int xPos, int yPos) {
		if (fonts[spriteIndex] != null) {
			fonts[spriteIndex].paintFrame(GameView.graphics, frameID, xPos, yPos, Sprite.flags[0]);
		}
	}

	public static void drawAnimatedSprite(int spriteIndex, int anim, long tick, int x, int y) {
		if (fonts[spriteIndex] != null) {
			// The tick is taken modulo the animation length, so the animation repeats.
			int aniTickLoc = (int) (tick % fonts[spriteIndex].getAnimLength(anim));
			int frame = fonts[spriteIndex].getAnimFrame(anim, aniTickLoc);
			fonts[spriteIndex].paintAnimFrame(GameView.graphics, anim, frame, x, y, Sprite.flags[0]);
		}
	}

	/**
	 * Nothing is drawn unless inputType equals currentState. The right button is right-aligned and
	 * sized to its text plus 8, except index 6, which is a sprite.
	 */
	private static void drawButtons(int leftIndex, int rightIndex) {
		if (inputType != currentState) {
			return;
		}
		int oldCol = currentOption;
		if (rightIndex != -1) {
			if (rightIndex == 6) {
				drawBar(109, 18);
				drawSprite(2, rightIndex, 128, 151);
			} else {
				int width = textWidth(getText(rightIndex), 32) + 8;
				drawBar(128 - width, width);
				drawText(getText(rightIndex), 124, 150, oldCol + 32, 0);
			}
		}
		if (leftIndex != -1) {
			drawBar(0, textWidth(getText(leftIndex), 0) + 8 + 1);
			drawText(getText(leftIndex), 4, 150, oldCol + 0, 0);
		}
	}

	private static void drawBar(int x, int width) {
		drawTriButton(GameView.graphics, currentOption, buttonValues, x, 146,
				width, 14);
	}

	/**
	 * The panel always spans the full 128-pixel width, with white lines one pixel inside its top
	 * and bottom edges.
	 */
	private static void drawPanel(int x, int y, int width, int height, int color) {
		fillColorRect(GameView.graphics, 0, y, 128, height, color);
		Sprite.setColor(GameView.graphics, 16777215);
		Sprite.drawLine(GameView.graphics, 0, y + 1, 128, y + 1);
		Sprite.drawLine(GameView.graphics, 0, y + height - 2,
				128, y + height - 2);
	}

	private static void clearKeys() {
		keyEvents = 0;
		for (int i = 0; i < 19; i++) {
			byte[] downKeys = keyDown;
			downKeys[i] = (keyHeld[i] = 0);
		}
	}

	/**
	 * The listed key codes are dropped. lastKeyCode keeps the first code pressed until something
	 * else resets it.
	 */
	public final void keyPressed(int keyCode) {
		if ((keyCode == -37) || (keyCode == -36) || (keyCode == -11) || (keyCode == -8)
				|| (keyCode == -25) || (keyCode == -36) || (keyCode == -20)) {
			return;
		}
		int code = keyCode;
		int index = findKeyIndex(code);
		setKeyState(true, index);
		if (lastKeyCode == 0) {
			lastKeyCode = code;
		}
	}

	/**
	 * The two arrays form a small queue: the first event goes to keyDown and the second to
	 * keyHeld. Further events overwrite both slots, keeping the opposite state in one and the new
	 * state in the other.
	 */
	private static void setKeyState(boolean pressed, int index) {
		if (keyDown[index] == 0) {
			keyDown[index] = (byte) (pressed ? 1 : -1);
		} else {
			if (keyHeld[index] == 0) {
				keyHeld[index] = (byte) (pressed ? 1 : -1);
			} else {
				if (pressed) {
					keyHeld[index] = 1;
					keyDown[index] = -1;
				} else {
					keyDown[index] = 1;
					keyHeld[index] = -1;
				}
			}
		}
	}

	/**
	 * Key codes with no entry in the map land in slot 0, so they share its state.
	 */
	private static int findKeyIndex(int keyCode) {
		for (int i = 0; i < 19; i++) {
			if (keyCodeMap[i] == keyCode)
				return i;
		}
		return 0;
	}

}
