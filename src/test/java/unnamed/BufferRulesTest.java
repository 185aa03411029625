/*
 * Each test allocates a fresh buffer, fills and drains it until its positions sit near the array's
 * end, then writes data that must wrap and checks the bytes read back. DataBuffer drops everything
 * it holds when a write does not fit; CircularBuffer refuses that write and keeps its data.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** The two ring buffers the stream passes through: order across the wrap, all-or-nothing writes, read caps. */
public class BufferRulesTest {

	private static byte[] ramp(int n, int start) {
		byte[] b = new byte[n];
		// The byte cast keeps the low eight bits, so values repeat every 256 bytes, e.g. start 7
		// gives 7, 8, ... 255, 0, 1.
		for (int i = 0; i < n; i++) b[i] = (byte) (start + i);
		return b;
	}

	@Test
	public void dataBufferKeepsOrderAcrossTheWrapAndReadsAtMost5120() {
		DataBuffer buf = new DataBuffer();
		assertTrue(buf.allocate());
		byte[] out = new byte[51200];
		// Ten writes of 5000 bytes and a full drain leave both positions at 50000.
		for (int i = 0; i < 10; i++) assertTrue(buf.write(new byte[5000], 0, 5000));
		while (buf.getAvailable() > 0) buf.read(out, 0, 5120);
		// positions now at 50000: the next write wraps
		assertTrue(buf.write(ramp(3000, 7), 0, 3000));
		assertEquals(3000, buf.getAvailable());
		assertEquals(3000, buf.read(out, 0, 5120));
		assertArrayEquals(ramp(3000, 7), java.util.Arrays.copyOf(out, 3000));

		assertTrue(buf.write(new byte[6000], 0, 6000));
		// Asked for 6000, the read stops at 5120, leaving 6000 - 5120 = 880.
		assertEquals(5120, buf.read(out, 0, 6000));
		assertEquals(880, buf.getAvailable());

		// a slice of a larger array is stored from its offset, also across the wrap (at 50800)
		assertTrue(buf.write(new byte[43000], 0, 43000));
		while (buf.getAvailable() > 0) buf.read(out, 0, 5120);
		// Offset 1000 of ramp(4000, 1) holds 1001, so the stored slice must start there.
		assertTrue(buf.write(ramp(4000, 1), 1000, 3000));
		assertEquals(3000, buf.read(out, 0, 5120));
		assertArrayEquals(ramp(3000, 1001), java.util.Arrays.copyOf(out, 3000));
	}

	@Test
	public void dataBufferEmptiesWhenAWriteDoesNotFit() {
		DataBuffer buf = new DataBuffer();
		buf.allocate();
		assertTrue(buf.write(new byte[50000], 0, 50000));
		// 50000 held plus 2000 does not fit: the write fails and the data already held is dropped
		// too.
		assertFalse(buf.write(new byte[2000], 0, 2000));
		assertEquals(0, buf.getAvailable());
		// A negative length is refused.
		assertFalse(buf.write(new byte[1], 0, -1));
	}

	@Test
	public void circularBufferRefusesOverflowKeepsDataAndReadsAtMost1024() {
		CircularBuffer ring = new CircularBuffer();
		assertTrue(ring.allocate());
		byte[] out = new byte[1024];
		// 50800 fits and 500 more do not; unlike DataBuffer, the 50800 stay readable, as the drain
		// total below shows.
		assertTrue(ring.write(new byte[50800], 0, 50800));
		assertFalse(ring.write(new byte[500], 0, 500));
		int total = 0;
		for (int n; (n = ring.read(out, 0, 1024)) > 0;) {
			assertTrue(n <= 1024);
			total += n;
		}
		assertEquals(50800, total);
		// writePos 50800: this one wraps
		assertTrue(ring.write(ramp(1000, 3), 0, 1000));
		assertEquals(1000, ring.read(out, 0, 1024));
		assertArrayEquals(ramp(1000, 3), java.util.Arrays.copyOf(out, 1000));
		assertEquals(0, ring.read(out, 0, 1024));
	}

	@Test
	public void circularBufferKeepsTheOffsetsAndReadsAtMostTheLengthAsked() {
		CircularBuffer ring = new CircularBuffer();
		assertTrue(ring.allocate());
		assertTrue(ring.write(ramp(3000, 0), 1000, 2000));
		byte[] out = new byte[600];
		assertEquals(500, ring.read(out, 100, 500));
		// 1000 % 256 = 232, and ramp's byte cast makes a run starting at 1000 equal one starting
		// at 232, so the slice taken from offset 1000 is compared against it.
		assertArrayEquals(ramp(500, 1000 % 256), java.util.Arrays.copyOfRange(out, 100, 600));
		assertEquals(500, ring.read(out, 0, 500));
		assertArrayEquals(ramp(500, 1500 % 256), java.util.Arrays.copyOf(out, 500));
	}
}
