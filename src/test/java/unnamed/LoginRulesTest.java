/*
 * Checks two rules with no network or screen involved. ChecksumKeyDerivation turns a password's
 * bytes into a ten-character key. ErrorCode.mapStatus turns a device status into the static last
 * error, and a status it doesn't map leaves the previous value in place.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** The rules the login request rests on: the password encoding and the error codes. */
public class LoginRulesTest {

	/**
	 * Encodes with the platform default charset both ways and passes the whole array length as the
	 * count.
	 */
	private static String derive(String s) {
		byte[] b = s.getBytes();
		return new String(ChecksumKeyDerivation.deriveKeyBytes(b, b.length));
	}

	@Test
	public void credentialsAreEncodedByTheChecksumRule() {
		assertEquals("tsXrcsXYs9", derive("admin"));
		assertEquals("bbXcsXctst", derive("12345"));
		assertEquals("cr9XYsttsr", derive("password"));
		// Empty input yields null, not an empty key.
		assertNull(ChecksumKeyDerivation.deriveKeyBytes(new byte[0], 0));
	}

	@Test
	public void deviceCodesMapAndUnknownCodesKeepThePreviousOne() {
		// The last error is static state, so these calls must run in this order: status 2 is
		// proven unmapped only because 23 from status 13 survives it.
		ErrorCode.mapStatus(3);
		assertEquals(1, ErrorCode.getLastError());
		ErrorCode.mapStatus(13);
		assertEquals(23, ErrorCode.getLastError());
		ErrorCode.mapStatus(2);
		assertEquals(23, ErrorCode.getLastError());
		ErrorCode.mapStatus(1);
		assertEquals(0, ErrorCode.getLastError());
	}
}
