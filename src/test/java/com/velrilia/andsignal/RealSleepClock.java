package com.velrilia.andsignal;

import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * The host's clock for the tests and the start: SystemClock.sleep on a background thread really
 * sleeps, as on a device, instead of moving Robolectric's clock, which only the main looper's
 * idling moves. Without it, the app's pollers spin and race the clock ahead of the main thread.
 */
@Implements(value = SystemClock.class, isInAndroidSdk = false)
public class RealSleepClock extends ShadowPausedSystemClock {
	@Implementation
	protected static void sleep(long millis) {
		// The main thread keeps Robolectric's clock, which its sleep moves; only other threads
		// sleep in real time.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			ShadowPausedSystemClock.sleep(millis);
			return;
		}
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// Keeps the interrupt set, so the sleeping thread's loop can see it.
			Thread.currentThread().interrupt();
		}
	}
}
