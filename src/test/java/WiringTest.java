import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Game 13, same wiring (Visual category, low level): pick the diagram wired like the model. */
public class WiringTest {

    @Test
    public void sameDiagramScoresAnotherDoesNot() throws Exception {
        Game.startGame(3, 13, 0, 26);
        assertEquals(0, Game.getInt("level"));
        assertTrue(Game.waitFor(() -> Game.getInt("phase") == 1, 10000));
        // the model's diagram sits in the choice columnBase; by keys (6 moves right)
        while (Game.getInt("currentRing") != Game.getInt("columnBase")) {
            Game.key('6');
        }
        Game.key(Game.FIRE);
        int score = Game.judgedRight("bonusTime");
        // next round: another diagram by touch
        // (the answer screen 11 steps down to this screen for a moment in each frame: wait for the
        // new round's phase 0 first)
        assertTrue(Game.waitFor(() -> Game.getInt("phase") == 0, 10000));
        assertTrue(Game.waitFor(() -> Game.getInt("phase") == 1, 10000));
        Game.tapButton((Game.getInt("columnBase") + 1) % Game.getInt("cellCount"));
        Game.judgedWrong();
        assertEquals(score, Game.getInt("bonusTime"));
        Game.endSession();
    }
}
