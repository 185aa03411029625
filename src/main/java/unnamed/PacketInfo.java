/*
 * Holds a length and a short type, both zero until set, for package code.
 */
package unnamed;

public final class PacketInfo
{
	int length = 0;
	short type = 0;
}
