package unnamed;

/**
 * Reads the HK decoders' slice data: fixed-length fields, Exp-Golomb codes (profile 90) and the
 * interleaved UVLC codes of the H.26L test model (profile 20), and from these the coded block
 * patterns, run/level pairs, macroblock types and motion vectors. bitBuffer holds the next bits
 * MSB first; bytePos is the next byte to load, relative to dataOffset.
 */
public final class HkBitReader
{
	/** H.264 Table 9-4 (4:2:0): coded block pattern of codeNum 0..47, {Intra_4x4, Inter} */
	private static final byte[][] cbpTable = {
		{47, 0}, {31, 16}, {15, 1}, {0, 2}, {23, 4}, {27, 8}, {29, 32}, {30, 3},
		{7, 5}, {11, 10}, {13, 12}, {14, 15}, {39, 47}, {43, 7}, {45, 11}, {46, 13},
		{16, 14}, {3, 6}, {5, 9}, {10, 31}, {12, 35}, {19, 37}, {21, 42}, {26, 44},
		{28, 33}, {35, 34}, {37, 36}, {42, 40}, {44, 39}, {1, 43}, {2, 45}, {4, 46},
		{8, 17}, {17, 18}, {18, 20}, {20, 24}, {24, 19}, {6, 21}, {9, 26}, {22, 28},
		{25, 23}, {32, 27}, {33, 29}, {34, 30}, {36, 22}, {40, 25}, {38, 38}, {41, 41} };

	/*
	 * The H.26L test model's run/level maps, {level, run} by codeword length (3, 5, 7, 9) and info
	 * / 2; longer codewords carry the run in their info bits and the level past the tabled ones.
	 */
	private static final byte[][][] singleScan = {
		{{1, 0}},
		{{1, 1}, {1, 2}},
		{{2, 0}, {1, 3}, {1, 4}, {1, 5}},
		{{3, 0}, {2, 1}, {2, 2}, {1, 6}, {1, 7}, {1, 8}, {1, 9}, {4, 0}} };
	private static final byte[] singleScanLevels = {4, 2, 2, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0};

	private static final byte[][][] doubleScan = {
		{{1, 0}},
		{{1, 1}, {2, 0}},
		{{1, 2}, {3, 0}, {4, 0}, {5, 0}},
		{{1, 3}, {1, 4}, {2, 1}, {3, 1}, {6, 0}, {7, 0}, {8, 0}, {9, 0}} };
	private static final byte[] doubleScanLevels = {9, 3, 1, 1, 1, 0, 0, 0};

	private static final byte[][][] chromaDcScan = {
		{{1, 0}},
		{{2, 0}, {1, 1}} };
	private static final byte[] chromaDcLevels = {2, 1, 0, 0};

	public byte[] data;
	public int dataOffset;
	public int bytePos;
	public int bitBuffer;
	public int bitCount;
	/** length of the data in bytes */
	public int end;
	/** info bits of the last UVLC codeword read by readBits or a run/level read */
	private final int[] info = new int[1];

	public HkBitReader(byte[] input, int start, int length)
	{
		reset(input, start, length);
	}

	public final void reset(byte[] input, int start, int length)
	{
		data = input;
		dataOffset = start;
		bytePos = 0;
		bitBuffer = 0;
		bitCount = 0;
		end = length;
		fill();
	}

	private void fill()
	{
		while (bitCount <= 24) {
			int index = dataOffset + bytePos;
			int b = index < data.length ? data[index] & 0xFF : 0;
			bitBuffer |= b << (24 - bitCount);
			bytePos++;
			bitCount += 8;
		}
	}

	public final int readBit()
	{
		return readBits(1);
	}

	public final int readBits(int n)
	{
		int value = bitBuffer >>> (32 - n);
		bitBuffer <<= n;
		bitCount -= n;
		fill();
		return value;
	}

	public final int readUe()
	{
		int zeros = 0;
		while (zeros < 16 && readBit() == 0)
			zeros++;
		return (1 << zeros) - 1 + (zeros > 0 ? readBits(zeros) : 0);
	}

	public final int readSe()
	{
		return signed(readUe());
	}

