package unnamed;

public final class RealPlayRequestPacket extends RequestHeader
{
    /**
     * Both indexes start at -1, outside any valid row or column.
     */
    public int rowIndex = -1;
    public int columnIndex = -1;
}
