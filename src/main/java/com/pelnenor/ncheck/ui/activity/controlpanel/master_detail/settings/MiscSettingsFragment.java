/*
 * Loads a customer's miscellaneous capture, matching and history settings into one screen, lets
 * the user edit them, and writes them back through the data service. Once the view exists, a
 * background task fetches each setting by key, falls back to a default for any key with no stored
 * value, and fills the shared static SettingsStore map plus its pageIndex and pageSize fields.
 * loadSettings then copies those values onto check boxes, radio buttons and text fields. The Save
 * button validates the editable fields and copies widget state back into the same SettingsStore
 * map. A second background task then sends a filtered set of keys as DbSetting rows, followed by
 * the unidentified-history details. Listeners on check boxes and radio groups keep each dependent
 * text field enabled only while its option is active.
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
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.pelnenor.biometrics.NTemplateSize;
import com.pelnenor.ncheck.R;
import com.pelnenor.ncheck.control.MainController;
import com.pelnenor.ncheck.dataService.bo.DbSetting;
import com.pelnenor.ncheck.dataService.bo.SettingsEnum;
import com.pelnenor.ncheck.dataService.bo.common.LivenessMode;
import com.pelnenor.ncheck.dataService.bo.util.ErrorModalitiesDetails;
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

/**
 * Keeps no setting values of its own: values pass through SettingsStore between load and save, and
 * these fields only reference widgets found in onCreateView. Every widget field must be assigned
 * there before loadSettings or saveSettings touches it.
 */
public class MiscSettingsFragment extends Fragment {

    /**
     * Shown while the initial load task runs and hidden when it finishes.
     */
    private ProgressBar progressBar;

    /**
     * Controls whether SAVEEVENTLOGIMAGES is true; eventLogTimeoutEdit supplies
     * SAVEEVENTLOGIMAGESTIMEOUT and is editable only while this box is checked.
     */
    private CheckBox userImageHistoryCheck;
    private EditText eventLogTimeoutEdit;

    /**
     * The two fields below are not map keys: maxUserCountEdit is read into SettingsStore.pageIndex
     * and unidentifiedTimeoutEdit into SettingsStore.pageSize. The save task then sends them as
     * the max count and the expire time in days of ErrorModalitiesDetails.
     */
    private CheckBox unidentifiedHistoryCheck;
    private EditText maxUserCountEdit;
    private EditText unidentifiedTimeoutEdit;

    /**
     * Controls AUTOCHECKOUTUSERS; inoutIntervalEdit supplies INOUTINTERVAL.
     */
    private CheckBox automaticCheckoutCheck;
    private EditText inoutIntervalEdit;

    /**
     * Radio buttons for FAR: Low, Medium and High save the fixed values 48, 60 and 72, and Custom
     * saves whatever accuracyValue holds.
     */
    private RadioButton accuracyLow;
    private RadioButton accuracyMedium;
    private RadioButton accuracyHigh;
    private RadioButton accuracyCustom;
    private EditText accuracyValue;

    /**
     * Radio buttons for ENROLLMENTFAR, mapped in the opposite direction to FAR: Low saves 72,
     * Medium 60 and High 48, and Custom saves the text of enAccuracyValue.
     */
    private RadioButton enAccuracyLow;
    private RadioButton enAccuracyMedium;
    private RadioButton enAccuracyHigh;
    private RadioButton enAccuracyCustom;
    private EditText enAccuracyValue;

    /**
     * FACETEMPLATESIZE is saved as NTemplateSize.LARGE when Large is checked and as MEDIUM
     * otherwise.
     */
    private RadioButton templateSizeDefault;
    private RadioButton templateSizeLarge;

    /**
     * Each button maps to one LivenessMode constant whose integer value is stored as LIVENESSMODE.
     */
    private RadioButton livenessDisabled;
    private RadioButton livenessPassive;
    private RadioButton livenessActive;
    private RadioButton livenessActiveAndPassive;
    private RadioButton livenessSimple;
    private RadioButton livenessCustom;

    /**
     * LIVENESSTHRESHOULD buttons; saving writes 30, 50 or 70.
     */
    private RadioButton livenessLow;
    private RadioButton livenessMedium;
    private RadioButton livenessHigh;

    /**
     * FACECONFIDENCE buttons; saving writes 40, 50 or 60.
     */
    private RadioButton faceConfidenceDefault;
    private RadioButton faceConfidenceModerate;
    private RadioButton faceConfidenceHigh;

    /**
     * FACETHRESHOULD buttons; saving writes 30, 40, 50 or 60.
     */
    private RadioButton faceQualityLowest;
    private RadioButton faceQualityDefault;
    private RadioButton faceQualityModerate;
    private RadioButton faceQualityHigh;

    /**
     * FINGERTHRESHOULD buttons; saving writes 50, 70 or 80.
     */
    private RadioButton fingerQualityDefault;
    private RadioButton fingerQualityModerate;
    private RadioButton fingerQualityHigh;

    /**
     * IRISTHRESHOULD buttons; saving writes 50, 70 or 80.
     */
    private RadioButton irisQualityDefault;
    private RadioButton irisQualityModerate;
    private RadioButton irisQualityHigh;

