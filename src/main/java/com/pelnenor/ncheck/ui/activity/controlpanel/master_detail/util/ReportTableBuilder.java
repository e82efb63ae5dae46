/*
 * Fills a TableLayout with one page of working-time records. populateTable hides the separate
 * header layout, clears the table and adds a red header row built from ReportField labels. It then
 * inflates one row per record in the page slice. Worked and overtime hours arrive as decimal hours
 * and are shown as HH:MM:SS by formatHours; dates are shown as year-month-day.
 */
package com.pelnenor.ncheck.ui.activity.controlpanel.master_detail.util;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TextView;

import com.pelnenor.ncheck.R;
import com.pelnenor.ncheck.dataService.bo.view.UserWorkingDetailsView;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class ReportTableBuilder {

    /**
     * Date columns show only the calendar day in the device's default time zone; the time part is
     * dropped.
     */
    private final static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

    private final Context context;
    private final List<UserWorkingDetailsView> workingDetails;

    public ReportTableBuilder(Context context, List<UserWorkingDetailsView> workingDetails) {
        this.context = context;
        this.workingDetails = workingDetails;
    }

    /**
     * Converts decimal hours to milliseconds, rounding to the nearest millisecond, then splits
     * them. For example, 7.75 gives 27,900,000 ms: 7 hours, 465 - 420 = 45 minutes and 0 seconds,
     * shown as 07:45:00. Hours are not wrapped, so 25.5 shows as 25:30:00.
     */
    private String formatHours(double hours) {

        long millisecondsFromHours = Math.round(hours * 60 * 60 * 1000);

        String dateDisplay = String.format("%02d:%02d:%02d",

                TimeUnit.MILLISECONDS.toHours(millisecondsFromHours),

                TimeUnit.MILLISECONDS.toMinutes(millisecondsFromHours) -
                        TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisecondsFromHours)),

                TimeUnit.MILLISECONDS.toSeconds(millisecondsFromHours) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisecondsFromHours)));

        return dateDisplay;
    }

    public void populateTable (TableLayout header, TableLayout userTable, int pageIndex, int pageSize) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View row;

        // The header row is built inside userTable instead, so the header layout that is passed in
        // is only hidden.
        header.setVisibility(View.GONE);
        row = inflater.inflate(R.layout.report_table_row, null);
        // Clears the previous page, so calling again for another page replaces the rows rather
        // than appending to them.
        userTable.removeAllViews();

        // Only columns 4 to 8 of the row layout are filled and made visible. The header and the
        // data rows use the same layout, so their columns line up.
        TextView textColumn4 = (TextView)row.findViewById(R.id.textCol4);
        textColumn4.setText(context.getString(ReportField.NAME.getLabelResId()));
        textColumn4.setTextColor(Color.RED);
        textColumn4.setVisibility(View.VISIBLE);

        TextView textColumn5 = (TextView)row.findViewById(R.id.textCol5);
        textColumn5.setText(context.getString(ReportField.START_DATE.getLabelResId()));
        textColumn5.setTextColor(Color.RED);
        textColumn5.setVisibility(View.VISIBLE);

        TextView textColumn6 = (TextView)row.findViewById(R.id.textCol6);
        textColumn6.setText(context.getString(ReportField.END_DATE.getLabelResId()));
        textColumn6.setTextColor(Color.RED);
        textColumn6.setVisibility(View.VISIBLE);

        TextView textColumn7 = (TextView)row.findViewById(R.id.textCol7);
        textColumn7.setText(context.getString(ReportField.WORKED_HOURS.getLabelResId()));
        textColumn7.setTextColor(Color.RED);
        textColumn7.setVisibility(View.VISIBLE);

        TextView textColumn8 = (TextView)row.findViewById(R.id.textCol8);
        textColumn8.setText(context.getString(ReportField.OT_HOURS.getLabelResId()));
        textColumn8.setTextColor(Color.RED);
        textColumn8.setVisibility(View.VISIBLE);

        row.setBackgroundResource(R.drawable.thick_border);

        userTable.addView(row);

        // For pageIndex 2 and pageSize 10, the rows are indexes 20 to 29, cut off at the end of
        // the list: with 25 records only 20 to 24 appear. A page past the end leaves just the
        // header row.
        for (int i = pageIndex * pageSize; i < (pageIndex + 1) * pageSize && i < workingDetails.size(); i++) {

            UserWorkingDetailsView userWorkingDetails = workingDetails.get(i);

            row = inflater.inflate(R.layout.report_table_row, null);

            TextView textView = (TextView)row.findViewById(R.id.textCol4);
            textView.setText(userWorkingDetails.getName());
            textView.setVisibility(View.VISIBLE);

            textView = (TextView)row.findViewById(R.id.textCol5);
            textView.setText(DATE_FORMAT.format(userWorkingDetails.getStartDate()));
            textView.setVisibility(View.VISIBLE);

            textView = (TextView)row.findViewById(R.id.textCol6);
            textView.setText(DATE_FORMAT.format(userWorkingDetails.getEndDate()));
            textView.setVisibility(View.VISIBLE);

            textView = (TextView)row.findViewById(R.id.textCol7);
            // Both hour columns go through formatHours, so overtime uses the same HH:MM:SS form.
            textView.setText(formatHours(userWorkingDetails.getWorkingHoursDecimal()));
            textView.setVisibility(View.VISIBLE);

            textView = (TextView)row.findViewById(R.id.textCol8);
            textView.setText(formatHours(userWorkingDetails.getWorkingHoursOverTimeDecimal()));
            textView.setVisibility(View.VISIBLE);

            userTable.addView(row);

        }
    }
}
