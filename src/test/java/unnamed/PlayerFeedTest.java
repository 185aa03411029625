package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * The player path of the live view: StreamInput fed as RealPlayTask feeds it (the 40-byte media
 * header with mode 0, then blocks of at most 1024 bytes with mode 1), pictures out through the
 * PictureListener.
 */
public class PlayerFeedTest {

	/** Stands in for the live-view screen: a Canvas that keeps every picture it is given. */
	static final class Screen extends Canvas implements PictureListener {
		final Vector pictures = new Vector();
		volatile int width, height;

		protected void paint(Graphics g) {
		}

		public void setPixels(int[] pixels) {
			pictures.addElement(pixels.clone());
		}

		public void setWidth(int width) {
			this.width = width;
		}

		public void setHeight(int height) {
			this.height = height;
		}

		public void onFirstPicture(int mode) {
		}
	}

	/** A headless phone, so that the screen can be a Canvas (H264Decoder asks it for its size). */
	@BeforeClass
	public static void phone() throws Exception {
		if (DeviceFactory.getDevice() != null) {
			return;
		}
		EmulatorContext context = new EmulatorContext() {
			final DisplayComponent component = new NoUiDisplayComponent();
			final InputMethod input = new J2SEInputMethod();
			final DeviceDisplay display = new J2SEDeviceDisplay(this);
			final FontManager fonts = new J2SEFontManager();

			public DisplayComponent getDisplayComponent() {
				return component;
			}

			public InputMethod getDeviceInputMethod() {
				return input;
			}

			public DeviceDisplay getDeviceDisplay() {
				return display;
			}

			public FontManager getDeviceFontManager() {
				return fonts;
			}

			public InputStream getResourceAsStream(String name) {
				return PlayerFeedTest.class.getResourceAsStream(name);
			}

			public boolean platformRequest(String url) {
				return false;
			}
		};
		DeviceFactory.setDevice(DeviceImpl.create(context, PlayerFeedTest.class.getClassLoader(),
				DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
	}

	static byte[] read(String resource, boolean gzip) throws Exception {
		InputStream in = PlayerFeedTest.class.getResourceAsStream(resource);
		assertNotNull(resource, in);
		if (gzip) {
			in = new GZIPInputStream(in);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		for (int n; (n = in.read(b)) > 0;) {
			out.write(b, 0, n);
		}
		in.close();
		return out.toByteArray();
	}

	/** Feeds a recording (its first 40 bytes are the media header) and waits until no picture comes. */
	static Screen play(String recording) throws Exception {
		byte[] clip = read(recording, false);
		Screen screen = new Screen();
		StreamInput player = new StreamInput();
		assertTrue(player.init(screen) > 0);
		assertTrue(player.feedData(Arrays.copyOf(clip, 40), 40, 0));
		for (int off = 40; off < clip.length; off += 1024) {
			int n = Math.min(1024, clip.length - off);
			assertTrue(player.feedData(Arrays.copyOfRange(clip, off, off + n), n, 1));
			Thread.sleep(5);
		}
		// done when the count has stood still for 2 s
		for (int i = 0, seen = -1, still = 0; i < 120 && still < 4; i++, seen = screen.pictures.size()) {
			still = seen == screen.pictures.size() ? still + 1 : 0;
			Thread.sleep(500);
		}
		player.close();
		return screen;
	}

	/**
	 * ps-reference.gz holds ffmpeg's decoding of the PS recording's video, each picture converted as
	 * YuvToRgbConverter does and cut into 8x8 blocks: per picture, per block in raster order, the
	 * rounded mean of red, green and blue. (Made with ffmpeg from the H.264 stream the recording's
	 * PES packets carry; ffmpeg's own PS reader skips the first P picture of this file.)
	 */
	@Test
	public void psRecordingGivesFfmpegsPictures() throws Exception {
		int w = 176, h = 144, size = (w / 8) * (h / 8) * 3;
		byte[] ref = read("/unnamed/ps-reference.gz", true);
		Screen screen = play("/20090605_141427.mp4");
		assertEquals(w, screen.width);
		assertEquals(h, screen.height);
		// every picture but the first, the last two (the decoder keeps the last unit, the assembler
		// one picture) and the one before each later key picture (decoded in the same call)
		assertTrue("pictures: " + screen.pictures.size(), screen.pictures.size() >= ref.length / size - 4);
		int last = -1;
		for (int p = 0; p < screen.pictures.size(); p++) {
			int[] rgb = (int[]) screen.pictures.elementAt(p);
			assertEquals(w * h, rgb.length);
			byte[] means = new byte[size];
			int k = 0;
			for (int by = 0; by < h; by += 8) {
				for (int bx = 0; bx < w; bx += 8) {
					for (int c = 16; c >= 0; c -= 8) {
						int s = 0;
						for (int y = 0; y < 8; y++) {
							for (int x = 0; x < 8; x++) {
								s += (rgb[(by + y) * w + bx + x] >> c) & 255;
							}
						}
						means[k++] = (byte) ((s + 32) / 64);
					}
				}
			}
			// the reference picture it is closest to must come later than the previous one's
			int best = -1, bestError = Integer.MAX_VALUE;
			for (int f = 0; f < ref.length / size; f++) {
				int error = 0;
				for (int i = 0; i < size; i++) {
					error = Math.max(error, Math.abs((means[i] & 255) - (ref[f * size + i] & 255)));
				}
				if (error < bestError) {
					bestError = error;
					best = f;
				}
			}
			assertTrue("picture " + p + " is reference " + best + ", after " + last, best > last);
			assertTrue("picture " + p + " differs by " + bestError, bestError <= 2);
			last = best;
		}
	}

	/**
	 * A unit whose length field is 0 or negative is passed over, one longer than 46080 bytes is
	 * read whole, and the decoder reads on.
	 */
	@Test
	public void decoderReadsOnPastUnitsOfBadOrLargeLength() throws Exception {
		for (int length : new int[] {0, -100, 48000}) {
			H264Decoder decoder = new H264Decoder(null);
			assertTrue(decoder.initDecoder());
			byte[] unit = new byte[49100];
			for (int i = 0; i < 8; i++) {
				unit[i] = (byte) (i < 4 ? '$' : length >> 8 * (7 - i));
			}
			assertTrue(decoder.getInputBuffer().write(unit, 0, unit.length));
			for (int t = 0; t < 100 && decoder.getInputBuffer().getAvailable() > 0; t++) {
				Thread.sleep(20);
			}
			assertEquals("length " + length, 0, decoder.getInputBuffer().getAvailable());
			decoder.release();
		}
	}

	/** Threads now running H264Decoder's decode loop. */
	private static Set<Thread> decodeThreads() {
		Set<Thread> threads = new HashSet<Thread>();
		for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
			for (StackTraceElement e : thread.getValue()) {
				if (e.getClassName().equals(H264Decoder.class.getName()) && e.getMethodName().equals("runDecodeLoop")) {
					threads.add(thread.getKey());
				}
			}
		}
		return threads;
	}

	@Test
	public void releaseBeforeTheDecodeThreadRunsEndsIt() throws Exception {
		Set<Thread> others = decodeThreads();
		H264Decoder decoder = new H264Decoder(null);
		Set<Thread> own = new HashSet<Thread>();
		// the decode thread first prints a line, so it waits here until release has returned; only
		// its own thread is watched, not those that other tests' players may still start or end
		synchronized (System.out) {
			assertTrue(decoder.initDecoder());
			for (int t = 0; t < 50 && own.isEmpty(); t++) {
				own = decodeThreads();
				own.removeAll(others);
				Thread.sleep(20);
			}
			decoder.release();
		}
		assertFalse(own.isEmpty());
		for (Thread thread : own) {
			thread.join(1000);
			assertFalse(thread.isAlive());
		}
	}

	@Test
	public void firstBlockThatIsNoMediaHeaderFails() {
		StreamInput player = new StreamInput();
		assertTrue(player.init(new Screen()) > 0);
		byte[] block = new byte[40];
		block[0] = 0x00;
		block[1] = 0x00;
		block[2] = 0x01;
		block[3] = (byte) 0xBA;
		assertFalse(player.feedData(block, 40, 0));
		player.close();
	}
}
