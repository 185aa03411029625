package unnamed;

/**
 * decodeInto writes into a three-dimensional array supplied by the caller.
 */
public abstract class Decoder
{
	public abstract int decode(DecoderState state);

	public abstract int decodeInto(DecoderState state, short[][][] output);
}
