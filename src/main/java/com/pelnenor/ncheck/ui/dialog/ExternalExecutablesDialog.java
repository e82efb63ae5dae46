/*
 * Builds an alert listing every executable that ExternalExecutables returns, one row per entry.
 * The path is on the first line and the event and peripheral descriptions, joined by " / ", are on
 * the second. When there are no rows, a fixed message takes the place of the list. Rows have no
 * click handler, and OK only closes the dialog.
 */
package com.pelnenor.ncheck.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.pelnenor.ncheck.R;
import com.pelnenor.ncheck.control.ExternalExecutables;
import com.pelnenor.ncheck.dataService.bo.ExternalExecutable;

import java.util.ArrayList;
import java.util.List;

/**
 * The executables (HTTP addresses) the server configured for this device, with the events and
 * peripherals that trigger them.
 */
public class ExternalExecutablesDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        List<String> rows = new ArrayList<String>();
        List<ExternalExecutable> executables = ExternalExecutables.getExecutables();
        // A null list is treated like an empty one, which leads to the fixed message below.
        if (executables != null) {
            for (ExternalExecutable executable : executables) {
                rows.add(executable.getExecutablePath() + "\n" + executable.getEventDescription()
                        + " / " + executable.getPeripheralDescription());
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.external_executables)
                .setPositiveButton(android.R.string.ok, null);
        if (rows.isEmpty()) {
            builder.setMessage(R.string.no_external_executables);
        } else {
            // With a null listener, tapping a row just closes the dialog.
            builder.setItems(rows.toArray(new String[rows.size()]), null);
        }
        return builder.create();
    }
}
