package unnamed;

/**
 * Encrypts the user name and password of a login that answers a challenge. Nothing in the project
 * names the device's real algorithm, so this is the plainest keyed cipher: each byte XORed with
 * key[i % keyLen].
 */
public final class KeyedCipher
{
    public final byte[] encrypt(byte[] data, int len, byte[] key, int keyLen)
    {
        byte[] out = new byte[len];
        for (int i = 0; i < len; i++)
        {
            out[i] = (byte)(data[i] ^ key[i % keyLen]);
        }
        return out;
    }
}
