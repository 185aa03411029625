/*
 * Exposes one shared four-byte array, built once at class load.
 */
package unnamed;

public final class FrameMarker
{
    public static final byte[] bytes;
    
    static {
        bytes = new byte[] { 36, 36, 36, 36 };
    }
}
