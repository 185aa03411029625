package unnamed;

/**
 * Has no fields of its own. Instances differ from other RequestHeader subclasses only by type.
 */
public final class RealPlayHeartbeatPacket extends RequestHeader {
    // Inherits all functionality from RequestHeader
}
