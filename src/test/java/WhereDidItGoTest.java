import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Game 15, where did it go (Focus category, high level: four exits). */
public class WhereDidItGoTest {

    /** The touch ids, which are also the key masks, of exits 0 (left), 1 (right), 2 (up), 3 (down). */
    private static final int[] EXITS = {516, 2049, 130, 8200};
    private static final int[] KEYS = {'4', '6', '2', '8'};

    @Test
    public void exitOfTheMarkedObjectScoresAnotherExitDoesNot() throws Exception {
        Game.startGame(2, 2, 2, 15);
        assertEquals(66, Game.getInt("level"));
        assertEquals(4, ((ObjectPool) Game.get("dialog")).active.size());
        assertTrue(Game.waitFor(() -> Game.getInt("phase") == 3, 15000));
        // the right exit by touch
        Game.tapButton(EXITS[markedExit()]);
        assertTrue(Game.waitFor(() -> Game.getInt("goodAnswers") == 1, 10000));
        assertEquals(1, Game.getInt("result"));
        int score = Game.getInt("bonusTime");
        assertTrue(score > 0);
        // next round: another exit by keys
        assertTrue(Game.waitFor(() -> Game.getInt("phase") == 2, 10000));
        assertTrue(Game.waitFor(() -> Game.getInt("phase") == 3, 15000));
        Game.key(KEYS[(markedExit() + 1) % 4]);
        assertTrue(Game.waitFor(() -> Game.getInt("colEnd") == 1, 10000));
        assertEquals(-1, Game.getInt("result"));
        assertEquals(1, Game.getInt("goodAnswers"));
        assertEquals(score, Game.getInt("bonusTime"));
        Game.endSession();
    }

    private static int markedExit() throws Exception {
        return ((ObjectPool) Game.get("spriteGroup")).itemAt(Game.getInt("cursorX6")).partnerIndex;
    }
}
