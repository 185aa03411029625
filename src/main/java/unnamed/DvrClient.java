/*
 * Puts device access behind an API that must be initialized first. init builds the login client,
 * four RealPlaySession channels, a PtzSender and a ChannelConfigClient. Every other method except
 * logout, release and getLoginClient checks initialized first and fails with code 3 when it is
 * false. openChannel and closeChannel set each channel's playing flag, and the PTZ methods accept
 * only a playing channel. They send through the sender using that channel's preview info and the
 * login info. release stops and drops each channel and clears initialized.
 */
package unnamed;

import java.io.IOException;
import java.util.Random;

/**
 * Owns the login client, four channels and two request senders. Failures return false or -1 and
 * store a code through ErrorCode.setLastError, which callers read with getLastError.
 */
public final class DvrClient
{
	public int platform;
	public int networkType;
	/**
	 * Starts at 20000, and setConnectTimeout accepts only values above 0.
	 */
	public int connectTimeout;
	private boolean initialized;
	private RealPlaySession[] channels;
	private PtzSender ptzSender;
	private ChannelConfigClient configClient;
	private NetLoginClient loginClient;

	public DvrClient()
	{
		// platform and networkType stay at -1 until init succeeds.
		this.platform = -1;
		this.networkType = -1;
		this.connectTimeout = 20000;
		this.initialized = false;

		this.loginClient = null;
		this.channels = null;
		this.ptzSender = null;
		this.configClient = null;
	}

	/**
	 * Once initialized, further calls return true without changing platform. A failure partway leaves
	 * initialized false, so a later call builds every part again.
	 */
	public final boolean init(int newPlatform, int reserved)
	{
		if (this.initialized) {
			return true;
		}
		int i = 0;

		this.loginClient = new NetLoginClient();

		if (this.loginClient == null) {
			ErrorCode.setLastError(100);
			return false;
		}

		// The login client is set up with a reference to this client, and a failure records code
		// 102.
		if (!this.loginClient.setup(this))
		{
			ErrorCode.setLastError(102);
			return false;
		}

		// The channel count 4 is repeated as a literal in openChannel, closeChannel,
		// ptzControl, ptzControlWithArg and release. Change them together.
		this.channels = new RealPlaySession[4];
		if (this.channels == null)
		{
			ErrorCode.setLastError(100);
			return false;
		}

		for (i = 0; i < 4; i++)
		{
			this.channels[i] = new RealPlaySession();

			if (this.channels == null)
			{
				ErrorCode.setLastError(100);
				return false;
			}
			// Each session receives its own index i, which matches the index openChannel returns.
			if (!this.channels[i].initialize(this, i))
			{
				ErrorCode.setLastError(102);
				return false;
			}

		}

		this.ptzSender = new PtzSender();

		if (this.ptzSender == null)
		{
			ErrorCode.setLastError(100);
			return false;
		}

		if (!this.ptzSender.initialize(this))
		{
			ErrorCode.setLastError(102);
			return false;
		}

		this.configClient = new ChannelConfigClient();

		if (this.configClient == null)
		{
			ErrorCode.setLastError(100);
			return false;
		}

		if (!this.configClient.initialize(this))
		{
			ErrorCode.setLastError(102);
			return false;
		}

		// platform and initialized are set only after all parts have been built.
		this.platform = newPlatform;
		// setNetworkType later accepts only 1 or 256.
		this.networkType = 1;
		this.initialized = true;
		return true;
	}

	public final boolean setConnectTimeout(int timeout)
	{
		if (!this.initialized)
		{
			ErrorCode.setLastError(3);
			return false;
		}

		if (timeout <= 0)
		{
			ErrorCode.setLastError(17);
			return false;
		}

		this.connectTimeout = timeout;
		return true;
	}

	public final boolean setNetworkType(int type)
	{
		if (!this.initialized)
		{
			ErrorCode.setLastError(3);
			return false;
		}

		if ((type != 1) && (type != 256))
		{
			ErrorCode.setLastError(17);
			return false;
		}
		this.networkType = type;
		return true;
	}

	public final int login(String address, int devicePort, String userName, String password, LoginDeviceInfo deviceInfo)
	{
		if (!this.initialized)
		{
			ErrorCode.setLastError(3);
			return -1;
		}

		// A null string is caught as well: "".equals(null) is false, so the null test after it
		// still runs.
		if ((("".equals(address)) || (address == null)) || (("".equals(userName)) || (userName == null)) || (("".equals(password)) || (password == null)) || (devicePort <= 0) || (deviceInfo == null))
		{
			ErrorCode.setLastError(17);
			return -1;
		}

		Random random = new Random();
		byte[] clientIp = new byte[4];
		byte[] mac = new byte[6];

		// A new Random fills the client IP and MAC, so each login sends different random bytes.
		clientIp[0] = ((byte)random.nextInt());
		clientIp[1] = ((byte)random.nextInt());
		clientIp[2] = ((byte)random.nextInt());
		clientIp[3] = ((byte)random.nextInt());

		mac[0] = ((byte)random.nextInt());
		mac[1] = ((byte)random.nextInt());
		mac[2] = ((byte)random.nextInt());
		mac[3] = ((byte)random.nextInt());
		mac[4] = ((byte)random.nextInt());
		mac[5] = ((byte)random.nextInt());

		try
		{
			// The login client's result is returned as is, and any exception gives -1 with code
			// 76.
			return this.loginClient.login(address, devicePort, userName, password, 65536, clientIp, mac, Version.RELEASE_2006, deviceInfo);
		} catch (Exception e) {
			e.printStackTrace();
			ErrorCode.setLastError(76);
		}return -1;
	}

