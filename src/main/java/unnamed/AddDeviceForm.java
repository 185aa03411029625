/*
 * A form that collects a device's name, address, port, credentials and connection type, checks
 * them when Save is pressed, and stores a new DeviceInfo through DeviceStore. The saving flag
 * blocks overlapping saves. It is cleared whenever an alert sends the user back to this form and
 * when an exception occurs. It stays set after a successful save or the device-limit case, where
 * the alert leads to the device list instead. Checks run in order (name, address, port,
 * credentials, duplicate), and the first failure stops the save.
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

/**
 * 添加设备窗体
 */
public final class AddDeviceForm extends Form implements CommandListener
{
	// 返回按钮
	private Command backCommand = new Command(
			LanguageResources.getString("adddeviceform.cmd.back"),
			Command.BACK, 1);
	// 保存按钮
	private Command saveCommand = new Command(
			LanguageResources.getString("adddeviceform.cmd.save"),
			Command.ITEM, 1);
	//设备名称
	private TextField nameField = new TextField(
			LanguageResources.getString("adddeviceform.field.devicename"), "",
			20, TextField.ANY);
	// IP地址
	private TextField ipField = new TextField(
			LanguageResources.getString("adddeviceform.field.deviceip"), "",
			64, TextField.ANY);
	//端口
	private TextField portField = new TextField(
			LanguageResources.getString("adddeviceform.field.deviceport"), "",
			5, TextField.NUMERIC);
	//用户名
	private TextField usernameField = new TextField(
			LanguageResources.getString("adddeviceform.field.deviceusername"),
			"", 30, TextField.ANY);
	// 密码
	private TextField passwordField = new TextField(
			LanguageResources.getString("adddeviceform.field.devicepassword"),
			"", 30, TextField.PASSWORD);
	// IAP类型选择
	private ChoiceGroup connectionTypeGroup = new ChoiceGroup(
			LanguageResources.getString("adddeviceform.field.iap"),
			ChoiceGroup.POPUP);

	// 保存标记
	private boolean saving = false;

	public AddDeviceForm()
	{
		super(LanguageResources.getString("adddeviceform.title"));
		saving = false;
		// 下面添加选择项
		append(nameField);
		append(ipField);
		append(portField);
		append(usernameField);
		append(passwordField);

		// Index 0 is "2G or 3G" and index 1 is "WIFI"; the selected index becomes the last
		// DeviceInfo constructor argument when saving.
		connectionTypeGroup.append("2G or 3G", null);
		connectionTypeGroup.append("WIFI", null);

		append(connectionTypeGroup);

		addCommand(backCommand);
		addCommand(saveCommand);
		setCommandListener(this);
	}

