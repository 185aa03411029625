package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Test helper: writes profile-90 pictures (the restricted H.264 VideoBlockDecoder reads) and the
 * HK containers around them. Written from the H.264 rules (CAVLC Tables 9-5, 9-7..9-10, Table
 * 9-4 coded_block_pattern, 16x16 motion vector prediction 8.4.1.3) and from what
 * VideoBlockDecoder.decode reads as slice header.
 *
 * Syntax API, one picture at a time (macroblocks in raster order, every one written):
 * <pre>
 *   Profile90Writer w = new Profile90Writer(48, 32);      // width, height: multiples of 16
 *   w.start(true, 28);             // I picture (IDR, frame_num 0) at QP 28; start(false, qp): P
 *   w.intra(modes, luma, cb, cr);  // I4x4 macroblock (in P pictures too)
 *   w.inter(mvx, mvy, luma, cb, cr); // P_L0_16x16, vector in quarter pels; the mvd is worked out here
 *   w.skip();                      // P_Skip
 *   byte[] nal = w.end();          // 00 00 00 01, NAL header (0x65 IDR / 0x61 P), slice, with 03 escapes
 * </pre>
 * modes: 16 Intra4x4PredModes (0 vertical, 1 horizontal, 2 DC), luma: 16 blocks of 16 levels;
 * both raster: block 4*row+col, level 4*row+col (row = vertical frequency). cb, cr: [0] the 4
 * chroma DC levels (2x2 raster), [1..4] the 4 chroma blocks' levels (raster, [0] unused). Any
 * array or block may be null (all zero). Levels are the quantised values the residual codes.
 * The slice header is the one VideoBlockDecoder hard-wires: first_mb 0, slice_type 7 (I) or 5
 * (P), pps 0, frame_num u(11), idr_pic_id 0 (I), POC lsb u(14) = 2*frame_num, for P the
 * override/reordering flags 0, ref-pic marking flags 0, slice_qp_delta = qp - 26; the intra
 * chroma mode is always DC, mb_qp_delta always 0. Deblocking stays on (no switch in the header):
 * at QP 15 or less it changes nothing.
 *
 * Containers (little-endian, as StreamDemuxer3 / StreamDecoder / VideoDecoder read them):
 * packet(intra, qp, nal) = 20-byte packet header (type 0x1003 I / 0x1004 P, flags 0x15 = standard
 * H.264 + QP 0..51 + 6-tap, QP, filter type 2, payload length) + nal; group(seq, w, h, intra,
 * packets...) = 48-byte group header (1, seq, 0, 0x1000, 0x1000 + packets, w, h, type 0x1001 I /
 * 0x1003 P, 0x1000, zeros) + packets; decoderInput(group) = "$$$$" + BE length + group, as
 * StreamDecoder's buffer gets it; fileHeader() = 40-byte "4HKH" header; parameterSets(w, h) = an
 * SPS and PPS matching the hard-wired header, for checking pictures with an outside decoder.
 *
 * Encoder: picture(intra, qp, y, u, v, mvs) codes whole planes (y w*h, u and v w/2*h/2): I4x4 with
 * the best of V/H/DC, P macroblocks with the best of the skip vector and the full-pel candidate
 * vectors mvs (quarter pels, pairs), residual by the H.264 forward transform; recon() gives its
 * reconstruction (the decoder's result at QP 15 or less, where the loop filter does nothing).
 * main(file) writes the HK recording src/main/resources/20090423_092525.mp4 with it.
 */
public final class Profile90Writer {
    private static final int[][] TOKEN_LEN = {
        {1, 0, 0, 0, 6, 2, 0, 0, 8, 6, 3, 0, 9, 8, 7, 5, 10, 9, 8, 6, 11, 10, 9, 7, 13, 11, 10, 8, 13, 13, 11, 9, 13, 13, 13, 10,
            14, 14, 13, 11, 14, 14, 14, 13, 15, 15, 14, 14, 15, 15, 15, 14, 16, 15, 15, 15, 16, 16, 16, 15, 16, 16, 16, 16, 16, 16, 16, 16},
        {2, 0, 0, 0, 6, 2, 0, 0, 6, 5, 3, 0, 7, 6, 6, 4, 8, 6, 6, 4, 8, 7, 7, 5, 9, 8, 8, 6, 11, 9, 9, 6, 11, 11, 11, 7,
            12, 11, 11, 9, 12, 12, 12, 11, 12, 12, 12, 11, 13, 13, 13, 12, 13, 13, 13, 13, 13, 14, 13, 13, 14, 14, 14, 13, 14, 14, 14, 14},
        {4, 0, 0, 0, 6, 4, 0, 0, 6, 5, 4, 0, 6, 5, 5, 4, 7, 5, 5, 4, 7, 5, 5, 4, 7, 6, 6, 4, 7, 6, 6, 4, 8, 7, 7, 5,
            8, 8, 7, 6, 9, 8, 8, 7, 9, 9, 8, 8, 9, 9, 9, 8, 10, 9, 9, 9, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10}};
    private static final int[][] TOKEN_BITS = {
        {1, 0, 0, 0, 5, 1, 0, 0, 7, 4, 1, 0, 7, 6, 5, 3, 7, 6, 5, 3, 7, 6, 5, 4, 15, 6, 5, 4, 11, 14, 5, 4, 8, 10, 13, 4,
            15, 14, 9, 4, 11, 10, 13, 12, 15, 14, 9, 12, 11, 10, 13, 8, 15, 1, 9, 12, 11, 14, 13, 8, 7, 10, 9, 12, 4, 6, 5, 8},
        {3, 0, 0, 0, 11, 2, 0, 0, 7, 7, 3, 0, 7, 10, 9, 5, 7, 6, 5, 4, 4, 6, 5, 6, 7, 6, 5, 8, 15, 6, 5, 4, 11, 14, 13, 4,
            15, 10, 9, 4, 11, 14, 13, 12, 8, 10, 9, 8, 15, 14, 13, 12, 11, 10, 9, 12, 7, 11, 6, 8, 9, 8, 10, 1, 7, 6, 5, 4},
        {15, 0, 0, 0, 15, 14, 0, 0, 11, 15, 13, 0, 8, 12, 14, 12, 15, 10, 11, 11, 11, 8, 9, 10, 9, 14, 13, 9, 8, 10, 9, 8, 15, 14, 13, 13,
            11, 14, 10, 12, 15, 10, 13, 12, 11, 14, 9, 12, 8, 10, 13, 8, 13, 7, 9, 12, 9, 12, 11, 10, 5, 8, 7, 6, 1, 4, 3, 2}};
    private static final int[] DC_TOKEN_LEN = {2, 0, 0, 0, 6, 1, 0, 0, 6, 6, 3, 0, 6, 7, 7, 6, 6, 8, 8, 7};
    private static final int[] DC_TOKEN_BITS = {1, 0, 0, 0, 7, 1, 0, 0, 4, 6, 1, 0, 3, 3, 2, 5, 2, 3, 2, 0};
    private static final int[][] ZEROS_LEN = {{1, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8, 9, 9, 9}, {3, 3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 6, 6, 6, 6},
        {4, 3, 3, 3, 4, 4, 3, 3, 4, 5, 5, 6, 5, 6}, {5, 3, 4, 4, 3, 3, 3, 4, 3, 4, 5, 5, 5}, {4, 4, 4, 3, 3, 3, 3, 3, 4, 5, 4, 5},
        {6, 5, 3, 3, 3, 3, 3, 3, 4, 3, 6}, {6, 5, 3, 3, 3, 2, 3, 4, 3, 6}, {6, 4, 5, 3, 2, 2, 3, 3, 6}, {6, 6, 4, 2, 2, 3, 2, 5},
        {5, 5, 3, 2, 2, 2, 4}, {4, 4, 3, 3, 1, 3}, {4, 4, 2, 1, 3}, {3, 3, 1, 2}, {2, 2, 1}, {1, 1}};
    private static final int[][] ZEROS_BITS = {{1, 3, 2, 3, 2, 3, 2, 3, 2, 3, 2, 3, 2, 3, 2, 1}, {7, 6, 5, 4, 3, 5, 4, 3, 2, 3, 2, 3, 2, 1, 0},
        {5, 7, 6, 5, 4, 3, 4, 3, 2, 3, 2, 1, 1, 0}, {3, 7, 5, 4, 6, 5, 4, 3, 3, 2, 2, 1, 0}, {5, 4, 3, 7, 6, 5, 4, 3, 2, 1, 1, 0},
        {1, 1, 7, 6, 5, 4, 3, 2, 1, 1, 0}, {1, 1, 5, 4, 3, 3, 2, 1, 1, 0}, {1, 1, 1, 3, 3, 2, 2, 1, 0}, {1, 0, 1, 3, 2, 1, 1, 1},
        {1, 0, 1, 3, 2, 1, 1}, {0, 1, 1, 2, 1, 3}, {0, 1, 1, 1, 1}, {0, 1, 1, 1}, {0, 1, 1}, {0, 1}};
    private static final int[][] DC_ZEROS_LEN = {{1, 2, 3, 3}, {1, 2, 2}, {1, 1}};
    private static final int[][] DC_ZEROS_BITS = {{1, 1, 1, 0}, {1, 1, 0}, {1, 0}};
    private static final int[][] RUN_LEN = {{1, 1}, {1, 2, 2}, {2, 2, 2, 2}, {2, 2, 2, 3, 3}, {2, 2, 3, 3, 3, 3}, {2, 3, 3, 3, 3, 3, 3},
        {3, 3, 3, 3, 3, 3, 3, 4, 5, 6, 7, 8, 9, 10, 11}};
    private static final int[][] RUN_BITS = {{1, 0}, {1, 1, 0}, {3, 2, 1, 0}, {3, 2, 1, 1, 0}, {3, 2, 3, 2, 1, 0}, {3, 0, 1, 3, 2, 5, 4},
        {7, 6, 5, 4, 3, 2, 1, 1, 1, 1, 1, 1, 1, 1, 1}};
    /** Table 9-4, codeNum to coded_block_pattern: intra, inter. */
    private static final int[] CBP_INTRA = {47, 31, 15, 0, 23, 27, 29, 30, 7, 11, 13, 14, 39, 43, 45, 46, 16, 3, 5, 10, 12, 19, 21, 26,
        28, 35, 37, 42, 44, 1, 2, 4, 8, 17, 18, 20, 24, 6, 9, 22, 25, 32, 33, 34, 36, 40, 38, 41};
    private static final int[] CBP_INTER = {0, 16, 1, 2, 4, 8, 32, 3, 5, 10, 12, 15, 47, 7, 11, 13, 14, 6, 9, 31, 35, 37, 42, 44,
        33, 34, 36, 40, 39, 43, 45, 46, 17, 18, 20, 24, 19, 21, 26, 28, 23, 27, 29, 30, 22, 25, 38, 41};
    /** Frame zig-zag scan: raster position of each scan index. */
    static final int[] ZIGZAG = {0, 1, 4, 8, 5, 2, 3, 6, 9, 12, 13, 10, 7, 11, 14, 15};

    private final int w, h, mbW;
    private final int[] nz, modes, mvs, refs;
    private final int[][] nzC = new int[2][];
    private ByteArrayOutputStream rbsp;
    private int acc, nacc, skipRun, mb, frameNum, qp;
    private boolean intraPic;

    public Profile90Writer(int width, int height) {
        w = width;
        h = height;
        mbW = w >> 4;
        nz = new int[(w >> 2) * (h >> 2)];
        modes = new int[nz.length];
        nzC[0] = new int[(w >> 3) * (h >> 3)];
        nzC[1] = new int[nzC[0].length];
        mvs = new int[2 * mbW * (h >> 4)];
        refs = new int[mbW * (h >> 4)];
    }

    public void start(boolean intra, int qp) {
        intraPic = intra;
        this.qp = qp;
        frameNum = intra ? 0 : frameNum + 1;
        rbsp = new ByteArrayOutputStream();
        acc = nacc = skipRun = mb = 0;
        ue(0);
        ue(intra ? 7 : 5);
        ue(0);
        u(11, frameNum);
        if (intra) {
            ue(0);
        }
        u(14, frameNum * 2 & 0x3FFF);
        u(intra ? 2 : 3, 0);
        se(qp - 26);
    }

    public void intra(int[] mbModes, int[][] luma, int[][] cb, int[][] cr) {
        mbType(intraPic ? 0 : 5);
        int x0 = (mb % mbW) * 4, y0 = (mb / mbW) * 4, s = w >> 2;
        for (int b = 0; b < 16; b++) {
            int x = x0 + blkX(b), y = y0 + blkY(b), m = mbModes[blkY(b) * 4 + blkX(b)];
            int pred = x > 0 && y > 0 ? Math.min(modes[y * s + x - 1], modes[(y - 1) * s + x]) : 2;
            modes[y * s + x] = m;
            if (m == pred) {
                u(1, 1);
            } else {
                u(4, m < pred ? m : m - 1);
            }
        }
        ue(0);
        residual(CBP_INTRA, luma, cb, cr);
        refs[mb] = -1;
        mvs[2 * mb] = mvs[2 * mb + 1] = 0;
        mb++;
    }

    public void inter(int mvx, int mvy, int[][] luma, int[][] cb, int[][] cr) {
        mbType(0);
        int[] p = predict(false);
        se(mvx - p[0]);
        se(mvy - p[1]);
        fillModes();
        residual(CBP_INTER, luma, cb, cr);
        refs[mb] = 0;
        mvs[2 * mb] = mvx;
        mvs[2 * mb + 1] = mvy;
        mb++;
    }

    public void skip() {
        int[] p = predict(true);
        skipRun++;
        fillModes();
        residual(null, null, null, null);
        refs[mb] = 0;
        mvs[2 * mb] = p[0];
        mvs[2 * mb + 1] = p[1];
        mb++;
    }

    public byte[] end() {
        if (skipRun > 0) {
            ue(skipRun);
        }
        u(1, 1);
        if (nacc > 0) {
            u(8 - nacc, 0);
        }
        return nal(intraPic ? 0x65 : 0x61, rbsp.toByteArray());
    }

    private void mbType(int type) {
        if (!intraPic) {
            ue(skipRun);
            skipRun = 0;
        }
        ue(type);
    }

    private void fillModes() {
        int x0 = (mb % mbW) * 4, y0 = (mb / mbW) * 4, s = w >> 2;
        for (int b = 0; b < 16; b++) {
            modes[(y0 + (b >> 2)) * s + x0 + (b & 3)] = 2;
        }
    }

    private static int blkX(int b) {
        return (b >> 2 & 1) * 2 + (b & 1);
    }

    private static int blkY(int b) {
        return (b >> 3) * 2 + (b >> 1 & 1);
    }

    /** 16x16 motion vector predictor (8.4.1.3), or the P_Skip vector. */
    private int[] predict(boolean forSkip) {
        int x = mb % mbW, y = mb / mbW;
        int a = x > 0 ? mb - 1 : -1, b = y > 0 ? mb - mbW : -1;
        int c = y > 0 && x + 1 < mbW ? mb - mbW + 1 : y > 0 && x > 0 ? mb - mbW - 1 : -1;
        if (forSkip && (a < 0 || b < 0 || refs[a] == 0 && mvs[2 * a] == 0 && mvs[2 * a + 1] == 0
                || refs[b] == 0 && mvs[2 * b] == 0 && mvs[2 * b + 1] == 0)) {
            return new int[2];
        }
        if (b < 0 && c < 0) {
            b = c = a;
        }
        int[] n = {a, b, c};
        int[] r = new int[2];
        int count = 0, only = 0;
        for (int i = 0; i < 3; i++) {
            if (n[i] >= 0 && refs[n[i]] == 0) {
                count++;
                only = n[i];
            }
        }
        for (int k = 0; k < 2; k++) {
            int[] v = new int[3];
            for (int i = 0; i < 3; i++) {
                v[i] = n[i] >= 0 && refs[n[i]] == 0 ? mvs[2 * n[i] + k] : 0;
            }
            r[k] = count == 1 ? mvs[2 * only + k] : Math.max(Math.min(v[0], v[1]), Math.min(Math.max(v[0], v[1]), v[2]));
        }
        return r;
    }

    /** coded_block_pattern, mb_qp_delta and the residual blocks; cbpCodes null = skipped macroblock. */
    private void residual(int[] cbpCodes, int[][] luma, int[][] cb, int[][] cr) {
        int x0 = (mb % mbW) * 4, y0 = (mb / mbW) * 4, s = w >> 2, cs = w >> 3;
        for (int b = 0; b < 16; b++) {
            nz[(y0 + (b >> 2)) * s + x0 + (b & 3)] = 0;
        }
        for (int b = 0; b < 4; b++) {
            nzC[0][(y0 / 2 + (b >> 1)) * cs + x0 / 2 + (b & 1)] = nzC[1][(y0 / 2 + (b >> 1)) * cs + x0 / 2 + (b & 1)] = 0;
        }
        if (cbpCodes == null) {
            return;
        }
        int cbp = 0;
        for (int b = 0; b < 16; b++) {
            if (any(luma == null ? null : luma[blkY(b) * 4 + blkX(b)], 0)) {
                cbp |= 1 << (b >> 2);
            }
        }
        int[][][] ch = {cb, cr};
        int chroma = 0;
        for (int[][] c : ch) {
            for (int b = 0; c != null && b < 5; b++) {
                chroma = Math.max(chroma, any(c[b], b == 0 ? 0 : 1) ? (b == 0 ? 1 : 2) : 0);
            }
        }
        cbp |= chroma << 4;
        int code = 0;
        while (cbpCodes[code] != cbp) {
            code++;
        }
        ue(code);
        if (cbp == 0) {
            return;
        }
        se(0);
        for (int b = 0; b < 16; b++) {
            if ((cbp >> (b >> 2) & 1) != 0) {
                int x = x0 + blkX(b), y = y0 + blkY(b);
                nz[y * s + x] = block(scan(luma[blkY(b) * 4 + blkX(b)], 0), 16, nc(nz, s, x, y));
            }
        }
        for (int c = 0; c < 2 && chroma > 0; c++) {
            block(ch[c] == null || ch[c][0] == null ? new int[4] : ch[c][0], 4, -1);
        }
        for (int c = 0; c < 2 && chroma > 1; c++) {
            for (int b = 0; b < 4; b++) {
                int x = x0 / 2 + (b & 1), y = y0 / 2 + (b >> 1);
                nzC[c][y * cs + x] = block(scan(ch[c] == null ? null : ch[c][b + 1], 1), 15, nc(nzC[c], cs, x, y));
            }
        }
    }

    private static boolean any(int[] levels, int from) {
        for (int i = from; levels != null && i < levels.length; i++) {
            if (levels[i] != 0) {
                return true;
            }
        }
        return false;
    }

    private static int[] scan(int[] raster, int from) {
        int[] r = new int[16 - from];
        for (int i = from; raster != null && i < 16; i++) {
            r[i - from] = raster[ZIGZAG[i]];
        }
        return r;
    }

    /** nC from the left and upper blocks (9.2.1); the whole picture is one slice. */
    private static int nc(int[] grid, int stride, int x, int y) {
        int a = x > 0 ? grid[y * stride + x - 1] : -1, b = y > 0 ? grid[(y - 1) * stride + x] : -1;
        return a >= 0 && b >= 0 ? (a + b + 1) >> 1 : a >= 0 ? a : b >= 0 ? b : 0;
    }

    /** One CAVLC block (coefficients in scan order); returns TotalCoeff. */
    private int block(int[] c, int max, int nc) {
        int tc = 0;
        int[] pos = new int[16];
        for (int i = 0; i < max; i++) {
            if (c[i] != 0) {
                pos[tc++] = i;
            }
        }
        int t1 = 0;
        while (t1 < tc && t1 < 3 && Math.abs(c[pos[tc - 1 - t1]]) == 1) {
            t1++;
        }
        int k = tc * 4 + t1;
        if (nc < 0) {
            u(DC_TOKEN_LEN[k], DC_TOKEN_BITS[k]);
        } else if (nc >= 8) {
            u(6, tc == 0 ? 3 : (tc - 1) << 2 | t1);
        } else {
            int t = nc < 2 ? 0 : nc < 4 ? 1 : 2;
            u(TOKEN_LEN[t][k], TOKEN_BITS[t][k]);
        }
        if (tc == 0) {
            return 0;
        }
        int suffixLength = tc > 10 && t1 < 3 ? 1 : 0;
        for (int i = 0; i < tc; i++) {
            int level = c[pos[tc - 1 - i]];
            if (i < t1) {
                u(1, level < 0 ? 1 : 0);
                continue;
            }
            int code = level > 0 ? 2 * level - 2 : -2 * level - 1;
            if (i == t1 && t1 < 3) {
                code -= 2;
            }
            int prefix, suffixBits, suffix;
            if (suffixLength == 0 && code < 14) {
                prefix = code;
                suffixBits = suffix = 0;
            } else if (suffixLength == 0 && code < 30) {
                prefix = 14;
                suffixBits = 4;
                suffix = code - 14;
            } else if (suffixLength > 0 && code < 15 << suffixLength) {
                prefix = code >> suffixLength;
                suffixBits = suffixLength;
                suffix = code & ((1 << suffixLength) - 1);
            } else {
                prefix = 15;
                suffixBits = 12;
                suffix = code - (suffixLength == 0 ? 30 : 15 << suffixLength);
            }
            u(prefix + 1, 1);
            u(suffixBits, suffix);
            if (suffixLength == 0) {
                suffixLength = 1;
            }
            if (Math.abs(level) > 3 << (suffixLength - 1) && suffixLength < 6) {
                suffixLength++;
            }
        }
        int zeros = pos[tc - 1] + 1 - tc;
        if (tc < max) {
            if (nc < 0) {
                u(DC_ZEROS_LEN[tc - 1][zeros], DC_ZEROS_BITS[tc - 1][zeros]);
            } else {
                u(ZEROS_LEN[tc - 1][zeros], ZEROS_BITS[tc - 1][zeros]);
            }
        }
        for (int i = tc - 1; i > 0 && zeros > 0; i--) {
            int run = pos[i] - pos[i - 1] - 1, t = Math.min(zeros, 7) - 1;
            u(RUN_LEN[t][run], RUN_BITS[t][run]);
            zeros -= run;
        }
        return tc;
    }

    private void u(int n, int v) {
        for (int i = n - 1; i >= 0; i--) {
            acc = acc << 1 | (v >>> i & 1);
            if (++nacc == 8) {
                rbsp.write(acc);
                acc = nacc = 0;
            }
        }
    }

    private void ue(int v) {
        int len = 32 - Integer.numberOfLeadingZeros(v + 1);
        u(len - 1, 0);
        u(len, v + 1);
    }

    private void se(int v) {
        ue(v > 0 ? 2 * v - 1 : -2 * v);
    }

    /** Start code, NAL header and the RBSP with emulation prevention bytes. */
    private static byte[] nal(int header, byte[] data) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(0);
        o.write(0);
        o.write(0);
        o.write(1);
        o.write(header);
        int zeros = 0;
        for (byte b : data) {
            if (zeros == 2 && (b & 0xFF) <= 3) {
                o.write(3);
                zeros = 0;
            }
            o.write(b);
            zeros = b == 0 ? zeros + 1 : 0;
        }
        return o.toByteArray();
    }

    /** SPS (Baseline, frame_num and POC lsb as the slice header has them) and PPS, for outside decoders. */
    public static byte[] parameterSets(int width, int height) {
        Profile90Writer p = new Profile90Writer(16, 16);
        p.rbsp = new ByteArrayOutputStream();
        p.u(24, 66 << 16 | 0xC0 << 8 | 30);
        p.ue(0);
        p.ue(7);
        p.ue(0);
        p.ue(10);
        p.ue(1);
        p.u(1, 0);
        p.ue((width >> 4) - 1);
        p.ue((height >> 4) - 1);
        p.u(4, 0xC);
        byte[] sps = p.end0(0x67);
        p.rbsp = new ByteArrayOutputStream();
        p.ue(0);
        p.ue(0);
        p.u(2, 0);
        p.ue(0);
        p.ue(0);
        p.ue(0);
        p.u(3, 0);
        p.se(0);
        p.se(0);
        p.se(0);
        p.u(3, 0);
        byte[] pps = p.end0(0x68);
        return concat(sps, pps);
    }

    private byte[] end0(int header) {
        u(1, 1);
        if (nacc > 0) {
            u(8 - nacc, 0);
        }
        return nal(header, rbsp.toByteArray());
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            o.write(p, 0, p.length);
        }
        return o.toByteArray();
    }


    // ---- encoder: planes in, syntax out; rec holds the reconstruction, ref the previous one
    private static final int[][] MF = {{13107, 5243, 8066}, {11916, 4660, 7490}, {10082, 4194, 6554}, {9362, 3647, 5825},
        {8192, 3355, 5243}, {7282, 2893, 4559}};
    private static final int[][] V = {{10, 16, 13}, {11, 18, 14}, {13, 20, 16}, {14, 23, 18}, {16, 25, 20}, {18, 29, 23}};
    private static final int[] QPC = {29, 30, 31, 32, 32, 33, 34, 34, 35, 35, 36, 36, 37, 37, 37, 38, 38, 38, 39, 39, 39, 39};
    private int[][] rec, ref;

    public int[][] recon() {
        return rec;
    }

    public byte[] picture(boolean intra, int qp, int[] y, int[] u, int[] v, int... cands) {
        if (rec == null) {
            rec = new int[][] {new int[w * h], new int[w * h / 4], new int[w * h / 4]};
        }
        ref = new int[][] {rec[0].clone(), rec[1].clone(), rec[2].clone()};
        int[][] src = {y, u, v};
        start(intra, qp);
        while (mb < refs.length) {
            int mx = (mb % mbW) * 16, my = (mb / mbW) * 16;
            if (intra) {
                int[] md = new int[16];
                int[][] luma = new int[16][];
                for (int b = 0; b < 16; b++) {
                    int bx = mx + 4 * blkX(b), by = my + 4 * blkY(b), best = 2;
                    long bestSad = Long.MAX_VALUE;
                    for (int m = 0; m < 3; m++) {
                        long sad = m == 0 && by == 0 || m == 1 && bx == 0 ? Long.MAX_VALUE : sad(src[0], w, bx, by, 4, pred4(m, bx, by));
                        if (sad < bestSad || m == 2 && sad == bestSad) {
                            best = m;
                            bestSad = sad;
                        }
                    }
                    md[blkY(b) * 4 + blkX(b)] = best;
                    luma[blkY(b) * 4 + blkX(b)] = code4(src[0], rec[0], w, bx, by, pred4(best, bx, by), qp, true);
                }
                intra(md, luma, chroma(src[1], rec[1], mx / 2, my / 2, null, 0, 0, qp), chroma(src[2], rec[2], mx / 2, my / 2, null, 0, 0, qp));
                continue;
            }
            int[] sk = predict(true), mv = sk;
            long bestSad = sad(src[0], w, mx, my, 16, inter(ref[0], w, h, mx, my, 16, sk[0], sk[1], 4));
            for (int i = 0; i + 1 < cands.length; i += 2) {
                long sad = sad(src[0], w, mx, my, 16, inter(ref[0], w, h, mx, my, 16, cands[i], cands[i + 1], 4));
                if (sad < bestSad) {
                    bestSad = sad;
                    mv = new int[] {cands[i], cands[i + 1]};
                }
            }
            int[] p = inter(ref[0], w, h, mx, my, 16, mv[0], mv[1], 4);
            int[][] luma = new int[16][];
            boolean coded = false;
            for (int b = 0; b < 16; b++) {
                int[] p4 = new int[16];
                for (int i = 0; i < 16; i++) {
                    p4[i] = p[(b / 4 * 4 + i / 4) * 16 + b % 4 * 4 + i % 4];
                }
                luma[b] = code4(src[0], rec[0], w, mx + b % 4 * 4, my + b / 4 * 4, p4, qp, false);
                coded |= any(luma[b], 0);
            }
            int[][] cb = chroma(src[1], rec[1], mx / 2, my / 2, ref[1], mv[0], mv[1], qp);
            int[][] cr = chroma(src[2], rec[2], mx / 2, my / 2, ref[2], mv[0], mv[1], qp);
            for (int b = 0; b < 5; b++) {
                coded |= any(cb[b], 0) || any(cr[b], 0);
            }
            if (mv == sk && !coded) {
                skip();
            } else {
                inter(mv[0], mv[1], luma, cb, cr);
            }
        }
        return end();
    }

    private static long sad(int[] src, int stride, int x, int y, int n, int[] pred) {
        long s = 0;
        for (int i = 0; i < n * n; i++) {
            s += Math.abs(src[(y + i / n) * stride + x + i % n] - pred[i]);
        }
        return s;
    }

    /** Intra 4x4 prediction, modes 0 (vertical), 1 (horizontal), 2 (DC) (8.3.1.2). */
    private int[] pred4(int m, int x, int y) {
        int[] p = new int[16];
        int[] r = rec[0];
        int top = 0, left = 0;
        for (int i = 0; i < 4; i++) {
            top += y > 0 ? r[(y - 1) * w + x + i] : 0;
            left += x > 0 ? r[(y + i) * w + x - 1] : 0;
        }
        int dc = x > 0 && y > 0 ? (top + left + 4) >> 3 : y > 0 ? (top + 2) >> 2 : x > 0 ? (left + 2) >> 2 : 128;
        for (int i = 0; i < 16; i++) {
            p[i] = m == 0 ? r[(y - 1) * w + x + i % 4] : m == 1 ? r[(y + i / 4) * w + x - 1] : dc;
        }
        return p;
    }

    /** n x n block predicted from ref at (x, y) moved by (mvx, mvy) in 1/scale pels (luma: full pels only). */
    private static int[] inter(int[] ref, int pw, int ph, int x, int y, int n, int mvx, int mvy, int scale) {
        int[] p = new int[n * n];
        int fx = scale == 8 ? mvx & 7 : 0, fy = scale == 8 ? mvy & 7 : 0;
        for (int i = 0; i < n * n; i++) {
            int xi = x + i % n + (mvx >> (scale == 8 ? 3 : 2)), yi = y + i / n + (mvy >> (scale == 8 ? 3 : 2));
            p[i] = ((8 - fx) * (8 - fy) * at(ref, pw, ph, xi, yi) + fx * (8 - fy) * at(ref, pw, ph, xi + 1, yi)
                    + (8 - fx) * fy * at(ref, pw, ph, xi, yi + 1) + fx * fy * at(ref, pw, ph, xi + 1, yi + 1) + 32) >> 6;
        }
        return p;
    }

    private static int at(int[] plane, int pw, int ph, int x, int y) {
        return plane[Math.max(0, Math.min(ph - 1, y)) * pw + Math.max(0, Math.min(pw - 1, x))];
    }

    private static int cls(int k) {
        return (k >> 2 & 1) == 0 && (k & 1) == 0 ? 0 : (k >> 2 & 1) == 1 && (k & 1) == 1 ? 1 : 2;
    }

    /** Forward core transform (rows, then columns) of src - pred. */
    private static int[] forward(int[] src, int stride, int x, int y, int[] pred) {
        int[] t = new int[16];
        for (int i = 0; i < 16; i++) {
            t[i] = src[(y + i / 4) * stride + x + i % 4] - pred[i];
        }
        for (int pass = 0; pass < 2; pass++) {
            for (int k = 0; k < 4; k++) {
                int s = pass == 0 ? 4 : 1, o = pass == 0 ? k * 4 : k, st = pass == 0 ? 1 : 4;
                int x0 = t[o], x1 = t[o + st], x2 = t[o + 2 * st], x3 = t[o + 3 * st];
                t[o] = x0 + x1 + x2 + x3;
                t[o + st] = 2 * (x0 - x3) + x1 - x2;
                t[o + 2 * st] = x0 - x1 - x2 + x3;
                t[o + 3 * st] = x0 - x3 - 2 * (x1 - x2);
            }
        }
        return t;
    }

    private static int quant(int c, int mf, int bits, boolean intra) {
        int f = (1 << bits) / (intra ? 3 : 6);
        return c < 0 ? -((-c * mf + f) >> bits) : (c * mf + f) >> bits;
    }

    /** Residual decoding (8.5.12): d = level * V << qp/6 (dc: the 16-position already scaled value), inverse transform, pred + r. */
    private static void inverse(int[] levels, int qp, Integer dc, int[] pred, int[] out, int stride, int x, int y) {
        int[] d = new int[16];
        for (int k = 0; k < 16; k++) {
            d[k] = levels == null ? 0 : levels[k] * V[qp % 6][cls(k)] << (qp / 6);
        }
        if (dc != null) {
            d[0] = dc;
        }
        for (int pass = 0; pass < 2; pass++) {
            for (int k = 0; k < 4; k++) {
                int o = pass == 0 ? k * 4 : k, st = pass == 0 ? 1 : 4;
                int e0 = d[o] + d[o + 2 * st], e1 = d[o] - d[o + 2 * st];
                int e2 = (d[o + st] >> 1) - d[o + 3 * st], e3 = d[o + st] + (d[o + 3 * st] >> 1);
                d[o] = e0 + e3;
                d[o + st] = e1 + e2;
                d[o + 2 * st] = e1 - e2;
                d[o + 3 * st] = e0 - e3;
            }
        }
        for (int i = 0; i < 16; i++) {
            out[(y + i / 4) * stride + x + i % 4] = Math.max(0, Math.min(255, pred[i] + ((d[i] + 32) >> 6)));
        }
    }

    /** Luma 4x4 block: levels (raster) of src - pred; the reconstruction goes to out. */
    private static int[] code4(int[] src, int[] out, int stride, int x, int y, int[] pred, int qp, boolean intra) {
        int[] t = forward(src, stride, x, y, pred);
        for (int k = 0; k < 16; k++) {
            t[k] = quant(t[k], MF[qp % 6][cls(k)], 15 + qp / 6, intra);
        }
        inverse(t, qp, null, pred, out, stride, x, y);
        return t;
    }

    /** One chroma component of a macroblock at (x, y): {dc[4], ac[4][16]...}; intra DC prediction when ref is null. */
    private int[][] chroma(int[] src, int[] out, int x, int y, int[] ref, int mvx, int mvy, int qp) {
        int qpc = qp < 30 ? qp : QPC[qp - 30], cw = w / 2;
        int[][] preds = new int[4][16], t = new int[4][], lv = new int[5][];
        for (int b = 0; b < 4; b++) {
            int bx = x + (b & 1) * 4, by = y + (b >> 1) * 4;
            if (ref != null) {
                preds[b] = inter(ref, cw, h / 2, bx, by, 4, mvx, mvy, 8);
            } else {
                int top = 0, left = 0;
                for (int i = 0; i < 4; i++) {
                    top += y > 0 ? out[(y - 1) * cw + bx + i] : 0;
                    left += x > 0 ? out[(by + i) * cw + x - 1] : 0;
                }
                boolean both = b == 0 || b == 3, useTop = y > 0 && (b != 2 || x == 0), useLeft = x > 0 && (b != 1 || y == 0);
                int dc = both && x > 0 && y > 0 ? (top + left + 4) >> 3 : useTop ? (top + 2) >> 2 : useLeft ? (left + 2) >> 2 : 128;
                java.util.Arrays.fill(preds[b], dc);
            }
            t[b] = forward(src, cw, bx, by, preds[b]);
            lv[b + 1] = new int[16];
            for (int k = 1; k < 16; k++) {
                lv[b + 1][k] = quant(t[b][k], MF[qpc % 6][cls(k)], 15 + qpc / 6, ref == null);
            }
        }
        int[] f = hadamard(t[0][0], t[1][0], t[2][0], t[3][0]);
        lv[0] = new int[4];
        for (int k = 0; k < 4; k++) {
            lv[0][k] = quant(f[k], MF[qpc % 6][0], 16 + qpc / 6, ref == null);
        }
        int[] c = hadamard(lv[0][0], lv[0][1], lv[0][2], lv[0][3]);
        for (int b = 0; b < 4; b++) {
            inverse(lv[b + 1], qpc, (c[b] * V[qpc % 6][0] << (qpc / 6)) >> 1, preds[b], out, cw, x + (b & 1) * 4, y + (b >> 1) * 4);
        }
        return lv;
    }

    private static int[] hadamard(int c0, int c1, int c2, int c3) {
        return new int[] {c0 + c1 + c2 + c3, c0 - c1 + c2 - c3, c0 + c1 - c2 - c3, c0 - c1 - c2 + c3};
    }

    private static void le(byte[] b, int pos, int v, int n) {
        for (int i = 0; i < n; i++) {
            b[pos + i] = (byte) (v >> 8 * i);
        }
    }

    public static byte[] packet(boolean intra, int qp, byte[] nal) {
        byte[] b = new byte[20];
        le(b, 0, intra ? 0x1003 : 0x1004, 2);
        le(b, 8, 0x15, 4);
        b[12] = (byte) qp;
        b[13] = 2;
        le(b, 16, nal.length, 4);
        return concat(b, nal);
    }

    public static byte[] group(int seq, int width, int height, boolean intra, byte[]... packets) {
        byte[] b = new byte[48];
        le(b, 0, 1, 4);
        le(b, 4, seq, 4);
        le(b, 12, 0x1000, 4);
        le(b, 16, 0x1000 + packets.length, 4);
        le(b, 20, width, 2);
        le(b, 22, height, 2);
        le(b, 24, intra ? 0x1001 : 0x1003, 4);
        le(b, 28, 0x1000, 4);
        return concat(b, concat(packets));
    }

    public static byte[] decoderInput(byte[] group) {
        int n = group.length + 8;
        return concat(new byte[] {'$', '$', '$', '$', (byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n}, group);
    }

    public static byte[] fileHeader() {
        byte[] b = new byte[40];
        le(b, 0, 0x484B4834, 4);
        le(b, 18, 0x1001, 2);
        le(b, 28, 0x1001, 4);
        return b;
    }
    /** Writes the HK recording to args[0]: a 32x32 square moving (4, 2) pixels a picture over colour bars, 176x144, 30 pictures, an I picture every 15. */
    public static void main(String[] args) throws IOException {
        int w = 176, h = 144, qp = 14;
        Profile90Writer enc = new Profile90Writer(w, h);
        FileOutputStream o = new FileOutputStream(args[0]);
        o.write(fileHeader());
        for (int f = 0; f < 30; f++) {
            int[][] yuv = {new int[w * h], new int[w * h / 4], new int[w * h / 4]};
            for (int c = 0; c < 3; c++) {
                int s = c == 0 ? 1 : 2;
                for (int i = 0; i < yuv[c].length; i++) {
                    int x = i % (w / s) * s - 8 - 4 * f, y = i / (w / s) * s - 8 - 2 * f, bar = i % (w / s) * s / 16;
                    boolean square = x >= 0 && x < 32 && y >= 0 && y < 32;
                    yuv[c][i] = c == 0 ? (square ? 235 : 40 + 16 * bar) : c == 1 ? (square ? 40 : 80 + 9 * bar) : square ? 200 : 170 - 8 * bar;
                }
            }
            boolean intra = f % 15 == 0;
            o.write(group(f, w, h, intra, packet(intra, qp, enc.picture(intra, qp, yuv[0], yuv[1], yuv[2], -16, -8))));
        }
        o.close();
    }
}
