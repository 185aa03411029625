/*
 * Holds separate Y, U and V byte planes; the sized constructor gives both chroma planes the same
 * length.
 */
package unnamed;

public final class FrameBuffers 
{
	public byte yPlane[];
	public byte uPlane[];
	public byte vPlane[];

	public FrameBuffers()
	{
	}
	
	public FrameBuffers(int lumaSize, int chromaSize)
	{
		yPlane = new byte[lumaSize];
		uPlane = new byte[chromaSize];
		vPlane = new byte[chromaSize];
	}
}
