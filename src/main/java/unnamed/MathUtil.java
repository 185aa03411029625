package unnamed;

/**
 * 16.16 fixed-point arithmetic, used to fit the picture to the canvas.
 */
public final class MathUtil
{
	/** x as a fixed-point number */
	public static int toFixed(int x)
	{
		return x << 16;
	}

	/** a / b, both fixed point */
	public static int divide(int a, int b)
	{
		return (int)(((long)a << 16) / b);
	}

	public static int min(int a, int b)
	{
		return a < b ? a : b;
	}

	/** a * b, both fixed point */
	public static int multiply(int a, int b)
	{
		return (int)(((long)a * b) >> 16);
	}

	/** x rounded to the nearest integer */
	public static int round(int x)
	{
		return (x + 0x8000) >> 16;
	}
}
