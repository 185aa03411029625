package unnamed;

/**
 * Logs out off the UI thread, then shows the session screen even when logout fails.
 */
public final class LogoutTask
	implements Runnable
{
	private LoginProgress state = null;

	public LogoutTask(LoginProgress state) {
		this.state = state;
	}

	public final void run() {
		try {
			int exitCode = AppState.getHandler().logout();
			int error;
			if (exitCode == -1)
			{
				error = ErrorCode.getLastError();
				System.out.println("NET_DVR_Logout FAIL,last Code:" + error);
			}

			awaitStop();

			AppState.getDisplay().setCurrent(AppState.getSession());
		}
		catch (Exception err)
		{
			err.printStackTrace();
		}
	}

	private void awaitStop()
	{
		// Keeps setting stopRequested every 50 ms until running goes false. There is no timeout.
		for (this.state.stopRequested = true; this.state.running; this.state.stopRequested = true)
			try {
				Thread.sleep(50L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
	}
}
