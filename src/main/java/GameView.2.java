/*
 * A full-screen MIDP GameCanvas whose state lives entirely in static fields, filled by two static
 * initializer blocks with lookup tables, layouts, colour lists and counters. hideNotify and
 * showNotify pause and resume the timing fields: hideNotify records the wall-clock time it ran,
 * and showNotify turns that into the length of the pause and moves lastTick forward by it. They
 * also reset input through releaseInput and clearKeys. The static blocks run once, in textual
 * order, when the class is first initialised, before any instance exists.
 */
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Every field is static, so all instances share one copy of the state, and creating a new GameView
 * resets none of it.
 */
public final class GameView extends GameCanvas implements Runnable {

    /**
     * Has two roles. Between hideNotify and showNotify it holds the time the canvas was hidden.
     * Inside showNotify it briefly holds the length of the pause. Outside those calls it is 0.
     */
    private static long startTime;
    /**
     * Set to the current time in showNotify, so timing restarts from the moment of resume and not
     * from the moment of hiding.
     */
    private static long timer;
    /**
     * Public, and forced to 0 on resume, so the first frame after a pause does not count the time
     * spent hidden.
     */
    public static long frameDelta;
    /**
     * True from hideNotify until the next showNotify.
     */
    private static boolean paused = false;
    private static int barWidth = 140;
    private static boolean dirty;
    private static int[][] levelRows;
    private static int[] levelSizes;
    private static int[][] enemyDefs;
    private static int[] enemyDefault;
    private static int[] colorPaletteOne;
    private static int[] colorPaletteTwo;
    private static int[][] optionTable;
    private static int[][] boardSpriteDefs;
    private static int[] boardDefault;
    private static int[][] animFrames;
    private static int[] animDefault;
    private static int[] bannerPositions;
    private static int[][] buttonLayout;
    private static int[] buttonValues;
    private static int[] keyBuffer;
    private static boolean answered;
    private static int counter2;
    private static int[][] levelTimes;
    private static int lifeTimer;
    private static int[] keyCodes;
    private static int[][] buttonDefs;
    private static int[] buttonDefault;
    private static int cursorOffsetX;
    private static int rowSpacing;
    private static int rowCount;
    private static int columnCount;
    private static int columns;
    /**
     * Public and static, so other classes can read and write it directly, without going through a
     * GameView instance.
     */
    public static int score;
    private static int cursorX;
    private static int cursorY3;
    private static int[] commentTextKeys;
    private static byte[] commentFlags;
    private static byte[] commentWeights;
    private static boolean endingAnimDone;
    private static boolean endingEnded;
    private static int[] bonusIds;
    private static int answerTimer;
    private static int maxStamina;
    private static int[] extraValues;
    private static int ballX;
    private static int ballY;
    private static int paddleX;
    private static int badgeX;
    private static int badgeY;
    private static int badgeValue;
    private static int[][] gridCells;
    private static boolean challengeActive;
    private static int ballScale;
    private static int[] iconIds;
    private static int[] altIconIds;
    private static int introStep;
    private static int[][] cardLayout;
    private static int[] cardValues2;
    private static int[][] chipDefs;
    private static int[] chipDefault;
    private static boolean hasUpdate;
    private static int pauseTimer;
    private static int displayedPercent;
    private static int percentValue;
    private static int[][] choiceLayout;
    private static int[] choiceValues;
    private static int[] barColors;
    private static int[] lineColors;
    private static int[] pointColors;
    private static int[] colorBuffer;
    private static int colorIndex;
    private static long animFrame;
    private static int[] menuIds;
    private static int[][] cardDefs;
    private static int[] cardDefault;
    private static int[][] aboutItems;
    private static int[] aboutFlags;
    private static int comboCount3;
    private static int prevItem;
    private static int focusCol;
    private static int animStep;
    private static int blinkPhase;
    private static int deathCount;
    private static int blinkPhase2;
    private static int[] colorTable;
    private static boolean drawBackdrop;
    private static boolean active2;
    private static char[] alphabet;
    private static int[] dateValues;
    private static int modeNone;
    private static int modeStart;
    private static int modeEnd;
    private static int maxRounds;
    private static int[] flagTable;
    private static int endingType;
    private static int[] eventTable;
    private static int[] lockedRowIds;
    private static int[] highlightRowIds;
    private static int focusIndex;
    private static int[][] creditsLayout;
    private static int[] creditsValues;
    private static int[][] rangeTable;
    private static int[][] levelThresholds;
    private static int scaledWidth;
    private static int scaledHeight;
    private static int clipW;
    private static int clipH;
    private static int[] keyCodeMap;
    private static byte[] keyDown;
    private static byte[] keyHeld;
    private static boolean pauseMenuOpen;
    /**
     * Moved forward by the length of each pause in showNotify. Differences measured against it
     * therefore leave out the hidden time.
     */
    private static long lastTick;
    private static int lastEventTick;
    private static int[] animFrames3;
    private static int[][] itemGrid;
    private static int[] codeTable;
    private static int[] hitOrder;
    private static int[] hitOrderB;
    private static int bestStage;
    private static int bestTime;
    private static int bestScore2;
    private static int bestScoreStage;
    private static int lastChoice;
    private static int lastChoice2;
    private static int[] progressSteps;
    private static int[] colors;
    private static boolean soundPlaying;
    private static int lastMenuIndex;
    private static int replayCount;
    /**
     * Public state number. hideNotify checks it against 40 to decide whether to set introStep.
     */
    public static int currentState;
    private static int[] stateHistory;
    private static int[] stateCounters;
    private static long[] timerValues;
    private static boolean[] timerFlags;
    /**
     * Declared final and assigned only in the second static block. Java allows exactly one
     * assignment, so a second assignment anywhere will not compile.
     */
    private static final short[][] charCodeTable;
    private static int[] charSpacing;
    private static int[] fontIndexTable;
    private static int[] lineHeightTable;
    private static String[] labelParts;
    private static boolean measureOnly;
    private static boolean colorMarkerDisabled;
    private static int drawEndLine;
    private static int[][] holidayDates;
    private static int[][] presetTable;
    private static byte[] saveData;
    private static int[] pendingUnlockIds;
    private static int[] pendingUnlockGroups;
    private static int[][] progressTable;
    private static boolean progressChecked;
    private static boolean cheatEnabled;
    private static int pendingLevel;

