/*
 * Drives the real MIDlet headlessly. It starts the MIDlet once per JVM and saves one device record
 * pointing at a DvrStandIn on loopback. It presses Fire on the device list and polls the Display
 * until the expected screen is current. Channel rows are read by painting into a Recorder that
 * keeps only drawn strings and images, and private fields are read by reflection. AppState and the
 * mcud_device record store carry over between tests. After each test, the session is logged out
 * when loggedIn is set, and dvr is closed when it is non-null.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Headless;

import dvr.DvrStandIn;

/** Log in, the login failures and log out, through the device list and channel list screens (headless MIDlet) against the stand-in DVR. */
public class LoginScreensStandInTest {

	private DvrStandIn dvr;
	/**
	 * Set before the login key press, so a test that fails while waiting still logs out in
	 * cleanup.
	 */
	private boolean loggedIn;

	@BeforeClass
	public static void startMidlet() throws Exception {
		// Headless.main runs only for the first test class in the JVM; later classes reuse the
		// running MIDlet.
		if (AppState.getMidlet() == null) {
			Headless.main(new String[] {"--appclassloader", "system", "com.mobile.midlet.iVMS_Midlet"});
		}
		// Polls up to 100 times at 100 ms, so about 10 s, for the client to appear.
		for (int i = 0; i < 100 && AppState.getClient() == null; i++) {
			Thread.sleep(100);
		}
		assertNotNull(AppState.getClient());
	}

	@After
	public void logOutAndCloseStandIn() throws Exception {
		if (loggedIn) {
			AppState.getClient().logout();
		}
		if (dvr != null) {
			dvr.close();
		}
	}

	/** The device list holding one device at 127.0.0.1:port, shown, with the first row selected. */
	private static DeviceListCanvas deviceList(int port, String password) throws Exception {
		try {
			// Deleting the store leaves exactly one device in the list. The exception when the
			// store doesn't exist yet is ignored.
			RecordStore.deleteRecordStore("mcud_device");
		} catch (Exception noStoreYet) {
		}
		assertTrue(new DeviceStore().saveDevice(new DeviceInfo(0, "dvr", "127.0.0.1", port, "admin", password, 0)) > 0);
		DeviceListCanvas list = new DeviceListCanvas();
		AppState.getDisplay().setCurrent(list);
		// Clears any channel list an earlier test left in AppState.
		AppState.setChannelList(null);
		waitForScreen(DeviceListCanvas.class, list);
		return list;
	}

