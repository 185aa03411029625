package unnamed;

/**
 * One row of the channel list: status 1 is online, type 1 analog and 2 IP, id the channel number
 * passed to real play.
 */
public final class ChannelInfo
{
    public int status = 0;
    public int id = 0;
    public int type = 0;
}
