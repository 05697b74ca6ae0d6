import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Game 17, ladder paths (list 0, low level): say the column where the token ends, going down and across every rung. */
public class LadderTest {

    @Test
    public void landingColumnScoresAnotherColumnDoesNot() throws Exception {
        Game.startGame(0, 17, 0, 38);
        assertEquals(0, Game.getInt("level"));
        // the landing column by touch on its button
        assertTrue(Game.waitFor(() -> Game.getInt("phase") == 1, 10000));
        Game.tapButton(landing());
        int score = Game.judgedRight("bonusTime");
        // next ladder: another column by keys
        assertTrue(Game.round(38, () -> Game.getInt("phase") == 1));
        int wrong = (landing() + 1) % Game.getInt("nodeCount");
        for (int i = 0; i < 6 && Game.getInt("currentRing") != wrong; i++) {
            Game.key('6');
        }
        assertEquals(wrong, Game.getInt("currentRing"));
        Game.key(Game.FIRE);
        Game.judgedWrong();
        assertEquals(score, Game.getInt("bonusTime"));
        Game.endSession();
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
}
