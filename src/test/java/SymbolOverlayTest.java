import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Game 33, symbol overlay (middle level): pick the hidden card among three, by touch and by keys. */
public class SymbolOverlayTest {

    @Test
    public void rightCardScoresWrongCardDoesNot() throws Exception {
        Game.startGame(0, 20, 1);
        assertTrue(Game.round(33, () -> Game.getInt("phase") == 1));
        // the right card by touch: zone k is the column centred at x 90 + 90k
        Game.tap(90 + 90 * Game.getInt("columnBase"), 413);
        int score = Game.judgedRight("rawScore");
        // next round: a wrong card by keys (6 moves right)
        assertTrue(Game.round(33, () -> Game.getInt("phase") == 1));
        Game.key('6');
        if (Game.getInt("currentRing") == Game.getInt("columnBase")) {
            Game.key('6');
        }
        Game.key(Game.FIRE);
        Game.judgedWrong();
        assertTrue(Game.getInt("rawScore") < score);
    }
}
