import java.lang.reflect.Field;

import org.microemu.app.Headless;

/**
 * Test helper: runs the MIDlet as the host runs it, in MicroEmulator's headless 360x640 device
 * with an in-memory record store, and reads GameLoop's state. Each test class runs in a JVM of its
 * own (pom.xml), so each starts a fresh game.
 */
final class Game {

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

    /** A static field of GameLoop, private or not. */
    static Object get(String name) throws Exception {
        Field field = GameLoop.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }
}
