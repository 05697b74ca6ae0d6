import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Game 17, lens (vision list, high level): pick the colour the lens never showed, among four. */
public class LensTest {

    @Test
    public void missingColourScoresAShownColourDoesNot() throws Exception {
        Game.startGame(6, 5, 2, 17);
        assertEquals(66, Game.getInt("level"));
        assertEquals(4, Game.getInt("cellCount"));
        assertTrue(Game.waitFor(() -> Game.getInt("phase") == 1, 10000));
        // the missing colour by keys
        while (Game.getInt("currentRing") != Game.getInt("columnBase")) {
            Game.key('6');
        }
        Game.key(Game.FIRE);
        int score = Game.judgedRight("bonusTime");
        // next round: another colour by touch
        assertTrue(Game.round(17, () -> Game.getInt("phase") == 1));
        Game.tapButton((Game.getInt("columnBase") + 1) % Game.getInt("cellCount"));
        Game.judgedWrong();
        assertEquals(score, Game.getInt("bonusTime"));
        Game.endSession();
    }
}
