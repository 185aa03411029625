/*
 * Splits a byte stream into 40-byte file headers, 48-byte group headers and packet records, and
 * gathers each group header with the packets after it into one shared VideoFrame. create attaches
 * a MacroblockDecoder context to an HkDemuxInput and must run before parseChunk, which reads the
 * context's frame, counters, capacity and listener. parseChunk walks records from the start of a
 * chunk, copies group headers and stored packets into frame.data and calls the listener when a
 * group is complete. It reports through input.leftover how many trailing bytes the caller should
 * keep for the next call. The counters in the context carry a partly gathered group across calls.
 */
package com.hikvision.hkdemux;

import unnamed.NaluFrameAssembler;

public final class HkDemuxer {
    
    /**
     * Attaches a fresh MacroblockDecoder to f and clears its headers. f.capacity becomes the
     * context's capacity and f.data the frame buffer. Returns 1, or Integer.MIN_VALUE on a null
     * argument or missing header objects.
     */
    public static int create(HkDemuxInput f, PacketListener listener) {
        // Both checks run before any state changes, so a null argument leaves f.context as it was.
        if ((!(null != f)) || (!(null != listener))) {
            return Integer.MIN_VALUE;
        }

        MacroblockDecoder context = new MacroblockDecoder(f.maxPackets);
        // f.context is set before the header check below, so an Integer.MIN_VALUE return from that
        // check still leaves this new context attached to f.
        f.context = context;
        VideoFrame frame = context.frame;
        FileHeader fileHeader = context.frame.fileHeader;
        GroupHeader groupHeader = context.frame.groupHeader;
        PacketHeader[] packetHeaders = context.frame.packetHeaders;

        if (!((null != fileHeader) && (null != groupHeader) && (null != packetHeaders))) {
            return Integer.MIN_VALUE;
        }

        // The frame shares the caller's array rather than a copy, so every delivered frame's bytes
        // live in f.data and are overwritten by later groups.
        frame.data = f.data;

        // The magic field is left as it is; only version and the picture formats are cleared.
        fileHeader.version = 0;
        fileHeader.pictureFormat = 0;
        groupHeader.sequence = 0;
        groupHeader.end = 0;
        groupHeader.pictureFormat = 0;
        groupHeader.groupType = 0;
        // Packet headers 0 to f.maxPackets - 1 are reset, so the context must hold at least
        // f.maxPackets of them.
        for (int i = 0; i < f.maxPackets; i++) {
            packetHeaders[i].length = 0;
        }

        // capacity is the bound parseChunk checks before each copy into frame.data. With
        // groupHeaderCount at zero, packets that come before the first group header are not
        // stored.
        context.capacity = f.capacity;
        context.fileHeaderCount = 0;
        context.groupHeaderCount = 0;
        context.packetCount = 0;
        // listener receives every completed frame from parseChunk.
        context.listener = listener;
        return 1;
    }
    
