import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Game 37, fit the shapes (middle level): press while the inner shape fits the band, by keys and by touch. */
public class FitShapesTest {

    @Test
    public void pressInTheBandScoresPressOutsideDoesNot() throws Exception {
        Game.startGame(3, 24, 1);
        assertTrue(Game.round(37, () -> (Boolean) Game.get("ballActive")));
        // by keys, while the inner shape is well inside the band
        assertTrue(Game.waitFor(() -> margin() >= 5, 10000));
        Game.key(Game.FIRE);
        int score = Game.judgedRight("rawScore");
        // next round: a tap anywhere while it is far inside the band's inner edge; a round whose
        // shape turns back (at ballMax) before that is answered inside and the next one taken
        int good = 1;
        assertTrue(Game.round(37, () -> (Boolean) Game.get("ballActive")));
        while (Game.getInt("ballMax") - Game.getInt("ballDelay") / 2 - lowerEdge() > -15) {
            assertTrue(Game.waitFor(() -> margin() >= 5, 10000));
            Game.key(Game.FIRE);
            assertTrue(Game.waitScreen(11, 10000));
            assertEquals(++good, Game.getInt("goodAnswers"));
            score = Game.getInt("rawScore");
            assertTrue(Game.round(37, () -> (Boolean) Game.get("ballActive")));
        }
        assertTrue(Game.waitFor(() -> margin() <= -15, 10000));
        Game.tap(180, 300);
        assertTrue(Game.waitScreen(11, 10000));
        assertEquals(-1, Game.getInt("result"));
        assertEquals(good, Game.getInt("goodAnswers"));
        assertEquals(1, Game.getInt("colEnd"));
        assertTrue(Game.getInt("rawScore") < score);
    }

    /**
     * How far the inner shape (size ballGravity, width ballDelay) lies inside the band: the band
     * runs from ballBaseY + thickness / 2 down to ballBaseY minus half its width at a corner,
     * the thickness over the sine of half the corner's angle, (n - 2) / n of a quarter turn
     * (the game's fixedCos gives that sine). Negative when outside.
     */
    private static double margin() throws Exception {
        int thickness = Game.getInt("bandWidth");
        int base = Game.getInt("ballBaseY");
        int inner = Game.getInt("ballGravity");
        int width = Game.getInt("ballDelay");
        double upper = base + thickness / 2 - (inner + width / 2);
        double lower = inner - width / 2 - lowerEdge();
        return Math.min(upper, lower);
    }

    /** The band's inner edge, ballBaseY less half its width at a corner. */
    private static double lowerEdge() throws Exception {
        int sides = Game.getInt("ballCount");
        double span = Game.getInt("bandWidth") / Math.sin((sides - 2) * Math.PI / 2 / sides);
        return Game.getInt("ballBaseY") - span / 2;
    }
}
