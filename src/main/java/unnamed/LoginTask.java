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
            RawPacket packet = new RawPacket();
            ChannelTable table = new ChannelTable();
            Vector channels = new Vector();
            if (device.getType() == 0) {
                AppState.getPlayer().setStreamType(1);
            } else {
                AppState.getPlayer().setStreamType(256);
            }

            if (AppState.getPlayer()
                            .login(
                                    device.getAddress(),
                                    device.getPort(),
                                    device.getUserName(),
                                    device.getPassword(),
                                    packet)
                    == -1) {
                waitForIdle();
                AlertUtil.showAlert(LanguageResources.getString("app.warning"), LanguageResources.getString("login.error.fail") + "(" + KeyCodeMap.getMappedCode() + ")", "alarm", AlertType.ALARM, Alert.FOREVER, AppState.getDeviceList());
                return;
            }

            int typeByte;
            if ((typeByte = packet.type >= 0 ? packet.type : 256 + packet.type) == 76
                    || typeByte == 77
                    || typeByte == 90
                    || typeByte == 253) {
                if (AppState.getPlayer().startPreview(1048, table) == -1) {
                    if (KeyCodeMap.getMappedCode() == 10 || KeyCodeMap.getMappedCode() == 23) {
                        for (int i = 0; i < packet.flags; i++) {
                            ChannelInfo info;
                            (info = new ChannelInfo()).status = 1;
                            info.id = packet.channel + i;
                            info.type = 1;
                            channels.addElement(info);
                        }
                    } else {
                        AppState.getPlayer().stop();
                        waitForIdle();
                        AlertUtil.showAlert(LanguageResources.getString("app.warning"), LanguageResources.getString("login.error.getconfig") + "(" + KeyCodeMap.getMappedCode() + ")", "alarm", AlertType.ALARM, Alert.FOREVER, AppState.getDeviceList());
                        return;
                    }
                } else {
                    // One status bit per analog channel (the fallback above has listed them otherwise)
                    for (int i = 0; i < packet.flags; i++) {
                        ChannelInfo info;
                        (info = new ChannelInfo()).status =
                                (table.key[i / 8] < 0 ? table.key[i / 8] + 256 : table.key[i / 8]) >>> i % 8 & 1;
                        info.id = packet.channel + i;
                        info.type = 1;
                        channels.addElement(info);
                    }
                }

                for (int i = 0; i < packet.length; i++) {
                    if (table.states[i].kind != 0) {
                        ChannelInfo info;
                        (info = new ChannelInfo()).status = table.states[i].level;
                        info.id = packet.channel + 32 + i;
                        info.type = 2;
                        channels.addElement(info);
                    }
                }
            } else {
                for (int i = 0; i < packet.flags; i++) {
                    ChannelInfo info;
                    (info = new ChannelInfo()).status = 1;
                    info.id = packet.channel + i;
                    info.type = 1;
                    channels.addElement(info);
                }
            }

            if (AppState.getChannelList() == null) {
                AppState.setChannelList(new ChannelListScreen(packet, table, channels));
            } else {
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
