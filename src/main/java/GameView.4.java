/*
 * Runs the one-time setup for whichever game state the static `state` field names, by reading and
 * writing the shared static fields. `state` must be assigned before `enterState` is called. States
 * that show content take their tables from fixed slots of `resources`, so those slots must already
 * hold arrays of the cast type. The hit-judging state (11) and the result state (12) carry most of
 * the logic. State 11 turns `hitOffset` and `hitResult` into a quality, a score, a combo count and
 * a reaction value. State 12 folds those totals into accuracy, rank, skill and best or worst
 * times. Several states also update counters at fixed offsets of `saveData` and persist them.
 */
import java.util.Vector;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameView extends GameCanvas implements Runnable
{
	private static long lastTick;
	public static GloftBRC3 midlet;
	private static boolean paused = false;
	private static boolean running;
	private static long pauseStart;
	private static boolean exitPending;
	private static int nextState = -1;
	private static String loadingText = "";
	private static int[][] menuLayout;
	private static int scaleFixed = 262144;
	private static int stepFixed = 3276;
	private static boolean initialized = false;
	private static int frameCount;
	private static int keyCode;
	private static boolean keyDown;
	private static boolean keyReleased;
	private static int keyRepeat;
	private static int[] keyBuffer;
	private static int keyBufferSize;
	private static boolean redrawAll = true;
	private static int offsetX = 0;
	private static int offsetY = -60;
	private static int blinkTimer;
	private static int cursorTimer;
	public static int difficulty;
	/**
	 * Score in tenths: state 11 adds and subtracts here and publishes `score` as this value
	 * divided by 10.
	 */
	private static int scoreRaw;
	private static int displayMode;
	private static int hitResult;
	private static int previousHitResult;
	private static ActorBank noteBank;
	private static ActorBank effectBank;
	private static long hitOffset;
	private static int gameMode;
	// bit positions used to build unlock masks, two entries per menu item
	private static int[] unlockBitTable = {9, 33, 14, 36, 19, 40, 27, 47, 28, 48, 38, 58, 23, 44, 37, 57, 62, 60, 63, 62};
	private static int menuScroll;
	private static int menuIndex;
	private static int[][] trackData;
	private static int[][] songMenuItems;
	private static int[] songMenuState;
	private static int[][] modeMenuItems;
	private static int[] modeMenuState;
	private static int itemCount;
	private static int difficultyCursor;
	private static int[][] difficultyMenuItems;
	private static int[] difficultyMenuState;
	private static int promptId;
	private static String promptText;
	private static int[] lineBreaks;
	private static int lineCount;
	private static byte[][] noteCharts;
	private static int textWidth;
	private static int textHeight;
	private static int textScroll;
	private static int[][] textLayout;
	private static String popupText;
	private static Vector pendingNotes;
	private static boolean highlightShown;
	private static boolean songStarted;
	private static int songTimer;
	private static boolean songFinished;
	private static int noteIndex;
	private static boolean lessonDone;
	private static int score;
	private static int greatCount;
	private static int goodCount;
	private static int poorCount;
	private static int maxCombo;
	private static int hitQuality;
	private static boolean hitRegistered;
	private static int combo;
	private static int beatInterval;
	private static int lessonDelay;
	/**
	 * Allocated on first use in state 12 with five slots indexed by `roundIndex`.
	 */
	private static byte[] rankHistory;
	private static int[][] pauseMenuItems;
	private static int[] pauseMenuState;
	private static int[][] tutorialData;
	public static int screenWidth;
	public static int screenHeight;
	private static int stageLevel;
	private static int[][] lessonData;
	private static int hitCount;
	private static int missCount;
	private static int accuracy;
	private static int rank;
	private static int totalReaction;
	private static int resultStep;
	private static boolean resultShown;
	private static boolean resultAnimated;
	private static int[][] replayData;
	private static int[][] chartTable;
	private static int[][] chartCursor;
	private static int loadingStep;
	private static int unlockCursor;
	private static int messageId;
	private static boolean rankChanged;
	private static int bonusPoints;
	private static int bonusDisplay;
	private static int summaryPage;
	private static int gaugeMax;
	private static int finalPercent;
	private static int[][] optionsMenuItems;
	private static int[] optionsMenuState;
	private static int scrollX;
	private static int scrollY;
	private static int scrollSpeed;
	private static int creditsLine;
	/**
	 * Per-track value adjusted in state 12 and, outside practice mode, clamped there to 0..1000.
	 */
	private static int[] trackSkill;
	private static int summaryStep;
	private static long stateTimer;
	private static int[][] titleMenuItems;
	private static int[] titleMenuState;
	private static int[][] confirmMenuItems;
	private static int[] confirmMenuState;
	private static int fadeStep;
	private static String nameInput;
	private static int nameCursor;
	private static int nameLength;
	private static int soundOption;
	private static int helpPage;
	private static int resultType;
	private static byte[][] textPages;
	private static int[][] trophyData;
	private static int[][] extraMenuItems;
	private static int[] extraMenuState;
	private static int[][] timingTable;
	private static int viewX;
	private static int viewY;
	private static int viewWidth;
	private static int viewHeight;
	public static Sprite[] sprites;
	private static Object[] resources;
	/**
	 * Zeroed on entering state 0; slot 1 then holds `gameMode` and, in mode 4, slot 3 holds an
	 * unlock bit mask.
	 */
	private static int[] stateParams;
	private static int transitionStep;
	private static int transitionTimer;
	private static int playMode;
	private static int challengeMode;
	private static int selectedTrack;
	private static long stateStartTime;
	private static int roundIndex;
	private static int[] trackTypes;
	private static int bestTrack;
	private static int bestTime;
	private static int worstTime;
	private static int worstTrack;
	/**
	 * State 45 sums the first three entries to get the final percentage; state 12 fills the entry
	 * at `roundIndex` with the rank.
	 */
	private static int[] roundResults;
	private static int playCount;
	private static int spriteFrame;
	private static boolean transitionDone;
	public static int state;
	/**
	 * Save buffer read by byte index and by int at offsets 485, 489 and 493, which state 11 uses
	 * as running counters.
	 */
	private static byte[] saveData;

	// Prepares the state that was just entered.
	private static void enterState() {
		// States with no case do nothing; the `break` statements in cases 11, 13, 59 and 72 leave
		// the switch just as `return` does, because nothing follows it.
		switch (state) {
			case 0:
				{
					clearScreenState();
					transitionDone = false;
					for (int idx = 0; idx < stateParams.length; idx++) {
						stateParams[idx] = 0;
					}
					// Fixes the visible area at 128 by 160 starting at the origin.
					int left = 0;
					int top = 0;
					int zoom = 1;
					int bottom = 160;
					int right = 128;
					int dx = 0;
					int dy = 0;
					viewX = 0;
					viewY = 0;
					viewWidth = 128;
					viewHeight = 160;
					int mode = gameMode;
					stateParams[1] = mode;
					if (gameMode == 1) {
						loadSpriteGroup(new int[]{0});
						loadSpriteGroup(new int[]{1});
					}
					if (gameMode == 4) {
						// Shift binds looser than `%`, so this is `1 << (entry % 32)` using the
						// second table entry of the menu item; menuIndex 0 reads 33, giving 1 << 1
						// = 2. menuIndex must stay below 10 for the 20-entry table.
						int unlockMask = 1 << unlockBitTable[(menuIndex << 1) + 1] % 32;
						stateParams[3] = unlockMask;
						highlightShown = false;
						refreshUnlocks();
						fadeStep = 0;
					}
					if (gameMode == 2) {
						loadSpriteGroup(new int[]{1});
						sprites[8] = null;
						sprites[1] = null;
					}
					// The transition values are set before `resetTimers` runs.
					transitionTimer = 100;
					transitionStep = -2;
					resetTimers();
					return;
				}
			case 1:
				return;
			case 2:
				initPlay();
				return;
			case 3:
				startFade(0, 1);
				return;
			case 4:
				// Every song item gets the selected track and a value from every third column of
				// that track's row, so the row needs at least three entries per item.
				for (int idx = 0; idx < songMenuItems.length; idx++) {
					songMenuItems[idx][8] = selectedTrack;
					songMenuItems[idx][10] = trackData[selectedTrack][idx * 3 + 2];
				}
				initMenu(songMenuItems, songMenuState);
				resetMenuInput();
				menuIndex = 0;
				songMenuState[9] = 0;
				// Only the first two items get an unlock flag; track 2 checks ids 4 and 5.
				for (int idx = 0; idx < 2; idx++) {
					songMenuItems[idx][2] = isUnlocked((selectedTrack << 1) + idx) ? 1 : 0;
				}
				return;
			case 5:
				initMenu(modeMenuItems, modeMenuState);
				resetMenuInput();
				playMode = 0;
				modeMenuState[9] = 0;
				return;
			case 6:
				{
					difficultyCursor = 0;
					initMenu(difficultyMenuItems, difficultyMenuState);
					resetMenuInput();
					int track = selectedTrack;
					// Play modes 2 and 3 replace the selected track with the fixed rows 5 and 6
					// for the difficulty menu.
					int useAltA = playMode == 2 ? 1 : 0;
					int useAltB = playMode == 3 ? 1 : 0;
					if (useAltA != 0) {
						track = 5;
					}
					if (useAltB != 0) {
						track = 6;
					}
					for (int idx = 0; idx < difficultyMenuItems.length; idx++) {
						difficultyMenuItems[idx][8] = track;
					}
					difficultyMenuState[9] = 0;
					updateSoftkeys();
					return;
				}
			case 7:
				initResults();
				return;
			case 9:
				noteCharts = (byte[][]) resources[0];
				noteBank = new ActorBank(3, 6, 0);
				setPageCount(noteCharts.length);
				initNotes();
				displayMode = 2;
				effectBank = new ActorBank(1, 8, 2);
				beatInterval = 30;
				hitOffset = 0L;
				pendingNotes = new Vector<>();
				return;
			case 10:
				songTimer = 0;
				noteIndex = -1;
				songStarted = true;
				resetTimers();
				sprites[6].setFrame(spriteFrame);
				noteIndex = 0;
				startSong();
				songFinished = false;
				return;
			case 11:
				{
					hitRegistered = false;
					previousHitResult = hitResult;
					int type = trackTypes[menuIndex];
					int[][] ranges;
					// Each window edge is interpolated between two columns, with difficulty
					// treated as a percentage: columns 10 and 30 at difficulty 50 give 10 +
					// 20*50/100 = 20.
					int earlyLimit = (ranges = (int[][]) resources[6])[type][0] + (ranges[type][2] - ranges[type][0]) * difficulty / 100;
					int lateLimit = ranges[type][1] + (ranges[type][3] - ranges[type][1]) * difficulty / 100;
					// Play mode 2, or play mode 1 with challenge mode 1, uses columns 4–7 instead
					// of 0–3.
					if (playMode == 2 || playMode == 1 && challengeMode == 1) {
						earlyLimit = ranges[type][4] + (ranges[type][6] - ranges[type][4]) * difficulty / 100;
						lateLimit = ranges[type][5] + (ranges[type][7] - ranges[type][5]) * difficulty / 100;
					}
					// Type 7 at stage 2 or higher widens both limits by half, so 20 becomes 30.
					if (type == 7 && stageLevel >= 2) {
						earlyLimit = earlyLimit * 3 / 2;
						lateLimit = lateLimit * 3 / 2;
					}
					// Every judgement adds `hitOffset` to the total at 485 and bumps the count at
					// 489; only a hit (`hitResult` 1) bumps 493.
					int plays = Util.readInt(saveData, 489);
					int hits = Util.readInt(saveData, 493);
					int totalOffset = Util.readInt(saveData, 485);
					Util.writeInt(saveData, 485, (int) (totalOffset + hitOffset));
					if (hitResult == 1) {
						Util.writeInt(saveData, 493, hits + 1);
					}
					Util.writeInt(saveData, 489, plays + 1);
					hitQuality = 0;
					// `(earlyLimit << 2) / 2` is twice `earlyLimit`. The late test runs second and
					// so wins. With early 20 and late 60, an offset of 35 gives 1, 70 gives -1 and
					// 50 gives 0.
					if (hitOffset < (earlyLimit << 2) / 2) {
						hitQuality = 1;
					}
					if (hitOffset > lateLimit) {
						hitQuality = -1;
					}
					if (hitResult == 1) {
						// On difficulty 0 a negative running score is reset to zero before a hit
						// adds to it.
						if (scoreRaw < 0 && difficulty == 0) {
							scoreRaw = 0;
						}
						// Combo is incremented before the tier test, so the fifth hit in a row
						// already gets the 105 factor.
						combo++;
						int qualityFactor;
						if (hitQuality == 1) {
							greatCount++;
							qualityFactor = 120;
						} else if (hitQuality == -1) {
							poorCount++;
							qualityFactor = 80;
						} else {
							goodCount++;
							qualityFactor = 100;
						}
						int factor = qualityFactor;
						int comboFactor = 100;
						if (combo >= 15) {
							comboFactor = 130;
						} else if (combo >= 10) {
							comboFactor = 115;
						} else if (combo >= 5) {
							comboFactor = 105;
						}
						// Gain is baseScore × quality × combo factor / 10000; with base 100, great
						// quality and combo 15 this is 100*120*130/100/100 = 156 raw, or 15.6
						// displayed.
						score = (scoreRaw += baseScore() * factor * comboFactor / 100 / 100) / 10;
						hitCount++;
						int reaction;
						// Reaction uses timing columns 0 and 1 normally and columns 2 and 3 in the
						// same modes that use the alternate windows. It is then raised 15% for a
						// great hit or cut 15% for a poor one.
						if (playMode != 2 && (playMode != 1 || challengeMode != 1)) {
							reaction = timingTable[type][0] + (timingTable[type][1] - timingTable[type][0]) * difficulty / 100;
						} else {
							reaction = timingTable[type][2] + (timingTable[type][3] - timingTable[type][2]) * difficulty / 100;
						}
						if (hitQuality == 1) {
							reaction = reaction * 115 / 100;
						}
						if (hitQuality == -1) {
							reaction = reaction * 85 / 100;
						}
						totalReaction += reaction;
						// A hit leaves here; a miss (-1) is handled below, and any other result
						// only updates the save counters and `hitQuality`.
						break;
					}
					if (hitResult == -1) {
						// The combo is folded into the maximum before it is cleared, and a miss
						// costs one full `baseScore` of raw score.
						if (combo > maxCombo) {
							maxCombo = combo;
						}
						combo = 0;
						score = (scoreRaw -= baseScore()) / 10;
						missCount++;
						hitQuality = 0;
					}
					return;
				}
			case 12:
				{
					resultShown = false;
					resultAnimated = false;
					// Integer percent of hits over all judged notes: 7 hits and 3 misses give 70.
					// No hits yields 0, which also avoids dividing by zero.
					if (hitCount == 0) {
						accuracy = 0;
					} else {
						accuracy = hitCount * 100 / (hitCount + missCount);
					}
					// A combo still running at the end would otherwise never reach `maxCombo`,
					// since only a miss folds it in.
					if (combo > maxCombo) {
						maxCombo = combo;
					}
					computeRank();
					updateRecords();
					saveRecords();
					if (rankHistory == null) {
						rankHistory = new byte[5];
					}
					rankHistory[roundIndex] = (byte) rank;
					int total;
					int time = total = totalReaction;
					int grade = 0;
					resultStep = 0;
					// Thresholds are checked from loose to strict, so the last one met wins: a
					// total of 350 passes 1000, 800, 600 and 400 and ends at grade 4.
					if (time <= 1000) {
						grade = 1;
					}
					if (time <= 800) {
						grade = 2;
					}
					if (time <= 600) {
						grade = 3;
					}
					if (time <= 400) {
						grade = 4;
					}
					if (time <= 200) {
						grade = 5;
					}
					if (time <= 100) {
						grade = 6;
					}
					int gradeCopy = grade;
					// Skill moves only in play mode 1 without challenge; in practice mode it just
					// gains difficulty*10/3, unclamped.
					if (playMode == 1 && challengeMode == 0) {
						if (isPracticeMode()) {
							trackSkill[selectedTrack] += difficulty * 10 / 3;
						} else {
							if (total > 1000) {
								trackSkill[selectedTrack] += 60;
							} else {
								// Target grows from 200 to 500 with skill, so `1000 - target` is
								// never zero. At skill 500 the target is 350: a total of 200 gives
								// (−150)*30/350 = −12, and 600 gives 250*60/650 = 23.
								int target = 200 + trackSkill[selectedTrack] * 300 / 1000;
								if (total != target) {
									int delta = 0;
									if (total < target) {
										delta = (total - target) * 30 / target;
									}
									if (total > target) {
										delta = (total - target) * 60 / (1000 - target);
									}
									trackSkill[selectedTrack] += delta;
								}
							}
							if (trackSkill[selectedTrack] > 1000) {
								trackSkill[selectedTrack] = 1000;
							}
							if (trackSkill[selectedTrack] < 0) {
								trackSkill[selectedTrack] = 0;
							}
						}
					}
					playSound(7);
					if (playMode == 1) {
						roundResults[roundIndex] = rank;
						// Lowest and highest reaction totals are tracked; in challenge mode the
						// best entry stores the menu index instead of the track.
						if (totalReaction < bestTime) {
							bestTime = totalReaction;
							if (challengeMode == 0) {
								bestTrack = selectedTrack;
							} else {
								bestTrack = menuIndex;
							}
						}
						if (totalReaction > worstTime) {
							worstTime = totalReaction;
							worstTrack = selectedTrack;
						}
					}
					stateTimer = 0L;
					return;
				}
			case 13:
				initMenu(pauseMenuItems, pauseMenuState);
				resetMenuInput();
				pauseMenuState[9] = 0;
				// In play mode 1 the second pause item's flag is cleared; otherwise it is set.
				if (playMode == 1) {
					pauseMenuItems[1][1] = 0;
					break;
				}
				pauseMenuItems[1][1] = 1;
				return;
			case 14:
				// Each content state below sizes its pages from the length of its own resource
				// table before running its initializer.
				noteBank = new ActorBank(6, 128, 0);
				setPageCount(((int[][]) resources[1]).length);
				initTraining(difficulty);
				return;
			case 19:
				tutorialData = (int[][]) resources[2];
				noteBank = new ActorBank(10, 10, 0);
				setPageCount(tutorialData.length);
				initTutorial();
				effectBank = new ActorBank(1, 10, 2);
				return;
			case 23:
				lessonData = (int[][]) resources[3];
				lessonDone = false;
				setPageCount(lessonData.length);
				initLesson();
				lessonDelay = 20;
				beatInterval = 30;
				return;
			case 25:
				resultShown = false;
				resultAnimated = false;
				computeRank();
				updateRecords();
				saveRecords();
				// Rank 0 shows text 200; rank r shows 20 + (r−1)*3 plus a random offset from
				// `Util.randomInt(0, 2)`, so rank 2 starts at 23.
				if (rank == 0) {
					int textId = 200;
					showMessage(200, 0, 40);
				} else {
					int textId;
					showMessage(textId = 20 + (rank - 1) * 3 + Util.randomInt(0, 2), 0, 40);
				}
				resetTimers();
				stateTimer = 0L;
				return;
			case 27:
				replayData = (int[][]) resources[4];
				lessonDone = false;
				setPageCount(replayData.length);
				initReplay();
				return;
			case 28:
				setPageCount(((int[][]) resources[5]).length);
				initRanking(difficulty);
				return;
			case 37:
				chartTable = (int[][]) resources[9];
				chartCursor = new int[2][2];
				setPageCount(chartTable.length);
				initChart();
				return;
			case 38:
				setPageCount(((int[][]) resources[7]).length);
				initRecords();
				return;
			case 40:
				loadingStep = 1;
				resetTimers();
				return;
			case 41:
				initSettings();
				return;
			case 42:
				initLanguageSelect();
				return;
			case 44:
				{
					summaryStep = 0;
					stateTimer = 0L;
					displayMode = 1;
					// The bonus is shown at ten times its stored value.
					bonusDisplay = bonusPoints * 10;
					stateStartTime = System.currentTimeMillis();
					selectedTrack = 0;
					showMessage(194 + totalScore() / 20, 0, 0);
					resultStep = 0;
					updateHistory();
					unlockCursor = 0;
					saveData[376] = (byte) bestTrack;
					saveGame();
					rankChanged = false;
					// Byte 379 stores `totalScore()/5` narrowed to a byte, and `rankChanged`
					// records whether that byte differed from the old one.
					byte oldValue = saveData[379];
					saveData[379] = (byte) (totalScore() / 5);
					if (saveData[379] != oldValue) {
						rankChanged = true;
					}
					saveData[371] = (byte) playCount;
					// The summary is always saved through `saveGame`, but `commitSave` runs only
					// outside practice mode.
					if (!isPracticeMode()) {
						commitSave(true);
					}
					summaryPage = 0;
					return;
				}
			case 45:
				{
					stateTimer = 0L;
					selectedTrack = 0;
					displayMode = 1;
					gaugeMax = 100;
					int base = 0;
					int sum;
					int percent;
					// A sum of 18 gives exactly 100 and 0 gives 0. Other sums scale to a percent
					// with −2..2 jitter and are then clamped, so 9 gives about 50.
					if ((sum = roundResults[0] + roundResults[1] + roundResults[2]) == 0) {
						percent = 0;
					} else if (sum == 18) {
						percent = 100;
					} else {
						percent = sum * 100 / 18 + Util.randomBetween(-2, 2);
					}
					if (percent < 0) {
						percent = 0;
					}
					if (percent > 100) {
						percent = 100;
					}
					finalPercent = percent;
					int doubled;
					// Twice the percent picks the message: 40% doubles to 80 and gives 236. Any
					// percent of 50 or more reaches 238.
					if ((doubled = percent << 1) == 0) {
						int textId = 225;
						showMessage(225, 0, 40);
					} else if (doubled < 15) {
						int textId = 226;
						showMessage(226, 0, 40);
					} else if (doubled < 30) {
						int textId = 229;
						showMessage(229, 0, 40);
					} else if (doubled < 50) {
						int textId = 231;
						showMessage(231, 0, 40);
					} else if (doubled < 60) {
						int textId = 233;
						showMessage(233, 0, 40);
					} else if (doubled < 70) {
						int textId = 234;
						showMessage(234, 0, 40);
					} else if (doubled < 80) {
						int textId = 235;
						showMessage(235, 0, 40);
					} else if (doubled < 90) {
						int textId = 236;
						showMessage(236, 0, 40);
					} else if (doubled < 100) {
						int textId = 237;
						showMessage(237, 0, 40);
					} else {
						int textId = 238;
						showMessage(238, 0, 40);
					}
					resultStep = 0;
					saveData[377] = (byte) bestTrack;
					saveData[372] = (byte) playCount;
					commitSave(true);
					return;
				}
			case 46:
				initMenu(optionsMenuItems, optionsMenuState);
				resetMenuInput();
				optionsMenuState[9] = 0;
				return;
			case 47:
				return;
			case 48:
				initStats();
				return;
			case 49:
				creditsLine = 0;
				initCredits();
				openTextBox(364, 0, 40, 10, 105, 70, 40, 0, 3);
				return;
			case 50:
				initMenu(titleMenuItems, titleMenuState);
				resetMenuInput();
				titleMenuState[9] = 0;
				// In practice mode the third title item's flag is cleared.
				titleMenuItems[2][2] = isPracticeMode() ? 0 : 1;
				return;
			case 51:
				initMenu(confirmMenuItems, confirmMenuState);
				resetMenuInput();
				confirmMenuState[9] = 0;
				return;
			case 52:
				initCalendar();
				return;
			case 53:
				return;
			case 54:
				{
					nameInput = "";
					nameCursor = 0;
					nameLength = 0;
					initNameEntry();
					int textId = 96;
					showMessage(96, 0, 40);
					return;
				}
			case 55:
				{
					// Only when bit value 2 of byte 370 is set is the sound option taken from byte
					// 358, as 0 for zero and 1 otherwise.
					if ((saveData[370] & 2) == 2) {
						soundOption = saveData[358] == 0 ? 0 : 1;
					}
					int textId = 101;
					showMessage(101, 0, 40);
					return;
				}
			case 56:
				initGraph();
				return;
			case 57:
				initHistoryView();
				return;
			case 58:
				helpPage = 0;
				openTextBox(105, 0, 0, 12, 20, 73, 45, 0, 3);
				return;
			case 59:
				{
					stateTimer = 0L;
					// Byte 327 equal to 5 outside challenge mode selects result type 0 with text
					// 553; anything else gives type 1 with text 91.
					if (saveData[327] == 5 && challengeMode == 0) {
						resultType = 0;
						int textId = 553;
						showMessage(553, 0, 40);
						break;
					}
					int textId = 91;
					showMessage(91, 0, 40);
					resultType = 1;
					return;
				}
			case 60:
				resetTimers();
				stateStartTime = System.currentTimeMillis();
				updateSoftkeys();
				refreshUnlocks();
				return;
			case 61:
				return;
			case 62:
				setPageCount(textPages.length);
				initTextPages(difficulty);
				return;
			case 63:
				setPageCount((trophyData = (int[][]) resources[8]).length);
				initTrophies();
				return;
			case 66:
				startSong();
				return;
			case 67:
				initMenu(extraMenuItems, extraMenuState);
				resetMenuInput();
				extraMenuState[9] = 0;
				spriteFrame = 0;
				return;
			case 68:
				displayMode = 0;
				saveGame();
				openTextBox(messageId, 0, 0, 12, 20, 73, 45, 0, 3);
				return;
			case 69:
				initHelp();
				return;
			case 70:
				// State 70 silences audio and shows text 520 in a popup; state 72 hides that popup
				// and refreshes the softkeys.
				stopAudio();
				Popup.show(getText(520), 0);
				return;
			case 71:
				scrollX = 0;
				scrollY = 0;
				scrollSpeed = 35;
				displayMode = 0;
				startScroll(0, 300);
				openTextBox(529, 0, 40, 10, 105, 70, 40, 0, 3);
				return;
			case 72:
				stopAudio();
				Popup.hide();
				updateSoftkeys();
				break;
			default:
				break;
		}
	}
}
