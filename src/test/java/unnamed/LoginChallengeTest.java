package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** The two rules of a challenged login: the challenge body is Base64, and it keys the cipher. */
public class LoginChallengeTest {

	@Test
	public void challengeBodiesDecodeAsBase64() {
		assertEquals("foobar", new String(PayloadDecoder.decode("Zm9vYmFy")));
		assertEquals("foob", new String(PayloadDecoder.decode("Zm9v\r\nYg==")));
		assertArrayEquals(new byte[] { (byte) 0xfb, (byte) 0xff }, PayloadDecoder.decode("+/8="));
	}

	@Test
	public void eachByteIsXoredWithTheKeyRepeated() {
		byte[] key = { 0x10, 0x20 };
		byte[] out = new KeyedCipher().encrypt("admin".getBytes(), 5, key, 2);
		assertArrayEquals(new byte[] { 'a' ^ 0x10, 'd' ^ 0x20, 'm' ^ 0x10, 'i' ^ 0x20, 'n' ^ 0x10 }, out);
		assertEquals("admin", new String(new KeyedCipher().encrypt(out, 5, key, 2)));
	}
}
