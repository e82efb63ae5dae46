/*
 * Shows a form for creating or editing one event log entry and saves it through the data service
 * on a background task. onCreate picks the mode from the "Eventlogid" argument. A non-negative id
 * takes the entry held in EventLogSelection; otherwise a fresh admin entry stamped now is built.
 * The shared calendar holds the chosen date and time: the pickers write into it and the save reads
 * it back. onCreateView wires the views, fills them through populateForm and, for an existing
 * entry, loads its picture in the background. The listener set through setListener receives the
 * save and remove outcomes.
 */
package com.pelnenor.ncheck.ui.activity.controlpanel.master_detail;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.pelnenor.ncheck.R;
import com.pelnenor.ncheck.control.MainController;
import com.pelnenor.ncheck.dataService.bo.EventLog;
import com.pelnenor.ncheck.dataService.bo.EventLogDataModel;
import com.pelnenor.ncheck.dataService.bo.Task;
import com.pelnenor.ncheck.dataService.bo.User;
import com.pelnenor.ncheck.dataService.bo.util.EventLogType;
import com.pelnenor.ncheck.dataService.bo.util.NCheckServiceObject;
import com.pelnenor.ncheck.dataService.bo.util.ReturnCode;
import com.pelnenor.ncheck.dataService.bo.util.TaskEnrollEventData;
import com.pelnenor.ncheck.dataService.bo.util.TaskEnrollmentStatusCode;
import com.pelnenor.ncheck.dataService.bo.view.ActiveUserView;
import com.pelnenor.ncheck.dataService.bo.view.TaskWithGroups;
import com.pelnenor.ncheck.dataService.util.DateUtils;
import com.pelnenor.ncheck.logging.AppLogger;
import com.pelnenor.ncheck.ui.activity.alert.Severity;
import com.pelnenor.ncheck.ui.activity.alert.ToastHelper;
import com.pelnenor.ncheck.ui.activity.controlpanel.common.ControlPanelCache;
import com.pelnenor.ncheck.ui.activity.controlpanel.master_detail.util.EventLogSelection;
import com.pelnenor.ncheck.ui.activity.util.ActiveUserAutoCompleteAdapter;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class EventLogDetailFragment extends Fragment {

    /**
     * Log tag for the image-load message in the picture task.
     */
    private static final String TAG = "a";

    private EventLogActionListener listener;

    private EventLog eventLog;
    /**
     * -1 marks a new entry; onCreate replaces it from the arguments, and a successful save
     * replaces it with the id the service returns.
     */
    private long eventLogId = -1;

    private Button removeButton;
    private Spinner shiftSpinner;
    private AutoCompleteTextView userInput;
    private RadioButton checkInButton;
    private RadioButton checkOutButton;
    private TextView dateText;
    private TextView timeText;
    private EditText descriptionInput;
    private ImageView pictureView;
    private ProgressBar loadingBar;

    /**
     * Single holder of the entry's date and time: seeded in onCreate, changed by the picker
     * callbacks and read in saveEventLog for both the time stamp and the task start.
     */
    private final Calendar calendar = Calendar.getInstance();
    /**
     * Kept so a repeated tap dismisses the previous picker before a new one opens.
     */
    private Dialog dateDialog;
    private Dialog timeDialog;

    /**
     * Set either by picking an auto-complete suggestion or by populateForm; isInputValid refuses
     * to save a new entry while it is still null.
     */
    private User selectedUser;

    public void setListener(EventLogActionListener listener) {
        this.listener = listener;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without the key, eventLogId stays -1 and the form opens as a new entry.
        if(getArguments().containsKey("Eventlogid")){
            eventLogId = getArguments().getLong("Eventlogid");
        }

        if (eventLogId >= 0) {
            // The entry itself comes from the shared EventLogSelection field, not from the
            // arguments; only its id travels in the bundle.
            eventLog = EventLogSelection.selectedEventLog;
            // Seeding the calendar from the stored stamp makes the pickers and the date and time
            // labels start on it.
            calendar.setTime(eventLog.getTimeStamp());
        } else {
            eventLog = createNewEventLog();
            //... Default date time is now
            calendar.setTimeInMillis(System.currentTimeMillis());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_detail_event, container, false);

        shiftSpinner            = (Spinner) view.findViewById(R.id.spinner_shift);
        userInput               = (AutoCompleteTextView) view.findViewById(R.id.textUser);
        checkInButton           = (RadioButton) view.findViewById(R.id.radio_checkin);
        checkOutButton          = (RadioButton) view.findViewById(R.id.radio_checkout);
        dateText                = (TextView) view.findViewById(R.id.text_date);
        timeText                = (TextView) view.findViewById(R.id.text_time);
        ImageButton dateInput   = (ImageButton) view.findViewById(R.id.dateselector);
        ImageButton timeInput   = (ImageButton) view.findViewById(R.id.timeselector);
        descriptionInput        = (EditText) view.findViewById(R.id.text_description);
        loadingBar              = (ProgressBar) view.findViewById(R.id.progressLoading);
        pictureView             = (ImageView) view.findViewById(R.id.image_picture);

        // The spinner and populateForm's index lookup use the same cached list, so an index found
        // there is also a spinner position.
        ArrayAdapter<TaskWithGroups> shiftArrayAdapter = new ArrayAdapter<TaskWithGroups>(getActivity(), R.layout.array_adapter_text_view, ControlPanelCache.getAttachedTasks());
        shiftSpinner.setAdapter(shiftArrayAdapter);

        final ActiveUserAutoCompleteAdapter userArrayAdapter = new ActiveUserAutoCompleteAdapter(getActivity(), ControlPanelCache.getActiveUsers());
        userInput.setAdapter(userArrayAdapter);
        userInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only this callback sets selectedUser from the text field; typing without
                // choosing a suggestion leaves it unchanged.
                selectedUser = userArrayAdapter.getItem(position);
            }
        });

        dateInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(dateDialog != null) {
                    dateDialog.dismiss();
                }

                // The picker opens on the calendar's current date; the month is zero-based in both
                // Calendar and DatePickerDialog, so it passes through unchanged.
                int year = calendar.get(Calendar.YEAR);
                int month = calendar.get(Calendar.MONTH);
                int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);

                dateDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // Only the date fields change; the time of day already in the calendar is
                        // kept.
                        calendar.set(Calendar.YEAR, year);
                        calendar.set(Calendar.MONTH, monthOfYear);
                        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                        dateText.setText(DateUtils.DATE_FORMAT.format(calendar.getTime()));
                    }
                }, year, month, dayOfMonth);

                dateDialog.show();
            }
        });

        timeInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(timeDialog != null) {
                    timeDialog.dismiss();
                }

                int hour = calendar.get(Calendar.HOUR_OF_DAY);
                int minute = calendar.get(Calendar.MINUTE);

                // The final false selects a 12-hour clock in the picker.
                timeDialog = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        calendar.set(Calendar.MINUTE, minute);
                        // Seconds are zeroed so a picked time is exact to the minute, e.g. picking
                        // 09:30 gives 09:30:00 instead of keeping seconds from the earlier value.
                        calendar.set(Calendar.SECOND, 0);

                        timeText.setText(DateUtils.TIME_FORMAT.format(calendar.getTime()));
                    }
                }, hour, minute, false);

                timeDialog.show();
            }
        });

        Button saveButton = (Button) view.findViewById(R.id.buttonSave);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The only check before saving is the user check for a new entry; the other fields
                // are sent as they are.
                if(isInputValid()) {
                    saveEventLog();
                }
            }
        });

        removeButton  = (Button) view.findViewById(R.id.buttonRemove);
        // Remove starts hidden for a new entry; saveEventLog shows it once a save succeeds.
        if(eventLogId <= 0) {
            removeButton.setVisibility(View.GONE);
        }
        removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onEventLogRemoved(eventLogId);
            }
        });

        // Runs after every view field above is assigned, since it writes into them.
        populateForm();

        if(eventLogId >= 0) {
            // Loads the entry's picture off the main thread: doInBackground fetches and decodes,
            // and onPostExecute touches the views. The bar is hidden again whether or not a
            // picture came back.
            new AsyncTask<Void, Void, Void>() {

                private Bitmap bitmap;

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();

                    loadingBar.setVisibility(View.VISIBLE);
                }

                @Override
                protected Void doInBackground(Void... voids) {
                    final NCheckServiceObject<List<EventLogDataModel>> eventLogImage = MainController.getInstance().getDataService().getEventLogData(eventLogId);
                    // Only the first data item's image is decoded; an error code, a null response
                    // or an empty list leaves bitmap null and the image view untouched.
                    if (eventLogImage != null && eventLogImage.getCode() == ReturnCode.Ok && eventLogImage.getValue() != null && eventLogImage.getValue().size() > 0) {
                        AppLogger.logInfo(TAG, "Image available");

                        bitmap = BitmapFactory.decodeByteArray(
                                eventLogImage.getValue().get(0).getImageData(),
                                0,
                                eventLogImage.getValue().get(0).getImageData().length
                        );
                    }

                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);

                    if(bitmap != null) {
                        pictureView.setImageBitmap(bitmap);
                    }

                    loadingBar.setVisibility(View.INVISIBLE);

                }
            }.execute();
        }

        return view;
    }

    private boolean isInputValid() {
        // An existing entry keeps its original user, so only a new one needs a chosen user.
        if (eventLog.getEventLogId() < 0 && selectedUser == null) {
            Toast.makeText(getActivity(), R.string.no_user_selected, Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }

    /**
     * Copies the entry into the form. For an existing entry it also selects its shift and user and
     * disables both fields, so an edit can change only direction, date, time and description.
     */
    private void populateForm() {
        // indexOf matches these id-only probe objects only if equals compares ids. A user missing
        // from the active-users cache leaves the user field empty.
        if(eventLogId >= 0) {
            TaskWithGroups task = new TaskWithGroups();
            task.setTaskId(eventLog.getTaskId());
            shiftSpinner.setSelection(ControlPanelCache.getAttachedTasks().indexOf(task));
            ActiveUserView activeUser = new ActiveUserView();
            activeUser.setUserId(eventLog.getUserId());
            int userIndex = ControlPanelCache.getActiveUsers().indexOf(activeUser);
            if (userIndex >= 0) {
                selectedUser = ControlPanelCache.getActiveUsers().get(userIndex);
                userInput.setText(selectedUser.getFirstName() + " " + selectedUser.getLastName());
            }

            shiftSpinner.setEnabled(false);
            userInput.setEnabled(false);

            descriptionInput.setText(eventLog.getDescription());
        }

        // Event id 1 shows as check-in and any other value as check-out, matching saveEventLog,
        // which writes 1 or 2.
        if(eventLog.getEventId() == 1) {
            checkInButton.setChecked(true);
        } else {
            checkOutButton.setChecked(true);
        }

        // Both labels come from the calendar, which onCreate has already set for either mode.
        dateText.setText(DateUtils.DATE_FORMAT.format(calendar.getTime()));
        timeText.setText(DateUtils.TIME_FORMAT.format(calendar.getTime()));

        descriptionInput.setText(eventLog.getDescription());
    }

    /**
     * Builds the blank entry for create mode: customer from the cache, system and attendant ids of
     * -1, all dates now, event id 1 (check-in) and the admin log type. User, task times and
     * location are filled in later by saveEventLog.
     */
    private EventLog createNewEventLog() {
        final EventLog eventLog = new EventLog();

        Date now = new Date(System.currentTimeMillis());

        eventLog.setCustomerId(ControlPanelCache.getCustomerId());
        eventLog.setSystemId("-1");
        eventLog.setAttendantId(-1L);

        //... Date related
        eventLog.setModifiedDate(now);
        eventLog.setCreatedDate(now);

        //... Event
        eventLog.setLogType(EventLogType.Admin);
        eventLog.setEventId(1L);

        eventLog.setTimeStamp(now);


        eventLog.setDescription("");

        return eventLog;
    }

    /**
     * onPreExecute reads the views on the main thread, doInBackground fills the entry and calls
     * updateEventLog, and onPostExecute closes the progress dialog, shows the result and notifies
     * the listener on success.
     */
    private void saveEventLog() {
        new AsyncTask<Void, Void, Boolean>() {

            private ProgressDialog progressDialog;

            private User user;
            private Task task;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                progressDialog = ProgressDialog.show(
                        getActivity(),
                        getString(R.string.update),
                        getString(R.string.updating_event_log)
                );


                // The user is read here, on the main thread, and used only for a new entry in
                // doInBackground.
                if(eventLog.getEventLogId() < 0) {
                    user = selectedUser;
                }

                eventLog.setDescription(descriptionInput.getText().toString());
                // The spinner item is cast to TaskWithGroups. A new entry copies its shift times,
                // and every save uses its start time for the task start.
                task = (TaskWithGroups) shiftSpinner.getSelectedItem();

                // The radio state maps to event id 1 for check-in or 2 for check-out, the same
                // mapping populateForm reads back.
                eventLog.setEventId(checkInButton.isChecked() ? 1L : 2L);
            }

            @Override
            protected Boolean doInBackground(Void... voids) {
                // Only a new entry takes the user, the task's time spans and a "0" location; an
                // existing entry keeps the values it was loaded with.
                if(eventLog.getEventLogId() < 0) {
                    eventLog.setUserId(user.getUserId());
                    eventLog.setTaskId(task.getTaskId());
                    eventLog.setTaskEndInSeconds(task.getSpanTimeSeconds());
                    eventLog.setWorkTimeInSeconds(task.getWorkTmeInSeconds());
                    eventLog.setOTStartInSeconds(task.getOTStartInSeconds());
                    eventLog.setOTEndInSeconds(task.getOTEndInSeconds());

                    eventLog.setLat("0");
                    eventLog.setLon("0");
                }

                eventLog.setLogType(EventLogType.Admin);
                // The task start is derived from the picked date and the shift's start offset in
                // seconds; the time stamp is the full picked date and time.
                eventLog.setTaskStart(DateUtils.addSecondsFromMidnight(calendar.getTime(), task.getStartTimeSeconds()));
                eventLog.setTimeStamp(calendar.getTime());

                final NCheckServiceObject<TaskEnrollEventData> updateEventLogResponse = MainController.getInstance().getDataService().updateEventLog(eventLog);

                // Success needs all four: a response, an Ok code, a value, and the status
                // EnrolledForEvent. Anything else is reported as a failure.
                boolean saved = (updateEventLogResponse != null
                        && updateEventLogResponse.getCode() == ReturnCode.Ok
                        && updateEventLogResponse.getValue() != null
                        && updateEventLogResponse.getValue().getStatus() == TaskEnrollmentStatusCode.EnrolledForEvent);
                if (saved) {
                    // The entry is saved as a new row (an edit replaces the old one), so remove and
                    // a later save act on that row.
                    eventLogId = updateEventLogResponse.getValue().getInsertedId();
                    eventLog.setEventLogId(eventLogId);
                }
                return saved;
            }

            @Override
            protected void onPostExecute(Boolean success) {
                super.onPostExecute(success);

                progressDialog.dismiss();

                // Default caption for success; the failure branch overwrites it.
                String caption = getString(R.string.msg_successfully_updated);
                String description;
                Severity severity;

                if(success) {
                    description = getString(R.string.event_log_successfully_updated_with_database);
                    severity = Severity.Information;

                    listener.onEventLogSaved();

                    // After a successful save of a new entry, remove becomes usable and acts on
                    // the id just stored.
                    removeButton.setVisibility(View.VISIBLE);
                } else {
                    caption = getString(R.string.update_failed);
                    description = getString(R.string.event_log_update_failed);
                    severity = Severity.Warning;
                }

                ToastHelper.show(caption, description, severity, getActivity());
            }
        }.execute();
    }

    /**
     * Implemented by the host screen. onEventLogSaved follows a successful save, and
     * onEventLogRemoved passes the current id when remove is tapped; this fragment deletes nothing
     * itself.
     */
    public interface EventLogActionListener {
        void onEventLogSaved();
        void onEventLogRemoved(long eventLogId);
    }
}
