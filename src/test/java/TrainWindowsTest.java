import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Game 20, train windows (Memory category, middle level): pick the pane that held the symbol. */
public class TrainWindowsTest {

    @Test
    public void paneOfTheSymbolScoresAnotherPaneDoesNot() throws Exception {
        Game.startGame(1, 8, 1, 20);
        assertEquals(33, Game.getInt("level"));
        assertTrue(Game.waitFor(() -> Game.getInt("phase") == 2, 15000));
        // the right pane by keys
        while (Game.getInt("currentRing") != Game.getInt("columnBase")) {
            Game.key('6');
        }
        Game.key(Game.FIRE);
        int score = Game.judgedRight("bonusTime");
        // next train: another pane by touch
        assertTrue(Game.round(20, () -> Game.getInt("phase") == 2));
        Game.tapButton((Game.getInt("columnBase") + 1) % Game.getInt("cellCount"));
        Game.judgedWrong();
        assertEquals(score, Game.getInt("bonusTime"));
        Game.endSession();
    }
}
