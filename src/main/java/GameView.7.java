/*
 * Runs on a MIDP GameCanvas and keeps its game state in static fields that the helpers below
 * share. One part sets up a bonus stage: startStage picks random counts and sizes, and buildChain
 * and buildLinks create regular polygons in 16.16 fixed point through setRotation, rotatePoint,
 * fixedMul and fixedSin. drawChain and drawLinks then outline those polygons with drawThickLine.
 * Another part places random horizontal bars between vertical columns: initBoard uses isCellFree
 * to choose spots, and drawColumns renders the columns at positions from columnX. The rest drives
 * a vertical menu, fills option and chip tables, chooses status ids, formats numbers and draws a
 * chart axis. The drawing helpers use the static graphics field, which must be set before they
 * run.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Nearly all state is static, so the helpers below share data through fields rather than
 * parameters or return values; only lastLightUpdate and startTime2 belong to an instance.
 */
public final class GameView extends GameCanvas implements Runnable {
    /**
     * Shared drawing target for drawThickLine, drawColumns, drawObstacles, drawMenuRows and
     * drawAxis; it is null until assigned.
     */
    static Graphics graphics = null;
    public static GloftBRC3 engine;
    private static boolean loaded;
    private static boolean flashing2;
    private static long animTick2;
    private static boolean hidden;
    private long lastLightUpdate = 0L;
    private long startTime2;
    private static int[][] grid;
    private static int baseY = 40;
    private static int currentScreen;
    private static boolean dirty;
    private static int[] cellValues;
    private static int entryCount;
    private static boolean[] channelActive = new boolean[3];
    private static boolean active = true;
    private static int maxLabelWidth = 0;
    private static int scrollOffset = -60;
    private static int comboCount2;
    public static int levelIndex2;
    private static int state;
    private static long animTick;
    private static int[] colorPaletteTwo;
    private static int guessesGiven;
    public static int[] highScores;
    private static int[][] bestScores;
    private static int cycleLength;
    private static int barWidth2;
    private static int barMax;
    private static int barIndex;
    private static int[] barValues;
    public static int score;
    public static int bufferIndex;
    /**
     * Per-level rows read by startStage: entries 0 and 1 go to paddleMin and paddleMax, 2 to
     * paddleWidth, 3 to angleIndex, and 4 is the speed magnitude that gets a random sign for velX
     * and velY.
     */
    private static int[][] bonusRoutes;
    private static int ballX;
    private static int ballY;
    private static int velX;
    private static int velY;
    private static int paddleX;
    private static int paddleWidth;
    private static int segmentStart;
    private static int paddleMax;
    private static int paddleMin;
    private static int brickX;
    private static int angle;
    private static int angleIndex;
    /**
     * Vertices of the polygon built by buildChain, each an [x, y] pair in 16.16 fixed point around
     * the origin; drawChain shifts them right by 16 to get pixels.
     */
    private static int[][] spriteB;
    private static int badgeX;
    private static int badgeY;
    private static int targetX;
    private static int badgeValue;
    private static int targetImage;
    private static int targetSpeed;
    private static int targetMaxX;
    private static int targetMinX;
    /**
     * Same layout as spriteB, filled by buildLinks and drawn by drawLinks.
     */
    private static int[][] spriteC;
    /**
     * 2x2 matrix written by setRotation and read by rotatePoint: [0][0] and [1][1] hold the scaled
     * cosine, [1][0] the sine and [0][1] its negation. It must already hold two rows of two before
     * setRotation runs.
     */
    private static int[][] gridCells;
    private static boolean angleReversed;
    private static int targetY;
    private static boolean challengeActive;
    /**
     * Scale in 16.16 fixed point that setRotation folds into the matrix; 65536 means 1.0 and
     * leaves sizes unchanged.
     */
    private static int ballScale;
    private static int gridWidth;
    private static int tagX;
    private static int gridHeight;
    private static int cellHeight;
    private static int tagWidth;
    private static int nodeCount;
    private static int currentNode;
    private static int moveTimer;
    private static int nodeDistance;
    /**
     * One row of [position, left column, right column] per placed bar; only the first nodeCount
     * rows are filled, and the right column is always the left plus one.
     */
    private static int[][] edgeTable;
    /**
     * Bar count chosen by the previous initBoard call, kept so that the next board does not repeat
     * it.
     */
    private static int obstacleCap;
    private static int menuChoice;
    private static int[] optionAView;
    private static int introStep;
    private static int[][] cardLayout;
    private static int[] cardValues2;
    private static int[][] chipDefs;
    private static int[] chipDefault;
    private static int stageBonus;
    private static int pickedFirst;
    private static int pickedSecond;
    private static int difficultyLevel;
    private static Object[] resources;
    private static int gameMode;
    private static int bestStage;
    private static int bestScoreStage;
    private static byte[] saveData;

