/*
 * Holds one frame's byte buffer, planes, width, height, pitch and offset.
 */
package unnamed;

public final class FrameBuffer
{
    byte[] data;
    byte[][] planes;
    int width;
    int height;
    int pitch;
    int offset;
}
