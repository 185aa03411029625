package unnamed;

/**
Runs the demux loop of a StreamDemuxer on its own thread.

 */
final class AvRunnable implements Runnable {
    private StreamDemuxer target;

    private AvRunnable(StreamDemuxer demuxer, byte unused) {
        this.target = demuxer;
    }

    public final void run() {
        StreamDemuxer.runDemuxLoop(target);
    }

    /**
     * Entry constructor. It delegates to the private one, whose byte argument is not read.
     */
    AvRunnable(StreamDemuxer demuxer) {
        this(demuxer, (byte) 0);
    }
}
