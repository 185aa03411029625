package com.hikvision.hkdemux;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.midlet.MIDlet;

/**
 * Test MIDlet. It reads a bundled resource in fixed-size pieces, runs each piece through HkDemuxer
 * and prints two group header fields for every frame delivered.
 */
public class HKDEMUX_TEST extends MIDlet implements PacketListener { 
    /**
     * The buffer must hold the tail kept from the last parse plus one full read, so 108 KiB of
     * kept tail is the most that still fits.
     */
    private static int PS_BUF_MAX_SIZE = 128 * 1024;
    private static int PS_READ_SIZE = 20 * 1024;
    private static int PS_FRAME_SIZE = 50 * 1024;

    private InputStream is = null;
    private DataInputStream dis = null;

    protected void destroyApp(boolean arg0) {
    }

    protected void pauseApp() {
    }

    protected void startApp() {
        try {
            HkDemuxer demuxer = new HkDemuxer();
            HkDemuxInput demuxInput = new HkDemuxInput(); 
            
            // capacity is the frame capacity that bounds every copy into data. maxPackets is the
            // number of packet headers, which is the most packets one group can store.
            demuxInput.capacity = PS_FRAME_SIZE;
            demuxInput.maxPackets = 3;
            String file = "/20090423_092525.mp4";
            is = this.getClass().getResourceAsStream(file);
            if(is == null) {
                System.out.println("Error!! Read File!\n");
                return;
            }
            dis  = new DataInputStream(is);
            
            // The array must be at least capacity bytes long, because copies into it are bounded only
            // by that capacity.
            demuxInput.data = new byte[demuxInput.capacity];
            if (demuxInput.data == null) {
                System.out.println("Error!! Fail to get memory!\n");
                return;
            }
            
            byte[]        tmpBuf = new byte[PS_BUF_MAX_SIZE];

            int result = 0;
            // create returns 1 on success, or Integer.MIN_VALUE on a null argument or missing
            // header objects.
            result = HkDemuxer.create(demuxInput, this);
            if (result != 1) {
                System.out.println("Error!! PSDEMUX_Create!\n");
                return;
            }
            
            long start = System.currentTimeMillis();
            parsePackets(demuxer, demuxInput, tmpBuf);
            
            long end = System.currentTimeMillis();
            System.out.println("time is：" + (end-start));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (dis != null) {
                    dis.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * length is the count of valid bytes from index 0, and parseChunk sets leftover to the number
     * of trailing bytes to keep. A leftover of 0 skips the move on the first pass.
     */
    private int parsePackets(HkDemuxer demuxer, HkDemuxInput demuxInput, byte[] buffer) {
        Chunk input;
        
        input = new Chunk();
        input.bytes = buffer;
        input.length = PS_READ_SIZE;
        input.leftover = 0;
        try {
            while(true) {
                // move the unparsed tail to the front of the buffer
                if (input.leftover > 0) {
                    // The kept tail moves in pieces no longer than the consumed gap. Example:
                    // length 500 and leftover 300 copy 200 bytes from 200 to 0, then 100 bytes from
                    // 400 to 200.
                    int copySize = input.length - input.leftover;
                    int left = input.leftover;
                    while (left > 0 && copySize > 0) {
                        int step = copySize < left ? copySize : left;
                        System.arraycopy(input.bytes, input.length - left, 
                                     input.bytes, input.leftover - left, step);                       
                        left -= step;
                    }
                    
                }   
                
                if((input.leftover + PS_READ_SIZE) > PS_BUF_MAX_SIZE) {
                    System.out.println("PS buf memory over!!\n");
                    return 1;
                }
                
                try {
                    // After an IOException, length keeps its earlier value.
                    input.length = input.leftover + dis.read(input.bytes, input.leftover, PS_READ_SIZE);
                } catch (IOException ie) {
                    ie.printStackTrace();
                }
                
                int parseRet = demuxer.parseChunk(input, demuxInput);
                switch (parseRet) {
                    // PARSE_ERROR (resync tail kept) and 1 (waiting for bytes) both read on while
                    // input remains. Overflow, stream end and bad arguments give -1.
                    case HkDemuxer.ErrCode.PARSE_ERROR:
                    case 1:
                        if(dis.available() <=0 ) {
                            return 1;
                        }
                        continue;
                    default:
                        return -1;
                }
            }
        } catch (IOException ie) {
            ie.printStackTrace();
            return 1;
        }
    }

    /**
     * The frame is shared, and its length and counters are reset once this returns.
     */
    public final void onPacket(VideoFrame packet) {
        System.out.println("*******************************************************");
        System.out.println("组类型：" + packet.groupHeader.groupType);
        System.out.println("组序号：" + packet.groupHeader.sequence);
        System.out.println("*******************************************************");
    }
}
