package unnamed;

public final class SelectionState extends StreamHeader
{
    /**
     * Both indexes start at -1, outside any valid row or column.
     */
    public int rowIndex = -1;
    public int columnIndex = -1;
}
