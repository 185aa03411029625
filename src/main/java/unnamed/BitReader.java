/*
 * Reads bits most-significant first from a byte array through a 32-bit cache that is topped up a
 * byte at a time, and decodes unsigned and signed Exp-Golomb values from it. The constructor calls
 * reset, which needs at least four bytes from start. Each read shifts the used bits out and
 * refills so that at least 25 bits stay valid.
 */
package unnamed;

public final class BitReader {
    private byte[] data;
    int end;
    int bytePos;
    int bitCount;
    private int cache;
    int offset = 0;

    int trailingZeros = 0;

    public BitReader(byte[] input, int start, int length) {
        reset(input, start, length);
    }

    public final void reset(byte[] input, int start, int length) {
        bitCount = 32;
        data = input;
        offset = start;
        cache =
                ((data[offset + 0] & 0xff) << 24)
                        | ((data[offset + 1] & 0xff) << 16)
                        | ((data[offset + 2] & 0xff) << 8)
                        | (data[offset + 3] & 0xff);
        bytePos = 4;
        end = length;

        // Counts the zero bits below the lowest set bit of the last byte in the range; a zero byte
        // gives 8.
        int idx = input[start + length - 1];
        int i = 0;
        while ((idx & 1) == 0 && i < 8) {
            idx >>= 1;
            i++;
        }
        trailingZeros = i;
    }

    final int peekBits(int numBits) {
        return cache >>> (32 - numBits);
    }

    // Reads an Exp-Golomb codeword; returns its length in bits and stores the suffix in bits[0]
    private int readCodeword(int[] bits) {
        int startCache = cache;
        int startValid = bitCount;
        // Counts the zeros plus the terminating one, capped at 17; 00101 gives 3, so the codeword
        // is 5 bits long with suffix 01.
        int leadingZeros = 1;
        int bit = 0x80000000;
        while (leadingZeros < 17 && (startCache & bit) == 0) {
            leadingZeros++;
            bit >>= 1;
        }
        int i = startValid - leadingZeros;
        int val = startCache << leadingZeros;
        while (i <= 24) {
            val |= (data[offset + bytePos] & 0xFF) << (24 - i);
            bytePos++;
            i += 8;
        }
        int result;
        if (leadingZeros <= 1) {
            bits[0] = 0;
            result = 1;
        } else {
            bits[0] = val >>> (32 - (leadingZeros - 1));
            i -= (leadingZeros - 1);
            val <<= leadingZeros - 1;
            while (i <= 24) {
                val |= (data[offset + bytePos] & 0xFF) << (24 - i);
                bytePos++;
                i += 8;
            }
            result = leadingZeros + (leadingZeros - 1);
        }
        bitCount = i;
        cache = val;

        return result;
    }

    final int readBits(int numBits) {
        int startCache = cache;
        int startValid = bitCount;

        int bits = startCache >>> (32 - numBits);
        int val = startCache << numBits;
        int i = startValid - numBits;
        // Refills while 24 or fewer bits are valid, so a single call may read up to 25 bits.
        while (i <= 24) {
            val |= (data[offset + bytePos] & 0xff) << (24 - i);
            bytePos++;
            i += 8;
        }

        bitCount = i;
        cache = val;

        return bits;
    }

    final int readUE() {
        int[] bits = new int[1];
        int length = readCodeword(bits);
        // Computes 2^(length/2) + suffix - 1: 00101 gives 4 + 1 - 1 = 4, and a lone 1 gives 0.
        return (1 << (length >> 1)) + bits[0] - 1;
    }

    final int readSE() {
        int[] bits = new int[1];
        int length = readCodeword(bits);
        int codeNum = (1 << (length >> 1)) + bits[0] - 1;
        // codeNum 1, 2, 3, 4 become 1, -1, 2, -2, and 0 stays 0.
        int val = (codeNum + 1) >> 1;
        if ((codeNum & 1) == 0) {
            val = -val;
        }
        return val;
    }
}
