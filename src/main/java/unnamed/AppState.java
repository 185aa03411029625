package unnamed;

import com.mobile.midlet.iVMS_Midlet;

import java.util.Vector;

import javax.microedition.lcdui.Display;

/**
 * Static holder for objects shared across screens and threads. Every reference except devices
 * stays null until its setter runs, so any getter may return null.
 */
public final class AppState {
    private static Display display = null;

    // Main MIDlet
    private static iVMS_Midlet midlet = null;

    private static MainCanvas mainCanvas = null;

    private static DeviceListCanvas deviceList = null;
    
    private static ChannelListScreen channelList = null;
    
    private static BrowseScreen browseScreen = null;
    
    /**
     * Created once and never reassigned, so getDevices never returns null and all callers share
     * this one Vector.
     */
    private static Vector devices = new Vector();

    private static DvrClient client = null;

    // Resets the network check counter when set
    public static boolean dataReceived = false;

    // Current state indicator
    private static int state = -1;

    // Error code of the failed step
    private static int errorCode = -1;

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
     * @return the main canvas
     */
    public static MainCanvas getMainCanvas() {
        return AppState.mainCanvas;
    }

    /**
     * @param mainCanvas the main canvas to set
     */
    public static void setMainCanvas(MainCanvas mainCanvas) {
        AppState.mainCanvas = mainCanvas;
    }

    /**
     * @return the devices
     */
    public static Vector getDevices() {
        return AppState.devices;
    }

    /**
     * @return the device list
     */
    public static DeviceListCanvas getDeviceList() {
        return AppState.deviceList;
    }

    /**
     * @param deviceList the device list to set
     */
    public static void setDeviceList(DeviceListCanvas deviceList) {
        AppState.deviceList = deviceList;
    }

    /**
     * @return the DVR client
     */
    public static DvrClient getClient() {
        return AppState.client;
    }

    /**
     * @param client the DVR client to set
     */
    public static void setClient(DvrClient client) {
        AppState.client = client;
    }

    /**
     * @return the channel list
     */
    public static ChannelListScreen getChannelList() {
        return AppState.channelList;
    }

    /**
     * @param channelList the channel list to set
     */
    public static void setChannelList(ChannelListScreen channelList) {
        AppState.channelList = channelList;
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
     * @return the errorCode
     */
    public static int getErrorCode() {
        return AppState.errorCode;
    }

    /**
     * @param errorCode the errorCode to set
     */
    public static void setErrorCode(int errorCode) {
    	AppState.errorCode = errorCode;
    }

	public static BrowseScreen getBrowseScreen() {
		return browseScreen;
	}

	public static void setBrowseScreen(BrowseScreen browseScreen) {
		AppState.browseScreen = browseScreen;
	}
}
