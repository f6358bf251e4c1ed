package com.velrilia.andsignal;

/**
 * What the licence check of a pro build is made with. No key ships with the app: the public key is
 * the license_public_key setting, which is empty.
 */
class LicenseKeys {
	static byte[] salt = new byte[20];

	static String getPublicKey() {
		// This reads through MainActivity.appContext, so that must be set before the first call.
		return MainActivity.appContext.getString(R.string.license_public_key);
	}
}