    /**
     * Parses input.bytes[0, input.length) and requires create to have been called on demuxInput.
     * Returns 1 when more data is needed, PARSE_ERROR after setting up a resync, or
     * PARSE_OVERFLOWED or PARSE_STREAM_END to stop. input.leftover tells the caller how many trailing
     * bytes to keep.
     */
    public final int parseChunk(Chunk input, HkDemuxInput demuxInput) {
        // These two early returns leave input.leftover untouched, unlike every later return, which
        // follows the reset to 0 below.
        if (!((null != input) && (null != demuxInput))) {
            return Integer.MIN_VALUE;
        }

        // decoder buffer context
        MacroblockDecoder context = demuxInput.context;

        if (null == input.bytes) {
            return Integer.MIN_VALUE;
        }
        
        // leftover starts at 0 so that PARSE_OVERFLOWED and PARSE_STREAM_END tell the caller to
        // keep nothing.
        input.leftover = 0;
        int remaining = input.length;
        int pos = 0;
        int result = 0;
        // result is the size of the record just consumed when positive, or an ErrCode. pos plus
        // remaining always equals the original input.length.
        do {
            pos += result;
            remaining -= result;
            // The 48-byte minimum applies to every record type, so shorter records also wait.
            // Example: remaining 30 holding a complete 20-byte packet header with a 10-byte
            // payload gives PARSE_WAITING and a leftover of 30.
            if ((remaining < 4 * 12)) {
                result = ErrCode.PARSE_WAITING;
            } else {
                // Record types are tested in this order: the file header value, the int value 1
                // for a group header, the short values 0x1001 to 0x1005 for a packet, then the end
                // value; anything else is a parse error.
                if (NaluFrameAssembler.readIntLittleEndian(input.bytes, pos) == 0x484B4834) {
                    FileHeader fileHeader = context.frame.fileHeader;
                    if (remaining < 4 * 10) {
                        result = ErrCode.PARSE_WAITING;
                    } else if (NaluFrameAssembler.readIntLittleEndian(input.bytes, pos) != 0x484B4834) {
                        result = ErrCode.PARSE_ERROR;
                    } else {
                        // The file header carries a 16-bit version at offset 18 and an int picture
                        // format at offset 28; the other bytes of the 40 are skipped.
                        fileHeader.version = NaluFrameAssembler.readShortLittleEndian(input.bytes, pos + 18);
                        fileHeader.pictureFormat = NaluFrameAssembler.readIntLittleEndian(input.bytes, pos + 28);

                        if (fileHeader.pictureFormat < 0x1001
                                || fileHeader.pictureFormat > 0x1008) {
                            fileHeader.pictureFormat = 0;
                        } else {
                            // These switches change no field; they can only print a message.
                            switch (fileHeader.version) {
                            case 0x1001:
                                switch (fileHeader.pictureFormat) {
                                case 0x1001:
                                case 0x1002:
                                case 0x1003:
                                case 0x1004:
                                case 0x1005:
                                case 0x1006:
                                case 0x1007:
                                case 0x1008:
                                    break;
                                default:
                                    System.out
                                            .println("HKDEMUX->HKDEMUX::HKDEMUX_Parse_FileHeader Parse Picture Format Fail");
                                    break;
                                }
                                break;
                            case 0x1002:
                                switch (fileHeader.pictureFormat) {
                                case 0x1001:
                                case 0x1002:
                                case 0x1003:
                                case 0x1004:
                                case 0x1005:
                                case 0x1006:
                                case 0x1007:
                                case 0x1008:
                                    break;
                                default:
                                    System.out
                                            .println("HKDEMUX->HKDEMUX::HKDEMUX_Parse_FileHeader Parse Picture Format Fail");
                                    break;
                                }

                                break;
                            default:
                            }
                        }

                        // result 40 moves pos past the whole file header. Example: a file header
                        // at pos 0 makes the next record start at 40.
                        context.fileHeaderCount++;
                        result = 4 * 10;
                    }
                } else if (NaluFrameAssembler.readIntLittleEndian(input.bytes, pos) == 0x01) {
                    GroupHeader groupHeader = context.frame.groupHeader;
                    if (remaining < 4 * 12) {
                        result = ErrCode.PARSE_WAITING;
                    } else if (NaluFrameAssembler.readIntLittleEndian(input.bytes, pos) != 0x01) {
                        result = ErrCode.PARSE_ERROR;
                    } else {
                        // A group header holds the sequence at offset 4, the end value at 16, the
                        // picture format at 20 and the group type at 24.
                        groupHeader.sequence = NaluFrameAssembler.readIntLittleEndian(input.bytes, pos + 4);
                        groupHeader.end = NaluFrameAssembler.readIntLittleEndian(input.bytes, pos + 16);
                        groupHeader.pictureFormat = NaluFrameAssembler.readIntLittleEndian(input.bytes, pos + 20);
                        if (groupHeader.pictureFormat < 0x1001
                                || groupHeader.pictureFormat > 0x1008) {
                            groupHeader.pictureFormat = 0;
                        } else {
                            // The check uses the version of the last parsed file header; with none
                            // parsed it is still 0 from create, so an in-range format prints the
                            // message from the default branch.
                            switch (context.frame.fileHeader.version) {
                            case 0x1001:
                                switch (groupHeader.pictureFormat) {
                                case 0x1001:
                                case 0x1002:
                                case 0x1003:
                                case 0x1004:
                                case 0x1005:
                                case 0x1006:
                                case 0x1007:
                                case 0x1008:
                                    break;
                                default:
                                    System.out
                                            .println("HKDEMUX->HKDEMUX::HKDEMUX_Parse_GroupHeader Parse Picture Format Fail");
                                    break;
                                }
                                break;
                            case 0x1002:
                                switch (groupHeader.pictureFormat) {
                                case 0x1001:
                                case 0x1002:
                                case 0x1003:
                                case 0x1004:
                                case 0x1005:
                                case 0x1006:
                                case 0x1007:
                                case 0x1008:
                                    break;
                                default:
                                    System.out
                                            .println("HKDEMUX->HKDEMUX::HKDEMUX_Parse_GroupHeader Parse Picture Format Fail");
                                    break;
                                }

                                break;
                            default:
                                System.out
                                        .println("HKDEMUX->HKDEMUX::HKDEMUX_Parse_GroupHeader Parse Picture Format Fail");
                                break;
                            }
                        }

                        groupHeader.groupType = NaluFrameAssembler.readIntLittleEndian(input.bytes, pos + 24);
                        // The frame restarts with only this header, and packets gathered since
                        // the last delivery are dropped.
                        if ((4 * 12 > context.capacity)) {
                            result = ErrCode.PARSE_OVERFLOWED;
                        } else {
                            context.frame.length = 0;
                            context.groupHeaderCount = 0;
                            // All 48 raw bytes, starting with the value 1, are copied to the start
                            // of frame.data.
                            System.arraycopy(input.bytes, pos, context.frame.data,
                                    context.frame.length, 4 * 12);
                            context.frame.length += 4 * 12;
                            // A groupHeaderCount of 1 or more marks a group header in the frame.
                            // Packets that arrive before any group header are consumed but not
                            // stored.
                            context.groupHeaderCount++;
                            // Resetting packetCount makes the next stored packet use
                            // packetHeaders[0].
                            context.packetCount = 0;
                            result = 4 * 12;
                        }
                    }
                } else if (NaluFrameAssembler.readShortLittleEndian(input.bytes, pos) == 0x1001
                        || NaluFrameAssembler.readShortLittleEndian(input.bytes, pos) == 0x1002
                        || NaluFrameAssembler.readShortLittleEndian(input.bytes, pos) == 0x1003
                        || NaluFrameAssembler.readShortLittleEndian(input.bytes, pos) == 0x1004
                        || NaluFrameAssembler.readShortLittleEndian(input.bytes, pos) == 0x1005) {
                    // A packet record is a 20-byte header whose int at offset 16 is the payload
                    // length, followed by that many payload bytes.
                    PacketHeader[] packetHeaders = context.frame.packetHeaders;
                    // packetCount selects the next packet header. Once a group has stored as many
                    // packets as there are packet headers without a delivery, the next packet
                    // overflows.
                    PacketHeader packetHeader = (context.packetCount >= 0 && context.packetCount < packetHeaders.length)
                            ? packetHeaders[context.packetCount] : null;

                    // The overflow test comes first, so a full group stops parsing even when the
                    // packet itself is incomplete.
                    if (packetHeader == null) {
                        result = ErrCode.PARSE_OVERFLOWED;
                    } else if (remaining < 4 * 5) {
                        result = ErrCode.PARSE_WAITING;
                    } else {
                        // The length is stored in the selected header even when the packet is then
                        // skipped or rejected.
                        packetHeader.length = NaluFrameAssembler.readIntLittleEndian(input.bytes, pos + 4 * 4);
                        // A negative length cannot be a record size, so it is handled as lost
                        // sync.
                        if (packetHeader.length < 0) {
                            result = ErrCode.PARSE_ERROR;
                        } else if (remaining - 4 * 5 < packetHeader.length) {
                            result = ErrCode.PARSE_WAITING;
                        } else if (packetHeader.length > context.capacity - context.frame.length - 4 * 5) {
                            result = ErrCode.PARSE_OVERFLOWED;
                        } else {
                            if (context.groupHeaderCount >= 1) {
                                // Header and payload are copied together right after the bytes
                                // already in the frame.
                                System.arraycopy(input.bytes, pos, context.frame.data,
                                        context.frame.length, 4 * 5 + packetHeader.length);
                                context.frame.length += 4 * 5 + packetHeader.length;
                                context.packetCount++;
                            }
                            
                            if(context.groupHeaderCount >= 1) {
                                // Delivers once packetCount + 4096 reaches the group's end value.
                                // An end of 4097 or less delivers after the first stored packet,
                                // and 4099 after the third.
                                if ((context.packetCount + 1024 * 4) >= context.frame.groupHeader.end) {
                                    // The listener gets the shared frame; after it returns, length
                                    // and the counters are reset and the next group overwrites
                                    // data, so anything kept must be copied inside onPacket.
                                    context.listener.onPacket(context.frame);
                                    context.groupHeaderCount = 0;
                                    context.packetCount = 0;
                                    context.frame.length = 0;
                                }
                            }
                            // Stored and skipped packets advance pos by the same full record size.
                            result = 4 * 5 + packetHeader.length;
                        }
                    }
                } else if (NaluFrameAssembler.readIntLittleEndian(input.bytes, pos) == 0x484B4D34) {
                    // The end value is not consumed and leftover stays 0.
                    result = ErrCode.PARSE_STREAM_END;
                } else {
                    // An unrecognised record starts the resync below.
                    System.out.println("HKDEMUX->HKDEMUX::HKDEMUX_Parse_Stream Unknown Packet Type");
                    result = ErrCode.PARSE_ERROR;
                }
            }

            // Record sizes are positive and every ErrCode is negative, so only an ErrCode leaves
            // the loop; pos and remaining then describe the record that stopped it.
            if (result <= 0) {
                break;
            }            
        } while (true);

        switch (result) {
        // Resync scans from pos + 4 for the bytes 01 00 00 00 and keeps everything from the match
        // on. Example: pos 100, remaining 200 and a match at byte 130 give found 26 and input.leftover
        // 170, so bytes 130..299 are kept.
        case ErrCode.PARSE_ERROR:                 
            {
                // 同步错误：在当前位置之后查找下一个 01 00 00 00 标识
                int i = pos + 4;
                // The search starts 4 bytes after the failed record, so the bytes at pos itself
                // never match.
                int searchLength = remaining - 4;
                // The negative PARSE_WAITING serves as the not-found mark tested below.
                int found = ErrCode.PARSE_WAITING;
                // The bound keeps every four-byte probe inside the chunk: the last offset tried is
                // searchLength - 5, whose fourth byte is the second-to-last byte of the chunk.
                // With 8 or fewer bytes remaining, nothing is probed.
                for( int offset=0; offset < searchLength - 4; offset++ )
                {
                    if( NaluFrameAssembler.toUnsignedByte( input.bytes[offset + i] ) == 0x01
                        && NaluFrameAssembler.toUnsignedByte( input.bytes[offset + i + 1] ) == 0x00
                        && NaluFrameAssembler.toUnsignedByte( input.bytes[offset + i + 2] ) == 0x00
                        && NaluFrameAssembler.toUnsignedByte( input.bytes[offset + i + 3] ) == 0x00)
                    {
                        found = offset;
                        break;
                    }
                }							
                // Without a match, the last 4 bytes are kept, or all of them when 4 or fewer
                // remain. Example: remaining 200 with no match gives leftover 4.
                input.leftover = found >= 0 ? (remaining - 4 - found) : (remaining > 4 ? 4 : remaining);
                return (result); 
            }
            
        // Both stop codes return with leftover 0 as set at the top.
        case ErrCode.PARSE_OVERFLOWED:
        case ErrCode.PARSE_STREAM_END:
            return (result);
        case ErrCode.PARSE_WAITING:
            // Everything from the incomplete record on is kept, and the caller sees 1 rather than
            // PARSE_WAITING.
            input.leftover = remaining;            
            return 1;
        default:
            return Integer.MIN_VALUE;
        }
    } 
    
    /**
     * The codes sit just above Integer.MIN_VALUE, so they are negative and distinct from one
     * another, from the Integer.MIN_VALUE argument error and from the success value 1.
     */
    static final class ErrCode {
        public static final int PARSE_ERROR = Integer.MIN_VALUE + 1;
        public static final int PARSE_OVERFLOWED = Integer.MIN_VALUE + 2;
        public static final int PARSE_STREAM_END = Integer.MIN_VALUE + 3; 
        public static final int PARSE_WAITING = Integer.MIN_VALUE + 4;
   }
}
