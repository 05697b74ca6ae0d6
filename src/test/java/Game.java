import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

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

    /** Presses the keys of a code, one after another. */
    static void type(String code) throws Exception {
        for (char c : code.toCharArray()) {
            key(c);
        }
    }

    /** Presses fire about every half second until the condition holds. */
    static boolean fireUntil(Condition condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            key(FIRE);
            Thread.sleep(200);
        }
        return true;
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
        return ((int[]) get("stateStack"))[getInt("stackTop")];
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

    /**
     * Waits for the state to be on top for 400 ms in a row (paint steps down the stack for a
     * moment while a screen opens or closes).
     */
    static boolean waitTop(int state, long millis) throws Exception {
        return waitFor(() -> top() == state && !waitFor(() -> top() != state, 400), millis);
    }

    static void tapTo(int x, int y, int state) throws Exception {
        tap(x, y);
        assertTrue("tap " + x + "," + y + " did not reach " + state + "; at " + top(), waitTop(state, 15000));
        Thread.sleep(600);
    }

    static void keyTo(int code, int state) throws Exception {
        key(code);
        assertTrue("key " + code + " did not reach " + state + "; at " + top(), waitTop(state, 15000));
        Thread.sleep(600);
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

    /**
     * From the start to a game of the training lists: unlocks everything with the *#1397 code,
     * lets the main menu rebuild (More games and back), opens Training, picks the list (0-4 a
     * category, 5 stress, 6 vision), the game (its index) and the difficulty, and confirms the
     * instructions.
     */
    static void startGame(int list, int game, int difficulty) throws Exception {
        toMainMenu();
        type("*#1397");
        assertEquals(5, ((byte[]) get("saveData"))[327]);
        tap(80, 412);
        assertTrue(waitFor(() -> top() == 70, 10000));
        key(RIGHT_SOFT);
        assertTrue(waitFor(() -> top() == 2 && GameLoop.screenId == 2, 20000));
        Thread.sleep(1000);
        tap(60, 280);
        assertTrue(waitFor(() -> top() == 41, 10000));
        choose("selectedIndex", list < 5 ? 0 : list - 4, list < 5 ? 5 : 37 + list);
        if (list < 5) {
            choose("selectedIndex", list, 4);
        }
        choose("currentLevel", game, 6);
        choose("answerSlot", difficulty, 60);
        Thread.sleep(500);
        key(FIRE);
    }

    /** As above, then waits for the first round of the game's screen. */
    static void startGame(int list, int game, int difficulty, int screen) throws Exception {
        startGame(list, game, difficulty);
        assertTrue(waitFor(() -> top() == screen && (Boolean) get("active") && !(Boolean) get("needsReload"), 10000));
    }

    private static void choose(String field, int value, int next) throws Exception {
        Thread.sleep(1000);
        for (int i = 0; i < 12 && getInt(field) != value; i++) {
            key(DOWN);
        }
        assertEquals(value, getInt(field));
        key(FIRE);
        assertTrue(waitFor(() -> top() == next, 20000));
    }

    /**
     * Waits for a round of the game's screen that is ready to play, and still is 100 ms later: the
     * answer screen (11) steps down to the game's screen for a moment in each frame, and clears
     * result as it closes.
     */
    static boolean round(int screen, Condition ready) throws Exception {
        Condition playing = () -> top() == screen && (Boolean) get("active") && !(Boolean) get("needsReload")
                && getInt("result") == 0 && ready.holds();
        return waitFor(() -> {
            if (!playing.holds()) {
                return false;
            }
            Thread.sleep(100);
            return playing.holds();
        }, 15000);
    }

    /** Enters a number on the number pad, by touching its digit keys (touch areas 0-9) or by the phone's keys. */
    static void enterNumber(int number, boolean touch) throws Exception {
        for (char digit : String.valueOf(number).toCharArray()) {
            if (touch) {
                tapButton(digit - '0');
            } else {
                key(digit);
            }
        }
    }

    /** A wrong number for the pad: the next one, or the one before when the next has a digit more. */
    static int otherNumber(int answer) {
        return String.valueOf(answer + 1).length() == String.valueOf(answer).length() ? answer + 1 : answer - 1;
    }

    /**
     * Waits for the answer screen (11) of the session's first answer, judged right: result 1, one
     * good answer, and the game's score (bonusTime or rawScore, the field given) above 0, which
     * it returns.
     */
    static int judgedRight(String scoreField) throws Exception {
        assertTrue(waitFor(() -> top() == 11, 10000));
        assertEquals(1, getInt("result"));
        assertEquals(1, getInt("goodAnswers"));
        int score = getInt(scoreField);
        assertTrue(score > 0);
        return score;
    }

    /** Waits for the answer screen (11) of a wrong answer after that right one: result -1, one good and one wrong. */
    static void judgedWrong() throws Exception {
        assertTrue(waitFor(() -> top() == 11, 10000));
        assertEquals(-1, getInt("result"));
        assertEquals(1, getInt("goodAnswers"));
        assertEquals(1, getInt("colEnd"));
    }

    /** Touches the middle of the last added touch area with this id, once the screen has added it. */
    static void tapButton(int tag) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            Vector<?> buttons = (Vector<?>) get("buttons2");
            for (int i = buttons.size() - 1; i >= 0; i--) {
                Object b = buttons.elementAt(i);
                if (field(b, "tag") == tag) {
                    tap(field(b, "left") + field(b, "width") / 2, field(b, "top") + field(b, "height") / 2);
                    return;
                }
            }
        }
        throw new AssertionError("no touch area " + tag);
    }

    static int field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.getInt(o);
    }

    /** A byte of the game's save data as it is in memory. */
    static byte saved(int index) throws Exception {
        return ((byte[]) get("saveData"))[index];
    }

    /** The game's saved record, read from the record store as the next start reads it. */
    static byte[] record() throws Exception {
        RecordStore store = RecordStore.openRecordStore("BC3", false);
        try {
            return store.getRecord(store.enumerateRecords(null, null, false).nextRecordId());
        } finally {
            store.closeRecordStore();
        }
    }

    /** Ends the session with the *#363 code (no time left) and waits for its results (25). */
    static void endSession() throws Exception {
        type("*#363");
        assertTrue(waitFor(() -> top() == 25, 15000));
    }
}
