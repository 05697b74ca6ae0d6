import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Game 64, richer pile (high level): pick the side with more money, by touch and by keys. */
public class RicherPileTest {

    @Test
    public void richerSideScoresPoorerSideDoesNot() throws Exception {
        Game.startGame(4, 29, 2);
        assertTrue(Game.round(64, () -> Game.getInt("phase") == 1));
        assertTrue(total("leftPieces", "leftCount") != total("rightPieces", "rightCount"));
        int richer = total("leftPieces", "leftCount") > total("rightPieces", "rightCount") ? 0 : 1;
        assertEquals(richer, Game.getInt("side"));
        // the richer pile by touch: the panels are at x 10 and 214, 138 wide
        Game.tap(79 + 204 * richer, 278);
        int score = Game.judgedRight("rawScore");
        // next round: the poorer pile by keys (4 left, 6 right)
        assertTrue(Game.round(64, () -> Game.getInt("phase") == 1));
        Game.key(Game.getInt("side") == 0 ? '6' : '4');
        Game.judgedWrong();
        assertTrue(Game.getInt("rawScore") < score);
    }

    /** The money in a pile: each piece is 6 ints, the first the index of its value. */
    private static int total(String pieces, String count) throws Exception {
        int[] values = {500, 100, 50, 25, 10, 5, 1};
        int[] data = (int[]) Game.get(pieces);
        int sum = 0;
        for (int i = 0; i < Game.getInt(count); i++) {
            sum += values[data[i * 6]];
        }
        return sum;
    }
}
