/**
 * Hit-test rectangle carrying an integer tag and an enabled flag; contains checks only geometry,
 * not enabled.
 */
final class ClickRegion {
    // Properties
    private int left;
    private int top;
    private int height;
    private int width;

    public int tag;
    // Flag set for if this rect is available
    public boolean enabled;

    // constructors
    ClickRegion(int left, int top, int width, int height, int tag, boolean enabled) {
        this.left = left;
        this.top = top;
        this.height = height;
        this.width = width;
        this.tag = tag;
        this.enabled = enabled;
    }

    /**
     * Edges are strict, so with left 10 and width 20, x 10 and 30 miss while 11 hits.
     */
    public final boolean contains(int x, int y) {
        return x > left && x < left + width && y > top && y < top + height;
    }
}
