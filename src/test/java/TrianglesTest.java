import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.Test;

/** Game 16, triangles (Vision list, high level): type the number of triangles in the figure on the pad. */
public class TrianglesTest {

    @Test
    public void triangleCountScoresAnotherNumberDoesNot() throws Exception {
        startGame(6, 16, 2, 29);
        assertEquals(66, Game.getInt("level"));
        // a touch counts once the screen has laid out its pad
        assertTrue(Game.waitFor(() -> !(Boolean) Game.get("needsLayout2"), 10000));
        // the count by touch on the pad's keys
        int triangles = Game.getInt("triangleTotal");
        assertEquals(triangles, Game.getInt("messageTimer"));
        for (char digit : String.valueOf(triangles).toCharArray()) {
            tapButton(digit - '0');
        }
        assertTrue(Game.waitFor(() -> Game.top() == 11, 10000));
        assertEquals(1, Game.getInt("result"));
        assertEquals(1, Game.getInt("goodAnswers"));
        int score = Game.getInt("bonusTime");
        assertTrue(score > 0);
        // next figure (result cleared, figure loaded): another number by keys
        assertTrue(Game.waitFor(() -> Game.top() == 29 && Game.getInt("result") == 0
                && !(Boolean) Game.get("needsReload"), 10000));
        int answer = Game.getInt("messageTimer");
        int wrong = String.valueOf(answer + 1).length() == String.valueOf(answer).length() ? answer + 1 : answer - 1;
        for (char digit : String.valueOf(wrong).toCharArray()) {
            Game.key(digit);
        }
        assertTrue(Game.waitFor(() -> Game.top() == 11, 10000));
        assertEquals(-1, Game.getInt("result"));
        assertEquals(1, Game.getInt("goodAnswers"));
        assertEquals(1, Game.getInt("colEnd"));
        assertEquals(score, Game.getInt("bonusTime"));
        endSession();
    }

    /**
     * From the start to a game of the training lists: unlocks everything with the *#1397 code,
     * lets the main menu rebuild (More games and back), opens Training, picks the list (0-4 a
     * category, 6 vision), the game (its index) and the difficulty, confirms the instructions and
     * waits for the first round of the game's screen.
     */
    private static void startGame(int list, int game, int difficulty, int screen) throws Exception {
        Game.toMainMenu();
        for (int code : new int[] {'*', '#', '1', '3', '9', '7'}) {
            Game.key(code);
        }
        Game.tap(80, 412);
        assertTrue(Game.waitFor(() -> Game.top() == 70, 3000));
        Game.key(Game.RIGHT_SOFT);
        assertTrue(Game.waitFor(() -> Game.top() == 2 && GameLoop.screenId == 2, 20000));
        Thread.sleep(1000);
        Game.tap(60, 280);
        assertTrue(Game.waitFor(() -> Game.top() == 41, 3000));
        choose("selectedIndex", list < 5 ? 0 : list - 4, list < 5 ? 5 : 37 + list);
        if (list < 5) {
            choose("selectedIndex", list, 4);
        }
        choose("currentLevel", game, 6);
        choose("answerSlot", difficulty, 60);
        Thread.sleep(500);
        Game.key(Game.FIRE);
        assertTrue(Game.waitFor(() -> Game.top() == screen && (Boolean) Game.get("active")
                && !(Boolean) Game.get("needsReload"), 10000));
    }

    private static void choose(String field, int value, int next) throws Exception {
        Thread.sleep(1000);
        for (int i = 0; i < 12 && Game.getInt(field) != value; i++) {
            Game.key(Game.DOWN);
        }
        assertEquals(value, Game.getInt(field));
        Game.key(Game.FIRE);
        assertTrue(Game.waitFor(() -> Game.top() == next, 20000));
    }

    /** Touches the middle of the last added touch area with this id, once the screen has added it. */
    private static void tapButton(int tag) throws Exception {
        for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            Vector<?> buttons = (Vector<?>) Game.get("buttons2");
            for (int i = buttons.size() - 1; i >= 0; i--) {
                Object b = buttons.elementAt(i);
                if (field(b, "tag") == tag) {
                    Game.tap(field(b, "left") + field(b, "width") / 2, field(b, "top") + field(b, "height") / 2);
                    return;
                }
            }
        }
        throw new AssertionError("no touch area " + tag);
    }

    private static int field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.getInt(o);
    }

    /** Ends the session with the *#363 code (no time left) and waits for its results (25). */
    private static void endSession() throws Exception {
        for (int code : new int[] {'*', '#', '3', '6', '3'}) {
            Game.key(code);
        }
        assertTrue(Game.waitFor(() -> Game.top() == 25, 15000));
    }
}
