/*
 * Setup for HkDemuxer.create: frame buffer, packet-header count, capacity and the context it
 * creates.
 */
package com.hikvision.hkdemux;

public final class HkDemuxInput {
	public byte[] data;
	public int maxPackets;
	public int capacity;
	public MacroblockDecoder context;
}
