package com.midavex.rainbow2.model;

import java.util.Calendar;
import java.util.Locale;

public class DateUtils {

	public static int getYear() {
		return Calendar.getInstance().get(Calendar.YEAR);
	}

	/**
	 * 0 for January, as DatePicker expects.
	 */
	public static int getMonth() {
		return Calendar.getInstance().get(Calendar.MONTH);
	}

	public static int getDay() {
		return Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
	}

	/**
	 * Seconds since the epoch.
	 */
	public static long getUnixTimestamp() {
		return System.currentTimeMillis() / 1000;
	}

	/**
	 * Upper-case hex without leading zeros, e.g. 1400000000 gives "53724E00".
	 */
	public static String algorismToHEXString(long algorism) {
		return Long.toHexString(algorism).toUpperCase(Locale.US);
	}

	/**
	 * Reads hex in either case; throws NumberFormatException on other text.
	 */
	public static long hexString2Long(String hex) {
		return Long.parseLong(hex.trim(), 16);
	}
}
