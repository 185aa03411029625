package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import com.hikvision.hkdemux.VideoFrame;

/**
 * StreamDecoder on a 32x32 profile-90 recording as PlayerEngine hands it on: an I picture, then
 * a P picture and a B picture at QP 12 (where the H.264 loop filter changes nothing), the expected
 * pictures worked out by hand from the H.264 rules.
 */
public class HkDecoderProfile90Test {

    /** A headless phone, so that the screen can be a Canvas (StreamDecoder asks it for its size). */
    @BeforeClass
    public static void phone() throws Exception {
        PlayerFeedTest.phone();
    }

    /*
     * I picture, every macroblock I4x4. MB0: block 0 DC (no neighbours: 128) with the level 16 at
     * horizontal frequency 1: dequantised 16 * (13 << 2) = 832, rows of residual (832, 416, -416,
     * -832 + 32) >> 6 = 13, 7, -6, -13, so 141 135 122 115; the rest of the top block row
     * horizontal (115), all other blocks vertical: every row reads 141 135 122 115 115 ... MB3
     * block (1, 1) (x 20..23, y 20..23) DC of 115s with DC level 8 (8 * 40 + 32 >> 6 = 5): 120,
     * copied down by the vertical blocks below. Chroma DC prediction; Cb of MB0 has DC levels
     * (16, 0, 0, 0): each block 16 * 40 / 2 = 320, +5, so Cb is 133 everywhere; Cr of MB3 has
     * (0, 16, 0, 0): blocks +5, -5, +5, -5 (-288 >> 6), so 133 | 123 there and 128 elsewhere.
     */
    private static int pattern(int x) {
        return x < 0 ? 141 : x < 4 ? new int[] {141, 135, 122, 115}[x] : 115;
    }

    private static int lumaI(int x, int y) {
        return x >= 20 && x < 24 && y >= 20 ? 120 : pattern(x);
    }

    private static int crI(int x, int y) {
        return x >= 8 && y >= 8 ? (x < 12 ? 133 : 123) : 128;
    }

    /*
     * P picture. MB0 P_Skip (no left neighbour: vector 0), a copy. MB1 16x16, vector (8, 8) = 2
     * pixels right and down (predictor: A only, (0, 0)), and a DC level 8 in its block 0: 115 and
     * 120 there; its chroma (1, 1) reaches Cr row 8 (133 | 123, the border repeats 123). MB2
     * 16x16, vector (-8, 8) (predictor: median of 0, MB0's 0 and MB1's (8, 8)): two columns of
     * the left border repeat 141. MB3 P_Skip: median of MB2 (-8, 8), MB1 (8, 8) and MB0 (0, 0)
     * as C is outside: (0, 8), so the 120 strip moves up two rows.
     */
    private static int lumaP(int x, int y) {
        if (y < 16) {
            return x < 16 ? pattern(x) : x < 20 && y < 4 ? 120 : 115;
        }
        return x < 16 ? pattern(x - 2) : x >= 20 && x < 24 && y >= 18 ? 120 : 115;
    }

    private static int crP(int x, int y) {
        if (x >= 8 && y == 7) {
            return x < 11 ? 133 : 123;
        }
        return crI(x, y);
    }

    /*
     * B picture (POC 1 between the I's 0 and the P's 2), every macroblock B_Skip: temporal direct
     * from the P's vectors, scale (1 * 8192 + 32) >> 6 = 128, so list 0 (the I) gets half the
     * co-located vector, rounded down, and list 1 (the P) that less the vector; the two predictions
     * are averaged rounding up. MB0 (0, 0) both: the pattern. MB1 (4, 4) and (-4, -4): 115 and the
     * P's 120 block one pixel down-right, (115 + 120 + 1) >> 1 = 118. MB2 (-4, 4) and (4, -4): the
     * I's pattern one pixel right, its first row averaged with the P's row 15. MB3 (0, 4) and
     * (0, -4): the strip from y 19. Chroma at half samples, (a + b + c + d + 2) >> 2 of the Cr
     * values around, then averaged.
     */
    private static int lumaB(int x, int y) {
        if (y < 16) {
            return x < 16 ? pattern(x) : x >= 17 && x <= 20 && y <= 4 ? 118 : 115;
        }
        if (x < 16) {
            return y == 16 ? pattern(x - 1) + pattern(x + 1) + 1 >> 1 : pattern(x - 1);
        }
        return x >= 20 && x < 24 && y >= 19 ? 120 : 115;
    }

