package com.pelnenor.ncheck.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.pelnenor.ncheck.R;
import com.pelnenor.ncheck.logging.AppStorage;
import com.pelnenor.ncheck.logging.SettingsManager;
import com.pelnenor.ncheck.ui.activity.settings.SettingsActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Settings jobs (P), started behind the licence gate. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private ActivityController<SettingsActivity> controller;
    private SettingsActivity settings;

    @Before
    public void enter() throws Exception {
        BehindTheGate.enter();
        controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        settings = controller.get();
    }

    /** Clicks the preference, then answers the file explorer it started with the given path. */
    private void pickFile(String key, File file) {
        Preference preference = settings.findPreference(key);
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        Intent explorer = shadowOf(settings).getNextStartedActivity();
        shadowOf(settings).receiveResult(explorer, Activity.RESULT_OK, new Intent().putExtra("file", file.getPath()));
        ShadowLooper.idleMainLooper();
    }

    /** P1: a kiosk preference changed on the screen is saved to settings.xml when the screen pauses. */
    @Test
    public void preferenceSavedToSettingsFile() throws Exception {
        CheckBoxPreference keepScreenOn = (CheckBoxPreference) settings.findPreference(settings.getString(R.string.KEEP_SCREEN_ON));
        assertTrue(keepScreenOn.isChecked());
        keepScreenOn.setChecked(false);
        controller.pause();
        assertFalse(SettingsManager.getInstance().isKeepScreenOn());
        String saved = new String(Files.readAllBytes(new File(AppStorage.APP_DIR, "settings.xml").toPath()), "UTF-8");
        assertTrue(saved.contains("<KeepScreenOn>false</KeepScreenOn>"));
    }

    /** P3, P4: the database is backed up to the chosen file; restoring one stages it and asks for a restart. */
    @Test
    public void backupAndRestore() throws Exception {
        File backup = new File(AppStorage.APP_DIR, "backup.db");
        pickFile("BackupDB", backup);
        byte[] database = Files.readAllBytes(new File(AppStorage.DATABASE_FILE).toPath());
        assertArrayEquals(database, Files.readAllBytes(backup.toPath()));

        pickFile("RestoreDB", backup);
        assertArrayEquals(database, Files.readAllBytes(new File(AppStorage.TEMP_DB_FILE).toPath()));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(settings).getBoolean("Restore", false));
        assertTrue(settings.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        assertTrue(shadowOf(settings).getResultIntent().getBooleanExtra("IS_RESTART", false));
    }
}
