package unnamed;

/**
 * Adds no members to StreamHeader and cannot itself be extended.
 */
public final class DemuxStream extends StreamHeader
{
}