    /**
     * Resets the bonus stage. Speeds and sizes come from the current level's row in bonusRoutes,
     * and one random vertex count between 3 and 8 is shared by both polygons. The chain gets
     * radius paddleX (32) and the links a random radius between 10 and 32. Both are turned by the
     * same targetY, either 0 or 45 degrees. levelIndex2 must index a row of bonusRoutes with at
     * least five entries.
     */
    private static void startStage() {
        challengeActive = true;
        animTick = 0L;
        ballX = 64;
        ballY = 67;
        // Each axis gets its own coin flip, so the start direction is one of four diagonals, with
        // equal speed along x and y.
        velX = (Randomizer.randomBetween(0, 1) == 0 ? 1 : -1) * bonusRoutes[levelIndex2][4];
        velY = (Randomizer.randomBetween(0, 1) == 0 ? 1 : -1) * bonusRoutes[levelIndex2][4];
        paddleX = 32;
        paddleWidth = bonusRoutes[levelIndex2][2];
        // This allocation only sets the count; buildChain below replaces spriteB with a freshly
        // built array of brickX vertices.
        spriteB = new int[brickX = (byte) Randomizer.randomBetween(3, 8)][2];
        angleIndex = bonusRoutes[levelIndex2][3];
        segmentStart = 0;
        angleIndex = bonusRoutes[levelIndex2][3];
        paddleMax = bonusRoutes[levelIndex2][1];
        paddleMin = bonusRoutes[levelIndex2][0];
        angle = 0;
        badgeX = ballX;
        badgeY = ballY;
        targetX = (byte) Randomizer.randomBetween(10, 32);
        badgeValue = 2;
        spriteC = new int[targetImage = brickX][2];
        targetSpeed = 2;
        // With paddleX at 32 this gives a value between 37 and 42, and targetMinX below falls
        // between 10 and 22.
        targetMaxX = Randomizer.randomBetween(paddleX + 5, paddleX + 10);
        targetMinX = Randomizer.randomBetween(10, paddleX - 10);
        targetY = Randomizer.randomBetween(0, 1) == 0 ? 0 : 45;
        angleReversed = Randomizer.randomBetween(0, 1) == 0;
        buildLinks(targetImage, targetX, targetY);
        buildChain(brickX, paddleX, targetY);
        // Angle 0 turns the matrix into a pure scale by ballScale applied twice, so with ballScale
        // at 65536 the vertices stay where the builders put them.
        transformLinks(angle, ballScale);
        transformChain(angle, ballScale);
    }

    /**
     * Outlines spriteB as a closed polygon. Each 16.16 vertex is cut to whole pixels by the shift,
     * moved by the offsets and joined to the next; the statement after the loop joins the last
     * vertex back to the first. The third argument reaches drawThickLine as the thickness. With a
     * single vertex the loop is skipped and only a zero-length segment is drawn.
     */
    private static void drawChain(int offsetX, int offsetY, int color) {
        int index;
        for (index = 0; index < spriteB.length - 1; index++) {
            int x1;
            int y1;
            int x2;
            int y2;
            drawThickLine(((x1 = spriteB[index][0]) >> 16) + offsetX, ((y1 = spriteB[index][1]) >> 16) + offsetY,
                    ((x2 = spriteB[index + 1][0]) >> 16) + offsetX,
                    ((y2 = spriteB[index + 1][1]) >> 16) + offsetY, color);
        }
        int x1;
        int y1;
        int x2;
        int y2;
        // closing edge back to the first vertex
        drawThickLine(((x1 = spriteB[index][0]) >> 16) + offsetX, ((y1 = spriteB[index][1]) >> 16) + offsetY,
                ((x2 = spriteB[0][0]) >> 16) + offsetX,
                ((y2 = spriteB[0][1]) >> 16) + offsetY, color);
    }

    /**
     * Same closed outline as drawChain, but over the spriteC vertices.
     */
    private static void drawLinks(int offsetX, int offsetY, int color) {
        int index;
        for (index = 0; index < spriteC.length - 1; index++) {
            int x1;
            int y1;
            int x2;
            int y2;
            drawThickLine(((x1 = spriteC[index][0]) >> 16) + offsetX, ((y1 = spriteC[index][1]) >> 16) + offsetY,
                    ((x2 = spriteC[index + 1][0]) >> 16) + offsetX,
                    ((y2 = spriteC[index + 1][1]) >> 16) + offsetY, color);
        }
        int x1;
        int y1;
        int x2;
        int y2;
        // closing edge back to the first vertex
        drawThickLine(((x1 = spriteC[index][0]) >> 16) + offsetX, ((y1 = spriteC[index][1]) >> 16) + offsetY,
                ((x2 = spriteC[0][0]) >> 16) + offsetX,
                ((y2 = spriteC[0][1]) >> 16) + offsetY, color);
    }