    private static int crB(int x, int y) {
        if (y == 7 && x >= 8) {
            return new int[] {130, 131, 131, 128, 126, 126, 126, 126}[x - 8];
        }
        if (y >= 8 && x == 7) {
            return 130;
        }
        return y == 8 && x == 11 ? 131 : crI(x, y);
    }

    /*
     * The B slice: first_mb 0, slice_type 6, pps 0, frame_num 2, POC lsb 1, temporal direct, no
     * override or reordering, slice_qp_delta -14, mb_skip_run 4, stop bit:
     * 1 00111 1 00000000010 00000000000001 0 0 0 0 000011101 00101 1 00000.
     */
    private static final byte[] B_SLICE = {0, 0, 0, 1, 0x01, (byte) 0x9E, 0x00, (byte) 0x80, 0x01, 0x00, (byte) 0xE9, 0x60};

    /** The converter's BT.601 rule. */
    private static int rgb(int y, int u, int v) {
        int c = 298 * (y - 16) + 128;
        int r = clip(c + 409 * (v - 128) >> 8), g = clip(c - 100 * (u - 128) - 208 * (v - 128) >> 8);
        return r << 16 | g << 8 | clip(c + 516 * (u - 128) >> 8);
    }

    private static int clip(int v) {
        return v < 0 ? 0 : v > 255 ? 255 : v;
    }

