import java.io.InputStream;
import java.util.Random;

/**
 * All state is static, so the resource reader and the tables are shared by every caller. The trig
 * helpers need shortTable filled by loadTables first.
 */
public final class FixedMath
{

	// ---- Fixed-point format (Q20.12) ----
	public static final int FP_SHIFT = 12;
	/**
	 * Example: 1.5 is 6144 and -0.25 is -1024.
	 */
	public static final int FP_ONE = 1 << FP_SHIFT;   // 1.0 in Q20.12
	public static final int FP_HALF = FP_ONE >> 1;   // 0.5 in Q20.12 (rounding bias)

	// -------------------------------------------------------------------------
	// Constants & random seed
	// -------------------------------------------------------------------------

	static Random random = new Random();
	/**
	 * Private and starting at 0, so randomInt yields the same sequence on every run.
	 */
	private static long seed;

	/**
	 * Pseudo-random integer in [min, max] from a simple LCG.
	 */
	public static int randomInt(int min, int max)
	{
		// Swapped bounds are accepted, so randomInt(6, 1) behaves like randomInt(1, 6).
		if (min > max)
		{
			int temp = min;
			min = max;
			max = temp;
		}
		// Keeps seed in [0, 14348906]. The int cast below therefore never loses bits, and the
		// remainder is never negative.
		seed = (seed * 59050L + 177148L) % 14348907L;
		// Example: min 1 and max 6 give seed % 6 + 1, which is in 1..6.
		return (int) seed % (max - min + 1) + min;
	}

	public static final boolean rectsIntersect(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4)
	{
		// Edges are inclusive, so boxes that only touch count as intersecting. Expects x1 <= x2,
		// y1 <= y2, x3 <= x4 and y3 <= y4.
		if ((y4 < y1) || (y3 > y2) || (x4 < x1) || (x3 > x2))
		{
			return false;
		}
		return true;
	}

	static int randomRange(int min, int max)
	{
		// Equal bounds return that value without drawing a number from random.
		if (max != min)
		{
			int i = random.nextInt();
			if (i < 0)
			{
				i *= -1;
			}

			// Expects min < max. Example: min 2 and max 4 yield 2 + i % 3.
			return min + i % (max - min + 1);
		}
		else
		{
			return max;
		}
	}

	// -------------------------------------------------------------------------
	// Fixed-point <-> int conversions
	// -------------------------------------------------------------------------

	/** Sine table: 512 entries (0..511). Covers angles 0..360 degrees. */
	static short[] shortTable;

	/**
	 * Rounds away from zero rather than up. Example: 4097 (just over 1.0) gives 2, and -4097 gives
	 * -2.
	 */
	public static int toPixelsCeil(int fixed)
	{
		int result;
		if (fixed > 0)
		{
			// Positive: add (0.9999) offset then truncate -> ceil(fixed)
			result = (fixed + FP_ONE - 1) >> FP_SHIFT;
		}
		else if (fixed < 0)
		{
			// Negative: round the magnitude up and keep the sign
			result = -((-fixed + FP_ONE - 1) >> FP_SHIFT);
		}
		else
		{
			result = 0;
		}
		return result;
	}

	/**
	 * Format a fixed-point value with two decimals into text entry 1491, which
	 * holds the placeholders [I] (integer part) and [D] (decimals); 1492 is the
	 * birth-date label "Day".
	 */
	public static String formatFixed(int fixed)
	{
		// Both divisions truncate toward zero. Example: 6144 (1.5) gives 1 and 2048 * 100 / 4096 =
		// 50. 4300 gives 1 and 4, shown as "04".
		String sign = fixed < 0 ? "-" : "";
		long magnitude = Math.abs((long) fixed);
		int intPart = (int) (magnitude / FP_ONE);
		int fracPart = (int) (magnitude % FP_ONE * 100 / FP_ONE);
		String pad = "";
		if (fracPart < 10)
		{
			pad = "0";
		}
		String text = GameLoop.replaceToken(GameLoop.strings[1491], "[I]", sign + intPart);
		return GameLoop.replaceToken(text, "[D]", pad + fracPart);
	}

	/**
	 * Divides by 4096, truncating toward zero, so -1 gives 0 where a plain >> would give -1. It
	 * scales a product of two Q20.12 values back down.
	 */
	public static int longToFixed(long val)
	{
		int result;
		if (val > 0L)
		{
			// Shift right to remove fractional bits
			result = (int) (val >> FP_SHIFT);
		}
		else if (val < 0L)
		{
			// Round magnitude toward zero
			result = (int) -((-val) >> FP_SHIFT);
		}
		else
		{
			result = 0;
		}
		return result;
	}

