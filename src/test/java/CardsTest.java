import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.Test;

/** Game 18, card balance (list 0, middle level): pick the face-down right card that makes both hands total the same. */
public class CardsTest {

    @Test
    public void balancingCardScoresAnotherCardDoesNot() throws Exception {
        startGame(0, 18, 1, 30);
        assertEquals(33, Game.getInt("level"));
        // a touch counts once the screen has laid out its touch areas
        assertTrue(Game.waitFor(() -> !(Boolean) Game.get("needsLayout2"), 10000));
        // the hidden card (at pickIndex among the choices) by touch; its rank balances the hands
        int[] left = (int[]) Game.get("handA");
        int[] right = (int[]) Game.get("handB");
        int[] choices = (int[]) Game.get("deckOrder");
        int pick = Game.getInt("pickIndex");
        assertEquals(ranks(left), ranks(right) + choices[pick] % 13 + 1);
        tapButton(pick);
        assertTrue(Game.waitFor(() -> Game.top() == 11, 10000));
        assertEquals(1, Game.getInt("result"));
        assertEquals(1, Game.getInt("goodAnswers"));
        int score = Game.getInt("bonusTime");
        assertTrue(score > 0);
        // next deal: another card by keys
        assertTrue(Game.waitFor(() -> Game.top() == 30 && !(Boolean) Game.get("needsReload")
                && Game.getInt("lastChoice") < 0, 10000));
        int wrong = (Game.getInt("pickIndex") + 1) % Game.getInt("choiceCount");
        for (int i = 0; i < 6 && Game.getInt("selectedIndex2") != wrong; i++) {
            Game.key('6');
        }
        assertEquals(wrong, Game.getInt("selectedIndex2"));
        Game.key(Game.FIRE);
        assertTrue(Game.waitFor(() -> Game.top() == 11, 10000));
        assertEquals(-1, Game.getInt("result"));
        assertEquals(1, Game.getInt("goodAnswers"));
        assertEquals(1, Game.getInt("colEnd"));
        assertEquals(score, Game.getInt("bonusTime"));
        endSession();
    }

    /** The total of a hand's ranks (card % 13 + 1); -1 is no card, 104 the face-down one. */
    private static int ranks(int[] hand) {
        int total = 0;
        for (int card : hand) {
            if (card >= 0 && card < 104) {
                total += card % 13 + 1;
            }
        }
        return total;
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
