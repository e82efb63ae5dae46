/*
 * Shows and edits one shift, held as a TaskWithGroups, in a control-panel detail pane, and writes
 * it back through the data service. onCreate takes the shift from ControlPanelCache by the index
 * in its arguments, or builds a default one for a negative index. It also turns the task's stored
 * start-plus-length intervals into absolute end times held in fields, which the time pickers set
 * up in onCreateView then edit. Per-user-group schedules load in the background the first time the
 * schedule section is expanded. Save validates input, then on a background thread rebuilds a Task,
 * saves it, syncs groups, schedules and optional back-dating, updates the cache and notifies the
 * listener; remove deletes the shift by its cache index.
 */
package com.pelnenor.ncheck.ui.activity.controlpanel.master_detail;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.pelnenor.ncheck.R;
import com.pelnenor.ncheck.control.MainController;
import com.pelnenor.ncheck.logging.AppLogger;
import com.pelnenor.ncheck.logging.SettingsManager;
import com.pelnenor.ncheck.dataService.bo.Task;
import com.pelnenor.ncheck.dataService.bo.TaskToUserGroupShedule;
import com.pelnenor.ncheck.dataService.bo.UserGroupWithTasks;
import com.pelnenor.ncheck.dataService.bo.common.EventExecutionPolicy;
import com.pelnenor.ncheck.dataService.bo.common.OccurrenceType;
import com.pelnenor.ncheck.dataService.bo.util.NCheckServiceObject;
import com.pelnenor.ncheck.dataService.bo.util.ReturnCode;
import com.pelnenor.ncheck.dataService.bo.view.TaskWithGroups;
import com.pelnenor.ncheck.dataService.util.DateUtils;
import com.pelnenor.ncheck.dataService.util.OperationMode;
import com.pelnenor.ncheck.ui.activity.controlpanel.common.ControlPanelCache;
import com.pelnenor.ncheck.ui.activity.controlpanel.master_detail.settings.TimePickerDialogFragment;
import com.pelnenor.ncheck.ui.activity.controlpanel.master_detail.util.ScheduleAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * Expects arguments holding a long "ShiftIndex", and a listener given through setShiftListener
 * before any save or remove finishes, since the result handlers call it directly.
 */
public class ShiftDetailFragment extends Fragment {
	
	private static final String TAG = "c";

    /**
     * Position of the shift in ControlPanelCache.getAttachedTasks(); a negative value means a new,
     * unsaved shift. After the first successful save it is set to the shift's cache position, so
     * later saves count as updates and remove can find it.
     */
    private int shiftIndex;
    /**
     * Date chosen for applying changes from; starts at the current time and is passed to
     * backDateTask when the apply-settings box is checked at save time.
     */
    private Calendar calendar;
    /**
     * The shift being edited. For an existing shift this is the object held in the cache, so
     * checkbox changes write into the cached task before any save.
     */
    private TaskWithGroups task;
    private OnShiftChangeListener shiftListener;
    /**
     * Assigned near the end of onCreateView, after the click handler that uses it; clicks arrive
     * only after the view exists, so the date dialog receives this listener.
     */
    private DatePickerDialog.OnDateSetListener dateSetListener;
    /**
     * Rows shown in the schedule list: every loaded schedule plus one placeholder per cached user
     * group that has none. Empty until the schedule section is first expanded.
     */
    private final List<TaskToUserGroupShedule> schedules = new ArrayList<TaskToUserGroupShedule>();
    /**
     * Schedules as returned by the service. The same objects also sit in schedules, so saveShift
     * decides added or removed groups by membership in this list combined with each object's
     * current availability flag.
     */
    private final List<TaskToUserGroupShedule> originalSchedules = new ArrayList<TaskToUserGroupShedule>();

    private EditText nameEditText;
    private Button startButton;
    private Button endButton;
    private Button minimumButton;

    private CheckBox checkRestrictCheckIn;
    private Button restrictCheckInStartButton;
    private Button restrictCheckInEndButton;
    private CheckBox checkRestrictCheckOut;
    private Button restrictCheckOutStartButton;
    private Button restrictCheckOutEndButton;
    private CheckBox checkOvertime;
    private Button overtimeStartButton;
    private Button overtimeEndButton;

    private CheckBox checkApplySettings;
    private Button applyChangesFromButton;
    private Dialog dateDialog;
    private Button saveButton;
    private Button removeButton;

    private ListView scheduleListView;
    private View loadingView;
    private View applyChangesView;

