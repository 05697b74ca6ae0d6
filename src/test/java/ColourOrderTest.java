import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Game 39, colour order (vision list, high level): put the colours back in order, by touch and by keys. */
public class ColourOrderTest {

    @Test
    public void rightOrderScoresWrongColourDoesNot() throws Exception {
        Game.startGame(6, 25, 2);
        assertTrue(Game.round(39, () -> Game.getInt("phase") == 1));
        int[][] slots = (int[][]) Game.get("memoryTiles");
        int[][] choices = (int[][]) Game.get("choiceTiles");
        assertEquals(5, slots.length);
        // by touch: the five choice buttons on y 395..462; slot p takes the choice of its colour
        int[] x = {58, 122, 186, 250, 314};
        for (int[] slot : slots) {
            int choice = 0;
            while (choices[choice][0] != slot[1]) {
                choice++;
            }
            Game.tap(x[choice], 428);
        }
        int score = Game.judgedRight("rawScore");
        // next round: a wrong first colour by keys (4 steps to the previous choice)
        assertTrue(Game.round(39, () -> Game.getInt("phase") == 1));
        int first = ((int[][]) Game.get("memoryTiles"))[0][1];
        int[][] next = (int[][]) Game.get("choiceTiles");
        while (next[Game.getInt("selectedIndex2")][0] == first) {
            Game.key('4');
        }
        Game.key(Game.FIRE);
        Game.judgedWrong();
        assertTrue(Game.getInt("rawScore") < score);
    }
}
