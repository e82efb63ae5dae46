/*
 * Puts the Robolectric application into the state the launcher leaves it in before any screen
 * opens: fresh files, settings read anew, the database upgraded and the controllers initialized.
 * enter() must run first in each test; startKiosk calls it unless this test's application has
 * already been entered, then starts ClientActivity and its session service and waits for the
 * session. logIn drives the kiosk's login dialog. addUser and attach save users and
 * identifications through whichever DataAdapter mode is set, so they serve local tests and tests
 * against a server alike.
 */
package com.pelnenor.ncheck.ui;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.os.Environment;

import com.pelnenor.lang.NCore;
import com.pelnenor.ncheck.control.AppSettings;
import com.pelnenor.ncheck.control.AppState;
import com.pelnenor.ncheck.control.DeviceSettings;
import com.pelnenor.ncheck.control.MainController;
import com.pelnenor.ncheck.dataService.DataAdapter;
import com.pelnenor.ncheck.dataService.attendance.query.DatabaseUpgrader;
import com.pelnenor.ncheck.dataService.bo.IdentificationRecord;
import com.pelnenor.ncheck.dataService.bo.User;
import com.pelnenor.ncheck.dataService.bo.common.IdentificationType;
import com.pelnenor.ncheck.dataService.bo.common.UserStatus;
import com.pelnenor.ncheck.logging.AppStorage;
import com.pelnenor.ncheck.logging.Md5Utils;
import com.pelnenor.ncheck.R;
import com.pelnenor.ncheck.logging.SettingsManager;
import com.pelnenor.ncheck.ui.activity.ClientActivity;
import com.pelnenor.ncheck.ui.dialog.LoginDialog;
import com.pelnenor.ncheck.ui.service.ClientSessionService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Test set-up for the screens behind the licence gate: does what LauncherActivity does before and
 * after its licence check (the check itself is not passed here: it always refuses), so a test can
 * then start the kiosk, the settings or the control panel. AsyncTasks run on the calling thread;
 * their results arrive when the main looper is idled.
 */
public final class BehindTheGate {

    /** The application of the test that last entered (Robolectric makes one per test). */
    private static Application entered;

    private BehindTheGate() {
    }

    /**
     * The order matters: files are deleted and the SettingsManager singleton and cache are reset
     * before its context is set; the directories and initial files come before the database
     * upgrade, and that comes before the controllers read their settings.
     */
    public static Application enter() throws Exception {
        // External storage is reported as mounted, as on a device with its storage available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Application context = RuntimeEnvironment.getApplication();
        // a first start, as in a new process: the app's files as installed and no settings read yet
        new File(AppStorage.DATABASE_FILE).delete();
        new File(AppStorage.APP_DIR, "settings.xml").delete();
        // Dropping the singleton and clearing its static cache makes the settings come from the
        // new file rather than from values left by an earlier test.
        ReflectionHelpers.setStaticField(SettingsManager.class, "instance", null);
        ((Map<?, ?>) ReflectionHelpers.getStaticField(SettingsManager.class, "cache")).clear();
        SettingsManager.setContext(context);
        AppStorage.ensureDirectories();
        AppStorage.copyInitialFiles(context);
        NCore.setContext(context);
        DatabaseUpgrader.upgradeMainDatabase(context);
        DeviceSettings.initialize(context);
        MainController.initialize(context);
        // refreshSettings after initialize loads the settings just copied into place.
        MainController.getInstance().refreshSettings();
        // Remembered so startKiosk can tell whether this test's application has already been
        // entered.
        entered = context;
        return context;
    }

    /** The kiosk as the launcher starts it, with the session service its onResume starts. */
    public static final class Kiosk {
        public final ActivityController<ClientActivity> activity;
        public final ServiceController<ClientSessionService> session;

        private Kiosk(ActivityController<ClientActivity> activity, ServiceController<ClientSessionService> session) {
            this.activity = activity;
            this.session = session;
        }

