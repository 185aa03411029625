package unnamed;

public final class PredictionUtil
{
	/** 16 zero coefficients, to clear a block */
	public static final short[] zeroCoefficients = new short[16];

	public static void fill(short[] a, short v)
	{
		for (int i = 0; i < a.length; i++)
			a[i] = v;
	}

	public static void fill(byte[] a, byte v)
	{
		fill(a, 0, v);
	}

	/** fills a[from] to the end */
	public static void fill(byte[] a, int from, byte v)
	{
		for (int i = from; i < a.length; i++)
			a[i] = v;
	}

	/** v, but at least lo */
	public static short atLeast(short lo, short v)
	{
		return v < lo ? lo : v;
	}

	/** v, but at most hi */
	public static short atMost(short hi, short v)
	{
		return v > hi ? hi : v;
	}

	public static int clampLow(int x)
	{
		return x < 0 ? 0 : x;
	}

	public static int clampHigh(int x)
	{
		return x > 255 ? 255 : x;
	}
}
