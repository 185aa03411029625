package com.hikvision.psdemux;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** PSDEMUX_TEST's recording through the PS demuxer, read in 20 KiB pieces as the MIDlet reads it. */
public class PsDemuxerTest {
	/** The recording's pictures (made by src/test/resources/tools/ps_mux.py); I pictures 0 and 15. */
	private static final int[] LENGTHS = {2216, 414, 448, 242, 185, 327, 309, 319, 340, 452, 666, 468, 570, 503, 526,
		2666, 458, 386, 384, 423, 598, 452, 474, 392, 437, 608, 577, 546, 487, 496};

	/** {type, length, picture number from the pack, width, height, NAL type after the 4-byte start code} per callback */
	private final List<int[]> got = new ArrayList<int[]>();

	public static byte[] recording(String name) throws Exception {
		InputStream in = PsDemuxerTest.class.getResourceAsStream(name);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		for (int n; (n = in.read(b)) > 0;) {
			out.write(b, 0, n);
		}
		return out.toByteArray();
	}

	private final DemuxInput input = new DemuxInput();
	private final PsDemuxer demuxer = new PsDemuxer();
	private final ReadBuffer rb = new ReadBuffer();

	public PsDemuxerTest() {
		input.bufferSize = 100 * 1024;
		input.buffer = new byte[input.bufferSize];
		PsDemuxer.create(input, new PacketListener() {
			public void onPacket(PesPacket p) {
				StreamInfo s = p.context.streamInfo;
				byte[] b = p.buffer;
				assertArrayEquals(new byte[] {0, 0, 0, 1}, new byte[] {b[0], b[1], b[2], b[3]});
				got.add(new int[] {p.type, p.length, s.value, s.width, s.height, b[4] & 31});
			}
		});
		rb.data = new byte[128 * 1024];
	}

	/** Feeds file[from, to) to the same demuxer, keeping the tail it asks for. */
	private int demux(byte[] file, int from, int to) {
		int ret = 0;
		for (int pos = from; pos < to;) {
			System.arraycopy(rb.data, rb.limit - rb.leftover, rb.data, 0, rb.leftover);
			int n = Math.min(20 * 1024, to - pos);
			System.arraycopy(file, pos, rb.data, rb.leftover, n);
			rb.limit = rb.leftover + n;
			pos += n;
			ret = demuxer.demux(rb, input);
		}
		return ret;
	}

	@Test
	public void everyPictureReachesTheListenerInOrder() throws Exception {
		byte[] file = recording("/20090605_141427.mp4");
		assertEquals(PsDemuxer.PSDEMUX_SUCCESS, demux(file, 0, file.length));
		assertEquals(LENGTHS.length, got.size());
		for (int i = 0; i < LENGTHS.length; i++) {
			boolean intra = i % 15 == 0;
			// the PSM makes I pictures type 3 (SPS first), the pack alone type 1
			assertArrayEquals(new int[] {intra ? 3 : 1, LENGTHS[i], i, 176, 144, intra ? 7 : 1}, got.get(i));
		}
	}

	@Test
	public void dataBeforeAnyPsmGivesNothing() throws Exception {
		byte[] file = recording("/20090605_141427.mp4");
		int[] packs = new int[16];
		for (int i = 0, n = 0; n < 16; i++) {
			if (file[i] == 0 && file[i + 1] == 0 && file[i + 2] == 1 && (file[i + 3] & 0xFF) == 0xBA) {
				packs[n++] = i;
			}
		}
		// pictures 1..14: packs and PES without a PSM
		assertEquals(PsDemuxer.PSDEMUX_SUCCESS, demux(file, packs[1], packs[15]));
		assertEquals(0, got.size());
		// once the second PSM arrives, pictures 15..29 come out
		demux(file, packs[15], file.length);
		assertEquals(15, got.size());
		assertEquals(15, got.get(0)[2]);
		assertEquals(LENGTHS[29], got.get(14)[1]);
	}

	@Test
	public void descriptorsAfterALongUnknownOneAreStillRead() {
		byte[] d = new byte[202 + 16];
		d[0] = 0x10;
		d[1] = (byte) 200;
		d[202] = 66;
		d[203] = 14;
		d[208] = 1;
		d[209] = 96;
		DemuxContext context = new DemuxContext();
		assertEquals(d.length, new ProgramParser().parseElements(d, 0, d.length, 0, context));
		assertEquals(352, context.streamInfo.width);
	}
}
