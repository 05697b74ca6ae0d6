import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Game 15, symbol grid (Visual category, middle level): name each hidden cell's symbol in order. */
public class SymbolGridTest {

    @Test
    public void everySymbolInOrderScoresAWrongOneDoesNot() throws Exception {
        Game.startGame(3, 15, 1, 28);
        assertEquals(33, Game.getInt("level"));
        assertTrue(Game.waitFor(() -> Game.getInt("phase") == 1, 10000));
        // cell by cell the tile of the cell under the cursor (columnBase): by touch, then by keys
        int cells = Game.getInt("gridCols") * Game.getInt("gridRows");
        for (int cell = 0; cell < cells; cell++) {
            assertEquals(cell, Game.getInt("cursorIndex2"));
            if (cell % 2 == 0) {
                Game.tapButton(Game.getInt("columnBase"));
            } else {
                while (Game.getInt("currentRing") != Game.getInt("columnBase")) {
                    Game.key('6');
                }
                Game.key(Game.FIRE);
            }
            int next = cell + 1;
            assertTrue(Game.waitFor(() -> Game.getInt("cursorIndex2") == next, 10000));
        }
        int score = Game.judgedRight("bonusTime");
        // next grid: another tile for the first cell, by touch
        // (the answer screen 11 steps down to this screen for a moment in each frame: wait for the
        // new round's phase 0 first)
        assertTrue(Game.waitFor(() -> Game.getInt("phase") == 0, 10000));
        assertTrue(Game.waitFor(() -> Game.getInt("phase") == 1, 10000));
        Game.tapButton((Game.getInt("columnBase") + 1) % Game.getInt("cellCount"));
        assertTrue(Game.waitFor(() -> Game.top() == 11, 10000));
        assertEquals(-1, Game.getInt("result"));
        assertEquals(0, Game.getInt("cursorIndex2"));
        assertEquals(1, Game.getInt("goodAnswers"));
        assertEquals(1, Game.getInt("colEnd"));
        assertEquals(score, Game.getInt("bonusTime"));
        Game.endSession();
    }
}
