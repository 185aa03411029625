/*
 * Asks the user to confirm a delete in a ModalDialog on its own thread. It deletes the selected
 * device of the stored list only when show returns 0. Whatever the answer, it then shows
 * AppState's device list.
 */
package unnamed;

//删除前提示确认
final class ConfirmDeleteThread extends Thread
{
	private DeviceListCanvas deviceList = null;

	/**
	 * Only deviceList is kept; the first argument is ignored.
	 */
	public ConfirmDeleteThread(DeviceListCanvas owner,
			DeviceListCanvas deviceList)
	{

		this.deviceList = deviceList;
	}

	public final void run()
	{
		ModalDialog confirmDeleteDialog = new ModalDialog(AppState.getDisplay());
		int choice = confirmDeleteDialog
				.show(
						LanguageResources.getString("app.warning"),
						LanguageResources
								.getString("devicelist.confirm.delete"),
						LanguageResources
								.getString("devicelist.confirm.delete.yes"),
						LanguageResources
								.getString("devicelist.confirm.delete.no"));

		if (choice == 0)
		{
			DeviceListCanvas
					.deleteSelectedDevice(deviceList);
		}

		// This shows AppState's device list, which may differ from the list passed to the
		// constructor.
		AppState.getDisplay().setCurrent(
				AppState.getDeviceList());
	}
}
