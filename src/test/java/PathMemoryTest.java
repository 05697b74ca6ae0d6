import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Game 65, path memory (middle level): repeat the arrow path, by touch and by keys. */
public class PathMemoryTest {

    @Test
    public void repeatedPathScoresWrongStepDoesNot() throws Exception {
        Game.startGame(1, 27, 1);
        assertTrue(Game.round(65, () -> Game.getInt("phase") == 1));
        int[][] steps = (int[][]) Game.get("rowInfo");
        assertEquals(6, steps.length);
        // the path by touch: direction codes 2 left, 3 up, 4 right, 5 down are the button ids
        int[][] buttons = {{30, 225}, {180, 90}, {330, 225}, {180, 352}};
        for (int k = 1; k < steps.length; k++) {
            Game.tap(buttons[steps[k][2] - 2][0], buttons[steps[k][2] - 2][1]);
        }
        int score = Game.judgedRight("rawScore");
        // next round: a wrong first step by keys (4 left, 2 up, 6 right, 8 down)
        assertTrue(Game.round(65, () -> Game.getInt("phase") == 1));
        int first = ((int[][]) Game.get("rowInfo"))[1][2];
        Game.key(first == 2 ? '6' : '4');
        Game.judgedWrong();
        assertTrue(Game.getInt("rawScore") < score);
    }
}
