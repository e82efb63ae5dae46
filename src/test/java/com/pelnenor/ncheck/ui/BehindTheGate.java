package com.pelnenor.ncheck.ui;

import android.app.Application;
import android.os.AsyncTask;
import android.os.Environment;

import com.pelnenor.lang.NCore;
import com.pelnenor.ncheck.control.DeviceSettings;
import com.pelnenor.ncheck.control.MainController;
import com.pelnenor.ncheck.dataService.attendance.query.DatabaseUpgrader;
import com.pelnenor.ncheck.logging.AppStorage;
import com.pelnenor.ncheck.logging.SettingsManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Test set-up for the screens behind the licence gate: does what LauncherActivity does before and
 * after its licence check (the check itself is not passed here: it always refuses), so a test can
 * then start the kiosk, the settings or the control panel. AsyncTasks run on the calling thread;
 * their results arrive when the main looper is idled.
 */
public final class BehindTheGate {

    private BehindTheGate() {
    }

    public static Application enter() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Application context = RuntimeEnvironment.getApplication();
        SettingsManager.setContext(context);
        AppStorage.ensureDirectories();
        AppStorage.copyInitialFiles(context);
        NCore.setContext(context);
        DatabaseUpgrader.upgradeMainDatabase(context);
        DeviceSettings.initialize(context);
        MainController.initialize(context);
        MainController.getInstance().refreshSettings();
        return context;
    }
}
