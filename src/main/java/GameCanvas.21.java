import java.util.Calendar;
import java.util.TimeZone;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;

/**
 * Screen state for menus, message panels, name entry, a two-option choice and a date picker. Touch
 * ids 201 and 202 are the bottom-left and bottom-right buttons.
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    static Graphics graphics = null;
    private static long lastTickA;
    public static GloftBRC3 midlet;
    private static long frameStartTime;
    public static long frameDelta;
    private static int[] buffer;
    private static int bufferSize = (512 * 512);
    private static int menuState;
    public static int result;
    private static int currentLevel;
    private static int lastCase;
    public static int selectedIndex3;
    public static int boardRows2;
    public static int[] animFrames3;
    private static Entity playerSprite;
    private static int lastTabIndex;
    private static int startAngle;
    private static int columnCount;
    private static int blockX;
    private static int blockY;
    private static int cellWidth;
    private static int cellHeight;
    private static int[] cellOffsets;
    private static int gridPadding;
    private static int cameraX;
    private static long lastStep;
    private static int bonusTimer;
    private static int pickerFieldCount;
    private static int finalScore;
    private static int boardWidth;
    private static int charIndex;
    private static int[] cacheIndex;
    private static int answerIndex;
    private static int answerTimer;
    private static int[] carIndexes;
    private static int hoverIndex;
    private static int cursorX4;
    private static int colEnd;
    private static int pendingAction;
    private static int baseline;
    private static int dragStartX;
    private static int dragStartY;
    private static int dragX;
    private static int dragY;
    private static int pressState;
    private static int iconOffset2;
    private static boolean dirtyPanel;
    private static int scrollDirection;
    private static int[] animFrames2;
    private static int offsetY;
    private static int offsetZ;
    private static int scrollAmount;
    private static int[][] hitBoxes;
    private static boolean active2;
    private static String currentText;
    private static int textX;
    private static int textY;
    private static int textLineCount;
    private static int textWidth;
    private static int textHeight;
    private static int scrollPosition;
    private static int textFlags;
    private static int pageCount;
    private static int currentPage;
    private static boolean scrollingDone;
    private static long scrollElapsed;
    private static int scrollStart;
    private static int scrollLimit;
    private static int selectedEntry;
    private static int messageWidth;
    private static int messageX;
    private static int messageY;
    private static int messageHeight;
    private static int lineHeight2;
    private static int lineCount;
    private static int lineScroll;
    private static String currentSubtitle;
    private static String bannerText;
    private static int nameRow;
    private static int nameColumn;
    private static char[] alphabet;
    private static int optionIndex;
    private static int[] dateValues;
    private static int dateField;
    private static int[] dateFields;
    public static boolean isPaused;
    public static Sprite[] sprites;
    private static int gameMode2;
    private static int modeB;
    private static int colorIndex3;
    private static int[][] menuTable;
    private static int highlightColor;
    public static int screenId;
    private static int[] stateStack;
    private static int[] arrowFrames;
    private static int timeIndex;
    private static int textWidth2;
    private static int lineGap;
    public static String[] strings;
    private static int clipStart;
    private static int clipEnd;
    private static String messageB;
    private static int cooldown;
    private static byte[] saveData;
    public static int[] valueTable;
    private static int[] fontLineHeights;
    private static boolean actionPending;
    private static TouchArea pressedArea;
    private static boolean prevRequested;
    private static boolean nextRequested;

    private static void initTabSelection() {
        // Requires timeIndex of at least 1. When this stack entry is 2, selection starts at tab 0,
        // entry 0, and browsing stays enabled. Otherwise dragY 1 makes handleMenuInput2 ignore
        // everything but the exit.
        if (stateStack[timeIndex - 1] == 2) {
            dragStartX = 0;
            dragX = 0;
            dragY = 0;
            iconOffset2 = 0;
        } else {
            dragStartY = currentLevel;
            iconOffset2 = colorIndex3;

            if ((gameMode2 == 2) || ((gameMode2 == 1) && (modeB == 1))) {
                dragStartX = 5;
            } else {
                dragStartX = -1;

                // Find the tab whose entries contain the current level
                for (int row = 0; row < menuTable.length; ++row) {
                    // Rows below 5 hold pairs and rows from 6 on hold triples, with the level id
                    // as the second value of each entry. Each row's length must be a multiple of
                    // its entry size, or col + 1 runs past the end. Row 5 is never searched, so a
                    // level listed only there falls back to tab 0.
                    if (row != 5) {
                        int step = 3;

                        if (row < 5) {
                            step = 2;
                        }

                        for (int col = 0; col < menuTable[row].length; col += step) {
                            if (menuTable[row][col + 1] == currentLevel) {
                                dragStartX = row;

                                break;
                            }
                        }

                        if (dragStartX >= 0) {
                            break;
                        }
                    }
                }

                if (dragStartX == -1) {
                    dragStartX = 0;
                }
            }

            dragY = 1;
        }

        pressState = 0;
        addButton(290, 585, 70, 55, 202, false);
        addButton(20, 30, 145, 75, 205, false);
        addButton(180, 30, 135, 75, 206, false);
    }

    private static void handleMenuInput2() {
        if (isKeyPressed(131072) || (actionPending && ((null != pressedArea) && (pressedArea.id == 202)))) {
            actionPending = false;
            pressedArea = null;
            clearButtons();
            actionPending = false;
            leaveMenu();
        }

        if (dragY == 1) {
            return;
        }

        // Touch ids below 201 are consumed here. Only ids 0 and 1 choose pressState.
        if (((null != pressedArea) && (pressedArea.id < 201))) {
            if (pressedArea.id < 2) {
                pressState = pressedArea.id;
            }

            pressedArea = null;
        }

        if (isKeyPressed(130) || isKeyPressed(8200)) {
            pressState = ((pressState + 1) % 2);
        }

        if (isKeyPressed(516) || prevRequested) {
            prevRequested = false;

            if (0 < dragX) {
                --dragX;
            } else {
                // Stepping back from the first entry moves to the last entry of the previous tab,
                // wrapping tab 0 to 6. dragX is 0 here, so the modulo below yields count - 1.
                // Every tab needs at least one entry, or the modulo divides by zero.
                dragStartX = (dragStartX + 6) % 7;
                int count = (menuTable[dragStartX].length / 3);

                if (dragStartX < 5) {
                    count = (menuTable[dragStartX].length / 2);
                }

                dragX = ((dragX + count) - 1) % count;
            }
        }

        if (isKeyPressed(2049) || nextRequested) {
            nextRequested = false;

            int count = (menuTable[dragStartX].length / 3);

            if (dragStartX < 5) {
                count = (menuTable[dragStartX].length / 2);
            }

            if (dragX < (count - 1)) {
                ++dragX;
            } else {
                dragX = 0;
                // Past the last entry, moves to entry 0 of the next tab, wrapping tab 6 to 0.
                dragStartX = ((dragStartX + 1) % 7);
            }
        }

        if (dragStartX < 5) {
            dragStartY = menuTable[dragStartX][(dragX * 2) + 1];

            return;
        }

        dragStartY = menuTable[dragStartX][(dragX * 3) + 1];
    }

    private static void openEntry(int entryIndex, int unusedX, int unusedY, boolean flag) {
        selectedEntry = entryIndex;
        showMessage(strings[entryIndex], flag);
    }

    private static void showMessage(String text, boolean flag) {
        scrollDirection = 0;
        scrollAmount = 150;

        int boxX = 4;
        int boxY = 120;
        int boxW = 192;
        int boxH = 330;
        int boxMaxH = 39;

        String original = text;
        text = localizeText(text);

        // Layout is recomputed only when the localized text changes. Showing the same text again
        // keeps lineScroll.
        if ((currentSubtitle == null) || (!currentSubtitle.equals(text))) {
            lastCase = 0;
            currentSubtitle = text;
            lineHeight2 = 4;

            int panelY = 342;
            int panelH = 108;

            // The result is discarded. textWidth2, read on the next line, is what the layout uses.
            measureTextAdvance(text, 16, 192);

            int panelX = (231 - textWidth2);
            int lw = textWidth2;
            int totalWidth = measureTextAdvance(text, 16, lw);
            // Each 27 units of measured height is one line, and lines are grouped lineHeight2 (4)
            // per page. Example: 270 gives 10 lines, so lineCount is 3.
            int lines = (totalWidth / 27);

            if (totalWidth < 108) {
                // Shorter text shrinks the panel and keeps its bottom edge at 450. Example: 81
                // gives y 369 and height 81.
                panelY = (450 - totalWidth);
                panelH = totalWidth;
            }

            lineCount = (lines / lineHeight2);
            // messageWidth receives the x position, messageX the y position and messageY the
            // width.
            messageWidth = panelX;
            messageX = panelY;
            messageY = lw;
            messageHeight = panelH;

            if ((lines % lineHeight2) != 0) {
                ++lineCount;
            }

            lineScroll = 0;
        }

        dirtyPanel = flag;

        if (flag) {
            queueState(53);
        } else {
            requestState(53);
        }
    }

    private static void updateMessageScroll() {
        if (scrollDirection == 0) {
            // Opening steps 150, 118, 86, 54, 22, 0 over five calls, after which state 1 takes
            // input. State 2 runs in reverse and acts on selectedEntry when it reaches 150.
            if ((scrollAmount -= 32) <= 0) {
                scrollAmount = 0;
                scrollDirection = 1;
            }
        } else if (scrollDirection == 2) {
            if ((scrollAmount += 32) >= 150) {
                scrollAmount = 150;
                // Clearing the subtitle forces the next showMessage to lay out again, even for the
                // same text.
                currentSubtitle = null;

                if (105 == selectedEntry) {
                    baseline = averageScoreSprite();
                    initLevel2();
                    advanceStage();
                } else if (412 == selectedEntry) {
                    clearButtons();
                    leaveMenu();
                } else if (-1 == selectedEntry) {
                    // Entry -1 shows messageB again up to cooldown more times before replacing the
                    // state.
                    if (cooldown > 0) {
                        showMessage(messageB, false);
                        --cooldown;
                    } else {
                        requestReplace(2);
                    }
                } else {
                    requestReplace(2);
                }
            }
        } else {
            // The scroll position is captured before this frame's scroll input. The closing key
            // further down then acts only if the last page was already showing when the frame
            // began, not on the frame that scrolls onto it.
            final int lastScroll = lineScroll;

            if (isKeyHeld(9240) || ((null != pressedArea) && (pressedArea.id == 204))) {
                pressedArea = null;

                if (++lineScroll >= lineCount) {
                    lineScroll = (lineCount - 1);
                }
            }

            if (isKeyHeld(130) || ((null != pressedArea) && (pressedArea.id == 203))) {
                pressedArea = null;

                if (--lineScroll <= 0) {
                    lineScroll = 0;
                }
            }

            if (((1 == scrollDirection) && isKeyPressed(262144)) || ((null != pressedArea) && (pressedArea.id == 201))) {
                scrollDirection = 2;
                pressedArea = null;
            }

            if (((1 == scrollDirection) && isKeyPressed(1024)) && (lastScroll == (lineCount - 1))) {
                scrollDirection = 2;
            }
        }
    }

    private static void drawFramedPanel(int x, int y, int w, int h) {
        int right = x + w;
        int bottom = y + h;

        fillRectColor(graphics, x, y, w, h, animFrames2[highlightColor]);

        graphics.setClip(x, 0, w, 640);
        sprites[76].setPalette(highlightColor);

        // Draws ceil(w / 24) tiles: w 100 gives 5 tiles spanning 120, and the clip cuts the
        // overhang. This clip limits only x; the next one limits only y.
        int cols = ((w + 24) - 1) / 24;

        for (int c = 0; c < cols; ++c) {
            int px = x + (c * 24);

            drawLayer(76, 6, px, y);
            drawLayer(76, 7, px, bottom);
        }

        graphics.setClip(0, y, 360, h);

        int rows = ((h + 24) - 1) / 24;

        for (int r = 0; r < rows; ++r) {
            int py = y + (r * 24);

            drawLayer(76, 8, x, py);
            drawLayer(76, 9, right, py);
        }

        // Corners are drawn after the clip reset so they cover the edge ends untrimmed. They are
        // skipped when the panel has collapsed to zero width.
        resetClip();

        if (w != 0) {
            drawLayer(76, 2, x, y);
            drawLayer(76, 3, right, y);
            drawLayer(76, 4, x, bottom);
            drawLayer(76, 5, right, bottom);
        }

        // The indicator appears only when the panel is fully open. Frame 11 is used when the panel
        // centre is at or below y 400 on screens 49, 71 or 59, frame 12 otherwise.
        if (scrollAmount == 0) {
            if (((y + (h / 2)) >= 400) && ((screenId == 49) || (screenId == 71) || (screenId == 59))) {
                drawLayer(76, 11, right + 24, bottom - 24);
            } else {
                drawLayer(76, 12, right + 24, bottom - 24);
            }
        }
    }

    private static void showPanel(int x, int y, int z) {
        showPanelText(x, 0, z, 37, 307, 210, 180, 0, 3);
    }

    private static void showPanelText(int idx, int anchorX, int z, int w, int h, int maxW, int maxH, int flags, int maxLines) {
        String text = strings[idx];

        text = localizeText(text);

        if ((currentText == null) || (!currentText.equals(text))) {
            lastCase = 0;
            measureTextAdvance(text, flags, maxW);

            setupTextBox(text, w, h, maxW, maxH, flags, maxLines);

            offsetY = anchorX;
            offsetZ = z;
            scrollAmount = 150;
            scrollDirection = 0;
            computeHudLevel();
        }
    }

    private static void drawPanelRect(int x, int y, int w, int h) {
        // The first pair of modes takes precedence over the second; otherwise the colour comes
        // from hitBoxes.
        int fill = ((gameMode2 == 2) || (modeB == 1)) ? 1 : 0;
        int alt = ((gameMode2 == 3) || (modeB == 2)) ? 1 : 0;
        int color;

        if (fill != 0) {
            color = 9729003;
        } else if (alt != 0) {
            color = 7267821;
        } else {
            color = hitBoxes[colorIndex3][0];
        }

        graphics.setColor(color);
        graphics.fillRect(x, y, w, h);
        graphics.setColor(0);
        // Graphics.drawRect covers w + 1 by h + 1 pixels, so the outline reaches one pixel past
        // the fill on the right and bottom.
        graphics.drawRect(x, y, w, h);
    }

    private static void redrawPanel(int unused) {
        // drawSlidingPanel draws the underlying panel only while active2 is true. active2 is left
        // true afterwards, whatever it was before.
        active2 = false;

        drawSlidingPanel();

        active2 = true;
    }

    private static void drawSlidingPanel() {
        if (scrollDirection == 0) {
            // Moves 48 per frame: 150, 102, 54, 6, 0, so the panel is fully open on the fourth
            // frame. Text is drawn only at 0.
            if ((scrollAmount -= 48) <= 0) {
                scrollAmount = 0;
            }
        }

        if (scrollDirection == 2) {
            if ((scrollAmount += 48) >= 150) {
                scrollAmount = 150;

                // Clearing currentText makes showPanelText and setupTextBox lay out again next
                // time.
                currentText = null;
            }
        }

        // The panel grows from its centre while it opens
        int w = (textWidth - 4);
        int h = (textHeight - 4);
        // Example: textWidth 200 gives w 196. At scrollAmount 75 the frame is 98 wide, spanning
        // centre - 49 to centre + 49.
        final int scaledH = ((h * (150 - scrollAmount)) / 150);
        final int scaledW = ((w * (150 - scrollAmount)) / 150);
        final int halfH = scaledH >> 1;
        final int halfW = scaledW >> 1;
        final int centerX = (textWidth / 2) + textX;
        final int centerY = (textHeight / 2) + textY;
        final int left = centerX - halfW;
        final int top = centerY - halfH;

        // Screens 41, 5, 4 and 6 draw the panel, frame and text 30 pixels lower. The three checks
        // must stay in step.
        if (active2 && ((screenId == 41) || (screenId == 5) || (screenId == 4) || (screenId == 6))) {
            drawPanel(true, offsetY, offsetZ + 30);
        } else if (active2) {
            drawPanel(true, offsetY, offsetZ);
        }

        if ((screenId == 41) || (screenId == 5) || (screenId == 4) || (screenId == 6)) {
            drawFramedPanel(left, top + 30, scaledW, scaledH);
        } else {
            drawFramedPanel(left, top, scaledW, scaledH);
        }

        if (scrollAmount == 0) {
            updateTextScroll();

            if ((screenId == 41) || (screenId == 5) || (screenId == 4) || (screenId == 6)) {
                drawTextBox(0, 30);
            } else {
                drawTextBox(0, 0);
            }
        }
    }

    // maxLines == -1 selects automatically scrolling text, otherwise the text is paged
    private static void setupTextBox(String text, int x, int y, int w, int h, int flags, int maxLines) {
        // Same text keeps the current layout, page and scroll position.
        if ((currentText != null) && (currentText.equals(text))) {
            return;
        }

        currentText = text;
        textFlags = flags;

        if (maxLines == -1) {
            textX = x;
            textY = y;
            textWidth = w;
            textHeight = h;
            scrollPosition = 0;
            scrollingDone = true;
            scrollElapsed = 0;
            // Starting at minus half the height makes the text first appear from the middle of the
            // box. Later passes restart from a full box height down (see updateTextScroll).
            scrollPosition = (scrollStart = -(textHeight / 2));
            scrollLimit = measureTextAdvance(currentText, flags, textWidth);
        } else {
            scrollingDone = false;
            measureTextAdvance(currentText, flags, w);
            // Moves the box right by the part of w the measured text does not use, so narrower
            // text sits against the right edge.
            x += (w - textWidth2);

            int lw = (textWidth2);
            int total;

            textLineCount = maxLines;
            total = measureTextAdvance(currentText, flags, lw);

            // This table is indexed by bits 12 to 15 of flags. Its value divides a measured
            // height, so "pages" below is a line count. Example: total 90 with 18 gives 5 lines,
            // and 3 lines per page gives pageCount 2.
            final int charsPerLine = fontLineHeights[(flags & 0xF000) >> 12];
            final int pages = (total / charsPerLine);
            // Boxes centred above y 400 shrink to fit short text, or are capped at textLineCount
            // lines for long text. Boxes lower down only shrink. In every case the bottom edge
            // stays where it was.
            final boolean adjust = (y + (h / 2)) < 400;

            if (adjust) {
                if (total < h) {
                    y = (y + h) - total;
                    h = total;
                    // Text shorter than the box fits on one page, so the page size becomes its own
                    // line count.
                    textLineCount = pages;
                } else if (total > h) {
                    final int fit = (textLineCount * charsPerLine);

                    y = (y + h) - fit;
                    h = fit;
                }
            } else if (total < h) {
                y = (y + h) - total;
                h = total;
            }

            pageCount = (pages / textLineCount);
            textX = x;
            textY = y;
            textWidth = lw;
            textHeight = h;
            scrollLimit = measureTextAdvance(currentText, flags, textWidth);

            if ((pages % textLineCount) != 0) {
                ++pageCount;
            }

            currentPage = 0;
        }
    }

    private static void updateTextScroll() {
        if (scrollLimit <= textHeight) {
            scrollPosition = 0;

            return;
        }

        if (scrollingDone) {
            scrollElapsed += frameDelta;

            // Scrolls one pixel per 35 ms: 700 ms elapsed is 20 pixels past the start. Once past
            // scrollLimit it restarts from a full box height below.
            if (((scrollPosition = (scrollStart + ((int) scrollElapsed / 35))) >= scrollLimit)) {
                scrollStart = -(textHeight);
                scrollElapsed = 0;
            }
        } else {
            if (isKeyPressed(2049)) {
                ++currentPage;

                if (currentPage >= pageCount) {
                    currentPage = (pageCount - 1);
                }
            }

            if (isKeyPressed(516)) {
                --currentPage;

                if (currentPage < 0) {
                    currentPage = 0;
                }
            }

            // Touch areas reuse the key values as ids for next and previous page.
            if (((null != pressedArea) && (pressedArea.id == 2049))) {
                ++currentPage;

                if (currentPage >= pageCount) {
                    currentPage = (pageCount - 1);
                }

                pressedArea = null;
            }

            if (((null != pressedArea) && (pressedArea.id == 516))) {
                --currentPage;

                if (currentPage < 0) {
                    currentPage = 0;
                }

                pressedArea = null;
            }

            int charStep = (textFlags & 0xF000);

            // Example: page 2 with 3-line pages and 18-pixel lines scrolls by 108.
            scrollPosition = (fontLineHeights[charStep >> 12] * textLineCount) * currentPage;
        }
    }

    private static void drawTextBox(int unused, int yOff) {
        // The clip begins 4 pixels above the text box and is 2 pixels taller than it.
        graphics.setClip(0, textY - 4 + yOff, 360, textHeight + 2);

        int drawX = textX;

        // Flag 16 centres the text, so x becomes the box centre.
        if ((textFlags & 16) == 16) {
            drawX = (textX + (textWidth / 2));
        }

        if (!scrollingDone) {
            // While paged, only the current page's lines are drawn. The bounds are reset to
            // everything right after, so later text drawing is unaffected.
            clipStart = currentPage * textLineCount;
            clipEnd = (clipStart + textLineCount - 1);
        }

        layoutText(currentText, drawX, textY - scrollPosition + yOff, textFlags | highlightColor, textWidth);

        clipStart = 0;
        clipEnd = Integer.MAX_VALUE;

        resetClip();

        final int midY = textY + textHeight / 2;

        if ((lineGap > textHeight) && !scrollingDone) {
            if (currentPage > 0) {
                drawAnimSprite(58, 2, (arrowFrames[timeIndex]), textX, midY + yOff);
            }

            if (currentPage < (pageCount - 1)) {
                drawAnimSprite(58, 3, (arrowFrames[timeIndex]), textX + textWidth, midY + yOff);
            }
        }
    }

    private static void loadNameFromSave() {
        bannerText = "";

        // Bit 1 of saveData[394] marks a stored name: up to 8 bytes at 373 to 380, ended by -1
        // when shorter.
        if ((saveData[394] & 1) == 1) {
            for (int i = 0; (i < 8) && (saveData[i + 373] != -1); i++) {
                bannerText += (char) saveData[i + 373];
            }
        }
    }

    private static void initNameEntry() {
        bannerText = "";
        nameRow = 0;
        nameColumn = 0;

        loadNameFromSave();
        showPanel(115, 0, 0);

        int key = 0;

        clearButtons();

        for (int r = 0; r < 6; r++) {
            for (int c = 0; c < 6; c++) {
                // Key id is row * 6 + col (0 to 35), the same index used into alphabet.
                addButton(40 + c * 55 - 25, 135 + r * 70 - 13, 55, 70, key, false);
                key++;
            }
        }

        addButton(0, 585, 70, 55, 201, false);
        addButton(290, 585, 70, 55, 202, false);
        actionPending = false;
    }

    private static void deleteLastChar() {
        String shorter = "";

        for (int i = 0; i < bannerText.length() - 1; i++) {
            shorter += bannerText.charAt(i);
        }

        bannerText = shorter;
    }

    private static void saveNameToSave() {
        saveData[394] |= 1;

        for (int i = 0; i < 8; i++) {
            if (i < bannerText.length()) {
                // Only the low 8 bits are stored and bytes are read back with sign extension. Only
                // characters below 128 round-trip.
                saveData[i + 373] = (byte) bannerText.charAt(i);
            } else {
                saveData[i + 373] = -1;
            }
        }

        if (!isLocked()) {
            saveProgress(true);
        }
    }

    private static void updateNameEntry() {
        if (null != pressedArea) {
            if (pressedArea.id < 201) {
                nameColumn = pressedArea.id % 6;
                nameRow = pressedArea.id / 6;
            } else {
                // Ids 201 and above put the cursor on row 4.
                nameRow = 4;
            }
        }

        if (isKeyPressed(516)) {
            do {
                // Blank cells are skipped. Each row and column must hold a non-space entry, or
                // these loops never end.
                nameColumn = (nameColumn - 1 + 6) % 6;
            } while (alphabet[(nameRow * 6) + nameColumn] == ' ');

            playSoundIfEnabled(18);
        }

        if (isKeyPressed(2049)) {
            do {
                nameColumn = (nameColumn + 1) % 6;
            } while (alphabet[(nameRow * 6) + nameColumn] == ' ');

            playSoundIfEnabled(18);
        }

        if (isKeyPressed(130)) {
            do {
                nameRow = (nameRow - 1 + 6) % 6;
            } while (alphabet[(nameRow * 6) + nameColumn] == ' ');

            playSoundIfEnabled(18);
        }

        if (isKeyPressed(8200)) {
            do {
                nameRow = (nameRow + 1) % 6;

                // Moving down into row 4 also forces column 1.
                if (nameRow == 4) {
                    nameColumn = 1;
                }
            } while (alphabet[(nameRow * 6) + nameColumn] == ' ');

            playSoundIfEnabled(18);
        }

        if ((isKeyPressed(1040)) || (null != pressedArea)) {
            pressedArea = null;

            // At 8 characters the last one is replaced instead of the name growing.
            if (bannerText.length() >= 8) {
                deleteLastChar();
            }

            bannerText = (bannerText + alphabet[(nameRow * 6) + nameColumn]);
            playSoundIfEnabled(24);
        }

        if (isKeyPressed(262144) && (bannerText.length() > 0)) {
            clearButtons();
            saveNameToSave();
            requestState(55);
            playSoundIfEnabled(24);
        }

        if (((isKeyPressed(131072)) || (actionPending && ((null != pressedArea) && (pressedArea.id == 202))))) {
            actionPending = false;
            pressedArea = null;
            deleteLastChar();
        }
    }

    private static void drawNameEntry() {
        showHint(0);
        fillBox(113, 0, -1);
        drawTiledImage(graphics, 20, 75, 320, 37, 2130706432);

        for (int i = 0; i < bannerText.length(); i++) {
            measureTextWidth((""   + bannerText.charAt(i)), 20 + i * 40 + 20, 80, 20497, 0);
        }

        int length;

        // The cursor sits under the next free slot, or under the eighth when full. Example: 3
        // characters gives x 160; 8 gives x 320.
        if ((length = bannerText.length()) >= 8) {
            length = (bannerText.length()) - 1;
        }

        drawAnimSprite(58, 6, (arrowFrames[timeIndex]), 20 + length * 40 + 20, 109);

        for (int r = 0; r < 6; r++) {
            for (int c = 0; c < 6; c++) {
                int highlight = 0;

                if ((r == nameRow) && (c == nameColumn)) {
                    highlight = 9;
                }

                char ch = alphabet[(r * 6) + c];
                int keyX = 40 + c * 55;
                int keyY = 135 + r * 70;

                measureTextWidth((""   + ch), keyX, keyY, 0x1010 | highlight, 0);

                if ((r == nameRow) && (c == nameColumn)) {
                    measureTextWidth((""   + ch), keyX, keyY, 4113, 0);
                }

                graphics.setColor(13750481);
                graphics.drawRect(keyX - 27, keyY - 13, 55, 55);
            }
        }

        // Both values are -1 while the name is empty, matching the rule that confirming needs at
        // least one character.
        final int barH = (bannerText.length() > 0)?6:-1;
        final int barW = (bannerText.length() > 0)?407:-1;

        drawOptionLabels(barW, barH);
    }

    private static void updateConfirmChoice() {
        if (((null != pressedArea) && (pressedArea.id < 201))) {
            optionIndex = pressedArea.id;
            pressedArea = null;
        }

        if (isKeyPressed(2565)) {
            optionIndex = (optionIndex + 1) % 2;
            playSoundIfEnabled(18);
        }

        if (isKeyPressed(263184) || (null != pressedArea && (pressedArea.id == 201) && actionPending)) {
            actionPending = false;
            pressedArea = null;
            clearButtons();

            playSoundIfEnabled(24);

            // Bit 2 of saveData[394] marks a stored choice; the choice (0 or 1) goes to 382.
            saveData[394] |= 2;
            saveData[382] = (byte) optionIndex;

            if (!isLocked()) {
                saveProgress(true);
            }

            requestState(56);
        }

        if (isKeyPressed(131072) || (actionPending && ((null != pressedArea) && (pressedArea.id == 202)))) {
            actionPending = false;
            pressedArea = null;
            clearButtons();
            requestState(54);
        }
    }

    private static void drawChoiceScreen() {
        showHint(0);
        fillBox(116, 0, -1);

        for (int i = 0; i < 2; i++) {
            int x = 105 + i * 150;
            int alpha = 255;

            if (i != optionIndex) {
                alpha = 63;
            }

            // Alpha is restored to 255 so later draws of sprite 41 are opaque.
            sprites[41].alpha = alpha;
            drawLayer(41, i, x, 195);
            sprites[41].alpha = 255;
        }

        drawSlidingPanel();
        drawOptionLabels(407, 408);
    }

    private static void initDatePicker() {
        for (int i = 0; i < 3; i++) {
            addButton(60, 80 + i * 87, 240, 50, i, false);
        }

        addButton(0, 70, 50, 250, 205, false);
        addButton(310, 70, 50, 250, 206, false);
        addButton(0, 585, 70, 55, 201, false);
        addButton(290, 585, 70, 55, 202, false);

        showPanel(121, 0, 0);

        if (dateValues == null) {
            dateValues = new int[10];
            dateValues[0] = 0;
            dateValues[1] = 1;
            dateValues[2] = 46;
            dateValues[3] = 0;
            dateValues[4] = 1;
            dateValues[5] = 46;
            dateValues[6] = 1;
            dateValues[7] = 9;
            dateValues[8] = 8;
            dateValues[9] = 0;
        }

        // Bit 4 of saveData[394] marks a stored date; its ten digits are at 383 to 392.
        if ((saveData[394] & 4) == 4) {
            for (int i = 0; i < 10; i++) {
                dateValues[i] = (char) saveData[i + 383];
            }
        }

        // dateFields holds day, month and year at indexes 0, 1 and 2. The default digits give day
        // 1, month 1, year 1980.
        dateFields[0] = dateValues[3] * 10 + dateValues[4];
        dateFields[1] = dateValues[0] * 10 + dateValues[1];
        dateFields[2] = dateValues[6] * 1000 + dateValues[7] * 100 + dateValues[8] * 10 + dateValues[9];
        dateField = 0;
        actionPending = false;
    }

    private static void updateDatePicker() {
        if (((null != pressedArea) && (pressedArea.id < 201))) {
            dateField = pressedArea.id;
            pressedArea = null;
        }

        if (isKeyPressed(8200)) {
            dateField = ((dateField + 1) % 3);
            playSoundIfEnabled(18);
        }

        if (isKeyPressed(130)) {
            // Adding 2 steps back with wrap: field 0 goes to 2.
            dateField = ((dateField + 2) % 3);
            playSoundIfEnabled(18);
        }

        if ((isKeyRepeating(516) || ((null != pressedArea) && (pressedArea.id == 205)))) {
            pressedArea = null;
            --dateFields[dateField];

            playSoundIfEnabled(18);
        }

        if ((isKeyRepeating(2049) || ((null != pressedArea) && (pressedArea.id == 206)))) {
            pressedArea = null;
            ++dateFields[dateField];

            playSoundIfEnabled(18);
        }

        if ((isKeyPressed(263184)) || ((null != pressedArea) && (pressedArea.id == 201) && actionPending)) {
            actionPending = false;
            pressedArea = null;

            if (isLocked()) {
                pausePlayback();
            }

            advanceProgress();
            playSoundIfEnabled(18);

            // 4 on the first confirmed date, 5 when one was already stored. The flag must be
            // tested before it is set below.
            menuState = 4;

            if ((saveData[394] & 4) == 4) {
                menuState = 5;
            }

            saveData[394] |= 4;

            for (int i = 0; i < 10; i++) {
                saveData[i + 383] = (byte) dateValues[i];
            }

            saveProgress(true);
            requestState(2);
        }

        if (isKeyPressed(131072) || ((null != pressedArea) && (pressedArea.id == 202))) {
            pressedArea = null;
            requestState(55);
        }

        int day = dateFields[0];
        int month = dateFields[1];
        int year = dateFields[2];

        final TimeZone zone;
        final Calendar calendar;
        int currentYear = (calendar = Calendar.getInstance(zone = TimeZone.getDefault())).get(Calendar.YEAR);
        final TimeZone zone1;
        final Calendar calendar1;
        // Calendar.MONTH counts from 0, hence + 1 to match the 1-based month.
        int currentMonth = (calendar1 = Calendar.getInstance(zone1 = TimeZone.getDefault())).get(Calendar.MONTH) + 1;
        final TimeZone zone2;
        final Calendar calendar2;
        int currentDay = (calendar2 = Calendar.getInstance(zone2 = TimeZone.getDefault())).get(Calendar.DAY_OF_MONTH);

        // Keep the date within the last 100 years and not later than today
        if (year < currentYear - 100) {
            year = currentYear - 100;
        }

        // The future-date check runs before month and day wrap. So in the current year, stepping
        // the month past 12 gives 13, which is later than any current month, and the date snaps to
        // today instead of wrapping to January. The wraps below only apply once the year is
        // settled.
        if ((year > currentYear)
                || ((year == currentYear) && (month > currentMonth))
                || ((year == currentYear) && (month == currentMonth) && (day > currentDay))) {
            year = currentYear;
            month = currentMonth;
            day = currentDay;
        }

        if (month > 12) {
            month = 1;
        }

        if (month < 1) {
            month = 12;
        }

        // The month is already wrapped into 1 to 12 here. Stepping below day 1 gives the last day
        // daysInMonth reports for it.
        int maxDay = daysInMonth(year, month);

        if (day > maxDay) {
            day = 1;
        }

        if (day < 1) {
            day = maxDay;
        }

        dateFields[0] = day;
        dateFields[1] = month;
        dateFields[2] = year;
        // Digits are written back in the layout initDatePicker reads: month in slots 0 and 1, day
        // in 3 and 4, year in 6 to 9. Slots 2 and 5 are not touched. Example: 7 March 1987 gives
        // 0,3 / 0,7 / 1,9,8,7.
        dateValues[3] = day / 10;
        dateValues[4] = day % 10;
        dateValues[0] = month / 10;
        dateValues[1] = month % 10;
        dateValues[6] = year / 1000;
        dateValues[7] = year % 1000 / 100;
        dateValues[8] = year % 100 / 10;
        dateValues[9] = year % 10;
    }
}
