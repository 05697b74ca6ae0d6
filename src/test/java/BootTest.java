import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BootTest {

    @Test
    public void midletStartsGameLoopIntoItsLoadingScreen() throws Exception {
        Game.start();
        assertTrue(Game.waitFor(() -> GloftBRC3.gameLoop != null && GameLoop.engine != null, 10000));
        // run() loads the boot records, then requests state 0, whose loading pass fills the sprites.
        assertTrue(Game.waitFor(() -> GameLoop.sprites != null && GameLoop.sprites[2] != null && GameLoop.screenId == 0, 10000));
    }
}
