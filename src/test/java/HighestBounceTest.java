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
        Game.startGame(2, 28, 1);
        assertTrue(Game.round(63, () -> (Boolean) Game.get("active") && Game.getInt("fadeTicks") == 0));
        int answer = answer();
        Game.key('0' + answer);
        // the other two balls fade one after the other, ten ticks apart, before the round ends
        assertTrue(Game.waitFor(() -> Game.getInt("fadeTicks") > 102, 5000));
        int score = Game.judgedRight("rawScore");
        // next round: another number on the touch pad (digits 1-5 on the first row, 6-9 and 0 below)
        assertTrue(Game.round(63, () -> (Boolean) Game.get("active") && Game.getInt("fadeTicks") == 0));
        int digit = answer() % 9;
        int cell = (Game.getInt("cellSize2") + 30) * 3 / 2;
        int size = (Game.getInt("cellSize2") + 28) * 3 / 2;
        int px = 12 + digit % 5 * cell;
        int py = 440 + Game.getInt("baseY3") + (digit > 4 ? cell + 5 : 0);
        Game.tap(px + size / 2, py + size / 2);
        Game.judgedWrong();
        assertTrue(Game.getInt("rawScore") < score);
    }

    /** The number of the ball whose path tops out highest (mode 0) or lowest (mode 1). */
    private static int answer() throws Exception {
        int[][] balls = (int[][]) Game.get("balls");
        int[][] paths = (int[][]) Game.get("ballPaths");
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
        assertEquals(Game.getInt("answerBall") - 1, best);
        return balls[best][8] + 1;
    }
}
