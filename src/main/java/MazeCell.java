final class MazeCell {
    /**
     * One wall per side: 0 left, 1 up, 2 right, 3 down; 1 is a wall and 0 an opening. A new cell
     * is closed on all four sides.
     */
    public int[] walls = {1, 1, 1, 1};
    // Column and row of the cell on the board
    public int x;
    public int y;
    // Set once a search or the maze carving has passed this cell
    public boolean visited;
    // Set once the cell holds a marker; its entry and exit walls are drawn in the marker colour
    public boolean marked;
    public int entrySide = -1;
    public int exitSide = -1;
    // A switch cell keeps walls[toggleWall] and walls[pairedWall] opposite and swaps them
    public boolean isSwitch;
    public int toggleWall;
    public int pairedWall;

    /**
     * Marks the cell and makes it a switch on its right and down walls. Once the board is built,
     * a closed wall between two cells is stored only by the cell to the left or above, so these
     * two walls alone decide whether the cell opens right and down. If both are open or both
     * closed, the right one is closed and the down one opened, so that exactly one of them is
     * open; the maze update then swaps them each time its timer runs out. Callers only mark cells
     * off the board edge.
     */
    public final void placeMarker() {
        marked = true;
        isSwitch = true;
        toggleWall = 2;
        pairedWall = 3;
        entrySide = toggleWall;
        exitSide = pairedWall;
        if (walls[toggleWall] == walls[pairedWall]) {
            walls[toggleWall] = 1;
            walls[pairedWall] = 0;
        }
    }
}
