import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Game 16, triangles (Vision list, high level): type the number of triangles in the figure on the pad. */
public class TrianglesTest {

    @Test
    public void triangleCountScoresAnotherNumberDoesNot() throws Exception {
        Game.startGame(6, 16, 2, 29);
        assertEquals(66, Game.getInt("level"));
        // a touch counts once the screen has laid out its pad
        assertTrue(Game.waitFor(() -> !(Boolean) Game.get("needsLayout2"), 10000));
        // the count by touch on the pad's keys
        int triangles = Game.getInt("triangleTotal");
        assertEquals(triangles, Game.getInt("messageTimer"));
        Game.enterNumber(triangles, true);
        int score = Game.judgedRight("bonusTime");
        // next figure (result cleared, figure loaded): another number by keys
        assertTrue(Game.round(29, () -> true));
        Game.enterNumber(Game.otherNumber(Game.getInt("messageTimer")), false);
        Game.judgedWrong();
        assertEquals(score, Game.getInt("bonusTime"));
        Game.endSession();
    }
}
