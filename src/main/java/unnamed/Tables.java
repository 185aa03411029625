package unnamed;

public final class Tables
{

	/**
	 * Each of the three arrays is a permutation of 0..15.
	 */
	public static int[] scanOrder = new int[] { 0, 4, 1, 2, 5, 8, 12, 9, 6, 3,
			7, 10, 13, 14, 11, 15 };

	public static int[] fieldScan = new int[] { 0, 1, 4, 2, 3, 5, 6, 7, 8, 9,
			10, 11, 12, 13, 14, 15 };

	public static int[] doubleScanOrder = new int[] { 0, 4, 8, 9, 10, 12, 13, 14, 1, 2,
			5, 6, 3, 7, 11, 15 };

	/**
	 * True only when the type is 0 in a B slice (skipped or direct); isPSkip is the same test for a
	 * P slice.
	 */
	public static boolean isBDirect(DecoderState state, MacroblockInfo mb)
	{
		if (mb.type == 0 && state.sliceType == 1)
		{
			return true;
		} else
		{
			return false;
		}
	}

	public static boolean isPSkip(DecoderState state, MacroblockInfo mb)
	{
		if (mb.type == 0 && state.sliceType == 0)
		{
			
			return true;
		} else
		{
			return false;
		}
	}

	public static boolean isIntra(MacroblockInfo mb)
	{
		if (mb.type == 9)
		{

			return true;
		} else
		{
			return false;
		}
	}
}
