/*
 * Formats elapsed seconds as a clock string and metres as kilometres.
 */
package com.melnelio.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Formatter {

	public static String getFormattedTime(long sec) {
		TimeZone tz = TimeZone.getTimeZone("UTC");
		SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss", Locale.US);
		df.setTimeZone(tz);
		String ret = df.format(new Date(sec * 1000));
		// Below ten hours the leading zero is dropped: 3725 gives 01:02:05, then 1:02:05.
		if (sec / 3600 < 10) {
			ret = ret.substring(1);
		}
		return ret;
	}

	public static String formatDistanceMeters(long meter) {
		float km = (float) meter / 1000;
		return String.format("%.01f", km) + " км";
	}

}
