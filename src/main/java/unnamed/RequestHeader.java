/*
 * Holds the mutable fields of a message header, with its three reserved bytes, four-byte client
 * IP, six-byte MAC and two padding bytes all zero at creation.
 */
package unnamed;

public class RequestHeader
{

	public int size = 0;

	public byte type = 0; // 类型

	public byte[] reserved = new byte[3]; // 保留位，总共3个字节数

	public int command = 0;

	public byte[] clientIp = new byte[4]; //4位IP地址

	public int userId = 0;

	public byte[] mac = new byte[6]; //6位MAC地址

	public byte[] padding = new byte[2]; // 填充为0
}
