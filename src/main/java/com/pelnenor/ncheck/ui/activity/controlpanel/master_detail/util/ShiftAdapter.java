/*
 * Lists shifts in a RecyclerView, with each row giving the shift's description and its start and
 * end as times of day. The end is the start plus the span, wrapped into one day, and both times
 * are formatted by formatDuration. A tap reports the row's adapter position to
 * OnShiftClickListener, not the shift itself.
 */
package com.pelnenor.ncheck.ui.activity.controlpanel.master_detail.util;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenor.ncheck.R;
import com.pelnenor.ncheck.dataService.bo.view.TaskWithGroups;

import java.util.List;
import java.util.Locale;

public class ShiftAdapter extends RecyclerView.Adapter {

    /**
     * Kept by reference, so changes to it show only after the adapter is notified.
     */
    private List<TaskWithGroups> shifts;
    private OnShiftClickListener listener;

    public ShiftAdapter(List<TaskWithGroups> shifts, OnShiftClickListener listener) {
        this.shifts = shifts;
        this.listener = listener;
    }

    public interface OnShiftClickListener {
        void onShiftClicked(int selectedIndex);
    }

    public class ShiftViewHolder extends RecyclerView.ViewHolder {

        public final View rootView;
        public final TextView nameText;
        public final TextView fromText;
        public final TextView toText;

        public TaskWithGroups shift;

        public ShiftViewHolder(View view) {
            super(view);
            rootView = view;
            nameText = (TextView)view.findViewById(R.id.text_sift_name);
            fromText = (TextView)view.findViewById(R.id.text_sift_from);
            toText = (TextView)view.findViewById(R.id.text_sift_to);
        }
    }

    /**
     * Turns seconds into HH:MM:SS. For example, 3725 gives 5 seconds and 62 minutes, so 1 hour 2
     * minutes, shown as 01:02:05. Hours are not capped, so 90000 gives 25:00:00. Locale.US keeps
     * the digits ASCII.
     */
    private String formatDuration(long duration) {

        int seconds = (int) (duration % 60);
        int minutes = (int) (duration / 60);
        int hours = minutes / 60;
        minutes = minutes % 60;

        return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds);
    }

    public ShiftViewHolder createShiftHolder(ViewGroup parent, int i) {
        View rootView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_shift, parent, false);
        return new ShiftViewHolder(rootView);
    }

    public void bindShiftViewHolder(final ShiftViewHolder holder, int position) {

        holder.shift = shifts.get(position);
        holder.nameText.setText(holder.shift.getDescription());

        // end time wraps around past midnight
        long spanTime = (holder.shift.getStartTimeSeconds() + holder.shift.getSpanTimeSeconds());
        // 86400 is the number of seconds in a day. A 22:00 start (79200) with an 8-hour span
        // (28800) gives 108000, which wraps to 21600 and shows as 06:00:00.
        spanTime = spanTime % 86400;

        // The start is shown unwrapped, so values of 86400 or more print as 24 hours or above.
        String from = formatDuration(holder.shift.getStartTimeSeconds());
        String to = formatDuration(spanTime);

        holder.fromText.setText(from);
        holder.toText.setText(to);

        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at tap time, so it follows moves, but it can be
                // RecyclerView.NO_POSITION (-1) while a change is pending.
                listener.onShiftClicked(holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return shifts.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {

        // The cast holds because onCreateViewHolder only creates ShiftViewHolder.
        bindShiftViewHolder((ShiftViewHolder) viewHolder, i);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createShiftHolder(viewGroup, i);
    }
}
