/*
 * Feeds bytes from a DemuxBuffer to an HkDemuxer on a background thread. initDemux builds the
 * demuxer, its input descriptor, a chunk over a 131072-byte array and the buffer, then starts
 * runDemuxLoop. Each pass moves unparsed bytes to the front of the chunk, appends up to 5120 more
 * and parses. release asks the loop to stop, waits for it and frees the buffer.
 */
package unnamed;

import com.hikvision.hkdemux.Chunk;
import com.hikvision.hkdemux.HkDemuxInput;
import com.hikvision.hkdemux.HkDemuxer;

public final class HkStreamDemuxer {
    private PlayerEngine host = null;
    private HkDemuxInput demuxInput = null;
    private Chunk chunk = null;
    private HkDemuxer demuxer = null;
    private DemuxBuffer demuxBuffer = null;
    private byte[] bufferBytes = null;
    private HkDemuxRunnable demuxThread = null;
    private volatile boolean stopRequested = false;
    private volatile boolean running = false;

    public HkStreamDemuxer(PlayerEngine engine) {
        host = engine;
    }

    /**
     * Every false return comes before the thread starts. A true return means the loop is already
     * running.
     */
    public final boolean initDemux() {
        demuxer = new HkDemuxer();
        demuxInput = new HkDemuxInput();
        chunk = new Chunk();
        if (demuxer == null || demuxInput == null || chunk == null) {
            System.out.println("iVMS->PlayerSDK_HKDemux::InitHKDemux() crate HKDEMUX Fail");
            return false;
        }

        demuxInput.capacity = 51200;
        demuxInput.maxPackets = 8;
        demuxInput.data = new byte[demuxInput.capacity];
        if (demuxInput.data == null) {
            System.out.println("iVMS->PlayerSDK_HKDemux::InitHKDemux() Get Memory Fail");
            return false;
        }

        // This size must match the 131072 limit that runDemuxLoop checks before each read.
        bufferBytes = new byte[131072];
        if (bufferBytes == null) {
            System.out.println("iVMS->PlayerSDK_HKDemux::InitHKDemux() Get Memory Fail");
            return false;
        }

        chunk.bytes = bufferBytes;
        chunk.length = 0;
        chunk.leftover = 0;
        if (HkDemuxer.create(demuxInput, host) != 1) {
            System.out.println("iVMS->PlayerSDK_HKDemux::InitHKDemux() HKDEMUX_Create Fail");
            return false;
        }

        demuxBuffer = new DemuxBuffer();
        if (demuxBuffer == null) {
            System.out.println("iVMS->PlayerSDK_HKDemux::InitHKDemux() Create DemuxBuffer Fail");
            return false;
        }

        if (!demuxBuffer.allocate()) {
            System.out.println("iVMS->PlayerSDK_HKDemux::InitHKDemux() Init DemuxBuffer Fail");
            return false;
        }

        demuxThread = new HkDemuxRunnable(this);
        if (demuxThread == null) {
            System.out.println("iVMS->PlayerSDK_HKDemux::InitHKDemux() create Demux thread Fail");
            return false;
        }

        // Set before the thread starts, so a release called straight after initDemux waits for the
        // loop instead of seeing running still false.
        running = true;
        new Thread(demuxThread).start();
        return true;
    }

    /**
     * Polls every 50 ms and sets stopRequested until the loop clears running. If the thread has
     * already ended, it goes straight to cleanup.
     */
    public final void release() {
        while (running) {
            try {
                Thread.sleep(50L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            stopRequested = true;
        }

        if (demuxer != null) {
            demuxer = null;
        }

        if (demuxInput != null) {
            demuxInput = null;
        }

        if (chunk != null) {
            chunk = null;
        }

        if (bufferBytes != null) {
            bufferBytes = null;
        }

        if (demuxBuffer != null) {
            demuxBuffer.free();
            demuxBuffer = null;
        }

    }

    public final DemuxBuffer getDemuxBuffer() {
        return demuxBuffer;
    }

    static void runDemuxLoop(HkStreamDemuxer owner) {
        System.out.println("iVMS->PlayerSDK_HKDemux STREAM_DEMUX T START");
        owner.running = true;

        try {
            while (true) {
                // pos counts the bytes already consumed. The leftover tail is copied to offset 0
                // in pieces of at most pos bytes. Example: length 100 and leftover 80 give pos 20,
                // so bytes 20..99 move to 0..79 in four copies.
                if (owner.chunk.leftover > 0) {
                    int pos = owner.chunk.length - owner.chunk.leftover;
                    int left = owner.chunk.leftover;

                    while (true) {
                        if (left <= 0 || pos <= 0) {
                            break;
                        }
                        int count = pos < left ? pos : left;

                        System.arraycopy(owner.chunk.bytes, owner.chunk.length - left, owner.chunk.bytes, owner.chunk.leftover - left, count);
                        left -= count;
                    }
                }

                // When the kept bytes plus one 5120-byte read would pass 131072, all kept bytes
                // are dropped and filling restarts at offset 0.
                if (owner.chunk.leftover + 5120 > 131072) {
                    System.out.println("iVMS->PlayerSDK_HKDemux::run() Buf memory over");
                    owner.chunk.bytes = owner.bufferBytes;
                    owner.chunk.length = 0;
                    owner.chunk.leftover = 0;
                }

                owner.chunk.length = owner.chunk.leftover + owner.demuxBuffer.read(owner.chunk.bytes, owner.chunk.leftover, 5120);
                // Results 1 and -2147483647 continue after a 10 ms pause, and a stop request is
                // seen only then. Any other result ends the thread.
                switch (owner.demuxer.parseChunk(owner.chunk, owner.demuxInput)) {
                    case -2147483647:
                    case 1:
                        Thread.sleep(10L);
                        if (owner.stopRequested) {
                            return;
                        }
                        break;
                    default:
                        return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Cleared on every exit path, exceptions included, so release stops waiting.
            owner.running = false;
            System.out.println("iVMS->PlayerSDK_HKDemux STREAM_DEMUX T STOP");
        }

    }
}
