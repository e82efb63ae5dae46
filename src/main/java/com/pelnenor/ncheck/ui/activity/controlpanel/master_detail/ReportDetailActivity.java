/*
 * Shows one report in a ReportDetailFragment when the master screen has no detail pane. It reads
 * the date bounds, shift, user group and time range from the launching intent, copies them into
 * the fragment's arguments with Update set to true, and places the fragment in frame_container.
 * The export menu item forwards to that fragment's openFileExplorer.
 */
package com.pelnenor.ncheck.ui.activity.controlpanel.master_detail;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.pelnenor.ncheck.R;

public class ReportDetailActivity extends Activity{

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle( getString(R.string.report));
		setContentView(R.layout.activity_detail_report);
		
		// Missing extras default to 0 for the dates and -1 for shift and user group.
		long fromLong = getIntent().getLongExtra("FROM", 0);
		long toLong = getIntent().getLongExtra("TO", 0);
		long shift = getIntent().getLongExtra("Shift", -1);
		long userGroup = getIntent().getLongExtra("UserGroup", -1);

		// The intent must carry the TimeRange constant name under the enum's simple class name, as
		// ReportMasterActivity sets it; valueOf throws on null or on an unknown name.
		ReportMasterActivity.TimeRange timeRange = ReportMasterActivity.TimeRange.valueOf(getIntent().getStringExtra(ReportMasterActivity.TimeRange.class.getSimpleName()));
		ReportDetailFragment fragment = new ReportDetailFragment();
		Bundle bundle = new Bundle();
		bundle.putLong("FROM", fromLong);
		bundle.putLong("TO", toLong);
		bundle.putLong("Shift", shift);
		bundle.putLong("UserGroup", userGroup);
		bundle.putString("TimeRange", timeRange.name());
		bundle.putBoolean("Update",true);
		fragment.setArguments(bundle);
		getFragmentManager().beginTransaction().replace(R.id.frame_container, fragment).commit();
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.report_detail_options, menu);
		return true;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The cast assumes frame_container holds the ReportDetailFragment placed by onCreate.
		case R.id.export_csv_menu:
			ReportDetailFragment fragment = (ReportDetailFragment) getFragmentManager().findFragmentById(R.id.frame_container);
			fragment.openFileExplorer();
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

}
