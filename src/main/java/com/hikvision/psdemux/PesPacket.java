/*
 * Reusable payload holder handed to PacketListener. buffer and length hold the bytes, type and
 * flags describe them, and context links to the shared DemuxContext. The static helpers write and
 * read a big-endian 32-bit int.
 */
package com.hikvision.psdemux;

public class PesPacket {

    public static void writeInt(int value, byte[] buf, int pos) {
        buf[pos] = (byte) (value >> 24);
        buf[pos + 1] = (byte) (value >>> 16);
        buf[pos + 2] = (byte) (value >>> 8);
        buf[pos + 3] = (byte) (value);
    }

    public static int readInt(byte[] buf, int pos) {
        // Adding 256 turns a negative signed byte into its 0..255 value.
        int ch1 = buf[pos + 0] >= 0 ? buf[pos + 0] : buf[pos + 0] + 256;
        int ch2 = buf[pos + 1] >= 0 ? buf[pos + 1] : buf[pos + 1] + 256;
        int ch3 = buf[pos + 2] >= 0 ? buf[pos + 2] : buf[pos + 2] + 256;
        int ch4 = buf[pos + 3] >= 0 ? buf[pos + 3] : buf[pos + 3] + 256;
        return ((ch1 << 24) + (ch2 << 16) + (ch3 << 8) + (ch4 << 0));
    }
    public DemuxContext context;
    /** ES type */
    public int type;
    public int length;
    public byte buffer[];

    public int flags;

    public PesPacket(DemuxContext context) {
        this.context = context;
    }

    public PesPacket() {

    }
}
