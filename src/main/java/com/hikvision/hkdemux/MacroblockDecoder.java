/*
 * Rebuilds one 16x16 luma macroblock and its two 8x8 chroma blocks in place in the state.luma and
 * state.chroma planes, at the pixel position given by state.posX and state.posY. reconstructBlock
 * forms a prediction from decoded neighbouring pixels or from motion-compensated reference planes.
 * It then adds the inverse-transformed residual through VideoFrame where the coded-block bits are
 * set, and copies the prediction everywhere else. reconstructSkipBlock writes a prediction with no
 * residual. Both methods rely on the caller having filled the position, vectors, masks and
 * coefficients in the DecoderState first.
 */
package com.hikvision.hkdemux;

import unnamed.DecoderState;
import unnamed.MotionCompensation;
import unnamed.ReconFrame;
import unnamed.MacroblockInfo;

/**
 * Keeps no per-macroblock state of its own; both reconstruction methods are static and read and
 * write only the DecoderState passed in.
 */
public final class MacroblockDecoder {
    /**
     * Bit tested in state.flags. When it is set, the luma residual uses four 8x8 transforms per
     * macroblock instead of sixteen 4x4 ones, and intra modes are read at 8x8 granularity.
     */
    private static final int FLAG_USE_8X8_TRANSFORM = 8;
    /**
     * The low four bits of the coded mask cover the four 8x8 luma quadrants. Any mask above 15 has
     * a higher bit set, which both paths treat as chroma residual being present.
     */
    private static final int MAX_CODED_BLOCK_PATTERN = 15;
    /**
     * Compared against state.predictionType to pick the reference planes and vector sources. Any
     * other value falls to the default branches, where no motion compensation runs.
     */
    private static final int PRED_BI = 2;
    private static final int PRED_FORWARD = 0;
    private static final int PRED_REVERSE = 1;
    /**
     * Profile value that selects the alternative intra mode numbering, the direct vector arrays
     * for bidirectional prediction, and the plain co-located copy for skipped macroblocks.
     */
    private static final int STD_H264_FORMAT = 20;
    public int capacity;
    public int fileHeaderCount;
    public int groupHeaderCount;
    public int packetCount;
    public PacketListener listener;
    public VideoFrame frame;

    /**
     * Of the two constructors, only this one creates the VideoFrame; the no-argument one leaves
     * frame null.
     */
    public MacroblockDecoder(int packetHeaderCount) {
        this.frame = new VideoFrame(packetHeaderCount);
    }

    public MacroblockDecoder() {}

    /**
     * Copies an 8x8 block row by row. The two strides are independent, so a 16-wide luma
     * prediction or an 8-wide chroma prediction can be written into a full-width plane. Eight rows
     * at each stride must stay inside both arrays, or arraycopy throws.
     */
    private static void copyBlock8(byte[] dstPixels, int dstPos, int dstStride, byte[] srcPixels, int srcPos, int srcStride) {
        for (int row = 0; row < 8; row++) {
            System.arraycopy(srcPixels, srcPos, dstPixels, dstPos, 8);
            dstPos += dstStride;
            srcPos += srcStride;
        }
    }

