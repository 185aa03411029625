package com.hikvision.psdemux;

/**
 * What the stream map and the pack headers tell about the video stream.
 */
public final class StreamInfo {
	/** stream_type from the stream map (27 = H.264) */
	public int type;
	public int value;
	public int width;
	public int height;
	public int scale;
	public int flag;
	public int timestamp;
}
