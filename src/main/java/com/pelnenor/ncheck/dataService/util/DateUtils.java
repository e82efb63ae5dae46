package com.pelnenor.ncheck.dataService.util;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Date helpers shared by the business objects, the DAOs and the UI. Database text is
 * "yyyy-MM-dd HH:mm:ss.SSS", wire text is ISO "yyyy-MM-dd'T'HH:mm:ss.SSS", durations are xs:duration.
 */
public final class DateUtils {

	public static final Date EPOCH = new Date(0);
	public static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
	public static final DateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm:ss");
	public static final DateFormat DATE_TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	public static final String[] MONTH_NAMES = Arrays.copyOf(new DateFormatSymbols().getMonths(), 12);
	public static final Integer[] YEARS = new Integer[41];
	static {
		for (int i = 0; i < YEARS.length; i++)
			YEARS[i] = 2000 + i;
	}

	private static final String[] PATTERNS = { "yyyy-MM-dd'T'HH:mm:ss.SSS", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss.SSS",
			"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm", "yyyy-MM-dd HH:mm", "yyyy-MM-dd" };
	private static final Pattern DURATION = Pattern
			.compile("(-)?P(?:(\\d+)D)?(?:T(?:(\\d+)H)?(?:(\\d+)M)?(?:(\\d+(?:\\.\\d+)?)S)?)?");

	private DateUtils() {
	}

	public static String formatIso(Date date) {
		return date == null ? null : new SimpleDateFormat(PATTERNS[0], Locale.US).format(date);
	}

	public static String formatDateTimeMillis(Date date) {
		return date == null ? null : new SimpleDateFormat(PATTERNS[2], Locale.US).format(date);
	}

	/** Parses ISO or database text, with or without milliseconds; a zone suffix is dropped. Null if unreadable. */
	public static Date parseIsoDateTime(String text) {
		if (text == null)
			return null;
		String s = text.trim().replaceAll("(Z|[+-]\\d\\d:?\\d\\d)$", "");
		int dot = s.indexOf('.');
		if (dot > 0 && s.length() > dot + 4)
			s = s.substring(0, dot + 4);
		for (String p : PATTERNS) {
			SimpleDateFormat f = new SimpleDateFormat(p);
			f.setLenient(false);
			try {
				if (s.length() == p.replace("'", "").length())
					return f.parse(s);
			} catch (ParseException e) {
				// next pattern
			}
		}
		return null;
	}

	public static Date parseIso(String text) {
		return parseIsoDateTime(text);
	}

	public static Date parseDate(String text) {
		return parseIsoDateTime(text);
	}

	private static Date add(Date date, int field, long amount) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		c.add(field, (int) amount);
		return c.getTime();
	}

	public static Date addDays(Date date, int days) {
		return add(date, Calendar.DAY_OF_MONTH, days);
	}

	public static Date addMonths(Date date, int months) {
		return add(date, Calendar.MONTH, months);
	}

	public static Date addSeconds(Date date, long seconds) {
		return new Date(date.getTime() + seconds * 1000L);
	}

	public static Date startOfDay(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTime();
	}

	/** Midnight of the date's day plus the given seconds. */
	public static Date addSecondsFromMidnight(Date date, long seconds) {
		return addSeconds(startOfDay(date), seconds);
	}

	public static long secondsSinceMidnight(Date date) {
		return (date.getTime() - startOfDay(date).getTime()) / 1000L;
	}

	public static boolean isSameDay(Date a, Date b) {
		return startOfDay(a).equals(startOfDay(b));
	}

	/** The latest date not after the given one whose day of month is the given day (start of that day). */
	public static Date previousDayOfMonth(int day, Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(startOfDay(date));
		if (c.get(Calendar.DAY_OF_MONTH) < day)
			c.add(Calendar.MONTH, -1);
		c.set(Calendar.DAY_OF_MONTH, Math.min(day, c.getActualMaximum(Calendar.DAY_OF_MONTH)));
		return c.getTime();
	}

	/** [start of from's day + offset, end of to's day + offset]; the offset is the day start in seconds. */
	public static Date[] dayRange(Date from, Date to, long dayStartSeconds) {
		return new Date[] { addSecondsFromMidnight(from, dayStartSeconds),
				new Date(addSecondsFromMidnight(addDays(to, 1), dayStartSeconds).getTime() - 1) };
	}

	/** Today's window of a shift that starts startSec after midnight and lasts spanSec. */
	public static Date[] shiftedRange(Date from, Date to, int startSec, int spanSec) {
		Date start = addSecondsFromMidnight(from, startSec);
		return new Date[] { start, addSeconds(addSecondsFromMidnight(to, startSec), spanSec) };
	}

	public static String toIsoDuration(long millis) {
		long s = Math.abs(millis) / 1000L;
		StringBuilder b = new StringBuilder(millis < 0 ? "-PT" : "PT");
		if (s >= 3600)
			b.append(s / 3600).append('H');
		if (s % 3600 >= 60)
			b.append(s % 3600 / 60).append('M');
		if (s % 60 > 0 || s == 0)
			b.append(s % 60).append('S');
		return b.toString();
	}

	/** Milliseconds of an xs:duration text (days, hours, minutes, seconds); 0 if null or unreadable. */
	public static long parseDurationMillis(String text) {
		if (text == null)
			return 0;
		Matcher m = DURATION.matcher(text.trim());
		if (!m.matches())
			return 0;
		double s = (m.group(2) == null ? 0 : Long.parseLong(m.group(2)) * 86400) + (m.group(3) == null ? 0 : Long.parseLong(m.group(3)) * 3600)
				+ (m.group(4) == null ? 0 : Long.parseLong(m.group(4)) * 60) + (m.group(5) == null ? 0 : Double.parseDouble(m.group(5)));
		return (m.group(1) == null ? 1 : -1) * Math.round(s * 1000);
	}

	/** Time of day the given seconds after midnight, as "HH:mm:ss". */
	public static String timeOfDayAfter(int seconds) {
		int[] f = timeOfDayFields(seconds);
		return String.format("%02d:%02d:%02d", f[0], f[1], f[2]);
	}

	/** {hour 0-23, minute, second} of the given seconds after midnight. */
	public static int[] timeOfDayFields(int seconds) {
		int s = ((seconds % 86400) + 86400) % 86400;
		return new int[] { s / 3600, s % 3600 / 60, s % 60 };
	}
}
