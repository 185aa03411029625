package unnamed;

/**
 * The sizes and frame type of the group header that follows the 8-byte "$$$$" frame header.
 */
public final class GroupHeader
{
	public int width;
	public int height;
	/** frame type, 0x1001 to 0x1005 */
	public int frameType;

	/**
	 * Reads the width (offset 28), height (30) and frame type (32), all little-endian.
	 */
	public final void readHeader(byte[] frame)
	{
		width = NaluFrameAssembler.readShortLittleEndian(frame, 28) & 0xFFFF;
		height = NaluFrameAssembler.readShortLittleEndian(frame, 30) & 0xFFFF;
		frameType = NaluFrameAssembler.readIntLittleEndian(frame, 32);
	}
}
