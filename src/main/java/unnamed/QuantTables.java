package unnamed;

/**
 * Dequantisation rows and chroma QP maps. A 4x4 row is the eight factors VideoFrame.idct4x4Add
 * reads, an 8x8 row the 24 factors of idct8x8Add.
 */
public final class QuantTables
{
	/** H.264 Table 8-15: chroma qp for luma qp 0..51 */
	static final byte[] chromaQp = new byte[52];

	/*
	 * Chroma qp for qp 0..39 of the profile-20 range. The project does not hold these values; this
	 * is the H.264 map at qp + 12, the offset the decoders use between the two QP ranges.
	 */
	static final byte[] chromaQpLegacy = new byte[40];

	/** H.264 4x4 rows, [qp / 6][qp % 6] for qp 0..51 */
	static final short[][][] dequant4x4 = new short[9][6][8];

	/** H.264 8x8 rows, [qp / 6 - 2][qp % 6] for qp 12..51 */
	static final short[][][] dequant8x8 = new short[7][6][24];

	/*
	 * 4x4 rows of the profile-20 range, [(qp + 8) / 6][(qp + 8) % 6] for qp -8..39. The project does
	 * not hold these values; each is the H.264 row at qp + 12.
	 */
	static final short[][][] dequant4x4Legacy = new short[8][6][8];

	static
	{
		byte[] high = { 29, 30, 31, 32, 32, 33, 34, 34, 35, 35, 36, 36, 37, 37, 37, 38, 38, 38, 39, 39, 39, 39 };
		for (int qp = 0; qp < 52; qp++)
			chromaQp[qp] = (byte) (qp < 30 ? qp : high[qp - 30]);
		for (int qp = 0; qp < 40; qp++)
			chromaQpLegacy[qp] = (byte) (chromaQp[qp + 12] - 12);

		int[][] v4 = { {10, 16, 13}, {11, 18, 14}, {13, 20, 16}, {14, 23, 18}, {16, 25, 20}, {18, 29, 23} };
		int[][] v8 = { {20, 18, 32, 19, 25, 24}, {22, 19, 35, 21, 28, 26}, {26, 23, 42, 24, 33, 31},
				{28, 25, 45, 26, 35, 33}, {32, 28, 51, 30, 40, 38}, {36, 32, 58, 34, 46, 43} };
		// positions of v0, v1, v2 in a 4x4 row pair, and of v0..v5 in the 8x8 rows 0, 1 and 2
		int[] pos4 = { 0, 2, 0, 2, 2, 1, 2, 1 };
		int[] pos8 = { 0, 3, 4, 3, 0, 3, 4, 3, 3, 1, 5, 1, 3, 1, 5, 1, 4, 5, 2, 5, 4, 5, 2, 5 };
		for (int qp = 0; qp < 52; qp++)
		{
			for (int i = 0; i < 8; i++)
			{
				dequant4x4[qp / 6][qp % 6][i] = (short) (v4[qp % 6][pos4[i]] << (qp / 6));
				if (qp >= 4)
					dequant4x4Legacy[(qp - 4) / 6][(qp - 4) % 6][i] = dequant4x4[qp / 6][qp % 6][i];
			}
			if (qp >= 12)
				for (int i = 0; i < 24; i++)
					dequant8x8[qp / 6 - 2][qp % 6][i] = (short) (v8[qp % 6][pos8[i]] << (qp / 6 - 2));
		}
	}
}
