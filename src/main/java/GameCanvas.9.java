import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    static Graphics screen = null;
    public static GloftBRC3 midlet;
    public static long currentTime;
    private static long frameTime;
    private static String pendingText = "";
    private static long roundTimeLimit;
    public static int level;
    private static int rawScore;
    public static int phase;
    public static int result;
    private static int lastResult;
    public static EntityLayer pieceLayer;
    public static EntityLayer overlayLayer;
    private static EntityLayer answerLayer;
    private static long roundTime;
    private static int gameIndex;
    private static int entryCount;
    private static String promptText;
    private static int enteredValue;
    private static int entryState;
    private static boolean inputScreenDrawn;
    private static int messageBoxY;
    private static Entity[][] board;
    private static int targetColor;
    private static int goalValue;
    private static int targetPieceCount;
    private static int boardProgress;
    private static int boardRows;
    private static int boardCols;
    private static int memorizeTime;
    public static int moveCount;
    private static int cursorCol;
    private static int cursorRow;
    private static byte[][] levelData;
    private static boolean layoutDirty;
    private static int correctCount;
    private static int currentSum;
    private static int selectedSlot;
    public static int valueCount;
    private static int termCount;
    private static int targetSum;
    private static int[] termValues;
    private static int[] slotToValue;
    public static int[] slotState;
    public static int[] slotTimer;
    private static int pickedCount;
    private static int[] valueSlots;
    private static int[] answerIndices;
    private static int[][] equationData;
    private static String solutionText;
    private static Vector answerTiles;
    private static boolean hudVisible;
    private static boolean boardChanged;
    private static int displayScore;
    private static int fastCount;
    private static int normalCount;
    private static int slowCount;
    private static int bestStreak;
    private static int[][] pointTable;
    private static int speedGrade;
    private static int lastCue;
    private static boolean resultSoundPlayed;
    private static int resultAnim;
    private static int streak;
    private static int resultOffset;
    public static int[][] sharedTable;
    public static int modeValue;
    private static boolean delayedResult;
    public static int statusValue;
    private static int bonusLevel;
    private static int[] auxValues;
    private static String[] columnLabels;
    private static int pressedKey;
    private static byte[] auxBytes;
    private static int auxCounter;
    private static int[][] auxTable;
    private static int auxIndex;
    private static int winCount;
    private static int lossCount;
    private static int auxState;
    private static int timeBonusTotal;
    private static int grade;
    static int tempX;
    static int tempY;
    private static int referenceScore;
    private static int[][] timeBonusTable;
    public static int[] keyStates;
    public static boolean paused;
    public static SpriteSheet[] sprites;
    private static Object[] resources;
    private static int resultSpriteOffset;
    private static int difficulty;
    private static int subMode;
    private static int textStyle;
    public static int frameCount;
    private static int screenId;
    private static int[] frameCounters;
    private static long[] countdowns;
    private static int animCounterIndex;
    private static int resultCounterIndex;
    private static int lastTextWidth;
    public static String[] strings;
    private static boolean textDrawEnabled;
    public static boolean active;
    public static int optionIndex;
    public static int optionValue;
    private static byte[] statsData;
    private static int keyboardOffsetY;
    private static char[] keyChars;
    private static int promptY;
    private static boolean resultButtonsPending;
    private static boolean boardButtonsPending;
    private static int keySize;

    // Number entry screen: prompt, entered value, cursor and on-screen keypad.
    private static void drawStatus() {
        if (inputScreenDrawn) {
            clearInputArea();
        }
        drawMessageBox("", messageBoxY, false);
        // Clamped to the last frame, so the animation holds once it ends.
        int arc = Math.min(frameCounters[animCounterIndex], sprites[18].getFrameCount(0) - 1);
        int baseY = promptY + 58;
        // A prompt containing '^' is drawn 15 px higher.
        if (promptText.indexOf('^') >= 0) {
            baseY -= 15;
        }
        drawText(promptText, 180, baseY, 4112 | textStyle, 0);
        // Sprite sheet 18 is shared, so its alpha goes back to opaque right after the
        // half-transparent draw.
        sprites[18].alpha = 127;
        drawAnimSprite(18, 0, (long) arc, 180, messageBoxY + 24);
        sprites[18].alpha = 255;
        // Reset so the cursor sits at the center when no value is drawn. Drawing the value sets
        // the width the cursor moves right by.
        lastTextWidth = 0;
        if (entryState != 0) {
            drawText(String.valueOf(enteredValue), 180, messageBoxY + 15, 4112 | textStyle, 0);
        }
        // The cursor blinks, showing for 5 of every 10 frames.
        if (frameCounters[animCounterIndex] % 10 < 5) {
            drawText("_", (lastTextWidth / 2) + 180, messageBoxY + 15, 4096 | textStyle, 0);
        }
        if (entryState != 0 && entryCount >= 10) {
            drawOptionLabels(-1, 6);
        }
        for (int i = 0; i < keyChars.length; i++) {
            int version2 = 5;
            // pressedKey counts keys from 1.
            if (i == pressedKey - 1) {
                version2 = 9;
            }
            if (pressedKey == 100) {
                version2 = 5;
            }
            char c = keyChars[i];
            // Keys are one step of (keySize + 30) * 3 / 2 apart. From key 5 on, keys move back 5
            // steps and down one step plus 5 px, so key 5 starts under key 0. Each key is (keySize
            // + 28) * 3 / 2 wide; with keySize 10 that is a 57 px key on a 60 px step.
            int version3 = 12 + (((keySize + 30) * i) * 3) / 2;
            int version4 = 440 + keyboardOffsetY;
            // keys after the fifth go on a second row
            if (i > 4) {
                version4 += ((keySize + 30) * 3) / 2;
                version4 += 5;
                version3 -= (5 * ((keySize + 30) * 3)) / 2;
            }
            drawPanelRect(version3, version4, ((keySize + 28) * 3) / 2, ((keySize + 28) * 3) / 2);
            drawText(String.valueOf(c), (((keySize + 28) * 3) / 2) / 2 + version3, (((keySize + 20) * 3) / 2) / 2 + version4, 4112 | version2, 0);
        }
        inputScreenDrawn = true;
    }

    private static void loadBoard(int gridIndex) {
        pieceLayer.clear();
        overlayLayer.clear();
        // A row of resources[1] holds goal value, target piece count, columns, rows and memorize
        // time.
        goalValue = ((int[][]) resources[1])[gridIndex][0];
        targetPieceCount = ((int[][]) resources[1])[gridIndex][1];
        boardProgress = 0;
        boardRows = ((int[][]) resources[1])[gridIndex][3];
        boardCols = ((int[][]) resources[1])[gridIndex][2];
        memorizeTime = ((int[][]) resources[1])[gridIndex][4];
        targetColor = ScaleUtil.random(0, 7);
        result = 0;
        resetStateCount();
        for (int i = 0; i < boardCols; i++) {
            for (int j = 0; j < boardRows; j++) {
                // board is indexed [column][row].
                board[i][j] = null;
            }
        }
        // Cells are 60 px with a 6 px border, centered in 360 x 640 and shifted down 60. Piece
        // centers sit 27 px into their cell. Example: 4 columns give (360 - 246) >> 1 = 57, so
        // column 0 is centered at x 84.
        int startX2 = (360 - ((boardCols * 60) + 6)) >> 1;
        int startY = 60 + (((640 - ((boardRows * 60) + 6)) >> 1) + 0);
        // place the target-colored pieces on random free cells
        int i2 = 0;
        // targetPieceCount must not exceed boardCols * boardRows, or the search for a free cell
        // never ends.
        while (i2 < targetPieceCount) {
            int startX3 = ScaleUtil.random(0, 100) % boardCols;
            int startY2 = ScaleUtil.random(0, 100) % boardRows;
            while (board[startX3][startY2] != null) {
                startX3 = ScaleUtil.random(0, 100) % boardCols;
                startY2 = ScaleUtil.random(0, 100) % boardRows;
            }
            Entity b = pieceLayer.add(2, 0, 0, 0);
            b.setAnimation(64, targetColor);
            b.setPosition((startX2 + ((startX3 * 60) + 27)) - 0, ((startY + ((startY2 * 60) + 27)) - 0) + 0);
            board[startX3][startY2] = b;
            i2++;
        }
        // fill the remaining cells with other colors
        for (int i3 = 0; i3 < boardCols; i3++) {
            for (int j2 = 0; j2 < boardRows; j2++) {
                if (board[i3][j2] == null) {
                    // Colors run from 0 to 7. An offset of 1 to 7 past targetColor, wrapped by %
                    // 8, can give any color except the target.
                    int ud = ScaleUtil.random(targetColor + 1, ((targetColor + 8) - 1)) % 8;
                    Entity b2 = pieceLayer.add(2, 0, 0, 0);
                    b2.setAnimation(64, ud);
                    b2.setPosition((startX2 + ((i3 * 60) + 27)) - 0, ((startY + ((j2 * 60) + 27)) - 0) + 0);
                    board[i3][j2] = b2;
                }
            }
        }
        moveCount = 0;
        boardChanged = false;
        cursorCol = boardCols / 2;
        cursorRow = boardRows / 2;
        refreshPieces();
        phase = 2;
        clearTimers();
        startTimer(0, 100);
    }

    private static void drawBoardGrid() {
        clearButtons();
        addButton(0, 585, 70, 55, 201, false);
        int startX = (360 - ((boardCols * 60) + 6)) >> 1;
        int startY = 60 + (((640 - ((boardRows * 60) + 6)) >> 1) + 0);
        int idCounter = 0;
        // Ids run row by row, so a cell's id is row * boardCols + col. Id 201 is kept for the
        // corner button.
        int[][] buttonIds = new int[boardRows][boardCols];
        for (int i = 0; i < boardRows; i++) {
            for (int j = 0; j < boardCols; j++) {
                buttonIds[i][j] = idCounter;
                idCounter++;
            }
        }
        for (int i2 = 0; i2 < boardCols; i2++) {
            int buttonX = startX + ((i2 * 60) + 27);
            for (int i3 = 0; i3 < boardRows; i3++) {
                // Each 60 px button starts 30 px left of and 32 px above its piece center.
                addButton((buttonX - 35) + 5, ((startY + ((i3 * 60) + 27)) - 35) + 3, 60, 60, buttonIds[i3][i2], false);
            }
        }
        boardButtonsPending = false;
    }

    private static void drawBoard() {
        drawLevelBanner();
        if (phase != 2) {
            int startX = (360 - ((boardCols * 60) + 6)) >> 1;
            int startY = 60 + (((640 - ((boardRows * 60) + 6)) >> 1) + 0);
            for (int i = 0; i < boardCols; i++) {
                for (int j = 0; j < boardRows; j++) {
                    int screenY = 0 + (((startX + ((i * 60) + 27)) - 0) + 0);
                    int screenY2 = startY + ((j * 60) + 27);
                    int iy = screenY2 + 0;
                    Entity c = board[i][j];
                    // The cursor cell in phase 3 and unrevealed target pieces in phase 4 are
                    // animated; all other cells use a still frame.
                    if (phase != 3 || cursorCol != i || cursorRow != j) {
                        if (phase != 4 || c.animation != targetColor || c.revealed) {
                            sprites[64].paintFrame(screen, 0 | 10, screenY, iy, 0);
                        } else {
                            drawAnimSprite(64, 0, (long) frameCounters[animCounterIndex], screenY, iy);
                        }
                    } else {
                        drawAnimSprite(64, 0, (long) frameCounters[animCounterIndex], screenY, iy);
                    }
                }
            }
            pieceLayer.paint();
            overlayLayer.paint();
            if (phase == 4 || screenId == 11) {
                int startX2 = (360 - ((boardCols * 60) + 6)) >> 1;
                int startY2 = 60 + (((640 - ((boardRows * 60) + 6)) >> 1) + 0);
                for (int i3 = 0; i3 < boardCols; i3++) {
                    int screenY2 = 0 + (((startX2 + ((i3 * 60) + 27)) - 0) + 0);
                    for (int j2 = 0; j2 < boardRows; j2++) {
                        int screenY3 = startY2 + ((j2 * 60) + 27);
                        int screenY4 = screenY3 - 0;
                        int screenY5 = screenY4 + 0;
                        Entity c2 = board[i3][j2];
                        if (c2.revealed) {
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
                int startX3 = (360 - ((boardCols * 60) + 6)) >> 1;
                int startY3 = 60 + (((640 - ((boardRows * 60) + 6)) >> 1) + 0);
                drawAnimSprite(45, 17, (long) frameCounters[animCounterIndex], 0 + (((startX3 + ((cursorCol * 60) + 27)) - 0) + 0), 0 + (((startY3 + ((cursorRow * 60) + 27)) - 0) + 0));
            } else if (countdowns[0] > 0L) {
                drawTimeBar(countdowns[0], memorizeTime, 180, 120);
            }
        }
        drawTimerHud(-1, -1);
        drawSelectionLabel();
        if (hudVisible) {
            // Sprite sheet 64 is also used for the board, so its scale is reset after the box.
            if (frameCounters[animCounterIndex] < 15 && phase != 3 && frameCounters[animCounterIndex] > 10) {
                sprites[64].setScale(4096, 4096);
            }
            sprites[64].alpha = 255;
            // the returned value packs the box x in the high half and its width in the low half
            int i6 = drawTextBox(new StringBuffer().append(strings[501]).append("     ").toString(), "", 1, 60, 64, targetColor, true, 51, 25, 25, true);
            // The goal value sits 15 px inside the right edge of the box.
            drawText(String.valueOf(goalValue), ((i6 >> 16) + (i6 & 0xffff)) - 15, 70, 12290, 0);
            sprites[64].resetScale();
        }
    }

    private static void drawQueue() {
        clearButtons();
        addButton(0, 585, 70, 55, 201, false);
        for (int i = 0; i < valueCount; i++) {
            if (layoutDirty || boardChanged) {
                findTileById(findSlotIndex());
                findTileById(findSlotIndex());
                layoutDirty = false;
            }
            // Buttons are 43 px, 58 px apart, placed relative to the selected tile. They start 60
            // px to its left for fewer than 5 values and 113 px to its left otherwise.
            if (valueCount < 5) {
                addButton((findTileById(findSlotIndex()).x - 20) + (i * 58) - 60, findTileById(findSlotIndex()).y - 20, 43, 43, i, false);
            } else {
                addButton((findTileById(findSlotIndex()).x - 25) + (i * 58) - 113, findTileById(findSlotIndex()).y - 20, 43, 43, i, false);
            }
        }
        boardButtonsPending = false;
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
            if (count == selectedSlot) {
                return i2;
            }
        }
        return 0;
    }

    private static void setResult(int result1) {
        result = result1;
        if (result1 == 1) {
            correctCount++;
        }
        phase = 3;
        resultOffset = 45;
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
        roundTime = 0L;
        answerTiles = null;
        answerTiles = new Vector();
        currentSum = 0;
        // Holds at most 6 values, so valueCount from levelData must not exceed 6.
        termValues = new int[6];
        equationData = new int[2][6];
        equationData[1][0] = -1;
        answerIndices = new int[6];
        slotState = new int[9];
        slotTimer = new int[9];
        targetSum = ScaleUtil.randomBetween(levelData[level][0], levelData[level][1]);
        valueCount = levelData[level][2];
        termCount = levelData[level][3];
        roundTimeLimit = levelData[level][7] * 500;
        valueSlots = new int[10];
        pickedCount = 0;
        selectedSlot = keyToSlot(valueCount);
        phase = 2;
        solutionText = "";
        // split the target sum into termCount positive terms
        int temp = targetSum;
        // Each term but the last is drawn so that at least 1 is left for every term still to come,
        // and the last term takes the rest. Example: targetSum 10 and termCount 3 allow a first
        // term of at most 8; terms 4, 3, 3 give solutionText "4+3+3=10".
        for (int i3 = 1; i3 <= termCount; i3++) {
            if (i3 < termCount) {
                termValues[i3 - 1] = ScaleUtil.randomBetween(1, temp - (termCount - i3));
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
            byte percentage = levelData[level][i4 + 4 - termCount];
            if (percentage == 0) {
                termValues[i4] = ScaleUtil.randomBetween(1, targetSum - 1);
            } else if (percentage > 0 && percentage < 6) {
                termValues[i4] = ScaleUtil.randomBetween(1, (percentage * targetSum) / 6);
            } else if (percentage == 6) {
                termValues[i4] = targetSum;
            }
        }
        assignSlots(valueCount);
        pieceLayer.clear();
        int valueIndex = 0;
        for (int i5 = 0; i5 < slotToValue.length; i5++) {
            if (slotToValue[i5] >= 0) {
                pieceLayer.add(i5, pickValueSlot(termValues[slotToValue[i5]]), termValues[slotToValue[i5]], valueIndex);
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
            int slot = ScaleUtil.randomBetween(0, 8);
            while (slotToValue[slot] >= 0) {
                slot = ScaleUtil.randomBetween(0, 8);
            }
            slotToValue[slot] = i2;
        }
    }

    /**
     * Equal values share one of the 10 entries of valueSlots. An entry counts as taken only while
     * it holds a positive value, so more than 10 distinct values would loop forever.
     */
    private static int pickValueSlot(int value) {
        for (int i = 0; i < valueSlots.length; i++) {
            if (valueSlots[i] == value) {
                return i;
            }
        }
        int slot = ScaleUtil.randomBetween(0, 9);
        while (valueSlots[slot] > 0) {
            slot = ScaleUtil.randomBetween(0, 9);
        }
        valueSlots[slot] = value;
        return slot;
    }

    /**
     * Returns null when no tile in pieceLayer has this index.
     */
    private static Entity findTileById(int id) {
        for (int i = 0; i < pieceLayer.entities.size(); i++) {
            Entity tile = (Entity) pieceLayer.entities.elementAt(i);
            if (id == tile.index) {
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
        while (i < equationData[1].length) {
            if (equationData[1][i] != -1) {
                i++;
                continue;
            }
            if (phase == 3) {
                // A result of 0 is shown with "=", the same as a correct answer.
                if (result == 1 || result == 0) {
                    eq = new StringBuffer().append(eq).append("= ").append(targetSum).toString();
                } else if (currentSum < targetSum) {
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
        if (hudVisible) {
            if (phase == 3 && result == -1) {
                drawText(solutionText, 180, 300, 12308, 0);
            }
            drawMessageBox(new StringBuffer().append(strings[502]).append(targetSum).append("|4.").toString(), 330, false);
            for (int i2 = 0; i2 < pieceLayer.entities.size(); i2++) {
                Entity token = (Entity) pieceLayer.entities.elementAt(i2);
                int index = token.index;
                // token.index is used as a slot index. Tokens whose slot has reached state 3 are
                // no longer drawn.
                if (slotToValue[index] >= 0 && slotState[index] < 3) {
                    token.paint();
                }
            }
            answerLayer.paint();
            int w2 = 0;
            if (answerTiles.size() == 0) {
                drawText(eq, 180, 197, 20500, 0);
            } else {
                // measure the text without drawing it
                textDrawEnabled = false;
                drawText(eq, 0, 0, 20484, 0);
                int xOff = lastTextWidth + 10;
                textDrawEnabled = true;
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
                    Entity tile = (Entity) answerTiles.elementAt(i3);
                    tile.y = 210;
                    tile.x = startX + 23 + 1;
                    tile.paintStill();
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
                        Entity tile2 = (Entity) answerTiles.elementAt(i4);
                        tile2.y = 277;
                        tile2.x = startX2 + 23 + 1;
                        tile2.paintStill();
                        startX2 += 46;
                    }
                    drawText(eq, startX2 + 10, 264, 20484, 0);
                }
            }
            if (phase == 2) {
                drawAnimSprite(45, 25, frameTime, findTileById(findSlotIndex()).startX, 420);
            }
        }
        screen.setColor(16711680);
        // Runs once per draw. A slot in state 1 or 2 moves to state 3 after 5 calls, which hides
        // its token.
        for (int i5 = 0; i5 < slotState.length; i5++) {
            if (slotState[i5] > 0 && slotState[i5] < 3) {
                slotTimer[i5] = slotTimer[i5] + 1;
                if (slotTimer[i5] >= 5) {
                    slotState[i5] = 3;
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
        boolean is_Expert = difficulty == 2;
        boolean is_Hard = difficulty == 1 && subMode != 0;
        // Expert adds 3 and Hard adds 6, so each pointTable row needs 9 columns.
        if (is_Expert) {
            index += 3;
        } else if (is_Hard) {
            index += 6;
        }
        return pointTable[gameIndex][index];
    }

    private static void updateScore() {
        resultSoundPlayed = false;
        lastResult = result;
        // time limits for a fast and a slow answer, scaled by level
        int[][] limits = (int[][]) resources[22];
        int fastLimit = limits[gameIndex][0] + ((limits[gameIndex][2] - limits[gameIndex][0]) * level) / 100;
        int slowLimit = limits[gameIndex][1] + ((limits[gameIndex][3] - limits[gameIndex][1]) * level) / 100;
        // Columns 4 to 7 apply only for difficulty 2, or for difficulty 1 with subMode exactly 1.
        if (difficulty == 2 || (difficulty == 1 && subMode == 1)) {
            fastLimit = limits[gameIndex][4] + ((limits[gameIndex][6] - limits[gameIndex][4]) * level) / 100;
            slowLimit = limits[gameIndex][5] + ((limits[gameIndex][7] - limits[gameIndex][5]) * level) / 100;
        }
        if (gameIndex == 7 && bonusLevel >= 2) {
            fastLimit = (fastLimit * 3) / 2;
            slowLimit = (slowLimit * 3) / 2;
        }
        // statsData keeps played rounds at 513, wins at 517 and play time at 509. Every call
        // counts a round, but only result 1 counts a win.
        int gen = ScaleUtil.readInt(statsData, 513);
        int won = ScaleUtil.readInt(statsData, 517);
        int playtime = ScaleUtil.readInt(statsData, 509);
        // The total is stored as an int, so play time beyond the int range wraps.
        ScaleUtil.writeInt(statsData, 509, (int) (((long) playtime) + roundTime));
        if (result == 1) {
            ScaleUtil.writeInt(statsData, 517, won + 1);
        }
        ScaleUtil.writeInt(statsData, 513, gen + 1);
        speedGrade = 0;
        // A time exactly equal to a limit grades as normal.
        if (roundTime < ((long) fastLimit)) {
            speedGrade = 1;
        }
        if (roundTime > ((long) slowLimit)) {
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
                slowCount++;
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
            displayScore = rawScore / 10;
            winCount++;
            int timeBonus;
            // Uses the same level interpolation as the limits, then adds 15% for a fast answer and
            // takes off 15% for a slow one.
            if (difficulty != 2 && (difficulty != 1 || subMode != 1)) {
                timeBonus = timeBonusTable[gameIndex][0] + ((timeBonusTable[gameIndex][1] - timeBonusTable[gameIndex][0]) * level) / 100;
            } else {
                timeBonus = timeBonusTable[gameIndex][2] + ((timeBonusTable[gameIndex][3] - timeBonusTable[gameIndex][2]) * level) / 100;
            }
            if (speedGrade == 1) {
                timeBonus = (timeBonus * 115) / 100;
            }
            if (speedGrade == -1) {
                timeBonus = (timeBonus * 85) / 100;
            }
            timeBonusTotal += timeBonus;
        } else if (result == -1) {
            // The best streak is recorded only when a wrong answer breaks the streak.
            if (streak > bestStreak) {
                bestStreak = streak;
            }
            streak = 0;
            // A wrong answer costs the full point value, with no speed or combo factor. A result
            // of 0 leaves score and streak unchanged.
            rawScore -= getPointValue();
            displayScore = rawScore / 10;
            lossCount++;
            speedGrade = 0;
        }
        clearButtons();
        addButton(0, 585, 70, 55, 201, false);
        resultButtonsPending = false;
    }

    private static void drawHudPanel() {
        // With delayedResult set, nothing is drawn for the first 5 frames. The sound plays on
        // frame 6, or at once without the delay, and only once until updateScore clears
        // resultSoundPlayed.
        if (delayedResult && frameCounters[resultCounterIndex] <= 5) {
            return;
        }
        if (((delayedResult && frameCounters[resultCounterIndex] == 6) || !delayedResult) && !resultSoundPlayed) {
            resultSoundPlayed = true;
            stopPlayer(24);
            Thread.yield();
            if (result == 1) {
                // The streak cue at 5, 10 and 15 takes precedence over the speed cue.
                if (streak != 0 && (streak % 5) == 0 && streak <= 15) {
                    lastCue = 13;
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
        int version = 320 + resultOffset - 90;
        drawAnimSprite(4, resultAnim, (long) frameCounters[animCounterIndex], 180, version);
        int version2 = 5 + resultSpriteOffset;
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
        if (gameIndex == 11) {
            for (int i = 0; i < 4; i++) {
                drawText(columnLabels[i], 84 + (i * 63), 175, 16, 0);
            }
        }
    }

    // Maps a score to a grade; the thresholds depend on the sub mode.
    private static void setDifficultyLevel(int score) {
        // In subMode 2 a lower score gives a higher grade. Exactly 20 gives 13, and scores above
        // 70 leave grade unchanged.
        if (subMode == 2) {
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
        } else if (subMode == 1) {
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
            if (score - referenceScore <= -3) {
                grade = 3;
                return;
            }
            if (score - referenceScore <= -1) {
                grade = 5;
                return;
            }
            if (score - referenceScore <= 1) {
                grade = 7;
                return;
            }
            if (score - referenceScore <= 3) {
                grade = 9;
                return;
            }
            if (score - referenceScore <= 5) {
                grade = 11;
                return;
            }
        }
        grade = 13;
    }
}
