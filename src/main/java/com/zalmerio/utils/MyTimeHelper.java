/*
 * Normalises time strings to one pattern, then parses them to compute differences and short
 * display text. parse sends every input through formatTimeStr first.
 */
package com.zalmerio.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MyTimeHelper {

	private static final String FORMAT = "yyyy-MM-dd HH:mm:ss";

	public static String getCurTime() {
		return new SimpleDateFormat(FORMAT, Locale.US).format(new Date());
	}

	/**
	 * Normalises a server or local time ("2015/3/5 8:01:02", "2015-03-05T08:01:02.37", "/Date(ms)/")
	 * to "yyyy-MM-dd HH:mm:ss", or "yyyy-MM-dd" for a date alone. Text that is no time is returned as is.
	 */
	public static String formatTimeStr(String time) {
		if (time == null) return "";
		// The number is read as milliseconds since the epoch and formatted in the device's default
		// time zone.
		Matcher ms = Pattern.compile("/Date\\((\\d+)").matcher(time);
		if (ms.find()) return new SimpleDateFormat(FORMAT, Locale.US).format(new Date(Long.parseLong(ms.group(1))));
		Matcher m = Pattern.compile("\\d+").matcher(time);
		int[] v = new int[6];
		int n = 0;
		// Takes at most six digit runs: "2015-03-05T08:01:02.37" gives 2015, 3, 5, 8, 1, 2, and
		// the fraction is ignored.
		while (n < 6 && m.find()) {
			try {
				v[n++] = Integer.parseInt(m.group());
			} catch (NumberFormatException e) {
				// A digit run too long for an int stops the parse, and the text is returned
				// unchanged.
				return time;
			}
		}
		// A first number under 1000 is not taken as a year, so "3/5/2015" is returned unchanged.
		if (n < 3 || v[0] < 1000) return time;
		String date = String.format(Locale.US, "%04d-%02d-%02d", v[0], v[1], v[2]);
		// With four or five numbers the missing fields stay 0, so "2015/3/5 8" becomes "2015-03-05
		// 08:00:00".
		return n == 3 ? date : date + String.format(Locale.US, " %02d:%02d:%02d", v[3], v[4], v[5]);
	}

	/** Seconds from b to a (a - b); 0 when either cannot be read. */
	public static long DateTimeCompare(String a, String b) {
		Date da = parse(a), db = parse(b);
		if (da == null || db == null) return 0;
		// Integer division truncates toward zero, so 1.9 seconds counts as 1.
		return (da.getTime() - db.getTime()) / 1000;
	}

	/** Display form: "HH:mm" today, "昨天 HH:mm" yesterday, "MM-dd HH:mm" this year, else "yyyy-MM-dd". */
	public static String parseTimeStr(String time) {
		Date d = parse(time);
		if (d == null) return time == null ? "" : time;
		Calendar c = Calendar.getInstance(), now = Calendar.getInstance();
		c.setTime(d);
		String hm = new SimpleDateFormat("HH:mm", Locale.US).format(d);
		// The year is checked first, so a date from late last year is shown in full rather than
		// through a negative day count.
		if (c.get(Calendar.YEAR) != now.get(Calendar.YEAR))
			return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(d);
		int days = now.get(Calendar.DAY_OF_YEAR) - c.get(Calendar.DAY_OF_YEAR);
		if (days == 0) return hm;
		if (days == 1) return "昨天 " + hm;
		// Dates two or more days back, and future dates in this year, show month and day.
		return new SimpleDateFormat("MM-dd", Locale.US).format(d) + " " + hm;
	}

	private static Date parse(String time) {
		try {
			String s = formatTimeStr(time);
			// A normalised date alone has 10 characters, so the length picks the pattern. Text
			// that formatTimeStr returned unchanged and that fits neither pattern makes this
			// return null.
			return new SimpleDateFormat(s.length() > 10 ? FORMAT : "yyyy-MM-dd", Locale.US).parse(s);
		} catch (Exception e) {
			return null;
		}
	}
}