    /**
     * Shift end in seconds after midnight, derived from start plus span in onCreate; the task
     * stores a span instead, which saveShift rebuilds from this value.
     */
    private long endTimeSeconds;
    /**
     * Absolute interval bounds in seconds after midnight. The task stores each interval as a start
     * and a length, so onCreate adds the length to get the end and saveShift subtracts it again;
     * start 28800 and length 3600 give an end of 32400. For a new shift they stay 0.
     */
    private long restrictedInStart, restrictedInEnd, restrictedOutStart, restrictedOutEnd, overtimeStart, overtimeEnd;
	/**
	 * loadingSchedules is true while LoadSchedulesTask runs and schedulesLoaded once it has
	 * finished; together they let the expand button start the load only once.
	 */
	private boolean schedulesLoaded = false;
    private boolean loadingSchedules = false;

    public void setShiftListener(OnShiftChangeListener shiftListener) {
		this.shiftListener = shiftListener;
	}
    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public ShiftDetailFragment() {
    }

    /**
     * Builds day.month.year with no zero padding. Calendar.MONTH is zero-based, hence the +1, so
     * day 5 with month index 2 gives "5.3." followed by the year.
     */
    private String formatDate(Calendar calendar) {
        return calendar.get(Calendar.DAY_OF_MONTH) + "." + (calendar.get(Calendar.MONTH) + 1) + "." + calendar.get(Calendar.YEAR);
    }
    /**
     * Copies the edited state into the widgets; called after each picker change and once when the
     * view is built. A setChecked that changes a box fires its listener, which writes the same
     * flag back into task and sets the same enabled state.
     */
    private void refreshFields() {
        // Times are cast to int for DateUtils.timeOfDayAfter; the minimum work time goes through
        // the same formatter as the clock times.
        startButton.setText(DateUtils.timeOfDayAfter((int) task.getStartTimeSeconds()));
        endButton.setText(DateUtils.timeOfDayAfter((int) endTimeSeconds));
        minimumButton.setText(DateUtils.timeOfDayAfter((int) task.getWorkTmeInSeconds()));

        checkRestrictCheckIn.setChecked(task.isRestrictedIn());
        restrictCheckInStartButton.setText(DateUtils.timeOfDayAfter((int) restrictedInStart));
        restrictCheckInEndButton.setText(DateUtils.timeOfDayAfter((int) restrictedInEnd));
        restrictCheckInStartButton.setEnabled(task.isRestrictedIn());
        restrictCheckInEndButton.setEnabled(task.isRestrictedIn());

        checkRestrictCheckOut.setChecked(task.isRestrictedOut());
        restrictCheckOutStartButton.setText(DateUtils.timeOfDayAfter((int) restrictedOutStart));
        restrictCheckOutEndButton.setText(DateUtils.timeOfDayAfter((int) restrictedOutEnd));
        restrictCheckOutStartButton.setEnabled(task.isRestrictedOut());
        restrictCheckOutEndButton.setEnabled(task.isRestrictedOut());

        checkOvertime.setChecked(task.isEnableOT());
        overtimeStartButton.setText(DateUtils.timeOfDayAfter((int) overtimeStart));
        overtimeEndButton.setText(DateUtils.timeOfDayAfter((int) overtimeEnd));
        overtimeStartButton.setEnabled(task.isEnableOT());
        overtimeEndButton.setEnabled(task.isEnableOT());
    }
    /**
     * Validation runs first on the UI thread, and nothing is saved if it fails. The two final
     * lists are filled in onPreExecute and read in doInBackground, which AsyncTask runs after
     * onPreExecute.
     */
    private void saveShift() {
    	final List<Long> removedGroups = new ArrayList<Long>();
    	final List<Long> addedGroups = new ArrayList<Long>();
    	if(!validateInput())
			return;
        new AsyncTask<Void, Void, Boolean>() {
            private ProgressDialog progressDialog;
            private String shiftName;
            private boolean applySettings;
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Widget values are read here on the UI thread because doInBackground must not
                // touch views.
                progressDialog = ProgressDialog.show(getActivity(), getString(R.string.update), getString(R.string.updating_shift));
                shiftName = nameEditText.getText().toString();
                applySettings = checkApplySettings.isChecked();
                // A group is added when its schedule is now available but was not among the loaded
                // ones (a placeholder). It is removed when a loaded schedule is now unavailable.
                // If schedules were never loaded, both lists stay empty and no group change is
                // sent.
                for (final TaskToUserGroupShedule tugs : schedules) {
					if(tugs.isSheduleAvailable() && !originalSchedules.contains(tugs)){
						addedGroups.add(tugs.getUserGroup().getUserGroupId());
					}
					else if(!tugs.isSheduleAvailable() && originalSchedules.contains(tugs)){
						removedGroups.add(tugs.getUserGroup().getUserGroupId());
					}
				}
            }

            @Override
            protected Boolean doInBackground(Void... params) {
            	boolean isSuccess = false;
            	// A fresh Task is sent rather than task itself; it copies the task's fields and
            	// turns the fragment's absolute times back into stored form.
            	final Task dataTask = new Task();
            	dataTask.setTaskId(task.getTaskId());
            	dataTask.setDescription(shiftName);
            	dataTask.setStartTimeSeconds(task.getStartTimeSeconds());
            	// Handles overnight shifts: start 79200 (22:00) and end 21600 (06:00) give -57600,
            	// and adding 86400 yields a span of 28800, eight hours.
            	long span = endTimeSeconds - task.getStartTimeSeconds();
            	dataTask.setSpanTimeSeconds(span < 0 ? span + 86400L : span);
            	dataTask.setOccurrence(task.getOccurrence());
            	dataTask.setEventPolicy(task.getEventPolicy());
            	dataTask.setEditable(task.isEditable());
            	dataTask.setCreatedDate(task.getCreatedDate());
            	dataTask.setModifiedDate(task.getModifiedDate());
            	dataTask.setDefaultUserGroupId(task.getDefaultUserGroupId());
            	dataTask.setIsAttanedantEnabled(task.isAttanedantEnabled());
                dataTask.setWorkTmeInSeconds(task.getWorkTmeInSeconds());
                dataTask.setRestrictedIn(task.isRestrictedIn());
                dataTask.setRestrictedInStartInSeconds(restrictedInStart);
                // The stored value is the interval length, end minus start; validateInput requires
                // end above start only when the matching box is checked.
                dataTask.setRestrictedInEndInSeconds(restrictedInEnd - restrictedInStart);
                dataTask.setRestrictedOut(task.isRestrictedOut());
                dataTask.setRestrictedOutStartInSeconds(restrictedOutStart);
                dataTask.setRestrictedOutEndInSeconds(restrictedOutEnd - restrictedOutStart);
                dataTask.setEnableOT(task.isEnableOT());
                dataTask.setOTStartInSeconds(overtimeStart);
                dataTask.setOTEndInSeconds(overtimeEnd - overtimeStart);
            	// For a new shift the id sent is -1; the id returned by the service is adopted
            	// only in that case.
            	NCheckServiceObject<Long> taskResult = MainController.getInstance().getDataService()
            			.saveTask(String.valueOf(ControlPanelCache.getOperatorId()), String.valueOf(dataTask.getTaskId()), dataTask);
            	// Only the task save decides success; the group, schedule and back-date calls
            	// after it have their results ignored or only logged.
            	if (taskResult != null && taskResult.getCode() == ReturnCode.Ok) {
            		// A new shift takes the id returned by the service, so the group calls and
            		// schedules below refer to the saved task.
            		if(shiftIndex < 0){
            			task.setTaskId(taskResult.getValue());
            			dataTask.setTaskId(taskResult.getValue());
            		}
            		if(removedGroups.size() > 0){
            			MainController.getInstance().getDataService().removeUserGroupsFromTask(String.valueOf(task.getTaskId()), removedGroups);
            		}
            		if(addedGroups.size() > 0){
            			MainController.getInstance().getDataService().addUserGroupsToTask(String.valueOf(task.getTaskId()), addedGroups);
            		}
            		// Every schedule, placeholders included, is pointed at task so each carries
            		// the saved id; placeholders made for a new shift hold the -1 id from load
            		// time.
            		for (final TaskToUserGroupShedule schedule : schedules) {
						schedule.setTask(task);
					}
            		
            		// Sends the whole list, placeholders included; when schedules were never
            		// loaded the list is empty.
            		final NCheckServiceObject<Object> scheduleResult = MainController.getInstance().getDataService().updateSchedules(schedules);
            		if(scheduleResult !=null && scheduleResult.getCode() == ReturnCode.Ok){
            			AppLogger.logInfo(TAG, "Schedule successfully updated.");
            		}
            		
                    // Back-dating uses the picked calendar date and the shift start, and runs only
                    // if the apply box was checked when saving began.
                    if(applySettings){
                    	final NCheckServiceObject backDateResult = 
                    			MainController.getInstance().getDataService().backDateTask(calendar.getTime(), task.getStartTimeSeconds(), String.valueOf(task.getTaskId()));
                    	AppLogger.logInfo(TAG, "Back Date: " + (backDateResult != null ? backDateResult.getValue() : null));
                    }
                    // The cache receives the rebuilt task only after all service calls above have
                    // returned.
                    ControlPanelCache.addOrUpdateTask(dataTask);
                    isSuccess = true;
				}
            	return isSuccess;
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                super.onPostExecute(aBoolean);
                progressDialog.dismiss();
                if(aBoolean){
                	// shiftIndex still holds its value from before this save, so a non-negative
                	// value means an existing shift was updated.
                	if(shiftIndex >= 0){
                		shiftListener.onShiftUpdated();
                	}
                	else{
                		shiftListener.onShiftAdded();
                		// Finds the new shift in the cache by id so shiftIndex becomes its
                		// position. The (long) casts make this a numeric comparison. If no entry
                		// matches, the index stays negative and a later save again adopts the
                		// returned id and reports onShiftAdded.
                		for (int i = 0; i < ControlPanelCache.getAttachedTasks().size(); i++) {
                			if ((long) ControlPanelCache.getAttachedTasks().get(i).getTaskId() == (long) task.getTaskId()) {
                				shiftIndex = i;
                				break;
                			}
                		}
                	}
                	// Once the shift is saved, removal and apply-from-date are shown; onCreateView
                	// hides them for new shifts.
                	removeButton.setVisibility(View.VISIBLE);
        			applyChangesView.setVisibility(View.VISIBLE);
                	Toast.makeText(getActivity(), getString(R.string.shift_updated), Toast.LENGTH_LONG).show();
                }
                else{
                	// Reached when saveTask returns null or any code other than Ok.
                	Toast.makeText(getActivity(), getString(R.string.update_failed), Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }

    /**
     * Refuses to remove the last cached shift. The task to delete is looked up by shiftIndex, so
     * the index must still match its cache position when the background work runs.
     */
    private void removeShift() {

    	if(ControlPanelCache.getAttachedTasks().size() <= 1){
    		Toast.makeText(getActivity(), getString(R.string.at_least_one_shift_should_be_availlable), Toast.LENGTH_LONG).show();
    		return;
    	}

        new AsyncTask<Void, Void, Boolean>() {
            private ProgressDialog progressDialog;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressDialog = ProgressDialog.show(getActivity(), getString(R.string.remove), getString(R.string.removing_shift));
            }

            @Override
            protected Boolean doInBackground(Void... params) {
            	// The id to delete comes from the cache entry at shiftIndex, not from task.
            	NCheckServiceObject<Object> result = MainController.getInstance().getDataService().removeTask(String
            			.valueOf(ControlPanelCache.getOperatorId()), String.valueOf(ControlPanelCache.getAttachedTasks().get(shiftIndex).getTaskId()));
            	if(result != null && result.getCode() == ReturnCode.Ok){
            		// The cache entry is removed by index on the background thread, and only after
            		// the service reports Ok.
            		ControlPanelCache.removeAttachedTask(shiftIndex);
            		return true;
            	}
            	return false;
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                super.onPostExecute(aBoolean);
                progressDialog.dismiss();
                if(aBoolean){
                	// The listener decides what follows the removal; this fragment does not change
                	// its own views here.
                	shiftListener.onShiftRemoved();
                }
                else{
                	Toast.makeText(getActivity(), getString(R.string.update_failed), Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }

    /**
     * Mandatory callback method, which is invoked when the fragment is to be
     * created.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Requires getArguments() to be non-null. Only this branch sets task, which onCreateView
        // reads, so the arguments are expected to hold ShiftIndex.
        if (getArguments().containsKey("ShiftIndex")) {
            // The index travels as a long and is narrowed to int; negative values mean a new
            // shift.
            shiftIndex = (int) getArguments().getLong("ShiftIndex");
            Date currentTime = new Date(System.currentTimeMillis());
            if(shiftIndex >= 0){
            	// Uses the cached object itself, so the modified date set here changes the cache
            	// entry even if the user never saves.
            	task = ControlPanelCache.getAttachedTasks().get(shiftIndex);
            	task.setModifiedDate(currentTime);
            	restrictedInStart = task.getRestrictedInStartInSeconds();
            	// End is start plus stored length; a restricted check-in start of 25200 with
            	// length 7200 gives an end of 32400.
            	restrictedInEnd = task.getRestrictedInStartInSeconds() + task.getRestrictedInEndInSeconds();
            	restrictedOutStart = task.getRestrictedOutStartInSeconds();
            	restrictedOutEnd = task.getRestrictedOutStartInSeconds() + task.getRestrictedOutEndInSeconds();
            	overtimeStart = task.getOTStartInSeconds();
            	overtimeEnd = task.getOTStartInSeconds() + task.getOTEndInSeconds();
            }
            else{
            	// Defaults for a new shift: id -1 marks it unsaved, and LoadSchedulesTask skips
            	// the fetch for negative ids. The span is a full day of 86399 s from midnight,
            	// work time is 0 and every restriction is off; the interval fields stay 0.
            	final Task dataTask = new Task();
            	dataTask.setTaskId(-1L);
            	dataTask.setEnableOT(false);
            	dataTask.setRestrictedOut(false);
            	dataTask.setRestrictedIn(false);            	
            	dataTask.setStartTimeSeconds(0L);
            	dataTask.setSpanTimeSeconds(86399L);
            	dataTask.setWorkTmeInSeconds(0L);
            	dataTask.setCreatedDate(currentTime);
            	dataTask.setModifiedDate(currentTime);
            	dataTask.setOccurrence(OccurrenceType.Daily);
            	dataTask.setEventPolicy(EventExecutionPolicy.SequentialCircularMustComplete);
            	dataTask.setIsAttanedantEnabled(false);
            	task = new TaskWithGroups(dataTask);
            	task.setUserGroups(new ArrayList<>());
            }
            		
            // the end time wraps past midnight
            if(endTimeSeconds == 0){
            	endTimeSeconds = task.getStartTimeSeconds() + task.getSpanTimeSeconds();
            	if(endTimeSeconds / 3600L >= 24L){
            		endTimeSeconds -= 86400L;
            	}
            }
        }//end if
        
        // The apply-from date starts at the current time.
        calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_detail_shift, container, false);
        nameEditText = (EditText) root.findViewById(R.id.shift_name);
        startButton = (Button) root.findViewById(R.id.shift_start);
        endButton = (Button) root.findViewById(R.id.shift_end);
        minimumButton = (Button) root.findViewById(R.id.shift_minimum);

        checkRestrictCheckIn = (CheckBox) root.findViewById(R.id.check_restrict_checkin);
        restrictCheckInStartButton = (Button) root.findViewById(R.id.restrict_checkin_start);
        restrictCheckInEndButton = (Button) root.findViewById(R.id.restrict_checkin_end);
        // Each restriction checkbox enables its pair of time buttons and writes its flag to task,
        // which saveShift copies; validateInput reads the checkbox itself.
        checkRestrictCheckIn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(final CompoundButton arg0, final boolean arg1) {
				restrictCheckInStartButton.setEnabled(arg1);
				restrictCheckInEndButton.setEnabled(arg1);
				task.setRestrictedIn(arg1);
			}
        });

        checkRestrictCheckOut = (CheckBox) root.findViewById(R.id.check_restrict_checkout);
        restrictCheckOutStartButton = (Button) root.findViewById(R.id.restrict_checkout_start);
        restrictCheckOutEndButton = (Button) root.findViewById(R.id.restrict_checkout_end);
        checkRestrictCheckOut.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(final CompoundButton arg0, final boolean arg1) {
				restrictCheckOutStartButton.setEnabled(arg1);
				restrictCheckOutEndButton.setEnabled(arg1);
				task.setRestrictedOut(arg1);
			}
		});

        checkOvertime = (CheckBox) root.findViewById(R.id.check_restrict_overtime);
        overtimeStartButton = (Button) root.findViewById(R.id.restrict_overtime_start);
        overtimeEndButton = (Button) root.findViewById(R.id.restrict_overtime_end);
        checkOvertime.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(final CompoundButton arg0, final boolean arg1) {
				overtimeStartButton.setEnabled(arg1);
				overtimeEndButton.setEnabled(arg1);
				task.setEnableOT(arg1);
			}
		});

        checkApplySettings = (CheckBox) root.findViewById(R.id.check_apply_settings);
        applyChangesFromButton = (Button) root.findViewById(R.id.apply_changes_from);
        applyChangesView = root.findViewById(R.id.apply_changes_view);
        
        // Only enables the date button; the checked state is read when saving starts, to decide on
        // back-dating.
        checkApplySettings.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(final CompoundButton arg0, final boolean arg1) {
				applyChangesFromButton.setEnabled(arg1);
			}
		});
        final String dateText = formatDate(calendar);
        applyChangesFromButton.setText(dateText);

        loadingView = root.findViewById(R.id.progress_load_shedules);
        scheduleListView = (ListView) root.findViewById(R.id.shedule_list);
        
        final View userGroupView = root.findViewById(R.id.usergorupview);
        // The user-group section is hidden in online mode and shown in any other mode.
        if(SettingsManager.getInstance().getApplicationMode() == OperationMode.ONLINE){
        	userGroupView.setVisibility(View.GONE);
        }
        else{
        	userGroupView.setVisibility(View.VISIBLE);
        }
        final View scheduleView = root.findViewById(R.id.shedule_view);
        final ImageButton expandButton = (ImageButton) root.findViewById(R.id.button_expand_collapse);
        // Toggles the schedule section. The first expansion starts LoadSchedulesTask, and the two
        // flags block a second load while one runs or after it has finished. Until then schedules
        // is empty, so validation and saving see no schedules.
        expandButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				if(scheduleView.getVisibility() == View.VISIBLE){
					scheduleView.setVisibility(View.GONE);
					expandButton.setImageResource(R.drawable.ic_expand_more_black_36dp);
				}
				else{
					scheduleView.setVisibility(View.VISIBLE);
					expandButton.setImageResource(R.drawable.ic_expand_less_black_36dp);
					
					if (!loadingSchedules && !schedulesLoaded){
						loadingSchedules = true;
						new LoadSchedulesTask().execute();
					}
					
				}
			}
		});

        // Each time button opens a TimePickerDialogFragment seeded through the "TIME" argument
        // with its current value in seconds. A selected value of 0 or more replaces that value and
        // refreshFields redraws; a negative one changes nothing. The picker is dismissed either
        // way.
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                final TimePickerDialogFragment timePicker = new TimePickerDialogFragment();
                final Bundle args = new Bundle();
                args.putLong("TIME", task.getStartTimeSeconds());
                timePicker.setArguments(args);
                timePicker.setListener(new TimePickerDialogFragment.TimeSelectionListener() {
                    @Override
                    public void onTimeSelected(final int time) {
                        if (time >= 0) {
                            task.setStartTimeSeconds(time);
                            refreshFields();
                        }
                        timePicker.dismiss();
                    }
                });
                timePicker.show(getFragmentManager(), "TimePicker");
            }
        });

        // The end picker writes only endTimeSeconds; the span is recomputed from it when saving.
        endButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                final TimePickerDialogFragment timePicker = new TimePickerDialogFragment();
                final Bundle args = new Bundle();
                args.putLong("TIME", endTimeSeconds);
                timePicker.setArguments(args);
                timePicker.setListener(new TimePickerDialogFragment.TimeSelectionListener() {
                    @Override
                    public void onTimeSelected(final int time) {
                        if (time >= 0) {
                            endTimeSeconds = time;
                            refreshFields();
                        }
                        timePicker.dismiss();
                    }
                });
                timePicker.show(getFragmentManager(), "TimePicker");
            }
        });

        // Minimum work time uses the same picker; validateInput requires it to be non-zero and no
        // longer than the shift span.
        minimumButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                final TimePickerDialogFragment timePicker = new TimePickerDialogFragment();
                final Bundle args = new Bundle();
                args.putLong("TIME", task.getWorkTmeInSeconds());
                timePicker.setArguments(args);
                timePicker.setListener(new TimePickerDialogFragment.TimeSelectionListener() {
                    @Override
                    public void onTimeSelected(final int time) {
                        if (time >= 0) {
                            task.setWorkTmeInSeconds(time);
                            refreshFields();
                        }
                        timePicker.dismiss();
                    }
                });
                timePicker.show(getFragmentManager(), "TimePicker");
            }
        });

        // The restriction and overtime pickers edit the absolute bound fields, not task; saveShift
        // converts them to lengths.
        restrictCheckInStartButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				final TimePickerDialogFragment timePicker = new TimePickerDialogFragment();
                final Bundle args = new Bundle();
                args.putLong("TIME", restrictedInStart);
                timePicker.setArguments(args);
                timePicker.setListener(new TimePickerDialogFragment.TimeSelectionListener() {
                    @Override
                    public void onTimeSelected(final int time) {
                        if (time >= 0) {
                            restrictedInStart = time;
                            refreshFields();
                        }
                        timePicker.dismiss();
                    }
                });
                timePicker.show(getFragmentManager(), "TimePicker");
			}
        });

        restrictCheckInEndButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				final TimePickerDialogFragment timePicker = new TimePickerDialogFragment();
                final Bundle args = new Bundle();
                args.putLong("TIME", restrictedInEnd);
                timePicker.setArguments(args);
                timePicker.setListener(new TimePickerDialogFragment.TimeSelectionListener() {
                    @Override
                    public void onTimeSelected(final int time) {
                        if (time >= 0) {
                            restrictedInEnd = time;
                            refreshFields();
                        }
                        timePicker.dismiss();
                    }
                });
                timePicker.show(getFragmentManager(), "TimePicker");
			}
		});

        restrictCheckOutStartButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				final TimePickerDialogFragment timePicker = new TimePickerDialogFragment();
                final Bundle args = new Bundle();
                args.putLong("TIME", restrictedOutStart);
                timePicker.setArguments(args);
                timePicker.setListener(new TimePickerDialogFragment.TimeSelectionListener() {
                    @Override
                    public void onTimeSelected(final int time) {
                        if (time >= 0) {
                            restrictedOutStart = time;
                            refreshFields();
                        }
                        timePicker.dismiss();
                    }
                });
                timePicker.show(getFragmentManager(), "TimePicker");
			}
        });

        restrictCheckOutEndButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				final TimePickerDialogFragment timePicker = new TimePickerDialogFragment();
                final Bundle args = new Bundle();
                args.putLong("TIME", restrictedOutEnd);
                timePicker.setArguments(args);
                timePicker.setListener(new TimePickerDialogFragment.TimeSelectionListener() {
                    @Override
                    public void onTimeSelected(final int time) {
                        if (time >= 0) {
                            restrictedOutEnd = time;
                            refreshFields();
                        }
                        timePicker.dismiss();
                    }
                });
                timePicker.show(getFragmentManager(), "TimePicker");
			}
        });

        overtimeStartButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				final TimePickerDialogFragment timePicker = new TimePickerDialogFragment();
                final Bundle args = new Bundle();
                args.putLong("TIME", overtimeStart);
                timePicker.setArguments(args);
                timePicker.setListener(new TimePickerDialogFragment.TimeSelectionListener() {
                    @Override
                    public void onTimeSelected(final int time) {
                        if (time >= 0) {
                            overtimeStart = time;
                            refreshFields();
                        }
                        timePicker.dismiss();
                    }
                });
                timePicker.show(getFragmentManager(), "TimePicker");
			}
        });

        overtimeEndButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				final TimePickerDialogFragment timePicker = new TimePickerDialogFragment();
                final Bundle args = new Bundle();
                args.putLong("TIME", overtimeEnd);
                timePicker.setArguments(args);
                timePicker.setListener(new TimePickerDialogFragment.TimeSelectionListener() {
                    @Override
                    public void onTimeSelected(final int time) {
                        if (time >= 0) {
                            overtimeEnd = time;
                            refreshFields();
                        }
                        timePicker.dismiss();
                    }
                });
                timePicker.show(getFragmentManager(), "TimePicker");
			}
        });

        // Any open date dialog is dismissed before a new one is created, so only one is shown at a
        // time; it opens on the date now in calendar.
        applyChangesFromButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				if (dateDialog != null) {
		            dateDialog.dismiss();
		        }
		        final int year = calendar.get(Calendar.YEAR);
		        final int month = calendar.get(Calendar.MONTH);
		        final int day = calendar.get(Calendar.DAY_OF_MONTH);
		        dateDialog = new DatePickerDialog(getActivity(), dateSetListener, year, month, day);
		        dateDialog.show();
			}
        });

        // Fills in the name; saveShift reads the edited text in onPreExecute.
        nameEditText.setText(task.getDescription());

        refreshFields();

        saveButton = (Button) root.findViewById(R.id.buttonSave);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                saveShift();
            }
        });

        removeButton = (Button) root.findViewById(R.id.buttonRemove);
        removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Removal asks for confirmation first; the negative button adds no action of its
                // own.
                new AlertDialog.Builder(getActivity())
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(getString(R.string.confirm_delete))
                        .setMessage(getString(R.string.want_to_remove_the_shift))
                        .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int whichButton) {
                                removeShift();
                            }
                        })
                        .setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int i) {
                            }
                        })
                        .show();
            }
        });

        // Writes the picked date into calendar field by field and updates the button text;
        // monthOfYear is zero-based, like Calendar.MONTH.
        dateSetListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(final DatePicker view, final int year, final int monthOfYear, final int dayOfMonth) {
            	AppLogger.logInfo(TAG, "ToDateSetListener");
                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                calendar.set(Calendar.MONTH, monthOfYear);
                calendar.set(Calendar.YEAR, year);
                final String dateText = formatDate(calendar);
                applyChangesFromButton.setText(dateText);
            }
        };
        
        // A new shift has nothing to remove or back-date, so these controls stay hidden until the
        // first successful save shows them; INVISIBLE keeps the apply view's space in the layout.
        if(shiftIndex < 0){
        	removeButton.setVisibility(View.GONE);
        	applyChangesView.setVisibility(View.INVISIBLE);
        }
        return root;
    }

	/**
	 * Checks run in order and stop at the first failure, which shows an error on the name field or
	 * a toast. The order is: name not empty, end different from start, work time non-zero, span at
	 * least the work time, then each checked interval and each time-restricted schedule.
	 */
	private boolean validateInput() {
		nameEditText.setError(null);
        if (nameEditText.getText() == null || nameEditText.getText().toString().length() == 0) {
            nameEditText.setError(getString(R.string.msg_wrong_name));
            return false;
        }
        
        // Equal times would mean a span of 0, since the wrap only adds 86400 to negative
        // differences.
        if(endTimeSeconds == task.getStartTimeSeconds()){
        	Toast.makeText(getActivity(), getString(R.string.shift_start_and_end_time_cannot_be_equal), Toast.LENGTH_LONG).show();
			return false;
        }
        if(task.getWorkTmeInSeconds() == 0){
        	Toast.makeText(getActivity(), getString(R.string.please_enter_working_hours), Toast.LENGTH_LONG).show();
			return false;
        }
        // Same wrap as in saveShift: start 79200 and end 21600 give 28800, so a work time of 32400
        // (nine hours) fails here.
        long spanTimeSeconds = endTimeSeconds - task.getStartTimeSeconds();
    	spanTimeSeconds = spanTimeSeconds < 0 ? spanTimeSeconds + 86400L : spanTimeSeconds;
        if(spanTimeSeconds < task.getWorkTmeInSeconds()){
        	Toast.makeText(getActivity(), getString(R.string.shift_is_smaller_than_work_hours), Toast.LENGTH_LONG).show();
			return false;
        }
        // checking restricted check in time
        if(checkRestrictCheckIn.isChecked()){
        	// Bounds are absolute times of day compared directly, so an interval crossing
        	// midnight, such as 82800 to 3600, is rejected.
        	if(restrictedInStart >= restrictedInEnd){
            	Toast.makeText(getActivity(), getString(R.string.invalid_restricted_check_in_interval), Toast.LENGTH_LONG).show();
    			return false;
            }
        }
        
        // checking restricted check out time
        if(checkRestrictCheckOut.isChecked()){
        	if(restrictedOutStart >= restrictedOutEnd){
            	Toast.makeText(getActivity(), getString(R.string.invalid_restricted_check_out_interval), Toast.LENGTH_LONG).show();
    			return false;
            }
        }
        
        // checking overtime values
        if(checkOvertime.isChecked()){
        	if(overtimeStart >= overtimeEnd){
            	Toast.makeText(getActivity(), getString(R.string.invalid_overtime_interval), Toast.LENGTH_LONG).show();
    			return false;
            }
        }
        
        // checking schedule
        for (final TaskToUserGroupShedule schedule : schedules) {
        	if(schedule.isTimeRestricted()){
        		if(schedule.getStart() == null || schedule.getEnd() == null || DateUtils.parseIsoDateTime(schedule.getStart()).
    	    			after(DateUtils.parseIsoDateTime(schedule.getEnd()))){
        			Toast.makeText(getActivity(), getString(R.string.invalid_restricted_time_in_schedule), Toast.LENGTH_LONG).show();
        			return false;
        		}
        	}
		}
                
		return true;
	}
	
	/**
	 * Loads the shift's schedules and adds a placeholder for every cached user group without one.
	 * The lists are cleared in onPreExecute on the UI thread, filled in doInBackground, then
	 * handed to the adapter in onPostExecute.
	 */
	private class LoadSchedulesTask extends AsyncTask<Void, Void, Void>{
		@Override
		protected Void doInBackground(final Void... params) {
			// A new shift (negative id) has nothing stored, so its list holds only placeholders.
			if(task.getTaskId() >= 0){
				NCheckServiceObject paramResult = 
						MainController.getInstance().getDataService().getTaskSchedules(String.valueOf(ControlPanelCache.getOperatorId()), String.valueOf(task.getTaskId()));
				if(paramResult != null && paramResult.getCode() == ReturnCode.Ok && paramResult.getValue() != null){
					AppLogger.logInfo(TAG, "Number of items:" + ((List) paramResult.getValue()).size());
					// The raw casts take the service value to be a collection of
					// TaskToUserGroupShedule.
					originalSchedules.addAll((Collection) paramResult.getValue());
				}
			}
			List<UserGroupWithTasks> groups = ControlPanelCache.getUserGroups();
			// After this, schedules and originalSchedules share the same objects, which saveShift
			// depends on when it compares them.
			schedules.addAll(originalSchedules);
			// add an empty schedule for every user group that has none yet
			for (final UserGroupWithTasks userGroupWithTasks : groups) {
				boolean isContained = false;
				for (final TaskToUserGroupShedule item : schedules) {
					if(item.getUserGroup().getUserGroupId() == userGroupWithTasks.getUserGroupId()){
						isContained = true;
						break;
					}
				}
				if(!isContained){
					// A placeholder has an empty schedule string, no time restriction and its own
					// Task carrying the current id; saveShift later points it at task.
					final TaskToUserGroupShedule ts = new TaskToUserGroupShedule();
					ts.setUserGroup(userGroupWithTasks);
					ts.setSheduleString("");
					ts.setTimeRestricted(false);
					final Task placeholderTask = new Task();
					placeholderTask.setTaskId(task.getTaskId());
					ts.setTask(placeholderTask);
					schedules.add(ts);
				}
			}
			return null;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Both lists are emptied before the background fill, so a load starts from nothing.
			loadingView.setVisibility(View.VISIBLE);
			originalSchedules.clear();
			schedules.clear();
		}
		
		@Override
		protected void onPostExecute(final Void result) {
			super.onPostExecute(result);
			// The adapter is given the schedules list itself, so any change it makes to those
			// objects is what validateInput and saveShift read.
			final ScheduleAdapter adapter = new ScheduleAdapter(getActivity(), schedules);
			scheduleListView.setAdapter(adapter);
			// The flags are updated here on the UI thread, after the adapter is in place.
			schedulesLoaded = true;
			loadingSchedules = false;
			loadingView.setVisibility(View.GONE);
		}
		
	}

    /**
     * Callbacks run on the UI thread from the save and remove tasks: onShiftAdded after the first
     * save of a new shift, onShiftUpdated after saves of an existing one, onShiftRemoved after a
     * deletion.
     */
    public interface OnShiftChangeListener {
        void onShiftRemoved();

        void onShiftUpdated();

        void onShiftAdded();
    }
}
