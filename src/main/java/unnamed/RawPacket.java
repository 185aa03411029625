package unnamed;

public final class RawPacket
{
	public byte[] data;
	public byte type;
	public byte flags;
	public byte channel;
	public byte length;

	public RawPacket()
	{
		// The payload is a fixed 48 bytes. length is a signed byte, so it cannot exceed 127.
		data = new byte[48];
		type = 0;
		flags = 0;
		channel = 0;
		length = 0;
	}
}
