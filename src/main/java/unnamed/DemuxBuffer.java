package unnamed;

/**
 * PsStreamDemuxer allocates one of these and pulls demux input from it in 5120-byte requests.
 */
public final class DemuxBuffer extends DataBuffer
{
    // All functionality inherited from DataBuffer
}
