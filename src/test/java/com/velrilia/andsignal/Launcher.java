package com.velrilia.andsignal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The start (README): Android's part is played by Robolectric. A phone with telephony and one LTE
 * cell and a GSM neighbour, whose user grants what the app's dialog asks for; MainActivity started
 * as the launcher starts it; then the toolbar, the drawer and each page as they show, printed.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
	@Test
	public void start() {
		TestPhone.setUp();
		TestPhone.report(TestPhone.cells(12345));
		ActivityController<MainActivity> controller = TestPhone.start(true);
		MainActivity activity = controller.get();
		// The condition never holds, so this waits the whole 2000 ms.
		TestPhone.runUntil(2000, () -> false);

		System.out.println("== Drawer");
		System.out.print(TestPhone.rows(activity.findViewById(R.id.left_drawer)));

		// The pages are 0 intro, 1 monitor, 2 network, 3 cell tower and 4 statistics.
		for (int page = 0; page < 5; page++) {
			MainActivity.pager.setCurrentItem(page);
			TestPhone.runUntil(2000, () -> false);
			System.out.println("== Page " + page + ": toolbar \"" + MainActivity.toolbar.getTitle() + "\"");
			System.out.print(TestPhone.texts(TestPhone.page(activity, page)));
		}
		// This stops the monitor so its threads end with the test.
		TestPhone.stop(controller);
	}
}
