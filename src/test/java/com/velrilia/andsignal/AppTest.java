package com.velrilia.andsignal;

import android.telephony.CellInfo;

import org.junit.After;
import org.junit.Before;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/**
 * Tests that start the app: each begins on the host's phone (TestPhone) and ends the activity and
 * the monitor that it started, so that their threads stop.
 */
public abstract class AppTest {
	ActivityController<MainActivity> controller;
	MainActivity activity;

	@Before
	public void setUpPhone() {
		// Every test starts from a fresh phone.
		TestPhone.setUp();
	}

	@After
	public void stopApp() {
		// controller is null if the app was never started, or if the test destroyed it itself and
		// cleared it.
		if (controller != null)
			TestPhone.stop(controller);
	}

	/** Starts the app on a phone that reports these cells; with grant, its user grants the permissions. */
	void start(List<CellInfo> cells, boolean grant) {
		TestPhone.report(cells);
		controller = TestPhone.start(grant);
		activity = controller.get();
	}
}
