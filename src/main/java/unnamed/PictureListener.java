package unnamed;

/**
 * Receives the decoded pictures: the RGB pixels, their width and height, and the mode once the
 * first picture is shown.
 */
public interface PictureListener
{

    public abstract void setPixels(int[] pixels);

	/**
	 * Called once, when the first picture is shown.
	 */
    public abstract void onFirstPicture(int mode);

	/**
	 * Width of the pixels last passed to setPixels.
	 */
    public abstract void setWidth(int width);

	public abstract void setHeight(int height);
}
