/*
 * Deblocks the picture planes held in a DecoderState. filterFrame walks the picture in 16x16 luma
 * macroblocks and asks the inherited computeStrengths for eight packed edge strengths per block.
 * It hands each nonzero edge to one of the static filters, which rewrite the luma plane and both
 * half-resolution chroma planes in place. Within a block, every vertical edge is filtered before
 * any horizontal edge, and luma before chroma, so later passes read samples that earlier passes
 * already changed. A strength word whose four bytes all equal 4 goes to filterStrongEdge; any
 * other nonzero word goes to the normal clipped filters.
 */
package unnamed;

public final class DeblockFilter extends FilterBase
{
    /**
     * Clamps value into [min, max]. The min test comes first, so if min exceeded max the result
     * would be min. It serves both the signed delta limits (-tc..tc) and the p1/q1 corrections.
     */
    private static int clipValue(int min, int max, int value)
    {
        if (value < min)
            return min;
        return value <= max ? value : max;
    }

	public DeblockFilter(DecoderState state){
        super(state);
	} 

    public final void filterFrame()
    {
        // The loops cover whole macroblocks only, because height >> 4 and width >> 4 drop any
        // partial remainder. A 100-pixel-wide picture gets 6 block columns, and its last 4 sample
        // columns are not filtered.
        for(int i = 0; i < state.height >> 4; i++)
        {
            for(int j = 0; j < state.width >> 4; j++)
            {
                // state.qp does not change inside these loops, so every block uses the same luma
                // and chroma filter index.
                int qp = QpUtil.filterTableQp(state.qp);
                int chromaQp = QuantTables.chromaQpLegacy[qp];
                int width =state.width;
                int widthUV = state.width >> 1;
                // These are the top-left samples of the block in each plane. Chroma planes are
                // half width and half height, so block (i, j) starts at row 8i, column 8j there.
                // For width 64, block (1, 2) starts at luma 16*64 + 32 = 1056 and at chroma 8*32 +
                // 16 = 272.
                int lumaOffset = (i << 4) * width + (j << 4);
                int chromaOffset = (i << 3) * widthUV + (j << 3);
                // Entries 0 to 3 are the vertical edges at x offsets 0, 4, 8 and 12, and entries 4
                // to 7 the horizontal edges at y offsets 0, 4, 8 and 12. Each int packs one
                // strength byte per 4-sample segment along the edge, lowest byte first, as the
                // filters unpack it.
                int bsArray[] = new int[8];
                // The first argument is the block's raster index: row times blocks per row, plus
                // column.
                computeStrengths(bsArray, (i * (width >> 4)) + j, j, i, width);
                // The left edge of the first column is skipped because the filters read up to
                // three samples before off, which would fall in the previous row or before the
                // start of the array.
                if(j != 0 && bsArray[0] != 0)
                {
                    // A word whose four bytes are all 4 sends the whole 16-sample edge to the
                    // strong filter. Any other nonzero word goes to the per-segment normal filter,
                    // which skips zero bytes.
                    if(bsArray[0] == 0x4040404)
                        DeblockFilter.filterStrongEdge(state.luma, lumaOffset, qp, 0, width, 0);
                    else
                        DeblockFilter.filterVerticalEdge(state.luma, lumaOffset, bsArray[0], qp, width);
                }
                // Internal vertical edges at x = 4, 8 and 12 never use the strong filter, whatever
                // their bytes hold.
                for(int m = 1; m < 4; m++)
                    if(bsArray[m] != 0)
                        DeblockFilter.filterVerticalEdge(state.luma, lumaOffset + (m << 2), bsArray[m], qp, width);

                // The top edge of the first block row is skipped for the same reason as the left
                // edge: it would read rows above the picture.
                if(i != 0 && bsArray[4] != 0)
                {
                    if(bsArray[4] == 0x4040404)
                        DeblockFilter.filterStrongEdge(state.luma, lumaOffset, qp, 1, width, 0);
                    else
                        DeblockFilter.filterHorizontalEdge(state.luma, lumaOffset, bsArray[4], qp, width);
                }
                for(int n = 1; n < 4; n++)
                    if(bsArray[n + 4] != 0)
                        DeblockFilter.filterHorizontalEdge(state.luma, lumaOffset + (n << 2) * width, bsArray[n + 4], qp, width);

                // Each chroma plane gets only two edges per direction: the block boundary, and the
                // edge 4 samples in, which lines up with luma edge 8 (bsArray[2] and bsArray[6]).
                // Luma edges 4 and 12 have no chroma counterpart.
                for(int plane = 0; plane < 2; plane++)
                {
                    if(j != 0 && bsArray[0] != 0)
                    {
                        if(bsArray[0] == 0x4040404)
                            DeblockFilter.filterStrongEdge(state.chroma[plane], chromaOffset, chromaQp, 0, widthUV, 1);
                        else
                            DeblockFilter.filterVerticalChroma(state.chroma[plane], chromaOffset, bsArray[0], chromaQp, widthUV);
                    }
                    if(bsArray[2] != 0)
                        DeblockFilter.filterVerticalChroma(state.chroma[plane], chromaOffset + 4, bsArray[2], chromaQp, widthUV);
                    if(i != 0 && bsArray[4] != 0)
                    {
                        if(bsArray[4] == 0x4040404)
                            DeblockFilter.filterStrongEdge(state.chroma[plane], chromaOffset, chromaQp, 1, widthUV, 1);
                        else
                            DeblockFilter.filterHorizontalChroma(state.chroma[plane], chromaOffset, bsArray[4], chromaQp, widthUV);
                    }
                    if(bsArray[6] != 0)
                        DeblockFilter.filterHorizontalChroma(state.chroma[plane], chromaOffset + (widthUV << 2), bsArray[6], chromaQp, widthUV);
                }

            }

        }

    }

