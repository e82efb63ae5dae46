/*
 * Lets the user edit, row by row in a list, which weekdays each user group's schedule covers and
 * an optional date range. Each row's widgets are bound from a TaskToUserGroupShedule, and every
 * edit is written straight back to that object, so the list given to the constructor is the edited
 * data. Rows are reused through a holder kept in the view's tag. All listeners are set again on
 * each getView so that they point at the schedule being shown. Dates are stored as ISO strings
 * through DateUtils and shown with DateUtils.DATE_FORMAT.
 */
package com.pelnenor.ncheck.ui.activity.controlpanel.master_detail.util;

import android.app.DatePickerDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.TextView;

import com.pelnenor.ncheck.R;
import com.pelnenor.ncheck.dataService.bo.TaskToUserGroupShedule;
import com.pelnenor.ncheck.dataService.util.DateUtils;
import com.pelnenor.ncheck.logging.AppLogger;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ScheduleAdapter extends BaseAdapter {

    /**
     * Log tag for the schedule and date messages below.
     */
    private static final String TAG = "k";

    private final Context context;
    private final List<TaskToUserGroupShedule> schedules;

    public ScheduleAdapter(Context context, List<TaskToUserGroupShedule> schedules) {
        this.context = context;
        this.schedules = schedules;
    }

    @Override
    public int getCount() {
        return schedules.size();
    }

    @Override
    public Object getItem(int i) {
        return schedules.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The item id is just the position, so ids shift whenever the list changes.
        return i;
    }

    @Override
    public View getView(int i, View view, final ViewGroup parent) {

        final TaskToUserGroupShedule schedule = (TaskToUserGroupShedule) getItem(i);

        final ScheduleViewHolder holder;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Widgets are looked up once for each new view; a reused view hands back its holder from
        // the tag.
        if (view == null) {
            view = inflater.inflate(R.layout.item_schedule, null);

            holder = new ScheduleViewHolder();
            holder.groupNameText = (TextView)view.findViewById(R.id.textUserGroupName);
            holder.dayCheck1 = (CheckBox)view.findViewById(R.id.checkBox1);
            holder.dayCheck2 = (CheckBox)view.findViewById(R.id.checkBox2);
            holder.dayCheck3 = (CheckBox)view.findViewById(R.id.checkBox3);
            holder.dayCheck4 = (CheckBox)view.findViewById(R.id.checkBox4);
            holder.dayCheck5 = (CheckBox)view.findViewById(R.id.checkBox5);
            holder.dayCheck6 = (CheckBox)view.findViewById(R.id.checkBox6);
            holder.dayCheck7 = (CheckBox)view.findViewById(R.id.checkBox7);
            holder.restrictCheck = (CheckBox)view.findViewById(R.id.check_restrict);
            holder.dateRangeView = view.findViewById(R.id.view_date_range);
            holder.fromText = (TextView) view.findViewById(R.id.text_from);
            holder.toText = (TextView) view.findViewById(R.id.text_to);
            holder.fromButton = (Button) view.findViewById(R.id.btn_from);
            holder.toButton = (Button) view.findViewById(R.id.btn_to);

            view.setTag(holder);
        } else
            holder = (ScheduleViewHolder)view.getTag();

        // Updated on each bind so the date callbacks, which write through holder.schedule, reach
        // the schedule bound to this row at the moment the date is picked.
        holder.schedule = schedule;

        // Indexes 0 to 6 map to checkBox1 to checkBox7. The array needs at least seven entries and
        // none of them null, since each is unboxed for setChecked.
        final Boolean[] shedule = schedule.getShedule();

        holder.groupNameText.setText(schedule.getUserGroup().getName());
        // setChecked does not fire an OnClickListener, so binding writes nothing back; only a user
        // tap does.
        holder.dayCheck1.setChecked(shedule[0]);
        holder.dayCheck2.setChecked(shedule[1]);
        holder.dayCheck3.setChecked(shedule[2]);
        holder.dayCheck4.setChecked(shedule[3]);
        holder.dayCheck5.setChecked(shedule[4]);
        holder.dayCheck6.setChecked(shedule[5]);
        holder.dayCheck7.setChecked(shedule[6]);
        holder.restrictCheck.setChecked(schedule.isTimeRestricted());

        // A missing or unparsable start is replaced with now and saved into the schedule, so
        // showing a row can change its data. The end date gets the same treatment below.
        if (schedule.getStart() == null || DateUtils.parseIso(schedule.getStart()) == null)
            schedule.setStart(DateUtils.formatIso(new Date()));

        holder.fromText.setText(DateUtils.DATE_FORMAT.format(DateUtils.parseIso(schedule.getStart())));

        if (schedule.getEnd() == null || DateUtils.parseIso(schedule.getEnd()) == null)
            schedule.setEnd(DateUtils.formatIso(new Date()));

        holder.toText.setText(DateUtils.DATE_FORMAT.format(DateUtils.parseIso(schedule.getEnd())));

        // The date range is shown only while the schedule is restricted.
        holder.dateRangeView.setVisibility(schedule.isTimeRestricted() ? View.VISIBLE : View.GONE);

        // Any day tap copies all seven boxes into the array, not just the tapped one. The array is
        // then passed to setSheduleString, so the schedule stores it whether or not getShedule
        // returned its own array.
        View.OnClickListener dialogListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                shedule[0] = holder.dayCheck1.isChecked();
                shedule[1] = holder.dayCheck2.isChecked();
                shedule[2] = holder.dayCheck3.isChecked();
                shedule[3] = holder.dayCheck4.isChecked();
                shedule[4] = holder.dayCheck5.isChecked();
                shedule[5] = holder.dayCheck6.isChecked();
                shedule[6] = holder.dayCheck7.isChecked();

                schedule.setSheduleString(shedule);

                AppLogger.logInfo(TAG,  "UserGroup: " + schedule.getUserGroup().getName() + "  Schedule String: " + schedule.getSheduleString());
            }
        };

        // One listener serves all seven boxes. Setting it on each bind replaces the listener left
        // from the schedule this view showed before.
        holder.dayCheck1.setOnClickListener(dialogListener);
        holder.dayCheck2.setOnClickListener(dialogListener);
        holder.dayCheck3.setOnClickListener(dialogListener);
        holder.dayCheck4.setOnClickListener(dialogListener);
        holder.dayCheck5.setOnClickListener(dialogListener);
        holder.dayCheck6.setOnClickListener(dialogListener);
        holder.dayCheck7.setOnClickListener(dialogListener);

        // Keeps the range's visibility and the schedule's flag in step with the box.
        holder.restrictCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                holder.dateRangeView.setVisibility(holder.restrictCheck.isChecked() ? View.VISIBLE : View.GONE);
                schedule.setTimeRestricted(holder.restrictCheck.isChecked());
            }
        });

        holder.fromButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Calendar c = Calendar.getInstance();
                // Opens the picker on the stored start, falling back to today if none is set.
                c.setTime(schedule.getStart() != null ? DateUtils.parseIso(schedule.getStart()) : new Date());

                int year = c.get(Calendar.YEAR);
                int month = c.get(Calendar.MONTH);
                int day = c.get(Calendar.DAY_OF_MONTH);

                // The dialog is built with the parent's context.
                DatePickerDialog picker = new DatePickerDialog(parent.getContext(), new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker datePicker, int y, int m, int d) {
                        Calendar c = Calendar.getInstance();
                        // Starting from the epoch and setting only year, month and day leaves the
                        // epoch's local time of day. For example, the time is 02:00:00.000 in a
                        // zone that was UTC+2 at the epoch, so stored dates never carry the
                        // current time. DatePicker's month is zero-based, as Calendar.set expects.
                        c.setTime(new Date(0));
                        c.set(y, m, d);
                        holder.schedule.setStart(DateUtils.formatIso(c.getTime()));
                        holder.fromText.setText(DateUtils.DATE_FORMAT.format(c.getTime()));

                        AppLogger.logInfo(TAG, holder.schedule.getStart());
                    }
                }, year, month, day);

                picker.show();
            }
        });

        // Works like the start picker, but writes setEnd and toText.
        holder.toButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Calendar c = Calendar.getInstance();
                c.setTime(schedule.getEnd() != null ? DateUtils.parseIso(schedule.getEnd()) : new Date());

                int year = c.get(Calendar.YEAR);
                int month = c.get(Calendar.MONTH);
                int day = c.get(Calendar.DAY_OF_MONTH);

                DatePickerDialog picker = new DatePickerDialog(parent.getContext(), new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker datePicker, int y, int m, int d) {
                        Calendar c = Calendar.getInstance();
                        c.setTime(new Date(0));
                        c.set(y, m, d);
                        holder.schedule.setEnd(DateUtils.formatIso(c.getTime()));
                        holder.toText.setText(DateUtils.DATE_FORMAT.format(c.getTime()));

                        AppLogger.logInfo(TAG, holder.schedule.getEnd());
                    }
                }, year, month, day);

                picker.show();
            }
        });

        return view;
    }

    /**
     * Caches one row's widgets and the schedule last bound to it.
     */
    private final class ScheduleViewHolder {

        private TaskToUserGroupShedule schedule;

        private TextView groupNameText;
        private CheckBox dayCheck1;
        private CheckBox dayCheck2;
        private CheckBox dayCheck3;
        private CheckBox dayCheck4;
        private CheckBox dayCheck5;
        private CheckBox dayCheck6;
        private CheckBox dayCheck7;
        private CheckBox restrictCheck;
        private View dateRangeView;
        private TextView fromText;
        private Button fromButton;
        private TextView toText;
        private Button toButton;
    }
}
