/*
 * Backs a list of license entries: each row shows the entry's serial number when it came from one,
 * otherwise its file name, plus a delete button that passes that entry to the OnDeleteListener
 * given at construction. The adapter keeps the caller's list itself, not a copy, so the owner
 * edits that list and then calls notifyDataSetChanged to redraw the rows.
 */
package com.pelnenor.ncheck.ui.activity.licensing;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.pelnenor.ncheck.R;

import java.util.List;

class LicenseAdapter extends BaseAdapter {

	private final List<LicenseItem> items;
	private final Context context;
	private final OnDeleteListener listener;

	public LicenseAdapter(Context context, List<LicenseItem> items, OnDeleteListener listener) {
		this.items = items;
		this.context = context;
		this.listener = listener;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the row id, so ids shift after any removal.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View rowView = inflater.inflate(R.layout.license_item, null);

		TextView textview = (TextView) rowView.findViewById(R.id.textViewLicenseItem);

		final LicenseItem item = (LicenseItem) getItem(position);

		// File items show only the bare file name, without the directory.
		textview.setText(item.isFromSerialNumber() ? item.getSerialNumber() : item.getFile().getName());

		Button deleteButton = (Button) rowView.findViewById(R.id.button_delete);
		deleteButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				listener.deleteItem(item);
			}
		});

		return rowView;
	}

	public static interface OnDeleteListener{
		void deleteItem(LicenseItem item);
	}

}
