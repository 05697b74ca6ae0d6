/**
 * Holds fixed screen-layout numbers as public static fields: pixel coordinates, spacings, radii
 * and coordinate tables, some stored through FixedMath.toFixed when the class loads. Callers read
 * the arrays by index, and several tables have rows that grow by a steady number of entries from
 * one row to the next. The plain int fields are not final, so any class can reassign them and
 * later readers see the new value.
 */
public final class UiLayout {

    /**
     * Row 0 has five values 32 apart from 56 and row 1 has four values 32 apart from 145, so check
     * the row length before indexing.
     */
    public static final int[][] slotPositions = {
            { 56, 88, 120, 152, 184 }, { 145, 177, 209, 241 }
    };

    /**
     * These hold FixedMath values rather than pixels, so compare them only with values converted
     * the same way.
     */
    public static final int baseYFixed = FixedMath.toFixed(120);
    public static final int lowerYFixed = FixedMath.toFixed(100);

    /**
     * Seven positions 20 apart, from 150 to 270.
     */
    public static final int[] stepPositions = {
            150, 170, 190, 210, 230, 250, 270
    };

    public static int menuItemHeight = 65;
    public static int menuItemSpacing = 40;

    /**
     * The panel spans 182 - 82 = 100 wide and 202 - 102 = 100 tall.
     */
    public static int panelLeft = 82;
    public static int panelTop = 102;
    public static int panelRight = 182;
    public static int panelBottom = 202;
    public static int cursorInset = 10;
    public static int iconSize = 35;
    public static int textGap = 20;
    public static int borderWidth = 5;
    public static int titleHeight = 48;
    public static int paddingSmall = 10;
    public static int screenBottomLimit = 210;
    public static int selectionStroke = 5;
    /**
     * Eight ticks 24 apart: 42 + 7 * 24 = 210.
     */
    public static final int[] progressTicks = { 42, 66, 90, 114, 138, 162, 186, 210 };

    /**
     * Rows are flat x,y pairs with two, three and four points; only the last row adds a second
     * line at y 258.
     */
    public static final int[][] linePoints = {
            { 60, 235, 180, 235 },
            { 40, 235, 120, 235, 200, 235 },
            { 60, 235, 180, 235, 60, 258, 180, 258 }
    };

    public static final int[] yPositions = { 120, 120, 133, 120, 105 };

    /**
     * Flat x,y pairs with 2, 4, 6 and 8 points per row.
     */
    public static final int[][] curvePoints = {
            { 60, 100, 128, 100 },
            { 5, 100, 60, 100, 130, 100, 185, 100 },
            { 5, 40, 60, 40, 5, 120, 130, 40, 185, 40, 130, 120 },
            { 5, 40, 60, 40, 5, 120, 60, 120, 130, 40, 185, 40, 130, 120, 185, 120 },
    };

    /**
     * Flat x,y pairs on y 225, two to four points per row.
     */
    public static final int[][] sidePoints = {
            { 70, 225, 134, 225 },
            { 46, 225, 101, 225, 158, 225 },
            { 33, 225, 79, 225, 125, 225, 171, 225 },
    };

    static {
        int[][] columnPoints = {
                { 90, 150 },
                { 75, 120, 165 },
                { 56, 98, 142, 184 }
        };
        int[][] linePoints2 = {
                { 60, 100, 128, 100 },
                { 30, 100, 98, 100, 166, 100 },
                { 15, 100,  70, 100, 125, 100, 180, 100 },
                { 15,  40,  70,  40, 125,  40, 180,  40,  15, 120 },
                { 30,  40,  98,  40, 166,  40,  30, 120,  98, 120,  166, 120 },
                { 15,  40,  70,  40, 125,  40, 180,  40,  15, 120,  70, 120,  125, 120 },
                { 15,  40,  70,  40, 125,  40, 180,  40,  15, 120,  70, 120,  125, 120,  180, 120 }
        };
    }

    public static final int[] xSteps = { 60, 90, 120, 150, 180 };

    public static int horizonY = 90;
    public static int centerX = 60;
    public static int lineLength = 35;
    public static int smallRadius = 22;
    public static int mediumRadius = 18;
    public static int largeRadius = 14;
    public static int angleLimit = 45;
    public static int maxDistance = 200;

    public static int startLevel = 3;
    public static int gapSize = 21;
    public static int limitX = 195;
    public static int speedStep = 7;

    public static int midY = 100;
    public static int floorY = 235;
    public static int offsetStep = 30;

    /**
     * Row i holds i + 2 values, from two up to six.
     */
    public static final int[][] stageCoordinates = {
            {90, 150},
            {70, 120, 170},
            {45, 95, 145, 195},
            {40, 80, 120, 160, 200},
            {30, 66, 102, 138, 174, 210}
    };

    public static final int[][] ladderPoints = {
            {70, 80, 150},
            {60, 80, 160},
            {45, 80, 180}
    };

    /**
     * Eight FixedMath values built when the class loads.
     */
    public static final int[] fixedOffsets = {
            FixedMath.toFixed(90),
            FixedMath.toFixed(185),
            FixedMath.toFixed(150),
            FixedMath.toFixed(185),
            FixedMath.toFixed(120),
            FixedMath.toFixed(200),
            FixedMath.toFixed(120),
            FixedMath.toFixed(170)
    };

    public static final int[][] bounceRanges = {
            {70, 170},
            {110, 185}
    };

    /**
     * Twelve widths; the first eight rise by 4 from 8 to 36.
     */
    public static final int[] barWidths = { 8, 12, 16, 20, 24, 28, 32, 36, 39, 38, 41, 40 };
}
