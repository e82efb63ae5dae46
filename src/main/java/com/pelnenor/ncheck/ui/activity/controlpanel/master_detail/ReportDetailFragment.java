/*
 * Shows users' working-detail rows for a chosen period, shift and user group as a table paged
 * thirty rows at a time, and can export the loaded rows to a CSV file. loadReport stores the
 * filter in fields and starts ReportLoadTask, which queries the data service off the UI thread,
 * keeps the sorted result in workingDetails, then builds a ReportTableBuilder and draws page
 * currentPage. The four navigation buttons move currentPage within 0..lastPage and redraw through
 * that builder. openFileExplorer asks FileExplorerActivity for a target file, and onActivityResult
 * hands the chosen path to CsvExportTask, which writes whatever workingDetails holds at that
 * moment.
 */
package com.pelnenor.ncheck.ui.activity.controlpanel.master_detail;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnenor.ncheck.R;
import com.pelnenor.ncheck.control.MainController;
import com.pelnenor.ncheck.logging.AppLogger;
import com.pelnenor.ncheck.logging.FileUtils;
import com.pelnenor.ncheck.dataService.bo.util.NCheckServiceObject;
import com.pelnenor.ncheck.dataService.bo.util.ReturnCode;
import com.pelnenor.ncheck.dataService.bo.view.UserWorkingDetailsView;
import com.pelnenor.ncheck.ui.activity.controlpanel.common.ControlPanelCache;
import com.pelnenor.ncheck.ui.activity.controlpanel.master_detail.util.ReportField;
import com.pelnenor.ncheck.ui.activity.controlpanel.master_detail.util.ReportTableBuilder;
import com.pelnenor.ncheck.ui.activity.controlpanel.master_detail.util.ReportTextBuilder;
import com.pelnenor.ncheck.ui.activity.util.FileExplorerActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/** Fragment showing a paged report of users' working details. */
public class ReportDetailFragment extends Fragment {

	private static final String TAG = "b";

	private TableLayout reportTable;
	private TableLayout headerTable;
	private ReportTableBuilder tableAdapter;

	private View emptyReportView;
	private View scrollView;
	private Button btnNext;
	private Button btnPrevious;
	private Button btnFirst;
	private Button btnLast;
    private TextView textPageNumber;
	private Date fromDate;
	private Date toDate;
	private ReportMasterActivity.TimeRange period;
    /**
     * Rows per page; used both to compute lastPage after a load and as the page length passed to
     * populateTable.
     */
    private final int pageSize=30;
    /**
     * Zero-based page index; the label shows it plus one.
     */
    private int currentPage=0;
	/**
	 * Zero-based index of the last page; stays 0 until a load returns rows, and keeps its previous
	 * value if a later load returns none.
	 */
	private int lastPage=0;
	private int startPage=0;
	private long shiftId=-1; // parameter to store the selected shift for the working details service
	private long userGroupId=-1;
	/**
	 * Rows of the last successful load, sorted by user id; null when the query failed or the
	 * period matched no case. Both the pager and the CSV export read it.
	 */
	private List<UserWorkingDetailsView> workingDetails;

    private void updatePageLabel()
    {
        // For example, currentPage 0 with lastPage 2 shows "1/3".
        textPageNumber.setText(String.valueOf(currentPage+1)+"/"+String.valueOf(lastPage+1));
    }

	public void openFileExplorer() {
		Intent i = new Intent(getActivity(), FileExplorerActivity.class);
		i.putExtra("FileMode", false);
		// Request code 100 is the only one onActivityResult handles; any other code arriving there
		// throws AssertionError.
		startActivityForResult(i, 100);
	}

	/** Populates the table with working details
	 * @param from  : Start date to specify the start of the time period
	 * @param to : End date to specify end of the time period
	 * @param period : Report period
	 * @param _shiftId : Selected shift
	 * @param _userGroupId : Selected user group
     */
	public void loadReport(Date from, Date to, ReportMasterActivity.TimeRange period,long _shiftId,long _userGroupId) {
		this.fromDate = from;
		this.toDate = to;
		this.period = period;
		this.shiftId=_shiftId;
		this.userGroupId=_userGroupId;
		// The task reads these fields when it runs, so they must be assigned before execute is
		// called.
		new ReportLoadTask().execute();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent returnIntent) {
		super.onActivityResult(requestCode, resultCode, returnIntent);

		switch (requestCode) {
		case 100:
			if (resultCode == Activity.RESULT_CANCELED) {
				Toast.makeText(getActivity(), getString(R.string.msg_no_files_selected), Toast.LENGTH_LONG).show();
			} else if (resultCode == Activity.RESULT_OK) {
				// The chosen path becomes paths[0] in CsvExportTask.
				String file = returnIntent.getStringExtra("file");
				new CsvExportTask().execute(file);

			}
			break;

		default:
			throw new AssertionError("Invalid case");

		}
	}

