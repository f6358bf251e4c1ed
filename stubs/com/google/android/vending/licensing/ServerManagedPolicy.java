// Stand-in for the Play licensing library and its licence server, which no registry reached here
// serves: a plain stand-in that always refuses (see LicenseChecker).
package com.google.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy implements Policy {
	public ServerManagedPolicy(Context context, Obfuscator obfuscator) {
	}
}