    /**
     * Rotates and scales every spriteB vertex in place with one shared matrix. The angle is in
     * 16.16 radians, and because the points are overwritten, repeated calls compound.
     */
    private static void transformChain(int angle, int scale) {
        setRotation(angle, scale);
        for (int i = 0; i < spriteB.length; i++) {
            rotatePoint(spriteB[i]);
        }
    }

    /**
     * Applies the same in-place transform to spriteC.
     */
    private static void transformLinks(int angle, int scale) {
        setRotation(angle, scale);
        for (int i = 0; i < spriteC.length; i++) {
            rotatePoint(spriteC[i]);
        }
    }

    // Rounds a 16.16 fixed-point value to the nearest whole number, away from zero on .5
    private static int roundFixed(int value) {
        // For example, 1.5 (0x18000) has the half bit set and becomes 2.0 (0x20000), while 1.25
        // truncates to 1.0. Negative values are handled below on their magnitude and round
        // symmetrically, so -1.5 becomes -2.0. Zero takes the negative path and stays zero.
        if (value > 0) {
            if ((value & 0x8000) != 0) {
                return value + 65536 >> 16 << 16;
            }
            return value >> 16 << 16;
        }
        int magnitude;
        int rounded;
        if (((magnitude = -value) & 0x8000) != 0) {
            rounded = magnitude + 65536 >> 16 << 16;
        } else {
            rounded = magnitude >> 16 << 16;
        }
        return -rounded;
    }

    // Converts fixed-point degrees to fixed-point radians (205887 is pi in 16.16)
    private static int scaleAngle180(int value) {
        // For 45 degrees, fixedMul(45 << 16, 205887) gives 9264915, and dividing that by 180.0
        // gives 51471, about pi/4.
        int scaled = fixedMul(value, 205887);
        int degrees = 180;
        return fixedDiv(scaled, 180 << 16);
    }

    // Builds a regular polygon of the given vertex count and radius, optionally rotated by angle degrees
    private static void buildChain(int count, int length, int angle) {
        // step is a full turn divided by count, so 4 vertices give 102943 (pi/2); count must not
        // be zero.
        int step = 411774 / count;
        int[] first = (spriteB = new int[count][2])[0];
        int zero = 0;
        first[0] = 0 << 16;
        int startY;
        // The first vertex sits straight above the origin, at (0, -length) in 16.16 units.
        spriteB[0][1] = (startY = 0 - length) << 16;
        // Each new vertex is the previous one, rounded to whole units and rotated by step.
        // rotatePoint works in place, so the previous vertex is saved and restored after its
        // rotated copy is taken. For 4 vertices, length 10 and ballScale 1.0, the result is
        // (0,-10), (-10,0), (0,10), (10,0).
        for (int i = 1; i < spriteB.length; i++) {
            setRotation(step, ballScale);
            spriteB[i - 1][0] = roundFixed(spriteB[i - 1][0]);
            spriteB[i - 1][1] = roundFixed(spriteB[i - 1][1]);
            int savedX = spriteB[i - 1][0];
            int savedY = spriteB[i - 1][1];
            rotatePoint(spriteB[i - 1]);
            spriteB[i][0] = spriteB[i - 1][0];
            spriteB[i][1] = spriteB[i - 1][1];
            spriteB[i - 1][0] = savedX;
            spriteB[i - 1][1] = savedY;
        }
        // The loop rounds only the vertices it rotates from, so the last vertex is rounded here.
        spriteB[spriteB.length - 1][0] = roundFixed(spriteB[spriteB.length - 1][0]);
        spriteB[spriteB.length - 1][1] = roundFixed(spriteB[spriteB.length - 1][1]);
        // Five-vertex shapes have vertices 3 and 4 nudged by ballScale in opposite directions
        // after rounding.
        if (count == 5) {
            spriteB[3][0] -= ballScale;
            spriteB[3][1] += ballScale;
            spriteB[4][0] += ballScale;
            spriteB[4][1] -= ballScale;
        }
        // A nonzero angle is in whole degrees. It is converted to 16.16 radians and turns the
        // whole polygon about the origin; for example, 45 turns it by 51471.
        if (angle != 0) {
            int angleCopy = angle;
            int scaled;
            setRotation(scaled = scaleAngle180(angle << 16), ballScale);
            for (int i = 0; i < spriteB.length; i++) {
                rotatePoint(spriteB[i]);
            }
        }
    }

