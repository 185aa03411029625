package unnamed;

/**
 * Plain holder for one packet header's fields, with no behaviour of its own.
 */
public final class PacketHeader2
{
	public int length;
	public int type;
	public int timestamp;
	public boolean keyFrame;
}