    /**
     * Filters a 16-row vertical edge whose first q sample is pixels[off]; p0..p2 are the three
     * samples to its left and q0..q2 the three to its right. Row r uses strength byte r >> 2 as an
     * index into this qp's tc0 row, and a zero byte skips all four rows of that segment. A row
     * changes only when |q0 - p0| < alpha and both |q0 - q1| and |p0 - p1| are below beta.
     */
    private static void filterVerticalEdge(byte pixels[], int off, int strengths, int qp, int width)
    {
        int alpha = FilterBase.alphaTable[qp];
        int beta = FilterBase.betaTable[qp];
        byte tc0_vec[] = FilterBase.tc0Table[qp];
        for(int i = 0; i < 16; i++)
        {
            // This selects byte r >> 2 of strengths: rows 0-3 take bits 0-7, rows 4-7 take bits
            // 8-15, and so on.
            int filter = strengths >> ((i >> 2) << 3) & 0xff;
            if(filter != 0)
            {
                int p0 = pixels[(off - 1)] & 0xff;
                int q0 = pixels[off] & 0xff;
                if(Math.abs(q0 - p0) < alpha)
                {
                    int tc0 = tc0_vec[filter] & 0xff;
                    int p1 = pixels[off - 2] & 0xff;
                    int q1 = pixels[off + 1] & 0xff;
                    if(Math.abs(q0 - q1) < beta && Math.abs(p0 - p1) < beta)
                    {
                        int p2 = pixels[off - 3] & 0xff;
                        int q2 = pixels[off + 2] & 0xff;
                        boolean bq02Beta = Math.abs(q0 - q2) < beta;
                        boolean bp02Beta = Math.abs(p0 - p2) < beta;
                        // Each side whose p2 or q2 lies within beta widens the clip range by 1, so
                        // tc is tc0, tc0 + 1 or tc0 + 2.
                        int tc = tc0 + (bq02Beta ? 1 : 0);
                        tc += bp02Beta ? 1 : 0;
                        // Worked case: p0 = 100, q0 = 110, p1 = 98, q1 = 112 gives (40 - 14 + 4)
                        // >> 3 = 3. With tc >= 3, p0 becomes 103 and q0 becomes 107, shrinking the
                        // step across the edge from 10 to 4.
                        int delta = (((q0 - p0) << 2) + (p1 - q1) + 4) >> 3;
                        delta = DeblockFilter.clipValue(-tc, tc, delta);
                        pixels[off - 1] = (byte)FilterBase.clampPixel(p0 + delta);
                        pixels[off] = (byte)FilterBase.clampPixel(q0 - delta);
                        // The p1 correction reads the p0 just written, not the original. It is
                        // clipped to tc0 rather than tc, and applies only when p2 passed the beta
                        // test.
                        if(bp02Beta)
                            pixels[off - 2] += (byte)DeblockFilter.clipValue(-tc0, tc0, ((p2 + (pixels[off - 1] & 0xff)) - (p1 << 1)) >> 1);
                        if(bq02Beta)
                            pixels[off + 1] += (byte)DeblockFilter.clipValue(-tc0, tc0, ((q2 + (pixels[off] & 0xff)) - (q1 << 1)) >> 1);
                    }
                }
                // One row is done. The skip branch below advances four rows and adds 3 to i, so
                // that the loop's own i++ makes 4.
                off += width;
            } else
            {
                off += width << 2;
                i += 3;
            }
        }

    }

