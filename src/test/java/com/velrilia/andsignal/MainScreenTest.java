/*
 * Drives MainActivity as a user would, under Robolectric. Each test starts the app through
 * AppTest.start on a phone that reports a registered LTE cell, then clicks dialogs, Back and
 * drawer entries. It checks the pager page, the toolbar title, the preferences and the Intents the
 * activity starts. The drawer helper empties the queue of started activities before each click, so
 * the Intent it returns belongs to that click alone. The test that destroys the activity itself
 * clears controller so that AppTest.stopApp does not stop it again.
 */
package com.velrilia.andsignal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The main screen as a user meets it: the intro page, the permission dialog, the drawer's entries,
 * Back, the rating prompt, and the About screen.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends AppTest {
	/**
	 * Starts with the user granting the permissions the app's dialog asks for.
	 */
	private void start() {
		start(TestPhone.cells(12345), true);
	}

	private Intent drawer(int position) {
		// Drains Intents left by start or earlier clicks; without this the returned Intent could
		// belong to an earlier action.
		while (shadowOf(activity).getNextStartedActivity() != null)
			;
		ListView drawer = activity.findViewById(R.id.left_drawer);
		// The id argument simply repeats the position; idle(100) lets the work the click posts run
		// before the started Intent is read.
		drawer.performItemClick(null, position, position);
		TestPhone.idle(100);
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void opensOnIntroWithToolbarAndDrawer() {
		start();
		assertEquals(0, MainActivity.pager.getCurrentItem());
		// The intro page, page 0, has an empty title, and the support action bar shows the
		// toolbar's title.
		assertEquals("", MainActivity.toolbar.getTitle().toString());
		assertEquals(MainActivity.toolbar.getTitle(), activity.getSupportActionBar().getTitle());
		assertTrue(TestPhone.texts(TestPhone.page(activity, 0)).contains("Start\n"));
		// Row 0 is the title; the other rows' positions, 1 to 11, are the ones the drawer tests
		// below click.
		assertEquals("Phone Signal v1.0\nAbout\nWebsite\nSignal Monitor\nGraph\nNetwork\nCell Tower\nStatistics\nReport a bug\nShare\nRate\nExit\n",
				TestPhone.rows(activity.findViewById(R.id.left_drawer)));
	}

	@Test
	public void permissionDialogListsMissingPermissionsOkRequestsThemCancelRecordsRefusal() {
		// Started without grants, so the permission dialog is the latest alert and names each
		// permission as the system's own screens do.
		start(TestPhone.cells(12345), false);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		String message = shadowOf(dialog).getMessage().toString();
		assertTrue(message, message.startsWith("Permissions will be requested:\n"));
		assertTrue(message, message.contains("\"Location\" permission") && message.contains("\"Allow all the time\"") && message.contains("\"Manage phone\""));

		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestPhone.idle(0);
		// All three permissions go in one request with code 12, and accepting does not mark them
		// as refused.
		assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.READ_PHONE_STATE},
				shadowOf(activity).getLastRequestedPermission().requestedPermissions);
		assertEquals(12, shadowOf(activity).getLastRequestedPermission().requestCode);
		assertFalse(PermissionHandler.permissionDenied);

		// Asking again and pressing the negative button records the refusal in the static
		// permissionDenied flag.
		MainActivity.permissionHandler.requestPermissions(activity, true);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		TestPhone.idle(0);
		assertTrue(PermissionHandler.permissionDenied);

		// After destroy the monitor poller must no longer be queued on the activity's handler.
		controller.pause().stop().destroy();
		controller = null;
		assertFalse(activity.handler.hasCallbacks(activity.monitorPoller));
	}

	@Test
	public void monitorStartsOnceLocationIsGranted() {
		// Without the location grant the monitor stays unstarted even after a second of running.
		start(TestPhone.cells(12345), false);
		TestPhone.runUntil(1000, () -> false);
		assertNull(MainActivity.cellMonitor);

		// Granting later, with no new request, is enough: the monitor starts within two seconds
		// and records cells within eight.
		shadowOf(TestPhone.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		assertTrue(TestPhone.runUntil(2000, () -> MainActivity.monitorStarted));
		assertTrue(TestPhone.runUntil(8000, () -> SignalState.history.count > 0));
	}

	@Test
	public void drawerEntriesOpenTheirScreensAndSections() {
		start();
		// Position 1 opens AboutActivity and position 2 a web page, compared by its URL.
		assertEquals(AboutActivity.class.getName(), drawer(1).getComponent().getClassName());
		assertEquals("http://appmaker.example/phone-signal-cell-strength/", drawer(2).getDataString());
		// Indexed by position minus 3; position 4, Graph, opens its own activity and so has no
		// title here.
		String[] titles = {"Signal Monitor", null, "Network", "Cell Tower", "Statistics"};
		for (int position = 3; position <= 7; position++) {
			Intent intent = drawer(position);
			if (position == 4) {
				assertEquals(Graph.class.getName(), intent.getComponent().getClassName());
				continue;
			}
			assertNull(intent);
			// Positions 3, 5, 6 and 7 start no activity and switch pages instead: 3 goes to page
			// 1, and 5 to 7 go to pages 2 to 4, e.g. position 6, Cell Tower, shows page 3.
			assertEquals(position == 3 ? 1 : position - 3, MainActivity.pager.getCurrentItem());
			assertEquals(titles[position - 3], MainActivity.toolbar.getTitle().toString());
		}
	}

	@Test
	public void reportBugStartsMailChooserWithReportAndCellLog() {
		start();
		// Waits for a history entry so that the report's cell log has a cell to list.
		TestPhone.runUntil(8000, () -> SignalState.history.count > 0);
		Intent chooser = drawer(8);
		// The bug report goes through a chooser whose inner Intent is an email (message/rfc822)
		// with the version in its subject.
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("message/rfc822", mail.getType());
		assertEquals("Phone Signal v1.0 Bug Report", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		String text = mail.getStringExtra(Intent.EXTRA_TEXT);
		// The body is the SignalReport parts in order: location tips, device, OS, permissions,
		// then the cell lines, ending with a prompt for the user's description.
		assertTrue(text, text.startsWith("Location: on\n\nDevice: "));
		assertTrue(text, text.contains("\nAndroid 15 (API 35)\n\nPermission ACCESS_FINE_LOCATION: granted\n"));
		assertTrue(text, text.contains("Permission READ_PHONE_STATE: granted\n\nCell information:\n"));
		// The registered LTE cell at -95 appears as cell 0 and is marked reg.
		assertTrue(text, text.contains("Cell 0: LTE (4G) -95 (reg) [310:260,4]"));
		assertTrue(text, text.endsWith("<please enter description here>\n\n"));
	}

	@Test
	public void shareStartsShareChooserWithAppTitle() {
		start();
		// Position 9 shares; the text is compared with the share_message resource rather than
		// spelled out here.
		Intent chooser = drawer(9);
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("text/plain", share.getType());
		assertEquals("Check this out: Phone Signal v1.0", share.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(activity.getString(R.string.share_message), share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void rateOpensStorePageAndStopsThePrompt() {
		start();
		// Rate opens the store page for the application id and sets dontshowagain, so the rating
		// prompt is not offered afterwards.
		assertEquals("market://details?id=com.velrilia.andsignal", drawer(10).getDataString());
		assertTrue(activity.getSharedPreferences("apprate_andsignal", 0).getBoolean("dontshowagain", false));
	}

	@Test
	public void exitStopsMonitorAndFinishes() {
		start();
		// Waits until the monitor exists so that Exit has one to stop; Exit clears the static
		// cellMonitor and finishes.
		TestPhone.runUntil(2000, () -> MainActivity.cellMonitor != null);
		drawer(11);
		assertNull(MainActivity.cellMonitor);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backStepsPagerBackAndAsksBeforeFinishingOnPageZero() {
		start();
		// From page 2, Back steps the pager one page at a time toward page 0 and does not finish
		// the activity.
		MainActivity.pager.setCurrentItem(2);
		activity.onBackPressed();
		assertEquals(1, MainActivity.pager.getCurrentItem());
		activity.onBackPressed();
		assertEquals(0, MainActivity.pager.getCurrentItem());
		assertFalse(activity.isFinishing());

		// On page 0 Back shows a confirmation dialog instead, whose message is compared exactly,
		// trailing space included; its positive button finishes.
		activity.onBackPressed();
		TestPhone.idle(0);
		androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("This will finish Phone Signal monitoring. ", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestPhone.idle(0);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void ratingPromptShowsOnThirdLaunchTwoDaysAfterFirst() {
		SharedPreferences prefs = TestPhone.app().getSharedPreferences("apprate_andsignal", 0);
		// Two earlier launches and a first launch three days back make this start the third
		// launch, past the two-day mark.
		prefs.edit().putLong("launch_count", 2).putLong("date_firstlaunch", System.currentTimeMillis() - 3L * 24 * 60 * 60 * 1000).commit();
		start();
		// The prompt does not appear at once, so the looper runs for up to three seconds until an
		// AndroidX AlertDialog shows.
		assertTrue(TestPhone.runUntil(3000, () -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog));

		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("RECOMMEND PHONE SIGNAL", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
		// dontshowagain is already true while the prompt is showing, before any button is pressed.
		assertTrue(prefs.getBoolean("dontshowagain", false));
		dialog.findViewById(R.id.ok).performClick();
		assertEquals("market://details?id=com.velrilia.andsignal", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void aboutShowsVersionTitleAndFourButtons() {
		// AboutActivity is started on its own, without MainActivity.
		ActivityController<AboutActivity> about = Robolectric.buildActivity(AboutActivity.class).setup();
		AboutActivity screen = about.get();
		assertEquals("Phone Signal v1.0", ((TextView) screen.findViewById(R.id.about_version)).getText().toString());
		String text = TestPhone.texts(screen.getWindow().getDecorView());
		assertTrue(text, text.contains("Online instructions\nLicense\nHow a phone works\nBack\n"));

		String[] urls = {"http://appmaker.example/phone-signal-cell-strength/", "http://signalapp.example/phone-signal-license/",
				"http://signalapp.example/android-phone-information/how-a-cell-phone-works/"};
		String[] buttons = {"Online instructions", "License", "How a phone works"};
		// The three link buttons are found by text, and each must start a view of its URL, in
		// order.
		for (int i = 0; i < 3; i++) {
			button(screen, buttons[i]).performClick();
			assertEquals(urls[i], shadowOf(screen).getNextStartedActivity().getDataString());
		}
		button(screen, "Back").performClick();
		assertTrue(screen.isFinishing());
	}

	private static Button button(AboutActivity screen, String text) {
		// Searches only the direct children of the content view's root layout; a button nested
		// deeper is not found, and the test fails with its text.
		android.view.ViewGroup root = (android.view.ViewGroup) ((android.view.ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
		for (int i = 0; i < root.getChildCount(); i++)
			if (root.getChildAt(i) instanceof Button && ((Button) root.getChildAt(i)).getText().toString().equals(text))
				return (Button) root.getChildAt(i);
		throw new AssertionError(text);
	}
}
