package unnamed;

/**
 * Has no fields of its own. Instances differ from other StreamHeader subclasses only by type.
 */
public final class ResponseMessage extends StreamHeader {
    // Inherits all functionality from StreamHeader
}
