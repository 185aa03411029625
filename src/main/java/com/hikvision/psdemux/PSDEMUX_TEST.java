/*
 * Test MIDlet that streams a PS resource through PsDemuxer and prints each delivered packet's
 * length and the total run time. startApp sets up DemuxInput and calls PsDemuxer.create with
 * itself as listener. It then hands runDemux a 131072-byte read buffer. runDemux appends
 * 20480-byte reads after any bytes the demuxer left unconsumed and calls demux on each pass.
 */
package com.hikvision.psdemux;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.midlet.MIDlet;

/**
 *           PS流解析测试DEMO
 */
public class PSDEMUX_TEST extends MIDlet implements PacketListener {
	private static int chunkSize = 20480; 
	private static int bufferLimit = 131072;
	
	private InputStream input = null;
	private DataInputStream dataStream = null;
	protected void destroyApp(boolean unconditional) {
	}

	protected void pauseApp() {
	}

	protected void startApp() {
		try {
			PsDemuxer demuxer = new PsDemuxer();
			DemuxInput demuxInput = new DemuxInput();
			// This size becomes the demuxer's bufferLength, the most payload bytes one packet can
			// gather before demux returns PSDEMUX_BUFFER_OVER.
			demuxInput.bufferSize = 100 * 1024; // memory size for One PS entire
												// packet.
			Class cls = getClass();
			input = cls.getResourceAsStream("/20090605_141427.mp4");
			if (input == null) {
				System.out.println("Error!! Read File!\n");
				return;
			}

			dataStream = new DataInputStream(input);
			demuxInput.buffer = new byte[demuxInput.bufferSize];
			if (demuxInput.buffer == null) {
				System.out.println("Error!! Fail to get memory!\n");
			}

			byte[] streamBuffer = new byte[bufferLimit];

			int output = PsDemuxer.create(demuxInput, this);
			if (output != PsDemuxer.PSDEMUX_SUCCESS) {
				System.out.println("Error!! PSDEMUX_Create!\n");
				return;
			}
			long startTime = System.currentTimeMillis();
			runDemux(demuxer, demuxInput, streamBuffer);
			long runTime = System.currentTimeMillis() - startTime;

			System.out.println("time is：" + runTime);
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			try {
				if (dataStream != null) {
					dataStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * 读取PS流数据并逐块解析
	 * @return 1：读取结束  -1：解析出错
	 */
	private int runDemux(PsDemuxer psdemux, DemuxInput demuxInput,
			byte[] inputBuff) {
		int hadWriteLenth = 0;
		int output = PsDemuxer.PSDEMUX_SUCCESS;
		ReadBuffer readBuffer = new ReadBuffer();
		readBuffer.data = inputBuff;
		readBuffer.limit = chunkSize;
		readBuffer.leftover = 0;
		
		try {
			while (true) {
				// move the bytes left by the last pass to the front of the buffer
				if(readBuffer.leftover > 0){
					// Moves the unconsumed tail, which starts at limit - leftover, to index 0;
					// e.g. limit 20480 and leftover 4 copy bytes 20476..20479 to 0..3 in a single
					// step.
					int gap = readBuffer.limit - readBuffer.leftover;
					int left = readBuffer.leftover;
					int step;
					while(left > 0 && gap > 0){
						step = gap < left ? gap : left;
						System.arraycopy(readBuffer.data, readBuffer.limit - left, readBuffer.data, readBuffer.leftover - left, step);
						left -= step;
					}
				}
				// Stops when the kept tail plus one more chunk would overflow the 131072-byte
				// buffer.
				if (readBuffer.leftover + chunkSize <= bufferLimit) {
					try {
						hadWriteLenth = dataStream.read(readBuffer.data,
								readBuffer.leftover, chunkSize);
						// read can return fewer than chunkSize bytes, so limit counts only the
						// bytes actually filled.
						readBuffer.limit = readBuffer.leftover
								+ hadWriteLenth;
					} catch (IOException e) {
						e.printStackTrace();
					}

				} else {
					System.out.println("PS buf memory over!!\n");
					break;
				}

				//decode
				output = psdemux.demux(readBuffer, demuxInput);

				// A bad-header result is handled like success, because demux has already set
				// leftover to resume at the next pack header; any other code aborts with -1.
				switch (output) {
				case PsDemuxer.PSDEMUX_ERR_PSPKHEAD:
				case PsDemuxer.PSDEMUX_SUCCESS:
					if (dataStream.available() > 0) {
						continue;
					} else {
						break;
					}
				default:
					return -1;
				}
				// Reached only when the stream reports no more available bytes, which ends the
				// loop.
				break;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return 1;
	}

	/**
	 * The demuxer resets packet.length and reuses its buffer after this returns, so any payload to
	 * keep must be copied here.
	 */
	public final void onPacket(PesPacket demuxData) {
		System.out.println("*************************************************************************");
		System.out.println("***********************************回调数据********************************");
		System.out.println("***********************************数据长度：" + demuxData.length);
		System.out.println("*************************************************************************");
	}
}
