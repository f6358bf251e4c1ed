/*
 * Turns TelephonyManager codes, Settings values and Build fields into the text the app shows, and
 * keeps no state of its own. A network type maps first to a technology code, and that code names
 * the technology or is refined into a finer type name. buildPhoneReport gathers DeviceInfo,
 * TelephonyInfo and the registered cells held by the static SignalState.history into ReportRow
 * lists for the Network page. The bug-report parts (location tips, device, OS and permission
 * lines) each end in newlines, so they can be joined one after another.
 */
package com.velrilia.andsignal;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;

/**
 * The telephony helpers that the monitor and the pages share, the rows of the Network page, and
 * the parts of the bug report.
 */
public class SignalReport {
	/**
	 * Indexed by DeviceInfo.phoneType, following TelephonyManager's PHONE_TYPE order;
	 * buildPhoneReport checks the index first, so any value outside 0-3 shows "Unknown".
	 */
	private static final String[] PHONE_TYPE_NAMES = {"None", "GSM", "CDMA", "SIP"};
	/**
	 * Indexed by a 0-4 signal level, e.g. level 3 gives "good"; getSignalDescription checks the
	 * range before indexing.
	 */
	private static final String[] LEVEL_NAMES = {"none", "poor", "moderate", "good", "great"};

	public static boolean hasTelephonyFeature(Activity activity) {
		return activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
	}

	/**
	 * Null and "" both count as no text; a string of spaces counts as text.
	 */
	public static boolean hasText(String text) {
		return text != null && text.length() > 0;
	}

	/**
	 * The technology code of a TelephonyManager network type: 1 LTE, 2 GSM, 3 CDMA, 4 UMTS, 5
	 * TDSCDMA, 6 NR and 0 unknown.
	 */
	public static int networkTypeToGeneration(int networkType) {
		// Families collapse to one code: GPRS and EDGE count as GSM, EVDO and eHRPD as CDMA, and
		// the HSPA variants as UMTS, so SignalLevels' per-technology times group by family rather
		// than by exact type.
		switch (networkType) {
			case TelephonyManager.NETWORK_TYPE_LTE:
				return 1;
			case TelephonyManager.NETWORK_TYPE_GSM:
			case TelephonyManager.NETWORK_TYPE_GPRS:
			case TelephonyManager.NETWORK_TYPE_EDGE:
				return 2;
			case TelephonyManager.NETWORK_TYPE_CDMA:
			case TelephonyManager.NETWORK_TYPE_1xRTT:
			case TelephonyManager.NETWORK_TYPE_EVDO_0:
			case TelephonyManager.NETWORK_TYPE_EVDO_A:
			case TelephonyManager.NETWORK_TYPE_EVDO_B:
			case TelephonyManager.NETWORK_TYPE_EHRPD:
				return 3;
			case TelephonyManager.NETWORK_TYPE_UMTS:
			case TelephonyManager.NETWORK_TYPE_HSDPA:
			case TelephonyManager.NETWORK_TYPE_HSUPA:
			case TelephonyManager.NETWORK_TYPE_HSPA:
			case TelephonyManager.NETWORK_TYPE_HSPAP:
				return 4;
			case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
				return 5;
			case TelephonyManager.NETWORK_TYPE_NR:
				return 6;
			// Any type not listed here falls to 0, the no-service code.
			default:
				return 0;
		}
	}

