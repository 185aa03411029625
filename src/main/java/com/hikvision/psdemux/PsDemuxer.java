/*
 * Parses an MPEG program stream held in a ReadBuffer: it steps through pack headers, program
 * stream maps and PES packets in turn, and passes each assembled payload to the state's
 * PacketListener. create must run first, to reset the shared DemuxState, DemuxContext and
 * PesPacket and to point the packet at the caller's buffer. Each demux call consumes whole packets
 * and sets input.leftover to the number of trailing bytes the caller must move to the front and
 * resubmit. Until a stream map has been parsed, demux first skips ahead to one. After a bad header
 * it marks the state to resynchronise at the next pack header.
 */
package com.hikvision.psdemux;

import unnamed.CodeTable;

public final class PsDemuxer {

	/**
	 * Every error code has the high bit set and so is negative, while success is 1; demux relies
	 * on this, treating a positive ret as bytes consumed and a negative one as a stop code.
	 */
	public static final int PSDEMUX_BAD_PARAM = 0x80000000;
	public static final int PSDEMUX_ERR_PSPKHEAD = 0x80000001;
	public static final int PSDEMUX_BUFFER_OVER = 0x80000002;
	public static final int PSDEMUX_ES_OVER = 0x80000003;
	/** more data is needed */
	public static final int PSDEMUX_IN_BUFFER = 0x80000004;
	public static final int PSDEMUX_SUCCESS = 0x00000001;

	/**
	 * 初始化demuxInput
	 * @param demuxInput
	 * @param demuxListener
	 * @return
	 */
	public static int create(DemuxInput demuxInput, PacketListener demuxListener) {
		// 检查demuxInput是否为空
		if (demuxInput == null) {
			return PsDemuxer.PSDEMUX_BAD_PARAM;
		}

		DemuxState inputState = demuxInput.state;
		if (inputState == null) {
			return PsDemuxer.PSDEMUX_BAD_PARAM;
		}
		DemuxContext context = inputState.context;
		PesPacket packet = inputState.packet;
		StreamInfo stream = context.streamInfo;

		//编辑数值
		context.valid = 0;
		// Clears the 16 bytes that descriptor tag 65 can fill.
		for (int i = 0; i < 16; i++) {
			context.extra[i] = 0;
		}

		stream.type = 0;
		stream.value = 0;
		stream.width = 0;
		stream.height = 0;
		stream.scale = 0;
		stream.flag = 0;
		stream.timestamp = 3600;

		//packet编辑
		packet.type = 0;
		packet.length = 0;
		// Payloads are assembled straight into the caller's array, whose capacity bufferSize is
		// stored as bufferLength below.
		packet.buffer = demuxInput.buffer;
		packet.flags = 0;
		packet.context = inputState.context;

		//frame编辑
		inputState.flags = 0;
		inputState.frameCount = 0;
		inputState.bufferLength = demuxInput.bufferSize;
		inputState.resyncNeeded = 0;
		// Default ids, used until a stream map replaces them.
		inputState.videoStreamId = 0xe0;
		inputState.audioStreamId = 0xc0;
		inputState.privateStreamId = 0xbd;			// private data

		inputState.listener = demuxListener;
		
		return PSDEMUX_SUCCESS;
	}

