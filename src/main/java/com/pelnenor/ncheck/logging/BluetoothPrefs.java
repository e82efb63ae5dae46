/*
 * Persists Bluetooth connection properties in the private "BluetoothPref" shared preferences and
 * finds the plugin that was chosen when they were saved. savePrefs wipes the store, then writes
 * every property as a string plus the selected plugin's name under "PluginName". loadPrefs reads
 * everything back into a property bag, that key included. findSavedPlugin matches the stored name
 * against the plugged plugins that support connecting to a device.
 */
package com.pelnenor.ncheck.logging;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelnenor.devices.NDeviceManager;
import com.pelnenor.plugins.NPlugin;
import com.pelnenor.plugins.NPluginState;
import com.pelnenor.util.NPropertyBag;

import java.util.Map;

public class BluetoothPrefs {

    private static final String TAG = BluetoothPrefs.class.getSimpleName();

    public static NPropertyBag loadPrefs(Context context){
		SharedPreferences prefs;
		NPropertyBag properties;
		// Every stored entry comes back, including "PluginName". After savePrefs all values are
		// strings, so callers get strings rather than typed values.
		prefs = context.getSharedPreferences("BluetoothPref", Context.MODE_PRIVATE);
		Map<String, ?> map = prefs.getAll();
		properties = new NPropertyBag();
		properties.putAll(map);
        for (Map.Entry<String, Object> e : properties.entrySet()) {
            AppLogger.logInfo(TAG,e.getKey() + ":" + e.getValue());
        }
		return properties;
	}

	public static void savePrefs(Context context, NPropertyBag properties, NPlugin selectedPlugin){
		SharedPreferences prefs;
		SharedPreferences.Editor e;

		prefs = context.getSharedPreferences("BluetoothPref", Context.MODE_PRIVATE);
		e = prefs.edit();
		// The clear is committed on its own so that entries from an earlier save that are absent
		// from properties don't survive. The same editor then collects the new values.
		e.clear();
		e.commit();

        for (Map.Entry<String, Object> entry : properties.entrySet()) {
            String value = "";
            // Null values are stored as empty strings, so they read back as "" rather than as
            // missing keys.
            if(entry.getValue()!=null)
                value = entry.getValue().toString();
            e.putString(entry.getKey(),value);
            AppLogger.logInfo(TAG,entry.getKey() + ":" + entry.getValue());
        }

        // Written after the loop, so it overrides a property that happens to use the same key;
        // selectedPlugin and its module must not be null.
        String uniqueKey = "PluginName";
        String value = selectedPlugin.getModule().getPluginName();
        e.putString(uniqueKey,value);
        AppLogger.logInfo(TAG,uniqueKey + ":" + value);

		e.commit();
	}

    public static NPlugin findSavedPlugin(Context context){
        SharedPreferences prefs;
        prefs = context.getSharedPreferences("BluetoothPref", Context.MODE_PRIVATE);
        // With nothing saved the name is "", so only a plugin with an empty name could match.
        String pluginName = prefs.getString("PluginName","");
        // Returns the first plugin that is plugged, supports connecting to a device and carries
        // the saved name ignoring case; otherwise logs and returns null.
        for (NPlugin plugin : NDeviceManager.getPluginManager().getPlugins()) {
            if (plugin.getState() == NPluginState.PLUGGED) {
                boolean isBluetooth = NDeviceManager.isConnectToDeviceSupported(plugin);
                if (isBluetooth) {
                    if(plugin.getModule().getPluginName().equalsIgnoreCase(pluginName)){
                        AppLogger.logInfo(TAG,"PluginName:" + plugin.getModule().getPluginName());
                        return plugin;
                    }
                }
            }
        }
        AppLogger.logInfo(TAG,"No bluetooth plugins available!");
        return null;
    }
}