	private static int signed(int codeNum)
	{
		int value = (codeNum + 1) >> 1;
		return (codeNum & 1) == 0 ? -value : value;
	}

	/** coded block pattern, Exp-Golomb; -1 for a codeNum over 47 */
	public final int readCbp(int inter)
	{
		return cbp(readUe(), inter);
	}

	/** coded block pattern, UVLC; -1 for a codeNum over 47 */
	public final int readCbpUvlc(int inter)
	{
		return cbp(readUvlc(), inter);
	}

	private static int cbp(int codeNum, int inter)
	{
		return codeNum > 47 ? -1 : cbpTable[codeNum][inter];
	}

	/**
	 * One UVLC codeword, 0 x(n-1) 0 ... 0 x0 1: its info bits x go to info[0]; returns its length,
	 * 2n + 1.
	 */
	public final int readUvlcCodeword(int[] info)
	{
		int len = 1;
		int value = 0;
		while (len < 33 && readBit() == 0) {
			value = value << 1 | readBit();
			len += 2;
		}
		info[0] = value;
		return len;
	}

	/** the codeNum of one UVLC codeword */
	public final int readUvlc()
	{
		int len = readUvlcCodeword(info);
		return (1 << (len >> 1)) + info[0] - 1;
	}

	/** skips the macroblock's QP change (a signed UVLC) that precedes its coefficients */
	public final void skipQpDelta()
	{
		readUvlc();
	}

	/** run/level pair of the single scan; value 0 ends the block */
	public final void readSingleScanPair(RunLevelPair v)
	{
		readPair(v, singleScan, singleScanLevels, 9, 0x1e, 32, 5);
	}

	/** run/level pair of the double scan (intra, qp < 24) */
	public final void readDoubleScanPair(RunLevelPair v)
	{
		readPair(v, doubleScan, doubleScanLevels, 9, 0x0e, 16, 4);
	}

	/** run/level pair of a 2x2 chroma DC block */
	public final void readChromaDcPair(RunLevelPair v)
	{
		readPair(v, chromaDcScan, chromaDcLevels, 5, 0x06, 8, 3);
	}

	/*
	 * Codewords up to maxLen take {level, run} from the table; longer ones have run = (info & runMask)
	 * >> 1 and level = levels[run] + info / levelDiv + 2^(len / 2 - shift), less 1 in the double scan
	 * (shift 4). The last info bit is the sign.
	 */
	private void readPair(RunLevelPair v, byte[][][] table, byte[] levels, int maxLen, int runMask, int levelDiv, int shift)
	{
		int len = readUvlcCodeword(info);
		int level;
		int run;
		if (len == 1) {
			v.set(0, 0);
			return;
		}
		if (len <= maxLen) {
			byte[] pair = table[(len >> 1) - 1][info[0] >> 1];
			level = pair[0];
			run = pair[1];
		} else {
			run = (info[0] & runMask) >> 1;
			level = levels[run] + info[0] / levelDiv + (1 << ((len >> 1) - shift)) - (shift == 4 ? 1 : 0);
		}
		v.set((info[0] & 1) != 0 ? -level : level, run);
	}

	/**
	 * Checks the macroblock type just stored in macroblocks[mbIndex].type and sets the
	 * prediction type: I 0, P 6 and B 23 (intra 4x4) become 9; P 0 (skipped) and 1, and B 0
	 * (direct) to 3 are 16x16 inter. Any other type is rejected.
	 */
	public static boolean checkMacroblockType(DecoderState state)
	{
		MacroblockInfo block = state.macroblocks[state.mbIndex];
		int type = block.type;
		state.predictionType = 0;
		if (state.sliceType == 1) {
			if (type == 23) {
				block.type = 9;
				return true;
			}
			state.predictionType = type == 0 ? 2 : type - 1;
			return type <= 3;
		}
		if (type == (state.sliceType == 2 ? 0 : 6)) {
			block.type = 9;
			return true;
		}
		return state.sliceType == 0 && type <= 1;
	}

	/** the vectors of an inter macroblock, differences in Exp-Golomb codes; 0 when reading past the data */
	public static int readVectorsExpGolomb(DecoderState state)
	{
		return readVectors(state, false);
	}

