package unnamed;

/**
 * Base64 decoder for the login challenge (CLDC has none). Characters outside the alphabet, such
 * as line breaks, are skipped; '=' ends the data.
 */
public final class Base64Decoder
{
    private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    public static byte[] decode(String text)
    {
        byte[] out = new byte[text.length() * 3 / 4];
        int count = 0;
        int bits = 0;
        int bitCount = 0;
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            if (c == '=')
                break;
            int v = ALPHABET.indexOf(c);
            if (v < 0)
                continue;
            bits = (bits << 6) | v;
            bitCount += 6;
            if (bitCount >= 8)
            {
                bitCount -= 8;
                out[count++] = (byte)(bits >> bitCount);
            }
        }
        byte[] result = new byte[count];
        System.arraycopy(out, 0, result, 0, count);
        return result;
    }
}
