/*
 * Converts a duration string to total seconds. Separate regex searches pick out the numbers marked
 * S, M, H and D, and any unit that is missing counts as 0.
 */
package com.pelnenor.ncheck.dataService.bo.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

class TimeSpanConvert {

	//2147483647 is max value supported for int
	public static long timeInSec(String timeSpan) {

		Pattern intOnly = Pattern.compile("([0-9]+)");

		// Fractions are allowed in the match, but intOnly then keeps only the first digit run, so
		// "12.75S" gives 12 seconds.
		Pattern secondPattern = Pattern.compile("([0-9]+(\\.[0-9]+)?S)");
		int seconds = 0;
		Matcher matcher1 = secondPattern.matcher(timeSpan);
		if (matcher1.find()) {
			Matcher matcher2 = intOnly.matcher(matcher1.group());
			if (matcher2.find()) {
				// Integer.parseInt throws NumberFormatException if the digit run is longer than
				// int allows.
				seconds = Integer.parseInt(matcher2.group());
			}
		}

		Pattern minutePattern = Pattern.compile("([0-9]+M)");
		int minutes = 0;
		Matcher minMatcher1 = minutePattern.matcher(timeSpan);
		if (minMatcher1.find()) {
			Matcher minMatcher2 = intOnly.matcher(minMatcher1.group());
			if (minMatcher2.find()) {
				minutes = Integer.parseInt(minMatcher2.group());
			}
		}

		Pattern hourPattern = Pattern.compile("([0-9]+H)");
		int houre = 0;
		Matcher houreMatcher1 = hourPattern.matcher(timeSpan);
		if (houreMatcher1.find()) {
			Matcher houreMatcher2 = intOnly.matcher(houreMatcher1.group());
			if (houreMatcher2.find()) {
				houre = Integer.parseInt(houreMatcher2.group());
			}
		}
		Pattern dayPattern = Pattern.compile("([0-9]+D)");
		int day = 0;
		Matcher dayMatcher1 = dayPattern.matcher(timeSpan);
		if (dayMatcher1.find()) {
			Matcher dayMatcher2 = intOnly.matcher(dayMatcher1.group());
			if (dayMatcher2.find()) {
				day = Integer.parseInt(dayMatcher2.group());
			}

		}
		// For example, "P1DT2H30M15S" gives day 1, hours 2, minutes 30 and seconds 15, so ((2 +
		// 24) * 60 + 30) * 60 + 15 = 95415.
		return ((houre + 24 * day) * 60 + minutes) * 60 + seconds;
	}

}
