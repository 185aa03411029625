package unnamed;

/**
 * Runnable wrapper that runs the H264Decoder loop on its own thread.
 */
final class H264DecoderTask implements Runnable {
    /**
     * Reference to the H264Decoder instance that will be run
     */
    private H264Decoder target;

    /**
     * @param decoder The H264Decoder instance to be run in a thread
     * @param dummy Unused parameter
     */
    private H264DecoderTask(H264Decoder decoder, byte dummy) {
        this.target = decoder;
    }

    /**
     * Runs the decoder loop of the target.
     */
    public final void run() {
        // The static loop runs on whichever thread executes run(), so start this through a Thread
        // to keep the caller free.
        H264Decoder.runDecodeLoop(target);
    }

    H264DecoderTask(H264Decoder decoder) {
        this(decoder, (byte) 0);
    }
}
