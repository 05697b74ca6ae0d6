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
        for (char digit : String.valueOf(triangles).toCharArray()) {
            Game.tapButton(digit - '0');
        }
        int score = Game.judgedRight("bonusTime");
        // next figure (result cleared, figure loaded): another number by keys
        assertTrue(Game.waitFor(() -> Game.top() == 29 && Game.getInt("result") == 0
                && !(Boolean) Game.get("needsReload"), 10000));
        int answer = Game.getInt("messageTimer");
        int wrong = String.valueOf(answer + 1).length() == String.valueOf(answer).length() ? answer + 1 : answer - 1;
        for (char digit : String.valueOf(wrong).toCharArray()) {
            Game.key(digit);
        }
        Game.judgedWrong();
        assertEquals(score, Game.getInt("bonusTime"));
        Game.endSession();
    }
}
