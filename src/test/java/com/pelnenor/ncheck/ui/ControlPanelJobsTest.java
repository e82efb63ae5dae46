/*
 * Drives the control panel's screens under Robolectric and checks what each job leaves in the
 * database or on screen: user photos, enrolled templates, RFID, reused history templates, settings
 * tabs, working-hours reports, events and shifts. Before each test, enter passes the gate, adds a
 * fresh user and logs in through the panel's login dialog. Each step clicks views and then idles
 * the main looper, so that posted work and background results are delivered before anything is
 * asserted. When a detail screen starts another activity for a result, answer pairs the queued
 * intent with a result; capture first builds that screen from the intent and polls it with await.
 * The database, system properties, the static record lists and ControlPanelCache outlive a test,
 * so some tests count relative to earlier contents or set changed settings back.
 */
package com.pelnenor.ncheck.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnenor.biometrics.NBiometricStatus;
import com.pelnenor.biometrics.NFinger;
import com.pelnenor.biometrics.NSubject;
import com.pelnenor.images.NImage;
import com.pelnenor.images.NPixelFormat;
import com.pelnenor.ncheck.R;
import com.pelnenor.ncheck.control.MainController;
import com.pelnenor.ncheck.dataService.DataAdapter;
import com.pelnenor.ncheck.dataService.bo.DbSetting;
import com.pelnenor.ncheck.dataService.bo.ErrorModality;
import com.pelnenor.ncheck.dataService.bo.EventLog;
import com.pelnenor.ncheck.dataService.bo.IdentificationRecord;
import com.pelnenor.ncheck.dataService.bo.TaskToUserGroupShedule;
import com.pelnenor.ncheck.dataService.bo.common.IdentificationType;
import com.pelnenor.ncheck.dataService.bo.common.LivenessMode;
import com.pelnenor.ncheck.dataService.bo.util.EventLogType;
import com.pelnenor.ncheck.dataService.bo.util.NCheckServiceObject;
import com.pelnenor.ncheck.dataService.bo.util.ReturnCode;
import com.pelnenor.ncheck.dataService.bo.view.EventLogView;
import com.pelnenor.ncheck.dataService.bo.view.TaskWithGroups;
import com.pelnenor.ncheck.dataService.remote.RemoteDataService;
import com.pelnenor.ncheck.dataService.util.DateUtils;
import com.pelnenor.ncheck.logging.Md5Utils;
import com.pelnenor.ncheck.ui.activity.controlpanel.ControlPanelFragmentActivity;
import com.pelnenor.ncheck.ui.activity.controlpanel.LoginDialogFragment;
import com.pelnenor.ncheck.ui.activity.controlpanel.common.ControlPanelCache;
import com.pelnenor.ncheck.ui.activity.controlpanel.master_detail.ControlPanelSettingsActivity;
import com.pelnenor.ncheck.ui.activity.controlpanel.master_detail.EventDetailActivity;
import com.pelnenor.ncheck.ui.activity.controlpanel.master_detail.EventMasterActivity;
import com.pelnenor.ncheck.ui.activity.controlpanel.master_detail.FaceCaptureActivity;
import com.pelnenor.ncheck.ui.activity.controlpanel.master_detail.FingerCaptureActivity;
import com.pelnenor.ncheck.ui.activity.controlpanel.master_detail.IrisCaptureActivity;
import com.pelnenor.ncheck.ui.activity.controlpanel.master_detail.RFIDCaptureActivity;
import com.pelnenor.ncheck.ui.activity.controlpanel.master_detail.ReportDetailActivity;
import com.pelnenor.ncheck.ui.activity.controlpanel.master_detail.ReportMasterActivity;
import com.pelnenor.ncheck.ui.activity.controlpanel.master_detail.ShiftMasterActivity;
import com.pelnenor.ncheck.ui.activity.controlpanel.master_detail.UserMasterActivity;
import com.pelnenor.ncheck.ui.activity.controlpanel.master_detail.util.EventLogSelection;
import com.pelnenor.ncheck.ui.activity.controlpanel.master_detail.util.ExportRecords;
import com.pelnenor.ncheck.ui.activity.controlpanel.master_detail.util.PendingRecords;
import com.pelnenor.ncheck.ui.activity.controlpanel.master_detail.util.SearchRecords;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.springframework.http.HttpBasicAuthentication;

