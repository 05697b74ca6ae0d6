import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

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
        Game.startGame(2, 19, 1, 32);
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
                Game.tapButton(new int[] {205, 203, 206, 204}[d]);
            }
            assertTrue(Game.waitFor(() -> Game.getInt("moveFrames") == 0, 5000));
        }
        int score = Game.judgedRight("rawScore");
        // next maze: back and forth away from the exits until no move is left
        assertTrue(Game.round(32, () -> true));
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
        Game.endSession();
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
}