	/**
	 * With technologyOnly, the technology as the cell records name it ("LTE (4G)", "GSM", "UMTS
	 * (3G)"); otherwise the network type itself where it is more than its technology, such as "HSPA+
	 * (3G)" or "EDGE (2G)". An unknown type gives "".
	 */
	public static String getNetworkTypeName(int networkType, boolean technologyOnly) {
		// Computed before the branch so that the technologyOnly path and the switch's default case
		// share it; for NETWORK_TYPE_HSPAP the result is the UMTS name, which the switch replaces
		// with "HSPA+ (3G)".
		String technology = SignalState.networkTypeName(networkTypeToGeneration(networkType));
		if (technologyOnly)
			return technology;

		// Only types whose name differs from their technology's are listed; LTE, NR, UMTS, CDMA
		// and TD-SCDMA reach default and show the technology name.
		switch (networkType) {
			case TelephonyManager.NETWORK_TYPE_GSM:
				return "GSM (2G)";
			case TelephonyManager.NETWORK_TYPE_GPRS:
				return "GPRS (2G)";
			case TelephonyManager.NETWORK_TYPE_EDGE:
				return "EDGE (2G)";
			case TelephonyManager.NETWORK_TYPE_1xRTT:
				return "1xRTT (2G)";
			case TelephonyManager.NETWORK_TYPE_EVDO_0:
			case TelephonyManager.NETWORK_TYPE_EVDO_A:
			case TelephonyManager.NETWORK_TYPE_EVDO_B:
				return "EVDO (3G)";
			case TelephonyManager.NETWORK_TYPE_EHRPD:
				return "eHRPD (3G)";
			case TelephonyManager.NETWORK_TYPE_HSDPA:
				return "HSDPA (3G)";
			case TelephonyManager.NETWORK_TYPE_HSUPA:
				return "HSUPA (3G)";
			case TelephonyManager.NETWORK_TYPE_HSPA:
				return "HSPA (3G)";
			case TelephonyManager.NETWORK_TYPE_HSPAP:
				return "HSPA+ (3G)";
			default:
				return technology;
		}
	}

	/**
	 * The signal as the monitor page shows it: "-95 dBm (good)" with a valid dBm, else "good (level 3
	 * of 4)" from the 0-4 level, or "unknown" without either.
	 */
	public static String getSignalDescription(boolean dbmValid, int dbm, int level) {
		// A level outside 0-4 is treated as unknown rather than used as an index into LEVEL_NAMES.
		boolean levelKnown = level >= 0 && level <= 4;
		String quality = levelKnown ? LEVEL_NAMES[level] : "unknown";
		// A valid dBm wins over the level: true, -95, 3 gives "-95 dBm (good)"; false, any dBm, 3
		// gives "good (level 3 of 4)"; false with level 7 gives "unknown". A valid dBm with an
		// unknown level gives "-95 dBm (unknown)".
		if (dbmValid)
			return dbm + " dBm (" + quality + ")";
		if (levelKnown)
			return quality + " (level " + level + " of 4)";
		return quality;
	}

	public static boolean isAirplaneModeOn(Context context) {
		// Defaults to 0 when the setting is absent, so such a device counts as off; any non-zero
		// value counts as on.
		return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
	}

	/**
	 * Whether Location is on and, from Android 10, what the user needs to do for signal information.
	 */
	public static String getLocationTips(Activity activity, Context context) {
		// The state line is written on every version, but advice only from API 29, and the two
		// hints exclude each other: with Location off the permission is not checked at all.
		boolean locationEnabled = MainActivity.isLocationEnabled(context);
		String tips = "Location: " + (locationEnabled ? "on" : "off") + "\n";
		if (Build.VERSION.SDK_INT >= 29) {
			if (!locationEnabled)
				tips += "Location needs to be turned on in settings to display some signal information.\n";
			else if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
				tips += "The Location permission needs to be granted to display signal information.\n";
		}
		// The extra newline leaves a blank line before the next report part, e.g. "Location:
		// on\n\n" when nothing needs doing.
		return tips + "\n";
	}

	public static String getDeviceInfo() {
		return "Device: " + Build.MANUFACTURER + " " + Build.MODEL + "\n";
	}

