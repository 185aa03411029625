package unnamed;

/**
 * The picture size H264Decoder decodes at; a height of 120 is kept as 128.
 */
public final class StreamParams
{
	public int width;
	public int height;
}
