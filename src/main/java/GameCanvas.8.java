import java.util.Calendar;
import java.util.TimeZone;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

/**
 * A single canvas holding nearly all game state in static fields. leaveState frees a screen's
 * tables by nulling them, and updateCountdownFrame loads the enabled entries one per call.
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener
{
    public static GloftBRC3 engine;
    private static long savedTime;
    public static long frameDelta;
    private static long animTime;
    private static boolean finished;
    private static Image bufferImage;
    private static int[] auxValues;
    private static int memoryThreshold = 262144;
    private static int currentRound;
    private static int selectedIndex;
    private static int[] levelIds;
    private static int cursorPos;
    private static boolean[] buttonPressed = new boolean[3];
    private static long timeLeft;
    private static int menuState;
    public static int result;
    public static GameState state;
    public static GameState dialog;
    private static GameState hudList;
    private static long phaseStartTime;
    private static int cursorFrame;
    private static int[][] buttonStates;
    private static boolean flagA;
    private static int lastCase;
    private static int answerSlot;
    private static int messageTimer;
    private static int countdown;
    private static int inputLength;
    private static int enteredDigits;
    private static int[] cardSlots;
    private static int hintIndex;
    private static int cursorX3;
    private static Actor[][] buttonGrid;
    public static int selectedIndex3;
    private static byte[][] levelData2;
    public static int currentColumn;
    private static int[] mapRowsA;
    private static int[] mapRowsB;
    public static int[] cellState;
    public static int[] animFrames3;
    private static int[] digitBuffer;
    private static int[] slotTaken;
    private static int[][] moveLog;
    private static boolean needsReload;
    private static int dayScrollOffset;
    private static int bestScore;
    private static Actor playerSprite;
    private static int[] cellOffsets;
    public static int[][] board;
    public static int cursorX6;
    public static int activeIndex;
    public static int columnSel;
    public static int[][] grid;
    private static Image backgroundImg;
    private static int stageIndex;
    private static int[] cellValues;
    private static int[][] comboTable;
    private static int[][] levelData3;
    private static int[] hpValues;
    private static int[] pieceCursor;
    private static int[] lineCounts;
    private static int[] expected;
    public static int scale;
    public static int animPhase;
    public static int[] positions;
    public static int stepCount;
    private static Actor[] buttons;
    private static int resourceIndex;
    private static int[] buttonData;
    private static int[][] levelTable;
    private static int[] cacheIndex;
    private static String[] labelTexts;
    private static int alertTimer;
    private static byte[] dataBlock;
    private static int[] bonusValues;
    private static byte[] compressedData;
    private static int[][] animGrid;
    private static int[] carIndexes;
    private static int cursorX4;
    private static int markerIndex;
    private static int colStart;
    private static int colEnd;
    private static int pendingAction;
    private static int[][] effectGrid;
    private static int[][] effectTable;
    private static int[] choices;
    private static int[] answerRow;
    private static int[] deckOrder;
    private static int[] fxD;
    private static int[][] animFrames;
    private static byte[] animBytes;
    private static int[] animIndex;
    private static byte[] animData;
    private static int[] animTimes;
    private static int[][] animSets;
    private static int[] animRefs;
    private static int[][] layouts;
    private static int[] handA;
    private static int[] handB;
    public static int boardCols;
    public static int boardRows;
    public static int cellSize;
    public static Cell[][] cells;
    private static int[][] pathMap;
    public static int startX;
    public static int startY;
    private static int[] goalX;
    private static int[] goalY;
    static int activeTab;
    private static int[][] enemyGrid;
    private static int[][] enemyTable;
    private static int[] enemyIds;
    private static String[] messageTexts;
    private static int[][] messageGrid;
    private static int[][] messageTable;
    private static int[] messageIds;
    private static int[] messageLevels;
    private static int[][] levelTable2;
    private static int[] choiceLabels;
    private static int[][] phraseTable;
    private static int[][] ballTable;
    private static int[][] arcPoints;
    private static int[][] ballTrail;
    private static int[][] rotMatrix;
    private static int[][] blockedLinks;
    private static int[][] shuffleA;
    private static int[][] shuffleB;
    private static int[][] levelTable3;
    private static int[] shuffleSizes;
    private static boolean showResult;
    private static int resultCode;
    private static boolean dayDone;
    private static String currentText;
    private static String currentSubtitle;
    private static boolean pendingNotice;
    private static boolean pendingPrompt;
    private static int[][] ruleGrid;
    private static int[][] ruleTable;
    private static int[][] obstacles;
    private static int[][] obstaclePaths;
    private static int[] leftPieces;
    private static int[] rightPieces;
    private static boolean blinkVisible;
    private static boolean musicOn;
    private static boolean autoScroll;
    public static Sprite[] sprites;
    private static byte[] levelBytes;
    private static byte[] conditionExpr;
    private static int[] flagBits;
    private static boolean[] flags;
    private static boolean[] levelEnabled;
    private static int loadStage;
    private static int loadCursor;
    private static int loadCount;
    private static int[] colorTable2;
    private static int[] graphPoints;
    private static int animOffset2;
    private static int gameMode2;
    private static int modeB;
    private static int colorIndex3;
    private static int highlightColor;
    private static boolean busy;
    public static int screenId;
    private static int activeState;
    private static int[] arrowFrames;
    private static int timeIndex;
    public static String[] strings;
    private static String dateLine;
    private static String messageB;
    private static int cooldown;
    private static int[][] dateTable;
    private static byte[] saveData;
    private static int[][] itemSlots;
    private static int baseY3;
    private static char[] digitChars;
    private static int[] layoutSizes;
    private static int[] layoutMetrics;
    private static int baseTop;
    private static int cameraOffset;
    private static boolean actionPending;
    private static boolean needsLayout2;
    private static int cellSize2;
    private static TouchEvent pendingEvent;
    private static boolean exitRequested2;

    /**
     * Runs when the screen in screenId is left. It frees that screen's tables and, for some
     * screens, picks the next state. Screens with nothing to free share the empty group of cases.
     */
    private static void leaveState()
    {
        switch (screenId)
        {
            case 0:
                busy = false;

                if (cursorFrame == 1)
                {
                    // saveData[691] stays 0 until a locale has been stored. The detected value is
                    // kept in saveData[692] as a byte and read back on later runs, so only values
                    // up to 127 come back unchanged.
                    autoScroll = (saveData[691] == 0);

                    if (autoScroll)
                    {
                        int n = detectLocale();

                        // A negative result means no locale. Resource 138 is loaded with failures
                        // ignored, and the flow moves to state 73 without storing anything.
                        if (n < 0)
                        {
                            try {
                                loadResource(138);
                            } catch (Exception e) {}

                            requestState(73);
                            break;
                        }

                        autoScroll = false;
                        animOffset2 = n;
                        saveData[691] = 1;
                        saveData[692] = (byte)animOffset2;
                        saveProgress(true);
                    } else {
                        animOffset2 = saveData[692];
                    }

                    loadNextResource();
                    requestState(66);
                    cameraOffset = -300;
                }

                if (cursorFrame == 2)
                {
                    highlightColor = 0;
                    colorIndex3 = 0;
                    gameMode2 = 0;
                    currentSubtitle = null;
                    currentText = null;

                    // Only the first matching case applies, in this order: day completion, result
                    // list, notice, prompt, locked menu, and otherwise state 2.
                    if (dayDone)
                    {
                        // Lock state is sampled before advanceProgress. State 67 is requested only
                        // when it was unlocked beforehand and no unlock is pending.
                        int n = isLocked() ? 1 : 0;
                        advanceProgress();

                        if (collectPendingUnlocks())
                        {
                            requestState(59);
                        }
                        else if (n == 0)
                        {
                            requestReplace(67);
                        }

                        dayDone = false;
                    }
                    else if (showResult)
                    {
                        // Result codes 5 and 6 change the last list entry and set gameMode2. A
                        // value of 2 makes case 18 release dialog.
                        if (resultCode == 5)
                        {
                            requestList(new int[] { 2, 41, 42 });
                            gameMode2 = 2;
                        }
                        else if (resultCode == 6)
                        {
                            requestList(new int[] { 2, 41, 43 });
                            gameMode2 = 3;
                        }
                        else
                        {
                            requestList(new int[] { 2, 41, 5 });
                        }

                        showResult = false;
                    }
                    else if (pendingNotice)
                    {
                        requestReplace(54);
                        // A notice also drops a pending prompt, so the two never show one after
                        // the other.
                        pendingNotice = false;
                        pendingPrompt = false;
                    }
                    else if (pendingPrompt)
                    {
                        requestReplace(68);
                        pendingPrompt = false;
                    }
                    else if (menuState == 0 && isLocked())
                    {
                        openEntry(104, 0, 0, false);
                    }
                    else
                    {
                        requestReplace(2);
                    }

                    cameraOffset = -300;
                    colorIndex3 = 0;
                }

                if (cursorFrame == 4)
                {
                    requestState(60);
                    break;
                }
                break;
            case 1:
                requestState(66);
                break;
            case 2:
                resetScreen();
                break;
            case 3:
                // An unlocked game or a nonzero menuState gets the greeting messages; otherwise
                // entry 104 opens instead.
                if (menuState != 0 || !isLocked())
                {
                    cooldown = 0;
                    dateLine = null;
                    messageB = null;
                    TimeZone tz = TimeZone.getDefault();
                    Calendar c = Calendar.getInstance(tz);
                    // Calendar fields used: 1 is YEAR, 2 MONTH (0-based), 5 DAY_OF_MONTH, and
                    // later 9 AM_PM, 10 HOUR (0 to 11) and 12 MINUTE.
                    int curYear = c.get(1);
                    int month = c.get(2);
                    int day = c.get(5);
                    int dateMatch = -1;

                    // dateTable rows hold a 0-based month and a day. The first match selects
                    // string dateMatch + 439.
                    for (int i = 0; i < dateTable.length; i++)
                    {
                        if (dateTable[i][0] == month
                             && dateTable[i][1] == day)
                        {
                            dateMatch = i;
                            break;
                        }
                    }

                    // saveData[398] marks that the table message was shown. It clears on any day
                    // without a match.
                    if (dateMatch == -1)
                    {
                        saveData[398] = 0;
                    }

                    // saveData[383] to [392] hold a date as single digits. 383 and 384 give the
                    // 1-based month, which is why it is compared with month + 1, and 386 and 387
                    // give the day. Example: 0, 3 and 1, 5 match the 15th of March.
                    boolean bMatch = (saveData[383] * 10
                                          + saveData[384] == month + 1)
                                              && (saveData[386] * 10
                                                      + saveData[387] == day);

                    if (!bMatch)
                    {
                        saveData[399] = 0;
                    }

                    if (dateMatch >= 0 && saveData[398] == 0)
                    {
                        saveData[398] = 1;
                        pushMessage(strings[dateMatch + 439]);
                    }

                    // saveData[399] limits this message to once while the stored date matches.
                    if (bMatch && saveData[399] == 0)
                    {
                        saveData[399] = 1;
                        String dateText = "";

                        for (int i = 0; i < 10; i++)
                        {
                            if (saveData[i + 383] == 46)
                            {
                                dateText += (char)saveData[i + 383];
                            }
                            else
                            {
                                dateText += (char)(saveData[i + 383] + 48);
                            }
                        }

                        int roll = ScaleUtil.randomInt(0, 100);
                        String suffix = roll < 50 ? strings[438] : strings[428];
                        pushMessage(strings[437] + " " + suffix);
                    }

                    if (cooldown <= 0)
                    {
                        int hour = c.get(10);
                        int amPm = c.get(9);
                        // to24Hour combines the 0 to 11 hour with AM_PM.
                        int hour24 = to24Hour(hour, amPm);
                        int roll = ScaleUtil.randomInt(0, 100);

                        // Rolls up to 20 give a time-of-day greeting, and only for hours 6 to 10,
                        // 13 to 16 and 18 to 23. Rolls 21 to 30 try the elapsed-time message.
                        if (roll <= 20)
                        {
                            if (hour24 >= 6 && hour24 < 11)
                            {
                                pushMessage(strings[433]);
                            }
                            else if (hour24 >= 13 && hour24 < 17)
                            {
                                pushMessage(strings[434]);
                            }
                            else if (hour24 >= 18 && hour24 <= 23)
                            {
                                pushMessage(strings[435]);
                            }
                        }
                        else if (roll <= 30)
                        {
                            int minute = c.get(12);
                            // saveData[330] and [331] hold a year as a short, and 332 to 335 hold
                            // month, day, hour and minute. The gap is computed only within the
                            // same year.
                            int savedYear = ScaleUtil.readShort(saveData, 330);
                            byte savedMonth = saveData[332];

                            if (curYear == savedYear)
                            {
                                String prefix = strings[429];
                                String text;
                                // Hours apart, with every month taken as 30 days. Example: stored
                                // month 2, day 10, hour 8 and now month 2, day 10, hour 15 give 7.
                                // A gap of 0 falls back to minutes, and a gap of 1, or of 24 and
                                // up, shows nothing.
                                int hoursSince = month * 30 * 24 + day * 24 + hour24
                                        - (savedMonth * 30 * 24 + saveData[333] * 24 + saveData[334]);

                                if (hoursSince == 0)
                                {
                                    // For the same hour, the minute gap must exceed 1; minute is
                                    // overwritten with that gap.
                                    if ((minute = minute - saveData[335]) > 1)
                                    {
                                        text = prefix + "" + minute;
                                        pushMessage(text + strings[431] + "^" + strings[432]);
                                    }
                                }
                                else if (hoursSince < 24 && hoursSince > 1)
                                {
                                    text = prefix + "" + hoursSince;
                                    pushMessage(text + strings[430] + "^" + strings[432]);
                                }
                            }
                        }

                        // Picks one of six general messages in bands of about 16 rolls.
                        if (cooldown <= 0)
                        {
                            roll = ScaleUtil.randomInt(0, 100);

                            if (roll <= 16)
                            {
                                pushMessage(strings[423]);
                            }
                            else if (roll < 32)
                            {
                                pushMessage(strings[424]);
                            }
                            else if (roll < 48)
                            {
                                pushMessage(strings[425]);
                            }
                            else if (roll < 64)
                            {
                                pushMessage(strings[426]);
                            }
                            else if (roll < 80)
                            {
                                pushMessage(strings[436]);
                            }
                            else
                            {
                                pushMessage(strings[427]);
                            }
                        }
                    }

                    // Flags 398 and 399 are saved before dateLine, cleared at the top of this
                    // case, is shown.
                    saveProgress(true);
                    showMessage(dateLine, false);
                    cooldown--;
                }
                else
                {
                    openEntry(104, 0, 0, false);
                }

                cameraOffset = -300;
                colorIndex3 = 0;
                break;
            case 4:
                queueState(6);
                break;
            case 5:
                levelIds = null;
                cursorPos = 0;
                break;
            case 6:
                int mode = 4;
                // With cursorFrame 4, updateCountdownFrame keeps only the current step's entry
                // among 103 to 109.
                cursorFrame = 4;
                requestState(0);
                break;
            case 7:
                alertTimer = 100;
                requestPop();
                break;
            case 8:
                state = null;
                dialog = null;
                buttonGrid = null;
                break;
            case 9:
                state = null;
                dialog = null;
                hudList = null;
                levelData2 = null;
                mapRowsA = null;
                mapRowsB = null;
                cellState = null;
                animFrames3 = null;
                digitBuffer = null;
                slotTaken = null;
                moveLog = null;
            // Case 9 falls through into this empty group.
            case 10:
            case 11:
            case 12:
            case 25:
            case 31:
            case 36:
            case 42:
            case 43:
            case 44:
            case 45:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
            case 58:
            case 59:
            case 60:
            case 61:
            case 65:
            case 66:
            case 67:
            case 68:
            case 70:
            case 72:
                break;
            case 13:
                clearButtons();
                actionPending = false;
                break;
            case 14:
                state = null;
                playerSprite = null;
                cellOffsets = null;
                // baseY3 moves the digit keys, which sit at y 440 + baseY3.
                baseY3 = -10;
                break;
            case 15:
                board = null;
                // This case, along with cases 16, 17, 20, 21, 22 and 35, calls release() without a
                // null check, so state must be set when these screens are left. Case 18 checks
                // first.
                state.release();
                state = null;
                dialog.release();
                dialog = null;
                break;
            case 16:
                state.release();
                state = null;
                grid = null;
                break;
            case 17:
                backgroundImg = null;
                state.release();
                state = null;
                cellValues = null;
                break;
            case 18:
                if (state != null)
                {
                    state.release();
                    state = null;
                }

                // dialog survives leaving this screen unless gameMode2 is 2, or gameMode2 is 1
                // with modeB 1.
                if ((gameMode2 == 2
                         || (gameMode2 == 1 && modeB == 1))
                             && dialog != null)
                {
                    dialog.release();
                    dialog = null;
                }

                comboTable = null;
                baseY3 = -10;
                break;
            case 19:
                levelData3 = null;
                lineCounts = null;
                pieceCursor = null;
                hpValues = null;
                expected = null;
                state = null;
                dialog = null;
                hudList = null;
                break;
            case 20:
                state.release();
                state = null;
                break;
            case 21:
                state.release();
                state = null;
                dialog.release();
                dialog = null;
                break;
            case 22:
                state.release();
                state = null;
                buttons = null;
                buttonData = null;
                break;
            case 23:
                levelTable = null;
                cacheIndex = null;
                labelTexts = null;
                break;
            case 24:
                dataBlock = null;
                bonusValues = null;
                compressedData = null;
                animGrid = null;
                carIndexes = null;
                break;
            case 26:
                effectGrid = null;
                break;
            case 27:
                choices = null;
                answerRow = null;
                deckOrder = null;
                fxD = null;
                effectTable = null;
                break;
            case 28:
                cellValues = null;
                animFrames = null;
                break;
            case 29:
                animBytes = null;
                animTimes = null;
                animSets = null;
                animIndex = null;
                animData = null;
                animRefs = null;
                break;
            case 30:
                layouts = null;
                handA = null;
                handB = null;
                deckOrder = null;
                fxD = null;
                break;
            case 32:
                cells = null;
                pathMap = null;
                goalX = null;
                goalY = null;
                break;
            case 33:
                enemyGrid = null;
                enemyTable = null;
                enemyIds = null;
                break;
            case 34:
                messageTexts = null;
                messageIds = null;
                messageGrid = null;
                messageLevels = null;
                messageTable = null;
                levelTable2 = null;
                break;
            case 35:
                choiceLabels = null;
                phraseTable = null;
                state.release();
                state = null;
                break;
            case 37:
                ballTable = null;
                arcPoints = null;
                ballTrail = null;
                rotMatrix = null;
                break;
            case 38:
                blockedLinks = null;
                break;
            case 39:
                levelTable3 = null;
                shuffleA = null;
                shuffleB = null;
                levelTable3 = null;
                shuffleSizes = null;
                break;
            case 40:
                clearButtons();
                actionPending = false;
                break;
            case 41:
                clearButtons();
                actionPending = false;
                break;
            case 46:
                clearButtons();
                actionPending = false;
                break;
            case 47:
                resetToMenu();
                break;
            case 48:
                clearButtons();
                actionPending = false;
                break;
            case 49:
                clearButtons();
                actionPending = false;
                break;
            case 50:
                clearButtons();
                actionPending = false;
                break;
            case 51:
                clearButtons();
                actionPending = false;
                break;
            case 52:
                clearButtons();
                actionPending = false;
                break;
            case 62:
                ruleGrid = null;
                break;
            case 63:
                ruleTable = null;
                obstacles = null;
                obstaclePaths = null;
                break;
            case 64:
                leftPieces = null;
                rightPieces = null;
                break;
            case 69:
                // Falls through to case 73 after clearing the exit flag.
                exitRequested2 = false;
            case 73:
                clearButtons();
                actionPending = false;
                break;
            case 71:
                clearButtons();
                actionPending = false;
                break;
        }
    }

    private static void updateCountdownFrame()
    {
        // playLoop gets the current step on every call, including the pause and setup passes.
        if (cursorFrame == 4)
        {
            int step;
            playLoop(step = countDown());
        }

        // -2 is a one-call pause before setup, and -1 runs the setup pass. After that, each call
        // loads one enabled entry, and loadStage counts the loads done.
        if (loadStage == -2)
        {
            loadStage = -1;
            return;
        }

        if (loadStage == -1)
        {
            loadCount = 0;
            loadStage = 0;
            loadCursor = 0;
            // levelEnabled is rebuilt on every setup pass. Flags 0 to 66 are cleared so that only
            // groups passing below end up set.
            levelEnabled = new boolean[178];

            for (int i = 0; i < 67; i++)
            {
                flags[i] = false;
            }

            // Flags are rebuilt from conditionExpr, read as groups separated by 255. Within a
            // group each test is a code byte followed by a 4-byte mask and keeps the group active
            // only while flagBits[code] shares a bit with that mask. A following 254 sets
            // flags[group] only if every test since the last 254 or 255 passed. Example: 3, 0, 0,
            // 1, 0, 254 sets flags[0] only when flagBits[3] & 256 is nonzero. The do-while reads
            // conditionExpr[0] before any length check, so the array needs at least one byte.
            int group = 0;
            int pos = 0;
            boolean active = true;

            // 254 sets the current flag, 255 moves to the next flag, otherwise a mask test follows
            do
            {
                int code;
                boolean next;

                if ((code = conditionExpr[pos] & 255) == 254)
                {
                    next = true;

                    if (active)
                    {
                        flags[group] = next;
                    }

                    active = next;
                    pos++;
                }
                else if (code == 255)
                {
                    next = true;
                    group++;
                    active = next;
                    pos++;
                }
                else
                {
                    int mask;
                    // The pre-increment moves pos past the code byte, so pos to pos + 3 are the
                    // mask bytes, most significant first. pos += 4 then leaves pos on the next
                    // code.
                    mask = conditionExpr[++pos + 3] & 255;
                    mask += (conditionExpr[pos + 2] & 255) << 8;
                    mask += (conditionExpr[pos + 1] & 255) << 16;
                    mask += (conditionExpr[pos] & 255) << 24;
                    pos += 4;
                    next = active && (flagBits[code] & mask) != 0;
                    active = next;
                }
            }
            while (pos < conditionExpr.length);

            for (int i = 0; i < 178; i++)
            {
                // Each level record is 9 bytes: byte 0 is its type, byte 1 a parameter compared
                // for type 9, and byte 2 the index of the flag that enables it. 178 records span
                // 1602 bytes of levelBytes.
                levelEnabled[i] = flags[levelBytes[i * 9 + 2]];
            }

            // Of entries 103 to 109, only the one for the current countDown() step stays enabled.
            // The step must be 6 to 12 to land in that range: 6 gives 103 and 12 gives 109.
            if (cursorFrame == 4)
            {
                for (int i = 103; i <= 109; i++)
                {
                    levelEnabled[i] = false;
                }

                int step = countDown();
                levelEnabled[step + 103 - 6] = true;
            }

            for (int i = 0; i < 178; i++)
            {
                int offset = i * 9;
                byte type = levelBytes[offset];

                int param;

                // A type 9 entry whose parameter byte differs from countDown() is unloaded here.
                // If it is enabled, it is still counted and loaded in a later call.
                if (type == 9 && (param = levelBytes[offset + 1] & 255) != countDown())
                {
                    unloadResource(i);
                }

                if (levelEnabled[i])
                {
                    loadCount++;
                }
                else
                {
                    unloadResource(i);
                }
            }

            graphPoints = new int[7200];
            colorTable2 = new int[230400];

            for (int i = 0; i < colorTable2.length; i++)
            {
                colorTable2[i] = 788529152;
            }

            graphPoints = new int[28800];

            for (int i = 0; i < graphPoints.length; i++)
            {
                graphPoints[i] = 1610612735;
            }

            return;
        }

        try
        {
            // loadCount entries are enabled, so while loadStage is below loadCount one is still at
            // or after loadCursor.
            while (!levelEnabled[loadCursor])
            {
                loadCursor++;
            }

            // If loadResource throws, loadStage and loadCursor stay as they are, so the same entry
            // is tried again on the next call.
            loadResource(loadCursor);
            loadStage++;
            loadCursor++;

            // Runs once, right after the last enabled entry loads.
            if (loadStage >= loadCount)
            {
                ScaleUtil.finish();
                finished = true;
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Builds the main menu. When the screen is both wide and tall, the tall values overwrite the
     * wide ones because tall is checked second.
     */
    private static void initMenu()
    {
        resetInput();
        copyLevelTable(itemSlots, layoutSizes);
        resetRoute();
        flagA = true;
        itemSlots[1][2] = isLocked() ? 0 : 1;
        buttonStates[0][2] = isLocked() ? 0 : 1;
        playMusicCue(4, 1);
        layoutSizes[9] = selectedIndex = 0;
        // The button coordinates here fit 360 by 640: the bottom-right button at 290, 585 with
        // size 70 by 55 ends exactly at 360, 640.
        PlatformInfo.setup(engine, GloftBRC3.gameCanvas, 360, 640);

        // musicOn takes the wide result as well.
        if (musicOn = PlatformInfo.isWide())
        {
            buttonStates[1][1] = 1;
            layoutMetrics[1] = 230;
            layoutMetrics[2] = 4;
            layoutMetrics[4] = 350;
        }
        else
        {
            buttonStates[1][1] = 0;
        }

        boolean tall;

        if (tall = PlatformInfo.isTall())
        {
            buttonStates[2][1] = 1;
            buttonStates[1][1] = 1;
            layoutMetrics[1] = 360;
            layoutMetrics[2] = 5;
            layoutMetrics[4] = 350;
        }
        else
        {
            buttonStates[2][1] = 0;
        }

        clearButtons();
        buildMainMenu();
    }

    private static void resetScreen()
    {
        clearButtons();
        pendingEvent = null;
        actionPending = false;
    }

    private static void buildMainMenu()
    {
        addButton(0, 170, 230, 65, 0, true);
        addButton(0, 247, 230, 65, 1, true);

        // Tall screens get slots 0 to 4 at a 63-pixel pitch, y 322 to 574. Wide screens skip slot
        // 2, and others show only 0, 3 and 4.
        if (PlatformInfo.isTall())
        {
            for (int slot = 0; slot < 5; slot++)
            {
                addButton(0, 322 + slot * 63, 190, 60, slot, false);
            }
        }
        else if (PlatformInfo.isWide())
        {
            addButton(0, 325, 190, 65, 0, false);
            addButton(0, 382, 190, 65, 1, false);
            addButton(0, 440, 190, 65, 3, false);
            addButton(0, 500, 190, 65, 4, false);
        }
        else
        {
            addButton(0, 317, 190, 65, 0, false);
            addButton(0, 383, 190, 65, 3, false);
            addButton(0, 446, 190, 65, 4, false);
        }

        addButton(290, 585, 70, 55, 202, false);
        needsLayout2 = false;
        actionPending = false;
        blinkVisible = true;
        pendingEvent = null;
    }

    /**
     * True only when cameraOffset is 0 and currentRound is 0, so keys are ignored while the -300
     * offset set by leaveState remains.
     */
    private static boolean canConfirm()
    {
        if (cameraOffset == 0 && checkKeyPressed(263184) && currentRound == 0)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    private static void showHint(int value)
    {
        if (sprites[47] == null)
        {
            return;
        }

        sprites[47].setFrame(value);
        drawAnimSprite(47, 0, (long)arrowFrames[timeIndex], 180, 320);
    }

    private static void fillBox(int titleIndex, int x, int y)
    {
        drawHeader(false, titleIndex, 0);
        showTimer(0);
        measureTextWidth(replaceSubstring(strings[1502], "[V]", "" + averageScore()),
                         105, 6, 4128, 0);
    }

    /**
     * Locked, or with buttonPressed[0] false, this draws a static frame. Otherwise it plays
     * animation 0 when averageScore equals saveData[395], 2 when below and 1 when above. getRank
     * maps the same order to 4, 5 and 6.
     */
    private static void showTimer(int frame)
    {
        sprites[53].setFrame(frame);

        if (isLocked() || !buttonPressed[0])
        {
            drawLayer(53, 7, 0, 0);
        }
        else if (averageScore() == saveData[395])
        {
            drawAnimSprite(53, 0, (long)arrowFrames[timeIndex], 0, 0);
        }
        else if (averageScore() <= saveData[395])
        {
            drawAnimSprite(53, 2, (long)arrowFrames[timeIndex], 0, 0);
        }
        else
        {
            drawAnimSprite(53, 1, (long)arrowFrames[timeIndex], 0, 0);
        }
    }

    private static int getRank()
    {
        return averageScore() == saveData[395]
               ? 4
               : (averageScore() <= saveData[395] ? 5 : 6);
    }

    /**
     * @param includeTimer affiche le chrono
     * @param titleIndex index texte ou -1
     * @param theme frame du sprite
     */
    private static void drawHeader(boolean includeTimer,
                                   int titleIndex, int theme)
    {
        sprites[50].setFrame(theme);
        drawLayer(50, 0, 180, 0);

        if (includeTimer)
        {
            showTimer(theme);

            if (isLocked())
            {
                measureTextWidth("?", 105, 6, 0x1020 | theme, 0);
            }
            else
            {
                measureTextWidth(replaceSubstring(strings[1502], "[V]", "" + averageScore()),
                                 105, 6, 0x1020 | theme, 0);
            }
        }

        if (titleIndex != -1)
        {
            String title = strings[titleIndex];

            if (titleIndex == 35)
            {
                title = formatDate();
            }

            // With cameraOffset at -300, as leaveState sets it, the title is drawn at x 656, past
            // the 360-wide layout.
            measureTextWidth(title, 356 - cameraOffset, 6, 0x1020
                             | theme, 0);
        }
    }

    private static void drawIntro(boolean flag)
    {
        drawPanel(true, 0, 0);
    }

    private static void drawPanel(boolean flag, int x, int y)
    {
        int anim;

        // lastCase counts calls: the first 31 use animation 15 and later ones use 1. This method
        // never resets it.
        if (lastCase > 30)
        {
            anim = 1;
        }
        else
        {
            anim = 15;
        }

        lastCase++;
        // flag shifts the sprite 360 to the right.
        drawAnimSprite(52, anim, (long)arrowFrames[timeIndex], (flag ? 360 : 0) + x, 640 + y);
    }

    private static void resetCodeEntry()
    {
        countdown = enteredDigits = 0;
        // inputLength is the digit count of messageTimer, so 4071 gives 4. A negative value also
        // counts its minus sign.
        inputLength = (new StringBuffer().append("").append(messageTimer)).length();
        cursorX3 = baseTop = 345;
        // hintIndex starts from the slot's value and counts down by frameDelta in updateFrame,
        // stopping at 0.
        hintIndex = cardSlots[answerSlot];
        phaseStartTime = 0L;
    }

    private static void drawButtons()
    {
        int digit = 1;

        // Keys are labelled 1 to 9 and then 0, five per row.
        for (int index = 0; index < digitChars.length; index++)
        {
            if (digit == 10)
            {
                digit = 0;
            }

            // Pitch is (cellSize2 + 30) * 3 / 2 and key size is (cellSize2 + 28) * 3 / 2, which
            // leaves 3 pixels between keys. Example with cellSize2 10: pitch 60 and keys 57 wide.
            // The first row spans x 12 to 252, and the second row starts back at x 12, 65 pixels
            // lower.
            int x = 12 + index * (cellSize2 + 30) * 3 / 2;
            int y = 440 + baseY3;

            if (index > 4)
            {
                y += (cellSize2 + 30) * 3 / 2 + 5;
                x -= 5 * (cellSize2 + 30) * 3 / 2;
            }

            addButton(x, y, (cellSize2 + 28) * 3 / 2, (cellSize2 + 28) * 3 / 2, digit, false);
            digit++;
        }

        // 201 sits bottom left and 202 bottom right; updateFrame treats 202 as delete.
        addButton(0, 585, 105, 55, 201, false);
        addButton(290, 585, 70, 55, 202, false);
        alertTimer = 100;
        // Cleared so updateFrame builds these keys only once.
        needsLayout2 = false;
    }

    /**
     * One frame of code entry. Once inputLength digits are in, result is 1 if countdown equals
     * messageTimer and -1 otherwise, and state 11 is queued.
     */
    private static void updateFrame()
    {
        if (needsLayout2)
        {
            drawButtons();
        }

        if (needsReload)
        {
            finished = true;
        }
        else
        {
            updateTimers();

            if (activeState == 7)
            {
                updateCountdown();
            }

            // Time-out takes priority over input. State 12 is requested directly when activeState
            // is 7 and queued otherwise.
            if ((timeLeft <= 0L ? 1 : 0) != 0)
            {
                if (activeState == 7)
                {
                    requestState(12);
                }
                else
                {
                    queueState(12);
                }
            }
            else
            {
                int keyType = getPressedKeyIndex();

                // A touch event with x below 201 is taken as a digit and overrides any key this
                // frame.
                if (pendingEvent != null && pendingEvent.x < 201)
                {
                    alertTimer = keyType = pendingEvent.x;
                    pendingEvent = null;
                }

                // 202 deletes the last digit. With no digits entered the event stays pending, and
                // a 201 event is not consumed here either.
                if (pendingEvent != null
                        && pendingEvent.x == 202 && enteredDigits > 0)
                {
                    countdown /= 10;
                    enteredDigits--;
                    alertTimer = 100;
                    pendingEvent = null;
                }

                if (keyType != -1)
                {
                    // Digits build countdown in decimal, so 4 then 0 gives 40. A leading 0 keeps
                    // countdown at 0 but still counts as a digit, so typed zeros use up
                    // inputLength.
                    countdown = countdown * 10 + keyType;
                    enteredDigits++;
                }

                // The delete key is checked after a digit is added, so a digit and a delete in one
                // frame leave the count unchanged.
                if (checkKeyPressed(131076) && enteredDigits > 0)
                {
                    alertTimer = 100;
                    countdown /= 10;
                    enteredDigits--;
                }

                // The compound assignment narrows the long result back to int.
                hintIndex -= frameDelta;

                if (hintIndex <= 0)
                {
                    hintIndex = 0;
                }

                if (enteredDigits >= inputLength)
                {
                    if (messageTimer == countdown)
                    {
                        result = 1;
                    }
                    else
                    {
                        result = -1;
                    }

                    queueState(11);
                }
            }
        }
    }
}
