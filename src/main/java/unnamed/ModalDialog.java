package unnamed;

import javax.microedition.lcdui.Display;

/**
 * Blocks the calling thread until a ConfirmDialog command arrives. It must not run on the UI event
 * thread, since that thread delivers the command.
 */
public final class ModalDialog
{
	private boolean done;
	private Display display;
	/**
	 * show returns resultOk or resultCancel. After an interrupt it returns whatever result was
	 * last stored.
	 */
	public static int resultOk = 0;
	public static int resultCancel = 1;
	private int result;

	public ModalDialog(Display display)
	{
		this.done = false;
		this.display = display;
	}

	public final void setResult(int result)
	{
		this.result = result;
	}

	private synchronized boolean isDone()
	{
		return this.done;
	}

	final synchronized void setDone(boolean b)
	{
		this.done = b;
	}

	public final int show(String title, String info, String okCaption, String cancelCaption)
	{
		setDone(false);
		ConfirmDialog form = new ConfirmDialog(this, title, info, okCaption, cancelCaption);
		this.display.setCurrent(form);
		try {
			// isDone is checked again after every wake, so a stray notify doesn't end the wait. The
			// check and the wait hold the lock together, so a wake between them is not lost.
			synchronized (this) {
				while (!isDone())
					wait();
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
			System.out.println("InterruptedException in Dialog.show");
		}
		return this.result;
	}

	public final void wake()
	{
		synchronized (this) {
			notifyAll();
		}
	}
}
