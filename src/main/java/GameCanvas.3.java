import java.io.InputStream;
import java.util.Calendar;
import java.util.TimeZone;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    private static long lastTick;
    public static GloftBRC3 engine;
    private static long frameStartTime;
    public static long frameDelta;
    private static long animTime;
    private static boolean finished;
    private static Image logoImage;
    private static String statusText = "";
    private static int[] workArray;
    public static int result;
    private static int cursorFrame;
    public static int selectedIndex;
    private static int auxCounter;
    public static int selectedIndex2;
    private static int auxIndex;
    private static int[] pieceData;
    private static int pendingValue;
    private static int dateCode;
    private static int resumeFlag;
    private static long checksum;
    private static long playStartMillis;
    private static int startYear;
    private static int startMonth;
    private static int startDay;
    private static boolean blinkVisible;
    private static boolean canvasReady;
    public static int[] pixelBuffer;
    public static Sprite[] sprites;
    private static Object[] resources;
    private static byte[] levelBytes;
    private static byte[] conditionExpr;
    private static int[] flagBits;
    private static boolean[] flags;
    private static boolean carLaunched;
    private static long lastPressMillis;
    private static byte[][] soundData;
    private static String[] soundTypes;
    private static int[] soundLengths;
    public static int screenId;
    private static int counterA;
    public static int cursorZ;
    private static byte[] saveData;
    private static int cameraOffset;
    private static GameEvent pendingEvent;

    GameCanvas(){
        (logoImage = Image.createImage(360, 640)).getGraphics();
        setFullScreenMode(true);
    }

    public static void resetScreen2() {
        // Records the hide moment; showNotify turns it into a duration and then clears it.
        lastTick = System.currentTimeMillis();
        if(GameCanvas.screenId == 40){
            resumeFlag = 1;
        }
        stopPlayer(GameCanvas.countDown());
        // Hiding after the car has launched on a special level queues state 13.
        if(GameCanvas.isSpecialLevel() && carLaunched){
            queueState(13);
        }
    }

    @Override
    public final void hideNotify(){
        resetScreen2();
    }

    @Override
    public final void showNotify(){
        // lastTick holds the moment the canvas was hidden; turn it into the paused duration
        lastTick = System.currentTimeMillis() - lastTick;
        lastPressMillis += lastTick;
        frameStartTime = System.currentTimeMillis();
        // Zeroing frameDelta stops the paused time from reaching animTime on the first frame after
        // resuming.
        frameDelta = 0L;
        lastTick = 0L;
        if(GameCanvas.screenId == 3 || GameCanvas.screenId == 2){
            playMusicCue(4, 1);
        }
        if(GameCanvas.screenId == 60){
            GameCanvas.playLoop(GameCanvas.countDown());
        }
        refreshPieces();
        blinkVisible = true;
        pendingEvent = null;
    }

    @Override
    public final void run(){
        // One int per pixel of the 360 × 640 logo image: 360 × 640 = 230400.
        pixelBuffer = new int[230400];
        sprites = new Sprite[89];
        resources = new Object[29];
        soundData = new byte[41][];
        soundTypes = new String[41];
        soundLengths = new int[41];
        flagBits = new int[4];
        flags = new boolean[67];

        try{
            // Each resource is read only while its array is still null. Any exception abandons
            // both loads without a message, and startup goes on.
            if(levelBytes == null){
                InputStream resourceStream = "/ResInfo.bin".getClass().getResourceAsStream("/ResInfo.bin");
                levelBytes = new byte[1602];
                resourceStream.read(levelBytes);
                resourceStream.close();
            }
            if(conditionExpr == null){
                InputStream resourceStream = "/ConditionExpr.bin".getClass().getResourceAsStream("/ConditionExpr.bin");
                conditionExpr = new byte[464];
                resourceStream.read(conditionExpr);
                resourceStream.close();
            }
        } catch (Exception e){
        }

        saveProgress(false);
        if(startYear == 0){
            Calendar calendar;
            // Calendar fields 1, 2 and 5 are YEAR, MONTH (0-based) and DAY_OF_MONTH. They are
            // captured only while startYear is still 0.
            startYear = (calendar = Calendar.getInstance(TimeZone.getDefault())).get(1);
            startMonth = calendar.get(2);
            startDay = calendar.get(5);
        }

        checkDateStatus();
        checksum = ScaleUtil.computeChecksum(saveData, 681);
        playStartMillis = System.currentTimeMillis();
        loadNameFromSave();

        try{
            loadResource(138);
            loadResource(2);
        } catch (Exception e){
        }

        cursorFrame = 1;
        requestState(0);
        applyPendingAction();
        // The loop runs until canvasReady is cleared, then the MIDlet is torn down.
        canvasReady = true;

        // main loop, paced to at least 50 ms per frame
        while(canvasReady){
            try{
                frameStartTime = System.currentTimeMillis();
                this.repaint();
                this.serviceRepaints();
                // Yields even when a frame is already slower than 50 ms.
                Thread.sleep(1L);
                // A frame that finishes in under 50 ms sleeps the rest and counts as exactly 50
                // ms. For example, a 20 ms frame sleeps 30 ms, so frameDelta is 50. Slower frames
                // keep their measured time.
                if((frameDelta = System.currentTimeMillis() - frameStartTime) < 50L){
                    Thread.sleep(Math.min(50L, 50L - frameDelta));
                    frameDelta = 50L;
                }
            } catch (Exception e){
            }

            // animTime stays within 0..1000 ms; it resets to 0 once it exceeds a second.
            if((animTime += frameDelta) > 1000L){
                animTime = 0L;
            }
        }

        Display.getDisplay(engine).setCurrent(null);
        engine.destroyApp(true);
        ((MIDlet) engine).notifyDestroyed();
        engine = null;
    }

    private static void markReady(){
        finished = true;
    }

    private static boolean isSpecialScreen(){
        switch(screenId){
            case 25:
            case 44:
            case 45:
            case 47:
            case 48:
            case 49:
            case 52:
            case 54:
            case 55:
            case 56:
            case 57:
            case 58:
            case 59:
            case 69:
            case 71:
                return true;
            default:
                return false;
        }
    }

    private static boolean canContinue(){
        return isSpecialScreen() && cameraOffset > -300 && counterA != 0;
    }
}