    /**
     * Same filter as filterVerticalEdge, turned 90 degrees. The edge runs along a row, the p
     * samples are the rows above off and the q samples the rows below, and the strength byte
     * changes every 4 columns.
     */
    private static void filterHorizontalEdge(byte pixels[], int off, int strengths, int qp, int width)
    {
        // w2 and w3 are the offsets two and three rows away, used to reach p1, p2 and q2.
        int w2 = width << 1;
        int w3 = width + w2;
        int alpha = FilterBase.alphaTable[qp];
        int beta = FilterBase.betaTable[qp];
        byte tc0_vec[] = FilterBase.tc0Table[qp];
        for(int i = 0; i < 16; i++)
        {
            int filter = strengths >> ((i >> 2) << 3) & 0xff;
            if(filter != 0)
            {
                int p0 = pixels[off - width] & 0xff;
                int q0 = pixels[off] & 0xff;
                if(Math.abs(q0 - p0) < alpha)
                {
                    int tc0 = tc0_vec[filter] & 0xff;
                    int p1 = pixels[off - w2] & 0xff;
                    int q1 = pixels[off + width] & 0xff;
                    if(Math.abs(q0 - q1) < beta && Math.abs(p0 - p1) < beta)
                    {
                        int p2 = pixels[off - w3] & 0xff;
                        int q2 = pixels[off + w2] & 0xff;
                        boolean bq02Beta = Math.abs(q0 - q2) < beta;
                        boolean bp02Beta = Math.abs(p0 - p2) < beta;
                        int tc = tc0 + (bq02Beta ? 1 : 0);
                        tc += bp02Beta ? 1 : 0;
                        int delta = (((q0 - p0) << 2) + (p1 - q1) + 4) >> 3;
                        delta = DeblockFilter.clipValue(-tc, tc, delta);
                        pixels[off - width] = (byte)FilterBase.clampPixel(p0 + delta);
                        pixels[off] = (byte)FilterBase.clampPixel(q0 - delta);
                        if(bp02Beta)
                            pixels[off - w2] += (byte)DeblockFilter.clipValue(-tc0, tc0, ((p2 + (pixels[off - width] & 0xff)) - (p1 << 1)) >> 1);
                        if(bq02Beta)
                            pixels[off + width] += (byte)DeblockFilter.clipValue(-tc0, tc0, ((q2 + (pixels[off] & 0xff)) - (q1 << 1)) >> 1);
                    }
                }
                // Moves to the next column; a zero segment jumps 4 columns at once.
                off++;
            } else
            {
                off += 4;
                i += 3;
            }
        }

    }

