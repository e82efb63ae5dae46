/*
 * Lets the user name an external scanner service by an action string, and then either configure it
 * or clear the stored configuration. Pressing the button with a non-empty name launches an
 * activity for that action. The result extras of that activity supply the service package and
 * class names, which are saved with the name through SettingsManager before this activity
 * finishes. An empty name instead asks for confirmation and then clears all three values. In
 * onCreate the field is prefilled from the saved service name.
 */
package com.pelnenor.ncheck.ui.activity.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.pelnenor.ncheck.R;
import com.pelnenor.ncheck.capture.Defaults;
import com.pelnenor.ncheck.logging.SettingsManager;

public class ExternalScannerPreferenceActivity extends Activity {

    /**
     * Holds the action string; onActivityResult reads it again when storing the service name.
     */
    private EditText serviceNameField;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only results for the request code used by the configure button are handled here; all
        // other codes go to the superclass.
        if (requestCode == Defaults.initialValue) {
            if (resultCode == Activity.RESULT_OK) {
                // A successful reply is expected to carry the service class and package names
                // under these two keys.
                String serviceClassName = data.getExtras().getString("com.pelnenor.ncheck.sdk.config.serviceclassname");
                String servicePackageName = data.getExtras().getString("com.pelnenor.ncheck.sdk.config.servicepackagename");
                SettingsManager.getInstance().setExternalService(serviceNameField.getText().toString(), servicePackageName, serviceClassName);
                // Saved at once, so the new service is kept after this screen closes.
                SettingsManager.getInstance().saveDocument();
                Toast.makeText(ExternalScannerPreferenceActivity.this, R.string.external_scanner_configured, Toast.LENGTH_LONG).show();
                finish();
            } else {
                // Any result other than RESULT_OK, including a cancel, is shown as an invalid
                // service name on the field.
                serviceNameField.setError(getString(R.string.invalid_service_name));
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_external_scanner_preference);
        serviceNameField = (EditText) findViewById(R.id.edit_text_action);
        Button configureButton = (Button) findViewById(R.id.action_configure_settings);
        configureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((serviceNameField.getText() != null) && (serviceNameField.getText().toString().length() > 0)) {

                    Intent intent = new Intent();
                    // The typed text becomes the intent action, so whichever activity handles that
                    // action supplies the configuration.
                    intent.setAction(serviceNameField.getText().toString());
                    try {
                        // A launch failure, such as no activity handling the action, is shown as a
                        // short toast carrying the exception message.
                        startActivityForResult(intent, Defaults.initialValue);
                    } catch (Exception e) {
                        Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // An empty field means clear; the dialog has only a positive button, so
                    // dismissing it keeps the current configuration.
                    new AlertDialog.Builder(ExternalScannerPreferenceActivity.this)
                            .setTitle(R.string.confirm)
                            .setMessage(R.string.confirm_clear_scanner_config)
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    SettingsManager.getInstance().setExternalService(null, null, null);
                                    SettingsManager.getInstance().saveDocument();
                                    Toast.makeText(ExternalScannerPreferenceActivity.this, R.string.external_scanner_config_cleared, Toast.LENGTH_LONG).show();
                                    finish();
                                }
                            }).create().show();
                }
            }
        });

        // Prefilling with the stored name lets a press of the button run the configuration again
        // for the same action.
        String serviceName = SettingsManager.getInstance().getExternalServiceName();
        if (serviceName != null) {
            serviceNameField.setText(serviceName);
        }
    }
}
