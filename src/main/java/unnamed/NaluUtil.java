package unnamed;

/**
 * Start codes in front of the NAL units of a frame.
 */
public final class NaluUtil
{
	/**
	 * Writes the 4-byte start code 00 00 00 01 at data[offset..offset+3].
	 */
	public static void writeStartCode(byte[] data, int offset)
	{
		data[offset] = 0;
		data[offset + 1] = 0;
		data[offset + 2] = 0;
		data[offset + 3] = 1;
	}
}
