import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    static Graphics screen = null;
    private static long frameStartTime;
    public static GloftBRC3 engine;
    private static long lastTick;
    public static long frameDelta;
    private static long blinkTime;
    public static int level;
    public static int result;
    public static SpriteGroup spriteGroup;
    private static long phaseStartTime;
    private static int stateTimer;
    private static int stateFrame;
    private static int[] stateParams;
    private static int stateParamCount;
    private static boolean stateChanged;
    private static int pendingState;
    private static int menuCursor;
    public static int touchX;
    public static int touchY;
    private static boolean active;
    private static boolean needsReload;
    public static int gameState;
    public static int[][] rectTable;
    public static int viewX;
    public static int viewY;
    public static int menuSelection;
    public static int score;
    public static int[] bonusTable;
    public static int scoreTarget;
    private static byte[] saveData;
    private static int choiceCount;
    private static int[] deckOrder;
    private static int[] usedCards;
    private static int deckSize;
    private static int pickIndex;
    private static int selectedIndex2;
    private static int[][] layouts;
    private static int[] handA;
    private static int[] handB;
    private static int layoutIndex;
    private static int swapIndex;
    private static int lastChoice;
    public static int boardCols;
    public static int boardRows;
    public static int cellSize;
    private static phase[] cellStack;
    private static int frameCounter;
    private static int cellCount;
    private static int extraSpriteCount;
    public static phase[][] cells;
    private static int startCount;
    private static int moveLimit;
    private static int pathLen;
    private static int pathCount;
    private static int[][] pathMap;
    private static int bonusCount;
    private static int hazardCount;
    private static int hintPairs;
    private static int[] hintCells;
    private static boolean mazeValid;
    public static int startX;
    public static int startY;
    private static int[] goalX;
    private static int[] goalY;
    private static int goalX2;
    private static int goalY2;
    private static int[] pathBuf;
    private static int pathLength2;
    // per direction: x offset, y offset and the neighbour's wall index
    private static int[] directionTable;
    private static int[] bestPath;
    private static int animOffset;
    private static int halfCell;
    private static int exitCount;
    private static boolean boardReady;
    public static Sprite[] sprites;
    private static Object[] resources;
    private static int gameMode2;
    private static int modeB;
    private static int[] arrowFrames;
    private static int timeIndex;
    public static String[] strings;
    private static boolean actionPending;
    private static boolean needsLayout2;
    private static TouchEvent pendingEvent;

    private static void dealCards() {
        // layouts[level] holds left ranks at 0..3, right ranks at 4..7 and the choice count at 8;
        // rank 0 means no card.
        choiceCount = layouts[level][8];
        deckOrder = new int[choiceCount];
        selectedIndex2 = keyToSlot(choiceCount);

        // Slot = suit * 13 + rank index, so slot % 13 gives the rank index.
        deckSize = 52;
        usedCards = new int[deckSize];
        handA = new int[4];
        handB = new int[4];
        int i;
        System.arraycopy(layouts[level], 0, handA, 0, 4);
        System.arraycopy(layouts[level], 4, handB, 0, 4);
        int r1 = 0;
        int r2 = 0;

        for (i = 0; i < 4; i++) {
            handA[i] = pickUnusedCard(handA[i]);
            handB[i] = pickUnusedCard(handB[i]);

            if (handB[i] >= 0) {
                r1++;
            }

            if (handA[i] >= 0) {
                r2++;
            }
        }

        System.out.println("-------------------------");

        // usually shift some left ranks by one and balance the sum on one right card
        int rnd1 = ScaleUtil.randomInt(0, 100);
        if (rnd1 >= 20) {
            int l_add = 0;
            int[] _handA = new int[4];
            int[] _handB = new int[4];
            System.arraycopy(handA, 0, _handA, 0, 4);
            System.arraycopy(handB, 0, _handB, 0, 4);

            for (i = 0; i < 4; i++) {
                // Only rank indexes 1 to 7 are shifted, so a step of one either way stays within
                // 0..8 and the card keeps its suit. An empty slot gives a remainder below 1 and is
                // skipped.
                if (_handA[i] % 13 < 8 && _handA[i] % 13 >= 1 && _handA[i] >= 0) {
                    int sign;
                    do {
                        sign = ScaleUtil.randomInt(-1, 1);
                    } while (sign == 0);

                    _handA[i] += sign;
                    l_add += sign;
                }
            }
            System.out.println("l_add: " + l_add);

            int l_add2 = -l_add;

            int[] _used = new int[4];
            int changePos = -1;
            while (true) {
                boolean finished = (_used[0] + _used[1] + _used[2] + _used[3]) == 4;
                if (finished) {
                    break;
                }

                int pos = ScaleUtil.randomInt(0, 3);
                _used[pos] = 1;

                // After absorbing l_add, the right card must stay in rank index 0..9, the same
                // range randomFreeSlot allows.
                if (_handB[pos] >= 0 && (_handB[pos] % 13 + l_add) >= 0 && (_handB[pos] % 13 + l_add) <= 9) {
                    changePos = pos;
                    break;
                }
            }

            if (changePos >= 0) {
                System.out.println("Right Pos changed: " + changePos);
                _handB[changePos] += l_add;
                // Once a right card is found, l_add2 becomes zero, which the acceptance test below
                // requires.
                l_add2 += l_add;
            }

            // The shifted hands are kept only when one right card absorbed the whole shift and
            // ranksMatch no longer pairs every right card with a left one of equal rank. Otherwise
            // the dealt hands stay.
            if (!ranksMatch(_handA, _handB) && l_add2 == 0) {
                System.arraycopy(_handA, 0, handA, 0, 4);
                System.arraycopy(_handB, 0, handB, 0, 4);
            } else {
                System.out.println("change card fail");
            }
        } else {
            System.out.println("do not change card");
        }

        // Rebuilt from the final hands, since a shifted card may differ from the one first marked.
        usedCards = new int[deckSize];

        for (i = 0; i < 4; i++) {
            if (handA[i] >= 0) {
                usedCards[handA[i]] = 1;
            }

            if (handB[i] >= 0) {
                usedCards[handB[i]] = 1;
            }
        }

        // The larger hand size selects the outline layout.
        layoutIndex = r1 - 1;
        if (r2 > r1) {
            layoutIndex = r2 - 1;
        }

        // Assumes the right hand's filled cards occupy its first r1 slots, and r1 is at least 1.
        swapIndex = ScaleUtil.randomInt(0, r1 - 1);
        int swapCard = handB[swapIndex];
        // The hidden card is kept in swapCard and placed at deckOrder[pickIndex]; handleInput
        // writes it back here once a choice is confirmed.
        handB[swapIndex] = 104;
        // pickIndex is drawn before filling, so exactly one slot holds the hidden card.
        pickIndex = ScaleUtil.randomInt(0, deckOrder.length - 1);

        // Marks every suit of the hidden card's rank as used, so randomFreeSlot never offers a
        // decoy of that rank.
        for (i = 0; i < 4; i++) {
            usedCards[swapCard % 13] = 1;
            usedCards[swapCard % 13 + 13] = 1;
            usedCards[swapCard % 13 + 26] = 1;
            usedCards[swapCard % 13 + 39] = 1;
        }

        for (i = 0; i < deckOrder.length; i++) {
            if (i != pickIndex) {
                deckOrder[i] = randomFreeSlot();
            } else {
                deckOrder[i] = swapCard;
            }
        }

        phaseStartTime = 0L;
        lastChoice = -1;
    }

    private static boolean ranksMatch(int[] handFirst, int[] handSecond) {
        int matched = 0;
        int[] used = new int[handSecond.length];

        for (int i = 0; i < handFirst.length; i++) {
            for (int j = 0; j < handSecond.length; j++) {
                // In Java -1 % 13 is -1, so empty slots pair with each other.
                if (used[j] == 0 && handFirst[i] % 13 == handSecond[j] % 13) {
                    used[j] = 1;
                    matched++;
                }
            }
        }

        if (matched == handSecond.length) {
            return true;
        }
        return false;
    }

    private static int pickUnusedCard(int card) {
        int slot;
        if (card == 0) {
            return -1;
        }

        do {
            // Slot is suit * 13 + rank - 1; rank 5 lands on 4, 17, 30 or 43. The loop ends only on
            // an unused suit, so at most four cards of one rank may be requested.
            slot = ScaleUtil.randomInt(0, 3) * 13 + card - 1;
        } while (usedCards[slot] == 1);

        usedCards[slot] = 1;
        return slot;
    }

    private static void handleInput() {
        if (needsLayout2) {
            drawIntro();
        }

        if (needsReload) {
            resetState();
            dealCards();
            drawIntro();
            needsReload = false;
        }

        if (checkTimeout()) {
            queueState(12);
        }

        pollTouch();

        // A touch area id below 201 is taken directly as the choice index.
        if (pendingEvent != null && pendingEvent.areaId < 201) {
            selectedIndex2 = pendingEvent.areaId;
        }

        // Adding choiceCount - 1 before the modulo keeps the index non-negative; with 3 choices, 0
        // steps to 2.
        if (checkKeyRepeat(516) && lastChoice < 0) {
            selectedIndex2 = (selectedIndex2 + choiceCount - 1) % choiceCount;
        } else if (checkKeyRepeat(2049) && lastChoice < 0) {
            selectedIndex2 = (selectedIndex2 + 1) % choiceCount;
        } else if (checkKeyPressed(1040) && lastChoice < 0 || actionPending && pendingEvent != null && pendingEvent.areaId != 201) {
            actionPending = false;
            pendingEvent = null;
            handB[swapIndex] = deckOrder[pickIndex];
            // Starts a ten-call countdown. lastChoice stays non-negative afterwards, which blocks
            // further moves.
            lastChoice = 10;
        }

        // Reaches zero once and then stays there, so the result is set and state 11 is queued only
        // once.
        if (lastChoice > 0 && --lastChoice == 0) {
            if (selectedIndex2 == pickIndex) {
                result = 1;
            } else {
                result = -1;
            }
            queueState(11);
        }
    }

    private static void render() {
        clearDirty();
        drawBackground(-1, -1);
        drawTopBar();
        if (active) {
            drawMessageBox(strings[534], 330, false);
            screen.setColor(11468860);
            screen.drawLine(180, 0, 180, 330);

            int i;
            for (i = 0; i < handA.length; i++) {
                if (handA[i] >= 0) {
                    sprites[60].paintFrame(screen, 0 + handA[i], ScreenLayout.spriteOutlines[layoutIndex][i << 1], ScreenLayout.spriteOutlines[layoutIndex][(i << 1) + 1], 0);
                }

                if (handB[i] >= 0) {
                    // Right-hand outlines follow the left-hand ones in the second half of the same
                    // array.
                    sprites[60].paintFrame(screen, 0 + handB[i], ScreenLayout.spriteOutlines[layoutIndex][ScreenLayout.spriteOutlines[layoutIndex].length / 2 + (i << 1)],
                            ScreenLayout.spriteOutlines[layoutIndex][ScreenLayout.spriteOutlines[layoutIndex].length / 2 + (i << 1) + 1], 0);
                }
            }

            int[] routes = ScreenLayout.laneRoutes[0];
            // Three choices use route set 1, four use set 2, and any other count uses set 0.
            if (choiceCount == 3) {
                routes = ScreenLayout.laneRoutes[1];
            } else if (choiceCount == 4) {
                routes = ScreenLayout.laneRoutes[2];
            }

            for (i = 0; i < deckOrder.length; i++) {
                sprites[60].paintFrame(screen, 52 + deckOrder[i], routes[i << 1], routes[(i << 1) + 1], 0);

                if (selectedIndex2 == i) {
                    if (result == 1) {
                        drawAnimSprite(45, 21, 0L, routes[i << 1], routes[(i << 1) + 1]);
                    } else if (result == -1) {
                        drawAnimSprite(45, 22, 0L, routes[i << 1], routes[(i << 1) + 1]);
                        // On a wrong pick, the correct card is highlighted as well.
                        drawAnimSprite(45, 21, 0L, routes[pickIndex << 1], routes[(pickIndex << 1) + 1]);
                    } else if (lastChoice < 0) {
                        drawAnimSprite(45, 20, blinkTime, routes[i << 1], routes[(i << 1) + 1]);
                    } else {
                        drawAnimSprite(45, 20, 0L, routes[i << 1], routes[(i << 1) + 1]);
                    }
                }
            }

        }
    }

    /**
     * Rank indexes above 9 are never drawn. The loop ends only when a matching free card exists.
     */
    private static int randomFreeSlot() {
        int slot;
        do {
            slot = ScaleUtil.randomInt(0, deckSize - 1);
        } while (usedCards[slot] > 0 || slot % 13 > 9);

        usedCards[slot] = 1;
        return slot;
    }

    private static void startLevel() {
        spriteGroup = new SpriteGroup(12, 16, 0);

        buildBoard(level);
        // buildBoard leaves mazeValid true only when no goal path bends, so the board is built
        // again until at least one path changes direction.
        while (mazeValid) {
            buildBoard(level);
        }

        drawMenuButtons2();
    }

    private static void buildBoard(int levelIndex) {
        boardReady = true;

        int[] levelData = ((int[][]) resources[18])[levelIndex];
        boardCols = levelData[1];
        boardRows = levelData[0];
        startCount = levelData[4];
        pathLen = levelData[5];
        bonusCount = levelData[6];
        hazardCount = levelData[7];
        exitCount = levelData[8];
        hintCells = new int[(hintPairs = hazardCount + bonusCount) << 1];
        // One three-cell record per random path plus one for a goal path. pathCount is reset to 0
        // before filling.
        pathMap = new int[pathCount = pathLen + 1][6];
        goalX = new int[startCount];
        goalY = new int[startCount];

        // Extra sprites appear only when gameMode2 is non-zero, except mode 1 with modeB 0.
        if (gameMode2 != 0 && (gameMode2 != 1 || modeB != 0)) {
            extraSpriteCount = levelData[3];
        } else {
            extraSpriteCount = 0;
        }

        int i, j;

        // A board 10 cells on its longer side gives 25 px cells. The first cell index runs to
        // boardRows and is drawn horizontally.
        cellSize = 255 / Math.max(boardRows, boardCols);
        cellStack = new phase[cellCount = boardRows * boardCols];
        // carveMaze runs until frameCounter equals cellCount, so it must start at zero on every
        // build.
        frameCounter = 0;
        cells = new phase[boardRows][boardCols];

        for (j = 0; j < boardCols; j++) {
            for (i = 0; i < boardRows; i++) {
                phase cell = new phase();
                cell.x = i;
                cell.y = j;
                cell.marked = false;
                cells[i][j] = cell;
            }
        }

        mazeValid = true;
        // The shift binds after the addition, so ring is twice rows + cols: the edge positions
        // with corners counted twice.
        int ring = boardRows + boardCols << 1;
        int startPos;
        startX = perimeterX(startPos = ScaleUtil.randomBetween(0, ring - 1));
        startY = perimeterY(startPos);
        // midPos is half the ring away from the start, on the opposite side.
        int midPos = (startPos + ring / 2) % ring;

        // Only the first three goals get a position; any later ones stay at cell 0,0.
        for (i = 0; i < startCount; i++) {
            if (i == 0) {
                goalX[i] = perimeterX(midPos);
                goalY[i] = perimeterY(midPos);
            }

            if (i == 1) {
                goalX[i] = perimeterX((midPos + ring / 4) % ring);
                goalY[i] = perimeterY((midPos + ring / 4) % ring);
            }

            if (i == 2) {
                goalX[i] = perimeterX((midPos + ring * 3 / 4) % ring);
                goalY[i] = perimeterY((midPos + ring * 3 / 4) % ring);
            }

            // Opens the goal cell's outer wall on the edge it lies on. A corner cell opens only
            // the first edge tested.
            if (goalX[i] == 0) {
                cells[goalX[i]][goalY[i]].walls[0] = 0;
            } else if (goalX[i] == boardRows - 1) {
                cells[goalX[i]][goalY[i]].walls[2] = 0;
            } else if (goalY[i] == 0) {
                cells[goalX[i]][goalY[i]].walls[1] = 0;
            } else if (goalY[i] == boardCols - 1) {
                cells[goalX[i]][goalY[i]].walls[3] = 0;
            }
        }

        carveMaze(cells[startX][startY]);

        moveLimit = Integer.MAX_VALUE;
        pathCount = 0;
        int maxLen = Integer.MIN_VALUE;
        int minIdx = 0;

        for (i = 0; i < startCount; i++) {
            // carveMaze leaves every cell visited; findPath clears the flags before searching.
            findPath(startX, startY, goalX[i], goalY[i]);

            // a path that runs in one straight line lets the board be rebuilt
            int len;
            if ((len = bestPath.length / 2) > 2) {
                int dx = bestPath[2] - bestPath[0];
                int dy = bestPath[3] - bestPath[1];
                for (j = 2; j < len - 1; j++) {

                    int ddx = bestPath[j + 1 << 1] - bestPath[j << 1];
                    int ddy = bestPath[(j + 1 << 1) + 1] - bestPath[(j << 1) + 1];

                    if (ddx != dx || dy != ddy) {
                        mazeValid = false;
                        break;
                    }
                }
            }

            moveLimit = Math.min(moveLimit, bestPath.length / 2);

            if (bestPath.length / 2 < moveLimit) {
                moveLimit = bestPath.length / 2;
                minIdx = i;
            }

            if (bestPath.length / 2 > maxLen) {
                maxLen = bestPath.length / 2;
            }
        }

        recordPath(bestPath);

        for (i = 0; i < pathLen; i++) {
            int rx = ScaleUtil.randomBetween(0, boardRows - 1);
            int ry = ScaleUtil.randomBetween(0, boardCols - 1);
            findPath(startX, startY, rx, ry);
            recordPath(bestPath);
        }

        findPath(startX, startY, goalX[minIdx], goalY[minIdx]);

        // Runs after the last findPath, because mergeRanks tests the wall stored on the neighbour
        // it steps into. Afterwards, a wall closed on both sides is kept only by the cell with the
        // lower index.
        for (i = 0; i < boardRows; i++) {
            for (j = 0; j < boardCols; j++) {
                if (cells[i][j].walls[0] == 1 && i > 0 && cells[i - 1][j].walls[2] == 1) {
                    cells[i - 1][j].walls[2] = 0;
                }

                if (cells[i][j].walls[1] == 1 && j > 0 && cells[i][j - 1].walls[3] == 1) {
                    cells[i][j - 1].walls[3] = 0;
                }

                if (cells[i][j].walls[2] == 1 && i < boardRows - 1 && cells[i + 1][j].walls[0] == 1) {
                    cells[i + 1][j].walls[0] = 0;
                }

                if (cells[i][j].walls[3] == 1 && j < boardCols - 1 && cells[i][j + 1].walls[1] == 1) {
                    cells[i][j + 1].walls[1] = 0;
                }
            }
        }

        hintPairs = 0;

        for (i = 0; i < bonusCount; i++) {
            // Division happens first, so 20 cells and 3 bonuses give steps 5, 10 and 15. Cells on
            // the board edge are skipped and not counted.
            int step = bestPath.length / 2 / (bonusCount + 1) * (i + 1);
            int hx = bestPath[step << 1];
            int hy = bestPath[(step << 1) + 1];

            if (hx != 0 && hx != boardRows - 1 && hy != 0 && hy != boardCols - 1) {
                hintCells[hintPairs << 1] = hx;
                hintCells[(hintPairs << 1) + 1] = hy;
                cells[hx][hy].placeMarker();
                hintPairs++;
            }
        }

        for (i = 0; i < hazardCount; i++) {
            int rx = ScaleUtil.randomBetween(1, boardRows - 2);
            int ry = ScaleUtil.randomBetween(1, boardCols - 2);
            // Written before the check. If the cell is already marked, the next try overwrites it
            // without advancing hintPairs.
            hintCells[hintPairs << 1] = rx;
            hintCells[(hintPairs << 1) + 1] = ry;

            if (!cells[rx][ry].marked) {
                cells[rx][ry].placeMarker();
                hintPairs++;
            }
        }

        // Raises the limit by 55% minus one point per two levels; level 40 with 20 moves gives 20
        // + 20*35/100 = 27. Below level 33 the next line replaces it with twice the longest goal
        // path.
        moveLimit += moveLimit * (55 - level / 2) / 100;

        if (level < 33) {
            moveLimit = maxLen << 1;
        }

        goalX2 = startX;
        goalY2 = startY;
        animOffset = 0;
        halfCell = cellSize / 2;
        spriteGroup.clear();

        int boardPxW = boardRows * cellSize;
        int boardPxH = boardCols * cellSize;
        // The shift binds after the subtraction. This centres the board in 360 px across and 640
        // px down, then moves it 18 px lower. It must match paintBoard's origin so sprites sit on
        // their cells.
        int originX = 360 - boardPxW >> 1;
        int originY = (640 - boardPxH >> 1) + 18;

        int spriteScale;
        // An 8-cell side gives 15; 15 cells or more reach the cap of 22.
        if ((spriteScale = 12 + Math.max(boardRows, boardCols) - 5) > 22) {
            spriteScale = 22;
        }

        for (j = 0; j < extraSpriteCount; j++) {
            Actor actor = spriteGroup.spawn(12, 0, 0, 0);
            actor.setAnimation(22, spriteScale);
            actor.setPosition(originX + goalX[0] * cellSize + cellSize / 2, originY + goalY[0] * cellSize + cellSize / 2);
        }

        startTimer(0, 2000);
        phaseStartTime = 0L;
    }

    // maps a position along the board's edge to a cell column
    private static int perimeterX(int pos) {
        // With 4 rows and 3 columns (ring 14), positions 0–2 give x 0, y 2 to 0; 3–6 give y 0, x 0
        // to 3; 7–9 give x 3, y 0 to 2; 10–13 give y 2, x 3 to 0. Each corner appears twice.
        int ring = boardRows + boardCols << 1;

        if (pos < boardCols) {
            return 0;
        }

        if (pos >= boardRows + boardCols && pos < boardRows + (boardCols << 1)) {
            return boardRows - 1;
        }

        if (pos < boardRows + boardCols) {
            return pos - boardCols;
        }

        return ring - pos - 1;
    }

    // maps a position along the board's edge to a cell row
    private static int perimeterY(int pos) {
        if (pos < boardCols) {
            return boardCols - 1 - pos;
        }

        if (pos >= boardRows + boardCols && pos < boardRows + (boardCols << 1)) {
            return pos - (boardRows + boardCols);
        }

        if (pos < boardRows + boardCols) {
            return 0;
        }

        return boardCols - 1;
    }

    private static void recordPath(int[] path) {
        int half;
        if ((half = path.length / 2) < 5) {
            return;
        } else {
            // Copies three cells (six ints) starting at the middle cell; an 8-cell path gives
            // cells 4, 5 and 6. The five-cell guard keeps the copy inside the path.
            System.arraycopy(path, half / 2 << 1, pathMap[pathCount], 0, pathMap[pathCount].length);
            pathCount++;
            return;
        }
    }

    // depth-first search that keeps the shortest path found to target
    private static void mergeRanks(int[] cur, int[] target) {
        // pathBuf holds 1024 ints, so a path may not exceed 512 cells.
        pathBuf[pathLength2] = cur[0];
        pathBuf[pathLength2 + 1] = cur[1];
        pathLength2 += 2;

        if (cur[0] == target[0] && cur[1] == target[1]) {
            // Lengths are compared in ints, two per cell. The first path to reach the target is
            // always stored.
            if (bestPath == null || pathLength2 < bestPath.length) {
                bestPath = new int[pathLength2];
                System.arraycopy(pathBuf, 0, bestPath, 0, pathLength2);
            }
        } else {
            // visited is never cleared on the way back, so each cell is entered at most once per
            // search.
            cells[cur[0]][cur[1]].visited = true;
            for (int d = 0; d < 4; d++) {
                int nx = directionTable[d * 3] + cur[0];
                int ny = directionTable[d * 3 + 1] + cur[1];
                if (nx >= 0 && nx < boardRows && ny >= 0 && ny < boardCols && !cells[nx][ny].visited && cells[nx][ny].walls[directionTable[d * 3 + 2]] != 1) {
                    int[] next = {nx, ny};
                    mergeRanks(next, target);
                }
            }
        }

        int[] last = cur;
        cur[0] = pathBuf[pathLength2 - 2];
        last[1] = pathBuf[pathLength2 - 1];
        pathLength2 -= 2;
    }

    private static int[] findPath(int fromX, int fromY, int toX, int toY) {
        pathBuf = new int[1024];
        pathLength2 = 0;

        for (int j = 0; j < boardCols; j++) {
            for (int i = 0; i < boardRows; i++) {
                cells[i][j].visited = false;
            }
        }

        bestPath = null;

        int[] start = {fromX, fromY};
        int[] dest = {toX, toY};
        mergeRanks(start, dest);
        return bestPath;
    }

    // random depth-first carving until every cell has been visited
    private static void carveMaze(phase start) {
        // Ends only once every cell has been pushed on cellStack.
        while (frameCounter != cellCount) {
            phase cur = start;
            int found;

            search:
            {
                if (frameCounter != 0) {
                    // A cell is pushed and marked visited only the first time it is the current
                    // cell.
                    for (int n = 0; n < frameCounter; n++) {
                        if (cellStack[n] == cur) {
                            found = 1;
                            break search;
                        }
                    }
                }
                found = 0;
            }

            if (found == 0) {
                start.visited = true;
                cellStack[frameCounter++] = start;
            }

            int count = 0;
            phase[] neighbors = new phase[4];
            phase left;
            if (cur.x - 1 >= 0 && !(left = cells[cur.x - 1][cur.y]).visited) {
                count++;
                neighbors[0] = left;
            }

            phase up;
            if (cur.y - 1 >= 0 && !(up = cells[cur.x][cur.y - 1]).visited) {
                neighbors[count++] = up;
            }

            phase right;
            if (cur.x + 1 < boardRows && !(right = cells[cur.x + 1][cur.y]).visited) {
                neighbors[count++] = right;
            }

            phase down;
            if (cur.y + 1 < boardCols && !(down = cells[cur.x][cur.y + 1]).visited) {
                neighbors[count++] = down;
            }

            if (count == 0) {
                // With no unvisited neighbour, the walk jumps to a random pushed cell instead of
                // backing up one step.
                start = cellStack[ScaleUtil.randomBetween(0, frameCounter - 1)];
            } else {
                phase next;
                // Opens the shared wall on both sides. Index 0 faces x - 1, 1 faces y - 1, 2 faces
                // x + 1 and 3 faces y + 1.
                if ((next = neighbors[ScaleUtil.randomBetween(0, count - 1)]).x < cur.x) {
                    next.walls[2] = 0;
                    cur.walls[0] = 0;
                } else if (next.y < cur.y) {
                    next.walls[3] = 0;
                    cur.walls[1] = 0;
                } else if (next.x > cur.x) {
                    next.walls[0] = 0;
                    cur.walls[2] = 0;
                } else if (next.y > cur.y) {
                    next.walls[1] = 0;
                    cur.walls[3] = 0;
                }
                start = next;
            }
        }

    }

    private static void paintBoard(Graphics g) {
        int boardW = boardRows * cellSize;
        int boardH = boardCols * cellSize;
        int originX = 360 - boardW >> 1;
        int originY = (640 - boardH >> 1) + 18;

        for (int y = 0; y < boardCols; y++) {
            for (int x = 0; x < boardRows; x++) {
                phase cell = cells[x][y];
                int cellX = originX + x * cellSize;
                int cellY = originY + y * cellSize;
                int px = cellX;
                Graphics gfx = g;
                phase cellRef = cell;
                int left = 0;
                int top = 0;
                int right = 0;
                int bottom = 0;

                for (int side = 0; side < 4; side++) {
                    if (cellRef.walls[side] == 0) {
                        continue;
                    }

                    int inset;
                    // cellSize 25 gives inset 5 and half 2, so each wall is a 4 px bar centred on
                    // the cell edge.
                    int half = (inset = cellSize / 5) / 2;
                    switch (side) {
                        case 0:
                            left = px - half;
                            top = cellY - half;
                            right = px + half;
                            bottom = cellY + cellSize + half;
                            break;
                        case 1:
                            left = px - half;
                            top = cellY - half;
                            right = px + cellSize + half;
                            bottom = cellY + half;
                            break;
                        case 2:
                            left = px + cellSize - half;
                            top = cellY - half;
                            right = px + cellSize + half;
                            bottom = cellY + cellSize + half;
                            break;
                        case 3:
                            left = px - half;
                            top = cellY + cellSize - half;
                            right = px + cellSize + half;
                            bottom = cellY + cellSize + half;
                            break;
                    }

                    int color = 7142652;
                    // On a marked cell, walls on its entry or exit side take the second colour.
                    if (cellRef.marked && (side == cellRef.entrySide || side == cellRef.exitSide)) {
                        color = 16579584;
                    }

                    gfx.setColor(color);
                    gfx.fillRect(left, top, right - left, bottom - top);
                }
            }
        }

        drawAnimSprite(22, 11, arrowFrames[timeIndex], originX + goalX2 * cellSize + cellSize / 2, originY + goalY2 * cellSize + cellSize / 2);

        for (int k = 0; k < startCount; k++) {
            drawAnimSprite(22, 11, arrowFrames[timeIndex], originX + goalX[k] * cellSize + cellSize / 2, originY + goalY[k] * cellSize + cellSize / 2);
            drawAnimSprite(21, 0, arrowFrames[timeIndex], originX + goalX[k] * cellSize + cellSize / 2, originY + goalY[k] * cellSize + cellSize / 2);
        }
    }
}
