/*
 * Holds one picture as a luma plane and two chroma planes of given sizes.
 */
package unnamed;

public final class YuvFrame {
    public byte[] yPlane;
    public byte[][] chromaPlanes;

    public YuvFrame() {
    }

    public YuvFrame(int lumaSize, int chromaSize) {
        yPlane = new byte[lumaSize];
        chromaPlanes = new byte[2][chromaSize];
    }
}
