/*
 * Passes stream bytes to a PlayerEngine. In mode 0 the buffer goes to openStream, and in any other
 * mode it goes to feedData with its count. setPlayMode forwards the render mode to the engine.
 */
package unnamed;

/**
 * Wraps a PlayerEngine. init must be called before feedData or setPlayMode.
 */
public final class StreamInput
{
	public PlayerEngine stream;

	public StreamInput()
	{
		this.stream = null;
	}

	public final boolean close() {
		if (this.stream != null) {
			this.stream.close();
			this.stream = null;
		}
		return true;
	}

	/**
	 * Builds the demuxer that reports to listener. Returns 1; 0 or less means failure.
	 */
	public final int init(PictureListener listener)
	{
		// Any earlier engine is closed first, so calling init twice leaves only one engine.
		close();
		this.stream = new PlayerEngine(listener);
		return 1;
	}

	public final boolean feedData(byte[] inputBuffer, int readCount, int streamMode)
	{
		// A null buffer or a count of 0 or less is rejected before the engine is used.
		if ((inputBuffer == null) || (readCount <= 0)) {
			System.out.println("iVMS->PlayerSDK::PlayerSDK_InputData() Input Param Fail");
			return false;
		}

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

	public final boolean setPlayMode(int renderMode)
	{
		this.stream.setRenderMode(renderMode);

		return true;
	}
}
