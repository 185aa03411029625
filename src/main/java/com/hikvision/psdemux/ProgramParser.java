/*
 * Walks a descriptor list from a program stream map and copies recognised descriptor fields into a
 * DemuxContext. Each descriptor is a tag byte, a length byte and a body, and the loop advances by
 * length + 2. It returns the offset it reached, or -1 when a descriptor's fixed fields would run
 * past length. PsDemuxer calls it for the map's info block. It also calls it for each stream's
 * info block, but only once context.valid is 1.
 */
package com.hikvision.psdemux;

import unnamed.CodeTable;

public final class ProgramParser {

   // parses a descriptor list, returns the number of bytes consumed
   final int parseElements(byte[] data, int offset, int length, int reserved, DemuxContext context) {
      int pos;
      int step;
      // step starts at -1 for each tag; a case that leaves it there ends the walk at the check
      // below, returning that descriptor's offset rather than -1.
      for(pos = 0; pos < length; pos += step) {
         // The tag is a signed byte, so tags 0x80 and above come out negative and fall to the
         // default case.
         int tag = data[pos + offset];
         step = -1;
         int value;
         int descLength;
         int field;
         switch(tag) {
         // Needs 6 bytes: field at 2..3, value at 4..5. E.g. 40 04 48 4B 00 01 gives field 0x484B
         // and value 1, so valid becomes 1 and step is 6. Any other field, or a value above 1,
         // clears valid and stops the walk.
         case 64:
            if (length - pos < 6) {
               return -1;
            }
            descLength = CodeTable.toUnsignedInt(data[offset + pos + 1]);
            field = (CodeTable.toUnsignedInt(data[offset + pos + 2]) << 8) + CodeTable.toUnsignedInt(data[offset + pos + 3]);
            value = (CodeTable.toUnsignedInt(data[offset + pos + 4]) << 8) + CodeTable.toUnsignedInt(data[offset + pos + 5]);
            if (field == 0x484B && value <= 1) {
               context.valid = 1;
               step = descLength + 2;
            } else {
               context.valid = 0;
            }
            break;
         case 65:
            if (length - pos < 4) {
               return -1;
            }
            descLength = CodeTable.toUnsignedInt(data[offset + pos + 1]);
            field = (CodeTable.toUnsignedInt(data[offset + pos + 2]) << 8) + CodeTable.toUnsignedInt(data[offset + pos + 3]);
            // The 16 bytes at body offset 4 are copied into extra only for this field, which needs
            // 20 bytes in range.
            if (field == 0x484B) {
               if (length - pos < 20) {
                  return -1;
               }
               System.arraycopy(data, offset + pos + 4, context.extra, 0, 16);
            }

            step = descLength + 2;
            break;
         case 66:
            if (length - pos < 16) {
               return -1;
            }
            StreamInfo info = context.streamInfo;
            descLength = CodeTable.toUnsignedInt(data[offset + pos + 1]);
            // Big-endian 16-bit fields, e.g. bytes 02 80 at offsets 6..7 give width 640.
            info.width = (CodeTable.toUnsignedInt(data[offset + pos + 6]) << 8) + CodeTable.toUnsignedInt(data[offset + pos + 7]);
            info.height = (CodeTable.toUnsignedInt(data[offset + pos + 8]) << 8) + CodeTable.toUnsignedInt(data[offset + pos + 9]);
            // The shift binds tighter than &, so this is bits 5..6 of byte 10; e.g. 0x60 gives 3.
            info.scale = CodeTable.toUnsignedInt(data[offset + pos + 10]) >> 5 & 3;
            // Builds a 23-bit value: byte 13 in bits 15..22, byte 14 in bits 7..14, and the top
            // seven bits of byte 15 in bits 0..6; that byte's low bit becomes flag.
            info.timestamp = (CodeTable.toUnsignedInt(data[offset + pos + 13]) << 15) + (CodeTable.toUnsignedInt(data[offset + pos + 14]) << 7) + (CodeTable.toUnsignedInt(data[offset + pos + 15]) >> 1);
            info.flag = CodeTable.toUnsignedInt(data[offset + pos + 15]) & 1;
            step = descLength + 2;
            break;
         case 67:
            // Tags 67 and 68, like the default case, are skipped by their length byte.
            if (length - pos < 2) {
               return -1;
            }
            step = CodeTable.toUnsignedInt(data[offset + pos + 1]) + 2;
            break;
         case 68:
            if (length - pos < 2) {
               return -1;
            }
            step = CodeTable.toUnsignedInt(data[offset + pos + 1]) + 2;
            break;
         case 69:
            if (length - pos < 3) {
               return -1;
            }
            // Byte 3 is not read. A nonzero type at byte 2 needs 8 bytes, and value comes from
            // bytes 4..7; a zero type resets value to 0 and leaves type unchanged.
            descLength = CodeTable.toUnsignedInt(data[offset + pos + 1]);
            field = CodeTable.toUnsignedInt(data[offset + pos + 2]);
            value = 0;
            if (field != 0) {
               if (length - pos < 8) {
                  return -1;
               }
               context.streamInfo.type = field;
               value = (CodeTable.toUnsignedInt(data[offset + pos + 4]) << 24) | (CodeTable.toUnsignedInt(data[offset + pos + 5]) << 16) | (CodeTable.toUnsignedInt(data[offset + pos + 6]) << 8) | (CodeTable.toUnsignedInt(data[offset + pos + 7]) << 0);
            }

            context.streamInfo.value = value;
            step = descLength + 2;
            break;
         default:
            if (length - pos < 2) {
               return -1;
            }
            step = CodeTable.toUnsignedInt(data[offset + pos + 1]) + 2;
         }

         if (step <= 0) {
            break;
         }
      }

      return pos;
   }
}
