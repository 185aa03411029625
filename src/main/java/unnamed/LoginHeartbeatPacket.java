package unnamed;

/**
 * Adds no members to RequestHeader and cannot itself be extended.
 */
public final class LoginHeartbeatPacket extends RequestHeader
{
}
