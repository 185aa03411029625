package unnamed;

/**
 * decodeMacroblock writes into a three-dimensional array supplied by the caller.
 */
public abstract class SliceDecoder
{
	public abstract int decodeSliceHeader(DecoderState state);

	public abstract int decodeMacroblock(DecoderState state, short[][][] output);
}
