/*
 * Fixed-size byte ring buffer that a writer and a reader share. allocate must run first. write
 * copies a whole block in or refuses it, and read takes out as many stored bytes as it can, up to
 * the request. Both lock the instance, and a copy that crosses the end of the array is split in
 * two.
 */
package unnamed;

public final class CircularBuffer
{
	/**
	 * Size of the array that allocate makes. allocate also sets limit to it, so free space is
	 * capacity minus the stored bytes.
	 */
	private int capacity = 51200;
	private int readPos = 0;
	private int writePos = 0;
	private int limit = 0;
	private int filled = 0;
	private byte[] data = null;

	public final boolean allocate()
	{
		data = new byte[capacity];
		if (data == null)
		{
			return false;
		}

		limit = capacity;
		readPos = 0;
		writePos = 0;
		filled = 0;

		return true;
	}

	public final boolean write(byte[] source, int offset, int length)
	{
		if (length < 0)
		{
			return false;
		}

		int bytesToEnd = 0;

		synchronized (this)
		{
			try
			{
				// All or nothing: a block larger than the free space is refused, and nothing is
				// copied.
				if (length > getFreeSpace())
				{
					return false;
				}

				// Wraps around. With limit 51200, writePos 51000 and length 500, 200 bytes fill
				// the end and the other 300 go to index 0, leaving writePos at 300.
				if (writePos + length > limit)
				{
					bytesToEnd = limit - writePos;
					System.arraycopy(source, offset, data, writePos, bytesToEnd);
					filled += bytesToEnd;
					writePos = 0;
				}

				int remainingBytes = length - bytesToEnd;
				System.arraycopy(source, offset + bytesToEnd, data, writePos, remainingBytes);
				filled += remainingBytes;
				writePos += remainingBytes;

				return true;
			}
			catch (IndexOutOfBoundsException e)
			{
				// A failed copy resets every position, which drops any stored bytes.
				e.printStackTrace();
				writePos = 0;
				readPos = 0;
				filled = 0;
				limit = capacity;

				return false;
			}
			catch (ArrayStoreException e)
			{
				e.printStackTrace();
				writePos = 0;
				readPos = 0;
				filled = 0;
				limit = capacity;

				return false;
			}
			catch (NullPointerException e)
			{
				// A null array leaves the positions as they were.
				e.printStackTrace();

				return false;
			}
		}
	}

	public final int read(byte[] destination, int offset, int length)
	{
		int bytesToEnd = 0;

		synchronized (this)
		{
			try
			{
				// Returns min(length, filled) bytes, so 0 when empty.
				int bytesRead = length < getFilledSize() ? length : getFilledSize();

				// Same split as write: first the bytes up to limit, then the rest from index 0.
				if (readPos + bytesRead > limit)
				{
					bytesToEnd = limit - readPos;
					System.arraycopy(data, readPos, destination, offset, bytesToEnd);
					filled -= bytesToEnd;
					readPos = 0;
				}

				int remainingBytes = bytesRead - bytesToEnd;
				System.arraycopy(data, readPos, destination, offset + bytesToEnd, remainingBytes);
				filled -= remainingBytes;
				readPos += remainingBytes;

				return bytesRead;
			}
			catch (IndexOutOfBoundsException e)
			{
				// Also reached when length is negative, because arraycopy rejects a negative
				// count; the stored bytes are then dropped.
				e.printStackTrace();
				writePos = 0;
				readPos = 0;
				filled = 0;
				limit = capacity;

				return 0;
			}
			catch (ArrayStoreException e)
			{
				e.printStackTrace();
				writePos = 0;
				readPos = 0;
				filled = 0;
				limit = capacity;

				return 0;
			}
			catch (NullPointerException e)
			{
				e.printStackTrace();

				return 0;
			}
		}
	}

	private int getFreeSpace()
	{
		synchronized (this)
		{
			return limit - filled;
		}
	}

	private int getFilledSize()
	{
		synchronized (this)
		{
			return filled;
		}
	}

	public final void clear()
	{
		synchronized (this)
		{
			// Needs allocate to have run first, because data is null until then.
			for (int i = 0; i < capacity; ++i)
			{
				data[i] = 0;
			}

			readPos = 0;
			writePos = 0;
			filled = 0;
			limit = capacity;
		}
	}
}
