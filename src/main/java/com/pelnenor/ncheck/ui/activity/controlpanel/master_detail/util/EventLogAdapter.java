/*
 * Shows a list of check-in and check-out events, each row giving the user, the time, the action
 * and a validity status. Check-ins and check-outs are marked valid or invalid by whether a linked
 * next or previous log exists. Deleted entries take priority, with red text and a pink row. One
 * row is highlighted: the one matching setSelectedEventId, or row 0 when no id has been set. The
 * list is kept by reference, so getCount and getView follow whatever it holds.
 */
package com.pelnenor.ncheck.ui.activity.controlpanel.master_detail.util;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelnenor.ncheck.R;
import com.pelnenor.ncheck.dataService.bo.util.TaskInstanceStatus;
import com.pelnenor.ncheck.dataService.bo.view.EventLogView;
import com.pelnenor.ncheck.dataService.util.DateUtils;

import java.util.List;

public class EventLogAdapter extends BaseAdapter {
	
	private final Context context;
	private final List<EventLogView> eventLogs;
	/**
	 * -1 means nothing chosen yet, and then row 0 is highlighted instead.
	 */
	private long selectedEventId = -1;

	public EventLogAdapter(Context context, List<EventLogView> eventLogs) {
		this.context = context;
		this.eventLogs = eventLogs;
	}
	
	public void setSelectedEventId(long eventId) {
		selectedEventId = eventId;
	}

	public int getCount() {
		return eventLogs.size();
	}

	public Object getItem(int position) {
		return eventLogs.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// ViewHolder is created once per inflated row and kept in the row's tag, so later binds
		// skip findViewById.
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_eventlogview, null);
			holder = new ViewHolder();
			holder.nameView = (TextView) convertView.findViewById(R.id.textName);
			holder.timeView = (TextView) convertView.findViewById(R.id.textTime);
			holder.actionView = (TextView) convertView.findViewById(R.id.textAction);
			holder.statusView = (TextView) convertView.findViewById(R.id.textStatus);
			holder.statusView.setTextColor(Color.GREEN); // default
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final EventLogView eventLog = eventLogs.get(position);
		
		holder.nameView.setText(eventLog.getUserName());
		holder.timeView.setText(DateUtils.DATE_TIME_FORMAT.format(eventLog.getTimeStamp()));

		// Event id 1 is shown as a check-in and every other id as a check-out.
		if (eventLog.getEventId() == 1) {
			holder.actionView.setText(context.getString(R.string.check_in));
			// A negative next-log id means no paired check-out, which is only shown as fine while
			// the task instance is still CheckedIn.
			if (eventLog.getNextEventLogId() < 0) {
				if (eventLog.getTaskInstanceStatus() == TaskInstanceStatus.CheckedIn) {
					holder.statusView.setText(context.getString(R.string.checked_in));
					holder.statusView.setTextColor(Color.GREEN);
				} else {
					holder.statusView.setTextColor(Color.RED);
					holder.statusView.setText(context.getString(R.string.missing_check_out));					
				}
			} else {
				holder.statusView.setText(context.getString(R.string.valid));
				holder.statusView.setTextColor(Color.GREEN);
			}
		} else {
			holder.actionView.setText(context.getString(R.string.check_out));
			// A negative previous-log id means this check-out has no paired check-in.
			if (eventLog.getPreviousEventLogId() < 0) {
				holder.statusView.setTextColor(Color.RED);
				holder.statusView.setText(context.getString(R.string.missing_check_in));
			}
			else {
				holder.statusView.setText(context.getString(R.string.valid));
				holder.statusView.setTextColor(Color.GREEN);
			}
		}

		// The background is set on every bind so a recycled row never keeps an earlier highlight
		// or pink.
		int backgroundColorCode = Color.TRANSPARENT;
		// Deleted replaces the status text and colour chosen above, and a deleted row is never
		// shown as selected.
		if(eventLog.getTaskInstanceStatus() == TaskInstanceStatus.Deleted) {
			holder.statusView.setTextColor(Color.RED);
			holder.statusView.setText(context.getString(R.string.deleted));
			backgroundColorCode = ContextCompat.getColor(context,R.color.pink);
		} else if((selectedEventId == -1 && position == 0) || selectedEventId == eventLog.getEventLogId()) {
			backgroundColorCode = Color.LTGRAY;
		}
		
		convertView.setBackgroundColor(backgroundColorCode);

		return convertView;
	}

	private class ViewHolder {
		private TextView nameView;
		private TextView timeView;
		private TextView actionView;
		private TextView statusView;
	}

}
