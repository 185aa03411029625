package unnamed;

/**
 * Table a request reply is read into; SocketClient fills it as a ChannelTable.
 */
public class BaseTable
{
}
