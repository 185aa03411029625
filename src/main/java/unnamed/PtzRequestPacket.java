package unnamed;

import com.hikvision.psdemux.PesPacket;

public final class PtzRequestPacket extends RequestHeader
{
	public int sequence2 = 0;
	public int timestamp = 0;
	public int checksum = 0;

	/**
	 * Serialises the header into a fixed 44-byte (0x2C) array. The offsets below must match the
	 * RequestHeader field sizes.
	 */
	public final byte[] toBytes()
	{
		byte[] result = new byte[0x2C];

		PesPacket.writeInt(size, result, 0);

		result[4] = type;

		System.arraycopy(reserved, 0, result, 5, 3);

		// Bytes 8-11 are always written as zero, whatever the fields hold.
		PesPacket.writeInt(0,  result,  8);
		PesPacket.writeInt(sequence,       result, 12);
		System.arraycopy(address, 0, result, 16, 4);
		PesPacket.writeInt(port,           result, 20);
		System.arraycopy(mac,     0, result, 24, 6);
		System.arraycopy(padding, 0, result, 30, 2);
		PesPacket.writeInt(sequence2,      result, 32);
		PesPacket.writeInt(timestamp,      result, 36);
		PesPacket.writeInt(checksum,       result, 40);

		return result;
	}
}
