import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Game 63, highest bounce (middle level): give the number of the ball that bounces highest, or
 * lowest when the round asks it (from level 25), on the keys and on the touch pad.
 */
public class HighestBounceTest {

    @Test
    public void rightBallScoresOtherBallDoesNot() throws Exception {
        startGame(2, 28, 1);
        assertTrue(round(63, () -> (Boolean) Game.get("active") && Game.getInt("countdown3") == 0));
        int answer = answer();
        Game.key('0' + answer);
        assertTrue(Game.waitScreen(11, 10000));
        assertEquals(1, Game.getInt("result"));
        assertEquals(1, Game.getInt("goodAnswers"));
        int score = Game.getInt("rawScore");
        assertTrue(score > 0);
        // next round: another number on the touch pad (digits 1-5 on the first row, 6-9 and 0 below)
        assertTrue(round(63, () -> (Boolean) Game.get("active") && Game.getInt("countdown3") == 0));
        int digit = answer() % 9;
        int cell = (Game.getInt("cellSize2") + 30) * 3 / 2;
        int size = (Game.getInt("cellSize2") + 28) * 3 / 2;
        int px = 12 + digit % 5 * cell;
        int py = 440 + Game.getInt("baseY3") + (digit > 4 ? cell + 5 : 0);
        Game.tap(px + size / 2, py + size / 2);
        assertTrue(Game.waitScreen(11, 10000));
        assertEquals(-1, Game.getInt("result"));
        assertEquals(1, Game.getInt("goodAnswers"));
        assertEquals(1, Game.getInt("colEnd"));
        assertTrue(Game.getInt("rawScore") < score);
    }

    /** The number of the ball whose path tops out highest (mode 0) or lowest (mode 1). */
    private static int answer() throws Exception {
        int[][] balls = (int[][]) Game.get("obstacles");
        int[][] paths = (int[][]) Game.get("obstaclePaths");
        boolean lowest = Game.getInt("modeIndex") == 1;
        int best = -1;
        int bestTop = 0;
        for (int i = 0; i < balls.length; i++) {
            // the top of the path, less the ball's height (34 or 28 by its kind)
            int top = paths[i][paths[i].length - 1] - (balls[i][2] == 0 ? 34 : 28);
            if (best < 0 || (lowest ? top > bestTop : top < bestTop)) {
                best = i;
                bestTop = top;
            }
        }
        assertEquals(Game.getInt("nearestObstacle") - 1, best);
        return balls[best][8] + 1;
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
