package unnamed;

public final class ChannelTable extends BaseTable
{
    public ChannelSlot[] slots = null;
    public byte[] key = null;
    public Header2[] states = null;

    /**
     * All 32 slots and states are filled up front, so no entry is ever null.
     */
    public ChannelTable()
    {
        slots = new ChannelSlot[32];
        for (int i = 0; i < 32; ++i)
        {
            slots[i] = new ChannelSlot();
        }

        key = new byte[4];

        states = new Header2[32];
        for (int i = 0; i < 32; ++i)
        {
            states[i] = new Header2();
        }
    }
}
