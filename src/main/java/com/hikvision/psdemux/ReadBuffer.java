/*
 * Demux input window: bytes in data, valid count in limit, unconsumed tail in leftover.
 */
package com.hikvision.psdemux;

public final class ReadBuffer {
	public byte[] data;
	public int leftover;
	public int limit;
}
