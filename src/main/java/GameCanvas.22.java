import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
  static Graphics graphics = null;

  public static GloftBRC3 engine;
  private static long frameStartTime;
  public static long frameDelta;
  private static long blinkTime;
  private static int[] buffer;
  public static int level;
  public static int phase;
  public static int result;
  public static SpriteGroup spriteGroup;
  private static long phaseStartTime;
  private static int cursorFrame;
  private static int selectedIndex;
  public static int selectedItem;
  public static int itemCount;
  public static int[] animFrames3;
  public static int[] frameTable;
  private static int outcomeTimer;
  private static boolean needsReload;
  private static Actor playerSprite;
  private static int blockX;
  private static int blockY;
  public static int[][] grid;
  private static int boardHalf;
  private static Image backgroundImg;
  private static int energy;
  private static int energyMax;
  private static int buttonX;
  private static int buttonY;
  private static int buttonWidth;
  private static int buttonHeight;
  private static int buttonGap;
  private static int[] answerCodes;
  private static int[] answerFlags;
  private static int columnBase;
  private static int currentRing;
  private static boolean highlight;
  private static boolean autoPlay;
  private static int offsetX;
  private static int baseY2;
  private static int gridW;
  public static int clipX2;
  public static int scale;
  private static int[] tileBuffer;
  private static int[] cacheIndex;
  private static int answerIndex;
  private static int alertTimer;
  private static int[][] animGrid;
  private static int[] extraValues;
  private static int cursorX4;
  private static int colStart;
  private static int colEnd;
  private static int columnCount;
  private static int helpScroll;
  private static int horizontalOffset;
  private static long elapsedTicks;
  private static int dateField;
  private static int[] dateFields;
  private static int lastRandomLevel;
  private static int hintState;
  private static int gameMode;
  private static int helpMode;
  private static int expectedVal;
  private static int randomLevel;
  private static int menuStateLevel;
  private static int cacheCount;
  private static int nextState;
  private static int[] laneOrder;
  private static int[] lockedSlots;
  private static byte[][] soundBanks;
  private static int[][] ruleGrid;
  private static int trackLineCount;
  private static int carX;
  private static int carY;
  private static int finishX;
  private static int finishY;
  private static int currentTrack;
  private static int turnDirection;
  private static int clampedY;
  private static int carVelocity;
  private static boolean boostFlag;
  private static int tiltOffset;
  private static int[][] ruleTable;
  private static int[][] obstacles;
  private static int[][] obstaclePaths;
  private static int modeIndex;
  private static int nearestObstacle;
  private static int obstacleTarget;
  private static int countdown3;
  private static boolean active2;
  public static GameSprite[] sprites;
  private static int gameMode2;
  private static int modeB;
  private static int colorIndex3;
  private static boolean carLaunched;
  private static int[][] menuTable;
  private static int highlightColor;
  public static int screenId;
  private static int[] arrowFrames;
  private static int timeIndex;
  public static String[] strings;
  private static byte[] saveData;
  private static int pendingCount;
  private static int cameraOffset;
  private static boolean actionPending;
  private static boolean needsLayout2;
  private static Event pendingEvent;

  /**
   * A century year is a leap year only when it divides by 400.
   */
  private static boolean isLeapYear(int year) {
    return (year % 400 == 0 || year % 4 == 0 && year % 100 != 0);
  }

  /**
   * Month is 1-based. Up to July odd months have 31 days, from August on even months do, so July
   * and August both get 31. February is then overridden.
   */
  private static int daysInMonth(int year, int month) {
    int days = month % 2 == 1 ? 31 : 30;
    if (month >= 8) {
      days = month % 2 == 0 ? 31 : 30;
    }

    if (month == 2) {
      if (isLeapYear(year)) {
        days = 29;
      } else {
        days = 28;
      }
    }

    return days;
  }

  /**
   * Light top and left edges with dark bottom and right edges give a raised look.
   */
  private static void drawSlotFrame(int x, int y, int width, int height, int color) {
    drawTiledImage(graphics, x, y, width, 52, color);
    graphics.setColor(0x00FFFFFF);
    graphics.drawLine(x, y, x + width, y);
    graphics.drawLine(x, y, x, y + 52);
    graphics.setColor(0);
    graphics.drawLine(x, y + 52, x + width, y + 52);
    graphics.drawLine(x + width, y, x + width, y + 52);
  }

  private static void drawOptionsMenu() {
    showHint(0);
    fillBox(117, 0, -1);
    int labelWidth = 0;

    for (int row = 0; row < 3; row++) {
      labelWidth = Math.max(labelWidth, measureMaxWidth(strings[row + 1492], 0));
    }

    labelWidth += 8;
    int boxWidth = labelWidth + 40 + 135;
    // The subtraction binds before the shift, so the box is centred on the 360-wide screen. A
    // widest label of 100 gives labelWidth 108, boxWidth 283 and boxX 38.
    int boxX = 360 - boxWidth >> 1;
    int valueX = boxX + labelWidth + 40 + 67;

    for (int row = 0; row < 3; row++) {
      int rowY = 90 + row * 85;
      drawSlotFrame(boxX, rowY - 8, boxWidth, 52, 2130763743);
      if (dateField == row) {
        drawSlotFrame(boxX, rowY - 8, boxWidth, 52, 2130726735);
      }

      String value = Integer.toString(dateFields[row]);
      if (row == 1) {
        // the second field is shown by its name
        value = strings[84 + dateFields[1] - 1];
      }

      measureTextWidth(strings[row + 1492], boxX + 8, rowY + 4, 1, 0);
      measureTextWidth(value, valueX, rowY, 0x5010, 0);
      if (dateField == row) {
        int arrowY = 106 + row * 85;
        drawAnimSprite(58, 2, blinkTime, 45, arrowY);
        drawAnimSprite(58, 3, blinkTime, 318, arrowY);
      }
    }

    drawSlidingPanel();
    drawOptionLabels(407, 408);
  }

  private static void resetLevelMenu() {
    addButton(0, 585, 35, 55, 201, false);
    addButton(290, 585, 70, 55, 202, false);
    actionPending = false;
    hintState = 0;
    expectedVal = 0;
    // 125 plus an even offset always gives an odd id. updateLevelMenu also shows the next id,
    // randomLevel+1.
    randomLevel = 125 + (ScaleUtil.nextInt(0, 49) << 1);

    // Re-rolls so the same text is never picked twice in a row.
    while (lastRandomLevel == randomLevel) {
      randomLevel = 125 + (ScaleUtil.nextInt(0, 49) << 1);
    }

    lastRandomLevel = randomLevel;
    helpScroll = 0;
    showPanelText(122, 0, 0, 30, 60, 210, 240, 0, 8);
    active2 = true;
  }

  private static void updateMainMenu2() {
    updateTextScroll();
    // Key 131072 or button 202 leaves the menu.
    if (checkKeyPressed(131072) || pendingEvent != null && pendingEvent.x == 202 && actionPending) {
      actionPending = false;
      pendingEvent = null;
      requestPop();
    }

    if (checkKeyPressed(263184) || actionPending && hintState == helpMode || actionPending && pendingEvent != null && pendingEvent.x != 202) {
      actionPending = false;
      needsLayout2 = true;
      pendingEvent = null;
      clearButtons();
      // Steps go 0, then helpMode, then gameMode, and the round starts on the step after gameMode.
      if (hintState == 0) {
        addButton(10, 335, 200, 41, 0, false);
        addButton(10, 400, 200, 41, 1, false);
        addButton(0, 60, 50, 180, 516, false);
        addButton(120, 60, 50, 180, 2049, false);
        actionPending = false;
        hintState = helpMode;
        showPanelText(randomLevel, 0, 0, 30, 60, 210, 240, 0, 8);
      } else if (hintState == gameMode) {
        nextState = -1;
        horizontalOffset = computeHorizontalOffset();
        prepareRound();
        startRound();
      } else if (hintState == helpMode) {
        addButton(0, 585, 35, 55, 201, false);
        hintState = gameMode;
        showPanelText(123, 0, 0, 30, 60, 210, 240, 0, 8);
      }
    }

    if (hintState == helpMode) {
      updateHelp();
      expectedVal = helpScroll;
    }

  }

  private static void updateLevelMenu() {
    updateTextScroll();
    if (checkKeyPressed(263184) || pendingEvent != null && pendingEvent.x == 201) {
      pendingEvent = null;
      // Steps go 0, then menuStateLevel (shows randomLevel), then gameMode (shows randomLevel+1),
      // and then the game moves to state 59 or 67.
      if (hintState == 0) {
        hintState = menuStateLevel;
        showPanelText(randomLevel, 0, 0, 30, 60, 210, 240, 0, 8);
        return;
      }

      if (hintState == menuStateLevel) {
        hintState = gameMode;
        showPanelText(randomLevel + 1, 0, 0, 30, 60, 210, 240, 0, 8);
        return;
      }

      if (hintState == gameMode) {
        advanceProgress();
        if (isCompleted() || saveData[327] == 5 && modeB == 0) {
          requestState(59);
          return;
        }

        requestState(67);
      }
    }

  }

  private static void initTrackView() {
    elapsedTicks = 0L;
    spriteGroup = new SpriteGroup(15, 3, 0);

    for (int index = 0; index < 3; index++) {
      // x lands roughly between 151 and 601 and y between 33 and 65.
      spriteGroup.add((ScaleUtil.randomRange(0, 1800) >> 2) + 150 + 1, (ScaleUtil.randomRange(0, 64) >> 1) + 32 + 1, 0, 0);
      ((Actor)spriteGroup.items.elementAt(index)).setAnimation(index % 4, index);
    }

    if (saveData[327] == 5 && modeB == 0) {
      cacheCount = 0;
      int messageId = 1499;
      showMessage(1499, 0, 0);
    } else {
      int messageId = 110;
      showMessage(110, 0, 0);
      cacheCount = 1;
    }

    addButton(180, 340, 100, 200, 2049, false);
    addButton(10, 340, 100, 200, 516, false);
    addButton(0, 585, 35, 55, 201, false);
  }

  private static void updateTrackView() {
    ++elapsedTicks;
    if (cacheCount == 0) {
      updateTextScroll();
      // Input is ignored for the first 50 ticks. On the intro message, the key goes to message 110
      // when pendingCount is positive and otherwise leaves straight to state 67.
      if (elapsedTicks > 50L && checkKeyPressed(1040)) {
        if (pendingCount > 0) {
          elapsedTicks = 0L;
          int messageId = 110;
          showMessage(110, 0, 0);
          cacheCount = 1;
        } else {
          requestState(67);
        }
      } else {
        refreshPieces();
      }
    } else {
      // Waits 50 ticks for one pending item or 70 for more. Pieces keep animating until then, and
      // after the wait the view leaves only when not locked.
      if (pendingCount == 1 && elapsedTicks > 50L || pendingCount > 1 && elapsedTicks > 70L) {
        if (checkKeyPressed(1040) || pendingEvent != null && pendingEvent.x == 201) {
          pendingEvent = null;
          if (!isLocked()) {
            requestState(67);
            return;
          }
        }

        return;
      }

      refreshPieces();
    }

  }

  /**
   * Tables below 5 hold 2 ints per record, the rest hold 3. The value is matched against each
   * record's second int, and -1 is returned when no record matches.
   */
  private static int findSlotIndex(int table, int value) {
    int stride = table < 5 ? 2 : 3;
    int count = menuTable[table].length / stride;

    for (int slot = 0; slot < count; slot++) {
      if (menuTable[table][slot * stride + 1] == value) {
        return slot;
      }
    }

    return -1;
  }

  private static void drawSelectedSlot() {
    int useSlot = gameMode2 != 2 && (gameMode2 != 1 || modeB != 1) ? 0 : 1;
    if (useSlot != 0) {
      showPanelText(findSlotIndex(5, selectedIndex) + 364, 0, 0, 30, 250, 210, 195, 4096, 7);
    } else {
      showPanelText(selectedIndex + 334, 0, 0, 30, 250, 210, 195, 4096, 7);
    }

  }

  /**
   * Unknown mode combinations give -1.
   */
  private static int countDown() {
    if (gameMode2 == 2) {
      return 11;
    } else if (gameMode2 == 3) {
      return 12;
    } else if (gameMode2 == 0) {
      return 6 + colorIndex3;
    } else if (gameMode2 == 1) {
      if (modeB == 1) {
        return 11;
      } else if (modeB == 2) {
        return 12;
      } else {
        return modeB == 0 ? 6 + colorIndex3 : -1;
      }
    } else {
      return -1;
    }
  }

  private static void confirmCarChoice() {
    if (checkKeyPressed(1040)) {
      // selectionStates holds pairs; the state sits at the even index.
      requestState(selectionStates[selectedIndex << 1]);
      startStage2();
      cameraOffset = -300;
      carLaunched = true;
      clearButtons();
    }
  }

  private static void drawLevelHeader() {
    int color = highlightColor;
    (new StringBuffer()).append("|").append(color + 0).toString();
    sprites[51].setPalette(color);
    drawLayer(51, 0, 54, 54);
    drawLayer(49, color + 7, 54, 18);
    measureTextWidth(strings[0 + selectedIndex], 105, 54, 20480 + (color + 0), 0);
    drawSlidingPanel();
  }

  private static void confirmStart() {
    if (checkKeyPressed(1040)) {
      int frame = 4;
      cursorFrame = 4;
      requestState(0);
    }
  }

  private static void drawCarIcons() {
    int[] order = isLocked() ? lockedSlots : laneOrder;
    sprites[42].setPalette(0);

    // Draws connectors only up to the selected icon; the loop stops there.
    for (int index = 0; index < 5; index++) {
      int rise = index * 30;
      if (index > 0) {
        int x = 36 + index * 72 - 36;
        int y = 380 - rise + 15;
        if (order[index] == colorIndex3) {
          drawAnimSprite(42, 0, (long)arrowFrames[timeIndex], x, y);
        } else {
          drawLayer(42, 7, x, y);
        }
      }

      if (order[index] == colorIndex3) {
        break;
      }
    }

    for (int index = 0; index < 5; index++) {
      int rise = index * 30;
      // pulsing zoom for the selected icon
      int pulse = 3584 + ScaleUtil.fromFixedLong((long)(ScaleUtil.sin(arrowFrames[timeIndex] * 174762 / 2) << 9));
      if (order[index] == colorIndex3) {
        sprites[42].setScale(pulse, pulse);
      }

      drawLayer(42, 0 + order[index], 36 + index * 72, 380 - rise);
      sprites[42].setScale(4096, 4096);
      if (order[index] == colorIndex3) {
        int anchor = 0x5010 | colorIndex3;
        measureTextWidth(strings[63 + colorIndex3], 180, 90, anchor, 0);
        // Icons drawn after the selected one use palette 1.
        sprites[42].setPalette(1);
      }
    }

  }

  private static void loadTrack(int baseTrack) {
    int track;
    // Tries baseTrack first and re-rolls only while the pick equals the current track, so the same
    // track never loads twice in a row.
    for (track = baseTrack; track == currentTrack; track = ScaleUtil.nextInt(0, 8) + baseTrack) {
    }

    byte[] data = soundBanks[track];
    currentTrack = track;
    // Holds 32 lines: the 4 border lines plus at most 28 inner walls.
    ruleGrid = new int[32][4];
    trackLineCount = 0;
    int pos = 0;
    byte columns = data[pos++];
    byte rows = data[pos++];
    int half = columns >> 1;
    int left = -half * 36;
    int right = half * 36;
    int top = -half * 36;
    int bottom = half * 36;
    // outer border
    ruleGrid[0] = new int[]{left, top, right, top};
    ruleGrid[1] = new int[]{left, top, left, bottom};
    ruleGrid[2] = new int[]{left, bottom, right, bottom};
    ruleGrid[3] = new int[]{right, top, right, bottom};
    trackLineCount = 4;

    // inner walls: '+' both, '-' horizontal, '|' vertical
    for (int row = 0; row < rows; row++) {
      for (int column = 0; column < columns; column++) {
        char cell = (char)data[pos++];
        int horizontal = 0;
        int vertical = 0;
        if (cell == '+') {
          horizontal = 1;
          vertical = 1;
        }

        if (cell == '-') {
          horizontal = 1;
        }

        if (cell == '|') {
          vertical = 1;
        }

        // Walls on the outermost rows and columns would lie on the border lines already added, so
        // they are dropped.
        if (row == 0 || row == rows - 1) {
          horizontal = 0;
        }

        if (column == 0 || column == columns - 1) {
          vertical = 0;
        }

        if (horizontal != 0) {
          int x = (column - half) * 36;
          int y = (row - half) * 36;
          ruleGrid[trackLineCount++] = new int[]{x, y, x + 36, y};
        }

        if (vertical != 0) {
          int x = (column - half) * 36;
          int y = (row - half) * 36;
          ruleGrid[trackLineCount++] = new int[]{x, y, x, y + 36};
        }
      }
    }

    // The +18 puts the car and finish at cell centres.
    carX = (data[pos++] - half) * 36 + 18;
    carY = (data[pos++] - half) * 36 + 18;
    finishX = (data[pos++] - half) * 36 + 18;
    finishY = (data[pos] - half) * 36 + 18;
    phase = 0;
    findTrackExit();
    carY = clampedY;
    // Up to three random quarter turns, except on level 37. The loop after it keeps turning, at
    // most 5 times, while the car starts on the finish.
    int turns = ScaleUtil.nextInt(0, 3);
    if (level != 37) {
      for (int turn = 0; turn < turns; turn++) {
        turnDirection = 1;
        rotateTrack();
        findTrackExit();
        carY = clampedY;
      }

      for (int turn = 0; carY == finishY && carX == finishX && turn < 5; turn++) {
        turnDirection = 1;
        rotateTrack();
        findTrackExit();
        carY = clampedY;
      }
    }

    tiltOffset = 0;
    turnDirection = 0;
    phaseStartTime = 0L;
  }

  private static void rotateTrack() {
    for (int line = 0; line < trackLineCount; line++) {
      int x;
      int y;
      if (turnDirection == 1) {
        x = ruleGrid[line][0];
        y = ruleGrid[line][1];
        ruleGrid[line][0] = -y;
        ruleGrid[line][1] = x;
        x = ruleGrid[line][2];
        y = ruleGrid[line][3];
        ruleGrid[line][2] = -y;
        ruleGrid[line][3] = x;
      }

      if (turnDirection == -1) {
        x = ruleGrid[line][0];
        y = ruleGrid[line][1];
        ruleGrid[line][0] = y;
        ruleGrid[line][1] = -x;
        x = ruleGrid[line][2];
        y = ruleGrid[line][3];
        ruleGrid[line][2] = y;
        ruleGrid[line][3] = -x;
      }
    }

    int oldCarX = carX;
    int oldFinishX = finishX;
    if (turnDirection == 1) {
      carX = -carY;
      carY = oldCarX;
      finishX = -finishY;
      finishY = oldFinishX;
    }

    if (turnDirection == -1) {
      carX = carY;
      carY = -oldCarX;
      finishX = finishY;
      finishY = -oldFinishX;
    }

    tiltOffset = 0;
  }

  private static void findTrackExit() {
    clampedY = Integer.MAX_VALUE;

    for (int line = 0; line < trackLineCount; line++) {
      if (ruleGrid[line][1] == ruleGrid[line][3] && ruleGrid[line][1] > carY && ruleGrid[line][1] < clampedY && ScaleUtil.isBetween(carX, ruleGrid[line][0], ruleGrid[line][2])) {
        clampedY = ruleGrid[line][1];
      }
    }

    clampedY -= 18;
    int cells = clampedY / 18;
    clampedY = cells * 18;
    carVelocity = 0;
  }

  private static void updateCarPhysics() {
    if (needsLayout2) {
      showTrackButtons();
    }

    if (needsReload) {
      resetStateCount();
      loadTrack(level);
      showTrackButtons();
      needsReload = false;
    }

    if (phase == 0) {
      // Key 516 or button 205 turns one way, and key 2049 or button 206 turns the other way.
      if (checkKeyPressed(516) || pendingEvent != null && pendingEvent.x == 205) {
        actionPending = false;
        pendingEvent = null;
        turnDirection = -1;
        phase = 1;
        startStage2Helper();
      }

      if (checkKeyPressed(2049) || pendingEvent != null && pendingEvent.x == 206) {
        actionPending = false;
        pendingEvent = null;
        turnDirection = 1;
        phase = 1;
        startStage2Helper();
      }
    }

    if (phase == 1) {
      // Tilt grows linearly with the frame and reaches ±524288 at frame 4. Only then is the maze
      // actually rotated and the new floor found.
      int frame = arrowFrames[timeIndex];
      tiltOffset = turnDirection * 524288 * frame / 4;
      if (frame == 4) {
        rotateTrack();
        findTrackExit();
        phase = 2;
      }
    }

    if (phase == 2) {
      // Recorded before moving, so boostFlag is set only on the tick the car crosses onto the
      // floor from above.
      boolean wasAbove = carY < clampedY;
      carVelocity += 5;
      // Taken before the move, so the finish is reached only when the car passes through its y in
      // the same column during this tick.
      boolean aboveFinish = carY <= finishY;
      carY += carVelocity;
      if (carVelocity > 0 && carY >= clampedY) {
        if (wasAbove) {
          boostFlag = true;
        }

        startStage2Helper();
        carY = clampedY;
        // Bounces back with a quarter of the speed; the shift floors toward negative infinity.
        // Speed 10 gives -3, and speed 3 gives -1, which stops the car.
        carVelocity = -carVelocity >> 2;
        if (Math.abs(carVelocity) <= 1) {
          phase = 0;
        }
      }

      if (carX == finishX && carY >= finishY && aboveFinish) {
        carY = finishY;
        phase = 3;
        startStage2Helper();
      }
    }

    updateMenu();
    if (phase == 3 && arrowFrames[timeIndex] >= 12) {
      result = 1;
      requestPop2(11);
    }

    if (checkTimeout()) {
      requestPop2(12);
    }

  }

  private static void drawTrack() {
    graphics.setColor(627697);
    int[] point = new int[2];

    for (int line = 0; line < trackLineCount; line++) {
      int x1 = ruleGrid[line][0];
      int y1 = ruleGrid[line][1];
      if (tiltOffset != 0) {
        ScaleUtil.rotatePoint(x1, y1, tiltOffset, point);
        x1 = point[0];
        y1 = point[1];
      }

      int x2 = ruleGrid[line][2];
      int y2 = ruleGrid[line][3];
      if (tiltOffset != 0) {
        ScaleUtil.rotatePoint(x2, y2, tiltOffset, point);
        x2 = point[0];
        y2 = point[1];
      }

      // Walls are 3 pixels thick, widened across their stored direction. The test uses the
      // unrotated coordinates, so the widening stays the same while the maze tilts.
      if (ruleGrid[line][0] == ruleGrid[line][2]) {
        for (int offset = -1; offset <= 1; offset++) {
          graphics.drawLine(x1 + 180 + offset, y1 + 335, x2 + 180 + offset, y2 + 335);
        }
      }

      if (ruleGrid[line][1] == ruleGrid[line][3]) {
        for (int offset = -1; offset <= 1; offset++) {
          graphics.drawLine(x1 + 180, y1 + 335 + offset, x2 + 180, y2 + 335 + offset);
        }
      }
    }

    int finishScreenX = finishX;
    int finishScreenY = finishY;
    if (tiltOffset != 0) {
      ScaleUtil.rotatePoint(finishScreenX, finishScreenY, tiltOffset, point);
      finishScreenX = point[0];
      finishScreenY = point[1];
    }

    // World origin maps to screen point (180, 335).
    finishScreenX += 180;
    finishScreenY += 335;
    drawLayer(61, 0, finishScreenX, finishScreenY);
    int carScreenX = carX;
    int carScreenY = carY;
    if (tiltOffset != 0) {
      ScaleUtil.rotatePoint(carScreenX, carScreenY, tiltOffset, point);
      carScreenX = point[0];
      carScreenY = point[1];
    }

    carScreenX += 180;
    carScreenY += 335;
    if (phase == 3) {
      int frame = 9 + arrowFrames[timeIndex];
      if (frame >= 14) {
        frame = 14;
      }

      drawLayer(61, frame, carScreenX, carScreenY);
    } else if (boostFlag) {
      // Landing frames run 2 to 6, and boostFlag clears on the last one.
      int frame = 2 + arrowFrames[timeIndex];
      if (frame >= 6) {
        frame = 6;
        boostFlag = false;
      }

      drawLayer(61, frame, carScreenX, carScreenY);
    } else {
      drawLayer(61, 1, carScreenX, carScreenY);
    }

  }

  private static void showTrackButtons() {
    needsLayout2 = false;
    addButton(0, 465, 70, 78, 205, false);
    addButton(290, 465, 70, 78, 206, false);
    addButton(0, 585, 70, 55, 201, false);
  }

  /**
   * ruleTable[level] holds: 0 count, 1 speed range, 2 min height, 3 max height, 4 gravity.
   */
  private static void buildObstacles() {
    obstacles = new int[ruleTable[level][0]][9];
    obstaclePaths = new int[ruleTable[level][0]][];
    // The second mode is possible only from level 25 on.
    if (level >= 25) {
      modeIndex = ScaleUtil.randomRange(0, 1);
    } else {
      modeIndex = 0;
    }

    int maxHeight = ruleTable[level][3];
    int minHeight = ruleTable[level][2];
    int speedRange = ruleTable[level][1];
    int gravity = ruleTable[level][4];
    int count = ruleTable[level][0];
    int topHeight = maxHeight;
    // Raises the top so there are more height slots than obstacles. The re-roll loop below then
    // always finds a free slot for each of the count-1 other obstacles.
    if (maxHeight < minHeight + count + 1) {
      topHeight = minHeight + count + 1;
    }

    int[] launchSpeeds = new int[count];
    int[] usedHeights = new int[topHeight + 2 - minHeight];
    int highest = ScaleUtil.randomRange(0, count - 1);

    for (int index = 0; index < count; index++) {
      if (highest == index) {
        if (modeIndex == 0) {
          // The chosen obstacle gets topHeight+2, above any slot height the others can get. In
          // mode 1 it is negated, so it gets the smallest value instead.
          launchSpeeds[index] = topHeight + 2;
        } else {
          launchSpeeds[index] = topHeight + 2;
          launchSpeeds[index] = -launchSpeeds[index];
        }

        launchSpeeds[index] = ScaleUtil.toFixed(195 + launchSpeeds[index]);
      } else {
        int slot;
        do {
          slot = ScaleUtil.randomRange(0, usedHeights.length - 3);
        } while (usedHeights[slot] == 1);

        usedHeights[slot] = 1;
        launchSpeeds[index] = minHeight + slot;
        if (ScaleUtil.randomRange(0, 100) > 50) {
          launchSpeeds[index] = -launchSpeeds[index];
        }

        launchSpeeds[index] = ScaleUtil.toFixed(195 + launchSpeeds[index]);
      }
    }

    for (int index = 0; index < launchSpeeds.length; index++) {
      System.out.print((new StringBuffer()).append(ScaleUtil.fromFixed(launchSpeeds[index])).append(",").toString());
    }

    System.out.println("");
    // Each obstacle takes a different one of 9 lanes. The re-roll loop only ends while a free lane
    // remains, so count must be at most 9.
    int[] usedLanes = new int[9];

    for (int index = 0; index < count; index++) {
      obstacles[index][0] = ScaleUtil.toFixed(ScaleUtil.randomRange(34, 326));
      obstacles[index][2] = ScaleUtil.randomRange(0, 100) < 50 ? 0 : 1;
      obstacles[index][3] = index;
      obstacles[index][5] = ScaleUtil.toFixed(ScaleUtil.randomRange(-speedRange << 1, speedRange + 1)) / 16;
      obstacles[index][6] = 0;

      do {
        obstacles[index][8] = ScaleUtil.randomRange(0, 8);
      } while (usedLanes[obstacles[index][8]] == 1);

      usedLanes[obstacles[index][8]] = 1;
    }

    nearestObstacle = 0;
    int bestY = 500;
    if (modeIndex == 1) {
      bestY = -100;
    }

    for (int index = 0; index < count; index++) {
      int[] path = new int[300];
      int steps = 0;
      int y = 775;
      if (obstacles[index][2] == 0) {
        y -= 34;
      } else {
        y -= 28;
      }

      // Steps the obstacle upward while its speed stays positive; gravity lowers the speed each
      // step. The last step, taken once the speed is no longer positive, is dropped from the
      // stored path.
      do {
        path[steps] = y;
        launchSpeeds[index] -= ScaleUtil.toFixed(gravity) / 16;
        y -= ScaleUtil.fromFixed(launchSpeeds[index] / 16);
        ++steps;
      } while (launchSpeeds[index] > 0);

      obstaclePaths[index] = new int[steps - 1];
      System.arraycopy(path, 0, obstaclePaths[index], 0, steps - 1);
      int endY = obstaclePaths[index][steps - 2] - (obstacles[index][2] == 0 ? 34 : 28);
      // Mode 0 picks the obstacle whose path ends highest (smallest y); mode 1 picks the lowest
      // one.
      if (modeIndex == 0) {
        if (endY < bestY) {
          bestY = endY;
          nearestObstacle = index;
        }
      } else if (endY > bestY) {
        bestY = endY;
        nearestObstacle = index;
      }
    }

    // Stored 1-based.
    ++nearestObstacle;

    for (int index = 0; index < count; index++) {
      obstacles[index][4] = ScaleUtil.nextInt(0, obstaclePaths[index].length - 1);
      obstacles[index][1] = ScaleUtil.nextInt(0, 100) < 50 ? -1 : 1;
    }

    phaseStartTime = 0L;
    countdown3 = 0;
    obstacleTarget = -1;
  }
}
