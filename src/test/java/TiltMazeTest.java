import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Game 62, tilting maze (low level): turn the maze until the ball falls on the finish, by keys
 * and by touch. The game has no wrong answer: a round ends only on the finish (or the clock).
 * Every track of levels 0-32 ends by turning the same way (tracks.txt).
 */
public class TiltMazeTest {

    @Test
    public void reachingTheFinishScores() throws Exception {
        startGame(0, 26, 0);
        assertTrue(round(62, () -> (Boolean) Game.get("active") && Game.getInt("phase") == 0));
        int[] start = {Game.getInt("carX"), Game.getInt("carY"), Game.getInt("finishX"), Game.getInt("finishY")};
        // the first turn by key 6, then by touching the right turn button (206)
        Game.key('6');
        assertTrue(Game.waitFor(() -> Game.getInt("phase") != 0, 10000));
        for (int turn = 0; turn < 8 && Game.getInt("result") == 0; turn++) {
            assertTrue(Game.waitFor(() -> Game.getInt("phase") == 0 || Game.getInt("phase") == 3, 10000));
            if (Game.getInt("phase") == 0) {
                Game.tap(325, 500);
                assertTrue(Game.waitFor(() -> Game.getInt("phase") != 0, 10000));
            }
        }
        assertTrue(Game.waitScreen(11, 10000));
        assertEquals(1, Game.getInt("result"));
        assertEquals(Game.getInt("finishX"), Game.getInt("carX"));
        assertEquals(Game.getInt("finishY"), Game.getInt("carY"));
        assertTrue(start[2] != Game.getInt("finishX") || start[3] != Game.getInt("finishY"));
        assertEquals(1, Game.getInt("goodAnswers"));
        assertTrue(Game.getInt("rawScore") > 0);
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
