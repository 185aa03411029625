/*
 * Sets up and drives playback of a stream. openStream reads the opening bytes to pick a demux type
 * and codec, and builds a demuxer that gets this object as its listener. feedData pushes raw bytes
 * into that demuxer's buffer, and the demuxer hands each segment back through the matching
 * onPacket overload. That overload builds the video decoder on the first segment, frames each
 * segment in the shared outputBuffer, and writes it to the decoder. The PS path keeps
 * psWriteOffset and psPacketCount across calls to gather several packets into one frame, and close
 * resets that state.
 */
package unnamed;

/**
 * Picks a demuxer from a stream's opening bytes, then receives demuxed segments through the two
 * onPacket(...) callbacks. Each segment is wrapped in a header that starts with the four
 * FrameMarker.bytes and a big-endian length, and is written to the video decoder chosen on
 * the first segment.
 */
public final class PlayerEngine implements com.hikvision.hkdemux.PacketListener, com.hikvision.psdemux.PacketListener
{

    /**
     * Stores the listener in callback and starts with no demuxer or decoder. psWriteOffset starts
     * at 56, the size of the PS frame header built in onPacket(PesPacket).
     */
    public PlayerEngine(PictureListener listener)
    {
        codecType = 0;
        demuxType = 0;
        header = null;
        videoReady = false;
        hkDemuxer = null;
        psDemuxer = null;
        hkDecoder = null;
        avcDecoder = null;
        outputBuffer = null;
        psPacketCount = 0;
        psWriteOffset = 56;
        callback = null;
        callback = listener;
    }