    /**
     * Inflates the layout, binds every widget field and installs the listeners. Stored values are
     * not loaded here; that happens after onViewCreated's background task completes.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_misc_settings, container, false);


        progressBar = rootView.findViewById(R.id.progress_loading);

        userImageHistoryCheck = rootView.findViewById(R.id.chkUserImageHistory);
        eventLogTimeoutEdit = rootView.findViewById(R.id.edittext_timeout);

        // Keeps the timeout field editable only while image history is on. This listener fires
        // only when the checked state actually changes, so loadSettings also sets the enabled
        // state explicitly.
        userImageHistoryCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    eventLogTimeoutEdit.setEnabled(true);
                } else {
                    eventLogTimeoutEdit.setEnabled(false);
                }
            }
        });

        unidentifiedHistoryCheck = rootView.findViewById(R.id.chkUnIdentifiedHistory);
        maxUserCountEdit = rootView.findViewById(R.id.edittext_max_user_count);
        unidentifiedTimeoutEdit = rootView.findViewById(R.id.edittext_unidentified_timeout);

        // Both the max user count and expiry fields follow the unidentified-history box;
        // validateInputs checks them only while it is checked.
        unidentifiedHistoryCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    maxUserCountEdit.setEnabled(true);
                    unidentifiedTimeoutEdit.setEnabled(true);
                } else {
                    maxUserCountEdit.setEnabled(false);
                    unidentifiedTimeoutEdit.setEnabled(false);
                }
            }
        });

        automaticCheckoutCheck = rootView.findViewById(R.id.chkAutomaticCheckout);
        inoutIntervalEdit = rootView.findViewById(R.id.edittext_inout_interval);

        // The interval field follows the automatic checkout box in the same way.
        automaticCheckoutCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    inoutIntervalEdit.setEnabled(true);
                } else {
                    inoutIntervalEdit.setEnabled(false);
                }
            }
        });

        accuracyLow = rootView.findViewById(R.id.rbAccuracyLow);
        accuracyMedium = rootView.findViewById(R.id.rbAccuracyMedium);
        accuracyHigh = rootView.findViewById(R.id.rbAccuracyHigh);
        accuracyCustom = rootView.findViewById(R.id.rbAccuracyCustom);
        accuracyValue = rootView.findViewById(R.id.txtAccuracy);

        RadioGroup accuracyGroup = rootView.findViewById(R.id.rbGroupAccuracy);
        // Choosing a preset writes its number into accuracyValue and locks it; choosing Custom
        // unlocks the field and keeps its current text. For example, picking Medium sets the text
        // to "60" and disables editing.
        accuracyGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Disabled first so that only the Custom branch leaves the field editable; an
                // unmatched id also leaves it locked.
                accuracyValue.setEnabled(false);
                switch (checkedId) {
                    case R.id.rbAccuracyLow:
                        accuracyValue.setText(String.valueOf(48));
                        break;
                    case R.id.rbAccuracyMedium:
                        accuracyValue.setText(String.valueOf(60));
                        break;
                    case R.id.rbAccuracyHigh:
                        accuracyValue.setText(String.valueOf(72));
                        break;
                    case R.id.rbAccuracyCustom:
                        accuracyValue.setEnabled(true);
                        break;
                }
            }
        });

        enAccuracyLow = rootView.findViewById(R.id.rbEnAccuracyLow);
        enAccuracyMedium = rootView.findViewById(R.id.rbEnAccuracyMedium);
        enAccuracyHigh = rootView.findViewById(R.id.rbEnAccuracyHigh);
        enAccuracyCustom = rootView.findViewById(R.id.rbEnAccuracyCustom);
        enAccuracyValue = rootView.findViewById(R.id.txtEnAccuracy);

        RadioGroup enAccuracyGroup = rootView.findViewById(R.id.rbGroupEnAccuracy);
        // Same pattern as the FAR group, but with reversed numbers: Low writes 72 and High writes
        // 48, matching what saveSettings stores for ENROLLMENTFAR.
        enAccuracyGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                enAccuracyValue.setEnabled(false);
                switch (checkedId) {
                    case R.id.rbEnAccuracyLow:
                        enAccuracyValue.setText(String.valueOf(72));
                        break;
                    case R.id.rbEnAccuracyMedium:
                        enAccuracyValue.setText(String.valueOf(60));
                        break;
                    case R.id.rbEnAccuracyHigh:
                        enAccuracyValue.setText(String.valueOf(48));
                        break;
                    case R.id.rbEnAccuracyCustom:
                        enAccuracyValue.setEnabled(true);
                        break;
                }
            }
        });

        // The remaining groups have no listeners; saveSettings reads their checked state directly.
        templateSizeDefault = rootView.findViewById(R.id.rbTemplateSizeDefault);
        templateSizeLarge = rootView.findViewById(R.id.rbTemplateSizeLarge);

        faceConfidenceDefault = rootView.findViewById(R.id.rbFaceConfidenceDefault);
        faceConfidenceModerate = rootView.findViewById(R.id.rbFaceConfidenceModerate);
        faceConfidenceHigh = rootView.findViewById(R.id.rbFaceConfidenceHigh);

        faceQualityLowest = rootView.findViewById(R.id.rbFaceQualityLowest);
        faceQualityDefault = rootView.findViewById(R.id.rbFaceQualityDefault);
        faceQualityModerate = rootView.findViewById(R.id.rbFaceQualityModerate);
        faceQualityHigh = rootView.findViewById(R.id.rbFaceQualityHigh);

        fingerQualityDefault = rootView.findViewById(R.id.rbFingerQualityDefault);
        fingerQualityModerate = rootView.findViewById(R.id.rbFingerQualityModerate);
        fingerQualityHigh = rootView.findViewById(R.id.rbFingerQualityHigh);

        irisQualityDefault = rootView.findViewById(R.id.rbIrisQualityDefault);
        irisQualityModerate = rootView.findViewById(R.id.rbIrisQualityModerate);
        irisQualityHigh = rootView.findViewById(R.id.rbIrisQualityHigh);

        livenessDisabled = rootView.findViewById(R.id.rbLivenessDisabled);
        livenessPassive = rootView.findViewById(R.id.rbLivenessPassive);
        livenessActive = rootView.findViewById(R.id.rbLivenessActive);
        livenessActiveAndPassive = rootView.findViewById(R.id.rbLivenessActiveAndPassive);
        livenessSimple = rootView.findViewById(R.id.rbLivenessSimple);
        livenessCustom = rootView.findViewById(R.id.rbLivenessCustom);

        livenessLow = rootView.findViewById(R.id.rbLivenessLow);
        livenessMedium = rootView.findViewById(R.id.rbLivenessMedium);
        // The remaining liveness threshold buttons are bound here; the three threshold levels are
        // read together at save time.
        faceQualityModerate = rootView.findViewById(R.id.rbFaceQualityModerate);
        livenessHigh = rootView.findViewById(R.id.rbLivenessHigh);

        // Saving is started only by this button.
        Button buttonSave = rootView.findViewById(R.id.buttonSave);
        buttonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveSettings();
            }
        });

        return rootView;
    }

    /**
     * Runs on the UI thread. It validates first, then overwrites the SettingsStore entries from
     * the widgets, then starts the background send, so the map is fully written before the task
     * reads it.
     */
    private void saveSettings() {

        // Validate inputs
        if (!validateInputs()) {
            // On failure nothing in SettingsStore is changed and no request is sent.
            return;
        }

        // Get values from Views
        if (userImageHistoryCheck.isChecked()) {
            // When the box is unchecked, only the flag is rewritten. Any earlier
            // SAVEEVENTLOGIMAGESTIMEOUT value stays in the map and is still sent by the task
            // below.
            SettingsStore.settingLabels.put(SettingsEnum.SAVEEVENTLOGIMAGES, String.valueOf(true));
            SettingsStore.settingLabels.put(SettingsEnum.SAVEEVENTLOGIMAGESTIMEOUT, eventLogTimeoutEdit.getText().toString());
        } else {
            SettingsStore.settingLabels.put(SettingsEnum.SAVEEVENTLOGIMAGES, String.valueOf(false));
        }

        if(unidentifiedHistoryCheck.isChecked()) {
            SettingsStore.settingLabels.put(SettingsEnum.SAVEERRORMODALTIES, String.valueOf(true));
            // validateInputs has already rejected empty text here. pageIndex receives the max user
            // count and pageSize the expiry value, and the save task reads both.
            SettingsStore.pageIndex = Integer.valueOf(maxUserCountEdit.getText().toString());
            SettingsStore.pageSize = Integer.valueOf(unidentifiedTimeoutEdit.getText().toString());
        } else {
            SettingsStore.settingLabels.put(SettingsEnum.SAVEERRORMODALTIES, String.valueOf(false));
        }

        // As with image history, an unchecked box leaves the old INOUTINTERVAL value in the map.
        if (automaticCheckoutCheck.isChecked()) {
            SettingsStore.settingLabels.put(SettingsEnum.AUTOCHECKOUTUSERS, String.valueOf(true));
            SettingsStore.settingLabels.put(SettingsEnum.INOUTINTERVAL, inoutIntervalEdit.getText().toString());
        } else {
            SettingsStore.settingLabels.put(SettingsEnum.AUTOCHECKOUTUSERS, String.valueOf(false));
        }


        // If neither template button is checked, MEDIUM is stored.
        if (templateSizeLarge.isChecked()) {
            SettingsStore.settingLabels.put(SettingsEnum.FACETEMPLATESIZE, NTemplateSize.LARGE.name());
        } else {
            SettingsStore.settingLabels.put(SettingsEnum.FACETEMPLATESIZE, NTemplateSize.MEDIUM.name());
        }

        // If no preset is checked, the else branch stores the custom text. validateInputs
        // guarantees that text is non-empty only when Custom is checked.
        if (enAccuracyLow.isChecked()) {
            SettingsStore.settingLabels.put(SettingsEnum.ENROLLMENTFAR, String.valueOf(72));
        } else if (enAccuracyMedium.isChecked()) {
            SettingsStore.settingLabels.put(SettingsEnum.ENROLLMENTFAR, String.valueOf(60));
        } else if (enAccuracyHigh.isChecked()) {
            SettingsStore.settingLabels.put(SettingsEnum.ENROLLMENTFAR, String.valueOf(48));
        } else {
            SettingsStore.settingLabels.put(SettingsEnum.ENROLLMENTFAR, enAccuracyValue.getText().toString());
        }

        // Example: with High checked, FAR is stored as "72"; with Custom checked and "55" typed,
        // it is stored as "55".
        if (accuracyLow.isChecked()) {
            SettingsStore.settingLabels.put(SettingsEnum.FAR, String.valueOf(48));
        } else if (accuracyMedium.isChecked()) {
            SettingsStore.settingLabels.put(SettingsEnum.FAR, String.valueOf(60));
        } else if (accuracyHigh.isChecked()) {
            SettingsStore.settingLabels.put(SettingsEnum.FAR, String.valueOf(72));
        } else {
            SettingsStore.settingLabels.put(SettingsEnum.FAR, accuracyValue.getText().toString());
        }

        // face confidence
        if (faceConfidenceDefault.isChecked()) {
            SettingsStore.settingLabels.put(SettingsEnum.FACECONFIDENCE, String.valueOf(40));
        } else if (faceConfidenceModerate.isChecked()) {
            SettingsStore.settingLabels.put(SettingsEnum.FACECONFIDENCE, String.valueOf(50));
        } else {
            SettingsStore.settingLabels.put(SettingsEnum.FACECONFIDENCE, String.valueOf(60));
        }

        // face quality
        if (faceQualityLowest.isChecked()) {
            SettingsStore.settingLabels.put(SettingsEnum.FACETHRESHOULD, String.valueOf(30));
        } else if (faceQualityDefault.isChecked()) {
            SettingsStore.settingLabels.put(SettingsEnum.FACETHRESHOULD, String.valueOf(40));
        } else if (faceQualityModerate.isChecked()) {
            SettingsStore.settingLabels.put(SettingsEnum.FACETHRESHOULD, String.valueOf(50));
        } else {
            SettingsStore.settingLabels.put(SettingsEnum.FACETHRESHOULD, String.valueOf(60));
        }

        // finger quality
        if (fingerQualityDefault.isChecked()) {
            SettingsStore.settingLabels.put(SettingsEnum.FINGERTHRESHOULD, String.valueOf(50));
        } else if (fingerQualityModerate.isChecked()) {
            SettingsStore.settingLabels.put(SettingsEnum.FINGERTHRESHOULD, String.valueOf(70));
        } else {
            SettingsStore.settingLabels.put(SettingsEnum.FINGERTHRESHOULD, String.valueOf(80));
        }

        // iris quality
        if (irisQualityDefault.isChecked()) {
            SettingsStore.settingLabels.put(SettingsEnum.IRISTHRESHOULD, String.valueOf(50));
        } else if (irisQualityModerate.isChecked()) {
            SettingsStore.settingLabels.put(SettingsEnum.IRISTHRESHOULD, String.valueOf(70));
        } else {
            SettingsStore.settingLabels.put(SettingsEnum.IRISTHRESHOULD, String.valueOf(80));
        }

        // liveness mode
        if (livenessDisabled.isChecked()) {
            SettingsStore.settingLabels.put(SettingsEnum.LIVENESSMODE, String.valueOf(LivenessMode.None.getValue()));
        } else if (livenessPassive.isChecked()) {
            SettingsStore.settingLabels.put(SettingsEnum.LIVENESSMODE, String.valueOf(LivenessMode.Passive.getValue()));
        } else if (livenessActive.isChecked()) {
            SettingsStore.settingLabels.put(SettingsEnum.LIVENESSMODE, String.valueOf(LivenessMode.Active.getValue()));
        } else if (livenessActiveAndPassive.isChecked()) {
            SettingsStore.settingLabels.put(SettingsEnum.LIVENESSMODE, String.valueOf(LivenessMode.PassiveAndActive.getValue()));
        } else if (livenessSimple.isChecked()) {
            SettingsStore.settingLabels.put(SettingsEnum.LIVENESSMODE, String.valueOf(LivenessMode.Simple.getValue()));
        } else if (livenessCustom.isChecked()) {
            SettingsStore.settingLabels.put(SettingsEnum.LIVENESSMODE, String.valueOf(LivenessMode.Custom.getValue()));
        }

        // liveness threshold
        if (livenessLow.isChecked()) {
            SettingsStore.settingLabels.put(SettingsEnum.LIVENESSTHRESHOULD, String.valueOf(30));
        } else if (livenessMedium.isChecked()) {
            SettingsStore.settingLabels.put(SettingsEnum.LIVENESSTHRESHOULD, String.valueOf(50));
        } else {
            SettingsStore.settingLabels.put(SettingsEnum.LIVENESSTHRESHOULD, String.valueOf(70));
        }


        // doInBackground runs off the UI thread and performs the blocking service calls;
        // onPostExecute runs back on the UI thread to show the outcome.
        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... voids) {
                // Only the 13 keys listed below become DbSetting rows; any other key present in
                // the shared map is skipped. SAVEERRORMODALTIES is among the skipped keys and is
                // sent through the separate details call instead.
                List<DbSetting> dbSettings = new ArrayList<>();
                for (Map.Entry<SettingsEnum, String> entry : SettingsStore.settingLabels.entrySet()) {
                    if (entry.getKey() == SettingsEnum.FAR ||
                            entry.getKey() == SettingsEnum.FACETEMPLATESIZE ||
                            entry.getKey() == SettingsEnum.ENROLLMENTFAR ||
                            entry.getKey() == SettingsEnum.FACECONFIDENCE ||
                            entry.getKey() == SettingsEnum.FACETHRESHOULD ||
                            entry.getKey() == SettingsEnum.FINGERTHRESHOULD ||
                            entry.getKey() == SettingsEnum.IRISTHRESHOULD ||
                            entry.getKey() == SettingsEnum.LIVENESSMODE ||
                            entry.getKey() == SettingsEnum.LIVENESSTHRESHOULD ||
                            entry.getKey() == SettingsEnum.SAVEEVENTLOGIMAGES ||
                            entry.getKey() == SettingsEnum.SAVEEVENTLOGIMAGESTIMEOUT ||
                            entry.getKey() == SettingsEnum.AUTOCHECKOUTUSERS ||
                            entry.getKey() == SettingsEnum.INOUTINTERVAL) {

                        // Each row carries the cached customer id and the current time, so all
                        // rows from one save share a customer and carry nearly the same timestamp.
                        DbSetting item = new DbSetting();
                        item.setCustomerId(ControlPanelCache.getCustomerId());
                        item.setLastUpdatedDate(new Date(System.currentTimeMillis()));
                        item.setSettingsKey(entry.getKey().name());
                        item.setSettingsValue(entry.getValue());

                        dbSettings.add(item);
                    }
                }

                // One call carries every row. A null result or any code other than Ok goes
                // straight to returning false, and the details call is skipped.
                NCheckServiceObject<?> result = MainController.getInstance().getDataService()
                        .updateSettings(dbSettings);

                if (result != null && result.getCode() == ReturnCode.Ok) {
                    // saveSettings always puts SAVEERRORMODALTIES before starting this task, so
                    // from this screen the else branch runs, and success needs both calls to
                    // return Ok.
                    if(!SettingsStore.settingLabels.containsKey(SettingsEnum.SAVEERRORMODALTIES)) {
                        return true;
                    } else {
                        ErrorModalitiesDetails errorModalitiesDetails = new ErrorModalitiesDetails();
                        // Boolean.valueOf yields true only for the text "true" (ignoring case),
                        // which is what saveSettings stores for a checked box.
                        errorModalitiesDetails.setSaveErrorModalities(Boolean.valueOf(SettingsStore.settingLabels
                                .get(SettingsEnum.SAVEERRORMODALTIES)));
                        // pageIndex and pageSize carry the values saveSettings parsed from the two
                        // text fields, or earlier values if the box was unchecked.
                        errorModalitiesDetails.setMaxCount(SettingsStore.pageIndex);
                        errorModalitiesDetails.setExpireTimeInDays(SettingsStore.pageSize);

                        // Sent with the customer id as a string, matching how the load side
                        // queries the same details.
                        NCheckServiceObject<?> modalitiesDetailsResult =
                                MainController.getInstance().getDataService().updateErrorModalitiesDetails(
                                        String.valueOf(ControlPanelCache.getCustomerId()),
                                        errorModalitiesDetails);

                        if(modalitiesDetailsResult != null && modalitiesDetailsResult.getCode() == ReturnCode.Ok) {
                            return true;
                        }
                    }

                }

                // Reached when the settings call fails, or when it succeeds but the details call
                // returns null or a non-Ok code.
                return false;
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                // The toast needs the screen; one left before the save ended has none.
                if (getActivity() == null) {
                    return;
                }
                String message;
                Severity type;
                // Any false result shows the same failure text, whichever of the two calls failed.
                if (aBoolean) {
                    message = getString(R.string.msg_successfully_updated);
                    type = Severity.Information;
                } else {
                    message = getString(R.string.msg_settings_update_failed);
                    type = Severity.Error;
                }
                // Uses the activity checked above as the context for the toast.
                ToastHelper.show(message, "", type,getActivity());

                super.onPostExecute(aBoolean);
            }
        }.execute();
    }

    /**
     * Loading starts here rather than in onCreateView so all widget fields are bound before
     * loadSettings runs in the task's onPostExecute.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Runs on the UI thread before the background work starts.
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            protected Void doInBackground(Void... voids) {
                // Each key is fetched separately with getSavedValue. A null result means nothing
                // usable came back, and a default is put instead, so every key handled here has a
                // value in the map when loadSettings runs.
                String result;

                result = getSavedValue(SettingsEnum.SAVEEVENTLOGIMAGES);
                if(result != null) {
                    SettingsStore.settingLabels.put(SettingsEnum.SAVEEVENTLOGIMAGES, result);
                } else {
                    SettingsStore.settingLabels.put(SettingsEnum.SAVEEVENTLOGIMAGES, String.valueOf(true));
                }

                result = getSavedValue(SettingsEnum.SAVEEVENTLOGIMAGESTIMEOUT);
                if(result != null) {
                    SettingsStore.settingLabels.put(SettingsEnum.SAVEEVENTLOGIMAGESTIMEOUT, result);
                } else {
                    SettingsStore.settingLabels.put(SettingsEnum.SAVEEVENTLOGIMAGESTIMEOUT, String.valueOf(30));
                }

                result = getSavedValue(SettingsEnum.SAVEERRORMODALTIES);
                if(result != null) {
                    SettingsStore.settingLabels.put(SettingsEnum.SAVEERRORMODALTIES, result);

                    // The details are fetched only when the flag itself was found. If this call
                    // fails or returns no value, pageIndex and pageSize keep whatever they held
                    // before.
                    NCheckServiceObject<ErrorModalitiesDetails> object = MainController.getInstance().getDataService()
                            .getErrorModalitiesDetails(String.valueOf(ControlPanelCache.getCustomerId()));

                    if(object != null && object.getCode() == ReturnCode.Ok) {
                        if(object.getValue() != null) {
                            ErrorModalitiesDetails details = object.getValue();
                            SettingsStore.pageSize = details.getExpireTimeInDays();
                            SettingsStore.pageIndex = details.getMaxCount();
                        }
                    }
                } else {
                    // Defaults when the flag is missing: an expiry of 1 and a max count of 10,
                    // which loadSettings shows in the two text fields.
                    SettingsStore.pageSize = 1;
                    SettingsStore.pageIndex = 10;

                    SettingsStore.settingLabels.put(SettingsEnum.SAVEERRORMODALTIES, String.valueOf(true));
                }

                // A missing value means automatic checkout starts checked, with a default interval
                // of 5.
                result = getSavedValue(SettingsEnum.AUTOCHECKOUTUSERS);
                if(result != null) {
                    SettingsStore.settingLabels.put(SettingsEnum.AUTOCHECKOUTUSERS, result);
                } else {
                    SettingsStore.settingLabels.put(SettingsEnum.AUTOCHECKOUTUSERS, String.valueOf(true));
                }

                result = getSavedValue(SettingsEnum.INOUTINTERVAL);
                if(result != null) {
                    SettingsStore.settingLabels.put(SettingsEnum.INOUTINTERVAL, result);
                } else {
                    SettingsStore.settingLabels.put(SettingsEnum.INOUTINTERVAL, String.valueOf(5));
                }

                // A missing mode defaults to None, which loadSettings shows as Disabled.
                result = getSavedValue(SettingsEnum.LIVENESSMODE);
                if (result != null) {
                    SettingsStore.settingLabels.put(SettingsEnum.LIVENESSMODE, result);
                } else {
                    SettingsStore.settingLabels.put(SettingsEnum.LIVENESSMODE, String.valueOf(LivenessMode.None.getValue()));
                }

                // Default 60 falls in the Medium load band; see the note in loadSettings.
                result = getSavedValue(SettingsEnum.LIVENESSTHRESHOULD);
                if (result != null) {
                    SettingsStore.settingLabels.put(SettingsEnum.LIVENESSTHRESHOULD, result);
                } else {
                    SettingsStore.settingLabels.put(SettingsEnum.LIVENESSTHRESHOULD, String.valueOf(60));
                }

                // Default MEDIUM is shown as the Default template size button.
                result = getSavedValue(SettingsEnum.FACETEMPLATESIZE);
                if (result != null) {
                    SettingsStore.settingLabels.put(SettingsEnum.FACETEMPLATESIZE, result);
                } else {
                    SettingsStore.settingLabels.put(SettingsEnum.FACETEMPLATESIZE, NTemplateSize.MEDIUM.name());
                }

                // Default 50 is shown as Moderate face quality.
                result = getSavedValue(SettingsEnum.FACETHRESHOULD);
                if (result != null) {
                    SettingsStore.settingLabels.put(SettingsEnum.FACETHRESHOULD, result);
                } else {
                    SettingsStore.settingLabels.put(SettingsEnum.FACETHRESHOULD, String.valueOf(50));
                }

                // Finger and iris both default to 50, which shows as the Default button.
                result = getSavedValue(SettingsEnum.FINGERTHRESHOULD);
                if (result != null) {
                    SettingsStore.settingLabels.put(SettingsEnum.FINGERTHRESHOULD, result);
                } else {
                    SettingsStore.settingLabels.put(SettingsEnum.FINGERTHRESHOULD, String.valueOf(50));
                }

                result = getSavedValue(SettingsEnum.IRISTHRESHOULD);
                if (result != null) {
                    SettingsStore.settingLabels.put(SettingsEnum.IRISTHRESHOULD, result);
                } else {
                    SettingsStore.settingLabels.put(SettingsEnum.IRISTHRESHOULD, String.valueOf(50));
                }

                // Default 40 is shown as the Default face confidence button.
                result = getSavedValue(SettingsEnum.FACECONFIDENCE);
                if (result != null) {
                    SettingsStore.settingLabels.put(SettingsEnum.FACECONFIDENCE, result);
                } else {
                    SettingsStore.settingLabels.put(SettingsEnum.FACECONFIDENCE, String.valueOf(40));
                }

                // Default 48 matches the Low preset exactly.
                result = getSavedValue(SettingsEnum.FAR);
                if (result != null) {
                    SettingsStore.settingLabels.put(SettingsEnum.FAR, result);
                } else {
                    SettingsStore.settingLabels.put(SettingsEnum.FAR, String.valueOf(48));
                }

                // Default 36 matches none of 48, 60 or 72, so loadSettings checks Custom and
                // leaves "36" editable.
                result = getSavedValue(SettingsEnum.ENROLLMENTFAR);
                if (result != null) {
                    SettingsStore.settingLabels.put(SettingsEnum.ENROLLMENTFAR, result);
                } else {
                    SettingsStore.settingLabels.put(SettingsEnum.ENROLLMENTFAR, String.valueOf(36));
                }

                // Results are passed through SettingsStore, not through the task's return value.
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // loadSettings runs here on the UI thread, after every key above has been filled.
                progressBar.setVisibility(View.GONE);
                loadSettings();
            }

            // Makes one blocking service call per key, 14 in all during a load, and returns the
            // value of the first row. It returns null for a null response, a non-Ok code, a null
            // list or an empty list, and the caller treats all of these as "use the default".
            private String getSavedValue(SettingsEnum key) {
                NCheckServiceObject<List<DbSetting>> object = MainController.getInstance().getDataService()
                        .getSettings(String.valueOf(ControlPanelCache.getCustomerId()),
                                "-1", "", key.name());

                if(object != null && object.getCode() == ReturnCode.Ok &&
                        object.getValue() != null && object.getValue().size() > 0) {
                    // If the service returns several rows for a key, the rest are ignored.
                    return object.getValue().get(0).getSettingsValue();
                } else {
                    return null;
                }
            }
        }.execute();
    }

    /**
     * The two custom accuracy fields are checked only when Custom is selected, and the maximum user
     * count and expiry fields only when unidentified history is checked. An empty field gets an
     * error marker and blocks the save.
     */
    private boolean validateInputs() {
        if (accuracyCustom.isChecked()) {
            // Stops at the first empty field, so only one field carries an error marker per
            // attempt.
            if (accuracyValue.getText() == null || accuracyValue.getText().toString().length() == 0) {
                accuracyValue.setError(getString(R.string.invalid_value));
                return false;
            }
        }

        if (enAccuracyCustom.isChecked()) {
            if (enAccuracyValue.getText() == null || enAccuracyValue.getText().toString().length() == 0) {
                enAccuracyValue.setError(getString(R.string.invalid_value));
                return false;
            }
        }

        if (unidentifiedHistoryCheck.isChecked()) {
            if (maxUserCountEdit.getText() == null || maxUserCountEdit.getText().toString().length() == 0) {
                maxUserCountEdit.setError(getString(R.string.invalid_value));
                return false;
            }
            if (unidentifiedTimeoutEdit.getText() == null || unidentifiedTimeoutEdit.getText().toString().length() == 0) {
                unidentifiedTimeoutEdit.setError(getString(R.string.invalid_value));
                return false;
            }
        }

        // Only emptiness is checked; any non-empty text passes.
        return true;
    }

    /**
     * Walks every SettingsEnum constant and skips those without a map value, so the order of the
     * enum decides the order of widget updates. Checking a radio button fires its group's
     * listener, which for the accuracy presets rewrites the text with the same preset number.
     */
    private void loadSettings() {
        for (SettingsEnum enumValue : SettingsEnum.values()) {
            String value = SettingsStore.settingLabels.get(enumValue);
            if (value != null) {
                switch (enumValue) {
                    case AUTOCHECKOUTUSERS:
                        // The enabled state is set explicitly because setChecked does not fire the
                        // listener when the state is unchanged.
                        if (Boolean.valueOf(value)) {
                            automaticCheckoutCheck.setChecked(true);
                            inoutIntervalEdit.setEnabled(true);
                        } else {
                            automaticCheckoutCheck.setChecked(false);
                            inoutIntervalEdit.setEnabled(false);
                        }
                        break;
                    case INOUTINTERVAL:
                        inoutIntervalEdit.setText(value);
                        break;
                    case SAVEEVENTLOGIMAGES:
                        if (Boolean.valueOf(value)) {
                            userImageHistoryCheck.setChecked(true);
                            eventLogTimeoutEdit.setEnabled(true);
                        } else {
                            userImageHistoryCheck.setChecked(false);
                            eventLogTimeoutEdit.setEnabled(false);
                        }
                        break;
                    case SAVEEVENTLOGIMAGESTIMEOUT:
                        eventLogTimeoutEdit.setText(value);
                        break;
                    case SAVEERRORMODALTIES:
                        if(Boolean.valueOf(value)) {
                            unidentifiedHistoryCheck.setChecked(true);
                            maxUserCountEdit.setEnabled(true);
                            unidentifiedTimeoutEdit.setEnabled(true);
                        } else {
                            unidentifiedHistoryCheck.setChecked(false);
                            maxUserCountEdit.setEnabled(false);
                            unidentifiedTimeoutEdit.setEnabled(false);
                        }
                        // Both fields are filled whether or not the box is checked, so turning the
                        // option on later shows the loaded values.
                        maxUserCountEdit.setText(String.valueOf(SettingsStore.pageIndex));
                        unidentifiedTimeoutEdit.setText(String.valueOf(SettingsStore.pageSize));
                        break;
                    case FAR:
                        try {
                            // On text that is not an integer, the stack trace is printed and this
                            // group's widgets are left as they were.
                            int far = Integer.valueOf(value);
                            accuracyValue.setText(String.valueOf(far));
                            accuracyValue.setEnabled(false);
                            // Exact matches select a preset; any other value, for example 55,
                            // checks Custom and keeps "55" editable.
                            if (far == 48) {
                                accuracyLow.setChecked(true);
                            } else if (far == 60) {
                                accuracyMedium.setChecked(true);
                            } else if (far == 72) {
                                accuracyHigh.setChecked(true);
                            } else {
                                accuracyCustom.setChecked(true);
                                accuracyValue.setEnabled(true);
                            }
                        } catch (NumberFormatException ex) {
                            ex.printStackTrace();
                        }
                        break;
                    case ENROLLMENTFAR:
                        try {
                            int enFar = Integer.valueOf(value);
                            enAccuracyValue.setText(String.valueOf(enFar));
                            enAccuracyValue.setEnabled(false);
                            // The mapping is reversed compared with FAR: 48 checks High and 72
                            // checks Low, matching saveSettings.
                            if (enFar == 48) {
                                enAccuracyHigh.setChecked(true);
                            } else if (enFar == 60) {
                                enAccuracyMedium.setChecked(true);
                            } else if (enFar == 72) {
                                enAccuracyLow.setChecked(true);
                            } else {
                                enAccuracyCustom.setChecked(true);
                                enAccuracyValue.setEnabled(true);
                            }
                        } catch (NumberFormatException ex) {
                            ex.printStackTrace();
                        }
                        break;
                    case FACECONFIDENCE:
                        try {
                            int faceConfidence = Integer.valueOf(value);
                            // Loading uses bands: up to 40 is Default, up to 50 is Moderate, and
                            // anything higher is High. Saving writes 40, 50 or 60, so a stored 45
                            // shows as Moderate and is saved back as 50.
                            if (faceConfidence <= 40) {
                                faceConfidenceDefault.setChecked(true);
                            } else if (faceConfidence <= 50) {
                                faceConfidenceModerate.setChecked(true);
                            } else {
                                faceConfidenceHigh.setChecked(true);
                            }
                        } catch (NumberFormatException ex) {
                            ex.printStackTrace();
                        }
                        break;
                    case IRISTHRESHOULD:
                        try {
                            int irisThreshold = Integer.valueOf(value);
                            // Up to 50 is Default, up to 70 is Moderate, and above that is High.
                            // Since saving writes 80 for High, a stored 75 is saved back as 80.
                            if (irisThreshold <= 50) {
                                irisQualityDefault.setChecked(true);
                            } else if (irisThreshold <= 70) {
                                irisQualityModerate.setChecked(true);
                            } else {
                                irisQualityHigh.setChecked(true);
                            }
                        } catch (NumberFormatException ex) {
                            ex.printStackTrace();
                        }
                        break;
                    case FINGERTHRESHOULD:
                        try {
                            int fingerThreshold = Integer.valueOf(value);
                            // Same bands as iris: a stored 60 shows as Moderate and is saved back
                            // as 70.
                            if (fingerThreshold <= 50) {
                                fingerQualityDefault.setChecked(true);
                            } else if (fingerThreshold <= 70) {
                                fingerQualityModerate.setChecked(true);
                            } else {
                                fingerQualityHigh.setChecked(true);
                            }
                        } catch (NumberFormatException ex) {
                            ex.printStackTrace();
                        }
                        break;
                    case FACETHRESHOULD:
                        try {
                            int faceThreshold = Integer.valueOf(value);
                            // Upper bounds are exclusive here, unlike the confidence and iris
                            // bands: 30 to 39 is Lowest, 40 to 49 Default, 50 to 59 Moderate, and
                            // 60 or more High. Each saved value lands in its own band.
                            if (faceThreshold < 40) {
                                faceQualityLowest.setChecked(true);
                            } else if (faceThreshold < 50) {
                                faceQualityDefault.setChecked(true);
                            } else if (faceThreshold < 60) {
                                faceQualityModerate.setChecked(true);
                            } else {
                                faceQualityHigh.setChecked(true);
                            }
                        } catch (NumberFormatException ex) {
                            ex.printStackTrace();
                        }
                        break;
                    case FACETEMPLATESIZE:
                        try {
                            // An unknown name makes valueOf throw, and the broad catch leaves both
                            // buttons untouched. Every known constant other than MEDIUM checks
                            // Large.
                            NTemplateSize templateSize = NTemplateSize.valueOf(value);
                            if (templateSize == NTemplateSize.MEDIUM) {
                                templateSizeDefault.setChecked(true);
                            } else {
                                templateSizeLarge.setChecked(true);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        break;
                    // Loading uses bands: below 50 is Low, below 70 is Medium and anything else
                    // is High. Saving writes the fixed values 30, 50 and 70. For example, the load
                    // default of 60 shows as Medium and is saved back as 50 if left unchanged.
                    case LIVENESSTHRESHOULD:
                        try {
                            int livenesstThreshold = Integer.valueOf(value);
                            if (livenesstThreshold < 50) {
                                livenessLow.setChecked(true);
                            } else if (livenesstThreshold < 70) {
                                livenessMedium.setChecked(true);
                            } else {
                                livenessHigh.setChecked(true);
                            }
                        } catch (NumberFormatException ex) {
                            ex.printStackTrace();
                        }
                        break;
                    case LIVENESSMODE:
                        try {
                            // A non-numeric value or a throwing lookup is caught below. Any result
                            // not matched here, None included, checks Disabled.
                            LivenessMode mode = LivenessMode.getEnumValue(Integer.valueOf(value));
                            if (mode == LivenessMode.Passive) {
                                livenessPassive.setChecked(true);
                            } else if (mode == LivenessMode.Active) {
                                livenessActive.setChecked(true);
                            } else if (mode == LivenessMode.PassiveAndActive) {
                                livenessActiveAndPassive.setChecked(true);
                            } else if (mode == LivenessMode.Simple) {
                                livenessSimple.setChecked(true);
                            } else if (mode == LivenessMode.Custom) {
                                livenessCustom.setChecked(true);
                            } else {
                                livenessDisabled.setChecked(true);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        break;
                }
            }
        }
    }
}
