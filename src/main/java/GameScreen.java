/*
 * Holds the state and drawing code for a MIDP game canvas laid out for a 128 by 160 screen. Nearly
 * all state is static and shared: paintScreen reads currentState and draws that screen into the
 * static graphics field. Many screens follow the same order: reset or draw a backdrop, pass a
 * layout table and its value array to loadLevel, call renderLevel, draw a header row and popup
 * box, then set soft-key labels with moveSelection. Animation and blinking run off
 * channelTimes[currentSlot2], animTick2, animFrame and the wall clock compared against lastTick.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
  /**
   * Shared drawing target for every paint routine; paintScreen calls methods on it directly in
   * several states, so it must be set before paintScreen runs.
   */
  static Graphics graphics = null;
  private static long startTime;
  public static GloftBRC3 engine;
  private static long timer;
  private static boolean paused;
  private static long animTick2;

  private long lastLightUpdate = 0L;

  private long startTime2;

  private static int phase;

  /**
   * State 41 writes grid[0][10] and grid[1][10], so this table needs at least two rows of at least
   * eleven columns by the time that screen is painted.
   */
  private static int[][] grid;

  private static int boxWidth2 = 80;

  private static int baseY = 40;

  private static int fixedMinX = 2457;

  private static int fixedScale = 4096;

  /**
   * Computed once at class initialization as 4096 - 2457 = 1639; later changes to fixedMinX or
   * fixedScale do not update it.
   */
  private static int fixedRange = fixedScale - fixedMinX;

  private static int currentScreen;

  private static int selectedIndex;

  private static int[] layoutTable = {70, 16, 1, 1, 94, 18, 1, 1, 80, 14, 1, 1, 54, 36, 2, 1};

  private static boolean[] channelActive = new boolean[3];

  private static boolean active = true;

  /**
   * Added to x positions in states 2 and 50 and subtracted in state 6, so at the initial -60 the
   * state 2 icon sits at 77 - 60 = 17 while the state 6 title sits at 125 + 60 = 185.
   */
  private static int scrollOffset = -60;

  private static long countdown;

  private static int clockHour;

  private static int clockDay;

  private static int state;

  private static int clockPhase;

  private static long animTick;

  private static int frameCounter;

  private static int[][] levelRows;

  private static int[] levelSizes;

  private static int[][] enemyDefs;

  private static int[] enemyDefault;

  private static boolean activeMenu;

  private static int enabledCount;

  private static int[] colorPaletteTwo;

  private static int categoryIndex;

  private static int[][] boardSpriteDefs;

  private static int[] boardDefault;

  private static int[][] animFrames;

  private static int[] animDefault;

  private static int[] bannerPositions;

  private static int animOffset;

  private static int[][] buttonLayout;

  private static int[] buttonValues;

  private static int currentValue;

  private static String labelText;

  private static int cursor;

  private static int maxEntries;

  private static int enteredValue;

  private static boolean answered;

  private static int resultIndex;

  private static int cursorPos;

  private static int attempts;

  private static int[] frameValues;

  public static int[] highScores;

  private static int[][] bestScores;

  private static boolean showHints;

  private static int gaugeValue;

  private static int[][] buttonDefs;

  private static int[] buttonDefault;

  /**
   * State 14 reads its kind and limit fields, so it must be non-null whenever that state is
   * painted.
   */
  private static Sprite2 currentSlot;

  private static int cursorY2;

  private static int barWidth2;

  private static int barMax;

  private static int barIndex;

  private static int[] barValues;

  private static boolean flashing;

  public static Sprite[] sprites;

  public static int score;

  public static int bufferIndex;

  private static int commentIndex;

  /**
   * These three flags drive a one-shot step in states 12 and 25: endingAnimDone turns on once 3800
   * ms have passed, and endingEnded keeps the reset of animFrame to 3 from running more than once.
   */
  private static boolean endingStarted;

  private static boolean endingAnimDone;

  private static boolean endingEnded;

  private static int blockCount;

  private static int frameInStage;

  private static int ballX;

  private static int ballY;

  private static int paddleWidth;

  private static int badgeX;

  private static int badgeY;

  private static int badgeValue;

  private static int tagX;

  private static int tagWidth;

  private static int moveTimer;

  private static int nodeDistance;

  private static int menuChoice;

  private static int[] optionAView;

  private static int[] iconIds;

  private static int[] altIconIds;

  private static int[][] cardLayout;

  private static int[] cardValues2;

  private static int[][] chipDefs;

  private static int[] chipDefault;

  private static int displayedPercent;

  private static int accuracyPercent;

  private static int percentValue;

  private static int[][] choiceLayout;

  private static int[] choiceValues;

  /**
   * Frame counter for timed reveals; state 25 advances it once per paint after its delay, and
   * states 45 and 59 compare it with fixed thresholds to decide what appears.
   */
  private static long animFrame;

  private static int[][] cardDefs;

  private static int[] cardDefault;

  private static int[][] aboutItems;

  private static int[] aboutFlags;

  private static int comboCount3;

  private static int prevItem;

  private static int focusCol;

  private static int animStep;

  private static int deathCount;

  private static int blinkPhase2;

  private static boolean isDialog;

  private static int dialogState;

  private static int[] colorTable;

  private static int offsetY;

  private static int panelY;

  private static int fadeAlpha;

  private static int contentX;

  private static int contentW;

  private static int contentY;

  private static int contentH;

  private static int lineSpacing;

  private static int fadeMax;

  private static int fadeCounter;

  private static String infoText;

  private static int pickIndex;

  private static int modeStart;

  private static int modeEnd;

  private static int pickStep;

  private static int pickTarget;

  private static int[] flagTable;

  private static int endingType;

  private static int[][] creditsLayout;

  private static int[] creditsValues;

  private static int frameTickCounter;

  private static int loadTotal;

  private static int gameMode;

  private static int subMode;

  private static int defaultLevel;

  /**
   * Millisecond timestamp; states 12 and 25 measure 3800 ms and 4200 ms delays from it with
   * System.currentTimeMillis().
   */
  private static long lastTick;

  private static int currentOption;

  private static boolean hasLoaded;

  /**
   * Selects which screen paintScreen draws; a value with no matching case draws nothing.
   */
  public static int currentState;

  private static int inputType;

  /**
   * Per-slot tick counters; paintScreen uses the entry at currentSlot2 as an animation frame and
   * blink clock, so currentSlot2 must be a valid index into this array.
   */
  private static int[] channelTimes;

  private static int currentSlot2;

  private static int labelOffset;

  private static int lineHeightPx;

  private static boolean centerText;

  private static boolean hideFrame;

  private static int highlightStart;

  private static int highlightEnd;

  private static int[] pairSlots;

  private static int[] pairCounts;

  private static int rankCount;

  // Draws the screen that belongs to the current game state.
  private static void paintScreen() {
    // Each case draws one complete screen and returns. The few break statements have the same
    // effect, because no code follows the switch.
    switch (currentState) {
      // Loading screen. frameCounter 4 and 2 choose two panel layouts, and any other value shows a
      // plain white background with an animated sprite; all three draw the same style of progress
      // bar.
      case 0:
        {
          int option = currentOption;
          if (frameCounter == 4) {
            resetRenderState(option);
            drawSelectionPanel();
            fillColorRect(graphics, 37, 138, 44, 7, 16777215);
            drawColorRect(graphics, 37, 138, 44, 7, 16777215);
            // The bar fills a 40 px interior as frameTickCounter approaches loadTotal, e.g. 15 of
            // 30 gives 15*40/30 = 20 px. loadTotal must be non-zero here, or the integer division
            // throws ArithmeticException.
            int barWidth = frameTickCounter * 40 / loadTotal;
            fillColorRect(graphics, 39, 140, barWidth, 3, colorTable[option]);
            break;
          }
          if (frameCounter == 2) {
            resetRenderState(option);
            int barFrame = 0;
            drawSprite(11, 0, 64, 17);
            animOffset = 31;
            int slotMode = 1;
            drawSlot(true, 0, 0);
            fillColorRect(graphics, 37, 98, 44, 7, 16777215);
            drawColorRect(graphics, 37, 98, 44, 7, 16777215);
            int barWidth = frameTickCounter * 40 / loadTotal;
            fillColorRect(graphics, 39, 100, barWidth, 3, colorTable[option]);
            break;
          }
          drawBackground(16777215);
          drawAnimatedSprite(1, 0, (long) channelTimes[currentSlot2], 0, 0);
          fillColorRect(graphics, 37, 138, 44, 7, 16777215);
          drawColorRect(graphics, 37, 138, 44, 7, 16777215);
          int barWidth = frameTickCounter * 40 / loadTotal;
          fillColorRect(graphics, 39, 140, barWidth, 3, colorTable[option]);
          return;
        }
      case 1:
        {
          drawBackground(16777215);
          // The shift binds more loosely than the subtraction, so this centres the sprite and then
          // moves it 1 px left, e.g. width 100 gives (28 >> 1) - 1 = 13.
          int logoX = (128 - sprites[1].getWidth(0) >> 1) - 1;
          int logoY = (160 - sprites[1].getHeight(0) >> 1) - 1;
          sprites[1].draw(graphics, 0, logoX, logoY, 0);
          return;
        }
      // Two panels are loaded and rendered one after the other. activeMenu decides which gets the
      // active flag and which one shows the soft-key prompt; the prompt is 268 unless the current
      // slot is free, when -1 is passed instead.
      case 2:
        {
          resetRenderState(0);
          int slotMode = 1;
          drawSlot(true, 0, 0);
          loadLevel(levelRows, levelSizes);
          // active is set to opposite values before the two renderLevel calls, so exactly one of
          // the panels is rendered with active true.
          active = activeMenu;
          renderLevel();
          if (activeMenu) {
            moveSelection(isCurrentSlotFree() ? -1 : 268, 25);
          }
          loadLevel(enemyDefs, enemyDefault);
          active = !activeMenu;
          renderLevel();
          if (!activeMenu) {
            moveSelection(isCurrentSlotFree() ? -1 : 268, 25);
          }
          drawRow(true, 15, 0);
          drawSprite(11, 0, 64, 17);
          drawSprite(24, 1, 77 + scrollOffset, 60);
          // averageSample is read once and reused for both the icon frame and the "[V]"
          // substitution, so both show the same value.
          int average = averageSample();
          if (isFinished()) {
            drawText("?", 77 + scrollOffset, 60, 16, 0);
          } else {
            // The icon frame rises by one for every 20 points and caps at 4 + 5 = 9, e.g. an
            // average of 47 gives 4 + 2 = 6.
            drawSprite(24, 4 + Math.min(average / 20, 5), 77 + scrollOffset, 60);
            drawText(replaceToken(getText(552), "[V]", "" + average), 77 + scrollOffset, 60, 16, 0);
          }
          // Scroll arrows appear only on the second panel, and only while enemyDefault[2] is below
          // enabledCount.
          if (!activeMenu && enemyDefault[2] < enabledCount) {
            drawAnimatedSprite(25, 0, (long) channelTimes[currentSlot2], 30 + scrollOffset, 100);
            drawAnimatedSprite(25, 1, (long) channelTimes[currentSlot2], 30 + scrollOffset, 140);
          }
          return;
        }
      case 3:
        sprites[8].draw(graphics, 0, 64, 80, 0);
        drawSprite(11, 1, 64, 80);
        // animTick2 % 8 < 5 shows the prompt for 5 of every 8 ticks, giving a blink; later screens
        // reuse this test.
        if (animTick2 % 8L < 5L)
          drawText(getText(267), 64, 142, 16, 0);
        return;
      // defaultLevel is used throughout this screen as the theme index for the render state, the
      // header row and the frames of sprites 19 and 20.
      case 4:
        resetRenderState(defaultLevel);
        loadLevel(boardSpriteDefs, boardDefault);
        renderLevel();
        drawRow(true, 44 + defaultLevel, defaultLevel);
        sprites[20].setFrame(defaultLevel);
        drawSprite(20, 0, 133, 48);
        drawSprite(19, 0 + defaultLevel, 89, 15);
        drawPopupBox();
        moveSelection(isCurrentSlotFree() ? -1 : 268, 269);
        return;
      case 5:
        resetRenderState(0);
        loadLevel(animFrames, animDefault);
        renderLevel();
        drawRow(true, 20, 0);
        drawPopupBox();
        moveSelection(268, 269);
        return;
      case 6:
        {
          int level = defaultLevel;
          // The theme defaults to defaultLevel, but gameMode 2 forces 5 and gameMode 3 forces 6.
          // The two checks are exclusive because gameMode cannot equal both.
          int modeTwo = gameMode == 2 ? 1 : 0;
          int modeThree = gameMode == 3 ? 1 : 0;
          if (modeTwo != 0)
            level = 5;
          if (modeThree != 0)
            level = 6;
          resetRenderState(level);
          loadLevel(buttonLayout, buttonValues);
          renderLevel();
          drawRow(true, 54, level);
          drawText(getText(0 + categoryIndex), 125 - scrollOffset, 16, 0x20 | level, 0);
          drawPopupBox();
          moveSelection(268, 269);
          return;
        }
      // Number-entry screen. answered starts false, so the first paint skips resetTextState; every
      // later paint resets it, because answered is set true at the end.
      case 7:
        {
          if (answered)
            resetTextState();
          drawLabel("", cursorPos, false);
          // The prompt sits 70 px above resultIndex and moves up another 10 px when the text
          // contains '^'.
          int labelY = resultIndex - 70;
          if (labelText.indexOf('^') >= 0)
            labelY -= 10;
          drawText(labelText, 64, labelY, 0x10 | currentOption, 0);
          int boxY = cursorPos + 9;
          int centerX = 64;
          graphics.setColor(16777215);
          // The input box runs from x 45 to 83, so its centre is at 64, matching the entered
          // digits and the caret.
          graphics.drawRoundRect(45, boxY - 8, 38, 12, 8, 8);
          labelOffset = 1;
          if (enteredValue != 0)
            drawText(String.valueOf(cursor), 64, cursorPos + 4, 0x10 | currentOption, 0);
          // The caret blinks with the slot tick and is drawn at 64 + labelOffset/2. labelOffset is
          // set to 1 just above, so this gives 64 unless the drawText call in between changes it.
          if (channelTimes[currentSlot2] % 8 < 5)
            drawText("_", 64 + labelOffset / 2, cursorPos + 4, 0 | currentOption, 0);
          // A second soft key appears only after a value has been entered and currentValue is at
          // least 10.
          if (enteredValue != 0 && currentValue >= 10)
            moveSelection(-1, 6);
          answered = true;
          return;
        }
      case 9:
        drawRoundUI();
        return;
      // Info band screen. The band is sized to the measured text height, so longer texts grow the
      // band downwards from y 74.
      case 10:
        {
          resetTextState();
          drawAnimatedSprite(6, gaugeValue, (long) channelTimes[currentSlot2], 64, 52);
          int textId = categoryIndex + 239;
          // The alternate text table is used when gameMode is 2, or when gameMode is 1 and subMode
          // is 1; in that case the text id is looked up through indexOfValue instead of indexing
          // by categoryIndex directly.
          int altText = gameMode != 2 && (gameMode != 1 || subMode != 1) ? 0 : 1;
          if (altText != 0)
            textId = indexOfValue(5, categoryIndex) + 249;
          // Worked example: a measured height of 24 gives a band of 26 px from y 74. Dark lines
          // are drawn at 72 and 101, and white lines at 73 and 100.
          int bandHeight = measureText(getText(textId), 16, 124) + 2;
          int bandTop = 74;
          Sprite.setColor(graphics, Colors.palette[currentOption]);
          Sprite.fillRect(graphics, 0, 74, 128, bandHeight);
          Sprite.setColor(graphics, 0);
          Sprite.drawLine(graphics, 0, 72, 128, 72);
          Sprite.drawLine(graphics, 0, bandHeight + 75, 128, bandHeight + 75);
          Sprite.setColor(graphics, 16777215);
          Sprite.drawLine(graphics, 0, 73, 128, 73);
          Sprite.drawLine(graphics, 0, bandHeight + 74, 128, bandHeight + 74);
          // The text is prefixed with "|" and the currentOption digit, the same prefix form used
          // in states 14 and 60.
          drawTextShadow("|" + currentOption + getText(textId), 64, 78, 16, 124);
          return;
        }
      case 11:
        resetTextState();
        drawHud();
        return;
      // The result sequence runs only in gameMode 1 while not finished; otherwise a plain
      // animation is drawn.
      case 12:
        sprites[5].setFrame(0);
        if (gameMode == 1 && !isFinished()) {
          drawBackdrop();
          // While the tick is under 50, lastTick is refreshed on every paint, so the 3800 ms delay
          // below starts counting at the first paint with a tick of 50 or more.
          if (channelTimes[currentSlot2] < 50) {
            drawAnimatedSprite(5, 1, (long) channelTimes[currentSlot2], 64, 80);
            lastTick = System.currentTimeMillis();
            break;
          }
          if (channelTimes[currentSlot2] >= 50) {
            drawAnimatedSprite(5, 1, 55L, 64, 80);
            graphics.setClip(0, 0, 128, 160);
            drawStats(false, 25, 0);
            // After 3800 ms the comment sprite appears and endingAnimDone is set; the blink prompt
            // below uses the same delay.
            if (System.currentTimeMillis() - lastTick >= 3800L) {
              if (!endingAnimDone)
                endingAnimDone = true;
              sprites[23].draw(graphics, commentIndex, 55, 115, 0);
            }
            // endingEnded makes this block run once, resetting animFrame to 3 and marking the
            // ending as started.
            if (endingAnimDone && !endingEnded) {
              endingEnded = true;
              animFrame = 3L;
              endingStarted = true;
            }
            if (animTick2 % 8L < 5L && System.currentTimeMillis() - lastTick >= 3800L) {
              drawText(getText(267), 64, 145, 0x10 | defaultLevel, 0);
              break;
            }
          }
        } else {
          drawBackdrop();
          drawAnimatedSprite(5, 0, (long) channelTimes[currentSlot2], 64, 80);
        }
        return;
      case 13:
        drawBackdrop();
        loadLevel(buttonDefs, buttonDefault);
        renderLevel();
        moveSelection(268, 269);
        // The two scroll arrows are shown only while buttonDefault[2] is below the number of rows
        // in buttonDefs.
        if (buttonDefault[2] < buttonDefs.length) {
          drawAnimatedSprite(18, 1, (long) channelTimes[currentSlot2], 64, 20);
          drawAnimatedSprite(18, 2, (long) channelTimes[currentSlot2], 64, 150);
        }
        return;
      case 14:
        drawBackdrop();
        drawScene();
        // At clockPhase -1 the level number is shown 1-based, e.g. getLevelIndex() 0 displays as
        // 1.
        if (clockPhase == -1)
          drawText("|9" + getText(516) + (getLevelIndex() + 1), 64, 88, 16, 0);
        // Painting this screen also sets resultIndex and cursorPos to 110 when the slot kind is 0
        // or its limit has reached cursorY2; state 7 positions its prompt and box from these same
        // fields.
        if (currentSlot.kind == 0 || currentSlot.limit <= cursorY2) {
          resultIndex = 110;
          cursorPos = 110;
        }
        drawTimer(-1, -1);
        drawLevelName();
        return;
      case 19:
        drawGame();
        return;
      case 23:
        drawResultScreen();
        return;
      // Ending animation timed from lastTick: at 3800 ms sprite 21 starts advancing and the
      // comment appears, and at 4200 ms the popup tick and blinking prompt start.
      case 25:
        resetRenderState(currentOption);
        drawRow(false, 55, currentOption);
        drawStats(false, 0, currentOption);
        System.currentTimeMillis();
        if (System.currentTimeMillis() - lastTick >= 3800L) {
          // The frame is clamped to the last frame of sprite 21. animFrame grows by one per paint,
          // and on the first paint past 3800 ms the one-shot block below resets it to 3, so from
          // the next paint the animation continues from frame 3.
          drawAnimatedSprite(21, 0, Math.min(animFrame, sprites[21].getFrameCount(0) - 1), 128 + offsetY, 160 + panelY);
          animFrame += 1L;
        } else {
          drawAnimatedSprite(21, 0, 0L, 128 + offsetY, 160 + panelY);
        }
        // Here the blink uses animFrame rather than animTick2, so its phase follows the animation
        // counter.
        if (System.currentTimeMillis() - lastTick >= 4200L) {
          tickPopup(0);
          if (animFrame % 8L < 5L)
            drawText(getText(267), 64, 150, 16 + currentOption, 0);
        }
        if (System.currentTimeMillis() - lastTick >= 3800L) {
          if (!endingAnimDone)
            endingAnimDone = true;
          sprites[23].draw(graphics, commentIndex, 55, 70, 0);
        }
        if (endingAnimDone && !endingEnded) {
          endingEnded = true;
          animFrame = 3L;
          endingStarted = true;
        }
        return;
      case 27:
        drawPlaying();
        return;
      case 28:
        drawBackdrop();
        if (showHints) {
          // Each block adds 13 px and the two boards spread evenly around y 57, where the arrow is
          // drawn, e.g. blockCount 4 gives 52 and places the boards at 22 and 92.
          int blockHeight = blockCount * 13;
          drawBoard(64, 48 - blockHeight / 2, false, 0);
          drawBoard(64, 66 + blockHeight / 2, true, frameInStage);
          drawAnimatedSprite(18, 2, (long) channelTimes[currentSlot2], 64, 57);
          drawLabel(getText(356), 108, false);
          drawBarRow(10, barValues, true, 0, barWidth2, 18, barMax, -7, -7, 18, 9);
        }
        drawLevelName();
        drawTimer(-1, -1);
        return;
      case 37:
        drawBackdrop();
        drawTimer(-1, -1);
        drawLevelName();
        if (showHints) {
          drawLabel(getText(359), 35, false);
          Sprite.setColor(graphics, 0);
          drawPaddle(ballX, ballY + 30, paddleWidth);
          graphics.setColor(5727989);
          drawBadge(badgeX, badgeY + 30, badgeValue);
        }
        return;
      case 38:
        drawBackdrop();
        if (showHints) {
          drawStatus();
          drawLabel(getText(360), 25, false);
          // flashing is on only during this drawBarRow call, when inputType is 11, and is cleared
          // right after so later drawing does not see it.
          flashing = (inputType == 11);
          drawBarRow(9, barValues, true, barIndex, barWidth2, tagWidth, barMax, 0, 0, 9, 7);
          flashing = false;
          drawSprite(9, 20 + tagX, moveTimer, 48 + nodeDistance);
        }
        drawLevelName();
        drawTimer(-1, -1);
        return;
      case 40:
        {
          int option = currentOption;
          // Until hasLoaded is set, the screen uses theme 0 and a full render reset instead of the
          // backdrop.
          if (!hasLoaded) {
            option = 0;
            resetRenderState(0);
          } else {
            drawBackdrop();
          }
          drawTextShadow(getText(menuChoice), 64, 30, 0x10 | option, 118);
          drawItemRow(64, 100, option);
          return;
        }
      case 41:
        resetRenderState(0);
        loadLevel(cardLayout, cardValues2);
        if (gameMode == 1) {
          // The two grid cells are overridden between loadLevel and renderLevel, so the rendered
          // table shows the values for the current game mode.
          grid[0][10] = 18;
          grid[1][10] = 19;
        } else {
          grid[0][10] = 20;
          grid[1][10] = 51;
        }
        renderLevel();
        if (gameMode == 1) {
          drawRow(true, 17, 0);
        } else {
          drawRow(true, 53, 0);
        }
        // Painting this screen also resets currentOption to 0, which other screens use as their
        // theme index.
        currentOption = 0;
        drawPopupBox();
        moveSelection(isCurrentSlotFree() ? -1 : 268, 269);
        return;
      case 42:
        resetRenderState(5);
        loadLevel(chipDefs, chipDefault);
        renderLevel();
        drawRow(true, 51, 5);
        drawPopupBox();
        moveSelection(isCurrentSlotFree() ? -1 : 268, 269);
        return;
      case 44:
        drawMainScreen();
        return;
      case 45:
        {
          resetRenderState(currentOption);
          drawRow(true, 21, 0);
          drawAnimatedSprite(21, 0, (long) Math.min(channelTimes[currentSlot2], sprites[21].getFrameCount(0) - 1), 128 + offsetY, 160 + panelY);
          tickPopup(8);
          sprites[14].setAlpha(143);
          sprites[14].draw(graphics, 3, 64, 90, 0);
          sprites[14].setAlpha(255);
          sprites[14].draw(graphics, 0, 64, 90, 0);
          int target = accuracyPercent;
          if (animFrame <= 40L && animFrame > 10L) {
            // While animFrame is in (10, 40] the shown value moves toward accuracyPercent, e.g.
            // from 0 with a target of 32 at animFrame 25 it becomes 0 + 32*15/30 = 16.
            displayedPercent = (int) (displayedPercent + (target - displayedPercent) * (animFrame - 10L) / 30L);
            // The value is rescaled against 32 and capped at 100, e.g. 16*100/32 = 50.
            if ((percentValue = displayedPercent * 100 / 32) > 100)
              percentValue = 100;
            if (percentValue <= 100)
              setFadeLevel(8);
          }
          // The clip top rises with the percentage, so the fill sprite is revealed from the
          // bottom, e.g. 50 percent clips from y 83 - 25 = 58.
          if (displayedPercent <= 100)
            graphics.setClip(0, 83 - percentValue * 50 / 100, 128, 160);
          sprites[14].draw(graphics, 1, 64, 90, 0);
          graphics.setClip(0, 0, 128, 160);
          drawText(getText(361), 80, 40, 16, 0);
          drawText(percentValue + "\u00aa", 80, 70, 16, 0);
          displayedPercent = percentValue;
          drawAnimatedSprite(21, 0, (long) Math.min(channelTimes[currentSlot2], sprites[21].getFrameCount(0) - 1), 128 + offsetY, 160 + panelY);
          tickPopup(8);
          if (animTick2 % 8L < 5L && animFrame > 80L)
            drawText(getText(267), 64, 150, 16, 0);
          sprites[14].setAlpha(0);
          return;
        }
      case 46:
        resetRenderState(0);
        loadLevel(choiceLayout, choiceValues);
        renderLevel();
        drawRow(true, 21, 0);
        drawPopupBox();
        moveSelection(268, 269);
        return;
      case 47:
        resetRenderState(0);
        drawRow(true, 63, 0);
        drawHighScores();
        drawText(getText(64), 64, 70, 16, 0);
        drawText(getText(138 + averageSample() / 5), 64, 95, 17, 0);
        moveSelection(-1, 269);
        return;
      case 48:
        drawClock();
        return;
      case 49:
        drawStatsPage();
        return;
      case 50:
        {
          resetRenderState(0);
          loadLevel(cardDefs, cardDefault);
          int slotMode = 1;
          drawSlot(true, 0, 0);
          renderLevel();
          drawRow(true, 12, 0);
          drawAnimatedSprite(25, 0, (long) channelTimes[currentSlot2], 30 + scrollOffset, 30);
          drawAnimatedSprite(25, 1, (long) channelTimes[currentSlot2], 30 + scrollOffset, 130);
          // The first soft key depends on the slot: none when it is free, label 551 when
          // selectedIndex is below 2, and 268 otherwise.
          if (isCurrentSlotFree()) {
            moveSelection(-1, 269);
          } else if (selectedIndex < 2) {
            moveSelection(551, 269);
          } else {
            moveSelection(268, 269);
          }
          return;
        }
      case 51:
        drawBackdrop();
        loadLevel(aboutItems, aboutFlags);
        moveSelection(551, 269);
        renderLevel();
        return;
      case 52:
        {
          if (animStep == 0) {
            resetRenderState(0);
            drawRow(false, 23, 0);
          } else {
            drawBackdrop();
          }
          hideFrame = true;
          drawPanel(0, 14, 128, 132, -13859405);
          drawText(getText(44 + comboCount3), 64, 32, 16 + deathCount, 0);
          // textWidth ends up as the larger of labelOffset after each title line, and the two side
          // arrows are placed textWidth/2 + 5 px either side of x 64.
          int textWidth = labelOffset;
          drawText(getText(0 + prevItem), 64, 20, 16 + deathCount, 0);
          if (labelOffset > textWidth)
            textWidth = labelOffset;
          if (animStep == 0) {
            drawAnimatedSprite(25, 2, animTick2, 64 - textWidth / 2 - 5, 30);
            drawAnimatedSprite(25, 3, animTick2, 64 + textWidth / 2 + 5, 30);
          }
          // blinkPhase2 0 shows texts 27 and 239 + prevItem; any other value shows 28 and 250 +
          // prevItem.
          if (blinkPhase2 == 0) {
            drawText(getText(27), 15, 50, 0 + deathCount, 0);
            drawTextShadow(getText(239 + prevItem), 15, 65, 0 + deathCount, 98);
          } else {
            drawText(getText(28), 15, 50, 0 + deathCount, 0);
            drawTextShadow(getText(250 + prevItem), 15, 65, 0 + deathCount, 98);
            hideFrame = false;
          }
          drawAnimatedSprite(25, 0, animTick2, 64, 46);
          drawAnimatedSprite(25, 1, animTick2, 64, 138);
          // The page counter combines two fields, e.g. comboCount3 3 and focusCol 1 show "8/11".
          if (animStep == 0)
            drawText(((comboCount3 << 1) + focusCol + 1) + "/" + 11, 64, 5, 16 + deathCount, 0);
          hideFrame = false;
          moveSelection(-1, 269);
          return;
        }
      case 53:
        {
          if (!isDialog) {
            resetRenderState(0);
            drawSprite(11, 0, 64, 17);
          } else {
            resetTextState();
          }
          int boxWidth = contentY;
          int boxHeight = contentH + 4;
          // The box shrinks as fadeAlpha rises. With a width of 100, contentH 40 and fadeAlpha 50,
          // it is 50 by 22 px and centred at contentX + 50, contentW + 20; contentY serves as the
          // width and contentW as the top here.
          int scaledHeight = boxHeight * (100 - fadeAlpha) / 100;
          int scaledWidth = boxWidth * (100 - fadeAlpha) / 100;
          int halfHeight = scaledHeight >> 1;
          int halfWidth = scaledWidth >> 1;
          // contentX is clamped to at least 4 in the field itself, so the clamp persists into
          // later paints.
          if (contentX <= 4)
            contentX = 4;
          int centerX = contentY / 2 + contentX;
          int centerY = contentH / 2 + contentW;
          int left = centerX - halfWidth;
          int top = centerY - halfHeight;
          if (!isDialog)
            drawSlot(true, offsetY, panelY);
          drawFrame(left, top, scaledWidth, scaledHeight);
          if (dialogState == 1) {
            int margin = 5;
            int firstLine = 0;
            int clipX = contentX;
            int clipY = contentW + 5 - 4;
            int clipWidth = contentY;
            graphics.setClip(clipX, clipY, clipWidth, 53);
            // Each page moves the text up by lineSpacing lines of 13 px, e.g. fadeCounter 2 with
            // lineSpacing 3 scrolls 78 px inside the 53 px clip.
            int scroll = fadeCounter * lineSpacing * 13;
            highlightStart = fadeCounter * lineSpacing;
            highlightStart = 0;
            drawTextShadow(infoText, contentX, contentW - scroll + 5, 0 | currentOption, contentY);
            highlightEnd = highlightStart + lineSpacing - 1;
            highlightEnd = Integer.MAX_VALUE;
            resetClip();
            int arrowX = contentX + contentY / 2;
            // The up arrow appears past the first page, and the down arrow appears before page
            // fadeMax - 1.
            if (fadeCounter > 0)
              drawAnimatedSprite(25, 0, (long) channelTimes[currentSlot2], arrowX, contentW - 1);
            if (fadeCounter < fadeMax - 1)
              drawAnimatedSprite(25, 1, (long) channelTimes[currentSlot2], arrowX, contentW + contentH + 1);
          }
          moveSelection(268, -1);
          return;
        }
      case 54:
        drawDateEntry();
        return;
      case 55:
        drawNameEntry();
        return;
      case 56:
        drawTwoChoice();
        return;
      case 57:
        {
          resetRenderState(0);
          drawRow(true, 16, 0);
          int slotMode = 1;
          drawSlot(true, 0, 0);
          drawPopupBox();
          if (pickIndex == modeEnd) {
            // The alternate icon set is chosen when the flagTable entry after index pickTarget -
            // 106 is 0; pickTarget must keep both indexes in range.
            int showAlt = flagTable[pickTarget - 106 + 1] == 0 ? 1 : 0;
            optionAView = (showAlt != 0) ? altIconIds : iconIds;
            // The row slides left 2 px per unit of fadeAlpha from x 32.
            int rowX = 32 - (fadeAlpha << 1);
            drawItemRow(rowX, 100, 0);
          }
          moveSelection(268, 269);
          return;
        }
      case 58:
        {
          resetRenderState(0);
          drawRow(true, 16, 0);
          int slotMode = 1;
          drawSlot(true, 0, 0);
          drawPopupBox();
          if (pickIndex == modeStart) {
            // The answer counts as correct when flagTable[pickTarget - 106] equals pickStep; this
            // picks both the sprite frame and text 271 or 272.
            int correct = (flagTable[pickTarget - 106] == pickStep) ? 1 : 0;
            drawAnimatedSprite(4, (correct != 0) ? 0 : 1, (long) channelTimes[currentSlot2], 60, 293);
            drawText(getText((correct != 0) ? 271 : 272), 60, 224, 16, 0);
            if (animTick2 % 8L < 5L)
              drawText(getText(267), 60, 304, 16, 0);
          }
          moveSelection(268, -1);
          return;
        }
      case 59:
        resetRenderState(0);
        if (endingType == 0) {
          drawRow(true, 554, 0);
          if (animFrame >= 50L)
            drawPopupBox();
          if (animFrame > 10L)
            drawText(getText(89), 64, 17, 16, 0);
          if (animFrame > 20L)
            drawText(getText(90), 64, 27, 16, 0);
          // The text is drawn once before the panel, and the panel height is read from
          // lineHeightPx afterwards. The panel is then drawn and the text redrawn on top so the
          // fill does not cover it.
          if (animFrame > 40L) {
            int panelTop = 0;
            centerText = false;
            drawTextShadow(getText(522), 64, 58, 16, 230);
            int panelHeight = 0 + lineHeightPx;
            centerText = true;
            drawPanel(0, 53, 128, panelHeight + 11, 16777215);
            drawTextShadow(getText(522), 64, 58, 16, 230);
          }
          if (animFrame > 70L && animTick2 % 8L < 5L)
            drawText(getText(267), 64, 148, 16, 0);
        } else {
          drawRow(true, 88, 0);
          // With one ranking the popup appears at animFrame 50 and the prompt after 70; with more,
          // these move to 70 and 90 so the second line, revealed after 60, shows first.
          if ((animFrame >= 50L && rankCount == 1) || (animFrame >= 70L && rankCount > 1))
            drawPopupBox();
          if (animFrame > 10L)
            drawText(getText(89), 64, 17, 16, 0);
          if (animFrame > 20L)
            drawText(getText(90), 64, 27, 16, 0);
          if (animFrame > 40L) {
            int panelTop = 0;
            centerText = false;
            drawTextShadow(getText(0 + pairSlots[0]) + " " + getText(92) + " " + getText(44 + pairCounts[0]), 64, 58, 16, 160);
            int panelHeight = 0 + lineHeightPx;
            if (rankCount > 1) {
              drawTextShadow(getText(0 + pairSlots[1]) + " " + getText(92) + " " + getText(44 + pairCounts[1]), 64, 65, 16, 160);
              panelHeight += lineHeightPx;
            }
            // A single line shrinks the panel by 5 px, e.g. lineHeightPx 13 gives 13 - 5 + 11 = 19
            // px.
            if (rankCount == 1)
              panelHeight -= 5;
            centerText = true;
            drawPanel(0, 53, 128, panelHeight + 11, 16777215);
            drawTextShadow(getText(0 + pairSlots[0]) + " " + getText(92) + " " + getText(44 + pairCounts[0]), 64, 58, 16, 160);
          }
          if (animFrame > 60L && rankCount > 1)
            drawTextShadow(getText(0 + pairSlots[1]) + " " + getText(92) + " " + getText(44 + pairCounts[1]), 64, 58 + lineHeightPx + 5, 16, 160);
          if ((rankCount == 1 && animFrame > 70L || rankCount > 1 && animFrame > 90L) && animTick2 % 8L < 5L)
            drawText(getText(267), 64, 148, 16, 0);
        }
        return;
      case 60:
        {
          resetRenderState(currentOption);
          drawSelectionPanel();
          String prefix = "|" + (0 + currentOption);
          if (animTick2 % 8L < 5L)
            drawTextShadow(prefix + getText(267), 64, 148, 16, 108);
          return;
        }
      case 61:
        resetRenderState(defaultLevel);
        drawStatsRows();
        if (animTick2 % 8L < 5L)
          drawTextShadow(getText(267), 64, 148, 0x10 | defaultLevel, 108);
        return;
      case 62:
        drawBackdrop();
        if (showHints) {
          drawBoardPanel();
          drawSprite(26, 15, 0, 120);
          drawSprite(26, 16, 128, 120);
          drawLabel(getText(366), 26, false);
        }
        drawLevelName();
        drawTimer(-1, -1);
        return;
      case 63:
        render();
        return;
      case 66:
        {
          drawBackground(0);
          int tick;
          if ((tick = channelTimes[currentSlot2]) <= 80) {
            // Opacity ramps up over 10 ticks, e.g. tick 4 gives 4*255/10 = 102, and stays at 255
            // from tick 10 to 80.
            sprites[0].opacity = Math.min(tick * 255 / 10, 255);
            drawTextShadow(getText(274), 62, 50, 16, 108);
          } else {
            // After tick 80 the ramp restarts for the second text, e.g. tick 85 gives 127.
            sprites[0].opacity = Math.min((tick - 80) * 255 / 10, 255);
            drawText(getText(275), 62, 70, 16, 0);
          }
          return;
        }
      case 67:
        {
          resetRenderState(0);
          loadLevel(creditsLayout, creditsValues);
          drawRow(true, 339, 0);
          renderLevel();
          int slotMode = 1;
          drawSlot(true, 0, 0);
          drawPopupBox();
          moveSelection(268, -1);
          return;
        }
      case 68:
        {
          resetRenderState(0);
          drawRow(true, 16, 0);
          int slotMode = 1;
          drawSlot(true, 0, 0);
          drawPopupBox();
          moveSelection(268, -1);
          return;
        }
      case 69:
        resetRenderState(0);
        drawRow(true, 24, 0);
        drawHudPanel(0, 0);
        moveSelection(-1, 269);
        return;
      case 70:
        // This state and state 72 hand the whole screen to SoundPlayer.paint with the shared
        // graphics.
        SoundPlayer.paint(graphics);
        return;
      case 71:
        drawResults2();
        return;
      case 72:
        SoundPlayer.paint(graphics);
        break;
      default:
        break;
    }
  }
}