    /**
     * Chroma form of the vertical filter over 8 rows. Only p0 and q0 are rewritten; p1, p2, q1 and
     * q2 are only read for the alpha, beta and tc tests. The counter i still runs to 16 but
     * advances by 2 per row, so each strength byte covers 2 chroma rows.
     */
    private static void filterVerticalChroma(byte pixels[], int off, int strengths, int qp, int width)
    {
        int alpha = FilterBase.alphaTable[qp];
        int beta = FilterBase.betaTable[qp];
        byte tc0_vec[] = FilterBase.tc0Table[qp];
        for(int i = 0; i < 16; i++)
        {
            int filter = strengths >> ((i >> 2) << 3) & 0xff;
            if(filter != 0)
            {
                int p0 = pixels[(off - 1)] & 0xff;
                int q0 = pixels[off] & 0xff;
                if(Math.abs(q0 - p0) < alpha)
                {
                    int tc0 = tc0_vec[filter] & 0xff;
                    int p1 = pixels[off - 2] & 0xff;
                    int q1 = pixels[off + 1] & 0xff;
                    if(Math.abs(q0 - q1) < beta && Math.abs(p0 - p1) < beta)
                    {
                        int p2 = pixels[off - 3] & 0xff;
                        int q2 = pixels[off + 2] & 0xff;
                        boolean bq02Beta = Math.abs(q0 - q2) < beta;
                        boolean bp02Beta = Math.abs(p0 - p2) < beta;
                        int tc = tc0 + (bq02Beta ? 1 : 0);
                        tc += bp02Beta ? 1 : 0;
                        int delta = (((q0 - p0) << 2) + (p1 - q1) + 4) >> 3;
                        delta = DeblockFilter.clipValue(-tc, tc, delta);
                        pixels[off - 1] = (byte)FilterBase.clampPixel(p0 + delta);
                        pixels[off] = (byte)FilterBase.clampPixel(q0 - delta);
                    }
                }
                // This i++ plus the loop's i++ moves i by 2 per row. Rows 0 and 1 use byte 0 (i =
                // 0, 2), and row 2 uses byte 1 (i = 4). A zero byte skips 2 rows and 4 counts of
                // i.
                off += width;
                i++;
            } else
            {
                off += width << 1;
                i += 3;
            }
        }

    }

    /**
     * Horizontal counterpart of filterVerticalChroma. It covers 8 columns along a row, two per
     * strength byte, and rewrites only the samples directly above and below the edge.
     */
    private static void filterHorizontalChroma(byte pixels[], int off, int strengths, int qp, int width)
    {
        int w2 = width << 1;
        int w3 = width + w2;
        int alpha = FilterBase.alphaTable[qp];
        int beta = FilterBase.betaTable[qp];
        byte tc0_vec[] = FilterBase.tc0Table[qp];
        for(int i = 0; i < 16; i++)
        {
            int filter = strengths >> ((i >> 2) << 3) & 0xff;
            if(filter != 0)
            {
                int p0 = pixels[off - width] & 0xff;
                int q0 = pixels[off] & 0xff;
                if(Math.abs(q0 - p0) < alpha)
                {
                    int tc0 = tc0_vec[filter] & 0xff;
                    int p1 = pixels[off - w2] & 0xff;
                    int q1 = pixels[off + width] & 0xff;
                    if(Math.abs(q0 - q1) < beta && Math.abs(p0 - p1) < beta)
                    {
                        int p2 = pixels[off - w3] & 0xff;
                        int q2 = pixels[off + w2] & 0xff;
                        boolean bq02Beta = Math.abs(q0 - q2) < beta;
                        boolean bp02Beta = Math.abs(p0 - p2) < beta;
                        int tc = tc0 + (bq02Beta ? 1 : 0);
                        tc += bp02Beta ? 1 : 0;
                        int delta = (((q0 - p0) << 2) + (p1 - q1) + 4) >> 3;
                        delta = DeblockFilter.clipValue(-tc, tc, delta);
                        pixels[off - width] = (byte)FilterBase.clampPixel(p0 + delta);
                        pixels[off] = (byte)FilterBase.clampPixel(q0 - delta);
                    }
                }
                off++;
                i++;
            } else
            {
                off += 2;
                i += 3;
            }
        }

    }

