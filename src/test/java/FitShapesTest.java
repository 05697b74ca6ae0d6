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
        assertTrue(Game.waitScreen(11, 10000));
        assertEquals(1, Game.getInt("result"));
        assertEquals(1, Game.getInt("goodAnswers"));
        int score = Game.getInt("rawScore");
        assertTrue(score > 0);
        // next round: a tap anywhere while it is far inside the band's inner edge
        assertTrue(Game.round(37, () -> (Boolean) Game.get("ballActive")));
        assertTrue(Game.waitFor(() -> margin() <= -15, 10000));
        Game.tap(180, 300);
        assertTrue(Game.waitScreen(11, 10000));
        assertEquals(-1, Game.getInt("result"));
        assertEquals(1, Game.getInt("goodAnswers"));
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
        int sides = Game.getInt("ballCount");
        int thickness = Game.getInt("ballSpeed2");
        int base = Game.getInt("ballBaseY");
        int inner = Game.getInt("ballGravity");
        int width = Game.getInt("ballDelay");
        double span = thickness / Math.sin((sides - 2) * Math.PI / 2 / sides);
        double upper = base + thickness / 2 - (inner + width / 2);
        double lower = inner - width / 2 - (base - span / 2);
        return Math.min(upper, lower);
    }
}
