/**
 * Holds fixed layout tables and tunable integer settings as static members, which other code reads
 * without creating an instance. The field initializers and then the static block run once, in
 * textual order, when the class is first initialized, and some entries pass through
 * FixedMath.toFixed at that moment. The non-final ints are public and writable, so any code can
 * change them for all readers, and the final arrays still have writable elements.
 */
public final class LayoutConfig {
    public static final int[] frameWidths = {200, 150, 200};
    /**
     * Both rows step by 32, one from 96 and one from 102, and the rows have different lengths
     * (five and four entries).
     */
    public static final int[][] rowOffsets = {{96, 128, 160, 192, 224}, {102, 134, 166, 198}};
    /**
     * Evaluated once at class initialisation, so later changes in FixedMath do not reach it.
     */
    public static final int screenWidth = FixedMath.toFixed(160);
    /**
     * Like screenWidth, this holds whatever FixedMath.toFixed returned at class initialization,
     * not the raw number.
     */
    public static final int baseWidth = FixedMath.toFixed(60);
    /**
     * Seven entries rising by 10, from 140 to 200.
     */
    public static final int[] stepSizes = {140, 150, 160, 170, 180, 190, 200};
    public static int marginTop = 53;
    public static int marginLeft = 33;
    public static int paddingY = 69;
    public static int gapHeight = 87;
    public static int thresholdLow = 140;
    public static int thresholdHigh = 160;
    public static int difficultyLevel = 3;
    public static int offsetStep = 30;
    public static int cellSize = 20;
    public static int iconCount = 5;
    public static int rowHeight = 50;
    public static int stepCount = 10;
    public static int baseY = 290;
    public static int borderWidth = 5;
    /**
     * Eight entries evenly spaced by 24, from 82 to 250.
     */
    public static final int[] columnPositions = {82, 106, 130, 154, 178, 202, 226, 250};
    public static final int[][] platformLayouts;
    public static final int[] gapSizes;
    public static final int[][] blockLayouts;
    public static final int[][] ladderLayouts;
    public static final int[] rowPositions;
    /**
     * These fields get no initializer here; the static block below assigns them, and because they
     * are not final, other code can overwrite them later.
     */
    public static int spawnX;
    public static int speedBase;
    public static int jumpHeight;
    public static int paddleOffset;
    public static int ballRadius;
    public static int lifeCount;
    public static int lineCount;
    public static int goalX;
    public static int minRows;
    public static int timerSeconds;
    public static int exitX;
    public static int comboLimit;
    public static int dropDelay;
    public static int baseHeight;
    public static int bonusPoints;
    public static final int[][] stairLayouts;
    public static final int[][] bridgeLayouts;
    public static final int[] wallWidths;
    public static final int[][] rangeLayouts;
    public static final int[] tileIndices;

    static {
        // Built but never used
        int[][] stairCandidates = {{130, 190}, {115, 160, 205}, {96, 138, 182, 224}};
        // Blank final fields must each be assigned exactly once in this block, or compilation
        // fails. Each row has an even number of values, giving 2, 3 and 4 pairs.
        platformLayouts = new int[][]{{60, 200, 260, 200}, {40, 200, 160, 200, 280, 200}, {86, 200, 260, 200, 86, 220, 260, 220}};
        gapSizes = new int[]{94, 94, 107, 94, 79};
        // Row lengths of 4, 8, 12 and 16 give 2, 4, 6 and 8 pairs.
        blockLayouts = new int[][]{{100, 60, 168, 60}, {45, 60, 100, 60, 170, 60, 225, 60},
                {45, 20, 100, 20, 45, 75, 170, 20, 225, 20, 170, 75},
                {45, 20, 100, 20, 45, 75, 100, 75, 170, 20, 225, 20, 170, 75, 225, 75}};
        ladderLayouts = new int[][]{{110, 184, 174, 184}, {86, 184, 141, 184, 198, 184}, {73, 184, 119, 184, 165, 184, 211, 184}};
        // Built but never used
        int[][] blockCandidates = {{100, 80, 168, 80}, {70, 80, 138, 80, 206, 80}, {55, 80, 110, 80, 165, 80, 220, 80},
                {55, 20, 110, 20, 165, 20, 220, 20, 55, 100}, {70, 20, 138, 20, 206, 20, 70, 100, 138, 100, 206, 100},
                {55, 20, 110, 20, 165, 20, 220, 20, 55, 100, 110, 100, 165, 100},
                {55, 20, 110, 20, 165, 20, 220, 20, 55, 100, 110, 100, 165, 100, 220, 100}};
        rowPositions = new int[]{80, 120, 160, 200, 240};
        spawnX = 61;
        speedBase = 30;
        jumpHeight = 25;
        paddleOffset = 17;
        ballRadius = 19;
        lifeCount = 12;
        lineCount = 22;
        goalX = 190;
        minRows = 3;
        timerSeconds = 39;
        exitX = 155;
        comboLimit = 7;
        dropDelay = 60;
        baseHeight = 212;
        bonusPoints = 30;
        // Row lengths grow by one, from 2 entries to 6.
        stairLayouts = new int[][]{{130, 190}, {110, 160, 210}, {85, 135, 185, 235}, {80, 120, 160, 200, 240},
                {70, 106, 142, 178, 214, 250}};
        bridgeLayouts = new int[][]{{70, 80, 150}, {60, 80, 160}, {45, 80, 180}};
        // Every entry is converted at initialization, so each holds FixedMath.toFixed's result and
        // not the raw number, and 160 appears four times.
        wallWidths = new int[]{FixedMath.toFixed(130), FixedMath.toFixed(160), FixedMath.toFixed(190), FixedMath.toFixed(160), FixedMath.toFixed(160), FixedMath.toFixed(120), FixedMath.toFixed(160), FixedMath.toFixed(90)};
        rangeLayouts = new int[][]{{70, 170}, {110, 185}};
        // Rises by 4 from 8 to 36, after which the last four entries are not in ascending order.
        tileIndices = new int[]{8, 12, 16, 20, 24, 28, 32, 36, 39, 38, 41, 40};
    }
}
