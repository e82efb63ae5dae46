/*
 * Binds a list of control-panel menu entries to a list widget, showing one heading per row taken
 * from each entry's label string resource. The caller's list is held by reference, so row
 * positions are its indices and changes to it show once the widget redraws. Rows are recycled
 * through a view holder stored in each row's tag.
 */
package com.pelnenor.ncheck.ui.activity.controlpanel.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelnenor.ncheck.R;
import com.pelnenor.ncheck.ui.activity.controlpanel.ControlPanelFragmentActivity;

import java.util.List;

@SuppressWarnings("deprecation")
public class ControlPanelAdapter extends BaseAdapter {

    private final Context context;
    private final List<ControlPanelFragmentActivity.MenuItem2> items;

    public ControlPanelAdapter(Context context, List<ControlPanelFragmentActivity.MenuItem2> items) {
        this.context = context;
        this.items = items;
    }

    public int getCount() {
        return items.size();
    }

    public Object getItem(int i) {
        return items.get(i);
    }

    public long getItemId(int i) {
        // The position doubles as the row id, so ids stay stable only while the list order is
        // unchanged.
        return i;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        String label = context.getString(
                        ((ControlPanelFragmentActivity.MenuItem2) getItem(position)).getLabelRes());
        ViewHolder holder;
        LayoutInflater mInflater = (LayoutInflater)
                        context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A row is inflated only when no recycled view is offered; the holder kept as its tag
        // saves a findViewById on every later reuse.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_item_controlpanel, null);
            holder = new ViewHolder();
            holder.headingView = (TextView) convertView.findViewById(R.id.textViewHeading);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.headingView.setText(label);
        return convertView;
    }

    private class ViewHolder {
        private TextView headingView;
    }
}
