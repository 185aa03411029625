/*
 * Holds bytes in a fixed-size ring buffer. write copies bytes in at writePos and read copies them
 * out from readPos, and each splits its copy in two when it passes the end of the array. available
 * counts the stored bytes, and free space is capacity minus available. allocate must run before
 * write or read, since until then capacity is 0 and buffer is null. A write that does not fit, or
 * a failed copy, resets the positions and the count to empty and drops the stored bytes.
 */
package unnamed;

public class DataBuffer
{
	/**
	 * 1024*50 gives 51200 bytes.
	 */
	private static int defaultCapacity = 1024*50;
	private int readPos;
	private int writePos;
	private int capacity;
	private int available;
	private byte[] buffer;

	public DataBuffer()
	{
		this.readPos = 0;
		this.writePos = 0;
		this.capacity = 0;
		this.available = 0;
		this.buffer = null;
	}

	public final boolean allocate()
	{
		this.buffer = new byte[defaultCapacity];

		if (this.buffer == null) return false;

		this.capacity = defaultCapacity;
		this.available = 0;
		this.readPos = 0;
		this.writePos = 0;
		return true;
	}

	public final boolean free()
	{
		if (this.buffer != null) this.buffer = null;

		return true;
	}

	public final boolean write(byte[] sourceBuffer, int sourceOffset, int count)
	{
	  if (count < 0) return false;

	  synchronized (this)
	  {
	    try
	    {
	      // A write is all or nothing: it is accepted only when every byte fits in the free space.
	      if (getFreeSpace() >= count)
	      {
	        int writeCount = count < getFreeSpace() ? count : getFreeSpace();
	        int newWritePos = 0;

	        // wrap around: fill up to the end of the buffer first
	        if (this.writePos + writeCount > this.capacity)
	        {
	          // Example with capacity 51200, writePos 51000 and count 500: 200 bytes fill the end
	          // of the array, writePos becomes 0, and the other 300 bytes go to the start, leaving
	          // writePos at 300.
	          newWritePos = this.capacity - this.writePos;
	          System.arraycopy(sourceBuffer, sourceOffset, this.buffer, this.writePos, newWritePos);
	          this.available += newWritePos;

	          this.writePos = 0;
	        }
	        System.arraycopy(sourceBuffer, sourceOffset + newWritePos, this.buffer, this.writePos, writeCount - newWritePos);
	        this.available += writeCount - newWritePos;

	        this.writePos += writeCount - newWritePos;
	        return true;
	      }

	      // When there is not enough room, the buffer empties itself and returns false. The new
	      // bytes are not stored either.
	      System.out.println("iVMS->DataBuffer::FillData() Clear the Buffer");
	      synchronized (this)
	      {
	        this.capacity = defaultCapacity;
	        this.available = 0;
	        this.readPos = 0;
	        this.writePos = 0;
	      }
	      return false;
	    }
	    catch (IndexOutOfBoundsException e)
	    {
	      e.printStackTrace();
	      this.readPos = (this.writePos = 0);
	      this.available = 0;
	      this.capacity = defaultCapacity;
	    }
	    catch (ArrayStoreException e)
	    {
	      e.printStackTrace();
	      this.readPos = (this.writePos = 0);
	      this.available = 0;
	      this.capacity = defaultCapacity;
	    }
	    catch (NullPointerException e)
	    {
	      e.printStackTrace();
	    }
	    return false;
	  }
	}

	/**
	 * Returns at most count bytes, and never more than 5120, per call, and 0 when the buffer is
	 * empty or a copy fails. destinationBuffer needs room for that many bytes past destinationOffset.
	 */
	public final int read(byte[] destinationBuffer, int destinationOffset, int count)
	{
	  if (destinationOffset < 0) return 0;

	  synchronized (this)
	  {
	    try
	    {
	      // readCount is the smallest of 5120, available and count. An empty buffer gives 0, and
	      // the copies below then move nothing.
	      int readCount = 5120 < getAvailable() ? 5120 : getAvailable();
	      if (count < readCount) readCount = count;
	      int newReadPos = 0;

	      // wrap around: read up to the end of the buffer first
	      if (this.readPos + readCount > this.capacity)
	      {
	        // Example with readPos 51100 and readCount 300: 100 bytes come from the end, 200 come
	        // from the start, and readPos ends at 200.
	        newReadPos = this.capacity - this.readPos;
	        System.arraycopy(this.buffer, this.readPos, destinationBuffer, destinationOffset, newReadPos);
	        this.available -= newReadPos;

	        this.readPos = 0;
	      }
	      System.arraycopy(this.buffer, this.readPos, destinationBuffer, destinationOffset + newReadPos, readCount - newReadPos);
	      this.available -= readCount - newReadPos;

	      this.readPos += readCount - newReadPos;

	      return readCount;
	    }
	    catch (IndexOutOfBoundsException e)
	    {
	      e.printStackTrace();
	      this.readPos = (this.writePos = 0);
	      this.available = 0;
	      this.capacity = defaultCapacity;
	    }
	    catch (ArrayStoreException e)
	    {
	      e.printStackTrace();
	      this.readPos = (this.writePos = 0);
	      this.available = 0;
	      this.capacity = defaultCapacity;
	    }
	    catch (NullPointerException e)
	    {
	      e.printStackTrace();
	    }
	    return 0;
	  }
	}

	public final int getAvailable()
	{
		synchronized (this)
		{
			return this.available;
		}
	}

	private int getFreeSpace()
	{
		synchronized (this)
		{
			// The lock is taken again here, so callers outside write see a consistent pair of
			// capacity and available.
			return this.capacity - this.available;
		}
	}
}
