/*
 * Hosts an EventLogDetailFragment built from the "bundle" extra of the starting intent and acts on
 * that fragment's callbacks. A save just closes the screen; a removal deletes the event log
 * through the data service on a background thread behind a progress dialog. Both paths end with
 * RESULT_OK and finish.
 */
package com.pelnenor.ncheck.ui.activity.controlpanel.master_detail;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;

import com.pelnenor.ncheck.R;
import com.pelnenor.ncheck.control.MainController;
import com.pelnenor.ncheck.dataService.bo.util.NCheckServiceObject;
import com.pelnenor.ncheck.logging.AppLogger;

public class EventDetailActivity extends Activity implements EventLogDetailFragment.EventLogActionListener {
    private static final String TAG = "EventDetailActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_event);
        EventLogDetailFragment elDetailFragment = new EventLogDetailFragment();
        elDetailFragment.setListener(this);
        Bundle arguments = getIntent().getBundleExtra("bundle");
        elDetailFragment.setArguments(arguments);
        getFragmentManager().beginTransaction()
                .replace(R.id.frame_container, elDetailFragment).commit();
	}

    @Override
    public void onEventLogSaved() {
        AppLogger.logInfo(TAG, "Eventlog saved");

        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onEventLogRemoved(final long eventLogId) {
        AppLogger.logInfo(TAG, "Remove eventLog:" + eventLogId);
        // onPreExecute runs on the UI thread before doInBackground, so the dialog exists by the
        // time onPostExecute dismisses it.
        new AsyncTask() {
            private ProgressDialog progressDialog;

            @Override
            protected Object doInBackground(Object[] objects) {
                NCheckServiceObject result = MainController.getInstance()
                        .getDataService().deleteEventLog(eventLogId);
                // The return code is only logged; onPostExecute reports RESULT_OK for any code.
                AppLogger.logInfo(TAG, "DeleteEventLog: " + result.getCode());
                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
                progressDialog.dismiss();
                setResult(RESULT_OK);
                finish();
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressDialog = ProgressDialog.show(EventDetailActivity.this,
                        getString(R.string.remove), getString(R.string.removing_event_log));
            }
        }.execute();
    }
}
