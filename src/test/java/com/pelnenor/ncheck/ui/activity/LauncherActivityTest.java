/*
 * Follows the program's start: with external storage reported mounted, the launcher is created,
 * the activity it starts must be LicensingActivity with the app state NoLicense, and that screen
 * is built from the same intent. Its visible text is printed through the recursive print helper,
 * then Continue is clicked and the screen's result is handed back to the launcher, which must
 * start nothing and finish.
 */
package com.pelnenor.ncheck.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenor.ncheck.R;
import com.pelnenor.ncheck.control.AppSettings;
import com.pelnenor.ncheck.control.AppState;
import com.pelnenor.ncheck.ui.activity.licensing.LicensingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The program's start, as the README runs it: the launcher is started as Android would start it
 * (external storage mounted), the activity it starts is followed, and what that screen shows is
 * printed. The licence stand-in refuses, so the start stops at the licensing screen.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

	@Test
	public void startStopsAtTheLicensingScreenWhenLicencesAreRefused() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// setup runs the launcher's whole start, so the intent it started and the state it set can
		// be read as soon as this returns.
		Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		Intent next = shadowOf(launcher).getNextStartedActivity();
		assertEquals(LicensingActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(AppState.NoLicense, AppSettings.getState());

		Activity screen = Robolectric.buildActivity(LicensingActivity.class, next).setup().get();
		System.out.println("Started: " + screen.getClass().getSimpleName() + " (state " + AppSettings.getState() + ")");
		print(screen.getWindow().getDecorView());

		// "Continue" with licences still refused: the launcher quits instead of starting the kiosk.
		screen.findViewById(R.id.buttonContinue).performClick();
		assertTrue(screen.isFinishing());
		// The result goes back with RESULT_OK and no data intent; the launcher must still start
		// nothing further and finish itself.
		shadowOf(launcher).receiveResult(next, Activity.RESULT_OK, null);
		assertNull(shadowOf(launcher).getNextStartedActivity());
		assertTrue(launcher.isFinishing());
	}

	/**
	 * Walks the view tree depth first: an invisible view returns at once, so its whole subtree is
	 * skipped, a TextView with non-empty text prints indented by two spaces, and a group recurses
	 * into each child in order.
	 */
	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
