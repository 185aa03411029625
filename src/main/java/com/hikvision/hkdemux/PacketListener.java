/*
 * Callback that receives each completed group frame from HkDemuxer.parseChunk.
 */
package com.hikvision.hkdemux;

public interface PacketListener {

    void onPacket(VideoFrame packet);
}
