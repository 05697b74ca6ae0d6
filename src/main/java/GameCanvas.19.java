import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {

	static Graphics graphics = null;

	private static long lastTickA;

	public static GloftBRC3 midlet;

	private static long frameStartTime;

	public static long frameDelta;

	private static long blinkTime;

	private static Image bufferImage;

	private static String statusText = "";

	private static int[][] levelData;

	private static int[] levelFlags;

	private static int bufferSize = 262144;

	private static int reducedScale = 2457;

	private static int fullScale = 4096;

	private static boolean fadeEdges = false;

	private static int selectedIndex;

	public static int level;

	private static int menuState;

	public static int phase;

	public static int result;

	public static ActorPool state;

	private static long phaseStartTime;

	private static int cursorFrame;

	private static int currentLevel;

	public static int cursor;

	public static int index;

	private static int[][] moveLog;

	private static String equationText;

	private static Vector answerTiles;

	private static boolean active;

	private static boolean showResultFlag;

	private static int resultCode;

	private static boolean isVisible;

	private static int resultCount;

	private static boolean needsReload;

	private static int delay;

	private static int comboCount;

	private static int fastCount;

	private static int normalCount;

	private static int blinkTimer;

	private static int bestSerie;

	private static int[][] boardCells;

	private static int gameLevel;

	private static int bonusValue;

	private static Actor actor;

	public static int[][] initValueTiles;

	public static int[][] resolValueTiles;

	private static int countdownValue;

	public static int offsetX;

	public static int clipX;

	public static int scale;

	public static int animPhase;

	private static int[] pieceBuffer;

	private static int[] cacheIndex;

	private static int answerIndex;

	private static int pendingActionId;

	private static byte[] dataBlock;

	private static int dataCount;

	private static byte[] compressedData;

	private static int[][] animGrid;

	private static int[] carIndexes;

	private static int boxX;

	private static int optionScroll;

	private static int markerIndex;

	private static int pendingAction;

	private static int difficulty;

	private static int selectedIndex2;

	public static int cellSize;

	static int moveCooldown;

	private static int[][] memoryTiles;

	private static int[][] choiceTiles;

	private static int[][] levelTable3;

	private static int[] placedTiles;

	private static int placedCount;

	private static int screenId;

	private static int[] menuItemIds;

	private static int selectedOption;

	private static boolean showResult;

	private static int savedHighlight;

	private static int animFrame;

	private static int resultTextId;

	private static int bonusTextId;

	private static int levelTextId;

	private static boolean loading;

	private static int baseline;

	private static int displayedPercent;

	private static int slideOffset;

	private static int[] bonusQueue;

	private static int randomSeed;

	private static long elapsedTicks;

	private static boolean isScrolling;

	private static boolean isWaiting;

	private static int offsetY;

	private static boolean pendingNotice;

	private static boolean pendingPrompt;

	private static boolean highlightActive;

	private static boolean blinkVisible;

	public static int[] flags;

	public static boolean gamePaused;

	public static Sprite[] sprites;

	private static int[] stripTiles;

	private static int gameMode;

	private static int modeB;

	private static int menuScroll;

	private static boolean carLaunched;

	private static long roundStartTime;

	private static int[][] menuTable;

	private static int elapsedTicks2;

	private static int previousLevel;

	private static int nextLevel;

	private static int highlightColor;

	private static int[] arrowFrames;

	private static long[] animTimes;

	private static int timeIndex;

	private static int textWidth;

	public static String[] strings;

	private static boolean centered;

	private static int textScale;

	private static byte[] saveData;

	private static int[][] listC;

	private static int[][] frameTable;

	private static int[][] colorTable3;

	private static int[] rowIndexG;

	private static int[] colorTable2;

	private static int[] rowIndexL;

	private static int cameraOffset;

	private static boolean clicked;

	private static boolean needsLayout2;

	private static TouchEvent touchEvent;

	private static void handleMenuInput() {
		if (needsLayout2)
			drawMenuButtons();
		if (needsReload) {
			resetSelection();
			initShuffle();
			drawMenuButtons();
			needsReload = false;
		}
		if (phase == 0) {
			tickTimers();
			if (isTimerExpired(0)) {
				phase = 1;
				// Column 0 of every tile is overwritten with palette 10 while column 1 keeps the
				// answer. Phase 1 then asks for the order.
				for (int i = 0; i < memoryTiles.length; i++) {
					memoryTiles[i][0] = 10;
				}
				phaseStartTime = 0;
			}
			// Only touches on button 201 survive phase 0; other touches are dropped.
			if (touchEvent != null && touchEvent.x != 201)
				touchEvent = null;
		}
		if (phase == 1) {
			// Touch ids below 201 are the choice buttons added with their index.
			if (touchEvent != null && touchEvent.x < 201)
				selectedIndex2 = touchEvent.x;
			updateAnimations();
			if (checkKeyRepeat(516)) {
				// step back to the previous choice that is still unused
				do {
					// Adding the count before the modulo keeps the index non-negative. With 4
					// choices, index 0 steps to 3.
					selectedIndex2 = (selectedIndex2 + levelTable3[level][0] - 1)
							% levelTable3[level][0];
				} while (choiceTiles[selectedIndex2][1] == 1);
			} else if ((checkKeyPressed(1040) || (clicked && touchEvent != null && touchEvent.x != 201))
					&& choiceTiles[selectedIndex2][1] == 0) {
				removeButtonsOfKind(selectedIndex2);
				touchEvent = null;
				clicked = false;
				choiceTiles[selectedIndex2][1] = 1;
				placedTiles[placedCount] = choiceTiles[selectedIndex2][0];
				// Column 1 keeps each answer, and column 0 is the palette that is drawn. Revealing
				// the slot copies the answer into it.
				memoryTiles[placedCount][0] = memoryTiles[placedCount][1];
				if (memoryTiles[placedCount][1] == choiceTiles[selectedIndex2][0]) {
					placedCount++;
					if (placedCount >= levelTable3[level][0]) {
						result = 1;
						queueState(11);
						return;
					}
				} else {
					// A wrong pick also advances placedCount, so placedCount - 1 is the slot
					// drawDeque2 marks as failed.
					placedCount++;
					result = -1;
					queueState(11);
				}
			}
		}
		if (checkTimeout())
			queueState(12);
	}

	private static void drawQueue2() {
		drawCaption();
		if (active) {
			int[] yPos = Layout.gridRows[levelTable3[level][0] - 2];
			if (phase == 0) {
				drawTimeBar(animTimes[0], levelTable3[level][1], 180, 150);
				drawMessageBox(strings[542], 570 / 2, false);
				for (int i = 0; i < memoryTiles.length; i++) {
					sprites[39].setPalette(memoryTiles[i][0]);
					sprites[39].paintFrame(graphics, 0, yPos[i], 400 / 2, 0);
				}
			}
			if (phase == 1) {
				drawMessageBox(strings[543], 570 / 2, false);
				for (int i = 0; i < memoryTiles.length; i++) {
					sprites[39].setPalette(memoryTiles[i][0]);
					sprites[39].paintFrame(graphics, 0, yPos[i], 400 / 2, 0);
					if (choiceTiles[i][1] == 0) {
						sprites[39].setPalette(choiceTiles[i][0]);
						sprites[39].paintFrame(graphics, 0, yPos[i], 430, 0);
					}
					if (i == selectedIndex2) {
						drawAnimSprite(45, 6, blinkTime, yPos[i], 430);
					}
					if (i == placedCount) {
						measureTextWidth("?", yPos[i], 376 / 2, 12304, 0);
					} else if (i < placedCount) {
						sprites[39].setPalette(placedTiles[i]);
						sprites[39].paintFrame(graphics, 0, yPos[i], 400 / 2, 0);
					}
				}
				if (result == -1) {
					sprites[39].setPalette(memoryTiles[placedCount - 1][0]);
					sprites[39].paintFrame(graphics, 0, yPos[placedCount - 1], 250 / 2, 0);
				}
			}
		}
		drawMenuButtons2();
		fillBox(-1, -1);
	}

	private static void drawMenuButtons() {
		clearButtons();
		addButton(0, 585, 140 / 2, 110 / 2, 201, false);
		int offsetA = 0;
		int offsetB = 40 / 2;
		// Tile counts 3, 4 and 5 get their own offsets; any other count keeps 0 and 20.
		if (memoryTiles.length == 3) {
			offsetA = -20 / 2;
			offsetB = 0;
		}
		if (memoryTiles.length == 4) {
			offsetA = 40 / 2;
			offsetB = 30 / 2;
		}
		if (memoryTiles.length == 5) {
			offsetA = 30 / 2;
			offsetB = 20 / 2;
		}
		for (int i = 0; i < memoryTiles.length; i++) {
			addButton(Layout.gridRows[memoryTiles.length - 1][i] + i * offsetB - offsetA + 10 / 2
					- 20 / 2, 395, 134 / 2, 134 / 2, i, false);
		}
		needsLayout2 = false;
	}

	private static void showScreen(int id, int[] items) {
		screenId = id;
		menuItemIds = items;
		queueState(40);
	}

	private static void handleScreenAction() {
		handleMenuNavigation();
		if ((!highlightActive && checkKeyPressed(1040)) || clicked) {
			clicked = false;
			clearButtons();
			clicked = false;

			// Only options 0 and 1 are acted on; the click sound below plays for every confirm.
			if (screenId == 52) {
				if (selectedOption == 0) {
					loadHighScores();
					int frame = 2;
					cursorFrame = 2;
					requestReplace(0);
				}
				if (selectedOption == 1) {
					requestPop();
				}
			}

			if (screenId == 58) {
				if (selectedOption == 0) {
					// Entries at even indexes of levelStates give the state for each level.
					requestReplace(levelStates[currentLevel << 1]);
					freeDrop();
					cameraOffset = -300;
					carLaunched = true;
					needsLayout2 = true;
					int count;
					playLoop(count = countDown());
				}
				if (selectedOption == 1) {
					requestPop();
				}
			}

			if (screenId == 54) {
				if (selectedOption == 0) {
					showResult = true;
					savedHighlight = highlightColor;
					int frame = 2;
					cursorFrame = 2;
					requestReplace(0);
				}
				if (selectedOption == 1) {
					requestPop();
				}
			}

			if (screenId == 53) {
				if (selectedOption == 0) {
					blinkVisible = false;
				}
				if (selectedOption == 1) {
					requestPop();
				}
			}

			if (screenId == 55) {
				if (selectedOption == 0) {
					isWaiting = true;
					isScrolling = true;
				}
				if (selectedOption == 1) {
					isWaiting = false;
					isScrolling = false;
				}
				requestState(3);
				refreshPieces();
			}

			if (screenId == 59) {
				if (selectedOption == 0) {
					initSaveData();
					initMenu();
					menuState = 0;
					drawMessageBox2(104, 0, 0, false);
					saveProgress(true);
				} else {
					requestPop();
				}
			}

			if (screenId == 464) {
				if (selectedOption == 0) {
					queueState(54);
				} else {
					requestPop();
				}
			}
			playSoundIfEnabled(24);
		}
	}

	private static void handleMenuNavigation() {
		int total = menuItemIds.length;
		if (checkKeyPressed(130) && !highlightActive) {
			// Adding total keeps the result non-negative, so the selection wraps from 0 to the
			// last item. An empty menuItemIds would make the modulo throw.
			selectedOption = (selectedOption - 1 + total) % total;
			playSoundIfEnabled(18);
			resetStateCount();
		}
		if (checkKeyPressed(8200) && !highlightActive) {
			selectedOption = (selectedOption + 1) % total;
			playSoundIfEnabled(18);
			resetStateCount();
		}

		if (touchEvent != null && touchEvent.x < 201) {
			// The sound plays only when the touch changes the selection or ends highlight mode.
			if (selectedOption != touchEvent.x || highlightActive)
				playSoundIfEnabled(18);
			highlightActive = false;
			selectedOption = touchEvent.x;
			touchEvent = null;
		}
	}

	private static void drawMenuList(int x, int y, int r) {
		int total = menuItemIds.length;
		int frame = 9;
		// a wider frame is used as soon as one entry does not fit
		for (int i = 0; i < total; i++) {
			int width;
			if ((width = measureMaxWidth(strings[menuItemIds[i]], 20496)) > 128 / 2) {
				frame = 19;
				break;
			}
		}
		for (int i = 0; i < total; i++) {
			int color = 9;
			if (highlightActive)
				color = highlightColor;
			// The selected entry pulses above 4608, and the others use the plain scale 4096.
			int scale = 4608 + ScaleUtil.abs((long) (ScaleUtil.sin(arrowFrames[timeIndex] * 174762) << 9));
			if (i != selectedOption) {
				color = r;
				scale = 4096;
			}
			int yTo = y + i * 120 / 2;
			sprites[50].setPalette(color);
			sprites[50].setScale(scale, scale);
			drawLayer(50, frame, x, yTo + 26 / 2);
			measureTextWidth(strings[menuItemIds[i]], x, yTo, 20496, 0);
		}
		// Sprite 50 is shared, so its scale is restored for later draws.
		sprites[50].setScale(4096, 4096);
	}

	private static void initStageLayout() {
		copyLevelTable(frameTable, rowIndexG);
		initMenu2();
		rowIndexG[9] = 0;
		int startRow = gameMode == 1 ? 34 : 22;
		for (int i = 0; i < 3; i++) {
			// Each row takes two consecutive ids; with gameMode 1 these are 34/35, 36/37 and
			// 38/39.
			frameTable[i][11] = startRow + (i << 1);
			frameTable[i][15] = (startRow + (i << 1) + 1);
		}
		for (int i = 1; i < 3; i++) {
			// Column 2 of entries 1 and 2 is 1 once saveData[327] is at least 5, and 0 below that.
			frameTable[i][2] = ((saveData[327] < 5) ? 1 : 0) ^ 1;
		}
		initMenuButtons();
	}

	private static boolean isUnlocked(int i) {
		if (levelData[i][2] == 1) {
			return true;
		}
		return false;
	}

	private static void updateStageMenu() {
		if (needsLayout2)
			initMenuButtons();
		highlightColor = 0;
		copyLevelTable(frameTable, rowIndexG);
		handleNavigation();
		menuScroll = 0;
		int anim = (gameMode == 1 ? 225 : 228) + selectedIndex;
		// Entries 1 and 2 use the alternative panel when their column 2 is 0, which
		// initStageLayout sets from saveData[327].
		if (selectedIndex >= 1 && frameTable[selectedIndex][2] == 0)
			anim = (gameMode == 1 ? 1409 : 1411) + selectedIndex - 1;
		showPanel(anim, 0, 0);
		// The && binds tighter than ||, so both the touch and the key path require an unlocked
		// entry.
		if ((touchEvent != null && touchEvent.x == 207 && isUnlocked(selectedIndex)) || canConfirm()
				&& isUnlocked(selectedIndex)) {
			touchEvent = null;
			if (gameMode == 1) {
				clearButtons();
				gameMode = 1;
				modeB = 0 + selectedIndex;
				if (selectedIndex == 0)
					queueState(57);
				if (selectedIndex == 1) {
					prepareStage();
					advanceStage();
				}
				if (selectedIndex == 2) {
					prepareStage();
					advanceStage();
				}
			} else {
				if (selectedIndex == 0) {
					gameMode = 0;
					queueState(5);
				}
				if (selectedIndex == 1) {
					gameMode = 2;
					queueState(42);
				}
				if (selectedIndex == 2) {
					gameMode = 3;
					queueState(43);
				}
			}
		}
		if (checkKeyPressed(131072) || (clicked && touchEvent != null && touchEvent.x == 202)) {
			touchEvent = null;
			clearButtons();
			clicked = false;
			requestPop();
		}
	}

	private static void initMenuButtons() {
		addButton(0, 160 / 2, 380 / 2, 226 / 2, 203, false);
		addButton(0, 400 / 2, 380 / 2, 226 / 2, 204, false);
		addButton(100, 270 / 2, 340 / 2, 260 / 2, 207, false);
		addButton(180, 680 / 2, 200 / 2, 400 / 2, 2049, false);
		addButton(10, 340, 100, 200, 516, false);
		addButton(290, 585, 140 / 2, 110 / 2, 202, false);
		needsLayout2 = false;
		clicked = false;
	}

	private static void initOptionsMenu() {
		copyLevelTable(colorTable3, colorTable2);
		initMenu2();
		colorTable2[9] = 0;
		for (int i = 0; i < colorTable3.length; i++) {
			colorTable3[i][2] = isCompleted(i + 25) ? 1 : 0;
		}
		gameMode = 2;
		clicked = false;
	}

	private static void updateSelectMenu() {
		copyLevelTable(colorTable3, colorTable2);
		handleNavigation();
		currentLevel = menuTable[5][selectedIndex * 3 + 1];
		if (isUnlocked(selectedIndex))
			showPanel(495 + selectedIndex, 0, 0);
		else
			showPanel(233, 0, 0);
		selectItemGroup(currentLevel);
		if (canConfirm()
				|| (touchEvent != null && touchEvent.x == 207 && isUnlocked(selectedIndex))) {
			touchEvent = null;
			queueState(6);
		}
		if (checkKeyPressed(131072) || (clicked && touchEvent != null && touchEvent.x == 202)) {
			clicked = false;
			touchEvent = null;
			requestPop();
		}
	}

	private static void initItemMenu() {
		copyLevelTable(listC, rowIndexL);
		initMenu2();
		rowIndexL[9] = 0;
		for (int i = 0; i < listC.length; i++) {
			listC[i][2] = isCompleted(i + 30) ? 1 : 0;
		}
		gameMode = 3;
		clicked = false;
	}

	private static void updateItemMenu() {
		copyLevelTable(listC, rowIndexL);
		handleNavigation();
		currentLevel = menuTable[6][selectedIndex * 3 + 1];
		if (isUnlocked(selectedIndex))
			showPanel(465 + currentLevel, 0, 0);
		else
			showPanel(234, 0, 0);
		selectItemGroup(currentLevel);
		if (canConfirm()
				|| (touchEvent != null && touchEvent.x == 207 && isUnlocked(selectedIndex))) {
			touchEvent = null;
			queueState(6);
		}
		if (checkKeyPressed(131072) || (clicked && touchEvent != null && touchEvent.x == 202)) {
			clicked = false;
			touchEvent = null;
			requestPop();
		}
	}

	private static void chooseResultText() {
		int roll = ScaleUtil.random(0, 99);
		if (baseline == averageScore()) {
			resultTextId = 445;
		} else if (baseline < averageScore()) {
			// roll / 50 picks one of two texts; a higher baseline spreads over the ids from 448.
			resultTextId = 446 + roll / 50;
		} else {
			resultTextId = 448 + roll / 33;
		}
		// Replays never get text 446.
		if (isReplayRun() && resultTextId == 446)
			resultTextId = 447;
		bonusTextId = 451 + previousLevel;
		levelTextId = 456 + elapsedTicks2;
	}

	private static void startRound3() {
		randomSeed = 0;
		elapsedTicks = 0;

		phase = 1;

		// Counting starts from the baseline; displayedPercent is kept at ten times the percent.
		displayedPercent = baseline * 10;
		roundStartTime = System.currentTimeMillis();

		menuScroll = 0;

		showPanel(293 + averageScore() / 20, 0, 78);
		setDifficultyLevel(averageScore());

		stopPlayer(1);

		animFrame = 0;
		saveData[400] = (byte) elapsedTicks2;
		chooseResultText();
		loading = false;
		// saveData[403] only ever rises. loading marks a new best and enables the banner in
		// drawResultScreen.
		if (saveData[403] < averageScore() / 5) {
			saveData[403] = (byte) (averageScore() / 5);
			loading = true;
		}
		saveData[395] = ((byte) nextLevel);
		// Replays update saveData in memory but do not save progress.
		if (!isReplayRun())
			saveProgress(true);
		state = new ActorPool(15, 3, 0);
		for (int i = 0; i < 3; i++) {
			// For random results 0 to 1800 and 0 to 64, x lands in 151..601 and y in 33..65.
			state.spawn((ScaleUtil.random(0, 1800) >> 2) + 150 + 1, (ScaleUtil.random(0, 64) >> 1) + 32 + 1, 0, 0);
			((Actor) state.actors.elementAt(i)).setup(i % 4, i);
		}
		slideOffset = 0;
		addButton(180, 680 / 2, 200 / 2, 400 / 2, 2049, false);
		addButton(10, 340, 100, 200, 516, false);
	}

	private static void handleLoading() {
		if (checkKeyPressed(1040)) {
			if (phase == 1) {
				// skip the running animation to its next stage
				if (elapsedTicks < 1000L) {
					// Confirm during the count-up jumps to tick 1040, past the zoom window, with
					// the final percentage already set.
					elapsedTicks = 1040L;
					displayedPercent = averageScore() * 10;
					stopPlayer(40);
					playSoundIfEnabled(35);
					return;
				}
				// Confirm during the banner skips to 1370, where the title has settled.
				if (elapsedTicks > 1160L && elapsedTicks < 1370L) {
					elapsedTicks = 1370L;
					return;
				}
				// randomSeed reaches 3 only once the final screen has drawn, so only then does
				// confirm switch back to the bar chart.
				if (randomSeed >= 3) {
					phase = 0;
					randomSeed = 0;
					elapsedTicks = 0L;
					roundStartTime = System.currentTimeMillis();
					stopPlayer(1);
					return;
				}
			} else {
				if (randomSeed < 3) {
					// Setting 249 lets the bars finish on the next frame; randomSeed 3 marks the
					// chart as done, so the next confirm leaves.
					elapsedTicks = 249;
					stopPlayer(40);
					playSoundIfEnabled(34);
					randomSeed = 3;
					return;
				}
				int frame = 2;
				cursorFrame = 2;
				requestState(0);
				menuState = 1;
				pendingPrompt = false;
				if (isReplayRun())
					pendingNotice = true;
				if (gameMode == 1 && modeB == 0 && !isReplayRun())
					pendingPrompt = true;
			}
		}
	}

	// Groups digits by three with the separator given in strings[1497]
	private static String formatScore(int score) {
		String s = strings[1497];
		int intSep = s.charAt(0) - 48;
		char sep = s.length() >= 2 ? s.charAt(1) : ' ';
		String text = "" + score;
		// The first character of strings[1497] is read as a digit, the minimum length before
		// grouping applies; a second character, if present, is the separator, otherwise a space.
		if (text.length() < intSep)
			return text;

		String re = "";
		int countSet = 0;
		// The loop stops once a single digit is left, so no separator is ever put in front. For
		// 1234567 it builds ",234,567" and returns "1,234,567"; for 123456 it returns "123,456".
		// Negative scores skip the loop and come back unchanged.
		while (score >= 10) {
			re = (score % 10) + re;
			score /= 10;
			if (++countSet == 3) {
				re = "" + sep + re;
				countSet = 0;
			}
		}
		return "" + score + re;
	}

	private static void drawResultScreen() {
		if (phase == 0) {
			sprites[47].setPalette(0);
			sprites[47].paintFrame(graphics, 0, 180, 320, 0);
			fillBox2(39, 0, -1);
			sprites[55].setAlpha(255);
			sprites[55].paintFrame(graphics, 0, 180, 360, 0);
			if (randomSeed == 0)
				randomSeed = 1;
			measureTextWidth(strings[1430], 180, 90, 4112, 0);
			graphics.setColor(16777215);
			graphics.fillRect(180 - textWidth / 2 - 40, 117, textWidth + 80, 3);
			for (int i = 0; i < 5; i++) {
				int height;
				// Bar height is the slot value divided by 10, and anything above 100 grows at one
				// third of the rate. A slot of 2500 gives 250, drawn as 100 + 150 / 3 = 150.
				if ((height = readSlot(i) / 10) > 100) {
					height = 100 + (height - 100) / 3;
				}
				int point = readSlot(i);
				// Bars may not exceed twice the tick count. A clipped bar shows a proportionally
				// scaled value and resets randomSeed to 0, so the finishing sound below only fires
				// on the first frame where no bar is clipped.
				int maxY = (int) elapsedTicks << 1;
				if (height > maxY) {
					point = (readSlot(i)) * maxY / (height);
					height = maxY;
					randomSeed = 0;
				}
				int yTo = 585 - height;
				sprites[55].setPalette(i);
				sprites[55].paintFrame(graphics, 1, 60 + i * 60, yTo, 0);

				sprites[55].paintFrame(graphics, 2, 60 + i * 60, 360, 0);
				measureTextWidth(formatScore(point), 60 + i * 60, yTo - 225 - 30, 16, 0);
			}
			if (randomSeed == 1) {
				stopPlayer(40);
				playSoundIfEnabled(34);
				randomSeed = 3;
			}
			if (randomSeed == 0 && !countBelowTarget())
				playSoundIfEnabled(40);
			graphics.setClip(0, 370, 360, 270);
			sprites[47].paintFrame(graphics, 0, 180, 320, 0);
			for (int i = 0; i < bonusQueue.length; i++) {
				sprites[49].paintFrame(graphics, 7 + i, 60 + i * 60, 367, 0);
			}
			graphics.setClip(0, 0, 360, 640);
			// Phase 0 ticks only start one second after roundStartTime and stop at 250.
			if (elapsedTicks < 250 && System.currentTimeMillis() - roundStartTime > 1000L) {
				elapsedTicks++;
			}
		} else {
			if (elapsedTicks < 2L * 40L) {
				sprites[47].setPalette(0);
				sprites[47].paintFrame(graphics, 0, 180, 320, 0);
				drawLevelNumber(displayedPercent / 10, 180, 320, false, 4096);
				measureTextWidth("" + (displayedPercent / 10) + "%", 180, 320, 20496, 0);
				if (elapsedTicks % 20L < 10L) {
					measureTextWidth(strings[1488], 180, 45, 20496, 0);
				}
			} else if (elapsedTicks < 25L * 40L) {
				int temp;
				// displayedPercent holds ten times the shown percent and moves 2 per tick toward
				// the final value. Once it matches, the ticks jump to 1000 to start the zoom.
				if ((temp = 10 * averageScore()) > displayedPercent) {
					displayedPercent += 2;
					if (!countBelowTarget())
						playSoundIfEnabled(40);
				} else if (temp < displayedPercent) {
					displayedPercent -= 2;
				} else {
					elapsedTicks = 1000L;
					stopPlayer(40);
					playSoundIfEnabled(35);
				}
				drawLevelNumber(displayedPercent / 10, 180, 320, true, 4096);
				measureTextWidth("" + (displayedPercent / 10) + "%", 180, 320, 20496, 0);
			} else {
				if (elapsedTicks > 25L * 40L && elapsedTicks < 1160L) {
					sprites[47].setPalette(0);
					sprites[47].paintFrame(graphics, 0, 180, 320, 0);
					if (elapsedTicks < 26L * 40L) {
						// At tick 1020 the scale is 4096 + 983 * 20 / 40 = 4587; from tick 1040 on
						// it stays fixed at 8192.
						drawLevelNumber(displayedPercent / 10, 180, 320, true,
								(int) (4096L + 983L * (elapsedTicks - 25L * 40L) / (1L * 40L)));
					} else {
						drawLevelNumber(displayedPercent / 10, 180, 320, true, 8192);
					}
					measureTextWidth("" + (displayedPercent / 10) + "%", 180, 320, 20496, 0);
				} else {
					sprites[57].paintFrame(graphics, 34, 180, 320, 0);
					sprites[57].paintFrame(graphics, 35 + (displayedPercent / 10) / 5, 180, 320, 0);
					sprites[47].setPalette(0);
					sprites[47].paintFrame(graphics, 0, 180, 320, 0);
					sprites[68].setAlpha(255);
				}
			}
			// Without a new best, the ticks jump from 1160 straight to 1270 and skip the banner
			// that slides in and out.
			if (!loading && elapsedTicks == 29L * 40L) {
				elapsedTicks = 1270L;
			}
			if (loading) {
				if (elapsedTicks < 1180L) {
					// Over ticks 1160 to 1180 the two banner lines travel from opposite edges to
					// the centre, 9 px per tick.
					int width = (int) (180L * (elapsedTicks - 29L * 40L) / 20L);
					measureTextWidth(strings[1489], width, 270, 20497, 0);
					measureTextWidth(strings[1490], 360 - width, 327, 20497, 0);
					sprites[54].paintFrame(graphics, 10, width - 180, 260, 0);
					sprites[54].paintFrame(graphics, 11, width - 180, 380, 0);
				} else if (elapsedTicks < 1240L) {
					measureTextWidth(strings[1489], 180, 270, 20497, 0);
					measureTextWidth(strings[1490], 180, 334, 20497, 0);
					sprites[54].paintFrame(graphics, 10, 180, 260, 0);
					sprites[54].paintFrame(graphics, 11, 180, 380, 0);
				} else if (elapsedTicks < 1270L) {
					// From 1240 to 1270 the two frames close in by 2 px per tick, and the clip
					// height (60 - width) * 2 shrinks to zero at 1270.
					int width = (int) (elapsedTicks - 1240L) << 1;
					sprites[54].paintFrame(graphics, 10, 180, 260 + width, 0);
					sprites[54].paintFrame(graphics, 11, 180, 380 - width, 0);
					graphics.setClip(0, 260 + width, 360, (60 - width) << 1);
					measureTextWidth(strings[1489], 180, 270, 20497, 0);
					measureTextWidth(strings[1490], 180, 334, 20497, 0);
					graphics.setClip(0, 0, 360, 640);
				}
			}
			if (elapsedTicks > 1270L) {
				if (elapsedTicks < 1310L) {
					int height;
					// The strip opens 1.5 px per tick and reaches its full 60 px around tick 1290.
					if ((height = (int) (elapsedTicks - 1270L) * 3 / 2) < 30) {
						drawTiledRow(stripTiles, 0, 320 - height - 30, 360, height << 1);
					} else {
						drawTiledRow(stripTiles, 0, 260, 360, 60);
					}
					graphics.setClip(0, 320 - height, 360, height << 1);
					drawStripContent();
					graphics.setClip(0, 0, 360, 640);
				} else {
					if (slideOffset < 300 && elapsedTicks > 1312) {
						slideOffset += 20;
					}
					drawTiledRow(stripTiles, 0, 260, 360, 60);
					sprites[57].setAlpha(207);
					sprites[57].setAlpha(255);
					drawStripContent();
				}
				if (elapsedTicks > 1350L) {
					if (loading)
						measureTextWidth(strings[1413], 180, 35, 4112, 0);
					else
						measureTextWidth(strings[83], 180, 35, 4112, 0);

					// The underline covers the wider of the two titles, since textWidth holds the
					// last measured width.
					int widthSave = textWidth;
					centered = false;
					measureTextWidth(strings[237 + saveData[403]], 180, 65, 4113, 0);
					centered = true;
					if (widthSave < textWidth) {
						widthSave = textWidth;
					}
					graphics.setColor(16777215);
					graphics.fillRect(180 - widthSave / 2 - 20, 55, widthSave + 40, 3);
					if (elapsedTicks < 1370L) {
						// Between ticks 1350 and 1370 the title shrinks from scale 8192 to 4096
						// while dropping 80 px into place at y 130.
						int v = (int) (8192L - 4096L * (elapsedTicks - 1350L) / 20L);
						int n = v;
						int n2 = v;
						textScale = v;
						int height2 = (int) (80L * (1370L - elapsedTicks) / 20L);
						measureTextWidth(strings[237 + saveData[403]], 180, 130 - height2, 4113, 0);
					}
				}
				if (elapsedTicks == 1270L) {
					playSoundIfEnabled(22);
				}
			}
			if (elapsedTicks >= 1370L) {
				measureTextWidth(strings[237 + saveData[403]], 180, 130, 4113, 0);
				// Clamping holds the last frame once animFrame runs past the frame count.
				drawAnimSprite(52, difficulty, (long) Math.min(animFrame, sprites[52].getFrameCount(difficulty) - 1),
						360 + offsetY, 640);
				drawQueue(12);
				randomSeed = 3;
				animFrame++;
			}
			elapsedTicks++;
		}
		// Once randomSeed reaches 3, the prompt blinks: visible for 5 of every 10 blink ticks.
		if (randomSeed >= 3 && blinkTime % 10 < 5) {
			measureTextWidth(strings[406], 180, 557, 16, 0);
		}
	}

}
