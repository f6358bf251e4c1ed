// Stand-in for the Play licensing library and its licence server, which no registry reached here
// serves: a plain stand-in that always refuses (see LicenseChecker).
package com.google.android.vending.licensing;

public class AESObfuscator implements Obfuscator {
	/**
	 * Ignores its arguments, whereas the library's constructor derives an AES key from them.
	 */
	public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
	}
}
