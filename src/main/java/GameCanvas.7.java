import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;

// Display class of the application: draws the sprites and texts of the current screen.
public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    static Graphics graphics = null;
    public static GloftBRC3 midlet;
    private static long frameStartTime;
    public static long frameDelta;
    private static long lastFrameTime;
    private static long tickCount;
    private static int[] storedValues;
    private static int baseY = 140;
    private static boolean optionFlag = false;
    private static boolean[] buttonPressed = new boolean[3];
    private static boolean firstFrame = true;
    private static long storedTime;
    private static int storedCount;
    public static int phase;
    public static int result;
    public static SpriteGroup spriteGroup;
    public static SpriteGroup pause;
    private static int loadingStage;
    private static int[][] mainMenuAltRects;
    private static boolean firstGroupSelected;
    private static int currentLevel;
    private static int lastCase;
    private static int messageTimer;
    private static String header;
    private static int auxIndex;
    private static int auxCount;
    private static boolean cursorBlink;
    private static int cursorX3;
    private static int[] auxValues;
    private static int auxOffset;
    public static int currentIndex;
    private static int auxTimer;
    private static boolean auxFlag;
    public static int currentCount;
    public static int[] sharedValues;
    public static int[] sharedOffsets;
    private static int[] auxOffsets;
    private static Vector itemList;
    private static boolean overlayVisible;
    private static int delay;
    private static int auxState;
    private static boolean auxEnabled;
    private static int bestScore;
    private static int[][] pauseMenuRects;
    private static GameObject activeObject;
    private static int auxPosition;
    private static int auxLimit;
    public static int[][] sharedGrid;
    public static int sharedX;
    public static int sharedY;
    public static int sharedWidth;
    public static int sharedHeight;
    public static int[][] sharedTable;
    private static long auxStartTime;
    private static int bonusTimer;
    private static int auxStep;
    private static int auxSpeed;
    private static int[] auxFrames;
    private static int[] ringValues;
    private static int ringStart;
    private static int ringEnd;
    private static boolean highlight;
    private static int auxMode;
    private static int cursorX2;
    private static int auxPhase;
    private static int[] auxIds;
    public static int sharedState;
    private static int[] auxColors;
    private static boolean auxVisible;
    private static int auxWidth;
    private static int auxHeight;
    public static int[][] sharedMap;
    public static int dragStartY;
    private static GameObject[] gameObjects;
    private static int auxRow;
    private static int[] sequenceFrames;
    private static int sequenceIndex;
    private static int auxColumn;
    private static byte[] auxData;
    private static int auxLevel;
    private static int auxScore;
    private static int auxTotal;
    private static int levelUpFrame;
    private static int resultAnimation;
    private static boolean resultFinished;
    private static boolean levelUpSoundPlayed;
    private static boolean finishSoundPlayed;
    private static int[][] pieceShapes;
    private static int cursorTargetY;
    private static int frameY;
    private static int cellsLeft;
    private static int gridRows;
    public static int boardRows;
    public static int boardColumns;
    public static int cellSize;
    public static BoardCell[][] board;
    private static int levelsGate;
    public static int moveFromColumn;
    public static int moveFromRow;
    static int moveToColumn;
    static int moveToRow;
    static int moveStep;
    private static boolean showSecondMarker;
    private static int answerCount;
    private static int correctAnswer;
    private static boolean useOperators;
    private static int compareOp;
    private static int compareValue;
    private static int gameSpeed;
    private static int posX;
    private static int posY;
    private static int ballSpeed2;
    private static int ballX;
    private static int ballY;
    private static int ballDelay;
    private static int diagramFrame;
    private static int hintX;
    private static int currentNodeX;
    private static int hintOffset;
    private static int textIndex;
    private static int[] pageFramesA;
    private static int[] soundIds;
    private static int[] imageIds;
    private static int displayDay;
    private static int pendingDay;
    private static long timeLeft;
    private static int[][] gameMenuRects;
    private static int[][] overlayMenuRects;
    private static int page;
    private static int entryIndex;
    private static int pageEntry;
    private static int viewMode;
    private static int fontPalette;
    private static boolean dirtyPanel;
    private static int scrollDirection;
    private static int[] progressColors;
    private static int panelOffsetX;
    private static int panelOffsetY;
    private static int scrollAmount;
    private static int[][] themeColors;
    private static int textBoxX;
    private static int textBoxY;
    private static int textBoxWidth;
    private static int textBoxHeight;
    private static int linesPerPage;
    private static int lineCount;
    private static int lineScroll;
    private static String currentSubtitle;
    private static int gameMode;
    private static int answerMode;
    private static int helpMode;
    private static int expectedVal;
    private static int questionIndex;
    private static int[] answers;
    private static int cacheCount;
    private static int[][] extraMenuRects;
    public static int[] sharedIds;
    public static boolean sharedFlag;
    public static Sprite[] sprites;
    private static int loadProgress;
    private static int loadTotal;
    private static int[] panelTiles;
    private static int styleIndex;
    private static int gameType;
    private static int gameVariant;
    private static int theme;
    private static long resultStartTime;
    private static int topBar;
    private static boolean busy;
    public static int screenState;
    private static int activeState;
    /**
     * frameTimers[frameTimerIndex] is the animation time passed to most animated sprites on these
     * screens.
     */
    private static int[] frameTimers;
    private static long[] animTimes2;
    private static int frameTimerIndex;
    private static int lastTextWidth;
    private static int lineGap;
    public static String[] strings;
    private static boolean textVisible;
    private static boolean infoPageMode;
    public static boolean sharedActive;
    public static int sharedResult;
    private static int clipStart;
    private static int clipEnd;
    private static byte[] saveData;
    private static int[] pendingCells;
    private static int[] pendingRows;
    private static int pendingCount;
    private static int[][] mainMenuRects;
    private static int[] extraMenuIds;
    private static int[][] challengeMenuRects;
    private static int[][] modeMenuRects;
    private static int[][] themeMenuRects;
    private static int[][] levelMenuRects;
    private static int[][] variantMenuRects;
    private static int[][] helpMenuRects;
    private static int[][] optionsMenuRects;
    private static int[] mainMenuIds;
    private static int[] mainMenuAltIds;
    private static int[] gameMenuIds;
    private static int[] optionsMenuIds;
    private static int[] pauseMenuIds;
    private static int[] overlayMenuIds;
    private static int[] modeMenuIds;
    private static int[] themeMenuIds;
    private static int[] helpMenuIds;
    private static int[] levelMenuIds;
    private static int[] variantMenuIds;
    private static int[] challengeMenuIds;
    private static int cursorCol;
    private static int slideOffset;
    private static boolean needsLayout2;

    // Draws the screen that belongs to the current screen state.
    private static void paintScene2() {
        // Every case draws into the static graphics, which must be set before this runs. Positions
        // assume a 360 by 640 screen, matching the full-screen clips used below.
        switch (screenState) {
            case 0: {
                int palette = topBar;
                if (loadingStage == 4) {
                    drawHint(palette);
                    sprites[47].paintFrame(graphics, 0, 180, 320, 0);
                    drawInfoPanel();
                    fillRectColor(graphics, 118, 553, 124, 11, 0xFFFFFF);
                    drawRectOutline(graphics, 118, 553, 124, 11, 0xFFFFFF);
                    // Progress maps onto the 120-pixel bar, which sits inside a 2-pixel inset of
                    // the frame: 30 of 60 gives 60 pixels. loadTotal must be non-zero, and the bar
                    // stays inside the frame only while loadProgress is at most loadTotal.
                    int barWidth = loadProgress * 120 / loadTotal;
                    fillRectColor(graphics, 120, 555, barWidth, 7, progressColors[palette]);
                    break;
                }
                if (loadingStage == 2) {
                    drawHint(palette);
                    sprites[47].paintFrame(graphics, 0, 180, 320, 0);
                    drawAnimSprite(88, 0, tickCount, 180, 270);
                    drawText(replaceSubstring(strings[1502], "[V]", "" + averageScore()), 180, 180,
                            0x1010 | topBar, 0);
                    if (buttonPressed[0]) {
                        // The rank icon is placed just left of the centred score text.
                        // lastTextWidth is read right after the drawText above, so the two calls
                        // must stay in this order.
                        drawLayer(53, getRank(), 180 - lastTextWidth / 2 - 1, 180);
                    }
                    lastCase = 31;
                    int panelMode = 1;
                    drawPanel(true, 0, 0);
                    fillRectColor(graphics, 118, 553, 124, 11, 0xFFFFFF);
                    drawRectOutline(graphics, 118, 553, 124, 11, 0xFFFFFF);
                    // This uses the same mapping as the other loading stage: the bar width is
                    // loadProgress * 120 / loadTotal, inside the 124 by 11 frame.
                    int barWidth = loadProgress * 120 / loadTotal;
                    fillRectColor(graphics, 120, 555, barWidth, 7, progressColors[palette]);
                    break;
                }
                clearPanel(0);
                // Any loading stage other than 2 and 4 shows only the animation.
                drawAnimSprite(2, 1, frameTimers[frameTimerIndex], 180, 320);
                return;
            }
            case 1:
                clearPanel(0);
                drawAnimSprite(2, 1, frameTimers[frameTimerIndex], 0, 0);
                return;
            case 2: {
                drawHint(0);
                int panelMode = 1;
                drawPanel(true, 0, 0);
                int frameSprite = 71 + styleIndex;
                // Both button groups are drawn. firstFrame is set to opposite values for each, so
                // exactly one group gets the selected look, chosen by firstGroupSelected.
                copyLevelTable(mainMenuRects, mainMenuIds);
                firstFrame = firstGroupSelected;
                drawRouteSprites();
                copyLevelTable(mainMenuAltRects, mainMenuAltIds);
                firstFrame = !firstGroupSelected;
                drawRouteSprites();
                drawHeader(true, 35, 0);
                drawLayer(frameSprite, 0, 180, 34);
                drawLayer(57, 22, 250 + slideOffset, 190);
                int highscore = averageScore();
                if (isLocked()) {
                    drawText("?", 250 + slideOffset, 190, 4112, 0);
                } else {
                    // Each ten points move the frame one step above 23, capped at 28. A score of
                    // 37 gives frame 26, and anything from 50 up gives 28.
                    drawLayer(57, 23 + Math.min(highscore / 10, 5), 250 + slideOffset, 190);
                    drawText(replaceSubstring(strings[1502], "[V]", "" + highscore), 250 + slideOffset, 190, 4112,
                            0);
                }
                drawOptionLabels(-1, 43);
                return;
            }
            case 3: {
                int frameSprite = 71 + styleIndex;
                sprites[20].paintFrame(graphics, 0, 180, 520, 0);
                sprites[19].paintFrame(graphics, 0, 180, 320, 0);
                drawLayer(frameSprite, 1, 180, 560);
                // blinking prompt
                if (tickCount % 10L < 5L) {
                    drawText(strings[406], 180, 585, 16, 0);
                }
                return;
            }
            case 4:
                drawHint(theme);
                copyLevelTable(themeMenuRects, themeMenuIds);
                drawRouteSprites();
                drawHeader(true, 63 + theme, theme);
                // The palette stays set on the sprite, which is why every menu that draws sprite
                // 51 sets its own palette first.
                sprites[51].setPalette(theme);
                drawLayer(51, 0, 300, 120);
                drawLayer(49, 7 + theme, 300, 84);
                drawSlidingPanel();
                drawOptionLabels(-1, 408);
                return;
            case 5:
                drawHint(0);
                copyLevelTable(optionsMenuRects, optionsMenuIds);
                drawRouteSprites();
                drawHeader(true, 38, 0);
                drawSlidingPanel();
                drawOptionLabels(-1, 408);
                return;
            case 6: {
                int iColor = theme;
                boolean secondType = gameType == 2;
                boolean thirdType = gameType == 3;
                // Game types 2 and 3 override the theme colour with the fixed palettes 5 and 6,
                // and the header and level name use that colour too.
                if (secondType) {
                    iColor = 5;
                }
                if (thirdType) {
                    iColor = 6;
                }
                drawHint(iColor);
                copyLevelTable(levelMenuRects, levelMenuIds);
                drawRouteSprites();
                drawHeader(true, 73, iColor);
                drawText(strings[0 + currentLevel], 356 - slideOffset, 60, 0x5020 | iColor, 0);
                drawSlidingPanel();
                drawOptionLabels(-1, 408);
                return;
            }
            case 7:
                drawStatus();
                return;
            case 8:
                drawBoard();
                return;
            case 9:
                drawEquation();
                return;
            case 10: {
                drawBoardBorder();
                drawAnimSprite(15, delay, frameTimers[frameTimerIndex], 180, 260);
                int messageIndex = currentLevel + 465;
                // && binds tighter than ||, so this means type 2, or type 1 with variant 1.
                boolean variantTutorial = gameType == 2 || gameType == 1 && gameVariant == 1;
                if (variantTutorial) {
                    messageIndex = tutorialIndex(5, currentLevel) + 495;
                }
                // The box height is the measured text height plus 30 pixels of padding.
                int tutoMsgHeight = measureTextHeight(strings[messageIndex], 4112, 342) + 30;
                int yAxis2 = 350;
                boolean basicTuto = gameType == 2 || gameVariant == 1;
                boolean spotTuto = gameType == 3 || gameVariant == 2;
                int tutoBgColor;
                // The first matching test wins, so variant 1 takes the first colour even when
                // gameType is 3.
                if (basicTuto) {
                    tutoBgColor = 9729003;
                } else if (spotTuto) {
                    tutoBgColor = 7267821;
                } else {
                    tutoBgColor = themeColors[theme][0];
                }
                // The box starts at y 350. A black line then a white line above it, and a white
                // line then a black line below it, form a two-pixel edge that follows the box
                // height.
                graphics.setColor(tutoBgColor);
                graphics.fillRect(0, 350, 360, tutoMsgHeight);
                graphics.setColor(0);
                graphics.drawLine(0, 348, 360, 348);
                graphics.drawLine(0, tutoMsgHeight + 351, 360, tutoMsgHeight + 351);
                graphics.setColor(0xFFFFFF);
                graphics.drawLine(0, 349, 360, 349);
                graphics.drawLine(0, tutoMsgHeight + 350, 360, tutoMsgHeight + 350);
                layoutText("|" + topBar + strings[messageIndex], 180, 365, 4112, 342);
                return;
            }
            case 11:
                drawBoardBorder();
                drawRoundEnd();
                return;
            case 12: {
                drawLevelNumber();
                int spriteIndex = 10 + styleIndex;
                sprites[spriteIndex].setPalette(topBar);
                if (gameType == 1 && !isLocked()) {
                    drawLevelBanner();
                    if (frameTimers[frameTimerIndex] < 40) {
                        // While the timer is under 40, resultStartTime is reset on every frame.
                        // The 3800 ms waits below therefore count from the first frame past the
                        // animation.
                        drawAnimSprite(spriteIndex, 1, frameTimers[frameTimerIndex], 180, 310);
                        resultStartTime = System.currentTimeMillis();
                        break;
                    }
                    if (frameTimers[frameTimerIndex] >= 40) {
                        graphics.setClip(0, 100, 360, 6);
                        graphics.setClip(0, 0, 360, 640);
                        drawScorePanel(false, 162, topBar);
                        if (System.currentTimeMillis() - resultStartTime >= 3800L) {
                            // The flag makes the level-up sound play once, not on every frame
                            // after the delay.
                            if (!levelUpSoundPlayed) {
                                playSoundIfEnabled(22);
                                levelUpSoundPlayed = true;
                            }
                            sprites[56].paintFrame(graphics, levelUpFrame, 145, 404, 0);
                        }
                        // The finish sound waits until the level-up sound has started and no music
                        // is playing. finishSoundPlayed limits it to a single start, and
                        // resultFinished is raised at the same moment.
                        if (!isMusicPlaying() && levelUpSoundPlayed && !finishSoundPlayed) {
                            finishSoundPlayed = true;
                            if (levelUpFrame > 1) {
                                int lastFrame = levelUpFrame;
                            }
                            playSoundIfEnabled(36);
                            timeLeft = 3L;
                            resultFinished = true;
                        }
                        // The prompt blinks only after the 3800 ms delay has passed.
                        if (tickCount % 10L < 5L && System.currentTimeMillis() - resultStartTime >= 3800L) {
                            drawText(strings[406], 180, 580, 0x1010 | topBar, 0);
                            break;
                        }
                    }
                } else {
                    drawLevelBanner();
                    drawAnimSprite(spriteIndex, 0, frameTimers[frameTimerIndex], 180, 320);
                }
                return;
            }
            case 13:
                drawLevelBanner();
                copyLevelTable(pauseMenuRects, pauseMenuIds);
                drawRouteSprites();
                drawOptionLabels(-1, -1);
                return;
            case 14:
                drawLevelBanner();
                updateCountdown();
                if (result == -1) {
                    drawText("|9" + strings[1416] + (countBelowTarget() + 1), 180, 275, 4112, 0);
                }
                drawTimerHud(-1, -1);
                drawSelectionLabel();
                return;
            case 15:
                nextRound();
                return;
            case 16:
                drawLevelBanner();
                drawTimerHud(-1, -1);
                drawSelectionLabel();
                if (overlayVisible) {
                    spriteGroup.paint();
                    if (phase == 2) {
                        showMessage(strings[514], 90, false);
                    }
                }
                if (phase < 0) {
                    formatText(strings[512], strings[513], 1, 90, 44, 0 + bonusTimer, false, 40, 20, 10, true);
                    cursorCol = 150;
                    cursorX3 = 367;
                    if (result == -1) {
                        drawText(strings[524] + messageTimer, 180, 270, 4121, 0);
                    }
                }
                return;
            case 17:
                drawMenuButtons();
                return;
            case 18:
                drawLevelBanner();
                drawSelectionLabel();
                drawTimerHud(-1, -1);
                // bestScore is set while painting, so it is written on every frame while
                // activeState is 11.
                if (activeState == 11) {
                    bestScore = 50;
                }
                if (spriteGroup != null) {
                    spriteGroup.paint();
                }
                if ((gameType == 2 || gameType == 1 && gameVariant == 1) && pause != null && overlayVisible) {
                    pause.paint();
                }
                if (activeState == 11 && result == -1) {
                    drawText(strings[505] + " " + messageTimer, 180, 310, 4112, 0);
                }
                if (overlayVisible && activeState != 11) {
                    header = "";
                    sprites[27].setPalette(0);
                    formatText(strings[516], strings[517], topBar, 290, 27, 0, true, 46, 21, 16, false);
                    cursorBlink = false;
                    drawStatus();
                }
                return;
            case 19:
                drawSequence();
                return;
            case 20:
                drawPaneHud();
                return;
            case 21:
                drawLevelBanner();
                drawTimerHud(-1, -1);
                drawSelectionLabel();
                if (overlayVisible) {
                    pause.paint();
                    switch (phase) {
                        case 2:
                            spriteGroup.paint();
                            showMessage(strings[509], 90, false);
                            return;
                        case 3:
                            // The frame offset grows by two per unit of dragStartY: 3 gives 18.
                            formatText(strings[519], strings[520], 2, 90, 46, 12 + (dragStartY << 1), false, 40, 20,
                                    10, true);
                            return;
                        case 4:
                            formatText(strings[519], strings[520], 2, 90, 46, 12 + (dragStartY << 1), false, 40, 20,
                                    10, true);
                            drawRoundEnd();
                            break;
                        default:
                            break;
                    }
                }
                return;
            case 22:
                drawLevelBanner();
                if (result == -1) {
                    spriteGroup.setFrame(sequenceFrames[sequenceIndex]);
                }
                drawTimerHud(-1, -1);
                drawSelectionLabel();
                if (overlayVisible) {
                    spriteGroup.paint();
                    // The label slides right with animTimes2[1]: 0 keeps it at 180, 300 moves it
                    // to 307 and 600 to 435.
                    int dispRight = 180 + (int) (animTimes2[1] * 255L / 600L);
                    showMessage("", 75, false);
                    if (phase == 0 || phase == 2) {
                        drawText(strings[521], dispRight, 88, 4113, 0);
                    }
                    if (phase == 1 || phase == 3) {
                        drawText(strings[522], dispRight, 88, 4113, 0);
                    }
                }
                return;
            case 23:
                drawDigitEntry();
                return;
            case 24:
                drawCategoryList();
                return;
            case 25: {
                sprites[47].setPalette(topBar);
                sprites[47].paintFrame(graphics, 0, 180, 320, 0);
                drawHeader(false, 74, topBar);
                drawScorePanel(false, 0, topBar);
                System.currentTimeMillis();
                int animation = resultAnimation;
                if (System.currentTimeMillis() - resultStartTime >= 3800L) {
                    // After the delay, timeLeft grows by one per paint, and Math.min holds the
                    // last frame of the animation. The animation therefore plays once and then
                    // stays still.
                    drawAnimSprite(52, animation, Math.min(timeLeft, sprites[52].getFrameCount(resultAnimation) - 1),
                            360 + panelOffsetX, 640);
                    timeLeft += 1L;
                } else {
                    drawAnimSprite(52, animation, 0L, 360 + panelOffsetX, 640);
                }
                // From 4200 ms on, the prompt blinks on timeLeft instead of tickCount. timeLeft
                // only advances after 3800 ms.
                if (System.currentTimeMillis() - resultStartTime >= 4200L) {
                    redrawPanel(0);
                    if (timeLeft % 10L < 5L) {
                        drawText(strings[406], 180, 557, 4112 + topBar, 0);
                    }
                }
                if (System.currentTimeMillis() - resultStartTime >= 3800L) {
                    // The flag makes the level-up sound play once, not on every frame after the
                    // delay.
                    if (!levelUpSoundPlayed) {
                        playSoundIfEnabled(22);
                        levelUpSoundPlayed = true;
                    }
                    sprites[56].paintFrame(graphics, levelUpFrame, 145, 219, 0);
                }
                // The finish sound starts once, after the level-up sound and only when no music is
                // playing. It also marks the result as finished.
                if (!isMusicPlaying() && levelUpSoundPlayed && !finishSoundPlayed) {
                    finishSoundPlayed = true;
                    if (levelUpFrame > 1) {
                        int lastFrame = levelUpFrame;
                    }
                    playSoundIfEnabled(36);
                    timeLeft = 3L;
                    resultFinished = true;
                }
                return;
            }
            case 26:
                sprites[40].setPalette(6);
                drawLayer(40, 0, 180, 320);
                if (overlayVisible) {
                    // The spinning look needs phase 3 or a result of 1, with frameY resting at
                    // 180.
                    boolean racing = (phase == 3 || result == 1) && frameY == 180;
                    int[] array = pieceShapes[0];
                    int pieceX = cursorTargetY;
                    boolean spin = racing;
                    int pieceSize = 149;
                    int pieceY = 207;
                    int xAxis = pieceX;
                    int[] sameArray = array;
                    drawMesh(array, xAxis, 207, 149, true, spin, false);
                    drawLayer(66, 1, xAxis, 207);
                    drawLayer(66, 0, xAxis, 207);
                    showMessage(strings[530], 357, false);
                    drawRotorRing(cursorX2 - 60, 90, ringStart);
                    // highlight is on only around the ring draw and is cleared right after, so
                    // later drawing is not affected.
                    highlight = activeState == 11 || phase == 3;
                    drawRingSimple(44, ringValues, ringStart, ringEnd, 90, cursorX2 - 60, 45, 14);
                    highlight = false;
                    if (phase == 2 || activeState == 11) {
                        int secondX = frameY;
                        if (activeState == 11) {
                            // activeState 11 pins the second shape at the centre instead of its
                            // moving position.
                            secondX = 180;
                        }
                        // Adding the length before the modulo keeps the index non-negative when
                        // ringEnd is below ringStart, as long as the gap is less than one length.
                        // With 4 shapes, start 3 and end 1 give (1 - 3 + 4) % 4 = 2.
                        drawMesh(pieceShapes[(ringEnd - ringStart + pieceShapes.length) % pieceShapes.length], secondX,
                                207, 149, false, false, false);
                    }
                    if (phase == 3) {
                        drawMesh(pieceShapes[0], frameY, 207, 149, false, false, false);
                    }
                }
                drawSelectionLabel();
                drawTimerHud(-1, -1);
                return;
            case 27:
                drawResult();
                return;
            case 28:
                drawLevelBanner();
                if (overlayVisible) {
                    // The arrows move 24 pixels each way per step of cellsLeft around y 262. Two
                    // steps place them at 184 and 340.
                    int pixelsMoved = cellsLeft * 48;
                    drawArrowButton(180, 232 - pixelsMoved / 2, false, 0);
                    drawArrowButton(180, 292 + pixelsMoved / 2, true, gridRows);
                    drawAnimSprite(45, 1, frameTimers[frameTimerIndex], 180, 262);
                    showMessage(strings[532], 442, false);
                    drawRing(67, ringValues, true, 0, ringEnd, 58, cursorX2, -24, -24, 45, 17);
                }
                drawSelectionLabel();
                drawTimerHud(-1, -1);
                return;
            case 29:
                drawTriangles();
                return;
            case 30:
                render();
                return;
            case 31:
                return;
            case 32:
                drawLevelBanner();
                if (overlayVisible) {
                    sprites[45].paintFrame(graphics, 0, 180, 160, 0);
                    sprites[45].paintFrame(graphics, 1, 340, 350, 0);
                    sprites[45].paintFrame(graphics, 2, 180, 510, 0);
                    sprites[45].paintFrame(graphics, 3, 20, 350, 0);
                    paintBoard(graphics);
                    drawText(strings[1429] + " " + levelsGate, 180, 546, 18, 0);
                    advancePath();
                    int boardWidth = boardColumns * cellSize;
                    int boardHeight = boardRows * cellSize;
                    // Subtraction runs before the shift, so this centres the board horizontally: 6
                    // columns of 40 pixels give (360 - 240) / 2 = 60.
                    int boardLeft = 360 - boardWidth >> 1;
                    // The board is centred vertically and then moved down 18 pixels: 5 rows of 40
                    // give (640 - 200) / 2 + 18 = 238.
                    int boardTop = (640 - boardHeight >> 1) + 18;
                    int targetX = moveToColumn * cellSize;
                    int targetY = moveToRow * cellSize;
                    int startX = moveFromColumn * cellSize;
                    int startY = moveFromRow * cellSize;
                    // moveStep runs from 0 at the start cell to 4 at the target cell. Multiplying
                    // before dividing keeps the quarter steps: start 0, target 80 and step 2 give
                    // 40.
                    int moveX = startX + (targetX - startX) * moveStep / 4;
                    int moveY = startY + (targetY - startY) * moveStep / 4;
                    // There is one frame per board size from 5 upward, capped at 11. A 7 by 6
                    // board uses frame 2, and every size above 16 shares frame 11.
                    int markerFrame = 0 + Math.max(boardColumns, boardRows) - 5;
                    if (markerFrame > 11) {
                        markerFrame = 11;
                    }
                    drawAnimSprite(22, markerFrame, frameTimers[frameTimerIndex], boardLeft + moveX + cellSize / 2,
                            boardTop + moveY + cellSize / 2);
                    if (showSecondMarker) {
                        // This uses the same size rule on the second frame range, from 24 up to a
                        // cap of 33.
                        int secondFrame = 24 + Math.max(boardColumns, boardRows) - 5;
                        if (secondFrame > 33) {
                            secondFrame = 33;
                        }
                        drawAnimSprite(22, secondFrame, frameTimers[frameTimerIndex], boardLeft + moveX + cellSize / 2,
                                boardTop + moveY + cellSize / 2);
                    }
                    spriteGroup.paint();
                    showMessage(strings[535], 45, false);
                }
                drawSelectionLabel();
                drawTimerHud(-1, -1);
                return;
            case 33:
                drawLevelBanner();
                if (overlayVisible) {
                    showMessage(strings[536], 315, false);
                    drawSliderPanel();
                    drawGroup(cursorX2, 90, ringStart);
                    highlight = activeState == 11;
                    drawRingSimple(44, ringValues, ringStart, ringEnd, 90, cursorX2, 23, 0);
                    highlight = false;
                }
                drawSelectionLabel();
                drawTimerHud(-1, -1);
                return;
            case 34:
                drawWordList();
                return;
            case 35:
                drawMenu();
                return;
            case 36:
                drawLevelBanner();
                if (overlayVisible) {
                    boolean answerTime = drawExpression(false);
                    if (answerTime) {
                        // compareOp 0 shows the exact answer. -1 shows a less-than, and any other
                        // value a greater-than, against compareValue.
                        String solution = "=" + correctAnswer;
                        if (compareOp != 0) {
                            solution = (compareOp == -1 ? "<" : ">") + compareValue;
                        }
                        drawText(solution, 180 + gameSpeed, 327, 20499, 0);
                    }
                    if (phase == 2 && result == -1) {
                        drawExpression(true);
                    }
                    showMessage(strings[539], 75, false);
                    // With operators in use the ring is drawn 10 pixels higher.
                    drawRing(24, ringValues, true, ringStart, ringEnd, 75, cursorX2, 0, useOperators ? -10 : 0, 45,
                            6);
                }
                drawSelectionLabel();
                drawTimerHud(-1, -1);
                if (answerCount > 0 && phase == 1) {
                    drawOptionLabels(-1, 6);
                }
                return;
            case 37:
                drawLevelBanner();
                drawTimerHud(-1, -1);
                drawSelectionLabel();
                if (overlayVisible) {
                    showMessage(strings[540], 90, false);
                    drawOutlineG(posX, posY + 45, ballSpeed2);
                    graphics.setColor(5727989);
                    drawOutlineP(ballX, ballY + 45, ballDelay);
                }
                return;
            case 38:
                drawLevelBanner();
                if (overlayVisible) {
                    drawTabs();
                    showMessage(strings[541], 57, false);
                    highlight = activeState == 11;
                    drawRing(25, ringValues, true, ringStart, ringEnd, hintX, cursorX2, 0, 0, 25, 7);
                    highlight = false;
                    drawLayer(25, 20 + diagramFrame, currentNodeX, 156 + hintOffset);
                }
                drawSelectionLabel();
                drawTimerHud(-1, -1);
                return;
            case 39:
                drawRowButtons();
                return;
            case 40: {
                int palette = topBar;
                if (!busy) {
                    palette = 0;
                    drawHint(0);
                } else {
                    drawLevelBanner();
                }
                layoutText(strings[textIndex], 180, 150, 0x5010 | palette, 330);
                drawMenuList(180, 300, palette);
                return;
            }
            case 41:
                drawHint(0);
                copyLevelTable(modeMenuRects, modeMenuIds);
                drawRouteSprites();
                if (gameType == 1) {
                    drawHeader(true, 37, 0);
                } else {
                    drawHeader(true, 72, 0);
                }
                // topBar is reset to 0 here, so later screens that read it get palette 0 after
                // this menu.
                topBar = 0;
                drawSlidingPanel();
                drawOptionLabels(-1, 408);
                return;
            case 42:
                drawHint(5);
                copyLevelTable(variantMenuRects, variantMenuIds);
                drawRouteSprites();
                sprites[51].setPalette(5);
                drawLayer(51, 0, 300, 120);
                drawLayer(49, 12, 300, 84);
                drawHeader(true, 70, 5);
                drawSlidingPanel();
                drawOptionLabels(-1, 408);
                return;
            case 43:
                drawHint(6);
                copyLevelTable(challengeMenuRects, challengeMenuIds);
                drawRouteSprites();
                sprites[51].setPalette(6);
                drawLayer(51, 0, 300, 120);
                drawLayer(49, 13, 300, 84);
                drawHeader(true, 71, 6);
                drawSlidingPanel();
                drawOptionLabels(-1, 408);
                return;
            case 44:
                drawPieces2();
                return;
            case 45:
                sprites[47].setPalette(topBar);
                sprites[47].paintFrame(graphics, 0, 180, 320, 0);
                drawHeader(true, 39, 0);
                if (phase == 0) {
                    sprites[84].setAlpha(143);
                    sprites[87].setAlpha(143);
                    sprites[87].paintFrame(graphics, 2, 180, 195, 0);
                    drawText(strings[544], 180, 75, 4112, 0);
                    int scoreTarget = pendingDay;
                    // counts the displayed value up to the target between ticks 20 and 40
                    if (timeLeft <= 40L && timeLeft > 20L) {
                        // Each tick covers the fraction (timeLeft - 20) / 20 of the remaining gap.
                        // At tick 40 the fraction is 1, so displayDay lands on the target.
                        // Example: counting from 0 to 60, tick 30 gives 0 + 60 * 10 / 20 = 30.
                        displayDay = (int) (displayDay + (scoreTarget - displayDay) * (timeLeft - 20L) / 20L);
                        // The sound is requested on every tick of the count-up, not once.
                        playSoundIfEnabled(40);
                    }
                    drawText("" + displayDay, 180, 127, 16401, 0);
                    // Targets 30 to 60 map to palettes 1 to 4 by tens (30 gives 1, 60 gives 4),
                    // and 70 maps to 4 as well.
                    sprites[85].setPalette(scoreTarget == 70 ? 4 : scoreTarget / 10 - 2);
                    sprites[85].paintFrame(graphics, 0, 113, 180, 0);
                } else {
                    sprites[84].setAlpha(143);
                    sprites[87].setAlpha(143);
                    sprites[87].paintFrame(graphics, 3, 180, 335, 0);
                    sprites[84].setAlpha(255);
                    sprites[87].setAlpha(255);
                    sprites[87].paintFrame(graphics, 0, 180, 335, 0);
                    int scoreTarget = pendingDay;
                    if (timeLeft <= 40L && timeLeft > 20L) {
                        displayDay = (int) (displayDay + (scoreTarget - displayDay) * (timeLeft - 20L) / 20L);
                        playSoundIfEnabled(40);
                    }
                    if (displayDay <= 100) {
                        // The clip top rises 1.5 pixels per point, revealing frame 1 from the
                        // bottom: 0 gives 315 and 100 gives 165. Above 100 no clip is set here.
                        graphics.setClip(0, 315 - displayDay * 3 / 2, 360, 640);
                    }
                    sprites[87].paintFrame(graphics, 1, 180, 335, 0);
                    // This restores the full-screen clip so nothing drawn afterwards is cut off.
                    graphics.setClip(0, 0, 360, 640);
                    drawText(strings[545], 225, 105, 16, 0);
                    drawText(displayDay + "+", 225, 150, 16400, 0);
                    // There is one icon frame per 20 points, starting at frame 3: 0 to 19 use
                    // frame 3 and 100 uses frame 8.
                    sprites[84].paintFrame(graphics, 3 + displayDay / 20, 322, 178, 0);
                }
                drawAnimSprite(52, resultAnimation,
                        Math.min(frameTimers[frameTimerIndex], sprites[52].getFrameCount(resultAnimation) - 1),
                        360 + panelOffsetX, 640);
                redrawPanel(12);
                if (tickCount % 10L < 5L && timeLeft > 80L) {
                    drawText(strings[406], 180, 557, 4112, 0);
                }
                // Both sprites are left fully transparent after this screen. Each branch above
                // sets their alpha again before painting them.
                sprites[84].setAlpha(0);
                sprites[87].setAlpha(0);
                return;
            case 46:
                drawHint(0);
                copyLevelTable(helpMenuRects, helpMenuIds);
                drawRouteSprites();
                drawHeader(true, 39, 0);
                drawSlidingPanel();
                drawOptionLabels(-1, 408);
                return;
            case 47:
                drawHint(0);
                drawHeader(true, 82, 0);
                drawClock();
                drawLayer(69, saveData[403], 180, 320);
                drawText(strings[83], 180, 380, 16, 0);
                drawText(strings[237 + averageScore() / 5], 180, 410, 4113, 0);
                drawOptionLabels(-1, 408);
                return;
            case 48:
                drawTabs2();
                return;
            case 49:
                drawChart();
                return;
            case 50: {
                drawHint(0);
                copyLevelTable(gameMenuRects, gameMenuIds);
                drawRouteSprites();
                drawHeader(true, 32, 0);
                int panelMode = 1;
                drawPanel(true, 0, 0);
                drawOptionLabels(-1, 408);
                return;
            }
            case 51:
                drawLevelBanner();
                copyLevelTable(overlayMenuRects, overlayMenuIds);
                drawOptionLabels(-1, 408);
                drawRouteSprites();
                return;
            case 52: {
                if (viewMode == 0) {
                    drawHint(0);
                    drawHeader(false, 41, 0);
                } else {
                    drawLevelBanner();
                }
                // infoPageMode is on only while the page is drawn, and is cleared before the
                // option labels.
                infoPageMode = true;
                if (viewMode == 1) {
                    drawText(strings[41], 180, Layout.titleY, 4112 + fontPalette, 0);
                }
                // The tiled background runs from panelMargin above the page title down to
                // bottomMargin above the screen bottom.
                drawTiledRow(panelTiles, 0, Layout.pageTitleY - Layout.panelMargin, 360,
                        640 - Layout.bottomMargin - (Layout.pageTitleY - Layout.panelMargin));
                drawText(strings[63 + page], 180, Layout.pageTitleY, 4112 + fontPalette, 0);
                int titleWidth = lastTextWidth;
                drawText(strings[0 + entryIndex], 180, Layout.entryTitleY, 20496 + fontPalette, 0);
                // width of the larger of the two titles
                if (lastTextWidth > titleWidth) {
                    titleWidth = lastTextWidth;
                }
                if (viewMode == 0) {
                    // The arrows sit arrowGap outside the wider of the two titles on each side.
                    drawAnimSprite(58, 2, tickCount, 180 - titleWidth / 2 - Layout.arrowGap, Layout.arrowY);
                    drawAnimSprite(58, 3, tickCount, 180 + titleWidth / 2 + Layout.arrowGap, Layout.arrowY);
                }
                drawText(strings[46], Layout.textX, Layout.firstLabelY, 4096 + fontPalette, 0);
                layoutText(strings[334 + entryIndex], Layout.textX, Layout.firstTextY, 0 + fontPalette,
                        Layout.textWidth);
                drawText(strings[47], Layout.textX, Layout.secondLabelY, 4096 + fontPalette, 0);
                layoutText(strings[369 + entryIndex], Layout.textX, Layout.secondTextY, 0 + fontPalette,
                        Layout.textWidth);
                if (viewMode == 0) {
                    // There are five entries per page out of 35, so page 2, entry 3 shows 14/35.
                    drawText("" + (page * 5 + pageEntry + 1) + "/" + 35, 180, Layout.pageCounterY,
                            16 + fontPalette, 0);
                }
                infoPageMode = false;
                drawOptionLabels(-1, 408);
                return;
            }
            case 53: {
                int frameSprite = 71 + styleIndex;
                if (!dirtyPanel) {
                    drawHint(0);
                    drawLayer(frameSprite, 0, 180, 34);
                } else {
                    drawBoardBorder();
                }
                int innerWidth = textBoxWidth - 4;
                int innerHeight = textBoxHeight - 4;
                // The box shrinks linearly as scrollAmount grows from 0 to 150. A width of 300 at
                // scrollAmount 30 becomes 300 * 120 / 150 = 240, and at 150 the box vanishes.
                int scaledHeight = innerHeight * (150 - scrollAmount) / 150;
                int scaledWidth = innerWidth * (150 - scrollAmount) / 150;
                int halfHeight = scaledHeight >> 1;
                int halfWidth = scaledWidth >> 1;
                // The shrunken box stays centred on the centre of the text box.
                int centerX = textBoxWidth / 2 + textBoxX;
                int centerY = textBoxHeight / 2 + textBoxY;
                int left = centerX - halfWidth;
                int top = centerY - halfHeight;
                if (!dirtyPanel) {
                    drawPanel(true, panelOffsetX, panelOffsetY);
                }
                drawFramedPanel(left, top, scaledWidth, scaledHeight);
                if (scrollDirection == 1) {
                    int clipLeft = 0;
                    int clipTop = 0;
                    // Lines are 27 pixels apart. The clip shows one page of linesPerPage lines,
                    // plus 4 pixels above the box.
                    graphics.setClip(textBoxX, textBoxY - 4, textBoxWidth, linesPerPage * 27 + 4);
                    int scrollPixels = lineScroll * linesPerPage * 27;
                    clipStart = lineScroll * linesPerPage;
                    clipEnd = clipStart + linesPerPage - 1;
                    layoutText(currentSubtitle, textBoxX, textBoxY - scrollPixels, 0 | topBar, textBoxWidth);
                    // The line window must be reopened to all lines before anything else calls
                    // layoutText.
                    clipStart = 0;
                    clipEnd = Integer.MAX_VALUE;
                    resetClip();
                    int arrowX = textBoxX + textBoxWidth / 2;
                    // The up arrow shows unless on the first page, and the down arrow unless on
                    // the last. lineScroll runs from 0 to lineCount - 1.
                    if (lineScroll > 0) {
                        drawAnimSprite(58, 0, frameTimers[frameTimerIndex], arrowX, textBoxY - 2);
                    }
                    if (lineScroll < lineCount - 1) {
                        drawAnimSprite(58, 1, frameTimers[frameTimerIndex], arrowX, textBoxY + textBoxHeight + 2);
                    }
                }
                if (tickCount % 10L < 5L) {
                    drawText(strings[406], 180, 585, 16, 0);
                }
                return;
            }
            case 54:
                drawNameEntry();
                return;
            case 55:
                drawChoiceScreen();
                return;
            case 56:
                drawOptionsMenu();
                return;
            case 57: {
                drawHint(0);
                drawHeader(true, 36, 0);
                int panelMode = 1;
                drawPanel(true, 0, 0);
                drawSlidingPanel();
                drawLayer(41, 2, 315, 76);
                // needsLayout2 is a one-shot flag, so the button is added once per raised flag
                // rather than on every repaint.
                if (needsLayout2) {
                    addButton(290, 585, 70, 55, 202, false);
                    needsLayout2 = false;
                }
                if (gameMode == helpMode) {
                    // Answers are indexed from questionIndex - 125, so this reads the entry after
                    // the current one: questionIndex 125 reads answers[1]. The slot after the
                    // current one has to exist in answers.
                    boolean nextIsEmpty = answers[questionIndex - 125 + 1] == 0;
                    pageFramesA = nextIsEmpty ? imageIds : soundIds;
                    // The list slides left two pixels per step of scrollAmount: 0 gives x 115 and
                    // 10 gives 95.
                    int listX = 90 - (scrollAmount << 1) + 25;
                    drawMenuList(listX, 345, 0);
                }
                if (gameMode != helpMode && tickCount % 10L < 5L) {
                    layoutText(strings[406], 180, 585, 16, 180);
                }
                drawOptionLabels(-1, 408);
                return;
            }
            case 58: {
                drawHint(0);
                drawHeader(true, 36, 0);
                int panelMode = 1;
                drawPanel(true, 0, 0);
                drawSlidingPanel();
                if (gameMode == answerMode) {
                    // The buttons are cleared and the three new ones added only once per raised
                    // flag, not on every repaint.
                    if (needsLayout2) {
                        clearButtons();
                        addButton(220, 60, 60, 250, 2049, false);
                        addButton(10, 60, 60, 250, 516, false);
                        addButton(0, 585, 70, 55, 201, false);
                        needsLayout2 = false;
                    }
                    // The current answer sits at questionIndex - 125. A match picks animation 2
                    // and the first string of the pair; otherwise animation 3 and the second.
                    boolean correct = answers[questionIndex - 125] == expectedVal;
                    drawAnimSprite(4, correct ? 2 : 3, frameTimers[frameTimerIndex], 90, 435);
                    drawText(strings[correct ? 410 : 411], 90, 336, 4112, 0);
                    drawOptionLabels(407, -1);
                    break;
                }
                if (tickCount % 10L < 5L) {
                    drawText(strings[406], 125, 456, 4112, 0);
                }
                return;
            }
            case 59:
                drawHint(0);
                // The equality holds only on the paint where timeLeft is exactly 10.
                if (timeLeft == 10L) {
                    playSoundIfEnabled(35);
                }
                // Elements appear in stages as timeLeft passes 10, 20, 40 and 50. The prompt
                // appears only after 70.
                if (cacheCount == 0) {
                    drawHeader(true, 1500, 0);
                    if (timeLeft >= 50L) {
                        drawSlidingPanel();
                    }
                    if (timeLeft > 10L) {
                        drawText(strings[108], 180, 60, 20497, 0);
                    }
                    if (timeLeft > 20L) {
                        drawText(strings[109], 180, 97, 4112, 0);
                    }
                    if (timeLeft > 40L) {
                        // measure the lines first, then draw the box behind them and the lines on top
                        textVisible = false;
                        layoutText(strings[1425], 180, 135, 4112, 230);
                        // lineGap is read after each measuring pass, and the sum of both gives the
                        // height of the box behind the two lines.
                        int firstHeight = 0 + lineGap;
                        layoutText(strings[1426], 180, 165, 4112, 230);
                        int yLines = firstHeight + lineGap;
                        textVisible = true;
                        // The box starts 5 pixels above the first line and is 11 pixels taller
                        // than the measured text.
                        drawTiledRow(panelTiles, 0, 130, 360, yLines + 11);
                        layoutText(strings[1425], 180, 135, 4112, 230);
                        // The second line is placed one measured gap plus 5 pixels below the
                        // first.
                        layoutText(strings[1426], 180, 135 + lineGap + 5, 4112, 230);
                    }
                    if (timeLeft > 70L && tickCount % 10L < 5L) {
                        drawText(strings[406], 180, 556, 4112, 0);
                        break;
                    }
                } else {
                    drawHeader(true, 107, 0);
                    // The && terms bind first. The panel slides in from tick 50 for one pending
                    // entry and from tick 70 for two or more.
                    if (timeLeft >= 50L && pendingCount == 1 || timeLeft >= 70L && pendingCount > 1) {
                        drawSlidingPanel();
                    }
                    if (timeLeft > 10L) {
                        drawText(strings[108], 180, 60, 20497, 0);
                    }
                    if (timeLeft > 20L) {
                        drawText(strings[109], 180, 97, 4112, 0);
                    }
                    if (timeLeft > 40L) {
                        textVisible = false;
                        layoutText(strings[0 + pendingCells[0]] + " " + strings[111] + " "
                                + strings[63 + pendingRows[0]], 180, 135, 4112, 230);
                        int yLines = 0 + lineGap;
                        if (pendingCount > 1) {
                            layoutText(strings[0 + pendingCells[1]] + " " + strings[111] + " "
                                    + strings[63 + pendingRows[1]], 180, 165, 4112, 230);
                            yLines += lineGap;
                        }
                        // With a single line the box is 5 pixels shorter.
                        if (pendingCount == 1) {
                            yLines -= 5;
                        }
                        textVisible = true;
                        drawTiledRow(panelTiles, 0, 130, 360, yLines + 11);
                        layoutText(strings[0 + pendingCells[0]] + " " + strings[111] + " "
                                + strings[63 + pendingRows[0]], 180, 135, 4112, 230);
                    }
                    // The second entry is drawn from tick 60, after its box has already appeared
                    // at 40.
                    if (timeLeft > 60L && pendingCount > 1) {
                        layoutText(strings[0 + pendingCells[1]] + " " + strings[111] + " "
                                + strings[63 + pendingRows[1]], 180, 135 + lineGap + 5, 4112, 230);
                    }
                    // The prompt waits until everything has appeared: 70 ticks for one entry, 90
                    // for two.
                    if ((pendingCount == 1 && timeLeft > 70L || pendingCount > 1 && timeLeft > 90L)
                            && tickCount % 10L < 5L) {
                        drawText(strings[406], 180, 556, 4112, 0);
                    }
                }
                return;
            case 60: {
                sprites[47].setPalette(topBar);
                sprites[47].paintFrame(graphics, 0, 180, 320, 0);
                drawInfoPanel();
                String sKey = "|" + (0 + topBar);
                if (tickCount % 10L < 5L) {
                    drawText(sKey + strings[406], 180, 556, 4112, 0);
                }
                return;
            }
            case 61:
                sprites[47].setPalette(theme);
                sprites[47].paintFrame(graphics, 0, 180, 320, 0);
                drawColumns();
                if (tickCount % 10L < 5L) {
                    drawText(strings[406], 180, 556, 0x1010 | theme, 0);
                }
                return;
            case 62:
                drawLevelBanner();
                if (overlayVisible) {
                    drawTrack();
                    drawLayer(61, 15, 0, 510);
                    drawLayer(61, 16, 360, 510);
                    showMessage(strings[550], 75, false);
                }
                drawSelectionLabel();
                drawTimerHud(-1, -1);
                return;
            case 63:
                paintLevelMenu();
                return;
            case 64:
                paintGamePhase();
                return;
            case 65:
                drawBoard2();
                return;
            case 66:
                drawProgressText();
                return;
            case 67: {
                drawHint(0);
                copyLevelTable(extraMenuRects, extraMenuIds);
                drawHeader(true, 500, 0);
                drawRouteSprites();
                int panelMode = 1;
                drawPanel(true, 0, 0);
                drawSlidingPanel();
                return;
            }
            case 68:
                drawHint(0);
                drawHeader(true, 36, 0);
                drawIntro(true);
                drawSlidingPanel();
                if (tickCount % 10L < 5L) {
                    drawText(strings[406], 180, 585, 16, 0);
                }
                return;
            case 69:
                initResultScreen();
                return;
            case 70:
                OverlayScreen.paint(graphics);
                return;
            case 71:
                drawTimeResult();
                return;
            case 72:
                OverlayScreen.paint(graphics);
                return;
            case 73:
                renderSafe();
                // State 73 and any unknown state leave the switch the same way a return does.
                break;
            default:
                break;
        }
    }
}
