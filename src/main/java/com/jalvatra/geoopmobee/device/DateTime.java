/*
 * Formats timestamps for display, either as a 12-hour clock time or as "Today" plus that time when
 * the instant falls in the current day, and otherwise as day, month and 24-hour time.
 */
package com.jalvatra.geoopmobee.device;

import android.text.format.DateFormat;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DateTime {

	public static final String FULL_DATE = "dd MMM kk:mm";

	public static final String HOURS_MINUTES = "hh:mm a";

	public static String formatDateFromMilliseconds(long ms) {
		Calendar fromCal = Calendar.getInstance();
		fromCal.setTimeInMillis(ms);
		SimpleDateFormat timf = new SimpleDateFormat(HOURS_MINUTES);
		return timf.format(fromCal.getTime());
	}

	public static String getTodayorDate(long time) {
		return getTodayorDate(time, Calendar.getInstance());
	}

	/**
	 * time is in seconds, unlike the milliseconds taken by formatDateFromMilliseconds; 0 means
	 * unset and yields an empty string. The passed calendar is overwritten with the formatted
	 * time.
	 */
	public static String getTodayorDate(long time, Calendar nowCal) {
		if (time == 0 || nowCal == null) {
			return "";
		}
		// Subtracts the current hours and minutes to find the day's start; at 14:25, for example,
		// that is 14*3600000 + 25*60000 ms earlier. isToday then covers the following 86400000 ms.
		long todayStart = nowCal.getTimeInMillis()
				- (nowCal.get(Calendar.HOUR_OF_DAY) * 3600 * 1000)
				- (nowCal.get(Calendar.MINUTE) * 60 * 1000);
		time *= 1000;
		boolean isToday = todayStart < time
				&& time < todayStart + 86400000L;
		nowCal.setTimeInMillis(time);
		SimpleDateFormat timf = new SimpleDateFormat(HOURS_MINUTES);
		if (isToday) {
			return new StringBuilder().append("Today ").append(
					timf.format(nowCal.getTime())).toString();
		} else {
			return (String) DateFormat.format(FULL_DATE, nowCal);
		}
	}
}
