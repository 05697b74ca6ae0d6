import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    static Graphics graphics = null;
    private static long lastTickA;
    public static GloftBRC3 engine;
    private static long frameStartTime;
    public static long frameDelta;
    private static long blinkTime;
    private static String statusText = "";
    private static int[][] levelData;
    public static int level;
    public static int phase;
    public static int result;
    public static ScreenState state;
    private static long phaseStartTime;
    public static int selectedIndex3;
    private static int cursorRow;
    private static byte[][] levelData2;
    private static boolean confirmed;
    private static int failCount;
    private static int stepCounter;
    private static int cursorIndex;
    private static int baseCount;
    private static int pendingInit;
    private static boolean active;
    private static boolean needsReload;
    private static int bestScore;
    public static int cursorX7;
    public static int[][] grid;
    private static int cellCount;
    private static int[] cellValues;
    private static int columnBase;
    private static int currentRing;
    private static int baseY2;
    public static int cursorY3;
    public static int clipX2;
    public static int scale;
    private static byte[] dataBlock;
    private static byte[] compressedData;
    private static int pendingAction;
    private static int selectedIndex2;
    private static int lastChoice;
    public static int cellSize;
    private static int[][] layoutTable;
    private static int correctIndex;
    private static int[] choiceLabels;
    private static int gridIndex;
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
    private static int ballSpeed2;
    private static int ballAngle;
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
    private static boolean ballFlip;
    private static int ballTilt;
    private static boolean ballActive;
    private static int ballLimit;
    public static boolean isPaused;
    public static Sprite[] sprites;
    private static Object[] resources;
    private static int counterA;
    private static int textWidth2;
    public static String[] strings;
    private static boolean actionPending;
    private static boolean needsLayout2;
    private static TouchEvent pendingEvent;

    private static void updateMenu2() {
        if (needsLayout2) {
            layoutMenu();
        }
        if (needsReload) {
            resetRound();
            initPhraseGame();
            layoutMenu();
            needsReload = false;
        }
        if (checkTimeout()) {
            queueState(12);
        }
        pollInput();
        state.update();
        // Touch ids below 201 are choice indexes from layoutMenu. 201 is the corner button.
        if (pendingEvent != null && pendingEvent.buttonId < 201) {
            selectedIndex2 = pendingEvent.buttonId;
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
        if (checkKeyPressed(1040) && lastChoice < 0 || actionPending && pendingEvent != null && pendingEvent.buttonId != 201) {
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
            showTextAt(strings[538], ScreenLayout.goalX, false);
            state.paint();
            int[] positions = ScreenLayout.trackPoints[0];
            // One or two choices use trackPoints[0], three use [1] and four use [2]. Each row
            // holds x,y pairs read at index*2, and layoutMenu must pick the same row.
            if (choiceLabels.length == 3) {
                positions = ScreenLayout.trackPoints[1];
            } else if (choiceLabels.length == 4) {
                positions = ScreenLayout.trackPoints[2];
            }
            for (int index = 0; index < choiceLabels.length; index++) {
                measureTextWidth(strings[layoutTable[gridIndex][0] + choiceLabels[index]], positions[index << 1], positions[(index << 1) + 1], 4112, 0);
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
            int hasError = 0;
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
        int pos = ScaleUtil.randomRange(0, size - 1);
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
        int op = ScaleUtil.randomRange(1, allowMul ? 4 : 3);
        if (level <= 10) {
            op = ScaleUtil.randomRange(1, 2);
        }
        if (useOperators && level < 33) {
            op = ScaleUtil.randomRange(1, 2);
        }
        if (compareOp == 1 && level < 33) {
            op = ScaleUtil.randomRange(0, 100) < 50 ? 1 : 3;
        }
        if (compareOp == -1 && level < 33) {
            op = ScaleUtil.randomRange(0, 100) < 50 ? 2 : 4;
        }
        // With three or more operands below level 40, the new split copies the operator code just
        // left of the chosen number. If the number is first, it picks 1 or 2 instead.
        if (operatorCount >= 3 && level < 40) {
            op = pos > 0
                    ? -Integer.parseInt((String) vector.elementAt(pos - 1))
                    : ScaleUtil.randomRange(0, 100) < 50 ? 1 : 2;
        }
        if (op == 1) {
            add = ScaleUtil.randomRange(1, lineHeight);
            sub = ScaleUtil.randomRange(1, lineHeight);
        }
        // Op 2 keeps the chosen number as the left operand: 12 with sub 5 becomes "12", "-2", "5".
        if (op == 2) {
            sub = ScaleUtil.randomRange(1, lineHeight);
            add = value + add;
        }
        if (op == 3) {
            if (level < 33) {
                sub = ScaleUtil.randomRange(1, 8);
                add = ScaleUtil.randomRange(1, 8);
            } else {
                sub = ScaleUtil.randomRange(1, lineHeight);
                add = ScaleUtil.randomRange(1, lineHeight);
            }
        }
        // The left side is made an exact multiple of sub so the split divides evenly. From level
        // 33, value 12 with sub 3 becomes "36", "-4", "3", which still equals 12.
        if (op == 4) {
            if (level < 33) {
                int factor = ScaleUtil.randomRange(1, 5);
                sub = ScaleUtil.randomRange(1, 8);
                add = factor * sub;
            } else {
                sub = ScaleUtil.randomRange(1, lineHeight);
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
        lineHeight = ScaleUtil.randomRange(row[0], row[1]);
        operatorCount = row[2];
        useOperators = ScaleUtil.randomRange(0, 100) <= row[3];
        boolean opsFlag = useOperators && ScaleUtil.randomRange(0, 100) <= row[4];
        compareOp = 0;
        if (opsFlag) {
            compareOp = ScaleUtil.randomRange(0, 100) < 50 ? -1 : 1;
        }
        int start = ScaleUtil.randomRange(1, 100);
        if (level < 33) {
            start = ScaleUtil.randomRange(1, 30);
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
            int rnd = ScaleUtil.randomRange(0, Math.abs(correctAnswer * 10 / 100));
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
                cellValues[m] = -ScaleUtil.randomRange(1, 100);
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
                int a2 = ScaleUtil.randomRange(0, 3);
                int a3 = ScaleUtil.randomRange(0, 3);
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
            resetRound();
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
            counterA = 0;
            result = 0;
            pollInput();
            if (checkKeyPressed(1040) || actionPending && pendingEvent != null && pendingEvent.buttonId < 201) {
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
            if (checkKeyPressed(131072) || pendingEvent != null && pendingEvent.buttonId == 202) {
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
                        measureTextWidth(label, x + 12, rowY, 12304 | shift, 0);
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
                        measureTextWidth(sub, x + 12, rowY, 12304 | shift, 0);
                        answerIdx++;
                        x += 24;
                    }
                } else {
                    String label = "" + charBuffer[-value << 1];
                    if (compareOp != 0 && value == -7) {
                        label = compareOp == -1 ? "<" : ">";
                    }
                    measureTextWidth(label, x, rowY, 12288 | shift, 0);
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
                        measureTextWidth(shown, x + 24, rowY, 12304 | shift, 0);
                    }
                    x += 48;
                } else {
                    String shown = (String) tokenText.elementAt(k);
                    if (k == tokenText.size() - 1 && compareOp != 0) {
                        shown = "" + compareValue;
                    }
                    if (useOperators) {
                        measureTextWidth(shown, x + 24, rowY, 12304 | shift, 0);
                        x += 48;
                    } else {
                        measureTextWidth(shown, x, rowY, 12288 | shift, 0);
                        x += textWidth2;
                    }
                }
                slotIdx++;
            }
            x += 4;
        }
        sprites[26].alpha = 255;
        sprites[26].applyAlpha(0);
        return overflow;
    }

    private static void resetBalls() {
        ballActive = true;
        phaseStartTime = 0L;
        posX = 180;
        posY = 363;
        // Each velocity component has a random sign and the level's magnitude from ballTable
        // column 4.
        ballVelX = (ScaleUtil.randomBetween(0, 1) == 0 ? 1 : -1) * ballTable[level][4];
        ballVelY = (ScaleUtil.randomBetween(0, 1) == 0 ? 1 : -1) * ballTable[level][4];
        ballBaseY = 90;
        ballSpeed2 = ballTable[level][2];
        // arcPoints and ballTrail share one random length of 3..8.
        arcPoints = new int[ballCount = (byte) ScaleUtil.randomBetween(3, 8)][2];
        ballRadius2 = ballTable[level][3];
        ballAngle = 0;
        ballRadius2 = ballTable[level][3];
        ballColor = ballTable[level][1];
        ballKind = ballTable[level][0];
        ballIndex = 0;
        ballX = posX;
        ballY = posY;
        ballGravity = (byte) ScaleUtil.randomBetween(10, 90);
        ballDelay = 2;
        ballTrail = new int[ballTotal = ballCount][2];
        ballBounce = 2;
        // ballMin lands 5..10 past ballBaseY and ballMax lands between 10 and ballBaseY - 10, so
        // the two bracket ballBaseY.
        ballMin = ScaleUtil.randomBetween(ballBaseY + 5, ballBaseY + 10);
        ballMax = ScaleUtil.randomBetween(10, ballBaseY - 10);
        ballTilt = ScaleUtil.randomBetween(0, 1) == 0 ? 0 : 45;
        ballFlip = ScaleUtil.randomBetween(0, 1) == 0;
        // The ring builders take ballTotal, ballCount, ballGravity, ballBaseY and ballTilt, so
        // these must be set first.
        buildRingP(ballTotal, ballGravity, ballTilt);
        buildRingG(ballCount, ballBaseY, ballTilt);
        drawAt(ballIndex, ballLimit);
        drawRotatedG(ballIndex, ballLimit);
    }
}
