/*
 * Decodes slice headers and macroblock syntax from the bitstream in state.reader. The parsed
 * values go into a shared DecoderState and a coefficient array that the caller supplies.
 * decodeSliceHeader must run before the macroblocks of a slice, because it sets sliceType, flags,
 * qp, width, height and the anchor fields that decodeMacroblock reads. decodeMacroblock works in a
 * fixed order for each block: the type or skip run, then motion data or derived direct vectors,
 * then the neighbour-predicted mode map in state.intraModes, and last the coded mask with its
 * run-level coefficients for luma and chroma. Static tables built once at class load map decoded
 * symbols and scan positions to mode values and coefficient slots.
 */
package unnamed;

/**
 * Holds no instance fields. Each call works only through the DecoderState it receives plus the
 * five static tables below, and the methods shown here read those tables but never write them.
 */
public final class Profile20SliceDecoder extends SliceDecoder {
        /**
         * A 7 x 7 x 6 table read as neighborModes[top + 1][left + 1][k]. Here top and left are
         * neighbouring intraModes entries, or -1 where there is none, and k is one half of a
         * symbolPairs entry. Every stored value is in 0..5, so values written back into intraModes
         * keep later lookups inside the seven-wide first two dimensions.
         */
        private static byte[][][] neighborModes;
        /**
         * Thirty-six pairs indexed by a decoded symbol. Element 0 picks the first of two adjacent
         * mode entries and element 1 picks the second. Both halves lie in 0..5, which matches the
         * last dimension of neighborModes, and decodeMacroblock rejects any symbol above 35 before
         * it indexes this table.
         */
        private static byte[][] symbolPairs;
        /**
         * Sixteen-entry scan table in which each value 0..15 appears once. It maps a running scan
         * position to a slot in a 16-element coefficient row and is used for non-flag-8 luma and
         * for chroma AC.
         */
        private static int[] zigzagOrder;
        /**
         * Sixty-four (row, slot) pairs indexed by (sub << 4) + pos, where sub is 0..3 and pos is
         * 0..15. The first value is 0..3 and selects coeffs[blk][row]; the second is 0..15 and
         * selects the slot. Only the flag-8 single-scan luma path reads this table.
         */
        private static byte[][] coeffPositions;
        /**
         * Same layout and index form as coeffPositions. The flag-8 luma path reads this table
         * instead for type-9 blocks with qp below 24.
         */
        private static byte[][] altCoeffPositions;

