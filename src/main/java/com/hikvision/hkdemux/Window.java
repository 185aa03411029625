package com.hikvision.hkdemux;

public final class Window {
	public int start;
	public int end;
	public int length;
	public int offset;
}