/** Control panel jobs (photos, enrolment, templates, RFID, shifts, events, reports, settings), started behind the licence gate on the STANDALONE database. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {FrameworkTabHost.class, HostYuvImage.class})
public class ControlPanelJobsTest {

    // Id of the user that enter adds; the user form, the record lookups and the added events all
    // refer to it.
    private long userId;

    @Before
    public void enter() throws Exception {
        BehindTheGate.enter();
        // The nanosecond suffix keeps each test's user name distinct from the users that earlier
        // tests left behind.
        userId = BehindTheGate.addUser("ann" + System.nanoTime()); // the database outlives a test
        // setup() takes the panel through create, start and resume; the idle that follows lets the
        // login fragment be added, so that findFragmentByTag can find it under "fragment_login".
        ControlPanelFragmentActivity panel = Robolectric.buildActivity(ControlPanelFragmentActivity.class).setup().get();
        idle();
        LoginDialogFragment dialog = (LoginDialogFragment) panel.getFragmentManager().findFragmentByTag("fragment_login");
        EditText field = (EditText) dialog.getView().findViewById(R.id.textAdminPassword);
        // The login is submitted with an empty password through the IME "done" action, which
        // relies on the empty admin password being accepted; settingsTabs turns that option back
        // on before it ends.
        field.setText("");
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
    }

    // Runs the tasks queued on the main looper, so that clicks which post work or finish an
    // AsyncTask have shown their effect before the next assert.
    private static void idle() {
        ShadowLooper.idleMainLooper();
    }

    private UserMasterActivity userDetail() {
        // The form is opened for this test's user through the long "UserId" extra; the idle lets
        // its loading finish before views are read.
        UserMasterActivity detail = Robolectric.buildActivity(UserMasterActivity.class, new Intent().putExtra("UserId", userId)).setup().get();
        idle();
        return detail;
    }

    private static void save(Activity detail) {
        // A successful save must finish the form. If it does not, the assert message is the latest
        // toast's text, which tells why the save failed.
        detail.findViewById(R.id.action_save_user).performClick();
        idle();
        assertTrue(toast(), detail.isFinishing());
    }

    private static String toast() {
        // Returns "heading: text" from the two TextViews of the custom toast view, or null if no
        // toast was shown. A toast with a heading and an empty text reads "heading: ", which is
        // why tests compare with a string resource plus ": ".
        Toast toast = ShadowToast.getLatestToast();
        return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.toast_heading)).getText() + ": "
                + ((TextView) toast.getView().findViewById(R.id.toast_text)).getText();
    }

    private List<IdentificationRecord> records(IdentificationType type) {
        List<IdentificationRecord> found = new ArrayList<>();
        // Filters the user's identification records by type on the client side; the caller gets an
        // empty list when none of that type exist.
        for (IdentificationRecord record : DataAdapter.getDatabase().getIdentificationRecords(String.valueOf(userId), true).getValue()) {
            if (record.getIdType() == type) {
                found.add(record);
            }
        }
        return found;
    }

    /** Hands the result of the activity the detail started last back to it. */
    private static void answer(Activity detail, int resultCode, Intent data) {
        ShadowActivity shadow = shadowOf(detail);
        // getNextStartedActivityForResult removes the entry from the shadow's queue, so successive
        // calls answer the started activities in order. receiveResult uses that intent to find the
        // matching request code.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, resultCode, data);
        idle();
    }

    /** A photo from the camera, then one from a file, is stored with the user. */
    @Test
    public void photoFromCameraAndFile() throws Exception {
        UserMasterActivity detail = userDetail();
        // Tapping the photo opens a list dialog. Item 0 is answered the way a camera returns a
        // thumbnail, as a Bitmap in the "data" extra.
        detail.findViewById(R.id.imagePhoto).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        answer(detail, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888)));
        assertNotNull(((ImageView) detail.findViewById(R.id.imagePhoto)).getDrawable());

        // A real PNG is written to the cache directory, so that the form can load the image from
        // the path passed in the "file" extra.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        detail.findViewById(R.id.imagePhoto).performClick();
        // Item 1 is answered with a file path instead of a bitmap; the saved user must then have a
        // photo.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
        answer(detail, Activity.RESULT_OK, new Intent().putExtra("file", file.getPath()));
        save(detail);
        assertNotNull(DataAdapter.getDatabase().getUser(String.valueOf(userId)).getValue().getPhoto());
    }

    /** The user's stored templates are listed; one deleted in the form is detached on save. */
    @Test
    public void viewAndDeleteTemplates() throws Exception {
        enrollFingers();
        UserMasterActivity detail = userDetail();
        // Expanding the biometrics section fills the template count and the template list.
        detail.findViewById(R.id.button_expand_collapse).performClick();
        idle();
        int stored = records(IdentificationType.Fp).size();
        // The label must show the number of Fp records stored for the user, so that it matches
        // whatever enrollFingers left.
        assertEquals(String.valueOf(stored), ((TextView) detail.findViewById(R.id.finger_template_count)).getText().toString());

        RecyclerView fingers = (RecyclerView) detail.findViewById(R.id.templateFingerImagesRecyclerView);
        // A RecyclerView creates its view holders only after measure and layout; without them
        // findViewHolderForAdapterPosition returns null.
        fingers.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        fingers.layout(0, 0, 800, 300);
        // Deleting the first template only takes effect on save, which must remove exactly one Fp
        // record.
        fingers.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.delete_image).performClick();
        save(detail);
        assertEquals(stored - 1, records(IdentificationType.Fp).size());
    }

    /** A 64x48 grayscale picture file for a stand-in scanner; patterns 0 and 1 differ. */
    private static File picture(int pattern) throws Exception {
        // Writes a binary PGM file: the "P5" magic, then width 64, height 48 and maximum gray 255,
        // then 3072 pixel bytes row by row. For pattern 0, x=63 and y=47 give 299, and write(int)
        // keeps the low 8 bits, so 43 is written. Pattern 1 stays below 251.
        File file = File.createTempFile("scan", ".pgm");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("P5\n64 48\n255\n".getBytes("US-ASCII"));
            for (int i = 0; i < 64 * 48; i++) {
                int x = i % 64, y = i / 64;
                out.write(pattern == 0 ? x * 4 + y : (x * y * 7) % 251);
            }
        }
        return file;
    }

    /** Runs the main looper's tasks one at a time until done (the scanner's capture comes from another thread). */
    private static void await(BooleanSupplier done) throws InterruptedException {
        boolean met = false;
        // Checks the condition before each round and runs one main-looper task per round, for up
        // to 2000 rounds of 5 ms, about 10 s in all. met holds the last result, so the assert
        // fails if the condition never held.
        for (int i = 0; i < 2000 && !(met = done.getAsBoolean()); i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertTrue(met);
    }

    /** Captures on a capture screen the detail started, presses OK and hands the result back. */
    private static <T extends Activity> void capture(Activity detail, Class<T> screen, Consumer<T> start, BooleanSupplier captured) throws Exception {
        // peek leaves the intent queued, so that answer at the end can still take it and supply
        // the request code.
        Intent started = shadowOf(detail).peekNextStartedActivityForResult().intent;
        // The capture screen is built from the intent the detail started, so it gets the same
        // extras.
        ActivityController<T> controller = Robolectric.buildActivity(screen, started).setup();
        start.accept(controller.get());
        await(captured);
        // OK sets the screen's result and finishes it. The controller is then taken down before
        // the result code is read from its shadow and handed back with no data.
        controller.get().findViewById(R.id.button_ok).performClick();
        controller.pause().stop().destroy();
        idle();
        answer(detail, shadowOf(controller.get()).getResultCode(), null);
    }

    /** The stand-in scanner's capture, one for the finger presented once, is enrolled for the user on save. */
    private void enrollFingers() throws Exception {
        File image = picture(0);
        // The property names the image file for the finger capture; the finally block clears it,
        // so that later tests run without it.
        System.setProperty("ncheck.finger.image", image.getPath());
        try {
            UserMasterActivity detail = userDetail();
            detail.findViewById(R.id.button_expand_collapse).performClick();
            idle();
            detail.findViewById(R.id.button_capture_finger).performClick();
            // Nothing is pressed on the finger screen; the wait ends once ExportRecords.records
            // holds one entry.
            capture(detail, FingerCaptureActivity.class, a -> { }, () -> ExportRecords.records.size() == 1);
            save(detail);
        } finally {
            System.clearProperty("ncheck.finger.image");
        }
    }

    /**
     * Fingers from the stand-in finger scanner and two irises from the stand-in iris scanner are enrolled; a
     * capture with no eye presented ends CANCELED when the screen's Cancel closes it.
     */
    @Test
    public void enrollFingersAndIris() throws Exception {
        enrollFingers();
        assertEquals(1, records(IdentificationType.Fp).size());

        // createTempFile reserves a unique path; deleting the file leaves the path naming nothing.
        File image = File.createTempFile("eye", ".pgm");
        assertTrue(image.delete()); // no eye presented yet
        System.setProperty("ncheck.iris.image", image.getPath());
        try {
            UserMasterActivity detail = userDetail();
            detail.findViewById(R.id.button_expand_collapse).performClick();
            idle();
            // capture with nothing presented: the scanner waits, the screen does not; Cancel closes it at once
            detail.findViewById(R.id.button_capture_iris).performClick();
            // This first capture is driven by hand instead of through capture, because the screen
            // must be cancelled, not confirmed.
            ActivityController<IrisCaptureActivity> waiting = Robolectric.buildActivity(IrisCaptureActivity.class,
                    shadowOf(detail).peekNextStartedActivityForResult().intent).setup();
            View button = waiting.get().findViewById(R.id.btnFloatingActionCapture);
            button.performClick();
            // The screen's subject is kept by reflection, so that its status can still be read
            // after the screen is destroyed.
            NSubject waited = ReflectionHelpers.getField(waiting.get(), "subject");
            waiting.get().findViewById(R.id.button_cancel).performClick();
            assertTrue(waiting.get().isFinishing());
            waiting.pause().stop().destroy();
            await(button::isEnabled); // the capture's completion
            assertEquals(NBiometricStatus.CANCELED, waited.getStatus());
            // The cancelled screen's result code is handed back to the form, which clears its
            // queued start before the next capture.
            answer(detail, shadowOf(waiting.get()).getResultCode(), null);

            // The move puts a finished picture at the watched path in one step.
            Files.move(picture(1).toPath(), image.toPath()); // an eye presented
            View[] capture = new View[2]; // the button; set once pressed again
            detail.findViewById(R.id.button_capture_iris).performClick();
            capture(detail, IrisCaptureActivity.class, a -> {
                capture[0] = a.findViewById(R.id.btnFloatingActionCapture);
                capture[0].performClick();
            }, () -> {
                // The second capture is pressed once the first has added a record and the button
                // is enabled again; capture[1] makes sure the extra press happens only once.
                if (capture[1] == null && SearchRecords.records.size() == 1 && capture[0].isEnabled()) {
                    // another eye presented (the file written anew) and captured
                    assertTrue(image.setLastModified(image.lastModified() + 1000));
                    capture[0].performClick();
                    capture[1] = capture[0];
                }
                // The wait ends when SearchRecords.records holds two irises; save must then store
                // two Iris records.
                return SearchRecords.records.size() == 2;
            });
            // Pressing capture a second time must not have produced the busy message.
            assertFalse(ShadowToast.showedToast(detail.getString(R.string.scanner_is_busy)));
            save(detail);
        } finally {
            System.clearProperty("ncheck.iris.image");
            image.delete();
        }
        assertEquals(2, records(IdentificationType.Iris).size());
    }

    /** The host's front camera, with its focus modes and the shutter sound the face screen plays. */
    private static void frontCameraUp() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Camera id 0 is registered as facing the front.
        info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, info);
        // a device camera always lists its focus modes; Robolectric's default parameters lack them
        Camera host = Camera.open(0);
        shadowOf(host.getParameters()).setSupportedFocusModes(Camera.Parameters.FOCUS_MODE_AUTO);
        host.release();
        // Every media source gets a duration of 100 ms and no preparation delay, so that the
        // shutter sound can play under the shadow player.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0)); // the shutter sound
    }

    /** The camera's frames of a face, captured on the face screen, are enrolled for the user on save. */
    @Test
    public void enrollFace() throws Exception {
        frontCameraUp();
        // The same frame bytes are fed on every round while the screen is capturing.
        byte[] face = KioskBiometricTest.frame(7);
        FaceCaptureActivity[] screen = new FaceCaptureActivity[1];
        UserMasterActivity detail = userDetail();
        detail.findViewById(R.id.button_expand_collapse).performClick();
        idle();
        detail.findViewById(R.id.button_capture_face).performClick();
        capture(detail, FaceCaptureActivity.class, a -> {
            screen[0] = a;
            // The TextureView gets a SurfaceTexture, and the availability callback is invoked by
            // hand with a 640x480 size before capture is pressed.
            SurfaceTexture surface = new SurfaceTexture(0);
            ((TextureView) a.findViewById(R.id.textureView)).setSurfaceTexture(surface);
            a.onSurfaceTextureAvailable(surface, 640, 480);
            a.findViewById(R.id.btnFloatingAction).performClick();
        }, () -> {
            // Frames go in only while the screen's capturing field is true. invokePreviewCallback
            // hands the bytes to the preview callback set on the screen's camera.
            if (ReflectionHelpers.<Boolean>getField(screen[0], "capturing")) {
                shadowOf(ReflectionHelpers.<Camera>getField(screen[0], "camera")).invokePreviewCallback(face);
            }
            // The wait ends once PendingRecords.records holds one record; save must then store one
            // Face record.
            return PendingRecords.records.size() == 1;
        });
        save(detail);
        assertEquals(1, records(IdentificationType.Face).size());
    }

    /** A face screen paused and resumed, as when a dialog covers it briefly, captures from its frames again. */
    @Test
    public void faceCaptureAfterPauseAndResume() throws Exception {
        frontCameraUp();
        byte[] face = KioskBiometricTest.frame(7);
        // The face screen is built directly for the user, without a detail form, because only the
        // capture after resume is checked.
        ActivityController<FaceCaptureActivity> screen = Robolectric.buildActivity(FaceCaptureActivity.class, new Intent().putExtra("UserId", userId)).setup();
        FaceCaptureActivity a = screen.get();
        SurfaceTexture surface = new SurfaceTexture(0);
        ((TextureView) a.findViewById(R.id.textureView)).setSurfaceTexture(surface);
        a.onSurfaceTextureAvailable(surface, 640, 480);
        // The static list may still hold records from earlier tests, so the wait counts relative
        // to its size here.
        int before = PendingRecords.records.size();
        // The pause and resume come before capture is pressed, so the capture runs on the resumed
        // screen's camera.
        screen.pause().resume();
        a.findViewById(R.id.btnFloatingAction).performClick();
        await(() -> {
            if (ReflectionHelpers.<Boolean>getField(a, "capturing")) {
                shadowOf(ReflectionHelpers.<Camera>getField(a, "camera")).invokePreviewCallback(face);
            }
            return PendingRecords.records.size() == before + 1;
        });
        screen.pause().stop().destroy();
    }

    /** A tag read on the RFID screen fills the user's RFID, saved as its MD5 record. */
    @Test
    public void captureRfid() {
        UserMasterActivity detail = userDetail();
        detail.findViewById(R.id.button_capture_rfid).performClick();
        Intent started = shadowOf(detail).peekNextStartedActivityForResult().intent;
        ActivityController<RFIDCaptureActivity> rfid = Robolectric.buildActivity(RFIDCaptureActivity.class, started).setup();
        // newIntent delivers a TAG_DISCOVERED intent carrying a 4-byte id to the running screen,
        // as when the system dispatches a tag.
        rfid.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_ID, new byte[]{0x04, 0x1A, 0x2B, 0x3C}));
        // Reading a tag finishes the screen, and its result carries the text in "RfidResult".
        assertTrue(rfid.get().isFinishing());
        Intent result = shadowOf(rfid.get()).getResultIntent();
        String tag = result.getStringExtra("RfidResult");
        assertNotNull(tag);
        answer(detail, shadowOf(rfid.get()).getResultCode(), result);
        assertEquals(tag, ((EditText) detail.findViewById(R.id.textRFID)).getText().toString());
        save(detail);
        // The stored record holds Md5Utils.md5Bytes of the displayed text, not the raw tag id
        // bytes.
        assertArrayEquals(Md5Utils.md5Bytes(tag), records(IdentificationType.RfidTag).get(0).getIdentificationValue());
    }

    /** A real finger template, made by the SDK client from a picture. */
    private static byte[] fingerTemplate() {
        NFinger finger = new NFinger();
        // Pixel i sits at x = i % 64 and y = i / 64 and takes the value x*y*5 % 241. For example,
        // x=10 and y=3 give 150, which is stored as a signed byte.
        ByteBuffer pixels = ByteBuffer.allocate(64 * 48);
        for (int i = 0; i < 64 * 48; i++) {
            pixels.put(i, (byte) ((i % 64) * (i / 64) * 5 % 241));
        }
        finger.setImage(NImage.fromData(NPixelFormat.GRAYSCALE_8U, 64, 48, 64, 64, pixels));
        NSubject subject = new NSubject();
        subject.getFingers().add(finger);
        // createTemplate fills the subject's template from the finger image; the first finger
        // record is then serialized to bytes.
        MainController.getInstance().getBiometricClient().createTemplate(subject);
        return subject.getTemplate().getFingers().getRecords().get(0).save().toByteArray();
    }

    /** A finger from the failed-identification history is picked and enrolled for the user. */
    @Test
    public void reuseTemplateFromHistory() {
        ErrorModality failed = new ErrorModality();
        failed.setCustomerId(1);
        failed.setType(IdentificationType.Fp);
        failed.setData(fingerTemplate());
        failed.setTimeStamp(new Date());
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 50, jpeg);
        failed.setImageData(jpeg.toByteArray());
        // The failed identification is stored under customer "-1", with a JPEG image so the
        // history list has a picture to show.
        DataAdapter.getDatabase().putErrorModality("-1", failed);
        UserMasterActivity detail = userDetail();
        detail.findViewById(R.id.button_expand_collapse).performClick();
        idle();
        detail.findViewById(R.id.button_history_finger).performClick();
        idle();
        // The history list is a dialog fragment tagged "fragment_finger_history", shown after the
        // click and the idle.
        View dialog = detail.getFragmentManager().findFragmentByTag("fragment_finger_history").getView();
        RecyclerView list = (RecyclerView) dialog.findViewById(R.id.template_recycler_view);
        // Measure and layout are needed so that view holders exist for the first row.
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 800, 300);
        ((CheckBox) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.selectedImg)).setChecked(true);
        dialog.findViewById(R.id.button_ok).performClick();
        idle();
        // Confirming the checked entry adds one finger to the form's count. Save must then store
        // exactly the failed record's template bytes as the user's first Fp record.
        assertEquals("1", ((TextView) detail.findViewById(R.id.finger_template_count)).getText().toString());
        save(detail);
        assertArrayEquals(failed.getData(), records(IdentificationType.Fp).get(0).getIdentificationValue());
    }

    private void addEvent(Date when, int eventId) {
        // Writes an Admin event for this user on task 1, whose task start is the start of the
        // event's day; callers pass event ids 1 and 2.
        EventLog log = new EventLog();
        log.setEventLogId(-1);
        log.setCustomerId(1);
        log.setUserId(userId);
        log.setTaskId(1);
        log.setEventId(eventId);
        log.setTimeStamp(when);
        log.setLogType(EventLogType.Admin);
        log.setTaskStart(DateUtils.startOfDay(when));
        DataAdapter.getDatabase().updateEventLog(log);
    }

    private static Date yesterdayAt(int hour, int minute) {
        // Gives yesterday at the given hour and minute, in local time, with seconds and
        // milliseconds cleared. yesterdayAt(16, 10) is yesterday at 16:10:00.000.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -1);
        day.set(Calendar.HOUR_OF_DAY, hour);
        day.set(Calendar.MINUTE, minute);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day.getTime();
    }

    /**
     * With weeks set to start on Wednesday and months on the 5th, yesterday's 4:05 h show in the daily,
     * weekly and monthly report, whose rows start there; the report is exported to CSV; the tab shows the choices again.
     */
    @Test
    public void workingHoursReportAndCsv() throws Exception {
        // Tab 0 of the settings pager holds the report settings.
        View report = tab(Robolectric.setupActivity(ControlPanelSettingsActivity.class), 0);
        ((Spinner) report.findViewById(R.id.spinner_week_start_day)).setSelection(3); // Wednesday
        ((Spinner) report.findViewById(R.id.spinner_month_start_date)).setSelection(4); // the 5th
        report.findViewById(R.id.buttonSave).performClick();
        idle();
        addEvent(yesterdayAt(8, 0), 1);
        addEvent(yesterdayAt(16, 10), 2); // 8.1666... h, a fraction of a millisecond short of 8:10
        ReportMasterActivity master = Robolectric.setupActivity(ReportMasterActivity.class);
        ViewGroup form = (ViewGroup) master.getFragmentManager().findFragmentById(R.id.report_master_fragment).getView();
        // The report form's children are used by position: child 1 opens the date picker, child 0
        // is the time-range spinner and child 5 starts the report.
        form.getChildAt(1).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar from = Calendar.getInstance();
        from.setTime(yesterdayAt(0, 0));
        // The from date is set to yesterday, so the two added events fall in range.
        picker.updateDate(from.get(Calendar.YEAR), from.get(Calendar.MONTH), from.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ReportDetailActivity detail = null;
        for (ReportMasterActivity.TimeRange range : new ReportMasterActivity.TimeRange[]{
                ReportMasterActivity.TimeRange.DAILY, ReportMasterActivity.TimeRange.WEEKLY, ReportMasterActivity.TimeRange.MONTHLY}) {
            ((Spinner) form.getChildAt(0)).setSelection(range.ordinal());
            form.getChildAt(5).performClick();
            // getNextStartedActivity removes the started intent, so each round opens the report
            // that the click just started.
            detail = Robolectric.buildActivity(ReportDetailActivity.class, shadowOf(master).getNextStartedActivity()).setup().get();
            idle();
            ViewGroup table = (ViewGroup) detail.findViewById(R.id.report_table);
            boolean found = false;
            // Rows are read from index 1, passing over the table's first child. Every row's start
            // date in column 5 is checked, and at least one row must show 08:10:00 in column 7.
            for (int i = 1; i < table.getChildCount(); i++) {
                found |= "08:10:00".equals(((TextView) table.getChildAt(i).findViewById(R.id.textCol7)).getText().toString());
                Calendar start = Calendar.getInstance();
                start.setTime(DateUtils.DATE_FORMAT.parse(((TextView) table.getChildAt(i).findViewById(R.id.textCol5)).getText().toString()));
                if (range == ReportMasterActivity.TimeRange.WEEKLY) {
                    assertEquals(Calendar.WEDNESDAY, start.get(Calendar.DAY_OF_WEEK));
                } else if (range == ReportMasterActivity.TimeRange.MONTHLY) {
                    assertEquals(5, start.get(Calendar.DAY_OF_MONTH));
                }
            }
            assertTrue(range.name(), found);
        }
        // After the loop, detail is the monthly report; its CSV export is answered with a file
        // path in the cache directory.
        shadowOf(detail).clickMenuItem(R.id.export_csv_menu);
        File csv = new File(RuntimeEnvironment.getApplication().getCacheDir(), "report.csv");
        answer(detail, Activity.RESULT_OK, new Intent().putExtra("file", csv.getPath()));
        String text = new String(Files.readAllBytes(csv.toPath()), "UTF-8");
        // The exported text must contain 08:10:00 followed by 00:10:00 as adjacent fields.
        assertTrue(text, text.contains(",08:10:00,00:10:00"));

        // A new settings screen has to read the saved choices back from storage, so the spinner
        // positions show that they persisted.
        report = tab(Robolectric.setupActivity(ControlPanelSettingsActivity.class), 0);
        assertEquals(3, ((Spinner) report.findViewById(R.id.spinner_week_start_day)).getSelectedItemPosition());
        assertEquals(4, ((Spinner) report.findViewById(R.id.spinner_month_start_date)).getSelectedItemPosition());
    }

    /** The settings tab at this index, shown. */
    private static View tab(ControlPanelSettingsActivity settings, int index) {
        ViewPager pager = (ViewPager) settings.findViewById(R.id.pager);
        // ViewPager creates page fragments only on measure and layout. FragmentPagerAdapter tags
        // each one "android:switcher:<pager id>:<index>", which is how the page's fragment is
        // found.
        pager.setCurrentItem(index);
        pager.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        pager.layout(0, 0, 800, 1200);
        idle();
        return settings.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + index).getView();
    }

    private static String setting(String key) {
        // Returns the value of the first setting row that matches the key, for customer "1".
        return DataAdapter.getDatabase().getSettings("1", "-1", "", key).getValue().get(0).getSettingsValue();
    }

    private static void type(View form, int id, String text) {
        ((EditText) form.findViewById(id)).setText(text);
    }

    /** The client and misc tabs save their settings (the report tab: workingHoursReportAndCsv); the admin password needs the current one, and the empty one becomes the service credential; the power-user password is set. */
    @Test
    public void settingsTabs() {
        ControlPanelSettingsActivity settings = Robolectric.setupActivity(ControlPanelSettingsActivity.class);
        // Tab 1 holds the client settings, such as device news and whether it is shown.
        View client = tab(settings, 1);
        ((CheckBox) client.findViewById(R.id.check_show_news)).setChecked(true);
        type(client, R.id.text_news, "Canteen closed");
        client.findViewById(R.id.buttonSave).performClick();
        idle();
        assertEquals("Canteen closed", setting("DEVICENEWS"));
        assertEquals("true", setting("SHOWDEVICENEWS"));

        View misc = tab(settings, 2);
        ((RadioButton) misc.findViewById(R.id.rbAccuracyHigh)).setChecked(true);
        ((RadioButton) misc.findViewById(R.id.rbFingerQualityHigh)).setChecked(true);
        ((RadioButton) misc.findViewById(R.id.rbLivenessPassive)).setChecked(true);
        misc.findViewById(R.id.buttonSave).performClick();
        idle();
        // With high accuracy and high finger quality chosen, the stored FAR and finger threshold
        // must be these exact strings.
        assertEquals("72", setting("FAR"));
        assertEquals("80", setting("FINGERTHRESHOULD"));
        assertEquals(settings.getString(R.string.msg_successfully_updated) + ": ", toast());
        assertEquals(String.valueOf(LivenessMode.Passive.getValue()), setting("LIVENESSMODE"));
        ((RadioButton) misc.findViewById(R.id.rbFingerQualityDefault)).setChecked(true); // back, for later tests
        ((RadioButton) misc.findViewById(R.id.rbLivenessDisabled)).setChecked(true);
        misc.findViewById(R.id.buttonSave).performClick();
        idle();

        View admin = tab(settings, 3);
        ((CheckBox) admin.findViewById(R.id.check_use_emptypassword)).setChecked(false);
        // A wrong current password must be rejected with its message. The empty current password
        // below is then accepted, which matches the empty password used at login.
        type(admin, R.id.txtCurrentPassword, "wrong");
        type(admin, R.id.txtNewPassword, "pw");
        type(admin, R.id.txtConfirmPassword, "pw");
        admin.findViewById(R.id.buttonSaveAdmin).performClick();
        idle();
        assertEquals(settings.getString(R.string.msg_current_password_incorrect) + ": ", toast());
        type(admin, R.id.txtCurrentPassword, "");
        admin.findViewById(R.id.buttonSaveAdmin).performClick();
        idle();
        assertFalse(DataAdapter.getDatabase().isEmptyAdminPasswordUsed("1").getValue());
        ((CheckBox) admin.findViewById(R.id.check_use_emptypassword)).setChecked(true);
        admin.findViewById(R.id.buttonSaveAdmin).performClick();
        idle();
        assertTrue(DataAdapter.getDatabase().isEmptyAdminPasswordUsed("1").getValue());
        assertEquals(new HttpBasicAuthentication("admin", "").getHeaderValue(),
                ((RemoteDataService) DataAdapter.getHostAdapter()).getHeaders().getAuthorization());

        ((CheckBox) admin.findViewById(R.id.enable_power_user_checkbox)).setChecked(false);
        type(admin, R.id.txtNewPoweruserPassword, "power");
        type(admin, R.id.txtConfirmPoweruserPassword, "power");
        admin.findViewById(R.id.buttonSavePoweruser).performClick();
        idle();
        assertTrue(DataAdapter.getDatabase().getPowerUserSetting("1").getValue());
        ((CheckBox) admin.findViewById(R.id.enable_power_user_checkbox)).setChecked(true);
        admin.findViewById(R.id.buttonSavePoweruser).performClick();
        idle();
        assertFalse(DataAdapter.getDatabase().getPowerUserSetting("1").getValue());
    }

    /** With unidentified history on, an empty maximum user count is marked and not saved; a count typed in is saved. */
    @Test
    public void miscTabRefusesAnEmptyUnidentifiedUserCount() {
        ControlPanelSettingsActivity settings = Robolectric.setupActivity(ControlPanelSettingsActivity.class);
        View misc = tab(settings, 2);
        ((CheckBox) misc.findViewById(R.id.chkUnIdentifiedHistory)).setChecked(true);
        // With unidentified history on, an empty count must get the invalid_value error on its
        // field; "20" must then be stored under ERRORMODALTIYCOUNT.
        type(misc, R.id.edittext_max_user_count, "");
        misc.findViewById(R.id.buttonSave).performClick();
        idle();
        assertEquals(settings.getString(R.string.invalid_value), ((EditText) misc.findViewById(R.id.edittext_max_user_count)).getError().toString());
        type(misc, R.id.edittext_max_user_count, "20");
        misc.findViewById(R.id.buttonSave).performClick();
        idle();
        assertEquals("20", setting("ERRORMODALTIYCOUNT"));
    }

    /** A liveness threshold saved as Medium, then as High, shows as the same choice when the misc tab is opened again. */
    @Test
    public void miscTabShowsTheSavedLivenessThreshold() {
        for (int choice : new int[]{R.id.rbLivenessMedium, R.id.rbLivenessHigh}) {
            // Each choice is saved on one screen and then checked on a new one, so the radio state
            // must come from storage.
            View misc = tab(Robolectric.setupActivity(ControlPanelSettingsActivity.class), 2);
            ((RadioButton) misc.findViewById(choice)).setChecked(true);
            misc.findViewById(R.id.buttonSave).performClick();
            idle();
            misc = tab(Robolectric.setupActivity(ControlPanelSettingsActivity.class), 2);
            assertTrue(((RadioButton) misc.findViewById(choice)).isChecked());
        }
    }

    /** Saves still running when the settings screen is closed end without a crash, with no screen to show their result on. */
    @Test
    public void settingsSavesEndingAfterTheScreenClosed() {
        ActivityController<ControlPanelSettingsActivity> settings = Robolectric.buildActivity(ControlPanelSettingsActivity.class).setup();
        int[][] saves = {{0, R.id.buttonSave}, {1, R.id.buttonSave}, {2, R.id.buttonSave}, {3, R.id.buttonSaveAdmin}, {3, R.id.buttonSavePoweruser}}; // tab, button
        View[] tabs = new View[4];
        for (int[] save : saves) {
            // Every tab used by a save is created first, while the pager can still lay them out.
            // Tab 3 appears twice because it has two save buttons.
            tabs[save[0]] = tab(settings.get(), save[0]);
        }
        List<Runnable> running = new ArrayList<>();
        // AsyncTask work is collected instead of run, so each click leaves one pending task; the
        // executor is then set back to running tasks immediately.
        ShadowPausedAsyncTask.overrideExecutor(running::add);
        for (int[] save : saves) {
            tabs[save[0]].findViewById(save[1]).performClick();
        }
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        assertEquals(saves.length, running.size());
        // The screen is destroyed first, then the pending saves run and their results are
        // delivered by idle. The test passes if nothing throws.
        settings.pause().stop().destroy();
        running.forEach(Runnable::run);
        idle();
    }

    /**
     * Saves whose service call gives no result, as an empty reply does, show the failure instead of crashing: the
     * report, client and misc tabs' and the power user's (turned off, then on).
     */
    @Test
    public void settingsSavesWithNoResultFromTheService() {
        ControlPanelSettingsActivity settings = Robolectric.setupActivity(ControlPanelSettingsActivity.class);
        View[] tabs = new View[4];
        for (int i = 0; i < tabs.length; i++) {
            tabs[i] = tab(settings, i);
        }
        // The static adapter field is replaced, so that updateSettings and setPowerUserSetting
        // return null while attachIdentificationRecords returns Ok.
        ReflectionHelpers.setStaticField(DataAdapter.class, "currentAdapter", new RemoteDataService() {
            @Override
            public NCheckServiceObject updateSettings(List<DbSetting> dbSettings) {
                return null;
            }

            @Override
            public NCheckServiceObject<Object> attachIdentificationRecords(String userId, List<IdentificationRecord> records) {
                NCheckServiceObject<Object> ok = new NCheckServiceObject<>();
                ok.setCode(ReturnCode.Ok);
                return ok;
            }

            @Override
            public NCheckServiceObject<Object> setPowerUserSetting(String customerId, boolean value) {
                return null;
            }
        });
        // Tabs 0 to 2 each save through updateSettings. Each null must lead to the failure toast,
        // and ShadowToast.reset makes the next toast() read only the new toast.
        for (int i = 0; i < 3; i++) {
            tabs[i].findViewById(R.id.buttonSave).performClick();
            idle();
            assertEquals(settings.getString(R.string.msg_settings_update_failed) + ": ", toast());
            ShadowToast.reset();
        }
        View admin = tabs[3];
        // The power-user save is tried twice, with the checkbox as it was left and then cleared
        // with a password, and both must show the failure toast.
        admin.findViewById(R.id.buttonSavePoweruser).performClick();
        idle();
        assertEquals(settings.getString(R.string.msg_settings_update_failed) + ": ", toast());
        ShadowToast.reset();
        ((CheckBox) admin.findViewById(R.id.enable_power_user_checkbox)).setChecked(false);
        type(admin, R.id.txtNewPoweruserPassword, "power");
        type(admin, R.id.txtConfirmPoweruserPassword, "power");
        admin.findViewById(R.id.buttonSavePoweruser).performClick();
        idle();
        assertEquals(settings.getString(R.string.msg_settings_update_failed) + ": ", toast());
    }

    private List<EventLogView> yesterdaysEvents() {
        // Reads up to 100 events of this user between yesterday's midnight bounds.
        return DataAdapter.getDatabase().getEventLogs(1, -1, userId, -1, false, false, yesterdayAt(0, 0), yesterdayAt(0, 0), 0, 100).getValue();
    }

    /** An event removed from its form is gone from the day; re-evaluating the day's events succeeds. */
    @Test
    public void deleteEventAndReEvaluateDay() {
        addEvent(yesterdayAt(8, 0), 1);
        addEvent(yesterdayAt(16, 30), 2);
        // Index 1 is taken to be the 16:30 event of the two added here.
        EventLogView checkOut = yesterdaysEvents().get(1);
        // The event is given to the detail screen both through the static selection and through
        // "Eventlogid" in the Bundle under "bundle".
        EventLogSelection.selectedEventLog = checkOut;
        Bundle open = new Bundle();
        open.putLong("Eventlogid", checkOut.getEventLogId());
        EventDetailActivity detail = Robolectric.buildActivity(EventDetailActivity.class, new Intent().putExtra("bundle", open)).setup().get();
        idle();
        detail.findViewById(R.id.buttonRemove).performClick();
        idle();
        assertTrue(detail.isFinishing());
        assertEquals(1, yesterdaysEvents().size());

        EventMasterActivity master = Robolectric.setupActivity(EventMasterActivity.class);
        idle();
        // Re-evaluation runs from the event list's menu and must report success through the toast.
        shadowOf(master).clickMenuItem(R.id.action_re_evaluate);
        idle();
        assertEquals(master.getString(R.string.successfully_completed) + ": " + master.getString(R.string.event_logs_are_reevaluated), toast());
    }

    private static void pickTime(Activity screen, int button, int hour) {
        screen.findViewById(button).performClick();
        idle();
        // The picker is a fragment tagged "TimePicker". The hour is set by spinner position, so
        // position n means hour n, and minutes and seconds are set to 0.
        View picker = screen.getFragmentManager().findFragmentByTag("TimePicker").getView();
        ((Spinner) picker.findViewById(R.id.spinner_hour)).setSelection(hour);
        ((Spinner) picker.findViewById(R.id.spinner_minute)).setSelection(0);
        ((Spinner) picker.findViewById(R.id.spinner_seconds)).setSelection(0);
        picker.findViewById(R.id.button_ok).performClick();
        idle();
    }

    /** A night shift (22:00-06:00, 7 h work) is saved with a Monday schedule for the first user group. */
    @Test
    public void shiftWithWeeklySchedule() {
        // The shift screen is opened with a ShiftIndex extra of -1.
        ShiftMasterActivity detail = Robolectric.buildActivity(ShiftMasterActivity.class, new Intent().putExtra("ShiftIndex", -1L)).setup().get();
        idle();
        type(detail.findViewById(android.R.id.content), R.id.shift_name, "Night");
        pickTime(detail, R.id.shift_start, 22);
        pickTime(detail, R.id.shift_end, 6);
        pickTime(detail, R.id.shift_minimum, 7);
        detail.findViewById(R.id.button_expand_collapse).performClick();
        idle();
        ListView rows = (ListView) detail.findViewById(R.id.shedule_list);
        // Row 0 is built straight from the adapter, so no layout pass is needed; its group name is
        // kept so its schedule can be found after the save.
        View row = rows.getAdapter().getView(0, null, rows);
        String group = ((TextView) row.findViewById(R.id.textUserGroupName)).getText().toString();
        row.findViewById(R.id.checkBox1).performClick();
        detail.findViewById(R.id.buttonSave).performClick();
        idle();
        assertTrue(detail.isFinishing());

        // The new shift is taken as the last task in ControlPanelCache's attached tasks.
        TaskWithGroups night = ControlPanelCache.getAttachedTasks().get(ControlPanelCache.getAttachedTasks().size() - 1);
        assertEquals("Night", night.getDescription());
        assertEquals(22 * 3600, night.getStartTimeSeconds());
        // The span wraps past midnight, from 22:00 to 06:00, which is 2 + 6 = 8 hours, while the
        // work time is the 7 hours picked as the minimum.
        assertEquals(8 * 3600, night.getSpanTimeSeconds());
        assertEquals(7 * 3600, night.getWorkTmeInSeconds());
        TaskToUserGroupShedule monday = null;
        // The loop keeps the schedule whose user group name matches row 0's group.
        for (TaskToUserGroupShedule schedule : DataAdapter.getDatabase().getTaskSchedules("1", String.valueOf(night.getTaskId())).getValue()) {
            if (group.equals(schedule.getUserGroup().getName())) {
                monday = schedule;
            }
        }
        // Only day index 0 is set, so index 0 must be true and index 1 false.
        assertTrue(monday.getShedule()[0]);
        assertFalse(monday.getShedule()[1]);
    }
}
