import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Game 21, which container (Focus category, middle level: three boxes). */
public class WhichContainerTest {

    /** Keys of boxes 0 (left, 4), 1 (right, 6) and 2 (bottom, 8); the touch ids are the box numbers. */
    private static final int[] KEYS = {'4', '6', '8'};

    @Test
    public void boxOfTheMarkedPieceScoresAnotherBoxDoesNot() throws Exception {
        Game.startGame(2, 9, 1, 21);
        assertEquals(33, Game.getInt("level"));
        assertEquals(3, ((ObjectPool) Game.get("dialog")).active.size());
        assertTrue(Game.waitFor(() -> Game.getInt("phase") == 3, 30000));
        // the right box by touch
        Game.tapButton(markedBox());
        assertTrue(Game.waitFor(() -> Game.getInt("goodAnswers") == 1, 10000));
        assertEquals(1, Game.getInt("result"));
        int score = Game.getInt("bonusTime");
        assertTrue(score > 0);
        // next round: another box by keys
        assertTrue(Game.waitFor(() -> Game.getInt("phase") == 2, 10000));
        assertTrue(Game.waitFor(() -> Game.getInt("phase") == 3, 30000));
        Game.key(KEYS[(markedBox() + 1) % 3]);
        assertTrue(Game.waitFor(() -> Game.getInt("colEnd") == 1, 10000));
        assertEquals(-1, Game.getInt("result"));
        assertEquals(1, Game.getInt("goodAnswers"));
        assertEquals(score, Game.getInt("bonusTime"));
        Game.endSession();
    }

    /** The box whose landed pieces include the marked one (scale). */
    private static int markedBox() throws Exception {
        int[][] boxes = (int[][]) Game.get("gridCells2");
        for (int box = 0; box < boxes.length; box++) {
            for (int piece : boxes[box]) {
                if (piece == Game.getInt("scale")) {
                    return box;
                }
            }
        }
        throw new AssertionError("the marked piece is in no box");
    }
}
