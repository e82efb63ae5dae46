/*
 * Shows the event logs of one chosen day, optionally narrowed to one task and one user, and lets
 * the user open, add, remove or re-evaluate them. Each change of date, filter or data ends in
 * loadEventLogs. It fetches the list on a background thread into eventLogs, then fills the list
 * view and marks the first entry as the shared EventLogSelection. In dual-pane layouts the detail
 * is shown as an EventLogDetailFragment beside the list; otherwise EventDetailActivity is started.
 * Detail fragments report saves and removals back through the listener callbacks. The filter ids,
 * calendar and eventLogs are fields shared between the UI thread and the background tasks.
 */
package com.pelnenor.ncheck.ui.activity.controlpanel.master_detail;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnenor.ncheck.R;
import com.pelnenor.ncheck.control.MainController;
import com.pelnenor.ncheck.logging.AppLogger;
import com.pelnenor.ncheck.dataService.bo.util.NCheckServiceObject;
import com.pelnenor.ncheck.dataService.bo.util.ReturnCode;
import com.pelnenor.ncheck.dataService.bo.util.TaskInstanceStatus;
import com.pelnenor.ncheck.dataService.bo.view.ActiveUserView;
import com.pelnenor.ncheck.dataService.bo.view.EventLogView;
import com.pelnenor.ncheck.dataService.bo.view.TaskWithGroups;
import com.pelnenor.ncheck.ui.activity.alert.Severity;
import com.pelnenor.ncheck.ui.activity.alert.ToastHelper;
import com.pelnenor.ncheck.ui.activity.controlpanel.BaseControlPanelActivity;
import com.pelnenor.ncheck.ui.activity.controlpanel.common.ControlPanelCache;
import com.pelnenor.ncheck.ui.activity.controlpanel.master_detail.settings.CalendarDialogFragment;
import com.pelnenor.ncheck.ui.activity.controlpanel.master_detail.util.AttendanceRepository;
import com.pelnenor.ncheck.ui.activity.controlpanel.master_detail.util.EventLogAdapter;
import com.pelnenor.ncheck.ui.activity.controlpanel.master_detail.util.EventLogSelection;
import com.pelnenor.ncheck.ui.activity.util.ActiveUserAdapter;

import java.util.Calendar;
import java.util.List;

/**
 * @class      EventMasterActivity
 * @brief      Activity for master event detail
 */
public class EventMasterActivity extends BaseControlPanelActivity implements EventLogDetailFragment.EventLogActionListener{

    /**
     * Log tag passed to every AppLogger call in this activity.
     */
    private static final String TAG = "EventMasterActivity";

    /**
     * Day whose logs are listed; set to the current time in onCreate, shown as "dd MMMM yyyy" and
     * read by the background tasks, including through getCalendar.
     */
    private Calendar calendar;
    /**
     * True when the inflated layout contains frame_container; it decides whether details replace
     * that container or open EventDetailActivity. It is assigned at the end of onCreate, and the
     * click handlers read it at click time.
     */
    private boolean dualPane = false;
    /**
     * -1 means no user filter; loadEventLogs resets it to -1 whenever the user selector text is
     * empty.
     */
    public long selectedUserId = -1;
    /**
     * -1 means no task filter; it is reset the same way from the task selector text.
     */
    public long selectedTaskId = -1;
    /**
     * Result of the last load, written on the background thread; null after a failed load. The
     * item click handler indexes it by list position.
     */
    private List<EventLogView> eventLogs = null;
    private ListView dayReportList;
    private TextView noEventsText;
    private TextView selectedDateText;
    private AutoCompleteTextView taskSelector;
    private AutoCompleteTextView userSelector;

    /**
     * In single-pane layouts this does nothing. Otherwise it replaces the detail pane with a fresh
     * fragment for the given id, which is -1 when the day has no logs. The activity registers
     * itself as the fragment's listener so saves and removals come back here.
     */
    private void showDetailFragment(long currentEventLogId){
        if (dualPane) {
            Bundle data = new Bundle();
            data.putLong("Eventlogid", currentEventLogId);
            EventLogDetailFragment eventLogDetailFragment = new EventLogDetailFragment();
            eventLogDetailFragment.setListener(this);
            eventLogDetailFragment.setArguments(data);
            getFragmentManager().beginTransaction().replace(R.id.frame_container, eventLogDetailFragment).commit();
        }
    }

    @Override
    public void onEventLogSaved() {
        // Reloading makes the list and the default selection reflect the saved change.
        loadEventLogs();
    }

