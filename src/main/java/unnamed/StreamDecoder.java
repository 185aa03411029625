/*
 * Pulls a framed video stream out of a DecoderBuffer, decodes it and hands ARGB pixels to the
 * engine's callback. initDecoder builds the codec objects and the buffer, then starts a
 * StreamDecoderTask built on this object; producers write through getBuffer. runDecodeLoop stages
 * bytes in a 51200-byte array, resyncs on a four-byte marker, reads a big-endian packet length and
 * decodes the video packet types. A change of frame size or codec flags reconfigures the decoder
 * and reallocates every pixel buffer, with the scaled one sized for the canvas. The volatile
 * stopRequested and running flags form the shutdown handshake: release sets the first and waits
 * for the loop to clear the second before dropping its objects.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

public final class StreamDecoder {
    private PlayerEngine engine = null;
    private VideoDecoder videoDecoder = null;
    private VideoConfig videoConfig = null;
    private FrameBuffers[] frames = null;
    private GroupHeader header = null;
    private YuvToRgbConverter yuvConverter = null;
    /**
     * Codec flags of the configured stream; a packet whose flags differ triggers reconfiguration.
     */
    private int codecFlags = 0;
    /**
     * 0 hands over frames at native size, 1 scales them to scaledWidth by scaledHeight, and any
     * other value pushes no pixels. Every reconfiguration resets it to 0.
     */
    private int renderMode = 0;
    /**
     * Stays false until a packet of type 4097 arrives; video packets before that are skipped
     * undecoded.
     */
    private boolean keyFrameSeen = false;
    /**
     * Makes onFirstPicture fire once, for the first decode call that yields a picture.
     */
    private boolean outputStarted = false;
    private int[] rgbBuffer = null;
    private int[] scaledBuffer = null;
    private DecoderBuffer buffer = null;
    private StreamDecoderTask decodeThread = null;
    /**
     * Unparsed stream bytes sit at the start of this array, and inputLength counts them. Each
     * consumed packet is removed by shifting the remaining bytes down.
     */
    private byte[] inputBuffer = null;
    private int inputLength = 0;
    private int readCount = 0;
    /**
     * Total packet size from header bytes 4 to 7, marker included; the exception handlers also
     * drop this many bytes.
     */
    private int packetLength = 0;
    /**
     * Volatile, so writes made by release and by the decode thread are seen across threads.
     */
    private volatile boolean stopRequested = false;
    private volatile boolean running = false;
    /**
     * Frame size reported by the latest video header; it starts at 176 by 144.
     */
    private int videoWidth = 176;
    private int videoHeight = 144;
    /**
     * Screen-fit size computed at each reconfiguration and used when renderMode is 1.
     */
    private int scaledWidth = 0;
    private int scaledHeight = 0;

    public StreamDecoder(PlayerEngine engine) {
        this.engine = engine;
    }

    /**
     * Creates every object the decode loop reads and starts the thread last, once they all exist.
     * Returns false if the DecoderBuffer cannot allocate its storage.
     */
    public final boolean initDecoder() {
        videoConfig = new VideoConfig();
        if (videoConfig == null) {
            return false;
        }

        videoDecoder = new VideoDecoder();
        if (videoDecoder == null) {
            return false;
        }

        buffer = new DecoderBuffer();
        if (buffer == null) {
            System.out.println("iVMS->PlayerSDKEngineer::InitHikVideoDecoder() Create DecoderBuffer Fail");
            return false;
        }

        if (!buffer.allocate()) {
            System.out.println("iVMS->PlayerSDKEngineer::InitHikVideoDecoder() Init DecoderBuffer Fail");
            return false;
        }

        header = new GroupHeader();
        if (header == null) {
            System.out.println("iVMS->PlayerSDKEngineer::InitHikVideoDecoder() Create GROUP_HEADER Fail");
            return false;
        }

        yuvConverter = new YuvToRgbConverter();
        if (yuvConverter == null) {
            System.out.println("iVMS->PlayerSDKEngineer::InitHikVideoDecoder() Create DecoderUtil Fail");
            return false;
        }

        inputBuffer = new byte[51200];
        if (inputBuffer == null) {
            return false;
        }

        // Three slots for decoded pictures; they stay null until a video header first configures
        // the stream.
        frames = new FrameBuffers[3];
        if (frames == null) {
            System.out.println("iVMS->PlayerSDKEngineer::InitHikVideoDecoder() create YUV_FRAME Fail");
            return false;
        }

        decodeThread = new StreamDecoderTask(this);
        if (decodeThread == null) {
            System.out.println("iVMS->PlayerSDK_HKDemux::InitHKDemux() create Decoder thread Fail");
            return false;
        }

        new Thread(decodeThread).start();
        return true;
    }

    public final DecoderBuffer getBuffer() {
        return buffer;
    }

    /**
     * Sets stopRequested and polls every 50 ms until the loop clears running. It then frees the
     * DecoderBuffer storage and drops the other references.
     */
    public final void release() {
        stopRequested = true;
        while (running) {
            try {
                Thread.sleep(50L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            stopRequested = true;
        }

        if (videoConfig != null) {
            videoConfig = null;
        }

        if (videoDecoder != null) {
            videoDecoder = null;
        }

        if (buffer != null) {
            buffer.free();
            buffer = null;
        }

        if (header != null) {
            header = null;
        }

        if (yuvConverter != null) {
            yuvConverter = null;
        }

        if (frames != null) {
            frames = null;
        }

    }

    /**
     * Takes effect from the next picture, but any later stream change resets it to 0.
     */
    public final void setRenderMode(int mode) {
        renderMode = mode;
    }

    /**
     * Body of the decode thread, looping until stopRequested and parsing whole packets from the
     * staging array. running is true for the whole call, so release can wait on it.
     */
    static void runDecodeLoop(StreamDecoder decoder) {
        System.out.println("iVMS->PlayerSDK_HKDecoder Decoder T START");
        decoder.running = true;

        try {
            while (!decoder.stopRequested) {
                try {
                    // Polls every 50 ms until at least 1024 bytes are buffered, so small reads are
                    // batched.
                    if (decoder.buffer.getAvailable() < 1024) {
                        Thread.sleep(50L);
                        continue;
                    }

                    // Appends as much as fits into the free tail of the 51200-byte array; a full
                    // array reads nothing, and parsing works on the packets already staged.
                    if (51200 - decoder.inputLength > 0) {
                        decoder.readCount = decoder.buffer.read(decoder.inputBuffer, decoder.inputLength, 51200 - decoder.inputLength);
                        decoder.inputLength += decoder.readCount;
                    }

                    boolean hasMore = true;
                    // Parses while more than the 8-byte prefix of marker and length is staged.
                    // Stops when a packet is incomplete or no marker is found.
                    while (hasMore && decoder.inputLength > 8 && !decoder.stopRequested) {
                        if (decoder.inputBuffer[0] != FrameMarker.bytes[0]
                                || decoder.inputBuffer[1] != FrameMarker.bytes[1]
                                || decoder.inputBuffer[2] != FrameMarker.bytes[2]
                                || decoder.inputBuffer[3] != FrameMarker.bytes[3]) {
                            // Searches from index 1 for the next marker, up to the last position
                            // where a full 8-byte prefix still fits.
                            int searchIndex = 1;
                            if (decoder.inputLength > 8) {
                                for (; searchIndex < decoder.inputLength - 7; searchIndex++) {
                                    System.out.println("iVMS->PlayerDSK_H264Decoder while loop 1.0 :" + searchIndex);
                                    if (decoder.inputBuffer[searchIndex] == FrameMarker.bytes[0]
                                            && decoder.inputBuffer[searchIndex + 1] == FrameMarker.bytes[1]
                                            && decoder.inputBuffer[searchIndex + 2] == FrameMarker.bytes[2]
                                            && decoder.inputBuffer[searchIndex + 3] == FrameMarker.bytes[3]) {
                                        System.out.println("iVMS->PlayerDSK_H264Decoder while loop 1.1 :" + searchIndex);
                                        break;
                                    }
                                }

                                // On a hit, the bytes before the marker are dropped. On a miss,
                                // the last 7 bytes are kept so a marker starting there is found
                                // once more bytes arrive; 100 staged bytes with no marker leave
                                // bytes 93 to 99.
                                if (searchIndex < decoder.inputLength - 7) {
                                    decoder.inputLength -= searchIndex;
                                } else {
                                    decoder.inputLength = 7;
                                    hasMore = false;
                                }

                                System.arraycopy(decoder.inputBuffer, searchIndex,
                                        decoder.inputBuffer, 0, decoder.inputLength);
                            } else {
                                hasMore = false;
                            }

                            // Pauses 10 ms after each resync step before checking the front of the
                            // array again.
                            Thread.sleep(10L);
                            continue;
                        }

                        // Big-endian length with each byte read as unsigned; bytes 00 00 01 2C
                        // give 300.
                        decoder.packetLength =
                                ((decoder.inputBuffer[4] >= 0 ? decoder.inputBuffer[4]
                                        : 256 + decoder.inputBuffer[4]) << 24)
                                        + ((decoder.inputBuffer[5] >= 0 ? decoder.inputBuffer[5]
                                        : 256 + decoder.inputBuffer[5]) << 16)
                                        + ((decoder.inputBuffer[6] >= 0 ? decoder.inputBuffer[6]
                                        : 256 + decoder.inputBuffer[6]) << 8)
                                        + (decoder.inputBuffer[7] >= 0 ? decoder.inputBuffer[7]
                                        : 256 + decoder.inputBuffer[7]);
                        // A length of zero or less, or one above the array size, cannot be staged
                        // whole. The four marker bytes are dropped and the next pass rescans.
                        if (decoder.packetLength > 51200 || decoder.packetLength <= 0) {
                            decoder.inputLength -= 4;
                            System.arraycopy(decoder.inputBuffer, 4, decoder.inputBuffer, 0, decoder.inputLength);
                            continue;
                        }

                        // Waits for the whole packet plus at least one further byte; a packet
                        // exactly filling the staged bytes is left for the next read.
                        if (decoder.packetLength < decoder.inputLength) {
                            decoder.header.readHeader(decoder.inputBuffer);
                            int frameType = decoder.header.frameType;
                            // Only types 4097 to 4101 are decoded; other packets are removed whole
                            // below.
                            if ((frameType <= 4101) && (frameType >= 4097)) {
                                int flags = decoder.yuvConverter.readCodecFlags(decoder.inputBuffer);
                                if ((flags & 0x10) == 16) {
                                    System.out.println("标准264");
                                }

                                // videoWidth and videoHeight follow every video header, even when
                                // no reconfiguration follows.
                                decoder.videoWidth = decoder.header.width;
                                decoder.videoHeight = decoder.header.height;
                                // Width must match, and the height must equal the header height or
                                // that plus 8, which accepts a 120-row stream already padded to
                                // 128. A change of flags also counts as a stream change.
                                if (!(decoder.videoConfig.width == decoder.header.width) ||
                                        !(decoder.videoConfig.height == decoder.header.height ||
                                                decoder.videoConfig.height == decoder.header.height + 8) ||
                                        !(decoder.codecFlags == flags)) {
                                    System.out.println("iVMS->PlayerSDK_HKDemux::HKDecodeImplement() Stream is changed");
                                    decoder.codecFlags = flags;
                                    // A 120-row stream is configured as 128 rows, so 160 by 120
                                    // becomes 160 by 128.
                                    int frameRows = decoder.header.height == 120 ? 128 : decoder.header.height;
                                    // Rejects non-positive sizes, and products that overflow int,
                                    // before any buffer is sized from them.
                                    if (decoder.header.width <= 0 || frameRows <= 0
                                            || (long) decoder.header.width * frameRows > Integer.MAX_VALUE) {
                                        System.out.println("iVMS->PlayerSDK_HKDemux::HKDecodeImplement() Invalid Frame Size");
                                        decoder.inputLength -= decoder.packetLength;
                                        System.arraycopy(decoder.inputBuffer, decoder.packetLength,
                                                decoder.inputBuffer, 0, decoder.inputLength);
                                        continue;
                                    }
                                    if (decoder.header.height == 120) {
                                        decoder.videoConfig.width = decoder.header.width;
                                        decoder.videoConfig.height = 128;
                                    } else {
                                        decoder.videoConfig.width = decoder.header.width;
                                        decoder.videoConfig.height = decoder.header.height;
                                    }

                                    // Bit 0x20 of the codec flags turns interlaced decoding on.
                                    decoder.videoConfig.interlaced = (32 & flags) != 0;
                                    decoder.videoConfig.maxBPictures = 2;
                                    // On failure the packet is dropped, while codecFlags and the
                                    // config already hold the new values.
                                    if (!decoder.videoDecoder.configure(decoder.videoConfig)) {
                                        System.out.println("iVMS->PlayerSDK_HKDemux::HKDecodeImplement() H264_ConfigDecoder Fail");
                                        decoder.inputLength -= decoder.packetLength;
                                        System.arraycopy(decoder.inputBuffer, decoder.packetLength,
                                                decoder.inputBuffer, 0, decoder.inputLength);
                                        continue;
                                    }

                                    int effectiveWidth = decoder.videoWidth;
                                    int effectiveHeight = decoder.videoHeight;
                                    // Fits the video into the callback's Canvas while keeping its
                                    // aspect: the smaller of the two axis ratios, in MathUtil
                                    // fixed point, scales both sides. A 240 by 320 canvas with 176
                                    // by 144 video gives ratio 240/176 and about 240 by 196.
                                    int viewportWidth = MathUtil.toFixed(
                                            ((Canvas) decoder.engine.callback).getWidth());
                                    int viewportHeight = MathUtil.toFixed(
                                            ((Canvas) decoder.engine.callback).getHeight());
                                    int viewportSpan = MathUtil.divide(viewportWidth, MathUtil.toFixed(effectiveWidth));
                                    viewportSpan = MathUtil.min(viewportSpan,
                                            MathUtil.divide(viewportHeight, MathUtil.toFixed(effectiveHeight)));
                                    viewportWidth = MathUtil.multiply(viewportSpan, MathUtil.toFixed(effectiveWidth));
                                    viewportHeight = MathUtil.multiply(viewportSpan, MathUtil.toFixed(effectiveHeight));
                                    decoder.scaledWidth = MathUtil.round(viewportWidth);
                                    decoder.scaledHeight = MathUtil.round(viewportHeight);
                                    try {
                                        // Pixel buffers use the padded config size, so a 120-row
                                        // stream gets 128 rows. Each picture slot takes a luma
                                        // plane of width times height and a chroma size of a
                                        // quarter of that.
                                        decoder.rgbBuffer = new int[decoder.videoConfig.width * decoder.videoConfig.height];
                                        decoder.scaledBuffer = new int[decoder.scaledWidth * decoder.scaledHeight];
                                        decoder.frames[0] = new FrameBuffers(decoder.videoConfig.width * decoder.videoConfig.height,
                                                decoder.videoConfig.width * decoder.videoConfig.height / 4);
                                        decoder.frames[1] = new FrameBuffers(decoder.videoConfig.width * decoder.videoConfig.height,
                                                decoder.videoConfig.width * decoder.videoConfig.height / 4);
                                        decoder.frames[2] = new FrameBuffers(decoder.videoConfig.width * decoder.videoConfig.height,
                                                decoder.videoConfig.width * decoder.videoConfig.height / 4);
                                    } catch (OutOfMemoryError e) {
                                        // Running out of memory clears the pixel buffers, so the
                                        // check below fails.
                                        decoder.rgbBuffer = null;
                                        decoder.scaledBuffer = null;
                                    }
                                    if (decoder.rgbBuffer == null || decoder.scaledBuffer == null ||
                                            decoder.frames[0] == null || decoder.frames[1] == null ||
                                            decoder.frames[2] == null) {
                                        System.out.println("iVMS->PlayerSDK_HKDemux::HKDecodeImplement() Malloc Memory Fail");
                                        // Zeroing the config width makes the next video packet
                                        // retry the whole reconfiguration.
                                        decoder.videoConfig.width = 0;
                                        decoder.inputLength -= decoder.packetLength;
                                        System.arraycopy(decoder.inputBuffer, decoder.packetLength,
                                                decoder.inputBuffer, 0, decoder.inputLength);
                                        continue;
                                    }

                                    // Reports the unpadded stream size to the callback and returns
                                    // to native-size output.
                                    decoder.engine.callback.setWidth(decoder.videoWidth);
                                    decoder.engine.callback.setHeight(decoder.videoHeight);
                                    decoder.renderMode = 0;
                                }

                                // Decoding starts at the first 4097-type packet; from then on
                                // every video type is decoded.
                                if (decoder.keyFrameSeen || frameType == 4097) {
                                    decoder.keyFrameSeen = true;
                                    // The coded payload starts 56 bytes into the packet. The
                                    // result is how many pictures are ready, read from frames[0]
                                    // upward.
                                    int decoded = decoder.videoDecoder.decodePicture(decoder.inputBuffer, 56, frameType, decoder.frames);
                                    if (decoded > 0 && !decoder.outputStarted) {
                                        decoder.engine.callback.onFirstPicture(0);
                                        decoder.outputStarted = true;
                                    }

                                    for (int frameIndex = 1; frameIndex <= decoded; frameIndex++) {
                                        // Converts with the header size rather than the padded
                                        // config size, into the shared rgbBuffer that the next
                                        // picture overwrites.
                                        YuvToRgbConverter.convertYuv420ToArgb(
                                                decoder.frames[frameIndex - 1].yPlane,
                                                decoder.frames[frameIndex - 1].uPlane,
                                                decoder.frames[frameIndex - 1].vPlane,
                                                decoder.rgbBuffer, decoder.videoWidth,
                                                decoder.videoHeight);
                                        // Mode 0 hands over rgbBuffer itself at the stream size;
                                        // mode 1 samples it into scaledBuffer.
                                        if (decoder.renderMode == 0) {
                                            decoder.engine.callback.setPixels(decoder.rgbBuffer);
                                            decoder.engine.callback.setWidth(decoder.videoWidth);
                                            decoder.engine.callback.setHeight(decoder.videoHeight);
                                        } else if (decoder.renderMode == 1) {
                                            // Nearest-neighbour scaling of the decoded frame to the screen-fit size
                                            int[] outputScaled = decoder.scaledBuffer;
                                            // rowMap and colMap give a source index for each
                                            // output row and column. Two error accumulators step
                                            // them over the larger of the two sizes; halving 4
                                            // rows to 2 maps output rows 0 and 1 to source rows 1
                                            // and 3.
                                            int[] rowMap = new int[decoder.scaledHeight];
                                            int[] colMap = new int[decoder.scaledWidth];
                                            int rowTarget = 0;
                                            int rowSource = 0;
                                            int rowError = 0;
                                            int rowStep = 0;
                                            int rowBaseline = decoder.videoHeight;
                                            if (decoder.videoHeight <= decoder.scaledHeight) {
                                                rowBaseline = decoder.scaledHeight;
                                            }

                                            int iter = 0;
                                            for (; iter <= rowBaseline; iter++) {
                                                rowMap[rowTarget] = rowSource;
                                                rowError += decoder.videoHeight;
                                                rowStep += decoder.scaledHeight;
                                                if (rowError > rowBaseline) {
                                                    rowError -= rowBaseline;
                                                    rowSource++;
                                                }

                                                if (rowStep > rowBaseline) {
                                                    rowStep -= rowBaseline;
                                                    rowTarget++;
                                                }
                                            }

                                            int colTarget = 0;
                                            int colSource = 0;
                                            int colError = 0;
                                            int colStep = 0;
                                            int colBaseline = decoder.videoWidth;
                                            if (decoder.videoWidth <= decoder.scaledWidth) {
                                                colBaseline = decoder.scaledWidth;
                                            }

                                            for (iter = 0; iter <= colBaseline; iter++) {
                                                colMap[colTarget] = colSource;
                                                colError += decoder.videoWidth;
                                                colStep += decoder.scaledWidth;
                                                if (colError > colBaseline) {
                                                    colError -= colBaseline;
                                                    colSource++;
                                                }

                                                if (colStep > colBaseline) {
                                                    colStep -= colBaseline;
                                                    colTarget++;
                                                }
                                            }

                                            int lastSourceRow = -1;
                                            int targetOffset = 0;
                                            int sourceOffset = 0;
                                            for (iter = 0; iter < decoder.scaledHeight; iter++) {
                                                // A row mapped to the same source as the row above
                                                // is copied from the previous output row instead of
                                                // being sampled again.
                                                if (lastSourceRow != rowMap[iter]) {
                                                    for (int colIter = 0; colIter < decoder.scaledWidth; colIter++) {
                                                        outputScaled[targetOffset + colIter] = decoder.rgbBuffer[sourceOffset + colMap[colIter]];
                                                    }

                                                    sourceOffset += (rowMap[iter] - lastSourceRow) * decoder.videoWidth;
                                                } else {
                                                    System.arraycopy(outputScaled, targetOffset - decoder.scaledWidth,
                                                            outputScaled, targetOffset, decoder.scaledWidth);
                                                }

                                                lastSourceRow = rowMap[iter];
                                                targetOffset += decoder.scaledWidth;
                                            }

                                            decoder.engine.callback.setPixels(decoder.scaledBuffer);
                                            decoder.engine.callback.setWidth(decoder.scaledWidth);
                                            decoder.engine.callback.setHeight(decoder.scaledHeight);
                                        }

                                        try {
                                            // Pauses 10 ms after each picture, pacing the
                                            // hand-offs to the callback.
                                            Thread.sleep(10L);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }

                            // Drops the handled or skipped packet by shifting the rest of the
                            // staged bytes to the front.
                            decoder.inputLength -= decoder.packetLength;
                            System.arraycopy(decoder.inputBuffer, decoder.packetLength,
                                    decoder.inputBuffer, 0, decoder.inputLength);
                            continue;
                        }

                        // The packet is not yet complete, so parsing waits for the next read.
                        hasMore = false;
                    }
                } catch (IndexOutOfBoundsException e) {
                    // A failure while handling a packet drops packetLength bytes from the front,
                    // the length last parsed, and the loop carries on.
                    e.printStackTrace();
                    decoder.inputLength -= decoder.packetLength;
                    System.arraycopy(decoder.inputBuffer, decoder.packetLength,
                            decoder.inputBuffer, 0, decoder.inputLength);
                } catch (Exception e) {
                    e.printStackTrace();
                    decoder.inputLength -= decoder.packetLength;
                    System.arraycopy(decoder.inputBuffer, decoder.packetLength,
                            decoder.inputBuffer, 0, decoder.inputLength);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Cleared however the loop ends, which lets a waiting release return.
            decoder.running = false;
            System.out.println("iVMS->PlayerSDK_HKDecoder Decoder T STOP");
        }
    }
}
