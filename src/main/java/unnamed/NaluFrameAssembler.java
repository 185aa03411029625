/*
 * Gathers packet payloads into a 100000-byte buffer and passes the buffered bytes to
 * H264PictureDecoder when a later key-frame packet arrives. appendNalu takes a type and a key flag
 * from a little-endian word in each packet and copies the bytes after a 56-byte header. It returns
 * 0 when it only buffered the payload, 1 when it decoded a picture into output before buffering,
 * and -1 on bad input. The first key frame only sets seenIdr, and each later one triggers the
 * flush.
 */
package unnamed;

public final class NaluFrameAssembler {
   private boolean seenIdr;
   private boolean frameReady;
   private H264PictureDecoder frameDecoder;
   private byte[] buffer;
   private int bufferLength;

   public NaluFrameAssembler(int width, int height) {
      this.seenIdr = false;
      this.frameReady = false;
      this.buffer = new byte[100000];
      this.bufferLength = 0;
      this.frameDecoder = new H264PictureDecoder(width, height);
   }

   public final int appendNalu(byte[] frame, int length, YuvFrame output, int headerLength) {
      if (frame == null || frame.length < 64) {
         System.out.println("NALU LENGTH IS WRONG!");
         return -1;
      }

      // Bytes 60..63 of 05 80 00 00 read as 0x8005, so the type is 5 and the key flag is set.
      int packetType = readIntLittleEndian(frame, 60) & 31;
      int keyFrameFlag = readIntLittleEndian(frame, 60) & 0x8000;
      // length may not exceed the bytes after the 56-byte header, which keeps the copy inside
      // frame.
      if (length <= 0 || length > frame.length - 56 || length > this.buffer.length) {
         System.out.println("NALU LENGTH IS WRONG!");
         return -1;
      } else {
         switch (packetType) {
            case 1:
            case 5:
               // Cases 1 and 5 have no break and fall into default, so their payload is buffered
               // or flushed like any other packet's.
               if (keyFrameFlag != 0) {
                  if (!this.seenIdr) {
                     this.seenIdr = true;
                  } else {
                     NaluUtil.writeStartCode(frame, 56);
                     // Setting frameReady here makes the default branch decode what is already
                     // buffered before this packet is stored.
                     this.frameReady = true;
                  }
               }
            default:
               if (!this.frameReady) {
                  if (length > this.buffer.length - this.bufferLength) {
                     System.out.println("NALU LENGTH IS WRONG!");
                     return -1;
                  }

                  // Payload starts after the 56-byte packet header.
                  for (int i = 0; i < length; i++) {
                     this.buffer[this.bufferLength + i] = frame[i + 56];
                  }

                  this.bufferLength += length;
                  return 0;
               } else {
                  this.frameDecoder.decodeNalUnits(this.buffer, 0, this.bufferLength, output);
                  this.seenIdr = true;
                  this.frameReady = false;
                  this.bufferLength = 0;

                  // No space check is needed here, because bufferLength was just reset to 0 and
                  // length is at most buffer.length.
                  for (int i = 0; i < length; i++) {
                     this.buffer[this.bufferLength + i] = frame[i + 56];
                  }

                  this.bufferLength += length;
                  return 1;
               }
         }
      }
   }

   public static int toUnsignedByte(byte value) {
      return value >= 0 ? value : value + 256;
   }

   public static int readIntLittleEndian(byte[] data, int offset) {
      return toUnsignedByte(data[offset]) + (toUnsignedByte(data[offset + 1]) << 8) + (toUnsignedByte(data[offset + 2]) << 16) + (toUnsignedByte(data[offset + 3]) << 24);
   }

   public static short readShortLittleEndian(byte[] data, int offset) {
      // Bytes 34 12 give 0x1234. A high byte of 0x80 or more gives a negative short.
      return (short)((short)((data[offset + 1] >= 0 ? data[offset + 1] : data[offset + 1] + 256) << 8)
         + (short)(data[offset] >= 0 ? data[offset] : data[offset] + 256));
   }

   /**
    * Leaves buffer and frameDecoder null, so appendNalu needs an instance built with width and
    * height.
    */
   public NaluFrameAssembler() {
   }
}
