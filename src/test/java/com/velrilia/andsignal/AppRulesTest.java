/*
 * Checks, under Robolectric on the phone that AppTest sets up, the rules that the main screen and
 * the Network report follow. Some tests drive the helpers directly (RatingHelper,
 * PermissionHandler, DeviceInfo, SignalReport), with a bare AboutActivity as the Activity they
 * need. Others start MainActivity through AppTest.start and read its pages. Tests that change
 * static state, such as Build.VERSION.SDK_INT or MainActivity.licenseDenied, restore it in a
 * finally block so that later tests see the defaults.
 */
package com.velrilia.andsignal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Constructor;

/**
 * The rules the main screen and the report rest on: the rating prompt's launch and day rule, the
 * permission request, single and dual SIMs, the licence callback, and the report's branches.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRulesTest extends AppTest {
	/**
	 * AboutActivity serves only as a live Activity for permission checks and dialogs, so these
	 * tests run without MainActivity's monitor.
	 */
	private static Activity screen() {
		return Robolectric.buildActivity(AboutActivity.class).setup().get();
	}

	@Test
	public void ratingPromptWaitsForThreeLaunchesAndTwoDaysAndStopsOnceHandled() {
		// The same preferences file that RatingHelper writes, so the test can read and set its
		// counters.
		SharedPreferences prefs = TestPhone.app().getSharedPreferences("apprate_andsignal", 0);
		RatingHelper helper = new RatingHelper();
		helper.updateLaunchState(TestPhone.app());
		helper.updateLaunchState(TestPhone.app());
		// After three launches on the first day the prompt stays off: the launch count is met but
		// not the day rule.
		helper.updateLaunchState(TestPhone.app());
		assertEquals(3, prefs.getLong("launch_count", 0));
		assertFalse(helper.shouldShowPrompt);

		// Moving the first-launch date back two days lets the fourth launch meet both rules.
		prefs.edit().putLong("date_firstlaunch", System.currentTimeMillis() - 2L * 24 * 60 * 60 * 1000).commit();
		helper.updateLaunchState(TestPhone.app());
		assertTrue(helper.shouldShowPrompt);

		// Once dontshowagain is set, updateLaunchState neither prompts nor counts: the count stays
		// at the 4 reached above.
		helper = new RatingHelper();
		helper.setDontShowAgain(TestPhone.app());
		helper.updateLaunchState(TestPhone.app());
		assertFalse(helper.shouldShowPrompt);
		assertEquals(4, prefs.getLong("launch_count", 0));
	}

	@Test
	public void withLocationGrantedOnlyThePhonePermissionIsRequested() {
		// With fine location granted beforehand, only READ_PHONE_STATE is left to ask for;
		// background location is not requested either.
		shadowOf(TestPhone.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Activity activity = screen();
		new PermissionHandler().requestPermissions(activity, true);
		// The request is made only after the dialog's positive button is pressed; idle lets the
		// work the click posts run.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestPhone.idle(0);

		assertArrayEquals(new String[]{Manifest.permission.READ_PHONE_STATE}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
		// PermissionHandler recognises request code 12 as its own result and rejects any other,
		// such as 13.
		assertTrue(PermissionHandler.isPermissionRequestResult(12, new String[0], new int[0]));
		assertFalse(PermissionHandler.isPermissionRequestResult(13, new String[0], new int[0]));
	}

	@Test
	public void singleSimShowsItsOperatorAndDualSimCountsPresentSims() {
		// With the phone-state permission a single SIM shows its operator, country name and an
		// IMSI label.
		shadowOf(TestPhone.app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		Activity activity = screen();
		DeviceInfo single = new DeviceInfo(activity, TestPhone.app());
		assertTrue(single.hasPhoneStatePermission);
		assertFalse(single.dualSim);
		assertEquals(1, single.activeSimCount);
		assertEquals("T-Mobile", single.simOperatorName);
		assertEquals("United States", single.simCountryName);
		assertEquals("IMSI", single.subscriberIdLabel);

		// With two ready slots DeviceInfo reports dual SIM and leaves the operator and subscriber
		// label empty, so buildPhoneReport's addRow drops those rows.
		TestPhone.telephony().setPhoneCount(2);
		TestPhone.telephony().setSimState(0, TelephonyManager.SIM_STATE_READY);
		TestPhone.telephony().setSimState(1, TelephonyManager.SIM_STATE_READY);
		DeviceInfo dual = new DeviceInfo(activity, TestPhone.app());
		assertTrue(dual.dualSim);
		assertEquals(2, dual.activeSimCount);
		assertEquals("", dual.simOperatorName);
		assertEquals("", dual.subscriberIdLabel);

		// refreshSimState recounts the present SIMs on an existing DeviceInfo and keeps it dual.
		TestPhone.telephony().setSimState(1, TelephonyManager.SIM_STATE_ABSENT);
		dual.refreshSimState(activity, TestPhone.app());
		assertTrue(dual.dualSim);
		assertEquals(1, dual.activeSimCount);

		// An unknown state in slot 1 at construction makes the phone single SIM, unlike an absent
		// SIM after a refresh.
		TestPhone.telephony().setSimState(1, TelephonyManager.SIM_STATE_UNKNOWN);
		DeviceInfo reportedDual = new DeviceInfo(activity, TestPhone.app());
		assertFalse(reportedDual.dualSim);
		assertEquals(1, reportedDual.activeSimCount);

		// Android 9, whose slots give no id
		int sdk = Build.VERSION.SDK_INT;
		// SDK_INT is a static field read at run time, so the test sets it to 28 and restores it in
		// finally.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
		try {
			assertFalse(new DeviceInfo(activity, TestPhone.app()).dualSim);
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}
	}

	@Test
	public void licenceCallbackLocksOnNotLicensedOnly() throws Exception {
		// The callback is a private inner class, so it is built by reflection with its enclosing
		// MainActivity, which is created but not started.
		Class<?> type = Class.forName("com.velrilia.andsignal.MainActivity$LicenseCallback");
		Constructor<?> constructor = type.getDeclaredConstructor(MainActivity.class);
		constructor.setAccessible(true);
		LicenseCheckerCallback callback = (LicenseCheckerCallback) constructor.newInstance(Robolectric.buildActivity(MainActivity.class).get());
		MainActivity.licenseDenied = false;
		try {
			// Neither of these reports may set licenseDenied.
			callback.dontAllow(291);
			callback.applicationError(3);
			assertFalse(MainActivity.licenseDenied);

			// A LicenseChecker using LicenseKeys' public key is run against the callback, and the
			// test expects the check to end with licenseDenied set.
			new LicenseChecker(TestPhone.app(), null, LicenseKeys.getPublicKey()).checkAccess(callback);
			assertTrue(MainActivity.licenseDenied);
		} finally {
			// Reset in finally because licenseDenied is static and would otherwise carry into
			// later tests.
			MainActivity.licenseDenied = false;
		}
	}

	@Test
	public void withoutTelephonyTheAppSaysSoAndAsksNoPermission() {
		// The feature is cleared before start so the app sees no telephony from its first
		// onCreate, and no permission dialog may appear.
		shadowOf(TestPhone.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, false);
		start(TestPhone.cells(12345), false);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() == null);

		// Page 1 opens with the no-telephony line; page 2 holds the one-row Phone report
		// buildPhoneReport returns in this case.
		String text = TestPhone.showPage(activity, 1, "Telephony not supported");
		assertTrue(text, text.startsWith("Telephony not supported by this device - no signals to display.\n"));
		text = TestPhone.showPage(activity, 2, "Telephony");
		assertEquals("Phone\nTelephony\nNot supported by this device\n", text);
	}

	@Test
	public void airplaneModeShowsOnMonitorAndInRedOnNetworkPage() {
		// Airplane mode is set in the global setting before start, where isAirplaneModeOn reads
		// it.
		Settings.Global.putInt(TestPhone.app().getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
		start(TestPhone.cells(12345), true);

		String text = TestPhone.showPage(activity, 1, "Airplane mode is on");
		assertTrue(text, text.contains("Network: T-Mobile, LTE (4G)\nAirplane mode is on\n"));
		// Found by label because its position depends on which device rows addRow kept.
		ReportRow airplane = null;
		for (ReportRow row : SignalReport.buildPhoneReport(activity, TestPhone.app(), true))
			if (row.label.equals("Airplane mode"))
				airplane = row;
		assertEquals("On", airplane.value);
		assertEquals("FullWidthRedValue", airplane.style);
	}

	@Test
	public void reportAdvisesOnLocationOffThenOnMissingPermission() {
		Activity activity = screen();
		// With Location off only the settings hint appears; the permission is not checked.
		Settings.Secure.putInt(TestPhone.app().getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
		assertEquals("Location: off\nLocation needs to be turned on in settings to display some signal information.\n\n",
				SignalReport.getLocationTips(activity, TestPhone.app()));

		// With Location on but no fine-location grant, only the permission hint appears; granting
		// it leaves the state line and the blank line.
		Settings.Secure.putInt(TestPhone.app().getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
		assertEquals("Location: on\nThe Location permission needs to be granted to display signal information.\n\n",
				SignalReport.getLocationTips(activity, TestPhone.app()));
		shadowOf(TestPhone.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		assertEquals("Location: on\n\n", SignalReport.getLocationTips(activity, TestPhone.app()));
	}
}