    /** Called when the fragment's UI is to be created.
     */
	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
		AppLogger.logInfo(TAG, "On Create View");
		View rootView = inflater.inflate(R.layout.fragment_detail_report, container, false);
		scrollView = rootView.findViewById(R.id.horizontalScrollViewTable);
		emptyReportView = rootView.findViewById(R.id.textEmptyReport);
		reportTable = (TableLayout) rootView.findViewById(R.id.report_table);
		headerTable = (TableLayout) rootView.findViewById(R.id.report_table_header);
		btnNext = (Button) rootView.findViewById(R.id.buttonNext);
		btnPrevious = (Button) rootView.findViewById(R.id.buttonPrevious);
		btnFirst = (Button) rootView.findViewById(R.id.buttonFirst);
		btnLast = (Button) rootView.findViewById(R.id.buttonLast);
        textPageNumber = (TextView) rootView.findViewById(R.id.textPageNumber);

		// getArguments() must be non-null here; when the "Update" key is present the report loads
		// at once from the FROM/TO millisecond values, Shift, UserGroup and a TimeRange name,
		// which must match a constant or valueOf throws IllegalArgumentException.
		if (getArguments().containsKey("Update")) {
			long _from = getArguments().getLong("FROM");
			long _to = getArguments().getLong("TO");
			long _shiftId = getArguments().getLong("Shift");
			long _userGroupId = getArguments().getLong("UserGroup");
			ReportMasterActivity.TimeRange _period = ReportMasterActivity.TimeRange
					.valueOf(getArguments().getString("TimeRange"));
			loadReport(new Date(_from), new Date(_to), _period, _shiftId, _userGroupId);
		}

