package com.hikvision.psdemux;

public final class DemuxContext {
	/** 1 when the 0x484B descriptor was found, 0 otherwise */
	public int valid;
	public byte[] extra = null;
	public StreamInfo streamInfo;
	public Placeholder reserved;

	public DemuxContext() {
		this.extra = new byte[16];
		this.streamInfo = new StreamInfo();
		this.reserved = new Placeholder();
		new Stub();
	} 
}