    /**
     * Builds spriteC exactly as buildChain builds spriteB: a regular polygon of count vertices
     * with the first at (0, -length), each next one being the previous rotated by a full turn over
     * count, then an optional turn by angle degrees.
     */
    private static void buildLinks(int count, int length, int angle) {
        int step = 411774 / count;
        int[] first = (spriteC = new int[count][2])[0];
        int zero = 0;
        first[0] = 0 << 16;
        int startY;
        spriteC[0][1] = (startY = 0 - length) << 16;
        for (int i = 1; i < spriteC.length; i++) {
            setRotation(step, ballScale);
            spriteC[i - 1][0] = roundFixed(spriteC[i - 1][0]);
            spriteC[i - 1][1] = roundFixed(spriteC[i - 1][1]);
            int savedX = spriteC[i - 1][0];
            int savedY = spriteC[i - 1][1];
            rotatePoint(spriteC[i - 1]);
            spriteC[i][0] = spriteC[i - 1][0];
            spriteC[i][1] = spriteC[i - 1][1];
            spriteC[i - 1][0] = savedX;
            spriteC[i - 1][1] = savedY;
        }
        spriteC[spriteC.length - 1][0] = roundFixed(spriteC[spriteC.length - 1][0]);
        spriteC[spriteC.length - 1][1] = roundFixed(spriteC[spriteC.length - 1][1]);
        if (count == 5) {
            spriteC[3][0] -= ballScale;
            spriteC[3][1] += ballScale;
            spriteC[4][0] += ballScale;
            spriteC[4][1] -= ballScale;
        }
        if (angle != 0) {
            int angleCopy = angle;
            int scaled;
            setRotation(scaled = scaleAngle180(angle << 16), ballScale);
            for (int i = 0; i < spriteC.length; i++) {
                rotatePoint(spriteC[i]);
            }
        }
    }

    // 16.16 fixed-point multiply
    private static int fixedMul(int a, int b) {
        // The product is taken in 64 bits so that values above 1.0 do not overflow. For example,
        // 2.0 × 3.0 is 131072 × 196608, which shifted right by 16 gives 196608, that is 3.0.
        long product;
        return (int) ((product = (long) a * b) >> 16);
    }

    // 16.16 fixed-point divide
    private static int fixedDiv(int a, int b) {
        long shifted;
        // Shifting the dividend left 32 bits and then dropping 16 keeps extra precision. For
        // example, 1.0 / 2.0 gives 2^48 / 131072 = 2^31, which shifts to 32768 (0.5). A zero
        // divisor throws ArithmeticException.
        return (int) ((shifted = (long) a << 32) / b >> 16);
    }

    // Polynomial sine approximation on a fixed-point angle in radians (411774 is 2*pi)
    private static int fixedSin(int angle) {
        // Angles past pi/2 are folded into 0..pi/2 with a sign, so the input should lie between 0
        // and 2pi (411774). The result is the odd polynomial x + a·x³ + b·x⁵, with a =
        // -10882/65536 and b = 498/65536.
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
        int squared = fixedMul(angle, angle);
        int unusedZero = 0;
        int term2;
        int a1;
        int term3;
        int a2;
        return sign * fixedMul(a2 = (term3 = fixedMul(a1 = (term2 = fixedMul(498, squared)) - 10882, squared)) + 65536, angle);
    }

    // Fills the 2x2 rotation matrix for the given angle, scaled by scale
    private static void setRotation(int angle, int scale) {
        int cosValue;
        int sinValue;
        // The four quarter-turn angles skip the polynomials and take their unit entry from
        // ballScale; the multiplication by scale below then applies both factors.
        if (angle == 0) {
            cosValue = ballScale;
            sinValue = 0;
        } else if (angle == 102943) {
            cosValue = 0;
            sinValue = ballScale;
        } else if (angle == 205887) {
            cosValue = -ballScale;
            sinValue = 0;
        } else if (angle == 308829) {
            cosValue = 0;
            sinValue = -ballScale;
        } else {
            // Other angles fold r toward 0..pi/2 and evaluate a cosine polynomial 1 + c2·r² +
            // c4·r⁴, with c2 = -32551/65536 and c4 = 2328/65536. The sine comes from fixedSin on
            // the unfolded angle.
            int r = angle;
            int sign = 1;
            if (r > 102943 && r <= 205887) {
                r = 205887 - r;
                sign = -1;
            } else if (r > 102943 && r <= 308830) {
                r -= 205887;
                sign = -1;
            } else if (r > 308830) {
                r = 411774 - r;
            }
            int squared = fixedMul(r, r);
            int unusedZero = 0;
            int term2;
            int term1;
            int term3;
            int term0;
            cosValue = (term0 = (term3 = fixedMul(term1 = (term2 = fixedMul(2328, squared)) - 32551, squared)) + 65536) * sign;
            sinValue = fixedSin(angle);
        }
        // scale multiplies every entry, and the layout written here is the one rotatePoint reads.
        int cosScaled = fixedMul(scale, cosValue);
        int sinScaled = fixedMul(scale, sinValue);
        gridCells[0][0] = cosScaled;
        gridCells[1][0] = sinScaled;
        gridCells[0][1] = -sinScaled;
        gridCells[1][1] = cosScaled;
    }