    /**
     * Filters a full block-boundary edge with the fixed strength index 4. isHorizontal 0 means a
     * vertical edge, walked down by width per position with neighbours at ±1; isHorizontal 1 walks
     * along by 1 with neighbours at ±width. Luma covers 16 positions and chroma 8, since i steps
     * by 2. Chroma never rewrites p2 or q2.
     */
    private static void filterStrongEdge(byte pixels[], int off, int qp, int isHorizontal, int width, int isChroma)
    {
        int hstepx = isHorizontal != 0 ? 1 : width;
        int vstepx = isHorizontal == 0 ? 1 : width;
        int vstepx2 = vstepx << 1;
        int vstepx3 = vstepx + vstepx2;
        int vstepx4 = vstepx << 2;
        int alpha = FilterBase.alphaTable[qp];
        int beta = FilterBase.betaTable[qp];
        // Index 4 of this qp's tc0 row is the base clip for the normal branch and the limit on the
        // p1/q1 corrections.
        int tc = FilterBase.tc0Table[qp][4];
        int i = 0;
        // chroma edges are filtered on every second line
        int step = isChroma != 0 ? 2 : 1;
        for(; i < 16; i += step)
        {

            int p0 = pixels[off - vstepx] & 0xff;
            int q0 = pixels[off] & 0xff;
            int diff_pq = Math.abs(q0 - p0);
            if(diff_pq < alpha)
            {

                int p1 = pixels[off - vstepx2] & 0xff;
                int q1 = pixels[off + vstepx] & 0xff;
                int diff_q1q0 = Math.abs(q0 - q1);
                int diff_p1p0 = Math.abs(p0 - p1);
                if(diff_q1q0 < beta & diff_p1p0 < beta)
                {
                    int p2 = pixels[off - vstepx3] & 0xff;
                    int q2 = pixels[off + vstepx2] & 0xff;
                    int diff_q2q0 = Math.abs(q0 - q2);
                    boolean aq = diff_q2q0 < beta;
                    int diff_p2p0 = Math.abs(p0 - p2);
                    boolean ap = diff_p2p0 < beta;
                    // Smoothing applies only when p2 and q2 are both within beta and 2 <= |q0 -
                    // p0| < qp >> 2. Otherwise the normal clipped filter runs.
                    if(ap && aq && diff_pq >= 2 && diff_pq < qp >> 2)
                    {
                        // Each smoothed sample is a weighted sum with weights adding to 8, plus 4,
                        // shifted right by 3. With inputs in 0..255 the result stays in 0..255, so
                        // the byte casts need no clamp. Every array read here hits a position not
                        // yet rewritten (p2/q2 are read before their own write), so all inputs are
                        // pre-filter values.
                        int p0q0_sum = p0 + q0;
                        pixels[off] = (byte)(p1 + (q1 + p0q0_sum << 1) + (pixels[off + vstepx2] & 0xff) + 4 >> 3);
                        pixels[off - vstepx] = (byte)(q1 + (p1 + p0q0_sum << 1) + (pixels[off - vstepx3] & 0xff) + 4 >> 3);
                        pixels[off + vstepx] = (byte)((pixels[off + vstepx3] & 0xff) + ((pixels[off + vstepx2] & 0xff) + q0 + q1 << 1) + p0 + 4 >> 3);
                        pixels[off - vstepx2] = (byte)((pixels[off - vstepx4] & 0xff) + ((pixels[off - vstepx3] & 0xff) + p1 + p0 << 1) + q0 + 4 >> 3);
                        if(isChroma == 0)
                        {
                            pixels[off - vstepx3] = (byte)(((pixels[off - vstepx4] & 0xff) + (pixels[off - vstepx3] & 0xff) << 1) + (pixels[off - vstepx3] & 0xff) + p1 + p0q0_sum + 4 >> 3);
                            pixels[off + vstepx2] = (byte)(((pixels[off + vstepx3] & 0xff) + (pixels[off + vstepx2] & 0xff) << 1) + (pixels[off + vstepx2] & 0xff) + q1 + p0q0_sum + 4 >> 3);
                        }
                    } else
                    {
                        // In the normal branch the clip range grows by 1 for each side whose p2 or
                        // q2 passed beta. For example, tc 2 with both sides passing gives ±4.
                        int tcLimit = tc + (ap ? 1 : 0) + (aq ? 1 : 0);
                        int delta = (((q0 - p0) << 2) + (p1 - q1) + 4) >> 3;
                        delta = DeblockFilter.clipValue(-tcLimit, tcLimit, delta);
                        pixels[off - vstepx] = (byte)FilterBase.clampPixel(p0 + delta);
                        pixels[off] = (byte)FilterBase.clampPixel(q0 - delta);
                        // The p1/q1 corrections are luma-only and limited to ±tc.
                        if(isChroma == 0)
                        {
                            if(ap)
                                pixels[off - vstepx2] += (byte)DeblockFilter.clipValue(-tc, tc, ((p2 + (pixels[off - vstepx] & 0xff)) - (p1 << 1)) >> 1);
                            if(aq)
                                pixels[off + vstepx] += (byte)DeblockFilter.clipValue(-tc, tc, ((q2 + (pixels[off] & 0xff)) - (q1 << 1)) >> 1);
                        }
                    }
                }
            }

            // Advances along the edge: by width for a vertical edge, by 1 for a horizontal one.
            off += hstepx;
        }

    }
}
