/*
 * Drives the kiosk's link to an external capture app. The settings screen asks that app for the
 * service to use, through an intent resolved by the package manager, and stores the answer. The
 * kiosk later binds that service and checks a user in with the finger it returns. enter() prepares
 * the application before each test, and leave() stops any kiosk and clears the image property so
 * later tests start without it.
 */
package com.pelnenor.ncheck.capture;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.widget.EditText;

import com.example.captureapp.CaptureService;
import com.example.captureapp.CaptureSettingsActivity;
import com.pelnenor.biometrics.NBiometricStatus;
import com.pelnenor.biometrics.NFinger;
import com.pelnenor.biometrics.NSubject;
import com.pelnenor.biometrics.client.NBiometricClient;
import com.pelnenor.images.NImage;
import com.pelnenor.ncheck.R;
import com.pelnenor.ncheck.dataService.bo.common.IdentificationType;
import com.pelnenor.ncheck.logging.SettingsManager;
import com.pelnenor.ncheck.ui.BehindTheGate;
import com.pelnenor.ncheck.ui.activity.settings.ExternalScannerPreferenceActivity;
import com.pelnenor.ncheck.ui.dialog.ResultDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The third-party capture app (its stand-in in stubs/) as the kiosk uses it; the host routes the
 * configuration intent and the service binding to it as Android would to the other app.
 */
@RunWith(RobolectricTestRunner.class)
public class CaptureAppTest {
	private Application app;
	private BehindTheGate.Kiosk kiosk;

	@Before
	public void enter() throws Exception {
		app = BehindTheGate.enter();
	}

	@After
	public void leave() throws InterruptedException {
		System.clearProperty("captureapp.image");
		if (kiosk != null)
			kiosk.stop();
	}

	/**
	 * setupActivity takes the screen through create, start and resume before the action is typed.
	 * Pressing configure then either starts the activity for that action for a result, or, with
	 * empty text, opens a confirmation dialog.
	 */
	private ExternalScannerPreferenceActivity configure(String action) {
		ExternalScannerPreferenceActivity screen = Robolectric.setupActivity(ExternalScannerPreferenceActivity.class);
		((EditText) screen.findViewById(R.id.edit_text_action)).setText(action);
		screen.findViewById(R.id.action_configure_settings).performClick();
		return screen;
	}

	/** The app answering the typed action names its service, which is stored; empty text clears it. */
	@Test
	public void settingsScreenStoresAndClearsTheCaptureService() throws Exception {
		ComponentName settings = new ComponentName(app, CaptureSettingsActivity.class);
		// Registers the settings activity with an intent filter for its action so the started
		// intent resolves to it.
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(settings);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(settings, new IntentFilter(CaptureSettingsActivity.ACTION));

		ExternalScannerPreferenceActivity screen = configure(CaptureSettingsActivity.ACTION);
		ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
		String target = app.getPackageManager().resolveActivity(started.intent, 0).activityInfo.name;
		// The resolved activity is built with a copy of the started intent and run through setup.
		// Its result code and intent are then handed back to the screen as though it had finished.
		Activity other = Robolectric.buildActivity(Class.forName(target).asSubclass(Activity.class), new Intent(started.intent)).setup().get();
		shadowOf(screen).receiveResult(started.intent, shadowOf(other).getResultCode(), shadowOf(other).getResultIntent());

		assertArrayEquals(new String[] { app.getPackageName(), CaptureService.class.getName() },
				SettingsManager.getInstance().getExternalService());
		assertTrue(screen.isFinishing());

		// The stored service is cleared only after the positive button is pressed and the main
		// looper runs.
		configure("");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertNull(SettingsManager.getInstance().getExternalService());
	}

	/** The finger on the capture app's scanner: a 96x96 gray PNG file. */
	private static File fingerImage() throws Exception {
		BufferedImage picture = new BufferedImage(96, 96, BufferedImage.TYPE_BYTE_GRAY);
		// Modulo 251 keeps each sample within 0..250; for x = 7, y = 2 the value is 7 / 6 * 2 * 7
		// + 7 = 21.
		for (int y = 0; y < 96; y++)
			for (int x = 0; x < 96; x++)
				picture.getRaster().setSample(x, y, 0, (x / 6 * y * 7 + x) % 251);
		File file = File.createTempFile("finger", ".png");
		file.deleteOnExit();
		ImageIO.write(picture, "png", file);
		return file;
	}

	/** Ann, enrolled with the template of the finger in file. */
	private static void enrollAnn(File file) {
		NSubject subject = new NSubject();
		NFinger finger = new NFinger();
		// The PNG is decoded and wrapped as an image; it is the same file whose path is later
		// published as captureapp.image, so enrollment and capture use one picture.
		finger.setImage(NImage.fromBitmap(BitmapFactory.decodeFile(file.getPath())));
		subject.getFingers().add(finger);
		assertEquals(NBiometricStatus.OK, new NBiometricClient().createTemplate(subject));
		// The first finger record of the created template is saved to bytes and stored as the
		// user's fingerprint identification.
		BehindTheGate.addUser("ann.capture", IdentificationType.Fp, subject.getTemplate().getFingers().getRecords().get(0).save().toByteArray());
	}

	/** Back at the kiosk, it binds the capture app's service set meanwhile; the finger it captures checks Ann in. */
	@Test
	public void capturedFingerChecksTheUserIn() throws Exception {
		File finger = fingerImage();
		// Every media source gets a 100 ms duration, so media players the kiosk creates can be
		// prepared under Robolectric.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
		kiosk = BehindTheGate.startKiosk();
		enrollAnn(finger);
		SettingsManager.getInstance().setExternalService("captureapp", app.getPackageName(), CaptureService.class.getName());
		// The stored service and its bind mapping must both exist before the restart cycle below.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CaptureService.class),
				Robolectric.setupService(CaptureService.class).onBind(null));
		kiosk.activity.pause().stop().restart().start().resume();

		System.setProperty("captureapp.image", finger.getPath());
		// Advances the main looper clock by 600 ms so delayed work the kiosk posted gets to run.
		ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
		// The capture is identified on a worker thread; the dialog comes once its result is posted.
		ResultDialog result = null;
		// Up to 200 rounds of 50 ms, about ten seconds. Each round lets the main looper run posted
		// results before the dialog fragment is looked up by its tag.
		for (int i = 0; i < 200 && (result == null || result.getDialog() == null); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
			result = (ResultDialog) kiosk.activity.get().getFragmentManager().findFragmentByTag("reuslt_fragment");
		}
		assertEquals("Ann Lee", shadowOf((AlertDialog) result.getDialog()).getTitle().toString());
	}
}
