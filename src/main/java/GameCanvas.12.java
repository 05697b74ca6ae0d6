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
    private static String statusText = "";
    private static int[][] levelData;
    private static int layoutSpan = GameCanvas.spanEnd - GameCanvas.spanStart;
    private static int currentRound;
    private static int levelIndex2;
    private static boolean needsRedraw;
    private static boolean linearLayout;
    private static int scrollOffset;
    private static int[] levelIds;
    private static int cursorPos;
    private static boolean[] buttonPressed = new boolean[3];
    private static boolean firstFrame = true;
    private static int idleTicks;
    private static long timeLeft;
    private static long timeLimit;
    private static int keepAliveTicks;
    private static int levelCount;
    public static int level;
    public static int phase;
    public static int result;
    public static ActorLayer state;
    public static ActorLayer dialog;
    private static long phaseStartTime;
    private static int messageTimer;
    private static String header;
    private static int countdown;
    private static int inputLength;
    private static int enteredDigits;
    private static int hintIndex;
    private static boolean cursorBlink;
    public static int selectedIndex3;
    public static int[] animFrames3;
    private static boolean active;
    private static boolean needsReload;
    private static int frame;
    public static int cursorX6;
    public static int cursorX7;
    public static int activeIndex;
    public static int[][] grid;
    public static int cursorY3;
    public static int clipX2;
    public static int[][] tileAttributes;
    public static int pageIndex;
    public static int targetIndex;
    public static int[][] gridCells2;
    public static int frameTick;
    private static Actor[] buttons;
    private static int lastAction;
    private static int colCount;
    private static int charIndex;
    private static int[] sequence;
    private static int sequenceIndex;
    private static int[][] levelTable;
    private static int[] cacheIndex;
    private static int answerIndex;
    private static String[] labelTexts;
    private static int answerTimer;
    private static int alertTimer;
    private static byte[] dataBlock;
    private static int dataCount;
    private static int[] bonusValues;
    private static int activeSpriteCount;
    private static byte[] compressedData;
    private static int[][] animGrid;
    private static int[] carIndexes;
    private static int targetCount;
    private static int doneCount;
    private static int boxX;
    private static int boxY;
    private static int cellsLeft;
    private static int boxWidth;
    private static int clipH;
    private static int hoverIndex;
    private static int cursorX4;
    private static int markerIndex;
    private static int pendingAction;
    private static int cellSize;
    public static int startX;
    public static int startY;
    private static long elapsedTicks;
    public static SpriteSheet[] sprites;
    private static Object[] resources;
    private static int gameMode2;
    private static int modeB;
    private static int[] arrowFrames;
    private static int blinkTicks;
    private static int timeIndex;
    private static int textWidth2;
    public static String[] strings;
    public static int selected;
    private static int baseY3;
    private static int hudHeight2;
    private static char[] digitChars;
    private static boolean buttonsDirty;
    private static boolean rowButtonsAdded;
    private static int cellSize2;
    private static TouchEvent pendingEvent;

    private static void layoutMainMenu() {
        buttonsDirty = false;
        addButton(127, 120, 112, 112, 3, false);
        addButton(3, 235, 112, 112, 0, false);
        addButton(262, 235, 112, 112, 1, false);
        addButton(120, 363, 112, 112, 2, false);
        addButton(0, 585, 70, 55, 201, false);
    }

    /**
     * Phase 2 runs the layers until they settle, phase 3 takes one answer, and phase 4 holds the
     * outcome for 15 frames, then requests a reload.
     */
    private static void updateGameState() {
        if (buttonsDirty) {
            layoutMainMenu();
        }
        if (checkTimeout()) {
            queueState(12);
        }
        // The reload runs before the phase switch, so the new round's phase 2 starts in this same
        // update.
        if (needsReload) {
            resetPlay();
            dialog.clear();
            dialog = null;
            createButtons();
            startRound2();
            layoutMainMenu();
            needsReload = false;
        }
        switch (phase) {
            case 2: {
                state.update();
                dialog.update();
                // Settled once no actor is left in the state layer and every dialog actor has landed.
                boolean settled = true;
                if (state.actors.size() <= 0) {
                    for (int i = 0; i < dialog.actors.size(); ++i) {
                        Actor actor = (Actor) dialog.actors.elementAt(i);
                        if (actor.frameId > 3) {
                            settled = false;
                            break;
                        }
                    }
                } else {
                    settled = false;
                }
                if (settled) {
                    phase = 3;
                    phaseStartTime = 0L;
                }
                // Taps while the layers settle are dropped; id 201 is left in place.
                if (pendingEvent != null && pendingEvent.x != 201) {
                    pendingEvent = null;
                    return;
                }
                break;
            }
            case 3: {
                if (result == 0) {
                    pollInput();
                }
                if (frameTick == 0) {
                    activeIndex = -1;
                    if (pendingEvent != null && pendingEvent.x != 201) {
                        activeIndex = pendingEvent.x;
                        pendingEvent = null;
                    }
                    // A key pressed in the same frame overrides a touch.
                    if (checkKeyPressed(8200)) {
                        activeIndex = 2;
                    } else if (checkKeyPressed(130)) {
                        activeIndex = 3;
                    } else if (checkKeyPressed(516)) {
                        activeIndex = 0;
                    } else if (checkKeyPressed(2049)) {
                        activeIndex = 1;
                    }
                    // Choices open up with the level: 0 and 1 below level 33, up to 2 below 66,
                    // all four from 66 on. Other picks are ignored and frameTick stays 0.
                    if (activeIndex >= 0 && (level < 33 && activeIndex <= 1 || level >= 33 && level < 66 && activeIndex <= 2 || level >= 66 && activeIndex <= 3)) {
                        result = -1;
                        for (int i = 0; i < gridCells2[activeIndex].length; ++i) {
                            if (gridCells2[activeIndex][i] != pageIndex) continue;
                            result = 1;
                        }
                        dialog.get(targetIndex).setAnimation(22 + targetIndex);
                        // frameTick rises twice on the answer frame, so phase 4 starts on the 14th
                        // frame counting that one.
                        ++frameTick;
                    }
                }
                if (frameTick <= 0) break;
                ++frameTick;
                if (frameTick != 15) break;
                frame = result == 1 ? 2 : 3;
                phase = 4;
                blinkTicks = 0;
                updateScore();
                break;
            }
            case 4: {
                if (++blinkTicks < 15) break;
                result = 0;
                needsReload = true;
                phase = 2;
                break;
            }
        }
    }

    private static void initBoard() {
        prepareMode(1);
        state = new ActorLayer(1, 8, 0);
        buttons = new Actor[4];
        for (int i = 0; i < 4; ++i) {
            Actor actor = state.spawn(1, 0, 0, 0);
            // The four tiles sit at equal angle steps on a radius of 120 around (180, 410).
            actor.x = 180 + ScaleUtil.fromFixed((long)(ScaleUtil.cos(i * 0x80000) * 120));
            actor.y = 410 + ScaleUtil.fromFixed((long)(ScaleUtil.sin(i * 0x80000) * 120));
            actor.playLoop(30, 16 + i);
            GameCanvas.buttons[i] = actor;
        }
        GameCanvas.loadLevel4(level);
    }

    private static void loadLevel4(int n) {
        int[] levelTable = ((int[][])resources[11])[n];
        charIndex = levelTable[0];
        colCount = levelTable[1];
        lastAction = levelTable[2];
        for (int i = 0; i < 4; ++i) {
            buttons[i].playLoop(30, 16 + i);
        }
        sequence = new int[ScaleUtil.random(colCount, lastAction)];
        sequenceIndex = 0;
        for (int i = 0; i < GameCanvas.sequence.length; ++i) {
            // Steps are tile indices 0 to 3, the same ids the layoutMenuShifted buttons send.
            sequence[i] = ScaleUtil.random(0, 100) % 4;
            // No two equal steps in a row.
            while (i >= 1 && sequence[i] == sequence[i - 1]) {
                sequence[i] = ScaleUtil.random(0, 100) % 4;
            }
        }
        // Phases run 2 (wait on timer 1), then 0 (show one step per timer 0 expiry), then 3 (wait
        // on timer 1 again), then 1 (the player repeats the sequence).
        phase = 2;
        clearTimers();
        startTimer(0, charIndex);
        startTimer(1, 600);
        layoutMenuShifted();
    }

    private static void selectTile2(int n) {
        buttons[n].playOnce(30, 0 + n);
        playSoundIfEnabled(n);
    }

    private static void refreshTiles() {
        int i = 0;
        while (i < 4) {
            // Only a tile still on its finished one-shot animation n goes back to its loop 16 + n.
            if (buttons[i].frameId == 0 + i && buttons[i].isAnimationDone()) {
                buttons[i].playLoop(30, 16 + i);
            }
            ++i;
        }
    }

    private static void layoutMenuShifted() {
        buttonsDirty = false;
        addButton(128, 118 + hudHeight2, 105, 105, 3, false);
        addButton(15, 240 + hudHeight2, 105, 105, 2, false);
        addButton(250, 240 + hudHeight2, 105, 105, 0, false);
        addButton(128, 360 + hudHeight2, 105, 105, 1, false);
        addButton(0, 585, 70, 55, 201, false);
    }

    private static void updateLevelPlay() {
        if (buttonsDirty) {
            layoutMenuShifted();
        }
        if (needsReload) {
            resetPlay();
            loadLevel4(level);
            needsReload = false;
        }
        tickTimers();
        if (phase == 2 && isTimerExpired(1)) {
            phase = 0;
        }
        if (phase == 3 && isTimerExpired(1)) {
            phase = 1;
            phaseStartTime = 0L;
        }
        if (phase == 0) {
            if (isTimerExpired(0)) {
                if (sequenceIndex >= sequence.length) {
                    phase = 3;
                    // Rewinds so the player's input is checked from the first step.
                    sequenceIndex = 0;
                    startTimer(1, 600);
                } else {
                    selectTile2(sequence[sequenceIndex]);
                    ++sequenceIndex;
                    startTimer(0, charIndex);
                }
            }
            if (pendingEvent != null && pendingEvent.x != 201) {
                pendingEvent = null;
            }
        }
        if (phase == 1) {
            pollInput();
            if (result != 0) {
                queueState(11);
            } else if (checkKeyPressed(10895) || pendingEvent != null && pendingEvent.x != 201) {
                // A key passing the combined check but matching none of the three below picks tile
                // 0. A touch overrides any key.
                int n = 0;
                if (checkKeyPressed(8200)) {
                    n = 1;
                }
                if (checkKeyPressed(516)) {
                    n = 2;
                }
                if (checkKeyPressed(130)) {
                    n = 3;
                }
                if (pendingEvent != null) {
                    n = pendingEvent.x;
                    pendingEvent = null;
                }
                selectTile2(n);
                // The first wrong tile ends the round; matching the last step wins.
                if (n == sequence[sequenceIndex]) {
                    ++sequenceIndex;
                    if (sequenceIndex >= sequence.length) {
                        result = 1;
                    }
                } else {
                    result = -1;
                }
            }
        }
        refreshTiles();
        if (checkTimeout()) {
            queueState(12);
        }
    }

    private static void reverseNumberSeq() {
        int[] array = new int[5];
        for (int i = 0; i < 5; ++i) {
            array[i] = cacheIndex[i];
        }
        for (int i = 0; i < 5; ++i) {
            cacheIndex[i] = array[4 - i];
        }
    }

    /**
     * Each levelTable row holds two bounds for the first term and a pattern kind whose sign flips
     * direction. Column 3 at zero hides the first of the five terms; any other value hides the
     * last.
     */
    private static void buildAnswerChoices() {
        answerTimer = 0;
        cacheIndex = new int[5];
        if (levelTable[level][3] == 0) {
            answerIndex = 0;
        } else {
            answerIndex = 4;
        }
        labelTexts = new String[4];
        int n = levelTable[level][2];
        int next = ScaleUtil.randomInclusive(levelTable[level][1], levelTable[level][0]);
        int n3 = 0;
        // Any kind outside 1 to 5 in magnitude leaves all five terms at 0.
        switch (Math.abs(n)) {
            case 1: {
                // Kind 1 uses a fixed step that grows with the level; kind -1 is the same run
                // reversed.
                if (level < 11) {
                    n3 = ScaleUtil.random(1, 5);
                } else if (level < 27) {
                    n3 = ScaleUtil.random(5, 15);
                } else {
                    n3 = ScaleUtil.random(10, 30);
                }
                cacheIndex[0] = next;
                for (int i = 1; i < 5; ++i) {
                    cacheIndex[i] = cacheIndex[i - 1] + n3;
                }
                if (n != -1) break;
                GameCanvas.reverseNumberSeq();
                break;
            }
            case 2: {
                // Kind -2 reverses the run, so each term divides the previous one by n3 with no
                // remainder.
                n3 = ScaleUtil.randomInclusive(2, 3);
                cacheIndex[0] = next;
                for (int i = 1; i < 5; ++i) {
                    cacheIndex[i] = cacheIndex[i - 1] * n3;
                }
                if (n != -2) break;
                GameCanvas.reverseNumberSeq();
                break;
            }
            case 3: {
                int next2;
                if (level < 66) {
                    n3 = ScaleUtil.randomInclusive(2, 5);
                    next2 = ScaleUtil.randomInclusive(2, 5);
                } else {
                    n3 = ScaleUtil.randomInclusive(4, 10);
                    next2 = ScaleUtil.randomInclusive(3, 7);
                }
                cacheIndex[0] = next;
                // The step widens by next2 each term: start 10, n3 3, next2 2 gives 10, 13, 18,
                // 25, 34.
                if (n == 3) {
                    for (int i = 1; i < 5; ++i) {
                        cacheIndex[i] = cacheIndex[i - 1] + n3 + next2 * (i - 1);
                    }
                    break;
                }
                if (n != -3) break;
                for (int i = 1; i < 5; ++i) {
                    cacheIndex[i] = cacheIndex[i - 1] - n3 - next2 * (i - 1);
                }
                break;
            }
            case 4: {
                int next2;
                if (level < 66) {
                    n3 = ScaleUtil.randomInclusive(2, 5);
                    next2 = ScaleUtil.randomInclusive(2, 5);
                } else {
                    n3 = ScaleUtil.randomInclusive(4, 10);
                    next2 = ScaleUtil.randomInclusive(3, 7);
                }
                cacheIndex[0] = next;
                // The step narrows by next2 each term: start 10, n3 5, next2 2 gives 10, 15, 18,
                // 19, 18.
                if (n == 4) {
                    for (int i = 1; i < 5; ++i) {
                        cacheIndex[i] = cacheIndex[i - 1] + n3 - next2 * (i - 1);
                    }
                    break;
                }
                if (n != -4) break;
                for (int i = 1; i < 5; ++i) {
                    cacheIndex[i] = cacheIndex[i - 1] - n3 + next2 * (i - 1);
                }
                break;
            }
            case 5: {
                n3 = ScaleUtil.randomInclusive(2, 3);
                int next2 = ScaleUtil.randomInclusive(2, 20);
                cacheIndex[0] = next;
                // Kind 5 ignores the sign: start 1, n3 2, next2 3 gives 1, 5, 13, 29, 61.
                for (int i = 1; i < 5; ++i) {
                    cacheIndex[i] = cacheIndex[i - 1] * n3 + next2;
                }
                break;
            }
        }
        if (Math.abs(n) == 2) {
            if (n == 2) {
                for (int i = 0; i < 4; ++i) {
                    labelTexts[i] = new StringBuffer().append("*").append(n3).toString();
                }
            } else {
                for (int i = 0; i < 4; ++i) {
                    labelTexts[i] = new StringBuffer().append("/").append(n3).toString();
                }
            }
        } else {
            // Negative differences carry their own minus sign. Once one is negative, later labels
            // also drop the "+".
            String str = "+";
            for (int i = 0; i < 4; ++i) {
                if (cacheIndex[i + 1] - cacheIndex[i] < 0) {
                    str = "";
                }
                labelTexts[i] = new StringBuffer().append(str).append(cacheIndex[i + 1] - cacheIndex[i]).toString();
            }
        }
        // The hidden term is the value the player must enter.
        messageTimer = cacheIndex[answerIndex];
        header = strings[523];
        resetInput();
    }

    private static void updateDigitEntry() {
        if (buttonsDirty) {
            drawButtons();
            addButton(290, 585, 70, 55, 202, false);
        }
        if (checkTimeout()) {
            queueState(12);
        }
        if (needsReload) {
            resetPlay();
            buildAnswerChoices();
            drawButtons();
            addButton(290, 585, 70, 55, 202, false);
            needsReload = false;
        }
        // Input stays closed until the reveal counter, advanced in drawDigitEntry, reaches 25.
        if (answerTimer >= 25) {
            pollInput();
            int n = getPressedKeyIndex();
            if (pendingEvent != null && pendingEvent.x < 201) {
                n = pendingEvent.x;
                // alertTimer keeps the touched id for the keypad highlight. The highlighted key is
                // alertTimer - 1, and 100 turns the highlight off.
                alertTimer = n;
            }
            if (n != -1) {
                // Digits are appended in base 10: 1 then 7 gives 17. A leading 0 counts toward
                // inputLength without changing the value, so 0 then 7 gives 7.
                countdown = countdown * 10 + n;
                ++enteredDigits;
            }
            // The key and the 202 button both drop the last digit by integer division: 17 becomes
            // 1.
            if (checkKeyPressed(131076) && enteredDigits > 0) {
                countdown /= 10;
                --enteredDigits;
                alertTimer = 100;
            }
            if (pendingEvent != null && pendingEvent.x == 202 && enteredDigits > 0) {
                countdown /= 10;
                --enteredDigits;
                alertTimer = 100;
            }
            hintIndex = (int)(hintIndex - frameDelta);
            if (hintIndex <= 0) {
                hintIndex = 0;
            }
            // The answer is judged as soon as the last digit is in, with no confirm step.
            if (enteredDigits >= inputLength) {
                if (messageTimer == countdown) {
                    result = 1;
                } else {
                    result = -1;
                }
                queueState(11);
            }
            if (pendingEvent != null && pendingEvent.x != 201) {
                pendingEvent = null;
            }
        }
        // Taps during the reveal are discarded too, so they cannot turn into digits once input
        // opens.
        if (pendingEvent != null && pendingEvent.x != 201) {
            pendingEvent = null;
        }
    }

    private static void drawDigitEntry() {
        GameCanvas.drawLevelBanner();
        GameCanvas.drawSelectionLabel2(-1, -1);
        GameCanvas.drawSelectionLabel();
        if (active) {
            for (int i = 0; i < digitChars.length; ++i) {
                int n = 5;
                if (i == alertTimer - 1) {
                    n = 9;
                }
                if (alertTimer == 100) {
                    n = 5;
                }
                char c = digitChars[i];
                // Keys sit on a pitch of (cellSize2 + 30) * 3 / 2. Entries past index 4 form a
                // second row, moved back five pitches and down one pitch plus 5. With cellSize2 =
                // 10 the pitch is 60, and entry 6 lands at x 72.
                int n2 = 12 + i * (cellSize2 + 30) * 3 / 2;
                int n3 = 440 + baseY3;
                if (i > 4) {
                    n3 += (cellSize2 + 30) * 3 / 2 + 5;
                    n2 -= 5 * (cellSize2 + 30) * 3 / 2;
                }
                GameCanvas.drawPanelRect(n2, n3, (cellSize2 + 28) * 3 / 2, (cellSize2 + 28) * 3 / 2);
                GameCanvas.measureTextWidth(new StringBuffer().append("").append(c).toString(), n2 + (cellSize2 + 28) * 3 / 2 / 2, n3 + (cellSize2 + 20) * 3 / 2 / 2, 4112 | n, 0);
            }
            // The alpha field stays set on the sheet, so it is put back to 255 for later draws.
            sprites[38].alpha = 191;
            sprites[38].drawFrame(GameCanvas.graphics, 0, 180, 320, 0);
            sprites[38].alpha = 255;
            sprites[38].drawFrame(GameCanvas.graphics, 1, 180, 320, 0);
            int n4 = 54;
            // One more term appears every 5 draws, and updateDigitEntry opens input at 25.
            if (answerTimer < 25) {
                ++answerTimer;
            }
            int i = 0;
            while (i < 5) {
                // Terms are revealed left to right, so n4 still ends at 54 + 63 * i, the same
                // formula as n5 for the hidden slot.
                if (i * 5 <= answerTimer) {
                    if (answerIndex == i) {
                        if (enteredDigits != 0) {
                            // After a full wrong entry, the expected value is shown after
                            // strings[524].
                            if (enteredDigits >= inputLength && result != 1 && result == -1) {
                                GameCanvas.measureTextWidth(new StringBuffer().append(strings[524]).append(messageTimer).toString(), 180, 345, 4112 | 9, 0);
                            }
                            if (result == -1 && result == -1) {
                            }
                        }
                    } else {
                        GameCanvas.measureTextWidth(new StringBuffer().append("").append(cacheIndex[i]).toString(), n4, 268, 12304, 0);
                    }
                    n4 += 63;
                }
                ++i;
            }
            cursorBlink = false;
            GameCanvas.drawMessageBox(strings[523], 60, false);
            int n5 = 54 + 63 * answerIndex;
            textWidth2 = 0;
            int n6 = 3;
            if (result == 1) {
                n6 = 1;
            } else if (result == -1) {
                n6 = 2;
            }
            if (enteredDigits != 0) {
                GameCanvas.measureTextWidth(new StringBuffer().append("").append(countdown).toString(), n5, 268, 12304 | n6, 0);
            }
            // The cursor shows for 5 of every 10 counts, and only while digits are still missing.
            if (arrowFrames[timeIndex] % 10 < 5 && enteredDigits < inputLength) {
                GameCanvas.measureTextWidth("_", n5 + textWidth2 / 2, 268, 12288 | n6, 0);
            }
            if (enteredDigits != 0) {
                GameCanvas.drawOptionLabels(-1, 6);
            }
        }
    }

    private static void loadDataBlock() {
        ScaleUtil.open(dataBlock = (byte[])resources[0]);
        // The block starts with a count, followed by that many ints. These are kept in bonusValues
        // and passed with the block to extractChunk.
        bonusValues = new int[dataCount = ScaleUtil.readInt()];
        for (int i = 0; i < GameCanvas.bonusValues.length; ++i) {
            bonusValues[i] = ScaleUtil.readInt();
        }
        boxX = -1;
        GameCanvas.loadRowTable();
    }

    // Little-endian 16-bit value at the given offset.
    private static int readShort(byte[] byArray, int n) {
        // The high byte is not masked, so the value is signed. Bytes 0x34, 0x12 give 0x1234, and
        // bytes 0x00, 0xFF give -256.
        return byArray[n + 1] << 8 | byArray[n] & 255;
    }

    /**
     * Records are 14 bytes, seven shorts: the id, x and y scaled by 3/2 (y also shifted by 175, so
     * 100 becomes 325), a marker flag, a type, and two linked row ids. Trailing bytes short of a
     * full record are ignored.
     */
    private static void loadRowTable() {
        markerIndex = 0;
        int next;
        int next2;
        // Each ten levels share a band of 15 layouts; level 23 picks between 30 and 44.
        int n2 = next = level / 10 * 15;
        next2 = n2 + 14;
        // Pick a layout different from the previous one.
        while ((n2 = ScaleUtil.random(next, next2)) == boxX) {
        }
        boxX = n2;
        compressedData = GameCanvas.extractChunk(bonusValues, dataBlock, n2);
        animGrid = new int[compressedData.length / 14][10];
        int n3 = 0;
        Vector<int[]> vector = new Vector<int[]>();
        targetCount = 0;
        doneCount = 0;
        activeSpriteCount = 0;
        pendingAction = 0;
        hoverIndex = 640;
        for (int i = 0; i < animGrid.length; ++i) {
            animGrid[i][9] = GameCanvas.readShort(compressedData, n3);
            n3 += 2;
            animGrid[i][2] = GameCanvas.readShort(compressedData, n3) * 3 / 2;
            n3 += 2;
            animGrid[i][3] = GameCanvas.readShort(compressedData, n3) * 3 / 2 + 175;
            n3 += 2;
            animGrid[i][4] = GameCanvas.readShort(compressedData, n3);
            if (animGrid[i][4] == 1) {
                markerIndex = i;
            }
            n3 += 2;
            animGrid[i][0] = 1;
            animGrid[i][5] = GameCanvas.readShort(compressedData, n3);
            // Type 2 rows are the pickable ones. cursorX4 follows the last one read, sitting 52
            // above its y.
            if (animGrid[i][5] == 2) {
                animGrid[i][1] = 4;
                cursorX4 = animGrid[i][3] - 52;
            } else {
                animGrid[i][1] = ScaleUtil.randomInclusive(0, 3);
                // A type 1 row whose y is below the current hoverIndex resets it to that y minus
                // 75. Another 75 comes off after the loop.
                if (animGrid[i][5] == 1 && animGrid[i][3] < hoverIndex) {
                    hoverIndex = animGrid[i][3] - 75;
                }
            }
            n3 += 2;
            if (animGrid[i][5] == 2) {
                // Keep the selectable rows sorted by x position.
                int n4;
                for (n4 = 0; n4 < vector.size(); ++n4) {
                    int[] array = vector.elementAt(n4);
                    // The strict comparison keeps rows with equal x in reading order.
                    if (animGrid[i][2] < array[1]) break;
                }
                vector.insertElementAt(new int[]{i, animGrid[i][2]}, n4);
            }
            if (animGrid[i][5] == 1) {
                ++targetCount;
            }
            animGrid[i][6] = GameCanvas.readShort(compressedData, n3);
            n3 += 2;
            animGrid[i][7] = GameCanvas.readShort(compressedData, n3);
            n3 += 2;
            animGrid[i][8] = 0;
        }
        carIndexes = new int[vector.size()];
        for (int i = 0; i < GameCanvas.carIndexes.length; ++i) {
            carIndexes[i] = ((int[])vector.elementAt(i))[0];
        }
        phase = 0;
        hoverIndex -= 75;
        boxWidth = ScaleUtil.randomInclusive(60, 120);
        // For example, hoverIndex 100 and cursorX4 300 give clipH 110.
        clipH = (cursorX4 - hoverIndex) / 2 + 10;
        boxY = 45;
        cellsLeft = hoverIndex;
        phaseStartTime = 0L;
        activeSpriteCount = GameCanvas.keyToSlot(carIndexes.length);
    }

    /**
     * Returns 0 when no row has the id, so an unknown link triggers row 0.
     */
    private static int findRowIndex(int n) {
        int n2 = 0;
        int i = 0;
        while (i < animGrid.length) {
            if (animGrid[i][9] == n) {
                n2 = i;
                break;
            }
            ++i;
        }
        return n2;
    }

    private static void updateRowSelect() {
        if (checkTimeout()) {
            queueState(12);
        }
        if (needsReload) {
            resetPlay();
            GameCanvas.loadRowTable();
            needsReload = false;
        }
        switch (phase) {
            case 0: {
                pollInput();
                if (gameMode2 == 2 || gameMode2 == 1 && modeB == 1) {
                    // The box walks four legs in turn, 8 units per frame. Each leg clamps to its
                    // end because the next leg starts only on an exact match. Without the clamp, a
                    // step past the end would halt the walk.
                    if (cellsLeft == hoverIndex && boxY + boxWidth < 315) {
                        if ((boxY += 8) + boxWidth > 315) {
                            boxY = 315 - boxWidth;
                        }
                    } else if (boxY + boxWidth == 315 && cellsLeft + clipH < cursorX4) {
                        if ((cellsLeft += 8) + clipH > cursorX4) {
                            cellsLeft = cursorX4 - clipH;
                        }
                    } else if (cellsLeft + clipH == cursorX4 && boxY > 45) {
                        if ((boxY -= 8) < 45) {
                            boxY = 45;
                        }
                    } else if (boxY == 45 && cellsLeft > hoverIndex && (cellsLeft -= 8) < hoverIndex) {
                        cellsLeft = hoverIndex;
                    }
                }
                if (checkKeyRepeat(516)) {
                    // Wraps backwards: with 3 rows, index 0 goes to 2.
                    activeSpriteCount = (activeSpriteCount + carIndexes.length - 1) % carIndexes.length;
                } else if (checkKeyRepeat(2049)) {
                    activeSpriteCount = (activeSpriteCount + 1) % carIndexes.length;
                } else if (checkKeyPressed(1040)) {
                    elapsedTicks = 0L;
                    playSoundIfEnabled(30);
                    phase = 1;
                    animGrid[carIndexes[activeSpriteCount]][8] = 1;
                }
                // Row buttons are added only while rowButtonsAdded is false. Their ids are
                // positions in carIndexes, not rows of animGrid.
                if (!rowButtonsAdded) {
                    for (int i = 0; i < carIndexes.length; ++i) {
                        GameCanvas.addButton(animGrid[carIndexes[i]][2] - 30, animGrid[carIndexes[i]][3] - 65, 60, 85, i, false);
                    }
                    rowButtonsAdded = true;
                }
                if (pendingEvent != null && pendingEvent.x != 201) {
                    activeSpriteCount = pendingEvent.x;
                    elapsedTicks = 0L;
                    playSoundIfEnabled(30);
                    phase = 1;
                    animGrid[carIndexes[pendingEvent.x]][8] = 1;
                    pendingEvent = null;
                    // After a touch pick, only the id 201 button remains, with a narrower hit box.
                    clearButtons();
                    GameCanvas.addButton(0, 585, 35, 55, 201, false);
                    return;
                }
                break;
            }
            case 1: {
                int n;
                if (pendingAction == 0) {
                    pendingAction = 1;
                }
                n = 0;
                // Column 8 is the row state: 0 is idle, and 1 to 4 means triggered, advancing one
                // step per frame. At 3 a row triggers the rows whose ids sit in columns 6 and 7,
                // where 0 means no link. A row triggered here that lies later in animGrid advances
                // again in this same pass.
                while (n < animGrid.length) {
                    if (animGrid[n][8] > 0 && animGrid[n][8] < 4) {
                        animGrid[n][8] = animGrid[n][8] + 1;
                        pendingAction = 0;
                    }
                    if (animGrid[n][8] == 3) {
                        if (animGrid[n][6] > 0) {
                            int n2 = GameCanvas.findRowIndex(animGrid[n][6]);
                            if (animGrid[n2][8] == 0) {
                                animGrid[n2][8] = 1;
                                if (animGrid[n2][5] == 1) {
                                    ++doneCount;
                                }
                                pendingAction = 0;
                            }
                        }
                        if (animGrid[n][7] > 0) {
                            int n3 = GameCanvas.findRowIndex(animGrid[n][7]);
                            if (animGrid[n3][8] == 0) {
                                animGrid[n3][8] = 1;
                                if (animGrid[n3][5] == 1) {
                                    ++doneCount;
                                }
                                pendingAction = 0;
                            }
                        }
                    }
                    ++n;
                }
                // This settles on the fourth frame in a row where no row advanced. A quiet frame
                // lifts pendingAction from 0 to 1 and then 2, and the next three quiet frames take
                // it to 5. Any advance resets it to 0.
                if (pendingAction > 0) {
                    pendingAction = pendingAction + 1;
                }
                if (pendingAction != 5) break;
                // The round is won only when the chain reached every type 1 row. The picked row is
                // type 2 and is not counted.
                if (doneCount == targetCount) {
                    result = 1;
                } else {
                    result = -1;
                }
                queueState(11);
                break;
            }
        }
    }
}
