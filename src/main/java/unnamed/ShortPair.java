package unnamed;

public final class ShortPair {
    public short horizontal = 0;
    public short vertical = 0;
}
