package unnamed;

import java.io.IOException;
import java.util.Random;

/**
 * Owns the login client, four channels and two request senders. Failures return false or -1 and
 * store a code through KeyCodeMap.setMappedCode, which callers read with getMappedCode.
 */
public final class DvrClient
{
	public int port;
	public int streamType;
	public int bufferSize;
	private boolean initialized;
	private RealPlaySession[] channels;
	private PacketSender cipher;
	private SocketClient playback;
	private NetLoginClient stream;

	public DvrClient()
	{
		this.port = -1;
		this.streamType = -1;
		this.bufferSize = 20000;
		this.initialized = false;

		this.stream = null;
		this.channels = null;
		this.cipher = null;
		this.playback = null;
	}

	/**
	 * Once initialized, further calls return true without changing port. A failure partway leaves
	 * initialized false, so a later call builds every part again.
	 */
	public final boolean init(int newPort, int reserved)
	{
		if (this.initialized) {
			return true;
		}
		int i = 0;

		this.stream = new NetLoginClient();

		if (this.stream == null) {
			KeyCodeMap.setMappedCode(100);
			return false;
		}

		if (!this.stream.setup(this))
		{
			KeyCodeMap.setMappedCode(102);
			return false;
		}

		// The channel count 4 is repeated as a literal in openChannel, closeChannel,
		// setEncryption, setEncryptionKey and release. Change them together.
		this.channels = new RealPlaySession[4];
		if (this.channels == null)
		{
			KeyCodeMap.setMappedCode(100);
			return false;
		}

		for (i = 0; i < 4; i++)
		{
			this.channels[i] = new RealPlaySession();

			if (this.channels == null)
			{
				KeyCodeMap.setMappedCode(100);
				return false;
			}
			// Each channel is given its own index i.
			if (!this.channels[i].start2(this, i))
			{
				KeyCodeMap.setMappedCode(102);
				return false;
			}

		}

		this.cipher = new PacketSender();

		if (this.cipher == null)
		{
			KeyCodeMap.setMappedCode(100);
			return false;
		}

		if (!this.cipher.initialize(this))
		{
			KeyCodeMap.setMappedCode(102);
			return false;
		}

		this.playback = new SocketClient();

		if (this.playback == null)
		{
			KeyCodeMap.setMappedCode(100);
			return false;
		}

		if (!this.playback.initialize(this))
		{
			KeyCodeMap.setMappedCode(102);
			return false;
		}

		this.port = newPort;
		// setStreamType later accepts only 1 or 256.
		this.streamType = 1;
		this.initialized = true;
		return true;
	}

	public final boolean setBufferSize(int size)
	{
		if (!this.initialized)
		{
			KeyCodeMap.setMappedCode(3);
			return false;
		}

		if (size <= 0)
		{
			KeyCodeMap.setMappedCode(17);
			return false;
		}

		this.bufferSize = size;
		return true;
	}

	public final boolean setStreamType(int type)
	{
		if (!this.initialized)
		{
			KeyCodeMap.setMappedCode(3);
			return false;
		}

		if ((type != 1) && (type != 256))
		{
			KeyCodeMap.setMappedCode(17);
			return false;
		}
		this.streamType = type;
		return true;
	}

	/**
	 * Requires init. Returns the login client's result, or -1 with a code stored on bad arguments
	 * or IOException. New random 4- and 6-byte values are generated on every call.
	 */
	public final int login(String address, int devicePort, String userName, String password, RawPacket response)
	{
		if (!this.initialized)
		{
			KeyCodeMap.setMappedCode(3);
			return -1;
		}

		if ((("".equals(address)) || (address == null)) || (("".equals(userName)) || (userName == null)) || (("".equals(password)) || (password == null)) || (devicePort <= 0) || (response == null))
		{
			KeyCodeMap.setMappedCode(17);
			return -1;
		}

		Random random = new Random();
		byte[] fourRandomBytes = new byte[4];
		byte[] sixRandomBytes = new byte[6];

		fourRandomBytes[0] = ((byte)random.nextInt());
		fourRandomBytes[1] = ((byte)random.nextInt());
		fourRandomBytes[2] = ((byte)random.nextInt());
		fourRandomBytes[3] = ((byte)random.nextInt());

		sixRandomBytes[0] = ((byte)random.nextInt());
		sixRandomBytes[1] = ((byte)random.nextInt());
		sixRandomBytes[2] = ((byte)random.nextInt());
		sixRandomBytes[3] = ((byte)random.nextInt());
		sixRandomBytes[4] = ((byte)random.nextInt());
		sixRandomBytes[5] = ((byte)random.nextInt());

		int version = Version.RELEASE_2006;
		try
		{
			int result = this.stream.login(address, devicePort, userName, password, 65536, fourRandomBytes, sixRandomBytes, version, response);

			return result;
		} catch (Exception e) {
			e.printStackTrace();
			KeyCodeMap.setMappedCode(76);
		}return -1;
	}

