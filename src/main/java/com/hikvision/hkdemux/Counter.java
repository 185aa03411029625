package com.hikvision.hkdemux;

public final class Counter {
	public int count;
}
