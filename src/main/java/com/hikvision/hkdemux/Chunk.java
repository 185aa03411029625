package com.hikvision.hkdemux;

public final class Chunk {
	public int position;
	public int limit;
	public byte[] bytes;
}
