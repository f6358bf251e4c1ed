package com.velrilia.andsignal;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.CellInfo;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellSignalStrength;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.CellIdentityGsmBuilder;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellInfoGsmBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.SignalStrengthBuilder;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The host's part, for the tests and the start: a phone with telephony, cells fed through
 * Robolectric's telephony stand-in, and a user who answers the app's permission dialog.
 */
final class TestPhone {
	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static ShadowTelephonyManager telephony() {
		return shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE));
	}

	/** A single-SIM GSM phone on an LTE network, with no cells reported yet. */
	static void setUp() {
		// This makes the first runUntil idle 0 ms, not the gap since the previous test.
		lastIdle = 0;
		// The app keeps its state in statics, which outlive a test in the same JVM. Each is set
		// back to what a fresh process starts with.
		MainActivity.appContext = app();
		MainActivity.cellMonitor = null;
		MainActivity.monitorStarted = false;
		SignalState.history = null;
		SignalState.noDataReported = false;
		SignalState.levelAdjusted = false;
		CellHistory.startTime = 0;
		// a new process: the pages' shared row lists start empty
		CellTowerFragment.rows.clear();
		NetworkFragment.rows.clear();
		StatisticsFragment.statsRows.clear();
		shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
		ShadowTelephonyManager telephony = telephony();
		telephony.setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
		telephony.setPhoneCount(1);
		telephony.setSimState(TelephonyManager.SIM_STATE_READY);
		telephony.setSimOperatorName("T-Mobile");
		telephony.setSimCountryIso("us");
		telephony.setNetworkOperatorName("T-Mobile");
		telephony.setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
	}

	static CellInfoLte lte(boolean registered, int ci, int tac, int earfcn, int rsrp) {
		return CellInfoLteBuilder.newBuilder().setRegistered(registered)
				.setCellIdentity(CellIdentityLteBuilder.newBuilder().setMcc("310").setMnc("260").setCi(ci).setTac(tac)
						.setEarfcn(earfcn).setShortOperatorName("T-Mobile").build())
				.setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setRsrp(rsrp).build()).build();
	}

	static CellInfoGsm gsm(boolean registered, int cid, int lac, int arfcn, int rssi) {
		return CellInfoGsmBuilder.newBuilder().setRegistered(registered)
				.setCellIdentity(CellIdentityGsmBuilder.newBuilder().setMcc("310").setMnc("260").setCid(cid).setLac(lac)
						.setArfcn(arfcn).setOperatorAlphaShort("T-Mobile").build())
				.setCellSignalStrength(CellSignalStrengthGsmBuilder.newBuilder().setRssi(rssi).build()).build();
	}

	/** The registered LTE cell of the examples and a GSM neighbour. */
	static List<CellInfo> cells(int ci) {
		// The LTE cell has TAC 7, EARFCN 1300 (band 3, 1815 MHz) and RSRP -95 dBm. The GSM
		// neighbour has CID 4321, LAC 11, ARFCN 62 (947.4 MHz) and RSSI -80.
		return Arrays.asList(lte(true, ci, 7, 1300, -95), gsm(false, 4321, 11, 62, -80));
	}

	private static List<CellInfo> reported = new ArrayList<>();
	/**
	 * Holds the System.nanoTime of the last idle in runUntil; 0 means there has been none yet.
	 */
	private static long lastIdle = 0;

	/**
	 * What the phone reports from now on: the cell list for the cell-info request, measured afresh as the app runs, and a signal strength taken from the first cell, which the
	 * listeners hear at once.
	 */
	static void report(List<CellInfo> cells) {
		reported = cells;
		measure();
		ShadowTelephonyManager telephony = telephony();
		telephony.setCallbackCellInfos(cells);
		List<CellSignalStrength> strengths = new ArrayList<>();
		// Only an LTE first cell gives a strength. With an empty list, or a GSM cell first, the
		// signal strength holds no cell strengths.
		if (!reported.isEmpty() && reported.get(0) instanceof CellInfoLte)
			strengths.add(((CellInfoLte) reported.get(0)).getCellSignalStrength());
		telephony.setSignalStrength(SignalStrengthBuilder.newBuilder().setCellSignalStrengths(strengths).build());
	}

	/** Dates the reported cells now, as a modem does with each new reading. */
	private static void measure() {
		// elapsedRealtimeNanos here is Robolectric's clock, which idling and main-thread sleeps
		// move, so the stamps follow the app's main-thread time.
		for (CellInfo cell : reported)
			cell.setTimeStamp(SystemClock.elapsedRealtimeNanos());
	}

	/** Starts MainActivity as the launcher does; with grant, the user accepts the permission dialog. */
	static ActivityController<MainActivity> start(boolean grant) {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		if (grant) {
			// This is null if setup showed no dialog, and the next line then throws a
			// NullPointerException.
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// Runs what the click posted, so the permission request has been made before it is
			// read back.
			idle(0);
			MainActivity activity = controller.get();
			String[] requested = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
			shadowOf(app()).grantPermissions(requested);
			// The array is all zeros, and 0 is PackageManager.PERMISSION_GRANTED, so every
			// permission reads as granted.
			int[] results = new int[requested.length];
			activity.onRequestPermissionsResult(12, requested, results);
		}
		// The condition never holds, so the app always runs the full 500 ms before the test goes
		// on.
		runUntil(500, () -> false);
		return controller;
	}

	/**
	 * Lets the app run for about ms milliseconds, both its main thread (Robolectric's clock) and
	 * its background pollers (real time), until the condition holds; false if it never did.
	 */
	static boolean runUntil(long ms, BooleanSupplier condition) {
		// Converts milliseconds to nanoseconds: 8000 ms ends 8,000,000,000 ns from now.
		long end = System.nanoTime() + ms * 1000000;
		while (System.nanoTime() < end) {
			// Robolectric's clock keeps up with the real one that the app's threads sleep on
			long now = System.nanoTime();
			// Idles the main looper by the real milliseconds since the last round, e.g. about 20
			// after a 20 ms sleep. The first round idles 0.
			idle(lastIdle == 0 ? 0 : (now - lastIdle) / 1000000);
			lastIdle = now;
			// Restamps the reported cells at the clock just advanced, as each new reading would
			// be.
			measure();
			if (condition.getAsBoolean())
				return true;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		// One last check, so a condition met during the final sleep still counts.
		return condition.getAsBoolean();
	}

	/** Runs the main thread's tasks due in the next ms milliseconds. */
	static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Pauses and destroys the activity and stops the monitor, so that their threads end. */
	static void stop(ActivityController<MainActivity> controller) {
		// This is null if the monitor never started.
		if (MainActivity.cellMonitor != null)
			MainActivity.cellMonitor.stopListening(app());
		MainActivity.cellMonitor = null;
		controller.pause().stop().destroy();
	}

	/** The page's view; pages 0 to 4 of the pager. */
	static View page(MainActivity activity, int page) {
		// This is the tag FragmentPagerAdapter gives each page's fragment. A page the pager has
		// not created yet has no fragment, and this throws.
		return activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + page).getView();
	}

	/** Shows the page and lets the app run until it shows the text. */
	static String showPage(MainActivity activity, int page, String text) {
		MainActivity.pager.setCurrentItem(page);
		// The wait's result is not checked: callers assert on the returned text, which then shows
		// what the page held.
		runUntil(8000, () -> texts(page(activity, page)).contains(text));
		return texts(page(activity, page));
	}

	/** The text of every shown TextView under view, a line each, and of every row of a list. */
	static String texts(View view) {
		StringBuilder text = new StringBuilder();
		collect(view, text);
		return text.toString();
	}

	/** The text of every row of the list. */
	static String rows(ListView list) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			collect(list.getAdapter().getView(i, null, list), text);
		return text.toString();
	}

	private static void collect(View view, StringBuilder text) {
		// Hidden and gone views are skipped, along with everything under them.
		if (view.getVisibility() != View.VISIBLE)
			return;
		// Empty TextViews give no line.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			text.append(((TextView) view).getText()).append('\n');
		// A list is read through its adapter only, not through its child views, so no row appears
		// twice.
		if (view instanceof ListView)
			text.append(rows((ListView) view));
		else if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), text);
	}
}
