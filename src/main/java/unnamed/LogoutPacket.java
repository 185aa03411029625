package unnamed;

/**
 * The 32-byte logout request; same layout as LoginHeartbeatPacket.
 */
public final class LogoutPacket extends RequestHeader
{
}
