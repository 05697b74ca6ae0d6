/*
 * Starts a headless MicroEmulator running the game from a URLClassLoader built from the test class
 * path, then works with that copy only through reflection. get and its typed helpers read static
 * fields of GameLoop, key, tap and type send press and release pairs to the current display, and
 * record and saveRecord read or rewrite the first record of the "BC3" store. Every class is looked
 * up by name through loader, so two Phone objects keep separate statics and separate emulator
 * state. The constructor starts the MIDlet, and the other calls then poll or drive it while it
 * runs.
 */
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: a phone of its own: MicroEmulator, the MIDlet and its GameLoop in a fresh class
 * loader, on MicroEmulator's file record store (under user.home), so that a second phone starts
 * from nothing but what the first one saved.
 */
final class Phone {
    /**
     * Every reflective lookup goes through this loader, so classes come from this phone's copy and
     * not from the test's own loader.
     */
    private final ClassLoader loader;

    Phone() throws Exception {
        List<URL> urls = new ArrayList<>();
        for (String path : System.getProperty("java.class.path").split(File.pathSeparator)) {
            urls.add(new File(path).toURI().toURL());
        }
        // The platform loader as parent keeps the application class path out of delegation, so
        // GameLoop and the emulator classes are defined anew here.
        loader = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getPlatformClassLoader());
        // The null target works because main is static; the String array is cast to Object so
        // invoke passes it as one argument and does not spread it.
        loader.loadClass("org.microemu.app.Headless").getMethod("main", String[].class).invoke(null,
                (Object) new String[] {"--resizableDevice", "360", "640", "--rms", "file",
                    "--appclassloader", "system", "--propertiesjad", "target/GloftBRC3.jad", "GloftBRC3"});
    }

    /**
     * getDeclaredField finds only fields declared in GameLoop itself, and field.get(null) reads a
     * static value, so name must be a static field there.
     */
    Object get(String name) throws Exception {
        Field field = loader.loadClass("GameLoop").getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    int getInt(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    byte[] saveData() throws Exception {
        return (byte[]) get("saveData");
    }

    int screen() throws Exception {
        return getInt("screenId");
    }

    int top() throws Exception {
        // Reads the state on top of the game's stack, the entry that stackTop indexes in
        // stateStack.
        return ((int[]) get("stateStack"))[getInt("stackTop")];
    }

    boolean waitFor(Game.Condition condition, long millis) throws Exception {
        return Game.waitFor(condition, millis);
    }

    void await(int screen, long millis) throws Exception {
        assertTrue("not at " + screen + " but " + top(), waitFor(() -> top() == screen, millis));
        // The pause after the state is reached gives its screen time to settle before the next
        // input.
        Thread.sleep(700);
    }

    private Object display() throws Exception {
        Object access = loader.loadClass("org.microemu.MIDletBridge").getMethod("getMIDletAccess").invoke(null);
        return loader.loadClass("org.microemu.MIDletAccess").getMethod("getDisplayAccess").invoke(access);
    }

    private void send(String method, int... args) throws Exception {
        Class<?>[] types = new Class<?>[args.length];
        Object[] values = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            types[i] = int.class;
            values[i] = args[i];
        }
        // Each argument is passed as a primitive int, so the lookup finds keyPressed(int) or
        // pointerPressed(int, int).
        loader.loadClass("org.microemu.DisplayAccess").getMethod(method, types).invoke(display(), values);
        Thread.sleep(150);
    }

    void key(int code) throws Exception {
        send("keyPressed", code);
        send("keyReleased", code);
    }

    void tap(int x, int y) throws Exception {
        send("pointerPressed", x, y);
        send("pointerReleased", x, y);
    }

    void type(String code) throws Exception {
        for (char c : code.toCharArray()) {
            // Each char widens to its code, so '*' and the digits are sent as their character
            // codes.
            key(c);
        }
    }

    /** Past the title, the greetings or first-start messages, to the main menu. */
    void toMainMenu() throws Exception {
        assertTrue(waitFor(() -> screen() == 3, 30000));
        Thread.sleep(500);
        tap(180, 320);
        for (int i = 0; i < 30; i++) {
            Thread.sleep(700);
            // Returns only once top has been 2 and stays 2 for the next 1200 ms, so a passing
            // visit to the menu is not taken as arrival.
            if (top() == 2 && !waitFor(() -> top() != 2, 1200)) {
                return;
            }
            // State 53 is a message that a tap near the bottom dismisses; the loop allows 30
            // rounds of about 0.7 s before failing.
            if (top() == 53) {
                tap(180, 500);
            }
        }
        throw new AssertionError("no main menu; at " + top());
    }

    private Object store() throws Exception {
        return loader.loadClass("javax.microedition.rms.RecordStore").getMethod("openRecordStore", String.class,
                boolean.class).invoke(null, "BC3", false);
    }

    /**
     * With no filter, no comparator and no updates, the enumeration's first id is taken as the
     * save record.
     */
    private int recordId(Object store) throws Exception {
        Class<?> type = loader.loadClass("javax.microedition.rms.RecordStore");
        Object records = type.getMethod("enumerateRecords", loader.loadClass("javax.microedition.rms.RecordFilter"),
                loader.loadClass("javax.microedition.rms.RecordComparator"), boolean.class)
                .invoke(store, null, null, false);
        return (Integer) loader.loadClass("javax.microedition.rms.RecordEnumeration").getMethod("nextRecordId")
                .invoke(records);
    }

    /** The saved record as this phone's record store holds it. */
    byte[] record() throws Exception {
        Class<?> type = loader.loadClass("javax.microedition.rms.RecordStore");
        Object store = store();
        byte[] data = (byte[]) type.getMethod("getRecord", int.class).invoke(store, recordId(store));
        type.getMethod("closeRecordStore").invoke(store);
        return data;
    }

    /** Writes the record back into this phone's record store. */
    void saveRecord(byte[] data) throws Exception {
        Class<?> type = loader.loadClass("javax.microedition.rms.RecordStore");
        Object store = store();
        type.getMethod("setRecord", int.class, byte[].class, int.class, int.class)
                .invoke(store, recordId(store), data, 0, data.length);
        type.getMethod("closeRecordStore").invoke(store);
    }
}
