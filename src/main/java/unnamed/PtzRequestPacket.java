package unnamed;

import com.hikvision.psdemux.PesPacket;

public final class PtzRequestPacket extends RequestHeader
{
	public int channelNo = 0;
	public int ptzCommand = 0;
	public int ptzArgument = 0;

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
		PesPacket.writeInt(command,        result, 12);
		System.arraycopy(clientIp, 0, result, 16, 4);
		PesPacket.writeInt(userId,         result, 20);
		System.arraycopy(mac,     0, result, 24, 6);
		System.arraycopy(padding, 0, result, 30, 2);
		PesPacket.writeInt(channelNo,      result, 32);
		PesPacket.writeInt(ptzCommand,     result, 36);
		PesPacket.writeInt(ptzArgument,    result, 40);

		return result;
	}
}
