import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Game 14, overtaking (Memory category, low level): the car races, stops, and the player types
 * its place on the number pad (7): the cars ahead of it, plus one.
 */
public class OvertakingTest {

    @Test
    public void placeOfTheCarScoresAnotherNumberDoesNot() throws Exception {
        Game.startGame(1, 3, 0, 14);
        assertEquals(0, Game.getInt("level"));
        assertTrue(Game.waitFor(() -> Game.top() == 7, 30000));
        assertEquals(GameLoop.strings[508], Game.get("header"));
        Thread.sleep(500);
        // the place by touch on the pad
        int place = Game.getInt("messageTimer");
        Game.enterNumber(place, true);
        int score = Game.judgedRight("bonusTime");
        // next race: another number by keys
        // the top reads 14 for an instant while the pad and result are still up: wait until it holds
        assertTrue(Game.round(14, () -> true));
        assertTrue(Game.waitFor(() -> Game.top() == 7, 30000));
        Thread.sleep(500);
        Game.enterNumber(Game.otherNumber(Game.getInt("messageTimer")), false);
        Game.judgedWrong();
        assertEquals(score, Game.getInt("bonusTime"));
        assertTrue(Game.waitFor(() -> Game.top() == 14, 10000));
        Game.endSession();
    }
}
