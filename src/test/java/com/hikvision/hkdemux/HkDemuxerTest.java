package com.hikvision.hkdemux;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** HKDEMUX_TEST's recording through the HK demuxer, read in 20 KiB pieces as the MIDlet reads it. */
public class HkDemuxerTest {
	/** Payload lengths of the recording's pictures (unnamed.Profile90Writer.main); I pictures 0 and 15. */
	private static final int[] PAYLOADS = {1241, 134, 123, 234, 201, 252, 243, 265, 226, 255, 246, 263, 229, 265, 256,
		1566, 212, 248, 234, 259, 215, 272, 256, 266, 227, 258, 245, 267, 224, 268};

	/** {group type, group sequence, frame length} per callback */
	private final List<int[]> got = new ArrayList<int[]>();
	private final List<Integer> results = new ArrayList<Integer>();
	private byte[] frames = new byte[0];

	private void demux(byte[] file) {
		HkDemuxInput frame = new HkDemuxInput();
		frame.capacity = 50 * 1024;
		frame.maxPackets = 3;
		frame.data = new byte[frame.capacity];
		HkDemuxer.create(frame, new PacketListener() {
			public void onPacket(VideoFrame f) {
				got.add(new int[] {f.groupHeader.groupType, f.groupHeader.sequence, f.length});
				frames = Arrays.copyOf(frames, frames.length + f.length);
				System.arraycopy(f.data, 0, frames, frames.length - f.length, f.length);
			}
		});
		HkDemuxer demuxer = new HkDemuxer();
		results.add(0);
		Chunk chunk = new Chunk();
		chunk.bytes = new byte[128 * 1024];
		// after an error the kept tail is parsed again, new bytes or not
		for (int pos = 0; pos < file.length || results.get(results.size() - 1) == HkDemuxer.ErrCode.PARSE_ERROR;) {
			System.arraycopy(chunk.bytes, chunk.length - chunk.leftover, chunk.bytes, 0, chunk.leftover);
			int n = Math.min(20 * 1024, file.length - pos);
			System.arraycopy(file, pos, chunk.bytes, chunk.leftover, n);
			chunk.length = chunk.leftover + n;
			pos += n;
			results.add(demuxer.parseChunk(chunk, frame));
		}
	}

	@Test
	public void everyGroupReachesTheListenerInOrder() throws Exception {
		byte[] file = com.hikvision.psdemux.PsDemuxerTest.recording("/20090423_092525.mp4");
		demux(file);
		assertEquals(PAYLOADS.length, got.size());
		for (int i = 0; i < PAYLOADS.length; i++) {
			// group header, one packet header, the picture
			assertArrayEquals(new int[] {i % 15 == 0 ? 0x1001 : 0x1003, i, 48 + 20 + PAYLOADS[i]}, got.get(i));
		}
		// all but the 40-byte file header, unchanged
		assertArrayEquals(Arrays.copyOfRange(file, 40, file.length), frames);
	}

	@Test
	public void aRecordThatIsNoHeaderIsSkippedToTheNextGroup() throws Exception {
		byte[] file = com.hikvision.psdemux.PsDemuxerTest.recording("/20090423_092525.mp4");
		byte[] bad = new byte[file.length + 60];
		Arrays.fill(bad, 0, 100, (byte) 'X');
		System.arraycopy(file, 40, bad, 100, file.length - 40);
		demux(bad);
		// the error keeps the bytes from the next 01 00 00 00 on, and the next read parses them
		assertEquals(Arrays.asList(0, HkDemuxer.ErrCode.PARSE_ERROR, 1), results);
		assertEquals(30, got.size());
		assertEquals(0, got.get(0)[1]);
	}
}
