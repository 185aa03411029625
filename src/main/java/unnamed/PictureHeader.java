package unnamed;

/**
 * The 20-byte header in front of each picture of an HK group.
 */
public final class PictureHeader {
    public short pictureType;
    public short cmdPort;
    
    public int firstFieldLength;
    public int codecFlags;
    
    public byte qp;
    public byte filterType;
    public int payloadLength;

    public PictureHeader() {
    }

    public PictureHeader(byte[] buffer, int offset) {
        // always parses from offset 56; the offset argument is ignored
        parse(buffer, 56);
    }

    /**
     * Parses the picture header from the given buffer.
     */
    public final void parse(byte[] buffer, int offset) {
        // Reads 20 bytes from offset: the 2-byte picture type and cmdPort, the 4-byte first-field
        // length and codec flags, the single-byte qp and filter type, 2 skipped bytes and the 4-byte
        // payload length. From the constructor this needs 76 bytes.
        int position = offset;
        pictureType = NaluFrameAssembler.readShortLittleEndian(buffer, position);
        position += 2;
        cmdPort = NaluFrameAssembler.readShortLittleEndian(buffer, position);
        position += 2;
        firstFieldLength = NaluFrameAssembler.readIntLittleEndian(buffer, position);
        position += 4;
        codecFlags = NaluFrameAssembler.readIntLittleEndian(buffer, position);
        position += 4;
        // Single bytes are signed, so values above 127 read as negative.
        qp = buffer[position];
        position += 1;
        filterType = buffer[position];
        position += 1;
        position += 2; // skip 2 bytes
        payloadLength = NaluFrameAssembler.readIntLittleEndian(buffer, position);
    }
}