		btnNext.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Because lastPage starts at 0, pressing Next before any load takes the toast
				// branch, so the still-null tableAdapter is never used.
				if (currentPage < lastPage) {
					currentPage++;
					tableAdapter.populateTable(headerTable, reportTable, currentPage, pageSize);
                    updatePageLabel();
				}else if (currentPage == lastPage) {
					Toast.makeText(getActivity(), getString(R.string.lastpage), Toast.LENGTH_SHORT)
							.show();
				}

			}
		});

		btnPrevious.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The else branch covers page 0, where there is no earlier page.
				if (currentPage > 0) {
					currentPage--;
					tableAdapter.populateTable(headerTable, reportTable, currentPage, pageSize);
                    updatePageLabel();
				}
				else {
					Toast.makeText(getActivity(), getString(R.string.firstpage), Toast.LENGTH_SHORT)
							.show();
				}
			}
		});

		btnFirst.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only redraws when the page actually changes.
                if(currentPage !=0) {
                    currentPage = 0;
                    tableAdapter.populateTable(headerTable, reportTable, currentPage, pageSize);
                    updatePageLabel();
                }
            }
		});

		btnLast.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
                // Does nothing when already on the last page, including before any load.
                if((lastPage>currentPage)) {
                    currentPage = lastPage;
                    tableAdapter.populateTable(headerTable, reportTable, currentPage, pageSize);
                    updatePageLabel();
                }
			}
		});
		return rootView;
	}

	/**
	 * Writes the loaded rows to the file path given as the first argument, showing a progress
	 * dialog while the background write runs.
	 */
	private class CsvExportTask extends AsyncTask<String, Void, Void> {

		private ProgressDialog progressDialog;

		protected Void doInBackground(String... paths) {

			if (workingDetails != null && workingDetails.size() > 0) {
				// columns exported to the CSV file
				List<ReportField> fields = new ArrayList<ReportField>();
				fields.add(ReportField.NAME);
				fields.add(ReportField.START_DATE);
				fields.add(ReportField.END_DATE);
				fields.add(ReportField.WORKED_HOURS);
				fields.add(ReportField.OT_HOURS);
				// Exports five columns in this order, with the from/to dates of the last
				// loadReport call passed to the text builder.
				FileUtils.writeToFile(ReportTextBuilder.buildReport(getActivity(), workingDetails, fields, fromDate, toDate), paths[0]);
			}
			return null;
		}

		protected void onPostExecute(Void useless) {
			super.onPostExecute(useless);
			// Repeats the emptiness check of doInBackground to pick the toast, so an empty report
			// reports nothing exported.
			if (workingDetails != null && workingDetails.size() > 0) {
				Toast.makeText(getActivity(), getString(R.string.file_exported), Toast.LENGTH_SHORT).show();
			}
			else {
				Toast.makeText(getActivity(), getString(R.string.no_items_in_the_report), Toast.LENGTH_SHORT).show();
			}

			if (progressDialog != null) {
				progressDialog.dismiss();
			}
		}

		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = ProgressDialog.show(getActivity(), getString(R.string.exporting),
					getString(R.string.exporting_table_to_csv));
		}

	}

	/** Executes the report query in background
     */
	private class ReportLoadTask extends AsyncTask<Void, Void, Void> {
		private ProgressDialog progressDialog;

		protected Void doInBackground(Void... params) {

			NCheckServiceObject<List<UserWorkingDetailsView>> result = null;
			// A period with no matching case leaves result null, which clears workingDetails and
			// shows the empty view.
			switch (period) {
			case DAILY:
				result = MainController
						.getInstance()
						.getDataService()
						.getDailyWorkingDetails(String.valueOf(ControlPanelCache.getCustomerId()), userGroupId, shiftId, fromDate, toDate,-1,-1);
				break;
			case WEEKLY:
				result = MainController
						.getInstance()
						.getDataService()
						.getWeeklyWorkingDetails(String.valueOf(ControlPanelCache.getCustomerId()), userGroupId, shiftId, fromDate, toDate,-1,-1);
				break;
			case MONTHLY:
				result= MainController
						.getInstance()
						.getDataService()
						.getMonthlyWorkingDetails(String.valueOf(ControlPanelCache.getCustomerId()), userGroupId, shiftId, fromDate, toDate,-1,-1);
				break;
			default:
				break;
			}
            // Only an Ok code with a non-null value counts as data; anything else sets
            // workingDetails to null, so the pager and export see no rows.
            if(result!=null&&result.getCode()== ReturnCode.Ok &&result.getValue()!=null) {
                workingDetails = result.getValue();
            }
            else {
                workingDetails=null;
            }
			if (workingDetails != null)
				Collections.sort(workingDetails, new Comparator<UserWorkingDetailsView>() {

                    @Override
                    public int compare(UserWorkingDetailsView lhs, UserWorkingDetailsView rhs)
                    {
                        // Sorts by ascending user id using the difference of the two ids cast to
                        // int.
                        return (int)(lhs.getUserId() - rhs.getUserId());
                    }
                });


			return null;
		}

		protected void onPostExecute(Void useless) {
			super.onPostExecute(useless);

			if (workingDetails != null && workingDetails.size() > 0) {
				emptyReportView.setVisibility(View.GONE);
				scrollView.setVisibility(View.VISIBLE);
                // Pages are rounded up: 61 rows gives 61/30 = 2, plus 1 for the remainder, minus 1
                // for zero base, so lastPage is 2.
                lastPage=(int)(workingDetails.size()/pageSize)+(workingDetails.size()%pageSize>0?1:0)-1; // lastpage is zero based
				// A new builder is made for every load so it wraps the current list.
				tableAdapter = new ReportTableBuilder(getActivity(), workingDetails);
				// currentPage was reset to 0 in onPreExecute, so a fresh load always shows the
				// first page.
				tableAdapter.populateTable(headerTable, reportTable, currentPage, pageSize);
                updatePageLabel();
			}
			else {
				scrollView.setVisibility(View.GONE);
				emptyReportView.setVisibility(View.VISIBLE);
			}

			if (progressDialog != null) {
				progressDialog.dismiss();
			}
		}

		/**
		 * Runs on the UI thread before the query, so the dialog appears while doInBackground
		 * works.
		 */
		protected void onPreExecute() {
			super.onPreExecute();

			progressDialog = ProgressDialog.show(getActivity(), getString(R.string.loading),
					getString(R.string.populating_table));
			currentPage = 0; // when refreshed, always load the first page
		}
	}
}
