/*
 * Converts planar YUV 4:2:0 frames to packed RGB ints. convertYuv420ToArgb walks the luma plane in
 * 2x2 blocks and shares one U and one V sample across each block. It turns each pixel into R, G
 * and B with fixed-point coefficients scaled by 256 and clamps every channel to 0..255.
 */
package unnamed;

public final class YuvToRgbConverter {
   /**
    * Reads the first picture header's codec flags, bytes 64..67, as a little-endian int, so data
    * needs at least 68 bytes; a top byte of 128 or more gives a negative result.
    */
   public final int readCodecFlags(byte[] data) {
      return toUnsignedByte(data[64]) + (toUnsignedByte(data[65]) << 8) + (toUnsignedByte(data[66]) << 16)
            + (toUnsignedByte(data[67]) << 24);
   }

   // Each chroma sample covers a 2x2 block of luma samples; writes packed RGB per pixel.
   public static int convertYuv420ToArgb(byte[] yData, byte[] uData, byte[] vData, int[] argb, int width, int height) {
      // Width and height must be even, each U and V plane needs (width/2)*(height/2) samples, and
      // yData and argb need width*height entries. Each pass touches two rows and two columns
      // without bounds checks. The result is always 0.
      int rgbIndex = 0;
      int yIndex = 0;
      int uvIndex = 0;
      // Adding 128 before the >>8 rounds to nearest instead of truncating.
      int rounding = 128;
      int h = 0;

      while (h < height) {
         int w = 0;

         while (w < width) {
            int y00 = yData[yIndex];
            if (y00 < 0) {
               y00 += 256;
            }

            int u = uData[uvIndex];
            if (u < 0) {
               u += 256;
            }

            int v = vData[uvIndex];
            if (v < 0) {
               v += 256;
            }

            argb[rgbIndex] = 0;
            // Each channel is ORed into the low byte and then shifted left 8, so red ends in bits
            // 16..23, blue in 0..7, and the top byte stays 0. With U=V=128, Y=235 gives
            // (298*219+128)>>8 = 255 in every channel (0x00FFFFFF), and Y=16 gives 0.
            int r00 = (298 * (y00 - 16) + 409 * (v - 128) + rounding) >> 8;
            argb[rgbIndex] = (argb[rgbIndex] | (r00 < 256 ? (r00 < 0 ? 0 : r00) : 255)) << 8;
            int g00 = (298 * (y00 - 16) - 100 * (u - 128) - 208 * (v - 128) + rounding) >> 8;
            argb[rgbIndex] = (argb[rgbIndex] | (g00 < 256 ? (g00 < 0 ? 0 : g00) : 255)) << 8;
            int b00 = (298 * (y00 - 16) + 516 * (u - 128) + rounding) >> 8;
            argb[rgbIndex] |= b00 < 256 ? (b00 < 0 ? 0 : b00) : 255;
            int y01 = yData[yIndex + 1];
            if (y01 < 0) {
               y01 += 256;
            }

            argb[rgbIndex + 1] = 0;
            int r01 = (298 * (y01 - 16) + 409 * (v - 128) + rounding) >> 8;
            argb[rgbIndex + 1] = (argb[rgbIndex + 1] | (r01 < 256 ? (r01 < 0 ? 0 : r01) : 255)) << 8;
            int g01 = (298 * (y01 - 16) - 100 * (u - 128) - 208 * (v - 128) + rounding) >> 8;
            argb[rgbIndex + 1] = (argb[rgbIndex + 1] | (g01 < 256 ? (g01 < 0 ? 0 : g01) : 255)) << 8;
            int b01 = (298 * (y01 - 16) + 516 * (u - 128) + rounding) >> 8;
            argb[rgbIndex + 1] |= b01 < 256 ? (b01 < 0 ? 0 : b01) : 255;
            // The block's lower two pixels lie width entries further on, both in the luma plane
            // and in argb.
            int yIndexBelow = yIndex + width;
            rgbIndex = rgbIndex + width;
            int y10 = yData[yIndexBelow];
            if (y10 < 0) {
               y10 += 256;
            }

            argb[rgbIndex] = 0;
            int r10 = (298 * (y10 - 16) + 409 * (v - 128) + rounding) >> 8;
            argb[rgbIndex] = (argb[rgbIndex] | (r10 < 256 ? (r10 < 0 ? 0 : r10) : 255)) << 8;
            int g10 = (298 * (y10 - 16) - 100 * (u - 128) - 208 * (v - 128) + rounding) >> 8;
            argb[rgbIndex] = (argb[rgbIndex] | (g10 < 256 ? (g10 < 0 ? 0 : g10) : 255)) << 8;
            int b10 = (298 * (y10 - 16) + 516 * (u - 128) + rounding) >> 8;
            argb[rgbIndex] |= b10 < 256 ? (b10 < 0 ? 0 : b10) : 255;
            int y11 = yData[yIndexBelow + 1];
            if (y11 < 0) {
               y11 += 256;
            }

            argb[rgbIndex + 1] = 0;
            int r11 = (298 * (y11 - 16) + 409 * (v - 128) + rounding) >> 8;
            argb[rgbIndex + 1] = (argb[rgbIndex + 1] | (r11 < 256 ? (r11 < 0 ? 0 : r11) : 255)) << 8;
            int g11 = (298 * (y11 - 16) - 100 * (u - 128) - 208 * (v - 128) + rounding) >> 8;
            argb[rgbIndex + 1] = (argb[rgbIndex + 1] | (g11 < 256 ? (g11 < 0 ? 0 : g11) : 255)) << 8;
            int b11 = (298 * (y11 - 16) + 516 * (u - 128) + rounding) >> 8;
            argb[rgbIndex + 1] |= b11 < 256 ? (b11 < 0 ? 0 : b11) : 255;
            // Moves back up a row and two columns right to the next block. uvIndex advances by one
            // because one chroma sample serves the whole block.
            yIndex = yIndexBelow + (-width + 2);
            rgbIndex += -width + 2;
            uvIndex++;
            w += 2;
         }

         // The inner loop ends on the pair's top row, so adding width skips the row already filled
         // from below.
         yIndex += width;
         rgbIndex += width;
         h += 2;
      }

      return 0;
   }

   private static int toUnsignedByte(byte value) {
      return value >= 0 ? value : value + 256;
   }
}
