/*
 * Hosts the report filter and delivers each request either to the detail fragment in the same
 * layout or to ReportDetailActivity. onCreate sets dualPane from whether the layout has
 * frame_container, and that flag drives both the routing in onReportRequested and the visibility
 * of the export menu item. Dates travel as epoch-millisecond longs and the time range as its enum
 * name, under the keys ReportDetailActivity reads.
 */
package com.pelnenor.ncheck.ui.activity.controlpanel.master_detail;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.pelnenor.ncheck.R;
import com.pelnenor.ncheck.ui.activity.controlpanel.BaseControlPanelActivity;

import java.util.Date;

public class ReportMasterActivity extends BaseControlPanelActivity implements ReportMasterFragment.ReportRequestListener{
	private static final String TAG = "ReportMasterActivity";

	private boolean dualPane = false;
	
	/**
	 * Sent between screens by name() and restored with valueOf, so the constant names are part of
	 * the intent and bundle format.
	 */
	public enum TimeRange{
		DAILY,
		WEEKLY,
		MONTHLY,
		RANGE
	}
	
	@Override
	public void onReportRequested(Date dateFrom, Date dateTo,TimeRange timeRange, long shiftId, long userGroupId) {
		
		
		// In dual pane the request goes straight to the existing detail fragment; if none is
		// attached, the request is dropped.
		if (dualPane) {
			ReportDetailFragment reportDetailFragment = 
					(ReportDetailFragment) getFragmentManager().findFragmentById(R.id.frame_container);
			if (reportDetailFragment != null){
				reportDetailFragment.loadReport(dateFrom, dateTo, timeRange, shiftId, userGroupId);
			}
		}
		else{
			Intent i = new Intent(ReportMasterActivity.this, ReportDetailActivity.class);
			i.putExtra("FROM", dateFrom.getTime());
			i.putExtra("TO", dateTo.getTime());
			i.putExtra("Shift", shiftId);
			i.putExtra("UserGroup", userGroupId);
			i.putExtra(TimeRange.class.getSimpleName(), timeRange.name());
			startActivity(i);
		}

	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		
		
		setContentView(R.layout.activity_master_report);
		
		// The layout variant decides the mode: only the dual-pane layout contains frame_container.
		if(findViewById(R.id.frame_container) != null){
			
			dualPane = true;
			
			Bundle bundle = new Bundle();
			ReportDetailFragment detailFragment = new ReportDetailFragment();
			detailFragment.setArguments(bundle);
			// The fragment is added only when the container is empty, so after recreation the
			// restored fragment is kept rather than replaced.
			if (getFragmentManager().findFragmentById(R.id.frame_container) == null) {
				getFragmentManager().beginTransaction().replace(R.id.frame_container, detailFragment).commit();
			}
		}
		else{
			dualPane = false;
		}
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.report_master_options, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.export_csv_menu:
			ReportDetailFragment fragment = (ReportDetailFragment) getFragmentManager().findFragmentById(R.id.frame_container);
			fragment.openFileExplorer();
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is rebuilt each time it is prepared, and export is shown only in dual pane,
		// since only then does this activity hold a detail fragment to export from.
		menu.clear();
		getMenuInflater().inflate(R.menu.report_master_options, menu);
		MenuItem menuItem = menu.findItem(R.id.export_csv_menu);
		if(dualPane){
			menuItem.setVisible(true);
		}
		else{
			menuItem.setVisible(false);
		}
		return true;
	}
	
}
