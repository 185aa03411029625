package unnamed;

/**
 * Thread body that only runs HkStreamDemuxer's loop for the demuxer given at construction.
 */
final class HkDemuxRunnable implements Runnable
{
	private HkStreamDemuxer demuxer;

	HkDemuxRunnable(HkStreamDemuxer demuxer)
	{
		this.demuxer = demuxer;
	}

	public final void run()
	{
		HkStreamDemuxer.runDemuxLoop(demuxer);
	}
}