    /**
     * Intra blocks (motion.type 9) are predicted from neighbouring pixels already in the
     * planes, all others from the reference buffers; the residual is then added where the pattern
     * bits are set. Returns 0 on every path.
     */
    public static int reconstructBlock(DecoderState state, short[][][] pixelCoefs) {
        // Scratch buffers are allocated fresh on each call, so the inter path starts from zeroed
        // predictions. The two luma buffers are 16x16 with a stride of 16. lumaResidual holds the
        // prediction from the second reference during bidirectional averaging.
        byte[] chromaTmp = new byte[64];
        byte[] chromaPred = new byte[64];
        byte[] lumaPred = new byte[256];
        byte[] lumaResidual = new byte[256];
        MacroblockInfo motion = state.macroblocks[state.mbIndex];
        short[] lumaWeights0 = null;
        short[] lumaWeights1 = null;
        // Slice type 1 makes forward prediction read the previous reference plane with state.mvL0
        // instead of the current one.
        int refIndex = state.sliceType == 1 ? 1 : 0;
        int stride = state.width;
        // reference planes carry a 16 pixel border on every side
        int refStride = stride + 32;
        int x = state.posX;
        int y = state.posY;
        // Index of this macroblock's vector pair: its raster number, doubled because the x and y
        // components sit side by side. Shift binds looser than +, so the whole sum is doubled.
        // Example: width 320 gives 20 macroblocks per row, so x=32, y=16 yields (1*20+2)<<1 = 44.
        int dcIndex = (y >> 4) * (stride >> 4) + (x >> 4) << 1;
        // Bits 0 to 3 mark the coded 8x8 luma quadrants in raster order; higher bits signal chroma
        // residual.
        int codedBlocks = state.codedMask;
        // Moves up one bit per luma block. The same counter serves the intra loops and the inter
        // loop, since only one of them runs per call.
        int subBlockBit = 1;
        ReconFrame refs = state.refs;
        if (motion.type == 9) {
            // intra macroblock
            byte[] predBlock = new byte[256];
            // Four DC values, one per 4x4 quadrant of an 8x8 chroma block, recomputed for each
            // chroma plane.
            int[] chromaDc = new int[4];
            byte[] luma = state.luma;
            // The 4x4 intra path tests this 16-bit pattern from the macroblock info, one bit per
            // 4x4 block in raster order, rather than the state mask.
            int intraCbp = motion.codedBlocks & 0xffff;
            // Index into state.intraModes at 4x4 granularity across the whole frame, so one row of
            // modes spans stride/4 entries.
            int modeIndex = (y >> 2) * (stride >> 2) + (x >> 2);
            int coefIndex = 0;
            // Top-left pixel of the current sub-block in the luma plane. It advances across and
            // down as blocks are rebuilt, so later blocks predict from pixels that earlier blocks
            // have just written.
            int lumaPos = y * stride + x;
            // the two formats number the vertical, horizontal and DC modes differently
            boolean h264 = state.profile == STD_H264_FORMAT;
            int dcMode = h264 ? 0 : 2;
            int verticalMode = h264 ? 2 : 0;
            int horizontalMode = h264 ? 4 : 1;
            if ((state.flags & FLAG_USE_8X8_TRANSFORM) != 0) {
                int modeIndex8 = (y >> 3) * (stride >> 3) + (x >> 3);
                // by and bx count in 4-pixel units and step by 2, which visits the four 8x8 blocks
                // in raster order. Each prediction is built in predBlock with stride 16.
                for (int by = 0; by < 4; by += 2) {
                    for (int bx = 0; bx < 4; bx += 2) {
                        byte mode = state.intraModes[modeIndex8];
                        // Edge flags: at the frame's top or left border the missing neighbours are
                        // not read. When by or bx is 2, the flag is always set because the sum is
                        // positive.
                        int hasTop = y + by > 0 ? 1 : 0;
                        int hasLeft = x + bx > 0 ? 1 : 0;
                        if (mode == dcMode) {
                            int dc;
                            // The selector is hasTop plus twice hasLeft: 0 means neither
                            // neighbour, 1 top only, 2 left only, 3 both.
                            switch (hasTop + (hasLeft << 1)) {
                                case 0:
                                    dc = 128;
                                    break;
                                case 1: {
                                    int top = lumaPos - stride;
                                    int sum = 0;
                                    for (int k = 0; k < 8; k++) {
                                        sum += luma[top + k] & 0xff;
                                    }
                                    // Rounded mean of the eight pixels above; for example, a sum
                                    // of 803 gives (803+4)>>>3 = 100.
                                    dc = sum + 4 >>> 3;
                                    break;
                                }
                                case 2: {
                                    int left = lumaPos - 1;
                                    int sum = 0;
                                    for (int k = 0; k < 8; k++) {
                                        sum += luma[left + k * stride] & 0xff;
                                    }
                                    dc = sum + 4 >>> 3;
                                    break;
                                }
                                default: {
                                    int top = lumaPos - stride;
                                    // Works out to lumaPos - 1, the column just left of the block.
                                    int left = top + (stride - 1);
                                    int sum = 0;
                                    for (int k = 0; k < 8; k++) {
                                        sum += luma[top + k] & 0xff;
                                    }
                                    for (int k = 0; k < 8; k++) {
                                        sum += luma[left + k * stride] & 0xff;
                                    }
                                    // Rounded mean over sixteen neighbours, so the divisor shift
                                    // is 4; the result never exceeds 255.
                                    dc = sum + 8 >>> 4;
                                    break;
                                }
                            }
                            // dc stays within 0 to 255, so the byte cast keeps the value when it
                            // is read back with & 0xff.
                            byte value = (byte) dc;
                            for (int r = 0; r < 8; r++) {
                                for (int k = 0; k < 8; k++) {
                                    predBlock[(r << 4) + k] = value;
                                }
                            }
                        } else if (mode == verticalMode) {
                            int top = lumaPos - stride;
                            for (int r = 0; r < 8; r++) {
                                for (int k = 0; k < 8; k++) {
                                    predBlock[(r << 4) + k] = luma[top + k];
                                }
                            }
                        } else if (mode == horizontalMode) {
                            int left = lumaPos - 1;
                            for (int r = 0; r < 8; r++) {
                                byte value = luma[left + r * stride];
                                for (int k = 0; k < 8; k++) {
                                    predBlock[(r << 4) + k] = value;
                                }
                            }
                        }
                        // A coded block adds the dequantised residual to the prediction and stores
                        // the sum into luma. An uncoded block copies the prediction straight in.
                        if ((codedBlocks & subBlockBit) != 0) {
                            VideoFrame.idct8x8Add(luma, lumaPos, predBlock, 0, pixelCoefs[coefIndex], state.lumaDequant, stride);
                        } else {
                            copyBlock8(luma, lumaPos, stride, predBlock, 0, 16);
                        }
                        // Advance to the next 8x8 block; two steps along a row move lumaPos 16
                        // pixels to the right.
                        subBlockBit <<= 1;
                        lumaPos += 8;
                        modeIndex8++;
                        coefIndex++;
                    }
                    // Undo the 16 pixels moved across and drop 8 rows; width 320 adds 2560 - 16 =
                    // 2544. The mode index likewise returns to the left column and goes down one
                    // 8x8 row, adding 38 for that width.
                    lumaPos += (stride << 3) - 16;
                    modeIndex8 += (stride >> 3) - 2;
                }
            } else {
                // Same scheme at 4x4 granularity: sixteen blocks in raster order, with each DC
                // value a mean over 4 or 8 neighbours.
                for (int row = 0; row < 4; row++) {
                    for (int col = 0; col < 4; col++) {
                        byte mode = state.intraModes[modeIndex];
                        int hasTop = y + row > 0 ? 1 : 0;
                        int hasLeft = x + col > 0 ? 1 : 0;
                        if (mode == dcMode) {
                            int dc;
                            switch (hasTop + (hasLeft << 1)) {
                                case 0:
                                    dc = 128;
                                    break;
                                case 1: {
                                    int top = lumaPos - stride;
                                    int sum = 0;
                                    for (int k = 0; k < 4; k++) {
                                        sum += luma[top + k] & 0xff;
                                    }
                                    // For example, a sum of 403 above gives (403+2)>>>2 = 101.
                                    dc = sum + 2 >>> 2;
                                    break;
                                }
                                case 2: {
                                    int left = lumaPos - 1;
                                    int sum = 0;
                                    for (int k = 0; k < 4; k++) {
                                        sum += luma[left + k * stride] & 0xff;
                                    }
                                    dc = sum + 2 >>> 2;
                                    break;
                                }
                                default: {
                                    int top = lumaPos - stride;
                                    int left = top + (stride - 1);
                                    int sum = 0;
                                    for (int k = 0; k < 4; k++) {
                                        sum += luma[top + k] & 0xff;
                                    }
                                    for (int k = 0; k < 4; k++) {
                                        sum += luma[left + k * stride] & 0xff;
                                    }
                                    dc = sum + 4 >>> 3;
                                    break;
                                }
                            }
                            byte value = (byte) dc;
                            for (int r = 0; r < 4; r++) {
                                for (int k = 0; k < 4; k++) {
                                    predBlock[(r << 4) + k] = value;
                                }
                            }
                        } else if (mode == verticalMode) {
                            int top = lumaPos - stride;
                            for (int r = 0; r < 4; r++) {
                                for (int k = 0; k < 4; k++) {
                                    predBlock[(r << 4) + k] = luma[top + k];
                                }
                            }
                        } else if (mode == horizontalMode) {
                            int left = lumaPos - 1;
                            for (int r = 0; r < 4; r++) {
                                byte value = luma[left + r * stride];
                                for (int k = 0; k < 4; k++) {
                                    predBlock[(r << 4) + k] = value;
                                }
                            }
                        }
                        // Without a coded bit, the 4x4 prediction is copied in four rows of four
                        // bytes, reading predBlock at stride 16.
                        if ((intraCbp & subBlockBit) == 0) {
                            int src = 0;
                            int dst = lumaPos;
                            for (int r = 0; r < 4; r++) {
                                luma[dst] = predBlock[src];
                                luma[dst + 1] = predBlock[src + 1];
                                luma[dst + 2] = predBlock[src + 2];
                                luma[dst + 3] = predBlock[src + 3];
                                dst += stride;
                                src += 16;
                            }
                        } else {
                            // Here pixelCoefs is indexed by 4x4 row and column, whereas the 8x8
                            // path indexes it by quadrant number.
                            VideoFrame.idct4x4Add(luma, lumaPos, predBlock, 0, pixelCoefs[row][col], state.lumaDequant, stride);
                        }
                        subBlockBit <<= 1;
                        lumaPos += 4;
                        modeIndex++;
                    }
                    // The four 4-pixel steps moved 16 pixels right; this returns to the left
                    // column and drops 4 rows.
                    lumaPos += (stride << 2) - 16;
                    modeIndex += (stride >> 2) - 4;
                }
            }
            // Chroma planes are half the luma width and height, so the 16x16 macroblock maps to an
            // 8x8 block at half the position.
            int chromaX = x >> 1;
            int chromaY = y >> 1;
            int chromaStride = stride >> 1;
            for (int ci = 0; ci < 2; ci++) {
                int chromaPos = chromaY * chromaStride + chromaX;
                byte[] plane = state.chroma[ci];
                // DC prediction per 4x4 quadrant of the 8x8 chroma block
                switch ((chromaY != 0 ? 1 : 0) + ((chromaX != 0 ? 1 : 0) << 1)) {
                    // Only the top row is available. The left quadrants average the first four
                    // pixels above, and the right quadrants the next four.
                    case 1: {
                        int top = chromaPos - chromaStride;
                        int topLeft = 0;
                        int topRight = 0;
                        for (int k = 0; k < 4; k++) {
                            topLeft += plane[top + k] & 0xff;
                            topRight += plane[top + 4 + k] & 0xff;
                        }
                        chromaDc[0] = topLeft + 2 >> 2;
                        chromaDc[1] = topRight + 2 >> 2;
                        chromaDc[2] = topLeft + 2 >> 2;
                        chromaDc[3] = topRight + 2 >> 2;
                        break;
                    }
                    // Only the left column is available. The upper quadrants average its first
                    // four pixels, and the lower quadrants the next four.
                    case 2: {
                        int left = chromaPos - 1;
                        int leftTop = 0;
                        int leftBottom = 0;
                        for (int k = 0; k < 4; k++) {
                            leftTop += plane[left + k * chromaStride] & 0xff;
                            leftBottom += plane[left + (k + 4) * chromaStride] & 0xff;
                        }
                        chromaDc[0] = leftTop + 2 >> 2;
                        chromaDc[1] = leftTop + 2 >> 2;
                        chromaDc[2] = leftBottom + 2 >> 2;
                        chromaDc[3] = leftBottom + 2 >> 2;
                        break;
                    }
                    // With both edges present, the diagonal quadrants mix top and left, while the
                    // other two use only their nearer edge. Example: tops of 100 and lefts of 60
                    // give dc0 = (400+240+4)>>3 = 80, dc1 = 100, dc2 = 60 and dc3 = 80.
                    case 3: {
                        int top = chromaPos - chromaStride;
                        int left = top + (chromaStride - 1);
                        int topLeft = 0;
                        int topRight = 0;
                        int leftTop = 0;
                        int leftBottom = 0;
                        for (int k = 0; k < 4; k++) {
                            topLeft += plane[top + k] & 0xff;
                            topRight += plane[top + 4 + k] & 0xff;
                            leftTop += plane[left + k * chromaStride] & 0xff;
                            leftBottom += plane[left + (k + 4) * chromaStride] & 0xff;
                        }
                        chromaDc[0] = topLeft + leftTop + 4 >> 3;
                        chromaDc[1] = topRight + 2 >> 2;
                        chromaDc[2] = leftBottom + 2 >> 2;
                        chromaDc[3] = topRight + leftBottom + 4 >> 3;
                        break;
                    }
                    // No neighbours at the frame's top-left corner, so all four quadrants predict
                    // mid-grey 128.
                    default:
                        chromaDc[0] = 128;
                        chromaDc[1] = 128;
                        chromaDc[2] = 128;
                        chromaDc[3] = 128;
                        break;
                }
                byte dc0 = (byte) chromaDc[0];
                byte dc1 = (byte) chromaDc[1];
                byte dc2 = (byte) chromaDc[2];
                byte dc3 = (byte) chromaDc[3];
                // Chroma residual present. The DC prediction is laid out in predBlock at stride 8,
                // reusing the buffer the luma loop filled at stride 16, and the transform then
                // adds the residual from pixelCoefs[4] or [5].
                if (codedBlocks > MAX_CODED_BLOCK_PATTERN) {
                    for (int r = 0; r < 4; r++) {
                        for (int k = 0; k < 4; k++) {
                            predBlock[(r << 3) + k] = dc0;
                            predBlock[(r << 3) + 4 + k] = dc1;
                        }
                    }
                    for (int r = 4; r < 8; r++) {
                        for (int k = 0; k < 4; k++) {
                            predBlock[(r << 3) + k] = dc2;
                            predBlock[(r << 3) + 4 + k] = dc3;
                        }
                    }
                    VideoFrame.inverseHadamardIdct(state.chroma[ci], chromaPos, predBlock, pixelCoefs[ci + 4], state.chromaDequant, chromaStride);
                } else {
                    // No chroma residual, so the four DC values are written directly into the
                    // plane.
                    for (int r = 0; r < 4; r++) {
                        for (int k = 0; k < 4; k++) {
                            state.chroma[ci][chromaPos + r * chromaStride + k] = dc0;
                            state.chroma[ci][chromaPos + r * chromaStride + 4 + k] = dc1;
                        }
                    }
                    for (int r = 4; r < 8; r++) {
                        for (int k = 0; k < 4; k++) {
                            state.chroma[ci][chromaPos + r * chromaStride + k] = dc2;
                            state.chroma[ci][chromaPos + r * chromaStride + 4 + k] = dc3;
                        }
                    }
                }
            }
            // Intra blocks end here; none of the motion-compensated code below runs for type 9.
            return 0;
        }
        // Position in a bordered reference plane, offset by the 16-pixel border on both axes.
        // Example: width 320 (refStride 352) with x=32, y=16 gives 32*352+48 = 11312.
        int refPos = (y + 16) * refStride + (x + 16);
        // Read once and reused by the chroma loop, so luma and chroma follow the same prediction
        // choice.
        int predictionType = state.predictionType;
        switch (predictionType) {
            case PRED_FORWARD:
                // refIndex 1 predicts from refs.prevLuma with state.mvL0; otherwise from
                // refs.curLuma with refs.motionVectors. Both are read as a pair at dcIndex.
                if (refIndex != 0) {
                    MotionCompensation.predictBlock(lumaPred, refs.prevLuma, refPos, state.mvL0, dcIndex, refStride, state.flags);
                    break;
                }
                MotionCompensation.predictBlock(lumaPred, refs.curLuma, refPos, refs.motionVectors, dcIndex, refStride, state.flags);
                break;
            // Backward prediction reads the current reference with mvL1 whatever the slice type.
            case PRED_REVERSE:
                MotionCompensation.predictBlock(lumaPred, refs.curLuma, refPos, state.mvL1, dcIndex, refStride, state.flags);
                break;
            case PRED_BI:
                // The alternate weight arrays apply only in this format when motion.type is
                // 0.
                if (state.profile == STD_H264_FORMAT && motion.type == 0) {
                    // The chosen pair stays in lumaWeights0 and lumaWeights1 so the chroma loop
                    // can reuse it. Both stay null outside the bidirectional case, and the chroma
                    // loop reads them only in that case.
                    lumaWeights0 = state.directMvL0;
                    lumaWeights1 = state.directMvL1;
                } else {
                    lumaWeights0 = state.mvL0;
                    lumaWeights1 = state.mvL1;
                }
                // Each reference is predicted into its own 16x16 buffer. averageBlocks writes the
                // mean into lumaPred, which the residual step then reads.
                MotionCompensation.predictBlock(lumaPred, refs.prevLuma, refPos, lumaWeights0, dcIndex, refStride, state.flags);
                MotionCompensation.predictBlock(lumaResidual, refs.curLuma, refPos, lumaWeights1, dcIndex, refStride, state.flags);
                MotionCompensation.averageBlocks(lumaPred, lumaResidual, lumaPred);
                break;
            // An unknown prediction type leaves lumaPred all zero, as allocated.
            default:
                break;
        }
        int coefIndex = 0;
        int lumaBase = y * stride + x;
        // Visits the four 8x8 quadrants in raster order, matching bits 0 to 3 of codedBlocks.
        for (int dy = 0; dy < 16; dy += 8) {
            for (int dx = 0; dx < 16; dx += 8) {
                int outPos = lumaBase + dy * stride + dx;
                // Offset of the quadrant inside the stride-16 prediction buffer; for example, dy=8
                // and dx=8 give 136.
                int predPos = (dy << 4) + dx;
                if ((codedBlocks & subBlockBit) != 0) {
                    if ((state.flags & FLAG_USE_8X8_TRANSFORM) != 0) {
                        VideoFrame.idct8x8Add(state.luma, outPos, lumaPred, predPos, pixelCoefs[coefIndex], state.lumaDequant, stride);
                    } else {
                        // 4x4 coefficient coordinates of the quadrant's top-left block; for
                        // example, dy=8 and dx=0 give row 2, col 0. The four calls cover its 2x2
                        // blocks, and +64 in the prediction buffer is four rows down at stride 16.
                        int col = dx >> 2;
                        int row = dy >> 2;
                        VideoFrame.idct4x4Add(state.luma, outPos, lumaPred, predPos, pixelCoefs[row][col], state.lumaDequant, stride);
                        VideoFrame.idct4x4Add(state.luma, outPos + 4, lumaPred, predPos + 4, pixelCoefs[row][col + 1], state.lumaDequant, stride);
                        VideoFrame.idct4x4Add(state.luma, outPos + (stride << 2), lumaPred, predPos + 64, pixelCoefs[row + 1][col], state.lumaDequant, stride);
                        VideoFrame.idct4x4Add(state.luma, outPos + (stride << 2) + 4, lumaPred, predPos + 64 + 4, pixelCoefs[row + 1][col + 1], state.lumaDequant, stride);
                    }
                } else {
                    // An uncoded quadrant takes the prediction unchanged.
                    copyBlock8(state.luma, outPos, stride, lumaPred, predPos, 16);
                }
                subBlockBit <<= 1;
                coefIndex++;
            }
        }
        // Half-resolution position and stride for the chroma planes.
        int pos_int_x = x >> 1;
        int pos_int_y = y >> 1;
        int stride_int2 = stride >> 1;
        for (int ci = 0; ci < 2; ci++) {
            switch (predictionType) {
                case PRED_FORWARD: {
                    if (refIndex != 0) {
                        // With refIndex 1, chroma reads the previous reference using the mvL0 pair
                        // unchanged.
                        MotionCompensation.predictChroma(pos_int_x, pos_int_y, stride_int2, chromaTmp, state.mvL0, dcIndex, refs.prevChroma[ci]);
                        break;
                    }
                    // A local pair keeps chromaFieldOffset out of refs.motionVectors; index 0 is passed because
                    // the pair starts there.
                    short[] pweight_curr = new short[2];
                    // Example: a stored pair (6, -4) with chromaFieldOffset 2 becomes (6, -2) for
                    // chroma, while luma used (6, -4). The cast narrows the int sum back to short.
                    pweight_curr[0] = refs.motionVectors[dcIndex];
                    pweight_curr[1] = (short) (refs.motionVectors[dcIndex + 1] + state.chromaFieldOffset);
                    MotionCompensation.predictChroma(pos_int_x, pos_int_y, stride_int2, chromaTmp, pweight_curr, 0, refs.curChroma[ci]);
                    break;
                }
                case PRED_REVERSE:
                    MotionCompensation.predictChroma(pos_int_x, pos_int_y, stride_int2, chromaTmp, state.mvL1, dcIndex, refs.curChroma[ci]);
                    break;
                case PRED_BI:
                    // Uses the same vector sources as the luma step. averageBlock8 combines the
                    // two predictions, and the code after the switch takes chromaTmp as the
                    // prediction.
                    MotionCompensation.predictChroma(pos_int_x, pos_int_y, stride_int2, chromaTmp, lumaWeights0, dcIndex, refs.prevChroma[ci]);
                    MotionCompensation.predictChroma(pos_int_x, pos_int_y, stride_int2, chromaPred, lumaWeights1, dcIndex, refs.curChroma[ci]);
                    MotionCompensation.averageBlock8(chromaTmp, chromaPred);
                    break;
                default:
                    break;
            }
            // Top-left of this component's 8x8 block in its plane.
            int pos = pos_int_y * stride_int2 + pos_int_x;
            // Same threshold as the intra path. Residual coefficients for the first and second
            // chroma plane come from pixelCoefs[4] and pixelCoefs[5].
            if (codedBlocks > MAX_CODED_BLOCK_PATTERN) {
                VideoFrame.inverseHadamardIdct(state.chroma[ci], pos, chromaTmp, pixelCoefs[ci + 4], state.chromaDequant, stride_int2);
            } else {
                // The chroma prediction buffer is read at stride 8.
                copyBlock8(state.chroma[ci], pos, stride_int2, chromaTmp, 0, 8);
            }
        }
        return 0;
    }

