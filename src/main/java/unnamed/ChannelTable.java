package unnamed;

public final class ChannelTable extends BaseTable
{
    public AnalogChannelEntry[] analogChannels = null;
    public byte[] analogOnline = null;
    public IpChannelEntry[] ipChannels = null;

    /**
     * All 32 analogChannels and ipChannels are filled up front, so no entry is ever null.
     */
    public ChannelTable()
    {
        analogChannels = new AnalogChannelEntry[32];
        for (int i = 0; i < 32; ++i)
        {
            analogChannels[i] = new AnalogChannelEntry();
        }

        analogOnline = new byte[4];

        ipChannels = new IpChannelEntry[32];
        for (int i = 0; i < 32; ++i)
        {
            ipChannels[i] = new IpChannelEntry();
        }
    }
}
