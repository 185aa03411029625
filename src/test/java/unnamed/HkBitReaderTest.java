package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** HkBitReader on bit strings worked out by hand; BitReader's stop bit. */
public class HkBitReaderTest {
    /** The bits (spaces ignored), then the stop bit and zeros to the byte end. */
    private static HkBitReader reader(String bits) {
        String s = bits.replace(" ", "") + "1";
        byte[] b = new byte[(s.length() + 7) / 8];
        for (int i = 0; i < s.length(); i++) {
            b[i >> 3] |= (s.charAt(i) - '0') << (7 - (i & 7));
        }
        return new HkBitReader(b, 0, b.length);
    }

    @Test
    public void expGolombCodes() {
        HkBitReader r = reader("1 010 011 00100 00101 00000000100011111 01");
        assertEquals(0, r.readUe());
        assertEquals(1, r.readUe());
        assertEquals(2, r.readUe());
        assertEquals(2, r.readSe());
        assertEquals(-2, r.readSe());
        assertEquals(286, r.readUe());
        assertEquals(1, r.readBits(2));
    }

    @Test
    public void uvlcCodesInterleaveTheInfoBits() {
        // 0 x1 0 x0 1 with x1 = 1, x0 = 0: info 2, codeNum 2^2 + 2 - 1
        HkBitReader r = reader("1 011 01001 0001011");
        assertEquals(0, r.readUvlc());
        assertEquals(2, r.readUvlc());
        assertEquals(5, r.readUvlc());
        int[] info = new int[1];
        assertEquals(7, r.readUvlcCodeword(info));
        assertEquals(3, info[0]);
    }

    @Test
    public void codedBlockPatternFollowsTable9_4() {
        // ue 3 read for intra 4x4 and for inter, ue 48 is out of range; then UVLC codeNum 2
        HkBitReader r = reader("00100 00100 00000110001 011");
        assertEquals(0, r.readCbp(0));
        assertEquals(2, r.readCbp(1));
        assertEquals(-1, r.readCbp(1));
        assertEquals(1, r.readCbpUvlc(1));
    }

    @Test
    public void runLevelMapsOfTheTestModel() {
        HkBitReader r = reader("011 010101011 00000101001 1 01001 01000001011 01011 0100001");
        RunLevelPair v = new RunLevelPair();
        r.readSingleScanPair(v);
        assertPair(-1, 0, v);
        r.readSingleScanPair(v);
        assertPair(-4, 0, v);
        // past the table: run from info bits 4..1 (3), level 1 + 2^0 beyond run 3's one tabled level
        r.readSingleScanPair(v);
        assertPair(2, 3, v);
        r.readSingleScanPair(v);
        assertEquals(0, v.level);
        r.readDoubleScanPair(v);
        assertPair(2, 0, v);
        // double scan, info 10011: run 1, level 3 + 1 + 2 - 1
        r.readDoubleScanPair(v);
        assertPair(-5, 1, v);
        r.readChromaDcPair(v);
        assertPair(-1, 1, v);
        // chroma DC, info 100: run 2, level 0 + 1
        r.readChromaDcPair(v);
        assertPair(1, 2, v);
    }

    @Test
    public void bitReaderTakesTheStopBitFromTheLastByteOfItsSlice() {
        // the slice is bytes 2..6, its last byte 0x08 has three zeros below the stop bit
        byte[] b = {0, 0, 0x11, 0x22, 0x33, 0x44, 0x08, 0, 0, 0};
        BitReader r = new BitReader(b, 0, b.length);
        r.reset(b, 2, 5);
        assertEquals(3, r.trailingZeros);
    }

    private static void assertPair(int level, int run, RunLevelPair v) {
        assertEquals(level, v.level);
        assertEquals(run, v.run);
    }
}
