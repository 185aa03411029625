package unnamed;

public final class Header2
{
    public byte kind = 0;
    public byte level = 0;
    public byte[] buffer = null;

    public Header2()
    {
        this.kind = 0;
        this.level = 0;
        this.buffer = new byte[33];
    }
}
