package unnamed;

/**
 * What VideoDecoder.configure sets the HK decoder up for: the picture size, the most B pictures
 * a group may hold, and whether pictures come as two fields.
 */
public final class VideoConfig
{
	public int width;
	public int height;
	public int maxBPictures;
	public boolean interlaced;
}