	/** 128-entry table filled by loadTables. */
	static int[] intTable;

	/** 256-entry table filled by loadTables. */
	static int[] intTable2;

	/** Integer to fixed-point: plain left shift (no overflow guard). */
	public static int toFixed(int val)
	{
		// Example: 88 becomes 360448. A negative input shifts its magnitude, so -1 becomes -4096.
		int result;
		if (val > 0)
		{
			result = val << FP_SHIFT;
		}
		else if (val < 0)
		{
			result = -((-val) << FP_SHIFT);
		}
		else
		{
			result = 0;
		}
		return result;
	}

	private static int subtractFixed(int a, int b)
	{
		return a - b;
	}

	// -------------------------------------------------------------------------
	// Fixed-point arithmetic
	// -------------------------------------------------------------------------

	/**
	 * Fixed-point multiply of two Q20.12 ints; result shifted back by 12, no
	 * rounding.
	 */
	public static int fixedMul(int a, int b)
	{
		// The product is formed in long, so two Q20.12 operands cannot overflow before the shift.
		// Unlike longToFixed this floors: fixedMul(-1, 1) is -1, not 0.
		long l = (long) a * b;
		// Arithmetic right shift drops 12 fractional bits
		return (int) (l >> FP_SHIFT);
	}

	/**
	 * Fixed-point divide: result = (a << FP_SHIFT) / b. - No overflow guard
	 */
	public static int fixedDiv(int a, int b)
	{
		// Example: fixedDiv(4096, 8192) is 2048 (1.0 / 2.0 = 0.5). The quotient truncates toward
		// zero, and b == 0 throws ArithmeticException.
		long num = (long) a << FP_SHIFT;
		// Long division keeps the shifted numerator from overflowing
		return (int) (num / b);
	}

	// -------------------------------------------------------------------------
	// Trigonometry: sin/cos tables and angle helpers
	// -------------------------------------------------------------------------

	/**
	 * Load the lookup tables used by this class from the open resource. Each of
	 * the three entries is optional (a negative index skips it).
	 */
	static void loadTables(int shortsIdx, int sinIdx, int cosIdx) throws Exception
	{
		// Load the 512-entry sine table of signed shorts
		if (shortsIdx >= 0)
		{
			// Needs a successful openResource, because seekEntry reads offsets. The tables are
			// read in this order, and a backward seek reopens the resource.
			seekEntry(shortsIdx);

			shortTable = new short[512];
			int i;

			for (i = 0; i < shortTable.length; i++)
			{
				// Assemble signed 16-bit value from two bytes (first byte low, second high)
				shortTable[i] = (short) ((readRawByte() & 0xff) | (((readRawByte() & 0xff) << 8)));
			}
		}

		// Load the 128-entry int table
		if (sinIdx >= 0)
		{
			seekEntry(sinIdx);
			intTable = new int[128];

			int i;

			for (i = 0; i < intTable.length; i++)
			{
				intTable[i] = (readPackedInt());
			}
		}

		// Load the 256-entry int table
		if (cosIdx >= 0)
		{
			seekEntry(cosIdx);
			intTable2 = new int[256];
			int i;

			for (i = 0; i < intTable2.length; i++)
			{
				intTable2[i] = (readPackedInt());
			}
		}

		// The created generator is discarded
		new Random(System.currentTimeMillis());
	}

	/**
	 * Step source toward target by stepSize, clamped not to overshoot. Works for
	 * both directions; result equals target when fully reached.
	 */
	static int stepToward(int source, int stepSize, int target)
	{
		// The sign of stepSize is ignored; the direction comes from source versus target. Example:
		// (10, 3, 12) gives 12 and (10, -3, 0) gives 7. A zero step leaves source unchanged.
		if (source == target)
		{
			return source;
		}
		boolean isIncreasing = source < target;
		int magnitude = Math.abs(stepSize);
		int steppedValue = source + (isIncreasing ? magnitude : -magnitude);

		if (isIncreasing && steppedValue >= target)
		{
			return target; // Clamp: do not cross the target on the way up
		}
		if (!isIncreasing && steppedValue <= target)
		{
			return target; // Clamp: do not cross the target on the way down
		}
		return steppedValue; // Still approaching the target; return partial step
	}

