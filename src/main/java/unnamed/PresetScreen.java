/*
 * Form that reads a preset number for a live-view play handle and, on confirm, starts a PtzTask
 * carrying that number on a new thread before returning to the browse screen. Cancel goes back to
 * the browse screen directly.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
Simple form that collects a preset position for PTZ cameras and
issues a preset command when the user confirms. Cancel returns to the
browse screen without changes.

 */
public final class PresetScreen extends Form implements CommandListener {
    private int playHandle;
    private TextField positionField;
    private Command confirmCommand;
    private Command cancelCommand;

    public PresetScreen(int playHandle) {
        super(LanguageResources.getString("presetform.title"));
        // At most 3 characters allow positions up to 999.
        this.positionField = new TextField(LanguageResources.getString("presetform.field.presetpos"), "", 3, TextField.NUMERIC);
        this.confirmCommand = new Command(LanguageResources.getString("presetform.cmd.confirm"), Command.ITEM, 1);
        this.cancelCommand = new Command(LanguageResources.getString("presetform.cmd.cancel"), Command.BACK, 1);
        this.playHandle = playHandle;
        append(positionField);
        addCommand(confirmCommand);
        addCommand(cancelCommand);
        setCommandListener(this);
    }

    /**
     * Any command other than confirm falls through to the browse-screen switch at the end.
     */
    public final void commandAction(Command action, Displayable screen) {
        if (action == confirmCommand) {
            int presetPos;
            try {
                presetPos = Integer.parseInt(positionField.getString());
            } catch (NumberFormatException e) {
                presetPos = 0;
            }
            // Empty or non-numeric text becomes 0, and the NUMERIC field also accepts a minus
            // sign, so "-5" parses to -5; both fail this check, show an alert and keep this form
            // current instead of switching screens.
            if (presetPos <= 0) {
                AlertUtil.showAlert(LanguageResources.getString("app.error"),
                    LanguageResources.getString("presetform.invalidpresetpos"),
                    "alarm", AlertType.ALARM, Alert.FOREVER, this);
                return;
            } else {
                PtzTask ptzTask = new PtzTask(1, playHandle, 39, 0, presetPos);
                // The PTZ command runs on its own thread, and the screen switch below does not
                // wait for it to finish.
                new Thread(ptzTask).start();
            }
        }
        AppState.getDisplay().setCurrent(AppState.getBrowseScreen());
    }
}
