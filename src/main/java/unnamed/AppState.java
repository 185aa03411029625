package unnamed;

import com.mobile.midlet.iVMS_Midlet;

import java.util.Vector;

import javax.microedition.lcdui.Display;

/**
 * Static holder for objects shared across screens and threads. Every reference except list stays
 * null until its setter runs, so any getter may return null.
 */
public final class AppState {
    private static Display display = null;

    // Main MIDlet
    private static iVMS_Midlet midlet = null;

    private static MainCanvas screen = null;

    private static DeviceListCanvas session = null;
    
    private static ChannelListScreen canvas = null;
    
    private static BrowseScreen watchdog = null;
    
    /**
     * Created once and never reassigned, so getList never returns null and all callers share this
     * one Vector.
     */
    private static Vector list = new Vector();

    private static DvrClient handler = null;

    // Resets the network check counter when set
    public static boolean resetFlag = false;

    // Current state indicator
    private static int state = -1;

    // Last state indicator
    private static int lastState = -1;

    /**
     * @return the display
     */
    public static Display getDisplay() {
        return AppState.display;
    }

    /**
     * @param mAllDisplay the display to set
     */
    public static void setDisplay(Display mAllDisplay) {
        AppState.display = mAllDisplay;
    }

    /**
     * @return the midlet
     */
    public static iVMS_Midlet getMidlet() {
        return AppState.midlet;
    }

    /**
     * @param mIVMS_Midlet the midlet to set
     */
    public static void setMidlet(iVMS_Midlet mIVMS_Midlet) {
        AppState.midlet = mIVMS_Midlet;
    }

    /**
     * @return the screen
     */
    public static MainCanvas getScreen() {
        return AppState.screen;
    }

    /**
     * @param mScreen the screen to set
     */
    public static void setScreen(MainCanvas mScreen) {
        AppState.screen = mScreen;
    }

    /**
     * @return the list
     */
    public static Vector getList() {
        return AppState.list;
    }

    /**
     * @return the session
     */
    public static DeviceListCanvas getSession() {
        return AppState.session;
    }

    /**
     * @param mSession the session to set
     */
    public static void setSession(DeviceListCanvas mSession) {
        AppState.session = mSession;
    }

    /**
     * @return the handler
     */
    public static DvrClient getHandler() {
        return AppState.handler;
    }

    /**
     * @param mHandler the handler to set
     */
    public static void setHandler(DvrClient mHandler) {
        AppState.handler = mHandler;
    }

    /**
     * @return the canvas
     */
    public static ChannelListScreen getCanvas() {
        return AppState.canvas;
    }

    /**
     * @param mCanvas the canvas to set
     */
    public static void setCanvas(ChannelListScreen mCanvas) {
        AppState.canvas = mCanvas;
    }

    /**
     * @return the state
     */
    public static int getState() {
        return AppState.state;
    }

    /**
     * @param mstate the state to set
     */
    public static void setState(int mstate) {
    	AppState.state = mstate;
    }

    /**
     * @return the lastState
     */
    public static int getLastState() {
        return AppState.lastState;
    }

    /**
     * @param mLastState the lastState to set
     */
    public static void setLastState(int mLastState) {
    	AppState.lastState = mLastState;
    }

	public static BrowseScreen getWatchdog() {
		return watchdog;
	}

	public static void setWatchdog(BrowseScreen mWatchdog) {
		AppState.watchdog = mWatchdog;
	}
}
