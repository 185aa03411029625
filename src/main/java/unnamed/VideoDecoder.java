/*
 * Decodes the video pictures in one packet into Y, U and V planes supplied by the caller, keeping
 * all progress in one shared DecoderState. configure must run first: it fixes the picture size and
 * allocates per-macroblock history and reconstruction frames. decodePicture steps through 20-byte
 * picture headers, and decodeField turns each header into slice settings. For profile 90 it finds
 * an H.264 slice start code, then calls decodeSlice once per picture, or twice for an interlaced
 * one. decodeSlice sets the dequantisation tables, decodes macroblocks row by row, applies the
 * loop filter and pads anchor pictures into reference frames for later prediction.
 */
package unnamed;

import com.hikvision.hkdemux.MacroblockDecoder;

public final class VideoDecoder
{
    /**
     * configure fills this state, and each decode call reads and updates it in place.
     */
    private DecoderState state = new DecoderState();

    /**
     * Builds a padded copy of a plane in dest with padding replicated samples on each side, so
     * dest needs stride * (height + 2 * padding) bytes; luma is padded by 16 and each chroma plane
     * by 8.
     */
    private static void padPlane(int width, int height, int padding, byte[] src, byte[] dest)
    {
        int stride = width + (padding << 1);
        
        // Copy first row
        copyBytes(dest, padding, src, 0, width);

        // Row 0 is built first: the first source row sits at column padding and its edge samples
        // are copied outward, so width 4, padding 2 and row a b c d give a a a b c d d d.
        fillBytes(dest, 0, dest[padding], padding);
        fillBytes(dest, padding + width, dest[padding + width - 1], padding);

        // dstPos equals stride, the start of row 1; copying the finished row 0 padding times
        // places the first image row at row padding, with padding identical rows above it.
        int dstPos = padding + (stride - padding);
        // Top padding
        for (int y = 0; y < padding; y++) {
            copyBytes(dest, dstPos, dest, 0, stride);
            dstPos += stride;
        }

        // srcPos moves to source row 1, and dstPos moves to column padding of row padding + 1.
        int srcPos = width;
        dstPos += padding;
        
        // Main rows
        for (int y = 1; y < height; y++) {
            copyBytes(dest, dstPos, src, srcPos, width);
            fillBytes(dest, dstPos - padding, dest[dstPos], padding);
            fillBytes(dest, dstPos + width, dest[dstPos + width - 1], padding);
            dstPos += stride;
            srcPos += width;
        }
        
        // Bottom padding
        dstPos -= padding;
        // dstPos is now the start of row padding + height, and padStart is the last image row,
        // which is repeated padding times below.
        int padStart = dstPos - stride;
        for (int y = 0; y < padding; y++) {
            copyBytes(dest, dstPos + y * stride, dest, padStart, stride);
        }
    }

    /**
     * Forward element copy; in padPlane the source and destination rows never overlap, even when
     * both are dest.
     */
    private static void copyBytes(byte[] dest, int dstOffset, byte[] src, int srcOffset, int length)
    {
        for (int i = 0; i < length; i++) {
            dest[dstOffset + i] = src[srcOffset + i];
        }
    }

    private static void fillBytes(byte[] dest, int offset, byte value, int length)
    {
        for (int i = 0; i < length; i++) {
            dest[offset + i] = value;
        }
    }

