import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Game 10, Simon (Memory category, low level): repeat the lit tiles in order. */
public class SimonTest {

    @Test
    public void sameSequenceScoresAnotherTileDoesNot() throws Exception {
        Game.startGame(1, 10, 0, 22);
        assertEquals(0, Game.getInt("level"));
        // the sequence by touch on the tiles, once it has been shown (phase 1: your turn)
        assertTrue(Game.round(22, () -> Game.getInt("phase") == 1));
        for (int tile : (int[]) Game.get("sequence")) {
            Game.tapButton(tile);
        }
        int score = Game.judgedRight("bonusTime");
        // next sequence: another tile first, by keys (6, 8, 4, 2 are tiles 0 to 3)
        assertTrue(Game.round(22, () -> Game.getInt("phase") == 1));
        int first = ((int[]) Game.get("sequence"))[0];
        Game.key("6842".charAt((first + 1) % 4));
        Game.judgedWrong();
        assertEquals(score, Game.getInt("bonusTime"));
        Game.endSession();
    }
}