	// -------------------------------------------------------------------------
	// Vector helpers (2-D stride-2 arrays)
	// -------------------------------------------------------------------------

	private static boolean vectorsEqual(int[] a, int[] b)
	{
		// Compares only elements 0 and 1. Two nulls count as equal.
		if (a == null && b != null)
		{
			return false;
		}
		if (a != null && b == null)
		{
			return false;
		}
		if (a == null && b == null)
		{
			return true;
		}
		return a[0] == b[0] && a[1] == b[1];
	}

	/** Returns to - from, component-wise. */
	private static int[] subtractVectors(int[] from, int[] to)
	{
		return new int[] { subtractFixed(to[0], from[0]), subtractFixed(to[1], from[1]) };
	}

	/**
	 * Rotate (x, y) by a fixed-point angle and store the result in out.
	 */
	public static void rotate(int x, int y, int angle, int[] out)
	{
		// The angle is in sinFixed units, rounded to an integer table index, so toFixed(128) is a
		// quarter turn. The long products are scaled back by longToFixed, which truncates toward
		// zero.
		int sin = sinFixed(angle);
		int cos = cosFixed(angle);
		out[0] = longToFixed((long) x * cos - (long) y * sin);
		out[1] = longToFixed((long) x * sin + (long) y * cos);
	}

	private static int vectorLength(int[] v)
	{
		// Axis-aligned vectors skip the square root.
		if (v[0] == 0)
		{
			return Math.abs(v[1]);
		}
		if (v[1] == 0)
		{
			return Math.abs(v[0]);
		}
		// The squares are formed in long. The result keeps the components' units: (12288, 16384),
		// i.e. (3.0, 4.0), gives 20480 (5.0).
		long squared = (long) v[0] * v[0] + (long) v[1] * v[1];
		return (int) isqrt(squared);
	}

	private static void normalizeScale(int[] v, int factor)
	{
		// Normalizing first leaves the result at length factor.
		normalize(v);
		scaleVector(v, factor);
	}

	/** Scale v to unit length; a zero-length vector stays zero. */
	private static void normalize(int[] v)
	{
		// Example: (3, 4) with length 5 becomes (2457, 3276), about (0.6, 0.8) in Q20.12. A zero
		// vector stays zero instead of being divided by zero.
		int length = vectorLength(v);
		if (length != 0)
		{
			v[0] = fixedDiv(v[0], length);
			v[1] = fixedDiv(v[1], length);
			return;
		}
		v[0] = 0;
		v[1] = 0;
	}

	private static void scaleVector(int[] v, int factor)
	{
		v[0] = fixedMul(v[0], factor);
		v[1] = fixedMul(v[1], factor);
	}

	/**
	 * Step `source` toward `target` by up to `stepSize` along the line between
	 * them. Mutates source in place; returns true once source equals target.
	 */
	public static boolean moveTowardVector(int[] source, int stepSize, int[] target)
	{
		// 1. Direction = target - source
		int[] direction = subtractVectors(source, target);

		// 2. Normalize direction to unit length, then scale by stepSize
		normalizeScale(direction, stepSize);

		// 3. Component-wise: source[i] += +-|direction[i]|, clamped to target
		int centered = Math.abs(direction[0]);
		// Only magnitudes are passed, and stepToward takes the sign from where the target lies.
		// Each axis is clamped on its own, so neither overshoots.
		source[0] = stepToward(source[0], centered, target[0]);
		centered = Math.abs(direction[1]);
		source[1] = stepToward(source[1], centered, target[1]);

		// 4. True once the target has been reached
		return vectorsEqual(source, target);
	}

	/**
	 * Check whether value falls within [bound1, bound2] (order normalized).
	 */
	static boolean inRange(int value, int bound1, int bound2)
	{
		if (bound1 > bound2)
		{
			// Swap so bound1 <= bound2
			int tmp = bound2 + bound1;
			// The sum may overflow, but int arithmetic wraps, so the two subtractions still
			// recover the original values.
			bound1 = tmp - bound1;
			bound2 = tmp - bound1;
		}
		return value >= bound1 && value <= bound2;
	}