    /**
     * Returns true once a demuxer matching the opening bytes is ready, or for demux type 4, which
     * has none. The little-endian fields at offsets 0, 18 and 28 drive the first test. If it
     * fails, a second magic at offset 0 supplies the demux type and codec from the shorts at 8 and
     * 10.
     */
    public final boolean openStream(byte data[])
    {
        // Calling close first means reopening releases any earlier demuxer and decoder and
        // restarts PS frame assembly.
        close();
        boolean formatOk = false;
        header = new com.hikvision.hkdemux.FileHeader();
        header.magic = NaluFrameAssembler.readIntLittleEndian(data, 0);
        header.version = NaluFrameAssembler.readShortLittleEndian(data, 18);
        header.pictureFormat = NaluFrameAssembler.readIntLittleEndian(data, 28);
        label0:
        {
            // A picture format outside 4097..4104 is zeroed, and the magic test below still runs.
            // A format inside that range reaches the magic test only when the version is 4097 or
            // 4098; any other version leaves label0 before the test.
            switch(header.pictureFormat)
            {
            default:
                header.pictureFormat = 0;
                break;

            case 4097:
            case 4098:
            case 4099:
            case 4100:
            case 4101:
            case 4102:
            case 4103:
            case 4104:
                switch(header.version)
                {
                default:
                    break label0;

                case 4097:
                    switch(header.pictureFormat)
                    {
                    case 4097:
                    case 4098:
                    case 4099:
                    case 4100:
                    case 4101:
                    case 4102:
                    case 4103:
                    case 4104:
                        break;

                    default:
                        System.out.println("HKDEMUX->HKDEMUX::HKDEMUX_Parse_m_oFileHeader Parse Picture Format Fail");
                        break;
                    }
                    break;

                case 4098:
                    switch(header.pictureFormat)
                    {
                    case 4097:
                    case 4098:
                    case 4099:
                    case 4100:
                    case 4101:
                    case 4102:
                    case 4103:
                    case 4104:
                        break;

                    default:
                        System.out.println("HKDEMUX->HKDEMUX::HKDEMUX_Parse_m_oFileHeader Parse Picture Format Fail");
                        break;
                    }
                    break;
                }
                break;
            }
            // Both recognized magics select demux type 1 and differ only in codecType, 1 or 3.
            // codecType is replaced anyway on the first segment in onPacket.
            if (header.magic == 1212893236)
            {
                codecType = 1;
                demuxType = 1;
                formatOk = true;
            } else
            if (header.magic == 1213418804)
            {
                codecType = 3;
                demuxType = 1;
                formatOk = true;
            }
        }
        // In this fallback, the demux and codec types come straight from the stream, so any value
        // may arrive. Only demux types 1, 2 and 4 can lead to a true result.
        if(!formatOk)
            if(NaluFrameAssembler.readIntLittleEndian(data, 0) == 1212894537)
            {
                codecType = NaluFrameAssembler.readShortLittleEndian(data, 10);
                demuxType = NaluFrameAssembler.readShortLittleEndian(data, 8);
                formatOk = true;
            }
        
        if(!formatOk)
        {
            System.out.println("iVMS->PlayerSDKEngineer::OpenStream() GetSystemFormat Fail");
            return false;
        }
        // 51208 bytes, while both callbacks cap header plus payload at 51200.
        outputBuffer = new byte[50 *1024 + 8];
        if(outputBuffer == null)
        {
            System.out.println("iVMS->PlayerSDKEngineer::OpenStream() create decoder unit buffer Fail");
            return false;
        }
        releaseDemuxers();
        boolean demuxInitOk;
        // Both demuxers get this object, so their segments come back through the matching
        // onPacket(...) overload.
        switch(demuxType)
        {
        case 0:
            demuxInitOk = false;
            break;

        case 1:
            System.out.println("iVMS->PlayerSDKEngineer::InitDemux() hk demux");
            hkDemuxer = new HkStreamDemuxer(this);
            if(hkDemuxer == null)
            {
                System.out.println("iVMS->PlayerSDKEngineer::InitDemux() create hk demux Fail");
                demuxInitOk = false;
            }
            else{
            demuxInitOk = hkDemuxer.initDemux();}
            break;

        case 2:
            System.out.println("iVMS->PlayerSDKEngineer::InitDemux() ps demux");
            psDemuxer = new PsStreamDemuxer(this);
            if(psDemuxer == null)
            {
                System.out.println("iVMS->PlayerSDKEngineer::InitDemux() create ps demux Fail");
                demuxInitOk = false;
            }
            else{
            demuxInitOk = psDemuxer.initDemux();}
            break;

        case 3:
        default:
            demuxInitOk = false;
            break;

        // Type 4 succeeds with no demuxer, so feedData then returns false on every call.
        case 4:
            demuxInitOk = true;
            break;
        }
        if(!demuxInitOk)
        {
            System.out.println("iVMS->PlayerSDKEngineer::InitDemux() InitDemux Fail");
            return false;
        } else
        {
            return true;
        }
    }

    /**
     * Only decoders that already exist are updated. Decoders are built on the first segment, so a
     * render mode set before then is not applied. Always returns true.
     */
    public final boolean setRenderMode(int renderMode)
    {
        if(hkDecoder != null)
            hkDecoder.setRenderMode(renderMode);
        if(avcDecoder != null)
            avcDecoder.setRenderMode(renderMode);
        return true;
    }

    private void releaseDemuxers()
    {
        if(hkDemuxer != null)
        {
            hkDemuxer.release();
            hkDemuxer = null;
        }
        if(psDemuxer != null)
        {
            psDemuxer.release();
            psDemuxer = null;
        }
    }

    /**
     * Builds the decoder named by codecType, passes it this object, and returns its initDecoder
     * result. 1 gives a StreamDecoder and 256 an H264Decoder; 3 or any other value fails without
     * building one.
     */
    private boolean initVideoDecoder()
    {
        switch(codecType)
        {
        default:
            return false;
        case 1:
            System.out.println("iVMS->PlayerSDKEngineer::InitVideoDecoder() hik 264");
            hkDecoder = new StreamDecoder(this);
            if(hkDecoder == null)
            {
                System.out.println("iVMS->PlayerSDKEngineer::InitVideoDecoder() create hk Decoder Fail");
                return false;
            }
            return hkDecoder.initDecoder();
        case 3:
            return false;
        case 256: 
            System.out.println("iVMS->PlayerSDKEngineer::InitVideoDecoder() avc 264");
            avcDecoder = new H264Decoder(this);
            if(avcDecoder == null)
            {
                System.out.println("iVMS->PlayerSDKEngineer::InitVideoDecoder() create h264 Decoder Fail");
                return false;
            }
            return avcDecoder.initDecoder();
        
        }
    }

