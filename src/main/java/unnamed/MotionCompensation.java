/*
 * Forms motion-compensated prediction blocks from a reference byte plane. predictBlock picks one
 * of three 16x16 luma interpolators from the flag bits, and predictChroma builds an 8x8 block by
 * bilinear weighting at eighth-pel precision. Every output is packed at 16 or 8 bytes per row,
 * while the reference is read with the caller's stride. The filters read samples beyond the block
 * edges, so the reference offset must leave that margin. The quarter-pel path in
 * predictBlockHalfPel combines three 6-tap filters with copyBlock and averageBlocks. The only
 * shared state is the 4-tap weight table, filled by the static initializer and only read
 * afterwards.
 */
package unnamed;

/**
 * Motion compensation: block copy, sub-pel luma interpolation and chroma bilinear blend.
 *
 * <p>Motion vectors are in quarter-pel units: the integer part is {@code mv >> 2},
 * the fractional position is {@code mv & 3}. Bit 1 of the flags selects 4-tap luma
 * filtering, bit 0 the 6-tap filter with averaging, otherwise plain half-pel averaging.
 *
 * <p><b>Luma 6-tap filter</b> (shift = 5, rounding = 16, clip [0,255]):
 * <pre>
 *   horizontal: (p[x-2] - 5*p[x-1] + 20*p[x] + 20*p[x+1] - 5*p[x+2] + p[x+3] + 16) >> 5
 *   vertical:   same form along y (stride separation)
 *   centre:     horizontal pass into 16x21 short[] temp,
 *               vertical pass from temp with shift=10, rounding=512
 * </pre>
 *
 * <p><b>Chroma bilinear</b> (shift = 6, total = 64):
 * <pre>
 *   out = (a*(8-fx)*(8-fy) + b*fx*(8-fy) + c*(8-fx)*fy + d*fx*fy + 32) >> 6
 * </pre>
 */
public final class MotionCompensation {

    /**
     * Writes a 16x16 prediction into dst, packed at 16 bytes per row, taken from refData at
     * srcOffset displaced by the quarter-pel vector in mv[mvOffset] and mv[mvOffset + 1]. Bit 1 is
     * tested before bit 0, so flags of 3 take the 4-tap path; only when both bits are clear does
     * the bilinear averaging routine run.
     */
    public static void predictBlock(byte[] dst, byte[] refData, int srcOffset,
            short[] mv, int mvOffset, int stride, int flags)
    {
        // The two components are copied into a fresh pair so that every interpolator can read the
        // vector at index 0.
        short[] mvTemp = new short[2];
        mvTemp[0] = mv[mvOffset];
        mvTemp[1] = mv[mvOffset + 1];
        if ((flags & 2) != 0)
        {
            predictLuma4Tap(refData, srcOffset, dst, stride, mvTemp, 0);
            return;
        }
        if ((flags & 1) != 0)
        {
            predictBlockHalfPel(refData, srcOffset, dst, stride, mvTemp, 0);
            return;
        }
        predictLumaBilinear(refData, srcOffset, dst, stride, mvTemp, 0);
    }

    /**
     * Bilinearly interpolates an 8x8 block into dst, packed at 8 bytes per row, at block origin
     * xBase, yBase moved by an eighth-pel vector from mv. The four weights are products of 8-fx or
     * fx with 8-fy or fy, so they always sum to 64, and +32 >>> 6 rounds to nearest. The largest
     * possible sum, 255*64+32, still shifts to 255, so no clipping is needed.
     */
    public static void predictChroma(int xBase, int yBase, int stride,
            byte[] dst, short[] mv, int mvOffset, byte[] refData)
    {
        byte[] refData2 = refData;
        short[] mv2 = mv;
        int xBase2 = xBase;
        int yBase2 = yBase;
        // The origin moves 8 pixels right and down, and the row pitch grows by 16. refData is
        // therefore addressed as a plane whose rows are 16 bytes longer than the stride argument.
        yBase2 += 8;
        xBase2 += 8;
        int stride2 = stride;
        stride2 += 16;
        // Positions are in eighth-pel units. For xBase 0 and an x component of 3, pixX = 64 + 3 =
        // 67, giving integer column 8 and fraction 3. For yBase 0 and a y component of -5, pixY =
        // 59, giving row 7 and fraction 3. The shift floors and the mask stays in 0..7 for
        // negative vectors too.
        int pixX = (xBase2 << 3) + mv2[mvOffset];
        int pixY = (yBase2 << 3) + mv2[mvOffset + 1];
        int fracX = pixX & 7;
        int fracY = pixY & 7;
        int fxComp = 8 - fracX;
        int fyComp = 8 - fracY;
        // With both fractions equal to 3, the complements are 5, and the weights are 25, 15, 15
        // and 9, which sum to 64.
        int coeffAA = fxComp * fyComp;
        int coeffBA = fracX * fyComp;
        int coeffAB = fxComp * fracY;
        int coeffBB = fracX * fracY;
        // srcBase addresses the top-left sample of the 2x2 neighbourhood for output column 0, and
        // srcBelow is the same column one row down.
        int srcBase = pixY >> 3;
        srcBase *= stride2;
        srcBase += pixX >> 3;
        int srcBelow = srcBase + stride2;
        for (int y = 0; y < 8; ++y)
        {
            // Output column k blends samples k and k+1 of this row and of the row below, using the
            // same four weights for all 64 outputs; the eight columns are written one after
            // another.
            int a = refData2[srcBase] & 255;
            int b = refData2[srcBase + 1] & 255;
            int c = refData2[srcBelow] & 255;
            int d = refData2[srcBelow + 1] & 255;
            dst[y << 3] = (byte)(coeffAA * a + coeffBA * b + coeffAB * c + coeffBB * d + 32 >>> 6);
            // The row's starting indices are saved before both pointers advance to the next row,
            // so columns 1 to 7 still read this row through idx and idx2.
            int idx = srcBase;
            int idx2 = srcBelow;
            srcBase += stride2;
            srcBelow += stride2;
            a = refData2[idx + 1] & 255;
            b = refData2[idx + 2] & 255;
            c = refData2[idx2 + 1] & 255;
            d = refData2[idx2 + 2] & 255;
            dst[(y << 3) + 1] = (byte)(coeffAA * a + coeffBA * b + coeffAB * c + coeffBB * d + 32 >>> 6);
            a = refData2[idx + 2] & 255;
            b = refData2[idx + 3] & 255;
            c = refData2[idx2 + 2] & 255;
            d = refData2[idx2 + 3] & 255;
            dst[(y << 3) + 2] = (byte)(coeffAA * a + coeffBA * b + coeffAB * c + coeffBB * d + 32 >>> 6);
            a = refData2[idx + 3] & 255;
            b = refData2[idx + 4] & 255;
            c = refData2[idx2 + 3] & 255;
            d = refData2[idx2 + 4] & 255;
            dst[(y << 3) + 3] = (byte)(coeffAA * a + coeffBA * b + coeffAB * c + coeffBB * d + 32 >>> 6);
            a = refData2[idx + 4] & 255;
            b = refData2[idx + 5] & 255;
            c = refData2[idx2 + 4] & 255;
            d = refData2[idx2 + 5] & 255;
            dst[(y << 3) + 4] = (byte)(coeffAA * a + coeffBA * b + coeffAB * c + coeffBB * d + 32 >>> 6);
            a = refData2[idx + 5] & 255;
            b = refData2[idx + 6] & 255;
            c = refData2[idx2 + 5] & 255;
            d = refData2[idx2 + 6] & 255;
            dst[(y << 3) + 5] = (byte)(coeffAA * a + coeffBA * b + coeffAB * c + coeffBB * d + 32 >>> 6);
            a = refData2[idx + 6] & 255;
            b = refData2[idx + 7] & 255;
            c = refData2[idx2 + 6] & 255;
            d = refData2[idx2 + 7] & 255;
            dst[(y << 3) + 6] = (byte)(coeffAA * a + coeffBA * b + coeffAB * c + coeffBB * d + 32 >>> 6);
            a = refData2[idx + 7] & 255;
            b = refData2[idx + 8] & 255;
            c = refData2[idx2 + 7] & 255;
            d = refData2[idx2 + 8] & 255;
            dst[(y << 3) + 7] = (byte)(coeffAA * a + coeffBA * b + coeffAB * c + coeffBB * d + 32 >>> 6);
        }
    }

