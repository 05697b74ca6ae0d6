import java.lang.reflect.Field;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: runs the MIDlet as the host runs it, in MicroEmulator's headless 360x640 device
 * with an in-memory record store, sends it key and pointer events the way the device does, and
 * reads GameLoop's state. Each test class runs in a JVM of its own (pom.xml), so each starts a
 * fresh game.
 */
final class Game {

    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;

    private static boolean started;

    static synchronized void start() {
        if (!started) {
            started = true;
            Headless.main(new String[] {"--resizableDevice", "360", "640", "--rms", "memory",
                    "--appclassloader", "system", "--propertiesjad", "target/GloftBRC3.jad", "GloftBRC3"});
        }
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    /** Waits up to the given time for the condition; true if it came. */
    static boolean waitFor(Condition condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
        return true;
    }

    /** Waits up to the given time for the screen (GameLoop's state id). */
    static boolean waitScreen(int screen, long millis) throws Exception {
        return waitFor(() -> GameLoop.screenId == screen, millis);
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Presses and releases a key, a few frames apart. */
    static void key(int code) throws Exception {
        display().keyPressed(code);
        Thread.sleep(150);
        display().keyReleased(code);
        Thread.sleep(150);
    }

    /** Touches the screen at x, y and lets go. */
    static void tap(int x, int y) throws Exception {
        display().pointerPressed(x, y);
        Thread.sleep(150);
        display().pointerReleased(x, y);
        Thread.sleep(150);
    }

    /** The state on top of GameLoop's state stack (screenId also names screens painted below it). */
    static int top() throws Exception {
        return ((int[]) get("stateStack"))[getInt("timeIndex")];
    }

    /** Starts the game and goes past the title and the first-start messages to the main menu. */
    static void toMainMenu() throws Exception {
        start();
        if (!waitScreen(3, 30000)) {
            throw new AssertionError("no title screen; at " + GameLoop.screenId);
        }
        Thread.sleep(500);
        tap(180, 320);
        for (int i = 0; i < 30; i++) {
            Thread.sleep(700);
            if (top() == 2 && !waitFor(() -> top() != 2, 1200)) {
                return;
            }
            if (top() == 53) {
                tap(180, 500);
            }
        }
        throw new AssertionError("no main menu; at " + top());
    }

    /** A static field of GameLoop, private or not. */
    static Object get(String name) throws Exception {
        Field field = GameLoop.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    static int getInt(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }
}
