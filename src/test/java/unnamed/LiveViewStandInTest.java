package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.EmulatorContext;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;

import dvr.DvrStandIn;

/**
 * Live view, PTZ and presets: channel 1 opened from the channel list (BrowseScreen, RealPlayTask,
 * PtzTask, PresetScreen) in the headless MIDlet, against the stand-in DVR streaming a recording.
 */
public class LiveViewStandInTest {

	private static final String PS = "/20090605_141427.mp4", HK = "/20090423_092525.mp4";

	private DvrStandIn dvr;
	private ChannelListScreen channels;
	private BrowseScreen screen;

	@BeforeClass
	public static void startMidlet() throws Exception {
		LoginScreensStandInTest.startMidlet();
	}

	@After
	public void stopAndLogOut() throws Exception {
		if (screen != null) {
			screen.stopPlayback();
		}
		if (dvr != null) {
			AppState.getClient().logout();
			dvr.close();
			// Nulling dvr makes a second call, as after the browse test's own call in its loop, do
			// nothing.
			dvr = null;
		}
	}

	/** Logs in to a stand-in streaming the recording, shows a channel list holding channel 1 and chooses Browse. */
	private BrowseScreen browse(String recording, String... options) throws Exception {
		String[] args = Arrays.copyOf(options, options.length + 2);
		args[options.length] = "port=0";
		args[options.length + 1] = "recording=src/main/resources" + recording;
		dvr = DvrStandIn.start(args);
		// The test expects login to return 0.
		assertEquals(0, AppState.getClient().login("127.0.0.1", dvr.port(), "admin", "12345", new LoginDeviceInfo()));
		ChannelInfo one = new ChannelInfo();
		one.id = 1;
		one.status = 1;
		Vector list = new Vector();
		list.addElement(one);
		// A list holding only channel 1, so Browse has exactly that channel to open.
		channels = new ChannelListScreen(new LoginDeviceInfo(), new ChannelTable(), list);
		AppState.getDisplay().setCurrent(channels);
		waitFor(channels);
		press(channels, "channellist.cmd.browse");
		screen = (BrowseScreen) waitFor(BrowseScreen.class);
		assertNotNull(dvr.waitFor("real play [90] user", 5000));
		return screen;
	}

