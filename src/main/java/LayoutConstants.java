/**
 * Holds shared constant tables of layout positions, sizes, speeds and colors. Only panelWidth,
 * panelHeight and cellWidths are turned into Q20.12 fixed point through FixedMath.toFixed, which
 * runs when this class loads; the other tables stay plain integers.
 */
public final class LayoutConstants
{

	// ---- Public constants ----
	public static final int panelWidth = FixedMath.toFixed(88);
	/**
	 * Stored shifted left by 12, so 66 becomes 270336; FixedMath.toPixelsCeil turns it back into
	 * 66.
	 */
	public static final int panelHeight = FixedMath.toFixed(66);

	/**
	 * The two rows have different lengths, five and four, and each row steps by 20.
	 */
	public static final int[][] sideSlots = { { 48, 68, 88, 108, 128 }, { 100, 120, 140, 160 } };

	public static final int[][] segmentPoints = { { 50, 162, 127, 162 }, { 29, 162, 87, 162, 145, 162 },
			{ 50, 162, 127, 162, 50, 177, 127, 177 } };

	/**
	 * Five entries for indexes 0 to 4, and no value is larger than the one before it.
	 */
	public static final int[] levelSpeeds = { 100, 100, 92, 82, 75 };

	/**
	 * The hex literals equal 44, 66, 88, 110 and 132, which step by 22.
	 */
	public static final int[] stepSizes = { 0x2c, 0x42, 0x58, 0x6e, 0x84 };

	/** Fixed-point values. */
	static final int[] cellWidths = { FixedMath.toFixed(66), FixedMath.toFixed(125), FixedMath.toFixed(112), FixedMath.toFixed(125),
			FixedMath.toFixed(85), FixedMath.toFixed(107), FixedMath.toFixed(85), FixedMath.toFixed(132) };

	public static final int[] tickPositions = { 80, 95, 110, 125, 140, 155, 170 };

	public static final int[] sliderSegments = { 176, 45, 176, 40, 176, 140, 176, 31 };

	public static final int[] offsets = { -9, -5, 0, 10, 9, -5 };

	public static final int[][] lineTopPoints = { { 46, 157, 104, 157 }, { 36, 157, 75, 157, 114, 157 },
			{ 31, 157, 61, 157, 91, 157, 121, 157 } };

	public static final int[][] lineBottomPoints = { { 60, 120, 128, 120 }, { 5, 43, 44, 43, 95, 43, 133, 43 },
			{ 5, 30, 44, 30, 5, 82, 95, 30, 133, 30, 95, 82 },
			{ 5, 30, 44, 30, 5, 82, 44, 82, 95, 30, 133, 30, 95, 82, 133, 82 } };

	/**
	 * Row i holds i + 2 values, from two in the first row to six in the last.
	 */
	public static final int[][] barPositions = { { 68, 108 }, { 53, 88, 123 }, { 43, 73, 103, 133 },
			{ 18, 53, 88, 123, 158 }, { 28, 52, 76, 100, 124, 148 } };

	public static final int[] bonusTable = { 0x3c, 2, 1, 0x46, 4, 2, 0x3c, 4, 2, 0x37, 8, 2, 0x2d, 9, 2 };

	public static final int[] pointSizes = { 8, 12, 16, 20, 24, 28, 32, 36, 39, 38, 41, 40 };

	public static final int[][] rowCoordinates = { { 70, 80, 150 }, { 60, 80, 160 }, { 45, 80, 180 } };

	/** RGB colors. */
	public static final int[] colorsA = { 4235512, 16308288, 10502392, 2685040, 16283712 };

	/** RGB colors. */
	public static final int[] colorsB = { 3500916, 8345388, 10971084, 3307575, 8346473, 7034493, 415513 };
}
