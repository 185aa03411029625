package com.hikvision.psdemux;

public final class ReadBuffer {
	public byte[] data;
	public int position;
	public int limit;
}