    private static byte[] pictures() {
        Profile90Writer w = new Profile90Writer(32, 32);
        int[] v = new int[16];
        int[] topDc = {2, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        int[] topH = {1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        int[] dcAt5 = v.clone();
        dcAt5[5] = 2;
        int[][] ac = new int[16][];
        ac[0] = new int[16];
        ac[0][1] = 16;
        int[][] dc5 = new int[16][];
        dc5[5] = new int[16];
        dc5[5][0] = 8;
        int[][] dc0 = new int[16][];
        dc0[0] = dc5[5];
        w.start(true, 12);
        w.intra(topDc, ac, new int[][] {{16, 0, 0, 0}, null, null, null, null}, null);
        w.intra(topH, null, null, null);
        w.intra(v, null, null, null);
        w.intra(dcAt5, dc5, null, new int[][] {{0, 16, 0, 0}, null, null, null, null});
        byte[] i = w.end();
        w.start(false, 12);
        w.skip();
        w.inter(8, 8, dc0, null, null);
        w.inter(-8, 8, null, null, null);
        w.skip();
        byte[] p = w.end();
        byte[] b = Profile90Writer.packet(false, 12, B_SLICE);
        b[0] = 0x05;
        byte[] pb = Profile90Writer.group(2, 32, 32, false, Profile90Writer.packet(false, 12, p), b);
        pb[24] = 0x04;
        // the decoder thread waits for 1 KB and decodes a frame once more data follows it
        byte[] filler = Profile90Writer.group(3, 32, 32, false, new byte[1200]);
        filler[24] = 0;
        return Profile90Writer.concat(
                Profile90Writer.decoderInput(Profile90Writer.group(1, 32, 32, true, Profile90Writer.packet(true, 12, i))),
                Profile90Writer.decoderInput(pb),
                Profile90Writer.decoderInput(filler));
    }

    /** StreamDecoder's screen after the input, once n pictures have come or 4 s have passed. */
    private static PlayerFeedTest.Screen decode(byte[] input, int n) throws Exception {
        PlayerFeedTest.Screen screen = new PlayerFeedTest.Screen();
        StreamDecoder decoder = new StreamDecoder(new PlayerEngine(screen));
        assertTrue(decoder.initDecoder());
        assertTrue(decoder.getBuffer().write(input, 0, input.length));
        for (int t = 0; t < 200 && screen.pictures.size() < n; t++) {
            Thread.sleep(20);
        }
        decoder.release();
        return screen;
    }

    @Test
    public void iBAndPPicturesReachTheScreenAsTheH264RulesGiveThem() throws Exception {
        PlayerFeedTest.Screen screen = decode(pictures(), 3);
        assertEquals(3, screen.pictures.size());
        assertEquals(32, screen.width);
        assertEquals(32, screen.height);
        for (int y = 0; y < 32; y++) {
            for (int x = 0; x < 32; x++) {
                String at = "(" + x + ", " + y + ")";
                assertEquals("I " + at, rgb(lumaI(x, y), 133, crI(x >> 1, y >> 1)), ((int[]) screen.pictures.elementAt(0))[y * 32 + x]);
                assertEquals("B " + at, rgb(lumaB(x, y), 133, crB(x >> 1, y >> 1)), ((int[]) screen.pictures.elementAt(1))[y * 32 + x]);
                assertEquals("P " + at, rgb(lumaP(x, y), 133, crP(x >> 1, y >> 1)), ((int[]) screen.pictures.elementAt(2))[y * 32 + x]);
            }
        }
    }

    /**
     * 16x16 profile-20 I pictures (flags 0: QP -8..39), loop filter type 1, at the QPs given, and
     * a filler: one I4x4 macroblock, mode symbols 0, no coefficients (UVLC 1 11111111 00001).
     */
    private static byte[] profile20(int... qps) {
        byte[] input = new byte[0];
        for (int qp : qps) {
            byte[] p = Profile90Writer.packet(true, qp, new byte[] {-1, -62, 0, 0, 0, 0, 0, 0});
            p[8] = 0;
            p[13] = 1;
            input = Profile90Writer.concat(input, Profile90Writer.decoderInput(Profile90Writer.group(1, 16, 16, true, p)));
        }
        byte[] filler = Profile90Writer.group(3, 16, 16, false, new byte[1200]);
        filler[24] = 0;
        return Profile90Writer.concat(input, Profile90Writer.decoderInput(filler));
    }

    /** QP -1 is in profile 20's range, 40 is not: that picture fails and is not shown. */
    @Test
    public void profile20QpRange() throws Exception {
        assertEquals(1, decode(profile20(-1, 40), 2).pictures.size());
    }

    /** After a profile-90 picture a profile-20 one decodes as it does on its own. */
    @Test
    public void profile20AfterProfile90() throws Exception {
        Profile90Writer w = new Profile90Writer(16, 16);
        w.start(true, 12);
        int[] dc = new int[16];
        java.util.Arrays.fill(dc, 2);
        w.intra(dc, null, null, null);
        byte[] i = Profile90Writer.decoderInput(Profile90Writer.group(1, 16, 16, true, Profile90Writer.packet(true, 12, w.end())));
        PlayerFeedTest.Screen screen = decode(Profile90Writer.concat(i, profile20(-1)), 2);
        assertEquals(2, screen.pictures.size());
        assertArrayEquals((int[]) decode(profile20(-1), 1).pictures.elementAt(0), (int[]) screen.pictures.elementAt(1));
    }

    /**
     * A 32x32 interlaced I picture, two 32x16 fields of DC macroblocks: the top field grey, the
     * bottom one with a DC level in its first macroblock, the second predicted from it; pad follows
     * the top field's slice.
     */
    private static byte[] interlaced(byte[] pad) {
        byte[][] fields = new byte[2][];
        int[] dc = new int[16];
        java.util.Arrays.fill(dc, 2);
        int[][] level = new int[16][];
        level[0] = new int[16];
        level[0][0] = 16;
        for (int f = 0; f < 2; f++) {
            Profile90Writer w = new Profile90Writer(32, 16);
            w.field = f;
            w.start(true, 12);
            w.intra(dc, f == 0 ? null : level, null, null);
            w.intra(dc, null, null, null);
            fields[f] = f == 0 ? Profile90Writer.concat(w.end(), pad) : w.end();
        }
        byte[] p = Profile90Writer.packet(true, 12, Profile90Writer.concat(fields));
        p[4] = (byte) fields[0].length;
        p[8] = 0x35;
        byte[] filler = Profile90Writer.group(3, 32, 32, false, new byte[1200]);
        filler[24] = 0;
        return Profile90Writer.concat(Profile90Writer.decoderInput(Profile90Writer.group(1, 32, 32, true, p)),
                Profile90Writer.decoderInput(filler));
    }

    /** Escapes in the top field (here in zero words after its slice) do not move the bottom one. */
    @Test
    public void bottomFieldIsFoundAfterEscapesInTheTopField() throws Exception {
        byte[] pad = new byte[24];
        for (int i = 2; i < pad.length; i += 3) {
            pad[i] = 3;
        }
        assertArrayEquals((int[]) decode(interlaced(new byte[0]), 1).pictures.elementAt(0),
                (int[]) decode(interlaced(pad), 1).pictures.elementAt(0));
    }

    /** A height of 120 is decoded as 128, so it configures as 128 does. */
    @Test
    public void height120ConfiguresAs128() {
        VideoConfig config = new VideoConfig();
        config.width = 176;
        config.height = 120;
        assertTrue(new VideoDecoder().configure(config));
    }

    /** Units whose length field is 0 or negative are passed over; the pictures after them come. */
    @Test
    public void unitsOfZeroOrNegativeLengthAreSkipped() throws Exception {
        byte[] bad = {'$', '$', '$', '$', 0, 0, 0, 0, '$', '$', '$', '$', -1, -1, -1, -100};
        assertEquals(3, decode(Profile90Writer.concat(bad, pictures()), 3).pictures.size());
    }

    /** Anchors at the same picture order (anchorDistance 0): temporal direct copies the vector to list 0. */
    @Test
    public void bSliceAfterAnchorsOfTheSameOrderScalesBy256() {
        DecoderState state = new DecoderState();
        state.reader = new HkBitReader(B_SLICE, 5, B_SLICE.length - 5);
        assertEquals(1, new Profile90SliceDecoder().decodeSliceHeader(state));
        assertEquals(256, state.scale);
    }

    /*
     * 4-tap luma at half a pel, across and down: one 8 among 0s gives 9 * 8 = 72 at the two
     * positions whose middle taps take it, 72 / 16 = 4.5, which rounds up to 5 either way.
     */
    @Test
    public void fourTapHalfPelRoundsHalvesUpInBothDirections() {
        byte[] ref = new byte[48 * 48];
        for (int i = 0; i < 48; i++) {
            ref[i * 48 + 20] = 8;
            ref[20 * 48 + i] = 8;
        }
        byte[] out = new byte[256];
        MotionCompensation.predictBlock(out, ref, 8 * 48 + 12, new short[] {2, 0}, 0, 48, 2);
        assertEquals(5, out[7]);
        assertEquals(5, out[8]);
        MotionCompensation.predictBlock(out, ref, 12 * 48 + 8, new short[] {0, 2}, 0, 48, 2);
        assertEquals(5, out[7 * 16]);
        assertEquals(5, out[8 * 16]);
    }

    /*
     * Chroma DC at QP 2 (factor 13), levels (0, 5, 0, 0): 0 + 65 + 0 + 0 and 0 - 65 + 0 - 0 over
     * the 2x2 Hadamard, halved rounding down (H.264's >> 5 of 16 * 13 * f): 32 and -33, so each
     * block moves (32 + 32) >> 6 = 1 or (-33 + 32) >> 6 = -1 from the prediction 128.
     */
    @Test
    public void chromaDcIsHalvedRoundingDown() {
        short[][] block = new short[4][16];
        block[1][0] = 5;
        byte[] pred = new byte[64];
        java.util.Arrays.fill(pred, (byte) 128);
        byte[] out = new byte[64];
        VideoFrame.inverseHadamardIdct(out, 0, pred, block, QuantTables.dequant4x4[0][2], 8);
        assertEquals(129, out[0] & 255);
        assertEquals(127, out[4] & 255);
        assertEquals(129, out[32] & 255);
        assertEquals(127, out[63] & 255);
    }
}
