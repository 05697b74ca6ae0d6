/*
 * Runs a memory round on a J2ME game canvas and keeps all of its state in static fields.
 * setupLevel picks the items to memorise, holds one back and fills the answer choices. drawPlaying
 * then shows the full list while the memorising time runs (state 0), and afterwards shows the list
 * with the gap plus the choices (state 1). When the round ends, updateSpeedRating sets the values
 * that buildComments grades into four categories, and computeFinalComment and drawResults then
 * read those grades, so the calls run in that order. setupGrid, updateSelectedCell and drawGrid
 * build, index and draw a separate grid of shaded tiles from one packed value table.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameView extends GameCanvas implements Runnable {

    static Graphics graphics = null;
    private static long startTime;
    public static GloftBRC3 engine;
    private static boolean paused = false;
    private static boolean loaded;
    private static long animTick2;
    private static int cursorY;
    private static boolean commentsShown;
    private static boolean dirty;
    private static int counter;
    private static int[] frameTable = {
        70, 16, 1, 1,
        94, 18, 1, 1,
        80, 14, 1, 1,
        54, 36, 2, 1
    };
    private static int[] palette = {
        1867231, 7526143, 1655971, 16623620, 16770473,
        15041280, 9641451, 13276671, 7284633, 6414107,
        14221164, 3123488, 16188744, 16748499, 13303811,
        5318101, 7819254, 5844192, 2667048, 10354483,
        1667345, 11119017, 14342874, 10658466, 16515189,
        16735395, 16581480
    };
    /** Time left for the current memorizing phase. */
    private static long cooldown;
    public static int levelIndex2;
    /**
     * Phase of the round as drawPlaying reads it: 0 draws the memorising list, 1 draws the answer
     * phase and any other value draws no list. setupLevel and setupGrid reset it to 0.
     */
    private static int state;
    /**
     * In the answer phase, 1 and -1 show the real held-back item in the gap and put the result
     * markers on the choices; any other value shows the currently selected choice instead.
     */
    private static int clockPhase;
    private static long animTick;
    private static int categoryIndex;
    private static int levelIndex;
    private static int cursorPos;
    private static int attempts;
    private static boolean showHints;
    private static int combo;
    private static int bonusTimer;
    private static int bonusCount;
    private static int bonusLimit;
    private static int cycleLength;
    private static int barWidth2;
    private static int barMax;
    private static int barIndex;
    /**
     * One packed value per tile kind from setupGrid: the tile index in the low 16 bits and the
     * shade in the high 16 bits.
     */
    private static int[] barValues;
    public static int score;
    private static int coinCount;
    private static int loseCount;
    private static int accuracy;
    private static int commentIndex;
    private static int elapsedSeconds;
    private static int speedRating;
    private static int difficultyScale;
    /** Grade (0 to 3) of each of the four comment categories. */
    private static int[] commentLevels;
    /**
     * Text key for each grade 0 to 3; drawResults indexes it with a category's grade.
     */
    private static int[] commentTextKeys;
    /**
     * Text style for each grade 0 to 3, where -1 means keep the panel's own style.
     */
    private static byte[] commentFlags;
    /**
     * Weight of each of the four categories in the overall score that computeFinalComment works
     * out.
     */
    private static byte[] commentWeights;
    private static int hintCount;
    /**
     * One row per level as setupLevel reads it: item count at 0, memorising time at 1 and number
     * of answer choices at 2.
     */
    private static int[][] levelData;
    private static int[] bonusIds;
    private static int cellCount;
    /**
     * Holds an index into bonusA while setupLevel builds the lists, then the id of the held-back
     * item.
     */
    private static int chosenValue;
    private static int listSize;
    private static int[] bonusA;
    private static int[] bonusB;
    private static int[] answerTable;
    /**
     * Used-slot flags, one per possible item; it is shared by both of setupLevel's draws so that
     * no choice repeats an item already on the list.
     */
    private static int[] bonusD;
    private static int slotCount;
    /**
     * Position in answerTable of the held-back item, which is the right answer.
     */
    private static int correctChoice;
    private static int choiceIndex;
    /**
     * Stays negative until the player answers; while it is negative the gap stays empty and the
     * selection marker keeps animating.
     */
    private static int answerTimer;
    private static int gridWidth;
    private static int blockCount;
    private static int cellTypeCount;
    private static int shuffleModulus;
    private static int rotationStep;
    private static int maxStamina;
    /**
     * Frame count of each tile set; drawGrid adds up the counts of the sets before the current one
     * to find where that set's frames start.
     */
    private static int[] extraValues;
    /**
     * Indexed [column][row]; each cell holds an index into barValues.
     */
    private static int[][] gridLayout;
    private static int frameInStage;
    private static int[][] levelThresholds;
    /** Sprite array */
    public static GameSprite[] sprites;
    private static Object[] resources;
    private static int gameMode;
    private static int subMode;
    private static int defaultLevel;
    /**
     * Start time of the results reveal; drawResults times each line from it, so it has to be set
     * when the results screen opens.
     */
    private static long lastTick;
    private static int currentOption;
    /**
     * Persistent bytes: best comment bytes from offset 380 (three per slot) and 4-byte play
     * counters from offset 497 (one per slot).
     */
    private static byte[] saveData;

    /**
     * Sets elapsedSeconds from bonusLimit, then rates speed as -1 (no successes, which also avoids
     * a division by zero), 0, 1 or 2 from the ratio of (2 * combo + bonusTimer) to coinCount.
     */
    private static void updateSpeedRating() {
        elapsedSeconds = bonusLimit;
        if (coinCount == 0) {
            speedRating = -1;
        } else {
            int bonus = bonusCount;
            // Ratio of weighted answers to successes, in 8.8 fixed point
            speedRating = (((combo << 1) + bonusTimer) << 8) / coinCount;
            // Thresholds in 8.8 fixed point: below 128 (ratio < 0.5) gives 0, 128 to 383 gives 1,
            // 384 to 639 gives 2 and 640 or more gives 1. For example combo 3, bonusTimer 2 and
            // coinCount 4 give (8 << 8) / 4 = 512, which rates 2.
            if (speedRating < 128) {
                speedRating = 0;
            } else if (speedRating - (255 + 1) >= 128) {
                if (speedRating - (2 * (255 + 1)) >= 128) {
                    speedRating = 1;
                } else {
                    speedRating = 2;
                }
            } else {
                speedRating = 1;
            }
        }
    }

    /**
     * Grades four categories from 0 to 3 into a fresh commentLevels array: amount answered,
     * accuracy, elapsedSeconds and speedRating. The amount thresholds come from this category's
     * row of levelThresholds, each passed through divideRounded with difficultyScale and 50.
     */
    private static void buildComments() {
        int category;
        int len = 50;
        // Total of right and wrong answers; it is compared against the three thresholds below.
        int tot = coinCount + loseCount;
        System.out.println(" - CATEGORIES COMMENTS :");

        int len1;
        int len2;
        int len3;

        commentLevels = new int[4];
        category = 1;
        // A first column equal to 3 means the row holds three threshold triples, at columns 1-3,
        // 4-6 and 7-9, chosen by levelIndex2 below 33, from 33 to 65, or 66 and up. Otherwise the
        // first triple is used.
        if (levelThresholds[categoryIndex][0] == 3) {
            if (levelIndex2 < 33) {
                category = 1;
            } else if (levelIndex2 >= 33 && levelIndex2 < 66) {
                category = 4;
            } else {
                category = 7;
            }
        }
        // After the shift, category points at the last column of the triple, so len1 is the
        // highest threshold and len3 the lowest; for example levelIndex2 40 reads columns 6, 5 and
        // 4.
        category += 2;
        len1 = divideRounded(levelThresholds[categoryIndex][category + 0], difficultyScale, len);
        len2 = divideRounded(levelThresholds[categoryIndex][category - 1], difficultyScale, len);
        len3 = divideRounded(levelThresholds[categoryIndex][category - 2], difficultyScale, len);

        // Amount grade: reaching a higher threshold needs a lower accuracy bar than the next
        // threshold down asks for. For example tot between len2 and len1 earns 2 with accuracy 75
        // or more.
        if (tot >= len1 && accuracy >= 90) {
            commentLevels[0] = 3;
        } else if (tot >= len2 && accuracy >= 75 || tot < len1 && tot >= len2 && accuracy >= 90) {
            commentLevels[0] = 2;
        } else if (tot >= len3 && accuracy >= 50 || tot < len2 && tot >= len3 && accuracy >= 65) {
            commentLevels[0] = 1;
        } else {
            commentLevels[0] = 0;
        }
        if (accuracy >= 90) {
            commentLevels[1] = 3;
        } else if (accuracy >= 75) {
            commentLevels[1] = 2;
        } else if (accuracy >= 50) {
            commentLevels[1] = 1;
        } else {
            commentLevels[1] = 0;
        }
        // A perfect accuracy grade over too few answers (below len2) is capped at 2; the speed
        // grade below gets the same cap.
        if (tot < len2 && commentLevels[1] == 3) {
            commentLevels[1] = 2;
        }

        // elapsedSeconds of 10 or more gives 3, as does a value that equals coinCount while
        // reaching len1. Otherwise 5 to 9 gives 2, 2 to 4 gives 1, and 1 or less gives 0.
        if (elapsedSeconds >= 10 || elapsedSeconds == coinCount && elapsedSeconds >= len1) {
            commentLevels[2] = 3;
        } else if (elapsedSeconds >= 5) {
            commentLevels[2] = 2;
        } else if (elapsedSeconds > 1) {
            if (elapsedSeconds < 5) {
                commentLevels[2] = 1;
            }
        } else {
            commentLevels[2] = 0;
        }
        // Speed rating 2 maps to grade 3, 1 to grade 1, and 0 or -1 to grade 0; grade 2 comes only
        // from the cap below.
        if (speedRating == 2) {
            commentLevels[3] = 3;
        } else if (speedRating == 1) {
            commentLevels[3] = 1;
        } else if (speedRating <= 0) {
            commentLevels[3] = 0;
        }
        if (tot < len2 && commentLevels[3] == 3) {
            commentLevels[3] = 2;
        }
        System.out.println("\tSPEED COMMENT = " + commentLevels[3]);
    }

    /**
     * Picks the overall comment from the category grades and records the
     * result and play count of the level in the save data.
     */
    private static void computeFinalComment() {
        // Lower commentIndex values are better comments, as the save check below shows.
        int weighted = 0;
        int topCount = 0;
        int zeroCount = 0;
        int goodCount = 0;
        int fairCount = 0;
        for (int k = 0; k < commentLevels.length; k++) {
            if (commentLevels[k] == 3) {
                topCount++;
            } else if (commentLevels[k] == 2) {
                goodCount++;
            } else if (commentLevels[k] == 1) {
                fairCount++;
            } else if (commentLevels[k] == 0) {
                zeroCount++;
            }
            // weighted sums each grade times its category weight, and is then averaged over 5 in
            // 8.8 fixed point.
            weighted += commentLevels[k] * commentWeights[k];
        }
        int scaled = weighted << 8;
        int average = scaled / 5;
        int grade;
        // average below 128 gives grade 0, 128 to 383 gives 1, 384 to 639 gives 2, 640 to 895
        // gives 3 and 896 or more gives 1. For example weighted 12 gives 3072 / 5 = 614, which is
        // grade 2.
        if (average < 128) {
            grade = 0;
        } else if (average - 256 >= 128) {
            if (average - 512 < 128) {
                grade = 2;
            } else if (average - 768 < 128) {
                grade = 3;
            } else {
                grade = 1;
            }
        } else {
            grade = 1;
        }
        // Four top grades give 0 and an overall grade of 3 gives 1. A low overall grade with fewer
        // than three 2s falls through to 3 to 6 by how many categories graded 1 or 0. Otherwise it
        // gives 1 when at least one top grade is present without any 0 (or there are several top
        // grades), else 2. For example grades {3, 2, 2, 1} with overall grade 2 give 1.
        if (topCount == 4) {
            commentIndex = 0;
        } else if (grade == 3) {
            commentIndex = 1;
        } else if (grade != 2 && goodCount < 3) {
            if (grade != 1 && fairCount < 3) {
                if (zeroCount == 2) {
                    commentIndex = 5;
                } else {
                    commentIndex = 6;
                }
            } else if (zeroCount > 0) {
                commentIndex = 4;
            } else if (goodCount >= 2) {
                commentIndex = 2;
            } else {
                commentIndex = 3;
            }
        } else if (topCount > 0) {
            if (topCount == 1 && zeroCount == 0 || topCount > 1) {
                commentIndex = 1;
            } else {
                commentIndex = 2;
            }
        } else {
            commentIndex = 2;
        }
        // Makes sure the two best comments need at least one top grade, and the very best needs
        // all four.
        if (commentIndex == 0 && topCount < 4) {
            commentIndex = 1;
        }
        if ((commentIndex == 1 || commentIndex == 0) && topCount == 0) {
            commentIndex = 2;
        }
        hintCount = 0;
        currentOption = defaultLevel;
        // The two special mode groups map to their own save rows 5 and 6; any other mode uses the
        // row of defaultLevel.
        boolean firstSpecialMode = gameMode == 2 || gameMode == 1 && subMode == 1;
        boolean secondSpecialMode = gameMode == 3 || gameMode == 1 && subMode == 2;
        int modeRow = firstSpecialMode ? 5 : secondSpecialMode ? 6 : defaultLevel;
        // Each row has five category slots of three level bytes. For example row 5 and
        // categorySlot 2 give slot 27, so the best comment byte is at 461 + levelIndex and the
        // play counter at 605.
        int slot = modeRow * 5 + categorySlot(modeRow, categoryIndex);
        // Keep the best (lowest) comment reached on this level
        if (gameMode != 1 && saveData[380 + slot * 3 + levelIndex] > commentIndex) {
            saveData[380 + slot * 3 + levelIndex] = (byte) commentIndex;
        }
        // The play count goes up even in mode 1, where the best comment is not stored.
        int plays = Util.readInt(saveData, 497 + (slot << 2));
        Util.writeInt(saveData, 497 + (slot << 2), plays + 1);
        saveRecords(true);
    }

    /**
     * Draws the result panel, revealing its lines one after another as time passes.
     */
    private static void drawResults(boolean animated, int top, int style) {
        // The panel lies between two double lines at top + 16 and top + 66; it is 48 pixels tall
        // and filled with the colour for style.
        int upperLine = top + 16;
        int lowerLine = top + 16 + 48 + 2;
        GameSprite.setColor(graphics, -3092272);
        GameSprite.drawLine(graphics, 0, upperLine, 128, upperLine);
        GameSprite.drawLine(graphics, 0, lowerLine, 128, lowerLine);
        GameSprite.setColor(graphics, -10742380);
        GameSprite.drawLine(graphics, 0, upperLine + 1, 128, upperLine + 1);
        GameSprite.drawLine(graphics, 0, lowerLine + 1, 128, lowerLine + 1);
        fillColorRect(graphics, 0, upperLine + 2, 128, 48, DisplayInfo.panelColors[style]);
        // Each row's label and value show up 1000, 1600, 2200 and 2800 ms after lastTick, with the
        // divider at 1400 ms. Values use style + 32.
        if (System.currentTimeMillis() - lastTick >= 1000L) {
            drawText(getString(525), 5, top + 20, style, 0);
            // Shows right answers over total answers, for example "7/9" when coinCount is 7 and
            // loseCount is 2.
            drawText("" + coinCount + "/" + (loseCount + coinCount), 90, top + 20, style + 32, 0);
        }
        if (System.currentTimeMillis() - lastTick >= 1400L) {
            graphics.setColor(16777215);
            graphics.drawLine(20, top + 30, 108, top + 30);
        }
        if (System.currentTimeMillis() - lastTick >= 1600L) {
            drawText(getString(346), 5, top + 36, style, 0);
            // The accuracy number goes into the "[V]" spot of the text from key 552.
            drawText(formatLabel(getString(552), "[V]", "" + accuracy), 90, top + 36, style + 32, 0);
        }
        if (System.currentTimeMillis() - lastTick >= 2200L) {
            drawText(getString(526), 5, top + 46, style, 0);
            drawText("" + elapsedSeconds, 90, top + 46, style + 32, 0);
        }
        if (System.currentTimeMillis() - lastTick >= 2800L) {
            drawText(getString(527), 5, top + 56, style, 0);
            if (speedRating == 2) {
                drawText(getString(517), 90, top + 56, style + 32, 0);
            } else if (speedRating == 1) {
                drawText(getString(31), 90, top + 56, style + 32, 0);
            } else if (speedRating == 0) {
                drawText(getString(518), 90, top + 56, style + 32, 0);
            } else {
                // A speed rating of -1 (no successes) shows a dash.
                drawText("-", 90, top + 56, style + 32, 0);
            }
        }
        // Each category's grade word shows up 300 ms after its row, in the grade's own style
        // unless its flag is -1.
        if (System.currentTimeMillis() - lastTick >= 1300L) {
            int rowStyle = style;
            if (commentFlags[commentLevels[0]] != -1) {
                rowStyle = commentFlags[commentLevels[0]];
            }
            drawText(getString(commentTextKeys[commentLevels[0]]), 95, top + 20, rowStyle, 0);
        }
        if (System.currentTimeMillis() - lastTick >= 1900L) {
            int rowStyle = style;
            if (commentFlags[commentLevels[1]] != -1) {
                rowStyle = commentFlags[commentLevels[1]];
            }
            drawText(getString(commentTextKeys[commentLevels[1]]), 95, top + 36, rowStyle, 0);
        }
        if (System.currentTimeMillis() - lastTick >= 2500L) {
            int rowStyle = style;
            if (commentFlags[commentLevels[2]] != -1) {
                rowStyle = commentFlags[commentLevels[2]];
            }
            drawText(getString(commentTextKeys[commentLevels[2]]), 95, top + 46, rowStyle, 0);
        }
        if (System.currentTimeMillis() - lastTick >= 3100L) {
            int rowStyle = style;
            if (commentFlags[commentLevels[3]] != -1) {
                rowStyle = commentFlags[commentLevels[3]];
            }
            drawText(getString(commentTextKeys[commentLevels[3]]), 95, top + 56, rowStyle, 0);
        }
    }

    /**
     * Builds a round from the levelData row: cellCount distinct items to show, listSize answer
     * choices, and a held-back item that is one of them. Item slot s stands for id bonusIds[s /
     * 10] + s % 10, so each bonusIds entry starts a run of ten ids. Rejection sampling over bonusD
     * only ends if cellCount + listSize - 1 items fit in the slotCount slots.
     */
    private static void setupLevel() {
        cooldown = levelData[levelIndex2][1];
        cellCount = levelData[levelIndex2][0];
        listSize = levelData[levelIndex2][2];
        bonusA = new int[cellCount];
        bonusB = new int[cellCount];
        answerTable = new int[listSize];
        // choiceIndex is the selection that drawPlaying's answer phase highlights and shows in the
        // gap.
        choiceIndex = toPaletteIndex(listSize);
        state = 0;
        bonusD = new int[slotCount = bonusIds.length * 10];
        for (int k = 0; k < bonusA.length; k++) {
            int[] bonusArr = bonusA;
            int idx = k;
            int slotPick;
            do {
                slotPick = Util.randomInt(0, slotCount - 1);
            } while (bonusD[slotPick] > 0);
            bonusD[slotPick] = 1;
            bonusArr[idx] = bonusIds[slotPick / 10] + slotPick % 10;
        }
        // Picks the index of the item to hold back; the loop below copies every other item into
        // bonusB in random order, and the held-back item goes last.
        chosenValue = Util.randomInt(0, bonusA.length - 1);
        int[] picked = new int[bonusA.length];
        for (int k = 0; k < bonusB.length - 1; k++) {
            int pick;
            do {
                pick = Util.randomInt(0, bonusA.length - 1);
            } while (picked[pick] > 0 || pick == chosenValue);
            picked[pick] = 1;
            bonusB[k] = bonusA[pick];
        }
        bonusB[bonusB.length - 1] = bonusA[chosenValue];
        correctChoice = Util.randomInt(0, answerTable.length - 1);
        // From here on chosenValue is the item id itself, not an index.
        chosenValue = bonusA[chosenValue];
        for (int k = 0; k < answerTable.length; k++) {
            if (k != correctChoice) {
                int[] answerArr = answerTable;
                int idx = k;
                int offset;
                int lo;
                // Slots of the held-back item's group of ten; for example bonusIds[0] 200 and item
                // 214 give offset 14, lo 10 and hi 20.
                int hi = (lo = (offset = chosenValue - bonusIds[0]) / 10 * 10) + 10;
                int tries = 0;
                int slotPick;
                do {
                    int sum = 0;
                    for (int j = lo; j < hi; j++) {
                        sum += bonusD[j];
                    }
                    // Prefer wrong answers from the same group of ten as the right one
                    if (sum == 10) {
                        slotPick = Util.randomInt(0, slotCount - 1);
                    } else {
                        slotPick = Util.randomInt(lo, hi - 1);
                    }
                } while (bonusD[slotPick] > 0);
                bonusD[slotPick] = 1;
                answerArr[idx] = bonusIds[slotPick / 10] + slotPick % 10;
            } else {
                answerTable[k] = chosenValue;
            }
        }
        // A negative answerTimer marks that no answer has been given yet.
        answerTimer = -1;
    }

    /**
     * Stacks rows black cells 56 by 14 pixels down from (x, y), with a dividing line above every
     * row after the first.
     */
    private static void drawListBox(int x, int y, int rows, int w, int h) {
        graphics.setColor(0);
        graphics.fillRect(x, y, 56, 14);
        for (int r = 1; r < rows; r++) {
            graphics.setColor(0);
            graphics.fillRect(x, y + r * 14, 56, 14);
            graphics.setColor(16777215);
            graphics.drawLine(x, y + r * 14, x + 56, y + r * 14);
        }
    }

    private static void drawPlaying() {
        drawBackdrop();
        drawTimer(-1, -1);
        drawLevelName();

        // Up to five items go in one column at x 36, centred on x 64; more items take two columns
        // at x 7 and 65 with the row count rounded up. Boxes are centred on y 68: for example 7
        // items make 4 rows starting at 68 - 28 = 40.
        if (showHints) {
            int nbOfList;
            int nbOfItem;
            nbOfList = cellCount <= 5 ? 1 : 2;
            int listX = 0;
            int y;
            if (nbOfList == 1) {
                nbOfItem = 0;
                listX = 36;
                drawListBox(listX, 68 - cellCount * 7, cellCount, 56, 14);
                y = DisplayInfo.listTops[cellCount - 1];
            } else {
                nbOfItem = cellCount / 2;
                nbOfItem += cellCount % 2;
                int nbITs = nbOfItem;
                listX = 7;
                drawListBox(listX, 68 - (nbITs) * 7, nbITs, 56, 14);
                listX = 65;
                drawListBox(listX, 68 - (nbITs) * 7, nbITs, 56, 14);
                y = DisplayInfo.listTops[cellCount / 2 + cellCount % 2 - 1];
            }

            switch (state) {
                case 0: {
                    drawLabel(getString(513), 102, false);

                    long c = cooldown;
                    long max = levelData[levelIndex2][1];
                    int var = 20;
                    int varx = 64;

                    // The clip runs from x -16 to barWidth - 16 over a bar from x 24 to 104. So
                    // the bar stays full while cooldown is at least three quarters of the maximum,
                    // then shrinks, and is empty once a quarter or less remains.
                    int barWidth = (int) (c * 160L / max);

                    drawTimeBarFrame();
                    graphics.setColor(0);
                    graphics.fillRect(24, 20, 80, 5);
                    graphics.setClip(-16, 0, barWidth, 160);
                    graphics.setColor(16777215);
                    graphics.fillRect(24, 20, 80, 5);
                    // Restores the full-screen clip so that the drawing after the bar is not cut
                    // off.
                    graphics.setClip(0, 0, 128, 160);

                    // Fade the items in at the start and out at the end
                    if ((long) (levelData[levelIndex2][1] - cooldown) < 500) {
                        sprites[0].setAlpha((int) ((levelData[levelIndex2][1] - cooldown) / 2));
                    } else {
                        if ((long) cooldown < 500) {
                            sprites[0].setAlpha((int) (cooldown / 2));
                        } else {
                            sprites[0].setAlpha(0xff);
                        }
                    }
                    if (nbOfList == 1) {
                        for (int i = 0; i < bonusA.length; i++) {
                            drawText(getString(bonusA[i]), 64, y, 16, 0);
                            y += 14;
                        }
                    } else {
                        // In two columns, even items go at x 35 and odd items at x 93, and y moves
                        // down after each odd item so pairs share a row.
                        for (int i = 0; i < bonusA.length; i++) {
                            if (i % 2 == 0) {
                                drawText(getString(bonusA[i]), 35, y, 16, 0);
                            } else {
                                drawText(getString(bonusA[i]), 93, y, 16, 0);
                                y += 14;
                            }
                        }
                    }
                    // Puts sprites[0] back to full alpha so later drawing with it is opaque.
                    sprites[0].setAlpha(0xff);
                }
                break;
                case 1: {

                    drawLabel(getString(355), 102, false);
                    // The answer phase fades in over its first 500 ms using animTick.
                    if ((long) animTick < 500) {
                        sprites[0].setAlpha((int) (animTick / 2));
                    } else {
                        sprites[0].setAlpha(0xff);
                    }

                    if (nbOfList == 1) {
                        for (int i = 0; i < bonusB.length; i++) {
                            // The last row of bonusB is the gap: it stays empty until an answer is
                            // given, then shows the held-back item in result phases and the
                            // selected choice otherwise.
                            if (i == (bonusB.length - 1)) {
                                if (answerTimer >= 0) {
                                    if (clockPhase == 1) {
                                        drawText(getString(bonusB[i]), 64, y, 16, 0);
                                    } else if (clockPhase == -1) {
                                        drawText(getString(bonusB[i]), 64, y, 16, 0);
                                    } else {
                                        drawText(getString(answerTable[choiceIndex]), 64, y, 16, 0);
                                    }
                                }
                            } else {
                                drawText(getString(bonusB[i]), 64, y, 16, 0);
                            }
                            y += 14;
                        }
                    } else {
                        for (int i = 0; i < bonusB.length; i++) {
                            if (i == (bonusB.length - 1)) {
                                if (answerTimer >= 0) {
                                    if (i % 2 == 0) {
                                        if (clockPhase == 1) {
                                            drawText(getString(bonusB[i]), 35, y, 16, 0);
                                        } else if (clockPhase == -1) {
                                            drawText(getString(bonusB[i]), 35, y, 16, 0);
                                        } else {
                                            drawText(getString(answerTable[choiceIndex]), 35, y, 16, 0);
                                        }
                                    } else {
                                        if (clockPhase == 1) {
                                            drawText(getString(bonusB[i]), 93, y, 16, 0);
                                        } else if (clockPhase == -1) {
                                            drawText(getString(bonusB[i]), 93, y, 16, 0);
                                        } else {
                                            drawText(getString(answerTable[choiceIndex]), 93, y, 16, 0);
                                        }
                                        y += 14;
                                    }
                                }
                            } else {
                                if (i % 2 == 0) {
                                    drawText(getString(bonusB[i]), 35, y, 16, 0);
                                } else {
                                    drawText(getString(bonusB[i]), 93, y, 16, 0);
                                    y += 14;
                                }
                            }
                        }
                    }
                    sprites[0].setAlpha(0xff);
                    // Choice positions come as x, y pairs, from the table for 3 or 4 choices, or
                    // from the first table for any other count.
                    int[] check = DisplayInfo.choicePositions[0];

                    if (listSize == 3) {
                        check = DisplayInfo.choicePositions[1];
                    } else if (listSize == 4) {
                        check = DisplayInfo.choicePositions[2];
                    }
                    for (int i = 0; i < answerTable.length; i++) {
                        drawText(getString(answerTable[i]), check[i << 1], check[(i << 1) + 1], 16, 0);
                        // Phase 1 marks the selection with frame 5. Phase -1 marks it with frame 4
                        // and also puts frame 5 on correctChoice. Otherwise frame 3 is drawn,
                        // animated by animTick2 until an answer is given and held still after
                        // that.
                        if (choiceIndex == i) {
                            if (clockPhase == 1) {
                                drawAnimatedSprite(18, 5, 0L, check[i << 1], check[(i << 1) + 1] + 5);
                            } else if (clockPhase == -1) {
                                drawAnimatedSprite(18, 4, 0L, check[i << 1], check[(i << 1) + 1] + 5);
                                drawAnimatedSprite(18, 5, 0L, check[correctChoice << 1], check[(correctChoice << 1) + 1] + 5);
                            } else {
                                if (answerTimer < 0) {
                                    drawAnimatedSprite(18, 3, animTick2, check[i << 1], check[(i << 1) + 1] + 5);
                                } else {
                                    drawAnimatedSprite(18, 3, 0L, check[i << 1], check[(i << 1) + 1] + 5);
                                }
                            }
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Builds the tile values and the grid layout from the grid configuration
     * at the given index.
     */
    private static void setupGrid(int gridIndex) {
        // Config row layout: grid width, height, number of distinct values, tile set plus one,
        // shade modulus and repeat period; maxStamina is the number of tiles in the chosen set.
        int[] config = ((int[][]) resources[5])[gridIndex];
        gridWidth = config[0];
        blockCount = config[1];
        cycleLength = config[2];
        cellTypeCount = config[3] - 1;
        maxStamina = extraValues[cellTypeCount];
        shuffleModulus = config[4];
        rotationStep = config[5];
        boolean[] used = new boolean[maxStamina];
        barValues = new int[cycleLength];
        // Random shade offset given to the first value; the next values step the shade by one,
        // wrapping at shuffleModulus.
        int start = Util.randomValue(0, 100) % shuffleModulus;
        // Each value holds the tile in its low 16 bits and the palette in its high 16 bits
        for (int k = 0; k < cycleLength; k++) {
            // After the first rotationStep values, each one reuses the tile of value k %
            // rotationStep with the shade moved on by k / rotationStep. For example rotationStep 3
            // and k 7 copy value 1's tile and add 2 to its shade, modulo shuffleModulus.
            if (rotationStep != 0 && k >= rotationStep) {
                int source = barValues[k % rotationStep];
                int tile = source & 0xffff;
                int shade = ((source >> 16 & 0xffff) + k / rotationStep) % shuffleModulus;
                barValues[k] = (shade << 16) + tile;
            } else {
                barValues[k] = Util.randomValue(0, maxStamina - 1);
                // Linear probing keeps fresh tiles distinct, which only ends if the fresh values
                // (rotationStep, or cycleLength when it is 0) number no more than maxStamina.
                while (used[barValues[k]]) {
                    barValues[k] = (barValues[k] + 1) % maxStamina;
                }
                used[barValues[k]] = true;
                int shade = (start + k) % shuffleModulus;
                barValues[k] += shade << 16;
            }
        }
        // Each value goes once into a random free cell, stored as k + 1 so that 0 can mean empty.
        // Leftover cells then get random values and placed cells drop back by one, so every value
        // shows at least once when it fits.
        gridLayout = new int[gridWidth][blockCount];
        for (int k = 0; k < cycleLength; k++) {
            int cell = Util.randomValue(0, gridWidth * blockCount - 1);
            int col = cell % gridWidth;
            int row = cell / gridWidth;
            int tries = gridWidth * blockCount;
            while (gridLayout[col][row] != 0 && tries >= 0) {
                cell = (cell + 1) % (gridWidth * blockCount);
                col = cell % gridWidth;
                row = cell / gridWidth;
                tries--;
            }
            gridLayout[col][row] = k + 1;
        }
        for (int col = 0; col < gridWidth; col++) {
            for (int row = 0; row < blockCount; row++) {
                if (gridLayout[col][row] == 0) {
                    gridLayout[col][row] = Util.randomValue(0, cycleLength - 1);
                } else {
                    gridLayout[col][row]--;
                }
            }
        }
        // Resets the selection walk that updateSelectedCell reads through frameInStage.
        barWidth2 = toPaletteIndex(cycleLength);
        barMax = 190;
        state = 0;
        frameInStage = 0;
    }

    /**
     * Treats frameInStage as a row-major cell number; for example width 4 and frameInStage 6 give
     * row 1, column 2, so barIndex is gridLayout[2][1].
     */
    private static void updateSelectedCell() {
        int row = frameInStage / gridWidth;
        int col = frameInStage % gridWidth;
        barIndex = gridLayout[col][row];
    }

    /**
     * Draws the grid centred on the given y; when hiding, only the first
     * revealedCount cells show their tiles.
     */
    private static void drawGrid(int unused, int centerY, boolean hiding, int revealedCount) {
        // Cells are 13 pixels square and the grid is centred on x 64; the two boxes, offset by one
        // pixel, frame it.
        int width = gridWidth * 13;
        int height = blockCount * 13;
        int left = 64 - (width >> 1);
        int top = centerY - (height >> 1);
        drawBox(graphics, left, top, width + 2, height + 2, 28976);
        drawBox(graphics, left - 1, top - 1, width + 2, height + 2, 2272312);
        int drawn = 0;
        for (int row = 0; row < blockCount; row++) {
            for (int col = 0; col < gridWidth; col++) {
                int frame = barValues[gridLayout[col][row]] & 0xffff;
                // Adds the frame counts of the earlier tile sets; for example counts {10, 12} with
                // cellTypeCount 2 and tile 5 give frame 27.
                for (int t = 0; t < cellTypeCount; t++) {
                    frame += extraValues[t];
                }
                int shade = barValues[gridLayout[col][row]] >> 16 & 0xffff;
                int x = left + col * 13;
                int y = top + row * 13;
                sprites[10].setPalette(shade);
                if (!hiding) {
                    drawSpriteFrame(10, frame, x, y);
                } else {
                    // Hidden cells get a checkerboard: the first colour when row + column is odd,
                    // the second otherwise.
                    int cellColor = col % 2 == 1 ? 16775321 : 16299601;
                    if (row % 2 == 1) {
                        cellColor = col % 2 == 0 ? 16775321 : 16299601;
                    }
                    // Cells are counted in drawing order (row by row), so only the first
                    // revealedCount cells show their tile.
                    if (drawn < revealedCount) {
                        drawSpriteFrame(10, frame, x, y);
                    } else {
                        fillColorRect(graphics, x, y, 13, 13, cellColor);
                    }
                    drawn++;
                    // Frame 146 is drawn over the cell just after the last revealed one, the cell
                    // with index revealedCount.
                    if (drawn == revealedCount + 1) {
                        drawSpriteFrame(10, 146, x, y);
                    }
                }
            }
        }
    }
}
