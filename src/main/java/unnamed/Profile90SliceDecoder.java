/*
 * Decodes a slice header and then, one call at a time, the macroblocks of that slice from a bit
 * stream with variable-length codes, writing results into a shared DecoderState. decodeSliceHeader
 * must run first for each slice: it sets the slice type, field flag, picture order, anchor
 * distance, temporal scale and qp that decodeMacroblock reads later. decodeMacroblock reads the
 * macroblock type and skip run, then derives or reads motion data and decodes 4x4 intra modes. It
 * then reads the coded block pattern and the residual, using readCoefficientSet, an inline chroma
 * DC path, readLevelSigns and readTableRun. These steps share the HkBitReader's left-aligned
 * 32-bit bitBuffer, bitCount and bytePos: bits are taken from the top and bytes from byteAt are
 * shifted in below them, while coeffCounts and coeffCountsAbove pass nonzero-coefficient counts
 * between neighbouring blocks to choose code tables.
 */
package unnamed;

/**
 * The class keeps no instance fields, only static tables; decoding state lives in the DecoderState
 * and HkBitReader passed to its methods.
 */
public final class Profile90SliceDecoder extends SliceDecoder {
    // Variable-length code tables; each row is {code length, trailing ones, total coefficients}.
    // They are the coeff_token codes by nC range (Nc0: 0 and 1, Nc2: 2 and 3, Nc4: 4 to 7, Nc8: 8
    // and up, ChromaDc: chroma DC), each range split by the window of leading bits that selects it.
    private static byte[][] coeffTokenChromaDcCodes1 = {{6, 0, 2}, {6, 3, 3}, {6, 1, 2}, {6, 0, 1}};
    /**
     * Consulted when the top byte of the bit buffer is below 16 and indexed by that byte directly;
     * a 7-bit code fills two neighbouring slots, so either value of its eighth bit finds the same
     * row.
     */
    private static byte[][] coeffTokenChromaDcCodes2 = {{7, 3, 4}, {7, 3, 4}, {8, 2, 4}, {8, 1, 4}, {7, 2, 3}, {7, 2, 3}, {7, 1, 3}, {7, 1, 3}, {6, 0, 4}, {6, 0, 4}, {6, 0, 4}, {6, 0, 4}, {6, 0, 3}, {6, 0, 3}, {6, 0, 3}, {6, 0, 3}};
    /**
     * Indexed by the top 6 bits, every code being 6 bits long. The two -1 rows are not codes:
     * their total of -1 fails the range check in readCoefficientSet, which then reports failure.
     */
    private static byte[][] coeffTokenNc8Codes = {{6, 0, 1}, {6, 1, 1}, {-1, -1, -1}, {6, 0, 0}, {6, 0, 2}, {6, 1, 2}, {6, 2, 2}, {-1, -1, -1}, {6, 0, 3}, {6, 1, 3}, {6, 2, 3}, {6, 3, 3}, {6, 0, 4}, {6, 1, 4}, {6, 2, 4}, {6, 3, 4}, {6, 0, 5}, {6, 1, 5}, {6, 2, 5}, {6, 3, 5}, {6, 0, 6}, {6, 1, 6}, {6, 2, 6}, {6, 3, 6}, {6, 0, 7}, {6, 1, 7}, {6, 2, 7}, {6, 3, 7}, {6, 0, 8}, {6, 1, 8}, {6, 2, 8}, {6, 3, 8}, {6, 0, 9}, {6, 1, 9}, {6, 2, 9}, {6, 3, 9}, {6, 0, 10}, {6, 1, 10}, {6, 2, 10}, {6, 3, 10}, {6, 0, 11}, {6, 1, 11}, {6, 2, 11}, {6, 3, 11}, {6, 0, 12}, {6, 1, 12}, {6, 2, 12}, {6, 3, 12}, {6, 0, 13}, {6, 1, 13}, {6, 2, 13}, {6, 3, 13}, {6, 0, 14}, {6, 1, 14}, {6, 2, 14}, {6, 3, 14}, {6, 0, 15}, {6, 1, 15}, {6, 2, 15}, {6, 3, 15}, {6, 0, 16}, {6, 1, 16}, {6, 2, 16}, {6, 3, 16}};
    private static byte[][] coeffTokenNc4Codes1 = {{4, 3, 7}, {4, 3, 6}, {4, 3, 5}, {4, 3, 4}, {4, 3, 3}, {4, 2, 2}, {4, 1, 1}, {4, 0, 0}};
    private static byte[][] coeffTokenNc4Codes2 = {{5, 1, 5}, {5, 2, 5}, {5, 1, 4}, {5, 2, 4}, {5, 1, 3}, {5, 3, 8}, {5, 2, 3}, {5, 1, 2}};
    private static byte[][] coeffTokenNc4Codes3 = {{6, 0, 3}, {6, 2, 7}, {6, 1, 7}, {6, 0, 2}, {6, 3, 9}, {6, 2, 6}, {6, 1, 6}, {6, 0, 1}};
    private static byte[][] coeffTokenNc4Codes4 = {{7, 0, 7}, {7, 0, 6}, {7, 2, 9}, {7, 0, 5}, {7, 3, 10}, {7, 2, 8}, {7, 1, 8}, {7, 0, 4}};
    private static byte[][] coeffTokenNc4Codes5 = {{8, 3, 12}, {8, 2, 11}, {8, 1, 10}, {8, 0, 9}, {8, 3, 11}, {8, 2, 10}, {8, 1, 9}, {8, 0, 8}};
    private static byte[][] coeffTokenNc4Codes6 = {{9, 0, 12}, {9, 2, 13}, {9, 1, 12}, {9, 0, 11}, {9, 3, 13}, {9, 2, 12}, {9, 1, 11}, {9, 0, 10}};
    /**
     * Indexed directly by a 10-bit window below 16. Row 0 is the all-zero window and holds -1,
     * which fails the total check; the last two rows hold one 9-bit code twice, so the unread
     * tenth bit does not matter.
     */
    private static byte[][] coeffTokenNc4Codes7 = {{-1, -1, -1}, {10, 0, 16}, {10, 3, 16}, {10, 2, 16}, {10, 1, 16}, {10, 0, 15}, {10, 3, 15}, {10, 2, 15}, {10, 1, 15}, {10, 0, 14}, {10, 3, 14}, {10, 2, 14}, {10, 1, 14}, {10, 0, 13}, {9, 1, 13}, {9, 1, 13}};
    /**
     * The Nc2 tables serve nn of 2 or 3 and are indexed from a 14-bit window; this one covers
     * windows of 4096 or more, where (window >> 10) - 4 maps top nibbles 0100 to 1111 onto rows 0
     * to 11, shorter codes being repeated.
     */
    private static byte[][] coeffTokenNc2Codes1 = {{4, 3, 4}, {4, 3, 3}, {3, 2, 2}, {3, 2, 2}, {2, 1, 1}, {2, 1, 1}, {2, 1, 1}, {2, 1, 1}, {2, 0, 0}, {2, 0, 0}, {2, 0, 0}, {2, 0, 0}};
    private static byte[][] coeffTokenNc2Codes2 = {{6, 3, 7}, {6, 2, 4}, {6, 1, 4}, {6, 0, 2}, {6, 3, 6}, {6, 2, 3}, {6, 1, 3}, {6, 0, 1}, {5, 3, 5}, {5, 3, 5}, {5, 1, 2}, {5, 1, 2}};
    private static byte[][] coeffTokenNc2Codes3 = {{9, 3, 9}, {9, 2, 7}, {9, 1, 7}, {9, 0, 6}, {8, 0, 5}, {8, 0, 5}, {8, 2, 6}, {8, 2, 6}, {8, 1, 6}, {8, 1, 6}, {8, 0, 4}, {8, 0, 4}, {7, 3, 8}, {7, 3, 8}, {7, 3, 8}, {7, 3, 8}, {7, 2, 5}, {7, 2, 5}, {7, 2, 5}, {7, 2, 5}, {7, 1, 5}, {7, 1, 5}, {7, 1, 5}, {7, 1, 5}, {7, 0, 3}, {7, 0, 3}, {7, 0, 3}, {7, 0, 3}};
    private static byte[][] coeffTokenNc2Codes4 = {{11, 3, 11}, {11, 2, 9}, {11, 1, 9}, {11, 0, 8}, {11, 3, 10}, {11, 2, 8}, {11, 1, 8}, {11, 0, 7}};
    private static byte[][] coeffTokenNc2Codes5 = {{12, 0, 11}, {12, 2, 11}, {12, 1, 11}, {12, 0, 10}, {12, 3, 12}, {12, 2, 10}, {12, 1, 10}, {12, 0, 9}};
    private static byte[][] coeffTokenNc2Codes6 = {{13, 3, 14}, {13, 2, 13}, {13, 1, 13}, {13, 0, 13}, {13, 3, 13}, {13, 2, 12}, {13, 1, 12}, {13, 0, 12}};
    private static byte[][] coeffTokenNc2Codes7 = {{-1, -1, -1}, {-1, -1, -1}, {13, 3, 15}, {13, 3, 15}, {14, 3, 16}, {14, 2, 16}, {14, 1, 16}, {14, 0, 16}, {14, 1, 15}, {14, 0, 15}, {14, 2, 15}, {14, 1, 14}, {13, 2, 14}, {13, 2, 14}, {13, 0, 14}, {13, 0, 14}};
    /**
     * Indexed directly by the 16-bit window when it is below 64, that is when its first ten bits
     * are zero; rows 0 and 1 hold -1, which readCoefficientSet masks to 255 and then rejects as
     * larger than size.
     */
    private static byte[][] coeffTokenNc0Codes6 = {{-1, -1, -1}, {-1, -1, -1}, {15, 1, 13}, {15, 1, 13}, {16, 0, 16}, {16, 2, 16}, {16, 1, 16}, {16, 0, 15}, {16, 3, 16}, {16, 2, 15}, {16, 1, 15}, {16, 0, 14}, {16, 3, 15}, {16, 2, 14}, {16, 1, 14}, {16, 0, 13}, {15, 3, 14}, {15, 3, 14}, {15, 2, 13}, {15, 2, 13}, {15, 1, 12}, {15, 1, 12}, {15, 0, 12}, {15, 0, 12}, {15, 3, 13}, {15, 3, 13}, {15, 2, 12}, {15, 2, 12}, {15, 1, 11}, {15, 1, 11}, {15, 0, 11}, {15, 0, 11}, {14, 3, 12}, {14, 3, 12}, {14, 3, 12}, {14, 3, 12}, {14, 2, 11}, {14, 2, 11}, {14, 2, 11}, {14, 2, 11}, {14, 1, 10}, {14, 1, 10}, {14, 1, 10}, {14, 1, 10}, {14, 0, 10}, {14, 0, 10}, {14, 0, 10}, {14, 0, 10}, {14, 3, 11}, {14, 3, 11}, {14, 3, 11}, {14, 3, 11}, {14, 2, 10}, {14, 2, 10}, {14, 2, 10}, {14, 2, 10}, {14, 1, 9}, {14, 1, 9}, {14, 1, 9}, {14, 1, 9}, {14, 0, 9}, {14, 0, 9}, {14, 0, 9}, {14, 0, 9}};
    private static byte[][] coeffTokenNc0Codes5 = {{13, 0, 8}, {13, 2, 9}, {13, 1, 8}, {13, 0, 7}, {13, 3, 10}, {13, 2, 8}, {13, 1, 7}, {13, 0, 6}};
    private static byte[][] coeffTokenNc0Codes4 = {{11, 3, 9}, {11, 2, 7}, {11, 1, 6}, {11, 0, 5}, {10, 3, 8}, {10, 3, 8}, {10, 2, 6}, {10, 2, 6}, {10, 1, 5}, {10, 1, 5}, {10, 0, 4}, {10, 0, 4}, {9, 3, 7}, {9, 3, 7}, {9, 3, 7}, {9, 3, 7}, {9, 2, 5}, {9, 2, 5}, {9, 2, 5}, {9, 2, 5}, {9, 1, 4}, {9, 1, 4}, {9, 1, 4}, {9, 1, 4}, {9, 0, 3}, {9, 0, 3}, {9, 0, 3}, {9, 0, 3}};
    private static byte[][] coeffTokenNc0Codes3 = {{8, 3, 6}, {8, 2, 4}, {8, 1, 3}, {8, 0, 2}, {7, 3, 5}, {7, 3, 5}, {7, 2, 3}, {7, 2, 3}, {6, 3, 4}, {6, 3, 4}, {6, 3, 4}, {6, 3, 4}};
    private static byte[][] coeffTokenNc0Codes2 = {{6, 1, 2}, {6, 0, 1}, {5, 3, 3}, {5, 3, 3}};
    /**
     * Indexed by the top 3 bits of the window, 1 to 7, so row 0 is never reached: 1xx gives the
     * 1-bit code for no coefficients, 01x the 2-bit code for one trailing one, 001 the 3-bit code
     * for two.
     */
    private static byte[][] coeffTokenNc0Codes1 = {{-1, -1, -1}, {3, 2, 2}, {2, 1, 1}, {2, 1, 1}, {1, 0, 0}, {1, 0, 0}, {1, 0, 0}, {1, 0, 0}};
    // Leading-zero counts for the level prefix, indexed by successive 4-bit windows.
    private static byte[] escapeLenTable0 = {-1, 3, 2, 2, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Used when the first 1 of the window lies in its second nibble: that nibble is the index and
     * the value is 4 plus the zeros before the 1, e.g. nibble 0010 gives 6.
     */
    private static byte[] escapeLenTable1 = {-1, 7, 6, 6, 5, 5, 5, 5, 4, 4, 4, 4, 4, 4, 4, 4};
    private static byte[] escapeLenTable2 = {-1, 11, 10, 10, 9, 9, 9, 9, 8, 8, 8, 8, 8, 8, 8, 8};
    /**
     * Used when the first 12 bits are zero; index 0 would mean at least 16 zeros and holds -1.
     */
    private static byte[] escapeLenTable3 = {-1, 15, 14, 14, 13, 13, 13, 13, 12, 12, 12, 12, 12, 12, 12, 12};
    // Each entry is {run, code length}, indexed by zeros left and the next 3 bits.
    private static byte[][][] runTables = {{{1, 1}, {1, 1}, {1, 1}, {1, 1}, {0, 1}, {0, 1}, {0, 1}, {0, 1}}, {{2, 2}, {2, 2}, {1, 2}, {1, 2}, {0, 1}, {0, 1}, {0, 1}, {0, 1}}, {{3, 2}, {3, 2}, {2, 2}, {2, 2}, {1, 2}, {1, 2}, {0, 2}, {0, 2}}, {{4, 3}, {3, 3}, {2, 2}, {2, 2}, {1, 2}, {1, 2}, {0, 2}, {0, 2}}, {{5, 3}, {4, 3}, {3, 3}, {2, 3}, {1, 2}, {1, 2}, {0, 2}, {0, 2}}, {{1, 3}, {2, 3}, {4, 3}, {3, 3}, {6, 3}, {5, 3}, {0, 2}, {0, 2}}, {{-1, -1}, {6, 3}, {5, 3}, {4, 3}, {3, 3}, {2, 3}, {1, 3}, {0, 3}}};
    /**
     * When more than 6 zeros remain and the top 3 bits are 000, the next 4 bits index this table;
     * the value is the run, 7 for 1xxx up to 10 for 0001, and readTableRun derives the code length
     * as run - 3.
     */
    private static byte[] escapeLenHigh = {-1, 10, 9, 9, 8, 8, 8, 8, 7, 7, 7, 7, 7, 7, 7, 7};
    /**
     * Used when those 4 bits are zero as well: bits 7 to 10 of the buffer index it, giving runs 11
     * to 14 with code lengths 8 to 11.
     */
    private static byte[] escapeLenLow = {-1, 14, 13, 13, 12, 12, 12, 12, 11, 11, 11, 11, 11, 11, 11, 11};
    // Each entry is {total zeros, code length} for chroma DC blocks, indexed by total coefficients and the next 3 bits.
    private static byte[][][] chromaTotalZerosTables = {{{3, 3}, {2, 3}, {1, 2}, {1, 2}, {0, 1}, {0, 1}, {0, 1}, {0, 1}}, {{2, 2}, {2, 2}, {1, 2}, {1, 2}, {0, 1}, {0, 1}, {0, 1}, {0, 1}}, {{1, 1}, {1, 1}, {1, 1}, {1, 1}, {0, 1}, {0, 1}, {0, 1}, {0, 1}}};

    /**
     * Reads the header fields this decoder keeps and discards the rest bit by bit. Returns 0,
     * leaving the reader just after the slice type, when the folded type is not 0, 1 or 2;
     * otherwise returns 1 after reading qp. The reads must stay in this order because several
     * optional fields depend on the type, field and keyframe values read before them.
     */
    public final int decodeSliceHeader(final DecoderState state) {
        final HkBitReader reader = state.reader;
        // The previous slice's type is kept to decide chromaFieldOffset below.
        final int oldType = state.sliceType;
        // One bit ahead of the slice type is read and discarded.
        reader.readBit();
        state.sliceType = reader.readUe();
        // Types 5 to 9 fold onto 0 to 4, e.g. 7 becomes 2; larger values stay above 4 and are
        // rejected next.
        if (state.sliceType > 4) {
            state.sliceType -= 5;
        }
        if (state.sliceType != 1 && state.sliceType != 0 && state.sliceType != 2) {
            return 0;
        }
        reader.readBit();
        // keyframe holds only for type 2 slices whose 11-bit field is zero; it adds one bit after
        // the field flags and turns one bit near the end into two.
        final boolean keyframe = reader.readBits(11) == 0 && state.sliceType == 2;
        state.field = 0;
        // && short-circuits, so the flag bit is read only for interlaced streams and the field bit
        // only when that flag is set; otherwise field stays 0.
        if (state.interlaced && reader.readBit() != 0) {
            state.field = reader.readBit();
        }
        if (keyframe) {
            reader.readBit();
        }
        // The 14-bit value is halved with integer division, e.g. 37 becomes 18.
        state.pictureOrder = reader.readBits(14) / 2;
        // Type 0 slices, and type 2 slices with field 0, become the new anchor; anchorDistance is
        // the step from the previous one, e.g. anchorOrder 10 and pictureOrder 14 give distance 4
        // and anchorOrder 14.
        if ((state.field == 0 && state.sliceType == 2) || state.sliceType == 0) {
            state.anchorDistance = state.pictureOrder - state.anchorOrder;
            state.anchorOrder = state.pictureOrder;
        }
        // Type 2 slices force distance 1 whether or not they became the anchor; type 1 slices
        // never change it, so they use the distance left by the latest type 0 or 2 slice.
        if (state.sliceType == 2) {
            state.anchorDistance = 1;
        }
        state.chromaFieldOffset = 0;
        // Set to 2 only on an interlaced stream when a type 0 slice directly follows a type 2
        // slice; otherwise the reset above leaves 0.
        if (state.interlaced && oldType == 2 && state.sliceType == 0) {
            state.chromaFieldOffset = 2;
        }
        if (state.sliceType == 1) {
            reader.readBit();
            // anchors at the same picture order: list 0 takes the co-located vector, list 1 none
            final int factor = state.anchorDistance == 0 ? 0 : (16384 + Math.abs(state.anchorDistance / 2)) / state.anchorDistance;
            // scale is the offset from the previous anchor, anchorOrder - anchorDistance, times
            // factor over 64 with rounding: offset 2 at distance 4 gives (2 * 4096 + 32) >> 6 =
            // 128, half the 256 used at distance 0. decodeMacroblock multiplies vectors by it and
            // shifts right by 8.
            int scale = state.anchorDistance == 0 ? 256 : (state.pictureOrder - (state.anchorOrder - state.anchorDistance)) * factor + 32 >> 6;
            // Clamping keeps scale within the signed 11-bit range -1024 to 1023.
            if (scale < -1024) {
                scale = -1024;
            }
            else if (scale > 1023) {
                scale = 1023;
            }
            state.scale = scale;
        }
        // The flag bits that follow are present or absent by slice type and are read only to stay
        // aligned; none is stored.
        if (state.sliceType == 0 || state.sliceType == 1) {
            reader.readBit();
        }
        if (state.sliceType != 2) {
            reader.readBit();
        }
        if (state.sliceType == 1) {
            reader.readBit();
        }
        // Types 0 and 2 carry one more bit, or two when keyframe is set.
        if (state.sliceType != 1) {
            if (keyframe) {
                reader.readBit();
                reader.readBit();
            }
            else {
                reader.readBit();
            }
        }
        // qp is 26 plus the signed value read, e.g. -3 gives 23.
        state.qp = reader.readSe() + 26;
        return 1;
    }

    /**
     * Decodes the macroblock at state.mbIndex. Returns -1 when the type check, vector read,
     * pattern or a coefficient read fails, or when flags bit 0x8 is set; 0 when Tables.isPSkip
     * accepts the block; 1 otherwise, including direct skips and an all-zero pattern. coeffArrays
     * needs rows 0 to 5 of at least 4 blocks of 16: rows 0 to 3 are the luma 4x4 grid indexed
     * [row][column], rows 4 and 5 the chroma planes, with chroma DC in element 0 of each block.
     */
    public final int decodeMacroblock(final DecoderState state, final short[][][] coeffArrays) {
        final MacroblockInfo block = state.macroblocks[state.mbIndex];
        final HkBitReader reader = state.reader;
        // Cleared first so an early return never leaves the previous macroblock's pattern or block
        // map behind.
        state.codedMask = 0;
        block.codedBlocks = 0;
        if (state.sliceType == 2) {
            block.type = (short)reader.readUe();
        }
        else {
            // -1 means a new skip run must be read. A run of n yields n macroblocks of type 0,
            // then a coded one whose decrement brings the count back to -1: run 2 gives type 0,
            // type 0, a read type, then a fresh run on the fourth call.
            if (state.skipCount == -1) {
                state.skipCount = reader.readUe();
            }
            if (state.skipCount == 0) {
                block.type = (short)reader.readUe();
                // In type 0 slices the coded value is raised by one, so only the skip branch
                // yields type 0 there.
                if (state.sliceType == 0) {
                    block.type++;
                }
                --state.skipCount;
            }
            else {
                --state.skipCount;
                block.type = 0;
            }
        }
        if (!HkBitReader.checkMacroblockType(state)) {
            return -1;
        }
        // Type 9 carries no motion data. Type 0 derives its vectors here without reading bits;
        // other types read them through readVectorsExpGolomb, whose 0 result is a failure.
        if (block.type != 9) {
            if (state.macroblocks[state.mbIndex].type == 0) {
                // Type 1 slices scale the co-located vector from refs by scale / 256 for list 0
                // and (scale - 256) / 256 for list 1, rounding with +128. With scale 128 and a
                // component of 10, list 0 gets (1280 + 128) >> 8 = 5 and list 1 gets (-1280 + 128)
                // >> 8 = -5, since >> rounds down.
                if (state.sliceType == 1) {
                    final int scale = state.scale;
                    // Vectors are stored as x, y pairs, so the pair for macroblock m starts at 2m,
                    // with width >> 4 macroblocks per row.
                    final int mbAddr = (state.mbRow * (state.width >> 4) + state.mbCol) << 1;
                    final short v0 = state.refs.motionVectors[mbAddr];
                    final short v1 = state.refs.motionVectors[mbAddr + 1];
                    state.mvL0[mbAddr] = (short)(scale * v0 + 128 >> 8);
                    state.mvL0[mbAddr + 1] = (short)(scale * v1 + 128 >> 8);
                    state.mvL1[mbAddr] = (short)((scale - 256) * v0 + 128 >> 8);
                    state.mvL1[mbAddr + 1] = (short)((scale - 256) * v1 + 128 >> 8);
                    // On the picture border the outward component is bounded: at least -56 in the
                    // left column or top row, at most 52 in the right column or bottom row.
                    if (state.posX == 0) {
                        state.mvL0[mbAddr] = PredictionUtil.atLeast((short)(-56), state.mvL0[mbAddr]);
                        state.mvL1[mbAddr] = PredictionUtil.atLeast((short)(-56), state.mvL1[mbAddr]);
                    }
                    if (state.posX == state.width - 16) {
                        state.mvL0[mbAddr] = PredictionUtil.atMost((short)52, state.mvL0[mbAddr]);
                        state.mvL1[mbAddr] = PredictionUtil.atMost((short)52, state.mvL1[mbAddr]);
                    }
                    if (state.posY == 0) {
                        state.mvL0[mbAddr + 1] = PredictionUtil.atLeast((short)(-56), state.mvL0[mbAddr + 1]);
                        state.mvL1[mbAddr + 1] = PredictionUtil.atLeast((short)(-56), state.mvL1[mbAddr + 1]);
                    }
                    if (state.posY == state.height - 16) {
                        state.mvL0[mbAddr + 1] = PredictionUtil.atMost((short)52, state.mvL0[mbAddr + 1]);
                        state.mvL1[mbAddr + 1] = PredictionUtil.atMost((short)52, state.mvL1[mbAddr + 1]);
                    }
                    // mbAddr >> 1 gives back the macroblock index used by the per-macroblock
                    // reference arrays.
                    state.refIdxL0[mbAddr >> 1] = 0;
                    state.refIdxL1[mbAddr >> 1] = 0;
                }
                else {
                    final int mbX = state.mbCol;
                    final int mbY = state.mbRow;
                    final int mbStride = state.width >> 4;
                    final int mbIdx = mbY * mbStride + mbX;
                    final int predIdx = mbIdx << 1;
                    final boolean hasTop = mbY > 0;
                    final boolean hasLeft = mbX > 0;
                    // A neighbour passes when it is missing or has reference index 0 and a zero
                    // vector; predictVector runs only when both neighbours exist and both fail,
                    // and the reference index becomes 0 either way.
                    final boolean topValid = !hasTop || (state.refs.refIndices[mbIdx - mbStride] == 0 && state.refs.motionVectors[predIdx - (mbStride << 1)] == 0 && state.refs.motionVectors[predIdx - (mbStride << 1) + 1] == 0);
                    final boolean leftValid = !hasLeft || (state.refs.refIndices[mbIdx - 1] == 0 && state.refs.motionVectors[predIdx - 2] == 0 && state.refs.motionVectors[predIdx - 2 + 1] == 0);
                    if (!topValid && !leftValid) {
                        HkBitReader.predictVector(state.refs.refIndices, mbIdx, state.refs.motionVectors, predIdx, mbX, mbY, mbStride);
                    }
                    state.refs.refIndices[mbIdx] = 0;
                }
            }
            else if (HkBitReader.readVectorsExpGolomb(state) == 0) {
                return -1;
            }
        }
        // With flag bit 0x8 set the macroblock is abandoned after its motion data, before any
        // intra mode or residual is read.
        if ((state.flags & 0x8) != 0x0) {
            return -1;
        }
        // Neighbourhood of 4x4 prediction modes: row stride 8, current block rows start at index 12.
        final byte[] localIntraModes = new byte[40];
        // Intra modes are stored one per 4x4 block, width >> 2 per row; baseIdx is this
        // macroblock's top-left 4x4 block.
        final int stride = state.width >> 2;
        final int posX = state.posX;
        final int posY = state.posY;
        final int baseIdx = (posY >> 2) * stride + (posX >> 2);
        if (block.type == 9) {
            // The row above goes to entries 4 to 7 and the left column to entries 11, 19, 27 and
            // 35, just before each current row; -1 marks a neighbour outside the picture.
            if (posY > 0) {
                localIntraModes[4] = state.intraModes[baseIdx - stride];
                localIntraModes[5] = state.intraModes[baseIdx - stride + 1];
                localIntraModes[7] = state.intraModes[baseIdx - stride + 3];
                localIntraModes[6] = state.intraModes[baseIdx - stride + 2];
            }
            else {
                localIntraModes[4] = -1;
                localIntraModes[5] = -1;
                localIntraModes[7] = -1;
                localIntraModes[6] = -1;
            }
            if (posX > 0) {
                localIntraModes[11] = state.intraModes[baseIdx - 1];
                localIntraModes[19] = state.intraModes[baseIdx - 1 + stride];
                localIntraModes[27] = state.intraModes[baseIdx - 1 + (stride << 1)];
                localIntraModes[35] = state.intraModes[baseIdx - 1 + stride * 3];
            }
            else {
                localIntraModes[11] = -1;
                localIntraModes[19] = -1;
                localIntraModes[27] = -1;
                localIntraModes[35] = -1;
            }
            // Maps decoding order to grid positions: each group of four is one 8x8 quadrant in
            // raster order, e.g. 0, 1, 8, 9 is the top-left quadrant, so top and left entries are
            // filled before they are needed.
            final byte[] zigzagOrder = { 0, 1, 8, 9, 2, 3, 10, 11, 16, 17, 24, 25, 18, 19, 26, 27 };
            // The modes are read straight from the reader's buffer fields, refilled inline and
            // written back after the loop, so no reader method may be called in between.
            int bits = reader.bitBuffer;
            int avail = reader.bitCount;
            for (int n = 0; n < 16; n++) {
                final byte pos = zigzagOrder[n];
                // The prediction is the smaller of the top entry (pos + 4) and the left entry (pos
                // + 11); a -1 neighbour makes it negative and it falls back to 2. E.g. top 3 and
                // left 1 predict 1.
                int predicted = Math.min(localIntraModes[pos + 12 - 8], localIntraModes[pos + 12 - 1]);
                if (predicted < 0) {
                    predicted = 2;
                }
                final int used;
                if (bits >>> 31 != 0) {
                    // Flag set: the predicted mode is used.
                    localIntraModes[pos + 12] = (byte)predicted;
                    avail--;
                    used = 1;
                }
                else {
                    // Flag 0: the top 4 bits, whose first is 0, give a remainder 0 to 7; values at
                    // or above the prediction move up by one so the predicted mode itself is never
                    // coded. With prediction 2, remainder 1 stays 1 and remainder 2 becomes 3.
                    final int mode = bits >>> 28;
                    localIntraModes[pos + 12] = (byte)(mode + (mode >= predicted ? 1 : 0));
                    avail -= 4;
                    used = 4;
                }
                bits <<= used;
                // A step takes at most 4 bits, so one byte added whenever 24 or fewer remain keeps
                // more than 24 bits for the next step, provided there were more than 24 on entry.
                if (avail <= 24) {
                    bits |= byteAt(reader, reader.bytePos) << 24 - avail;
                    reader.bytePos++;
                    avail += 8;
                }
            }
            // One more bit after the 16 modes is dropped before the buffer goes back to the
            // reader.
            final int remaining = bits << 1;
            avail--;
            reader.bitCount = avail;
            reader.bitBuffer = remaining;
            // The 16 current entries, rows starting at 12, 20, 28 and 36, go back to the shared
            // grid for later macroblocks to predict from.
            state.intraModes[baseIdx] = localIntraModes[12];
            state.intraModes[baseIdx + 1] = localIntraModes[13];
            state.intraModes[baseIdx + 2] = localIntraModes[14];
            state.intraModes[baseIdx + 3] = localIntraModes[15];
            state.intraModes[baseIdx + stride] = localIntraModes[20];
            state.intraModes[baseIdx + stride + 1] = localIntraModes[21];
            state.intraModes[baseIdx + stride + 2] = localIntraModes[22];
            state.intraModes[baseIdx + stride + 3] = localIntraModes[23];
            state.intraModes[baseIdx + (stride << 1)] = localIntraModes[28];
            state.intraModes[baseIdx + (stride << 1) + 1] = localIntraModes[29];
            state.intraModes[baseIdx + (stride << 1) + 2] = localIntraModes[30];
            state.intraModes[baseIdx + (stride << 1) + 3] = localIntraModes[31];
            state.intraModes[baseIdx + stride * 3] = localIntraModes[36];
            state.intraModes[baseIdx + stride * 3 + 1] = localIntraModes[37];
            state.intraModes[baseIdx + stride * 3 + 2] = localIntraModes[38];
            state.intraModes[baseIdx + stride * 3 + 3] = localIntraModes[39];
        }
        else {
            // Macroblocks without 4x4 modes record mode 2 in all 16 entries, the same fallback
            // used for a missing neighbour.
            final byte[] defaultModes = { 2, 2, 2, 2 };
            System.arraycopy(defaultModes, 0, state.intraModes, baseIdx, 4);
            System.arraycopy(defaultModes, 0, state.intraModes, baseIdx + stride, 4);
            System.arraycopy(defaultModes, 0, state.intraModes, baseIdx + (stride << 1), 4);
            System.arraycopy(defaultModes, 0, state.intraModes, baseIdx + stride * 3, 4);
        }
        // The coded branch leaves skipCount at -1 and the skip branch at 0 or more, so a direct
        // macroblock taken from a skip run returns 1 here with no pattern or residual.
        if (Tables.isBDirect(state, block) && state.skipCount >= 0) {
            return 1;
        }
        if (Tables.isPSkip(state, block)) {
            return 0;
        }
        // The argument is 1 for non-intra and 0 for intra macroblocks; 0 comes back when there is
        // no residual and -1 for a bad code.
        state.codedMask = reader.readCbp(!Tables.isIntra(block) ? 1 : 0);
        if (state.codedMask == 0) {
            return 1;
        }
        if (state.codedMask == -1) {
            return -1;
        }
        // One signed value between the pattern and the residual is read and not kept.
        reader.readSe();
        // The coefficient readers write only nonzero positions, so all six rows of four blocks are
        // zeroed first.
        for (int b2 = 0; b2 < 6; ++b2) {
            for (int sub = 0; sub < 4; ++sub) {
                System.arraycopy(PredictionUtil.zeroCoefficients, 0, coeffArrays[b2][sub], 0, 16);
            }
        }
        // pattern bits 0 to 3 mark coded 8x8 luma quadrants; a value of 16 or more adds chroma DC,
        // and 32 or more chroma AC as well.
        final int pattern = state.codedMask;
        final int[] nnHolder = new int[1];
        if ((pattern & 0xF) != 0x0 && (state.flags & 0x8) == 0x0) {
            final MacroblockInfo blk = state.macroblocks[state.mbIndex];
            final int sbSet = state.codedMask;
            int subBitMap = 0;
            int subBit = 1;
            // Quadrants are visited top-left, top-right, bottom-left, bottom-right, matching
            // pattern bits 1, 2, 4 and 8; e.g. pattern 5 decodes the two left quadrants.
            for (int row = 0; row < 4; row += 2) {
                for (int col = 0; col < 4; col += 2) {
                    if ((sbSet & subBit) != 0x0) {
                        for (int r = row; r < row + 2; ++r) {
                            for (int cc = col; cc < col + 2; ++cc) {
                                // coeffCounts holds 24 entries per macroblock column, 16 luma at
                                // row * 4 + column then 8 chroma, shifted by coeffOffset. The left
                                // count comes from this macroblock or, in column 0, from entry row
                                // * 4 + 3 of the previous one; the top count from this macroblock
                                // or, in row 0, from row 3 of coeffCountsAbove; -1 marks a missing
                                // neighbour.
                                final int mbColUnit = (state.posX >> 4) * 24;
                                final int coeffIndex = mbColUnit + cc + (r << 2) + state.coeffOffset;
                                final int nnA = (cc != 0) ? state.coeffCounts[coeffIndex - 1] : state.coeffCounts[coeffIndex - 24 + 3];
                                final int nnB = (r != 0) ? state.coeffCounts[coeffIndex - 4] : state.coeffCountsAbove[coeffIndex + 12];
                                // nn is the average of the available counts rounded up, e.g. 3 and
                                // 4 give (7 + 1) >> 1 = 4; a single count is used as is and none
                                // gives 0. It selects the coeff_token table.
                                int nn = 0;
                                int weight = 0;
                                if (nnA > -1) {
                                    nn = nnA;
                                    ++weight;
                                }
                                if (nnB > -1) {
                                    nn += nnB;
                                    ++weight;
                                }
                                if (weight == 2) {
                                    nn = nn + 1 >> 1;
                                }
                                final int cnt = this.readCoefficientSet(state, 16, nn, coeffArrays[r][cc], nnHolder);
                                if (cnt == 0) {
                                    return -1;
                                }
                                // The count is stored for the block's right and lower neighbours,
                                // and bit row * 4 + column of subBitMap records whether the block
                                // has any coefficient.
                                state.coeffCounts[(state.posX >> 4) * 24 + (r << 2) + cc + state.coeffOffset] = (byte)nnHolder[0];
                                if (nnHolder[0] != 0) {
                                    subBitMap |= 1 << (r << 2) + cc;
                                }
                            }
                        }
                    }
                    subBit <<= 1;
                }
            }
            // Reached only when a quadrant is coded; otherwise codedBlocks keeps the 0 set at the
            // start.
            blk.codedBlocks = (short)subBitMap;
        }
        if (pattern > 15) {
            // Chroma DC coefficients, one 2x2 block per plane.
            int plane = 0;
            while (plane < 2) {
                final short[][] dcTarget = coeffArrays[plane + 4];
                final short[] levels = new short[16];
                final short[] runs = new short[16];
                final int[] total = new int[1];
                final int[] trailing = new int[1];
                // The chroma DC token is decoded inline from the top byte: 1 gives one trailing
                // one, 01 no coefficients, 001 two trailing ones, 0001xx a row of the first table
                // via (peek >> 2) - 4, and a byte below 16 the second table.
                final int peek = reader.bitBuffer >>> 24;
                final byte len;
                if (peek >= 16) {
                    if (peek >= 128) {
                        trailing[0] = 1;
                        total[0] = 1;
                        len = 1;
                    }
                    else if (peek >= 64) {
                        trailing[0] = 0;
                        total[0] = 0;
                        len = 2;
                    }
                    else if (peek >= 32) {
                        trailing[0] = 2;
                        total[0] = 2;
                        len = 3;
                    }
                    else {
                        final int row = (peek >> 2) - 4;
                        trailing[0] = coeffTokenChromaDcCodes1[row][1];
                        total[0] = coeffTokenChromaDcCodes1[row][2];
                        len = 6;
                    }
                }
                else {
                    trailing[0] = coeffTokenChromaDcCodes2[peek][1];
                    total[0] = coeffTokenChromaDcCodes2[peek][2];
                    len = coeffTokenChromaDcCodes2[peek][0];
                }
                reader.bitBuffer <<= len;
                reader.bitCount -= len;
                // Bytes are added until more than 24 bits are buffered again.
                while (reader.bitCount <= 24) {
                    reader.bitBuffer |= byteAt(reader, reader.bytePos) << 24 - reader.bitCount;
                    reader.bytePos++;
                    reader.bitCount += 8;
                }
                // A 2x2 DC block holds at most 4 coefficients.
                if (total[0] < 0 || total[0] > 4) {
                    return -1;
                }
                // With no coefficients the plane's DC entries keep the zeros written above.
                if (total[0] != 0) {
                    readLevelSigns(reader, levels, total, trailing);
                    int zerosLeft;
                    // With 4 coefficients no zeros can remain; otherwise the total-zeros code is
                    // looked up in the row for 1, 2 or 3 coefficients by the top 3 bits.
                    if (total[0] < 4) {
                        final int top = reader.bitBuffer >>> 29;
                        final byte zeros = chromaTotalZerosTables[total[0] - 1][top][0];
                        final byte zerosLen = chromaTotalZerosTables[total[0] - 1][top][1];
                        reader.bitBuffer <<= zerosLen;
                        reader.bitCount -= zerosLen;
                        while (reader.bitCount <= 24) {
                            reader.bitBuffer |= byteAt(reader, reader.bytePos) << 24 - reader.bitCount;
                            reader.bytePos++;
                            reader.bitCount += 8;
                        }
                        zerosLeft = zeros;
                    }
                    else {
                        zerosLeft = 0;
                    }
                    // Runs are read for every coefficient but the last, and only while zeros
                    // remain; the last one takes whatever zeros are left.
                    for (int a = 0; a < total[0] - 1; ++a) {
                        if (zerosLeft > 0) {
                            runs[a] = (short)readTableRun(reader, zerosLeft);
                        }
                        else {
                            runs[a] = 0;
                        }
                        zerosLeft -= runs[a];
                    }
                    runs[total[0] - 1] = (short)zerosLeft;
                    // Coefficients are placed from the lowest position up, levels[total - 1]
                    // first, each run + 1 past the previous: two levels with runs[0] = 1 and
                    // runs[1] = 0 land at positions 0 and 2. The value goes to element 0 of block
                    // pos & 3.
                    int pos = -1;
                    for (int a = total[0] - 1; a >= 0; --a) {
                        pos += runs[a] + 1;
                        dcTarget[pos & 3][0] = levels[a];
                    }
                }
                plane++;
            }
        }
        if (pattern > 31) {
            // Chroma AC coefficients.
            for (int b2 = 0; b2 < 2; ++b2) {
                for (int sub = 0; sub < 4; sub++) {
                    final int blockRow = b2 + 4;
                    final int coeffIndex2 = (state.posX >> 4) * 24 + (blockRow << 2) + sub + state.coeffOffset;
                    final int left = ((sub & 0x1) != 0x0) ? state.coeffCounts[coeffIndex2 - 1] : state.coeffCounts[coeffIndex2 - 24 + 1];
                    final int top = ((sub & 0x2) != 0x0) ? state.coeffCounts[coeffIndex2 - 2] : state.coeffCountsAbove[coeffIndex2 + 2];
                    int nn2 = 0;
                    int cnt2 = 0;
                    if (left > -1) {
                        nn2 = left;
                        ++cnt2;
                    }
                    if (top > -1) {
                        nn2 += top;
                        ++cnt2;
                    }
                    if (cnt2 == 2) {
                        nn2 = nn2 + 1 >> 1;
                    }
                    // Size 15 leaves position 0 of each block to the DC value decoded above.
                    if (this.readCoefficientSet(state, 15, nn2, coeffArrays[b2 + 4][sub], nnHolder) == 0) {
                        return -1;
                    }
                    state.coeffCounts[(state.posX >> 4) * 24 + (b2 + 4 << 2) + sub + state.coeffOffset] = (byte)nnHolder[0];
                }
            }
        }
        return 1;
    }

    /**
     * Reads one run, given zerosLeft of at least 1, and consumes its code. Up to 6 zeros, row
     * zerosLeft - 1 of runTables indexed by the top 3 bits gives run and length: zerosLeft 3 with
     * bits 01x gives run 2 from 2 bits. Above 6, nonzero top bits give a 3-bit code from row 6 and
     * 000 goes to the escape tables.
     */
    private static int readTableRun(final HkBitReader reader, final int zerosLeft) {
        final int top = reader.bitBuffer >>> 29;
        final byte run;
        int len;
        if (zerosLeft <= 6) {
            run = runTables[zerosLeft - 1][top][0];
            len = runTables[zerosLeft - 1][top][1];
        }
        else {
            len = 3;
            if (top > 0) {
                run = runTables[6][top][0];
            }
            else {
                int offs = reader.bitBuffer << 3 >>> 28;
                final byte[] tables;
                if (offs > 0) {
                    tables = escapeLenHigh;
                }
                else {
                    offs = reader.bitBuffer << 7 >>> 28;
                    tables = escapeLenLow;
                }
                run = tables[offs];
                len = 3 + (run - 6);
            }
        }
        reader.bitBuffer <<= len;
        reader.bitCount -= len;
        while (reader.bitCount <= 24) {
            reader.bitBuffer |= byteAt(reader, reader.bytePos) << 24 - reader.bitCount;
            reader.bytePos++;
            reader.bitCount += 8;
        }
        return run;
    }

    /**
     * Returns the unsigned byte at pos past dataOffset, or 0 outside the array, so reading past
     * the end feeds zero bits instead of throwing.
     */
    private static int byteAt(final HkBitReader reader, final int pos) {
        final int index = reader.dataOffset + pos;
        if (index < 0 || index >= reader.data.length) {
            return 0;
        }
        return reader.data[index] & 0xFF;
    }

    /**
     * Decodes one block of up to size coefficients, 16 or 15 when the DC is held elsewhere, into
     * coeffs in scan order: nn picks a coeff_token family, then levels, total zeros and runs
     * follow. Returns 0 when the token is invalid or its total exceeds size, otherwise 1, with the
     * coefficient count in totalHolder[0].
     */
    private int readCoefficientSet(final DecoderState state, final int size, final int nn, final short[] coeffs, final int[] totalHolder) {
        final HkBitReader reader = state.reader;
        final short[] levels = new short[16];
        final short[] runs = new short[16];
        final int[] total = new int[1];
        final int[] trailing = new int[1];
        // Interlaced streams place coefficients by the field scan, others by the frame scan.
        final int[] scan = state.interlaced ? Tables.fieldScan : Tables.scanOrder;
        if (nn < 2) {
            // For nn 0 or 1 a 16-bit window is bucketed by its leading zeros and each bucket's
            // shift drops bits below its longest code: a window of 5000 has three leading zeros,
            // so row (5000 >> 10) - 4 = 0 of coeffTokenNc0Codes2 is used.
            int table = reader.bitBuffer >>> 16;
            final byte[][] codes;
            if (table >= 8192) {
                codes = coeffTokenNc0Codes1;
                table >>= 13;
            }
            else if (table >= 4096) {
                codes = coeffTokenNc0Codes2;
                table = (table >> 10) - 4;
            }
            else if (table >= 1024) {
                codes = coeffTokenNc0Codes3;
                table = (table >> 8) - 4;
            }
            else if (table >= 128) {
                codes = coeffTokenNc0Codes4;
                table = (table >> 5) - 4;
            }
            else if (table >= 64) {
                codes = coeffTokenNc0Codes5;
                table = (table >> 3) - 8;
            }
            else {
                codes = coeffTokenNc0Codes6;
            }
            // Only this branch masks with 0xFF, turning a -1 row into 255; both values fail the
            // range check after the token.
            trailing[0] = (codes[table][1] & 0xFF);
            total[0] = (codes[table][2] & 0xFF);
            reader.bitBuffer <<= codes[table][0];
            reader.bitCount -= codes[table][0];
            while (reader.bitCount <= 24) {
                reader.bitBuffer |= byteAt(reader, reader.bytePos) << 24 - reader.bitCount;
                reader.bytePos++;
                reader.bitCount += 8;
            }
        }
        else if (nn < 4) {
            // For nn 2 or 3 the window is 14 bits, enough for the 14-bit codes of the last table.
            int table = reader.bitBuffer >>> 18;
            final byte[][] codes;
            if (table >= 4096) {
                codes = coeffTokenNc2Codes1;
                table = (table >> 10) - 4;
            }
            else if (table >= 1024) {
                codes = coeffTokenNc2Codes2;
                table = (table >> 8) - 4;
            }
            else if (table >= 128) {
                codes = coeffTokenNc2Codes3;
                table = (table >> 5) - 4;
            }
            else if (table >= 64) {
                codes = coeffTokenNc2Codes4;
                table = (table >> 3) - 8;
            }
            else if (table >= 32) {
                codes = coeffTokenNc2Codes5;
                table = (table >> 2) - 8;
            }
            else if (table >= 16) {
                codes = coeffTokenNc2Codes6;
                table = (table >> 1) - 8;
            }
            else {
                codes = coeffTokenNc2Codes7;
            }
            trailing[0] = codes[table][1];
            total[0] = codes[table][2];
            reader.bitBuffer <<= codes[table][0];
            reader.bitCount -= codes[table][0];
            while (reader.bitCount <= 24) {
                reader.bitBuffer |= byteAt(reader, reader.bytePos) << 24 - reader.bitCount;
                reader.bytePos++;
                reader.bitCount += 8;
            }
        }
        else if (nn < 8) {
            // For nn 4 to 7 the window is 10 bits.
            int table = reader.bitBuffer >>> 22;
            final byte[][] codes3;
            if (table >= 512) {
                codes3 = coeffTokenNc4Codes1;
                table = (table >> 6) - 8;
            }
            else if (table >= 256) {
                codes3 = coeffTokenNc4Codes2;
                table = (table >> 5) - 8;
            }
            else if (table >= 128) {
                codes3 = coeffTokenNc4Codes3;
                table = (table >> 4) - 8;
            }
            else if (table >= 64) {
                codes3 = coeffTokenNc4Codes4;
                table = (table >> 3) - 8;
            }
            else if (table >= 32) {
                codes3 = coeffTokenNc4Codes5;
                table = (table >> 2) - 8;
            }
            else if (table >= 16) {
                codes3 = coeffTokenNc4Codes6;
                table = (table >> 1) - 8;
            }
            else {
                codes3 = coeffTokenNc4Codes7;
            }
            trailing[0] = codes3[table][1];
            total[0] = codes3[table][2];
            reader.bitBuffer <<= codes3[table][0];
            reader.bitCount -= codes3[table][0];
            while (reader.bitCount <= 24) {
                reader.bitBuffer |= byteAt(reader, reader.bytePos) << 24 - reader.bitCount;
                reader.bytePos++;
                reader.bitCount += 8;
            }
        }
        else {
            // For nn of 8 or more every token is a fixed 6-bit code.
            final int table = reader.bitBuffer >>> 26;
            trailing[0] = coeffTokenNc8Codes[table][1];
            total[0] = coeffTokenNc8Codes[table][2];
            reader.bitBuffer <<= 6;
            reader.bitCount -= 6;
            while (reader.bitCount <= 24) {
                reader.bitBuffer |= byteAt(reader, reader.bytePos) << 24 - reader.bitCount;
                reader.bytePos++;
                reader.bitCount += 8;
            }
        }
        // A total above size, or a -1 table row, fails the block.
        if (total[0] < 0 || total[0] > size) {
            return 0;
        }
        totalHolder[0] = total[0];
        // No coefficients: coeffs stays zero and the count 0 is still reported.
        if (total[0] == 0) {
            return 1;
        }
        readLevelSigns(reader, levels, total, trailing);
        int idx;
        // Total zeros is read only when the block is not full.
        if (total[0] < size) {
            // Total-zeros codes: lengths and values, one row per coefficient count.
            final byte[][] runLenTable = {
                { 1, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8, 9, 9, 9 },
                { 3, 3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 6, 6, 6, 6, 0 },
                { 4, 3, 3, 3, 4, 4, 3, 3, 4, 5, 5, 6, 5, 6, 0, 0 },
                { 5, 3, 4, 4, 3, 3, 3, 4, 3, 4, 5, 5, 5, 0, 0, 0 },
                { 4, 4, 4, 3, 3, 3, 3, 3, 4, 5, 4, 5, 0, 0, 0, 0 },
                { 6, 5, 3, 3, 3, 3, 3, 3, 4, 3, 6, 0, 0, 0, 0, 0 },
                { 6, 5, 3, 3, 3, 2, 3, 4, 3, 6, 0, 0, 0, 0, 0, 0 },
                { 6, 4, 5, 3, 2, 2, 3, 3, 6, 0, 0, 0, 0, 0, 0, 0 },
                { 6, 6, 4, 2, 2, 3, 2, 5, 0, 0, 0, 0, 0, 0, 0, 0 },
                { 5, 5, 3, 2, 2, 2, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
                { 4, 4, 3, 3, 1, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
                { 4, 4, 2, 1, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
                { 3, 3, 1, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
                { 2, 2, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
                { 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 } };
            final byte[][] runCodeTable = {
                { 1, 3, 2, 3, 2, 3, 2, 3, 2, 3, 2, 3, 2, 3, 2, 1 },
                { 7, 6, 5, 4, 3, 5, 4, 3, 2, 3, 2, 3, 2, 1, 0, 0 },
                { 5, 7, 6, 5, 4, 3, 4, 3, 2, 3, 2, 1, 1, 0, 0, 0 },
                { 3, 7, 5, 4, 6, 5, 4, 3, 3, 2, 2, 1, 0, 0, 0, 0 },
                { 5, 4, 3, 7, 6, 5, 4, 3, 2, 1, 1, 0, 0, 0, 0, 0 },
                { 1, 1, 7, 6, 5, 4, 3, 2, 1, 1, 0, 0, 0, 0, 0, 0 },
                { 1, 1, 5, 4, 3, 3, 2, 1, 1, 0, 0, 0, 0, 0, 0, 0 },
                { 1, 1, 1, 3, 3, 2, 2, 1, 0, 0, 0, 0, 0, 0, 0, 0 },
                { 1, 0, 1, 3, 2, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0 },
                { 1, 0, 1, 3, 2, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
                { 0, 1, 1, 2, 1, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
                { 0, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
                { 0, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
                { 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
                { 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 } };
            // Row total - 1 lists 17 - total possible zero counts, tried in turn by comparing the
            // top lengths[zeros] bits with codes[zeros]; with one coefficient, buffer 011... fails
            // code 1 at length 1 and matches 3 at length 3, giving one zero.
            final int row = total[0] - 1;
            final byte[] lengths = runLenTable[row];
            final byte[] codes = runCodeTable[row];
            final int count = 16 - row;
            byte codeLen = 0;
            final int bits = reader.bitBuffer;
            int zeros;
            for (zeros = 0; zeros < count; zeros++) {
                codeLen = lengths[zeros];
                if (bits >>> 32 - codeLen == codes[zeros]) {
                    break;
                }
            }
            reader.bitBuffer <<= codeLen;
            reader.bitCount -= codeLen;
            while (reader.bitCount <= 24) {
                reader.bitBuffer |= byteAt(reader, reader.bytePos) << 24 - reader.bitCount;
                reader.bytePos++;
                reader.bitCount += 8;
            }
            idx = zeros;
        }
        else {
            idx = 0;
        }
        // Runs are read as for chroma DC, with idx counting the zeros not yet placed.
        for (int a = 0; a < total[0] - 1; ++a) {
            int run2 = 0;
            if (idx > 0) {
                run2 = readTableRun(reader, idx);
            }
            runs[a] = (short)run2;
            idx -= runs[a];
        }
        runs[total[0] - 1] = (short)idx;
        // Placement starts one before the first scan position, -1 for size 16 and 0 for size 15 so
        // AC blocks begin at 1; size 16 with runs[0] = 1 and runs[1] = 0 writes scan positions 0
        // and 2, and & 0xF keeps the index inside the 16-entry scan.
        int pri = 15 - size;
        for (int i = total[0] - 1; i >= 0; --i) {
            pri += runs[i] + 1;
            coeffs[scan[pri & 0xF]] = levels[i];
        }
        return 1;
    }

    /**
     * Decodes every level into levels, trailing ones first and highest scan position first,
     * reading total[0] and trailing[0] as counts; the buffer, count and byte position are kept
     * locally and written back to the reader only at the end. The return value is always 1.
     */
    private static int readLevelSigns(final HkBitReader reader, final short[] levels, final int[] total, final int[] trailing) {
        int bits = reader.bitBuffer;
        int avail = reader.bitCount;
        int offset = reader.bytePos;
        final int trailingCt = trailing[0];
        // suffixLength starts at 1 for more than 10 coefficients with fewer than 3 trailing ones,
        // otherwise at 0.
        int suffixLength = total[0] > 10 && trailingCt < 3 ? 1 : 0;
        if (trailingCt != 0) {
            // Trailing ones carry only a sign bit.
            for (int i = 0; i < trailingCt; ++i) {
                // A 0 sign bit gives +1 and a 1 gives -1.
                levels[i] = (short)(1 - 2 * (bits >>> 31));
                bits <<= 1;
            }
            // At most 3 bits were taken, so one refill byte suffices.
            avail -= trailingCt;
            if (avail <= 24) {
                bits |= byteAt(reader, offset) << 24 - avail;
                ++offset;
                avail += 8;
            }
        }
        for (int j = trailingCt; j < total[0]; ++j) {
            // The prefix is the count of leading zeros: the first nonzero nibble of the 16-bit
            // window picks a table and indexes it, e.g. window 0x0300 gives 6. The zeros and the 1
            // after them are then consumed.
            final int peek = bits >>> 16;
            final byte[] levelLenTbl;
            final int tableIdx;
            if (peek >= 4096) {
                levelLenTbl = escapeLenTable0;
                tableIdx = peek >> 12;
            }
            else if (peek >= 256) {
                levelLenTbl = escapeLenTable1;
                tableIdx = peek >> 8;
            }
            else if (peek >= 16) {
                levelLenTbl = escapeLenTable2;
                tableIdx = peek >> 4;
            }
            else {
                levelLenTbl = escapeLenTable3;
                tableIdx = peek;
            }
            final byte prefix = levelLenTbl[tableIdx];
            bits <<= prefix + 1;
            avail -= prefix + 1;
            for (; avail <= 24; avail += 8) {
                bits |= byteAt(reader, offset) << 24 - avail;
                ++offset;
            }
            // The suffix is suffixLength bits, except 4 bits for prefix 14 when suffixLength is 0
            // and 12 bits for prefix 15.
            int suffixBits = suffixLength;
            if (suffixLength == 0 && prefix == 14) {
                suffixBits = 4;
            }
            else if (prefix == 15) {
                suffixBits = 12;
            }
            int suffix = 0;
            if (suffixBits > 0) {
                suffix = bits >>> 32 - suffixBits;
                bits <<= suffixBits;
                avail -= suffixBits;
                for (; avail <= 24; avail += 8) {
                    bits |= byteAt(reader, offset) << 24 - avail;
                    ++offset;
                }
            }
            // levelCode carries 2 on top so that levelCode >> 1 is the magnitude and its low bit
            // the sign: prefix 0 without suffix gives 2, that is +1, and prefix 1 gives 3, that is
            // -1.
            int levelCode = (prefix << suffixLength) + suffix + 2;
            // Prefix 15 with suffixLength 0 starts after the 16 codes that prefix 14 reaches with
            // its 4-bit suffix.
            if (prefix == 15 && suffixLength == 0) {
                levelCode += 15;
            }
            // After fewer than 3 trailing ones the next level cannot have magnitude 1, which would
            // have been a trailing one, so its code moves up by 2: prefix 0 then gives +2.
            if (j == trailingCt && trailingCt < 3) {
                levelCode += 2;
            }
            final int magnitude = levelCode >> 1;
            levels[j] = (short)(((levelCode & 1) != 0) ? -magnitude : magnitude);
            // After the first level suffixLength is at least 1, and it grows by one, up to 6, when
            // the magnitude exceeds 3 << (suffixLength - 1): at suffixLength 1 a magnitude of 4
            // raises it to 2.
            if (suffixLength == 0) {
                suffixLength = 1;
            }
            if (magnitude > 3 << suffixLength - 1 && suffixLength < 6) {
                ++suffixLength;
            }
        }
        reader.bitBuffer = bits;
        reader.bitCount = avail;
        reader.bytePos = offset;
        return 1;
    }
}
