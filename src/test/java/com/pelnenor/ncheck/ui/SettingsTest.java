/*
 * Drives the settings screen the way the kiosk opens it: each test starts a kiosk, clicks its
 * settings menu item and builds SettingsActivity from the intent that click started, and the kiosk
 * is stopped afterwards. The tests then change a preference and pause the screen, answer the file
 * explorer that the backup and restore preferences start, fill in and save the connection dialog,
 * or drive the external scanner screen on its own. Results are read back from the shared
 * SettingsManager instance, from files under AppStorage, from default shared preferences and from
 * what the activity set as its result.
 */
package com.pelnenor.ncheck.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;

import com.pelnenor.ncheck.R;
import com.pelnenor.ncheck.dataService.bo.common.IdentificationType;
import com.pelnenor.ncheck.dataService.util.OperationMode;
import com.pelnenor.ncheck.logging.AppStorage;
import com.pelnenor.ncheck.logging.SettingsManager;
import com.pelnenor.ncheck.ui.activity.settings.ExternalScannerPreferenceActivity;
import com.pelnenor.ncheck.ui.activity.settings.SettingsActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Settings jobs, opened from the kiosk behind the licence gate. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Drives the screen's lifecycle; preferenceSavedToSettingsFile pauses the screen through it to
     * trigger the save.
     */
    private ActivityController<SettingsActivity> controller;
    private SettingsActivity settings;

    /**
     * Kept so leave can stop the kiosk that enter started, whatever a test did in between.
     */
    private BehindTheGate.Kiosk kiosk;

    /** Opens the settings from the kiosk's menu. */
    @Before
    public void enter() throws Exception {
        kiosk = BehindTheGate.startKiosk();
        // The menu click does not build the settings screen; it only leaves the started intent, to
        // be fetched next.
        shadowOf(kiosk.activity.get()).clickMenuItem(R.id.action_settings);
        Intent open = shadowOf(kiosk.activity.get()).getNextStartedActivity();
        // setup takes the activity through create, start and resume, so its preferences exist and
        // findPreference works in every test.
        controller = Robolectric.buildActivity(SettingsActivity.class, open).setup();
        settings = controller.get();
    }

    @After
    public void leave() throws InterruptedException {
        kiosk.stop();
    }

    /** Clicks the preference, then answers the file explorer it started with the given path. */
    private void pickFile(String key, File file) {
        Preference preference = settings.findPreference(key);
        // The click listener is called directly with the preference, so this needs the preference
        // to have a listener set.
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        // The explorer is never built; its intent is only used to route the answer back to the
        // settings screen.
        Intent explorer = shadowOf(settings).getNextStartedActivity();
        // The answer imitates an explorer that returned OK with the chosen path under the extra
        // "file".
        shadowOf(settings).receiveResult(explorer, Activity.RESULT_OK, new Intent().putExtra("file", file.getPath()));
        // Idling the main looper runs whatever the result handling posted, so that work is done
        // before the caller checks files.
        ShadowLooper.idleMainLooper();
    }

    /** A kiosk preference changed on the screen is saved to settings.xml when the screen pauses. */
    @Test
    public void preferenceSavedToSettingsFile() throws Exception {
        CheckBoxPreference keepScreenOn = (CheckBoxPreference) settings.findPreference(settings.getString(R.string.KEEP_SCREEN_ON));
        // The default is on, so turning it off is a change the save must record.
        assertTrue(keepScreenOn.isChecked());
        keepScreenOn.setChecked(false);
        // Pausing is the step expected to save: after it, both the in-memory SettingsManager value
        // and the settings.xml element must read false.
        controller.pause();
        assertFalse(SettingsManager.getInstance().isKeepScreenOn());
        // The file is read as UTF-8 text and only searched for the one element, so other settings
        // and the file's layout do not matter.
        String saved = new String(Files.readAllBytes(new File(AppStorage.APP_DIR, "settings.xml").toPath()), "UTF-8");
        assertTrue(saved.contains("<KeepScreenOn>false</KeepScreenOn>"));
    }

    /** The database is backed up to the chosen file; restoring one stages it and asks for a restart. */
    @Test
    public void backupAndRestore() throws Exception {
        File backup = new File(AppStorage.APP_DIR, "backup.db");
        // The backup goes into the app folder as backup.db and must be a byte-for-byte copy of the
        // live database file.
        pickFile("BackupDB", backup);
        // These bytes are kept and compared again after the restore, so the live database must not
        // change between the two picks.
        byte[] database = Files.readAllBytes(new File(AppStorage.DATABASE_FILE).toPath());
        assertArrayEquals(database, Files.readAllBytes(backup.toPath()));

        // Restoring does not overwrite the live database here: the file is staged as TEMP_DB_FILE,
        // the "Restore" flag is set in default shared preferences, and the screen finishes with
        // RESULT_OK and IS_RESTART true.
        pickFile("RestoreDB", backup);
        assertArrayEquals(database, Files.readAllBytes(new File(AppStorage.TEMP_DB_FILE).toPath()));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(settings).getBoolean("Restore", false));
        assertTrue(settings.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        assertTrue(shadowOf(settings).getResultIntent().getBooleanExtra("IS_RESTART", false));
    }

    /** The local mode and modalities are saved only after the admin login check passes. */
    @Test
    public void connectionSettingsNeedTheAdminPassword() {
        Preference connection = settings.findPreference(settings.getString(R.string.CONNECTION_SETTINGS));
        // The listener shows the connection dialog as a fragment; idling the looper lets the
        // fragment transaction commit before it is looked up by its tag.
        connection.getOnPreferenceClickListener().onPreferenceClick(connection);
        ShadowLooper.idleMainLooper();
        Dialog dialog = ((DialogFragment) settings.getFragmentManager().findFragmentByTag("connections_settings_fragment")).getDialog();
        ((RadioButton) dialog.findViewById(R.id.radioButtonLocal)).setChecked(true);
        ((EditText) dialog.findViewById(R.id.textUsernameText)).setText("admin");
        ((CheckBox) dialog.findViewById(R.id.check_enable_keyboard)).setChecked(false);
        // Local mode, user admin and the keyboard box unchecked are set first; only the password
        // changes between the two save attempts.
        EditText password = (EditText) dialog.findViewById(R.id.textAdminPassword);
        password.setText("wrong");
        // With a wrong password the save is refused: the field shows the incorrect-password error
        // and Password identification stays enabled, so nothing was stored.
        dialog.findViewById(R.id.action_save_settings).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(settings.getString(R.string.error_incorrect_password), String.valueOf(password.getError()));
        assertTrue(SettingsManager.getInstance().isIdentificationEnabled(IdentificationType.Password));

        // An empty password for admin passes the check here, so the same choices are now stored:
        // Password identification off, mode STANDALONE, and the dialog closed.
        password.setText("");
        dialog.findViewById(R.id.action_save_settings).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(SettingsManager.getInstance().isIdentificationEnabled(IdentificationType.Password));
        assertEquals(OperationMode.STANDALONE, SettingsManager.getInstance().getApplicationMode());
        assertFalse(dialog.isShowing());
    }

    /** The capture app named by its configuration action is stored as it answers; empty text clears it. */
    @Test
    public void externalCaptureAppConfiguredAndCleared() {
        // The external scanner screen is built on its own, not reached from the settings screen.
        ExternalScannerPreferenceActivity screen = Robolectric.setupActivity(ExternalScannerPreferenceActivity.class);
        EditText action = (EditText) screen.findViewById(R.id.edit_text_action);
        action.setText("org.example.capture.CONFIGURE");
        // Configuring starts an activity whose action is exactly the typed text.
        screen.findViewById(R.id.action_configure_settings).performClick();
        Intent configure = shadowOf(screen).getNextStartedActivity();
        assertEquals("org.example.capture.CONFIGURE", configure.getAction());
        // The answer gives the service class and package as extras; they are stored as a
        // two-element array with the package first and the class second, and the screen then
        // finishes.
        shadowOf(screen).receiveResult(configure, Activity.RESULT_OK, new Intent()
                .putExtra("com.pelnenor.ncheck.sdk.config.serviceclassname", "org.example.capture.CaptureService")
                .putExtra("com.pelnenor.ncheck.sdk.config.servicepackagename", "org.example.capture"));
        assertArrayEquals(new String[]{"org.example.capture", "org.example.capture.CaptureService"},
                SettingsManager.getInstance().getExternalService());
        assertTrue(screen.isFinishing());

        // With empty action text the configure click raises an alert; confirming it with the
        // positive button clears the stored service, which then reads null.
        screen = Robolectric.setupActivity(ExternalScannerPreferenceActivity.class);
        ((EditText) screen.findViewById(R.id.edit_text_action)).setText("");
        screen.findViewById(R.id.action_configure_settings).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(null, SettingsManager.getInstance().getExternalService());
    }
}
