/*
 * Presents a dialog preference in which the user picks a plugged plugin that can connect to a
 * device and fills in that plugin's connection parameters. When the dialog view is bound, the
 * spinner gets a fresh adapter, which is filled on the UI thread. Each selection reloads the
 * parameter view from NDeviceManager's descriptors for that plugin. On a positive close, the
 * edited parameters become a property bag with the "Mac" value upper-cased. The bag is then stored
 * in PropertyBagRegistry, saved through BluetoothPrefs and handed to the hosting context's connect
 * callback. The hosting context must be an Activity that implements ScannerSelectionListener,
 * because both casts rely on it.
 */
package com.pelnenor.ncheck.ui.activity.settings;

import android.app.Activity;
import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.pelnenor.beans.NParameterBag;
import com.pelnenor.beans.NParameterDescriptor;
import com.pelnenor.devices.NDeviceManager;
import com.pelnenor.ncheck.R;
import com.pelnenor.ncheck.logging.BluetoothPrefs;
import com.pelnenor.ncheck.ui.dialog.PropertyBagRegistry;
import com.pelnenor.plugins.NPlugin;
import com.pelnenor.plugins.NPluginState;
import com.pelnenor.util.NPropertyBag;
import com.pelnenor.view.NPropertyView;

import java.util.Locale;

public class BluetoothFingerprintScannerPreference extends DialogPreference {

    private Context context;
    private Spinner pluginSpinner;
    private NPropertyView propertyView;
    /**
     * Descriptors of the selected plugin's connection parameters, or null when nothing is
     * selected; replaced on every selection.
     */
    private NParameterDescriptor[] parameterDescriptors;

    /**
     * Callback the owning context implements to receive the chosen plugin and its filled-in
     * parameters after the dialog is confirmed.
     */
    public interface ScannerSelectionListener {
        void connect(NPlugin plugin, NPropertyBag parameterBag);
    }

    private ScannerSelectionListener listener;

    public BluetoothFingerprintScannerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Throws ClassCastException at construction if the context does not implement
        // ScannerSelectionListener.
        this.listener = (ScannerSelectionListener)context;
        this.context = context;

        setDialogLayoutResource(R.layout.fragment_connect_to_device);
    }

    /**
     * The adapter is only set in onBindDialogView, so this is valid only after the dialog view has
     * been bound.
     */
    private ArrayAdapter<NPlugin> getPluginAdapter() {
        return (ArrayAdapter<NPlugin>) pluginSpinner.getAdapter();
    }

    private void loadParameters(NPlugin item) {
        // When nothing is selected, null descriptors go into the bag that replaces the property
        // view's source, so the previous plugin's fields are not kept.
        parameterDescriptors = item == null ? null : NDeviceManager.getConnectToDeviceParameters(item);
        NParameterBag pb = new NParameterBag(parameterDescriptors);
        propertyView.setSource(pb);
    }

    private NPlugin getSelectedPlugin() {
        return (NPlugin) pluginSpinner.getSelectedItem();
    }

    private void populatePlugins() {
        ((Activity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Clearing first means a repeated fill never lists a plugin twice.
                ArrayAdapter<NPlugin> adapter = getPluginAdapter();
                adapter.clear();
                for (NPlugin plugin : NDeviceManager.getPluginManager().getPlugins()) {
                    // Only plugins in the PLUGGED state that NDeviceManager reports as able to
                    // connect to a device are offered.
                    if (plugin.getState() == NPluginState.PLUGGED && NDeviceManager.isConnectToDeviceSupported(plugin)) {
                        adapter.add(plugin);
                    }
                }

                if (NDeviceManager.getPluginManager().getPlugins().size() > 0) {
                    pluginSpinner.setSelection(0);
                }

                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        propertyView = (NPropertyView) view.findViewById(R.id.propertyView_plugin);
        pluginSpinner = (Spinner) view.findViewById(R.id.spinner_plugins);
        // A new adapter is built on every bind, so each time the dialog opens the list is rebuilt
        // from the current plugin states.
        ArrayAdapter<NPlugin> pluginAdapter = new ArrayAdapter<NPlugin>(context, android.R.layout.simple_spinner_item);
        pluginAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        pluginSpinner.setAdapter(pluginAdapter);
        pluginSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Each selection swaps in that plugin's parameter fields.
                loadParameters(getPluginAdapter().getItem(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> view) {
                loadParameters(null);
            }
        });
        populatePlugins();
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        // Cancelling, or confirming with no plugin selected, leaves the registry, the saved prefs
        // and the listener untouched.
        if (!positiveResult || getSelectedPlugin() == null)
            return;

        // The source is the NParameterBag set in loadParameters, holding the values the user
        // edited.
        NPropertyBag bag = ((NParameterBag) propertyView.getSource()).toPropertyBag();
        Object obj = bag.get("Mac");
        // Locale.ENGLISH keeps the result independent of the device locale; for example "ab:cd:ef"
        // becomes "AB:CD:EF".
        if (obj != null)
            bag.put("Mac", obj.toString().toUpperCase(Locale.ENGLISH));
        // Keyed by the plugin's module name, so a later confirm for the same plugin replaces the
        // earlier bag.
        PropertyBagRegistry.propertyBags.put(getSelectedPlugin().getModule().getPluginName(), bag);
        BluetoothPrefs.savePrefs(context, bag, getSelectedPlugin());
        // The listener is called last, after the parameters have been stored and saved.
        listener.connect(getSelectedPlugin(), bag);
    }
}
