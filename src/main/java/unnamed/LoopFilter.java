/*
 * Smooths sample steps across the 4-sample block edges of every whole 16x16 macroblock, changing
 * the luma plane and both chroma planes of the shared decoder state in place. filterFrame picks
 * edge, interior and clipping thresholds once per frame from qp. It then visits macroblocks in
 * raster order. For each one, computeStrengths fills eight packed strength words, then luma
 * vertical edges are filtered left to right, luma horizontal edges top to bottom, and finally the
 * vertical and horizontal edges of each chroma plane. An edge whose four segments all have
 * strength 4 goes to a strong filter (filterEdge or the inline chroma loops); any other non-zero
 * segment gets a clipped one-sample correction.
 */
package unnamed;

public final class LoopFilter extends FilterBase {

  /**
   * Indexed by the qp index; limits |q0 - p0| across an edge. The tests are strict, so the zero
   * entries at indices 0 to 15 turn filtering off entirely for those indices.
   */
  private static short[] edgeThresholds = {
        0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0,
        4, 4, 5, 6, 7, 8, 9, 10,
        12, 13, 15, 17, 20, 22, 25, 28,
        32, 36, 40, 45, 50, 56, 63, 71,
        80, 90, 101, 113, 127, 144, 162, 182,
        203, 226, 255, 255
    };

  /**
   * Same indexing as edgeThresholds; limits |p0 - p1| and |q0 - q1|, and through the p2/q2 tests
   * decides whether p1 and q1 are also adjusted.
   */
  private static byte[] interiorLimits = {
        0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0,
        2, 2, 2, 3, 3, 3, 3, 4,
        4, 4, 6, 6, 7, 7, 8, 8,
        9, 9, 10, 10, 11, 11, 12, 12,
        13, 13, 14, 14, 15, 15, 16, 16,
        17, 17, 18, 18
    };

  /**
   * One row per qp index and one column per segment strength 0 to 4. Column 0 is never read,
   * because zero-strength segments are skipped. Columns 3 and 4 are equal in every row, so
   * strength 4 on the per-segment path clips like strength 3. For example, the last row gives tc0
   * = 17 for strength 2.
   */
  private static byte[][] filterStrengths = {
        new byte[5],
        new byte[5],
        new byte[5],
        new byte[5],
        new byte[5],
        new byte[5],
        new byte[5],
        new byte[5],
        new byte[5],
        new byte[5],
        new byte[5],
        new byte[5],
        new byte[5],
        new byte[5],
        new byte[5],
        new byte[5],
        new byte[5],
        new byte[]{0, 0, 0, 1, 1},
        new byte[]{0, 0, 0, 1, 1},
        new byte[]{0, 0, 0, 1, 1},
        new byte[]{0, 0, 0, 1, 1},
        new byte[]{0, 0, 1, 1, 1},
        new byte[]{0, 0, 1, 1, 1},
        new byte[]{0, 1, 1, 1, 1},
        new byte[]{0, 1, 1, 1, 1},
        new byte[]{0, 1, 1, 1, 1},
        new byte[]{0, 1, 1, 1, 1},
        new byte[]{0, 1, 1, 2, 2},
        new byte[]{0, 1, 1, 2, 2},
        new byte[]{0, 1, 1, 2, 2},
        new byte[]{0, 1, 1, 2, 2},
        new byte[]{0, 1, 2, 3, 3},
        new byte[]{0, 1, 2, 3, 3},
        new byte[]{0, 2, 2, 3, 3},
        new byte[]{0, 2, 2, 4, 4},
        new byte[]{0, 2, 3, 4, 4},
        new byte[]{0, 2, 3, 4, 4},
        new byte[]{0, 3, 3, 5, 5},
        new byte[]{0, 3, 4, 6, 6},
        new byte[]{0, 3, 4, 6, 6},
        new byte[]{0, 4, 5, 7, 7},
        new byte[]{0, 4, 5, 8, 8},
        new byte[]{0, 4, 6, 9, 9},
        new byte[]{0, 5, 7, 10, 10},
        new byte[]{0, 6, 8, 11, 11},
        new byte[]{0, 6, 8, 13, 13},
        new byte[]{0, 7, 10, 14, 14},
        new byte[]{0, 8, 11, 16, 16},
        new byte[]{0, 9, 12, 18, 18},
        new byte[]{0, 10, 13, 20, 20},
        new byte[]{0, 11, 15, 23, 23},
        new byte[]{0, 13, 17, 25, 25}
    };

