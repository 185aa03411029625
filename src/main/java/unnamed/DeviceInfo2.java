package unnamed;

public final class DeviceInfo2
{
	public byte deviceType;
	public byte[] mac;
	public byte[] ip;
	public String name;
	public int port;
	public int channel;
	public byte[] data;

	/**
	 * The arrays are pre-sized to 6, 4 and 48 bytes, and channel starts at -1.
	 */
	public DeviceInfo2()
	{
		this.mac = new byte[6];
		this.ip = new byte[4];
		this.channel = -1;
		this.data = new byte[48];
	}
}
