package com.mobile.midlet;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.AlertUtil;
import unnamed.AppState;
import unnamed.LanguageResources;
import unnamed.MainCanvas;
import unnamed.DvrClient;

/**
 * MIDlet entry point: picks a language pack, sets up the DVR client, then shows the main
 * canvas.
 */
public class iVMS_Midlet extends MIDlet {

	public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		if (AppState.getClient() != null) {
			AppState.getClient().release();
		}
	}

	protected void pauseApp() {
	}

	/**
	 * Loads the language pack first, because the failure alerts below take their text from it.
	 */
	protected void startApp() {
		String locale = System.getProperty("microedition.locale");
		String platform = System.getProperty("microedition.platform");
		// The locale prefix picks the pack: zh-CN gets cn, zh-TW or zh-HK get tcn, then en, es and
		// nl; any other locale, or none, gets en.
		if (locale != null) {
			// 中文语言包
			if (locale.startsWith("zh-CN")) {
				LanguageResources.getInstance("cn")
						.load("propertity");
			} else if (locale.startsWith("zh-TW")
					|| locale.startsWith("zh-HK")) {
				LanguageResources.getInstance("tcn")
						.load("propertity");
			} else if (locale.startsWith("en")) {
				// 英文语言包
				LanguageResources.getInstance("en")
						.load("propertity");
			} else if (locale.startsWith("es")) {
				// 西班牙语
				LanguageResources.getInstance("es")
						.load("propertity");
			} else if (locale.startsWith("nl")) {
				// 荷兰语
				LanguageResources.getInstance("nl")
						.load("propertity");
			} else {
				// 默认英文语言包
				LanguageResources.getInstance("en")
						.load("propertity");
			}
		} else {
			LanguageResources.getInstance("en").load("propertity");
		}
		boolean ok = false;
		AppState.setDisplay(Display.getDisplay(this));
		AppState.setMidlet(this);
		// 创建播放器
		DvrClient client = new DvrClient();
		// RIM and BlackBerry platforms pass 4096, the value RealPlaySession.play checks on
		// client.platform to build BlackBerry socket URLs; all other platforms, or none, pass 16.
		if (platform != null && (platform.startsWith("RIM") || platform.startsWith("rim")
				|| platform.startsWith("BlackBerry"))) {
			ok = client.init(4096, 1);
		} else {
			ok = client.init(16, 1);
		}
		if (!ok) {
			System.out.println("NET_DVR_Init FAIL");
			AlertUtil.showAlert(
					LanguageResources.getString("app.error"),
					LanguageResources.getString("sdk.error.init"),
					"alarm", AlertType.ALARM, 3,
					null);
			exitApp();
			return;
		}
		// The client is registered once init succeeds, so destroyApp after a failed init releases
		// nothing, and after a failed setConnectTimeout releases the client.
		AppState.setClient(client);
		ok = client.setConnectTimeout(20000);
		if (!ok) {
			System.out.println("NET_DVR_SetConnectTime FAIL");
			AlertUtil.showAlert(
					LanguageResources.getString("app.error"),
					LanguageResources.getString("sdk.error.settime"),
					"alarm", AlertType.ALARM, 3,
					null);
			exitApp();
			return;
		}
		MainCanvas mainCanvas = new MainCanvas();
		AppState.getDisplay().setCurrent(mainCanvas);
	}

	/**
	 * Waits 3 s so the 3-second error alert can be read before the MIDlet is destroyed; if the
	 * sleep is interrupted, the MIDlet is not destroyed.
	 */
	private static void exitApp() {
		try {
			Thread.sleep(3000);
			AppState.getMidlet()
					.destroyApp(false);
			AppState.getMidlet().notifyDestroyed();
		} catch (MIDletStateChangeException e) {
			e.printStackTrace();
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
	}
}
