/*
 * Demuxer state kept between demux calls: the stream ids that route PES packets, flags from the
 * last stream map, resync and map counters, and a listener and reusable packet that share one
 * context.
 */
package com.hikvision.psdemux;

public final class DemuxState {
    public DemuxContext context;
    public int bufferLength;
    public int flags;  /** flags contain 1(video),2(audio) or 4(private data) */
    public int resyncNeeded;
    public PacketListener listener;
    public PesPacket packet;
    public int frameCount;
    public short videoStreamId;
    public short audioStreamId;
    public int privateStreamId;

    public DemuxState() {
        this.context = new DemuxContext();
        this.packet = new PesPacket(context);
    }
}
