/*
 * Shows an info text with OK and Cancel commands on behalf of a ModalDialog. Choosing either
 * command marks that dialog done, stores resultOk or resultCancel, and then wakes it, so the show
 * call waiting on it returns that result.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

final class ConfirmDialog extends Form
	implements CommandListener
{
	private Command okCommand;
	private Command cancelCommand;
	private ModalDialog dialog;

	public ConfirmDialog(ModalDialog dialog, String title, String info, String ok, String cancel)
	{
		super(title);
		this.dialog = dialog;
		append(info);
		this.okCommand = new Command(ok, Command.OK, 1);
		this.cancelCommand = new Command(cancel, Command.CANCEL, 1);
		addCommand(this.okCommand);
		addCommand(this.cancelCommand);
		setCommandListener(this);
	}

	public final void commandAction(Command c, Displayable d)
	{
		if (c == this.okCommand)
		{
			// setDone and setResult run before wake, so the woken thread sees done as true and
			// reads the matching result.
			this.dialog.setDone(true);
			this.dialog.setResult(ModalDialog.resultOk);
			this.dialog.wake();
		} else if (c == this.cancelCommand)
		{
			this.dialog.setDone(true);
			this.dialog.setResult(ModalDialog.resultCancel);
			this.dialog.wake();
		}
	}
}