        static {
            // The tables are built entry by entry. Any slot left unassigned stays 0 from array
            // creation, so group0[0] is all zeros. Changing any value changes which mode or slot a
            // given bitstream produces.
            byte[][][] bs = new byte[7][][];
            byte[][] group0 = new byte[7][];
            group0[0] = new byte[6];
            byte[] row2 = new byte[6];
            row2[1] = 4;
            row2[2] = 5;
            group0[1] = row2;
            byte[] row3 = new byte[6];
            row3[1] = 4;
            row3[2] = 5;
            group0[2] = row3;
            byte[] row4 = new byte[6];
            row4[1] = 4;
            row4[2] = 5;
            group0[3] = row4;
            byte[] row5 = new byte[6];
            row5[1] = 4;
            row5[2] = 5;
            group0[4] = row5;
            byte[] row6 = new byte[6];
            row6[0] = 4;
            row6[2] = 5;
            group0[5] = row6;
            byte[] row7 = new byte[6];
            row7[0] = 5;
            row7[2] = 4;
            group0[6] = row7;
            bs[0] = group0;
            byte[][] group1 = new byte[7][];
            byte[] row9 = new byte[6];
            row9[1] = 2;
            row9[2] = 1;
            group1[0] = row9;
            byte[] row10 = new byte[6];
            row10[1] = 4;
            row10[2] = 1;
            row10[3] = 3;
            row10[4] = 5;
            row10[5] = 2;
            group1[1] = row10;
            byte[] row11 = new byte[6];
            row11[1] = 1;
            row11[2] = 4;
            row11[3] = 3;
            row11[4] = 2;
            row11[5] = 5;
            group1[2] = row11;
            byte[] row12 = new byte[6];
            row12[1] = 1;
            row12[2] = 2;
            row12[3] = 3;
            row12[4] = 4;
            row12[5] = 5;
            group1[3] = row12;
            byte[] row13 = new byte[6];
            row13[0] = 3;
            row13[2] = 4;
            row13[3] = 1;
            row13[4] = 5;
            row13[5] = 2;
            group1[4] = row13;
            byte[] row14 = new byte[6];
            row14[0] = 4;
            row14[2] = 3;
            row14[3] = 5;
            row14[4] = 1;
            row14[5] = 2;
            group1[5] = row14;
            byte[] row15 = new byte[6];
            row15[0] = 5;
            row15[1] = 4;
            row15[3] = 3;
            row15[4] = 1;
            row15[5] = 2;
            group1[6] = row15;
            bs[1] = group1;
            byte[][] group2 = new byte[7][];
            byte[] row17 = new byte[6];
            row17[0] = 1;
            row17[2] = 2;
            group2[0] = row17;
            byte[] row18 = new byte[6];
            row18[0] = 1;
            row18[2] = 4;
            row18[3] = 3;
            row18[4] = 2;
            row18[5] = 5;
            group2[1] = row18;
            byte[] row19 = new byte[6];
            row19[0] = 1;
            row19[2] = 2;
            row19[3] = 4;
            row19[4] = 3;
            row19[5] = 5;
            group2[2] = row19;
            byte[] row20 = new byte[6];
            row20[0] = 1;
            row20[2] = 2;
            row20[3] = 3;
            row20[4] = 4;
            row20[5] = 5;
            group2[3] = row20;
            byte[] row21 = new byte[6];
            row21[0] = 3;
            row21[1] = 1;
            row21[3] = 4;
            row21[4] = 2;
            row21[5] = 5;
            group2[4] = row21;
            byte[] row22 = new byte[6];
            row22[0] = 4;
            row22[2] = 1;
            row22[3] = 5;
            row22[4] = 3;
            row22[5] = 2;
            group2[5] = row22;
            byte[] row23 = new byte[6];
            row23[1] = 1;
            row23[2] = 5;
            row23[3] = 4;
            row23[4] = 3;
            row23[5] = 2;
            group2[6] = row23;
            bs[2] = group2;
            byte[][] group3 = new byte[7][];
            byte[] row25 = new byte[6];
            row25[0] = 2;
            row25[2] = 1;
            group3[0] = row25;
            byte[] row26 = new byte[6];
            row26[0] = 2;
            row26[1] = 3;
            row26[3] = 4;
            row26[4] = 1;
            row26[5] = 5;
            group3[1] = row26;
            byte[] row27 = new byte[6];
            row27[0] = 2;
            row27[2] = 3;
            row27[3] = 1;
            row27[4] = 4;
            row27[5] = 5;
            group3[2] = row27;
            byte[] row28 = new byte[6];
            row28[0] = 2;
            row28[1] = 1;
            row28[3] = 3;
            row28[4] = 4;
            row28[5] = 5;
            group3[3] = row28;
            byte[] row29 = new byte[6];
            row29[0] = 2;
            row29[1] = 3;
            row29[2] = 1;
            row29[4] = 5;
            row29[5] = 4;
            group3[4] = row29;
            byte[] row30 = new byte[6];
            row30[0] = 2;
            row30[1] = 4;
            row30[3] = 3;
            row30[4] = 5;
            row30[5] = 1;
            group3[5] = row30;
            byte[] row31 = new byte[6];
            row31[0] = 2;
            row31[2] = 1;
            row31[3] = 4;
            row31[4] = 5;
            row31[5] = 3;
            group3[6] = row31;
            bs[3] = group3;
            byte[][] group4 = new byte[7][];
            byte[] row33 = new byte[6];
            row33[1] = 1;
            row33[2] = 2;
            group4[0] = row33;
            byte[] row34 = new byte[6];
            row34[0] = 3;
            row34[2] = 4;
            row34[3] = 2;
            row34[4] = 1;
            row34[5] = 5;
            group4[1] = row34;
            byte[] row35 = new byte[6];
            row35[1] = 3;
            row35[2] = 2;
            row35[3] = 1;
            row35[4] = 4;
            row35[5] = 5;
            group4[2] = row35;
            byte[] row36 = new byte[6];
            row36[0] = 3;
            row36[2] = 2;
            row36[3] = 1;
            row36[4] = 4;
            row36[5] = 5;
            group4[3] = row36;
            byte[] row37 = new byte[6];
            row37[0] = 3;
            row37[2] = 4;
            row37[3] = 2;
            row37[4] = 1;
            row37[5] = 5;
            group4[4] = row37;
            byte[] row38 = new byte[6];
            row38[0] = 4;
            row38[1] = 3;
            row38[3] = 5;
            row38[4] = 1;
            row38[5] = 2;
            group4[5] = row38;
            byte[] row39 = new byte[6];
            row39[0] = 5;
            row39[1] = 3;
            row39[3] = 4;
            row39[4] = 1;
            row39[5] = 2;
            group4[6] = row39;
            bs[4] = group4;
            byte[][] group5 = new byte[7][];
            byte[] row41 = new byte[6];
            row41[1] = 1;
            row41[2] = 2;
            group5[0] = row41;
            byte[] row42 = new byte[6];
            row42[1] = 4;
            row42[2] = 3;
            row42[3] = 1;
            row42[4] = 5;
            row42[5] = 2;
            group5[1] = row42;
            byte[] row43 = new byte[6];
            row43[1] = 4;
            row43[2] = 1;
            row43[3] = 3;
            row43[4] = 2;
            row43[5] = 5;
            group5[2] = row43;
            byte[] row44 = new byte[6];
            row44[1] = 4;
            row44[2] = 2;
            row44[3] = 1;
            row44[4] = 3;
            row44[5] = 5;
            group5[3] = row44;
            byte[] row45 = new byte[6];
            row45[0] = 4;
            row45[2] = 3;
            row45[3] = 5;
            row45[4] = 1;
            row45[5] = 2;
            group5[4] = row45;
            byte[] row46 = new byte[6];
            row46[0] = 4;
            row46[2] = 3;
            row46[3] = 5;
            row46[4] = 1;
            row46[5] = 2;
            group5[5] = row46;
            byte[] row47 = new byte[6];
            row47[0] = 4;
            row47[1] = 5;
            row47[3] = 3;
            row47[4] = 1;
            row47[5] = 2;
            group5[6] = row47;
            bs[5] = group5;
            byte[][] group6 = new byte[7][];
            byte[] row49 = new byte[6];
            row49[1] = 1;
            row49[2] = 2;
            group6[0] = row49;
            byte[] row50 = new byte[6];
            row50[1] = 4;
            row50[2] = 3;
            row50[3] = 5;
            row50[4] = 1;
            row50[5] = 2;
            group6[1] = row50;
            byte[] row51 = new byte[6];
            row51[1] = 1;
            row51[2] = 4;
            row51[3] = 3;
            row51[4] = 5;
            row51[5] = 2;
            group6[2] = row51;
            byte[] row52 = new byte[6];
            row52[1] = 1;
            row52[2] = 3;
            row52[3] = 2;
            row52[4] = 4;
            row52[5] = 5;
            group6[3] = row52;
            byte[] row53 = new byte[6];
            row53[0] = 3;
            row53[2] = 5;
            row53[3] = 4;
            row53[4] = 1;
            row53[5] = 2;
            group6[4] = row53;
            byte[] row54 = new byte[6];
            row54[0] = 4;
            row54[2] = 5;
            row54[3] = 3;
            row54[4] = 1;
            row54[5] = 2;
            group6[5] = row54;
            byte[] row55 = new byte[6];
            row55[0] = 5;
            row55[2] = 4;
            row55[3] = 1;
            row55[4] = 3;
            row55[5] = 2;
            group6[6] = row55;
            bs[6] = group6;
            neighborModes = bs;
            // Unassigned halves stay 0. The 36 pairs cover every combination of two values in 0..5
            // exactly once, so each symbol 0..35 names one distinct pair of modes.
            byte[][] pairs = new byte[36][];
            pairs[0] = new byte[2];
            byte[] pairRow1 = new byte[2];
            pairRow1[0] = 1;
            pairs[1] = pairRow1;
            byte[] pairRow2 = new byte[2];
            pairRow2[1] = 1;
            pairs[2] = pairRow2;
            byte[] pairRow3 = new byte[2];
            pairRow3[1] = 2;
            pairs[3] = pairRow3;
            pairs[4] = new byte[]{1, 1};
            byte[] pairRow5 = new byte[2];
            pairRow5[0] = 2;
            pairs[5] = pairRow5;
            byte[] pairRow6 = new byte[2];
            pairRow6[0] = 3;
            pairs[6] = pairRow6;
            pairs[7] = new byte[]{2, 1};
            pairs[8] = new byte[]{1, 2};
            byte[] pairRow9 = new byte[2];
            pairRow9[1] = 3;
            pairs[9] = pairRow9;
            byte[] pairRow10 = new byte[2];
            pairRow10[1] = 4;
            pairs[10] = pairRow10;
            pairs[11] = new byte[]{1, 3};
            pairs[12] = new byte[]{2, 2};
            pairs[13] = new byte[]{3, 1};
            byte[] pairRow14 = new byte[2];
            pairRow14[0] = 4;
            pairs[14] = pairRow14;
            byte[] pairRow15 = new byte[2];
            pairRow15[0] = 5;
            pairs[15] = pairRow15;
            pairs[16] = new byte[]{4, 1};
            pairs[17] = new byte[]{3, 2};
            pairs[18] = new byte[]{2, 3};
            pairs[19] = new byte[]{1, 4};
            byte[] pairRow20 = new byte[2];
            pairRow20[1] = 5;
            pairs[20] = pairRow20;
            pairs[21] = new byte[]{1, 5};
            pairs[22] = new byte[]{2, 4};
            pairs[23] = new byte[]{3, 3};
            pairs[24] = new byte[]{4, 2};
            pairs[25] = new byte[]{5, 1};
            pairs[26] = new byte[]{5, 2};
            pairs[27] = new byte[]{4, 3};
            pairs[28] = new byte[]{3, 4};
            pairs[29] = new byte[]{2, 5};
            pairs[30] = new byte[]{3, 5};
            pairs[31] = new byte[]{4, 4};
            pairs[32] = new byte[]{5, 3};
            pairs[33] = new byte[]{5, 4};
            pairs[34] = new byte[]{4, 5};
            pairs[35] = new byte[]{5, 5};
            symbolPairs = pairs;
            // zigzag[0] is left at 0, so scan position 0 maps to slot 0.
            int[] zigzag = new int[16];
            zigzag[1] = 4;
            zigzag[2] = 1;
            zigzag[3] = 2;
            zigzag[4] = 5;
            zigzag[5] = 8;
            zigzag[6] = 12;
            zigzag[7] = 9;
            zigzag[8] = 6;
            zigzag[9] = 3;
            zigzag[10] = 7;
            zigzag[11] = 10;
            zigzag[12] = 13;
            zigzag[13] = 14;
            zigzag[14] = 11;
            zigzag[15] = 15;
            zigzagOrder = zigzag;
            // Unassigned halves stay 0, so entry 0 is (0, 0), the first slot of row 0.
            byte[][] posA = new byte[64][];
            posA[0] = new byte[2];
            byte[] posA1 = new byte[2];
            posA1[1] = 9;
            posA[1] = posA1;
            byte[] posA2 = new byte[2];
            posA2[1] = 10;
            posA[2] = posA2;
            posA[3] = new byte[]{1, 2};
            posA[4] = new byte[]{2, 1};
            byte[] posA5 = new byte[2];
            posA5[1] = 5;
            posA[5] = posA5;
            posA[6] = new byte[]{1, 11};
            posA[7] = new byte[]{3, 8};
            posA[8] = new byte[]{1, 12};
            byte[] posA9 = new byte[2];
            posA9[1] = 15;
            posA[9] = posA9;
            posA[10] = new byte[]{2, 11};
            posA[11] = new byte[]{3, 3};
            posA[12] = new byte[]{1, 7};
            posA[13] = new byte[]{3, 4};
            posA[14] = new byte[]{2, 14};
            posA[15] = new byte[]{3, 13};
            byte[] posA16 = new byte[2];
            posA16[1] = 8;
            posA[16] = posA16;
            byte[] posA17 = new byte[2];
            posA17[0] = 1;
            posA[17] = posA17;
            byte[] posA18 = new byte[2];
            posA18[1] = 3;
            posA[18] = posA18;
            posA[19] = new byte[]{1, 9};
            posA[20] = new byte[]{1, 10};
            byte[] posA21 = new byte[2];
            posA21[1] = 6;
            posA[21] = posA21;
            posA[22] = new byte[]{2, 2};
            posA[23] = new byte[]{3, 1};
            posA[24] = new byte[]{1, 5};
            posA[25] = new byte[]{1, 6};
            posA[26] = new byte[]{3, 2};
            posA[27] = new byte[]{2, 12};
            posA[28] = new byte[]{1, 15};
            posA[29] = new byte[]{3, 11};
            posA[30] = new byte[]{2, 7};
            posA[31] = new byte[]{3, 14};
            byte[] posA32 = new byte[2];
            posA32[1] = 1;
            posA[32] = posA32;
            posA[33] = new byte[]{1, 8};
            byte[] posA34 = new byte[2];
            posA34[1] = 4;
            posA[34] = posA34;
            byte[] posA35 = new byte[2];
            posA35[0] = 2;
            posA[35] = posA35;
            posA[36] = new byte[]{1, 3};
            byte[] posA37 = new byte[2];
            posA37[1] = 13;
            posA[37] = posA37;
            posA[38] = new byte[]{2, 9};
            posA[39] = new byte[]{2, 10};
            byte[] posA40 = new byte[2];
            posA40[1] = 14;
            posA[40] = posA40;
            posA[41] = new byte[]{1, 13};
            posA[42] = new byte[]{3, 9};
            posA[43] = new byte[]{2, 5};
            posA[44] = new byte[]{2, 6};
            posA[45] = new byte[]{3, 12};
            posA[46] = new byte[]{2, 15};
            posA[47] = new byte[]{3, 7};
            byte[] posA48 = new byte[2];
            posA48[1] = 2;
            posA[48] = posA48;
            posA[49] = new byte[]{1, 1};
            byte[] posA50 = new byte[2];
            posA50[1] = 11;
            posA[50] = posA50;
            posA[51] = new byte[]{2, 8};
            byte[] posA52 = new byte[2];
            posA52[1] = 12;
            posA[52] = posA52;
            posA[53] = new byte[]{1, 4};
            byte[] posA54 = new byte[2];
            posA54[0] = 3;
            posA[54] = posA54;
            posA[55] = new byte[]{2, 3};
            byte[] posA56 = new byte[2];
            posA56[1] = 7;
            posA[56] = posA56;
            posA[57] = new byte[]{2, 4};
            posA[58] = new byte[]{3, 10};
            posA[59] = new byte[]{1, 14};
            posA[60] = new byte[]{2, 13};
            posA[61] = new byte[]{3, 5};
            posA[62] = new byte[]{3, 6};
            posA[63] = new byte[]{3, 15};
            coeffPositions = posA;
            // Filled the same way as posA; entry 0 is also (0, 0).
            byte[][] altPos = new byte[64][];
            altPos[0] = new byte[2];
            altPos[1] = new byte[]{1, 1};
            altPos[2] = new byte[]{2, 8};
            altPos[3] = new byte[]{2, 9};
            altPos[4] = new byte[]{2, 10};
            altPos[5] = new byte[]{3, 2};
            altPos[6] = new byte[]{2, 12};
            altPos[7] = new byte[]{3, 5};
            byte[] altPos8 = new byte[2];
            altPos8[1] = 1;
            altPos[8] = altPos8;
            byte[] altPos9 = new byte[2];
            altPos9[1] = 3;
            altPos[9] = altPos9;
            byte[] altPos10 = new byte[2];
            altPos10[1] = 12;
            altPos[10] = altPos10;
            altPos[11] = new byte[]{1, 4};
            byte[] altPos12 = new byte[2];
            altPos12[1] = 14;
            altPos[12] = altPos12;
            altPos[13] = new byte[]{1, 13};
            altPos[14] = new byte[]{1, 15};
            altPos[15] = new byte[]{2, 7};
            byte[] altPos16 = new byte[2];
            altPos16[1] = 8;
            altPos[16] = altPos16;
            altPos[17] = new byte[]{1, 2};
            altPos[18] = new byte[]{2, 1};
            byte[] altPos19 = new byte[2];
            altPos19[0] = 3;
            altPos[19] = altPos19;
            altPos[20] = new byte[]{2, 3};
            altPos[21] = new byte[]{3, 9};
            altPos[22] = new byte[]{3, 4};
            altPos[23] = new byte[]{3, 6};
            byte[] altPos24 = new byte[2];
            altPos24[1] = 2;
            altPos[24] = altPos24;
            byte[] altPos25 = new byte[2];
            altPos25[1] = 4;
            altPos[25] = altPos25;
            byte[] altPos26 = new byte[2];
            altPos26[1] = 5;
            altPos[26] = altPos26;
            altPos[27] = new byte[]{1, 11};
            byte[] altPos28 = new byte[2];
            altPos28[1] = 7;
            altPos[28] = altPos28;
            altPos[29] = new byte[]{2, 5};
            altPos[30] = new byte[]{2, 6};
            altPos[31] = new byte[]{2, 15};
            byte[] altPos32 = new byte[2];
            altPos32[0] = 1;
            altPos[32] = altPos32;
            altPos[33] = new byte[]{1, 9};
            altPos[34] = new byte[]{1, 10};
            altPos[35] = new byte[]{3, 8};
            altPos[36] = new byte[]{2, 4};
            altPos[37] = new byte[]{3, 10};
            altPos[38] = new byte[]{3, 11};
            altPos[39] = new byte[]{3, 13};
            byte[] altPos40 = new byte[2];
            altPos40[1] = 9;
            altPos[40] = altPos40;
            byte[] altPos41 = new byte[2];
            altPos41[1] = 11;
            altPos[41] = altPos41;
            byte[] altPos42 = new byte[2];
            altPos42[1] = 6;
            altPos[42] = altPos42;
            altPos[43] = new byte[]{1, 12};
            byte[] altPos44 = new byte[2];
            altPos44[1] = 15;
            altPos[44] = altPos44;
            altPos[45] = new byte[]{1, 14};
            altPos[46] = new byte[]{2, 13};
            altPos[47] = new byte[]{3, 7};
            altPos[48] = new byte[]{1, 8};
            byte[] altPos49 = new byte[2];
            altPos49[0] = 2;
            altPos[49] = altPos49;
            altPos[50] = new byte[]{2, 2};
            altPos[51] = new byte[]{3, 1};
            altPos[52] = new byte[]{2, 11};
            altPos[53] = new byte[]{3, 3};
            altPos[54] = new byte[]{3, 12};
            altPos[55] = new byte[]{3, 14};
            byte[] altPos56 = new byte[2];
            altPos56[1] = 10;
            altPos[56] = altPos56;
            altPos[57] = new byte[]{1, 3};
            byte[] altPos58 = new byte[2];
            altPos58[1] = 13;
            altPos[58] = altPos58;
            altPos[59] = new byte[]{1, 5};
            altPos[60] = new byte[]{1, 6};
            altPos[61] = new byte[]{1, 7};
            altPos[62] = new byte[]{2, 14};
            altPos[63] = new byte[]{3, 15};
            altCoeffPositions = altPos;
        }

