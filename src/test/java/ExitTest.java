import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

    @Test
    public void backKeyOpensTheExitDialogAndYesEndsTheLoopAndDestroysTheMidlet() throws Exception {
        Game.toMainMenu();
        Game.key(Game.RIGHT_SOFT);
        assertTrue(Game.waitFor(() -> Game.top() == 40, 10000));
        assertEquals(53, Game.getInt("textIndex"));
        // the dialog opens on "No"; up selects "Yes", fire confirms
        Game.key(Game.UP);
        assertEquals(0, Game.getInt("selectedOption"));
        // the press alone is enough: the MIDlet is gone before a release could be sent
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(Game.FIRE);
        // the run loop ends, the MIDlet is destroyed through the engine the MIDlet set, and run()
        // drops the engine last
        assertTrue(Game.waitFor(() -> MIDletBridge.getMIDletAccess() == null, 10000));
        assertTrue(Game.waitFor(() -> GameLoop.engine == null, 10000));
        assertFalse((Boolean) Game.get("canvasReady"));
    }
}
