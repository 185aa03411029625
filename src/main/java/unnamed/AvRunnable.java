package unnamed;

/**
Runs the demux loop of a PsStreamDemuxer on its own thread.

 */
final class AvRunnable implements Runnable {
    private PsStreamDemuxer target;

    private AvRunnable(PsStreamDemuxer demuxer, byte unused) {
        this.target = demuxer;
    }

    public final void run() {
        PsStreamDemuxer.runDemuxLoop(target);
    }

    /**
     * Entry constructor. It delegates to the private one, whose byte argument is not read.
     */
    AvRunnable(PsStreamDemuxer demuxer) {
        this(demuxer, (byte) 0);
    }
}
