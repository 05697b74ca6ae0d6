import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Game 34, odd word out (high level): pick the word from another category, by touch and by keys. */
public class OddWordTest {

    @Test
    public void oddWordScoresOtherWordDoesNot() throws Exception {
        Game.startGame(3, 21, 2);
        // input opens once every word is shown
        Game.Condition shown = () -> Game.getInt("revealCounter") >= 2 * ((String[]) Game.get("words")).length;
        assertTrue(Game.round(34, shown));
        assertEquals(5, ((String[]) Game.get("words")).length);
        // the odd word by touch: its zone spans the screen's width around its line
        int[][] positions = (int[][]) Game.get("wordPositions");
        Game.tap(180, positions[Game.getInt("oddIndex")][1] + 5);
        int score = Game.judgedRight("rawScore");
        // next round: another word by keys
        assertTrue(Game.round(34, shown));
        while (Game.getInt("selectedIndex2") == Game.getInt("oddIndex")) {
            Game.key(Game.DOWN);
        }
        Game.key(Game.FIRE);
        Game.judgedWrong();
        assertTrue(Game.getInt("rawScore") < score);
    }
}
