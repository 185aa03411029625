/*
 * Callback that receives each payload PsDemuxer.demux finishes assembling.
 */
package com.hikvision.psdemux;

public interface PacketListener {
	void onPacket(PesPacket demuxData);
}