    /**
     * Clears videoReady so the next segment builds a fresh decoder, and drops a partly assembled
     * PS frame. outputBuffer is left as it is.
     */
    public final void close()
    {
        releaseDemuxers();
        if(hkDecoder != null)
        {
            hkDecoder.release();
            hkDecoder = null;
        }
        if(avcDecoder != null)
        {
            avcDecoder.release();
            avcDecoder = null;
        }
        videoReady = false;
        psWriteOffset = 56;
        psPacketCount = 0;
    }

    /**
     * data[0..length) goes to the active demuxer. Returns false before openStream, after close, or
     * when the type has no demuxer.
     */
    public final boolean feedData(byte data[], int length)
    {
        switch(demuxType)
        {
        default:
            return false;
        case 1:
            if(hkDemuxer != null)
                return hkDemuxer.getDemuxBuffer().write(data, 0, length);
            else
                return false;
        case 2:
            if(psDemuxer != null)
                return psDemuxer.getBuffer().write(data, 0, length);
            else
                return false;
        case 3:
        case 0:
            return false;
        case 4:
        	return false;
        }
    }

    /**
     * Segment callback from the HK demuxer. The decoder here is always a StreamDecoder because
     * codecType is forced to 1. If the decoder cannot be built, the segment is dropped and
     * videoReady stays false, so the next segment tries again.
     */
    public final void onPacket(com.hikvision.hkdemux.VideoFrame seg)
    {
        if(!videoReady)
        {
            codecType = 1;
            if(!initVideoDecoder())
            {
                System.out.println("iVMS->PlayerSDKEngineer::InitVideoDecoder() InitDemux Fail");
                return;
            }
            videoReady = true;
        }

        outputBuffer[0] = FrameMarker.bytes[0];
        outputBuffer[1] = FrameMarker.bytes[1];
        outputBuffer[2] = FrameMarker.bytes[2];
        outputBuffer[3] = FrameMarker.bytes[3];
        // The length is big-endian and counts the 8 header bytes. For seg.length = 1000 it is 1008,
        // written as 00 00 03 F0.
        outputBuffer[4] = (byte)((seg.length + 8) >> 24);
        outputBuffer[5] = (byte)((seg.length + 8) >>> 16);
        outputBuffer[6] = (byte)((seg.length + 8) >>> 8);
        outputBuffer[7] = (byte)(seg.length + 8);
        // The header is already written, so a segment with seg.length above 51192 is dropped after
        // overwriting only bytes 0 to 7.
        if(8 + seg.length > 51200)
        {
            System.out.println("iVMS->PlayerSDKEngineer::HKStreamOutputCallBack() Index OutOf Array");
            return;
        }
        System.arraycopy(seg.data, 0, outputBuffer, 8, seg.length);
        boolean written = false;
        if(codecType == 1)
            written = hkDecoder.getBuffer().write(outputBuffer, 0, 8 + seg.length);
        else
        if(codecType == 256)
            written = avcDecoder.getInputBuffer().write(outputBuffer, 0, 8 + seg.length);
        if(!written)
            System.out.println("iVMS->StreamDemuxThread::HKStreamOutputCallBack() Fail");
    }

