import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

/**
 * 游戏主画布类
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener
{
    /** 图形上下文对象 */
    static Graphics graphics = null;
    public static GloftBRC3 display;
    private static long frameStartTime;
    /** 帧时间差（毫秒） */
    public static long frameDelta;
    private static boolean gameOverFlag;
    private static long blinkTime;
    private static String statusText = "";
    private static int[] buffer;
    private static int bufferSize = 262144;
    /** 当前选中索引 */
    private static int selectedIndex;
    private static long timeLimit;
    /** 当前关卡 */
    public static int level;
    public static int phase;
    public static int result;
    private static long phaseStartTime;
    private static int cursorFrame;
    public static int currentItem;
    public static int boardRows2;
    public static int[] valueTable;
    private static boolean active;
    private static boolean needsReload;
    private static boolean stateFlag;
    private static int stateCounter;
    private static int stateValue;
    public static int[][] board;
    public static int[][] grid;
    private static int[] lineCounts;
    public static int cursorY3;
    public static int clipX2;
    private static int comboLevel;
    private static int[] comboValues;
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
    private static int colCount;
    public static int charIndex;
    private static int[] slotValues;
    private static GameObject[] gameObjects;
    private static int objectCount;
    private static int objectIndex;
    private static int objectLimit;
    private static int[][] levelTable;
    private static byte[] dataBlock;
    private static int[] carIndexes;
    private static int difficulty2;
    private static int[] currentTable;
    private static int[] nextTable;
    private static int optionA;
    private static int optionB;
    private static int selectedIndex3;
    private static boolean isWaiting;
    private static boolean progressFlag;
    private static int iconOffset2;
    private static String currentText;
    /** 网格单元格（5x4 显示区域） */
    private static int[][] gridCells;
    /** 网格状态（9x7，[0] 为步序号，[1] 为方向编码） */
    private static int[][][] gridState;
    /** 路线步数 */
    private static int maxRow;
    private static int rowDelay;
    /** 每步显示间隔 */
    private static int stepInterval;
    /** 当前步 */
    private static int currentRow;
    /** 每步信息：x、y、方向、动画、帧 */
    private static int[][] rowInfo;
    private static int pathX;
    private static int pathY;
    private static int minX;
    private static int minY;
    private static int maxX;
    private static int maxY;
    /** 菜单布局 */
    private static int[][] menuLayout;
    private static boolean blinkVisible;
    /** 选项数组 */
    private static int[][] options;
    /** 选项标签 */
    private static int[] optionLabels;
    private static boolean autoScroll;
    private static int frameCounter2;
    private static int clipX;
    private static int clipY;
    private static int clipW;
    private static int clipH2;
    /** 像素缓冲区 */
    public static int[] pixelBuffer;
    /** 精灵数组 */
    public static Sprite[] sprites;
    private static int animOffset2;
    private static int[] levelProgress;
    private static long[] animTimes2;
    private static int timeIndex;
    private static int textWidth2;
    public static String[] strings;
    public static boolean dirty;
    private static byte[] saveData;
    private static int labelOffset;
    private static int[] listB;
    private static int cameraOffset;
    private static boolean actionPending;
    private static boolean needsLayout2;
    private static PendingEvent pendingEvent;
    private static boolean exitRequested2;

    /**
     * 生成路线记忆小游戏的随机路线
     */
    private static void initPathGame()
    {
        gridCells = new int[5][4];
        // Tiers set path length (maxRow), how many steps stay visible at once (rowDelay) and the
        // ms between steps. Example: level 0 gives 4 steps at 600 ms, level 11 gives 380 ms, and
        // level 21 gives 5 steps, 4 visible, 365 ms.
        if (level < 12)
        {
            maxRow = 4;
            rowDelay = 4 - level / 12;
            stepInterval = 600 - 20 * level;
        }
        else if (level < 37)
        {
            maxRow = 5;
            if (level > 29)
            {
                rowDelay = 3;
                stepInterval = 260;
            }
            else
            {
                rowDelay = maxRow - (level - 12) / 9;
                stepInterval = 500 - 15 * (level - 12);
            }
        }
        else if (level < 53)
        {
            maxRow = 6;
            rowDelay = 6 - (level - 37) / 6;
            stepInterval = 500 - 10 * (level - 37);
        }
        else if (level < 69)
        {
            maxRow = 7;
            rowDelay = 7 - (level - 53) / 4;
            stepInterval = 400 - 10 * (level - 53);
        }
        else if (level < 84)
        {
            maxRow = 8;
            rowDelay = 8 - (level - 69) / 3;
            stepInterval = 300 - 5 * (level - 69);
        }
        else
        {
            // Example: level 84 keeps all 9 steps visible, and every two levels after that hide
            // one more, so level 90 keeps 6.
            maxRow = 9;
            rowDelay = 9 - (level - 84) / 2;
            stepInterval = 200;
        }
        // Row 0 holds the start, and rows 1..maxRow hold the steps in order.
        rowInfo = new int[maxRow + 1][5];
        gridState = new int[9][7][2];
        minX = 0;
        minY = 0;
        maxX = 0;
        maxY = 0;
        // The walk starts at the centre of the 9x7 scratch grid, so even 9 steps in one direction
        // stay inside it. Only the 5x4 window limits bound the shape.
        pathX = 4;
        maxX = 4;
        minX = 4;
        pathY = 3;
        maxY = 3;
        minY = 3;
        // 100 标记起点
        gridState[pathX][pathY][0] = 100;
        for (int i = 0; i < maxRow; i++)
        {
            int step = i + 1;
            // 方向偏移：左、上、右、下
            int[] dirs = {-1, 0, 0, -1, 1, 0, 0, 1};
            int dir;
            int nextX;
            int nextY;
            // 随机选取方向，直到落在 5x4 范围内的空格
            do
            {
                dir = ScaleUtil.randomInt(0, 3);
                nextX = pathX + dirs[dir << 1];
                nextY = pathY + dirs[(dir << 1) + 1];
            } while (nextX >= 9 || nextY >= 7 || nextX < 0 || nextY < 0 || nextX - minX > 4 || nextY - minY > 3 || maxX - nextX > 4 || maxY - nextY > 3
                    || gridState[nextX][nextY][0] > 0);
            if (minX > nextX)
            {
                minX = nextX;
            }
            if (minY > nextY)
            {
                minY = nextY;
            }
            if (nextX > maxX)
            {
                maxX = nextX;
            }
            if (nextY > maxY)
            {
                maxY = nextY;
            }
            // 方向编码：2 左、3 上、4 右、5 下
            int dirCode = dir + 2;
            pathX = nextX;
            pathY = nextY;
            gridState[pathX][pathY][0] = step;
            gridState[pathX][pathY][1] = dirCode;
        }
        for (int i = 0; i < 5; i++)
        {
            for (int j = 0; j < 4; j++)
            {
                // Copy the 5x4 window from the corner of the visited box. Cells off the path stay
                // 0.
                gridCells[i][j] = gridState[minX + i][minY + j][0];
                if (gridCells[i][j] > 0)
                {
                    if (gridCells[i][j] == 100)
                    {
                        rowInfo[0][0] = i;
                        rowInfo[0][1] = j;
                        rowInfo[0][2] = 1;
                        // The start uses animation 12 with direction code 1. It loops and is never
                        // hidden.
                        rowInfo[0][3] = 12;
                    }
                    else
                    {
                        int dirCode = gridState[minX + i][minY + j][1];
                        rowInfo[gridCells[i][j]][0] = i;
                        rowInfo[gridCells[i][j]][1] = j;
                        rowInfo[gridCells[i][j]][2] = dirCode;
                        // Animations come in groups of three per direction: 3k idle, 3k+1 appear,
                        // 3k+2 vanish. Example: right (code 4) starts at 1 + 2*3 = 7, idles at 6
                        // and vanishes via 8.
                        rowInfo[gridCells[i][j]][3] = 1 + (dirCode - 2) * 3;
                    }
                }
            }
        }
        // Debug dump of the route, one line per grid row, with S marking the start.
        for (int j = 0; j < 4; j++)
        {
            for (int i = 0; i < 5; i++)
            {
                if (gridCells[i][j] == 100)
                {
                    System.out.print("S");
                }
                else
                {
                    System.out.print("" + gridCells[i][j]);
                }
            }
            System.out.println();
        }
        currentRow = 0;
        timeLimit = 0L;
        phase = 0;
    }

    /**
     * 更新路线记忆小游戏
     */
    private static void updatePathGame()
    {
        if (needsLayout2)
        {
            initMenuButtons2();
        }
        if (needsReload)
        {
            prepareMiniGame();
            initPathGame();
            initMenuButtons2();
            needsReload = false;
        }
        if (checkPauseKey())
        {
            queueState(12);
        }
        switch (phase)
        {
            case 0:
                // 逐步演示路线
                if ((timeLimit += frameDelta) > 1000L && currentRow == 0)
                {
                    currentRow = 1;
                }
                if (currentRow > 0 && timeLimit > 1000 + currentRow * stepInterval && currentRow < rowInfo.length - 1)
                {
                    currentRow++;
                }
                // Once more than rowDelay steps are out, the step rowDelay behind is switched to
                // its vanish animation from frame 0, so only rowDelay steps stay on screen. A step
                // already at -1 is left hidden.
                if (currentRow > rowDelay && rowInfo[currentRow - rowDelay][3] >= 0)
                {
                    int anim = rowInfo[currentRow - rowDelay][3] / 3;
                    rowInfo[currentRow - rowDelay][3] = anim * 3 + 2;
                    rowInfo[currentRow - rowDelay][4] = 0;
                }
                // The demo ends only when the last step has settled into idle and its frame
                // counter, which drawBoard2 advances, has reached 4. Then every step is reset to
                // its appear animation and hidden again until the player enters it.
                if (currentRow == rowInfo.length - 1 && rowInfo[currentRow][3] % 3 == 0 && rowInfo[currentRow][4] == 4)
                {
                    phase = 1;
                    for (int i = 1; i < rowInfo.length; i++)
                    {
                        rowInfo[i][3] = 1 + (rowInfo[i][2] - 2) * 3;
                        rowInfo[i][4] = 0;
                    }
                    currentRow = 0;
                    phaseStartTime = 0L;
                }
                // Touches on the direction buttons during the demo are dropped so they cannot
                // count as input once phase 1 begins. Only button 201 survives.
                if (pendingEvent != null && pendingEvent.x != 201)
                {
                    pendingEvent = null;
                    return;
                }
                break;
            case 1:
            {
                // 玩家按顺序输入方向
                pollTouchInput();
                int dirCode = -1;
                // Button ids below 201 are the direction codes themselves. A key checked below
                // wins over a touch in the same frame.
                if (pendingEvent != null && pendingEvent.x < 201)
                {
                    dirCode = pendingEvent.x;
                    pendingEvent = null;
                }
                if (checkKeyPressed(8200))
                {
                    dirCode = 5;
                }
                if (checkKeyPressed(516))
                {
                    dirCode = 2;
                }
                if (checkKeyPressed(130))
                {
                    dirCode = 3;
                }
                if (checkKeyPressed(2049))
                {
                    dirCode = 4;
                }
                if (dirCode > 0)
                {
                    // rowInfo[currentRow + 1] is the next expected step, and one wrong direction
                    // ends the game as a loss.
                    if (rowInfo[currentRow + 1][2] != dirCode)
                    {
                        result = -1;
                        queueState(11);
                        return;
                    }
                    // That was the final step. currentRow is still raised so the step gets drawn.
                    if (currentRow == rowInfo.length - 2)
                    {
                        result = 1;
                        queueState(11);
                    }
                    currentRow++;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * 绘制路线记忆小游戏
     */
    private static void drawBoard2()
    {

        drawLevelBanner();
        if (active)
        {
            if (result == 0)
            {
                // draw frame
                sprites[45].draw(graphics, 0, 180, 100, 0);
                sprites[45].draw(graphics, 1, 340, 220, 0);
                sprites[45].draw(graphics, 2, 180, 350, 0);
                sprites[45].draw(graphics, 3, 20, 220, 0);

                for (int i = 0; i < 5; i++)
                    for (int j = 0; j < 4; j++)
                    {
                        sprites[37].draw(graphics, 0, ScreenLayout.buttonXPositions[0][i], ScreenLayout.buttonXPositions[1][j], 0);
                        int z;
                        if (gridCells[i][j] == 100)
                        {
                            z = sprites[37].frameAt(rowInfo[0][3], rowInfo[0][4]);
                            sprites[37].draw(graphics, rowInfo[0][3], z, ScreenLayout.buttonXPositions[0][i], ScreenLayout.buttonXPositions[1][j], Sprite.x[0]);

                            rowInfo[0][4] = (rowInfo[0][4] + 1) % sprites[37].frameCount(rowInfo[0][3]);
                        }
                        else if (gridCells[i][j] > 0 && gridCells[i][j] <= currentRow)
                        {
                            int key = gridCells[i][j];
                            if (rowInfo[key][3] < 0)
                            {
                                continue;
                            }
                            z = sprites[37].frameAt(rowInfo[key][3], rowInfo[key][4]);
                            sprites[37].draw(graphics, rowInfo[key][3], z, ScreenLayout.buttonXPositions[0][i], ScreenLayout.buttonXPositions[1][j], Sprite.x[0]);
                            if (rowInfo[key][3] % 3 == 1 && rowInfo[key][4] == sprites[37].frameCount(rowInfo[key][3]) - 1)
                            { // goto idle
                                rowInfo[key][3]--;
                                rowInfo[key][4] = 0;
                            }
                            else if (rowInfo[key][3] % 3 == 2 && rowInfo[key][4] == sprites[37].frameCount(rowInfo[key][3]) - 1)
                            {
                                rowInfo[key][3] = -1;
                            }
                            else
                            {
                                rowInfo[key][4] = (rowInfo[key][4] + 1) % sprites[37].frameCount(rowInfo[key][3]);
                            }
                        }
                    }
            }

            switch (phase)
            {

                case 0:
                    drawMessageBox(strings[554], 390, false);
                    break;
                case 1:
                    drawMessageBox(strings[555], 390, false);
                    break;
                default:
                    break;
            }
            // draw solution
            if (result != 0)
            {
                for (int i = 0; i < 5; i++)
                    for (int j = 0; j < 4; j++)
                    {
                        sprites[37].draw(graphics, 0, ScreenLayout.buttonXPositions[0][i], ScreenLayout.buttonXPositions[1][j], 0);
                        int z;
                        if (gridCells[i][j] == 100)
                        {
                            z = sprites[37].frameAt(rowInfo[0][3], rowInfo[0][4]);
                            sprites[37].draw(graphics, rowInfo[0][3], z, ScreenLayout.buttonXPositions[0][i], ScreenLayout.buttonXPositions[1][j], Sprite.x[0]);

                            rowInfo[0][4] = (rowInfo[0][4] + 1) % sprites[37].frameCount(rowInfo[0][3]);
                        }
                        else if (gridCells[i][j] > 0)
                        {
                            // The solution shows every step in its idle animation at frame 0.
                            int key = 0 + ((gridState[minX + i][minY + j][1] - 2) * 3);

                            sprites[37].draw(graphics, key, 0, ScreenLayout.buttonXPositions[0][i], ScreenLayout.buttonXPositions[1][j], Sprite.x[0]);
                        }
                    }
            }
        }

        drawTextBox();
        drawTimerHud(-1, -1);
    }

    /**
     * 初始化方向按钮
     */
    private static void initMenuButtons2()
    {
        // Button ids 2..5 equal the direction codes (3 top, 5 bottom, 2 left, 4 right), so a touch
        // yields the code directly.
        addButton(120, 52, 120, 75, 3, false);

        addButton(120, 315, 120, 75, 5, false);

        addButton(0, 165, 60, 120, 2, false);

        addButton(300, 165, 60, 120, 4, false);

        needsLayout2 = false;
        actionPending = false;
        addButton(0, 585, 70, 55, 201, false);
    }

    /**
     * 检查进度达到
     */
    private static void checkProgressReached()
    {
        // Progress is a percentage. At 100 the next table becomes current and state 3 is
        // requested.
        if (levelProgress[timeIndex] >= 100)
        {
            currentTable = nextTable;
            progressFlag = true;
            isWaiting = true;
            requestState(3);
        }
    }

    /**
     * 绘制进度文本
     */
    private static void drawProgressText()
    {
        int k;

        clearScreen(0);
        if ((k = levelProgress[timeIndex]) <= 50)
        {
            // Each half fades alpha from 0 to 127. k 50 gives 50*255/100 = 127, and k 100 gives
            // the same in the second half.
            sprites[68].alpha = Math.min((k * 255) / 100, 255);
            layoutText(strings[413], 180, 245, 20496, 330);
            return;
        }
        sprites[68].alpha = Math.min(((k - 50) * 255) / 100, 255);

        measureTextWidth(strings[414], 180, 305, 20496, 0);
    }

    /**
     * 更新菜单列表
     */
    private static void updateMenuList()
    {
        int k;
        if (needsLayout2)
            initOptionButtons();

        copyLevelTable(menuLayout, listB);

        handleNavigation();

        // The panel text is string 415 plus the selection.
        k = 415 + selectedIndex;

        showPanel(k, 0, 0);

        // Reset every entry's highlight, then mark the first entry on first display or the touched
        // entry otherwise.
        for (int i = 0; i < menuLayout.length; i++)
        {
            menuLayout[i][8] = 0;
            menuLayout[i][11] = 4112;
        }
        if (blinkVisible)
        {
            blinkVisible = false;
            menuLayout[0][8] = 9;
            menuLayout[0][11] = 4119;
        }

        else if (pendingEvent != null)
        {
            // pendingEvent.x indexes menuLayout directly, so button ids must stay within its
            // length.
            menuLayout[pendingEvent.x][8] = 9;
            menuLayout[pendingEvent.x][11] = 4119;
        }

        if (checkKeyPressed(263184) || (actionPending && pendingEvent != null))
        {

            actionPending = false;
            // Id 0 goes to state 49, and id 1 replaces this screen with state 2.
            if (pendingEvent.x == 0)
            {
                pendingEvent = null;
                queueState(49);
                return;
            }
            if (pendingEvent.x == 1)
            {
                pendingEvent = null;
                labelOffset = -10;
                requestReplace(2);
            }
        }
    }

    /**
     * 初始化选项按钮
     */
    private static void initOptionButtons()
    {
        addButton(80, 100, 210, 45, 0, false);
        addButton(80, 180, 210, 45, 1, false);
        needsLayout2 = false;
        actionPending = false;
    }

    /**
     * 开始随机选择
     */
    private static void startRandomSelect()
    {

        if (checkKeyPressed(263184))
        {
            if (phase == 0)
            {
                // Phase 1 shows optionA and phase 2 shows optionB. The next confirm press requests
                // state 58.
                phase = (ScaleUtil.random(0, 100) > 50) ? 1 : 2;
                int id = optionA;
                if (phase == 2)
                {
                    id = optionB;
                }
                showPanelText(id, 0, 0, 30, 60, 210, 240, 0, 8);
            }
            else
            {
                requestState(58);
            }
        }
    }

    /**
     * 构建学分文本
     */
    private static void buildCreditsText()
    {
        currentText = null;
        String str = "";
        // Strings 399..405 are joined with "^^" between them but not after the last. Only 399 has
        // its "[V]" replaced by the MIDlet-Version property.
        for (int i = 399; i <= 405; i++)
        {
            String tempStr = null;
            if (i == 399)
            {
                String tempVersion = ((MIDlet) display).getAppProperty("MIDlet-Version");
                tempStr = str.concat(replaceSubstring(strings[i], "[V]", tempVersion));
                str = tempStr;
            }
            else
                str = str.concat(strings[i]);
            if (i != 405)
                str = str.concat("^^");
        }
        setupTextBox(str, 15, 90, 338, 520, 16, -1);

        clearButtons();
        addButton(290, 585, 70, 55, 202, false);

        // Button 203 covers the whole area left of and above the back button 202.
        addButton(0, 0, 290, 585, 203, false);
        exitRequested2 = false;
        actionPending = false;
    }

    /**
     * 更新结束屏幕
     */
    private static void updateEndScreen()
    {
        if (checkKeyPressed(131072) || actionPending)
        {
            actionPending = false;
            exitRequested2 = false;
            clearButtons();
            requestPop();
        }
        if (exitRequested2)
            frameDelta <<= 2;
        clearDirty();
    }

    /**
     * 初始化结果画面
     */
    private static void initResultScreen()
    {
        drawExpression(0);
        drawHeader(true, 42, 0);
        drawInfoText(0, 0);
        drawOptionLabels(-1, 408);
    }

    private static void clearSprites()
    {
        int tempi;
        for (int i = 0; i < sprites.length; i++)
        {
            tempi = i;
            // Sprites 1, 47, 52 and 88 survive, and every other slot is released.
            if ((i == 47) || (i == 88) || (i == 52) || (i == 1))
                continue;
            sprites[tempi] = null;
        }
        stopPlayer(1);
    }

    private static int pollKeyCode()
    {
        int keyCode = 0;
        // The first matching key wins, in this order. 0 means nothing was pressed.
        if (checkKeyPressed(131072))
        {
            keyCode = 26;
        }
        else if (checkKeyPressed(263184))
        {
            keyCode = 25;
        }
        else if (checkKeyPressed(130))
        {
            keyCode = 21;
        }
        else if (checkKeyPressed(8200))
        {
            keyCode = 32;
        }
        else if (checkKeyPressed(516))
        {
            keyCode = 23;
        }
        else if (checkKeyPressed(2049))
        {
            keyCode = 24;
        }
        return keyCode;
    }

    private static void checkKeyMenu()
    {
        int keyCode = pollKeyCode();

        if (KeyInput.check(keyCode))
        {
            cursorFrame = 2;
            requestState(0);
        }
    }

    private static void updateHelpMenu()
    {
        if (needsLayout2)
        {
            addButton(290, 585, 70, 55, 202, false);

            addButton(20, 30, 145, 75, 205, false);

            addButton(180, 30, 135, 75, 206, false);

            needsLayout2 = false;
            actionPending = false;
        }

        if (checkKeyPressed(131072) || (actionPending && (pendingEvent != null && pendingEvent.x == 202)))
        {
            actionPending = false;
            pendingEvent = null;
            clearButtons();
            actionPending = false;
            requestPop();

        }
        updateTabs();
    }

    private static void drawTimeResult()
    {
        int len1;
        drawExpression(0);
        drawHeader(true, 1434, 0);

        // Every five entries share one heading string.
        measureTextWidth(strings[63 + selectedIndex3 / 5], 180, ScreenLayout.panelWidth, 4112 + iconOffset2, 0);
        // textWidth2 is read right after each measure call, so the two arrows sit outside the
        // wider of the two lines.
        len1 = textWidth2;
        int index = lookupStat(selectedIndex3);
        measureTextWidth(strings[index + 0], 180, ScreenLayout.itemHeight, 20496 + iconOffset2, 0);
        len1 = Math.max(len1, textWidth2);
        drawBar(58, 2, blinkTime, 180 - len1 / 2 - ScreenLayout.cursorStep, ScreenLayout.cellSpacing);
        drawBar(58, 3, blinkTime, 180 + len1 / 2 + ScreenLayout.cursorStep, ScreenLayout.cellSpacing);
        int offset = 0;
        // Quadratic ease: posX = t*t*180/90000, so t 150 gives 45 and t 300 gives 180. Phase 0
        // slides the columns apart by posX, and phase 3 uses 180 - posX.
        int posX = (int) (animTimes2[0] * animTimes2[0] * 180L / 90000L);
        if (phase == 0)
            offset = posX;
        if (phase == 3)
            offset = 180 - posX;

        for (int i = 0; i < 3; i++)
        {
            int h = 165 + i * 45;
            measureTextWidth(strings[i + 49], 90 - offset, h, 4096, 0);
            // Three bytes per entry: selectedIndex3 2 reads saveData 410..412, each an offset into
            // strings from 1470.
            byte value = saveData[404 + selectedIndex3 * 3 + i];
            measureTextWidth(strings[value + 1470], offset + 240, h, 4097, 0);
        }
        drawSlidingPanel();
        drawOptionLabels(-1, 408);
    }

    private static void pollKeyAction()
    {
        KeyInput.check(pollKeyCode());
    }

    private static void initOptions()
    {
        copyLevelTable(options, optionLabels);
        handleInput2();
        frameCounter2 = 0;
        for (int i = 0; i < 5; i++)
        {
            addButton(105, 116 + i * 67, 190, 65, i, false);
        }
        addButton(290, 585, 70, 55, 202, false);

        blinkVisible = true;
        pendingEvent = null;
    }

    /**
     * Any exception while drawing is swallowed, so the rest of this frame is not drawn.
     */
    private static void renderSafe()
    {
        try
        {
            drawExpression(0);
            copyLevelTable(options, optionLabels);
            drawRouteSprites();
            // frameCounter2 wraps at 20000.
            frameCounter2 = ++frameCounter2 % 20000;
            drawHeader(true, 1506, 0);
            if (autoScroll)
            {
                drawOptionLabels(-1, -1);
            }
            else
            {
                drawOptionLabels(-1, 408);
            }
        }
        catch (Exception e)
        {
            // 绘制出错时跳过本帧
        }
    }

    private static void updateOptionMenu()
    {

        copyLevelTable(options, optionLabels);

        if (needsLayout2)
        {
            System.out.println("On_Menu_Option_Init....................................");
            for (int i = 0; i < 5; i++)
            {
                addButton(105, 116 + i * 67, 190, 65, i, false);
            }
            addButton(290, 585, 70, 55, 202, false);

            needsLayout2 = false;
            actionPending = false;
            blinkVisible = true;
        }


        // Ids 0..4 are the option buttons, so the back button 202 is excluded.
        if (pendingEvent != null && pendingEvent.x < 201 && pendingEvent.x < 5)
        {
            // The sound plays on a change of selection, or on any touch while the first-entry
            // highlight is still shown.
            if (selectedIndex != pendingEvent.x || (blinkVisible))
            {
                playSoundIfEnabled(18);
            }
            selectedIndex = pendingEvent.x;
        }


        if (actionPending && pendingEvent != null && pendingEvent.x < 201 && pendingEvent.x < 5)
        {
            System.out.println("563452434794567362 if (isEnter");
            actionPending = false;
            pendingEvent = null;

            // In autoScroll mode, byte 691 is set to 1 along with the chosen index in 692 before
            // saving. Otherwise only 692 is written.
            if (autoScroll)
            {
                requestState(66);
                cameraOffset = -300;
                autoScroll = false;
                {

                    animOffset2 = selectedIndex;
                    loadNextResource();
                    {
                        saveData[691] = 1;
                        saveData[692] = (byte) animOffset2;
                        saveProgress(true);
                    }
                }
            }
            else
            {
                animOffset2 = selectedIndex;

                saveData[692] = (byte) animOffset2;
                saveProgress(true);

                loadNextResource();
            }
            return;
        }


        if (checkKeyPressed(263184))
        {
            if (autoScroll)
            {
                requestState(66);
                cameraOffset = -300;
                autoScroll = false;
                {

                    animOffset2 = selectedIndex;
                    loadNextResource();
                    {
                        saveData[691] = 1;
                        saveData[692] = (byte) animOffset2;
                        saveProgress(true);
                    }
                }
            }
            else
            {
                animOffset2 = selectedIndex;

                saveData[692] = (byte) animOffset2;
                saveProgress(true);

                loadNextResource();
            }
            return;
        }
        else
        {
            handleNavigation();


            for (int i = 0; i < options.length; i++)
            {
                // Dim every option, then highlight the selected one. Its text style changes only
                // when its column 2 is non-zero.
                options[i][8] = 7;
                options[i][11] = 4119;
            }
            options[selectedIndex][8] = 0;
            if (options[selectedIndex][2] != 0)
                options[selectedIndex][11] = 4112;

            // Back pops the screen only outside autoScroll mode.
            if (!autoScroll)
            {
                if (checkKeyPressed(131072))
                {
                    requestPop();
                }
            }

        }
    }

    /**
     * 根据系统区域设置判断语言，未知语言返回 -1
     */
    private static int detectLanguage()
    {
        try
        {
            String locale;
            // A missing locale falls back to 0. The checks are substring matches taken in order,
            // so a locale containing "EN" counts as English before any other code is tried. 4 is
            // returned only for "IT", and -1 otherwise.
            if ((locale = System.getProperty("microedition.locale")) == null)
            {
                return 0;
            }
            String upper;
            if ((upper = locale.toUpperCase()).indexOf("EN") >= 0)
            {
                return 0;
            }
            if (upper.indexOf("FR") >= 0)
            {
                return 1;
            }
            if (upper.indexOf("DE") >= 0)
            {
                return 2;
            }
            if (upper.indexOf("ES") >= 0)
            {
                return 3;
            }
            if (upper.indexOf("IT") < 0)
            {
                return -1;
            }
            return 4;
        }
        catch (Exception e)
        {
            return -1;
        }
    }

    /**
     * 用黑色清屏
     */
    private static void clearScreen(int unused)
    {
        // Fills the fixed 360x640 screen.
        fillRectColor(graphics, 0, 0, 360, 640, 0);
    }

    private static void resetClip()
    {
        graphics.setClip(0, 0, 360, 640);
    }

    /**
     * 用 ARGB 图像分块填充矩形（支持半透明颜色）
     */
    private static void drawTiledImage(Graphics g, int x, int y, int w, int h, int color)
    {
        if (w != 0 && h != 0)
        {
            // pixelBuffer is reused for every strip. rows is how many full rows of width w fit,
            // and the pixels are filled once because every strip has the same colour. Example: a
            // 10000-int buffer with w 360 gives 27 rows, so h 640 draws 23 strips plus a 19-row
            // rest.
            int rows = pixelBuffer.length / w;
            int chunks = h / rows;
            int rest = h % rows;
            // When the whole area fits in one strip, chunks is 0 and only w*h pixels are filled
            // for the rest image.
            int count = chunks == 0 ? w * h : w * rows;
            for (int i = 0; i < count; i++)
            {
                pixelBuffer[i] = color;
            }
            for (int i = 0; i < chunks; i++)
            {
                g.drawImage(Image.createRGBImage(pixelBuffer, w, rows, true), x, y, 0);
                y += rows;
            }
            if (rest > 0)
            {
                g.drawImage(Image.createRGBImage(pixelBuffer, w, rest, true), x, y, 0);
            }
        }
    }

    public static void fillRectColor(Graphics g, int x, int y, int w, int h, int color)
    {
        g.setColor(color);
        g.fillRect(x, y, w, h);
    }

    private static void drawRectColor(Graphics g, int x, int y, int w, int h, int color)
    {
        g.setColor(color);
        // MIDP drawRect covers width+1 by height+1 pixels, so w-1 and h-1 make the outline exactly
        // w by h.
        g.drawRect(x, y, w - 1, h - 1);
    }

    /**
     * 非屏幕图形上下文总是返回 true，否则判断矩形是否与裁剪区域相交
     */
    public static boolean isInClip(Graphics g, int x, int y, int w, int h)
    {
        // Drawing into any other Graphics is never culled. The clip test applies only to the
        // screen context.
        if (graphics != g)
        {
            return true;
        }
        return ScaleUtil.intersects(x, y, x + w, y + h, clipX, clipY, clipX + clipW, clipY + clipH2);
    }

    private static void drawSprite(int id, int frame, int x, int y)
    {
        if (sprites[id] != null)
        {
            sprites[id].draw(graphics, frame, x, y, Sprite.x[0]);
        }
    }

    /**
     * 按时间绘制精灵动画
     */
    public static void drawBar(int id, int anim, long time, int x, int y)
    {
        if (sprites[id] != null)
        {
            // time is used directly as a frame counter, wrapping modulo the animation's frame
            // count.
            int frameIndex = (int) (time % sprites[id].frameCount(anim));
            int frame = sprites[id].frameAt(anim, frameIndex);
            sprites[id].draw(graphics, anim, frame, x, y, Sprite.x[0]);
        }
    }
}
