package unnamed;

/**
 * One analog channel entry of the channel config reply (ChannelConfigClient); sizes are the copy lengths.
 */
public final class AnalogChannelEntry
{
    public byte[] name = new byte[32];
    public byte[] code = new byte[16];
    public byte[] value = new byte[24];
    public byte[] extra = new byte[34];
}
