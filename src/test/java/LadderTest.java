import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.Test;

/** Game 17, ladder paths (list 0, low level): say the column where the token ends, going down and across every rung. */
public class LadderTest {

    @Test
    public void landingColumnScoresAnotherColumnDoesNot() throws Exception {
        startGame(0, 17, 0, 38);
        assertEquals(0, Game.getInt("level"));
        // the landing column by touch on its button
        assertTrue(Game.waitFor(() -> Game.getInt("phase") == 1, 10000));
        tapButton(landing());
        assertTrue(Game.waitFor(() -> Game.top() == 11, 10000));
        assertEquals(1, Game.getInt("result"));
        assertEquals(1, Game.getInt("goodAnswers"));
        int score = Game.getInt("bonusTime");
        assertTrue(score > 0);
        // next ladder: another column by keys
        assertTrue(Game.waitFor(() -> Game.top() == 38 && !(Boolean) Game.get("needsReload")
                && Game.getInt("phase") == 1, 10000));
        int wrong = (landing() + 1) % Game.getInt("nodeCount");
        for (int i = 0; i < 6 && Game.getInt("currentRing") != wrong; i++) {
            Game.key('6');
        }
        assertEquals(wrong, Game.getInt("currentRing"));
        Game.key(Game.FIRE);
        assertTrue(Game.waitFor(() -> Game.top() == 11, 10000));
        assertEquals(-1, Game.getInt("result"));
        assertEquals(1, Game.getInt("goodAnswers"));
        assertEquals(1, Game.getInt("colEnd"));
        assertEquals(score, Game.getInt("bonusTime"));
        endSession();
    }

    /** Follows the token from its column down, crossing at each rung (y, left column, right column). */
    private static int landing() throws Exception {
        int[][] rungs = (int[][]) Game.get("blockedLinks");
        int column = Game.getInt("currentNode");
        for (int y = -1;;) {
            int next = -1;
            for (int i = 0; i < Game.getInt("blockedCount"); i++) {
                if ((rungs[i][1] == column || rungs[i][2] == column) && rungs[i][0] > y
                        && (next < 0 || rungs[i][0] < rungs[next][0])) {
                    next = i;
                }
            }
            if (next < 0) {
                return column;
            }
            column = rungs[next][1] == column ? rungs[next][2] : rungs[next][1];
            y = rungs[next][0];
        }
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
