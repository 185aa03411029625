package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

import com.hikvision.psdemux.PesPacket;

/**
 * 实时预览会话：
 * 1、向设备发送预览请求，并读取设备的响应
 * 2、请求成功后启动工作线程，接收媒体数据并放入循环缓冲区
 * 3、从缓冲区取出数据返回应用层，并向设备发送心跳数据包
 */
public final class RealPlaySession
{
	private int channel = -1; // 通道编号
	public boolean playing = false; // 是否在播放中(playing)
 	private DvrClient client = null; // iVMS实例
	private StreamCallback receiver = null; // 数据接收者
	private LoginInfo dvrInfo = null; // 设备信息
	
	private PreviewInfo previewInfo = null; // 请求预览信息

 	private SocketConnection tcpConn = null; // TCP连接
 	private DataInputStream inStream = null; // 输入流
	private DataOutputStream outStream = null; // 输出流

 	private RealPlayHeartbeat heartbeat = null;
 	private RealPlayReceiver receiveTask = null;
 	private RealPlayCallbackThread callbackTask = null;

 	private RealPlayRequestPacket requestPacket = null; // 请求数据包
	private RealPlayHeartbeatPacket keepAlivePacket = null; // 心跳数据包

 	private byte[] replyBuffer = null; // 接收的响应数据
	private byte[] frameBufferIn = null;
	private byte[] receiveBuffer = null; // 接收的媒体数据
	private byte[] deliverBuffer = null; // 送回应用层的数据
	private CircularBuffer circularBuffer = null; // 循环缓冲区

 	/**
 	 * Allocates the request and heartbeat packets, three 5120-byte buffers, the 1024-byte output
 	 * buffer and the circular buffer. It returns false only if the circular buffer cannot
 	 * allocate. It must run before play, which uses all of these.
 	 */
 	public boolean initialize(DvrClient client, int channel)
	{
		requestPacket = new RealPlayRequestPacket();
		keepAlivePacket = new RealPlayHeartbeatPacket();
		
		if ((requestPacket == null) || (keepAlivePacket == null))
		{
			return false;
		}
		
		replyBuffer = new byte[5120];
		frameBufferIn = new byte[5120];

		if ((replyBuffer == null) || (frameBufferIn == null))
		{
			return false;
		}

		receiveBuffer = new byte[5120];
		if (receiveBuffer == null)
		{
			return false;
		}

		deliverBuffer = new byte[1024];

		if (deliverBuffer == null)
		{
			return false;
		}

		circularBuffer = new CircularBuffer();
        if(circularBuffer == null)
        {
            return false;
        }
		
        if(!circularBuffer.allocate())
        {
        	return false;
        }
        
	    this.client = client;
	    this.dvrInfo = this.client.getLoginClient().getLoginInfo();
	    this.channel = channel;
		return true;
	}

	/**
	 * Closes only while playing, then drops every buffer reference; a new initialize is needed before
	 * play runs again.
	 */
	public final void stop()
	{
		if (playing)
		{
			close();
		}
		
		if (requestPacket != null)
		{
			requestPacket = null;
		}
		
		if (keepAlivePacket != null)
		{
			keepAlivePacket = null;
		}
		
		if (replyBuffer != null)
		{
			replyBuffer = null;
		}
		
		if (frameBufferIn != null)
		{
			frameBufferIn = null;
		}
		
		if (receiveBuffer != null)
		{
			receiveBuffer = null;
		}
		
		if (deliverBuffer != null)
		{
			deliverBuffer = null;
		}
		
		if (circularBuffer != null)
		{
			circularBuffer = null;
		}
	}

