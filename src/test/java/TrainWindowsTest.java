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
        assertTrue(Game.waitFor(() -> Game.top() == 11, 10000));
        assertEquals(1, Game.getInt("result"));
        assertEquals(1, Game.getInt("goodAnswers"));
        int score = Game.getInt("bonusTime");
        assertTrue(score > 0);
        // next train: another pane by touch
        assertTrue(Game.waitFor(() -> Game.top() == 20 && !(Boolean) Game.get("needsReload")
                && Game.getInt("result") == 0
                && Game.getInt("phase") == 2, 15000));
        Game.tapButton((Game.getInt("columnBase") + 1) % Game.getInt("cellCount"));
        assertTrue(Game.waitFor(() -> Game.top() == 11, 10000));
        assertEquals(-1, Game.getInt("result"));
        assertEquals(1, Game.getInt("goodAnswers"));
        assertEquals(1, Game.getInt("colEnd"));
        assertEquals(score, Game.getInt("bonusTime"));
        Game.endSession();
    }
}
