import javax.microedition.lcdui.Canvas;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    private static long frameStartTime;
    public static GloftBRC3 midlet;
    private static long frameEndTime;
    public static long currentTime;
    private static long frameCount;
    private static String textBuffer = "";
    private static int[][] layoutData;
    public static int level;
    public static int subState;
    public static int result;
    public static LetterGroup letterGroup;
    private static long gameTimer;
    private static int[] scratchValues;
    private static Tile[][] tiles;
    private static int viewX;
    private static int viewY;
    private static int viewWidth;
    private static int viewHeight;
    private static int scrollX;
    private static int scrollY;
    private static int tileColumns;
    public static int screenWidth;
    private static int tileRows;
    private static int tileSize;
    public static int screenHeight;
    private static boolean contentVisible;
    private static boolean pendingInit;
    public static int option;
    public static int[][] dataTable;
    private static int choiceCount;
    private static int[] choiceStates;
    private static int correctChoice;
    private static int selectedChoice;
    private static int slideY;
    public static int score;
    public static int highScore;
    public static int bonus;
    public static int[] scoreHistory;
    private static byte[] soundData;
    private static byte[] musicData;
    private static int soundId;
    private static int selectedIndex;
    private static int pickedLetter;
    public static int mazeHeight;
    public static int mazeWidth;
    public static int cellSize;
    public static MazeCell[][] maze;
    private static int exitCount;
    private static int movesLeft;
    private static int pathCount;
    private static int[][] paths;
    private static int switchCount;
    private static int[] switchCells;
    private static boolean mazeInvalid;
    public static int playerColumn;
    public static int playerRow;
    private static int[] exitColumns;
    private static int[] exitRows;
    private static int pathIndex;
    private static int pathProgress;
    private static int pathSpeed;
    static int previousColumn;
    static int previousRow;
    static int moveFrames;
    private static boolean playerIdle;
    private static int symbolCount;
    private static int minSymbols;
    private static int maxSymbols;
    private static int layoutIndex;
    private static int[][] symbolSets;
    private static int correctSet;
    private static int[][] optionCards;
    private static int[] optionTransforms;
    private static int[][] symbolLayouts;
    private static int[][] categories;
    private static int oddIndex;
    private static String[] words;
    private static int[][] wordPositions;
    private static int[][] wordStyles;
    private static int[] usedWords;
    private static int[] wordCountTable;
    private static int[] highlightPixels;
    private static int[][] wordSettings;
    private static int revealCounter;
    private static int pulseSize;
    private static int pulseStep;
    private static int[][] wordGroups;
    private static int answerIndex;
    private static int[] wordChoices;
    private static int[][] scrambleSettings;
    private static int groupIndex;
    private static Object[] resources;
    private static int state;
    private static int textWidth;
    public static String[] texts;
    private static boolean textLayoutDone;
    private static int controlsOffset;
    public static int[] keyMap;
    private static boolean touchHeld;
    private static boolean touchZonesDirty;
    private static TouchEvent touchEvent;
    private static boolean touchUp;
    private static boolean touchDown;
    private static boolean touchLeft;
    private static boolean touchRight;

    /**
     * Draws up to six dots, spaced 5 progress units apart, trailing behind pathProgress along the
     * current path. The path holds column, row pairs and needs at least four cells.
     */
    private static void drawHintPath() {
        if (pathCount <= 0) {
            return;
        }
        int mazePixelWidth = mazeWidth * cellSize;
        int mazePixelHeight = mazeHeight * cellSize;
        // Shift binds looser than minus, so this is (360 - width) / 2, centring the maze. For
        // example, cellSize 40 and mazeWidth 7 give 280 pixels and originX 40.
        int originX = 360 - mazePixelWidth >> 1;
        int originY = (640 - mazePixelHeight >> 1) + 18;
        int pathLength = 4 * cellSize;
        int[] path = paths[pathIndex];
        int halfCell = cellSize / 2;
        int progress = pathProgress;
        for (int dot = 0; dot < 6 && progress >= halfCell; dot++) {
            int step;
            // Dots past the second segment are not drawn but still use up their 5-unit spacing.
            if ((step = (progress - halfCell) / cellSize) >= 2) {
                progress -= 5;
            } else {
                int fraction = (progress - halfCell) % cellSize;
                int nextStep = step + 1;
                int fromColumn = path[step << 1];
                int fromRow = path[(step << 1) + 1];
                int toColumn = path[nextStep << 1];
                int toRow = path[(nextStep << 1) + 1];
                int x = 0;
                int y = 0;
                if (fromColumn == toColumn) {
                    x = fromColumn * cellSize + halfCell;
                    int startY = fromRow * cellSize + halfCell;
                    y = startY + (toRow * cellSize + halfCell - startY) * fraction / cellSize;
                }
                if (fromRow == toRow) {
                    y = fromRow * cellSize + halfCell;
                    int startX = fromColumn * cellSize + halfCell;
                    x = startX + (toColumn * cellSize + halfCell - startX) * fraction / cellSize;
                }
                // Trail dots use frames 71 upward. A rightward arrow keeps frame 71.
                int frame = dot + 71;
                // the leading dot is drawn as an arrow pointing along the path
                if (dot == 0) {
                    if (fromColumn > toColumn) {
                        frame = 70;
                    } else if (fromRow > toRow) {
                        frame = 68;
                    } else if (fromRow < toRow) {
                        frame = 69;
                    }
                }
                drawSpriteFrame(22, frame, originX + x, originY + y);
                progress -= 5;
            }
        }
        // Progress runs for four cells, then the next path starts over, wrapping after pathCount.
        if ((pathProgress += pathSpeed) > pathLength) {
            pathIndex = (pathIndex + 1) % pathCount;
            pathProgress = 0;
        }
    }

    private static void updateMaze() {
        if (touchZonesDirty) {
            addMazeTouchZones();
        }
        if (pendingInit) {
            resetLevel();
            generateMaze(level);
            // Generation repeats until mazeInvalid clears, with no retry limit.
            while (mazeInvalid) {
                generateMaze(level);
            }
            pendingInit = false;
        }
        // A move costs one of movesLeft only when its four-frame slide ends.
        if (moveFrames > 0 && --moveFrames <= 0) {
            movesLeft--;
        }
        if (moveFrames <= 0) {
            previousColumn = playerColumn;
            previousRow = playerRow;
            int exit = 0;
            // Input is read only while the player stands on no exit, so reaching an exit stops
            // further movement.
            while (true) {
                if (exit >= exitCount) {
                    int moved = 0;
                    // key masks 2049, 516, 130 and 8200 move right, left, up and down
                    if (!isKeyHeld(2049) && !touchRight) {
                        if (!isKeyHeld(516) && !touchLeft) {
                            if (!isKeyHeld(130) && !touchUp) {
                                if (isKeyHeld(8200) || touchDown) {
                                    touchDown = false;
                                    // A step needs this cell's wall on that side to be 0 and the
                                    // neighbour's facing wall not to be 1. Walls 0 to 3 face left,
                                    // up, right and down.
                                    if (playerRow < mazeHeight - 1 && maze[playerColumn][playerRow + 1].walls[1] != 1 && maze[playerColumn][playerRow].walls[3] == 0) {
                                        playerRow++;
                                        moved = 1;
                                    }
                                }
                            } else {
                                touchUp = false;
                                if (playerRow > 0 && maze[playerColumn][playerRow - 1].walls[3] != 1 && maze[playerColumn][playerRow].walls[1] == 0) {
                                    playerRow--;
                                    moved = 1;
                                }
                            }
                        } else {
                            touchLeft = false;
                            if (playerColumn > 0 && maze[playerColumn - 1][playerRow].walls[2] != 1 && maze[playerColumn][playerRow].walls[0] == 0) {
                                playerColumn--;
                                moved = 1;
                            }
                        }
                    } else {
                        touchRight = false;
                        if (playerColumn < mazeWidth - 1 && maze[playerColumn + 1][playerRow].walls[0] != 1 && maze[playerColumn][playerRow].walls[2] == 0) {
                            playerColumn++;
                            moved = 1;
                        }
                    }
                    if (moved != 0) {
                        moveFrames = 4;
                        playerIdle = false;
                    }
                    break;
                }
                if (playerColumn == exitColumns[exit] && playerRow == exitRows[exit]) {
                    break;
                }
                exit++;
            }
        }
        // switch cells flip their walls every time the timer runs out
        if (isTimerDone(0)) {
            for (int index = 0; index < switchCount; index++) {
                int column = switchCells[index << 1];
                int row = switchCells[(index << 1) + 1];
                MazeCell cell;
                if ((cell = maze[column][row]).isSwitch) {
                    // Toggle and paired walls always end up opposite: one is 1 and the other 0.
                    if (cell.walls[cell.toggleWall] == 0) {
                        cell.walls[cell.toggleWall] = 1;
                        cell.walls[cell.pairedWall] = 0;
                    } else {
                        cell.walls[cell.toggleWall] = 0;
                        cell.walls[cell.pairedWall] = 1;
                    }
                }
            }
            startTimer(0, 2000);
        }
        for (int exit = 0; exit < exitCount; exit++) {
            // An exit counts only after the slide into it finishes.
            if (playerColumn == exitColumns[exit] && playerRow == exitRows[exit] && moveFrames == 0) {
                result = 1;
                setState(11);
            }
        }
        updateClock();
        updateEffects();
        letterGroup.update();
        // A move that lands on an exit with no moves left still wins, since result 1 was set just
        // above.
        if (movesLeft <= 0 && result != 1) {
            result = -1;
            setState(11);
        }
        // Checked last, after any win or loss set in this frame.
        if (isTimeUp()) {
            setState(12);
        }
    }

    private static void addMazeTouchZones() {
        // The up and down zones sit above and below the left and right ones, all shifted by
        // controlsOffset. Zone 201 stays fixed in the bottom-left corner.
        addTouchZone(120, 60 + controlsOffset - 30, 120, 75, 203, false);
        addTouchZone(120, 360 + controlsOffset + 30, 120, 75, 204, false);
        addTouchZone(0, 195 + controlsOffset, 60, 120, 205, false);
        addTouchZone(300, 195 + controlsOffset, 60, 120, 206, false);
        touchZonesDirty = false;
        touchHeld = false;
        addTouchZone(0, 585, 70, 55, 201, false);
    }

    private static void initSymbolGame(int levelIndex) {
        int[] settings;
        // The row from resources[19] holds the shape count, the minimum and maximum symbol counts,
        // and a 1-based layout index.
        symbolCount = (settings = ((int[][]) resources[19])[levelIndex])[0];
        minSymbols = settings[1];
        maxSymbols = settings[2];
        layoutIndex = settings[3] - 1;
        // -1 marks an empty slot. Set 0 gets every symbol, and sets 1 and 2 share them out.
        symbolSets = new int[3][4];
        for (int set = 0; set < 3; set++) {
            for (int slot = 0; slot < 4; slot++) {
                symbolSets[set][slot] = -1;
            }
        }
        // each symbol is (shape << 2) + corner, with every corner used at most once
        int total = Util.random(minSymbols, maxSymbols);
        int placed = 0;
        while (placed < total) {
            int shape = Util.random(0, symbolCount - 1);
            int corner = Util.random(0, 3);
            while (true) {
                int taken = 0;
                for (int other = 0; other < placed; other++) {
                    if (corner == symbolSets[0][other] % 4) {
                        taken = 1;
                        break;
                    }
                }
                if (taken != 0) {
                    corner = (corner + 1) % 4;
                }
                if (taken == 0) {
                    symbolSets[0][placed] = (shape << 2) + corner;
                    placed++;
                    break;
                }
            }
        }
        // Set 1 takes the first split symbols and set 2 the rest, each in its original slot, so
        // set 0 is exactly their union. For example, total 3 and split 1 gives set 1 slot 0 and
        // set 2 slots 1 and 2.
        int split = Util.random(1, total - 1);
        System.arraycopy(symbolSets[0], 0, symbolSets[1], 0, split);
        System.arraycopy(symbolSets[0], split, symbolSets[2], split, total - split);
        correctSet = Util.random(0, 100) % 3;
        int correctCount = 0;
        for (int slot = 0; slot < 4; slot++) {
            if (symbolSets[correctSet][slot] != -1) {
                correctCount++;
            }
        }
        optionCards = new int[3][4];
        optionTransforms = new int[3];
        int removedOne = 0;
        int shiftedOne = 0;
        int addedOne = 0;
        int removedTwo = 0;
        int shiftedTwo = 0;
        int rotated = 0;
        // Option 0 is always an exact copy of the correct set. The other two get different
        // distortions, because each flag below blocks its transform from being used twice.
        for (int option = 0; option < 3; option++) {
            for (int slot = 0; slot < 4; slot++) {
                optionCards[option][slot] = -1;
            }
            if (option == 0) {
                System.arraycopy(symbolSets[correctSet], 0, optionCards[0], 0, 4);
                optionTransforms[option] = -1;
            } else {
                int transform = Util.random(0, 6);
                int allowed;
                do {
                    allowed = 1;
                    if (transform == 0 && (correctCount == 4 || rotated != 0)) {
                        allowed = 0;
                    }
                    if (transform == 2 && (correctCount <= 1 || removedOne != 0)) {
                        allowed = 0;
                    }
                    if (transform == 5 && (correctCount <= 2 || removedTwo != 0)) {
                        allowed = 0;
                    }
                    if (transform == 1 && (addedOne != 0 || correctCount >= 4)) {
                        allowed = 0;
                    }
                    if (transform == 4) {
                        allowed = 0;
                    }
                    if (transform == 3 && (symbolCount <= 1 || shiftedOne != 0)) {
                        allowed = 0;
                    }
                    if (transform == 6 && (correctCount < 2 || symbolCount <= 1 || shiftedTwo != 0)) {
                        allowed = 0;
                    }
                    if (allowed == 0) {
                        // The retry steps modulo 6, so transform 6 is used only when drawn
                        // directly, and transform 4 is never used. With at most one transform
                        // already taken, one of 0 to 5 stays allowed for any correctCount from 1
                        // to 4, so the loop always ends.
                        transform = (transform + 1) % 6;
                    }
                } while (allowed == 0);
                optionTransforms[option] = transform;
                // 0: move every symbol to the next corner
                if (transform == 0) {
                    for (int slot = 0; slot < 4; slot++) {
                        // This reads option 0, the untouched copy. Corners that were distinct stay
                        // distinct after the shift. For example, value 9 (shape 2, corner 1)
                        // becomes 10.
                        if (optionCards[0][slot] != -1) {
                            int shape = optionCards[0][slot] / 4;
                            int corner = optionCards[0][slot] % 4;
                            optionCards[option][slot] = (shape << 2) + (corner + 1) % 4;
                        }
                    }
                    rotated = 1;
                }
                // 1 and 4: add one or two symbols
                if (transform == 1 || transform == 4) {
                    int toAdd = transform == 1 ? 1 : 2;
                    System.arraycopy(symbolSets[correctSet], 0, optionCards[option], 0, 4);
                    fill: for (int slot = 0; slot < 4; slot++) {
                        if (optionCards[option][slot] == -1) {
                            int shape = Util.random(0, symbolCount - 1);
                            int corner = Util.random(0, 3);
                            while (true) {
                                int taken = 0;
                                for (int other = 0; other < 4; other++) {
                                    // Empty slots hold -1, and -1 % 4 is -1 in Java, so they never
                                    // count as a taken corner. correctCount below 4 guarantees
                                    // both a free slot and a free corner.
                                    if (corner == optionCards[0][other] % 4) {
                                        taken = 1;
                                        break;
                                    }
                                }
                                if (taken != 0) {
                                    corner = (corner + 1) % 4;
                                }
                                if (taken == 0) {
                                    optionCards[option][slot] = (shape << 2) + corner;
                                    // Breaking only the inner loop moves on to the next empty slot
                                    // for a second symbol. Reaching zero leaves the whole fill.
                                    if (--toAdd != 0) {
                                        break;
                                    }
                                    break fill;
                                }
                            }
                        }
                    }
                    if (transform == 1) {
                        addedOne = 1;
                    }
                }
                // 2 and 5: remove one or two symbols
                if (transform == 2 || transform == 5) {
                    int toRemove = transform == 2 ? 1 : 2;
                    System.arraycopy(symbolSets[correctSet], 0, optionCards[option], 0, 4);
                    int slot = 0;
                    while (true) {
                        // This clears the first one or two filled slots. The correctCount limits
                        // above keep at least one symbol on the card.
                        if (slot < 4) {
                            if (optionCards[option][slot] == -1) {
                                slot++;
                                continue;
                            }
                            optionCards[option][slot] = -1;
                            if (--toRemove != 0) {
                                slot++;
                                continue;
                            }
                        }
                        if (transform == 2) {
                            removedOne = 1;
                            break;
                        }
                        removedTwo = 1;
                        break;
                    }
                }
                // 3 and 6: change the shape of one or two symbols
                if (transform == 3 || transform == 6) {
                    System.arraycopy(symbolSets[correctSet], 0, optionCards[option], 0, 4);
                    int toChange = transform == 3 ? 1 : 2;
                    int slot = 0;
                    while (true) {
                        if (slot < 4) {
                            if (optionCards[option][slot] == -1) {
                                slot++;
                                continue;
                            }
                            int shape = optionCards[option][slot] / 4;
                            int corner = optionCards[option][slot] % 4;
                            // The shape steps to the next one, wrapping at symbolCount, and the
                            // corner is kept. symbolCount above 1 makes it differ. With 3 shapes,
                            // value 9 (shape 2, corner 1) becomes 1 (shape 0, corner 1).
                            optionCards[option][slot] = ((shape + 1) % symbolCount << 2) + corner;
                            if (--toChange != 0) {
                                slot++;
                                continue;
                            }
                        }
                        if (transform == 3) {
                            shiftedOne = 1;
                            break;
                        }
                        shiftedTwo = 1;
                        break;
                    }
                }
            }
        }
        choiceCount = 3;
        // Options start at y 670, below the 640-pixel screen, and slide up to 413.
        slideY = 670;
        choiceStates = new int[choiceCount];
        correctChoice = Util.random(0, choiceCount - 1);
        selectedChoice = initialCursor(choiceCount);
        subState = 0;
    }

    private static void updateSymbolGame() {
        if (touchZonesDirty) {
            addSymbolTouchZones();
        }
        if (pendingInit) {
            resetLevel();
            initSymbolGame(level);
            addSymbolTouchZones();
            pendingInit = false;
        }
        // Input and the clock run only after the slide reaches 413, and gameTimer is zeroed at
        // that moment.
        if (subState == 0 && (slideY = Util.approach(slideY, 8, 413)) == 413) {
            subState = 1;
            gameTimer = 0L;
        }
        if (subState == 1) {
            updateSymbolInput();
            updateClock();
        }
        if (isTimeUp()) {
            setState(12);
        }
    }

    private static void drawSymbolCard(int x, int y, int[] symbols, boolean hidden) {
        drawSpriteFrame(23, 19, x, y);
        if (hidden) {
            drawSpriteFrame(23, 15, x, y);
            return;
        }
        for (int slot = 0; slot < symbols.length; slot++) {
            if (symbols[slot] != -1) {
                // Symbol values are shape * 4 + corner and map straight to frames of sprite 23.
                // For example, shape 2, corner 3 uses frame 11.
                drawSpriteFrame(23, 0 + symbols[slot], x, y);
            }
        }
    }

    private static void drawSymbolLayout() {
        int[] layout = symbolLayouts[layoutIndex];
        for (int slot = 0; slot < layout.length; slot++) {
            if (slot % 2 == 0) {
                // Even layout entries are set indices drawn as cards, and odd entries are drawn as
                // frame 12 plus the entry. The correct set stays face down until state 11.
                drawSymbolCard(Layout.cardX[slot], 150, symbolSets[layout[slot]], correctSet == layout[slot] && state != 11);
            } else {
                drawSpriteFrame(23, 12 + layout[slot], Layout.cardX[slot], 150);
            }
        }
    }

    private static void drawOptionCards(int y, int style, int offset) {
        for (int option = 0; option < 3; option++) {
            // offset rotates the columns 90, 180 and 270. With offset 1, option 0 sits at 180 and
            // option 2 at 90.
            int x = 90 + (option + offset) % 3 * 90;
            drawSymbolCard(x, y, optionCards[option], false);
        }
    }

    private static void addSymbolTouchZones() {
        // Zones 0 to 2 are 65-pixel columns centred near x 90, 180 and 270, where the cards are
        // drawn.
        addTouchZone(58, 381, 65, 65, 0, false);
        addTouchZone(148, 381, 65, 65, 1, false);
        addTouchZone(238, 381, 65, 65, 2, false);
        addTouchZone(0, 585, 35, 55, 201, false);
        touchHeld = false;
        touchZonesDirty = false;
    }

    private static void initWordGame() {
        wordSettings = (int[][]) resources[28];
        pendingInit = false;
        // 36000 pixels is a strip 360 wide by 100 rows. Every pixel holds 0x8FFFFFFF, white with
        // alpha byte 0x8F.
        highlightPixels = new int[36000];
        for (int pixel = 0; pixel < highlightPixels.length; pixel++) {
            highlightPixels[pixel] = -1879048193;
        }
        setupWords();
    }

    private static void setupWords() {
        int category = Util.randomInt(0, categories.length - 1);
        // Category rows hold a first text index and a word count. The category must hold at least
        // wordCount - 1 words, or the pick loop below never ends.
        usedWords = new int[categories[category][1]];
        int wordCount = 0;
        // wordCountTable holds pairs of level limit and word count, and the first limit above
        // level wins. The table must cover every level, or wordCount stays 0.
        for (int entry = 0; entry < wordCountTable.length; entry += 2) {
            if (level < wordCountTable[entry]) {
                wordCount = wordCountTable[entry + 1];
                break;
            }
        }
        words = new String[wordCount];
        wordPositions = new int[wordCount][3];
        wordStyles = new int[wordCount][2];
        oddIndex = Util.randomInt(0, wordCount - 1);
        int[] usedColors = new int[7];
        int largeCount = 0;
        int[] colored = new int[wordCount];
        // This many distinct colours, from 1 upward, go to as many different words. The value must
        // not exceed 6 or wordCount, or the loop never ends.
        if (wordSettings[level][0] > 0) {
            while (true) {
                int pick = Util.randomInt(0, colored.length - 1);
                if (colored[pick] != 1) {
                    colored[pick] = 1;
                    do {
                        wordStyles[pick][0] = Util.randomInt(1, wordSettings[level][0]);
                    } while (usedColors[wordStyles[pick][0]] == 1);
                    usedColors[wordStyles[pick][0]] = 1;
                    if (usedColors[0] + usedColors[1] + usedColors[2] + usedColors[3] + usedColors[4] + usedColors[5] + usedColors[6] >= wordSettings[level][0]) {
                        break;
                    }
                }
            }
        }
        int[] enlarged = new int[wordCount];
        // This many words get the large style 20480. The value must not exceed wordCount.
        if (wordSettings[level][1] > 0) {
            while (true) {
                int pick = Util.randomInt(0, enlarged.length - 1);
                if (enlarged[pick] != 1) {
                    enlarged[pick] = 1;
                    wordStyles[pick][1] = 20480;
                    largeCount++;
                    if (largeCount >= wordSettings[level][1]) {
                        break;
                    }
                }
            }
        }
        textLayoutDone = false;
        for (int word = 0; word < words.length; word++) {
            if (word == oddIndex) {
                // the odd word comes from any other category
                int other;
                while ((other = Util.randomInt(0, categories.length - 1)) == category) {}
                words[word] = texts[categories[other][0] + Util.randomInt(0, categories[other][1] - 1)];
            } else {
                int pick;
                do {
                    pick = Util.randomInt(0, categories[category][1] - 1);
                } while (usedWords[pick] == 1);
                usedWords[pick] = 1;
                words[word] = texts[categories[category][0] + pick];
            }
            if (wordStyles[word][1] == 0) {
                wordStyles[word][1] = 4096;
            }
            // Large words of 15 or more characters fall back to the normal style 4096.
            if (wordStyles[word][1] == 20480 && words[word].length() >= 15) {
                wordStyles[word][1] = 4096;
            }
            // This draws at 0,0 while textLayoutDone is false. textWidth, read next, comes from
            // this call.
            drawString(words[word], 0, 0, wordStyles[word][1], 0);
            if (wordSettings[level][2] == 1) {
                // x is random or centred, and stays within 20 to 340 - textWidth, the same margins
                // drawWordGame bounces between.
                wordPositions[word][0] = Util.randomInt(20, 340 - textWidth);
            } else {
                wordPositions[word][0] = 180 - textWidth / 2;
            }
            if (word == 0) {
                wordPositions[word][1] = Layout.wordTop;
            } else if (wordCount <= 3) {
                wordPositions[word][1] = Layout.wordTop + word * Layout.wordSpacingSmall;
            } else if (wordCount <= 5) {
                wordPositions[word][1] = Layout.wordTop + word * Layout.wordSpacingMedium;
            } else if (wordStyles[word][1] == 4096) {
                wordPositions[word][1] = wordPositions[word - 1][1] + Layout.lineStep;
            } else {
                wordPositions[word][1] = wordPositions[word - 1][1] + Layout.largeLineHeight + 12;
            }
            // && binds tighter than ||, so from level 75 every word moves at 1 or 2 pixels either
            // way. Below level 75, a word moves only when the setting is on and the coin falls,
            // and then at 0 or 2.
            if (wordSettings[level][3] > 0 && Util.randomInt(0, 100) < 50 || level >= 75) {
                if (level < 75) {
                    wordPositions[word][2] = 2 * Util.randomInt(0, 1) * (Util.randomInt(0, 100) < 50 ? -1 : 1);
                } else {
                    wordPositions[word][2] = Util.randomInt(1, 2) * (Util.randomInt(0, 100) < 50 ? -1 : 1);
                }
            }
        }
        textLayoutDone = true;
        selectedIndex = initialCursor(wordCount);
        gameTimer = 0L;
        revealCounter = 0;
        for (int word = 0; word < words.length; word++) {
            // Each zone spans the full width, from 15 above the word to 10 below the tallest line.
            // Its id is the word index.
            addTouchZone(0, wordPositions[word][1] - 15, 360, Layout.largeLineHeight + 25, word, false);
        }
    }

    private static void updateWordGame() {
        if (pendingInit) {
            resetLevel();
            clearTouchZones();
            addTouchZone(0, 585, 70, 55, 201, false);
            setupWords();
            pendingInit = false;
        }
        if (isTimeUp()) {
            setState(12);
        }
        if (touchZonesDirty) {
            for (int word = 0; word < words.length; word++) {
                addTouchZone(0, wordPositions[word][1] - 15, 360, Layout.largeLineHeight + 25, word, false);
            }
        }
        updateClock();
        // Ids below 201 are word zones. Zone 201 never selects or answers.
        if (touchEvent != null && touchEvent.id < 201) {
            selectedIndex = touchEvent.id;
        }
        // words appear one by one before input is accepted
        if (revealCounter < words.length << 1) {
            revealCounter++;
            return;
        }
        if (isKeyPressed(130)) {
            selectedIndex = (selectedIndex + words.length - 1) % words.length;
            return;
        }
        if (isKeyPressed(8200)) {
            selectedIndex = (selectedIndex + 1) % words.length;
            return;
        }
        // The touch is cleared so the same tap is not read again.
        if (isKeyReleased(1040) || touchEvent != null && touchEvent.id != 201) {
            touchEvent = null;
            touchHeld = false;
            if (selectedIndex == oddIndex) {
                result = 1;
            } else {
                result = -1;
            }
            setState(11);
        }
    }

    private static void drawWordGame() {
        drawBackground();
        drawHeader(-1, -1);
        drawClock();
        if (contentVisible) {
            drawTitle(texts[537], Layout.titleY, false);
            // The loop stops at the first word not yet revealed.
            for (int word = 0; word < words.length && revealCounter >= word << 1; word++) {
                if (word == selectedIndex) {
                    int height = Layout.lineHeight;
                    if (wordStyles[word][1] == 20480) {
                        height = Layout.largeLineHeight;
                    }
                    if (result == 0) {
                        // While unanswered, the highlight grows by pulseSize, split above and
                        // below the line.
                        fillTranslucent(highlightPixels, 0, wordPositions[word][1] - 1 - pulseSize / 2, 360, height + 2 + pulseSize);
                    } else {
                        fillTranslucent(highlightPixels, 0, wordPositions[word][1] - 1, 360, height + 2);
                    }
                    if (result == 0) {
                        drawString(words[word], wordPositions[word][0], wordPositions[word][1], wordStyles[word][1] | wordStyles[word][0], 0);
                    } else if (result == -1) {
                        drawString(words[word], wordPositions[word][0], wordPositions[word][1], wordStyles[word][1] | 9, 0);
                    } else {
                        drawString(words[word], wordPositions[word][0], wordPositions[word][1], wordStyles[word][1] | 8, 0);
                    }
                } else {
                    drawString(words[word], wordPositions[word][0], wordPositions[word][1], wordStyles[word][1] | wordStyles[word][0], 0);
                }
                // moving words bounce between the screen margins
                wordPositions[word][0] += wordPositions[word][2];
                // Position changes in the draw pass, so speed is counted per drawn frame.
                if (wordPositions[word][0] < 20) {
                    wordPositions[word][0] = 20;
                    wordPositions[word][2] = -wordPositions[word][2];
                }
                if (wordPositions[word][0] > 340 - textWidth) {
                    wordPositions[word][0] = 340 - textWidth;
                    wordPositions[word][2] = -wordPositions[word][2];
                }
            }
            if (result == -1) {
                fillTranslucent(highlightPixels, 0, Layout.answerY - Layout.answerOffset, 360, Layout.answerHeight);
                drawString(new StringBuffer().append(texts[524]).append("^").append(words[oddIndex]).toString(), 180, Layout.answerY, 4120, 0);
            }
            if (frameCount % 3L == 0L) {
                // Every third frame, pulseSize moves by 2, running from 0 to 8 and back. It must
                // start even and within that range, or it never reverses.
                if ((pulseSize += pulseStep << 1) == 8) {
                    pulseStep = -1;
                }
                if (pulseSize == 0) {
                    pulseStep = 1;
                }
            }
        }
    }

    private static void initScrambleGame() {
        // The row holds the lowest and highest group index, a letter setting doubled for
        // addLetter, and the choice count, which must not exceed the group's size.
        groupIndex = Util.randomInt(scrambleSettings[level][0], scrambleSettings[level][1]);
        wordChoices = new int[scrambleSettings[level][3]];
        int[] used = new int[wordGroups[groupIndex][1]];
        for (int choice = 0; choice < wordChoices.length; choice++) {
            int pick;
            do {
                pick = Util.randomInt(0, used.length - 1);
            } while (used[pick] == 1);
            used[pick] = 1;
            wordChoices[choice] = pick;
        }
        // One random choice is the answer, and its text supplies the letters.
        answerIndex = Util.randomInt(0, wordChoices.length - 1);
        char[] letters = new char[texts[wordGroups[groupIndex][0] + wordChoices[answerIndex]].length()];
        texts[wordGroups[groupIndex][0] + wordChoices[answerIndex]].getChars(0, texts[wordGroups[groupIndex][0] + wordChoices[answerIndex]].length(), letters, 0);
        letterGroup = new LetterGroup(11, letters.length, 0);
        // shuffled positions for the letters
        int[] order = new int[letters.length];
        int[] taken = new int[letters.length];
        // This builds a random permutation of 0 to length - 1, so each letter gets a distinct
        // slot.
        for (int letter = 0; letter < order.length; letter++) {
            int pick;
            do {
                pick = Util.randomInt(0, letters.length - 1);
            } while (taken[pick] == 1);
            order[letter] = pick;
            taken[pick] = 1;
        }
        for (int letter = 0; letter < letters.length; letter++) {
            letterGroup.addLetter(letters[letter], scrambleSettings[level][2] << 1, order[letter], letters.length);
        }
        selectedIndex = initialCursor(wordChoices.length);
        gameTimer = 0L;
        pickedLetter = -1;
    }
}
