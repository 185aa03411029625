package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;

/**
 * Polls AppState.dataReceived every 500 ms. Another thread must keep setting that flag, or this
 * thread raises the network alert after about 20 seconds.
 */
public final class NetCheckThread implements Runnable{

    public boolean stopRequested = false;
    public boolean running = false;
    
    public final void run() {
		System.out.println("MCUD->NetCheck T START");
		this.running = true;
		int count = 0;
		try {
			while (!stopRequested){
				count++;
				if(AppState.dataReceived){
					count = 0;
					AppState.dataReceived = false;
				}
				// 40 passes of 500 ms each means about 20 seconds without a reset. At that point
				// playback stops, an alarm alert is shown, and the thread ends.
				if(count >= 40){
					AppState.getBrowseScreen().stopPlayback();
					AlertUtil.showAlert(LanguageResources.getString("app.warning"),
						LanguageResources.getString("app.error.network.interrupt"), "alarm",
						AlertType.ALARM, Alert.FOREVER,
						AppState.getChannelList());
					break;
		    	}
				Thread.sleep(500);
			}
		}catch (Exception e) {
			e.printStackTrace();
		}finally{
			System.out.println("iVMS->NetCheck T STOP");
			this.running = false;
		}
    }

    // Asks run() to leave its loop; it ends within one 500 ms pass.
    public final void stop() {
		this.stopRequested = true;
    }
}
