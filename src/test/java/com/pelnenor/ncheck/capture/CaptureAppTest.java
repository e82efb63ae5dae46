package com.pelnenor.ncheck.capture;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.EditText;

import com.example.captureapp.CaptureService;
import com.example.captureapp.CaptureSettingsActivity;
import com.pelnenor.ncheck.R;
import com.pelnenor.ncheck.logging.SettingsManager;
import com.pelnenor.ncheck.ui.BehindTheGate;
import com.pelnenor.ncheck.ui.activity.settings.ExternalScannerPreferenceActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The third-party capture app (its stand-in in stubs/) as the kiosk uses it; the host routes the
 * configuration intent and the service binding to it as Android would to the other app.
 */
@RunWith(RobolectricTestRunner.class)
public class CaptureAppTest {
	private Application app;

	@Before
	public void enter() throws Exception {
		app = BehindTheGate.enter();
	}

	private ExternalScannerPreferenceActivity configure(String action) {
		ExternalScannerPreferenceActivity screen = Robolectric.setupActivity(ExternalScannerPreferenceActivity.class);
		((EditText) screen.findViewById(R.id.edit_text_action)).setText(action);
		screen.findViewById(R.id.action_configure_settings).performClick();
		return screen;
	}

	/** P6: the app answering the typed action names its service, which is stored; empty text clears it. */
	@Test
	public void settingsScreenStoresAndClearsTheCaptureService() throws Exception {
		ComponentName settings = new ComponentName(app, CaptureSettingsActivity.class);
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(settings);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(settings, new IntentFilter(CaptureSettingsActivity.ACTION));

		ExternalScannerPreferenceActivity screen = configure(CaptureSettingsActivity.ACTION);
		ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
		String target = app.getPackageManager().resolveActivity(started.intent, 0).activityInfo.name;
		Activity other = Robolectric.buildActivity(Class.forName(target).asSubclass(Activity.class), started.intent).setup().get();
		shadowOf(screen).receiveResult(started.intent, shadowOf(other).getResultCode(), shadowOf(other).getResultIntent());

		assertArrayEquals(new String[] { app.getPackageName(), CaptureService.class.getName() },
				SettingsManager.getInstance().getExternalService());
		assertTrue(screen.isFinishing());

		configure("");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertNull(SettingsManager.getInstance().getExternalService());
	}
}
