/*
 * Builds a read-only screen showing the software name and version, with one Back command that
 * switches the display to the main canvas. All text comes from LanguageResources.getString, so the
 * shared LanguageResources instance must already exist when this form is built.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class AboutForm extends Form
	implements CommandListener
{
	private Command backCommand;
	private TextField nameField;
	private TextField versionField;

	public AboutForm()
	{
		super(LanguageResources.getString("aboutscreen.title"));

		this.backCommand = new Command(LanguageResources.getString("aboutscreen.cmd.back"), Command.BACK, 1);
		// 100 is the maximum length.
		this.nameField = new TextField(LanguageResources.getString("aboutscreen.field.name"), "", 100, TextField.UNEDITABLE);
		// Both fields are UNEDITABLE, so the user cannot change their text. Their values are set
		// after they are appended.
		this.versionField = new TextField(LanguageResources.getString("aboutscreen.field.version"), "", 100, TextField.UNEDITABLE);

		append(this.nameField);
		append(this.versionField);
		this.nameField.setString(LanguageResources.getString("aboutscreen.softwarename"));
		this.versionField.setString(LanguageResources.getString("aboutscreen.version"));
		addCommand(this.backCommand);
		// The form is its own listener, so commandAction receives the Back command.
		setCommandListener(this);
	}

	public final void commandAction(Command c, Displayable d)
	{
		// Back returns to whatever screen AppState.getMainCanvas() holds.
		if (c == this.backCommand)
			AppState.getDisplay().setCurrent(AppState.getMainCanvas());
	}
}