    static {
        (new int[1])[0] = 1;
        // Two rows of 13 ints. They share their layout with enemyDefs, buttonLayout, cardLayout
        // and the other row tables below, each of which is followed by a separate 13-int array.
        levelRows = new int[][] {
                {
                        0, 1, 1, 0, 0, 1, -1, 1, 0, 4, 17, 0,
                        -4
                },
                {
                        1, 1, 1, 0, 0, 1, -1, 1, 0, 4, 53, 0,
                        -4
                }
        };
        // Also 13 ints, the same length as each row of levelRows. The same holds for enemyDefault,
        // boardDefault, buttonValues and the other companion arrays.
        levelSizes = new int[] {
                0, 46, 2, 10, 60, 2867, 4096, 0, 0, 0,
                51, 0, 0
        };
        // Five rows. Rows 1 and 2 differ only at index 10 (22 against 550), so the two entries can
        // be told apart only by that value.
        enemyDefs = new int[][] {
                {
                        0, 1, 1, 0, 0, 1, -1, 2, 0, 4, 21,
                        0, -4
                },
                {
                        1, 0, 1, 0, 0, 1, -1, 2, 4, 4, 22,
                        4, -4
                },
                {
                        1, 0, 1, 0, 0, 1, -1, 2, 4, 4, 550,
                        4, -4
                },
                {
                        1, 1, 1, 0, 0, 1, -1, 2, 0, 4, 23,
                        0, -4
                },
                {
                        1, 1, 1, 0, 0, 1, -1, 2, 0, 4, 12,
                        0, -4
                }
        };
        enemyDefault = new int[] {
                0, 40, 2, 10, 110, 2867, 4096, 0, 0, 0,
                51, 0, 0
        };
        // Integer colour lists. Every value is below 2^24 (16,777,216), so each fits the 0xRRGGBB
        // form that MIDP Graphics.setColor takes. The second list has 27 entries.
        colorPaletteOne = new int[] {
                2395078, 10347263, 15833136, 16510927, 11691731, 15189494, 7519051, 13234858, 15351633, 16506598,
                6313685, 12829180, 1676320, 7785078
        };
        colorPaletteTwo = new int[] {
                1730998, 5366527, 35301, 16623620, 16766315, 16751150, 9641451, 12811263, 12789995, 6004775,
                11134016, 5163310, 16192058, 16741811, 15864361, 4522228, 7826175, 5243116, 3129344, 7405337,
                2271232, 7895160, 10592673, 7500402, 16515189, 16735395, 16581480
        };
        // Five rows of six ints. Only indices 2 and 5 are non-zero, and the pairs at those two
        // indices are the same pairs held in presetTable rows 0 to 4 and in the index columns of
        // itemGrid.
        optionTable = new int[][] {
                {
                        0, 0, 2, 0, 0, 8
                },
                {
                        0, 0, 1, 0, 0, 3
                },
                {
                        0, 0, 5, 0, 0, 9
                },
                {
                        0, 0, 7, 0, 0, 4
                },
                {
                        0, 0, 0, 0, 0, 6
                }
        };
        // Two rows. They differ at index 0 and at index 10 (44 against 45), and also at index 8.
        boardSpriteDefs = new int[][] {
                {
                        0, 1, 0, -36, -30, 1, -1, 1, 0, 4, 44,
                        0, -8
                },
                {
                        1, 1, 0, -36, -30, 1, -1, 1, 1, 4, 45,
                        0, -8
                }
        };
        boardDefault = new int[] {
                0, 50, 2, 40, 70, 2457, 4096, 0, 0, 0,
                127, 1, 0
        };
        // Unlike the 13-int tables, these five rows hold 17 ints each. Indices 0, 8 and 11 count 0
        // to 4 together, and index 14 counts 44 to 48.
        animFrames = new int[][] {
                {
                        0, 1, 1, -36, -30, 1, -1, 3, 0, 2, 19,
                        0, 0, 4, 44, 16, 25
                },
                {
                        1, 1, 1, -36, -30, 1, -1, 3, 1, 2, 19,
                        1, 0, 4, 45, 16, 25
                },
                {
                        2, 1, 1, -36, -30, 1, -1, 3, 2, 2, 19,
                        2, 0, 4, 46, 16, 25
                },
                {
                        3, 1, 1, -36, -30, 1, -1, 3, 3, 2, 19,
                        3, 0, 4, 47, 16, 25
                },
                {
                        4, 1, 1, -36, -30, 1, -1, 3, 4, 2, 19,
                        4, 0, 4, 48, 16, 25
                }
        };
        // Used alongside animFrames. Its length is 13, not 17, so it does not share the row
        // layout.
        animDefault = new int[] {
                262144, 30, 4915, 40, 70, 2457, 4096, 0, 0, 0,
                127, 1, 0
        };
        // 27 entries, the same count as colorPaletteTwo. Values repeat: 4391055 sits at indices 15
        // and 21, 6494147 at 16, 22 and 23, and 9737364 at 25 and 26.
        bannerPositions = new int[] {
                17290, 2125960, 10223615, 9657620, 15425792, 16574323, 5243018, 10108345, 15124734, 1795342,
                3639334, 15727048, 9447205, 11680058, 16765918, 4391055, 6494147, 14330367, 871424, 1993988,
                10485651, 4391055, 6494147, 6494147, 6447714, 9737364, 9737364
        };
        // Three rows that differ only at index 0 (0 to 2) and index 10 (30 to 32).
        buttonLayout = new int[][] {
                {
                        0, 1, 1, -36, -30, 1, -1, 1, 0, 4, 30,
                        0, -8
                },
                {
                        1, 1, 1, -36, -30, 1, -1, 1, 0, 4, 31,
                        0, -8
                },
                {
                        2, 1, 1, -36, -30, 1, -1, 1, 0, 4, 32,
                        0, -8
                }
        };
        buttonValues = new int[] {
                0, 70, 3, 40, 57, 2457, 4096, 0, 0, 0,
                127, 1, 0
        };
        // Three values falling in steps of 1000, from 6000 down to 4000.
        keyBuffer = new int[] {
                6000, 5000, 4000
        };
        // Starts true, unlike most other boolean flags here, which start false.
        answered = true;
        // Ten rows. Each row is either one ascending triple or three ascending triples (9 values);
        // in rows 2 and 5, for example, 20,30,40 is followed by 30,50,70 and 40,70,100.
        levelTimes = new int[][] {
                {
                        20, 30, 40
                },
                {
                        20, 40, 60
                },
                {
                        20, 30, 40, 30, 50, 70, 40, 70, 100
                },
                {
                        20, 30, 40
                },
                {
                        20, 30, 40
                },
                {
                        20, 30, 40, 30, 50, 70, 40, 70, 100
                },
                {
                        20, 30, 40
                },
                {
                        20, 30, 40
                },
                {
                        20, 30, 40
                },
                {
                        20, 30, 40
                }
        };
        lifeTimer = 0;
        // 34 ints, mostly increasing with a few swapped neighbours (15 before 14, 24 before 23, 31
        // before 30, 65 before 63).
        keyCodes = new int[] {
                7, 8, 9, 10, 11, 15, 14, 16, 17, 18,
                19, 20, 21, 22, 24, 23, 26, 27, 28, 29,
                31, 30, 32, 33, 34, 35, 36, 37, 38, 39,
                62, 65, 63, 64
        };
        // Seven rows that differ only at index 0 and index 10. Index 0 is 0 in the first row and 1
        // in the rest.
        buttonDefs = new int[][] {
                {
                        0, 1, 1, 0, 0, 1, -1, 0, 0, 4, 10,
                        16, -4
                },
                {
                        1, 1, 1, 0, 0, 1, -1, 0, 0, 4, 14,
                        16, -4
                },
                {
                        1, 1, 1, 0, 0, 1, -1, 0, 0, 4, 11,
                        16, -4
                },
                {
                        1, 1, 1, 0, 0, 1, -1, 0, 0, 4, 12,
                        16, -4
                },
                {
                        1, 1, 1, 0, 0, 1, -1, 0, 0, 4, 23,
                        16, -4
                },
                {
                        1, 1, 1, 0, 0, 1, -1, 0, 0, 4, 15,
                        16, -4
                },
                {
                        1, 1, 1, 0, 0, 1, -1, 0, 0, 4, 25,
                        16, -4
                }
        };
        buttonDefault = new int[] {
                0, 120, 6, 74, 35, 2867, 4096, 1, 0, 0,
                51, 0, 0
        };
        // Integer division by 3 of whatever Screen.width holds when this class is initialised; a
        // width of 128 gives 42. The value is computed once and does not follow later changes to
        // Screen.width.
        cursorOffsetX = Screen.width / 3;
        rowSpacing = 180;
        rowCount = 4;
        columnCount = 2;
        columns = 5;
        cursorX = 0;
        cursorY3 = 0;
        // Three parallel four-entry arrays. Index i of commentTextKeys goes with index i of
        // commentFlags and commentWeights, so all three must change together. The weights add up
        // to 5.
        commentTextKeys = new int[] {
                352, 354, 353, 351
        };
        commentFlags = new byte[] {
                4, 0, 3, 8
        };
        commentWeights = new byte[] {
                2, 1, 1, 1
        };
        endingAnimDone = false;
        endingEnded = false;
        // 13 ids, starting at 379 and rising by 10 to 499.
        bonusIds = new int[] {
                379, 389, 399, 409, 419, 429, 439, 449, 459, 469,
                479, 489, 499
        };
        // A start value of -1 lies outside any array index range, as do focusIndex and lastChoice2
        // below.
        answerTimer = -1;
        maxStamina = 15;
        extraValues = new int[] {
                16, 31, 25, 28, 23, 22
        };
        ballX = 64;
        ballY = 67;
        paddleX = 32;
        // Copies the current values of ballX and ballY (64 and 67) into badgeX and badgeY. They
        // are ints, so later changes to ballX or ballY do not carry over.
        badgeX = ballX;
        badgeY = ballY;
        badgeValue = 2;
        // A 2x2 grid that starts with all cells at zero.
        gridCells = new int[2][2];
        challengeActive = true;
        int unit = 1;
        // 1 shifted left by 16 bits, which is 65536.
        ballScale = unit << 16;
        iconIds = new int[] {
                37, 38
        };
        altIconIds = new int[] {
                514, 515
        };
        cardLayout = new int[][] {
                {
                        0, 1, 1, -36, -30, 1, -1, 1, 0, 4, 20,
                        16, -4
                },
                {
                        1, 1, 1, -36, -30, 1, -1, 1, 0, 4, 51,
                        16, -4
                }
        };
        cardValues2 = new int[] {
                0, 50, 2, 48, 70, 2457, 4096, 0, 0, 0,
                127, 1, 0
        };
        chipDefs = new int[][] {
                {
                        3, 1, 0, -36, -30, 1, -1, 1, 5, 4, 2,
                        0, -8
                }
        };
        chipDefault = new int[] {
                0, 55, 1, 40, 70, 2457, 4096, 0, 0, 0,
                127, 1, 0
        };
        hasUpdate = false;
        pauseTimer = 0;
        displayedPercent = 0;
        percentValue = 100;
        choiceLayout = new int[][] {
                {
                        0, 1, 1, -36, -30, 1, -1, 1, 0, 4, 63,
                        0, -8
                },
                {
                        1, 1, 1, -36, -30, 1, -1, 1, 0, 4, 84,
                        0, -8
                },
                {
                        4, 1, 1, -36, -30, 1, -1, 1, 0, 4, 77,
                        0, -8
                }
        };
        choiceValues = new int[] {
                0, 70, 3, 40, 55, 2457, 4096, 0, 0, 0,
                127, 1, 0
        };
        // Five colours. lineColors and pointColors below read these entries, so this array must be
        // assigned first; otherwise they would hit a NullPointerException during class
        // initialisation.
        barColors = new int[] {
                26599, 14246148, 12554487, 4514634, 16748484
        };
        // Nine entries each. Indices 0 and 1 are 0, indices 2 to 6 copy barColors in order, and
        // only indices 7 and 8 differ between the two arrays.
        lineColors = new int[] {
                0, 0, barColors[0], barColors[1], barColors[2], barColors[3], barColors[4], 14804235, 16697302
        };
        pointColors = new int[] {
                0, 0, barColors[0], barColors[1], barColors[2], barColors[3], barColors[4], 15791104, 16723155
        };
        // Five slots, the same as the length of barColors.
        colorBuffer = new int[5];
        colorIndex = 0;
        animFrame = 0L;
        menuIds = new int[] {
                362, 363, 44, 45, 46, 47, 48, 49, 50
        };
        cardDefs = new int[][] {
                {
                        0, 1, 1, 0, 0, 1, -1, 2, 0, 4, 172,
                        0, -4
                },
                {
                        1, 1, 1, 0, 0, 1, -1, 2, 0, 4, 173,
                        0, -4
                },
                {
                        1, 1, 1, 0, 0, 1, -1, 2, 0, 4, 174,
                        0, -4
                },
                {
                        1, 1, 1, 0, 0, 1, -1, 2, 0, 4, 175,
                        0, -4
                },
                {
                        1, 1, 1, 0, 0, 1, -1, 2, 0, 4, 24,
                        0, -4
                }
        };
        cardDefault = new int[] {
                0, 100, 5, 10, 40, 2867, 4096, 0, 0, 0,
                51, 0, 0
        };
        aboutItems = new int[][] {
                {
                        0, 1, 1, 0, 0, 1, -1, 0, 0, 4, 172,
                        16, -4
                },
                {
                        1, 1, 1, 0, 0, 1, -1, 0, 0, 4, 173,
                        16, -4
                }
        };
        aboutFlags = new int[] {
                0, 80, 2, 72, 60, 2867, 4096, 1, 0, 0,
                51, 0, 0
        };
        comboCount3 = 0;
        prevItem = 0;
        focusCol = 0;
        animStep = 0;
        blinkPhase = 0;
        deathCount = 0;
        blinkPhase2 = 0;
        colorTable = new int[] {
                2257039, 15102235, 10108345, 6134571, 14165811, 5308607, 1278754
        };
        drawBackdrop = true;
        // 36 characters, A to Z followed by 0 to 9, so a letter's index equals its offset from 'A'
        // and a digit d sits at index 26 + d.
        alphabet = (new char[] {
                'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J',
                'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T',
                'U', 'V', 'W', 'X', 'Y', 'Z', '0', '1', '2', '3',
                '4', '5', '6', '7', '8', '9'
        });
        dateValues = new int[3];
        // Three distinct mode numbers, 0, 1 and 2.
        modeNone = 0;
        modeStart = 1;
        modeEnd = 2;
        maxRounds = 5;
        // 100 entries, each 0 or 1.
        flagTable = new int[] {
                1, 0, 1, 0, 1, 1, 1, 0, 1, 1,
                0, 1, 1, 0, 0, 0, 0, 1, 0, 1, 0, 1, 1, 0, 0, 1, 1,
                0, 0, 1, 0, 1, 0, 0, 1, 1, 0, 0, 1, 0, 0, 1, 1, 0,
                0, 0, 0, 1, 0, 1, 0, 1, 0, 1, 1, 0, 1, 1, 1, 1, 0,
                1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 0, 1, 0, 1, 1, 1, 1,
                0, 0, 1, 1, 0, 1, 1, 0, 1, 1, 0, 1, 1, 0, 1, 0, 0,
                0, 0, 0, 1, 0
        };
        endingType = 0;
        // 60 ints read as 30 pairs. The even positions hold values from 0 to 4; each odd position
        // holds the value that pairs with the one before it.
        eventTable = new int[] {
                1, 534, 1, 535, 1, 534, 4, 534, 4, 534, 1, 534, 4,
                535, 1, 359, 1, 533, 2, 535, 2, 536, 4, 535, 1, 534,
                1, 534, 1, 534, 1, 534, 4, 535, 1, 534, 1, 534, 2,
                537, 1, 534, 1, 534, 1, 534, 1, 534, 3, 539, 1, 534,
                0, 533, 2, 536, 4, 535, 0, 538
        };
        // Both arrays start as the identity order 0 to 4.
        lockedRowIds = new int[] {
                0, 1, 2, 3, 4
        };
        highlightRowIds = new int[] {
                0, 1, 2, 3, 4
        };
        focusIndex = -1;
        creditsLayout = new int[][] {
                {
                        0, 1, 1, 0, 0, 1, -1, 0, 0, 4, 84,
                        16, -3
                },
                {
                        1, 1, 1, 0, 0, 1, -1, 0, 0, 4, 15,
                        16, -3
                }
        };
        creditsValues = new int[] {
                0, 50, 2, 65, 40, 2867, 4096, 1, 0, 0,
                51, 0, 0
        };
        // 30 rows, each made of one or two pairs. Within every pair the first value is the
        // smaller, e.g. {60, 80} or {50, 100}.
        rangeTable = new int[][] {
                {
                        30, 140
                },
                {
                        50, 100
                },
                {
                        80, 220
                },
                {
                        120, 300
                },
                {
                        80, 200
                },
                {
                        50, 100
                },
                {
                        50, 190, 50, 100
                },
                {
                        60, 220, 50, 100
                },
                {
                        60, 80, 50, 100
                },
                {
                        80, 220
                },
                {
                        60, 220
                },
                {
                        80, 300
                },
                {
                        40, 80, 50, 100
                },
                {
                        40, 200
                },
                {
                        80, 200
                },
                {
                        60, 260
                },
                {
                        50, 100
                },
                {
                        60, 200
                },
                {
                        40, 170
                },
                {
                        60, 280, 50, 100
                },
                {
                        40, 70
                },
                {
                        80, 200
                },
                {
                        50, 100
                },
                {
                        50, 220
                },
                {
                        20, 50
                },
                {
                        50, 100
                },
                {
                        80, 220
                },
                {
                        80, 160
                },
                {
                        50, 180
                },
                {
                        20, 70
                }
        };
        // The first value of each row counts the groups that follow. A row starting with 1 has one
        // triple after it, for example 1 then 3,5,8. A row starting with 3 has three triples, for
        // example 3 then 3,4,5 / 2,3,4 / 1,2,3. Every triple is ascending.
        levelThresholds = new int[][] {
                {
                        1, 3, 5, 8
                },
                {
                        3, 3, 4, 5, 2, 3, 4, 1, 2, 3
                },
                {
                        3, 3, 5, 10, 2, 4, 7, 1, 3, 4
                },
                {
                        3, 3, 5, 8, 3, 5, 7, 2, 3, 5
                },
                {
                        3, 3, 5, 10, 3, 4, 6, 2, 3, 4
                },
                {
                        1, 3, 5, 10
                },
                {
                        3, 2, 3, 5, 2, 3, 4, 2, 3, 4
                },
                {
                        1, 3, 5, 10
                },
                {
                        3, 3, 4, 7, 3, 4, 5, 2, 3, 4
                },
                {
                        1, 3, 5, 10
                }
        };
        // Scaler.scale is applied to the base size 128 x 160. clipW and clipH keep the unscaled
        // size.
        scaledWidth = Scaler.scale(128);
        scaledHeight = Scaler.scale(160);
        clipW = 128;
        clipH = 160;
        // 19 key codes. 48 to 57, 42 and 35 are the MIDP Canvas constants KEY_NUM0 to KEY_NUM9,
        // KEY_STAR and KEY_POUND; the negative values are device key codes. Position i here lines
        // up with slot i of keyDown and keyHeld.
        keyCodeMap = new int[] {
                -4, -1, -3, -2, -5, 48, 49, 50, 51, 52,
                53, 54, 55, 56, 57, 42, 35, -7, -6
        };
        // Length 19 to match keyCodeMap. Adding a key code means growing both of these arrays, or
        // the matching slot will be out of bounds.
        keyDown = new byte[19];
        keyHeld = new byte[19];
        pauseMenuOpen = false;
        lastEventTick = 0;
        // Ten strictly ascending values from 0 to 28.
        animFrames3 = (new int[] {
                0, 3, 7, 14, 15, 19, 23, 24, 26, 28
        });
        // Rows 0 to 4 each hold two (code, index) pairs that also appear in codeTable; row 0,
        // {19,2,62,8}, pairs 19 with 2 and 62 with 8. Rows 5 and 6 have other lengths (3 and 15).
        itemGrid = new int[][] {
                {
                        19, 2, 62, 8
                },
                {
                        14, 1, 27, 3
                },
                {
                        32, 5, 63, 9
                },
                {
                        37, 7, 28, 4
                },
                {
                        9, 0, 23, 6
                },
                {
                        19, 2, 0
                },
                {
                        8, 1, 1, 29, 16, 4, 17, 5, 3, 35, 22, 2,
                        39, 25, 0
                }
        };
        // Ten (code, index) pairs. Each index from 0 to 9 appears exactly once.
        codeTable = new int[] {
                9, 0, 14, 1, 19, 2, 27, 3, 28, 4, 32, 5, 23, 6,
                37, 7, 62, 8, 63, 9
        };
        // Together with hitOrderB this covers indices 0 to 9, each exactly once. Entry i of each
        // array comes from the same pair, e.g. 2 with 8 and 1 with 3, matching optionTable and
        // presetTable.
        hitOrder = new int[] {
                2, 1, 5, 7, 0
        };
        hitOrderB = new int[] {
                8, 3, 9, 4, 6
        };
        bestStage = 0;
        // Best-result fields with their start values. bestTime starts high at 100000, and
        // bestScore2 starts at -1.
        bestTime = 100000;
        bestScore2 = -1;
        bestScoreStage = 0;
        lastChoice = 0;
        lastChoice2 = -1;
        // Four steps from 0 to 100 (0, 33, 66, 100), about one third apart.
        progressSteps = new int[] {
                0, 33, 66, 100
        };
        // 36 ints, read as 12 triples whose third value is always 0. The first value of every
        // other triple, starting with the first, is one of the five barColors.
        colors = new int[] {
                16748484, 16371419, 0, 16147098, 16698074, 0, 12554487, 14924538, 0, 11166672, 15451647,
                0, 4514634, 12974796, 0, 7666553, 8113544, 0, 26599, 49642, 0, 7789295,
                11988471, 0, 14246148, 16698756, 0, 16755534, 16773016, 0, 6319607, 13420284, 0,
                844849, 820785, 0
        };
        soundPlaying = false;
        lastMenuIndex = 0;
        replayCount = 0;
        // State arrays of 16 entries and timer arrays of 8 entries. Each timer has a value slot
        // and a flag slot with the same index, and all start at zero or false.
        stateHistory = new int[16];
        stateCounters = new int[16];
        timerValues = new long[8];
        timerFlags = new boolean[8];
    }

