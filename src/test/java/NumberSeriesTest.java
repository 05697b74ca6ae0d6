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
        for (char digit : String.valueOf(term).toCharArray()) {
            Game.tapButton(digit - '0');
        }
        int score = Game.judgedRight("bonusTime");
        // next series: another number of as many digits, by keys
        assertTrue(Game.round(23, () -> Game.getInt("answerTimer") >= 25));
        int answer = Game.getInt("messageTimer");
        int wrong = String.valueOf(answer + 1).length() == String.valueOf(answer).length() ? answer + 1 : answer - 1;
        for (char digit : String.valueOf(wrong).toCharArray()) {
            Game.key(digit);
        }
        Game.judgedWrong();
        assertEquals(score, Game.getInt("bonusTime"));
        Game.endSession();
    }
}
