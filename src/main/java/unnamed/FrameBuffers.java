package unnamed;

public final class FrameBuffers 
{
	public byte firstBuffer[];
	public byte secondBuffer[];
	public byte thirdBuffer[];

	public FrameBuffers()
	{
	}
	
	public FrameBuffers(int firstSize, int secondSize)
	{
		firstBuffer = new byte[firstSize];
		secondBuffer = new byte[secondSize];
		thirdBuffer = new byte[secondSize];
	}
}
