/*
 * Empty class; DemuxContext's constructor creates one and discards it.
 */
package com.hikvision.psdemux;

public final class Stub {
}
