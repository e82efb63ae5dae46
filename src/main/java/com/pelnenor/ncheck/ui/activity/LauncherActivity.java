package com.pelnenor.ncheck.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.nt.license.LicManager;
import com.pelnenor.lang.NCore;
import com.pelnenor.licensing.LibraryCheck;
import com.pelnenor.ncheck.control.AppSettings;
import com.pelnenor.ncheck.control.AppState;
import com.pelnenor.ncheck.control.DeviceSettings;
import com.pelnenor.ncheck.control.MainController;
import com.pelnenor.ncheck.dataService.attendance.query.DatabaseUpgrader;
import com.pelnenor.ncheck.logging.AppLogger;
import com.pelnenor.ncheck.logging.AppStorage;
import com.pelnenor.ncheck.logging.SettingsManager;
import com.pelnenor.ncheck.ui.activity.licensing.LicensingActivity;

import java.io.File;

/**
 * The program's start. Prepares settings, storage and the SDK, obtains the licences (the licensing
 * screen when they are refused), then runs the kiosk for a result: RESULT_OK restarts it,
 * RESULT_CANCELED releases the licences and quits.
 */
public class LauncherActivity extends Activity {

    private static final String TAG = "LauncherActivity";
    private static final int REQUEST_LICENSING = 1;
    private static final int REQUEST_CLIENT = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context context = getApplicationContext();
        SettingsManager.setContext(context);
        try {
            AppStorage.ensureDirectories();
            AppStorage.copyInitialFiles(context);
        } catch (Exception e) {
            AppLogger.logError(TAG, "Storage not ready", e);
            finish();
            return;
        }
        if (!LibraryCheck.check()) {
            finish();
            return;
        }
        NCore.setContext(context);
        start();
    }

    private void start() {
        if (!LicManager.obtainLicenses()) {
            AppLogger.logInfo(TAG, "Licenses not obtained");
            AppSettings.setState(AppState.NoLicense);
            startActivityForResult(new Intent(this, LicensingActivity.class), REQUEST_LICENSING);
            return;
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        if (preferences.getBoolean("Restore", false)) {
            // SettingsActivity's restore copies the backup to the temporary file; it takes the
            // live database's place here, before anything opens it.
            new File(AppStorage.TEMP_DB_FILE).renameTo(new File(AppStorage.DATABASE_FILE));
            preferences.edit().putBoolean("Restore", false).commit();
        }
        DatabaseUpgrader.upgradeMainDatabase(this);
        DeviceSettings.initialize(this);
        MainController.initialize(getApplicationContext());
        MainController.getInstance().refreshSettings();
        startActivityForResult(new Intent(this, ClientActivity.class), REQUEST_CLIENT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_LICENSING) {
            if (LicManager.obtainLicenses()) {
                start();
            } else {
                finish();
            }
        } else if (resultCode == RESULT_OK) {
            AppLogger.logInfo(TAG, "Restarting");
            start();
        } else {
            LicManager.releaseLicensedComponents();
            finish();
        }
    }
}
