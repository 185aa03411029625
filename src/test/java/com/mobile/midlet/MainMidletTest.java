/*
 * Drives the MIDlet through MicroEmulator's headless phone, acting only as a user would: choosing
 * commands by label, pressing keys, tapping and repainting. Before each test emptyPhone clears
 * AppState's devices and cached list screen and deletes the mcud_device record store, so no device
 * carries over. Screens change on the phone's event thread, so each step first waits for the
 * expected screen class with waitFor. Labels come from the pack of the locale given to start, so
 * press only matches keys that pack defines.
 */
package com.mobile.midlet;

import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import unnamed.AboutForm;
import unnamed.AddDeviceForm;
import unnamed.AppState;
import unnamed.DeviceInfo;
import unnamed.DeviceListCanvas;
import unnamed.EditDeviceForm;
import unnamed.LanguageResources;
import unnamed.MainCanvas;

/**
 * The main MIDlet's jobs, driven through the screens it builds, in MicroEmulator's headless phone
 * (one per test JVM, with its in-memory record stores).
 */
public class MainMidletTest {

	private static Common phone;

	/** Starts the MIDlet as the phone does, with the given locale, and waits for its main screen. */
	private static MainCanvas start(String locale) throws Exception {
		// Set before every start, so a re-initialised MIDlet reads the pack for this locale.
		System.setProperty("microedition.locale", locale);
		if (phone == null) {
			System.setProperty("microedition.platform", "MicroEmulator-2.0");
			// The system class loader makes the MIDlet share AppState's static fields with this
			// test, which reads them directly.
			Headless.main(new String[] { "--appclassloader", "system", iVMS_Midlet.class.getName() });
			phone = (Common) MIDletBridge.getMicroEmulator();
		} else {
			phone.initMIDlet(true);
		}
		return (MainCanvas) waitFor(MainCanvas.class);
	}

	/** What a new VM has: no device list screen and no devices read yet. */
	private static void newVm() {
		// Clears only static state; the record store stays, so a later start reads the saved
		// devices back, as theListIsTheSameAfterARestart relies on.
		AppState.setDeviceList(null);
		AppState.getDevices().removeAllElements();
	}

	@Before
	public void emptyPhone() throws Exception {
		newVm();
		// Deleting the store gives every test a phone with no saved devices; the catch ignores the
		// case where the store does not exist yet.
		try {
			RecordStore.deleteRecordStore("mcud_device");
		} catch (Exception none) {
		}
	}

	private static Displayable current() {
		return AppState.getDisplay().getCurrent();
	}

	/** Polls until a screen of the class is current; the phone shows screens on its event thread. */
	private static Displayable waitFor(Class<?> screen) throws InterruptedException {
		// At most 100 polls 50 ms apart, about 5 s; the null check covers a MIDlet that has not
		// yet set its display.
		for (int i = 0; i < 100; i++) {
			if (AppState.getDisplay() != null && screen.isInstance(current()))
				return current();
			Thread.sleep(50);
		}
		fail("no " + screen.getSimpleName() + " shown, current: " + current());
		return null;
	}

	private static String text(String key) {
		String value = LanguageResources.getString(key);
		// A value equal to its key is taken as a missing entry, which would make label matching
		// meaningless.
		assertNotEquals("pack lacks " + key, key, value);
		return value;
	}

	/** Checks the alert's text and dismisses it, as the phone's Done key does. */
	private static void alertShows(String key) throws Exception {
		Alert alert = (Alert) waitFor(Alert.class);
		assertEquals(text(key), alert.getString());
		// Dismissing through the display lets the alert move on to the screen that follows it.
		display().commandAction(Alert.DISMISS_COMMAND, alert);
	}

	@SuppressWarnings("unchecked")
	private static Vector<Command> commands(Displayable d) throws Exception {
		// MIDP offers no public way to list a screen's commands, so the emulator's own getCommands
		// is called by reflection.
		Method m = Displayable.class.getDeclaredMethod("getCommands");
		m.setAccessible(true);
		return (Vector<Command>) m.invoke(d);
	}

	/** Chooses the screen's command with the label the pack gives the key, as the phone's menu does. */
	private static void press(Displayable d, String key) throws Exception {
		for (Command c : commands(d)) {
			if (c.getLabel().equals(text(key))) {
				display().commandAction(c, d);
				return;
			}
		}
		fail("no command " + key + " on " + d);
	}