	/** the vectors of an inter macroblock, differences in UVLC codes; 0 when reading past the data */
	public static int readVectorsUvlc(DecoderState state)
	{
		return readVectors(state, true);
	}

	private static int readVectors(DecoderState state, boolean uvlc)
	{
		int mbStride = state.width >> 4;
		int mb = state.mbRow * mbStride + state.mbCol;
		if (state.sliceType != 1) {
			readVector(state, uvlc, state.refs.refIndices, state.refs.motionVectors, mb, mbStride);
		} else {
			if (state.predictionType != 1)
				readVector(state, uvlc, state.refIdxL0, state.mvL0, mb, mbStride);
			if (state.predictionType != 0)
				readVector(state, uvlc, state.refIdxL1, state.mvL1, mb, mbStride);
		}
		return state.reader.bytePos > state.reader.end + 4 ? 0 : 1;
	}

	private static void readVector(DecoderState state, boolean uvlc, byte[] ref, short[] mv, int mb, int mbStride)
	{
		HkBitReader reader = state.reader;
		int i = mb << 1;
		predictVector(ref, mb, mv, i, state.mbCol, state.mbRow, mbStride);
		mv[i] += uvlc ? signed(reader.readUvlc()) : reader.readSe();
		mv[i + 1] += uvlc ? signed(reader.readUvlc()) : reader.readSe();
		ref[mb] = 0;
		if ((state.flags & 3) == 0) {
			// whole-sample interpolation: even vectors only
			mv[i] = (short) (mv[i] / 2 << 1);
			mv[i + 1] = (short) (mv[i + 1] / 2 << 1);
			return;
		}
		// keep the block within the reference border at the picture edges
		int shift = (state.flags & 1) != 0 ? 3 : 2;
		short low = (short) (shift - 17 << 2);
		short high = (short) (16 - shift << 2);
		if (state.posX == 0)
			mv[i] = PredictionUtil.atLeast(low, mv[i]);
		if (state.posX == state.width - 16)
			mv[i] = PredictionUtil.atMost(high, mv[i]);
		if (state.posY == 0)
			mv[i + 1] = PredictionUtil.atLeast(low, mv[i + 1]);
		if (state.posY == state.height - 16)
			mv[i + 1] = PredictionUtil.atMost(high, mv[i + 1]);
	}

	/**
	 * Writes the H.264 vector prediction of 16x16 macroblock mb into mv[mvIdx], mv[mvIdx + 1]:
	 * from the left (A), upper (B) and upper-right (C, else upper-left) neighbours, whose
	 * reference index is ref[] (-1 intra) and vector mv[]; the one neighbour with index 0 if only
	 * one has it, else the median.
	 */
	public static void predictVector(byte[] ref, int mb, short[] mv, int mvIdx, int mbX, int mbY, int mbStride)
	{
		int a = mbX > 0 ? mb - 1 : -1;
		int b = mbY > 0 ? mb - mbStride : -1;
		int c = mbY > 0 && mbX < mbStride - 1 ? mb - mbStride + 1 : (mbY > 0 && mbX > 0 ? mb - mbStride - 1 : -1);
		if (b < 0 && c < 0) {
			b = a;
			c = a;
		}
		int refA = a < 0 ? -1 : ref[a];
		int refB = b < 0 ? -1 : ref[b];
		int refC = c < 0 ? -1 : ref[c];
		for (int k = 0; k < 2; k++) {
			int va = refA < 0 ? 0 : mv[(a << 1) + k];
			int vb = refB < 0 ? 0 : mv[(b << 1) + k];
			int vc = refC < 0 ? 0 : mv[(c << 1) + k];
			int pred;
			if (refA == 0 && refB != 0 && refC != 0)
				pred = va;
			else if (refA != 0 && refB == 0 && refC != 0)
				pred = vb;
			else if (refA != 0 && refB != 0 && refC == 0)
				pred = vc;
			else
				pred = Math.max(Math.min(va, vb), Math.min(Math.max(va, vb), vc));
			mv[mvIdx + k] = (short) pred;
		}
	}
}