	/**
	 * PS流解析
	 * @param input PS流的byte数组，解析后leftover为需保留到下次解析的尾部字节数
	 * @param demuxInput 
	 * @return PSDEMUX_SUCCESS 或错误码
	 */
	public final int demux(ReadBuffer input, DemuxInput demuxInput) {
		int ret = 0;
		
		// Start code, stream id and the 2-byte length must all be present before a packet's length
		// can be read.
		int HEADER_LEN = 6;
		// pack header without stuffing bytes, plus the fields read after it
		int PS_MIN_LEN = 22;

		if (input == null || demuxInput == null) {
			return PsDemuxer.PSDEMUX_BAD_PARAM;
		}
		DemuxState inputState = demuxInput.state;

		if (input.data == null) {
			return PsDemuxer.PSDEMUX_BAD_PARAM;
		}

		input.leftover = 0;
		// With fewer than 8 bytes nothing is parsed, and all of them are kept for the next call.
		if (input.limit < 8) {
			// data left write later
			input.leftover = input.limit;
			return PsDemuxer.PSDEMUX_SUCCESS;
		}

		int packetStart = 0;
		int remaining = 0;
		byte[] psData = input.data;
		int dataLenth = input.limit;
		// frameCount counts parsed maps, so 0 means no map has been seen and parsing starts at the
		// first 00 00 01 BC, moved back to the nearest earlier pack header if there is one.
		if (inputState.frameCount == 0) {
			// 查找第一个节目流映射(00 00 01 BC)，并回退到它之前最近的包头(00 00 01 BA)
			int start;
			ret = 0;
			search: while (true) {
				// If no map is found, leftover 4 keeps the last four bytes, which are not scanned,
				// in case a start code straddles the chunk boundary.
				if (ret >= dataLenth - 4) {
					start = PsDemuxer.PSDEMUX_IN_BUFFER;
					break;
				}
				if (CodeTable.toUnsignedInt(psData[ret]) == 0 && CodeTable.toUnsignedInt(psData[ret + 1]) == 0
						&& CodeTable.toUnsignedInt(psData[ret + 2]) == 1 && CodeTable.toUnsignedInt(psData[ret + 3]) == 0xBC) {
					// A pack header must end before the map starts, so the backward scan begins 4
					// bytes earlier; e.g. a map at 14 scans k = 10 down to 0 and finds a header at
					// 0.
					for (int k = ret - 4; k >= 0; k--) {
						if (CodeTable.toUnsignedInt(psData[k]) == 0 && CodeTable.toUnsignedInt(psData[k + 1]) == 0
								&& CodeTable.toUnsignedInt(psData[k + 2]) == 1 && CodeTable.toUnsignedInt(psData[k + 3]) == 0xBA) {
							start = k;
							break search;
						}
					}
					start = ret;
					break;
				}
				ret++;
			}
			if (start == PsDemuxer.PSDEMUX_IN_BUFFER) {
				input.leftover = 4;
				return PsDemuxer.PSDEMUX_SUCCESS;
			}
			packetStart = start;
			remaining = input.limit - start;
		} else {
			packetStart = 0;
			remaining = input.limit;
		}
		
		//状态为resync
		if (inputState.resyncNeeded == 1) {
			// The result is relative to packetStart; if none is found, the last four bytes are
			// kept and the state stays in resync.
			ret = PsDemuxer.findPackHeader(input.data, packetStart, remaining);
			if (ret < 0) {
				input.leftover = 4; // not PS data part
				return PsDemuxer.PSDEMUX_SUCCESS;
			}
			
			packetStart += ret;
			remaining -= ret;
			
			inputState.resyncNeeded = 0;
		}

		DemuxContext demuxContext = inputState.context;
		PesPacket packet = inputState.packet;
		ret = 0;
		// ret is the size of the previous packet, so each pass advances past it. dataLenth is then
		// the bytes from packetStart to the end, which the exit switch uses for leftover.
		do {
			packetStart += ret;
			remaining -= ret;
			dataLenth = remaining;
			parse: {
				//pospack length过短
				if (dataLenth < HEADER_LEN) {
					ret = PsDemuxer.PSDEMUX_IN_BUFFER;
					break parse;
				}

				int streamId = CodeTable.toUnsignedInt(psData[packetStart + 3]);
				if (!(psData[packetStart] == 0 && psData[packetStart + 1] == 0 && psData[packetStart + 2] == 1)) {
					ret = PsDemuxer.PSDEMUX_ERR_PSPKHEAD;
					break parse;
				}

				if (streamId == 0xBA) {
					// pos_packet head: 0000 01BA
					if (dataLenth < PS_MIN_LEN) {
						ret = PsDemuxer.PSDEMUX_IN_BUFFER;
						break parse;
					}

					// Requires the top two bits of byte 4 to be 01 and the top five bits of byte
					// 13 to be set. The low three bits of byte 13 count stuffing bytes after the
					// 14-byte header; e.g. 0xFE means 6 stuffing bytes, so ret is 20.
					if ((CodeTable.toUnsignedInt(psData[packetStart + 4]) & 0xC0) != 0x40
							|| (CodeTable.toUnsignedInt(psData[packetStart + 13]) & 0xF8) != 0xF8) {
						ret = PsDemuxer.PSDEMUX_ERR_PSPKHEAD;
						break parse;
					}

					int stuffingLength = CodeTable.toUnsignedInt(psData[packetStart + 13]) & 7;
					packet.type = 1;
					packet.length = 0;

					// With exactly six stuffing bytes, the last four (offsets 16..19, inside
					// PS_MIN_LEN) are read as a 32-bit value.
					if (stuffingLength == 6) {
						int timestamp = (CodeTable.toUnsignedInt(psData[packetStart + 16]) << 24)
											+ (CodeTable.toUnsignedInt(psData[packetStart + 17]) << 16)
											+ (CodeTable.toUnsignedInt(psData[packetStart + 18]) << 8)
											+ CodeTable.toUnsignedInt(psData[packetStart + 19]);
						demuxContext.streamInfo.value = timestamp;
					}
					ret = stuffingLength + 14;
					break parse;
				}

				// The 16-bit length excludes the 6 header bytes, so they are added back; the whole
				// packet must be in the buffer, otherwise it waits for more data.
				int packetLength = (CodeTable.toUnsignedInt(psData[packetStart + 4]) << 8)
						+ CodeTable.toUnsignedInt(psData[packetStart + 5]) + 6;
				if (packetLength > dataLenth) {
					ret = PsDemuxer.PSDEMUX_IN_BUFFER;
					break parse;
				}

				if (streamId != inputState.audioStreamId
						&& streamId != inputState.videoStreamId
						&& streamId != inputState.privateStreamId) {
					if (streamId != 0xBC) {
						// skip other packets
						ret = packetLength;
						break parse;
					}

					// program stream map: 0000 01BC
					ProgramParser parser = new ProgramParser();
					// Flags are rebuilt from each map's entries.
					inputState.flags = 0;
					if (packetLength < 12) {
						ret = PsDemuxer.PSDEMUX_ES_OVER;
						break parse;
					}
					// The map's own length field (psmLength excludes the 6 header bytes); the info
					// length at bytes 8..9 covers the descriptors starting at byte 10.
					int psmLength = (CodeTable.toUnsignedInt(psData[packetStart + 4]) << 8)
							+ CodeTable.toUnsignedInt(psData[packetStart + 5]);
					int infoLength = (CodeTable.toUnsignedInt(psData[packetStart + 8]) << 8)
							+ CodeTable.toUnsignedInt(psData[packetStart + 9]);
					if (12 + infoLength > packetLength) {
						ret = PsDemuxer.PSDEMUX_ES_OVER;
						break parse;
					}
					if (parser.parseElements(psData, packetStart + 10, infoLength, 0, demuxContext) < 0) {
						ret = PsDemuxer.PSDEMUX_ES_OVER;
						break parse;
					}
					int pos = packetStart + 10 + infoLength;
					pos += 2; // elementary stream map length
					int esInfoLength;
					// Each entry is a type byte, a stream id byte, a 2-byte info length and
					// descriptors. The loop stops 4 bytes before the map's end, so those last 4
					// bytes are not read as entries.
					for (; pos < packetStart + psmLength + 2; pos += esInfoLength + 2) {
						int streamType;
						// A recognised type sets its flag bit (1 video, 2 audio, 4 private) and
						// takes its stream id from the next byte; video also records the type. An
						// unknown type just skips the id byte.
						switch (streamType = CodeTable.toUnsignedInt(psData[pos++])) {
							case 1:
							case 2:
							case 16:
							case 27:
							case 176:
							case 177:
								inputState.flags |= 1;
								inputState.videoStreamId = CodeTable.toUnsignedShort(psData[pos++]);
								demuxContext.streamInfo.type = streamType;
								break;
							case 3:
							case 4:
							case 15:
							case 144:
							case 145:
							case 146:
							case 147:
							case 150:
							case 152:
							case 153:
								inputState.flags |= 2;
								inputState.audioStreamId = CodeTable.toUnsignedShort(psData[pos++]);
								break;
							case 189:
								inputState.flags |= 4;
								inputState.privateStreamId = CodeTable.toUnsignedShort(psData[pos++]);
								break;
							default:
								pos++;
								break;
						}
						esInfoLength = (CodeTable.toUnsignedInt(psData[pos]) << 8) + CodeTable.toUnsignedInt(psData[pos + 1]);
						// An entry's descriptors must end inside the packet.
						if (pos + 2 + esInfoLength > packetStart + packetLength) {
							ret = PsDemuxer.PSDEMUX_ES_OVER;
							break parse;
						}
						if (demuxContext.valid == 1
								&& parser.parseElements(psData, pos + 2, esInfoLength, 0, demuxContext) < 0) {
							ret = PsDemuxer.PSDEMUX_ES_OVER;
							break parse;
						}
					}
					// Counting the map makes later calls skip the initial map search; ret consumes
					// the whole map.
					inputState.frameCount++;
					packet.type = 3;
					ret = psmLength + 6;
					break parse;
				}

				// a PES(PS) stream. It is either audio or video
				int valid = demuxContext.valid;

				// 9 bytes is the smallest PES header: 6 fixed bytes, two flag bytes and the
				// header-data length.
				if (packetLength < 9) {
					ret = PsDemuxer.PSDEMUX_ERR_PSPKHEAD;
					break parse;
				}

				//是否格式正确
				if ((CodeTable.toUnsignedInt(psData[packetStart + 6]) & 0x80) != 0x80) {
					ret = PsDemuxer.PSDEMUX_ERR_PSPKHEAD;
					break parse;
				}

				if (CodeTable.toUnsignedInt(psData[packetStart + 3]) == inputState.videoStreamId) {
					// A video packet with bit 3 of byte 6 clear is typed 0; with it set, type
					// keeps its earlier value.
					if (((CodeTable.toUnsignedInt(psData[packetStart + 6]) >> 3) & 1) == 0) {
						packet.type = 0x00;
					}
				} else if (CodeTable.toUnsignedInt(psData[packetStart + 3]) == inputState.audioStreamId) {
					packet.type = 0x04;
				} else {
					packet.type = 0x05;
				}

				int pesLength = (CodeTable.toUnsignedInt(psData[packetStart + 4]) << 8)
						+ CodeTable.toUnsignedInt(psData[packetStart + 5]);
				int headerDataLength = CodeTable.toUnsignedInt(psData[packetStart + 8]);
				// Payload excludes bytes 6..8 and the optional header; e.g. pesLength 1000 with
				// header length 5 gives 992 bytes starting at packetStart + 14.
				int nbytes = pesLength - headerDataLength - 3;
				if (nbytes < 0) {
					ret = PsDemuxer.PSDEMUX_ERR_PSPKHEAD;
					break parse;
				}
				int offset = packetStart + 9 + headerDataLength;
				// This is the inverted last header byte (byte 8 itself when the header length is
				// 0), so its low bit is 1 when the original byte's low bit is 0; e.g. 0xFE inverts
				// to 0x01.
				int lastHeaderByte = ~psData[packetStart + 8 + headerDataLength] & 0xFF;
				// Without a valid descriptor, each PES payload starts fresh instead of appending
				// to earlier ones.
				if (valid != 1) {
					packet.length = 0;
				}
				if (packet.length + nbytes > inputState.bufferLength) {
					ret = PsDemuxer.PSDEMUX_BUFFER_OVER;
					break parse;
				}
				//将负载复制到pkt.data后面
				System.arraycopy(psData, offset, packet.buffer, packet.length, nbytes);
				packet.length += nbytes;
				// Delivered when the marker bit says so, or on every packet when valid is 0;
				// length resets afterwards so the buffer starts empty for the next payload.
				if (((lastHeaderByte & 1) == 1 || valid == 0) && packet.length > 0) {
					packet.flags = inputState.flags;
					inputState.listener.onPacket(packet);
					packet.length = 0;
				}
				ret = pesLength + 6;
			}
		} while (ret > 0);

		switch (ret) {
			default:
				return PsDemuxer.PSDEMUX_BAD_PARAM;
			case PsDemuxer.PSDEMUX_BUFFER_OVER:
			case PsDemuxer.PSDEMUX_ES_OVER:
				return ret;
			// dataLenth is the bytes from the incomplete packet to the end, so it is kept whole;
			// e.g. limit 20480 with a packet at 20000 leaves 480.
			case PsDemuxer.PSDEMUX_IN_BUFFER:
				input.leftover = dataLenth;
				return PsDemuxer.PSDEMUX_SUCCESS;
			case PsDemuxer.PSDEMUX_ERR_PSPKHEAD:
				inputState.resyncNeeded = 1;
				// Searches past the bad start code. If a pack header is found, leftover runs from
				// it to the end, so the next call begins on it and resync is cleared; otherwise up
				// to four bytes are kept and resync stays set.
				ret = PsDemuxer.findPackHeader(input.data, packetStart + 4, dataLenth - 4);
				if (ret >= 0) {
					input.leftover = dataLenth - 4 - ret; // next packet.
					inputState.resyncNeeded = 0;
				} else {
					input.leftover = (dataLenth>4)?4:dataLenth; // next packet
				}
				return PsDemuxer.PSDEMUX_ERR_PSPKHEAD;
		}
	}
	
	// 查找包头 00 00 01 BA，返回相对offset的位置
	private static int findPackHeader( byte[] input, int offset, int length) {
		// Only offsets below length - 4 are checked, and a miss returns the negative
		// PSDEMUX_IN_BUFFER, which callers test with < 0.
		int i = 0;
		for (i = 0; i < (length - 4); i++) {
			if ((CodeTable.toUnsignedInt(input[offset + i]) == 0)
					&& (CodeTable.toUnsignedInt(input[offset + i + 1]) == 0)
					&& (CodeTable.toUnsignedInt(input[offset + i + 2]) == 1)
				&& (CodeTable.toUnsignedInt(input[offset + i + 3]) == 0xBA)) {
				return i;
			}
		}
		return PSDEMUX_IN_BUFFER;
	}
}
