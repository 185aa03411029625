package unnamed;

public final class LoginDeviceInfo
{
	public byte[] data;
	public byte deviceType;
	public byte analogChannelCount;
	public byte startChannel;
	public byte ipChannelCount;

	public LoginDeviceInfo()
	{
		// The payload is a fixed 48 bytes. ipChannelCount is a signed byte, so it cannot exceed 127.
		data = new byte[48];
		deviceType = 0;
		analogChannelCount = 0;
		startChannel = 0;
		ipChannelCount = 0;
	}
}
