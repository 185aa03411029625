package unnamed;

import com.hikvision.hkdemux.Chunk;
import com.hikvision.hkdemux.HkDemuxInput;
import com.hikvision.hkdemux.HkDemuxer;

public final class HkStreamDemuxer {
    private PlayerEngine host = null;
    private HkDemuxInput demuxer = null;
    private Chunk inputStream = null;
    private HkDemuxer demuxHandle = null;
    private DemuxBuffer demuxBuffer = null;
    private byte[] bufferBytes = null;
    private HkDemuxRunnable demuxThread = null;
    private volatile boolean stopRequested = false;
    private volatile boolean running = false;

    public HkStreamDemuxer(PlayerEngine engine) {
        host = engine;
    }

    public final boolean initDemux() {
        demuxHandle = new HkDemuxer();
        demuxer = new HkDemuxInput();
        inputStream = new Chunk();
        if (demuxHandle == null || demuxer == null || inputStream == null) {
            System.out.println("iVMS->PlayerSDK_HKDemux::InitHKDemux() crate HKDEMUX Fail");
            return false;
        }

        demuxer.capacity = 51200;
        demuxer.maxPackets = 8;
        demuxer.data = new byte[demuxer.capacity];
        if (demuxer.data == null) {
            System.out.println("iVMS->PlayerSDK_HKDemux::InitHKDemux() Get Memory Fail");
            return false;
        }

        bufferBytes = new byte[131072];
        if (bufferBytes == null) {
            System.out.println("iVMS->PlayerSDK_HKDemux::InitHKDemux() Get Memory Fail");
            return false;
        }

        inputStream.bytes = bufferBytes;
        inputStream.position = 0;
        inputStream.limit = 0;
        if (HkDemuxer.create(demuxer, host) != 1) {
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

        running = true;
        new Thread(demuxThread).start();
        return true;
    }

    public final void release() {
        while (running) {
            try {
                Thread.sleep(50L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            stopRequested = true;
        }

        if (demuxHandle != null) {
            demuxHandle = null;
        }

        if (demuxer != null) {
            demuxer = null;
        }

        if (inputStream != null) {
            inputStream = null;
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
                if (owner.inputStream.limit > 0) {
                    int pos = owner.inputStream.position - owner.inputStream.limit;
                    int left = owner.inputStream.limit;

                    while (true) {
                        if (left <= 0 || pos <= 0) {
                            break;
                        }
                        int count = pos < left ? pos : left;

                        System.arraycopy(owner.inputStream.bytes, owner.inputStream.position - left, owner.inputStream.bytes, owner.inputStream.limit - left, count);
                        left -= count;
                    }
                }

                if (owner.inputStream.limit + 5120 > 131072) {
                    System.out.println("iVMS->PlayerSDK_HKDemux::run() Buf memory over");
                    owner.inputStream.bytes = owner.bufferBytes;
                    owner.inputStream.position = 0;
                    owner.inputStream.limit = 0;
                }

                owner.inputStream.position = owner.inputStream.limit + owner.demuxBuffer.read(owner.inputStream.bytes, owner.inputStream.limit, 5120);
                switch (owner.demuxHandle.parseChunk(owner.inputStream, owner.demuxer)) {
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
            owner.running = false;
            System.out.println("iVMS->PlayerSDK_HKDemux STREAM_DEMUX T STOP");
        }

    }
}
