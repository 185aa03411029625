package com.hikvision.hkdemux;

public final class Frame {
	public byte[] data;
	public int size;
	public int index;
	public MacroblockDecoder meta;
}
