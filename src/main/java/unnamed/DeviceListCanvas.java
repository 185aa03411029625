/*
 * Full-screen paged list of the stored devices, with commands and keys to log in, delete, edit or
 * add a device. Its data is the shared device Vector in AppState: loadDevices refills it from
 * DeviceStore at construction, and again at the next paint once needsReload is set. page is
 * 1-based, and selectedRow is 1-based within the page, with 0 meaning the header row, where no
 * device is chosen. The selected device sits at index (page - 1) * rowsPerPage + selectedRow - 1.
 * Only paint sets rowsPerPage, so it must run before the key, command and pointer handlers rely on
 * it.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DeviceListCanvas extends Canvas implements CommandListener
{
    private Command backCommand = new Command(LanguageResources.getString("devicelist.cmd.back"), Command.BACK, 1);
    private Command loginCommand = new Command(LanguageResources.getString("devicelist.cmd.login"), Command.ITEM, 1);
    private Command deleteCommand = new Command(LanguageResources.getString("devicelist.cmd.delete"), Command.ITEM, 2);
    private Command editCommand = new Command(LanguageResources.getString("devicelist.cmd.edit"), Command.ITEM, 3);
    private Command addCommand = new Command(LanguageResources.getString("devicelist.cmd.add"), Command.ITEM, 4);

    /**
     * Current page, from 1 to pageCount. With 11 rows per page, page 2 and row 3 select device
     * index 13.
     */
    public int page = 1;
    public int selectedRow = 1;
    /**
     * Set after a deletion. The next paint reloads the list, and clears the flag only if the load
     * succeeds.
     */
    public boolean needsReload = false;

    /**
     * Both are derived in paint from the canvas height and stay 0 until the first paint.
     */
    private int rowsPerPage = 0;
    private int pageCount = 0;
    private int screenWidth;
    private int listHeight;

    private Image deviceIcon = null;

    private String emptyText = LanguageResources.getString("devicelist.emptystr");
    private String resultText = LanguageResources.getString("devicelist.query.result");

    public DeviceListCanvas()
    {
        // Registers this instance in AppState first, so the reference is set even if the load
        // below fails.
        AppState.setDeviceList(this);
        super.setTitle(LanguageResources.getString("devicelist.title"));

        try
        {
            // If the image cannot be loaded, deviceIcon stays null.
            deviceIcon = null;
            deviceIcon = Image.createImage("/img/device.png");
        }
        catch (IOException de)
        {
            System.out.println("Create Image Failed in DeviceList");
        }

        int result = loadDevices();
        // On a load failure the alert returns to the main canvas, and the constructor ends before
        // any command or listener is added.
        if (result == -1)
        {
            AlertUtil.showAlert(
                    LanguageResources.getString("app.error"),
                    LanguageResources.getString("devicelist.error.getdevice"),
                    "alarm",
                    AlertType.ALARM,
                    Alert.FOREVER,
                    AppState.getMainCanvas()
            );
            return;
        }

        addCommand(backCommand);
        addCommand(loginCommand);
        addCommand(deleteCommand);
        addCommand(editCommand);
        addCommand(addCommand);
        setCommandListener(this);
    }

    /**
     * Empties the shared Vector and has DeviceStore refill it. The store's result is returned as
     * is, and both callers treat -1 as a failure.
     */
    private static int loadDevices()
    {
        if (AppState.getDevices() != null && !AppState.getDevices().isEmpty())
        {
            AppState.getDevices().removeAllElements();
        }

        DeviceStore store = new DeviceStore();
        int result = store.loadAllDevices(AppState.getDevices());
        return result;
    }

    private void loginSelected()
    {
        // Row 0 is the header and chooses no device, so it falls through to the warning.
        if (!AppState.getDevices().isEmpty() && selectedRow != 0)
        {
            int index = (page - 1) * rowsPerPage + (selectedRow - 1);
            DeviceInfo device = (DeviceInfo) AppState.getDevices().elementAt(index);

            if (device == null)
            {
                AlertUtil.showAlert(
                        LanguageResources.getString("app.warning"),
                        LanguageResources.getString("devicelist.warning.login"),
                        "alarm",
                        AlertType.ALARM,
                        Alert.FOREVER,
                        this
                );
                return;
            }

            // The gauge and the login each run on their own thread, so the UI thread returns at
            // once. The gauge keeps animating until its stopRequested flag is set, and LoginTask
            // receives it.
            ProgressGauge progress = new ProgressGauge(
                    LanguageResources.getString("login.gauge.title"),
                    LanguageResources.getString("login.gauge.content")
            );
            (new Thread(progress)).start();

            LoginTask loginTask = new LoginTask(device, progress);
            (new Thread(loginTask)).start();
            return;
        }
        else
        {
            AlertUtil.showAlert(
                    LanguageResources.getString("app.warning"),
                    LanguageResources.getString("devicelist.warning.login"),
                    "alarm",
                    AlertType.ALARM,
                    Alert.FOREVER,
                    this
            );
        }
    }

    public final void commandAction(Command command, Displayable displayable)
    {
        if (command == backCommand)
        {
            AppState.getDisplay().setCurrent(AppState.getMainCanvas());
        }
        else if (command == loginCommand)
        {
            loginSelected();
        }
        else if (command == deleteCommand)
        {
            // Same selection checks as login; the deletion itself is handed to ConfirmDeleteThread
            // with this canvas.
            if (!AppState.getDevices().isEmpty() && selectedRow != 0)
            {
                int index = (page - 1) * rowsPerPage + (selectedRow - 1);
                DeviceInfo device = (DeviceInfo) AppState.getDevices().elementAt(index);

                if (device == null)
                {
                    AlertUtil.showAlert(
                            LanguageResources.getString("app.warning"),
                            LanguageResources.getString("devicelist.warning.delete"),
                            "alarm",
                            AlertType.ALARM,
                            Alert.FOREVER,
                            this
                    );
                    return;
                }

                new ConfirmDeleteThread(this, this).start();
            }
            else
            {
                AlertUtil.showAlert(
                        LanguageResources.getString("app.warning"),
                        LanguageResources.getString("devicelist.warning.delete"),
                        "alarm",
                        AlertType.ALARM,
                        Alert.FOREVER,
                        this
                );
            }
        }
        else if (command == editCommand)
        {
            if (!AppState.getDevices().isEmpty() && selectedRow != 0)
            {
                int index = (page - 1) * rowsPerPage + (selectedRow - 1);
                DeviceInfo device = (DeviceInfo) AppState.getDevices().elementAt(index);

                if (device == null)
                {
                    AlertUtil.showAlert(
                            LanguageResources.getString("app.warning"),
                            LanguageResources.getString("devicelist.warning.edit"),
                            "alarm",
                            AlertType.ALARM,
                            Alert.FOREVER,
                            this
                    );
                    return;
                }

                // The form receives the selected DeviceInfo object taken from the shared list.
                EditDeviceForm form = new EditDeviceForm(device);
                AppState.getDisplay().setCurrent(form);
            }
            else
            {
                AlertUtil.showAlert(
                        LanguageResources.getString("app.warning"),
                        LanguageResources.getString("devicelist.warning.edit"),
                        "alarm",
                        AlertType.ALARM,
                        Alert.FOREVER,
                        this
                );
            }
        }
        else if (command == addCommand)
        {
            AddDeviceForm form = new AddDeviceForm();
            AppState.getDisplay().setCurrent(form);
        }
    }

    protected final void paint(Graphics gr)
    {
        int startIndex, rowsDrawn;

        // The reload happens here, on the painting thread, not where the flag is set. A failed
        // load leaves needsReload true, so the next paint tries again.
        if (needsReload)
        {
            int result = loadDevices();
            if (result == -1)
            {
                AlertUtil.showAlert(
                        LanguageResources.getString("app.error"),
                        LanguageResources.getString("devicelist.error.getdevice"),
                        "alarm",
                        AlertType.ALARM,
                        Alert.FOREVER,
                        AppState.getMainCanvas()
                );
                return;
            }
            needsReload = false;
        }

        // The font and color are saved so they can be restored after drawing. The empty-list
        // branch returns before that restore.
        Font savedFont = gr.getFont();
        int savedColor = gr.getColor();
        gr.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));

        gr.setColor(0xffffff);
        gr.fillRect(0, 0, getWidth(), getHeight());
        screenWidth = getWidth();
        // The top 25 pixels hold the header and each row is 25 pixels high. A 320-pixel-high
        // canvas gives listHeight 295 and rowsPerPage 11.
        listHeight = getHeight() - 25;
        rowsPerPage = listHeight / 25;

        Vector deviceList = AppState.getDevices();
        // An empty list draws only the header, with the empty-list text.
        if (deviceList.size() <= 0)
        {
            gr.setColor(0x760f00);
            gr.fillRect(0, 0, screenWidth, 25);
            gr.setColor(0xffffff);
            // Anchor 36 is Graphics.BOTTOM | Graphics.LEFT, so y 25 puts the text's bottom on the
            // header's lower edge.
            gr.drawString(emptyText, 55, 25, 36);
            return;
        }
        else
        {
            // When selectedRow is 0, the header is drawn in the selection color instead of a
            // device row.
            if (selectedRow == 0)
            {
                gr.setColor(0x760f00);
                gr.fillRect(0, 0, screenWidth, 25);
                gr.setColor(0xffffff);
            }
            else
            {
                gr.setColor(0xffffff);
                gr.fillRect(0, 0, screenWidth, 25);
            }

            // Ceiling of size / rowsPerPage: 23 devices at 11 per page give 3 pages, and the last
            // page holds one device.
            pageCount = deviceList.size() % rowsPerPage == 0 ? (deviceList.size() / rowsPerPage) : (deviceList.size() / rowsPerPage + 1);
            gr.setColor(0);
            gr.drawString(resultText + "(" + page + "/" + pageCount + ")", 55, 25, 36);

            rowsDrawn = 0;
            // Starts at the page's first device and stops at the end of the list or after
            // rowsPerPage rows. rowsDrawn is the on-screen row, 1 for the first device, the same
            // numbering as selectedRow.
            for (startIndex = (page - 1) * rowsPerPage; startIndex < deviceList.size(); startIndex++)
            {
                ++rowsDrawn;
                DeviceInfo device = (DeviceInfo) deviceList.elementAt(startIndex);

                // Row r fills y from r*25 to (r+1)*25, and its text is bottom-anchored at
                // 25*(r+1). The number drawn is the device's 1-based position in the whole list.
                if (rowsDrawn == selectedRow)
                {
                    gr.setColor(0x760f00);
                    gr.fillRect(0, rowsDrawn * 25, screenWidth, 25);
                    gr.setColor(0xffffff);
                    gr.drawString("" + (startIndex + 1), 5, 25 * (rowsDrawn + 1), 36);
                    gr.drawImage(deviceIcon, 30, 25 * (rowsDrawn + 1), 36);
                    gr.drawString(device.getName(), 55, 25 * (rowsDrawn + 1), 36);
                }
                else
                {
                    // Unselected rows alternate: white for even row numbers, light gray for odd
                    // ones.
                    if (rowsDrawn % 2 == 0)
                    {
                        gr.setColor(0xffffff);
                        gr.fillRect(0, rowsDrawn * 25, screenWidth, 25);
                        gr.setColor(0);
                        gr.drawString("" + (startIndex + 1), 5, 25 * (rowsDrawn + 1), 36);
                        gr.drawImage(deviceIcon, 30, 25 * (rowsDrawn + 1), 36);
                        gr.drawString(device.getName(), 55, 25 * (rowsDrawn + 1), 36);
                    }
                    else
                    {
                        gr.setColor(0xd3d3d3);
                        gr.fillRect(0, rowsDrawn * 25, screenWidth, 25);
                        gr.setColor(0);
                        gr.drawString("" + (startIndex + 1), 5, 25 * (rowsDrawn + 1), 36);
                        gr.drawImage(deviceIcon, 30, 25 * (rowsDrawn + 1), 36);
                        gr.drawString(device.getName(), 55, 25 * (rowsDrawn + 1), 36);
                    }
                }

                if (rowsDrawn == rowsPerPage)
                {
                    break;
                }
            }
        }

        gr.setColor(savedColor);
        gr.setFont(savedFont);
    }

    protected final void keyPressed(int keyCode)
    {
        // Works on game actions, not raw key codes.
        int action = getGameAction(keyCode);

        switch (action)
        {
            case Canvas.UP:
            {
                // Moving up from row 0 wraps to the page's last row; on the last page that is the
                // number of devices there. With 23 devices at 11 per page, page 3 wraps to row 1.
                --selectedRow;
                int lastPageRows;
                if (page == pageCount)
                {
                    int remainder = AppState.getDevices().size() % rowsPerPage;
                    lastPageRows = remainder == 0 ? rowsPerPage : remainder;
                    if (selectedRow < 0)
                    {
                        selectedRow = lastPageRows;
                    }
                }
                else if (selectedRow < 0)
                {
                    selectedRow = rowsPerPage;
                }
                repaint();
                break;
            }

            case Canvas.LEFT:
            {
                // Changing page always resets the selection to the first row.
                if (page != 1 && page > 1)
                {
                    --page;
                    selectedRow = 1;
                    repaint();
                }
                break;
            }

            case Canvas.RIGHT:
            {
                if (page != pageCount && page < pageCount)
                {
                    ++page;
                    selectedRow = 1;
                    repaint();
                }
                break;
            }

            case Canvas.DOWN:
            {
                // Moving down past the page's last device wraps to 0, the header, so up and down
                // cycle through the header as well as the rows.
                ++selectedRow;
                int lastPageRows;
                if (page == pageCount)
                {
                    int remainder = AppState.getDevices().size() % rowsPerPage;
                    lastPageRows = remainder == 0 ? rowsPerPage : remainder;
                    if (selectedRow > lastPageRows)
                    {
                        selectedRow = 0;
                    }
                }
                else if (selectedRow > rowsPerPage)
                {
                    selectedRow = 0;
                }
                repaint();
                break;
            }

            case Canvas.FIRE:
            {
                // Same path as the login command.
                loginSelected();
                break;
            }
        }

        // The key is passed on to the superclass after it is handled here.
        super.keyPressed(keyCode);
    }

    protected final void pointerPressed(int x, int y)
    {
        // The tapped row is y / 25, so a tap in the header selects row 0, and so does a tap below
        // the page's last device.
        selectedRow = y / 25;
        // With 23 devices at 11 per page on page 3, a tap at y 60 gives row 2. Since 22 + 2 = 24
        // exceeds 23, the selection falls back to 0.
        if (selectedRow > rowsPerPage || (page - 1) * rowsPerPage + selectedRow > AppState.getDevices().size())
        {
            selectedRow = 0;
        }
        repaint();
    }

    /**
     * Works on the given canvas's selection and computes the device index from its page and row
     * before asking DeviceStore to delete that device. A result of -1 shows an error, 1 adjusts
     * the selection and schedules a reload, and any other result changes nothing.
     */
    static void deleteSelectedDevice(DeviceListCanvas canvas)
    {
        int deviceIndex = (canvas.page - 1) * canvas.rowsPerPage + (canvas.selectedRow - 1);
        DeviceStore store = new DeviceStore();
        int result = store.deleteDevice((DeviceInfo) AppState.getDevices().elementAt(deviceIndex));

        if (result == -1)
        {
            AlertUtil.showAlert(
                    LanguageResources.getString("app.error"),
                    LanguageResources.getString("devicelist.error.deletedevice"),
                    "alarm",
                    AlertType.ALARM,
                    Alert.FOREVER,
                    canvas
            );
            return;
        }

        if (result == 1)
        {
            // When the last page is not the only one and the device count leaves a remainder of 1,
            // the view steps back one page to row 1. The count is read here, before the reload
            // that needsReload triggers.
            if (canvas.page == canvas.pageCount && canvas.pageCount != 1)
            {
                int remainder = AppState.getDevices().size() % canvas.rowsPerPage;
                if (remainder == 1)
                {
                    --canvas.page;
                    canvas.selectedRow = 1;
                }
            }
            // Deleting the list's last device, with others above it on its page, selects the row
            // above it.
            if (deviceIndex == AppState.getDevices().size() - 1 && canvas.selectedRow > 1)
            {
                --canvas.selectedRow;
            }

            // The list is refilled on the next paint, not here.
            canvas.needsReload = true;
            canvas.repaint();
        }
    }
}
