/*
 * Runs a MIDP game on a single canvas. run() allocates the resource arrays and reads the two
 * binary tables and the save data. It then loops, painting and flushing a frame and sleeping so
 * each pass lasts at least 66 ms, until running is cleared; after that it destroys the MIDlet.
 * Each paint turns queued key events into pressed and released bits and advances the fade offset.
 * Unless a fade-out is running, it then dispatches on the shared state number to that screen's
 * update code: menus, minigame rounds, results, dialogs, text pages, shop and settings screens.
 * Every value lives in static fields, so each state and helper shares it, and paint relies on run
 * having allocated the arrays first.
 */
import com.nokia.mid.ui.DeviceControl;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

/**
 * Runnable so that run() can serve as the game thread. Every field is static, so the loop thread
 * and paint calls always see one shared copy of the game state.
 */
public final class GameView extends GameCanvas implements Runnable {
    /**
     * Set by paint to the Graphics it was given, so that drawing done during that frame's update
     * goes to the current frame.
     */
    static Graphics screenGraphics = null;
    private static long idleTime;
    public static GloftBRC3 midlet;
    /**
     * Timestamp taken at the start of each frame, both in the run loop and again inside paint.
     */
    private static long frameStart;
    /**
     * Length of the last frame in milliseconds. After a loop pass that took under 66 ms it is
     * raised to 66, so countdowns stay on a fixed step when the device is fast. Longer frames keep
     * their real length.
     */
    public static long frameTime;
    /**
     * While true, the run loop skips painting, flushing and sleeping on each pass.
     */
    private static boolean suspended = false;
    /**
     * Raised by a state's update when it is done. The end of paint then handles it by calling
     * leaveState and clears it in the same frame.
     */
    private static boolean stateFinished;
    /**
     * Reentrancy guard: a paint that starts while another is still running returns at once.
     */
    private static boolean painting;
    private static long frameCount;
    private static boolean fading;
    /**
     * Time the backlight was last refreshed. Zero means paint has not run yet, so the first paint
     * only records the time.
     */
    private long lastLightTime = 0L;
    private long paintTime;
    private static int spareCounter;
    /**
     * Starts at -1. In practice mode it is set back to 0 once the last practice round ends.
     */
    private static int roundIndex = -1;
    private static String inputText = "";
    /**
     * While non-null, this table makes paint treat the screen as fading in. It is dropped once a
     * pending action is handled outside a fade.
     */
    private static int[][] transitionTable;
    private static int[] transitionData;
    private static int scrollStep = 262144;
    private static int scrollDelay = 80;
    private static int scrollFriction = 3276;
    private static int scrollMargin = 40;
    private static int scrollLimit = 140;
    private static int scrollDamping = 2457;
    private static boolean overlayVisible = false;
    private static boolean overlayLocked = false;
    private static int fadeStep;
    private static int fadeMode;
    /**
     * Current entry index of whichever menu the active state lays out. Many states read it right
     * after navigateMenu to choose a hint or an action.
     */
    private static int selection;
    private static boolean menuChanged;
    private static boolean menuLocked;
    private static int fadeTimer;
    private static int[] colorPalette = {1867231, 7526143, 1655971, 16623620, 16770473, 15041280, 9641451, 13276671, 7284633,
            6414107, 14221164, 3123488, 16188744, 16748499, 13303811, 5318101, 7819254, 5844192, 2667048, 10354483,
            1667345, 11119017, 14342874, 10658466, 16515189, 16735395, 16581480};
    private static int[] paletteOrder;
    private static int paletteIndex;
    private static boolean firstFrame = true;
    /**
     * Fade position from -60, fully out, to 0, fully in. It moves by 24 per frame. Fading in from
     * -60 goes to -36, then -12, then 12, which is clamped to 0, so it takes three frames.
     */
    private static int fadeOffset = -60;
    /**
     * Zero when idle. When nonzero, the menu states count it up each frame: at 2 they write 3 into
     * column 4 of the selected row, and at 4 they write 0 back and stop.
     */
    private static int blinkCounter;
    /**
     * Milliseconds left in the current session. It is lowered by frameTime while results show and
     * clamped at zero; state 7 ends to state 12 once it reaches zero.
     */
    private static long timeLeft;
    /**
     * Level passed to the race, puzzle and drop round setups when a new round starts.
     */
    public static int gameLevel;
    private static int hintStep;
    /**
     * Step within the current minigame. Its values mean different things in each state's code.
     */
    private static int phase;
    /**
     * Result of the last round: 1 for success, -1 for failure, 0 while undecided. It is set back
     * to 0 when the result screen ends.
     */
    private static int outcome;
    private static int roundMode;
    private static Scene scene;
    private static Scene cardScene;
    private static long elapsed;
    private static int menuTarget;
    /**
     * Read only at even indices, as stageStates[stageId << 1], to get the state a stage starts in.
     * For example, stageId 2 reads index 4, which is state 19.
     */
    private static int[] stageStates = {9, 33, 14, 36, 19, 40, 27, 47, 28, 48, 38, 58, 23, 44, 37, 57, 62, 60, 63, 62};
    /**
     * Menu tables are rows of int columns. The code here writes columns 4, 8 and 11 for the
     * highlight and blink, and reads columns 1 and 2. The matching state array keeps the selected
     * row index in slot 9.
     */
    private static int[][] topMenu;
    private static int[] topMenuState;
    private static int[][] mainMenu;
    private static int[] mainMenuState;
    /**
     * Which of the two main-screen menus has focus. Both share the one selection value, so each
     * focus switch rewrites selection and the other menu's slot 9.
     */
    private static boolean topMenuFocused;
    private static int[] spriteFrames;
    /**
     * Stage chosen in the stage or challenge menu. It picks the start state from stageStates and
     * the best-score slot in saveData.
     */
    private static int stageId;
    private static int[][] stageMenu;
    private static int[] stageMenuState;
    private static int[][] modeMenu;
    private static int[] modeMenuState;
    private static int difficulty;
    private static int[][] difficultyMenu;
    private static int[] difficultyMenuState;
    /**
     * Number the player must type in states 7 and 23. The race sets it from its finishing position
     * before entering state 7.
     */
    private static int answer;
    private static String questionText;
    /**
     * The typed number so far, built one decimal digit at a time. enteredDigits counts the
     * keystrokes and requiredDigits is how many keystrokes end the input.
     */
    private static int enteredNumber;
    private static int requiredDigits;
    private static int enteredDigits;
    private static int[] digitBuffer;
    private static int inputTimer;
    private static boolean inputBlink;
    private static int inputMode;
    private static byte[][] tileData;
    /**
     * Running total of picked card values in state 9, compared against targetSum after each pick.
     */
    private static int currentSum;
    private static int cursor;
    public static int cardCount;
    private static int cardColumns;
    private static int targetSum;
    private static int[] cardValues;
    /**
     * Maps each table position to an index into cardValues. Negative entries are positions with no
     * card, and the stuck check skips them.
     */
    private static int[] cardSlots;
    /**
     * Per-position mark: 0 untouched, 2 a pick that kept the round alive, 1 the pick that failed
     * it. The symbol round in state 19 uses the same marks.
     */
    public static int[] cardStates;
    private static int[] cardPositions;
    private static int pickCount;
    private static int[] cardOrder;
    /**
     * 1 for each position already picked. Cursor moves skip these positions and a second pick of
     * the same position is refused.
     */
    private static int[] cardTaken;
    /**
     * Row 0 holds an actor value per pick and row 1 the card value per pick. After each pick, row
     * 1 gets -1 at the next index as an end marker, so each row needs one slot more than the
     * number of picks.
     */
    private static int[][] pickHistory;
    private static String statusText;
    private static Vector pickedCards;
    private static boolean splashDone;
    private static boolean splashRunning;
    private static int splashTimer;
    private static boolean splashEnded;
    private static int splashIndex;
    /**
     * Raised when a result screen ends. Each minigame state sees it on its next update, resets and
     * builds a fresh round, then clears it.
     */
    private static boolean roundPending;
    private static int resultFrame;
    private static int resultDuration;
    private static boolean resultShown;
    /**
     * Set when a session ends. While it is set, the interrupt gate in paint either shows the
     * prompt state 25 or finishes the current state.
     */
    private static boolean resumeRequested;
    private static int[][] pauseMenu;
    private static int[] pauseMenuState;
    private static Actor runner;
    /**
     * Milliseconds left in the current race phase.
     */
    private static int phaseTimer;
    /**
     * Milliseconds left before the race moves to its braking phase.
     */
    private static int raceTimer;
    private static int slowSpeed;
    private static int fastSpeed;
    private static int cruiseSpeed;
    private static int startDistance;
    /**
     * Number of slow and fast speed cycles the race still has. It drops by one each time a slow
     * spell ends.
     */
    private static int boostsLeft;
    private static int finishLine;
    /**
     * Left edge of the race view. It is pulled along so it never trails the runner by more than
     * 327680.
     */
    private static int cameraX;
    private static int wheelSize;
    private static int winningSlot;
    private static int slideOffset;
    private static int wheelStart;
    private static int[] wheelLabels;
    private static int[] symbolValues;
    private static int sequencePos;
    private static int[] symbolSlots;
    private static int[] symbolOpened;
    public static int scoreTotal;
    public static int bonusTotal;
    private static int[] sequence;
    private static int sequenceLength;
    private static int wrongIndex;
    /**
     * State 23 ignores digit input until this reaches 25.
     */
    private static int introFrames;
    private static int roundScore;
    /**
     * Becomes true once the resume prompt in state 25 has been acknowledged, so the prompt is not
     * entered again.
     */
    private static boolean promptSeen;
    private static int correctValue;
    private static int choiceCount;
    private static int[] choices;
    private static int choiceCursor;
    /**
     * Below 0 while the quiz waits for a choice. After a choice it counts frames up to 10, when
     * the answer is judged.
     */
    private static int revealTimer;
    private static int gridRows;
    private static int gridColumns;
    private static int panelOffset;
    private static int solvedCount;
    private static int ballX;
    private static int ballY;
    private static int ballDx;
    private static int ballDy;
    private static int targetRadius;
    private static int targetSize;
    private static int targetSizeMax;
    private static int targetSizeMin;
    private static int ringCount;
    private static int angle;
    private static int angleSpeed;
    private static int drawX;
    private static int drawY;
    private static int markerPos;
    private static int markerWidth;
    private static int markerBase;
    private static int markerSpeed;
    private static int markerMax;
    private static int markerMin;
    private static boolean markerForward;
    private static boolean targetGrowing;
    private static boolean counterClockwise;
    private static int markerScale;
    private static boolean aiming;
    private static int angleScale;
    /**
     * Number of rows used in rungs. Each row is {depth, one column, the other column}.
     */
    private static int rungCount;
    private static int column;
    private static int pawnX;
    /**
     * Pawn depth in the ladder round. It grows by 10 per frame and the round ends at 70.
     */
    private static int depth;
    private static int nextColumn;
    private static int[][] rungs;
    private static int confirmId;
    private static int[] confirmState;
    private static int confirmChoice;
    private static boolean restartRequested;
    private static int restartHighlight;
    private static int[][] playMenu;
    private static int[] playMenuState;
    private static int[][] challengeMenu;
    private static int[] challengeMenuState;
    private static int coinTextFirst;
    private static int coinTextSecond;
    private static int rank;
    private static int rankPoints;
    private static int shownScore;
    private static int finalScore;
    private static boolean historyUpdated;
    private static int lastScore;
    private static int[][] optionsMenu;
    private static int[] optionsMenuState;
    /**
     * Text table for the stats screen. Row 2, column 1 is rewritten each frame with the formatted
     * play time.
     */
    private static String[][] statsTable;
    /**
     * Play time already stored in the save. Adding the time since sessionStart gives the total
     * shown by the stats screen.
     */
    private static long storedPlayTime;
    private static long sessionStart;
    /**
     * Filled from the device calendar only while still 0, so the first date seen is kept for the
     * rest of the process.
     */
    private static int year;
    private static int month;
    private static int day;
    private static int helpPage;
    /**
     * Per-stage scores. State 5 shows a different hint once every entry is exactly 100.
     */
    private static int[] stageScores;
    private static int revealStep;
    private static long ticks;
    private static boolean soundEnabled;
    private static boolean musicEnabled;
    private static int galleryGroup;
    private static int galleryItem;
    private static int galleryIndex;
    private static int galleryMode;
    private static int galleryFlip;
    private static int galleryMirror;
    /**
     * Text box step: 0 fading in, 1 shown and reading keys, 2 fading out. textFade runs 0 to 100
     * alongside it.
     */
    private static int textState;
    private static int textFade;
    private static int textId;
    private static int pageCount;
    private static int page;
    /**
     * Keeps the run loop going. Choosing the first option of confirm 34 clears it, and the loop
     * then shuts the MIDlet down.
     */
    private static boolean running;
    public static SpriteSet[] spriteSets;
    private static Object[] resources;
    private static byte[] resInfo;
    private static byte[] conditionExpr;
    private static int[] loadProgress;
    private static boolean[] loadedFlags;
    private static Player[] players;
    private static int[] playerStates;
    public static int state;
    /**
     * Save image addressed by fixed byte offsets. 84 holds the score-history count, 94 to 101 the
     * history, 102 on stage bests, 282 on challenge bests, 358 the language, 370 option flags, 657
     * a long play time, and 666 and 667 purchase flags.
     */
    private static byte[] saveData;