        /** Stops the service and waits for its session thread to end its last pass. */
        public void stop() throws InterruptedException {
            // destroy() only ends the service; its session thread may still be in a pass.
            session.destroy();
            // Every live thread is scanned for a frame of ClientSessionService or of its nested
            // classes (names starting with its name), and each such thread is joined for up to 20
            // s; the break stops scanning the frames of a thread once it has been joined.
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                for (StackTraceElement frame : thread.getStackTrace()) {
                    if (frame.getClassName().startsWith(ClientSessionService.class.getName())) {
                        thread.join(20000);
                        break;
                    }
                }
            }
        }
    }

    /**
     * enter() (unless this test already did), then the kiosk, returned once its session with the
     * (local) data service is initialized.
     */
    public static Kiosk startKiosk() throws Exception {
        // Robolectric creates a new Application for each test, so comparing it with entered shows
        // whether this test already ran enter().
        if (entered != RuntimeEnvironment.getApplication()) {
            enter();
        }
        // the host plays the kiosk's alert sounds (raw resources) as short clips
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        // setup() runs create, start and resume; Robolectric only records services that are
        // started, so the session service is created and started here by hand.
        ActivityController<ClientActivity> activity = Robolectric.buildActivity(ClientActivity.class).setup();
        ServiceController<ClientSessionService> session = Robolectric.buildService(ClientSessionService.class).create().startCommand(0, 1);
        // Polls up to 300 times at 100 ms (30 s) for the session thread to reach
        // SessionInitialized.
        for (int i = 0; i < 300 && AppSettings.getState() != AppState.SessionInitialized; i++) {
            Thread.sleep(100);
        }
        // Idling delivers the results posted to the main thread; the state is then checked again,
        // so a timeout fails and names the state that was reached.
        ShadowLooper.idleMainLooper();
        if (AppSettings.getState() != AppState.SessionInitialized) {
            throw new IllegalStateException("session not initialized: " + AppSettings.getState());
        }
        return new Kiosk(activity, session);
    }

    /**
     * Depth-first in child order, so the fields come out in layout order; logIn takes the first as
     * the login and the second as the password.
     */
    private static void collectEditTexts(View view, List<EditText> found) {
        if (view instanceof EditText) {
            found.add((EditText) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectEditTexts(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }

    /** Checks in by login name and password as a user does: the keyboard button, login name and password in the login dialog, OK. */
    public static void logIn(ClientActivity activity, String login, String password) {
        // The keyboard button opens LoginDialog, and idling lets the fragment transaction show it
        // under the tag fragment_login.
        activity.findViewById(R.id.button_keyboard).performClick();
        ShadowLooper.idleMainLooper();
        LoginDialog loginDialog = (LoginDialog) activity.getFragmentManager().findFragmentByTag("fragment_login");
        AlertDialog dialog = (AlertDialog) loginDialog.getDialog();
        List<EditText> fields = new ArrayList<EditText>();
        // The fields are collected by walking the dialog window's view tree from its decor view.
        collectEditTexts(dialog.getWindow().getDecorView(), fields);
        fields.get(0).setText(login);
        fields.get(1).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the login's results on the main thread, since AsyncTasks post them there.
        ShadowLooper.idleMainLooper();
    }

    /** An active user Ann Lee of customer 1, saved through the current data adapter (the local database or the server). */
    public static long addUser(String login) {
        User user = new User();
        user.setCustomerId(1);
        user.setLoginName(login);
        user.setFirstName("Ann");
        user.setLastName("Lee");
        user.setStatus(UserStatus.Active);
        user.setCreatedDate(new Date());
        user.setModifiedDate(new Date());
        // The id comes from the value of saveUser's reply.
        return DataAdapter.getDatabase().saveUser("-1", user).getValue();
    }

    /** The user, with one identification (a template, or the MD5 of a password, barcode or tag). */
    public static long addUser(String login, IdentificationType type, byte[] value) {
        long id = addUser(login);
        // The identification is attached after the user has been saved, because it needs the id
        // that saveUser returned.
        attach(id, type, value);
        return id;
    }

    /** The user with a password. */
    public static long addUser(String login, String password) {
        // Passwords are stored as their MD5 bytes, like barcodes and tags.
        return addUser(login, IdentificationType.Password, Md5Utils.md5Bytes(password));
    }

    /**
     * Builds a new record (id and unidentified id -1) holding the raw value given and attaches it
     * as a one-item list through the current adapter.
     */
    public static void attach(long id, IdentificationType type, byte[] value) {
        IdentificationRecord record = new IdentificationRecord();
        record.setId(-1);
        record.setUnidentifiedId(-1);
        record.setUserId(id);
        record.setIdType(type);
        record.setIdentificationValue(value);
        DataAdapter.getDatabase().attachIdentificationRecords(String.valueOf(id), Collections.singletonList(record));
    }
}
