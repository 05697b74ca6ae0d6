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
        assertTrue(Game.waitFor(() -> Game.top() == 11, 10000));
        assertEquals(1, Game.getInt("result"));
        assertEquals(1, Game.getInt("goodAnswers"));
        int score = Game.getInt("bonusTime");
        assertTrue(score > 0);
        // next round: another colour by touch
        assertTrue(Game.waitFor(() -> Game.top() == 17 && !(Boolean) Game.get("needsReload")
                && Game.getInt("result") == 0
                && Game.getInt("phase") == 1, 10000));
        Game.tapButton((Game.getInt("columnBase") + 1) % Game.getInt("cellCount"));
        assertTrue(Game.waitFor(() -> Game.top() == 11, 10000));
        assertEquals(-1, Game.getInt("result"));
        assertEquals(1, Game.getInt("goodAnswers"));
        assertEquals(1, Game.getInt("colEnd"));
        assertEquals(score, Game.getInt("bonusTime"));
        Game.endSession();
    }
}
