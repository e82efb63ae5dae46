/*
 * Lets the user edit report settings for a customer: the month's start day, the week's start day,
 * the day's start time, and how a missing worked end time is treated. onViewCreated starts a
 * background task that fetches these four keys into the shared SettingsStore.settingLabels map,
 * with a default for each failed fetch. loadSettings then pushes them into the spinners, the time
 * button and the radio buttons. The startTime calendar links the time picker, the button label and
 * the save. Saving copies widget state into the map, and a background task sends the four entries
 * as DbSetting rows in one updateSettings call, then shows a toast.
 */
package com.pelnenor.ncheck.ui.activity.controlpanel.master_detail.settings;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TimePicker;

import com.pelnenor.ncheck.R;
import com.pelnenor.ncheck.control.MainController;
import com.pelnenor.ncheck.dataService.bo.DbSetting;
import com.pelnenor.ncheck.dataService.bo.SettingsEnum;
import com.pelnenor.ncheck.dataService.bo.common.MissingWorkedEndTimeCalculationMehtod;
import com.pelnenor.ncheck.dataService.bo.util.NCheckServiceObject;
import com.pelnenor.ncheck.dataService.bo.util.ReturnCode;
import com.pelnenor.ncheck.dataService.util.DateUtils;
import com.pelnenor.ncheck.ui.activity.alert.Severity;
import com.pelnenor.ncheck.ui.activity.alert.ToastHelper;
import com.pelnenor.ncheck.ui.activity.controlpanel.common.ControlPanelCache;
import com.pelnenor.ncheck.ui.activity.controlpanel.master_detail.util.SettingsStore;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class ReportSettingsFragment extends Fragment {

    private ProgressBar loadingProgress;

    private Spinner monthStartSpinner;
    private Spinner weekStartSpinner;
    private Button startTimeButton;

    private RadioButton rbIgnore;
    private RadioButton rbUseShiftEnd;

    /**
     * Kept so that an open picker can be dismissed before a new one is shown.
     */
    private Dialog timePickerDialog;
    /**
     * Holds the chosen start time. The picker changes only the hour, minute and second, and the
     * date part comes from the stored value or the load default.
     */
    private final Calendar startTime = Calendar.getInstance();

    /**
     * The label shows only the time, formatted with DateUtils.TIME_FORMAT, though startTime also
     * carries a date.
     */
    private void updateStartTimeText() {
        startTimeButton.setText(DateUtils.TIME_FORMAT.format(startTime.getTime()));
    }

    private void saveSettings() {
        // The item id plus 1 is stored, so the first entry saves "1" and id 14 saves "15";
        // loadSettings subtracts 1 to select it again.
        SettingsStore.settingLabels.put(SettingsEnum.STARTDAYOFMONTH, String.valueOf(monthStartSpinner.getSelectedItemId() + 1));
        // Position + 1 is stored, Calendar's day of week (Sunday = 1), as the weekly report reads it.
        SettingsStore.settingLabels.put(SettingsEnum.STARTDAYOFWEEK, String.valueOf(weekStartSpinner.getSelectedItemId() + 1));
        // The full ISO date-time is stored even though only the time of day is edited here.
        SettingsStore.settingLabels.put(SettingsEnum.STARTTIMEOFDAY, DateUtils.formatIso(startTime.getTime()));

        // Any state other than rbIgnore being checked maps to UseShiftEnd, including neither
        // button checked.
        MissingWorkedEndTimeCalculationMehtod mwetcm = rbIgnore.isChecked() ? MissingWorkedEndTimeCalculationMehtod.Ignore : MissingWorkedEndTimeCalculationMehtod.UseShiftEnd;
        SettingsStore.settingLabels.put(SettingsEnum.MISSINGWORKENDCALCULATIONMETHOD, mwetcm.name());

        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                List<DbSetting> dbSettings = new ArrayList<>();
                // Only the four report keys are sent, because the shared map also holds keys owned
                // by other settings screens.
                for (Map.Entry<SettingsEnum, String> tempSetting : SettingsStore.settingLabels.entrySet()) {
                    if (tempSetting.getKey() == SettingsEnum.STARTDAYOFMONTH
                            || tempSetting.getKey() == SettingsEnum.STARTDAYOFWEEK
                            || tempSetting.getKey() == SettingsEnum.STARTTIMEOFDAY
                            || tempSetting.getKey() == SettingsEnum.MISSINGWORKENDCALCULATIONMETHOD) {
                        DbSetting dbSetting = new DbSetting();
                        dbSetting.setCustomerId(ControlPanelCache.getCustomerId());
                        // TaskId -1 (all shifts) is the shift id the reports look the settings up with.
                        dbSetting.setTaskId(-1);
                        dbSetting.setLastUpdatedDate(new Date(System.currentTimeMillis()));
                        dbSetting.setSettingsKey(tempSetting.getKey().name());
                        dbSetting.setSettingsValue(tempSetting.getValue());
                        dbSettings.add(dbSetting);
                    }
                }
                NCheckServiceObject<?> result = MainController.getInstance().getDataService().updateSettings(dbSettings);
                // A null result or any non-Ok code gives false, which selects the error toast.
                return result != null && result.getCode() == ReturnCode.Ok;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // The toast needs the screen; one left before the save ended has none.
                if (getActivity() == null) {
                    return;
                }
                String message;
                Severity severity;
                if (result) {
                    message = getString(R.string.msg_successfully_updated);
                    severity = Severity.Information;
                } else {
                    message = getString(R.string.msg_settings_update_failed);
                    severity = Severity.Error;
                }
                ToastHelper.show(message, "", severity, getActivity());
                super.onPostExecute(result);
            }
        }.execute();
    }

    /**
     * Iterates every SettingsEnum constant and skips keys with no map value. Non-report keys hit
     * no case and are ignored.
     */
    public void loadSettings() {
        for (SettingsEnum settingKey : SettingsEnum.values()) {
            String val = SettingsStore.settingLabels.get(settingKey);
            if (val != null) {
                switch (settingKey) {
                    case STARTDAYOFMONTH:
                        try {
                            // Reverses the +1 from saveSettings, so "15" selects position 14. A
                            // non-numeric value selects the first entry instead.
                            int month = Integer.valueOf(val);
                            monthStartSpinner.setSelection(month - 1);
                        } catch (NumberFormatException ex) {
                            ex.printStackTrace();
                            monthStartSpinner.setSelection(0);
                        }
                        break;
                    case STARTDAYOFWEEK:
                        try {
                            int day = Integer.valueOf(val);
                            // Calendar's day of week, so the load default "2" selects Monday.
                            weekStartSpinner.setSelection(day - 1);
                        } catch (NumberFormatException ex) {
                            ex.printStackTrace();
                            weekStartSpinner.setSelection(0);
                        }
                        break;
                    case STARTTIMEOFDAY:
                        try {
                            // Any parse failure resets startTime to midnight today and writes that
                            // back to the map, so a later save stores the reset value instead of
                            // the unreadable one.
                            Date date = DateUtils.parseIsoDateTime(val);
                            startTime.setTime(date);
                        } catch (Exception e) {
                            e.printStackTrace();
                            startTime.setTimeInMillis(System.currentTimeMillis());
                            startTime.set(Calendar.HOUR_OF_DAY, 0);
                            startTime.set(Calendar.MINUTE, 0);
                            startTime.set(Calendar.SECOND, 0);
                            startTime.set(Calendar.MILLISECOND, 0);
                            SettingsStore.settingLabels.put(SettingsEnum.STARTTIMEOFDAY, DateUtils.formatIso(startTime.getTime()));
                        }
                        // Refreshes the label in both branches, so the button always shows what
                        // startTime now holds.
                        updateStartTimeText();
                        break;
                    case MISSINGWORKENDCALCULATIONMETHOD:
                        // val must be an exact constant name, such as the "Ignore" written by the
                        // load default.
                        MissingWorkedEndTimeCalculationMehtod method = MissingWorkedEndTimeCalculationMehtod.valueOf(val);
                        if (method == MissingWorkedEndTimeCalculationMehtod.Ignore) {
                            rbIgnore.setChecked(true);
                        } else {
                            // Any method other than Ignore checks the shift-end button.
                            rbUseShiftEnd.setChecked(true);
                        }
                        break;
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.fragment_report_settings, container, false);
        loadingProgress = (ProgressBar) mainView.findViewById(R.id.progress_loading);
        monthStartSpinner = (Spinner) mainView.findViewById(R.id.spinner_month_start_date);
        weekStartSpinner = (Spinner) mainView.findViewById(R.id.spinner_week_start_day);

        // Tapping the button opens a time picker preset to startTime; the chosen time updates
        // startTime and the label, but nothing is stored until save.
        startTimeButton = (Button) mainView.findViewById(R.id.btn_day_start_time);
        startTimeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses a picker left open from an earlier tap, so only one is ever showing.
                if (timePickerDialog != null) {
                    timePickerDialog.dismiss();
                }

                int hour = startTime.get(Calendar.HOUR_OF_DAY);
                int minute = startTime.get(Calendar.MINUTE);

                // The false argument is is24HourView, so the picker shows 12-hour time.
                timePickerDialog = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        // Only the time fields change: the date part is kept and the milliseconds
                        // stay as they were.
                        startTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        startTime.set(Calendar.MINUTE, minute);
                        startTime.set(Calendar.SECOND, 0);
                        updateStartTimeText();
                    }
                }, hour, minute, false);
                timePickerDialog.show();
            }
        });

        rbIgnore = (RadioButton) mainView.findViewById(R.id.rbIgnore);
        rbUseShiftEnd = (RadioButton) mainView.findViewById(R.id.rbShiftEnd);

        Button buttonSave = (Button) mainView.findViewById(R.id.buttonSave);
        buttonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveSettings();
            }
        });

        return mainView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Fetches the four keys one after another on a background thread; each falls back to its
        // own default independently, so one failed call does not affect the others.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                NCheckServiceObject<List<DbSetting>> result = MainController.getInstance().getDataService().getSettings(String.valueOf(ControlPanelCache.getCustomerId()), "-1", "", SettingsEnum.STARTDAYOFMONTH.name());

                if (result != null && result.getCode() == ReturnCode.Ok && result.getValue() != null && result.getValue().size() > 0) {
                    SettingsStore.settingLabels.put(SettingsEnum.STARTDAYOFMONTH, result.getValue().get(0).getSettingsValue());
                } else {
                    // Default when no month start is stored.
                    SettingsStore.settingLabels.put(SettingsEnum.STARTDAYOFMONTH, "0");
                }

                result = MainController.getInstance().getDataService().getSettings(String.valueOf(ControlPanelCache.getCustomerId()), "-1", "", SettingsEnum.STARTDAYOFWEEK.name());
                if (result != null && result.getCode() == ReturnCode.Ok && result.getValue() != null && result.getValue().size() > 0) {
                    SettingsStore.settingLabels.put(SettingsEnum.STARTDAYOFWEEK, result.getValue().get(0).getSettingsValue());
                } else {
                    SettingsStore.settingLabels.put(SettingsEnum.STARTDAYOFWEEK, "2");
                }

                result = MainController.getInstance().getDataService().getSettings(String.valueOf(ControlPanelCache.getCustomerId()), "-1", "", SettingsEnum.STARTTIMEOFDAY.name());
                if (result != null && result.getCode() == ReturnCode.Ok && result.getValue() != null && result.getValue().size() > 0) {
                    SettingsStore.settingLabels.put(SettingsEnum.STARTTIMEOFDAY, result.getValue().get(0).getSettingsValue());
                } else {
                    // Default start time is midnight of the current day in the device's time zone,
                    // stored in the same ISO form as a saved value.
                    Calendar c = Calendar.getInstance();
                    c.setTimeInMillis(System.currentTimeMillis());
                    c.set(Calendar.HOUR_OF_DAY, 0);
                    c.set(Calendar.MINUTE, 0);
                    c.set(Calendar.SECOND, 0);
                    c.set(Calendar.MILLISECOND, 0);
                    SettingsStore.settingLabels.put(SettingsEnum.STARTTIMEOFDAY, DateUtils.formatIso(c.getTime()));
                }

                result = MainController.getInstance().getDataService().getSettings(String.valueOf(ControlPanelCache.getCustomerId()), "-1", "", SettingsEnum.MISSINGWORKENDCALCULATIONMETHOD.name());
                if (result != null && result.getCode() == ReturnCode.Ok && result.getValue() != null && result.getValue().size() > 0) {
                    SettingsStore.settingLabels.put(SettingsEnum.MISSINGWORKENDCALCULATIONMETHOD, result.getValue().get(0).getSettingsValue());
                } else {
                    // Default treatment is Ignore, stored by constant name so loadSettings can
                    // read it back with valueOf.
                    SettingsStore.settingLabels.put(SettingsEnum.MISSINGWORKENDCALCULATIONMETHOD, MissingWorkedEndTimeCalculationMehtod.Ignore.name());
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // Runs on the UI thread after all four keys are in the map, so loadSettings finds
                // a value for each.
                loadingProgress.setVisibility(View.GONE);
                loadSettings();
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                loadingProgress.setVisibility(View.VISIBLE);
            }
        }.execute();
    }
}