    /**
     * Multiplies the point by the gridCells matrix in place: new x = cos·x + sin·y and new y =
     * −sin·x + cos·y. Both old coordinates are read into locals first, since point[0] is replaced
     * before the second product is formed. With the quarter-turn matrix, (0,-10) becomes (-10,0).
     */
    private static void rotatePoint(int[] point) {
        int[] target = point;
        int[] source = point;
        int x = point[0];
        int y = source[1];
        target[0] = fixedMul(gridCells[0][0], x) + fixedMul(gridCells[1][0], y);
        target[1] = fixedMul(gridCells[0][1], x) + fixedMul(gridCells[1][1], y);
    }

    // Draws a line of the given thickness as two triangles with round end caps
    private static void drawThickLine(int x1, int y1, int x2, int y2, int thickness) {
        // A thickness of 1 is drawn as a plain line, with no polygon and no caps.
        if (thickness == 1) {
            graphics.drawLine(x1, y1, x2, y2);
            return;
        }
        if (x1 > x2) {
            int tmpX = x1;
            x1 = x2;
            x2 = tmpX;
            int tmpY = y1;
            y1 = y2;
            y2 = tmpY;
        }
        int dxv = x2 - x1;
        int dyv = y2 - y1;
        // Only the direction matters, so the vector is halved until its squared length is at most
        // 32767, which keeps lenSq << 16 within int range. For example, (300, 40) halves once to
        // (150, 20), whose squared length is 22900.
        for (; dxv * dxv + dyv * dyv > 32767; dxv /= 2, dyv /= 2) {}
        int lenSq;
        int lenShift;
        // Newton iterations for the square root of the squared length
        int root = (lenShift = (lenSq = dxv * dxv + dyv * dyv) << 16) + 65536 >> 1;
        for (int k = 0; k < 8; k++) {
            root = root + fixedDiv(lenShift, root) >> 1;
        }
        int rootValue = root;
        int width = thickness;
        int unusedA = 2;
        int thicknessCopy = thickness;
        int thicknessCopy2 = thickness;
        int unusedB = 2;
        int half;
        // half is thickness / 2 in 16.16, and the offsets below are half·dx/len and half·dy/len
        // rounded to whole units. For thickness 4 on a horizontal segment, offsetX is 2.0 and
        // offsetY is 0. The perpendicular is then (0, -2), and the corners sit two pixels above
        // and below each end.
        int halfCopy = half = fixedDiv(thickness << 16, 2 << 16);
        int dxCopy = dxv;
        int offsetX = roundFixed(fixedDiv(fixedMul(halfCopy, dxv << 16), rootValue));
        int dyCopy = dyv;
        int offsetY = roundFixed(fixedDiv(fixedMul(half, dyv << 16), rootValue));
        int offsetYCopy = offsetY;
        int offsetYCopy2 = offsetY;
        int perpX = offsetY >> 16;
        int offsetXCopy = offsetX;
        int perpY = -(offsetX >> 16);
        int yA = y2 - perpY;
        int xA = x2 - perpX;
        int yB = y2 + perpY;
        int xB = x2 + perpX;
        int yC = y1 - perpY;
        int xC = x1 - perpX;
        int yD = y1 + perpY;
        int xD = x1 + perpX;
        int[] xs = new int[4];
        int[] ys = new int[4];
        xs[0] = xD;
        xs[1] = xC;
        xs[2] = xB;
        xs[3] = xA;
        ys[0] = yD;
        ys[1] = yC;
        ys[2] = yB;
        ys[3] = yA;
        // sort the four corners by y
        for (int pass = 0; pass < 3; pass++) {
            for (int j = 0; j < 3 - pass; j++) {
                if (ys[j + 1] < ys[j]) {
                    int tY = ys[j];
                    int tX = xs[j];
                    ys[j] = ys[j + 1];
                    ys[j + 1] = tY;
                    xs[j] = xs[j + 1];
                    xs[j + 1] = tX;
                }
            }
        }
        graphics.fillTriangle(xs[0], ys[0], xs[1], ys[1], xs[2], ys[2]);
        // If corners 0 and 1 lie in the same left-right order as corners 2 and 3, the three lowest
        // corners complete the quadrilateral; otherwise the top corner is joined with the lowest
        // two. In both cases the two triangles share an edge.
        if (xs[1] <= xs[0] && xs[3] <= xs[2] || xs[0] <= xs[1] && xs[2] <= xs[3]) {
            graphics.fillTriangle(xs[1], ys[1], xs[2], ys[2], xs[3], ys[3]);
        } else {
            graphics.fillTriangle(xs[0], ys[0], xs[2], ys[2], xs[3], ys[3]);
        }
        // Filled circles with diameter equal to the thickness round off both ends; with an odd
        // thickness such as 3, each circle's box starts one pixel left of and above the endpoint.
        graphics.fillArc(x1 - width / 2, y1 - width / 2, width, width, 0, 360);
        graphics.fillArc(x2 - width / 2, y2 - width / 2, width, width, 0, 360);
    }