  public LoopFilter(DecoderState dState) {
    super(dState);
  }

  /**
   * Argument order is min, max, value; nothing checks that min <= max.
   */
  private static int clamp(int min, int max, int value) {
    if (value < min) return min;
    else if (value > max) return max;
    else return value;
  }

  @Override
  public final void filterFrame() {
    // Eight packed strength words, overwritten by computeStrengths for every macroblock.
    int[]   edgeFlags = new int[8];
    int     lumaRowStep, mbX;
    int     lumaRowStart, mbHeight;
    int     mbWidth, mbY;
    int     edgeThreshold, interiorLimit;
    byte[]  filterStrength;
    int     edgeThresholdU, interiorLimitU;
    byte[]  filterStrengthU;
    int     chromaRowStart;


    // Sizes are counted in whole macroblocks, so any partial macroblock at the right or bottom is
    // never filtered; width 100 gives 6 columns.
    mbWidth    = state.width >> 4;
    mbHeight    = state.height >> 4;


    int mbAddr = 0;
    lumaRowStart = 0;
    chromaRowStart = 0;
    int chromaRowStep;

    // offsets of one macroblock row in the luma and chroma planes
    lumaRowStep = state.width;
    lumaRowStep = (lumaRowStep << 4);
    // The chroma planes have stride width/2 and 8 rows per macroblock, so a step of width*4; width
    // 320 gives 5120 for luma and 1280 for chroma.
    chromaRowStep = lumaRowStep >> 2;

    // thresholds for luma and chroma
    if (state.filterMode != 0) { 
      // The two inner branches differ only in the +12 offset; chroma thresholds come from the luma
      // index mapped through chromaQp.
      int qpIndex = state.qp;
      if (state.profile == 20) {
        qpIndex = qpIndex + 12; 
        // The index is shifted by 12, so qp must stay at or below 39 to remain inside the
        // 52-entry tables.
        edgeThreshold = edgeThresholds[ qpIndex ];
        interiorLimit = interiorLimits[ qpIndex ];
        filterStrength = filterStrengths[qpIndex];
        
        edgeThresholdU = edgeThresholds[QuantTables.chromaQp[ qpIndex ]];
        interiorLimitU = interiorLimits[QuantTables.chromaQp[ qpIndex ]];
        filterStrengthU = filterStrengths[QuantTables.chromaQp[ qpIndex ]];
      } else {
        edgeThreshold = edgeThresholds[ qpIndex ];
        interiorLimit = interiorLimits[ qpIndex ];
        filterStrength = filterStrengths[qpIndex];
        
        edgeThresholdU = edgeThresholds[QuantTables.chromaQp[ qpIndex ]];
        interiorLimitU = interiorLimits[QuantTables.chromaQp[ qpIndex ]];
        filterStrengthU = filterStrengths[QuantTables.chromaQp[ qpIndex ]];
      }
    } else {
      // With filterMode 0, the index comes from QpUtil.filterTableQp and the values from
      // alphaTable, betaTable and tc0Table, with chromaQpLegacy used for the chroma index.
      int qpIndex = QpUtil.filterTableQp(state.qp);
      edgeThreshold = alphaTable[ qpIndex ];
      interiorLimit = betaTable[ qpIndex ];
      filterStrength = tc0Table[ qpIndex ];
      
      edgeThresholdU = alphaTable[QuantTables.chromaQpLegacy[ qpIndex ]];
      interiorLimitU = betaTable[QuantTables.chromaQpLegacy[ qpIndex ]];
      filterStrengthU = tc0Table[QuantTables.chromaQpLegacy[ qpIndex ]];
    }

    // MACROBLOCK processing
    for(mbY = 0; mbY < mbHeight; mbY++) {
      for(mbX = 0; mbX < mbWidth; mbX++, mbAddr++) {
      
        // lumPos and chromaPos are the top-left samples of the macroblock; the M variants are one
        // row above and form the p side of its top edge.
        int lumPos = lumaRowStart + (mbX << 4);
        int chromaPos = chromaRowStart + (mbX << 3);
        int chromaPosM = chromaPos - (state.width >> 1);
        int lumPosM = lumPos - state.width;

        // mbAddr is never reset per row, so it counts macroblocks in raster order across the
        // whole frame.
        computeStrengths( edgeFlags, mbAddr, mbX, mbY, state.width );

        /* no filtering across the left and top border of the frame */ 
        if( mbX == 0 ) {
          edgeFlags[0] = 0;
        }
        if( mbY == 0 ) {
          edgeFlags[4] = 0;
        }

        // LUMINANCE processing

        int index = 0; 

        // all four segments at strength 4: strong filter along the whole edge
        if (edgeFlags[index] == 0x04040404) {
          // filterEdge with vertical 0 walks all 16 rows of column 0, so the loop starts at edge
          // 1.
          index = 1;
          filterEdge(lumPos - 1, lumPos, edgeThreshold, interiorLimit, 0, state.width);
        }

        while (index < 4) {
          int edgeStrengths = edgeFlags[index];
          if (edgeStrengths != 0) {
            int segmentStrengths = edgeFlags[index];
            // q0 sits in column index*4 and p0 just left of it; qPos moves down one row per
            // sample.
            int qPos = lumPos + (index << 2);
            
            int segment = 0;

             while (segment < 4) {
              // Take the low byte as this segment's strength; the shift below brings up the next
              // segment.
              int strength = segmentStrengths & 0xFF;

              if (strength != 0) {

                int k = 0; 
                while (k < 4) {
                  int p0 = state.luma[qPos - 1] & 0xFF;
                  int q0 = state.luma[qPos] & 0xFF;
                  
                  if (Math.abs(q0 - p0) < edgeThreshold) {
                    int tc0 = filterStrength[strength] & 0xFF;
                    int p1 = state.luma[qPos - 2] & 0xFF;
                    int q1 = state.luma[qPos + 1] & 0xFF;

                    if (((Math.abs(q0 - q1) < interiorLimit ? 1 : 0) & (Math.abs(p0 - p1) < interiorLimit ? 1 : 0)) != 0) {
                      int delta, average, ap, aq, q2, p2;

                      p2 = state.luma[qPos - 3] & 0xFF;
                      q2 = state.luma[qPos + 2] & 0xFF;
                      aq = (Math.abs(q0 - q2) < interiorLimit ? 1 : 0);
                      ap = (Math.abs(p0 - p2) < interiorLimit ? 1 : 0);

                      // Example: p1 88, p0 90, q0 100, q1 102 gives (40 - 14 + 4) >> 3 = 3, so p0
                      // becomes 93 and q0 becomes 97 if tc0 + ap + aq >= 3.
                      delta = clamp(-(tc0 + ap + aq), tc0 + ap + aq, (((q0 - p0) << 2) + (p1 - q1) + 4) >> 3);

                      state.luma[qPos - 1] = (byte) clamp(0, 255, p0 + delta);
                      state.luma[qPos] = (byte) clamp(0, 255, q0 - delta);

                      average = ((q0 + p0 + 1) >> 1);

                      // p1 and q1 move only when p2 or q2 is close to p0 or q0. Their change is
                      // bounded by tc0 and is not clamped to 0..255.
                      if (ap != 0) {
                        state.luma[qPos - 2] = (byte) (state.luma[qPos - 2] + clamp(-tc0, tc0, (p2 + average - (p1 << 1)) >> 1));
                      }
                      if (aq != 0) {
                        state.luma[qPos + 1] = (byte) (state.luma[qPos + 1] + clamp(-tc0, tc0, (q2 + average - (q1 << 1)) >> 1));
                      }

                    }

                  }
                  
                  qPos += state.width; 
                  k++;
                }

              } else
                qPos = qPos + (state.width << 2);         

              segmentStrengths >>= 0x08;
              segment++;
              
            }
          }
          index++;
        }

        int pRowStart;

        pRowStart = lumPosM;
        index = 0;

        if (edgeFlags[index + 4] == 0x04040404) {

          index = 1;
          filterEdge(lumPosM, lumPos, edgeThreshold, interiorLimit, 1, state.width);
          // After the strong top edge, the p side of edge 1 is row 3 of this macroblock.
          pRowStart = lumPos + (state.width * 3);

        }
         
        while (index < 4) {
          int edgeStrengths = edgeFlags[ index + 4 ];

          if (edgeStrengths != 0) {

            int segmentStrengths = edgeFlags[index + 4];
            // The edge lies at row index*4; q1 and q2 are one and two rows further down, and p1
            // and p2 one and two rows up from pPos.
            int qPos = lumPos + ((index << 2) * state.width);
            // pPos walks the row above the edge (p side) and qPos walks the row below (q
            // side). Both advance by one column per sample.
            int pPos = pRowStart;
            int segment;
            int strideDbl = (state.width << 1);

            segment = 0;

            while (segment < 4) {
              int strength = (segmentStrengths & 255);

              if (strength != 0) {

                int k = 0;
                while (k < 4) {
                  int p0 = state.luma[pPos] & 0xFF;
                  int q0 = state.luma[qPos] & 0xFF;

                  if (Math.abs(q0 - p0) < edgeThreshold) {

                    int tc0 = filterStrength[strength] & 0xFF;
                    int p1 = state.luma[pPos - state.width] & 0xFF;
                    int q1 = state.luma[qPos + state.width] & 0xFF;

                    if (((Math.abs(q0 - q1) < interiorLimit ? 1 : 0) & (Math.abs(p0 - p1) < interiorLimit ? 1 : 0)) != 0) {
                      int p2 = state.luma[pPos - strideDbl] & 0xFF;
                      int q2 = state.luma[qPos + strideDbl] & 0xFF;

                      int aq = (Math.abs(q0 - q2) < interiorLimit ? 1 : 0);
                      int ap = (Math.abs(p0 - p2) < interiorLimit ? 1 : 0);

                      int average;
                      int delta = clamp(-(tc0 + aq + ap), tc0 + aq + ap, (((q0 - p0) << 2) + (p1 - q1) + 4) >> 3);

                      state.luma[pPos] = (byte) clamp(0, 255, p0 + delta);
                      state.luma[qPos] = (byte) clamp(0, 255, q0 - delta);

                      average = ((q0 + p0 + 1) >> 1);

                      if (ap != 0) {
                        state.luma[pPos - state.width] = (byte) (state.luma[pPos - state.width] + clamp(-tc0, tc0, (p2 + average - (p1 << 1)) >> 1));
                      }
                      if (aq != 0) {
                        state.luma[qPos + state.width] = (byte) (state.luma[qPos + state.width] + clamp(0-tc0, tc0, (q2 + average - (q1 << 1)) >> 1));
                      }
                    }
                  }
                  pPos++; 
                  qPos++;
                  k++;
                }
              } else { 
                // A zero strength skips four columns on both sides.
                qPos = qPos + 4; 
                pPos = pPos + 4;
              }
              segmentStrengths >>= 8;
              segment++;
            }
          }
          // Row index*4+3 lies just above the next edge at row (index+1)*4; for example, index 0
          // gives row 3, above the edge at row 4.
          pRowStart = lumPos + ((index << 2) + 3) * state.width;
          index++;
        }




        // CHROMINANCE processing
        
        
        int chromaStride = (state.width >> 1); 

        index = 0;
        while (index < 2) {

          byte[] plane = state.chroma[index];

          // Chroma uses only luma edges 0 and 2 (vertical) and 4 and 6 (horizontal); luma column
          // or row 8 maps to chroma 4.
          if (edgeFlags[0] == 0x04040404) {

            int i = 0; 

            int pos = chromaPos;

            // The strong chroma filter covers all 8 rows and replaces only p0 and q0, with no tc
            // clipping.
            while (i < 8) {
              int p0 = (plane[pos - 1] & 0xFF);

              if ((Math.abs((plane[pos] & 0xFF) - p0)) < edgeThresholdU) {

                int p1 = (plane[pos - 2] & 0xFF);
                int q1 = (plane[pos + 1] & 0xFF);
                // '-' binds tighter than '&', and an AND of two ints is negative only when both
                // are negative, so both differences must be below interiorLimitU.
                if ((Math.abs((plane[pos] & 0xFF) - q1) - interiorLimitU & Math.abs(p0 - p1) - interiorLimitU) < 0) {

                  // q0 becomes (2*q1 + q0 + p1 + 2) >> 2; p0 is then built from the local p0, so
                  // the new q0 does not feed into it.
                  plane[pos] = (byte) (((q1 << 1) + (plane[pos] & 0xFF) + p1 + 2) >> 2);
                  plane[pos - 1] = (byte) (((p1 << 1) + p0 + q1 + 2) >> 2);
                }

              }
              pos += chromaStride;
              i++;
            }

          } else if (edgeFlags[0] != 0) {
            // Each strength byte here covers two chroma rows of the left edge.
            filterSubblockEdge(plane, chromaPos, edgeFlags[0] & 0xFFFFFFFF, edgeThresholdU, interiorLimitU, filterStrengthU, chromaStride);
          }

          if (edgeFlags[2] != 0) {
            filterSubblockEdge(plane, chromaPos + 4, edgeFlags[2], edgeThresholdU, interiorLimitU, filterStrengthU, chromaStride);
          }

          if (edgeFlags[4] == 0x04040404) {
            int pPos, qPos;

            int i = 0;
            qPos = chromaPos;
            pPos = chromaPosM; 

            while (i < 8) { 
              int p0 = (plane[pPos] & 0xFF); 
              if ((Math.abs((plane[qPos] & 0xFF) - p0) < edgeThresholdU)) {
                int p1 = (plane[pPos - chromaStride] & 0xFF); 
                int q1 = (plane[qPos + chromaStride] & 0xFF); 
                if ((Math.abs((plane[qPos] & 0xFF) - q1) - interiorLimitU & Math.abs(p0 - p1) - interiorLimitU) < 0) {
                  plane[qPos] = (byte) (((q1 << 1) + (plane[qPos] & 0xFF) + p1 + 2) >> 2);
                  plane[pPos] = (byte) (((p1 << 1) + p0 + q1 + 2) >> 2);
                }
              }
              i++; 
              pPos++; 
              qPos++;
            }

          } else if (edgeFlags[4] != 0) { 

            // The same plane is passed as both the p and the q array; p0 is the row above the
            // macroblock.
            filterSubblockEdgePair(plane, chromaPosM, state.chroma[index], chromaPos, edgeFlags[4], edgeThresholdU, interiorLimitU, filterStrengthU, chromaStride);
          }

          if (edgeFlags[6] != 0) {
            // Horizontal chroma edge at row 4: the p side is row 3 and the q side is row 4.
            filterSubblockEdgePair(plane, chromaPos + chromaStride * 3, state.chroma[index], chromaPos + (chromaStride << 2), edgeFlags[6], edgeThresholdU, interiorLimitU, filterStrengthU, chromaStride);
          }

          index++;
        }

      }
      
      // Both row starts advance once per macroblock row; mbAddr is already advanced by the inner
      // loop.
      lumaRowStart += lumaRowStep;
      chromaRowStart += chromaRowStep;

    }

  }

