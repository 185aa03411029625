package unnamed;

/**
Runs the demux loop of a PsStreamDemuxer on its own thread.

 */
final class PsDemuxRunnable implements Runnable {
    private PsStreamDemuxer target;

    private PsDemuxRunnable(PsStreamDemuxer demuxer, byte unused) {
        this.target = demuxer;
    }

    public final void run() {
        PsStreamDemuxer.runDemuxLoop(target);
    }

    /**
     * Entry constructor. It delegates to the private one, whose byte argument is not read.
     */
    PsDemuxRunnable(PsStreamDemuxer demuxer) {
        this(demuxer, (byte) 0);
    }
}
