/*
 * Final class holding one public mutable int field, length, with no checks.
 */
package com.hikvision.hkdemux;

public final class PacketHeader {
	public int length;
}
