/*
 * Holds the fields HkDemuxer reads from a 48-byte group header.
 */
package com.hikvision.hkdemux;

public final class GroupHeader {
	public int sequence;
	public int end;
	public int groupType;
	public int pictureFormat;
}
