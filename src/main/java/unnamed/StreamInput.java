package unnamed;

/**
 * Wraps a DemuxStream. stream must be assigned before input or setPlayMode is called.
 */
public final class StreamInput
{
	public DemuxStream stream;

	public StreamInput()
	{
		this.stream = null;
	}

	/**
	 * Can be called repeatedly; later calls do nothing.
	 */
	public final boolean close() {
		if (this.stream != null) {
			this.stream.close();
			this.stream = null;
		}
		return true;
	}

	public final boolean input(byte[] inputBuffer, int readCount, int streamMode)
	{
		if ((inputBuffer == null) || (readCount <= 0)) {
			System.out.println("iVMS->PlayerSDK::PlayerSDK_InputData() Input Param Fail");
			return false;
		}

		// Mode 0 passes the buffer to openStream without readCount. Any other mode feeds readCount
		// bytes.
		if (streamMode == 0) {
			if (!this.stream.openStream(inputBuffer)) {
				System.out.println("iVMS->PlayerSDK::PlayerSDK_InputData() OpenStream Fail");
				return false;
			}
		} else if (!this.stream.feedData(inputBuffer, readCount)) {
			System.out.println("iVMS->PlayerSDK::PlayerSDK_InputData() InputData Fail");
			return false;
		}
		return true;
	}

	public final boolean setPlayMode(int canvasHandle)
	{
		this.stream.setSpeed(canvasHandle);

		return true;
	}
}
