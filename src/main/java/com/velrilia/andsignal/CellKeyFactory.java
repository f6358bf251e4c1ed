package com.velrilia.andsignal;

import android.content.Context;

import java.util.Locale;

/**
 * Makes the string pairs the app labels with: a cell's operator label, the pair of device ids, and
 * country names.
 */
class CellKeyFactory {
	/**
	 * The label of a cell's operator, joined as "T-Mobile 310-260". Only the registered cell takes
	 * the operator's name; other cells read "Network 310-260". With MCC and MNC both unknown
	 * (Integer.MAX_VALUE) the label is "cell unknown".
	 */
	static StringPair create(int mcc, int mnc, boolean registered, String operatorName) {
		StringPair key = new StringPair();
		// Both parts unknown gives the fixed pair. With only one unknown, that part reads "?", as
		// in "Network ?-260".
		if (mcc == Integer.MAX_VALUE && mnc == Integer.MAX_VALUE) {
			key.left = "cell";
			key.right = "unknown";
			return key;
		}

		// A null or empty operator name falls back to "Network", even for the registered cell.
		key.left = (registered && SignalReport.hasText(operatorName)) ? operatorName : "Network";
		key.right = (mcc == Integer.MAX_VALUE ? "?" : Integer.toString(mcc)) + "-" + (mnc == Integer.MAX_VALUE ? "?" : Integer.toString(mnc));
		return key;
	}

	/**
	 * The device ids of the first and second SIM slot as one pair; a missing id is "".
	 */
	static StringPair create(Context context, String primary, String secondary) {
		StringPair key = new StringPair();
		// A null id is skipped, so that side keeps whatever StringPair starts with.
		if (primary != null)
			key.left = primary;
		if (secondary != null)
			key.right = secondary;
		return key;
	}

	/**
	 * The English name of the country with this ISO code, e.g. "US" gives "United States"; "" for
	 * no code.
	 */
	static String getCountryName(String isoCode) {
		if (!SignalReport.hasText(isoCode))
			return "";
		// Lower-case codes work too, since Locale stores the country in upper case.
		return new Locale("", isoCode).getDisplayCountry(Locale.ENGLISH);
	}
}
