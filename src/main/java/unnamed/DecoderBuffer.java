package unnamed;

/**
 * The decoders' input: PlayerEngine writes whole frames, each behind its "$$$$" header, and the
 * decoder thread reads them back in 5120-byte requests.
 */
public final class DecoderBuffer extends DataBuffer
{
    // All functionality inherited from DataBuffer
}