  /*
   * Strong filter across a 16 sample macroblock edge. With vertical != 0 the
   * samples step along a row and the edge lies between two rows.
   */
  private void filterEdge(int p0Pos, int q0Pos, int alpha, int beta, int vertical, int width) {
    // step moves along the edge and across moves away from it; with vertical 0 the edge is a
    // column, so step is one row and across one sample.
    int step = vertical != 0 ? 1 : width;

    int across = vertical != 0 ? width : 1;
    int across2 = across << 1; 
    int across3 = across2 + across;

    for (int j = 0; j < 16; j++) { 

      int p1 = state.luma[p0Pos - across] & 255; 
      int p0 = state.luma[p0Pos] & 255;
      int q0 = state.luma[q0Pos] & 255;
      int q1 = state.luma[q0Pos + across] & 255;

      int edgeStep = Math.abs(q0 - p0); 
      int edge1 = edgeStep - alpha;
      int edge2 = Math.abs(q0 - q1) - beta; 
      int edge3 = Math.abs(p0 - p1) - beta; 

      // The AND is negative only if all three differences are negative, meaning every threshold
      // test passed.
      if ((edge1 & edge2 & edge3) < 0) {
        int p2 = state.luma[p0Pos - across2] & 255; 
        int q2 = state.luma[q0Pos + across2] & 255; 

        int aq = (Math.abs(q0 - q2) - beta < 0) ? 1 : 0;
        int ap = (Math.abs(p0 - p2) - beta < 0) ? 1 : 0;

        int p0q0 = p0 + q0;
      
        // The strongest smoothing applies only when the step across the edge is small relative to
        // alpha. For example, alpha 40 needs a step below 12.
        int smallStep = (edgeStep < (2 + (alpha >> 2))) ? 1 : 0;


        // The long filter rewrites p0, p1 and p2 from p3 through q1; otherwise only p0 changes.
        if ((ap & smallStep) != 0) { 
          state.luma[p0Pos] = (byte) ((q1 + ((p1 + p0q0) << 1) + p2 + 4) >> 3); 
          state.luma[p0Pos - across] = (byte) ((p2 + p1 + p0 + q0 + 2) >> 2);
          // '+' binds tighter than '<<', so this is (2*(p3 + p2) + p2 + p1 + p0 + q0 + 4) >> 3.
          state.luma[p0Pos - across2] = (byte) ((((state.luma[p0Pos - across3] & 255) + p2 << 1) + p2 + p1 + p0q0 + 4) >> 3);
        } else {
          // The whole sum is shifted, because '+' binds tighter than '>>': (2*p1 + p0 + q1 + 2) >>
          // 2.
          state.luma[p0Pos] = (byte) ((p1 << 1) + p0 + q1 + 2 >> 2);
        }

        if ((aq & smallStep) != 0) { 
          state.luma[q0Pos] = (byte) ((p1 + ((q1 + p0q0) << 1) + q2 + 4) >> 3);
          state.luma[q0Pos + across] = (byte) (q2 + q0 + q1 + p0 + 2 >> 2);
          state.luma[q0Pos + across2] = (byte) ((((state.luma[q0Pos + across3] & 255) + q2 << 1) + q2 + q1 + p0q0 + 4) >> 3);
        } else {
          state.luma[q0Pos] = (byte) ((q1 << 1) + q0 + p1 + 2 >> 2);
        }

      }

      q0Pos += step; 
      p0Pos += step;

    }

  }

