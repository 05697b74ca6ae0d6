import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/**
 * Help (state 52) from the main menu: the seven tabs (five categories, stress, vision) and their
 * five pages each, browsed by touch (205 / 206), keys 4 / 6 and the arrows. Help from the pause
 * menu (one page) is checked in PauseMenuTest.
 */
public class HelpTest {

    private static int page() throws Exception {
        return Game.getInt("dragStartX") * 5 + Game.getInt("dragX");
    }

    /** The game shown must be the tab's entry, with its two help texts. */
    private static int shownGame() throws Exception {
        int tab = Game.getInt("dragStartX");
        int[] row = ((int[][]) Game.get("menuTable"))[tab];
        int game = Game.getInt("dragStartY");
        assertEquals(row[Game.getInt("dragX") * (tab < 5 ? 2 : 3) + 1], game);
        assertFalse(GameLoop.strings[334 + game].startsWith("#"));
        assertFalse(GameLoop.strings[369 + game].startsWith("#"));
        return game;
    }

    @Test
    public void helpShowsSevenTabsOfFivePages() throws Exception {
        Game.toMainMenu();
        Thread.sleep(1000);
        Game.tap(100, 540);
        assertTrue(Game.waitTop(52, 10000));
        Thread.sleep(600);
        assertEquals(0, Game.getInt("dragY"));

        Set<Integer> games = new HashSet<>();
        int[] pagesPerTab = new int[7];
        for (int n = 0; n < 35; n++) {
            assertEquals(n, page());
            games.add(shownGame());
            pagesPerTab[Game.getInt("dragStartX")]++;
            Game.tap(250, 60);
            int next = (n + 1) % 35;
            assertTrue(Game.waitFor(() -> page() == next, 10000));
        }
        for (int tab = 0; tab < 7; tab++) {
            assertEquals(5, pagesPerTab[tab]);
        }
        // every one of the 30 games has a page
        assertEquals(30, games.size());

        Game.tap(90, 60);
        assertTrue(Game.waitFor(() -> page() == 34, 10000));
        Game.key(54);
        assertTrue(Game.waitFor(() -> page() == 0, 10000));
        Game.key(52);
        assertTrue(Game.waitFor(() -> page() == 34, 10000));
        // the right and left arrows turn the pages as 6 and 4 do
        Game.key(-4);
        assertTrue(Game.waitFor(() -> page() == 0, 10000));
        Game.key(-3);
        assertTrue(Game.waitFor(() -> page() == 34, 10000));

        Game.tap(325, 612);
        assertTrue(Game.waitTop(2, 10000));
    }
}
