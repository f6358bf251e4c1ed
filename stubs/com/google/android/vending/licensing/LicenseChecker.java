// Stand-in for the Play licensing library and its licence server, which no registry reached here
// serves: a plain stand-in that always refuses (see LicenseChecker).
package com.google.android.vending.licensing;

import android.content.Context;

public class LicenseChecker {
	public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
	}

	/** Always refuses: the callback gets dontAllow with the not-licensed reason. */
	public void checkAccess(LicenseCheckerCallback callback) {
		// Answers at once on the caller's thread. The library's answer, unless its policy already
		// allows, comes later from the licence server.
		callback.dontAllow(Policy.NOT_LICENSED);
	}
}
