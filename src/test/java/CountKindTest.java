import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Game 16, count a kind (Focus category, low level): type on the pad (7) how many were thrown. */
public class CountKindTest {

    @Test
    public void rightCountScoresWrongCountDoesNot() throws Exception {
        Game.startGame(2, 4, 0, 16);
        assertEquals(0, Game.getInt("level"));
        assertTrue(Game.waitFor(() -> Game.top() == 7, 20000));
        Thread.sleep(500);
        // the count by keys
        int count = Game.getInt("messageTimer");
        Game.enterNumber(count, false);
        int score = Game.judgedRight("bonusTime");
        // next round: another count by touch on the pad's keys
        // the top reads 16 for an instant while the pad and result are still up: wait until it holds
        assertTrue(Game.round(16, () -> true));
        assertTrue(Game.waitFor(() -> Game.top() == 7, 20000));
        Thread.sleep(500);
        Game.enterNumber(Game.otherNumber(Game.getInt("messageTimer")), true);
        Game.judgedWrong();
        assertEquals(score, Game.getInt("bonusTime"));
        assertTrue(Game.waitFor(() -> Game.top() == 16, 10000));
        Game.endSession();
    }
}
