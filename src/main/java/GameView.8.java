/*
 * Draws and drives several game screens: an animated results screen with growing bars and a charge
 * counter, a paged statistics view with a live clock and date, a history chart, and two option
 * menus. Static fields are the shared state. animFrame and colorIndex run the results animation.
 * initStats fills infoRows, which drawStatsPage reads, so initStats must run first. updateTimers
 * moves the page state machine that drawStatsPage uses for its slide. Numbers come from saveData
 * at fixed byte offsets through RandomUtil readers. Text comes from getText by numeric id, with
 * bracketed tags filled in by replaceTag.
 */
import java.util.Calendar;
import java.util.TimeZone;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameView extends GameCanvas implements Runnable {

    static Graphics graphics = null;
    public static GloftBRC3 engine;
    private static long timer;
    public static long frameDelta;
    private static long frameTime;
    private long elapsedTime;
    private static int phase;
    private static int menuIndex = -1;
    private static int playerSpeed = 0x28;
    private static int fixedScale = 0x1000;
    private static int stateI;
    private static int stageIndex;
    private static int stateK;
    private static int stateL;
    private static boolean dirty;
    private static boolean[] channelActive = new boolean[3];
    private static boolean soundEnabled = true;
    private static long countdown;
    private static long cooldown;
    private static int clockHour;
    private static int clockMinute;
    private static int clockAmPm;
    private static int clockDay;
    /**
     * Used as two state machines. On the results screen, 0 selects the bar chart and any other
     * value selects the charge sequence. On the stats pages, 0 is slide-in, 1 is idle and 3 is
     * slide-out.
     */
    private static int state;
    private static int clockPhase;
    private static int clockFlag;
    private static ActorBank menu;
    private static long animTick;
    private static int[] colorPaletteOne;
    private static int counter2;
    private static boolean dialogOpen;
    public static int score;
    private static int[] iconIds;
    private static int dayCounter;
    private static boolean hasUpdate;
    /**
     * Charge shown on the results screen, kept in tenths: chargeValue / 10 is the displayed
     * number.
     */
    private static int chargeValue;
    private static int pauseTimer;
    /**
     * Value passed to the previous drawCounter call. drawCounter compares against it to lift the
     * number when it changes.
     */
    private static int lastNumber;
    /**
     * Eight rows of label and value, shown three per page by drawStatsPage.
     */
    private static String[][] infoRows;
    /**
     * fadeStep is the current stats page, fadeTarget the page being switched to, and fadeSpeed the
     * page count.
     */
    private static int fadeStep;
    private static int fadeTarget;
    private static int fadeSpeed;
    /**
     * Start date used for the day count in initStats. A year of 0 means it is not yet set.
     */
    private static int startYear;
    private static int startMonth;
    private static int startDay;
    private static int avatarIndex;
    private static int[] barColors;
    private static int[] lineColors;
    private static int[] pointColors;
    /**
     * Holds at least five samples, because averageSample reads indexes 0 to 4.
     */
    private static int[] colorBuffer;
    private static int colorIndex;
    /**
     * Frame counter that sequences both results animations. The charge sequence sets it directly
     * to skip phases.
     */
    private static long animFrame;
    private static int[] menuIds;
    private static int[][] cardDefs;
    private static int[] cardDefault;
    private static boolean hasKeyA;
    private static boolean hasKeyB;
    private static int[][] aboutItems;
    private static int[] aboutFlags;
    private static int offsetY;
    public static Sprite[] fonts;
    private static int redrawFlag;
    private static int progressKind;
    private static int defaultLevel;
    private static long lastActionTime;
    public static int currentState;
    /**
     * Per-timer countdowns. A timer is decreased by frameDelta only while its matching timerFlags
     * entry is set.
     */
    private static long[] timerValues;
    private static boolean[] timerFlags;
    private static int pendingKind;
    private static int maxLineWidth;
    /**
     * drawText is called with this cleared, and maxLineWidth is read afterward to get a text
     * width. Each such call sets it back to true.
     */
    private static boolean measureOnly;
    private static byte[] saveData;

    /**
     * The bar branch animates until every bar reaches full height. The other branch plays a timed
     * sequence keyed on animFrame. Both end with colorIndex at 3, which turns on the blinking
     * prompt at the bottom.
     */
    private static void drawMainScreen() {
        if (state == 0) {
            drawIcon(0);
            showValueMessage('\u0015', 0, -1);
            drawPanelFrame(5, 120, 118, 80);
            // colorIndex 1 means all bars are done for this frame. Any bar that is still growing
            // resets it to 0 inside the loop.
            if (colorIndex == 0) {
                colorIndex = 1;
            }
            drawText(getText(524), 64, 20, 16, 0);
            graphics.setColor(0xffffff);
            graphics.fillRect(64 - maxLineWidth / 2 - 20, 33, maxLineWidth + 40, 3);
            graphics.setClip(0, 0, 128, 120);
            // bars grow with animFrame until they reach their full height
            for(int i = 0; i < 5; i++) {
                // Bar height is the slot total / 10, and anything above 100 is compressed to a
                // third. For example, a total of 1600 gives 160, which becomes 100 + 60 / 3 = 120.
                int j = getSlotTotal(i) / 10;
                if(j > 100) {
                    j = 100 + (j - 100) / 3;
                }
                int k = getSlotTotal(i);
                // The height limit grows by 2 per animFrame. While a bar is clipped, its label
                // shows the total scaled by the same ratio, so the number counts up with the bar.
                int i1 = (int)animFrame << 1;
                if(j > i1) {
                    k = (getSlotTotal(i) * i1) / j;
                    j = i1;
                    colorIndex = 0;
                }
                int i2 = (j * 60) / 300;
                int k2 = 185 - i2;
                graphics.setColor(barColors[i]);
                graphics.fillRect(5 + (i + 1) * 22 - 15, 120 - i2, 15, j);
                drawText(formatValue(k), 17 + i * 22, k2 - 0x46 - 5, 16, 0);
            }
            // Flag 8 stays set while bars grow and is cleared once, in the frame where they all
            // finish.
            if(colorIndex == 1) {
                clearFlag(8);
                colorIndex = 3;
            }
            if(colorIndex == 0 && !hasFlag(8)) {
                setFlag(8);
            }
            graphics.setClip(0, 120, 128, 120 / 3);
            for(int j1 = 0; j1 < colorBuffer.length; j1++) {
                fonts[19].paintFrame(graphics, j1 + 0, -3 + j1 * 22, 120, 0);
            }

            graphics.setClip(0, 0, 128, 160);
            // The bar animation moves only after a full second has passed since lastActionTime,
            // and stops at 250.
            if (animFrame < 250L) {
                if (System.currentTimeMillis() - lastActionTime > 1000L) {
                    animFrame++;
                }
            }
        } else {
            // For the first 40 frames the label blinks: 10 frames shown, 10 hidden.
            if (animFrame < 40L) {
                drawIcon(0);
                drawCounter(chargeValue / 10, 64, 80, 4096);
                if (animFrame % 20L < 10L) {
                    drawText(getText(540), 64, 20, 16, 0);
                }
            } else if (animFrame < 80L) {
                drawIcon(0);
                // Moves the charge 2 tenths per frame toward ten times the sample average. When
                // they match, it jumps to frame 80 and clears flag 8.
                int newColorIndex = averageSample() * 10;
                if (newColorIndex > chargeValue) {
                    chargeValue += 2;
                    if (!hasFlag(8)) {
                        setFlag(8);
                    }
                } else if (newColorIndex < chargeValue) {
                    chargeValue -= 2;
                } else {
                    animFrame = 80L;
                    clearFlag(8);
                }
                drawCounter(chargeValue / 10, 64, 80, 4096);
            } else if (animFrame >= 80L && animFrame < 140L) {
                drawIcon(0);
                if (animFrame < 100L) {
                    // The mode grows from 4096 toward about 5079 over 20 frames. For example,
                    // frame 90 gives 4096 + 983 * 10 / 20 = 4587. Any mode other than 4096 or 8192
                    // takes drawCounter's default branch.
                    int i = (int) (4096L + 983L * (animFrame - 80L) / 20L);
                    drawCounter(chargeValue / 10, 64, 80, i);
                } else {
                    drawCounter(chargeValue / 10, 64, 80, 8192);
                }
            } else {
                drawIcon(0);
            }
            showValueMessage(-1, 0, chargeValue / 10);
            // Without an update, the banner phase from 140 to 170 is skipped.
            if (!hasUpdate && animFrame == 140L) {
                animFrame = 170L;
            }
            int campaignState = 0;
            if (hasUpdate) {
                int i1;
                if (animFrame < 145L) {
                    // The two banner texts slide in from opposite edges over 5 frames. For
                    // example, frame 142 gives x = 25 for the first text and 103 for the second.
                    i1 = (int) ((64L * (animFrame - 140L)) / 5L);
                    drawText(getText(541), i1, 23, 16, 0);
                    drawText(getText(542), 128 - i1,48, 16, 0);
                    Sprite.setColor(graphics, 1730998);
                    Sprite.drawLine(graphics, -1, 13, i1, 13);
                    Sprite.drawLine(graphics, -1, 74, i1, 74);
                    Sprite.setColor(graphics, 0xffffff);
                    Sprite.drawLine(graphics, -1, 14, i1, 14);
                    Sprite.drawLine(graphics, -1, 73, i1, 73);
                } else if (animFrame < 160L) {
                    drawText(getText(541), 64, 23, 16, 0);
                    drawText(getText(542), 64, 48, 16, 0);
                    Sprite.setColor(graphics, 1730998);
                    Sprite.drawLine(graphics, 0, 13, 128, 13);
                    Sprite.drawLine(graphics, 0, 74, 128, 74);
                    Sprite.setColor(graphics, 0xffffff);
                    Sprite.drawLine(graphics, 0, 14, 128, 14);
                    Sprite.drawLine(graphics, 0, 73, 128, 73);
                } else if (animFrame < 170L) {
                    // Over frames 160 to 170 the lines close in by 2 pixels per frame. The clip
                    // shrinks with them, starting at 60 pixels tall from y = 13, so the banner
                    // text is wiped away.
                    int index = (int) (animFrame - 160L) << 1;
                    Sprite.setColor(graphics, 1730998);
                    Sprite.drawLine(graphics, 0, index + 13, 128, index + 13);
                    Sprite.drawLine(graphics, 0, 74 - index, 128, 74 - index);
                    Sprite.setColor(graphics, 0xffffff);
                    Sprite.drawLine(graphics, 0, index + 14, 128, index + 14);
                    Sprite.drawLine(graphics, 0, 73 - index, 128, 73 - index);
                    graphics.setClip(0, index + 13, 128, (30 - index) << 1);
                    drawText(getText(541), 64, 23, 16, 0);
                    drawText(getText(542), 64, 48, 16, 0);
                    graphics.setClip(0, 0, 128, 160);
                }
            }
            if (animFrame > 170L) {
                if (animFrame < 200L) {
                    int height1;
                    // The panel opens by 1.5 pixels per frame, up to a half height of 22. For
                    // example, frame 180 gives 15, which makes a panel 30 pixels tall.
                    if ((height1 = (int) (animFrame - 170L) * 3 / 2) >= 22) {
                        height1 = 22;
                    }
                    drawPanel(0, 43 - height1 + 13, 128, height1 << 1, 0x88e3fa);
                    graphics.setClip(0, 43 - height1, 128, height1 << 1);
                    graphics.setClip(0, 0, 128, 160);
                } else {
                    // After frame 202, pauseTimer rises by 20 per frame until it reaches at least
                    // 300.
                    if (pauseTimer < 300 && animFrame > 202L) {
                        pauseTimer += 20;
                    }
                    int pad = 0;
                    drawPanel(0, 34, 128, 44, 0x88e3fa);
                }
                if (animFrame > 220L) {
                    if (hasUpdate) {
                        drawText(getText(512), 64, 40, 16, 0);
                    } else {
                        drawText(getText(64), 64, 40, 16, 0);
                    }
                    // The underline width is the wider of the title and the rank text, plus 20
                    // pixels, centred at x = 64.
                    int width1 = maxLineWidth;
                    measureOnly = false;
                    // saveData[379] picks the rank text as an offset from text id 138.
                    drawText(getText(138 + saveData[379]), 64, 64, 16, 0);
                    measureOnly = true;
                    if (width1 < maxLineWidth) {
                        width1 = maxLineWidth;
                    }
                    graphics.setColor(0xffffff);
                    graphics.fillRect(64 - (width1 + 20) / 2, 53, width1 + 20, 2);
                    if (animFrame < 230L) {
                        int i2;
                        // The rank text drops in from 30 pixels above over frames 220 to 230. For
                        // example, frame 225 draws it at y = 50.
                        if ((i2 = (int) (30L * (230L - animFrame) / 10L)) <= 0) {
                            i2 = 0;
                        }
                        drawText(getText(138 + saveData[379]), 64, 65 - i2, 16, 0);
                    }
                }
            }
            if (animFrame >= 230L) {
                drawText(getText(138 + saveData[379]), 64, 64, 16, 0);
                // The sprite frame follows dayCounter but is held on the last frame once the
                // sprite runs out of frames.
                drawAnimatedSprite(21, 0, Math.min(dayCounter, fonts[21].getFrameCount(0) - 1), 128 + offsetY, 168);
                tickPopup(8);
                colorIndex = 3;
                dayCounter++;
            }
            animFrame++;
        }
        if (colorIndex >= 3) {
            // Shows the prompt in 5 out of every 8 frames, so it blinks.
            if (frameTime % 8L < 5L) {
                drawText(getText(267), 64, 150, 16, 0);
            }
        }
    }

    /**
     * Draws a gauge sprite whose frame is 4 + value / 20, so values from 0 to 100 use frames 4 to
     * 9, and then the percentage label. Only mode 4096 lays out the number and the percent sign
     * separately.
     */
    private static void drawCounter(int value, int x, int y, int mode) {
        if (mode == 4096) {
            fonts[24].paintFrame(graphics, 0, 68, 86, 0);
            fonts[24].paintFrame(graphics, 4 + value / 20, 64, 80, 0);
            // measure the label width only
            measureOnly = false;
            drawText(replaceTag(getText(552), "[V]", "" + value), 0, 0, 0, 0);
            measureOnly = true;
            int width = maxLineWidth;
            drawText("%", 64 + width / 2, 80, 32, 0);
            // A changed value is drawn 3 pixels higher for one frame, which makes the digits
            // bounce on each step.
            if (lastNumber == value) {
                drawText(value + "", 64 - width / 2, 80, 0, 0);
            } else {
                drawText(value + "", 64 - width / 2, 77, 0, 0);
            }
        } else if (mode == 8192) {
            fonts[24].paintFrame(graphics, 0, 68, 86, 0);
            fonts[24].paintFrame(graphics, 4 + value / 20, 64, 80, 0);
            drawText(replaceTag(getText(552), "[V]", "" + value), 64, 80, 16, 0);
        } else {
            fonts[24].paintFrame(graphics, 0, 68, 86, 0);
            fonts[24].paintFrame(graphics, 4 + value / 20, 64, 80, 0);
            drawText(replaceTag(getText(552), "[V]", "" + value), 64, 80, 16, 0);
        }
        lastNumber = value;
    }

    /**
     * Calendar fields 1, 2 and 5 are year, zero-based month and day of month. The month name is
     * text 65 plus the month index. The day is padded to two digits.
     */
    private static String currentDate() {
        TimeZone timezone = TimeZone.getDefault();
        Calendar calendar = Calendar.getInstance(timezone);
        String year = calendar.get(1) + "";
        String month = getText(62 + 3 + calendar.get(2));
        String day = calendar.get(5) + "";
        if (day.length() < 2) {
            day = "0" + day;
        }
        String date = replaceTag(getText(530), "[D]", day);
        date = replaceTag(date, "[M]", month);
        date = replaceTag(date, "[Y]", year);
        return date;
    }

    /**
     * Fields 10, 12 and 9 are the 12-hour hour (0 to 11), the minute and AM_PM. The template may
     * contain [H], [H24], [M], [M!0] and [AP]. For example, 3:05 PM gives [H] = 3, [H24] = 15 and
     * [M] = 05. [M!0] is empty on the hour.
     */
    private static void drawClock() {
        fillColorRect(graphics, 0, 20, 128, 14, 0x95CDE9);
        TimeZone timezone = TimeZone.getDefault();
        Calendar calendar = Calendar.getInstance(timezone);
        String hour = calendar.get(10) + "";
        String minute = calendar.get(12) + "";
        if (minute.length() == 1) {
            minute = "0" + minute;
        }
        boolean clockMinute0 = calendar.get(12) == 0;
        String date = replaceTag(getText(531), "[H]", hour);
        boolean clockAmPm0 = calendar.get(9) == 0;
        int clockHour0 = calendar.get(10);
        if (!clockAmPm0) {
            clockHour0 += 12;
        }
        date = replaceTag(date, "[H24]", clockHour0 + "");
        date = replaceTag(date, "[M]", minute);
        if (clockMinute0) {
            date = replaceTag(date, "[M!0]", "");
        } else {
            date = replaceTag(date, "[M!0]", minute);
        }
        String amPm = clockAmPm0 ? "AM" : "PM";
        date = replaceTag(date, "[AP]", amPm);
        drawText(date, 20, 24, 0, 0);
        drawText(currentDate(), 124, 24, 32, 0);
    }

    private static void initStats() {
        // Row labels are texts 161 to 168. Values come from save offsets 489, 493 and 485 and from
        // the ten slot values at 497.
        infoRows = new String[8][2];
        for (int i = 0; i <= 7; i++) {
            infoRows[i][0] = getText(i + 161);
        }
        int power = RandomUtil.readInt(saveData, 489);
        int kwh = RandomUtil.readInt(saveData, 493);
        int totalSec = RandomUtil.readInt(saveData, 485);
        TimeZone timezone = TimeZone.getDefault();
        Calendar cal = Calendar.getInstance(timezone);
        int year0 = cal.get(Calendar.YEAR);
        int mon0 = cal.get(Calendar.MONTH);
        int day0 = cal.get(Calendar.DATE);
        // The first call records today as the start date. So on that call the day count is 0, and
        // row 0 shows text 532.
        if (startYear == 0) {
            startYear = year0;
            startMonth = mon0;
            startDay = day0;
        }
        int year1 = startYear;
        int mon1 = startMonth;
        int day1 = startDay;
        int day2 = day1;
        int month2 = mon1;
        int year2 = year1;
        int day3 = day0;
        int month3 = mon0;
        int year3 = year0;

        // days since the stored start date
        int d1 = 0;
        for (int i = Math.min(year3, year2); i < year3; i++) {
            d1 += (isLeapYear(i) ? 366 : 365);
        }
        for (int i = 0; i < month3; i++) {
            d1 += daysInMonth(year3, i + 1);
        }
        d1 += day3;
        int d2 = 0;
    for(int i = Math.min(year3, year2); i < year2; i++) {
        d2 += isLeapYear(i) ? 366 : 365;
    }
    for(int i = 0; i < month2; i++) {
        d2 += daysInMonth(year2, i + 1);
    }
    d2 += day2;
    int d = d1 - d2;
    if(d <= 0) {
        infoRows[0][1] = getText(532);
    } else {
        infoRows[0][1] = d + " " + getText(62 + 21);
    }
    infoRows[3][1] = formatValue(power);
    int c = 0;
    // A zero power leaves the ratio rows at 0 instead of dividing.
    if(power != 0) {
        c = RandomUtil.divide(kwh * 100, power);
    }
    infoRows[4][1] = replaceTag(getText(552), "[V]", "" + RandomUtil.roundValue(c));
    int d4 = 0;
    if(power != 0) {
        d4 = RandomUtil.divide(totalSec, power);
    }
    infoRows[5][1] = RandomUtil.roundValue(d4 / 1000) + " " + getText(170);
    int l2 = 0x80000000;
    int j1 = 0;
    int d6[] = new int[7];
    int jm = 0;
    // Counts used slots and finds the slot with the largest stored value. Each value is also added
    // into d6 by slot / 5, so slots 0 to 4 fill group 0 and slots 5 to 9 fill group 1.
    for(int i = 0; i < 10; i++) {
        if(isSlotUsed(i)) {
            jm++;
        }
        if(jm > 10) {
            jm = 10;
        }
        int l1;
        if((l1 = RandomUtil.readInt(saveData, 497 + (i << 2))) > l2) {
            l2 = l1;
            j1 = i;
        }
        d6[i / 5] += l1;
    }
    infoRows[1][1] = jm + "";
    int best = 0x80000000;
    int bestIndex = 0;
    // Ties keep the first index, because the comparison is strict and starts from the smallest
    // int.
    for(int i = 0; i < d6.length; i++) {
        int l1;
        if((l1 = d6[i]) > best) {
            best = l1;
            bestIndex = i;
        }
    }
    infoRows[6][1] = getText(44 + bestIndex);
    int ll = getLevelValue(j1);
    infoRows[7][1] = getText(0 + ll) + " (" + getText(44 + j1 / 5) + ")";
    // Sets up three pages starting at the first, in the slide-in state.
    fadeSpeed = 3;
    fadeStep = 0;
    state = 0;
    animate(0, 300);
}

    /**
     * Timers stop at zero instead of going negative. The tap checks then move the stats page state
     * through 0 to 1 to 3 and back to 0.
     */
    private static void updateTimers() {
        for(int i = 0; i < timerValues.length; i++) {
            if(timerFlags[i]) {
                timerValues[i] -= frameDelta;
                if(timerValues[i] < 0L) {
                    timerValues[i] = 0L;
                }
            }
        }

        int s = 0;
        if(state == 0 && isTapped(s)) {
            state++;
        }
        s = 3;
        // On slide-out, a tap starts the slide-in and commits the target page.
        if(state == s && isTapped(0)) {
            state = 0;
            animate(0, 300);
            fadeStep = fadeTarget;
        }
        s = 1;
        if(state == s) {
            if(isKeyHeld(2049)) {
                // Pages wrap around. Adding fadeSpeed before the modulo keeps the previous-page
                // result non-negative: from page 0 of 3, (0 - 1 + 3) % 3 = 2.
                fadeTarget = (fadeStep + 1) % fadeSpeed;
                state = 3;
                animate(0, 300);
            }
            if(isKeyHeld(516)) {
                fadeTarget = (fadeStep - 1 + fadeSpeed) % fadeSpeed;
                state = 3;
                animate(0, 300);
            }
        }
    }

    private static void drawStatsPage() {
        drawIcon(0);
        boolean polygonDrawn = true;
        drawRow(polygonDrawn, 77, 0);
        drawClock();
        // Each page starts at row fadeStep * 3. The last page of eight rows shows only rows 6 and
        // 7 before the loop breaks.
        int s = fadeStep * 3;
        int y = 0x28;
        int ix1 = 0;
        long l = timerValues[0];
        // slide offset of the rows while a page change is running
        int i3 = (int) ((l * timerValues[0] << 7) / 90000L);
        if(state == 0) {
            ix1 = i3;
        }
        if(state == 3) {
            // During slide-out the offset runs the other way, from 0 to 128, as the timer falls.
            ix1 = 0x80 - i3;
        }
        for(int i = 0; i < 3; i++) {
            int s2;
            if((s2 = i + s) >= infoRows.length) {
                break;
            }
            // Labels move left and values move right by the same offset, so they meet in place
            // when it reaches 0.
            drawText(infoRows[s2][0], 7 - ix1, y, 0, 0);
            drawText(infoRows[s2][1], ix1 + 17, y + 11, 1, 0);
            y += 23;
        }

        drawText((fadeStep + 1) + "/" + fadeSpeed, 64, 134, 16, 0);
        drawAnimatedSprite(25, 2, frameTime, 52, 137);
        drawAnimatedSprite(25, 3, frameTime, 76, 137);
        drawButtons(-1, 269);
    }

    private static int averageSample() {
        // Sum of the first five samples / 50, which is their mean / 10. For example, five samples
        // of 500 give 50.
        return (colorBuffer[0] + colorBuffer[1] + colorBuffer[2] + colorBuffer[3] + colorBuffer[4]) / 50;
    }

    private static void drawChart() {
        drawIcon(0);
        drawRow(true, 84, 0);
        // Mode 1 shows a bar per sample. Mode 7 plots saved byte values. Every other mode plots
        // saved short values as a line of eight points.
        if (avatarIndex == 1) {
            drawPanelFrame(5, 83, 118 - 5, 55);
            for (int i = 0; i < colorBuffer.length; i++) {
                // Samples are in tenths of a percent. A bar is half its percentage in pixels,
                // standing on y = 83: 800 gives 80%, a 40-pixel bar with its top at 43.
                int i1 = colorBuffer[i] / 10;
                int i2 = 100 / 2;
                graphics.setColor(pointColors[i + 2]);
                graphics.fillRect(12 + i * 22, 83 - i1 * 50 / 100, 15, i1 * i2 / 100);
                drawText(i1 + "%", 17 + i * 22, 83 - i1 * 50 / 100 - 8, 16, 0);
            }

            graphics.setClip(0, 86, 128, 74);
            drawCurve(graphics, 0, 0, 128, 160, 32, colorPaletteOne[0], colorPaletteOne[1], 0);
            for(int j = 0; j < colorBuffer.length; j++) {
                fonts[19].paintFrame(graphics, j + 0, -3 + j * 22, 78, 0);
            }

            graphics.setClip(0, 0, 128, 160);
        } else {
            int ai[] = new int[8];
            // index of the last point to draw, -1 draws none
            int j2 = 0;
            if(avatarIndex == 7) {
                for(int k = 0; k < ai.length; k++) {
                    // Bytes 94 to 101 are scaled by 53/100, so a value of 100 becomes 53 pixels
                    // above the chart base at y = 88.
                    ai[k] = (saveData[94 + k] * 53) / 100;
                }

                j2 = 0;
                int l1 = saveData[84];
                if(l1 > 0) {
                    j2 = l1 - 1;
                }
                // The line stays hidden (j2 = -1) until saveData[327] reaches 5.
                if((saveData[327] >= 5 ? 1 : 0) == 0) {
                    j2 = -1;
                }
            } else {
                int ai1[][] = new int[8][7];
                for(int l2 = 0; l2 < ai1.length; l2++) {
                    for(int l4 = 0; l4 < ai1[l2].length; l4++) {
                        // Eight rows of seven shorts, read from offset 3 with rows 10 bytes apart.
                        ai1[l2][l4] = RandomUtil.readShort(saveData, 3 + l2 * 10 + (l4 << 1));
                    }
                }

                if(avatarIndex == 0) {
                    for(int i3 = 0; i3 < ai.length; i3++) {
                        // Mode 0 plots the mean of the first five columns in the same tenths
                        // scale. For example, a row sum of 5000 gives 100, which is 53 pixels.
                        ai[i3] = (ai1[i3][0] + ai1[i3][1] + ai1[i3][2] + ai1[i3][3] + ai1[i3][4]) / 50 * 53 / 100;
                    }

                } else {
                    for(int j3 = 0; j3 < ai.length; j3++) {
                        // Other modes plot column avatarIndex - 2, where 1000 maps to 53 pixels.
                        ai[j3] = (ai1[j3][avatarIndex - 2] * 53) / 1000;
                    }

                }
                j2 = 0;
                int i4 = saveData[83];
                if(i4 > 0) {
                    j2 = i4 - 1;
                }
            }
            drawGraphFrame(30, 88, 7, 5, 11, avatarIndex);
            int ai2[] = new int[8];
            for(int l3 = 0; l3 < ai2.length; l3++) {
                // Points sit 11 pixels apart starting at x = 30, matching the grid lines drawn by
                // drawGraphFrame.
                ai2[l3] = 30 + l3 * 11;
            }

            // j2 is the last point index, taken from the saved count minus one. Lines join each
            // point to the one before it, and 3-by-3 markers are then drawn centred on each point.
            for(int j4 = 0; j4 <= j2; j4++) {
                if(j4 > 0) {
                    graphics.setColor(lineColors[avatarIndex]);
                    graphics.drawLine(ai2[j4 - 1], 88 - ai[j4 - 1], ai2[j4], 88 - ai[j4]);
                }
            }

            for(int k4 = 0; k4 <= j2; k4++) {
                graphics.setColor(pointColors[avatarIndex]);
                graphics.fillRect(ai2[k4] - 1, 88 - ai[k4], 3, 3);
            }

        }
        drawText(getText(menuIds[avatarIndex]), 64, 17, 16, 0);
        // The arrows sit 5 pixels outside the title, using the width that drawing the title left
        // in maxLineWidth.
        drawAnimatedSprite(25, 2, frameTime, 64 - maxLineWidth / 2 - 5, 20);
        drawAnimatedSprite(25, 3, frameTime, 64 + maxLineWidth / 2 + 5, 20);
        drawPopupBox();
        drawButtons(-1, 268 + 1);
    }

    // Draws the fixed chart grid with its axis labels; only the mode selects the unit label.
    private static void drawGraphFrame(int x, int y, int divX, int divY, int len, int mode) {
        Sprite.setColor(graphics, -10045470);
        Sprite.fillRect(graphics, 30, 33, 77, 55);
        Sprite.setColor(graphics, 10081006);
        Sprite.drawRect(graphics, 30, 33, 77, 55);

        // The grid spacing is 11 pixels, so the five y labels from 20 to 100 cover the 55-pixel
        // height.
        for(int i = 1; i <= 7; i++) {
            Sprite.drawLine(graphics, 30 + i * 11, 33, 30 + i * 11, 88);
        }

        for(int j = 1; j <= 5; j++) {
            Sprite.drawLine(graphics, 30, 88 - j * 11, 107, 88 - j * 11);
        }

        Sprite.setColor(graphics, 2125960);
        Sprite.drawLine(graphics, 31, 89, 113, 89);
        Sprite.drawLine(graphics, 31, 89, 31, 29);
        Sprite.setColor(graphics, -1);
        Sprite.drawLine(graphics, 30, 88, 112, 88);
        Sprite.drawLine(graphics, 30, 88, 30, 28);
        drawText("0", 30, 91, 16, 0);

        for(int k = 1; k <= 7; k++) {
            drawText(k + "", 30 + k * 11, 91, 16, 0);
        }

        drawText("T", 118, 83, 16, 0);

        for(int l = 1; l <= 5; l++) {
            drawText((l * 20) + "", 27, 88 - l * 11 - 4, 32, 0);
        }

        if(mode == 7) {
            drawText("\u00aaC", 25, 18, 32, 0);
            return;
        }
        drawText("%", 25, 18, 32, 0);
    }

    /**
     * loadLevel runs before the highlight columns are reset. So the highlight set at the end of
     * one call is what the next call's loadLevel sees.
     */
    private static void handleMenuA() {
        loadLevel(cardDefs, cardDefault);
        if (isKeyHeld(0x40410)) {
            // Row 0 toggles hasKeyB and resets the counter when it turns off. When it turns on
            // while hasKeyA is false, hasKeyA is set true only for the duration of setFlag(6).
            if (0 == stateK) {
                if (!(hasKeyB = !hasKeyB)) {
                    resetCounter();
                }
                if (hasKeyB && !hasKeyA) {
                    hasKeyA = true;
                    setFlag(6);
                    hasKeyA = false;
                }
            }
            if (1 == stateK) {
                hasKeyA = !hasKeyA;
            }
            // Row 2 opens its option only if column 2 of that row is non-zero.
            if (2 == stateK && cardDefs[stateK][2] != 0) {
                drawOption(325, iconIds);
            }
            if (5 == stateK) {
                toggleDialog();
            }
            if (4 == stateK) {
                handleKey('E');
            }
            if (3 == stateK) {
                drawOption(40, iconIds);
            }
        }

        handleInput2();

        // Columns 8 and 11 are set to 7 on every row, then to 0 on the selected row. Column 11 of
        // the selected row changes only if its column 2 is non-zero.
        for (int i = 0; i < cardDefs.length; i++) {
            cardDefs[i][8] = 7;
            cardDefs[i][11] = 7;
        }
        cardDefs[stateK][8] = 0;
        if (cardDefs[stateK][2] != 0) {
            cardDefs[stateK][11] = 0;
        }
        // Mask 0x20000 queues pending kind 3. The rest of the code acts on it after this call
        // returns.
        if (isKeyHeld(0x20000)) {
            pendingKind = 3;
        }
    }

    private static void handleMenuB() {
        int index = defaultLevel;
        // Picks the highlight style for the selected row. If both conditions match, the second one
        // wins, giving 6.
        boolean firstVariant = redrawFlag == 2 || progressKind == 1;
        boolean secondVariant = redrawFlag == 3 || progressKind == 2;
        if (firstVariant) {
            index = 5;
        }
        if (secondVariant) {
            index = 6;
        }
        for (int i = 0; i < aboutItems.length; i++) {
            aboutItems[i][8] = 0x7;
            aboutItems[i][11] = 23;
        }
        aboutItems[stateK][8] = index;
        // The selected row's column 11 gets index with bit 0x10 set. For example, 5 becomes 21.
        // Other rows get 23.
        aboutItems[stateK][11] = (index | 0x10);
        // Unlike handleMenuA, the columns are set here before loadLevel, so this call's selection
        // is used straight away.
        loadLevel(aboutItems, aboutFlags);
        if (isKeyHeld(0x40410)) {
            if (0 == stateK) {
                if (!(hasKeyB = !hasKeyB)) {
                    resetCounter();
                }
                if (hasKeyB && !hasKeyA) {
                    hasKeyA = true;
                    setFlag(6);
                    hasKeyA = false;
                }
            }
            if (1 == stateK) {
                hasKeyA = !hasKeyA;
            }
        }
        handleInput2();
        if (isKeyHeld(0x20000)) {
            pendingKind = 3;
        }
    }
}
