/*
 * Lays out a month calendar as a 49-cell grid: positions 0 to 6 are weekday headings and positions
 * 7 to 48 are six weeks of days. The private constructor works out the grid's first Sunday, and
 * calendarAt counts each cell's date from it. getView inflates or reuses a cell, stores its Button
 * in currentButton, then calls bindDayCell to colour it and attach its Date. Days in the shown
 * month can be clicked, and a click passes the cell's Date to the OnDateClickListener. Days
 * outside the month are disabled.
 */
package com.pelnenor.ncheck.ui.activity.controlpanel.master_detail.util;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import com.pelnenor.ncheck.R;
import com.pelnenor.ncheck.logging.DayStamp;
import com.pelnenor.ncheck.ui.activity.controlpanel.master_detail.util.AttendanceRepository.DayStatus;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;

public class CalendarAdapter extends BaseAdapter implements OnClickListener {

	private final Context context;

	/**
	 * Date of the cell at position 7, always a Sunday strictly before the 1st of the month; every
	 * day cell's date is counted forward from it.
	 */
	private final Date gridStartDate;
	/**
	 * Month as passed in, 1-based, so it is compared with Calendar.MONTH after subtracting one.
	 */
	private final int month;
	/**
	 * getView sets this just before calling bindDayCell, so during binding it is the same Button
	 * as that method's parameter.
	 */
	private Button currentButton;
	/**
	 * May be null; in-month days then keep the plain gray background.
	 */
	private Map<DayStamp, DayStatus> dayStatuses;

	private final OnDateClickListener listener;

	/**
	 * Indexed by header positions 0 to 6, Sunday first to match the grid's starting day.
	 */
	private final int[] weekdayLabels = new int[] { R.string.sun, R.string.mon,
			R.string.tue, R.string.wed, R.string.thu, R.string.fri, R.string.sat };

	public CalendarAdapter(Context context, int weeksToDisplay,
			int month, int year, OnDateClickListener listener,
			Map<DayStamp, DayStatus> dayStatuses) {
		this(context, weeksToDisplay, month, year, listener);
		this.dayStatuses = dayStatuses;
	}

	private CalendarAdapter(Context context, int weeksToDisplay, int month,
			int year, OnDateClickListener listener) {
		this.context = context;
		this.listener = listener;
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.MONTH, month - 1); // January is 0
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		calendar.setFirstDayOfWeek(Calendar.SUNDAY);
		this.month = month;
		// The do-while always steps back at least one day, so a month whose 1st is a Sunday starts
		// a full week earlier: position 7 is the previous Sunday and the 1st lands at position 14.
		do {
			calendar.add(Calendar.DAY_OF_MONTH, -1);
		} while (calendar.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY);

		this.gridStartDate = calendar.getTime();
	}

	/**
	 * Header positions get a disabled black cell with the weekday name. Other positions show the
	 * day of month, with the cell's Date stored in its tag for onClick.
	 */
	private void bindDayCell(Button button, int position) {
		String label;
		if (position >= 0 && position < 7) {
			label = context.getString(weekdayLabels[position]);
			currentButton.setTextColor(Color.WHITE);

			button.setBackgroundColor(Color.BLACK);
			// Below API 23 only the setTextAppearance form that takes a Context exists, so the
			// call is chosen by SDK level.
			if (Build.VERSION.SDK_INT < 23) {
				button.setTextAppearance(context, android.R.style.TextAppearance_Large);
			}
			else {
				button.setTextAppearance(android.R.style.TextAppearance_Large);
			}
			currentButton.setEnabled(false);
		} else {
			Calendar calendar = calendarAt(position);
			label = String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));

			if (calendar.get(Calendar.MONTH) == (this.month - 1)) {
				currentButton.setTextColor(Color.BLACK);
				button.setEnabled(true);
				button.setClickable(true);
				button.setBackgroundColor(Color.GRAY);
				if(dayStatuses != null){
					// A missing entry keeps gray; DayStatus.Error turns red and any other status
					// green.
					DayStatus dayStatus = dayStatuses.get(new DayStamp(calendar.getTime()));
					if(dayStatus != null){
						if(dayStatus == DayStatus.Error){
							button.setBackgroundColor(Color.RED);
						}else{
							button.setBackgroundColor(Color.GREEN);
						}
					}
				}
			} else {
				currentButton.setTextColor(Color.GRAY);
				button.setEnabled(false);
				button.setClickable(false);
				button.setBackgroundColor(Color.LTGRAY);
			}
			currentButton.setTag(calendar.getTime());

		}
		currentButton.setText(label);
	}

	/**
	 * Maps a grid position to its date by adding position minus 7 days to gridStartDate, e.g.
	 * position 7 gives gridStartDate and position 48 gives 41 days later.
	 */
	private Calendar calendarAt(int position) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(gridStartDate);
		// skip the weekday header row
		calendar.add(Calendar.DAY_OF_MONTH, position - 7);
		return calendar;
	}

	/**
	 * Produces the same text the grid shows, which getItem returns for each position.
	 */
	public String getDayLabel(int position) {
		return position >= 0 && position < 7 ? context
				.getString(weekdayLabels[position]) : String
				.valueOf(calendarAt(position).get(Calendar.DAY_OF_MONTH));
	}

	public int getCount() {
		// (1 header + 6 rows * 7 days) == 49
		return 7 * 7;
	}

	public Object getItem(int position) {
		return getDayLabel(position);
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Recycled views are reused unchanged, so bindDayCell must set text, colours and enabled state
	 * on every call.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater layoutInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = layoutInflater.inflate(
					R.layout.calendar_day_gridcell, parent, false);
		}
		currentButton = (Button) convertView
				.findViewById(R.id.calendar_day_gridcell);
		currentButton.setOnClickListener(this);
		bindDayCell(currentButton, position);

		return convertView;
	}

	/**
	 * Passes on the Date that bindDayCell put in the clicked cell's tag.
	 */
	public void onClick(View v) {
		Date date = (Date) v.getTag();
		listener.onDateSelected(date);
	}

	public interface OnDateClickListener {

		void onDateSelected(Date date);

	}

}
