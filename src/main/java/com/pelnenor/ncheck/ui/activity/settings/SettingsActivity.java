/*
 * Hosts the app's preference screen and keeps SettingsManager and the default SharedPreferences in
 * step. onCreate copies the manager's flags into the preferences before the XML screen loads, and
 * onPause copies the edited values back and saves the document. Preference clicks open
 * FileExplorerActivity for restore (request 102) or backup (request 103), or they show a
 * ConnectionSettingsDialog fragment. A file result starts RestoreTask or BackupTask, each of which
 * shows a non-cancelable progress dialog (id 104 or 105) while it copies the database on a
 * background thread. As the ScannerSelectionListener, the activity receives the Bluetooth scanner
 * preference's chosen plugin and parameters and connects the device through the biometric client's
 * device manager.
 */
package com.pelnenor.ncheck.ui.activity.settings;

import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.pelnenor.devices.NDevice;
import com.pelnenor.ncheck.R;
import com.pelnenor.ncheck.control.MainController;
import com.pelnenor.ncheck.logging.AppLogger;
import com.pelnenor.ncheck.logging.AppStorage;
import com.pelnenor.ncheck.logging.FileUtils;
import com.pelnenor.ncheck.logging.SettingsManager;
import com.pelnenor.ncheck.ui.activity.util.FileExplorerActivity;
import com.pelnenor.plugins.NPlugin;
import com.pelnenor.util.NPropertyBag;

import java.io.File;
import java.io.IOException;

public final class SettingsActivity extends PreferenceActivity implements BluetoothFingerprintScannerPreference.ScannerSelectionListener {
    private static final String TAG = "SettingsActivity";

    /**
     * Writes the manager's current values under the same keys that onPause reads back, so the
     * preference widgets show the stored state.
     */
    private void saveSettingsToPreferences(SharedPreferences prefs) {
        final SettingsManager settings = SettingsManager.getInstance();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(getString(R.string.KEEP_SCREEN_ON), settings.isKeepScreenOn());
        editor.putBoolean(getString(R.string.SHOW_USER_LIST), settings.isShowUserList());
        editor.putBoolean(getString(R.string.PAIRING_DEVICES_BARCODE_AND_FACE), settings.isPairingBarcodeAndFace());
        editor.putBoolean(getString(R.string.PAIRING_DEVICES_RFID_AND_FACE), settings.isPairingRfidAndFace());
        editor.putBoolean(getString(R.string.DELAY_EXTRACTION), settings.isDelayExtraction());
        editor.putBoolean(getString(R.string.DEBUG_MODE), settings.isDebugEnabled());
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        editor.apply();
    }

