/*
 * Drives the kiosk activity under Robolectric through BehindTheGate for jobs that need neither
 * camera nor scanner frames. Each test gets a freshly started kiosk with the Bluetooth permission
 * granted, and leave() stops it. Check-ins by password or NFC tag are read back from the result
 * dialog fragment. Exit and restart are read from the activity's finishing state and result code.
 * A saved Bluetooth scanner is checked through the log and a toast after a restart.
 */
package com.pelnenor.ncheck.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.pelnenor.ncheck.ui.BehindTheGate.addUser;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.widget.TextView;

import com.pelnenor.devices.NDeviceManager;
import com.pelnenor.ncheck.R;
import com.pelnenor.ncheck.dataService.bo.common.IdentificationType;
import com.pelnenor.ncheck.logging.BluetoothPrefs;
import com.pelnenor.ncheck.logging.Md5Utils;
import com.pelnenor.ncheck.logging.NfcDispatcher;
import com.pelnenor.ncheck.ui.activity.ClientActivity;
import com.pelnenor.ncheck.ui.dialog.ResultDialog;
import com.pelnenor.plugins.NPlugin;
import com.pelnenor.util.NPropertyBag;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Kiosk jobs, started behind the licence gate in STANDALONE mode with the session service running. */
@RunWith(RobolectricTestRunner.class)
public class KioskTest {
    private BehindTheGate.Kiosk running;
    private ActivityController<ClientActivity> kiosk;

    @Before
    public void enter() throws Exception {
        // as installed: the Bluetooth scanner module plugs only with this permission
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH);
        // The permission is granted first because the kiosk plugs its modules while it starts.
        running = BehindTheGate.startKiosk();
        kiosk = running.activity;
    }

    @After
    public void leave() throws InterruptedException {
        running.stop();
    }

    private static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /** A wrong password is refused; login name and password check the user in; the event shown can be cancelled. */
    @Test
    public void checkInByPasswordThenCancel() {
        addUser("ann", "secret");
        BehindTheGate.logIn(kiosk.get(), "ann", "wrong");
        // No looper idle is needed here: the assertions show that logIn has settled by the time it
        // returns.
        assertNull(kiosk.get().getFragmentManager().findFragmentByTag("reuslt_fragment"));

        BehindTheGate.logIn(kiosk.get(), "ann", "secret");
        ResultDialog result = (ResultDialog) kiosk.get().getFragmentManager().findFragmentByTag("reuslt_fragment");
        assertNotNull(result);
        AlertDialog shown = (AlertDialog) result.getDialog();
        assertEquals("Ann Lee", shadowOf(shown).getTitle().toString());

        // The negative button deletes the event just shown. The toast appears only after the
        // looper idles.
        shown.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(kiosk.get().getString(R.string.event_deleted), ShadowToast.getTextOfLatestToast());
    }

    /**
     * The Bluetooth scanner saved in the settings is connected again when the kiosk starts;
     * the module's connect finds no such scanner paired here, and the kiosk says so.
     */
    @Test
    public void savedBluetoothScannerIsReconnectedAtStart() {
        NPlugin quatanex = null;
        // The last plugin whose module is named Quatanex is kept. If there is none the variable
        // stays null.
        for (NPlugin plugin : NDeviceManager.getPluginManager().getPlugins()) {
            if ("Quatanex".equals(plugin.getModule().getPluginName())) {
                quatanex = plugin;
            }
        }
        NPropertyBag parameters = new NPropertyBag();
        parameters.put("Mac", "00:1A:7D:DA:71:13");
        BluetoothPrefs.savePrefs(kiosk.get(), parameters, quatanex);
        // The saved preferences are read when the activity starts, so it is cycled once after
        // saving.
        kiosk.pause().stop().restart().resume(); // restart() starts it
        idle();
        // Exactly one entry under the module's log tag shows a single connect attempt.
        assertEquals(1, ShadowLog.getLogsForTag("NDMQuatanex").size());
        TextView heading = ShadowToast.getLatestToast().getView().findViewById(R.id.toast_heading);
        assertEquals(kiosk.get().getString(R.string.bluetooth_scanner_not_available), heading.getText().toString());
    }

    /** Back and "yes" close the kiosk and hand RESULT_CANCELED (quit) back to the launcher. */
    @Test
    public void exit() {
        kiosk.get().onBackPressed();
        // Back opens a confirmation dialog, and its positive button confirms the exit.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(kiosk.get().isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(kiosk.get()).getResultCode());
    }

    /** A tag held to the NFC dialog checks its user in. */
    @Test
    public void checkInByRfidTag() {
        byte[] tagId = {1, 2, 3, 4};
        addUser("ann", IdentificationType.RfidTag, Md5Utils.md5Bytes(NfcDispatcher.bytesToLongString(tagId)));

        // Clicking the NFC status opens the RFID dialog fragment. The tag intent must close that
        // fragment and show the result.
        kiosk.get().findViewById(R.id.nfc_status).performClick();
        idle();
        assertNotNull(kiosk.get().getFragmentManager().findFragmentByTag("RFID_FRAGMENT"));
        kiosk.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_ID, tagId));
        idle();
        assertNull(kiosk.get().getFragmentManager().findFragmentByTag("RFID_FRAGMENT"));
        ResultDialog result = (ResultDialog) kiosk.get().getFragmentManager().findFragmentByTag("reuslt_fragment");
        assertEquals("Ann Lee", shadowOf((AlertDialog) result.getDialog()).getTitle().toString());
    }

    /** After a restore the settings screen asks for a restart; the kiosk hands RESULT_OK to the launcher. */
    @Test
    public void restartAfterRestore() {
        shadowOf(kiosk.get()).clickMenuItem(R.id.action_settings);
        // The settings intent the kiosk started is taken so a result can be delivered against it.
        Intent settings = shadowOf(kiosk.get()).getNextStartedActivity();
        // IS_RESTART true in the result makes the kiosk finish at once, without idling the looper.
        shadowOf(kiosk.get()).receiveResult(settings, Activity.RESULT_OK, new Intent().putExtra("IS_RESTART", true));
        assertTrue(kiosk.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(kiosk.get()).getResultCode());
    }
}
