import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener
{
    static Graphics screen = null;

    public static GloftBRC3 engine;
    public static long frameDelta;

    private static long blinkTime;
    private static boolean hasMenuFocus;
    private static Image logoImage;

    private static int cursorX2;
    private static String statusText = "";
    private static int[][] levelData;
    private static int[] buffer;
    private static int bufferSize = 262144;
    private static int hudHeight = 80;

    private static int aspectScale = 3276;
    private static int baseX = 60;
    private static int baseY = 140;

    private static boolean[] buttonPressed = new boolean[3];
    private static long timeLeft;
    private static int levelCount;

    private static int levelIndex;
    public static int level;
    private static int questionIndex;
    public static int result;
    private static HudList hudList;

    private static int cursorFrame;
    private static int currentLevel;
    private static int answerSlot;
    private static int[] columnOffsets;
    public static int selectedIndex3;

    private static boolean active;
    private static boolean gameLost;
    private static boolean needsReload;
    private static int comboCount;

    private static int baseX2;
    private static int fastCount;
    private static int normalCount;
    private static int blinkTimer;
    private static int bestSerie;

    private static int hintCode;
    private static int lives;
    private static int dayScrollOffset;
    private static int bestScore;
    private static boolean gameOver;

    private static Actor playerSprite;
    public static int cursorX6;

    public static int cursorX7;
    private static int countValue;
    public static int pageIndex;
    public static int[][] gridCells2;
    private static int bonusCount2;
    private static int[] valueTable;
    private static int[] cacheIndex;

    private static int answerIndex;

    private static String[] labelTexts;
    private static int answerTimer;
    private static int alertTimer;
    private static byte[] dataBlock;
    private static int dataCount;
    private static int[] bonusValues;
    private static int activeSpriteCount;
    private static byte[] compressedData;
    private static int[][] animGrid;
    private static int[] carIndexes;
    private static int indexValue;
    private static int doneCount;
    private static int cellsLeft;
    private static int hoverIndex;
    private static int cursorX4;
    private static int colStart;
    private static int colEnd;
    private static int accuracy;
    private static int goalCount;
    private static int bonusTime;

    private static int finishFlag;
    private static boolean finished2;
    private static int[] bonusQueue;
    private static boolean isScrolling;

    private static boolean isWaiting;
    private static String bannerText;
    private static int nextState;

    public static int[] offsetX;
    public static Sprite[] sprites;

    private static int gameMode2;
    private static int modeB;
    private static int colorIndex3;
    private static boolean carLaunched;

    private static long lastPressMillis;
    private static int itemSlot;
    private static int[] pickedItems;
    private static int[][] menuTable;
    private static int[] itemKeys;
    private static int playerRank;
    private static int elapsedTicks2;

    private static int maxTicks;
    private static int comboLevel2;
    private static int[] weaponCounts;
    private static int nextLevel;
    private static int focusIndex;

    private static int highlightColor;
    private static boolean busy;
    private static Player musicPlayer;
    private static byte[][] soundData;

    private static String[] soundTypes;
    private static int currentSound;
    private static VolumeControl volumeControl;
    public static int screenId;

    private static int[] stateStack;
    private static int[] arrowFrames;
    private static long[] animTimes2;
    private static boolean[] channelMuted;

    private static int timeIndex;
    private static int lastStackDepth;
    private static int counterA;

    private static int lastScreen;
    private static int[] pendingList;
    private static final short[][] glyphMap;

    private static int[] hitScores;
    private static int[] comboScores;
    private static int textWidth2;
    private static int lineGap;
    public static String[] strings;

    private static String[] markerStrings;

    private static boolean centered;
    private static boolean debugMode;
    private static int bufferSize2;
    public static boolean dirty;
    public static int cursorX;
    public static int textY;
    public static int cursorZ;

    private static int clipStart;
    private static int clipEnd;
    private static int[] cellValues2;
    private static int[][] cellTable;
    private static byte[] saveData;
    public static int[] levelRows;
    private static int[] charWidths;

    private static boolean needsLayout2;

    private static void initLevel2()
    {
        elapsedTicks2 = 0;
        maxTicks = 100000;
        itemSlot = -1;
        comboLevel2 = 1;

        playerRank = averageScore();
        weaponCounts = new int[5];
        if (modeB == 0)
        {
            nextLevel = averageScore();
        }
        if (modeB == 1)
        {
            // A stored slot above zero is 1-based, so it is shifted down. For example, 3 reads
            // saveData[96] in mode 1 and saveData[88] in mode 2.
            int slot = saveData[84];
            if (slot > 0)
            {
                slot -= 1;
            }
            int weaponIdx = saveData[slot + 94];
            nextLevel = weaponIdx;
        }
        if (modeB == 2)
        {
            int slot = saveData[85];
            if (slot > 0)
            {
                slot -= 1;
            }
            int powerIdx = saveData[slot + 86];
            nextLevel = powerIdx;
        }

        if (modeB == 0)
        {
            pickedItems = new int[5];
            // Byte 327 picks the mode 0 item set: 0 uses the preset list, 1-4 use that column of
            // cellTable, and anything higher draws randomly.
            switch (saveData[327])
            {
                case 0:
                    // Initial level: use preset items
                    for (int i = 0; i < 5; ++i)
                    {
                        pickedItems[i] = cellValues2[i];
                        // Store in save data
                        saveData[i + 312] = (byte) pickedItems[i];
                    }
                    break;

                default:
                    if (saveData[327] < 5)
                    {
                        for (int i = 0; i < 5; ++i)
                        {
                            pickedItems[i] = cellTable[i][saveData[327]];
                            // Store in save data
                            saveData[i + 312] = (byte) pickedItems[i];
                        }
                    }
                    else
                    {
                        for (int i = 0; i < 5; ++i)
                        {
                            // Randomly pick one item from each of 5 tiers
                            int rng = ScaleUtil.randomInt(0, 4);
                            // menuTable rows 0-4 hold (key, item) pairs, so doubling and adding
                            // one selects an item entry. For example, draw 2 reads index 5.
                            rng <<= 1;
                            pickedItems[i] = menuTable[i][rng + 1];
                            // Store in save data
                            saveData[i + 312] = (byte) pickedItems[i];
                        }
                    }
                    break;
            }
            // -1 means nothing is excluded from the next random draw in modes 1 and 2.
            focusIndex = -1;
        }
        else
        {
            int type;
            if (modeB == 1)
            {
                type = 5;
            }
            else
            {
                type = 6;
            }
            pickedItems = new int[3];
            int[] chosen = new int[5];

            // Bytes 328 and 329 track modes 1 and 2 separately. Values 0 and 1 give fixed sets,
            // and only the third pick of the second set is random.
            if (type == 5 && saveData[328] < 2)
            {
                if (saveData[328] == 0)
                {
                    // Initial: use preset drop items
                    pickedItems[0] = cellTable[5][0];
                    pickedItems[1] = cellTable[5][1];
                    pickedItems[2] = cellTable[5][2];
                }
                else
                {
                    pickedItems[0] = cellTable[5][3];
                    pickedItems[1] = cellTable[5][4];
                    pickedItems[2] = cellTable[5][ScaleUtil.randomInt(0, 2)];
                }

                // The picks always go to saveData 312-316 in mode 0 and 312-314 otherwise.
                for (int i = 0; i < 3; ++i)
                {
                    saveData[i + 312] = (byte) pickedItems[i];
                }
            }
            else if (type == 6 && saveData[329] < 2)
            {
                if (saveData[329] == 0)
                {
                    // Initial: use preset drop items
                    pickedItems[0] = cellTable[6][0];
                    pickedItems[1] = cellTable[6][1];
                    pickedItems[2] = cellTable[6][2];
                }
                else
                {
                    pickedItems[0] = cellTable[6][3];
                    pickedItems[1] = cellTable[6][4];
                    pickedItems[2] = cellTable[6][ScaleUtil.randomInt(0, 2)];
                }

                for (int i = 0; i < 3; ++i)
                {
                    saveData[i + 312] = (byte) pickedItems[i];
                }
            }
            else
            {
                // At most one of the five slots is excluded, leaving at least four candidates for
                // the three distinct draws.
                if (focusIndex >= 0)
                {
                    for (int i = 0; i < 5; ++i)
                    {
                        if (focusIndex == cellTable[type][i])
                        {
                            chosen[i] = 1;
                            break;
                        }
                    }
                }
                for (int i = 0; i < 3; ++i)
                {
                    int idx;
                    do
                    {
                        idx = ScaleUtil.randomInt(0, 4);
                    }
                    while (chosen[idx] == 1);

                    chosen[idx] = 1;
                    // Rows 5 and 6 hold (key, item, group) triples, so idx * 3 + 1 is the item of
                    // triple idx.
                    pickedItems[i] = menuTable[type][idx * 3 + 1];
                    saveData[i + 312] = (byte) pickedItems[i];
                }
            }
            // Remember the last pick so the next random draw skips it
            focusIndex = saveData[314];
        }
        answerSlot = 0;
    }

    private static void advanceStage()
    {
        if (modeB == 0)
        {
            // itemSlot starts at -1 and is incremented before use, giving five stages (0-4) in
            // mode 0 and three (0-2) otherwise.
            if (itemSlot < 4)
            {
                itemSlot++;
                currentLevel = pickedItems[itemSlot];
                selectItemGroup(currentLevel);
                busy = false;
                nextState = colorIndex3;
                requestState(61);
            }
            else
            {
                if (!isLocked())
                {
                    pausePlayback();
                    saveProgress(true);
                }
                // buttonPressed has one entry per modeB value 0-2 and marks that mode as
                // completed.
                buttonPressed[modeB] = true;
                requestState(44);
            }
        }
        else
        {
            if (itemSlot < 2)
            {
                itemSlot++;
                currentLevel = pickedItems[itemSlot];
                selectItemGroup(currentLevel);
                busy = false;
                cursorFrame = 4;
                requestState(0);
            }
            else
            {
                buttonPressed[modeB] = true;
                requestState(45);
            }
        }

        // Set null for free mem
        sprites[40] = null;
    }

    private static void resetHudLevel()
    {
        highlightColor = 0;
    }

    private static void computeHudLevel()
    {
        highlightColor = colorIndex3;
        // The two flags never hold together, so they map the modes to groups 5 and 6 without
        // conflict. drawLevelBanner repeats this test.
        boolean flagA = gameMode2 == 2 || (gameMode2 == 1 && modeB == 1);
        boolean flagB = gameMode2 == 3 || (gameMode2 == 1 && modeB == 2);
        if (flagA)
        {
            highlightColor = 5;
        }
        if (flagB)
        {
            highlightColor = 6;
        }
    }

    /**
     * A key with no match in any group leaves colorIndex3 unchanged.
     */
    private static void selectItemGroup(int itemIndex)
    {
        // itemKeys holds two ints per item, with the key first.
        int key = itemKeys[itemIndex << 1];

        // Groups 0-4 hold pairs whose first entry is the item key
        for (int type = 0; type < 5; ++type)
        {
            int count = menuTable[type].length / 2;
            for (int i = 0; i < count; ++i)
            {
                if (key == menuTable[type][i << 1])
                {
                    colorIndex3 = type;
                    return;
                }
            }
        }

        // Groups 5-6 hold triples; the third entry is the group to use
        for (int type = 5; type < 7; ++type)
        {
            int count = menuTable[type].length / 3;
            for (int i = 0; i < count; ++i)
            {
                if (key == menuTable[type][i * 3])
                {
                    colorIndex3 = menuTable[type][i * 3 + 2];
                    return;
                }
            }
        }
    }

    private static void startStage2()
    {
        hintCode = -1;
        computeHudLevel();
        result = 0;

        // Compute starting level index
        if (gameMode2 == 1)
        {
            if (modeB == 0)
            {
                // This starts five levels below the player's rank, clamped to 0-89. For example,
                // rank 3 gives 0 and rank 40 gives 35.
                level = playerRank - 5;
                if (level < 0)
                {
                    level = 0;
                }
                if (level > 89)
                {
                    level = 89;
                }
                levelCount = level;
            }
            else if (modeB == 1)
            {
                levelCount = 0;
                level = 0;
            }
            else
            {
                levelCount = 0;
                level = 0;
            }
        }
        else
        {
            levelCount = columnOffsets[answerSlot];
            level = levelCount;
        }

        // When locked, always start from the beginning
        if (isLocked() && gameMode2 == 1)
        {
            level = 0;
        }
        baseX2 = level;
        // This is the last level of the current column. For example, offsets {0, 30} with slot 0
        // give levels 0-29.
        levelIndex = columnOffsets[answerSlot + 1] - 1;
        // Reset per-stage state
        bestSerie = 0;
        lives = 0;
        fastCount = 0;
        normalCount = 0;
        blinkTimer = 0;
        comboCount = 0;
        questionIndex = 0;
        gameOver = false;
        active = false;
        gameLost = false;
        needsReload = false;
        carLaunched = false;
        dayScrollOffset = 15;

        // Every listed mode uses the same limits. Any other gameMode2 keeps the previous timeLeft
        // and goalCount.
        switch (gameMode2)
        {
            case 0:
            case 2:
            case 3:
                timeLeft = 50000L;
                goalCount = 50;
                break;

            case 1:
                timeLeft = 50000L;
                goalCount = 50;
                break;
        }
        finished2 = false;
        bonusTime = 0;
        bestScore = 0;
        colStart = 0;
        colEnd = 0;
        accuracy = 0;
        finishFlag = 0;
        busy = true;

        // Reset and discard the current hudList
        if (hudList != null)
        {
            hudList.reset();
            HudList list = hudList;
            list.items.removeAllElements();
            list.labels.removeAllElements();
            list.items = null;
            list.labels = null;
            hudList = null;
        }
    }

    private static void drawLevelBanner()
    {
        if (currentLevel != 5 && currentLevel != 13)
        {
            int frame = colorIndex3;

            boolean flagA = gameMode2 == 2 || (gameMode2 == 1 && modeB == 1);
            boolean flagB = gameMode2 == 3 || (gameMode2 == 1 && modeB == 2);
            if (flagA)
            {
                frame = 5;
            }
            if (flagB)
            {
                frame = 6;
            }

            sprites[40].setFrame(frame);
            drawLayer(40, 0, 180, 320);
        }
        else
        {
            sprites[40].setFrame(6);
            drawLayer(40, 0, 180, 320);
        }
    }

    private static void prepareMusic(int track)
    {
        try
        {
            if (musicPlayer == null)
            {
                return;
            }

            if (musicPlayer.getState() == Player.UNREALIZED)
            {
                musicPlayer.realize();
                while (musicPlayer.getState() != musicPlayer.REALIZED)
                {
                    Thread.yield();
                }
            }

            if (musicPlayer.getState() == musicPlayer.REALIZED)
            {
                musicPlayer.prefetch();
                while (musicPlayer.getState() != musicPlayer.PREFETCHED)
                {
                    Thread.yield();
                }
            }

            // Volume is set to 100 only for the track countDown() returns. An exception leaves the
            // player in whatever state it reached.
            if (track == countDown())
            {
                volumeControl = (VolumeControl) ((Controllable) musicPlayer).getControl("VolumeControl");
                if (volumeControl != null)
                {
                    volumeControl.setLevel(100);
                }
            }
        }
        catch (Exception e)
        {
        }
    }

    private static boolean isMusicPlaying()
    {
        if (musicPlayer == null)
        {
            return false;
        }

        if (musicPlayer.getState() == Player.STARTED)
        {
            return true;
        }
        return false;
    }

    public static void playSoundIfEnabled(int sound)
    {
        // This gate follows isScrolling, while playMusicCue and playLoop follow isWaiting.
        if (!isScrolling)
        {
            return ;
        }
        playSound(sound);
    }

    private static void playMusicCue(int cue, int track)
    {
        // The track argument is not used, and only the cue is played.
        if (!isWaiting)
        {
            return ;
        }
        playSound(cue);
    }

    private static void playLoop(int sound)
    {
        if (!isWaiting)
        {
            return ;
        }
        if (sound >= 0)
        {
            playSound(sound);
        }
    }

    private static void playSound(int soundIndex)
    {
        // On screen 22 sounds 31 and 32 are ignored. On other screens a sound never interrupts
        // playing music unless the current sound is 23.
        if (screenId == 22)
        {
            if (soundIndex == 32 || soundIndex == 31)
            {
                return;
            }
        }
        boolean musicPlaying = isMusicPlaying();
        if (screenId != 22 && currentSound != 23 && musicPlaying)
        {
            return;
        }
        if (soundData[soundIndex] == null)
        {
            return;
        }

        // A new player is built only when the sound changes or no player exists. Repeating the
        // current sound restarts the same player.
        if (soundIndex != currentSound || musicPlayer == null)
        {
            try
            {
                if (musicPlayer != null)
                {
                    musicPlayer.close();
                    musicPlayer = null;
                }

                ByteArrayInputStream stream = new ByteArrayInputStream(soundData[soundIndex]);
                musicPlayer = Manager.createPlayer(stream, soundTypes[soundIndex]);
                prepareMusic(soundIndex);
                // The stream is closed only after prefetch, by which point the player has read the
                // data.
                stream.close();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        // currentSound is updated even if creating the player failed, so a repeat of the same
        // index builds a new player.
        currentSound = soundIndex;

        if (musicPlayer == null)
        {
            return;
        }

        try
        {
            // Sounds 31 and 32 loop without end, and every other sound plays once.
            if (soundIndex == 32 || soundIndex == 31)
            {
                musicPlayer.setLoopCount(-1);
            }
            else
            {
                musicPlayer.setLoopCount(1);
            }
            musicPlayer.start();
            Thread.sleep(50);
        }
        catch (Exception e)
        {
        }
    }

    private static void stopMusic()
    {
        stopPlayer(1);
    }

    private static void stopPlayer(int flag)
    {
        // A negative flag leaves the player running.
        if (flag < 0)
        {
            return;
        }

        try
        {
            if (musicPlayer == null)
            {
                return;
            }

            // The player is taken down one state at a time, STARTED to PREFETCHED to REALIZED,
            // before close. It is always null afterwards unless an exception interrupts the
            // sequence.
            if (musicPlayer.getState() == Player.STARTED)
            {
                musicPlayer.stop();
                while (musicPlayer.getState() != musicPlayer.PREFETCHED)
                {
                    Thread.yield();
                }
            }

            if (musicPlayer.getState() == musicPlayer.PREFETCHED)
            {
                musicPlayer.deallocate();
                while (musicPlayer.getState() != musicPlayer.REALIZED)
                {
                    Thread.yield();
                }
            }

            musicPlayer.close();
            musicPlayer = null;
        }
        catch (Exception e)
        {
        }
    }

    public final void playerUpdate(Player player, String event, Object eventData)
    {
        if (event == "endOfMedia")
        {
        }
        else if (event.equals("error"))
        {
        }
    }

    private static void clearTimers()
    {
        // channelMuted must be at least as long as animTimes2.
        for (int i = 0; i < animTimes2.length; ++i)
        {
            animTimes2[i] = 0L;
            channelMuted[i] = false;
        }
    }

    /**
     * Only channels started through startTimer count down, and each one stops at zero.
     */
    private static void tickTimers()
    {
        for (int i = 0; i < animTimes2.length; ++i)
        {
            if (channelMuted[i])
            {
                animTimes2[i] -= frameDelta;
                if (animTimes2[i] < 0L)
                {
                    animTimes2[i] = 0L;
                }
            }
        }
    }

    private static void startTimer(int index, int duration)
    {
        channelMuted[index] = true;
        animTimes2[index] = duration;
    }

    /**
     * An index never started reads 0 and so counts as expired.
     */
    private static boolean isTimerExpired(int index)
    {
        if (animTimes2[index] > 0L)
        {
            return false;
        }
        return true;
    }

    public static int currentStateCount()
    {
        return arrowFrames[timeIndex];
    }

    private static void resetStateCount()
    {
        arrowFrames[timeIndex] = 0;
    }

    private static void requestState(int state)
    {
        counterA = 1;
        lastScreen = state;
        needsLayout2 = true;
    }

    public static void queueState(int state)
    {
        counterA = 2;
        lastScreen = state;
        needsLayout2 = true;
    }

    private static void requestPop()
    {
        counterA = 3;
        needsLayout2 = true;
    }

    /**
     * Unlike requestState and queueState, these two requests leave needsLayout2 unset.
     */
    private static void requestReplace(int state)
    {
        counterA = 4;
        lastScreen = state;
    }

    private static void requestList(int[] list)
    {
        counterA = 5;
        pendingList = list;
    }

    /**
     * Requests are deferred to this point, and only the last request made since the previous call
     * is applied. refreshPieces runs before any stack change.
     */
    private static void applyPendingAction()
    {
        if (counterA != 0)
        {
            refreshPieces();
        }
        switch (counterA)
        {
            case 1:
                replaceState(lastScreen);
                break;

            case 2:
                pushStateId(lastScreen);
                break;

            case 3:
                popStateId();
                break;

            case 4:
                unwindTo(lastScreen);
                break;

            case 5:
                // pendingList must hold at least one state. The stack unwinds to the first entry
                // and the remaining entries are pushed on top of it in order.
                unwindTo(pendingList[0]);
                if (pendingList.length > 0)
                {
                    for (int i = 1; i < pendingList.length; ++i)
                    {
                        pushStateId(pendingList[i]);
                    }
                }
                break;
        }
        counterA = 0;
        lastStackDepth = timeIndex;
    }

    /**
     * Entering a screen always resets its per-level counter and stamps lastPressMillis.
     */
    private static void replaceState(int state)
    {
        screenId = state;
        stateStack[timeIndex] = screenId;
        arrowFrames[timeIndex] = 0;
        refreshState();
        lastPressMillis = System.currentTimeMillis();
    }

    private static void pushStateId(int state)
    {
        screenId = state;
        timeIndex++;
        stateStack[timeIndex] = screenId;
        arrowFrames[timeIndex] = 0;
        refreshState();
        lastPressMillis = System.currentTimeMillis();
    }

    /**
     * A pop does not call refreshState and keeps the lower level's arrowFrames count, so that
     * screen resumes where it stopped.
     */
    private static void popStateId()
    {
        timeIndex--;
        screenId = stateStack[timeIndex];
        needsLayout2 = true;
    }

    /**
     * leaveState runs for every level, including the bottom one. The bottom slot is then replaced
     * with the new state.
     */
    private static void unwindTo(int state)
    {
        while (timeIndex >= 0)
        {
            leaveState();
            if (timeIndex == 0)
            {
                break;
            }
            popStateId();
        }
        replaceState(state);
    }

    /**
     * This temporarily steps one level down to paint the screen underneath, then restores the top.
     * It needs at least two levels on the stack.
     */
    private static int peekStateId()
    {
        timeIndex--;
        int state = screenId = stateStack[timeIndex];
        paintScene2();
        timeIndex++;
        screenId = stateStack[timeIndex];
        return state;
    }

    /**
     * glyphMap must be sorted ascending by column 1. Column 0 holds the glyph index, and a code
     * that is not found maps to glyph 0.
     */
    private static int lookupGlyph(int code)
    {
        int low = 0;
        int high = glyphMap.length - 1;
        while (low <= high)
        {
            // ( low + high ) / 2 ==> ( low + high ) >> 1
            int mid = low + high >> 1;
            if (glyphMap[mid][1] == code)
            {
                return glyphMap[mid][0];
            }
            if (glyphMap[mid][1] < code)
            {
                low = mid + 1;
            }
            else
            {
                high = mid - 1;
            }
        }
        return 0;
    }

    /**
     * Only the first occurrence is replaced. For example, ("a%b%", "%", "x") gives "axb%".
     */
    public static String replaceSubstring(String text, String target, String replacement)
    {
        int indexOf;
        if ((indexOf = text.indexOf(target)) < 0)
        {
            return text;
        }
        String before = text.substring(0, indexOf);
        int end = indexOf + target.length();
        String after = "";
        if (end < text.length())
        {
            after = text.substring(indexOf + target.length(), text.length());
        }
        return new StringBuffer().append(before).append(replacement).append(after).toString();
    }

    private static String localizeText(String text)
    {
        String text2 = replaceSubstring(text, markerStrings[0], bannerText);
        int index = -1;
        int value = Integer.MAX_VALUE;
        // This finds the position of the smallest bonusQueue entry, keeping the first on ties. An
        // empty queue leaves index at -1, so strings[62] is used.
        for (int k = 0; k < bonusQueue.length; k++)
        {
            if (value > bonusQueue[k])
            {
                value = bonusQueue[k];
                index = k;
            }
        }
        // Bytes 401 and 402 of saveData index strings directly.
        byte data = saveData[401];
        byte data2 = saveData[402];
        return replaceSubstring(replaceSubstring(replaceSubstring(text2, markerStrings[1], strings[index + 63]), markerStrings[2], strings[data + 0]), markerStrings[3], strings[data2 + 0]);
    }

    public static int measureTextWidth(String text, int x, int y, int align, int width)
    {
        // The wrap width is fixed at 1000 and the width argument is not read. The result is the
        // line count.
        return layoutText(text, x, y, align, 1000);
    }

    private static int measureMaxWidth(String text, int align)
    {
        // With centered false, layoutText only measures and draws nothing. The flag is set back to
        // true afterwards, not to its earlier value.
        centered = false;
        layoutText(text, 0, 0, align, Integer.MAX_VALUE);
        centered = true;
        return textWidth2;
    }

    private static int measureTextAdvance(String text, int align, int max)
    {
        centered = false;
        layoutText(text, 0, 0, align, max);
        centered = true;
        return lineGap;
    }

    private static int layoutText(String text, int x, int y, int align, int maxWidth)
    {
        // On null input textWidth2 and lineGap keep the values from the previous call.
        if (text == null)
        {
            return 0;
        }

        int length = text.length();
        int lineStart = 0;
        int pos = 0;
        int maxLineWidth = 0;
        // The align word packs three fields: bits 12-15 select the font, bits 4-7 the horizontal
        // alignment and bits 0-3 the starting frame. For example, 0x1023 gives font 1, right
        // alignment (32) and frame 3.
        int fontIndex = align & 0xF000;
        int frame = align & 0xF;
        int lineHeight = charWidths[fontIndex >> 12];
        lineGap = 0;

        // A factor of 4096 means no scaling. Any other value sends each line through the
        // resampling path below.
        boolean scaled = !(bufferSize2 == 4096);
        int hAlign = align & 0xF0;
        int spriteIndex = comboScores[fontIndex >> 12];
        int lineCount = 0;
        int lineNo = 0;

        while (lineStart < length)
        {
            int lineWidth = 0;
            // last possible line break
            int lastBreak = pos + 1;
            int breakWidth = 0;

            while (pos < length)
            {
                char ch;
                // '^' forces a new line. '|' plus one character switches the frame and takes no
                // width. '$' also ends the line.
                if ((ch = text.charAt(pos)) == '^')
                {
                    pos++;
                    break;
                }
                else if (ch == '|')
                {
                    pos += 2;
                    continue;
                }
                else if (ch == '$')
                {
                    pos++;
                    break;
                }

                if (ch >= '!' && ch <= 'z')
                {
                    lineWidth += sprites[spriteIndex].advance(ch - '!') + sprites[spriteIndex].frameData[(sprites[spriteIndex].frameIndex[ch - '!'] << 2) + 1];
                }
                else if (ch >= '\u00a1' && ch <= '\u042f')
                {
                    lineWidth += sprites[spriteIndex].advance(lookupGlyph(ch));
                }
                else if (ch == '{')
                {
                    lineWidth += sprites[spriteIndex].advance(97);
                }
                else
                {
                    lineWidth += ((lineWidth == 0) ? 0 : 10);
                }

                lineWidth += ((ch == ' ') ? 0 : hitScores[fontIndex >> 12]);

                // A character still fits if only its trailing spacing, or a space's 10-unit gap,
                // runs past maxWidth. Trailing gaps therefore never force a wrap on their own.
                if (lineWidth <= maxWidth || (ch != ' ' && lineWidth - hitScores[fontIndex >> 12] <= maxWidth) || (ch == ' ' && lineWidth - 10 <= maxWidth))
                {
                    if (ch == ' ')
                    {
                        // break delim
                        char next = '\0';
                        if (pos + 1 < length)
                        {
                            next = text.charAt(pos + 1);
                        }
                        // A space followed by '!' or ':' is not a break point, so that punctuation
                        // never starts a new line.
                        if (next != '!' && next != ':')
                        {
                            lastBreak = pos;
                            // The space's own 10 units are excluded, so a line broken here is
                            // measured without its trailing gap.
                            breakWidth = lineWidth - 10;
                        }
                    }
                    else if (ch == '.')
                    {
                        lastBreak = pos;
                        breakWidth = lineWidth;
                    }
                    else if (ch == '!')
                    {
                        lastBreak = pos;
                        breakWidth = lineWidth;
                    }
                    else if (ch == ':')
                    {
                        lastBreak = pos;
                        breakWidth = lineWidth;
                    }
                    pos++;
                    continue;
                }

                if (pos > 0)
                {
                    pos++;
                }

                // Without any break point the overflowing character is kept on this line, so a
                // single long word can exceed maxWidth.
                if (breakWidth > 0)
                {
                    lineWidth = breakWidth;
                    // Restarting just after the break keeps '.', '!' and ':' on the current line
                    // and lets a breaking space end it.
                    pos = lastBreak + 1;
                }
                break;
            }

            // The widest line is recorded before any scaling, so textWidth2 is always an unscaled
            // width.
            if (maxLineWidth < lineWidth)
            {
                maxLineWidth = lineWidth;
            }

            if (scaled)
            {
                dirty = true;
                cursorZ = lineWidth;
                lineWidth = ScaleUtil.scale(lineWidth * bufferSize2);
                // The scaled line is first rendered into levelRows, so all 14040 entries are
                // cleared for every scaled line.
                for (int i = 0; i < 14040; ++i)
                {
                    levelRows[i] = 0;
                }
            }

            int cursor;
            if (centered)
            {
                if (hAlign == 32)  // right
                {
                    cursor = x - lineWidth;
                }
                else if (hAlign == 16)  // centre
                {
                    // For example, x = 160 with a 100-wide line starts drawing at 110.
                    cursor = x - lineWidth / 2;
                }
                else
                {
                    cursor = x;
                }

                int lineOrigin = cursor;
                textY = y;

                for (int idx = lineStart; idx < pos; ++idx)
                {
                    int code = text.charAt(idx);
                    if (code == 94)  // char: ^
                    {
                        break;
                    }
                    else if (code == 124)  // char: |
                    {
                        if (!debugMode)
                        {
                            // "|A" selects frame 10, which is drawn as frame 1. Any other
                            // character after '|' is read as a digit.
                            if (text.charAt(idx + 1) == 65) // char: A
                            {
                                frame = 10;
                            }
                            else
                            {
                                frame = text.charAt(idx + 1) - 48; // '0'
                            }
                        }
                        ++idx;
                    }
                    else if (code == 36)  // char: $
                    {
                        ++idx;
                    }
                    else
                    {
                        if (code < 128)
                        {
                            if (code == 96)  // char: `
                            {
                                code = 1;
                            }
                            else if (code >= '!' && code <= 'z')
                            {
                                code -= '!';
                            }
                            else if (code == '{')
                            {
                                code = 97;
                            }
                            else
                            {
                                cursor += (idx != lineStart) ? 10 : 0;
                                continue;
                            }
                        }
                        else if (code >= '\u00a1' && code <= '\u042f')
                        {
                            code = lookupGlyph(code);
                        }
                        else
                        {
                            // An unmapped character adds a 10-unit gap, or the font spacing when
                            // it starts the line.
                            cursor += (idx != lineStart) ? 10 : hitScores[fontIndex >> 12];
                            continue;
                        }

                        // Lines more than one line height above 0 or below 640 + lineHeight are
                        // skipped for drawing, but the cursor still advances.
                        if (y < -lineHeight || y > lineHeight + 640)
                        {
                            continue;
                        }

                        if (frame == 10)
                        {
                            frame = 1;
                        }

                        // Only lines between clipStart and clipEnd are drawn. Other lines are
                        // still measured so wrapping stays the same.
                        if (lineNo >= clipStart && lineNo <= clipEnd)
                        {
                            sprites[spriteIndex].setFrame(frame);
                            cursorX = cursor - lineOrigin;
                            sprites[spriteIndex].draw(screen, code, cursor, y, 0);
                        }

                        // Codes 0-89 get the same extra frameData term the measuring pass adds, so
                        // drawn and measured widths agree.
                        if (code >= 0 && code <= 89)
                        {
                            cursor += (sprites[spriteIndex].advance(code) + hitScores[fontIndex >> 12] + sprites[spriteIndex].frameData[(sprites[spriteIndex].frameIndex[code] << 2) + 1]);
                        }
                        else
                        {
                            cursor += sprites[spriteIndex].advance(code) + hitScores[fontIndex >> 12];
                        }
                    }
                }
            }

            if (scaled)
            {
                int scaleX = ScaleUtil.ratio(4096, bufferSize2);

                int dstW = ScaleUtil.scale(cursorZ * bufferSize2);
                int dstH = ScaleUtil.scale(39 * bufferSize2);
                int[] out = offsetX;
                for (int row = 0; row < dstH; ++row)
                {
                    // Source coordinates step by 4096/bufferSize2 in 12-bit fixed point, mapping
                    // each output pixel back to its nearest source pixel.
                    int srcRow = row * scaleX >> 12;
                    for (int col = 0; col < dstW; ++col)
                    {
                        out[row * dstW + col] = levelRows[srcRow * cursorZ + (col * scaleX >> 12)];
                    }
                }

                dirty = false;
                // Resetting the factor after the first line means only that line is resampled.
                // Later lines in the same call are laid out unscaled.
                bufferSize2 = 4096;
            }

            lineStart = pos;
            y += lineHeight;
            ++lineNo;
            // lineGap ends as the total text height, e.g. 3 lines of height 20 give 60.
            lineGap += lineHeight;
            ++lineCount;
        }

        textWidth2 = maxLineWidth;
        // The sprite is returned to frame 0 so that a '|' frame switch does not carry into the
        // next draw.
        sprites[spriteIndex].setFrame(0);
        return lineCount;
    }

}
