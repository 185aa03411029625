/*
 * Runs a device login as a Runnable and turns the result into the channel list screen. It sets the
 * client's network type from the device type and logs in. For four device-type codes it then
 * fetches a ChannelTable to learn per-channel status and enabled IP channels; for other devices
 * every analog channel is listed with status 1. Every outcome (success, error return or exception)
 * first stops the shared progress gauge through waitForIdle. It then shows either the channel list
 * or an alert that returns to the device list.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;

public final class LoginTask implements Runnable {
    private DeviceInfo device = null;
    private ProgressGauge progress = null;

    public LoginTask(DeviceInfo device, ProgressGauge progress) {
        this.device = device;
        this.progress = progress;
    }

    public final void run() {
        try {
            LoginDeviceInfo packet = new LoginDeviceInfo();
            ChannelTable table = new ChannelTable();
            Vector channels = new Vector();
            // Device type 0 selects network type 1; every other type selects 256.
            if (device.getType() == 0) {
                AppState.getClient().setNetworkType(1);
            } else {
                AppState.getClient().setNetworkType(256);
            }

            if (AppState.getClient()
                            .login(
                                    device.getAddress(),
                                    device.getPort(),
                                    device.getUserName(),
                                    device.getPassword(),
                                    packet)
                    == -1) {
                waitForIdle();
                AlertUtil.showAlert(LanguageResources.getString("app.warning"), LanguageResources.getString("login.error.fail") + "(" + ErrorCode.getLastError() + ")", "alarm", AlertType.ALARM, Alert.FOREVER, AppState.getDeviceList());
                return;
            }

            int typeByte;
            // Negative deviceType values are lifted by 256 so they compare in the 0 to 255 range;
            // -3 becomes 253.
            if ((typeByte = packet.deviceType >= 0 ? packet.deviceType : 256 + packet.deviceType) == 76
                    || typeByte == 77
                    || typeByte == 90
                    || typeByte == 253) {
                if (AppState.getClient().getChannelConfig(1048, table) == -1) {
                    // Error 10 or 23 is tolerated: login proceeds with every analog channel given
                    // status 1. Any other error logs out before the alert.
                    if (ErrorCode.getLastError() == 10 || ErrorCode.getLastError() == 23) {
                        for (int i = 0; i < packet.analogChannelCount; i++) {
                            ChannelInfo info;
                            (info = new ChannelInfo()).status = 1;
                            info.id = packet.startChannel + i;
                            info.type = 1;
                            channels.addElement(info);
                        }
                    } else {
                        AppState.getClient().logout();
                        waitForIdle();
                        AlertUtil.showAlert(LanguageResources.getString("app.warning"), LanguageResources.getString("login.error.getconfig") + "(" + ErrorCode.getLastError() + ")", "alarm", AlertType.ALARM, Alert.FOREVER, AppState.getDeviceList());
                        return;
                    }
                } else {
                    // One status bit per analog channel (the fallback above has listed them otherwise)
                    for (int i = 0; i < packet.analogChannelCount; i++) {
                        // Channel i reads bit i%8 of byte i/8, with the byte taken as unsigned;
                        // channel 10 is bit 2 of byte 1.
                        ChannelInfo info;
                        (info = new ChannelInfo()).status =
                                (table.analogOnline[i / 8] < 0 ? table.analogOnline[i / 8] + 256 : table.analogOnline[i / 8]) >>> i % 8 & 1;
                        info.id = packet.startChannel + i;
                        info.type = 1;
                        channels.addElement(info);
                    }
                }

                // Runs after both the config path and the fallback path, and lists only enabled IP
                // channels. IP channel i gets id startChannel + 32 + i, so with start 1, index 0
                // is 33.
                for (int i = 0; i < packet.ipChannelCount; i++) {
                    if (table.ipChannels[i].enabled != 0) {
                        ChannelInfo info;
                        (info = new ChannelInfo()).status = table.ipChannels[i].status;
                        info.id = packet.startChannel + 32 + i;
                        info.type = 2;
                        channels.addElement(info);
                    }
                }
            } else {
                for (int i = 0; i < packet.analogChannelCount; i++) {
                    ChannelInfo info;
                    (info = new ChannelInfo()).status = 1;
                    info.id = packet.startChannel + i;
                    info.type = 1;
                    channels.addElement(info);
                }
            }

            if (AppState.getChannelList() == null) {
                AppState.setChannelList(new ChannelListScreen(packet, table, channels));
            } else {
                // A screen that already exists keeps its original ChannelTable; only the login
                // info and the channels are replaced.
                AppState.getChannelList().loginInfo = packet;
                AppState.getChannelList().channels = channels;
            }

            waitForIdle();
            AppState.getDisplay().setCurrent(AppState.getChannelList());

        } catch (Exception e) {
            e.printStackTrace();
            waitForIdle();
            AlertUtil.showAlert(LanguageResources.getString("app.warning"), LanguageResources.getString("login.error.fail"), "alarm", AlertType.ALARM, Alert.FOREVER, AppState.getDeviceList());
        }
    }

    /**
     * Requests a stop and polls every 50 ms, repeating the request, until the gauge clears
     * running. It blocks for as long as running stays true.
     */
    private void waitForIdle() {
        progress.stopRequested = true;

        while (progress.running) {
            progress.stopRequested = true;

            try {
                Thread.sleep(50L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
