/*
 * Carries the caller's payload buffer, its size, and a fresh DemuxState.
 */
package com.hikvision.psdemux;

public final class DemuxInput {
    public byte[] buffer;
    public int bufferSize;
    public DemuxState state;

    public DemuxInput() {
        state = new DemuxState();
    }
}