	/**
	 * Round a fixed-point value to integer: adds +-0.5 then truncates toward zero.
	 * Returns 0 for input 0.
	 */
	private static int roundFixed(int n)
	{
		int rounded;
		if (n > 0)
		{
			// Rounds half away from zero: 6144 (1.5) gives 2, 6143 gives 1, and -6144 gives -2.
			rounded = (n + FP_HALF) >> FP_SHIFT;
		}
		else if (n < 0)
		{
			rounded = -((-(n - FP_HALF)) >> FP_SHIFT);
		}
		else
		{
			rounded = 0;
		}
		return rounded;
	}

	/** Cosine of a fixed-point angle via the shifted sine table. */
	static int cosFixed(int angleFixed)
	{
		return cosLookup(roundFixed(angleFixed));
	}

	/**
	 * Internal cosine via shifted sine; maps [0,511] sine to cosine domain.
	 */
	private static int cosLookup(int phaseIdx)
	{
		// cos(x) = sin(90deg - x)  (90 deg = 128 table entries)
		int shiftedIdx = 128 - phaseIdx;
		// The index may go negative. Example: 200 gives -72, which tableLookup wraps to 440.
		return tableLookup(shiftedIdx);
	}

	/** Sine of a fixed-point angle: direct lookup of the rounded table index. */
	static int sinFixed(int angleFixed)
	{
		int roundedIdx = roundFixed(angleFixed);
		return tableLookup(roundedIdx);
	}

	/**
	 * Internal sine lookup with the index wrapped to the 512-entry table.
	 */
	private static int tableLookup(int phaseIdx)
	{
		// Mask to 9 bits (0..511) to keep phase within the 512-entry table
		int maskedIdx = phaseIdx & 511;
		// Masking a two's-complement value wraps negatives modulo 512, so -1 reads entry 511.
		return shortTable[maskedIdx];
	}

	/**
	 * Integer square root, shift-subtract method. Processes 2 bits of input per
	 * iteration from the high end.
	 */
	private static long isqrt(long v)
	{
		// Returns floor(sqrt(v)): 25 gives 5 and 24 gives 4. A negative v never passes the test,
		// so it returns 0.
		long result = 0L;
		// bit walks the even powers from 4^31 down to 1, covering two input bits per step.
		for (long bit = 1L << 62; bit > 0L; bit >>= 2)
		{
			// Trial: if v >= result + bit, subtract and fold bit into result
			if (v >= result + bit)
			{
				v -= result + bit;
				result = (result >> 1) + bit; // Halve current result, add bit
			}
			else
			{
				// Halve the current result
				result >>= 1;
			}
		}
		return result;
	}

	// -------------------------------------------------------------------------
	// Resource reading
	// -------------------------------------------------------------------------

	/** In-memory buffer read by readByte(). */
	public static byte[] data;

	/** Next byte to return; readByte() returns data[dataPos++]. */
	public static int dataPos;

	/** Stream of the currently open resource. */
	private static InputStream resourceStream;

	/** Name of the open resource; null when none is open. */
	private static String resourceName;

	/**
	 * Bytes consumed from resourceStream since the end of its header.
	 */
	private static int streamPos;

	/** Number of entries in the open resource. */
	private static int resourceCount;

	/**
	 * Byte offset of each entry.
	 */
	private static int[] offsets;

	/**
	 * Byte size of each entry.
	 */
	private static int[] sizes;

	private static int bytesRead;

	/**
	 * Reusable skip buffer; allocated on the first skip.
	 */
	private static byte[] buffer;
	
	
	public static void setSource(byte[] bytes)
	{
		data = null;
		data = bytes;
		dataPos = 0;
	}

	public static int readByte()
	{
		// Returns the signed byte (-128..127). There is no end check, so reading past the array
		// throws ArrayIndexOutOfBoundsException.
		return data[dataPos++];
	}

	private static int readUByte()
	{
		return readByte() & 0xff;
	}

	public static int readUShortBE()
	{
		// First byte is the high byte
		int hi = readUByte() << 8;
		return hi + readUByte();
	}

	public static int readUShortLE()
	{
		// Java evaluates the left operand first, so the first byte read is the low byte.
		return readUByte() + (readUByte() << 8);
	}

	/**
	 * Read a little-endian 32-bit value.
	 */
	public static int readIntLE()
	{
		int b1 = readUByte();
		int b2 = readUByte() << 8;
		int b3 = readUByte() << 16;
		int b4 = readUByte() << 24;
		// The bytes do not overlap, so + equals |. A fourth byte of 0x80 or above makes the result
		// negative.
		return (b1 + b2 + b3 + b4);
	}

