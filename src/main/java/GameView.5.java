/*
 * Runs several number minigames on one canvas and keeps all of their state in static fields, so
 * any method can read what another set up. Each round has a setup method that fills the shared
 * arrays: a falling scene with actors in lanes, an ordering round where numbers are picked by a
 * rule, and a sequence round where one hidden element is typed in. The matching draw methods then
 * read those arrays every frame. levelIndex2 and categoryIndex select rows of the config tables.
 * answerResult (0 pending, 1 correct, -1 wrong) drives the result markers, the cursor animations
 * and the sounds.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameView extends GameCanvas implements Runnable {
    static Graphics graphics = null;
    private static long frameStart;
    public static GloftBRC3 midlet;
    private static long lastFrame;
    private static boolean isPaused;
    private static long animTime;
    private long startTime;
    private static int[][] layout;
    // Fixed-point values with 12 fractional bits (4096 == 1.0)
    private static int fixedFourFifths = 3276;
    private static int lowerBound = 40;
    private static int upperBound = 140;
    private static int fixedThreeFifths = 2457;
    private static int fixedOne = 4096;
    private static boolean optionEnabled = false;
    private static boolean secondOptionEnabled = false;
    /**
     * Reaches static fields through a null cast, which needs no instance and cannot throw; it
     * relies on fixedOne and fixedThreeFifths being initialised above it in text order, giving
     * 4096 - 2457 = 1639.
     */
    private static int fixedTwoFifths = ((GameView) null).fixedOne - ((GameView) null).fixedThreeFifths;
    private static int savedX;
    private static int savedY;
    private static int savedIndex;
    private static boolean needsRepaint;
    private static int[] palette = {1867231, 7526143, 1655971, 16623620, 16770473, 15041280, 9641451, 13276671, 7284633,
            6414107, 14221164, 3123488, 16188744, 16748499, 13303811, 5318101, 7819254, 5844192, 2667048, 10354483,
            1667345, 11119017, 14342874, 10658466, 16515189, 16735395, 16581480};
    public static int levelIndex2;
    private static int state;
    private static int answerResult;
    private static Menu menu;
    private static long roundTime;
    private static int categoryIndex;
    private static int correctAnswer;
    private static String promptText;
    private static int enteredValue;
    private static int maxInputLength;
    private static int inputLength;
    private static boolean inputChanged;
    private static int bonusValue;
    private static int cursorIndex;
    /**
     * Per-slot state in the ordering round; values 1 and 2 count up in itemTimers, and 3 hides the
     * slot.
     */
    public static int[] itemStates;
    private static int[] itemTimers;
    private static int[] recentValues;
    private static boolean showBoard;
    private static boolean revealMode;
    private static int[][] bonusTimes;
    private static int trend;
    private static boolean soundPlayed;
    private static int resultAnim;
    private static int streak;
    private static int resultOffsetY;
    private static int[] acceptedKeys;
    private static Actor player;
    private static int phaseTimer;
    private static int fixedMinX;
    private static int gridSize;
    private static int fixedRange;
    private static int mode3Pos;
    private static int groupSize;
    private static int baseSlot;
    private static int fixedSize;
    private static int activeState2;
    private static int rand15;
    private static int levelParam;
    private static int finishLineY;
    /**
     * One entry per board column in the row being built; bit n set means vertical level n (0 to 3)
     * is already occupied, so 15 marks a full column.
     */
    private static int[] rowMask;
    private static int boardWidth;
    private static int cameraY;
    private static int optionCount;
    private static int selectedOption;
    private static int correctOption;
    private static boolean revealEnabled;
    /**
     * Rows indexed by levelIndex2: [0] item count, [1] base value, [2] and [3] bounds of the step
     * added between numbers.
     */
    private static int[][] levelConfig;
    private static int[] numbers;
    private static int orderIndex;
    /**
     * Maps each slot index to the position in numbers shown there; setupOrderRound leaves it as a
     * full permutation.
     */
    private static int[] shuffle;
    private static int[] picked;
    public static int columns;
    public static int rows;
    private static int orderRule;
    /**
     * Values the player must pick, in order; only the first targetCount entries are meaningful.
     */
    private static int[] expectedOrder;
    private static int targetCount;
    private static int wrongIndex;
    /**
     * Rows indexed by levelIndex2: [1] and [0] bound the start value, [2] is the signed rule, and
     * [3] zero hides the first element, otherwise the last.
     */
    private static int[][] sequenceConfig;
    private static int[] sequence;
    private static int hiddenIndex;
    private static String[] stepLabels;
    private static int revealTick;
    private static int digitOffsetCount;
    private static int[] digitOffsets;
    public static Sprite[] sprites;
    private static Object[] resources;
    private static int gameMode;
    private static int subMode;
    public static int keyCode;
    private static int screenId;
    /**
     * Frame counters read through the indices mainTimer and revealTimer.
     */
    private static int[] timers;
    private static int mainTimer;
    private static int revealTimer;
    private static int cursorOffset;

    /**
     * Picks one of nine columns of bonusTimes for the current category: a level band 0 to 2,
     * offset by 3 in gameMode 2 or by 6 in gameMode 1 with a nonzero subMode; e.g. levelIndex2 70
     * gives 70/33 = 2, and in gameMode 2 that becomes column 5.
     */
    private static int computeBlockDelay() {
        int column;
        // Levels 99 and above would give band 3 or more, so they are capped at band 2.
        if ((column = levelIndex2 / 33) >= 3) {
            column = 2;
        }
        int secondMode = gameMode == 2 ? 1 : 0;
        int subModeActive = gameMode == 1 && subMode != 0 ? 1 : 0;
        if (secondMode != 0) {
            column += 3;
        } else if (subModeActive != 0) {
            column += 6;
        }
        return bonusTimes[categoryIndex][column];
    }

    /**
     * Draws the result badge, trend arrow and step labels; while revealMode is on nothing is drawn
     * until the reveal timer passes 5, which lets the answer reveal play first.
     */
    private static void drawResult() {
        if (revealMode && timers[revealTimer] <= 5) {
            return;
        }
        // soundPlayed makes the sound fire once per result, on reveal tick 6 or at once without a
        // reveal; a correct answer plays sound 1 and anything else plays sound 2, and nothing here
        // clears the flag again.
        if ((revealMode && timers[revealTimer] == 6 || !revealMode) && !soundPlayed) {
            soundPlayed = true;
            if (answerResult == 1) {
                if (streak != 0 && streak % 5 == 0 && streak <= 15) {
                    playSound(1);
                } else if (trend != 0) {
                    playSound(1);
                } else {
                    playSound(1);
                }
            } else {
                playSound(2);
            }
        }
        int y = 80 + resultOffsetY;
        drawAnimation(4, resultAnim, (long) timers[mainTimer], 64, y);
        int arrowY = y + 1;
        // trend 1 and -1 draw the same panel with arrow frame 0 or 1; trend 0 draws neither.
        if (trend == 1) {
            drawPanel(graphics, 35, arrowY, 58, 15, 16, palette[9], palette[11], 0);
            drawSpriteFrame(3, 0, 64, arrowY);
        }
        if (trend == -1) {
            drawPanel(graphics, 35, arrowY, 58, 15, 16, palette[9], palette[11], 0);
            drawSpriteFrame(3, 1, 64, arrowY);
        }
        // Category 6 also shows the four step labels built by setupSequence, 20 apart starting at
        // x 33.
        if (categoryIndex == 6) {
            for (int step = 0; step < 4; step++) {
                drawString(stepLabels[step], 33 + step * 20, 56, 16, 0);
            }
        }
    }

    /**
     * Linear scan of acceptedKeys for the current keyCode; an empty array yields false.
     */
    private static boolean isAcceptedKey() {
        for (int index = 0; index < acceptedKeys.length; index++) {
            if (keyCode == acceptedKeys[index]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a falling level from resource row levelId: params[1] scales gravity as a percentage,
     * and the other speeds are fixed fractions of that gravity. Eight rows of obstacle actors are
     * then scattered over lanes and four vertical levels, and the method ends in state 0 with
     * phaseTimer 500.
     */
    private static void setupLevel(int levelId) {
        int[] params = ((int[][]) resources[1])[levelId];
        cameraY = 33243136;
        (player = new Actor()).init(6, 0, 0, 0, 0);
        // The assignment to Physics.gravity happens first, so each following line sees the new
        // value; e.g. params[1] = 50 gives gravity -327680, fixedRange -491520, mode3Pos -229376,
        // groupSize -393216, and gridSize -109226 because integer division truncates toward zero.
        fixedRange = (Physics.gravity = -655360 * params[1] / 100) * 15 / 10;
        mode3Pos = Physics.gravity * 7 / 10;
        groupSize = Physics.gravity * 12 / 10;
        gridSize = Physics.gravity / 3;
        player.speed = Physics.gravity / 3;
        player.minSpeed = Math.abs(gridSize);
        player.value = mode3Pos;
        Util.randomRange(1, 2);
        rand15 = 0;
        baseSlot = params[2];
        fixedSize = params[3];
        activeState2 = params[4];
        levelParam = params[5];
        fixedMinX = params[0] * 1000;
        menu.clear();
        int rowY = 33570816;
        // Each row draws its own obstacle count from activeState2 and fixedSize and starts with a
        // fresh rowMask, so occupancy only limits placement within a row.
        for (int row = 0; row < 8; row++) {
            int count;
            rand15 = count = Util.randomRange(activeState2, fixedSize);
            rowMask = new int[boardWidth];
            for (int placed = 0; placed < count; placed++) {
                int lane;
                // Non-negative lanes are shifted up by one, so the random pick never returns lane
                // 0; only the skip loop below can land on that column.
                if ((lane = Util.randomRange(-(boardWidth / 2), boardWidth / 2 - 1)) >= 0) {
                    lane++;
                }
                int column = lane + 2;
                // If every column already has all four levels taken, setup stops early but leaves
                // the same state 0 and phaseTimer 500 as a normal finish.
                int full = 1;
                for (int index = 0; index < boardWidth; index++) {
                    if (rowMask[index] != 15) {
                        full = 0;
                    }
                }
                if (full != 0) {
                    state = 0;
                    phaseTimer = 500;
                    return;
                }
                // skip columns whose four levels are all taken
                while (rowMask[column] == 15) {
                    // Wraps modulo boardWidth and recomputes lane from the column, so the actor's
                    // x stays in step with the column actually used; the full check above
                    // guarantees the loop ends.
                    lane = (column = (column + 1) % boardWidth) - 2;
                }
                Actor actor;
                (actor = menu.spawn(6, 0, 0, 0)).x = 64 + (lane << 4);
                int level;
                // Starts at a random level and steps mod 4 to the first free bit; it always finds
                // one, because the column was just checked to be below 15.
                for (level = Util.randomRange(0, 3); (rowMask[column] & 1 << level) != 0; level = (level + 1) % 4) {}
                rowMask[column] |= 1 << level;
                // y is fixed-point: the row base plus a per-level offset, plus a jitter of -8 to 8
                // whole units moved into the fraction by << 12.
                actor.y = rowY + 81920 + level * 163840 + (Util.randomRange(-8, 8) << 12);
                actor.speed = groupSize;
                actor.value = groupSize;
            }
            // Rows are spaced by a fixed amount plus baseSlot whole units.
            rowY += 655360 + (baseSlot << 12);
        }
        state = 0;
        phaseTimer = 500;
    }

    /**
     * Counts the obstacle actors whose y is smaller than the player's y.
     */
    private static int countActorsAbove() {
        int size = menu.items.size();
        int count = 0;
        for (int index = 0; index < size; index++) {
            Actor actor;
            if ((actor = (Actor) menu.items.elementAt(index)).y < player.y) {
                count++;
            }
        }
        return count;
    }

    /**
     * Subtraction binds tighter than >>, so this is (fixedY - cameraY) >> 12; e.g. 81920 below the
     * camera gives 20, and the arithmetic shift rounds negative results down.
     */
    public static int toScreenY(int fixedY) {
        return fixedY - cameraY >> 12;
    }

    private static void drawFallScene() {
        graphics.setClip(0, 0, 128, 160);
        int distance;
        int offset;
        // Background tiles start at offset - 16 and repeat every 16 units, so the strip scrolls
        // with the camera; a negative distance makes the remainder negative, which starts the
        // first tile further up.
        int tileY = (offset = Util.fixedToInt(distance = 33570816 - cameraY) % 16) - 16 + 0;
        do {
            sprites[13].drawFrame(graphics, 2, 64, tileY, 0);
            tileY += 16;
        } while (tileY < 160);
        int startY;
        // Start and finish markers are drawn only above screen y 186; the finish marker also needs
        // state 5.
        if ((startY = toScreenY(33570816)) < 186) {
            sprites[13].drawFrame(graphics, 0, 64, startY, 0);
        }
        int finishY;
        if ((finishY = toScreenY(finishLineY) + 19) < 186 && state == 5) {
            sprites[13].drawFrame(graphics, 1, 64, finishY, 0);
        }
        // Without showBoard only the scrolling background and markers appear; the player and
        // obstacles are skipped.
        if (!showBoard) {
            return;
        }
        player.draw();
        // On screen 11 obstacles are restacked per lane: (x - 32) / 16 maps x 32 to 96 to indices
        // 0 to 4. Those above the player go 50 + 32n above it, and those below go 40 + 40n under
        // it.
        if (screenId == 11) {
            int[] aboveCounts = new int[5];
            int[] belowCounts = new int[5];
            int remaining = 3;
            for (int index = 0; index < menu.items.size(); index++) {
                Actor actor;
                int lane = ((actor = (Actor) menu.items.elementAt(index)).x - 32) / 16;
                if (actor.y < player.y) {
                    actor.y = player.y - Util.intToFixed(50 + (aboveCounts[lane] << 5));
                    aboveCounts[lane]++;
                } else {
                    actor.y = player.y + Util.intToFixed(40 + belowCounts[lane] * 40);
                    belowCounts[lane]++;
                    // remaining starts at 3, so the loop breaks right after placing the fourth
                    // actor below the player; later actors keep their old positions.
                    if (--remaining < 0) {
                        break;
                    }
                }
            }
        }
        // In state 0, or on screen 7, a fixed grid of animation 12 replaces the actors: rows 0 to
        // 3, 40 apart, and columns -2 to 2, 16 apart, with the centre of row 0 left empty.
        if (state != 0 && screenId != 7) {
            menu.drawAll();
        } else {
            for (int row = 0; row <= 3; row++) {
                for (int column = -2; column <= 2; column++) {
                    if (row != 0 || column != 0) {
                        drawAnimation(12, 3, (long) timers[mainTimer], 64 + (column << 4), toScreenY(33570816) + row * 40);
                    }
                }
            }
        }
        graphics.setClip(0, 0, 128, 160);
    }

    private static void handleOptionInput() {
        if (wasKeyPressed(516)) {
            // Adding optionCount - 1 instead of subtracting 1 keeps the modulo non-negative; e.g.
            // with 4 options, 0 wraps to 3.
            selectedOption = (selectedOption + optionCount - 1) % optionCount;
            playSound(3);
        }
        if (wasKeyPressed(2049)) {
            selectedOption = (selectedOption + 1) % optionCount;
            playSound(3);
        }
        if (wasKeyClicked(1040)) {
            if (correctOption == selectedOption) {
                answerResult = 1;
            } else {
                answerResult = -1;
            }
            // answerResult was just set to 1 or -1, so every confirm moves to screen 11.
            if (answerResult != 0) {
                changeScreen(11);
            }
            playSound(6);
        }
    }

    /**
     * Lays out one row of options centred in a 128-wide area, then draws the selection cursor. A
     * shift rotates which slot each value appears in, but the cursor uses the unrotated selected
     * index. In reveal mode the cursor shows whether the answer was right and where the correct
     * option is.
     */
    private static void drawOptionRow(int spriteId, int[] values, boolean highlight, int shift, int selected, int spacing,
            int y, int dx, int dy, int cursorSprite, int cursorFrame) {
        int length = values.length;
        // Precedence makes this (128 - length * spacing) >> 1; e.g. 4 values spaced 24 give left
        // 16 and centres at 28, 52, 76 and 100.
        int left = 128 - length * spacing >> 1;
        for (int index = 0; index < length; index++) {
            int slot = (index + shift) % length;
            int centerX = left + spacing / 2 + slot * spacing;
            if (10 == spriteId) {
                // For sprite 10, two offset boxes are drawn under each value, the second one pixel
                // up and left.
                fillBox(graphics, centerX + dx, y + dy, 15, 15, 28976);
                fillBox(graphics, centerX + dx - 1, y + dy - 1, 15, 15, 2272312);
            }
            if (spriteId != -1) {
                if (10 == spriteId) {
                    // low 16 bits: frame, high 16 bits: palette
                    int frame = values[index] & 0xffff;
                    for (int offsetIndex = 0; offsetIndex < digitOffsetCount; offsetIndex++) {
                        frame += digitOffsets[offsetIndex];
                    }
                    int paletteIndex = values[index] >> 16 & 0xffff;
                    sprites[10].setPalette(paletteIndex);
                    drawSpriteFrame(spriteId, frame, centerX + dx, y + dy);
                } else if (values[index] < 0) {
                    // Negative values are drawn as the text of their magnitude rather than as a
                    // sprite frame.
                    drawString(new StringBuffer().append("").append(-values[index]).toString(), centerX + dx, y + dy, 16, 0);
                } else {
                    drawSpriteFrame(spriteId, values[index], centerX + dx, y + dy);
                }
            }
        }
        int cursorX = left + spacing / 2 + selected * spacing;
        // drawResult reads revealMode, which is copied here from revealEnabled on every call.
        revealMode = revealEnabled;
        int animation;
        int frame;
        long time;
        // After reveal tick 5, a correct pick shows frame +1 on the selection; a wrong pick shows
        // frame +2 on the selection and frame +1 moved onto correctOption.
        if (revealEnabled && timers[revealTimer] > 5) {
            if (correctOption == selectedOption) {
                animation = cursorSprite;
                frame = cursorFrame + 1;
            } else {
                drawAnimation(cursorSprite, cursorFrame + 2, (long) timers[mainTimer], cursorX, y);
                cursorX = left + spacing / 2 + correctOption * spacing;
                animation = cursorSprite;
                frame = cursorFrame + 1;
            }
            time = timers[mainTimer];
        } else {
            animation = cursorSprite;
            frame = cursorFrame;
            // Once an answer is in, or on screen 11, the cursor animation is frozen at time 0.
            if (answerResult != 0 || screenId == 11) {
                time = 0L;
            } else {
                time = timers[mainTimer];
            }
        }
        drawAnimation(animation, frame, time, cursorX, y);
    }

    /**
     * Prepares an ordering round from levelConfig: spawns one actor per slot carrying a number. It
     * then picks which numbers must be chosen and in what order, and the starting cursor slot.
     * picked, itemStates and itemTimers are reset to zero for drawOrderRound and moveSelection.
     */
    private static void setupOrderRound() {
        int count;
        shuffle = new int[count = levelConfig[levelIndex2][0]];
        for (int index = 0; index < shuffle.length; index++) {
            shuffle[index] = -1;
        }
        // Rejection sampling builds a random permutation: each order is retried until it hits an
        // empty slot, which always exists because there are as many slots as orders.
        for (int order = 0; order < count; order++) {
            int tries = 0;
            int slot;
            do {
                slot = Util.randomBetween(0, count - 1);
            } while (shuffle[slot] >= 0);
            shuffle[slot] = order;
        }
        numbers = new int[levelConfig[levelIndex2][0]];
        picked = new int[levelConfig[levelIndex2][0]];
        columns = levelConfig[levelIndex2][0];
        rows = 1;
        expectedOrder = new int[levelConfig[levelIndex2][0]];
        state = 2;
        // More than five items are split into two rows of count / 2 columns; e.g. 8 gives 4
        // columns by 2 rows.
        if (levelConfig[levelIndex2][0] > 5) {
            columns = levelConfig[levelIndex2][0] / 2;
            rows = 2;
        }
        int value = levelConfig[levelIndex2][1];
        // Each number adds a step drawn between levelConfig[2] and [3] to the previous one, so
        // with positive steps the list ascends.
        for (int index = 0; index < numbers.length; index++) {
            value += Util.randomBetween(levelConfig[levelIndex2][2], levelConfig[levelIndex2][3]);
            numbers[index] = value;
        }
        orderIndex = 0;
        recentValues = new int[10];
        itemStates = new int[levelConfig[levelIndex2][0]];
        itemTimers = new int[levelConfig[levelIndex2][0]];
        menu.clear();
        for (int index = 0; index < shuffle.length; index++) {
            if (shuffle[index] >= 0) {
                menu.spawn(index, slotX(numbers[shuffle[index]]), numbers[shuffle[index]], 0);
            }
        }
        int oddCount = 0;
        int evenCount = 0;
        // Only gameMode 2, or gameMode 1 with subMode 1, draws a random rule; otherwise orderRule
        // is -1, which is filled like rule 0.
        if (gameMode != 2 && (gameMode != 1 || subMode != 1)) {
            orderRule = -1;
        } else {
            for (int index = 0; index < numbers.length; index++) {
                if (numbers[index] % 2 == 0) {
                    evenCount++;
                }
                if (numbers[index] % 2 == 1) {
                    oddCount++;
                }
            }
            // 0/1: all ascending/descending, 2/3: odd only, 4/5: even only
            int[] allowed = {1, 1, 0, 0, 0, 0};
            // A parity rule is allowed only when at least three numbers, but not all of them, have
            // that parity.
            if (oddCount >= 3 && oddCount < numbers.length) {
                allowed[2] = 1;
                allowed[3] = 1;
            }
            if (evenCount >= 3 && evenCount < numbers.length) {
                allowed[4] = 1;
                allowed[5] = 1;
            }
            do {
                orderRule = Util.randomBetween(0, 5);
            } while (allowed[orderRule] == 0);
        }
        int filled = 0;
        targetCount = levelConfig[levelIndex2][0];
        // Rules 1, 3 and 5 walk numbers backwards, and rules 2 to 5 keep only one parity and set
        // targetCount to its size; unused tail entries of expectedOrder stay 0.
        if (orderRule <= 0) {
            for (int index = 0; index < expectedOrder.length; index++) {
                expectedOrder[index] = numbers[index];
            }
        }
        if (orderRule == 1) {
            for (int index = expectedOrder.length - 1; index >= 0; index--) {
                expectedOrder[filled] = numbers[index];
                filled++;
            }
        }
        if (orderRule == 2) {
            targetCount = oddCount;
            for (int index = 0; index < numbers.length; index++) {
                if (numbers[index] % 2 == 1) {
                    expectedOrder[filled] = numbers[index];
                    filled++;
                }
            }
        }
        if (orderRule == 3) {
            targetCount = oddCount;
            for (int index = numbers.length - 1; index >= 0; index--) {
                if (numbers[index] % 2 == 1) {
                    expectedOrder[filled] = numbers[index];
                    filled++;
                }
            }
        }
        if (orderRule == 4) {
            targetCount = evenCount;
            for (int index = 0; index < numbers.length; index++) {
                if (numbers[index] % 2 == 0) {
                    expectedOrder[filled] = numbers[index];
                    filled++;
                }
            }
        }
        if (orderRule == 5) {
            targetCount = evenCount;
            for (int index = numbers.length - 1; index >= 0; index--) {
                if (numbers[index] % 2 == 0) {
                    expectedOrder[filled] = numbers[index];
                    filled++;
                }
            }
        }
        roundTime = 0L;
        int size;
        // Starting slot by item count: 3, 4, 6, 7 and 8 start at 1; 5 and 10 start at 2; any other
        // count starts at 0.
        cursorIndex = (size = levelConfig[levelIndex2][0]) != 3 && size != 4 ? size == 5 ? 2 : size == 6 ? 1 : size != 7 && size != 8 ? size == 10 ? 2 : 0 : 1
                : 1;
    }

    /**
     * Moves cursorIndex with wraparound, skipping slots already picked; key 516 steps back, key
     * 2049 steps forward, and keys 130 and 8200 switch rows when there are two.
     */
    private static void moveSelection(int key) {
        int pickedCount = 0;
        for (int index = 0; index < picked.length; index++) {
            pickedCount += picked[index];
        }
        // Returning when everything is picked keeps the skip loops below from spinning forever.
        if (pickedCount == picked.length) {
            return;
        }
        if (key == 516) {
            do {
                cursorIndex = (cursorIndex + levelConfig[levelIndex2][0] - 1) % levelConfig[levelIndex2][0];
            } while (picked[cursorIndex] == 1);
            return;
        }
        if (key == 2049) {
            do {
                cursorIndex = (cursorIndex + 1) % levelConfig[levelIndex2][0];
            } while (picked[cursorIndex] == 1);
            return;
        }
        if ((key == 130 || key == 8200) && rows == 2) {
            int rowPicked = 0;
            // start and end bound the other row: from the second row (index >= columns) it is 0 to
            // columns - 1, otherwise columns to 2 * columns - 1.
            int start = cursorIndex > columns - 1 ? 0 : columns;
            int end = cursorIndex > columns - 1 ? columns - 1 : (columns << 1) - 1;
            for (int index = start; index <= end; index++) {
                rowPicked += picked[index];
            }
            // A fully picked target row leaves the cursor where it is, which also guarantees the
            // scans below find a free slot.
            if (rowPicked == columns) {
                return;
            }
            // jump to the same column of the other row
            cursorIndex = start + (cursorIndex + columns) % columns;
            if (picked[cursorIndex] == 1) {
                // If the landing slot is taken, columns up to the middle scan right and later ones
                // scan left, wrapping within the row; e.g. with 4 columns, column 2 scans right.
                if (cursorIndex % columns <= columns / 2) {
                    do {
                        cursorIndex = start + (cursorIndex - start + 1) % columns;
                    } while (picked[cursorIndex] == 1);
                    return;
                }
                do {
                    cursorIndex = start + (cursorIndex - start + columns - 1) % columns;
                } while (picked[cursorIndex] == 1);
            }
        }
    }

    private static void drawOrderRound() {
        drawBackground();
        drawHud(-1, -1);
        drawOverlay();
        // The title text id is 57 + orderRule, so the default rule -1 uses 56.
        drawTitle(getText(57 + orderRule), 30, false);
        if (showBoard) {
            for (int index = 0; index < menu.items.size(); index++) {
                Actor actor;
                int id = (actor = (Actor) menu.items.elementAt(index)).id;
                // Only items below state 3 are drawn; their animation is forced to 1, with frame
                // and timing reset only when it actually changes.
                if (shuffle[id] >= 0 && itemStates[id] < 3) {
                    int newAnimation = 1;
                    Actor target = actor;
                    if (1 != target.animation) {
                        target.animation = 1;
                        target.frame = 0;
                        target.frameTime = 0;
                        target.animDone = false;
                    }
                    actor.draw();
                }
            }
            // A correct answer marks the cursor slot with frame 12; a wrong one marks wrongIndex
            // with frame 14 and the actor holding the expected value with frame 13.
            if (answerResult == 1) {
                drawAnimation(18, 12, 0L, actorForSlot(cursorIndex).x, actorForSlot(cursorIndex).y);
            } else if (answerResult == -1) {
                drawAnimation(18, 14, 0L, actorForSlot(wrongIndex).x, actorForSlot(wrongIndex).y);
                for (int index = 0; index < menu.items.size(); index++) {
                    Actor actor = (Actor) menu.items.elementAt(index);
                    if (expectedOrder[orderIndex] == actor.value) {
                        drawAnimation(18, 13, 0L, actorForSlot(actor.id).x, actorForSlot(actor.id).y);
                    }
                }
            } else {
                drawAnimation(18, 12, animTime, actorForSlot(cursorIndex).x, actorForSlot(cursorIndex).y);
            }
        }
        graphics.setColor(16711680);
        // Items in state 1 or 2 count draw calls and switch to hidden state 3 on the fifth, so the
        // delay is counted in frames.
        for (int index = 0; index < itemStates.length; index++) {
            if (itemStates[index] > 0 && itemStates[index] < 3) {
                itemTimers[index]++;
                if (itemTimers[index] >= 5) {
                    itemStates[index] = 3;
                }
            }
        }
    }

    private static void reverseSequence() {
        // Copying first is needed because writing in place would overwrite values not yet moved;
        // it assumes exactly five elements.
        int[] copy = new int[5];
        for (int index = 0; index < 5; index++) {
            copy[index] = sequence[index];
        }
        for (int index = 0; index < 5; index++) {
            sequence[index] = copy[4 - index];
        }
    }

    /**
     * Builds a five-number sequence whose first or last element the player must type. The absolute
     * rule picks the pattern, and a negative sign reverses or subtracts it. It also fills the
     * per-step labels and sets correctAnswer before input is reset.
     */
    private static void setupSequence() {
        revealTick = 0;
        sequence = new int[5];
        if (sequenceConfig[levelIndex2][3] == 0) {
            hiddenIndex = 0;
        } else {
            hiddenIndex = 4;
        }
        stepLabels = new String[4];
        int rule = sequenceConfig[levelIndex2][2];
        int start = Util.randomBetween(sequenceConfig[levelIndex2][1], sequenceConfig[levelIndex2][0]);
        int step = 0;
        int spare = 0;
        // rule sign selects ascending or descending variant
        switch (Math.abs(rule)) {
            case 1:
                // The arithmetic step grows with the level band: below 11, below 27, and above.
                if (levelIndex2 < 11) {
                    step = Util.randomRange(1, 5);
                } else if (levelIndex2 < 27) {
                    step = Util.randomRange(5, 15);
                } else {
                    step = Util.randomRange(10, 30);
                }
                sequence[0] = start;
                for (int index = 1; index < 5; index++) {
                    sequence[index] = sequence[index - 1] + step;
                }
                if (rule == -1) {
                    reverseSequence();
                }
                break;
            case 2:
                step = Util.randomBetween(2, 3);
                sequence[0] = start;
                for (int index = 1; index < 5; index++) {
                    sequence[index] = sequence[index - 1] * step;
                }
                if (rule == -2) {
                    reverseSequence();
                }
                break;
            // Differences grow by growth each step; e.g. start 10, step 2, growth 3 gives 10, 12,
            // 17, 25, 36.
            case 3:
                {
                    int growth;
                    if (levelIndex2 < 66) {
                        step = Util.randomBetween(2, 5);
                        growth = Util.randomBetween(2, 5);
                    } else {
                        step = Util.randomBetween(4, 10);
                        growth = Util.randomBetween(3, 7);
                    }
                    sequence[0] = start;
                    if (rule == 3) {
                        for (int index = 1; index < 5; index++) {
                            sequence[index] = sequence[index - 1] + step + growth * (index - 1);
                        }
                        break;
                    }
                    if (rule == -3) {
                        for (int index = 1; index < 5; index++) {
                            sequence[index] = sequence[index - 1] - step - growth * (index - 1);
                        }
                    }
                    break;
                }
            // Differences shrink by growth each step; e.g. start 10, step 5, growth 2 gives 10,
            // 15, 18, 19, 18.
            case 4:
                {
                    int growth;
                    if (levelIndex2 < 66) {
                        step = Util.randomBetween(2, 5);
                        growth = Util.randomBetween(2, 5);
                    } else {
                        step = Util.randomBetween(4, 10);
                        growth = Util.randomBetween(3, 7);
                    }
                    sequence[0] = start;
                    if (rule == 4) {
                        for (int index = 1; index < 5; index++) {
                            sequence[index] = sequence[index - 1] + step - growth * (index - 1);
                        }
                        break;
                    }
                    if (rule == -4) {
                        for (int index = 1; index < 5; index++) {
                            sequence[index] = sequence[index - 1] - step + growth * (index - 1);
                        }
                    }
                    break;
                }
            // Multiply-then-add with no sign variant, so rule -5 gives the same formula; e.g.
            // start 1, step 2, growth 3 gives 1, 5, 13, 29, 61.
            case 5:
                {
                    step = Util.randomBetween(2, 3);
                    int growth = Util.randomBetween(2, 20);
                    sequence[0] = start;
                    for (int index = 1; index < 5; index++) {
                        sequence[index] = sequence[index - 1] * step + growth;
                    }
                    break;
                }
            default:
                break;
        }
        // Geometric rules label every step "*n", or "/n" once reversed. The other rules label the
        // actual difference: e.g. 17 to 12 gives "-5", because a negative number carries its own
        // sign.
        if (Math.abs(rule) == 2) {
            if (rule == 2) {
                for (int index = 0; index < 4; index++) {
                    stepLabels[index] = new StringBuffer().append("*").append(step).toString();
                }
            } else {
                for (int index = 0; index < 4; index++) {
                    stepLabels[index] = new StringBuffer().append("/").append(step).toString();
                }
            }
        } else {
            String sign = "+";
            for (int index = 0; index < 4; index++) {
                if (sequence[index + 1] - sequence[index] < 0) {
                    sign = "";
                } else {
                    sign = "+";
                }
                stepLabels[index] = new StringBuffer().append(sign).append(sequence[index + 1] - sequence[index]).toString();
            }
        }
        correctAnswer = sequence[hiddenIndex];
        promptText = getText(349);
        resetInput();
    }

    /**
     * Draws the sequence round, revealing one element every five frames and showing the typed
     * value in the hidden slot, coloured by the result.
     */
    private static void drawSequence() {
        drawBackground();
        drawHud(-1, -1);
        drawOverlay();
        if (showBoard) {
            sprites[16].alpha = 255;
            sprites[16].drawFrame(graphics, 0, 64, 110, 0);
            int x = 22;
            if (revealTick < 25) {
                revealTick++;
            }
            for (int index = 0; index < 5; index++) {
                // revealTick caps at 25 and element i appears once it reaches 5i, so all five are
                // visible from tick 20; shown elements form a prefix, placing them at x 22, 43,
                // 64, 85 and 106.
                if (index * 5 <= revealTick) {
                    if (hiddenIndex == index) {
                        if (inputLength != 0) {
                            // After a full wrong entry, the correct answer is spelled out under
                            // the row.
                            if (inputLength >= maxInputLength && answerResult != 1 && answerResult == -1) {
                                drawString(new StringBuffer().append(getText(350)).append(correctAnswer).toString(), 64, 105, 16, 0);
                            }
                            if (answerResult == -1 && answerResult == -1) {}
                        }
                    } else {
                        drawString(new StringBuffer().append("").append(sequence[index]).toString(), x, 82, 16, 0);
                    }
                    x += 21;
                }
            }
            inputChanged = false;
            drawTitle(getText(349), 35, false);
            int inputX = 22 + 21 * hiddenIndex;
            cursorOffset = 0;
            // Colour 3 while pending, 1 when correct, 2 when wrong; it is ORed into the draw
            // flags.
            int color = 3;
            if (answerResult == 1) {
                color = 1;
            } else if (answerResult == -1) {
                color = 2;
            }
            if (inputLength != 0) {
                drawString(new StringBuffer().append("").append(enteredValue).toString(), inputX, 82, 0x10 | color, 0);
            }
            // blinking input cursor
            if (timers[mainTimer] % 8 < 5 && inputLength < maxInputLength) {
                drawString("_", inputX + cursorOffset / 2, 82, 0 | color, 0);
            }
            // The soft key appears only once at least one digit has been entered.
            if (inputLength != 0) {
                drawSoftKeys(-1, 6);
            }
        }
    }
}