    /**
     * Segment callback from the PS demuxer. It writes a 56-byte header ahead of the payload and
     * appends payloads at psWriteOffset until packetsPerFrame packets have arrived. Only then is
     * the whole frame written to the decoder. Stream type 27 on the first segment selects
     * H264Decoder; any other type selects StreamDecoder.
     */
    public final void onPacket(com.hikvision.psdemux.PesPacket seg)
    {
        if(!videoReady)
        {
            if(seg.context.streamInfo.type == 27)
                codecType = 256;
            else
                codecType = 1;
            if(!initVideoDecoder())
            {
                System.out.println("iVMS->PlayerSDKEngineer::InitVideoDecoder() InitDemux Fail");
                return;
            }
            videoReady = true;
        }
        outputBuffer[0] = FrameMarker.bytes[0];
        outputBuffer[1] = FrameMarker.bytes[1];
        outputBuffer[2] = FrameMarker.bytes[2];
        outputBuffer[3] = FrameMarker.bytes[3];
        // The big-endian length counts the header plus all payload gathered so far, including this
        // packet. With three 1000-byte packets it reads 1056, 2056 and finally 3056, which is the
        // size written out.
        outputBuffer[4] = (byte)((psWriteOffset + seg.length) >> 24);
        outputBuffer[5] = (byte)((psWriteOffset + seg.length) >>> 16);
        outputBuffer[6] = (byte)((psWriteOffset + seg.length) >>> 8);
        outputBuffer[7] = (byte)(psWriteOffset + seg.length);
        // Bytes 8 to 55 are rewritten on every packet, so a multi-packet frame carries the fields
        // of its last packet. Unlike the length, these fields are little-endian; bytes 8-11 hold
        // the value 1.
        outputBuffer[8] = 1;
        outputBuffer[9] = 0;
        outputBuffer[10] = 0;
        outputBuffer[11] = 0;
        outputBuffer[12] = (byte)seg.context.streamInfo.value;
        outputBuffer[13] = (byte)(seg.context.streamInfo.value >>> 8);
        outputBuffer[14] = (byte)(seg.context.streamInfo.value >>> 16);
        outputBuffer[15] = (byte)(seg.context.streamInfo.value >> 24);
        outputBuffer[16] = (byte)seg.context.streamInfo.timestamp;
        outputBuffer[17] = (byte)(seg.context.streamInfo.timestamp >>> 8);
        outputBuffer[18] = (byte)(seg.context.streamInfo.timestamp >>> 16);
        outputBuffer[19] = (byte)(seg.context.streamInfo.timestamp >> 24);
        // Bytes 20-23 hold 4096, or 4097 when bit 1 of seg.flags is set; 4097 is stored as 01 10
        // 00 00.
        int frameFlag = 4096;
        if((seg.flags & 2) == 2)
            frameFlag++;
        outputBuffer[20] = (byte)frameFlag;
        outputBuffer[21] = 16;
        outputBuffer[22] = 0;
        outputBuffer[23] = 0;
        int packetsPerFrame;
        int frameType;
        // Only these segment kinds are kept. Type 3 fits in one packet, type 1 with scale 0 fits
        // in one, and type 0 or 1 with scale 2 spans three. Any other kind drops this segment and
        // any partly gathered frame.
        if(seg.type == 3)
        {
            packetsPerFrame = 1;
            frameType = 4097;
        } else
        if(seg.type == 1 && seg.context.streamInfo.scale == 0)
        {
            packetsPerFrame = 1;
            frameType = 4099;
        } else
        if(seg.type == 1 && seg.context.streamInfo.scale == 2)
        {
            packetsPerFrame = 3;
            frameType = 4101;
        } else
        if(seg.type == 0 && seg.context.streamInfo.scale == 2)
        {
            packetsPerFrame = 3;
            frameType = 4101;
        } else
        {
            psWriteOffset = 56;
            psPacketCount = 0;
            return;
        }
        outputBuffer[24] = (byte)packetsPerFrame;
        outputBuffer[25] = 0;
        outputBuffer[26] = 0;
        outputBuffer[27] = 0;
        // Width and height are stored as 16-bit little-endian values; any higher bits are lost.
        outputBuffer[28] = (byte)seg.context.streamInfo.width;
        outputBuffer[29] = (byte)(seg.context.streamInfo.width >>> 8);
        outputBuffer[30] = (byte)seg.context.streamInfo.height;
        outputBuffer[31] = (byte)(seg.context.streamInfo.height >>> 8);
        outputBuffer[32] = (byte)frameType;
        outputBuffer[33] = 16;
        outputBuffer[34] = 0;
        outputBuffer[35] = 0;
        // rateCode is stored little-endian. For streamInfo.flag = 5 it is 4101, stored as
        // 05 10 00 00.
        int rateCode = 4096 + seg.context.streamInfo.flag;
        outputBuffer[36] = (byte)rateCode;
        outputBuffer[37] = (byte)(rateCode >>> 8);
        outputBuffer[38] = (byte)(rateCode >>> 16);
        outputBuffer[39] = (byte)(rateCode >> 24);
        outputBuffer[40] = 0;
        outputBuffer[41] = 0;
        outputBuffer[42] = 0;
        outputBuffer[43] = 0;
        outputBuffer[44] = 0;
        outputBuffer[45] = 0;
        outputBuffer[46] = 0;
        outputBuffer[47] = 0;
        outputBuffer[48] = 0;
        outputBuffer[49] = 0;
        outputBuffer[50] = 0;
        outputBuffer[51] = 0;
        outputBuffer[52] = 0;
        outputBuffer[53] = 0;
        outputBuffer[54] = 0;
        outputBuffer[55] = 0;
        // An oversized packet is dropped, but psWriteOffset and psPacketCount keep the packets
        // gathered so far.
        if(psWriteOffset + seg.length > 51200)
        {
            System.out.println("iVMS->StreamDemuxThread::PSStreamOutputCallBack() Index OutOf Array");
            return;
        }
        System.arraycopy(seg.buffer, 0, outputBuffer, psWriteOffset, seg.length);
        psWriteOffset += seg.length;
        psPacketCount++;
        // A frame goes out only when the count equals this packet's packetsPerFrame. The state
        // then resets to an empty frame at offset 56.
        if(packetsPerFrame == psPacketCount)
        {
            boolean written = false;
            if(codecType == 1)
                written = hkDecoder.getBuffer().write(outputBuffer, 0, psWriteOffset);
            else
            if(codecType == 256)
                written = avcDecoder.getInputBuffer().write(outputBuffer, 0, psWriteOffset);
            if(!written)
                System.out.println("iVMS->StreamDemuxThread::PSStreamOutputCallBack() Fail");
            psWriteOffset = 56;
            psPacketCount = 0;
        }
        // Pauses the calling thread for 10 ms after every segment, including segments that only
        // add to a partial frame. An interrupt is printed and the method returns normally.
        try
        {
            Thread.sleep(10L);
        }
        catch(InterruptedException interruptedexception)
        {
            interruptedexception.printStackTrace();
        }
    }

