package unnamed;

/**
 * Declares nothing of its own; all members come from RequestHeader.
 */
public final class ConfigRequestPacket extends RequestHeader
{

}