	/**
	 * Read an unsigned big-endian 16-bit value (high byte first).
	 */
	public static int readShortBE(byte[] b, int off)
	{
		int hi = (b[off] & 0xFF) << 8;
		int lo = (b[off + 1] & 0xFF);

		return hi | lo;
	}

	public static int readIntBE(byte[] b, int off)
	{
		return ((b[off] & 0xFF) << 24) | ((b[off + 1] & 0xFF) << 16) | ((b[off + 2] & 0xFF) << 8)
				| (b[off + 3] & 0xFF);
	}

	// -------------------------------------------------------------------------
	// Byte/int serialization helpers (big-endian)
	// -------------------------------------------------------------------------

	/**
	 * Write big-endian 32-bit value (4 bytes, MSB first).
	 */
	public static void writeIntBE(byte[] data, int off, int value)
	{
		data[off + 3] = (byte) (value & 0xFF);
		data[off + 2] = (byte) ((value >> 8) & 0xFF);
		data[off + 1] = (byte) ((value >> 16) & 0xFF);
		data[off] = (byte) ((value >> 24) & 0xFF);
	}

	/**
	 * Write big-endian 64-bit value (8 bytes, MSB first).
	 */
	public static void writeLongBE(byte[] data, int offset, long value)
	{
		data[offset + 7] = (byte) (value & 0xFF);
		data[offset + 6] = (byte) ((value >> 8) & 0xFF);
		data[offset + 5] = (byte) ((value >> 16) & 0xFF);
		data[offset + 4] = (byte) ((value >> 24) & 0xFF);
		data[offset + 3] = (byte) ((value >> 32) & 0xFF);
		data[offset + 2] = (byte) ((value >> 40) & 0xFF);
		data[offset + 1] = (byte) ((value >> 48) & 0xFF);
		data[offset + 0] = (byte) ((value >> 56) & 0xFF);
	}

	/**
	 * Read big-endian 64-bit value (8 bytes, MSB first). Each byte is masked to
	 * 0..255 then shifted to its byte position.
	 */
	public static long readLongBE(byte[] data, int offset)
	{
		long hi = (data[offset + 0] & 0xFFL) << 56;
		long b1 = (data[offset + 1] & 0xFFL) << 48;
		long b2 = (data[offset + 2] & 0xFFL) << 40;
		long b3 = (data[offset + 3] & 0xFFL) << 32;
		long b4 = (data[offset + 4] & 0xFFL) << 24;
		long b5 = (data[offset + 5] & 0xFFL) << 16;
		long b6 = (data[offset + 6] & 0xFFL) << 8;
		long lo =  (data[offset + 7] & 0xFFL);

		return hi | b1 | b2 | b3 | b4 | b5 | b6 | lo;
	}

	/**
	 * Write big-endian 16-bit value (2 bytes, MSB first).
	 */
	public static void writeShortBE(byte[] data, int offset, int value)
	{
		data[offset + 1] = (byte) (value & 0xFF);
		data[offset + 0] = (byte) ((value >> 8) & 0xFF);
	}

	public static boolean openResource(String name) throws Exception
	{
		// This is an identity comparison: only the same String object returns early, and an equal
		// but distinct string reopens.
		if (name == resourceName)
			return true;
		closeResource();
		resourceName = name;

		// Class.getResourceAsStream resolves a name without a leading '/' relative to this
		// class's package, the default one.
		InputStream is = FixedMath.class.getResourceAsStream(name);
		resourceStream = is;
		streamPos = 0;
		if (is == null)
		{
			resourceName = null;
			return false;
		}

		// Header layout: a 2-byte big-endian count, then count + 1 big-endian 4-byte offsets. The
		// last offset marks the end of the final entry.
		resourceCount = readEntryCount();
		bytesRead += 2;

		offsets = new int[resourceCount];
		sizes = new int[resourceCount];

		for (int i = 0; i < resourceCount; i++)
		{
			offsets[i] = readIndexValue();
			if (i >= 1)
			{
				// Example: offsets 0 and 10 with end 25 give sizes 10 and 15, after a header of 2
				// + 4 * 3 = 14 bytes.
				sizes[i - 1] = offsets[i] - offsets[i - 1];
			}
		}

		bytesRead += 4 * resourceCount;

		int lastOffset = readIndexValue();
		// Assumes at least one entry; with a count of 0 this index is -1.
		sizes[resourceCount - 1] = lastOffset - offsets[resourceCount - 1];
		bytesRead += 4;

		// Reset so that entry offsets, which count from the end of the header, compare directly
		// with streamPos.
		streamPos = 0;

		return true;
	}