	/**
	 * 开始请求实时预览数据
	 */
	public final int play(PreviewInfo previewInfo, StreamCallback receiver)
	{		
		// Set once the threads have started; a request that fails before that closes its
		// connection in the finally block, as close does for a started one.
		boolean started = false;
		try
		{
			LoginInfo loginInfo = client.getLoginClient().getLoginInfo();
         	
			String url = "";
        
			byte[] message = null;
			// 请求信息头信息编码
		
			requestPacket.size = 40;
			requestPacket.reserved[0] = 0;
			requestPacket.reserved[1] = 0;
			requestPacket.reserved[2] = 0;

			// loginType 1 gives type 99 and all others give 90; sendHeartbeat uses the same rule.
			if (loginInfo.loginType == 1)
			{
				requestPacket.type = 99;
			} else
			{
				requestPacket.type = 90;
			}
			// 196608 is 0x30000; the heartbeat uses 196614 (0x30006).
			requestPacket.command = 196608;

			System.arraycopy(loginInfo.ip, 0, requestPacket.clientIp, 0, 4);
			// The header's userId field carries the user ID of the login reply, not the TCP port.
			requestPacket.userId = loginInfo.userId;
			System.arraycopy(loginInfo.mac, 0, requestPacket.mac, 0, 6);
			requestPacket.padding[0] = 0;
			requestPacket.padding[1] = 0;
		
			requestPacket.channelNo = previewInfo.id;
			requestPacket.columnIndex = previewInfo.useCount;
		
			// 将请求头结构体转为字节流
			message = new byte[40];
			// Layout, 40 bytes to match size: 0 size, 4 type, 5-7 reserved, 8 zero int, 12
			// command, 16 clientIp, 20 userId, 24 MAC, 30 padding, 32 channelNo, 36 columnIndex. The
			// first 32 bytes match the heartbeat.
			PesPacket.writeInt(requestPacket.size, message, 0);
			message[4] = requestPacket.type;
			System.arraycopy(requestPacket.reserved, 0, message, 5, 3);
			PesPacket.writeInt(0, message, 8);
			PesPacket.writeInt(requestPacket.command, message, 12);
			System.arraycopy(requestPacket.clientIp, 0, message, 16, 4);
			PesPacket.writeInt(requestPacket.userId, message, 20);
			System.arraycopy(requestPacket.mac, 0, message, 24, 6);
			System.arraycopy(requestPacket.padding, 0, message, 30, 2);
			PesPacket.writeInt(requestPacket.channelNo, message, 32);
			PesPacket.writeInt(requestPacket.columnIndex, message, 36);
		
			// BlackBerry平台(4096)：256 时走WIFI，否则 deviceside=true
			if (client.platform == 4096)
			{
				if (client.networkType == 256)
				{
					url = "socket://" + dvrInfo.address + ":" + dvrInfo.port
							+ ";interface=wifi";
				} else
				{
					url = "socket://" + dvrInfo.address + ":" + dvrInfo.port
							+ ";deviceside=true";
				}
			} else
			{
				url = "socket://" + dvrInfo.address + ":" + dvrInfo.port;
			}
				
			tcpConn = (SocketConnection) Connector.open(url,
					Connector.READ_WRITE, true);
				
			inStream = tcpConn.openDataInputStream();
			outStream = tcpConn.openDataOutputStream();
			outStream.write(message, 0, message.length);
			outStream.flush();

			// 每200ms检查一次响应头是否到达，超时则失败
			int attempt = 0;
			// attempt is raised before the check, so at most connectTimeout/200 - 1 sleeps happen. For
			// example, 20000 gives 100 tries, which is 99 waits of 200 ms, about 19.8 s. Below 400
			// it fails on the first pass.
			while (true)
			{
				attempt++;
				if (attempt >= client.connectTimeout / 200)
				{
					ErrorCode.setLastError(10);
					return -1;
				}
				if (inStream.available() >= 16)
				{
					break;
				} else
				{
					Thread.sleep(200);
				}
			}

			// 读取视频请求响应信息
			int result = inStream.read(this.replyBuffer, 0, 16);
			// A read shorter than 16 bytes counts as a bad reply, with no retry.
			if (result == 16)
			{
				int size = PesPacket.readInt(replyBuffer, 0);
				// size is the whole reply including the 16-byte header, so it must lie in 16..5120
				// for the rest to fit in replyBuffer.
				if (size < 16 || size > this.replyBuffer.length)
				{
					ErrorCode.setLastError(9);
					return -1;
				}
				// The remainder may arrive in several pieces, so reads go on until it is complete; a
				// connection that ends first fails with code 9.
				int received = 0;
				while (received < size - 16 && (result = inStream.read(this.replyBuffer, 16 + received, size - 16 - received)) > 0)
				{
					received += result;
				}
				if (received == size - 16)
				{
					// The status at offset 8 is always mapped into ErrorCode; only 1 continues.
					int status = PesPacket.readInt(this.replyBuffer, 8);
					ErrorCode.mapStatus(status);
					if (status == 1)
					{
						// 预览请求成功
						this.receiver = receiver;
						this.previewInfo = previewInfo;

						// The payload length is at offset 16 and the payload starts at 20; the
						// bound 5120 - 20 = 5100 keeps the copy inside replyBuffer.
						int payloadLength = PesPacket.readInt(replyBuffer, 16);
						if (payloadLength < 0
								|| payloadLength > this.replyBuffer.length - 20)
						{
							ErrorCode.setLastError(9);
							return -1;
						}
						if (this.receiver != null)
						{
							// System.arraycopy handles the overlap, so the payload moves to offset
							// 0 intact.
							System.arraycopy(replyBuffer, 20,
									this.replyBuffer, 0, payloadLength);
							// 将流数据返回应用层
							this.receiver.onData(channel, this.replyBuffer,
									payloadLength);
						}
						
						heartbeat = new RealPlayHeartbeat(this);
						if(heartbeat == null)
						{
							ErrorCode.setLastError(104);
							return -1;
						}
						receiveTask = new RealPlayReceiver(this);
						if(receiveTask == null)
						{
							ErrorCode.setLastError(105);
							return -1;
						}				
						callbackTask = new RealPlayCallbackThread(this);
						if(heartbeat == null)
						{
							ErrorCode.setLastError(106);
							return -1;
						}
																		
						// The heartbeat, receiver and callback threads start only after the first
						// payload has been delivered.
						new Thread(heartbeat).start();
						
						new Thread(receiveTask).start();
						
						new Thread(callbackTask).start();
						started = true;
						// 成功代号
						return 0;
					} else
					{
						return -1;
					}
				} else
				{
					ErrorCode.setLastError(9);
					// 预览请求失败
					return -1;
				}
			} else
			{
				// 预览请求失败
				ErrorCode.setLastError(9);
				return -1;
			}
		} catch (Exception e)
		{
			System.out
					.println("*************************************************************************");
			System.out
					.println("*********************Exception Happened When REALPLAY********************");
			System.out
					.println("*************************************************************************");
			e.printStackTrace();
			// Any exception, including connect and stream failures, maps to code 76.
			ErrorCode.setLastError(76);
			return -1;
		} finally
		{
			if (!started)
			{
				try
				{
					if (outStream != null)
					{
						outStream.close();
						outStream = null;
					}
					if (inStream != null)
					{
						inStream.close();
						inStream = null;
					}
					if (tcpConn != null)
					{
						tcpConn.close();
						tcpConn = null;
					}
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Moves whatever is available, up to 5120 bytes, into the circular buffer; with nothing
	 * available it only logs and returns without blocking.
	 */
	public final void receiveData()
	{
		try
		{
            int readCount = 0;
			if (inStream.available() > 0)
			{
				readCount = inStream.read(this.receiveBuffer, 0, 5120);
				// 将数据放进循环复写缓冲区
				circularBuffer.write(receiveBuffer, 0, readCount);
			} else
			{
				System.out.println("***********" + channel + "缺少数据**" + "*********");
			}
		} catch (Exception e)
		{
			// A read failure tells the receiver the stream has ended.
			receiver.onEnd();
			System.out
					.println("*************************************************************************");
			System.out
					.println("*********************Exception Happened When REALPLAY RECEIVE************");
			System.out
					.println("*************************************************************************");
			e.printStackTrace();
		}
	}

	/**
	 * 从缓冲区取出数据并发回应用层
	 */
	public final void deliverPending()
	{
		int length = 0;
		length = circularBuffer.read(this.deliverBuffer, 0, 1024);
		if (length > 0)// 发回数据到应用层
		{
			if (receiver != null)
			{
				receiver.onData(channel, deliverBuffer, length);
			}
		}
	}

	/**
	 * Sends the 32-byte keep-alive: the same layout as the first 32 request bytes, with command
	 * 196614. Send errors are only logged.
	 */
	public final void sendHeartbeat()
	{
		try
		{
			// 请求信息头信息编码
			keepAlivePacket.size = 32;
			keepAlivePacket.reserved[0] = 0;
			keepAlivePacket.reserved[1] = 0;
			keepAlivePacket.reserved[2] = 0;
			if (dvrInfo.loginType == 1)
			{
				keepAlivePacket.type = 99;
			} else
			{
				keepAlivePacket.type = 90;
			}
			keepAlivePacket.command = 196614;
			System.arraycopy(dvrInfo.ip, 0, keepAlivePacket.clientIp, 0, 4);
			keepAlivePacket.userId = dvrInfo.userId;
			System.arraycopy(dvrInfo.mac, 0, keepAlivePacket.mac, 0, 6);
			keepAlivePacket.padding[0] = 0;
			keepAlivePacket.padding[1] = 0;
			// 将请求头结构体转为字节流
			byte[] message = new byte[32];
			PesPacket.writeInt(keepAlivePacket.size, message, 0);
			message[4] = keepAlivePacket.type;
			System.arraycopy(keepAlivePacket.reserved, 0, message, 5, 3);
			PesPacket.writeInt(0, message, 8);
			PesPacket.writeInt(keepAlivePacket.command, message, 12);
			System.arraycopy(keepAlivePacket.clientIp, 0, message, 16, 4);
			PesPacket.writeInt(keepAlivePacket.userId, message, 20);
			System.arraycopy(keepAlivePacket.mac, 0, message, 24, 6);
			System.arraycopy(keepAlivePacket.padding, 0, message, 30, 2);
			outStream.write(message, 0, message.length);
			outStream.flush();
		} catch (Exception e)
		{
			System.out
					.println("*************************************************************************");
			System.out
					.println("*********************Exception Happened When REALPLAY HEARTBEAT**********");
			System.out
					.println("*************************************************************************");
			e.printStackTrace();
		}
	}

	/**
	 * Stops the callback thread, then the receiver, then the heartbeat, waiting for each in 200 ms
	 * steps with no timeout. Streams and socket close only after the workers have stopped, then
	 * the buffers are zeroed for reuse.
	 */
	public final void close()
	{
		try
		{
			callbackTask.stopRequested = true;
			while (callbackTask.running)
			{
				Thread.sleep(200);
			}
			receiveTask.stopRequested = true;
			while (receiveTask.running)
			{
				Thread.sleep(200);
			}
			heartbeat.stopRequested = true;
			while (heartbeat.running)
			{
				Thread.sleep(200);
			}
			if (outStream != null)
			{
				outStream.close();
				outStream = null;
			}
			if (inStream != null)
			{
				inStream.close();
				inStream = null;
			}
			if (tcpConn != null)
			{
				tcpConn.close();
				tcpConn = null;
			}
			// 清空
			for (int i = 0; i < replyBuffer.length; i++)
			{
				replyBuffer[i] = 0;
			}
			for (int i = 0; i < frameBufferIn.length; i++)
			{
				frameBufferIn[i] = 0;
			}
			for (int i = 0; i < receiveBuffer.length; i++)
			{
				receiveBuffer[i] = 0;
			}
			if (circularBuffer != null)
			{
				circularBuffer.clear();
			}
		} catch (Exception e)
		{
			System.out
					.println("*************************************************************************");
			System.out
					.println("*********************Exception Happened When STOP REALPLAY***************");
			System.out
					.println("*************************************************************************");
			e.printStackTrace();
		}
	}

	/**
	 * null until play succeeds.
	 */
	public final PreviewInfo getPreviewInfo()
	{
		return previewInfo;
	}
}