  /**
   * Filters one vertical 8-sample edge; off is q0 in the first row and p0 is off - 1.
   */
  private static void filterSubblockEdge(byte[] image, int off, int edgeFlags, int alpha, int beta,
                                       byte[] filterStrengths, int stride) {
    for (int i = 0; i < 4; i++) {
      // Byte i gives the strength of segment i; the 0xFF mask discards the sign bits of the
      // arithmetic shift.
      int strength = (edgeFlags >> (i << 3)) & 0xFF;

      if (strength != 0) {
        for (int j = 0; j < 2; j++) {

          int p0 = (image[off - 1] & 0xFF);
          int q0 = (image[off] & 0xFF);
          int diff = Math.abs(q0 - p0);

          if (diff < alpha) {

            int p1 = (image[off - 2] & 0xFF);
            int q1 = (image[off + 1] & 0xFF);

            // Chroma clipping is the table value plus one, with no ap/aq widening, and only p0 and
            // q0 are changed.
            int tc = (filterStrengths[strength] & 0xFF) + 1; 

            if (((Math.abs(q0 - q1) < beta ? 1 : 0) & (Math.abs(p0 - p1) < beta ? 1 : 0)) != 0) {
              int x = (((q0 - p0) << 2) + (p1 - q1) + 4) >> 3;
              x = clamp(-tc, tc, x);
              image[off - 1] = (byte) clamp(0, 255, (p0 + x));
              image[off] = (byte) clamp(0, 255, (q0 - x));
            }

          }
          off += stride; 
        }
      } else
        off = off + (stride << 1);
    }

  }

