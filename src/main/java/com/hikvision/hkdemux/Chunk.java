/*
 * Plain holder pairing a byte array with a length and leftover count.
 */
package com.hikvision.hkdemux;

public final class Chunk {
	public int length;
	public int leftover;
	public byte[] bytes;
}
