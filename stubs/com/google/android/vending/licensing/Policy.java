// Stand-in for the Play licensing library and its licence server, which no registry reached here
// serves: a plain stand-in that always refuses (see LicenseChecker).
package com.google.android.vending.licensing;

public interface Policy {
	/** The reason that MainActivity's callback locks a pro build on. */
	int NOT_LICENSED = 561;
}
