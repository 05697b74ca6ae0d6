import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas
  implements Runnable, PlayerListener
{
  static Graphics graphics = null;
  public static GloftBRC3 engine;
  private static long frameStartTime;
  public static long frameDelta;
  private static long blinkTime;
  private static int[][] levelData;
  public static int level;
  public static int phase;
  public static int result;
  private static long phaseStartTime;
  public static int selectedIndex3;
  private static boolean active;
  private static boolean needsReload;
  public static int cursorX6;
  public static int cursorX7;
  public static int[][] grid;
  private static boolean autoPlay;
  private static int gridW;
  private static int gridH;
  private static int gridD;
  private static int[][] comboTable;
  private static int boxCount;
  private static int[][] levelData3;
  private static int[] hpValues;
  private static int pathLength;
  private static int[] pieceCursor;
  public static int cursorY3;
  public static int clipX2;
  public static int scale;
  private static int alertTimer;
  private static byte[] dataBlock;
  private static int dataCount;
  private static byte[] compressedData;
  private static int[][] animGrid;
  private static int[][] obstacles;
  private static int[][] obstaclePaths;
  private static int modeIndex;
  private static int nearestObstacle;
  private static int obstacleTarget;
  private static int countdown3;
  private static int[] pieceValues;
  private static int[] leftPieces;
  private static int[] rightPieces;
  private static int leftCount;
  private static int rightCount;
  private static int choiceIndex;
  private static int side;
  private static int leftTimer;
  private static int rightTimer;
  private static boolean speedUp;
  public static Sprite[] sprites;
  private static Object[] resources;
  private static int[] colorTable2;
  private static int activeState;
  private static int[] arrowFrames;
  private static long[] animTimes2;
  private static int timeIndex;
  private static int lastStackDepth;
  public static String[] strings;
  private static int baseY3;
  private static char[] digitChars;
  private static boolean needsLayout2;
  private static int cellSize2;
  private static TouchEvent pendingEvent;

  private static void updateGameState2()
  {
    if (needsLayout2)
      initLevelMenu();
    if (needsReload)
    {
      clearTouchZones();
      buildObstacles();
      initLevelMenu();
      needsReload = false;
    }
    updateKeys();
    updateTimeLeft();
    // Touch ids below 201 are keypad zones from initLevelMenu; the same value lights that key
    // through alertTimer.
    if ((pendingEvent != null) && (pendingEvent.x < 201))
    {
      alertTimer = obstacleTarget = pendingEvent.x;
      pendingEvent = null;
    }
    // A key counts only if some obstacle shows that number (field 8 plus 1); otherwise the target
    // stays -1.
    if ((result == 0) && (obstacleTarget < 0))
      if ((obstacleTarget = getPressedKeyIndex()) > 0)
      {
        boolean found = false;
        for (int i = 0; i < obstacles.length; i++)
          if (obstacles[i][8] + 1 == obstacleTarget)
          {
            found = true;
            break;
          }
        if (!found)
          obstacleTarget = -1;
      }
      else
      {
        obstacleTarget = -1;
      }
    // nearestObstacle is 1-based. A wrong pick gets state 3 and the nearest obstacle always gets
    // state 2, so both stay visible while the rest fade.
    if (obstacleTarget > 0)
    {
      countdown3 = 100;
      if (obstacleTarget != obstacles[(nearestObstacle - 1)][8] + 1)
      {
        for (int i = 0; i < obstacles.length; i++)
        {
          if (obstacles[i][8] + 1 != obstacleTarget)
            continue;
          obstacles[i][6] = 3;
          obstacles[i][7] = 0;
          break;
        }
      }
      obstacles[(nearestObstacle - 1)][6] = 2;
      obstacles[(nearestObstacle - 1)][7] = 0;
    }
    // Obstacles in states 2, 3 or 8, or removed, are skipped, and one other obstacle per pass
    // starts its fade (state 8). Reaching the last index sets countdown3 to -1, which decides the
    // result below.
    if (countdown3 > 0)
    {
      for (int i = 0; i < obstacles.length; i++)
      {
        if (obstacles[i][6] == 2 || obstacles[i][6] == 3 || obstacles[i][6] == 8 || obstacles[i][6] < 0)
        {
          if (i != obstacles.length - 1)
            continue;
          countdown3 = -1; continue;
        }
        if ((countdown3 - 100) % 10 == 0)
        {
          obstacles[i][6] = 8;
          obstacles[i][7] = 0;
        }
        if (i != obstacles.length - 1)
          break;
        countdown3 = -1;
      }

      if (countdown3 > 0)
        countdown3 += 1;
    }
    if (countdown3 < 0)
    {
      if (obstacleTarget == obstacles[(nearestObstacle - 1)][8] + 1)
      {
        result = 1;

        queueState(11);
      }
      else
      {
        result = -1;
        queueState(11);
      }
    }
    if (checkTimeout())
      queueState(12);
  }

  private static void paintLevelMenu()
  {
    beginPaint();
    sprites[36].setAlpha(70);

    if (modeIndex == 0)
      sprites[36].paintFrame(graphics, 37, 180, 320, Sprite.anchors[2]);
    else
      sprites[36].paintFrame(graphics, 38, 180, 320, Sprite.anchors[2]);
    sprites[36].setAlpha(255);

    drawColorBar(colorTable2, 0, 765, 360, 30);
    if (active)
    {
      for (int l = 0; l < digitChars.length; l++)
      {
        int digitColor = 5;
        if (l == alertTimer - 1)
          digitColor = 9;
        // 100 means no key is lit.
        if (alertTimer == 100)
          digitColor = 5;
        char digit = digitChars[l];

        // Five keys per row; keys 5 to 9 move down one cell plus 5 and back five cells. With
        // cellSize2 = 10 a cell is 60 wide, so key 6 sits at x 72. initLevelMenu must use the same
        // geometry for its touch zones.
        int px = 12 + l * (cellSize2 + 30) * 3 / 2;
        int py = 440 + baseY3;
        if (l > 4)
        {
          py += (cellSize2 + 30) * 3 / 2 + 5;
          px -= 5 * (cellSize2 + 30) * 3 / 2;
        }

        drawKeyBox(px, py, (cellSize2 + 28) * 3 / 2, (cellSize2 + 28) * 3 / 2);
        drawText(new StringBuffer().append("").append(digit).toString(), px + (cellSize2 + 28) * 3 / 2 / 2, py + (cellSize2 + 20) * 3 / 2 / 2, 4112 | digitColor, 0);
      }

      for (int i = 0; i < obstacles.length; i++)
      {
        if (obstacles[i][6] >= 0)
        {
          // Obstacles move while painting, so their speed follows the paint rate. x is fixed-point
          // and bounces between 34 and 326.
          obstacles[i][0] += obstacles[i][5];

          if (obstacles[i][0] <= ScaleUtil.toFixed(34))
          {
            obstacles[i][0] = ScaleUtil.toFixed(34);

            obstacles[i][5] = (-obstacles[i][5]);
          }
          if (obstacles[i][0] >= ScaleUtil.toFixed(326))
          {
            obstacles[i][0] = ScaleUtil.toFixed(326);

            obstacles[i][5] = (-obstacles[i][5]);
          }

          int px = ScaleUtil.fromFixed(obstacles[i][0]);

          int py = obstaclePaths[i][obstacles[i][4]] / 2;
          obstacles[i][4] += obstacles[i][1];

          // The path index ping-pongs: below 0 it resumes at 1, past the end at length - 2, so
          // each path needs at least two entries.
          if (obstacles[i][4] < 0)
          {
            obstacles[i][1] = (-obstacles[i][1]);

            obstacles[i][4] = 1;
          }

          if (obstacles[i][4] >= obstaclePaths[i].length)
          {
            obstacles[i][1] = (-obstacles[i][1]);

            obstacles[i][4] = (obstaclePaths[i].length - 2);
          }

          int anim = obstacles[i][6];
          int txtIdx = 10 + obstacles[i][8];
          // Field 2 set to 1 switches states 0 to 3 to the alternate animation (+4) and label
          // frame (+9).
          if ((obstacles[i][2] == 1) && (obstacles[i][6] <= 3))
          {
            anim += 4;

            txtIdx += 9;
          }

          int py2 = sprites[36].getAnimFrame(anim, obstacles[i][7]);
          sprites[36].setAlpha(255);
          graphics.setClip(0, 0, 360, 640);
          sprites[36].paintAnimFrame(graphics, anim, py2, px, py, Sprite.anchors[0]);
          if (obstacles[i][6] != 8)
            sprites[36].paintFrame(graphics, txtIdx, px, py, Sprite.anchors[0]);
          sprites[36].setAlpha(30);
          graphics.setClip(0, 775, 360, 70);

          graphics.setClip(0, 0, 360, 640);
          obstacles[i][7] = ((obstacles[i][7] + 1) % sprites[36].getAnimLength(anim));
          if (obstacles[i][6] <= 1)
          {
            // Reaching path index 1 while moving forward starts state 1 and its sound; after frame
            // 8 the obstacle returns to idle state 0.
            if ((obstacles[i][4] == 1) && (obstacles[i][1] == 1))
            {
              obstacles[i][6] = 1;
              obstacles[i][7] = 0;

              if (!isMusicPlaying())
              {
                playSoundIfEnabled(39);
              }
            }
            if ((obstacles[i][7] == 8) && (obstacles[i][6] == 1))
            {
              obstacles[i][7] = 0;
              obstacles[i][6] = 0;
            }
          }

          // After the fade's last frame the obstacle is set to -1 and is no longer moved or drawn.
          if ((obstacles[i][6] == 8) && (obstacles[i][7] == sprites[36].getAnimLength(8) - 1))
            obstacles[i][6] = -1;
        }
      }
      if (result == -1)
        drawText(new StringBuffer().append(strings[524]).append(obstacles[(nearestObstacle - 1)][8] + 1).toString(), 180, 404, 4121, 0);

      if (modeIndex == 0)
        drawMessageBox(strings[551], 67, false);
      else
        drawMessageBox(strings[552], 67, false);
    }
    drawSelectionLabel();

    drawTimerHud(-1, -1);
  }

  private static void initLevelMenu()
  {
    int n = 1;
    for (int i = 0; i < digitChars.length; i++)
    {
      // Zone ids run 1 to 9, and the tenth key gets id 0.
      if (n == 10)
        n = 0;
      int px = 12 + i * (cellSize2 + 30) * 3 / 2;
      int py = 440 + baseY3;
      if (i > 4)
      {
        py += (cellSize2 + 30) * 3 / 2 + 5;
        px -= 5 * (cellSize2 + 30) * 3 / 2;
      }

      addTouchZone(px, py, (cellSize2 + 28) * 3 / 2, (cellSize2 + 28) * 3 / 2, n, false);

      n++;
    }

    // Zone 201 lies outside the digit ids, so the < 201 checks ignore it.
    addTouchZone(0, 585, 70, 55, 201, false);

    needsLayout2 = false;
    alertTimer = 100;
  }

  private static void drawPanels()
  {
    addTouchZone(10, 127, 138, 302, 0, false);
    addTouchZone(214, 127, 138, 302, 1, false);
  }

  /**
   * Counts greedy steps: each step takes the largest piece value not above what is left.
   * fillPieces makes the same choices, so true here means at most 10 slots, which is the 60 ints
   * each piece array holds.
   */
  private static boolean fitsInTenSteps(int total)
  {
    int i = 0; int v = 0;
    do
    {
      v = 0;
      for (int k = 0; k < pieceValues.length; k++)
      {
        if ((v >= pieceValues[k]) || (pieceValues[k] > total))
          continue;
        v = pieceValues[k];
      }
      i++;
    }

    while ((total -= v) > 0);

    return i <= 10;
  }

  /**
   * Same greedy pass as fitsInTenSteps. It stores each chosen value's index as a slot type and
   * returns the slot count.
   */
  private static int fillPieces(int total, int[] dest, boolean fromRight)
  {
    int i = 0; int v = 0; int idx = 0;
    do
    {
      v = 0; idx = 0;
      for (int k = 0; k < pieceValues.length; k++)
      {
        if ((v >= pieceValues[k]) || (pieceValues[k] > total))
          continue;
        v = pieceValues[k];
        idx = k;
      }
      i = setPieceSlot(dest, i, idx, fromRight);
    }

    while ((total -= v) > 0);

    return i;
  }

  // Each piece takes 6 ints: type, x, y, x speed, y speed, paired slot (-1 if none).
  private static int setPieceSlot(int[] data, int i, int idx, boolean fromRight)
  {
    int off = i * 6;
    data[off] = idx;
    // Two columns per side: even slots at 48 or 252, odd slots at 111 or 315. Rows are 57 apart,
    // so slot 3 sits at x 111 or 315, y 222.
    data[off + 1] = (fromRight ? i % 2 == 0 ? 252 : 315 : i % 2 == 0 ? 48 : 111);
    data[(off + 2)] = (165 + i / 2 * 57);
    // The x speed at off + 3 is not set here. On the arrays allocated in initLevelData it stays 0
    // until a bounce in animatePieces sets it.
    data[(off + 4)] = 4;
    data[(off + 5)] = -1;
    return i + 1;
  }

  /**
   * Swaps the types of random slot pairs before play and marks used slots with 1. The marks stay
   * at 1 until assignRandomPairs resets them, before the field is read as an index. With a count
   * below 2 no pair is drawn, so % count never sees zero.
   */
  private static void shufflePairs(int[] data, int count)
  {
    int pairs = count / 2;
    for (int p = 0; p < pairs; p++)
    {
      int a = ScaleUtil.randomRange(0, 100) % count;
      while (data[(a * 6 + 5)] != -1)
        a = (a + 1) % count;
      int b = ScaleUtil.randomRange(0, 100) % count;
      while (data[(b * 6 + 5)] != -1)
        b = (b + 1) % count;
      int tmp = data[(a * 6)];
      data[(a * 6)] = data[(b * 6)];
      data[(b * 6)] = tmp;
      data[(a * 6 + 5)] = 1;
      data[(b * 6 + 5)] = 1;
    }
  }

  /**
   * Links distinct slots two by two, so a slot's field 5 holds its partner's index. With an odd
   * count, one slot stays at -1. Before pair p at most 2p slots are taken, so both probing loops
   * always find a free slot.
   */
  private static void assignRandomPairs(int[] data, int count)
  {
    for (int i = 0; i < count; i++)
      data[(i * 6 + 5)] = -1;
    int pairs = count / 2;
    for (int p = 0; p < pairs; p++)
    {
      int a = ScaleUtil.randomRange(0, 100) % count;
      while (data[(a * 6 + 5)] != -1)
        a = (a + 1) % count;
      int b = ScaleUtil.randomRange(0, 100) % count;
      while ((data[(b * 6 + 5)] != -1) || (b == a))
        b = (b + 1) % count;
      data[(a * 6 + 5)] = b;
      data[(b * 6 + 5)] = a;
    }
  }

  /**
   * Clearing both links right after the swap makes each pair swap once. Without it, the partner's
   * turn in this loop would swap the two types back.
   */
  private static void applyPairSwaps(int[] data, int count)
  {
    for (int i = 0; i < count; i++)
    {
      int pair = data[(i * 6 + 5)];
      if (pair == -1)
        continue;
      int tmp = data[(i * 6)];
      data[(i * 6)] = data[(pair * 6)];
      data[(pair * 6)] = tmp;
      data[(i * 6 + 5)] = -1;
      data[(pair * 6 + 5)] = -1;
    }
  }

  /**
   * Only slots present on entry are visited (end), so appended slots are never split again. Each
   * branch's guard keeps the count at most 10 after appending. For example, case 25 with count 7
   * passes count + 2 < 10 and ends at exactly 10.
   */
  private static int splitPieceTypes(int[] data, int count, boolean fromRight)
  {
    int end = count;
    for (int i = 0; i < end; i++)
    {
      int off = i * 6;
      int type = pieceValues[data[off]];
      switch (type)
      {
      case 500:
        if (count + 6 < 10)
        {
          data[off] = 1;
          for (int k = 0; k < 3; k++)
            count = setPieceSlot(data, count, 1, fromRight);
          for (int k = 0; k < 2; k++)
            count = setPieceSlot(data, count, 2, fromRight);
        }
        else if (count + 5 < 10)
        {
          data[off] = 1;
          for (int k = 0; k < 4; k++)
            count = setPieceSlot(data, count, 2, fromRight);
        }
        break;
      case 100:
        if (count + 5 < 10)
        {
          data[off] = 2;
          count = setPieceSlot(data, count, 3, fromRight);
          count = setPieceSlot(data, count, 4, fromRight);
          count = setPieceSlot(data, count, 4, fromRight);
          count = setPieceSlot(data, count, 5, fromRight);
        }
        else if (count + 3 < 10)
        {
          data[off] = 2;
          count = setPieceSlot(data, count, 3, fromRight);
          count = setPieceSlot(data, count, 3, fromRight);
        }
        else if (count + 2 < 10)
        {
          data[off] = 2;
          count = setPieceSlot(data, count, 2, fromRight);
        }
        break;
      case 50:
        if (count + 5 < 10)
        {
          data[off] = 4;
          for (int k = 0; k < 4; k++)
            count = setPieceSlot(data, count, 4, fromRight);
        }
        else if (count + 3 < 10)
        {
          data[off] = 3;
          count = setPieceSlot(data, count, 4, fromRight);
          count = setPieceSlot(data, count, 4, fromRight);
          count = setPieceSlot(data, count, 5, fromRight);
        }
        else if (count + 2 < 10)
        {
          data[off] = 3;
          count = setPieceSlot(data, count, 3, fromRight);
        }
        break;
      case 25:
        if (count + 5 < 10)
        {
          data[off] = 5;
          for (int k = 0; k < 4; k++)
            count = setPieceSlot(data, count, 5, fromRight);
        }
        else if (count + 2 < 10)
        {
          data[off] = 4;
          for (int k = 0; k < 3; k++)
            count = setPieceSlot(data, count, 5, fromRight);
        }
        else if (count + 3 < 10)
        {
          data[off] = 4;
          count = setPieceSlot(data, count, 4, fromRight);
          count = setPieceSlot(data, count, 5, fromRight);
        }
        break;
      case 10:
        if (count + 6 < 10)
        {
          data[off] = 5;
          for (int k = 0; k < 5; k++)
            count = setPieceSlot(data, count, 6, fromRight);
        }
        else if (count + 2 < 10)
        {
          data[off] = 5;
          count = setPieceSlot(data, count, 5, fromRight);
        }
        break;
      case 5:
        if (count + 5 < 10)
        {
          data[off] = 6;
          for (int k = 0; k < 4; k++)
            count = setPieceSlot(data, count, 6, fromRight);
        }
        break;
      }

    }

    return count;
  }

  private static void initLevelData()
  {
    // Level row: [0] minimum total, [1] spread, [2] split one side, [3] pre-shuffle, [4] and [5]
    // left and right timers in seconds.
    int[] lv = ((int[][])resources[27])[level];
    int min = lv[0];
    int max = min + lv[1];
    leftPieces = new int[60];
    rightPieces = new int[60];

    int total = ScaleUtil.randomRange(min, max);
    // Both totals must fit in at most 10 pieces and must differ; random draws repeat until they
    // do.
    while (!fitsInTenSteps(total))
      total = ScaleUtil.randomRange(min, max);
    int total2 = total;
    while ((total2 == total) || (!fitsInTenSteps(total2)))
      total2 = ScaleUtil.randomRange(min, max);
    leftCount = fillPieces(total, leftPieces, false);
    rightCount = fillPieces(total2, rightPieces, true);

    boolean splitLeft = lv[2] > 0;
    if (splitLeft)
    {
      boolean isLeft = ScaleUtil.randomRange(0, 100) < 50;
      if (isLeft)
        leftCount = splitPieceTypes(leftPieces, leftCount, false);
      else
        rightCount = splitPieceTypes(rightPieces, rightCount, true);
    }

    boolean swap = lv[3] > 0;
    if (swap)
    {
      shufflePairs(leftPieces, leftCount);
      shufflePairs(rightPieces, rightCount);
    }
    leftTimer = lv[4] * 1000;
    rightTimer = lv[5] * 1000;
    speedUp = false;

    // side is the pile with the larger total. The totals never tie, so every pick is either right
    // or wrong.
    side = total > total2 ? 0 : 1;
    choiceIndex = 0;
    phase = 0;
    resetStateCount();
  }

  private static void animatePieces()
  {
    // Only the pile opposite side moves, which is the smaller total.
    int[] pieces = side == 0 ? rightPieces : leftPieces;
    int count = side == 0 ? rightCount : leftCount;
    for (int i = 0; i < count; i++)
    {
      int idx = i * 6;
      pieces[(idx + 1)] += pieces[(idx + 3)];

      pieces[(idx + 2)] += pieces[(idx + 4)];
      pieces[(idx + 4)] += 5;
      if (pieces[(idx + 2)] <= 405)
        continue;
      pieces[(idx + 2)] = 405;

      pieces[(idx + 4)] = ((-pieces[(idx + 4)] << 1) / 3);
      int v = ScaleUtil.randomRange(8, 32);
      pieces[(idx + 3)] = (pieces[(idx + 1)] < 180 ? -v : v);
    }
  }

  private static void updateGamePhase()
  {
    if (needsLayout2)
      drawPanels();
    if (needsReload)
    {
      clearTouchZones();
      initLevelData();
      drawPanels();
      needsReload = false;
    }
    if (phase == 0)
    {
      // The slide-in offset reaches 0 once arrowFrames[timeIndex] passes 11 (180 - 12 * 16 < 0).
      int delay = 180 - (arrowFrames[timeIndex] << 4);
      delay = Math.max(0, delay);

      if (delay <= 0)
      {
        phase = 1;
        phaseStartTime = 0L;
      }
      // Both timers are restarted on every frame of phase 0, so they only run from the frame phase
      // 1 begins.
      startTimer(0, leftTimer);
      startTimer(1, rightTimer);
    }

    if (phase == 1)
    {
      tickTimers();

      // A left timer of zero turns off the mid-round swaps.
      if ((leftTimer > 0) && (isTimerExpired(0)))
      {
        assignRandomPairs(leftPieces, leftCount);
        assignRandomPairs(rightPieces, rightCount);
        phase = 3;
        startTimer(0, 500);
      }
    }
    if (phase == 3)
    {
      tickTimers();

      if (isTimerExpired(0))
      {
        applyPairSwaps(leftPieces, leftCount);
        applyPairSwaps(rightPieces, rightCount);
        startTimer(0, leftTimer);

        phase = 1;
      }
    }
    if ((phase == 3) || (phase == 1))
    {
      // speedUp is set at most once per round; its 3 s timer drives the blinking in drawPieces.
      if ((rightTimer > 0) && (isTimerExpired(1)) && (!speedUp))
      {
        speedUp = true;
        startTimer(1, 3000);
      }

      // Touch zones 0 and 1 from drawPanels map straight to choiceIndex.
      if ((pendingEvent != null) && (pendingEvent.x < 201))
      {
        choiceIndex = pendingEvent.x;
        phase = 2;
        pendingEvent = null;
      }

      if (checkKeyPressed(516))
      {
        choiceIndex = 0;
        phase = 2;
      }
      if (checkKeyPressed(2049))
      {
        choiceIndex = 1;
        phase = 2;
      }

      updateKeys();
    }

    if (phase == 2)
    {
      animatePieces();
      if (choiceIndex == side)
        result = 1;
      else
        result = -1;

      queueState(11);
    }

    if (checkTimeout())
    {
      queueState(12);
    }
  }

  private static void paintGamePhase()
  {
    beginPaint();
    if (active)
    {
      drawTiledImage(graphics, 9, 129, 137, 300, 2147483647);

      drawTiledImage(graphics, 213, 129, 137, 300, 2147483647);

      drawLayer(62, 0, 78, 270);
      drawLayer(62, 0, 282, 270);
      autoPlay = false;
      // While the result shows (state 11), anim 1 marks the picked pile until
      // arrowFrames[lastStackDepth] passes 5. After that, anim 3 marks the larger pile and anim 2
      // the other, the second only after a wrong pick.
      if (activeState == 11)
      {
        autoPlay = true;

        if (arrowFrames[lastStackDepth] > 5)
        {
          int arrowD = side == 0 ? 3 : 2;

          if ((arrowD == 3) || (result == -1))
          {
            drawAnimSprite(62, arrowD, arrowFrames[timeIndex], 78, 270);
          }

          arrowD = side == 1 ? 3 : 2;
          if ((arrowD == 3) || (result == -1))
          {
            drawAnimSprite(62, arrowD, arrowFrames[timeIndex], 282, 270);
          }
        }
        else
        {
          int x = choiceIndex == 0 ? 78 : 282;
          drawAnimSprite(62, 1, arrowFrames[timeIndex], x, 270);
        }
      }

      drawPieces(leftPieces, leftCount);
      drawPieces(rightPieces, rightCount);
      drawMessageBox(strings[553], 67, false);
    }
    drawSelectionLabel();

    drawTimerHud(-1, -1);
  }

  private static void drawPieces(int[] pieces, int count)
  {
    for (int i = 0; i < count; i++)
    {
      int idx = i * 6;
      int type = pieces[idx];
      int px = pieces[(idx + 1)];
      int py = pieces[(idx + 2)];
      int s;
      // During the 500 ms swap, t places the piece between its partner's position (t = 0) and its
      // own (t = 500).
      if ((phase == 3) && ((s = pieces[(idx + 5)]) != -1))
      {
        int px2 = pieces[(s * 6 + 1)];
        int py2 = pieces[(s * 6 + 2)];
        int t = (int)animTimes2[0];
        px = px2 + (px - px2) * t / 500;
        py = py2 + (py - py2) * t / 500;
      }
      int dx = 0;
      if (phase == 0)
      {
        dx = 180 - (arrowFrames[timeIndex] << 4);
        dx = Math.max(0, dx);
        if (px < 180)
          dx = -dx;
      }
      boolean visible = true;
      // The overlay blinks faster as the 3 s timer runs down: period 8 of blinkTime above 1500 ms,
      // 4 above 1000, 2 above 500, hidden below that.
      if (speedUp)
      {
        int time = (int)animTimes2[1];
        if (time > 1500)
          visible = blinkTime % 8L < 4L;
        else if (time > 1000)
          visible = blinkTime % 4L < 2L;
        else if (time > 500)
          visible = blinkTime % 2L < 1L;
        else
          visible = false;
      }

      drawLayer(62, type + 1, px + dx, py);
      if (!visible)
        continue;
      drawLayer(62, type + 20, px + dx, py);
    }
  }

}
