import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.Test;

/**
 * Game 32, maze (Focus list, middle level): walk to an exit within the move limit while the
 * switch walls swap every 2 s, by key and by touch. Reaching an exit scores; running out of
 * moves does not.
 */
public class MazeTest {

    private static final int[] DX = {-1, 0, 1, 0};
    private static final int[] DY = {0, -1, 0, 1};

    @Test
    public void exitWithinTheLimitScoresRunningOutOfMovesDoesNot() throws Exception {
        startGame(2, 19, 1, 32);
        assertEquals(33, Game.getInt("level"));
        int limit = Game.getInt("moveLimit");
        // to an exit, the first step by key and the others by touch, waiting for closed switch walls
        for (int step = 0; step < 300 && Game.top() == 32 && Game.getInt("result") == 0; step++) {
            int d = firstStep();
            if (!open(Game.getInt("playerColumn"), Game.getInt("playerRow"), d, false)) {
                Thread.sleep(100);
            } else if (Game.getInt("moveLimit") == limit) {
                Game.key("4268".charAt(d));
            } else {
                tapButton(new int[] {205, 203, 206, 204}[d]);
            }
            assertTrue(Game.waitFor(() -> Game.getInt("moveFrames") == 0, 5000));
        }
        assertTrue(Game.waitFor(() -> Game.top() == 11, 5000));
        assertEquals(1, Game.getInt("result"));
        assertEquals(1, Game.getInt("goodAnswers"));
        int score = Game.getInt("rawScore");
        assertTrue(score > 0);
        // next maze: back and forth away from the exits until no move is left
        assertTrue(Game.waitFor(() -> Game.top() == 32 && !(Boolean) Game.get("needsReload")
                && Game.getInt("result") == 0, 10000));
        for (int step = 0; step < 100 && Game.top() == 32; step++) {
            int x = Game.getInt("playerColumn");
            int y = Game.getInt("playerRow");
            for (int d = 0; d < 4; d++) {
                if (open(x, y, d, false) && !exit(x + DX[d], y + DY[d])) {
                    Game.key("4268".charAt(d));
                    break;
                }
            }
            assertTrue(Game.waitFor(() -> Game.getInt("moveFrames") == 0, 5000));
        }
        assertTrue(Game.waitFor(() -> Game.top() == 11, 5000));
        assertEquals(-1, Game.getInt("result"));
        assertEquals(0, Game.getInt("moveLimit"));
        assertEquals(1, Game.getInt("goodAnswers"));
        assertTrue(Game.getInt("rawScore") < score);
        endSession();
    }

    /**
     * The first step (0 left, 1 up, 2 right, 3 down) of a shortest path to an exit, switch walls
     * counted open (a breadth-first search over the cells).
     */
    private static int firstStep() throws Exception {
        int cols = Game.getInt("boardCols");
        int[] first = new int[Game.getInt("boardRows") * cols];
        boolean[] seen = new boolean[first.length];
        int[] queue = new int[first.length];
        int tail = 1;
        queue[0] = Game.getInt("playerColumn") * cols + Game.getInt("playerRow");
        seen[queue[0]] = true;
        for (int head = 0; head < tail; head++) {
            int c = queue[head];
            if (exit(c / cols, c % cols)) {
                return first[c];
            }
            for (int d = 0; d < 4; d++) {
                int n = c + DX[d] * cols + DY[d];
                if (open(c / cols, c % cols, d, true) && !seen[n]) {
                    seen[n] = true;
                    first[n] = head == 0 ? d : first[c];
                    queue[tail++] = n;
                }
            }
        }
        throw new AssertionError("no way out");
    }

    /**
     * Whether the player can step from x, y that way now, as updateMaze tests it, or (swaps) at
     * some time: a switch cell swaps its right and down walls.
     */
    private static boolean open(int x, int y, int d, boolean swaps) throws Exception {
        int nx = x + DX[d];
        int ny = y + DY[d];
        if (nx < 0 || ny < 0 || nx >= Game.getInt("boardRows") || ny >= Game.getInt("boardCols")) {
            return false;
        }
        if (swaps && (Boolean) (d < 2 ? cell(nx, ny, "isSwitch") : cell(x, y, "isSwitch"))) {
            return true;
        }
        return ((int[]) cell(nx, ny, "walls"))[(d + 2) % 4] != 1 && ((int[]) cell(x, y, "walls"))[d] == 0;
    }

    private static Object cell(int x, int y, String name) throws Exception {
        Object cell = ((Object[][]) Game.get("cells"))[x][y];
        Field f = cell.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(cell);
    }

    private static boolean exit(int x, int y) throws Exception {
        int[] goalX = (int[]) Game.get("goalX");
        int[] goalY = (int[]) Game.get("goalY");
        for (int i = 0; i < goalX.length; i++) {
            if (goalX[i] == x && goalY[i] == y) {
                return true;
            }
        }
        return false;
    }

    /**
     * From the start to a game of the training lists: unlocks everything with the *#1397 code,
     * lets the main menu rebuild (More games and back), opens Training, picks the list (0-4 a
     * category, 6 vision), the game (its index) and the difficulty, confirms the instructions and
     * waits for the first round of the game's screen.
     */
    private static void startGame(int list, int game, int difficulty, int screen) throws Exception {
        Game.toMainMenu();
        for (int code : new int[] {'*', '#', '1', '3', '9', '7'}) {
            Game.key(code);
        }
        Game.tap(80, 412);
        assertTrue(Game.waitFor(() -> Game.top() == 70, 3000));
        Game.key(Game.RIGHT_SOFT);
        assertTrue(Game.waitFor(() -> Game.top() == 2 && GameLoop.screenId == 2, 20000));
        Thread.sleep(1000);
        Game.tap(60, 280);
        assertTrue(Game.waitFor(() -> Game.top() == 41, 3000));
        choose("selectedIndex", list < 5 ? 0 : list - 4, list < 5 ? 5 : 37 + list);
        if (list < 5) {
            choose("selectedIndex", list, 4);
        }
        choose("currentLevel", game, 6);
        choose("answerSlot", difficulty, 60);
        Thread.sleep(500);
        Game.key(Game.FIRE);
        assertTrue(Game.waitFor(() -> Game.top() == screen && (Boolean) Game.get("active")
                && !(Boolean) Game.get("needsReload"), 10000));
    }

    private static void choose(String field, int value, int next) throws Exception {
        Thread.sleep(1000);
        for (int i = 0; i < 12 && Game.getInt(field) != value; i++) {
            Game.key(Game.DOWN);
        }
        assertEquals(value, Game.getInt(field));
        Game.key(Game.FIRE);
        assertTrue(Game.waitFor(() -> Game.top() == next, 20000));
    }

    /** Touches the middle of the last added touch area with this id, once the screen has added it. */
    private static void tapButton(int tag) throws Exception {
        for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            Vector<?> buttons = (Vector<?>) Game.get("buttons2");
            for (int i = buttons.size() - 1; i >= 0; i--) {
                Object b = buttons.elementAt(i);
                if (field(b, "tag") == tag) {
                    Game.tap(field(b, "left") + field(b, "width") / 2, field(b, "top") + field(b, "height") / 2);
                    return;
                }
            }
        }
        throw new AssertionError("no touch area " + tag);
    }

    private static int field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.getInt(o);
    }

    /** Ends the session with the *#363 code (no time left) and waits for its results (25). */
    private static void endSession() throws Exception {
        for (int code : new int[] {'*', '#', '3', '6', '3'}) {
            Game.key(code);
        }
        assertTrue(Game.waitFor(() -> Game.top() == 25, 15000));
    }
}
