package com.hikvision.hkdemux;

/**
 * Fields read from the 40-byte file header. pictureFormat is 0 when the stream value lies outside
 * 0x1001..0x1008. Only PlayerEngine keeps the magic.
 */
public final class FileHeader {
    public int magic;
    public short version;
    public int pictureFormat;
}