	private static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(AppState.getMidlet()).getDisplayAccess();
	}

	/** Draws the current canvas once, as the phone's screen refresh does. */
	private static void paint() {
		// The image is discarded; the call only runs the current canvas's paint code as a screen
		// refresh would.
		display().paint(Image.createImage(240, 320).getGraphics());
	}

	private static DeviceListCanvas deviceList() throws Exception {
		// Always starts from the main screen, so callers must leave the phone there first.
		press(waitFor(MainCanvas.class), "mainwindow.cmd.devicelist");
		DeviceListCanvas list = (DeviceListCanvas) waitFor(DeviceListCanvas.class);
		paint();
		return list;
	}

	private static void fill(Form form, String name, String ip, String port, String user, String password) {
		// The form's first five items must be text fields in this order: name, address, port,
		// user, password.
		String[] values = { name, ip, port, user, password };
		for (int i = 0; i < values.length; i++)
			((TextField) form.get(i)).setString(values[i]);
	}

	private static void addDevice(String name, String ip, String port) throws Exception {
		press(deviceList(), "devicelist.cmd.add");
		Form form = (Form) waitFor(AddDeviceForm.class);
		fill(form, name, ip, port, "admin", "12345");
		press(form, "adddeviceform.cmd.save");
		// The success alert must appear before the list returns; back then leaves the phone on the
		// main screen for the next deviceList.
		alertShows("adddeviceform.warning.adddevicesuccess");
		waitFor(DeviceListCanvas.class);
		paint();
		press(current(), "devicelist.cmd.back");
	}

	private static String names() {
		StringBuffer s = new StringBuffer();
		for (int i = 0; i < AppState.getDevices().size(); i++)
			s.append(i == 0 ? "" : ",").append(((DeviceInfo) AppState.getDevices().elementAt(i)).getName());
		return s.toString();
	}

	@Test
	public void startShowsTheMainScreenWithLogoTitleTickerAndCommands() throws Exception {
		MainCanvas main = start("en");
		assertEquals("DVR Client", main.getTitle());
		assertEquals(text("mainwindow.ticker"), main.getTicker().getString());
		Vector<Command> cmds = commands(main);
		assertEquals(3, cmds.size());
		for (String key : new String[] { "mainwindow.cmd.devicelist", "mainwindow.cmd.about", "mainwindow.cmd.exit" }) {
			boolean found = false;
			for (Command c : cmds)
				found |= c.getLabel().equals(text(key));
			assertTrue(key, found);
		}
		// The logo is drawn in the middle of the black screen.
		Image screen = Image.createImage(main.getWidth(), main.getHeight());
		display().paint(screen.getGraphics());
		int[] middle = new int[1];
		screen.getRGB(middle, 0, 1, main.getWidth() / 2, main.getHeight() / 2, 1, 1);
		assertNotEquals(0x000000, middle[0] & 0xffffff);
	}

	@Test
	public void aPhoneWithoutAPlatformNameStartsToo() throws Exception {
		start("en");
		// clearProperty returns the old value, which the finally block puts back for later tests.
		String platform = System.clearProperty("microedition.platform");
		// Without this the previous MIDlet's display would already satisfy waitFor.
		AppState.setDisplay(null);
		try {
			start("en");
		} finally {
			System.setProperty("microedition.platform", platform);
		}
	}

	@Test
	public void aboutShowsNameAndVersionAndGoesBack() throws Exception {
		press(start("en"), "mainwindow.cmd.about");
		Form about = (Form) waitFor(AboutForm.class);
		assertEquals("DVR Client", ((TextField) about.get(0)).getString());
		assertEquals("1.0.0", ((TextField) about.get(1)).getString());
		press(about, "aboutscreen.cmd.back");
		waitFor(MainCanvas.class);
	}

	@Test
	public void addingADeviceChecksEveryFieldAndRejectsADuplicate() throws Exception {
		start("en");
		addDevice("hall", "192.0.2.10", "8000");
		press(deviceList(), "devicelist.cmd.add");
		Form form = (Form) waitFor(AddDeviceForm.class);
		// Each row breaks one field, in the order name, address, port, user, then a duplicate; the
		// last row differs from hall only by name, so a device with the same address and port
		// counts as existing.
		String[][] cases = {
				{ "", "192.0.2.11", "8000", "admin", "adddeviceform.error.emptyname" },
				{ "a\nb", "192.0.2.11", "8000", "admin", "adddeviceform.error.invalidname" },
				{ "yard", "", "8000", "admin", "adddeviceform.error.emptyip" },
				{ "yard", "192.0.2.11|", "8000", "admin", "adddeviceform.error.invalidip" },
				{ "yard", "192.0.2.11", "", "admin", "adddeviceform.error.emptyport" },
				{ "yard", "192.0.2.11", "0", "admin", "adddeviceform.error.invalidport" },
				{ "yard", "192.0.2.11", "8000", "", "adddeviceform.error.emptyusernameorpwd" },
				{ "yard", "192.0.2.10", "8000", "admin", "adddeviceform.error.deviceexist" } };
		for (String[] c : cases) {
			fill(form, c[0], c[1], c[2], c[3], "12345");
			press(form, "adddeviceform.cmd.save");
			Alert alert = (Alert) waitFor(Alert.class);
			// The empty port alert ends with the port it puts in the field.
			String expected = text(c[4]) + (c[2].equals("") ? "8000!" : "");
			assertEquals(c[4], expected, alert.getString());
			// Puts the form back directly, so the next case fills the same form.
			AppState.getDisplay().setCurrent(form);
			waitFor(AddDeviceForm.class);
		}
		assertEquals("8000", ((TextField) form.get(2)).getString());
		press(form, "adddeviceform.cmd.back");
		waitFor(DeviceListCanvas.class);
		paint();
		// Only hall is stored, so neither a rejected save nor back added anything.
		assertEquals("hall", names());
	}

	@Test
	public void editingADeviceSavesItsNewFields() throws Exception {
		start("en");
		addDevice("hall", "192.0.2.10", "8000");
		press(deviceList(), "devicelist.cmd.edit");
		Form form = (Form) waitFor(EditDeviceForm.class);
		assertEquals("hall", ((TextField) form.get(0)).getString());
		fill(form, "porch", "192.0.2.20", "8001", "admin", "54321");
		press(form, "editdeviceform.cmd.save");
		alertShows("editdeviceform.warning.editdevicesuccess");
		waitFor(DeviceListCanvas.class);
		paint();
		DeviceInfo d = (DeviceInfo) AppState.getDevices().elementAt(0);
		assertEquals("porch 192.0.2.20 8001 54321", d.getName() + " " + d.getAddress() + " " + d.getPort() + " " + d.getPassword());
	}

	@Test
	public void deletingADeviceAsksFirst() throws Exception {
		start("en");
		addDevice("hall", "192.0.2.10", "8000");
		addDevice("yard", "192.0.2.11", "8000");
		DeviceListCanvas list = deviceList();
		// Two devices may be listed in either order, so the expected survivor is read from the
		// list rather than assumed.
		String first = names().split(",")[0];
		// DOWN moves the selection to the second row, so delete targets the last row.
		display().keyPressed(list.getKeyCode(Canvas.DOWN));
		press(list, "devicelist.cmd.delete");
		Form confirm = (Form) waitFor(Form.class);
		// The confirmation is a plain Form whose first item carries the question.
		assertEquals(text("devicelist.confirm.delete"), ((StringItem) confirm.get(0)).getText());
		press(confirm, "devicelist.confirm.delete.yes");
		waitFor(DeviceListCanvas.class);
		paint();
		assertEquals(first, names());
		// the last row went, so the row above it is selected
		press(list, "devicelist.cmd.edit");
		assertEquals(first, ((TextField) ((Form) waitFor(EditDeviceForm.class)).get(0)).getString());
	}

	@Test
	public void aTapBelowTheLastDeviceSelectsNone() throws Exception {
		start("en");
		addDevice("hall", "192.0.2.10", "8000");
		DeviceListCanvas list = deviceList();
		// a tap in row 2, as the phone's touch screen gives it to the canvas
		Method tap = Canvas.class.getDeclaredMethod("pointerPressed", int.class, int.class);
		tap.setAccessible(true);
		tap.invoke(list, 60, 25 * 2 + 5);
		// With no device under the tap, each of login, edit and delete only shows its own
		// devicelist.warning alert.
		for (String command : new String[] { "login", "edit", "delete" }) {
			press(list, "devicelist.cmd." + command);
			alertShows("devicelist.warning." + command);
			waitFor(DeviceListCanvas.class);
		}
	}

	@Test
	public void theListIsTheSameAfterARestart() throws Exception {
		start("en");
		addDevice("hall", "192.0.2.10", "8000");
		addDevice("yard", "192.0.2.11", "9000");
		deviceList();
		String before = names();
		press(current(), "devicelist.cmd.back");
		// Exit ends the MIDlet; newVm then drops what a real restart would, leaving only the
		// record store.
		press(waitFor(MainCanvas.class), "mainwindow.cmd.exit");
		newVm();
		start("en");
		deviceList();
		assertEquals(before, names());
		// A reload may list the devices in either order; both orders are accepted.
		assertTrue(before, before.matches("hall,yard|yard,hall"));
	}

	@Test
	public void theLocalePicksTheLanguagePack() throws Exception {
		String[][] packs = { { "zh-CN", "设备列表" }, { "zh-TW", "設備列表" }, { "es-ES", "Lista de equipos" },
				{ "nl-NL", "Apparatenlijst" }, { "en-US", "Device List" }, { "fr-FR", "Device List" } };
		for (String[] pack : packs) {
			start(pack[0]);
			// Dropping the cached list screen after start makes deviceList build it again with the
			// new pack.
			newVm();
			assertEquals(pack[0], pack[1], deviceList().getTitle());
		}
	}

	@Test
	public void exitEndsTheMidlet() throws Exception {
		press(start("en"), "mainwindow.cmd.exit");
		MIDlet midlet = AppState.getMidlet();
		// Waits up to about 5 s for the emulator to stop reporting this MIDlet as current.
		for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == midlet; i++)
			Thread.sleep(50);
		assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
		// No context left for the MIDlet shows the emulator has ended it.
		assertNull(MIDletBridge.getMIDletContext(midlet));
	}
}
