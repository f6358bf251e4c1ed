package com.velrilia.andsignal;

/**
 * The build's constants, as the Android build would generate them: the release build that users run.
 */
public final class BuildConfig {
	public static final String APPLICATION_ID = "com.velrilia.andsignal";
	public static final String BUILD_TYPE = "release";
}