	/**
	 * Back returns to the device list without saving; any other command except Save is ignored.
	 */
	public final void commandAction(Command c, Displayable arg1)
	{
		// 如果按了返回按钮
		if (c == backCommand)
		{
			// 设置当前显示窗口
			AppState.getDisplay().setCurrent(AppState.getDeviceList());
			return;
		}
		// 如果按了保存按钮
		if (c == saveCommand)
		{
			try
			{
				// A Save pressed while an earlier one still holds the flag returns without doing
				// anything.
				if (saving)
				{
					return;
				}
				saving = true;
				String name = nameField.getString();
				String ip = ipField.getString();
				String port = portField.getString();
				String username = usernameField.getString();
				String password = passwordField.getString();
				int type = connectionTypeGroup.getSelectedIndex();
				// 如果名称为空
				if (name.equals(""))
				{
					AlertUtil
							.showAlert(
									LanguageResources.getString("app.warning"),
									LanguageResources
											.getString("adddeviceform.error.emptyname"),
									"alarm", AlertType.ALARM, Alert.FOREVER, this);
					saving = false;
					return;
				}
				// 如果名称包含换行
				if (name.indexOf('\n') >= 0)
				{
					AlertUtil
							.showAlert(
									LanguageResources.getString("app.error"),
									LanguageResources
											.getString("adddeviceform.error.invalidname"),
									"alarm", AlertType.ALARM, Alert.FOREVER, this);
					saving = false;
					return;
				}
				if (ip.equals(""))
				{
					// 如果ip地址为空
					AlertUtil.showAlert(LanguageResources
							.getString("app.error"), LanguageResources
							.getString("adddeviceform.error.emptyip"),
							"alarm", AlertType.ALARM, Alert.FOREVER, this);
					saving = false;
					return;
				} else
				{
					// A non-empty address is still rejected if it contains '|', '>', '<', '!' or a
					// newline.
					if ((ip.indexOf('|') >= 0) || (ip.indexOf('>') >= 0)
							|| (ip.indexOf('<') >= 0) || (ip.indexOf('!') >= 0)
							|| (ip.indexOf('\n') >= 0))
					{
						AlertUtil
								.showAlert(
										LanguageResources
												.getString("app.error"),
										LanguageResources
												.getString("adddeviceform.error.invalidip"),
										"alarm", AlertType.ALARM, Alert.FOREVER, this);
						saving = false;
						return;
					}
				}

				// An empty port is filled with 8000 and the alert shows that default, but the save
				// still stops, so the user must press Save again.
				if (port.equals(""))
				{
					// 如果端口为空
					portField.setString(String.valueOf(8000));
					AlertUtil.showAlert(LanguageResources
							.getString("app.error"), LanguageResources
							.getString("adddeviceform.error.emptyport")
							+ 8000 + "!", "alarm", AlertType.ALARM, Alert.FOREVER, this);
					saving = false;
					return;
				} else
				{
					// The accepted range is 1..65535. Text that is not a number, such as a lone
					// '-', counts as out of range.
					int portNumber;
					try
					{
						portNumber = Integer.parseInt(port);
					} catch (NumberFormatException e)
					{
						portNumber = 0;
					}
					// For example, "65535" passes, while "0", "65536" and "-" fail; the field is
					// then reset to 8000 and the save stops.
					if ((portNumber <= 0)
							|| (portNumber >= 65536))
					{
						// 如果端口非法
						portField.setString(String.valueOf(8000));
						AlertUtil.showAlert(LanguageResources
								.getString("app.error"), LanguageResources
								.getString("adddeviceform.error.invalidport"),
								"alarm", AlertType.ALARM, Alert.FOREVER, this);
						saving = false;
						return;
					}
				}
				// Both the username and the password must be non-empty.
				if (username.equals("") || password.equals(""))
				{
					// 如果用户名和密码为空
					AlertUtil
							.showAlert(LanguageResources
									.getString("app.error"),
									LanguageResources
											.getString("adddeviceform.error.emptyusernameorpwd"),
									"alarm", AlertType.ALARM, Alert.FOREVER, this);
					saving = false;
					return;
				}
				// 唯一化的判断
				DeviceInfo device = new DeviceInfo(0, name, ip, Integer
						.parseInt(port), username, password, type);
				// Two entries count as duplicates only when the address strings and the ports are
				// both equal; the same address with another port is accepted, and names are not
				// compared. The Integer.parseInt above cannot fail here, because the range check
				// already parsed the port.
				for (int i = 0; i < AppState.getDevices().size(); i++)
				{
					DeviceInfo existing = (DeviceInfo) AppState.getDevices()
							.elementAt(i);
					if (existing.getAddress().compareTo(device.getAddress()) == 0)
					{
						if (existing.getPort() == device.getPort())
						{
							AlertUtil
									.showAlert(
											LanguageResources
													.getString("app.error"),
											LanguageResources
													.getString("adddeviceform.error.deviceexist"),
											"alarm", AlertType.ALARM, Alert.FOREVER, this);
							saving = false;
							return;
						}
					}
				}
				// 存储设备信息
				DeviceStore dao = new DeviceStore();
				// A positive result means the device was stored, -1 means the store failed, and -2
				// means the limit was reached (the alert appends 64). Any other value returns
				// silently without an alert.
				int result = dao.saveDevice(device);
                // 如果保存成功
				if (result > 0)
				{
					// 列表项页面选择为1
					AppState.getDeviceList().page = 1;
					AppState.getDeviceList().selectedRow = 1;
					AppState.getDeviceList().needsReload = true;
					// 显示新设备添加成功
					AlertUtil
							.showAlert(
									LanguageResources.getString("app.warning"),
									LanguageResources
											.getString("adddeviceform.warning.adddevicesuccess"),
									"success", AlertType.ALARM, Alert.FOREVER,
									AppState.getDeviceList());
					return;
				} else
				{
					// 如果为-1
					if (result == -1)
					{
						// 提示设备信息存储失败
						AlertUtil
								.showAlert(
										LanguageResources
												.getString("app.warning"),
										LanguageResources
												.getString("adddeviceform.warning.adddevicefail"),
										"alarm", AlertType.ALARM, Alert.FOREVER, this);
						saving = false;
						return;
					}
					// 如果为-2
					else if (result == -2)
					{
						// 设备数已达上限
						AlertUtil.showAlert(LanguageResources
								.getString("app.warning"), LanguageResources
								.getString("adddeviceform.warning.devicemax")
								+ 64, "alarm",
								AlertType.ALARM, Alert.FOREVER, AppState.getDeviceList());
						return;
					} else
					{
						return;
					}
				}
			} catch (Exception e)
			{
				// Clearing the flag after an unexpected exception lets a later Save try again.
				e.printStackTrace();
				saving = false;
			}
		}
	}
}