	public static String getOsInfo() {
		// Ends in a blank line like the other parts, so the permission lines start a new block.
		return "Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")\n\n";
	}

	public static String getPermissionsReport(Activity activity, Context context) {
		String report = "";
		String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
				Manifest.permission.READ_PHONE_STATE};
		for (String permission : permissions) {
			boolean granted = ActivityCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
			// Each permission shows by its short name after the last dot, e.g.
			// android.permission.READ_PHONE_STATE becomes "READ_PHONE_STATE".
			report += "Permission " + permission.substring(permission.lastIndexOf('.') + 1) + ": " + (granted ? "granted" : "not granted") + "\n";
		}
		return report + "\n";
	}

	/**
	 * The rows of the Network page: the phone, its SIMs, the network and, with includeCells, the
	 * newest registered cells that the monitor recorded.
	 */
	public static ReportRow[] buildPhoneReport(Activity activity, Context context, boolean includeCells) {
		ArrayList<ReportRow> rows = new ArrayList<>();
		// The Phone heading comes before the telephony check, so even an unsupported device shows
		// "Phone" above its single row.
		rows.add(new ReportRow("Heading", "Phone", ""));
		// Without telephony the report stops here, before DeviceInfo or TelephonyInfo is built.
		if (!hasTelephonyFeature(activity)) {
			rows.add(new ReportRow("FullWidth", "Telephony", "Not supported by this device"));
			return rows.toArray(new ReportRow[0]);
		}

		DeviceInfo device = new DeviceInfo(activity, context);
		addRow(rows, "Phone type", device.phoneType >= 0 && device.phoneType < PHONE_TYPE_NAMES.length ? PHONE_TYPE_NAMES[device.phoneType] : "Unknown");
		// addRow drops a row whose label or id is empty, so a device without an id, or without a
		// second one, simply has fewer rows.
		addRow(rows, device.deviceIdLabel, device.deviceId);
		addRow(rows, device.deviceIdLabel + " 2", device.secondDeviceId);

		rows.add(new ReportRow("Heading", "SIM", ""));
		// The slot count always shows, since its text is never empty.
		addRow(rows, "SIM slots", Integer.toString(device.phoneCount));
		addRow(rows, "SIM state", device.simStateLabel);
		addRow(rows, "SIM 2 state", device.secondSimStateLabel);
		addRow(rows, "SIM operator", device.simOperatorName);
		addRow(rows, "SIM country", device.simCountryName);
		addRow(rows, device.subscriberIdLabel, device.subscriberId);

		// TelephonyInfo takes DeviceInfo's SIM counts, so DeviceInfo must be built first.
		TelephonyInfo network = new TelephonyInfo(context, device.dualSim, device.activeSimCount);
		rows.add(new ReportRow("Heading", "Network", ""));
		addRow(rows, "Operator", network.operatorName);
		addRow(rows, "Network type", network.networkType);
		// Built directly rather than through addRow because its value is never empty and its style
		// depends on it: red when airplane mode is on.
		rows.add(new ReportRow(network.airplaneModeOn ? "FullWidthRedValue" : "FullWidth", "Airplane mode", network.airplaneModeOn ? "On" : "Off"));

		// A null history, or includeCells false, leaves the report without any cell section.
		if (includeCells && SignalState.history != null) {
			addCell(rows, "Registered cell", SignalState.history.getPreviousPrimaryCell());
			addCell(rows, "Registered cell 2", SignalState.history.getPreviousSecondaryCell());
		}
		return rows.toArray(new ReportRow[0]);
	}

	/**
	 * Adds a label and value row, unless either is empty.
	 */
	private static void addRow(ArrayList<ReportRow> rows, String label, String value) {
		// Null and empty values both drop the row, so a report never shows a label without a
		// value.
		if (hasText(label) && hasText(value))
			rows.add(new ReportRow("FullWidth", label, value));
	}

	private static void addCell(ArrayList<ReportRow> rows, String heading, CellInfo2 cell) {
		// An absent or invalid cell adds nothing, not even its heading.
		if (cell == null || !cell.valid)
			return;

		rows.add(new ReportRow("Heading", heading, ""));
		addRow(rows, "Type", cell.networkType);
		String style = "FullWidth";
		// Only these two colours are mapped; any other, including the Integer.MAX_VALUE of an
		// unreadable signal, keeps the white style.
		if (cell.colour == Color.RED)
			style = "FullWidthRedValue";
		else if (cell.colour == -1445619)
			style = "FullWidthOrangeValue";
		// Added without addRow so the Signal row shows even when no dBm is known, reading
		// "unknown".
		rows.add(new ReportRow(style, "Signal", cell.dbmValid ? cell.signalDbm + " dBm" : "unknown"));
		addRow(rows, "Operator", cell.operatorKey);
		// Long.MAX_VALUE and Integer.MAX_VALUE mark an unknown id; the extended id is preferred,
		// and with both unknown no Cell id row is shown.
		if (cell.extendedCellId != Long.MAX_VALUE)
			addRow(rows, "Cell id", Long.toString(cell.extendedCellId));
		else if (cell.cellId != Integer.MAX_VALUE)
			addRow(rows, "Cell id", Integer.toString(cell.cellId));
	}
}
