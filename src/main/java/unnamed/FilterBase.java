package unnamed;

/**
 * Base of the two deblocking filters: the state they filter, the edge strengths of a macroblock
 * and the threshold tables of the profile-20 QP range.
 */
public abstract class FilterBase
{
	/*
	 * alpha, beta and tc0 (columns: strength 0..4) for qp 0..39. The project does not hold the
	 * profile-20 values; these are the H.264 tables (8-16, 8-17) at index qp + 12, the offset the
	 * decoders use between the two QP ranges.
	 */
	static final short[] alphaTable = {
		0, 0, 0, 0, 4, 4, 5, 6, 7, 8, 9, 10, 12, 13, 15, 17, 20, 22, 25, 28,
		32, 36, 40, 45, 50, 56, 63, 71, 80, 90, 101, 113, 127, 144, 162, 182, 203, 226, 255, 255 };

	static final byte[] betaTable = {
		0, 0, 0, 0, 2, 2, 2, 3, 3, 3, 3, 4, 4, 4, 6, 6, 7, 7, 8, 8,
		9, 9, 10, 10, 11, 11, 12, 12, 13, 13, 14, 14, 15, 15, 16, 16, 17, 17, 18, 18 };

	static final byte[][] tc0Table = {
		{0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0},
		{0, 0, 0, 1, 1}, {0, 0, 0, 1, 1}, {0, 0, 0, 1, 1}, {0, 0, 0, 1, 1}, {0, 0, 1, 1, 1},
		{0, 0, 1, 1, 1}, {0, 1, 1, 1, 1}, {0, 1, 1, 1, 1}, {0, 1, 1, 1, 1}, {0, 1, 1, 1, 1},
		{0, 1, 1, 2, 2}, {0, 1, 1, 2, 2}, {0, 1, 1, 2, 2}, {0, 1, 1, 2, 2}, {0, 1, 2, 3, 3},
		{0, 1, 2, 3, 3}, {0, 2, 2, 3, 3}, {0, 2, 2, 4, 4}, {0, 2, 3, 4, 4}, {0, 2, 3, 4, 4},
		{0, 3, 3, 5, 5}, {0, 3, 4, 6, 6}, {0, 3, 4, 6, 6}, {0, 4, 5, 7, 7}, {0, 4, 5, 8, 8},
		{0, 4, 6, 9, 9}, {0, 5, 7, 10, 10}, {0, 6, 8, 11, 11}, {0, 6, 8, 13, 13}, {0, 7, 10, 14, 14},
		{0, 8, 11, 16, 16}, {0, 9, 12, 18, 18}, {0, 10, 13, 20, 20}, {0, 11, 15, 23, 23}, {0, 13, 17, 25, 25} };

	protected DecoderState state;

	public FilterBase(DecoderState state)
	{
		this.state = state;
	}

	public abstract void filterFrame();

	static int clampPixel(int value)
	{
		return value < 0 ? 0 : (value > 255 ? 255 : value);
	}

	/**
	 * The H.264 strengths of one macroblock's luma edges: bs[0..3] the vertical edges at x = 0, 4,
	 * 8, 12, bs[4..7] the horizontal ones, each packing four 8-bit strengths, top or left segment
	 * lowest. 4 on a macroblock edge and 3 inside when either side is intra, 2 when either 4x4 block
	 * has coefficients, 1 when the pictures or a vector component (by 4 or more) differ.
	 */
	protected final void computeStrengths(int[] bs, int mbAddr, int mbX, int mbY, int width)
	{
		MacroblockInfo[] blocks = state.macroblocks;
		int mbStride = width >> 4;
		for (int dir = 0; dir < 2; dir++) {
			for (int e = 0; e < 4; e++) {
				int flags = 0;
				int other = mbAddr;
				if (e == 0) {
					if ((dir == 0 ? mbX : mbY) == 0) {
						bs[(dir << 2) + e] = 0;
						continue;
					}
					other = dir == 0 ? mbAddr - 1 : mbAddr - mbStride;
				}
				for (int k = 0; k < 4; k++) {
					int q = dir == 0 ? (k << 2) + e : (e << 2) + k;
					int p = e > 0 ? q - (dir == 0 ? 1 : 4) : q + (dir == 0 ? 3 : 12);
					int strength;
					if (blocks[mbAddr].type == 9 || blocks[other].type == 9) {
						strength = e == 0 ? 4 : 3;
					} else if ((blocks[mbAddr].codedBlocks >> q & 1) != 0 || (blocks[other].codedBlocks >> p & 1) != 0) {
						strength = 2;
					} else if (other != mbAddr && motionDiffers(mbAddr, other)) {
						strength = 1;
					} else {
						strength = 0;
					}
					flags |= strength << (k << 3);
				}
				bs[(dir << 2) + e] = flags;
			}
		}
	}

	/**
	 * Whether two inter macroblocks predict from other pictures, or from vectors 4 or more quarter
	 * samples apart: P pictures from the newest anchor, B pictures from the older (list 0) and the
	 * newest anchor (list 1).
	 */
	private boolean motionDiffers(int a, int b)
	{
		if (state.sliceType != 1)
			return differs(state.refs.refIndices, state.refs.motionVectors, a, b);
		return differs(state.refIdxL0, state.mvL0, a, b) || differs(state.refIdxL1, state.mvL1, a, b);
	}

	private static boolean differs(byte[] ref, short[] mv, int a, int b)
	{
		return ref[a] != ref[b] || ref[a] >= 0 && (Math.abs(mv[a << 1] - mv[b << 1]) >= 4
				|| Math.abs(mv[(a << 1) + 1] - mv[(b << 1) + 1]) >= 4);
	}
}
