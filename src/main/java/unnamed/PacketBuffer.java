package unnamed;

public final class PacketBuffer {
    public byte[] data;
    public byte[][] planes;

    public PacketBuffer() {
    }

    public PacketBuffer(int packetSize, int planeSize) {
        data = new byte[packetSize];
        planes = new byte[2][planeSize];
    }
}
