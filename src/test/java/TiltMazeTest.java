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
        Game.startGame(0, 26, 0);
        assertTrue(Game.round(62, () -> (Boolean) Game.get("active") && Game.getInt("phase") == 0));
        int[] start = {Game.getInt("carX"), Game.getInt("carY"), Game.getInt("finishX"), Game.getInt("finishY")};
        // the first turn by key 6, then by touching the right turn button (206)
        Game.key('6');
        assertTrue(Game.waitFor(() -> Game.getInt("phase") != 0, 10000));
        // the tilt, drawn through FixedMath.rotate, ends a quarter turn on, where the turned maze starts
        assertTrue(Game.waitFor(() -> Game.getInt("phase") >= 2, 10000));
        int[] tilted = new int[2];
        FixedMath.rotate(start[2], start[3], 524288, tilted);
        assertEquals(tilted[0], Game.getInt("finishX"));
        assertEquals(tilted[1], Game.getInt("finishY"));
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
}
