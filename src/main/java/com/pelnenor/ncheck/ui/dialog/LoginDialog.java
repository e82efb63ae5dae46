/*
 * Builds a dialog with a login-name field and, unless the "master" argument is true, a masked
 * password field, and reports the outcome to a LoginListener. OK passes both field texts to
 * onLogin. The Cancel button, the back key and an outside touch each end in exactly one
 * onCancelled. With no listener set, every outcome is dropped, so setListener must be called
 * before the user acts.
 */
package com.pelnenor.ncheck.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.pelnenor.ncheck.R;

/**
 * Login name and password of a user checking in or out. Arguments: "login" (login name to show)
 * and "master" (the keyboard is a pairing master key: only the login name is asked for).
 */
public class LoginDialog extends DialogFragment {

    /**
     * Kept only in this field and not in the arguments, so a fragment the system recreates has no
     * listener until setListener is called again.
     */
    private LoginListener listener;

    public interface LoginListener {
        void onLogin(String id, String secret);

        void onCancelled();
    }

    public void setListener(LoginListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Missing arguments fall back to an empty Bundle, so the login name starts blank and
        // master defaults to false.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);

        final EditText loginField = new EditText(getActivity());
        loginField.setHint(R.string.login_name);
        loginField.setSingleLine();
        loginField.setText(args.getString("login", ""));
        layout.addView(loginField);

        final EditText passwordField = new EditText(getActivity());
        passwordField.setHint(R.string.password);
        passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // In master mode the password field is built but never added to the layout, so it stays
        // empty and OK sends an empty string as the secret.
        if (!args.getBoolean("master", false)) {
            layout.addView(passwordField);
        }

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.login)
                .setView(layout)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onLogin(loginField.getText().toString(), passwordField.getText().toString());
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onCancelled();
                        }
                    }
                })
                .create();
    }

    /**
     * Only the back key or an outside touch lands here, not the Cancel button, which reports on
     * its own; so no exit path reports onCancelled twice.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (listener != null) {
            listener.onCancelled();
        }
    }
}
