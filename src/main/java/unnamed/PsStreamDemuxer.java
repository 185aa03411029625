/*
 * Runs a program-stream demuxer on a separate thread over bytes fed into a DemuxBuffer. initDemux
 * builds the demux library objects, a 131072-byte staging array for readBuffer and the
 * DemuxBuffer, registers the PlayerEngine source as listener, and finally starts a PsDemuxRunnable
 * thread. Producers write into getBuffer(), while runDemuxLoop pulls 5120-byte chunks into the
 * staging array and passes them to the demuxer. release waits for running to clear and then drops
 * every reference.
 */
package unnamed;

import com.hikvision.psdemux.DemuxInput;
import com.hikvision.psdemux.PsDemuxer;
import com.hikvision.psdemux.ReadBuffer;

public final class PsStreamDemuxer
{
    private PlayerEngine source = null;
    private PsDemuxer demuxer = null;
    private DemuxInput demuxInput = null;
    private ReadBuffer readBuffer = null;
    private DemuxBuffer buffer = null;
    private byte[] streamBuffer = null;
    private PsDemuxRunnable demuxThread = null;
    /**
     * Set by release; the loop checks it only after a demux call returns.
     */
    private volatile boolean stopRequested = false;
    private volatile boolean running = false;

    public PsStreamDemuxer(PlayerEngine source)
    {
        this.source = source;
    }

    public final boolean initDemux()
    {
        demuxer = new PsDemuxer();
        demuxInput = new DemuxInput();
        readBuffer = new ReadBuffer();

        if (demuxer == null || demuxInput == null || readBuffer == null)
        {
            System.out.println("iVMS->PlayerSDKEngineer::InitPSDemux() crate PSDEMUX Fail");
            return false;
        }

        // The demux input gets its own 51200-byte buffer.
        demuxInput.bufferSize = 51200;
        // The source is attached twice: as the input's listener and again in PsDemuxer.create.
        demuxInput.state.listener = source;

        demuxInput.buffer = new byte[demuxInput.bufferSize];
        if (demuxInput.buffer == null)
        {
            System.out.println("iVMS->PlayerSDKEngineer::InitPSDemux() Get Memory Fail");
            return false;
        }

        streamBuffer = new byte[131072];
        if (streamBuffer == null)
        {
            System.out.println("iVMS->PlayerSDKEngineer::InitPSDemux() Get Memory Fail");
            return false;
        }

        // readBuffer starts empty: limit 0 and no leftover bytes.
        readBuffer.data = streamBuffer;
        readBuffer.limit = 0;
        readBuffer.leftover = 0;

        if (PsDemuxer.create(demuxInput, source) != PsDemuxer.PSDEMUX_SUCCESS)
        {
            System.out.println("iVMS->PlayerSDKEngineer::InitPSDemux() PSDEMUX_Create Fail");
            return false;
        }

        buffer = new DemuxBuffer();
        if (buffer == null)
        {
            System.out.println("iVMS->PlayerSDKEngineer::InitPSDemux() Create DemuxBuffer Fail");
            return false;
        }

        if (!buffer.allocate())
        {
            System.out.println("iVMS->PlayerSDKEngineer::InitPSDemux() Init DemuxBuffer Fail");
            return false;
        }

        demuxThread = new PsDemuxRunnable(this);
        if (demuxThread == null)
        {
            System.out.println("iVMS->PlayerSDK_HKDemux::InitPSDemux() create Demux thread Fail");
            return false;
        }

        // Started last, so the thread never sees a half-built demuxer. running is set first, so a
        // release() right after this waits for the thread.
        running = true;
        new Thread(demuxThread).start();
        return true;
    }

    public final void release()
    {
        // Waits in 50 ms steps until the thread clears running. stopRequested is set after the
        // first sleep, and the loop notices it only after its next demux call. If the thread never
        // started, running is false and this returns at once.
        while (true)
        {
            if (!running)
            {
                break;
            }

            try
            {
                Thread.sleep(50);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
            stopRequested = true;
        }

        if (demuxer != null)
        {
            demuxer = null;
        }

        if (demuxInput != null)
        {
            demuxInput = null;
        }

        if (readBuffer != null)
        {
            readBuffer = null;
        }

        if (streamBuffer != null)
        {
            streamBuffer = null;
        }

        // Only the DemuxBuffer is freed explicitly; the other references are just dropped.
        if (buffer != null)
        {
            buffer.free();
            buffer = null;
        }
    }

    public final DemuxBuffer getBuffer()
    {
        return buffer;
    }

    /**
     * Loop of the demux thread. Each pass moves the leftover bytes to the front of the staging
     * array, appends up to 5120 bytes from the DemuxBuffer and runs one demux call. It returns
     * once stopped, or on any other demux code than the two accepted ones, and always clears
     * running on exit.
     */
    static void runDemuxLoop(PsStreamDemuxer demux)
    {
        int i;
        System.out.println("iVMS->PlayerSDK_PSDemux STREAM_DEMUX T START");
        demux.running = true;

        try
        {
            int readCount;

            while (true)
            {
                // Move the unconsumed tail bytes to the start of the buffer
                if (demux.readBuffer.leftover > 0)
                {
                    // readCount here is the shift distance, limit - leftover, and the tail moves
                    // in chunks no longer than that. With limit 1500 and leftover 1000, bytes
                    // 500-999 go to index 0 first, then bytes 1000-1499 to index 500. A distance
                    // of 0 means the tail already starts at 0 and nothing moves.
                    readCount = demux.readBuffer.limit - demux.readBuffer.leftover;
                    i = demux.readBuffer.leftover;
                    while (i > 0 && readCount > 0)
                    {
                        int copyLen = readCount < i ? readCount : i;
                        System.arraycopy(
                                demux.readBuffer.data, demux.readBuffer.limit - i,
                                demux.readBuffer.data, demux.readBuffer.leftover - i,
                                copyLen
                        );
                        i -= copyLen;
                    }
                }

                // Keeps leftover plus one full read inside the 131072-byte array. With leftover
                // 126000 the sum is 131120, which is too large, so all staged bytes are dropped
                // and staging starts again empty.
                if (demux.readBuffer.leftover + 5120 > 131072)
                {
                    System.out.println("iVMS->StreamDemuxThread::run() PS Buf memory over");
                    demux.readBuffer.data = demux.streamBuffer;
                    demux.readBuffer.limit = 0;
                    demux.readBuffer.leftover = 0;
                }

                // Appends up to 5120 bytes at leftover, and limit marks the end of valid data.
                readCount = demux.buffer.read(demux.readBuffer.data, demux.readBuffer.leftover, 5120);
                // An empty DemuxBuffer gives readCount 0, and demux still runs over the leftover
                // bytes alone.
                demux.readBuffer.limit = demux.readBuffer.leftover + readCount;

                i = demux.demuxer.demux(demux.readBuffer, demux.demuxInput);
                // Only PSDEMUX_SUCCESS and PSDEMUX_ERR_PSPKHEAD keep the loop running. Any other result
                // ends the thread. stopRequested is checked only after one of those two results.
                switch (i)
                {
                    case PsDemuxer.PSDEMUX_SUCCESS:
                    case PsDemuxer.PSDEMUX_ERR_PSPKHEAD:
                        if (demux.stopRequested)
                        {
                            return;
                        }
                        continue;
                }
                break;
            }
        }
        catch (Exception exception)
        {
            // An exception ends the thread, and finally still clears running so release can
            // return.
            exception.printStackTrace();
        }
        finally
        {
            demux.running = false;
            System.out.println("iVMS->PlayerSDK_PSDemux STREAM_DEMUX T STOP");
        }
    }
}