    /**
     * Averages two packed 16x16 blocks element by element, rounding up: 3 and 4 give (3+4+1)>>>1 =
     * 4. Each index is read before it is written, so dst may be the same array as a or b.
     */
    public static void averageBlocks(byte[] dst, byte[] a, byte[] b)
    {
        for (int i = 0; i < 256; ++i)
        {
            int sum = (a[i] & 255) + (b[i] & 255) + 1;
            sum >>>= 1;
            dst[i] = (byte) sum;
        }
    }

    /**
     * Applies the same round-up average over 64 bytes, in place, so dst ends up holding the mean
     * of its old contents and src.
     */
    public static void averageBlock8(byte[] dst, byte[] src)
    {
        for (int i = 0; i < 64; ++i)
        {
            int sum = (dst[i] & 255) + (src[i] & 255) + 1;
            sum >>>= 1;
            dst[i] = (byte) sum;
        }
    }

    /**
     * Copies a 16x16 window that starts at srcOffset and steps stride bytes per source row into
     * dst, packed at 16 bytes per row, with no interpolation.
     */
    private static final void copyBlock(byte[] src, int srcOffset, byte[] dst,
            int stride)
    {
        for (int y = 0; y < 16; ++y)
        {
            for (int x = 0; x < 16; ++x)
            {
                dst[(y << 4) + x] = src[srcOffset + y * stride + x];
            }
        }
    }

