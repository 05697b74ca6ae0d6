/*
 * Holds the game's shared static state and the services built on it: sound playback through MMAPI
 * players, a stack of game states whose changes are queued and applied later, bitmap-font text
 * layout and drawing, and a 1000-byte save block kept in a record store. startPlayer releases the
 * tracked current player before it starts another one, and each stopped player is deallocated back
 * to the realized state. State requests only record a kind and a target; applyPendingState clears
 * keys and then carries them out in one place. The save block keeps score history, unlock states,
 * dates, counters and play time at fixed offsets. The unlock, achievement and date methods edit it
 * in memory, and accessRecordStore writes it out or reads it back.
 */
import java.util.Calendar;
import java.util.TimeZone;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Controllable;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameView extends GameCanvas implements Runnable {

    /**
     * Target of every paint in layoutText; it must be set before text is drawn with centerText on.
     */
    static Graphics graphics = null;

    public static GloftBRC3 engine;

    private static boolean loaded;
    private static boolean flashing2;
    private static long animTick2;
    private static boolean hidden;
    private long lastLightUpdate = 0L;
    private long startTime2;
    private static int selectedIndex2 = -1;
    private static boolean keyPressedFlag = false;
    private static int fixedRange = GameView.fixedScale - GameView.fixedMinX;
    private static int comboCount;
    private static int currentScreen;
    private static int selectedIndex;
    private static int cursorY;
    private static boolean commentsShown;
    private static boolean stateFlag;

    private static int counter;

    private static int[] frameTable = {70, 16, 1, 1, 94, 18, 1, 1, 80, 14, 1, 1, 54, 36, 2, 1};

    private static int[] palette = {1867231, 7526143, 1655971, 16623620, 16770473, 15041280, 9641451, 13276671,
            7284633, 6414107, 14221164, 3123488, 16188744, 16748499, 13303811, 5318101, 7819254, 5844192, 2667048,
            10354483, 1667345, 11119017, 14342874, 10658466, 16515189, 16735395, 16581480};

    private static int[] frameSteps;

    private static int entryCount;

    private static boolean[] channelActive = new boolean[3];

    private static boolean active = true;

    private static int maxLabelWidth = 0;

    private static int scrollOffset = -60;

    public static int score;

    private static int[] keyBuffer;

    private static int counter2;

    private static int cursorIndex;

    private static int guessesGiven;

    private static int answer;

    private static int[] hints;

    private static int[] frameValues;

    private static int[] pieceOffsets;

    private static int cardCount;

    private static int[] cardValues;

    private static int[] guessHistory;

    private static int[][] bestScores;

    private static String dialogText;

    private static Vector guessList;

    private static boolean showHints;
    private static boolean dialogOpen;

    public static int levelIndex2;

    private static long totalPlayMillis;
    private static long sessionStart;

    private static int startYear;
    private static int startMonth;
    private static int startDay;
    /**
     * The five values of the newest score history entry, rebuilt as a new array by each
     * loadLatestScores call and read by fillPlaceholders, pushScoreHistory and checkAchievements.
     */
    private static int[] colorBuffer;
    private static boolean hasKeyA;
    private static boolean hasKeyB;
    /**
     * Put in place of the first placeholder token by fillPlaceholders.
     */
    private static String inputName;
    public static Sprite[] sprites;
    /**
     * Chooses which progress byte checkAchievements advances: 0 uses saveData[327], 1 uses 328, 2
     * uses 329.
     */
    private static int subMode;

    /**
     * Set to the current time whenever a state is entered through setState or pushState.
     */
    private static long lastTick;

    /**
     * Indexed by sound number; null entries are skipped by every sound method.
     */
    private static Player[] players;
    /**
     * Index of the player last started by startPlayer, or -1 once it has been released.
     */
    private static int currentPlayer;
    private static VolumeControl volumeControl;
    public static int currentState;
    /**
     * Stack of state ids, one per level from 0 to currentSlot2; the entry at currentSlot2 matches
     * currentState.
     */
    private static int[] channelVolumes;

    /**
     * Time counter for each stack level, set to zero when a state is entered at that level.
     */
    private static int[] channelTimes;
    private static long[] timers;
    private static boolean[] channelMuted;
    /**
     * Index of the top of the state stack; pushState raises it, popState lowers it, and neither
     * checks the bounds.
     */
    private static int currentSlot2;
    private static int timerSlot;
    /**
     * Kind of the queued state request: 0 none, 1 set, 2 push, 3 pop, 4 reset, 5 chain.
     */
    private static int introStep2;
    private static int pendingValue;
    private static int[] pendingValues;
    /**
     * Rows of {frame index, character code}, which must be sorted by code for the binary search in
     * findGlyph.
     */
    private static final short[][] glyphMap;
    /**
     * Extra spacing per font, added after each character that is not a space.
     */
    private static int[] pressDirs;
    /**
     * Sprite index for each font, chosen by bits 12-15 of the anchor.
     */
    private static int[] defaultSlots;
    /**
     * Line height for each font, added to y after every laid-out line.
     */
    private static int[] frameHeights;
    /**
     * Width of the widest line from the last layoutText call.
     */
    private static int labelOffset;

    /**
     * Total height of the lines from the last layoutText call: line count times line height.
     */
    private static int lineHeightPx;

    private static String[] strings;
    /**
     * Four placeholder tokens; fillPlaceholders replaces the first occurrence of each.
     */
    private static String[] categoryLabels;

    /**
     * While false, layoutText only measures; the measuring helpers set it back to true when they
     * finish.
     */
    private static boolean centerText;

    /**
     * When set, '|' color codes are still skipped but leave the current color unchanged.
     */
    private static boolean hideFrame;
    /**
     * Only lines whose index lies from highlightStart to highlightEnd inclusive are painted; the
     * other lines still move the pen.
     */
    private static int highlightStart;
    private static int highlightEnd;
    private static String dateText;
    private static String timeText;
    /**
     * Number of messages queued so far: the first goes to dateText and every later one overwrites
     * timeText.
     */
    private static int holidayTimer;

    /**
     * Open only while accessRecordStore runs; it and recordEnum are nulled once closed.
     */
    private static RecordStore recordStore;
    private static RecordEnumeration recordEnum;
    private static int[][] presetTable;
    /**
     * Save block of 1000 bytes: score history at 3-82 with its count at 83, counters from 317,
     * progress bytes at 327-329, date and time at 330-335, the unlock state of entry i at 336+i (0
     * none, 1 earned, 2 unlocked), the daily unlock allowance at 348 and play time as a long at
     * 657.
     */
    private static byte[] saveData;
    //每次解锁的关卡
    private static int[] pairSlots;
    /**
     * Group of each newly unlocked entry (k / 2 for entry k), kept parallel to pairSlots.
     */
    private static int[] pairCounts;
    //当次要解锁的关卡个数
    private static int rankCount;

    /**
     * Row 0 gives, for each of the five groups, the play count at which entry 2*group+1 is earned.
     */
    private static int[][] bonusTable;
    /**
     * Set by checkAchievements on entry, so later calls return at once while it stays set.
     */
    private static boolean wrapEnabled;

    /**
     * Toggled by unlockAll; resetSelection does nothing while it is false.
     */
    private static boolean autoPlay;
    private static int pendingCount;

    /**
     * Brings an unrealized player to REALIZED by busy-waiting with Thread.yield. A null player is
     * ignored, and exceptions are dropped, so the caller has to recheck the array.
     */
    private static void realizePlayer(int playerIndex) {
        try {
            Player p = players[playerIndex];
            if (players[playerIndex] == null) {
                return;
            }
            if (p.getState() == Player.UNREALIZED) {
                p.realize();
                while (p.getState() != Player.REALIZED) {
                    Thread.yield();
                }
            }

            if (playerIndex == -1) {
                volumeControl = (VolumeControl) ((Controllable) players[playerIndex]).getControl("VolumeControl");
                if (volumeControl != null) {
                    volumeControl.setLevel(100);
                }
            }
        } catch (Exception e) {
        }
    }


    /**
     * 判断声音是否正在播放
     */
    private static boolean isStarted(int playerIndex) {
        // A player counts as playing only in state 400, which is Player.STARTED; a null entry is
        // never playing.
        if (players[playerIndex] == null) {
            return false;
        } else if (players[playerIndex].getState() == 400) {
            return true;
        }
        return false;
    }

    /**
     * Music plays only while hasKeyA is set, and it is started with a loop count of 1, so it plays
     * once.
     */
    private static void playMusic(int playerIndex) {
        if (!hasKeyA) return;
        startPlayer(playerIndex, 1);

    }

    /**
     * Effects play only while hasKeyB is set, and they also go through startPlayer with a loop
     * count of 1.
     */
    private static void playSfx(int playerIndex, int playerIndex2) {
        if (!hasKeyB) return;
        startPlayer(playerIndex, 1);
    }

    /**
     * @param playerIndex sound index
     * @param loopCount -1 for auto loop.
     */
    private static void startPlayer(int playerIndex, int loopCount) {
        System.out.println("sound444444444****"+playerIndex);
        boolean hasPlayer = isStarted(playerIndex);
        if (hasPlayer) return;

        // When the new sound gives volume kind 1 while the current one gives kind 2 and is still
        // playing, the request is dropped, so a kind-2 sound is not cut off by a kind-1 sound.
        if (getPlayerVolume(playerIndex) == 1 &&
                getPlayerVolume(currentPlayer) == 2 && isStarted(currentPlayer)) {
            return;
        }
        // Only one player is tracked as current, so the previous one is stopped and deallocated
        // before the new one is realized.
        releasePlayer(currentPlayer);
        realizePlayer(playerIndex);
        if (players[playerIndex] == null) {
            return;
        }
        try {
            players[playerIndex].setLoopCount(loopCount);
            // The short pause separates setting the loop count from start; if start fails, the
            // state of every player is printed.
            Thread.sleep(50);
            players[playerIndex].start();
        } catch (Exception e) {
            for (int i = 0; i < players.length; i++) {
                if (players[i] != null) {
                    System.out.println("#player " + i + " state = " + players[i].getState());
                }
            }
            e.printStackTrace();
        }
        // Set even when start failed, so the next request will release this player first.
        currentPlayer = playerIndex;
    }

    private static void stopAll() {
        // Releases players 0 to 8, so players must hold at least nine entries.
        for (int i = 0; i < 9; i++) {
            releasePlayer(i);
        }
    }

    private static void stopStarted() {
        for (int i = 0; i < 9; i++) {
            // Releases only the players whose volume kind is 2, whether or not they are playing.
            if (getPlayerVolume(i) == 2) {
                releasePlayer(i);
            }
        }
    }

    /**
     * 停上播放声音
     */
    private static void releasePlayer(int playerIndex) {
        // Negative indexes are ignored, so it is safe to pass currentPlayer after it has become
        // -1.
        if (playerIndex < 0) {
            return;
        }
        if (currentPlayer == playerIndex) {
            currentPlayer = -1;
        }
        Player player = players[playerIndex];
        if (player == null) {
            return;
        }
        // Steps a playing player down to PREFETCHED, then deallocates it back to REALIZED, waiting
        // for each state. It keeps the player realized, so a later realizePlayer call has nothing
        // to do.
        try {
            if (player.getState() == Player.STARTED) {
                player.stop();
                while (player.getState() != Player.PREFETCHED) {
                    Thread.yield();
                }
            }
            if (player.getState() == Player.PREFETCHED) {
                player.deallocate();
                while (player.getState() != Player.REALIZED) {
                    Thread.yield();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Arms timers[0] with 300 and marks channelMuted[0].
     */
    private static void startTimer(int slot, int mode) {
        channelMuted[0] = true;
        timers[0] = 300;
    }

    /**
     * Reports true once timers[0] has counted down to zero or below.
     */
    private static boolean isTimerExpired(int slot) {
        if (timers[0] <= 0L) {
            return true;
        }
        return false;
    }

    /**
     * Time counter of the state on top of the stack.
     */
    public static int getChannelTime() {
        return channelTimes[currentSlot2];
    }

    private static void resetChannelTime() {
        channelTimes[currentSlot2] = 0;
    }

    // State changes are queued here and carried out by applyPendingState()
    private static void requestSetState(int state) {
        introStep2 = 1;
        pendingValue = state;
    }

    private static void requestPushState(int state) {
        introStep2 = 2;
        pendingValue = state;
    }

    private static void requestResetState(int state) {
        introStep2 = 4;
        pendingValue = state;
    }

    // The first state replaces the whole stack, the others are pushed on top of it
    private static void requestStateChain(int[] states) {
        introStep2 = 5;
        pendingValues = states;
    }

    /**
     * Runs at most one queued request and then clears it. Keys are cleared first so that a press
     * handled by the old state is not seen again by the new one.
     */
    private static void applyPendingState() {
        if (introStep2 != 0) {
            clearKeys();
        }
        if (introStep2 == 1) {
            setState(pendingValue);
        }
        if (introStep2 == 2) {
            pushState(pendingValue);
        }
        if (introStep2 == 3) {
            popState();
        }
        if (introStep2 == 4) {
            resetState(pendingValue);
        }
        // Chain: for example {3, 7, 9} resets to state 3 and pushes 7 and 9. A push equal to the
        // state already on top is skipped by pushState.
        if (introStep2 == 5) {
            resetState(pendingValues[0]);
            if (pendingValues.length > 0) {
                for (int k = 1; k < pendingValues.length; k++) {
                    pushState(pendingValues[k]);
                }
            }
        }
        introStep2 = 0;
        // Records the stack level reached after the request was applied.
        timerSlot = currentSlot2;
    }

    /**
     * Replaces the state at the current level without changing the depth, zeroes its time, runs
     * initState and restarts lastTick.
     */
    private static void setState(int state) {
        currentState = state;
        channelVolumes[currentSlot2] = currentState;
        channelTimes[currentSlot2] = 0;
        initState();
        lastTick = System.currentTimeMillis();
    }

    /**
     * Pushing the state that is already current does nothing, so the same state never sits
     * directly on top of itself.
     */
    private static void pushState(int state) {
        if (currentState == state) {
            return;
        }
        currentState = state;
        currentSlot2++;
        channelVolumes[currentSlot2] = currentState;
        channelTimes[currentSlot2] = 0;
        initState();
        lastTick = System.currentTimeMillis();
    }

    /**
     * Returns to the state below without calling initState, so that state resumes where it left
     * off.
     */
    private static void popState() {
        currentSlot2--;
        currentState = channelVolumes[currentSlot2];
    }

    // Leaves every state on the stack, then starts the given one at the bottom
    private static void resetState(int state) {
        // Calls exitState at every level from the top down; at level 0 it stops popping, so
        // setState then replaces the bottom entry and leaves a stack of depth one.
        while (currentSlot2 >= 0) {
            exitState();
            if (currentSlot2 == 0) {
                break;
            }
            popState();
        }
        setState(state);
    }

    /**
     * Makes the state below current just long enough for refreshState to run with it, then
     * restores the top and returns the lower state's id. It needs at least two levels on the
     * stack.
     */
    private static int peekPreviousState() {
        currentSlot2--;
        int previous = currentState = channelVolumes[currentSlot2];
        refreshState();
        currentSlot2++;
        currentState = channelVolumes[currentSlot2];
        return previous;
    }

    // Binary search of the glyph table, sorted by character code
    private static int findGlyph(int code) {
        int low = 0;
        int high = glyphMap.length - 1;
        while (low <= high) {
            // The + is applied before >>, so this is (low + high) / 2. Codes absent from the table
            // map to frame 0.
            int mid = low + high >> 1;
            if (glyphMap[mid][1] == code) {
                return glyphMap[mid][0];
            }
            if (glyphMap[mid][1] < code) {
                low = mid + 1;
                continue;
            }
            high = mid - 1;
        }
        return 0;
    }

    /**
     * Returns null until the string table has been loaded.
     */
    public static String getString(int index) {
        if (strings != null) {
            return strings[index];
        }
        return null;
    }

    // Replaces the first occurrence of target only
    public static String replace(String text, String target, String replacement) {
        // An empty target matches at index 0, so the replacement is put in front of the text.
        int indexOf = text.indexOf(target);
        if (indexOf < 0) {
            return text;
        }
        String head = text.substring(0, indexOf);
        int tailStart = indexOf + target.length();
        String tail = "";
        if (tailStart < text.length()) {
            tail = text.substring(indexOf + target.length(), text.length());
        }
        return new StringBuffer().append(head).append(replacement).append(tail).toString();
    }

    /**
     * The second token becomes string 44 plus the index of the lowest value in colorBuffer, with
     * the first lowest winning ties: for {300, 120, 120, 400, 500} that is index 1, giving string
     * 45. The third and fourth tokens come from strings indexed by save bytes 377 (+2) and 378.
     */
    private static String fillPlaceholders(String text) {
        String result = replace(text, categoryLabels[0], inputName);
        int lowestIndex = -1;
        int lowest = Integer.MAX_VALUE;
        for (int k = 0; k < colorBuffer.length; k++) {
            int value = colorBuffer[k];
            if (lowest > value) {
                lowestIndex = k;
                lowest = value;
            }
        }
        byte first = saveData[377];
        byte second = saveData[378];
        return replace(replace(replace(result, categoryLabels[1], getString(lowestIndex + 44)),
                categoryLabels[2], getString(first + 2)), categoryLabels[3], getString(second + 0));
    }

    /**
     * Draws with a fixed wrap limit of 1000 and returns the line count from layoutText.
     */
    private static int drawText(String text, int x, int y, int anchor, int width) {
        return layoutText(text, x, y, anchor, 1000);
    }

    /**
     * Measures without drawing, using an unlimited width so that only '^' and '$' end lines, and
     * returns the widest line. For null text nothing is measured and the previous labelOffset is
     * returned.
     */
    private static int getTextWidth(String text, int anchor) {
        centerText = false;
        layoutText(text, 0, 0, anchor, Integer.MAX_VALUE);
        centerText = true;
        return labelOffset;
    }

    /**
     * Measures with wrapping at maxWidth without drawing and returns the total height, which is
     * lines times the font's line height.
     */
    private static int getTextHeight(String text, int anchor, int maxWidth) {
        centerText = false;
        layoutText(text, 0, 0, anchor, maxWidth);
        centerText = true;
        return lineHeightPx;
    }

    /**
     * Breaks the text into lines no wider than maxWidth and draws them while centerText is set.
     * The anchor holds the font in bits 12-15, the alignment in bits 4-7 and the color in bits 0-3.
     * '^' and '$' end a line, '|' followed by a digit or 'A' changes the color.
     * Returns the number of lines.
     */
    private static int layoutText(String text, int x, int y, int anchor, int maxWidth) {
        if (text == null) {
            return 0;
        }
        int length = text.length();
        int lineStart = 0;
        int pos = 0;
        int widest = 0;
        // For example, anchor 0x1025 selects font 1, alignment 0x20 (right: x is the right edge)
        // and color 5; alignment 0x10 centers each line on x, and any other value puts it
        // left-aligned.
        int fontBits = anchor & 0xf000;
        int color = anchor & 0xf;
        int lineHeight = frameHeights[fontBits >> 12];
        lineHeightPx = 0;
        int align = anchor & 0xf0;
        int font = defaultSlots[fontBits >> 12];
        int lineCount = 0;
        int lineIndex = 0;
        while (lineStart < length) {
            int lineWidth = 0;
            // breakWidth stays 0 until a break point is seen, so breakPos only takes effect after
            // a space, '.', '!' or ':' has fitted.
            int breakPos = pos + 1;
            int breakWidth = 0;
            while (pos < length) {
                char ch = text.charAt(pos);
                if (ch == '^') {
                    pos++;
                    break;
                }
                if (ch == '|') {
                    pos += 2;
                    continue;
                }
                if (ch == '$') {
                    pos++;
                    break;
                }
                // Characters '!' to 'z' use frame ch - 33 plus an extra value from frameModules at
                // the frame's first module entry. Characters from U+00A1 to U+042F use their glyph
                // frame, '{' uses frame 97, and all others are 4 wide except at the start of a
                // line. Every character except a space also adds the font spacing.
                lineWidth += (ch >= '!' && ch <= 'z'
                        ? sprites[font].getFrameWidth(ch - 33)
                                + sprites[font].frameModules[(sprites[font].frameModuleStart[ch - 33] << 2) + 1]
                        : ch >= '\u00a1' && ch <= '\u042f' ? sprites[font].getFrameWidth(findGlyph(ch))
                        : ch == '{' ? sprites[font].getFrameWidth(97) : lineWidth == 0 ? 0 : 4)
                        + (ch == ' ' ? 0 : pressDirs[fontBits >> 12]);
                // A character still fits when the line without its own trailing spacing (or, for a
                // space, without the 4 it added) stays within maxWidth.
                if (lineWidth <= maxWidth
                        || (ch == ' ' || lineWidth - pressDirs[fontBits >> 12] <= maxWidth)
                        && (ch != ' ' || lineWidth - 4 <= maxWidth)) {
                    // remember the last place where the line may be broken
                    if (ch == ' ') {
                        char next = '\0';
                        if (pos + 1 < length) {
                            next = text.charAt(pos + 1);
                        }
                        // A space just before '!' or ':' is not a break point, so such punctuation
                        // stays with its word; the width recorded leaves out the space.
                        if (next != '!' && next != ':') {
                            breakPos = pos;
                            breakWidth = lineWidth - 4;
                        }
                    } else if (ch == '.') {
                        breakPos = pos;
                        breakWidth = lineWidth;
                    } else if (ch == '!') {
                        breakPos = pos;
                        breakWidth = lineWidth;
                    } else if (ch == ':') {
                        breakPos = pos;
                        breakWidth = lineWidth;
                    }
                    pos++;
                    continue;
                }
                // With no break point, the character that overflowed stays on this line. Otherwise
                // the line is cut just after the last break point and the text after it starts the
                // next line.
                if (pos > 0) {
                    pos++;
                }
                if (breakWidth > 0) {
                    lineWidth = breakWidth;
                    pos = breakPos + 1;
                }
                break;
            }
            if (widest < lineWidth) {
                widest = lineWidth;
            }
            if (centerText) {
                int drawX;
                if (align == 32) {
                    drawX = x - lineWidth;
                } else if (align == 16) {
                    drawX = x - lineWidth / 2;
                } else {
                    drawX = x;
                }
                int code;
                // The drawing pass stops at '^'. It reads '|' plus one character as a color
                // change: 'A' gives color 10 and a digit gives its own value, so "|3" sets color
                // 3.
                for (int k = lineStart; k < pos && (code = text.charAt(k)) != 94; k++) {
                    if (code == 124) {
                        if (!hideFrame) {
                            if (text.charAt(k + 1) == 'A') {
                                color = 10;
                            } else {
                                color = text.charAt(k + 1) - 48;
                            }
                        }
                        k++;
                    } else if (code == 36) {
                        k++;
                    } else {
                        if (code < 128) {
                            if (code == 96) {
                                code = 1;
                            } else if (code >= 33 && code <= 122) {
                                code -= 33;
                            } else {
                                if (code != 123) {
                                    drawX += k != lineStart ? 4 : 0;
                                    continue;
                                }
                                code = 97;
                            }
                        } else {
                            if (code < 161 || code > 1071) {
                                drawX += k != lineStart ? 4 : pressDirs[fontBits >> 12];
                                continue;
                            }
                            code = findGlyph(code);
                        }
                        // Glyphs are drawn and advanced only while y lies within one line height
                        // above 0 and below 160 plus one line height.
                        if (y >= -lineHeight && y <= lineHeight + 160) {
                            if (lineIndex >= highlightStart && lineIndex <= highlightEnd) {
                                sprites[font].setPalette(color);
                                sprites[font].paintFrame(graphics, code, drawX, y, 0);
                            }
                            // Frames 0 to 89 add the same extra module value as in the measuring
                            // pass, so drawn widths match measured ones.
                            if (code >= 0 && code <= 89) {
                                drawX += sprites[font].getFrameWidth(code) + pressDirs[fontBits >> 12]
                                        + sprites[font].frameModules[(sprites[font].frameModuleStart[code] << 2) + 1];
                            } else {
                                drawX += sprites[font].getFrameWidth(code) + pressDirs[fontBits >> 12];
                            }
                        }
                    }
                }
            }
            lineStart = pos;
            y += lineHeight;
            lineIndex++;
            lineHeightPx += lineHeight;
            lineCount++;
        }
        // Leaves the font's palette back at 0 for later drawing.
        labelOffset = widest;
        sprites[font].setPalette(0);
        return lineCount;
    }

    private static void queueMessage(String message) {
        if (holidayTimer == 0) {
            dateText = message;
        } else {
            timeText = message;
        }
        holidayTimer++;
    }

    // Creates fresh save data, keeping the bytes at 374, 375 and 666
    private static void resetSaveData() {
        byte keptFirst = 0;
        byte keptSecond = 0;
        totalPlayMillis = 0L;
        sessionStart = System.currentTimeMillis();
        if (saveData != null) {
            keptFirst = saveData[374];
            keptSecond = saveData[375];
        }
        byte keptThird = 0;
        if (saveData != null) {
            keptThird = saveData[666];
        }
        saveData = new byte[1000];
        saveData[336] = 2;
        saveData[338] = 2;
        saveData[340] = 2;
        saveData[342] = 2;
        saveData[344] = 2;
        saveData[348] = 2;
        saveData[86] = 70;
        saveData[94] = 100;
        saveData[371] = 0;
        saveData[374] = keptFirst;
        saveData[375] = keptSecond;
        saveData[666] = keptThird;
        for (int k = 0; k < 105; k++) {
            saveData[k + 380] = 7;
        }
        storeCurrentDate();
        loadLatestScores();
    }

    private static void storeCurrentDate() {
        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        // Calendar.HOUR with AM_PM is turned into a 0-23 hour: 3 with PM gives 15.
        int hour = to24Hour(calendar.get(Calendar.HOUR), calendar.get(Calendar.AM_PM));
        int minute = calendar.get(Calendar.MINUTE);
        // Must run before the new date is written, because checkDayChange compares today with the
        // date still stored.
        checkDayChange();
        ByteUtil.writeShort(saveData, 330, year);
        saveData[332] = (byte) month;
        saveData[333] = (byte) day;
        saveData[334] = (byte) hour;
        saveData[335] = (byte) minute;
    }

    private static int to24Hour(int hour, int amPm) {
        int result = hour;
        if (hour == 12 && amPm == 1) {
            result = hour;
        } else if (hour == 12 && amPm == 0) {
            result = 0;
        } else if (amPm == 1) {
            result += 12;
        }
        return result;
    }

    // Compares today with the stored date; on a new day the daily count at 348 is set back to 2
    private static int checkDayChange() {
        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        // Dates become year*365 + month*30 + day, so stored month 4 day 10 against today's month 4
        // day 11 counts as a later day and the allowance goes back to 2. A clock set before the
        // stored date sets it to 0, which blocks applyPendingUnlocks.
        int today = calendar.get(Calendar.YEAR) * 365 + calendar.get(Calendar.MONTH) * 30
                + calendar.get(Calendar.DAY_OF_MONTH);
        int stored = ByteUtil.readShort(saveData, 330) * 365 + saveData[332] * 30 + saveData[333];
        if (today < stored) {
            saveData[348] = 0;
            return 0;
        }
        if (today > stored) {
            saveData[348] = 2;
            return 2;
        }
        return saveData[348];
    }

    /**
     * Counters are shorts at 317 + 2*index, so index 2 uses bytes 321 and 322.
     */
    private static void setCounter(int index, int value) {
        ByteUtil.writeShort(saveData, 317 + (index << 1), value);
    }

    private static int getCounter(int index) {
        return ByteUtil.readShort(saveData, 317 + (index << 1));
    }

    // Appends the current scores to the history of at most 8 entries, dropping the oldest when full
    private static void pushScoreHistory() {
        // Entries are 10 bytes (five shorts) from offset 3. When all 8 are used, entries 1-7 move
        // down one place and the new scores go into entry 7 at offset 73.
        if (saveData[83] >= 8) {
            saveData[83] = 8;
            for (int k = 0; k < 7; k++) {
                System.arraycopy(saveData, 3 + (k + 1) * 10, saveData, 3 + k * 10, 10);
            }
            for (int k = 0; k < 5; k++) {
                ByteUtil.writeShort(saveData, 3 + (saveData[83] - 1) * 10 + (k << 1), colorBuffer[k]);
            }
        } else {
            for (int k = 0; k < 5; k++) {
                ByteUtil.writeShort(saveData, 3 + saveData[83] * 10 + (k << 1), colorBuffer[k]);
            }
            saveData[83]++;
        }
    }

    /**
     * True while the progress byte at 327, which checkAchievements raises up to 26, is still zero.
     */
    private static boolean isFirstPlay() {
        if (saveData[327] == 0) {
            return true;
        }
        return false;
    }

    private static void loadLatestScores() {
        colorBuffer = new int[5];
        for (int k = 0; k < 5; k++) {
            // Reads the newest entry, at count minus 1; with an empty history it reads entry 0,
            // which holds zeros in fresh save data.
            if (saveData[83] == 0) {
                colorBuffer[k] = ByteUtil.readShort(saveData, 3 + saveData[83] * 10 + (k << 1));
            } else {
                colorBuffer[k] = ByteUtil.readShort(saveData, 3 + (saveData[83] - 1) * 10 + (k << 1));
            }
        }
    }

    private static boolean isUnlocked(int index) {
        if (saveData[index + 336] == 2) {
            return true;
        }
        return false;
    }

    private static boolean isEarned(int index) {
        if (saveData[index + 336] >= 1) {
            return true;
        }
        return false;
    }

    // Unlocks earned entries, limited by the daily count at 348
    private static boolean applyPendingUnlocks() {
        checkDayChange();
        if (saveData[348] == 0) {
            rankCount = 0;
            return false;
        }
        rankCount = 0;
        for (int k = 0; k < 11; k++) {
            if (saveData[k + 336] == 1) {
                saveData[k + 336] = 2;
                if (k < 10) {
                    // Entry k records presetTable[k / 2][k % 2]; entry 10 reads row 5 column 0.
                    pairSlots[rankCount] = presetTable[k / 2][k % 2];
                    pairCounts[rankCount] = k / 2;
                } else {
                    pairSlots[rankCount] = presetTable[5][0];
                    pairCounts[rankCount] = 5;
                }
                rankCount++;
                saveData[348]--;
                if (saveData[348] == 0) {
                    break;
                }
            }
        }
        accessRecordStore(true);
        if (rankCount > 0) {
            return true;
        }
        return false;
    }

    private static void checkAchievements() {
        if (wrapEnabled) {
            return;
        }
        wrapEnabled = true;
        if (subMode == 0) {
            // In mode 0, a group's first entry is earned when the play count before this game
            // equals the group's value in bonusTable row 0. The count then rises, stopping at 26.
            if (saveData[327] < 26) {
                for (int group = 0; group < 5; group++) {
                    for (int row = 0; row < 1; row++) {
                        if (bonusTable[row][group] == saveData[327] && !isEarned((group << 1) + row + 1)) {
                            saveData[336 + (group << 1) + row + 1] = 1;
                        }
                    }
                }
            }
            if (saveData[327] < 26) {
                saveData[327]++;
            }
        }
        if (subMode == 1) {
            // Modes 1 and 2 each mark one entry as earned per call (346 + progress and 366 +
            // progress) until their progress reaches 1 and 5.
            if (saveData[328] < 1 && !isEarned(10 + saveData[328])) {
                saveData[346 + saveData[328]] = 1;
            }
            if (saveData[328] < 1) {
                saveData[328]++;
            }
        }
        if (subMode == 2) {
            if (saveData[329] < 5 && !isEarned(30 + saveData[329])) {
                saveData[366 + saveData[329]] = 1;
            }
            if (saveData[329] < 5) {
                saveData[329]++;
            }
        }
        loadLatestScores();
        // Score k earns entries 2k+1 above 250, 2k+2 above 450, 2k+3 above 650 and 2k+4 above 850,
        // the last two only below 11. For example, k = 1 with 700 marks entries 3, 4 and 5 unless
        // they are already earned.
        for (int k = 0; k < colorBuffer.length; k++) {
            if (colorBuffer[k] > 250 && !isEarned((k << 1) + 1)) {
                saveData[336 + (k << 1) + 1] = 1;
            }
            if (colorBuffer[k] > 450 && !isEarned((k << 1) + 2)) {
                saveData[336 + (k << 1) + 2] = 1;
            }
            if (colorBuffer[k] > 650 && (k << 1) + 3 < 11 && !isEarned((k << 1) + 3)) {
                saveData[336 + (k << 1) + 3] = 1;
            }
            if (colorBuffer[k] > 850 && (k << 1) + 4 < 11 && !isEarned((k << 1) + 4)) {
                saveData[336 + (k << 1) + 4] = 1;
            }
        }
        accessRecordStore(true);
    }

    private static void resetSelection(int count) {
        if (!autoPlay) {
            return;
        }
        // Outside states 24 and 29, the pre-increment makes both selectedIndex2 and score 0; in
        // those two states selectedIndex2 stays -1 and score is left unchanged.
        selectedIndex2 = -1;
        pendingCount = count;
        if (currentState != 24 && currentState != 29) {
            score = ++selectedIndex2;
        }
    }

    /**
     * Marks all 11 entries unlocked, sets the play count to 5, saves, and flips autoPlay on each
     * call.
     */
    private static void unlockAll() {
        for (int k = 0; k < 11; k++) {
            saveData[k + 336] = 2;
        }
        saveData[327] = 5;
        accessRecordStore(true);
        autoPlay = !autoPlay;
    }

    // Writes the save data when save is true, otherwise reads it; creates the record on first use
    private static void accessRecordStore(boolean save) {
        try {
            recordStore = RecordStore.openRecordStore("BC3", true);
            recordEnum = recordStore.enumerateRecords(null, null, false);
            // On first use a fresh block is added as the only record. The enumeration was taken
            // before that add and is not kept updated, so the new record is neither rewritten nor
            // read back in this call.
            if (!recordEnum.hasNextElement()) {
                resetSaveData();
                recordStore.addRecord(saveData, 0, saveData.length);
            }
            if (save) {
                storeCurrentDate();
                // Stored play time is the earlier total plus the time since sessionStart; only the
                // first record in the enumeration is written or read.
                ByteUtil.writeLong(saveData, 657, totalPlayMillis + System.currentTimeMillis() - sessionStart);
                if (recordEnum.hasNextElement()) {
                    int nextRecordId = recordEnum.nextRecordId();
                    recordStore.setRecord(nextRecordId, saveData, 0, saveData.length);
                }
            } else if (recordEnum.hasNextElement()) {
                int nextRecordId = recordEnum.nextRecordId();
                // The record is copied into the existing saveData array, which must be allocated
                // and large enough to hold it.
                recordStore.getRecord(nextRecordId, saveData, 0);
                // The start date is read before storeCurrentDate overwrites it; a zero year means
                // no date was ever stored, so today is used.
                startYear = ByteUtil.readShort(saveData, 330);
                startMonth = saveData[332];
                startDay = saveData[333];
                if (startYear == 0) {
                    Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
                    startYear = calendar.get(Calendar.YEAR);
                    startMonth = calendar.get(Calendar.MONTH);
                    startDay = calendar.get(Calendar.DAY_OF_MONTH);
                }
                storeCurrentDate();
                loadLatestScores();
            }
            recordStore.closeRecordStore();
            recordEnum.destroy();
            // Nulling the fields here keeps the finally block from closing the store a second
            // time; after an exception, that block destroys the enumeration and closes the store.
            recordStore = null;
            recordEnum = null;
        } catch (Exception e) {
        } finally {
            try {
                if (recordEnum != null) {
                    recordEnum.destroy();
                    recordEnum = null;
                }
                if (recordStore != null) {
                    RecordStore store = recordStore;
                    recordStore = null;
                    store.closeRecordStore();
                }
            } catch (Exception e) {
            }
        }
    }
}