    /**
     * Leaves the other fields at their Java defaults, so callback is null.
     */
    public PlayerEngine()
    {
        psWriteOffset = 56;
    }

    /**
     * Scratch buffer shared by both onPacket overloads: bytes 0-7 (HK) or 0-55 (PS) hold the
     * header, and the payload follows. openStream allocates it and close keeps it.
     */
    private byte outputBuffer[];
    /**
     * Number of PS packets gathered in the current frame.
     */
    private int psPacketCount;
    /**
     * Next payload position in a PS frame; 56 means no packet has been gathered yet.
     */
    private int psWriteOffset;
    /**
     * 1 selects StreamDecoder and 256 selects H264Decoder. openStream may also set 3 or a value
     * read from the stream.
     */
    private int codecType;
    /**
     * 1 for the HK demuxer, 2 for PS, 4 for no demuxer. Set by openStream and not reset by close.
     */
    private int demuxType;
    private com.hikvision.hkdemux.FileHeader header;
    /**
     * Set once a decoder is built for the current stream; cleared by close.
     */
    private boolean videoReady;
    private HkStreamDemuxer hkDemuxer;
    private PsStreamDemuxer psDemuxer;
    private StreamDecoder hkDecoder;
    private H264Decoder avcDecoder;
    public PictureListener callback;
    /**
     * Prints without a trailing newline.
     */
    public static void log(String s)
    {
        System.out.print(s);
    }

}