        // Parses the frame header; returns 1 on success, 0 on an invalid header.
        public final int decodeSliceHeader(DecoderState state) {
            HkBitReader reader = state.reader;
            // One-element holder. readUvlcCodeword fills it, and the branch that reads dimensions
            // reuses it for the filter selector.
            int[] value = new int[1];
            reader.readUvlcCodeword(value);
            // A nonzero second code rejects the header before any state field is written.
            if (reader.readUvlc() != 0) {
                return 0;
            }

            // pictureOrder is stored before the slice type is checked, so a header rejected later
            // can still have changed it.
            state.pictureOrder = reader.readUvlc();
            // Only a code of exactly 1 brings new dimensions, flags and filter. Otherwise width,
            // height, flags and loopFilter keep whatever an earlier header set, and the macroblock
            // code relies on them.
            if (reader.readUvlc() == 1) {
                // Sizes are coded in 16-pixel units, so a code of 22 gives width 352.
                // decodeMacroblock gets grid sizes back with >> 4, >> 3 and >> 2.
                state.width = reader.readUvlc() << 4;
                state.height = reader.readUvlc() << 4;
                state.flags = reader.readUvlc();

                // Selector 0 picks DeblockFilter. Any other value n picks LoopFilter with
                // filterMode n - 1; for example, 3 gives filterMode 2. filterMode is set before
                // the LoopFilter constructor receives state.
                value[0] = reader.readUvlc();
                if (value[0] == 0) {
                    state.loopFilter = new DeblockFilter(state);
                } else {
                    state.filterMode = value[0] - 1;
                    state.loopFilter = new LoopFilter(state);
                }
            }

            state.sliceType = reader.readUvlc();
            // Type 3 is folded into type 1 before validation, so after this step only 0, 1 and 2
            // pass.
            if(state.sliceType == 3) state.sliceType = 1;

            if (state.sliceType != 1 && state.sliceType != 0 && state.sliceType != 2) {
                return 0;
            }

            // field is reset on every header. It is read only when flags bit 32 is set, and any
            // nonzero code becomes 1.
            state.field = 0;
            if ((state.flags & 32) != 0) {
                state.field = reader.readUvlc() != 0 ? 1 : 0;
            }

            // Only non-field frames of type 0 or 2 update the reference value. delta changes only
            // on type 0 and is the divisor for type-1 blocks in decodeMacroblock.
            if (state.field == 0 && (state.sliceType == 2 || state.sliceType == 0)) {
                if (state.sliceType == 0) {
                    // anchorDistance is the pictureOrder gap since the previous anchor;
                    // anchorOrder 4 and pictureOrder 7 give 3.
                    state.anchorDistance = state.pictureOrder - state.anchorOrder;
                }
                state.anchorOrder = state.pictureOrder;
            }

            // The two codes here and the five after qp are read only to advance the reader, and
            // their values are dropped.
            reader.readUvlc();
            reader.readUvlc();
            // qp keeps the raw code value. decodeMacroblock compares it with 24 to choose the
            // double-scan coefficient paths.
            state.qp = reader.readUvlc();
            reader.readUvlc();
            reader.readUvlc();
            reader.readUvlc();
            reader.readUvlc();
            reader.readUvlc();

            return 1;
        }

