/*
 * Lets the user pick a time of day with hour, minute and second spinners, starting from the "TIME"
 * argument. It hands the result to a TimeSelectionListener as seconds since midnight. onCreate
 * stores the starting value, and onCreateView splits it into spinner positions and wires the
 * buttons. OK reports the new total and Cancel reports -1.
 */
package com.pelnenor.ncheck.ui.activity.controlpanel.master_detail.settings;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import com.pelnenor.ncheck.R;
import com.pelnenor.ncheck.dataService.util.DateUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class TimePickerDialogFragment extends DialogFragment {
    private static final DecimalFormat twoDigitFormat = new DecimalFormat("00");
    private TimeSelectionListener listener;
    private int seconds;
    
    public void setListener(TimeSelectionListener listener) {
        this.listener = listener;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The long argument is narrowed to int and later split by DateUtils.timeOfDayFields into
        // the starting spinner positions.
        seconds = (int) getArguments().getLong("TIME");
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setTitle(getString(R.string.select_time));
        View v = inflater.inflate(R.layout.dialog_timepicker, container);
        Spinner hourSpinner = (Spinner) v.findViewById(R.id.spinner_hour);
        Spinner minuteSpinner = (Spinner) v.findViewById(R.id.spinner_minute);
        Spinner secondsSpinner = (Spinner) v.findViewById(R.id.spinner_seconds);
        
        // fields[0], fields[1] and fields[2] are used directly as the hour, minute and second
        // spinner positions.
        int[] fields = DateUtils.timeOfDayFields(seconds);
        
        List<String> list = new ArrayList<>();
        // Values are listed from 0 upward in order, so each spinner position equals the value it
        // shows; the OK handler relies on this.
        for (int i = 0; i < 24; i++) {
            list.add(twoDigitFormat.format(i));
        }
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, list);
        hourSpinner.setAdapter(dataAdapter);
        hourSpinner.setSelection(fields[0]);
        
        List<String> list2 = new ArrayList<>();
        for (int i = 0; i < 60; i++) {
            list2.add(twoDigitFormat.format(i));
        }
        ArrayAdapter<String> dataAdapter2 = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, list2);
        minuteSpinner.setAdapter(dataAdapter2);
        minuteSpinner.setSelection(fields[1]);
        
        List<String> list3 = new ArrayList<>();
        for (int i = 0; i < 60; i++) {
            list3.add(twoDigitFormat.format(i));
        }
        ArrayAdapter<String> dataAdapter3 = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, list3);
        secondsSpinner.setAdapter(dataAdapter3);
        secondsSpinner.setSelection(fields[2]);
        
        Button ok = (Button) v.findViewById(R.id.button_ok);
        Button cancel = (Button) v.findViewById(R.id.button_cancel);
        
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int hour = hourSpinner.getSelectedItemPosition();
                int minute = minuteSpinner.getSelectedItemPosition();
                // This local shadows the field, so the field is written through
                // TimePickerDialogFragment.this.
                int seconds = secondsSpinner.getSelectedItemPosition();
                // Example: 13:05:30 gives 13*3600 + 5*60 + 30 = 47130; results run from 0 to
                // 86399.
                TimePickerDialogFragment.this.seconds = hour * 60 * 60 + minute * 60 + seconds;
                if (listener != null) {
                    listener.onTimeSelected(TimePickerDialogFragment.this.seconds);
                }
            }
        });
        
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    // -1 marks a cancel, a value the OK button can never produce.
                    listener.onTimeSelected(-1);
                }
            }
        });
        
        return v;
    }
    
    /**
     * Receives the chosen seconds since midnight, or -1 when the user cancels.
     */
    public interface TimeSelectionListener {
        public void onTimeSelected(int seconds);
    }
}