	/**
	 * Sends a fixed command with previewInfo and the login info held by the stream client.
	 */
	public final int startPreview(int channelID, BaseTable previewInfo)
	{
		if (!this.initialized)
		{
			KeyCodeMap.setMappedCode(3);
			return -1;
		}

		if (previewInfo == null)
		{
			KeyCodeMap.setMappedCode(17);
			return -1;
		}

		final int command = 1114448;
		try
		{
			int err = this.playback.sendRequest(this.stream.getLoginInfo(), command, previewInfo);

			return err;
		}
		catch (IOException e) {
			e.printStackTrace();
			KeyCodeMap.setMappedCode(76);
		}return -1;
	}

	/**
	 * Takes the first free channel and returns its index. A nonzero play result is returned as is,
	 * and the channel stays free. Returns -1 with code 108 when all four are busy. pictureSlot
	 * needs id >= 0, refCount 1 or 2 and useCount 0 or 1.
	 */
	public final int openChannel(PictureSlot pictureSlot, StreamCallback dataSource)
	{
		int result = 0;
		int i = 0;
		int channelIndex = 0;

		if (!this.initialized)
		{
			KeyCodeMap.setMappedCode(3);
			return -1;
		}

		if ((dataSource == null) || (pictureSlot == null) || (pictureSlot.id < 0) || (((pictureSlot.refCount != 1) && (pictureSlot.refCount != 2)) || ((pictureSlot.useCount != 0) && (pictureSlot.useCount != 1))))
		{
			KeyCodeMap.setMappedCode(17);
			return -1;
		}
		int channelCount = 4;
		for (i = 0; i < 4; i++)
		{
			if (!this.channels[i].playing) {
				result = this.channels[i].play(pictureSlot, dataSource);

				channelIndex = i; break;
			}
		}

		// i reaches 4 only when the loop found no free channel.
		if (i < channelCount)
		{
			if (result == 0)
			{
				this.channels[channelIndex].playing = true;
				return channelIndex;
			}
			return result;
		}
		KeyCodeMap.setMappedCode(108);
		return -1;
	}

	public final int closeChannel(int channelID)
	{
		if (!this.initialized)
		{
			KeyCodeMap.setMappedCode(3);
			return -1;
		}

		int maximumNumberOfChannels = 4;

		if ((channelID < 0) || (channelID >= maximumNumberOfChannels))
		{
			KeyCodeMap.setMappedCode(17);
			return -1;
		}

		// Closing a channel that isn't playing is treated as a bad argument.
		if (!this.channels[channelID].playing)
		{
			KeyCodeMap.setMappedCode(17);
			return -1;
		}

		this.channels[channelID].close();
		this.channels[channelID].playing = false;
		return 0;
	}

	public final int setEncryption(int channelId, int keyId, boolean negate)
	{
		if (!this.initialized)
		{
			KeyCodeMap.setMappedCode(3);
			return -1;
		}
		int maximumNumberOfChannels = 4;

		if ((channelId < 0) || (channelId >= maximumNumberOfChannels))
		{
			KeyCodeMap.setMappedCode(17);
			return -1;
		}

		if (!this.channels[channelId].playing)
		{
			KeyCodeMap.setMappedCode(17);
			return -1;
		}

		// negate sends the bitwise complement: keyId 5 becomes -6.
		int data = negate ? -1 - keyId : keyId;
		try
		{
			this.cipher.sendRequest(this.channels[channelId].getPreviewInfo(), this.stream.getLoginInfo(), data);
			return 0;
		} catch (Exception e) {
			e.printStackTrace();
			KeyCodeMap.setMappedCode(76);
		}return -1;
	}

	/**
	 * Sends mode and keyId unchanged, and only for a playing channel.
	 */
	public final int setEncryptionKey(int channelId, int mode, int keyId)
	{
		if (!this.initialized)
		{
			KeyCodeMap.setMappedCode(3);
			return -1;
		}

		int maximumNumberOfChannels = 4;

		if ((channelId < 0) || (channelId >= maximumNumberOfChannels))
		{
			KeyCodeMap.setMappedCode(17);
			return -1;
		}

		if (!this.channels[channelId].playing)
		{
			KeyCodeMap.setMappedCode(17);
			return -1;
		}

		try
		{
			this.cipher.sendRequestWithArg(this.channels[channelId].getPreviewInfo(), this.stream.getLoginInfo(), mode, keyId);
			return 0;
		} catch (Exception e) {
			e.printStackTrace();
			KeyCodeMap.setMappedCode(76);
		}return -1;
	}

	/**
	 * Only logs out. Channels and senders stay alive until release.
	 */
	public final int stop()
	{
		try
		{
			if (this.stream != null)
				this.stream.logout();
			return 0;
		} catch (Exception e) {
			e.printStackTrace();
			KeyCodeMap.setMappedCode(76);
		}return -1;
	}

	/**
	 * Must follow a successful init, because channels is indexed without a null check.
	 */
	public final boolean release()
	{
		int i = 0;

		for (i = 0; i < 4; i++)
		{
			this.channels[i].stop();
			this.channels[i] = null;
		}
		if (this.stream != null) {
			this.stream.release();
		}
		if (this.cipher != null) {
			this.cipher.release();
		}
		this.initialized = false;
		return true;
	}

	public final NetLoginClient getStream()
	{
		return this.stream;
	}
}
