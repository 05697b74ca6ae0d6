import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Game 33, symbol overlay (middle level): pick the hidden card among three, by touch and by keys. */
public class SymbolOverlayTest {

    @Test
    public void rightCardScoresWrongCardDoesNot() throws Exception {
        startGame(0, 20, 1);
        assertTrue(round(33, () -> Game.getInt("phase") == 1));
        // the right card by touch: zone k is the column centred at x 90 + 90k
        Game.tap(90 + 90 * Game.getInt("columnBase"), 413);
        assertTrue(Game.waitScreen(11, 10000));
        assertEquals(1, Game.getInt("result"));
        assertEquals(1, Game.getInt("goodAnswers"));
        int score = Game.getInt("rawScore");
        assertTrue(score > 0);
        // next round: a wrong card by keys (6 moves right: keyPressed skips the arrows -3 and -4)
        assertTrue(round(33, () -> Game.getInt("phase") == 1));
        Game.key('6');
        if (Game.getInt("currentRing") == Game.getInt("columnBase")) {
            Game.key('6');
        }
        Game.key(Game.FIRE);
        assertTrue(Game.waitScreen(11, 10000));
        assertEquals(-1, Game.getInt("result"));
        assertEquals(1, Game.getInt("goodAnswers"));
        assertEquals(1, Game.getInt("colEnd"));
        assertTrue(Game.getInt("rawScore") < score);
    }

    /**
     * From the start to a game of the training lists: unlocks everything with the *#1397 code,
     * lets the main menu rebuild (More games and back reloads it), opens Training, picks the list
     * (0-4 a category, 5 stress, 6 vision), the game (its index) and the difficulty, and confirms
     * the instructions.
     */
    private static void startGame(int list, int game, int difficulty) throws Exception {
        Game.toMainMenu();
        for (int code : new int[] {'*', '#', '1', '3', '9', '7'}) {
            Game.key(code);
        }
        assertEquals(5, ((byte[]) Game.get("saveData"))[327]);
        Game.tap(80, 412);
        assertTrue(Game.waitFor(() -> Game.top() == 70, 10000));
        Game.key(Game.RIGHT_SOFT);
        assertTrue(Game.waitFor(() -> Game.top() == 2 && GameLoop.screenId == 2, 20000));
        Thread.sleep(1000);
        Game.tap(60, 280);
        assertTrue(Game.waitFor(() -> Game.top() == 41, 10000));
        choose("selectedIndex", list < 5 ? 0 : list - 4, list < 5 ? 5 : 37 + list);
        if (list < 5) {
            choose("selectedIndex", list, 4);
        }
        choose("currentLevel", game, 6);
        choose("answerSlot", difficulty, 60);
        Thread.sleep(500);
        Game.key(Game.FIRE);
    }

    /** Moves down a menu until the field holds the value, confirms, and waits for the next screen. */
    private static void choose(String field, int value, int next) throws Exception {
        Thread.sleep(1000);
        for (int i = 0; i < 12 && Game.getInt(field) != value; i++) {
            Game.key(Game.DOWN);
        }
        assertEquals(value, Game.getInt(field));
        Game.key(Game.FIRE);
        assertTrue(Game.waitFor(() -> Game.top() == next, 20000));
    }

    /**
     * Waits for a round of the game on the given screen, past the countdown and its reload. Read
     * twice: the answer screen 11 steps down to the game's level for a moment in each frame.
     */
    private static boolean round(int screen, Game.Condition ready) throws Exception {
        Game.Condition playing = () -> Game.top() == screen && (Boolean) Game.get("active")
                && !(Boolean) Game.get("needsReload") && ready.holds();
        return Game.waitFor(() -> {
            if (!playing.holds()) {
                return false;
            }
            Thread.sleep(100);
            return playing.holds();
        }, 10000);
    }
}
