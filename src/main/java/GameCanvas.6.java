import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

/**
 * All game state lives in static fields, so every instance of this canvas reads and writes one
 * shared set of values.
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    static Graphics graphics = null;
    public static GloftBRC3 midlet;
    public static long timestamp;
    private static long lastFrameTime;
    private static boolean keyHeld;
    private static boolean keyReleased;
    private static boolean needsRepaint;
    private static Image backBuffer;
    private static int scoreAdjust;
    private static String statusText = "";
    private static int maxSpeed = 262144;
    private static int acceleration = 3276;
    private static int scaleStep = 4096;
    private static int scaleRange = scaleStep - scaleOffset;
    private static int zoom;
    private static boolean zooming;
    private static boolean firstRun = true;
    private static long idleTime;
    private static int baseDifficulty;
    private static int maxDifficulty;
    public static int difficulty;
    private static int difficultyTrend;
    public static int variant;
    private static int lastOutcome;
    public static ObjectPool mainPool;
    public static ObjectPool extraPool;
    private static ObjectPool overlayPool;
    private static long elapsedTime;
    private static int launchType;
    private static int[][] levelTable;
    private static int selectedGame;
    private static int[][] categoryLayouts;
    private static int roundIndex;
    private static int textPage;
    private static int textLines;
    private static int textScroll;
    private static int barValue;
    private static Tile[][] tileGrid;
    private static int barTarget;
    private static int barSpeed;
    public static int pressedKeys;
    private static int blinkTimer;
    private static byte[][] levelData;
    private static boolean dataLoaded;
    private static int cursorIndex;
    public static int releasedKeys;
    private static int itemCount;
    private static int[] itemOrder;
    private static int[] itemValues;
    private static int[][] itemPositions;
    private static Vector pendingItems;
    private static boolean timerRunning;
    private static boolean introActive;
    private static int introFrame;
    private static boolean introDone;
    private static int introIndex;
    private static boolean answerGiven;
    private static int difficultyBonus;
    private static int previousDifficulty;
    private static int bonusPoints;
    private static int penaltyPoints;
    private static int bestStreak;
    private static int performanceTier;
    private static int streak;
    private static int countdown;
    private static int timeLimit;
    private static byte[] marks;
    private static int comboCount;
    private static int hintCount;
    private static int lives;
    public static int[][] puzzleTable;
    public static int pointerX;
    public static int pointerY;
    public static int pointerState;
    public static int[][] patternTable;
    private static int selectedCell;
    private static int questionIndex;
    private static Image snapshot;
    private static int answerIndex;
    private static int choiceCount;
    private static int correctChoice;
    private static int roundTimer;
    private static int roundCount;
    private static int[][] answerGrid;
    private static int gridSize;
    private static int[][] shapeTable;
    private static int[] answerSlots;
    public static int frameCounter;
    private static int delayTimer;
    private static boolean challengeMode;
    private static int targetValue;
    private static int inputValue;
    private static int digitCount;
    public static int[][] wordTable;
    public static int touchX;
    public static int touchY;
    private static int[] numberPool;
    public static int animCounter;
    private static int[] flashTimes;
    private static int[][] sequenceTable;
    private static int flashIndex;
    private static int[][] moveHistory;
    private static int moveCount;
    private static int targetCount;
    private static int correctCount;
    private static int wrongCount;
    private static int accuracy;
    private static int mark;
    private static int resultValue;
    private static int grade;
    private static int gradeFrame;
    private static boolean highScoreFlag;
    private static boolean rewardFlag;
    private static int[][] colorTable;
    private static int[][] symbolTable;
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;
    private static int[][] numberTable;
    private static int[][] pathTable;
    private static int[][] pathEnds;
    private static int[][] memoryTable;
    private static int pageIndex;
    private static int popupTextId;
    private static int scaleMax;
    private static int scaleValue;
    private static int animTime;
    private static int animFrame;
    private static int animSpeed;
    private static int helpPage;
    private static int[] categorySkill;
    private static long resultTimer;
    private static int[][] settingsMenuItems;
    private static int loadStep;
    private static int soundSetting;
    private static int creditsScroll;
    private static int[][] quizTable;
    private static int[][] profileMenuItems;
    private static boolean touchEnabled;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    public static boolean soundOn;
    public static Sprite[] sprites;
    private static Object[] resources;
    private static int[] sessionParams;
    private static int transitionStep;
    private static int transitionLevel;
    private static int serviceId;
    private static int gameMode;
    private static int subMode;
    private static int selectedCategory;
    private static long loadStartTime;
    private static int sessionSlot;
    private static int referenceDifficulty;
    private static int bestCategory;
    private static int bestResult;
    private static int worstResult;
    private static int worstCategory;
    private static int[] slotMarks;
    private static int lastCategory;
    private static int paletteIndex;
    private static boolean sessionStarted;
    public static int state;
    private static int[] frameSequence;
    private static int frameIndex;
    public static int nextState;
    private static byte[] saveData;
    private static int profileStep;
    private static int scrollOffset;
    private static int[] profileMenuState;
    private static int[][] gameMenuItems;
    private static int[][] levelMenuItems;
    private static int[][] optionMenuItems;
    private static int[][] modeMenuItems;
    public static int[] scoreHistory;
    private static int[] modeMenuState;
    private static int[] profileListState;
    private static int[] settingsMenuState;
    private static int[] gameMenuState;
    private static int[] optionMenuState;
    private static int[] levelMenuState;
    private static boolean menuConfirmed;
    private static Dialog activeDialog;

    // Draws two centred labels with an optional icon between them; returns (x << 16) + combined text width.
    private static int drawLabelPair(String leftText, String rightText, int font, int y, int iconSprite, int iconFrame,
            boolean staticIcon, int gap, int iconOffsetX, int iconOffsetY, boolean drawBackground) {
        sprites[16].setPalette(paletteIndex);
        int leftWidth = getTextWidth(leftText, 4112);
        int rightWidth = getTextWidth(rightText, 4112);
        int padding = 0;
        // The icon and a non-empty right text each add 8 pixels between the two labels.
        if (iconSprite != -1) {
            padding = 8;
        }
        if (rightText.length() > 0) {
            padding += 8;
        }
        int totalWidth = leftWidth + rightWidth + gap + padding;
        if (drawBackground) {
            sprites[16].paintFrame(graphics, 0, 180, y, 0);
        }
        // Subtraction binds tighter than the shift, so this is (360 - totalWidth) / 2 and centres
        // the row on a 360-pixel width. A total of 100 gives x = 130, and a row wider than 360
        // gives a negative x.
        int x = 360 - totalWidth >> 1;
        drawText(leftText, x, y + 13, 0x1000 | font, 0);
        drawText(rightText, x + leftWidth + gap + padding, y + 13, 0x1000 | font, 0);
        // The icon sits 8 pixels after the left text, before iconOffsetX and iconOffsetY are
        // added.
        int iconX = x + leftWidth + 8;
        if (iconSprite != -1) {
            if (staticIcon) {
                sprites[iconSprite].paintFrame(graphics, iconFrame, iconX + iconOffsetX, y + iconOffsetY, 0);
            } else {
                drawAnimatedFrame(iconSprite, iconFrame, (long) frameSequence[frameIndex], iconX + iconOffsetX, y + iconOffsetY);
            }
        }
        // x goes in the upper 16 bits and the two text widths in the lower bits, so callers split
        // the value with >> 16 and & 0xFFFF. The width excludes gap and padding and must stay
        // below 65536 to decode.
        return (x << 16) + leftWidth + rightWidth;
    }

    /**
     * Recomputes difficulty for the next round. A pending one-step adjustment takes priority, then
     * the adaptive rule for mode 1, then the mode-based formula.
     */
    private static void updateDifficulty() {
        // A pending adjustment overrides every other rule: 1 raises difficulty by one and any
        // other non-zero value lowers it by one. The result stays within 0..99 and the request is
        // cleared.
        if (scoreAdjust != 0) {
            if (scoreAdjust == 1) {
                difficulty++;
            } else {
                difficulty--;
            }
            if (difficulty < 0) {
                difficulty = 0;
            }
            if (difficulty > 99) {
                difficulty = 99;
            }
            scoreAdjust = 0;
            return;
        }
        // Nothing on this path clamps difficulty to 0..99.
        if (isAdaptiveMode() && gameMode == 1) {
            if (lastOutcome == 1) {
                if (performanceTier == 1) {
                    difficulty += 10;
                } else if (performanceTier == 0) {
                    difficulty += 8;
                } else {
                    difficulty += 5;
                }
            } else {
                // On a loss, difficulty moves halfway back toward previousDifficulty, truncating
                // toward zero: from 50 with a previous value of 40 it becomes 45.
                // previousDifficulty is set to difficulty on every pass through this branch, so
                // this changes something only if difficulty was altered elsewhere in between.
                difficulty = previousDifficulty + (difficulty - previousDifficulty) / 2;
            }
            previousDifficulty = difficulty;
            // Once three answers have been counted, right or wrong together, the session moves to
            // state 12, which computes the final mark.
            if (correctCount + wrongCount >= 3) {
                setState(12);
                return;
            }
            return;
        }
        maxDifficulty = 99;
        // When gameMode is not 2 the last clause is always true, so this test reduces to gameMode
        // not being 0, 2 or 3. Those three modes take the round-based formula instead.
        if (gameMode != 0 && gameMode != 2 && gameMode != 3 && (gameMode != 2 || subMode != 0)) {
            difficulty = baseDifficulty + difficultyBonus;
        } else if ((difficulty = difficultyBonus + roundIndex * 33) < roundIndex * 33) {
            difficulty = roundIndex * 33;
            difficultyTrend = 0;
        }
        if (difficulty < 0) {
            difficulty = 0;
        }
        if (difficulty > maxDifficulty) {
            difficulty = maxDifficulty;
        }
        if (gameMode == 1) {
            // This runs after the 0..maxDifficulty clamp, so in mode 1 the window from
            // referenceDifficulty - 10 to referenceDifficulty + 20 has the last word.
            if (difficulty < referenceDifficulty - 10) {
                difficulty = referenceDifficulty - 10;
            }
            if (difficulty > referenceDifficulty + 20) {
                difficulty = referenceDifficulty + 20;
            }
        }
    }

    private static void resetTimer() {
        elapsedTime = 0L;
    }

    private static void updateTimer() {
        // Time accumulates only while timerRunning is set. resetTimer zeroes the total but leaves
        // the flag alone.
        if (!timerRunning) {
            return;
        }
        elapsedTime += getFrameDelta();
    }

    // value * factor / 50, rounded half up
    private static int scaleRounded(int value, int factor, int unused) {
        int result = value * factor / 50;
        int remainder;
        // The remainder is value * factor modulo 50, so 7 * 11 = 77 gives 1 with remainder 27 and
        // rounds to 2, while 7 * 9 = 63 gives 1 with remainder 13 and stays 1. Java division
        // truncates toward zero, so a negative product never rounds, and the product must fit in
        // an int.
        if ((remainder = value * factor - result * 50) >= 25) {
            result++;
        }
        return result;
    }

    /**
     * Performs one-time setup for the state just entered. Each case returns when done, and a state
     * with no case does nothing.
     */
    private static void initState() {
        switch (state) {
            case 0:
                {
                    sessionStarted = false;
                    // All session parameters are zeroed first. Then slot 1 records the launch type
                    // and, for launch type 4, slot 3 records the game bit.
                    for (int k = 0; k < sessionParams.length; k++) {
                        sessionParams[k] = 0;
                    }
                    int left = 0;
                    int top = 0;
                    int scale = 1;
                    int height = 640;
                    int width = 360;
                    int offsetX = 0;
                    int offsetY = 0;
                    // The clip starts as the full 360 x 640 screen.
                    clipX = 0;
                    clipY = 0;
                    clipWidth = 360;
                    clipHeight = 640;
                    int launch = launchType;
                    sessionParams[1] = launch;
                    if (launchType == 1) {
                        loadResources(new int[]{0});
                        loadResources(new int[]{1});
                    }
                    if (launchType == 4) {
                        // % binds tighter than <<, so this is 1 << (gameInfo[...] % 32), which
                        // keeps the shift inside an int's 32 bits. Each game's entry is read from
                        // the odd index of its pair in gameInfo.
                        int gameBit = 1 << gameInfo[(selectedGame << 1) + 1] % 32;
                        sessionParams[3] = gameBit;
                        timerRunning = false;
                        prepareLoading();
                        loadStep = 0;
                        int language = getLanguageIndex();
                        try {
                            // A failure while loading the text pack is swallowed. The language's
                            // text block is loaded either way.
                            loadTextPack(language + 103 - 6);
                        } catch (Exception ignored) {}
                        loadTextBlock(getLanguageIndex());
                    }
                    // Launch type 2 loads only resource group 1 and clears sprite slots 19 and 2.
                    if (launchType == 2) {
                        loadResources(new int[]{1});
                        sprites[19] = null;
                        sprites[2] = null;
                    }
                    transitionLevel = 100;
                    transitionStep = -2;
                    resetInput();
                    clearTouchAreas();
                    addButton(0, 160, 75, 270, 516, false);
                    addButton(180, 160, 75, 270, 2049, false);
                    return;
                }
            case 1:
                return;
            case 2:
                initTitle();
                return;
            case 3:
                transition(4, 1);
                return;
            case 4:
                // Item k takes entries 3k, 3k + 1 and 3k + 2 of the selected category's layout
                // row, so the row needs three entries per menu item.
                for (int k = 0; k < gameMenuItems.length; k++) {
                    gameMenuItems[k][8] = selectedCategory;
                    gameMenuItems[k][10] = categoryLayouts[selectedCategory][k * 3];
                    gameMenuItems[k][11] = categoryLayouts[selectedCategory][k * 3 + 1];
                    gameMenuItems[k][14] = categoryLayouts[selectedCategory][k * 3 + 2];
                }
                initMenu(gameMenuItems, gameMenuState);
                refreshMenu();
                selectedGame = 0;
                gameMenuState[9] = 0;
                // Lock flags cover exactly five items, indexed as selectedCategory * 5 + k.
                // Category 2's items therefore use unlock slots 10 to 14.
                for (int k = 0; k < 5; k++) {
                    gameMenuItems[k][2] = isUnlocked(selectedCategory * 5 + k) ? 1 : 0;
                }
                menuConfirmed = false;
                return;
            case 5:
                initMenu(modeMenuItems, modeMenuState);
                refreshMenu();
                gameMode = 0;
                modeMenuState[9] = 0;
                clearTouchAreas();
                updateModeMenu();
                return;
            case 6:
                {
                    roundIndex = 0;
                    initMenu(levelMenuItems, levelMenuState);
                    refreshMenu();
                    int category = selectedCategory;
                    int versusMode = gameMode == 2 ? 1 : 0;
                    int freeMode = gameMode == 3 ? 1 : 0;
                    // Versus (mode 2) and free (mode 3) menus show categories 5 and 6 instead of
                    // the selected one.
                    if (versusMode != 0) {
                        category = 5;
                    }
                    if (freeMode != 0) {
                        category = 6;
                    }
                    for (int k = 0; k < levelMenuItems.length; k++) {
                        levelMenuItems[k][8] = category;
                    }
                    levelMenuState[9] = 0;
                    resumeGame();
                    menuConfirmed = false;
                    return;
                }
            case 7:
                initCategoryScreen();
                return;
            case 8:
                // Entering a play state replaces these pools, and the earlier pool objects are no
                // longer referenced from these fields.
                mainPool = new ObjectPool(2, 16, 0);
                extraPool = new ObjectPool(1, 16, 1);
                tileGrid = new Tile[5][6];
                setupTiles(difficulty);
                return;
            case 9:
                dataLoaded = true;
                levelData = (byte[][]) resources[0];
                mainPool = new ObjectPool(3, 6, 0);
                initBoardGraphics();
                initTileBoard();
                variant = 2;
                overlayPool = new ObjectPool(1, 8, 2);
                countdown = 30;
                elapsedTime = 0L;
                pendingItems = new Vector<>();
                return;
            case 10:
                introFrame = 0;
                introIndex = -1;
                introActive = true;
                resetInput();
                sprites[15].setPalette(paletteIndex);
                introIndex = 0;
                initIntroPage();
                introDone = false;
                return;
            case 11:
                initLoadingScreen();
                return;
            case 12:
                {
                    loadTextBlock(31);
                    loadTextBlock(32);
                    highScoreFlag = false;
                    rewardFlag = false;
                    // Testing correctCount first avoids dividing by zero when no answers were
                    // given. 7 right and 3 wrong give 70.
                    if (correctCount == 0) {
                        accuracy = 0;
                    } else {
                        accuracy = correctCount * 100 / (correctCount + wrongCount);
                    }
                    if (streak > bestStreak) {
                        bestStreak = streak;
                    }
                    System.out.println("");
                    System.out.println(" = COMPUTE FINAL MARK =================================");
                    computeScore();
                    computeAccuracy();
                    computeMark();
                    System.out.println(" ======================================================");
                    System.out.println("");
                    // marks is created on first use with five slots, so sessionSlot must be in
                    // 0..4.
                    if (marks == null) {
                        marks = new byte[5];
                    }
                    marks[sessionSlot] = (byte) mark;
                    int result;
                    int value = result = resultValue;
                    int rank = 0;
                    gradeFrame = 13;
                    // The checks run from loosest to strictest and each later match overrides the
                    // earlier one, so a lower result ranks higher. Above 1000 stays rank 0 with
                    // frame 13, 350 gives rank 4 with frame 7, and 100 or less gives rank 6 with
                    // frame 3.
                    if (value <= 1000) {
                        rank = 1;
                        gradeFrame = 13;
                    }
                    if (value <= 800) {
                        rank = 2;
                        gradeFrame = 11;
                    }
                    if (value <= 600) {
                        rank = 3;
                        gradeFrame = 9;
                    }
                    if (value <= 400) {
                        rank = 4;
                        gradeFrame = 7;
                    }
                    if (value <= 200) {
                        rank = 5;
                        gradeFrame = 5;
                    }
                    if (value <= 100) {
                        rank = 6;
                        gradeFrame = 3;
                    }
                    int finalRank = rank;
                    if (gameMode == 1 && subMode == 0) {
                        if (isAdaptiveMode()) {
                            // Adaptive sessions add difficulty * 10 / 3 to the skill, for example
                            // 100 at difficulty 30, with no 0..1000 clamp.
                            categorySkill[selectedCategory] += difficulty * 10 / 3;
                        } else {
                            if (result > 1000) {
                                categorySkill[selectedCategory] += 60;
                            } else {
                                // The expected result rises with skill: 0 expects 200, 500 expects
                                // 350 and 1000 expects 500. Below expectation the change is
                                // (result - expected) * 30 / expected, reaching -30 at a result of
                                // 0. Above it the change reaches +60 at 1000. expected is at least
                                // 200 and, while skill stays within 0..1000, at most 500, so
                                // neither divisor is zero.
                                int expected = 200 + categorySkill[selectedCategory] * 300 / 1000;
                                if (result != expected) {
                                    int delta = 0;
                                    if (result < expected) {
                                        delta = (result - expected) * 30 / expected;
                                    }
                                    if (result > expected) {
                                        delta = (result - expected) * 60 / (1000 - expected);
                                    }
                                    categorySkill[selectedCategory] += delta;
                                }
                            }
                            if (categorySkill[selectedCategory] > 1000) {
                                categorySkill[selectedCategory] = 1000;
                            }
                            if (categorySkill[selectedCategory] < 0) {
                                categorySkill[selectedCategory] = 0;
                            }
                        }
                    }
                    grade = finalRank;
                    loadTextBlock(getLanguageIndex());
                    pushState(33);
                    if (gameMode == 1) {
                        slotMarks[sessionSlot] = mark;
                        // A lower resultValue counts as better, in line with the rank table.
                        // bestCategory holds the game index instead of the category when subMode
                        // is not 0.
                        if (resultValue < bestResult) {
                            bestResult = resultValue;
                            if (subMode == 0) {
                                bestCategory = selectedCategory;
                            } else {
                                bestCategory = selectedGame;
                            }
                        }
                        if (resultValue > worstResult) {
                            worstResult = resultValue;
                            worstCategory = selectedCategory;
                        }
                    }
                    resultTimer = 0L;
                    return;
                }
            case 13:
                initResultScreen();
                return;
            case 14:
                mainPool = new ObjectPool(6, 128, 0);
                setupPuzzle(difficulty);
                scrollOffset = -10;
                resetRound();
                return;
            case 15:
                puzzleTable = (int[][]) resources[2];
                initPuzzle();
                mainPool = new ObjectPool(4, 4, 0);
                startPuzzle();
                return;
            case 16:
                patternTable = (int[][]) resources[4];
                mainPool = new ObjectPool(7, 20, 0);
                selectedCell = -1;
                initPattern();
                resetRound();
                return;
            case 17:
                mainPool = new ObjectPool(1, 6, 0);
                setupCounting(difficulty);
                initCounting();
                return;
            case 18:
                mainPool = new ObjectPool(1, 256, 0);
                if (gameMode == 2 || gameMode == 1 && subMode == 1) {
                    extraPool = new ObjectPool(13, 4, 0);
                }
                setupGrid(difficulty);
                return;
            case 19:
                shapeTable = (int[][]) resources[7];
                mainPool = new ObjectPool(10, 10, 0);
                initShapes();
                overlayPool = new ObjectPool(1, 10, 2);
                return;
            case 20:
                challengeMode = gameMode == 2 || gameMode == 1 && subMode == 1;
                mainPool = new ObjectPool(1, 32, 0);
                setupShapes(difficulty);
                return;
            case 21:
                wordTable = (int[][]) resources[9];
                initWords();
                mainPool = new ObjectPool(9, 5, 0);
                startWords();
                return;
            case 22:
                initSequenceIntro();
                return;
            case 23:
                sequenceTable = (int[][]) resources[10];
                answerGiven = false;
                initSequence();
                timeLimit = 60;
                countdown = 30;
                resetRound();
                addButton(290, 585, 70, 55, 202, false);
                return;
            case 24:
                initSequenceResult();
                return;
            case 25:
                highScoreFlag = false;
                rewardFlag = false;
                System.out.println("");
                System.out.println(" = COMPUTE FINAL MARK =================================");
                computeScore();
                computeAccuracy();
                computeMark();
                System.out.println(" ======================================================");
                System.out.println("");
                // Mark 0 has its own message. Every other mark owns a block of ids starting at 300
                // + (mark - 1) * 3, so mark 2 starts at 303, and the random offset picks within
                // the block.
                if (mark == 0) {
                    int messageId = 299;
                    showMessage(299, 0, 0);
                } else {
                    int messageId;
                    showMessage(messageId = 300 + (mark - 1) * 3 + RandomUtil.randomIndex(0, 2), 0, 0);
                }
                resetInput();
                resultTimer = 0L;
                clearTouchAreas();
                addButton(180, 340, 100, 200, 2049, false);
                addButton(10, 340, 100, 200, 516, false);
                return;
            case 26:
                setupSequence(difficulty);
                return;
            case 27:
                colorTable = (int[][]) resources[12];
                answerGiven = false;
                initColors();
                startColors();
                return;
            case 28:
                setupColors(difficulty);
                return;
            case 29:
                initSymbolIntro();
                return;
            case 30:
                symbolTable = (int[][]) resources[17];
                answerGiven = false;
                initSymbols();
                startSymbols();
                return;
            case 31:
                return;
            case 32:
                initCalculation();
                return;
            case 33:
                setupCalculation(difficulty);
                startCalculation();
                return;
            case 34:
                initNumberIntro();
                return;
            case 35:
                numberTable = (int[][]) resources[20];
                answerGiven = false;
                initNumbers();
                return;
            case 36:
                setupPath(difficulty);
                initPathIntro();
                return;
            case 37:
                pathTable = (int[][]) resources[23];
                pathEnds = new int[2][2];
                initPath();
                return;
            case 38:
                initMemoryIntro();
                startMemoryIntro();
                return;
            case 39:
                memoryTable = (int[][]) resources[25];
                initMemory();
                return;
            case 40:
                pageIndex = 1;
                resetInput();
                clearTouchAreas();
                addButton(120, 290, 120, 45, 0, false);
                addButton(120, 350, 120, 45, 1, false);
                menuConfirmed = false;
                touchEnabled = true;
                return;
            case 41:
                initStats();
                return;
            case 42:
                initRanking();
                return;
            case 43:
                initAwards();
                return;
            case 44:
                initHistory();
                return;
            case 45:
                addButton(180, 340, 100, 200, 2049, false);
                addButton(10, 340, 100, 200, 516, false);
                resultTimer = 0L;
                selectedCategory = 0;
                if (subMode == 2) {
                    variant = 0;
                    scaleMax = 70;
                    int total;
                    int percent;
                    // A total of 18 is treated as full. Totals of 0 and 18 map exactly to 20 and
                    // 70; any other total gets a random shift of up to one before the 20..70
                    // clamp. A total of 9 gives 45, plus or minus 1.
                    if ((total = slotMarks[0] + slotMarks[1] + slotMarks[2]) == 0) {
                        percent = 20;
                    } else if (total == 18) {
                        percent = 70;
                    } else {
                        percent = 20 + total * 50 / 18 + RandomUtil.randomOffset(-1, 1);
                    }
                    if (percent < 20) {
                        percent = 20;
                    }
                    if (percent > 70) {
                        percent = 70;
                    }
                    scaleValue = percent;
                    saveStat(86, 85, (byte) scaleValue);
                    if (scaleValue == 20) {
                        int messageId = 318;
                        showMessage(318, 0, 0);
                    } else {
                        int messageId;
                        // 21..30 maps to message 319, 31..40 to 320, and so on up to 61..70 at
                        // 323.
                        showMessage(messageId = 319 + (scaleValue - 21) / 10, 0, 0);
                    }
                    recordScore(scaleValue);
                    // Each branch writes its own pair of save bytes: 402 and 397 here, 401 and 396
                    // in the other branch. saveGame(true) then runs for both.
                    saveData[402] = (byte) bestCategory;
                    saveData[397] = (byte) lastCategory;
                } else {
                    variant = 1;
                    scaleMax = 100;
                    int total;
                    int percent;
                    if ((total = slotMarks[0] + slotMarks[1] + slotMarks[2]) == 0) {
                        percent = 0;
                    } else if (total == 18) {
                        percent = 100;
                    } else {
                        // Same scheme on 0..100 with a shift of up to two: a total of 9 gives 50,
                        // plus or minus 2.
                        percent = total * 100 / 18 + RandomUtil.randomOffset(-2, 2);
                    }
                    if (percent < 0) {
                        percent = 0;
                    }
                    if (percent > 100) {
                        percent = 100;
                    }
                    scaleValue = percent;
                    saveStat(94, 84, (byte) scaleValue);
                    int value;
                    // Zero has its own message. Above zero the bands are under 15, under 30, under
                    // 50, then steps of 10, mapping to messages 325 through 332, and exactly 100
                    // gives 333.
                    if ((value = scaleValue) == 0) {
                        int messageId = 324;
                        showMessage(324, 0, 0);
                    } else if (value < 15) {
                        int messageId = 325;
                        showMessage(325, 0, 0);
                    } else if (value < 30) {
                        int messageId = 326;
                        showMessage(326, 0, 0);
                    } else if (value < 50) {
                        int messageId = 327;
                        showMessage(327, 0, 0);
                    } else if (value < 60) {
                        int messageId = 328;
                        showMessage(328, 0, 0);
                    } else if (value < 70) {
                        int messageId = 329;
                        showMessage(329, 0, 0);
                    } else if (value < 80) {
                        int messageId = 330;
                        showMessage(330, 0, 0);
                    } else if (value < 90) {
                        int messageId = 331;
                        showMessage(331, 0, 0);
                    } else if (value < 100) {
                        int messageId = 332;
                        showMessage(332, 0, 0);
                    } else {
                        int messageId = 333;
                        showMessage(333, 0, 0);
                    }
                    recordScore(scaleValue);
                    saveData[401] = (byte) bestCategory;
                    saveData[396] = (byte) lastCategory;
                }
                saveGame(true);
                return;
            case 46:
                initMenu(optionMenuItems, optionMenuState);
                refreshMenu();
                optionMenuState[9] = 0;
                return;
            case 47:
                return;
            case 48:
                initOptions();
                return;
            case 49:
                helpPage = 0;
                initHelp();
                openTextBox(548, 0, 5, 17, 413, 235, 84, 0, 3);
                addButton(20, 30, 145, 75, 205, false);
                addButton(180, 30, 135, 75, 206, false);
                addButton(180, 340, 100, 200, 2049, false);
                addButton(10, 340, 100, 200, 516, false);
                addButton(290, 585, 70, 55, 202, false);
                menuConfirmed = false;
                return;
            case 50:
                initSettingsIntro();
                return;
            case 51:
                addButton(65, 145, 222, 51, 0, false);
                addButton(65, 220, 222, 51, 1, false);
                addButton(290, 585, 70, 55, 202, false);
                menuConfirmed = false;
                initMenu(settingsMenuItems, settingsMenuState);
                refreshMenu();
                settingsMenuState[9] = 0;
                touchEnabled = true;
                activeDialog = null;
                return;
            case 52:
                initAbout();
                return;
            case 53:
                clearTouchAreas();
                addButton(20, 300, 220, 60, 203, true);
                return;
            case 54:
                initSoundSettings();
                return;
            case 55:
                {
                    // The stored sound choice is read only when the 2 bit of byte 394 is set.
                    // Otherwise soundSetting keeps its current value.
                    if ((saveData[394] & 2) == 2) {
                        soundSetting = saveData[382] == 0 ? 0 : 1;
                    }
                    int messageId = 120;
                    showMessage(120, 0, 0);
                    clearTouchAreas();
                    addButton(50, 140, 110, 110, 0, false);
                    addButton(200, 140, 110, 110, 1, false);
                    addButton(0, 585, 70, 55, 201, false);
                    addButton(290, 585, 70, 55, 202, false);
                    menuConfirmed = false;
                    return;
                }
            case 56:
                initLanguage();
                return;
            case 57:
                initCredits();
                return;
            case 58:
                creditsScroll = 0;
                openTextBox(124, 0, 0, 30, 60, 210, 240, 0, 8);
                clearTouchAreas();
                addButton(180, 340, 100, 200, 2049, false);
                addButton(10, 340, 100, 200, 516, false);
                addButton(0, 585, 70, 55, 201, false);
                return;
            case 59:
                initReset();
                return;
            case 60:
                {
                    resetInput();
                    loadStartTime = System.currentTimeMillis();
                    resumeGame();
                    prepareLoading();
                    int language;
                    reloadLanguage(language = getLanguageIndex());
                    return;
                }
            case 61:
                return;
            case 62:
                setupQuiz(difficulty);
                initQuizIntro();
                return;
            case 63:
                quizTable = (int[][]) resources[26];
                initQuiz();
                startQuiz();
                return;
            case 64:
                initQuizRound();
                startQuizRound();
                return;
            case 65:
                initQuizResult();
                showQuizResult();
                return;
            case 66:
                initIntroPage();
                return;
            case 67:
                initMenu(profileMenuItems, profileMenuState);
                refreshMenu();
                clearTouchAreas();
                profileListState[9] = 0;
                paletteIndex = 0;
                initProfiles();
                touchEnabled = true;
                profileStep = 2;
                return;
            case 68:
                variant = 0;
                initTutorial();
                openTextBox(popupTextId, 0, 0, 30, 60, 210, 240, 0, 8);
                clearTouchAreas();
                addButton(0, 60, 50, 180, 516, false);
                addButton(120, 60, 50, 180, 2049, false);
                return;
            case 69:
                initExtras();
                return;
            case 70:
                // The game is paused before Extras starts. State 72 stops Extras and then resumes.
                pauseGame();
                Extras.start("", serviceId);
                return;
            case 71:
                animTime = 0;
                animFrame = 0;
                animSpeed = 35;
                variant = 0;
                startScroll(0, 300);
                openTextBox(1435, 0, 5, 22, 413, 235, 84, 0, 3);
                return;
            case 72:
                pauseGame();
                Extras.stop();
                resumeGame();
                return;
            case 73:
                initEnding();
                break;
            default:
                break;
        }
    }
}
