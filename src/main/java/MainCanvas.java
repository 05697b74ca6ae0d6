/*
 * MainCanvas keeps the game's state in static fields and, in the code shown, drives a scrolling
 * menu built from the rows of `grid`. loadLevel copies a settings array into the layout fields.
 * buildVisibleList picks which rows are visible and where each sits, storing (row, position) pairs
 * in entryBuffer; renderLevel draws those pairs through drawEntries, and handleInput2 moves
 * selectedIndex and writes it back into the settings array. There are two layouts: fixed slots
 * when fixedOne is zero, and a sliding carousel offset by counter otherwise. The rest handles
 * typed cheat codes, a countdown timer and clamping of frameCounter; resetRenderState must run
 * after loadLevel so entryBuffer exists before rows are listed.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class MainCanvas extends GameCanvas implements Runnable {
    /**
     * Drawing target passed to drawTriButton, showWrappedLabel and Sprite.draw by the helpers
     * below.
     */
    static Graphics graphics = null;
    private static long startTime;
    public static GloftBRC3 engine;
    private static long timer;
    public static long frameDelta;
    private static boolean paused = false;
    private static boolean loaded;
    private static boolean flashing2;
    private static long frameTime;
    private static boolean hidden;
    private long startTime2;
    /**
     * One-shot request set by the cheat codes (1 or -1) and consumed and cleared by updateScore.
     */
    private static int phase;
    private static int selectedIndex2 = -1;
    /**
     * Holds the cheat code being typed; only text starting with '*' is extended by
     * processCheatCode.
     */
    private static String statusText = "";
    /**
     * Rows of the current menu. Column 1 nonzero marks a row the fixed layout can select, column 2
     * zero marks a disabled row, columns 3 and 4 are draw offsets, and from column 5 the row holds
     * parts of four ints each.
     */
    private static int[][] grid;
    /**
     * The settings array given to loadLevel; index 9 is overwritten with selectedIndex on input,
     * so the selection is kept in the caller's array.
     */
    private static int[] cells;
    /**
     * Spacing between neighbouring rows in carousel positions; zero switches every method to the
     * fixed-slot layout.
     */
    private static int fixedOne = 262144;
    /**
     * In the fixed layout it is divided by dragFactor to space the slots; in the carousel it
     * scales a position to an x offset.
     */
    private static int boxWidth2 = 80;
    /**
     * Number of visible slots in the fixed layout; in the carousel it is multiplied with boxWidth2
     * and shifted right by 12 to get the rise of the centre row.
     */
    private static int dragFactor = 3276;
    /**
     * Base draw offset added to every row before the carousel rise or the slide-in scrollOffset.
     */
    private static int baseY = 40;
    /**
     * Base offset added to each row's slot or carousel position.
     */
    private static int barWidth = 140;
    private static int fixedMinX = 2457;
    private static int fixedScale = 4096;
    /**
     * When set, the carousel mirrors each row's offset as 128 minus the value.
     */
    private static boolean initialized = false;
    /**
     * When set, the focused carousel row gets a cosine-driven shake.
     */
    private static boolean keyPressedFlag = false;
    /**
     * Recomputed by loadLevel; with the defaults it is 4096 - 2457 = 1639.
     */
    private static int heightDiff = MainCanvas.fixedScale - MainCanvas.fixedMinX;
    /**
     * Direction of a carousel slide in progress (1 forward, -1 back, 0 idle); a new key press is
     * accepted only while it is 0.
     */
    private static int comboCount;
    /**
     * In the fixed layout, the index among selectable rows of the first visible slot.
     */
    private static int currentScreen;
    private static int selectedIndex;
    /**
     * Lower bound of the carousel fade value at the window edge.
     */
    private static int cursorY;
    /**
     * When set, the carousel stops at the first and last row instead of wrapping around.
     */
    private static boolean commentsShown;
    /**
     * When set, the carousel lists every row from the selection to the end instead of only the
     * rows within reach of the centre.
     */
    private static boolean dirty;
    /**
     * Current slide offset of the carousel, added to every row position; it returns to 0 when a
     * slide completes.
     */
    private static int counter;
    /**
     * Four ints per frame: width, height, drawing kind and a value not read here. Frame 1, for
     * example, is 94 by 18 with kind 1.
     */
    private static int[] frameTable = new int[]{70, 16, 1, 1, 94, 18, 1, 1, 80, 14, 1, 1, 54, 36, 2, 1};
    /**
     * Three colours per colour index, read as palette[color * 3 + 1] and palette[color * 3 + 2];
     * 27 values give nine indexes.
     */
    private static int[] palette = new int[]{1867231, 7526143, 1655971, 16623620, 16770473, 15041280, 9641451, 13276671, 7284633, 6414107, 14221164, 3123488, 16188744, 16748499, 13303811, 5318101, 7819254, 5844192, 2667048, 10354483, 1667345, 11119017, 14342874, 10658466, 16515189, 16735395, 16581480};
    /**
     * Pairs of (row index, position) filled by addEntry; resetRenderState allocates room for ten
     * pairs.
     */
    private static int[] entryBuffer;
    private static int entryCount;
    private static boolean active = true;
    /**
     * Widest label among the visible rows in states 4, 6, 42 and 46; renderLevel rebuilds it each
     * frame and drawEntries widens frames to fit it.
     */
    private static int maxLabelWidth = 0;
    /**
     * Starts at -60 and is added to each row's draw coordinate; while it is negative and
     * introStep2 is 0, handleInput2 ignores keys.
     */
    private static int scrollOffset = -60;
    private static int comboCount2;
    /**
     * Remaining time, shown by drawTimer as countdown / 1000 and decayed by decayCountdown.
     */
    private static long countdown;
    private static long cooldown;
    private static int clockHour;
    private static int clockMinute;
    public static int frameCounter;
    private static int clockDay;
    private static int clockPhase;
    private static int clockFlag;
    private static long animTick;
    /**
     * When grid is this array, a disabled row's first sprite is drawn normally instead of with
     * frame 7.
     */
    private static int[][] levelRows;
    private static int[] colorPaletteTwo;
    private static int categoryIndex;
    private static int levelIndex;
    private static int[] keyBuffer;
    private static int guessesGiven;
    public static int[] highScores;
    private static int[][] bestScores;
    private static boolean showHints;
    private static boolean dialogOpen;
    private static int hits;
    private static int baseScroll;
    private static int difficulty;
    public static int score;
    public static int bufferIndex;
    private static int coinCount;
    private static int loseCount;
    private static int bestScore;
    private static int[][] cardDefs;
    private static boolean hasKeyA;
    private static boolean hasKeyB;
    private static int[][] aboutItems;
    public static Sprite[] sprites;
    private static int gameMode;
    private static int subMode;
    private static int anchorScore;
    private static int currentOption;
    public static int currentState;
    /**
     * Indexed by currentSlot2 to drive the animated sprites and the pulse of the focused row.
     */
    private static int[] channelTimes;
    private static int currentSlot2;
    private static int introStep2;
    private static int labelOffset;
    private static byte[] saveData;
    private static boolean autoPlay;

    // Collects key presses into a "*..." code and runs the matching cheat.
    private static void processCheatCode() {
        int bit;
        // Key bit 32768 starts a fresh code, throwing away any partial one.
        if (MainCanvas.isKeyHeld(32768)) {
            statusText = "*";
        }
        if (statusText != null && statusText.length() > 0 && statusText.charAt(0) == '*') {
            // Key bit 65536 appends '#'.
            if (MainCanvas.isKeyHeld(65536)) {
                statusText = new StringBuffer().append(statusText).append("#").toString();
            }
            // Digit d is key bit 1 << (d + 5), so 0 is 32 and 9 is 16384, the same mapping
            // getKeyDigit uses; digits held together in one frame are appended in ascending order.
            for (bit = 0; bit <= 9; ++bit) {
                if (!MainCanvas.isKeyHeld(1 << bit + 5)) continue;
                statusText = new StringBuffer().append(statusText).append(bit).toString();
            }
            // Each matched code clears statusText, so it has to be typed again to fire again.
            if (statusText.equals("*#1397")) {
                MainCanvas.resetProgress();
                statusText = "";
            }
            if (statusText.equals("*##1")) {
                phase = 1;
                clockPhase = 1;
                MainCanvas.goToScreen(11);
                statusText = "";
            }
            if (statusText.equals("*##1")) {
                phase = -1;
                clockPhase = -1;
                MainCanvas.goToScreen(11);
                statusText = "";
            }
            if (statusText.equals("*##2")) {
                phase = -1;
                clockPhase = -1;
                MainCanvas.goToScreen(11);
                statusText = "";
            }
            if (statusText.equals("*#363")) {
                bestScore = 1000;
                countdown = 0L;
                statusText = "";
            }
            // Codes past eight characters are dropped so a mistyped sequence does not keep
            // growing; "*#1397" is six.
            if (statusText.length() > 8) {
                statusText = "";
            }
        }
    }

    /**
     * Requests a garbage collection, then yields the thread.
     */
    static void collectGarbage() {
        System.gc();
        Thread.yield();
    }

    /**
     * Reads settings[0] through settings[12], so the array needs at least 13 entries; the flags at
     * 7, 8, 11 and 12 are true only when exactly 1. Both arrays are kept by reference.
     */
    private static void loadLevel(int[][] gridData, int[] settings) {
        MainCanvas.grid = gridData;
        MainCanvas.cells = settings;
        MainCanvas.fixedOne = settings[0];
        MainCanvas.boxWidth2 = settings[1];
        MainCanvas.dragFactor = settings[2];
        MainCanvas.baseY = settings[3];
        MainCanvas.barWidth = settings[4];
        MainCanvas.fixedMinX = settings[5];
        // fixedMinX is assigned on the line before, so heightDiff is taken from the new fixedScale
        // and the new fixedMinX.
        MainCanvas.heightDiff = (MainCanvas.fixedScale = settings[6]) - MainCanvas.fixedMinX;
        MainCanvas.initialized = settings[7] == 1;
        MainCanvas.keyPressedFlag = settings[8] == 1;
        MainCanvas.selectedIndex = settings[9];
        MainCanvas.cursorY = settings[10];
        MainCanvas.commentsShown = settings[11] == 1;
        MainCanvas.dirty = settings[12] == 1;
        MainCanvas.active = true;
    }

    /**
     * Must follow loadLevel because buildVisibleList reads grid; it sets selectedIndex back to 0
     * over the value loadLevel took from settings[9].
     */
    private static void resetRenderState() {
        MainCanvas.entryBuffer = new int[20];
        MainCanvas.entryCount = 0;
        MainCanvas.currentScreen = 0;
        MainCanvas.selectedIndex = 0;
        MainCanvas.counter = 0;
        MainCanvas.comboCount = 0;
        MainCanvas.buildVisibleList();
    }

    private static void addEntry(int x, int y) {
        // Entry n occupies indices 2n and 2n + 1, so the third entry goes to 4 and 5.
        MainCanvas.entryBuffer[MainCanvas.entryCount << 1] = x;
        MainCanvas.entryBuffer[(MainCanvas.entryCount << 1) + 1] = y;
        ++MainCanvas.entryCount;
    }

    // Positions are fixed point; 524288 is the half-width of the visible range.
    private static boolean isOnScreen(int value) {
        // The extra fixedOne margin keeps a row one spacing past the edge on screen. With the
        // default 262144 the limit is 786432.
        if (Math.abs(value) <= 524288 + MainCanvas.fixedOne) {
            return true;
        }
        return false;
    }

    // Fills the entry buffer with (row, position) pairs of the rows to draw.
    private static void buildVisibleList() {
        int j;
        int visible;
        int index;
        int i;
        // Fixed-slot layout: rows sit at evenly spaced slots, and only rows with column 1 nonzero
        // count.
        if (MainCanvas.fixedOne == 0) {
            // With two slots, the nearest selectable row before the selection is shown first, so
            // the selection lands in the second slot. If there is none, the selection itself goes
            // first. With boxWidth2 80 the step is 40, giving slots 0 and 40.
            if (MainCanvas.dragFactor == 2) {
                index = selectedIndex;
                while (--index >= 0 && MainCanvas.grid[index][1] == 0) {
                }
                if (index < 0) {
                    index = selectedIndex;
                }
                i = index;
                j = 0;
                int step = MainCanvas.boxWidth2 / MainCanvas.dragFactor;
                MainCanvas.entryCount = 0;
                while (j < MainCanvas.dragFactor) {
                    if (MainCanvas.grid[i][1] != 0) {
                        MainCanvas.addEntry(i, step * j);
                        ++j;
                    }
                    ++i;
                }
                return;
            }
            // total counts selectable rows, and pos becomes the selection's rank among them by
            // subtracting the unselectable rows before it.
            int total = 0;
            int pos = selectedIndex;
            i = 0;
            while (i < MainCanvas.grid.length) {
                if (MainCanvas.grid[i][1] != 0) {
                    ++total;
                } else if (selectedIndex > i) {
                    --pos;
                }
                ++i;
            }
            int count = MainCanvas.dragFactor;
            // The window scrolls by one when pos leaves [currentScreen, currentScreen + count).
            // With count 3, currentScreen 0 and pos 3, currentScreen becomes 1.
            if (pos - MainCanvas.currentScreen >= count) {
                ++MainCanvas.currentScreen;
            } else if (pos - MainCanvas.currentScreen < 0) {
                --MainCanvas.currentScreen;
            }
            visible = MainCanvas.boxWidth2 / count;
            MainCanvas.entryCount = 0;
            int limit = count;
            i = MainCanvas.currentScreen;
            // Only the local start is pulled back so the window ends at the last selectable row:
            // total 5, count 3 and currentScreen 3 start at 2.
            if (MainCanvas.currentScreen + count >= total) {
                i = total - count;
            }
            int skip = i;
            i = 0;
            // Walks the grid to the row holding the start-th selectable entry, skipping
            // unselectable rows.
            while (skip > 0) {
                if (MainCanvas.grid[i][1] != 0) {
                    --skip;
                }
                ++i;
            }
            j = 0;
            while (j < limit) {
                if (MainCanvas.grid[i][1] != 0) {
                    MainCanvas.addEntry(i, visible * j);
                    ++j;
                }
                ++i;
            }
            return;
        }
        // Carousel with dirty set: every row from the selection to the end is listed at (i -
        // selectedIndex) * fixedOne + counter, without wrapping or an on-screen test.
        if (MainCanvas.dirty) {
            MainCanvas.entryCount = 0;
            i = selectedIndex;
            while (i < MainCanvas.grid.length) {
                MainCanvas.addEntry(i, (i - MainCanvas.selectedIndex) * MainCanvas.fixedOne + MainCanvas.counter);
                ++i;
            }
            return;
        }
        // The selected row goes first at position counter, so entry 0 is always the selection; the
        // loops then add neighbours outward in each direction until a position falls off screen.
        // With fixedOne 262144 and counter 0, the positions 262144, 524288 and 786432 pass and
        // 1048576 stops the loop, giving three rows on each side.
        MainCanvas.entryCount = 0;
        MainCanvas.addEntry(selectedIndex, MainCanvas.counter);
        i = 1;
        do {
            int p = i * MainCanvas.fixedOne + MainCanvas.counter;
            if (MainCanvas.isOnScreen(p)) {
                // With commentsShown the list ends at the first and last rows; otherwise indexes
                // wrap modulo grid.length.
                if (MainCanvas.commentsShown) {
                    index = selectedIndex + i;
                    if (index < MainCanvas.grid.length) {
                        MainCanvas.addEntry(index, p);
                    }
                } else {
                    index = (selectedIndex + i) % MainCanvas.grid.length;
                    if (index < MainCanvas.grid.length) {
                        MainCanvas.addEntry(index, p);
                    }
                }
            }
            ++i;
            if (MainCanvas.isOnScreen(p)) continue;
            break;
        } while (true);
        i = 1;
        do {
            int p = -i * MainCanvas.fixedOne + MainCanvas.counter;
            if (MainCanvas.isOnScreen(p)) {
                if (MainCanvas.commentsShown) {
                    index = selectedIndex - i;
                    if (index >= 0) {
                        MainCanvas.addEntry(index, p);
                    }
                } else {
                    index = (selectedIndex - i + MainCanvas.grid.length) % MainCanvas.grid.length;
                    if (index >= 0) {
                        MainCanvas.addEntry(index, p);
                    }
                }
            }
            ++i;
            if (MainCanvas.isOnScreen(p)) continue;
            break;
        } while (true);
    }

    /**
     * True when column 2 of the selected row is zero, the same test drawEntries uses for a
     * disabled row.
     */
    private static boolean isCurrentSlotFree() {
        if (MainCanvas.grid[selectedIndex][2] == 0) {
            return true;
        }
        return false;
    }

    // Draws the parts of one row; each part takes four ints starting at index 5.
    private static void drawEntries(int row, int x, int y, boolean highlight) {
        // part indexes the current four-int part, and element counts the parts already drawn.
        int part = 5;
        int element = 0;
        do {
            int kind = MainCanvas.grid[row][part];
            // Column 2 zero marks the row disabled, which greys frames and changes which sprites
            // are drawn.
            int disabled = MainCanvas.grid[row][2] == 0 ? 1 : 0;
            int offX = MainCanvas.grid[row][3];
            int offY = MainCanvas.grid[row][4];
            if (kind != 2 && kind != 3) {
                // Text part: label code, style and y offset.
                if (kind == 4) {
                    int code;
                    int labelLen = MainCanvas.textWidth(MainCanvas.getLabel(code = MainCanvas.grid[row][part + 1]), 0);
                    int style = MainCanvas.grid[row][part + 2];
                    int textOffY = MainCanvas.grid[row][part + 3];
                    part += 4;
                    // Codes 30 to 32 show their label only in gameMode 0, 2 or 3 and show "-1"
                    // otherwise.
                    if (code >= 30 && code <= 32) {
                        String text = "-1";
                        if (MainCanvas.gameMode != 0 && MainCanvas.gameMode != 3) {
                            if (MainCanvas.gameMode == 2) {
                                text = MainCanvas.getLabel(code);
                            }
                        } else {
                            text = MainCanvas.getLabel(code);
                        }
                        MainCanvas.drawText(text, x - 29, y + textOffY + offY + 4, style, 0);
                    } else {
                        String text = new StringBuffer().append(MainCanvas.getLabel(code)).append(" ").toString();
                        // Codes 173 and 172 append label 177 or 178, depending on hasKeyA and
                        // hasKeyB respectively.
                        if (code == 173) {
                            text = new StringBuffer().append(text).append(MainCanvas.getLabel(MainCanvas.hasKeyA ? 177 : 178)).toString();
                        }
                        if (code == 172) {
                            text = new StringBuffer().append(text).append(MainCanvas.getLabel(MainCanvas.hasKeyB ? 177 : 178)).toString();
                        }
                        // The text's x shift is chosen by column 7 equal to 3 (x - 8), then by
                        // states 4, 42 and 46 (x - 29, 4 lower), and otherwise x - 6.
                        if (MainCanvas.grid[row][7] == 3) {
                            MainCanvas.drawText(text, x - 6 - 2, y + textOffY + offY, style, 0);
                        } else if (MainCanvas.currentState != 4 && MainCanvas.currentState != 42 && MainCanvas.currentState != 46) {
                            MainCanvas.drawText(text, x - 6, y + textOffY + offY, style, 0);
                        } else {
                            MainCanvas.drawText(text, x - 29, y + textOffY + offY + 4, style, 0);
                        }
                    }
                    // A disabled row gets sprite 22 beside its label, placed according to the
                    // label code in column 10. These branches change y, or set it to 67, for every
                    // later part of the row.
                    if (MainCanvas.grid[row][2] == 0) {
                        if (MainCanvas.grid[row][10] != 51 && MainCanvas.grid[row][10] != 19) {
                            if (MainCanvas.grid[row][10] == 21) {
                                int px = MainCanvas.labelOffset + x + 10;
                                y += 2;
                                MainCanvas.drawSprite(22, 1, px, y);
                            } else if (MainCanvas.grid[row][10] == 174) {
                                int px = MainCanvas.labelOffset + x;
                                y += 2;
                                MainCanvas.drawSprite(22, 1, px, y);
                            } else if (MainCanvas.grid[row][10] == 53) {
                                int px = MainCanvas.labelOffset + x;
                                y += 2;
                                MainCanvas.drawSprite(22, 1, px, y);
                            }
                        } else {
                            int px = labelLen / 2 + x - 6 + 10;
                            y = 67;
                            MainCanvas.drawSprite(22, 1, px, 67);
                        }
                    }
                    // Label 22 also gets an animated sprite at 85 + scrollOffset while
                    // saveData[666] is 0 and hidden is false.
                    if (code == 22 && MainCanvas.saveData[666] == 0) {
                        int px = 85 + MainCanvas.scrollOffset;
                        if (!MainCanvas.hidden) {
                            MainCanvas.drawAnimatedSprite(25, 7, MainCanvas.channelTimes[MainCanvas.currentSlot2], px, y);
                        }
                    }
                } else if (kind == 1) {
                    int frame = MainCanvas.grid[row][part + 2];
                    int color = MainCanvas.grid[row][part + 3];
                    if (disabled != 0) {
                        color = 7;
                    }
                    // Frame f is read at frameTable[4f]: frame 2 reads index 8 and gets 80 by 14
                    // with kind 1.
                    int frameW = MainCanvas.frameTable[frame << 2];
                    int frameH = MainCanvas.frameTable[(frame << 2) + 1];
                    int frameKind = MainCanvas.frameTable[(frame << 2) + 2];
                    int shiftX = 0;
                    int shiftY = 0;
                    // In these states the frame grows to fit the widest visible label plus 44.
                    if ((MainCanvas.currentState == 4 || MainCanvas.currentState == 6 || MainCanvas.currentState == 42 || MainCanvas.currentState == 46) && MainCanvas.maxLabelWidth > 10) {
                        frameW = MainCanvas.maxLabelWidth + 22 + 22;
                    }
                    switch (frameKind) {
                        case 1: {
                            int dx = 0;
                            int pw = frameW;
                            int ph = frameH;
                            if (highlight && MainCanvas.active) {
                                // Highlight pulse: frameTime / 2 % 4 is 0 for two frameTime values
                                // out of every eight (0, 1, 8, 9, ...). The box then grows 6 wide
                                // and 2 tall, and halving the growth keeps it centred.
                                if (MainCanvas.frameTime / 2L % 4L == 0L) {
                                    shiftX = 6;
                                    shiftY = 2;
                                } else {
                                    shiftY = shiftX = 0;
                                }
                            }
                            // Each frame index has its own left shift: frame 1 moves 22 left (12
                            // when highlighted), frame 2 moves 30 left (25 when highlighted), and
                            // frame 0 moves 44 left and, when highlighted, grows 6 wider and moves
                            // 3 further left, without checking active.
                            if (frame == 1) {
                                dx -= 11 + 11;
                                if (highlight && MainCanvas.active) {
                                    dx += 5 + 5;
                                }
                            } else if (frame == 2) {
                                dx -= 15 + 15;
                                if (highlight && MainCanvas.active) {
                                    dx += 2 + 3;
                                }
                            } else if (frame == 0) {
                                dx -= 11 + 11 + 11 + 11;
                                if (highlight) {
                                    pw += 3 + 3;
                                    dx -= 2 + 1;
                                }
                            }
                            MainCanvas.drawTriButton(MainCanvas.graphics, color, MainCanvas.colorPaletteTwo, x + offX + dx - shiftX / 2, y + offY - ph / 2 - shiftY / 2, pw + shiftX, ph + shiftY);
                            break;
                        }
                        case 2: {
                            int dx = 0;
                            int dy = 0;
                            // Kind 2 pulses only while no slide is in progress (counter 0). It
                            // draws its box from palette and wraps a label inside using that
                            // colour's second and third palette values.
                            if (MainCanvas.counter == 0 && highlight) {
                                if (MainCanvas.frameTime / 2L % 4L == 0L) {
                                    dx = 6;
                                    dy = 2;
                                } else {
                                    dy = dx = 0;
                                }
                            }
                            MainCanvas.drawTriButton(MainCanvas.graphics, color, MainCanvas.palette, x + offX - dx / 2, y + offY - dy / 2, frameW + dx, frameH + dy);
                            MainCanvas.showWrappedLabel(MainCanvas.graphics, x + offX - dx / 2 + 1, y + offY - dy / 2 + 4, frameW + dx - 1, frameH + dy - 8, 16, MainCanvas.palette[color * 3 + 1], MainCanvas.palette[color * 3 + 2], 0);
                            break;
                        }
                        default:
                            break;
                    }
                    part += 4;
                } else {
                    // Unknown kinds still consume four ints, so the following parts stay aligned.
                    part += 4;
                }
            } else {
                // Sprite part: sprite index, animation and frame. Kind 3 animates by channelTimes;
                // for kind 2, the second part of a disabled row is skipped.
                int sprite = MainCanvas.grid[row][part + 1];
                int anim = MainCanvas.grid[row][part + 2];
                int frame = MainCanvas.grid[row][part + 3];
                part += 4;
                MainCanvas.sprites[sprite].setFrame(frame);
                if (kind == 3) {
                    MainCanvas.drawAnimatedSprite(sprite, anim, MainCanvas.channelTimes[MainCanvas.currentSlot2], x + offX, y + offY);
                } else if (element != 1 || disabled == 0) {
                    // A disabled row's first sprite is drawn with frame 7 unless the grid is
                    // levelRows; otherwise sprites are shifted 2 to the right.
                    if (element == 0 && disabled != 0 && MainCanvas.grid != MainCanvas.levelRows) {
                        MainCanvas.sprites[sprite].setFrame(7);
                        MainCanvas.drawSprite(sprite, anim, x + offX, y + offY);
                    } else {
                        MainCanvas.drawSprite(sprite, anim, x + offX + 2, y + offY);
                    }
                }
            }
            ++element;
        } while (part <= MainCanvas.grid[row].length - 1);
    }

    private static void renderLevel() {
        int width;
        int fvOffY;
        int i;
        int index2;
        int shake;
        // Fixed-slot layout: the first pass measures the label in column 10 of each visible row,
        // so drawEntries can size the frames. maxLabelWidth is reset at the end so the next frame
        // measures again.
        if (MainCanvas.fixedOne == 0) {
            MainCanvas.buildVisibleList();
            i = MainCanvas.entryCount - 1;
            while (i >= 0) {
                if ((MainCanvas.currentState == 4 || MainCanvas.currentState == 6 || MainCanvas.currentState == 42 || MainCanvas.currentState == 46) && (width = MainCanvas.textWidth(MainCanvas.getLabel(MainCanvas.grid[MainCanvas.entryBuffer[i << 1]][10]), 0)) > MainCanvas.maxLabelWidth) {
                    MainCanvas.maxLabelWidth = width;
                }
                --i;
            }
            i = MainCanvas.entryCount - 1;
            // Rows are drawn in reverse list order, and each call passes baseY + scrollOffset as
            // the second argument and barWidth + slot position as the third.
            while (i >= 0) {
                index2 = MainCanvas.entryBuffer[i << 1];
                int offX = MainCanvas.barWidth + MainCanvas.entryBuffer[(i << 1) + 1];
                int fvOffY2 = MainCanvas.baseY;
                int alpha = 4096;
                boolean focused = false;
                // Only the selected row, with no slide in progress, is focused; alpha is only
                // tested for being positive before drawing.
                if (MainCanvas.counter == 0 && index2 == MainCanvas.selectedIndex) {
                    focused = true;
                    if (MainCanvas.active) {
                        alpha = 4352 + RandomUtil.scale(RandomUtil.sine(174762 * MainCanvas.channelTimes[MainCanvas.currentSlot2]) << 8);
                    }
                }
                if (alpha > 0) {
                    MainCanvas.drawEntries(index2, fvOffY2 + MainCanvas.scrollOffset, offX, focused);
                }
                --i;
            }
            MainCanvas.maxLabelWidth = 0;
            return;
        }
        MainCanvas.buildVisibleList();
        i = MainCanvas.entryCount - 1;
        while (i >= 0) {
            index2 = MainCanvas.entryBuffer[i << 1];
            int rawPos = MainCanvas.entryBuffer[(i << 1) + 1];
            fvOffY = rawPos;
            // Positions between one and two half-widths past the edge are pinned to the edge x, so
            // rows leaving the window stack there; farther positions are not pinned.
            if (rawPos > 524288 && rawPos < 1048576) {
                fvOffY = 524288;
            }
            if (rawPos < -524288 && rawPos > -1048576) {
                fvOffY = -524288;
            }
            // With barWidth 140 and boxWidth2 80, position 262144 gives 140 + 262144 * 80 / 524288
            // = 180.
            int offX = MainCanvas.barWidth + fvOffY * MainCanvas.boxWidth2 / 524288;
            int sineVal = RandomUtil.sine(rawPos);
            // With the defaults, 3276 * 80 >> 12 = 63. The rise is then 63 at position 0, 31 at
            // 262144 and negative beyond the edge, so the centre row sits highest above baseY.
            int scaledH = MainCanvas.dragFactor * MainCanvas.boxWidth2 >> 12;
            int scaledY = (524288 - Math.abs(rawPos)) * scaledH / 524288;
            int offY = MainCanvas.baseY + scaledY;
            int alpha = 255;
            if (MainCanvas.currentState != 5) {
                // Fades from 255 at the centre to cursorY at the edge; rows far enough past the
                // edge go negative and are skipped. State 5 keeps 255.
                alpha = MainCanvas.cursorY + (524288 - Math.abs(rawPos)) * (255 - MainCanvas.cursorY) / 524288;
            }
            int n = MainCanvas.fixedMinX + RandomUtil.scale(sineVal * MainCanvas.heightDiff);
            if (MainCanvas.initialized) {
                offY = 128 - offY;
            }
            shake = 0;
            boolean focused = false;
            // Entry 0 is the selected row (buildVisibleList adds it first), so it is drawn last,
            // on top, and is the one that pulses and shakes.
            if (MainCanvas.counter == 0 && i == 0) {
                focused = true;
                n = 4352 + RandomUtil.scale(RandomUtil.sine(174762 * MainCanvas.channelTimes[MainCanvas.currentSlot2]) << 8);
                if (MainCanvas.keyPressedFlag) {
                    shake = RandomUtil.scale(RandomUtil.cosine(87381 * MainCanvas.channelTimes[MainCanvas.currentSlot2]) << 3);
                }
            }
            if (n > 0 && alpha >= 0) {
                MainCanvas.drawEntries(index2, offY + MainCanvas.scrollOffset + shake, offX, focused);
            }
            --i;
        }
    }

    private static int handleInput2() {
        // Input is ignored while the menu is still sliding in.
        boolean sliding = MainCanvas.grid != null && MainCanvas.introStep2 == 0 && MainCanvas.scrollOffset < 0;
        if (sliding) {
            return 0;
        }
        // Fixed-slot layout: returns 1 when moving forward wraps from the last row to 0 and -1
        // when moving back wraps from row 0 to the end; otherwise it returns 0.
        if (MainCanvas.fixedOne == 0) {
            int turn = 0;
            if (MainCanvas.checkRepeatKey(8200)) {
                if (MainCanvas.selectedIndex >= MainCanvas.grid.length - 1) {
                    turn = 1;
                    MainCanvas.selectedIndex = 0;
                    MainCanvas.playSound(3);
                } else {
                    // Steps modulo the grid length until it reaches a row with column 1 nonzero.
                    do {
                        MainCanvas.selectedIndex = (MainCanvas.selectedIndex + 1) % MainCanvas.grid.length;
                    } while (MainCanvas.grid[MainCanvas.selectedIndex][1] == 0);
                    MainCanvas.playSound(3);
                }
                MainCanvas.comboCount2 = 1;
            }
            if (MainCanvas.checkRepeatKey(130)) {
                if (MainCanvas.selectedIndex <= 0) {
                    turn = -1;
                    MainCanvas.selectedIndex = MainCanvas.grid.length - 1;
                    MainCanvas.playSound(3);
                } else {
                    do {
                        MainCanvas.selectedIndex = (MainCanvas.selectedIndex - 1 + MainCanvas.grid.length) % MainCanvas.grid.length;
                    } while (MainCanvas.grid[MainCanvas.selectedIndex][1] == 0);
                    MainCanvas.playSound(3);
                }
                MainCanvas.comboCount2 = 1;
            }
            // Writes the selection back so the settings array keeps it.
            MainCanvas.cells[9] = MainCanvas.selectedIndex;
            // Key bit 263184 plays sound 6 on an enabled row; row 0 of cardDefs or aboutItems also
            // needs hasKeyB.
            if (MainCanvas.isKeyHeld(263184) && MainCanvas.grid[MainCanvas.selectedIndex][2] != 0 && (MainCanvas.grid != MainCanvas.cardDefs || MainCanvas.selectedIndex != 0 || MainCanvas.hasKeyB) && (MainCanvas.grid != MainCanvas.aboutItems || MainCanvas.selectedIndex != 0 || MainCanvas.hasKeyB)) {
                MainCanvas.playSound(6);
            }
            return turn;
        }
        // Carousel: a key only starts a slide while none is running, and with commentsShown a
        // slide past either end is refused by resetting comboCount.
        int scroll = 0;
        if (MainCanvas.comboCount == 0) {
            if (MainCanvas.checkRepeatKey(8200)) {
                MainCanvas.comboCount = 1;
                if (MainCanvas.commentsShown && MainCanvas.selectedIndex >= MainCanvas.grid.length - 1) {
                    MainCanvas.comboCount = 0;
                } else {
                    MainCanvas.playSound(3);
                }
            }
            if (MainCanvas.checkRepeatKey(130)) {
                MainCanvas.comboCount = -1;
                if (MainCanvas.commentsShown && MainCanvas.selectedIndex <= 0) {
                    MainCanvas.comboCount = 0;
                } else {
                    MainCanvas.playSound(3);
                }
            }
        }
        if (MainCanvas.comboCount != 0) {
            // counter moves against the slide direction, so the next row drifts toward the centre.
            // With fixedOne 262144 a slide takes five frames (4 * 58254 = 233016 falls short, 5 *
            // 58254 = 291270 reaches it).
            MainCanvas.counter -= 58254 * MainCanvas.comboCount;
            if (Math.abs(MainCanvas.counter) >= MainCanvas.fixedOne) {
                // At the end of a slide the selection moves one row and counter returns to 0, so
                // the new selection stands where the neighbour had arrived. Crossing an end
                // returns 1 or -1, and clearKeys is called before the next slide.
                MainCanvas.counter = 0;
                MainCanvas.resetSelection();
                if (MainCanvas.comboCount == 1) {
                    if (MainCanvas.selectedIndex >= MainCanvas.grid.length - 1) {
                        scroll = 1;
                    }
                    if (MainCanvas.commentsShown) {
                        MainCanvas.selectedIndex = Math.min(MainCanvas.selectedIndex + 1, MainCanvas.grid.length - 1);
                    } else {
                        MainCanvas.selectedIndex = (MainCanvas.selectedIndex + 1) % MainCanvas.grid.length;
                    }
                } else {
                    if (MainCanvas.selectedIndex <= 0) {
                        scroll = -1;
                    }
                    if (MainCanvas.commentsShown) {
                        MainCanvas.selectedIndex = Math.max(MainCanvas.selectedIndex - 1, 0);
                    } else {
                        MainCanvas.selectedIndex = (MainCanvas.selectedIndex - 1 + MainCanvas.grid.length) % MainCanvas.grid.length;
                    }
                }
                MainCanvas.cells[9] = MainCanvas.selectedIndex;
                MainCanvas.comboCount = 0;
                MainCanvas.clearKeys();
            }
        }
        if (MainCanvas.isKeyHeld(263184) && MainCanvas.grid[MainCanvas.selectedIndex][2] != 0) {
            MainCanvas.playSound(6);
        }
        return scroll;
    }

    private static int getKeyDigit() {
        // 32736 is the sum of the bits 32 through 16384, one per digit 0 to 9; when several are
        // held, the lowest digit wins. Returns -1 when no digit is held.
        if (MainCanvas.isKeyHeld(32736)) {
            if (MainCanvas.isKeyHeld(32)) {
                return 0;
            }
            if (MainCanvas.isKeyHeld(64)) {
                return 1;
            }
            if (MainCanvas.isKeyHeld(128)) {
                return 2;
            }
            if (MainCanvas.isKeyHeld(256)) {
                return 3;
            }
            if (MainCanvas.isKeyHeld(512)) {
                return 4;
            }
            if (MainCanvas.isKeyHeld(1024)) {
                return 5;
            }
            if (MainCanvas.isKeyHeld(2048)) {
                return 6;
            }
            if (MainCanvas.isKeyHeld(4096)) {
                return 7;
            }
            if (MainCanvas.isKeyHeld(8192)) {
                return 8;
            }
            if (MainCanvas.isKeyHeld(16384)) {
                return 9;
            }
        }
        return -1;
    }

    private static long updateCooldown() {
        // Counts down by the frame time and stops at 0; returns the time remaining.
        MainCanvas.cooldown -= MainCanvas.frameDelta;
        if (MainCanvas.cooldown <= 0L) {
            MainCanvas.cooldown = 0L;
        }
        return MainCanvas.cooldown;
    }

    private static void decayCountdown() {
        // The countdown runs at half the frame time; autoPlay pins it at 50000.
        MainCanvas.countdown -= MainCanvas.frameDelta / 2L;
        if (MainCanvas.autoPlay) {
            MainCanvas.countdown = 50000L;
        }
    }

    private static boolean checkTimeout() {
        // In autoPlay, key bit 32 ends the timer at once. While busy in gameMode 1 the countdown
        // is frozen and never expires.
        if (MainCanvas.autoPlay && MainCanvas.isKeyHeld(32)) {
            return true;
        }
        if (MainCanvas.isBusy() && MainCanvas.gameMode == 1) {
            return false;
        }
        boolean expired = false;
        MainCanvas.decayCountdown();
        // Expiry clamps the countdown to 0: countdown 100 with frameDelta 300 becomes -50, then 0,
        // and returns true.
        if (MainCanvas.countdown <= 0L) {
            MainCanvas.countdown = 0L;
            expired = true;
        }
        return expired;
    }

    private static int toPaletteIndex(int code) {
        // Maps 2 to 0, 3 and 4 to 1, 5, 6 and 10 to 2, 7 and 8 to 3, 9 to 4, and any other code to
        // 0.
        if (code == 2) {
            return 0;
        }
        if (code == 3 || code == 4) {
            return 1;
        }
        if (code == 5 || code == 6) {
            return 2;
        }
        if (code == 7 || code == 8) {
            return 3;
        }
        if (code == 9) {
            return 4;
        }
        if (code == 10) {
            return 2;
        }
        return 0;
    }

    // Blinks faster as the countdown runs low.
    private static void drawTimer(int x, int y) {
        if (MainCanvas.isBusy() && MainCanvas.gameMode == 1) {
            return;
        }
        // Above 10000 the timer is always drawn. Between 5000 and 10000 it shows 10 frames out of
        // every 20, below 5000 it shows 5 out of every 10, and the number is truncated, so 9999
        // shows 9.
        if (MainCanvas.countdown > 10000L || MainCanvas.countdown > 5000L && MainCanvas.countdown <= 10000L && MainCanvas.frameTime % 20L < 10L || MainCanvas.countdown < 5000L && MainCanvas.frameTime % 10L < 5L) {
            MainCanvas.sprites[7].draw(MainCanvas.graphics, 0, 105, 2, 0);
            MainCanvas.drawText(new StringBuffer().append("").append(MainCanvas.countdown / 1000L).toString(), 115, 10, 16, 0);
        }
    }

    private static void drawLevelName() {
        // The label index and the text style are offset by categoryIndex and currentOption
        // respectively.
        MainCanvas.drawText(MainCanvas.getLabel(0 + MainCanvas.categoryIndex), 5, 5, 0 + MainCanvas.currentOption, 0);
    }

    private static void drawLabel(String text, int y, boolean selected) {
        // The bar is always drawn; its text is drawn at x 64 only when showHints is set.
        MainCanvas.drawTriButton(MainCanvas.graphics, MainCanvas.currentOption, MainCanvas.colorPaletteTwo, -1, y, 130, 13);
        if (MainCanvas.showHints) {
            MainCanvas.drawText(text, 64, y + 3, 16 | MainCanvas.currentOption, 0);
        }
    }

    private static void updateScore() {
        // A cheat request is handled alone: 1 increments frameCounter and copies it into
        // selectedIndex2, -1 only re-clamps. Both keep it within 0 to 99 and clear phase.
        if (MainCanvas.phase != 0) {
            if (MainCanvas.phase == 1) {
                MainCanvas.selectedIndex2 = ++MainCanvas.frameCounter;
            }
            if (MainCanvas.frameCounter < 0) {
                MainCanvas.frameCounter = 0;
            }
            if (MainCanvas.frameCounter > 99) {
                MainCanvas.frameCounter = 99;
            }
            MainCanvas.phase = 0;
            return;
        }
        if (MainCanvas.isBusy() && MainCanvas.gameMode == 1) {
            // While busy in gameMode 1, clockFlag 1 adds 10, 8 or 5 for difficulty 1, 0 or other.
            // Otherwise frameCounter moves halfway toward baseScroll: baseScroll 40 and
            // frameCounter 50 give 45. The total of coinCount and loseCount reaching 3 moves to
            // screen 12.
            if (MainCanvas.clockFlag == 1) {
                if (MainCanvas.difficulty == 1) {
                    MainCanvas.frameCounter += 10;
                } else if (MainCanvas.difficulty == 0) {
                    MainCanvas.frameCounter += 8;
                } else {
                    MainCanvas.frameCounter += 5;
                }
            } else {
                MainCanvas.frameCounter = MainCanvas.baseScroll + (MainCanvas.frameCounter - MainCanvas.baseScroll) / 2;
            }
            MainCanvas.baseScroll = MainCanvas.frameCounter;
            if (MainCanvas.coinCount + MainCanvas.loseCount >= 3) {
                MainCanvas.goToScreen(12);
                return;
            }
            return;
        }
        MainCanvas.clockMinute = 99;
        if (MainCanvas.gameMode == 0 || MainCanvas.gameMode == 2 || MainCanvas.gameMode == 3 || MainCanvas.gameMode == 2 && MainCanvas.subMode == 0) {
            // In modes 0, 2 and 3, frameCounter is hits plus 33 per level, never below the level's
            // base. levelIndex 2 with hits -5 gives 61, which is raised to 66 and clears clockDay.
            MainCanvas.frameCounter = MainCanvas.hits + MainCanvas.levelIndex * 33;
            if (MainCanvas.frameCounter < MainCanvas.levelIndex * 33) {
                MainCanvas.frameCounter = MainCanvas.levelIndex * 33;
                MainCanvas.clockDay = 0;
            }
        } else {
            MainCanvas.frameCounter = MainCanvas.clockHour + MainCanvas.hits;
        }
        if (MainCanvas.frameCounter < 0) {
            MainCanvas.frameCounter = 0;
        }
        if (MainCanvas.autoPlay) {
            if (MainCanvas.clockFlag == 1) {
                ++MainCanvas.selectedIndex2;
            }
            MainCanvas.frameCounter = MainCanvas.selectedIndex2;
        }
        // The cap of 99 is applied before the gameMode 1 band, so that band of anchorScore - 10 to
        // anchorScore + 20 has the final say.
        if (MainCanvas.frameCounter > MainCanvas.clockMinute) {
            MainCanvas.frameCounter = MainCanvas.clockMinute;
        }
        if (MainCanvas.gameMode == 1) {
            if (MainCanvas.frameCounter < MainCanvas.anchorScore - 10) {
                MainCanvas.frameCounter = MainCanvas.anchorScore - 10;
            }
            if (MainCanvas.frameCounter > MainCanvas.anchorScore + 20) {
                MainCanvas.frameCounter = MainCanvas.anchorScore + 20;
            }
        }
    }

    private static void accumulateIdle() {
        // Time accumulates into animTick only while showHints is set.
        if (!MainCanvas.showHints) {
            return;
        }
        MainCanvas.animTick += MainCanvas.frameDelta;
    }

    // a * b / 50, rounded half up.
    private static int divideRounded(int a, int b, int c) {
        // a = 3 and b = 9 give 27 / 50 = 0 with remainder 27, rounded up to 1. For negative
        // products the remainder is not positive, so the result stays truncated toward zero.
        int quotient = a * b / 50;
        int rem = a * b - quotient * 50;
        if (rem >= 25) {
            ++quotient;
        }
        return quotient;
    }
}
