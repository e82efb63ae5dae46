/*
 * Lets the user view and edit two per-customer settings: whether device news is shown, and the
 * news text. onViewCreated starts a background task that fetches both values into the shared
 * SettingsStore.settingLabels map. When a fetch fails it falls back to false and empty text. The
 * task then fills the widgets through loadSettings on the UI thread. The save button writes the
 * widget state back into the same map, and a background task sends the two entries as DbSetting
 * rows in one updateSettings call, then shows a success or error toast. onCreateView must run
 * first because it binds the widget fields both tasks use.
 */
package com.pelnenor.ncheck.ui.activity.controlpanel.master_detail.settings;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.pelnenor.ncheck.R;
import com.pelnenor.ncheck.control.MainController;
import com.pelnenor.ncheck.dataService.bo.DbSetting;
import com.pelnenor.ncheck.dataService.bo.SettingsEnum;
import com.pelnenor.ncheck.dataService.bo.util.NCheckServiceObject;
import com.pelnenor.ncheck.dataService.bo.util.ReturnCode;
import com.pelnenor.ncheck.ui.activity.alert.Severity;
import com.pelnenor.ncheck.ui.activity.alert.ToastHelper;
import com.pelnenor.ncheck.ui.activity.controlpanel.common.ControlPanelCache;
import com.pelnenor.ncheck.ui.activity.controlpanel.master_detail.util.SettingsStore;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class ClientSettingsFragment extends Fragment {

    private CheckBox newsCheckBox;
    private EditText newsText;
    private ProgressBar loadingProgress;

    /**
     * Writes the widget values into the map on the UI thread before the task starts, so the
     * background step sends exactly what the user saw when pressing save.
     */
    private void saveSettings() {
        // Stored as the strings "true" or "false", which loadSettings turns back into a checkbox
        // state with Boolean.valueOf.
        if (newsCheckBox.isChecked())
            SettingsStore.settingLabels.put(SettingsEnum.SHOWDEVICENEWS, String.valueOf(true));
        else
            SettingsStore.settingLabels.put(SettingsEnum.SHOWDEVICENEWS, String.valueOf(false));
        SettingsStore.settingLabels.put(SettingsEnum.DEVICENEWS,newsText.getText().toString());
        // doInBackground runs off the UI thread for the network call; onPostExecute runs back on
        // the UI thread, where the toast can be shown.
        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                List<DbSetting> dbSettings = new ArrayList<>();
                // The map is shared with other settings screens (the report settings put their
                // keys in it too), so only the two keys this screen owns are turned into rows.
                for (Map.Entry<SettingsEnum, String> tempSetting : SettingsStore.settingLabels.entrySet()) {
                    if (tempSetting.getKey() == SettingsEnum.SHOWDEVICENEWS || tempSetting.getKey() == SettingsEnum.DEVICENEWS) {
                        DbSetting dbSetting = new DbSetting();
                        dbSetting.setCustomerId(ControlPanelCache.getCustomerId());
                        // Each row is stamped with the current time of the save.
                        dbSetting.setLastUpdatedDate(new Date(System.currentTimeMillis()));
                        dbSetting.setSettingsKey(tempSetting.getKey().name());
                        dbSetting.setSettingsValue(tempSetting.getValue());
                        dbSettings.add(dbSetting);
                    }
                }
                NCheckServiceObject<?> result = MainController.getInstance().getDataService().updateSettings(dbSettings);
                // A null result or any code other than Ok counts as failure, and onPostExecute
                // then shows the error toast.
                return result != null && result.getCode() == ReturnCode.Ok;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // The toast needs the screen; one left before the save ended has none.
                if (getActivity() == null) {
                    return;
                }
                String message;
                Severity severity;
                if (result) {
                    message = getString(R.string.msg_successfully_updated);
                    severity = Severity.Information;
                } else {
                    message = getString(R.string.msg_settings_update_failed);
                    severity = Severity.Error;
                }
                ToastHelper.show(message, "", severity, getActivity());
                super.onPostExecute(result);
            }
        }.execute();
    }

    /**
     * Walks every SettingsEnum constant and skips those with no value in the map. Only the two
     * news keys change a widget; any other key falls through the switch untouched.
     */
    public void loadSettings() {
        for (SettingsEnum settingKey : SettingsEnum.values()) {
            String val = SettingsStore.settingLabels.get(settingKey);
            if (val != null) {
                switch (settingKey) {
                    case SHOWDEVICENEWS:
                        // Boolean.valueOf yields true only for "true", ignoring case, so a missing
                        // or odd value leaves the box unchecked.
                        newsCheckBox.setChecked(Boolean.valueOf(val));
                        break;
                    case DEVICENEWS:
                        newsText.setText(val);
                        break;
                }
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_client_settings, container, false);
        newsCheckBox = (CheckBox)view.findViewById(R.id.check_show_news);
        newsText = (EditText)view.findViewById(R.id.text_news);
        loadingProgress = (ProgressBar) view.findViewById(R.id.progress_loading);
        Button buttonSave = (Button) view.findViewById(R.id.buttonSave);
        buttonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveSettings();
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Loads from the service so the widgets show stored values; onPreExecute shows the spinner
        // before the fetch starts.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                NCheckServiceObject<List<DbSetting>> result = MainController.getInstance().getDataService().getSettings(String.valueOf(ControlPanelCache.getCustomerId()), "-1", "", SettingsEnum.SHOWDEVICENEWS.name());

                // The first returned row is used only when the call succeeded and returned at
                // least one row; otherwise the default below applies.
                if (result != null && result.getCode() == ReturnCode.Ok && result.getValue() != null && result.getValue().size() > 0) {
                    SettingsStore.settingLabels.put(SettingsEnum.SHOWDEVICENEWS, result.getValue().get(0).getSettingsValue());
                } else {
                    // Default when no setting is stored: the checkbox stays unchecked.
                    SettingsStore.settingLabels.put(SettingsEnum.SHOWDEVICENEWS, String.valueOf(false));
                }

                NCheckServiceObject<List<DbSetting>> result2 = MainController.getInstance().getDataService().getSettings(String.valueOf(ControlPanelCache.getCustomerId()), "-1", "", SettingsEnum.DEVICENEWS.name());
                if (result2 != null && result2.getCode() == ReturnCode.Ok && result2.getValue() != null && result2.getValue().size() > 0) {
                    SettingsStore.settingLabels.put(SettingsEnum.DEVICENEWS, result2.getValue().get(0).getSettingsValue());
                } else {
                    // An empty string rather than null, so loadSettings still sets the text field
                    // and clears it.
                    SettingsStore.settingLabels.put(SettingsEnum.DEVICENEWS, "");
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // Runs after both fetches, so the map holds a value for each key before
                // loadSettings reads it.
                loadingProgress.setVisibility(View.GONE);
                loadSettings();
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                loadingProgress.setVisibility(View.VISIBLE);
            }
        }.execute();
    }
}
