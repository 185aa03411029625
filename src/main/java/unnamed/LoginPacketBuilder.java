package unnamed;

import com.hikvision.psdemux.PesPacket;

/**
Builds the 84-byte login packet header sent to the recorder. Credentials
are either encrypted with the supplied key (login type 1) or derived
without a key, and the client address and MAC are copied in.

 */
public final class LoginPacketBuilder {
    private int length = 0;
    private byte packetType = 0;
    private byte[] flags = new byte[2];
    private int command = 0;
    private int version = 0;
    private byte[] pad = new byte[4];
    private byte[] clientAddress = new byte[4];
    private byte[] clientMac = new byte[6];
    private byte[] versionBytes = new byte[2];
    private byte[] userName = new byte[32];
    private byte[] password = new byte[16];

    /**
     * Returns a new 84-byte array on every call. clientAddress needs at least 4 bytes and
     * macAddress at least 6, or arraycopy throws. With login type 1 the command and version
     * arguments are ignored.
     */
    public final byte[] buildHeader(byte loginType, String userName, String password,
                                    final int command, final byte[] clientAddress,
                                    final byte[] macAddress, final int version,
                                    byte[] encKey, int encKeyLen) {
        KeyedCipher vendorCipher = new KeyedCipher();
        length = 84;
        // The name and password fields are reused, so they are cleared before each fill.
        this.userName = new byte[32];
        this.password = new byte[16];
        if (loginType == 1) {
            packetType = 99;
            flags[0] = 0;
            flags[1] = 0;
            // Login type 1 always sends command 65536 and version RELEASE_2008, whatever
            // the caller passed.
            this.command = 65536;
            this.version = Version.RELEASE_2008;
            pad[0] = 0;
            pad[1] = 0;
            pad[2] = 0;
            pad[3] = 0;
            System.arraycopy(clientAddress, 0, this.clientAddress, 0, 4);
            System.arraycopy(macAddress, 0, this.clientMac, 0, 6);
            versionBytes[0] = 1;
            versionBytes[1] = 0;
            byte[] userBytes = vendorCipher.encrypt(userName.getBytes(), userName.length(), encKey, encKeyLen);
            // At most 32 bytes are copied: the loop breaks after index 31, so longer cipher output
            // is cut off.
            for (int i = 0; i < userBytes.length; i++) {
                this.userName[i] = userBytes[i];
                if (i >= 31) break;
            }
            userBytes = vendorCipher.encrypt(password.getBytes(), password.length(), encKey, encKeyLen);
            // At most 16 bytes are copied: the loop breaks after index 15.
            for (int i = 0; i < userBytes.length; i++) {
                this.password[i] = userBytes[i];
                if (i >= 15) break;
            }
        } else {
            packetType = 90;
            flags[0] = 0;
            flags[1] = 0;
            this.command = command;
            this.version = version;
            pad[0] = 0;
            pad[1] = 0;
            pad[2] = 0;
            pad[3] = 0;
            System.arraycopy(clientAddress, 0, this.clientAddress, 0, 4);
            System.arraycopy(macAddress, 0, this.clientMac, 0, 6);
            versionBytes[0] = 1;
            versionBytes[1] = 0;
            byte[] cryptoInfoBytes = ChecksumKeyDerivation.deriveKeyBytes(userName.getBytes(), userName.length());
            for (int i = 0; i < cryptoInfoBytes.length; i++) {
                this.userName[i] = cryptoInfoBytes[i];
                if (i >= 31) break;
            }
            cryptoInfoBytes = ChecksumKeyDerivation.deriveKeyBytes(password.getBytes(), password.length());
            for (int i = 0; i < cryptoInfoBytes.length; i++) {
                this.password[i] = cryptoInfoBytes[i];
                if (i >= 15) break;
            }
        }
        // Layout: length at 0, type at 4, flags at 5-6, zero int at 8, command at 12, version at
        // 16, pad at 20, address at 24, MAC at 28-33, versionBytes at 34-35, user name at 36-67,
        // password at 68-83.
        byte[] outputData = new byte[84];
        PesPacket.writeInt(length, outputData, 0);
        outputData[4] = packetType;
        outputData[5] = 0;
        // The flags copy overwrites byte 5 written just above, and byte 7 stays zero.
        System.arraycopy(flags, 0, outputData, 5, flags.length);
        PesPacket.writeInt(0, outputData, 8);
        PesPacket.writeInt(this.command, outputData, 12);
        PesPacket.writeInt(this.version, outputData, 16);
        System.arraycopy(pad, 0, outputData, 20, pad.length);
        System.arraycopy(this.clientAddress, 0, outputData, 24, this.clientAddress.length);
        System.arraycopy(this.clientMac, 0, outputData, 28, this.clientMac.length);
        outputData[34] = versionBytes[0];
        outputData[35] = versionBytes[1];
        System.arraycopy(this.userName, 0, outputData, 36, this.userName.length);
        System.arraycopy(this.password, 0, outputData, 68, this.password.length);
        return outputData;
    }
}
