package unnamed;

/**
 * Thread body that only runs StreamDemuxer2's loop for the demuxer given at construction.
 */
final class BackgroundTask implements Runnable
{
	private StreamDemuxer2 demuxer;

	BackgroundTask(StreamDemuxer2 demuxer)
	{
		this.demuxer = demuxer;
	}

	public final void run()
	{
		StreamDemuxer2.runDemuxLoop(demuxer);
	}
}