    @Override
    public void onEventLogRemoved(final long eventLogId) {
        // Deletes on a worker thread; the dialog is shown before and dismissed after on the UI
        // thread. Only the service return code is logged, and the list is reloaded whatever that
        // code was.
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

            ProgressDialog progressDialog;

            @Override
            protected Void doInBackground(Void... params) {
                NCheckServiceObject newResponse = MainController.getInstance().getDataService().deleteEventLog(eventLogId);
                AppLogger.logInfo(TAG,"DeleteEventLog: " + newResponse.getCode());
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // Dismissed first, because loadEventLogs opens its own progress dialog.
                progressDialog.dismiss();
                loadEventLogs();
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressDialog = ProgressDialog.show(EventMasterActivity.this, getString(R.string.remove), getString(R.string.removing_event_log));
            }
        };
        task.execute();
    }

    /**
     * Getter for calendar object
     * @return Calendar object
     */
    public Calendar getCalendar() {
        return calendar;
    }

    /**
     * Loads event logs for the selected date, user and task
     */
    public void loadEventLogs() {
        // The header is updated before the query, so it matches the calendar even if the load
        // fails.
        selectedDateText.setText(DateFormat.format("dd MMMM yyyy", calendar.getTime()));
        AsyncTask<Void, Void, Void> loadEventLogsTask = new AsyncTask<Void, Void, Void>(){

            ProgressDialog progressDialog;
            
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // Any exception leaves eventLogs null, which onPostExecute treats the same as
                    // an empty day.
                    eventLogs = AttendanceRepository.loadEventLogs(selectedUserId, selectedTaskId,
                            calendar.getTime(), false, false);
                } catch (Exception e) {
                    AppLogger.logInfo(TAG,e.toString());
                    eventLogs = null;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if (eventLogs != null) {
                    AppLogger.logInfo(TAG, "Number of event logs: " + eventLogs.size());
                }
                // For example, with 0 logs or a failed load, the "no events" text replaces the
                // list and a dual-pane detail gets id -1. With 3 logs, the adapter is rebuilt and
                // the first log becomes the selection shown in the detail pane.
                if (eventLogs == null || eventLogs.size() <= 0) {
                    noEventsText.setVisibility(View.VISIBLE);
                    dayReportList.setVisibility(View.GONE);
                    showDetailFragment(-1);
                } else {
                    noEventsText.setVisibility(View.GONE);
                    dayReportList.setVisibility(View.VISIBLE);
                    EventLogAdapter eventLogAdapter = new EventLogAdapter(
                            EventMasterActivity.this, eventLogs);
                    dayReportList.setAdapter(eventLogAdapter);
                    // Static shared selection, so code outside this activity sees which log is
                    // current.
                    EventLogSelection.selectedEventLog = eventLogs.get(0);

                    showDetailFragment(EventLogSelection.selectedEventLog.getEventLogId());
                }
                progressDialog.dismiss();
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressDialog = ProgressDialog.show(EventMasterActivity.this, getString(R.string.loading), getString(R.string.loading_event_data));
                // onPreExecute runs on the UI thread before doInBackground reads the ids. For
                // example, after task 7 was picked and its text erased, selectedTaskId becomes -1
                // and the query no longer filters by task.
                if (taskSelector.getText() == null || taskSelector.getText().toString().length() == 0) {
                    selectedTaskId = -1;
                }
                if (userSelector.getText() == null || userSelector.getText().toString().length() == 0) {
                    selectedUserId = -1;
                }
            }

        };
        loadEventLogsTask.execute();
    }

    /**
     * Create the activity
     * @param savedInstanceState Bundle object which includes state of activity when it was destroyed
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_master_event);

        ImageButton selectDateButton =  (ImageButton) findViewById(R.id.select_date_button);
        selectedDateText = (TextView)findViewById(R.id.selected_date_text);
        taskSelector = (AutoCompleteTextView) findViewById(R.id.autocomplete_select_task);
        userSelector = (AutoCompleteTextView) findViewById(R.id.atuocomplete_select_user);
        ImageButton expandShiftButton = (ImageButton) findViewById(R.id.expand_shift);
        ImageButton expandUserButton = (ImageButton) findViewById(R.id.expand_user);
        noEventsText = (TextView) findViewById(R.id.no_events);
        dayReportList = (ListView) findViewById(R.id.dayReport);
        // The list stays hidden, and "no events" stays visible, until the first load completes.
        dayReportList.setVisibility(View.GONE);
        dayReportList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Logs whose task instance is Deleted only raise a warning toast and leave the
                // current selection unchanged.
                EventLogView selectedeEventLog = (EventLogView) dayReportList.getAdapter().getItem(position);
                if (selectedeEventLog.getTaskInstanceStatus() == TaskInstanceStatus.Deleted) {
                    ToastHelper.show(getString(R.string.cant_modify),
                            getString(R.string.deleted_logs_cannot_be_modified), Severity.Warning,
                            EventMasterActivity.this);
                } else {
                    ((EventLogAdapter) dayReportList.getAdapter()).setSelectedEventId(selectedeEventLog.getEventLogId());
                    ((EventLogAdapter) dayReportList.getAdapter()).notifyDataSetChanged();

                    // The shared selection is taken from eventLogs at the same position as the
                    // clicked row.
                    EventLogSelection.selectedEventLog = eventLogs.get(position);

                    // "Eventlogid" is the same key used by showDetailFragment and the add action.
                    Bundle data = new Bundle();
                    data.putLong("Eventlogid", EventLogSelection.selectedEventLog.getEventLogId());

                    if (dualPane) {
                        EventLogDetailFragment eventLogDetailFragment = new EventLogDetailFragment();
                        eventLogDetailFragment.setListener(EventMasterActivity.this);
                        eventLogDetailFragment.setArguments(data);
                        getFragmentManager().beginTransaction().replace(R.id.frame_container, eventLogDetailFragment).commit();
                    } else {
                        // In single-pane layouts the arguments travel as a nested Bundle under the
                        // extra "bundle".
                        Intent intent = new Intent(EventMasterActivity.this, EventDetailActivity.class);
                        intent.putExtra("bundle",data);
                        startActivity(intent);
                    }
                }
            }
        });

        noEventsText.setVisibility(View.VISIBLE);

        //Expand collapse provider
        final ImageButton expandCollapseButton =  (ImageButton) findViewById(R.id.button_expand_collapse);
        final View filterView = findViewById(R.id.filter_view);
        // Toggles the filter panel. The icon shows "expand more" while collapsed and "expand less"
        // while expanded.
        expandCollapseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (filterView.getVisibility() == View.VISIBLE) {
                    expandCollapseButton.setImageResource(R.drawable.ic_expand_more_black_36dp);
                    filterView.setVisibility(View.GONE);
                } else {
                    expandCollapseButton.setImageResource(R.drawable.ic_expand_less_black_36dp);
                    filterView.setVisibility(View.VISIBLE);
                }
            }
        });

        // The list starts at the current day until another date is chosen.
        calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        selectedDateText.setText(DateFormat.format("dd MMMM yyyy", calendar.getTime()));

        //Set calendar popup
        selectDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // calendar dialog view
                AppLogger.logInfo(TAG, "Show the calendar dialog fragment");
                // The click handler only shows the dialog; no reload is started here.
                CalendarDialogFragment calendarDialog = new CalendarDialogFragment();
                calendarDialog.show(getFragmentManager(), "Calendar Fragment");
            }
        });

        // Task choices come from ControlPanelCache.getAttachedTasks; a plain ArrayAdapter displays
        // each item via its toString.
        final ArrayAdapter<TaskWithGroups> taskAdapter = new ArrayAdapter<>(this, R.layout.array_adapter_text_view, ControlPanelCache.getAttachedTasks());
        taskSelector.setAdapter(taskAdapter);
        taskSelector.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                TaskWithGroups item = taskAdapter.getItem(position);
                long taskId = item.getTaskId();
                // Picking the already active task does not start a second identical load.
                if (taskId != selectedTaskId) {
                    selectedTaskId = taskId;
                    loadEventLogs();
                }
            }
        });
        taskSelector.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only an emptied field reloads, and only when a task filter was active. The
                // actual reset to -1 happens in loadEventLogs.onPreExecute: with selectedTaskId 7
                // and the text cleared, the reload runs unfiltered. Typing text alone never
                // reloads.
                if (s.length() == 0) {
                    if (selectedTaskId != -1) {
                        loadEventLogs();
                    }
                }
            }
        });

        // User choices come from ControlPanelCache.getActiveUsers.
        final ActiveUserAdapter activeUserAdapter = new ActiveUserAdapter(this, ControlPanelCache.getActiveUsers());
        userSelector.setAdapter(activeUserAdapter);
        userSelector.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ActiveUserView item = (ActiveUserView) activeUserAdapter.getItem(position);
                long userId = item.getUserId();
                // As with tasks, reselecting the current user does not reload.
                if (userId != selectedUserId) {
                    selectedUserId = userId;
                    loadEventLogs();
                }
            }
        });
        userSelector.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Mirrors the task field: emptying it reloads only if a user filter was active,
                // and the id is reset inside loadEventLogs.
                if (s.length() == 0) {
                    if (selectedUserId != -1) {
                        loadEventLogs();
                    }
                }
            }
        });


        expandShiftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Lets the arrow button open the suggestion list without typing, and does nothing
                // if it is already open.
                if (!taskSelector.isPopupShowing()) {
                    taskSelector.showDropDown();
                }
            }
        });
        expandUserButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!userSelector.isPopupShowing()) {
                    userSelector.showDropDown();
                }
            }
        });

        // Determined after setContentView, because it depends on which layout resource was
        // inflated.
        dualPane = findViewById(R.id.frame_container) != null;
    }

    /**
     * Create the options menu from menu resource
     * @param menu the options menu in which we place our items
     * @return true for options menu to be displayed, false to not show it
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Items come from the event_master_options menu resource; returning true makes the menu
        // visible.
        getMenuInflater().inflate(R.menu.event_master_options, menu);
        return true;
    }

    /**
     * Called when an option menu is selected
     * @param item the selected menu item
     * @return true to consume item, false to not consume
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_add_event:
                Bundle data = new Bundle();
                data.putLong("Eventlogid", -1);       // Add new eventlog
                // Like an item click, dual-pane opens the blank detail in place, and single-pane
                // starts EventDetailActivity with the nested "bundle" extra.
                if (dualPane) {
                    EventLogDetailFragment eventLogDetailFragment = new EventLogDetailFragment();
                    eventLogDetailFragment.setListener(this);
                    eventLogDetailFragment.setArguments(data);
                    getFragmentManager().beginTransaction().replace(R.id.frame_container, eventLogDetailFragment).commit();
                } else {
                    Intent intent = new Intent(EventMasterActivity.this, EventDetailActivity.class);
                    intent.putExtra("bundle", data);
                    startActivity(intent);
                }
                return true;
            case R.id.action_re_evaluate:
                // Asks the data service to re-evaluate the shown day for the current control panel
                // user, whose id is sent as a string. The result is true only if the response
                // exists, has code Ok and carries a non-null value that is true. A null response
                // or any other code counts as failure.
                AsyncTask<Void, Void, Boolean> reEvaluateTask = new AsyncTask<Void, Void, Boolean>() {

                    ProgressDialog progressDialog;

                    @Override
                    protected Boolean doInBackground(Void... params) {
                        NCheckServiceObject<Boolean> newResponse = MainController.getInstance().getDataService().reEvaluateEventLogs(String.valueOf(ControlPanelCache.getCurrentUserId()), calendar.getTime());
                        if (newResponse != null && newResponse.getCode() == ReturnCode.Ok && newResponse.getValue() != null) {
                            return newResponse.getValue();
                        }
                        return false;
                    }

                    @Override
                    protected void onPostExecute(Boolean success) {
                        progressDialog.dismiss();
                        // On success a toast is shown and the list reloads. On failure a warning
                        // toast with an empty message is shown and the list is left as it was.
                        if (success) {
                            ToastHelper.show(getString(R.string.successfully_completed), getString(R.string.event_logs_are_reevaluated), Severity.Information, EventMasterActivity.this);
                            loadEventLogs();
                        } else {
                            ToastHelper.show(getString(R.string.reevaluation_failed), "", Severity.Warning, EventMasterActivity.this);
                        }
                        super.onPostExecute(success);
                    }

                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        progressDialog = ProgressDialog.show(EventMasterActivity.this, getString(R.string.re_evaluate), getString(R.string.re_evaluating_the_current_logs));
                    }
                };
                reEvaluateTask.execute();
                return true;
            case android.R.id.home:
                // app icon in action bar clicked; go home
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Handles activity results. Reloads event logs when the result is OK.
     * @param requestCode Activity request code
     * @param resultCode Activity result code
     * @param data Activity result data
     */
    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK triggers a reload; both codes are logged either way.
        if (resultCode == RESULT_OK) {
            loadEventLogs();
        }
        AppLogger.logInfo(TAG, " Result Code: " + resultCode +
                " Request Code: " + requestCode);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after onCreate and again on every return to this screen, such as coming back from
        // EventDetailActivity, so the list is refreshed each time it becomes visible.
        loadEventLogs();
    }
}
