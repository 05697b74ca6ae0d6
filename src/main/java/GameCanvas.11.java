import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener
{
    static Graphics g = null;

    private static long lastTickA;
    public static GloftBRC3 midlet;
    private static long frameStartTime;
    public static long frameDelta;				//Milliseconds elapsed since the last frame
    private static long blinkTime;
    private static String statusText = "";

    private static int hudHeight = 80;
    private static int aspectScale = 3276;
    private static int baseX = 60;
    private static int baseY = 140;
    private static int lowThreshold = 2457;
    private static int cacheSize = 4096;
    private static boolean paused = false;
    private static boolean fadeEdges = false;
    /**
     * Static fields are reached through the type, so the null cast never dereferences anything.
     * Initializers run in textual order, so this is 4096 - 2457 = 1639.
     */
    private static int layoutSpan = ((GameCanvas) null).cacheSize - ((GameCanvas) null).lowThreshold;
    
    private static int currentRound;
    private static int selectedIndex;
    private static int levelIndex2;
    public static int level;
    public static int phase;
    public static int result;
    
    public static ActorGroup spriteGroup; 		
    public static ActorGroup dialog;
    private static long phaseStartTime;
    
    private static int answerSlot;
    private static int messageTimer;
    public static int selectedIndex3;
    private static int cursorIndex;
    public static int[] subIndex;
    public static int[] pairIndex;
    private static int[] digitBuffer;
    
    private static boolean active;
    private static boolean needsReload;
    
    public static int cursorX7;
    public static int activeIndex;
    public static int columnSel;
    
    public static int[][] grid;
    private static int cellCount; 		//cellValues size (cellValues.length)
    private static int[] cellValues;
    private static int columnBase;
    private static int currentRing;
    private static boolean highlight;
    private static int baseY2; 			//Pane Y position
    private static int gridW; 	//When loading the level this becomes the tile map size in X
    private static int gridH;	//When loading the level this becomes the tile map size in Y
    private static int gridD;	//When loading the level this becomes the tile map size in Z
    private static int[][] comboTable;
    private static int boxCount;
    
    private static int[][] levelData3;
    private static int[] hpValues;
    private static int pathLength;
    private static int[] pieceCursor;
    private static int[] lineCounts;
    public static int cursorY3;
    public static int clipX2;
    private static int comboLevel;
    private static int[] expected;
    private static int expectedCount;


    private static int comboCount2;
    private static boolean hasBonus;
    private static int comboTimer;
    private static int cursorX5;
    private static int cursorY2;

    private static int hintIndex2;
    private static int colorIndex2;
    private static int fadeStep;
    private static int bonusFrame;
    private static int bonusFrameAlt;
    private static int killCount;
    private static int bulletCap;
    private static int frameBase;
    private static int buttonCount;
    private static int[] rowBuffer;

    public static int[][] tileAttributes;
    public static int stepSpeed;
    public static int mode;
    public static int[][] gridCells2;
    public static int[] bonusTable;
    public static int bonusCount2;
    public static int animPhase;
    private static byte[] dataBlock;
    private static int activeSpriteCount;

    private static int pendingAction;
    public static int startX;
    
    public static int startY;
    static int activeTab;
    
    private static Object[] resources;
    private static int gameMode2;
    private static int modeB;
    private static int activeState;
    private static int[] arrowFrames;
    private static int timeIndex;
    private static int counterA;
    //Texts
    public static String[] strings;
    private static int baseY3;
    private static int[] gridSpacing;
    private static boolean actionPending;
    private static boolean needsLayout2;
    private static PointerEvent pendingEvent;

    private static void loadLevel3(int levelId) {
        clearTimers();
        startTimer(0, 1000);
        byte[] data = ((byte[][])resources[6])[levelId];
        gridW = data[0];
        gridH = data[1];
        gridD = data[2];
        // After 3 header bytes (sizes in X, Y, Z), each column takes 4 bytes: x, z, min height,
        // max height. For example, 15 bytes give 3 columns.
        int columnCount = (data.length - 3) / 4;
        boolean repeated = true;

        int[][] columns;
        int[][][] cells;
        // Regenerate while the layout equals the previous one
        do {
            columns = new int[columnCount][3];
            cells = new int[gridW][gridH][gridD];
            messageTimer = 0;

            for(int col = 0; col < columnCount; ++col) {
                int cx = data[3 + (col << 2)];
                byte cz = data[3 + (col << 2) + 1];
                int height = ScaleUtil.randomInt(data[3 + (col << 2) + 2], data[3 + (col << 2) + 3]);

                for(int cy = 0; cy < height; ++cy) {
                    cells[cx][cy][cz] = 1;
                }

                columns[col][0] = cx;
                columns[col][1] = cz;
                columns[col][2] = height;
                // messageTimer ends as the total filled height. Phase 2 uses it to space reveals:
                // total 3 gives an interval of 2, and a total of 5 or more gives 1.
                messageTimer += height;
            }

            if (comboTable == null || comboTable.length != columns.length) {
                repeated = false;
            } else {
                for(int col = 0; col < comboTable.length; ++col) {
                    if (comboTable[col][0] != columns[col][0] || comboTable[col][1] != columns[col][1] || comboTable[col][2] != columns[col][2]) {
                        repeated = false;
                        break;
                    }
                }
            }
        } while(repeated);

        comboTable = columns;
        resetInput();
        spriteGroup.clear();

        for(int x = 0; x < gridW; ++x) {
            for(int y = 0; y < gridH; ++y) {
                for(int z = 0; z < gridD; ++z) {
                    Actor tile;
                    if (cells[x][y][z] == 0) {
                        tile = spriteGroup.add(1, 0, 0, 0);
                        tile.active = false;
                    } else {
                        // A filled cell gets an actor only when it lies on a face (x, y or z is
                        // 0). Interior filled cells are never drawn.
                        if (x != 0 && y != 0 && z != 0) {
                            continue;
                        }

                        tile = spriteGroup.add(1, 0, 0, 0);
                        tile.active = false;
                        tile.tileType = 1;
                    }

                    tile.index = x;
                    tile.gridY = y;
                    tile.gridZ = z;
                    tile.setSprite(27, 0);
                    // Each grid axis adds its own (dx, dy) pair from gridSpacing to the 180,180
                    // origin.
                    tile.x = 180 + x * gridSpacing[0] + y * gridSpacing[2] + z * gridSpacing[4];
                    tile.y = 180 + x * gridSpacing[1] + y * gridSpacing[3] + z * gridSpacing[5];
                }
            }
        }

        Vector sorted = new Vector();
        int size = spriteGroup.actors.size();
        int[] distances = new int[size];

        for(int n = 0; n < size; ++n) {
            Actor tile = (Actor)spriteGroup.actors.elementAt(n);
            // Squared distance from the grid origin. It is used only for ordering, so no root is
            // needed.
            distances[n] = tile.gridY * tile.gridY + tile.gridZ * tile.gridZ + tile.index * tile.index;
        }

        // Order the tiles from the farthest to the nearest
        for(int n = 0; n < size; ++n) {
            // Selection sort, O(n^2). Picked entries are set to -1 and maxDistance starts at -1,
            // so every tile is taken once. Ties keep the lowest index, and the farthest tiles are
            // drawn first so nearer ones overlap them.
            int farthest = -1;
            long maxDistance = -1L;

            for(int m = 0; m < size; ++m) {
                if (maxDistance < distances[m]) {
                    maxDistance = distances[m];
                    farthest = m;
                }
            }

            sorted.addElement(spriteGroup.actors.elementAt(farthest));
            distances[farthest] = -1;
        }

        spriteGroup.actors = sorted;
        phase = 0;
        // Phase 0 walks the layers from the top (gridH - 1) down to 0.
        boxCount = gridH - 1;
        if (gameMode2 == 2 || gameMode2 == 1 && modeB == 1) {
            dialog.clear();
            dialog = null;
            int count = ScaleUtil.randomByte(3, 4);
            dialog = new ActorGroup(13, count, 0);

            for(int n = 0; n < count; ++n) {
                dialog.add(n, gridW, 0, 0);
            }
        }

        baseY3 = -10;
        drawButtons();
    }

    private static void updateGame() {
        if (needsLayout2) {
            drawButtons();
        }

        if (needsReload) {
            resetRoundState();
            loadLevel3(level);

            // Reloading repeats until at least one tile actor exists.
            while(spriteGroup.actors.size() <= 0) {
                loadLevel3(level);
            }

            needsReload = false;
        }

        if ((gameMode2 == 2 || gameMode2 == 1 && modeB == 1) && dialog != null) {
            dialog.update();
        }

        // Every 4th tick, the non-filled tiles of layer boxCount flip visibility. After layer 0
        // the game moves to phase 1.
        if (phase == 0 && arrowFrames[timeIndex] % 4 == 0) {
            for(int n = 0; n < spriteGroup.actors.size(); ++n) {
                Actor tile = (Actor)spriteGroup.actors.elementAt(n);
                if (boxCount == tile.gridY && tile.tileType != 1) {
                    tile.active = !tile.active;
                }
            }

            --boxCount;
            if (boxCount < 0) {
                phase = 1;
                phaseStartTime = 0L;
            }
        }

        if (phase == 1) {
            updateFrame();
            if (result != 0) {
                counterA = 0;
                phase = 2;
            }
        }

        if (phase == 2) {
            int interval;
            if ((interval = 5 - messageTimer) <= 0) {
                interval = 1;
            }

            if (arrowFrames[timeIndex] % interval == 0) {
                boolean revealed = false;

                // Each step reveals only the first hidden tile in draw order. When none is left,
                // the round ends.
                for(int n = 0; n < spriteGroup.actors.size(); ++n) {
                    Actor tile = (Actor)spriteGroup.actors.elementAt(n);
                    if (!tile.active) {
                        tile.active = true;
                        revealed = true;
                        break;
                    }
                }

                if (!revealed) {
                    queueState(11);
                }
            }
        }
        if (checkTimeout()) {
            queueState(12);
        }
    }

    private static void setupSequence() {
        int count;
        // pieceCursor becomes a random permutation of 0..count-1: slot n receives piece order n by
        // retrying until an empty slot comes up.
        pieceCursor = new int[count = levelData3[level][0]];

        for(int n = 0; n < pieceCursor.length; ++n) {
            pieceCursor[n] = -1;
        }

        for(int n = 0; n < count; ++n) {
            int slot = ScaleUtil.randomByte(0, count - 1);

            while(pieceCursor[slot] >= 0) {
                slot = ScaleUtil.randomByte(0, count - 1);
            }

            pieceCursor[slot] = n;
        }

        hpValues = new int[levelData3[level][0]];
        lineCounts = new int[levelData3[level][0]];
        cursorY3 = levelData3[level][0];
        clipX2 = 1;
        expected = new int[levelData3[level][0]];
        phase = 2;
        // More than 5 pieces are split into 2 rows of count / 2 each.
        if (levelData3[level][0] > 5) {
            cursorY3 = levelData3[level][0] / 2;
            clipX2 = 2;
        }

        int value = levelData3[level][1];

        for(int n = 0; n < hpValues.length; ++n) {
            value += ScaleUtil.randomByte(levelData3[level][2], levelData3[level][3]);
            hpValues[n] = value;
        }

        pathLength = 0;
        digitBuffer = new int[10];
        subIndex = new int[levelData3[level][0]];
        pairIndex = new int[levelData3[level][0]];
        spriteGroup.clear();

        for(int n = 0; n < pieceCursor.length; ++n) {
            if (pieceCursor[n] >= 0) {
                spriteGroup.add(n, pickValueSlot(hpValues[pieceCursor[n]]), hpValues[pieceCursor[n]], 0);
            }
        }

        int oddCount = 0;
        int evenCount = 0;
        if (gameMode2 == 2 || gameMode2 == 1 && modeB == 1) {
            for(int n = 0; n < hpValues.length; ++n) {
                if (hpValues[n] % 2 == 0) {
                    ++evenCount;
                }

                if (hpValues[n] % 2 == 1) {
                    ++oddCount;
                }
            }

            // Orders that may be asked for: ascending, descending, odd only, even only
            int[] allowed = new int[]{1, 1, 0, 0, 0, 0};
            // A parity order is offered only with at least 3 matching values and at least one that
            // doesn't match.
            if (oddCount >= 3 && oddCount < hpValues.length) {
                allowed[2] = 1;
                allowed[3] = 1;
            }

            if (evenCount >= 3 && evenCount < hpValues.length) {
                allowed[4] = 1;
                allowed[5] = 1;
            }

            do {
                comboLevel = ScaleUtil.randomByte(0, 5);
            } while(allowed[comboLevel] == 0);
        } else {
            // -1 means no order is asked for. It is handled with ascending below, and drawSequence
            // then shows strings[75].
            comboLevel = -1;
        }

        int filled = 0;
        expectedCount = levelData3[level][0];
        // Covers both 0 and -1.
        if (comboLevel <= 0) {
            for(int n = 0; n < expected.length; ++n) {
                expected[n] = hpValues[n];
            }
        }

        if (comboLevel == 1) {
            for(int n = expected.length - 1; n >= 0; --n) {
                expected[filled] = hpValues[n];
                ++filled;
            }
        }

        if (comboLevel == 2) {
            // In parity modes only expectedCount entries are filled. The rest of expected stays 0.
            expectedCount = oddCount;

            for(int n = 0; n < hpValues.length; ++n) {
                if (hpValues[n] % 2 == 1) {
                    expected[filled] = hpValues[n];
                    ++filled;
                }
            }
        }

        if (comboLevel == 3) {
            expectedCount = oddCount;

            for(int n = hpValues.length - 1; n >= 0; --n) {
                if (hpValues[n] % 2 == 1) {
                    expected[filled] = hpValues[n];
                    ++filled;
                }
            }
        }

        if (comboLevel == 4) {
            expectedCount = evenCount;

            for(int n = 0; n < hpValues.length; ++n) {
                if (hpValues[n] % 2 == 0) {
                    expected[filled] = hpValues[n];
                    ++filled;
                }
            }
        }

        if (comboLevel == 5) {
            expectedCount = evenCount;

            for(int n = hpValues.length - 1; n >= 0; --n) {
                if (hpValues[n] % 2 == 0) {
                    expected[filled] = hpValues[n];
                    ++filled;
                }
            }
        }

        phaseStartTime = 0L;

        int total;
        // Starting cursor by piece count: 3, 4, 6, 7 or 8 give 1, 5 or 10 give 2, any other count
        // gives 0.
        cursorIndex = (total = levelData3[level][0]) != 3 && total != 4 ? (total == 5 ? 2 : (total == 6 ? 1 : (total != 7 && total != 8 ? (total == 10 ? 2 : 0) : 1))) : 1;
    }

    private static void moveCursor(int key) {
        int used = 0;

        for(int n = 0; n < lineCounts.length; ++n) {
            used += lineCounts[n];
        }

        // lineCounts holds 1 per picked piece. When all are picked the cursor stays put, which
        // also keeps the skip loops below from spinning forever.
        if (used != lineCounts.length) {
            int state;
            if (key == 516) {
                do {
                    // Adding count - 1 steps back by one without going negative, wrapping from 0
                    // to the last index.
                    cursorIndex = (cursorIndex + levelData3[level][0] - 1) % levelData3[level][0];
                    state = lineCounts[cursorIndex];
                } while(state == 1);
            } else if (key == 2049) {
                do {
                    cursorIndex = (cursorIndex + 1) % levelData3[level][0];
                    state = lineCounts[cursorIndex];
                } while(state == 1);
            } else if ((key == 130 || key == 8200) && clipX2 == 2) {
                // Jump to the other row
                int usedInRow = 0;
                // rowStart and rowEnd describe the row the cursor is not in. Nothing moves if that
                // row is fully picked.
                int rowStart = cursorIndex > cursorY3 - 1 ? 0 : cursorY3;
                int rowEnd = cursorIndex > cursorY3 - 1 ? cursorY3 - 1 : (cursorY3 << 1) - 1;

                for(int n = rowStart; n <= rowEnd; ++n) {
                    usedInRow += lineCounts[n];
                }

                if (usedInRow == cursorY3) {
                    return;
                }

                // Same column in the other row.
                cursorIndex = rowStart + (cursorIndex + cursorY3) % cursorY3;
                state = lineCounts[cursorIndex];
                if (state == 1) {
                    // If that piece is taken, search rightward from the left half and leftward
                    // from the right half, wrapping within the row.
                    if (cursorIndex % cursorY3 <= cursorY3 / 2) {
                        do {
                            cursorIndex = rowStart + (cursorIndex - rowStart + 1) % cursorY3;
                            state = lineCounts[cursorIndex];
                        } while(state == 1);
                    } else {
                        do {
                            cursorIndex = rowStart + (cursorIndex - rowStart + cursorY3 - 1) % cursorY3;
                            state = lineCounts[cursorIndex];
                        } while(state == 1);
                    }
                }
            }

        }
    }

    private static void updateSequenceRound() {
        if (needsLayout2) {
            for(int n = 0; n < spriteGroup.actors.size(); ++n) {
                if (lineCounts[n] != 1) {
                    // Piece buttons are 60x60, centred on the piece, and use the piece index as
                    // id. Button 201 is the fixed one at 0,585.
                    addButton(findTileById(n).x - 30, findTileById(n).y - 30, 60, 60, n, false);
                }
            }

            addButton(0, 585, 70, 55, 201, false);
            needsLayout2 = false;
        }
        if (checkTimeout()) {
            queueState(12);
        }

        if (needsReload) {
            resetRoundState();
            setupSequence();
            needsReload = false;
            clearButtons();
            addButton(0, 585, 70, 55, 201, false);

            for(int n = 0; n < spriteGroup.actors.size(); ++n) {
                if (lineCounts[n] != 1) {
                    addButton(findTileById(n).x - 30, findTileById(n).y - 30, 60, 60, n, false);
                }
            }
        }

        processPointer();
        // Any id below 201 is a piece button, so a tap first moves the cursor onto that piece.
        if (pendingEvent != null && pendingEvent.buttonId < 201) {
            cursorIndex = pendingEvent.buttonId;
        }

        updateTimeLeft();
        if (checkKeyRepeat(516)) {
            moveCursor(516);
        } else if (checkKeyRepeat(2049)) {
            moveCursor(2049);
        } else if (checkKeyRepeat(130)) {
            moveCursor(130);
        } else if (checkKeyRepeat(8200)) {
            moveCursor(8200);
        } else {
            // The key path only accepts unpicked pieces. The pointer path relies on picked pieces
            // having had their buttons removed.
            if (checkKeyPressed(1040) && lineCounts[cursorIndex] == 0 || actionPending && pendingEvent != null && pendingEvent.buttonId != 201) {
                removeButtonsOfKind(cursorIndex);
                actionPending = false;
                pendingEvent = null;
                playSoundIfEnabled(25);
                lineCounts[cursorIndex] = 1;
                // The check compares values rather than positions, so pieces with equal numbers
                // can be taken in either order.
                if (expected[pathLength] == hpValues[pieceCursor[cursorIndex]]) {
                    // 2 marks a correct pick and 1 a wrong one. comboCount2 keeps the wrong piece
                    // so drawSequence can mark it.
                    subIndex[cursorIndex] = 2;
                    ++pathLength;
                    if (pathLength >= expectedCount) {
                        queueState(11);
                        setResult(1);
                    }
                } else {
                    subIndex[cursorIndex] = 1;
                    queueState(11);
                    setResult(-1);
                    comboCount2 = cursorIndex;
                }

            }
        }
    }

    private static void drawSequence() {
        drawLevelBanner();
        drawTimerHud(-1, -1);
        drawSelectionLabel();
        drawMessageBox(strings[76 + comboLevel], 120, false);
        Actor tile;
        if (active) {
            for(int n = 0; n < spriteGroup.actors.size(); ++n) {
                tile = (Actor)spriteGroup.actors.elementAt(n);
                int id = tile.index;
                if (pieceCursor[id] >= 0 && subIndex[id] < 3) {
                    tile.draw();
                }
            }

            if (result == 1) {
                drawAnimSprite(45, 25, 0L, findTileById(cursorIndex).x, findTileById(cursorIndex).y);
            } else if (result == -1) {
                drawAnimSprite(45, 27, 0L, findTileById(comboCount2).x, findTileById(comboCount2).y);

                for(int n = 0; n < spriteGroup.actors.size(); ++n) {
                    tile = (Actor)spriteGroup.actors.elementAt(n);
                    // After a miss, the piece that was expected next is marked too.
                    if (expected[pathLength] == tile.value) {
                        drawAnimSprite(45, 26, 0L, findTileById(tile.index).x, findTileById(tile.index).y);
                    }
                }
            } else {
                drawAnimSprite(45, 25, blinkTime, findTileById(cursorIndex).x, findTileById(cursorIndex).y);
            }
        }

        g.setColor(16711680);

        // This runs on every draw. A marked piece is hidden (subIndex 3) after 5 draws.
        for(int n = 0; n < subIndex.length; ++n) {
            if (subIndex[n] > 0 && subIndex[n] < 3) {
                ++pairIndex[n];
                if (pairIndex[n] >= 5) {
                    subIndex[n] = 3;
                }
            }
        }

    }

    private static void setupPairBoard(int boardId) {
        int[] board;
        // Board row: [0] speed base, [1]..[2] pane count range, [3]..[4] symbol count range.
        comboTimer = (board = ((int[][])resources[8])[boardId])[1];
        cursorX5 = board[2];
        killCount = board[3];
        bulletCap = board[4];
        // One and a half times board[0] in integer maths: 3 gives 1 + 3 = 4.
        hintIndex2 = (board[0] / 2 + board[0]);
        buttonCount = 3;
        frameBase = 0 + answerSlot * 9;
        spriteGroup.clear();
        cursorY2 = ScaleUtil.randomInt(comboTimer, cursorX5);
        // Every actor scrolls left by the same travel. Panes sit 360 apart from x 540.
        int travel = 540 + cursorY2 * 360;
        boolean[] usedFrames = new boolean[4];

        for(int n = 0; n < cursorY2; ++n) {
            Actor pane = spriteGroup.add(1, 0, 0, 0);
            int paneX = 540 + n * 360;
            pane.setPosition(paneX, 300);
            pane.setMotion(paneX, 300, paneX - travel, 300, 0);

            // Take the next frame not used yet
            int frame;
            // Linear probe to the next unused frame. Distinct frames need cursorY2 to be at most
            // 4, or this loop never finds a free one.
            for(frame = ScaleUtil.randomInt(0, 3); usedFrames[frame]; frame = (frame + 1) % 4) {
            }

            usedFrames[frame] = true;
            pane.setSprite(29, frameBase + frame);
        }

        boolean[] usedSymbols = new boolean[12];
        boolean[] usedSlots = new boolean[cursorY2 << 2];
        int symbolCount = ScaleUtil.randomInt(killCount, bulletCap);

        for(int n = 0; n < symbolCount; ++n) {
            int symbol;
            // Same probe over 12 symbols. symbolCount must not exceed 12 here, nor 4 * cursorY2
            // for the slot probe below.
            for(symbol = ScaleUtil.randomInt(0, 11); usedSymbols[symbol]; symbol = (symbol + 1) % 12) {
            }

            usedSymbols[symbol] = true;

            int slot;
            for(slot = ScaleUtil.randomInt(0, (cursorY2 << 2) - 1); usedSlots[slot]; slot = (slot + 1) % (cursorY2 << 2)) {
            }

            usedSlots[slot] = true;
            Actor item = spriteGroup.add(1, 0, 0, 0);
            // 4 slots per pane. Slot 6 is pane 1, column 2: x = 900 - 133 + 144 = 911.
            int paneIndex = slot / 4;
            int column = slot % 4;
            int paneX = 540 + paneIndex * 360;
            int itemX = paneX - 133 + column * 72;
            item.setMotion(itemX, 197, itemX - travel, 197, 0);
            item.setSprite(30, symbol + 4);
            // The first symbol placed is the target. bonusFrameAlt adds 1..3 modulo 4, so it
            // always differs from bonusFrame.
            if (n == 0) {
                colorIndex2 = symbol;
                fadeStep = paneIndex;
                bonusFrame = column;
                bonusFrameAlt = (column + ScaleUtil.randomInt(1, 3)) % 4;
            }
        }

        // Fill the remaining slots with empty items
        for(int n = 0; n < cursorY2 << 2; ++n) {
            if (!usedSlots[n]) {
                Actor item = spriteGroup.add(1, 0, 0, 0);
                int paneIndex = n / 4;
                int column = n % 4;
                int paneX = 540 + paneIndex * 360;
                int itemX = paneX - 133 + column * 72;
                item.setMotion(itemX, 197, itemX - travel, 197, 0);
                item.setSprite(29, 4 + answerSlot * 9);
            }
        }

        Actor edge;
        (edge = spriteGroup.add(1, 0, 0, 0)).setPosition(352, 300);
        edge.setMotion(352, 300, 352 - travel, 300, 0);
        edge.setSprite(29, 27 + answerSlot);
        edge = spriteGroup.add(1, 0, 0, 0);
        // The closing edge sits 188 past the centre of the last pane. With 2 panes that is 1088.
        int endX = 540 + (cursorY2 - 1) * 360 + 180 + 8;
        edge.setPosition(endX, 300);
        edge.setMotion(endX, 300, endX - travel, 300, 0);
        edge.setSprite(29, 30 + answerSlot);
        phase = 1;
        baseY2 = 685;
        cellCount = cursorY2;
        if (hasBonus) {
            cellCount = 4;
        }

        cellValues = new int[cellCount];

        // The choices are the frames of consecutive panes, starting at the target pane and
        // wrapping. spriteGroup.get works here only because the panes were added first.
        for(int n = 0; n < cellCount; ++n) {
            Actor pane;
            int paneIndex;
            if (hasBonus) {
                // With a bonus there are 4 choices, two per pane (n / 2), covering the target pane
                // and the next.
                paneIndex = (fadeStep + n / 2) % cursorY2;
                pane = spriteGroup.get(paneIndex);
                cellValues[n] = pane.frame + 5;
            } else {
                paneIndex = (fadeStep + n) % cursorY2;
                pane = spriteGroup.get(paneIndex);
                cellValues[n] = pane.frame + 5;
            }
        }

        columnBase = ScaleUtil.randomInt(0, cellCount - 1);
        // An odd start also swaps entries 1 and 3, so the two panes alternate differently.
        if (hasBonus && (columnBase & 1) == 1) {
            int swap = cellValues[1];
            cellValues[1] = cellValues[3];
            cellValues[3] = swap;
        }

        currentRing = keyToSlot(cursorY2);
        drawPanes();
    }

    private static void drawPanes() {
        for(int n = 0; n < cellValues.length; ++n) {
            int offset = 0;
            // Offsets centre 2, 3 or 4 buttons. With 3, x is 57, 144 and 231. Other counts start
            // at 0.
            switch(cellValues.length) {
                case 2:
                    offset = 68;
                    break;
                case 3:
                    offset = 38;
                    break;
                case 4:
                    offset = 8;
                    break;
                default:
                    break;
            }

            addButton((offset + n * 58) * 3 / 2, 442, 76, 72, n, false);
        }

    }

    private static void scrollPanes() {
        int speed = 245760 * hintIndex2 / 100;
        // Scaling by frameDelta keeps the scroll speed independent of frame rate. hintIndex2 4 and
        // 50 ms give 9830 * 50 / 1000 = 491 per frame.
        int step = (int)(speed * frameDelta / 1000L);

        Actor pane;
        for(int n = 0; n < spriteGroup.actors.size(); ++n) {
            pane = (Actor)spriteGroup.actors.elementAt(n);
            // value holds the fixed-point x. The screen x is derived from it each frame.
            pane.value -= step;
            pane.setPosition(ScaleUtil.fromFixed(pane.value), pane.y);
        }

    }

    private static void updatePaneState() {
        if (needsLayout2) {
            drawPanes();
        }

        if (needsReload) {
            resetRoundState();
            clearButtons();
            addButton(0, 585, 70, 55, 201, false);
            setupPairBoard(level);
            needsReload = false;
        }

        if (phase == 0) {
            spriteGroup.update();
            scrollPanes();
            // The choice panel slides from 685 up to 420 in steps of 8 before input opens.
            baseY2 = ScaleUtil.approach(baseY2, 8, 420);
            if (baseY2 == 420) {
                phase = 2;
                phaseStartTime = 0L;
            }
        }

        if (phase == 2) {
            spriteGroup.update();
            scrollPanes();
            checkKeyPressed(1040);
            handleInput2();
            processPointer();
        }

        if (phase == 1) {
            spriteGroup.update();
            scrollPanes();
            Actor first = (Actor)spriteGroup.actors.elementAt(0);
            // Scrolling stops once the first pane reaches 720 - 360 * cursorY2. With 2 panes that
            // is x 0.
            if (first.x <= -cursorY2 * 360 + 720) {
                phase = 0;
            }

            // Taps during the scroll are dropped, except button 201.
            if (pendingEvent != null && pendingEvent.buttonId != 201) {
                pendingEvent = null;
            }

            actionPending = false;
        }
        if (checkTimeout()) {
            queueState(12);
        }

    }

    private static void drawPaneHud() {
        drawLevelBanner();
        drawLayer(29, 7, 180, 300);
        drawLayer(29, 37 + answerSlot, 180, 300);
        drawLayer(29, 55, 180, 300);
        spriteGroup.draw();
        if (hasBonus) {
            for(int n = 0; n < buttonCount; ++n) {
                drawLayer(29, n + 52, 60 + n * 120, 309);
            }
        }

        if (active) {
            // highlight is set only for this ring draw and is cleared right after.
            highlight = activeState == 11;
            drawRingSimple(29, cellValues, columnBase, currentRing, 84, baseY2 + 60, 29, 40);
            highlight = false;
            formatText(strings[518], strings[511], 2, 330, 30, 0 + colorIndex2, true, 48, 0, 0, true);
        }

        drawSelectionLabel();
        drawTimerHud(-1, -1);

    }

    private static void createButtons() {
        // Levels below 33 get 2 buttons, below 66 get 3, others get 4.
        if (level < 33) {
            dialog = new ActorGroup(8, 2, 0);
            dialog.add(0, ScaleUtil.scale(60), ScaleUtil.scale(277), 516);
            dialog.add(1, ScaleUtil.scale(300), ScaleUtil.scale(277), 2049);
        } else if (level < 66) {
            dialog = new ActorGroup(8, 3, 0);
            dialog.add(0, ScaleUtil.scale(60), ScaleUtil.scale(277), 516);
            dialog.add(1, ScaleUtil.scale(300), ScaleUtil.scale(277), 2049);
            dialog.add(2, ScaleUtil.scale(180), ScaleUtil.scale(382), 8200);
        } else {
            dialog = new ActorGroup(8, 4, 0);
            dialog.add(0, ScaleUtil.scale(60), ScaleUtil.scale(277), 516);
            dialog.add(1, ScaleUtil.scale(300), ScaleUtil.scale(277), 2049);
            dialog.add(2, ScaleUtil.scale(180), ScaleUtil.scale(382), 8200);
            dialog.add(3, ScaleUtil.scale(180), ScaleUtil.scale(180), 130);
        }
        layoutMainMenu();
    }

    private static void startRound2() {
        phase = 2;
        spriteGroup.clear();
        gridCells2 = new int[4][5];
        bonusTable = new int[4];

        for(int row = 0; row < gridCells2.length; ++row) {
            for(int col = 0; col < gridCells2[row].length; ++col) {
                gridCells2[row][col] = -1;
            }
        }

        mode = 0;
        rowBuffer = new int[5];
        // Exactly one piece, chosen at random, gets flag 1. stepSpeed keeps its order and
        // bonusCount2 its column.
        int chosen = ScaleUtil.randomByte(0, tileAttributes[level][1] - 1);

        for(int n = 0; n < tileAttributes[level][1]; ++n) {
            int free;
            if (chosen == n) {
                bonusCount2 = pickFreeIndex();
                stepSpeed = n;
                spriteGroup.add(bonusCount2, 1, n, 0);
            } else {
                free = pickFreeIndex();
                spriteGroup.add(free, 0, n, 0);
            }
        }

        for(int n = 0; n < dialog.actors.size(); ++n) {
            dialog.get(n).setTag(n + 0);
        }

        activeIndex = 0;
        animPhase = 0;
    }

    private static int pickFreeIndex() {
        int index;
        // Rejection sampling over 5 columns. More than 5 calls per round would never return, so
        // tileAttributes[level][1] must be at most 5.
        do {
            index = ScaleUtil.randomByte(0, 4);
        } while(rowBuffer[index] > 0);

        rowBuffer[index] = 1;
        return index;
    }
}
