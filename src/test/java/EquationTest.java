import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Game 36, equation (middle level): fill the hidden operators or numbers; back undoes a pick. */
public class EquationTest {

    @Test
    public void rightPicksScoreWrongPicksDoNot() throws Exception {
        Game.startGame(4, 23, 1);
        assertTrue(Game.round(36, () -> Game.getInt("phase") == 1));
        int[] picks = rightPicks();
        assertTrue(picks.length >= 2);
        // by touch: cell i sits at x 65 + 75i on the answer row; back (202, sent as the back key
        // half a second later) undoes the first pick
        int y = Game.getInt("baseY2");
        Game.tap(65 + 75 * picks[0], y);
        assertEquals(1, Game.getInt("answerCount"));
        Game.tap(325, 612);
        assertTrue(Game.waitFor(() -> Game.getInt("answerCount") == 0, 10000));
        for (int cell : picks) {
            Game.tap(65 + 75 * cell, y);
        }
        assertTrue(Game.waitScreen(11, 10000));
        assertEquals(1, Game.getInt("result"));
        assertEquals(1, Game.getInt("goodAnswers"));
        assertTrue(Game.getInt("rawScore") > 0);
        // by keys (6 moves right, 5 picks), with the first pick changed; another operator or
        // number may still give the same value, so up to four rounds are tried
        for (int attempt = 0; ; attempt++) {
            assertTrue(attempt < 4);
            assertTrue(Game.round(36, () -> Game.getInt("phase") == 1));
            int good = Game.getInt("goodAnswers");
            int score = Game.getInt("rawScore");
            picks = wrongPicks(rightPicks());
            for (int cell : picks) {
                for (int i = 0; i < 4 && Game.getInt("currentRing") != cell; i++) {
                    Game.key('6');
                }
                Game.key(Game.FIRE);
            }
            assertTrue(Game.waitScreen(11, 10000));
            if (Game.getInt("result") == -1) {
                assertEquals(good, Game.getInt("goodAnswers"));
                assertEquals(1, Game.getInt("colEnd"));
                assertTrue(Game.getInt("rawScore") < score);
                break;
            }
        }
    }

    /**
     * The cells that rebuild the shown expression: its operators in order (cell = code - 1), or
     * in the pick mode its numbers in order (the cells hold them negated).
     */
    private static int[] rightPicks() throws Exception {
        java.util.Vector<?> tokens = (java.util.Vector<?>) Game.get("tokenText");
        boolean numbers = (Boolean) Game.get("useOperators");
        int[] cells = (int[]) Game.get("cellValues");
        boolean[] used = new boolean[4];
        int[] picks = new int[((int[]) Game.get("answerValues")).length];
        int n = 0;
        for (Object token : tokens) {
            int value = Integer.parseInt((String) token);
            if (value == -7) {
                break;
            }
            if (!numbers && value >= -4 && value <= -1) {
                picks[n++] = -value - 1;
            }
            if (numbers && value > 0) {
                int cell = 0;
                while (used[cell] || -cells[cell] != value) {
                    cell++;
                }
                used[cell] = true;
                picks[n++] = cell;
            }
        }
        assertEquals(picks.length, n);
        return picks;
    }

    /** The same picks with the first one changed to a cell of another operator or number. */
    private static int[] wrongPicks(int[] picks) throws Exception {
        int[] cells = (int[]) Game.get("cellValues");
        int other = (picks[0] + 1) % 4;
        if ((Boolean) Game.get("useOperators")) {
            while (cells[other] == cells[picks[0]]) {
                other = (other + 1) % 4;
            }
            for (int k = 1; k < picks.length; k++) {
                if (picks[k] == other) {
                    picks[k] = picks[0];
                }
            }
        }
        picks[0] = other;
        return picks;
    }
}