  /**
   * The first array and offset are the sample above the edge (p0), and the second are the one
   * below (q0). stride moves one row away from the edge on each side.
   */
  private static void filterSubblockEdgePair(byte[] pPlane, int pOff, byte[] qPlane, int qOff,
                                           int edgeFlags, int alpha, int beta, byte[] filterStrengths,
                                           int stride) {
    
    for (int i = 0; i < 4; i++) {
      // Same segment layout as filterSubblockEdge, but walking along a horizontal edge, two
      // columns per segment.
      int strength = (edgeFlags >> (i << 3)) & 0xFF;

      if (strength != 0) {

        for (int j = 0; j < 2; j++) {

          int p0 = (pPlane[pOff] & 0xFF);
          int q0 = (qPlane[qOff] & 0xFF);
          int diff = Math.abs(q0 - p0);

          if (diff < alpha) {

            int p1 = (pPlane[pOff - stride] & 0xFF);
            int q1 = (qPlane[qOff + stride] & 0xFF);

            int tc = (filterStrengths[strength] & 0xFF) + 1; 
            if (((Math.abs(q0 - q1) < beta ? 1 : 0) & (Math.abs(p0 - p1) < beta ? 1 : 0)) != 0) {
              int x = ((q0 - p0) << 2) + (p1 - q1) + 4;
              x = x >> 3;
              x = clamp(-tc, tc, x);
              pPlane[pOff] = (byte) clamp(0, 255, (p0 + x));
              qPlane[qOff] = (byte) clamp(0, 255, (q0 - x));
            }
          }
          qOff++;
          pOff++; 
        }

      } else { 
        // A zero strength skips two columns on both sides.
        pOff = pOff + 2;
        qOff = qOff + 2; 
      }
    }

  }

}