    /**
     * Builds quarter-pel luma from 6-tap half-pel planes. Exact half positions use one filter, and
     * every other fractional position averages the two nearest full or half samples with
     * averageBlocks. The switch key is fracY*4 + fracX: for vector (5, 6), the integer part is (1,
     * 1), the fractions are (1, 2), and the key is 9.
     */
    private static void predictBlockHalfPel(byte[] src, int srcOffset, byte[] dst,
            int stride, short[] mv, int mvOffset)
    {
        // The arithmetic shift floors negative components: -3 gives integer -1 and fraction 1, so
        // the fraction is always 0..3, measured rightwards or downwards from the integer sample.
        int sx = mv[mvOffset] >> 2;
        int sy = mv[mvOffset + 1] >> 2;
        srcOffset += sy * stride + sx;
        // hxSel holds the vertical fraction and vxSel the horizontal one, which is why hxSel
        // supplies the high two bits of the key.
        int hxSel = mv[mvOffset + 1] & 3;
        int vxSel = mv[mvOffset] & 3;
        // The 6-tap filters read two samples before and three after each output position in their
        // direction, and some cases start one column right or one row down. The reference must
        // therefore cover at least that much around the 16x16 block.
        switch ((hxSel << 2) + vxSel)
        {
            case 0:
            {
                copyBlock(src, srcOffset, dst, stride);
                return;
            }
            // Key 1, horizontal fraction 1: the mean of the full sample and the horizontal half
            // sample to its right.
            case 1:
            {
                // Two scratch blocks are allocated on each call; averageBlocks then writes their
                // rounded mean into dst.
                byte[] temp = new byte[256];
                byte[] temp2 = new byte[256];
                copyBlock(src, srcOffset, temp, stride);
                filterHalfPelHorizontal(src, srcOffset, temp2, stride, 16);
                averageBlocks(dst, temp, temp2);
                break;
            }
            // Key 2 is an exact horizontal half position, so the filtered plane goes straight into
            // dst. Keys 8 and 10 do the same with the vertical and centre filters.
            case 2:
            {
                filterHalfPelHorizontal(src, srcOffset, dst, stride, 16);
                break;
            }
            // Key 3, horizontal fraction 3: the full sample one column right (srcOffset + 1) is
            // paired with the same half sample that lies between columns 0 and 1.
            case 3:
            {
                byte[] temp = new byte[256];
                byte[] temp2 = new byte[256];
                copyBlock(src, srcOffset + 1, temp, stride);
                filterHalfPelHorizontal(src, srcOffset, temp2, stride, 16);
                averageBlocks(dst, temp, temp2);
                break;
            }
            // Key 4, vertical fraction 1: the full sample is averaged with the vertical half
            // sample below it.
            case 4:
            {
                byte[] temp = new byte[256];
                byte[] temp2 = new byte[256];
                copyBlock(src, srcOffset, temp, stride);
                filterHalfPelVertical(src, srcOffset, temp2, stride);
                averageBlocks(dst, temp, temp2);
                break;
            }
            // Key 5, both fractions 1: the horizontal and vertical half samples nearest the
            // top-left full sample are averaged diagonally.
            case 5:
            {
                byte[] temp = new byte[256];
                byte[] temp2 = new byte[256];
                filterHalfPelHorizontal(src, srcOffset, temp, stride, 16);
                filterHalfPelVertical(src, srcOffset, temp2, stride);
                averageBlocks(dst, temp, temp2);
                break;
            }
            // Key 6, fractions (2, 1): the horizontal half sample is averaged with the centre
            // sample below it.
            case 6:
            {
                byte[] temp = new byte[256];
                byte[] temp2 = new byte[256];
                filterHalfPelHorizontal(src, srcOffset, temp, stride, 16);
                filterHalfPelCentre(src, srcOffset, temp2, stride);
                averageBlocks(dst, temp, temp2);
                break;
            }
            // Key 7, fractions (3, 1): the horizontal half sample is paired with the next column's
            // vertical half sample, hence srcOffset + 1.
            case 7:
            {
                byte[] temp = new byte[256];
                byte[] temp2 = new byte[256];
                filterHalfPelHorizontal(src, srcOffset, temp, stride, 16);
                filterHalfPelVertical(src, srcOffset + 1, temp2, stride);
                averageBlocks(dst, temp, temp2);
                break;
            }
            case 8:
            {
                filterHalfPelVertical(src, srcOffset, dst, stride);
                return;
            }
            // Key 9, fractions (1, 2): the vertical half sample is averaged with the centre sample
            // to its right.
            case 9:
            {
                byte[] temp = new byte[256];
                byte[] temp2 = new byte[256];
                filterHalfPelVertical(src, srcOffset, temp, stride);
                filterHalfPelCentre(src, srcOffset, temp2, stride);
                averageBlocks(dst, temp, temp2);
                break;
            }
            case 10:
            {
                filterHalfPelCentre(src, srcOffset, dst, stride);
                return;
            }
            // Key 11, fractions (3, 2): the next column's vertical half sample is averaged with
            // the centre sample.
            case 11:
            {
                byte[] temp = new byte[256];
                byte[] temp2 = new byte[256];
                filterHalfPelVertical(src, srcOffset + 1, temp, stride);
                filterHalfPelCentre(src, srcOffset, temp2, stride);
                averageBlocks(dst, temp, temp2);
                break;
            }
            // Key 12, fractions (0, 3): the full sample one row down is paired with the vertical
            // half sample above it.
            case 12:
            {
                byte[] temp = new byte[256];
                byte[] temp2 = new byte[256];
                copyBlock(src, srcOffset + stride, temp, stride);
                filterHalfPelVertical(src, srcOffset, temp2, stride);
                averageBlocks(dst, temp, temp2);
                break;
            }
            // Key 13, fractions (1, 3): the horizontal half sample one row down (srcOffset +
            // stride) pairs with the vertical half sample. Keys 14 and 15 pair the same lower
            // horizontal sample with the centre sample and with the next column's vertical sample.
            case 13:
            {
                byte[] temp = new byte[256];
                byte[] temp2 = new byte[256];
                filterHalfPelHorizontal(src, srcOffset + stride, temp, stride, 16);
                filterHalfPelVertical(src, srcOffset, temp2, stride);
                averageBlocks(dst, temp, temp2);
                break;
            }
            case 14:
            {
                byte[] temp = new byte[256];
                byte[] temp2 = new byte[256];
                filterHalfPelHorizontal(src, srcOffset + stride, temp, stride, 16);
                filterHalfPelCentre(src, srcOffset, temp2, stride);
                averageBlocks(dst, temp, temp2);
                break;
            }
            case 15:
            {
                byte[] temp = new byte[256];
                byte[] temp2 = new byte[256];
                filterHalfPelHorizontal(src, srcOffset + stride, temp, stride, 16);
                filterHalfPelVertical(src, srcOffset + 1, temp2, stride);
                averageBlocks(dst, temp, temp2);
            }
        }
    }