    /**
     * Tests a candidate bar at position x, joining columns y and y+1, against every placed bar.
     * The candidate is refused when the two share any column and their positions differ by less
     * than 3. For example, a bar at 20 on columns 1-2 blocks a candidate at 22 on columns 2-3, but
     * not one at 23. With no bars placed, every spot is free.
     */
    private static boolean isCellFree(int x, int y) {
        if (nodeCount == 0) {
            return true;
        }
        int row = y;
        int nextRow = y + 1;
        for (int k = 0; k < nodeCount; k++) {
            int edgeFrom = edgeTable[k][1];
            int edgeTo = edgeTable[k][2];
            int edgeX = edgeTable[k][0];
            if ((row == edgeFrom || nextRow == edgeTo || edgeTo == row || edgeFrom == nextRow) && Math.abs(x - edgeX) < 3) {
                return false;
            }
        }
        return true;
    }

    /**
     * Lays out a new board from resources[7][levelIndex2]. Entry 0 is the column count, entries 1
     * and 2 bound the random bar count, and entry 3 sets the column spacing. It then places bars
     * with isCellFree, picks a random start column and resets the bar cycle. The column count must
     * be at least 2, since column picks are taken modulo gridWidth - 1.
     */
    private static void initBoard() {
        int[] sizes;
        gridWidth = (sizes = ((int[][]) resources[7])[levelIndex2])[0];
        gridHeight = sizes[1];
        // Entry 2 is scaled by 4/5 and kept at least 1: 10 gives 8, and 1 gives 0, which is raised
        // to 1. Entry 3 is scaled by 2/5, so 50 gives a spacing of 20.
        cellHeight = (cellHeight = (sizes[2] << 2) / 5) <= 0 ? 1 : cellHeight;
        tagWidth = (sizes[3] << 1) / 5;
        tagX = Randomizer.randomRange(0, 3);
        nodeCount = 0;
        int count = Randomizer.randomRange(gridHeight, cellHeight);
        // Bumping a count that equals the last board's keeps two boards in a row from having the
        // same number of bars.
        if (obstacleCap == count) {
            count++;
        }
        obstacleCap = count;
        edgeTable = new int[count][3];
        for (int i = 0; i < count; i++) {
            // The first gridWidth - 1 bars are pinned to columns 0, 1 and so on, so while the
            // count lasts, each neighbouring column pair is tried before random columns are used.
            int col = Randomizer.randomRange(0, 100) % (gridWidth - 1);
            if (i < gridWidth - 1) {
                col = i;
            }
            int row = Randomizer.randomRange(8, 62);
            int tries = 0;
            // While the spot is blocked, up to 64 new random positions are tried, along with new
            // columns for bars that are not pinned.
            for (; !isCellFree(row, col) && ++tries <= 64; row = Randomizer.randomRange(8, 62)) {
                col = Randomizer.randomRange(0, 100) % (gridWidth - 1);
                if (i < gridWidth - 1) {
                    col = i;
                }
            }
            // fall back to scanning for the first free spot
            if (!isCellFree(row, col)) {
                // The scan walks columns left to right and positions 8 to 61 in order, taking the
                // first free pair; this may differ from a pinned column.
                int found = 0;
                for (int c2 = 0; c2 < gridWidth - 1; c2++) {
                    for (int r2 = 8; r2 < 62; r2++) {
                        if (isCellFree(r2, c2)) {
                            col = c2;
                            row = r2;
                            found = 1;
                            break;
                        }
                    }
                    if (found != 0) {
                        break;
                    }
                }
            }
            // If even the scan finds nothing, placement stops early, leaving nodeCount below the
            // row count of edgeTable.
            if (!isCellFree(row, col)) {
                break;
            }
            edgeTable[nodeCount][0] = row;
            edgeTable[nodeCount][1] = col;
            edgeTable[nodeCount][2] = col + 1;
            nodeCount++;
        }
        currentNode = Randomizer.randomRange(0, gridWidth - 1);
        nodeDistance = 0;
        // moveTimer starts at the pixel x of the randomly chosen starting column.
        moveTimer = columnX(currentNode);
        // barValues runs 29, 30 and so on, one entry per column, and barIndex restarts at its
        // first entry.
        barValues = new int[cycleLength = gridWidth];
        for (int i = 0; i < cycleLength; i++) {
            barValues[i] = i + 29;
        }
        barIndex = 0;
        barWidth2 = toPaletteIndex(cycleLength);
        state = 0;
        barMax = 180;
    }

