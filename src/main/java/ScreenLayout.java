/**
 * The plain int fields are not final, so other code may change them while running; the final
 * arrays also keep writable elements.
 */
public final class ScreenLayout {
    /**
     * Row 0 has five x positions and row 1 four, each 48 apart, e.g. 84 + 48 = 132.
     */
    public static final int buttonXPositions[][] = new int[][] {{84, 132, 180, 228, 276}, {150, 198, 246, 294}};

    /**
     * Scaled through FixedMath when this class first loads, so FixedMath must already work at that
     * point; pairedAngles relies on the same.
     */
    public static final int scaledTop = FixedMath.toFixed(180);

    public static final int scaledBottom = FixedMath.toFixed(165);

    public static final int angleSteps[] = new int[] {225, 255, 285, 315, 345, 375, 405};
    /**
     * Help pages: the entry title is drawn at y itemHeight and its category at pageTitleY, with the
     * browse arrows cursorStep outside the wider of the two, at y cellSpacing; the per-game
     * records screen places its two titles and arrows the same way.
     */
    public static int pageTitleY = 97;
    public static int itemHeight = 60;
    public static int firstLabelY = 135;
    public static int firstTextY = 165;
    public static int secondLabelY = 300;
    public static int secondTextY = 330;
    public static int pageCounterY = 15;
    /**
     * The help panel runs from panelMargin above pageTitleY (so it also covers the entry title)
     * down to bottomMargin above the screen bottom: y 45 to 570.
     */
    public static int panelMargin = 52;
    public static int bottomMargin = 70;
    public static int cursorStep = 7;
    public static int cellSpacing = 70;
    public static int textX = 15;
    public static int textWidth = 315;
    public static int titleY = 7;
    public static final int graphX[] = new int[] {63, 99, 135, 171, 207, 243, 279, 315};
    /**
     * Each row is a flat list of x,y pairs, holding two, three and four points.
     */
    public static final int trackPoints[][] = new int[][] {{90, 412, 270, 412}, {60, 412, 180, 412, 300, 412},
            {90, 412, 270, 412, 90, 480, 270, 480}};
    public static final int trackLengths[] = new int[] {190, 190, 210, 190, 168};
    public static final int spriteOutlines[][] = new int[][] {{90, 180, 192, 180}, {7, 180, 90, 180, 195, 180, 277, 180},
            {7, 90, 90, 90, 7, 210, 195, 90, 277, 90, 195, 210},
            {7, 90, 90, 90, 7, 210, 90, 210, 195, 90, 277, 90, 195, 210, 277, 210}};
    public static final int laneRoutes[][] = new int[][] {{105, 450, 201, 450}, {69, 450, 151, 450, 237, 450},
            {49, 450, 118, 450, 187, 450, 256, 450}};
    /**
     * x of the five slots of a symbol sum: card, sign, card, sign, card.
     */
    public static final int cardX[] = new int[] {90, 135, 180, 225, 270};

    public static int wordTop = 170;

    /**
     * The odd-word game draws its title at this y.
     */
    public static int spawnY = 120;

    public static int wordSpacingMedium = 70;

    public static int lineStep = 50;

    public static int largeLineHeight = 27;

    public static int lineHeight = 21;

    public static int wordSpacingSmall = 100;

    public static int answerY = 530;

    public static int answerOffset = 6;

    public static int answerHeight = 62;

    public static int goalX = 322;
    public static int lives = 10;

    public static int dropDelay = 120;
    public static int bottomLimit = 412;
    public static int spawnInterval = 45;
    /**
     * Row i holds i + 2 values, so a count of n uses row n - 2; the three-value row is spaced 75
     * apart.
     */
    public static final int gridRows[][] = new int[][] {{135, 225}, {105, 180, 255}, {68, 143, 217, 292},
            {60, 120, 180, 240, 300}, {45, 99, 153, 207, 261, 315}};
    public static final int shapeTable[][] = new int[][] {{70, 80, 150}, {60, 80, 160}, {45, 80, 180}};
    public static final int pairedAngles[] = new int[] {FixedMath.toFixed(135), FixedMath.toFixed(277),
            FixedMath.toFixed(225), FixedMath.toFixed(277), FixedMath.toFixed(180), FixedMath.toFixed(300),
            FixedMath.toFixed(180), FixedMath.toFixed(255)};
    public static final int arcRanges[][] = new int[][] {{70, 170}, {150, 185}};
    public static final int frameOffsets[] = new int[] {8, 12, 16, 20, 24, 28, 32, 36, 39, 38, 41, 40};
}