    public final void run() {
        // The arrays are allocated fresh on every run call, with fixed sizes, before any paint
        // indexes them.
        spriteSets = new SpriteSet[27];
        resources = new Object[10];
        players = new Player[9];
        playerStates = new int[9];
        loadProgress = new int[4];
        loadedFlags = new boolean[66];
        try {
            // Both tables are read only when still null. They are static, so they survive a second
            // run. Because each array is assigned before readFully, a failed read leaves it partly
            // zero, and it is not read again.
            if (resInfo == null) {
                // getClass on a string literal gives String's class, and the leading slash makes
                // the path absolute to the resource root.
                InputStream resourceAsStream = "/ResInfo.bin".getClass().getResourceAsStream("/ResInfo.bin");
                resInfo = new byte[468];
                new DataInputStream(resourceAsStream).readFully(resInfo);
                resourceAsStream.close();
            }
            // Same pattern as the table above: read exactly 457 bytes, or throw and fall into the
            // shared catch.
            if (conditionExpr == null) {
                InputStream resourceAsStream = "/ConditionExpr.bin".getClass().getResourceAsStream("/ConditionExpr.bin");
                conditionExpr = new byte[457];
                new DataInputStream(resourceAsStream).readFully(conditionExpr);
                resourceAsStream.close();
            }
        } catch (Exception e1) {}
        // Asks for a collection and yields before the save work begins, once the tables are read.
        System.gc();
        Thread.yield();
        save(false);
        // Calendar field 1 is the year, 2 the zero-based month and 5 the day of the month.
        if (year == 0) {
            Calendar instance = Calendar.getInstance(TimeZone.getDefault());
            year = instance.get(1);
            month = instance.get(2);
            day = instance.get(5);
        }
        loadSaveData();
        // Reads the stored play time from offset 657. It must come after loadSaveData so the saved
        // value is the one used.
        storedPlayTime = Util.readLong(saveData, 657);
        sessionStart = System.currentTimeMillis();
        initTexts();
        try {
            // Resources 47 and 1 are loaded before the first state. If either load throws, startup
            // still continues.
            loadResource(47);
            loadResource(1);
        } catch (Exception e1) {}
        // Every entry into state 0 in this code sets menuTarget first; startup uses 1.
        menuTarget = 1;
        setState(0);
        // Applies the state request made just above before the first frame is painted.
        updateTransition();
        running = true;
        // Each pass paints into the canvas's off-screen graphics and then shows it with
        // flushGraphics. An exception in a pass is dropped and the loop goes on.
        while (running) {
            try {
                if (suspended) {
                    continue;
                }
                frameStart = System.currentTimeMillis();
                paint(getGraphics());
                flushGraphics();
                // cap the frame rate at about 15 frames per second
                if ((frameTime = System.currentTimeMillis() - frameStart) < 66L) {
                    Thread.sleep(Math.min(50L, 66L - frameTime));
                    frameTime = 66L;
                }
            } catch (Exception e1) {}
        }
        // The shutdown runs only after the loop exits. The display is cleared first, then the
        // MIDlet is destroyed and notified, and the static reference is dropped.
        Display.getDisplay(midlet).setCurrent(null);
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
        midlet = null;
    }

    // states that fade in and out on their own
    private static boolean usesFade() {
        // Returns true for exactly fifteen state numbers. paint uses it to run the fade offset for
        // these screens even without a transition table.
        if (state != 52 && state != 54 && state != 55 && state != 56 && state != 25 && state != 45 && state != 44
                && state != 59 && state != 57 && state != 58
                && 47 != state && 48 != state && 49 != state && 69 != state && 71 != state) {
            return false;
        }
        return true;
    }

