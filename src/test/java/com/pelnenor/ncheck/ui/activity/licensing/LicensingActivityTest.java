/*
 * Tests the licensing screen from the intent the launcher starts when its licence check is
 * refused. start reports storage mounted, makes AsyncTasks run synchronously, keeps that intent
 * and empties the licence folder; openScreen then builds a fresh screen from the intent in each
 * test. importFile walks the whole browse path: the screen starts the file explorer for a result,
 * the explorer is built and a row clicked, and its result is passed back before the looper is
 * idled. Outcomes are read from toasts, from the screen's list and from the files in
 * AppStorage.LICENSE_DIR.
 */
package com.pelnenor.ncheck.ui.activity.licensing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.pelnenor.ncheck.R;
import com.pelnenor.ncheck.logging.AppStorage;
import com.pelnenor.ncheck.logging.FileUtils;
import com.pelnenor.ncheck.ui.activity.LauncherActivity;
import com.pelnenor.ncheck.ui.activity.util.FileExplorerActivity;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * The licensing screen's jobs, reached as the program reaches it: the launcher's licence check is
 * refused and the launcher starts this screen. The licence stand-in refuses every activation and
 * deactivation. AsyncTasks run on the calling thread; their results arrive when the main looper
 * is idled.
 */
@RunWith(RobolectricTestRunner.class)
public class LicensingActivityTest {

	/**
	 * The launcher's started intent, reused so every screen is opened as the program opens it.
	 */
	private Intent licensingIntent;

