/*
 * Decodes a framed H.264 stream on a worker thread and hands RGB pixels to the engine's callback.
 * initDecoder allocates the buffers and starts the thread, and stream bytes reach the decoder
 * through the DecoderBuffer returned by getInputBuffer. runDecodeLoop copies those bytes into a
 * 51200-byte staging array, finds frames that start with a 4-byte marker and a 4-byte big-endian
 * length, and passes each one to a NaluFrameAssembler. When the assembler finishes a picture, the
 * loop converts it to ARGB, scales it if needed and publishes it. When the header reports a new
 * size, the assembler and the frame arrays are rebuilt. release stops the loop through two
 * volatile flags, then drops the buffers.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

public final class H264Decoder 
{
	private PlayerEngine engine = null;
	private NaluFrameAssembler frameAssembler = null;
	private StreamParams streamParams = null;
	private GroupHeader groupHeader = null;
	
	private int renderMode = 0;	// 0: 正常帧  1: 缩放
	private int[] rgbFrame = null;
	private int[] scaledFrame = null;
	private boolean started = false;
	private YuvFrame yuvFrame = null;
	private YuvToRgbConverter yuvConverter = null;
	private DecoderBuffer decoderBuffer = null;
	private H264DecoderTask decoderThread = null;
	
	/**
	 * Staging array for raw stream bytes. Valid data always starts at index 0 and runs for
	 * bufferedLength bytes; consumed bytes are removed by shifting the rest down with arraycopy.
	 */
	private byte[]streamBuffer = null;
	private int bufferedLength = 0;
	private int bytesRead = 0;
	private int frameLength = 0;
	
	/**
	 * Shared with the decode thread. release sets stopRequested, and the loop keeps running true
	 * until it returns, which lets release wait for it.
	 */
	private volatile boolean stopRequested = false;
	private volatile boolean running = false;
			
	private int videoWidth;
	private int videoHeight;
	private int scaledWidth = 0;
	private int scaledHeight = 0;
	
	public H264Decoder(PlayerEngine engine)
	{
		// Default size used until the first group header reports the real dimensions.
		videoWidth = 176;
		videoHeight = 144;
		this.engine = engine;
	}
	
	/**
	 * Builds the stream parameters, input buffer, converter, staging array, YUV frame and header
	 * parser, then starts a thread running H264DecoderTask on this decoder. It returns false if
	 * DecoderBuffer.allocate fails.
	 */
	public final boolean initDecoder()
	{
		streamParams = new StreamParams();
		if (streamParams == null)
		{
			return false;
		}
		decoderBuffer = new DecoderBuffer();
		if (decoderBuffer == null)
		{
			System.out.println("iVMS->PlayerSDKEngineer::InitHikVideoDecoder() Create DecoderBuffer Fail");
			return false;
		}
		
		if (!decoderBuffer.allocate())
		{
			System.out.println("iVMS->PlayerSDKEngineer::InitHikVideoDecoder() Init DecoderBuffer Fail");
			return false;
		}
		
		yuvConverter = new YuvToRgbConverter();
		if (yuvConverter == null)
		{
			System.out.println("iVMS->PlayerSDKEngineer::InitHikVideoDecoder() Create DecoderUtil Fail");
			return false;
		}
		// Matches the 51200 limit that runDecodeLoop uses both for reads and for rejecting frame
		// lengths.
		streamBuffer = new byte[51200];
		if (streamBuffer == null)
		{
			return false;
		}
		
		yuvFrame = new YuvFrame();
		if (yuvFrame == null)
		{
			System.out.println("iVMS->PlayerSDKEngineer::InitHikVideoDecoder() create YUV_FRAME Fail");
			return false;
		}
		groupHeader = new GroupHeader();
		if (groupHeader == null)
		{
			System.out.println("iVMS->PlayerSDKEngineer::InitHikVideoDecoder() Create GROUP_HEADER Fail");
			return false;
		}
		
		decoderThread = new H264DecoderTask(this);
		if (decoderThread == null)
		{
			System.out.println("iVMS->PlayerSDK_HKDemux::InitHKDemux() create Decoder thread Fail");
			return false;
		}
		
		new Thread(decoderThread).start();
		return true;
	}
	
	/**
	 * Sets stopRequested and then polls every 50 ms until the decode thread clears running. The
	 * input buffer is freed and the other references dropped only after that, so the loop cannot
	 * touch them while they are being released.
	 */
	public final void release()
	{
		stopRequested = true;
		while(running)
		{
			try 
			{
				Thread.sleep(50);
			}
			catch (InterruptedException e) 
			{
				e.printStackTrace();
			}
			stopRequested = true;
		}
		if (decoderBuffer != null)
		{
			decoderBuffer.free();
			decoderBuffer = null;
		}	
		if (frameAssembler != null)
		{
			frameAssembler = null;
		}
		if (yuvConverter != null)
		{
			yuvConverter = null;
		}	
		if (yuvFrame != null)
		{
			yuvFrame = null;
		}		
		if (streamParams != null)
		{
			streamParams = null;
		}		
		if (groupHeader != null)
		{
			groupHeader = null;
		}	
	}
	
	public final void setRenderMode(int mode)
	{
		this.renderMode = mode;
	}
	
	/**
	 * Returns the DecoderBuffer that runDecodeLoop reads from, so stream data meant for decoding
	 * is written into it.
	 */
	public final DecoderBuffer getInputBuffer()
	{
		return decoderBuffer;
	}
	
	/**
	 * Runs the decode loop, reading and writing the decoder's fields directly. Each pass tops up
	 * streamBuffer, then keeps pulling complete frames from its front until the buffer holds too
	 * little or a frame is still incomplete.
	 */
	static void runDecodeLoop(H264Decoder decoder)
	{
		System.out.println("iVMS->PlayerSDK_H264Decoder Decoder T START");
		
		int offset = 0;
		decoder.running = true;
		try
		{
			while(!decoder.stopRequested)
			{
				try 
				{
					// Waits until at least 1024 bytes are queued, which avoids a copy and parse
					// cycle on every small arrival.
					if (decoder.decoderBuffer.getAvailable() < 1024)
					{
						Thread.sleep(50);
					}
					else
					{
						// Reads only into the free tail, so a full staging buffer is parsed again
						// without new input.
						if (51200 - decoder.bufferedLength > 0)
						{
							decoder.bytesRead = decoder.decoderBuffer.read(decoder.streamBuffer, decoder.bufferedLength, 51200 - decoder.bufferedLength);							
							decoder.bufferedLength += decoder.bytesRead;
						}
						
						boolean isRun = true;
						while(isRun)
						{
							// At least 9 bytes must be buffered before a header is read, because
							// the marker and the length together take 8 bytes.
							if (decoder.bufferedLength <= 8)
							{
								isRun = false;
								continue;
							}
							
							if (decoder.stopRequested)
							{
								isRun = false;
								continue;
							}
							
							if ((decoder.streamBuffer[0] == FrameMarker.bytes[0]) 
									&& (decoder.streamBuffer[1] == FrameMarker.bytes[1]) 
									&& (decoder.streamBuffer[2] == FrameMarker.bytes[2])
									&& (decoder.streamBuffer[3] == FrameMarker.bytes[3]))
							{								
								// Builds the length from bytes 4 to 7 as unsigned big-endian.
								// Adding 256 to a negative byte undoes sign extension. For
								// example, 00 00 01 F4 gives 256 + 244 = 500.
								decoder.frameLength = ((decoder.streamBuffer[4] < 0 ? decoder.streamBuffer[4] +256 : decoder.streamBuffer[4]) << 24) +
													+ ((decoder.streamBuffer[5] < 0 ? decoder.streamBuffer[5] +256 : decoder.streamBuffer[5]) << 16) +
													+ ((decoder.streamBuffer[6] < 0 ? decoder.streamBuffer[6] +256 : decoder.streamBuffer[6]) << 8) +
													+ ((decoder.streamBuffer[7] < 0 ? decoder.streamBuffer[7] +256 : decoder.streamBuffer[7]));
								
								// An impossible length means this marker is not a real frame
								// start. Dropping its 4 bytes sends the next pass to the
								// realignment branch, which searches for the next marker.
								if (decoder.frameLength > 51200 || decoder.frameLength <= 0)
								{									
									decoder.bufferedLength -= 4;
									System.arraycopy(decoder.streamBuffer, 4, decoder.streamBuffer, 0, decoder.bufferedLength);
								}
																							
								else if (decoder.frameLength < decoder.bufferedLength)
								{																		
									// A frame is handled only when it is strictly shorter than the
									// buffered data; otherwise the loop exits below and waits for
									// more bytes.
									offset =  decoder.frameLength;																
									{
										decoder.groupHeader.readHeader(decoder.streamBuffer);										
										// The labelled block lets allocation failures break out of
										// it. Only headers whose frameType is in 4097..4101 are
										// decoded; any other frame is just removed from the buffer
										// below.
										decodeFrame:
										if ((decoder.groupHeader.frameType <= 4101) && (decoder.groupHeader.frameType >= 4097))
										{
											decoder.videoWidth = decoder.groupHeader.width;
											decoder.videoHeight = decoder.groupHeader.height;
											
											// The stream counts as changed when the width differs,
											// or when the height matches neither the header height
											// nor header height + 8. For example, a 176x120 header
											// sets the parameters to 176x128, and later 120-row
											// headers still match through the +8 test.
											if ((decoder.streamParams.width != decoder.groupHeader.width) 
												|| ((decoder.streamParams.height != decoder.groupHeader.height) 
														&& (decoder.streamParams.height != decoder.groupHeader.height+8)))
											{
												System.out.println("iVMS->PlayerDSK_H264Decoder::H264DecodeImplement() Stream is changed");
												if (decoder.groupHeader.height  == 120)
												{
													decoder.streamParams.width = decoder.groupHeader.width;
													decoder.streamParams.height = 128;
												}
												else
												{
													decoder.streamParams.width = decoder.groupHeader.width;
													decoder.streamParams.height = decoder.groupHeader.height;
												}
												// The assembler is rebuilt for the new size, so
												// partial data from the old size is discarded.
												decoder.frameAssembler = new NaluFrameAssembler(decoder.streamParams.width, decoder.streamParams.height);
												if (decoder.frameAssembler == null)
												{
													System.out.println("iVMS->PlayerDSK_H264Decoder::H264DecodeImplement() JAVA_NALU_READ Fail");
													break decodeFrame;																					
												}	
												
												int frameWidth = decoder.videoWidth;
												int frameHeight = decoder.videoHeight;
												
												// Fits the video inside the canvas while keeping its
												// aspect ratio, using the smaller of the two
												// canvas-to-frame ratios. For example, a 240x320
												// canvas and 176x144 video give ratios of about 1.36
												// and 2.22, so the output is about 240x196.
												int canvasWidth = MathUtil.toFixed(((Canvas)decoder.engine.callback).getWidth());
												int canvasHeight = MathUtil.toFixed(((Canvas)decoder.engine.callback).getHeight());
												int widthScale = MathUtil.divide(canvasWidth, MathUtil.toFixed(frameWidth));
												int heightScale = MathUtil.divide(canvasHeight, MathUtil.toFixed(frameHeight));													
												
												int scale = MathUtil.min(widthScale, heightScale);
												decoder.scaledWidth = MathUtil.round(MathUtil.multiply(scale, MathUtil.toFixed(frameWidth)));
												decoder.scaledHeight = MathUtil.round(MathUtil.multiply(scale, MathUtil.toFixed(frameHeight)));												
												// rgbFrame and yuvFrame use the stream size, which
												// can be 8 rows taller than the video, while
												// scaledFrame uses the fitted size.
												decoder.rgbFrame = new int[decoder.streamParams.width * decoder.streamParams.height];
												decoder.scaledFrame = new int[decoder.scaledWidth * decoder.scaledHeight];
												decoder.yuvFrame = new YuvFrame(decoder.streamParams.width*decoder.streamParams.height, decoder.streamParams.width*decoder.streamParams.height/4);
												
												if ((decoder.rgbFrame == null) || (decoder.scaledFrame == null) || (decoder.yuvFrame == null))
												{
													System.out.println("iVMS->PlayerSDK_HKDemux::H264DecodeImplement() Malloc Memory Fail");
													break decodeFrame;
												}												
												decoder.engine.callback.setWidth(decoder.videoWidth);
												decoder.engine.callback.setHeight(decoder.videoHeight);
												// After any size change, rendering goes back to the
												// unscaled mode until setRenderMode is called again.
												decoder.renderMode = 0;
											}		
											
											// The frame is handed to the assembler together with
											// the value 56. A return of 1 means a complete picture
											// is now in yuvFrame, and only then is anything drawn.
											if(decoder.frameAssembler.appendNalu(decoder.streamBuffer, offset - 56, decoder.yuvFrame, 56) == 1)
											{
												// ########################## Display Frame #############
												if (!decoder.started) 
												{
													decoder.engine.callback.onFirstPicture(0);
													decoder.started = true;
												}
												YuvToRgbConverter.convertYuv420ToArgb(decoder.yuvFrame.yPlane, decoder.yuvFrame.chromaPlanes[0], decoder.yuvFrame.chromaPlanes[1], decoder.rgbFrame, decoder.streamParams.width, decoder.streamParams.height);

												if (decoder.renderMode == 0)
												{
													decoder.engine.callback.setPixels(decoder.rgbFrame);													
													decoder.engine.callback.setWidth(decoder.videoWidth);
													decoder.engine.callback.setHeight(decoder.videoHeight);												
												}
												else if (decoder.renderMode == 1)
												{
													// Nearest-neighbour scaling of the RGB frame into scaledFrame
													int[] src = decoder.rgbFrame;
													// Nearest-neighbour scaling. Two Bresenham-style
													// passes first build rowMap and colMap, tables
													// giving the source row and column for each output
													// row and column; the copy loop then uses them.
													int[] dest = decoder.scaledFrame;
													
													int srcW = decoder.videoWidth;
													int srcH = decoder.videoHeight;
													int destW = decoder.scaledWidth;
													int destH = decoder.scaledHeight;
													
													int srcError = 0;
													int destError = 0;

													int[] rowMap = new int[destH];
													int[] colMap = new int[destW];

													int destRow = 0;
													int srcRow = 0;
													int destCol = 0;
													int srcCol = 0;

													int srcSize = srcH;
													int destSize = destH;
													int steps = 0;

													// The walk takes max(source, destination) steps.
													// Each step adds the source and destination sizes to
													// their error terms and advances an index whenever
													// its term passes the step count. The smaller side
													// therefore advances less often, which repeats rows
													// when enlarging and skips rows when shrinking.
													if (srcSize > destSize)
													{
														steps = srcSize;
													}
													else
													{
													   steps = destSize;
													}

													destRow = 0;
													srcRow = destRow;


													for (int count = 0; count <= steps; ++count)
													{
														rowMap[destRow]= srcRow;

														srcError += srcSize;
														destError += destSize;

														if (srcError > steps)
														{
															srcError -= steps;
															srcRow = srcRow + 1;
														}

														if (destError > steps)
														{
															destError -= steps;
															destRow = destRow + 1;
														}
													}

													// The same walk is repeated on widths to fill
													// colMap.
													srcError	= 0;
													destError	= 0;
													srcSize	= srcW;
													destSize	= destW;
													steps = 0;

													if (srcSize > destSize)
													{
														steps = srcSize;
													}
													else
													{
														steps = destSize;
													}

													destCol = 0;
													srcCol = destCol;

													for (int count = 0; count <= steps; count ++)
													{
														colMap[destCol] = srcCol;

														srcError += srcSize;
														destError += destSize;

														if (srcError > steps)
														{
															srcError -= steps;
															srcCol = srcCol + 1;
														}

														if (destError > steps)
														{
															destError -= steps;
															destCol = destCol + 1;
														}
													}

													int spos = 0;
													int dpos = 0;
													srcRow = -1;

													// srcRow starts at -1 so the first output row is
													// always sampled. spos moves forward by the
													// difference in source rows between sampled rows.
													for (int count = 0; count < destH; ++count)
													{
														if (srcRow != rowMap[count])
														{
														
														
															
															for (destCol = 0; destCol < destW; destCol ++)
															{
																dest[dpos + destCol] = src[spos + colMap[destCol]];
															}

															spos = spos + ((rowMap[count] - srcRow) * srcW);
														}
														else
														{
															// When two output rows map to the same source row,
															// the row just written is copied instead of being
															// sampled again.
															System.arraycopy(dest, dpos - destW, dest, dpos, destW);
														}
														srcRow = rowMap[count];
														dpos = dpos + destW;
													}						
													
													decoder.engine.callback.setPixels(decoder.scaledFrame);
													decoder.engine.callback.setWidth(decoder.scaledWidth);
													decoder.engine.callback.setHeight(decoder.scaledHeight);													
												}
												
												try 
												{
													// A short pause after each displayed picture gives
													// other threads time to run.
													Thread.sleep(10);
												}
												catch (InterruptedException e) 
												{
													e.printStackTrace();
												}	
												//############################# Frame --- End ================
											}
										}

										// The whole frame is removed from the front of the buffer,
										// whether or not it produced a picture.
										decoder.bufferedLength -= decoder.frameLength;
										System.arraycopy(decoder.streamBuffer, decoder.frameLength, decoder.streamBuffer, 0, decoder.bufferedLength);
									}
								}
								else
								{
									isRun = false;
								}
							}
							else // 对齐 帧头
							{								
								// Scans from index 1 for the next marker and drops everything
								// before it. The last test position is bufferedLength - 8, so a
								// full 8-byte header can follow the marker.
								int i =0;
								if (decoder.bufferedLength > 8)
								{
									for (i = 1; i < decoder.bufferedLength - 7; i++) 
									{
										if ((decoder.streamBuffer[i] == FrameMarker.bytes[0]) 
											&& (decoder.streamBuffer[i+1] == FrameMarker.bytes[1]) 
											&& (decoder.streamBuffer[i+2] == FrameMarker.bytes[2]) 
											&& (decoder.streamBuffer[i+3] == FrameMarker.bytes[3]))
										{
											System.out.println(new StringBuffer("iVMS->PlayerDSK_H264Decoder while loop 1.1 :").append(i).toString());
											break;
										}							
									}
									
									if (i < decoder.bufferedLength - 7)
									{
										decoder.bufferedLength -= i;
									}
									else
									{
										// If no marker turns up, only the last 7 bytes are kept. A
										// marker split across two reads can still be found once
										// more data arrives.
										decoder.bufferedLength = 7;
										isRun = false;
									}
									System.arraycopy(decoder.streamBuffer, i, decoder.streamBuffer, 0, decoder.bufferedLength);									
								}
								else
								{	
									isRun = false;
								}						
								Thread.sleep(10);
							}					
						}	
					}
				}			
				catch(IndexOutOfBoundsException e)
				{
					e.printStackTrace();
					// After an exception, the last parsed frameLength bytes are dropped so the
					// loop does not fail on the same data again.
					decoder.bufferedLength -= decoder.frameLength;
					System.arraycopy(decoder.streamBuffer, decoder.frameLength, decoder.streamBuffer, 0, decoder.bufferedLength);
				}
				catch (Exception e) 
				{
					e.printStackTrace();
					decoder.bufferedLength -= decoder.frameLength;
					System.arraycopy(decoder.streamBuffer, decoder.frameLength, decoder.streamBuffer, 0, decoder.bufferedLength);						
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			// Cleared on every exit path, including exceptions, so release never waits forever
			// once the loop has ended.
			decoder.running = false;
			System.out.println("iVMS->PlayerSDK_H264Decoder Decoder T STOP");
		}	
	}	
	
	public H264Decoder()
	{
	}
	
	/**
	 * Strips H.264 emulation-prevention bytes in place: a 3 that follows two zero bytes is removed
	 * and the rest is shifted down. The return value is the new length. For example, 00 00 03 01
	 * becomes 00 00 01 and the method returns 3.
	 */
	public static int removeEmulationBytes(byte[] buffer, int offset, int length) 
	{
		int emulationCount = 0;
		int zeroCount = 0;
		for (int i = 0; i < length; i++) 
		{
			if (zeroCount == 2) 
			{
				// After the shift, the byte that followed the 3 sits at the current position. The
				// zero count restarts, and i moves on by one more to account for the removed byte.
				if (buffer[offset + emulationCount] == 3) 
				{
					System.arraycopy(buffer, offset + emulationCount	+ 1, buffer, offset + emulationCount, length
								- i - 1);
					zeroCount = 0;
					i++;
				}
			}
			if (buffer[offset + emulationCount] == 0) 
			{
				zeroCount++;
			} 
			else 
			{
				zeroCount = 0;
			}
			emulationCount++;
		}
		return emulationCount;
	}
}
