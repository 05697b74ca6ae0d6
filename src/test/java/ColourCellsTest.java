import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Game 8, colour cells (vision list, middle level): find every cell that held the target colour. */
public class ColourCellsTest {

    @Test
    public void allTargetCellsScoreAnotherCellDoesNot() throws Exception {
        Game.startGame(6, 1, 1, 8);
        assertEquals(33, Game.getInt("level"));
        assertTrue(Game.waitFor(() -> Game.getInt("phase") == 1, 10000));
        // the right cells by touch (touch ids are row * columns + column)
        int columns = Game.getInt("gridWidth");
        Actor[][] grid = (Actor[][]) Game.get("buttonGrid");
        int found = 0;
        for (int c = 0; c < columns; c++) {
            for (int r = 0; r < Game.getInt("cols"); r++) {
                if (grid[c][r].animation == Game.getInt("targetColor")) {
                    Game.tapButton(r * columns + c);
                    Thread.sleep(300);
                    found++;
                }
            }
        }
        assertEquals(Game.getInt("pressedKey"), found);
        int score = Game.judgedRight("bonusTime");
        // next round: the cursor onto a cell of another colour by keys, and confirm
        assertTrue(Game.round(8, () -> Game.getInt("phase") == 1));
        Actor[][] next = (Actor[][]) Game.get("buttonGrid");
        int column = 0;
        int row = 0;
        while (next[column][row].animation == Game.getInt("targetColor")) {
            if (++column == columns) {
                column = 0;
                row++;
            }
        }
        while (Game.getInt("cursorCol") != column) {
            Game.key('4');
        }
        while (Game.getInt("cursorRow") != row) {
            Game.key('8');
        }
        Game.key(Game.FIRE);
        Game.judgedWrong();
        assertEquals(score, Game.getInt("bonusTime"));
        Game.endSession();
    }
}