	/**
	 * Sends a fixed command with config and the login info held by the login client.
	 */
	public final int getChannelConfig(int channelID, BaseTable config)
	{
		if (!this.initialized)
		{
			ErrorCode.setLastError(3);
			return -1;
		}

		if (config == null)
		{
			ErrorCode.setLastError(17);
			return -1;
		}

		final int command = 1114448;
		try
		{
			// The request uses the login info held by the login client.
			return this.configClient.sendRequest(this.loginClient.getLoginInfo(), command, config);
		}
		catch (IOException e) {
			e.printStackTrace();
			ErrorCode.setLastError(76);
		}return -1;
	}

	/**
	 * Takes the first free channel and returns its index. A nonzero play result is returned as is,
	 * and the channel stays free. Returns -1 with code 108 when all four are busy. previewInfo
	 * needs id >= 0, refCount 1 or 2 and useCount 0 or 1.
	 */
	public final int openChannel(PreviewInfo previewInfo, StreamCallback callback)
	{
		int result = 0;
		int i = 0;
		int channelIndex = 0;

		if (!this.initialized)
		{
			ErrorCode.setLastError(3);
			return -1;
		}

		if ((callback == null) || (previewInfo == null) || (previewInfo.id < 0) || (((previewInfo.refCount != 1) && (previewInfo.refCount != 2)) || ((previewInfo.useCount != 0) && (previewInfo.useCount != 1))))
		{
			ErrorCode.setLastError(17);
			return -1;
		}
		int channelCount = 4;
		// Searches from index 0, so the lowest free channel is tried, and only that one.
		for (i = 0; i < 4; i++)
		{
			if (!this.channels[i].playing) {
				result = this.channels[i].play(previewInfo, callback);

				channelIndex = i; break;
			}
		}

		// i is below 4 only when the loop broke on a free channel. Reaching 4 means all channels
		// were playing.
		if (i < channelCount)
		{
			if (result == 0)
			{
				// Only a zero result from play marks the channel as playing.
				this.channels[channelIndex].playing = true;
				return channelIndex;
			}
			return result;
		}
		ErrorCode.setLastError(108);
		return -1;
	}

	public final int closeChannel(int channelID)
	{
		if (!this.initialized)
		{
			ErrorCode.setLastError(3);
			return -1;
		}

		int maximumNumberOfChannels = 4;

		if ((channelID < 0) || (channelID >= maximumNumberOfChannels))
		{
			ErrorCode.setLastError(17);
			return -1;
		}

		if (!this.channels[channelID].playing)
		{
			ErrorCode.setLastError(17);
			return -1;
		}

		// The session is closed before its flag is cleared, so openChannel cannot reuse it while
		// it is still closing.
		this.channels[channelID].close();
		this.channels[channelID].playing = false;
		return 0;
	}

	public final int ptzControl(int channelId, int command, boolean stop)
	{
		if (!this.initialized)
		{
			ErrorCode.setLastError(3);
			return -1;
		}
		int maximumNumberOfChannels = 4;

		if ((channelId < 0) || (channelId >= maximumNumberOfChannels))
		{
			ErrorCode.setLastError(17);
			return -1;
		}

		if (!this.channels[channelId].playing)
		{
			ErrorCode.setLastError(17);
			return -1;
		}

		// stop sends the bitwise complement: command 5 becomes -6.
		int data = stop ? -1 - command : command;
		try
		{
			// The PTZ request is addressed by the preview info the channel was opened with,
			// combined with the login info.
			this.ptzSender.sendRequest(this.channels[channelId].getPreviewInfo(), this.loginClient.getLoginInfo(), data);
			return 0;
		} catch (Exception e) {
			e.printStackTrace();
			ErrorCode.setLastError(76);
		}return -1;
	}

	/**
	 * Sends command and argument unchanged, and only for a playing channel.
	 */
	public final int ptzControlWithArg(int channelId, int command, int argument)
	{
		if (!this.initialized)
		{
			ErrorCode.setLastError(3);
			return -1;
		}

		int maximumNumberOfChannels = 4;

		if ((channelId < 0) || (channelId >= maximumNumberOfChannels))
		{
			ErrorCode.setLastError(17);
			return -1;
		}

		if (!this.channels[channelId].playing)
		{
			ErrorCode.setLastError(17);
			return -1;
		}

		try
		{
			this.ptzSender.sendRequestWithArg(this.channels[channelId].getPreviewInfo(), this.loginClient.getLoginInfo(), command, argument);
			return 0;
		} catch (Exception e) {
			e.printStackTrace();
			ErrorCode.setLastError(76);
		}return -1;
	}

	public final int logout()
	{
		try
		{
			// With no login client, this returns 0 without doing anything.
			if (this.loginClient != null)
				this.loginClient.logout();
			return 0;
		} catch (Exception e) {
			e.printStackTrace();
			ErrorCode.setLastError(76);
		}return -1;
	}

	public final boolean release()
	{
		int i = 0;

		// Each of the four slots is stopped and set to null, so a later init must build new
		// sessions.
		for (i = 0; i < 4; i++)
		{
			this.channels[i].stop();
			this.channels[i] = null;
		}
		if (this.loginClient != null) {
			this.loginClient.release();
		}
		if (this.ptzSender != null) {
			this.ptzSender.release();
		}
		// Clearing the flag lets a later init build every part again.
		this.initialized = false;
		return true;
	}

	/**
	 * Returns the client made by init, or null before the first init.
	 */
	public final NetLoginClient getLoginClient()
	{
		return this.loginClient;
	}
}
