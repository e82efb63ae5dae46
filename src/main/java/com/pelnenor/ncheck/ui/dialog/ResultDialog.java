/*
 * Shows the outcome of one recorded event and closes itself SHOW_TIME after it becomes visible.
 * setDetails must run before the dialog is shown, because onCreateDialog builds the title,
 * message, buttons and icon from the fields it fills. onStart posts the auto-dismiss on the main
 * looper, and onDismiss removes that post and notifies the listener. This happens whether the
 * user, the timer or the cancel-event button closed the dialog.
 */
package com.pelnenor.ncheck.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateFormat;

import com.pelnenor.ncheck.R;
import com.pelnenor.ncheck.control.ActiveUserCache;
import com.pelnenor.ncheck.dataService.bo.Event;

import java.util.Date;

/**
 * The event just recorded for a user: name, event, time and worked hours. Closes by itself after
 * a few seconds; the event can be cancelled (deleted) from here.
 */
public class ResultDialog extends DialogFragment {
    /**
     * Delay in milliseconds from onStart to the automatic dismiss: 5000 ms, which is 5 seconds.
     */
    private static final long SHOW_TIME = 5000;

    private ResultListener listener;
    private long userId;
    private long eventId;
    private String userName;
    private Event event;
    private Date timestamp;
    private String[] workedHours;
    /**
     * Bound to the main looper so that autoDismiss runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable autoDismiss = new Runnable() {
        @Override
        public void run() {
            // Allowing state loss lets the timer close the dialog even after the activity has
            // saved its state, where a plain dismiss would throw.
            dismissAllowingStateLoss();
        }
    };

    public interface ResultListener {
        void onDismissed();

        void onCancelEvent(long eventId);
    }

    /**
     * workedHours is varargs: each entry becomes its own line in the message, and passing none
     * gives an empty array and no lines.
     */
    public void setDetails(ResultListener listener, long userId, long eventId, String userName, Event event,
                           Date timestamp, String... workedHours) {
        this.listener = listener;
        this.userId = userId;
        this.eventId = eventId;
        this.userName = userName;
        this.event = event;
        this.timestamp = timestamp;
        this.workedHours = workedHours;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        StringBuilder message = new StringBuilder();
        if (event != null) {
            message.append(event.getDescription()).append('\n');
        }
        if (timestamp != null) {
            message.append(DateFormat.getDateFormat(getActivity()).format(timestamp)).append(' ')
                    .append(DateFormat.getTimeFormat(getActivity()).format(timestamp)).append('\n');
        }
        if (workedHours != null) {
            for (String hours : workedHours) {
                message.append(getString(R.string.worked_hours, hours)).append('\n');
            }
        }
        // trim drops the newline left after the last appended line; with no event, time or hours
        // the message is empty.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(userName)
                .setMessage(message.toString().trim())
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(R.string.cancel_event, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Relies on the listener passed to setDetails and reports the eventId
                        // given there.
                        listener.onCancelEvent(eventId);
                    }
                });
        // The photo is looked up in ActiveUserCache by userId; with nothing cached, the dialog has
        // no icon.
        byte[] photo = ActiveUserCache.getInstance().getUserPhoto(userId);
        if (photo != null) {
            builder.setIcon(new android.graphics.drawable.BitmapDrawable(getResources(),
                    BitmapFactory.decodeByteArray(photo, 0, photo.length)));
        }
        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The countdown starts when the dialog becomes visible, not when it is created.
        handler.postDelayed(autoDismiss, SHOW_TIME);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Removing the pending runnable first keeps it from firing a second dismiss after the
        // dialog has already closed.
        handler.removeCallbacks(autoDismiss);
        super.onDismiss(dialog);
        if (listener != null) {
            listener.onDismissed();
        }
    }
}
