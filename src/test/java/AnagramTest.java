import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Game 35, anagram (vision list, low level): pick the word the letters spell, by touch and by keys. */
public class AnagramTest {

    @Test
    public void spelledWordScoresOtherWordDoesNot() throws Exception {
        Game.startGame(6, 22, 0);
        assertTrue(Game.round(35, () -> Game.getInt("phaseStartTime") > 300));
        // (the round's clock has run a little: the game is past its start)
        assertEquals(2, ((int[]) Game.get("choiceLabels")).length);
        // the right word by touch: two choices, at x 90 and 270 on y 412
        Game.tap(90 + 180 * Game.getInt("correctIndex"), 420);
        int score = Game.judgedRight("rawScore");
        // next round: the other word by keys (6 moves right)
        assertTrue(Game.round(35, () -> Game.getInt("phaseStartTime") > 300));
        if (Game.getInt("selectedIndex2") == Game.getInt("correctIndex")) {
            Game.key('6');
        }
        Game.key(Game.FIRE);
        Game.judgedWrong();
        assertTrue(Game.getInt("rawScore") < score);
    }
}
