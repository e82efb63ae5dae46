package com.pelnenor.ncheck.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.pelnenor.ncheck.ui.BehindTheGate.addUser;
import static com.pelnenor.ncheck.ui.BehindTheGate.attach;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.nfc.NfcAdapter;
import android.support.v7.widget.RecyclerView;
import android.preference.PreferenceManager;
import android.view.TextureView;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnenor.biometrics.NBiometricStatus;
import com.pelnenor.biometrics.NFace;
import com.pelnenor.biometrics.NFinger;
import com.pelnenor.biometrics.NLivenessAction;
import com.pelnenor.biometrics.NSubject;
import com.pelnenor.biometrics.client.NBiometricClient;
import com.pelnenor.images.NImage;
import com.pelnenor.images.NPixelFormat;
import com.pelnenor.ncheck.R;
import com.pelnenor.ncheck.control.AppSettings;
import com.pelnenor.ncheck.control.AppState;
import com.pelnenor.ncheck.control.PeripheralManager;
import com.pelnenor.ncheck.control.ServerCalls;
import com.pelnenor.ncheck.dataService.DataAdapter;
import com.pelnenor.ncheck.dataService.bo.DbSetting;
import com.pelnenor.ncheck.dataService.bo.IdentificationTypeValuePair;
import com.pelnenor.ncheck.dataService.bo.User;
import com.pelnenor.ncheck.dataService.bo.common.IdentificationType;
import com.pelnenor.ncheck.logging.Md5Utils;
import com.pelnenor.ncheck.logging.NfcDispatcher;
import com.pelnenor.ncheck.logging.SettingsManager;
import com.pelnenor.ncheck.ui.activity.ClientActivity;
import com.pelnenor.ncheck.ui.activity.util.ImageUtils;
import com.pelnenor.ncheck.ui.dialog.ResultDialog;
import com.pelnenor.ncheck.ui.service.ClientSessionService;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.function.BooleanSupplier;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Kiosk jobs by camera and scanner and the screen around them, behind the licence gate in STANDALONE mode. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostYuvImage.class)
public class KioskBiometricTest {
    private static final int W = 640, H = 480;
    private BehindTheGate.Kiosk running;

    private ClientActivity start() throws Exception {
        running = BehindTheGate.startKiosk();
        return running.activity.get();
    }

    @After
    public void leave() throws InterruptedException {
        if (running != null) {
            running.activity.pause().stop();
            running.stop();
        }
    }