	/** Waits until the shown screen is an instance of screen (when shown is null) or shown itself. */
	private static Displayable waitForScreen(Class<?> screen, Displayable shown) throws InterruptedException {
		// Up to 300 polls of 50 ms, about 15 s, before failing with the screen actually shown.
		for (int i = 0; i < 300; i++) {
			Displayable current = AppState.getDisplay().getCurrent();
			// A given instance is matched by identity; otherwise any instance of the class
			// matches.
			if (shown == null ? screen.isInstance(current) : current == shown) {
				return current;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no " + screen.getSimpleName() + " shown, but " + AppState.getDisplay().getCurrent());
	}

	private static Object field(Object owner, String name) throws Exception {
		// getDeclaredField searches only the runtime class, so the field must be declared on the
		// concrete screen class, not a superclass.
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	/** Fire on the device list logs in to the selected device. */
	private static Displayable login(DeviceListCanvas list, Class<?> expected) throws Exception {
		// getKeyCode maps the FIRE game action to this device's key code.
		list.keyPressed(list.getKeyCode(Canvas.FIRE));
		return waitForScreen(expected, null);
	}

	private ChannelListScreen logIn(DeviceListCanvas list) throws Exception {
		loggedIn = true;
		return (ChannelListScreen) login(list, ChannelListScreen.class);
	}

	/** Records what paint draws: the texts and the icons. */
	private static final class Recorder extends Graphics {
		/**
		 * Both lists hold entries in draw order; the other drawing calls do nothing.
		 */
		final List<String> texts = new ArrayList<String>();
		final List<Image> icons = new ArrayList<Image>();

		public Font getFont() {
			return Font.getDefaultFont();
		}

		public void setFont(Font font) {
		}

		public int getColor() {
			return 0;
		}

		public void setColor(int rgb) {
		}

		public void fillRect(int x, int y, int width, int height) {
		}

		public void drawString(String s, int x, int y, int anchor) {
			texts.add(s);
		}

		public void drawImage(Image image, int x, int y, int anchor) {
			icons.add(image);
		}
	}

	/** "name online" or "name offline" per row, as drawn page by page (Right turns the page). */
	private static List<String> drawnChannels(ChannelListScreen screen) throws Exception {
		List<String> drawn = new ArrayList<String>();
		Object online = field(screen, "onlineIcon");
		// Page 1 is always painted, because pageCount is read only after a paint. With pageCount
		// 2, pages 1 and 2 are painted, and Right is pressed after each of them.
		for (int page = 1; page == 1 || page <= (Integer) field(screen, "pageCount"); page++) {
			Recorder g = new Recorder();
			screen.paint(g);
			// the header text, then per row: number, icon, name
			for (int row = 0; row < g.icons.size(); row++) {
				// Row r's name sits at text index 2 + 2r. For example, row 1's name is texts[4],
				// after the header, row 0's number and name, and row 1's number. Online means the
				// drawn image is the screen's onlineIcon object itself.
				drawn.add(g.texts.get(2 + 2 * row) + (g.icons.get(row) == online ? " online" : " offline"));
			}
			screen.keyPressed(screen.getKeyCode(Canvas.RIGHT));
		}
		return drawn;
	}

	private static String analog(int id) {
		return LanguageResources.getString("channellist.analoychannel") + id;
	}

	@Test
	public void loginListsAnalogAndIpChannelsOnlineAndOfflineOverPages() throws Exception {
		// Sixteen analog and four IP channels, with channels 2 and 34 offline; 20 rows take more
		// than one page.
		dvr = DvrStandIn.start("port=0", "analog=16", "ip=4", "offline=2,34");
		DeviceListCanvas list = deviceList(dvr.port(), "12345");
		loggedIn = true;
		Form progress = (Form) login(list, Form.class);
		assertEquals(LanguageResources.getString("login.gauge.title"), progress.getTitle());
		assertTrue(progress.get(0) instanceof Gauge);
		ChannelListScreen screen = (ChannelListScreen) waitForScreen(ChannelListScreen.class, null);
		assertNotNull(dvr.waitFor("channel config [99]", 0));

		List<String> expected = new ArrayList<String>();
		for (int id = 1; id <= 16; id++) {
			expected.add(analog(id) + (id == 2 ? " offline" : " online"));
		}
		// IP channels are numbered from 33, so the four are 33 to 36.
		for (int id = 33; id <= 36; id++) {
			expected.add(LanguageResources.getString("channellist.ipchannel") + id + (id == 34 ? " offline" : " online"));
		}
		assertEquals(expected, drawnChannels(screen));
	}

	@Test
	public void failedConfigListsEachAnalogChannelOnceAsOnline() throws Exception {
		// With config=13 the expected list holds only the three analog channels, each online; the
		// two IP channels do not appear.
		dvr = DvrStandIn.start("port=0", "analog=3", "ip=2", "config=13");
		ChannelListScreen screen = logIn(deviceList(dvr.port(), "12345"));
		List<String> expected = new ArrayList<String>();
		for (int id = 1; id <= 3; id++) {
			expected.add(analog(id) + " online");
		}
		assertEquals(expected, drawnChannels(screen));
	}

	@Test
	public void aTapInTheStripBelowAFullPageSelectsNoChannel() throws Exception {
		dvr = DvrStandIn.start("port=0", "analog=16", "ip=4");
		ChannelListScreen screen = logIn(deviceList(dvr.port(), "12345"));
		// Painted once before rowsPerPage is read.
		screen.paint(new Recorder());
		int rows = (Integer) field(screen, "rowsPerPage");
		// the strip below the page's last row, as high as the canvas leaves
		assertTrue(screen.getHeight() > 25 * (rows + 1));
		// With, say, 8 rows per page, the tap lands at y = 225. Fire then brings the real-play
		// warning, not a channel.
		screen.pointerPressed(60, 25 * (rows + 1));
		screen.keyPressed(screen.getKeyCode(Canvas.FIRE));
		Alert alert = (Alert) waitForScreen(Alert.class, null);
		assertEquals(LanguageResources.getString("channellist.warning.realplay"), alert.getString());
	}

	/** The failure alert names the code; dismissing it goes back to the device list. */
	private static void assertLoginFails(int port, String password, int code) throws Exception {
		DeviceListCanvas list = deviceList(port, password);
		Alert alert = (Alert) login(list, Alert.class);
		assertEquals(LanguageResources.getString("login.error.fail") + "(" + code + ")", alert.getString());
		// Calling Alert's static defaultListener with DISMISS_COMMAND acts as the user dismissing
		// the alert.
		Field listener = Alert.class.getDeclaredField("defaultListener");
		listener.setAccessible(true);
		((CommandListener) listener.get(null)).commandAction(Alert.DISMISS_COMMAND, alert);
		waitForScreen(DeviceListCanvas.class, list);
	}

	@Test
	public void wrongPasswordAndAClosedPortEndInTheFailureAlert() throws Exception {
		dvr = DvrStandIn.start("port=0");
		// A wrong password gives code 1. A closed port, tried next, gives 76.
		assertLoginFails(dvr.port(), "54321", 1);
		assertNotNull(dvr.waitFor("wrong user name or password", 0));
		int port = dvr.port();
		dvr.close();
		// Nulled so cleanup doesn't close the same server twice.
		dvr = null;
		assertLoginFails(port, "12345", 76);
	}

	@Test
	public void aLoginFailingBeforeTheGaugeShowsEndsInTheAlertAboveIt() throws Exception {
		dvr = DvrStandIn.start("port=0");
		int port = dvr.port();
		dvr.close();
		dvr = null;
		deviceList(port, "12345");
		ProgressGauge progress = new ProgressGauge("", "");
		Thread login = new Thread(new LoginTask(new DeviceInfo(0, "dvr", "127.0.0.1", port, "admin", "12345", 0), progress));
		login.start();
		// The 300 ms lets the login to the closed port fail before the gauge thread starts. The
		// final check is that the alert is still current after both threads end.
		Thread.sleep(300);
		Thread gauge = new Thread(progress);
		gauge.start();
		gauge.join(5000);
		login.join(5000);
		Thread.sleep(500);
		assertTrue(String.valueOf(AppState.getDisplay().getCurrent()), AppState.getDisplay().getCurrent() instanceof Alert);
	}

	@Test
	public void logoutFromTheChannelListReachesTheDeviceAndShowsTheDeviceList() throws Exception {
		dvr = DvrStandIn.start("port=0");
		DeviceListCanvas list = deviceList(dvr.port(), "12345");
		ChannelListScreen screen = logIn(list);
		// Fires the private logoutCommand as if chosen from the menu. The test then clears
		// loggedIn, because the logout has already happened.
		screen.commandAction((Command) field(screen, "logoutCommand"), screen);
		loggedIn = false;
		assertNotNull(dvr.waitFor("logout [90] user", 5000));
		waitForScreen(DeviceListCanvas.class, list);
	}
}
