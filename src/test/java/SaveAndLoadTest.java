import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
 * Save and load (RecordStore "BC3"): what a player does in one run (progress and unlocks, a
 * language, a profile, a best score) is there after the MIDlet starts again on the same record
 * store. Each run is a MicroEmulator of its own ("--rms file", the store kept under user.home,
 * here a fresh directory in target/) in a class loader of its own, so the second run starts from
 * nothing but the saved record.
 */
public class SaveAndLoadTest {

    @Test
    public void progressUnlocksLanguageProfileAndScoresSurviveARestart() throws Exception {
        File home = Files.createTempDirectory(new File("target").toPath(), "rms-restart").toFile();
        System.setProperty("user.home", home.getPath());

        Phone first = new Phone();
        first.toMainMenu();
        // progress and unlocks: the *#1397 code (day counter 5, every game open)
        first.type("*#1397");
        // Options > Language > the second language, back
        first.tap(95, 600);
        first.await(50, 10000);
        first.tap(95, 416);
        first.await(73, 10000);
        first.tap(200, 215);
        assertTrue(first.waitFor(() -> first.saveData()[692] == 1, 10000));
        first.tap(325, 612);
        first.await(50, 10000);
        // Options > Edit profile > Yes: name ADA (touching the letter keys), accept, the first of
        // the two choices, the date as offered (1 January 1980)
        first.tap(95, 282);
        first.await(40, 10000);
        first.tap(180, 312);
        first.await(54, 10000);
        first.tap(42, 157);
        first.tap(207, 157);
        first.tap(42, 157);
        first.key(Game.LEFT_SOFT);
        first.await(55, 10000);
        first.key(Game.FIRE);
        first.await(56, 10000);
        first.key(Game.FIRE);
        first.await(2, 10000);
        // the main menu says once that the profile is made
        for (int i = 0; i < 10 && (first.top() != 2 || first.waitFor(() -> first.top() != 2, 1200)); i++) {
            first.key('5');
            Thread.sleep(500);
        }
        // a best score: Training > Categories > Number Order > Easy, ended at once with *#363
        first.tap(95, 412);
        first.await(70, 10000);
        first.tap(325, 612);
        assertTrue(first.waitFor(() -> first.top() == 2 && first.screen() == 2, 20000));
        Thread.sleep(1000);
        first.tap(115, 280);
        for (int next : new int[] {41, 5, 4, 6}) {
            first.await(next, 10000);
            first.tap(180, 200);
        }
        assertTrue(first.waitFor(() -> first.top() == 60, 20000));
        Thread.sleep(500);
        first.tap(180, 320);
        assertTrue(first.waitFor(() -> first.top() == 19 && (Boolean) first.get("active"), 10000));
        first.type("*#363");
        assertTrue(first.waitFor(() -> first.top() == 25, 10000));
        byte[] saved = first.saveData().clone();
        assertEquals(6, saved[327]);

        Phone second = new Phone();
        // the language is known: no language menu on the way to the title
        assertTrue(second.waitFor(() -> second.screen() == 3 || second.screen() == 73, 30000));
        assertEquals(3, second.screen());
        second.toMainMenu();
        byte[] loaded = second.saveData();
        // every byte the game keeps, except the date, the reveal budget and the play time it
        // stamps on each save, and the once-a-day greeting flags
        for (int i = 0; i < 681; i++) {
            if ((i < 330 || i > 335) && i != 372 && i != 398 && i != 399) {
                assertEquals("byte " + i, saved[i], loaded[i]);
            }
        }
        // read back where the game reads them
        assertEquals(1, second.getInt("animOffset2"));
        assertEquals("ADA", second.get("bannerText"));
        assertEquals(1000, (loaded[144] & 255) << 8 | loaded[145] & 255);
        assertEquals(1, ((int[][]) second.get("itemSlots"))[1][2]);
        assertFalse(loaded[327] == 0);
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

        /** Past the title, the greetings or first-start messages, to the main menu. */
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
    }
}
