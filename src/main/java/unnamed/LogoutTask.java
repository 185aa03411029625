/*
 * Runs logout and logs the last error code when it returns -1. It then asks the ProgressGauge to
 * stop, waits until that gauge no longer reports running, and shows the device list.
 */
package unnamed;

/**
 * Logs out off the UI thread, then shows the device list even when logout fails.
 */
public final class LogoutTask
	implements Runnable
{
	private ProgressGauge progress = null;

	public LogoutTask(ProgressGauge progress) {
		this.progress = progress;
	}

	public final void run() {
		try {
			if (AppState.getClient().logout() == -1)
			{
				System.out.println("NET_DVR_Logout FAIL,last Code:" + ErrorCode.getLastError());
			}

			awaitStop();

			AppState.getDisplay().setCurrent(AppState.getDeviceList());
		}
		catch (Exception err)
		{
			err.printStackTrace();
		}
	}

	private void awaitStop()
	{
		// stopRequested is set again on every 50 ms pass until running turns false.
		for (this.progress.stopRequested = true; this.progress.running; this.progress.stopRequested = true)
			try {
				Thread.sleep(50L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
	}
}
