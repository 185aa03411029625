package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Test helper: profile-90 pictures (the restricted H.264 Profile90SliceDecoder reads) and the HK
 * containers, from the H.264 rules (CAVLC Tables 9-4..9-10, motion vector prediction 8.4.1.3).
 * <pre>
 *   Profile90Writer w = new Profile90Writer(48, 32); // multiples of 16; one slice per picture
 *   w.start(true, 28);                // I picture (IDR) at QP 28; start(false, qp): P picture
 *   w.intra(modes, luma, cb, cr);     // I4x4 macroblock (also in P pictures)
 *   w.inter(mvx, mvy, luma, cb, cr);  // P_L0_16x16, vector in quarter pels (mvd worked out here)
 *   w.skip();                         // P_Skip
 *   byte[] nal = w.end();             // 00 00 00 01, 0x65 (I) / 0x61 (P), slice with 03 escapes
 * </pre>
 * Macroblocks in raster order. modes: 16 Intra4x4PredModes, 0 vertical (needs the row above), 1
 * horizontal (needs the column left), 2 DC; luma: 16 blocks of 16 levels; both raster (block
 * 4*row+col, level 4*row+col, row = vertical frequency). cb, cr: [0] 2x2 DC levels, [1..4] the
 * blocks' AC levels ([0] unused). Null = all zero. Slice header as Profile90SliceDecoder.decodeSliceHeader reads
 * it: first_mb 0, slice_type 7/5, pps 0, frame_num u(11), idr_pic_id 0 (I), POC lsb u(14) =
 * 2*frame_num, flags 0, slice_qp_delta; chroma mode DC, mb_qp_delta 0. The loop filter is on; at
 * QP 15 or less it changes nothing.
 *
 * Containers, LE: packet(intra, qp, nal) = 20-byte header (0x1003 I / 0x1004 P, flags 0x15 =
 * standard H.264 + QP 0..51 + 6-tap, QP, filter type 2, length) + nal; group(seq, w, h, intra,
 * packets) = 48-byte header (1, seq, 0, 0x1000, 0x1000 + packets, w16, h16, 0x1001 I / 0x1003 P,
 * 0x1000) + packets; decoderInput(group) = "$$$$" + BE length + group; fileHeader() = 40-byte
 * "4HKH"; parameterSets(w, h) = SPS + PPS for outside decoders.
 *
 * Encoder: picture(intra, qp, y, u, v, mvs) codes planes (y w*h, u, v w/2*h/2), I4x4 with the best
 * of V/H/DC, P with the best of the skip vector and the full-pel candidates mvs (x/y pairs);
 * recon() is its result (the decoder's at QP 15 or less; checked bit-exact against ffmpeg).
 * main(file) writes src/main/resources/20090423_092525.mp4.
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
	private int acc, nacc, skipRun, mb, frameNum;
	private boolean intraPic;

	public Profile90Writer(int width, int height) {
		w = width;
		h = height;
		mbW = w >> 4;
		nz = new int[(w >> 2) * (h >> 2)];
		modes = new int[nz.length];
		nzC[0] = new int[nz.length / 4];
		nzC[1] = new int[nz.length / 4];
		refs = new int[nz.length / 16];
		mvs = new int[2 * refs.length];
	}

	/** -1 for frames; 0 or 1 writes field_pic_flag 1 and this bottom_field_flag (interlaced streams). */
	public int field = -1;

	public void start(boolean intra, int qp) {
		intraPic = intra;
		frameNum = intra ? 0 : frameNum + 1;
		rbsp = new ByteArrayOutputStream();
		acc = nacc = skipRun = mb = 0;
		ue(0, intra ? 7 : 5, 0);
		u(11, frameNum);
		if (field >= 0) {
			u(2, 2 | field);
		}
		if (intra) {
			ue(0);
		}
		u(14, frameNum * 2 & 0x3FFF);
		u(intra ? 2 : 3, 0);
		se(qp - 26);
	}

	public void intra(int[] mbModes, int[][] luma, int[][] cb, int[][] cr) {
		begin(intraPic ? 0 : 5);
		int s = w >> 2;
		for (int b = 0; b < 16; b++) {
			int x = mb % mbW * 4 + blkX(b), y = mb / mbW * 4 + blkY(b), m = mbModes[blkY(b) * 4 + blkX(b)];
			int pred = x > 0 && y > 0 ? Math.min(modes[y * s + x - 1], modes[(y - 1) * s + x]) : 2;
			modes[y * s + x] = m;
			u(m == pred ? 1 : 4, m == pred ? 1 : m < pred ? m : m - 1);
		}
		ue(0);
		residual(CBP_INTRA, luma, cb, cr);
		done(-1, 0, 0);
	}

	public void inter(int mvx, int mvy, int[][] luma, int[][] cb, int[][] cr) {
		begin(0);
		int[] p = predict(false);
		se(mvx - p[0]);
		se(mvy - p[1]);
		residual(CBP_INTER, luma, cb, cr);
		done(0, mvx, mvy);
	}

	public void skip() {
		begin(-1);
		int[] p = predict(true);
		done(0, p[0], p[1]);
	}

	public byte[] end() {
		if (skipRun > 0) {
			ue(skipRun);
		}
		return nal(intraPic ? 0x65 : 0x61);
	}

	/** mb_skip_run (P) and mb_type, or one more skipped macroblock; clears the macroblock's nC counts and modes (DC). */
	private void begin(int type) {
		if (type < 0) {
			skipRun++;
		} else {
			if (!intraPic) {
				ue(skipRun);
			}
			skipRun = 0;
			ue(type);
		}
		int x0 = mb % mbW * 4, y0 = mb / mbW * 4, s = w >> 2;
		for (int b = 0; b < 16; b++) {
			nz[(y0 + b / 4) * s + x0 + b % 4] = 0;
			modes[(y0 + b / 4) * s + x0 + b % 4] = 2;
			nzC[b / 8][(y0 / 2 + b / 2 % 2) * (s / 2) + x0 / 2 + b % 2] = 0;
		}
	}

	private void done(int ref, int mvx, int mvy) {
		refs[mb] = ref;
		mvs[2 * mb] = mvx;
		mvs[2 * mb++ + 1] = mvy;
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
		int[] n = {a, b, c}, r = new int[2], v = new int[3];
		int count = 0, only = 0;
		for (int i = 0; i < 3; i++) {
			if (n[i] >= 0 && refs[n[i]] == 0) {
				count++;
				only = n[i];
			}
		}
		for (int k = 0; k < 2; k++) {
			for (int i = 0; i < 3; i++) {
				v[i] = n[i] >= 0 && refs[n[i]] == 0 ? mvs[2 * n[i] + k] : 0;
			}
			r[k] = count == 1 ? mvs[2 * only + k] : Math.max(Math.min(v[0], v[1]), Math.min(Math.max(v[0], v[1]), v[2]));
		}
		return r;
	}

	/** coded_block_pattern, mb_qp_delta and the residual blocks. */
	private void residual(int[] cbpCodes, int[][] luma, int[][] cb, int[][] cr) {
		int x0 = mb % mbW * 4, y0 = mb / mbW * 4, s = w >> 2, cbp = 0, chroma = 0;
		int[][][] ch = {cb, cr};
		for (int b = 0; b < 16; b++) {
			cbp |= any(luma == null ? null : luma[blkY(b) * 4 + blkX(b)], 0) ? 1 << b / 4 : 0;
		}
		for (int b = 0; b < 10; b++) {
			int[][] c = ch[b / 5];
			chroma = Math.max(chroma, c != null && any(c[b % 5], b % 5 == 0 ? 0 : 1) ? (b % 5 == 0 ? 1 : 2) : 0);
		}
		cbp |= chroma << 4;
		int code = 0;
		while (cbpCodes[code] != cbp) {
			code++;
		}
		ue(code);
		if (cbp != 0) {
			se(0);
		}
		for (int b = 0; b < 16; b++) {
			int x = x0 + blkX(b), y = y0 + blkY(b);
			if ((cbp >> b / 4 & 1) != 0) {
				nz[y * s + x] = block(scan(luma[blkY(b) * 4 + blkX(b)], 0), 16, nc(nz, s, x, y));
			}
		}
		for (int c = 0; c < 2 && chroma > 0; c++) {
			block(ch[c] == null || ch[c][0] == null ? new int[4] : ch[c][0], 4, -1);
		}
		for (int b = 0; b < 8 && chroma > 1; b++) {
			int x = x0 / 2 + b % 2, y = y0 / 2 + b / 2 % 2;
			nzC[b / 4][y * s / 2 + x] = block(scan(ch[b / 4] == null ? null : ch[b / 4][b % 4 + 1], 1), 15, nc(nzC[b / 4], s / 2, x, y));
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

	/** nC from the left and upper blocks (9.2.1). */
	private static int nc(int[] grid, int stride, int x, int y) {
		int a = x > 0 ? grid[y * stride + x - 1] : -1, b = y > 0 ? grid[(y - 1) * stride + x] : -1;
		return a >= 0 && b >= 0 ? (a + b + 1) >> 1 : Math.max(0, Math.max(a, b));
	}

	/** One CAVLC block (coefficients in scan order, nc -1 = chroma DC); returns TotalCoeff. */
	private int block(int[] c, int max, int nc) {
		int tc = 0, t1 = 0;
		int[] pos = new int[16];
		for (int i = 0; i < max; i++) {
			if (c[i] != 0) {
				pos[tc++] = i;
			}
		}
		while (t1 < tc && t1 < 3 && Math.abs(c[pos[tc - 1 - t1]]) == 1) {
			t1++;
		}
		int k = tc * 4 + t1, t = nc < 2 ? 0 : nc < 4 ? 1 : 2;
		if (nc < 0) {
			u(DC_TOKEN_LEN[k], DC_TOKEN_BITS[k]);
		} else if (nc >= 8) {
			u(6, tc == 0 ? 3 : (tc - 1) << 2 | t1);
		} else {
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
			int code = (level > 0 ? 2 * level - 2 : -2 * level - 1) - (i == t1 && t1 < 3 ? 2 : 0);
			if (suffixLength == 0 && code < 14) {
				u(code + 1, 1);
			} else if (suffixLength == 0 && code < 30) {
				u(15, 1);
				u(4, code - 14);
			} else if (suffixLength > 0 && code < 15 << suffixLength) {
				u((code >> suffixLength) + 1, 1);
				u(suffixLength, code);
			} else {
				u(16, 1);
				u(12, code - (suffixLength == 0 ? 30 : 15 << suffixLength));
			}
			suffixLength = Math.max(suffixLength, 1);
			if (Math.abs(level) > 3 << (suffixLength - 1) && suffixLength < 6) {
				suffixLength++;
			}
		}
		int zeros = pos[tc - 1] + 1 - tc;
		if (tc < max) {
			u((nc < 0 ? DC_ZEROS_LEN : ZEROS_LEN)[tc - 1][zeros], (nc < 0 ? DC_ZEROS_BITS : ZEROS_BITS)[tc - 1][zeros]);
		}
		for (int i = tc - 1; i > 0 && zeros > 0; i--) {
			int run = pos[i] - pos[i - 1] - 1;
			u(RUN_LEN[Math.min(zeros, 7) - 1][run], RUN_BITS[Math.min(zeros, 7) - 1][run]);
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

	private void ue(int... values) {
		for (int v : values) {
			int len = 32 - Integer.numberOfLeadingZeros(v + 1);
			u(2 * len - 1, v + 1);
		}
	}

	private void se(int v) {
		ue(v > 0 ? 2 * v - 1 : -2 * v);
	}

	/** rbsp trailing bits; start code, NAL header and the RBSP with emulation prevention bytes. */
	private byte[] nal(int header) {
		u(8 - nacc, 0x80 >> nacc);
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		o.write(new byte[] {0, 0, 0, 1, (byte) header}, 0, 5);
		int zeros = 0;
		for (byte b : rbsp.toByteArray()) {
			if (zeros == 2 && (b & 0xFF) <= 3) {
				o.write(3);
				zeros = 0;
			}
			o.write(b);
			zeros = b == 0 ? zeros + 1 : 0;
		}
		return o.toByteArray();
	}

	/** SPS (Baseline; log2_max_frame_num 11, POC type 0 with 14-bit lsb, 1 reference frame) and PPS. */
	public static byte[] parameterSets(int width, int height) {
		Profile90Writer p = new Profile90Writer(16, 16);
		p.rbsp = new ByteArrayOutputStream();
		p.u(24, 66 << 16 | 0xC0 << 8 | 30);
		p.ue(0, 7, 0, 10, 1);
		p.u(1, 0);
		p.ue((width >> 4) - 1, (height >> 4) - 1);
		p.u(4, 0xC);
		byte[] sps = p.nal(0x67);
		p.rbsp = new ByteArrayOutputStream();
		p.ue(0, 0);
		p.u(2, 0);
		p.ue(0, 0, 0);
		p.u(3, 0);
		p.ue(0, 0, 0);
		p.u(3, 0);
		return concat(sps, p.nal(0x68));
	}

	static byte[] concat(byte[]... parts) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		for (byte[] p : parts) {
			o.write(p, 0, p.length);
		}
		return o.toByteArray();
	}

	// encoder: rec is the reconstruction, ref the previous one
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
		start(intra, qp);
		while (mb < refs.length) {
			int mx = mb % mbW * 16, my = mb / mbW * 16;
			int[][] luma = new int[16][];
			if (intra) {
				int[] md = new int[16];
				for (int b = 0; b < 16; b++) {
					int bx = mx + 4 * blkX(b), by = my + 4 * blkY(b), r = blkY(b) * 4 + blkX(b);
					long best = Long.MAX_VALUE;
					for (int m = 0; m < 3; m++) {
						long sad = m == 0 && by == 0 || m == 1 && bx == 0 ? Long.MAX_VALUE : sad(y, w, bx, by, 4, pred4(m, bx, by));
						if (sad < best || m == 2 && sad == best) {
							md[r] = m;
							best = sad;
						}
					}
					luma[r] = code4(y, rec[0], w, bx, by, pred4(md[r], bx, by), qp, true);
				}
				intra(md, luma, chroma(u, rec[1], mx / 2, my / 2, null, 0, 0, qp), chroma(v, rec[2], mx / 2, my / 2, null, 0, 0, qp));
				continue;
			}
			int[] sk = predict(true), mv = sk;
			long best = sad(y, w, mx, my, 16, inter(ref[0], w, h, mx, my, 16, sk[0], sk[1], 4));
			for (int i = 0; i + 1 < cands.length; i += 2) {
				long sad = sad(y, w, mx, my, 16, inter(ref[0], w, h, mx, my, 16, cands[i], cands[i + 1], 4));
				if (sad < best) {
					best = sad;
					mv = new int[] {cands[i], cands[i + 1]};
				}
			}
			int[] p = inter(ref[0], w, h, mx, my, 16, mv[0], mv[1], 4), p4 = new int[16];
			boolean coded = false;
			for (int b = 0; b < 16; b++) {
				for (int i = 0; i < 16; i++) {
					p4[i] = p[(b / 4 * 4 + i / 4) * 16 + b % 4 * 4 + i % 4];
				}
				luma[b] = code4(y, rec[0], w, mx + b % 4 * 4, my + b / 4 * 4, p4, qp, false);
				coded |= any(luma[b], 0);
			}
			int[][] cb = chroma(u, rec[1], mx / 2, my / 2, ref[1], mv[0], mv[1], qp);
			int[][] cr = chroma(v, rec[2], mx / 2, my / 2, ref[2], mv[0], mv[1], qp);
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
		int[] p = new int[16], r = rec[0];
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

	/** n x n block from ref at (x, y) moved by (mvx, mvy) in 1/scale pels (luma 4: full pels only; chroma 8: bilinear). */
	private static int[] inter(int[] ref, int pw, int ph, int x, int y, int n, int mvx, int mvy, int scale) {
		int[] p = new int[n * n];
		int sh = scale == 8 ? 3 : 2, fx = sh == 3 ? mvx & 7 : 0, fy = sh == 3 ? mvy & 7 : 0;
		for (int i = 0; i < n * n; i++) {
			int xi = x + i % n + (mvx >> sh), yi = y + i / n + (mvy >> sh);
			p[i] = ((8 - fx) * (8 - fy) * at(ref, pw, ph, xi, yi) + fx * (8 - fy) * at(ref, pw, ph, xi + 1, yi)
					+ (8 - fx) * fy * at(ref, pw, ph, xi, yi + 1) + fx * fy * at(ref, pw, ph, xi + 1, yi + 1) + 32) >> 6;
		}
		return p;
	}

	private static int at(int[] plane, int pw, int ph, int x, int y) {
		return plane[Math.max(0, Math.min(ph - 1, y)) * pw + Math.max(0, Math.min(pw - 1, x))];
	}

	/** Position class for the quantiser tables: 0 both even, 1 both odd, 2 mixed. */
	private static int cls(int k) {
		return (k >> 2 & 1) + (k & 1) == 1 ? 2 : k & 1;
	}

	/** Forward core transform of src - pred, rows then columns. */
	private static int[] forward(int[] src, int stride, int x, int y, int[] pred) {
		int[] t = new int[16];
		for (int i = 0; i < 16; i++) {
			t[i] = src[(y + i / 4) * stride + x + i % 4] - pred[i];
		}
		for (int k = 0; k < 8; k++) {
			int o = k < 4 ? k * 4 : k - 4, st = k < 4 ? 1 : 4;
			int x0 = t[o], x1 = t[o + st], x2 = t[o + 2 * st], x3 = t[o + 3 * st];
			t[o] = x0 + x1 + x2 + x3;
			t[o + st] = 2 * (x0 - x3) + x1 - x2;
			t[o + 2 * st] = x0 - x1 - x2 + x3;
			t[o + 3 * st] = x0 - x3 - 2 * (x1 - x2);
		}
		return t;
	}

	private static int quant(int c, int mf, int bits, boolean intra) {
		int f = (1 << bits) / (intra ? 3 : 6);
		return c < 0 ? -((-c * mf + f) >> bits) : (c * mf + f) >> bits;
	}

	/** Residual decoding (8.5.12): level * V << qp/6 (d0 given when dc >= 0), inverse transform, clip(pred + r). */
	private static void inverse(int[] levels, int qp, boolean hasDc, int dc, int[] pred, int[] out, int stride, int x, int y) {
		int[] d = new int[16];
		for (int k = 0; k < 16; k++) {
			d[k] = k == 0 && hasDc ? dc : levels[k] * V[qp % 6][cls(k)] << (qp / 6);
		}
		for (int k = 0; k < 8; k++) {
			int o = k < 4 ? k * 4 : k - 4, st = k < 4 ? 1 : 4;
			int e0 = d[o] + d[o + 2 * st], e1 = d[o] - d[o + 2 * st];
			int e2 = (d[o + st] >> 1) - d[o + 3 * st], e3 = d[o + st] + (d[o + 3 * st] >> 1);
			d[o] = e0 + e3;
			d[o + st] = e1 + e2;
			d[o + 2 * st] = e1 - e2;
			d[o + 3 * st] = e0 - e3;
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
		inverse(t, qp, false, 0, pred, out, stride, x, y);
		return t;
	}

	/** One chroma component of a macroblock at (x, y): {dc[4], ac[16] x 4}; intra DC prediction (8.3.4) when ref is null. */
	private int[][] chroma(int[] src, int[] out, int x, int y, int[] ref, int mvx, int mvy, int qp) {
		int qpc = qp < 30 ? qp : QPC[qp - 30], cw = w / 2;
		int[][] preds = new int[4][16], t = new int[4][], lv = new int[5][];
		for (int b = 0; b < 4; b++) {
			int bx = x + (b & 1) * 4, by = y + (b >> 1) * 4, top = 0, left = 0;
			for (int i = 0; i < 4 && ref == null; i++) {
				top += y > 0 ? out[(y - 1) * cw + bx + i] : 0;
				left += x > 0 ? out[(by + i) * cw + x - 1] : 0;
			}
			boolean both = b == 0 || b == 3, useTop = y > 0 && (b != 2 || x == 0), useLeft = x > 0 && (b != 1 || y == 0);
			Arrays.fill(preds[b], both && x > 0 && y > 0 ? (top + left + 4) >> 3 : useTop ? (top + 2) >> 2 : useLeft ? (left + 2) >> 2 : 128);
			if (ref != null) {
				preds[b] = inter(ref, cw, h / 2, bx, by, 4, mvx, mvy, 8);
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
			inverse(lv[b + 1], qpc, true, (c[b] * V[qpc % 6][0] << (qpc / 6)) >> 1, preds[b], out, cw, x + (b & 1) * 4, y + (b >> 1) * 4);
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
		le(b, 20, width | height << 16, 4);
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

	/** The HK recording: a 32x32 square moving (4, 2) pixels a picture over colour bars, 176x144, 30 pictures, I every 15. */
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
