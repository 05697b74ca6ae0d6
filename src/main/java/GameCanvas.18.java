import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    static Graphics graphics = null;
    public static GloftBRC3 engine;
    private static long frameStartTime;
    public static long frameDelta;
    private static String statusText = "";
    public static int level;
    public static int phase;
    public static int result;
    private static long phaseStartTime;
    public static int selectedIndex3;
    private static int pendingInit;
    private static int[] mapRowsA;
    private static int[] mapRowsB;
    private static int nextSlot;
    private static int[] digitBuffer;
    private static int[] slotTaken;
    private static int[][] moveLog;
    private static boolean needsReload;
    public static int cursorX7;
    public static int[][] grid;
    private static int columnCount;
    private static int[] cellValues;
    private static int columnBase;
    private static int currentRing;
    private static int baseY2;
    public static int clipX2;
    public static int scale;
    private static int activeSpriteCount;
    private static int pendingAction;
    private static int selectedIndex2;
    public static Cell[][] cells;
    public static int startX;
    public static int startY;
    static int activeTab;
    static int centerY;
    private static int posX;
    private static int posY;
    private static int ballVelX;
    private static int ballVelY;
    private static int ballBaseY;
    private static int ballSpeed2;
    private static int ballColor;
    private static int ballKind;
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
    private static boolean sizeDirUp;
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
    private static int[][] shuffleA;
    private static int[][] shuffleB;
    private static int[][] levelTable3;
    private static int[] shuffleSizes;
    private static int shuffleIndex;
    private static Object[] resources;
    private static int counterA;
    private static boolean actionPending;
    private static boolean needsLayout2;
    private static Event pendingEvent;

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
        long quotient = shifted / (long)divisor;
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
            resetState();
            resetBalls();
            needsReload = false;
        }

        if (checkTimeout()) {
            queueState(12);
        }

        tickTimers();
        if (checkKeyPressed(1040)) {
            // The angle is (n - 2) / n of a quarter turn for a ballCount-sided ring. Example:
            // ballCount 4 gives 51471, an eighth turn.
            int angle = divFixed(mulFixed((ballCount - 2) << 16, 102943), ballCount << 16);
            int span = divFixed(ballSpeed2 << 16, fixedCos(angle));
            int spanPixels = span >> 16;
            int upperLimit = ballBaseY + ballSpeed2 / 2;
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
            if (ballSpeed2 != 0) {
                if (sizeDirUp) {
                    ballSpeed2 = ballSpeed2;
                } else {
                    ballSpeed2 = ballSpeed2;
                }

                if (ballSpeed2 >= ballColor) {
                    sizeDirUp = false;
                }

                if (ballSpeed2 <= ballKind) {
                    sizeDirUp = true;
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
            // Keeps the ring, reaching ballBaseY + ballSpeed2 / 2 from its centre, inside x 0..360
            // and y 30..877. Touching an edge clamps it there and reverses that velocity.
            if (posX + ballBaseY + ballSpeed2 / 2 > 360) {
                posX = 360 - ballBaseY - ballSpeed2 / 2;
                ballVelX = -ballVelX;
            }

            if (posX - ballBaseY - ballSpeed2 / 2 < 0) {
                posX = ballBaseY + ballSpeed2 / 2;
                ballVelX = -ballVelX;
            }

            if (posY + ballBaseY + ballSpeed2 / 2 > 877) {
                posY = 877 - ballBaseY - ballSpeed2 / 2;
                ballVelY = -ballVelY;
            }

            if (posY - ballBaseY - ballSpeed2 / 2 < 30) {
                posY = 30 + ballBaseY + ballSpeed2 / 2;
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
    private static boolean isSlotFree(int linkY, int column) {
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
        iconOffset = ScaleUtil.randomInt(0, 3);
        blockedCount = 0;
        int linkCount = ScaleUtil.randomInt(nodeSpacing, maxNodes);
        // avoid repeating the previous link count
        if (lastRows == linkCount) {
            // This can push linkCount one past maxNodes.
            ++linkCount;
        }

        lastRows = linkCount;
        blockedLinks = new int[linkCount][3];

        for(int link = 0; link < linkCount; ++link) {
            int column = ScaleUtil.randomInt(0, 100) % (nodeCount - 1);
            // The first nodeCount - 1 links are pinned to columns 0, 1, ..., so each neighbouring
            // pair gets a link when there are enough.
            if (link < nodeCount - 1) {
                column = link;
            }

            int linkY = ScaleUtil.randomInt(30, 290);
            int attempts = 0;

            // Up to 64 random retries before the exhaustive scan below.
            while(!isSlotFree(linkY, column)) {
                ++attempts;
                if (attempts > 64) {
                    break;
                }

                column = ScaleUtil.randomInt(0, 100) % (nodeCount - 1);
                if (link < nodeCount - 1) {
                    column = link;
                }

                linkY = ScaleUtil.randomInt(30, 290);
            }

            // fall back to the first free position
            if (!isSlotFree(linkY, column)) {
                boolean found = false;

                for(int candidateColumn = 0; candidateColumn < nodeCount - 1; ++candidateColumn) {
                    for(int candidateY = 30; candidateY < 290; ++candidateY) {
                        if (isSlotFree(candidateY, candidateColumn)) {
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
            if (!isSlotFree(linkY, column)) {
                break;
            }

            blockedLinks[blockedCount][0] = linkY;
            blockedLinks[blockedCount][1] = column;
            blockedLinks[blockedCount][2] = column + 1;
            ++blockedCount;
        }

        currentNode = ScaleUtil.randomInt(0, nodeCount - 1);
        hintOffset = 0;
        currentNodeX = columnX(currentNode);
        columnCount = nodeCount;
        cellValues = new int[columnCount];

        for(int column = 0; column < columnCount; ++column) {
            cellValues[column] = column + 29;
        }

        columnBase = 0;
        currentRing = keyToSlot(columnCount);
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
            resetState();
            initLevel();
            drawMenuItems();
            needsReload = false;
        }

        if (phase == 0) {
            baseY2 = ScaleUtil.approach(baseY2, 8, 522);
            if (baseY2 == 522) {
                phase = 1;
                phaseStartTime = 0L;
            }
        }

        if (phase == 1) {
            handleInput2();
            tickTimers();
            if (checkKeyPressed(1040) || pendingEvent != null && pendingEvent.x < 201) {
                counterA = 0;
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
                if (ScaleUtil.isBetween(linkY, hintOffset, nextOffset) && linkY != hintOffset) {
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

                    for(int column = 0; column < columnCount; ++column) {
                        cellValues[column] = 29 + (columnBase + column) % columnCount;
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
            currentNodeX = ScaleUtil.approach(currentNodeX, 20, columnX(targetNode));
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
        switch (columnCount) {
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

        for(int index = 0; index < columnCount; ++index) {
            addButton(firstX + index * 60, 473, 54, 92, index, false);
        }

    }

    private static void initShuffle() {
        shuffleA = new int[levelTable3[level][0]][2];
        shuffleB = new int[levelTable3[level][0]][2];
        shuffleSizes = new int[levelTable3[level][0]];
        selectedIndex2 = keyToSlot(levelTable3[level][0]);
        shuffleIndex = 0;
        // Each entry of marks is 0 for unused, 1 once picked for shuffleA and 2 once placed in
        // shuffleB.
        int[] marks = new int[10];

        int index;
        int value;
        // pick distinct values for the first set
        for(index = 0; index < shuffleA.length; ++index) {
            do {
                value = ScaleUtil.randomRange(0, 9);
            } while(marks[value] == 1);

            marks[value] = 1;
            shuffleA[index][0] = value;
            shuffleA[index][1] = value;
        }

        // second set reuses the values of the first set in another order
        for(index = 0; index < shuffleB.length; ++index) {
            // Only values still marked 1 are accepted and then marked 2, so shuffleB is a
            // reordering of shuffleA's values and the loop ends after the same count.
            do {
                value = ScaleUtil.randomRange(0, 9);
            } while(marks[value] != 1);

            marks[value] = 2;
            shuffleB[index][0] = value;
        }

        phase = 0;
        clearTimers();
        startTimer(0, levelTable3[level][1]);
    }

}
