import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Game 18, cubes (Numbers category, middle level): type the number of cubes on the pad. */
public class CubesTest {

    @Test
    public void cubeCountScoresAnotherNumberDoesNot() throws Exception {
        Game.startGame(4, 6, 1, 18);
        assertEquals(33, Game.getInt("level"));
        assertTrue(Game.waitFor(() -> Game.getInt("phase") == 1, 10000));
        // the count by touch on the pad's keys
        int cubes = Game.getInt("messageTimer");
        Game.enterNumber(cubes, true);
        int score = Game.judgedRight("bonusTime");
        // next stack: another number by keys
        assertTrue(Game.round(18, () -> Game.getInt("phase") == 1));
        Game.enterNumber(Game.otherNumber(Game.getInt("messageTimer")), false);
        Game.judgedWrong();
        assertEquals(score, Game.getInt("bonusTime"));
        Game.endSession();
    }
}
