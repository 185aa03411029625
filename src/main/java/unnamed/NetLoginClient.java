/*
 * Runs a device login session over Java ME socket connections. login() sends a request from
 * LoginPacketBuilder, answers a status-100 challenge if the device sends one, and parses the reply
 * into loginInfo and the caller's LoginDeviceInfo. On success it starts a LoginHeartbeat thread on
 * this instance. heartbeat() and logout() each open their own connection to the stored address,
 * send a 32-byte packet built from loginInfo and read at most one 16-byte reply header. Calls go
 * setup(), then login(), then logout(); release() drops the buffers and builders.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

import com.hikvision.psdemux.PesPacket;

public final class NetLoginClient {
    /**
     * Read on every connection for platform, networkType and connectTimeout, so it must be set by
     * setup() before any network call.
     */
    private DvrClient client = null;
    /**
     * Created empty by setup() and filled only by a successful login(). heartbeat() and logout()
     * read address, port, ip, mac, userId and loginType from it.
     */
    private LoginInfo loginInfo = null;
    /**
     * Open only inside login(). Its finally block closes and nulls it on every path.
     */
    private SocketConnection mainSocket = null;
    private DataInputStream mainInput = null;
    private DataOutputStream mainOutput = null;
    /**
     * Opened anew by each heartbeat() call and closed in that call's finally block.
     */
    private SocketConnection heartbeatSocket = null;
    private DataInputStream heartbeatInput = null;
    private DataOutputStream heartbeatOutput = null;
    /**
     * Opened once per logout() call and closed in its finally block.
     */
    private SocketConnection logoutSocket = null;
    private DataInputStream logoutInput = null;
    private DataOutputStream logoutOutput = null;
    /**
     * Builds both login requests: mode 0 for the first and mode 1 for the challenge answer.
     */
    private LoginPacketBuilder loginPacketBuilder = null;
    private LoginHeartbeatPacket heartbeatPacket = null;
    private LogoutPacket logoutPacket = null;
    /**
     * Holds login replies, and the 5120-byte length caps the packet length that login() accepts.
     * logout() reads its reply header into it, and logout() zeroes it at the end.
     */
    private byte[] receiveBuffer = null;
    /**
     * heartbeat() reads its 16-byte reply header into this buffer. Nothing in this class writes
     * outgoing bytes through it. logout() zeroes it.
     */
    private byte[] sendBuffer = null;
    /**
     * Created by a successful login(). logout() sets stopRequested, waits for running to go false,
     * then sets this to null.
     */
    private LoginHeartbeat heartbeatTask = null;

    /**
     * Allocates the packet builders and the two 5120-byte buffers shared by every call, and keeps
     * client for the URL and timeout choices. Must run before login().
     */
    public final boolean setup(DvrClient client) {
        this.loginPacketBuilder = new LoginPacketBuilder();
        this.heartbeatPacket = new LoginHeartbeatPacket();
        this.logoutPacket = new LogoutPacket();
        if (this.loginPacketBuilder != null && this.heartbeatPacket != null && this.logoutPacket != null) {
            this.receiveBuffer = new byte[5120];
            this.sendBuffer = new byte[5120];
            if (this.receiveBuffer != null && this.sendBuffer != null) {
                // A new LoginInfo each time, so calling setup() again discards any stored session
                // values.
                this.loginInfo = new LoginInfo();
                if (this.loginInfo == null) {
                    return false;
                } else {
                    this.client = client;
                    return true;
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Only drops references to the builders, buffers and loginInfo. Sockets, client and
     * heartbeatTask are left alone. A later login() then hits a NullPointerException on the
     * builder, which its Exception handler turns into error 76 and -1.
     */
    public final void release() {
        if (this.loginPacketBuilder != null) {
            this.loginPacketBuilder = null;
        }

        if (this.heartbeatPacket != null) {
            this.heartbeatPacket = null;
        }

        if (this.logoutPacket != null) {
            this.logoutPacket = null;
        }

        if (this.receiveBuffer != null) {
            this.receiveBuffer = null;
        }

        if (this.sendBuffer != null) {
            this.sendBuffer = null;
        }

        if (this.loginInfo != null) {
            this.loginInfo = null;
        }

    }

    /**
     * Returns 0 on success, -1 on failure; the failure reason is left in ErrorCode. Requires
     * setup() first. On success a LoginHeartbeat thread bound to this client is running, and
     * logout() waits for it to stop.
     */
    public final int login(String devIP, int port, String userName, String password, int command, byte[] clientIP, byte[] mac, int version, LoginDeviceInfo deviceInfo) {
        try {
            // Stays 0 unless a status-100 challenge arrives. It is copied into loginInfo only on
            // the success path.
            byte loginType = 0;

            try {
                // The first request uses mode 0 and no challenge data. A null result fails with
                // error 101 before any connection is opened.
                byte[] loginRequest = this.loginPacketBuilder.buildHeader((byte)0, userName, password, command, clientIP, mac, version, null, 0);
                if (loginRequest == null) {
                    ErrorCode.setLastError(101);
                    return -1;
                }

                String url;
                // A client.platform of 4096 appends a connection suffix to the URL: networkType 256
                // selects ";interface=wifi", any other value ";deviceside=true". Other platforms use
                // the plain host and port. heartbeat() and logout() build the same URL from
                // loginInfo.
                if (this.client.platform == 4096) {
                    StringBuffer buffer;
                    if (this.client.networkType == 256) {
                        buffer = new StringBuffer("socket://");
                        buffer.append(devIP).append(":").append(port).append(";interface=wifi");
                        url = buffer.toString();
                    } else {
                        buffer = new StringBuffer("socket://");
                        buffer.append(devIP).append(":").append(port).append(";deviceside=true");
                        url = buffer.toString();
                    }
                } else {
                    StringBuffer buffer = new StringBuffer("socket://");
                    buffer.append(devIP).append(":").append(port);
                    url = buffer.toString();
                }

                // true asks for timeout exceptions.
                this.mainSocket = (SocketConnection)Connector.open(url, Connector.READ_WRITE, true);
                this.mainInput = this.mainSocket.openDataInputStream();
                this.mainOutput = this.mainSocket.openDataOutputStream();

                // Each pass sends the current request and reads one complete reply on the same
                // connection. Only status 100 leads to another pass, with a rebuilt request.
                // Status 1 breaks out, and every other status returns -1.
                while(true) {
                    this.mainOutput.write(loginRequest, 0, loginRequest.length);
                    this.mainOutput.flush();

                    // Poll every 200 ms until a 16-byte header is available or the timeout runs out.
                    int attempt = 0;
                    while (true) {
                        ++attempt;
                        // The timeout is connectTimeout / 200 polls of 200 ms each, counted from 1.
                        // With connectTimeout 5000 the limit is 25, so at most 24 availability checks
                        // and about 4.8 s of sleeping. Any connectTimeout below 400 gives a limit of 0
                        // or 1, which fails on the first pass without checking the socket.
                        if (attempt >= this.client.connectTimeout / 200) {
                            ErrorCode.setLastError(10);
                            return -1;
                        }
                        if (this.mainInput.available() >= 16) {
                            break;
                        }
                        Thread.sleep(200L);
                    }

                    // available() reported at least 16 bytes, but read() may still return fewer. A
                    // short read fails with code 9.
                    if (this.mainInput.read(this.receiveBuffer, 0, 16) != 16) {
                        ErrorCode.setLastError(9);
                        return -1;
                    }

                    // The first int is the whole packet length, header included. For example, 84
                    // means 68 body bytes go to receiveBuffer[16..83]. A value below 16 or above
                    // 5120 fails with code 9.
                    int packetLength = PesPacket.readInt(this.receiveBuffer, 0);
                    if (packetLength < 16 || packetLength > this.receiveBuffer.length) {
                        ErrorCode.setLastError(9);
                        return -1;
                    }

                    // The body may arrive in several pieces, so reads go on until it is complete.
                    // A connection that ends first is reported as code 9, the same as a bad header.
                    int bodyLength = 0;
                    int piece = 0;
                    while (bodyLength < packetLength - 16 && (piece = this.mainInput.read(this.receiveBuffer, 16 + bodyLength, packetLength - 16 - bodyLength)) > 0) {
                        bodyLength += piece;
                    }
                    if (bodyLength != packetLength - 16) {
                        ErrorCode.setLastError(9);
                        return -1;
                    }

                    // Reads the same length int again. size - 16 is the challenge body length used
                    // below.
                    int size = PesPacket.readInt(this.receiveBuffer, 0);
                    int status = PesPacket.readInt(this.receiveBuffer, 8);
                    // mapStatus runs for every status, including success. On the failure paths,
                    // the code it sets is what the caller sees, unless status 39 overrides it.
                    ErrorCode.mapStatus(status);
                    if (status != 1) {
                        if (status == 100) {
                            // The device sent a challenge: answer it with a second login request.
                            byte[] base64 = new byte[size - 16];
                            System.arraycopy(this.receiveBuffer, 16, base64, 0, size - 16);
                            // The challenge body is the reply bytes after the header, turned into
                            // a String and passed to Base64Decoder. The decoded bytes and their
                            // length go into the second request, built with mode 1.
                            base64 = Base64Decoder.decode(new String(base64));
                            // loginType ends up in loginInfo.loginType. A value of 1 makes
                            // heartbeat() and logout() send type 99 instead of 90, so a session
                            // that went through the challenge keeps that type for its later
                            // packets.
                            loginType = 1;
                            size = base64.length;
                            loginRequest = this.loginPacketBuilder.buildHeader((byte)1, userName, password, command, clientIP, mac, version, base64, size);
                        } else {
                            // Status 39 replaces the mapped code with 199. Any other status that
                            // is neither 1 nor 100 returns -1 and keeps whatever mapStatus set.
                            if (status == 39) {
                                ErrorCode.setLastError(199);
                                return -1;
                            }

                            return -1;
                        }
                    } else {
                        // Fixed offsets in the success reply: 48 bytes from offset 20, single
                        // bytes at 68, 69, 70 and 76, and the int at 16 taken as the user
                        // ID. The same 48 bytes are kept in loginInfo.data.
                        System.arraycopy(this.receiveBuffer, 20, deviceInfo.data, 0, 48);
                        deviceInfo.deviceType = this.receiveBuffer[68];
                        deviceInfo.analogChannelCount = this.receiveBuffer[69];
                        deviceInfo.startChannel = this.receiveBuffer[70];
                        deviceInfo.ipChannelCount = this.receiveBuffer[76];
                        this.loginInfo.address = devIP;
                        this.loginInfo.port = port;
                        this.loginInfo.ip = clientIP;
                        this.loginInfo.mac = mac;
                        this.loginInfo.loginType = loginType;
                        this.loginInfo.userId = PesPacket.readInt(this.receiveBuffer, 16);
                        System.arraycopy(this.receiveBuffer, 20, this.loginInfo.data, 0, 48);
                        // The task receives this instance, so it shares loginInfo and the buffers
                        // with this client.
                        this.heartbeatTask = new LoginHeartbeat(this);
                        if (this.heartbeatTask == null) {
                            ErrorCode.setLastError(103);
                            return -1;
                        }

                        (new Thread(this.heartbeatTask)).start();
                        break;
                    }
                }
            } catch (Exception e) {
                System.out.println("*************************************************************************");
                System.out.println("*********************Exception Happened When Login***********************");
                System.out.println("*************************************************************************");
                e.printStackTrace();
                ErrorCode.setLastError(76);
                return -1;
            } finally {
                if (this.mainInput != null) {
                    this.mainInput.close();
                    this.mainInput = null;
                }

                if (this.mainOutput != null) {
                    this.mainOutput.close();
                    this.mainOutput = null;
                }

                if (this.mainSocket != null) {
                    this.mainSocket.close();
                    this.mainSocket = null;
                }

            }

            // Reached only through the break in the status-1 branch.
            return 0;
        } catch (Throwable t) {
            // Passes checked exceptions, such as ones thrown by close(), to the caller unchanged
            // and without wrapping.
            throw rethrow(t);
        }
    }

    /**
     * Sends one 32-byte keep-alive on a new connection and only logs the outcome. A timeout, a bad
     * status or an exception changes no session state. Needs a completed login, because loginInfo
     * supplies the ip (at least 4 bytes), mac (at least 6 bytes), userId and loginType.
     */
    public final void heartbeat() {
        try {
            try {
                // The same packet object is reused and fully overwritten on each call. Running
                // heartbeat() from two threads at once would share it.
                LoginHeartbeatPacket packet = this.heartbeatPacket;
                LoginInfo devInfo = this.loginInfo;
                packet.size = 32;
                packet.reserved[0] = 0;
                packet.reserved[1] = 0;
                packet.reserved[2] = 0;
                if (devInfo.loginType == 1) {
                    packet.type = 99;
                } else {
                    packet.type = 90;
                }

                // This command value is the only field that differs from the packet logout()
                // sends.
                packet.command = 66048;
                // Only the first 4 bytes of loginInfo.ip and the first 6 of loginInfo.mac are
                // copied. Shorter arrays throw, and the exception is only printed.
                System.arraycopy(devInfo.ip, 0, packet.clientIp, 0, 4);
                packet.userId = devInfo.userId;
                System.arraycopy(devInfo.mac, 0, packet.mac, 0, 6);
                packet.padding[0] = 0;
                packet.padding[1] = 0;
                // Layout: length at 0, type at 4, three reserved bytes at 5, zero int at 8, command
                // at 12, ip bytes at 16, user ID at 20, mac at 24, two padding bytes at 30. The
                // logout packet uses the same layout and differs only in the command value.
                byte[] heartbeatBytes = new byte[32];
                PesPacket.writeInt(packet.size, heartbeatBytes, 0);
                heartbeatBytes[4] = packet.type;
                System.arraycopy(packet.reserved, 0, heartbeatBytes, 5, 3);
                PesPacket.writeInt(0, heartbeatBytes, 8);
                PesPacket.writeInt(packet.command, heartbeatBytes, 12);
                System.arraycopy(packet.clientIp, 0, heartbeatBytes, 16, 4);
                PesPacket.writeInt(packet.userId, heartbeatBytes, 20);
                System.arraycopy(packet.mac, 0, heartbeatBytes, 24, 6);
                System.arraycopy(packet.padding, 0, heartbeatBytes, 30, 2);
                // Uses the same URL rules as login(), built from the address and port stored at
                // login.
                String url;
                if (this.client.platform == 4096) {
                    StringBuffer buffer;
                    if (this.client.networkType == 256) {
                        buffer = new StringBuffer("socket://");
                        buffer.append(this.loginInfo.address).append(":").append(this.loginInfo.port).append(";interface=wifi");
                        url = buffer.toString();
                    } else {
                        buffer = new StringBuffer("socket://");
                        buffer.append(this.loginInfo.address).append(":").append(this.loginInfo.port).append(";deviceside=true");
                        url = buffer.toString();
                    }
                } else {
                    StringBuffer buffer = new StringBuffer("socket://");
                    buffer.append(this.loginInfo.address).append(":").append(this.loginInfo.port);
                    url = buffer.toString();
                }

                this.heartbeatSocket = (SocketConnection)Connector.open(url, Connector.READ_WRITE, true);
                this.heartbeatInput = this.heartbeatSocket.openDataInputStream();
                this.heartbeatOutput = this.heartbeatSocket.openDataOutputStream();
                this.heartbeatOutput.write(heartbeatBytes, 0, heartbeatBytes.length);
                this.heartbeatOutput.flush();

                // Uses the same poll limit as login(). When the limit is reached, the loop ends
                // quietly with no error code and nothing printed.
                int attempt = 0;
                while (true) {
                    ++attempt;
                    if (attempt >= this.client.connectTimeout / 200) {
                        break;
                    }
                    if (this.heartbeatInput.available() < 16) {
                        Thread.sleep(200L);
                        continue;
                    }
                    // The reply header goes into sendBuffer, not receiveBuffer. Any body after the
                    // header is never read.
                    int recvBytes = this.heartbeatInput.read(this.sendBuffer, 0, 16);
                    if (recvBytes != 16) {
                        // Records code 9 but still ends normally. The caller gets no return value
                        // to check.
                        ErrorCode.setLastError(9);
                    } else {
                        // The int at offset 8 is the reply status, where 1 means success. The
                        // result is only printed and has no effect on session state.
                        recvBytes = PesPacket.readInt(this.sendBuffer, 8);
                        if (recvBytes == 1) {
                            System.out.println("J2ME NET_SDK->NET_DVR_LoginEngineer::LoginHeartBeat() Successfully");
                        } else {
                            System.out.println(new StringBuffer("J2ME NET_SDK->NET_DVR_LoginEngineer::LoginHeartBeat() Fail:").append(recvBytes).toString());
                        }
                    }
                    break;
                }
            } catch (Exception e) {
                System.out.println("*************************************************************************");
                System.out.println("*********************Exception Happened When HEARTBEAT*******************");
                System.out.println("*************************************************************************");
                e.printStackTrace();
            } finally {
                if (this.heartbeatInput != null) {
                    this.heartbeatInput.close();
                    this.heartbeatInput = null;
                }

                if (this.heartbeatOutput != null) {
                    this.heartbeatOutput.close();
                    this.heartbeatOutput = null;
                }

                if (this.heartbeatSocket != null) {
                    this.heartbeatSocket.close();
                    this.heartbeatSocket = null;
                }

            }
        } catch (Throwable t) {
            throw rethrow(t);
        }

    }

    /**
     * Stops the heartbeat task, then sends the logout packet on a new connection. Needs a
     * successful login first; otherwise heartbeatTask is null and the resulting exception is only
     * printed.
     */
    public final void logout() {
        try {
            try {
                // The stop request must come before the wait below. The loop has no timeout, so
                // logout() blocks for as long as running stays true.
                this.heartbeatTask.stopRequested = true;

                while(true) {
                    if (!this.heartbeatTask.running) {
                        LogoutPacket packet = this.logoutPacket;
                        LoginInfo devInfo = this.loginInfo;
                        packet.size = 32;
                        packet.reserved[0] = 0;
                        packet.reserved[1] = 0;
                        packet.reserved[2] = 0;
                        if (devInfo.loginType == 1) {
                            packet.type = 99;
                        } else {
                            packet.type = 90;
                        }

                        // Logout command. Apart from this value, the packet is built exactly like
                        // the heartbeat packet.
                        packet.command = 65792;
                        System.arraycopy(devInfo.ip, 0, packet.clientIp, 0, 4);
                        packet.userId = devInfo.userId;
                        System.arraycopy(devInfo.mac, 0, packet.mac, 0, 6);
                        packet.padding[0] = 0;
                        packet.padding[1] = 0;
                        byte[] logoutBytes = new byte[32];
                        PesPacket.writeInt(packet.size, logoutBytes, 0);
                        logoutBytes[4] = packet.type;
                        System.arraycopy(packet.reserved, 0, logoutBytes, 5, 3);
                        PesPacket.writeInt(0, logoutBytes, 8);
                        PesPacket.writeInt(packet.command, logoutBytes, 12);
                        System.arraycopy(packet.clientIp, 0, logoutBytes, 16, 4);
                        PesPacket.writeInt(packet.userId, logoutBytes, 20);
                        System.arraycopy(packet.mac, 0, logoutBytes, 24, 6);
                        System.arraycopy(packet.padding, 0, logoutBytes, 30, 2);
                        String url;
                        if (this.client.platform == 4096) {
                            StringBuffer buffer;
                            if (this.client.networkType == 256) {
                                buffer = new StringBuffer("socket://");
                                buffer.append(this.loginInfo.address).append(":").append(this.loginInfo.port).append(";interface=wifi");
                                url = buffer.toString();
                            } else {
                                buffer = new StringBuffer("socket://");
                                buffer.append(this.loginInfo.address).append(":").append(this.loginInfo.port).append(";deviceside=true");
                                url = buffer.toString();
                            }
                        } else {
                            StringBuffer buffer = new StringBuffer("socket://");
                            buffer.append(this.loginInfo.address).append(":").append(this.loginInfo.port);
                            url = buffer.toString();
                        }

                        this.logoutSocket = (SocketConnection)Connector.open(url, Connector.READ_WRITE, true);
                        this.logoutInput = this.logoutSocket.openDataInputStream();
                        this.logoutOutput = this.logoutSocket.openDataOutputStream();
                        this.logoutOutput.write(logoutBytes, 0, logoutBytes.length);
                        this.logoutOutput.flush();

                        int attempt = 0;
                        while (true) {
                            ++attempt;
                            // Once connectTimeout / 200 polls are used up, control falls straight
                            // to the break. No reply is read and no error code is set.
                            if (attempt < this.client.connectTimeout / 200) {
                                if (this.logoutInput.available() < 16) {
                                    Thread.sleep(200L);
                                    continue;
                                }
                                // The reply header lands in receiveBuffer. Its status at offset 8
                                // is only printed.
                                int ret = this.logoutInput.read(this.receiveBuffer, 0, 16);
                                if (ret == 16) {
                                    ret = PesPacket.readInt(this.receiveBuffer, 8);
                                    if (ret == 1) {
                                        System.out.println("J2ME NET_SDK->NET_DVR_LoginEngineer::LogoutToDVRDVS() Successfully");
                                    } else {
                                        System.out.println(new StringBuffer("J2ME NET_SDK->NET_DVR_LoginEngineer::LogoutToDVRDVS() Fail:").append(ret).toString());
                                    }
                                } else {
                                    // A short header read records code 9, but logout() still goes
                                    // on to clear its state.
                                    ErrorCode.setLastError(9);
                                }
                            }
                            break;
                        }

                        // Set to null only on this path. If an exception is thrown earlier, the
                        // field keeps the stopped task.
                        this.heartbeatTask = null;

                        // Zeroes both 5120-byte buffers after each logout that reaches this point.
                        // loginInfo keeps its values.
                        int index;
                        for(index = 0; index < this.receiveBuffer.length; ++index) {
                            this.receiveBuffer[index] = 0;
                        }

                        for(index = 0; index < this.sendBuffer.length; ++index) {
                            this.sendBuffer[index] = 0;
                        }
                        break;
                    }

                    // An interrupt during the wait is printed and the polling continues. It does
                    // not cut logout() short.
                    try {
                        Thread.sleep(200L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                System.out.println("*************************************************************************");
                System.out.println("*********************Exception Happened When LOGOUT**********************");
                System.out.println("*************************************************************************");
                e.printStackTrace();
            } finally {
                if (this.logoutInput != null) {
                    this.logoutInput.close();
                    this.logoutInput = null;
                }

                if (this.logoutOutput != null) {
                    this.logoutOutput.close();
                    this.logoutOutput = null;
                }

                if (this.logoutSocket != null) {
                    this.logoutSocket.close();
                    this.logoutSocket = null;
                }

            }
        } catch (Throwable t) {
            throw rethrow(t);
        }

    }

    /**
     * Returns the live object, not a copy. It is null before setup() and after release(), and its
     * fields hold session data only after a successful login().
     */
    public final LoginInfo getLoginInfo() {
        return this.loginInfo;
    }

    // Rethrows any throwable (such as an IOException from close()) without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Because of erasure the cast is unchecked, so the original throwable is thrown as-is. The
        // RuntimeException return type exists only so callers can write "throw rethrow(t)"; no
        // value is ever returned.
        throw (T) thrown;
    }
}
