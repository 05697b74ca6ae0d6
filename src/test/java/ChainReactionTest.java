import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Game 12, chain reaction (Visual category, high level): pick the starter that reaches every target. */
public class ChainReactionTest {

    @Test
    public void markedStarterScoresAnotherStarterDoesNot() throws Exception {
        Game.startGame(3, 12, 2, 24);
        assertEquals(66, Game.getInt("level"));
        // the starter whose chain reaches every target (the layout's marked row), by touch
        assertTrue(Game.round(24, () -> Game.getInt("phase") == 0 && (Boolean) Game.get("buttonsDirty")));
        Game.tapButton(starter());
        assertTrue(Game.waitFor(() -> Game.top() == 11, 8000));
        assertEquals(1, Game.getInt("result"));
        assertEquals(Game.getInt("targetCount"), Game.getInt("doneCount"));
        assertEquals(1, Game.getInt("goodAnswers"));
        int score = Game.getInt("bonusTime");
        assertTrue(score > 0);
        // next layout: another starter, by keys (6 moves right, 5 or fire sets it off)
        assertTrue(Game.round(24, () -> Game.getInt("phase") == 0 && (Boolean) Game.get("buttonsDirty")));
        int other = (starter() + 1) % ((int[]) Game.get("carIndexes")).length;
        while (Game.getInt("activeSpriteCount") != other) {
            Game.key('6');
        }
        Game.key(Game.FIRE);
        assertTrue(Game.waitFor(() -> Game.top() == 11, 8000));
        assertEquals(-1, Game.getInt("result"));
        assertTrue(Game.getInt("doneCount") < Game.getInt("targetCount"));
        assertEquals(1, Game.getInt("goodAnswers"));
        assertEquals(1, Game.getInt("colEnd"));
        assertEquals(score, Game.getInt("bonusTime"));
        Game.endSession();
    }

    /** The marked row's place among the starters (the ids of their touch areas). */
    private static int starter() throws Exception {
        int[] starters = (int[]) Game.get("carIndexes");
        for (int i = 0; i < starters.length; i++) {
            if (starters[i] == Game.getInt("markerIndex")) {
                return i;
            }
        }
        throw new AssertionError("no marked starter");
    }
}