    /**
     * Scans for a 00 00 00 01 start code followed by a NAL header of type 1 or 5, the coded-slice
     * types, and returns the offset just past that header byte. length[0] is both input and
     * output: on success it becomes the length of the rest of the field after emulation bytes are
     * removed. A return of 0 means not found, because a found offset always lies at least 5 bytes
     * past the starting offset.
     */
    private static int findStartCode(byte[] buffer, int offset, int[] length)
    {
        int startOffset = offset;
        int remaining = length[0];
        if (remaining < 5) {
            return 0;
        }
        // The scan stops 5 bytes before the end so that the 4-byte word and the NAL header byte
        // stay inside the range given.
        int limit = startOffset + remaining - 5;

        while (true) {
            // The bytes are assembled little-endian, so 00 00 00 01 reads as 0x01000000.
            int word = buffer[offset] & 255
                    | (buffer[offset + 1] & 255) << 8
                    | (buffer[offset + 2] & 255) << 16
                    | (buffer[offset + 3] & 255) << 24;
            
            if (word == 0x01000000) { // 00 00 00 01
                int nalType = buffer[offset + 4] & 0x1F;
                // When the start code is not followed by a slice, the offset has already moved 5
                // bytes and the increment below adds one more, so the scan resumes 6 bytes after
                // the code.
                offset += 5;
                
                // Check for NAL types 5 (IDR) or 1 (Coded Slice)
                if (nalType == 5 || nalType == 1) {
                    break;
                }
            }
            offset++;
            if (offset >= limit) {
                break;
            }
        }

        // A slice found at or past limit is also reported as 0.
        if (offset < limit) {
            // For example, a slice code at start + 10 returns start + 15, and length[0] shrinks by
            // 15 before removeEmulationBytes shortens it further.
            length[0] -= (offset - startOffset);
            length[0] = H264Decoder.removeEmulationBytes(buffer, offset, length[0]);
            return offset;
        }
        return 0;
    }

    /**
     * Returns false when the adjusted size is not a positive multiple of 16; width and height have
     * already been stored in state by then.
     */
    public final boolean configure(VideoConfig config)
    {
        state.width = config.width;
        state.height = config.height;
        
        // A height of 120 is treated as 128, which passes the multiple-of-16 check and gives 8
        // macroblock rows.
        if (state.height == 120) {
            state.height = 128;
        }
        
        // Validate dimensions
        if (config.width <= 0 || state.height <= 0
                || config.width % 16 != 0 || state.height % 16 != 0) {
            return false;
        }

        state.interlaced = config.interlaced;
        state.deblock = false;
        // These are only the starting values; decodeField replaces entropyMode and profile on
        // every type-2 picture.
        state.entropyMode = 1;
        state.profile = 90;
        
        state.maxBPictures = config.maxBPictures;
        if (state.maxBPictures < 0) state.maxBPictures = 0;
        
        if (state.interlaced) {
            // Halving happens after validation, so each field is decoded as its own half-height
            // picture; for example 720x576 becomes 720x288.
            state.height >>= 1;
        }

        state.flags = 0;
        state.sliceType = 2;
        state.field = 0;
        state.swapPending = 0;

        // Always true here because profile was just set to 90, so a loop filter exists before the
        // first decodeField replaces it.
        if (state.profile == 90) {
            state.flags |= 4;
            state.flags |= 1;
            state.filterMode = 1;
            state.loopFilter = new LoopFilter(state);
        }

        // For example 352x144 gives 22 by 9 macroblocks, 198 in total.
        int mbWidth = state.width >> 4;
        int mbHeight = state.height >> 4;
        int totalMbs = mbWidth * mbHeight;

        state.chroma = new byte[2][];
        
        // Allocate history buffers
        state.coeffCountsAbove = new byte[((mbWidth + 1) * 6) << 2];
        state.coeffCounts = new byte[((mbWidth + 1) * 6) << 2];
        for (int i = 0; i < (((mbWidth + 1) * 6) << 2); i++) {
            state.coeffCountsAbove[i] = -1;
            state.coeffCounts[i] = -1;
        }
        // An offset of 24 leaves the first 24-entry group in front of the first macroblock column.
        state.coeffOffsetAbove = 24;
        state.coeffOffset = 24;

        state.macroblocks = new MacroblockInfo[totalMbs];
        for (int i = 0; i < totalMbs; i++) {
            state.macroblocks[i] = new MacroblockInfo();
        }

        // intraModes keeps 16 entries per macroblock, and each motion-vector array keeps two
        // shorts per macroblock.
        state.intraModes = new byte[totalMbs << 4];
        state.refIdxL0 = new byte[totalMbs];
        state.refIdxL1 = new byte[totalMbs];
        state.mvL0 = new short[totalMbs << 1];
        state.mvL1 = new short[totalMbs << 1];
        state.directMvL0 = new short[totalMbs << 1];
        state.directMvL1 = new short[totalMbs << 1];

        // secondaryFrame exists only for interlaced video, where the second field uses it as its
        // reference frame.
        state.primaryFrame = new ReconFrame(state.width, state.height);
        if (state.interlaced) {
            state.secondaryFrame = new ReconFrame(state.width, state.height);
        }

        return true;
    }