    public final void paint(Graphics graphics) {
        // One timestamp per paint drives the backlight timer below.
        paintTime = System.currentTimeMillis();
        // keep the backlight on
        if (lastLightTime == 0L) {
            lastLightTime = paintTime;
        } else if (paintTime - lastLightTime >= 4000L) {
            DeviceControl.setLights(0, 100);
            lastLightTime = paintTime;
        }
        if (!running) {
            return;
        }
        // A paint that overlaps another returns here. The flag is cleared after the catch at the
        // end, so an exception in the update cannot leave it set.
        if (painting) {
            return;
        }
        painting = true;
        screenGraphics = graphics;
        try {
            frameStart = System.currentTimeMillis();
            // Per-state frame counter at the current stack depth. Many cases compare it against
            // thresholds: 50 frames is about 3.3 s at 66 ms per frame.
            stateFrames[stateDepth]++;
            Util.random(0, 10000);
            // With clockMode 0, clockTime restarts every frame and so only ever holds one frame's
            // time. It accumulates only in other modes.
            if (clockMode == 0) {
                clockTime = 0;
            }
            clockTime = (int) (clockTime + frameTime);
            // Key bits from the previous frame are kept so that presses can be told apart from
            // held keys this frame.
            previousKeys = currentKeys;
            // Up to 19 keys, where index i maps to bit 1 << i; index 4, for example, is mask 16. A
            // 1 means pressed and -1 released. Each entry is applied once and cleared, so one
            // change per key per frame.
            for (int i1 = 0; i1 < 19; i1++) {
                if (keyEvents[i1] == 1) {
                    pressKey(1 << i1);
                    keyEvents[i1] = 0;
                } else if (keyEvents[i1] == -1) {
                    releaseKey(1 << i1);
                    keyEvents[i1] = 0;
                }
            }
            // A second queue that only carries presses. It is applied after the event queue, so a
            // release and a press of one key in the same frame end with the key down.
            for (int i1 = 0; i1 < 19; i1++) {
                if (queuedPresses[i1] == 1) {
                    pressKey(1 << i1);
                    queuedPresses[i1] = 0;
                }
            }
            // Fading in needs a transition table, no pending action and an offset still below 0.
            // States listed by usesFade fade in under the same conditions without a table. Once
            // the offset passes 0 it is clamped there and the fade counters restart.
            boolean fadingIn = transitionTable != null && pendingAction == 0 && fadeOffset < 0;
            if ((fadingIn || usesFade() && fadeOffset < 0 && pendingAction == 0)
                    && (fadeOffset += 24) > 0) {
                fadeOffset = 0;
                fadeStep = 0;
                fadeTimer = 0;
            }
            frameState = state;
            // Labelled block: each break out of it skips the state switch and updateCommon but
            // still runs the input, finish and transition steps below.
            update: {
                // Updates run unless the screen is fading out. While fading in, updates run even
                // if fading is still set.
                if (!fading || fadingIn) {
                    // For every state outside the listed seven, an interrupt first requires the
                    // notice to be dismissed, then the splash screens, then the resume handling.
                    // Only then does the state's own update run.
                    if (interruptEnabled && state != 10 && state != 7 && state != 11 && state != 12 && state != 13
                            && state != 25 && state != 0) {
                        if (!noticeShown) {
                            // Key bits are wiped for the first 2000 ms after noticeTime, so a
                            // press already held cannot dismiss the notice at once.
                            if (System.currentTimeMillis() - noticeTime < 2000L) {
                                clearKeys();
                            }
                            if (wasPressed(1040)) {
                                noticeShown = true;
                                clearKeys();
                            }
                            break update;
                        }
                        // The splash sequence runs only once. splashDone stays set after state 10
                        // finishes.
                        if (!splashDone && !splashRunning) {
                            enterState(10);
                            break update;
                        }
                        // The prompt in state 25 appears only in play modes 0, 2 and 3 and only
                        // until promptSeen. Otherwise the interrupted state is simply finished.
                        if (resumeRequested) {
                            if (!promptSeen && (playMode == 0 || playMode == 2 || playMode == 3)) {
                                enterState(25);
                                break update;
                            }
                            stateFinished = true;
                            resumeRequested = false;
                            break update;
                        }
                    }
                    switch (state) {
                        case 0:
                            updateLoading();
                            break;
                        case 1:
                            // Closes on its own after 50 frames.
                            if (stateFrames[stateDepth] >= 50) {
                                stateFinished = true;
                            }
                            break;
                        case 2:
                            // Main-menu mode and group values are reset every frame this screen is
                            // shown, so any earlier choice is discarded on return.
                            subMode = 0;
                            menuHighlight = 0;
                            stageGroup = 0;
                            playMode = 0;
                            // Rows 1 and 2 get style 4 and all other rows style 7 in columns 8 and
                            // 11. This is redone every frame, before the focused row's own style
                            // is applied.
                            for (int i2 = 0; i2 < mainMenu.length; i2++) {
                                if (i2 != 1 && i2 != 2) {
                                    mainMenu[i2][8] = 7;
                                    mainMenu[i2][11] = 7;
                                } else {
                                    mainMenu[i2][8] = 4;
                                    mainMenu[i2][11] = 4;
                                }
                            }
                            // Each hint fires only once the fade is complete. Step 0 becomes 1
                            // with dialog 273 on a first play, and step 4 becomes 5 with dialog
                            // 278.
                            if (hintStep == 0 && isFirstPlay() && fadeOffset == 0) {
                                hintStep = 1;
                                showDialog(273, 0, 0, true);
                            }
                            if (hintStep == 4 && fadeOffset == 0) {
                                hintStep = 5;
                                showDialog(278, 0, 0, true);
                            }
                            if (topMenuFocused) {
                                // A navigateMenu result of 1 moves focus to the main menu at its
                                // first row; -1 moves it to the main menu's last row. The top
                                // menu's slot 9 is parked at its last or first entry.
                                layoutMenu(topMenu, topMenuState);
                                int move;
                                if ((move = navigateMenu()) == 1) {
                                    topMenuState[9] = selection = topMenu.length - 1;
                                    mainMenuState[9] = 0;
                                    topMenuFocused = false;
                                }
                                if (move == -1) {
                                    topMenuState[9] = selection = 0;
                                    mainMenuState[9] = mainMenu.length - 1;
                                    topMenuFocused = false;
                                }
                                if (topMenuFocused) {
                                    // The focused row gets 0 in columns 8 and 11. animateMenu is
                                    // given -1 for the menu without focus.
                                    topMenu[selection][8] = 0;
                                    topMenu[selection][11] = 0;
                                    animateMenu(topMenu, selection, 4);
                                    animateMenu(mainMenu, -1, 4);
                                    if (blinkCounter != 0) {
                                        if (++blinkCounter == 2) {
                                            topMenu[selection][4] = 3;
                                        }
                                        if (blinkCounter == 4) {
                                            topMenu[selection][4] = 0;
                                            blinkCounter = 0;
                                        }
                                    }
                                    if (blinkCounter == 0) {
                                        blinkCounter = 0;
                                    }
                                }
                                // Top menu: entry 0 starts play mode 1, showing dialog 86 on a
                                // first play and entering state 41 otherwise. Entry 1 enters state
                                // 41 in play mode 0. Locked entries do nothing.
                                if (isSelectPressed() && isUnlocked(selection)) {
                                    if (selection == 0) {
                                        firstEntry = false;
                                        playMode = 1;
                                        if (isFirstPlay()) {
                                            showDialog(86, 0, 0, false);
                                        } else {
                                            enterState(41);
                                        }
                                    }
                                    if (selection == 1) {
                                        playMode = 0;
                                        enterState(41);
                                    }
                                }
                            } else {
                                layoutMenu(mainMenu, mainMenuState);
                                int move;
                                if ((move = navigateMenu()) == 1) {
                                    mainMenuState[9] = selection = mainMenu.length - 1;
                                    topMenuState[9] = 0;
                                    topMenuFocused = true;
                                }
                                if (move == -1) {
                                    mainMenuState[9] = selection = 0;
                                    topMenuState[9] = topMenu.length - 1;
                                    topMenuFocused = true;
                                }
                                if (!topMenuFocused) {
                                    // Rows 1 and 2 keep their fixed style. Other rows clear column
                                    // 11 only when column 2 is nonzero, and a row with 0 in column
                                    // 1 gets 39 in column 11.
                                    if (selection != 1 && selection != 2) {
                                        mainMenu[selection][8] = 0;
                                        if (mainMenu[selection][2] != 0) {
                                            mainMenu[selection][11] = 0;
                                        }
                                    }
                                    animateMenu(mainMenu, selection, 4);
                                    animateMenu(topMenu, -1, 4);
                                    if (blinkCounter != 0) {
                                        if (++blinkCounter == 2) {
                                            mainMenu[selection][4] = 3;
                                        }
                                        if (blinkCounter == 4) {
                                            mainMenu[selection][4] = 0;
                                            blinkCounter = 0;
                                        }
                                    }
                                    if (blinkCounter == 0) {
                                        blinkCounter = 0;
                                    }
                                    if (mainMenu[selection][1] == 0) {
                                        mainMenu[selection][11] = 39;
                                    }
                                }
                                // Main menu dispatch by row. Rows 1 and 2 move on only when their
                                // Purchase begin call returns true; then the matching save flag at
                                // 666 or 667 is set and saved at once.
                                if (isSelectPressed() && isUnlocked(selection)) {
                                    if (selection == 6) {
                                        openConfirm(34, confirmState);
                                    }
                                    if (selection == 5) {
                                        enterState(69);
                                    }
                                    if (selection == 0) {
                                        enterState(46);
                                    }
                                    if (selection == 4) {
                                        enterState(50);
                                    }
                                    if (selection == 1 && Purchase.beginFirst()) {
                                        enterState(70);
                                        saveData[666] = 1;
                                        save(true);
                                    }
                                    if (selection == 2 && Purchase.beginSecond()) {
                                        enterState(72);
                                        saveData[667] = 1;
                                        save(true);
                                    }
                                    if (selection == 3) {
                                        enterState(52);
                                    }
                                }
                            }
                            // Mask 131072 opens confirm 34 from either menu, the same confirm that
                            // row 6 opens.
                            if (wasPressed(131072)) {
                                openConfirm(34, confirmState);
                            }
                            break;
                        case 3:
                            // A screen that finishes on mask 1040.
                            if (wasPressed(1040)) {
                                stateFinished = true;
                            }
                            break;
                        case 4:
                            {
                                // Stage menu: stageTable[stageGroup] holds pairs, and the odd
                                // index holds the stage id. For selection 2 that is index 5. The
                                // hint text is 326 plus that id, or 136 when the stage is locked.
                                layoutMenu(stageMenu, stageMenuState);
                                navigateMenu();
                                boolean locked = !isUnlocked(selection);
                                if (!locked) {
                                    stageId = stageTable[stageGroup][(selection << 1) + 1];
                                    setHint(326 + stageTable[stageGroup][(selection << 1) + 1], 0, 0);
                                } else {
                                    setHint(136, 0, 0);
                                }
                                if (isSelectPressed() && !locked) {
                                    stateFinished = true;
                                }
                                if (wasPressed(131072)) {
                                    // Every back path in this switch sets pendingAction to 3,
                                    // which the transition step at the end of paint then handles.
                                    pendingAction = 3;
                                }
                                break;
                            }
                        case 5:
                            {
                                menuHighlight = 0;
                                layoutMenu(modeMenu, modeMenuState);
                                navigateMenu();
                                int i3 = 0;
                                // The scan stops at the first stage below 100. With scores {100,
                                // 100, 80} it stops at index 2 of 3, so hint 132 is shown. An
                                // empty array counts as complete.
                                while (i3 < stageScores.length && stageScores[i3] == 100) {
                                    i3++;
                                }
                                // every stage at 100
                                boolean allComplete = i3 >= stageScores.length;
                                if (allComplete) {
                                    setHint(133, 0, 0);
                                } else {
                                    setHint(132, 0, 0);
                                }
                                if (isSelectPressed()) {
                                    // The chosen row becomes the stage group. The stage menu's
                                    // slot 9 is reset after entering state 4, so that menu opens
                                    // on its first entry.
                                    stageGroup = selection;
                                    enterState(4);
                                    stageMenuState[9] = 0;
                                }
                                if (wasPressed(131072)) {
                                    pendingAction = 3;
                                }
                                break;
                            }
                        case 6:
                            {
                                layoutMenu(difficultyMenu, difficultyMenuState);
                                navigateMenu();
                                setHint(137, 0, 0);
                                // The difficulty follows the highlighted row every frame, so
                                // leaving this screen by the stateFinished path keeps the last row
                                // seen.
                                difficulty = selection;
                                if (isSelectPressed()) {
                                    stateFinished = true;
                                }
                                if (wasPressed(131072)) {
                                    pendingAction = 3;
                                }
                                break;
                            }
                        case 7:
                            {
                                // A pending round means the typed answer has already been judged,
                                // so the state ends at once.
                                if (roundPending) {
                                    stateFinished = true;
                                    break;
                                }
                                updateTimer();
                                // frameState is the state as it was at the start of this frame.
                                // setState is used while it is still 7, and enterState otherwise.
                                if (frameState == 7) {
                                    updateClock();
                                }
                                if (practiceMode && wasPressed(32) || timeLeft <= 0L) {
                                    if (frameState == 7) {
                                        setState(12);
                                        break;
                                    }
                                    enterState(12);
                                    break;
                                }
                                int digit;
                                if ((digit = readDigit()) != -1) {
                                    // Each digit shifts the number one decimal place. Typing 4
                                    // then 2 gives 42. A leading 0 still counts as a keystroke, so
                                    // 0 then 7 gives 7 after two digits.
                                    enteredNumber = enteredNumber * 10 + digit;
                                    enteredDigits++;
                                }
                                // Mask 131076 removes the last digit by integer division: 42
                                // becomes 4 and the count drops to 1. It does nothing when no
                                // digits have been typed.
                                if (wasPressed(131076) && enteredDigits > 0) {
                                    enteredNumber /= 10;
                                    enteredDigits--;
                                }
                                if ((inputTimer = (int) (inputTimer - frameTime)) <= 0) {
                                    inputTimer = 0;
                                }
                                // The answer is judged as soon as enough digits are typed. With
                                // requiredDigits 2 and answer 42, typing 4 and 3 gives 43, so
                                // outcome is -1.
                                if (enteredDigits >= requiredDigits) {
                                    if (answer == enteredNumber) {
                                        outcome = 1;
                                    } else {
                                        outcome = -1;
                                    }
                                    enterState(11);
                                }
                                break;
                            }
                        case 9:
                            // Time-out is checked before anything else, yet the rest of this
                            // frame's update still runs.
                            if (isTimeUp()) {
                                enterState(12);
                            }
                            if (roundPending) {
                                resetRound();
                                initCards();
                                cardScene.reset();
                                roundPending = false;
                            }
                            switch (phase) {
                                case 2:
                                    updateTimer();
                                    cardScene.update();
                                    // Cursor moves wrap around and skip taken cards. With
                                    // cardCount 5 and the cursor at 0, moving left lands on 4
                                    // unless 4 is taken. The loop relies on at least one card
                                    // being untaken. A move uses up the frame, so no pick happens
                                    // in the same frame.
                                    if (isRepeating(516)) {
                                        do {
                                            cursor = (cursor + cardCount - 1) % cardCount;
                                        } while (cardTaken[cursor] == 1);
                                        break;
                                    }
                                    if (isRepeating(2049)) {
                                        do {
                                            cursor = (cursor + 1) % cardCount;
                                        } while (cardTaken[cursor] == 1);
                                        break;
                                    }
                                    // A pick records every scene actor in the chosen card's group.
                                    // Each one's value overwrites pickHistory[0] at the same index
                                    // and each is added to pickedCards.
                                    if (wasPressed(1040) && cardTaken[cursor] == 0) {
                                        cardTaken[cursor] = 1;
                                        for (int i2 = 0; i2 < scene.objects.size(); i2++) {
                                            Actor actor = (Actor) scene.objects.elementAt(i2);
                                            if (actor.group == cursorCard()) {
                                                pickHistory[0][pickCount] = actor.value;
                                                pickedCards.addElement(actor);
                                            }
                                        }
                                        int value = cardValues[cardSlots[cursorCard()]];
                                        pickHistory[1][pickCount] = value;
                                        pickCount++;
                                        // Hitting targetSum exactly wins. Going over fails, and
                                        // the card is marked 1.
                                        if ((currentSum += value) == targetSum) {
                                            enterState(11);
                                            endRound(1);
                                        } else {
                                            if (currentSum > targetSum) {
                                                enterState(11);
                                                endRound(-1);
                                                pickHistory[1][pickCount] = -1;
                                                cardStates[cursorCard()] = 1;
                                                break;
                                            }
                                            boolean stuck;
                                            if (currentSum > targetSum) {
                                                stuck = true;
                                            } else {
                                                // values of the cards still on the table
                                                int[] remaining = new int[cardCount - pickCount];
                                                int count = 0;
                                                for (int i5 = 0; i5 < cardSlots.length; i5++) {
                                                    if (cardSlots[i5] >= 0 && cardStates[i5] == 0 && i5 != cursorCard()) {
                                                        remaining[count] = cardValues[cardSlots[i5]];
                                                        count++;
                                                    }
                                                }
                                                stuck = !canReachSum(0, remaining, currentSum);
                                            }
                                            if (stuck) {
                                                enterState(11);
                                                endRound(-1);
                                                pickHistory[1][pickCount] = -1;
                                                cardStates[cursorCard()] = 1;
                                                break;
                                            }
                                        }
                                        // The round goes on: this pick is marked 2 and row 1 of
                                        // the history gets its -1 end marker.
                                        pickHistory[1][pickCount] = -1;
                                        cardStates[cursorCard()] = 2;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 10:
                            // Four splash images, indexes 0 to 3. The first three play sound 4 on
                            // their first frame and the last plays sound 5. Each is marked ended
                            // at frame 8, or frame 9 for the last.
                            if (stateFrames[stateDepth] == 1 && 0 == splashIndex
                                    || stateFrames[stateDepth] == 1 && 1 == splashIndex
                                    || stateFrames[stateDepth] == 1 && 2 == splashIndex) {
                                playSound(4);
                            }
                            if (stateFrames[stateDepth] == 1 && 3 == splashIndex) {
                                playSound(5);
                            }
                            if (stateFrames[stateDepth] == 8 && 0 == splashIndex
                                    || stateFrames[stateDepth] == 8 && 1 == splashIndex
                                    || stateFrames[stateDepth] == 8 && 2 == splashIndex
                                    || stateFrames[stateDepth] == 9 && 3 == splashIndex) {
                                splashEnded = true;
                            }
                            // After an image ends, 500 ms more pass, then the next image starts
                            // with a vibration. After image 3, a pending action closes the splash
                            // and marks it done.
                            if (splashEnded && (splashTimer = (int) (splashTimer + frameTime)) >= 500) {
                                if (3 == splashIndex) {
                                    pendingAction = 3;
                                    splashDone = true;
                                    splashRunning = false;
                                    break;
                                }
                                splashIndex++;
                                splashTimer = 0;
                                splashEnded = false;
                                vibrate();
                            }
                            break;
                        case 11:
                            {
                                stateDepth--;
                                state = stateStack[stateDepth];
                                stateDepth++;
                                state = stateStack[stateDepth];
                                // The session timer keeps running while a result is shown.
                                if ((timeLeft -= frameTime) <= 0L) {
                                    timeLeft = 0L;
                                }
                                // resultFrame is 0 for a success and 1 for any other outcome.
                                resultFrame = outcome == 1 ? 0 : 1;
                                // After resultDuration frames the screen asks to close, clears the
                                // outcome and flags the next round to be built.
                                if (stateFrames[stateDepth] >= resultDuration) {
                                    pendingAction = 3;
                                    outcome = 0;
                                    roundPending = true;
                                    resultShown = false;
                                }
                                if (practiceMode) {
                                    // In practice mode with roundMode 1, the round numbered
                                    // practiceRounds - 1 sends the game to state 12 instead of a
                                    // new round, and the round index goes back to 0.
                                    if (roundIndex + 1 >= practiceRounds && roundMode == 1) {
                                        if (frameState == 7) {
                                            setState(12);
                                        } else {
                                            enterState(12);
                                        }
                                        roundIndex = 0;
                                    }
                                }
                                break;
                            }
                        case 12:
                            // For play mode 1 when it is not the first play, keys are wiped for 50
                            // frames. A press is then accepted only 3800 ms after noticeTime. An
                            // earlier press moves noticeTime 4000 ms back, so the next press goes
                            // through.
                            if (playMode == 1) {
                                if (!isFirstPlay()) {
                                    if (stateFrames[stateDepth] < 50) {
                                        clearKeys();
                                    }
                                    if (wasPressed(1040) && stateFrames[stateDepth] >= 50) {
                                        if (System.currentTimeMillis() - noticeTime >= 3800L) {
                                            resumeRequested = true;
                                            submitScore(scoreSlot, roundScore);
                                            pendingAction = 3;
                                            break;
                                        }
                                        noticeTime = System.currentTimeMillis() - 4000L;
                                    }
                                    break;
                                }
                                // On a first play, play mode 1 submits and leaves on its own after
                                // 60 frames.
                                if (stateFrames[stateDepth] >= 60) {
                                    resumeRequested = true;
                                    submitScore(scoreSlot, roundScore);
                                    pendingAction = 3;
                                }
                                break;
                            }
                            if (stateFrames[stateDepth] >= 60) {
                                resumeRequested = true;
                                // keep the best score per stage and difficulty
                                if (playMode != 0 && playMode != 3) {
                                    if (playMode == 2) {
                                        int rowCount = stageTable[5].length / 3;
                                        int row = 0;
                                        while (row < rowCount && stageId != stageTable[5][row * 3 + 1]) {
                                            row++;
                                        }
                                        if (row >= rowCount) {
                                            row = 0;
                                        }
                                        int best = Util.readValue(saveData, 282 + row * 6 + (difficulty << 1));
                                        if (roundScore > best) {
                                            Util.writeValue(saveData, 282 + row * 6 + (difficulty << 1), roundScore);
                                        }
                                    }
                                } else {
                                    int best = Util.readValue(saveData, 102 + stageId * 6 + (difficulty << 1));
                                    if (roundScore > best) {
                                        Util.writeValue(saveData, 102 + stageId * 6 + (difficulty << 1), roundScore);
                                    }
                                }
                                // The save is written even when no best score changed.
                                save(true);
                                pendingAction = 3;
                            }
                            break;
                        case 13:
                            {
                                layoutMenu(pauseMenu, pauseMenuState);
                                navigateMenu();
                                // All pause rows are reset to 7 and 23. The selected row then gets
                                // menuHighlight and 0x10 | menuHighlight, so a highlight of 2
                                // gives 18. A row with 0 in column 1 is overridden to 6 and 21.
                                for (int i3 = 0; i3 < pauseMenu.length; i3++) {
                                    pauseMenu[i3][8] = 7;
                                    pauseMenu[i3][11] = 23;
                                }
                                pauseMenu[selection][8] = menuHighlight;
                                pauseMenu[selection][11] = 0x10 | menuHighlight;
                                animateMenu(pauseMenu, selection, 4);
                                if (blinkCounter != 0) {
                                    if (++blinkCounter == 2) {
                                        pauseMenu[selection][4] = 3;
                                    }
                                    if (blinkCounter == 4) {
                                        pauseMenu[selection][4] = 0;
                                        blinkCounter = 0;
                                    }
                                }
                                if (blinkCounter == 0) {
                                    blinkCounter = 0;
                                }
                                if (pauseMenu[selection][1] == 0) {
                                    pauseMenu[selection][8] = 6;
                                    pauseMenu[selection][11] = 21;
                                }
                                // Mask 263184 picks a row. Row 0 closes the pause, rows 3 and 4
                                // open states 51 and 52, and rows 1, 2, 5 and 6 open confirms 35,
                                // 39, 33 and 34, which state 40 acts on.
                                if (wasPressed(263184)) {
                                    if (selection == 0) {
                                        pendingAction = 3;
                                        clearKeys();
                                    }
                                    if (selection == 5) {
                                        openConfirm(33, confirmState);
                                    }
                                    if (selection == 1) {
                                        openConfirm(35, confirmState);
                                    }
                                    if (selection == 3) {
                                        enterState(51);
                                    }
                                    if (selection == 4) {
                                        enterState(52);
                                    }
                                    if (selection == 2) {
                                        openConfirm(39, confirmState);
                                    }
                                    if (selection == 6) {
                                        openConfirm(34, confirmState);
                                    }
                                }
                                if (wasPressed(131072)) {
                                    pendingAction = 3;
                                }
                                break;
                            }
                        case 14:
                            // Race phases: 0 holds the runner at the start and 1 runs to
                            // startDistance. Then 3 and 2 alternate slow or cruise spells with
                            // fast spells, 4 is a 1000 ms brake and 5 stops at finishLine.
                            if (roundPending) {
                                resetRound();
                                initRace(gameLevel);
                                roundPending = false;
                            }
                            runner.update();
                            if (phase == 1 && raceProgress() >= startDistance) {
                                phase = 3;
                                // Each cruise spell lasts a random 2000 to 4000 ms.
                                phaseTimer = Util.random(2000, 4000);
                                runner.targetSpeed = cruiseSpeed;
                            }
                            if (phase == 3) {
                                phaseTimer = (int) (phaseTimer - frameTime);
                                // While boosts remain, the runner aims for slowSpeed during phase
                                // 3. Each time phase 3 times out, one boost is used and a fast
                                // spell starts at 120% of fastSpeed; a fastSpeed of 50 gives 60.
                                if (boostsLeft > 0) {
                                    runner.targetSpeed = slowSpeed;
                                } else {
                                    runner.targetSpeed = cruiseSpeed;
                                }
                                if (phaseTimer <= 0) {
                                    boostsLeft--;
                                    phase = 2;
                                    phaseTimer = Util.random(2000, 4000);
                                }
                            }
                            if (phase == 2) {
                                phaseTimer = (int) (phaseTimer - frameTime);
                                runner.targetSpeed = fastSpeed * 12 / 10;
                                if (phaseTimer <= 0) {
                                    phase = 3;
                                    phaseTimer = Util.random(2000, 5000);
                                }
                            }
                            // When the brake timer runs out: with a speed of 20000, the brake
                            // distance is 20000*50/2/1000 = 500. finishLine is then the position
                            // plus 500 plus 49152, and the runner aims for speed 0.
                            if (4 == phase && (phaseTimer = (int) (phaseTimer - frameTime)) <= 0) {
                                phase = 5;
                                runner.value = runner.speed * 1000 / 50;
                                int brakeDistance = runner.speed * 50 / 2 / 1000;
                                finishLine = runner.position + brakeDistance + 49152;
                                runner.targetSpeed = 0;
                            }
                            // Every actor at or beyond the runner's position is stopped. Once the
                            // runner is at or before finishLine it is placed on it, and the race
                            // ends in state 7, asking for the runner's progress plus one.
                            if (5 == phase) {
                                int size = scene.objects.size();
                                for (int i2 = 0; i2 < size; i2++) {
                                    Actor actor;
                                    if ((actor = (Actor) scene.objects.elementAt(i2)).position >= runner.position) {
                                        actor.speed = 0;
                                    }
                                }
                                if (runner.speed == 0 || runner.position <= finishLine) {
                                    if (runner.position <= finishLine) {
                                        runner.position = finishLine;
                                    }
                                    answer = raceProgress() + 1;
                                    questionText = getString(347);
                                    enterState(7);
                                }
                            }
                            // The race timer counts only in phases 1 to 3. When it expires,
                            // braking starts: actors below the runner's position get slowSpeed and
                            // the others fastSpeed.
                            if (phase >= 1 && phase <= 3 && (raceTimer = (int) (raceTimer - frameTime)) <= 0) {
                                int size = scene.objects.size();
                                phase = 4;
                                runner.targetSpeed = Motion.brakeSpeed;
                                for (int i2 = 0; i2 < size; i2++) {
                                    Actor actor;
                                    if ((actor = (Actor) scene.objects.elementAt(i2)).position < runner.position) {
                                        actor.speed = slowSpeed;
                                    } else {
                                        actor.speed = fastSpeed;
                                    }
                                }
                                phaseTimer = 1000;
                            }
                            // In phase 0 the runner is pinned at 33570816 while phaseTimer is
                            // positive. The race begins once its position is 819200 or more below
                            // that value.
                            if (phase != 0) {
                                scene.update();
                            } else {
                                if ((phaseTimer = (int) (phaseTimer - frameTime)) > 0) {
                                    runner.position = 33570816;
                                }
                                if (33570816 - runner.position >= 819200) {
                                    phase = 1;
                                }
                            }
                            // After this step the runner is always at least 327680 past cameraX.
                            // In phase 5, cameraX is also kept within 245760 of finishLine.
                            if (runner.position - cameraX <= 327680) {
                                cameraX = runner.position - 327680;
                            }
                            if (phase == 5 && finishLine - cameraX >= 245760) {
                                cameraX = finishLine - 245760;
                            }
                            // On time-out the race scene is reset before the session ends.
                            if (isTimeUp()) {
                                scene.reset();
                                enterState(12);
                            }
                            break;
                        case 19:
                            {
                                if (isTimeUp()) {
                                    enterState(12);
                                }
                                if (roundPending) {
                                    resetRound();
                                    initSymbols();
                                    roundPending = false;
                                }
                                updateTimer();
                                tickCountdown();
                                // Four masks each move the symbol cursor. Only one is handled per
                                // frame and it uses up the frame.
                                if (isRepeating(516)) {
                                    moveSymbolCursor(516);
                                    break;
                                }
                                if (isRepeating(2049)) {
                                    moveSymbolCursor(2049);
                                    break;
                                }
                                if (isRepeating(130)) {
                                    moveSymbolCursor(130);
                                    break;
                                }
                                if (isRepeating(8200)) {
                                    moveSymbolCursor(8200);
                                    break;
                                }
                                // A symbol can be opened only once. A match with the next sequence
                                // entry marks it 2 and advances, and the last match wins. A
                                // mismatch marks it 1, fails the round and records its index.
                                if (wasPressed(1040) && symbolOpened[cursor] == 0) {
                                    symbolOpened[cursor] = 1;
                                    if (sequence[sequencePos] == symbolValues[symbolSlots[cursor]]) {
                                        cardStates[cursor] = 2;
                                        if (++sequencePos >= sequenceLength) {
                                            enterState(11);
                                            endRound(1);
                                        }
                                        break;
                                    }
                                    cardStates[cursor] = 1;
                                    enterState(11);
                                    endRound(-1);
                                    wrongIndex = cursor;
                                }
                                break;
                            }
                        case 23:
                            if (isTimeUp()) {
                                enterState(12);
                            }
                            if (roundPending) {
                                resetRound();
                                initMath();
                                roundPending = false;
                            }
                            // Digit entry works as in state 7, but only once introFrames has
                            // reached 25.
                            if (introFrames >= 25) {
                                updateTimer();
                                int digit;
                                if ((digit = readDigit()) != -1) {
                                    enteredNumber = enteredNumber * 10 + digit;
                                    enteredDigits++;
                                }
                                if (wasPressed(131076) && enteredDigits > 0) {
                                    enteredNumber /= 10;
                                    enteredDigits--;
                                }
                                if ((inputTimer = (int) (inputTimer - frameTime)) <= 0) {
                                    inputTimer = 0;
                                }
                                if (enteredDigits >= requiredDigits) {
                                    if (answer == enteredNumber) {
                                        outcome = 1;
                                    } else {
                                        outcome = -1;
                                    }
                                    enterState(11);
                                }
                            }
                            break;
                        case 25:
                            // A press within 4200 ms of noticeTime moves noticeTime back by 4200
                            // ms so the next press leaves; a later press leaves at once. Both mark
                            // the prompt as seen.
                            if (wasPressed(1040)) {
                                if (System.currentTimeMillis() - noticeTime < 4200L) {
                                    promptSeen = true;
                                    noticeTime = System.currentTimeMillis() - 4200L;
                                    break;
                                }
                                promptSeen = true;
                                pendingAction = 3;
                            }
                            break;
                        case 27:
                            if (roundPending) {
                                resetRound();
                                initQuiz();
                                roundPending = false;
                            }
                            if (isTimeUp()) {
                                enterState(12);
                            }
                            switch (phase) {
                                // Phase 0 waits for the countdown to reach zero, then starts the
                                // choice phase with elapsed reset.
                                case 0:
                                    if (tickCountdown() <= 0L) {
                                        phase = 1;
                                        elapsed = 0L;
                                    }
                                    break;
                                case 1:
                                    updateTimer();
                                    if (revealTimer < 0) {
                                        // With three or fewer choices, left and right wrap along a
                                        // line: from 0, left with 3 choices gives 2. With four,
                                        // the choices form two rows. Left and right swap within a
                                        // row (0 and 1, 2 and 3), and mask 130 or 8200 adds 2 mod
                                        // 4 (0 and 2, 1 and 3).
                                        if (choiceCount <= 3) {
                                            if (isRepeating(516)) {
                                                choiceCursor = (choiceCursor + choiceCount - 1) % choiceCount;
                                            } else if (isRepeating(2049)) {
                                                choiceCursor = (choiceCursor + 1) % choiceCount;
                                            }
                                        } else if (!isRepeating(516) && !isRepeating(2049)) {
                                            if (isRepeating(130) || isRepeating(8200)) {
                                                choiceCursor = (choiceCursor + 2) % 4;
                                            }
                                        } else if (choiceCursor < 2) {
                                            choiceCursor = (choiceCursor + 1) % 2;
                                        } else {
                                            choiceCursor = 2 + (choiceCursor - 2 + 1) % 2;
                                        }
                                    }
                                    // The cursor is frozen once a choice is made. The press sets
                                    // revealTimer to 0, ten later frames count it to 10, and the
                                    // frame after that judges the choice.
                                    if (revealTimer >= 0) {
                                        if (revealTimer == 10) {
                                            if (choices[choiceCursor] == correctValue) {
                                                outcome = 1;
                                            } else {
                                                outcome = -1;
                                            }
                                            enterState(11);
                                        } else {
                                            revealTimer++;
                                        }
                                    }
                                    if (wasPressed(1040) && revealTimer < 0) {
                                        revealTimer = 0;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 28:
                            if (roundPending) {
                                resetRound();
                                initPuzzle(gameLevel);
                                roundPending = false;
                            }
                            // The round starts only once slideOffset has reached 130 and
                            // panelOffset 64. Then the solved count is reset and the first puzzle
                            // is built.
                            if (phase == 0) {
                                slideOffset = Util.approach(slideOffset, 8, 130);
                                panelOffset = Util.approach(panelOffset, 20, 64);
                                if (slideOffset == 130 && panelOffset == 64) {
                                    phase = 1;
                                    solvedCount = 0;
                                    newPuzzle();
                                    elapsed = 0L;
                                }
                            }
                            if (phase == 1) {
                                updateSlideIn();
                                updateTimer();
                                // A success counts toward gridColumns * gridRows. Until that count
                                // is reached, the outcome and pending action are cleared and a new
                                // puzzle starts. On a 2 by 3 grid, the sixth success is left to
                                // end the round.
                                if (outcome != 0 && outcome != -1 && ++solvedCount < gridColumns * gridRows) {
                                    outcome = 0;
                                    pendingAction = 0;
                                    newPuzzle();
                                }
                            }
                            if (isTimeUp()) {
                                enterState(12);
                            }
                            break;
                        case 37:
                            if (roundPending) {
                                resetRound();
                                initAim();
                                roundPending = false;
                            }
                            if (isTimeUp()) {
                                enterState(12);
                            }
                            updateTimer();
                            if (wasPressed(1040)) {
                                // The hit window runs from targetRadius - span/2 to targetRadius +
                                // targetSize/2. span is targetSize divided by the fixed-point
                                // cosine of an arc that depends on ringCount. The whole marker
                                // must fit inside: position 50 and width 10 cover 45 to 55, which
                                // fits a window of 40 to 60.
                                int arc = fixedDiv(fixedMul((ringCount - 2) << 16, 102943), ringCount << 16);
                                int span = fixedDiv(targetSize << 16, fixedCos(arc)) >> 16;
                                int upper = targetRadius + targetSize / 2;
                                int lower = targetRadius - span / 2;
                                if (markerPos - markerWidth / 2 >= lower && markerPos + markerWidth / 2 <= upper) {
                                    outcome = 1;
                                } else {
                                    outcome = -1;
                                }
                                enterState(11);
                                aiming = false;
                            }
                            if (aiming) {
                                if (targetSize != 0) {
                                    if (targetGrowing) {
                                        targetSize = targetSize;
                                    } else {
                                        targetSize = targetSize;
                                    }
                                    if (targetSize >= targetSizeMax) {
                                        targetGrowing = false;
                                    }
                                    if (targetSize <= targetSizeMin) {
                                        targetGrowing = true;
                                    }
                                }
                                // The marker swings between markerMin and markerMax by markerSpeed
                                // per frame. It can pass a bound by up to one step before turning.
                                if (markerForward) {
                                    markerPos += markerSpeed;
                                } else {
                                    markerPos -= markerSpeed;
                                }
                                if (markerPos >= markerMax) {
                                    markerForward = false;
                                }
                                if (markerPos <= markerMin) {
                                    markerForward = true;
                                }
                                // angle wraps at 411774, one full turn in 16.16 fixed point
                                if (counterClockwise) {
                                    if ((angle -= toAngleStep(angleSpeed << 16)) <= 0) {
                                        angle = 411774;
                                    }
                                } else {
                                    if ((angle += toAngleStep(angleSpeed << 16)) >= 411774) {
                                        angle = 0;
                                    }
                                }
                                // The marker and target are laid out first. The ball position is
                                // then rotated by the current angle before it is kept inside the
                                // play area.
                                placeMarker(markerBase, markerPos, markerScale);
                                placeTarget(ringCount, targetRadius, markerScale);
                                rotateBallX(angle, angleScale);
                                rotateBallY(angle, angleScale);
                                // The ball stays inside x 0 to 128 and y 20 to 105, with a margin
                                // of targetRadius + targetSize/2. A wall hit reverses that
                                // direction. With radius 10 and size 8 the margin is 14, so an x
                                // of 120 is pulled back to 114.
                                if (ballX + targetRadius + targetSize / 2 > 128) {
                                    ballX = 128 - targetRadius - targetSize / 2;
                                    ballDx = -ballDx;
                                }
                                if (ballX - targetRadius - targetSize / 2 < 0) {
                                    ballX = targetRadius + targetSize / 2;
                                    ballDx = -ballDx;
                                }
                                if (ballY + targetRadius + targetSize / 2 > 105) {
                                    ballY = 105 - targetRadius - targetSize / 2;
                                    ballDy = -ballDy;
                                }
                                if (ballY - targetRadius - targetSize / 2 < 20) {
                                    ballY = 20 + targetRadius + targetSize / 2;
                                    ballDy = -ballDy;
                                }
                                drawX = ballX;
                                drawY = ballY;
                            }
                            break;
                        case 38:
                            if (roundPending) {
                                resetRound();
                                initLadder();
                                roundPending = false;
                            }
                            // Phase 0 slides the board in, phase 1 waits for mask 1040, and the
                            // pawn then descends in phase 11.
                            if (phase == 0 && (slideOffset = Util.approach(slideOffset, 8, 130)) == 130) {
                                phase = 1;
                                elapsed = 0L;
                            }
                            if (phase == 1) {
                                updateSlideIn();
                                updateTimer();
                                if (wasPressed(1040)) {
                                    pendingAction = 0;
                                    phase = 11;
                                }
                            }
                            if (phase == 11) {
                                int nextDepth = depth + 10;
                                // nearest rung below the pawn on its column
                                int nearest = -1;
                                int nearestDepth = Integer.MAX_VALUE;
                                // Finds the shallowest rung strictly below the pawn that touches
                                // its column. Rows are {depth, one column, the other column}.
                                for (int i6 = 0; i6 < rungCount; i6++) {
                                    int left = rungs[i6][1];
                                    int right = rungs[i6][2];
                                    int rungDepth = rungs[i6][0];
                                    if ((column == left || column == right) && depth < rungDepth && rungDepth < nearestDepth) {
                                        nearest = i6;
                                        nearestDepth = rungDepth;
                                    }
                                }
                                boolean crossed = false;
                                if (nearest != -1) {
                                    int left = rungs[nearest][1];
                                    int right = rungs[nearest][2];
                                    int rungDepth = rungs[nearest][0];
                                    // When Util.between places that rung within this frame's
                                    // 10-unit step, the pawn stops on it and phase 12 moves it
                                    // across to the rung's other column.
                                    if (Util.between(rungDepth, depth, nextDepth) && rungDepth != depth) {
                                        depth = rungDepth;
                                        nextColumn = left == column ? right : left;
                                        phase = 12;
                                        crossed = true;
                                    }
                                }
                                if (!crossed) {
                                    depth = nextDepth;
                                    // The pawn bottoms out at depth 70. The wheel labels are
                                    // rotated to start at its column: with 4 slots and column 2
                                    // they are 31, 32, 29, 30. Landing on winningSlot wins.
                                    if (nextDepth >= 70) {
                                        depth = 70;
                                        wheelStart = column;
                                        for (int i8 = 0; i8 < wheelSize; i8++) {
                                            wheelLabels[i8] = 29 + (wheelStart + i8) % wheelSize;
                                        }
                                        if (column == winningSlot) {
                                            outcome = 1;
                                        } else {
                                            outcome = -1;
                                        }
                                        if (outcome != 0) {
                                            enterState(11);
                                        }
                                    }
                                }
                                pawnX = columnPosition(column);
                            }
                            // The pawn slides until it reaches the target column's position, then
                            // descent resumes in phase 11 from the rung's depth.
                            if (phase == 12 && (pawnX = Util.approach(pawnX, 10, columnPosition(nextColumn))) == columnPosition(nextColumn)) {
                                column = nextColumn;
                                phase = 11;
                            }
                            if (isTimeUp()) {
                                enterState(12);
                            }
                            break;
                        case 40:
                            updateConfirm();
                            if (wasPressed(1040)) {
                                // confirmChoice 0 runs the action and 1 backs out. 33 resets
                                // progress and returns to the menus. 39 restarts the stage's start
                                // state with a fresh fade, and 35 flags a restart.
                                if (confirmId == 33) {
                                    if (confirmChoice == 0) {
                                        resetProgress();
                                        menuTarget = 2;
                                        loadState(0);
                                    }
                                    if (confirmChoice == 1) {
                                        pendingAction = 3;
                                    }
                                }
                                if (confirmId == 39) {
                                    if (confirmChoice == 0) {
                                        loadState(stageStates[stageId << 1]);
                                        loadStage();
                                        fadeOffset = -60;
                                        noticeShown = true;
                                    }
                                    if (confirmChoice == 1) {
                                        pendingAction = 3;
                                    }
                                }
                                if (confirmId == 35) {
                                    if (confirmChoice == 0) {
                                        restartRequested = true;
                                        restartHighlight = menuHighlight;
                                        menuTarget = 2;
                                        loadState(0);
                                    }
                                    if (confirmChoice == 1) {
                                        pendingAction = 3;
                                    }
                                }
                                // 34 ends the run loop. 36 turns music and sound on or off
                                // together, then goes to state 3. 40 clears the save and options
                                // and shows dialog 85. 325 enters state 54.
                                if (confirmId == 34) {
                                    if (confirmChoice == 0) {
                                        running = false;
                                    }
                                    if (confirmChoice == 1) {
                                        pendingAction = 3;
                                    }
                                }
                                if (confirmId == 36) {
                                    if (confirmChoice == 0) {
                                        musicEnabled = true;
                                        soundEnabled = true;
                                    }
                                    if (confirmChoice == 1) {
                                        musicEnabled = false;
                                        soundEnabled = false;
                                    }
                                    setState(3);
                                    clearKeys();
                                }
                                if (confirmId == 40) {
                                    if (confirmChoice == 0) {
                                        clearSave();
                                        resetOptions();
                                        hintStep = 0;
                                        showDialog(85, 0, 0, false);
                                        save(true);
                                    } else {
                                        pendingAction = 3;
                                    }
                                }
                                if (confirmId == 325) {
                                    if (confirmChoice == 0) {
                                        enterState(54);
                                    } else {
                                        pendingAction = 3;
                                    }
                                }
                                // Sound 6 plays for every confirmation except 36, whose choice may
                                // have just turned sound off.
                                if (confirmId != 36) {
                                    playSound(6);
                                }
                            }
                            break;
                        case 41:
                            {
                                menuHighlight = 0;
                                layoutMenu(playMenu, playMenuState);
                                navigateMenu();
                                stageGroup = 0;
                                // The hint is 126 or 129 plus the row. Rows from 1 on whose column
                                // 2 is 0 use 510 or 511 plus row - 1 instead: in play mode 1, row
                                // 2 gives 511.
                                int hint = (playMode == 1 ? 126 : 129) + selection;
                                if (selection >= 1 && playMenu[selection][2] == 0) {
                                    hint = (playMode == 1 ? 510 : 511) + selection - 1;
                                }
                                setHint(hint, 0, 0);
                                if (isSelectPressed() && isUnlocked(selection)) {
                                    // In play mode 1, row 0 enters state 57 and rows 1 and 2 go
                                    // straight to the results, with row 1 also setting lastScore
                                    // to 100. Other modes map rows 0, 1 and 2 to play modes 0, 2
                                    // and 3 and states 5, 42 and 43.
                                    if (playMode == 1) {
                                        playMode = 1;
                                        subMode = 0 + selection;
                                        if (selection == 0) {
                                            enterState(57);
                                        }
                                        if (selection == 1) {
                                            prepareResults();
                                            showResults();
                                            lastScore = 100;
                                        }
                                        if (selection == 2) {
                                            prepareResults();
                                            showResults();
                                        }
                                    } else {
                                        if (selection == 0) {
                                            playMode = 0;
                                            enterState(5);
                                        }
                                        if (selection == 1) {
                                            playMode = 2;
                                            enterState(42);
                                        }
                                        if (selection == 2) {
                                            playMode = 3;
                                            enterState(43);
                                        }
                                    }
                                }
                                if (wasPressed(131072)) {
                                    pendingAction = 3;
                                }
                                break;
                            }
                        case 42:
                            {
                                layoutMenu(challengeMenu, challengeMenuState);
                                navigateMenu();
                                // stageTable[5] is read in triples, and the middle entry is the
                                // stage id. The preview is refreshed every frame for the
                                // highlighted row, locked or not.
                                stageId = stageTable[5][selection * 3 + 1];
                                if (isUnlocked(selection)) {
                                    setHint(336 + selection, 0, 0);
                                } else {
                                    setHint(134, 0, 0);
                                }
                                previewChallenge(stageId);
                                if (isSelectPressed() && isUnlocked(selection)) {
                                    enterState(6);
                                }
                                if (wasPressed(131072)) {
                                    pendingAction = 3;
                                }
                                break;
                            }
                        case 44:
                            if (wasPressed(1040)) {
                                // In phase 1, a press before tick 80 skips to tick 100, sets
                                // rankPoints to the rank times 10 and starts music 8. A press
                                // between ticks 140 and 230 skips to 230. Once revealStep has
                                // reached 3, a press restarts the reveal from phase 0.
                                if (phase == 1) {
                                    if (ticks < 80L) {
                                        ticks = 100L;
                                        rankPoints = computeRank() * 10;
                                        playMusic(8);
                                        break;
                                    }
                                    if (ticks > 140L && ticks < 230L) {
                                        ticks = 230L;
                                        break;
                                    }
                                    if (revealStep >= 3) {
                                        phase = 0;
                                        revealStep = 0;
                                        ticks = 0L;
                                        noticeTime = System.currentTimeMillis();
                                        startReveal();
                                    }
                                    break;
                                }
                                // In other phases, the first press skips the reveal to its end at
                                // tick 249. The next press returns to the menus, setting up the
                                // help or tip flags from the play mode.
                                if (revealStep < 3) {
                                    ticks = 249L;
                                    playMusic(8);
                                    revealStep = 3;
                                    break;
                                }
                                menuTarget = 2;
                                setState(0);
                                hintStep = 1;
                                tipRequested = false;
                                if (isFirstPlay()) {
                                    helpRequested = true;
                                }
                                if (playMode == 1 && subMode == 0 && !isFirstPlay()) {
                                    tipRequested = true;
                                }
                            }
                            break;
                        case 45:
                            // Counts frames on this screen and wipes keys for the first ten.
                            if ((ticks += 1L) < 10L) {
                                clearKeys();
                            }
                            if (wasPressed(1040)) {
                                if (ticks >= 80L) {
                                    // keep the last 8 scores, dropping the oldest
                                    byte score = (byte) lastScore;
                                    // The history holds 8 scores. When full, entries 95 to 101
                                    // shift down one slot and the new score goes into 101.
                                    // Otherwise it goes at 94 plus the count. The cast keeps the
                                    // low byte, so a score of 200 is stored as -56.
                                    if (saveData[84] >= 8) {
                                        saveData[84] = 8;
                                        for (int i4 = 0; i4 < 7; i4++) {
                                            saveData[i4 + 94] = saveData[i4 + 94 + 1];
                                        }
                                        saveData[94 + saveData[84] - 1] = score;
                                    } else {
                                        saveData[94 + saveData[84]] = score;
                                        saveData[84]++;
                                    }
                                    historyUpdated = true;
                                    menuTarget = 2;
                                    setState(0);
                                } else if (ticks <= 40L && ticks > 10L) {
                                    ticks = 41L;
                                    shownScore = finalScore;
                                }
                            }
                            if (ticks == 41L) {
                                playMusic(8);
                            }
                            break;
                        case 46:
                            {
                                layoutMenu(optionsMenu, optionsMenuState);
                                navigateMenu();
                                // The hint is 279 plus the row. Rows 0, 1, 2 and 3 open states 47,
                                // 49, 48 and 71.
                                setHint(279 + selection, 0, 0);
                                if (wasPressed(131072)) {
                                    pendingAction = 3;
                                }
                                if (isSelectPressed()) {
                                    if (0 == selection) {
                                        enterState(47);
                                    }
                                    if (2 == selection) {
                                        enterState(48);
                                    }
                                    if (selection == 1) {
                                        enterState(49);
                                    }
                                    if (3 == selection) {
                                        enterState(71);
                                    }
                                }
                                break;
                            }
                        case 47:
                            if (wasPressed(131072)) {
                                pendingAction = 3;
                            }
                            break;
                        case 48:
                            {
                                if (wasPressed(131072)) {
                                    pendingAction = 3;
                                }
                                // With a total of 3,725,000 ms: 3725 s leaves 5 s, 62 minutes
                                // leaves 2, and 1 hour, giving "1:02:05". Hours are not padded.
                                long playTime = storedPlayTime + System.currentTimeMillis() - sessionStart;
                                String[] row = statsTable[2];
                                long totalSeconds = playTime / 1000L;
                                long seconds = totalSeconds % 60L;
                                long totalMinutes = totalSeconds / 60L;
                                long minutes = totalMinutes % 60L;
                                long hours = totalMinutes / 60L;
                                row[1] = new StringBuffer().append("").append(hours).append(":").append(minutes < 10L ? "0" : "")
                                        .append(minutes).append(":").append(seconds < 10L ? "0" : "").append(seconds).toString();
                                updateStats();
                                break;
                            }
                        case 49:
                            {
                                if (wasPressed(131072)) {
                                    pendingAction = 3;
                                }
                                boolean pageChanged = false;
                                // Eight help pages that wrap both ways: left from page 0 goes to
                                // 7. The text box is reopened only when the page changed, with
                                // text 322 for page 7 and 323 for all others.
                                if (wasPressed(516)) {
                                    helpPage = (helpPage + 8 - 1) % 8;
                                    pageChanged = true;
                                }
                                if (wasPressed(2049)) {
                                    helpPage = (helpPage + 1) % 8;
                                    pageChanged = true;
                                }
                                if (pageChanged) {
                                    int textIndex = 323;
                                    if (helpPage == 7) {
                                        textIndex = 322;
                                    }
                                    openTextBox(textIndex, 0, 40, 10, 105, 70, 40, 0, 3);
                                }
                                break;
                            }
                        case 50:
                            updateHelp();
                            break;
                        case 51:
                            updateAbout();
                            break;
                        case 52:
                            if (wasPressed(131072)) {
                                pendingAction = 3;
                            }
                            // Either vertical mask toggles both galleryFlip and galleryMirror
                            // together, so the two always change as a pair.
                            if (wasPressed(130) || wasPressed(8200)) {
                                galleryFlip = (galleryFlip + 1) % 2;
                                galleryMirror = (galleryMirror + 1) % 2;
                            }
                            // Groups 0 to 4 are read as pairs and group 5 as triples. Left from
                            // the first item goes to the previous group's last item: group 0 goes
                            // to 5, and index (0 + n - 1) % n is n - 1.
                            if (galleryMode == 0) {
                                if (wasPressed(516)) {
                                    if (galleryIndex > 0) {
                                        galleryIndex--;
                                    } else {
                                        galleryGroup = (galleryGroup + 5) % 6;
                                        int itemCount = stageTable[galleryGroup].length / 3;
                                        if (galleryGroup < 5) {
                                            itemCount = stageTable[galleryGroup].length / 2;
                                        }
                                        galleryIndex = (galleryIndex + itemCount - 1) % itemCount;
                                    }
                                }
                                // Right past a group's last item goes to item 0 of the next group,
                                // with group 5 wrapping to 0.
                                if (wasPressed(2049)) {
                                    int itemCount = stageTable[galleryGroup].length / 3;
                                    if (galleryGroup < 5) {
                                        itemCount = stageTable[galleryGroup].length / 2;
                                    }
                                    if (galleryIndex < itemCount - 1) {
                                        galleryIndex++;
                                    } else {
                                        galleryIndex = 0;
                                        galleryGroup = (galleryGroup + 1) % 6;
                                    }
                                }
                                if (galleryGroup < 5) {
                                    galleryItem = stageTable[galleryGroup][(galleryIndex << 1) + 1];
                                    break;
                                }
                                galleryItem = stageTable[galleryGroup][galleryIndex * 3 + 1];
                            }
                            break;
                        case 53:
                            {
                                if (textState == 0) {
                                    // Fading in lowers textFade by 32 per frame: 100, 68, 36, 4,
                                    // then 0, when the text turns interactive.
                                    if ((textFade -= 32) <= 0) {
                                        textFade = 0;
                                        textState = 1;
                                    }
                                    break;
                                }
                                if (textState == 2) {
                                    // When fade-out completes, the text is dropped and textId
                                    // chooses what follows. 86 shows the results, 273 leaves, and
                                    // -1 shows queued messages while any remain. All other ids,
                                    // and -1 with an empty queue, load state 2.
                                    if ((textFade += 32) >= 100) {
                                        textFade = 100;
                                        textLines = null;
                                        if (86 == textId) {
                                            rank = computeRank();
                                            prepareResults();
                                            showResults();
                                            break;
                                        }
                                        if (273 == textId) {
                                            pendingAction = 3;
                                            break;
                                        }
                                        if (-1 == textId) {
                                            if (queuedCount > 0) {
                                                showMessages(queuedMessages, false);
                                                queuedCount--;
                                                break;
                                            }
                                            loadState(2);
                                            break;
                                        }
                                        loadState(2);
                                    }
                                    break;
                                }
                                int previousPage = page;
                                // Mask 9240 turns forward and mask 130 back, clamped to the first
                                // and last pages.
                                if (wasPressed(9240) && ++page >= pageCount) {
                                    page = pageCount - 1;
                                }
                                if (wasPressed(130) && --page <= 0) {
                                    page = 0;
                                }
                                if (textState == 1 && wasPressed(262144)) {
                                    textState = 2;
                                }
                                // Mask 1040 closes the text only when the page was already the
                                // last one at the start of this frame, so the press that reaches
                                // the last page does not also close it.
                                if (textState == 1 && wasPressed(1040) && previousPage == pageCount - 1) {
                                    textState = 2;
                                }
                                break;
                            }
                        case 54:
                            updateSettings();
                            break;
                        case 55:
                            // Mask 2565 toggles between two languages. Confirming sets bit 2 in
                            // byte 370, stores the language in byte 358, saves unless this is a
                            // first play, and goes on to state 56.
                            if (wasPressed(2565)) {
                                languageIndex = (languageIndex + 1) % 2;
                                playSound(3);
                            }
                            if (wasPressed(263184)) {
                                playSound(6);
                                saveData[370] |= 2;
                                saveData[358] = (byte) languageIndex;
                                if (!isFirstPlay()) {
                                    save(true);
                                }
                                setState(56);
                            }
                            if (wasPressed(131072)) {
                                setState(54);
                            }
                            break;
                        case 56:
                            updateLanguageNotice();
                            break;
                        case 57:
                            if (wasPressed(131072)) {
                                pendingAction = 3;
                            }
                            if (wasPressed(263184)) {
                                // The dialog moves from step 0 to asking and shows dialogText.
                                // Asking moves to closing and shows text 104. Closing clears the
                                // reward code and goes to the results.
                                if (dialogStep == 0) {
                                    dialogStep = dialogAsking;
                                    openTextBox(dialogText, 0, 0, 12, 20, 73, 45, 0, 3);
                                } else if (dialogStep == dialogClosing) {
                                    rewardCode = -1;
                                    rank = computeRank();
                                    prepareResults();
                                    showResults();
                                } else if (dialogStep == dialogAsking) {
                                    dialogStep = dialogClosing;
                                    openTextBox(104, 0, 0, 12, 20, 73, 45, 0, 3);
                                }
                            }
                            // While asking, the confirm widget runs each frame and its current
                            // choice is copied into dialogAnswer.
                            if (dialogStep == dialogAsking) {
                                updateConfirm();
                                dialogAnswer = confirmChoice;
                            }
                            break;
                        case 58:
                            if (wasPressed(263184)) {
                                // Step 0 shows dialogText, rewarding shows dialogText + 1, and
                                // closing grants the reward.
                                if (dialogStep == 0) {
                                    dialogStep = dialogRewarding;
                                    openTextBox(dialogText, 0, 0, 12, 20, 73, 45, 0, 3);
                                    break;
                                }
                                if (dialogStep == dialogRewarding) {
                                    dialogStep = dialogClosing;
                                    openTextBox(dialogText + 1, 0, 0, 12, 20, 73, 45, 0, 3);
                                    break;
                                }
                                if (dialogStep == dialogClosing) {
                                    grantReward();
                                    // After the reward, state 59 follows when a bonus is pending,
                                    // or when byte 327 is 5 while subMode is 0. Otherwise the game
                                    // goes to state 67.
                                    if (!hasPendingBonus() && (saveData[327] != 5 || subMode != 0)) {
                                        setState(67);
                                        break;
                                    }
                                    setState(59);
                                }
                            }
                            break;
                        case 59:
                            ticks += 1L;
                            // In step 0, a press is accepted only after 50 ticks. With rewards it
                            // moves to step 1 and shows hint 91; with none it goes to state 67.
                            // Keys are wiped on every other frame so earlier presses do not carry
                            // over.
                            if (rewardStep == 0) {
                                updateRewards();
                                if (ticks > 50L && wasPressed(1040)) {
                                    if (rewardCount > 0) {
                                        ticks = 0L;
                                        setHint(91, 0, 40);
                                        rewardStep = 1;
                                        break;
                                    }
                                    setState(67);
                                    break;
                                }
                                clearKeys();
                                break;
                            }
                            // In step 1, leaving waits 50 ticks for a single reward or 70 ticks
                            // for more. It is blocked on a first play.
                            if (rewardCount == 1 && ticks > 50L || rewardCount > 1 && ticks > 70L) {
                                if (wasPressed(1040) && !isFirstPlay()) {
                                    setState(67);
                                }
                                break;
                            }
                            clearKeys();
                            break;
                        case 60:
                            if (wasPressed(1040)) {
                                // Starts the chosen stage directly. fadeOffset is set to -60 so it
                                // fades in from fully out, and noticeShown skips the interrupt
                                // notice.
                                setState(stageStates[stageId << 1]);
                                loadStage();
                                fadeOffset = -60;
                                noticeShown = true;
                            }
                            break;
                        case 61:
                            if (wasPressed(1040)) {
                                // Returns to state 0 with menuTarget 4.
                                menuTarget = 4;
                                setState(0);
                            }
                            break;
                        case 62:
                            if (roundPending) {
                                resetRound();
                                initDrop(gameLevel);
                                roundPending = false;
                            }
                            if (phase == 0) {
                                // Phase 0 waits for a direction: mask 516 slides the piece toward
                                // -1 and mask 2049 toward +1.
                                if (wasPressed(516)) {
                                    dropDirection = -1;
                                    phase = 1;
                                    vibrate();
                                }
                                if (wasPressed(2049)) {
                                    dropDirection = 1;
                                    phase = 1;
                                    vibrate();
                                }
                            }
                            if (phase == 1) {
                                // The offset grows with the state's frame counter: dropOffset is
                                // direction * 524288 * frames / 4, so at frame 2 it is 262144 in
                                // the chosen direction. The piece drops on the frame the counter
                                // equals 4.
                                int frames = stateFrames[stateDepth];
                                dropOffset = dropDirection * 524288 * frames / 4;
                                if (frames == 4) {
                                    dropPiece();
                                    findLanding();
                                    phase = 2;
                                }
                            }
                            if (phase == 2) {
                                boolean wasAbove = dropY < dropFloor;
                                // Gravity adds 5 to the speed each frame. Landing on dropFloor
                                // reverses the speed at a quarter of its size: 20 becomes -5, but
                                // 4 becomes -1, which ends the bounce and returns to phase 0.
                                dropVelocity += 5;
                                boolean aboveGoal = dropY <= dropGoal;
                                dropY += dropVelocity;
                                if (dropVelocity > 0 && dropY >= dropFloor) {
                                    if (wasAbove) {
                                        dropBounced = true;
                                    }
                                    vibrate();
                                    dropY = dropFloor;
                                    // bounce back with a quarter of the speed
                                    if (Math.abs(dropVelocity = -dropVelocity >> 2) <= 1) {
                                        phase = 0;
                                    }
                                }
                                // The goal catches the piece only in the goal column, and only
                                // when it was at or above dropGoal before this frame's move and is
                                // at or below it after.
                                if (dropColumn == goalColumn && dropY >= dropGoal && aboveGoal) {
                                    dropY = dropGoal;
                                    phase = 3;
                                    vibrate();
                                }
                            }
                            updateTimer();
                            // A caught piece counts as a success once the state's frame counter
                            // has reached 12.
                            if (phase == 3 && stateFrames[stateDepth] >= 12) {
                                outcome = 1;
                                enterState(11);
                            }
                            if (isTimeUp()) {
                                enterState(12);
                            }
                            break;
                        case 63:
                            updateRanking();
                            break;
                        case 66:
                            // After 120 frames on this screen, confirm 36 is opened. Its choice
                            // sets music and sound in state 40.
                            if (stateFrames[stateDepth] >= 120) {
                                openConfirm(36, confirmState);
                            }
                            break;
                        case 67:
                            updateEnding();
                            break;
                        case 68:
                            if (wasPressed(263184)) {
                                if (phase == 0) {
                                    // The first press picks phase 1 or 2 when Util.random(0, 100)
                                    // exceeds 50 or not, and shows the matching text. The next
                                    // press goes to state 58.
                                    phase = Util.random(0, 100) > 50 ? 1 : 2;
                                    int coinText = coinTextFirst;
                                    if (phase == 2) {
                                        coinText = coinTextSecond;
                                    }
                                    openTextBox(coinText, 0, 0, 12, 20, 73, 45, 0, 3);
                                    break;
                                }
                                setState(58);
                            }
                            break;
                        case 69:
                            if (wasPressed(131072)) {
                                pendingAction = 3;
                            }
                            updateRewards();
                            break;
                        case 70:
                            {
                                // Returns to the menus only when Purchase.process reports true.
                                // State 72 below makes the same call but ignores the result.
                                if (Purchase.process(purchaseCode())) {
                                    menuTarget = 2;
                                    setState(0);
                                }
                                break;
                            }
                        case 71:
                            if (wasPressed(131072)) {
                                pendingAction = 3;
                            }
                            updateStats();
                            break;
                        case 72:
                            {
                                Purchase.process(purchaseCode());
                                break;
                            }
                        default:
                            break;
                    }
                    // Runs after every state's own update, but is skipped when the update block
                    // was left early by a break.
                    updateCommon();
                }
            }
            // Input handling is skipped on the frame a state finishes, and while a resume is
            // waiting, except in the prompt state 25 itself.
            if (!stateFinished && (!interruptEnabled || !resumeRequested || state == 25)) {
                updateInput();
            }
            // Pause opens only after the notice, with no resume waiting and nothing finishing.
            // Mask 262144 stops the music before entering state 13.
            if (canOpenPause() && noticeShown && !resumeRequested && !stateFinished) {
                if (wasPressed(262144)) {
                    playMusic(-1);
                    enterState(13);
                }
                setSoftKey(270, -1);
            }
            if (stateFinished) {
                // When an interruptible state finishes, modes 0, 2 and 3 head back to the menus
                // through state 0 and mode 1 shows its results. leaveState then pops the finished
                // state.
                if (interruptEnabled && state != 10 && state != 7 && state != 11 && state != 12 && state != 13) {
                    if (playMode != 0 && playMode != 2 && playMode != 3) {
                        if (playMode == 1) {
                            showResults();
                        }
                    } else {
                        menuTarget = 2;
                        setState(0);
                    }
                }
                leaveState();
                stateFinished = false;
            }
            // Outside a fade-out, or when state 53 is requested, a pending action drops the
            // transition table and the queued transition is applied. During a fade-out, the offset
            // falls by 24 per frame: 0, -24, -48, then -72, clamped to -60. Meanwhile the text box
            // is forced to fade out 16 per frame.
            if (!(fading = transitionTable != null && pendingAction != 0 && fadeOffset > -60 && state != 53)
                    && !(usesFade() && fadeOffset > -60 && pendingAction != 0)
                    || requestedState == 53) {
                if (pendingAction != 0) {
                    transitionTable = null;
                }
                updateTransition();
            } else {
                if ((fadeOffset -= 24) < -60) {
                    fadeOffset = -60;
                }
                textState = 2;
                if ((textFade += 16) >= 100) {
                    textFade = 100;
                    fadeStep = 0;
                    fadeTimer = 0;
                }
            }
            // Audio is updated and the frame counted only when the whole update finished without
            // an exception.
            updateAudio();
            frameCount += 1L;
        } catch (Exception e1) {}
        // Cleared after the catch, so even a frame that threw lets the next paint run.
        painting = false;
    }
}
