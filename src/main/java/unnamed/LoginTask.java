package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.AlertType;

public final class LoginTask implements Runnable {
    private DeviceInfo session = null;
    private LoginProgress state = null;

    public LoginTask(DeviceInfo session, LoginProgress state) {
        this.session = session;
        this.state = state;
    }

    public final void run() {
        try {
            LoginDeviceInfo packet = new LoginDeviceInfo();
            ChannelTable table = new ChannelTable();
            Vector chnHovers = new Vector();
            int mode;
            if ((mode = session.getType()) == 0) {
                AppState.getHandler().setNetworkType(1);
            } else {
                AppState.getHandler().setNetworkType(256);
            }

            int loginState;
            if ((loginState =
                    AppState.getHandler()
                            .login(
                                    session.getAddress(),
                                    session.getPort(),
                                    session.getUserName(),
                                    session.getPassword(),
                                    packet))
                    == -1) {
                waitForIdle();
                AlertUtil.showAlert(LanguageResources.getString("app.warning"), String.valueOf(LanguageResources.getString("login.error.fail")) + "(" + ErrorCode.getLastError() + ")", "alarm", AlertType.ALARM, -2, AppState.getSession());
                return;
            }

            int typeByte;
            if ((typeByte = packet.deviceType >= 0 ? (int) packet.deviceType : 256 + packet.deviceType) == 76
                    || typeByte == 77
                    || typeByte == 90
                    || typeByte == 253) {
                int configState;
                if ((configState = AppState.getHandler().getChannelConfig(1048, table)) == -1) {
                    if (ErrorCode.getLastError() == 10 || ErrorCode.getLastError() == 23) {
                        for (int i = 0; i < packet.analogChannelCount; i++) {
                            ChannelInfo info;
                            (info = new ChannelInfo()).status = 1;
                            info.id = packet.startChannel + i;
                            info.type = 1;
                            chnHovers.addElement(info);
                        }
                    } else {
                        AppState.getHandler().logout();
                        waitForIdle();
                        AlertUtil.showAlert(LanguageResources.getString("app.warning"), String.valueOf(LanguageResources.getString("login.error.getconfig")) + "(" + ErrorCode.getLastError() + ")", "alarm", AlertType.ALARM, -2, AppState.getSession());
                        return;
                    }
                } else {
                    // One status bit per analog channel (the fallback above has listed them otherwise)
                    for (int i = 0; i < packet.analogChannelCount; i++) {
                        ChannelInfo info;
                        (info = new ChannelInfo()).status =
                                (table.analogOnline[i / 8] < 0 ? table.analogOnline[i / 8] + 256 : (int) table.analogOnline[i / 8]) >>> i % 8 & 1;
                        info.id = packet.startChannel + i;
                        info.type = 1;
                        chnHovers.addElement(info);
                    }
                }

                for (int i = 0; i < packet.ipChannelCount; i++) {
                    if (table.ipChannels[i].enabled != 0) {
                        ChannelInfo info;
                        (info = new ChannelInfo()).status = table.ipChannels[i].status;
                        info.id = packet.startChannel + 32 + i;
                        info.type = 2;
                        chnHovers.addElement(info);
                    }
                }
            } else {
                for (int i = 0; i < packet.analogChannelCount; i++) {
                    ChannelInfo info;
                    (info = new ChannelInfo()).status = 1;
                    info.id = packet.startChannel + i;
                    info.type = 1;
                    chnHovers.addElement(info);
                }
            }

            if (AppState.getCanvas() == null) {
                AppState.setCanvas(new ChannelListScreen(packet, table, chnHovers));
            } else {
                AppState.getCanvas().parentMenu = packet;
                AppState.getCanvas().channels = chnHovers;
            }

            waitForIdle();
            AppState.getDisplay().setCurrent(AppState.getCanvas());

        } catch (Exception e) {
            Exception exception = e;
            e.printStackTrace();
            waitForIdle();
            AlertUtil.showAlert(LanguageResources.getString("app.warning"), LanguageResources.getString("login.error.fail"), "alarm", AlertType.ALARM, -2, AppState.getSession());
        }
    }

    private void waitForIdle() {
        state.stopRequested = true;

        while (state.running) {
            state.stopRequested = true;

            try {
                Thread.sleep(50L);
            } catch (InterruptedException exception1) {
                InterruptedException exception = exception1;
                exception1.printStackTrace();
            }
        }
    }
}
