/*
 * A title-less dialog that closes itself five seconds after each resume, first calling the
 * optional timeout listener. The active flag is cleared in onPause and set in onResume, and the
 * timer task checks it, so a dialog that is paused when the delay ends stays open. The timer task
 * runs on the Timer's own background thread, not the UI thread.
 */
package com.pelnenor.ncheck.ui.activity.controlpanel.master_detail.settings;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.pelnenor.ncheck.R;

import java.util.Timer;
import java.util.TimerTask;

public class RfidCaptureDialog extends DialogFragment {

    /**
     * Read by the timer task to decide whether the timeout still applies.
     */
    private boolean active = true;
    private OnTimeoutListener timeoutListener;

    public RfidCaptureDialog() {
    }

    public void setTimeoutListener(OnTimeoutListener timeoutListener) {
        this.timeoutListener = timeoutListener;
    }

    public interface OnTimeoutListener {
        void onTimeout();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // requestFeature must come before content is added, which is why it is done here, before
        // onCreateView supplies the layout.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_rfidcapture, container);
    }

    @Override
    public void onPause() {
        active = false;
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        active = true;
        // Each resume schedules its own five-second task, and a task from an earlier resume also
        // fires if active is true again by then.
        new Timer().schedule(new TimerTask() {
            @Override
            public void run () {
                if (active) {
                    if (timeoutListener != null) {
                        timeoutListener.onTimeout();
                    }
                    dismiss();
                }
            }
        }, 5000);
    }
}
