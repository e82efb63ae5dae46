/*
 * Exercises the device manager's driver plugins and the settings screen's Bluetooth scanner
 * preference under Robolectric, after granting permissions and entering the app through
 * BehindTheGate. The first test checks which plugins are plugged, that only a microphone device
 * appears, and which module names the preference's spinner lists. The second test selects one
 * module, edits its parameter bag and presses OK. It then checks the saved preferences, one log
 * line from the module and the toast.
 */
package com.pelnenor.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.DialogPreference;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelnenor.beans.NParameterBag;
import com.pelnenor.ncheck.R;
import com.pelnenor.ncheck.control.MainController;
import com.pelnenor.ncheck.ui.BehindTheGate;
import com.pelnenor.ncheck.ui.activity.settings.SettingsActivity;
import com.pelnenor.plugins.NPlugin;
import com.pelnenor.plugins.NPluginState;
import com.pelnenor.view.NPropertyView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class DeviceManagerPluginsTest {

	/**
	 * From the program's start behind the licence gate: the driver modules are plugged into the
	 * device manager, none finds a scanner, and the Bluetooth scanner preference offers the
	 * modules that connect to a device, each shown by its name.
	 */
	@Test
	public void modulesPlugAndTheBluetoothScannerPreferenceListsTheConnectCapableOnes() throws Exception {
		// what an installed app holds on a device
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
		// Both tests call enter first; the device manager is then read through MainController's
		// biometric client.
		BehindTheGate.enter();
		NDeviceManager deviceManager = MainController.getInstance().getBiometricClient().getDeviceManager();
		List<String> plugged = new ArrayList<String>();
		for (NPlugin plugin : NDeviceManager.getPluginManager().getPlugins()) {
			if (plugin.getState() == NPluginState.PLUGGED) {
				plugged.add(plugin.getModule().getPluginName());
			}
		}
		// containsAll allows further plugged modules, and the list itself is the failure message.
		assertTrue(plugged.toString(), plugged.containsAll(Arrays.asList("Quatanex", "Media", "IriTech IriShield", "ValdaTor")));
		// the modules' devices: only the built-in microphone
		assertEquals(1, deviceManager.getDevices().size());
		assertEquals(EnumSet.of(NDeviceType.MICROPHONE), deviceManager.getDevices().get(0).getDeviceType());

		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		DialogPreference preference = (DialogPreference) settings.findPreference("BluetoothFPScanner");
		// onClick is not public on DialogPreference, so it is called through reflection to open
		// the dialog as a tap would.
		Method click = DialogPreference.class.getDeclaredMethod("onClick");
		click.setAccessible(true);
		click.invoke(preference);
		Spinner plugins = (Spinner) preference.getDialog().findViewById(R.id.spinner_plugins);
		// A TreeSet makes the check independent of spinner order and of duplicate entries.
		Set<String> listed = new TreeSet<String>();
		// getView is called with no recycled view, and the returned TextView's text is what the
		// spinner displays for that item.
		for (int i = 0; i < plugins.getCount(); i++) {
			// what the spinner shows for each module: its name
			listed.add(((TextView) plugins.getAdapter().getView(i, null, plugins)).getText().toString());
		}
		assertEquals(new TreeSet<String>(Arrays.asList("Media", "Quatanex")), listed);
	}

	/**
	 * OK on the Bluetooth scanner preference turns the edited connect parameters into a property
	 * bag, saves them and hands them to the Quatanex module's connect, which finds no such paired
	 * scanner here, so the settings screen shows its "check the parameters" message.
	 */
	@Test
	public void okOnTheBluetoothScannerPreferenceSavesTheParametersAndConnectsThroughTheModule() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
		BehindTheGate.enter();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		DialogPreference preference = (DialogPreference) settings.findPreference("BluetoothFPScanner");
		Method click = DialogPreference.class.getDeclaredMethod("onClick");
		click.setAccessible(true);
		click.invoke(preference);
		Spinner plugins = (Spinner) preference.getDialog().findViewById(R.id.spinner_plugins);
		// The spinner's items are NPlugin objects, so the module is found by its plugin name
		// rather than by position.
		for (int i = 0; i < plugins.getCount(); i++) {
			if ("Quatanex".equals(((NPlugin) plugins.getItemAtPosition(i)).getModule().getPluginName())) {
				plugins.setSelection(i);
			}
		}
		// Idling the main looper lets the queued selection callback run before the property view
		// is read.
		shadowOf(Looper.getMainLooper()).idle();
		NPropertyView parameters = (NPropertyView) preference.getDialog().findViewById(R.id.propertyView_plugin);
		((NParameterBag) parameters.getSource()).put("Mac", "00:1a:7d:da:71:13");
		((AlertDialog) preference.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work the click queued, including the save and the connect attempt, before the
		// checks below.
		shadowOf(Looper.getMainLooper()).idle();

		SharedPreferences saved = settings.getSharedPreferences("BluetoothPref", Context.MODE_PRIVATE);
		assertEquals("Quatanex", saved.getString("PluginName", null));
		// The saved value is upper-case while the typed one is not, so the value is normalised on
		// the way to the preferences.
		assertEquals("00:1A:7D:DA:71:13", saved.getString("Mac", null));
		// the module's connect ran and logged its failure
		assertEquals(1, ShadowLog.getLogsForTag("NDMQuatanex").size());
		// The expected text comes from the string resource, so the check holds in whatever locale
		// supplies that resource.
		assertEquals(settings.getString(R.string.settings_select_please_check_parameters), ShadowToast.getTextOfLatestToast());
	}
}
