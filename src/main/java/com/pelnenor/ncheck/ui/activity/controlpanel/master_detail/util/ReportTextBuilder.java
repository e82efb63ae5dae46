/*
 * Builds a plain comma-separated text report. The first line gives the date range, the second
 * gives the heading of each chosen field, and each later line holds one user's values in that same
 * field order. Hour values are turned from decimal hours into HH:MM:SS by formatHours.
 */
package com.pelnenor.ncheck.ui.activity.controlpanel.master_detail.util;

import android.content.Context;

import com.pelnenor.ncheck.dataService.bo.view.UserWorkingDetailsView;
import com.pelnenor.ncheck.dataService.util.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class ReportTextBuilder {

	/**
	 * Used only for the date-range line; the per-user start and end dates use
	 * DateUtils.DATE_FORMAT.
	 */
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd/MM/yyyy");

	private static String formatHours(double h) {
		// Rounded to the nearest millisecond, so 11.8333... h gives 11:50:00.
		long hours_ms = Math.round(h * 60.0 * 60.0 * 1000.0);
		// Minutes and seconds are remainders: 1.5 h gives 5,400,000 ms, so 1 hour, 90 - 60 = 30
		// minutes and 5400 - 5400 = 0 seconds, which is 01:30:00.
		String hms = String.format("%02d:%02d:%02d", 
				TimeUnit.MILLISECONDS.toHours(hours_ms),
				TimeUnit.MILLISECONDS.toMinutes(hours_ms) - 
				TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(hours_ms)), 
				TimeUnit.MILLISECONDS.toSeconds(hours_ms) - 
				TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(hours_ms)));
		return hms;
	}

	public static String buildReport(Context context, List<UserWorkingDetailsView> userDetails,
			List<ReportField> fields, Date startDate, Date endDate) {
		StringBuilder builder = new StringBuilder();
		// The report text starts with a single space before the start date.
		builder.append(" ");
		builder.append(DATE_FORMAT.format(startDate))
		.append(" - ")
		.append(DATE_FORMAT.format(endDate))
		.append("\n");

		// Puts a comma before every item but the first, so no line ends or starts with a comma.
		boolean firstItem = true;

		for (ReportField field : fields) {
			if (!firstItem) {
				builder.append(",");
			}
			builder.append(context.getString(field.getLabelResId()));
			firstItem = false;
		}
		builder.append("\n");

		for (UserWorkingDetailsView userWorkingDetailsView : userDetails) {
			firstItem = true;
			for (ReportField field : fields) {
				if (!firstItem) {
					builder.append(",");
				}

				// Fields with no case here, such as DATE or EMAIL, add nothing, which leaves an
				// empty cell between commas.
				switch (field) {
				case LOGIN:
					builder.append(userWorkingDetailsView.getLoginName());
					break;
				case NAME:
					builder.append(userWorkingDetailsView.getName());
					break;
				case LAST_NAME:
					builder.append(userWorkingDetailsView.getLastName());
					break;
				case START_DATE:
					builder.append(DateUtils.DATE_FORMAT.format(userWorkingDetailsView.getStartDate()));
					break;
				case END_DATE:
					builder.append(DateUtils.DATE_FORMAT.format(userWorkingDetailsView.getEndDate()));
					break;
				case OT_HOURS:
					builder.append(formatHours((userWorkingDetailsView.getWorkingHoursOverTimeDecimal())));
					break;
				case WORKED_HOURS:
					builder.append(formatHours((userWorkingDetailsView.getWorkingHoursDecimal())));
					break;
				}
				firstItem = false;
			}
			builder.append("\n");
		}

		return builder.toString();
	}
}