    /**
     * Builds quarter-pel luma with separable 4-tap filters from fourTapCoefficients, taking four
     * weights per fraction starting at index fraction*4. Zero fractions copy the block, and one
     * nonzero fraction runs a single pass. Two nonzero fractions run a vertical pass into an int
     * buffer, followed by a horizontal pass. Each pass reads one sample before and two after the
     * output position.
     */
    private static void predictLuma4Tap(byte[] src, int srcOffset, byte[] dst,
            int stride, short[] mv, int mvOffset)
    {
        int fullX = mv[mvOffset] >> 2;
        int fullY = mv[mvOffset + 1] >> 2;
        // pixelPos is the block's integer-pel position. fracXScaled and fracYScaled are the
        // fractions times 4, which is the first table index of each weight set.
        int pixelPos = srcOffset + fullY * stride + fullX;
        int fracY = mv[mvOffset + 1] & 3;
        int fracX = mv[mvOffset] & 3;
        int fracXScaled = fracX << 2;
        int fracYScaled = fracY << 2;
        if (fracX == 0)
        {
            if (fracY == 0)
            {
                copyBlock(src, pixelPos, dst, stride);
                return;
            }
            // vertical-only 4-tap filter
            int shift = fracY == 2 ? 4 : 6;
            // The fraction-2 weights (-1, 9, 9, -1) sum to 16, and those for fractions 1 and 3 sum
            // to 64, hence shift 4 or 6. Because - binds tighter than <<, rounding works out to 1
            // << (shift - 1), which is 8 or 32.
            int rounding = (1 << shift - 1) - 1;
            ++rounding;
            int shift2 = shift;
            int rounding2 = rounding;
            // The taps cover rows -1 to 2 relative to each output row, so the start moves up one
            // row.
            pixelPos -= stride;
            int fracIdx = fracYScaled;
            int fracIdx2 = fracIdx + 1;
            int fracIdx3 = fracIdx2 + 1;
            int w0 = fourTapCoefficients[fracIdx];
            int w1 = fourTapCoefficients[fracIdx2];
            int w2 = fourTapCoefficients[fracIdx3];
            int w3 = fourTapCoefficients[fracIdx3 + 1];
            int stride2 = stride << 1;
            int stride3 = stride * 3;
            // Columns are done four at a time. Rows 0 to 2 of each column's window are preloaded,
            // and each step shifts them up and loads only the new fourth row, so each source
            // sample is fetched once per column.
            for (int x = 0; x < 16; x += 4)
            {
                int p0 = pixelPos + x;
                int v0 = src[p0] & 255;
                int v1 = src[p0 + stride] & 255;
                int v2 = src[p0 + stride2] & 255;
                int v3 = src[p0 + 1] & 255;
                int v4 = src[p0 + stride + 1] & 255;
                int v5 = src[p0 + stride2 + 1] & 255;
                int v6 = src[p0 + 2] & 255;
                int v7 = src[p0 + stride + 2] & 255;
                int v8 = src[p0 + stride2 + 2] & 255;
                int v9 = src[p0 + 3] & 255;
                int v10 = src[p0 + stride + 3] & 255;
                int v11 = src[p0 + stride2 + 3] & 255;
                for (int y = 0; y < 16; ++y)
                {
                    int top0 = v0;
                    v0 = v1;
                    v1 = v2;
                    int top1 = v3;
                    v3 = v4;
                    v4 = v5;
                    int top2 = v6;
                    v6 = v7;
                    v7 = v8;
                    int top3 = v9;
                    v9 = v10;
                    v10 = v11;
                    v2 = src[p0 + stride3] & 255;
                    v5 = src[p0 + stride3 + 1] & 255;
                    v8 = src[p0 + stride3 + 2] & 255;
                    v11 = src[p0 + stride3 + 3] & 255;
                    // With fraction 1 and all four samples equal to 100: (-4+53+18-3)*100 + 32 =
                    // 6432, and >> 6 gives 100. Near sharp edges the negative taps can push
                    // results below 0 or above 255, which the following range checks pull back.
                    int d0 = top0 * w0 + v0 * w1 + v1 * w2 + v2 * w3 + rounding2 >> shift2;
                    int d1 = top1 * w0 + v3 * w1 + v4 * w2 + v5 * w3 + rounding2 >> shift2;
                    int d2 = top2 * w0 + v6 * w1 + v7 * w2 + v8 * w3 + rounding2 >> shift2;
                    int d3 = top3 * w0 + v9 * w1 + v10 * w2 + v11 * w3 + rounding2 >> shift2;
                    if (d0 < 0)
                    {
                        d0 = 0;
                    }
                    if (d0 > 255)
                    {
                        d0 = 255;
                    }
                    if (d1 < 0)
                    {
                        d1 = 0;
                    }
                    if (d1 > 255)
                    {
                        d1 = 255;
                    }
                    if (d2 < 0)
                    {
                        d2 = 0;
                    }
                    if (d2 > 255)
                    {
                        d2 = 255;
                    }
                    if (d3 < 0)
                    {
                        d3 = 0;
                    }
                    if (d3 > 255)
                    {
                        d3 = 255;
                    }
                    dst[(y << 4) + x] = (byte) d0;
                    dst[(y << 4) + x + 1] = (byte) d1;
                    dst[(y << 4) + x + 2] = (byte) d2;
                    dst[(y << 4) + x + 3] = (byte) d3;
                    p0 += stride;
                }
            }
            return;
        }
        if (fracY == 0)
        {
            // horizontal-only 4-tap filter
            int shift = fracX == 2 ? 4 : 6;
            int rounding = (1 << shift - 1) - 1;
            ++rounding;
            int shift2 = shift;
            int rounding2 = rounding;
            // The taps start one column left of the target. The 19 samples loaded per row feed 16
            // outputs, with output k using samples k to k+3.
            --pixelPos;
            int fracIdx = fracXScaled;
            int fracIdx2 = fracIdx + 1;
            int fracIdx3 = fracIdx2 + 1;
            int w0 = fourTapCoefficients[fracIdx];
            int w1 = fourTapCoefficients[fracIdx2];
            int w2 = fourTapCoefficients[fracIdx3];
            int w3 = fourTapCoefficients[fracIdx3 + 1];
            for (int y = 0; y < 16; ++y)
            {
                int p0 = pixelPos;
                int v0 = src[p0] & 255;
                ++p0;
                int v1 = src[p0] & 255;
                ++p0;
                int v2 = src[p0] & 255;
                ++p0;
                int v3 = src[p0] & 255;
                ++p0;
                int v4 = src[p0] & 255;
                ++p0;
                int v5 = src[p0] & 255;
                ++p0;
                int v6 = src[p0] & 255;
                ++p0;
                int v7 = src[p0] & 255;
                ++p0;
                int v8 = src[p0] & 255;
                ++p0;
                int v9 = src[p0] & 255;
                ++p0;
                int v10 = src[p0] & 255;
                ++p0;
                int v11 = src[p0] & 255;
                ++p0;
                int v12 = src[p0] & 255;
                ++p0;
                int v13 = src[p0] & 255;
                ++p0;
                int v14 = src[p0] & 255;
                ++p0;
                int v15 = src[p0] & 255;
                ++p0;
                int v16 = src[p0] & 255;
                ++p0;
                int v17 = src[p0] & 255;
                ++p0;
                int v18 = src[p0] & 255;
                int s0 = v0 * w0 + v1 * w1 + v2 * w2 + v3 * w3 + rounding2 >> shift2;
                int s1 = v1 * w0 + v2 * w1 + v3 * w2 + v4 * w3 + rounding2 >> shift2;
                int s2 = v2 * w0 + v3 * w1 + v4 * w2 + v5 * w3 + rounding2 >> shift2;
                int s3 = v3 * w0 + v4 * w1 + v5 * w2 + v6 * w3 + rounding2 >> shift2;
                int s4 = v4 * w0 + v5 * w1 + v6 * w2 + v7 * w3 + rounding2 >> shift2;
                int s5 = v5 * w0 + v6 * w1 + v7 * w2 + v8 * w3 + rounding2 >> shift2;
                int s6 = v6 * w0 + v7 * w1 + v8 * w2 + v9 * w3 + rounding2 >> shift2;
                int s7 = v7 * w0 + v8 * w1 + v9 * w2 + v10 * w3 + rounding2 >> shift2;
                int s8 = v8 * w0 + v9 * w1 + v10 * w2 + v11 * w3 + rounding2 >> shift2;
                int s9 = v9 * w0 + v10 * w1 + v11 * w2 + v12 * w3 + rounding2 >> shift2;
                int s10 = v10 * w0 + v11 * w1 + v12 * w2 + v13 * w3 + rounding2 >> shift2;
                int s11 = v11 * w0 + v12 * w1 + v13 * w2 + v14 * w3 + rounding2 >> shift2;
                int s12 = v12 * w0 + v13 * w1 + v14 * w2 + v15 * w3 + rounding2 >> shift2;
                int s13 = v13 * w0 + v14 * w1 + v15 * w2 + v16 * w3 + rounding2 >> shift2;
                int s14 = v14 * w0 + v15 * w1 + v16 * w2 + v17 * w3 + rounding2 >> shift2;
                int s15 = v15 * w0 + v16 * w1 + v17 * w2 + v18 * w3 + rounding2 >> shift2;
                if (s0 < 0)
                {
                    s0 = 0;
                }
                if (s0 > 255)
                {
                    s0 = 255;
                }
                if (s1 < 0)
                {
                    s1 = 0;
                }
                if (s1 > 255)
                {
                    s1 = 255;
                }
                if (s2 < 0)
                {
                    s2 = 0;
                }
                if (s2 > 255)
                {
                    s2 = 255;
                }
                if (s3 < 0)
                {
                    s3 = 0;
                }
                if (s3 > 255)
                {
                    s3 = 255;
                }
                if (s4 < 0)
                {
                    s4 = 0;
                }
                if (s4 > 255)
                {
                    s4 = 255;
                }
                if (s5 < 0)
                {
                    s5 = 0;
                }
                if (s5 > 255)
                {
                    s5 = 255;
                }
                if (s6 < 0)
                {
                    s6 = 0;
                }
                if (s6 > 255)
                {
                    s6 = 255;
                }
                if (s7 < 0)
                {
                    s7 = 0;
                }
                if (s7 > 255)
                {
                    s7 = 255;
                }
                if (s8 < 0)
                {
                    s8 = 0;
                }
                if (s8 > 255)
                {
                    s8 = 255;
                }
                if (s9 < 0)
                {
                    s9 = 0;
                }
                if (s9 > 255)
                {
                    s9 = 255;
                }
                if (s10 < 0)
                {
                    s10 = 0;
                }
                if (s10 > 255)
                {
                    s10 = 255;
                }
                if (s11 < 0)
                {
                    s11 = 0;
                }
                if (s11 > 255)
                {
                    s11 = 255;
                }
                if (s12 < 0)
                {
                    s12 = 0;
                }
                if (s12 > 255)
                {
                    s12 = 255;
                }
                if (s13 < 0)
                {
                    s13 = 0;
                }
                if (s13 > 255)
                {
                    s13 = 255;
                }
                if (s14 < 0)
                {
                    s14 = 0;
                }
                if (s14 > 255)
                {
                    s14 = 255;
                }
                if (s15 < 0)
                {
                    s15 = 0;
                }
                if (s15 > 255)
                {
                    s15 = 255;
                }
                dst[y << 4] = (byte) s0;
                dst[(y << 4) + 1] = (byte) s1;
                dst[(y << 4) + 2] = (byte) s2;
                dst[(y << 4) + 3] = (byte) s3;
                dst[(y << 4) + 4] = (byte) s4;
                dst[(y << 4) + 5] = (byte) s5;
                dst[(y << 4) + 6] = (byte) s6;
                dst[(y << 4) + 7] = (byte) s7;
                dst[(y << 4) + 8] = (byte) s8;
                dst[(y << 4) + 9] = (byte) s9;
                dst[(y << 4) + 10] = (byte) s10;
                dst[(y << 4) + 11] = (byte) s11;
                dst[(y << 4) + 12] = (byte) s12;
                dst[(y << 4) + 13] = (byte) s13;
                dst[(y << 4) + 14] = (byte) s14;
                dst[(y << 4) + 15] = (byte) s15;
                pixelPos += stride;
            }
            return;
        }
        // two-pass: vertical filter into a 24-wide intermediate, then horizontal filter
        int shift = (fracX == 2 ? 4 : 6) + (fracY == 2 ? 4 : 6) - 7;
        // The two tap sums multiply to 2^(a+b), with a and b each 4 or 6. The first pass removes
        // all but 2^7 of that gain, so shift is 1, 3 or 5, and rounding is 1, 4 or 16. For
        // fractions (2, 1): 4 + 6 - 7 = 3.
        int rounding = (1 << shift - 1) - 1;
        ++rounding;
        int shift2 = shift;
        int rounding2 = rounding;
        // The buffer holds 16 rows of 24 ints, and the vertical pass writes columns 0 to 19. Its
        // values are not clamped, so negatives and values above 255 reach the horizontal pass
        // unchanged.
        int[] intermediate = new int[384];
        // Starting one row up and one column left makes intermediate column j correspond to source
        // column j - 1, so the horizontal pass can take its left tap from column 0.
        pixelPos = pixelPos - stride - 1;
        int fracIdx = fracYScaled;
        int fracIdx2 = fracIdx + 1;
        int fracIdx3 = fracIdx2 + 1;
        int w0 = fourTapCoefficients[fracIdx];
        int w1 = fourTapCoefficients[fracIdx2];
        int w2 = fourTapCoefficients[fracIdx3];
        int w3 = fourTapCoefficients[fracIdx3 + 1];
        int stride2 = stride << 1;
        int stride3 = stride * 3;
        // Five groups of four columns cover the 19 columns that the horizontal pass reads.
        for (int x = 0; x < 20; x += 4)
        {
            int p0 = pixelPos + x;
            int v0 = src[p0] & 255;
            int v1 = src[p0 + stride] & 255;
            int v2 = src[p0 + stride2] & 255;
            int v3 = src[p0 + 1] & 255;
            int v4 = src[p0 + stride + 1] & 255;
            int v5 = src[p0 + stride2 + 1] & 255;
            int v6 = src[p0 + 2] & 255;
            int v7 = src[p0 + stride + 2] & 255;
            int v8 = src[p0 + stride2 + 2] & 255;
            int v9 = src[p0 + 3] & 255;
            int v10 = src[p0 + stride + 3] & 255;
            int v11 = src[p0 + stride2 + 3] & 255;
            int outIdx = x;
            for (int y = 0; y < 16; ++y)
            {
                int top0 = v0;
                v0 = v1;
                v1 = v2;
                int top1 = v3;
                v3 = v4;
                v4 = v5;
                int top2 = v6;
                v6 = v7;
                v7 = v8;
                int top3 = v9;
                v9 = v10;
                v10 = v11;
                v2 = src[p0 + stride3] & 255;
                v5 = src[p0 + stride3 + 1] & 255;
                v8 = src[p0 + stride3 + 2] & 255;
                v11 = src[p0 + stride3 + 3] & 255;
                int r0 = top0 * w0 + v0 * w1 + v1 * w2 + v2 * w3 + rounding2 >> shift2;
                int r1 = top1 * w0 + v3 * w1 + v4 * w2 + v5 * w3 + rounding2 >> shift2;
                int r2 = top2 * w0 + v6 * w1 + v7 * w2 + v8 * w3 + rounding2 >> shift2;
                int r3 = top3 * w0 + v9 * w1 + v10 * w2 + v11 * w3 + rounding2 >> shift2;
                intermediate[outIdx] = r0;
                intermediate[outIdx + 1] = r1;
                intermediate[outIdx + 2] = r2;
                intermediate[outIdx + 3] = r3;
                p0 += stride;
                outIdx += 24;
            }
        }
        // The weights are reloaded for the horizontal fraction. fracIdx3 now holds the first
        // index, the reverse of its role in the vertical pass.
        fracIdx3 = fracXScaled;
        fracIdx2 = fracIdx3 + 1;
        fracIdx = fracIdx2 + 1;
        w0 = fourTapCoefficients[fracIdx3];
        w1 = fourTapCoefficients[fracIdx2];
        w2 = fourTapCoefficients[fracIdx];
        w3 = fourTapCoefficients[fracIdx + 1];
        // temp steps through intermediate rows of 24 ints, and temp2 steps through dst rows of 16
        // bytes.
        int temp = 0;
        int temp2 = 0;
        for (int y = 0; y < 16; ++y)
        {
            int v0 = intermediate[temp];
            int v1 = intermediate[temp + 1];
            int v2 = intermediate[temp + 2];
            int v3 = intermediate[temp + 3];
            int v4 = intermediate[temp + 4];
            int v5 = intermediate[temp + 5];
            int v6 = intermediate[temp + 6];
            int v7 = intermediate[temp + 7];
            int v8 = intermediate[temp + 8];
            int v9 = intermediate[temp + 9];
            int v10 = intermediate[temp + 10];
            int v11 = intermediate[temp + 11];
            int v12 = intermediate[temp + 12];
            int v13 = intermediate[temp + 13];
            int v14 = intermediate[temp + 14];
            int v15 = intermediate[temp + 15];
            int v16 = intermediate[temp + 16];
            int v17 = intermediate[temp + 17];
            int v18 = intermediate[temp + 18];
            // Output k combines intermediate columns k to k+3, which are source columns k-1 to
            // k+2. Adding 63 and shifting by 7 removes the gain that the first pass left.
            int s0 = v0 * w0 + v1 * w1 + v2 * w2 + v3 * w3 + 63 >> 7;
            int s1 = v1 * w0 + v2 * w1 + v3 * w2 + v4 * w3 + 63 >> 7;
            int s2 = v2 * w0 + v3 * w1 + v4 * w2 + v5 * w3 + 63 >> 7;
            int s3 = v3 * w0 + v4 * w1 + v5 * w2 + v6 * w3 + 63 >> 7;
            int s4 = v4 * w0 + v5 * w1 + v6 * w2 + v7 * w3 + 63 >> 7;
            int s5 = v5 * w0 + v6 * w1 + v7 * w2 + v8 * w3 + 63 >> 7;
            int s6 = v6 * w0 + v7 * w1 + v8 * w2 + v9 * w3 + 63 >> 7;
            int s7 = v7 * w0 + v8 * w1 + v9 * w2 + v10 * w3 + 63 >> 7;
            int s8 = v8 * w0 + v9 * w1 + v10 * w2 + v11 * w3 + 63 >> 7;
            int s9 = v9 * w0 + v10 * w1 + v11 * w2 + v12 * w3 + 63 >> 7;
            int s10 = v10 * w0 + v11 * w1 + v12 * w2 + v13 * w3 + 63 >> 7;
            int s11 = v11 * w0 + v12 * w1 + v13 * w2 + v14 * w3 + 63 >> 7;
            int s12 = v12 * w0 + v13 * w1 + v14 * w2 + v15 * w3 + 63 >> 7;
            int s13 = v13 * w0 + v14 * w1 + v15 * w2 + v16 * w3 + 63 >> 7;
            int s14 = v14 * w0 + v15 * w1 + v16 * w2 + v17 * w3 + 63 >> 7;
            int s15 = v15 * w0 + v16 * w1 + v17 * w2 + v18 * w3 + 63 >> 7;
            if (s0 < 0)
            {
                s0 = 0;
            }
            if (s0 > 255)
            {
                s0 = 255;
            }
            if (s1 < 0)
            {
                s1 = 0;
            }
            if (s1 > 255)
            {
                s1 = 255;
            }
            if (s2 < 0)
            {
                s2 = 0;
            }
            if (s2 > 255)
            {
                s2 = 255;
            }
            if (s3 < 0)
            {
                s3 = 0;
            }
            if (s3 > 255)
            {
                s3 = 255;
            }
            if (s4 < 0)
            {
                s4 = 0;
            }
            if (s4 > 255)
            {
                s4 = 255;
            }
            if (s5 < 0)
            {
                s5 = 0;
            }
            if (s5 > 255)
            {
                s5 = 255;
            }
            if (s6 < 0)
            {
                s6 = 0;
            }
            if (s6 > 255)
            {
                s6 = 255;
            }
            if (s7 < 0)
            {
                s7 = 0;
            }
            if (s7 > 255)
            {
                s7 = 255;
            }
            if (s8 < 0)
            {
                s8 = 0;
            }
            if (s8 > 255)
            {
                s8 = 255;
            }
            if (s9 < 0)
            {
                s9 = 0;
            }
            if (s9 > 255)
            {
                s9 = 255;
            }
            if (s10 < 0)
            {
                s10 = 0;
            }
            if (s10 > 255)
            {
                s10 = 255;
            }
            if (s11 < 0)
            {
                s11 = 0;
            }
            if (s11 > 255)
            {
                s11 = 255;
            }
            if (s12 < 0)
            {
                s12 = 0;
            }
            if (s12 > 255)
            {
                s12 = 255;
            }
            if (s13 < 0)
            {
                s13 = 0;
            }
            if (s13 > 255)
            {
                s13 = 255;
            }
            if (s14 < 0)
            {
                s14 = 0;
            }
            if (s14 > 255)
            {
                s14 = 255;
            }
            if (s15 < 0)
            {
                s15 = 0;
            }
            if (s15 > 255)
            {
                s15 = 255;
            }
            dst[temp2] = (byte) s0;
            dst[temp2 + 1] = (byte) s1;
            dst[temp2 + 2] = (byte) s2;
            dst[temp2 + 3] = (byte) s3;
            dst[temp2 + 4] = (byte) s4;
            dst[temp2 + 5] = (byte) s5;
            dst[temp2 + 6] = (byte) s6;
            dst[temp2 + 7] = (byte) s7;
            dst[temp2 + 8] = (byte) s8;
            dst[temp2 + 9] = (byte) s9;
            dst[temp2 + 10] = (byte) s10;
            dst[temp2 + 11] = (byte) s11;
            dst[temp2 + 12] = (byte) s12;
            dst[temp2 + 13] = (byte) s13;
            dst[temp2 + 14] = (byte) s14;
            dst[temp2 + 15] = (byte) s15;
            temp += 24;
            temp2 += 16;
        }
    }

