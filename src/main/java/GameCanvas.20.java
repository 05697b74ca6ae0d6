import java.util.Calendar;
import java.util.TimeZone;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;

/**
 * Canvas whose screens keep all their state in static fields; each screen has an update method for
 * input and a draw method for output.
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
   static Graphics graphics = null;
   public static GloftBRC3 engine;
   private static long lastUpdateTime;
   public static long currentTime;
   private static boolean isPaused;
   private static long animTime;
   private static String pendingText = "";
   private static int[][] menuTable;
   private static int[] menuState;
   private static int zoomScale = 4096;
   private static int selectedIndex;
   public static int transitionState;
   public static int screenMode;
   private static int nextMode;
   public static int frameCount;
   public static int tickCount;
   public static int[] layoutValues;
   private static boolean loadingDone;
   private static int loadStep;
   private static boolean needsRepaint;
   private static int keyCode;
   private static int keyHeld;
   private static int keyReleased;
   private static boolean keyPressedFlag;
   private static int pressedKeys;
   private static byte[] resourceData;
   private static boolean resourceLoaded;
   private static int[] resourceOffsets;
   private static int[][] resourceTable;
   private static ResourcePack resourcePack;
   private static int pointerX;
   private static int pointerY;
   private static int dragX;
   private static int dragY;
   private static int releaseX;
   private static int releaseY;
   private static int pointerState;
   public static int[][] buttonTable;
   public static int languageIndex;
   private static int[] keyMap;
   private static byte[] saveBuffer;
   private static int[] softkeyIds;
   private static int scrollOffset;
   private static int scrollTarget;
   private static int scrollSpeed;
   private static int scrollLimit;
   public static int difficulty;
   private static int[] dialogParams;
   private static int lastPercent;
   private static int introStep;
   private static int introSkipStep;
   private static boolean introFinished;
   private static String[][] statsRows;
   private static int statsPage;
   private static int statsNextPage;
   private static int statsPageCount;
   private static long totalPlayTime;
   private static long sessionStart;
   private static int firstYear;
   private static int firstMonth;
   private static int firstDay;
   private static int graphIndex;
   private static int[] graphLineColors;
   private static int[] skillScores;
   private static long introTicks;
   private static int[] graphTitleIds;
   private static int[][] optionItems;
   private static boolean soundFxEnabled;
   private static boolean musicEnabled;
   private static int[][] audioItems;
   private static boolean selectionHidden;
   public static int[] settings;
   public static Sprite[] sprites;
   private static int deviceType;
   private static int controlType;
   private static int itemStyle;
   private static long[] timers;
   private static int lastTextWidth;
   public static String[] texts;
   private static boolean textOutline;
   private static byte[] saveData;
   private static int layoutOffsetY;
   private static int[][] confirmItems;
   private static int[] graphPointColors;
   private static int[] optionState;
   private static int[] audioState;
   private static int[] confirmState;
   private static boolean pointerReleased;
   private static boolean needsLayout;
   private static TouchZone touchedZone;
   private static boolean prevRequested;
   private static boolean nextRequested;

   private static void drawRecordValue() {
      drawValueText(69, saveData[403], 180, 280);
   }

   private static void drawPercentGauge(int percent, int posX, int posY, boolean showTrend, int scaleMode) {
      if (scaleMode == 4096) {
         sprites[57].paintFrame(graphics, 0, 180, 320, 0);
         // Frame 1+percent/5 picks one of 21 fill frames for 0..100; 47 percent gives frame 10.
         sprites[57].paintFrame(graphics, 1 + percent / 5, 180, 320, 0);
         textOutline = false;
         // This call is drawn at the origin with the outline off, and the width it leaves in
         // lastTextWidth then centres the number and % sign around x 180.
         drawText(replaceToken(texts[1502], "[V]", "" + percent), 0, 0, 20480, 0);
         textOutline = true;
         int width = lastTextWidth;
         drawText("%", 180 + width / 2, 320, 20512, 0);
         // A value that changed since the previous call is drawn 3 pixels higher; lastPercent is
         // updated at the end, so the raise lasts one call.
         if (lastPercent == percent) {
            drawText("" + percent, 180 - width / 2, 320, 20480, 0);
         } else {
            drawText("" + percent, 180 - width / 2, 317, 20480, 0);
         }
         if (showTrend) {
            // arrow comparing the current average with the stored one
            if (averageSkill() == saveData[395]) {
               sprites[53].paintFrame(graphics, 4, 180 - width / 2 - 2, 322, 0);
            } else if (averageSkill() <= saveData[395]) {
               sprites[53].paintFrame(graphics, 5, 180 - width / 2 - 2, 322, 0);
            } else {
               sprites[53].paintFrame(graphics, 6, 180 - width / 2 - 2, 322, 0);
            }
         }
      } else if (scaleMode == 8192) {
         sprites[57].resetTransform();
         sprites[57].paintFrame(graphics, 34, 180, 320, 0);
         sprites[57].paintFrame(graphics, 35 + percent / 5, 180, 320, 0);
         drawText(replaceToken(texts[1502], "[V]", "" + percent), 180, 320, 20496, 0);
      } else {
         sprites[57].setScale(scaleMode, scaleMode);
         sprites[57].paintFrame(graphics, 0, 180, 320, 0);
         sprites[57].paintFrame(graphics, 1 + percent / 5, 180, 320, 0);
         drawText(replaceToken(texts[1502], "[V]", "" + percent), 180, 320, 20496, 0);
      }
      lastPercent = percent;
   }

   // Appends a value to an 8-entry history in the save data, dropping the oldest entry when full.
   private static void pushHistory(int base, int countIndex, byte value) {
      // A count of 8 or more is clamped to 8; the first seven entries then move down one place and
      // the new value goes in the last slot, base+7.
      if (saveData[countIndex] >= 8) {
         saveData[countIndex] = 8;
         for (int k = 0; k < 7; k++) {
            saveData[base + k] = saveData[base + k + 1];
         }
         saveData[base + saveData[countIndex] - 1] = value;
         return;
      }
      saveData[base + saveData[countIndex]] = value;
      saveData[countIndex]++;
   }

   private static void updateIntro() {
      introTicks += 1L;
      if (introTicks < 20L) {
         drawIntro();
      }
      if (isKeyPressed(1040)) {
         if (introTicks >= 80L) {
            introFinished = true;
            nextMode = 2;
            changeState(0);
         } else if (introTicks <= 40L && introTicks > 20L) {
            introTicks = 41L;
            introStep = introSkipStep;
         }
      }
      if (introTicks == 41L) {
         stopMusic(40);
         playSound(35);
      }
   }

   private static void updateConfirmDialog() {
      if (needsLayout) {
         createDefaultZones();
      }
      layoutMenu(confirmItems, confirmState);
      handleMenuInput();
      setInfoText(418 + selectedIndex, 0, 0);
      if (isKeyPressed(131072) || pointerReleased && touchedZone != null && touchedZone.id == 202) {
         pointerReleased = false;
         touchedZone = null;
         clearTouchZones();
         pointerReleased = false;
         goBack();
      }
      if (isConfirmPressed() || touchedZone != null && touchedZone.id == 207) {
         touchedZone = null;
         clearTouchZones();
         pointerReleased = false;
         if (selectedIndex == 0) {
            switchScreen(47);
         }
         if (2 == selectedIndex) {
            switchScreen(48);
         }
         if (selectedIndex == 1) {
            switchScreen(49);
         }
         if (3 == selectedIndex) {
            switchScreen(71);
         }
      }
   }

   private static void updateBackScreen() {
      // Zones are rebuilt only when a layout is requested, and the pending release is dropped so a
      // touch from the previous screen does not count.
      if (needsLayout) {
         addTouchZone(290, 585, 70, 55, 202, false);
         needsLayout = false;
         pointerReleased = false;
      }
      if (isKeyPressed(131072) || pointerReleased && touchedZone != null && touchedZone.id == 202) {
         pointerReleased = false;
         touchedZone = null;
         closeAndReset();
         goBack();
      }
   }

   private static String formatDate() {
      Calendar now = Calendar.getInstance(TimeZone.getDefault());
      String year = String.valueOf(now.get(Calendar.YEAR));
      // Calendar.MONTH is zero-based, so the month names are the twelve texts from 84 (first
      // month) to 95.
      String month = texts[84 + now.get(Calendar.MONTH)];
      String day = String.valueOf(now.get(Calendar.DAY_OF_MONTH));
      if (day.length() < 2) {
         day = "0" + day;
      }
      return replaceToken(replaceToken(replaceToken(texts[1478], "[D]", day), "[M]", month), "[Y]", year);
   }

   private static void drawDateTime() {
      fillRectAlpha(graphics, 0, 60, 360, 27, Integer.MAX_VALUE);
      Calendar now = Calendar.getInstance(TimeZone.getDefault());
      // Calendar.HOUR runs 0 to 11, so noon reads 0 with PM and becomes 12 in hour24, while
      // midnight stays 0.
      int hour = now.get(Calendar.HOUR);
      String hourText = String.valueOf(hour);
      int minute = now.get(Calendar.MINUTE);
      String minuteText = String.valueOf(minute);
      if (minuteText.length() == 1) {
         minuteText = "0" + minuteText;
      }
      boolean fullHour = minute == 0;
      String text = replaceToken(texts[1479], "[H]", hourText);
      boolean morning = now.get(Calendar.AM_PM) == 0;
      int hour24 = hour;
      if (!morning) {
         hour24 = hour + 12;
      }
      text = replaceToken(replaceToken(text, "[H24]", "" + hour24), "[M]", minuteText);
      // On the hour the [M!0] token is removed so that format can omit the minutes.
      if (fullHour) {
         text = replaceToken(text, "[M!0]", "");
      } else {
         text = replaceToken(text, "[M!0]", minuteText);
      }
      text = replaceToken(text, "[AP]", morning ? "AM" : "PM");
      drawText(text, 60, 64, 0, 0);
      drawText(formatDate(), 356, 64, 32, 0);
   }

   private static void closeAndReset() {
      clearTouchZones();
      pointerReleased = false;
      createDefaultZones();
   }

   private static void initStatistics() {
      statsRows = new String[8][2];
      for (int row = 0; row <= 7; row++) {
         statsRows[row][0] = texts[row + 260];
      }
      int sessionCount = Utils.readInt(saveData, 513);
      int percentTotal = Utils.readInt(saveData, 517);
      int timeTotal = Utils.readInt(saveData, 509);
      Calendar now = Calendar.getInstance(TimeZone.getDefault());
      int year = now.get(Calendar.YEAR);
      int month = now.get(Calendar.MONTH);
      int day = now.get(Calendar.DAY_OF_MONTH);
      // With no stored first day, today becomes the first day, so the first run shows the
      // zero-days text.
      if (firstYear == 0) {
         firstYear = year;
         firstMonth = month;
         firstDay = day;
      }
      int startYear = firstYear;
      int startMonth = firstMonth;
      int startDay = firstDay;
      int baseYear = Math.min(year, startYear);
      // day numbers of today and of the first session, counted from the earlier year
      int todayNumber = 0;
      for (int y = baseYear; y < year; y++) {
         todayNumber += isLeapYear(y) ? 366 : 365;
      }
      for (int m = 0; m < month; m++) {
         // Calendar.MONTH is zero-based, so m+1 passes a one-based month and only months before
         // the current one are added.
         todayNumber += daysInMonth(year, m + 1);
      }
      todayNumber += day;
      int firstNumber = 0;
      for (int y = baseYear; y < startYear; y++) {
         firstNumber += isLeapYear(y) ? 366 : 365;
      }
      for (int m = 0; m < startMonth; m++) {
         firstNumber += daysInMonth(startYear, m + 1);
      }
      int daysSince = todayNumber - (firstNumber + startDay);
      // Zero or a negative count (same day, or a clock set back) shows the fixed text instead of a
      // day count.
      if (daysSince <= 0) {
         statsRows[0][1] = texts[1480];
      } else {
         statsRows[0][1] = daysSince + " " + texts[102];
      }
      statsRows[3][1] = formatCount(sessionCount);
      int averagePercent = 0;
      // Without sessions both averages stay 0 instead of dividing by zero.
      if (sessionCount != 0) {
         averagePercent = Utils.divide(percentTotal * 100, sessionCount);
      }
      statsRows[4][1] = replaceToken(texts[1502], "[V]", "" + Utils.roundValue(averagePercent));
      int averageTime = 0;
      if (sessionCount != 0) {
         averageTime = Utils.divide(timeTotal, sessionCount);
      }
      statsRows[5][1] = Utils.roundValue(averageTime / 1000) + " " + texts[269];
      // Starting from Integer.MIN_VALUE lets the first game win even with a negative score; the
      // strict comparison keeps the earliest game on ties.
      int bestScore = Integer.MIN_VALUE;
      int bestGame = 0;
      int[] categoryTotals = new int[7];
      int playedCount = 0;
      for (int game = 0; game < 35; game++) {
         if (isGamePlayed(game)) {
            playedCount++;
         }
         // Scores are 4-byte values from offset 521, so game 3 is read at 533.
         int score = Utils.readInt(saveData, 521 + (game << 2));
         if (score > bestScore) {
            bestScore = score;
            bestGame = game;
         }
         // Five games share a category, so the 35 games fill the seven totals; game 12 adds to
         // category 2.
         categoryTotals[game / 5] += score;
      }
      statsRows[1][1] = "" + playedCount;
      int bestTotal = Integer.MIN_VALUE;
      int bestCategory = 0;
      for (int category = 0; category < 7; category++) {
         int total = categoryTotals[category];
         if (total > bestTotal) {
            bestTotal = total;
            bestCategory = category;
         }
      }
      statsRows[6][1] = texts[bestCategory + 63];
      int nameIndex = gameNameIndex(bestGame);
      statsRows[7][1] = texts[nameIndex] + " (" + texts[63 + bestGame / 5] + ")";
      statsPageCount = 2;
      statsPage = 0;
      transitionState = 0;
      startTimer(0, 300);
   }

   /**
    * Paging runs as a small state machine on timer 0: state 0 lets the page slide in and becomes 1
    * when the timer ends; only state 1 accepts next/previous; state 3 slides the page out and,
    * when the timer ends, shows statsNextPage and returns to 0.
    */
   private static void updateStatsPaging() {
      tickTimers();
      if (transitionState == 0 && isTimerDone(0)) {
         transitionState = 1;
      }
      if (transitionState == 3 && isTimerDone(0)) {
         transitionState = 0;
         startTimer(0, 300);
         statsPage = statsNextPage;
      }
      if (transitionState == 1) {
         if (isKeyPressed(2049) || nextRequested) {
            nextRequested = false;
            statsNextPage = (statsPage + 1) % statsPageCount;
            transitionState = 3;
            startTimer(0, 300);
         }
         if (isKeyPressed(516) || prevRequested) {
            prevRequested = false;
            // Adding statsPageCount before the remainder keeps the result non-negative, since
            // Java's % keeps the sign of a negative left side; page 0 of 2 gives (0-1+2)%2 = 1.
            statsNextPage = (statsPage - 1 + statsPageCount) % statsPageCount;
            transitionState = 3;
            startTimer(0, 300);
         }
      }
   }

   private static void updateStatistics() {
      if (needsLayout) {
         addTouchZone(290, 585, 70, 55, 202, false);
         addTouchZone(70, 385 + layoutOffsetY, 90, 75, 205, false);
         addTouchZone(180, 385 + layoutOffsetY, 90, 75, 206, false);
         needsLayout = false;
         pointerReleased = false;
      }
      if (isKeyPressed(131072) || pointerReleased && touchedZone != null && touchedZone.id == 202) {
         pointerReleased = false;
         touchedZone = null;
         clearTouchZones();
         pointerReleased = false;
         goBack();
      }
      // Stored play time plus the time since sessionStart is written back to the save data on
      // every update.
      long playTime = totalPlayTime + System.currentTimeMillis() - sessionStart;
      Utils.writeLong(saveData, 681, playTime);
      String[] row = statsRows[2];
      long totalSeconds = playTime / 1000L;
      long seconds = totalSeconds % 60L;
      long totalMinutes = totalSeconds / 60L;
      long minutes = totalMinutes % 60L;
      // Hours are not wrapped at 24; 90061 seconds shows as 25:01:01.
      long hours = totalMinutes / 60L;
      row[1] = "" + hours + ":" + (minutes < 10L ? "0" : "") + minutes + ":"
            + (seconds < 10L ? "0" : "") + seconds;
      updateStatsPaging();
   }

   private static void drawStatistics() {
      drawBackground(0);
      drawTitleBar(true, 96, 0);
      drawDateTime();
      // Four rows per page, so page 1 starts at row 4 and the eight rows fill exactly the two
      // pages set in initStatistics.
      int firstRow = statsPage << 2;
      int y = 155;
      int slide = 0;
      // offset grows with the square of timers[0]: at 300 it is 300*300*360/90000 = 360, a full
      // 360-pixel screen width, and at 150 it is only 90, so the slide eases rather than moving at
      // a constant speed.
      int offset = (int) (timers[0] * timers[0] * 360L / 90000L);
      if (transitionState == 0) {
         slide = offset;
      }
      if (transitionState == 3) {
         slide = 360 - offset;
      }
      int row;
      for (int k = 0; k < 4 && (row = k + firstRow) < statsRows.length; k++) {
         drawText(statsRows[row][0], 30 - slide, y, 0, 0);
         drawText(statsRows[row][1], slide + 54, y + 24, 1, 0);
         y += 75;
      }
      drawText((statsPage + 1) + "/" + statsPageCount, 180, 580, 16, 0);
      drawAnimFrame(58, 2, animTime, 135, 595);
      drawAnimFrame(58, 3, animTime, 225, 595);
      drawSoftkeys(-1, 408);
   }

   private static int averageSkill() {
      // Five scores are summed and divided by 50, i.e. averaged and then divided by 10; five
      // scores of 800 give 4000/50 = 80.
      return (skillScores[0] + skillScores[1] + skillScores[2] + skillScores[3] + skillScores[4]) / 50;
   }

   private static int graphTextId() {
      int textId = 462;
      if (graphIndex == 7) {
         textId = 461;
      }
      if (graphIndex == 8) {
         textId = 463;
      }
      return textId;
   }

   private static void updateGraphs() {
      if (isKeyPressed(131072) || pointerReleased && touchedZone != null && touchedZone.id == 202) {
         pointerReleased = false;
         touchedZone = null;
         goBack();
      }
      if (isKeyPressed(516) || prevRequested) {
         prevRequested = false;
         // Adding 9 keeps the index non-negative when stepping back from 0: (0+9-1)%9 = 8.
         graphIndex = (graphIndex + 9 - 1) % 9;
         showTextBox(graphTextId(), 0, 5, 17, 413, 235, 84, 0, 3);
      }
      if (isKeyPressed(2049) || nextRequested) {
         nextRequested = false;
         graphIndex = (graphIndex + 1) % 9;
         showTextBox(graphTextId(), 0, 5, 17, 413, 235, 84, 0, 3);
      }
   }

   private static void drawGraphs() {
      drawBackground(0);
      drawTitleBar(true, 103, 0);
      if (graphIndex == 1) {
         sprites[55].setAlpha(255);
         sprites[55].paintFrame(graphics, 0, 180, 255, 0);
         for (int k = 0; k < skillScores.length; k++) {
            int value = skillScores[k] / 10;
            int barTop = 480 - value;
            sprites[55].setPalette(k);
            sprites[55].paintFrame(graphics, 1, 60 + k * 60, barTop, 0);
            sprites[55].paintFrame(graphics, 2, 60 + k * 60, 255, 0);
            drawText(replaceToken(texts[1502], "[V]", "" + value), 60 + k * 60, barTop - 225 - 30,
                  16, 0);
         }
         // The clip is narrowed for the overlay and restored to the full 360x640 screen afterwards
         // so later drawing is not cut off.
         graphics.setClip(0, 265, 360, 375);
         sprites[47].paintFrame(graphics, 0, 180, 320, 0);
         for (int k = 0; k < skillScores.length; k++) {
            sprites[49].paintFrame(graphics, k + 7, 60 + k * 60, 262, 0);
         }
         graphics.setClip(0, 0, 360, 640);
      } else {
         int[] points = new int[8];
         int lastPoint = 0;
         sprites[55].setAlpha(255);
         if (graphIndex == 7) {
            sprites[55].paintFrame(graphics, 5, 180, 270, 0);
            for (int k = 0; k < points.length; k++) {
               points[k] = saveData[k + 94] * 180 / 100;
            }
            if (saveData[84] > 0) {
               lastPoint = saveData[84] - 1;
            }
            if (!hasSavedProgress()) {
               // A lastPoint of -1 makes both drawing loops skip every point.
               lastPoint = -1;
            }
         } else if (graphIndex == 8) {
            sprites[55].paintFrame(graphics, 4, 180, 270, 0);
            for (int k = 0; k < points.length; k++) {
               // Maps stored values 20..70 onto 0..180 pixels; 45 gives (45-20)*180/50 = 90.
               points[k] = (saveData[k + 86] - 20) * 180 / 50;
            }
            if (saveData[85] > 0) {
               lastPoint = saveData[85] - 1;
            }
            if (!hasSavedProgress()) {
               lastPoint = -1;
            }
         } else {
            sprites[55].paintFrame(graphics, 3, 180, 270, 0);
            int[][] history = new int[8][5];
            for (int k = 0; k < history.length; k++) {
               for (int skill = 0; skill < history[k].length; skill++) {
                  // History holds 8 entries of five 2-byte values, 10 bytes each, from offset 3;
                  // entry 2, skill 3 is read at 3+20+6 = 29.
                  history[k][skill] = Utils.readShort(saveData, 3 + k * 10 + (skill << 1));
               }
            }
            if (graphIndex == 0) {
               for (int k = 0; k < points.length; k++) {
                  // Integer division truncates before scaling: a sum of 4000 becomes 80 and then
                  // 80*180/100 = 144 pixels above the baseline at y 286.
                  points[k] = (history[k][0] + history[k][1] + history[k][2] + history[k][3] + history[k][4]) / 50
                        * 180 / 100;
               }
            } else {
               for (int k = 0; k < points.length; k++) {
                  // graphIndex 2 to 6 select a single skill, index graphIndex-2, scaled from
                  // 0..1000 onto 180 pixels.
                  points[k] = history[k][graphIndex - 2] * 180 / 1000;
               }
               sprites[49].paintFrame(graphics, 7 + graphIndex - 2, 60, 307, 0);
            }
            if (saveData[83] > 0) {
               lastPoint = saveData[83] - 1;
            }
         }
         sprites[55].paintFrame(graphics, 7, 180, 273, 0);
         for (int k = 0; k <= lastPoint; k++) {
            if (k > 0) {
               graphics.setColor(graphLineColors[graphIndex]);
               // Each segment is drawn twice, one pixel apart, to give a line two pixels thick.
               graphics.drawLine(Layout.graphX[k - 1], 286 - points[k - 1], Layout.graphX[k], 286 - points[k]);
               graphics.drawLine(Layout.graphX[k - 1], 286 - points[k - 1] - 1, Layout.graphX[k], 286 - points[k] - 1);
            }
         }
         for (int k = 0; k <= lastPoint; k++) {
            graphics.setColor(graphPointColors[graphIndex]);
            graphics.fillRect(Layout.graphX[k] - 1, 286 - points[k], 3, 3);
         }
      }
      drawText(texts[graphTitleIds[graphIndex]], 180, 45, 4112, 0);
      drawAnimFrame(58, 2, animTime, 180 - lastTextWidth / 2 - Layout.spacing, 57);
      drawAnimFrame(58, 3, animTime, 180 + lastTextWidth / 2 + Layout.spacing, 57);
      drawArrows();
      drawSoftkeys(-1, 408);
   }

   private static void initOptions() {
      layoutMenu(optionItems, optionState);
      resetMenuCursor();
      optionState[9] = 0;
      optionItems[2][2] = isLocked() ? 0 : 1;
      optionItems[3][2] = isLocked() ? 0 : 1;
      for (int k = 0; k < 6; k++) {
         // Six item rows 67 pixels apart starting at y 116, ids 0 to 5; id 202 is the back area in
         // the corner.
         addTouchZone(0, 116 + k * 67, 190, 65, k, false);
      }
      addTouchZone(290, 585, 70, 55, 202, false);
      selectionHidden = true;
      touchedZone = null;
   }

   private static void updateOptions() {
      layoutMenu(optionItems, optionState);
      if (needsLayout) {
         for (int k = 0; k < 6; k++) {
            addTouchZone(0, 116 + k * 67, 190, 65, k, false);
         }
         addTouchZone(290, 585, 70, 55, 202, false);
         needsLayout = false;
         pointerReleased = false;
         selectionHidden = true;
      }
      if (touchedZone != null && touchedZone.id < 201) {
         if (selectedIndex != touchedZone.id || selectionHidden) {
            playSound(18);
         }
         selectedIndex = touchedZone.id;
      }
      // The confirm key only acts while the highlight is visible, so the first key press does not
      // trigger a hidden item; a released touch on an item row always acts.
      if (!selectionHidden && isKeyPressed(263184) || pointerReleased && touchedZone != null && touchedZone.id < 201) {
         pointerReleased = false;
         touchedZone = null;
         if (selectedIndex == 0) {
            musicEnabled = !musicEnabled;
            if (!musicEnabled) {
               stopMusic(1);
            } else if (soundFxEnabled) {
               playSound(24);
            } else {
               // play the confirmation sound even while effects are off
               soundFxEnabled = true;
               playSound(24);
               soundFxEnabled = false;
            }
         }
         if (1 == selectedIndex) {
            soundFxEnabled = !soundFxEnabled;
            playSound(24);
         }
         // Items 2 and 3 act only when column 2 is non-zero, which initOptions sets from isLocked.
         if (2 == selectedIndex && optionItems[selectedIndex][2] != 0) {
            clearTouchZones();
            openDialog(464, dialogParams);
         }
         if (6 == selectedIndex) {
            openCredits();
         }
         if (4 == selectedIndex) {
            switchScreen(73);
         }
         if (5 == selectedIndex) {
            switchScreen(69);
         }
         if (3 == selectedIndex && optionItems[selectedIndex][2] != 0) {
            clearTouchZones();
            openDialog(59, dialogParams);
         }
      }
      handleMenuInput();
      // Every item is first reset to the plain look and then only the selected one is highlighted,
      // so a previous highlight never lingers.
      for (int k = 0; k < optionItems.length; k++) {
         optionItems[k][8] = 0;
         optionItems[k][11] = 4096;
      }
      if (selectionHidden) {
         optionItems[selectedIndex][8] = 0;
         if (optionItems[selectedIndex][2] != 0) {
            optionItems[selectedIndex][11] = 4096;
         }
      }
      if (touchedZone != null && touchedZone.id < 201) {
         selectionHidden = false;
         optionItems[selectedIndex][8] = 9;
         if (optionItems[selectedIndex][2] != 0) {
            optionItems[selectedIndex][11] = 4103;
         }
      } else if (!selectionHidden) {
         optionItems[selectedIndex][8] = 9;
         if (optionItems[selectedIndex][2] != 0) {
            optionItems[selectedIndex][11] = 4103;
         }
      }
      if (isKeyPressed(131072) || pointerReleased && touchedZone != null && touchedZone.id == 202) {
         pointerReleased = false;
         touchedZone = null;
         clearTouchZones();
         pointerReleased = false;
         goBack();
      }
   }

   private static void updateAudioMenu() {
      int style = itemStyle;
      boolean altStyle = deviceType == 2 || controlType == 1;
      boolean secondAltStyle = deviceType == 3 || controlType == 2;
      if (altStyle) {
         style = 5;
      }
      // When both conditions hold, style 6 overrides style 5.
      if (secondAltStyle) {
         style = 6;
      }
      for (int k = 0; k < audioItems.length; k++) {
         audioItems[k][8] = style;
         audioItems[k][11] = 0x1010 | style;
      }
      if (selectionHidden) {
         audioItems[selectedIndex][8] = style;
         audioItems[selectedIndex][11] = 0x1010 | style;
      } else {
         audioItems[selectedIndex][8] = 9;
         audioItems[selectedIndex][11] = 4119;
      }
      layoutMenu(audioItems, audioState);
      if (touchedZone != null && touchedZone.id < 201) {
         if (selectedIndex != touchedZone.id || selectionHidden) {
            playSound(18);
         }
         selectionHidden = false;
         selectedIndex = touchedZone.id;
      }
      handleMenuInput();
      if (isKeyPressed(263184) || pointerReleased && touchedZone != null && touchedZone.id < 202) {
         pointerReleased = false;
         touchedZone = null;
         if (selectedIndex == 0) {
            musicEnabled = !musicEnabled;
            if (!musicEnabled) {
               stopMusic(1);
            }
            if (musicEnabled) {
               if (!soundFxEnabled) {
                  soundFxEnabled = true;
                  playSound(24);
                  soundFxEnabled = false;
               } else {
                  playSound(24);
               }
            }
         }
         if (1 == selectedIndex) {
            // The confirmation sound plays only when effects are being switched on; it is forced
            // before the toggle because playSound is gated on soundFxEnabled.
            if (!soundFxEnabled) {
               soundFxEnabled = true;
               playSound(24);
               soundFxEnabled = false;
            }
            soundFxEnabled = !soundFxEnabled;
         }
      }
      if (isKeyPressed(131072) || touchedZone != null && touchedZone.id == 202 && pointerReleased) {
         pointerReleased = false;
         touchedZone = null;
         clearTouchZones();
         pointerReleased = false;
         goBack();
      }
   }
}