    /**
     * Centres the columns on a 128-pixel width: the first sits at (128 - (gridWidth - 1)·tagWidth)
     * / 2, and each next one is tagWidth further right. With 4 columns 20 apart, they land at 34,
     * 54, 74 and 94.
     */
    private static int columnX(int column) {
        int x;
        return (x = 128 - (gridWidth - 1) * tagWidth >> 1) + tagWidth * column;
    }

    /**
     * Draws each placed bar as a 2-pixel band between its two column posts, with its position
     * offset by 48 to match the top of the posts and white lines just above and below it. Nothing
     * is drawn when hidden is true.
     */
    private static void drawObstacles(boolean hidden) {
        for (int i = 0; i < nodeCount; i++) {
            int edgeFrom = edgeTable[i][1];
            int edgeTo = edgeTable[i][2];
            int edgeX = edgeTable[i][0];
            // The band runs from just past the 3-pixel left post to the first pixel of the right
            // post.
            int x1 = columnX(edgeFrom) - 1 + 3;
            int x2 = columnX(edgeTo) - 1;
            if (!hidden) {
                fillColorRect(graphics, x1, edgeX + 48 - 1, x2 - x1 + 1, 2, 57311);
                graphics.setColor(16777215);
                graphics.drawLine(x1, edgeX + 48 - 1, x2, edgeX + 48 - 1);
                graphics.drawLine(x1, edgeX + 48 + 1, x2, edgeX + 48 + 1);
            }
        }
    }

    /**
     * Draws a 3-pixel-wide post for each column from y 48 down to 117, with a black line on its
     * left and a white line just past its right, then draws the bars over the posts. Bar positions
     * start at 8, so the highest bar lands at y 56.
     */
    private static void drawColumns() {
        for (int i = 0; i < gridWidth; i++) {
            int colX;
            int x = (colX = columnX(i)) - 1;
            fillColorRect(graphics, x, 48, 3, 70, 57311);
            graphics.setColor(0);
            graphics.drawLine(x, 48, x, 117);
            graphics.setColor(16777215);
            graphics.drawLine(x + 3, 48, x + 3, 117);
        }
        drawObstacles(true);
        drawObstacles(false);
    }

    /**
     * Stores the chosen index and the option text ids; handleMenuInput and drawMenuRows read
     * optionAView, so this must run before them.
     */
    private static void openMenu(int index, int[] labels) {
        menuChoice = index;
        optionAView = labels;
        setMenuOffset(40);
    }

    /**
     * One key mask moves the highlight up and the other moves it down, each wrapping around; with
     * 3 options, moving up from 0 gives (0 - 1 + 3) % 3 = 2. An empty option list would divide by
     * zero when a key is held.
     */
    private static void handleMenuInput() {
        int length = optionAView.length;
        if (isKeyHeld(130)) {
            introStep = (introStep - 1 + length) % length;
            playSound(3);
            updateMenu();
        }
        if (isKeyHeld(8200)) {
            introStep = (introStep + 1) % length;
            playSound(3);
            updateMenu();
        }
    }

    /**
     * Draws one button per option, 24 pixels apart from y 100, centred on x. Rows other than
     * introStep use the value 7. The highlighted row uses color and grows by 6 by 2 pixels
     * whenever animTick2 / 2 % 4 is 0, which is 2 of every 8 ticks, so it pulses.
     */
    private static void drawMenuRows(int x, int spacing, int color) {
        int length = optionAView.length;
        for (int i = 0; i < length; i++) {
            int fillColor = color;
            int extraW = 0;
            int extraH = 0;
            if (i != introStep) {
                fillColor = 7;
            } else if (animTick2 / 2L % 4L == 0L) {
                extraW = 6;
                extraH = 2;
            } else {
                extraW = 0;
                extraH = 0;
            }
            int rowY = 100 + i * 24;
            drawTriButton(graphics, fillColor, colorPaletteTwo, x - 21 - extraW / 2, rowY + 4 - 8 - extraH / 2, extraW + 42, extraH + 16);
            drawItemLabel(lookupText(optionAView[i]), x, rowY, 0x10 | fillColor, 0);
        }
    }

