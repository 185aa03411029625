package unnamed;

/**
 * The 32-byte logout request; same layout as the heartbeat's DemuxStream.
 */
public final class LogoutPacket extends StreamHeader
{
}
