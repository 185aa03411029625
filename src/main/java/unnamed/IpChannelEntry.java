/*
 * Holds enabled and status bytes, both starting at 0, and a 33-byte buffer.
 */
package unnamed;

public final class IpChannelEntry
{
    public byte enabled = 0;
    public byte status = 0;
    public byte[] buffer = null;

    public IpChannelEntry()
    {
        this.enabled = 0;
        this.status = 0;
        this.buffer = new byte[33];
    }
}
