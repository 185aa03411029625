package unnamed;

public final class PadBytes
{
    /**
     * final fixes only the reference, so callers can still overwrite these bytes.
     */
    public static final byte[] dollarPad;
    
    static {
        dollarPad = new byte[] { 36, 36, 36, 36 };
    }
}