    /**
     * Returns 2 when the slice decodes and 0 on any failure; the caller checks for 2.
     */
    private int decodeSlice(byte[] data, int offset, int length, FrameBuffers buffers)
    {
        boolean validConfiguration = true;
        // Coefficient scratch space: six groups of four 16-entry blocks, reused for every
        // macroblock of the slice.
        short[][][] blocks = new short[6][4][16];
        boolean sliceDone = false;

        int mbWidth = state.width >> 4;
        int mbHeight = state.height >> 4;

        byte[] tempLuma = null;
        byte[] tempCb = null;
        byte[] tempCr = null;

        // Initialize or reset bit reader
        if (state.reader == null) {
            state.reader = new HkBitReader(data, offset, length);
        } else {
            state.reader.reset(data, offset, length);
        }

        // For example 176x144 needs at least 25344 luma bytes and 6336 bytes in each chroma plane.
        if (buffers.yPlane.length < state.width * state.height) {
            return 0;
        }

        int chromaSize = (state.width / 2) * (state.height / 2);
        if (buffers.uPlane == null || buffers.uPlane.length < chromaSize
                || buffers.vPlane == null || buffers.vPlane.length < chromaSize) {
            return 0;
        }

        // Initialize decoders
        if (state.profile == 20) {
            if (!(state.decoder instanceof Profile20SliceDecoder)) {
                state.decoder = new Profile20SliceDecoder();
            }
        } else {
            if (!(state.decoder instanceof Profile90SliceDecoder)) {
                state.decoder = new Profile90SliceDecoder();
            }
        }
        
        // The slice header is read only when entropyMode is nonzero, which decodeField pairs with
        // profile 90.
        if (state.entropyMode != 0) {
            if (state.decoder.decodeSliceHeader(state) == 0) {
                return 0;
            }
        }

        // Swap frames if needed
        if (state.swapPending != 0) {
            tempLuma = state.secondaryFrame.curLuma;
            tempCb = state.secondaryFrame.curChroma[0];
            tempCr = state.secondaryFrame.curChroma[1];
            
            state.secondaryFrame.curLuma = state.primaryFrame.curLuma;
            state.secondaryFrame.curChroma[0] = state.primaryFrame.curChroma[0];
            state.secondaryFrame.curChroma[1] = state.primaryFrame.curChroma[1];
        }

        // QP Calculation
        if ((state.flags & 4) != 0) {
            state.qpMax = 51;
            state.qpMin = 0;
            
            int finalQp = state.qp;
            if (state.profile == 20) finalQp += 12;

            if (finalQp < state.qpMin || finalQp > state.qpMax) {
                validConfiguration = false;
            } else {
                // The 8x8 table index starts 2 lower, so QP values below 12 are rejected; qp 26
                // uses dequant8x8[2][2], and without flag 8 it uses dequant4x4[4][2].
                if ((state.flags & 8) != 0) {
                    int index1 = (finalQp - state.qpMin) / 6 - 2;
                    int index2 = (finalQp - state.qpMin) % 6;
                    if (index1 >= 0) {
                        state.lumaDequant = QuantTables.dequant8x8[index1][index2];
                    } else {
                        validConfiguration = false;
                    }
                } else {
                    int index1 = (finalQp - state.qpMin) / 6;
                    int index2 = (finalQp - state.qpMin) % 6;
                    state.lumaDequant = QuantTables.dequant4x4[index1][index2];
                }
                
                if (validConfiguration) {
                    // Chroma uses its own QP mapped through chromaQp from the final luma QP, then
                    // the same divide-by-6 and modulo-6 split.
                    int index1 = (QuantTables.chromaQp[finalQp] - state.qpMin) / 6;
                    int index2 = (QuantTables.chromaQp[finalQp] - state.qpMin) % 6;
                    state.chromaDequant = QuantTables.dequant4x4[index1][index2];
                }
            }
        } else {
            // Without flag 4 the QP range is -8 to 39, and the index is shifted by 8: qp -8 uses
            // [0][0] and qp 39 uses [7][5].
            state.qpMax = 39;
            state.qpMin = -8;
            if (state.qp < state.qpMin || state.qp > state.qpMax) {
                validConfiguration = false;
            } else {
                int index1 = (state.qp - state.qpMin) / 6;
                int index2 = (state.qp - state.qpMin) % 6;
                state.lumaDequant = QuantTables.dequant4x4Legacy[index1][index2];
                
                // below 0 the chroma qp is the luma qp (the H.264 map is the identity there)
                index1 = ((state.qp < 0 ? state.qp : QuantTables.chromaQpLegacy[state.qp]) - state.qpMin) / 6;
                index2 = ((state.qp < 0 ? state.qp : QuantTables.chromaQpLegacy[state.qp]) - state.qpMin) % 6;
                state.chromaDequant = QuantTables.dequant4x4Legacy[index1][index2];
            }
        }

        if (validConfiguration) {
            // Setup buffers
            state.luma = buffers.yPlane;
            state.chroma[0] = buffers.uPlane;
            state.chroma[1] = buffers.vPlane;
            
            // The first field predicts from primaryFrame and the second from secondaryFrame.
            if (state.field == 1) {
                state.refs = state.secondaryFrame;
            } else {
                state.refs = state.primaryFrame;
            }

            // Type-1 slices start from empty motion arrays, and frameIndex counts type-1 frames
            // since the last picture of another type, once per frame because only field 0
            // increments it.
            if (state.sliceType == 1) {
                PredictionUtil.fill(state.directMvL0, (short) 0);
                PredictionUtil.fill(state.directMvL1, (short) 0);
                PredictionUtil.fill(state.mvL0, (short) 0);
                PredictionUtil.fill(state.mvL1, (short) 0);
                PredictionUtil.fill(state.refIdxL0, (byte) -1);
                PredictionUtil.fill(state.refIdxL1, (byte) -1);
                
                if (state.field == 0) {
                    state.frameIndex++;
                }
            } else {
                // Any other slice type clears the motion data of its reference frame and resets
                // the count of type-1 frames.
                PredictionUtil.fill(state.refs.motionVectors, (short) 0);
                PredictionUtil.fill(state.refs.refIndices, (byte) -1);
                state.frameIndex = 0;
            }
        } else {
            return 0;
        }

        if (state.profile == 90) {
            // The row filled with -1 becomes the row above after the first swap below, so the top
            // macroblock row sees no neighbours above.
            PredictionUtil.fill(state.coeffCounts, state.coeffOffset, (byte) -1);
        }

        state.mbIndex = 0;
        // skipCount starts at -1, meaning no skip run is in progress.
        state.skipCount = -1;
        
        // Main Decode Loop
        for (state.mbRow = 0; state.mbRow < mbHeight; state.mbRow++) {
            // The counts of the row just finished become the row above, and the reused buffer is
            // cleared to 0 for the new row.
            if (state.profile == 90) {
                // Swap row buffers
                byte[] tempRows = state.coeffCounts;
                int tempOffset = state.coeffOffset;
                state.coeffCounts = state.coeffCountsAbove;
                state.coeffOffset = state.coeffOffsetAbove;
                state.coeffCountsAbove = tempRows;
                state.coeffOffsetAbove = tempOffset;
                
                PredictionUtil.fill(state.coeffCounts, state.coeffOffset, (byte) 0);
            }

            for (state.mbCol = 0; state.mbCol < mbWidth; state.mbCol++) {
                // The macroblock's top-left pixel position, for example column 3 and row 2 give 48
                // and 32.
                state.posX = state.mbCol << 4;
                state.posY = state.mbRow << 4;

                int decodeResult = state.decoder.decodeMacroblock(state, blocks);

                // 0 means a skipped macroblock, 1 a coded one, and any other value aborts the
                // slice.
                switch (decodeResult) {
                    case 0:
                        MacroblockDecoder.reconstructSkipBlock(state);
                        break;
                    case 1:
                        MacroblockDecoder.reconstructBlock(state, blocks);
                        break;
                    default:
                        return 0;
                }

                // Once the reader is more than 4 bytes past the end, type-2 slices stop at once;
                // other slices stop only when no skip run is still pending, so trailing skipped
                // macroblocks are still reconstructed.
                if (state.reader.bytePos > state.reader.end + 4) {
                    if (state.sliceType == 2 || state.skipCount <= 0) {
                        sliceDone = true;
                        break;
                    }
                }
                state.mbIndex++;
            }

            if (sliceDone) {
                break;
            }
        }

        // Type-1 slices are not loop filtered.
        if (state.sliceType != 1) {
            state.loopFilter.filterFrame();
        }

        // Returns the borrowed planes to the secondary frame and clears the flag, so the next
        // slice does not swap again.
        if (state.swapPending != 0) {
            state.secondaryFrame.curLuma = tempLuma;
            state.secondaryFrame.curChroma[0] = tempCb;
            state.secondaryFrame.curChroma[1] = tempCr;
            state.swapPending = 0;
        }

        // Only types 2 and 0 become references: the old current planes move to prev, and the new
        // picture is padded into cur; type-1 output stays only in the caller's planes.
        if (state.sliceType == 2 || state.sliceType == 0) {
            // Frame finalization
            ReconFrame finalFrame = state.refs;
            
            // Swap current/prev frames
            byte[] tempLuma_1 = finalFrame.prevLuma;
            finalFrame.prevLuma = finalFrame.curLuma;
            finalFrame.curLuma = tempLuma_1;

            byte[] tempCb_1 = finalFrame.prevChroma[0];
            finalFrame.prevChroma[0] = finalFrame.curChroma[0];
            finalFrame.curChroma[0] = tempCb_1;

            byte[] tempCr_1 = finalFrame.prevChroma[1];
            finalFrame.prevChroma[1] = finalFrame.curChroma[1];
            finalFrame.curChroma[1] = tempCr_1;

            // A plane too small for the padded copy only prints the error, and the slice is still
            // reported as decoded.
            try {
                padPlane(state.width, state.height, 16, state.luma, finalFrame.curLuma);
                padPlane(state.width / 2, state.height / 2, 8, state.chroma[0], finalFrame.curChroma[0]);
                padPlane(state.width / 2, state.height / 2, 8, state.chroma[1], finalFrame.curChroma[1]);
            } catch (ArrayIndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }

        return 2; // Decode OK
    }

    /**
     * Returns the number of pictures decoded, anchor included, or 0 on failure. frames needs at
     * least that many entries.
     */
    public final int decodePicture(byte[] buffer, int offset, int frameType, FrameBuffers[] frames)
    {
        int bPictures;
        // The packet type gives the number of extra pictures that follow the first one; 0x1001 and
        // 0x1003 carry none.
        switch (frameType)
        {
            case 0x1001: bPictures = 0; break; 
            case 0x1003: bPictures = 0; break; 
            case 0x1004: bPictures = 1; break; 
            case 0x1005: bPictures = 2; break; 
            default: return 0;
        }

        // The extra pictures are capped by maxBPictures; for 0x1005 with a cap of 1, only one of
        // the two is decoded.
        int bPicturesDecoded = bPictures;
        if (bPicturesDecoded > state.maxBPictures) {
            bPicturesDecoded = state.maxBPictures;
        }

        // The first 20-byte picture header is read at byte 56, and its payload starts right after
        // it at 76.
        PictureHeader header = new PictureHeader(buffer, 56);
        int currentOffset = 76;

        // The first picture goes into the last slot used and the following ones into slots 0
        // upward; in the 0x1005 example the anchor lands in frames[1] and one picture in
        // frames[0].
        if (!decodeField(header, buffer, currentOffset, frames[bPicturesDecoded])) {
            return 0;
        }
        currentOffset += header.payloadLength;

        // Uses the uncapped count, so 0x1005 gives a distance of 3 even when fewer pictures are
        // decoded.
        state.anchorDistance = bPictures + 1;

        for (int i = 0; i < bPicturesDecoded; i++) {
            // Each further picture needs a full 20-byte header inside the buffer before it is
            // parsed.
            if (currentOffset < 0 || currentOffset > buffer.length - 20) {
                return 0;
            }
            header.parse(buffer, currentOffset);
            currentOffset += 20;
            
            if (!decodeField(header, buffer, currentOffset, frames[i])) {
                return 0;
            }
            currentOffset += header.payloadLength;
        }

        return bPicturesDecoded + 1;
    }

    /**
     * Applies one header's settings to state and decodes one frame or two fields into
     * outputBuffers; returns false on any invalid header value, range or slice failure.
     */
    private boolean decodeField(PictureHeader header, byte[] buffer, int offset, FrameBuffers outputBuffers)
    {
        int[] fieldLength = new int[1];
        boolean valid = true;

        switch (header.pictureType) {
            case 0x1003:
                state.sliceType = 2;
                break;
            case 0x1004:
                state.sliceType = 0;
                break;
            case 0x1005:
                state.sliceType = 1;
                break;
            default:
                valid = false;
        }

        if (valid) {
            if (state.sliceType == 2) {
                // Type-2 pictures with cmdPort above 7 are rejected.
                if (header.cmdPort > 7) {
                    valid = false;
                }
            }
        }

        if (valid) {
            state.qp = header.qp;
            state.flags = header.codecFlags;
            state.filterMode = 0;

            // A new filter object is built for every picture; types 1 and 2 share LoopFilter and
            // differ only in filterMode.
            switch (header.filterType) {
                case 0:
                    state.filterMode = 0;
                    state.loopFilter = new DeblockFilter(state);
                    break;
                case 1:
                    state.filterMode = 0;
                    state.loopFilter = new LoopFilter(state);
                    break;
                case 2:
                    state.filterMode = 1;
                    state.loopFilter = new LoopFilter(state);
                    break;
                default:
                    valid = false;
            }
            
            if (valid) {
                // Flag 32 must agree with the interlaced setting given to configure; a mismatch
                // rejects the picture.
                boolean stateInterlaced = (state.flags & 32) != 0;
                if (state.interlaced != stateInterlaced) {
                    valid = false;
                } else {
                    // Only type-2 pictures choose the profile through flag 0x10; pictures of other
                    // types keep the one from the last type-2 picture.
                    if (state.sliceType == 2) {
                        if ((state.flags & 0x10) != 0) {
                            state.entropyMode = 1;
                            state.profile = 90;
                        } else {
                            state.entropyMode = 0;
                            state.profile = 20;
                        }
                    }
                }
            }
        }

        if (!valid) {
            return false;
        }

        state.field = 0;
        
        // The first field's length is firstFieldLength for interlaced video, or the whole payload
        // otherwise.
        if (state.interlaced) {
            fieldLength[0] = header.firstFieldLength;
        } else {
            fieldLength[0] = header.payloadLength;
        }

        if (!isWithinBuffer(buffer, offset, fieldLength[0])) {
            return false;
        }

        int fieldStart = offset;
        // For profile 90, offset and fieldLength are moved to the slice found inside the field.
        if (state.profile == 90) {
            if ((offset = findStartCode(buffer, offset, fieldLength)) == 0) {
                return false;
            }
        }

        if (decodeSlice(buffer, offset, fieldLength[0], outputBuffers) != 2) {
            PlayerEngine.log("Error! decode top field failed!\n");
            return false;
        }

        // the second field starts where the first ends as sent, escapes included
        offset = fieldStart + header.firstFieldLength;

        if (state.interlaced) {
            // After a type-2 first field, the second field is decoded as type 0 with swapPending
            // set, so it predicts from the first field.
            if (state.sliceType == 2) {
                state.swapPending = 1;
                state.sliceType = 0;
            }
            
            state.field = 1;
            // The second field takes the rest of the payload; for example a payload of 5000 with a
            // first field of 3000 leaves 2000.
            fieldLength[0] = header.payloadLength - header.firstFieldLength;

            if (!isWithinBuffer(buffer, offset, fieldLength[0])) {
                return false;
            }

            if (state.profile == 90) {
                if ((offset = findStartCode(buffer, offset, fieldLength)) == 0) {
                    return false;
                }
            }

            if (decodeSlice(buffer, offset, fieldLength[0], outputBuffers) != 2) {
                return false;
            }
        }

        return true;
    }

    /**
     * Compares length with the space left after offset instead of adding them, so a large length
     * cannot overflow int; offset 10 with length 20 in a 25-byte buffer fails because 20 is more
     * than 15.
     */
    private static boolean isWithinBuffer(byte[] buffer, int offset, int length)
    {
        return offset >= 0 && length >= 0 && offset <= buffer.length && length <= buffer.length - offset;
    }
}
