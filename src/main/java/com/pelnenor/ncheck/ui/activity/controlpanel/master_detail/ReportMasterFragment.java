package com.pelnenor.ncheck.ui.activity.controlpanel.master_detail;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Fragment;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.pelnenor.ncheck.R;
import com.pelnenor.ncheck.dataService.bo.UserGroupWithTasks;
import com.pelnenor.ncheck.dataService.bo.view.TaskWithGroups;
import com.pelnenor.ncheck.ui.activity.controlpanel.common.ControlPanelCache;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * The report's parameters: period type, first and last day, shift and user group (-1: all). The
 * host activity gets them through ReportRequestListener.
 */
public class ReportMasterFragment extends Fragment {

    private ReportRequestListener listener;
    private final Calendar from = Calendar.getInstance();
    private final Calendar to = Calendar.getInstance();

    public interface ReportRequestListener {
        void onReportRequested(Date from, Date to, ReportMasterActivity.TimeRange timeRange, long shiftId, long userGroupId);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        listener = (ReportRequestListener) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);

        final Spinner rangeSpinner = new Spinner(getActivity());
        rangeSpinner.setAdapter(adapterOf(new ArrayList<Object>(java.util.Arrays.asList(ReportMasterActivity.TimeRange.values()))));
        layout.addView(rangeSpinner);

        setDayStart(from);
        setDayStart(to);
        to.add(Calendar.DAY_OF_MONTH, 1);
        to.add(Calendar.MILLISECOND, -1);
        layout.addView(dateButton(from));
        layout.addView(dateButton(to));

        List<Object> shifts = new ArrayList<Object>();
        shifts.add(getString(R.string.all));
        shifts.addAll(ControlPanelCache.getAttachedTasks());
        final Spinner shiftSpinner = new Spinner(getActivity());
        shiftSpinner.setAdapter(adapterOf(shifts));
        layout.addView(shiftSpinner);

        List<Object> groups = new ArrayList<Object>();
        groups.add(getString(R.string.all));
        groups.addAll(ControlPanelCache.getUserGroups());
        final Spinner groupSpinner = new Spinner(getActivity());
        groupSpinner.setAdapter(adapterOf(groups));
        layout.addView(groupSpinner);

        Button showButton = new Button(getActivity());
        showButton.setText(R.string.report);
        showButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Object shift = shiftSpinner.getSelectedItem();
                Object group = groupSpinner.getSelectedItem();
                listener.onReportRequested(from.getTime(), to.getTime(),
                        (ReportMasterActivity.TimeRange) rangeSpinner.getSelectedItem(),
                        shift instanceof TaskWithGroups ? ((TaskWithGroups) shift).getTaskId() : -1L,
                        group instanceof UserGroupWithTasks ? ((UserGroupWithTasks) group).getUserGroupId() : -1L);
            }
        });
        layout.addView(showButton);
        return layout;
    }

    private ArrayAdapter<Object> adapterOf(List<Object> items) {
        ArrayAdapter<Object> adapter = new ArrayAdapter<Object>(getActivity(), android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }

    private static void setDayStart(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }

    /** A button showing the day of the calendar; a tap picks another day (time of day kept). */
    private Button dateButton(final Calendar calendar) {
        final Button button = new Button(getActivity());
        button.setText(DateFormat.getDateFormat(getActivity()).format(calendar.getTime()));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        calendar.set(year, month, dayOfMonth);
                        button.setText(DateFormat.getDateFormat(getActivity()).format(calendar.getTime()));
                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });
        return button;
    }
}
