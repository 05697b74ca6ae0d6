import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The pause menu (state 13) in a game of the daily test (mode 1, row 1 hidden) and in training
 * (mode 0): opened by the pause button 201 and by the left soft key, and each row through its
 * yes/no dialog (40) where it has one.
 */
public class PauseMenuTest {

    /** The state of the game being played (pairTable holds state, key per game). */
    private static int gameState() throws Exception {
        return ((int[]) Game.get("pairTable"))[2 * Game.getInt("currentLevel")];
    }

    /** Taps through the messages, interstitial and intro until the countdown runs, then waits for its end. */
    private static void playFromIntro() throws Exception {
        for (int i = 0; i < 80 && Game.top() != 10; i++) {
            int top = Game.top();
            if (top == 53 || top == 61 || top == 60) {
                Game.tap(180, 500);
            }
            Thread.sleep(700);
        }
        assertEquals("no countdown", 10, Game.top());
        assertTrue("no game after the countdown", Game.waitTop(gameState(), 60000));
        Thread.sleep(300);
    }

    private static void dialog(int rowX, int rowY, int question) throws Exception {
        Game.tapTo(rowX, rowY, 40);
        assertEquals(question, Game.getInt("textIndex"));
    }

    @Test
    public void rowsOfThePauseMenuInTheDailyTestAndInTraining() throws Exception {
        Game.toMainMenu();
        Thread.sleep(1000);
        Game.tap(100, 200); // Daily test: the first test starts at once
        playFromIntro();
        int game = gameState();
        assertEquals(1, Game.getInt("gameMode2"));

        // pause button, then resume
        Game.tapTo(30, 600, 13);
        assertEquals("row 1 (change game) is hidden in the daily test", 0, ((int[][]) Game.get("pauseMenuItems"))[1][1]);
        Game.tapTo(180, 159, game);

        // left soft key; sound menu: music and effects toggle, Back returns
        Game.keyTo(Game.LEFT_SOFT, 13);
        Game.tapTo(180, 293, 51);
        boolean music = (Boolean) Game.get("isWaiting");
        boolean effects = (Boolean) Game.get("soundFxEnabled");
        Game.tap(180, 170);
        Game.tap(180, 245);
        assertTrue(Game.waitFor(() -> (Boolean) Game.get("isWaiting") != music
                && (Boolean) Game.get("soundFxEnabled") != effects, 10000));
        Game.tapTo(325, 612, 13);

        // help for this game only: no browsing to other entries
        Game.tapTo(180, 360, 52);
        assertEquals(1, Game.getInt("dragY"));
        assertEquals(Game.getInt("currentLevel"), Game.getInt("dragStartY"));
        Game.tap(250, 60);
        Thread.sleep(300);
        assertEquals(Game.getInt("currentLevel"), Game.getInt("dragStartY"));
        Game.keyTo(Game.RIGHT_SOFT, 13);

        // "no" in the restart and exit dialogs goes back to the pause menu
        dialog(180, 226, 58);
        Game.tapTo(180, 372, 13);
        dialog(180, 494, 53);
        Game.tapTo(180, 372, 13);
        assertTrue((Boolean) Game.get("canvasReady"));

        // restart: the game starts over under a new countdown
        dialog(180, 226, 58);
        Game.tap(180, 312);
        playFromIntro();
        assertEquals(game, gameState());

        // quit to the main menu; the unlock code opens training on the way
        Game.tapTo(30, 600, 13);
        Game.type("*#1397");
        dialog(180, 427, 52);
        Game.tap(180, 312);
        assertTrue(Game.waitTop(2, 30000));
        Thread.sleep(1500);

        // training: mode menu, category, game, difficulty
        Game.tapTo(100, 280, 41);
        Game.tapTo(180, 200, 5);
        Game.tapTo(180, 200, 4);
        Game.tapTo(180, 200, 6);
        Game.tap(180, 200);
        playFromIntro();
        assertEquals(0, Game.getInt("gameMode2"));

        // change game: back to the category list under the training menus
        Game.tapTo(30, 600, 13);
        assertEquals(1, ((int[][]) Game.get("pauseMenuItems"))[1][1]);
        dialog(180, 226, 54);
        Game.tap(180, 312);
        assertTrue(Game.waitTop(5, 30000));
        int[] stack = (int[]) Game.get("stateStack");
        assertEquals(2, stack[0]);
        assertEquals(41, stack[1]);
    }
}