    /** An NV21 preview frame whose luma plane shows a pattern. */
    static byte[] frame(int pattern) {
        byte[] data = new byte[W * H * 3 / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i < W * H ? ((i % W) / 40 * pattern + (i / W) / 30 * 11) % 200 + 20 : 128);
        }
        return data;
    }

    private static byte[] faceTemplate(byte[] frame) {
        NBiometricClient client = new NBiometricClient();
        client.initialize();
        NSubject subject = new NSubject();
        NFace face = new NFace();
        face.setImage(ImageUtils.rawToImage(frame, W, H));
        subject.getFaces().add(face);
        assertEquals(NBiometricStatus.OK, client.createTemplate(subject));
        return subject.getTemplate().getFaces().getRecords().get(0).save().toByteArray();
    }

    /** Idles the main looper until the condition holds (the session and the identification run on other threads). */
    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        boolean met = false;
        for (int i = 0; i < 200 && !(met = condition.getAsBoolean()); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(what, met);
    }

    private static String text(ClientActivity kiosk, int id) {
        return ((TextView) kiosk.findViewById(id)).getText().toString();
    }

    /** The host's front camera comes up and the kiosk's texture view gets its surface. */
    private static void cameraUp(ClientActivity kiosk) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        info.orientation = 0;
        ShadowCamera.addCameraInfo(0, info);
        // a device camera always lists its focus modes; Robolectric's default parameters lack them
        Camera host = Camera.open(0);
        shadowOf(host.getParameters()).setSupportedFocusModes(Camera.Parameters.FOCUS_MODE_AUTO);
        host.release();
        TextureView view = kiosk.findViewById(R.id.textureView1);
        SurfaceTexture surface = new SurfaceTexture(0);
        view.setSurfaceTexture(surface);
        kiosk.onSurfaceTextureAvailable(surface, W, H);
        assertNotNull(ReflectionHelpers.getField(kiosk, "camera"));
    }

    /** The camera the kiosk has open (it reopens it when the session changes) delivers a preview frame. */
    private static void preview(ClientActivity kiosk, byte[] frame) {
        Camera camera = ReflectionHelpers.getField(kiosk, "camera");
        if (camera != null) {
            shadowOf(camera).invokePreviewCallback(frame);
        }
    }

    /**
     * Idles the main looper until the result dialog shows (the identification runs on other threads); the camera
     * keeps delivering the frame, if any, meanwhile, as a live preview does.
     */
    private static String awaitResult(ClientActivity kiosk, byte[] frame, int polls) throws InterruptedException {
        for (int i = 0; i < polls; i++) {
            if (frame != null) {
                preview(kiosk, frame);
            }
            ShadowLooper.idleMainLooper();
            ResultDialog result = (ResultDialog) kiosk.getFragmentManager().findFragmentByTag("reuslt_fragment");
            if (result != null && result.getDialog() != null) {
                return shadowOf((AlertDialog) result.getDialog()).getTitle().toString();
            }
            Thread.sleep(50);
        }
        return null;
    }

    private static byte[] fingerTemplate(byte[] pixels) {
        NBiometricClient client = new NBiometricClient();
        client.setUseDeviceManager(false);
        client.initialize();
        NSubject subject = new NSubject();
        NFinger finger = new NFinger();
        finger.setImage(NImage.fromData(NPixelFormat.GRAYSCALE_8U, 64, 64, 64, 64, ByteBuffer.allocateDirect(pixels.length).put(pixels).rewind()));
        subject.getFingers().add(finger);
        assertEquals(NBiometricStatus.OK, client.createTemplate(subject));
        return subject.getTemplate().getFingers().getRecords().get(0).save().toByteArray();
    }

    /** A camera frame showing an unknown face is refused with a message; one showing an enrolled face checks its user in. */
    @Test
    public void checkInByFace() throws Exception {
        ClientActivity kiosk = start();
        byte[] face = frame(7);
        addUser("ann", IdentificationType.Face, faceTemplate(face));
        cameraUp(kiosk);
        String notFound = kiosk.getString(R.string.user_not_found_try_again);
        for (int i = 0; i < 200 && !toastSays(notFound); i++) {
            preview(kiosk, frame(13));
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(toastSays(notFound));
        assertEquals("Ann Lee", awaitResult(kiosk, face, 200));
    }

    private static boolean toastSays(String message) {
        Toast toast = ShadowToast.getLatestToast();
        return toast != null && toast.getView() != null
                && message.equals(((TextView) toast.getView().findViewById(R.id.toast_heading)).getText().toString());
    }

    /**
     * With active liveness (LIVENESSMODE 2) a face that never changes is asked to blink and not taken; a frame
     * with its eyes closed makes it live and checks its user in.
     */
    @Test
    public void checkInByFaceWithLiveness() throws Exception {
        ClientActivity kiosk = start();
        PreferenceManager.getDefaultSharedPreferences(kiosk).edit().putString("LIVENESSMODE", "2").commit();
        byte[] face = frame(7), blink = frame(7);
        for (int y = 120; y < 180; y++) {
            Arrays.fill(blink, y * W + 160, y * W + 480, (byte) 20); // eyes closed
        }
        addUser("ann", IdentificationType.Face, faceTemplate(face));
        cameraUp(kiosk);
        assertNull(awaitResult(kiosk, face, 40));
        await("asked to blink", () -> {
            preview(kiosk, face);
            NFace live = ReflectionHelpers.getField(kiosk, "face");
            return live.getObjects().size() == 1 && live.getObjects().get(0).getLivenessAction().equals(EnumSet.of(NLivenessAction.BLINK));
        });
        String result = null;
        for (int i = 0; i < 100 && result == null; i++) {
            preview(kiosk, blink);
            result = awaitResult(kiosk, face, 1);
        }
        assertEquals("Ann Lee", result);
    }

    /** The device manager's finger scanner is found at start; its capture checks the user in. */
    @Test
    public void checkInByFingerScanner() throws Exception {
        byte[] pixels = new byte[64 * 64];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = (byte) (i / 4 * 7 % 251);
        }
        File image = File.createTempFile("finger", ".pgm");
        image.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(image)) {
            out.write("P5\n64 64\n255\n".getBytes(StandardCharsets.US_ASCII));
            out.write(pixels);
        }
        System.setProperty("ncheck.finger.image", image.getPath());
        try {
            ClientActivity kiosk = start();
            addUser("ann", IdentificationType.Fp, fingerTemplate(pixels));
            image.setLastModified(image.lastModified() + 1000); // the finger presented again, now that Ann is enrolled
            assertEquals("Ann Lee", awaitResult(kiosk, null, 200));
            assertEquals(View.VISIBLE, kiosk.findViewById(R.id.fingerprint_status).getVisibility());
        } finally {
            System.clearProperty("ncheck.finger.image");
        }
    }

    /** With RFID-then-face pairing a tag is held first, then the face verifies it within 10 s; a face alone is not taken. */
    @Test
    public void checkInByTagThenFace() throws Exception {
        ClientActivity kiosk = start();
        byte[] face = frame(7);
        byte[] tagId = {1, 2, 3, 4};
        long ann = addUser("ann", IdentificationType.Face, faceTemplate(face));
        attach(ann, IdentificationType.RfidTag, Md5Utils.md5Bytes(NfcDispatcher.bytesToLongString(tagId)));
        SettingsManager.getInstance().setPairingRfidAndFace(true);
        await("pairing loaded by the session", () -> PeripheralManager.getInstance().isMasterLinked("RFID")
                && AppSettings.getState() == AppState.SessionInitialized);
        cameraUp(kiosk);

        assertNull(awaitResult(kiosk, face, 40));
        running.activity.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_ID, tagId));
        ShadowLooper.idleMainLooper();
        assertTrue(text(kiosk, R.id.camera_status).endsWith(kiosk.getString(R.string.present_verification_key)));
        assertEquals("Ann Lee", awaitResult(kiosk, face, 150));
    }

    /** The session's news, user counters and recent check-ins reach the kiosk screen. */
    @Test
    public void newsCountersAndRecentUsers() throws Exception {
        ClientActivity kiosk = start();
        addUser("ann", IdentificationType.Password, Md5Utils.md5Bytes("pw"));
        List<DbSetting> news = new ArrayList<>();
        for (String[] kv : new String[][] {{"SHOWDEVICENEWS", "true"}, {"DEVICENEWS", "Closed on Friday"}}) {
            DbSetting setting = new DbSetting();
            setting.setCustomerId(1);
            setting.setSettingsKey(kv[0]);
            setting.setSettingsValue(kv[1]);
            setting.setLastUpdatedDate(new Date());
            news.add(setting);
        }
        DataAdapter.getDatabase().updateSettings(news);
        User login = new User();
        login.setLoginName("ann");
        IdentificationTypeValuePair password = new IdentificationTypeValuePair();
        password.setIdType(IdentificationType.Password);
        password.setIdentificationValue(Md5Utils.md5Bytes("pw"));
        ServerCalls.identify(login, IdentificationType.Password, Collections.singletonList(password));

        await("news shown", () -> "Closed on Friday".equals(text(kiosk, R.id.text_news)));
        await("users counted (admin and ann)", () -> "2".equals(text(kiosk, R.id.text_total_users)));
        await("ann counted as checked in", () -> "1".equals(text(kiosk, R.id.text_check_in_users)));
        RecyclerView recent = kiosk.findViewById(R.id.rv_list_slider_users);
        RecyclerView.ViewHolder row = recent.getAdapter().createViewHolder(recent, 0);
        await("check-in shown among recent users", () -> {
            if (recent.getAdapter().getItemCount() != 1) {
                return false;
            }
            recent.getAdapter().bindViewHolder(row, 0);
            return !((TextView) row.itemView.findViewById(R.id.last_update)).getText().toString().isEmpty();
        });
        assertEquals("Ann Lee", ((TextView) row.itemView.findViewById(R.id.full_name)).getText().toString());
    }

    /** In debug mode (settings screen) the kiosk shows the face client's thresholds over the preview. */
    @Test
    public void diagnosticsOverlay() throws Exception {
        ClientActivity kiosk = start();
        assertEquals(View.GONE, kiosk.findViewById(R.id.diagnostic_view).getVisibility());
        SettingsManager.getInstance().setDebugMode(true);
        running.activity.pause().stop().restart().resume(); // restart() starts it
        cameraUp(kiosk);
        assertEquals(View.VISIBLE, kiosk.findViewById(R.id.diagnostic_view).getVisibility());
        assertEquals("Quality 40", text(kiosk, R.id.text_quality));
    }

    /** A finger rotation preference sets the kiosk's finger rotation only; irises keep their own default, 15 degrees. */
    @Test
    public void fingerRotationPreferenceLeavesTheIrisRotation() throws Exception {
        ClientActivity kiosk = start();
        PreferenceManager.getDefaultSharedPreferences(kiosk).edit().putInt("finger_maximal_rotation", 90).commit();
        running.activity.pause().stop().restart().resume(); // restart() starts it
        NBiometricClient client = ReflectionHelpers.getField(kiosk, "biometricClient");
        assertEquals(90f, client.getFingersMaximalRotation(), 0f);
        assertEquals(15f, client.getIrisesMaximalRotation(), 0f);
    }

    /** The menu switches from the front to the back camera. */
    @Test
    public void switchCamera() throws Exception {
        ClientActivity kiosk = start();
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(1, back);
        cameraUp(kiosk);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        shadowOf(kiosk).clickMenuItem(R.id.action_switch_camera);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertNotNull(ReflectionHelpers.getField(kiosk, "camera"));
    }

    /** About asks the host named by the VersionUrl setting for the latest version and shows that a newer one exists. */
    @Test
    public void aboutShowsNewerVersion() throws Exception {
        HttpServer host = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        host.createContext("/", exchange -> {
            byte[] body = "NCheck versions. Android:4.8.0.1".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        host.start();
        try {
            ClientActivity kiosk = start();
            String url = "http://127.0.0.1:" + host.getAddress().getPort();
            // the settings file names the version and update hosts; here they point at this machine
            ReflectionHelpers.callInstanceMethod(SettingsManager.getInstance(), "setValue",
                    ReflectionHelpers.ClassParameter.from(String.class, "VersionUrl"), ReflectionHelpers.ClassParameter.from(String.class, url + "/version.php"));
            ReflectionHelpers.callInstanceMethod(SettingsManager.getInstance(), "setValue",
                    ReflectionHelpers.ClassParameter.from(String.class, "UpdateUrl"), ReflectionHelpers.ClassParameter.from(String.class, url + "/customers.php"));
            shadowOf(kiosk).clickMenuItem(R.id.action_about);
            ShadowLooper.idleMainLooper();
            Dialog about = ShadowDialog.getLatestDialog();
            assertEquals(kiosk.getString(R.string.new_version_available) + " 4.8.0.1",
                    ((TextView) about.findViewById(R.id.txtNewVersion)).getText().toString());
        } finally {
            host.stop(0);
        }
    }

    /** The menu lists the executables configured for this device (none in STANDALONE mode: only a server configures them). */
    @Test
    public void externalExecutablesDialog() throws Exception {
        ClientActivity kiosk = start();
        shadowOf(kiosk).clickMenuItem(R.id.action_external_executables);
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ((DialogFragment) kiosk.getFragmentManager().findFragmentByTag("fragment_edit_name")).getDialog();
        assertEquals(kiosk.getString(R.string.no_external_executables), shadowOf(dialog).getMessage().toString());
    }

    /** A camera that delivers no frame for five minutes makes the kiosk hand RESULT_OK (restart) to the launcher at the next clock tick. */
    @Test
    public void restartOnCameraStall() throws Exception {
        ClientActivity kiosk = start();
        cameraUp(kiosk);
        kiosk.sendBroadcast(new Intent(ClientSessionService.class.getSimpleName())
                .putExtra(ClientSessionService.SessionAction.class.getSimpleName(), ClientSessionService.SessionAction.CLOCK.name()));
        ShadowLooper.idleMainLooper();
        assertTrue(kiosk.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(kiosk).getResultCode());
    }
}