    /**
     * Does nothing when either argument is null; any Throwable from connecting is caught, logged
     * and shown as a prompt to check the parameters.
     */
    @Override
    public void connect(NPlugin plugin, NPropertyBag parameterBag) {
        if (plugin != null && parameterBag != null) {
            try {
                // Runs on the calling thread, which is the UI thread when called from the
                // preference dialog's close.
                NDevice device = MainController.getInstance().getBiometricClient().getDeviceManager().connectToDevice(plugin, parameterBag);
                AppLogger.logInfo(TAG, "Device:" + device.getDisplayName() + " " + device.isAvailable());
            } catch (Throwable e) {
                AppLogger.logInfo(TAG, "Invalid argument" + e.toString());
                Toast.makeText(this, getString(R.string.settings_select_please_check_parameters), Toast.LENGTH_LONG).show();
            }
        }
        AppLogger.logInfo(TAG, "Connected");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes: 100 finishes this activity on cancel, 102 is the restore file pick and
        // 103 is the backup target pick; any other code is ignored.
        switch (requestCode) {
            case 100:
                if (resultCode == RESULT_CANCELED)
                    finish();
                break;
            case 102:
                if (RESULT_CANCELED == resultCode) {
                    Toast.makeText(getApplicationContext(), getString(R.string.msg_no_files_selected), Toast.LENGTH_LONG).show();
                    break;
                }
                if (RESULT_OK == resultCode) {
                    // FileExplorerActivity returns the chosen path in the "file" extra, which
                    // becomes params[0] of the task.
                    final String fileName = data.getStringExtra("file");
                    new RestoreTask().execute(fileName);
                    break;
                }
                break;
            case 103:
                if (RESULT_CANCELED == resultCode) {
                    Toast.makeText(getApplicationContext(), getString(R.string.msg_no_files_selected), Toast.LENGTH_LONG).show();
                    break;
                }
                if (RESULT_OK == resultCode) {
                    final String fileName = data.getStringExtra("file");
                    new BackupTask().execute(fileName);
                    break;
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActionBar().setHomeButtonEnabled(true);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Seeding comes before addPreferencesFromResource so the widgets read the manager's values
        // and not the XML defaults.
        saveSettingsToPreferences(prefs);
        addPreferencesFromResource(R.xml.settings_preferences);

        final Preference restDB = findPreference("RestoreDB");
        // Unlike the backup intent, this one sets no FileMode extra.
        final Intent restoreIntent = new Intent(getApplicationContext(), FileExplorerActivity.class);
        restDB.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(final Preference preference) {
                startActivityForResult(restoreIntent, 102);
                return true;
            }
        });

        final Preference backupDB = findPreference("BackupDB");
        backupDB.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                final Intent backupIntent = new Intent(getApplicationContext(), FileExplorerActivity.class);
                backupIntent.putExtra("FileMode", false);
                startActivityForResult(backupIntent, 103);
                return true;
            }
        });

        final Preference bluetoothFingerprintScanner = findPreference("BluetoothFPScanner");
        // Returning false rejects the change, so no value is persisted; the scanner preference
        // works through its own dialog and listener.
        bluetoothFingerprintScanner.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                AppLogger.logInfo(TAG, "Preference changed");
                return false;
            }
        });

        Preference connectionsSettings = findPreference(getString(R.string.CONNECTION_SETTINGS));
        connectionsSettings.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                FragmentManager fm = getFragmentManager();
                // Any dialog already attached under this tag is removed first, so showing again
                // never stacks a second connection settings dialog.
                Fragment fragment = fm.findFragmentByTag("connections_settings_fragment");
                if (fragment != null) {
                    fm.beginTransaction().remove(fragment).commit();
                }
                final ConnectionSettingsDialog dialog = new ConnectionSettingsDialog();
                dialog.show(fm, "connections_settings_fragment");
                return true;
            }
        });
        PreferenceCategory category = (PreferenceCategory) findPreference("general_settings");
    }

    /**
     * Called through showDialog by the two tasks; an unknown id yields null. Both dialogs are
     * non-cancelable, so the user cannot leave while a copy runs.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        ProgressDialog progressDialog;
        String message;
        switch (id) {
            case 104:
                AppLogger.logInfo(TAG, "showing progress dialog");
                progressDialog = new ProgressDialog(this);
                message = getString(R.string.restoring);
                break;
            case 105:
                AppLogger.logInfo(TAG, "showing progress dialog");
                progressDialog = new ProgressDialog(this);
                message = getString(R.string.backup_database);
                break;
            default:
                progressDialog = null;
                message = "";
        }
        if (progressDialog != null) {
            progressDialog.setMessage(message);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(false);
        }
        return progressDialog;
    }

    @Override
    protected void onPause() {
        // Each default applies only to a key that was never written; saveSettingsToPreferences
        // writes all six keys in onCreate.
        final SettingsManager settings = SettingsManager.getInstance();
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        settings.setKeepScreenOn(prefs.getBoolean(getString(R.string.KEEP_SCREEN_ON), false));
        settings.setShowUserList(prefs.getBoolean(getString(R.string.SHOW_USER_LIST), true));
        settings.setPairingBarcodeAndFace(prefs.getBoolean(getString(R.string.PAIRING_DEVICES_BARCODE_AND_FACE), false));
        settings.setPairingRfidAndFace(prefs.getBoolean(getString(R.string.PAIRING_DEVICES_RFID_AND_FACE), false));
        settings.setDelayExtraction(prefs.getBoolean(getString(R.string.DELAY_EXTRACTION), true));
        settings.setDebugMode(prefs.getBoolean(getString(R.string.DEBUG_MODE), false));
        settings.saveDocument();
        // AppLogger reloads its settings only after the document has been saved.
        AppLogger.refreshSettings();
        super.onPause();
    }

    /**
     * Copies the chosen backup into the temporary database file and sets the "Restore" preference
     * flag. On success the activity finishes with RESULT_OK and an IS_RESTART extra.
     */
    private class RestoreTask extends AsyncTask<String, Integer, Boolean> {
        @Override
        protected Boolean doInBackground(String... params) {
            return doRestore(params);
        }

        protected Boolean doRestore(String... params) {
            try {
                final File restoreFrom = new File(params[0]);
                final File restoreTo = new File(AppStorage.TEMP_DB_FILE);
                FileUtils.copyFile(restoreFrom, restoreTo, true);
                final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this);
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("Restore", true);
                // commit() writes synchronously, which is allowed on this background thread and
                // puts the flag on disk before the activity finishes.
                editor.commit();
                AppLogger.logInfo(TAG, "Flag set to restore!" + settings.getBoolean("Restore", false));
                return true;
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            onRestoreFinished(aBoolean);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showDialog(104);
        }

        /**
         * Runs on the UI thread through onPostExecute; the progress dialog is dismissed on both
         * outcomes.
         */
        protected void onRestoreFinished(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                final Intent intent = new Intent();
                intent.putExtra("IS_RESTART", true);
                SettingsActivity.this.setResult(RESULT_OK, intent);
                SettingsActivity.this.finish();
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.invalid_backup_file), Toast.LENGTH_LONG).show();
            }
            SettingsActivity.this.dismissDialog(104);
        }
    }

    /**
     * Copies the live database file to the chosen path and reports the outcome by toast.
     */
    private class BackupTask extends AsyncTask<String, Integer, Boolean> {
        @Override
        protected Boolean doInBackground(String... params) {
            return doBackup(params);
        }

        @Override
        protected void onPostExecute(Boolean backupSuccess) {
            onBackupFinished(backupSuccess);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showDialog(105);
        }

        protected Boolean doBackup(String... paths) {
            try {
                final File sourceLocation = new File(AppStorage.DATABASE_FILE);
                final File targetLocation = new File(paths[0]);
                FileUtils.copyFile(sourceLocation, targetLocation, true);
                return true;
            } catch (IOException e) {
                return false;
            }
        }

        protected void onBackupFinished(Boolean aVoid) {
            super.onPostExecute(aVoid);

            if (aVoid) {
                Toast.makeText(getApplicationContext(), getString(R.string.backup_completed), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.backup_failed), Toast.LENGTH_LONG).show();
            }
            // Dismissed whatever the result, so the spinner never outlives the task.
            dismissDialog(105);
        }
    }
}
