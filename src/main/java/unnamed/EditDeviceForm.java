/*
 * Shows an edit form pre-filled from a DeviceInfo and writes the user's changes back to it. On
 * Save, commandAction runs a chain of checks. The first failing check shows an alarm alert that
 * returns to this form. If every check passes, the new values are copied into the device, other
 * entries in AppState.getDevices() are scanned for the same address and port, and the result is
 * saved through DeviceStore.updateDevice. Back returns to the device list without saving anything.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class EditDeviceForm extends Form implements CommandListener
{
	/**
	 * Device being edited; the save path writes straight into this object through its setters. A
	 * null device leaves every field empty.
	 */
	private DeviceInfo device;

	private TextField nameField = new TextField(LanguageResources.getString("editdeviceform.field.devicename"), "", 20, TextField.ANY);
	private TextField ipField = new TextField(LanguageResources.getString("editdeviceform.field.deviceip"), "", 64, TextField.ANY);
	/**
	 * NUMERIC with at most 5 characters, so the longest entry is 99999; the range check in
	 * commandAction narrows this to 1..65535.
	 */
	private TextField portField  = new TextField(LanguageResources.getString("editdeviceform.field.deviceport"), "", 5, TextField.NUMERIC );
	private TextField usernameField = new TextField(LanguageResources.getString("editdeviceform.field.deviceusername"), "", 30, TextField.ANY);
	private TextField passwordField = new TextField(LanguageResources.getString("editdeviceform.field.devicepassword"), "", 30, TextField.PASSWORD);
	private Command backCommand = new Command(LanguageResources.getString("editdeviceform.cmd.back"), Command.BACK, 1);
	private Command saveCommand = new Command(LanguageResources.getString("editdeviceform.cmd.save"), Command.ITEM, 1);

	/**
	 * The selected index is stored as the device type: 0 for the first entry, 1 for the second.
	 */
	private ChoiceGroup connectionType = new ChoiceGroup(LanguageResources.getString("editdeviceform.field.iap"), ChoiceGroup.POPUP);

	public EditDeviceForm(DeviceInfo device)
	{
		super(LanguageResources.getString("editdeviceform.title"));
		this.device = device;
		
		// Append order sets the indexes that device types map to. setSelectedIndex in the
		// constructor therefore needs getType() to be 0 or 1, or ChoiceGroup throws
		// IndexOutOfBoundsException.
		connectionType.append("2G or 3G", null);
		connectionType.append("WIFI", null);

		if (this.device != null)
		{
			nameField.setString(device.getName());
			ipField.setString(device.getAddress());
			portField.setString(Integer.toString(device.getPort()));
			usernameField.setString(device.getUserName());
			passwordField.setString(device.getPassword());
			connectionType.setSelectedIndex(device.getType(), true);
		}

		this.append(nameField);
		this.append(ipField);
		this.append(portField);
		this.append(usernameField);
		this.append(passwordField);
		this.append(connectionType);

		this.addCommand(backCommand);
		this.addCommand(saveCommand);

		this.setCommandListener(this);
	}
	  
	/**
	 * Back changes the screen only, so any edits are dropped. Save runs the checks in a fixed
	 * order and stops at the first failure.
	 */
	public final void commandAction(Command c, Displayable d) 
	{
		if (c == backCommand)
		{
			AppState.getDisplay().setCurrent(AppState.getDeviceList());
		}
		else if (c == saveCommand)
		{
			String name = nameField.getString();
			String ip = ipField.getString();
			String port = portField.getString();
			String username = usernameField.getString();
			String password = passwordField.getString();
			int type = connectionType.getSelectedIndex();

			// Each failed check alerts with this form as the next screen, so the user stays here
			// and can correct the value.
			if (name.equals(""))
			{
				AlertUtil.showAlert(LanguageResources.getString("app.error"), LanguageResources.getString("adddeviceform.error.emptyname"), "alarm", AlertType.ALARM, Alert.FOREVER, EditDeviceForm.this);
			}
			else if (name.indexOf('\n')>=0)
			{
				AlertUtil.showAlert(LanguageResources.getString("app.error"), LanguageResources.getString("adddeviceform.error.invalidname"), "alarm", AlertType.ALARM, Alert.FOREVER, EditDeviceForm.this);
			}
			else if (ip.equals(""))
			{
				AlertUtil.showAlert(LanguageResources.getString("app.error"), LanguageResources.getString("adddeviceform.error.emptyip"), "alarm", AlertType.ALARM, Alert.FOREVER, EditDeviceForm.this);
			}
			else if ((ip.indexOf('|')>=0 || ip.indexOf('>')>=0 || ip.indexOf('<')>=0
					 || ip.indexOf('!')>=0 || ip.indexOf('\n')>=0))
			{
				AlertUtil.showAlert(LanguageResources.getString("app.error"), LanguageResources.getString("adddeviceform.error.invalidip"), "alarm", AlertType.ALARM, Alert.FOREVER, EditDeviceForm.this);
			}
			else
			{
				// An empty port is filled in with 8000 and an alert is shown, but nothing is
				// saved. The user has to press Save again to accept the default.
				if (port.equals(""))
				{
					portField.setString(String.valueOf(8000));
					AlertUtil.showAlert(LanguageResources.getString("app.error"), LanguageResources.getString("adddeviceform.error.emptyport") + 8000 + "!", "alarm", AlertType.ALARM, Alert.FOREVER, EditDeviceForm.this);
				}
				else
				{
					// Ports must be 1..65535. For example, 70000 fails, the field is reset to 8000
					// and the save stops.
					if (Integer.parseInt(port) <=0 || Integer.parseInt(port)>=65536)
					{
						portField.setString(String.valueOf(8000));
						AlertUtil.showAlert(LanguageResources.getString("app.error"), LanguageResources.getString("adddeviceform.error.invalidport"), "alarm", AlertType.ALARM, Alert.FOREVER, EditDeviceForm.this);
					}
					else
					{
						if ((username.equals("")) || (password.equals("")))
						{
							AlertUtil.showAlert(LanguageResources.getString("app.error"), LanguageResources.getString("adddeviceform.error.emptyusernameorpwd"), "alarm", AlertType.ALARM, Alert.FOREVER, EditDeviceForm.this);
						}
						else
						{
							// The validated values go into the device before the duplicate scan,
							// so the scan below compares other entries against the new address and
							// port.
							device.setName(name);
							device.setAddress(ip);
							device.setPort(Integer.parseInt(port));
							device.setUserName(username);
							device.setPassword(password);
							device.setType(type);

							DeviceInfo cur;
							for (int i=0; i<AppState.getDevices().size(); i++)
							{
								cur = (DeviceInfo)(AppState.getDevices().elementAt(i));
								if (cur.getAddress().compareTo(device.getAddress())==0
									&& cur.getPort()==device.getPort()
									&& cur.getId()!=device.getId())
								{
									AlertUtil.showAlert(LanguageResources.getString("app.error"), LanguageResources.getString("adddeviceform.error.deviceexist"), "alarm", AlertType.ALARM, Alert.FOREVER, EditDeviceForm.this);
									return;									
								}
							}

							DeviceStore store = new DeviceStore();
							// A result of 1 goes to the device list with a success alert, and -1
							// shows a failure alert here. Any other value leaves the form showing
							// with no alert.
							int ret = store.updateDevice(device);

							if(ret == 1)
							{
								// Flags the list to reload so it shows the edited entry when the
								// alert returns to it.
								AppState.getDeviceList().needsReload = true;
								AlertUtil.showAlert(LanguageResources.getString("app.warning"), LanguageResources.getString("editdeviceform.warning.editdevicesuccess"), "success", AlertType.ALARM, Alert.FOREVER, AppState.getDeviceList());
							}
							else if(ret == -1) // Store Error
							{
								AlertUtil.showAlert(LanguageResources.getString("app.warning"), LanguageResources.getString("editdeviceform.warning.editdevicefail"), "alarm", AlertType.ALARM, Alert.FOREVER, EditDeviceForm.this);
							}
						}
					}
				}
			}
		}
	}
}
