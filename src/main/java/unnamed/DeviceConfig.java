package unnamed;

/**
 * Device configuration record parsed from a binary buffer.
 */
public final class DeviceConfig {
    public short devicePort;
    public short cmdPort;
    
    public int ipAddress;
    public int serverIp;
    
    public byte channelCount;
    public byte deviceType;
    public int flags;

    public DeviceConfig() {
    }

    public DeviceConfig(byte[] buffer, int offset) {
        // always parses from offset 56; the offset argument is ignored
        parse(buffer, 56);
    }

    /**
     * Parses device configuration data from the given buffer.
     */
    public final void parse(byte[] buffer, int offset) {
        // Reads 20 bytes from offset: two 2-byte ports, two 4-byte addresses, two single bytes, 2
        // skipped bytes and a 4-byte flags value. From the constructor this needs 76 bytes.
        int position = offset;
        devicePort = NaluFrameAssembler.readShortLittleEndian(buffer, position);
        position += 2;
        cmdPort = NaluFrameAssembler.readShortLittleEndian(buffer, position);
        position += 2;
        ipAddress = NaluFrameAssembler.readIntLittleEndian(buffer, position);
        position += 4;
        serverIp = NaluFrameAssembler.readIntLittleEndian(buffer, position);
        position += 4;
        // Single bytes are signed, so counts above 127 read as negative.
        channelCount = buffer[position];
        position += 1;
        deviceType = buffer[position];
        position += 1;
        position += 2; // skip 2 bytes
        flags = NaluFrameAssembler.readIntLittleEndian(buffer, position);
    }
}