        // Decodes one macroblock's type, context map and coefficients; returns -1 on a bitstream error.
        public final int decodeMacroblock(DecoderState state, short[][][] coeffs) {
            // block is the same object as state.macroblocks[state.mbIndex], so type and
            // codedBlocks written through it are what later reads of that entry see.
            MacroblockInfo block = state.macroblocks[state.mbIndex];
            HkBitReader reader = state.reader;
            // Both masks are cleared first. Returns taken before the mask is read therefore leave
            // codedMask and codedBlocks at 0.
            state.codedMask = 0;
            block.codedBlocks = 0;
            // Type-2 slices code every macroblock type directly and use no skip runs.
            if (state.sliceType == 2) {
                block.type = (short) reader.readUvlc();
            } else {
                // skipCount -1 means no run is pending, so a new run length is read. For example,
                // a run of 2 gives two calls with type 0 (2 to 1, then 1 to 0). A third call then
                // reads a coded type and leaves -1, so the call after it reads a fresh run.
                if (state.skipCount == -1) {
                    state.skipCount = reader.readUvlc();
                }
                if (state.skipCount == 0) {
                    block.type = (short) reader.readUvlc();
                    // On type-0 slices coded types are shifted up by one, so a coded 0 becomes 1
                    // and type 0 comes only from skipped blocks.
                    if (state.sliceType == 0) {
                        block.type++;
                    }
                    state.skipCount--;
                } else {
                    state.skipCount--;
                    block.type = (short) 0;
                }
            }
            // Validation is done by HkBitReader.checkMacroblockType. A failure aborts before any
            // motion or mode data is read.
            if (!HkBitReader.checkMacroblockType(state)) {
                return -1;
            }
            // Type 9 reads no motion data. Every other type either derives vectors (type 0) or
            // reads them through readVectorsUvlc.
            if (block.type != 9) {
                int col = state.mbCol;
                int row = state.mbRow;
                int cols = state.width >> 4;
                boolean ok;
                // A type-0 block in a type-1 slice derives both direct vectors from the stored
                // vector of the same macroblock position. In any other slice type it only sets
                // that block's reference index to 0.
                if (state.macroblocks[state.mbIndex].type == 0) {
                    if (state.sliceType == 1) {
                        int current = state.frameIndex;
                        // anchorDistance is the divisor in the four scalings below and must be
                        // nonzero whenever a type-0 block appears in a type-1 slice.
                        int delta = state.anchorDistance;
                        // Shifts bind more loosely than + in Java, so this is (row * cols + col)
                        // << 1: two shorts per macroblock, horizontal then vertical. With 22
                        // columns, row 1 and col 3 give idx 50 and 51.
                        int idx = row * (state.width >> 4) + col << 1;
                        // Integer division truncates toward zero, e.g. frameIndex 2, delta 3,
                        // scale 9 -> directMvL0 6 and directMvL1 (2 - 3) * 9 / 3 = -3.
                        state.directMvL0[idx] = (short) (current * state.refs.motionVectors[idx] / delta);
                        state.directMvL0[idx + 1] = (short) (current * state.refs.motionVectors[idx + 1] / delta);
                        state.directMvL1[idx] = (short) ((current - delta) * state.refs.motionVectors[idx] / delta);
                        state.directMvL1[idx + 1] = (short) ((current - delta) * state.refs.motionVectors[idx + 1] / delta);
                        short[] target;
                        int idx3;
                        short last;
                        // With flags bits 0 and 1 both clear, each component is made even by
                        // truncating division and then doubling: 5 becomes 4, and -3 becomes -2
                        // because -3 / 2 = -1. No edge bounds apply on this branch.
                        if ((state.flags & 3) == 0) {
                            state.directMvL0[idx] = (short) (state.directMvL0[idx] / 2 << 1);
                            state.directMvL0[idx + 1] = (short) (state.directMvL0[idx + 1] / 2 << 1);
                            state.directMvL1[idx] = (short) (state.directMvL1[idx] / 2 << 1);
                            target = state.directMvL1;
                            idx3 = idx + 1;
                            last = (short) (state.directMvL1[idx + 1] / 2 << 1);
                            target[idx3] = last;
                        } else {
                            int shift;
                            // shift is 3 when flags bit 0 is set and 2 otherwise. Shift binds more
                            // loosely than minus, so lowAdj = (shift - 17) << 2 and highAdj = (16
                            // - shift) << 2. Shift 2 gives -60 and 56; shift 3 gives -56 and 52.
                            short lowAdj = (short) ((shift = (state.flags & 1) != 0 ? 3 : 2) - 16 - 1 << 2);
                            short highAdj = (short) (16 - shift << 2);
                            // Only blocks on the frame border are passed through the helpers. The
                            // left and right columns affect the horizontal components at idx, and
                            // the top and bottom rows affect the vertical ones at idx + 1.
                            // Interior blocks keep the scaled values.
                            if (state.posX == 0) {
                                state.directMvL0[idx] = PredictionUtil.atLeast(lowAdj, state.directMvL0[idx]);
                                state.directMvL1[idx] = PredictionUtil.atLeast(lowAdj, state.directMvL1[idx]);
                            }
                            if (state.posX == state.width - 16) {
                                state.directMvL0[idx] = PredictionUtil.atMost(highAdj, state.directMvL0[idx]);
                                state.directMvL1[idx] = PredictionUtil.atMost(highAdj, state.directMvL1[idx]);
                            }
                            if (state.posY == 0) {
                                state.directMvL0[idx + 1] = PredictionUtil.atLeast(lowAdj, state.directMvL0[idx + 1]);
                                state.directMvL1[idx + 1] = PredictionUtil.atLeast(lowAdj, state.directMvL1[idx + 1]);
                            }
                            if (state.posY == state.height - 16) {
                                state.directMvL0[idx + 1] = PredictionUtil.atMost(highAdj, state.directMvL0[idx + 1]);
                                target = state.directMvL1;
                                idx3 = idx + 1;
                                last = PredictionUtil.atMost(highAdj, state.directMvL1[idx + 1]);
                                target[idx3] = last;
                            }
                        }
                    } else {
                        // This index is row * cols + col without the doubling, so refIndices holds
                        // one entry per macroblock, not two.
                        state.refs.refIndices[col + row * cols] = 0;
                    }
                    ok = true;
                } else if (HkBitReader.readVectorsUvlc(state) == 0) {
                    ok = false;
                } else {
                    ok = true;
                }
                if (!ok) {
                    return -1;
                }
            }
            // Fill the prediction context map from neighbouring entries.
            if ((state.flags & 8) != 0) {
                // With flags bit 8 set, intraModes holds one entry per 8x8 area with row stride
                // width >> 3. Each macroblock owns a 2x2 patch whose top-left entry is (bx, by).
                int bx = state.posX >> 3;
                int by = state.posY >> 3;
                int stride = state.width >> 3;
                int idx;
                // The labelled block sets idx to 0 on an out-of-range symbol and to 1 otherwise,
                // so idx here is only a success flag.
                fill8: {
                    if (state.macroblocks[state.mbIndex].type == 9) {
                        int pos = by * stride + bx;
                        int k = 0;
                        // Each of the two symbols fills one row of the patch. Entry pos takes its
                        // context from its top and left neighbours; entry pos + 1 takes it from
                        // the entry above it and from the value just written at pos.
                        while (k < 2) {
                            int symbol;
                            if ((symbol = reader.readUvlc()) > 35) {
                                idx = 0;
                                break fill8;
                            }
                            int row2 = by + k % 2;
                            // A missing neighbour at the left or top frame edge becomes -1, which
                            // the +1 turns into index 0 of neighborModes. topRight reads pos -
                            // stride + 1, the entry directly above pos + 1.
                            byte left = bx > 0 ? state.intraModes[pos - 1] : -1;
                            byte top = row2 > 0 ? state.intraModes[pos - stride] : -1;
                            byte ctxA = state.intraModes[pos] = neighborModes[top + 1][left + 1][symbolPairs[symbol][0]];
                            byte topRight = row2 > 0 ? state.intraModes[pos - stride + 1] : -1;
                            state.intraModes[pos + 1] = neighborModes[topRight + 1][ctxA + 1][symbolPairs[symbol][1]];
                            k++;
                            pos += stride;
                        }
                    } else {
                        // Non-type-9 blocks set all four patch entries to 0, so later neighbours
                        // see mode 0 rather than -1.
                        int pos = by * stride + bx;
                        state.intraModes[pos] = 0;
                        state.intraModes[pos + 1] = 0;
                        state.intraModes[pos + stride] = 0;
                        state.intraModes[pos + stride + 1] = 0;
                    }
                    idx = 1;
                }
                if (idx == 0) {
                    return -1;
                }
            } else {
                // Without flag 8 the map has one entry per 4x4 area, with stride width >> 2, and
                // each macroblock owns a 4x4 patch. Type 9 reads eight symbols, and each symbol
                // fills two horizontally adjacent entries.
                int bx = state.posX >> 2;
                int by = state.posY >> 2;
                int stride = state.width >> 2;
                int idx;
                fill4: {
                    if (block.type == 9) {
                        for (int pos = 0; pos < 8; pos++) {
                            int symbol;
                            if ((symbol = reader.readUvlc()) > 35) {
                                idx = 0;
                                break fill4;
                            }
                            // The symbols visit the four 2x2 quarters of the patch in raster
                            // order, top row then bottom row inside each. For pos 0..7 the offsets
                            // (cx - bx, row - by) are (0,0), (0,1), (2,0), (2,1), (0,2), (0,3),
                            // (2,2), (2,3).
                            int cx = bx + 2 * (pos % 4 / 2);
                            int row;
                            int cell = (row = by + 2 * (pos / 4) + pos % 2) * stride + cx;
                            // Same neighbour rule as the 8x8 path. Each pair is written before the
                            // pairs to its right or below are decoded, so those later symbols use
                            // the entries just written as context.
                            byte left = cx > 0 ? state.intraModes[cell - 1] : -1;
                            byte top = row > 0 ? state.intraModes[cell - stride] : -1;
                            byte ctxA = state.intraModes[cell] = neighborModes[top + 1][left + 1][symbolPairs[symbol][0]];
                            byte topRight = row > 0 ? state.intraModes[cell - stride + 1] : -1;
                            state.intraModes[cell + 1] = neighborModes[topRight + 1][ctxA + 1][symbolPairs[symbol][1]];
                        }
                    } else {
                        // Sixteen zero writes cover the whole 4x4 patch of this macroblock.
                        int pos = by * stride + bx;
                        state.intraModes[pos] = 0;
                        state.intraModes[pos + 1] = 0;
                        state.intraModes[pos + 2] = 0;
                        state.intraModes[pos + 3] = 0;
                        int row1 = pos + stride;
                        state.intraModes[row1] = 0;
                        state.intraModes[row1 + 1] = 0;
                        state.intraModes[row1 + 2] = 0;
                        state.intraModes[row1 + 3] = 0;
                        int row2 = row1 + stride;
                        state.intraModes[row2] = 0;
                        state.intraModes[row2 + 1] = 0;
                        state.intraModes[row2 + 2] = 0;
                        state.intraModes[row2 + 3] = 0;
                        int row3 = row2 + stride;
                        state.intraModes[row3] = 0;
                        state.intraModes[row3 + 1] = 0;
                        state.intraModes[row3 + 2] = 0;
                        state.intraModes[row3 + 3] = 0;
                    }
                    idx = 1;
                }
                if (idx == 0) {
                    return -1;
                }
            }
            // The coefficient path runs when Tables.isBDirect fails or the skip run is used up;
            // otherwise the call returns 1 at the end without reading more.
            if (!Tables.isBDirect(state, block) || state.skipCount < 0) {
                // When isPSkip holds, the call ends with 0 before the mask is read, so codedMask
                // stays 0.
                if (Tables.isPSkip(state, block)) {
                    return 0;
                }
                // The argument is 1 for blocks that Tables.isIntra rejects and 0 for intra blocks.
                // A result of -1 from the reader marks an invalid mask.
                state.codedMask = reader.readCbpUvlc(!Tables.isIntra(block) ? 1 : 0);
                // A zero mask returns before coeffs is cleared, so coeffs still holds earlier data
                // and is meaningful only when codedMask is nonzero.
                if (state.codedMask == 0) {
                    return 1;
                }
                if (state.codedMask == -1) {
                    return -1;
                }
                // Coefficient data starts on the position skipQpDelta() sets, so this must come after
                // the mask read and before any level read.
                reader.skipQpDelta();
                // All six blocks of four 16-short rows are cleared before any level is stored,
                // because the loops below write only the positions they decode. coeffs must be at
                // least 6 x 4 x 16.
                for (int i = 0; i < 6; i++) {
                    for (int j = 0; j < 4; j++) {
                        System.arraycopy(PredictionUtil.zeroCoefficients, 0, coeffs[i][j], 0, 16);
                    }
                }
                // dcVal serves both chroma loops below; each read overwrites its run and level.
                RunLevelPair dcVal = new RunLevelPair();
                int codedMask;
                // Low four bits of the mask select the luma blocks that carry coefficients.
                if (((codedMask = state.codedMask) & 0xf) != 0) {
                    // Flags bit 8 switches luma to four 8x8 blocks, one per mask bit, each stored
                    // in coeffs[blk] as four rows of 16 through the position tables. Without it,
                    // each mask bit covers a 2x2 group of 4x4 blocks.
                    if ((state.flags & 8) != 0) {
                        int mask = state.codedMask;
                        RunLevelPair acVal = new RunLevelPair();
                        int result = 0;
                        // bit walks mask bits 1, 2, 4 and 8 in step with blk 0..3. The row and col
                        // loops only count the four 8x8 blocks.
                        int bit = 1;
                        // Type-9 blocks with qp below 24 read each sub as two segments of up to 8
                        // levels through altCoeffPositions. This path never sets bits in result,
                        // so codedBlocks stays 0.
                        if (block.type == 9 && state.qp < 24) {
                            int blk = 0;
                            for (int row = 0; row < 4; row += 2) {
                                int col = 0;
                                while (col < 4) {
                                    if ((mask & bit) != 0) {
                                        // Each mask bit holds four subs, and sub moves the table
                                        // index by 16; for example, sub 2 with pos 5 reads
                                        // altCoeffPositions[37].
                                        for (int sub = 0; sub < 4; sub++) {
                                            int pos = -1;
                                            reader.readDoubleScanPair(acVal);
                                            // A zero level ends the segment. pos wraps with & 7,
                                            // so the first segment stays in 0..7; runs 0 and then
                                            // 2 place levels at 0 and 3.
                                            for (int k = 0; k < 8 && acVal.level != 0; k++) {
                                                pos = pos + acVal.run + 1 & 7;
                                                int idx = (sub << 4) + pos;
                                                coeffs[blk][altCoeffPositions[idx][0]][altCoeffPositions[idx][1]] = (short) acVal.level;
                                                reader.readDoubleScanPair(acVal);
                                            }
                                            // The second segment starts after position 7 and wraps
                                            // with & 0xf. Runs 0 and then 1 place levels at 8 and
                                            // 10, read from altCoeffPositions at (sub << 4) + 8
                                            // and (sub << 4) + 10.
                                            int k = 7;
                                            reader.readDoubleScanPair(acVal);
                                            for (int idx = 0; idx < 8 && acVal.level != 0; idx++) {
                                                k = k + acVal.run + 1 & 0xf;
                                                int idx2 = (sub << 4) + k;
                                                coeffs[blk][altCoeffPositions[idx2][0]][altCoeffPositions[idx2][1]] = (short) acVal.level;
                                                reader.readDoubleScanPair(acVal);
                                            }
                                        }
                                    }
                                    bit <<= 1;
                                    col += 2;
                                    blk++;
                                }
                            }
                        } else {
                            int blk = 0;
                            for (int row = 0; row < 4; row += 2) {
                                int col = 0;
                                while (col < 4) {
                                    if ((mask & bit) != 0) {
                                        // Up to 16 levels per sub. pos wraps with & 0xf, so each
                                        // sub addresses its own 16-entry slice of coeffPositions.
                                        for (int sub = 0; sub < 4; sub++) {
                                            int pos = -1;
                                            reader.readSingleScanPair(acVal);
                                            for (int k = 0; k < 16 && acVal.level != 0; k++) {
                                                pos = pos + acVal.run + 1 & 0xf;
                                                int idx = (sub << 4) + pos;
                                                coeffs[blk][coeffPositions[idx][0]][coeffPositions[idx][1]] = (short) acVal.level;
                                                reader.readSingleScanPair(acVal);
                                            }
                                        }
                                        // Shift binds more loosely than minus, so 51 (binary
                                        // 110011) moves left by 4 * blk - 2 * (blk % 2), which is
                                        // 0, 2, 8 and 10 for blk 0..3. For blk 1 this sets bits 2,
                                        // 3, 6 and 7, the 2x2 group of 4x4 blocks it covers in the
                                        // row-major 16-bit map, even if every level read was zero.
                                        result |= 51 << (blk << 2) - 2 * (blk % 2);
                                    }
                                    bit <<= 1;
                                    col += 2;
                                    blk++;
                                }
                            }
                        }
                        // result uses bits 0..15 at most. When bit 15 is set the short value is
                        // negative, so the map is read by testing bits.
                        block.codedBlocks = (short) result;
                    } else {
                        int mask = state.codedMask;
                        RunLevelPair acVal = new RunLevelPair();
                        int result = 0;
                        int bit = 1;
                        // Here coeffs[r][c] is a 4x4 grid of 4x4 blocks, r and c each 0..3, and
                        // each mask bit covers a 2x2 group of them.
                        if (block.type == 9 && state.qp < 24) {
                            // bit advances once per 2x2 group. Bits 1, 2, 4 and 8 cover the groups
                            // whose top-left (row, col) is (0,0), (0,2), (2,0) and (2,2).
                            for (int row = 0; row < 4; row += 2) {
                                for (int col = 0; col < 4; col += 2) {
                                    if ((mask & bit) != 0) {
                                        for (int r = row; r < row + 2; r++) {
                                            for (int c = col; c < col + 2; c++) {
                                                // Two segments per 4x4 block, starting after
                                                // positions -1 and 7, each up to 8 levels, mapped
                                                // through Tables.doubleScanOrder.
                                                for (int k = 0; k < 16; k += 8) {
                                                    int pos = k - 1;
                                                    reader.readDoubleScanPair(acVal);
                                                    int n;
                                                    for (n = 0; n < 8 && acVal.level != 0; n++) {
                                                        pos = pos + acVal.run + 1 & 0xf;
                                                        coeffs[r][c][Tables.doubleScanOrder[pos]] = (short) acVal.level;
                                                        reader.readDoubleScanPair(acVal);
                                                    }
                                                    // A 4x4 block is flagged only when at least one
                                                    // level landed in it. The bit is the row-major index
                                                    // (r << 2) + c, so r 1 and c 2 set bit 6.
                                                    if (n > 0) {
                                                        result |= 1 << (r << 2) + c;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    bit <<= 1;
                                }
                            }
                        } else {
                            // Same group and bit order as the double-scan path, but each 4x4 block
                            // gets one run of up to 16 levels mapped through zigzagOrder.
                            for (int row = 0; row < 4; row += 2) {
                                for (int col = 0; col < 4; col += 2) {
                                    if ((mask & bit) != 0) {
                                        for (int r = row; r < row + 2; r++) {
                                            for (int c = col; c < col + 2; c++) {
                                                int pos = -1;
                                                reader.readSingleScanPair(acVal);
                                                int n;
                                                for (n = 0; n < 16 && acVal.level != 0; n++) {
                                                    // For example, runs 0, 0 and 1 give pos 0, 1 and 3,
                                                    // which store at slots 0, 4 and 2.
                                                    pos = pos + acVal.run + 1 & 0xf;
                                                    coeffs[r][c][Profile20SliceDecoder.zigzagOrder[pos]] = (short) acVal.level;
                                                    reader.readSingleScanPair(acVal);
                                                }
                                                if (n > 0) {
                                                    result |= 1 << (r << 2) + c;
                                                }
                                            }
                                        }
                                    }
                                    bit <<= 1;
                                }
                            }
                        }
                        block.codedBlocks = (short) result;
                    }
                }
                // Mask values above 15 carry chroma DC: one run of at most five levels for each
                // plane col, written to element 0 of the rows of coeffs[4 + col]. pos wraps with &
                // 3, so runs 0 and then 1 fill rows 0 and 2.
                if (codedMask > 15) {
                    for (int col = 0; col < 2; col++) {
                        int pos = -1;
                        for (int k = 0; k < 5; k++) {
                            reader.readChromaDcPair(dcVal);
                            if (dcVal.level == 0) {
                                break;
                            }
                            pos = pos + dcVal.run + 1 & 3;
                            coeffs[col + 4][pos][0] = (short) dcVal.level;
                        }
                    }
                }
                // Mask values above 31 also carry chroma AC for each of the four rows of both
                // planes. pos starts at 0, not -1, so the first level lands at scan position run +
                // 1, and at most 15 levels are stored per row.
                if (codedMask > 31) {
                    for (int col = 0; col < 2; col++) {
                        for (int row = 0; row < 4; row++) {
                            int pos = 0;
                            reader.readSingleScanPair(dcVal);
                            int n = 0;
                            while (dcVal.level != 0 && n < 15) {
                                n++;
                                pos = pos + dcVal.run + 1 & 0xf;
                                coeffs[col + 4][row][Profile20SliceDecoder.zigzagOrder[pos]] = (short) dcVal.level;
                                reader.readSingleScanPair(dcVal);
                            }
                        }
                    }
                    return 1;
                }
                return 1;
            }
            // Reached when isBDirect holds and skipCount is 0 or more. No mask has been read, so
            // codedMask is still 0.
            return 1;
        }
    }
