package unnamed;

/**
 * Everything the HK decoders share while decoding one picture: sizes, the bit reader, the
 * per-macroblock tables, the output planes and the reference frames.
 */
public final class DecoderState
{
	public int width;
	public int height;
	public boolean interlaced;
	public boolean deblock;
	/** 0 for profile 20, 1 for profile 90 (which has a slice header to parse) */
	public int entropyMode;
	/** 20 or 90 */
	public int profile;
	public int maxBPictures;
	public int flags;
	/** 0 P, 1 B, 2 I */
	public int sliceType;
	/** bottom field (1) or top field / frame (0) */
	public int field;
	public int swapPending;
	/** LoopFilter's thresholds: 0 the FilterBase tables (profile-20 QP range), otherwise H.264's */
	public int filterMode;
	public FilterBase loopFilter;
	public SliceDecoder decoder;
	public HkBitReader reader;

	public int qp;
	public int qpMax;
	public int qpMin;
	/** dequantisation rows for luma and chroma at the current qp */
	public short[] lumaDequant;
	public short[] chromaDequant;

	public int mbIndex;
	/** per macroblock: its type and its coded 4x4 luma blocks */
	public MacroblockInfo[] macroblocks;
	/** skipped macroblocks left in the current run; -1 when a new run is to be read */
	public int skipCount;
	public int mbRow;
	public int mbCol;
	public int posX;
	public int posY;
	public int codedMask;
	/** 0 forward, 1 backward, 2 both */
	public int predictionType;

	/** intra 4x4 modes, one per 4x4 block, width / 4 per row */
	public byte[] intraModes;
	/** coefficient counts of the upper and the current macroblock row, 24 per macroblock */
	public byte[] coeffCountsAbove;
	public byte[] coeffCounts;
	public int coeffOffsetAbove;
	public int coeffOffset;

	/** B pictures: reference index and vector (x, y) of each macroblock for list 0 and list 1 */
	public byte[] refIdxL0;
	public byte[] refIdxL1;
	public short[] mvL0;
	public short[] mvL1;
	/** profile 20 direct vectors, list 0 and list 1 */
	public short[] directMvL0;
	public short[] directMvL1;

	/** picture order of this picture and of the last anchor, and their distance */
	public int pictureOrder;
	public int anchorOrder;
	public int anchorDistance;
	public int frameIndex;
	/** temporal direct scale factor */
	public int scale;
	/** vertical chroma vector offset between fields */
	public int chromaFieldOffset;

	/** the output planes of the picture being decoded */
	public byte[] luma;
	public byte[][] chroma;
	public ReconFrame refs;
	public ReconFrame primaryFrame;
	public ReconFrame secondaryFrame;
}
