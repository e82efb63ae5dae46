/*
 * Shows a month calendar in a dialog for the hosting EventMasterActivity, whose shared Calendar
 * holds the selected year, month and day. The year and month spinners and the previous/next
 * buttons change that Calendar and call refreshDayData. refreshDayData loads per-day attendance
 * statuses in the background and then rebuilds the grid adapter. Picking a day writes it back into
 * the same Calendar, asks the activity to reload its event logs and closes the dialog. onAttach
 * must run before onCreateView, because every step reads eventActivity.
 */
package com.pelnenor.ncheck.ui.activity.controlpanel.master_detail.settings;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Spinner;

import com.pelnenor.ncheck.R;
import com.pelnenor.ncheck.dataService.util.DateUtils;
import com.pelnenor.ncheck.logging.DayStamp;
import com.pelnenor.ncheck.ui.activity.controlpanel.master_detail.EventMasterActivity;
import com.pelnenor.ncheck.ui.activity.controlpanel.master_detail.util.AttendanceRepository;
import com.pelnenor.ncheck.ui.activity.controlpanel.master_detail.util.CalendarAdapter;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class CalendarDialogFragment extends DialogFragment implements View.OnClickListener, CalendarAdapter.OnDateClickListener {
	private EventMasterActivity eventActivity;

	/**
	 * The last loaded statuses, keyed by day. It is null until the first load returns a map, and
	 * it keeps its old value when a load returns null.
	 */
	private Map<DayStamp, AttendanceRepository.DayStatus> dayData;

	private GridView calendarGrid;

	private ImageButton prevMonthButton;
	private ImageButton nextMonthButton;

	private Spinner yearSpinner;
	private Spinner monthSpinner;

	private ProgressBar progressBar;

	/**
	 * Returns null while no data has loaded, which leaves the grid without an adapter. The month
	 * is passed 1-based: Calendar.MONTH gives 2 for March, so the adapter receives 3.
	 */
	private CalendarAdapter createCalendarAdapter(final CalendarAdapter.OnDateClickListener dateClickListener) {
		if (dayData == null) {
			return null;
		}

		return new CalendarAdapter(
				getActivity(),
				R.id.calendar_day_gridcell,
				eventActivity.getCalendar().get(Calendar.MONTH) + 1, eventActivity.getCalendar().get(Calendar.YEAR),  // +1, because in Calendar.java January is 0...
				dateClickListener,
				dayData
		);
	}

	private void selectCurrentDate() {
		int month = eventActivity.getCalendar().get(Calendar.MONTH);
		int year = eventActivity.getCalendar().get(Calendar.YEAR);

		// indexOf boxes the year and searches DateUtils.YEARS, returning -1 when the year is not
		// listed. The month needs no conversion, because the month spinner's listener uses its
		// positions directly as Calendar.MONTH values.
		yearSpinner.setSelection(Arrays.asList(DateUtils.YEARS).indexOf(year));
		monthSpinner.setSelection(month);
	}

	private void refreshDayData() {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();

				// Disable the controls
				prevMonthButton.setEnabled(false);
				nextMonthButton.setEnabled(false);
				yearSpinner.setEnabled(false);
				monthSpinner.setEnabled(false);

				progressBar.setVisibility(View.VISIBLE);
			}

			protected Void doInBackground(Void... params) {
				Map<DayStamp, AttendanceRepository.DayStatus> newDayData = new HashMap<>();

				// A negative selectedUserId loads statuses with user id -1 and copies them into
				// the new map. A null or empty result leaves that map empty, and the old data is
				// then replaced by an empty map. A non-negative id uses the loader's map directly,
				// and a null result keeps the previous dayData.
				if (eventActivity.selectedUserId < 0L) {
					Map<DayStamp, AttendanceRepository.DayStatus> accessStatus = AttendanceRepository.loadDayStatuses(-1L, eventActivity.selectedTaskId, eventActivity.getCalendar().getTime(), false);

					if ((accessStatus != null) && !accessStatus.isEmpty()) {
						for (Map.Entry<DayStamp, AttendanceRepository.DayStatus> entry : accessStatus.entrySet()) {
							if (!newDayData.containsKey(entry.getKey())) {
								newDayData.put(entry.getKey(), entry.getValue());
							}
						}
					}
				} else {
					newDayData = AttendanceRepository.loadDayStatuses(eventActivity.selectedUserId, eventActivity.selectedTaskId, eventActivity.getCalendar().getTime(), false);
				}

				if (newDayData != null) {
					// dayData is written here on the background thread and read in onPostExecute
					// when the adapter is rebuilt.
					dayData = newDayData;
				}

				return null;
			}

			protected void onPostExecute(Void param) {
				super.onPostExecute(param);

				// The adapter is rebuilt after each load with this fragment as the date listener,
				// so onDateSelected receives clicks from the new grid.
				calendarGrid.setAdapter(createCalendarAdapter(CalendarDialogFragment.this));

				progressBar.setVisibility(View.GONE);

				// Enable the controls
				prevMonthButton.setEnabled(true);
				nextMonthButton.setEnabled(true);
				yearSpinner.setEnabled(true);
				monthSpinner.setEnabled(true);
			}
		}.execute();
	}

	@Override
	public void onDateSelected(Date date) {
		// Only the day of the month is copied from the clicked date; the year and month stay as
		// chosen in the dialog.
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		eventActivity.getCalendar().set(Calendar.DAY_OF_MONTH, c.get(Calendar.DAY_OF_MONTH));

		eventActivity.loadEventLogs();

		CalendarDialogFragment.this.dismiss();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		eventActivity = (EventMasterActivity) activity;
	}

	@Override
	public void onClick(View v) {
		// Calendar.add also moves the year: adding -1 to January gives December of the previous
		// year.
		if (v == prevMonthButton) {
			eventActivity.getCalendar().add(Calendar.MONTH, -1);
			// The Java Calendar class handles changing the year automatically
		}

		if (v == nextMonthButton) {
			eventActivity.getCalendar().add(Calendar.MONTH, 1);
			// The Java Calendar class handles changing the year automatically
		}

		// The spinners are synced to the new month before the day is reset and the data reloaded.
		selectCurrentDate();

		// Resets the day to the first of the shown month before loading; onDateSelected later
		// replaces it with the clicked day.
		eventActivity.getCalendar().set(Calendar.DAY_OF_MONTH, 1);

		refreshDayData();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.dialog_calendar, container);

		calendarGrid = (GridView) v.findViewById(R.id.calendar);
		prevMonthButton = (ImageButton) v.findViewById(R.id.prevMonth);
		nextMonthButton = (ImageButton) v.findViewById(R.id.nextMonth);

		yearSpinner = (Spinner) v.findViewById(R.id.spinner_year_selector);
		progressBar = (ProgressBar) v.findViewById(R.id.progressBar);

		// Spinner positions map one-to-one to DateUtils.YEARS, so the listener indexes the array
		// with pos directly.
		ArrayAdapter<Integer> yearAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, DateUtils.YEARS);
		yearSpinner.setAdapter(yearAdapter);

		yearSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				// Save the selected year in the main Activity
				eventActivity.getCalendar().set(Calendar.YEAR, DateUtils.YEARS[pos]);
				refreshDayData();
			}

			public void onNothingSelected(AdapterView<?> parent) {
				// Do nothing.
			}
		});

		monthSpinner = (Spinner) v.findViewById(R.id.spinner_month_selector);
		ArrayAdapter<String> monthAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, DateUtils.MONTH_NAMES);
		monthSpinner.setAdapter(monthAdapter);
		monthSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				// Save the selected month in the main Activity
				eventActivity.getCalendar().set(Calendar.MONTH, pos);
				refreshDayData();
			}

			public void onNothingSelected(AdapterView<?> parent) {
				// Do nothing.
			}
		});

		nextMonthButton.setOnClickListener(this);
		prevMonthButton.setOnClickListener(this);

		// Syncs both spinners to the activity's Calendar before the first explicit load.
		selectCurrentDate();

		getDialog().setTitle("Select Date");

		refreshDayData();

		return v;
	}
}