    /**
     * super(false) asks GameCanvas not to suppress key events, so keyPressed and keyReleased still
     * get called. setFullScreenMode then hides the title and softkey bars.
     */
    GameView() {
        super(false);
        setFullScreenMode(true);
    }

    /**
     * Called when the canvas leaves the screen. It stores the current time in startTime, and
     * showNotify relies on that value to work out the length of the pause.
     */
    public final void hideNotify() {
        paused = true;
        active2 = false;
        startTime = System.currentTimeMillis();
        // While currentState is 40, hiding also sets introStep to 1.
        if (currentState == 40) {
            introStep = 1;
        }
        releaseInput();
        // Opens screen 13 only if pauseMenuOpen is set and isValidLevel returns true. isValidLevel
        // is not called unless the flag is set.
        if (isValidLevel() && pauseMenuOpen) {
            openScreen(13);
        }
    }

    /**
     * Called when the canvas is shown again. It relies on startTime still holding the time
     * recorded by hideNotify.
     */
    public final void showNotify() {
        paused = false;
        active2 = true;
        // Turns the stored hide time into the length of the pause. Hidden at 10,000 ms and shown
        // at 13,500 ms, startTime becomes 3,500.
        startTime = System.currentTimeMillis() - startTime;
        // Shifts lastTick by the pause length, 3,500 in the example, so intervals measured against
        // it skip the hidden period.
        lastTick += startTime;
        timer = System.currentTimeMillis();
        frameDelta = 0L;
        // Clears startTime so the hide time is not carried into the next pause.
        startTime = 0L;
        // Clears key state after the timing fields are reset, so no press from before the pause is
        // still seen as down.
        clearKeys();
    }

