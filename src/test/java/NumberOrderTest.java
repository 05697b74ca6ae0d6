import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Game 19, number order (Logic category, high level: six pieces in two rows). */
public class NumberOrderTest {

    @Test
    public void ascendingOrderScoresAWrongPieceDoesNot() throws Exception {
        Game.startGame(0, 7, 2, 19);
        assertEquals(66, Game.getInt("level"));
        int[] order = (int[]) Game.get("pieceCursor");
        assertEquals(6, order.length);
        // the pieces from the smallest number up, by touch (piece n holds the order[n]-th value)
        for (int rank = 0; rank < order.length; rank++) {
            for (int piece = 0; piece < order.length; piece++) {
                if (order[piece] == rank) {
                    Game.tapButton(piece);
                }
            }
        }
        int score = Game.judgedRight("bonusTime");
        // next round: the largest number first, by keys
        assertTrue(Game.round(19, () -> true));
        int[] next = (int[]) Game.get("pieceCursor");
        int largest = 0;
        while (next[largest] != next.length - 1) {
            largest++;
        }
        while (Game.getInt("cursorIndex") != largest) {
            Game.key('6');
        }
        Game.key(Game.FIRE);
        Game.judgedWrong();
        assertEquals(score, Game.getInt("bonusTime"));
        Game.endSession();
    }
}
