package unnamed;

/**
 * Little-endian reads for records parsed from a byte buffer.
 */
public class BinaryReader
{
	public static short readShort(byte[] data, int offset)
	{
		return NaluFrameAssembler.readShortLittleEndian(data, offset);
	}

	public static int readInt(byte[] data, int offset)
	{
		return NaluFrameAssembler.readIntLittleEndian(data, offset);
	}
}