	/** Waits until the shown screen is the given one, or one of the given class. */
	private static Displayable waitFor(Object shown) throws InterruptedException {
		// 600 polls of 50 ms: up to 30 s.
		for (int i = 0; i < 600; i++) {
			Displayable d = AppState.getDisplay().getCurrent();
			// A Class argument matches any instance of it; anything else must be the very object
			// shown.
			if (d == shown || shown instanceof Class && ((Class) shown).isInstance(d)) {
				return d;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("not shown: " + shown + ", but " + AppState.getDisplay().getCurrent());
	}

	@SuppressWarnings("unchecked")
	private static Vector<Command> menu(Displayable d) throws Exception {
		// The screen's commands are read through its declared getCommands, made accessible by
		// reflection.
		Method m = Displayable.class.getDeclaredMethod("getCommands");
		m.setAccessible(true);
		return (Vector<Command>) m.invoke(d);
	}

	private static List<String> commands(Displayable d) throws Exception {
		List<String> labels = new ArrayList<String>();
		for (Command c : menu(d)) {
			labels.add(c.getLabel());
		}
		return labels;
	}

	private static List<String> labels(String... keys) {
		List<String> labels = new ArrayList<String>();
		for (String key : keys) {
			labels.add(LanguageResources.getString(key));
		}
		return labels;
	}

	/** Chooses the command labelled as the pack gives the key, as the phone's menu does. */
	private static void press(Displayable d, String key) throws Exception {
		// Labels come from the loaded pack, so the match works in any language; d must also be its
		// own CommandListener, as each screen here is.
		for (Command c : menu(d)) {
			if (c.getLabel().equals(LanguageResources.getString(key))) {
				((CommandListener) d).commandAction(c, d);
				return;
			}
		}
		fail("no command " + key + " on " + d + ": " + commands(d));
	}

	/** Records the texts paint draws. */
	private static final class Texts extends Graphics {
		final List<String> drawn = new ArrayList<String>();

		public Font getFont() {
			return Font.getDefaultFont();
		}

		public void setFont(Font font) {
		}

		public void setColor(int rgb) {
		}

		public void fillRect(int x, int y, int width, int height) {
		}

		/**
		 * Appends each text in the order paint draws it; font, colour and fill calls record
		 * nothing.
		 */
		public void drawString(String s, int x, int y, int anchor) {
			drawn.add(s);
		}
	}

	private int field(String name) throws Exception {
		Field f = BrowseScreen.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.getInt(screen);
	}

	/** The picture paint draws in the middle of the screen, videoWidth x videoHeight, or null before the first. */
	private int[] drawnPicture() throws Exception {
		Field f = BrowseScreen.class.getDeclaredField("frameBuffer");
		f.setAccessible(true);
		// No frameBuffer yet means no picture has arrived.
		if (f.get(screen) == null) {
			return null;
		}
		int w = screen.getWidth(), h = screen.getHeight(), vw = field("videoWidth"), vh = field("videoHeight");
		Image image = Image.createImage(w, h);
		screen.paint(image.getGraphics());
		int[] rgb = new int[vw * vh];
		// Reads the vw x vh rectangle centred on the screen, e.g. a 176-wide picture on a 240-wide
		// screen starts at x (240 - 176) / 2 = 32.
		image.getRGB(rgb, 0, vw, (w - vw) / 2, (h - vh) / 2, vw, vh);
		return rgb;
	}

	/** Waits until the screen has drawn count different pictures, each one of the given ones. */
	private void picturesDrawn(Vector pictures, int count) throws Exception {
		List<Integer> seen = new ArrayList<Integer>();
		// 150 polls of 100 ms: up to 15 s.
		for (int i = 0; i < 150 && seen.size() < count; i++) {
			int[] drawn = drawnPicture();
			for (int p = 0; drawn != null && p < pictures.size(); p++) {
				int[] picture = (int[]) pictures.elementAt(p);
				boolean same = picture.length == drawn.length;
				for (int k = 0; same && k < drawn.length; k++) {
					// Only the low 24 bits are compared, so the alpha byte of the read-back image
					// does not matter.
					same = ((picture[k] ^ drawn[k]) & 0xffffff) == 0;
				}
				// Each reference picture counts once, however often it is drawn.
				if (same && !seen.contains(p)) {
					seen.add(p);
				}
			}
			Thread.sleep(100);
		}
		assertTrue("pictures drawn: " + seen, seen.size() >= count);
	}

	@Test
	public void browseDrawsTheRecordingsMovingPicturesAndBackClosesTheSocket() throws Exception {
		for (String recording : new String[] {PS, HK}) {
			// the pictures the player makes of the whole recording, fed to it directly
			Vector pictures = PlayerFeedTest.play(recording).pictures;
			browse(recording);
			// Waits up to 2 s for state 5; the loop does not fail by itself, the paint check below
			// does.
			for (int i = 0; i < 100 && AppState.getState() != 5; i++) {
				Thread.sleep(20);
			}
			Texts steps = new Texts();
			screen.paint(steps);
			// The five start-up step labels, in drawing order.
			assertEquals(labels("browsescreen.createplayer", "browsescreen.initplayer", "browsescreen.startrealplay",
					"browsescreen.startnetlistener", "browsescreen.load"), steps.drawn);
			picturesDrawn(pictures, 3);
			press(screen, "browsescreen.cmd.back");
			// The browse screen is gone after Back, so cleanup must not stop its playback.
			screen = null;
			waitFor(channels);
			assertNotNull(dvr.waitFor("real play channel 1: client closed the socket", 2000));
			stopAndLogOut();
		}
	}

	/** Counts the stand-in's PTZ lines for channel 1 with the command. */
	private int sent(int command) {
		int n = 0;
		for (String line : dvr.lines()) {
			// The space before the number and " (" after it make the code match whole: 21 does not
			// count lines for -21 or 210.
			if (line.startsWith("PTZ [90] user ") && line.contains(" channel 1: command " + command + " (")) {
				n++;
			}
		}
		return n;
	}

	/** Waits until the stand-in has printed the PTZ command n times in all. */
	private void waitSent(int command, int n) throws InterruptedException {
		// 60 polls of 50 ms: up to 3 s; the count must then equal n, so extra sends fail too.
		for (int i = 0; i < 60 && sent(command) < n; i++) {
			Thread.sleep(50);
		}
		assertEquals("command " + command, n, sent(command));
	}

	private static void dismiss(Alert alert) throws Exception {
		// Alert's static defaultListener, reached by reflection, is called with DISMISS_COMMAND to
		// dismiss the alert as a user would.
		Field listener = Alert.class.getDeclaredField("defaultListener");
		listener.setAccessible(true);
		((CommandListener) listener.get(null)).commandAction(Alert.DISMISS_COMMAND, alert);
	}

	@Test
	public void aStopAskedBeforeThePlayThreadRunsClosesTheSessionItOpens() throws Exception {
		dvr = DvrStandIn.start("port=0", "recording=src/main/resources" + PS);
		assertEquals(0, AppState.getClient().login("127.0.0.1", dvr.port(), "admin", "12345", new LoginDeviceInfo()));
		final RealPlayTask task = new RealPlayTask(new BrowseScreen(), new PreviewInfo(1, 1, 1));
		Thread stop = new Thread() {
			public void run() {
				task.stopRealPlay();
			}
		};
		stop.start();
		// stopRealPlay is called 300 ms before the play thread starts, so the stop is asked first.
		Thread.sleep(300);
		new Thread(task).start();
		stop.join(10000);
		assertNotNull(dvr.waitFor("real play channel 1: client closed the socket", 3000));
	}

	@Test
	public void standInFallingSilentEndsInTheNetworkInterruptAlert() throws Exception {
		browse(PS, "stopafter=1");
		Alert alert = (Alert) waitFor(Alert.class);
		assertEquals(LanguageResources.getString("app.error.network.interrupt"), alert.getString());
		assertNotNull(dvr.waitFor("real play channel 1: client closed the socket", 2000));
		dismiss(alert);
		waitFor(channels);
		// The browse screen is gone, so cleanup skips stopPlayback.
		screen = null;
	}

	/** Waits for the first picture, then chooses Begin PTZ, offered from then on. */
	private void beginPtz() throws Exception {
		assertEquals(labels("browsescreen.cmd.back"), commands(screen));
		// Up to 100 polls of 100 ms for a first picture; only Back is offered before it.
		for (int i = 0; i < 100 && drawnPicture() == null; i++) {
			Thread.sleep(100);
		}
		assertEquals(labels("browsescreen.cmd.back", "browsescreen.cmd.beginptz"), commands(screen));
		press(screen, "browsescreen.cmd.beginptz");
	}

	/** Waits until the screen draws pictures of the size. */
	private void waitForSize(int width, int height) throws Exception {
		// Up to 5 s for the new size; the picture length then confirms that paint uses it.
		for (int i = 0; i < 100 && (field("videoWidth") != width || field("videoHeight") != height); i++) {
			Thread.sleep(50);
		}
		assertEquals(width + "x" + height, field("videoWidth") + "x" + field("videoHeight"));
		assertEquals(width * height, drawnPicture().length);
	}

	@Test
	public void ptzCommandsKeysAndArrowsSendTheirCommandAndStop() throws Exception {
		// a phone screen twice the picture's width (the area canvases get and the image the phone
		// draws them in), so that fitting the picture to the screen shows
		J2SEDeviceDisplay display = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
		// The display's context and the no-UI component's image are private, so reflection reaches
		// them.
		Field context = J2SEDeviceDisplay.class.getDeclaredField("context"), image = NoUiDisplayComponent.class.getDeclaredField("displayImage");
		context.setAccessible(true);
		image.setAccessible(true);
		Object phone = ((EmulatorContext) context.get(display)).getDisplayComponent(), phoneImage = image.get(phone);
		Rectangle area = display.getDisplayPaintable();
		int width = area.width, height = area.height;
		// 352 x 320, twice the 176 width, so fitting a 176 x 144 picture can show as 352 x 288.
		area.width = 352;
		area.height = 320;
		image.set(phone, new J2SEMutableImage(352, 320));
		// Restored in finally, so later tests keep the phone's own size.
		try {
			ptz();
		} finally {
			area.width = width;
			area.height = height;
			image.set(phone, phoneImage);
		}
	}

	private void ptz() throws Exception {
		browse(PS);
		beginPtz();
		List<String> ptz = labels("browsescreen.cmd.back", "browsescreen.cmd.stopptz", "browsescreen.cmd.enlarge",
				"browsescreen.cmd.up", "browsescreen.cmd.down", "browsescreen.cmd.left", "browsescreen.cmd.right",
				"browsescreen.cmd.zoomin", "browsescreen.cmd.zoomout", "browsescreen.cmd.preset");
		assertEquals(ptz, commands(screen));
		String[] keys = {"up", "down", "left", "right", "zoomin", "zoomout"};
		int[] codes = {21, 22, 23, 24, 11, 12};
		press(screen, "browsescreen.cmd.up");
		waitSent(21, 1);
		// Up's stop, logged as -1 - 21 = -22, must come more than 800 ms after the start.
		long start = System.currentTimeMillis();
		waitSent(-22, 1);
		assertTrue(System.currentTimeMillis() - start > 800);
		for (int k = 1; k < keys.length; k++) {
			press(screen, "browsescreen.cmd." + keys[k]);
			waitSent(codes[k], 1);
		}
		int[] numbers = {Canvas.KEY_NUM2, Canvas.KEY_NUM8, Canvas.KEY_NUM4, Canvas.KEY_NUM6, Canvas.KEY_POUND, Canvas.KEY_STAR};
		// 2, 8, 4, 6, # and * send the same commands as the menu, so each count reaches 2.
		for (int k = 0; k < numbers.length; k++) {
			screen.keyPressed(numbers[k]);
			waitSent(codes[k], 2);
		}
		int[] arrows = {Canvas.UP, Canvas.DOWN, Canvas.LEFT, Canvas.RIGHT};
		for (int k = 0; k < arrows.length; k++) {
			// Arrows go through getKeyCode of each game action; zoom has no arrow here, so its
			// counts stay at 2.
			screen.keyPressed(screen.getKeyCode(arrows[k]));
			waitSent(codes[k], 3);
		}
		// each once more, and each stopped
		for (int k = 0; k < codes.length; k++) {
			// Each start is matched by its stop, -1 - code: 21 gives -22, 11 gives -12; both
			// counts must be exact.
			waitSent(-1 - codes[k], k < 4 ? 3 : 2);
			assertEquals(k < 4 ? 3 : 2, sent(codes[k]));
		}

		// fit to screen, keeping the shape, and back
		press(screen, "browsescreen.cmd.enlarge");
		// Fitting keeps the 176:144 shape: 352 / 176 = 2, so the height is 144 * 2 = 288, within
		// the 320 rows.
		waitForSize(352, 288);
		// Enlarge is replaced by Normal in the same place.
		ptz.set(2, LanguageResources.getString("browsescreen.cmd.normal"));
		assertEquals(ptz, commands(screen));
		press(screen, "browsescreen.cmd.normal");
		waitForSize(176, 144);

		press(screen, "browsescreen.cmd.stopptz");
		assertEquals(labels("browsescreen.cmd.back", "browsescreen.cmd.beginptz"), commands(screen));
		// After Stop PTZ the key 2 sends nothing: the up count stays at 3.
		screen.keyPressed(Canvas.KEY_NUM2);
		Thread.sleep(300);
		assertEquals(3, sent(21));
	}

	@Test
	public void presetSendsGoToPresetAndRefusesAnEmptyOrZeroPosition() throws Exception {
		browse(PS);
		beginPtz();
		press(screen, "browsescreen.cmd.preset");
		PresetScreen form = (PresetScreen) waitFor(PresetScreen.class);
		TextField position = (TextField) form.get(0);
		// At most three digits.
		assertEquals(3, position.getMaxSize());
		// Both an empty and a zero position bring the invalid-position alert and leave the form
		// open.
		for (String invalid : new String[] {"", "0"}) {
			position.setString(invalid);
			press(form, "presetform.cmd.confirm");
			Alert alert = (Alert) waitFor(Alert.class);
			assertEquals(LanguageResources.getString("presetform.invalidpresetpos"), alert.getString());
			dismiss(alert);
			waitFor(form);
		}
		position.setString("999");
		press(form, "presetform.cmd.confirm");
		waitFor(screen);
		// 999 goes out as go-to-preset command 39 with that argument; the refused tries sent
		// nothing, so the count is 1.
		assertNotNull(dvr.waitFor("channel 1: command 39 (go to preset), argument 999", 3000));
		assertEquals(1, sent(39));
	}
}
