import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Game 18, card balance (list 0, middle level): pick the face-down right card that makes both hands total the same. */
public class CardsTest {

    @Test
    public void balancingCardScoresAnotherCardDoesNot() throws Exception {
        Game.startGame(0, 18, 1, 30);
        assertEquals(33, Game.getInt("level"));
        // a touch counts once the screen has laid out its touch areas
        assertTrue(Game.waitFor(() -> !(Boolean) Game.get("needsLayout2"), 10000));
        // the hidden card (at pickIndex among the choices) by touch; its rank balances the hands
        int[] left = (int[]) Game.get("handA");
        int[] right = (int[]) Game.get("handB");
        int[] choices = (int[]) Game.get("deckOrder");
        int pick = Game.getInt("pickIndex");
        assertEquals(ranks(left), ranks(right) + choices[pick] % 13 + 1);
        Game.tapButton(pick);
        int score = Game.judgedRight("bonusTime");
        // next deal: another card by keys
        assertTrue(Game.round(30, () -> Game.getInt("lastChoice") < 0));
        int wrong = (Game.getInt("pickIndex") + 1) % Game.getInt("choiceCount");
        for (int i = 0; i < 6 && Game.getInt("selectedIndex2") != wrong; i++) {
            Game.key('6');
        }
        assertEquals(wrong, Game.getInt("selectedIndex2"));
        Game.key(Game.FIRE);
        Game.judgedWrong();
        assertEquals(score, Game.getInt("bonusTime"));
        Game.endSession();
    }

    /** The total of a hand's ranks (card % 13 + 1); -1 is no card, 104 the face-down one. */
    private static int ranks(int[] hand) {
        int total = 0;
        for (int card : hand) {
            if (card >= 0 && card < 104) {
                total += card % 13 + 1;
            }
        }
        return total;
    }
}
