import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Game 14, word list (Memory category, high level): pick the word that went missing from the list. */
public class WordListTest {

    @Test
    public void missingWordScoresAnotherWordDoesNot() throws Exception {
        Game.startGame(1, 14, 2, 27);
        assertEquals(66, Game.getInt("level"));
        assertEquals(4, Game.getInt("choiceCount"));
        // the list is shown, then comes back with its last row blank: that word is choice pickIndex
        assertTrue(Game.waitFor(() -> Game.getInt("phase") == 1, 15000));
        int[] list = (int[]) Game.get("answerRow");
        assertEquals(list[list.length - 1], ((int[]) Game.get("deckOrder"))[Game.getInt("pickIndex")]);
        Game.tapButton(Game.getInt("pickIndex"));
        int score = Game.judgedRight("bonusTime");
        // next list: another word by keys (8 moves down a row of the 2 x 2 choices)
        // (the answer screen 11 steps down to this screen for a moment in each frame: wait for the
        // new round's phase 0 first)
        assertTrue(Game.waitFor(() -> Game.getInt("phase") == 0, 10000));
        assertTrue(Game.waitFor(() -> Game.getInt("phase") == 1, 15000));
        if (Game.getInt("selectedIndex2") == Game.getInt("pickIndex")) {
            Game.key('8');
        }
        Game.key(Game.FIRE);
        Game.judgedWrong();
        assertEquals(score, Game.getInt("bonusTime"));
        Game.endSession();
    }
}
