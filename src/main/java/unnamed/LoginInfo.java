package unnamed;

public final class LoginInfo
{
	public byte loginType;
	public byte[] mac;
	public byte[] ip;
	public String address;
	public int port;
	public int userId;
	public byte[] data;

	/**
	 * The arrays are pre-sized to 6, 4 and 48 bytes, and userId starts at -1.
	 */
	public LoginInfo()
	{
		this.mac = new byte[6];
		this.ip = new byte[4];
		this.userId = -1;
		this.data = new byte[48];
	}
}