    /**
     * Reconstructs a skipped macroblock: prediction only, with no residual and no use of codedMask
     * or coefficients.
     */
    public static void reconstructSkipBlock(DecoderState state) {
        // In this format a skipped macroblock is a straight copy of the co-located pixels from
        // refs.curLuma and refs.curChroma, with no motion compensation.
        if (state.profile == STD_H264_FORMAT) {
            int stride = state.width;
            int refStride = stride + 32;
            int x = state.posX;
            int y = state.posY;
            int dstPos = y * stride + x;
            // Same bordered reference addressing as reconstructBlock; the copy runs 16 rows of 16
            // bytes.
            int srcPos = (y + 16) * refStride + (x + 16);
            for (int row = 0; row < 16; row++) {
                for (int col = 0; col < 16; col++) {
                    state.luma[dstPos + col] = state.refs.curLuma[srcPos + col];
                }
                dstPos += stride;
                srcPos += refStride;
            }
            int chromaX = x >> 1;
            int chromaY = y >> 1;
            int chromaStride = stride >> 1;
            // Chroma reference planes are half the luma reference width, so their border is 8
            // pixels; width 320 gives chromaStride 160 and chromaRefStride 176.
            int chromaRefStride = refStride >> 1;
            for (int ci = 0; ci < 2; ci++) {
                int dst = chromaY * chromaStride + chromaX;
                // Offset by the 8-pixel chroma border on both axes.
                int src = (chromaY + 8) * chromaRefStride + (chromaX + 8);
                for (int row = 0; row < 8; row++) {
                    for (int col = 0; col < 8; col++) {
                        state.chroma[ci][dst + col] = state.refs.curChroma[ci][src + col];
                    }
                    dst += chromaStride;
                    src += chromaRefStride;
                }
            }
            // Return here, so the motion-compensated path below runs only for other profiles.
            return;
        }
        byte[] chromaPred = new byte[64];
        byte[] lumaPred = new byte[256];
        int stride = state.width;
        int refStride = stride + 32;
        int x = state.posX;
        int y = state.posY;
        // Same vector-pair index as in reconstructBlock.
        int dcIndex = (y >> 4) * (stride >> 4) + (x >> 4) << 1;
        int refPos = (y + 16) * refStride + (x + 16);
        int srcPos = 0;
        // The stored vector goes into a local pair, so the later chroma adjustment leaves
        // refs.motionVectors untouched. Offset 0 is passed because the pair begins at the start of
        // this array.
        short[] weights = new short[2];
        weights[0] = state.refs.motionVectors[dcIndex];
        weights[1] = state.refs.motionVectors[dcIndex + 1];
        // lumaPred receives the 16x16 prediction at stride 16, which is how the copy loop below
        // reads it.
        MotionCompensation.predictBlock(lumaPred, state.refs.curLuma, refPos, weights, 0, refStride, state.flags);
        int dstPos = y * stride + x;
        for (int row = 0; row < 16; row++) {
            for (int col = 0; col < 16; col++) {
                state.luma[dstPos + col] = lumaPred[srcPos + col];
            }
            srcPos += 16;
            dstPos += stride;
        }
        // Applied only after the luma prediction, so luma uses the stored vector and chroma the
        // adjusted one. Moving this above the luma call would shift luma too.
        weights[1] += state.chromaFieldOffset;
        int chromaX = x >> 1;
        int chromaY = y >> 1;
        int chromaStride = stride >> 1;
        for (int ci = 0; ci < 2; ci++) {
            // Each component is predicted into chromaPred, then copied row by row at stride 8 into
            // its plane.
            MotionCompensation.predictChroma(chromaX, chromaY, chromaStride, chromaPred, weights, 0, state.refs.curChroma[ci]);
            int src = 0;
            int dst = chromaY * chromaStride + chromaX;
            for (int row = 0; row < 8; row++) {
                for (int col = 0; col < 8; col++) {
                    state.chroma[ci][dst + col] = chromaPred[src + col];
                }
                src += 8;
                dst += chromaStride;
            }
        }
    }
}
