/*
 * Declares the shared state of a MIDP game canvas: timing and pause flags, a current state number
 * and a pending one, scoring, fixed-point motion constants, layout and color tables, and storage
 * for menus, text, sound, record-store data and many per-minigame values. The class is a
 * GameCanvas that also implements Runnable. Every field except frameStart and frameDuration is
 * static, so almost all of this state is shared by any number of instances. Only a few fields get
 * values in their declarations. Other object and array fields start as null, and numbers and flags
 * start at zero or false.
 */
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Extending GameCanvas gives this class the off-screen buffer and key-state polling of the MIDP
 * game API. Implementing Runnable lets an instance serve as the body of a Thread.
 */
public final class GameView extends GameCanvas implements Runnable
{
	/**
	 * Because it is static, one Graphics reference is shared by every instance. It stays null
	 * until assigned, so drawing through it before then throws NullPointerException.
	 */
	static Graphics graphics = null;
	private static long startTime;
	/**
	 * Public and static, so any class can read or replace this reference. It is null until
	 * something sets it.
	 */
	public static GloftBRC3 midlet;
	private static long lastTime;
	public static long currentTime;
	/**
	 * The explicit false matches the default; paused and running below rely on the default
	 * instead.
	 */
	private static boolean initialized = false;
	private static boolean paused;
	private static boolean running;
	private static long pauseTime;
	private static boolean keyLocked;
	/**
	 * frameStart and frameDuration are the only instance fields, so each canvas keeps its own
	 * frame timing while everything else is shared.
	 */
	private long frameStart = 0L;
	private long frameDuration;
	private static int gameState;
	/**
	 * Starts at -1 while gameState starts at 0, so the two differ when the class is loaded.
	 */
	private static int nextState = -1;
	private static String statusText = "";
	/**
	 * Declared without an initializer, so it is null until assigned. Indexing it or reading its
	 * length before then throws NullPointerException, and the same holds for the other
	 * uninitialized array fields below, lookupTable aside.
	 */
	private static int[][] stateTable;
	private static int[] stateParams;
	/**
	 * 262144 is 64 × 4096, which is 2^18 or 64 times fixedOne.
	 */
	private static int fixedScale = 262144;
	private static int baseSpeed = 80;
	/**
	 * 3276 against fixedOne's 4096 gives a ratio of about 0.8 (3276 / 4096 ≈ 0.7998).
	 */
	private static int speedFactor = 3276;
	/**
	 * minSpeed 40 is below baseSpeed 80, and maxSpeed 140 is above it.
	 */
	private static int minSpeed = 40;
	private static int maxSpeed = 140;
	/**
	 * 2457 / 4096 ≈ 0.6 in the scale set by fixedOne.
	 */
	private static int friction = 2457;
	/**
	 * 4096 is 2^12. A product of two values in this scale carries 4096 squared and needs one
	 * division by 4096, or a right shift by 12, to return to the scale.
	 */
	private static int fixedOne = 4096;
	/**
	 * fastMode and demoMode are explicitly false, the same as the default.
	 */
	private static boolean fastMode = false;
	private static boolean demoMode = false;
	/**
	 * Computed once at class initialization: 4096 - 2457 = 1639, about 0.4 of fixedOne, so
	 * friction plus this value equals fixedOne. It does not follow later writes to friction or
	 * fixedOne. It must stay declared after both, because Java rejects a simple-name forward
	 * reference in a static initializer.
	 */
	private static int frictionComplement = fixedOne - friction;
	private static int screenWidth;
	private static int screenHeight;
	private static int centerX;
	private static int centerY;
	private static boolean touchActive;
	private static boolean dragActive;
	private static int touchX;
	/**
	 * Sixteen values fixed at class load. Changing the length or order of the array shifts every
	 * position that a reader indexes.
	 */
	private static int[] layoutRects = {70, 16, 1, 1, 94, 18, 1, 1, 80, 14, 1, 1, 54, 36, 2, 1};
	/**
	 * 27 values, each below 16777216 (0x1000000), so every one fits the 24-bit 0xRRGGBB form that
	 * Graphics.setColor(int) accepts. colorOrder and colorIndex are separate fields and start as
	 * null and 0.
	 */
	private static int[] colorPalette = {1867231, 7526143, 1655971, 16623620, 16770473, 15041280, 9641451, 13276671, 7284633,
			6414107, 14221164, 3123488, 16188744, 16748499, 13303811, 5318101, 7819254, 5844192, 2667048, 10354483,
			1667345, 11119017, 14342874, 10658466, 16515189, 16735395, 16581480};
	private static int[] colorOrder;
	private static int colorIndex;
	/**
	 * Three flags, all false after allocation because boolean arrays default to false.
	 */
	private static boolean[] optionFlags = new boolean[3];
	private static boolean firstRun = true;
	private static int scrollOffset = 0;
	/**
	 * scrollStart is -60 while scrollOffset starts at 0, so the two start 60 apart.
	 */
	private static int scrollStart = -60;
	private static int scrollTarget;
	private static long timerStart;
	private static long timerEnd;
	private static int elapsedSeconds;
	private static int remainingSeconds;
	public static int score;
	private static int bestScore;
	private static int bonus;
	private static int combo;
	private static int maxCombo;
	private static int streak;
	private static ActorBank mainActors;
	private static ActorBank effectActors;
	private static long animationTime;
	private static int animationFrame;
	/**
	 * Twenty values, an even count, written as ten adjacent pairs.
	 */
	private static int[] offsetPairs = {9, 33, 14, 36, 19, 40, 27, 47, 28, 48, 38, 58, 23, 44, 37, 57, 62, 60, 63, 62};
	private static int[][] gridCells;
	private static int[] gridRow;
	private static int[][] pathPoints;
	private static int[] pathLengths;
	private static boolean pathComplete;
	private static int pathIndex;
	private static int[] shapeX;
	private static int[] shapeY;
	private static int shapeCount;
	private static int[][] shapeData;
	private static int[][] shapeColors;
	private static int[] shapeOrder;
	private static int[][] tileMap;
	private static int[] tileTypes;
	private static int[] tileStates;
	private static int tileCount;
	private static int selectedTile;
	private static int[][] cardValues;
	private static int[] cardStates;
	private static int cardCount;
	private static String questionText;
	private static int questionIndex;
	private static int answerIndex;
	private static int correctAnswer;
	private static int[] answerOptions;
	private static int optionCount;
	private static boolean answered;
	private static int answerTimer;
	private static int feedbackTimer;
	/**
	 * An array of byte arrays. Each row is its own array, so rows may differ in length or be null.
	 */
	private static byte[][] resourceData;
	private static int resourceIndex;
	private static int loadStep;
	private static int loadTotal;
	/**
	 * level, like difficulty, gameMode, score and language, is public and static, so any class can
	 * change it without going through this one.
	 */
	public static int level;
	private static int levelCount;
	private static int stage;
	private static int[] stageScores;
	private static int[] stageStars;
	/**
	 * Public, so other classes can read and write the high-score table directly. It is null until
	 * allocated.
	 */
	public static int[] highScores;
	private static int[] highScoreLevels;
	private static int rankIndex;
	private static int[] digitBuffer;
	private static int[] numberBuffer;
	private static int[][] numberTable;
	private static String playerName;
	/**
	 * java.util.Vector synchronizes each method call separately. A check such as isEmpty followed
	 * by removeElementAt is two calls, so the pair is not atomic.
	 */
	private static Vector messageQueue;
	private static boolean messageVisible;
	private static boolean messageDone;
	private static int messageTimer;
	private static boolean hintShown;
	private static int hintTimer;
	private static boolean warningShown;
	private static int warningTimer;
	private static int cursorX;
	private static int cursorY;
	private static int cursorFrame;
	private static int cursorTarget;
	private static int cursorSpeed;
	private static boolean cursorVisible;
	private static int[][] menuItems;
	private static int menuIndex;
	private static boolean menuOpen;
	private static int menuScroll;
	private static int menuCount;
	private static int menuTop;
	private static boolean menuChanged;
	private static int menuAnimation;
	private static byte[] saveData;
	private static boolean saveDirty;
	private static int[] settings;
	private static int[][] profileData;
	private static int[] profileStats;
	private static GameSprite sprite;
	private static int fontHeight;
	private static int lineHeight;
	private static int textX;
	private static int textY;
	private static int textWidth;
	private static int textColor;
	private static int textOffset;
	private static int pageIndex;
	private static int pageCount;
	private static int lineCount;
	private static int charIndex;
	private static int charCount;
	private static int[] lineStarts;
	private static int popupX;
	private static int popupY;
	private static int popupWidth;
	private static int popupHeight;
	private static int popupTimer;
	private static int popupType;
	private static int[] popupArgs;
	private static boolean popupVisible;
	private static int[][] puzzleGrid;
	private static int[] puzzleSolution;
	private static int puzzleSize;
	private static int[] puzzleMoves;
	private static int[] puzzleHistory;
	public static int difficulty;
	public static int gameMode;
	private static int moveCount;
	private static int[] moveList;
	private static int undoCount;
	private static int redoCount;
	private static int[][] wordTable;
	private static int[] wordLengths;
	private static int wordCount;
	private static String[] wordList;
	private static int wordIndex;
	private static int letterIndex;
	private static int letterCount;
	private static int inputLength;
	private static int inputCursor;
	private static int errorCount;
	private static int hitCount;
	private static int missCount;
	private static int[] hitTimes;
	private static int[] missTimes;
	private static byte[] soundData;
	private static byte[] musicData;
	private static int soundIndex;
	private static int musicIndex;
	private static boolean soundOn;
	private static boolean musicOn;
	private static boolean vibrationOn;
	private static int[][] balloonData;
	private static int[] balloonStates;
	private static int balloonCount;
	private static int balloonSpeed;
	private static int balloonTimer;
	private static int[] balloonX;
	private static int[] balloonY;
	private static int[] balloonColors;
	private static int[] balloonValues;
	private static int targetValue;
	private static int currentValue;
	private static int operandLeft;
	private static int operandRight;
	private static int operatorType;
	private static int resultValue;
	private static int equationTimer;
	private static int equationCount;
	private static int solvedCount;
	private static int failedCount;
	private static int[] equationValues;
	private static int[][] equationTable;
	private static int blockCount;
	private static int blockIndex;
	private static int[][] blockGrid;
	private static int blockX;
	private static int blockY;
	private static int blockWidth;
	private static int blockHeight;
	private static int blockColor;
	private static int blockSpeed;
	private static int blockTimer;
	private static int dropSpeed;
	private static int dropTimer;
	private static int dropX;
	private static int dropY;
	private static int dropCount;
	private static int[][] dropData;
	private static int fallSpeed;
	private static int fallTimer;
	private static int fallDistance;
	private static int bounceCount;
	private static int bounceHeight;
	private static int bounceTimer;
	private static int shakeX;
	private static int shakeY;
	private static int[][] particleData;
	private static int[][] particleVelocity;
	private static boolean particlesActive;
	private static boolean flashActive;
	private static boolean shakeActive;
	private static int flashTimer;
	private static boolean fadeActive;
	private static int fadeLevel;
	private static int fadeSpeed;
	private static int fadeColor;
	private static int transitionType;
	private static int transitionTimer;
	private static int transitionStep;
	private static int transitionTarget;
	private static int zoomLevel;
	private static int zoomTarget;
	private static int rotation;
	private static int rotationSpeed;
	private static int[][] rotationTable;
	private static int mirrorIndex;
	private static int mirrorCount;
	private static int[] mirrorShapes;
	private static int[] mirrorAnswers;
	private static int[] mirrorChoices;
	private static int choiceIndex;
	private static boolean choiceLocked;
	private static int choiceCount;
	private static int[][] memoryGrid;
	private static int[] memoryOrder;
	private static int[][] memoryPattern;
	private static int[] memoryInput;
	private static int memoryLength;
	private static int memoryStep;
	private static int memoryTimer;
	private static int memoryDelay;
	private static boolean memoryShowing;
	private static int sequenceIndex;
	private static int sequenceLength;
	private static int sequenceTimer;
	private static int highlightIndex;
	private static int highlightTimer;
	private static int highlightColor;
	private static boolean highlightOn;
	private static int blinkTimer;
	private static int[][] symbolTable;
	private static int[] symbolIds;
	private static String[][] textTable;
	private static int textIndex;
	private static int textLength;
	private static int textScroll;
	private static long roundStart;
	private static long roundEnd;
	private static int roundIndex;
	private static int roundCount;
	private static int roundScore;
	private static int roundTime;
	private static int[] roundScores;
	private static int[] roundTimes;
	private static int[] roundResults;
	private static int[] roundBonuses;
	private static int totalScore;
	private static long totalTime;
	private static int[] resultData;
	private static int[][] resultTable;
	private static int[] resultRanks;
	private static boolean resultShown;
	private static boolean newRecord;
	private static int[][] chartData;
	private static int[] chartValues;
	private static int chartMax;
	private static int chartX;
	private static int chartY;
	private static int chartWidth;
	private static int chartHeight;
	private static int chartIndex;
	private static int chartCount;
	private static boolean chartAnimating;
	private static int chartTimer;
	private static int[] ageValues;
	private static int ageIndex;
	private static int ageResult;
	private static int ageTimer;
	private static boolean ageShown;
	private static String ageText;
	private static int tutorialStep;
	private static int tutorialPage;
	private static int tutorialTimer;
	private static int tutorialX;
	private static int tutorialY;
	private static int arrowX;
	private static int arrowY;
	private static int arrowFrame;
	private static int arrowTimer;
	private static int arrowDirection;
	private static boolean tutorialActive;
	private static long tutorialStart;
	private static int keyCode;
	private static int keyState;
	private static int keyPressed;
	private static int keyReleased;
	private static int keyRepeat;
	private static int keyTimer;
	private static int lastKey;
	private static int softKeyLeft;
	private static int softKeyRight;
	private static int softKeyHeight;
	private static String leftLabel;
	private static String rightLabel;
	private static int labelWidth;
	private static int labelColor;
	private static char[] charBuffer;
	private static boolean upperCase;
	private static int inputMode;
	private static int[] inputBuffer;
	private static int inputLimit;
	private static int[] keyMap;
	private static int keyMapSize;
	private static int gridWidth;
	private static int gridHeight;
	private static int gridX;
	private static int gridY;
	private static int cellWidth;
	private static int cellHeight;
	private static boolean gridVisible;
	private static int cellIndex;
	private static int[] cellValues;
	private static int cellCount;
	private static int[] cellStates;
	private static int cellTimer;
	private static int[] cellColors;
	private static int[] cellFrames;
	private static byte[][] imageData;
	private static int[][] imageSizes;
	private static int imageIndex;
	private static int imageCount;
	private static int imageX;
	private static int imageY;
	private static int imageWidth;
	private static int imageHeight;
	private static int frameIndex;
	private static int frameCount;
	private static int frameDelay;
	private static boolean looping;
	private static int loopCount;
	private static int[][] animFrames;
	private static int[][] animOffsets;
	private static int[][] animTimings;
	private static int animIndex;
	private static int animStep;
	private static int animTimer;
	private static int animLength;
	private static int[][] moduleData;
	private static int[] moduleIds;
	private static boolean modulesLoaded;
	private static int[][] frameData;
	private static int[][] frameRects;
	private static boolean framesLoaded;
	private static int clipX;
	private static int clipY;
	private static int clipWidth;
	private static int clipHeight;
	private static int drawX;
	private static int drawY;
	private static int[] drawOrder;
	private static int drawCount;
	private static byte[] paletteData;
	private static byte[] alphaData;
	private static int paletteIndex;
	private static int paletteCount;
	private static boolean paletteChanged;
	private static int spriteIndex;
	private static int spriteCount;
	/**
	 * Public and static, so one entity array is shared by every instance and is reachable from any
	 * class.
	 */
	public static Entity[] entities;
	private static Object[] cache;
	private static byte[] readBuffer;
	private static byte[] writeBuffer;
	private static int[] cacheSizes;
	private static boolean[] cacheLoaded;
	private static boolean[] cacheLocked;
	private static int cacheIndex;
	private static int cacheCount;
	private static int memoryUsed;
	private static int memoryFree;
	private static int loadProgress;
	private static int loadTarget;
	private static boolean loading;
	private static long loadStart;
	private static int loadDelay;
	private static int[] fileOffsets;
	private static int[] fileSizes;
	private static int[][] fileTable;
	private static int[] fileIds;
	private static int fileCount;
	private static int[] packOffsets;
	private static int[] packSizes;
	private static int packIndex;
	private static int packCount;
	private static int packPosition;
	private static int packLength;
	private static int[] soundIds;
	private static int soundCount;
	private static int currentSound;
	private static int pendingSound;
	private static int[] soundPriorities;
	private static boolean soundPlaying;
	private static int[] soundLoops;
	private static boolean soundLoaded;
	private static int volume;
	private static int volumeStep;
	/**
	 * A Mobile Media API Player holds device resources until its close() method is called.
	 */
	private static Player[] players;
	private static int playerIndex;
	private static int[] playerStates;
	private static VolumeControl volumeControl;
	public static int language;
	private static int languageCount;
	private static int[] stringOffsets;
	private static int[] stringLengths;
	private static long[] timers;
	private static boolean[] timerActive;
	private static int timerCount;
	private static int vibrationTime;
	private static int backlightTime;
	private static int idleTime;
	private static int[] idleFrames;
	/**
	 * As a blank static final, Java requires this field to be assigned exactly once during class
	 * initialization, and it cannot be reassigned afterwards. Its rows are still ordinary arrays,
	 * and their elements can change.
	 */
	private static final short[][] lookupTable;
	private static int[] lookupIndices;
	private static int[] lookupValues;
	private static int[] lookupSizes;
	private static int lookupCount;
	private static int lookupIndex;
	private static String[] menuLabels;
	private static String[] helpLabels;
	private static boolean helpOpen;
	private static boolean aboutOpen;
	private static int helpPage;
	private static int helpPageCount;
	private static String helpTitle;
	private static String helpBody;
	private static int helpScroll;
	private static int[][] helpLines;
	/**
	 * RecordStore counts its open calls: a store opened several times through openRecordStore is
	 * only really closed after closeRecordStore has been called as many times.
	 */
	private static RecordStore recordStore;
	/**
	 * A RecordEnumeration keeps internal resources until destroy() is called on it.
	 */
	private static RecordEnumeration recordEnumeration;
	private static int[][] recordData;
	private static byte[] recordBuffer;
	/**
	 * RecordStore numbers records from 1. If these are store IDs, they are not zero-based indexes
	 * into arrays such as recordData.
	 */
	private static int[] recordIds;
	private static int[] recordSizes;
	private static int recordCount;
	private static int[][] unlockTable;
	private static boolean unlocked;
	private static boolean unlockShown;
	private static int unlockIndex;
}
