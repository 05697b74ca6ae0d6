import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Stack;
import java.util.TimeZone;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * All state below is static, so every instance of this canvas reads and writes the same fields,
 * and a second instance would not start with fresh state. The class is the paint target, a
 * Runnable and a PlayerListener, so these fields are reached from paint, from run and from player
 * callbacks. Fields without an initializer start as null, 0 or false until first assigned.
 */
public final class GameLoop extends Canvas implements Runnable, PlayerListener {
    /**
     * Null until assigned, so drawing through it before then throws NullPointerException.
     */
    static Graphics graphics = null;
    private static long lastTickA;
    public static GloftBRC3 engine;
    private static long frameStartTime;
    public static long frameDelta;
    private static long animTime;
    private static boolean finished;
    private static boolean gameOverFlag;
    private static long blinkTime;
    private static boolean hasMenuFocus;
    private static Image logoImage;
    private static int cursorX2;
    /**
     * Starts as an empty string rather than null, so it can be measured or concatenated before its
     * first assignment.
     */
    private static String statusText = "";
    private static int[][] levelData;
    private static int[] buffer;
    /**
     * 262144 is 2^18, or 256 * 1024. It is not final, so it can be changed at run time.
     */
    private static int bufferSize = 262144;
    private static int hudHeight = 80;
    private static int aspectScale = 3276;
    private static int baseX = 60;
    private static int baseY = 140;
    /**
     * Together with cacheSize, this fixes layoutSpan when the class loads. Raising this value
     * lowers layoutSpan by the same amount: 2500 instead of 2457 gives 4096 - 2500 = 1596.
     */
    private static int lowThreshold = 2457;
    /**
     * 4096 is 2^12. layoutSpan is computed from it below.
     */
    private static int cacheSize = 4096;
    private static boolean paused = false;
    private static boolean fadeEdges = false;
    /**
     * This reads two static fields through a null cast. Static access is bound to the type at
     * compile time, so no NullPointerException is thrown. Static initializers run in text order,
     * so this line sees cacheSize 4096 and lowThreshold 2457 and stores 1639. Moved above those
     * two lines, it would read their defaults and store 0. Later changes to cacheSize or
     * lowThreshold do not update it.
     */
    private static int layoutSpan = ((GameLoop) null).cacheSize - ((GameLoop) null).lowThreshold;
    private static int currentRound;
    private static int selectedIndex;
    private static int minAlpha;
    private static boolean needsRedraw;
    private static boolean linearLayout;
    private static int scrollOffset;
    private static int[] levelIds;
    private static int cursorPos;
    /**
     * Three slots, indices 0 to 2. Any other index throws ArrayIndexOutOfBoundsException.
     */
    private static boolean[] buttonPressed = new boolean[3];
    /**
     * Starts true, unlike the flags above it, which start false.
     */
    private static boolean firstFrame = true;
    private static int idleTicks;
    private static long timeLeft;
    private static long timeLimit;
    private static int levelCount;
    private static int maxDifficulty;
    public static int level;
    private static int menuState;
    private static int rawScore;
    public static int phase;
    public static int result;
    private static int lastOutcome;
    public static ObjectPool spriteGroup;
    public static ObjectPool dialog;
    private static ObjectPool hudList;
    private static long phaseStartTime;
    private static int cursorFrame;
    /**
     * Holds 60 values, an even count, so stepping through it two at a time ends exactly on the
     * last pair, indices 58 and 59. The field is not final and its contents are writable, so a
     * change made at run time is seen by every reader.
     */
    private static int[] pairTable = {9, 33, 8, 34, 15, 35, 14, 36, 16, 37, 17, 38, 18, 39, 19, 40, 20, 41, 21, 42, 22, 43, 23,
            44, 24, 45, 26, 46, 27, 47, 28, 48, 29, 49, 38, 58, 30, 50, 32, 52, 33, 53, 34, 54, 35, 55, 36, 56, 37, 57,
            39, 59, 62, 60, 65, 61, 63, 62, 64, 63};
    private static int[][] mainButtons;
    private static boolean flagA;
    private static int currentLevel;
    private static int[][] pathData;
    private static int lastCase;
    private static int answerSlot;
    private static int messageTimer;
    private static String header;
    private static int countdown;
    private static int inputLength;
    private static int enteredDigits;
    private static int[] cardSlots;
    private static int hintIndex;
    private static boolean cursorBlink;
    private static int cursorX3;
    private static int[] columnOffsets;
    private static Actor[][] buttonGrid;
    private static int targetColor;
    private static int pressedKey;
    private static int targetPieceCount;
    private static int hintCount;
    private static int cols;
    private static int gridWidth;
    private static int memorizeTime;
    public static int selectedIndex3;
    private static int cursorCol;
    private static int cursorRow;
    private static byte[][] levelData2;
    private static boolean confirmed;
    private static int failCount;
    private static int stepCounter;
    private static int cursorIndex;
    public static int valueCount;
    private static int termCount;
    private static int targetSum;
    private static int[] termValues;
    private static int[] slotToValue;
    public static int[] cellState;
    public static int[] animFrames3;
    private static int nextSlot;
    private static int[] digitBuffer;
    private static int[] slotTaken;
    private static int[][] moveLog;
    private static String solutionText;
    private static Vector answerTiles;
    private static boolean active;
    private static boolean gameLost;
    private static int outcomeTimer;
    private static boolean flashing;
    private static int hintCode;
    private static boolean needsReload;
    private static int comboCount;
    private static int baseX2;
    private static int fastCount;
    private static int normalCount;
    private static int blinkTimer;
    private static int bestStreak;
    private static int[][] boardCells;
    private static int speedGrade;
    private static int fadingTrack;
    private static boolean resultSoundPlayed;
    private static int frame;
    private static int streak;
    private static int dayScrollOffset;
    private static boolean bonusEarned;
    private static int bestScore;
    private static byte[] marks;
    private static boolean resultPending;
    private static int[] costTable;
    private static int[][] pauseMenuItems;
    private static Actor cardSlots2;
    private static int levelTimeLeft;
    private static int columnWidth;
    private static int ballRadius;
    private static int ballSpeed;
    private static int animMoving;
    private static int boxHeight;
    private static int lastTabIndex;
    private static int startAngle;
    private static int columnCount;
    private static int blockX;
    private static int blockY;
    private static int cellWidth;
    private static int cellHeight;
    private static int[] cellOffsets;
    private static int gridPadding;
    private static int cameraX;
    public static int[][] board;
    public static int cursorX6;
    public static int cursorX7;
    public static int activeIndex;
    public static int columnSel;
    public static int[][] grid;
    private static long lastStep;
    private static int bonusTimer;
    private static int pickerFieldCount;
    private static int finalScore;
    private static int boardWidth;
    private static int boardHalf;
    private static Image backgroundImg;
    private static int energy;
    private static int energyMax;
    private static int buttonX;
    private static int buttonY;
    private static int buttonWidth;
    private static int cellCount;
    private static int buttonSpacing;
    private static int[] answerCodes;
    private static int[] cellValues;
    private static int columnBase;
    private static int currentRing;
    private static boolean highlight;
    private static boolean autoPlay;
    private static int colorIndex;
    private static int baseY2;
    private static int gridW;
    private static int gridH;
    private static int gridD;
    private static int[][] comboTable;
    private static int boxCount;
    private static int[][] levelData3;
    private static int[] hpValues;
    private static int pathLength;
    private static int[] pieceCursor;
    private static int[] lineCounts;
    public static int cursorY3;
    public static int clipX2;
    private static int comboLevel;
    private static int[] expected;
    private static int expectedCount;
    private static int comboCount2;
    private static boolean hasBonus;
    private static int comboTimer;
    private static int cursorX5;
    private static int cursorY2;
    private static int hintIndex2;
    private static int colorIndex2;
    private static int fadeStep;
    private static int bonusFrame;
    private static int bonusFrameAlt;
    private static int killCount;
    private static int bulletCap;
    private static int frameBase;
    private static int buttonCount;
    public static int[][] tileAttributes;
    public static int scale;
    public static int mode;
    public static int[][] gridCells2;
    private static int[] rowBuffer;
    public static int bonusCount2;
    public static int[] bonusTable;
    public static int frameTick;
    private static Actor[] buttons;
    private static int lastAction;
    private static int colCount;
    private static int charIndex;
    private static int[] sequence;
    private static int sequenceIndex;
    private static int[][] levelTable;
    private static int[] cacheIndex;
    private static int answerIndex;
    private static String[] labelTexts;
    private static int answerTimer;
    private static int alertTimer;
    private static byte[] dataBlock;
    private static int dataCount;
    private static int[] bonusValues;
    private static int activeSpriteCount;
    private static byte[] compressedData;
    private static int[][] animGrid;
    private static int[] carIndexes;
    private static int targetCount;
    private static int doneCount;
    private static int boxX;
    private static int boxY;
    private static int cellsLeft;
    private static int boxWidth;
    private static int clipH;
    private static int hoverIndex;
    private static int cursorX4;
    private static int markerIndex;
    private static int cursorY;
    private static int goodAnswers;
    private static int colEnd;
    private static int accuracy;
    private static int finalMark;
    private static int bestSerie;
    private static int averageSpeed;
    private static int goalCount;
    private static int[] comments;
    private static int[] commentTextIds;
    private static byte[] commentColors;
    private static byte[] commentWeights;
    private static int bonusTime;
    private static int finishFlag;
    private static int grade;
    private static boolean finished2;
    private static boolean levelUpSoundPlayed;
    private static boolean finishSoundPlayed;
    private static int pairCount;
    private static int shuffleCount;
    private static int[][] effectGrid;
    private static int colorOffset;
    private static int[] colorTable;
    private static int cursorTargetY;
    private static int resultPanelY;
    private static int[][] effectTable;
    private static int[] recentScores;
    private static int optionCount;
    private static int answerIndex2;
    private static int choiceCount;
    private static int[] choices;
    private static int[] answerRow;
    private static int[] deckOrder;
    private static int[] usedCards;
    private static int deckSize;
    private static int pickIndex;
    private static int selectedIndex2;
    private static int countdown2;
    private static int gridCols;
    private static int gridRows;
    private static int extraCount;
    private static int colorSteps;
    private static int colorStep;
    private static int keyMask;
    private static int[] bonusIds;
    private static int[][] animFrames;
    private static int cursorIndex2;
    private static byte[] animBytes;
    private static int[] animIndex;
    private static byte[] animData;
    private static int chunkCount;
    private static int[] animTimes;
    private static int[][] animSets;
    private static int triangleTotal;
    private static int vertexCount;
    private static int[] rewardIds;
    private static int lastChunk;
    private static int[] animRefs;
    private static int[][] layouts;
    private static int[] handA;
    private static int[] handB;
    private static int layoutIndex;
    private static int swapIndex;
    private static int lastChoice;
    public static int boardCols;
    public static int boardRows;
    public static int cellSize;
    private static MazeCell[] cellStack;
    private static int frameCounter;
    private static int cellCount2;
    private static int extraSpriteCount;
    public static MazeCell[][] cells;
    private static int startCount;
    private static int moveLimit;
    private static int pathLen;
    private static int pathCount;
    private static int[][] pathMap;
    private static int bonusCount;
    private static int hazardCount;
    private static int hintPairs;
    private static int[] hintCells;
    private static boolean mazeValid;
    public static int playerColumn;
    public static int playerRow;
    private static int[] goalX;
    private static int[] goalY;
    private static int goalX2;
    private static int goalY2;
    private static int[] pathBuf;
    private static int pathLength2;
    private static int[] directionTable;
    private static int[] bestPath;
    private static int animOffset;
    private static int pathProgress;
    private static int exitCount;
    static int activeTab;
    static int moveToRow;
    static int moveFrames;
    private static boolean boardReady;
    private static int symbolCount;
    private static int minSymbols;
    private static int maxSymbols;
    private static int groupIndex2;
    private static int[][] symbolSets;
    private static int correctSet;
    private static int[][] optionCards;
    private static int[] optionTransforms;
    private static int[][] enemyTable2;
    private static int[][] categories;
    private static int oddIndex;
    private static String[] words;
    private static int[][] wordPositions;
    private static int[][] wordStyles;
    private static int[] usedWords;
    private static int[] wordCountTable;
    private static int[] highlightPixels;
    private static int[][] wordSettings;
    private static int revealCounter;
    private static int pulseSize;
    private static int pulseStep;
    private static int[][] layoutTable;
    private static int correctIndex;
    private static int[] choiceLabels;
    private static int[][] scrambleSettings;
    private static int groupIndex;
    /**
     * CLDC's java.util provides Stack and Vector but no List or ArrayList, so growable collections
     * use these. Their methods synchronize on the collection itself.
     */
    private static Stack historyStack;
    private static Vector pendingMessages;
    private static int operatorCount;
    private static char[] charBuffer;
    private static String expressionText;
    private static int lineHeight;
    private static Vector tokenText;
    private static int answerCount;
    private static int[] answerValues;
    private static int correctAnswer;
    private static boolean useOperators;
    private static int compareOp;
    private static int compareValue;
    private static int[] answerOps;
    private static int gameSpeed;
    private static int[][] ballTable;
    private static int posX;
    private static int posY;
    private static int ballVelX;
    private static int ballVelY;
    private static int ballBaseY;
    private static int bandWidth;
    private static int ballAngle;
    private static int bandWidthMax;
    private static int bandWidthMin;
    private static int ballCount;
    private static int ballIndex;
    private static int ballRadius2;
    private static int[][] arcPoints;
    private static int ballX;
    private static int ballY;
    private static int ballGravity;
    private static int ballDelay;
    private static int ballTotal;
    private static int ballBounce;
    private static int ballMin;
    private static int ballMax;
    private static int[][] ballTrail;
    private static int[][] rotMatrix;
    private static boolean laneDirUp;
    private static boolean bandWidening;
    private static boolean ballFlip;
    private static int ballTilt;
    private static boolean ballActive;
    private static int ballLimit;
    private static int nodeCount;
    private static int iconOffset;
    private static int nodeSpacing;
    private static int maxNodes;
    private static int blockedCount;
    private static int hintX;
    private static int currentNode;
    private static int currentNodeX;
    private static int hintOffset;
    private static int targetNode;
    private static int[][] blockedLinks;
    private static int lastRows;
    private static int[][] memoryTiles;
    private static int[][] choiceTiles;
    private static int[][] levelTable3;
    private static int[] shuffleSizes;
    private static int placedCount;
    private static int textIndex;
    private static int[] menuItemIds;
    private static int[] soundIds;
    private static int[] imageIds;
    private static int selectedOption;
    private static boolean showResult;
    private static int resultCode;
    private static int animFrame;
    private static int resultTextId;
    private static int optionA;
    private static int optionB;
    private static boolean loading;
    private static int baseline;
    private static int displayedPercent;
    private static int slideOffset;
    private static int lastPercent;
    private static int displayDay;
    private static int scaleValue;
    private static boolean dayDone;
    private static String[][] statsRows;
    private static int statsPage;
    private static int statsNextPage;
    private static int statsPageCount;
    private static long checksum;
    private static long playStartMillis;
    private static int firstYear;
    private static int firstMonth;
    private static int firstDay;
    private static int graphIndex;
    private static int[] lineColors;
    private static int[] bonusQueue;
    private static int randomSeed;
    private static long elapsedTicks;
    private static int[] bgmIds;
    private static int[][] optionItems;
    private static boolean soundFxEnabled;
    private static boolean isWaiting;
    private static int[][] audioItems;
    private static int dragStartX;
    private static int dragStartY;
    private static int dragX;
    private static int dragY;
    private static int pressState;
    private static int iconOffset2;
    private static boolean dirtyPanel;
    private static int scrollDirection;
    private static int[] animFrames2;
    private static int offsetY;
    private static int offsetZ;
    private static int scrollAmount;
    private static int[][] hitBoxes;
    private static boolean active2;
    private static String currentText;
    private static int textX;
    private static int textY;
    private static int textLineCount;
    private static int textWidth;
    private static int textHeight;
    private static int scrollPosition;
    private static int textFlags;
    private static int pageCount;
    private static int currentPage;
    private static boolean scrollingDone;
    private static long scrollElapsed;
    private static int scrollStart;
    private static int scrollLimit;
    private static int selectedEntry;
    private static int textBoxX;
    private static int textBoxY;
    private static int textBoxWidth;
    private static int textBoxHeight;
    private static int lineHeight2;
    private static int lineCount;
    private static int lineScroll;
    private static String currentSubtitle;
    private static String bannerText;
    private static int nameRow;
    private static int nameColumn;
    private static char[] alphabet;
    private static boolean pendingNotice;
    private static int optionIndex;
    private static int[] dateValues;
    private static int dateField;
    private static int[] dateFields;
    private static int lastRandomLevel;
    private static int hintState;
    private static int menuMode;
    private static int gameMode;
    private static int helpMode;
    private static int expectedVal;
    private static int randomLevel;
    private static boolean pendingPrompt;
    private static int menuStateLevel;
    private static int[] answers;
    private static int cacheCount;
    private static int nextState;
    private static int[] laneOrder;
    private static int[] lockedSlots;
    private static byte[][] soundBanks;
    private static int[][] trackLines;
    private static int trackLineCount;
    private static int carX;
    private static int carY;
    private static int finishX;
    private static int finishY;
    private static int currentTrack;
    private static int turnDirection;
    private static int clampedY;
    private static int carVelocity;
    private static boolean boostFlag;
    private static int tiltOffset;
    private static int[][] bounceTable;
    private static int[][] balls;
    private static int[][] ballPaths;
    private static int modeIndex;
    private static int answerBall;
    private static int typedNumber;
    private static int fadeTicks;
    private static int[] pieceValues;
    private static int[] leftPieces;
    private static int[] rightPieces;
    private static int leftCount;
    private static int rightCount;
    private static int choiceIndex;
    private static int side;
    private static int leftTimer;
    private static int rightTimer;
    private static boolean speedUp;
    private static int[][] gridCells;
    private static int[][][] gridState;
    private static int maxRow;
    private static int rowDelay;
    private static int stepInterval;
    private static int currentRow;
    private static int[][] rowInfo;
    private static int pathX;
    private static int pathY;
    private static int minX;
    private static int minY;
    private static int maxX;
    private static int maxY;
    private static int[][] postTestMenuItems;
    private static boolean blinkVisible;
    private static boolean musicOn;
    private static int[][] options;
    private static int[] optionLabels;
    private static boolean autoScroll;
    private static int frameCounter2;
    private static int[][] rewardTable;
    private static int[][] categoryInfo;
    private static boolean canvasReady;
    private static boolean exitRequested;
    private static boolean highlightActive;
    private static long holdStart;
    private static boolean inputLocked;
    private static int scaledWidth;
    private static int scaledHeight;
    private static int clipX;
    private static int clipY;
    private static int clipW;
    private static int clipH2;
    private static int[] keyMap;
    private static int keyState;
    /**
     * A byte count holds -128 to 127, and incrementing past 127 wraps to -128. keyReleaseCount
     * below has the same range.
     */
    private static byte[] keyPressCount;
    private static byte[] keyReleaseCount;
    private static int accumulatedTicks;
    private static int idleTicks2;
    private static boolean repeatFlag;
    private static int repeatCountdown;
    private static int previousStatus;
    public static int[] pixelBuffer;
    public static boolean isPaused;
    public static Sprite[] sprites;
    private static Object[] resources;
    private static byte[] levelBytes;
    private static byte[] conditionExpr;
    private static int[] flagBits;
    private static boolean[] flags;
    private static boolean[] levelEnabled;
    private static int loadStage;
    private static int loadCursor;
    private static int loadCount;
    private static int[] panelTiles;
    private static int[] graphPoints;
    private static int animOffset2;
    private static int gameMode2;
    private static int modeB;
    private static int colorIndex3;
    private static boolean carLaunched;
    private static long lastPressMillis;
    private static int itemSlot;
    private static int[] pickedItems;
    private static int[][] menuTable;
    private static int[] itemKeys;
    private static int referenceDifficulty;
    private static int elapsedTicks2;
    private static int maxTicks;
    private static int comboLevel2;
    private static int previousLevel;
    private static int[] slotMarks;
    private static int nextLevel;
    private static int focusIndex;
    private static int highlightColor;
    private static boolean busy;
    /**
     * Events for this player arrive in playerUpdate, which the media implementation may call from
     * its own thread rather than from paint or run. A Player keeps its resources until close is
     * called on it.
     */
    private static Player musicPlayer;
    private static byte[][] soundData;
    private static String[] soundTypes;
    private static int[] soundLengths;
    private static int currentSound;
    /**
     * A VolumeControl is obtained from a Player and governs only that player's volume.
     */
    private static VolumeControl volumeControl;
    public static int screenId;
    private static int activeState;
    private static int[] stateStack;
    private static int[] stateFrames;
    private static long[] animTimes2;
    private static boolean[] channelMuted;
    private static int blinkTicks;
    private static int stackTop;
    private static int lastStackDepth;
    private static int requestKind;
    private static int requestedState;
    private static int[] pendingList;
    /**
     * This is a blank static final. It must be assigned exactly once, in a static initializer, or
     * the class does not compile, and a second assignment is also a compile error. Only the
     * reference is fixed: the arrays it points to remain writable.
     */
    private static final short[][] glyphMap;
    private static int[] hitScores;
    private static int[] comboScores;
    private static int textWidth2;
    private static int lineGap;
    public static String[] strings;
    private static String[] markerStrings;
    private static boolean centered;
    private static boolean debugMode;
    private static int bufferSize2;
    public static boolean dirty;
    public static int cursorX;
    public static int trailG;
    public static int cursorZ;
    private static int clipStart;
    private static int clipEnd;
    private static String dateLine;
    private static String messageB;
    private static int cooldown;
    private static int[][] dateTable;
    /**
     * RMS counts opens. Each openRecordStore must be matched by its own closeRecordStore before
     * the store is actually closed.
     */
    private static RecordStore recordStore;
    /**
     * An enumeration holds resources until destroy is called. Records added or removed after it
     * was built are seen only if it is rebuilt or was created to keep itself updated.
     */
    private static RecordEnumeration recordEnumeration;
    private static int[] cellValues2;
    private static int[][] cellTable;
    private static byte[] saveData;
    private static int[] pendingCells;
    private static int[] pendingRows;
    private static int pendingCount;
    private static int[][] spawnTable;
    private static boolean needsRedraw2;
    private static boolean needsLayout;
    private static int[][] itemSlots;
    private static int labelOffset;
    private static int controlsOffset;
    private static int turnOffset;
    private static int baseY3;
    private static int hudHeight2;
    private static int hudWidth;
    private static int[] postTestMenuState;
    private static int[][] listC;
    private static int[][] frameTable;
    private static int[][] gameMenuItems;
    private static int[][] itemTableB;
    private static int[][] colorTable3;
    private static int[][] layoutInfo;
    private static int[][] edgeTable;
    private static char[] digitChars;
    private static int[] chartColors;
    public static int[] levelRows;
    private static int[] charWidths;
    private static int[] layoutSizes;
    private static int[] layoutMetrics;
    private static int[] optionState;
    private static int[] flagOffsets;
    private static int[] pauseMenuState;
    private static int[] bridgeOffsets;
    private static int[] rowIndexG;
    private static int[] doorIds;
    private static int[] doorOffsets;
    private static int[] keyIds;
    private static int[] colorTable2;
    private static int[] rowIndexL;
    private static int baseTop;
    private static int[] gridSpacing;
    private static int cameraOffset;
    private static boolean actionPending;
    private static boolean fireHeld;
    private static boolean needsLayout2;
    private static boolean buttonsDirty;
    private static int lastSelectY;
    private static int bonusScore;
    private static int cellSize2;
    private static Vector buttons2;
    private static ClickRegion pendingEvent;
    private static boolean exitRequested2;
    private static boolean downHeld;
    private static boolean prevRequested;
    private static boolean nextRequested;
    private static boolean tapHandled;

    static {
        (new int[1])[0] = 1;
        // Main menu, small list: the five rows 0 progress, 1 and 2 the outside services, 3 help, 4 options,
        // one per touch slot. Each row: id, shown, enabled, x, y, then sprite 34 frame 1 (palette set by the menu)
        // and the label text in font 1 at -8 from the row's y.
        mainButtons = new int[][]{
                {0, 1, 1, 0, 0, 1, 34, 1, 0, 3, 39, 4096, -8},
                {1, 1, 1, 0, 0, 1, 34, 1, 4, 3, 40, 4100, -8},
                {2, 1, 1, 0, 0, 1, 34, 1, 4, 3, 33, 4100, -8},
                {3, 1, 1, 0, 0, 1, 34, 1, 0, 3, 41, 4096, -8},
                {4, 1, 1, 0, 0, 1, 34, 1, 0, 3, 32, 4096, -8}
        };
        // Per category, three values per game of screen 4: icon sprite, icon frame, name text id (the
        // game's level, as in menuTable).
        pathData = new int[][]{
                {48, 7, 7, 48, 26, 26, 48, 18, 18, 48, 20, 20, 48, 17, 17},
                {48, 3, 3, 48, 14, 14, 48, 10, 10, 48, 8, 8, 48, 27, 27},
                {48, 19, 19, 48, 28, 28, 48, 2, 2, 48, 9, 9, 48, 4, 4},
                {48, 24, 24, 48, 15, 15, 48, 13, 13, 48, 12, 12, 48, 21, 21},
                {48, 0, 0, 48, 11, 11, 48, 23, 23, 48, 6, 6, 48, 29, 29}
        };
        cardSlots = new int[]{6000, 5000, 4000};
        cursorBlink = true;
        cursorX3 = 429;
        columnOffsets = new int[]{0, 33, 66, 100};
        targetColor = 2;
        confirmed = false;
        // Points per right answer, per game: levels 0-32, 33-65 and 66-99, then the same in the stress list
        // and in the stress and vision tests.
        boardCells = new int[][]{
                {20, 20, 20, 20, 20, 20, 20, 20, 20},
                {20, 20, 20, 20, 20, 20, 20, 20, 20},
                {20, 20, 20, 20, 20, 20, 20, 20, 20},
                {20, 20, 20, 20, 20, 20, 20, 20, 20},
                {20, 20, 20, 20, 20, 20, 20, 20, 20},
                {20, 20, 20, 20, 20, 20, 20, 20, 20},
                {20, 20, 20, 20, 20, 20, 20, 20, 20},
                {20, 20, 20, 20, 20, 20, 20, 20, 20},
                {20, 20, 20, 20, 20, 20, 20, 20, 20},
                {20, 20, 20, 20, 20, 20, 20, 20, 20},
                {20, 20, 20, 20, 20, 20, 20, 20, 20},
                {20, 20, 20, 20, 20, 20, 20, 20, 20},
                {20, 20, 20, 20, 20, 20, 20, 20, 20},
                {20, 20, 20, 20, 20, 20, 20, 20, 20},
                {20, 20, 20, 20, 20, 20, 20, 20, 20},
                {20, 20, 20, 20, 20, 20, 20, 20, 20},
                {20, 20, 20, 20, 20, 20, 20, 20, 20},
                {20, 20, 20, 20, 20, 20, 20, 20, 20},
                {20, 20, 20, 20, 20, 20, 20, 20, 20},
                {20, 20, 20, 20, 20, 20, 20, 20, 20},
                {20, 20, 20, 20, 20, 20, 20, 20, 20},
                {20, 20, 20, 20, 20, 20, 20, 20, 20},
                {20, 20, 20, 20, 20, 20, 20, 20, 20},
                {20, 20, 20, 20, 20, 20, 20, 20, 20},
                {20, 20, 20, 20, 20, 20, 20, 20, 20},
                {20, 20, 20, 20, 20, 20, 20, 20, 20},
                {20, 20, 20, 20, 20, 20, 20, 20, 20},
                {20, 20, 20, 20, 20, 20, 20, 20, 20},
                {20, 20, 20, 20, 20, 20, 20, 20, 20},
                {20, 20, 20, 20, 20, 20, 20, 20, 20},
        };
        fadingTrack = -1;
        bestScore = 0;
        // Screens with the pause button: the 30 games (pairTable) and the number pad.
        costTable = new int[]{
                9, 8, 15, 14, 16, 17, 18, 19, 20, 21, 22, 23, 24, 26, 27, 28, 29, 38,
                30, 32, 33, 34, 35, 36, 37, 39, 62, 65, 63, 64, 7
        };
        // Pause menu (screen 13): resume, other game, restart, sound, help, main menu, exit.
        pauseMenuItems = new int[][]{
                {0, 1, 1, 0, 0, 1, 34, 1, 0, 3, 258, 4112, -8},
                {1, 1, 1, 0, 0, 1, 34, 1, 0, 3, 259, 4112, -8},
                {2, 1, 1, 0, 0, 1, 34, 1, 0, 3, 280, 4112, -8},
                {3, 1, 1, 0, 0, 1, 34, 1, 0, 3, 281, 4112, -8},
                {4, 1, 1, 0, 0, 1, 34, 1, 0, 3, 41, 4112, -8},
                {5, 1, 1, 0, 0, 1, 34, 1, 0, 3, 282, 4112, -8},
                {6, 1, 1, 0, 0, 1, 34, 1, 0, 3, 43, 4112, -8}
        };
        ballRadius = -1048576;
        ballSpeed = -1048576 / 3;
        startAngle = 180;
        columnCount = 4;
        blockX = 2;
        gridPadding = 5;
        cursorX7 = 0;
        activeIndex = 0;
        columnSel = 0;
        boardWidth = 120;
        boardHalf = 120 >> 1;
        // Lens (screen 17): triples of radius, x speed and y speed, each halved; resources[5] column 2 picks one.
        answerCodes = new int[]{50, 1, 1, 45, 1, 2, 40, 2, 2, 35, 2, 3, 30, 3, 3};
        gridW = 3;
        gridH = 3;
        gridD = 4;
        byte[] flagBytes = {4, 4, 4, 0, 0, 0, 0, 0, 1};
        boxCount = 0;
        comboLevel = 0;
        comboTimer = 2;
        cursorX5 = 3;
        hintIndex2 = 100;
        killCount = 4;
        bulletCap = 8;
        lastAction = 4;
        colCount = 2;
        charIndex = 1000;
        answerTimer = 0;
        alertTimer = 0;
        activeSpriteCount = 0;
        // Result comments by grade (poor, OK, good, great): text, font palette (-1 keeps the screen's), and the
        // weight of the answers, accuracy, series and speed comments in the final mark.
        commentTextIds = new int[]{526, 527, 528, 529};
        commentColors = new byte[]{14, -1, 2, 1};
        commentWeights = new byte[]{2, 1, 1, 1};
        levelUpSoundPlayed = false;
        finishSoundPlayed = false;
        // Wire colours of the wiring game (screen 26), colour index 0..7.
        colorTable = new int[]{0xE02020, 0x2050E0, 0x20A030, 0xE0B000, 0xF07010, 0x9030C0, 0x10A0B0, 0x805020};
        // Word list (screen 27): first text id of each group of ten words, 10 apart.
        recentScores = new int[]{1000, 1010, 1020, 1030, 1040, 1050, 1060, 1070, 1080, 1090, 1100, 1110, 1120};
        countdown2 = -1;
        keyMask = 15;
        // Frames in each tile set of sprite 67 (screen 28); the sets lie one after another.
        bonusIds = new int[]{16, 31, 25, 28, 23, 22};
        // Triangle chunks (screen 29), ranges inclusive: levels 0..11 draw chunks 0..11, each later band of 11 levels
        // rewardIds[k - 1]..rewardIds[k].
        rewardIds = new int[]{11, 22, 33, 44, 55, 66, 77, 88, 99};
        lastChoice = 0;
        boardCols = 10;
        boardRows = 12;
        cellSize = 10;
        cellStack = null;
        frameCounter = 0;
        cellCount2 = 0;
        extraSpriteCount = 2;
        cells = null;
        // Maze search steps: dx, dy and the neighbour's wall facing back (0 left, 1 up, 2 right, 3 down).
        directionTable = new int[]{-1, 0, 2, 0, -1, 3, 1, 0, 0, 0, 1, 1};
        // Symbol sums (screen 33): card, sign, card, sign, card. Cards are sets 0..2 (set 0 = set 1 + set 2); signs are
        // frames 12 (+), 13 (=) and 14 (-).
        enemyTable2 = new int[][]{{1, 0, 2, 1, 0}, {0, 2, 1, 1, 2}, {0, 2, 2, 1, 1}};
        // Odd word out (screen 34): word categories as first text id and count (the word list groups).
        categories = new int[][]{{1000, 10}, {1010, 10}, {1020, 10}, {1030, 10}, {1040, 10}, {1050, 10}, {1060, 10},
                {1070, 10}, {1080, 10}, {1090, 10}, {1100, 10}, {1110, 10}, {1120, 10}};
        // Odd word out: pairs of level limit and word count.
        wordCountTable = new int[]{25, 3, 50, 4, 75, 5, 100, 6};
        revealCounter = 0;
        pulseSize = 0;
        pulseStep = 1;
        // Anagram (screen 35): word groups as first text id and count, words of 4, 5, 6 and 7 letters.
        layoutTable = new int[][]{{1130, 10}, {1140, 10}, {1150, 10}, {1160, 10}};
        historyStack = new Stack<>();
        pendingMessages = new Vector<>();
        // Equation (screen 36): symbol and rank of codes 0..7 (blank, + - * /, parentheses, =).
        charBuffer = new char[]{' ', 0, '+', 1, '-', 1, '*', 2, '/', 2, '(', 0, ')', 0, '=', 0};
        lineHeight = 10;
        posX = 180;
        posY = 363;
        ballBaseY = 90;
        ballX = posX;
        ballY = posY;
        ballDelay = 2;
        rotMatrix = new int[2][2];
        ballActive = true;
        ballLimit = toFixed(1);
        soundIds = new int[]{56, 57};
        imageIds = new int[]{1414, 1415};
        loading = false;
        displayedPercent = 0;
        lastPercent = 0;
        // Graph line colours, per graph (1 is the bar chart).
        lineColors = new int[]{16777215, 0, 26599, 14246148, 12554487, 4514634, 16748484, 14804235, 16697302};
        bonusQueue = new int[5];
        randomSeed = 0;
        elapsedTicks = 0L;
        bgmIds = new int[]{546, 547, 63, 64, 65, 66, 67, 68, 69};
        // Options (screen 50): music, sound effects, profile, erase data, language, credits.
        optionItems = new int[][]{
                {0, 1, 1, 0, 0, 1, 34, 1, 0, 3, 271, 4096, -8},
                {1, 1, 1, 0, 0, 1, 34, 1, 0, 3, 272, 4096, -8},
                {2, 1, 1, 0, 0, 1, 34, 1, 0, 3, 273, 4096, -8},
                {3, 1, 1, 0, 0, 1, 34, 1, 0, 3, 274, 4096, -8},
                {4, 1, 1, 0, 0, 1, 34, 1, 0, 3, 1506, 4096, -8},
                {5, 1, 1, 0, 0, 1, 34, 1, 0, 3, 42, 4096, -8}
        };
        // Sound menu (screen 51): music and sound effects.
        audioItems = new int[][]{
                {0, 1, 1, 0, 0, 1, 34, 1, 0, 3, 271, 4112, -8},
                {1, 1, 1, 0, 0, 1, 34, 1, 0, 3, 272, 4112, -8}
        };
        dragStartX = 0;
        dragStartY = 0;
        dragX = 0;
        dragY = 0;
        pressState = 0;
        iconOffset2 = 0;
        // Panel fill per theme (highlightColor 0..6; 5 stress, 6 vision as drawPanelRect's fixed colours).
        animFrames2 = new int[]{0x3A6EA5, 0xD9822B, 0x4E9A3A, 0xB0457E, 0xC9A227, 0x9473EB, 0x6EE5ED};
        hitBoxes = new int[][]{{0x3A6EA5}, {0xD9822B}, {0x4E9A3A}, {0xB0457E}, {0xC9A227}, {0x9473EB}, {0x6EE5ED}};
        active2 = true;
        alphabet = new char[]{'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S',
                'T', 'U', 'V', 'W', 'X', 'Y', 'Z', '0', '1', '2', '3', '4', '5', '6', '7', '8', '9'};
        dateFields = new int[3];
        menuMode = 0;
        gameMode = 1;
        helpMode = 2;
        menuStateLevel = 5;
        // Question of the day 125 + 2k: answers[2k] is the right row (0 first, 1 second), answers[2k + 1] the
        // choice labels (0 true/false 1414/1415, 1 yes/no 56/57).
        answers = new int[]{
                1, 0, 1, 0, 1, 1, 1, 0, 1, 1, 0, 1, 1, 0, 0, 0, 0, 1, 0, 1,
                0, 1, 1, 0, 0, 1, 1, 0, 0, 1, 0, 1, 0, 0, 1, 1, 0, 0, 1, 0,
                0, 1, 1, 0, 0, 0, 0, 1, 0, 1, 0, 1, 0, 1, 1, 0, 1, 1, 1, 1,
                0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 0, 1, 0, 1, 1, 1, 1, 0, 0,
                1, 1, 0, 1, 1, 0, 1, 1, 0, 1, 1, 0, 1, 0, 0, 0, 0, 0, 1, 0
        };
        cacheCount = 0;
        laneOrder = new int[]{0, 1, 2, 3, 4};
        // Order of the five area icons between the games of the first daily test.
        lockedSlots = new int[]{0, 1, 2, 3, 4};
        currentTrack = -1;
        // Coin and note values of the richer pile (screen 64), by piece type.
        pieceValues = new int[]{500, 100, 50, 25, 10, 5, 1};
        // After-test menu (screen 67): graphs, main menu.
        postTestMenuItems = new int[][]{
                {0, 1, 1, 0, 0, 1, 34, 1, 0, 3, 103, 4112, -8},
                {1, 1, 1, 0, 0, 1, 34, 1, 0, 3, 282, 4112, -8}
        };
        blinkVisible = true;
        // Language menu (screen 73): English, French, German, Spanish, Italian (the order of detectLanguage).
        options = new int[][]{
                {0, 1, 1, 0, 0, 1, 34, 1, 0, 3, 1481, 4112, -8},
                {1, 1, 1, 0, 0, 1, 34, 1, 0, 3, 1482, 4112, -8},
                {2, 1, 1, 0, 0, 1, 34, 1, 0, 3, 1483, 4112, -8},
                {3, 1, 1, 0, 0, 1, 34, 1, 0, 3, 1484, 4112, -8},
                {4, 1, 1, 0, 0, 1, 34, 1, 0, 3, 1485, 4112, -8}
        };
        optionLabels = new int[]{0, 285, 5, 200, 149, 2457, 4096, 0, 0, 0, 51, 0, 0};
        autoScroll = true;
        frameCounter2 = 0;
        // Time bonus per right answer, per game: at level 0 and 99; the stress games add the stress values.
        rewardTable = new int[][]{
                {30, 140},
                {50, 100},
                {80, 220},
                {120, 300},
                {80, 200},
                {50, 100},
                {50, 190, 50, 100},
                {60, 220, 50, 100},
                {60, 80, 50, 100},
                {80, 220},
                {60, 220},
                {80, 300},
                {40, 80, 50, 100},
                {40, 200},
                {80, 200},
                {60, 260},
                {50, 100},
                {60, 200},
                {40, 170},
                {60, 280, 50, 100},
                {40, 70},
                {80, 200},
                {50, 100},
                {50, 220},
                {20, 50},
                {50, 100},
                {80, 220},
                {80, 160},
                {50, 180},
                {20, 70},
        };
        // Answers needed in a session for an OK, good and great comment, per game; a row starting with 3 gives
        // them for easy, medium and hard.
        categoryInfo = new int[][]{
                {1, 3, 5, 8},
                {1, 3, 5, 10},
                {1, 3, 5, 10},
                {3, 3, 4, 5, 2, 3, 4, 1, 2, 3},
                {1, 3, 5, 10},
                {1, 3, 5, 10},
                {1, 3, 5, 10},
                {3, 3, 5, 10, 2, 4, 7, 1, 3, 4},
                {1, 3, 5, 10},
                {1, 3, 5, 10},
                {1, 3, 5, 10},
                {3, 2, 3, 5, 2, 3, 4, 2, 3, 4},
                {1, 3, 5, 10},
                {1, 3, 5, 10},
                {3, 3, 5, 8, 3, 5, 7, 2, 3, 5},
                {3, 3, 5, 10, 3, 4, 6, 2, 3, 4},
                {1, 3, 5, 10},
                {1, 3, 5, 10},
                {1, 3, 5, 10},
                {1, 3, 5, 10},
                {1, 3, 5, 10},
                {1, 3, 5, 10},
                {1, 3, 5, 10},
                {1, 3, 5, 10},
                {1, 3, 5, 10},
                {1, 3, 5, 10},
                {3, 3, 4, 7, 3, 4, 5, 2, 3, 4},
                {1, 3, 5, 10},
                {1, 3, 5, 10},
                {1, 3, 5, 10},
        };
        exitRequested = false;
        highlightActive = false;
        inputLocked = false;
        scaledWidth = FixedMath.toFixed(360);
        scaledHeight = FixedMath.toFixed(640);
        clipW = 360;
        clipH2 = 640;
        keyMap = new int[]{-4, -1, -3, -2, -5, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 35, -7, -6};
        keyPressCount = new byte[19];
        keyReleaseCount = new byte[19];
        animOffset2 = 0;
        carLaunched = false;
        itemSlot = 0;
        // Game lists: areas 0-4 as (state, game) pairs, then the stress and vision lists as (state, game, area).
        menuTable = new int[][]{
                {19, 7, 62, 26, 30, 18, 33, 20, 38, 17},
                {14, 3, 27, 14, 22, 10, 20, 8, 65, 27},
                {32, 19, 63, 28, 15, 2, 21, 9, 16, 4},
                {37, 24, 28, 15, 26, 13, 24, 12, 34, 21},
                {9, 0, 23, 11, 36, 23, 18, 6, 64, 29},
                {19, 7, 0, 20, 8, 1, 32, 19, 2, 24, 12, 3, 18, 6, 4},
                {8, 1, 1, 29, 16, 4, 17, 5, 3, 35, 22, 2, 39, 25, 0}
        };
        // Per game: its state (the key of menuTable) and its index.
        itemKeys = new int[]{
                9, 0, 8, 1, 15, 2, 14, 3, 16, 4, 17, 5, 18, 6, 19, 7, 20, 8, 21, 9,
                22, 10, 23, 11, 24, 12, 26, 13, 27, 14, 28, 15, 29, 16, 38, 17, 30, 18, 32, 19,
                33, 20, 34, 21, 35, 22, 36, 23, 37, 24, 39, 25, 62, 26, 65, 27, 63, 28, 64, 29
        };
        elapsedTicks2 = 0;
        maxTicks = 100000;
        comboLevel2 = -1;
        previousLevel = 0;
        nextLevel = 0;
        focusIndex = -1;
        currentSound = -1;
        stateStack = new int[16];
        stateFrames = new int[16];
        animTimes2 = new long[8];
        channelMuted = new boolean[8];
        blinkTicks = 0;
        // The font has glyphs only for '!'..'z' and '{', so accented letters are drawn as their base letter.
        glyphMap = new short[][]{
                {0, 161}, {64, 170}, {27, 171}, {78, 186}, {29, 187}, {30, 191}, {32, 192}, {32, 193},
                {32, 194}, {32, 195}, {32, 196}, {32, 197}, {34, 199}, {36, 200}, {36, 201}, {36, 202},
                {36, 203}, {40, 204}, {40, 205}, {40, 206}, {40, 207}, {45, 209}, {46, 210}, {46, 211},
                {46, 212}, {46, 213}, {46, 214}, {46, 216}, {52, 217}, {52, 218}, {52, 219}, {52, 220},
                {56, 221}, {82, 223}, {64, 224}, {64, 225}, {64, 226}, {64, 227}, {64, 228}, {64, 229},
                {66, 231}, {68, 232}, {68, 233}, {68, 234}, {68, 235}, {72, 236}, {72, 237}, {72, 238},
                {72, 239}, {77, 241}, {78, 242}, {78, 243}, {78, 244}, {78, 245}, {78, 246}, {78, 248},
                {84, 249}, {84, 250}, {84, 251}, {84, 252}, {88, 253}, {88, 255}, {46, 338}, {78, 339}
        };
        hitScores = new int[]{2, 2, 2, 2, 2, 2};
        comboScores = new int[]{1, 1, 1, 1, 1, 0};
        markerStrings = new String[]{"[player]", "[category]", "[stress game]", "[vision game]"};
        centered = true;
        debugMode = false;
        bufferSize2 = 4096;
        clipEnd = Integer.MAX_VALUE;
        // Special days {month 0..11, day}: 1 Jan, 14 Feb, 1 Apr, 31 Oct, 25 Dec; row i greets with string 439 + i.
        dateTable = new int[][]{{0, 1}, {1, 14}, {3, 1}, {9, 31}, {11, 25}};
        // Games of the first daily test, one per area.
        cellValues2 = new int[]{7, 3, 19, 24, 0};
        // Games of each list in menuTable order (areas 0-4, stress, vision): daily tests 2-5 take column
        // 1-4, the first stress and vision tests the first columns.
        cellTable = new int[][]{
                {7, 26, 18, 20, 17},
                {3, 14, 10, 8, 27},
                {19, 28, 2, 9, 4},
                {24, 15, 13, 12, 21},
                {0, 11, 23, 6, 29},
                {7, 8, 19, 12, 6},
                {1, 16, 5, 22, 25}
        };
        saveData = new byte[1000];
        pendingCells = new int[2];
        pendingRows = new int[2];
        // Daily tests already done when game 2-5 (row) of each area (column) unlocks.
        spawnTable = new int[][]{{1, 2, 3, 4, 5}, {6, 7, 8, 9, 10}, {11, 12, 13, 14, 15}, {17, 19, 21, 23, 25}};
        needsRedraw2 = false;
        needsLayout = false;
        // Main menu, big list: daily test and training, sprite 34 frame 0 and the label.
        itemSlots = new int[][]{
                {0, 1, 1, 0, 0, 1, 34, 0, 0, 3, 37, 4096, -8},
                {1, 1, 1, 0, 0, 1, 34, 0, 0, 3, 72, 4096, -8}
        };
        labelOffset = 0;
        controlsOffset = 90;
        turnOffset = 0;
        baseY3 = -10;
        hudHeight2 = 85;
        hudWidth = 160;
        postTestMenuState = new int[]{0, 140, 2, 185, 123, 2457, 4096, 0, 0, 0, 51, 0, 0};
        // Vision game list (screen 43): button, game icon and name (levels of menuTable row 6).
        listC = new int[][]{
                {0, 1, 1, 0, 0, 1, 34, 2, 6, 1, 48, 1, 0, 3, 1, 4112, 0},
                {1, 1, 1, 0, 0, 1, 34, 2, 6, 1, 48, 16, 0, 3, 16, 4112, 0},
                {2, 1, 1, 0, 0, 1, 34, 2, 6, 1, 48, 5, 0, 3, 5, 4112, 0},
                {3, 1, 1, 0, 0, 1, 34, 2, 6, 1, 48, 22, 0, 3, 22, 4112, 0},
                {4, 1, 1, 0, 0, 1, 34, 2, 6, 1, 48, 25, 0, 3, 25, 4112, 0}
        };
        // Mode menu (screen 41), a wheel of 3 rows: button sprite 34 frame 2, the two row pictures of sprite
        // 34 (frames set by initStageLayout; 34, 36 and 38 carry the scores), and the label 38, 70 or 71.
        frameTable = new int[][]{
                {0, 1, 1, 0, 0, 1, 34, 2, 0, 1, 34, 22, 0, 1, 34, 23, 0, 3, 38, 4112, 0},
                {1, 1, 1, 0, 0, 1, 34, 2, 0, 1, 34, 24, 0, 1, 34, 25, 0, 3, 70, 4112, 0},
                {2, 1, 1, 0, 0, 1, 34, 2, 0, 1, 34, 26, 0, 1, 34, 27, 0, 3, 71, 4112, 0}
        };
        // Game menu (screen 4): button, game icon and game name; initState 4 fills columns 8, 10, 11 and 14.
        gameMenuItems = new int[][]{
                {0, 1, 1, 0, 0, 1, 34, 2, 0, 1, 48, 0, 0, 3, 0, 4112, 0},
                {1, 1, 1, 0, 0, 1, 34, 2, 0, 1, 48, 0, 0, 3, 0, 4112, 0},
                {2, 1, 1, 0, 0, 1, 34, 2, 0, 1, 48, 0, 0, 3, 0, 4112, 0},
                {3, 1, 1, 0, 0, 1, 34, 2, 0, 1, 48, 0, 0, 3, 0, 4112, 0},
                {4, 1, 1, 0, 0, 1, 34, 2, 0, 1, 48, 0, 0, 3, 0, 4112, 0}
        };
        // Difficulty menu (screen 6): button and label 49..51.
        itemTableB = new int[][]{
                {0, 1, 1, 0, 0, 1, 34, 2, 0, 3, 49, 4112, 0},
                {1, 1, 1, 0, 0, 1, 34, 2, 0, 3, 50, 4112, 0},
                {2, 1, 1, 0, 0, 1, 34, 2, 0, 3, 51, 4112, 0}
        };
        // Stress game list (screen 42): button, game icon and name (levels of menuTable row 5).
        colorTable3 = new int[][]{
                {0, 1, 1, 0, 0, 1, 34, 2, 5, 1, 48, 7, 0, 3, 7, 4112, 0},
                {1, 1, 1, 0, 0, 1, 34, 2, 5, 1, 48, 8, 0, 3, 8, 4112, 0},
                {2, 1, 1, 0, 0, 1, 34, 2, 5, 1, 48, 19, 0, 3, 19, 4112, 0},
                {3, 1, 1, 0, 0, 1, 34, 2, 5, 1, 48, 12, 0, 3, 12, 4112, 0},
                {4, 1, 1, 0, 0, 1, 34, 2, 5, 1, 48, 6, 0, 3, 6, 4112, 0}
        };
        // Progress menu (screen 46): button and the header of the screen each row opens.
        layoutInfo = new int[][]{
                {0, 1, 1, 0, 0, 1, 34, 2, 0, 3, 82, 4112, 0},
                {1, 1, 1, 0, 0, 1, 34, 2, 0, 3, 103, 4112, 0},
                {2, 1, 1, 0, 0, 1, 34, 2, 0, 3, 96, 4112, 0},
                {3, 1, 1, 0, 0, 1, 34, 2, 0, 3, 1434, 4112, 0}
        };
        // Category menu (screen 5): button in the category colour, category icon (sprite 49 frame 7 + c), name 63 + c.
        edgeTable = new int[][]{
                {0, 1, 1, 0, 0, 1, 34, 2, 0, 1, 49, 7, 0, 3, 63, 4112, 0},
                {1, 1, 1, 0, 0, 1, 34, 2, 1, 1, 49, 8, 0, 3, 64, 4112, 0},
                {2, 1, 1, 0, 0, 1, 34, 2, 2, 1, 49, 9, 0, 3, 65, 4112, 0},
                {3, 1, 1, 0, 0, 1, 34, 2, 3, 1, 49, 10, 0, 3, 66, 4112, 0},
                {4, 1, 1, 0, 0, 1, 34, 2, 4, 1, 49, 11, 0, 3, 67, 4112, 0}
        };
        digitChars = new char[]{'1', '2', '3', '4', '5', '6', '7', '8', '9', '0'};
        // Graph point colours, per graph.
        chartColors = new int[]{16777215, 0, 26599, 14246148, 12554487, 4514634, 16748484, 15791104, 16723155};
        levelRows = new int[14040];
        charWidths = new int[]{27, 27, 27, 27, 27, 33};
        layoutSizes = new int[]{0, 134, 2, 20, 202, 2867, 4096, 0, 0, 0, 51, 0, 0};
        layoutMetrics = new int[]{0, 165, 3, 20, 350, 2867, 4096, 0, 0, 0, 51, 0, 0};
        optionState = new int[]{0, 342, 6, 20, 149, 2457, 4096, 0, 0, 0, 51, 0, 0};
        // Category menu (screen 5) keeps every row opaque and pins rows past 524288 to the edge, so its five rows
        // stand 131072 apart, all within that span, and 35 px apart; the selected row keeps its place.
        flagOffsets = new int[]{131072, 140, 1890, 40, 96, 2457, 4096, 0, 0, 0, 51, 1, 0};
        // List menus (13, 50, 51, 73, 67): rows at baseY + i * (height / visible + 10), the pitch of their buttons.
        pauseMenuState = new int[]{0, 399, 7, 180, 159, 2457, 4096, 0, 0, 0, 51, 0, 0};
        bridgeOffsets = new int[]{0, 130, 2, 176, 171, 2457, 4096, 0, 0, 0, 51, 0, 0};
        // Wheel menus 41, 4, 6, 42, 43, 46: rows 262144 apart and 65 px apart,
        // the selected row at x 100, y 96, so its label (drawn 85, 96 from the row) sits in the middle of the
        // confirm area 207 and its neighbours on the edges of 203 and 204; no wrap.
        rowIndexG = new int[]{262144, 130, 1890, 40, 96, 2457, 4096, 0, 0, 0, 51, 1, 0};
        doorIds = new int[]{262144, 130, 1890, 40, 96, 2457, 4096, 0, 0, 0, 51, 1, 0};
        doorOffsets = new int[]{262144, 130, 1890, 40, 96, 2457, 4096, 0, 0, 0, 51, 1, 0};
        keyIds = new int[]{262144, 130, 1890, 40, 96, 2457, 4096, 0, 0, 0, 51, 1, 0};
        colorTable2 = new int[]{262144, 130, 1890, 40, 96, 2457, 4096, 0, 0, 0, 51, 1, 0};
        rowIndexL = new int[]{262144, 130, 1890, 40, 96, 2457, 4096, 0, 0, 0, 51, 1, 0};
        baseTop = 540;
        // Cubes (screen 18): screen step (dx, dy) per cell along x, y and z from the nearest top corner at 180,180; x
        // and z run back, y runs down.
        gridSpacing = new int[]{24, -12, 0, 26, -24, -12};
        cameraOffset = -300;
        actionPending = false;
        fireHeld = false;
        buttonsDirty = false;
        lastSelectY = 0;
        bonusScore = 0;
        cellSize2 = 15;
        buttons2 = new Vector<>(10);
        pendingEvent = null;
        exitRequested2 = false;
        downHeld = false;
        prevRequested = false;
        nextRequested = false;
        tapHandled = false;
    }

    GameLoop(){
        (logoImage = Image.createImage(360, 640)).getGraphics();
        setFullScreenMode(true);
    }

    public static void resetScreen2() {
        // Records the hide moment; showNotify turns it into a duration and then clears it.
        lastTickA = System.currentTimeMillis();
        if(GameLoop.screenId == 40){
            selectedOption = 1;
        }
        stopPlayer(GameLoop.countDown());
        // Hiding after the car has launched on a special level queues state 13.
        if(GameLoop.isSpecialLevel() && carLaunched){
            queueState(13);
        }
    }

    @Override
    public final void hideNotify(){
        resetScreen2();
    }

    @Override
    public final void showNotify(){
        // lastTick holds the moment the canvas was hidden; turn it into the paused duration
        lastTickA = System.currentTimeMillis() - lastTickA;
        lastPressMillis += lastTickA;
        frameStartTime = System.currentTimeMillis();
        // Zeroing frameDelta stops the paused time from reaching animTime on the first frame after
        // resuming.
        frameDelta = 0L;
        lastTickA = 0L;
        if(GameLoop.screenId == 3 || GameLoop.screenId == 2){
            playMusicCue(4, 1);
        }
        if(GameLoop.screenId == 60){
            GameLoop.playLoop(GameLoop.countDown());
        }
        refreshPieces();
        blinkVisible = true;
        pendingEvent = null;
    }

    @Override
    public final void run(){
        // One int per pixel of the 360 × 640 logo image: 360 × 640 = 230400.
        pixelBuffer = new int[230400];
        sprites = new Sprite[89];
        resources = new Object[29];
        soundData = new byte[41][];
        soundTypes = new String[41];
        soundLengths = new int[41];
        flagBits = new int[4];
        flags = new boolean[67];

        try{
            // Each resource is read only while its array is still null. Any exception abandons
            // both loads without a message, and startup goes on.
            if(levelBytes == null){
                InputStream resourceStream = GameLoop.class.getResourceAsStream("/ResInfo.bin");
                levelBytes = new byte[1602];
                new DataInputStream(resourceStream).readFully(levelBytes);
                resourceStream.close();
            }
            if(conditionExpr == null){
                InputStream resourceStream = GameLoop.class.getResourceAsStream("/ConditionExpr.bin");
                conditionExpr = new byte[464];
                new DataInputStream(resourceStream).readFully(conditionExpr);
                resourceStream.close();
            }
        } catch (Exception e){
        }

        saveProgress(false);
        if(firstYear == 0){
            Calendar calendar;
            // Calendar fields 1, 2 and 5 are YEAR, MONTH (0-based) and DAY_OF_MONTH. They are
            // captured only while startYear is still 0.
            firstYear = (calendar = Calendar.getInstance(TimeZone.getDefault())).get(1);
            firstMonth = calendar.get(2);
            firstDay = calendar.get(5);
        }

        checkDateStatus();
        checksum = FixedMath.readLongBE(saveData, 681);
        playStartMillis = System.currentTimeMillis();
        loadNameFromSave();

        try{
            loadResource(138);
            loadResource(2);
        } catch (Exception e){
        }

        cursorFrame = 1;
        requestState(0);
        applyPendingAction();
        // The loop runs until canvasReady is cleared, then the MIDlet is torn down.
        canvasReady = true;

        // main loop, paced to at least 50 ms per frame
        while(canvasReady){
            try{
                frameStartTime = System.currentTimeMillis();
                this.repaint();
                this.serviceRepaints();
                // Yields even when a frame is already slower than 50 ms.
                Thread.sleep(1L);
                // A frame that finishes in under 50 ms sleeps the rest and counts as exactly 50
                // ms. For example, a 20 ms frame sleeps 30 ms, so frameDelta is 50. Slower frames
                // keep their measured time.
                if((frameDelta = System.currentTimeMillis() - frameStartTime) < 50L){
                    Thread.sleep(Math.min(50L, 50L - frameDelta));
                    frameDelta = 50L;
                }
            } catch (Exception e){
            }

            // animTime stays within 0..1000 ms; it resets to 0 once it exceeds a second.
            if((animTime += frameDelta) > 1000L){
                animTime = 0L;
            }
        }

        Display.getDisplay(engine).setCurrent(null);
        engine.destroyApp(true);
        engine.notifyDestroyed();
        engine = null;
    }

    private static void markReady(){
        finished = true;
    }

    private static boolean isSpecialScreen(){
        switch(screenId){
            case 25:
            case 44:
            case 45:
            case 47:
            case 48:
            case 49:
            case 52:
            case 54:
            case 55:
            case 56:
            case 57:
            case 58:
            case 59:
            case 69:
            case 71:
                return true;
            default:
                return false;
        }
    }

    private static boolean canContinue(){
        return isSpecialScreen() && cameraOffset > -300 && requestKind != 0;
    }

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
                stateFrames[stackTop]++;
                // The result is discarded; only the call itself, made once per frame, matters
                // here.
                FixedMath.randomRange(0, 10000);
                if (idleTicks2 == 0)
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
                // Slides the overlay back in by 70 per frame when levelData is set and requestKind is
                // 0, or on a special screen. From -300 that gives -230, -160, -90, -20, then 0
                // after clamping, so five frames. Reaching 0 also resets the overlay cursor and
                // scroll. closingOverlay remembers the first case so this frame's screen update
                // still runs.
                if (((closingOverlay = ((levelData != null && requestKind == 0
                        && cameraOffset < 0) ? 1 : 0)
                ) != 0)
                        || (isSpecialScreen() && cameraOffset < 0
                        && requestKind == 0)) {
                    cameraOffset += 70;
                    if (cameraOffset > 0) {
                        cameraOffset = 0;
                        currentRound = 0;
                        scrollOffset = 0;
                    }
                }
                // Taken before the update, so it names the screen the frame started on even when
                // the update queues another.
                activeState = screenId;
                // Breaking out of this block skips only the screen update and applyCheatCode.
                // Rendering, the pause button and the overlay code below still run.
                update: {
                    // While the overlay is shown the current screen is frozen, except in a frame
                    // where it is closing.
                    if (!hasMenuFocus || closingOverlay != 0) {
                        // The gate covers every screen except 0, 7, 10, 11, 12, 13 and 25, which
                        // keep running while its conditions are open.
                        if (busy && screenId != 10 && screenId != 7 && screenId != 11
                                && screenId != 12 && screenId != 13 && screenId != 25 && screenId != 0) {
                            // No gated screen updates until the mask 1040 is pressed.
                            // refreshPieces runs every frame for 2000 ms after lastPressMillis,
                            // and once more on confirm. needsLayout2 makes the next screen rebuild
                            // its buttons.
                            if (!carLaunched) {
                                if (System.currentTimeMillis() - lastPressMillis < 2000L)
                                    refreshPieces();
                                if (checkKeyPressed(1040)) {
                                    carLaunched = true;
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
                                if (!finished2 && (gameMode2 == 0 || gameMode2 == 2 || gameMode2 == 3)) {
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
                        if (busy && fadingTrack >= 0 && !isMusicPlaying()) {
                            fadingTrack = -1;
                            volumeControl.setLevel(100);
                        }
                        switch (screenId) {
                            case 0:
                                updateCountdownFrame();
                                break;
                            case 1:
                                if (stateFrames[stackTop] >= 50)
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
                                colorIndex3 = 0;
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
                                if (pendingEvent != null && pendingEvent.tag < 201)
                                    flagA = pendingEvent.enabled;
                                if (flagA) {
                                    copyLevelTable(itemSlots, layoutSizes);
                                    if (pendingEvent != null && pendingEvent.tag < 201) {
                                        if (selectedIndex != pendingEvent.tag
                                                || blinkVisible)
                                            playSoundIfEnabled(18);
                                        selectedIndex = pendingEvent.tag;
                                    }
                                    int edge;
                                    // navigateList returns 1 or -1 when a move runs past an end of
                                    // the list. Focus then passes to the other list, and slot 9 of
                                    // both layout arrays is rewritten.
                                    if ((edge = handleNavigation()) == 1) {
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
                                        if (blinkVisible) {
                                            itemSlots[selectedIndex][8] = 0;
                                            itemSlots[selectedIndex][11] = 4096;
                                        }
                                        if (pendingEvent != null
                                                && pendingEvent.tag < 201) {
                                            blinkVisible = false;
                                            itemSlots[selectedIndex][8] = 9;
                                            itemSlots[selectedIndex][11] = 4103;
                                        } else if (!blinkVisible) {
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
                                    if (((!blinkVisible && checkKeyPressed(1040)
                                            && isUnlocked(selectedIndex)))
                                            || (actionPending && pendingEvent != null
                                            && pendingEvent.tag < 201 && isUnlocked(selectedIndex)
                                    )) {
                                        resetScreen();
                                        // New game: resumeGame is cleared and mode 1 is set. When
                                        // isLocked holds, entry 105 opens instead of screen 41.
                                        if (selectedIndex == 0) {
                                            needsRedraw2 = false;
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
                                    if (pendingEvent != null && pendingEvent.tag < 201) {
                                        if (selectedIndex != pendingEvent.tag
                                                || blinkVisible)
                                            playSoundIfEnabled(18);
                                        selectedIndex = pendingEvent.tag;
                                    }
                                    int edge;
                                    if ((edge = handleNavigation()) == 1) {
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
                                                && blinkVisible) {
                                            mainButtons[selectedIndex][8] = 0;
                                            if (mainButtons[selectedIndex][2] != 0)
                                                mainButtons[selectedIndex][11] = 4096;
                                        }
                                        if (pendingEvent != null
                                                && pendingEvent.tag < 201) {
                                            blinkVisible = false;
                                            mainButtons[selectedIndex][8] = 9;
                                            if (mainButtons[selectedIndex][2] != 0)
                                                mainButtons[selectedIndex][11] = 4103;
                                        } else if (!blinkVisible) {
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
                                    if ((!blinkVisible && checkKeyPressed(1040)
                                            && isUnlocked(selectedIndex)) ||
                                            (actionPending && pendingEvent != null
                                                    && pendingEvent.tag < 201 &&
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
                                        && pendingEvent.tag == 202)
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
                                copyLevelTable(gameMenuItems, doorIds);
                                handleNavigation();
                                int locked;
                                if ((locked = (!isUnlocked(selectedIndex) ? 1 : 0)) == 0) {
                                    // menuTable rows hold two values per entry, and the odd one is
                                    // the level, so entry 3 reads column 7. The panel id is 465
                                    // plus that level.
                                    currentLevel = menuTable[colorIndex3][(selectedIndex << 1) + 1];
                                    showPanel(((465 + menuTable[colorIndex3][(selectedIndex << 1) + 1]
                                    )), 0, 0);
                                } else
                                    showPanel(235, 0, 0);
                                if (canConfirm()
                                        || (pendingEvent != null && pendingEvent.tag == 207 && locked == 0)) {
                                    pendingEvent = null;
                                    markReady();
                                }
                                if (checkKeyPressed(131072) || (actionPending
                                        && pendingEvent != null
                                        && pendingEvent.tag == 202)
                                ) {
                                    actionPending = false;
                                    pendingEvent = null;
                                    requestPop();
                                }
                                break;
                            }
                            case 5: {
                                resetHudLevel();
                                copyLevelTable(edgeTable, flagOffsets);
                                handleNavigation();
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
                                        && pendingEvent.tag == 207)) {
                                    pendingEvent = null;
                                    colorIndex3 = selectedIndex;
                                    queueState(4);
                                    // Screen 4 starts at its first row each time a category is
                                    // chosen.
                                    doorIds[9] = 0;
                                }
                                if (checkKeyPressed(131072) || (actionPending
                                        && pendingEvent != null
                                        && pendingEvent.tag == 202)
                                ) {
                                    actionPending = false;
                                    pendingEvent = null;
                                    resetScreen();
                                    requestPop();
                                }
                                break;
                            }
                            case 6: {
                                copyLevelTable(itemTableB, keyIds);
                                handleNavigation();
                                showPanel(236, 0, 0);
                                // Updated every frame, so the value in force when confirm is
                                // accepted is the highlighted row. Screen 12 uses it as the save
                                // slot.
                                answerSlot = selectedIndex;
                                if (canConfirm() || (pendingEvent != null
                                        && pendingEvent.tag == 207)) {
                                    pendingEvent = null;
                                    resetScreen();
                                    markReady();
                                }
                                if (checkKeyPressed(131072) || (actionPending
                                        && pendingEvent != null
                                        && pendingEvent.tag == 202)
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
                                selectedIndex3 = FixedMath.stepToward(selectedIndex3,
                                        0x32, 255);
                                tickTimers();
                                if (phase == 2 && isTimerExpired(0)) {
                                    phase = 0;
                                    beginRound();
                                    startTimer(0, memorizeTime);
                                    selectedIndex3 = 0;
                                }
                                if (phase == 0) {
                                    if (isTimerExpired(0)) {
                                        ObjectPool group = spriteGroup;
                                        for (int tile = 0; tile < group.active.size(); tile++) {
                                            ((Actor) group.active
                                                    .elementAt(tile)).active = false;
                                        }

                                        phase = 1;
                                        resetTimer();
                                        if (pendingEvent != null
                                                && pendingEvent.tag != 201)
                                            pendingEvent = null;
                                    }
                                } else if (phase == 1) {
                                    updateTimer();
                                    if (pendingEvent != null
                                            && pendingEvent.tag < 201) {
                                        // Touch ids are row-major: with gridWidth 4, id 9 is
                                        // column 1, row 2.
                                        cursorCol = pendingEvent.tag % gridWidth;
                                        cursorRow = pendingEvent.tag / gridWidth;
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
                                            && pendingEvent.tag != 201)) {
                                        pendingEvent = null;
                                        // Only a hidden tile can be picked; confirming a shown one
                                        // does nothing.
                                        if (!buttonGrid[cursorCol][cursorRow].active) {
                                            phase = 3;
                                            resetStateCount();
                                        }
                                    }
                                }
                                // Waits for currentStateCount() to reach 4 before judging. A
                                // matching hidden tile counts toward pressedKey, and reaching it
                                // wins; otherwise stateFrames is set to 30 and input resumes. A
                                // wrong tile starts the 2000 ms timer 1 and phase 4. The picked
                                // tile is shown in every case.
                                if (phase == 3 && currentStateCount() >= 4) {
                                    Actor picked = buttonGrid[cursorCol][cursorRow];
                                    if (picked.animation == targetColor) {
                                        if (!picked.active) {
                                            if (++hintCount >= pressedKey)
                                                result = 1;
                                            else {
                                                stateFrames[stackTop] = 30;
                                                phase = 1;
                                            }
                                        }
                                    } else {
                                        resetStateCount();
                                        phase = 4;
                                        startTimer(1, 2000);
                                    }
                                    picked.active = true;
                                }
                                if (phase == 4 && currentStateCount() >= 4) {
                                    // Shows every tile of the goal type before the loss at the end
                                    // of timer 1.
                                    for (int column = 0; column < gridWidth;
                                         column++) {
                                        for (int row = 0; row < cols;
                                             row++) {
                                            Actor tile = buttonGrid[column][row];
                                            if (tile.animation == targetColor)
                                                tile.active = true;
                                        }
                                    }
                                    tickTimers();
                                    if (isTimerExpired(1))
                                        result = -1;
                                }
                                spriteGroup.expireItems();
                                dialog.expireItems();
                                // Any nonzero result pushes screen 11, which shows it and later
                                // clears it.
                                if (result != 0)
                                    queueState(11);
                                // Running out of time resets the sprites before screen 12 takes
                                // over.
                                if (checkTimeout()) {
                                    spriteGroup.recycleAll();
                                    queueState(12);
                                }
                                break;
                            }
                            case 9: {
                                if (needsLayout2)
                                    drawQueue();
                                if (checkTimeout()) queueState(12);
                                if (needsReload) {
                                    prepareRound();
                                    startRound();
                                    drawQueue();
                                    hudList.recycleAll();
                                    needsReload = false;
                                }
                                // Screen 9: pieces are picked until their values add up exactly to
                                // pendingInit. moveLog[0] stores the picked sprites' states and
                                // moveLog[1] their values. Each write to moveLog[1] is followed by
                                // -1 as an end mark.
                                switch (phase) {
                                    case 2: {
                                        updateTimer();
                                        hudList.expireItems();
                                        if (pendingEvent != null
                                                && pendingEvent.tag < 201)
                                            cursorIndex = pendingEvent.tag;
                                        // Precondition: at least one slot has slotTaken 0, since
                                        // the search stops only on an untaken slot. The step right
                                        // below has the same rule.
                                        if (checkKeyRepeat(516)) {
                                            do
                                                cursorIndex = (cursorIndex + valueCount
                                                        - 1) % valueCount;
                                            while (slotTaken[cursorIndex] == 1);
                                            break;
                                        }
                                        if (checkKeyRepeat(2049)) {
                                            do
                                                cursorIndex = (cursorIndex + 1)
                                                        % valueCount;
                                            while (slotTaken[cursorIndex]
                                                    == 1);
                                            break;
                                        }
                                        // Proceeds only on confirm, or on a touch action that is
                                        // not the pause button, and only for a slot not yet taken.
                                        if ((!checkKeyPressed(1040)
                                                && (!actionPending
                                                || pendingEvent == null
                                                || pendingEvent.tag == 201))
                                                || slotTaken[cursorIndex] != 0)
                                            break;
                                        removeButtonsOfKind(cursorIndex);
                                        actionPending = false;
                                        pendingEvent = null;
                                        playSoundIfEnabled(25);
                                        slotTaken[cursorIndex] = 1;
                                        for (int tile = 0;
                                             tile < spriteGroup.active.size();
                                             tile++) {
                                            Actor piece = (Actor) spriteGroup.active
                                                    .elementAt(tile);
                                            // Every sprite whose index matches the slot is added
                                            // to answerTiles. moveLog[0] keeps the state of the
                                            // last one.
                                            if (piece.counter == findSlotIndex()) {
                                                moveLog[0][nextSlot]
                                                        = piece.side;
                                                answerTiles.addElement
                                                        (piece);
                                            }
                                        }
                                        int value = termValues[slotToValue[findSlotIndex()]];
                                        moveLog[1][nextSlot] = value;
                                        nextSlot++;
                                        // Example: with target 10 and picks 3 and 4, stepCounter
                                        // is 7. A pick of 3 wins, 5 loses at once, and 2 continues
                                        // only if the unused values can still make up the rest.
                                        if ((stepCounter += value) == targetSum) {
                                            queueState(11);
                                            setResult(1);
                                        } else {
                                            if (stepCounter > targetSum) {
                                                queueState(11);
                                                setResult(-1);
                                                moveLog[1][nextSlot] = -1;
                                                cellState[findSlotIndex()] = 1;
                                                break;
                                            }
                                            boolean unreachable;
                                            if (stepCounter > targetSum)
                                                unreachable = true;
                                            else {
                                                // The array is sized pieceCount - nextSlot, so the
                                                // number of qualifying slots must not exceed that.
                                                int[] remaining = new int
                                                        [valueCount - nextSlot];
                                                int count = 0;
                                                for (int slot = 0;
                                                     slot < slotToValue.length;
                                                     slot++) {
                                                    if (slotToValue[slot] >= 0
                                                            && cellState[slot] == 0
                                                            && slot != findSlotIndex()) {
                                                        remaining[count]
                                                                = termValues[slotToValue[slot]];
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
                                // currentStateCount() is 2 in stage 0, or 12 in stages 1 and 2.
                                // Sound 21 fires at 13 in stage 3.
                                if ((currentStateCount() == 2 && hintCode == 0)
                                        || (currentStateCount() == 12
                                        && 1 == hintCode) ||
                                        (currentStateCount() == 12
                                                && 2 == hintCode)) {
                                    playSoundIfEnabled(20);
                                    flashing = true;
                                }
                                if (currentStateCount() == 13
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
                                        resetStateCount();
                                    }
                                }
                                break;
                            }
                            case 11: {
                                // Steps down one level so the screen underneath gets its per-frame
                                // visual update, then steps back up. The two changes to stateDepth
                                // must stay paired, or the stack position is lost.
                                stackTop--;
                                screenId = stateStack[stackTop];
                                switch (screenId) {
                                    case 8:
                                        dialog.expireItems();
                                        break;
                                    case 22:
                                        refreshTiles();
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
                                stackTop++;
                                screenId = stateStack[stackTop];
                                if ((timeLeft -= getTimeStep())
                                        <= 0L)
                                    timeLeft = 0L;
                                // Frame 2 for a win, 3 for a loss.
                                frame = result == 1 ? 2 : 3;
                                // After resultDelay the screen pops. Unless a bonus was earned,
                                // result is cleared and needsReload makes the screen below start a
                                // fresh round.
                                if (currentStateCount() >= dayScrollOffset) {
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
                                        if (currentStateCount()
                                                < 40)
                                            refreshPieces();
                                        if (checkKeyPressed(1040)
                                                && (currentStateCount()
                                                >= 40)) {
                                            if (System.currentTimeMillis()
                                                    - lastPressMillis >= 3800L) {
                                                resultPending = true;
                                                writeStat(itemSlot,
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
                                    if (currentStateCount()
                                            >= 60) {
                                        resultPending = true;
                                        writeStat(itemSlot, bonusTime);
                                        requestPop();
                                    }
                                    break;
                                }
                                // Other modes keep the larger bonusTime as the record. Each level
                                // or track has three 16-bit slots in 6 bytes, so answerSlot must
                                // stay within 0–2. Example: levelIndex 2 and slot 1 write at 102 +
                                // 12 + 2 = 116.
                                if (currentStateCount() >= 60) {
                                    resultPending = true;
                                    if (gameMode2 == 0 || gameMode2 == 3) {
                                        int best = readLevelScore(currentLevel,
                                                answerSlot);
                                        if (bonusTime > best) {
                                            FixedMath.writeShortBE(saveData,
                                                    102 + currentLevel * 6
                                                            + (answerSlot << 1),
                                                    bonusTime);
                                        }
                                    } else if (gameMode2 == 2) {
                                        int track = findLevelIndex();
                                        int best = readRank(track,
                                                answerSlot);
                                        if (bonusTime > best) {
                                            FixedMath.writeShortBE(saveData,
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
                                    blinkVisible = true;
                                }
                                copyLevelTable(pauseMenuItems, pauseMenuState);
                                if (pendingEvent != null
                                        && pendingEvent.tag < 201) {
                                    if (selectedIndex != pendingEvent.tag
                                            || blinkVisible)
                                        playSoundIfEnabled(18);
                                    selectedIndex = pendingEvent.tag;
                                }
                                handleNavigation();

                                // Every row is reset to highlightColor first. The selection and
                                // then the disabled style are laid on top in that order, so a
                                // disabled row never looks selected.
                                for (int row = 0;
                                     row < pauseMenuItems.length; row++) {
                                    pauseMenuItems[row][8]
                                            = highlightColor;
                                    pauseMenuItems[row][11]
                                            = 4112 | highlightColor;
                                }

                                if (blinkVisible) {
                                    pauseMenuItems[selectedIndex][8]
                                            = highlightColor;
                                    pauseMenuItems[selectedIndex][11]
                                            = 4112 | highlightColor;
                                }
                                if (pendingEvent != null
                                        || !blinkVisible) {
                                    blinkVisible = false;
                                    pauseMenuItems[selectedIndex][8] = 9;
                                    pauseMenuItems[selectedIndex][11] = 4119;
                                }
                                if (idleTicks != 0) {
                                    if (++idleTicks == 2)
                                        pauseMenuItems[selectedIndex][4] = 3;
                                    if (idleTicks == 4) {
                                        pauseMenuItems[selectedIndex][4] = 0;
                                        idleTicks = 0;
                                    }
                                }
                                if (idleTicks == 0)
                                    idleTicks = 0;
                                if (pauseMenuItems[selectedIndex][1] == 0) {
                                    pauseMenuItems[selectedIndex][8] = 6;
                                    pauseMenuItems[selectedIndex][11] = 4117;
                                }

                                // 263184 is 1040 plus the pause bit 262144, so the pause key also
                                // activates the highlighted row. Any touch action activates it
                                // too.
                                if ((!blinkVisible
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
                                        && pendingEvent.tag == 202)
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
                                    clearPending();
                                if (needsReload) {
                                    prepareRound();
                                    loadLevel2(level);
                                    stopPlayer(9);
                                    needsReload = false;
                                }
                                cardSlots2.update();
                                // Phase 1 waits for countDownValue() to reach blockY.
                                if (phase == 1 && countBelowTarget() >= blockY) {
                                    phase = 3;
                                    levelTimeLeft = FixedMath.randomRange(2000, 4000);
                                    cardSlots2.level = lastTabIndex;
                                }
                                if (phase == 3) {
                                    levelTimeLeft -= frameDelta;
                                    // cellWidth counts the remaining moving spans. Each end of
                                    // phase 3 uses one, and at 0 the animation boxWidth is used
                                    // instead.
                                    if (cellWidth > 0)
                                        cardSlots2.level = animMoving;
                                    else
                                        cardSlots2.level = lastTabIndex;
                                    if (levelTimeLeft <= 0) {
                                        cellWidth--;
                                        phase = 2;
                                        levelTimeLeft = FixedMath.randomRange(2000, 4000);
                                    }
                                }
                                if (phase == 2) {
                                    levelTimeLeft -= frameDelta;
                                    cardSlots2.level = boxHeight;
                                    if (levelTimeLeft <= 0) {
                                        phase = 3;
                                        levelTimeLeft = FixedMath.randomRange(2000, 5000);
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
                                        cardSlots2.side = (cardSlots2.velocity
                                                * 1000 / 500);
                                        int brakeDistance = (cardSlots2.velocity
                                                * 500 / 2 / 1000);
                                        cellHeight = cardSlots2.posY + brakeDistance + 3 * 16384;
                                        cardSlots2.level = 0;
                                    }
                                }
                                if (0x5 == phase) {
                                    int size = spriteGroup.active.size();
                                    for (int tile = 0; tile < size; tile++) {
                                        Actor other = (Actor) spriteGroup.active
                                                .elementAt(tile);
                                        // Sprites whose y is at or beyond that of cardSlots2 stop
                                        // moving for phase 5.
                                        if (other.posY >= cardSlots2.posY) {
                                            other.velocity = 0;
                                        }
                                    }
                                    if (cardSlots2.velocity == 0
                                            || cardSlots2.posY <= cellHeight) {
                                        if (cardSlots2.posY <= cellHeight)
                                            cardSlots2.posY = cellHeight;
                                        messageTimer = countBelowTarget() + 1;
                                        header = strings[508];
                                        queueState(7);
                                    }
                                }
                                if (phase >= 1 && phase <= 3) {
                                    columnWidth -= frameDelta;
                                    if (columnWidth <= 0) {
                                        int size = spriteGroup.active.size();
                                        // Sprites with y below that of cardSlots2 get animMoving
                                        // as their speed, and the rest get animStopped.
                                        phase = 4;
                                        cardSlots2.level = ballRadius;
                                        for (int tile = 0; tile < size; tile++) {
                                            Actor other = (Actor) spriteGroup.active
                                                    .elementAt(tile);
                                            if (other.posY < cardSlots2.posY)
                                                other.velocity = animMoving;
                                            else
                                                other.velocity = boxHeight;
                                        }
                                        levelTimeLeft = 1000;
                                    }
                                }
                                if (phase != 0)
                                    spriteGroup.expireItems();
                                else {
                                    playSoundIfEnabled(27);
                                    levelTimeLeft -= frameDelta;
                                    if (levelTimeLeft > 0)
                                        cardSlots2.posY = 33570816;
                                    if (33570816 - cardSlots2.posY >= 819200)
                                        phase = 1;
                                }
                                // Keeps cardSlots2 at least 40 units from cameraX. The phase 5
                                // clamp runs after it and wins, keeping cameraX within 15 units of
                                // cellHeight.
                                if (cardSlots2.posY - cameraX <= 40 * 16384)
                                    cameraX = cardSlots2.posY - 40 * 16384;
                                if (0x5 == phase
                                        && (cellHeight - cameraX
                                        >= 15 * 16384)) {
                                    cameraX = cellHeight - 15 * 16384;
                                }

                                if (checkTimeout()) {
                                    spriteGroup.recycleAll();
                                    queueState(12);
                                }
                                break;
                            }
                            case 15: {

                                if (checkTimeout())
                                    queueState(12);
                                if (needsReload) {
                                    prepareRound();
                                    dialog.recycleAll();
                                    buildStageItems();
                                    startStage();
                                    needsReload = false;
                                }
                                switch (phase) {
                                    case 2: {

                                        spriteGroup.expireItems();
                                        // Advances only once every sprite sits on its target and
                                        // has index 0 or below.
                                        boolean settled = true;
                                        for (int tile = 0;
                                             tile
                                                     < spriteGroup.active.size();
                                             tile++) {
                                            Actor piece = (Actor)
                                                    spriteGroup.active
                                                            .elementAt(tile);
                                            if ((piece.posX != piece.targetX)
                                                    || (piece.posY
                                                    != piece.targetY)
                                                    || (piece.counter > 0))
                                                settled = false;
                                        }
                                        if (settled) {
                                            phase = 3;
                                            resetTimer();
                                        }

                                        break;
                                    }
                                    case 3:
                                        updateTimer();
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
                                                && pendingEvent.tag != 201) {
                                            if (pendingEvent.tag == 130)
                                                activeIndex = 2;
                                            else if (pendingEvent
                                                    .tag == 8200)
                                                activeIndex = 3;
                                            else if (pendingEvent
                                                    .tag == 516)
                                                activeIndex = 0;
                                            else if (pendingEvent
                                                    .tag == 2049)
                                                activeIndex = 1;
                                            resetScreen();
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
                                            blinkTicks = 0;
                                        }

                                        break;
                                    case 4:
                                        if ((timeLeft -= getTimeStep()) <= 0L)
                                            timeLeft = 0L;
                                        // Frame 15 of phase 4 judges the answer against the
                                        // pairIndex of sprite cursorX6. Frame 30 starts the next
                                        // round.
                                        if (++blinkTicks == 15) {
                                            if (spriteGroup
                                                    .itemAt(cursorX6).partnerIndex
                                                    == activeIndex) result = 1;
                                            else result = -1;
                                            frame = (result == 1 ? 2 : 3);
                                            updateScore();
                                        }
                                        if (blinkTicks >= 30) {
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
                                if (needsLayout2) clearPending();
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
                                        spriteGroup.expireItems();
                                        // An empty group ends the round: finalScore goes to screen
                                        // 7 with a blank header, and phase -1 keeps this branch
                                        // from running again.
                                        if (spriteGroup.active.size() == 0) {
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
                                    baseY2 = FixedMath.stepToward(baseY2, 0x8, 405);
                                    if (baseY2 == 405) {
                                        phase = 1;
                                        resetTimer();
                                    }
                                }
                                if (phase == 1) {
                                    moveTarget();
                                    handleInput2();
                                    updateTimer();
                                }

                                if (checkTimeout())
                                    queueState(12);
                                break;
                            }
                            case 18:
                                updateGame();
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
                                updateMaze();
                                break;
                            case 33:
                                updateSymbolGame();
                                break;
                            case 34:
                                updateWordGame();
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
                                updateConfirmDialog();
                                break;
                            case 47:
                                updateBackScreen();
                                break;
                            case 48:
                                updateStatistics();
                                break;
                            case 49:
                                updateGraphs();
                                break;
                            case 50:
                                updateOptions();
                                break;
                            case 51:
                                updateAudioMenu();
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
                                updatePathGame();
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
                    maybeUpdate();
                // Pause button, only once the gate is confirmed and no result is pending. It is
                // added once per layout pass, except in a frame that changes the screen: that pass is
                // left to the next screen (the number pad builds its keys on it). The key test uses the
                // same bit as pauseKey.
                if (isSpecialLevel() && carLaunched && !resultPending && !finished) {
                    if (needsLayout2 && requestKind == 0) {
                        addButton(0, 585, 70, 55, 201, false);
                        actionPending = false;
                        needsLayout2 = false;
                    }
                    if (checkKeyPressed(262144) || (pendingEvent != null
                            && pendingEvent.tag == 201 && actionPending)) {
                        // Music players are stopped before screen 13 opens; the pause menu
                        // restarts the loop on resume.
                        actionPending = false;
                        stopPlayer(countDown());
                        stopPlayer(32);
                        stopPlayer(31);
                        pendingEvent = null;
                        resetScreen();
                        queueState(13);
                    }
                    drawOptionLabels(409, -1);
                }
                if (finished) {
                    updateMenu3();
                    finished = false;
                }
                // Close the overlay when it is done, otherwise keep sliding it in.
                if (!(hasMenuFocus = (levelData != null
                        && requestKind != 0
                        && cameraOffset > -300
                        && screenId != 53)) && !canContinue()
                        || requestedState == 53) {
                    // levelData is dropped only when requestKind is nonzero.
                    if (requestKind != 0)
                        levelData = null;
                    applyPendingAction();
                } else {
                    cameraOffset -= 70;
                    if (cameraOffset < -300)
                        cameraOffset = -300;
                    scrollDirection = 2;
                    scrollAmount += 32;
                    if (scrollAmount >= 150) {
                        scrollAmount = 150;
                        currentRound = 0;
                        scrollOffset = 0;
                    }
                }
                releaseStaleKeys();
                // Every 30th completed step calls freeMemory, whose result is unused.
                if ((blinkTime += 1L) % 30L == 0L)
                    Runtime.getRuntime().freeMemory();
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            for (int marker = buttons2.size() - 1; marker >= 0; marker--) {
                graphics.setColor(65280);
                buttons2.elementAt(marker);
            }
            gameOverFlag = false;
        }
    }

   // Debug key sequences, typed after '*'
   private static void applyCheatCode() {
      // Pressing the start key always restarts the sequence at "*". Without a leading '*' nothing
      // else is collected.
      if (checkKeyPressed(32768)) {
         statusText = "*";
      }
      if (statusText == null || statusText.length() <= 0 || statusText.charAt(0) != '*') {
         return;
      }
      if (checkKeyPressed(65536)) {
         statusText += "#";
      }
      for (int digit = 0; digit <= 9; ++digit) {
         // Digit d is read from bit d + 5, so 0 is bit value 32 and 9 is 16384.
         if (checkKeyPressed(1 << digit + 5)) {
            statusText += digit;
         }
      }
      if (statusText.equals("*#1397")) {
         resetProgress();
         statusText = "";
      }
      if (statusText.equals("*##1")) {
         cursorX2 = 1;
         result = 1;
         queueState(11);
         statusText = "";
      }
      if (statusText.equals("*##1")) {
         cursorX2 = -1;
         result = -1;
         queueState(11);
         statusText = "";
      }
      if (statusText.equals("*##2")) {
         cursorX2 = -1;
         result = -1;
         queueState(11);
         statusText = "";
      }
      if (statusText.equals("*#363")) {
         bonusTime = 1000;
         timeLeft = 0L;
         statusText = "";
      }
      // An unmatched sequence is dropped once it grows past 8 characters.
      if (statusText.length() > 8) {
         statusText = "";
      }
   }

   private static void maybeUpdate() {
      // Painting is skipped while a session is active and updates are locked, except on screen 25.
      if (busy && resultPending && screenId != 25) {
         return;
      }
      paintScene2();
   }

   private static void updateMenu3() {
      if (busy && screenId != 10 && screenId != 7 && screenId != 11 && screenId != 12 && screenId != 13) {
         if (gameMode2 == 0 || gameMode2 == 2 || gameMode2 == 3) {
            menuState = 2;
            requestState(0);
         } else if (gameMode2 == 1) {
            advanceStage();
         }
      }
      // leaveState runs in every case, whether or not a new state was requested.
      leaveState();
   }

   /**
    * params holds, in order: bufferSize, hudHeight, aspectScale, baseX, baseY, lowThreshold,
    * cacheSize, paused, fadeEdges, selectedIndex, minAlpha, needsRedraw, linearLayout. Flags are
    * true only when equal to 1.
    */
   private static void copyLevelTable(int[][] levels, int[] params) {
      levelData = levels;
      buffer = params;
      bufferSize = params[0];
      hudHeight = params[1];
      aspectScale = params[2];
      baseX = params[3];
      baseY = params[4];
      lowThreshold = params[5];
      cacheSize = params[6];
      // layoutSpan depends on cacheSize and lowThreshold, so it must be recomputed after both are
      // loaded.
      layoutSpan = cacheSize - lowThreshold;
      paused = params[7] == 1;
      fadeEdges = params[8] == 1;
      selectedIndex = params[9];

      minAlpha = params[10];
      needsRedraw = params[11] == 1;
      linearLayout = params[12] == 1;

      firstFrame = true;
   }

   private static void refreshMenu() {
      // Any route state from the previous table is discarded before the route is rebuilt.
      levelIds = new int[20];
      cursorPos = 0;
      selectedIndex = 0;
      scrollOffset = 0;
      currentRound = 0;
      buildVisibleRoute();
   }

   private static void addRouteStep(int index, int offset) {
      // Steps are stored as (row index, offset) pairs at 2 * cursorPos. The 20-int array holds 10
      // steps.
      levelIds[cursorPos << 1] = index;
      levelIds[(cursorPos << 1) + 1] = offset;
      ++cursorPos;
   }

   private static boolean isSlotFree(int offset) {
      return Math.abs(offset) <= 4 * 131072 + bufferSize;
   }

   private static void buildVisibleRoute() {
      if (bufferSize == 0) {
         if (aspectScale == 2) {
            int first = selectedIndex;
            // Steps back to the previous enabled row (column 1 non-zero). If there is none, the
            // pair starts at the selected row itself.
            while (--first >= 0 && levelData[first][1] == 0) {
            }
            if (first < 0) {
               first = selectedIndex;
            }

            int index = first;
            int added = 0;
            int step = hudHeight / aspectScale;
            cursorPos = 0;
            // Collects exactly aspectScale enabled rows from first onward, spaced hudHeight /
            // aspectScale apart, so enough enabled rows must follow first.
            while (added < aspectScale) {
               if (levelData[index][1] != 0) {
                  addRouteStep(index, step * added);
                  ++added;
               }
               ++index;
            }
            return;
         }

         int count = 0;
         for (int index = 0; index < levelData.length; ++index) {
            if (levelData[index][1] != 0) {
               ++count;
            }
         }

         int visible = aspectScale;
         int half = visible >> 1;
         int center = selectedIndex;
         int start = center - half;
         int end;
         // Keeps a window of aspectScale rows centred on selectedIndex and pushes it back inside
         // 0..count-1. Example: visible 5, count 4, centre 3 gives start 1 and end 5, shifted to
         // start 0 and end 3, so span is 4.
         if ((end = center + half) >= count) {
            start += count - 1 - end;
            end = count - 1;
         }

         if (start < 0) {
            end += 0 - start;
            start = 0;
         }

         if (start <= 0) {
            start = 0;
         }

         if (end >= count) {
            end = count - 1;
         }

         int step = hudHeight / visible;
         cursorPos = 0;
         int span = end - start + 1;
         int index = start;
         int added = 0;
         while (added < span) {
            if (levelData[index][1] != 0) {
               addRouteStep(index, step * added);
               ++added;
            }
            ++index;
         }
      } else if (linearLayout) {
         cursorPos = 0;
         for (int index = selectedIndex; index < levelData.length; ++index) {
            addRouteStep(index, (index - selectedIndex) * bufferSize + scrollOffset);
         }
      } else {
         cursorPos = 0;
         addRouteStep(selectedIndex, scrollOffset);

         int step;
         int offset;
         int index;
         // Fills forward offsets while |offset| stays within 524288 + bufferSize, then the loop
         // below fills backward. With bufferSize 262144 and scrollOffset 0 that is offsets 262144,
         // 524288 and 786432 each way, so 1 + 3 + 3 = 7 pairs, or 14 of the 20 ints in levelIds.
         for (step = 1; isSlotFree(offset = step * bufferSize + scrollOffset); ++step) {
            if (needsRedraw) {
               if ((index = selectedIndex + step) < levelData.length) {
                  addRouteStep(index, offset);
               }
            } else if ((index = (selectedIndex + step) % levelData.length) < levelData.length) {
               addRouteStep(index, offset);
            }
         }

         for (step = 1; isSlotFree(offset = -step * bufferSize + scrollOffset); ++step) {
            if (needsRedraw) {
               if ((index = selectedIndex - step) >= 0) {
                  addRouteStep(index, offset);
               }
            } else if ((index = (selectedIndex - step + levelData.length) % levelData.length) >= 0) {
               addRouteStep(index, offset);
            }
         }

      }
   }

   private static void drawBar(int row, int x, int y, int scale, int tint) {
        int pos = 5;
        int count = 0;
        if (fadeEdges) {
            scale = 4096;
        }

        // A row is laid out as column 1 (enabled), column 2 (zero when empty), columns 3-4 (cell
        // x, y), and then groups of four from column 5 that begin with a kind. Kind 0 is skipped,
        // and any other unknown kind ends the row.
        do {
            int kind = levelData[row][pos];
            int isEmpty = levelData[row][2] == 0 ? 1 : 0;
            int cellX = levelData[row][3];
            int cellY = levelData[row][4];
            if (kind == 1 || kind == 2) {
                int spriteId = levelData[row][pos + 1];
                int animId = levelData[row][pos + 2];
                int size = levelData[row][pos + 3];
                pos += 4;
                sprites[spriteId].setScale(scale, scale);
                sprites[spriteId].setPalette(size);
                sprites[spriteId].alpha = tint;
                if (kind == 2) {
                    drawAnimSprite(spriteId, animId, stateFrames[stackTop], x + FixedMath.longToFixed(cellX * scale), y + FixedMath.longToFixed(cellY * scale));
                } else {
                    // When the row is empty, the second group is drawn as sprite 34 frame 20
                    // instead of its own sprite. The first group gets palette 7 unless the table
                    // is itemSlots.
                    if (count == 1 && isEmpty != 0) {
                        sprites[34].setScale(scale, scale);
                        sprites[34].setPalette(size);
                        sprites[34].alpha = tint;
                        drawLayer(34, 20, x + FixedMath.longToFixed(cellX * scale), y + FixedMath.longToFixed(cellY * scale));
                        sprites[34].flags = 0;
                    } else {
                        if (count == 0 && isEmpty != 0 && levelData != itemSlots) {
                            sprites[spriteId].setPalette(7);
                        }

                        drawLayer(spriteId, animId, x + FixedMath.longToFixed(cellX * scale), y + FixedMath.longToFixed(cellY * scale));
                    }

                    if (34 == spriteId && isEmpty == 0) {
                        // Text drawn for sprite 34 uses the bar's scale. bufferSize2 goes back to
                        // 4096 once the scores are drawn.
                        bufferSize2 = scale;
                        if (34 == animId) {
                            int average = averageScore();
                            drawText(replaceToken(strings[1502], "[V]", "" + average), x + FixedMath.longToFixed(cellX * scale) + 82, y + FixedMath.longToFixed(cellY * scale) + 48, 20497, 0);
                            int rank = getRank();
                            if (buttonPressed[0]) {
                                drawLayer(53, rank, x - 10, y);
                            }
                        }

                        int slot;
                        int score;
                        int trend;
                        if (36 == animId) {
                            // saveData[84] holds a count. The newest entry is at 94 + count - 1,
                            // or at 94 when the count is 0, and in that case "?" is shown instead.
                            if ((slot = saveData[84]) > 0) {
                                slot = saveData[84] - 1;
                            }

                            score = saveData[slot + 94];
                            if (saveData[84] == 0) {
                                drawText("?", x + FixedMath.longToFixed(cellX * scale) + 82, y + FixedMath.longToFixed(cellY * scale) + 48, 20497, 0);
                            } else {
                                drawText(score + "&", x + FixedMath.longToFixed(cellX * scale) + 82, y + FixedMath.longToFixed(cellY * scale) + 48, 20497, 0);
                                // Trend frame 4 means equal to saveData[396], 6 means lower and 5
                                // means higher.
                                trend = 4;
                                if (score < saveData[396]) {
                                    trend = 6;
                                }

                                if (score > saveData[396]) {
                                    trend = 5;
                                }

                                if (buttonPressed[1]) {
                                    drawLayer(53, trend, x - 10, y);
                                }
                            }
                        }

                        if (38 == animId) {
                            if ((slot = saveData[85]) > 0) {
                                slot = saveData[85] - 1;
                            }

                            score = saveData[slot + 86];
                            if (saveData[85] == 0) {
                                drawText("?", x + FixedMath.longToFixed(cellX * scale) + 82, y + FixedMath.longToFixed(cellY * scale) + 48, 20497, 0);
                            } else {
                                trend = 4;
                                if (score < saveData[397]) {
                                    trend = 6;
                                }

                                if (score > saveData[397]) {
                                    trend = 5;
                                }

                                if (buttonPressed[2]) {
                                    drawLayer(53, trend, x - 10, y);
                                }

                                drawText(score + "", x + FixedMath.longToFixed(cellX * scale) + 82, y + FixedMath.longToFixed(cellY * scale) + 48, 20497, 0);
                            }
                        }

                        bufferSize2 = 4096;
                    }
                }

                // Sprite state is reset after every group so the next group or caller starts from
                // flags 0 and alpha 255.
                sprites[spriteId].flags = 0;
                sprites[spriteId].resetScale();
                sprites[spriteId].alpha = 255;
            } else if (kind == 3) {
                int textId = levelData[row][pos + 1];
                int color = levelData[row][pos + 2];
                int rowY = levelData[row][4];
                int offY = levelData[row][pos + 3];
                pos += 4;

                // Story mode on screen 41 shows other labels for these entries
                if (screenId == 41 && gameMode2 == 1) {
                    if (textId == 38) {
                        textId = 1424;
                    } else if (textId == 70) {
                        textId = 1425;
                    } else if (textId == 71) {
                        textId = 1426;
                    }
                }

                sprites[1].alpha = tint;
                String label;
                // Text ids 49 to 51 show a per-level value, indexed 0 to 2, from the score table
                // in modes 0 and 3 and from the rank table in mode 2. In any other mode they show
                // "-1".
                if (textId >= 49 && textId <= 51) {
                    label = "-1";
                    if (gameMode2 == 0 || gameMode2 == 3) {
                        label = strings[textId] + "   |5" + readLevelScore(currentLevel, textId - 49);
                    } else if (gameMode2 == 2) {
                        label = strings[textId] + "   |5" + readRank(findLevelIndex(), textId - 49);
                    }

                    if (screenId == 6) {
                        drawText(label, x + 85 + FixedMath.longToFixed(cellX * scale), y + 96 + FixedMath.longToFixed(rowY * scale), color, 0);
                    } else {
                        drawText(label, x, y + offY + rowY, color, 0);
                    }
                } else {
                    label = strings[textId] + " ";
                    if (textId == 272) {
                        label = label + strings[soundFxEnabled ? 276 : 277];
                    }

                    if (textId == 271) {
                        label = label + strings[isWaiting ? 276 : 277];
                    }

                    if (menuState == 4) {
                        drawText(label, x, y + offY + rowY, color, 0);
                    } else if (screenId == 5 || screenId == 42 || screenId == 43 || screenId == 46 || screenId == 4 || screenId == 41) {
                        drawText(label, x + 85 + FixedMath.longToFixed(cellX * scale), y + 96 + FixedMath.longToFixed(rowY * scale), color, 0);
                    } else {
                        drawText(label, x + labelOffset, y + offY + rowY, color, 0);
                    }
                }

                sprites[1].alpha = 255;
                // Empty rows get a marker drawn right after the measured label.
                if (levelData[row][2] == 0) {
                    drawLayer(57, 56, textWidth2 + x, y);
                }

                if (textId == 40 && saveData[690] == 0) {
                    int arrowX = 200 + cameraOffset;
                    drawAnimSprite(58, 7, stateFrames[stackTop], arrowX, y);
                }
            } else {
                if (kind != 0) {
                    return;
                }

                pos += 4;
            }

            ++count;
        } while (pos <= levelData[row].length - 1);

    }

   private static void drawRouteSprites() {
      if (bufferSize == 0) {
         buildVisibleRoute();
         // Slots are drawn from last to first, so slot 0 (the selected row, or the topmost visible
         // one) is painted last and ends up on top.
         for (int slot = cursorPos - 1; slot >= 0; --slot) {
            int row = levelIds[slot << 1];
            int rowY = baseY + levelIds[(slot << 1) + 1];
            int rowX = baseX;
            int scale = 4096;
            boolean selected = scrollOffset == 0 && row == selectedIndex;
            // Only the selected, settled row pulses around 4352. Every other row keeps scale 4096.
            if (selected && firstFrame) {
               scale = 4352 + FixedMath.longToFixed(FixedMath.cosFixed(262144 * stateFrames[stackTop]) << 8);
            }

            if (scale > 0) {
               drawBar(row, rowX + cameraOffset, rowY + slot * 10, scale, 255);
            }
         }
      } else if (linearLayout) {
         buildVisibleRoute();
         for (int slot = cursorPos - 1; slot >= 0; --slot) {
            int row = levelIds[slot << 1];
            int offset = levelIds[(slot << 1) + 1];
            int total = levelData.length * bufferSize;
            // Rows move up as their offset grows. total is the offset span of the whole table, so
            // the last row sits hudHeight above baseY.
            int rowY = baseY - offset * hudHeight / total;
            int depth = aspectScale * hudHeight >> 12;
            int rowX = baseX + offset * depth / total;
            int alpha = 255;
            if (fadeEdges) {
               alpha = minAlpha + (524288 - Math.abs(offset)) * (255 - minAlpha) / 524288;
            }

            int ratio = FixedMath.fixedDiv(total - offset, total);
            // With the default values layoutSpan is 4096 - 2457 = 1639, so scale runs from
            // lowThreshold at the far end to cacheSize at the selected row.
            int scale = lowThreshold + ratio * layoutSpan / 4096;
            if (paused) {
               rowX = 360 - rowX;
            }

            int bob = 0;
            boolean selected = scrollOffset == 0 && slot == 0;
            if (selected) {
               scale = 4352 + FixedMath.longToFixed(FixedMath.cosFixed(174762 * stateFrames[stackTop]) << 8);
               if (fadeEdges) {
                  bob = FixedMath.longToFixed(FixedMath.sinFixed(87381 * stateFrames[stackTop]) << 3);
               }
            }

            if (scale > 0 && alpha >= 0) {
               drawBar(row, rowX + bob, rowY, scale, alpha);
            }
         }
      } else {
         buildVisibleRoute();
         for (int slot = cursorPos - 1; slot >= 0; --slot) {
            int row = levelIds[slot << 1];
            int offset = levelIds[(slot << 1) + 1];
            int clamped = offset;
            // Offsets between one and two half-spans (524288 to 1048576) are pinned to ±524288 for
            // the y position, so outer rows stack at the edge.
            if (offset > 524288 && offset < 1048576) {
               clamped = 524288;
            }

            if (offset < -524288 && offset > -1048576) {
               clamped = -524288;
            }

            int rowY = baseY + clamped * hudHeight / 524288;
            int wave = FixedMath.cosFixed(offset);
            int depth = aspectScale * hudHeight >> 12;
            int shift = (524288 - Math.abs(offset)) * depth / 524288;
            int rowX = baseX + shift;
            int alpha = 255;
            if (screenId != 5) {
               // Alpha falls linearly from 255 at offset 0 to minAlpha at |offset| 524288. Screen
               // 5 keeps every row fully opaque.
               alpha = minAlpha + (524288 - Math.abs(offset)) * (255 - minAlpha) / 524288;
            }

            int scale = lowThreshold + FixedMath.longToFixed(wave * layoutSpan);
            if (paused) {
               // paused mirrors the x position about 360.
               rowX = 360 - rowX;
            }

            int bob = 0;
            boolean selected = scrollOffset == 0 && slot == 0;
            if (selected) {
               scale = 4352 + FixedMath.longToFixed(FixedMath.cosFixed(262144 * stateFrames[stackTop]) << 8);
               if (fadeEdges) {
                  bob = FixedMath.longToFixed(FixedMath.sinFixed(131072 * stateFrames[stackTop]) << 3);
               }
            }

            if (scale > 0 && alpha >= 0) {
               int drawX = rowX + cameraOffset;
               // Rows scaled at 3615 or below are drawn at 4000.
               if (scale <= 3615) {
                  scale = 4000;
               }

               if (selectedIndex > 0) {
                  drawAnimSprite(58, 0, stateFrames[stackTop], 17, 175);
               }

               if (selectedIndex < levelData.length - 1) {
                  drawAnimSprite(58, 1, stateFrames[stackTop], 17, 230);
               }

               drawBar(row, drawX + bob, rowY, scale, alpha);
            }
         }

      }
   }

   private static int handleNavigation() {
      // All navigation input is ignored while cameraOffset is negative and requestKind is 0.
      boolean blocked = levelData != null && requestKind == 0 && cameraOffset < 0;
      if (blocked) {
         return 0;
      }
      int wrapped = 0;
      if (bufferSize == 0) {
         int wrap = 0;
         if (checkKeyRepeat(8200) && !blinkVisible) {
            // At either end the selection jumps straight to row 0 or the last row and reports the
            // wrap through the return value (1 or -1). Moves in between skip rows whose column 1
            // is 0.
            if (selectedIndex >= levelData.length - 1) {
               wrap = 1;
               selectedIndex = 0;
               playSoundIfEnabled(18);
            } else {
               do {
                  selectedIndex = (selectedIndex + 1) % levelData.length;
               } while (levelData[selectedIndex][1] == 0);
               playSoundIfEnabled(18);
            }

            idleTicks = 1;
         }

         if (checkKeyRepeat(130) && !blinkVisible) {
            if (selectedIndex <= 0) {
               wrap = -1;
               selectedIndex = levelData.length - 1;
               playSoundIfEnabled(18);
            } else {
               do {
                  selectedIndex = (selectedIndex - 1 + levelData.length) % levelData.length;
               } while (levelData[selectedIndex][1] == 0);
               playSoundIfEnabled(18);
            }

            idleTicks = 1;
         }

         // The selection is written back into the params array, so a later copyLevelTable with the
         // same array restores it through params[9].
         buffer[9] = selectedIndex;
         if (checkKeyPressed(263184) && levelData[selectedIndex][2] != 0 && (levelData != optionItems || selectedIndex != 0 || isWaiting) && (levelData != audioItems || selectedIndex != 0 || isWaiting)
               || fireHeld && pendingEvent != null && pendingEvent.tag < 202 && actionPending) {
            if (screenId != 51) {
               playSoundIfEnabled(24);
            }

            fireHeld = false;
         }

         return wrap;
      }

      if (currentRound == 0) {
         if (checkKeyRepeat(8200) || pendingEvent != null && pendingEvent.tag == 204) {
            pendingEvent = null;
            actionPending = false;
            downHeld = false;
            currentRound = 1;
            // When needsRedraw is set the list does not wrap: pressing past an end plays sound 19
            // and cancels the scroll.
            if (needsRedraw && selectedIndex >= levelData.length - 1) {
               currentRound = 0;
               playSoundIfEnabled(19);
            } else {
               playSoundIfEnabled(18);
            }
         }

         if (checkKeyRepeat(130) || pendingEvent != null && pendingEvent.tag == 203) {
            pendingEvent = null;
            actionPending = false;
            exitRequested2 = false;
            currentRound = -1;
            if (needsRedraw && selectedIndex <= 0) {
               currentRound = 0;
               playSoundIfEnabled(19);
            } else {
               playSoundIfEnabled(18);
            }
         }
      }

      // Each call moves scrollOffset by 58254 against the direction. With bufferSize 262144 the
      // selection commits on the fifth call (5 × 58254 = 291270), after which the offset resets to
      // 0.
      if (currentRound != 0 && Math.abs(scrollOffset -= 58254 * currentRound) >= bufferSize) {
         scrollOffset = 0;
         resetStateCount();
         if (currentRound == 1) {
            if (selectedIndex >= levelData.length - 1) {
               wrapped = 1;
            }

            if (needsRedraw) {
               selectedIndex = Math.min(selectedIndex + 1, levelData.length - 1);
            } else {
               selectedIndex = (selectedIndex + 1) % levelData.length;
            }
         } else {
            if (selectedIndex <= 0) {
               wrapped = -1;
            }

            if (needsRedraw) {
               selectedIndex = Math.max(selectedIndex - 1, 0);
            } else {
               selectedIndex = (selectedIndex - 1 + levelData.length) % levelData.length;
            }
         }

         buffer[9] = selectedIndex;
         currentRound = 0;
         refreshPieces();
      }

      if (checkKeyPressed(263184) && levelData[selectedIndex][2] != 0
            || fireHeld && levelData[selectedIndex][2] != 0 && pendingEvent != null && pendingEvent.tag == 207) {
         fireHeld = false;
         playSoundIfEnabled(24);
      }

      return wrapped;
   }

   private static int getPressedKeyIndex() {
      // 32736 is bits 5 to 14 together, the same digit bits as in applyCheatCode. The lowest set
      // digit wins, and -1 means no digit key is pressed.
      if (checkKeyPressed(32736)) {
         if (checkKeyPressed(32)) {
            return 0;
         }

         if (checkKeyPressed(64)) {
            return 1;
         }

         if (checkKeyPressed(128)) {
            return 2;
         }

         if (checkKeyPressed(256)) {
            return 3;
         }

         if (checkKeyPressed(512)) {
            return 4;
         }

         if (checkKeyPressed(1024)) {
            return 5;
         }

         if (checkKeyPressed(2048)) {
            return 6;
         }

         if (checkKeyPressed(4096)) {
            return 7;
         }

         if (checkKeyPressed(8192)) {
            return 8;
         }

         if (checkKeyPressed(16384)) {
            return 9;
         }
      }

      return -1;
   }

   private static long updateTimeLeft() {
      // Clamped at 0 so callers never see a negative time limit.
      if ((timeLimit -= frameDelta) <= 0L) {
         timeLimit = 0L;
      }

      return timeLimit;
   }

   private static long getTimeStep() {
      long step;
      // Frames longer than 50 ms count as 50 ms, so a stall drains at most 50 ms from the
      // countdown.
      if (frameDelta < 50L) {
         step = frameDelta;
      } else if (frameDelta < 100L) {
         step = 50L;
      } else {
         step = 50L;
      }

      return step;
   }

   private static void updateCountdown() {
      timeLeft -= getTimeStep();
      // The cue is requested on every frame while 5 to 15 seconds remain.
      if ((requestKind == 0 || requestedState != 13) && timeLeft >= 5000L && timeLeft < 15000L) {
         playMusicCue(32, 1);
      }

   }

   private static boolean checkTimeout() {
      if (isLocked() && gameMode2 == 1) {
         return false;
      } else {
         boolean timedOut = false;
         updateCountdown();
         // The countdown is clamped at 0 before player 31 is stopped and the timeout is reported.
         if (timeLeft <= 0L) {
            timeLeft = 0L;
            stopPlayer(31);
            timedOut = true;
         }

         return timedOut;
      }
   }

   private static int keyToSlot(int key) {
      // Mapping: 2 → 0, 3/4 → 1, 5/6 → 2, 7/8 → 3, 9 → 4, 10 → 2, and anything else → 0.
      if (key == 2) {
         return 0;
      } else if (key != 3 && key != 4) {
         if (key != 5 && key != 6) {
            if (key != 7 && key != 8) {
               return key == 9 ? 4 : (key == 10 ? 2 : 0);
            } else {
               return 3;
            }
         } else {
            return 2;
         }
      } else {
         return 1;
      }
   }

   private static void drawTimerHud(int x, int y) {
      if (isLocked() && gameMode2 == 1) {
         return;
      }
      // Blinks faster as the remaining time runs out
      if (timeLeft > 10000L || timeLeft > 5000L && timeLeft <= 10000L && blinkTime % 20L < 10L || timeLeft < 5000L && blinkTime % 10L < 5L) {
         sprites[18].paintFrame(graphics, 0, 300, 0, 0);
         drawText((timeLeft / 1000L) + "", 327, 18, 24, 0);
      }

   }

   private static void drawSelectionLabel() {
      drawText(strings[0 + currentLevel], 7, 12, 0 + highlightColor, 0);
      // textWidth is set by the measureTextWidth call just above, so that call must come first.
      // The frame's x then lines up 10 pixels past the end of the label.
      int width = textWidth2;
      sprites[16].setPalette(highlightColor);
      sprites[16].paintFrame(graphics, 1, width + 7 - 360 + 3, 0, 0);
   }

   private static void drawMessageBox(String text, int y, boolean flag) {
      sprites[16].setPalette(highlightColor);
      sprites[16].paintFrame(graphics, 0, 180, y, 0);
      // The box is always drawn, but its text only while active is set.
      if (active) {
         drawText(text, 180, y + 13, 4112 | highlightColor, 0);
      }

   }

    // Draws two centred labels with an optional icon between them; returns (x << 16) + combined text width.
    private static int formatText(String leftText, String rightText, int font, int y, int iconSprite, int iconFrame,
            boolean staticIcon, int gap, int iconOffsetX, int iconOffsetY, boolean drawBackground) {
        sprites[16].setPalette(highlightColor);
        int leftWidth = measureMaxWidth(leftText, 4112);
        int rightWidth = measureMaxWidth(rightText, 4112);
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
                drawAnimSprite(iconSprite, iconFrame, stateFrames[stackTop], iconX + iconOffsetX, y + iconOffsetY);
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
    private static void prepareRound() {
        // A pending adjustment overrides every other rule: 1 raises difficulty by one and any
        // other non-zero value lowers it by one. The result stays within 0..99 and the request is
        // cleared.
        if (cursorX2 != 0) {
            if (cursorX2 == 1) {
                level++;
            } else {
                level--;
            }
            if (level < 0) {
                level = 0;
            }
            if (level > 99) {
                level = 99;
            }
            cursorX2 = 0;
            return;
        }
        // Nothing on this path clamps difficulty to 0..99.
        if (isLocked() && gameMode2 == 1) {
            if (lastOutcome == 1) {
                if (speedGrade == 1) {
                    level += 10;
                } else if (speedGrade == 0) {
                    level += 8;
                } else {
                    level += 5;
                }
            } else {
                // On a loss, difficulty moves halfway back toward previousDifficulty, truncating
                // toward zero: from 50 with a previous value of 40 it becomes 45.
                // previousDifficulty is set to difficulty on every pass through this branch, so
                // this changes something only if difficulty was altered elsewhere in between.
                level = baseX2 + (level - baseX2) / 2;
            }
            baseX2 = level;
            // Once three answers have been counted, right or wrong together, the session moves to
            // state 12, which computes the final mark.
            if (goodAnswers + colEnd >= 3) {
                queueState(12);
                return;
            }
            return;
        }
        maxDifficulty = 99;
        // When gameMode is not 2 the last clause is always true, so this test reduces to gameMode
        // not being 0, 2 or 3. Those three modes take the round-based formula instead.
        if (gameMode2 != 0 && gameMode2 != 2 && gameMode2 != 3 && (gameMode2 != 2 || modeB != 0)) {
            level = levelCount + comboCount;
        } else if ((level = comboCount + answerSlot * 33) < answerSlot * 33) {
            level = answerSlot * 33;
            rawScore = 0;
        }
        if (level < 0) {
            level = 0;
        }
        if (level > maxDifficulty) {
            level = maxDifficulty;
        }
        if (gameMode2 == 1) {
            // This runs after the 0..maxDifficulty clamp, so in mode 1 the window from
            // referenceDifficulty - 10 to referenceDifficulty + 20 has the last word.
            if (level < referenceDifficulty - 10) {
                level = referenceDifficulty - 10;
            }
            if (level > referenceDifficulty + 20) {
                level = referenceDifficulty + 20;
            }
        }
    }

    private static void resetTimer() {
        phaseStartTime = 0L;
    }

    private static void updateTimer() {
        // Time accumulates only while timerRunning is set. resetTimer zeroes the total but leaves
        // the flag alone.
        if (!active) {
            return;
        }
        phaseStartTime += getTimeStep();
    }

    // value * factor / 50, rounded half up
    private static int scaleValue(int value, int factor, int unused) {
        int result = value * factor / 50;
        // The remainder is value * factor modulo 50, so 7 * 11 = 77 gives 1 with remainder 27 and
        // rounds to 2, while 7 * 9 = 63 gives 1 with remainder 13 and stays 1. Java division
        // truncates toward zero, so a negative product never rounds, and the product must fit in
        // an int.
        if (value * factor - result * 50 >= 25) {
            result++;
        }
        return result;
    }

    /**
     * Performs one-time setup for the state just entered. Each case returns when done, and a state
     * with no case does nothing.
     */
    private static void refreshState() {
        switch (screenId) {
            case 0:
                {
                    busy = false;
                    // All session parameters are zeroed first. Then slot 1 records the launch type
                    // and, for launch type 4, slot 3 records the game bit.
                    for (int k = 0; k < flagBits.length; k++) {
                        flagBits[k] = 0;
                    }
                    // The clip starts as the full 360 x 640 screen.
                    clipX = 0;
                    clipY = 0;
                    clipW = 360;
                    clipH2 = 640;
                    int launch = cursorFrame;
                    flagBits[1] = launch;
                    if (cursorFrame == 1) {
                        markFlagBits(new int[]{0});
                        markFlagBits(new int[]{1});
                    }
                    if (cursorFrame == 4) {
                        // % binds tighter than <<, so this is 1 << (pairTable[...] % 32), which
                        // keeps the shift inside an int's 32 bits. Each game's entry is read from
                        // the odd index of its pair in pairTable.
                        int gameBit = 1 << pairTable[(currentLevel << 1) + 1] % 32;
                        flagBits[3] = gameBit;
                        active = false;
                        resetTimer();
                        dragStartX = 0;
                        int language = countDown();
                        try {
                            // A failure while loading the music record is swallowed. The player is
                            // stopped either way.
                            loadResource(language + 103 - 6);
                        } catch (Exception ignored) {}
                        stopPlayer(countDown());
                    }
                    // Launch type 2 loads only resource group 1 and clears sprite slots 19 and 2.
                    if (cursorFrame == 2) {
                        markFlagBits(new int[]{1});
                        sprites[19] = null;
                        sprites[2] = null;
                    }
                    loadCount = 100;
                    loadStage = -2;
                    refreshPieces();
                    clearButtons();
                    addButton(0, 160, 75, 270, 516, false);
                    addButton(180, 160, 75, 270, 2049, false);
                    return;
                }
            case 1:
                return;
            case 2:
                initMenu();
                return;
            case 3:
                playMusicCue(4, 1);
                return;
            case 4:
                // Item k takes entries 3k, 3k + 1 and 3k + 2 of the selected category's layout
                // row, so the row needs three entries per menu item.
                for (int k = 0; k < gameMenuItems.length; k++) {
                    gameMenuItems[k][8] = colorIndex3;
                    gameMenuItems[k][10] = pathData[colorIndex3][k * 3];
                    gameMenuItems[k][11] = pathData[colorIndex3][k * 3 + 1];
                    gameMenuItems[k][14] = pathData[colorIndex3][k * 3 + 2];
                }
                copyLevelTable(gameMenuItems, doorIds);
                refreshMenu();
                currentLevel = 0;
                doorIds[9] = 0;
                // Lock flags cover exactly five items, indexed as selectedCategory * 5 + k.
                // Category 2's items therefore use unlock slots 10 to 14.
                for (int k = 0; k < 5; k++) {
                    gameMenuItems[k][2] = isCompleted(colorIndex3 * 5 + k) ? 1 : 0;
                }
                actionPending = false;
                return;
            case 5:
                copyLevelTable(edgeTable, flagOffsets);
                refreshMenu();
                gameMode2 = 0;
                flagOffsets[9] = 0;
                clearButtons();
                initMenuButtons();
                return;
            case 6:
                {
                    answerSlot = 0;
                    copyLevelTable(itemTableB, keyIds);
                    refreshMenu();
                    int category = colorIndex3;
                    int versusMode = gameMode2 == 2 ? 1 : 0;
                    int freeMode = gameMode2 == 3 ? 1 : 0;
                    // Versus (mode 2) and free (mode 3) menus show categories 5 and 6 instead of
                    // the selected one.
                    if (versusMode != 0) {
                        category = 5;
                    }
                    if (freeMode != 0) {
                        category = 6;
                    }
                    for (int k = 0; k < itemTableB.length; k++) {
                        itemTableB[k][8] = category;
                    }
                    keyIds[9] = 0;
                    computeHudLevel();
                    actionPending = false;
                    return;
                }
            case 7:
                resetCodeEntry();
                return;
            case 8:
                // Entering a play state replaces these pools, and the earlier pool objects are no
                // longer referenced from these fields.
                spriteGroup = new ObjectPool(2, 16, 0);
                dialog = new ObjectPool(1, 16, 1);
                buttonGrid = new Actor[5][6];
                loadBoard(level);
                return;
            case 9:
                confirmed = true;
                levelData2 = (byte[][]) resources[0];
                spriteGroup = new ObjectPool(3, 6, 0);
                startRound();
                drawQueue();
                phase = 2;
                hudList = new ObjectPool(1, 8, 2);
                dayScrollOffset = 30;
                phaseStartTime = 0L;
                answerTiles = new Vector<>();
                return;
            case 10:
                outcomeTimer = 0;
                hintCode = -1;
                gameLost = true;
                refreshPieces();
                sprites[15].setPalette(highlightColor);
                hintCode = 0;
                stopMusic();
                flashing = false;
                return;
            case 11:
                updateScore();
                return;
            case 12:
                {
                    stopPlayer(31);
                    stopPlayer(32);
                    finished2 = false;
                    levelUpSoundPlayed = false;
                    // Testing correctCount first avoids dividing by zero when no answers were
                    // given. 7 right and 3 wrong give 70.
                    if (goodAnswers == 0) {
                        accuracy = 0;
                    } else {
                        accuracy = goodAnswers * 100 / (goodAnswers + colEnd);
                    }
                    if (streak > bestStreak) {
                        bestStreak = streak;
                    }
                    System.out.println("");
                    System.out.println(" = COMPUTE FINAL MARK =================================");
                    printSpeedStats();
                    printCategoryComments();
                    printFinalMark();
                    System.out.println(" ======================================================");
                    System.out.println("");
                    // marks is created on first use with five slots, so sessionSlot must be in
                    // 0..4.
                    if (marks == null) {
                        marks = new byte[5];
                    }
                    marks[itemSlot] = (byte) finalMark;
                    int result;
                    int value = result = bonusTime;
                    int rank = 0;
                    grade = 13;
                    // The checks run from loosest to strictest and each later match overrides the
                    // earlier one, so a lower result ranks higher. Above 1000 stays rank 0 with
                    // frame 13, 350 gives rank 4 with frame 7, and 100 or less gives rank 6 with
                    // frame 3.
                    if (value <= 1000) {
                        rank = 1;
                        grade = 13;
                    }
                    if (value <= 800) {
                        rank = 2;
                        grade = 11;
                    }
                    if (value <= 600) {
                        rank = 3;
                        grade = 9;
                    }
                    if (value <= 400) {
                        rank = 4;
                        grade = 7;
                    }
                    if (value <= 200) {
                        rank = 5;
                        grade = 5;
                    }
                    if (value <= 100) {
                        rank = 6;
                        grade = 3;
                    }
                    int finalRank = rank;
                    if (gameMode2 == 1 && modeB == 0) {
                        if (isLocked()) {
                            // Adaptive sessions add difficulty * 10 / 3 to the skill, for example
                            // 100 at difficulty 30, with no 0..1000 clamp.
                            bonusQueue[colorIndex3] += level * 10 / 3;
                        } else {
                            if (result > 1000) {
                                bonusQueue[colorIndex3] += 60;
                            } else {
                                // The expected result rises with skill: 0 expects 200, 500 expects
                                // 350 and 1000 expects 500. Below expectation the change is
                                // (result - expected) * 30 / expected, reaching -30 at a result of
                                // 0. Above it the change reaches +60 at 1000. expected is at least
                                // 200 and, while skill stays within 0..1000, at most 500, so
                                // neither divisor is zero.
                                int expected = 200 + bonusQueue[colorIndex3] * 300 / 1000;
                                if (result != expected) {
                                    int delta = 0;
                                    if (result < expected) {
                                        delta = (result - expected) * 30 / expected;
                                    }
                                    if (result > expected) {
                                        delta = (result - expected) * 60 / (1000 - expected);
                                    }
                                    bonusQueue[colorIndex3] += delta;
                                }
                            }
                            if (bonusQueue[colorIndex3] > 1000) {
                                bonusQueue[colorIndex3] = 1000;
                            }
                            if (bonusQueue[colorIndex3] < 0) {
                                bonusQueue[colorIndex3] = 0;
                            }
                        }
                    }
                    finishFlag = finalRank;
                    stopPlayer(countDown());
                    playSoundIfEnabled(33);
                    if (gameMode2 == 1) {
                        slotMarks[itemSlot] = finalMark;
                        // A lower resultValue counts as better, in line with the rank table.
                        // bestCategory holds the game index instead of the category when subMode
                        // is not 0.
                        if (bonusTime < maxTicks) {
                            maxTicks = bonusTime;
                            if (modeB == 0) {
                                elapsedTicks2 = colorIndex3;
                            } else {
                                elapsedTicks2 = currentLevel;
                            }
                        }
                        if (bonusTime > comboLevel2) {
                            comboLevel2 = bonusTime;
                            previousLevel = colorIndex3;
                        }
                    }
                    elapsedTicks = 0L;
                    return;
                }
            case 13:
                setupMenu();
                return;
            case 14:
                spriteGroup = new ObjectPool(6, 128, 0);
                loadLevel2(level);
                baseY3 = -10;
                drawButtons();
                return;
            case 15:
                board = (int[][]) resources[2];
                buildStageItems();
                spriteGroup = new ObjectPool(4, 4, 0);
                startStage();
                return;
            case 16:
                grid = (int[][]) resources[4];
                spriteGroup = new ObjectPool(7, 20, 0);
                bonusTimer = -1;
                resetCountdown();
                drawButtons();
                return;
            case 17:
                spriteGroup = new ObjectPool(1, 6, 0);
                loadBoard2(level);
                setupSelect();
                return;
            case 18:
                spriteGroup = new ObjectPool(1, 256, 0);
                if (gameMode2 == 2 || gameMode2 == 1 && modeB == 1) {
                    dialog = new ObjectPool(13, 4, 0);
                }
                loadLevel3(level);
                return;
            case 19:
                levelData3 = (int[][]) resources[7];
                spriteGroup = new ObjectPool(10, 10, 0);
                setupSequence();
                hudList = new ObjectPool(1, 10, 2);
                return;
            case 20:
                hasBonus = gameMode2 == 2 || gameMode2 == 1 && modeB == 1;
                spriteGroup = new ObjectPool(1, 32, 0);
                setupPairBoard(level);
                return;
            case 21:
                tileAttributes = (int[][]) resources[9];
                createButtons();
                spriteGroup = new ObjectPool(9, 5, 0);
                startRound2();
                return;
            case 22:
                initBoard();
                return;
            case 23:
                levelTable = (int[][]) resources[10];
                needsReload = false;
                buildAnswerChoices();
                bestScore = 60;
                dayScrollOffset = 30;
                drawButtons();
                addButton(290, 585, 70, 55, 202, false);
                return;
            case 24:
                loadDataBlock();
                return;
            case 25:
                finished2 = false;
                levelUpSoundPlayed = false;
                System.out.println("");
                System.out.println(" = COMPUTE FINAL MARK =================================");
                printSpeedStats();
                printCategoryComments();
                printFinalMark();
                System.out.println(" ======================================================");
                System.out.println("");
                // Mark 0 has its own message. Every other mark owns a block of ids starting at 300
                // + (mark - 1) * 3, so mark 2 starts at 303, and the random offset picks within
                // the block.
                if (finalMark == 0) {
                    showPanel(299, 0, 0);
                } else {
                    showPanel(300 + (finalMark - 1) * 3 + FixedMath.randomRange(0, 2), 0, 0);
                }
                refreshPieces();
                elapsedTicks = 0L;
                clearButtons();
                addButton(180, 340, 100, 200, 2049, false);
                addButton(10, 340, 100, 200, 516, false);
                return;
            case 26:
                loadLevel5(level);
                return;
            case 27:
                effectTable = (int[][]) resources[12];
                needsReload = false;
                setupLevel();
                drawSlotMarkers();
                return;
            case 28:
                loadBoard3(level);
                return;
            case 29:
                loadPackedData();
                return;
            case 30:
                layouts = (int[][]) resources[17];
                needsReload = false;
                dealCards();
                drawIntro2();
                return;
            case 31:
                return;
            case 32:
                startLevel();
                return;
            case 33:
                initSymbolGame(level);
                addSymbolTouchZones();
                return;
            case 34:
                initWordGame();
                return;
            case 35:
                scrambleSettings = (int[][]) resources[20];
                needsReload = false;
                initScrambleGame();
                return;
            case 36:
                setupQuestion(level);
                layoutResult();
                return;
            case 37:
                ballTable = (int[][]) resources[23];
                rotMatrix = new int[2][2];
                resetBalls();
                return;
            case 38:
                initLevel();
                drawMenuItems();
                return;
            case 39:
                levelTable3 = (int[][]) resources[25];
                initShuffle();
                return;
            case 40:
                selectedOption = 1;
                refreshPieces();
                clearButtons();
                addButton(120, 290, 120, 45, 0, false);
                addButton(120, 350, 120, 45, 1, false);
                actionPending = false;
                blinkVisible = true;
                return;
            case 41:
                initStageLayout();
                return;
            case 42:
                initOptionsMenu();
                return;
            case 43:
                initItemMenu();
                return;
            case 44:
                startRound3();
                return;
            case 45:
                addButton(180, 340, 100, 200, 2049, false);
                addButton(10, 340, 100, 200, 516, false);
                elapsedTicks = 0L;
                colorIndex3 = 0;
                if (modeB == 2) {
                    phase = 0;
                    displayDay = 70;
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
                        percent = 20 + total * 50 / 18 + FixedMath.randomRange(-1, 1);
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
                        showPanel(318, 0, 0);
                    } else {
                        // 21..30 maps to message 319, 31..40 to 320, and so on up to 61..70 at
                        // 323.
                        showPanel(319 + (scaleValue - 21) / 10, 0, 0);
                    }
                    setDifficultyLevel(scaleValue);
                    // Each branch writes its own pair of save bytes: 402 and 397 here, 401 and 396
                    // in the other branch. saveGame(true) then runs for both.
                    saveData[402] = (byte) elapsedTicks2;
                    saveData[397] = (byte) nextLevel;
                } else {
                    phase = 1;
                    displayDay = 100;
                    int total;
                    int percent;
                    if ((total = slotMarks[0] + slotMarks[1] + slotMarks[2]) == 0) {
                        percent = 0;
                    } else if (total == 18) {
                        percent = 100;
                    } else {
                        // Same scheme on 0..100 with a shift of up to two: a total of 9 gives 50,
                        // plus or minus 2.
                        percent = total * 100 / 18 + FixedMath.randomRange(-2, 2);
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
                        showPanel(324, 0, 0);
                    } else if (value < 15) {
                        showPanel(325, 0, 0);
                    } else if (value < 30) {
                        showPanel(326, 0, 0);
                    } else if (value < 50) {
                        showPanel(327, 0, 0);
                    } else if (value < 60) {
                        showPanel(328, 0, 0);
                    } else if (value < 70) {
                        showPanel(329, 0, 0);
                    } else if (value < 80) {
                        showPanel(330, 0, 0);
                    } else if (value < 90) {
                        showPanel(331, 0, 0);
                    } else if (value < 100) {
                        showPanel(332, 0, 0);
                    } else {
                        showPanel(333, 0, 0);
                    }
                    setDifficultyLevel(scaleValue);
                    saveData[401] = (byte) elapsedTicks2;
                    saveData[396] = (byte) nextLevel;
                }
                saveProgress(true);
                return;
            case 46:
                copyLevelTable(layoutInfo, doorOffsets);
                refreshMenu();
                doorOffsets[9] = 0;
                return;
            case 47:
                return;
            case 48:
                initStatistics();
                return;
            case 49:
                graphIndex = 0;
                loadHighScores();
                showPanelText(548, 0, 5, 17, 413, 235, 84, 0, 3);
                addButton(20, 30, 145, 75, 205, false);
                addButton(180, 30, 135, 75, 206, false);
                addButton(180, 340, 100, 200, 2049, false);
                addButton(10, 340, 100, 200, 516, false);
                addButton(290, 585, 70, 55, 202, false);
                actionPending = false;
                return;
            case 50:
                initOptions();
                return;
            case 51:
                addButton(65, 145, 222, 51, 0, false);
                addButton(65, 220, 222, 51, 1, false);
                addButton(290, 585, 70, 55, 202, false);
                actionPending = false;
                copyLevelTable(audioItems, bridgeOffsets);
                refreshMenu();
                bridgeOffsets[9] = 0;
                blinkVisible = true;
                pendingEvent = null;
                return;
            case 52:
                initTabSelection();
                return;
            case 53:
                clearButtons();
                addButton(20, 300, 220, 60, 203, true);
                return;
            case 54:
                initNameEntry();
                return;
            case 55:
                {
                    // The stored sound choice is read only when the 2 bit of byte 394 is set.
                    // Otherwise soundSetting keeps its current value.
                    if ((saveData[394] & 2) == 2) {
                        optionIndex = saveData[382] == 0 ? 0 : 1;
                    }
                    showPanel(120, 0, 0);
                    clearButtons();
                    addButton(50, 140, 110, 110, 0, false);
                    addButton(200, 140, 110, 110, 1, false);
                    addButton(0, 585, 70, 55, 201, false);
                    addButton(290, 585, 70, 55, 202, false);
                    actionPending = false;
                    return;
                }
            case 56:
                initDatePicker();
                return;
            case 57:
                resetLevelMenu();
                return;
            case 58:
                hintState = 0;
                showPanelText(124, 0, 0, 30, 60, 210, 240, 0, 8);
                clearButtons();
                addButton(180, 340, 100, 200, 2049, false);
                addButton(10, 340, 100, 200, 516, false);
                addButton(0, 585, 70, 55, 201, false);
                return;
            case 59:
                initTrackView();
                return;
            case 60:
                {
                    refreshPieces();
                    drawSelectedSlot();
                    lastPressMillis = System.currentTimeMillis();
                    computeHudLevel();
                    resetTimer();
                    playLoop(countDown());
                    return;
                }
            case 61:
                return;
            case 62:
                loadTrack(level);
                showTrackButtons();
                return;
            case 63:
                bounceTable = (int[][]) resources[26];
                buildBalls();
                initLevelMenu();
                return;
            case 64:
                initLevelData();
                drawPanels();
                return;
            case 65:
                initPathGame();
                initMenuButtons2();
                return;
            case 66:
                stopMusic();
                return;
            case 67:
                copyLevelTable(postTestMenuItems, postTestMenuState);
                refreshMenu();
                clearButtons();
                postTestMenuState[9] = 0;
                highlightColor = 0;
                initOptionButtons();
                blinkVisible = true;
                turnOffset = 2;
                return;
            case 68:
                phase = 0;
                chooseResultText();
                showPanelText(resultTextId, 0, 0, 30, 60, 210, 240, 0, 8);
                clearButtons();
                addButton(0, 60, 50, 180, 516, false);
                addButton(120, 60, 50, 180, 2049, false);
                return;
            case 69:
                buildCreditsText();
                return;
            case 70:
                // The game is paused before Extras starts. State 72 stops Extras and then resumes.
                clearSprites();
                ExtraContent.start("", animOffset2);
                return;
            case 71:
                statsPage = 0;
                statsNextPage = 0;
                statsPageCount = 35;
                phase = 0;
                startTimer(0, 300);
                showPanelText(1435, 0, 5, 22, 413, 235, 84, 0, 3);
                return;
            case 72:
                clearSprites();
                ExtraContent.stop();
                computeHudLevel();
                return;
            case 73:
                initEnding();
                break;
            default:
                break;
        }
    }

    // Draws the screen that belongs to the current screen state.
    private static void paintScene2() {
        // Every case draws into the static graphics, which must be set before this runs. Positions
        // assume a 360 by 640 screen, matching the full-screen clips used below.
        switch (screenId) {
            case 0: {
                int palette = highlightColor;
                if (cursorFrame == 4) {
                    drawHint(palette);
                    sprites[47].paintFrame(graphics, 0, 180, 320, 0);
                    drawInfoPanel();
                    fillRectColor(graphics, 118, 553, 124, 11, 0xFFFFFF);
                    drawRectOutline(graphics, 118, 553, 124, 11, 0xFFFFFF);
                    // Progress maps onto the 120-pixel bar, which sits inside a 2-pixel inset of
                    // the frame: 30 of 60 gives 60 pixels. loadTotal must be non-zero, and the bar
                    // stays inside the frame only while loadProgress is at most loadTotal.
                    int barWidth = loadStage * 120 / loadCount;
                    fillRectColor(graphics, 120, 555, barWidth, 7, animFrames2[palette]);
                    break;
                }
                if (cursorFrame == 2) {
                    drawHint(palette);
                    sprites[47].paintFrame(graphics, 0, 180, 320, 0);
                    drawAnimSprite(88, 0, blinkTime, 180, 270);
                    drawText(replaceToken(strings[1502], "[V]", "" + averageScore()), 180, 180,
                            0x1010 | highlightColor, 0);
                    if (buttonPressed[0]) {
                        // The rank icon is placed just left of the centred score text.
                        // lastTextWidth is read right after the drawText above, so the two calls
                        // must stay in this order.
                        drawLayer(53, getRank(), 180 - textWidth2 / 2 - 1, 180);
                    }
                    lastCase = 31;
                    drawPanel(true, 0, 0);
                    fillRectColor(graphics, 118, 553, 124, 11, 0xFFFFFF);
                    drawRectOutline(graphics, 118, 553, 124, 11, 0xFFFFFF);
                    // This uses the same mapping as the other loading stage: the bar width is
                    // loadProgress * 120 / loadTotal, inside the 124 by 11 frame.
                    int barWidth = loadStage * 120 / loadCount;
                    fillRectColor(graphics, 120, 555, barWidth, 7, animFrames2[palette]);
                    break;
                }
                clearPanel(0);
                // Any loading stage other than 2 and 4 shows only the animation.
                drawAnimSprite(2, 1, stateFrames[stackTop], 180, 320);
                return;
            }
            case 1:
                clearPanel(0);
                drawAnimSprite(2, 1, stateFrames[stackTop], 0, 0);
                return;
            case 2: {
                drawHint(0);
                drawPanel(true, 0, 0);
                int frameSprite = 71 + animOffset2;
                // Both button groups are drawn. firstFrame is set to opposite values for each, so
                // exactly one group gets the selected look, chosen by firstGroupSelected.
                copyLevelTable(itemSlots, layoutSizes);
                firstFrame = flagA;
                drawRouteSprites();
                copyLevelTable(mainButtons, layoutMetrics);
                firstFrame = !flagA;
                drawRouteSprites();
                drawHeader(true, 35, 0);
                drawLayer(frameSprite, 0, 180, 34);
                drawLayer(57, 22, 250 + cameraOffset, 190);
                int highscore = averageScore();
                if (isLocked()) {
                    drawText("?", 250 + cameraOffset, 190, 4112, 0);
                } else {
                    // Each ten points move the frame one step above 23, capped at 28. A score of
                    // 37 gives frame 26, and anything from 50 up gives 28.
                    drawLayer(57, 23 + Math.min(highscore / 10, 5), 250 + cameraOffset, 190);
                    drawText(replaceToken(strings[1502], "[V]", "" + highscore), 250 + cameraOffset, 190, 4112,
                            0);
                }
                drawOptionLabels(-1, 43);
                return;
            }
            case 3: {
                int frameSprite = 71 + animOffset2;
                sprites[20].paintFrame(graphics, 0, 180, 520, 0);
                sprites[19].paintFrame(graphics, 0, 180, 320, 0);
                drawLayer(frameSprite, 1, 180, 560);
                // blinking prompt
                if (blinkTime % 10L < 5L) {
                    drawText(strings[406], 180, 585, 16, 0);
                }
                return;
            }
            case 4:
                drawHint(colorIndex3);
                copyLevelTable(gameMenuItems, doorIds);
                drawRouteSprites();
                drawHeader(true, 63 + colorIndex3, colorIndex3);
                // The palette stays set on the sprite, which is why every menu that draws sprite
                // 51 sets its own palette first.
                sprites[51].setPalette(colorIndex3);
                drawLayer(51, 0, 300, 120);
                drawLayer(49, 7 + colorIndex3, 300, 84);
                drawSlidingPanel();
                drawOptionLabels(-1, 408);
                return;
            case 5:
                drawHint(0);
                copyLevelTable(edgeTable, flagOffsets);
                drawRouteSprites();
                drawHeader(true, 38, 0);
                drawSlidingPanel();
                drawOptionLabels(-1, 408);
                return;
            case 6: {
                int iColor = colorIndex3;
                boolean secondType = gameMode2 == 2;
                boolean thirdType = gameMode2 == 3;
                // Game types 2 and 3 override the theme colour with the fixed palettes 5 and 6,
                // and the header and level name use that colour too.
                if (secondType) {
                    iColor = 5;
                }
                if (thirdType) {
                    iColor = 6;
                }
                drawHint(iColor);
                copyLevelTable(itemTableB, keyIds);
                drawRouteSprites();
                drawHeader(true, 73, iColor);
                drawText(strings[0 + currentLevel], 356 - cameraOffset, 60, 0x5020 | iColor, 0);
                drawSlidingPanel();
                drawOptionLabels(-1, 408);
                return;
            }
            case 7:
                drawStatus();
                return;
            case 8:
                drawBoard();
                return;
            case 9:
                drawEquation();
                return;
            case 10: {
                paintScreenBelow();
                drawAnimSprite(15, hintCode, stateFrames[stackTop], 180, 260);
                int messageIndex = currentLevel + 465;
                // && binds tighter than ||, so this means type 2, or type 1 with variant 1.
                boolean variantTutorial = gameMode2 == 2 || gameMode2 == 1 && modeB == 1;
                if (variantTutorial) {
                    messageIndex = findSlotIndex2(5, currentLevel) + 495;
                }
                // The box height is the measured text height plus 30 pixels of padding.
                int tutoMsgHeight = measureTextAdvance(strings[messageIndex], 4112, 342) + 30;
                boolean basicTuto = gameMode2 == 2 || modeB == 1;
                boolean spotTuto = gameMode2 == 3 || modeB == 2;
                int tutoBgColor;
                // The first matching test wins, so variant 1 takes the first colour even when
                // gameType is 3.
                if (basicTuto) {
                    tutoBgColor = 9729003;
                } else if (spotTuto) {
                    tutoBgColor = 7267821;
                } else {
                    tutoBgColor = hitBoxes[colorIndex3][0];
                }
                // The box starts at y 350. A black line then a white line above it, and a white
                // line then a black line below it, form a two-pixel edge that follows the box
                // height.
                graphics.setColor(tutoBgColor);
                graphics.fillRect(0, 350, 360, tutoMsgHeight);
                graphics.setColor(0);
                graphics.drawLine(0, 348, 360, 348);
                graphics.drawLine(0, tutoMsgHeight + 351, 360, tutoMsgHeight + 351);
                graphics.setColor(0xFFFFFF);
                graphics.drawLine(0, 349, 360, 349);
                graphics.drawLine(0, tutoMsgHeight + 350, 360, tutoMsgHeight + 350);
                layoutText("|" + highlightColor + strings[messageIndex], 180, 365, 4112, 342);
                return;
            }
            case 11:
                paintScreenBelow();
                drawRoundEnd();
                return;
            case 12: {
                computeHudLevel();
                int spriteIndex = 10 + animOffset2;
                sprites[spriteIndex].setPalette(highlightColor);
                if (gameMode2 == 1 && !isLocked()) {
                    drawLevelBanner();
                    if (stateFrames[stackTop] < 40) {
                        // While the timer is under 40, resultStartTime is reset on every frame.
                        // The 3800 ms waits below therefore count from the first frame past the
                        // animation.
                        drawAnimSprite(spriteIndex, 1, stateFrames[stackTop], 180, 310);
                        lastPressMillis = System.currentTimeMillis();
                        break;
                    }
                    if (stateFrames[stackTop] >= 40) {
                        graphics.setClip(0, 100, 360, 6);
                        graphics.setClip(0, 0, 360, 640);
                        drawScorePanel(false, 162, highlightColor);
                        if (System.currentTimeMillis() - lastPressMillis >= 3800L) {
                            // The flag makes the level-up sound play once, not on every frame
                            // after the delay.
                            if (!levelUpSoundPlayed) {
                                playSoundIfEnabled(22);
                                levelUpSoundPlayed = true;
                            }
                            sprites[56].paintFrame(graphics, finalMark, 145, 404, 0);
                        }
                        // The finish sound waits until the level-up sound has started and no music
                        // is playing. finishSoundPlayed limits it to a single start, and
                        // resultFinished is raised at the same moment.
                        if (!isMusicPlaying() && levelUpSoundPlayed && !finishSoundPlayed) {
                            finishSoundPlayed = true;
                            playSoundIfEnabled(36);
                            elapsedTicks = 3L;
                            finished2 = true;
                        }
                        // The prompt blinks only after the 3800 ms delay has passed.
                        if (blinkTime % 10L < 5L && System.currentTimeMillis() - lastPressMillis >= 3800L) {
                            drawText(strings[406], 180, 580, 0x1010 | highlightColor, 0);
                            break;
                        }
                    }
                } else {
                    drawLevelBanner();
                    drawAnimSprite(spriteIndex, 0, stateFrames[stackTop], 180, 320);
                }
                return;
            }
            case 13:
                drawLevelBanner();
                copyLevelTable(pauseMenuItems, pauseMenuState);
                drawRouteSprites();
                drawOptionLabels(-1, -1);
                return;
            case 14:
                drawLevelBanner();
                paintScene();
                if (result == -1) {
                    drawText("|9" + strings[1416] + (countBelowTarget() + 1), 180, 275, 4112, 0);
                }
                drawTimerHud(-1, -1);
                drawSelectionLabel();
                return;
            case 15:
                nextRound();
                return;
            case 16:
                drawLevelBanner();
                drawTimerHud(-1, -1);
                drawSelectionLabel();
                if (active) {
                    spriteGroup.tickItems();
                    if (phase == 2) {
                        drawMessageBox(strings[514], 90, false);
                    }
                }
                if (phase < 0) {
                    formatText(strings[512], strings[513], 1, 90, 44, 0 + bonusTimer, false, 40, 20, 10, true);
                    baseTop = 150;
                    cursorX3 = 367;
                    if (result == -1) {
                        drawText(strings[524] + messageTimer, 180, 270, 4121, 0);
                    }
                }
                return;
            case 17:
                paintBoard2();
                return;
            case 18:
                drawLevelBanner();
                drawSelectionLabel();
                drawTimerHud(-1, -1);
                // bestScore is set while painting, so it is written on every frame while
                // activeState is 11.
                if (activeState == 11) {
                    bestScore = 50;
                }
                if (spriteGroup != null) {
                    spriteGroup.tickItems();
                }
                if ((gameMode2 == 2 || gameMode2 == 1 && modeB == 1) && dialog != null && active) {
                    dialog.tickItems();
                }
                if (activeState == 11 && result == -1) {
                    drawText(strings[505] + " " + messageTimer, 180, 310, 4112, 0);
                }
                if (active && activeState != 11) {
                    header = "";
                    sprites[27].setPalette(0);
                    formatText(strings[516], strings[517], highlightColor, 290, 27, 0, true, 46, 21, 16, false);
                    cursorBlink = false;
                    drawStatus();
                }
                return;
            case 19:
                drawSequence();
                return;
            case 20:
                drawPaneHud();
                return;
            case 21:
                drawLevelBanner();
                drawTimerHud(-1, -1);
                drawSelectionLabel();
                if (active) {
                    dialog.tickItems();
                    switch (phase) {
                        case 2:
                            spriteGroup.tickItems();
                            drawMessageBox(strings[509], 90, false);
                            return;
                        case 3:
                            // The frame offset grows by two per unit of dragStartY: 3 gives 18.
                            formatText(strings[519], strings[520], 2, 90, 46, 12 + (scale << 1), false, 40, 20,
                                    10, true);
                            return;
                        case 4:
                            formatText(strings[519], strings[520], 2, 90, 46, 12 + (scale << 1), false, 40, 20,
                                    10, true);
                            drawRoundEnd();
                            break;
                        default:
                            break;
                    }
                }
                return;
            case 22:
                drawLevelBanner();
                if (result == -1) {
                    spriteGroup.itemAt(sequence[sequenceIndex]).playOnce(30, 0 + sequence[sequenceIndex]);
                }
                drawTimerHud(-1, -1);
                drawSelectionLabel();
                if (active) {
                    spriteGroup.tickItems();
                    // The label slides right with animTimes2[1]: 0 keeps it at 180, 300 moves it
                    // to 307 and 600 to 435.
                    int dispRight = 180 + (int) (animTimes2[1] * 255L / 600L);
                    drawMessageBox("", 75, false);
                    if (phase == 0 || phase == 2) {
                        drawText(strings[521], dispRight, 88, 4113, 0);
                    }
                    if (phase == 1 || phase == 3) {
                        drawText(strings[522], dispRight, 88, 4113, 0);
                    }
                }
                return;
            case 23:
                drawDigitEntry();
                return;
            case 24:
                drawCategoryList();
                return;
            case 25: {
                sprites[47].setPalette(highlightColor);
                sprites[47].paintFrame(graphics, 0, 180, 320, 0);
                drawHeader(false, 74, highlightColor);
                drawScorePanel(false, 0, highlightColor);
                System.currentTimeMillis();
                int animation = grade;
                if (System.currentTimeMillis() - lastPressMillis >= 3800L) {
                    // After the delay, timeLeft grows by one per paint, and Math.min holds the
                    // last frame of the animation. The animation therefore plays once and then
                    // stays still.
                    drawAnimSprite(52, animation, Math.min(elapsedTicks, sprites[52].frameCount(grade) - 1),
                            360 + offsetY, 640);
                    elapsedTicks += 1L;
                } else {
                    drawAnimSprite(52, animation, 0L, 360 + offsetY, 640);
                }
                // From 4200 ms on, the prompt blinks on timeLeft instead of tickCount. timeLeft
                // only advances after 3800 ms.
                if (System.currentTimeMillis() - lastPressMillis >= 4200L) {
                    redrawPanel(0);
                    if (elapsedTicks % 10L < 5L) {
                        drawText(strings[406], 180, 557, 4112 + highlightColor, 0);
                    }
                }
                if (System.currentTimeMillis() - lastPressMillis >= 3800L) {
                    // The flag makes the level-up sound play once, not on every frame after the
                    // delay.
                    if (!levelUpSoundPlayed) {
                        playSoundIfEnabled(22);
                        levelUpSoundPlayed = true;
                    }
                    sprites[56].paintFrame(graphics, finalMark, 145, 219, 0);
                }
                // The finish sound starts once, after the level-up sound and only when no music is
                // playing. It also marks the result as finished.
                if (!isMusicPlaying() && levelUpSoundPlayed && !finishSoundPlayed) {
                    finishSoundPlayed = true;
                    playSoundIfEnabled(36);
                    elapsedTicks = 3L;
                    finished2 = true;
                }
                return;
            }
            case 26:
                sprites[40].setPalette(6);
                drawLayer(40, 0, 180, 320);
                if (active) {
                    // The spinning look needs phase 3 or a result of 1, with frameY resting at
                    // 180.
                    boolean racing = (phase == 3 || result == 1) && resultPanelY == 180;
                    int[] array = effectGrid[0];
                    int pieceX = cursorTargetY;
                    boolean spin = racing;
                    int pieceSize = 149;
                    int pieceY = 207;
                    drawMesh(array, pieceX, pieceY, pieceSize, true, spin, false);
                    drawLayer(66, 1, pieceX, pieceY);
                    drawLayer(66, 0, pieceX, pieceY);
                    drawMessageBox(strings[530], 357, false);
                    drawRotorRing(baseY2 - 60, 90, columnBase);
                    // highlight is on only around the ring draw and is cleared right after, so
                    // later drawing is not affected.
                    highlight = activeState == 11 || phase == 3;
                    drawRingSimple(44, cellValues, columnBase, currentRing, 90, baseY2 - 60, 45, 14);
                    highlight = false;
                    if (phase == 2 || activeState == 11) {
                        int secondX = resultPanelY;
                        if (activeState == 11) {
                            // activeState 11 pins the second shape at the centre instead of its
                            // moving position.
                            secondX = 180;
                        }
                        // Adding the length before the modulo keeps the index non-negative when
                        // ringEnd is below ringStart, as long as the gap is less than one length.
                        // With 4 shapes, start 3 and end 1 give (1 - 3 + 4) % 4 = 2.
                        drawMesh(effectGrid[(currentRing - columnBase + effectGrid.length) % effectGrid.length], secondX,
                                pieceY, pieceSize, false, false, false);
                    }
                    if (phase == 3) {
                        drawMesh(effectGrid[0], resultPanelY, pieceY, pieceSize, false, false, false);
                    }
                }
                drawSelectionLabel();
                drawTimerHud(-1, -1);
                return;
            case 27:
                drawResult();
                return;
            case 28:
                drawLevelBanner();
                if (active) {
                    // The arrows move 24 pixels each way per step of cellsLeft around y 262. Two
                    // steps place them at 184 and 340.
                    int pixelsMoved = gridRows * 48;
                    drawArrowButton(180, 232 - pixelsMoved / 2, false, 0);
                    drawArrowButton(180, 292 + pixelsMoved / 2, true, cursorIndex2);
                    drawAnimSprite(45, 1, stateFrames[stackTop], 180, 262);
                    drawMessageBox(strings[532], 442, false);
                    drawRing(67, cellValues, true, 0, currentRing, 58, baseY2, -24, -24, 45, 17);
                }
                drawSelectionLabel();
                drawTimerHud(-1, -1);
                return;
            case 29:
                drawTriangles();
                return;
            case 30:
                render();
                return;
            case 31:
                return;
            case 32:
                drawLevelBanner();
                if (active) {
                    sprites[45].paintFrame(graphics, 0, 180, 160, 0);
                    sprites[45].paintFrame(graphics, 1, 340, 350, 0);
                    sprites[45].paintFrame(graphics, 2, 180, 510, 0);
                    sprites[45].paintFrame(graphics, 3, 20, 350, 0);
                    paintBoard(graphics);
                    drawText(strings[1429] + " " + moveLimit, 180, 546, 18, 0);
                    drawHintPath();
                    int boardWidth = boardRows * cellSize;
                    int boardHeight = boardCols * cellSize;
                    // Subtraction runs before the shift, so this centres the board horizontally: 6
                    // columns of 40 pixels give (360 - 240) / 2 = 60.
                    int boardLeft = 360 - boardWidth >> 1;
                    // The board is centred vertically and then moved down 18 pixels: 5 rows of 40
                    // give (640 - 200) / 2 + 18 = 238.
                    int boardTop = (640 - boardHeight >> 1) + 18;
                    int targetX = activeTab * cellSize;
                    int targetY = moveToRow * cellSize;
                    int startX = playerColumn * cellSize;
                    int startY = playerRow * cellSize;
                    // moveStep runs from 0 at the start cell to 4 at the target cell. Multiplying
                    // before dividing keeps the quarter steps: start 0, target 80 and step 2 give
                    // 40.
                    int moveX = startX + (targetX - startX) * moveFrames / 4;
                    int moveY = startY + (targetY - startY) * moveFrames / 4;
                    // There is one frame per board size from 5 upward, capped at 11. A 7 by 6
                    // board uses frame 2, and every size above 16 shares frame 11.
                    int markerFrame = 0 + Math.max(boardRows, boardCols) - 5;
                    if (markerFrame > 11) {
                        markerFrame = 11;
                    }
                    drawAnimSprite(22, markerFrame, stateFrames[stackTop], boardLeft + moveX + cellSize / 2,
                            boardTop + moveY + cellSize / 2);
                    if (boardReady) {
                        // This uses the same size rule on the second frame range, from 24 up to a
                        // cap of 33.
                        int secondFrame = 24 + Math.max(boardRows, boardCols) - 5;
                        if (secondFrame > 33) {
                            secondFrame = 33;
                        }
                        drawAnimSprite(22, secondFrame, stateFrames[stackTop], boardLeft + moveX + cellSize / 2,
                                boardTop + moveY + cellSize / 2);
                    }
                    spriteGroup.tickItems();
                    drawMessageBox(strings[535], 45, false);
                }
                drawSelectionLabel();
                drawTimerHud(-1, -1);
                return;
            case 33:
                drawLevelBanner();
                if (active) {
                    drawMessageBox(strings[536], 315, false);
                    drawSymbolLayout();
                    drawOptionCards(baseY2, 90, columnBase);
                    highlight = activeState == 11;
                    drawRingSimple(44, cellValues, columnBase, currentRing, 90, baseY2, 23, 0);
                    highlight = false;
                }
                drawSelectionLabel();
                drawTimerHud(-1, -1);
                return;
            case 34:
                drawWordGame();
                return;
            case 35:
                drawMenu();
                return;
            case 36:
                drawLevelBanner();
                if (active) {
                    boolean answerTime = drawExpression(false);
                    if (answerTime) {
                        // compareOp 0 shows the exact answer. -1 shows a less-than, and any other
                        // value a greater-than, against compareValue.
                        String solution = "=" + correctAnswer;
                        if (compareOp != 0) {
                            solution = (compareOp == -1 ? "<" : ">") + compareValue;
                        }
                        drawText(solution, 180 + gameSpeed, 327, 20499, 0);
                    }
                    if (phase == 2 && result == -1) {
                        drawExpression(true);
                    }
                    drawMessageBox(strings[539], 75, false);
                    // With operators in use the ring is drawn 10 pixels higher.
                    drawRing(24, cellValues, true, columnBase, currentRing, 75, baseY2, 0, useOperators ? -10 : 0, 45,
                            6);
                }
                drawSelectionLabel();
                drawTimerHud(-1, -1);
                if (answerCount > 0 && phase == 1) {
                    drawOptionLabels(-1, 6);
                }
                return;
            case 37:
                drawLevelBanner();
                drawTimerHud(-1, -1);
                drawSelectionLabel();
                if (active) {
                    drawMessageBox(strings[540], 90, false);
                    graphics.setColor(0);
                    drawOutlineG(posX, posY + 45, bandWidth);
                    graphics.setColor(5727989);
                    drawOutlineP(ballX, ballY + 45, ballDelay);
                }
                return;
            case 38:
                drawLevelBanner();
                if (active) {
                    drawColumns();
                    drawMessageBox(strings[541], 57, false);
                    highlight = activeState == 11;
                    drawRing(25, cellValues, true, columnBase, currentRing, hintX, baseY2, 0, 0, 25, 7);
                    highlight = false;
                    drawLayer(25, 20 + iconOffset, currentNodeX, 156 + hintOffset);
                }
                drawSelectionLabel();
                drawTimerHud(-1, -1);
                return;
            case 39:
                drawQueue2();
                return;
            case 40: {
                int palette = highlightColor;
                if (!busy) {
                    palette = 0;
                    drawHint(0);
                } else {
                    drawLevelBanner();
                }
                layoutText(strings[textIndex], 180, 150, 0x5010 | palette, 330);
                drawMenuList(180, 300, palette);
                return;
            }
            case 41:
                drawHint(0);
                copyLevelTable(frameTable, rowIndexG);
                drawRouteSprites();
                if (gameMode2 == 1) {
                    drawHeader(true, 37, 0);
                } else {
                    drawHeader(true, 72, 0);
                }
                // topBar is reset to 0 here, so later screens that read it get palette 0 after
                // this menu.
                highlightColor = 0;
                drawSlidingPanel();
                drawOptionLabels(-1, 408);
                return;
            case 42:
                drawHint(5);
                copyLevelTable(colorTable3, colorTable2);
                drawRouteSprites();
                sprites[51].setPalette(5);
                drawLayer(51, 0, 300, 120);
                drawLayer(49, 12, 300, 84);
                drawHeader(true, 70, 5);
                drawSlidingPanel();
                drawOptionLabels(-1, 408);
                return;
            case 43:
                drawHint(6);
                copyLevelTable(listC, rowIndexL);
                drawRouteSprites();
                sprites[51].setPalette(6);
                drawLayer(51, 0, 300, 120);
                drawLayer(49, 13, 300, 84);
                drawHeader(true, 71, 6);
                drawSlidingPanel();
                drawOptionLabels(-1, 408);
                return;
            case 44:
                drawResultScreen();
                return;
            case 45:
                sprites[47].setPalette(highlightColor);
                sprites[47].paintFrame(graphics, 0, 180, 320, 0);
                drawHeader(true, 39, 0);
                if (phase == 0) {
                    sprites[84].setAlpha(143);
                    sprites[87].setAlpha(143);
                    sprites[87].paintFrame(graphics, 2, 180, 195, 0);
                    drawText(strings[544], 180, 75, 4112, 0);
                    int scoreTarget = scaleValue;
                    // counts the displayed value up to the target between ticks 20 and 40
                    if (elapsedTicks <= 40L && elapsedTicks > 20L) {
                        // Each tick covers the fraction (timeLeft - 20) / 20 of the remaining gap.
                        // At tick 40 the fraction is 1, so displayDay lands on the target.
                        // Example: counting from 0 to 60, tick 30 gives 0 + 60 * 10 / 20 = 30.
                        displayDay = (int) (displayDay + (scoreTarget - displayDay) * (elapsedTicks - 20L) / 20L);
                        // The sound is requested on every tick of the count-up, not once.
                        playSoundIfEnabled(40);
                    }
                    drawText("" + displayDay, 180, 127, 16401, 0);
                    // Targets 30 to 60 map to palettes 1 to 4 by tens (30 gives 1, 60 gives 4),
                    // and 70 maps to 4 as well.
                    sprites[85].setPalette(scoreTarget == 70 ? 4 : scoreTarget / 10 - 2);
                    sprites[85].paintFrame(graphics, 0, 113, 180, 0);
                } else {
                    sprites[84].setAlpha(143);
                    sprites[87].setAlpha(143);
                    sprites[87].paintFrame(graphics, 3, 180, 335, 0);
                    sprites[84].setAlpha(255);
                    sprites[87].setAlpha(255);
                    sprites[87].paintFrame(graphics, 0, 180, 335, 0);
                    int scoreTarget = scaleValue;
                    if (elapsedTicks <= 40L && elapsedTicks > 20L) {
                        displayDay = (int) (displayDay + (scoreTarget - displayDay) * (elapsedTicks - 20L) / 20L);
                        playSoundIfEnabled(40);
                    }
                    if (displayDay <= 100) {
                        // The clip top rises 1.5 pixels per point, revealing frame 1 from the
                        // bottom: 0 gives 315 and 100 gives 165. Above 100 no clip is set here.
                        graphics.setClip(0, 315 - displayDay * 3 / 2, 360, 640);
                    }
                    sprites[87].paintFrame(graphics, 1, 180, 335, 0);
                    // This restores the full-screen clip so nothing drawn afterwards is cut off.
                    graphics.setClip(0, 0, 360, 640);
                    drawText(strings[545], 225, 105, 16, 0);
                    drawText(displayDay + "+", 225, 150, 16400, 0);
                    // There is one icon frame per 20 points, starting at frame 3: 0 to 19 use
                    // frame 3 and 100 uses frame 8.
                    sprites[84].paintFrame(graphics, 3 + displayDay / 20, 322, 178, 0);
                }
                drawAnimSprite(52, grade,
                        Math.min(stateFrames[stackTop], sprites[52].frameCount(grade) - 1),
                        360 + offsetY, 640);
                redrawPanel(12);
                if (blinkTime % 10L < 5L && elapsedTicks > 80L) {
                    drawText(strings[406], 180, 557, 4112, 0);
                }
                // Both sprites are left fully transparent after this screen. Each branch above
                // sets their alpha again before painting them.
                sprites[84].setAlpha(0);
                sprites[87].setAlpha(0);
                return;
            case 46:
                drawHint(0);
                copyLevelTable(layoutInfo, doorOffsets);
                drawRouteSprites();
                drawHeader(true, 39, 0);
                drawSlidingPanel();
                drawOptionLabels(-1, 408);
                return;
            case 47:
                drawHint(0);
                drawHeader(true, 82, 0);
                drawDateTime();
                drawLayer(69, saveData[403], 180, 320);
                drawText(strings[83], 180, 380, 16, 0);
                drawText(strings[237 + saveData[403]], 180, 410, 4113, 0);
                drawOptionLabels(-1, 408);
                return;
            case 48:
                drawStatistics();
                return;
            case 49:
                drawGraphs();
                return;
            case 50: {
                drawHint(0);
                copyLevelTable(optionItems, optionState);
                drawRouteSprites();
                drawHeader(true, 32, 0);
                drawPanel(true, 0, 0);
                drawOptionLabels(-1, 408);
                return;
            }
            case 51:
                drawLevelBanner();
                copyLevelTable(audioItems, bridgeOffsets);
                drawOptionLabels(-1, 408);
                drawRouteSprites();
                return;
            case 52: {
                if (dragY == 0) {
                    drawHint(0);
                    drawHeader(false, 41, 0);
                } else {
                    drawLevelBanner();
                }
                // infoPageMode is on only while the page is drawn, and is cleared before the
                // option labels.
                debugMode = true;
                if (dragY == 1) {
                    drawText(strings[41], 180, ScreenLayout.titleY, 4112 + iconOffset2, 0);
                }
                // The tiled background runs from panelMargin above the page title down to
                // bottomMargin above the screen bottom.
                drawTiledRow(panelTiles, 0, ScreenLayout.pageTitleY - ScreenLayout.panelMargin, 360,
                        640 - ScreenLayout.bottomMargin - (ScreenLayout.pageTitleY - ScreenLayout.panelMargin));
                drawText(strings[63 + dragStartX], 180, ScreenLayout.pageTitleY, 4112 + iconOffset2, 0);
                int titleWidth = textWidth2;
                drawText(strings[0 + dragStartY], 180, ScreenLayout.itemHeight, 20496 + iconOffset2, 0);
                // width of the larger of the two titles
                if (textWidth2 > titleWidth) {
                    titleWidth = textWidth2;
                }
                if (dragY == 0) {
                    // The arrows sit arrowGap outside the wider of the two titles on each side.
                    drawAnimSprite(58, 2, blinkTime, 180 - titleWidth / 2 - ScreenLayout.cursorStep, ScreenLayout.cellSpacing);
                    drawAnimSprite(58, 3, blinkTime, 180 + titleWidth / 2 + ScreenLayout.cursorStep, ScreenLayout.cellSpacing);
                }
                drawText(strings[46], ScreenLayout.textX, ScreenLayout.firstLabelY, 4096 + iconOffset2, 0);
                layoutText(strings[334 + dragStartY], ScreenLayout.textX, ScreenLayout.firstTextY, 0 + iconOffset2,
                        ScreenLayout.textWidth);
                drawText(strings[47], ScreenLayout.textX, ScreenLayout.secondLabelY, 4096 + iconOffset2, 0);
                layoutText(strings[369 + dragStartY], ScreenLayout.textX, ScreenLayout.secondTextY, 0 + iconOffset2,
                        ScreenLayout.textWidth);
                if (dragY == 0) {
                    // There are five entries per page out of 35, so page 2, entry 3 shows 14/35.
                    drawText("" + (dragStartX * 5 + dragX + 1) + "/" + 35, 180, ScreenLayout.pageCounterY,
                            16 + iconOffset2, 0);
                }
                debugMode = false;
                drawOptionLabels(-1, 408);
                return;
            }
            case 53: {
                int frameSprite = 71 + animOffset2;
                if (!dirtyPanel) {
                    drawHint(0);
                    drawLayer(frameSprite, 0, 180, 34);
                } else {
                    paintScreenBelow();
                }
                int innerWidth = textBoxWidth - 4;
                int innerHeight = textBoxHeight - 4;
                // The box shrinks linearly as scrollAmount grows from 0 to 150. A width of 300 at
                // scrollAmount 30 becomes 300 * 120 / 150 = 240, and at 150 the box vanishes.
                int scaledHeight = innerHeight * (150 - scrollAmount) / 150;
                int scaledWidth = innerWidth * (150 - scrollAmount) / 150;
                int halfHeight = scaledHeight >> 1;
                int halfWidth = scaledWidth >> 1;
                // The shrunken box stays centred on the centre of the text box.
                int centerX = textBoxWidth / 2 + textBoxX;
                int centerY = textBoxHeight / 2 + textBoxY;
                int left = centerX - halfWidth;
                int top = centerY - halfHeight;
                if (!dirtyPanel) {
                    drawPanel(true, offsetY, offsetZ);
                }
                drawFramedPanel(left, top, scaledWidth, scaledHeight);
                if (scrollDirection == 1) {
                    // Lines are 27 pixels apart. The clip shows one page of linesPerPage lines,
                    // plus 4 pixels above the box.
                    graphics.setClip(textBoxX, textBoxY - 4, textBoxWidth, lineHeight2 * 27 + 4);
                    int scrollPixels = lineScroll * lineHeight2 * 27;
                    clipStart = lineScroll * lineHeight2;
                    clipEnd = clipStart + lineHeight2 - 1;
                    layoutText(currentSubtitle, textBoxX, textBoxY - scrollPixels, 0 | highlightColor, textBoxWidth);
                    // The line window must be reopened to all lines before anything else calls
                    // layoutText.
                    clipStart = 0;
                    clipEnd = Integer.MAX_VALUE;
                    resetClip();
                    int arrowX = textBoxX + textBoxWidth / 2;
                    // The up arrow shows unless on the first page, and the down arrow unless on
                    // the last. lineScroll runs from 0 to lineCount - 1.
                    if (lineScroll > 0) {
                        drawAnimSprite(58, 0, stateFrames[stackTop], arrowX, textBoxY - 2);
                    }
                    if (lineScroll < lineCount - 1) {
                        drawAnimSprite(58, 1, stateFrames[stackTop], arrowX, textBoxY + textBoxHeight + 2);
                    }
                }
                if (blinkTime % 10L < 5L) {
                    drawText(strings[406], 180, 585, 16, 0);
                }
                return;
            }
            case 54:
                drawNameEntry();
                return;
            case 55:
                drawChoiceScreen();
                return;
            case 56:
                drawOptionsMenu();
                return;
            case 57: {
                drawHint(0);
                drawHeader(true, 36, 0);
                drawPanel(true, 0, 0);
                drawSlidingPanel();
                drawLayer(41, 2, 315, 76);
                // needsLayout2 is a one-shot flag, so the button is added once per raised flag
                // rather than on every repaint.
                if (needsLayout2) {
                    addButton(290, 585, 70, 55, 202, false);
                    needsLayout2 = false;
                }
                if (hintState == helpMode) {
                    // Answers are indexed from questionIndex - 125, so this reads the entry after
                    // the current one: questionIndex 125 reads answers[1]. The slot after the
                    // current one has to exist in answers.
                    boolean nextIsEmpty = answers[randomLevel - 125 + 1] == 0;
                    menuItemIds = nextIsEmpty ? imageIds : soundIds;
                    // The list slides left two pixels per step of scrollAmount: 0 gives x 115 and
                    // 10 gives 95.
                    int listX = 90 - (scrollAmount << 1) + 25;
                    drawMenuList(listX, 345, 0);
                }
                if (hintState != helpMode && blinkTime % 10L < 5L) {
                    layoutText(strings[406], 180, 585, 16, 180);
                }
                drawOptionLabels(-1, 408);
                return;
            }
            case 58: {
                drawHint(0);
                drawHeader(true, 36, 0);
                drawPanel(true, 0, 0);
                drawSlidingPanel();
                if (hintState == gameMode) {
                    // The buttons are cleared and the three new ones added only once per raised
                    // flag, not on every repaint.
                    if (needsLayout2) {
                        clearButtons();
                        addButton(220, 60, 60, 250, 2049, false);
                        addButton(10, 60, 60, 250, 516, false);
                        addButton(0, 585, 70, 55, 201, false);
                        needsLayout2 = false;
                    }
                    // The current answer sits at questionIndex - 125. A match picks animation 2
                    // and the first string of the pair; otherwise animation 3 and the second.
                    boolean correct = answers[randomLevel - 125] == expectedVal;
                    drawAnimSprite(4, correct ? 2 : 3, stateFrames[stackTop], 90, 435);
                    drawText(strings[correct ? 410 : 411], 90, 336, 4112, 0);
                    drawOptionLabels(407, -1);
                    break;
                }
                if (blinkTime % 10L < 5L) {
                    drawText(strings[406], 125, 456, 4112, 0);
                }
                return;
            }
            case 59:
                drawHint(0);
                // The equality holds only on the paint where timeLeft is exactly 10.
                if (elapsedTicks == 10L) {
                    playSoundIfEnabled(35);
                }
                // Elements appear in stages as timeLeft passes 10, 20, 40 and 50. The prompt
                // appears only after 70.
                if (cacheCount == 0) {
                    drawHeader(true, 1500, 0);
                    if (elapsedTicks >= 50L) {
                        drawSlidingPanel();
                    }
                    if (elapsedTicks > 10L) {
                        drawText(strings[108], 180, 60, 20497, 0);
                    }
                    if (elapsedTicks > 20L) {
                        drawText(strings[109], 180, 97, 4112, 0);
                    }
                    if (elapsedTicks > 40L) {
                        // measure the lines first, then draw the box behind them and the lines on top
                        centered = false;
                        layoutText(strings[1425], 180, 135, 4112, 230);
                        // lineGap is read after each measuring pass, and the sum of both gives the
                        // height of the box behind the two lines.
                        int firstHeight = 0 + lineGap;
                        layoutText(strings[1426], 180, 165, 4112, 230);
                        int yLines = firstHeight + lineGap;
                        centered = true;
                        // The box starts 5 pixels above the first line and is 11 pixels taller
                        // than the measured text.
                        drawTiledRow(panelTiles, 0, 130, 360, yLines + 11);
                        layoutText(strings[1425], 180, 135, 4112, 230);
                        // The second line is placed one measured gap plus 5 pixels below the
                        // first.
                        layoutText(strings[1426], 180, 135 + lineGap + 5, 4112, 230);
                    }
                    if (elapsedTicks > 70L && blinkTime % 10L < 5L) {
                        drawText(strings[406], 180, 556, 4112, 0);
                        break;
                    }
                } else {
                    drawHeader(true, 107, 0);
                    // The && terms bind first. The panel slides in from tick 50 for one pending
                    // entry and from tick 70 for two or more.
                    if (elapsedTicks >= 50L && pendingCount == 1 || elapsedTicks >= 70L && pendingCount > 1) {
                        drawSlidingPanel();
                    }
                    if (elapsedTicks > 10L) {
                        drawText(strings[108], 180, 60, 20497, 0);
                    }
                    if (elapsedTicks > 20L) {
                        drawText(strings[109], 180, 97, 4112, 0);
                    }
                    if (elapsedTicks > 40L) {
                        centered = false;
                        layoutText(strings[0 + pendingCells[0]] + " " + strings[111] + " "
                                + strings[63 + pendingRows[0]], 180, 135, 4112, 230);
                        int yLines = 0 + lineGap;
                        if (pendingCount > 1) {
                            layoutText(strings[0 + pendingCells[1]] + " " + strings[111] + " "
                                    + strings[63 + pendingRows[1]], 180, 165, 4112, 230);
                            yLines += lineGap;
                        }
                        // With a single line the box is 5 pixels shorter.
                        if (pendingCount == 1) {
                            yLines -= 5;
                        }
                        centered = true;
                        drawTiledRow(panelTiles, 0, 130, 360, yLines + 11);
                        layoutText(strings[0 + pendingCells[0]] + " " + strings[111] + " "
                                + strings[63 + pendingRows[0]], 180, 135, 4112, 230);
                    }
                    // The second entry is drawn from tick 60, after its box has already appeared
                    // at 40.
                    if (elapsedTicks > 60L && pendingCount > 1) {
                        layoutText(strings[0 + pendingCells[1]] + " " + strings[111] + " "
                                + strings[63 + pendingRows[1]], 180, 135 + lineGap + 5, 4112, 230);
                    }
                    // The prompt waits until everything has appeared: 70 ticks for one entry, 90
                    // for two.
                    if ((pendingCount == 1 && elapsedTicks > 70L || pendingCount > 1 && elapsedTicks > 90L)
                            && blinkTime % 10L < 5L) {
                        drawText(strings[406], 180, 556, 4112, 0);
                    }
                }
                return;
            case 60: {
                sprites[47].setPalette(highlightColor);
                sprites[47].paintFrame(graphics, 0, 180, 320, 0);
                drawInfoPanel();
                String sKey = "|" + (0 + highlightColor);
                if (blinkTime % 10L < 5L) {
                    drawText(sKey + strings[406], 180, 556, 4112, 0);
                }
                return;
            }
            case 61:
                sprites[47].setPalette(colorIndex3);
                sprites[47].paintFrame(graphics, 0, 180, 320, 0);
                drawCarIcons();
                if (blinkTime % 10L < 5L) {
                    drawText(strings[406], 180, 556, 0x1010 | colorIndex3, 0);
                }
                return;
            case 62:
                drawLevelBanner();
                if (active) {
                    drawTrack();
                    drawLayer(61, 15, 0, 510);
                    drawLayer(61, 16, 360, 510);
                    drawMessageBox(strings[550], 75, false);
                }
                drawSelectionLabel();
                drawTimerHud(-1, -1);
                return;
            case 63:
                paintLevelMenu();
                return;
            case 64:
                paintGamePhase();
                return;
            case 65:
                drawBoard2();
                return;
            case 66:
                drawProgressText();
                return;
            case 67: {
                drawHint(0);
                copyLevelTable(postTestMenuItems, postTestMenuState);
                drawHeader(true, 500, 0);
                drawRouteSprites();
                drawPanel(true, 0, 0);
                drawSlidingPanel();
                return;
            }
            case 68:
                drawHint(0);
                drawHeader(true, 36, 0);
                drawIntro(true);
                drawSlidingPanel();
                if (blinkTime % 10L < 5L) {
                    drawText(strings[406], 180, 585, 16, 0);
                }
                return;
            case 69:
                initResultScreen();
                return;
            case 70:
                ExtraContent.paint(graphics);
                return;
            case 71:
                drawTimeResult();
                return;
            case 72:
                ExtraContent.paint(graphics);
                return;
            case 73:
                renderSafe();
                // State 73 and any unknown state leave the switch the same way a return does.
                break;
            default:
                break;
        }
    }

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
                        int n = detectLanguage();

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

                        int roll = FixedMath.randomInt(0, 100);
                        String suffix = roll < 50 ? strings[438] : strings[428];
                        pushMessage(strings[437] + " " + suffix);
                    }

                    if (cooldown <= 0)
                    {
                        int hour = c.get(10);
                        int amPm = c.get(9);
                        // to24Hour combines the 0 to 11 hour with AM_PM.
                        int hour24 = to24Hour(hour, amPm);
                        int roll = FixedMath.randomInt(0, 100);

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
                            int savedYear = FixedMath.readShortBE(saveData, 330);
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
                            roll = FixedMath.randomInt(0, 100);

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
                    selectedEntry = -1;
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
                spriteGroup = null;
                dialog = null;
                buttonGrid = null;
                break;
            case 9:
                spriteGroup = null;
                dialog = null;
                hudList = null;
                levelData2 = null;
                termValues = null;
                slotToValue = null;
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
                spriteGroup = null;
                cardSlots2 = null;
                cellOffsets = null;
                // baseY3 moves the digit keys, which sit at y 440 + baseY3.
                baseY3 = -10;
                break;
            case 15:
                board = null;
                // This case, along with cases 16, 17, 20, 21, 22 and 35, calls release() without a
                // null check, so state must be set when these screens are left. Case 18 checks
                // first.
                spriteGroup.dispose();
                spriteGroup = null;
                dialog.dispose();
                dialog = null;
                break;
            case 16:
                spriteGroup.dispose();
                spriteGroup = null;
                grid = null;
                break;
            case 17:
                backgroundImg = null;
                spriteGroup.dispose();
                spriteGroup = null;
                cellValues = null;
                break;
            case 18:
                if (spriteGroup != null)
                {
                    spriteGroup.dispose();
                    spriteGroup = null;
                }

                // dialog survives leaving this screen unless gameMode2 is 2, or gameMode2 is 1
                // with modeB 1.
                if ((gameMode2 == 2
                         || (gameMode2 == 1 && modeB == 1))
                             && dialog != null)
                {
                    dialog.dispose();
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
                spriteGroup = null;
                dialog = null;
                hudList = null;
                break;
            case 20:
                spriteGroup.dispose();
                spriteGroup = null;
                break;
            case 21:
                spriteGroup.dispose();
                spriteGroup = null;
                dialog.dispose();
                dialog = null;
                break;
            case 22:
                spriteGroup.dispose();
                spriteGroup = null;
                buttons = null;
                sequence = null;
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
                usedCards = null;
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
                usedCards = null;
                break;
            case 32:
                cells = null;
                pathMap = null;
                goalX = null;
                goalY = null;
                break;
            case 33:
                symbolSets = null;
                optionCards = null;
                optionTransforms = null;
                break;
            case 34:
                words = null;
                usedWords = null;
                wordPositions = null;
                highlightPixels = null;
                wordStyles = null;
                wordSettings = null;
                break;
            case 35:
                choiceLabels = null;
                scrambleSettings = null;
                spriteGroup.dispose();
                spriteGroup = null;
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
                memoryTiles = null;
                choiceTiles = null;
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
                clearPending();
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
                trackLines = null;
                break;
            case 63:
                bounceTable = null;
                balls = null;
                ballPaths = null;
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
            playLoop(countDown());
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

                // A type 9 entry whose parameter byte differs from countDown() is unloaded here.
                // If it is enabled, it is still counted and loaded in a later call.
                if (type == 9 && (levelBytes[offset + 1] & 255) != countDown())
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
            panelTiles = new int[230400];

            for (int i = 0; i < panelTiles.length; i++)
            {
                panelTiles[i] = 788529152;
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
                FixedMath.closeResource();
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
        refreshPieces();
        copyLevelTable(itemSlots, layoutSizes);
        refreshMenu();
        flagA = true;
        itemSlots[1][2] = isLocked() ? 0 : 1;
        mainButtons[0][2] = isLocked() ? 0 : 1;
        playMusicCue(4, 1);
        layoutSizes[9] = selectedIndex = 0;
        // The button coordinates here fit 360 by 640: the bottom-right button at 290, 585 with
        // size 70 by 55 ends exactly at 360, 640.
        ExtraContent.setup(engine, GloftBRC3.gameLoop, 360, 640);

        // musicOn takes the wide result as well.
        if (musicOn = ExtraContent.isWide())
        {
            mainButtons[1][1] = 1;
            layoutMetrics[1] = 230;
            layoutMetrics[2] = 4;
            layoutMetrics[4] = 350;
        }
        else
        {
            mainButtons[1][1] = 0;
        }

        if (ExtraContent.isTall())
        {
            mainButtons[2][1] = 1;
            mainButtons[1][1] = 1;
            // Five rows 260 / 5 + 10 = 62 pixels apart from y 350 meet the touch rows at 322 + 63 * slot.
            layoutMetrics[1] = 260;
            layoutMetrics[2] = 5;
            layoutMetrics[4] = 350;
        }
        else
        {
            mainButtons[2][1] = 0;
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
        if (ExtraContent.isTall())
        {
            for (int slot = 0; slot < 5; slot++)
            {
                addButton(0, 322 + slot * 63, 190, 60, slot, false);
            }
        }
        else if (ExtraContent.isWide())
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

    private static void drawHint(int value)
    {
        if (sprites[47] == null)
        {
            return;
        }

        sprites[47].setPalette(value);
        drawAnimSprite(47, 0, stateFrames[stackTop], 180, 320);
    }

    private static void fillBox(int titleIndex, int x, int y)
    {
        drawHeader(false, titleIndex, 0);
        showTimer(0);
        drawText(replaceToken(strings[1502], "[V]", "" + averageScore()),
                         105, 6, 4128, 0);
    }

    /**
     * Locked, or with buttonPressed[0] false, this draws a static frame. Otherwise it plays
     * animation 0 when averageScore equals saveData[395], 2 when below and 1 when above. getRank
     * maps the same order to 4, 5 and 6.
     */
    private static void showTimer(int frame)
    {
        sprites[53].setPalette(frame);

        if (isLocked() || !buttonPressed[0])
        {
            drawLayer(53, 7, 0, 0);
        }
        else if (averageScore() == saveData[395])
        {
            drawAnimSprite(53, 0, stateFrames[stackTop], 0, 0);
        }
        else if (averageScore() <= saveData[395])
        {
            drawAnimSprite(53, 2, stateFrames[stackTop], 0, 0);
        }
        else
        {
            drawAnimSprite(53, 1, stateFrames[stackTop], 0, 0);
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
        sprites[50].setPalette(theme);
        drawLayer(50, 0, 180, 0);

        if (includeTimer)
        {
            showTimer(theme);

            if (isLocked())
            {
                drawText("?", 105, 6, 0x1020 | theme, 0);
            }
            else
            {
                drawText(replaceToken(strings[1502], "[V]", "" + averageScore()),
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
            drawText(title, 356 - cameraOffset, 6, 0x1020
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
        drawAnimSprite(52, anim, stateFrames[stackTop], (flag ? 360 : 0) + x, 640 + y);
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
            updateTimer();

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
                if (pendingEvent != null && pendingEvent.tag < 201)
                {
                    alertTimer = keyType = pendingEvent.tag;
                    pendingEvent = null;
                }

                // 202 deletes the last digit. With no digits entered the event stays pending, and
                // a 201 event is not consumed here either.
                if (pendingEvent != null
                        && pendingEvent.tag == 202 && enteredDigits > 0)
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

    // Number entry screen: prompt, entered value, cursor and on-screen keypad.
    private static void drawStatus() {
        if (cursorBlink) {
            paintScreenBelow();
        }
        drawMessageBox("", cursorX3, false);
        // Clamped to the last frame, so the animation holds once it ends.
        int arc = Math.min(stateFrames[stackTop], sprites[18].frameCount(0) - 1);
        int baseY = baseTop + 58;
        // A prompt containing '^' is drawn 15 px higher.
        if (header.indexOf('^') >= 0) {
            baseY -= 15;
        }
        drawText(header, 180, baseY, 4112 | highlightColor, 0);
        // Sprite sheet 18 is shared, so its alpha goes back to opaque right after the
        // half-transparent draw.
        sprites[18].alpha = 127;
        drawAnimSprite(18, 0, arc, 180, cursorX3 + 24);
        sprites[18].alpha = 255;
        // Reset so the cursor sits at the center when no value is drawn. Drawing the value sets
        // the width the cursor moves right by.
        textWidth2 = 0;
        if (enteredDigits != 0) {
            drawText(String.valueOf(countdown), 180, cursorX3 + 15, 4112 | highlightColor, 0);
        }
        // The cursor blinks, showing for 5 of every 10 frames.
        if (stateFrames[stackTop] % 10 < 5) {
            drawText("_", (textWidth2 / 2) + 180, cursorX3 + 15, 4096 | highlightColor, 0);
        }
        if (enteredDigits != 0 && messageTimer >= 10) {
            drawOptionLabels(-1, 6);
        }
        for (int i = 0; i < digitChars.length; i++) {
            int version2 = 5;
            // pressedKey counts keys from 1.
            if (i == alertTimer - 1) {
                version2 = 9;
            }
            if (alertTimer == 100) {
                version2 = 5;
            }
            char c = digitChars[i];
            // Keys are one step of (keySize + 30) * 3 / 2 apart. From key 5 on, keys move back 5
            // steps and down one step plus 5 px, so key 5 starts under key 0. Each key is (keySize
            // + 28) * 3 / 2 wide; with keySize 10 that is a 57 px key on a 60 px step.
            int version3 = 12 + (((cellSize2 + 30) * i) * 3) / 2;
            int version4 = 440 + baseY3;
            // keys after the fifth go on a second row
            if (i > 4) {
                version4 += ((cellSize2 + 30) * 3) / 2;
                version4 += 5;
                version3 -= (5 * ((cellSize2 + 30) * 3)) / 2;
            }
            drawPanelRect(version3, version4, ((cellSize2 + 28) * 3) / 2, ((cellSize2 + 28) * 3) / 2);
            drawText(String.valueOf(c), (((cellSize2 + 28) * 3) / 2) / 2 + version3, (((cellSize2 + 20) * 3) / 2) / 2 + version4, 4112 | version2, 0);
        }
        cursorBlink = true;
    }

    private static void loadBoard(int gridIndex) {
        spriteGroup.recycleAll();
        dialog.recycleAll();
        // A row of resources[1] holds goal value, target piece count, columns, rows and memorize
        // time.
        pressedKey = ((int[][]) resources[1])[gridIndex][0];
        targetPieceCount = ((int[][]) resources[1])[gridIndex][1];
        hintCount = 0;
        cols = ((int[][]) resources[1])[gridIndex][3];
        gridWidth = ((int[][]) resources[1])[gridIndex][2];
        memorizeTime = ((int[][]) resources[1])[gridIndex][4];
        targetColor = FixedMath.randomRange(0, 7);
        result = 0;
        resetStateCount();
        for (int i = 0; i < gridWidth; i++) {
            for (int j = 0; j < cols; j++) {
                // board is indexed [column][row].
                buttonGrid[i][j] = null;
            }
        }
        // Cells are 60 px with a 6 px border, centered in 360 x 640 and shifted down 60. Piece
        // centers sit 27 px into their cell. Example: 4 columns give (360 - 246) >> 1 = 57, so
        // column 0 is centered at x 84.
        int startX2 = (360 - ((gridWidth * 60) + 6)) >> 1;
        int startY = 60 + (((640 - ((cols * 60) + 6)) >> 1) + 0);
        // place the target-colored pieces on random free cells
        int i2 = 0;
        // targetPieceCount must not exceed boardCols * boardRows, or the search for a free cell
        // never ends.
        while (i2 < targetPieceCount) {
            int startX3 = FixedMath.randomRange(0, 100) % gridWidth;
            int startY2 = FixedMath.randomRange(0, 100) % cols;
            while (buttonGrid[startX3][startY2] != null) {
                startX3 = FixedMath.randomRange(0, 100) % gridWidth;
                startY2 = FixedMath.randomRange(0, 100) % cols;
            }
            Actor b = spriteGroup.obtain(2, 0, 0, 0);
            b.setAnimationFrame(64, targetColor);
            b.setPosition((startX2 + ((startX3 * 60) + 27)) - 0, ((startY + ((startY2 * 60) + 27)) - 0) + 0);
            buttonGrid[startX3][startY2] = b;
            i2++;
        }
        // fill the remaining cells with other colors
        for (int i3 = 0; i3 < gridWidth; i3++) {
            for (int j2 = 0; j2 < cols; j2++) {
                if (buttonGrid[i3][j2] == null) {
                    // Colors run from 0 to 7. An offset of 1 to 7 past targetColor, wrapped by %
                    // 8, can give any color except the target.
                    int ud = FixedMath.randomRange(targetColor + 1, ((targetColor + 8) - 1)) % 8;
                    Actor b2 = spriteGroup.obtain(2, 0, 0, 0);
                    b2.setAnimationFrame(64, ud);
                    b2.setPosition((startX2 + ((i3 * 60) + 27)) - 0, ((startY + ((j2 * 60) + 27)) - 0) + 0);
                    buttonGrid[i3][j2] = b2;
                }
            }
        }
        selectedIndex3 = 0;
        needsReload = false;
        cursorCol = gridWidth / 2;
        cursorRow = cols / 2;
        refreshPieces();
        phase = 2;
        clearTimers();
        startTimer(0, 100);
    }

    private static void drawBoardGrid() {
        clearButtons();
        addButton(0, 585, 70, 55, 201, false);
        int startX = (360 - ((gridWidth * 60) + 6)) >> 1;
        int startY = 60 + (((640 - ((cols * 60) + 6)) >> 1) + 0);
        int idCounter = 0;
        // Ids run row by row, so a cell's id is row * boardCols + col. Id 201 is kept for the
        // corner button.
        int[][] buttonIds = new int[cols][gridWidth];
        for (int i = 0; i < cols; i++) {
            for (int j = 0; j < gridWidth; j++) {
                buttonIds[i][j] = idCounter;
                idCounter++;
            }
        }
        for (int i2 = 0; i2 < gridWidth; i2++) {
            int buttonX = startX + ((i2 * 60) + 27);
            for (int i3 = 0; i3 < cols; i3++) {
                // Each 60 px button starts 30 px left of and 32 px above its piece center.
                addButton((buttonX - 35) + 5, ((startY + ((i3 * 60) + 27)) - 35) + 3, 60, 60, buttonIds[i3][i2], false);
            }
        }
        needsLayout2 = false;
    }

    private static void drawBoard() {
        drawLevelBanner();
        if (phase != 2) {
            int startX = (360 - ((gridWidth * 60) + 6)) >> 1;
            int startY = 60 + (((640 - ((cols * 60) + 6)) >> 1) + 0);
            for (int i = 0; i < gridWidth; i++) {
                for (int j = 0; j < cols; j++) {
                    int screenY = 0 + (((startX + ((i * 60) + 27)) - 0) + 0);
                    int screenY2 = startY + ((j * 60) + 27);
                    int iy = screenY2 + 0;
                    Actor c = buttonGrid[i][j];
                    // The cursor cell in phase 3 and unrevealed target pieces in phase 4 are
                    // animated; all other cells use a still frame.
                    if (phase != 3 || cursorCol != i || cursorRow != j) {
                        if (phase != 4 || c.animation != targetColor || c.active) {
                            sprites[64].paintFrame(graphics, 0 | 10, screenY, iy, 0);
                        } else {
                            drawAnimSprite(64, 0, stateFrames[stackTop], screenY, iy);
                        }
                    } else {
                        drawAnimSprite(64, 0, stateFrames[stackTop], screenY, iy);
                    }
                }
            }
            spriteGroup.tickItems();
            dialog.tickItems();
            if (phase == 4 || activeState == 11) {
                int startX2 = (360 - ((gridWidth * 60) + 6)) >> 1;
                int startY2 = 60 + (((640 - ((cols * 60) + 6)) >> 1) + 0);
                for (int i3 = 0; i3 < gridWidth; i3++) {
                    int screenY2 = 0 + (((startX2 + ((i3 * 60) + 27)) - 0) + 0);
                    for (int j2 = 0; j2 < cols; j2++) {
                        int screenY3 = startY2 + ((j2 * 60) + 27);
                        int screenY4 = screenY3 - 0;
                        int screenY5 = screenY4 + 0;
                        Actor c2 = buttonGrid[i3][j2];
                        if (c2.active) {
                            // Revealed cells get frame 28 when they hold the target color and
                            // frame 25 otherwise.
                            if (c2.animation == targetColor) {
                                drawLayer(45, 28, screenY2, screenY5);
                            } else {
                                drawLayer(45, 25, screenY2, screenY5);
                            }
                        }
                    }
                }
            }
            if (phase == 1) {
                int startX3 = (360 - ((gridWidth * 60) + 6)) >> 1;
                int startY3 = 60 + (((640 - ((cols * 60) + 6)) >> 1) + 0);
                drawAnimSprite(45, 17, stateFrames[stackTop], 0 + (((startX3 + ((cursorCol * 60) + 27)) - 0) + 0), 0 + (((startY3 + ((cursorRow * 60) + 27)) - 0) + 0));
            } else if (animTimes2[0] > 0L) {
                drawTimeBar(animTimes2[0], memorizeTime, 180, 120);
            }
        }
        drawTimerHud(-1, -1);
        drawSelectionLabel();
        if (active) {
            // Sprite sheet 64 is also used for the board, so its scale is reset after the box.
            if (stateFrames[stackTop] < 15 && phase != 3 && stateFrames[stackTop] > 10) {
                sprites[64].setScale(4096, 4096);
            }
            sprites[64].alpha = 255;
            // the returned value packs the box x in the high half and its width in the low half
            int i6 = formatText(new StringBuffer().append(strings[501]).append("     ").toString(), "", 1, 60, 64, targetColor, true, 51, 25, 25, true);
            // The goal value sits 15 px inside the right edge of the box.
            drawText(String.valueOf(pressedKey), ((i6 >> 16) + (i6 & 0xffff)) - 15, 70, 12290, 0);
            sprites[64].resetScale();
        }
    }

    private static void drawQueue() {
        clearButtons();
        addButton(0, 585, 70, 55, 201, false);
        for (int i = 0; i < valueCount; i++) {
            if (confirmed || needsReload) {
                findTileById(findSlotIndex());
                findTileById(findSlotIndex());
                confirmed = false;
            }
            // Buttons are 43 px, 58 px apart, placed relative to the selected tile. They start 60
            // px to its left for fewer than 5 values and 113 px to its left otherwise.
            if (valueCount < 5) {
                addButton((findTileById(findSlotIndex()).posX - 20) + (i * 58) - 60, findTileById(findSlotIndex()).posY - 20, 43, 43, i, false);
            } else {
                addButton((findTileById(findSlotIndex()).posX - 25) + (i * 58) - 113, findTileById(findSlotIndex()).posY - 20, 43, 43, i, false);
            }
        }
        needsLayout2 = false;
    }

    /**
     * Returns the slot holding the selectedSlot-th value, counting from 0 and skipping empty
     * slots, or 0 when there is none. Example: with occupied slots 1 and 3, selectedSlot 1 gives
     * 3.
     */
    private static int findSlotIndex() {
        int count = -1;
        for (int i2 = 0; i2 < 9; i2++) {
            if (slotToValue[i2] >= 0) {
                count++;
            }
            if (count == cursorIndex) {
                return i2;
            }
        }
        return 0;
    }

    private static void setResult(int result1) {
        result = result1;
        if (result1 == 1) {
            failCount++;
        }
        phase = 3;
        bestScore = 45;
    }

    // Checks whether sum plus some of the values, starting at index, can reach targetSum.
    private static boolean canReachSum(int index, int[] values, int sum) {
        for (int i = 0; i < values.length; i++) {
            if (sum + values[index] == targetSum) {
                return true;
            }
            if (sum + values[index] < targetSum) {
                if (values.length > 1) {
                    int[] newValues = new int[(values.length - 1)];
                    int count = 0;
                    for (int i2 = 0; i2 < values.length; i2++) {
                        if (i2 != index) {
                            newValues[count] = values[i2];
                            count++;
                        }
                    }
                    boolean canReach = canReachSum(0, newValues, sum + values[index]);
                    if (canReach) {
                        return true;
                    }
                } else {
                    // When only one value is left and it still falls short, the search ends as
                    // false.
                    return false;
                }
            }
            index++;
        }
        return false;
    }

    private static void startRound() {
        phaseStartTime = 0L;
        answerTiles = null;
        answerTiles = new Vector();
        stepCounter = 0;
        // Holds at most 6 values, so valueCount from levelData must not exceed 6.
        termValues = new int[6];
        moveLog = new int[2][6];
        moveLog[1][0] = -1;
        slotTaken = new int[6];
        cellState = new int[9];
        animFrames3 = new int[9];
        targetSum = FixedMath.randomRange(levelData2[level][0], levelData2[level][1]);
        valueCount = levelData2[level][2];
        termCount = levelData2[level][3];
        timeLimit = levelData2[level][7] * 500;
        digitBuffer = new int[10];
        nextSlot = 0;
        cursorIndex = keyToSlot(valueCount);
        phase = 2;
        solutionText = "";
        // split the target sum into termCount positive terms
        int temp = targetSum;
        // Each term but the last is drawn so that at least 1 is left for every term still to come,
        // and the last term takes the rest. Example: targetSum 10 and termCount 3 allow a first
        // term of at most 8; terms 4, 3, 3 give solutionText "4+3+3=10".
        for (int i3 = 1; i3 <= termCount; i3++) {
            if (i3 < termCount) {
                termValues[i3 - 1] = FixedMath.randomRange(1, temp - (termCount - i3));
                temp -= termValues[i3 - 1];
                solutionText = new StringBuffer().append(solutionText).append(termValues[i3 - 1]).append("+").toString();
            } else {
                termValues[i3 - 1] = temp;
                solutionText = new StringBuffer().append(solutionText).append("").append(termValues[i3 - 1]).append("=").append(targetSum).toString();
            }
        }
        // the remaining values are distractors sized by the level data
        for (int i4 = termCount; i4 < valueCount; i4++) {
            // The level row holds one distractor setting per extra value, from column 4 on. 0
            // allows anything below the target, 1 to 5 caps the value at that many sixths of it
            // (target 24 with 3 gives at most 12), and 6 repeats the target. Any other setting
            // leaves the value at 0.
            byte percentage = levelData2[level][i4 + 4 - termCount];
            if (percentage == 0) {
                termValues[i4] = FixedMath.randomRange(1, targetSum - 1);
            } else if (percentage > 0 && percentage < 6) {
                termValues[i4] = FixedMath.randomRange(1, (percentage * targetSum) / 6);
            } else if (percentage == 6) {
                termValues[i4] = targetSum;
            }
        }
        assignSlots(valueCount);
        spriteGroup.recycleAll();
        int valueIndex = 0;
        for (int i5 = 0; i5 < slotToValue.length; i5++) {
            if (slotToValue[i5] >= 0) {
                spriteGroup.obtain(i5, pickValueSlot(termValues[slotToValue[i5]]), termValues[slotToValue[i5]], valueIndex);
                valueIndex++;
            }
        }
    }

    /**
     * Scatters count values over 9 slots, with -1 marking an empty slot. A count above 9 would
     * never find a free slot.
     */
    private static void assignSlots(int count) {
        slotToValue = new int[9];
        for (int i = 0; i < slotToValue.length; i++) {
            slotToValue[i] = -1;
        }
        for (int i2 = 0; i2 < count; i2++) {
            int slot = FixedMath.randomRange(0, 8);
            while (slotToValue[slot] >= 0) {
                slot = FixedMath.randomRange(0, 8);
            }
            slotToValue[slot] = i2;
        }
    }

    /**
     * Equal values share one of the 10 entries of valueSlots. An entry counts as taken only while
     * it holds a positive value, so more than 10 distinct values would loop forever.
     */
    private static int pickValueSlot(int value) {
        for (int i = 0; i < digitBuffer.length; i++) {
            if (digitBuffer[i] == value) {
                return i;
            }
        }
        int slot = FixedMath.randomRange(0, 9);
        while (digitBuffer[slot] > 0) {
            slot = FixedMath.randomRange(0, 9);
        }
        digitBuffer[slot] = value;
        return slot;
    }

    /**
     * Returns null when no tile in pieceLayer has this index.
     */
    private static Actor findTileById(int id) {
        for (int i = 0; i < spriteGroup.active.size(); i++) {
            Actor tile = (Actor) spriteGroup.active.elementAt(i);
            if (id == tile.counter) {
                return tile;
            }
        }
        return null;
    }

    private static void drawEquation() {
        drawLevelBanner();
        drawTimerHud(-1, -1);
        drawSelectionLabel();
        String eq = "";
        int i = 0;
        // build the tail of the equation after the first empty answer slot
        while (i < moveLog[1].length) {
            if (moveLog[1][i] != -1) {
                i++;
                continue;
            }
            if (phase == 3) {
                // A result of 0 is shown with "=", the same as a correct answer.
                if (result == 1 || result == 0) {
                    eq = new StringBuffer().append(eq).append("= ").append(targetSum).toString();
                } else if (stepCounter < targetSum) {
                    eq = new StringBuffer().append(eq).append("< ").append(targetSum).toString();
                } else {
                    eq = new StringBuffer().append(eq).append("> ").append(targetSum).toString();
                }
            } else if (i == 0) {
                eq = new StringBuffer().append(eq).append("|0?|4 = ").append(targetSum).toString();
            } else {
                eq = new StringBuffer().append(eq).append("+ |0?|4 = ").append(targetSum).toString();
            }
            break;
        }
        if (active) {
            if (phase == 3 && result == -1) {
                drawText(solutionText, 180, 300, 12308, 0);
            }
            drawMessageBox(new StringBuffer().append(strings[502]).append(targetSum).append("|4.").toString(), 330, false);
            for (int i2 = 0; i2 < spriteGroup.active.size(); i2++) {
                Actor token = (Actor) spriteGroup.active.elementAt(i2);
                int index = token.counter;
                // token.index is used as a slot index. Tokens whose slot has reached state 3 are
                // no longer drawn.
                if (slotToValue[index] >= 0 && cellState[index] < 3) {
                    token.render();
                }
            }
            hudList.tickItems();
            int w2 = 0;
            if (answerTiles.size() == 0) {
                drawText(eq, 180, 197, 20500, 0);
            } else {
                // measure the text without drawing it
                centered = false;
                drawText(eq, 0, 0, 20484, 0);
                int xOff = textWidth2 + 10;
                centered = true;
                int w1;
                // Up to 3 tiles share the first row at y 210, each 46 px wide with a 36 px gap for
                // "+". Any further tiles go on a second row at y 277. Example: 2 tiles and an xOff
                // of 60 make a row 46 * 2 + 36 + 60 = 188 px wide, starting at x 86.
                if (answerTiles.size() <= 3) {
                    w1 = answerTiles.size() * 46 + (answerTiles.size() - 1) * 36 + xOff;
                } else {
                    w1 = 210;
                    w2 = 31 + (answerTiles.size() - 3) * 46 + (answerTiles.size() - 3 - 1) * 36 + xOff;
                }
                int size = answerTiles.size() <= 3 ? answerTiles.size() : 3;
                int startX = (360 - w1) / 2;
                for (int i3 = 0; i3 < size; i3++) {
                    Actor tile = (Actor) answerTiles.elementAt(i3);
                    tile.posY = 210;
                    tile.posX = startX + 23 + 1;
                    tile.drawNumber();
                    startX += 46;
                    if (i3 < size - 1) {
                        drawText("+", startX + 18, 197, 20500, 0);
                        startX += 36;
                    }
                }
                if (w2 == 0) {
                    drawText(eq, startX + 10, 197, 20484, 0);
                } else {
                    int startX2 = (360 - w2) / 2;
                    for (int i4 = 3; i4 < answerTiles.size(); i4++) {
                        if (i4 <= answerTiles.size() - 1) {
                            drawText("+", startX2, 264, 20484, 0);
                            startX2 += 26;
                        }
                        Actor tile2 = (Actor) answerTiles.elementAt(i4);
                        tile2.posY = 277;
                        tile2.posX = startX2 + 23 + 1;
                        tile2.drawNumber();
                        startX2 += 46;
                    }
                    drawText(eq, startX2 + 10, 264, 20484, 0);
                }
            }
            if (phase == 2) {
                drawAnimSprite(45, 25, blinkTime, findTileById(findSlotIndex()).startX, 420);
            }
        }
        graphics.setColor(16711680);
        // Runs once per draw. A slot in state 1 or 2 moves to state 3 after 5 calls, which hides
        // its token.
        for (int i5 = 0; i5 < cellState.length; i5++) {
            if (cellState[i5] > 0 && cellState[i5] < 3) {
                animFrames3[i5] = animFrames3[i5] + 1;
                if (animFrames3[i5] >= 5) {
                    cellState[i5] = 3;
                }
            }
        }
    }

    private static int getPointValue() {
        // Levels 0 to 32 use column 0, 33 to 65 use column 1, and 66 and up use column 2.
        int index = level / 33;
        if (index >= 3) {
            index = 2;
        }
        boolean is_Expert = gameMode2 == 2;
        boolean is_Hard = gameMode2 == 1 && modeB != 0;
        // Expert adds 3 and Hard adds 6, so each pointTable row needs 9 columns.
        if (is_Expert) {
            index += 3;
        } else if (is_Hard) {
            index += 6;
        }
        return boardCells[currentLevel][index];
    }

    private static void updateScore() {
        resultSoundPlayed = false;
        lastOutcome = result;
        // time limits for a fast and a slow answer, scaled by level
        int[][] limits = (int[][]) resources[22];
        int fastLimit = limits[currentLevel][0] + ((limits[currentLevel][2] - limits[currentLevel][0]) * level) / 100;
        int slowLimit = limits[currentLevel][1] + ((limits[currentLevel][3] - limits[currentLevel][1]) * level) / 100;
        // Columns 4 to 7 apply only for difficulty 2, or for difficulty 1 with subMode exactly 1.
        if (gameMode2 == 2 || (gameMode2 == 1 && modeB == 1)) {
            fastLimit = limits[currentLevel][4] + ((limits[currentLevel][6] - limits[currentLevel][4]) * level) / 100;
            slowLimit = limits[currentLevel][5] + ((limits[currentLevel][7] - limits[currentLevel][5]) * level) / 100;
        }
        if (currentLevel == 7 && lastAction >= 2) {
            fastLimit = (fastLimit * 3) / 2;
            slowLimit = (slowLimit * 3) / 2;
        }
        // statsData keeps played rounds at 513, wins at 517 and play time at 509. Every call
        // counts a round, but only result 1 counts a win.
        int gen = FixedMath.readIntBE(saveData, 513);
        int won = FixedMath.readIntBE(saveData, 517);
        int playtime = FixedMath.readIntBE(saveData, 509);
        // The total is stored as an int, so play time beyond the int range wraps.
        FixedMath.writeIntBE(saveData, 509, (int) (playtime + phaseStartTime));
        if (result == 1) {
            FixedMath.writeIntBE(saveData, 517, won + 1);
        }
        FixedMath.writeIntBE(saveData, 513, gen + 1);
        speedGrade = 0;
        // A time exactly equal to a limit grades as normal.
        if (phaseStartTime < fastLimit) {
            speedGrade = 1;
        }
        if (phaseStartTime > slowLimit) {
            speedGrade = -1;
        }
        if (result == 1) {
            // At level 0 a negative score is reset to 0 before a win is added.
            if (rawScore < 0 && level == 0) {
                rawScore = 0;
            }
            streak++;
            int quick;
            if (speedGrade == 1) {
                fastCount++;
                quick = 120;
            } else if (speedGrade == -1) {
                blinkTimer++;
                quick = 80;
            } else {
                normalCount++;
                quick = 100;
            }
            int comboMult = 100;
            // The combo multiplier steps up at 5, 10 and 15 answers in a row and stays at 130
            // beyond that.
            if (streak >= 5) {
                comboMult = 105;
            }
            if (streak >= 10) {
                comboMult = 115;
            }
            if (streak >= 15) {
                comboMult = 130;
            }
            // Integer arithmetic. Example: 50 points answered fast (120) on a streak of 10 (115)
            // adds 50 * 120 * 115 / 100 / 100 = 69.
            rawScore += getPointValue() * quick * comboMult / 100 / 100;
            comboCount = rawScore / 10;
            goodAnswers++;
            int timeBonus;
            // Uses the same level interpolation as the limits, then adds 15% for a fast answer and
            // takes off 15% for a slow one.
            if (gameMode2 != 2 && (gameMode2 != 1 || modeB != 1)) {
                timeBonus = rewardTable[currentLevel][0] + ((rewardTable[currentLevel][1] - rewardTable[currentLevel][0]) * level) / 100;
            } else {
                timeBonus = rewardTable[currentLevel][2] + ((rewardTable[currentLevel][3] - rewardTable[currentLevel][2]) * level) / 100;
            }
            if (speedGrade == 1) {
                timeBonus = (timeBonus * 115) / 100;
            }
            if (speedGrade == -1) {
                timeBonus = (timeBonus * 85) / 100;
            }
            bonusTime += timeBonus;
        } else if (result == -1) {
            // The best streak is recorded only when a wrong answer breaks the streak.
            if (streak > bestStreak) {
                bestStreak = streak;
            }
            streak = 0;
            // A wrong answer costs the full point value, with no speed or combo factor. A result
            // of 0 leaves score and streak unchanged.
            rawScore -= getPointValue();
            comboCount = rawScore / 10;
            colEnd++;
            speedGrade = 0;
        }
        clearButtons();
        addButton(0, 585, 70, 55, 201, false);
        actionPending = false;
    }

    private static void drawRoundEnd() {
        // With delayedResult set, nothing is drawn for the first 5 frames. The sound plays on
        // frame 6, or at once without the delay, and only once until updateScore clears
        // resultSoundPlayed.
        if (hasBonus && stateFrames[lastStackDepth] <= 5) {
            return;
        }
        if (((hasBonus && stateFrames[lastStackDepth] == 6) || !hasBonus) && !resultSoundPlayed) {
            resultSoundPlayed = true;
            stopPlayer(24);
            Thread.yield();
            if (result == 1) {
                // The streak cue at 5, 10 and 15 takes precedence over the speed cue.
                if (streak != 0 && (streak % 5) == 0 && streak <= 15) {
                    fadingTrack = 13;
                    playSoundIfEnabled(13);
                } else if (speedGrade != 0) {
                    playSoundIfEnabled(speedGrade == 1 ? 15 : 16);
                } else {
                    playSoundIfEnabled(14);
                }
            } else {
                playSoundIfEnabled(17);
            }
        }
        int version = 320 + bestScore - 90;
        drawAnimSprite(4, frame, stateFrames[stackTop], 180, version);
        int version2 = 5 + animOffset2;
        int baseY = version + 15;
        if (speedGrade == 1) {
            drawLayer(version2, 0, 180, baseY);
        }
        if (speedGrade == -1) {
            drawLayer(version2, 1, 180, baseY);
        }
        int scoreY = baseY + 60;
        // streak badge at 5, 10 and 15
        if (streak != 0 && (streak % 5) == 0 && streak <= 15) {
            // Streaks of 5, 10 and 15 use badge frames 3, 4 and 5.
            drawLayer(version2, 3 + (streak / 5 - 1), 180, scoreY);
        }
        if (currentLevel == 11) {
            for (int i = 0; i < 4; i++) {
                drawText(labelTexts[i], 84 + (i * 63), 175, 16, 0);
            }
        }
    }

    // Maps a score to a grade; the thresholds depend on the sub mode.
    private static void setDifficultyLevel(int score) {
        // In subMode 2 a lower score gives a higher grade. Exactly 20 gives 13, and scores above
        // 70 leave grade unchanged.
        if (modeB == 2) {
            if (score != 20) {
                if (score <= 30) {
                    grade = 11;
                    return;
                }
                if (score <= 40) {
                    grade = 9;
                    return;
                }
                if (score <= 50) {
                    grade = 7;
                    return;
                }
                if (score <= 60) {
                    grade = 5;
                    return;
                }
                if (score <= 70) {
                    grade = 3;
                    return;
                }
                return;
            }
        } else if (modeB == 1) {
            // In subMode 1, scores up to 20 give 13. Above that, the grade drops by 2 per band of
            // 20, down to 3 from 100 on.
            if (score > 20) {
                if (score <= 40) {
                    grade = 11;
                    return;
                }
                if (score <= 60) {
                    grade = 9;
                    return;
                }
                if (score <= 80) {
                    grade = 7;
                    return;
                }
                if (score < 100) {
                    grade = 5;
                    return;
                }
                grade = 3;
                return;
            }
        } else {
            // In other sub modes the grade follows the distance from referenceScore: 3 or more
            // below gives 3, and more than 5 above gives 13.
            if (score - baseline <= -3) {
                grade = 3;
                return;
            }
            if (score - baseline <= -1) {
                grade = 5;
                return;
            }
            if (score - baseline <= 1) {
                grade = 7;
                return;
            }
            if (score - baseline <= 3) {
                grade = 9;
                return;
            }
            if (score - baseline <= 5) {
                grade = 11;
                return;
            }
        }
        grade = 13;
    }

   /**
    * An empty costTable gives false.
    */
   private static boolean isSpecialLevel() {
      for (int idx = 0; idx < costTable.length; idx++) {
         if (screenId == costTable[idx]) {
            return true;
         }
      }

      return false;
   }

   private static void setupMenu() {
      clearButtons();
      if (gameMode2 == 1) {
         // In mode 1, id 1 gets no button and ids 2..6 sit 67 px apart starting at y = 216.
         addButton(80, 139, 200, 40, 0, false);

         for (int idx = 2; idx < 7; idx++) {
            addButton(80, 82 + idx * 67, 200, 40, idx, false);
         }
      } else {
         for (int idx = 0; idx < 7; idx++) {
            addButton(80, 139 + idx * 67, 200, 40, idx, false);
         }
      }

      actionPending = false;
      needsLayout2 = false;
      blinkVisible = true;
      // These writes come after copyLevelTable and resetRoute, so they replace whatever those
      // calls left here.
      copyLevelTable(pauseMenuItems, pauseMenuState);
      refreshMenu();
      pauseMenuState[9] = 0;
      if (gameMode2 == 1) {
         pauseMenuItems[1][1] = 0;
      } else {
         pauseMenuItems[1][1] = 1;
      }

      stopPlayer(countDown());
      stopPlayer(32);
      stopPlayer(31);
   }

   private static void clearPending() {
      clearButtons();
      actionPending = false;
   }

   private static void loadLevel2(int index) {
      int[] params = ((int[][])resources[3])[index];
      cameraX = 32874496;
      (cardSlots2 = new Actor()).setStateAndStart(6, 0, 0, 0, 0);
      // Fixed point, 12 fraction bits. For params[1] = 50 this gives -1048576; boxWidth, boxHeight
      // and lastTabIndex come to 1.5, 0.7 and 1.2 times that. params[1] must stay under 1024, or
      // the product overflows int.
      animMoving = (ballRadius = -2097152 * params[1] / 100) * 15 / 10;
      boxHeight = ballRadius * 7 / 10;
      lastTabIndex = ballRadius * 12 / 10;
      ballSpeed = ballRadius / 3;
      cardSlots2.velocity = ballRadius / 3;
      cardSlots2.side = Math.abs(ballSpeed);
      cardSlots2.level = boxHeight;
      FixedMath.randomRange(1, 2);
      blockY = 0;
      startAngle = params[2];
      columnCount = params[3];
      blockX = params[4];
      cellWidth = params[5];
      columnWidth = params[0] * 1000;
      spriteGroup.recycleAll();
      int baseY = 33570816;

      for(int row = 0; row < 8; ++row) {
         int count;
         blockY = count = FixedMath.randomRange(blockX, columnCount);
         // each lane keeps one bit per used sub-slot; 15 means the lane is full
         cellOffsets = new int[gridPadding];

         for(int n = 0; n < count; ++n) {
            int offset;
            // With gridPadding 5 the offsets are -2, -1, 1, 2 (slots 0, 1, 3, 4). The centre lane
            // at x = 180 is reached only when the probe below wraps past a full slot.
            if ((offset = FixedMath.randomRange(-(gridPadding / 2), gridPadding / 2 - 1)) >= 0) {
               ++offset;
            }

            int slotIndex = offset + 2;
            int full = 1;

            int k;
            for(k = 0; k < gridPadding; ++k) {
               if (cellOffsets[k] != 15) {
                  full = 0;
               }
            }

            // The check runs before placing, so the probes below always end. When every lane holds
            // all 4 bits, the remaining rows are left unbuilt and the level starts as is.
            if (full != 0) {
               phase = 0;
               levelTimeLeft = 500;
               return;
            }

            while(cellOffsets[slotIndex] == 15) {
               offset = (slotIndex = (slotIndex + 1) % gridPadding) - 2;
            }

            Actor actor;
            (actor = spriteGroup.obtain(6, 0, 0, 0)).posX = 180 + (offset << 6);

            int bit;
            for(bit = FixedMath.randomRange(0, 3); (cellOffsets[slotIndex] & 1 << bit) != 0; bit = (bit + 1) % 4) {
            }

            cellOffsets[slotIndex] |= 1 << bit;
            // y is fixed point with 12 fraction bits: 40 px, plus 80 px per sub-slot, plus up to 8
            // px of jitter either way. The four sub-slots fill the 320 px row that baseY advances
            // by.
            actor.posY = baseY + 163840 + bit * 327680 + (FixedMath.randomRange(-8, 8) << 12);
            actor.velocity = lastTabIndex;
            actor.level = lastTabIndex;
         }

         // Each row is 1310720 >> 12 = 320 px tall plus startAngle px of gap.
         baseY += 1310720 + (startAngle << 12);
      }

      phase = 0;
      levelTimeLeft = 500;
   }

   private static int countBelowTarget() {
      int size = spriteGroup.active.size();
      int count = 0;

      for(int idx = 0; idx < size; ++idx) {
         if (((Actor)spriteGroup.active.elementAt(idx)).posY < cardSlots2.posY) {
            ++count;
         }
      }

      return count;
   }

   /**
    * (value - cameraX) >> 12; the subtraction binds tighter than the shift. With cameraX 32874496,
    * 33570816 maps to 170. Callers pass the result as a vertical position.
    */
   public static int toScreenX(int value) {
      return value - cameraX >> 12;
   }

   private static void paintScene() {
      graphics.setClip(0, 0, 360, 640);
      // Tiles are 48 px, so the first one starts up to 48 px above the top. For a 170 px offset:
      // 170 % 48 = 26, and tiles go at -22, 26, … 626.
      int y = FixedMath.toPixelsCeil(33570816 - cameraX) % 48 - 48;
      int spriteIndex = 78 + animOffset2;

      do {
         sprites[spriteIndex].paintFrame(graphics, 2, 180, y, 0);
         y += 48;
      } while(y < 640);

      isPaused = false;
      int baseX;
      if ((baseX = toScreenX(33570816)) < 692) {
         sprites[spriteIndex].paintFrame(graphics, 0, 180, baseX, 0);
      }

      int markerY;
      if ((markerY = toScreenX(cellHeight) + 92) < 692 && phase == 5) {
         sprites[spriteIndex].paintFrame(graphics, 1, 180, markerY, 0);
      }

      if (!active) {
         return;
      }

      cardSlots2.render();

      // This moves actors while painting. Those above the player stack upward at 32 px steps per
      // column, those below go down at 40 px steps, and the loop stops after the fourth actor
      // below. col must fall in 0..4, so x must lie in 52..371.
      if (activeState == 11) {
         int[] counts = new int[5];
         int[] counts2 = new int[5];
         int left = 3;

         for(int idx = 0; idx < spriteGroup.active.size(); ++idx) {
            Actor actor;
            int col = ((actor = (Actor)spriteGroup.active.elementAt(idx)).posX - 52) / 64;
            if (actor.posY < cardSlots2.posY) {
               actor.posY = cardSlots2.posY - FixedMath.toFixed(50 + (counts[col] << 5));
               ++counts[col];
            } else {
               actor.posY = cardSlots2.posY + FixedMath.toFixed(40 + counts2[col] * 40);
               ++counts2[col];
               --left;
               if (left < 0) {
                  break;
               }
            }
         }
      }

      if (phase == 0 || activeState == 7) {
         for(int idx = 0; idx <= 3; ++idx) {
            for(int col = -2; col <= 2; ++col) {
               if (idx != 0 || col != 0) {
                  drawAnimSprite(77, 3, stateFrames[stackTop], 180 + (col << 6), toScreenX(33570816) + (idx * 40 << 1));
               }
            }
         }
      } else {
         spriteGroup.tickItems();
      }

      graphics.setClip(0, 0, 360, 640);
   }

   private static void buildStageItems() {
      if (level < 33) {
         (dialog = new ObjectPool(5, 2, 0)).obtain(0, FixedMath.toFixed(60), FixedMath.toFixed(300), 516);
         dialog.obtain(1, FixedMath.toFixed(300), FixedMath.toFixed(300), 2049);
      } else if (level < 66) {
         (dialog = new ObjectPool(5, 3, 0)).obtain(0, FixedMath.toFixed(60), FixedMath.toFixed(412), 516);
         dialog.obtain(1, FixedMath.toFixed(300), FixedMath.toFixed(412), 2049);
         dialog.obtain(2, FixedMath.toFixed(180), FixedMath.toFixed(262), 130);
      } else {
         (dialog = new ObjectPool(5, 4, 0)).obtain(0, FixedMath.toFixed(60), FixedMath.toFixed(360), 516);
         dialog.obtain(1, FixedMath.toFixed(300), FixedMath.toFixed(360), 2049);
         dialog.obtain(2, FixedMath.toFixed(180), FixedMath.toFixed(262), 130);
         dialog.obtain(3, FixedMath.toFixed(180), FixedMath.toFixed(457), 8200);
      }
   }

   private static void startStage() {
      spriteGroup.recycleAll();
      cursorX6 = FixedMath.randomInt(0, board[level][2] - 1);
      int[] usedA = new int[4];
      int[] usedB = new int[dialog.active.size()];
      Actor.usageCounts = new int[4];
      cursorX7 = board[level][3];

      // Each step draws a dialog index and a value 0..3 that no earlier step used. board[level][2]
      // must not exceed 4 or the dialog size, or a do-while spins forever.
      for(int step = 0; step < board[level][2]; ++step) {
         int b1;
         do {
            b1 = FixedMath.randomInt(0, dialog.active.size() - 1);
         } while(usedB[b1] == 1);

         usedB[b1] = 1;

         int b2;
         do {
            b2 = FixedMath.randomInt(0, 3);
         } while(usedA[b2] > 0);

         usedA[b2] = 1;
         if (cursorX6 == step) {
            spriteGroup.obtain(b2, b1, step, 1);
         } else {
            spriteGroup.obtain(b2, b1, step, 0);
         }
      }

      columnSel = board[level][4];
      phase = 2;
      activeIndex = 0;
   }

   private static void nextRound() {
      drawLevelBanner();
      drawTimerHud(-1, -1);
      drawSelectionLabel();
      if (active) {
         switch(phase) {
         case 2:
            spriteGroup.tickItems();
            dialog.tickItems();
            drawMessageBox(strings[509], 90, false);
            break;
         case 3:
            int stateValue = ((Actor)spriteGroup.active.elementAt(cursorX6)).side;
            dialog.tickItems();
            formatText(strings[510], strings[511], 3, 90, 44, 0 + stateValue, false, 40, 20, 10, true);
            break;
         case 4:
            stateValue = ((Actor)spriteGroup.active.elementAt(cursorX6)).side;
            formatText(strings[510], strings[511], 3, 90, 44, 0 + stateValue, false, 40, 20, 10, true);
            dialog.tickItems();
            if (activeIndex >= 0) {
               int pairId = ((Actor)spriteGroup.active.elementAt(cursorX6)).partnerIndex;
               Actor actor;
               int angle = FixedMath.toPixelsCeil((actor = (Actor)dialog.active.elementAt(pairId)).posX) + 45;
               // Items belonging to dialog actor 1 are laid out leftward from it in 45 px steps;
               // all others go rightward.
               if (pairId == 1) {
                  angle = FixedMath.toPixelsCeil(actor.posX) - 45;
               }

               for(int idx = 0; idx < spriteGroup.active.size(); ++idx) {
                  Actor other;
                  if ((other = (Actor)spriteGroup.active.elementAt(idx)).partnerIndex == pairId) {
                     drawAnimSprite(44, 0 + other.side, blinkTime, angle, FixedMath.toPixelsCeil(other.posY));
                     if (pairId == 1) {
                        angle -= 45;
                     } else {
                        angle += 45;
                     }
                  }
               }
            }
         }

         // blinkTicks above 15 ends the reveal.
         if (phase == 4 && blinkTicks > 15) {
            drawRoundEnd();
         }

      }
   }

   private static void resetCountdown() {
      spriteGroup.recycleAll();
      lastStep = 0L;
      timeLimit = grid[level][3];
      finalScore = 0;

      // bonusTimer is redrawn until it differs from pickerFieldCount. That ends only if
      // grid[level][0] offers another value.
      while((bonusTimer = FixedMath.randomInt(0, grid[level][0] - 1)) == pickerFieldCount) {
      }

      phase = 2;
   }

   private static void updateSpawns() {
      if (updateTimeLeft() > 0L) {
         // The countdown is clamped at 0, and resetCountdown starts it at 0, so the first spawn
         // comes on the first tick with time left.
         if ((lastStep -= frameDelta) <= 0L) {
            lastStep = 0L;
         }

         if (lastStep == 0L) {
            lastStep = grid[level][4];
            spriteGroup.obtain(countPieces(), FixedMath.toFixed(ScreenLayout.angleSteps[FixedMath.randomInt(0, ScreenLayout.angleSteps.length - 1)]), 0, 0);
            if (grid[level][5] == 1 && FixedMath.randomInt(0, 100) < 80) {
               spriteGroup.obtain(countPieces(), FixedMath.toFixed(ScreenLayout.angleSteps[FixedMath.randomInt(0, ScreenLayout.angleSteps.length - 1)]), 1, 0);
            }

         }
      }
   }

   private static int countPieces() {
      int pick = bonusTimer;
      if (FixedMath.randomInt(0, 100) < 60) {
         // Needs grid[level][0] of at least 2 to find a value other than bonusTimer. finalScore
         // counts the spawns that do match it.
         while((pick = FixedMath.randomInt(0, grid[level][0] - 1)) == bonusTimer) {
         }
      }

      if (pick == bonusTimer) {
         ++finalScore;
      }

      return pick;
   }

   private static void handleInput2() {
      // Id 201 is the bottom-left button added by setupSelect and drawRing. It never selects a
      // choice.
      if (pendingEvent != null && pendingEvent.tag < 201) {
         currentRing = pendingEvent.tag;
         if (screenId == 38) {
            requestKind = 0;
            phase = 22;
         }
      }

      if (checkKeyRepeat(516)) {
         // Adding choiceCount - 1 keeps the value non-negative: with 4 choices, 0 wraps to 3.
         currentRing = (currentRing + cellCount - 1) % cellCount;
         playSoundIfEnabled(18);
      }

      if (checkKeyRepeat(2049)) {
         currentRing = (currentRing + 1) % cellCount;
         playSoundIfEnabled(18);
      }

      if (checkKeyPressed(1040) || actionPending && pendingEvent != null && pendingEvent.tag != 201) {
         // Screens 36 and 38 keep the pending touch, so it can confirm again.
         if (screenId != 36 && screenId != 38) {
            actionPending = false;
            pendingEvent = null;
         }

         if (columnBase == currentRing) {
            result = 1;
         } else {
            result = -1;
         }

         // result is always 1 or -1 here, so state 11 is always queued.
         if (result != 0) {
            queueState(11);
         }

         playSoundIfEnabled(24);
         if (screenId == 28) {
            clearButtons();
         }
      }

   }

   private static void drawRing(int kind, int[] values, boolean useGroups, int shift, int selected, int step, int baseY, int offX, int offY, int spriteKind, int spriteVariant) {
      int count = values.length;
      // Centres count items of width step on the 360 px screen. With 4 items at 75: start 30,
      // first centre 67.
      int startX = 360 - count * step >> 1;

      for(int idx = 0; idx < count; ++idx) {
         int slot = (idx + shift) % count;
         int x = startX + step / 2 + slot * step;
         if (67 == kind) {
            drawRectOutline(graphics, x + offX, baseY + offY, 50, 50, 28976);
            drawRectOutline(graphics, x + offX - 1, baseY + offY - 1, 50, 50, 2272312);
         }

         if (kind != -1) {
            if (useGroups) {
               if (67 == kind) {
                  // low 16 bits hold the frame, high 16 bits the palette
                  int bits = values[idx] & '\uffff';

                  for(int k = 0; k < extraCount; ++k) {
                     bits += bonusIds[k];
                  }

                  int frame = values[idx] >> 16 & '\uffff';
                  sprites[67].setPalette(frame);
                  drawLayer(kind, bits, x + offX, baseY + offY);
               } else if (values[idx] < 0) {
                  int flag = 0;

                  for(int k = 0; k < answerCount; ++k) {
                     if (answerOps[k] == idx) {
                        flag = 2;
                     }
                  }

                  // A negative value is shown as its magnitude in text. It is flagged when its
                  // index appears in answerOps.
                  drawText((new StringBuffer()).append("").append(-values[idx]).toString(), x + offX, baseY + offY, 20496 | flag, 0);
               } else {
                  drawLayer(kind, values[idx], x + offX, baseY + offY);
               }
            } else {
               drawAnimSprite(kind, values[idx], stateFrames[stackTop], x + offX, baseY + offY);
            }
         }

         if (hasBonus && kind == 29) {
            drawAnimSprite(kind, ((idx & 1) == 1 ? bonusFrameAlt : bonusFrame) + 36, 0L, x + offX, baseY + offY);
         }
      }

      if (screenId == 28) {
         if (bonusScore != count) {
            clearButtons();
            addButton(0, 585, 70, 55, 201, false);
         }

         bonusScore = count;
         // The per-item buttons are added once, and only when baseY matches the previous frame, so
         // a ring still sliding gets no touch areas.
         if (!buttonsDirty && lastSelectY == baseY) {
            for(int idx = 0; idx < count; ++idx) {
               int slot = (idx + shift) % count;
               addButton(startX + step / 2 + slot * step + offX - 10, baseY + offY - 10, 70, 70, idx, false);
            }

            buttonsDirty = true;
         }

         lastSelectY = baseY;
      }

      int selX = startX + step / 2 + selected * step;
      autoPlay = highlight;
      int spriteA;
      int spriteB;
      long frame;
      // When revealing, a wrong pick gets variant + 2 at its own position, and the variant + 1
      // marker moves to columnBase.
      if (highlight && stateFrames[lastStackDepth] > 5) {
         if (columnBase == currentRing) {
            spriteA = spriteKind;
            spriteB = spriteVariant + 1;
         } else {
            drawAnimSprite(spriteKind, spriteVariant + 2, stateFrames[stackTop], selX, baseY);
            selX = startX + step / 2 + columnBase * step;
            spriteA = spriteKind;
            spriteB = spriteVariant + 1;
         }

         frame = stateFrames[stackTop];
      } else {
         spriteA = spriteKind;
         spriteB = spriteVariant;
         // Frame 0 holds the marker still once an answer is in.
         if (result != 0 || activeState == 11) {
            frame = 0L;
         } else {
            frame = stateFrames[stackTop];
         }
      }

      drawAnimSprite(spriteA, spriteB, frame, selX, baseY);
   }

   private static void drawRingSimple(int kind, int[] values, int shift, int selected, int step, int baseY, int spriteKind, int spriteVariant) {
      drawRing(kind, values, false, shift, selected, step, baseY, 0, 0, spriteKind, spriteVariant);
   }

   private static void loadBoard2(int index) {
      byte[] data;
      buttonWidth = (data = ((byte[][])resources[5])[index])[0];
      cellCount = data[1];
      colorIndex = data[2];
      energy = 180;
      energyMax = 210;
      // The width and both speeds are doubled, so boardWidth is always even. That keeps boardHalf
      // << 1 equal to boardWidth in the pixel loop of paintBoard.
      boardWidth = answerCodes[colorIndex * 3] << 1;
      buttonX = answerCodes[colorIndex * 3 + 1] << 1;
      buttonY = answerCodes[colorIndex * 3 + 2] << 1;
      boardHalf = boardWidth >> 1;
      buttonSpacing = FixedMath.randomRange(0, 5);
      spriteGroup.recycleAll();
      boolean[] usedColors = new boolean[6];
      boolean[] usedSlots = new boolean[12];
      (cellValues = new int[cellCount])[0] = 0 + buttonSpacing;
      int valueIndex = 1;
      usedColors[buttonSpacing] = true;

      int idx;
      // Each item takes a colour not yet used and never buttonSpacing, and a free cell out of 12.
      // So buttonWidth must stay at most 5, or the colour probe never ends. cellValues entries
      // past buttonWidth + 1 stay 0.
      for(idx = 0; idx < buttonWidth; ++idx) {
         int colorPick;
         for(colorPick = FixedMath.randomRange(0, 5); usedColors[colorPick]; colorPick = (colorPick + 1) % 6) {
         }

         if (valueIndex < cellValues.length) {
            cellValues[valueIndex] = colorPick + 0;
            ++valueIndex;
         }

         usedColors[colorPick] = true;
         Actor actor = spriteGroup.obtain(1, 0, 0, 0);

         int slotPick;
         for(slotPick = FixedMath.randomRange(0, 11); usedSlots[slotPick]; slotPick = (slotPick + 1) % 12) {
         }

         usedSlots[slotPick] = true;
         int row = slotPick / 4;
         // The cells form 4 columns by 3 rows: x = 112 + col * 45, y = 158 + row * 52. rowIndex
         // lets paintBoard draw the rows back to front.
         actor.posX = 112 + slotPick % 4 * 45;
         actor.posY = 158 + row * 52;
         actor.level = row;
         actor.setAnimationFrame(44, colorPick + 0);
      }

      // The answer is cellValues[0], the colour kept off the board. drawRingSimple gets columnBase
      // as the shift, so that value is drawn at position columnBase, and handleInput2 counts a
      // pick as right only when currentRing equals columnBase.
      columnBase = FixedMath.randomRange(0, cellCount - 1);
      currentRing = keyToSlot(cellCount);
      backgroundImg = Image.createImage(boardWidth, boardWidth);
      resultPending = false;
      needsReload = false;
      result = 0;
      phase = 0;
      baseY2 = 685;
   }

   private static void moveTarget() {
      energy += FixedMath.toPixelsCeil(buttonX * 5461);
      energyMax += buttonY;
      // Only the sign is flipped, with no clamp, so the lens may pass the edge by one step before
      // turning back. x bounces in 0..360, y in 120..300.
      if (energy - boardHalf <= 0 || energy + boardHalf >= 360) {
         buttonX = -buttonX;
      }

      if (energyMax - boardHalf <= 120 || energyMax + boardHalf >= 300) {
         buttonY = -buttonY;
      }

   }

   private static void paintBoard2() {
      sprites[40].setPalette(6);
      drawLayer(40, 0, 180, 320);
      if (active && activeState != 12) {
         if (phase == 1) {
            graphics.setClip(energy - boardWidth / 2, energyMax - boardWidth / 2, boardWidth, boardWidth);
            sprites[40].setPalette(3);
            drawLayer(40, 0, 180, 320);

            for(int row = 0; row < 3; ++row) {
               for(int idx = 0; idx < spriteGroup.active.size(); ++idx) {
                  Actor actor;
                  if ((actor = (Actor)spriteGroup.active.elementAt(idx)).level == row) {
                     actor.render();
                  }
               }
            }

            Graphics screenGraphics = graphics;
            int lensX = energy;
            int lensY = energyMax;
            int cx1 = lensX;
            Graphics target = screenGraphics;
            sprites[40].setPalette(6);
            // The offset puts the lens's top-left corner at the image origin. The plain palette-6
            // board is then drawn over the tinted pass everywhere except inside the circle.
            sprites[40].paintFrame(backgroundImg.getGraphics(), 0, 180 - (cx1 - boardHalf), 320 - (lensY - boardHalf), 0);
            backgroundImg.getRGB(pixelBuffer, 0, boardWidth, 0, 0, boardWidth, boardWidth);
            int radiusSq = boardHalf * boardHalf;

            // make the inside of the circle transparent so only the lens area shows the content drawn above
            for(int py = 0; py < boardHalf << 1; ++py) {
               // Same as py * boardWidth, because boardWidth is even. It matches the scan length
               // given to getRGB, so offsetX must hold at least boardWidth * boardWidth ints.
               int rowBase = py * boardHalf << 1;

               for(int px = 0; px < boardHalf << 1; ++px) {
                  if ((py - boardHalf) * (py - boardHalf) + (px - boardHalf) * (px - boardHalf) < radiusSq) {
                     pixelBuffer[rowBase + px] = 0;
                  }
               }
            }

            // With alpha processing on, the zeroed pixels are fully transparent, so the clipped
            // square shows the tinted items only through the circle.
            target.drawImage(Image.createRGBImage(pixelBuffer, boardHalf << 1, boardHalf << 1, true), cx1 - boardHalf, lensY - boardHalf, 0);
            resetClip();
         }

         drawMessageBox(strings[515], 365, false);
         if (activeState == 11) {
            highlight = true;
         }

         drawRingSimple(44, cellValues, columnBase, currentRing, 75, baseY2 + 100, 45, 25);
         highlight = false;
      }

      drawSelectionLabel();
      drawTimerHud(-1, -1);
   }

   private static void setupSelect() {
      clearButtons();
      addButton(0, 585, 70, 55, 201, false);
      int startX = 0;
      // Buttons are 75 px on an 80 px pitch. These starts centre 2, 3 or 4 of them; for 3, the row
      // spans 63..298. Other counts start at 0.
      if (cellCount == 3) {
         startX = 63;
      } else if (cellCount == 2) {
         startX = 103;
      } else if (cellCount == 4) {
         startX = 22;
      }

      for(int idx = 0; idx < cellCount; ++idx) {
         addButton(startX + idx * 80, 466, 75, 75, idx, false);
      }

      needsLayout2 = false;
   }

    private static void loadLevel3(int levelId) {
        clearTimers();
        startTimer(0, 1000);
        byte[] data = ((byte[][])resources[6])[levelId];
        gridW = data[0];
        gridH = data[1];
        gridD = data[2];
        // After 3 header bytes (sizes in X, Y, Z), each column takes 4 bytes: x, z, min height,
        // max height. For example, 15 bytes give 3 columns.
        int columnCount = (data.length - 3) / 4;
        boolean repeated = true;

        int[][] columns;
        int[][][] cells;
        // Regenerate while the layout equals the previous one
        do {
            columns = new int[columnCount][3];
            cells = new int[gridW][gridH][gridD];
            messageTimer = 0;

            for(int col = 0; col < columnCount; ++col) {
                int cx = data[3 + (col << 2)];
                byte cz = data[3 + (col << 2) + 1];
                int height = FixedMath.randomInt(data[3 + (col << 2) + 2], data[3 + (col << 2) + 3]);

                for(int cy = 0; cy < height; ++cy) {
                    cells[cx][cy][cz] = 1;
                }

                columns[col][0] = cx;
                columns[col][1] = cz;
                columns[col][2] = height;
                // messageTimer ends as the total filled height. Phase 2 uses it to space reveals:
                // total 3 gives an interval of 2, and a total of 5 or more gives 1.
                messageTimer += height;
            }

            if (comboTable == null || comboTable.length != columns.length) {
                repeated = false;
            } else {
                for(int col = 0; col < comboTable.length; ++col) {
                    if (comboTable[col][0] != columns[col][0] || comboTable[col][1] != columns[col][1] || comboTable[col][2] != columns[col][2]) {
                        repeated = false;
                        break;
                    }
                }
            }
        } while(repeated);

        comboTable = columns;
        resetCodeEntry();
        spriteGroup.recycleAll();

        for(int x = 0; x < gridW; ++x) {
            for(int y = 0; y < gridH; ++y) {
                for(int z = 0; z < gridD; ++z) {
                    Actor tile;
                    if (cells[x][y][z] == 0) {
                        tile = spriteGroup.obtain(1, 0, 0, 0);
                        tile.active = false;
                    } else {
                        // A filled cell gets an actor only when it lies on a face (x, y or z is
                        // 0). Interior filled cells are never drawn.
                        if (x != 0 && y != 0 && z != 0) {
                            continue;
                        }

                        tile = spriteGroup.obtain(1, 0, 0, 0);
                        tile.active = false;
                        tile.partnerIndex = 1;
                    }

                    tile.counter = x;
                    tile.phase = y;
                    tile.slotIndex = z;
                    tile.setAnimationFrame(27, 0);
                    // Each grid axis adds its own (dx, dy) pair from gridSpacing to the 180,180
                    // origin.
                    tile.posX = 180 + x * gridSpacing[0] + y * gridSpacing[2] + z * gridSpacing[4];
                    tile.posY = 180 + x * gridSpacing[1] + y * gridSpacing[3] + z * gridSpacing[5];
                }
            }
        }

        Vector sorted = new Vector();
        int size = spriteGroup.active.size();
        int[] distances = new int[size];

        for(int n = 0; n < size; ++n) {
            Actor tile = (Actor)spriteGroup.active.elementAt(n);
            // Squared distance from the grid origin. It is used only for ordering, so no root is
            // needed.
            distances[n] = tile.phase * tile.phase + tile.slotIndex * tile.slotIndex + tile.counter * tile.counter;
        }

        // Order the tiles from the farthest to the nearest
        for(int n = 0; n < size; ++n) {
            // Selection sort, O(n^2). Picked entries are set to -1 and maxDistance starts at -1,
            // so every tile is taken once. Ties keep the lowest index, and the farthest tiles are
            // drawn first so nearer ones overlap them.
            int farthest = -1;
            long maxDistance = -1L;

            for(int m = 0; m < size; ++m) {
                if (maxDistance < distances[m]) {
                    maxDistance = distances[m];
                    farthest = m;
                }
            }

            sorted.addElement(spriteGroup.active.elementAt(farthest));
            distances[farthest] = -1;
        }

        spriteGroup.active = sorted;
        phase = 0;
        // Phase 0 walks the layers from the top (gridH - 1) down to 0.
        boxCount = gridH - 1;
        if (gameMode2 == 2 || gameMode2 == 1 && modeB == 1) {
            dialog.recycleAll();
            dialog = null;
            int count = FixedMath.randomRange(3, 4);
            dialog = new ObjectPool(13, count, 0);

            for(int n = 0; n < count; ++n) {
                dialog.obtain(n, gridW, 0, 0);
            }
        }

        baseY3 = -10;
        drawButtons();
    }

    private static void updateGame() {
        if (needsLayout2) {
            drawButtons();
        }

        if (needsReload) {
            prepareRound();
            loadLevel3(level);

            // Reloading repeats until at least one tile actor exists.
            while(spriteGroup.active.size() <= 0) {
                loadLevel3(level);
            }

            needsReload = false;
        }

        if ((gameMode2 == 2 || gameMode2 == 1 && modeB == 1) && dialog != null) {
            dialog.expireItems();
        }

        // Every 4th tick, the non-filled tiles of layer boxCount flip visibility. After layer 0
        // the game moves to phase 1.
        if (phase == 0 && stateFrames[stackTop] % 4 == 0) {
            for(int n = 0; n < spriteGroup.active.size(); ++n) {
                Actor tile = (Actor)spriteGroup.active.elementAt(n);
                if (boxCount == tile.phase && tile.partnerIndex != 1) {
                    tile.active = !tile.active;
                }
            }

            --boxCount;
            if (boxCount < 0) {
                phase = 1;
                phaseStartTime = 0L;
            }
        }

        if (phase == 1) {
            updateFrame();
            if (result != 0) {
                requestKind = 0;
                phase = 2;
            }
        }

        if (phase == 2) {
            int interval;
            if ((interval = 5 - messageTimer) <= 0) {
                interval = 1;
            }

            if (stateFrames[stackTop] % interval == 0) {
                boolean revealed = false;

                // Each step reveals only the first hidden tile in draw order. When none is left,
                // the round ends.
                for(int n = 0; n < spriteGroup.active.size(); ++n) {
                    Actor tile = (Actor)spriteGroup.active.elementAt(n);
                    if (!tile.active) {
                        tile.active = true;
                        revealed = true;
                        break;
                    }
                }

                if (!revealed) {
                    queueState(11);
                }
            }
        }
        if (checkTimeout()) {
            queueState(12);
        }
    }

    private static void setupSequence() {
        int count;
        // pieceCursor becomes a random permutation of 0..count-1: slot n receives piece order n by
        // retrying until an empty slot comes up.
        pieceCursor = new int[count = levelData3[level][0]];

        for(int n = 0; n < pieceCursor.length; ++n) {
            pieceCursor[n] = -1;
        }

        for(int n = 0; n < count; ++n) {
            int slot = FixedMath.randomRange(0, count - 1);

            while(pieceCursor[slot] >= 0) {
                slot = FixedMath.randomRange(0, count - 1);
            }

            pieceCursor[slot] = n;
        }

        hpValues = new int[levelData3[level][0]];
        lineCounts = new int[levelData3[level][0]];
        cursorY3 = levelData3[level][0];
        clipX2 = 1;
        expected = new int[levelData3[level][0]];
        phase = 2;
        // More than 5 pieces are split into 2 rows of count / 2 each.
        if (levelData3[level][0] > 5) {
            cursorY3 = levelData3[level][0] / 2;
            clipX2 = 2;
        }

        int value = levelData3[level][1];

        for(int n = 0; n < hpValues.length; ++n) {
            value += FixedMath.randomRange(levelData3[level][2], levelData3[level][3]);
            hpValues[n] = value;
        }

        pathLength = 0;
        digitBuffer = new int[10];
        cellState = new int[levelData3[level][0]];
        animFrames3 = new int[levelData3[level][0]];
        spriteGroup.recycleAll();

        for(int n = 0; n < pieceCursor.length; ++n) {
            if (pieceCursor[n] >= 0) {
                spriteGroup.obtain(n, pickValueSlot(hpValues[pieceCursor[n]]), hpValues[pieceCursor[n]], 0);
            }
        }

        int oddCount = 0;
        int evenCount = 0;
        if (gameMode2 == 2 || gameMode2 == 1 && modeB == 1) {
            for(int n = 0; n < hpValues.length; ++n) {
                if (hpValues[n] % 2 == 0) {
                    ++evenCount;
                }

                if (hpValues[n] % 2 == 1) {
                    ++oddCount;
                }
            }

            // Orders that may be asked for: ascending, descending, odd only, even only
            int[] allowed = new int[]{1, 1, 0, 0, 0, 0};
            // A parity order is offered only with at least 3 matching values and at least one that
            // doesn't match.
            if (oddCount >= 3 && oddCount < hpValues.length) {
                allowed[2] = 1;
                allowed[3] = 1;
            }

            if (evenCount >= 3 && evenCount < hpValues.length) {
                allowed[4] = 1;
                allowed[5] = 1;
            }

            do {
                comboLevel = FixedMath.randomRange(0, 5);
            } while(allowed[comboLevel] == 0);
        } else {
            // -1 means no order is asked for. It is handled with ascending below, and drawSequence
            // then shows strings[75].
            comboLevel = -1;
        }

        int filled = 0;
        expectedCount = levelData3[level][0];
        // Covers both 0 and -1.
        if (comboLevel <= 0) {
            for(int n = 0; n < expected.length; ++n) {
                expected[n] = hpValues[n];
            }
        }

        if (comboLevel == 1) {
            for(int n = expected.length - 1; n >= 0; --n) {
                expected[filled] = hpValues[n];
                ++filled;
            }
        }

        if (comboLevel == 2) {
            // In parity modes only expectedCount entries are filled. The rest of expected stays 0.
            expectedCount = oddCount;

            for(int n = 0; n < hpValues.length; ++n) {
                if (hpValues[n] % 2 == 1) {
                    expected[filled] = hpValues[n];
                    ++filled;
                }
            }
        }

        if (comboLevel == 3) {
            expectedCount = oddCount;

            for(int n = hpValues.length - 1; n >= 0; --n) {
                if (hpValues[n] % 2 == 1) {
                    expected[filled] = hpValues[n];
                    ++filled;
                }
            }
        }

        if (comboLevel == 4) {
            expectedCount = evenCount;

            for(int n = 0; n < hpValues.length; ++n) {
                if (hpValues[n] % 2 == 0) {
                    expected[filled] = hpValues[n];
                    ++filled;
                }
            }
        }

        if (comboLevel == 5) {
            expectedCount = evenCount;

            for(int n = hpValues.length - 1; n >= 0; --n) {
                if (hpValues[n] % 2 == 0) {
                    expected[filled] = hpValues[n];
                    ++filled;
                }
            }
        }

        phaseStartTime = 0L;

        int total;
        // Starting cursor by piece count: 3, 4, 6, 7 or 8 give 1, 5 or 10 give 2, any other count
        // gives 0.
        cursorIndex = (total = levelData3[level][0]) != 3 && total != 4 ? (total == 5 ? 2 : (total == 6 ? 1 : (total != 7 && total != 8 ? (total == 10 ? 2 : 0) : 1))) : 1;
    }

    private static void moveCursor(int key) {
        int used = 0;

        for(int n = 0; n < lineCounts.length; ++n) {
            used += lineCounts[n];
        }

        // lineCounts holds 1 per picked piece. When all are picked the cursor stays put, which
        // also keeps the skip loops below from spinning forever.
        if (used != lineCounts.length) {
            int state;
            if (key == 516) {
                do {
                    // Adding count - 1 steps back by one without going negative, wrapping from 0
                    // to the last index.
                    cursorIndex = (cursorIndex + levelData3[level][0] - 1) % levelData3[level][0];
                    state = lineCounts[cursorIndex];
                } while(state == 1);
            } else if (key == 2049) {
                do {
                    cursorIndex = (cursorIndex + 1) % levelData3[level][0];
                    state = lineCounts[cursorIndex];
                } while(state == 1);
            } else if ((key == 130 || key == 8200) && clipX2 == 2) {
                // Jump to the other row
                int usedInRow = 0;
                // rowStart and rowEnd describe the row the cursor is not in. Nothing moves if that
                // row is fully picked.
                int rowStart = cursorIndex > cursorY3 - 1 ? 0 : cursorY3;
                int rowEnd = cursorIndex > cursorY3 - 1 ? cursorY3 - 1 : (cursorY3 << 1) - 1;

                for(int n = rowStart; n <= rowEnd; ++n) {
                    usedInRow += lineCounts[n];
                }

                if (usedInRow == cursorY3) {
                    return;
                }

                // Same column in the other row.
                cursorIndex = rowStart + (cursorIndex + cursorY3) % cursorY3;
                state = lineCounts[cursorIndex];
                if (state == 1) {
                    // If that piece is taken, search rightward from the left half and leftward
                    // from the right half, wrapping within the row.
                    if (cursorIndex % cursorY3 <= cursorY3 / 2) {
                        do {
                            cursorIndex = rowStart + (cursorIndex - rowStart + 1) % cursorY3;
                            state = lineCounts[cursorIndex];
                        } while(state == 1);
                    } else {
                        do {
                            cursorIndex = rowStart + (cursorIndex - rowStart + cursorY3 - 1) % cursorY3;
                            state = lineCounts[cursorIndex];
                        } while(state == 1);
                    }
                }
            }

        }
    }

    private static void updateSequenceRound() {
        if (needsLayout2) {
            for(int n = 0; n < spriteGroup.active.size(); ++n) {
                if (lineCounts[n] != 1) {
                    // Piece buttons are 60x60, centred on the piece, and use the piece index as
                    // id. Button 201 is the fixed one at 0,585.
                    addButton(findTileById(n).posX - 30, findTileById(n).posY - 30, 60, 60, n, false);
                }
            }

            addButton(0, 585, 70, 55, 201, false);
            needsLayout2 = false;
        }
        if (checkTimeout()) {
            queueState(12);
        }

        if (needsReload) {
            prepareRound();
            setupSequence();
            needsReload = false;
            clearButtons();
            addButton(0, 585, 70, 55, 201, false);

            for(int n = 0; n < spriteGroup.active.size(); ++n) {
                if (lineCounts[n] != 1) {
                    addButton(findTileById(n).posX - 30, findTileById(n).posY - 30, 60, 60, n, false);
                }
            }
        }

        updateTimer();
        // Any id below 201 is a piece button, so a tap first moves the cursor onto that piece.
        if (pendingEvent != null && pendingEvent.tag < 201) {
            cursorIndex = pendingEvent.tag;
        }

        updateTimeLeft();
        if (checkKeyRepeat(516)) {
            moveCursor(516);
        } else if (checkKeyRepeat(2049)) {
            moveCursor(2049);
        } else if (checkKeyRepeat(130)) {
            moveCursor(130);
        } else if (checkKeyRepeat(8200)) {
            moveCursor(8200);
        } else {
            // The key path only accepts unpicked pieces. The pointer path relies on picked pieces
            // having had their buttons removed.
            if (checkKeyPressed(1040) && lineCounts[cursorIndex] == 0 || actionPending && pendingEvent != null && pendingEvent.tag != 201) {
                removeButtonsOfKind(cursorIndex);
                actionPending = false;
                pendingEvent = null;
                playSoundIfEnabled(25);
                lineCounts[cursorIndex] = 1;
                // The check compares values rather than positions, so pieces with equal numbers
                // can be taken in either order.
                if (expected[pathLength] == hpValues[pieceCursor[cursorIndex]]) {
                    // 2 marks a correct pick and 1 a wrong one. comboCount2 keeps the wrong piece
                    // so drawSequence can mark it.
                    cellState[cursorIndex] = 2;
                    ++pathLength;
                    if (pathLength >= expectedCount) {
                        queueState(11);
                        setResult(1);
                    }
                } else {
                    cellState[cursorIndex] = 1;
                    queueState(11);
                    setResult(-1);
                    comboCount2 = cursorIndex;
                }

            }
        }
    }

    private static void drawSequence() {
        drawLevelBanner();
        drawTimerHud(-1, -1);
        drawSelectionLabel();
        drawMessageBox(strings[76 + comboLevel], 120, false);
        Actor tile;
        if (active) {
            for(int n = 0; n < spriteGroup.active.size(); ++n) {
                tile = (Actor)spriteGroup.active.elementAt(n);
                int id = tile.counter;
                if (pieceCursor[id] >= 0 && cellState[id] < 3) {
                    tile.render();
                }
            }

            if (result == 1) {
                drawAnimSprite(45, 25, 0L, findTileById(cursorIndex).posX, findTileById(cursorIndex).posY);
            } else if (result == -1) {
                drawAnimSprite(45, 27, 0L, findTileById(comboCount2).posX, findTileById(comboCount2).posY);

                for(int n = 0; n < spriteGroup.active.size(); ++n) {
                    tile = (Actor)spriteGroup.active.elementAt(n);
                    // After a miss, the piece that was expected next is marked too.
                    if (expected[pathLength] == tile.level) {
                        drawAnimSprite(45, 26, 0L, findTileById(tile.counter).posX, findTileById(tile.counter).posY);
                    }
                }
            } else {
                drawAnimSprite(45, 25, blinkTime, findTileById(cursorIndex).posX, findTileById(cursorIndex).posY);
            }
        }

        graphics.setColor(16711680);

        // This runs on every draw. A marked piece is hidden (subIndex 3) after 5 draws.
        for(int n = 0; n < cellState.length; ++n) {
            if (cellState[n] > 0 && cellState[n] < 3) {
                ++animFrames3[n];
                if (animFrames3[n] >= 5) {
                    cellState[n] = 3;
                }
            }
        }

    }

    private static void setupPairBoard(int boardId) {
        int[] board;
        // Board row: [0] speed base, [1]..[2] pane count range, [3]..[4] symbol count range.
        comboTimer = (board = ((int[][])resources[8])[boardId])[1];
        cursorX5 = board[2];
        killCount = board[3];
        bulletCap = board[4];
        // One and a half times board[0] in integer maths: 3 gives 1 + 3 = 4.
        hintIndex2 = (board[0] / 2 + board[0]);
        buttonCount = 3;
        frameBase = 0 + answerSlot * 9;
        spriteGroup.recycleAll();
        cursorY2 = FixedMath.randomInt(comboTimer, cursorX5);
        // Every actor scrolls left by the same travel. Panes sit 360 apart from x 540.
        int travel = 540 + cursorY2 * 360;
        boolean[] usedFrames = new boolean[4];

        for(int n = 0; n < cursorY2; ++n) {
            Actor pane = spriteGroup.obtain(1, 0, 0, 0);
            int paneX = 540 + n * 360;
            pane.setPosition(paneX, 300);
            pane.initPos(paneX, 300, paneX - travel, 300, 0);

            // Take the next frame not used yet
            int frame;
            // Linear probe to the next unused frame. Distinct frames need cursorY2 to be at most
            // 4, or this loop never finds a free one.
            for(frame = FixedMath.randomInt(0, 3); usedFrames[frame]; frame = (frame + 1) % 4) {
            }

            usedFrames[frame] = true;
            pane.setAnimationFrame(29, frameBase + frame);
        }

        boolean[] usedSymbols = new boolean[12];
        boolean[] usedSlots = new boolean[cursorY2 << 2];
        int symbolCount = FixedMath.randomInt(killCount, bulletCap);

        for(int n = 0; n < symbolCount; ++n) {
            int symbol;
            // Same probe over 12 symbols. symbolCount must not exceed 12 here, nor 4 * cursorY2
            // for the slot probe below.
            for(symbol = FixedMath.randomInt(0, 11); usedSymbols[symbol]; symbol = (symbol + 1) % 12) {
            }

            usedSymbols[symbol] = true;

            int slot;
            for(slot = FixedMath.randomInt(0, (cursorY2 << 2) - 1); usedSlots[slot]; slot = (slot + 1) % (cursorY2 << 2)) {
            }

            usedSlots[slot] = true;
            Actor item = spriteGroup.obtain(1, 0, 0, 0);
            // 4 slots per pane. Slot 6 is pane 1, column 2: x = 900 - 133 + 144 = 911.
            int paneIndex = slot / 4;
            int column = slot % 4;
            int paneX = 540 + paneIndex * 360;
            int itemX = paneX - 133 + column * 72;
            item.initPos(itemX, 197, itemX - travel, 197, 0);
            item.setAnimationFrame(30, symbol + 4);
            // The first symbol placed is the target. bonusFrameAlt adds 1..3 modulo 4, so it
            // always differs from bonusFrame.
            if (n == 0) {
                colorIndex2 = symbol;
                fadeStep = paneIndex;
                bonusFrame = column;
                bonusFrameAlt = (column + FixedMath.randomInt(1, 3)) % 4;
            }
        }

        // Fill the remaining slots with empty items
        for(int n = 0; n < cursorY2 << 2; ++n) {
            if (!usedSlots[n]) {
                Actor item = spriteGroup.obtain(1, 0, 0, 0);
                int paneIndex = n / 4;
                int column = n % 4;
                int paneX = 540 + paneIndex * 360;
                int itemX = paneX - 133 + column * 72;
                item.initPos(itemX, 197, itemX - travel, 197, 0);
                item.setAnimationFrame(29, 4 + answerSlot * 9);
            }
        }

        Actor edge;
        (edge = spriteGroup.obtain(1, 0, 0, 0)).setPosition(352, 300);
        edge.initPos(352, 300, 352 - travel, 300, 0);
        edge.setAnimationFrame(29, 27 + answerSlot);
        edge = spriteGroup.obtain(1, 0, 0, 0);
        // The closing edge sits 188 past the centre of the last pane. With 2 panes that is 1088.
        int endX = 540 + (cursorY2 - 1) * 360 + 180 + 8;
        edge.setPosition(endX, 300);
        edge.initPos(endX, 300, endX - travel, 300, 0);
        edge.setAnimationFrame(29, 30 + answerSlot);
        phase = 1;
        baseY2 = 685;
        cellCount = cursorY2;
        if (hasBonus) {
            cellCount = 4;
        }

        cellValues = new int[cellCount];

        // The choices are the frames of consecutive panes, starting at the target pane and
        // wrapping. spriteGroup.get works here only because the panes were added first.
        for(int n = 0; n < cellCount; ++n) {
            Actor pane;
            int paneIndex;
            if (hasBonus) {
                // With a bonus there are 4 choices, two per pane (n / 2), covering the target pane
                // and the next.
                paneIndex = (fadeStep + n / 2) % cursorY2;
                pane = spriteGroup.itemAt(paneIndex);
                cellValues[n] = pane.animation + 5;
            } else {
                paneIndex = (fadeStep + n) % cursorY2;
                pane = spriteGroup.itemAt(paneIndex);
                cellValues[n] = pane.animation + 5;
            }
        }

        columnBase = FixedMath.randomInt(0, cellCount - 1);
        // An odd start also swaps entries 1 and 3, so the two panes alternate differently.
        if (hasBonus && (columnBase & 1) == 1) {
            int swap = cellValues[1];
            cellValues[1] = cellValues[3];
            cellValues[3] = swap;
        }

        currentRing = keyToSlot(cursorY2);
        drawPanes();
    }

    private static void drawPanes() {
        for(int n = 0; n < cellValues.length; ++n) {
            int offset = 0;
            // Offsets centre 2, 3 or 4 buttons. With 3, x is 57, 144 and 231. Other counts start
            // at 0.
            switch(cellValues.length) {
                case 2:
                    offset = 68;
                    break;
                case 3:
                    offset = 38;
                    break;
                case 4:
                    offset = 8;
                    break;
                default:
                    break;
            }

            addButton((offset + n * 58) * 3 / 2, 442, 76, 72, n, false);
        }

    }

    private static void scrollPanes() {
        int speed = 245760 * hintIndex2 / 100;
        // Scaling by frameDelta keeps the scroll speed independent of frame rate. hintIndex2 4 and
        // 50 ms give 9830 * 50 / 1000 = 491 per frame.
        int step = (int)(speed * frameDelta / 1000L);

        Actor pane;
        for(int n = 0; n < spriteGroup.active.size(); ++n) {
            pane = (Actor)spriteGroup.active.elementAt(n);
            // value holds the fixed-point x. The screen x is derived from it each frame.
            pane.level -= step;
            pane.setPosition(FixedMath.toPixelsCeil(pane.level), pane.posY);
        }

    }

    private static void updatePaneState() {
        if (needsLayout2) {
            drawPanes();
        }

        if (needsReload) {
            prepareRound();
            clearButtons();
            addButton(0, 585, 70, 55, 201, false);
            setupPairBoard(level);
            needsReload = false;
        }

        if (phase == 0) {
            spriteGroup.expireItems();
            scrollPanes();
            // The choice panel slides from 685 up to 420 in steps of 8 before input opens.
            baseY2 = FixedMath.stepToward(baseY2, 8, 420);
            if (baseY2 == 420) {
                phase = 2;
                phaseStartTime = 0L;
            }
        }

        if (phase == 2) {
            spriteGroup.expireItems();
            scrollPanes();
            checkKeyPressed(1040);
            handleInput2();
            updateTimer();
        }

        if (phase == 1) {
            spriteGroup.expireItems();
            scrollPanes();
            Actor first = (Actor)spriteGroup.active.elementAt(0);
            // Scrolling stops once the first pane reaches 720 - 360 * cursorY2. With 2 panes that
            // is x 0.
            if (first.posX <= -cursorY2 * 360 + 720) {
                phase = 0;
            }

            // Taps during the scroll are dropped, except button 201.
            if (pendingEvent != null && pendingEvent.tag != 201) {
                pendingEvent = null;
            }

            actionPending = false;
        }
        if (checkTimeout()) {
            queueState(12);
        }

    }

    private static void drawPaneHud() {
        drawLevelBanner();
        drawLayer(29, 7, 180, 300);
        drawLayer(29, 37 + answerSlot, 180, 300);
        drawLayer(29, 55, 180, 300);
        spriteGroup.tickItems();
        if (hasBonus) {
            for(int n = 0; n < buttonCount; ++n) {
                drawLayer(29, n + 52, 60 + n * 120, 309);
            }
        }

        if (active) {
            // highlight is set only for this ring draw and is cleared right after.
            highlight = activeState == 11;
            drawRingSimple(29, cellValues, columnBase, currentRing, 84, baseY2 + 60, 29, 40);
            highlight = false;
            formatText(strings[518], strings[511], 2, 330, 30, 0 + colorIndex2, true, 48, 0, 0, true);
        }

        drawSelectionLabel();
        drawTimerHud(-1, -1);

    }

    private static void createButtons() {
        // Levels below 33 get 2 buttons, below 66 get 3, others get 4.
        if (level < 33) {
            dialog = new ObjectPool(8, 2, 0);
            dialog.obtain(0, FixedMath.toFixed(60), FixedMath.toFixed(277), 516);
            dialog.obtain(1, FixedMath.toFixed(300), FixedMath.toFixed(277), 2049);
        } else if (level < 66) {
            dialog = new ObjectPool(8, 3, 0);
            dialog.obtain(0, FixedMath.toFixed(60), FixedMath.toFixed(277), 516);
            dialog.obtain(1, FixedMath.toFixed(300), FixedMath.toFixed(277), 2049);
            dialog.obtain(2, FixedMath.toFixed(180), FixedMath.toFixed(382), 8200);
        } else {
            dialog = new ObjectPool(8, 4, 0);
            dialog.obtain(0, FixedMath.toFixed(60), FixedMath.toFixed(277), 516);
            dialog.obtain(1, FixedMath.toFixed(300), FixedMath.toFixed(277), 2049);
            dialog.obtain(2, FixedMath.toFixed(180), FixedMath.toFixed(382), 8200);
            dialog.obtain(3, FixedMath.toFixed(180), FixedMath.toFixed(180), 130);
        }
        layoutMainMenu();
    }

    private static void startRound2() {
        phase = 2;
        spriteGroup.recycleAll();
        gridCells2 = new int[4][5];
        bonusTable = new int[4];

        for(int row = 0; row < gridCells2.length; ++row) {
            for(int col = 0; col < gridCells2[row].length; ++col) {
                gridCells2[row][col] = -1;
            }
        }

        mode = 0;
        rowBuffer = new int[5];
        // Exactly one piece, chosen at random, gets flag 1. stepSpeed keeps its order and
        // bonusCount2 its column.
        int chosen = FixedMath.randomRange(0, tileAttributes[level][1] - 1);

        for(int n = 0; n < tileAttributes[level][1]; ++n) {
            int free;
            if (chosen == n) {
                bonusCount2 = pickFreeIndex();
                scale = n;
                spriteGroup.obtain(bonusCount2, 1, n, 0);
            } else {
                free = pickFreeIndex();
                spriteGroup.obtain(free, 0, n, 0);
            }
        }

        for(int n = 0; n < dialog.active.size(); ++n) {
            dialog.itemAt(n).setAnimation(n + 0);
        }

        activeIndex = 0;
        frameTick = 0;
    }

    private static int pickFreeIndex() {
        int index;
        // Rejection sampling over 5 columns. More than 5 calls per round would never return, so
        // tileAttributes[level][1] must be at most 5.
        do {
            index = FixedMath.randomRange(0, 4);
        } while(rowBuffer[index] > 0);

        rowBuffer[index] = 1;
        return index;
    }

    private static void layoutMainMenu() {
        needsLayout2 = false;
        addButton(127, 120, 112, 112, 3, false);
        addButton(3, 235, 112, 112, 0, false);
        addButton(262, 235, 112, 112, 1, false);
        addButton(120, 363, 112, 112, 2, false);
        addButton(0, 585, 70, 55, 201, false);
    }

    /**
     * Phase 2 runs the layers until they settle, phase 3 takes one answer, and phase 4 holds the
     * outcome for 15 frames, then requests a reload.
     */
    private static void updateGameState() {
        if (needsLayout2) {
            layoutMainMenu();
        }
        if (checkTimeout()) {
            queueState(12);
        }
        // The reload runs before the phase switch, so the new round's phase 2 starts in this same
        // update.
        if (needsReload) {
            prepareRound();
            dialog.recycleAll();
            dialog = null;
            createButtons();
            startRound2();
            layoutMainMenu();
            needsReload = false;
        }
        switch (phase) {
            case 2: {
                spriteGroup.expireItems();
                dialog.expireItems();
                // Settled once no actor is left in the state layer and every dialog actor has landed.
                boolean settled = true;
                if (spriteGroup.active.size() <= 0) {
                    for (int i = 0; i < dialog.active.size(); ++i) {
                        Actor actor = (Actor) dialog.active.elementAt(i);
                        if (actor.animation > 3) {
                            settled = false;
                            break;
                        }
                    }
                } else {
                    settled = false;
                }
                if (settled) {
                    phase = 3;
                    phaseStartTime = 0L;
                }
                // Taps while the layers settle are dropped; id 201 is left in place.
                if (pendingEvent != null && pendingEvent.tag != 201) {
                    pendingEvent = null;
                    return;
                }
                break;
            }
            case 3: {
                if (result == 0) {
                    updateTimer();
                }
                if (frameTick == 0) {
                    activeIndex = -1;
                    if (pendingEvent != null && pendingEvent.tag != 201) {
                        activeIndex = pendingEvent.tag;
                        pendingEvent = null;
                    }
                    // A key pressed in the same frame overrides a touch.
                    if (checkKeyPressed(8200)) {
                        activeIndex = 2;
                    } else if (checkKeyPressed(130)) {
                        activeIndex = 3;
                    } else if (checkKeyPressed(516)) {
                        activeIndex = 0;
                    } else if (checkKeyPressed(2049)) {
                        activeIndex = 1;
                    }
                    // Choices open up with the level: 0 and 1 below level 33, up to 2 below 66,
                    // all four from 66 on. Other picks are ignored and frameTick stays 0.
                    if (activeIndex >= 0 && (level < 33 && activeIndex <= 1 || level >= 33 && level < 66 && activeIndex <= 2 || level >= 66 && activeIndex <= 3)) {
                        result = -1;
                        for (int i = 0; i < gridCells2[activeIndex].length; ++i) {
                            if (gridCells2[activeIndex][i] != scale) continue;
                            result = 1;
                        }
                        dialog.itemAt(mode).setAnimation(22 + mode);
                        // frameTick rises twice on the answer frame, so phase 4 starts on the 14th
                        // frame counting that one.
                        ++frameTick;
                    }
                }
                if (frameTick <= 0) break;
                ++frameTick;
                if (frameTick != 15) break;
                frame = result == 1 ? 2 : 3;
                phase = 4;
                blinkTicks = 0;
                updateScore();
                break;
            }
            case 4: {
                if (++blinkTicks < 15) break;
                result = 0;
                needsReload = true;
                phase = 2;
                break;
            }
        }
    }

    private static void initBoard() {
        stopPlayer(1);
        spriteGroup = new ObjectPool(1, 8, 0);
        buttons = new Actor[4];
        for (int i = 0; i < 4; ++i) {
            Actor actor = spriteGroup.obtain(1, 0, 0, 0);
            // The four tiles sit at equal angle steps on a radius of 120 around (180, 410).
            actor.posX = 180 + FixedMath.longToFixed(FixedMath.cosFixed(i * 0x80000) * 120);
            actor.posY = 410 + FixedMath.longToFixed(FixedMath.sinFixed(i * 0x80000) * 120);
            actor.playLoop(30, 16 + i);
            GameLoop.buttons[i] = actor;
        }
        GameLoop.loadLevel4(level);
    }

    private static void loadLevel4(int n) {
        int[] levelTable = ((int[][])resources[11])[n];
        charIndex = levelTable[0];
        colCount = levelTable[1];
        lastAction = levelTable[2];
        for (int i = 0; i < 4; ++i) {
            buttons[i].playLoop(30, 16 + i);
        }
        sequence = new int[FixedMath.randomRange(colCount, lastAction)];
        sequenceIndex = 0;
        for (int i = 0; i < GameLoop.sequence.length; ++i) {
            // Steps are tile indices 0 to 3, the same ids the layoutMenuShifted buttons send.
            sequence[i] = FixedMath.randomRange(0, 100) % 4;
            // No two equal steps in a row.
            while (i >= 1 && sequence[i] == sequence[i - 1]) {
                sequence[i] = FixedMath.randomRange(0, 100) % 4;
            }
        }
        // Phases run 2 (wait on timer 1), then 0 (show one step per timer 0 expiry), then 3 (wait
        // on timer 1 again), then 1 (the player repeats the sequence).
        phase = 2;
        clearTimers();
        startTimer(0, charIndex);
        startTimer(1, 600);
        layoutMenuShifted();
    }

    private static void selectTile2(int n) {
        buttons[n].playOnce(30, 0 + n);
        playSoundIfEnabled(n);
    }

    private static void refreshTiles() {
        int i = 0;
        while (i < 4) {
            // Only a tile still on its finished one-shot animation n goes back to its loop 16 + n.
            if (buttons[i].animation == 0 + i && buttons[i].animDone) {
                buttons[i].playLoop(30, 16 + i);
            }
            ++i;
        }
    }

    private static void layoutMenuShifted() {
        needsLayout2 = false;
        addButton(128, 118 + hudHeight2, 105, 105, 3, false);
        addButton(15, 240 + hudHeight2, 105, 105, 2, false);
        addButton(250, 240 + hudHeight2, 105, 105, 0, false);
        addButton(128, 360 + hudHeight2, 105, 105, 1, false);
        addButton(0, 585, 70, 55, 201, false);
    }

    private static void updateLevelPlay() {
        if (needsLayout2) {
            layoutMenuShifted();
        }
        if (needsReload) {
            prepareRound();
            loadLevel4(level);
            needsReload = false;
        }
        tickTimers();
        if (phase == 2 && isTimerExpired(1)) {
            phase = 0;
        }
        if (phase == 3 && isTimerExpired(1)) {
            phase = 1;
            phaseStartTime = 0L;
        }
        if (phase == 0) {
            if (isTimerExpired(0)) {
                if (sequenceIndex >= sequence.length) {
                    phase = 3;
                    // Rewinds so the player's input is checked from the first step.
                    sequenceIndex = 0;
                    startTimer(1, 600);
                } else {
                    selectTile2(sequence[sequenceIndex]);
                    ++sequenceIndex;
                    startTimer(0, charIndex);
                }
            }
            if (pendingEvent != null && pendingEvent.tag != 201) {
                pendingEvent = null;
            }
        }
        if (phase == 1) {
            updateTimer();
            if (result != 0) {
                queueState(11);
            } else if (checkKeyPressed(10895) || pendingEvent != null && pendingEvent.tag != 201) {
                // A key passing the combined check but matching none of the three below picks tile
                // 0. A touch overrides any key.
                int n = 0;
                if (checkKeyPressed(8200)) {
                    n = 1;
                }
                if (checkKeyPressed(516)) {
                    n = 2;
                }
                if (checkKeyPressed(130)) {
                    n = 3;
                }
                if (pendingEvent != null) {
                    n = pendingEvent.tag;
                    pendingEvent = null;
                }
                selectTile2(n);
                // The first wrong tile ends the round; matching the last step wins.
                if (n == sequence[sequenceIndex]) {
                    ++sequenceIndex;
                    if (sequenceIndex >= sequence.length) {
                        result = 1;
                    }
                } else {
                    result = -1;
                }
            }
        }
        refreshTiles();
        if (checkTimeout()) {
            queueState(12);
        }
    }

    private static void reverseNumberSeq() {
        int[] array = new int[5];
        for (int i = 0; i < 5; ++i) {
            array[i] = cacheIndex[i];
        }
        for (int i = 0; i < 5; ++i) {
            cacheIndex[i] = array[4 - i];
        }
    }

    /**
     * Each levelTable row holds two bounds for the first term and a pattern kind whose sign flips
     * direction. Column 3 at zero hides the first of the five terms; any other value hides the
     * last.
     */
    private static void buildAnswerChoices() {
        answerTimer = 0;
        cacheIndex = new int[5];
        if (levelTable[level][3] == 0) {
            answerIndex = 0;
        } else {
            answerIndex = 4;
        }
        labelTexts = new String[4];
        int n = levelTable[level][2];
        int next = FixedMath.randomRange(levelTable[level][1], levelTable[level][0]);
        int n3 = 0;
        // Any kind outside 1 to 5 in magnitude leaves all five terms at 0.
        switch (Math.abs(n)) {
            case 1: {
                // Kind 1 uses a fixed step that grows with the level; kind -1 is the same run
                // reversed.
                if (level < 11) {
                    n3 = FixedMath.randomRange(1, 5);
                } else if (level < 27) {
                    n3 = FixedMath.randomRange(5, 15);
                } else {
                    n3 = FixedMath.randomRange(10, 30);
                }
                cacheIndex[0] = next;
                for (int i = 1; i < 5; ++i) {
                    cacheIndex[i] = cacheIndex[i - 1] + n3;
                }
                if (n != -1) break;
                GameLoop.reverseNumberSeq();
                break;
            }
            case 2: {
                // Kind -2 reverses the run, so each term divides the previous one by n3 with no
                // remainder.
                n3 = FixedMath.randomRange(2, 3);
                cacheIndex[0] = next;
                for (int i = 1; i < 5; ++i) {
                    cacheIndex[i] = cacheIndex[i - 1] * n3;
                }
                if (n != -2) break;
                GameLoop.reverseNumberSeq();
                break;
            }
            case 3: {
                int next2;
                if (level < 66) {
                    n3 = FixedMath.randomRange(2, 5);
                    next2 = FixedMath.randomRange(2, 5);
                } else {
                    n3 = FixedMath.randomRange(4, 10);
                    next2 = FixedMath.randomRange(3, 7);
                }
                cacheIndex[0] = next;
                // The step widens by next2 each term: start 10, n3 3, next2 2 gives 10, 13, 18,
                // 25, 34.
                if (n == 3) {
                    for (int i = 1; i < 5; ++i) {
                        cacheIndex[i] = cacheIndex[i - 1] + n3 + next2 * (i - 1);
                    }
                    break;
                }
                if (n != -3) break;
                for (int i = 1; i < 5; ++i) {
                    cacheIndex[i] = cacheIndex[i - 1] - n3 - next2 * (i - 1);
                }
                break;
            }
            case 4: {
                int next2;
                if (level < 66) {
                    n3 = FixedMath.randomRange(2, 5);
                    next2 = FixedMath.randomRange(2, 5);
                } else {
                    n3 = FixedMath.randomRange(4, 10);
                    next2 = FixedMath.randomRange(3, 7);
                }
                cacheIndex[0] = next;
                // The step narrows by next2 each term: start 10, n3 5, next2 2 gives 10, 15, 18,
                // 19, 18.
                if (n == 4) {
                    for (int i = 1; i < 5; ++i) {
                        cacheIndex[i] = cacheIndex[i - 1] + n3 - next2 * (i - 1);
                    }
                    break;
                }
                if (n != -4) break;
                for (int i = 1; i < 5; ++i) {
                    cacheIndex[i] = cacheIndex[i - 1] - n3 + next2 * (i - 1);
                }
                break;
            }
            case 5: {
                n3 = FixedMath.randomRange(2, 3);
                int next2 = FixedMath.randomRange(2, 20);
                cacheIndex[0] = next;
                // Kind 5 ignores the sign: start 1, n3 2, next2 3 gives 1, 5, 13, 29, 61.
                for (int i = 1; i < 5; ++i) {
                    cacheIndex[i] = cacheIndex[i - 1] * n3 + next2;
                }
                break;
            }
        }
        if (Math.abs(n) == 2) {
            if (n == 2) {
                for (int i = 0; i < 4; ++i) {
                    labelTexts[i] = new StringBuffer().append("*").append(n3).toString();
                }
            } else {
                for (int i = 0; i < 4; ++i) {
                    labelTexts[i] = new StringBuffer().append("/").append(n3).toString();
                }
            }
        } else {
            // Negative differences carry their own minus sign. Once one is negative, later labels
            // also drop the "+".
            String str = "+";
            for (int i = 0; i < 4; ++i) {
                if (cacheIndex[i + 1] - cacheIndex[i] < 0) {
                    str = "";
                }
                labelTexts[i] = new StringBuffer().append(str).append(cacheIndex[i + 1] - cacheIndex[i]).toString();
            }
        }
        // The hidden term is the value the player must enter.
        messageTimer = cacheIndex[answerIndex];
        header = strings[523];
        resetCodeEntry();
    }

    private static void updateDigitEntry() {
        if (needsLayout2) {
            drawButtons();
            addButton(290, 585, 70, 55, 202, false);
        }
        if (checkTimeout()) {
            queueState(12);
        }
        if (needsReload) {
            prepareRound();
            buildAnswerChoices();
            drawButtons();
            addButton(290, 585, 70, 55, 202, false);
            needsReload = false;
        }
        // Input stays closed until the reveal counter, advanced in drawDigitEntry, reaches 25.
        if (answerTimer >= 25) {
            updateTimer();
            int n = getPressedKeyIndex();
            if (pendingEvent != null && pendingEvent.tag < 201) {
                n = pendingEvent.tag;
                // alertTimer keeps the touched id for the keypad highlight. The highlighted key is
                // alertTimer - 1, and 100 turns the highlight off.
                alertTimer = n;
            }
            if (n != -1) {
                // Digits are appended in base 10: 1 then 7 gives 17. A leading 0 counts toward
                // inputLength without changing the value, so 0 then 7 gives 7.
                countdown = countdown * 10 + n;
                ++enteredDigits;
            }
            // The key and the 202 button both drop the last digit by integer division: 17 becomes
            // 1.
            if (checkKeyPressed(131076) && enteredDigits > 0) {
                countdown /= 10;
                --enteredDigits;
                alertTimer = 100;
            }
            if (pendingEvent != null && pendingEvent.tag == 202 && enteredDigits > 0) {
                countdown /= 10;
                --enteredDigits;
                alertTimer = 100;
            }
            hintIndex = (int)(hintIndex - frameDelta);
            if (hintIndex <= 0) {
                hintIndex = 0;
            }
            // The answer is judged as soon as the last digit is in, with no confirm step.
            if (enteredDigits >= inputLength) {
                if (messageTimer == countdown) {
                    result = 1;
                } else {
                    result = -1;
                }
                queueState(11);
            }
            if (pendingEvent != null && pendingEvent.tag != 201) {
                pendingEvent = null;
            }
        }
        // Taps during the reveal are discarded too, so they cannot turn into digits once input
        // opens.
        if (pendingEvent != null && pendingEvent.tag != 201) {
            pendingEvent = null;
        }
    }

    private static void drawDigitEntry() {
        GameLoop.drawLevelBanner();
        GameLoop.drawTimerHud(-1, -1);
        GameLoop.drawSelectionLabel();
        if (active) {
            for (int i = 0; i < digitChars.length; ++i) {
                int n = 5;
                if (i == alertTimer - 1) {
                    n = 9;
                }
                if (alertTimer == 100) {
                    n = 5;
                }
                char c = digitChars[i];
                // Keys sit on a pitch of (cellSize2 + 30) * 3 / 2. Entries past index 4 form a
                // second row, moved back five pitches and down one pitch plus 5. With cellSize2 =
                // 10 the pitch is 60, and entry 6 lands at x 72.
                int n2 = 12 + i * (cellSize2 + 30) * 3 / 2;
                int n3 = 440 + baseY3;
                if (i > 4) {
                    n3 += (cellSize2 + 30) * 3 / 2 + 5;
                    n2 -= 5 * (cellSize2 + 30) * 3 / 2;
                }
                GameLoop.drawPanelRect(n2, n3, (cellSize2 + 28) * 3 / 2, (cellSize2 + 28) * 3 / 2);
                GameLoop.drawText(new StringBuffer().append("").append(c).toString(), n2 + (cellSize2 + 28) * 3 / 2 / 2, n3 + (cellSize2 + 20) * 3 / 2 / 2, 4112 | n, 0);
            }
            // The alpha field stays set on the sheet, so it is put back to 255 for later draws.
            sprites[38].alpha = 191;
            sprites[38].paintFrame(GameLoop.graphics, 0, 180, 320, 0);
            sprites[38].alpha = 255;
            sprites[38].paintFrame(GameLoop.graphics, 1, 180, 320, 0);
            int n4 = 54;
            // One more term appears every 5 draws, and updateDigitEntry opens input at 25.
            if (answerTimer < 25) {
                ++answerTimer;
            }
            int i = 0;
            while (i < 5) {
                // Terms are revealed left to right, so n4 still ends at 54 + 63 * i, the same
                // formula as n5 for the hidden slot.
                if (i * 5 <= answerTimer) {
                    if (answerIndex == i) {
                        if (enteredDigits != 0) {
                            // After a full wrong entry, the expected value is shown after
                            // strings[524].
                            if (enteredDigits >= inputLength && result != 1 && result == -1) {
                                GameLoop.drawText(new StringBuffer().append(strings[524]).append(messageTimer).toString(), 180, 345, 4112 | 9, 0);
                            }
                            if (result == -1 && result == -1) {
                            }
                        }
                    } else {
                        GameLoop.drawText(new StringBuffer().append("").append(cacheIndex[i]).toString(), n4, 268, 12304, 0);
                    }
                    n4 += 63;
                }
                ++i;
            }
            cursorBlink = false;
            GameLoop.drawMessageBox(strings[523], 60, false);
            int n5 = 54 + 63 * answerIndex;
            textWidth2 = 0;
            int n6 = 3;
            if (result == 1) {
                n6 = 1;
            } else if (result == -1) {
                n6 = 2;
            }
            if (enteredDigits != 0) {
                GameLoop.drawText(new StringBuffer().append("").append(countdown).toString(), n5, 268, 12304 | n6, 0);
            }
            // The cursor shows for 5 of every 10 counts, and only while digits are still missing.
            if (stateFrames[stackTop] % 10 < 5 && enteredDigits < inputLength) {
                GameLoop.drawText("_", n5 + textWidth2 / 2, 268, 12288 | n6, 0);
            }
            if (enteredDigits != 0) {
                GameLoop.drawOptionLabels(-1, 6);
            }
        }
    }

    private static void loadDataBlock() {
        FixedMath.setSource(dataBlock = (byte[])resources[0]);
        // The block starts with a count, followed by that many ints. These are kept in bonusValues
        // and passed with the block to extractChunk.
        bonusValues = new int[dataCount = FixedMath.readUShortLE()];
        for (int i = 0; i < GameLoop.bonusValues.length; ++i) {
            bonusValues[i] = FixedMath.readUShortLE();
        }
        boxX = -1;
        GameLoop.loadRowTable();
    }

    // Little-endian 16-bit value at the given offset.
    private static int readShort(byte[] byArray, int n) {
        // The high byte is not masked, so the value is signed. Bytes 0x34, 0x12 give 0x1234, and
        // bytes 0x00, 0xFF give -256.
        return byArray[n + 1] << 8 | byArray[n] & 255;
    }

    /**
     * Records are 14 bytes, seven shorts: the id, x and y scaled by 3/2 (y also shifted by 175, so
     * 100 becomes 325), a marker flag, a type, and two linked row ids. Trailing bytes short of a
     * full record are ignored.
     */
    private static void loadRowTable() {
        markerIndex = 0;
        int next;
        int next2;
        // Each ten levels share a band of 15 layouts; level 23 picks between 30 and 44.
        int n2 = next = level / 10 * 15;
        next2 = n2 + 14;
        // Pick a layout different from the previous one.
        while ((n2 = FixedMath.randomRange(next, next2)) == boxX) {
        }
        boxX = n2;
        compressedData = GameLoop.extractChunk(bonusValues, dataBlock, n2);
        animGrid = new int[compressedData.length / 14][10];
        int n3 = 0;
        Vector<int[]> vector = new Vector<int[]>();
        targetCount = 0;
        doneCount = 0;
        activeSpriteCount = 0;
        finalMark = 0;
        hoverIndex = 640;
        for (int i = 0; i < animGrid.length; ++i) {
            animGrid[i][9] = GameLoop.readShort(compressedData, n3);
            n3 += 2;
            animGrid[i][2] = GameLoop.readShort(compressedData, n3) * 3 / 2;
            n3 += 2;
            animGrid[i][3] = GameLoop.readShort(compressedData, n3) * 3 / 2 + 175;
            n3 += 2;
            animGrid[i][4] = GameLoop.readShort(compressedData, n3);
            if (animGrid[i][4] == 1) {
                markerIndex = i;
            }
            n3 += 2;
            animGrid[i][0] = 1;
            animGrid[i][5] = GameLoop.readShort(compressedData, n3);
            // Type 2 rows are the pickable ones. cursorX4 follows the last one read, sitting 52
            // above its y.
            if (animGrid[i][5] == 2) {
                animGrid[i][1] = 4;
                cursorX4 = animGrid[i][3] - 52;
            } else {
                animGrid[i][1] = FixedMath.randomRange(0, 3);
                // A type 1 row whose y is below the current hoverIndex resets it to that y minus
                // 75. Another 75 comes off after the loop.
                if (animGrid[i][5] == 1 && animGrid[i][3] < hoverIndex) {
                    hoverIndex = animGrid[i][3] - 75;
                }
            }
            n3 += 2;
            if (animGrid[i][5] == 2) {
                // Keep the selectable rows sorted by x position.
                int n4;
                for (n4 = 0; n4 < vector.size(); ++n4) {
                    int[] array = vector.elementAt(n4);
                    // The strict comparison keeps rows with equal x in reading order.
                    if (animGrid[i][2] < array[1]) break;
                }
                vector.insertElementAt(new int[]{i, animGrid[i][2]}, n4);
            }
            if (animGrid[i][5] == 1) {
                ++targetCount;
            }
            animGrid[i][6] = GameLoop.readShort(compressedData, n3);
            n3 += 2;
            animGrid[i][7] = GameLoop.readShort(compressedData, n3);
            n3 += 2;
            animGrid[i][8] = 0;
        }
        carIndexes = new int[vector.size()];
        for (int i = 0; i < GameLoop.carIndexes.length; ++i) {
            carIndexes[i] = vector.elementAt(i)[0];
        }
        phase = 0;
        hoverIndex -= 75;
        boxWidth = FixedMath.randomRange(60, 120);
        // For example, hoverIndex 100 and cursorX4 300 give clipH 110.
        clipH = (cursorX4 - hoverIndex) / 2 + 10;
        boxY = 45;
        cellsLeft = hoverIndex;
        phaseStartTime = 0L;
        activeSpriteCount = GameLoop.keyToSlot(carIndexes.length);
    }

    /**
     * Returns 0 when no row has the id, so an unknown link triggers row 0.
     */
    private static int findRowIndex(int n) {
        int n2 = 0;
        int i = 0;
        while (i < animGrid.length) {
            if (animGrid[i][9] == n) {
                n2 = i;
                break;
            }
            ++i;
        }
        return n2;
    }

    private static void updateRowSelect() {
        if (checkTimeout()) {
            queueState(12);
        }
        if (needsReload) {
            prepareRound();
            GameLoop.loadRowTable();
            needsReload = false;
        }
        switch (phase) {
            case 0: {
                updateTimer();
                if (gameMode2 == 2 || gameMode2 == 1 && modeB == 1) {
                    // The box walks four legs in turn, 8 units per frame. Each leg clamps to its
                    // end because the next leg starts only on an exact match. Without the clamp, a
                    // step past the end would halt the walk.
                    if (cellsLeft == hoverIndex && boxY + boxWidth < 315) {
                        if ((boxY += 8) + boxWidth > 315) {
                            boxY = 315 - boxWidth;
                        }
                    } else if (boxY + boxWidth == 315 && cellsLeft + clipH < cursorX4) {
                        if ((cellsLeft += 8) + clipH > cursorX4) {
                            cellsLeft = cursorX4 - clipH;
                        }
                    } else if (cellsLeft + clipH == cursorX4 && boxY > 45) {
                        if ((boxY -= 8) < 45) {
                            boxY = 45;
                        }
                    } else if (boxY == 45 && cellsLeft > hoverIndex && (cellsLeft -= 8) < hoverIndex) {
                        cellsLeft = hoverIndex;
                    }
                }
                if (checkKeyRepeat(516)) {
                    // Wraps backwards: with 3 rows, index 0 goes to 2.
                    activeSpriteCount = (activeSpriteCount + carIndexes.length - 1) % carIndexes.length;
                } else if (checkKeyRepeat(2049)) {
                    activeSpriteCount = (activeSpriteCount + 1) % carIndexes.length;
                } else if (checkKeyPressed(1040)) {
                    elapsedTicks = 0L;
                    playSoundIfEnabled(30);
                    phase = 1;
                    animGrid[carIndexes[activeSpriteCount]][8] = 1;
                }
                // Row buttons are added only while rowButtonsAdded is false. Their ids are
                // positions in carIndexes, not rows of animGrid.
                if (!buttonsDirty) {
                    for (int i = 0; i < carIndexes.length; ++i) {
                        GameLoop.addButton(animGrid[carIndexes[i]][2] - 30, animGrid[carIndexes[i]][3] - 65, 60, 85, i, false);
                    }
                    buttonsDirty = true;
                }
                if (pendingEvent != null && pendingEvent.tag != 201) {
                    activeSpriteCount = pendingEvent.tag;
                    elapsedTicks = 0L;
                    playSoundIfEnabled(30);
                    phase = 1;
                    animGrid[carIndexes[pendingEvent.tag]][8] = 1;
                    pendingEvent = null;
                    // After a touch pick, only the id 201 button remains, with a narrower hit box.
                    clearButtons();
                    GameLoop.addButton(0, 585, 35, 55, 201, false);
                    return;
                }
                break;
            }
            case 1: {
                int n;
                if (finalMark == 0) {
                    finalMark = 1;
                }
                n = 0;
                // Column 8 is the row state: 0 is idle, and 1 to 4 means triggered, advancing one
                // step per frame. At 3 a row triggers the rows whose ids sit in columns 6 and 7,
                // where 0 means no link. A row triggered here that lies later in animGrid advances
                // again in this same pass.
                while (n < animGrid.length) {
                    if (animGrid[n][8] > 0 && animGrid[n][8] < 4) {
                        animGrid[n][8] = animGrid[n][8] + 1;
                        finalMark = 0;
                    }
                    if (animGrid[n][8] == 3) {
                        if (animGrid[n][6] > 0) {
                            int n2 = GameLoop.findRowIndex(animGrid[n][6]);
                            if (animGrid[n2][8] == 0) {
                                animGrid[n2][8] = 1;
                                if (animGrid[n2][5] == 1) {
                                    ++doneCount;
                                }
                                finalMark = 0;
                            }
                        }
                        if (animGrid[n][7] > 0) {
                            int n3 = GameLoop.findRowIndex(animGrid[n][7]);
                            if (animGrid[n3][8] == 0) {
                                animGrid[n3][8] = 1;
                                if (animGrid[n3][5] == 1) {
                                    ++doneCount;
                                }
                                finalMark = 0;
                            }
                        }
                    }
                    ++n;
                }
                // This settles on the fourth frame in a row where no row advanced. A quiet frame
                // lifts finalMark from 0 to 1 and then 2, and the next three quiet frames take
                // it to 5. Any advance resets it to 0.
                if (finalMark > 0) {
                    finalMark = finalMark + 1;
                }
                if (finalMark != 5) break;
                // The round is won only when the chain reached every type 1 row. The picked row is
                // type 2 and is not counted.
                if (doneCount == targetCount) {
                    result = 1;
                } else {
                    result = -1;
                }
                queueState(11);
                break;
            }
        }
    }

	private static void drawCategoryList() {
		drawLevelBanner();
		drawTimerHud(-1, -1);
		drawSelectionLabel();
		if (active) {
			drawMessageBox(strings[525], 75, false);
			switch (phase) {
				case 0:
				case 1:
					// In these modes the first pass is clipped to the list area.
					if ((gameMode2 == 2 || gameMode2 == 1 && modeB == 1) && phase == 0) {
						graphics.setClip(boxY, cellsLeft, boxWidth, clipH);
					}
					for (int item = 0; item < animGrid.length; item++) {
						if (animGrid[item][0] != 0) {
							sprites[31].setPalette(animGrid[item][1]);
							if (animGrid[item][5] == 2) {
								drawLayer(31, animGrid[item][8] + 18, animGrid[item][2], animGrid[item][3]);
							} else {
								drawLayer(31, animGrid[item][8], animGrid[item][2], animGrid[item][3]);
							}
							if (animGrid[item][5] == 1) {
								if (animGrid[item][8] == 0) {
									drawAnimSprite(31, 2, blinkTime, animGrid[item][2], animGrid[item][3]);
								} else {
									drawAnimSprite(31, 3, blinkTime, animGrid[item][2], animGrid[item][3]);
								}
							}
						}
					}
					if ((gameMode2 == 2 || gameMode2 == 1 && modeB == 1) && phase == 0) {
						// draw the items a second time in the band below the list, then frame the list
						graphics.setClip(0, cursorX4 + 22, 360, 640 - cursorX4);
						for (int item = 0; item < animGrid.length; item++) {
							if (animGrid[item][0] != 0) {
								sprites[31].setPalette(animGrid[item][1]);
								if (animGrid[item][5] == 2) {
									drawLayer(31, animGrid[item][8] + 18, animGrid[item][2], animGrid[item][3]);
								} else {
									drawLayer(31, animGrid[item][8], animGrid[item][2], animGrid[item][3]);
								}
								if (animGrid[item][5] == 1) {
									if (animGrid[item][8] == 0) {
										drawAnimSprite(31, 2, blinkTime, animGrid[item][2], animGrid[item][3]);
									} else {
										drawAnimSprite(31, 3, blinkTime, animGrid[item][2], animGrid[item][3]);
									}
								}
							}
						}
						graphics.setClip(0, 0, 360, 640);
						graphics.setColor(0);
						graphics.drawLine(23, hoverIndex - 22, 337, hoverIndex - 22);
						graphics.drawLine(23, cursorX4 + 22, 337, cursorX4 + 22);
						graphics.drawLine(23, hoverIndex - 22, 23, cursorX4 + 22);
						graphics.drawLine(337, hoverIndex - 22, 337, cursorX4 + 22);
					}
					if (result == -1) {
						drawAnimSprite(45, 28, 0L, animGrid[markerIndex][2], animGrid[markerIndex][3]);
					}
					// res[31] is shared, so its palette is reset after the per-item changes.
					sprites[31].setPalette(0);
					// Advance once per draw until the last frame of animation 1, then hold there.
					if (phase != 0 && elapsedTicks < sprites[31].frameCount(1) - 1) {
						elapsedTicks += 1L;
					}
					break;
				default:
					break;
			}
		}
	}

	private static void printSpeedStats() {
		System.out.println(" - CATEGORIES VALUES :");
		System.out.println("\tANSWERS = " + goodAnswers + "/" + (colEnd + goodAnswers));
		System.out.println("\tACCURACY = " + accuracy);
		bestSerie = bestStreak;
		System.out.println("\tBEST SERIE = " + bestSerie);
		if (goodAnswers == 0) {
			averageSpeed = -1;
		} else {
			System.out.println("\tSPEED : FAST = " + fastCount + ", NORMAL = " + normalCount + ", SLOW = " + blinkTimer);
			// fast answers weigh 2, normal ones 1 and slow ones nothing
			int weighted = (fastCount << 1) + normalCount;
			// Fixed point with 8 fraction bits, then rounded to the nearest whole step by the 128
			// thresholds below. Example: 3 fast, 1 normal, 5 good answers gives weighted 7,
			// 7*256/5 = 358, and 358-256 < 128 gives 1 (normal).
			averageSpeed = (weighted << 8) / goodAnswers;
			System.out.println("\t\ts_iSpeed = " + averageSpeed + ", number of answers = " + goodAnswers);
			// Bands are below 128 slow, below 384 normal, below 640 fast. A higher value only
			// happens if the speed counts exceed goodAnswers, and it falls back to normal.
			if (averageSpeed < 128) {
				averageSpeed = 0;
			} else if (averageSpeed - 256 < 128) {
				averageSpeed = 1;
			} else if (averageSpeed - 512 < 128) {
				averageSpeed = 2;
			} else {
				System.out.println("!!! CANNOT COMPUTE SPEED : " + averageSpeed);
				averageSpeed = 1;
			}
		}
		if (averageSpeed == -1) {
			System.out.println("\tAVG SPEED = -");
		} else if (averageSpeed <= 0) {
			System.out.println("\tAVG SPEED = SLOW");
		} else if (averageSpeed == 1) {
			System.out.println("\tAVG SPEED = NORMAL");
		} else {
			System.out.println("\tAVG SPEED = FAST");
		}
	}

	private static void printCategoryComments() {
		System.out.println(" - CATEGORIES COMMENTS :");
		comments = new int[4];
		int answered = goodAnswers + colEnd;
		int column = 1;
		if (categoryInfo[currentLevel][0] == 3) {
			if (level < 33) {
				column = 1;
				System.out.println("Difficulty level  = EASY");
			} else if (level >= 33 && level < 66) {
				column = 4;
				System.out.println("Difficulty level  = MEDIUM");
			} else {
				column = 7;
				System.out.println("Difficulty level  = HARD");
			}
		}
		// Three consecutive columns hold the OK, GOOD and GREAT answer counts, scaled by
		// timeRatio. Type-3 categories pick the column triple by difficulty level.
		int needGreat = scaleValue(categoryInfo[currentLevel][column + 3 - 1], goalCount, 50);
		int needGood = scaleValue(categoryInfo[currentLevel][column + 2 - 1], goalCount, 50);
		int needOk = scaleValue(categoryInfo[currentLevel][column + 1 - 1], goalCount, 50);
		System.out.println("\t\tnb answer need for BAD   = " + 1 + " (1)");
		System.out.println("\t\tnb answer need for OK    = " + needOk + " (" + categoryInfo[currentLevel][column + 1 - 1] + ")");
		System.out.println("\t\tnb answer need for GOOD  = " + needGood + " (" + categoryInfo[currentLevel][column + 2 - 1] + ")");
		System.out.println("\t\tnb answer need for GREAT = " + needGreat + " (" + categoryInfo[currentLevel][column + 3 - 1] + ")");
		if (answered >= needGreat && accuracy >= 90) {
			comments[0] = 3;
		} else if (answered >= needGood && accuracy >= 75 || answered < needGreat && answered >= needGood && accuracy >= 90) {
			comments[0] = 2;
		} else if (answered >= needOk && accuracy >= 50 || answered < needGood && answered >= needOk && accuracy >= 65) {
			comments[0] = 1;
		} else {
			comments[0] = 0;
		}
		System.out.println("\tANSWER COMMENT = " + comments[0]);
		if (accuracy >= 90) {
			comments[1] = 3;
		} else if (accuracy >= 75) {
			comments[1] = 2;
		} else if (accuracy >= 50) {
			comments[1] = 1;
		} else {
			comments[1] = 0;
		}
		// Great accuracy counts only as good when fewer answers than needGood were given. The same
		// cap applies to speed below.
		if (answered < needGood && comments[1] == 3) {
			comments[1] = 2;
		}
		System.out.println("\tACCURACY COMMENT = " + comments[1]);
		// A series is great at 10 or more in a row, or when every good answer was in one series of
		// at least needGreat.
		if (bestSerie < 10 && (bestSerie != goodAnswers || bestSerie < needGreat)) {
			if (bestSerie >= 5) {
				comments[2] = 2;
			} else if (bestSerie <= 1) {
				comments[2] = 0;
			} else if (bestSerie < 5) {
				comments[2] = 1;
			}
		} else {
			comments[2] = 3;
		}
		System.out.println("\tSERIE COMMENT = " + comments[2]);
		if (averageSpeed == 2) {
			comments[3] = 3;
		} else if (averageSpeed == 1) {
			comments[3] = 1;
		} else if (averageSpeed <= 0) {
			comments[3] = 0;
		}
		if (answered < needGood && comments[3] == 3) {
			comments[3] = 2;
		}
		System.out.println("\tSPEED COMMENT = " + comments[3]);
	}

	private static void printFinalMark() {
		System.out.println(" - FINAL MARK :");
		int total = 0;
		int great = 0;
		int bad = 0;
		int good = 0;
		int ok = 0;
		for (int n = 0; n < comments.length; ++n) {
			if (comments[n] == 3) {
				++great;
			} else if (comments[n] == 2) {
				++good;
			} else if (comments[n] == 1) {
				++ok;
			} else if (comments[n] == 0) {
				++bad;
			}
			total += comments[n] * commentWeights[n];
		}
		// Weighted comment sum times 256 over a fixed 5, rounded by the 128 thresholds. Example:
		// total 10 gives 2560/5 = 512, which is rank 2.
		int average = (total << 8) / 5;
		System.out.println("\tcomment average FLOAT = " + average);
		int rank;
		if (average < 128) {
			rank = 0;
		} else if (average - 256 < 128) {
			rank = 1;
		} else if (average - 512 < 128) {
			rank = 2;
		} else if (average - 768 < 128) {
			rank = 3;
		} else {
			System.out.println("!!! CANNOT COMPUTE COMMENT AVERAGE : " + average);
			rank = 1;
		}
		System.out.println("\tcomment average = " + rank);
		if (great == 4) {
			finalMark = 0;
		} else if (rank == 3) {
			finalMark = 1;
		} else if (rank != 2 && good < 3) {
			if (rank != 1 && ok < 3) {
				if (rank == 0) {
					if (bad == 2) {
						finalMark = 5;
					} else {
						finalMark = 6;
					}
				} else {
					System.out.println("WARNING !!! : no rank found");
				}
			} else if (bad > 0) {
				finalMark = 4;
			} else if (good >= 2) {
				finalMark = 2;
			} else {
				finalMark = 3;
			}
		} else if (great > 0) {
			if (great == 1 && bad == 0 || great > 1) {
				finalMark = 1;
			} else {
				finalMark = 2;
			}
		} else {
			finalMark = 2;
		}
		// Mark 0 needs all four comments great, and marks 0 and 1 need at least one great.
		// Otherwise the mark drops to the next level.
		if (finalMark == 0 && great < 4) {
			finalMark = 1;
		}
		if ((finalMark == 1 || finalMark == 0) && great == 0) {
			finalMark = 2;
		}
		if (finalMark == 1 || finalMark == 0) {
			grade = 13;
		}
		if (finalMark == 2) {
			grade = 11;
		}
		if (finalMark == 3) {
			grade = 9;
		}
		if (finalMark == 4) {
			grade = 7;
		}
		if (finalMark == 5) {
			grade = 5;
		}
		if (finalMark == 6) {
			grade = 3;
		}
		System.out.println("");
		System.out.println("\t=> FINAL MARK = " + finalMark);
		System.out.println("\t=> OLD MARK   = " + finishFlag);
		highlightColor = colorIndex3;
		boolean firstSpecialMode = gameMode2 == 2 || gameMode2 == 1 && modeB == 1;
		boolean secondSpecialMode = gameMode2 == 3 || gameMode2 == 1 && modeB == 2;
		int category = firstSpecialMode ? 5 : secondSpecialMode ? 6 : colorIndex3;
		// Modes use the shared slots 5 and 6, and each category holds 5 entries. Example: category
		// 2, index 3 gives slot 13, so the mark byte is at 404+39+nbTrys and the play count is at
		// 521+52.
		int slot = category * 5 + findSlotIndex2(category, currentLevel);
		// keep the best (lowest) mark per slot and difficulty
		if (gameMode2 != 1 && saveData[404 + slot * 3 + answerSlot] > finalMark) {
			saveData[404 + slot * 3 + answerSlot] = (byte) finalMark;
		}
		// The play count is stored as a 4-byte int per slot, and it grows even in mode 1, where no
		// mark is saved.
		int playCount = FixedMath.readIntBE(saveData, 521 + (slot << 2));
		FixedMath.writeIntBE(saveData, 521 + (slot << 2), playCount + 1);
		saveProgress(true);
	}

	private static void drawScorePanel(boolean active, int y, int palette) {
		graphics.setColor(13684944);
		graphics.drawLine(0, y + 57, 360, y + 57);
		graphics.drawLine(0, y + 190, 360, y + 190);
		graphics.setColor(6034836);
		graphics.drawLine(0, y + 58, 360, y + 58);
		graphics.drawLine(0, y + 192, 360, y + 192);
		drawTiledRegion(panelTiles, 0, y + 60, 360, 130);
		// Lines appear in stages measured from lastPressMillis. The whole reveal ends at 3100 ms.
		if (System.currentTimeMillis() - lastPressMillis >= 1000L) {
			drawText(strings[1431], 7, y + 72, palette + 4096, 0);
			drawText("" + goodAnswers + "/" + (colEnd + goodAnswers), 270, y + 72, palette + 4128, 0);
		}
		if (System.currentTimeMillis() - lastPressMillis >= 1400L) {
			graphics.setColor(16777215);
			graphics.drawLine(39, y + 103, 321, y + 103);
		}
		sprites[50].setPalette(palette);
		if (System.currentTimeMillis() - lastPressMillis >= 1600L) {
			drawLayer(50, 13, 180, y + 117);
			drawText(strings[507], 39, y + 117 - 4, palette, 0);
			drawText(replaceToken(strings[1502], "[V]", "" + accuracy), 270, y + 117 - 4, palette + 32, 0);
		}
		if (System.currentTimeMillis() - lastPressMillis >= 2200L) {
			drawLayer(50, 13, 180, y + 139);
			drawText(strings[1432], 39, y + 139 - 4, palette, 0);
			drawText("" + bestSerie, 270, y + 139 - 4, palette + 32, 0);
		}
		if (System.currentTimeMillis() - lastPressMillis >= 2800L) {
			drawLayer(50, 13, 180, y + 162);
			drawText(strings[1433], 39, y + 162 - 4, palette, 0);
			if (averageSpeed == 2) {
				drawText(strings[1417], 270, y + 162 - 4, palette + 32, 0);
			} else if (averageSpeed == 1) {
				drawText(strings[50], 270, y + 162 - 4, palette + 32, 0);
			} else if (averageSpeed == 0) {
				drawText(strings[1418], 270, y + 162 - 4, palette + 32, 0);
			} else {
				drawText("-", 270, y + 162 - 4, palette + 32, 0);
			}
		}
		if (System.currentTimeMillis() - lastPressMillis >= 1300L) {
			int color = palette;
			// A colour of -1 means the line keeps the screen palette.
			if (commentColors[comments[0]] != -1) {
				color = commentColors[comments[0]];
			}
			drawText(strings[commentTextIds[comments[0]]], 282, y + 73, color, 0);
		}
		if (System.currentTimeMillis() - lastPressMillis >= 1900L) {
			int color = palette;
			if (commentColors[comments[1]] != -1) {
				color = commentColors[comments[1]];
			}
			drawText(strings[commentTextIds[comments[1]]], 282, y + 117 - 4, color, 0);
		}
		if (System.currentTimeMillis() - lastPressMillis >= 2500L) {
			int color = palette;
			if (commentColors[comments[2]] != -1) {
				color = commentColors[comments[2]];
			}
			drawText(strings[commentTextIds[comments[2]]], 282, y + 139 - 4, color, 0);
		}
		if (System.currentTimeMillis() - lastPressMillis >= 3100L) {
			int color = palette;
			if (commentColors[comments[3]] != -1) {
				color = commentColors[comments[3]];
			}
			drawText(strings[commentTextIds[comments[3]]], 282, y + 162 - 4, color, 0);
		}
	}

	private static void checkIdleTimeout() {
		if (checkKeyPressed(1040)) {
			// the first press skips the reveal animation, the next one leaves the screen
			if (System.currentTimeMillis() - lastPressMillis < 4200L) {
				finished2 = true;
				// Moving the press time 4200 ms back makes every reveal delay already elapsed, so
				// the next press leaves the screen.
				lastPressMillis = System.currentTimeMillis() - 4200L;
			} else {
				finished2 = true;
				requestPop();
			}
		}
	}

	private static void loadLevel5(int questionId) {
		int[] config = ((int[][]) resources[13])[questionId];
		pairCount = config[0];
		cellCount = config[1];
		shuffleCount = config[2];
		colorOffset = FixedMath.randomRange(0, 7);
		int[] base = (effectGrid = new int[cellCount][16])[0];
		// link pairs of border slots on the first grid
		for (int i = 0; i < pairCount; ++i) {
			int length = base.length;
			int first;
			// Probe linearly from a random slot to the next free one.
			for (first = FixedMath.randomRange(0, length - 1); base[first] != 0; first = (first + 1) % length) {
			}
			base[first] = 1;
			int side = first / 4;
			// Sides hold 4 slots each, and the partner is drawn from the next three sides, taken
			// modulo 16. Example: for side 1 (slots 4-7), start runs over 8..19, which is slots
			// 8-15 and 0-3.
			int end = (side + 4 << 2) - 1;
			int start = FixedMath.randomRange(side + 1 << 2, end);
			int second = start;
			// Scan forward for a free slot up to the last candidate. If none is found there,
			// restart from start and scan backward.
			for (; base[second % length] != 0 && second != end; ++second) {
			}
			if (base[second % length] != 0) {
				second = start;
			}
			for (; base[second % length] != 0 && second >= 0; --second) {
			}
			int target = second % length;
			// Second end holds 0x100 and the first slot index. The first end holds 0x200, the
			// partner index and a colour in bits 16 and up. Consecutive pairs get distinct colours
			// for up to 8 pairs.
			base[target] = 0x100 | first;
			base[first] = 0x200 | target | (i + colorOffset) % 8 << 16;
		}
		// derive the other grids by moving link ends, until each grid differs from the previous ones
		for (int i = 1; i < cellCount; ++i) {
			boolean duplicate;
			do {
				int[] grid = effectGrid[i];
				int length = base.length;
				System.arraycopy(base, 0, grid, 0, length);
				for (int j = 0; j < shuffleCount; ++j) {
					int slot;
					for (slot = FixedMath.randomRange(0, length - 1); grid[slot] == 0; slot = (slot + 1) % length) {
					}
					// The low 8 bits are the linked slot. Masks below change only those bits, so
					// the type and colour are kept.
					int partner = grid[slot] & 0xff;
					int moved = partner;
					// Draw a slot on another side until it differs from the current partner, so
					// every shuffle moves an end.
					while (moved == partner) {
						int side = slot / 4;
						int end = (side + 4 << 2) - 1;
						moved = FixedMath.randomRange(side + 1 << 2, end) % grid.length;
					}
					// A free target just takes the moved end. A taken target swaps ends, and the
					// displaced end's own partner is relinked to the vacated slot so both links
					// stay mutual.
					if (grid[moved] == 0) {
						grid[moved] = grid[partner];
						grid[partner] = 0;
						grid[slot] = grid[slot] & ~0xff | moved;
					} else {
						int swapped = grid[moved];
						grid[moved] = grid[partner];
						grid[slot] = grid[slot] & ~0xff | moved;
						grid[partner] = swapped;
						int swappedLink = swapped & 0xff;
						grid[swappedLink] = grid[swappedLink] & ~0xff | partner;
					}
				}
				// Regenerate this grid from the base if it matches any earlier grid, so all shown
				// grids are distinct.
				duplicate = false;
				for (int j = 0; j < i; ++j) {
					int[] other = effectGrid[j];
					int[] current = effectGrid[i];
					boolean same = true;
					for (int n = 0; n < other.length; ++n) {
						if (other[n] != current[n]) {
							same = false;
							break;
						}
					}
					if (same) {
						duplicate = true;
					}
				}
			} while (duplicate);
		}
		baseY2 = 685;
		cursorTargetY = 540;
		cellValues = new int[cellCount];
		columnBase = FixedMath.randomRange(0, cellCount - 1);
		currentRing = keyToSlot(cellCount);
		phase = 0;
		drawCategoryButtons();
	}

	private static void drawCategoryButtons() {
		int offset = 0;
		// Centres 73-pixel buttons at a 90-pixel pitch on the 360 width. For 2 buttons the span is
		// 163, so (360-163)/2 gives about 100. For 3 it is 253, giving 54, and for 4 it is 343,
		// giving 9.
		switch (cellValues.length) {
			case 2:
				offset = 100;
				break;
			case 3:
				offset = 54;
				break;
			case 4:
				offset = 9;
				break;
			default:
				break;
		}
		for (int i = 0; i < cellValues.length; ++i) {
			addButton(offset + i * 90, 437, 73, 73, i, false);
		}
	}

	private static void updateMenu() {
		if (needsLayout2) {
			drawCategoryButtons();
		}
		if (needsReload) {
			prepareRound();
			clearButtons();
			addButton(0, 585, 70, 55, 201, false);
			loadLevel5(level);
			needsReload = false;
		}
		if (phase == 0) {
			// Slide both panels in at 8 and 20 pixels per step. Play starts only once both have
			// arrived.
			baseY2 = FixedMath.stepToward(baseY2, 8, 536);
			cursorTargetY = FixedMath.stepToward(cursorTargetY, 20, 180);
			if (baseY2 == 536 && cursorTargetY == 180) {
				phase = 1;
				phaseStartTime = 0L;
			}
		}
		if (phase == 1) {
			handleInput2();
			updateTimer();
			if (result != 0) {
				requestKind = 0;
				clearTimers();
				phase = 2;
				resultPanelY = -149;
				// A correct answer lingers 300 before moving on, any other result 50.
				if (result == 1) {
					startTimer(0, 300);
				} else {
					startTimer(0, 50);
				}
			}
		}
		if (phase == 2) {
			resultPanelY = FixedMath.stepToward(resultPanelY, 20, 180);
			if (resultPanelY == 180) {
				tickTimers();
				if (isTimerExpired(0)) {
					if (result == -1) {
						startTimer(0, 500);
						phase = 3;
						clearTimers();
						resultPanelY = -149;
						startTimer(0, 1000);
						queueState(11);
						bonusEarned = true;
					} else {
						queueState(11);
					}
				}
			}
		} else if (phase == 3) {
			// Progress at this index is raised to at least 6, never lowered.
			if (stateFrames[lastStackDepth] < 6) {
				stateFrames[lastStackDepth] = 6;
			}
			resultPanelY = FixedMath.stepToward(resultPanelY, 20, 180);
			if (resultPanelY == 180) {
				tickTimers();
				if (isTimerExpired(0)) {
					// Clearing result and setting needsInit makes the next update build a new
					// question.
					result = 0;
					needsReload = true;
				}
			}
		}
		if (checkTimeout()) {
			queueState(12);
		}
	}

	private static void setSpriteBounds(int[] slot, int position, int x, int y, int size) {
		int hs;
		// hs is one slot's length along a side, and half centres a position within it. Example:
		// size 200 gives hs 50 and half 25, so position 0 sits at y 175 and position 3 at y 25.
		int half = (hs = size / 4) >> 1;
		int end = position / 4;
		// Side 0 is the left edge running upward, 1 the top running right, 2 the right edge
		// running down and 3 the bottom running left. Entries 0-1 are the point on the edge, and
		// entries 2-3 are a point 18 pixels outside it.
		if (end == 0) {
			slot[0] = 0;
			slot[1] = (4 - position) * hs - half;
			slot[2] = -18;
			slot[3] = slot[1];
		}
		if (end == 1) {
			slot[0] = (position - 4) * hs + half;
			slot[1] = 0;
			slot[2] = slot[0];
			slot[3] = -18;
		}
		if (end == 2) {
			slot[0] = size;
			slot[1] = (position - 8) * hs + half;
			slot[2] = size + 18;
			slot[3] = slot[1];
		}
		if (end == 3) {
			slot[0] = (16 - position) * hs - half;
			slot[1] = size;
			slot[2] = slot[0];
			slot[3] = size + 18;
		}
		// Shift from the square's corner to a square centred on x, y.
		slot[0] += x - (size >> 1);
		slot[1] += y - (size >> 1);
		slot[2] += x - (size >> 1);
		slot[3] += y - (size >> 1);
	}

	private static void drawDoubledLine(int x1, int y1, int x2, int y2, boolean thin) {
		graphics.drawLine(x1, y1, x2, y2);
		graphics.drawLine(x1 + 1, y1, x2 + 1, y2);
		// A thin line is 2 px, copied right and down; otherwise it is 3 px in both directions.
		if (!thin) {
			graphics.drawLine(x1 - 1, y1, x2 - 1, y2);
		}
		graphics.drawLine(x1, y1 + 1, x2, y2 + 1);
		if (!thin) {
			graphics.drawLine(x1, y1 - 1, x2, y2 - 1);
		}
	}

	private static void drawMesh(int[] mesh, int originX, int originY, int scale, boolean filled, boolean labeled, boolean thin) {
		int length = mesh.length;
		int[] pointA = new int[4];
		int[] pointB = new int[4];
		for (int index = 0; index < length; index++) {
			// Bit 512 marks an edge. Bits 0-7 give the target point and bits 16-23 the colour
			// index.
			if ((mesh[index] & 512) != 0) {
				setSpriteBounds(pointA, index, originX, originY, scale);
				setSpriteBounds(pointB, mesh[index] & 255, originX, originY, scale);
				int color = mesh[index] >> 16 & 255;
				graphics.setColor(colorTable[color]);
				drawDoubledLine(pointA[0], pointA[1], pointB[0], pointB[1], thin);
				if (filled) {
					drawDoubledLine(pointB[0], pointB[1], pointB[2], pointB[3], thin);
				}
				if (filled) {
					// Unlabeled meshes use the second set of frames, 8 further on.
					sprites[65].setPalette(labeled ? color : color + 8);
					int group = index / 4;
					drawLayer(65, group + 0, pointA[0], pointA[1]);
					drawLayer(65, 4, pointB[2], pointB[3]);
					if (labeled) {
						drawLayer(65, group + 5, pointA[0], pointA[1]);
					}
				}
			}
		}
	}

	private static void drawRotorRing(int cy, int cx, int offset) {
		int length = effectGrid.length;
		// Each cell is 90 px wide and the row of cells is centred in the 360 px width. With 3
		// cells the start is (360 - 270) / 2 = 45, so cells centre at x = 90, 180 and 270. The
		// value named angle is used as an x coordinate.
		int startAngle = 360 - length * 90 >> 1;
		for (int index = 0; index < length; index++) {
			// The offset rotates which mesh is drawn in which cell.
			int angle = startAngle + 45 + (index + offset) % length * 90;
			drawLayer(66, 3, angle, cy);
			drawMesh(effectGrid[index], angle, cy, 72, false, false, true);
			drawRectOutline(graphics, angle - 36, cy - 36, 74, 74, 0);
		}
	}

	private static void setupLevel() {
		timeLimit = effectTable[level][1];
		optionCount = effectTable[level][0];
		choiceCount = effectTable[level][2];
		choices = new int[optionCount];
		answerRow = new int[optionCount];
		deckOrder = new int[choiceCount];
		selectedIndex2 = keyToSlot(choiceCount);
		phase = 0;
		// A deck index maps to a value as recentScores[pick / 10] + pick % 10; pick 23 gives
		// recentScores[2] + 3. Every pick below is marked here, so no value is used twice across
		// the list and the answer buttons.
		usedCards = new int[deckSize = recentScores.length * 10];
		// pick distinct entries for the list to memorise
		for (int i = 0; i < choices.length; i++) {
			int[] choicesRef = choices;
			int slot = i;
			int pick;
			// This retries until it finds a free slot. optionCount plus choiceCount - 1 must not
			// exceed deckSize, or the loop never ends.
			do {
				pick = FixedMath.randomRange(0, deckSize - 1);
			} while (usedCards[pick] > 0);
			usedCards[pick] = 1;
			choicesRef[slot] = recentScores[pick / 10] + pick % 10;
		}
		// answerIndex2 holds a position in choices until the value is read out further down.
		answerIndex2 = FixedMath.randomRange(0, choices.length - 1);
		int[] taken = new int[choices.length];
		for (int i = 0; i < answerRow.length - 1; i++) {
			int pick;
			do {
				pick = FixedMath.randomRange(0, choices.length - 1);
			} while (taken[pick] > 0 || pick == answerIndex2);
			taken[pick] = 1;
			answerRow[i] = choices[pick];
		}
		// The last row is always the item asked about. The earlier rows hold every other choice,
		// in random order.
		answerRow[answerRow.length - 1] = choices[answerIndex2];
		pickIndex = FixedMath.randomRange(0, deckOrder.length - 1);
		// From here answerIndex2 holds the answer's value, not its position. The line above must
		// run first.
		answerIndex2 = choices[answerIndex2];
		// fill the other answer slots, preferably from the same group of ten as the answer
		for (int i = 0; i < deckOrder.length; i++) {
			// The answer's own deck slot was marked while choices were picked, so a wrong option
			// can never equal it.
			if (i != pickIndex) {
				int[] deckRef = deckOrder;
				int slot = i;
				int rangeStart;
				// Wrong options come from the answer's group of ten deck slots, counted from
				// recentScores[0]. An offset of 27 gives slots 20 to 29.
				int rangeEnd = (rangeStart = (answerIndex2 - recentScores[0]) / 10 * 10) + 10;
				int pick;
				do {
					int usedInRange = 0;
					for (int k = rangeStart; k < rangeEnd; k++) {
						usedInRange += usedCards[k];
					}
					// When all ten slots in that group are taken, the pick falls back to the whole
					// deck so the loop can end.
					if (usedInRange == 10) {
						pick = FixedMath.randomRange(0, deckSize - 1);
					} else {
						pick = FixedMath.randomRange(rangeStart, rangeEnd - 1);
					}
				} while (usedCards[pick] > 0);
				usedCards[pick] = 1;
				deckRef[slot] = recentScores[pick / 10] + pick % 10;
			} else {
				deckOrder[i] = answerIndex2;
			}
		}
		// -1 means no answer has been confirmed yet.
		countdown2 = -1;
	}

	private static void updateLevel() {
		if (needsLayout2) {
			drawSlotMarkers();
		}
		if (needsReload) {
			// The level must be set up before the slot buttons are placed, because their count
			// comes from deckOrder.
			prepareRound();
			setupLevel();
			needsReload = false;
			clearButtons();
			drawSlotMarkers();
			addButton(0, 585, 35, 55, 201, false);
		}
		if (checkTimeout()) {
			queueState(12);
		}
		switch (phase) {
		case 0:
			if (updateTimeLeft() <= 0) {
				// phaseStartTime restarts so the answer phase can fade in. A touch made during the
				// memorise phase is dropped.
				phase = 1;
				phaseStartTime = 0;
				pendingEvent = null;
				actionPending = false;
			}
			break;
		case 1:
			updateTimer();
			if (countdown2 < 0) {
				// Up to three options sit in one row that wraps left and right. Four options form
				// a 2x2 grid: left and right swap within a row, up and down move by 2.
				if (choiceCount <= 3) {
					if (checkKeyRepeat(516)) {
						selectedIndex2 = (selectedIndex2 + choiceCount - 1) % choiceCount;
					} else if (checkKeyRepeat(2049)) {
						selectedIndex2 = (selectedIndex2 + 1) % choiceCount;
					}
				} else if (checkKeyRepeat(516) || checkKeyRepeat(2049)) {
					if (selectedIndex2 < 2) {
						selectedIndex2 = (selectedIndex2 + 1) % 2;
					} else {
						selectedIndex2 = 2 + (selectedIndex2 - 2 + 1) % 2;
					}
				} else if (checkKeyRepeat(130) || checkKeyRepeat(8200)) {
					selectedIndex2 = (selectedIndex2 + 2) % 4;
				}
			}
			// Button ids below 201 are the answer slots; 201 is the corner button.
			if (pendingEvent != null && pendingEvent.tag < 201) {
				selectedIndex2 = pendingEvent.tag;
			}
			// After confirmation the result is held back for 10 updates before the next state is
			// queued.
			if (countdown2 >= 0) {
				if (countdown2 == 10) {
					if (deckOrder[selectedIndex2] == answerIndex2) {
						result = 1;
					} else {
						result = -1;
					}
					queueState(11);
				} else {
					countdown2++;
				}
			}
			// The key confirms only once. A touch on any answer slot also confirms.
			if ((checkKeyPressed(1040) && countdown2 < 0) || (actionPending && pendingEvent != null && pendingEvent.tag != 201)) {
				pendingEvent = null;
				actionPending = false;
				countdown2 = 0;
			}
			break;
		default:
			break;
		}
	}

	private static void drawResult() {
		drawLevelBanner();
		drawTimerHud(-1, -1);
		drawSelectionLabel();
		if (active) {
			// More than five items use two columns of ceil(optionCount / 2) rows. Seven items give
			// 4 rows, so frame 3 is used.
			int columns = optionCount <= 5 ? 1 : 2;
			sprites[32].alpha = 143;
			int textY;
			if (columns == 1) {
				sprites[32].paintFrame(graphics, optionCount - 1, 180, 255, 0);
				textY = ScreenLayout.trackLengths[optionCount - 1];
			} else {
				sprites[32].paintFrame(graphics, optionCount / 2 + optionCount % 2 - 1, 97, 255, 0);
				sprites[32].paintFrame(graphics, optionCount / 2 + optionCount % 2 - 1, 263, 255, 0);
				textY = ScreenLayout.trackLengths[optionCount / 2 + optionCount % 2 - 1];
			}
			switch (phase) {
			case 0:
				drawMessageBox(strings[1428], 60, false);
				drawTimeBar(timeLimit, effectTable[level][1], 180, 120);
				// fade the list in and out
				if (effectTable[level][1] - timeLimit < 500) {
					sprites[1].setAlpha((int) ((effectTable[level][1] - timeLimit) / 2));
				} else if (timeLimit < 500) {
					sprites[1].setAlpha((int) (timeLimit / 2));
				} else {
					sprites[1].setAlpha(255);
				}
				if (columns == 1) {
					for (int i = 0; i < choices.length; i++) {
						drawText(strings[choices[i]], 180, textY, 4112, 0);
						textY += 40;
					}
				} else {
					for (int i = 0; i < choices.length; i++) {
						if (i % 2 == 0) {
							drawText(strings[choices[i]], 97, textY, 4112, 0);
						} else {
							drawText(strings[choices[i]], 263, textY, 4112, 0);
							textY += 40;
						}
					}
				}
				sprites[1].setAlpha(255);
				break;
			case 1:
				drawMessageBox(strings[531], 60, false);
				if (phaseStartTime < 500) {
					sprites[1].setAlpha((int) (phaseStartTime / 2));
				} else {
					sprites[1].setAlpha(255);
				}
				if (columns == 1) {
					for (int i = 0; i < answerRow.length; i++) {
						// The last row, the one being asked about, stays blank until an answer is
						// confirmed.
						if (i == answerRow.length - 1) {
							if (countdown2 >= 0) {
								if (result == 1) {
									drawText(strings[answerRow[i]], 180, textY, 4120, 0);
								} else if (result == -1) {
									drawText(strings[answerRow[i]], 180, textY, 4121, 0);
								} else {
									drawText(strings[deckOrder[selectedIndex2]], 180, textY, 4114, 0);
								}
							}
						} else {
							drawText(strings[answerRow[i]], 180, textY, 4112, 0);
						}
						textY += 40;
					}
				} else {
					for (int i = 0; i < answerRow.length; i++) {
						if (i == answerRow.length - 1) {
							if (countdown2 >= 0) {
								if (i % 2 == 0) {
									if (result == 1) {
										drawText(strings[answerRow[i]], 97, textY, 4120, 0);
									} else if (result == -1) {
										drawText(strings[answerRow[i]], 97, textY, 4121, 0);
									} else {
										drawText(strings[deckOrder[selectedIndex2]], 97, textY, 4114, 0);
									}
								} else{
									if (result == 1) {
										drawText(strings[answerRow[i]], 263, textY, 4120, 0);
									} else if (result == -1) {
										drawText(strings[answerRow[i]], 263, textY, 4121, 0);
									} else {
										drawText(strings[deckOrder[selectedIndex2]], 263, textY, 4114, 0);
									}
									textY += 40;
								}
							}
						} else {
							if (i % 2 == 0) {
								drawText(strings[answerRow[i]], 97, textY, 4112, 0);
							} else {
								drawText(strings[answerRow[i]], 263, textY, 4112, 0);
								textY += 40;
							}							
						}
					}
				}
				sprites[1].setAlpha(255);
				int[] positions = ScreenLayout.trackPoints[0];
				if (choiceCount == 3) {
					positions = ScreenLayout.trackPoints[1];
				} else if (choiceCount == 4) {
					positions = ScreenLayout.trackPoints[2];
				}
				for (int i = 0; i < deckOrder.length; i++) {
					drawText(strings[deckOrder[i]], positions[i << 1], positions[(i << 1) + 1], 4112, 0);
					if (selectedIndex2 == i) {
						if (result == 1) {
							drawAnimSprite(45, 13, 0, positions[i << 1], positions[(i << 1) + 1] + 7);
						} else if (result == -1) {
							drawAnimSprite(45, 12, 0, positions[i << 1], positions[(i << 1) + 1] + 7);
							drawAnimSprite(45, 13, 0, positions[pickIndex << 1], positions[(pickIndex << 1) + 1] + 7);
						} else if (countdown2 < 0) {
							drawAnimSprite(45, 11, blinkTime, positions[i << 1], positions[(i << 1) + 1] + 7);
						} else {
							drawAnimSprite(45, 11, 0, positions[i << 1], positions[(i << 1) + 1] + 7);
						}
					}
				}
				break;
			default:
				break;
			}
		}
	}

	private static void drawTimeBar(long elapsed, long total, int x, int y) {
		// The bar fills 240 px from x = 60. Elapsed 1500 of 3000 gives 120 px. total must not be
		// zero.
		int width = (int) (elapsed * 240 / total);
		computeHudLevel();
		sprites[17].setPalette(highlightColor);
		sprites[17].paintFrame(graphics, 0, 180, y, 0);
		graphics.setClip(60, 0, width, 640);
		sprites[17].paintFrame(graphics, 1, 180, y, 0);
		graphics.setClip(0, 0, 360, 640);
	}

	private static void drawSlotMarkers() {
		int[] positions = ScreenLayout.trackPoints[0];
		if (choiceCount == 3) {
			positions = ScreenLayout.trackPoints[1];
		} else if (choiceCount == 4) {
			positions = ScreenLayout.trackPoints[2];
		}
		for (int i = 0; i < deckOrder.length; i++) {
			addButton(positions[i << 1] - 50 - 30, positions[(i << 1) + 1] - 6 - 20, 160, 66, i, false);
		}
	}

	private static void loadBoard3(int index) {
		int[] board;
		// Board rows are laid out as cols, rows, tile count, extras + 1, palette count and repeat
		// length.
		gridCols = (board = ((int[][]) resources[14])[index])[0];
		gridRows = board[1];
		cellCount = board[2];
		extraCount = board[3] - 1;
		keyMask = bonusIds[extraCount];
		colorSteps = board[4];
		colorStep = board[5];
		boolean[] used = new boolean[keyMask];
		cellValues = new int[cellCount];
		int colorOffset = FixedMath.randomInt(0, 100) % colorSteps;
		// low 16 bits: tile frame, high 16 bits: palette
		for (int i = 0; i < cellCount; i++) {
			// Tiles from colorStep onward reuse the frame of tile i % colorStep and shift its
			// palette by i / colorStep. With colorStep 3 and 4 palettes, tile 7 takes tile 1's
			// frame with its palette moved by 2, mod 4.
			if (colorStep != 0 && i >= colorStep) {
				int col = cellValues[i % colorStep] & 65535;
				int row = cellValues[i % colorStep] >> 16 & 65535;
				row = (row + i / colorStep) % colorSteps;
				cellValues[i] = col + (row << 16);
			} else {
				cellValues[i] = FixedMath.randomInt(0, keyMask - 1);
				// Linear probing keeps frames distinct. keyMask must be at least the number of
				// tiles drawn here, or this loop never ends.
				while (used[cellValues[i]]) {
					cellValues[i] = (cellValues[i] + 1) % keyMask;
				}
				used[cellValues[i]] = true;
				int row = (colorOffset + i) % colorSteps;
				cellValues[i] += row << 16;
			}
		}
		animFrames = new int[gridCols][gridRows];
		for (int i = 0; i < cellCount; i++) {
			int cell;
			int col = (cell = FixedMath.randomInt(0, gridCols * gridRows - 1)) % gridCols;
			int row = cell / gridCols;
			int tries = gridCols * gridRows;
			// 0 marks an empty cell, so tiles are stored as index + 1. If there are more tiles
			// than cells, the tries run out and a tile overwrites a filled cell.
			while (animFrames[col][row] != 0 && tries >= 0) {
				col = (cell = (cell + 1) % (gridCols * gridRows)) % gridCols;
				row = cell / gridCols;
				tries--;
			}
			animFrames[col][row] = i + 1;
		}
		for (int col = 0; col < gridCols; col++) {
			for (int row = 0; row < gridRows; row++) {
				// Cells left empty get a random tile; the others go back to 0-based indices.
				if (animFrames[col][row] == 0) {
					animFrames[col][row] = FixedMath.randomInt(0, cellCount - 1);
				} else {
					animFrames[col][row]--;
				}
			}
		}
		currentRing = keyToSlot(cellCount);
		baseY2 = 725;
		phase = 0;
		cursorIndex2 = 0;
	}

	private static void updateCursorCell() {
		int row = cursorIndex2 / gridCols;
		int col = cursorIndex2 % gridCols;
		columnBase = animFrames[col][row];
	}

	private static void updateBoard() {
		if (needsReload) {
			prepareRound();
			loadBoard3(level);
			needsReload = false;
		}
		if (phase == 0) {
			baseY2 = FixedMath.stepToward(baseY2, 12, 520);
			cursorTargetY = FixedMath.stepToward(cursorTargetY, 30, 180);
			if (baseY2 == 520 && cursorTargetY == 180) {
				phase = 1;
				cursorIndex2 = 0;
				updateCursorCell();
				phaseStartTime = 0;
			}
		}
		if (phase == 1) {
			handleInput2();
			updateTimer();
			// Only a positive result moves the cursor on. It stops on the last cell.
			if (result != 0 && result != -1) {
				if (++cursorIndex2 < gridRows * gridCols) {
					result = 0;
					requestKind = 0;
					updateCursorCell();
				}
			}
		}
		if (checkTimeout()) {
			queueState(12);
		}
	}

	private static void drawArrowButton(int unused, int y, boolean flag, int count) {
		int gridWidth = gridCols * 48;
		int gridHeight = gridRows * 48;
		int left = 180 - (gridWidth >> 1);
		int top = y - (gridHeight >> 1);
		drawRectOutline(graphics, left, top, gridWidth + 2, gridHeight + 2, 28976);
		drawRectOutline(graphics, left - 1, top - 1, gridWidth + 2, gridHeight + 2, 2272312);
		int drawn = 0;
		for (int row = 0; row < gridRows; row++) {
			for (int col = 0; col < gridCols; col++) {
				int frame = cellValues[animFrames[col][row]] & 65535;
				// The tile frame is offset past the frames of the first extraCount bonus sets.
				for (int k = 0; k < extraCount; k++) {
					frame += bonusIds[k];
				}
				int palette = cellValues[animFrames[col][row]] >> 16 & 65535;
				int cellX = left + col * 48;
				int cellY = top + row * 48;
				sprites[67].setPalette(palette);
				if (!flag) {
					drawLayer(67, frame, cellX, cellY);
				} else {
					// checkerboard colour for cells not yet revealed
					int fillColor = col % 2 == 1 ? 16775321 : 16299601;
					if (row % 2 == 1) {
						fillColor = col % 2 == 0 ? 16775321 : 16299601;
					}
					// Cells are revealed in row-major order. The marker goes on the first hidden
					// cell, index count.
					if (drawn < count) {
						drawLayer(67, frame, cellX, cellY);
					} else {
						fillRectColor(graphics, cellX, cellY, 48, 48, fillColor);
					}
					drawn++;
					if (drawn == count + 1) {
						drawLayer(67, 146, cellX, cellY);
					}
				}
			}
		}
	}

	private static void loadPackedData() {
		// 260 x 260 matches the region drawn at (50, 80) by drawTriangles.
		animRefs = new int[260 * 260];
		for (int i = 0; i < animRefs.length; i++) {
			animRefs[i] = -822057985;
		}
		FixedMath.setSource(animBytes = (byte[]) resources[15]);
		animIndex = new int[chunkCount = FixedMath.readUShortLE()];
		for (int i = 0; i < animIndex.length; i++) {
			animIndex[i] = FixedMath.readUShortLE();
		}
		lastChunk = -1;
		loadChunk(level);
	}

	private static byte[] extractChunk(int[] offsets, byte[] data, int index) {
		// Chunk data starts after a 2-byte header plus 2 bytes per offset. Offsets are cumulative
		// chunk ends. With offsets {10, 25, 40}, index 1 starts at 2 + 6 + 10 = 18 with size 15.
		int start = 2 + (offsets.length << 1);
		int size = offsets[index];
		if (index > 0) {
			start = 2 + (offsets.length << 1) + offsets[index - 1];
			size = offsets[index] - offsets[index - 1];
		}
		byte[] chunk = new byte[size];
		System.arraycopy(data, start, chunk, 0, size);
		return chunk;
	}

	private static void loadChunk(int levelIndex) {
		int first = 0;
		int last = rewardIds[0];
		// Each band of 11 levels draws from its own chunk range; the first band covers levels 0 to
		// 11.
		if (levelIndex > 11) {
			first = rewardIds[0];
			last = rewardIds[1];
		}
		if (levelIndex > 22) {
			first = rewardIds[1];
			last = rewardIds[2];
		}
		if (levelIndex > 33) {
			first = rewardIds[2];
			last = rewardIds[3];
		}
		if (levelIndex > 44) {
			first = rewardIds[3];
			last = rewardIds[4];
		}
		if (levelIndex > 55) {
			first = rewardIds[4];
			last = rewardIds[5];
		}
		if (levelIndex > 66) {
			first = rewardIds[5];
			last = rewardIds[6];
		}
		if (levelIndex > 77) {
			first = rewardIds[6];
			last = rewardIds[7];
		}
		if (levelIndex > 88) {
			first = rewardIds[7];
			last = rewardIds[8];
		}
		int chunkIndex;
		// This re-rolls so the same chunk never comes twice in a row. A range that can only give
		// lastChunk never ends.
		do {
			chunkIndex = FixedMath.randomInt(first, last);
		} while (lastChunk == chunkIndex);
		lastChunk = chunkIndex;
		animData = extractChunk(animIndex, animBytes, chunkIndex);
		int pos = 0;
		byte[] data = animData;
		pos++;
		// vertex coordinates as signed 16-bit pairs
		animTimes = new int[(vertexCount = data[0] & 255) << 1];
		for (int i = 0; i < animTimes.length; i++) {
			// The high byte keeps its sign and the low byte does not. Bytes 0xFF, 0xF6 give -10.
			animTimes[i] = animData[pos] << 8 | animData[pos + 1] & 255;
			pos += 2;
		}
		// triangles as three vertex indices each
		animSets = new int[triangleTotal = animData[pos++] & 255][3];
		for (int i = 0; i < animSets.length; i++) {
			animSets[i][0] = animData[pos++] & 255;
			animSets[i][1] = animData[pos++] & 255;
			animSets[i][2] = animData[pos++] & 255;
		}
		// The expected answer is the triangle count.
		messageTimer = triangleTotal;
		header = strings[533];
		resetCodeEntry();
	}

	private static void updateTriangles() {
		// The timeout is checked before a pending reload.
		if (checkTimeout()) {
			queueState(12);
		}
		if (needsReload) {
			prepareRound();
			loadChunk(level);
			needsReload = false;
		}
		updateFrame();
	}

	private static void drawTriangles() {
		drawLevelBanner();
		drawTimerHud(-1, -1);
		drawSelectionLabel();
		if (active) {
			drawTiledRegion(animRefs, 50, 80, 260, 260);
			graphics.setColor(18822);
			graphics.drawRect(50, 80, 260, 260);
			graphics.drawRect(49, 79, 262, 262);
			graphics.drawRect(48, 78, 264, 264);
			for (int i = 0; i < animSets.length; i++) {
				int tri = i;
				graphics.setColor(16777215);
				for (int edge = 0; edge < 3; edge++) {
					// Vertices are relative to (180, 210), the centre of the 260 px box.
					int x1 = animTimes[animSets[tri][edge] << 1] + 180;
					int y1 = animTimes[(animSets[tri][edge] << 1) + 1] + 210;
					int x2 = animTimes[animSets[tri][(edge + 1) % 3] << 1] + 180;
					int y2 = animTimes[(animSets[tri][(edge + 1) % 3] << 1) + 1] + 210;
					graphics.drawLine(x1, y1, x2, y2);
				}
			}
			if (result == -1) {
				drawText(strings[524] + triangleTotal, 180, 255, 4121, 0);
			}
			cursorBlink = false;
			drawStatus();
		}
	}

	private static void drawIntro2() {
		clearButtons();
		addButton(0, 585, 70, 55, 201, false);
		int layout = 0;
		if (choiceCount == 3) {
			layout = 1;
		} else if (choiceCount == 4) {
			layout = 2;
		}
		// Slot button ids run from 0 to choiceCount - 1, matching selectedIndex2.
		for (int i = 0; i < choiceCount; i++) {
			addButton(ScreenLayout.laneRoutes[layout][i << 1], ScreenLayout.laneRoutes[layout][(i << 1) + 1], 60, 80, i, false);
		}
		needsLayout2 = false;
	}

    private static void dealCards() {
        // layouts[level] holds left ranks at 0..3, right ranks at 4..7 and the choice count at 8;
        // rank 0 means no card.
        choiceCount = layouts[level][8];
        deckOrder = new int[choiceCount];
        selectedIndex2 = keyToSlot(choiceCount);

        // Slot = suit * 13 + rank index, so slot % 13 gives the rank index.
        deckSize = 52;
        usedCards = new int[deckSize];
        handA = new int[4];
        handB = new int[4];
        int i;
        System.arraycopy(layouts[level], 0, handA, 0, 4);
        System.arraycopy(layouts[level], 4, handB, 0, 4);
        int r1 = 0;
        int r2 = 0;

        for (i = 0; i < 4; i++) {
            handA[i] = pickUnusedCard(handA[i]);
            handB[i] = pickUnusedCard(handB[i]);

            if (handB[i] >= 0) {
                r1++;
            }

            if (handA[i] >= 0) {
                r2++;
            }
        }

        System.out.println("-------------------------");

        // usually shift some left ranks by one and balance the sum on one right card
        int rnd1 = FixedMath.randomInt(0, 100);
        if (rnd1 >= 20) {
            int l_add = 0;
            int[] _handA = new int[4];
            int[] _handB = new int[4];
            System.arraycopy(handA, 0, _handA, 0, 4);
            System.arraycopy(handB, 0, _handB, 0, 4);

            for (i = 0; i < 4; i++) {
                // Only rank indexes 1 to 7 are shifted, so a step of one either way stays within
                // 0..8 and the card keeps its suit. An empty slot gives a remainder below 1 and is
                // skipped.
                if (_handA[i] % 13 < 8 && _handA[i] % 13 >= 1 && _handA[i] >= 0) {
                    int sign;
                    do {
                        sign = FixedMath.randomInt(-1, 1);
                    } while (sign == 0);

                    _handA[i] += sign;
                    l_add += sign;
                }
            }
            System.out.println("l_add: " + l_add);

            int l_add2 = -l_add;

            int[] _used = new int[4];
            int changePos = -1;
            while (true) {
                boolean finished = (_used[0] + _used[1] + _used[2] + _used[3]) == 4;
                if (finished) {
                    break;
                }

                int pos = FixedMath.randomInt(0, 3);
                _used[pos] = 1;

                // After absorbing l_add, the right card must stay in rank index 0..9, the same
                // range randomFreeSlot allows.
                if (_handB[pos] >= 0 && (_handB[pos] % 13 + l_add) >= 0 && (_handB[pos] % 13 + l_add) <= 9) {
                    changePos = pos;
                    break;
                }
            }

            if (changePos >= 0) {
                System.out.println("Right Pos changed: " + changePos);
                _handB[changePos] += l_add;
                // Once a right card is found, l_add2 becomes zero, which the acceptance test below
                // requires.
                l_add2 += l_add;
            }

            // The shifted hands are kept only when one right card absorbed the whole shift and
            // ranksMatch no longer pairs every right card with a left one of equal rank. Otherwise
            // the dealt hands stay.
            if (!ranksMatch(_handA, _handB) && l_add2 == 0) {
                System.arraycopy(_handA, 0, handA, 0, 4);
                System.arraycopy(_handB, 0, handB, 0, 4);
            } else {
                System.out.println("change card fail");
            }
        } else {
            System.out.println("do not change card");
        }

        // Rebuilt from the final hands, since a shifted card may differ from the one first marked.
        usedCards = new int[deckSize];

        for (i = 0; i < 4; i++) {
            if (handA[i] >= 0) {
                usedCards[handA[i]] = 1;
            }

            if (handB[i] >= 0) {
                usedCards[handB[i]] = 1;
            }
        }

        // The larger hand size selects the outline layout.
        layoutIndex = r1 - 1;
        if (r2 > r1) {
            layoutIndex = r2 - 1;
        }

        // Assumes the right hand's filled cards occupy its first r1 slots, and r1 is at least 1.
        swapIndex = FixedMath.randomInt(0, r1 - 1);
        int swapCard = handB[swapIndex];
        // The hidden card is kept in swapCard and placed at deckOrder[pickIndex]; handleInput
        // writes it back here once a choice is confirmed.
        handB[swapIndex] = 104;
        // pickIndex is drawn before filling, so exactly one slot holds the hidden card.
        pickIndex = FixedMath.randomInt(0, deckOrder.length - 1);

        // Marks every suit of the hidden card's rank as used, so randomFreeSlot never offers a
        // decoy of that rank.
        for (i = 0; i < 4; i++) {
            usedCards[swapCard % 13] = 1;
            usedCards[swapCard % 13 + 13] = 1;
            usedCards[swapCard % 13 + 26] = 1;
            usedCards[swapCard % 13 + 39] = 1;
        }

        for (i = 0; i < deckOrder.length; i++) {
            if (i != pickIndex) {
                deckOrder[i] = randomFreeSlot();
            } else {
                deckOrder[i] = swapCard;
            }
        }

        phaseStartTime = 0L;
        lastChoice = -1;
    }

    private static boolean ranksMatch(int[] handFirst, int[] handSecond) {
        int matched = 0;
        int[] used = new int[handSecond.length];

        for (int i = 0; i < handFirst.length; i++) {
            for (int j = 0; j < handSecond.length; j++) {
                // In Java -1 % 13 is -1, so empty slots pair with each other.
                if (used[j] == 0 && handFirst[i] % 13 == handSecond[j] % 13) {
                    used[j] = 1;
                    matched++;
                }
            }
        }

        if (matched == handSecond.length) {
            return true;
        }
        return false;
    }

    private static int pickUnusedCard(int card) {
        int slot;
        if (card == 0) {
            return -1;
        }

        do {
            // Slot is suit * 13 + rank - 1; rank 5 lands on 4, 17, 30 or 43. The loop ends only on
            // an unused suit, so at most four cards of one rank may be requested.
            slot = FixedMath.randomInt(0, 3) * 13 + card - 1;
        } while (usedCards[slot] == 1);

        usedCards[slot] = 1;
        return slot;
    }

    private static void handleInput() {
        if (needsLayout2) {
            drawIntro2();
        }

        if (needsReload) {
            prepareRound();
            dealCards();
            drawIntro2();
            needsReload = false;
        }

        if (checkTimeout()) {
            queueState(12);
        }

        updateTimer();

        // A touch area id below 201 is taken directly as the choice index.
        if (pendingEvent != null && pendingEvent.tag < 201) {
            selectedIndex2 = pendingEvent.tag;
        }

        // Adding choiceCount - 1 before the modulo keeps the index non-negative; with 3 choices, 0
        // steps to 2.
        if (checkKeyRepeat(516) && lastChoice < 0) {
            selectedIndex2 = (selectedIndex2 + choiceCount - 1) % choiceCount;
        } else if (checkKeyRepeat(2049) && lastChoice < 0) {
            selectedIndex2 = (selectedIndex2 + 1) % choiceCount;
        } else if (checkKeyPressed(1040) && lastChoice < 0 || actionPending && pendingEvent != null && pendingEvent.tag != 201) {
            actionPending = false;
            pendingEvent = null;
            handB[swapIndex] = deckOrder[pickIndex];
            // Starts a ten-call countdown. lastChoice stays non-negative afterwards, which blocks
            // further moves.
            lastChoice = 10;
        }

        // Reaches zero once and then stays there, so the result is set and state 11 is queued only
        // once.
        if (lastChoice > 0 && --lastChoice == 0) {
            if (selectedIndex2 == pickIndex) {
                result = 1;
            } else {
                result = -1;
            }
            queueState(11);
        }
    }

    private static void render() {
        drawLevelBanner();
        drawTimerHud(-1, -1);
        drawSelectionLabel();
        if (active) {
            drawMessageBox(strings[534], 330, false);
            graphics.setColor(11468860);
            graphics.drawLine(180, 0, 180, 330);

            int i;
            for (i = 0; i < handA.length; i++) {
                if (handA[i] >= 0) {
                    sprites[60].paintFrame(graphics, 0 + handA[i], ScreenLayout.spriteOutlines[layoutIndex][i << 1], ScreenLayout.spriteOutlines[layoutIndex][(i << 1) + 1], 0);
                }

                if (handB[i] >= 0) {
                    // Right-hand outlines follow the left-hand ones in the second half of the same
                    // array.
                    sprites[60].paintFrame(graphics, 0 + handB[i], ScreenLayout.spriteOutlines[layoutIndex][ScreenLayout.spriteOutlines[layoutIndex].length / 2 + (i << 1)],
                            ScreenLayout.spriteOutlines[layoutIndex][ScreenLayout.spriteOutlines[layoutIndex].length / 2 + (i << 1) + 1], 0);
                }
            }

            int[] routes = ScreenLayout.laneRoutes[0];
            // Three choices use route set 1, four use set 2, and any other count uses set 0.
            if (choiceCount == 3) {
                routes = ScreenLayout.laneRoutes[1];
            } else if (choiceCount == 4) {
                routes = ScreenLayout.laneRoutes[2];
            }

            for (i = 0; i < deckOrder.length; i++) {
                sprites[60].paintFrame(graphics, 52 + deckOrder[i], routes[i << 1], routes[(i << 1) + 1], 0);

                if (selectedIndex2 == i) {
                    if (result == 1) {
                        drawAnimSprite(45, 21, 0L, routes[i << 1], routes[(i << 1) + 1]);
                    } else if (result == -1) {
                        drawAnimSprite(45, 22, 0L, routes[i << 1], routes[(i << 1) + 1]);
                        // On a wrong pick, the correct card is highlighted as well.
                        drawAnimSprite(45, 21, 0L, routes[pickIndex << 1], routes[(pickIndex << 1) + 1]);
                    } else if (lastChoice < 0) {
                        drawAnimSprite(45, 20, blinkTime, routes[i << 1], routes[(i << 1) + 1]);
                    } else {
                        drawAnimSprite(45, 20, 0L, routes[i << 1], routes[(i << 1) + 1]);
                    }
                }
            }

        }
    }

    /**
     * Rank indexes above 9 are never drawn. The loop ends only when a matching free card exists.
     */
    private static int randomFreeSlot() {
        int slot;
        do {
            slot = FixedMath.randomInt(0, deckSize - 1);
        } while (usedCards[slot] > 0 || slot % 13 > 9);

        usedCards[slot] = 1;
        return slot;
    }

    private static void startLevel() {
        spriteGroup = new ObjectPool(12, 16, 0);

        buildBoard(level);
        // buildBoard leaves mazeValid true only when no goal path bends, so the board is built
        // again until at least one path changes direction.
        while (mazeValid) {
            buildBoard(level);
        }

        addMazeTouchZones();
    }

    private static void buildBoard(int levelIndex) {
        boardReady = true;

        int[] levelData = ((int[][]) resources[18])[levelIndex];
        boardCols = levelData[1];
        boardRows = levelData[0];
        startCount = levelData[4];
        pathLen = levelData[5];
        bonusCount = levelData[6];
        hazardCount = levelData[7];
        exitCount = levelData[8];
        hintCells = new int[(hintPairs = hazardCount + bonusCount) << 1];
        // One three-cell record per random path plus one for a goal path. pathCount is reset to 0
        // before filling.
        pathMap = new int[pathCount = pathLen + 1][6];
        goalX = new int[startCount];
        goalY = new int[startCount];

        // Extra sprites appear only when gameMode2 is non-zero, except mode 1 with modeB 0.
        if (gameMode2 != 0 && (gameMode2 != 1 || modeB != 0)) {
            extraSpriteCount = levelData[3];
        } else {
            extraSpriteCount = 0;
        }

        int i, j;

        // A board 10 cells on its longer side gives 25 px cells. The first cell index runs to
        // boardRows and is drawn horizontally.
        cellSize = 255 / Math.max(boardRows, boardCols);
        cellStack = new MazeCell[cellCount2 = boardRows * boardCols];
        // carveMaze runs until frameCounter equals cellCount, so it must start at zero on every
        // build.
        frameCounter = 0;
        cells = new MazeCell[boardRows][boardCols];

        for (j = 0; j < boardCols; j++) {
            for (i = 0; i < boardRows; i++) {
                MazeCell cell = new MazeCell();
                cell.x = i;
                cell.y = j;
                cell.marked = false;
                cells[i][j] = cell;
            }
        }

        mazeValid = true;
        // The shift binds after the addition, so ring is twice rows + cols: the edge positions
        // with corners counted twice.
        int ring = boardRows + boardCols << 1;
        int startPos;
        playerColumn = perimeterX(startPos = FixedMath.randomRange(0, ring - 1));
        playerRow = perimeterY(startPos);
        // midPos is half the ring away from the start, on the opposite side.
        int midPos = (startPos + ring / 2) % ring;

        // Only the first three goals get a position; any later ones stay at cell 0,0.
        for (i = 0; i < startCount; i++) {
            if (i == 0) {
                goalX[i] = perimeterX(midPos);
                goalY[i] = perimeterY(midPos);
            }

            if (i == 1) {
                goalX[i] = perimeterX((midPos + ring / 4) % ring);
                goalY[i] = perimeterY((midPos + ring / 4) % ring);
            }

            if (i == 2) {
                goalX[i] = perimeterX((midPos + ring * 3 / 4) % ring);
                goalY[i] = perimeterY((midPos + ring * 3 / 4) % ring);
            }

            // Opens the goal cell's outer wall on the edge it lies on. A corner cell opens only
            // the first edge tested.
            if (goalX[i] == 0) {
                cells[goalX[i]][goalY[i]].walls[0] = 0;
            } else if (goalX[i] == boardRows - 1) {
                cells[goalX[i]][goalY[i]].walls[2] = 0;
            } else if (goalY[i] == 0) {
                cells[goalX[i]][goalY[i]].walls[1] = 0;
            } else if (goalY[i] == boardCols - 1) {
                cells[goalX[i]][goalY[i]].walls[3] = 0;
            }
        }

        carveMaze(cells[playerColumn][playerRow]);

        moveLimit = Integer.MAX_VALUE;
        pathCount = 0;
        int maxLen = Integer.MIN_VALUE;
        int minIdx = 0;

        for (i = 0; i < startCount; i++) {
            // carveMaze leaves every cell visited; findPath clears the flags before searching.
            findPath(playerColumn, playerRow, goalX[i], goalY[i]);

            // a path that runs in one straight line lets the board be rebuilt
            int len;
            if ((len = bestPath.length / 2) > 2) {
                int dx = bestPath[2] - bestPath[0];
                int dy = bestPath[3] - bestPath[1];
                for (j = 2; j < len - 1; j++) {

                    int ddx = bestPath[j + 1 << 1] - bestPath[j << 1];
                    int ddy = bestPath[(j + 1 << 1) + 1] - bestPath[(j << 1) + 1];

                    if (ddx != dx || dy != ddy) {
                        mazeValid = false;
                        break;
                    }
                }
            }

            moveLimit = Math.min(moveLimit, bestPath.length / 2);

            if (bestPath.length / 2 < moveLimit) {
                moveLimit = bestPath.length / 2;
                minIdx = i;
            }

            if (bestPath.length / 2 > maxLen) {
                maxLen = bestPath.length / 2;
            }
        }

        recordPath(bestPath);

        for (i = 0; i < pathLen; i++) {
            int rx = FixedMath.randomRange(0, boardRows - 1);
            int ry = FixedMath.randomRange(0, boardCols - 1);
            findPath(playerColumn, playerRow, rx, ry);
            recordPath(bestPath);
        }

        findPath(playerColumn, playerRow, goalX[minIdx], goalY[minIdx]);

        // Runs after the last findPath, because mergeRanks tests the wall stored on the neighbour
        // it steps into. Afterwards, a wall closed on both sides is kept only by the cell with the
        // lower index.
        for (i = 0; i < boardRows; i++) {
            for (j = 0; j < boardCols; j++) {
                if (cells[i][j].walls[0] == 1 && i > 0 && cells[i - 1][j].walls[2] == 1) {
                    cells[i - 1][j].walls[2] = 0;
                }

                if (cells[i][j].walls[1] == 1 && j > 0 && cells[i][j - 1].walls[3] == 1) {
                    cells[i][j - 1].walls[3] = 0;
                }

                if (cells[i][j].walls[2] == 1 && i < boardRows - 1 && cells[i + 1][j].walls[0] == 1) {
                    cells[i + 1][j].walls[0] = 0;
                }

                if (cells[i][j].walls[3] == 1 && j < boardCols - 1 && cells[i][j + 1].walls[1] == 1) {
                    cells[i][j + 1].walls[1] = 0;
                }
            }
        }

        hintPairs = 0;

        for (i = 0; i < bonusCount; i++) {
            // Division happens first, so 20 cells and 3 bonuses give steps 5, 10 and 15. Cells on
            // the board edge are skipped and not counted.
            int step = bestPath.length / 2 / (bonusCount + 1) * (i + 1);
            int hx = bestPath[step << 1];
            int hy = bestPath[(step << 1) + 1];

            if (hx != 0 && hx != boardRows - 1 && hy != 0 && hy != boardCols - 1) {
                hintCells[hintPairs << 1] = hx;
                hintCells[(hintPairs << 1) + 1] = hy;
                cells[hx][hy].placeMarker();
                hintPairs++;
            }
        }

        for (i = 0; i < hazardCount; i++) {
            int rx = FixedMath.randomRange(1, boardRows - 2);
            int ry = FixedMath.randomRange(1, boardCols - 2);
            // Written before the check. If the cell is already marked, the next try overwrites it
            // without advancing hintPairs.
            hintCells[hintPairs << 1] = rx;
            hintCells[(hintPairs << 1) + 1] = ry;

            if (!cells[rx][ry].marked) {
                cells[rx][ry].placeMarker();
                hintPairs++;
            }
        }

        // Raises the limit by 55% minus one point per two levels; level 40 with 20 moves gives 20
        // + 20*35/100 = 27. Below level 33 the next line replaces it with twice the longest goal
        // path.
        moveLimit += moveLimit * (55 - level / 2) / 100;

        if (level < 33) {
            moveLimit = maxLen << 1;
        }

        goalX2 = playerColumn;
        goalY2 = playerRow;
        animOffset = 0;
        pathProgress = cellSize / 2;
        spriteGroup.recycleAll();

        int boardPxW = boardRows * cellSize;
        int boardPxH = boardCols * cellSize;
        // The shift binds after the subtraction. This centres the board in 360 px across and 640
        // px down, then moves it 18 px lower. It must match paintBoard's origin so sprites sit on
        // their cells.
        int originX = 360 - boardPxW >> 1;
        int originY = (640 - boardPxH >> 1) + 18;

        int spriteScale;
        // An 8-cell side gives 15; 15 cells or more reach the cap of 22.
        if ((spriteScale = 12 + Math.max(boardRows, boardCols) - 5) > 22) {
            spriteScale = 22;
        }

        for (j = 0; j < extraSpriteCount; j++) {
            Actor actor = spriteGroup.obtain(12, 0, 0, 0);
            actor.setAnimationFrame(22, spriteScale);
            actor.setPosition(originX + goalX[0] * cellSize + cellSize / 2, originY + goalY[0] * cellSize + cellSize / 2);
        }

        startTimer(0, 2000);
        phaseStartTime = 0L;
    }

    // maps a position along the board's edge to a cell column
    private static int perimeterX(int pos) {
        // With 4 rows and 3 columns (ring 14), positions 0–2 give x 0, y 2 to 0; 3–6 give y 0, x 0
        // to 3; 7–9 give x 3, y 0 to 2; 10–13 give y 2, x 3 to 0. Each corner appears twice.
        int ring = boardRows + boardCols << 1;

        if (pos < boardCols) {
            return 0;
        }

        if (pos >= boardRows + boardCols && pos < boardRows + (boardCols << 1)) {
            return boardRows - 1;
        }

        if (pos < boardRows + boardCols) {
            return pos - boardCols;
        }

        return ring - pos - 1;
    }

    // maps a position along the board's edge to a cell row
    private static int perimeterY(int pos) {
        if (pos < boardCols) {
            return boardCols - 1 - pos;
        }

        if (pos >= boardRows + boardCols && pos < boardRows + (boardCols << 1)) {
            return pos - (boardRows + boardCols);
        }

        if (pos < boardRows + boardCols) {
            return 0;
        }

        return boardCols - 1;
    }

    private static void recordPath(int[] path) {
        int half;
        if ((half = path.length / 2) < 5) {
            return;
        } else {
            // Copies three cells (six ints) starting at the middle cell; an 8-cell path gives
            // cells 4, 5 and 6. The five-cell guard keeps the copy inside the path.
            System.arraycopy(path, half / 2 << 1, pathMap[pathCount], 0, pathMap[pathCount].length);
            pathCount++;
            return;
        }
    }

    // depth-first search that keeps the shortest path found to target
    private static void mergeRanks(int[] cur, int[] target) {
        // pathBuf holds 1024 ints, so a path may not exceed 512 cells.
        pathBuf[pathLength2] = cur[0];
        pathBuf[pathLength2 + 1] = cur[1];
        pathLength2 += 2;

        if (cur[0] == target[0] && cur[1] == target[1]) {
            // Lengths are compared in ints, two per cell. The first path to reach the target is
            // always stored.
            if (bestPath == null || pathLength2 < bestPath.length) {
                bestPath = new int[pathLength2];
                System.arraycopy(pathBuf, 0, bestPath, 0, pathLength2);
            }
        } else {
            // visited is never cleared on the way back, so each cell is entered at most once per
            // search.
            cells[cur[0]][cur[1]].visited = true;
            for (int d = 0; d < 4; d++) {
                int nx = directionTable[d * 3] + cur[0];
                int ny = directionTable[d * 3 + 1] + cur[1];
                if (nx >= 0 && nx < boardRows && ny >= 0 && ny < boardCols && !cells[nx][ny].visited && cells[nx][ny].walls[directionTable[d * 3 + 2]] != 1) {
                    int[] next = {nx, ny};
                    mergeRanks(next, target);
                }
            }
        }

        int[] last = cur;
        cur[0] = pathBuf[pathLength2 - 2];
        last[1] = pathBuf[pathLength2 - 1];
        pathLength2 -= 2;
    }

    private static int[] findPath(int fromX, int fromY, int toX, int toY) {
        pathBuf = new int[1024];
        pathLength2 = 0;

        for (int j = 0; j < boardCols; j++) {
            for (int i = 0; i < boardRows; i++) {
                cells[i][j].visited = false;
            }
        }

        bestPath = null;

        int[] start = {fromX, fromY};
        int[] dest = {toX, toY};
        mergeRanks(start, dest);
        return bestPath;
    }

    // random depth-first carving until every cell has been visited
    private static void carveMaze(MazeCell start) {
        // Ends only once every cell has been pushed on cellStack.
        while (frameCounter != cellCount2) {
            MazeCell cur = start;
            int found;

            search:
            {
                if (frameCounter != 0) {
                    // A cell is pushed and marked visited only the first time it is the current
                    // cell.
                    for (int n = 0; n < frameCounter; n++) {
                        if (cellStack[n] == cur) {
                            found = 1;
                            break search;
                        }
                    }
                }
                found = 0;
            }

            if (found == 0) {
                start.visited = true;
                cellStack[frameCounter++] = start;
            }

            int count = 0;
            MazeCell[] neighbors = new MazeCell[4];
            MazeCell left;
            if (cur.x - 1 >= 0 && !(left = cells[cur.x - 1][cur.y]).visited) {
                count++;
                neighbors[0] = left;
            }

            MazeCell up;
            if (cur.y - 1 >= 0 && !(up = cells[cur.x][cur.y - 1]).visited) {
                neighbors[count++] = up;
            }

            MazeCell right;
            if (cur.x + 1 < boardRows && !(right = cells[cur.x + 1][cur.y]).visited) {
                neighbors[count++] = right;
            }

            MazeCell down;
            if (cur.y + 1 < boardCols && !(down = cells[cur.x][cur.y + 1]).visited) {
                neighbors[count++] = down;
            }

            if (count == 0) {
                // With no unvisited neighbour, the walk jumps to a random pushed cell instead of
                // backing up one step.
                start = cellStack[FixedMath.randomRange(0, frameCounter - 1)];
            } else {
                MazeCell next;
                // Opens the shared wall on both sides. Index 0 faces x - 1, 1 faces y - 1, 2 faces
                // x + 1 and 3 faces y + 1.
                if ((next = neighbors[FixedMath.randomRange(0, count - 1)]).x < cur.x) {
                    next.walls[2] = 0;
                    cur.walls[0] = 0;
                } else if (next.y < cur.y) {
                    next.walls[3] = 0;
                    cur.walls[1] = 0;
                } else if (next.x > cur.x) {
                    next.walls[0] = 0;
                    cur.walls[2] = 0;
                } else if (next.y > cur.y) {
                    next.walls[1] = 0;
                    cur.walls[3] = 0;
                }
                start = next;
            }
        }

    }

    private static void paintBoard(Graphics g) {
        int boardW = boardRows * cellSize;
        int boardH = boardCols * cellSize;
        int originX = 360 - boardW >> 1;
        int originY = (640 - boardH >> 1) + 18;

        for (int y = 0; y < boardCols; y++) {
            for (int x = 0; x < boardRows; x++) {
                MazeCell cell = cells[x][y];
                int cellX = originX + x * cellSize;
                int cellY = originY + y * cellSize;
                int px = cellX;
                Graphics gfx = g;
                MazeCell cellRef = cell;
                int left = 0;
                int top = 0;
                int right = 0;
                int bottom = 0;

                for (int side = 0; side < 4; side++) {
                    if (cellRef.walls[side] == 0) {
                        continue;
                    }

                    // cellSize 25 gives inset 5 and half 2, so each wall is a 4 px bar centred on
                    // the cell edge.
                    int half = cellSize / 5 / 2;
                    switch (side) {
                        case 0:
                            left = px - half;
                            top = cellY - half;
                            right = px + half;
                            bottom = cellY + cellSize + half;
                            break;
                        case 1:
                            left = px - half;
                            top = cellY - half;
                            right = px + cellSize + half;
                            bottom = cellY + half;
                            break;
                        case 2:
                            left = px + cellSize - half;
                            top = cellY - half;
                            right = px + cellSize + half;
                            bottom = cellY + cellSize + half;
                            break;
                        case 3:
                            left = px - half;
                            top = cellY + cellSize - half;
                            right = px + cellSize + half;
                            bottom = cellY + cellSize + half;
                            break;
                    }

                    int color = 7142652;
                    // On a marked cell, walls on its entry or exit side take the second colour.
                    if (cellRef.marked && (side == cellRef.entrySide || side == cellRef.exitSide)) {
                        color = 16579584;
                    }

                    gfx.setColor(color);
                    gfx.fillRect(left, top, right - left, bottom - top);
                }
            }
        }

        drawAnimSprite(22, 11, stateFrames[stackTop], originX + goalX2 * cellSize + cellSize / 2, originY + goalY2 * cellSize + cellSize / 2);

        for (int k = 0; k < startCount; k++) {
            drawAnimSprite(22, 11, stateFrames[stackTop], originX + goalX[k] * cellSize + cellSize / 2, originY + goalY[k] * cellSize + cellSize / 2);
            drawAnimSprite(21, 0, stateFrames[stackTop], originX + goalX[k] * cellSize + cellSize / 2, originY + goalY[k] * cellSize + cellSize / 2);
        }
    }

    /**
     * Draws up to six dots, spaced 5 progress units apart, trailing behind pathProgress along the
     * current path. The path holds column, row pairs and needs at least four cells.
     */
    private static void drawHintPath() {
        if (pathCount <= 0) {
            return;
        }
        int mazePixelWidth = boardRows * cellSize;
        int mazePixelHeight = boardCols * cellSize;
        // Shift binds looser than minus, so this is (360 - width) / 2, centring the maze. For
        // example, cellSize 40 and mazeWidth 7 give 280 pixels and originX 40.
        int originX = 360 - mazePixelWidth >> 1;
        int originY = (640 - mazePixelHeight >> 1) + 18;
        int pathLength = 4 * cellSize;
        int[] path = pathMap[animOffset];
        int halfCell = cellSize / 2;
        int progress = pathProgress;
        for (int dot = 0; dot < 6 && progress >= halfCell; dot++) {
            int step;
            // Dots past the second segment are not drawn but still use up their 5-unit spacing.
            if ((step = (progress - halfCell) / cellSize) >= 2) {
                progress -= 5;
            } else {
                int fraction = (progress - halfCell) % cellSize;
                int nextStep = step + 1;
                int fromColumn = path[step << 1];
                int fromRow = path[(step << 1) + 1];
                int toColumn = path[nextStep << 1];
                int toRow = path[(nextStep << 1) + 1];
                int x = 0;
                int y = 0;
                if (fromColumn == toColumn) {
                    x = fromColumn * cellSize + halfCell;
                    int startY = fromRow * cellSize + halfCell;
                    y = startY + (toRow * cellSize + halfCell - startY) * fraction / cellSize;
                }
                if (fromRow == toRow) {
                    y = fromRow * cellSize + halfCell;
                    int startX = fromColumn * cellSize + halfCell;
                    x = startX + (toColumn * cellSize + halfCell - startX) * fraction / cellSize;
                }
                // Trail dots use frames 71 upward. A rightward arrow keeps frame 71.
                int frame = dot + 71;
                // the leading dot is drawn as an arrow pointing along the path
                if (dot == 0) {
                    if (fromColumn > toColumn) {
                        frame = 70;
                    } else if (fromRow > toRow) {
                        frame = 68;
                    } else if (fromRow < toRow) {
                        frame = 69;
                    }
                }
                drawLayer(22, frame, originX + x, originY + y);
                progress -= 5;
            }
        }
        // Progress runs for four cells, then the next path starts over, wrapping after pathCount.
        if ((pathProgress += exitCount) > pathLength) {
            animOffset = (animOffset + 1) % pathCount;
            pathProgress = 0;
        }
    }

    private static void updateMaze() {
        if (needsLayout2) {
            addMazeTouchZones();
        }
        if (needsReload) {
            prepareRound();
            buildBoard(level);
            // Generation repeats until mazeInvalid clears, with no retry limit.
            while (mazeValid) {
                buildBoard(level);
            }
            needsReload = false;
        }
        // A move costs one of movesLeft only when its four-frame slide ends.
        if (moveFrames > 0 && --moveFrames <= 0) {
            moveLimit--;
        }
        if (moveFrames <= 0) {
            activeTab = playerColumn;
            moveToRow = playerRow;
            int exit = 0;
            // Input is read only while the player stands on no exit, so reaching an exit stops
            // further movement.
            while (true) {
                if (exit >= startCount) {
                    int moved = 0;
                    // key masks 2049, 516, 130 and 8200 move right, left, up and down
                    if (!isKeyHeld(2049) && !nextRequested) {
                        if (!isKeyHeld(516) && !prevRequested) {
                            if (!isKeyHeld(130) && !exitRequested2) {
                                if (isKeyHeld(8200) || downHeld) {
                                    downHeld = false;
                                    // A step needs this cell's wall on that side to be 0 and the
                                    // neighbour's facing wall not to be 1. Walls 0 to 3 face left,
                                    // up, right and down.
                                    if (playerRow < boardCols - 1 && cells[playerColumn][playerRow + 1].walls[1] != 1 && cells[playerColumn][playerRow].walls[3] == 0) {
                                        playerRow++;
                                        moved = 1;
                                    }
                                }
                            } else {
                                exitRequested2 = false;
                                if (playerRow > 0 && cells[playerColumn][playerRow - 1].walls[3] != 1 && cells[playerColumn][playerRow].walls[1] == 0) {
                                    playerRow--;
                                    moved = 1;
                                }
                            }
                        } else {
                            prevRequested = false;
                            if (playerColumn > 0 && cells[playerColumn - 1][playerRow].walls[2] != 1 && cells[playerColumn][playerRow].walls[0] == 0) {
                                playerColumn--;
                                moved = 1;
                            }
                        }
                    } else {
                        nextRequested = false;
                        if (playerColumn < boardRows - 1 && cells[playerColumn + 1][playerRow].walls[0] != 1 && cells[playerColumn][playerRow].walls[2] == 0) {
                            playerColumn++;
                            moved = 1;
                        }
                    }
                    if (moved != 0) {
                        moveFrames = 4;
                        boardReady = false;
                    }
                    break;
                }
                if (playerColumn == goalX[exit] && playerRow == goalY[exit]) {
                    break;
                }
                exit++;
            }
        }
        // switch cells flip their walls every time the timer runs out
        if (isTimerExpired(0)) {
            for (int index = 0; index < hintPairs; index++) {
                int column = hintCells[index << 1];
                int row = hintCells[(index << 1) + 1];
                MazeCell cell;
                if ((cell = cells[column][row]).isSwitch) {
                    // Toggle and paired walls always end up opposite: one is 1 and the other 0.
                    if (cell.walls[cell.toggleWall] == 0) {
                        cell.walls[cell.toggleWall] = 1;
                        cell.walls[cell.pairedWall] = 0;
                    } else {
                        cell.walls[cell.toggleWall] = 0;
                        cell.walls[cell.pairedWall] = 1;
                    }
                }
            }
            startTimer(0, 2000);
        }
        for (int exit = 0; exit < startCount; exit++) {
            // An exit counts only after the slide into it finishes.
            if (playerColumn == goalX[exit] && playerRow == goalY[exit] && moveFrames == 0) {
                result = 1;
                queueState(11);
            }
        }
        updateTimer();
        tickTimers();
        spriteGroup.expireItems();
        // A move that lands on an exit with no moves left still wins, since result 1 was set just
        // above.
        if (moveLimit <= 0 && result != 1) {
            result = -1;
            queueState(11);
        }
        // Checked last, after any win or loss set in this frame.
        if (checkTimeout()) {
            queueState(12);
        }
    }

    private static void addMazeTouchZones() {
        // The up and down zones sit above and below the left and right ones, all shifted by
        // controlsOffset. Zone 201 stays fixed in the bottom-left corner.
        addButton(120, 60 + controlsOffset - 30, 120, 75, 203, false);
        addButton(120, 360 + controlsOffset + 30, 120, 75, 204, false);
        addButton(0, 195 + controlsOffset, 60, 120, 205, false);
        addButton(300, 195 + controlsOffset, 60, 120, 206, false);
        needsLayout2 = false;
        actionPending = false;
        addButton(0, 585, 70, 55, 201, false);
    }

    private static void initSymbolGame(int levelIndex) {
        int[] settings;
        // The row from resources[19] holds the shape count, the minimum and maximum symbol counts,
        // and a 1-based layout index.
        symbolCount = (settings = ((int[][]) resources[19])[levelIndex])[0];
        minSymbols = settings[1];
        maxSymbols = settings[2];
        groupIndex2 = settings[3] - 1;
        // -1 marks an empty slot. Set 0 gets every symbol, and sets 1 and 2 share them out.
        symbolSets = new int[3][4];
        for (int set = 0; set < 3; set++) {
            for (int slot = 0; slot < 4; slot++) {
                symbolSets[set][slot] = -1;
            }
        }
        // each symbol is (shape << 2) + corner, with every corner used at most once
        int total = FixedMath.randomRange(minSymbols, maxSymbols);
        int placed = 0;
        while (placed < total) {
            int shape = FixedMath.randomRange(0, symbolCount - 1);
            int corner = FixedMath.randomRange(0, 3);
            while (true) {
                int taken = 0;
                for (int other = 0; other < placed; other++) {
                    if (corner == symbolSets[0][other] % 4) {
                        taken = 1;
                        break;
                    }
                }
                if (taken != 0) {
                    corner = (corner + 1) % 4;
                }
                if (taken == 0) {
                    symbolSets[0][placed] = (shape << 2) + corner;
                    placed++;
                    break;
                }
            }
        }
        // Set 1 takes the first split symbols and set 2 the rest, each in its original slot, so
        // set 0 is exactly their union. For example, total 3 and split 1 gives set 1 slot 0 and
        // set 2 slots 1 and 2.
        int split = FixedMath.randomRange(1, total - 1);
        System.arraycopy(symbolSets[0], 0, symbolSets[1], 0, split);
        System.arraycopy(symbolSets[0], split, symbolSets[2], split, total - split);
        correctSet = FixedMath.randomRange(0, 100) % 3;
        int correctCount = 0;
        for (int slot = 0; slot < 4; slot++) {
            if (symbolSets[correctSet][slot] != -1) {
                correctCount++;
            }
        }
        optionCards = new int[3][4];
        optionTransforms = new int[3];
        int removedOne = 0;
        int shiftedOne = 0;
        int addedOne = 0;
        int removedTwo = 0;
        int shiftedTwo = 0;
        int rotated = 0;
        // Option 0 is always an exact copy of the correct set. The other two get different
        // distortions, because each flag below blocks its transform from being used twice.
        for (int option = 0; option < 3; option++) {
            for (int slot = 0; slot < 4; slot++) {
                optionCards[option][slot] = -1;
            }
            if (option == 0) {
                System.arraycopy(symbolSets[correctSet], 0, optionCards[0], 0, 4);
                optionTransforms[option] = -1;
            } else {
                int transform = FixedMath.randomRange(0, 6);
                int allowed;
                do {
                    allowed = 1;
                    if (transform == 0 && (correctCount == 4 || rotated != 0)) {
                        allowed = 0;
                    }
                    if (transform == 2 && (correctCount <= 1 || removedOne != 0)) {
                        allowed = 0;
                    }
                    if (transform == 5 && (correctCount <= 2 || removedTwo != 0)) {
                        allowed = 0;
                    }
                    if (transform == 1 && (addedOne != 0 || correctCount >= 4)) {
                        allowed = 0;
                    }
                    if (transform == 4) {
                        allowed = 0;
                    }
                    if (transform == 3 && (symbolCount <= 1 || shiftedOne != 0)) {
                        allowed = 0;
                    }
                    if (transform == 6 && (correctCount < 2 || symbolCount <= 1 || shiftedTwo != 0)) {
                        allowed = 0;
                    }
                    if (allowed == 0) {
                        // The retry steps modulo 6, so transform 6 is used only when drawn
                        // directly, and transform 4 is never used. With at most one transform
                        // already taken, one of 0 to 5 stays allowed for any correctCount from 1
                        // to 4, so the loop always ends.
                        transform = (transform + 1) % 6;
                    }
                } while (allowed == 0);
                optionTransforms[option] = transform;
                // 0: move every symbol to the next corner
                if (transform == 0) {
                    for (int slot = 0; slot < 4; slot++) {
                        // This reads option 0, the untouched copy. Corners that were distinct stay
                        // distinct after the shift. For example, value 9 (shape 2, corner 1)
                        // becomes 10.
                        if (optionCards[0][slot] != -1) {
                            int shape = optionCards[0][slot] / 4;
                            int corner = optionCards[0][slot] % 4;
                            optionCards[option][slot] = (shape << 2) + (corner + 1) % 4;
                        }
                    }
                    rotated = 1;
                }
                // 1 and 4: add one or two symbols
                if (transform == 1 || transform == 4) {
                    int toAdd = transform == 1 ? 1 : 2;
                    System.arraycopy(symbolSets[correctSet], 0, optionCards[option], 0, 4);
                    fill: for (int slot = 0; slot < 4; slot++) {
                        if (optionCards[option][slot] == -1) {
                            int shape = FixedMath.randomRange(0, symbolCount - 1);
                            int corner = FixedMath.randomRange(0, 3);
                            while (true) {
                                int taken = 0;
                                for (int other = 0; other < 4; other++) {
                                    // Empty slots hold -1, and -1 % 4 is -1 in Java, so they never
                                    // count as a taken corner. correctCount below 4 guarantees
                                    // both a free slot and a free corner.
                                    if (corner == optionCards[0][other] % 4) {
                                        taken = 1;
                                        break;
                                    }
                                }
                                if (taken != 0) {
                                    corner = (corner + 1) % 4;
                                }
                                if (taken == 0) {
                                    optionCards[option][slot] = (shape << 2) + corner;
                                    // Breaking only the inner loop moves on to the next empty slot
                                    // for a second symbol. Reaching zero leaves the whole fill.
                                    if (--toAdd != 0) {
                                        break;
                                    }
                                    break fill;
                                }
                            }
                        }
                    }
                    if (transform == 1) {
                        addedOne = 1;
                    }
                }
                // 2 and 5: remove one or two symbols
                if (transform == 2 || transform == 5) {
                    int toRemove = transform == 2 ? 1 : 2;
                    System.arraycopy(symbolSets[correctSet], 0, optionCards[option], 0, 4);
                    int slot = 0;
                    while (true) {
                        // This clears the first one or two filled slots. The correctCount limits
                        // above keep at least one symbol on the card.
                        if (slot < 4) {
                            if (optionCards[option][slot] == -1) {
                                slot++;
                                continue;
                            }
                            optionCards[option][slot] = -1;
                            if (--toRemove != 0) {
                                slot++;
                                continue;
                            }
                        }
                        if (transform == 2) {
                            removedOne = 1;
                            break;
                        }
                        removedTwo = 1;
                        break;
                    }
                }
                // 3 and 6: change the shape of one or two symbols
                if (transform == 3 || transform == 6) {
                    System.arraycopy(symbolSets[correctSet], 0, optionCards[option], 0, 4);
                    int toChange = transform == 3 ? 1 : 2;
                    int slot = 0;
                    while (true) {
                        if (slot < 4) {
                            if (optionCards[option][slot] == -1) {
                                slot++;
                                continue;
                            }
                            int shape = optionCards[option][slot] / 4;
                            int corner = optionCards[option][slot] % 4;
                            // The shape steps to the next one, wrapping at symbolCount, and the
                            // corner is kept. symbolCount above 1 makes it differ. With 3 shapes,
                            // value 9 (shape 2, corner 1) becomes 1 (shape 0, corner 1).
                            optionCards[option][slot] = ((shape + 1) % symbolCount << 2) + corner;
                            if (--toChange != 0) {
                                slot++;
                                continue;
                            }
                        }
                        if (transform == 3) {
                            shiftedOne = 1;
                            break;
                        }
                        shiftedTwo = 1;
                        break;
                    }
                }
            }
        }
        cellCount = 3;
        // Options start at y 670, below the 640-pixel screen, and slide up to 413.
        baseY2 = 670;
        cellValues = new int[cellCount];
        columnBase = FixedMath.randomRange(0, cellCount - 1);
        currentRing = keyToSlot(cellCount);
        phase = 0;
    }

    private static void updateSymbolGame() {
        if (needsLayout2) {
            addSymbolTouchZones();
        }
        if (needsReload) {
            prepareRound();
            initSymbolGame(level);
            addSymbolTouchZones();
            needsReload = false;
        }
        // Input and the clock run only after the slide reaches 413, and gameTimer is zeroed at
        // that moment.
        if (phase == 0 && (baseY2 = FixedMath.stepToward(baseY2, 8, 413)) == 413) {
            phase = 1;
            phaseStartTime = 0L;
        }
        if (phase == 1) {
            handleInput2();
            updateTimer();
        }
        if (checkTimeout()) {
            queueState(12);
        }
    }

    private static void drawSymbolCard(int x, int y, int[] symbols, boolean hidden) {
        drawLayer(23, 19, x, y);
        if (hidden) {
            drawLayer(23, 15, x, y);
            return;
        }
        for (int slot = 0; slot < symbols.length; slot++) {
            if (symbols[slot] != -1) {
                // Symbol values are shape * 4 + corner and map straight to frames of sprite 23.
                // For example, shape 2, corner 3 uses frame 11.
                drawLayer(23, 0 + symbols[slot], x, y);
            }
        }
    }

    private static void drawSymbolLayout() {
        int[] layout = enemyTable2[groupIndex2];
        for (int slot = 0; slot < layout.length; slot++) {
            if (slot % 2 == 0) {
                // Even layout entries are set indices drawn as cards, and odd entries are drawn as
                // frame 12 plus the entry. The correct set stays face down until state 11.
                drawSymbolCard(ScreenLayout.cardX[slot], 150, symbolSets[layout[slot]], correctSet == layout[slot] && activeState != 11);
            } else {
                drawLayer(23, 12 + layout[slot], ScreenLayout.cardX[slot], 150);
            }
        }
    }

    private static void drawOptionCards(int y, int style, int offset) {
        for (int option = 0; option < 3; option++) {
            // offset rotates the columns 90, 180 and 270. With offset 1, option 0 sits at 180 and
            // option 2 at 90.
            int x = 90 + (option + offset) % 3 * 90;
            drawSymbolCard(x, y, optionCards[option], false);
        }
    }

    private static void addSymbolTouchZones() {
        // Zones 0 to 2 are 65-pixel columns centred near x 90, 180 and 270, where the cards are
        // drawn.
        addButton(58, 381, 65, 65, 0, false);
        addButton(148, 381, 65, 65, 1, false);
        addButton(238, 381, 65, 65, 2, false);
        addButton(0, 585, 35, 55, 201, false);
        actionPending = false;
        needsLayout2 = false;
    }

    private static void initWordGame() {
        wordSettings = (int[][]) resources[28];
        needsReload = false;
        // 36000 pixels is a strip 360 wide by 100 rows. Every pixel holds 0x8FFFFFFF, white with
        // alpha byte 0x8F.
        highlightPixels = new int[36000];
        for (int pixel = 0; pixel < highlightPixels.length; pixel++) {
            highlightPixels[pixel] = -1879048193;
        }
        setupWords();
    }

    private static void setupWords() {
        int category = FixedMath.randomInt(0, categories.length - 1);
        // Category rows hold a first text index and a word count. The category must hold at least
        // wordCount - 1 words, or the pick loop below never ends.
        usedWords = new int[categories[category][1]];
        int wordCount = 0;
        // wordCountTable holds pairs of level limit and word count, and the first limit above
        // level wins. The table must cover every level, or wordCount stays 0.
        for (int entry = 0; entry < wordCountTable.length; entry += 2) {
            if (level < wordCountTable[entry]) {
                wordCount = wordCountTable[entry + 1];
                break;
            }
        }
        words = new String[wordCount];
        wordPositions = new int[wordCount][3];
        wordStyles = new int[wordCount][2];
        oddIndex = FixedMath.randomInt(0, wordCount - 1);
        int[] usedColors = new int[7];
        int largeCount = 0;
        int[] colored = new int[wordCount];
        // This many distinct colours, from 1 upward, go to as many different words. The value must
        // not exceed 6 or wordCount, or the loop never ends.
        if (wordSettings[level][0] > 0) {
            while (true) {
                int pick = FixedMath.randomInt(0, colored.length - 1);
                if (colored[pick] != 1) {
                    colored[pick] = 1;
                    do {
                        wordStyles[pick][0] = FixedMath.randomInt(1, wordSettings[level][0]);
                    } while (usedColors[wordStyles[pick][0]] == 1);
                    usedColors[wordStyles[pick][0]] = 1;
                    if (usedColors[0] + usedColors[1] + usedColors[2] + usedColors[3] + usedColors[4] + usedColors[5] + usedColors[6] >= wordSettings[level][0]) {
                        break;
                    }
                }
            }
        }
        int[] enlarged = new int[wordCount];
        // This many words get the large style 20480. The value must not exceed wordCount.
        if (wordSettings[level][1] > 0) {
            while (true) {
                int pick = FixedMath.randomInt(0, enlarged.length - 1);
                if (enlarged[pick] != 1) {
                    enlarged[pick] = 1;
                    wordStyles[pick][1] = 20480;
                    largeCount++;
                    if (largeCount >= wordSettings[level][1]) {
                        break;
                    }
                }
            }
        }
        centered = false;
        for (int word = 0; word < words.length; word++) {
            if (word == oddIndex) {
                // the odd word comes from any other category
                int other;
                while ((other = FixedMath.randomInt(0, categories.length - 1)) == category) {}
                words[word] = strings[categories[other][0] + FixedMath.randomInt(0, categories[other][1] - 1)];
            } else {
                int pick;
                do {
                    pick = FixedMath.randomInt(0, categories[category][1] - 1);
                } while (usedWords[pick] == 1);
                usedWords[pick] = 1;
                words[word] = strings[categories[category][0] + pick];
            }
            if (wordStyles[word][1] == 0) {
                wordStyles[word][1] = 4096;
            }
            // Large words of 15 or more characters fall back to the normal style 4096.
            if (wordStyles[word][1] == 20480 && words[word].length() >= 15) {
                wordStyles[word][1] = 4096;
            }
            // This draws at 0,0 while textLayoutDone is false. textWidth, read next, comes from
            // this call.
            drawText(words[word], 0, 0, wordStyles[word][1], 0);
            if (wordSettings[level][2] == 1) {
                // x is random or centred, and stays within 20 to 340 - textWidth, the same margins
                // drawWordGame bounces between.
                wordPositions[word][0] = FixedMath.randomInt(20, 340 - textWidth2);
            } else {
                wordPositions[word][0] = 180 - textWidth2 / 2;
            }
            if (word == 0) {
                wordPositions[word][1] = ScreenLayout.wordTop;
            } else if (wordCount <= 3) {
                wordPositions[word][1] = ScreenLayout.wordTop + word * ScreenLayout.wordSpacingSmall;
            } else if (wordCount <= 5) {
                wordPositions[word][1] = ScreenLayout.wordTop + word * ScreenLayout.wordSpacingMedium;
            } else if (wordStyles[word][1] == 4096) {
                wordPositions[word][1] = wordPositions[word - 1][1] + ScreenLayout.lineStep;
            } else {
                wordPositions[word][1] = wordPositions[word - 1][1] + ScreenLayout.largeLineHeight + 12;
            }
            // && binds tighter than ||, so from level 75 every word moves at 1 or 2 pixels either
            // way. Below level 75, a word moves only when the setting is on and the coin falls,
            // and then at 0 or 2.
            if (wordSettings[level][3] > 0 && FixedMath.randomInt(0, 100) < 50 || level >= 75) {
                if (level < 75) {
                    wordPositions[word][2] = 2 * FixedMath.randomInt(0, 1) * (FixedMath.randomInt(0, 100) < 50 ? -1 : 1);
                } else {
                    wordPositions[word][2] = FixedMath.randomInt(1, 2) * (FixedMath.randomInt(0, 100) < 50 ? -1 : 1);
                }
            }
        }
        centered = true;
        selectedIndex2 = keyToSlot(wordCount);
        phaseStartTime = 0L;
        revealCounter = 0;
        for (int word = 0; word < words.length; word++) {
            // Each zone spans the full width, from 15 above the word to 10 below the tallest line.
            // Its id is the word index.
            addButton(0, wordPositions[word][1] - 15, 360, ScreenLayout.largeLineHeight + 25, word, false);
        }
    }

    private static void updateWordGame() {
        if (needsReload) {
            prepareRound();
            clearButtons();
            addButton(0, 585, 70, 55, 201, false);
            setupWords();
            needsReload = false;
        }
        if (checkTimeout()) {
            queueState(12);
        }
        if (needsLayout2) {
            for (int word = 0; word < words.length; word++) {
                addButton(0, wordPositions[word][1] - 15, 360, ScreenLayout.largeLineHeight + 25, word, false);
            }
        }
        updateTimer();
        // Ids below 201 are word zones. Zone 201 never selects or answers.
        if (pendingEvent != null && pendingEvent.tag < 201) {
            selectedIndex2 = pendingEvent.tag;
        }
        // words appear one by one before input is accepted
        if (revealCounter < words.length << 1) {
            revealCounter++;
            return;
        }
        if (checkKeyPressed(130)) {
            selectedIndex2 = (selectedIndex2 + words.length - 1) % words.length;
            return;
        }
        if (checkKeyPressed(8200)) {
            selectedIndex2 = (selectedIndex2 + 1) % words.length;
            return;
        }
        // The touch is cleared so the same tap is not read again.
        if (checkKeyPressed(1040) || pendingEvent != null && pendingEvent.tag != 201) {
            pendingEvent = null;
            actionPending = false;
            if (selectedIndex2 == oddIndex) {
                result = 1;
            } else {
                result = -1;
            }
            queueState(11);
        }
    }

    private static void drawWordGame() {
        drawLevelBanner();
        drawTimerHud(-1, -1);
        drawSelectionLabel();
        if (active) {
            drawMessageBox(strings[537], ScreenLayout.spawnY, false);
            // The loop stops at the first word not yet revealed.
            for (int word = 0; word < words.length && revealCounter >= word << 1; word++) {
                if (word == selectedIndex2) {
                    int height = ScreenLayout.lineHeight;
                    if (wordStyles[word][1] == 20480) {
                        height = ScreenLayout.largeLineHeight;
                    }
                    if (result == 0) {
                        // While unanswered, the highlight grows by pulseSize, split above and
                        // below the line.
                        drawTiledRegion(highlightPixels, 0, wordPositions[word][1] - 1 - pulseSize / 2, 360, height + 2 + pulseSize);
                    } else {
                        drawTiledRegion(highlightPixels, 0, wordPositions[word][1] - 1, 360, height + 2);
                    }
                    if (result == 0) {
                        drawText(words[word], wordPositions[word][0], wordPositions[word][1], wordStyles[word][1] | wordStyles[word][0], 0);
                    } else if (result == -1) {
                        drawText(words[word], wordPositions[word][0], wordPositions[word][1], wordStyles[word][1] | 9, 0);
                    } else {
                        drawText(words[word], wordPositions[word][0], wordPositions[word][1], wordStyles[word][1] | 8, 0);
                    }
                } else {
                    drawText(words[word], wordPositions[word][0], wordPositions[word][1], wordStyles[word][1] | wordStyles[word][0], 0);
                }
                // moving words bounce between the screen margins
                wordPositions[word][0] += wordPositions[word][2];
                // Position changes in the draw pass, so speed is counted per drawn frame.
                if (wordPositions[word][0] < 20) {
                    wordPositions[word][0] = 20;
                    wordPositions[word][2] = -wordPositions[word][2];
                }
                if (wordPositions[word][0] > 340 - textWidth2) {
                    wordPositions[word][0] = 340 - textWidth2;
                    wordPositions[word][2] = -wordPositions[word][2];
                }
            }
            if (result == -1) {
                drawTiledRegion(highlightPixels, 0, ScreenLayout.answerY - ScreenLayout.answerOffset, 360, ScreenLayout.answerHeight);
                drawText(new StringBuffer().append(strings[524]).append("^").append(words[oddIndex]).toString(), 180, ScreenLayout.answerY, 4120, 0);
            }
            if (blinkTime % 3L == 0L) {
                // Every third frame, pulseSize moves by 2, running from 0 to 8 and back. It must
                // start even and within that range, or it never reverses.
                if ((pulseSize += pulseStep << 1) == 8) {
                    pulseStep = -1;
                }
                if (pulseSize == 0) {
                    pulseStep = 1;
                }
            }
        }
    }

    private static void initScrambleGame() {
        // The row holds the lowest and highest group index, a letter setting doubled for
        // addLetter, and the choice count, which must not exceed the group's size.
        groupIndex = FixedMath.randomInt(scrambleSettings[level][0], scrambleSettings[level][1]);
        choiceLabels = new int[scrambleSettings[level][3]];
        int[] used = new int[layoutTable[groupIndex][1]];
        for (int choice = 0; choice < choiceLabels.length; choice++) {
            int pick;
            do {
                pick = FixedMath.randomInt(0, used.length - 1);
            } while (used[pick] == 1);
            used[pick] = 1;
            choiceLabels[choice] = pick;
        }
        // One random choice is the answer, and its text supplies the letters.
        correctIndex = FixedMath.randomInt(0, choiceLabels.length - 1);
        char[] letters = new char[strings[layoutTable[groupIndex][0] + choiceLabels[correctIndex]].length()];
        strings[layoutTable[groupIndex][0] + choiceLabels[correctIndex]].getChars(0, strings[layoutTable[groupIndex][0] + choiceLabels[correctIndex]].length(), letters, 0);
        spriteGroup = new ObjectPool(11, letters.length, 0);
        // shuffled positions for the letters
        int[] order = new int[letters.length];
        int[] taken = new int[letters.length];
        // This builds a random permutation of 0 to length - 1, so each letter gets a distinct
        // slot.
        for (int letter = 0; letter < order.length; letter++) {
            int pick;
            do {
                pick = FixedMath.randomInt(0, letters.length - 1);
            } while (taken[pick] == 1);
            order[letter] = pick;
            taken[pick] = 1;
        }
        for (int letter = 0; letter < letters.length; letter++) {
            spriteGroup.obtain(letters[letter], scrambleSettings[level][2] << 1, order[letter], letters.length);
        }
        selectedIndex2 = keyToSlot(choiceLabels.length);
        phaseStartTime = 0L;
        lastChoice = -1;
    }

    private static void updateMenu2() {
        if (needsLayout2) {
            layoutMenu();
        }
        if (needsReload) {
            prepareRound();
            initScrambleGame();
            layoutMenu();
            needsReload = false;
        }
        if (checkTimeout()) {
            queueState(12);
        }
        updateTimer();
        spriteGroup.expireItems();
        // Touch ids below 201 are choice indexes from layoutMenu. 201 is the corner button.
        if (pendingEvent != null && pendingEvent.tag < 201) {
            selectedIndex2 = pendingEvent.tag;
        }
        // lastChoice is negative while waiting. Confirming sets it to 10, and the countdown below
        // scores when it reaches 0, so the pick stays visible for ten frames first.
        if (lastChoice < 0) {
            // Up to three choices cycle in a line and wrap at both ends.
            if (choiceLabels.length <= 3) {
                if (checkKeyRepeat(516)) {
                    selectedIndex2 = (selectedIndex2 + choiceLabels.length - 1) % choiceLabels.length;
                } else if (checkKeyRepeat(2049)) {
                    selectedIndex2 = (selectedIndex2 + 1) % choiceLabels.length;
                }
            } else if (checkKeyRepeat(516) || checkKeyRepeat(2049)) {
                // Four choices form a 2x2 grid: these keys toggle within a row (0/1 or 2/3), and
                // the keys below switch rows.
                if (selectedIndex2 < 2) {
                    selectedIndex2 = (selectedIndex2 + 1) % 2;
                } else {
                    selectedIndex2 = 2 + (selectedIndex2 - 2 + 1) % 2;
                }
            } else if (checkKeyRepeat(130) || checkKeyRepeat(8200)) {
                selectedIndex2 = (selectedIndex2 + 2) % 4;
            }
        }
        // A touch confirms even while lastChoice is already counting, which restarts the count at
        // 10.
        if (checkKeyPressed(1040) && lastChoice < 0 || actionPending && pendingEvent != null && pendingEvent.tag != 201) {
            pendingEvent = null;
            lastChoice = 10;
        }
        if (lastChoice > 0) {
            if (--lastChoice == 0) {
                if (selectedIndex2 == correctIndex) {
                    result = 1;
                } else {
                    result = -1;
                }
                queueState(11);
            }
        }
    }

    private static void drawMenu() {
        drawLevelBanner();
        drawTimerHud(-1, -1);
        drawSelectionLabel();
        if (active) {
            drawMessageBox(strings[538], ScreenLayout.goalX, false);
            spriteGroup.tickItems();
            int[] positions = ScreenLayout.trackPoints[0];
            // One or two choices use trackPoints[0], three use [1] and four use [2]. Each row
            // holds x,y pairs read at index*2, and layoutMenu must pick the same row.
            if (choiceLabels.length == 3) {
                positions = ScreenLayout.trackPoints[1];
            } else if (choiceLabels.length == 4) {
                positions = ScreenLayout.trackPoints[2];
            }
            for (int index = 0; index < choiceLabels.length; index++) {
                drawText(strings[layoutTable[groupIndex][0] + choiceLabels[index]], positions[index << 1], positions[(index << 1) + 1], 4112, 0);
                if (selectedIndex2 == index) {
                    if (result == 1) {
                        drawAnimSprite(45, 13, 0L, positions[index << 1], positions[(index << 1) + 1] + ScreenLayout.lives);
                    } else if (result == -1) {
                        drawAnimSprite(45, 12, 0L, positions[index << 1], positions[(index << 1) + 1] + ScreenLayout.lives);
                        drawAnimSprite(45, 13, 0L, positions[correctIndex << 1], positions[(correctIndex << 1) + 1] + ScreenLayout.lives);
                    } else if (lastChoice < 0) {
                        drawAnimSprite(45, 11, blinkTime, positions[index << 1], positions[(index << 1) + 1] + ScreenLayout.lives);
                    } else {
                        drawAnimSprite(45, 11, 0L, positions[index << 1], positions[(index << 1) + 1] + ScreenLayout.lives);
                    }
                }
            }
        }
    }

    private static void layoutMenu() {
        clearButtons();
        addButton(0, 585, 70, 55, 201, false);
        int[] positions = ScreenLayout.trackPoints[0];
        if (choiceLabels.length == 3) {
            positions = ScreenLayout.trackPoints[1];
        } else if (choiceLabels.length == 4) {
            positions = ScreenLayout.trackPoints[2];
        }
        for (int index = 0; index < choiceLabels.length; index++) {
            // The hit box is 160 by 79 and starts 80 left of and 26 above the label anchor. The id
            // is the choice index.
            addButton(positions[index << 1] - 60 - 20, positions[(index << 1) + 1] - 6 - 20, 160, 79, index, false);
        }
        needsLayout2 = false;
    }

    // Evaluates the postfix queue built by toPostfix.
    private static int evaluateStack() {
        Stack stack = new Stack();
        while (!pendingMessages.isEmpty()) {
            Token current = (Token) pendingMessages.elementAt(0);
            pendingMessages.removeElementAt(0);
            if (!current.isOperator) {
                stack.push(current);
            } else {
                // The right operand is popped first, and for - and / this order decides the
                // result: the queue 8 3 - gives 5, not -5. Integer division truncates toward zero,
                // and a zero right operand throws ArithmeticException.
                int right = ((Token) stack.pop()).value;
                int left = ((Token) stack.pop()).value;
                Token temp = new Token();
                temp.isOperator = true;
                switch (current.symbol) {
                case 42:
                    temp.value = left * right;
                    break;
                case 43:
                    temp.value = left + right;
                    break;
                case 45:
                    temp.value = left - right;
                    break;
                case 47:
                    temp.value = left / right;
                    break;
                default:
                    break;
                }
                stack.push(temp);
            }
        }
        // A well-formed queue leaves exactly one token. An empty or operand-short queue makes pop
        // throw EmptyStackException.
        return ((Token) stack.pop()).value;
    }

    // Converts an infix expression to postfix (shunting-yard), filling pendingMessages.
    private static String toPostfix(String expression) {
        historyStack.removeAllElements();
        pendingMessages.removeAllElements();
        char[] chars = expression.toCharArray();
        StringBuffer buffer = new StringBuffer();
        for (int index = 0; index < chars.length; index++) {
            Token current = new Token();
            current.precedence = 1;
            current.isOperator = false;
            switch (chars[index]) {
            case 40:
                current.isOperator = true;
                current.symbol = chars[index];
                historyStack.push(current);
                break;
            case 41:
                int matched = 0;
                // Only operator tokens are ever pushed on historyStack, so each pass either emits
                // or pops. Reaching the bottom without an open parenthesis means an unmatched ')',
                // which throws below.
                while (!historyStack.isEmpty()) {
                    Token top = (Token) historyStack.peek();
                    if (top.isOperator && top.symbol != 40) {
                        pendingMessages.addElement(top);
                        historyStack.pop();
                        buffer.append(top.symbol);
                    } else if (top.isOperator) {
                        historyStack.pop();
                        matched = 1;
                        break;
                    }
                }
                if (matched == 0) {
                    throw new RuntimeException();
                }
                break;
            case 42:
                current.precedence = 2;
                current.isOperator = true;
                current.symbol = chars[index];
                pushOperator(buffer, current);
                break;
            case 43:
                current.precedence = 1;
                current.isOperator = true;
                current.symbol = chars[index];
                pushOperator(buffer, current);
                break;
            case 45:
                current.precedence = 1;
                current.isOperator = true;
                current.symbol = chars[index];
                pushOperator(buffer, current);
                break;
            case 47:
                current.precedence = 2;
                current.isOperator = true;
                current.symbol = chars[index];
                pushOperator(buffer, current);
                break;
            default:
                int end = index;
                // A whole run of digits is read as one number. Any other character, including a
                // space or a leading minus, leaves end equal to index and throws, so there is no
                // unary minus.
                while (end < chars.length && chars[end] >= '0' && chars[end] <= '9') {
                    end++;
                }
                if (end == index) {
                    throw new RuntimeException("wrong input.");
                }
                current.isOperator = false;
                current.value = Integer.parseInt(new String(chars, index, end - index));
                buffer.append(current.value);
                pendingMessages.addElement(current);
                // Back up one because the for loop increments index, so the next pass starts at
                // the first non-digit.
                index = end - 1;
                break;
            }
        }
        while (!historyStack.isEmpty()) {
            Token temp = (Token) historyStack.pop();
            pendingMessages.addElement(temp);
            buffer.append(temp.symbol);
        }
        // The returned string joins tokens with no separators. setupQuestion and updateResult
        // ignore it and use the queue left in pendingMessages.
        return buffer.toString();
    }

    private static void pushOperator(StringBuffer buffer, Token token) {
        while (!historyStack.isEmpty()) {
            Token top = (Token) historyStack.peek();
            // Popping continues while the stacked operator binds at least as tightly, so equal
            // precedence is left-associative: 8-3+2 queues as 8 3 - 2 + and gives 7. An open
            // parenthesis stops the popping, so grouped operators stay stacked until their ')'.
            if (top.symbol == 40 || top.precedence < token.precedence) {
                break;
            }
            pendingMessages.addElement(top);
            historyStack.pop();
            buffer.append(top.symbol);
        }
        historyStack.push(token);
    }

    // Replaces a random number token with "left op right"; negative tokens are codes
    // (-1..-4 operators, -5/-6 parentheses, -7 the result separator).
    private static void addOperand(Vector vector, boolean allowMul) {
        int size = vector.size();
        int pos = FixedMath.randomRange(0, size - 1);
        int value = Integer.parseInt((String) vector.elementAt(pos));
        // Skips forward cyclically to a number token. The vector must hold at least one
        // non-negative token, or this loop never ends.
        while (value < 0) {
            pos = (pos + 1) % size;
            value = Integer.parseInt((String) vector.elementAt(pos));
        }
        int add = 0;
        int sub = 0;
        // Op 4 can only come up on the call with allowMul set, which is the last split. Later
        // checks override earlier ones, so the last matching rule wins.
        int op = FixedMath.randomRange(1, allowMul ? 4 : 3);
        if (level <= 10) {
            op = FixedMath.randomRange(1, 2);
        }
        if (useOperators && level < 33) {
            op = FixedMath.randomRange(1, 2);
        }
        if (compareOp == 1 && level < 33) {
            op = FixedMath.randomRange(0, 100) < 50 ? 1 : 3;
        }
        if (compareOp == -1 && level < 33) {
            op = FixedMath.randomRange(0, 100) < 50 ? 2 : 4;
        }
        // With three or more operands below level 40, the new split copies the operator code just
        // left of the chosen number. If the number is first, it picks 1 or 2 instead.
        if (operatorCount >= 3 && level < 40) {
            op = pos > 0
                    ? -Integer.parseInt((String) vector.elementAt(pos - 1))
                    : FixedMath.randomRange(0, 100) < 50 ? 1 : 2;
        }
        if (op == 1) {
            add = FixedMath.randomRange(1, lineHeight);
            sub = FixedMath.randomRange(1, lineHeight);
        }
        // Op 2 keeps the chosen number as the left operand: 12 with sub 5 becomes "12", "-2", "5".
        if (op == 2) {
            sub = FixedMath.randomRange(1, lineHeight);
            add = value + add;
        }
        if (op == 3) {
            if (level < 33) {
                sub = FixedMath.randomRange(1, 8);
                add = FixedMath.randomRange(1, 8);
            } else {
                sub = FixedMath.randomRange(1, lineHeight);
                add = FixedMath.randomRange(1, lineHeight);
            }
        }
        // The left side is made an exact multiple of sub so the split divides evenly. From level
        // 33, value 12 with sub 3 becomes "36", "-4", "3", which still equals 12.
        if (op == 4) {
            if (level < 33) {
                int factor = FixedMath.randomRange(1, 5);
                sub = FixedMath.randomRange(1, 8);
                add = factor * sub;
            } else {
                sub = FixedMath.randomRange(1, lineHeight);
                add = sub * value;
            }
        }
        int hasNeg = 0;
        // Below level 66, the new pair is wrapped in -5/-6 when its operator's rank (the odd
        // charBuffer entry) is lower than that of a neighbouring operator. The even entry holds
        // the symbol printed for a code.
        if (level < 66) {
            if (pos > 0) {
                int prevValue = -Integer.parseInt((String) vector.elementAt(pos - 1));
                if (charBuffer[(op << 1) + 1] < charBuffer[(prevValue << 1) + 1]) {
                    hasNeg = 1;
                }
            }
            if (pos < vector.size() - 1) {
                int nextValue = -Integer.parseInt((String) vector.elementAt(pos + 1));
                if (charBuffer[(op << 1) + 1] < charBuffer[(nextValue << 1) + 1]) {
                    hasNeg = 1;
                }
            }
        }
        // Each insert advances pos, so the tokens land in order: optional "-5", left, operator,
        // right, optional "-6".
        vector.removeElementAt(pos);
        if (hasNeg != 0) {
            vector.insertElementAt("-5", pos++);
        }
        vector.insertElementAt("" + add, pos++);
        vector.insertElementAt("-" + op, pos++);
        vector.insertElementAt("" + sub, pos++);
        if (hasNeg != 0) {
            vector.insertElementAt("-6", pos);
        }
    }

    private static void setupQuestion(int levelIndex) {
        int[] row = ((int[][]) resources[21])[levelIndex];
        // Row columns: 0 and 1 bound the random operand size, 2 is the number count, and 3 and 4
        // are percent chances of the pick-the-numbers mode and of a comparison goal.
        lineHeight = FixedMath.randomRange(row[0], row[1]);
        operatorCount = row[2];
        useOperators = FixedMath.randomRange(0, 100) <= row[3];
        boolean opsFlag = useOperators && FixedMath.randomRange(0, 100) <= row[4];
        compareOp = 0;
        if (opsFlag) {
            compareOp = FixedMath.randomRange(0, 100) < 50 ? -1 : 1;
        }
        int start = FixedMath.randomRange(1, 100);
        if (level < 33) {
            start = FixedMath.randomRange(1, 30);
        }
        Vector tokens = new Vector();
        tokenText = tokens;
        Vector list = tokens;
        tokens.addElement("" + start);
        // Each call turns one number into two, so the expression ends with operatorCount numbers
        // and operatorCount - 1 operators, plus any parentheses.
        for (int k = 0; k < operatorCount - 1; k++) {
            addOperand(list, k == operatorCount - 2);
        }
        expressionText = "";
        for (int k = 0; k < list.size(); k++) {
            int value = Integer.parseInt((String) list.elementAt(k));
            if (value < 0) {
                expressionText = expressionText + charBuffer[-value << 1];
            } else {
                expressionText = expressionText + value;
            }
        }
        // This fills pendingMessages for the evaluateStack call below. The "-7" separator and the
        // answer are appended afterwards so they stay out of the parsed expression.
        toPostfix(expressionText);
        list.addElement("-7");
        list.addElement("" + (correctAnswer = evaluateStack()));
        if (opsFlag) {
            // The comparison target sits up to 10% away from the answer, and at least 1 away. An
            // answer of 45 allows a gap of 1..4, and compareOp -1 puts the target above the
            // answer, drawn as "<".
            int rnd = FixedMath.randomRange(0, Math.abs(correctAnswer * 10 / 100));
            if (rnd == 0) {
                rnd = 1;
            }
            compareValue = compareOp == -1 ? correctAnswer + rnd : correctAnswer - rnd;
        }
        if (useOperators) {
            answerValues = new int[operatorCount];
            answerCount = 0;
            cellCount = 4;
            cellValues = new int[4];
            answerOps = new int[4];
            int filled = 0;
            // The four cells start as random decoys, then the expression's numbers overwrite them
            // from index 0, so more than four positive numbers would overrun the array. Values are
            // stored negated and negated back when picked.
            for (int m = 0; m < 4; m++) {
                cellValues[m] = -FixedMath.randomRange(1, 100);
            }
            for (int m = 0; m < tokenText.size(); m++) {
                int value = Integer.parseInt((String) tokenText.elementAt(m));
                if (value == -7) {
                    break;
                }
                // Only positive values are copied, so a zero never fills a cell.
                if (value > 0) {
                    cellValues[filled++] = -value;
                }
            }
            // Four random swaps shuffle the cells. A draw with equal indexes is skipped.
            for (int m = 0; m < 4; m++) {
                int a2 = FixedMath.randomRange(0, 3);
                int a3 = FixedMath.randomRange(0, 3);
                if (a2 != a3) {
                    int tmp = cellValues[a2];
                    cellValues[a2] = cellValues[a3];
                    cellValues[a3] = tmp;
                }
            }
            columnBase = 0;
            currentRing = keyToSlot(cellCount);
        } else {
            // In this mode the player fills one slot per operator. Cells 0..3 stand for codes
            // 1..4, stored as currentRing + 1.
            answerValues = new int[operatorCount - 1];
            answerCount = 0;
            cellValues = new int[] { 0, 1, 2, 3 };
            cellCount = 4;
            columnBase = 0;
            currentRing = keyToSlot(cellCount);
        }
        baseY2 = ScreenLayout.bottomLimit;
        selectedIndex3 = 0;
        phase = 0;
        gameSpeed = 0;
    }

    private static void layoutResult() {
        clearButtons();
        addButton(0, 585, 70, 55, 201, false);
        addButton(290, 585, 70, 55, 202, false);
        for (int index = 0; index < 4; index++) {
            // Four 60x60 cell buttons with ids 0..3, spaced 75 apart and centred vertically on
            // baseY2.
            addButton(35 + index * 75, baseY2 - 30, 60, 60, index, false);
        }
        needsLayout2 = false;
    }

    private static void updateResult() {
        if (needsLayout2) {
            layoutResult();
        }
        if (needsReload) {
            prepareRound();
            setupQuestion(level);
            // Below level 20, the question is regenerated until the answer is not negative.
            while (correctAnswer < 0 && level < 20) {
                setupQuestion(level);
            }
            layoutResult();
            needsReload = false;
        }
        if (phase == 0) {
            if (active) {
                // Fades the expression in through sprites[26].alpha, 15 per frame, so 17 frames
                // reach 255. It only advances while active.
                selectedIndex3 += 15;
            }
            if (selectedIndex3 >= 255) {
                selectedIndex3 = 255;
                phase = 1;
                phaseStartTime = 0L;
            }
        }
        if (phase == 1) {
            handleInput2();
            // result is cleared each frame, so it reports a score only on the frame it is set.
            requestKind = 0;
            result = 0;
            updateTimer();
            if (checkKeyPressed(1040) || actionPending && pendingEvent != null && pendingEvent.tag < 201) {
                actionPending = false;
                pendingEvent = null;
                if (useOperators) {
                    int found = 0;
                    // A cell already used is ignored, so the same number cannot fill two slots.
                    for (int idx = 0; idx < answerCount; idx++) {
                        if (answerOps[idx] == currentRing) {
                            found = 1;
                        }
                    }
                    if (found == 0) {
                        answerValues[answerCount] = -cellValues[currentRing];
                        answerOps[answerCount] = currentRing;
                        answerCount++;
                    }
                } else {
                    answerValues[answerCount] = currentRing + 1;
                    answerCount++;
                }
                // Once every slot is filled, the text is rebuilt with the player's picks in place
                // of the hidden numbers or operators, then scored.
                if (answerCount >= answerValues.length) {
                    String text = "";
                    int idx = 0;
                    for (int k = 0; k < tokenText.size(); k++) {
                        int value = Integer.parseInt((String) tokenText.elementAt(k));
                        if (value == -7) {
                            break;
                        }
                        if (useOperators) {
                            if (value < 0) {
                                text = text + charBuffer[-value << 1];
                            } else {
                                text = text + answerValues[idx++];
                            }
                        } else {
                            if (value < 0) {
                                if (value >= -4 && value <= -1) {
                                    int tag = answerValues[idx++];
                                    text = text + charBuffer[tag << 1];
                                } else {
                                    text = text + charBuffer[-value << 1];
                                }
                            } else {
                                text = text + value;
                            }
                        }
                    }
                    toPostfix(text);
                    // Only one evaluateStack call runs here. Each call drains the queue that
                    // toPostfix built, so a second call without a new toPostfix would pop an empty
                    // stack.
                    result = (compareOp == 0
                            ? correctAnswer == evaluateStack()
                            : compareOp == -1
                                    ? compareValue > evaluateStack()
                                    : compareValue < evaluateStack()) ? 1 : -1;
                    if (result == 1) {
                        startTimer(0, 1000);
                        phase = 2;
                    }
                    bestScore = ScreenLayout.spawnInterval;
                }
            }
            if (checkKeyPressed(131072) || pendingEvent != null && pendingEvent.tag == 202) {
                pendingEvent = null;
                // Undo steps back one slot and clears it. It stops at slot 0.
                if (--answerCount < 0) {
                    answerCount = 0;
                }
                answerValues[answerCount] = 0;
            }
            // A wrong answer also goes to phase 2. Both paths wait 1000 on timer 0 before moving
            // to state 11.
            if (result == -1) {
                phase = 2;
                startTimer(0, 1000);
            }
        }
        if (phase == 2) {
            tickTimers();
            if (isTimerExpired(0)) {
                queueState(11);
            }
        }
        if (checkTimeout()) {
            queueState(12);
        }
    }

    private static boolean drawExpression(boolean wide) {
        boolean overflow = false;
        sprites[26].alpha = selectedIndex3;
        // wide draws the row 230 lower and sets bit 0 of the text anchor flags.
        int shift = wide ? 1 : 0;
        int y0 = 230 + (wide ? 230 : 0);
        drawTiledImage(graphics, 0, y0, 360, 60, Integer.MAX_VALUE);
        drawRectOutline(graphics, -1, y0 - 1, 362, 62, 2146529457);
        int width = 0;
        int widthAtEq = 0;
        for (int k = 0; k < tokenText.size(); k++) {
            int value = Integer.parseInt((String) tokenText.elementAt(k));
            if (value == -7) {
                widthAtEq = width;
            }
            // The final token is the answer and may be negative, so it is drawn as a number even
            // when below zero.
            if (value < 0 && k != tokenText.size() - 1) {
                if (value == -5 || value == -6) {
                    width += 5;
                } else {
                    width += 24;
                }
            } else if (useOperators) {
                width += 48;
            } else {
                width += measureMaxWidth((String) tokenText.elementAt(k), 12304);
            }
            width += 4;
        }
        // Drops the gap added after the last token.
        width -= 4;
        // Too wide: stop drawing before the result part
        if (width > 330) {
            width = widthAtEq;
            overflow = true;
        }
        // The shift binds looser than the minus, so this centres the row on a 360-wide screen: a
        // width of 200 starts at x 80. gameSpeed offsets it.
        int x = (360 - width >> 1) + gameSpeed;
        int answerIdx = 0;
        int slotIdx = 0;
        int rowY = 252 + (wide ? 230 : 0);
        for (int k = 0; k < tokenText.size(); k++) {
            int value = Integer.parseInt((String) tokenText.elementAt(k));
            if (value == -7 && overflow) {
                break;
            }
            if (value < 0 && k != tokenText.size() - 1) {
                if (value != -5 && value != -6 && value != -7) {
                    String label = "" + charBuffer[-value << 1];
                    if (useOperators || wide) {
                        if (value == -4) {
                            label = "#";
                        }
                        drawText(label, x + 12, rowY, 12304 | shift, 0);
                        x += 24;
                    } else {
                        // The slot whose index equals answerCount is the one the next pick fills,
                        // and it gets the other outline colour.
                        drawRectOutline(graphics, x, rowY - 1, 24, 30,
                                answerIdx == answerCount ? 2147418112 : 2146537922);
                        int answer = answerValues[answerIdx];
                        String sub = "" + charBuffer[answer << 1];
                        if (answer == 4) {
                            sub = "#";
                        }
                        drawText(sub, x + 12, rowY, 12304 | shift, 0);
                        answerIdx++;
                        x += 24;
                    }
                } else {
                    String label = "" + charBuffer[-value << 1];
                    if (compareOp != 0 && value == -7) {
                        label = compareOp == -1 ? "<" : ">";
                    }
                    drawText(label, x, rowY, 12288 | shift, 0);
                    if (value == -7) {
                        x += 24;
                    } else {
                        x += 5;
                    }
                }
            } else {
                if (!wide && useOperators && k != tokenText.size() - 1) {
                    drawRectOutline(graphics, x, rowY - 1, 48, 30,
                            slotIdx == answerCount ? 2147418112 : 2146537922);
                    int answer;
                    if ((answer = answerValues[slotIdx]) > 0) {
                        String shown = "" + answer;
                        drawText(shown, x + 24, rowY, 12304 | shift, 0);
                    }
                    x += 48;
                } else {
                    String shown = (String) tokenText.elementAt(k);
                    if (k == tokenText.size() - 1 && compareOp != 0) {
                        shown = "" + compareValue;
                    }
                    if (useOperators) {
                        drawText(shown, x + 24, rowY, 12304 | shift, 0);
                        x += 48;
                    } else {
                        drawText(shown, x, rowY, 12288 | shift, 0);
                        x += textWidth2;
                    }
                }
                slotIdx++;
            }
            x += 4;
        }
        sprites[26].alpha = 255;
        sprites[26].applyPaletteTint(0, 255);
        return overflow;
    }

    private static void resetBalls() {
        ballActive = true;
        phaseStartTime = 0L;
        posX = 180;
        posY = 363;
        // Each velocity component has a random sign and the level's magnitude from ballTable
        // column 4.
        ballVelX = (FixedMath.randomRange(0, 1) == 0 ? 1 : -1) * ballTable[level][4];
        ballVelY = (FixedMath.randomRange(0, 1) == 0 ? 1 : -1) * ballTable[level][4];
        ballBaseY = 90;
        bandWidth = ballTable[level][2];
        // arcPoints and ballTrail share one random length of 3..8.
        arcPoints = new int[ballCount = (byte) FixedMath.randomRange(3, 8)][2];
        ballRadius2 = ballTable[level][3];
        ballAngle = 0;
        ballRadius2 = ballTable[level][3];
        bandWidthMax = ballTable[level][1];
        bandWidthMin = ballTable[level][0];
        ballIndex = 0;
        ballX = posX;
        ballY = posY;
        ballGravity = (byte) FixedMath.randomRange(10, 90);
        ballDelay = 2;
        ballTrail = new int[ballTotal = ballCount][2];
        ballBounce = 2;
        // ballMin lands 5..10 past ballBaseY and ballMax lands between 10 and ballBaseY - 10, so
        // the two bracket ballBaseY.
        ballMin = FixedMath.randomRange(ballBaseY + 5, ballBaseY + 10);
        ballMax = FixedMath.randomRange(10, ballBaseY - 10);
        ballTilt = FixedMath.randomRange(0, 1) == 0 ? 0 : 45;
        ballFlip = FixedMath.randomRange(0, 1) == 0;
        // The ring builders take ballTotal, ballCount, ballGravity, ballBaseY and ballTilt, so
        // these must be set first.
        buildRingP(ballTotal, ballGravity, ballTilt);
        buildRingG(ballCount, ballBaseY, ballTilt);
        drawAt(ballIndex, ballLimit);
        drawRotatedG(ballIndex, ballLimit);
    }

    /**
     * Draws arcPoints as a closed outline; >> 16 floors each 16.16 coordinate to a pixel. An empty
     * array throws at the closing segment; a single point draws a zero-length segment.
     */
    private static void drawOutlineG(int offsetX, int offsetY, int thickness) {
        int index;
        int fromX;
        int fromY;
        int toX;
        for(index = 0; index < arcPoints.length - 1; ++index) {
            fromX = arcPoints[index][0] >> 16;
            fromY = arcPoints[index][1] >> 16;
            toX = arcPoints[index + 1][0] >> 16;
            int toY = arcPoints[index + 1][1] >> 16;
            drawThickLine(fromX + offsetX, fromY + offsetY, toX + offsetX, toY + offsetY, thickness);
        }

        // close the outline back to the first point
        fromX = arcPoints[index][0] >> 16;
        fromY = arcPoints[index][1] >> 16;
        toX = arcPoints[0][0] >> 16;
        int toY = arcPoints[0][1] >> 16;
        drawThickLine(fromX + offsetX, fromY + offsetY, toX + offsetX, toY + offsetY, thickness);
    }

    /**
     * Same as drawOutlineG, for ballTrail.
     */
    private static void drawOutlineP(int offsetX, int offsetY, int thickness) {
        int index;
        int fromX;
        int fromY;
        int toX;
        for(index = 0; index < ballTrail.length - 1; ++index) {
            fromX = ballTrail[index][0] >> 16;
            fromY = ballTrail[index][1] >> 16;
            toX = ballTrail[index + 1][0] >> 16;
            int toY = ballTrail[index + 1][1] >> 16;
            drawThickLine(fromX + offsetX, fromY + offsetY, toX + offsetX, toY + offsetY, thickness);
        }

        // close the outline back to the first point
        fromX = ballTrail[index][0] >> 16;
        fromY = ballTrail[index][1] >> 16;
        toX = ballTrail[0][0] >> 16;
        int toY = ballTrail[0][1] >> 16;
        drawThickLine(fromX + offsetX, fromY + offsetY, toX + offsetX, toY + offsetY, thickness);
    }

    /**
     * Rotates arcPoints in place; the ring must be rebuilt before each call or the turns compound.
     */
    private static void drawRotatedG(int angle, int factor) {
        setRotation(angle, factor);

        for(int index = 0; index < arcPoints.length; ++index) {
            rotatePoint(arcPoints[index]);
        }

    }

    /**
     * Rotates ballTrail in place, with the same rebuild requirement as drawRotatedG.
     */
    private static void drawAt(int angle, int factor) {
        setRotation(angle, factor);

        for(int index = 0; index < ballTrail.length; ++index) {
            rotatePoint(ballTrail[index]);
        }

    }

    private static int toFixed(int value) {
        return value << 16;
    }

    // rounds a 16.16 fixed-point value to the nearest whole number
    private static int roundFixed(int value) {
        // Negative input is rounded on its magnitude and negated back, so -v always maps to the
        // negation of v's result. The output stays in 16.16 with the fraction cleared.
        if (value > 0) {
            return (value & '耀') != 0 ? (value + 65536 >> 16 << 16) : (value >> 16 << 16);
        } else {
            int magnitude = -value;
            magnitude = (magnitude & '耀') != 0 ? (magnitude + 65536 >> 16 << 16) : (magnitude >> 16 << 16);
            return -magnitude;
        }
    }

    // converts fixed-point degrees to fixed-point radians
    private static int scaleAngle(int degrees) {
        // 205887 is π in 16.16, as this conversion requires. Example: 90 << 16 becomes 102943, a
        // quarter turn.
        int product = mulFixed(degrees, 205887);
        return divFixed(product, 180 << 16);
    }

    /**
     * Builds a regular polygon of sides points in 16.16 around the origin, starting straight up at
     * (0, -radius); tilt is in whole degrees. sides must be at least 1 or the step division and
     * arcPoints[0] fail. Example: sides 4 gives a step of 102943, a quarter turn.
     */
    private static void buildRingG(int sides, int radius, int tilt) {
        int step = 411774 / sides;
        arcPoints = new int[sides][2];
        arcPoints[0][0] = 0 << 16;
        // Subtraction binds before the shift, so this is (-radius) << 16.
        arcPoints[0][1] = 0 - radius << 16;

        // Each point is the previous one, rounded, turned by one step. rotatePoint works in place,
        // so the previous point is saved and restored after its rotated copy moves on.
        for(int point = 1; point < arcPoints.length; ++point) {
            setRotation(step, ballLimit);
            arcPoints[point - 1][0] = roundFixed(arcPoints[point - 1][0]);
            arcPoints[point - 1][1] = roundFixed(arcPoints[point - 1][1]);
            int savedX = arcPoints[point - 1][0];
            int savedY = arcPoints[point - 1][1];
            rotatePoint(arcPoints[point - 1]);
            arcPoints[point][0] = arcPoints[point - 1][0];
            arcPoints[point][1] = arcPoints[point - 1][1];
            arcPoints[point - 1][0] = savedX;
            arcPoints[point - 1][1] = savedY;
        }

        arcPoints[arcPoints.length - 1][0] = roundFixed(arcPoints[arcPoints.length - 1][0]);
        arcPoints[arcPoints.length - 1][1] = roundFixed(arcPoints[arcPoints.length - 1][1]);
        if (sides == 5) {
            arcPoints[3][0] -= ballLimit;
            arcPoints[3][1] += ballLimit;
            arcPoints[4][0] += ballLimit;
            arcPoints[4][1] -= ballLimit;
        }

        // Tilt is applied once to the finished ring, after the per-step rounding.
        if (tilt != 0) {
            setRotation(scaleAngle(tilt << 16), ballLimit);

            for(int index = 0; index < arcPoints.length; ++index) {
                rotatePoint(arcPoints[index]);
            }
        }

    }

    /**
     * Same construction as buildRingG, written into ballTrail.
     */
    private static void buildRingP(int sides, int radius, int tilt) {
        int step = 411774 / sides;
        ballTrail = new int[sides][2];
        ballTrail[0][0] = 0 << 16;
        ballTrail[0][1] = 0 - radius << 16;

        for(int point = 1; point < ballTrail.length; ++point) {
            setRotation(step, ballLimit);
            ballTrail[point - 1][0] = roundFixed(ballTrail[point - 1][0]);
            ballTrail[point - 1][1] = roundFixed(ballTrail[point - 1][1]);
            int savedX = ballTrail[point - 1][0];
            int savedY = ballTrail[point - 1][1];
            rotatePoint(ballTrail[point - 1]);
            ballTrail[point][0] = ballTrail[point - 1][0];
            ballTrail[point][1] = ballTrail[point - 1][1];
            ballTrail[point - 1][0] = savedX;
            ballTrail[point - 1][1] = savedY;
        }

        ballTrail[ballTrail.length - 1][0] = roundFixed(ballTrail[ballTrail.length - 1][0]);
        ballTrail[ballTrail.length - 1][1] = roundFixed(ballTrail[ballTrail.length - 1][1]);
        if (sides == 5) {
            ballTrail[3][0] -= ballLimit;
            ballTrail[3][1] += ballLimit;
            ballTrail[4][0] += ballLimit;
            ballTrail[4][1] -= ballLimit;
        }

        if (tilt != 0) {
            setRotation(scaleAngle(tilt << 16), ballLimit);

            for(int index = 0; index < ballTrail.length; ++index) {
                rotatePoint(ballTrail[index]);
            }
        }

    }

    /**
     * Multiplies two 16.16 values through a long so the product cannot overflow midway. Example:
     * 2.0 (131072) * 1.5 (98304) gives 3.0 (196608). The cast back to int wraps results beyond
     * about ±32768.
     */
    private static int mulFixed(int left, int right) {
        long product = (long)left * (long)right;
        return (int)(product >> 16);
    }

    /**
     * Divides two 16.16 values; shifting up by 32 and back by 16 keeps 16 extra bits through the
     * division. Example: 3.0 (196608) / 2.0 (131072) gives 1.5 (98304). A zero divisor throws
     * ArithmeticException.
     */
    private static int divFixed(int dividend, int divisor) {
        long shifted = (long)dividend << 32;
        long quotient = shifted / divisor;
        return (int)(quotient >> 16);
    }

    /**
     * Expects a 16.16 angle in radians in 0..411774, one full turn; negatives are not folded. The
     * angle is folded into the first quadrant with a sign and fed to an odd polynomial, so the
     * result behaves as a sine; setRotation uses it for its sine term.
     */
    private static int fixedCos(int angle) {
        int sign = 1;
        if (angle > 102943 && angle <= 205887) {
            angle = 205887 - angle;
        } else if (angle > 205887 && angle <= 308830) {
            angle -= 205887;
            sign = -1;
        } else if (angle > 308830) {
            angle = 411774 - angle;
            sign = -1;
        }

        // polynomial approximation on the folded angle
        int squared = mulFixed(angle, angle);
        int term = mulFixed(498, squared);
        term -= 10882;
        term = mulFixed(term, squared);
        term += 65536;
        angle = mulFixed(term, angle);
        return sign * angle;
    }

    /**
     * Fills rotMatrix so rotatePoint turns a point by angle and scales it by the 16.16 factor. The
     * four quarter-turn angles skip the polynomials and use ±ballLimit directly.
     */
    private static void setRotation(int angle, int factor) {
        int cosValue;
        int sinValue;
        if (angle == 0) {
            cosValue = ballLimit;
            sinValue = 0;
        } else if (angle == 102943) {
            cosValue = 0;
            sinValue = ballLimit;
        } else if (angle == 205887) {
            cosValue = -ballLimit;
            sinValue = 0;
        } else if (angle == 308829) {
            cosValue = 0;
            sinValue = -ballLimit;
        } else {
            int originalAngle = angle;
            int sign = 1;
            if (angle > 102943 && angle <= 205887) {
                angle = 205887 - angle;
                sign = -1;
            } else if (angle > 102943 && angle <= 308830) {
                angle -= 205887;
                sign = -1;
            } else if (angle > 308830) {
                angle = 411774 - angle;
            }

            // Even polynomial of the folded angle, used as the cosine term.
            int squared = mulFixed(angle, angle);
            int term = mulFixed(2328, squared);
            term -= 32551;
            term = mulFixed(term, squared);
            term += 65536;
            cosValue = sign * term;
            sinValue = fixedCos(originalAngle);
        }

        int scaledCos = mulFixed(factor, cosValue);
        int scaledSin = mulFixed(factor, sinValue);
        // rotatePoint computes x' = c·x + s·y and y' = -s·x + c·y from these entries.
        rotMatrix[0][0] = scaledCos;
        rotMatrix[1][0] = scaledSin;
        rotMatrix[0][1] = -scaledSin;
        rotMatrix[1][1] = scaledCos;
    }

    /**
     * Both coordinates are read before either is written, since the point is changed in place.
     */
    private static void rotatePoint(int[] point) {
        int x = point[0];
        int y = point[1];
        point[0] = mulFixed(rotMatrix[0][0], x) + mulFixed(rotMatrix[1][0], y);
        point[1] = mulFixed(rotMatrix[0][1], x) + mulFixed(rotMatrix[1][1], y);
    }

    private static void drawThickLine(int x1, int y1, int x2, int y2, int thickness) {
        if (thickness == 1) {
            graphics.drawLine(x1, y1, x2, y2);
        } else {
            // Ordering by x only decides which end is the start; both ends get a cap.
            if (x1 > x2) {
                int swap = x1;
                x1 = x2;
                x2 = swap;
                swap = y1;
                y1 = y2;
                y2 = swap;
            }

            int dx = x2 - x1;
            int dy = y2 - y1;

            // keep the squared length small enough for fixed-point math
            while(dx * dx + dy * dy > 32767) {
                dx /= 2;
                dy /= 2;
            }

            int lengthSquared = dx * dx + dy * dy << 16;
            int length = lengthSquared + 65536 >> 1;

            // Newton iterations for the square root
            for(int step = 0; step < 8; ++step) {
                length = length + divFixed(lengthSquared, length) >> 1;
            }

            int radius = thickness / 2;
            int halfWidth = divFixed(thickness << 16, 2 << 16);
            // This is half the thickness along the line's direction. Swapping and negating its
            // parts below gives the perpendicular that widens the line on both sides.
            int offsetX = roundFixed(divFixed(mulFixed(halfWidth, dx << 16), length));
            int offsetY = roundFixed(divFixed(mulFixed(halfWidth, dy << 16), length));
            int normalX = offsetY >> 16;
            int normalY = -(offsetX >> 16);
            int endInnerY = y2 - normalY;
            int endInnerX = x2 - normalX;
            int endOuterY = y2 + normalY;
            int endOuterX = x2 + normalX;
            int startInnerY = y1 - normalY;
            int startInnerX = x1 - normalX;
            int startOuterY = y1 + normalY;
            int startOuterX = x1 + normalX;
            int[] xs = new int[4];
            int[] ys = new int[4];
            xs[0] = startOuterX;
            xs[1] = startInnerX;
            xs[2] = endOuterX;
            xs[3] = endInnerX;
            ys[0] = startOuterY;
            ys[1] = startInnerY;
            ys[2] = endOuterY;
            ys[3] = endInnerY;

            // sort the corners by y
            int pass;
            int index;
            int swapY;
            for(pass = 0; pass < 3; ++pass) {
                for(index = 0; index < 3 - pass; ++index) {
                    if (ys[index + 1] < ys[index]) {
                        swapY = ys[index];
                        int swapX = xs[index];
                        ys[index] = ys[index + 1];
                        ys[index + 1] = swapY;
                        xs[index] = xs[index + 1];
                        xs[index + 1] = swapX;
                    }
                }
            }

            // The three topmost corners form one triangle. The second takes corners 2 and 3 plus
            // corner 0 or 1, picked by the x-ordering test, so together they cover the quad.
            graphics.fillTriangle(xs[0], ys[0], xs[1], ys[1], xs[2], ys[2]);
            if ((xs[1] > xs[0] || xs[3] > xs[2]) && (xs[0] > xs[1] || xs[2] > xs[3])) {
                graphics.fillTriangle(xs[0], ys[0], xs[2], ys[2], xs[3], ys[3]);
            } else {
                graphics.fillTriangle(xs[1], ys[1], xs[2], ys[2], xs[3], ys[3]);
            }

            // round caps at both ends
            for(pass = 0; pass < 2; ++pass) {
                // index and swapY are reused here as the cap centre x and y.
                index = pass == 0 ? x1 : x2;
                swapY = pass == 0 ? y1 : y2;
                graphics.fillArc(index - radius, swapY - radius, thickness, thickness, 0, 360);
            }

        }
    }

    private static void updateGame2() {
        if (needsReload) {
            prepareRound();
            resetBalls();
            needsReload = false;
        }

        if (checkTimeout()) {
            queueState(12);
        }

        updateTimer();
        if (checkKeyPressed(1040)) {
            // The angle is (n - 2) / n of a quarter turn for a ballCount-sided ring. Example:
            // ballCount 4 gives 51471, an eighth turn.
            int angle = divFixed(mulFixed((ballCount - 2) << 16, 102943), ballCount << 16);
            int span = divFixed(bandWidth << 16, fixedCos(angle));
            int spanPixels = span >> 16;
            int upperLimit = ballBaseY + bandWidth / 2;
            int lowerLimit = ballBaseY - spanPixels / 2;
            // A hit needs the whole band ballGravity ± ballDelay / 2 inside both limits; either
            // edge outside scores -1.
            boolean inside = ballGravity - ballDelay / 2 >= lowerLimit && ballGravity + ballDelay / 2 <= upperLimit;
            if (inside) {
                result = 1;
            } else {
                result = -1;
            }

            queueState(11);
            ballActive = false;
        }

        if (ballActive) {
            if (bandWidth != 0) {
                if (bandWidening) {
                    bandWidth = bandWidth;
                } else {
                    bandWidth = bandWidth;
                }

                if (bandWidth >= bandWidthMax) {
                    bandWidening = false;
                }

                if (bandWidth <= bandWidthMin) {
                    bandWidening = true;
                }
            }

            // ballGravity bounces between ballMax below and ballMin above, reversing once it
            // reaches either.
            if (laneDirUp) {
                ballGravity += ballBounce;
            } else {
                ballGravity -= ballBounce;
            }

            if (ballGravity >= ballMin) {
                laneDirUp = false;
            }

            if (ballGravity <= ballMax) {
                laneDirUp = true;
            }

            // ballIndex turns by ballRadius2 degrees per frame and wraps within 0..411774.
            if (ballFlip) {
                ballIndex -= scaleAngle(ballRadius2 << 16);
                if (ballIndex <= 0) {
                    ballIndex = 411774;
                }
            } else {
                ballIndex += scaleAngle(ballRadius2 << 16);
                if (ballIndex >= 411774) {
                    ballIndex = 0;
                }
            }

            // Both rings are rebuilt from scratch every frame before rotating, so ballIndex acts
            // as an absolute angle and rotation rounding does not build up.
            buildRingP(ballTotal, ballGravity, ballTilt);
            buildRingG(ballCount, ballBaseY, ballTilt);
            drawRotatedG(ballIndex, ballLimit);
            drawAt(ballIndex, ballLimit);
            // Keeps the ring, reaching ballBaseY + bandWidth / 2 from its centre, inside x 0..360
            // and y 30..877. Touching an edge clamps it there and reverses that velocity.
            if (posX + ballBaseY + bandWidth / 2 > 360) {
                posX = 360 - ballBaseY - bandWidth / 2;
                ballVelX = -ballVelX;
            }

            if (posX - ballBaseY - bandWidth / 2 < 0) {
                posX = ballBaseY + bandWidth / 2;
                ballVelX = -ballVelX;
            }

            if (posY + ballBaseY + bandWidth / 2 > 877) {
                posY = 877 - ballBaseY - bandWidth / 2;
                ballVelY = -ballVelY;
            }

            if (posY - ballBaseY - bandWidth / 2 < 30) {
                posY = 30 + ballBaseY + bandWidth / 2;
                ballVelY = -ballVelY;
            }

            ballX = posX;
            ballY = posY;
        }
    }

    /**
     * A link joins column and column + 1. A new one is refused if it shares either column with an
     * existing link less than 12 pixels away vertically. With no links yet, every slot is free.
     */
    private static boolean isSlotFree2(int linkY, int column) {
        if (blockedCount == 0) {
            return true;
        } else {
            int nextColumn = column + 1;

            for(int link = 0; link < blockedCount; ++link) {
                int left = blockedLinks[link][1];
                int right = blockedLinks[link][2];
                int existingY = blockedLinks[link][0];
                if ((column == left || nextColumn == right || right == column || left == nextColumn) && Math.abs(linkY - existingY) < 12) {
                    return false;
                }
            }

            return true;
        }
    }

    /**
     * nodeCount must be at least 2, since column picks use % (nodeCount - 1).
     */
    private static void initLevel() {
        int[] levelRow = ((int[][])resources[24])[level];
        nodeCount = levelRow[0];
        nodeSpacing = levelRow[1];
        maxNodes = levelRow[2];
        hintX = levelRow[3] * 3 / 2;
        iconOffset = FixedMath.randomInt(0, 3);
        blockedCount = 0;
        int linkCount = FixedMath.randomInt(nodeSpacing, maxNodes);
        // avoid repeating the previous link count
        if (lastRows == linkCount) {
            // This can push linkCount one past maxNodes.
            ++linkCount;
        }

        lastRows = linkCount;
        blockedLinks = new int[linkCount][3];

        for(int link = 0; link < linkCount; ++link) {
            int column = FixedMath.randomInt(0, 100) % (nodeCount - 1);
            // The first nodeCount - 1 links are pinned to columns 0, 1, ..., so each neighbouring
            // pair gets a link when there are enough.
            if (link < nodeCount - 1) {
                column = link;
            }

            int linkY = FixedMath.randomInt(30, 290);
            int attempts = 0;

            // Up to 64 random retries before the exhaustive scan below.
            while(!isSlotFree2(linkY, column)) {
                ++attempts;
                if (attempts > 64) {
                    break;
                }

                column = FixedMath.randomInt(0, 100) % (nodeCount - 1);
                if (link < nodeCount - 1) {
                    column = link;
                }

                linkY = FixedMath.randomInt(30, 290);
            }

            // fall back to the first free position
            if (!isSlotFree2(linkY, column)) {
                boolean found = false;

                for(int candidateColumn = 0; candidateColumn < nodeCount - 1; ++candidateColumn) {
                    for(int candidateY = 30; candidateY < 290; ++candidateY) {
                        if (isSlotFree2(candidateY, candidateColumn)) {
                            column = candidateColumn;
                            linkY = candidateY;
                            found = true;
                            break;
                        }
                    }

                    if (found) {
                        break;
                    }
                }
            }

            // If no slot is free anywhere, placing stops and blockedCount ends below linkCount;
            // every reader loops on blockedCount, not the array length.
            if (!isSlotFree2(linkY, column)) {
                break;
            }

            blockedLinks[blockedCount][0] = linkY;
            blockedLinks[blockedCount][1] = column;
            blockedLinks[blockedCount][2] = column + 1;
            ++blockedCount;
        }

        currentNode = FixedMath.randomInt(0, nodeCount - 1);
        hintOffset = 0;
        currentNodeX = columnX(currentNode);
        cellCount = nodeCount;
        cellValues = new int[cellCount];

        for(int column = 0; column < cellCount; ++column) {
            cellValues[column] = column + 29;
        }

        columnBase = 0;
        currentRing = keyToSlot(cellCount);
        phase = 0;
        baseY2 = 680;
    }

    /**
     * Phase 0 slides the board from y 680 to 522, 1 waits for input, 22 walks down the current
     * column and 24 slides across a link.
     */
    private static void updateLevelSelect() {
        if (needsLayout2) {
            drawMenuItems();
        }

        if (needsReload) {
            prepareRound();
            initLevel();
            drawMenuItems();
            needsReload = false;
        }

        if (phase == 0) {
            baseY2 = FixedMath.stepToward(baseY2, 8, 522);
            if (baseY2 == 522) {
                phase = 1;
                phaseStartTime = 0L;
            }
        }

        if (phase == 1) {
            handleInput2();
            updateTimer();
            if (checkKeyPressed(1040) || pendingEvent != null && pendingEvent.tag < 201) {
                requestKind = 0;
                phase = 22;
            }
        }

        // walk down the current column, crossing to the neighbour at each link
        if (phase == 22) {
            boolean moved = false;
            int nextOffset = hintOffset + 20;
            int node = currentNode;
            int fromOffset = hintOffset;
            int nearest = -1;
            int nearestY = Integer.MAX_VALUE;

            for(int link = 0; link < blockedCount; ++link) {
                int left = blockedLinks[link][1];
                int right = blockedLinks[link][2];
                int linkY = blockedLinks[link][0];
                // Only links strictly below the current offset count, so the link just crossed
                // (now at hintOffset) is not taken again from its other end.
                if ((node == left || node == right) && fromOffset < linkY && linkY < nearestY) {
                    nearestY = linkY;
                    nearest = link;
                }
            }

            if (nearest != -1) {
                int left = blockedLinks[nearest][1];
                int right = blockedLinks[nearest][2];
                int linkY = blockedLinks[nearest][0];
                // A link is taken only if it falls within this 20-pixel step; otherwise the walk
                // advances by 20.
                if (FixedMath.inRange(linkY, hintOffset, nextOffset) && linkY != hintOffset) {
                    hintOffset = linkY;
                    targetNode = left == currentNode ? right : left;
                    moved = true;
                    phase = 24;
                }
            }

            if (!moved) {
                hintOffset = nextOffset;
                // At the bottom (320) the labels rotate to start at the landing column. Example: 4
                // columns landing on 1 gives 30, 31, 32, 29.
                if (nextOffset >= 320) {
                    hintOffset = 320;
                    columnBase = currentNode;

                    for(int column = 0; column < cellCount; ++column) {
                        cellValues[column] = 29 + (columnBase + column) % cellCount;
                    }

                    // The walk scores 1 only when it ends on currentRing.
                    if (currentNode == currentRing) {
                        result = 1;
                    } else {
                        result = -1;
                    }

                    if (result != 0) {
                        queueState(11);
                    }
                }
            }

            currentNodeX = columnX(currentNode);
        }

        if (phase == 24) {
            currentNodeX = FixedMath.stepToward(currentNodeX, 20, columnX(targetNode));
            if (currentNodeX == columnX(targetNode)) {
                currentNode = targetNode;
                phase = 22;
            }
        }

        if (checkTimeout()) {
            queueState(12);
        }

    }

    /**
     * Centers nodeCount columns hintX apart in a 360-wide area; the shift applies to the whole
     * difference. Example: 4 columns with hintX 60 sit at 90, 150, 210, 270.
     */
    private static int columnX(int column) {
        int firstX = 360 - (nodeCount - 1) * hintX >> 1;
        return firstX + hintX * column;
    }

    /**
     * Link y is relative to the column tops at 156.
     */
    private static void drawSlots(boolean shadow) {
        for(int link = 0; link < blockedCount; ++link) {
            int left = blockedLinks[link][1];
            int right = blockedLinks[link][2];
            int linkY = blockedLinks[link][0];
            int fromX = columnX(left) - 3 + 7;
            int toX = columnX(right) - 3;
            if (shadow) {
                fillRectColor(graphics, fromX + 3, linkY + 156 + 2 + 1, toX - fromX + 1 - 3, 3, 2130706432);
            } else {
                fillRectColor(graphics, fromX, linkY + 156 - 2, toX - fromX + 1, 4, 57311);
                graphics.setColor(16777215);
                graphics.drawLine(fromX, linkY + 156 - 2, toX, linkY + 156 - 2);
                graphics.drawLine(fromX, linkY + 156 + 2, toX, linkY + 156 + 2);
            }
        }

    }

    private static void drawColumns() {
        for(int column = 0; column < nodeCount; ++column) {
            int centerX = columnX(column);
            int columnLeft = centerX - 3;
            fillRectColor(graphics, columnLeft + 3, 159, 7, 320, 2130706432);
            fillRectColor(graphics, columnLeft, 156, 7, 320, 57311);
            graphics.setColor(0);
            graphics.drawLine(columnLeft, 156, columnLeft, 475);
            graphics.setColor(16777215);
            graphics.drawLine(columnLeft + 7, 156, columnLeft + 7, 475);
        }

        // The shadow pass goes first and links come after the columns, so each bar covers its
        // shadow and the columns.
        drawSlots(true);
        drawSlots(false);
    }

    private static void drawMenuItems() {
        actionPending = false;
        clearButtons();
        addButton(0, 585, 35, 55, 201, false);
        int firstX = 0;
        // Left edge for 2 to 6 columns; any other count starts at 0. Column buttons are 60 apart
        // and pass their index where the first button passes 201.
        switch (cellCount) {
            case 2:
                firstX = 125;
                break;
            case 3:
                firstX = 93;
                break;
            case 4:
                firstX = 64;
                break;
            case 5:
                firstX = 36;
                break;
            case 6:
                firstX = 5;
        }

        for(int index = 0; index < cellCount; ++index) {
            addButton(firstX + index * 60, 473, 54, 92, index, false);
        }

    }

    private static void initShuffle() {
        memoryTiles = new int[levelTable3[level][0]][2];
        choiceTiles = new int[levelTable3[level][0]][2];
        shuffleSizes = new int[levelTable3[level][0]];
        selectedIndex2 = keyToSlot(levelTable3[level][0]);
        placedCount = 0;
        // Each entry of marks is 0 for unused, 1 once picked for shuffleA and 2 once placed in
        // shuffleB.
        int[] marks = new int[10];

        int index;
        int value;
        // pick distinct values for the first set
        for(index = 0; index < memoryTiles.length; ++index) {
            do {
                value = FixedMath.randomRange(0, 9);
            } while(marks[value] == 1);

            marks[value] = 1;
            memoryTiles[index][0] = value;
            memoryTiles[index][1] = value;
        }

        // second set reuses the values of the first set in another order
        for(index = 0; index < choiceTiles.length; ++index) {
            // Only values still marked 1 are accepted and then marked 2, so shuffleB is a
            // reordering of shuffleA's values and the loop ends after the same count.
            do {
                value = FixedMath.randomRange(0, 9);
            } while(marks[value] != 1);

            marks[value] = 2;
            choiceTiles[index][0] = value;
        }

        phase = 0;
        clearTimers();
        startTimer(0, levelTable3[level][1]);
    }

	private static void handleMenuInput() {
		if (needsLayout2)
			drawMenuButtons();
		if (needsReload) {
			prepareRound();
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
			if (pendingEvent != null && pendingEvent.tag != 201)
				pendingEvent = null;
		}
		if (phase == 1) {
			// Touch ids below 201 are the choice buttons added with their index.
			if (pendingEvent != null && pendingEvent.tag < 201)
				selectedIndex2 = pendingEvent.tag;
			updateTimer();
			if (checkKeyRepeat(516)) {
				// step back to the previous choice that is still unused
				do {
					// Adding the count before the modulo keeps the index non-negative. With 4
					// choices, index 0 steps to 3.
					selectedIndex2 = (selectedIndex2 + levelTable3[level][0] - 1)
							% levelTable3[level][0];
				} while (choiceTiles[selectedIndex2][1] == 1);
			} else if ((checkKeyPressed(1040) || (actionPending && pendingEvent != null && pendingEvent.tag != 201))
					&& choiceTiles[selectedIndex2][1] == 0) {
				removeButtonsOfKind(selectedIndex2);
				pendingEvent = null;
				actionPending = false;
				choiceTiles[selectedIndex2][1] = 1;
				shuffleSizes[placedCount] = choiceTiles[selectedIndex2][0];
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
		drawLevelBanner();
		if (active) {
			int[] yPos = ScreenLayout.gridRows[levelTable3[level][0] - 2];
			if (phase == 0) {
				drawTimeBar(animTimes2[0], levelTable3[level][1], 180, 150);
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
						drawText("?", yPos[i], 376 / 2, 12304, 0);
					} else if (i < placedCount) {
						sprites[39].setPalette(shuffleSizes[i]);
						sprites[39].paintFrame(graphics, 0, yPos[i], 400 / 2, 0);
					}
				}
				if (result == -1) {
					sprites[39].setPalette(memoryTiles[placedCount - 1][0]);
					sprites[39].paintFrame(graphics, 0, yPos[placedCount - 1], 250 / 2, 0);
				}
			}
		}
		drawSelectionLabel();
		drawTimerHud(-1, -1);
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
			addButton(ScreenLayout.gridRows[memoryTiles.length - 1][i] + i * offsetB - offsetA + 10 / 2
					- 20 / 2, 395, 134 / 2, 134 / 2, i, false);
		}
		needsLayout2 = false;
	}

	private static void showScreen(int id, int[] items) {
		textIndex = id;
		menuItemIds = items;
		queueState(40);
	}

	private static void handleScreenAction() {
		handleMenuNavigation();
		if ((!blinkVisible && checkKeyPressed(1040)) || actionPending) {
			actionPending = false;
			clearButtons();
			actionPending = false;

			// Only options 0 and 1 are acted on; the click sound below plays for every confirm.
			if (textIndex == 52) {
				if (selectedOption == 0) {
					loadHighScores();
					cursorFrame = 2;
					requestReplace(0);
				}
				if (selectedOption == 1) {
					requestPop();
				}
			}

			if (textIndex == 58) {
				if (selectedOption == 0) {
					// Entries at even indexes of levelStates give the state for each level.
					requestReplace(pairTable[currentLevel << 1]);
					startStage2();
					cameraOffset = -300;
					carLaunched = true;
					needsLayout2 = true;
					playLoop(countDown());
				}
				if (selectedOption == 1) {
					requestPop();
				}
			}

			if (textIndex == 54) {
				if (selectedOption == 0) {
					showResult = true;
					resultCode = highlightColor;
					cursorFrame = 2;
					requestReplace(0);
				}
				if (selectedOption == 1) {
					requestPop();
				}
			}

			if (textIndex == 53) {
				if (selectedOption == 0) {
					canvasReady = false;
				}
				if (selectedOption == 1) {
					requestPop();
				}
			}

			if (textIndex == 55) {
				if (selectedOption == 0) {
					isWaiting = true;
					soundFxEnabled = true;
				}
				if (selectedOption == 1) {
					isWaiting = false;
					soundFxEnabled = false;
				}
				requestState(3);
				refreshPieces();
			}

			if (textIndex == 59) {
				if (selectedOption == 0) {
					initSaveData();
					initMenu();
					menuState = 0;
					openEntry(104, 0, 0, false);
					saveProgress(true);
				} else {
					requestPop();
				}
			}

			if (textIndex == 464) {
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
		if (checkKeyPressed(130) && !blinkVisible) {
			// Adding total keeps the result non-negative, so the selection wraps from 0 to the
			// last item. An empty menuItemIds would make the modulo throw.
			selectedOption = (selectedOption - 1 + total) % total;
			playSoundIfEnabled(18);
			resetStateCount();
		}
		if (checkKeyPressed(8200) && !blinkVisible) {
			selectedOption = (selectedOption + 1) % total;
			playSoundIfEnabled(18);
			resetStateCount();
		}

		if (pendingEvent != null && pendingEvent.tag < 201) {
			// The sound plays only when the touch changes the selection or ends highlight mode.
			if (selectedOption != pendingEvent.tag || blinkVisible)
				playSoundIfEnabled(18);
			blinkVisible = false;
			selectedOption = pendingEvent.tag;
			pendingEvent = null;
		}
	}

	private static void drawMenuList(int x, int y, int r) {
		int total = menuItemIds.length;
		int frame = 9;
		// a wider frame is used as soon as one entry does not fit
		for (int i = 0; i < total; i++) {
			if (measureMaxWidth(strings[menuItemIds[i]], 20496) > 128 / 2) {
				frame = 19;
				break;
			}
		}
		for (int i = 0; i < total; i++) {
			int color = 9;
			if (blinkVisible)
				color = highlightColor;
			// The selected entry pulses above 4608, and the others use the plain scale 4096.
			int scale = 4608 + FixedMath.longToFixed(FixedMath.sinFixed(stateFrames[stackTop] * 174762) << 9);
			if (i != selectedOption) {
				color = r;
				scale = 4096;
			}
			int yTo = y + i * 120 / 2;
			sprites[50].setPalette(color);
			sprites[50].setScale(scale, scale);
			drawLayer(50, frame, x, yTo + 26 / 2);
			drawText(strings[menuItemIds[i]], x, yTo, 20496, 0);
		}
		// Sprite 50 is shared, so its scale is restored for later draws.
		sprites[50].setScale(4096, 4096);
	}

	private static void initStageLayout() {
		copyLevelTable(frameTable, rowIndexG);
		refreshMenu();
		rowIndexG[9] = 0;
		int startRow = gameMode2 == 1 ? 34 : 22;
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
		colorIndex3 = 0;
		int anim = (gameMode2 == 1 ? 225 : 228) + selectedIndex;
		// Entries 1 and 2 use the alternative panel when their column 2 is 0, which
		// initStageLayout sets from saveData[327].
		if (selectedIndex >= 1 && frameTable[selectedIndex][2] == 0)
			anim = (gameMode2 == 1 ? 1409 : 1411) + selectedIndex - 1;
		showPanel(anim, 0, 0);
		// The && binds tighter than ||, so both the touch and the key path require an unlocked
		// entry.
		if ((pendingEvent != null && pendingEvent.tag == 207 && isUnlocked(selectedIndex)) || canConfirm()
				&& isUnlocked(selectedIndex)) {
			pendingEvent = null;
			if (gameMode2 == 1) {
				clearButtons();
				gameMode2 = 1;
				modeB = 0 + selectedIndex;
				if (selectedIndex == 0)
					queueState(57);
				if (selectedIndex == 1) {
					initLevel2();
					advanceStage();
				}
				if (selectedIndex == 2) {
					initLevel2();
					advanceStage();
				}
			} else {
				if (selectedIndex == 0) {
					gameMode2 = 0;
					queueState(5);
				}
				if (selectedIndex == 1) {
					gameMode2 = 2;
					queueState(42);
				}
				if (selectedIndex == 2) {
					gameMode2 = 3;
					queueState(43);
				}
			}
		}
		if (checkKeyPressed(131072) || (actionPending && pendingEvent != null && pendingEvent.tag == 202)) {
			pendingEvent = null;
			clearButtons();
			actionPending = false;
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
		actionPending = false;
	}

	private static void initOptionsMenu() {
		copyLevelTable(colorTable3, colorTable2);
		refreshMenu();
		colorTable2[9] = 0;
		for (int i = 0; i < colorTable3.length; i++) {
			colorTable3[i][2] = isCompleted(i + 25) ? 1 : 0;
		}
		gameMode2 = 2;
		actionPending = false;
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
				|| (pendingEvent != null && pendingEvent.tag == 207 && isUnlocked(selectedIndex))) {
			pendingEvent = null;
			queueState(6);
		}
		if (checkKeyPressed(131072) || (actionPending && pendingEvent != null && pendingEvent.tag == 202)) {
			actionPending = false;
			pendingEvent = null;
			requestPop();
		}
	}

	private static void initItemMenu() {
		copyLevelTable(listC, rowIndexL);
		refreshMenu();
		rowIndexL[9] = 0;
		for (int i = 0; i < listC.length; i++) {
			listC[i][2] = isCompleted(i + 30) ? 1 : 0;
		}
		gameMode2 = 3;
		actionPending = false;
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
				|| (pendingEvent != null && pendingEvent.tag == 207 && isUnlocked(selectedIndex))) {
			pendingEvent = null;
			queueState(6);
		}
		if (checkKeyPressed(131072) || (actionPending && pendingEvent != null && pendingEvent.tag == 202)) {
			actionPending = false;
			pendingEvent = null;
			requestPop();
		}
	}

	private static void chooseResultText() {
		int roll = FixedMath.randomRange(0, 99);
		if (baseline == averageScore()) {
			resultTextId = 445;
		} else if (baseline < averageScore()) {
			// roll / 50 picks one of two texts; a higher baseline spreads over the ids from 448.
			resultTextId = 446 + roll / 50;
		} else {
			resultTextId = 448 + roll / 33;
		}
		// Replays never get text 446.
		if (isLocked() && resultTextId == 446)
			resultTextId = 447;
		optionA = 451 + previousLevel;
		optionB = 456 + elapsedTicks2;
	}

	private static void startRound3() {
		randomSeed = 0;
		elapsedTicks = 0;

		phase = 1;

		// Counting starts from the baseline; displayedPercent is kept at ten times the percent.
		displayedPercent = baseline * 10;
		lastPressMillis = System.currentTimeMillis();

		colorIndex3 = 0;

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
		if (!isLocked())
			saveProgress(true);
		spriteGroup = new ObjectPool(15, 3, 0);
		for (int i = 0; i < 3; i++) {
			// For random results 0 to 1800 and 0 to 64, x lands in 151..601 and y in 33..65.
			spriteGroup.obtain((FixedMath.randomRange(0, 1800) >> 2) + 150 + 1, (FixedMath.randomRange(0, 64) >> 1) + 32 + 1, 0, 0);
			((Actor) spriteGroup.active.elementAt(i)).setAnimationFrame(i % 4, i);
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
					lastPressMillis = System.currentTimeMillis();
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
				cursorFrame = 2;
				requestState(0);
				menuState = 1;
				pendingPrompt = false;
				if (isLocked())
					pendingNotice = true;
				if (gameMode2 == 1 && modeB == 0 && !isLocked())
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
			fillBox(39, 0, -1);
			sprites[55].setAlpha(255);
			sprites[55].paintFrame(graphics, 0, 180, 360, 0);
			if (randomSeed == 0)
				randomSeed = 1;
			drawText(strings[1430], 180, 90, 4112, 0);
			graphics.setColor(16777215);
			graphics.fillRect(180 - textWidth2 / 2 - 40, 117, textWidth2 + 80, 3);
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
				drawText(formatScore(point), 60 + i * 60, yTo - 225 - 30, 16, 0);
			}
			if (randomSeed == 1) {
				stopPlayer(40);
				playSoundIfEnabled(34);
				randomSeed = 3;
			}
			if (randomSeed == 0 && !isMusicPlaying())
				playSoundIfEnabled(40);
			graphics.setClip(0, 370, 360, 270);
			sprites[47].paintFrame(graphics, 0, 180, 320, 0);
			for (int i = 0; i < bonusQueue.length; i++) {
				sprites[49].paintFrame(graphics, 7 + i, 60 + i * 60, 367, 0);
			}
			graphics.setClip(0, 0, 360, 640);
			// Phase 0 ticks only start one second after roundStartTime and stop at 250.
			if (elapsedTicks < 250 && System.currentTimeMillis() - lastPressMillis > 1000L) {
				elapsedTicks++;
			}
		} else {
			if (elapsedTicks < 2L * 40L) {
				sprites[47].setPalette(0);
				sprites[47].paintFrame(graphics, 0, 180, 320, 0);
				drawLevelNumber(displayedPercent / 10, 180, 320, false, 4096);
				drawText("" + (displayedPercent / 10) + "%", 180, 320, 20496, 0);
				if (elapsedTicks % 20L < 10L) {
					drawText(strings[1488], 180, 45, 20496, 0);
				}
			} else if (elapsedTicks < 25L * 40L) {
				int temp;
				// displayedPercent holds ten times the shown percent and moves 2 per tick toward
				// the final value. Once it matches, the ticks jump to 1000 to start the zoom.
				if ((temp = 10 * averageScore()) > displayedPercent) {
					displayedPercent += 2;
					if (!isMusicPlaying())
						playSoundIfEnabled(40);
				} else if (temp < displayedPercent) {
					displayedPercent -= 2;
				} else {
					elapsedTicks = 1000L;
					stopPlayer(40);
					playSoundIfEnabled(35);
				}
				drawLevelNumber(displayedPercent / 10, 180, 320, true, 4096);
				drawText("" + (displayedPercent / 10) + "%", 180, 320, 20496, 0);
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
					drawText("" + (displayedPercent / 10) + "%", 180, 320, 20496, 0);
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
					drawText(strings[1489], width, 270, 20497, 0);
					drawText(strings[1490], 360 - width, 327, 20497, 0);
					sprites[54].paintFrame(graphics, 10, width - 180, 260, 0);
					sprites[54].paintFrame(graphics, 11, width - 180, 380, 0);
				} else if (elapsedTicks < 1240L) {
					drawText(strings[1489], 180, 270, 20497, 0);
					drawText(strings[1490], 180, 334, 20497, 0);
					sprites[54].paintFrame(graphics, 10, 180, 260, 0);
					sprites[54].paintFrame(graphics, 11, 180, 380, 0);
				} else if (elapsedTicks < 1270L) {
					// From 1240 to 1270 the two frames close in by 2 px per tick, and the clip
					// height (60 - width) * 2 shrinks to zero at 1270.
					int width = (int) (elapsedTicks - 1240L) << 1;
					sprites[54].paintFrame(graphics, 10, 180, 260 + width, 0);
					sprites[54].paintFrame(graphics, 11, 180, 380 - width, 0);
					graphics.setClip(0, 260 + width, 360, (60 - width) << 1);
					drawText(strings[1489], 180, 270, 20497, 0);
					drawText(strings[1490], 180, 334, 20497, 0);
					graphics.setClip(0, 0, 360, 640);
				}
			}
			if (elapsedTicks > 1270L) {
				if (elapsedTicks < 1310L) {
					int height;
					// The strip opens 1.5 px per tick and reaches its full 60 px around tick 1290.
					if ((height = (int) (elapsedTicks - 1270L) * 3 / 2) < 30) {
						drawTiledRow(panelTiles, 0, 320 - height - 30, 360, height << 1);
					} else {
						drawTiledRow(panelTiles, 0, 260, 360, 60);
					}
					graphics.setClip(0, 320 - height, 360, height << 1);
					drawStripContent();
					graphics.setClip(0, 0, 360, 640);
				} else {
					if (slideOffset < 300 && elapsedTicks > 1312) {
						slideOffset += 20;
					}
					drawTiledRow(panelTiles, 0, 260, 360, 60);
					sprites[57].setAlpha(207);
					sprites[57].setAlpha(255);
					drawStripContent();
				}
				if (elapsedTicks > 1350L) {
					if (loading)
						drawText(strings[1413], 180, 35, 4112, 0);
					else
						drawText(strings[83], 180, 35, 4112, 0);

					// The underline covers the wider of the two titles, since textWidth holds the
					// last measured width.
					int widthSave = textWidth2;
					centered = false;
					drawText(strings[237 + saveData[403]], 180, 65, 4113, 0);
					centered = true;
					if (widthSave < textWidth2) {
						widthSave = textWidth2;
					}
					graphics.setColor(16777215);
					graphics.fillRect(180 - widthSave / 2 - 20, 55, widthSave + 40, 3);
					if (elapsedTicks < 1370L) {
						// Between ticks 1350 and 1370 the title shrinks from scale 8192 to 4096
						// while dropping 80 px into place at y 130.
						int v = (int) (8192L - 4096L * (elapsedTicks - 1350L) / 20L);
						bufferSize2 = v;
						int height2 = (int) (80L * (1370L - elapsedTicks) / 20L);
						drawText(strings[237 + saveData[403]], 180, 130 - height2, 4113, 0);
					}
				}
				if (elapsedTicks == 1270L) {
					playSoundIfEnabled(22);
				}
			}
			if (elapsedTicks >= 1370L) {
				drawText(strings[237 + saveData[403]], 180, 130, 4113, 0);
				// Clamping holds the last frame once animFrame runs past the frame count.
				drawAnimSprite(52, grade, Math.min(animFrame, sprites[52].frameCount(grade) - 1),
						360 + offsetY, 640);
				redrawPanel(12);
				randomSeed = 3;
				animFrame++;
			}
			elapsedTicks++;
		}
		// Once randomSeed reaches 3, the prompt blinks: visible for 5 of every 10 blink ticks.
		if (randomSeed >= 3 && blinkTime % 10 < 5) {
			drawText(strings[406], 180, 557, 16, 0);
		}
	}

   private static void drawStripContent() {
      drawLayer(69, saveData[403], 180, 280);
   }

   private static void drawLevelNumber(int percent, int posX, int posY, boolean showTrend, int scaleMode) {
      if (scaleMode == 4096) {
         sprites[57].paintFrame(graphics, 0, 180, 320, 0);
         // Frame 1+percent/5 picks one of 21 fill frames for 0..100; 47 percent gives frame 10.
         sprites[57].paintFrame(graphics, 1 + percent / 5, 180, 320, 0);
         centered = false;
         // This call is drawn at the origin with the outline off, and the width it leaves in
         // lastTextWidth then centres the number and % sign around x 180.
         drawText(replaceToken(strings[1502], "[V]", "" + percent), 0, 0, 20480, 0);
         centered = true;
         int width = textWidth2;
         drawText("%", 180 + width / 2, 320, 20512, 0);
         // A value that changed since the previous call is drawn 3 pixels higher; lastPercent is
         // updated at the end, so the raise lasts one call.
         if (lastPercent == percent) {
            drawText("" + percent, 180 - width / 2, 320, 20480, 0);
         } else {
            drawText("" + percent, 180 - width / 2, 317, 20480, 0);
         }
         if (showTrend) {
            // arrow comparing the current average with the stored one
            if (averageScore() == saveData[395]) {
               sprites[53].paintFrame(graphics, 4, 180 - width / 2 - 2, 322, 0);
            } else if (averageScore() <= saveData[395]) {
               sprites[53].paintFrame(graphics, 5, 180 - width / 2 - 2, 322, 0);
            } else {
               sprites[53].paintFrame(graphics, 6, 180 - width / 2 - 2, 322, 0);
            }
         }
      } else if (scaleMode == 8192) {
         sprites[57].resetScale();
         sprites[57].paintFrame(graphics, 34, 180, 320, 0);
         sprites[57].paintFrame(graphics, 35 + percent / 5, 180, 320, 0);
         drawText(replaceToken(strings[1502], "[V]", "" + percent), 180, 320, 20496, 0);
      } else {
         sprites[57].setScale(scaleMode, scaleMode);
         sprites[57].paintFrame(graphics, 0, 180, 320, 0);
         sprites[57].paintFrame(graphics, 1 + percent / 5, 180, 320, 0);
         drawText(replaceToken(strings[1502], "[V]", "" + percent), 180, 320, 20496, 0);
      }
      lastPercent = percent;
   }

   // Appends a value to an 8-entry history in the save data, dropping the oldest entry when full.
   private static void saveStat(int base, int countIndex, byte value) {
      // A count of 8 or more is clamped to 8; the first seven entries then move down one place and
      // the new value goes in the last slot, base+7.
      if (saveData[countIndex] >= 8) {
         saveData[countIndex] = 8;
         for (int k = 0; k < 7; k++) {
            saveData[base + k] = saveData[base + k + 1];
         }
         saveData[base + saveData[countIndex] - 1] = value;
         return;
      }
      saveData[base + saveData[countIndex]] = value;
      saveData[countIndex]++;
   }

   private static void updateIntro() {
      elapsedTicks += 1L;
      if (elapsedTicks < 20L) {
         refreshPieces();
      }
      if (checkKeyPressed(1040)) {
         if (elapsedTicks >= 80L) {
            dayDone = true;
            cursorFrame = 2;
            queueState(0);
         } else if (elapsedTicks <= 40L && elapsedTicks > 20L) {
            elapsedTicks = 41L;
            displayDay = scaleValue;
         }
      }
      if (elapsedTicks == 41L) {
         stopPlayer(40);
         playSound(35);
      }
   }

   private static void updateConfirmDialog() {
      if (needsLayout2) {
         initMenuButtons();
      }
      copyLevelTable(layoutInfo, doorOffsets);
      handleNavigation();
      showPanel(418 + selectedIndex, 0, 0);
      if (checkKeyPressed(131072) || actionPending && pendingEvent != null && pendingEvent.tag == 202) {
         actionPending = false;
         pendingEvent = null;
         clearButtons();
         actionPending = false;
         requestPop();
      }
      if (canConfirm() || pendingEvent != null && pendingEvent.tag == 207) {
         pendingEvent = null;
         clearButtons();
         actionPending = false;
         if (selectedIndex == 0) {
            queueState(47);
         }
         if (2 == selectedIndex) {
            queueState(48);
         }
         if (selectedIndex == 1) {
            queueState(49);
         }
         if (3 == selectedIndex) {
            queueState(71);
         }
      }
   }

   private static void updateBackScreen() {
      // Zones are rebuilt only when a layout is requested, and the pending release is dropped so a
      // touch from the previous screen does not count.
      if (needsLayout2) {
         addButton(290, 585, 70, 55, 202, false);
         needsLayout2 = false;
         actionPending = false;
      }
      if (checkKeyPressed(131072) || actionPending && pendingEvent != null && pendingEvent.tag == 202) {
         actionPending = false;
         pendingEvent = null;
         closeAndReset();
         requestPop();
      }
   }

   private static String formatDate() {
      Calendar now = Calendar.getInstance(TimeZone.getDefault());
      String year = String.valueOf(now.get(Calendar.YEAR));
      // Calendar.MONTH is zero-based, so the month names are the twelve texts from 84 (first
      // month) to 95.
      String month = strings[84 + now.get(Calendar.MONTH)];
      String day = String.valueOf(now.get(Calendar.DAY_OF_MONTH));
      if (day.length() < 2) {
         day = "0" + day;
      }
      return replaceToken(replaceToken(replaceToken(strings[1478], "[D]", day), "[M]", month), "[Y]", year);
   }

   private static void drawDateTime() {
      drawTiledImage(graphics, 0, 60, 360, 27, Integer.MAX_VALUE);
      Calendar now = Calendar.getInstance(TimeZone.getDefault());
      // Calendar.HOUR runs 0 to 11, so noon reads 0 with PM and becomes 12 in hour24, while
      // midnight stays 0.
      int hour = now.get(Calendar.HOUR);
      String hourText = String.valueOf(hour);
      int minute = now.get(Calendar.MINUTE);
      String minuteText = String.valueOf(minute);
      if (minuteText.length() == 1) {
         minuteText = "0" + minuteText;
      }
      boolean fullHour = minute == 0;
      String text = replaceToken(strings[1479], "[H]", hourText);
      boolean morning = now.get(Calendar.AM_PM) == 0;
      int hour24 = hour;
      if (!morning) {
         hour24 = hour + 12;
      }
      text = replaceToken(replaceToken(text, "[H24]", "" + hour24), "[M]", minuteText);
      // On the hour the [M!0] token is removed so that format can omit the minutes.
      if (fullHour) {
         text = replaceToken(text, "[M!0]", "");
      } else {
         text = replaceToken(text, "[M!0]", minuteText);
      }
      text = replaceToken(text, "[AP]", morning ? "AM" : "PM");
      drawText(text, 60, 64, 0, 0);
      drawText(formatDate(), 356, 64, 32, 0);
   }

   private static void closeAndReset() {
      clearButtons();
      actionPending = false;
      initMenuButtons();
   }

   private static void initStatistics() {
      statsRows = new String[8][2];
      for (int row = 0; row <= 7; row++) {
         statsRows[row][0] = strings[row + 260];
      }
      int sessionCount = FixedMath.readIntBE(saveData, 513);
      int percentTotal = FixedMath.readIntBE(saveData, 517);
      int timeTotal = FixedMath.readIntBE(saveData, 509);
      Calendar now = Calendar.getInstance(TimeZone.getDefault());
      int year = now.get(Calendar.YEAR);
      int month = now.get(Calendar.MONTH);
      int day = now.get(Calendar.DAY_OF_MONTH);
      // With no stored first day, today becomes the first day, so the first run shows the
      // zero-days text.
      if (firstYear == 0) {
         firstYear = year;
         firstMonth = month;
         firstDay = day;
      }
      int startYear = firstYear;
      int startMonth = firstMonth;
      int startDay = firstDay;
      int baseYear = Math.min(year, startYear);
      // day numbers of today and of the first session, counted from the earlier year
      int todayNumber = 0;
      for (int y = baseYear; y < year; y++) {
         todayNumber += isLeapYear(y) ? 366 : 365;
      }
      for (int m = 0; m < month; m++) {
         // Calendar.MONTH is zero-based, so m+1 passes a one-based month and only months before
         // the current one are added.
         todayNumber += daysInMonth(year, m + 1);
      }
      todayNumber += day;
      int firstNumber = 0;
      for (int y = baseYear; y < startYear; y++) {
         firstNumber += isLeapYear(y) ? 366 : 365;
      }
      for (int m = 0; m < startMonth; m++) {
         firstNumber += daysInMonth(startYear, m + 1);
      }
      int daysSince = todayNumber - (firstNumber + startDay);
      // Zero or a negative count (same day, or a clock set back) shows the fixed text instead of a
      // day count.
      if (daysSince <= 0) {
         statsRows[0][1] = strings[1480];
      } else {
         statsRows[0][1] = daysSince + " " + strings[102];
      }
      statsRows[3][1] = formatScore(sessionCount);
      int averagePercent = 0;
      // Without sessions both averages stay 0 instead of dividing by zero.
      if (sessionCount != 0) {
         averagePercent = FixedMath.fixedDiv(percentTotal * 100, sessionCount);
      }
      statsRows[4][1] = replaceToken(strings[1502], "[V]", "" + FixedMath.formatFixed(averagePercent));
      int averageTime = 0;
      if (sessionCount != 0) {
         averageTime = FixedMath.fixedDiv(timeTotal, sessionCount);
      }
      statsRows[5][1] = FixedMath.formatFixed(averageTime / 1000) + " " + strings[269];
      // Starting from Integer.MIN_VALUE lets the first game win even with a negative score; the
      // strict comparison keeps the earliest game on ties.
      int bestScore = Integer.MIN_VALUE;
      int bestGame = 0;
      int[] categoryTotals = new int[7];
      int playedCount = 0;
      for (int game = 0; game < 35; game++) {
         if (isCompleted(game)) {
            playedCount++;
         }
         // Scores are 4-byte values from offset 521, so game 3 is read at 533.
         int score = FixedMath.readIntBE(saveData, 521 + (game << 2));
         if (score > bestScore) {
            bestScore = score;
            bestGame = game;
         }
         // Five games share a category, so the 35 games fill the seven totals; game 12 adds to
         // category 2.
         categoryTotals[game / 5] += score;
      }
      statsRows[1][1] = "" + playedCount;
      int bestTotal = Integer.MIN_VALUE;
      int bestCategory = 0;
      for (int category = 0; category < 7; category++) {
         int total = categoryTotals[category];
         if (total > bestTotal) {
            bestTotal = total;
            bestCategory = category;
         }
      }
      statsRows[6][1] = strings[bestCategory + 63];
      int nameIndex = lookupStat(bestGame);
      statsRows[7][1] = strings[nameIndex] + " (" + strings[63 + bestGame / 5] + ")";
      statsPageCount = 2;
      statsPage = 0;
      phase = 0;
      startTimer(0, 300);
   }

   /**
    * Paging runs as a small state machine on timer 0: state 0 lets the page slide in and becomes 1
    * when the timer ends; only state 1 accepts next/previous; state 3 slides the page out and,
    * when the timer ends, shows statsNextPage and returns to 0.
    */
   private static void updateStatsPaging() {
      tickTimers();
      if (phase == 0 && isTimerExpired(0)) {
         phase = 1;
      }
      if (phase == 3 && isTimerExpired(0)) {
         phase = 0;
         startTimer(0, 300);
         statsPage = statsNextPage;
      }
      if (phase == 1) {
         if (checkKeyPressed(2049) || nextRequested) {
            nextRequested = false;
            statsNextPage = (statsPage + 1) % statsPageCount;
            phase = 3;
            startTimer(0, 300);
         }
         if (checkKeyPressed(516) || prevRequested) {
            prevRequested = false;
            // Adding statsPageCount before the remainder keeps the result non-negative, since
            // Java's % keeps the sign of a negative left side; page 0 of 2 gives (0-1+2)%2 = 1.
            statsNextPage = (statsPage - 1 + statsPageCount) % statsPageCount;
            phase = 3;
            startTimer(0, 300);
         }
      }
   }

   private static void updateStatistics() {
      if (needsLayout2) {
         addButton(290, 585, 70, 55, 202, false);
         addButton(70, 385 + hudWidth, 90, 75, 205, false);
         addButton(180, 385 + hudWidth, 90, 75, 206, false);
         needsLayout2 = false;
         actionPending = false;
      }
      if (checkKeyPressed(131072) || actionPending && pendingEvent != null && pendingEvent.tag == 202) {
         actionPending = false;
         pendingEvent = null;
         clearButtons();
         actionPending = false;
         requestPop();
      }
      // Stored play time plus the time since sessionStart is written back to the save data on
      // every update.
      long playTime = checksum + System.currentTimeMillis() - playStartMillis;
      FixedMath.writeLongBE(saveData, 681, playTime);
      String[] row = statsRows[2];
      long totalSeconds = playTime / 1000L;
      long seconds = totalSeconds % 60L;
      long totalMinutes = totalSeconds / 60L;
      long minutes = totalMinutes % 60L;
      // Hours are not wrapped at 24; 90061 seconds shows as 25:01:01.
      long hours = totalMinutes / 60L;
      row[1] = "" + hours + ":" + (minutes < 10L ? "0" : "") + minutes + ":"
            + (seconds < 10L ? "0" : "") + seconds;
      updateStatsPaging();
   }

   private static void drawStatistics() {
      drawHint(0);
      drawHeader(true, 96, 0);
      drawDateTime();
      // Four rows per page, so page 1 starts at row 4 and the eight rows fill exactly the two
      // pages set in initStatistics.
      int firstRow = statsPage << 2;
      int y = 155;
      int slide = 0;
      // offset grows with the square of timers[0]: at 300 it is 300*300*360/90000 = 360, a full
      // 360-pixel screen width, and at 150 it is only 90, so the slide eases rather than moving at
      // a constant speed.
      int offset = (int) (animTimes2[0] * animTimes2[0] * 360L / 90000L);
      if (phase == 0) {
         slide = offset;
      }
      if (phase == 3) {
         slide = 360 - offset;
      }
      int row;
      for (int k = 0; k < 4 && (row = k + firstRow) < statsRows.length; k++) {
         drawText(statsRows[row][0], 30 - slide, y, 0, 0);
         drawText(statsRows[row][1], slide + 54, y + 24, 1, 0);
         y += 75;
      }
      drawText((statsPage + 1) + "/" + statsPageCount, 180, 580, 16, 0);
      drawAnimSprite(58, 2, blinkTime, 135, 595);
      drawAnimSprite(58, 3, blinkTime, 225, 595);
      drawOptionLabels(-1, 408);
   }

   private static int averageScore() {
      // Five scores are summed and divided by 50, i.e. averaged and then divided by 10; five
      // scores of 800 give 4000/50 = 80.
      return (bonusQueue[0] + bonusQueue[1] + bonusQueue[2] + bonusQueue[3] + bonusQueue[4]) / 50;
   }

   private static int graphTextId() {
      int textId = 462;
      if (graphIndex == 7) {
         textId = 461;
      }
      if (graphIndex == 8) {
         textId = 463;
      }
      return textId;
   }

   private static void updateGraphs() {
      if (checkKeyPressed(131072) || actionPending && pendingEvent != null && pendingEvent.tag == 202) {
         actionPending = false;
         pendingEvent = null;
         requestPop();
      }
      if (checkKeyPressed(516) || prevRequested) {
         prevRequested = false;
         // Adding 9 keeps the index non-negative when stepping back from 0: (0+9-1)%9 = 8.
         graphIndex = (graphIndex + 9 - 1) % 9;
         showPanelText(graphTextId(), 0, 5, 17, 413, 235, 84, 0, 3);
      }
      if (checkKeyPressed(2049) || nextRequested) {
         nextRequested = false;
         graphIndex = (graphIndex + 1) % 9;
         showPanelText(graphTextId(), 0, 5, 17, 413, 235, 84, 0, 3);
      }
   }

   private static void drawGraphs() {
      drawHint(0);
      drawHeader(true, 103, 0);
      if (graphIndex == 1) {
         sprites[55].setAlpha(255);
         sprites[55].paintFrame(graphics, 0, 180, 255, 0);
         for (int k = 0; k < bonusQueue.length; k++) {
            int value = bonusQueue[k] / 10;
            int barTop = 480 - value;
            sprites[55].setPalette(k);
            sprites[55].paintFrame(graphics, 1, 60 + k * 60, barTop, 0);
            sprites[55].paintFrame(graphics, 2, 60 + k * 60, 255, 0);
            drawText(replaceToken(strings[1502], "[V]", "" + value), 60 + k * 60, barTop - 225 - 30,
                  16, 0);
         }
         // The clip is narrowed for the overlay and restored to the full 360x640 screen afterwards
         // so later drawing is not cut off.
         graphics.setClip(0, 265, 360, 375);
         sprites[47].paintFrame(graphics, 0, 180, 320, 0);
         for (int k = 0; k < bonusQueue.length; k++) {
            sprites[49].paintFrame(graphics, k + 7, 60 + k * 60, 262, 0);
         }
         graphics.setClip(0, 0, 360, 640);
      } else {
         int[] points = new int[8];
         int lastPoint = 0;
         sprites[55].setAlpha(255);
         if (graphIndex == 7) {
            sprites[55].paintFrame(graphics, 5, 180, 270, 0);
            for (int k = 0; k < points.length; k++) {
               points[k] = saveData[k + 94] * 180 / 100;
            }
            if (saveData[84] > 0) {
               lastPoint = saveData[84] - 1;
            }
            if (!hasReachedStage()) {
               // A lastPoint of -1 makes both drawing loops skip every point.
               lastPoint = -1;
            }
         } else if (graphIndex == 8) {
            sprites[55].paintFrame(graphics, 4, 180, 270, 0);
            for (int k = 0; k < points.length; k++) {
               // Maps stored values 20..70 onto 0..180 pixels; 45 gives (45-20)*180/50 = 90.
               points[k] = (saveData[k + 86] - 20) * 180 / 50;
            }
            if (saveData[85] > 0) {
               lastPoint = saveData[85] - 1;
            }
            if (!hasReachedStage()) {
               lastPoint = -1;
            }
         } else {
            sprites[55].paintFrame(graphics, 3, 180, 270, 0);
            int[][] history = new int[8][5];
            for (int k = 0; k < history.length; k++) {
               for (int skill = 0; skill < history[k].length; skill++) {
                  // History holds 8 entries of five 2-byte values, 10 bytes each, from offset 3;
                  // entry 2, skill 3 is read at 3+20+6 = 29.
                  history[k][skill] = FixedMath.readShortBE(saveData, 3 + k * 10 + (skill << 1));
               }
            }
            if (graphIndex == 0) {
               for (int k = 0; k < points.length; k++) {
                  // Integer division truncates before scaling: a sum of 4000 becomes 80 and then
                  // 80*180/100 = 144 pixels above the baseline at y 286.
                  points[k] = (history[k][0] + history[k][1] + history[k][2] + history[k][3] + history[k][4]) / 50
                        * 180 / 100;
               }
            } else {
               for (int k = 0; k < points.length; k++) {
                  // graphIndex 2 to 6 select a single skill, index graphIndex-2, scaled from
                  // 0..1000 onto 180 pixels.
                  points[k] = history[k][graphIndex - 2] * 180 / 1000;
               }
               sprites[49].paintFrame(graphics, 7 + graphIndex - 2, 60, 307, 0);
            }
            if (saveData[83] > 0) {
               lastPoint = saveData[83] - 1;
            }
         }
         sprites[55].paintFrame(graphics, 7, 180, 273, 0);
         for (int k = 0; k <= lastPoint; k++) {
            if (k > 0) {
               graphics.setColor(lineColors[graphIndex]);
               // Each segment is drawn twice, one pixel apart, to give a line two pixels thick.
               graphics.drawLine(ScreenLayout.graphX[k - 1], 286 - points[k - 1], ScreenLayout.graphX[k], 286 - points[k]);
               graphics.drawLine(ScreenLayout.graphX[k - 1], 286 - points[k - 1] - 1, ScreenLayout.graphX[k], 286 - points[k] - 1);
            }
         }
         for (int k = 0; k <= lastPoint; k++) {
            graphics.setColor(chartColors[graphIndex]);
            graphics.fillRect(ScreenLayout.graphX[k] - 1, 286 - points[k], 3, 3);
         }
      }
      drawText(strings[bgmIds[graphIndex]], 180, 45, 4112, 0);
      drawAnimSprite(58, 2, blinkTime, 180 - textWidth2 / 2 - ScreenLayout.cursorStep, 57);
      drawAnimSprite(58, 3, blinkTime, 180 + textWidth2 / 2 + ScreenLayout.cursorStep, 57);
      drawSlidingPanel();
      drawOptionLabels(-1, 408);
   }

   private static void initOptions() {
      copyLevelTable(optionItems, optionState);
      refreshMenu();
      optionState[9] = 0;
      optionItems[2][2] = isLocked() ? 0 : 1;
      optionItems[3][2] = isLocked() ? 0 : 1;
      for (int k = 0; k < 6; k++) {
         // Six item rows 67 pixels apart starting at y 116, ids 0 to 5; id 202 is the back area in
         // the corner.
         addButton(0, 116 + k * 67, 190, 65, k, false);
      }
      addButton(290, 585, 70, 55, 202, false);
      blinkVisible = true;
      pendingEvent = null;
   }

   private static void updateOptions() {
      copyLevelTable(optionItems, optionState);
      if (needsLayout2) {
         for (int k = 0; k < 6; k++) {
            addButton(0, 116 + k * 67, 190, 65, k, false);
         }
         addButton(290, 585, 70, 55, 202, false);
         needsLayout2 = false;
         actionPending = false;
         blinkVisible = true;
      }
      if (pendingEvent != null && pendingEvent.tag < 201) {
         if (selectedIndex != pendingEvent.tag || blinkVisible) {
            playSound(18);
         }
         selectedIndex = pendingEvent.tag;
      }
      // The confirm key only acts while the highlight is visible, so the first key press does not
      // trigger a hidden item; a released touch on an item row always acts.
      if (!blinkVisible && checkKeyPressed(263184) || actionPending && pendingEvent != null && pendingEvent.tag < 201) {
         actionPending = false;
         pendingEvent = null;
         if (selectedIndex == 0) {
            isWaiting = !isWaiting;
            if (!isWaiting) {
               stopPlayer(1);
            } else if (soundFxEnabled) {
               playSound(24);
            } else {
               // play the confirmation sound even while effects are off
               soundFxEnabled = true;
               playSound(24);
               soundFxEnabled = false;
            }
         }
         if (1 == selectedIndex) {
            soundFxEnabled = !soundFxEnabled;
            playSound(24);
         }
         // Items 2 and 3 act only when column 2 is non-zero, which initOptions sets from isLocked.
         if (2 == selectedIndex && optionItems[selectedIndex][2] != 0) {
            clearButtons();
            showScreen(464, soundIds);
         }
         if (6 == selectedIndex) {
            openCredits();
         }
         if (4 == selectedIndex) {
            queueState(73);
         }
         if (5 == selectedIndex) {
            queueState(69);
         }
         if (3 == selectedIndex && optionItems[selectedIndex][2] != 0) {
            clearButtons();
            showScreen(59, soundIds);
         }
      }
      handleNavigation();
      // Every item is first reset to the plain look and then only the selected one is highlighted,
      // so a previous highlight never lingers.
      for (int k = 0; k < optionItems.length; k++) {
         optionItems[k][8] = 0;
         optionItems[k][11] = 4096;
      }
      if (blinkVisible) {
         optionItems[selectedIndex][8] = 0;
         if (optionItems[selectedIndex][2] != 0) {
            optionItems[selectedIndex][11] = 4096;
         }
      }
      if (pendingEvent != null && pendingEvent.tag < 201) {
         blinkVisible = false;
         optionItems[selectedIndex][8] = 9;
         if (optionItems[selectedIndex][2] != 0) {
            optionItems[selectedIndex][11] = 4103;
         }
      } else if (!blinkVisible) {
         optionItems[selectedIndex][8] = 9;
         if (optionItems[selectedIndex][2] != 0) {
            optionItems[selectedIndex][11] = 4103;
         }
      }
      if (checkKeyPressed(131072) || actionPending && pendingEvent != null && pendingEvent.tag == 202) {
         actionPending = false;
         pendingEvent = null;
         clearButtons();
         actionPending = false;
         requestPop();
      }
   }

   private static void updateAudioMenu() {
      int style = colorIndex3;
      boolean altStyle = gameMode2 == 2 || modeB == 1;
      boolean secondAltStyle = gameMode2 == 3 || modeB == 2;
      if (altStyle) {
         style = 5;
      }
      // When both conditions hold, style 6 overrides style 5.
      if (secondAltStyle) {
         style = 6;
      }
      for (int k = 0; k < audioItems.length; k++) {
         audioItems[k][8] = style;
         audioItems[k][11] = 0x1010 | style;
      }
      if (blinkVisible) {
         audioItems[selectedIndex][8] = style;
         audioItems[selectedIndex][11] = 0x1010 | style;
      } else {
         audioItems[selectedIndex][8] = 9;
         audioItems[selectedIndex][11] = 4119;
      }
      copyLevelTable(audioItems, bridgeOffsets);
      if (pendingEvent != null && pendingEvent.tag < 201) {
         if (selectedIndex != pendingEvent.tag || blinkVisible) {
            playSound(18);
         }
         blinkVisible = false;
         selectedIndex = pendingEvent.tag;
      }
      handleNavigation();
      if (checkKeyPressed(263184) || actionPending && pendingEvent != null && pendingEvent.tag < 202) {
         actionPending = false;
         pendingEvent = null;
         if (selectedIndex == 0) {
            isWaiting = !isWaiting;
            if (!isWaiting) {
               stopPlayer(1);
            }
            if (isWaiting) {
               if (!soundFxEnabled) {
                  soundFxEnabled = true;
                  playSound(24);
                  soundFxEnabled = false;
               } else {
                  playSound(24);
               }
            }
         }
         if (1 == selectedIndex) {
            // The confirmation sound plays only when effects are being switched on; it is forced
            // before the toggle because playSound is gated on soundFxEnabled.
            if (!soundFxEnabled) {
               soundFxEnabled = true;
               playSound(24);
               soundFxEnabled = false;
            }
            soundFxEnabled = !soundFxEnabled;
         }
      }
      if (checkKeyPressed(131072) || pendingEvent != null && pendingEvent.tag == 202 && actionPending) {
         actionPending = false;
         pendingEvent = null;
         clearButtons();
         actionPending = false;
         requestPop();
      }
   }

    private static void initTabSelection() {
        // Requires stackTop of at least 1. When this stack entry is 2, selection starts at tab 0,
        // entry 0, and browsing stays enabled. Otherwise dragY 1 makes handleMenuInput2 ignore
        // everything but the exit.
        if (stateStack[stackTop - 1] == 2) {
            dragStartX = 0;
            dragX = 0;
            dragY = 0;
            iconOffset2 = 0;
        } else {
            dragStartY = currentLevel;
            iconOffset2 = colorIndex3;

            if ((gameMode2 == 2) || ((gameMode2 == 1) && (modeB == 1))) {
                dragStartX = 5;
            } else {
                dragStartX = -1;

                // Find the tab whose entries contain the current level
                for (int row = 0; row < menuTable.length; ++row) {
                    // Rows below 5 hold pairs and rows from 6 on hold triples, with the level id
                    // as the second value of each entry. Each row's length must be a multiple of
                    // its entry size, or col + 1 runs past the end. Row 5 is never searched, so a
                    // level listed only there falls back to tab 0.
                    if (row != 5) {
                        int step = 3;

                        if (row < 5) {
                            step = 2;
                        }

                        for (int col = 0; col < menuTable[row].length; col += step) {
                            if (menuTable[row][col + 1] == currentLevel) {
                                dragStartX = row;

                                break;
                            }
                        }

                        if (dragStartX >= 0) {
                            break;
                        }
                    }
                }

                if (dragStartX == -1) {
                    dragStartX = 0;
                }
            }

            dragY = 1;
        }

        pressState = 0;
        addButton(290, 585, 70, 55, 202, false);
        addButton(20, 30, 145, 75, 205, false);
        addButton(180, 30, 135, 75, 206, false);
    }

    private static void handleMenuInput2() {
        if (checkKeyPressed(131072) || (actionPending && ((null != pendingEvent) && (pendingEvent.tag == 202)))) {
            actionPending = false;
            pendingEvent = null;
            clearButtons();
            actionPending = false;
            requestPop();
        }

        if (dragY == 1) {
            return;
        }

        // Touch ids below 201 are consumed here. Only ids 0 and 1 choose pressState.
        if (((null != pendingEvent) && (pendingEvent.tag < 201))) {
            if (pendingEvent.tag < 2) {
                pressState = pendingEvent.tag;
            }

            pendingEvent = null;
        }

        if (checkKeyPressed(130) || checkKeyPressed(8200)) {
            pressState = ((pressState + 1) % 2);
        }

        if (checkKeyPressed(516) || prevRequested) {
            prevRequested = false;

            if (0 < dragX) {
                --dragX;
            } else {
                // Stepping back from the first entry moves to the last entry of the previous tab,
                // wrapping tab 0 to 6. dragX is 0 here, so the modulo below yields count - 1.
                // Every tab needs at least one entry, or the modulo divides by zero.
                dragStartX = (dragStartX + 6) % 7;
                int count = (menuTable[dragStartX].length / 3);

                if (dragStartX < 5) {
                    count = (menuTable[dragStartX].length / 2);
                }

                dragX = ((dragX + count) - 1) % count;
            }
        }

        if (checkKeyPressed(2049) || nextRequested) {
            nextRequested = false;

            int count = (menuTable[dragStartX].length / 3);

            if (dragStartX < 5) {
                count = (menuTable[dragStartX].length / 2);
            }

            if (dragX < (count - 1)) {
                ++dragX;
            } else {
                dragX = 0;
                // Past the last entry, moves to entry 0 of the next tab, wrapping tab 6 to 0.
                dragStartX = ((dragStartX + 1) % 7);
            }
        }

        if (dragStartX < 5) {
            dragStartY = menuTable[dragStartX][(dragX * 2) + 1];

            return;
        }

        dragStartY = menuTable[dragStartX][(dragX * 3) + 1];
    }

    private static void openEntry(int entryIndex, int unusedX, int unusedY, boolean flag) {
        selectedEntry = entryIndex;
        showMessage(strings[entryIndex], flag);
    }

    private static void showMessage(String text, boolean flag) {
        scrollDirection = 0;
        scrollAmount = 150;

        text = localizeText(text);

        // Layout is recomputed only when the localized text changes. Showing the same text again
        // keeps lineScroll.
        if ((currentSubtitle == null) || (!currentSubtitle.equals(text))) {
            lastCase = 0;
            currentSubtitle = text;
            lineHeight2 = 4;

            int panelY = 342;
            int panelH = 108;

            // The result is discarded. textWidth2, read on the next line, is what the layout uses.
            measureTextAdvance(text, 16, 192);

            int panelX = (231 - textWidth2);
            int lw = textWidth2;
            int totalWidth = measureTextAdvance(text, 16, lw);
            // Each 27 units of measured height is one line, and lines are grouped lineHeight2 (4)
            // per page. Example: 270 gives 10 lines, so lineCount is 3.
            int lines = (totalWidth / 27);

            if (totalWidth < 108) {
                // Shorter text shrinks the panel and keeps its bottom edge at 450. Example: 81
                // gives y 369 and height 81.
                panelY = (450 - totalWidth);
                panelH = totalWidth;
            }

            lineCount = (lines / lineHeight2);
            // messageWidth receives the x position, messageX the y position and messageY the
            // width.
            textBoxX = panelX;
            textBoxY = panelY;
            textBoxWidth = lw;
            textBoxHeight = panelH;

            if ((lines % lineHeight2) != 0) {
                ++lineCount;
            }

            lineScroll = 0;
        }

        dirtyPanel = flag;

        if (flag) {
            queueState(53);
        } else {
            requestState(53);
        }
    }

    private static void updateMessageScroll() {
        if (scrollDirection == 0) {
            // Opening steps 150, 118, 86, 54, 22, 0 over five calls, after which state 1 takes
            // input. State 2 runs in reverse and acts on selectedEntry when it reaches 150.
            if ((scrollAmount -= 32) <= 0) {
                scrollAmount = 0;
                scrollDirection = 1;
            }
        } else if (scrollDirection == 2) {
            if ((scrollAmount += 32) >= 150) {
                scrollAmount = 150;
                // Clearing the subtitle forces the next showMessage to lay out again, even for the
                // same text.
                currentSubtitle = null;

                if (105 == selectedEntry) {
                    baseline = averageScore();
                    initLevel2();
                    advanceStage();
                } else if (412 == selectedEntry) {
                    clearButtons();
                    requestPop();
                } else if (-1 == selectedEntry) {
                    // Entry -1 shows messageB again up to cooldown more times before replacing the
                    // state.
                    if (cooldown > 0) {
                        showMessage(messageB, false);
                        --cooldown;
                    } else {
                        requestReplace(2);
                    }
                } else {
                    requestReplace(2);
                }
            }
        } else {
            // The scroll position is captured before this frame's scroll input. The closing key
            // further down then acts only if the last page was already showing when the frame
            // began, not on the frame that scrolls onto it.
            final int lastScroll = lineScroll;

            if (isKeyHeld(9240) || ((null != pendingEvent) && (pendingEvent.tag == 204))) {
                pendingEvent = null;

                if (++lineScroll >= lineCount) {
                    lineScroll = (lineCount - 1);
                }
            }

            if (isKeyHeld(130) || ((null != pendingEvent) && (pendingEvent.tag == 203))) {
                pendingEvent = null;

                if (--lineScroll <= 0) {
                    lineScroll = 0;
                }
            }

            if (((1 == scrollDirection) && checkKeyPressed(262144)) || ((null != pendingEvent) && (pendingEvent.tag == 201))) {
                scrollDirection = 2;
                pendingEvent = null;
            }

            if (((1 == scrollDirection) && checkKeyPressed(1024)) && (lastScroll == (lineCount - 1))) {
                scrollDirection = 2;
            }
        }
    }

    private static void drawFramedPanel(int x, int y, int w, int h) {
        int right = x + w;
        int bottom = y + h;

        fillRectColor(graphics, x, y, w, h, animFrames2[highlightColor]);

        graphics.setClip(x, 0, w, 640);
        sprites[76].setPalette(highlightColor);

        // Draws ceil(w / 24) tiles: w 100 gives 5 tiles spanning 120, and the clip cuts the
        // overhang. This clip limits only x; the next one limits only y.
        int cols = ((w + 24) - 1) / 24;

        for (int c = 0; c < cols; ++c) {
            int px = x + (c * 24);

            drawLayer(76, 6, px, y);
            drawLayer(76, 7, px, bottom);
        }

        graphics.setClip(0, y, 360, h);

        int rows = ((h + 24) - 1) / 24;

        for (int r = 0; r < rows; ++r) {
            int py = y + (r * 24);

            drawLayer(76, 8, x, py);
            drawLayer(76, 9, right, py);
        }

        // Corners are drawn after the clip reset so they cover the edge ends untrimmed. They are
        // skipped when the panel has collapsed to zero width.
        resetClip();

        if (w != 0) {
            drawLayer(76, 2, x, y);
            drawLayer(76, 3, right, y);
            drawLayer(76, 4, x, bottom);
            drawLayer(76, 5, right, bottom);
        }

        // The indicator appears only when the panel is fully open. Frame 11 is used when the panel
        // centre is at or below y 400 on screens 49, 71 or 59, frame 12 otherwise.
        if (scrollAmount == 0) {
            if (((y + (h / 2)) >= 400) && ((screenId == 49) || (screenId == 71) || (screenId == 59))) {
                drawLayer(76, 11, right + 24, bottom - 24);
            } else {
                drawLayer(76, 12, right + 24, bottom - 24);
            }
        }
    }

    private static void showPanel(int x, int y, int z) {
        showPanelText(x, 0, z, 37, 307, 210, 180, 0, 3);
    }

    private static void showPanelText(int idx, int anchorX, int z, int w, int h, int maxW, int maxH, int flags, int maxLines) {
        String text = strings[idx];

        text = localizeText(text);

        if ((currentText == null) || (!currentText.equals(text))) {
            lastCase = 0;
            measureTextAdvance(text, flags, maxW);

            setupTextBox(text, w, h, maxW, maxH, flags, maxLines);

            offsetY = anchorX;
            offsetZ = z;
            scrollAmount = 150;
            scrollDirection = 0;
            computeHudLevel();
        }
    }

    private static void drawPanelRect(int x, int y, int w, int h) {
        // The first pair of modes takes precedence over the second; otherwise the colour comes
        // from hitBoxes.
        int fill = ((gameMode2 == 2) || (modeB == 1)) ? 1 : 0;
        int alt = ((gameMode2 == 3) || (modeB == 2)) ? 1 : 0;
        int color;

        if (fill != 0) {
            color = 9729003;
        } else if (alt != 0) {
            color = 7267821;
        } else {
            color = hitBoxes[colorIndex3][0];
        }

        graphics.setColor(color);
        graphics.fillRect(x, y, w, h);
        graphics.setColor(0);
        // Graphics.drawRect covers w + 1 by h + 1 pixels, so the outline reaches one pixel past
        // the fill on the right and bottom.
        graphics.drawRect(x, y, w, h);
    }

    private static void redrawPanel(int unused) {
        // drawSlidingPanel draws the underlying panel only while active2 is true. active2 is left
        // true afterwards, whatever it was before.
        active2 = false;

        drawSlidingPanel();

        active2 = true;
    }

    private static void drawSlidingPanel() {
        if (scrollDirection == 0) {
            // Moves 48 per frame: 150, 102, 54, 6, 0, so the panel is fully open on the fourth
            // frame. Text is drawn only at 0.
            if ((scrollAmount -= 48) <= 0) {
                scrollAmount = 0;
            }
        }

        if (scrollDirection == 2) {
            if ((scrollAmount += 48) >= 150) {
                scrollAmount = 150;

                // Clearing currentText makes showPanelText and setupTextBox lay out again next
                // time.
                currentText = null;
            }
        }

        // The panel grows from its centre while it opens
        int w = (textWidth - 4);
        int h = (textHeight - 4);
        // Example: textWidth 200 gives w 196. At scrollAmount 75 the frame is 98 wide, spanning
        // centre - 49 to centre + 49.
        final int scaledH = ((h * (150 - scrollAmount)) / 150);
        final int scaledW = ((w * (150 - scrollAmount)) / 150);
        final int halfH = scaledH >> 1;
        final int halfW = scaledW >> 1;
        final int centerX = (textWidth / 2) + textX;
        final int centerY = (textHeight / 2) + textY;
        final int left = centerX - halfW;
        final int top = centerY - halfH;

        // Screens 41, 5, 4 and 6 draw the panel, frame and text 30 pixels lower. The three checks
        // must stay in step.
        if (active2 && ((screenId == 41) || (screenId == 5) || (screenId == 4) || (screenId == 6))) {
            drawPanel(true, offsetY, offsetZ + 30);
        } else if (active2) {
            drawPanel(true, offsetY, offsetZ);
        }

        if ((screenId == 41) || (screenId == 5) || (screenId == 4) || (screenId == 6)) {
            drawFramedPanel(left, top + 30, scaledW, scaledH);
        } else {
            drawFramedPanel(left, top, scaledW, scaledH);
        }

        if (scrollAmount == 0) {
            updateTextScroll();

            if ((screenId == 41) || (screenId == 5) || (screenId == 4) || (screenId == 6)) {
                drawTextBox(0, 30);
            } else {
                drawTextBox(0, 0);
            }
        }
    }

    // maxLines == -1 selects automatically scrolling text, otherwise the text is paged
    private static void setupTextBox(String text, int x, int y, int w, int h, int flags, int maxLines) {
        // Same text keeps the current layout, page and scroll position.
        if ((currentText != null) && (currentText.equals(text))) {
            return;
        }

        currentText = text;
        textFlags = flags;

        if (maxLines == -1) {
            textX = x;
            textY = y;
            textWidth = w;
            textHeight = h;
            scrollPosition = 0;
            scrollingDone = true;
            scrollElapsed = 0;
            // Starting at minus half the height makes the text first appear from the middle of the
            // box. Later passes restart from a full box height down (see updateTextScroll).
            scrollPosition = (scrollStart = -(textHeight / 2));
            scrollLimit = measureTextAdvance(currentText, flags, textWidth);
        } else {
            scrollingDone = false;
            measureTextAdvance(currentText, flags, w);
            // Moves the box right by the part of w the measured text does not use, so narrower
            // text sits against the right edge.
            x += (w - textWidth2);

            int lw = (textWidth2);
            int total;

            textLineCount = maxLines;
            total = measureTextAdvance(currentText, flags, lw);

            // This table is indexed by bits 12 to 15 of flags. Its value divides a measured
            // height, so "pages" below is a line count. Example: total 90 with 18 gives 5 lines,
            // and 3 lines per page gives pageCount 2.
            final int charsPerLine = charWidths[(flags & 0xF000) >> 12];
            final int pages = (total / charsPerLine);
            // Boxes centred above y 400 shrink to fit short text, or are capped at textLineCount
            // lines for long text. Boxes lower down only shrink. In every case the bottom edge
            // stays where it was.
            final boolean adjust = (y + (h / 2)) < 400;

            if (adjust) {
                if (total < h) {
                    y = (y + h) - total;
                    h = total;
                    // Text shorter than the box fits on one page, so the page size becomes its own
                    // line count.
                    textLineCount = pages;
                } else if (total > h) {
                    final int fit = (textLineCount * charsPerLine);

                    y = (y + h) - fit;
                    h = fit;
                }
            } else if (total < h) {
                y = (y + h) - total;
                h = total;
            }

            pageCount = (pages / textLineCount);
            textX = x;
            textY = y;
            textWidth = lw;
            textHeight = h;
            scrollLimit = measureTextAdvance(currentText, flags, textWidth);

            if ((pages % textLineCount) != 0) {
                ++pageCount;
            }

            currentPage = 0;
        }
    }

    private static void updateTextScroll() {
        if (scrollLimit <= textHeight) {
            scrollPosition = 0;

            return;
        }

        if (scrollingDone) {
            scrollElapsed += frameDelta;

            // Scrolls one pixel per 35 ms: 700 ms elapsed is 20 pixels past the start. Once past
            // scrollLimit it restarts from a full box height below.
            if (((scrollPosition = (scrollStart + ((int) scrollElapsed / 35))) >= scrollLimit)) {
                scrollStart = -(textHeight);
                scrollElapsed = 0;
            }
        } else {
            if (checkKeyPressed(2049)) {
                ++currentPage;

                if (currentPage >= pageCount) {
                    currentPage = (pageCount - 1);
                }
            }

            if (checkKeyPressed(516)) {
                --currentPage;

                if (currentPage < 0) {
                    currentPage = 0;
                }
            }

            // Touch areas reuse the key values as ids for next and previous page.
            if (((null != pendingEvent) && (pendingEvent.tag == 2049))) {
                ++currentPage;

                if (currentPage >= pageCount) {
                    currentPage = (pageCount - 1);
                }

                pendingEvent = null;
            }

            if (((null != pendingEvent) && (pendingEvent.tag == 516))) {
                --currentPage;

                if (currentPage < 0) {
                    currentPage = 0;
                }

                pendingEvent = null;
            }

            int charStep = (textFlags & 0xF000);

            // Example: page 2 with 3-line pages and 18-pixel lines scrolls by 108.
            scrollPosition = (charWidths[charStep >> 12] * textLineCount) * currentPage;
        }
    }

    private static void drawTextBox(int unused, int yOff) {
        // The clip begins 4 pixels above the text box and is 2 pixels taller than it.
        graphics.setClip(0, textY - 4 + yOff, 360, textHeight + 2);

        int drawX = textX;

        // Flag 16 centres the text, so x becomes the box centre.
        if ((textFlags & 16) == 16) {
            drawX = (textX + (textWidth / 2));
        }

        if (!scrollingDone) {
            // While paged, only the current page's lines are drawn. The bounds are reset to
            // everything right after, so later text drawing is unaffected.
            clipStart = currentPage * textLineCount;
            clipEnd = (clipStart + textLineCount - 1);
        }

        layoutText(currentText, drawX, textY - scrollPosition + yOff, textFlags | highlightColor, textWidth);

        clipStart = 0;
        clipEnd = Integer.MAX_VALUE;

        resetClip();

        final int midY = textY + textHeight / 2;

        if ((lineGap > textHeight) && !scrollingDone) {
            if (currentPage > 0) {
                drawAnimSprite(58, 2, (stateFrames[stackTop]), textX, midY + yOff);
            }

            if (currentPage < (pageCount - 1)) {
                drawAnimSprite(58, 3, (stateFrames[stackTop]), textX + textWidth, midY + yOff);
            }
        }
    }

    private static void loadNameFromSave() {
        bannerText = "";

        // Bit 1 of saveData[394] marks a stored name: up to 8 bytes at 373 to 380, ended by -1
        // when shorter.
        if ((saveData[394] & 1) == 1) {
            for (int i = 0; (i < 8) && (saveData[i + 373] != -1); i++) {
                bannerText += (char) saveData[i + 373];
            }
        }
    }

    private static void initNameEntry() {
        bannerText = "";
        nameRow = 0;
        nameColumn = 0;

        loadNameFromSave();
        showPanel(115, 0, 0);

        int key = 0;

        clearButtons();

        for (int r = 0; r < 6; r++) {
            for (int c = 0; c < 6; c++) {
                // Key id is row * 6 + col (0 to 35), the same index used into alphabet.
                addButton(40 + c * 55 - 25, 135 + r * 70 - 13, 55, 70, key, false);
                key++;
            }
        }

        addButton(0, 585, 70, 55, 201, false);
        addButton(290, 585, 70, 55, 202, false);
        actionPending = false;
    }

    private static void deleteLastChar() {
        String shorter = "";

        for (int i = 0; i < bannerText.length() - 1; i++) {
            shorter += bannerText.charAt(i);
        }

        bannerText = shorter;
    }

    private static void saveNameToSave() {
        saveData[394] |= 1;

        for (int i = 0; i < 8; i++) {
            if (i < bannerText.length()) {
                // Only the low 8 bits are stored and bytes are read back with sign extension. Only
                // characters below 128 round-trip.
                saveData[i + 373] = (byte) bannerText.charAt(i);
            } else {
                saveData[i + 373] = -1;
            }
        }

        if (!isLocked()) {
            saveProgress(true);
        }
    }

    private static void updateNameEntry() {
        if (null != pendingEvent) {
            if (pendingEvent.tag < 201) {
                nameColumn = pendingEvent.tag % 6;
                nameRow = pendingEvent.tag / 6;
            } else {
                // Ids 201 and above put the cursor on row 4.
                nameRow = 4;
            }
        }

        if (checkKeyPressed(516)) {
            do {
                // Blank cells are skipped. Each row and column must hold a non-space entry, or
                // these loops never end.
                nameColumn = (nameColumn - 1 + 6) % 6;
            } while (alphabet[(nameRow * 6) + nameColumn] == ' ');

            playSoundIfEnabled(18);
        }

        if (checkKeyPressed(2049)) {
            do {
                nameColumn = (nameColumn + 1) % 6;
            } while (alphabet[(nameRow * 6) + nameColumn] == ' ');

            playSoundIfEnabled(18);
        }

        if (checkKeyPressed(130)) {
            do {
                nameRow = (nameRow - 1 + 6) % 6;
            } while (alphabet[(nameRow * 6) + nameColumn] == ' ');

            playSoundIfEnabled(18);
        }

        if (checkKeyPressed(8200)) {
            do {
                nameRow = (nameRow + 1) % 6;

                // Moving down into row 4 also forces column 1.
                if (nameRow == 4) {
                    nameColumn = 1;
                }
            } while (alphabet[(nameRow * 6) + nameColumn] == ' ');

            playSoundIfEnabled(18);
        }

        if ((checkKeyPressed(1040)) || (null != pendingEvent)) {
            pendingEvent = null;

            // At 8 characters the last one is replaced instead of the name growing.
            if (bannerText.length() >= 8) {
                deleteLastChar();
            }

            bannerText = (bannerText + alphabet[(nameRow * 6) + nameColumn]);
            playSoundIfEnabled(24);
        }

        if (checkKeyPressed(262144) && (bannerText.length() > 0)) {
            clearButtons();
            saveNameToSave();
            requestState(55);
            playSoundIfEnabled(24);
        }

        if (((checkKeyPressed(131072)) || (actionPending && ((null != pendingEvent) && (pendingEvent.tag == 202))))) {
            actionPending = false;
            pendingEvent = null;
            deleteLastChar();
        }
    }

    private static void drawNameEntry() {
        drawHint(0);
        fillBox(113, 0, -1);
        drawTiledImage(graphics, 20, 75, 320, 37, 2130706432);

        for (int i = 0; i < bannerText.length(); i++) {
            drawText((""   + bannerText.charAt(i)), 20 + i * 40 + 20, 80, 20497, 0);
        }

        int length;

        // The cursor sits under the next free slot, or under the eighth when full. Example: 3
        // characters gives x 160; 8 gives x 320.
        if ((length = bannerText.length()) >= 8) {
            length = (bannerText.length()) - 1;
        }

        drawAnimSprite(58, 6, (stateFrames[stackTop]), 20 + length * 40 + 20, 109);

        for (int r = 0; r < 6; r++) {
            for (int c = 0; c < 6; c++) {
                int highlight = 0;

                if ((r == nameRow) && (c == nameColumn)) {
                    highlight = 9;
                }

                char ch = alphabet[(r * 6) + c];
                int keyX = 40 + c * 55;
                int keyY = 135 + r * 70;

                drawText((""   + ch), keyX, keyY, 0x1010 | highlight, 0);

                if ((r == nameRow) && (c == nameColumn)) {
                    drawText((""   + ch), keyX, keyY, 4113, 0);
                }

                graphics.setColor(13750481);
                graphics.drawRect(keyX - 27, keyY - 13, 55, 55);
            }
        }

        // Both values are -1 while the name is empty, matching the rule that confirming needs at
        // least one character.
        final int barH = (bannerText.length() > 0)?6:-1;
        final int barW = (bannerText.length() > 0)?407:-1;

        drawOptionLabels(barW, barH);
    }

    private static void updateConfirmChoice() {
        if (((null != pendingEvent) && (pendingEvent.tag < 201))) {
            optionIndex = pendingEvent.tag;
            pendingEvent = null;
        }

        if (checkKeyPressed(2565)) {
            optionIndex = (optionIndex + 1) % 2;
            playSoundIfEnabled(18);
        }

        if (checkKeyPressed(263184) || (null != pendingEvent && (pendingEvent.tag == 201) && actionPending)) {
            actionPending = false;
            pendingEvent = null;
            clearButtons();

            playSoundIfEnabled(24);

            // Bit 2 of saveData[394] marks a stored choice; the choice (0 or 1) goes to 382.
            saveData[394] |= 2;
            saveData[382] = (byte) optionIndex;

            if (!isLocked()) {
                saveProgress(true);
            }

            requestState(56);
        }

        if (checkKeyPressed(131072) || (actionPending && ((null != pendingEvent) && (pendingEvent.tag == 202)))) {
            actionPending = false;
            pendingEvent = null;
            clearButtons();
            requestState(54);
        }
    }

    private static void drawChoiceScreen() {
        drawHint(0);
        fillBox(116, 0, -1);

        for (int i = 0; i < 2; i++) {
            int x = 105 + i * 150;
            int alpha = 255;

            if (i != optionIndex) {
                alpha = 63;
            }

            // Alpha is restored to 255 so later draws of sprite 41 are opaque.
            sprites[41].alpha = alpha;
            drawLayer(41, i, x, 195);
            sprites[41].alpha = 255;
        }

        drawSlidingPanel();
        drawOptionLabels(407, 408);
    }

    private static void initDatePicker() {
        for (int i = 0; i < 3; i++) {
            addButton(60, 80 + i * 87, 240, 50, i, false);
        }

        addButton(0, 70, 50, 250, 205, false);
        addButton(310, 70, 50, 250, 206, false);
        addButton(0, 585, 70, 55, 201, false);
        addButton(290, 585, 70, 55, 202, false);

        showPanel(121, 0, 0);

        if (dateValues == null) {
            dateValues = new int[10];
            dateValues[0] = 0;
            dateValues[1] = 1;
            dateValues[2] = 46;
            dateValues[3] = 0;
            dateValues[4] = 1;
            dateValues[5] = 46;
            dateValues[6] = 1;
            dateValues[7] = 9;
            dateValues[8] = 8;
            dateValues[9] = 0;
        }

        // Bit 4 of saveData[394] marks a stored date; its ten digits are at 383 to 392.
        if ((saveData[394] & 4) == 4) {
            for (int i = 0; i < 10; i++) {
                dateValues[i] = (char) saveData[i + 383];
            }
        }

        // dateFields holds day, month and year at indexes 0, 1 and 2. The default digits give day
        // 1, month 1, year 1980.
        dateFields[0] = dateValues[3] * 10 + dateValues[4];
        dateFields[1] = dateValues[0] * 10 + dateValues[1];
        dateFields[2] = dateValues[6] * 1000 + dateValues[7] * 100 + dateValues[8] * 10 + dateValues[9];
        dateField = 0;
        actionPending = false;
    }

    private static void updateDatePicker() {
        if (((null != pendingEvent) && (pendingEvent.tag < 201))) {
            dateField = pendingEvent.tag;
            pendingEvent = null;
        }

        if (checkKeyPressed(8200)) {
            dateField = ((dateField + 1) % 3);
            playSoundIfEnabled(18);
        }

        if (checkKeyPressed(130)) {
            // Adding 2 steps back with wrap: field 0 goes to 2.
            dateField = ((dateField + 2) % 3);
            playSoundIfEnabled(18);
        }

        if ((checkKeyRepeat(516) || ((null != pendingEvent) && (pendingEvent.tag == 205)))) {
            pendingEvent = null;
            --dateFields[dateField];

            playSoundIfEnabled(18);
        }

        if ((checkKeyRepeat(2049) || ((null != pendingEvent) && (pendingEvent.tag == 206)))) {
            pendingEvent = null;
            ++dateFields[dateField];

            playSoundIfEnabled(18);
        }

        if ((checkKeyPressed(263184)) || ((null != pendingEvent) && (pendingEvent.tag == 201) && actionPending)) {
            actionPending = false;
            pendingEvent = null;

            if (isLocked()) {
                pausePlayback();
            }

            advanceProgress();
            playSoundIfEnabled(18);

            // 4 on the first confirmed date, 5 when one was already stored. The flag must be
            // tested before it is set below.
            menuState = 4;

            if ((saveData[394] & 4) == 4) {
                menuState = 5;
            }

            saveData[394] |= 4;

            for (int i = 0; i < 10; i++) {
                saveData[i + 383] = (byte) dateValues[i];
            }

            saveProgress(true);
            requestState(2);
        }

        if (checkKeyPressed(131072) || ((null != pendingEvent) && (pendingEvent.tag == 202))) {
            pendingEvent = null;
            requestState(55);
        }

        int day = dateFields[0];
        int month = dateFields[1];
        int year = dateFields[2];

        int currentYear = Calendar.getInstance(TimeZone.getDefault()).get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, hence + 1 to match the 1-based month.
        int currentMonth = Calendar.getInstance(TimeZone.getDefault()).get(Calendar.MONTH) + 1;
        int currentDay = Calendar.getInstance(TimeZone.getDefault()).get(Calendar.DAY_OF_MONTH);

        // Keep the date within the last 100 years and not later than today
        if (year < currentYear - 100) {
            year = currentYear - 100;
        }

        // The future-date check runs before month and day wrap. So in the current year, stepping
        // the month past 12 gives 13, which is later than any current month, and the date snaps to
        // today instead of wrapping to January. The wraps below only apply once the year is
        // settled.
        if ((year > currentYear)
                || ((year == currentYear) && (month > currentMonth))
                || ((year == currentYear) && (month == currentMonth) && (day > currentDay))) {
            year = currentYear;
            month = currentMonth;
            day = currentDay;
        }

        if (month > 12) {
            month = 1;
        }

        if (month < 1) {
            month = 12;
        }

        // The month is already wrapped into 1 to 12 here. Stepping below day 1 gives the last day
        // daysInMonth reports for it.
        int maxDay = daysInMonth(year, month);

        if (day > maxDay) {
            day = 1;
        }

        if (day < 1) {
            day = maxDay;
        }

        dateFields[0] = day;
        dateFields[1] = month;
        dateFields[2] = year;
        // Digits are written back in the layout initDatePicker reads: month in slots 0 and 1, day
        // in 3 and 4, year in 6 to 9. Slots 2 and 5 are not touched. Example: 7 March 1987 gives
        // 0,3 / 0,7 / 1,9,8,7.
        dateValues[3] = day / 10;
        dateValues[4] = day % 10;
        dateValues[0] = month / 10;
        dateValues[1] = month % 10;
        dateValues[6] = year / 1000;
        dateValues[7] = year % 1000 / 100;
        dateValues[8] = year % 100 / 10;
        dateValues[9] = year % 10;
    }

  /**
   * A century year is a leap year only when it divides by 400.
   */
  private static boolean isLeapYear(int year) {
    return (year % 400 == 0 || year % 4 == 0 && year % 100 != 0);
  }

  /**
   * Month is 1-based. Up to July odd months have 31 days, from August on even months do, so July
   * and August both get 31. February is then overridden.
   */
  private static int daysInMonth(int year, int month) {
    int days = month % 2 == 1 ? 31 : 30;
    if (month >= 8) {
      days = month % 2 == 0 ? 31 : 30;
    }

    if (month == 2) {
      if (isLeapYear(year)) {
        days = 29;
      } else {
        days = 28;
      }
    }

    return days;
  }

  /**
   * Light top and left edges with dark bottom and right edges give a raised look.
   */
  private static void drawSlotFrame(int x, int y, int width, int height, int color) {
    drawTiledImage(graphics, x, y, width, 52, color);
    graphics.setColor(0x00FFFFFF);
    graphics.drawLine(x, y, x + width, y);
    graphics.drawLine(x, y, x, y + 52);
    graphics.setColor(0);
    graphics.drawLine(x, y + 52, x + width, y + 52);
    graphics.drawLine(x + width, y, x + width, y + 52);
  }

  private static void drawOptionsMenu() {
    drawHint(0);
    fillBox(117, 0, -1);
    int labelWidth = 0;

    for (int row = 0; row < 3; row++) {
      labelWidth = Math.max(labelWidth, measureMaxWidth(strings[row + 1492], 0));
    }

    labelWidth += 8;
    int boxWidth = labelWidth + 40 + 135;
    // The subtraction binds before the shift, so the box is centred on the 360-wide screen. A
    // widest label of 100 gives labelWidth 108, boxWidth 283 and boxX 38.
    int boxX = 360 - boxWidth >> 1;
    int valueX = boxX + labelWidth + 40 + 67;

    for (int row = 0; row < 3; row++) {
      int rowY = 90 + row * 85;
      drawSlotFrame(boxX, rowY - 8, boxWidth, 52, 2130763743);
      if (dateField == row) {
        drawSlotFrame(boxX, rowY - 8, boxWidth, 52, 2130726735);
      }

      String value = Integer.toString(dateFields[row]);
      if (row == 1) {
        // the second field is shown by its name
        value = strings[84 + dateFields[1] - 1];
      }

      drawText(strings[row + 1492], boxX + 8, rowY + 4, 1, 0);
      drawText(value, valueX, rowY, 0x5010, 0);
      if (dateField == row) {
        int arrowY = 106 + row * 85;
        drawAnimSprite(58, 2, blinkTime, 45, arrowY);
        drawAnimSprite(58, 3, blinkTime, 318, arrowY);
      }
    }

    drawSlidingPanel();
    drawOptionLabels(407, 408);
  }

  private static void resetLevelMenu() {
    addButton(0, 585, 35, 55, 201, false);
    addButton(290, 585, 70, 55, 202, false);
    actionPending = false;
    hintState = 0;
    expectedVal = 0;
    // 125 plus an even offset always gives an odd id. updateLevelMenu also shows the next id,
    // randomLevel+1.
    randomLevel = 125 + (FixedMath.randomRange(0, 49) << 1);

    // Re-rolls so the same text is never picked twice in a row.
    while (lastRandomLevel == randomLevel) {
      randomLevel = 125 + (FixedMath.randomRange(0, 49) << 1);
    }

    lastRandomLevel = randomLevel;
    selectedOption = 0;
    showPanelText(122, 0, 0, 30, 60, 210, 240, 0, 8);
    blinkVisible = true;
  }

  private static void updateMainMenu2() {
    updateTextScroll();
    // Key 131072 or button 202 leaves the menu.
    if (checkKeyPressed(131072) || pendingEvent != null && pendingEvent.tag == 202 && actionPending) {
      actionPending = false;
      pendingEvent = null;
      requestPop();
    }

    if (checkKeyPressed(263184) || actionPending && hintState == helpMode || actionPending && pendingEvent != null && pendingEvent.tag != 202) {
      actionPending = false;
      needsLayout2 = true;
      pendingEvent = null;
      clearButtons();
      // Steps go 0, then helpMode, then gameMode, and the round starts on the step after gameMode.
      if (hintState == 0) {
        addButton(10, 335, 200, 41, 0, false);
        addButton(10, 400, 200, 41, 1, false);
        addButton(0, 60, 50, 180, 516, false);
        addButton(120, 60, 50, 180, 2049, false);
        actionPending = false;
        hintState = helpMode;
        showPanelText(randomLevel, 0, 0, 30, 60, 210, 240, 0, 8);
      } else if (hintState == gameMode) {
        nextState = -1;
        baseline = averageScore();
        initLevel2();
        advanceStage();
      } else if (hintState == helpMode) {
        addButton(0, 585, 35, 55, 201, false);
        hintState = gameMode;
        showPanelText(123, 0, 0, 30, 60, 210, 240, 0, 8);
      }
    }

    if (hintState == helpMode) {
      handleMenuNavigation();
      expectedVal = selectedOption;
    }

  }

  private static void updateLevelMenu() {
    updateTextScroll();
    if (checkKeyPressed(263184) || pendingEvent != null && pendingEvent.tag == 201) {
      pendingEvent = null;
      // Steps go 0, then menuStateLevel (shows randomLevel), then gameMode (shows randomLevel+1),
      // and then the game moves to state 59 or 67.
      if (hintState == 0) {
        hintState = menuStateLevel;
        showPanelText(randomLevel, 0, 0, 30, 60, 210, 240, 0, 8);
        return;
      }

      if (hintState == menuStateLevel) {
        hintState = gameMode;
        showPanelText(randomLevel + 1, 0, 0, 30, 60, 210, 240, 0, 8);
        return;
      }

      if (hintState == gameMode) {
        advanceProgress();
        if (collectPendingUnlocks() || saveData[327] == 5 && modeB == 0) {
          requestState(59);
          return;
        }

        requestState(67);
      }
    }

  }

  private static void initTrackView() {
    elapsedTicks = 0L;
    spriteGroup = new ObjectPool(15, 3, 0);

    for (int index = 0; index < 3; index++) {
      // x lands roughly between 151 and 601 and y between 33 and 65.
      spriteGroup.obtain((FixedMath.randomRange(0, 1800) >> 2) + 150 + 1, (FixedMath.randomRange(0, 64) >> 1) + 32 + 1, 0, 0);
      ((Actor)spriteGroup.active.elementAt(index)).setAnimationFrame(index % 4, index);
    }

    if (saveData[327] == 5 && modeB == 0) {
      cacheCount = 0;
      showPanel(1499, 0, 0);
    } else {
      showPanel(110, 0, 0);
      cacheCount = 1;
    }

    addButton(180, 340, 100, 200, 2049, false);
    addButton(10, 340, 100, 200, 516, false);
    addButton(0, 585, 35, 55, 201, false);
  }

  private static void updateTrackView() {
    ++elapsedTicks;
    if (cacheCount == 0) {
      updateTextScroll();
      // Input is ignored for the first 50 ticks. On the intro message, the key goes to message 110
      // when pendingCount is positive and otherwise leaves straight to state 67.
      if (elapsedTicks > 50L && checkKeyPressed(1040)) {
        if (pendingCount > 0) {
          elapsedTicks = 0L;
          showPanel(110, 0, 0);
          cacheCount = 1;
        } else {
          requestState(67);
        }
      } else {
        refreshPieces();
      }
    } else {
      // Waits 50 ticks for one pending item or 70 for more. Pieces keep animating until then, and
      // after the wait the view leaves only when not locked.
      if (pendingCount == 1 && elapsedTicks > 50L || pendingCount > 1 && elapsedTicks > 70L) {
        if (checkKeyPressed(1040) || pendingEvent != null && pendingEvent.tag == 201) {
          pendingEvent = null;
          if (!isLocked()) {
            requestState(67);
            return;
          }
        }

        return;
      }

      refreshPieces();
    }

  }

  /**
   * Tables below 5 hold 2 ints per record, the rest hold 3. The value is matched against each
   * record's second int, and -1 is returned when no record matches.
   */
  private static int findSlotIndex2(int table, int value) {
    int stride = table < 5 ? 2 : 3;
    int count = menuTable[table].length / stride;

    for (int slot = 0; slot < count; slot++) {
      if (menuTable[table][slot * stride + 1] == value) {
        return slot;
      }
    }

    return -1;
  }

  private static void drawSelectedSlot() {
    int useSlot = gameMode2 != 2 && (gameMode2 != 1 || modeB != 1) ? 0 : 1;
    if (useSlot != 0) {
      showPanelText(findSlotIndex2(5, currentLevel) + 364, 0, 0, 30, 250, 210, 195, 4096, 7);
    } else {
      showPanelText(currentLevel + 334, 0, 0, 30, 250, 210, 195, 4096, 7);
    }

  }

  /**
   * Unknown mode combinations give -1.
   */
  private static int countDown() {
    if (gameMode2 == 2) {
      return 11;
    } else if (gameMode2 == 3) {
      return 12;
    } else if (gameMode2 == 0) {
      return 6 + colorIndex3;
    } else if (gameMode2 == 1) {
      if (modeB == 1) {
        return 11;
      } else if (modeB == 2) {
        return 12;
      } else {
        return modeB == 0 ? 6 + colorIndex3 : -1;
      }
    } else {
      return -1;
    }
  }

  private static void confirmCarChoice() {
    if (checkKeyPressed(1040)) {
      // selectionStates holds pairs; the state sits at the even index.
      requestState(pairTable[currentLevel << 1]);
      startStage2();
      cameraOffset = -300;
      carLaunched = true;
      clearButtons();
    }
  }

  private static void drawInfoPanel() {
    int color = highlightColor;
    (new StringBuffer()).append("|").append(color + 0).toString();
    sprites[51].setPalette(color);
    drawLayer(51, 0, 54, 54);
    drawLayer(49, color + 7, 54, 18);
    drawText(strings[0 + currentLevel], 105, 54, 20480 + (color + 0), 0);
    drawSlidingPanel();
  }

  private static void confirmStart() {
    if (checkKeyPressed(1040)) {
      cursorFrame = 4;
      requestState(0);
    }
  }

  private static void drawCarIcons() {
    int[] order = isLocked() ? lockedSlots : laneOrder;
    sprites[42].setPalette(0);

    // Draws connectors only up to the selected icon; the loop stops there.
    for (int index = 0; index < 5; index++) {
      int rise = index * 30;
      if (index > 0) {
        int x = 36 + index * 72 - 36;
        int y = 380 - rise + 15;
        if (order[index] == colorIndex3) {
          drawAnimSprite(42, 0, stateFrames[stackTop], x, y);
        } else {
          drawLayer(42, 7, x, y);
        }
      }

      if (order[index] == colorIndex3) {
        break;
      }
    }

    for (int index = 0; index < 5; index++) {
      int rise = index * 30;
      // pulsing zoom for the selected icon
      int pulse = 3584 + FixedMath.longToFixed(FixedMath.sinFixed(stateFrames[stackTop] * 174762 / 2) << 9);
      if (order[index] == colorIndex3) {
        sprites[42].setScale(pulse, pulse);
      }

      drawLayer(42, 0 + order[index], 36 + index * 72, 380 - rise);
      sprites[42].setScale(4096, 4096);
      if (order[index] == colorIndex3) {
        int anchor = 0x5010 | colorIndex3;
        drawText(strings[63 + colorIndex3], 180, 90, anchor, 0);
        // Icons drawn after the selected one use palette 1.
        sprites[42].setPalette(1);
      }
    }

  }

  private static void loadTrack(int baseTrack) {
    int track;
    // Tries baseTrack first and re-rolls only while the pick equals the current track, so the same
    // track never loads twice in a row.
    for (track = baseTrack; track == currentTrack; track = FixedMath.randomRange(0, 8) + baseTrack) {
    }

    byte[] data = soundBanks[track];
    currentTrack = track;
    // Holds 32 lines: the 4 border lines plus at most 28 inner walls.
    trackLines = new int[32][4];
    trackLineCount = 0;
    int pos = 0;
    byte columns = data[pos++];
    byte rows = data[pos++];
    int half = columns >> 1;
    int left = -half * 36;
    int right = half * 36;
    int top = -half * 36;
    int bottom = half * 36;
    // outer border
    trackLines[0] = new int[]{left, top, right, top};
    trackLines[1] = new int[]{left, top, left, bottom};
    trackLines[2] = new int[]{left, bottom, right, bottom};
    trackLines[3] = new int[]{right, top, right, bottom};
    trackLineCount = 4;

    // inner walls: '+' both, '-' horizontal, '|' vertical
    for (int row = 0; row < rows; row++) {
      for (int column = 0; column < columns; column++) {
        char cell = (char)data[pos++];
        int horizontal = 0;
        int vertical = 0;
        if (cell == '+') {
          horizontal = 1;
          vertical = 1;
        }

        if (cell == '-') {
          horizontal = 1;
        }

        if (cell == '|') {
          vertical = 1;
        }

        // Walls on the outermost rows and columns would lie on the border lines already added, so
        // they are dropped.
        if (row == 0 || row == rows - 1) {
          horizontal = 0;
        }

        if (column == 0 || column == columns - 1) {
          vertical = 0;
        }

        if (horizontal != 0) {
          int x = (column - half) * 36;
          int y = (row - half) * 36;
          trackLines[trackLineCount++] = new int[]{x, y, x + 36, y};
        }

        if (vertical != 0) {
          int x = (column - half) * 36;
          int y = (row - half) * 36;
          trackLines[trackLineCount++] = new int[]{x, y, x, y + 36};
        }
      }
    }

    // The +18 puts the car and finish at cell centres.
    carX = (data[pos++] - half) * 36 + 18;
    carY = (data[pos++] - half) * 36 + 18;
    finishX = (data[pos++] - half) * 36 + 18;
    finishY = (data[pos] - half) * 36 + 18;
    phase = 0;
    findTrackExit();
    carY = clampedY;
    // Up to three random quarter turns, except on level 37. The loop after it keeps turning, at
    // most 5 times, while the car starts on the finish.
    int turns = FixedMath.randomRange(0, 3);
    if (level != 37) {
      for (int turn = 0; turn < turns; turn++) {
        turnDirection = 1;
        rotateTrack();
        findTrackExit();
        carY = clampedY;
      }

      for (int turn = 0; carY == finishY && carX == finishX && turn < 5; turn++) {
        turnDirection = 1;
        rotateTrack();
        findTrackExit();
        carY = clampedY;
      }
    }

    tiltOffset = 0;
    turnDirection = 0;
    phaseStartTime = 0L;
  }

  private static void rotateTrack() {
    for (int line = 0; line < trackLineCount; line++) {
      int x;
      int y;
      if (turnDirection == 1) {
        x = trackLines[line][0];
        y = trackLines[line][1];
        trackLines[line][0] = -y;
        trackLines[line][1] = x;
        x = trackLines[line][2];
        y = trackLines[line][3];
        trackLines[line][2] = -y;
        trackLines[line][3] = x;
      }

      if (turnDirection == -1) {
        x = trackLines[line][0];
        y = trackLines[line][1];
        trackLines[line][0] = y;
        trackLines[line][1] = -x;
        x = trackLines[line][2];
        y = trackLines[line][3];
        trackLines[line][2] = y;
        trackLines[line][3] = -x;
      }
    }

    int oldCarX = carX;
    int oldFinishX = finishX;
    if (turnDirection == 1) {
      carX = -carY;
      carY = oldCarX;
      finishX = -finishY;
      finishY = oldFinishX;
    }

    if (turnDirection == -1) {
      carX = carY;
      carY = -oldCarX;
      finishX = finishY;
      finishY = -oldFinishX;
    }

    tiltOffset = 0;
  }

  private static void findTrackExit() {
    clampedY = Integer.MAX_VALUE;

    for (int line = 0; line < trackLineCount; line++) {
      if (trackLines[line][1] == trackLines[line][3] && trackLines[line][1] > carY && trackLines[line][1] < clampedY && FixedMath.inRange(carX, trackLines[line][0], trackLines[line][2])) {
        clampedY = trackLines[line][1];
      }
    }

    clampedY -= 18;
    int cells = clampedY / 18;
    clampedY = cells * 18;
    carVelocity = 0;
  }

  private static void updateCarPhysics() {
    if (needsLayout2) {
      showTrackButtons();
    }

    if (needsReload) {
      prepareRound();
      loadTrack(level);
      showTrackButtons();
      needsReload = false;
    }

    if (phase == 0) {
      // Key 516 or button 205 turns one way, and key 2049 or button 206 turns the other way.
      if (checkKeyPressed(516) || pendingEvent != null && pendingEvent.tag == 205) {
        actionPending = false;
        pendingEvent = null;
        turnDirection = -1;
        phase = 1;
        startStage2Helper();
        resetStateCount();
      }

      if (checkKeyPressed(2049) || pendingEvent != null && pendingEvent.tag == 206) {
        actionPending = false;
        pendingEvent = null;
        turnDirection = 1;
        phase = 1;
        startStage2Helper();
        resetStateCount();
      }
    }

    if (phase == 1) {
      // Tilt grows linearly with the frame and reaches ±524288 at frame 4. Only then is the maze
      // actually rotated and the new floor found.
      int frame = stateFrames[stackTop];
      tiltOffset = turnDirection * 524288 * frame / 4;
      if (frame == 4) {
        rotateTrack();
        findTrackExit();
        phase = 2;
      }
    }

    if (phase == 2) {
      // Recorded before moving, so boostFlag is set only on the tick the car crosses onto the
      // floor from above.
      boolean wasAbove = carY < clampedY;
      carVelocity += 5;
      // Taken before the move, so the finish is reached only when the car passes through its y in
      // the same column during this tick.
      boolean aboveFinish = carY <= finishY;
      carY += carVelocity;
      if (carVelocity > 0 && carY >= clampedY) {
        if (wasAbove) {
          boostFlag = true;
        }

        startStage2Helper();
        resetStateCount();
        carY = clampedY;
        // Bounces back with a quarter of the speed; the shift floors toward negative infinity.
        // Speed 10 gives -3, and speed 3 gives -1, which stops the car.
        carVelocity = -carVelocity >> 2;
        if (Math.abs(carVelocity) <= 1) {
          phase = 0;
        }
      }

      if (carX == finishX && carY >= finishY && aboveFinish) {
        carY = finishY;
        phase = 3;
        startStage2Helper();
        resetStateCount();
      }
    }

    updateTimer();
    if (phase == 3 && stateFrames[stackTop] >= 12) {
      result = 1;
      queueState(11);
    }

    if (checkTimeout()) {
      queueState(12);
    }

  }

  private static void drawTrack() {
    graphics.setColor(627697);
    int[] point = new int[2];

    for (int line = 0; line < trackLineCount; line++) {
      int x1 = trackLines[line][0];
      int y1 = trackLines[line][1];
      if (tiltOffset != 0) {
        FixedMath.rotate(x1, y1, tiltOffset, point);
        x1 = point[0];
        y1 = point[1];
      }

      int x2 = trackLines[line][2];
      int y2 = trackLines[line][3];
      if (tiltOffset != 0) {
        FixedMath.rotate(x2, y2, tiltOffset, point);
        x2 = point[0];
        y2 = point[1];
      }

      // Walls are 3 pixels thick, widened across their stored direction. The test uses the
      // unrotated coordinates, so the widening stays the same while the maze tilts.
      if (trackLines[line][0] == trackLines[line][2]) {
        for (int offset = -1; offset <= 1; offset++) {
          graphics.drawLine(x1 + 180 + offset, y1 + 335, x2 + 180 + offset, y2 + 335);
        }
      }

      if (trackLines[line][1] == trackLines[line][3]) {
        for (int offset = -1; offset <= 1; offset++) {
          graphics.drawLine(x1 + 180, y1 + 335 + offset, x2 + 180, y2 + 335 + offset);
        }
      }
    }

    int finishScreenX = finishX;
    int finishScreenY = finishY;
    if (tiltOffset != 0) {
      FixedMath.rotate(finishScreenX, finishScreenY, tiltOffset, point);
      finishScreenX = point[0];
      finishScreenY = point[1];
    }

    // World origin maps to screen point (180, 335).
    finishScreenX += 180;
    finishScreenY += 335;
    drawLayer(61, 0, finishScreenX, finishScreenY);
    int carScreenX = carX;
    int carScreenY = carY;
    if (tiltOffset != 0) {
      FixedMath.rotate(carScreenX, carScreenY, tiltOffset, point);
      carScreenX = point[0];
      carScreenY = point[1];
    }

    carScreenX += 180;
    carScreenY += 335;
    if (phase == 3) {
      int frame = 9 + stateFrames[stackTop];
      if (frame >= 14) {
        frame = 14;
      }

      drawLayer(61, frame, carScreenX, carScreenY);
    } else if (boostFlag) {
      // Landing frames run 2 to 6, and boostFlag clears on the last one.
      int frame = 2 + stateFrames[stackTop];
      if (frame >= 6) {
        frame = 6;
        boostFlag = false;
      }

      drawLayer(61, frame, carScreenX, carScreenY);
    } else {
      drawLayer(61, 1, carScreenX, carScreenY);
    }

  }

  private static void showTrackButtons() {
    needsLayout2 = false;
    addButton(0, 465, 70, 78, 205, false);
    addButton(290, 465, 70, 78, 206, false);
    addButton(0, 585, 70, 55, 201, false);
  }

  /**
   * bounceTable[level] holds: 0 count, 1 speed range, 2 min height, 3 max height, 4 gravity.
   */
  private static void buildBalls() {
    balls = new int[bounceTable[level][0]][9];
    ballPaths = new int[bounceTable[level][0]][];
    // The second mode is possible only from level 25 on.
    if (level >= 25) {
      modeIndex = FixedMath.randomRange(0, 1);
    } else {
      modeIndex = 0;
    }

    int maxHeight = bounceTable[level][3];
    int minHeight = bounceTable[level][2];
    int speedRange = bounceTable[level][1];
    int gravity = bounceTable[level][4];
    int count = bounceTable[level][0];
    int topHeight = maxHeight;
    // Raises the top so there are more height slots than balls. The re-roll loop below then
    // always finds a free slot for each of the count-1 other balls.
    if (maxHeight < minHeight + count + 1) {
      topHeight = minHeight + count + 1;
    }

    int[] launchSpeeds = new int[count];
    int[] usedHeights = new int[topHeight + 2 - minHeight];
    int highest = FixedMath.randomRange(0, count - 1);

    for (int index = 0; index < count; index++) {
      if (highest == index) {
        if (modeIndex == 0) {
          // The chosen ball gets topHeight+2, above any slot height the others can get. In
          // mode 1 it is negated, so it gets the smallest value instead.
          launchSpeeds[index] = topHeight + 2;
        } else {
          launchSpeeds[index] = topHeight + 2;
          launchSpeeds[index] = -launchSpeeds[index];
        }

        launchSpeeds[index] = FixedMath.toFixed(195 + launchSpeeds[index]);
      } else {
        int slot;
        do {
          slot = FixedMath.randomRange(0, usedHeights.length - 3);
        } while (usedHeights[slot] == 1);

        usedHeights[slot] = 1;
        launchSpeeds[index] = minHeight + slot;
        if (FixedMath.randomRange(0, 100) > 50) {
          launchSpeeds[index] = -launchSpeeds[index];
        }

        launchSpeeds[index] = FixedMath.toFixed(195 + launchSpeeds[index]);
      }
    }

    for (int index = 0; index < launchSpeeds.length; index++) {
      System.out.print((new StringBuffer()).append(FixedMath.toPixelsCeil(launchSpeeds[index])).append(",").toString());
    }

    System.out.println("");
    // Each ball takes a different one of 9 lanes. The re-roll loop only ends while a free lane
    // remains, so count must be at most 9.
    int[] usedLanes = new int[9];

    for (int index = 0; index < count; index++) {
      balls[index][0] = FixedMath.toFixed(FixedMath.randomRange(34, 326));
      balls[index][2] = FixedMath.randomRange(0, 100) < 50 ? 0 : 1;
      balls[index][3] = index;
      balls[index][5] = FixedMath.toFixed(FixedMath.randomRange(-speedRange << 1, speedRange + 1)) / 16;
      balls[index][6] = 0;

      do {
        balls[index][8] = FixedMath.randomRange(0, 8);
      } while (usedLanes[balls[index][8]] == 1);

      usedLanes[balls[index][8]] = 1;
    }

    answerBall = 0;
    int bestY = 500;
    if (modeIndex == 1) {
      bestY = -100;
    }

    for (int index = 0; index < count; index++) {
      int[] path = new int[300];
      int steps = 0;
      int y = 775;
      if (balls[index][2] == 0) {
        y -= 34;
      } else {
        y -= 28;
      }

      // Steps the ball upward while its speed stays positive; gravity lowers the speed each
      // step. The last step, taken once the speed is no longer positive, is dropped from the
      // stored path.
      do {
        path[steps] = y;
        launchSpeeds[index] -= FixedMath.toFixed(gravity) / 16;
        y -= FixedMath.toPixelsCeil(launchSpeeds[index] / 16);
        ++steps;
      } while (launchSpeeds[index] > 0);

      ballPaths[index] = new int[steps - 1];
      System.arraycopy(path, 0, ballPaths[index], 0, steps - 1);
      int endY = ballPaths[index][steps - 2] - (balls[index][2] == 0 ? 34 : 28);
      // Mode 0 picks the ball whose path ends highest (smallest y); mode 1 picks the lowest
      // one.
      if (modeIndex == 0) {
        if (endY < bestY) {
          bestY = endY;
          answerBall = index;
        }
      } else if (endY > bestY) {
        bestY = endY;
        answerBall = index;
      }
    }

    // Stored 1-based.
    ++answerBall;

    for (int index = 0; index < count; index++) {
      balls[index][4] = FixedMath.randomRange(0, ballPaths[index].length - 1);
      balls[index][1] = FixedMath.randomRange(0, 100) < 50 ? -1 : 1;
    }

    phaseStartTime = 0L;
    fadeTicks = 0;
    typedNumber = -1;
  }

  private static void updateGameState2()
  {
    if (needsLayout2)
      initLevelMenu();
    if (needsReload)
    {
      prepareRound();
      buildBalls();
      initLevelMenu();
      needsReload = false;
    }
    updateTimer();
    updateTimeLeft();
    // Touch ids below 201 are keypad zones from initLevelMenu; the same value lights that key
    // through alertTimer.
    if ((pendingEvent != null) && (pendingEvent.tag < 201))
    {
      alertTimer = typedNumber = pendingEvent.tag;
      pendingEvent = null;
    }
    // A key counts only if some ball shows that number (field 8 plus 1); otherwise the number
    // stays -1.
    if ((result == 0) && (typedNumber < 0))
      if ((typedNumber = getPressedKeyIndex()) > 0)
      {
        boolean found = false;
        for (int i = 0; i < balls.length; i++)
          if (balls[i][8] + 1 == typedNumber)
          {
            found = true;
            break;
          }
        if (!found)
          typedNumber = -1;
      }
      else
      {
        typedNumber = -1;
      }
    // answerBall is 1-based. A wrong pick gets state 3 and the answer ball always gets
    // state 2, so both stay visible while the rest fade.
    if (typedNumber > 0 && fadeTicks == 0)
    {
      fadeTicks = 100;
      if (typedNumber != balls[(answerBall - 1)][8] + 1)
      {
        for (int i = 0; i < balls.length; i++)
        {
          if (balls[i][8] + 1 != typedNumber)
            continue;
          balls[i][6] = 3;
          balls[i][7] = 0;
          break;
        }
      }
      balls[(answerBall - 1)][6] = 2;
      balls[(answerBall - 1)][7] = 0;
    }
    // Balls in states 2, 3 or 8, or removed, are skipped, and every tenth pass the first other
    // ball starts its fade (state 8). Once none is left, fadeTicks becomes -1, which decides
    // the result below.
    if (fadeTicks > 0)
    {
      for (int i = 0; i < balls.length; i++)
      {
        if (balls[i][6] == 2 || balls[i][6] == 3 || balls[i][6] == 8 || balls[i][6] < 0)
        {
          if (i != balls.length - 1)
            continue;
          fadeTicks = -1; continue;
        }
        if ((fadeTicks - 100) % 10 == 0)
        {
          balls[i][6] = 8;
          balls[i][7] = 0;
        }
        if (i != balls.length - 1 || balls[i][6] != 8)
          break;
        fadeTicks = -1;
      }

      if (fadeTicks > 0)
        fadeTicks += 1;
    }
    if (fadeTicks < 0)
    {
      if (typedNumber == balls[(answerBall - 1)][8] + 1)
      {
        result = 1;

        queueState(11);
      }
      else
      {
        result = -1;
        queueState(11);
      }
    }
    if (checkTimeout())
      queueState(12);
  }

  private static void paintLevelMenu()
  {
    drawLevelBanner();
    sprites[36].setAlpha(70);

    if (modeIndex == 0)
      sprites[36].paintFrame(graphics, 37, 180, 320, Sprite.x[2]);
    else
      sprites[36].paintFrame(graphics, 38, 180, 320, Sprite.x[2]);
    sprites[36].setAlpha(255);

    drawTiledRegion(graphPoints, 0, 765, 360, 30);
    if (active)
    {
      for (int l = 0; l < digitChars.length; l++)
      {
        int digitColor = 5;
        if (l == alertTimer - 1)
          digitColor = 9;
        // 100 means no key is lit.
        if (alertTimer == 100)
          digitColor = 5;
        char digit = digitChars[l];

        // Five keys per row; keys 5 to 9 move down one cell plus 5 and back five cells. With
        // cellSize2 = 10 a cell is 60 wide, so key 6 sits at x 72. initLevelMenu must use the same
        // geometry for its touch zones.
        int px = 12 + l * (cellSize2 + 30) * 3 / 2;
        int py = 440 + baseY3;
        if (l > 4)
        {
          py += (cellSize2 + 30) * 3 / 2 + 5;
          px -= 5 * (cellSize2 + 30) * 3 / 2;
        }

        drawPanelRect(px, py, (cellSize2 + 28) * 3 / 2, (cellSize2 + 28) * 3 / 2);
        drawText(new StringBuffer().append("").append(digit).toString(), px + (cellSize2 + 28) * 3 / 2 / 2, py + (cellSize2 + 20) * 3 / 2 / 2, 4112 | digitColor, 0);
      }

      for (int i = 0; i < balls.length; i++)
      {
        if (balls[i][6] >= 0)
        {
          // Balls move while painting, so their speed follows the paint rate. x is fixed-point
          // and bounces between 34 and 326.
          balls[i][0] += balls[i][5];

          if (balls[i][0] <= FixedMath.toFixed(34))
          {
            balls[i][0] = FixedMath.toFixed(34);

            balls[i][5] = (-balls[i][5]);
          }
          if (balls[i][0] >= FixedMath.toFixed(326))
          {
            balls[i][0] = FixedMath.toFixed(326);

            balls[i][5] = (-balls[i][5]);
          }

          int px = FixedMath.toPixelsCeil(balls[i][0]);

          int py = ballPaths[i][balls[i][4]] / 2;
          balls[i][4] += balls[i][1];

          // The path index ping-pongs: below 0 it resumes at 1, past the end at length - 2, so
          // each path needs at least two entries.
          if (balls[i][4] < 0)
          {
            balls[i][1] = (-balls[i][1]);

            balls[i][4] = 1;
          }

          if (balls[i][4] >= ballPaths[i].length)
          {
            balls[i][1] = (-balls[i][1]);

            balls[i][4] = (ballPaths[i].length - 2);
          }

          int anim = balls[i][6];
          int txtIdx = 10 + balls[i][8];
          // Field 2 set to 1 switches states 0 to 3 to the alternate animation (+4) and label
          // frame (+9).
          if ((balls[i][2] == 1) && (balls[i][6] <= 3))
          {
            anim += 4;

            txtIdx += 9;
          }

          int py2 = sprites[36].frameAt(anim, balls[i][7]);
          sprites[36].setAlpha(255);
          graphics.setClip(0, 0, 360, 640);
          sprites[36].draw(graphics, anim, py2, px, py, Sprite.x[0]);
          if (balls[i][6] != 8)
            sprites[36].paintFrame(graphics, txtIdx, px, py, Sprite.x[0]);
          sprites[36].setAlpha(30);
          graphics.setClip(0, 775, 360, 70);

          graphics.setClip(0, 0, 360, 640);
          balls[i][7] = ((balls[i][7] + 1) % sprites[36].frameCount(anim));
          if (balls[i][6] <= 1)
          {
            // Reaching path index 1 while moving forward starts state 1 and its sound; after frame
            // 8 the ball returns to idle state 0.
            if ((balls[i][4] == 1) && (balls[i][1] == 1))
            {
              balls[i][6] = 1;
              balls[i][7] = 0;

              if (!isMusicPlaying())
              {
                playSoundIfEnabled(39);
              }
            }
            if ((balls[i][7] == 8) && (balls[i][6] == 1))
            {
              balls[i][7] = 0;
              balls[i][6] = 0;
            }
          }

          // After the fade's last frame the ball is set to -1 and is no longer moved or drawn.
          if ((balls[i][6] == 8) && (balls[i][7] == sprites[36].frameCount(8) - 1))
            balls[i][6] = -1;
        }
      }
      if (result == -1)
        drawText(new StringBuffer().append(strings[524]).append(balls[(answerBall - 1)][8] + 1).toString(), 180, 404, 4121, 0);

      if (modeIndex == 0)
        drawMessageBox(strings[551], 67, false);
      else
        drawMessageBox(strings[552], 67, false);
    }
    drawSelectionLabel();

    drawTimerHud(-1, -1);
  }

  private static void initLevelMenu()
  {
    int n = 1;
    for (int i = 0; i < digitChars.length; i++)
    {
      // Zone ids run 1 to 9, and the tenth key gets id 0.
      if (n == 10)
        n = 0;
      int px = 12 + i * (cellSize2 + 30) * 3 / 2;
      int py = 440 + baseY3;
      if (i > 4)
      {
        py += (cellSize2 + 30) * 3 / 2 + 5;
        px -= 5 * (cellSize2 + 30) * 3 / 2;
      }

      addButton(px, py, (cellSize2 + 28) * 3 / 2, (cellSize2 + 28) * 3 / 2, n, false);

      n++;
    }

    // Zone 201 lies outside the digit ids, so the < 201 checks ignore it.
    addButton(0, 585, 70, 55, 201, false);

    needsLayout2 = false;
    alertTimer = 100;
  }

  private static void drawPanels()
  {
    addButton(10, 127, 138, 302, 0, false);
    addButton(214, 127, 138, 302, 1, false);
  }

  /**
   * Counts greedy steps: each step takes the largest piece value not above what is left.
   * fillPieces makes the same choices, so true here means at most 10 slots, which is the 60 ints
   * each piece array holds.
   */
  private static boolean fitsInTenSteps(int total)
  {
    int i = 0; int v = 0;
    do
    {
      v = 0;
      for (int k = 0; k < pieceValues.length; k++)
      {
        if ((v >= pieceValues[k]) || (pieceValues[k] > total))
          continue;
        v = pieceValues[k];
      }
      i++;
    }

    while ((total -= v) > 0);

    return i <= 10;
  }

  /**
   * Same greedy pass as fitsInTenSteps. It stores each chosen value's index as a slot type and
   * returns the slot count.
   */
  private static int fillPieces(int total, int[] dest, boolean fromRight)
  {
    int i = 0; int v = 0; int idx = 0;
    do
    {
      v = 0; idx = 0;
      for (int k = 0; k < pieceValues.length; k++)
      {
        if ((v >= pieceValues[k]) || (pieceValues[k] > total))
          continue;
        v = pieceValues[k];
        idx = k;
      }
      i = setPieceSlot(dest, i, idx, fromRight);
    }

    while ((total -= v) > 0);

    return i;
  }

  // Each piece takes 6 ints: type, x, y, x speed, y speed, paired slot (-1 if none).
  private static int setPieceSlot(int[] data, int i, int idx, boolean fromRight)
  {
    int off = i * 6;
    data[off] = idx;
    // Two columns per side: even slots at 48 or 252, odd slots at 111 or 315. Rows are 57 apart,
    // so slot 3 sits at x 111 or 315, y 222.
    data[off + 1] = (fromRight ? i % 2 == 0 ? 252 : 315 : i % 2 == 0 ? 48 : 111);
    data[(off + 2)] = (165 + i / 2 * 57);
    // The x speed at off + 3 is not set here. On the arrays allocated in initLevelData it stays 0
    // until a bounce in animatePieces sets it.
    data[(off + 4)] = 4;
    data[(off + 5)] = -1;
    return i + 1;
  }

  /**
   * Swaps the types of random slot pairs before play and marks used slots with 1. The marks stay
   * at 1 until assignRandomPairs resets them, before the field is read as an index. With a count
   * below 2 no pair is drawn, so % count never sees zero.
   */
  private static void shufflePairs(int[] data, int count)
  {
    int pairs = count / 2;
    for (int p = 0; p < pairs; p++)
    {
      int a = FixedMath.randomRange(0, 100) % count;
      while (data[(a * 6 + 5)] != -1)
        a = (a + 1) % count;
      int b = FixedMath.randomRange(0, 100) % count;
      while (data[(b * 6 + 5)] != -1)
        b = (b + 1) % count;
      int tmp = data[(a * 6)];
      data[(a * 6)] = data[(b * 6)];
      data[(b * 6)] = tmp;
      data[(a * 6 + 5)] = 1;
      data[(b * 6 + 5)] = 1;
    }
  }

  /**
   * Links distinct slots two by two, so a slot's field 5 holds its partner's index. With an odd
   * count, one slot stays at -1. Before pair p at most 2p slots are taken, so both probing loops
   * always find a free slot.
   */
  private static void assignRandomPairs(int[] data, int count)
  {
    for (int i = 0; i < count; i++)
      data[(i * 6 + 5)] = -1;
    int pairs = count / 2;
    for (int p = 0; p < pairs; p++)
    {
      int a = FixedMath.randomRange(0, 100) % count;
      while (data[(a * 6 + 5)] != -1)
        a = (a + 1) % count;
      int b = FixedMath.randomRange(0, 100) % count;
      while ((data[(b * 6 + 5)] != -1) || (b == a))
        b = (b + 1) % count;
      data[(a * 6 + 5)] = b;
      data[(b * 6 + 5)] = a;
    }
  }

  /**
   * Clearing both links right after the swap makes each pair swap once. Without it, the partner's
   * turn in this loop would swap the two types back.
   */
  private static void applyPairSwaps(int[] data, int count)
  {
    for (int i = 0; i < count; i++)
    {
      int pair = data[(i * 6 + 5)];
      if (pair == -1)
        continue;
      int tmp = data[(i * 6)];
      data[(i * 6)] = data[(pair * 6)];
      data[(pair * 6)] = tmp;
      data[(i * 6 + 5)] = -1;
      data[(pair * 6 + 5)] = -1;
    }
  }

  /**
   * Only slots present on entry are visited (end), so appended slots are never split again. Each
   * branch's guard keeps the count at most 10 after appending. For example, case 25 with count 7
   * passes count + 2 < 10 and ends at exactly 10.
   */
  private static int splitPieceTypes(int[] data, int count, boolean fromRight)
  {
    int end = count;
    for (int i = 0; i < end; i++)
    {
      int off = i * 6;
      int type = pieceValues[data[off]];
      switch (type)
      {
      case 500:
        if (count + 6 < 10)
        {
          data[off] = 1;
          for (int k = 0; k < 3; k++)
            count = setPieceSlot(data, count, 1, fromRight);
          for (int k = 0; k < 2; k++)
            count = setPieceSlot(data, count, 2, fromRight);
        }
        else if (count + 5 < 10)
        {
          data[off] = 1;
          for (int k = 0; k < 4; k++)
            count = setPieceSlot(data, count, 1, fromRight);
        }
        break;
      case 100:
        if (count + 5 < 10)
        {
          data[off] = 2;
          count = setPieceSlot(data, count, 3, fromRight);
          count = setPieceSlot(data, count, 4, fromRight);
          count = setPieceSlot(data, count, 4, fromRight);
          count = setPieceSlot(data, count, 5, fromRight);
        }
        else if (count + 3 < 10)
        {
          data[off] = 2;
          count = setPieceSlot(data, count, 3, fromRight);
          count = setPieceSlot(data, count, 3, fromRight);
        }
        else if (count + 2 < 10)
        {
          data[off] = 2;
          count = setPieceSlot(data, count, 2, fromRight);
        }
        break;
      case 50:
        if (count + 5 < 10)
        {
          data[off] = 4;
          for (int k = 0; k < 4; k++)
            count = setPieceSlot(data, count, 4, fromRight);
        }
        else if (count + 3 < 10)
        {
          data[off] = 3;
          count = setPieceSlot(data, count, 4, fromRight);
          count = setPieceSlot(data, count, 4, fromRight);
          count = setPieceSlot(data, count, 5, fromRight);
        }
        else if (count + 2 < 10)
        {
          data[off] = 3;
          count = setPieceSlot(data, count, 3, fromRight);
        }
        break;
      case 25:
        if (count + 5 < 10)
        {
          data[off] = 5;
          for (int k = 0; k < 4; k++)
            count = setPieceSlot(data, count, 5, fromRight);
        }
        else if (count + 2 < 10)
        {
          data[off] = 4;
          for (int k = 0; k < 3; k++)
            count = setPieceSlot(data, count, 5, fromRight);
        }
        else if (count + 3 < 10)
        {
          data[off] = 4;
          count = setPieceSlot(data, count, 4, fromRight);
          count = setPieceSlot(data, count, 5, fromRight);
        }
        break;
      case 10:
        if (count + 6 < 10)
        {
          data[off] = 5;
          for (int k = 0; k < 5; k++)
            count = setPieceSlot(data, count, 6, fromRight);
        }
        else if (count + 2 < 10)
        {
          data[off] = 5;
          count = setPieceSlot(data, count, 5, fromRight);
        }
        break;
      case 5:
        if (count + 5 < 10)
        {
          data[off] = 6;
          for (int k = 0; k < 4; k++)
            count = setPieceSlot(data, count, 6, fromRight);
        }
        break;
      }

    }

    return count;
  }

  private static void initLevelData()
  {
    // Level row: [0] minimum total, [1] spread, [2] split one side, [3] pre-shuffle, [4] and [5]
    // left and right timers in seconds.
    int[] lv = ((int[][])resources[27])[level];
    int min = lv[0];
    int max = min + lv[1];
    leftPieces = new int[60];
    rightPieces = new int[60];

    int total = FixedMath.randomRange(min, max);
    // Both totals must fit in at most 10 pieces and must differ; random draws repeat until they
    // do.
    while (!fitsInTenSteps(total))
      total = FixedMath.randomRange(min, max);
    int total2 = total;
    while ((total2 == total) || (!fitsInTenSteps(total2)))
      total2 = FixedMath.randomRange(min, max);
    leftCount = fillPieces(total, leftPieces, false);
    rightCount = fillPieces(total2, rightPieces, true);

    boolean splitLeft = lv[2] > 0;
    if (splitLeft)
    {
      boolean isLeft = FixedMath.randomRange(0, 100) < 50;
      if (isLeft)
        leftCount = splitPieceTypes(leftPieces, leftCount, false);
      else
        rightCount = splitPieceTypes(rightPieces, rightCount, true);
    }

    boolean swap = lv[3] > 0;
    if (swap)
    {
      shufflePairs(leftPieces, leftCount);
      shufflePairs(rightPieces, rightCount);
    }
    leftTimer = lv[4] * 1000;
    rightTimer = lv[5] * 1000;
    speedUp = false;

    // side is the pile with the larger total. The totals never tie, so every pick is either right
    // or wrong.
    side = total > total2 ? 0 : 1;
    choiceIndex = 0;
    phase = 0;
    resetStateCount();
  }

  private static void animatePieces()
  {
    // Only the pile opposite side moves, which is the smaller total.
    int[] pieces = side == 0 ? rightPieces : leftPieces;
    int count = side == 0 ? rightCount : leftCount;
    for (int i = 0; i < count; i++)
    {
      int idx = i * 6;
      pieces[(idx + 1)] += pieces[(idx + 3)];

      pieces[(idx + 2)] += pieces[(idx + 4)];
      pieces[(idx + 4)] += 5;
      if (pieces[(idx + 2)] <= 405)
        continue;
      pieces[(idx + 2)] = 405;

      pieces[(idx + 4)] = ((-pieces[(idx + 4)] << 1) / 3);
      int v = FixedMath.randomRange(8, 32);
      pieces[(idx + 3)] = (pieces[(idx + 1)] < 180 ? -v : v);
    }
  }

  private static void updateGamePhase()
  {
    if (needsLayout2)
      drawPanels();
    if (needsReload)
    {
      prepareRound();
      initLevelData();
      drawPanels();
      needsReload = false;
    }
    if (phase == 0)
    {
      // The slide-in offset reaches 0 once stateFrames[stackTop] passes 11 (180 - 12 * 16 < 0).
      int delay = 180 - (stateFrames[stackTop] << 4);
      delay = Math.max(0, delay);

      if (delay <= 0)
      {
        phase = 1;
        phaseStartTime = 0L;
      }
      // Both timers are restarted on every frame of phase 0, so they only run from the frame phase
      // 1 begins.
      startTimer(0, leftTimer);
      startTimer(1, rightTimer);
    }

    if (phase == 1)
    {
      tickTimers();

      // A left timer of zero turns off the mid-round swaps.
      if ((leftTimer > 0) && (isTimerExpired(0)))
      {
        assignRandomPairs(leftPieces, leftCount);
        assignRandomPairs(rightPieces, rightCount);
        phase = 3;
        startTimer(0, 500);
      }
    }
    if (phase == 3)
    {
      tickTimers();

      if (isTimerExpired(0))
      {
        applyPairSwaps(leftPieces, leftCount);
        applyPairSwaps(rightPieces, rightCount);
        startTimer(0, leftTimer);

        phase = 1;
      }
    }
    if ((phase == 3) || (phase == 1))
    {
      // speedUp is set at most once per round; its 3 s timer drives the blinking in drawPieces.
      if ((rightTimer > 0) && (isTimerExpired(1)) && (!speedUp))
      {
        speedUp = true;
        startTimer(1, 3000);
      }

      // Touch zones 0 and 1 from drawPanels map straight to choiceIndex.
      if ((pendingEvent != null) && (pendingEvent.tag < 201))
      {
        choiceIndex = pendingEvent.tag;
        phase = 2;
        pendingEvent = null;
      }

      if (checkKeyPressed(516))
      {
        choiceIndex = 0;
        phase = 2;
      }
      if (checkKeyPressed(2049))
      {
        choiceIndex = 1;
        phase = 2;
      }

      updateTimer();
    }

    if (phase == 2)
    {
      animatePieces();
      if (choiceIndex == side)
        result = 1;
      else
        result = -1;

      queueState(11);
    }

    if (checkTimeout())
    {
      queueState(12);
    }
  }

  private static void paintGamePhase()
  {
    drawLevelBanner();
    if (active)
    {
      drawTiledImage(graphics, 9, 129, 137, 300, 2147483647);

      drawTiledImage(graphics, 213, 129, 137, 300, 2147483647);

      drawLayer(62, 0, 78, 270);
      drawLayer(62, 0, 282, 270);
      autoPlay = false;
      // While the result shows (state 11), anim 1 marks the picked pile until
      // stateFrames[lastStackDepth] passes 5. After that, anim 3 marks the larger pile and anim 2
      // the other, the second only after a wrong pick.
      if (activeState == 11)
      {
        autoPlay = true;

        if (stateFrames[lastStackDepth] > 5)
        {
          int arrowD = side == 0 ? 3 : 2;

          if ((arrowD == 3) || (result == -1))
          {
            drawAnimSprite(62, arrowD, stateFrames[stackTop], 78, 270);
          }

          arrowD = side == 1 ? 3 : 2;
          if ((arrowD == 3) || (result == -1))
          {
            drawAnimSprite(62, arrowD, stateFrames[stackTop], 282, 270);
          }
        }
        else
        {
          int x = choiceIndex == 0 ? 78 : 282;
          drawAnimSprite(62, 1, stateFrames[stackTop], x, 270);
        }
      }

      drawPieces(leftPieces, leftCount);
      drawPieces(rightPieces, rightCount);
      drawMessageBox(strings[553], 67, false);
    }
    drawSelectionLabel();

    drawTimerHud(-1, -1);
  }

  private static void drawPieces(int[] pieces, int count)
  {
    for (int i = 0; i < count; i++)
    {
      int idx = i * 6;
      int type = pieces[idx];
      int px = pieces[(idx + 1)];
      int py = pieces[(idx + 2)];
      int s;
      // During the 500 ms swap, t places the piece between its partner's position (t = 0) and its
      // own (t = 500).
      if ((phase == 3) && ((s = pieces[(idx + 5)]) != -1))
      {
        int px2 = pieces[(s * 6 + 1)];
        int py2 = pieces[(s * 6 + 2)];
        int t = (int)animTimes2[0];
        px = px2 + (px - px2) * t / 500;
        py = py2 + (py - py2) * t / 500;
      }
      int dx = 0;
      if (phase == 0)
      {
        dx = 180 - (stateFrames[stackTop] << 4);
        dx = Math.max(0, dx);
        if (px < 180)
          dx = -dx;
      }
      boolean visible = true;
      // The overlay blinks faster as the 3 s timer runs down: period 8 of blinkTime above 1500 ms,
      // 4 above 1000, 2 above 500, hidden below that.
      if (speedUp)
      {
        int time = (int)animTimes2[1];
        if (time > 1500)
          visible = blinkTime % 8L < 4L;
        else if (time > 1000)
          visible = blinkTime % 4L < 2L;
        else if (time > 500)
          visible = blinkTime % 2L < 1L;
        else
          visible = false;
      }

      drawLayer(62, type + 1, px + dx, py);
      if (!visible)
        continue;
      drawLayer(62, type + 20, px + dx, py);
    }
  }

    /**
     * 生成路线记忆小游戏的随机路线
     */
    private static void initPathGame()
    {
        gridCells = new int[5][4];
        // Tiers set path length (maxRow), how many steps stay visible at once (rowDelay) and the
        // ms between steps. Example: level 0 gives 4 steps at 600 ms, level 11 gives 380 ms, and
        // level 21 gives 5 steps, 4 visible, 365 ms.
        if (level < 12)
        {
            maxRow = 4;
            rowDelay = 4 - level / 12;
            stepInterval = 600 - 20 * level;
        }
        else if (level < 37)
        {
            maxRow = 5;
            if (level > 29)
            {
                rowDelay = 3;
                stepInterval = 260;
            }
            else
            {
                rowDelay = maxRow - (level - 12) / 9;
                stepInterval = 500 - 15 * (level - 12);
            }
        }
        else if (level < 53)
        {
            maxRow = 6;
            rowDelay = 6 - (level - 37) / 6;
            stepInterval = 500 - 10 * (level - 37);
        }
        else if (level < 69)
        {
            maxRow = 7;
            rowDelay = 7 - (level - 53) / 4;
            stepInterval = 400 - 10 * (level - 53);
        }
        else if (level < 84)
        {
            maxRow = 8;
            rowDelay = 8 - (level - 69) / 3;
            stepInterval = 300 - 5 * (level - 69);
        }
        else
        {
            // Example: level 84 keeps all 9 steps visible, and every two levels after that hide
            // one more, so level 90 keeps 6.
            maxRow = 9;
            rowDelay = 9 - (level - 84) / 2;
            stepInterval = 200;
        }
        // Row 0 holds the start, and rows 1..maxRow hold the steps in order.
        rowInfo = new int[maxRow + 1][5];
        gridState = new int[9][7][2];
        minX = 0;
        minY = 0;
        maxX = 0;
        maxY = 0;
        // The walk starts at the centre of the 9x7 scratch grid, so even 9 steps in one direction
        // stay inside it. Only the 5x4 window limits bound the shape.
        pathX = 4;
        maxX = 4;
        minX = 4;
        pathY = 3;
        maxY = 3;
        minY = 3;
        // 100 标记起点
        gridState[pathX][pathY][0] = 100;
        for (int i = 0; i < maxRow; i++)
        {
            int step = i + 1;
            // 方向偏移：左、上、右、下
            int[] dirs = {-1, 0, 0, -1, 1, 0, 0, 1};
            int dir;
            int nextX;
            int nextY;
            // 随机选取方向，直到落在 5x4 范围内的空格
            do
            {
                dir = FixedMath.randomInt(0, 3);
                nextX = pathX + dirs[dir << 1];
                nextY = pathY + dirs[(dir << 1) + 1];
            } while (nextX >= 9 || nextY >= 7 || nextX < 0 || nextY < 0 || nextX - minX > 4 || nextY - minY > 3 || maxX - nextX > 4 || maxY - nextY > 3
                    || gridState[nextX][nextY][0] > 0);
            if (minX > nextX)
            {
                minX = nextX;
            }
            if (minY > nextY)
            {
                minY = nextY;
            }
            if (nextX > maxX)
            {
                maxX = nextX;
            }
            if (nextY > maxY)
            {
                maxY = nextY;
            }
            // 方向编码：2 左、3 上、4 右、5 下
            int dirCode = dir + 2;
            pathX = nextX;
            pathY = nextY;
            gridState[pathX][pathY][0] = step;
            gridState[pathX][pathY][1] = dirCode;
        }
        for (int i = 0; i < 5; i++)
        {
            for (int j = 0; j < 4; j++)
            {
                // Copy the 5x4 window from the corner of the visited box. Cells off the path stay
                // 0.
                gridCells[i][j] = gridState[minX + i][minY + j][0];
                if (gridCells[i][j] > 0)
                {
                    if (gridCells[i][j] == 100)
                    {
                        rowInfo[0][0] = i;
                        rowInfo[0][1] = j;
                        rowInfo[0][2] = 1;
                        // The start uses animation 12 with direction code 1. It loops and is never
                        // hidden.
                        rowInfo[0][3] = 12;
                    }
                    else
                    {
                        int dirCode = gridState[minX + i][minY + j][1];
                        rowInfo[gridCells[i][j]][0] = i;
                        rowInfo[gridCells[i][j]][1] = j;
                        rowInfo[gridCells[i][j]][2] = dirCode;
                        // Animations come in groups of three per direction: 3k idle, 3k+1 appear,
                        // 3k+2 vanish. Example: right (code 4) starts at 1 + 2*3 = 7, idles at 6
                        // and vanishes via 8.
                        rowInfo[gridCells[i][j]][3] = 1 + (dirCode - 2) * 3;
                    }
                }
            }
        }
        // Debug dump of the route, one line per grid row, with S marking the start.
        for (int j = 0; j < 4; j++)
        {
            for (int i = 0; i < 5; i++)
            {
                if (gridCells[i][j] == 100)
                {
                    System.out.print("S");
                }
                else
                {
                    System.out.print("" + gridCells[i][j]);
                }
            }
            System.out.println();
        }
        currentRow = 0;
        timeLimit = 0L;
        phase = 0;
    }

    /**
     * 更新路线记忆小游戏
     */
    private static void updatePathGame()
    {
        if (needsLayout2)
        {
            initMenuButtons2();
        }
        if (needsReload)
        {
            prepareRound();
            initPathGame();
            initMenuButtons2();
            needsReload = false;
        }
        if (checkTimeout())
        {
            queueState(12);
        }
        switch (phase)
        {
            case 0:
                // 逐步演示路线
                if ((timeLimit += frameDelta) > 1000L && currentRow == 0)
                {
                    currentRow = 1;
                }
                if (currentRow > 0 && timeLimit > 1000 + currentRow * stepInterval && currentRow < rowInfo.length - 1)
                {
                    currentRow++;
                }
                // Once more than rowDelay steps are out, the step rowDelay behind is switched to
                // its vanish animation from frame 0, so only rowDelay steps stay on screen. A step
                // already at -1 is left hidden.
                if (currentRow > rowDelay && rowInfo[currentRow - rowDelay][3] >= 0)
                {
                    int anim = rowInfo[currentRow - rowDelay][3] / 3;
                    rowInfo[currentRow - rowDelay][3] = anim * 3 + 2;
                    rowInfo[currentRow - rowDelay][4] = 0;
                }
                // The demo ends only when the last step has settled into idle and its frame
                // counter, which drawBoard2 advances, has reached 4. Then every step is reset to
                // its appear animation and hidden again until the player enters it.
                if (currentRow == rowInfo.length - 1 && rowInfo[currentRow][3] % 3 == 0 && rowInfo[currentRow][4] == 4)
                {
                    phase = 1;
                    for (int i = 1; i < rowInfo.length; i++)
                    {
                        rowInfo[i][3] = 1 + (rowInfo[i][2] - 2) * 3;
                        rowInfo[i][4] = 0;
                    }
                    currentRow = 0;
                    phaseStartTime = 0L;
                }
                // Touches on the direction buttons during the demo are dropped so they cannot
                // count as input once phase 1 begins. Only button 201 survives.
                if (pendingEvent != null && pendingEvent.tag != 201)
                {
                    pendingEvent = null;
                    return;
                }
                break;
            case 1:
            {
                // 玩家按顺序输入方向
                updateTimer();
                int dirCode = -1;
                // Button ids below 201 are the direction codes themselves. A key checked below
                // wins over a touch in the same frame.
                if (pendingEvent != null && pendingEvent.tag < 201)
                {
                    dirCode = pendingEvent.tag;
                    pendingEvent = null;
                }
                if (checkKeyPressed(8200))
                {
                    dirCode = 5;
                }
                if (checkKeyPressed(516))
                {
                    dirCode = 2;
                }
                if (checkKeyPressed(130))
                {
                    dirCode = 3;
                }
                if (checkKeyPressed(2049))
                {
                    dirCode = 4;
                }
                if (dirCode > 0)
                {
                    // rowInfo[currentRow + 1] is the next expected step, and one wrong direction
                    // ends the game as a loss.
                    if (rowInfo[currentRow + 1][2] != dirCode)
                    {
                        result = -1;
                        queueState(11);
                        return;
                    }
                    // That was the final step. currentRow is still raised so the step gets drawn.
                    if (currentRow == rowInfo.length - 2)
                    {
                        result = 1;
                        queueState(11);
                    }
                    currentRow++;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * 绘制路线记忆小游戏
     */
    private static void drawBoard2()
    {

        drawLevelBanner();
        if (active)
        {
            if (result == 0)
            {
                // draw frame
                sprites[45].paintFrame(graphics, 0, 180, 100, 0);
                sprites[45].paintFrame(graphics, 1, 340, 220, 0);
                sprites[45].paintFrame(graphics, 2, 180, 350, 0);
                sprites[45].paintFrame(graphics, 3, 20, 220, 0);

                for (int i = 0; i < 5; i++)
                    for (int j = 0; j < 4; j++)
                    {
                        sprites[37].paintFrame(graphics, 0, ScreenLayout.buttonXPositions[0][i], ScreenLayout.buttonXPositions[1][j], 0);
                        int z;
                        if (gridCells[i][j] == 100)
                        {
                            z = sprites[37].frameAt(rowInfo[0][3], rowInfo[0][4]);
                            sprites[37].draw(graphics, rowInfo[0][3], z, ScreenLayout.buttonXPositions[0][i], ScreenLayout.buttonXPositions[1][j], Sprite.x[0]);

                            rowInfo[0][4] = (rowInfo[0][4] + 1) % sprites[37].frameCount(rowInfo[0][3]);
                        }
                        else if (gridCells[i][j] > 0 && gridCells[i][j] <= currentRow)
                        {
                            int key = gridCells[i][j];
                            if (rowInfo[key][3] < 0)
                            {
                                continue;
                            }
                            z = sprites[37].frameAt(rowInfo[key][3], rowInfo[key][4]);
                            sprites[37].draw(graphics, rowInfo[key][3], z, ScreenLayout.buttonXPositions[0][i], ScreenLayout.buttonXPositions[1][j], Sprite.x[0]);
                            if (rowInfo[key][3] % 3 == 1 && rowInfo[key][4] == sprites[37].frameCount(rowInfo[key][3]) - 1)
                            { // goto idle
                                rowInfo[key][3]--;
                                rowInfo[key][4] = 0;
                            }
                            else if (rowInfo[key][3] % 3 == 2 && rowInfo[key][4] == sprites[37].frameCount(rowInfo[key][3]) - 1)
                            {
                                rowInfo[key][3] = -1;
                            }
                            else
                            {
                                rowInfo[key][4] = (rowInfo[key][4] + 1) % sprites[37].frameCount(rowInfo[key][3]);
                            }
                        }
                    }
            }

            switch (phase)
            {

                case 0:
                    drawMessageBox(strings[554], 390, false);
                    break;
                case 1:
                    drawMessageBox(strings[555], 390, false);
                    break;
                default:
                    break;
            }
            // draw solution
            if (result != 0)
            {
                for (int i = 0; i < 5; i++)
                    for (int j = 0; j < 4; j++)
                    {
                        sprites[37].paintFrame(graphics, 0, ScreenLayout.buttonXPositions[0][i], ScreenLayout.buttonXPositions[1][j], 0);
                        int z;
                        if (gridCells[i][j] == 100)
                        {
                            z = sprites[37].frameAt(rowInfo[0][3], rowInfo[0][4]);
                            sprites[37].draw(graphics, rowInfo[0][3], z, ScreenLayout.buttonXPositions[0][i], ScreenLayout.buttonXPositions[1][j], Sprite.x[0]);

                            rowInfo[0][4] = (rowInfo[0][4] + 1) % sprites[37].frameCount(rowInfo[0][3]);
                        }
                        else if (gridCells[i][j] > 0)
                        {
                            // The solution shows every step in its idle animation at frame 0.
                            int key = 0 + ((gridState[minX + i][minY + j][1] - 2) * 3);

                            sprites[37].draw(graphics, key, 0, ScreenLayout.buttonXPositions[0][i], ScreenLayout.buttonXPositions[1][j], Sprite.x[0]);
                        }
                    }
            }
        }

        drawSelectionLabel();
        drawTimerHud(-1, -1);
    }

    /**
     * 初始化方向按钮
     */
    private static void initMenuButtons2()
    {
        // Button ids 2..5 equal the direction codes (3 top, 5 bottom, 2 left, 4 right), so a touch
        // yields the code directly.
        addButton(120, 52, 120, 75, 3, false);

        addButton(120, 315, 120, 75, 5, false);

        addButton(0, 165, 60, 120, 2, false);

        addButton(300, 165, 60, 120, 4, false);

        needsLayout2 = false;
        actionPending = false;
        addButton(0, 585, 70, 55, 201, false);
    }

    /**
     * 检查进度达到
     */
    private static void checkProgressReached()
    {
        // Progress is a percentage. At 100 the next table becomes current and state 3 is
        // requested.
        if (stateFrames[stackTop] >= 100)
        {
            menuItemIds = soundIds;
            isWaiting = true;
            soundFxEnabled = true;
            requestState(3);
        }
    }

    /**
     * 绘制进度文本
     */
    private static void drawProgressText()
    {
        int k;

        clearPanel(0);
        if ((k = stateFrames[stackTop]) <= 50)
        {
            // Each half fades alpha from 0 to 127. k 50 gives 50*255/100 = 127, and k 100 gives
            // the same in the second half.
            sprites[68].alpha = Math.min((k * 255) / 100, 255);
            layoutText(strings[413], 180, 245, 20496, 330);
            return;
        }
        sprites[68].alpha = Math.min(((k - 50) * 255) / 100, 255);

        drawText(strings[414], 180, 305, 20496, 0);
    }

    /**
     * 更新菜单列表
     */
    private static void updateMenuList()
    {
        int k;
        if (needsLayout2)
            initOptionButtons();

        copyLevelTable(postTestMenuItems, postTestMenuState);

        handleNavigation();

        // The panel text is string 415 plus the selection.
        k = 415 + selectedIndex;

        showPanel(k, 0, 0);

        // Reset every entry's highlight, then mark the first entry on first display or the touched
        // entry otherwise.
        for (int i = 0; i < postTestMenuItems.length; i++)
        {
            postTestMenuItems[i][8] = 0;
            postTestMenuItems[i][11] = 4112;
        }
        if (blinkVisible)
        {
            blinkVisible = false;
            postTestMenuItems[0][8] = 9;
            postTestMenuItems[0][11] = 4119;
        }

        else if (pendingEvent != null)
        {
            // pendingEvent.x indexes postTestMenuItems directly, so button ids must stay within its
            // length.
            postTestMenuItems[pendingEvent.tag][8] = 9;
            postTestMenuItems[pendingEvent.tag][11] = 4119;
        }

        if (checkKeyPressed(263184) || (actionPending && pendingEvent != null))
        {

            actionPending = false;
            // Id 0 goes to state 49, and id 1 replaces this screen with state 2.
            if ((pendingEvent != null ? pendingEvent.tag : selectedIndex) == 0)
            {
                pendingEvent = null;
                queueState(49);
                return;
            }
            if ((pendingEvent != null ? pendingEvent.tag : selectedIndex) == 1)
            {
                pendingEvent = null;
                labelOffset = -10;
                requestReplace(2);
            }
        }
    }

    /**
     * 初始化选项按钮
     */
    private static void initOptionButtons()
    {
        addButton(80, 100, 210, 45, 0, false);
        addButton(80, 180, 210, 45, 1, false);
        needsLayout2 = false;
        actionPending = false;
    }

    /**
     * 开始随机选择
     */
    private static void startRandomSelect()
    {

        if (checkKeyPressed(263184))
        {
            if (phase == 0)
            {
                // Phase 1 shows optionA and phase 2 shows optionB. The next confirm press requests
                // state 58.
                phase = (FixedMath.randomRange(0, 100) > 50) ? 1 : 2;
                int id = optionA;
                if (phase == 2)
                {
                    id = optionB;
                }
                showPanelText(id, 0, 0, 30, 60, 210, 240, 0, 8);
            }
            else
            {
                requestState(58);
            }
        }
    }

    /**
     * 构建学分文本
     */
    private static void buildCreditsText()
    {
        currentText = null;
        String str = "";
        // Strings 399..405 are joined with "^^" between them but not after the last. Only 399 has
        // its "[V]" replaced by the MIDlet-Version property.
        for (int i = 399; i <= 405; i++)
        {
            String tempStr = null;
            if (i == 399)
            {
                String tempVersion = engine.getAppProperty("MIDlet-Version");
                tempStr = str.concat(replaceToken(strings[i], "[V]", tempVersion));
                str = tempStr;
            }
            else
                str = str.concat(strings[i]);
            if (i != 405)
                str = str.concat("^^");
        }
        setupTextBox(str, 15, 90, 338, 520, 16, -1);

        clearButtons();
        addButton(290, 585, 70, 55, 202, false);

        // Button 203 covers the whole area left of and above the back button 202.
        addButton(0, 0, 290, 585, 203, false);
        exitRequested2 = false;
        actionPending = false;
    }

    /**
     * 更新结束屏幕
     */
    private static void updateEndScreen()
    {
        if (checkKeyPressed(131072) || actionPending)
        {
            actionPending = false;
            exitRequested2 = false;
            clearButtons();
            requestPop();
        }
        if (exitRequested2)
            frameDelta <<= 2;
        updateTextScroll();
    }

    /**
     * 初始化结果画面
     */
    private static void initResultScreen()
    {
        drawHint(0);
        drawHeader(true, 42, 0);
        drawTextBox(0, 0);
        drawOptionLabels(-1, 408);
    }

    private static void clearSprites()
    {
        int tempi;
        for (int i = 0; i < sprites.length; i++)
        {
            tempi = i;
            // Sprites 1, 47, 52 and 88 survive, and every other slot is released.
            if ((i == 47) || (i == 88) || (i == 52) || (i == 1))
                continue;
            sprites[tempi] = null;
        }
        stopPlayer(1);
    }

    private static int pollKeyCode()
    {
        int keyCode = 0;
        // The first matching key wins, in this order. 0 means nothing was pressed.
        if (checkKeyPressed(131072))
        {
            keyCode = 26;
        }
        else if (checkKeyPressed(263184))
        {
            keyCode = 25;
        }
        else if (checkKeyPressed(130))
        {
            keyCode = 21;
        }
        else if (checkKeyPressed(8200))
        {
            keyCode = 32;
        }
        else if (checkKeyPressed(516))
        {
            keyCode = 23;
        }
        else if (checkKeyPressed(2049))
        {
            keyCode = 24;
        }
        return keyCode;
    }

    private static void checkKeyMenu()
    {
        int keyCode = pollKeyCode();

        if (ExtraContent.check(keyCode))
        {
            cursorFrame = 2;
            requestState(0);
        }
    }

    private static void updateHelpMenu()
    {
        if (needsLayout2)
        {
            addButton(290, 585, 70, 55, 202, false);

            addButton(20, 30, 145, 75, 205, false);

            addButton(180, 30, 135, 75, 206, false);

            needsLayout2 = false;
            actionPending = false;
        }

        if (checkKeyPressed(131072) || (actionPending && (pendingEvent != null && pendingEvent.tag == 202)))
        {
            actionPending = false;
            pendingEvent = null;
            clearButtons();
            actionPending = false;
            requestPop();

        }
        updateStatsPaging();
    }

    private static void drawTimeResult()
    {
        int len1;
        drawHint(0);
        drawHeader(true, 1434, 0);

        // Every five entries share one heading string.
        drawText(strings[63 + statsPage / 5], 180, ScreenLayout.pageTitleY, 4112 + iconOffset2, 0);
        // textWidth2 is read right after each measure call, so the two arrows sit outside the
        // wider of the two lines.
        len1 = textWidth2;
        int index = lookupStat(statsPage);
        drawText(strings[index + 0], 180, ScreenLayout.itemHeight, 20496 + iconOffset2, 0);
        len1 = Math.max(len1, textWidth2);
        drawAnimSprite(58, 2, blinkTime, 180 - len1 / 2 - ScreenLayout.cursorStep, ScreenLayout.cellSpacing);
        drawAnimSprite(58, 3, blinkTime, 180 + len1 / 2 + ScreenLayout.cursorStep, ScreenLayout.cellSpacing);
        int offset = 0;
        // Quadratic ease: posX = t*t*180/90000, so t 150 gives 45 and t 300 gives 180. Phase 0
        // slides the columns apart by posX, and phase 3 uses 180 - posX.
        int posX = (int) (animTimes2[0] * animTimes2[0] * 180L / 90000L);
        if (phase == 0)
            offset = posX;
        if (phase == 3)
            offset = 180 - posX;

        for (int i = 0; i < 3; i++)
        {
            int h = 165 + i * 45;
            drawText(strings[i + 49], 90 - offset, h, 4096, 0);
            // Three bytes per entry: selectedIndex3 2 reads saveData 410..412, each an offset into
            // strings from 1470.
            byte value = saveData[404 + statsPage * 3 + i];
            drawText(strings[value + 1470], offset + 240, h, 4097, 0);
        }
        drawSlidingPanel();
        drawOptionLabels(-1, 408);
    }

    private static void pollKeyAction()
    {
        if (ExtraContent.check(pollKeyCode()))
        {
            cursorFrame = 2;
            requestState(0);
        }
    }

    private static void initEnding()
    {
        copyLevelTable(options, optionLabels);
        clearButtons();
        refreshMenu();
        frameCounter2 = 0;
        for (int i = 0; i < 5; i++)
        {
            addButton(105, 116 + i * 67, 190, 65, i, false);
        }
        addButton(290, 585, 70, 55, 202, false);

        blinkVisible = true;
        pendingEvent = null;
    }

    /**
     * Any exception while drawing is swallowed, so the rest of this frame is not drawn.
     */
    private static void renderSafe()
    {
        try
        {
            drawHint(0);
            copyLevelTable(options, optionLabels);
            drawRouteSprites();
            // frameCounter2 wraps at 20000.
            frameCounter2 = ++frameCounter2 % 20000;
            drawHeader(true, 1506, 0);
            if (autoScroll)
            {
                drawOptionLabels(-1, -1);
            }
            else
            {
                drawOptionLabels(-1, 408);
            }
        }
        catch (Exception e)
        {
            // 绘制出错时跳过本帧
        }
    }

    private static void updateOptionMenu()
    {

        copyLevelTable(options, optionLabels);

        if (needsLayout2)
        {
            System.out.println("On_Menu_Option_Init....................................");
            for (int i = 0; i < 5; i++)
            {
                addButton(105, 116 + i * 67, 190, 65, i, false);
            }
            addButton(290, 585, 70, 55, 202, false);

            needsLayout2 = false;
            actionPending = false;
            blinkVisible = true;
        }


        // Ids 0..4 are the option buttons, so the back button 202 is excluded.
        if (pendingEvent != null && pendingEvent.tag < 201 && pendingEvent.tag < 5)
        {
            // The sound plays on a change of selection, or on any touch while the first-entry
            // highlight is still shown.
            if (selectedIndex != pendingEvent.tag || (blinkVisible))
            {
                playSoundIfEnabled(18);
            }
            selectedIndex = pendingEvent.tag;
        }


        if (actionPending && pendingEvent != null && pendingEvent.tag < 201 && pendingEvent.tag < 5)
        {
            System.out.println("563452434794567362 if (isEnter");
            actionPending = false;
            pendingEvent = null;

            // In autoScroll mode, byte 691 is set to 1 along with the chosen index in 692 before
            // saving. Otherwise only 692 is written.
            if (autoScroll)
            {
                requestState(66);
                cameraOffset = -300;
                autoScroll = false;
                {

                    animOffset2 = selectedIndex;
                    loadNextResource();
                    {
                        saveData[691] = 1;
                        saveData[692] = (byte) animOffset2;
                        saveProgress(true);
                    }
                }
            }
            else
            {
                animOffset2 = selectedIndex;

                saveData[692] = (byte) animOffset2;
                saveProgress(true);

                loadNextResource();
            }
            return;
        }


        if (checkKeyPressed(263184))
        {
            if (autoScroll)
            {
                requestState(66);
                cameraOffset = -300;
                autoScroll = false;
                {

                    animOffset2 = selectedIndex;
                    loadNextResource();
                    {
                        saveData[691] = 1;
                        saveData[692] = (byte) animOffset2;
                        saveProgress(true);
                    }
                }
            }
            else
            {
                animOffset2 = selectedIndex;

                saveData[692] = (byte) animOffset2;
                saveProgress(true);

                loadNextResource();
            }
            return;
        }
        else
        {
            handleNavigation();


            for (int i = 0; i < options.length; i++)
            {
                // Dim every option, then highlight the selected one. Its text style changes only
                // when its column 2 is non-zero.
                options[i][8] = 7;
                options[i][11] = 4119;
            }
            options[selectedIndex][8] = 0;
            if (options[selectedIndex][2] != 0)
                options[selectedIndex][11] = 4112;

            // Back pops the screen only outside autoScroll mode.
            if (!autoScroll)
            {
                if (checkKeyPressed(131072))
                {
                    requestPop();
                }
            }

        }
    }

    /**
     * 根据系统区域设置判断语言，未知语言返回 -1
     */
    private static int detectLanguage()
    {
        try
        {
            String locale;
            // A missing locale falls back to 0. The checks are substring matches taken in order,
            // so a locale containing "EN" counts as English before any other code is tried. 4 is
            // returned only for "IT", and -1 otherwise.
            if ((locale = System.getProperty("microedition.locale")) == null)
            {
                return 0;
            }
            String upper;
            if ((upper = locale.toUpperCase()).indexOf("EN") >= 0)
            {
                return 0;
            }
            if (upper.indexOf("FR") >= 0)
            {
                return 1;
            }
            if (upper.indexOf("DE") >= 0)
            {
                return 2;
            }
            if (upper.indexOf("ES") >= 0)
            {
                return 3;
            }
            if (upper.indexOf("IT") < 0)
            {
                return -1;
            }
            return 4;
        }
        catch (Exception e)
        {
            return -1;
        }
    }

    /**
     * 用黑色清屏
     */
    private static void clearPanel(int unused)
    {
        // Fills the fixed 360x640 screen.
        fillRectColor(graphics, 0, 0, 360, 640, 0);
    }

    private static void resetClip()
    {
        graphics.setClip(0, 0, 360, 640);
    }

    /**
     * 用 ARGB 图像分块填充矩形（支持半透明颜色）
     */
    private static void drawTiledImage(Graphics g, int x, int y, int w, int h, int color)
    {
        if (w != 0 && h != 0)
        {
            // pixelBuffer is reused for every strip. rows is how many full rows of width w fit,
            // and the pixels are filled once because every strip has the same colour. Example: a
            // 10000-int buffer with w 360 gives 27 rows, so h 640 draws 23 strips plus a 19-row
            // rest.
            int rows = pixelBuffer.length / w;
            int chunks = h / rows;
            int rest = h % rows;
            // When the whole area fits in one strip, chunks is 0 and only w*h pixels are filled
            // for the rest image.
            int count = chunks == 0 ? w * h : w * rows;
            for (int i = 0; i < count; i++)
            {
                pixelBuffer[i] = color;
            }
            for (int i = 0; i < chunks; i++)
            {
                g.drawImage(Image.createRGBImage(pixelBuffer, w, rows, true), x, y, 0);
                y += rows;
            }
            if (rest > 0)
            {
                g.drawImage(Image.createRGBImage(pixelBuffer, w, rest, true), x, y, 0);
            }
        }
    }

    public static void fillRectColor(Graphics g, int x, int y, int w, int h, int color)
    {
        g.setColor(color);
        g.fillRect(x, y, w, h);
    }

    private static void drawRectOutline(Graphics g, int x, int y, int w, int h, int color)
    {
        g.setColor(color);
        // MIDP drawRect covers width+1 by height+1 pixels, so w-1 and h-1 make the outline exactly
        // w by h.
        g.drawRect(x, y, w - 1, h - 1);
    }

    /**
     * 非屏幕图形上下文总是返回 true，否则判断矩形是否与裁剪区域相交
     */
    public static boolean isInClip(Graphics g, int x, int y, int w, int h)
    {
        // Drawing into any other Graphics is never culled. The clip test applies only to the
        // screen context.
        if (graphics != g)
        {
            return true;
        }
        return FixedMath.rectsIntersect(x, y, x + w, y + h, clipX, clipY, clipX + clipW, clipY + clipH2);
    }

    private static void drawLayer(int id, int frame, int x, int y)
    {
        if (sprites[id] != null)
        {
            sprites[id].paintFrame(graphics, frame, x, y, Sprite.x[0]);
        }
    }

    /**
     * 按时间绘制精灵动画
     */
    public static void drawAnimSprite(int id, int anim, long time, int x, int y)
    {
        if (sprites[id] != null)
        {
            // time is used directly as a frame counter, wrapping modulo the animation's frame
            // count.
            int frameIndex = (int) (time % sprites[id].frameCount(anim));
            int frame = sprites[id].frameAt(anim, frameIndex);
            sprites[id].draw(graphics, anim, frame, x, y, Sprite.x[0]);
        }
    }

	/**
	 * Draws nothing unless activeState equals screenId; -1 means no label, action1 is the right
	 * bar, action0 the left.
	 */
	private static void drawOptionLabels(int action0, int action1) {
		if (activeState != screenId) {
			return;
		}
		int highlight = highlightColor;
		if (action1 != -1) {
			if (highlightActive) {
				// The palette switches to 8 for two of every four blinkTime steps.
				if (blinkTime % 4L < 2L) {
					sprites[54].setPalette(8);
				} else {
					sprites[54].setPalette(highlight);
				}
				blinkVisible = true;
			} else {
				sprites[54].setPalette(highlight);
			}
			if (action1 == 6) {
				drawScrollBar(280, 80);
				drawLayer(3, action1, 365, 594);
			} else {
				// Bars are at least 60 wide; a 40-pixel label plus 8 becomes 60, so the bar starts
				// at 300 and the text is centred at 330.
				int barWidth = measureMaxWidth(strings[action1], 16) + 8;
				if (barWidth < 60) {
					barWidth = 60;
				}
				drawScrollBar(360 - barWidth, barWidth);
				drawText(strings[action1],
						360 - barWidth / 2, 601, highlight + 16, 0);
			}
		}
		if (action0 != -1) {
			if (exitRequested) {
				if (blinkTime % 4L < 2L) {
					sprites[54].setPalette(8);
				} else {
					sprites[54].setPalette(highlight);
				}
				blinkVisible = true;
			} else {
				sprites[54].setPalette(highlight);
			}
			if (cursorFrame == 4) {
				drawLayer(54, 20, 2, 611);
				return;
			}
			int barWidth = measureMaxWidth(strings[action0], 16);
			if (barWidth < 60) {
				barWidth = 60;
			}
			drawScrollBar(0, barWidth + 8 + 1);
			drawText(strings[action0], barWidth / 2, 601,
					highlight + 16, 0);
		}
	}
	
	private static void drawScrollBar(int x, int width) {
		drawLayer(54, 16, x + 2, 640);
		drawLayer(54, 17, x + width - 2, 640);
		graphics.setClip(x + 2, 0, width - 4, 640);
		// Frame 18 repeats every 8 pixels between the caps, and the clip trims the last one; width
		// 60 draws 56 / 8 + 1 = 8 pieces.
		int count = (width - 4) / 8 + 1;
		for (int n = 0; n < count; n++) {
			drawLayer(54, 18, x + 2 + n * 8, 640);
		}
		resetClip();
	}

    private static void drawTiledRow( int buff[], int x, int y, int width, int height )
    {
        drawTiledRegion( buff, 0, y, 360, height );
        sprites[54].paintFrame( graphics, 10, 0xb4, y, 0 );
        sprites[54].paintFrame( graphics, 11, 0xb4, y + height, 0 );
    }

    /**
     * The region is first clipped to the 360x640 screen; nothing is drawn when it is empty.
     */
    private static void drawTiledRegion( int at[], int startX, int startY, int regionWidth, int regionHeight )
    {
        int x = startX;
        int y = startY;
        int w = regionWidth;
        int h = regionHeight;
        int bottomY;
        if( startX < 0 )
        {
            x = 0;
        }
        if( startY < 0 )
        {
            y = 0;
            h = regionHeight + startY;
        }
        if( x + w > 360 )
        {
            w = 360 - x;
        }
        if( y + h > 640 )
        {
            h = 640 - y;
        }
        if( w <= 0 || h <= 0 )
        {
            return;
        }
        // The tile height equals the clipped height, so the loop draws once.
        int tileH = h;
        for( bottomY = 0; bottomY < h; bottomY += tileH )
        {
            if( bottomY + tileH <= h )
            {
                drawRgbRegion( graphics, at, 0, w, x, y + bottomY, w, tileH );
                continue;
            }
            drawRgbRegion( graphics, at, 0, w, x, y + bottomY, w, h - bottomY );
            bottomY = h;
        }
    }

    /**
     * Clips the destination to the 360x640 screen and moves the start offset past clipped columns
     * and rows.
     */
    private static void drawRgbRegion( Graphics g, int rgbData[], int offset, int stride, int x, int y, int width, int height )
    {
        int off = offset;
        int w = width;
        int h = height;
        int i = x;
        int j = y;
        if( i < 0 )
        {
            w += i;
            off = -i;
            i = 0;
        } else
        if( i + w > 360 )
        {
            w -= (i + w) - 360;
        }
        if( j < 0 )
        {
            h += j;
            off -= j * stride;
            j = 0;
        } else
        if( j + h > 640 )
        {
            h -= (j + h) - 640;
        }
        int rgb[] = new int[w * h];
        if( w > 0 && h > 0 )
        {
            System.arraycopy( rgbData, off, rgb, 0, rgb.length );
        }
        g.drawImage( Image.createRGBImage( rgb, w, h, true ), i, j, 0 );
    }

    /* ================================================================================================================
     *  InputController
     * ================================================================================================================
     */

    private static void refreshPieces()
    {
        keyState = 0;
        for( int i = 0; i < 19; i++)
        {
        	keyReleaseCount[ i ] = (keyPressCount[ i ] = 0);
        }

    }

    public final void keyPressed( int keyCode ) {
		animTime = 0L;

		// These codes change no key state, though animTime is still reset.
		switch (keyCode) {
		case -37:
		case -36:
		case -11:
		case -8:
		case -25:
		case -20:
		case -10:
		case -12:
			break;
		default:
			setKeyState(true, findKeyIndex(keyCode));
            blinkVisible = false;
			// Holds the first key code still down; only releasing that same key clears it.
			if (idleTicks2 == 0) {
				idleTicks2 = keyCode;
			}
			break;
		}
	}

	/**
	 * Each key keeps two queued events (1 pressed, -1 released, 0 empty), so a press and release
	 * inside one frame are both seen; a third event replaces both with the latest pair.
	 */
	private static void setKeyState(boolean pressed, int index) {
		if (keyPressCount[index] == 0) {
			keyPressCount[index] = (byte)(pressed ? 1 : -1);
		} else if (keyReleaseCount[index] == 0) {
			keyReleaseCount[index] = (byte)(pressed ? 1 : -1);
		} else if (pressed) {
			keyReleaseCount[index] = 1;
			keyPressCount[index] = -1;
		} else {
			keyPressCount[index] = 1;
			keyReleaseCount[index] = -1;
		}
	}

	private static int findKeyIndex(int keyCode) {
		for (int index = 0; index < 19; index++) {
			if (keyMap[index] == keyCode) {
				return index;
			}
		}
		// Unmapped key codes land on index 0.
		return 0;
	}

	public final void keyReleased(int keyCode) {
		setKeyState(false, findKeyIndex(keyCode));
		if (idleTicks2 == keyCode) {
			idleTicks2 = 0;
		}
		accumulatedTicks = 0;
	}

    private static void setKeyBits( int bits )
    {
        keyState |= bits;
    }

    private static void clearKeyBits( int bits )
    {
        keyState &= ~bits;
    }

    /**
     * A key whose second queued event is a release loses its held bit unless its first event is a
     * press.
     */
    private static void releaseStaleKeys()
    {
        for( int i = 0; i < 19; i++ )
        {
            if( keyReleaseCount[ i ] == -1 )
            {
                if( keyPressCount[ i ] != 1 )
                {
                    clearKeyBits( 1 << i );
                    keyReleaseCount[ i ] = 0;
                }
            }
        }

    }

    private static boolean isKeyHeld( int bits )
    {
        if( (keyState & bits) != 0 )
        {
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Fires on a fresh press, then, once held past 500 accumulated ticks, each time the countdown
     * runs out; with frameDelta 50 the countdown reaches 0 after ten calls and the next call
     * fires.
     */
    private static boolean checkKeyRepeat( int bits )
    {
        if( checkKeyPressed( bits ) )
        {
            repeatCountdown = 500;
            return true;
        } else if( !(repeatFlag = isKeyHeld( bits ) && accumulatedTicks > 500) )
        {
            return false;
        } else if( repeatCountdown <= 0 )
        {
            repeatCountdown = 500;
            return true;
        } else
        {
            repeatCountdown = (int)(repeatCountdown - frameDelta );
            return false;
        }
    }

    /**
     * True only when the bit is set now but was not in previousStatus; a hit also drops
     * pendingEvent.
     */
    private static boolean checkKeyPressed( int bits )
    {
        if( (previousStatus & bits) != 0 )
        {
            return false;
        }
        if( (keyState & bits) != 0 )
        {
        	pendingEvent = null;
        	return true;
        } else
        {
            return false;
        }
    }


    public static void clearDirty()
    {
        isPaused = false;
    }

    /**
     * Value v sets bit v % 32 of word v / 32 + 2, leaving words 0 and 1 alone; 70 sets bit 6 of
     * word 4.
     */
    private static void markFlagBits( int values[] )
    {
        for( int i = 0; i < values.length; i++ )
        {
            int v = values[ i ];
            int idx = v / 32;
            int bit = v % 32;
            flagBits[ idx + 2 ] |= 1 << bit;
        }

    }
	
	// Low 3 bits of flags select the cache mode; bits 13-20 and 21-28 give the cached range
	private static void applySpriteFrame(int type, int slot, int flags) {
		if (slot == 40) {
			int shade = colorIndex3;
			boolean gradient1 = gameMode2 == 2
					|| (gameMode2 == 1 && modeB == 1);
			boolean hollow = gameMode2 == 3
					|| (gameMode2 == 1 && modeB == 2);
			if (gradient1) {
				shade = 5;
			}
			if (hollow) {
				shade = 6;
			}
			if (currentLevel == 5) {
				flags = 1161;
			} else if (currentLevel == 13) {
				flags = 1033;
			} else {
				// Mode 1 with bit 3 set builds only the palette whose bit is 16 << n; shade 5
				// gives 512 | 9 = 521. 1161 selects palettes 3 and 6, 1033 only palette 6; neither
				// sets bit 12, so both use the full range.
				flags = 16 << shade | 9;
			}
		}
		Sprite spr = sprites[slot];
		int frameMode = flags & 7;
		boolean fillFrame = (flags & 8) == 0;
		// With bit 12 clear, the range from bits 13-28 is ignored and the whole sprite is cached
		// (0 to -1).
		boolean forceZero = (flags & 4096) == 0;
		int param1 = (flags >> 13) & 0xFF;
		int param2 = (flags >> 21) & 0xFF;
		// Cache settings are reset on every call before the mode is applied.
		spr.noCache = false;
		spr.paletteCache = null;
		// Mode 4 only marks the sprite uncached, and mode 0 leaves it with the caches reset just
		// above.
		if (frameMode == 4) {
			spr.noCache = true;
			return;
		}
		if (frameMode == 0) {
			return;
		}
		if (forceZero) {
			param1 = 0;
			param2 = -1;
		}
		// Bits 22, 23 and 24 lie inside the param2 field (bits 21-28), so when bit 12 is set they
		// also change the cached range.
		boolean lockAnim = (flags & 8388608) == 8388608;
		spr.releaseAfterCache = lockAnim;
		spr.cacheEnabled = (flags & 16777216) == 16777216;
		if (frameMode == 2) {
			spr.cacheModules(param1, param2);
			if (lockAnim) {
				spr.releaseData(true);
			}
		}
		if (frameMode == 3) {
			spr.cacheModules(0, -1);
			if (lockAnim) {
				spr.releaseData(true);
			}
			spr.cacheFrames(param1, param2);
			spr.frameCache = null;
		}
		if (frameMode == 1) {
			for (int n = 0; n < spr.paletteCount; n++) {
				if (fillFrame
						|| (flags & 16 << n) != 0) {
					spr.buildPaletteImages(n, param1, param2, -1);
					spr.setPalette(n);
				} else if (spr.paletteCache != null) {
					spr.paletteCache[n] = null;
				}
			}
		}
		if (frameMode == 5) {
			spr.cacheModules(param1, param2);
			if (lockAnim) {
				spr.releaseData(true);
			}
			for (int n = 0; n < spr.paletteCount; n++) {
				if (fillFrame
						|| (flags & 16 << n) != 0) {
					spr.setPalette(n);
					spr.buildPaletteImages(n, param1, param2, -1);
				} else if (spr.paletteCache != null) {
					spr.paletteCache[n] = null;
				}
			}
			spr.frameCache = null;
		}
		// Bit 22 set skips finishCaching.
		boolean prop2 = (flags & 4194304) == 4194304;
		if (!prop2) {
			spr.finishCaching(frameMode != 1);
		}
	}

	private static void loadNextResource() {
		try {
			loadResource(140 + (animOffset2 << 1));
		} catch (Exception ex) {
		}
	}

	// Each resource record is 9 bytes: type, slot, unused, packed args (big-endian int), file number, entry index
	private static void loadResource(int slot) throws Exception {
		int base = slot * 9;
		byte type = levelBytes[base];
		int slot2 = levelBytes[base + 1] & 0xFF;
		int fileNumber = levelBytes[base + 7] & 0xFF;
		int fileIndex = levelBytes[base + 8] & 0xFF;

		// The four packed-argument bytes sit at record offsets 3 to 6, most significant first;
		// bytes 00 00 04 89 give 1161.
		base += 3;
		int packedArgs = (levelBytes[base + 3] & 0xFF)
				| ((levelBytes[base + 2] & 0xFF) << 8)
				| ((levelBytes[base + 1] & 0xFF) << 16)
				| ((levelBytes[base] & 0xFF) << 24);

		switch (type) {
		case 0: // Sprite
		case 4:
		{
			if (sprites[slot2] != null) return;

			FixedMath.openResource("/" + fileNumber);
			sprites[slot2] = new Sprite();
			sprites[slot2].loadData(FixedMath.readEntry(fileIndex), 0, 0, -1);
			
			// Sprite 46 gets fixed palette caches instead of the packed flags
			if (slot2 == 46) { 
				sprites[slot2].buildPaletteImages(0, 0, -1, -1);
				sprites[slot2].buildPaletteImages(1, 0, 0, -1);
				sprites[slot2].buildPaletteImages(1, 1, -1, 0);
				sprites[slot2].buildPaletteImages(2, 0, 0, -1);
				sprites[slot2].buildPaletteImages(2, 1, -1, 0);
				sprites[slot2].buildPaletteImages(3, 0, 0, -1);
				sprites[slot2].buildPaletteImages(3, 1, -1, 0);
				sprites[slot2].buildPaletteImages(4, 0, 0, -1);
				sprites[slot2].buildPaletteImages(4, 1, -1, 0);
				return;
			}

			if (packedArgs != 0) {
				applySpriteFrame(slot, slot2, packedArgs);
			}
			break;
		}

		case 1: // Text Strings
		{
			FixedMath.openResource("/" + fileNumber);
			byte[] textBlob = FixedMath.readEntry(fileIndex);
			FixedMath.closeResource();
			
			FixedMath.openResource("/" + (fileNumber + 1));
			byte[] offsetsBlob = FixedMath.readEntry(0);
			FixedMath.closeResource();

			int readIdx = 0;
			int stringCount = (offsetsBlob[readIdx++] & 0xFF) + ((offsetsBlob[readIdx++] & 0xFF) << 8);
			short[] offsets = new short[stringCount + 1];
			// offsets[0] stays 0; the table holds only the start of strings 1 to count-1, and the
			// end of the last one is the text length.
			for (int n = 0; n < stringCount - 1; n++) {
				offsets[n + 1] = (short) ((offsetsBlob[readIdx++] & 0xFF) + ((offsetsBlob[readIdx++] & 0xFF) << 8));
			}
			offsets[stringCount] = (short) textBlob.length;

			strings = new String[stringCount];
			for (int n = 0; n < stringCount; n++) {
				int startOffset = offsets[n] & 0xFFFF;
				// One byte after each string is left out; offsets 0 and 6 give a 5-byte first
				// string.
				int len = ((offsets[n + 1] & 0xFFFF) - (offsets[n] & 0xFFFF)) - 1;
				StringBuffer sb = new StringBuffer(len / 2 + 2);
				
				int pos = startOffset;
				while (pos < startOffset + len) {
					if ((textBlob[pos] & 128) == 0) {
						// ASCII char
						sb.append((char) (textBlob[pos++] & 255));
					} else if ((textBlob[pos] & 224) == 192) {
						// UTF-8 2-byte
						if (pos + 1 >= startOffset + len || (textBlob[pos + 1] & 192) != 128) throw new Exception();
						// Two-byte sequence: C3 A9 becomes (3 << 6) | 0x29 = 0xE9.
						sb.append((char) (((textBlob[pos++] & 31) << 6) | (textBlob[pos++] & 63)));
					} else if ((textBlob[pos] & 240) == 224) {
						// UTF-8 3-byte
						if (pos + 2 >= startOffset + len || (textBlob[pos + 1] & 192) != 128 || (textBlob[pos + 2] & 192) != 128) throw new Exception();
						sb.append((char) (((textBlob[pos++] & 15) << 12) | ((textBlob[pos++] & 63) << 6) | (textBlob[pos++] & 63)));
					} else {
						// A malformed or 4-byte sequence aborts the whole load; loadNextResource
						// swallows the exception.
						throw new Exception();
					}
					// Set on each pass of the loop, so a string with no bytes stays null.
					strings[n] = sb.toString();
				}
			}
			break;
		}

		case 2: // Background Image
			if (FixedMath.shortTable != null) return;
			FixedMath.openResource("/22");
			FixedMath.loadTables(1, 2, 0);
			break;

		case 7: // Generic Data Blob
		{
			if (resources[slot2] != null) {
				// Dropping the old reference before reading lets its memory go; slot 22 keeps its
				// old object until the assignment below replaces it.
				if (slot2 != 22) { 
					resources[slot2] = null;
				}
			}
			FixedMath.openResource("/" + fileNumber);
			byte[] rawRes = FixedMath.readEntry(fileIndex);
			
			if (slot2 == 15) { // kept as raw bytes
				resources[slot2] = rawRes;
			} else {
				FixedMath.setSource(rawRes);
				resources[slot2] = readObjectArray(rawRes);
			}
			break;
		}

		case 8: // Apply Frame Data
			applySpriteFrame(fileIndex, levelBytes[(fileIndex * 9) + 1], packedArgs);
			break;

		case 9: // Audio
		{
			FixedMath.openResource("/" + fileNumber);
			byte[] audioBytes = FixedMath.readEntry(fileIndex);
			int id = slot2;
			int len = packedArgs;
			
			// A sound id is filled once; later records for the same id are ignored until it is
			// unloaded.
			if (soundData[id] == null) {
				try {
					// Simple signature check for MIME type
					String mime = "audio/midi";
					if (audioBytes[0] == 77 && audioBytes[1] == 84 && audioBytes[2] == 104 && audioBytes[3] == 100) mime = "audio/midi"; // MThd
					else if (audioBytes[0] == 82 && audioBytes[1] == 73 && audioBytes[2] == 70 && audioBytes[3] == 70) mime = "audio/x-wav"; // RIFF
					else if (audioBytes[0] == 35 && audioBytes[1] == 33 && audioBytes[2] == 65 && audioBytes[3] == 77) mime = "audio/amr"; // #!AM
					else if (audioBytes[0] == 77 && audioBytes[1] == 77 && audioBytes[2] == 77 && audioBytes[3] == 68) mime = "audio/x-smaf"; // MMMD
					
					soundTypes[id] = mime;
					soundData[id] = new byte[audioBytes.length];
					System.arraycopy(audioBytes, 0, soundData[id], 0, audioBytes.length);
					soundLengths[id] = len;
				} catch (Exception e) {
					soundData[id] = null;
				}
			}
			break;
		}

		case 10: // Raw Data Blob
			FixedMath.openResource("/" + fileNumber);
			resources[slot2] = FixedMath.readEntry(fileIndex);
			break;

		case 11: // Byte Table Group
		{
			FixedMath.openResource("/" + fileNumber);
			byte[] tileBytes = FixedMath.readEntry(fileIndex);
			
			// A count byte, then per entry a length byte followed by its data
			int pos = 0;
			// Count and lengths are signed bytes, so each entry holds at most 127 bytes; 2, 3, a,
			// b, c, 1, d gives entries {a, b, c} and {d}.
			int count = tileBytes[pos++];
			soundBanks = new byte[count][];
			for (int i = 0; i < count; i++) {
				int len = tileBytes[pos++];
				soundBanks[i] = new byte[len];
				System.arraycopy(tileBytes, pos, soundBanks[i], 0, len);
				pos += len;
			}
			break;
		}

		default:
			break;
		}
	}

	private static void unloadResource(int index) {
		int base = index * 9;
		byte type = levelBytes[base];
		byte slot = levelBytes[base + 1];

		switch (type) {
		case 9: // Audio
			byte soundSlot = slot;
			stopPlayer(slot);
			if (soundData[soundSlot] != null) {
				if (musicPlayer != null) {
					musicPlayer.close();
					musicPlayer = null;
					soundData[soundSlot] = null;
				}
			}
			break;
		case 0: // Sprite
			// Caches are cleared before the sprite slot is emptied.
			if (sprites[slot] != null) {
				sprites[slot].paletteCache = null;
				sprites[slot].frameCache = null;
				sprites[slot].moduleCache = null;
				sprites[slot].paletteCache = null;
			}
			sprites[slot] = null;
			break;
		case 11: // Byte Table Group
			soundBanks = null;
			break;
		case 7: // Generic Data
			resources[slot] = null;
			break;
		default:
			break;
		}
	}

	private static Object readObjectArray(byte[] data) {
		Object resultArray;
		// The high nibble picks the stored width, the low 3 bits the element type, bit 3 a 16-bit
		// length; 0x2A reads an int[] with a 16-bit length and 32-bit values.
		int typeByte = FixedMath.readByte();
		int dataKind = typeByte >> 4;
		int elemType = typeByte & 7;
		int length = (typeByte & 8) != 0 ? FixedMath.readUShortLE() : FixedMath.readByte();

		switch (elemType) {
		case 0: // byte[]
			byte[] result = new byte[length];
			for (int n = 0; n < length; n++) {
				result[n] = (byte)FixedMath.readByte();
			}
			resultArray = result;
			break;

		case 1: // short[]
			short[] resultShorts = new short[length];
			if (dataKind == 0) {
				for (int n = 0; n < length; n++) {
					resultShorts[n] = (byte)FixedMath.readByte();
				}
			} else {
				for (int n = 0; n < length; n++) {
					resultShorts[n] = (short) FixedMath.readUShortLE();
				}
			}
			resultArray = resultShorts;
			break;

		case 2: // int[]
			int[] resultInts = new int[length];
			if (dataKind == 0) {
				for (int n = 0; n < length; n++) {
					resultInts[n] = (byte)FixedMath.readByte();
				}
			} else if (dataKind == 1) {
				for (int n = 0; n < length; n++) {
					resultInts[n] = (short) FixedMath.readUShortLE();
				}
			} else {
				for (int n = 0; n < length; n++) {
					resultInts[n] = FixedMath.readIntLE();
				}
			}
			resultArray = resultInts;
			break;

		// Types 3-7 nest: the low two bits pick byte, short or int (3 also gives int), and kind 2
		// makes one level of arrays, otherwise two.
		default: // Object array
			Object[] resultObjs;
			int subType = elemType & 3;
			if (subType == 0) {
				resultObjs = (dataKind == 2) ? (Object[]) new byte[length][] : (Object[]) new byte[length][][];
			} else if (subType == 1) {
				resultObjs = (dataKind == 2) ? (Object[]) new short[length][] : (Object[]) new short[length][][];
			} else {
				resultObjs = (dataKind == 2) ? (Object[]) new int[length][] : (Object[]) new int[length][][];
			}
			
			for (int n = 0; n < length; n++) {
				// Each child starts with its own type byte, read from the buffer set by
				// ScaleUtil.setBuffer.
				resultObjs[n] = readObjectArray(data);
			}
			resultArray = resultObjs;
			break;
		}
		return resultArray;
	}

	// Groups below 5 use two values per item, the rest three
	private static int lookupStat(int index) {
		int groupIdx = index / 5;
		int itemIdx = index % 5;
		int rowLen = groupIdx < 5 ? 2 : 3;
		return menuTable[groupIdx][itemIdx * rowLen + 1];
	}

    private static void initLevel2()
    {
        elapsedTicks2 = 0;
        maxTicks = 100000;
        itemSlot = -1;
        comboLevel2 = 1;

        referenceDifficulty = averageScore();
        slotMarks = new int[5];
        if (modeB == 0)
        {
            nextLevel = averageScore();
        }
        if (modeB == 1)
        {
            // A stored slot above zero is 1-based, so it is shifted down. For example, 3 reads
            // saveData[96] in mode 1 and saveData[88] in mode 2.
            int slot = saveData[84];
            if (slot > 0)
            {
                slot -= 1;
            }
            int weaponIdx = saveData[slot + 94];
            nextLevel = weaponIdx;
        }
        if (modeB == 2)
        {
            int slot = saveData[85];
            if (slot > 0)
            {
                slot -= 1;
            }
            int powerIdx = saveData[slot + 86];
            nextLevel = powerIdx;
        }

        if (modeB == 0)
        {
            pickedItems = new int[5];
            // Byte 327 picks the mode 0 item set: 0 uses the preset list, 1-4 use that column of
            // cellTable, and anything higher draws randomly.
            switch (saveData[327])
            {
                case 0:
                    // Initial level: use preset items
                    for (int i = 0; i < 5; ++i)
                    {
                        pickedItems[i] = cellValues2[i];
                        // Store in save data
                        saveData[i + 312] = (byte) pickedItems[i];
                    }
                    break;

                default:
                    if (saveData[327] < 5)
                    {
                        for (int i = 0; i < 5; ++i)
                        {
                            pickedItems[i] = cellTable[i][saveData[327]];
                            // Store in save data
                            saveData[i + 312] = (byte) pickedItems[i];
                        }
                    }
                    else
                    {
                        for (int i = 0; i < 5; ++i)
                        {
                            // Randomly pick one item from each of 5 tiers
                            int rng = FixedMath.randomInt(0, 4);
                            // menuTable rows 0-4 hold (key, item) pairs, so doubling and adding
                            // one selects an item entry. For example, draw 2 reads index 5.
                            rng <<= 1;
                            pickedItems[i] = menuTable[i][rng + 1];
                            // Store in save data
                            saveData[i + 312] = (byte) pickedItems[i];
                        }
                    }
                    break;
            }
            // -1 means nothing is excluded from the next random draw in modes 1 and 2.
            focusIndex = -1;
        }
        else
        {
            int type;
            if (modeB == 1)
            {
                type = 5;
            }
            else
            {
                type = 6;
            }
            pickedItems = new int[3];
            int[] chosen = new int[5];

            // Bytes 328 and 329 track modes 1 and 2 separately. Values 0 and 1 give fixed sets,
            // and only the third pick of the second set is random.
            if (type == 5 && saveData[328] < 2)
            {
                if (saveData[328] == 0)
                {
                    // Initial: use preset drop items
                    pickedItems[0] = cellTable[5][0];
                    pickedItems[1] = cellTable[5][1];
                    pickedItems[2] = cellTable[5][2];
                }
                else
                {
                    pickedItems[0] = cellTable[5][3];
                    pickedItems[1] = cellTable[5][4];
                    pickedItems[2] = cellTable[5][FixedMath.randomInt(0, 2)];
                }

                // The picks always go to saveData 312-316 in mode 0 and 312-314 otherwise.
                for (int i = 0; i < 3; ++i)
                {
                    saveData[i + 312] = (byte) pickedItems[i];
                }
            }
            else if (type == 6 && saveData[329] < 2)
            {
                if (saveData[329] == 0)
                {
                    // Initial: use preset drop items
                    pickedItems[0] = cellTable[6][0];
                    pickedItems[1] = cellTable[6][1];
                    pickedItems[2] = cellTable[6][2];
                }
                else
                {
                    pickedItems[0] = cellTable[6][3];
                    pickedItems[1] = cellTable[6][4];
                    pickedItems[2] = cellTable[6][FixedMath.randomInt(0, 2)];
                }

                for (int i = 0; i < 3; ++i)
                {
                    saveData[i + 312] = (byte) pickedItems[i];
                }
            }
            else
            {
                // At most one of the five slots is excluded, leaving at least four candidates for
                // the three distinct draws.
                if (focusIndex >= 0)
                {
                    for (int i = 0; i < 5; ++i)
                    {
                        if (focusIndex == cellTable[type][i])
                        {
                            chosen[i] = 1;
                            break;
                        }
                    }
                }
                for (int i = 0; i < 3; ++i)
                {
                    int idx;
                    do
                    {
                        idx = FixedMath.randomInt(0, 4);
                    }
                    while (chosen[idx] == 1);

                    chosen[idx] = 1;
                    // Rows 5 and 6 hold (key, item, group) triples, so idx * 3 + 1 is the item of
                    // triple idx.
                    pickedItems[i] = menuTable[type][idx * 3 + 1];
                    saveData[i + 312] = (byte) pickedItems[i];
                }
            }
            // Remember the last pick so the next random draw skips it
            focusIndex = saveData[314];
        }
        answerSlot = 0;
    }

    private static void advanceStage()
    {
        if (modeB == 0)
        {
            // itemSlot starts at -1 and is incremented before use, giving five stages (0-4) in
            // mode 0 and three (0-2) otherwise.
            if (itemSlot < 4)
            {
                itemSlot++;
                currentLevel = pickedItems[itemSlot];
                selectItemGroup(currentLevel);
                busy = false;
                nextState = colorIndex3;
                requestState(61);
            }
            else
            {
                if (!isLocked())
                {
                    pausePlayback();
                    saveProgress(true);
                }
                // buttonPressed has one entry per modeB value 0-2 and marks that mode as
                // completed.
                buttonPressed[modeB] = true;
                requestState(44);
            }
        }
        else
        {
            if (itemSlot < 2)
            {
                itemSlot++;
                currentLevel = pickedItems[itemSlot];
                selectItemGroup(currentLevel);
                busy = false;
                cursorFrame = 4;
                requestState(0);
            }
            else
            {
                buttonPressed[modeB] = true;
                requestState(45);
            }
        }

        // Set null for free mem
        sprites[40] = null;
    }

    private static void resetHudLevel()
    {
        highlightColor = 0;
    }

    private static void computeHudLevel()
    {
        highlightColor = colorIndex3;
        // The two flags never hold together, so they map the modes to groups 5 and 6 without
        // conflict. drawLevelBanner repeats this test.
        boolean flagA = gameMode2 == 2 || (gameMode2 == 1 && modeB == 1);
        boolean flagB = gameMode2 == 3 || (gameMode2 == 1 && modeB == 2);
        if (flagA)
        {
            highlightColor = 5;
        }
        if (flagB)
        {
            highlightColor = 6;
        }
    }

    /**
     * A key with no match in any group leaves colorIndex3 unchanged.
     */
    private static void selectItemGroup(int itemIndex)
    {
        // itemKeys holds two ints per item, with the key first.
        int key = itemKeys[itemIndex << 1];

        // Groups 0-4 hold pairs whose first entry is the item key
        for (int type = 0; type < 5; ++type)
        {
            int count = menuTable[type].length / 2;
            for (int i = 0; i < count; ++i)
            {
                if (key == menuTable[type][i << 1])
                {
                    colorIndex3 = type;
                    return;
                }
            }
        }

        // Groups 5-6 hold triples; the third entry is the group to use
        for (int type = 5; type < 7; ++type)
        {
            int count = menuTable[type].length / 3;
            for (int i = 0; i < count; ++i)
            {
                if (key == menuTable[type][i * 3])
                {
                    colorIndex3 = menuTable[type][i * 3 + 2];
                    return;
                }
            }
        }
    }

    private static void startStage2()
    {
        fadingTrack = -1;
        computeHudLevel();
        result = 0;

        // Compute starting level index
        if (gameMode2 == 1)
        {
            if (modeB == 0)
            {
                // This starts five levels below the player's rank, clamped to 0-89. For example,
                // rank 3 gives 0 and rank 40 gives 35.
                level = referenceDifficulty - 5;
                if (level < 0)
                {
                    level = 0;
                }
                if (level > 89)
                {
                    level = 89;
                }
                levelCount = level;
            }
            else if (modeB == 1)
            {
                levelCount = 0;
                level = 0;
            }
            else
            {
                levelCount = 0;
                level = 0;
            }
        }
        else
        {
            levelCount = columnOffsets[answerSlot];
            level = levelCount;
        }

        // When locked, always start from the beginning
        if (isLocked() && gameMode2 == 1)
        {
            level = 0;
        }
        baseX2 = level;
        // This is the last level of the current column. For example, offsets {0, 30} with slot 0
        // give levels 0-29.
        maxDifficulty = columnOffsets[answerSlot + 1] - 1;
        // Reset per-stage state
        bestStreak = 0;
        streak = 0;
        fastCount = 0;
        normalCount = 0;
        blinkTimer = 0;
        comboCount = 0;
        rawScore = 0;
        resultPending = false;
        active = false;
        gameLost = false;
        needsReload = false;
        carLaunched = false;
        dayScrollOffset = 15;

        // Every listed mode uses the same limits. Any other gameMode2 keeps the previous timeLeft
        // and goalCount.
        switch (gameMode2)
        {
            case 0:
            case 2:
            case 3:
                timeLeft = 50000L;
                goalCount = 50;
                break;

            case 1:
                timeLeft = 50000L;
                goalCount = 50;
                break;
        }
        finished2 = false;
        bonusTime = 0;
        bestScore = 0;
        goodAnswers = 0;
        colEnd = 0;
        accuracy = 0;
        finishFlag = 0;
        busy = true;

        // Reset and discard the current hudList
        if (hudList != null)
        {
            hudList.recycleAll();
            ObjectPool list = hudList;
            list.active.removeAllElements();
            list.available.removeAllElements();
            list.active = null;
            list.available = null;
            hudList = null;
        }
    }

    private static void drawLevelBanner()
    {
        if (currentLevel != 5 && currentLevel != 13)
        {
            int frame = colorIndex3;

            boolean flagA = gameMode2 == 2 || (gameMode2 == 1 && modeB == 1);
            boolean flagB = gameMode2 == 3 || (gameMode2 == 1 && modeB == 2);
            if (flagA)
            {
                frame = 5;
            }
            if (flagB)
            {
                frame = 6;
            }

            sprites[40].setPalette(frame);
            drawLayer(40, 0, 180, 320);
        }
        else
        {
            sprites[40].setPalette(6);
            drawLayer(40, 0, 180, 320);
        }
    }

    private static void prepareMusic(int track)
    {
        try
        {
            if (musicPlayer == null)
            {
                return;
            }

            if (musicPlayer.getState() == Player.UNREALIZED)
            {
                musicPlayer.realize();
                while (musicPlayer.getState() != musicPlayer.REALIZED)
                {
                    Thread.yield();
                }
            }

            if (musicPlayer.getState() == musicPlayer.REALIZED)
            {
                musicPlayer.prefetch();
                while (musicPlayer.getState() != musicPlayer.PREFETCHED)
                {
                    Thread.yield();
                }
            }

            // Volume is set to 100 only for the track countDown() returns. An exception leaves the
            // player in whatever state it reached.
            if (track == countDown())
            {
                volumeControl = (VolumeControl) musicPlayer.getControl("VolumeControl");
                if (volumeControl != null)
                {
                    volumeControl.setLevel(100);
                }
            }
        }
        catch (Exception e)
        {
        }
    }

    private static boolean isMusicPlaying()
    {
        if (musicPlayer == null)
        {
            return false;
        }

        if (musicPlayer.getState() == Player.STARTED)
        {
            return true;
        }
        return false;
    }

    public static void playSoundIfEnabled(int sound)
    {
        // This gate follows isScrolling, while playMusicCue and playLoop follow isWaiting.
        if (!soundFxEnabled)
        {
            return ;
        }
        playSound(sound);
    }

    private static void playMusicCue(int cue, int track)
    {
        // The track argument is not used, and only the cue is played.
        if (!isWaiting)
        {
            return ;
        }
        playSound(cue);
    }

    private static void playLoop(int sound)
    {
        if (!isWaiting)
        {
            return ;
        }
        if (sound >= 0)
        {
            playSound(sound);
        }
    }

    private static void playSound(int soundIndex)
    {
        // On screen 22 sounds 31 and 32 are ignored. On other screens a sound never interrupts
        // playing music unless the current sound is 23.
        if (screenId == 22)
        {
            if (soundIndex == 32 || soundIndex == 31)
            {
                return;
            }
        }
        boolean musicPlaying = isMusicPlaying();
        if (screenId != 22 && currentSound != 23 && musicPlaying)
        {
            return;
        }
        if (soundData[soundIndex] == null)
        {
            return;
        }

        // A new player is built only when the sound changes or no player exists. Repeating the
        // current sound restarts the same player.
        if (soundIndex != currentSound || musicPlayer == null)
        {
            try
            {
                if (musicPlayer != null)
                {
                    musicPlayer.close();
                    musicPlayer = null;
                }

                ByteArrayInputStream stream = new ByteArrayInputStream(soundData[soundIndex]);
                musicPlayer = Manager.createPlayer(stream, soundTypes[soundIndex]);
                prepareMusic(soundIndex);
                // The stream is closed only after prefetch, by which point the player has read the
                // data.
                stream.close();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        // currentSound is updated even if creating the player failed, so a repeat of the same
        // index builds a new player.
        currentSound = soundIndex;

        if (musicPlayer == null)
        {
            return;
        }

        try
        {
            // Sounds 31 and 32 loop without end, and every other sound plays once.
            if (soundIndex == 32 || soundIndex == 31)
            {
                musicPlayer.setLoopCount(-1);
            }
            else
            {
                musicPlayer.setLoopCount(1);
            }
            musicPlayer.start();
            Thread.sleep(50);
        }
        catch (Exception e)
        {
        }
    }

    private static void stopMusic()
    {
        stopPlayer(1);
    }

    private static void stopPlayer(int flag)
    {
        // A negative flag leaves the player running.
        if (flag < 0)
        {
            return;
        }

        try
        {
            if (musicPlayer == null)
            {
                return;
            }

            // The player is taken down one state at a time, STARTED to PREFETCHED to REALIZED,
            // before close. It is always null afterwards unless an exception interrupts the
            // sequence.
            if (musicPlayer.getState() == Player.STARTED)
            {
                musicPlayer.stop();
                while (musicPlayer.getState() != musicPlayer.PREFETCHED)
                {
                    Thread.yield();
                }
            }

            if (musicPlayer.getState() == musicPlayer.PREFETCHED)
            {
                musicPlayer.deallocate();
                while (musicPlayer.getState() != musicPlayer.REALIZED)
                {
                    Thread.yield();
                }
            }

            musicPlayer.close();
            musicPlayer = null;
        }
        catch (Exception e)
        {
        }
    }

    public final void playerUpdate(Player player, String event, Object eventData)
    {
        if (event == "endOfMedia")
        {
        }
        else if (event.equals("error"))
        {
        }
    }

    private static void clearTimers()
    {
        // channelMuted must be at least as long as animTimes2.
        for (int i = 0; i < animTimes2.length; ++i)
        {
            animTimes2[i] = 0L;
            channelMuted[i] = false;
        }
    }

    /**
     * Only channels started through startTimer count down, and each one stops at zero.
     */
    private static void tickTimers()
    {
        for (int i = 0; i < animTimes2.length; ++i)
        {
            if (channelMuted[i])
            {
                animTimes2[i] -= frameDelta;
                if (animTimes2[i] < 0L)
                {
                    animTimes2[i] = 0L;
                }
            }
        }
    }

    private static void startTimer(int index, int duration)
    {
        channelMuted[index] = true;
        animTimes2[index] = duration;
    }

    /**
     * An index never started reads 0 and so counts as expired.
     */
    private static boolean isTimerExpired(int index)
    {
        if (animTimes2[index] > 0L)
        {
            return false;
        }
        return true;
    }

    public static int currentStateCount()
    {
        return stateFrames[stackTop];
    }

    private static void resetStateCount()
    {
        stateFrames[stackTop] = 0;
    }

    private static void requestState(int state)
    {
        requestKind = 1;
        requestedState = state;
        needsLayout2 = true;
    }

    public static void queueState(int state)
    {
        requestKind = 2;
        requestedState = state;
        needsLayout2 = true;
    }

    private static void requestPop()
    {
        requestKind = 3;
        needsLayout2 = true;
    }

    /**
     * Unlike requestState and queueState, these two requests leave needsLayout2 unset.
     */
    private static void requestReplace(int state)
    {
        requestKind = 4;
        requestedState = state;
    }

    private static void requestList(int[] list)
    {
        requestKind = 5;
        pendingList = list;
    }

    /**
     * Requests are deferred to this point, and only the last request made since the previous call
     * is applied. refreshPieces runs before any stack change.
     */
    private static void applyPendingAction()
    {
        if (requestKind != 0)
        {
            refreshPieces();
        }
        switch (requestKind)
        {
            case 1:
                replaceState(requestedState);
                break;

            case 2:
                pushStateId(requestedState);
                break;

            case 3:
                popStateId();
                break;

            case 4:
                unwindTo(requestedState);
                break;

            case 5:
                // pendingList must hold at least one state. The stack unwinds to the first entry
                // and the remaining entries are pushed on top of it in order.
                unwindTo(pendingList[0]);
                if (pendingList.length > 0)
                {
                    for (int i = 1; i < pendingList.length; ++i)
                    {
                        pushStateId(pendingList[i]);
                    }
                }
                break;
        }
        requestKind = 0;
        lastStackDepth = stackTop;
    }

    /**
     * Entering a screen always resets its per-level counter and stamps lastPressMillis.
     */
    private static void replaceState(int state)
    {
        screenId = state;
        stateStack[stackTop] = screenId;
        stateFrames[stackTop] = 0;
        refreshState();
        lastPressMillis = System.currentTimeMillis();
    }

    private static void pushStateId(int state)
    {
        screenId = state;
        stackTop++;
        stateStack[stackTop] = screenId;
        stateFrames[stackTop] = 0;
        refreshState();
        lastPressMillis = System.currentTimeMillis();
    }

    /**
     * A pop does not call refreshState and keeps the lower level's stateFrames count, so that
     * screen resumes where it stopped.
     */
    private static void popStateId()
    {
        stackTop--;
        screenId = stateStack[stackTop];
        needsLayout2 = true;
    }

    /**
     * leaveState runs for every level, including the bottom one. The bottom slot is then replaced
     * with the new state.
     */
    private static void unwindTo(int state)
    {
        while (stackTop >= 0)
        {
            leaveState();
            if (stackTop == 0)
            {
                break;
            }
            popStateId();
        }
        replaceState(state);
    }

    /**
     * This temporarily steps one level down to paint the screen underneath, then restores the top.
     * It needs at least two levels on the stack.
     */
    private static int paintScreenBelow()
    {
        stackTop--;
        int state = screenId = stateStack[stackTop];
        paintScene2();
        stackTop++;
        screenId = stateStack[stackTop];
        return state;
    }

    /**
     * glyphMap must be sorted ascending by column 1. Column 0 holds the glyph index, and a code
     * that is not found maps to glyph 0.
     */
    private static int lookupGlyph(int code)
    {
        int low = 0;
        int high = glyphMap.length - 1;
        while (low <= high)
        {
            // ( low + high ) / 2 ==> ( low + high ) >> 1
            int mid = low + high >> 1;
            if (glyphMap[mid][1] == code)
            {
                return glyphMap[mid][0];
            }
            if (glyphMap[mid][1] < code)
            {
                low = mid + 1;
            }
            else
            {
                high = mid - 1;
            }
        }
        return 0;
    }

    /**
     * Only the first occurrence is replaced. For example, ("a%b%", "%", "x") gives "axb%".
     */
    public static String replaceToken(String text, String target, String replacement)
    {
        int indexOf;
        if ((indexOf = text.indexOf(target)) < 0)
        {
            return text;
        }
        String before = text.substring(0, indexOf);
        int end = indexOf + target.length();
        String after = "";
        if (end < text.length())
        {
            after = text.substring(indexOf + target.length(), text.length());
        }
        return new StringBuffer().append(before).append(replacement).append(after).toString();
    }

    private static String localizeText(String text)
    {
        String text2 = replaceToken(text, markerStrings[0], bannerText);
        int index = -1;
        int value = Integer.MAX_VALUE;
        // This finds the position of the smallest bonusQueue entry, keeping the first on ties. An
        // empty queue leaves index at -1, so strings[62] is used.
        for (int k = 0; k < bonusQueue.length; k++)
        {
            if (value > bonusQueue[k])
            {
                value = bonusQueue[k];
                index = k;
            }
        }
        // Bytes 401 and 402 of saveData index strings directly.
        byte data = saveData[401];
        byte data2 = saveData[402];
        return replaceToken(replaceToken(replaceToken(text2, markerStrings[1], strings[index + 63]), markerStrings[2], strings[data + 0]), markerStrings[3], strings[data2 + 0]);
    }

    public static int drawText(String text, int x, int y, int align, int width)
    {
        // The wrap width is fixed at 1000 and the width argument is not read. The result is the
        // line count.
        return layoutText(text, x, y, align, 1000);
    }

    private static int measureMaxWidth(String text, int align)
    {
        // With centered false, layoutText only measures and draws nothing. The flag is set back to
        // true afterwards, not to its earlier value.
        centered = false;
        layoutText(text, 0, 0, align, Integer.MAX_VALUE);
        centered = true;
        return textWidth2;
    }

    private static int measureTextAdvance(String text, int align, int max)
    {
        centered = false;
        layoutText(text, 0, 0, align, max);
        centered = true;
        return lineGap;
    }

    private static int layoutText(String text, int x, int y, int align, int maxWidth)
    {
        // On null input textWidth2 and lineGap keep the values from the previous call.
        if (text == null)
        {
            return 0;
        }

        int length = text.length();
        int lineStart = 0;
        int pos = 0;
        int maxLineWidth = 0;
        // The align word packs three fields: bits 12-15 select the font, bits 4-7 the horizontal
        // alignment and bits 0-3 the starting frame. For example, 0x1023 gives font 1, right
        // alignment (32) and frame 3.
        int fontIndex = align & 0xF000;
        int frame = align & 0xF;
        int lineHeight = charWidths[fontIndex >> 12];
        lineGap = 0;

        // A factor of 4096 means no scaling. Any other value sends each line through the
        // resampling path below.
        boolean scaled = !(bufferSize2 == 4096);
        int hAlign = align & 0xF0;
        int spriteIndex = comboScores[fontIndex >> 12];
        int lineCount = 0;
        int lineNo = 0;

        while (lineStart < length)
        {
            int lineWidth = 0;
            // last possible line break
            int lastBreak = pos + 1;
            int breakWidth = 0;

            while (pos < length)
            {
                char ch;
                // '^' forces a new line. '|' plus one character switches the frame and takes no
                // width. '$' also ends the line.
                if ((ch = text.charAt(pos)) == '^')
                {
                    pos++;
                    break;
                }
                else if (ch == '|')
                {
                    pos += 2;
                    continue;
                }
                else if (ch == '$')
                {
                    pos++;
                    break;
                }

                if (ch >= '!' && ch <= 'z')
                {
                    lineWidth += sprites[spriteIndex].advance(ch - '!') + sprites[spriteIndex].partEntries[(sprites[spriteIndex].partStarts[ch - '!'] << 2) + 1];
                }
                else if (ch >= '\u00a1' && ch <= '\u042f')
                {
                    lineWidth += sprites[spriteIndex].advance(lookupGlyph(ch));
                }
                else if (ch == '{')
                {
                    lineWidth += sprites[spriteIndex].advance(97);
                }
                else
                {
                    lineWidth += ((lineWidth == 0) ? 0 : 10);
                }

                lineWidth += ((ch == ' ') ? 0 : hitScores[fontIndex >> 12]);

                // A character still fits if only its trailing spacing, or a space's 10-unit gap,
                // runs past maxWidth. Trailing gaps therefore never force a wrap on their own.
                if (lineWidth <= maxWidth || (ch != ' ' && lineWidth - hitScores[fontIndex >> 12] <= maxWidth) || (ch == ' ' && lineWidth - 10 <= maxWidth))
                {
                    if (ch == ' ')
                    {
                        // break delim
                        char next = '\0';
                        if (pos + 1 < length)
                        {
                            next = text.charAt(pos + 1);
                        }
                        // A space followed by '!' or ':' is not a break point, so that punctuation
                        // never starts a new line.
                        if (next != '!' && next != ':')
                        {
                            lastBreak = pos;
                            // The space's own 10 units are excluded, so a line broken here is
                            // measured without its trailing gap.
                            breakWidth = lineWidth - 10;
                        }
                    }
                    else if (ch == '.')
                    {
                        lastBreak = pos;
                        breakWidth = lineWidth;
                    }
                    else if (ch == '!')
                    {
                        lastBreak = pos;
                        breakWidth = lineWidth;
                    }
                    else if (ch == ':')
                    {
                        lastBreak = pos;
                        breakWidth = lineWidth;
                    }
                    pos++;
                    continue;
                }

                if (pos > 0)
                {
                    pos++;
                }

                // Without any break point the overflowing character is kept on this line, so a
                // single long word can exceed maxWidth.
                if (breakWidth > 0)
                {
                    lineWidth = breakWidth;
                    // Restarting just after the break keeps '.', '!' and ':' on the current line
                    // and lets a breaking space end it.
                    pos = lastBreak + 1;
                }
                break;
            }

            // The widest line is recorded before any scaling, so textWidth2 is always an unscaled
            // width.
            if (maxLineWidth < lineWidth)
            {
                maxLineWidth = lineWidth;
            }

            if (scaled)
            {
                dirty = true;
                cursorZ = lineWidth;
                lineWidth = FixedMath.longToFixed(lineWidth * bufferSize2);
                // The scaled line is first rendered into levelRows, so all 14040 entries are
                // cleared for every scaled line.
                for (int i = 0; i < 14040; ++i)
                {
                    levelRows[i] = 0;
                }
            }

            int cursor;
            if (centered)
            {
                if (hAlign == 32)  // right
                {
                    cursor = x - lineWidth;
                }
                else if (hAlign == 16)  // centre
                {
                    // For example, x = 160 with a 100-wide line starts drawing at 110.
                    cursor = x - lineWidth / 2;
                }
                else
                {
                    cursor = x;
                }

                int lineOrigin = cursor;
                trailG = y;

                for (int idx = lineStart; idx < pos; ++idx)
                {
                    int code = text.charAt(idx);
                    if (code == 94)  // char: ^
                    {
                        break;
                    }
                    else if (code == 124)  // char: |
                    {
                        if (!debugMode)
                        {
                            // "|A" selects frame 10, which is drawn as frame 1. Any other
                            // character after '|' is read as a digit.
                            if (text.charAt(idx + 1) == 65) // char: A
                            {
                                frame = 10;
                            }
                            else
                            {
                                frame = text.charAt(idx + 1) - 48; // '0'
                            }
                        }
                        ++idx;
                    }
                    else if (code == 36)  // char: $
                    {
                        ++idx;
                    }
                    else
                    {
                        if (code < 128)
                        {
                            if (code == 96)  // char: `
                            {
                                code = 1;
                            }
                            else if (code >= '!' && code <= 'z')
                            {
                                code -= '!';
                            }
                            else if (code == '{')
                            {
                                code = 97;
                            }
                            else
                            {
                                cursor += (idx != lineStart) ? 10 : 0;
                                continue;
                            }
                        }
                        else if (code >= '\u00a1' && code <= '\u042f')
                        {
                            code = lookupGlyph(code);
                        }
                        else
                        {
                            // An unmapped character adds a 10-unit gap, or the font spacing when
                            // it starts the line.
                            cursor += (idx != lineStart) ? 10 : hitScores[fontIndex >> 12];
                            continue;
                        }

                        // Lines more than one line height above 0 or below 640 + lineHeight are
                        // skipped for drawing, but the cursor still advances.
                        if (y < -lineHeight || y > lineHeight + 640)
                        {
                            continue;
                        }

                        if (frame == 10)
                        {
                            frame = 1;
                        }

                        // Only lines between clipStart and clipEnd are drawn. Other lines are
                        // still measured so wrapping stays the same.
                        if (lineNo >= clipStart && lineNo <= clipEnd)
                        {
                            sprites[spriteIndex].setPalette(frame);
                            cursorX = cursor - lineOrigin;
                            sprites[spriteIndex].paintFrame(graphics, code, cursor, y, 0);
                        }

                        // Codes 0-89 get the same extra frameData term the measuring pass adds, so
                        // drawn and measured widths agree.
                        if (code >= 0 && code <= 89)
                        {
                            cursor += (sprites[spriteIndex].advance(code) + hitScores[fontIndex >> 12] + sprites[spriteIndex].partEntries[(sprites[spriteIndex].partStarts[code] << 2) + 1]);
                        }
                        else
                        {
                            cursor += sprites[spriteIndex].advance(code) + hitScores[fontIndex >> 12];
                        }
                    }
                }
            }

            if (scaled)
            {
                int scaleX = FixedMath.fixedDiv(4096, bufferSize2);

                int dstW = FixedMath.longToFixed(cursorZ * bufferSize2);
                int dstH = FixedMath.longToFixed(39 * bufferSize2);
                int[] out = pixelBuffer;
                for (int row = 0; row < dstH; ++row)
                {
                    // Source coordinates step by 4096/bufferSize2 in 12-bit fixed point, mapping
                    // each output pixel back to its nearest source pixel.
                    int srcRow = row * scaleX >> 12;
                    for (int col = 0; col < dstW; ++col)
                    {
                        out[row * dstW + col] = levelRows[srcRow * cursorZ + (col * scaleX >> 12)];
                    }
                }

                dirty = false;
                // Resetting the factor after the first line means only that line is resampled.
                // Later lines in the same call are laid out unscaled.
                bufferSize2 = 4096;
            }

            lineStart = pos;
            y += lineHeight;
            ++lineNo;
            // lineGap ends as the total text height, e.g. 3 lines of height 20 give 60.
            lineGap += lineHeight;
            ++lineCount;
        }

        textWidth2 = maxLineWidth;
        // The sprite is returned to frame 0 so that a '|' frame switch does not carry into the
        // next draw.
        sprites[spriteIndex].setPalette(0);
        return lineCount;
    }

////////////////////////////////////////////////////////////////////////////////////////////////////

	private static void pushMessage(
		String message)
	{
		// The first message goes to dateLine and later ones overwrite messageB. cooldown counts
		// every call.
		if (cooldown == 0)
		{
			dateLine = message;
		}

		else
		{
			messageB = message;
		}

		++cooldown;

		return;
	}

////////////////////////////////////////////////////////////////////////////////////////////////////

	private static void initSaveData()
	{
		// Bytes 398, 399 and 690 survive a reset. Everything else starts from zero except the
		// defaults below.
		byte byte0 = 0;
		byte byte1 = 0;
		checksum = 0;
		playStartMillis = System.currentTimeMillis();

		if (saveData != null)
		{
			byte0 = saveData[398];
			byte1 = saveData[399];
		}

		byte byte2 = 0;

		if (saveData != null)
		{
			byte2 = saveData[690];
		}

		saveData = new byte[1000];
		saveData[336] = 2;
		saveData[341] = 2;
		saveData[346] = 2;
		saveData[351] = 2;
		saveData[356] = 2;
		saveData[372] = 2;
		saveData[86] = 70;
		saveData[94] = 100;
		saveData[395] = 0;
		saveData[398] = byte0;
		saveData[399] = byte1;
		saveData[690] = byte2;

		for (int i = 0; i < 105; ++i)
		{
			saveData[i + 404] = 7;
		}

		stampDate();
		loadHighScores();

		return;
	}

////////////////////////////////////////////////////////////////////////////////////////////////////

	private static void stampDate()
	{
		TimeZone timezone = TimeZone.getDefault();
		Calendar calendar = Calendar.getInstance(timezone);
		int year = calendar.get(1);
		int month = calendar.get(2);
		int day = calendar.get(5);
		int hour = to24Hour(calendar.get(10), calendar.get(9));
		int minute = calendar.get(12);

		// This must run before the stored date below is overwritten: checkDateStatus compares
		// today with the previously saved date, so moving it after the writes would always see the
		// same day.
		checkDateStatus();

		FixedMath.writeShortBE(saveData, 330, year);
		saveData[332] = (byte)month;
		saveData[333] = (byte)day;
		saveData[334] = (byte)hour;
		saveData[335] = (byte)minute;

		return;
	}

////////////////////////////////////////////////////////////////////////////////////////////////////

	// Converts a 12-hour clock value and its AM/PM flag to a 24-hour value.
	private static int to24Hour(
		int hour,
		int ampm)
	{
		int result;

		// For example, hour 3 with ampm 1 gives 15, and 12 with ampm 0 gives 0.
		if (hour == 12 && ampm == 1)
		{
			result = hour;
		}

		else if (hour == 12 && ampm == 0)
		{
			result = 0;
		}

		else if (ampm == 1)
		{
			result = hour + 12;
		}

		else
		{
			result = hour;
		}

		return result;
	}

////////////////////////////////////////////////////////////////////////////////////////////////////

	private static int checkDateStatus()
	{
		TimeZone timezone = TimeZone.getDefault();
		Calendar calendar = Calendar.getInstance(timezone);
		// Coarse day ordinal used only to compare order, not to count days. Calendar months are
		// zero-based, matching the stored byte at 332.
		int n1 = calendar.get(1) * 365 + calendar.get(2) * 30 + calendar.get(5);
		int n2 = FixedMath.readShortBE(saveData, 330) * 365 + saveData[332] * 30 + saveData[333];
		int n3;

		// A clock set back zeroes the budget at 372. A later day refills it to 2. The same day
		// keeps what is left.
		if (n1 < n2)
		{
			n3 = 0;
			saveData[372] = 0;
		}

		else if (n1 > n2)
		{
			n3 = 2;
			saveData[372] = 2;
		}

		else
		{
			n3 = saveData[372];
		}

		return n3;
	}

////////////////////////////////////////////////////////////////////////////////////////////////////

	private static int readLevelScore(
		int level,
		int i)
	{
		// Three shorts per level from offset 102. Level 2, i 1 reads offset 102 + 12 + 2 = 116.
		return FixedMath.readShortBE(saveData, 102 + level * 6 + (i << 1));
	}

////////////////////////////////////////////////////////////////////////////////////////////////////

	private static int findLevelIndex()
	{
		for (int i = 0; i < menuTable[5].length / 3; ++i)
		{
			// menuTable[5] holds triples whose second value is matched. No match returns 0, the
			// same as the first entry.
			if (currentLevel == menuTable[5][i * 3 + 1])
			{
				return i;
			}
		}

		return 0;
	}

////////////////////////////////////////////////////////////////////////////////////////////////////

	private static int readRank(
		int level,
		int i)
	{
		// Same layout as readLevelScore, starting at offset 282.
		return FixedMath.readShortBE(saveData, 282 + level * 6 + (i << 1));
	}

////////////////////////////////////////////////////////////////////////////////////////////////////

	private static void writeStat(
		int index,
		int value)
	{
		// Shorts from offset 317. Index 3 lands at 323.
		FixedMath.writeShortBE(saveData, 317 + (index << 1), value);

		return;
	}

////////////////////////////////////////////////////////////////////////////////////////////////////

	private static int readSlot(
		int index)
	{
		return FixedMath.readShortBE(saveData, 317 + (index << 1));
	}

////////////////////////////////////////////////////////////////////////////////////////////////////

	private static void pausePlayback()
	{
		// Ring of 8 slots of five shorts each, starting at offset 3, with the count at 83. When
		// full, slots 1..7 shift down one and the newest goes into slot 7 (offset 73).
		if (saveData[83] >= 8)
		{
			saveData[83] = 8;

			for (int i = 0; i < 7; ++i)
			{
				System.arraycopy(saveData, 3 + (i + 1) * 10, saveData, 3 + i * 10, 10);
			}

			for (int i = 0; i < 5; ++i)
			{
				FixedMath.writeShortBE(saveData, 3 + (saveData[83] - 1) * 10 + (i << 1), bonusQueue[i]);
			}
		}

		else
		{
			for (int i = 0; i < 5; ++i)
			{
				FixedMath.writeShortBE(saveData, 3 + saveData[83] * 10 + (i << 1), bonusQueue[i]);
			}

			++saveData[83];
		}

		return;
	}

////////////////////////////////////////////////////////////////////////////////////////////////////

	private static boolean isLocked()
	{
		// True only while the counter at 327 is still 0.
		return 0 == saveData[327];
	}

////////////////////////////////////////////////////////////////////////////////////////////////////

	private static void loadHighScores()
	{
		bonusQueue = new int[5];

		for (int i = 0; i < 5; ++i)
		{
			// An empty history reads slot 0. Otherwise it reads the newest slot, count - 1.
			if (saveData[83] == 0)
			{
				bonusQueue[i] = FixedMath.readShortBE(saveData, 3 + saveData[83] * 10 + (i << 1));
			}

			else
			{
				bonusQueue[i] = FixedMath.readShortBE(saveData, 3 + (saveData[83] - 1) * 10 + (i << 1));
			}
		}

		return;
	}

////////////////////////////////////////////////////////////////////////////////////////////////////

	private static boolean isCompleted(
		int i)
	{
		return 2 == saveData[i + 336];
	}

////////////////////////////////////////////////////////////////////////////////////////////////////

	private static boolean isUnlocked2(
		int i)
	{
		return saveData[i + 336] >= 1;
	}

////////////////////////////////////////////////////////////////////////////////////////////////////

	private static boolean hasReachedStage()
	{
		return saveData[327] >= 5;
	}

////////////////////////////////////////////////////////////////////////////////////////////////////

	private static boolean collectPendingUnlocks()
	{
		// Entry states at 336..370 are 0 for locked, 1 for earned but not shown, and 2 for shown.
		// At most saveData[372] entries move from 1 to 2 per day.
		checkDateStatus();

		if (saveData[372] == 0)
		{
			pendingCount = 0;

			return false;
		}

		pendingCount = 0;

		for (int i = 0; i < 35; ++i)
		{
			if (saveData[i + 336] == 1)
			{
				saveData[i + 336] = 2;

				if (i < 25)
				{
					pendingCells[pendingCount] = cellTable[i / 5][i % 5];
					pendingRows[pendingCount] = i / 5;
				}

				else
				{
					// Equals row i / 5 and column i % 5, the same as the branch above. For
					// example, i = 27 gives row 5, column 2.
					pendingCells[pendingCount] = cellTable[5 + (i - 25) / 5][(i - 25) % 5];
					pendingRows[pendingCount] = 5 + (i - 25) / 5;
				}

				++pendingCount;
				--saveData[372];

				if (saveData[372] == 0)
				{
					break;
				}
			}
		}

		// Saves even when nothing changed, so the refreshed date is stored.
		saveProgress(true);

		return pendingCount > 0;
	}

////////////////////////////////////////////////////////////////////////////////////////////////////

	private static void advanceProgress()
	{
		// Runs at most once while needsRedraw2 stays true.
		if (needsRedraw2)
		{
			return;
		}

		needsRedraw2 = true;
		int i;
		int j;
		int j2;

		if (modeB == 0)
		{
			if (saveData[327] < 26)
			{
				for (i = 0; i < 5; ++i)
				{
					for (j = 0; j < 4; ++j)
					{
						if (
							spawnTable[j][i] == saveData[327] && !isUnlocked2(i * 5 + j + 1)
						)
						{
							saveData[336 + i * 5 + j + 1] = 1;
						}
					}
				}
			}

			if (saveData[327] < 26)
			{
				++saveData[327];
			}
		}

		if (modeB == 1)
		{
			// Offsets 361 + n and 366 + n are entries 25 + n and 30 + n, which keeps them
			// consistent with isUnlocked2.
			if (saveData[328] < 5 && !isUnlocked2(25 + saveData[328]))
			{
				saveData[361 + saveData[328]] = 1;
			}

			if (saveData[328] < 5)
			{
				++saveData[328];
			}
		}

		if (modeB == 2)
		{
			if (saveData[329] < 5 && !isUnlocked2(30 + saveData[329]))
			{
				saveData[366 + saveData[329]] = 1;
			}

			if (saveData[329] < 5)
			{
				++saveData[329];
			}
		}

		loadHighScores();

		for (j2 = 0; j2 < bonusQueue.length; ++j2)
		{
			// Each of the five scores marks entries 1..4 of its row at thresholds 250, 450, 650
			// and 850. Column 0 is never set here.
			if (bonusQueue[j2] > 250 && !isUnlocked2(j2 * 5 + 1))
			{
				saveData[336 + j2 * 5 + 1] = 1;
			}

			if (bonusQueue[j2] > 450 && !isUnlocked2(j2 * 5 + 2))
			{
				saveData[336 + j2 * 5 + 2] = 1;
			}

			if (bonusQueue[j2] > 650 && !isUnlocked2(j2 * 5 + 3))
			{
				saveData[336 + j2 * 5 + 3] = 1;
			}

			if (bonusQueue[j2] > 850 && !isUnlocked2(j2 * 5 + 4))
			{
				saveData[336 + j2 * 5 + 4] = 1;
			}
		}

		saveProgress(true);

		return;
	}

////////////////////////////////////////////////////////////////////////////////////////////////////

	private static void resetProgress()
	{
		needsLayout = !needsLayout;

		for (int i = 0; i < 35; ++i)
		{
			saveData[i + 336] = 2;
		}

		// 5 makes hasReachedStage true.
		saveData[327] = 5;

		saveProgress(true);

		return;
	}

////////////////////////////////////////////////////////////////////////////////////////////////////

	// Writes the save record when update is true, otherwise reads it back into saveData.
	private static void saveProgress(
		boolean update)
	{
		try
		{
			recordStore = RecordStore.openRecordStore("BC3", true);
			// The enumeration is taken before addRecord and is not kept updated, so on a fresh
			// store neither branch below sees the new record and the just-added initial data
			// stands.
			recordEnumeration = recordStore.enumerateRecords(null, null, false);

			if (!recordEnumeration.hasNextElement())
			{
				initSaveData();
				recordStore.addRecord(saveData, 0, saveData.length);
			}

			if (update)
			{
				stampDate();
				// Accumulated play time: checksum plus the milliseconds since playStartMillis was
				// set.
				FixedMath.writeLongBE(saveData, 681, checksum + System.currentTimeMillis() - playStartMillis);

				if (recordEnumeration.hasNextElement())
				{
					int id = recordEnumeration.nextRecordId();
					recordStore.setRecord(id, saveData, 0, saveData.length);
				}
			}

			else
			{
				if (recordEnumeration.hasNextElement())
				{
					int id = recordEnumeration.nextRecordId();
					recordStore.getRecord(id, saveData, 0);

					firstYear = FixedMath.readShortBE(saveData, 330);
					firstMonth = saveData[332];
					firstDay = saveData[333];

					// A stored year of 0 means no date was ever saved, so today is used as the
					// start date.
					if (firstYear == 0)
					{
						TimeZone timezone = TimeZone.getDefault();
						Calendar calendar = Calendar.getInstance(timezone);
						firstYear = calendar.get(1);
						firstMonth = calendar.get(2);
						firstDay = calendar.get(5);
					}

					stampDate();
					loadHighScores();
				}
			}

			recordStore.closeRecordStore();
			recordEnumeration.destroy();
			recordStore = null;
			recordEnumeration = null;
		}

		catch (Exception exception)
		{
		}

		finally
		{
			try
			{
				if (recordEnumeration != null)
				{
					recordEnumeration.destroy();
					recordEnumeration = null;
				}

				if (recordStore != null)
				{
					RecordStore store = recordStore;
					recordStore = null;
					store.closeRecordStore();
				}
			}

			catch (Exception exception)
			{
			}
		}

		return;
	}

////////////////////////////////////////////////////////////////////////////////////////////////////

	protected final void pointerPressed(
		int x,
		int y)
	{
		if (inputLocked)
		{
			return;
		}

		if (screenId == 70)
		{
			ExtraContent.onPress(x, y);

			return;
		}

		ClickRegion button;

		// Scanned from the last added button down, so the most recently added one under the
		// pointer wins and only that one is handled.
		for (int i = buttons2.size() - 1; i >= 0; --i)
		{
			button = (ClickRegion)buttons2.elementAt(i);

			if (button.contains(x, y))
			{
				if (button.tag == 203)
				{
					exitRequested2 = true;
				}

				if (button.tag == 204)
				{
					downHeld = true;
				}

				if (button.tag == 205)
				{
					prevRequested = true;
				}

				if (button.tag == 206)
				{
					nextRequested = true;
				}

				// 201 and 202 start a hold timed from holdStart instead of queuing pendingEvent.
				if (button.tag == 201)
				{
					exitRequested = true;
					holdStart = blinkTime;

					return;
				}

				else if (button.tag == 202)
				{
					highlightActive = true;
					holdStart = blinkTime;

					return;
				}

				if (button.tag == 209)
				{
					cursorX2 = 1;
					result = 1;
					queueState(11);
				}

				if (button.tag == 210)
				{
					cursorX2 = -1;
					result = -1;
					queueState(11);
				}

				pendingEvent = button;

				return;
			}
		}
	}

////////////////////////////////////////////////////////////////////////////////////////////////////

	protected final void pointerReleased(
		int x,
		int y)
	{
		if (screenId == 70)
		{
			ExtraContent.onRelease(x, y);

			return;
		}

		fireHeld = true;

		ClickRegion button;

		// Unlike press, the loop does not stop at a hit, so every button is visited.
		for (int i = buttons2.size() - 1; i >= 0; --i)
		{
			button = (ClickRegion)buttons2.elementAt(i);

			if (button.contains(x, y))
			{
				if (
					button.tag != 203 &&
					button.tag != 204 &&
					button.tag != 205 &&
					button.tag != 206
				)
				{
					if (button.tag == 201 || button.tag == 202)
					{
						inputLocked = true;
					}

					else
					{
						actionPending = true;
					}

					if (
						screenId == 55 ||
						screenId == 56 ||
						screenId == 54 ||
						button.tag == 2049 ||
						button.tag == 516
					)
					{
						actionPending = false;
					}
				}

				tapHandled = true;

				if (screenId == 69 && button.tag == 203)
				{
					exitRequested2 = false;
				}
			}

			else
			{
				// Simulates a fire press once for each button the pointer is not over.
				if (screenId == 57 && button.tag != 201 && hintState != 2)
				{
					keyPressed(-5);
					keyReleased(-5);
					actionPending = false;
				}
			}
		}

		if (
			screenId == 3 ||
			screenId == 12 ||
			screenId == 11 ||
			screenId == 61 ||
			screenId == 68
		)
		{
			keyPressed(-5);
			keyReleased(-5);
			actionPending = true;
			clearButtons();
		}

		if (screenId == 37 && !tapHandled)
		{
			keyPressed(-5);
			keyReleased(-5);
		}

		if (
			screenId == 60 ||
			screenId == 45 ||
			screenId == 25 ||
			screenId == 44 ||
			screenId == 59
		)
		{
			// A single page always advances with KEY_NUM5, even when a button was hit.
			if (pageCount == 1)
			{
				tapHandled = false;
			}

			if (!tapHandled)
			{
				keyPressed(53);
				keyReleased(53);
			}
		}

		if (screenId == 53)
		{
			if (lineCount < 2)
			{
				tapHandled = false;
			}

			if (!tapHandled)
			{
				keyPressed(53);
				keyReleased(53);
			}
		}

		if (screenId == 58 && hintState != 1)
		{
			keyPressed(-5);
			keyReleased(-5);
			actionPending = true;
			clearButtons();
		}

		// Reset so the next release starts unhandled.
		tapHandled = false;

		return;
	}

////////////////////////////////////////////////////////////////////////////////////////////////////

	protected final void pointerDragged(
		int x,
		int y)
	{
		if (inputLocked)
		{
			return;
		}

		if (screenId == 70)
		{
			ExtraContent.onDrag(x, y);

			return;
		}

		// Any drag clears a pending action. Dragging onto 201 or 202 starts a hold just as a press
		// does.
		actionPending = false;

		ClickRegion button;

		for (int i = buttons2.size() - 1; i >= 0; --i)
		{
			button = (ClickRegion)buttons2.elementAt(i);

			if (button.contains(x, y))
			{
				if (button.tag == 201)
				{
					exitRequested = true;
					holdStart = blinkTime;

					return;
				}

				else if (button.tag == 202)
				{
					highlightActive = true;
					holdStart = blinkTime;

					return;
				}

				if (
					screenId == 2 ||
					screenId == 51 ||
					screenId == 50 ||
					screenId == 13 ||
					screenId == 40 ||
					screenId == 57 ||
					screenId == 67 ||
					screenId == 73
				)
				{
					pendingEvent = button;
				}
			}

			else
			{
				if (button.tag >= 201)
				{
					actionPending = false;
				}
			}
		}

		return;
	}

////////////////////////////////////////////////////////////////////////////////////////////////////

	private static void addButton(
		int x,
		int y,
		int w,
		int h,
		int id,
		boolean enabled)
	{
		ClickRegion button;

		if (id == 201 || id == 202 || id == 207)
		{
			button = new ClickRegion(x, y, w, h, id, enabled);
		}

		else
		{
			button = new ClickRegion(x, y, w, h, id, enabled);
		}

		buttons2.addElement(button);
		// Any earlier hit is dropped so it cannot refer to an outdated set of buttons.
		pendingEvent = null;

		return;
	}

////////////////////////////////////////////////////////////////////////////////////////////////////

	private static void clearButtons()
	{
		buttonsDirty = false;
		buttons2.removeAllElements();

		return;
	}

////////////////////////////////////////////////////////////////////////////////////////////////////

	private static void removeButtonsOfKind(
		int kind)
	{
		// Removes only the most recently added button with that value, then stops.
		for (int i = buttons2.size() - 1; i >= 0; --i)
		{
			ClickRegion button = (ClickRegion)buttons2.elementAt(i);

			if (button.tag == kind)
			{
				buttons2.removeElementAt(i);

				break;
			}
		}

		return;
	}

    /**
     * Options row 6: opens the credits screen (state 69) over the options menu, as row 5 does.
     * The options table has rows only up to 5 unless a seventh row is added, so this is reached
     * only from the keys.
     */
    private static void openCredits() {
        queueState(69);
    }

    /**
     * Screen 8: starts the memorise phase. Every piece of the round is shown; when timer 0 runs out
     * the update hides them all again and input opens.
     */
    private static void beginRound() {
        for (int tile = 0; tile < spriteGroup.active.size(); tile++) {
            ((Actor) spriteGroup.active.elementAt(tile)).active = true;
        }
    }

    /**
     * Screen 62: a short vibration when the maze is turned, when the ball lands on a floor and when
     * it reaches the finish (the 128x160 build vibrates at the same three places).
     */
    private static void startStage2Helper() {
        Display.getDisplay(engine).vibrate(100);
    }
}