    /**
     * Loads the card layout, resets rendering state and clears entry 9 of the card values before
     * setting one layout flag from the save data.
     */
    private static void setupOptions() {
        loadLevel(cardLayout, cardValues2);
        resetRenderState();
        cardValues2[9] = 0;
        int unusedIndex = 0;
        for (int k = 1; k < 2; k++) {
            // Entry 2 of layout row 1 becomes 0 when save byte 327 is below 5, and 1 otherwise.
            // Bytes are signed, so stored values of 128 and up also read as below 5. The loop body
            // runs only once, for k = 1.
            cardLayout[1][2] = (saveData[327] < 5 ? 1 : 0) != 0 ? 0 : 1;
        }
    }

    /**
     * Only a value of exactly 1 in column 2 of the level's row counts as unlocked.
     */
    private static boolean isLevelUnlocked(int index) {
        if (grid[index][2] == 1) {
            return true;
        }
        return false;
    }

    /**
     * Column 2 of each chip row mirrors isChipOn for ids starting at 10, so row 0 maps to id 10
     * and row 3 to id 13; gameMode is then set to 2.
     */
    private static void setupChips() {
        loadLevel(chipDefs, chipDefault);
        resetRenderState();
        chipDefault[9] = 0;
        for (int i = 0; i < chipDefs.length; i++) {
            chipDefs[i][2] = isChipOn(i + 10) ? 1 : 0;
        }
        gameMode = 2;
    }

    /**
     * Chooses stageBonus by comparing difficultyLevel with averageSample: equal gives 306, lower
     * gives 307 or 308, and higher gives 309 and up from the 0..99 roll. A new record turns a 307
     * into 308. The two picked values are the bases 312 and 317, offset by the stored stage
     * indices.
     */
    private static void updateStatus() {
        int roll = Randomizer.randomBetween(0, 99);
        if (difficultyLevel == averageSample()) {
            stageBonus = 306;
        } else if (difficultyLevel < averageSample()) {
            stageBonus = 307 + roll / 50;
        } else {
            stageBonus = 309 + roll / 33;
        }
        if (isNewRecord() && stageBonus == 307) {
            stageBonus = 308;
        }
        pickedFirst = 312 + bestScoreStage;
        pickedSecond = 317 + bestStage;
    }

    // Formats a number with a thousands separator; text 549 holds the minimum length and the separator
    private static String formatNumber(int value) {
        // The first character of the spec is a digit giving the shortest length that gets
        // separators; a second character, if present, is the separator, otherwise a space is used.
        String spec;
        int groupSize = (spec = lookupText(549)).charAt(0) - 48;
        char separator = ' ';
        if (spec.length() >= 2) {
            separator = spec.charAt(1);
        }
        String plain;
        if ((plain = new StringBuffer().append("").append(value).toString()).length() < groupSize) {
            return plain;
        }
        String grouped = "";
        int digitCount = 0;
        // Digits are peeled off from the right, and a separator goes before every third one,
        // stopping when a single leading digit is left. For example, 1234567 with a spec of 5 and
        // a comma becomes 1,234,567. Negative values skip the loop and come back unchanged.
        while (value >= 10) {
            grouped = new StringBuffer().append(value % 10).append(grouped).toString();
            value /= 10;
            if (++digitCount == 3) {
                grouped = new StringBuffer().append("").append(separator).append(grouped).toString();
                digitCount = 0;
            }
        }
        return new StringBuffer().append("").append(value).append(grouped).toString();
    }

    /**
     * Draws white axes from (5, y): a horizontal one length pixels long and a vertical one height
     * pixels tall, with 2-pixel ticks every 10 pixels up the vertical axis and small arrowheads at
     * both ends.
     */
    private static void drawAxis(int index, int y, int length, int height) {
        graphics.setColor(16777215);
        graphics.drawLine(5, y, 5 + length, y);
        graphics.drawLine(5, y, 5, y - height);
        // The baseline itself gets no tick, so a height of 30 gives ticks at y - 10 and y - 20.
        for (int tick = y; tick > y - height; tick -= 10) {
            if (tick != y) {
                graphics.drawLine(5, tick, 3, tick);
            }
        }
        graphics.fillTriangle(3, y - height, 7, y - height, 5, y - height - 3);
        graphics.fillTriangle(length + 5, y - 2, length + 5, y + 2, length + 5 + 3, y);
    }
}
