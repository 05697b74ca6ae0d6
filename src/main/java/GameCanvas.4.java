import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Canvas that runs one complete game step inside paint. It merges queued key events, slides the
 * overlay, runs the update for the current screenId, renders, then handles the pause button and
 * the overlay again. All state is static, so every instance shares it. Screens are kept on
 * stateStack indexed by stateDepth, and stateFrames counts the frames spent at each depth.
 */
public final class GameCanvas extends Canvas
        implements Runnable, PlayerListener {

    // Graphics of the frame being painted.
    static Graphics graphics = null;

    private static long lastTickA;
    public static GloftBRC3 display;
    private static long frameStartTime;
    public static long frameDelta;
    /**
     * When set, renderScene is skipped for that frame, and updateMenu3 runs once before the flag
     * is cleared.
     */
    private static boolean finished;
    /**
     * Despite its name this is the re-entry guard for paint: it is true while a step runs, so an
     * overlapping paint returns at once.
     */
    private static boolean gameOverFlag;
    /**
     * Counts completed paint steps. holdStart is compared against it, and every 30th value
     * triggers a freeMemory call.
     */
    private static long blinkTime;
    private static boolean overlayActive;
    private static Image logoImage;
    private static String statusText = "";
    private static int[][] levelData;
    /**
     * 262144 is 1 << 18, the highest of the 19 key bits merged in paint. paint tests the same
     * literal for the pause action.
     */
    private static int pauseKey = 262144;
    private static int boxMarginX = 80;
    private static int boxMarginY = 60;
    private static boolean textShown = false;
    private static boolean cursorShown = false;
    private static int overlayCursor;
    private static int selectedIndex;
    private static boolean menuOpen;
    private static int overlayScroll;
    private static int scrollY;
    /**
     * Two-frame highlight pulse. A nonzero value advances once per frame; it sets column 4 of the
     * selected row to 3 at 2, and back to 0 at 4, where the counter also returns to 0.
     */
    private static int idleTicks;
    /**
     * Milliseconds. Result frames subtract getTimeStep from it with a floor of 0. Above 15000, the
     * pause menu restarts the loop music on resume.
     */
    private static long timeLeft;
    private static int messageIndex;
    public static int level;
    private static int menuState;
    public static int phase;
    public static int result;
    public static SpriteGroup spriteGroup;
    public static SpriteGroup dialog;
    private static SpriteGroup hudList;
    private static long lastSaveTime;
    private static int[][] mainButtons;
    private static boolean flagA;
    private static int levelIndex;
    private static int answerSlot;
    private static int messageTimer;
    private static String header;
    private static int[] scoreTable;
    private static Sprite[][] buttonGrid;
    private static int goalType;
    private static int pressedKey;
    private static int hintCount;
    private static int cols;
    private static int gridWidth;
    private static int baseCount;
    public static int selectedIndex3;
    private static int cursorCol;
    private static int cursorRow;
    private static byte[][] resourceData;
    private static int stepCounter;
    private static int pickIndex;
    public static int pieceCount;
    private static int bonusScore;
    private static int pendingInit;
    private static int[] pieceValues;
    private static int[] pieceSlots;
    public static int[] cellState;
    public static int[] pieceFlags;
    private static int nextSlot;
    private static int[] slotTaken;
    private static int[][] moveLog;
    private static String inputText;
    private static Vector answerTiles;
    private static boolean active;
    private static boolean gameLost;
    private static int outcomeTimer;
    private static boolean flashing;
    private static int hintCode;
    private static boolean needsReload;
    private static int comboCount;
    private static int bestCombo;
    private static int[][] tileLayout;
    /**
     * Index of the faded track, or -1 for none. While it is 0 or more, the volume goes back to 100
     * as soon as no sound is playing.
     */
    private static int fadingTrack;
    private static boolean roundStarted;
    private static int frame;
    private static int frameTimer;
    private static int resultDelay;
    private static boolean bonusEarned;
    private static boolean resultPending;
    private static int[] rowValues;
    private static int[][] cellGrid;
    private static Sprite cardSlots2;
    /**
     * Milliseconds left in the current phase of screen 14. It is refilled with random spans of
     * 2000–5000 ms.
     */
    private static int levelTimeLeft;
    private static int columnWidth;
    private static int ballRadius;
    private static int animMoving;
    private static int animStopped;
    private static int boxWidth;
    private static int targetCount;
    private static int hitCount;
    private static int blockY;
    private static int cellWidth;
    private static int cellHeight;
    private static int cameraX;
    public static int[][] boardCells;
    public static int cursorX6;
    public static int cursorY;
    public static int activeIndex;
    public static int answerCount;
    public static int[][] wordTable;
    private static int speedLevel;
    private static int finalScore;
    private static int selectedColumn;
    private static int dropTimer;
    private static int dropSpeed;
    private static int lineCount;
    private static int pieceType;
    private static int nextPieceType;
    private static int[] pieceOrder;
    private static boolean boardFull;
    private static int slideOffset;
    private static int lastKey;
    private static int[] digitValues;
    private static int digitIndex;
    public static int scoreX;
    public static int scoreY;
    private static int targetValue;
    private static int bestScore;
    private static int roundCount;
    private static int roundLimit;
    private static int streak;
    private static int correctCount;
    private static int wrongCount;
    private static int questionIndex;
    public static int[][] questionTable;
    public static int questionCount;
    public static int[] optionOrder;
    private static int optionIndex;
    private static int[] sequence;
    private static int sequenceLength;
    private static String[] answerWords;
    private static int wordIndex;
    private static int[] letterOrder;
    private static int letterCount;
    private static byte[] letterState;
    private static int[][] gridLetters;
    private static int[] foundWords;
    private static int foundCount;
    private static int trackIndex;
    private static int lapCount;
    private static int carSpeed;
    private static int bonusTime;
    private static boolean resultShown;
    public static int viewWidth;
    public static int viewHeight;
    public static int viewTop;
    public static int offsetX;
    static int offsetY;
    static int fontHeight;
    private static int gameSpeed;
    private static int[] soundIds;
    private static int[] bonusQueue;
    private static int overlayMode;
    private static int overlayProgress;
    private static boolean hasMenuFocus;
    private static boolean canvasReady;
    private static boolean exitRequested;
    private static boolean highlightActive;
    /**
     * Compared with blinkTime, which counts paint steps. A nonzero value or inputLocked arms the
     * delayed key injection at the top of paint.
     */
    private static long holdStart;
    private static boolean inputLocked;
    private static int keyState;
    /**
     * One entry per key index 0–18: 1 queues a press, -1 a release, 0 nothing. It must hold at
     * least 19 entries.
     */
    private static byte[] keyPressCount;
    /**
     * Only the value 1 is read here. It is applied after keyPressCount, so it wins over a release
     * queued in the same frame.
     */
    private static byte[] keyReleaseCount;
    /**
     * With tickMode 0 this holds only the current frame's delta; otherwise it keeps summing across
     * frames.
     */
    private static int accumulatedTicks;
    private static int tickMode;
    private static int previousStatus;
    public static boolean touchEnabled;
    public static Entity[] entities;
    private static int gameMode2;
    private static int modeB;
    private static int categoryIndex;
    private static boolean gateConfirmed;
    private static long lastPressMillis;
    private static int itemSlot;
    private static int[][] menuTable;
    private static int highlightColor;
    private static boolean gateEnabled;
    private static VolumeControl volumeControl;
    public static int screenId;
    private static int lastScreen;
    private static int[] stateStack;
    /**
     * Frames spent at each stack depth. Screens compare it against thresholds such as 50, or set
     * it directly, as screen 8 does with 30.
     */
    private static int[] stateFrames;
    private static int timeIndex;
    private static int stateDepth;
    private static int counterA;
    private static int returnScreen;
    public static String[] strings;
    public static int canvasWidth;
    public static int canvasHeight;
    public static int frameCount;
    /**
     * Byte image of progress. Best values are 16-bit numbers at 102 + level*6 + slot*2 and 282 +
     * track*6 + slot*2. Single flag bytes sit at 690 and 693.
     */
    private static byte[] saveData;
    private static boolean resumeGame;
    private static int[][] itemSlots;
    private static int[][] itemTableA;
    private static int[][] itemTableB;
    private static int[][] edgeTable;
    private static int[] layoutSizes;
    private static int[] layoutMetrics;
    private static int[] edgeOffsets;
    private static int[] pauseOffsets;
    private static int[] flagOffsets;
    private static int[] doorIds;
    /**
     * Overlay slide position, kept between -300 and 0 and moved in steps of 70.
     */
    private static int cameraOffset;
    private static boolean actionPending;
    private static boolean needsLayout2;
    /**
     * Keeps screen 15 from adding its direction buttons more than once per layout pass.
     */
    private static boolean buttonsDirty;
    private static Vector debugMarkers;
    private static TouchEvent pendingEvent;

    /**
     * Runs the whole frame here, not just drawing. In landscape it only paints the notice.
     * Otherwise the step needs canvasReady and is skipped while an earlier step is still running.
     * Exceptions from the step are printed and swallowed, so the guard is always released at the
     * end.
     */
    @Override
	public final void paint(Graphics g) {
        // Landscape orientation is not supported: show a notice instead.
        if (getWidth() > getHeight()) {
            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());
            // The string table may not be loaded yet; until it is, the notice is only a black
            // screen.
            if (strings != null) {
                g.setColor(0xffffff);
                // Anchor 17 is Graphics.HCENTER | Graphics.TOP. The two lines sit 50 pixels above
                // and below the vertical middle.
                g.drawString(strings[1504], getWidth() / 2, (getHeight() / 2) - 50, 17);
                g.drawString(strings[1505], getWidth() / 2, (getHeight() / 2) + 50, 17);
            }
            hideNotify();
            showNotify();
        } else if (!canvasReady || gameOverFlag)
            return;
        else {
            // Set before any work and cleared only after the catch, so a paint that arrives during
            // this step returns without running a second step.
            gameOverFlag = true;
            graphics = g;
            try {
                // Delayed key injection. Once blinkTime has moved more than 10 steps past
                // holdStart, each flagged key code is delivered as a full press and release pair
                // and its flag is cleared. actionPending is raised so touch actions checked in
                // this frame can fire.
                if ((holdStart != 0L || inputLocked) && blinkTime - 10L > holdStart) {
                    holdStart = 0L;
                    inputLocked = false;
                    if (highlightActive) {
                        keyPressed(-7);
                        keyReleased(-7);
                        highlightActive = false;
                    }
                    if (exitRequested) {
                        keyPressed(-6);
                        keyReleased(-6);
                        exitRequested = false;
                    }
                    actionPending = true;
                }
                frameStartTime = System.currentTimeMillis();
                // Counted before any screen runs, so a screen's frame thresholds include the
                // current frame.
                stateFrames[stateDepth]++;
                // The result is discarded; only the call itself, made once per frame, matters
                // here.
                ScaleUtil.random(0, 10000);
                if (tickMode == 0)
                    accumulatedTicks = 0;
                // The compound += narrows the long frameDelta to int implicitly.
                accumulatedTicks += frameDelta;
                // Key bits as they stood before this frame's queued events are applied.
                previousStatus = keyState;
                // Applies queued presses and releases for key indices 0–18, then clears each entry
                // so it is used only once.
                for (int key = 0; key < 19; key++) {
                    if (keyPressCount[key] == 1) {
                        setKeyBits(1 << key);
                        keyPressCount[key] = 0;
                    } else if (keyPressCount[key] == -1) {
                        clearKeyBits(1 << key);
                        keyPressCount[key] = 0;
                    }
                }
                // Runs after the first loop, so a press stored here sets the bit again even if a
                // release for the same key was applied just above.
                for (int key = 0; key < 19; key++) {
                    if (keyReleaseCount[key] == 1) {
                        setKeyBits(1 << key);
                        keyReleaseCount[key] = 0;
                    }
                }
                int closingOverlay;
                // Slides the overlay back in by 70 per frame when levelData is set and counterA is
                // 0, or on a special screen. From -300 that gives -230, -160, -90, -20, then 0
                // after clamping, so five frames. Reaching 0 also resets the overlay cursor and
                // scroll. closingOverlay remembers the first case so this frame's screen update
                // still runs.
                if (((closingOverlay = ((levelData != null && counterA == 0
                        && cameraOffset < 0) ? 1 : 0)
                ) != 0)
                        || (isSpecialScreen() && cameraOffset < 0
                        && counterA == 0)) {
                    cameraOffset += 70;
                    if (cameraOffset > 0) {
                        cameraOffset = 0;
                        overlayCursor = 0;
                        overlayScroll = 0;
                    }
                }
                // Taken before the update, so it names the screen the frame started on even when
                // the update queues another.
                lastScreen = screenId;
                // Breaking out of this block skips only the screen update and applyCheatCode.
                // Rendering, the pause button and the overlay code below still run.
                update: {
                    // While the overlay is shown the current screen is frozen, except in a frame
                    // where it is closing.
                    if (!overlayActive || closingOverlay != 0) {
                        // The gate covers every screen except 0, 7, 10, 11, 12, 13 and 25, which
                        // keep running while its conditions are open.
                        if (gateEnabled && screenId != 10 && screenId != 7 && screenId != 11
                                && screenId != 12 && screenId != 13 && screenId != 25 && screenId != 0) {
                            // No gated screen updates until the mask 1040 is pressed.
                            // refreshPieces runs every frame for 2000 ms after lastPressMillis,
                            // and once more on confirm. needsLayout2 makes the next screen rebuild
                            // its buttons.
                            if (!gateConfirmed) {
                                if (System.currentTimeMillis() - lastPressMillis < 2000L)
                                    refreshPieces();
                                if (checkKeyPressed(1040)) {
                                    gateConfirmed = true;
                                    needsLayout2 = true;
                                    refreshPieces();
                                }
                                break update;
                            }
                            // Screen 10 ends by setting active to true, which stops this push.
                            if (!active && !gameLost) {
                                queueState(10);
                                break update;
                            }
                            // Set by screen 12 when a round ends. Modes 0, 2 and 3 go through
                            // screen 25 first unless resultShown is already set; other modes go
                            // straight to markReady.
                            if (resultPending) {
                                if (!resultShown && (gameMode2 == 0 || gameMode2 == 2 || gameMode2 == 3)) {
                                    queueState(25);
                                    break update;
                                }
                                markReady();
                                resultPending = false;
                                break update;
                            }
                        }
                        // volumeControl must be set whenever gateEnabled is true and a fade is
                        // recorded. 100 is full level on VolumeControl's 0–100 scale.
                        if (gateEnabled && fadingTrack >= 0 && !isSoundPlaying()) {
                            fadingTrack = -1;
                            volumeControl.setLevel(100);
                        }
                        switch (screenId) {
                            case 0:
                                loadLevel();
                                break;
                            case 1:
                                if (stateFrames[stateDepth] >= 50)
                                    markReady();
                                break;
                            case 2: {
                                // Screen 2, main menu. It has two lists, mainButtons and
                                // itemSlots, and flagA is true while itemSlots has focus. The mode
                                // and category fields are reset on every frame spent here.
                                if (needsLayout2)
                                    buildMainMenu();
                                modeB = 0;
                                highlightColor = 0;
                                categoryIndex = 0;
                                gameMode2 = 0;
                                // Columns 8 and 11 of a row are always written as a pair. Rows 1
                                // and 2 get 4/4100 as their base and every other row gets 0/4096,
                                // before focus styling is laid on top.
                                for (int row = 0; row < mainButtons.length; row++) {
                                    if (row == 1 || row == 2) {
                                        mainButtons[row][8] = 4;
                                        mainButtons[row][11] = 4100;
                                    } else {
                                        mainButtons[row][8] = 0;
                                        mainButtons[row][11] = 4096;
                                    }
                                }
                                for (int row = 0; row < itemSlots.length; row++) {
                                    itemSlots[row][8] = 0;
                                    itemSlots[row][11] = 4096;
                                }
                                // Row 1 of itemSlots gets 7/4103 whenever its column 2 is 0. This
                                // is repeated after focus styling, so the selection cannot hide
                                // it.
                                if (itemSlots[1][2] == 0) {
                                    itemSlots[1][8] = 7;
                                    itemSlots[1][11] = 4103;
                                }
                                // Each entry opens only once, because menuState moves on to 1 or 5
                                // in the same step. Both wait for cameraOffset 0, when the overlay
                                // slide is back at rest.
                                if (menuState == 0 && isLocked() && cameraOffset == 0) {
                                    menuState = 1;
                                    openEntry(412, 0, 0, true);
                                }
                                if (menuState == 4 && cameraOffset == 0) {
                                    menuState = 5;
                                    openEntry(417, 0, 0, true);
                                }
                                // Touch ids below 201 are row indexes. 201 is the pause button
                                // added below, 202 is handled like the back mask 131072, and 207
                                // like a confirm.
                                if (pendingEvent != null && pendingEvent.id < 201)
                                    flagA = pendingEvent.alternate;
                                if (flagA) {
                                    copyLevelTable(itemSlots, layoutSizes);
                                    if (pendingEvent != null && pendingEvent.id < 201) {
                                        if (selectedIndex != pendingEvent.id
                                                || hasMenuFocus)
                                            playSoundIfEnabled(18);
                                        selectedIndex = pendingEvent.id;
                                    }
                                    int edge;
                                    // navigateList returns 1 or -1 when a move runs past an end of
                                    // the list. Focus then passes to the other list, and slot 9 of
                                    // both layout arrays is rewritten.
                                    if ((edge = navigateList()) == 1) {
                                        selectedIndex = itemSlots.length - 1;
                                        layoutSizes[9] = selectedIndex;
                                        layoutMetrics[9] = 0;
                                        flagA = false;
                                    }
                                    if (edge == -1) {
                                        selectedIndex = 0;
                                        layoutSizes[9] = 0;
                                        layoutMetrics[9] = mainButtons.length - 1;
                                        flagA = false;
                                    }
                                    if (flagA) {
                                        // While hasMenuFocus is true no row is shown as selected.
                                        // A touch clears it and styles the touched row with
                                        // 9/4103.
                                        if (hasMenuFocus) {
                                            itemSlots[selectedIndex][8] = 0;
                                            itemSlots[selectedIndex][11] = 4096;
                                        }
                                        if (pendingEvent != null
                                                && pendingEvent.id < 201) {
                                            hasMenuFocus = false;
                                            itemSlots[selectedIndex][8] = 9;
                                            itemSlots[selectedIndex][11] = 4103;
                                        } else if (!hasMenuFocus) {
                                            itemSlots[selectedIndex][8] = 9;
                                            itemSlots[selectedIndex][11] = 4103;
                                        }
                                        if (itemSlots[1][2] == 0) {
                                            itemSlots[1][8] = 7;
                                            itemSlots[1][11] = 4103;
                                        }
                                        // The pulse runs only after other code has made idleTicks
                                        // nonzero.
                                        if (idleTicks != 0) {
                                            if (++idleTicks == 2)
                                                itemSlots[selectedIndex][4] = 3;
                                            if (idleTicks == 4) {
                                                itemSlots[selectedIndex][4] = 0;
                                                idleTicks = 0;
                                            }
                                        }
                                        if (idleTicks == 0)
                                            idleTicks = 0;
                                    }
                                    // A key activates a row only once a row is shown as selected;
                                    // a touch activates directly. Either way the row must pass
                                    // isUnlocked.
                                    if (((!hasMenuFocus && checkKeyPressed(1040)
                                            && isUnlocked(selectedIndex)))
                                            || (actionPending && pendingEvent != null
                                            && pendingEvent.id < 201 && isUnlocked(selectedIndex)
                                    )) {
                                        resetScreen();
                                        // New game: resumeGame is cleared and mode 1 is set. When
                                        // isLocked holds, entry 105 opens instead of screen 41.
                                        if (selectedIndex == 0) {
                                            resumeGame = false;
                                            gameMode2 = 1;
                                            if (isLocked())
                                                openEntry(105, 0, 0, false);
                                            else
                                                queueState(41);
                                        }
                                        if (selectedIndex == 1) {
                                            gameMode2 = 0;
                                            queueState(41);
                                        }
                                    }
                                } else {
                                    copyLevelTable(mainButtons, layoutMetrics);
                                    if (pendingEvent != null && pendingEvent.id < 201) {
                                        if (selectedIndex != pendingEvent.id
                                                || hasMenuFocus)
                                            playSoundIfEnabled(18);
                                        selectedIndex = pendingEvent.id;
                                    }
                                    int edge;
                                    if ((edge = navigateList()) == 1) {
                                        selectedIndex = mainButtons.length - 1;
                                        layoutMetrics[9] = selectedIndex;
                                        layoutSizes[9] = 0;
                                        flagA = true;
                                    }
                                    if (edge == -1) {
                                        selectedIndex = 0;
                                        layoutMetrics[9] = 0;
                                        layoutSizes[9] = itemSlots.length - 1;
                                        flagA = true;
                                    }
                                    // Rows 1 and 2 keep their base style when focus returns.
                                    // Column 11 is only touched on rows whose column 2 is nonzero.
                                    if (!flagA) {
                                        if (selectedIndex != 1 && selectedIndex != 2
                                                && hasMenuFocus) {
                                            mainButtons[selectedIndex][8] = 0;
                                            if (mainButtons[selectedIndex][2] != 0)
                                                mainButtons[selectedIndex][11] = 4096;
                                        }
                                        if (pendingEvent != null
                                                && pendingEvent.id < 201) {
                                            hasMenuFocus = false;
                                            mainButtons[selectedIndex][8] = 9;
                                            if (mainButtons[selectedIndex][2] != 0)
                                                mainButtons[selectedIndex][11] = 4103;
                                        } else if (!hasMenuFocus) {
                                            mainButtons[selectedIndex][8] = 9;
                                            if (mainButtons[selectedIndex][2] != 0)
                                                mainButtons[selectedIndex][11] = 4103;
                                        }
                                        if (idleTicks != 0) {
                                            if (++idleTicks == 2)
                                                mainButtons[selectedIndex][4] = 3;
                                            if (idleTicks == 4) {
                                                mainButtons[selectedIndex][4] = 0;
                                                idleTicks = 0;
                                            }
                                        }
                                        if (idleTicks == 0)
                                            idleTicks = 0;
                                        // A row whose column 1 is 0 gets 4135 in column 11,
                                        // overriding the selection style.
                                        if (mainButtons[selectedIndex][1] == 0)
                                            mainButtons[selectedIndex][11] = 4135;
                                    }
                                    if ((!hasMenuFocus && checkKeyPressed(1040)
                                            && isUnlocked(selectedIndex)) ||
                                            (actionPending && pendingEvent != null
                                                    && pendingEvent.id < 201 &&
                                                    isUnlocked(selectedIndex))
                                    ) {
                                        resetScreen();
                                        if (selectedIndex == 6)
                                            showScreen(53, soundIds);
                                        if (selectedIndex == 5)
                                            queueState(69);
                                        if (selectedIndex == 0)
                                            queueState(46);
                                        if (selectedIndex == 4)
                                            queueState(50);
                                        // Music stops before the attempt. The screen change, flag
                                        // byte 690 and the save happen only if tryOpenPrimary
                                        // returns true.
                                        if (selectedIndex == 1) {
                                            stopMusic();
                                            if (ExtraContent.tryOpenPrimary()) {
                                                queueState(70);
                                                saveData[690] = 1;
                                                saveProgress(true);
                                            }
                                        }
                                        if (selectedIndex == 2) {
                                            stopMusic();
                                            if (ExtraContent.tryOpenSecondary()) {
                                                queueState(72);
                                                saveData[693] = 1;
                                                saveProgress(true);
                                            }
                                        }
                                        if (selectedIndex == 3)
                                            queueState(52);
                                    }
                                }
                                // Back, by key or by touch 202, opens screen 53 from either list.
                                if (checkKeyPressed(131072) || (actionPending
                                        && pendingEvent != null
                                        && pendingEvent.id == 202)
                                ) {
                                    actionPending = false;
                                    resetScreen();
                                    showScreen(53, soundIds);
                                }
                                break;
                            }
                            case 3: {
                                // Waits for the confirm mask or a touch action. actionPending is
                                // cleared so one touch advances only one screen.
                                if ((!checkKeyPressed(1040)) && (!actionPending)) break;
                                actionPending = false;
                                markReady();
                                break;
                            }
                            case 4: {
                                copyLevelTable(itemTableA, flagOffsets);
                                navigateList();
                                int locked;
                                if ((locked = (!isUnlocked(selectedIndex) ? 1 : 0)) == 0) {
                                    // menuTable rows hold two values per entry, and the odd one is
                                    // the level, so entry 3 reads column 7. The panel id is 465
                                    // plus that level.
                                    levelIndex = menuTable[categoryIndex][(selectedIndex << 1) + 1];
                                    showPanel(((465 + menuTable[categoryIndex][(selectedIndex << 1) + 1]
                                    )), 0, 0);
                                } else
                                    showPanel(235, 0, 0);
                                if (canConfirm()
                                        || (pendingEvent != null && pendingEvent.id == 207 && locked == 0)) {
                                    pendingEvent = null;
                                    markReady();
                                }
                                if (checkKeyPressed(131072) || (actionPending
                                        && pendingEvent != null
                                        && pendingEvent.id == 202)
                                ) {
                                    actionPending = false;
                                    pendingEvent = null;
                                    requestPop();
                                }
                                break;
                            }
                            case 5: {
                                resetHudLevel();
                                copyLevelTable(edgeTable, edgeOffsets);
                                navigateList();
                                // allDone stays true for an empty bonusQueue, which then shows
                                // panel 232.
                                boolean allDone = true;
                                for (int slot = 0; slot < bonusQueue.length; slot++) {
                                    if (bonusQueue[slot] != 100) {
                                        allDone = false;
                                        break;
                                    }
                                }
                                if (allDone)
                                    showPanel(232, 0, 0);
                                else
                                    showPanel(231, 0, 0);
                                if (canConfirm() || (pendingEvent != null
                                        && pendingEvent.id == 207)) {
                                    pendingEvent = null;
                                    categoryIndex = selectedIndex;
                                    queueState(4);
                                    // Screen 4 starts at its first row each time a category is
                                    // chosen.
                                    flagOffsets[9] = 0;
                                }
                                if (checkKeyPressed(131072) || (actionPending
                                        && pendingEvent != null
                                        && pendingEvent.id == 202)
                                ) {
                                    actionPending = false;
                                    pendingEvent = null;
                                    resetTouchState();
                                    requestPop();
                                }
                                break;
                            }
                            case 6: {
                                copyLevelTable(itemTableB, doorIds);
                                navigateList();
                                showPanel(236, 0, 0);
                                // Updated every frame, so the value in force when confirm is
                                // accepted is the highlighted row. Screen 12 uses it as the save
                                // slot.
                                answerSlot = selectedIndex;
                                if (canConfirm() || (pendingEvent != null
                                        && pendingEvent.id == 207)) {
                                    pendingEvent = null;
                                    resetTouchState();
                                    markReady();
                                }
                                if (checkKeyPressed(131072) || (actionPending
                                        && pendingEvent != null
                                        && pendingEvent.id == 202)
                                ) {
                                    actionPending = false;
                                    pendingEvent = null;
                                    requestPop();
                                }
                                break;
                            }
                            case 7: {
                                updateFrame();
                                break;
                            }
                            // Screen 8, tile memory round. Phase 2 waits for timer 0; phase 0
                            // waits for timer 0 again and then hides the tiles; phase 1 moves the
                            // cursor; phase 3 judges a pick; phase 4 shows the goal tiles before a
                            // loss.
                            case 8: {
                                if (needsLayout2)
                                    drawBoardGrid();
                                if (needsReload) {
                                    prepareRound();
                                    loadBoard(level);
                                    drawBoardGrid();
                                    needsReload = false;
                                }
                                // Moves toward 255 by 0x32 per frame, and is set back to 0 when a
                                // round begins.
                                selectedIndex3 = ScaleUtil.approach(selectedIndex3,
                                        0x32, 255);
                                advanceMessage();
                                if (phase == 2 && timerExpired(0)) {
                                    phase = 0;
                                    beginRound();
                                    startTimer(0, baseCount);
                                    selectedIndex3 = 0;
                                }
                                if (phase == 0) {
                                    if (timerExpired(0)) {
                                        SpriteGroup group = spriteGroup;
                                        for (int tile = 0; tile < group.sprites.size(); tile++) {
                                            ((Sprite) group.sprites
                                                    .elementAt(tile)).active = false;
                                        }

                                        phase = 1;
                                        resetScreen2();
                                        if (pendingEvent != null
                                                && pendingEvent.id != 201)
                                            pendingEvent = null;
                                    }
                                } else if (phase == 1) {
                                    clearPending();
                                    if (pendingEvent != null
                                            && pendingEvent.id < 201) {
                                        // Touch ids are row-major: with gridWidth 4, id 9 is
                                        // column 1, row 2.
                                        cursorCol = pendingEvent.id % gridWidth;
                                        cursorRow = pendingEvent.id / gridWidth;
                                    }
                                    // Adding gridWidth before subtracting keeps the value
                                    // non-negative; with width 4, column 0 wraps to 3.
                                    if (checkKeyRepeat(516))
                                        cursorCol = ((cursorCol + gridWidth)
                                                - 1) % gridWidth;
                                    // Stepping right past the last column also moves down a row,
                                    // wrapping from the last row to row 0, so the cursor walks the
                                    // grid in reading order.
                                    if (checkKeyRepeat(2049)) {
                                        if (cursorCol + 1 >= gridWidth)
                                            cursorRow = (cursorRow + 1) % cols;
                                        cursorCol = (cursorCol + 1) % gridWidth;
                                    }
                                    // Here cols is the number of rows. buttonGrid is indexed
                                    // [column][row].
                                    if (checkKeyRepeat(130))
                                        cursorRow = ((cursorRow + cols) - 1) % cols;
                                    if (checkKeyRepeat(8200))
                                        cursorRow = (cursorRow + 1) % cols;
                                    if (checkKeyPressed(1040)
                                            || (pendingEvent != null
                                            && pendingEvent.id != 201)) {
                                        pendingEvent = null;
                                        // Only a hidden tile can be picked; confirming a shown one
                                        // does nothing.
                                        if (!buttonGrid[cursorCol][cursorRow].active) {
                                            phase = 3;
                                            refreshTiles();
                                        }
                                    }
                                }
                                // Waits for countBelowTarget() to reach 4 before judging. A
                                // matching hidden tile counts toward pressedKey, and reaching it
                                // wins; otherwise stateFrames is set to 30 and input resumes. A
                                // wrong tile starts the 2000 ms timer 1 and phase 4. The picked
                                // tile is shown in every case.
                                if (phase == 3 && countBelowTarget() >= 4) {
                                    Sprite picked = buttonGrid[cursorCol][cursorRow];
                                    if (picked.frameId == goalType) {
                                        if (!picked.active) {
                                            if (++hintCount >= pressedKey)
                                                result = 1;
                                            else {
                                                stateFrames[stateDepth] = 30;
                                                phase = 1;
                                            }
                                        }
                                    } else {
                                        refreshTiles();
                                        phase = 4;
                                        startTimer(1, 2000);
                                    }
                                    picked.active = true;
                                }
                                if (phase == 4 && countBelowTarget() >= 4) {
                                    // Shows every tile of the goal type before the loss at the end
                                    // of timer 1.
                                    for (int column = 0; column < gridWidth;
                                         column++) {
                                        for (int row = 0; row < cols;
                                             row++) {
                                            Sprite tile = buttonGrid[column][row];
                                            if (tile.frameId == goalType)
                                                tile.active = true;
                                        }
                                    }
                                    advanceMessage();
                                    if (timerExpired(1))
                                        result = -1;
                                }
                                spriteGroup.update();
                                dialog.update();
                                // Any nonzero result pushes screen 11, which shows it and later
                                // clears it.
                                if (result != 0)
                                    queueState(11);
                                // Running out of time resets the sprites before screen 12 takes
                                // over.
                                if (checkTimeout()) {
                                    spriteGroup.reset();
                                    queueState(12);
                                }
                                break;
                            }
                            case 9: {
                                if (needsLayout2)
                                    redrawPanel();
                                if (checkTimeout()) queueState(12);
                                if (needsReload) {
                                    prepareRound();
                                    loadLevel2();
                                    redrawPanel();
                                    hudList.reset();
                                    needsReload = false;
                                }
                                // Screen 9: pieces are picked until their values add up exactly to
                                // pendingInit. moveLog[0] stores the picked sprites' states and
                                // moveLog[1] their values. Each write to moveLog[1] is followed by
                                // -1 as an end mark.
                                switch (phase) {
                                    case 2: {
                                        clearPending();
                                        hudList.update();
                                        if (pendingEvent != null
                                                && pendingEvent.id < 201)
                                            pickIndex = pendingEvent.id;
                                        // Precondition: at least one slot has slotTaken 0, since
                                        // the search stops only on an untaken slot. The step right
                                        // below has the same rule.
                                        if (checkKeyRepeat(516)) {
                                            do
                                                pickIndex = (pickIndex + pieceCount
                                                        - 1) % pieceCount;
                                            while (slotTaken[pickIndex] == 1);
                                            break;
                                        }
                                        if (checkKeyRepeat(2049)) {
                                            do
                                                pickIndex = (pickIndex + 1)
                                                        % pieceCount;
                                            while (slotTaken[pickIndex]
                                                    == 1);
                                            break;
                                        }
                                        // Proceeds only on confirm, or on a touch action that is
                                        // not the pause button, and only for a slot not yet taken.
                                        if ((!checkKeyPressed(1040)
                                                && (!actionPending
                                                || pendingEvent == null
                                                || pendingEvent.id == 201))
                                                || slotTaken[pickIndex] != 0)
                                            break;
                                        removeButtonsOfKind(pickIndex);
                                        actionPending = false;
                                        pendingEvent = null;
                                        playSoundIfEnabled(25);
                                        slotTaken[pickIndex] = 1;
                                        for (int tile = 0;
                                             tile < spriteGroup.sprites.size();
                                             tile++) {
                                            Sprite piece = (Sprite) spriteGroup.sprites
                                                    .elementAt(tile);
                                            // Every sprite whose index matches the slot is added
                                            // to answerTiles. moveLog[0] keeps the state of the
                                            // last one.
                                            if (piece.index == findSlotIndex()) {
                                                moveLog[0][nextSlot]
                                                        = piece.state;
                                                answerTiles.addElement
                                                        (piece);
                                            }
                                        }
                                        int value = pieceValues[pieceSlots[findSlotIndex()]];
                                        moveLog[1][nextSlot] = value;
                                        nextSlot++;
                                        // Example: with target 10 and picks 3 and 4, stepCounter
                                        // is 7. A pick of 3 wins, 5 loses at once, and 2 continues
                                        // only if the unused values can still make up the rest.
                                        if ((stepCounter += value) == pendingInit) {
                                            queueState(11);
                                            setResult(1);
                                        } else {
                                            if (stepCounter > pendingInit) {
                                                queueState(11);
                                                setResult(-1);
                                                moveLog[1][nextSlot] = -1;
                                                cellState[findSlotIndex()] = 1;
                                                break;
                                            }
                                            boolean unreachable;
                                            if (stepCounter > pendingInit)
                                                unreachable = true;
                                            else {
                                                // The array is sized pieceCount - nextSlot, so the
                                                // number of qualifying slots must not exceed that.
                                                int[] remaining = new int
                                                        [pieceCount - nextSlot];
                                                int count = 0;
                                                for (int slot = 0;
                                                     slot < pieceSlots.length;
                                                     slot++) {
                                                    if (pieceSlots[slot] >= 0
                                                            && cellState[slot] == 0
                                                            && slot != findSlotIndex()) {
                                                        remaining[count]
                                                                = pieceValues[pieceSlots[slot]];
                                                        count++;
                                                    }
                                                }

                                                unreachable = !canReachSum
                                                        (0, remaining,
                                                                stepCounter);
                                            }
                                            if (unreachable) {
                                                queueState(11);
                                                setResult(-1);
                                                // cellState 1 marks the pick that ended the round in
                                                // a loss; 2 marks an accepted pick.
                                                moveLog[1][nextSlot] = -1;
                                                cellState[findSlotIndex()]
                                                        = 1;
                                                break;
                                            }
                                        }
                                        moveLog[1][nextSlot] = -1;
                                        cellState[findSlotIndex()] = 2;
                                        break;
                                    }
                                    default:
                                        break;
                                }
                                break;
                            }
                            case 10: {
                                // Intro in four stages, hintCode 0–3. Sound 20 fires when
                                // countBelowTarget() is 2 in stage 0, or 12 in stages 1 and 2.
                                // Sound 21 fires at 13 in stage 3.
                                if ((countBelowTarget() == 2 && hintCode == 0)
                                        || (countBelowTarget() == 12
                                        && 1 == hintCode) ||
                                        (countBelowTarget() == 12
                                                && 2 == hintCode)) {
                                    playSoundIfEnabled(20);
                                    flashing = true;
                                }
                                if (countBelowTarget() == 13
                                        && 3 == hintCode) {
                                    playSoundIfEnabled(21);
                                    flashing = true;
                                }
                                // outcomeTimer sums frame time, so each stage ends 300 ms after
                                // its sound. The last stage pops the screen and sets active, which
                                // stops the gate from pushing screen 10 again.
                                if (flashing
                                        && ((outcomeTimer
                                        += frameDelta)
                                        >= 300)) {
                                    if (3 == hintCode) {
                                        requestPop();
                                        active = true;
                                        gameLost = false;
                                    } else {
                                        hintCode++;
                                        outcomeTimer = 0;
                                        flashing = false;
                                        refreshTiles();
                                    }
                                }
                                break;
                            }
                            case 11: {
                                // Steps down one level so the screen underneath gets its per-frame
                                // visual update, then steps back up. The two changes to stateDepth
                                // must stay paired, or the stack position is lost.
                                stateDepth--;
                                screenId = stateStack[stateDepth];
                                switch (screenId) {
                                    case 8:
                                        dialog.update();
                                        break;
                                    case 22:
                                        refreshTiles2();
                                        break;
                                    case 36:
                                        gameSpeed += 60;
                                        break;
                                    case 64:
                                        animatePieces();
                                        break;
                                    default:
                                        break;
                                }
                                stateDepth++;
                                screenId = stateStack[stateDepth];
                                if ((timeLeft -= getTimeStep())
                                        <= 0L)
                                    timeLeft = 0L;
                                // Frame 2 for a win, 3 for a loss.
                                frame = result == 1 ? 2 : 3;
                                // After resultDelay the screen pops. Unless a bonus was earned,
                                // result is cleared and needsReload makes the screen below start a
                                // fresh round.
                                if (countBelowTarget() >= resultDelay) {
                                    requestPop();
                                    if (!bonusEarned) {
                                        result = 0;
                                        needsReload = true;
                                    }
                                    bonusEarned = false;
                                }
                                break;
                            }
                            case 12: {
                                // Mode 1, when not locked: input opens after 40 frames, and a
                                // confirm ends the screen only if at least 3800 ms have passed
                                // since lastPressMillis. An early press sets lastPressMillis 4000
                                // ms back, so the next press always passes. When locked, the
                                // screen ends by itself after 60 frames.
                                if (gameMode2 == 1) {
                                    if (!isLocked()) {
                                        if (countBelowTarget()
                                                < 40)
                                            refreshPieces();
                                        if (checkKeyPressed(1040)
                                                && (countBelowTarget()
                                                >= 40)) {
                                            if (System.currentTimeMillis()
                                                    - lastPressMillis >= 3800L) {
                                                resultPending = true;
                                                loadLevel4(itemSlot,
                                                        bonusTime);
                                                requestPop();
                                                break;
                                            }
                                            lastPressMillis
                                                    = System.currentTimeMillis()
                                                    - 4000L;
                                        }
                                        break;
                                    }
                                    if (countBelowTarget()
                                            >= 60) {
                                        resultPending = true;
                                        loadLevel4(itemSlot, bonusTime);
                                        requestPop();
                                    }
                                    break;
                                }
                                // Other modes keep the larger bonusTime as the record. Each level
                                // or track has three 16-bit slots in 6 bytes, so answerSlot must
                                // stay within 0–2. Example: levelIndex 2 and slot 1 write at 102 +
                                // 12 + 2 = 116.
                                if (countBelowTarget() >= 60) {
                                    resultPending = true;
                                    if (gameMode2 == 0 || gameMode2 == 3) {
                                        int best = readLevelScore(levelIndex,
                                                answerSlot);
                                        if (bonusTime > best) {
                                            ScaleUtil.putShort(saveData,
                                                    102 + levelIndex * 6
                                                            + (answerSlot << 1),
                                                    bonusTime);
                                        }
                                    } else if (gameMode2 == 2) {
                                        int track = findLevelIndex();
                                        int best = readRank(track,
                                                answerSlot);
                                        if (bonusTime > best) {
                                            ScaleUtil.putShort(saveData,
                                                    282 + track * 6
                                                            + (answerSlot << 1),
                                                    bonusTime);
                                        }
                                    }
                                    // Saved at once, before the screen pops.
                                    saveProgress(true);
                                    requestPop();
                                }
                                break;
                            }
                            case 13: {
                                // Pause menu layout, built once per layout pass. In mode 1 row 1
                                // is left out: row 0 sits at y 139 and rows 2–6 at 100 + 67*row -
                                // 18, from 216 to 484. Otherwise rows 0–6 sit at 100 + 67*row +
                                // 39, from 139 to 541.
                                if (needsLayout2) {
                                    if (gameMode2 == 1) {
                                        addButton(80, 139, 200, 40, 0, false);
                                        for (int row = 2; row < 7; row++)
                                            addButton(80, 100 + row * 67 - 18
                                                    , 200, 40, row, false);
                                    } else {
                                        for (int row = 0; row < 7; row++)
                                            addButton(80, 100 + row * 67 + 39,
                                                    200, 40, row, false);
                                    }
                                    actionPending = false;
                                    needsLayout2 = false;
                                    hasMenuFocus = true;
                                }
                                copyLevelTable(cellGrid, pauseOffsets);
                                if (pendingEvent != null
                                        && pendingEvent.id < 201) {
                                    if (selectedIndex != pendingEvent.id
                                            || hasMenuFocus)
                                        playSoundIfEnabled(18);
                                    selectedIndex = pendingEvent.id;
                                }
                                navigateList();

                                // Every row is reset to highlightColor first. The selection and
                                // then the disabled style are laid on top in that order, so a
                                // disabled row never looks selected.
                                for (int row = 0;
                                     row < cellGrid.length; row++) {
                                    cellGrid[row][8]
                                            = highlightColor;
                                    cellGrid[row][11]
                                            = 4112 | highlightColor;
                                }

                                if (hasMenuFocus) {
                                    cellGrid[selectedIndex][8]
                                            = highlightColor;
                                    cellGrid[selectedIndex][11]
                                            = 4112 | highlightColor;
                                }
                                if (pendingEvent != null
                                        || !hasMenuFocus) {
                                    hasMenuFocus = false;
                                    cellGrid[selectedIndex][8] = 9;
                                    cellGrid[selectedIndex][11] = 4119;
                                }
                                if (idleTicks != 0) {
                                    if (++idleTicks == 2)
                                        cellGrid[selectedIndex][4] = 3;
                                    if (idleTicks == 4) {
                                        cellGrid[selectedIndex][4] = 0;
                                        idleTicks = 0;
                                    }
                                }
                                if (idleTicks == 0)
                                    idleTicks = 0;
                                if (cellGrid[selectedIndex][1] == 0) {
                                    cellGrid[selectedIndex][8] = 6;
                                    cellGrid[selectedIndex][11] = 4117;
                                }

                                // 263184 is 1040 plus the pause bit 262144, so the pause key also
                                // activates the highlighted row. Any touch action activates it
                                // too.
                                if ((!hasMenuFocus
                                        && checkKeyPressed(263184))
                                        || actionPending) {
                                    clearButtons();
                                    if (selectedIndex == 0) {
                                        // playLoop is restarted on resume only when more than
                                        // 15000 ms remain.
                                        if (timeLeft > 15000L) {
                                            playLoop(countDown());
                                        }
                                        requestPop();
                                        refreshPieces();
                                    }
                                    if (selectedIndex == 5)
                                        showScreen(52, soundIds);
                                    if (selectedIndex == 1)
                                        showScreen(54, soundIds);
                                    if (selectedIndex == 3)
                                        queueState(51);
                                    if (selectedIndex == 4)
                                        queueState(52);
                                    if (selectedIndex == 2)
                                        showScreen(58, soundIds);
                                    if (selectedIndex == 6)
                                        showScreen(53, soundIds);
                                }
                                if (checkKeyPressed(131072) || (actionPending
                                        && pendingEvent != null
                                        && pendingEvent.id == 202)
                                ) {
                                    actionPending = false;
                                    pendingEvent = null;
                                    clearButtons();
                                    if (timeLeft > 15000L) {
                                        playLoop(countDown());
                                    }
                                    requestPop();
                                }
                                break;
                            }
                            // Screen 14. Positions are fixed point with 16384 per unit. Phase 0
                            // holds cardSlots2 at 33570816 (unit 2049) while levelTimeLeft lasts,
                            // and goes to phase 1 once it has moved 819200 (50 units) from there.
                            // Phases 3 and 2 alternate for random spans while columnWidth counts
                            // down; at its end phase 4 lasts 1000 ms and then phase 5 runs until
                            // the stop.
                            case 14: {
                                if (needsLayout2)
                                    updateSpawns2();
                                if (needsReload) {
                                    prepareRound();
                                    loadLevel3(level);
                                    stopPlayer(9);
                                    needsReload = false;
                                }
                                cardSlots2.animate();
                                // Phase 1 waits for countDownValue() to reach blockY.
                                if (phase == 1 && countDownValue() >= blockY) {
                                    phase = 3;
                                    levelTimeLeft = ScaleUtil.random(2000, 4000);
                                    cardSlots2.animation = boxWidth;
                                }
                                if (phase == 3) {
                                    levelTimeLeft -= frameDelta;
                                    // cellWidth counts the remaining moving spans. Each end of
                                    // phase 3 uses one, and at 0 the animation boxWidth is used
                                    // instead.
                                    if (cellWidth > 0)
                                        cardSlots2.animation = animMoving;
                                    else
                                        cardSlots2.animation = boxWidth;
                                    if (levelTimeLeft <= 0) {
                                        cellWidth--;
                                        phase = 2;
                                        levelTimeLeft = ScaleUtil.random(2000, 4000);
                                    }
                                }
                                if (phase == 2) {
                                    levelTimeLeft -= frameDelta;
                                    cardSlots2.animation = animStopped;
                                    if (levelTimeLeft <= 0) {
                                        phase = 3;
                                        levelTimeLeft = ScaleUtil.random(2000, 5000);
                                    }
                                }
                                if (0x4 == phase) {
                                    levelTimeLeft -= frameDelta;
                                    if (levelTimeLeft <= 0) {
                                        phase = 5;
                                        // state = speed*2 and braking distance = speed/4, both in
                                        // integer steps. Example: speed 8192 gives state 16384 and
                                        // distance 2048, so cellHeight is y + 2048 + 49152.
                                        // speed*1000 must stay within int range, so speed can be
                                        // at most 2147483.
                                        cardSlots2.state = (cardSlots2.speed
                                                * 1000 / 500);
                                        int brakeDistance = (cardSlots2.speed
                                                * 500 / 2 / 1000);
                                        cellHeight = cardSlots2.y + brakeDistance + 3 * 16384;
                                        cardSlots2.animation = 0;
                                    }
                                }
                                if (0x5 == phase) {
                                    int size = spriteGroup.sprites.size();
                                    for (int tile = 0; tile < size; tile++) {
                                        Sprite other = (Sprite) spriteGroup.sprites
                                                .elementAt(tile);
                                        // Sprites whose y is at or beyond that of cardSlots2 stop
                                        // moving for phase 5.
                                        if (other.y >= cardSlots2.y) {
                                            other.speed = 0;
                                        }
                                    }
                                    if (cardSlots2.speed == 0
                                            || cardSlots2.y <= cellHeight) {
                                        if (cardSlots2.y <= cellHeight)
                                            cardSlots2.y = cellHeight;
                                        messageTimer = countDownValue() + 1;
                                        header = strings[508];
                                        queueState(7);
                                    }
                                }
                                if (phase >= 1 && phase <= 3) {
                                    columnWidth -= frameDelta;
                                    if (columnWidth <= 0) {
                                        int size = spriteGroup.sprites.size();
                                        // Sprites with y below that of cardSlots2 get animMoving
                                        // as their speed, and the rest get animStopped.
                                        phase = 4;
                                        cardSlots2.animation = ballRadius;
                                        for (int tile = 0; tile < size; tile++) {
                                            Sprite other = (Sprite) spriteGroup.sprites
                                                    .elementAt(tile);
                                            if (other.y < cardSlots2.y)
                                                other.speed = animMoving;
                                            else
                                                other.speed = animStopped;
                                        }
                                        levelTimeLeft = 1000;
                                    }
                                }
                                if (phase != 0)
                                    spriteGroup.update();
                                else {
                                    playSoundIfEnabled(27);
                                    levelTimeLeft -= frameDelta;
                                    if (levelTimeLeft > 0)
                                        cardSlots2.y = 33570816;
                                    if (33570816 - cardSlots2.y >= 819200)
                                        phase = 1;
                                }
                                // Keeps cardSlots2 at least 40 units from cameraX. The phase 5
                                // clamp runs after it and wins, keeping cameraX within 15 units of
                                // cellHeight.
                                if (cardSlots2.y - cameraX <= 40 * 16384)
                                    cameraX = cardSlots2.y - 40 * 16384;
                                if (0x5 == phase
                                        && (cellHeight - cameraX
                                        >= 15 * 16384)) {
                                    cameraX = cellHeight - 15 * 16384;
                                }

                                if (checkTimeout()) {
                                    spriteGroup.reset();
                                    queueState(12);
                                }
                                break;
                            }
                            case 15: {

                                if (checkTimeout())
                                    queueState(12);
                                if (needsReload) {
                                    prepareRound();
                                    dialog.reset();
                                    loadLevel5();
                                    placeChoiceSprites();
                                    needsReload = false;
                                }
                                switch (phase) {
                                    case 2: {

                                        spriteGroup.update();
                                        // Advances only once every sprite sits on its target and
                                        // has index 0 or below.
                                        boolean settled = true;
                                        for (int tile = 0;
                                             tile
                                                     < spriteGroup.sprites.size();
                                             tile++) {
                                            Sprite piece = (Sprite)
                                                    spriteGroup.sprites
                                                            .elementAt(tile);
                                            if ((piece.x != piece.targetX)
                                                    || (piece.y
                                                    != piece.targetY)
                                                    || (piece.index > 0))
                                                settled = false;
                                        }
                                        if (settled) {
                                            phase = 3;
                                            resetScreen2();
                                        }

                                        break;
                                    }
                                    case 3:
                                        clearPending();
                                        activeIndex = -1;
                                        // activeIndex uses the masks that screen 8 treats as row
                                        // -1 (2), row +1 (3), column -1 (0) and column +1 (1).
                                        // Touch buttons carry the same masks as their ids.
                                        if (checkKeyPressed(130))
                                            activeIndex = 2;
                                        else if (checkKeyPressed(8200))
                                            activeIndex = 3;
                                        else if (checkKeyPressed(516))
                                            activeIndex = 0;
                                        else if (checkKeyPressed(2049))
                                            activeIndex = 1;

                                        if (!buttonsDirty) {
                                            // Levels below 33 get two buttons, levels below 66
                                            // three, and four from level 66 on.
                                            if (level < 33) {
                                                addButton(11, 238, 108, 100
                                                        , 516, false);
                                                addButton(241, 236, 112, 102
                                                        , 2049, false);
                                            } else if (level < 66) {
                                                addButton(11, 348, 114, 105
                                                        , 516, false);
                                                addButton(223, 344, 126, 110
                                                        , 2049, false);
                                                addButton(121, 198, 117, 105
                                                        , 130, false);
                                            } else {
                                                addButton(13, 294, 100, 93
                                                        , 516, false);
                                                addButton(247, 294, 105, 99
                                                        , 2049, false);
                                                addButton(133, 201, 98, 90
                                                        , 130, false);
                                                addButton(133, 375, 105, 108
                                                        , 8200, false);
                                            }

                                            buttonsDirty = true;
                                        }
                                        if (pendingEvent != null
                                                && pendingEvent.id != 201) {
                                            if (pendingEvent.id == 130)
                                                activeIndex = 2;
                                            else if (pendingEvent
                                                    .id == 8200)
                                                activeIndex = 3;
                                            else if (pendingEvent
                                                    .id == 516)
                                                activeIndex = 0;
                                            else if (pendingEvent
                                                    .id == 2049)
                                                activeIndex = 1;
                                            resetTouchState();
                                            needsLayout2 = true;
                                        }
                                        // The check accepts indexes 0–2 while level is below 66,
                                        // and 0–3 from 66 on.
                                        if (activeIndex >= 0
                                                && (level < 33
                                                && activeIndex <= 1 ||
                                                ((level < 66) && activeIndex <= 2
                                                ) || level >= 66
                                                && activeIndex <= 3)) {
                                            phase = 4;
                                            timeIndex = 0;
                                        }

                                        break;
                                    case 4:
                                        if ((timeLeft -= getTimeStep()) <= 0L)
                                            timeLeft = 0L;
                                        // Frame 15 of phase 4 judges the answer against the
                                        // pairIndex of sprite cursorX6. Frame 30 starts the next
                                        // round.
                                        if (++timeIndex == 15) {
                                            if (spriteGroup
                                                    .get(cursorX6).pairIndex
                                                    == activeIndex) result = 1;
                                            else result = -1;
                                            frame = (result == 1 ? 2 : 3);
                                            clearTimers();
                                        }
                                        if (timeIndex >= 30) {
                                            result = 0;
                                            needsReload = true;
                                            phase = 2;
                                        }

                                        break;
                                    default:
                                        break;
                                }
                                break;
                            }
                            case 16: {
                                if (needsLayout2) updateSpawns2();
                                if (checkTimeout())
                                    queueState(12);
                                if (needsReload) {
                                    prepareRound();
                                    resetCountdown();
                                    needsReload = false;
                                }
                                switch (phase) {
                                    case 2:
                                        updateSpawns();
                                        spriteGroup.update();
                                        // An empty group ends the round: finalScore goes to screen
                                        // 7 with a blank header, and phase -1 keeps this branch
                                        // from running again.
                                        if (spriteGroup.sprites.size() == 0) {
                                            phase = -1;
                                            messageTimer = finalScore;
                                            header = " ";
                                            queueState(7);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            }
                            case 17: {
                                if (needsLayout2)
                                    setupSelect();
                                if (needsReload) {
                                    prepareRound();
                                    loadBoard2(level);
                                    setupSelect();
                                    needsReload = false;
                                }
                                if (phase == 0) {
                                    // Input starts only when slideOffset equals 405 exactly.
                                    slideOffset = ScaleUtil.approach(slideOffset, 0x8, 405);
                                    if (slideOffset == 405) {
                                        phase = 1;
                                        resetScreen2();
                                    }
                                }
                                if (phase == 1) {
                                    moveTarget();
                                    handleInput2();
                                    clearPending();
                                }

                                if (checkTimeout())
                                    queueState(12);
                                break;
                            }
                            case 18:
                                handleNavigation();
                                break;
                            case 19:
                                updateSequenceRound();
                                break;
                            case 20:
                                updatePaneState();
                                break;
                            case 21:
                                updateGameState();
                                break;
                            case 22:
                                updateLevelPlay();
                                break;
                            case 23:
                                updateDigitEntry();
                                break;
                            case 24:
                                updateRowSelect();
                                break;
                            case 25:
                                checkIdleTimeout();
                                break;
                            case 26:
                                updateMenu();
                                break;
                            case 27:
                                updateLevel();
                                break;
                            case 28:
                                updateBoard();
                                break;
                            case 29:
                                updateTriangles();
                                break;
                            case 30:
                                handleInput();
                                break;
                            case 32:
                                tick();
                                break;
                            case 33:
                                tickTitle();
                                break;
                            case 34:
                                tickWordMenu();
                                break;
                            case 35:
                                updateMenu2();
                                break;
                            case 36:
                                updateResult();
                                break;
                            case 37:
                                updateGame2();
                                break;
                            case 38:
                                updateLevelSelect();
                                break;
                            case 39:
                                handleMenuInput();
                                break;
                            case 40:
                                handleScreenAction();
                                break;
                            case 41:
                                updateStageMenu();
                                break;
                            case 42:
                                updateSelectMenu();
                                break;
                            case 43:
                                updateItemMenu();
                                break;
                            case 44:
                                handleLoading();
                                break;
                            case 45:
                                updateIntro();
                                break;
                            case 46:
                                updateMainMenu();
                                break;
                            case 47:
                                updateOptions();
                                break;
                            case 48:
                                updateTimer();
                                break;
                            case 49:
                                updateSelector();
                                break;
                            case 50:
                                updateSettings();
                                break;
                            case 51:
                                updateList();
                                break;
                            case 52:
                                handleMenuInput2();
                                break;
                            case 53:
                                updateMessageScroll();
                                break;
                            case 54:
                                updateNameEntry();
                                break;
                            case 55:
                                updateConfirmChoice();
                                break;
                            case 56:
                                updateDatePicker();
                                break;
                            case 57:
                                updateMainMenu2();
                                break;
                            case 58:
                                updateLevelMenu();
                                break;
                            case 59:
                                updateTrackView();
                                break;
                            case 60:
                                confirmCarChoice();
                                break;
                            case 61:
                                confirmStart();
                                break;
                            case 62:
                                updateCarPhysics();
                                break;
                            case 63:
                                updateGameState2();
                                break;
                            case 64:
                                updateGamePhase();
                                break;
                            case 65:
                                updatePhase();
                                break;
                            case 66:
                                checkProgressReached();
                                break;
                            case 67:
                                updateMenuList();
                                break;
                            case 68:
                                startRandomSelect();
                                break;
                            case 69:
                                updateEndScreen();
                                break;
                            case 70:
                                checkKeyMenu();
                                break;
                            case 71:
                                updateHelpMenu();
                                break;
                            case 72:
                                pollKeyAction();
                                break;
                            case 73:
                                updateOptionMenu();
                                break;
                            default:
                                break;
                        }
                        // Runs after every screen update, but not in frames skipped by the gate or
                        // the overlay.
                        applyCheatCode();
                    }
                }
                // While finished is set the scene is not drawn; updateMenu3 then runs once and the
                // flag is cleared.
                if (!finished)
                    renderScene();
                // Pause button, only once the gate is confirmed and no result is pending. It is
                // added once per layout pass, and the key test uses the same bit as pauseKey.
                if (isPauseAllowed() && gateConfirmed && !resultPending && !finished) {
                    if (needsLayout2) {
                        addButton(0, 585, 70, 55, 201, false);
                        actionPending = false;
                        needsLayout2 = false;
                    }
                    if (checkKeyPressed(262144) || (pendingEvent != null
                            && pendingEvent.id == 201 && actionPending)) {
                        // Music players are stopped before screen 13 opens; the pause menu
                        // restarts the loop on resume.
                        actionPending = false;
                        stopPlayer(countDown());
                        stopPlayer(32);
                        stopPlayer(31);
                        pendingEvent = null;
                        resetTouchState();
                        queueState(13);
                    }
                    drawLabel(409, -1);
                }
                if (finished) {
                    updateMenu3();
                    finished = false;
                }
                // Close the overlay when it is done, otherwise keep sliding it in.
                if (!(overlayActive = (levelData != null
                        && counterA != 0
                        && cameraOffset > -300
                        && screenId != 53)) && !canContinue()
                        || returnScreen == 53) {
                    // levelData is dropped only when counterA is nonzero.
                    if (counterA != 0)
                        levelData = null;
                    applyPendingAction();
                } else {
                    cameraOffset -= 70;
                    if (cameraOffset < -300)
                        cameraOffset = -300;
                    overlayMode = 2;
                    overlayProgress += 32;
                    if (overlayProgress >= 150) {
                        overlayProgress = 150;
                        overlayCursor = 0;
                        overlayScroll = 0;
                    }
                }
                clearTimers2();
                // Every 30th completed step calls freeMemory, whose result is unused.
                if ((blinkTime += 1L) % 30L == 0L)
                    Runtime.getRuntime().freeMemory();
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            for (int marker = debugMarkers.size() - 1; marker >= 0; marker--) {
                graphics.setColor(65280);
                debugMarkers.elementAt(marker);
            }
            gameOverFlag = false;
        }
    }
}
