/*
 * Empty class; DemuxContext creates one for its reserved field.
 */
package com.hikvision.psdemux;

public final class Placeholder {
}
