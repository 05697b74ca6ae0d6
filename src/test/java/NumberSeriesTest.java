import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Game 11, number series (Numbers category, middle level): type the hidden term. */
public class NumberSeriesTest {

    @Test
    public void hiddenTermScoresAnotherNumberDoesNot() throws Exception {
        Game.startGame(4, 11, 1, 23);
        assertEquals(33, Game.getInt("level"));
        // the hidden term by touch on the pad, once all terms are shown (answerTimer 25)
        assertTrue(Game.round(23, () -> Game.getInt("answerTimer") >= 25));
        int[] terms = (int[]) Game.get("cacheIndex");
        int term = terms[Game.getInt("answerIndex")];
        assertEquals(term, Game.getInt("messageTimer"));
        Game.enterNumber(term, true);
        int score = Game.judgedRight("bonusTime");
        // next series: another number of as many digits, by keys
        assertTrue(Game.round(23, () -> Game.getInt("answerTimer") >= 25));
        Game.enterNumber(Game.otherNumber(Game.getInt("messageTimer")), false);
        Game.judgedWrong();
        assertEquals(score, Game.getInt("bonusTime"));
        Game.endSession();
    }
}
