package unnamed;

public final class RealPlayRequestPacket extends RequestHeader
{
    /**
     * Both start at -1, an unset value.
     */
    public int channelNo = -1;
    public int columnIndex = -1;
}
