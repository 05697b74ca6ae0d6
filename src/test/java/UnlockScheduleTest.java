import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The day counter, the unlock schedule and the reveals (at most two a day), as a daily test ends.
 * The player has a saved game from three earlier daily tests (day counter 3, the second game of
 * the first two areas shown, skills 100, 100, 100, 300, 300): a first start of the MIDlet lays
 * that game in the record store "BC3" (--rms file, under a fresh user.home in target/), and a second start
 * plays today's test on it, each start in a class loader of its own. Three games are earned at
 * the end: the schedule's game for day 3 (area 2, second game) and, by skill over 250, the second
 * game of areas 3 and 4; two are shown, the third waits for another day.
 */
public class UnlockScheduleTest {

    @Test
    public void dailyTestAdvancesTheDayAndRevealsTwoOfThreeEarnedGames() throws Exception {
        File home = Files.createTempDirectory(new File("target").toPath(), "rms-unlock").toFile();
        System.setProperty("user.home", home.getPath());
        Phone first = new Phone();
        assertTrue(first.waitFor(() -> first.screen() == 3, 30000));
        first.layGame();

        Phone phone = new Phone();
        phone.toMainMenu();
        assertEquals(3, phone.saveData()[327]);
        // Daily test, the brain test row, the question of the day and its answer
        phone.tap(115, 200);
        phone.await(41, 10000);
        phone.tap(180, 200);
        phone.await(57, 10000);
        for (int i = 0; i < 10 && phone.top() == 57; i++) {
            phone.key(Game.FIRE);
            Thread.sleep(800);
        }
        // the day's five games (column 3 of the schedule), each ended at once with *#363
        int[] games = {20, 8, 9, 12, 6};
        for (int game : games) {
            phone.await(61, 20000);
            phone.tap(180, 500);
            assertTrue(phone.waitFor(() -> phone.top() == 60, 20000));
            assertEquals(game, phone.getInt("currentLevel"));
            Thread.sleep(700);
            phone.tap(180, 320);
            assertTrue("game " + game + " at " + phone.top(), phone.waitFor(() -> phone.top() != 60
                    && phone.top() != 10 && (Boolean) phone.get("active"), 10000));
            phone.type("*#363");
            phone.await(12, 10000);
            // time up: the screen takes a confirm once it has been up for 3.8 s
            Thread.sleep(3000);
            for (int i = 0; i < 20 && phone.top() == 12; i++) {
                phone.key(Game.FIRE);
                Thread.sleep(500);
            }
        }
        // the results, the tip, the answer of the question, then the unlock notice
        for (int i = 0; i < 60 && phone.top() != 59 && phone.top() != 67; i++) {
            if (phone.top() != 0) {
                phone.key(Game.FIRE);
            }
            Thread.sleep(700);
        }
        assertEquals(59, phone.top());

        byte[] save = phone.saveData();
        assertEquals(4, save[327]);
        assertEquals(2, save[336 + 11]);
        assertEquals(2, save[336 + 16]);
        assertEquals(1, save[336 + 21]);
        assertEquals(0, save[372]);
        assertEquals(2, phone.getInt("pendingCount"));
        assertArrayEquals(new int[] {28, 15}, (int[]) phone.get("pendingCells"));
        byte[] record = phone.record();
        for (int i : new int[] {327, 336 + 11, 336 + 16, 336 + 21, 372}) {
            assertEquals("byte " + i, save[i], record[i]);
        }
    }

    /** A phone of its own: MicroEmulator, the MIDlet and its GameLoop in a fresh class loader. */
    private static final class Phone {
        private final ClassLoader loader;

        Phone() throws Exception {
            List<URL> urls = new ArrayList<>();
            for (String path : System.getProperty("java.class.path").split(File.pathSeparator)) {
                urls.add(new File(path).toURI().toURL());
            }
            loader = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getPlatformClassLoader());
            loader.loadClass("org.microemu.app.Headless").getMethod("main", String[].class).invoke(null,
                    (Object) new String[] {"--resizableDevice", "360", "640", "--rms", "file",
                        "--appclassloader", "system", "--propertiesjad", "target/GloftBRC3.jad", "GloftBRC3"});
        }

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
            return ((int[]) get("stateStack"))[getInt("timeIndex")];
        }

        boolean waitFor(Game.Condition condition, long millis) throws Exception {
            return Game.waitFor(condition, millis);
        }

        void await(int screen, long millis) throws Exception {
            assertTrue("not at " + screen + " but " + top(), waitFor(() -> top() == screen, millis));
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
                key(c);
            }
        }

        /** Past the title and the greetings to the main menu. */
        void toMainMenu() throws Exception {
            assertTrue(waitFor(() -> screen() == 3, 30000));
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

        private Object store() throws Exception {
            return loader.loadClass("javax.microedition.rms.RecordStore").getMethod("openRecordStore", String.class,
                    boolean.class).invoke(null, "BC3", false);
        }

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

        /**
         * Turns the record this phone's game saved at its start (today's date, a fresh game) into
         * the game of a player after three daily tests.
         */
        void layGame() throws Exception {
            Class<?> type = loader.loadClass("javax.microedition.rms.RecordStore");
            Object store = store();
            int id = recordId(store);
            byte[] data = (byte[]) type.getMethod("getRecord", int.class).invoke(store, id);
            data[327] = 3;
            data[336 + 1] = 2;
            data[336 + 6] = 2;
            data[372] = 2;
            data[83] = 3;
            int[] skills = {100, 100, 100, 300, 300};
            for (int test = 0; test < 3; test++) {
                for (int area = 0; area < 5; area++) {
                    data[3 + test * 10 + area * 2] = (byte) (skills[area] >> 8);
                    data[3 + test * 10 + area * 2 + 1] = (byte) skills[area];
                }
            }
            type.getMethod("setRecord", int.class, byte[].class, int.class, int.class)
                    .invoke(store, id, data, 0, data.length);
            type.getMethod("closeRecordStore").invoke(store);
        }
    }
}
