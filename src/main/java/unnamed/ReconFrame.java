package unnamed;

/**
 * The two anchor pictures, padded by 16 luma and 8 chroma samples on every side, and the vectors
 * and reference indices of the newest anchor's macroblocks.
 */
public final class ReconFrame
{
	/** newest anchor */
	public byte[] curLuma;
	public byte[][] curChroma;
	/** the anchor before it */
	public byte[] prevLuma;
	public byte[][] prevChroma;
	/** vector (x, y) of each macroblock */
	public short[] motionVectors;
	/** reference index of each macroblock, -1 for intra */
	public byte[] refIndices;

	public ReconFrame(int width, int height)
	{
		int lumaSize = (width + 32) * (height + 32);
		int chromaSize = (width / 2 + 16) * (height / 2 + 16);
		curLuma = new byte[lumaSize];
		prevLuma = new byte[lumaSize];
		curChroma = new byte[2][chromaSize];
		prevChroma = new byte[2][chromaSize];
		int mbs = (width >> 4) * (height >> 4);
		motionVectors = new short[mbs << 1];
		refIndices = new byte[mbs];
	}
}
