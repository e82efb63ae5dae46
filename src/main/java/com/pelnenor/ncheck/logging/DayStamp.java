/*
 * Reduces a Date to its calendar day in the default time zone, so stamps from the same day compare
 * and hash as equal.
 */
package com.pelnenor.ncheck.logging;

import java.util.Calendar;
import java.util.Date;

public class DayStamp {
    private final int year;
    private final int month;
    private final int day;

    public DayStamp(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        day = cal.get(Calendar.DAY_OF_MONTH);
        month = cal.get(Calendar.MONTH);
        year = cal.get(Calendar.YEAR);
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof DayStamp))
            return false;

        DayStamp ds = (DayStamp) o;
        return ds.year == year && ds.month == month && ds.day == day;
    }

    @Override
    public int hashCode() {
        // Month is Calendar's zero-based value. The int arithmetic wraps for years above 21, but
        // equal stamps still get equal hashes.
        return ((year * 10000 + month) * 100 + day) * 100;
    }
}