    /**
     * Predicts half-pel luma by rounded averaging of neighbouring samples. Only key 0 (copy), key
     * 2 (horizontal), key 8 (vertical) and key 10 (centre) write dst. A vector with a fraction of
     * 1 or 3 in either direction reaches default, and dst keeps its previous contents.
     */
    private static void predictLumaBilinear(byte[] src, int srcOffset, byte[] dst,
            int stride, short[] mv, int mvOffset)
    {
        int sx = mv[mvOffset] >> 2;
        int sy = mv[mvOffset + 1] >> 2;
        srcOffset += sy * stride + sx;
        switch (((mv[mvOffset + 1] & 3) << 2) + (mv[mvOffset] & 3))
        {
            case 0:
            {
                copyBlock(src, srcOffset, dst, stride);
                return;
            }
            case 2:
            {
                int srcRow = srcOffset;
                for (int y = 0; y < 16; ++y)
                {
                    for (int x = 0; x < 16; ++x)
                    {
                        dst[(y << 4) + x] = (byte) ((src[srcRow + x] & 255) + (src[srcRow + x + 1] & 255) + 1 >>> 1);
                    }
                    srcRow += stride;
                }
                return;
            }
            case 8:
            {
                int srcRow = srcOffset;
                for (int y = 0; y < 16; ++y)
                {
                    for (int x = 0; x < 16; ++x)
                    {
                        dst[(y << 4) + x] = (byte) ((src[srcRow + x] & 255) + (src[srcRow + x + stride] & 255) + 1 >> 1);
                    }
                    srcRow += stride;
                }
                return;
            }
            case 10:
            {
                int srcRow = srcOffset;
                for (int y = 0; y < 16; ++y)
                {
                    for (int x = 0; x < 16; ++x)
                    {
                        // For the centre, each row pair is averaged first, and the two results are
                        // averaged again, rounding up at each step. Samples 10, 11 above 12, 13
                        // give 11 and 13, and then 12.
                        int top = (src[srcRow + x] & 255) + (src[srcRow + x + 1] & 255) + 1 >> 1;
                        int bottom = (src[srcRow + x + stride] & 255) + (src[srcRow + x + stride + 1] & 255) + 1 >> 1;
                        dst[(y << 4) + x] = (byte) (top + bottom + 1 >> 1);
                    }
                    srcRow += stride;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Applies the 6-tap filter along each row, giving 16x16 half samples between columns x and
     * x+1, and reads columns x-2 to x+3. Before rounding, the sum lies between -2550 and 10710.
     * Six samples of 100 give (3200 + 16) >> 5 = 100.
     */
    private static void filterHalfPelHorizontal(byte[] src, int srcOffset,
            byte[] dst, int stride, int width)
    {
        for (int y = 0; y < 16; ++y)
        {
            for (int x = 0; x < 16; ++x)
            {
                // sum starts at -5 so that the next line gives columns x-1 and x+2 their -5
                // weight.
                int sum = -5;
                sum *= (src[srcOffset + x - 1] & 255) + (src[srcOffset + x + 2] & 255);
                sum += 20 * ((src[srcOffset + x] & 255) + (src[srcOffset + x + 1] & 255));
                sum += src[srcOffset + x - 2] & 255;
                sum += src[srcOffset + x + 3] & 255;
                sum = PredictionUtil.clampLow(sum + 16 >> 5);
                sum = PredictionUtil.clampHigh(sum);
                dst[(y << 4) + x] = (byte) sum;
            }
            srcOffset += stride;
        }
    }

    /**
     * Applies the same filter down each column. Output (y, x) lies between rows y and y+1 and
     * reads rows y-2 to y+3, so the source needs two rows above the block and three below it.
     */
    private static void filterHalfPelVertical(byte[] src, int srcOffset,
            byte[] dst, int stride)
    {
        for (int y = 0; y < 16; ++y)
        {
            for (int x = 0; x < 16; ++x)
            {
                int sum = -5;
                sum *= (src[srcOffset + x - stride] & 255) + (src[srcOffset + x + (stride << 1)] & 255);
                sum += 20 * ((src[srcOffset + x] & 255) + (src[srcOffset + x + stride] & 255));
                sum += src[srcOffset + x - (stride << 1)] & 255;
                sum += src[srcOffset + x + stride * 3] & 255;
                sum = PredictionUtil.clampLow(sum + 16 >> 5);
                sum = PredictionUtil.clampHigh(sum);
                dst[(y << 4) + x] = (byte) sum;
            }
            srcOffset += stride;
        }
    }

    /**
     * Computes the centre half sample. Horizontally filtered values for 21 source rows, from two
     * above to three below the 16-row block, are stored unscaled and then filtered vertically. The
     * two passes each have a gain of 32, making 1024 in total, which +512 >> 10 removes.
     */
    private static void filterHalfPelCentre(byte[] src, int srcOffset, byte[] dst, int stride)
    {
        // The 352 shorts have room for the 21 rows of 16 that are used (336). Each unscaled value
        // lies in -2550..10710, which fits in a short.
        short[] intermediate = new short[352];
        int offset = srcOffset - (stride << 1);
        for (int y = 0; y < 21; ++y)
        {
            for (int x = 0; x < 16; ++x)
            {
                int sum = -5;
                sum *= (src[offset + x - 1] & 255) + (src[offset + x + 2] & 255);
                sum += 20 * ((src[offset + x] & 255) + (src[offset + x + 1] & 255));
                sum += src[offset + x - 2] & 255;
                sum += src[offset + x + 3] & 255;
                intermediate[(y << 4) + x] = (short) sum;
            }
            offset += stride;
        }
        // temp 32 is intermediate row 2, which corresponds to source row 0 because filling began
        // two rows up. The offsets -32 to +48 then reach rows -2 to +3, and the last output row
        // reads row 20 at most.
        int temp = 32;
        for (int y = 0; y < 16; ++y)
        {
            for (int x = 0; x < 16; ++x)
            {
                int sum = -5;
                sum *= intermediate[temp + x - 16] + intermediate[temp + x + 32];
                sum += 20 * (intermediate[temp + x] + intermediate[temp + x + 16]);
                sum += intermediate[temp + x - 32];
                sum += intermediate[temp + x + 48];
                sum = PredictionUtil.clampLow(sum + 512 >> 10);
                sum = PredictionUtil.clampHigh(sum);
                dst[(y << 4) + x] = (byte) sum;
            }
            temp += 16;
        }
    }

    /**
     * Holds four 4-tap weight sets, indexed by fraction*4. Fraction 0 is (0, 1, 0, 0), 1 is (-4,
     * 53, 18, -3), 2 is (-1, 9, 9, -1), and 3 mirrors 1. It is filled once here and only read by
     * the prediction methods.
     */
    private static int[] fourTapCoefficients;
    static
    {
        // Slots that are not assigned keep Java's default of 0, which gives fraction 0 its
        // pass-through weights.
        int tmp[] = new int[16];
        tmp[1] = 1;
        tmp[4] = -4;
        tmp[5] = 53;
        tmp[6] = 18;
        tmp[7] = -3;
        tmp[8] = -1;
        tmp[9] = 9;
        tmp[10] = 9;
        tmp[11] = -1;
        tmp[12] = -3;
        tmp[13] = 18;
        tmp[14] = 53;
        tmp[15] = -4;
        fourTapCoefficients = tmp;
    }
}