	/**
	 * Position the stream at the start of entry idx, reopening the resource when
	 * the entry lies behind the current position.
	 */
	private static void seekEntry(int idx) throws Exception
	{
		int target = offsets[idx];
		// If current position is past the target (seek backward) we must re-open.
		if (streamPos > target)
		{
			String name = resourceName;
			// Cleared so that openResource's identity check cannot return early. The reopen
			// rereads the header and restarts streamPos at 0.
			resourceName = null;
			openResource(name);
		}
		else
		{
			// Forward seek: adjust skip target by subtracting what we have already read.
			target -= streamPos;
		}
		// After a reopen this is the full offset; otherwise it is the distance from the current
		// position.
		skipBytes(target);
	}

	/**
	 * Skip count bytes by reading them into a scratch buffer in 256-byte blocks.
	 */
	private static void skipBytes(int count) throws Exception
	{
		if (count == 0)
			return;
		if (buffer == null)
			buffer = new byte[256];
		// The fixed 256-byte scratch block bounds memory whatever count is.
		while (count > 256)
		{
			int n = resourceStream.read(buffer, 0, 256);
			if (n < 0)
				return;
			streamPos += n;
			count -= n;
		}

		while (count > 0)
		{
			int n = resourceStream.read(buffer, 0, count);
			if (n < 0)
				return;
			streamPos += n;
			count -= n;
		}
	}

	/**
	 * Close the current resource and release all resources.
	 */
	static void closeResource() throws Exception
	{
		if (resourceName != null)
		{
			if (resourceStream != null)
			{
				resourceStream.close();
				resourceStream = null;
			}
			resourceName = null;
			offsets = null;
			sizes = null;
		}
	}

	/**
	 * Read entry n: seek to offsets[n] then read sizes[n] bytes; advance streamPos
	 * accordingly.
	 */
	static byte[] readEntry(int idx) throws Exception
	{
		int dataLen = 0;
		byte[] result = null;
		// Out-of-range indexes return null without touching the stream.
		if (idx < 0 || idx >= resourceCount)
			return null;
		seekEntry(idx);
		result = new byte[sizes[idx]];
		// A zero-size entry reads nothing. streamPos advances by the count that read returns.
		int n;
		while (dataLen < result.length && (n = resourceStream.read(result, dataLen, result.length - dataLen)) > 0)
		{
			dataLen += n;
			streamPos += n;
		}
		return result;
	}

	/** Number of entries in the resource header. */
	private static int readEntryCount() throws Exception
	{
		return readU16BE();
	}

	/** 2-byte field, big-endian (first byte = high byte). */
	private static int readU16BE() throws Exception
	{
		return ((readRawByte() & 0xff) << 8) | (readRawByte() & 0xff);
	}

	/** 4-byte field, big-endian (first byte = high byte). */
	private static int readIndexValue() throws Exception
	{
		return readIntBE4();
	}

	// -------------------------------------------------------------------------
	// Low-level reader primitives
	// -------------------------------------------------------------------------

	/**
	 * 4-byte read as little-endian signed int.
	 */
	private static int readPackedInt() throws Exception
	{
		// Entry data is little-endian, unlike the big-endian header fields.
		int lo = readRawByte() & 0xFF;
		int midLo = (readRawByte() & 0xFF) << 8;
		int midHi = (readRawByte() & 0xFF) << 16;
		int hi = (readRawByte() & 0xFF) << 24;
		return lo | midLo | midHi | hi;
	}

	/**
	 * 4-byte read as big-endian signed int.
	 */
	private static int readIntBE4() throws Exception
	{
		int hi = (readRawByte() & 0xFF) << 24;
		int midHi = (readRawByte() & 0xFF) << 16;
		int midLo = (readRawByte() & 0xFF) << 8;
		int lo = readRawByte() & 0xFF;
		return hi | midHi | midLo | lo;
	}

	/**
	 * Read one byte from the resource stream (0..255, or -1 at end of stream);
	 * streamPos counts only bytes actually read.
	 */
	private static int readRawByte() throws Exception
	{
		int b;

		b = resourceStream.read();
		// End of stream (-1) does not advance streamPos.
		if (b >= 0)
			streamPos++;
		return b;
	}

}
