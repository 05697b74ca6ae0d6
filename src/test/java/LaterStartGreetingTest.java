import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * A later start reads the game saved by the first one. Each start is the MIDlet started as the host
 * starts it, with MicroEmulator's file record store (--rms file), which lives under user.home: the
 * first start runs in a JVM of its own (main below), the second one here, both with user.home set
 * to the same new directory under target/.
 */
public class LaterStartGreetingTest {

    private static void startWithFileRecordStore() {
        Headless.main(new String[] {"--resizableDevice", "360", "640", "--rms", "file",
                "--appclassloader", "system", "--propertiesjad", "target/GloftBRC3.jad", "GloftBRC3"});
    }

    /** Taps through the message boxes until the main menu stays on top. */
    private static List<String> tapToMainMenu() throws Exception {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < 40; i++) {
            Thread.sleep(400);
            if (Game.top() == 53) {
                String text = (String) Game.get("currentSubtitle");
                if (text != null && !texts.contains(text)) {
                    texts.add(text);
                }
                Game.tap(180, 500);
            } else if (Game.top() == 2 && !Game.waitFor(() -> Game.top() != 2, 1000)) {
                return texts;
            }
        }
        throw new AssertionError("no main menu; at " + Game.top());
    }

    /** Presses a key as many times as the shorter way round a wheel of the given size needs. */
    private static void step(int from, int to, int size) throws Exception {
        int forward = (to - from + size) % size;
        int code = forward <= size / 2 ? '6' : '4';
        for (int i = 0; i < Math.min(forward, size - forward); i++) {
            Game.key(code);
        }
    }

    /** Waits for the screen on top; the first start fails at once without it. */
    private static void await(int screen) throws Exception {
        if (!Game.waitFor(() -> Game.top() == screen, 10000)) {
            throw new AssertionError("no screen " + screen + "; at " + Game.top());
        }
    }

    /** Taps until the screen is on top (a tap that comes before the screen's touch areas is lost). */
    private static void tapUntil(int x, int y, int screen) throws Exception {
        for (int i = 0; i < 4 && Game.top() != screen; i++) {
            Thread.sleep(300);
            Game.tap(x, y);
            Game.waitFor(() -> Game.top() == screen, 3000);
        }
        await(screen);
    }

    /**
     * The first start: opens everything with the game's own code *#1397 (as if the first daily
     * test were done), gives the profile a birth date on today's day and month, and leaves through
     * the exit dialog. Exit status 0 once the MIDlet is destroyed, 1 when a step fails.
     */
    public static void main(String[] args) throws Exception {
        try {
            firstStart();
        } catch (Throwable t) {
            t.printStackTrace();
            System.exit(1);
        }
        System.exit(Game.waitFor(() -> MIDletBridge.getMIDletAccess() == null, 10000) ? 0 : 3);
    }

    private static void firstStart() throws Exception {
        startWithFileRecordStore();
        if (!Game.waitScreen(3, 40000)) {
            throw new AssertionError("no title screen");
        }
        Thread.sleep(500);
        Game.tap(180, 320);
        tapToMainMenu();
        Game.type("*#1397");
        if (((byte[]) Game.get("saveData"))[327] != 5) {
            throw new AssertionError("*#1397 not taken");
        }
        // options, edit profile, yes; name "A"; the first choice; birth date
        tapUntil(100, 604, 50);
        tapUntil(100, 280, 40);
        tapUntil(180, 312, 54);
        Thread.sleep(300);
        Game.key(Game.FIRE);
        Game.key(Game.LEFT_SOFT);
        await(55);
        Game.key(Game.FIRE);
        await(56);
        Thread.sleep(300);
        // from 1 January 1980: the month (second field), then the day
        Calendar now = Calendar.getInstance();
        int month = now.get(Calendar.MONTH) + 1;
        int day = now.get(Calendar.DAY_OF_MONTH);
        Game.key(Game.DOWN);
        step(0, month - 1, 12);
        Game.key(Game.UP);
        step(0, day - 1, new GregorianCalendar(1980, month - 1, 1).getActualMaximum(Calendar.DAY_OF_MONTH));
        int[] date = (int[]) Game.get("dateFields");
        if (date[0] != day || date[1] != month) {
            throw new AssertionError("date " + date[0] + "." + date[1]);
        }
        Game.key(Game.FIRE);
        await(2);
        tapToMainMenu();
        Game.key(Game.RIGHT_SOFT);
        await(40);
        Game.key(Game.UP);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(Game.FIRE);
    }

    @Test
    public void laterStartLoadsThenGreetsWithTheBirthdayInsteadOfTheFirstStartMessage() throws Exception {
        File home = Files.createTempDirectory(new File("target").toPath(), "later-start-home").toFile().getAbsoluteFile();
        File log = new File(home, "first-start.log");
        Process first = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Djava.awt.headless=true", "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"),
                LaterStartGreetingTest.class.getName())
                .redirectErrorStream(true).redirectOutput(log).start();
        assertTrue("first start still running", first.waitFor(120, TimeUnit.SECONDS));
        assertEquals("first start, see " + log, 0, first.exitValue());

        System.setProperty("user.home", home.getPath());
        startWithFileRecordStore();
        // the loading pass: its records load one a frame
        assertTrue(Game.waitFor(() -> GameLoop.screenId == 0 && Game.getInt("loadStage") > 10, 10000));
        assertTrue(Game.getInt("loadStage") < Game.getInt("loadCount"));
        assertTrue(Game.waitScreen(66, 20000));
        assertTrue(Game.waitScreen(3, 15000));
        Thread.sleep(500);
        Game.tap(180, 320);
        List<String> texts = tapToMainMenu();

        // the texts name the player of the saved profile, "A"
        String birthday = GameLoop.strings[437].replace("[player]", "A");
        boolean birthdayShown = false;
        for (String text : texts) {
            birthdayShown |= text.startsWith(birthday);
        }
        assertTrue(texts.toString(), birthdayShown);
        assertFalse(texts.contains(GameLoop.strings[104]));
        // on a special day its greeting comes first, and the birthday after it
        Calendar now = Calendar.getInstance();
        int[][] days = (int[][]) Game.get("dateTable");
        for (int[] special : days) {
            if (special[0] == now.get(Calendar.MONTH) && special[1] == now.get(Calendar.DAY_OF_MONTH)) {
                assertEquals(GameLoop.strings[439 + java.util.Arrays.asList(days).indexOf(special)].replace("[player]", "A"),
                        texts.get(0));
            }
        }
    }
}