    static {
        int[] screenBounds = {0, 0, 128, 160};
        // 87 pairs of shorts. The second values strictly increase from 161 to 1071, so a new pair
        // must be placed where it keeps that order.
        charCodeTable = (new short[][] {
                new short[] {
                        119, 161
                }, new short[] {
                        92, 169
                }, new short[] {
                        175, 170
                }, new short[] {
                        174, 186
                }, new short[] {
                        118, 191
                }, new short[] {
                        100, 192
                }, new short[] {
                        101, 193
                }, new short[] {
                        122, 194
                }, new short[] {
                        102, 195
                }, new short[] {
                        103, 196
                }, new short[] {
                        176, 198
                }, new short[] {
                        104, 199
                }, new short[] {
                        105, 200
                }, new short[] {
                        106, 201
                }, new short[] {
                        107, 202
                }, new short[] {
                        123, 203
                }, new short[] {
                        108, 204
                }, new short[] {
                        109, 205
                }, new short[] {
                        124, 206
                }, new short[] {
                        125, 207
                }, new short[] {
                        116, 209
                }, new short[] {
                        110, 210
                }, new short[] {
                        111, 211
                }, new short[] {
                        121, 212
                }, new short[] {
                        126, 213
                }, new short[] {
                        120, 214
                }, new short[] {
                        113, 217
                }, new short[] {
                        114, 218
                }, new short[] {
                        127, 219
                }, new short[] {
                        115, 220
                }, new short[] {
                        185, 221
                }, new short[] {
                        166, 260
                }, new short[] {
                        167, 262
                }, new short[] {
                        179, 268
                }, new short[] {
                        180, 270
                }, new short[] {
                        170, 280
                }, new short[] {
                        187, 282
                }, new short[] {
                        163, 286
                }, new short[] {
                        164, 304
                }, new short[] {
                        171, 321
                }, new short[] {
                        172, 323
                }, new short[] {
                        188, 327
                }, new short[] {
                        177, 338
                }, new short[] {
                        181, 344
                }, new short[] {
                        173, 346
                }, new short[] {
                        165, 350
                }, new short[] {
                        182, 352
                }, new short[] {
                        183, 356
                }, new short[] {
                        184, 366
                }, new short[] {
                        178, 376
                }, new short[] {
                        168, 377
                }, new short[] {
                        169, 379
                }, new short[] {
                        186, 381
                }, new short[] {
                        136, 1025
                }, new short[] {
                        130, 1040
                }, new short[] {
                        131, 1041
                }, new short[] {
                        132, 1042
                }, new short[] {
                        133, 1043
                }, new short[] {
                        134, 1044
                }, new short[] {
                        135, 1045
                }, new short[] {
                        137, 1046
                }, new short[] {
                        138, 1047
                }, new short[] {
                        139, 1048
                }, new short[] {
                        140, 1049
                }, new short[] {
                        141, 1050
                }, new short[] {
                        142, 1051
                }, new short[] {
                        143, 1052
                }, new short[] {
                        144, 1053
                }, new short[] {
                        145, 1054
                }, new short[] {
                        146, 1055
                }, new short[] {
                        147, 1056
                }, new short[] {
                        148, 1057
                }, new short[] {
                        149, 1058
                }, new short[] {
                        150, 1059
                }, new short[] {
                        151, 1060
                }, new short[] {
                        152, 1061
                }, new short[] {
                        153, 1062
                }, new short[] {
                        154, 1063
                }, new short[] {
                        155, 1064
                }, new short[] {
                        156, 1065
                }, new short[] {
                        157, 1066
                }, new short[] {
                        158, 1067
                }, new short[] {
                        159, 1068
                }, new short[] {
                        160, 1069
                }, new short[] {
                        161, 1070
                }, new short[] {
                        162, 1071
                }
        });
        // charSpacing and lineHeightTable both have six entries, so they can be read side by side.
        // fontIndexTable holds a single 0.
        charSpacing = (new int[] {
                -1, -1, -1, 1, 1, 0
        });
        fontIndexTable = (new int[] {
                0
        });
        lineHeightTable = (new int[] {
                13, 13, 13, 13, 14, 13
        });
        // Four bracketed placeholder labels.
        labelParts = (new String[] {
                "[PLAYER]", "[CATEGORY]", "[STRESS GAME]", "[VISION GAME]"
        });
        measureOnly = true;
        colorMarkerDisabled = false;
        // 0x7fffffff is Integer.MAX_VALUE, the largest int, so no int line number can exceed it.
        drawEndLine = 0x7fffffff;
        // Five pairs. First values run from 0 to 11 and second values from 1 to 31.
        holidayDates = new int[][] {
                {
                        0, 1
                }, {
                        1, 14
                }, {
                        3, 1
                }, {
                        9, 31
                }, {
                        11, 25
                }
        };
        // Rows 0 to 4 repeat the index pairs from optionTable and itemGrid. Rows 5 and 6 are
        // shorter or longer than the rest.
        presetTable = new int[][] {
                {
                        2, 8
                }, {
                        1, 3
                }, {
                        5, 9
                }, {
                        7, 4
                }, {
                        0, 6
                }, {
                        2
                }, {
                        1, 16, 5, 22, 25
                }
        };
        // 1000 bytes, all zero until written.
        saveData = new byte[1000];
        // Two parallel two-slot arrays. Slot i of the ids goes with slot i of the groups.
        pendingUnlockIds = new int[2];
        pendingUnlockGroups = new int[2];
        // Four rows of five values. Rows 0 to 2 count 1 to 15 in order; row 3 rises by 2, from 17
        // to 25.
        progressTable = new int[][] {
                {
                        1, 2, 3, 4, 5
                }, {
                        6, 7, 8, 9, 10
                }, {
                        11, 12, 13, 14, 15
                }, {
                        17, 19, 21, 23, 25
                }
        };
        progressChecked = false;
        cheatEnabled = false;
        pendingLevel = 0;
    }
}
