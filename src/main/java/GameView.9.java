/*
 * Drives the popup text boxes and several small input screens of a GameCanvas: name entry, a
 * two-way choice, date entry, a random picker and row and selection panels. All state is static,
 * so the show, update and draw methods share one set of fields. A show call lays text into box
 * geometry and a page count and sets the fade to fully closed. Each frame, drawPopupBox then steps
 * the fade, scales the frame and, once open, scrolls and draws the text. Name and date input read
 * and write fixed slots of saveData, guarded by flag bits in byte 370.
 */
import java.util.Calendar;
import java.util.TimeZone;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameView extends GameCanvas
        implements Runnable {

    static Graphics graphics = null;
    private static long startTime;
    public static GloftBRC3 midlet;
    private static long answerStart;
    public static long frameDelta;
    private static long animTick2;
    private long lastTickTime;
    private static int phase;
    private static int selectedIndex2 = -1;
    private static int dragFactor = 3276;
    private static int baseY = 40;
    private static int currentScreen;
    private static boolean commentsShown;
    private static boolean dirty;
    private static int clockAmPm;
    private static ActorBank cacheRef;
    private static long     animTick;
    private static int      frameCounter;
    private static int[]    hitWindows = {9, 33, 14, 36, 19, 40, 27, 47, 28, 48, 38, 58, 23, 44, 37, 57, 62, 60, 63, 62};
    private static int[][]  levelRows;
    private static int[]    levelSizes;
    private static int[][]  enemyDefs;
    private static int[]    enemyDefault;
    private static boolean  activeMenu;
    private static int      enabledCount;
    private static int[]    colorPaletteOne;
    private static int[]    colorPaletteTwo;
    private static int      categoryIndex;
    private static int[][]  optionTable;
    private static int[][]  boardSpriteDefs;
    private static int[]    boardDefault;
    private static int[]    bannerPositions;
    private static int      animOffset;
    private static int enteredValue;
    private static int cursorPos;
    private static int[] guessHistory;
    private static int[][] bestScores;
    private static boolean showHints;
    public static int score;
    public static int bufferIndex;
    private static int introStep;
    private static int comboCount3;
    private static int prevItem;
    private static int focusCol;
    private static int animStep;
    private static int blinkPhase;
    private static int deathCount;
    private static int blinkPhase2;
    private static boolean isDialog;
    /**
     * 0 while the popup opens (fadeAlpha falls) and 2 while it closes (fadeAlpha rises); other
     * values leave the fade where it is.
     */
    private static int dialogState;
    private static int offsetY;
    private static int panelY;
    /**
     * Popup fade from 0 to 100. The frame size is scaled by 100 - fadeAlpha, so 100 gives an empty
     * frame and 0 gives the full box with its text drawn.
     */
    private static int fadeAlpha;
    private static boolean drawBackdrop;
    /**
     * Text now laid out in the scroll box; the show methods compare new text against it so the
     * same string is not laid out again.
     */
    private static String currentText;
    private static int boxX;
    private static int boxY;
    private static int pageSize;
    private static int boxWidth;
    private static int boxHeight;
    private static int scrollY;
    private static int textFlags;
    private static int pageTotal;
    private static int itemsDone;
    private static int pageIndex;
    private static boolean active2;
    private static long scrollTime;
    private static int scrollStart;
    private static int scrollLength;
    private static int fadeTarget;
    private static int contentX;
    private static int contentW;
    private static int contentY;
    private static int contentH;
    private static int lineSpacing;
    private static int fadeMax;
    private static int fadeCounter;
    private static String infoText;
    private static String inputName;
    private static int cursorRow;
    private static int cursorCol;
    /**
     * Letter grid read as row * 9 + col; blank ' ' cells are skipped by cursor moves.
     */
    private static char[] alphabet;
    private static int slotFocus;
    /**
     * Ten date digits: month at 0 and 1, day at 3 and 4, year at 6 to 9; the conversion code never
     * touches slots 2 and 5.
     */
    private static int[] dateParts;
    private static int dateField;
    /**
     * Day, month and year as whole numbers, edited directly by the date screen.
     */
    private static int[] dateValues;
    private static int lastPick;
    private static int pickIndex;
    private static int pickStep;
    private static int pickTarget;
    private static int[] eventTable;
    private static int[] lockedRowIds;
    private static int[] highlightRowIds;
    public static Sprite[] sprites;
    private static int frameTickCounter;
    private static int gameMode;
    private static int subMode;
    private static int defaultLevel;
    private static int[][] itemGrid;
    private static int currentOption;
    public static int currentState;
    private static int[] channelVolumes;
    private static int[] channelTimes;
    private static int currentSlot2;
    private static int[] frameHeights;
    private static int labelOffset;
    private static int lineHeightPx;
    /**
     * Line range handed to drawWrappedText during a paged draw, put back to 0 through
     * Integer.MAX_VALUE afterwards.
     */
    private static int highlightStart;
    private static int highlightEnd;
    /**
     * Bytes 349 to 356 hold the name padded with -1, bytes 359 to 368 hold the date digits, and
     * byte 370 holds flags: 0x1 marks a stored name and 0x4 a stored date.
     */
    private static byte[] saveData;

    /**
     * Restores the focus fields. If channelVolumes at currentSlot2 - 1 is 2 they are cleared.
     * Otherwise comboCount3 becomes the itemGrid row that holds categoryIndex: row 5 in event
     * modes, or else the first other row that has it, defaulting to 0. For example, categoryIndex
     * found in row 3 gives comboCount3 = 3. Both branches zero the blink phases.
     */
    private static void resetFocus() {
        if (channelVolumes[currentSlot2 - 1] == 2) {
            comboCount3 = 0;
            focusCol = 0;
            animStep = 0;
            deathCount = 0;
        } else {
            prevItem = categoryIndex;
            deathCount = defaultLevel;
            if (gameMode == 2 || (gameMode == 1 && subMode == 1)) {
                comboCount3 = 5;
            } else {
                comboCount3 = -1;
                for (int r = 0; r < itemGrid.length; r++) {
                    // Row 5 is skipped by the search because event modes set it directly above.
                    if (r != 5) {
                        // rows below 5 hold pairs, the others triples
                        int step;
                        if (r < 5) {
                            step = 2;
                        } else {
                            step = 3;
                        }
                        for (int c = 0; c < itemGrid[r].length; c += step) {
                            // Offset 1 of each pair or triple holds the value being matched.
                            if (itemGrid[r][c + 1] == categoryIndex) {
                                comboCount3 = r;
                                break;
                            }
                        }
                        if (comboCount3 >= 0) {
                            break;
                        }
                    }
                }
                if (comboCount3 == -1) {
                    comboCount3 = 0;
                }
            }
            animStep = 1;
        }
        blinkPhase = 0;
        blinkPhase2 = 0;
    }

    /**
     * Records id in fadeTarget so the dialog can be traced back to its text, then shows that text.
     */
    private static void showMessageMenu(int id, int dx, int dy, boolean isDialog) {
        fadeTarget = id;
        showDialog(getText(id), isDialog);
    }

    /**
     * Lays out the formatted text once per distinct string, then opens it as a dialog or as a
     * plain screen.
     */
    private static void showDialog(String rawText, boolean dialog) {
        dialogState = 0;
        fadeAlpha = 100;
        rawText = formatText(rawText);
        if (infoText == null || !infoText.equals(rawText)) {
            animOffset = 0;
            infoText = rawText;
            lineSpacing = 4;
            int xPos = 76;
            int frameH = 52;
            measureTextHeight(rawText, 16, 72);
            int frameMinW = 86 - labelOffset - 4;
            int frameMinH = labelOffset + 4;
            int textHeight = measureTextHeight(rawText, 16, frameMinH);
            // Lines are counted at 13 px each and grouped lineSpacing (4) to a page, rounded up. A
            // 78 px text gives 6 lines and 2 pages.
            int counter = textHeight / 13;
            // Short text shrinks the frame to text height + 4 and pushes xPos right. A 26 px text
            // gives frameH 30 and xPos 98.
            if (textHeight + 4 < 52) {
                xPos = 128 - textHeight - 4;
                frameH = textHeight + 4;
            }
            int maxcounter = counter / lineSpacing;
            contentX = frameMinW;
            contentW = xPos;
            contentY = frameMinH;
            contentH = frameH + 4;
            if (counter % lineSpacing != 0) {
                maxcounter++;
            }
            fadeMax = maxcounter;
            fadeCounter = 0;
        }
        isDialog = dialog;
        // Only the non-dialog path releases sprites[8].
        if (dialog) {
            showScreen(53);
        } else {
            setScreen(53);
            if (sprites[8] != null) {
                sprites[8] = null;
            }
        }
    }

    /**
     * Clamps left to at least 6, then grows the rectangle by 3 px left, 6 px up, 6 px wider and 12
     * px taller. The fill and the 1 px inset border take their colours from bannerPositions at
     * currentOption * 3 + 1 and + 2. For example, left 2 becomes 6 and is drawn at 3.
     */
    private static void drawFrame(int left, int top, int fullW, int fullH) {
        if (left < 6) {
            left = 6;
        }
        top -= 6;
        left -= 3;
        fullW += 6;
        fullH += 12;
        int dummy = bannerPositions[currentOption * 3 + 1];
        Sprite.setColor(graphics, dummy);
        Sprite.fillRect(graphics, left, top, fullW, fullH);
        dummy = bannerPositions[currentOption * 3 + 2];
        Sprite.setColor(graphics, dummy);
        Sprite.drawRect(graphics, left + 1, top + 1, fullW - 3, fullH - 3);
    }

    /**
     * Uses a fixed text box at x 13, y 105, 75 wide and 30 high with two lines per page; y is
     * passed on as the backdrop slot offset.
     */
    private static void showPanel(int id, int x, int y) {
        showWrappedLabel(id, 0, y, 13, 105, 75, 30, 0, 2);
    }

    /**
     * Lays out the text only when it differs from currentText. It then stores the backdrop slot
     * position and resets the fade to fully closed with dialogState 0, so drawPopupBox animates
     * the box open from the next frame.
     */
    private static void showWrappedLabel(int id, int slotX, int slotY, int x, int y,
                                         int w, int h, int mode, int pageItems) {
        String txt = formatText(getText(id));
        if (currentText == null || !currentText.equals(txt)) {
            animOffset = 0;
            measureTextHeight(txt, 0, w);
            showScrollBox(txt, x, y, w, h, 0, pageItems);
            offsetY = slotX;
            panelY = slotY;
            fadeAlpha = 100;
            dialogState = 0;
            onTextBoxShown();
        }
    }

    /**
     * Draws the popup without the slot backdrop, then sets the flag back so later drawPopupBox
     * calls draw it again.
     */
    private static void drawPopupBoxOnly(int frame) {
        drawBackdrop = false;
        drawPopupBox();
        drawBackdrop = true;
    }

    /**
     * Moves the fade 16 points per call, so a box opens in 7 frames (100 to 4 after six steps,
     * then clamped to 0). The frame is centred on the box and sized by the opened fraction; with
     * boxHeight 40 and fadeAlpha 52 the frame is 19 px tall. Text is scrolled and drawn only when
     * the box is fully open.
     */
    private static void drawPopupBox() {
        if (dialogState == 0) {
            fadeAlpha -= 16;
            if (fadeAlpha <= 0) {
                fadeAlpha = 0;
            }
        }
        if (dialogState == 2) {
            fadeAlpha += 16;
            if (fadeAlpha >= 100) {
                fadeAlpha = 100;
                // Clearing the text when fully closed lets the next show of the same string lay it
                // out again.
                currentText = null;
            }
        }
        // the frame grows from the box centre while fading in
        int frameH = boxHeight * (100 - fadeAlpha) / 100;
        int frameW = (boxWidth + 20) * (100 - fadeAlpha) / 100;
        int dy = frameH >> 1;
        int dx = frameW >> 1;
        int centerX = boxWidth / 2 + boxX;
        int centerY = boxHeight / 2 + boxY;
        int frameX = centerX - dx;
        int frameY = centerY - dy;

        if (drawBackdrop) {
            // States 54 to 56 draw the backdrop 15 px higher.
            if (currentState != 54 && currentState != 55 && currentState != 56) {
                drawSlot(true, offsetY, panelY);
            } else {
                drawSlot(true, offsetY, panelY - 15);
            }
        }
        drawFrame(frameX, frameY, frameW, frameH);
        if (fadeAlpha == 0) {
            int pad = 0;
            if (currentState == 49 && pageIndex >= 0) {
                pad = 5;
            }
            updateScroll();
            drawScrollItem(pad, 3);
        }
    }

    /**
     * Lays out text for scrolling. With pageItems -1 the text scrolls continuously through the
     * full box. Otherwise it is split into pages of pageItems lines, and the box is shrunk or cut
     * to whole pages while keeping its bottom edge fixed.
     */
    private static void showScrollBox(String rawText, int x, int y,
                                      int w, int h, int flags, int pageItems) {
        if (currentText != null && currentText.equals(rawText)) {
            return;
        }
        currentText = rawText;
        textFlags = flags;
        if (pageItems == -1) {
            // continuous scrolling text
            boxX = x;
            boxY = y;
            boxWidth = w;
            boxHeight = h;
            scrollY = 0;
            active2 = true;
            scrollTime = 0L;
            // Starting half a box above zero makes continuous text begin from the box middle.
            scrollStart = -boxHeight / 2;
            scrollY = scrollStart;
            scrollLength = measureTextHeight(currentText, flags, boxWidth);
            return;
        }
        active2 = false;
        int totalHeight = measureTextHeight(currentText, flags, w + DisplayInfo.extraWidth);
        pageSize = pageItems;

        // Bits 12 to 15 of flags select the line height from frameHeights.
        int lineH = frameHeights[(flags & 0xf000) >> 12];
        int lines = totalHeight / lineH;
        int idc = 0;
        // The box counts as upper when its centre is above y 80. An upper box with short text also
        // reduces pageSize to the line count.
        if (y + h / 2 < 80) {
            idc = 1;
        }
        if (idc != 0) {
            if (totalHeight < h) {
                // Shorter text moves the top down by the unused height. For example, y 20, h 45
                // and text 26 give y 39 and h 26.
                y = y + h - totalHeight;
                h = totalHeight;
                pageSize = lines;
            } else if (totalHeight > h) {
                int pageH = pageSize * lineH;
                y = y + h - pageH;
                h = pageH;
            }
        } else {
            if (totalHeight < h) {
                y = y + h - totalHeight;
                h = totalHeight;
            } else {
                // A lower box whose text exactly fills it also lands here and is cut to pageSize
                // whole lines.
                y = y + h - lineH * pageSize;
                h = lineH * pageSize;
            }
        }
        itemsDone = 0;
        pageTotal = lines / pageSize;
        boxX = x;
        boxY = y;
        boxWidth = w;
        boxHeight = h;
        scrollLength = totalHeight;
        // Rounds the page count up: 7 lines at 3 per page give 3 pages.
        if (lines % pageSize != 0) {
            pageTotal++;
        }
        pageIndex = 0;
    }

    /**
     * Sets scrollY for this frame. Text that fits the box is not scrolled.
     */
    private static void updateScroll() {
        if (scrollLength <= boxHeight) {
            scrollY = 0;
            return;
        }
        if (active2) {
            scrollTime += frameDelta;
            // Continuous text moves one pixel per 50 units of accumulated frameDelta.
            scrollY = scrollStart + (int) scrollTime / 50;
            if (scrollY >= scrollLength) {
                // After the text passes its end, it restarts a full box height above so it
                // re-enters from the bottom edge; the next call recomputes scrollY from the new
                // start.
                scrollStart = -boxHeight;
                scrollTime = 0L;
                return;
            }
        } else {
            if (currentState == 0) {
                // State 0 turns pages without keys whenever frameTickCounter is a multiple of
                // itemsDone, stopping at the last page.
                if (frameTickCounter > 0 &&
                        frameTickCounter % itemsDone == 0) {
                    pageIndex++;
                    if (pageIndex >= pageTotal) {
                        pageIndex = pageTotal - 1;
                    }
                }
            } else {
                int key1 = 2049;
                int key2 = 516;
                // State 49 pages with a different pair of key masks than the other states.
                if (currentState == 49) {
                    key1 = 8200;
                    key2 = 130;
                }
                if (isKeyHeld(key1)) {
                    pageIndex++;
                    if (pageIndex >= pageTotal) {
                        pageIndex = pageTotal - 1;
                    }
                }
                if (isKeyHeld(key2)) {
                    pageIndex--;
                    if (pageIndex < 0) {
                        pageIndex = 0;
                    }
                }
            }
            int lineH = frameHeights[(textFlags & 0xf000) >> 12];
            // The offset is a whole number of pages; with 13 px lines, 3 per page and page 2 it is
            // 78 px.
            scrollY = lineH * pageSize * pageIndex;
        }
    }

    /**
     * Clips to the box rows across the full 128 px width, starting 3 px above the box. Flag 0x10
     * anchors the text at the box centre. In paged mode only the lines of the current page are
     * drawn. Paging arrows appear only when lineHeightPx exceeds boxHeight, outside state 0, and
     * only toward pages that exist.
     */
    private static void drawScrollItem(int dx, int dy) {
        graphics.setClip(0, boxY + dy - 3, 128, boxHeight);
        int x = boxX + dx;
        if ((textFlags & 0x10) == 16) {
            x = boxX + dx + boxWidth / 2;
        }
        if (!active2) {
            highlightStart = pageIndex * pageSize;
            highlightEnd = highlightStart + pageSize - 1;
        }
        drawWrappedText(currentText, x, boxY - scrollY + dy, textFlags | currentOption, boxWidth + DisplayInfo.extraWidth);
        highlightStart = 0;
        highlightEnd = Integer.MAX_VALUE;
        resetClip();
        int cy = boxY + boxHeight / 2;
        if (lineHeightPx > boxHeight && !active2 && currentState != 0) {
            int arrow1 = 2;
            int arrow2 = 3;
            int x1 = boxX + dx - 2;
            int y1 = cy + dy;
            int x2 = boxX + boxWidth + dx + 8;
            int y2 = cy + dy;
            // State 49 places the arrows as an up and down pair along the left edge instead of at
            // the sides.
            if (currentState == 49) {
                arrow1 = 0;
                arrow2 = 1;
                x1 = boxX - 3;
                x2 = boxX - 3;
                y2 = (boxY + boxHeight) - 8;
                y1 = boxY + 8;
            }
            if (pageIndex > 0) {
                drawAnimatedSprite(25, arrow1, (long) channelTimes[currentSlot2], x1, y1);
            }
            if (pageIndex < pageTotal - 1) {
                drawAnimatedSprite(25, arrow2, (long) channelTimes[currentSlot2], x2, y2);
            }
        }
    }

    /**
     * Rebuilds inputName from up to 8 stored bytes, stopping at the -1 pad. If flag 0x1 is clear
     * it leaves the name empty.
     */
    private static void loadName() {
        inputName = "";
        boolean hasName = (saveData[370] & 0x1) == 1;
        if (hasName) {
            for (int i = 0; i < 8; i++) {
                if (saveData[i + 349] == -1) break;
                inputName += (char) saveData[i + 349];
            }
        }
    }

    /**
     * Drops the last character; an empty name stays empty.
     */
    private static void backspaceName() {
        String n = "";
        for (int i = 0; i < inputName.length() - 1; i++) {
            n += inputName.charAt(i);
        }
        inputName = n;
    }

    /**
     * Sets the name flag and writes each character's low byte, padding unused slots with -1 so
     * loadName knows where to stop. It persists only when hasSave() is false.
     */
    private static void saveName() {
        saveData[370] |= 0x1;
        for (int i = 0; i < 8; i++) {
            if (i < inputName.length()) {
                saveData[i + 349] = (byte) inputName.charAt(i);
            } else {
                saveData[i + 349] = -1;
            }
        }
        if(!hasSave()) persistSave(true);
    }

    /**
     * Each cursor move wraps with modulo and repeats until it lands on a non-blank cell; moving
     * left from column 0 gives (0 - 1 + 9) % 9 = 8. Confirm appends the selected letter, first
     * dropping the last one when the name already holds 8, so the name stays at most 8 characters.
     * Confirm on row 4 instead saves (column 1) or deletes (column 5).
     */
    private static void handleNameInput() {
        if (isKeyHeld(516)) {
            do {
                cursorCol = (cursorCol - 1 + 9) % 9;
            } while(alphabet[cursorRow * 9 + cursorCol] == ' ');
            playSound(3);
        }
        if (isKeyHeld(2049)) {
            do {
                cursorCol = (cursorCol + 1) % 9;
            } while(alphabet[cursorRow * 9 + cursorCol] == ' ');
            playSound(3);
        }
        if (isKeyHeld(130)) {
            do {
                cursorRow = (cursorRow - 1 + 4) % 4;
            } while(alphabet[cursorRow * 9 + cursorCol] == ' ');
            playSound(3);
        }
        if (isKeyHeld(8200)) {
            do {
                cursorRow = (cursorRow + 1) % 4;
                if(cursorRow == 4) cursorCol = 1;
            } while(alphabet[cursorRow * 9 + cursorCol] == ' ');
            playSound(3);
        }
        if (isKeyHeld(1040)) {
            if (cursorRow == 4) {
                if (cursorCol == 1) {
					saveName();
					setScreen(55);
					playSound(6);
                }
                if (cursorCol == 5) {
                    backspaceName();
                }
            } else {
                if(inputName.length() >= 8) backspaceName();
                inputName += alphabet[cursorRow * 9 + cursorCol];
                playSound(6);
            }
        }
        // This shortcut saves only a non-empty name, then goes to screen 55.
        if (isKeyHeld(262144) && inputName.length() > 0) {
            saveName();
            setScreen(55);
            playSound(6);
        }
        if (isKeyHeld(131072)) {
            backspaceName();
        }
    }

    /**
     * Draws each letter 10 px apart from x 29. The cursor sits after the last letter, or on the
     * eighth letter when the name is full (x 99). The letter grid uses 11 by 13 px cells from (20,
     * 45), with the selected cell filled behind it. Both buttons are shown only once the name is
     * non-empty.
     */
    private static void drawNameEntry() {
        drawIcon(0);
        showValueMessage(94, 0, -1);
        fillColorRect(graphics, 24, 20, 80, 16, 3563636);
        for (int i = 0; i < inputName.length(); i++) {
            int x = 24 + i * 10 + 5;
            int y = 25;
            int flags = 16 | 1;
            String n = "" + inputName.charAt(i);
            drawText(n, x, y, flags, 0);
        }
        int posIdx = inputName.length();
        if (posIdx >= 8) {
            posIdx = inputName.length() - 1;
        }
        int cursorX = 24 + posIdx * 10 + 5;
        drawAnimatedSprite(25, 6, (long) channelTimes[currentSlot2], cursorX, 33);
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 9; col++) {
                int dummyFlags = 0;
                if (row == cursorRow && col == cursorCol) {
                    dummyFlags = 9;
                }
                char ch = alphabet[row * 9 + col];
                int x = 20 + col * 11;
                int y = 45 + row * 13;
                if (row == 4) {
                    String name = "";
                    if (col == 1) {
                        name = getText(268);
                    }
                    if (col == 5) {
                        name = getText(365);
                    }
                    int dummyFlags2 = 0;
                    if (row == cursorRow && col == cursorCol) {
                        dummyFlags2 = 8;
                    }
                    drawText(name, x, y, 16 | dummyFlags2, 0);
                } else {
                    if (row == cursorRow && col == cursorCol) {
                        Sprite.setColor(graphics, 16711680);
                        Sprite.fillRect(graphics, x - 5, y - 2, 11, 11);
                    }
                    String n = "" + ch;
                    drawText(n, x, y, 16 | dummyFlags, 0);
                }
            }
        }
        drawPopupBox();
        int rightId = -1;
        if (inputName.length() > 0) {
            rightId = 6;
        }
        int centerId = -1;
        if (inputName.length() > 0) {
            centerId = 268;
        }
        drawButtons(centerId, rightId);
    }

    /**
     * Draws the two options centred at x 39 and 89, putting a white rounded bar behind the focused
     * one; their texts are ids 99 and 100.
     */
    private static void drawTwoChoice() {
        drawIcon(0);
        showValueMessage(97, 0, -1);
        for (int i = 0; i < 2; i++) {
            int centerX = 39 + i * 50;
            if(i == slotFocus) {
                Sprite.setColor(graphics, 16777215);
                Sprite.fillRoundRect(graphics, centerX - 22, 48 - 5, 45, 20, 4, 4);
            }
            drawText(getText(99 + i), centerX, 50, 16, 0);
        }
        drawPopupBox();
        drawButtons(268, 269);
    }

    /**
     * Creates the default digits only on first use, then overwrites them with the stored date when
     * flag 0x4 is set. The digits are then folded into numbers; the defaults give day 1, month 1
     * and year 1980.
     */
    private static void initDateEntry() {
        int title = 102;
        showPanel(title, 0, 40);
        if (dateParts == null) {
            dateParts = new int[] {0, 1, 46, 0, 1, 46, 1, 9, 8, 0};
        }
        if ((saveData[370] & 0x4) == 0x4) {
            for (int i = 0; i < 10; i++) {
                dateParts[i] = (char) saveData[i + 359];
            }
        }
        dateValues[0] = dateParts[3] * 10 + dateParts[4];
        dateValues[1] = dateParts[0] * 10 + dateParts[1];
        dateValues[2] = dateParts[6] * 1000 + dateParts[7] * 100 + dateParts[8] * 10 + dateParts[9];
        dateField = 0;
    }

    /**
     * Up and down cycle the field, where + 2 modulo 3 steps back one. Left and right change its
     * value with key repeat. The value is then clamped, and the digit array is rebuilt from the
     * clamped values.
     */
    private static void handleDateInput() {
        if (isKeyHeld(8200)) {
            dateField = (dateField + 1) % 3;
            playSound(3);
        }
        if (isKeyHeld(130)) {
            dateField = (dateField + 2) % 3;
            playSound(3);
        }
        if (checkRepeatKey(516)) {
            dateValues[dateField]--;
            playSound(3);
        }
        if (checkRepeatKey(2049)) {
            dateValues[dateField]++;
            playSound(3);
        }
        // Confirm stores the digits left by the previous call's clamping. clockAmPm becomes 5 if a
        // date was already saved, else 4; the flag is tested before it is set.
        if (isKeyHeld(263184)) {
            if(hasSave()) commitGuess();
            flushSave();
            playSound(3);
            clockAmPm = 4;
            if ((saveData[370] & 4) == 0x4) {
                clockAmPm = 5;
            }
            saveData[370] |= 0x4;
            for (int i = 0; i < 10; i++) {
                saveData[i + 359] = (byte) dateParts[i];
            }
            persistSave(true);
            setScreen(2);
        }
        if (isKeyHeld(131072)) {
            setScreen(55);
        }
        int newDay   = dateValues[0];
        int newMonth = dateValues[1];
        int newYear  = dateValues[2];
        // Calendar fields 1, 2 and 5 are YEAR, zero-based MONTH and DAY_OF_MONTH, hence the + 1 on
        // the month.
        Calendar cal  = Calendar.getInstance(TimeZone.getDefault());
        int curYear   = cal.get(1);
        Calendar cal2 = Calendar.getInstance(TimeZone.getDefault());
        int curMonth  = cal2.get(2) + 1;
        Calendar cal3 = Calendar.getInstance(TimeZone.getDefault());
        int curDay    = cal3.get(5);
        // The year is held within the last 100 years.
        if (newYear < curYear - 100) {
            newYear = curYear - 100;
        }
        // a date in the future falls back to today
        if (newYear > curYear) {
            newYear  = curYear;
            newMonth = curMonth;
            newDay   = curDay;
        } else if (newYear == curYear) {
            if (newMonth > curMonth) {
                newYear  = curYear;
                newMonth = curMonth;
                newDay   = curDay;
            } else if (newMonth == curMonth && newDay > curDay) {
                newYear  = curYear;
                newMonth = curMonth;
                newDay   = curDay;
            }
        }
        if (newMonth > 12) {
            newMonth = 1;
        }
        if (newMonth < 1) {
            newMonth = 12;
        }
        int daysInMonth = daysInMonth(newYear, newMonth);
        // Days wrap at both ends: stepping April 30 up gives 1, stepping day 1 down gives 30.
        if (newDay > daysInMonth) {
            newDay = 1;
        }
        if (newDay < 1) {
            newDay = daysInMonth;
        }
        dateValues[0] = newDay;
        dateValues[1] = newMonth;
        dateValues[2] = newYear;
        dateParts[3] = newDay / 10;
        dateParts[4] = newDay % 10;
        dateParts[0] = newMonth / 10;
        dateParts[1] = newMonth % 10;
        dateParts[6] = newYear / 1000;
        dateParts[7] = newYear % 1000 / 100;
        dateParts[8] = newYear % 100 / 10;
        dateParts[9] = newYear % 10;
    }

    /**
     * Gregorian rule: 2000 is a leap year and 1900 is not.
     */
    private static boolean isLeapYear(int y) {
        if (y % 400 == 0 || (y % 4 == 0 && y % 100 != 0)) {
            return true;
        }
        return false;
    }

    /**
     * Odd months up to July and even months from August have 31 days; for example, 8 gives 31 and
     * 9 gives 30. February is then overridden.
     */
    private static int daysInMonth(int y, int m) {
        int days = (m % 2 == 1) ? 31 : 30;
        if (m >= 8) {
            days = (m % 2 == 0) ? 31 : 30;
        }
        if (m == 2) {
            days = isLeapYear(y) ? 29 : 28;
        }
        return days;
    }

    /**
     * The label column is the widest of texts 544 to 546 plus 15 px; the panel adds 60 px and is
     * centred on the 128 px screen. A 45 px label column gives width 105, left 11 and values
     * centred at x 91. Each row is a bevelled bar 20 px apart from y 35; the month shows as text
     * 65 + month - 1, and the active row gets arrows 15 px to each side.
     */
    private static void drawDateEntry() {
        drawIcon(0);
        int textID = 98;
        showValueMessage(textID, 0, -1);
        int labelW = 0;
        for (int i = 0; i < 3; i++) {
            labelW = Math.max(labelW, textWidth(getText(544 + i), 0));
        }
        labelW += 15;
        int innerW = 50;
        int fullW = labelW + 10 + innerW;
        int fullH = 20;
        int left = (128 - fullW) >> 1;
        int valueX = left + labelW + 10 + 25;
        for (int row = 0; row < 3; row++) {
            int x = left;
            int y = 35 + row * fullH;
            int w = fullW;
            int h = fullH - 4;
            int bgColor = 2130763743;
            fillColorRect(graphics, x, y - 4, w, h, bgColor);
            int borderColor = 16777215;
            graphics.setColor(borderColor);
            graphics.drawLine(x, y - 4, x + w, y - 4);
            graphics.drawLine(x, y - 4, x, y - 4 + h);
            borderColor = 0;
            graphics.setColor(borderColor);
            graphics.drawLine(x, y - 4 + h, x + w, y - 4 + h);
            graphics.drawLine(x + w, y - 4, x + w, y - 4 + h);
            String valText = "" + dateValues[row + 0];
            if (row == 1) {
                valText = getText(65 + dateValues[1] - 1);
            }
            drawText(getText(544 + row), left + 15, y + 2, 0 | 1, 0);
            drawText(valText, valueX, y + 1, 16, 0);
            if (dateField == row) {
                y = 39 + row * fullH;
                drawAnimatedSprite(25, 2, animTick2, valueX - 12 - 3, y);
                drawAnimatedSprite(25, 3, animTick2, valueX + 12 + 3, y);
            }
        }
        drawPopupBox();
        int centerId = 268;
        int rightId = 269;
        drawButtons(centerId, rightId);
    }

    /**
     * Chooses a target of 106 plus twice a Util.random(0, 9) result, retrying until it differs
     * from the previous pick, so two calls in a row give different targets. It then shows text
     * 103.
     */
    private static void resetPicker() {
        pickIndex = 0;
        pickStep = 0;
        pickTarget = 106 + (Util.random(0, 9) << 1);
        while (lastPick == pickTarget) {
            pickTarget = 106 + (Util.random(0, 9) << 1);
        }
        lastPick = pickTarget;
        introStep = 0;
        showWrappedLabel(103, 0, 0, 12, 20, 73, 45, 0, 3);
    }

    /**
     * Returns the position of the pair or triple, not the array index. In a triple row, a match at
     * array index 7 returns 2.
     */
    private static int indexOfValue(int row, int value) {
        int step = row < 5 ? 2 : 3;
        int count = itemGrid[row].length / step;
        for (int i = 0; i < count; i++) {
            if (itemGrid[row][i * step + 1] == value) {
                return i;
            }
        }
        return -1;
    }

    /**
     * In event modes the label id is 249 plus the value's position in row 5 (248 if absent);
     * otherwise it is 239 plus categoryIndex.
     */
    private static void drawSelectedLabel() {
        boolean isEvent = gameMode == 2 || (gameMode == 1 && subMode == 1);
        if (isEvent) {
            int id = indexOfValue(5, categoryIndex) + 249;
            showWrappedLabel(id, 0, 0, 15, 40, 70, 55, 0, 4);
        } else {
            int id = categoryIndex + 239;
            showWrappedLabel(id, 0, 0, 15, 40, 70, 55, 0, 4);
        }
    }

    private static void drawSelectionPanel() {
        // Options from 5 up fall back to 0 for palette, icon and text style.
        int actionIdx = currentOption >= 5 ? 0 : currentOption;
        String prefix = "|" + (actionIdx + 0);
        sprites[20].setPalette(actionIdx);
        drawSprite(20, 0, 36, 36);
        drawSprite(19, actionIdx + 0, -8, 3);
        drawText(getText(0 + categoryIndex), 35, 20, actionIdx, 0);
        drawPopupBox();
        int width = textWidth(getText(eventTable[(categoryIndex << 1) + 1]), 16);
        int normalX = 44;
        // The footer is centred at x 44 but shifted right so its left edge stays at least 4 px in.
        // A 90 px wide text moves the centre to 49; the width is measured without the prefix.
        if (normalX - width / 2 <= 4) {
            normalX = 4 + width / 2;
        }
        drawText(prefix + getText(eventTable[(categoryIndex << 1) + 1]), normalX, 125, 16, 0);
    }

    private static void drawRowList() {
        // hasSave() selects which of the two row-id lists is shown.
        int[] list = hasSave() ? highlightRowIds : lockedRowIds;
        sprites[19].setPalette(0);
        for (int row = 0; row < 5; row++) {
            int idx = row;
            int dy = row * 10;
            // The label of defaultLevel is drawn only when this row's list entry equals it.
            if (list[idx] == defaultLevel) {
                int active = 0x10 | defaultLevel;
                drawText(getText(44 + defaultLevel), 64, 125 - 25, active, 0);
            }
            // the selected row blinks
            boolean hideFrame = defaultLevel == row && animTick2 % 20L < 6L;
            int arrowIdx = row;
            if (!hideFrame) {
                sprites[20].setPalette(arrowIdx);
                // Rows step 25 px right and 10 px up; each pairs a palette-tinted sprite 20 frame
                // with sprite 19 frame list[idx].
                drawSprite(20, 0, -11 + row * 25 + 45, 70 - dy + 34);
                drawSprite(19, 0 + list[idx], -11 + row * 25, 70 - dy);
                sprites[19].setPalette(0);
            }
        }
    }
}
