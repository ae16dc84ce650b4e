/*
 * Formats dates and durations as HTML-built Spanned text for display, with month and weekday names
 * upper-cased in the default locale and smaller type applied to them. The time of day comes from
 * formattedTime, which follows the device's 12 or 24-hour setting through the application context.
 * Each method catches exceptions from building the text and returns a fixed fallback span instead,
 * for example when a null Date reaches Calendar.setTime. The three-argument getVisitSpannedDates
 * compares a visit against a 24-hour window that starts at the given today, and uses "..." where
 * the visit runs past either edge.
 */
package com.jalvatra.geoopmobee.utils;

import android.text.Html;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.format.DateFormat;

import com.jalvatra.geoopmobee.application.GeoopApplication;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class ViewUtils {

	public static String formattedTime(Calendar cal) {
		// Reads the device's clock setting on every call through the application singleton.
		boolean b24hour = DateFormat.is24HourFormat(GeoopApplication.instance().getApplicationContext());
		// 12-hour clock shows 12 instead of 0
		String hour = "" + (cal.get(Calendar.HOUR) == 0 ? 12 : cal.get(Calendar.HOUR));
		if (b24hour) {
			// The 12-hour value computed above is replaced here. For example, 00:05 gives "00:05".
			hour = String.format("%02d", cal.get(Calendar.HOUR_OF_DAY));
			hour += ":" + String.format("%02d", cal.get(Calendar.MINUTE));
		} else {
			// 12-hour output has no space before the suffix. For example, 00:05 gives "12:05AM"
			// and 13:30 gives "1:30PM".
			boolean isPm = cal.get(Calendar.AM_PM) == 1;
			String am = isPm ? "PM" : "AM";
			hour += ":" + String.format("%02d", cal.get(Calendar.MINUTE)) + am;
		}
		return hour;
	}

	public static Spanned getJobTimeSpan(Date from, Date to) {
		Locale cloc = Locale.getDefault();

		Spanned out;
		try {
			Calendar calFrom = Calendar.getInstance(Locale.getDefault());
			calFrom.setTime(from);

			Calendar calTo = Calendar.getInstance(Locale.getDefault());
			calTo.setTime(to);

			// Produces "day MON year - day MON year", with the month names in small type.
			String ans = "" + calFrom.get(Calendar.DAY_OF_MONTH) + " <small>" + calFrom.getDisplayName(Calendar.MONTH, Calendar.SHORT, cloc).toUpperCase(cloc) + "</small> " + calFrom.get(Calendar.YEAR);
			ans += " - ";
			ans += "" + calTo.get(Calendar.DAY_OF_MONTH) + " <small>" + calTo.getDisplayName(Calendar.MONTH, Calendar.SHORT, cloc).toUpperCase(cloc) + "</small> " + calTo.get(Calendar.YEAR);
			out = Html.fromHtml(ans);
		} catch (Exception e) {
			out = new SpannedString("");
		}
		return out;
	}

	/**
	 * Shows the weekday, day and month at each end with the start and end times between them, or
	 * "No Date" on failure.
	 */
	public static Spanned getVisitSpannedDates(Date from, Date to) {
		Locale cloc = Locale.getDefault();

		Spanned out;
		try {
			Calendar calFrom = Calendar.getInstance(Locale.getDefault());
			calFrom.setTime(from);

			Calendar calTo = Calendar.getInstance(Locale.getDefault());
			calTo.setTime(to);

			String ans = "";
			ans += "<small>" + calFrom.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, cloc).toUpperCase(cloc) + "</small> ";
			ans += calFrom.get(Calendar.DAY_OF_MONTH) + " <small>" + calFrom.getDisplayName(Calendar.MONTH, Calendar.SHORT, cloc).toUpperCase(cloc) + "</small> ";
			ans += " " + formattedTime(calFrom) + " - " + formattedTime(calTo);
			ans += "  <small>" + calTo.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, cloc).toUpperCase(cloc) + "</small> ";
			ans += calTo.get(Calendar.DAY_OF_MONTH) + " <small>" + calTo.getDisplayName(Calendar.MONTH, Calendar.SHORT, cloc).toUpperCase(cloc) + "</small>";
			out = Html.fromHtml(ans);
		} catch (Exception e) {
			out = new SpannedString("No Date");
		}
		return out;
	}

	public static Spanned getVisitSpannedDuration(Date from, Date to) {

		Spanned span;
		try {

			// Dividing the difference in milliseconds gives whole hours that are not wrapped into
			// days, plus minutes modulo 60. For example, 5,400,000 ms gives "01HR 30MIN" and 30
			// hours gives "30HR 00MIN". If to is before from, the numbers are negative.
			long diff = to.getTime() - from.getTime();

			String ans = "";
			ans += String.format("%02d", (diff / (60 * 60 * 1000))) + "<small>HR</small> ";
			ans += String.format("%02d", ((diff / (60 * 1000)) % 60)) + "<small>MIN</small> ";

			span = Html.fromHtml(ans);
		} catch (Exception e) {
			span = new SpannedString("");
		}

		return span;
	}

	public static Spanned getVisitSpannedDates(Date from, Date to, Date today) {

		// This line is outside the try, so a null today throws instead of returning "Unscheduled".
		// The window is exactly 86,400,000 ms.
		Date tomorrow = new Date(today.getTime() + (1000 * 60 * 60 * 24));
		Spanned out;
		try {
			Calendar calFrom = Calendar.getInstance(Locale.getDefault());
			calFrom.setTime(from);

			Calendar calTo = Calendar.getInstance(Locale.getDefault());
			calTo.setTime(to);


			String ans = "";

			// A visit counts as ONGOING only when it starts strictly before today and ends
			// strictly after the end of the window.
			if (from.compareTo(today) < 0 && to.compareTo(tomorrow) > 0) {
				ans += "... <small>ONGOING</small> ...";
			} else {
				if (today.compareTo(from) > 0) {
					ans += "...";
				} else {
					ans += formattedTime(calFrom);
				}
				ans += " - ";
				// An end exactly at tomorrow is not before it, so it shows as "...".
				if (to.compareTo(tomorrow) < 0) {
					ans += formattedTime(calTo);
				} else {
					ans += "...";
				}
			}
			out = Html.fromHtml(ans);
		} catch (Exception e) {
			out = new SpannedString("Unscheduled");
		}
		return out;
	}

}