	@Before
	public void start() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Every AsyncTask body runs inside execute itself, so the tests need no waiting beyond
		// idling the looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		licensingIntent = shadowOf(launcher).getNextStartedActivity();
		// The licence folder is emptied so the file counts asserted later, 0 or 1, count only what
		// the test itself added.
		for (File file : new File(AppStorage.LICENSE_DIR).listFiles()) {
			file.delete();
		}
	}

	private Activity openScreen() {
		return Robolectric.buildActivity(LicensingActivity.class, licensingIntent).setup().get();
	}

	/** Browse, pick the named file in the file explorer (its row shows the file icon), and hand its result back. */
	private static void importFile(Activity screen, String name) {
		screen.findViewById(R.id.buttonBrowse).performClick();
		// Browse must have started an activity for result; its intent both builds the explorer and
		// routes the answer back.
		IntentForResult browse = shadowOf(screen).getNextStartedActivityForResult();
		Activity explorer = Robolectric.buildActivity(FileExplorerActivity.class, browse.intent).setup().get();
		ListView files = (ListView) explorer.findViewById(R.id.list_files_file_explorer);
		// The row is found by the file name, and its icon must be the plain file drawable, so a
		// row that is not a file fails here.
		ImageView fileIcon = (ImageView) shadowOf(files).findItemContainingText(name).findViewById(R.id.imageFilePic);
		assertEquals(View.VISIBLE, fileIcon.getVisibility());
		assertEquals(R.drawable.ic_insert_drive_file_black_36dp, shadowOf(fileIcon.getDrawable()).getCreatedFromResId());
		shadowOf(files).clickFirstItemContainingText(name);
		// Clicking a file row finishes the explorer; its own result code and intent are what the
		// licensing screen then receives.
		assertTrue(explorer.isFinishing());
		shadowOf(screen).receiveResult(browse.intent, shadowOf(explorer).getResultCode(),
				shadowOf(explorer).getResultIntent());
		// Idling lets the work posted to the main thread, such as toasts and list refreshes,
		// finish before the caller asserts.
		ShadowLooper.idleMainLooper();
	}

	private static File inStorage(String name, String content) throws Exception {
		// Files go under the directory named by the EXTERNAL_STORAGE environment variable, where
		// the explorer must list them for importFile to find them.
		File file = new File(System.getenv("EXTERNAL_STORAGE"), name);
		FileUtils.writeFile(file.getPath(), content);
		return file;
	}

	@Test
	public void activatingASerialNumberIsRefusedAndTheFailureShown() {
		Activity screen = openScreen();
		screen.findViewById(R.id.buttonAdd).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Eight fields make up one serial number; the loop stops at fields.length - 1, so only the
		// first seven are filled, with AB10 to AB16.
		int[] fields = {R.id.sr1, R.id.sr2, R.id.sr3, R.id.sr4, R.id.sr5, R.id.sr6, R.id.sr7, R.id.sr8};
		for (int i = 0; i < fields.length - 1; i++) {
			((EditText) dialog.findViewById(fields[i])).setText("AB1" + i);
		}
		// seven groups only: the length check refuses it and the dialog stays open
		dialog.findViewById(R.id.buttonAddSerialNumber).performClick();
		assertTrue(ShadowToast.showedCustomToast(screen.getString(R.string.invalid_serial_number), R.id.toast_heading));
		assertTrue(dialog.isShowing());

		((EditText) dialog.findViewById(R.id.sr8)).setText("AB17");
		// With AB17 in the eighth field the number is complete, so the dialog closes and
		// activation is tried; it fails with the could-not-generate toast and writes no licence
		// file.
		dialog.findViewById(R.id.buttonAddSerialNumber).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(dialog.isShowing());
		assertTrue(ShadowToast.showedCustomToast(
				screen.getString(R.string.could_not_generate_id_from_serial_number), R.id.toast_text));
		assertEquals(0, new File(AppStorage.LICENSE_DIR).list().length);
	}

	@Test
	public void importingALicenceFileCopiesItIntoTheLicenceFolder() throws Exception {
		Activity screen = openScreen();
		inStorage("site.lic", "licence text\n");
		importFile(screen, "site.lic");
		File copy = new File(AppStorage.LICENSE_DIR, "site.lic");
		assertEquals("licence text\n", FileUtils.readFile(copy.getPath()));
		assertTrue(ShadowToast.showedCustomToast(screen.getString(R.string.license_file_added), R.id.toast_heading));
		// The imported file appears as the only row in the screen's list.
		assertEquals(1, ((ListView) screen.findViewById(R.id.listViewSerialNumbers)).getAdapter().getCount());

		// the same content under another name is refused before its type is looked at
		inStorage("copy.lic", "licence text\n");
		importFile(screen, "copy.lic");
		assertTrue(ShadowToast.showedToast(screen.getString(R.string.file_already_available)));
		assertFalse(new File(AppStorage.LICENSE_DIR, "copy.lic").exists());
	}

	@Test
	public void importingASerialNumberFileActivatesItAndTheRefusalIsShown() throws Exception {
		Activity screen = openScreen();
		// The file holds the groups AB10 to AB17 joined by dashes, the same number the dialog test
		// builds; importing it tries activation, which fails the same way and leaves the folder
		// empty.
		inStorage("site.sn", "AB10-AB11-AB12-AB13-AB14-AB15-AB16-AB17\n");
		importFile(screen, "site.sn");
		assertTrue(ShadowToast.showedCustomToast(
				screen.getString(R.string.could_not_generate_id_from_serial_number), R.id.toast_text));
		assertEquals(0, new File(AppStorage.LICENSE_DIR).list().length);
	}

	@Test
	public void deactivatingIsRefusedAndTheLicenceFileKept() throws Exception {
		File licence = new File(AppStorage.LICENSE_DIR, "site.lic");
		// The licence is written before the screen opens, so the list is built with it as its only
		// row, at position 0.
		FileUtils.writeFile(licence.getPath(), "licence text\n");
		Activity screen = openScreen();
		ListView list = (ListView) screen.findViewById(R.id.listViewSerialNumbers);
		// getView builds that row so its delete button can be clicked without the list being laid
		// out; the click raises a confirmation whose positive button asks for deactivation.
		list.getAdapter().getView(0, null, list).findViewById(R.id.button_delete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(ShadowToast.showedCustomToast(screen.getString(R.string.could_not_deactivate_license), R.id.toast_text));
		assertTrue(licence.exists());
		// After the refusal the file remains and the list still has its one row.
		assertEquals(1, list.getAdapter().getCount());
	}
}
