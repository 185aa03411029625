package unnamed;

/**
 * Table a request reply is read into; ChannelConfigClient fills it as a ChannelTable.
 */
public class BaseTable
{
}
