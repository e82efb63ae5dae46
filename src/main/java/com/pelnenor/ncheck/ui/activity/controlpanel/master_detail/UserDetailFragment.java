/*
 * Edits one user on a control-panel detail screen: profile fields, optional password, barcode,
 * RFID and face, fingerprint and iris templates, saved through the main controller's data service.
 * A UserId argument selects edit mode, where LoadUserTask fills the form and LoadTemplatesTask,
 * started on the first expansion of the template panel, sorts stored records into the existing
 * lists. Captures, history picks and deletions change per-modality lists that showTemplates
 * renders into RecyclerViews. Saving validates on the UI thread, then SaveUserTask saves the user,
 * checks each new template against other users, attaches and detaches records, updates
 * ControlPanelCache and finishes the activity.
 */
package com.pelnenor.ncheck.ui.activity.controlpanel.master_detail;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnenor.ncheck.R;
import com.pelnenor.ncheck.logging.AppLogger;
import com.pelnenor.ncheck.logging.Md5Utils;
import com.pelnenor.ncheck.control.MainController;
import com.pelnenor.ncheck.control.PeripheralManager;
import com.pelnenor.ncheck.dataService.DataAdapter;
import com.pelnenor.ncheck.dataService.bo.ErrorModality;
import com.pelnenor.ncheck.dataService.bo.IdentificationRecord;
import com.pelnenor.ncheck.dataService.bo.IdentificationTypeValuePair;
import com.pelnenor.ncheck.dataService.bo.User;
import com.pelnenor.ncheck.dataService.bo.UserGroup;
import com.pelnenor.ncheck.dataService.bo.common.IdentificationType;
import com.pelnenor.ncheck.dataService.bo.common.UserStatus;
import com.pelnenor.ncheck.dataService.bo.util.NCheckServiceObject;
import com.pelnenor.ncheck.dataService.bo.util.ReturnCode;
import com.pelnenor.ncheck.dataService.bo.view.ActiveUserView;
import com.pelnenor.ncheck.ui.activity.alert.Severity;
import com.pelnenor.ncheck.ui.activity.alert.ToastHelper;
import com.pelnenor.ncheck.ui.activity.controlpanel.common.ControlPanelCache;
import com.pelnenor.ncheck.ui.activity.controlpanel.master_detail.settings.TemplateHistoryDialog;
import com.pelnenor.ncheck.ui.activity.controlpanel.master_detail.util.ExportRecords;
import com.pelnenor.ncheck.ui.activity.controlpanel.master_detail.util.PendingRecords;
import com.pelnenor.ncheck.ui.activity.controlpanel.master_detail.util.SearchRecords;
import com.pelnenor.ncheck.ui.activity.util.FileExplorerActivity;
import com.pelnenor.ncheck.ui.activity.util.SessionState;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

public class UserDetailFragment extends Fragment {

    private static final String logTag = "d";

    private Button saveUserButton;
    private Button removeUserButton;

    private EditText nameEdit;
    private EditText lastNameEdit;
    private EditText loginEdit;
    private EditText emailEdit;
    private EditText empIdEdit;
    private EditText passwordEdit;
    private EditText confirmPasswordEdit;
    private EditText barcodeEdit;
    private EditText rfidEdit;

    private CheckBox passwordCheckBox;
    private Switch statusSwitch;

    private ImageView photoView;

    /**
     * Holds only a photo set through setPhoto in this session; saveUser uploads it in preference
     * to the loaded user's stored photo, and while it is null an edit keeps the stored photo
     * bytes.
     */
    private Bitmap photoBitmap;

    private ProgressBar detailsProgress;

    private RecyclerView faceImagesView;
    private RecyclerView fingerImagesView;
    private RecyclerView irisImagesView;

    private TemplateAdapter faceAdapter;
    private TemplateAdapter fingerAdapter;
    private TemplateAdapter irisAdapter;

    private ProgressBar faceProgress;
    private ProgressBar fingerProgress;
    private ProgressBar irisProgress;

    private TextView faceCountView;
    private TextView fingerCountView;
    private TextView irisCountView;

    private View templatePanel;

    private Button captureFaceButton;
    private Button captureFingerButton;
    private Button captureIrisButton;

    private Button captureBarcodeButton;
    private Button captureRfidButton;

    private Button historyFaceButton;
    private Button historyFingerButton;
    private Button historyIrisButton;

    private ImageButton expandButton;

    /**
     * -1 marks a new user. Any other value, read from the UserId argument in onCreate or set by
     * SaveUserTask.addUser once the server has created the user, puts the fragment in edit mode
     * and becomes the owner id of every identification record sent.
     */
    private long userId = -1;

    /**
     * Each modality keeps three lists: history entries picked in TemplateHistoryDialog, new
     * records returned by a capture activity, and existing records loaded from the server. Only
     * history and new entries are sent on save; existing ones stay in the adapters for display and
     * deletion.
     */
    private final List<ErrorModality> historyFaces = new ArrayList<>();
    private final List<IdentificationRecord> newFaces = new ArrayList<>();
    private final List<IdentificationRecord> existingFaces = new ArrayList<>();

    private final List<ErrorModality> historyFingers = new ArrayList<>();
    private final List<IdentificationRecord> newFingers = new ArrayList<>();
    private final List<IdentificationRecord> existingFingers = new ArrayList<>();

    private final List<ErrorModality> historyIrises = new ArrayList<>();
    private final List<IdentificationRecord> newIrises = new ArrayList<>();
    private final List<IdentificationRecord> existingIrises = new ArrayList<>();

    /**
     * Server ids of existing records deleted through the thumbnails; SaveUserTask detaches them
     * after it has attached the new records.
     */
    private final List<Long> removedRecordIds = new ArrayList<>();

    /**
     * Together these keep LoadTemplatesTask to a single run: the expand button starts it only
     * while both are false, and onTemplatesLoaded sets loaded and clears loading.
     */
    private boolean templatesLoaded = false;
    private boolean templatesLoading;

    /**
     * Kept in a field so the single-choice listener inside the photo source dialog can dismiss the
     * dialog after launching the chosen activity.
     */
    private AlertDialog imageSourceDialog;

    /**
     * Starts as an empty User so edit-mode reads have an object before loading finishes;
     * LoadUserTask and LoadTemplatesTask replace it with the server copy, and saveUser takes the
     * user id, status and stored photo from it.
     */
    private User user = new User();

    /**
     * Set by LoadTemplatesTask when a Password record exists; its presence only ticks the password
     * checkbox and enables the password fields.
     */
    private IdentificationRecord passwordRecord;

    /**
     * Adds or updates one user and its identification records off the UI thread, collecting an
     * errorCode that showResult turns into a toast.
     */
    private class SaveUserTask extends AsyncTask<User, Void, Boolean> {
        /**
         * Set by validateUser, addUser and updateUser: 0 when the login name is not available, 1
         * add failed, 4 update failed, 5 barcode not available, 6 RFID not available, 12 no answer
         * when adding, 13 duplicate employee code. showResult maps each to a message and shows
         * nothing for a code without a case.
         */
        private int errorCode;
        private ProgressDialog progressDialog;
        /**
         * Set when at least one new template matched another user; that record is left out of the
         * attach list and showResult shows a warning instead of the plain success message.
         */
        private boolean hasOtherMatches = false;
        /**
         * Shadows the fragment's user field inside this task; enrollUser stores the user being
         * saved here so showResult can copy its fields into the cache entry.
         */
        private User user;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Clears errors left on these two fields by an earlier attempt before the blocking
            // progress dialog appears.
            empIdEdit.setError(null);
            loginEdit.setError(null);
            // Blocking progress dialog titled update in edit mode and save otherwise; showResult
            // dismisses it when the task ends.
            progressDialog = ProgressDialog.show(isEditMode() ? getActivity() : getActivity(),
                    isEditMode() ? getString(R.string.update) : getString(R.string.save), getString(R.string.in_progress));
        }

        /**
         * Builds every record to attach in one list, then attaches and afterwards detaches;
         * returns true only when both calls succeed or had nothing to do, and false on any
         * exception.
         */
        private boolean saveRecords() {
            try {
                List<IdentificationRecord> idRecords = new ArrayList<>();
                List<Long> deletedRecordIds;

                UserGroup userGroup = new UserGroup();
                userGroup.setUserGroupId(ControlPanelCache.getAllCommonUsersGroupId());

                // Password, barcode and RFID values are stored as hashed bytes from
                // Md5Utils.md5Bytes. A password record is built only while the checkbox is ticked
                // and the field holds text; id -1 marks a record the server has not stored yet.
                if (passwordCheckBox.isChecked() && passwordEdit.getText() != null && passwordEdit.getText()
                        != null && passwordEdit.getText().toString().length() > 0) {
                    IdentificationRecord record = new IdentificationRecord();
                    record.setId(-1);
                    record.setUserId(userId);
                    record.setIdType(IdentificationType.Password);
                    record.setIdentificationValue(Md5Utils.md5Bytes(passwordEdit.getText().toString()));
                    idRecords.add(record);
                }

                // Barcode and RFID records are built whenever their fields hold text, with no
                // checkbox involved; validateUser checks their availability first unless the login
                // name changed in edit mode.
                if (barcodeEdit.getText() != null && barcodeEdit.getText() != null && barcodeEdit.getText().toString().length() > 0) {
                    IdentificationRecord record = new IdentificationRecord();
                    record.setId(-1);
                    record.setUserId(userId);
                    record.setIdType(IdentificationType.Barcode);
                    record.setIdentificationValue(Md5Utils.md5Bytes(barcodeEdit.getText().toString()));
                    idRecords.add(record);
                }

                if (rfidEdit.getText() != null && rfidEdit.getText() != null && rfidEdit.getText().toString().length() > 0) {
                    IdentificationRecord record = new IdentificationRecord();
                    record.setId(-1);
                    record.setUserId(userId);
                    record.setIdType(IdentificationType.RfidTag);
                    record.setIdentificationValue(Md5Utils.md5Bytes(rfidEdit.getText().toString()));
                    idRecords.add(record);
                }

                // History templates become new records with id -1, carrying the ErrorModality id
                // through setUnidentifiedId; unlike captured templates they are not checked
                // against other users before attaching.
                for (ErrorModality templateRecord : historyFaces) {
                    IdentificationRecord faceRecord = new IdentificationRecord();
                    faceRecord.setIdType(templateRecord.getType());
                    faceRecord.setId(-1);
                    faceRecord.setImage(templateRecord.getImageData());
                    faceRecord.setUserId(userId);
                    faceRecord.setIdentificationValue(templateRecord.getData());
                    faceRecord.setUnidentifiedId(templateRecord.getErrorModalityId());
                    idRecords.add(faceRecord);
                }

                for (ErrorModality templateRecord : historyFingers) {
                    IdentificationRecord fingerRecord = new IdentificationRecord();
                    fingerRecord.setIdType(templateRecord.getType());
                    fingerRecord.setId(-1);
                    fingerRecord.setImage(templateRecord.getImageData());
                    fingerRecord.setUserId(userId);
                    fingerRecord.setIdentificationValue(templateRecord.getData());
                    fingerRecord.setUnidentifiedId(templateRecord.getErrorModalityId());
                    idRecords.add(fingerRecord);
                }

                for (ErrorModality templateRecord : historyIrises) {
                    IdentificationRecord irisRecord = new IdentificationRecord();
                    irisRecord.setIdType(templateRecord.getType());
                    irisRecord.setId(-1);
                    irisRecord.setImage(templateRecord.getImageData());
                    irisRecord.setUserId(userId);
                    irisRecord.setIdentificationValue(templateRecord.getData());
                    irisRecord.setUnidentifiedId(templateRecord.getErrorModalityId());
                    idRecords.add(irisRecord);
                }

                // Each new face is checked on its own, tagged with the camera peripheral id. A
                // false value means no other user matched and the record joins the attach list
                // with this user's id; true sets hasOtherMatches and leaves it out; a failed call
                // or a null value drops it without any flag.
                for (IdentificationRecord record : newFaces) {
                    IdentificationTypeValuePair pair = new IdentificationTypeValuePair();
                    pair.setPeripheralId(PeripheralManager.getInstance().getCameraPeripheral().getPeripheralId());
                    pair.setIdentificationValue(record.getIdentificationValue());
                    pair.setIdType(record.getIdType());
                    pair.setImageValue(record.getImage());
                    List<IdentificationTypeValuePair> list = new ArrayList<>();
                    list.add(pair);
                    // Sends the customer id, the device's Android id, this user's id and a
                    // one-element list, so every template gets its own identify call.
                    NCheckServiceObject<Boolean> identifyJson = MainController.getInstance().getDataService()
                            .identifyTemplates(String.valueOf(ControlPanelCache.getCustomerId()), MainController.getInstance().getAndroidId(),
                                    String.valueOf(userId), list, false);
                    if ((identifyJson != null && identifyJson.getCode() == ReturnCode.Ok) && ((identifyJson.getValue() != null))) {
                        if (!identifyJson.getValue()) {
                            record.setUserId(userId);
                            idRecords.add(record);
                        } else {
                            hasOtherMatches = true;
                        }
                    }
                }

                // Same screening as for faces, tagged with the fingerprint peripheral id.
                for (IdentificationRecord record : newFingers) {
                    IdentificationTypeValuePair pair = new IdentificationTypeValuePair();
                    pair.setPeripheralId(PeripheralManager.getInstance().getFingerprintPeripheral().getPeripheralId());
                    pair.setIdentificationValue(record.getIdentificationValue());
                    pair.setIdType(record.getIdType());
                    pair.setImageValue(record.getImage());
                    List<IdentificationTypeValuePair> list = new ArrayList<>();
                    list.add(pair);
                    NCheckServiceObject<Boolean> identifyJson = MainController.getInstance().getDataService()
                            .identifyTemplates(String.valueOf(ControlPanelCache.getCustomerId()), MainController.getInstance().getAndroidId(),
                                    String.valueOf(userId), list, false);
                    if ((identifyJson != null && identifyJson.getCode() == ReturnCode.Ok) && ((identifyJson.getValue() != null))) {
                        if (!identifyJson.getValue()) {
                            record.setUserId(userId);
                            idRecords.add(record);
                        } else {
                            hasOtherMatches = true;
                        }
                    }
                }

                // Same screening again, tagged with the iris peripheral id.
                for (IdentificationRecord record : newIrises) {
                    IdentificationTypeValuePair pair = new IdentificationTypeValuePair();
                    pair.setPeripheralId(PeripheralManager.getInstance().getIrisPeripheral().getPeripheralId());
                    pair.setIdentificationValue(record.getIdentificationValue());
                    pair.setIdType(record.getIdType());
                    pair.setImageValue(record.getImage());
                    List<IdentificationTypeValuePair> typeValuePairs = new ArrayList<>();
                    typeValuePairs.add(pair);
                    NCheckServiceObject<Boolean> identifyJson = MainController.getInstance().getDataService()
                            .identifyTemplates(String.valueOf(ControlPanelCache.getCustomerId()), MainController.getInstance().getAndroidId(),
                                    String.valueOf(userId), typeValuePairs, false);
                    if ((identifyJson != null && identifyJson.getCode() == ReturnCode.Ok) && ((identifyJson.getValue() != null))) {
                        if (!identifyJson.getValue()) {
                            record.setUserId(userId);
                            idRecords.add(record);
                        } else {
                            hasOtherMatches = true;
                        }
                    }
                }

                // Stays true when nothing is to be attached, so a save without added records can
                // still succeed.
                boolean isSuccessAttach = true;

                if (idRecords.size() > 0) {
                    NCheckServiceObject<Object> json = MainController.getInstance().getDataService()
                            .attachIdentificationRecords(String.valueOf(userId), idRecords);

                    // A ModalitiesDuplicated answer counts as success along with Ok, so records
                    // the server already holds do not fail the save.
                    isSuccessAttach = (json != null) && ((json.getCode() == ReturnCode.Ok)
                            || (json.getCode() == ReturnCode.ModalitiesDuplicated));
                }

                // Detach runs after attach, on a copy of removedRecordIds; with nothing removed it
                // is skipped and counts as success.
                deletedRecordIds = new ArrayList<>();
                deletedRecordIds.addAll(removedRecordIds);
                boolean isSuccessDetach;

                if (deletedRecordIds.size() > 0) {
                    NCheckServiceObject<Object> json = MainController.getInstance().getDataService()
                            .detachIdentificationRecords(userId, deletedRecordIds);
                    isSuccessDetach = (json != null) && (json.getCode() == ReturnCode.Ok);
                } else {
                    isSuccessDetach = true;
                }
                return isSuccessAttach && isSuccessDetach;
            } catch (Exception e) {
                AppLogger.logInfo(logTag, "Exception:" + e.toString());
                return false;
            }
        }

        /**
         * Creates the user under id -1 and, on Ok, stores the returned id both in the user and in
         * the fragment's userId. saveRecords must run after that assignment because every record
         * it builds takes userId as its owner.
         */
        private boolean addUser(User user) {
            if (validateUser(user)) {
                NCheckServiceObject<Long> json = MainController.getInstance().getDataService().saveUser("-1", user);
                if (json != null) {
                    if (json.getCode() == ReturnCode.Ok) {
                        AppLogger.logInfo(logTag, "New user Added UserID: " + json.getValue());
                        user.setUserId(json.getValue());
                        userId = json.getValue();
                    } else {
                        AppLogger.logInfo(logTag, "Add new user failed");
                        errorCode = 1;
                        // A duplicate employee code gets its own code 13 so showResult can show
                        // the employee id message; every other non-Ok answer keeps code 1.
                        if (json.getCode() == ReturnCode.DuplicateEmployeCode) {
                            errorCode = 13;
                        }
                        return false;
                    }
                } else {
                    // No response at all is code 12.
                    errorCode = 12;
                    return false;
                }
                return saveRecords();
            }
            return false;
        }

        /**
         * Saves under the user's own id; records are saved only on an Ok answer, and any other
         * answer or none gives code 4.
         */
        private boolean updateUser(User user) {
            if (validateUser(user)) {
                NCheckServiceObject<Long> json = MainController.getInstance().getDataService()
                        .saveUser(String.valueOf(user.getUserId()), user);

                if (json != null && json.getCode() == ReturnCode.Ok) {
                    return saveRecords();
                } else {
                    AppLogger.logInfo(logTag, "Add new user failed");
                    errorCode = 4;
                    return false;
                }
            }
            return false;
        }

        /**
         * Checks uniqueness on the server before any write. In edit mode isDuplicateLogin is true
         * when the entered login differs from the loaded one. Barcode and RFID hashes are checked
         * only while that flag is false, passing the user's id when editing or -1 for a new user;
         * the login name is checked for new users and for a changed login. Each check fails on a
         * null answer, a non-Ok code or a false value.
         */
        private boolean validateUser(User user) {
            boolean isDuplicateLogin = false;

            if (isEditMode()) {
                isDuplicateLogin = !user.getLoginName().equals(UserDetailFragment.this.user.getLoginName());
            }

            if (!isDuplicateLogin) {
                if (barcodeEdit.getText() != null && barcodeEdit.getText().toString() != null && barcodeEdit.getText().toString().length()
                        > 0) {
                    byte[] barcodeHash = Md5Utils.md5Bytes(barcodeEdit.getText().toString());
                    NCheckServiceObject<Boolean> json = MainController.getInstance().getDataService()
                            .isBarcodeAvailable(ControlPanelCache.getCustomerId(), String.valueOf(isEditMode() ? user.getUserId() : -1), barcodeHash);

                    boolean success = (json != null) && (json.getCode() == ReturnCode.Ok) && (json.getValue());
                    if (!success) {
                        errorCode = 5;
                        return false;
                    }
                }
                if (rfidEdit.getText() != null && rfidEdit.getText().toString() != null && rfidEdit.getText().toString().length() > 0) {
                    byte[] hashValue = Md5Utils.md5Bytes(rfidEdit.getText().toString());
                    NCheckServiceObject<Boolean> json = MainController.getInstance().getDataService()
                            .isRfidAvailable(ControlPanelCache.getCustomerId(), String.valueOf(isEditMode() ? user.getUserId() : -1), hashValue);

                    boolean success = (json != null) && (json.getCode() == ReturnCode.Ok) && (json.getValue());
                    if (!success) {
                        errorCode = 6;
                        return false;
                    }
                }
            }
            if (!isEditMode() || isDuplicateLogin) {
                NCheckServiceObject<Boolean> json = MainController.getInstance().getDataService()
                        .isLoginNameAvailable(ControlPanelCache.getCustomerId(), user.getLoginName());
                boolean available = (json != null) && (json.getCode() == ReturnCode.Ok) && (json.getValue());
                if (!available) {
                    errorCode = 0;
                    return false;
                }
            }
            return true;
        }

        /**
         * Chooses add or update through isEditMode, which reads the fragment's userId; the
         * argument is stored in the task's user field first so showResult has it whether or not
         * the save succeeds.
         */
        protected Boolean enrollUser(User... users) {
            AppLogger.logInfo(logTag, getString(R.string.msg_enrolling));
            user = users[0];

            if (!isEditMode()) {
                return addUser(users[0]);
            } else {
                return updateUser(users[0]);
            }
        }

        /**
         * Runs on the UI thread. On success it toasts, stores an ActiveUserView built from the
         * saved values in ControlPanelCache, sets RESULT_OK and finishes the activity; on failure
         * it shows the message for errorCode.
         */
        protected void showResult(Boolean result) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            if (result) {
                String title, msg;
                Severity severity;
                if (hasOtherMatches) {
                    title = getString(R.string.template_updated);
                    msg = getString(R.string.template_matching_other_users_removed_and_saved);
                    severity = Severity.Warning;
                } else {
                    title = getString(R.string.successfully_saved);
                    msg = getString(R.string.user_details_successfully_updated);
                    severity = Severity.Information;
                }
                ToastHelper.show(title, msg, severity, getActivity());
                // The cache entry takes userId from the fragment, which addUser has already set
                // for a new user; isOnline is always false here.
                ActiveUserView user = new ActiveUserView();
                user.setUserId(userId);
                user.setFirstName(this.user.getFirstName());
                user.setLastName(this.user.getLastName());
                user.setLoginName(this.user.getLoginName());
                user.setEmailAddress(this.user.getEmailAddress());
                user.setPhoto(this.user.getPhoto());
                user.setIsOnline(false);
                user.setStatus(this.user.getStatus());
                ControlPanelCache.addOrUpdateActiveUser(user);
                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();
            } else {
                String title, msg;
                AppLogger.logInfo(logTag, "User Not added");
                // Codes without a case, such as any value not listed, return without a toast.
                switch (errorCode) {
                    case 0:
                        title = getString(R.string.error);
                        msg = getString(R.string.msg_wrong_login_name);
                        break;
                    case 1:
                        title = getString(R.string.error);
                        msg = getString(R.string.msg_cannot_connect_to_database);
                        break;
                    case 3:
                        title = getString(R.string.error);
                        msg = getString(R.string.msg_attach_identification_records_failed);
                        break;
                    case 5:
                        title = getString(R.string.error);
                        msg = getString(R.string.msg_wrong_barcode_id);
                        break;
                    case 6:
                        title = getString(R.string.error);
                        msg = getString(R.string.msg_wrong_rfid);
                        break;
                    case 13:
                        title = getString(R.string.error);
                        msg = getString(R.string.msg_emp_id);
                        break;
                    case 4:
                        title = getString(R.string.user_update_failed);
                        msg = getString(R.string.error_on_updating_user);
                        break;
                    case 12:
                        title = getString(R.string.error);
                        msg = getString(R.string.msg_cannot_connect_to_database);
                        break;
                    default:
                        return;
                }
                ToastHelper.show(title, msg, Severity.Error, getActivity());
            }
        }

        @Override
        protected Boolean doInBackground(User... params) {
            return enrollUser(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            showResult(result);
        }
    }

    /**
     * Fetches the user for the form in edit mode; onCreateView starts it only when userId is not
     * negative.
     */
    private class LoadUserTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            detailsProgress.setVisibility(View.VISIBLE);
        }

        /**
         * Replaces the fragment's user only on an Ok answer; on any other answer user keeps its
         * previous object.
         */
        protected Void loadUser(Void... params) {
            NCheckServiceObject<User> json = MainController.getInstance().getDataService()
                    .getUser(String.valueOf(userId));
            if (json != null && json.getCode() == ReturnCode.Ok) {
                user = json.getValue();
            }
            return null;
        }

        /**
         * Fills the form on the UI thread. The employee id comes from StringField1, the switch is
         * on only for Active, and the photo falls back to the noimage drawable when bytes are
         * missing or do not decode. Password controls follow the inverse of isDisablePassword. The
         * not-found toast appears when user is null, which happens when a service answered Ok with
         * no value.
         */
        protected void onUserLoaded(Void aVoid) {
            super.onPostExecute(aVoid);
            if (user != null) {
                nameEdit.setText(user.getFirstName());
                lastNameEdit.setText(user.getLastName());
                loginEdit.setText(user.getLoginName());
                empIdEdit.setText(user.getStringField1());
                emailEdit.setText(user.getEmailAddress());
                statusSwitch.setChecked(user.getStatus() == UserStatus.Active);
                photoView.setImageResource(R.drawable.noimage);
                if (user.getPhoto() != null) {
                    Bitmap bmap = BitmapFactory.decodeByteArray(user.getPhoto(), 0, user.getPhoto().length);
                    if (bmap != null) {
                        photoView.setImageBitmap(bmap);
                    }
                }

                passwordCheckBox.setChecked(!user.isDisablePassword());
                passwordEdit.setEnabled(!user.isDisablePassword());
                confirmPasswordEdit.setEnabled(!user.isDisablePassword());
            } else {
                ToastHelper.show(getString(R.string.error), getString(R.string.user_not_found), Severity.Error, getActivity());
            }
            detailsProgress.setVisibility(View.GONE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            return loadUser(params);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            onUserLoaded(aVoid);
        }
    }

    /**
     * Each value names a modality and which of its three lists an adapter item came from; the
     * delete handler and refreshImageIndices switch on it to find the list to change.
     */
    public static enum TemplateType {
        NEW_FACE,
        EXISTING_FACE,
        HISTORY_FACE,
        NEW_FINGER,
        EXISTING_FINGER,
        HISTORY_FINGER,
        NEW_IRIS,
        EXISTING_IRIS,
        HISTORY_IRIS
    }

    /**
     * Loads stored identification records once, when the template panel is first expanded, and
     * sorts them by type.
     */
    private class LoadTemplatesTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            templatesLoading = true;
        }

        /**
         * For an edit, fetches the user again and then its identification records. Face, Fp and
         * Iris records go to the existing lists and a Password record to passwordRecord; other
         * types are ignored here. Records are appended without clearing, which relies on the task
         * running once. For a new user nothing is fetched and the lists stay empty.
         */
        protected Void loadRecords(Void... params) {
            DataAdapter service = MainController.getInstance().getDataService();
            if (userId != -1) {
                NCheckServiceObject<User> json = service.getUser(String.valueOf(userId));
                if (json != null && json.getCode() == ReturnCode.Ok) {
                    // The user is replaced here too, so the fragment's user holds whichever server
                    // copy arrived last.
                    user = json.getValue();
                    NCheckServiceObject<List<IdentificationRecord>> recordJson = service.getIdentificationRecords(String.valueOf(userId), true);
                    List<IdentificationRecord> idRecords = recordJson != null ? recordJson.getValue() : null;
                    if (idRecords != null) {
                        for (IdentificationRecord record : idRecords) {
                            if (record.getIdType() == IdentificationType.Face) {
                                existingFaces.add(record);
                            } else if (record.getIdType() == IdentificationType.Fp) {
                                existingFingers.add(record);
                            } else if (record.getIdType() == IdentificationType.Iris) {
                                existingIrises.add(record);
                            } else if (record.getIdType() == IdentificationType.Password) {
                                passwordRecord = record;
                            }
                        }
                    }
                }
            }
            return null;
        }

        /**
         * Draws all three modalities, hides their progress bars, marks templates loaded, and
         * enables the capture and history buttons only after the existing lists are filled.
         */
        protected void onTemplatesLoaded(Void aVoid) {
            super.onPostExecute(aVoid);

            AppLogger.logInfo(logTag, "Available Faces: " + existingFaces.size());
            showTemplates(TemplateType.EXISTING_FACE);
            faceProgress.setVisibility(View.GONE);

            AppLogger.logInfo(logTag, "Available Fingers: " + existingFingers.size());
            showTemplates(TemplateType.EXISTING_FINGER);
            fingerProgress.setVisibility(View.GONE);

            AppLogger.logInfo(logTag, "Available Irises: " + existingIrises.size());
            showTemplates(TemplateType.EXISTING_IRIS);
            irisProgress.setVisibility(View.GONE);

            templatesLoading = false;
            templatesLoaded = true;

            captureFaceButton.setEnabled(true);
            historyFaceButton.setEnabled(true);
            captureFingerButton.setEnabled(true);
            historyFingerButton.setEnabled(true);
            captureIrisButton.setEnabled(true);
            historyIrisButton.setEnabled(true);

            updateTemplateCounts();

            // A stored password record ticks the checkbox and enables both password fields,
            // whatever onUserLoaded set from isDisablePassword.
            if (passwordRecord != null) {
                passwordCheckBox.setChecked(true);
                passwordEdit.setEnabled(true);
                confirmPasswordEdit.setEnabled(true);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            return loadRecords(params);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            onTemplatesLoaded(aVoid);
        }
    }

    /**
     * Rebuilds the adapter of the modality the type belongs to from scratch: it clears the items,
     * then appends new, history and existing entries in that order. index counts the adapter
     * position across all three lists while entryIndex is the position in the source list; with
     * two new faces and one existing face, the existing one gets index 2 and entryIndex 0. The
     * exact type passed only selects the modality.
     */
    private void showTemplates(TemplateType templateType) {
        int index = 0;
        if (templateType == TemplateType.NEW_FACE || templateType == TemplateType.EXISTING_FACE || templateType == TemplateType.HISTORY_FACE) {
            // Child views are dropped at once before the adapter is emptied and notified, so no
            // thumbnail of the old set stays on screen.
            faceImagesView.removeAllViews();
            faceAdapter.items.clear();
            faceAdapter.notifyItemRangeRemoved(0, faceAdapter.items.size());
            faceAdapter.notifyDataSetChanged();

            for (IdentificationRecord record : newFaces) {
                int entryIndex = newFaces.indexOf(record);
                faceAdapter.addImage(index, entryIndex, TemplateType.NEW_FACE, record.getImage());
                index++;
            }

            for (ErrorModality errorModality : historyFaces) {
                int entryIndex = historyFaces.indexOf(errorModality);
                faceAdapter.addImage(index, entryIndex, TemplateType.HISTORY_FACE, errorModality
                        .getImageData());
                index++;
            }

            for (IdentificationRecord record : existingFaces) {
                int entryIndex = existingFaces.indexOf(record);
                faceAdapter.addImage(index, entryIndex, TemplateType.EXISTING_FACE, record.getImage());
                index++;
            }
        } else if (templateType == TemplateType.NEW_FINGER || templateType == TemplateType.EXISTING_FINGER || templateType == TemplateType
                .HISTORY_FINGER) {
            fingerImagesView.removeAllViews();
            fingerAdapter.items.clear();
            fingerAdapter.notifyDataSetChanged();

            for (IdentificationRecord record : newFingers) {
                int entryIndex = newFingers.indexOf(record);
                fingerAdapter.addImage(index, entryIndex, TemplateType.NEW_FINGER, record.getImage());
                index++;
            }

            for (ErrorModality errorModality : historyFingers) {
                int entryIndex = historyFingers.indexOf(errorModality);
                fingerAdapter.addImage(index, entryIndex, TemplateType.HISTORY_FINGER, errorModality
                        .getImageData());
                index++;
            }

            for (IdentificationRecord record : existingFingers) {
                int entryIndex = existingFingers.indexOf(record);
                fingerAdapter.addImage(index, entryIndex, TemplateType.EXISTING_FINGER, record.getImage());
                index++;
            }
        } else if (templateType == TemplateType.NEW_IRIS || templateType == TemplateType.EXISTING_IRIS || templateType == TemplateType
                .HISTORY_IRIS) {
            irisImagesView.removeAllViews();
            irisAdapter.items.clear();
            irisAdapter.notifyDataSetChanged();
            // The iris branch keeps its own counter, which starts at 0 just like index because
            // only one branch runs per call.
            int irisIndex = 0;

            for (IdentificationRecord record : newIrises) {
                int entryIndex = newIrises.indexOf(record);
                irisAdapter.addImage(irisIndex, entryIndex, TemplateType.NEW_IRIS, record.getImage());
                irisIndex++;
            }

            for (ErrorModality errorModality : historyIrises) {
                int entryIndex = historyIrises.indexOf(errorModality);
                irisAdapter.addImage(irisIndex, entryIndex, TemplateType.HISTORY_IRIS, errorModality
                        .getImageData());
                irisIndex++;
            }

            for (IdentificationRecord record : existingIrises) {
                int entryIndex = existingIrises.indexOf(record);
                irisAdapter.addImage(irisIndex, entryIndex, TemplateType.EXISTING_IRIS, record.getImage());
                irisIndex++;
            }
        }
    }

    /**
     * Edit mode is any userId other than -1; it turns true inside SaveUserTask once addUser stores
     * the new id.
     */
    private boolean isEditMode() {
        return userId != -1;
    }

    /**
     * Clears every field error, then checks fields in order and stops at the first failure,
     * marking only that field. First name, last name and login are required; email and password
     * are optional.
     */
    private boolean validateInput() {
        nameEdit.setError(null);
        lastNameEdit.setError(null);
        loginEdit.setError(null);
        passwordEdit.setError(null);
        empIdEdit.setError(null);
        emailEdit.setError(null);
        confirmPasswordEdit.setError(null);
        barcodeEdit.setError(null);
        rfidEdit.setError(null);

        if (nameEdit.getText() == null || nameEdit.getText().toString().length() == 0) {
            nameEdit.setError(getString(R.string.msg_wrong_name));
            return false;
        }

        if (lastNameEdit.getText() == null || lastNameEdit.getText().toString().length() == 0) {
            lastNameEdit.setError(getString(R.string.msg_wrong_last_name));
            return false;
        }

        if (loginEdit.getText() == null || loginEdit.getText().toString().length() == 0) {
            loginEdit.setError(getString(R.string.msg_wrong_login_name));
            return false;
        }

        if (emailEdit.getText() != null && emailEdit.getText().toString().length() > 0) {
            String email = emailEdit.getText().toString();
            Pattern emailPattern = Pattern.compile("^[\\w.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$", Pattern.CASE_INSENSITIVE);
            boolean result = emailPattern.matcher(email).matches();

            if (!result) {
                emailEdit.setError(getString(R.string.invalid_email_address));
                return false;
            }
        }

        // A password counts as entered only when non-blank after trimming, but the untrimmed text
        // must equal the confirmation exactly; on a mismatch the confirmation is cleared. The
        // checkbox is not consulted here.
        if (passwordEdit.getText() != null && passwordEdit.getText().toString().trim().length() > 0) {
            String password = passwordEdit.getText().toString();
            if (confirmPasswordEdit.getText() == null || !password.equals(confirmPasswordEdit.getText().toString())) {
                confirmPasswordEdit.setText("");
                confirmPasswordEdit.setError(getString(R.string.confirm_password));
                return false;
            }
        }

        return true;
    }

    /**
     * Asks for confirmation, then removes the user in a background task; the No button only closes
     * the dialog.
     */
    public void confirmRemoveUser() {
        new AlertDialog.Builder(getActivity())
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(getString(R.string.confirm_delete))
                .setMessage(getString(R.string.want_to_remove_the_user_from_database))
                .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new AsyncTask<Void, Void, Boolean>() {
                            private boolean removeUser(Void... params) {
                                NCheckServiceObject<Integer> json = MainController.getInstance().getDataService()
                                        .removeUser(ControlPanelCache.getCustomerId(), userId);
                                // Success needs an Ok code and a returned value of exactly 0; any
                                // other outcome shows the warning that users with active records
                                // cannot be deleted.
                                return (json != null) && (json.getCode() == ReturnCode.Ok) && (json.getValue() == 0);
                            }

                            protected void onRemoveResult(Boolean result) {
                                if (result) {
                                    // On success the user leaves ControlPanelCache and the
                                    // activity closes with RESULT_OK.
                                    ControlPanelCache.removeActiveUser(userId);
                                    ToastHelper.show(getString(R.string.successfully_removed), getString(R.string.user_removed_from_the_system), Severity
                                            .Information, getActivity());
                                    getActivity().setResult(Activity.RESULT_OK);
                                    getActivity().finish();
                                } else {
                                    ToastHelper.show(getString(R.string.removing_user_failed), getString(R.string
                                            .user_with_active_records_cannot_be_deleted), Severity.Warning, getActivity());
                                }
                            }

                            @Override
                            protected Boolean doInBackground(Void... params) {
                                return removeUser(params);
                            }

                            @Override
                            protected void onPostExecute(Boolean aVoid) {
                                onRemoveResult(aVoid);
                            }
                        }.execute();
                    }
                })
                .setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
    }

    /**
     * Public entry for a new photo; the bitmap shown here is the one saveUser scales and uploads.
     */
    public void setPhoto(Bitmap bitmap) {
        photoBitmap = bitmap;
        photoView.setImageBitmap(photoBitmap);
    }

    /**
     * Decodes an image file at a reduced size, applies the EXIF rotation and passes the result to
     * setPhoto. The format check is a case-sensitive substring test: a name containing .jpg or
     * .png anywhere passes, while one ending in .JPG gets the invalid-format toast.
     */
    public void loadPhotoFromFile(String fileName) {
        int maxHeight = 300;
        int maxWidth = 300;
        int imageHeight, imageWidth;
        String message = null;
        AppLogger.logInfo(logTag, "SelectedFile:" + fileName);
        if (fileName.contains(".jpg") || fileName.contains(".png")) {
            BitmapFactory.Options bmOptions = new BitmapFactory.Options();
            // The first pass reads only the dimensions into bmOptions, allocating no pixels, so
            // calculateInSampleSize can pick the reduction before the real decode.
            bmOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(fileName, bmOptions);

            imageHeight = bmOptions.outHeight;
            imageWidth = bmOptions.outWidth;
            AppLogger.logInfo(logTag, "ImageWidth:" + imageWidth + " ImageHeight:" + imageHeight);

            int inSampleSize = calculateInSampleSize(bmOptions, maxWidth, maxHeight);
            AppLogger.logInfo(logTag, "Sample Size " + inSampleSize);
            bmOptions.inSampleSize = inSampleSize;
            bmOptions.inJustDecodeBounds = false;

            Bitmap bitmap = BitmapFactory.decodeFile(fileName, bmOptions);
            // A file that cannot be decoded returns silently, without a toast.
            if (bitmap == null) {
                return;
            }
            try {
                ExifInterface exif = new ExifInterface(fileName);
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                AppLogger.logInfo(logTag, "Orientation:" + orientation);
                Matrix matrix = new Matrix();
                // Only the three rotation tags change the matrix; normal and mirrored orientations
                // leave it as identity, so the bitmap passes through unrotated.
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        matrix.postRotate(90);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        matrix.postRotate(180);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        matrix.postRotate(270);
                        break;
                }
                Bitmap result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                AppLogger.logInfo(logTag, "ResultImageSize:" + result.getWidth() + " " + result.getHeight());
                setPhoto(result);
                return;
            } catch (IOException exception) {
                exception.printStackTrace();
                message = getString(R.string.file_loading_failed);
            }
        } else {
            message = getString(R.string.invalid_image_format);
        }
        if (message != null) {
            ToastHelper.show(message, "", Severity.Warning, getActivity());
        }
    }

    /**
     * Returns the largest power of two that keeps both halved dimensions above the requested size.
     * For 4000 by 3000 against 300 by 300 the halves are 2000 and 1500; the loop goes 1, 2, 4, 8
     * and stops when 1500 / 8 = 187 is no longer above 300, so the image decodes at 500 by 375. An
     * image already within bounds gets 1.
     */
    private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            int halfHeight = height / 2;
            int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 100) {
            if (resultCode == Activity.RESULT_OK) {
                AppLogger.logInfo(logTag, "Faces captured");
                newFaces.addAll(PendingRecords.records);
                showTemplates(TemplateType.NEW_FACE);
                updateTemplateCounts();
            } else {
                AppLogger.logInfo(logTag, "Faces not captured");
            }
        } else if (requestCode == 101) {
            if (resultCode == Activity.RESULT_OK) {
                AppLogger.logInfo(logTag, "Fingers captured");
                newFingers.addAll(ExportRecords.records);
                showTemplates(TemplateType.NEW_FINGER);
                updateTemplateCounts();
            } else {
                AppLogger.logInfo(logTag, "Fingers not captured");
            }
        } else if (requestCode == 102) {
            if (resultCode == Activity.RESULT_OK) {
                AppLogger.logInfo(logTag, "Irises captured");
                newIrises.addAll(SearchRecords.records);
                showTemplates(TemplateType.NEW_IRIS);
                updateTemplateCounts();
            } else {
                AppLogger.logInfo(logTag, "Irises not captured");
            }
        } else if (requestCode == 103) {
            if (resultCode == Activity.RESULT_OK) {
                AppLogger.logInfo(logTag, "Barcode captured");

                // data is read without a null check, so an OK result must carry an intent with the
                // BarcodeResult extra.
                String barcodeResult = data.getStringExtra("BarcodeResult");
                barcodeEdit.setText(barcodeResult);
            } else {
                AppLogger.logInfo(logTag, "Barcode not captured");
            }
        } else if (requestCode == 104) {
            if (resultCode == Activity.RESULT_OK) {
                AppLogger.logInfo(logTag, "RFID captured");

                // Same rule for RFID: an OK result must carry the RfidResult extra.
                String rfidResult = data.getStringExtra("RfidResult");
                rfidEdit.setText(rfidResult);
            } else {
                AppLogger.logInfo(logTag, "RFID not captured");
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLogger.logInfo(logTag, "On Create");
        if (getArguments().containsKey("UserId")) {
            userId = getArguments().getLong("UserId");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppLogger.logInfo(logTag, "On Create View");
        View rootView = inflater.inflate(R.layout.fragment_detail_user, container, false);

        // Setup Biometrics Tab
        TabHost tabs = (TabHost) rootView.findViewById(R.id.Biometrics);
        // Three tabs, one per modality, each showing an existing child view of the layout.
        tabs.setup();
        TabHost.TabSpec tFaces = tabs.newTabSpec("specFaces");
        tFaces.setContent(R.id.tab_faces);
        tFaces.setIndicator(getString(R.string.faces));
        tabs.addTab(tFaces);
        tabs.getTabWidget().getChildTabViewAt(0);

        tabs.setup();
        TabHost.TabSpec tFingers = tabs.newTabSpec("specFingers");
        tFingers.setContent(R.id.tab_fingers);
        tFingers.setIndicator(getString(R.string.fingers));
        tabs.addTab(tFingers);
        tabs.getTabWidget().getChildTabViewAt(1);

        tabs.setup();
        TabHost.TabSpec tIrises = tabs.newTabSpec("specIrises");
        tIrises.setContent(R.id.tab_irises);
        tIrises.setIndicator(getString(R.string.irises));
        tabs.addTab(tIrises);
        tabs.getTabWidget().getChildTabViewAt(2);

        nameEdit = (EditText) rootView.findViewById(R.id.textName);
        lastNameEdit = (EditText) rootView.findViewById(R.id.textLastName);
        loginEdit = (EditText) rootView.findViewById(R.id.textLogin);
        emailEdit = (EditText) rootView.findViewById(R.id.textEmail);
        empIdEdit = (EditText) rootView.findViewById(R.id.textEmpId);
        photoView = (ImageView) rootView.findViewById(R.id.imagePhoto);
        passwordEdit = (EditText) rootView.findViewById(R.id.textPassword);
        confirmPasswordEdit = (EditText) rootView.findViewById(R.id.textConfirmPassword);
        barcodeEdit = (EditText) rootView.findViewById(R.id.textBarcode);
        passwordCheckBox = (CheckBox) rootView.findViewById(R.id.chk_password);
        rfidEdit = (EditText) rootView.findViewById(R.id.textRFID);
        // The checkbox drives both password fields, so a password can only be typed while it is
        // ticked.
        passwordCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                passwordEdit.setEnabled(isChecked);
                confirmPasswordEdit.setEnabled(isChecked);
            }
        });

        // Login names cannot be edited for an existing user; a new user starts with the password
        // fields disabled until the checkbox is ticked.
        if (isEditMode()) {
            loginEdit.setEnabled(false);
        } else {
            passwordEdit.setEnabled(false);
            confirmPasswordEdit.setEnabled(false);
        }
        statusSwitch = (Switch) rootView.findViewById(R.id.switch_status);
        saveUserButton = (Button) rootView.findViewById(R.id.action_save_user);
        removeUserButton = (Button) rootView.findViewById(R.id.action_remove_user);

        detailsProgress = (ProgressBar) rootView.findViewById(R.id.loading_details);

        faceImagesView = (RecyclerView) rootView.findViewById(R.id.templateFaceImagesRecyclerView);
        fingerImagesView = (RecyclerView) rootView.findViewById(R.id.templateFingerImagesRecyclerView);
        irisImagesView = (RecyclerView) rootView.findViewById(R.id.templateIrisImagesRecyclerView);

        // Each adapter starts empty; its list instance is shared with every ImageViewHolder it
        // creates, so removals in a holder change the adapter's items directly.
        faceAdapter = new TemplateAdapter(new ArrayList<TemplateImage>());
        fingerAdapter = new TemplateAdapter(new ArrayList<TemplateImage>());
        irisAdapter = new TemplateAdapter(new ArrayList<TemplateImage>());

        // Horizontal strips of template thumbnails, one per modality.
        faceImagesView.setLayoutManager(new LinearLayoutManager(getActivity().getApplicationContext(), LinearLayoutManager.HORIZONTAL, false));
        fingerImagesView.setLayoutManager(new LinearLayoutManager(getActivity().getApplicationContext(), LinearLayoutManager.HORIZONTAL, false));
        irisImagesView.setLayoutManager(new LinearLayoutManager(getActivity().getApplicationContext(), LinearLayoutManager.HORIZONTAL, false));

        faceImagesView.setAdapter(faceAdapter);
        fingerImagesView.setAdapter(fingerAdapter);
        irisImagesView.setAdapter(irisAdapter);

        faceProgress = (ProgressBar) rootView.findViewById(R.id.progress_face_templates);
        fingerProgress = (ProgressBar) rootView.findViewById(R.id.progress_finger_templates);
        irisProgress = (ProgressBar) rootView.findViewById(R.id.progress_iris_templates);
        faceCountView = (TextView) rootView.findViewById(R.id.face_template_count);
        fingerCountView = (TextView) rootView.findViewById(R.id.finger_template_count);
        irisCountView = (TextView) rootView.findViewById(R.id.iris_template_count);

        templatePanel = rootView.findViewById(R.id.template_view);
        expandButton = (ImageButton) rootView.findViewById(R.id.button_expand_collapse);

        captureFaceButton = (Button) rootView.findViewById(R.id.button_capture_face);
        captureFingerButton = (Button) rootView.findViewById(R.id.button_capture_finger);
        captureIrisButton = (Button) rootView.findViewById(R.id.button_capture_iris);

        captureBarcodeButton = (Button) rootView.findViewById(R.id.button_capture_barcode);
        captureRfidButton = (Button) rootView.findViewById(R.id.button_capture_rfid);

        historyFaceButton = (Button) rootView.findViewById(R.id.button_history_face);
        historyFingerButton = (Button) rootView.findViewById(R.id.button_history_finger);
        historyIrisButton = (Button) rootView.findViewById(R.id.button_history_iris);

        // Toggles the template panel; the first expansion starts LoadTemplatesTask, and setting
        // templatesLoading at once keeps a later tap from starting another load while one runs.
        expandButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (templatePanel.getVisibility() == View.VISIBLE) {
                    templatePanel.setVisibility(View.GONE);
                    expandButton.setImageResource(R.drawable.ic_expand_more_black_36dp);
                } else {
                    templatePanel.setVisibility(View.VISIBLE);
                    if (!templatesLoaded && !templatesLoading) {
                        templatesLoading = true;
                        new LoadTemplatesTask().execute();
                    }
                    expandButton.setImageResource(R.drawable.ic_expand_less_black_36dp);
                }
            }
        });

        captureFaceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each capture button clears its static result list before launching, so
                // onActivityResult appends only what the new capture session produced.
                PendingRecords.records.clear();
                Intent intent = new Intent(getActivity(), FaceCaptureActivity.class);
                startActivityForResult(intent, 100);
            }
        });

        captureFingerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ExportRecords.records.clear();
                Intent intent = new Intent(getActivity(), FingerCaptureActivity.class);
                startActivityForResult(intent, 101);
            }
        });

        captureIrisButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                SearchRecords.records.clear();
                Intent intent = new Intent(getActivity(), IrisCaptureActivity.class);
                startActivityForResult(intent, 102);
            }
        });

        historyFaceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens TemplateHistoryDialog with the count of existing face templates, the user
                // id and the modality name under the IdentificationType class's simple name as
                // key. Picked entries are appended to historyFaces and shown; the dialog is
                // dismissed whether or not anything was picked.
                final TemplateHistoryDialog historyDialog = new TemplateHistoryDialog();
                Bundle bundle = new Bundle();
                bundle.putInt("current_templates", existingFaces.size());
                bundle.putLong("userid", userId);
                bundle.putString(IdentificationType.class.getSimpleName(), IdentificationType.Face.name());
                historyDialog.setArguments(bundle);
                historyDialog.setListener(new TemplateHistoryDialog.TemplateSelectionListener() {
                    @Override
                    public void onTemplatesSelected(List<ErrorModality> templateList) {
                        if (templateList != null) {
                            historyFaces.addAll(templateList);
                            showTemplates(TemplateType.HISTORY_FACE);
                            updateTemplateCounts();
                        }
                        historyDialog.dismiss();
                    }
                });
                historyDialog.show(getFragmentManager(), "fragment_face_history");
            }
        });

        historyFingerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same flow for fingerprints, with the count of existing finger templates and the
                // Fp type.
                final TemplateHistoryDialog historyDialog = new TemplateHistoryDialog();
                Bundle bundle = new Bundle();
                bundle.putInt("current_templates", existingFingers.size());
                bundle.putLong("userid", userId);
                bundle.putString(IdentificationType.class.getSimpleName(), IdentificationType.Fp.name());
                historyDialog.setArguments(bundle);
                historyDialog.setListener(new TemplateHistoryDialog.TemplateSelectionListener() {
                    @Override
                    public void onTemplatesSelected(List<ErrorModality> templateList) {
                        if (templateList != null) {
                            historyFingers.addAll(templateList);
                            showTemplates(TemplateType.HISTORY_FINGER);
                            updateTemplateCounts();
                        }
                        historyDialog.dismiss();
                    }
                });
                historyDialog.show(getFragmentManager(), "fragment_finger_history");
            }
        });

        historyIrisButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same flow for irises, with the count of existing iris templates and the Iris
                // type.
                final TemplateHistoryDialog historyDialog = new TemplateHistoryDialog();
                Bundle bundle = new Bundle();
                bundle.putInt("current_templates", existingIrises.size());
                bundle.putLong("userid", userId);
                bundle.putString(IdentificationType.class.getSimpleName(), IdentificationType.Iris.name());
                historyDialog.setArguments(bundle);
                historyDialog.setListener(new TemplateHistoryDialog.TemplateSelectionListener() {
                    @Override
                    public void onTemplatesSelected(List<ErrorModality> templateList) {
                        if (templateList != null) {
                            historyIrises.addAll(templateList);
                            showTemplates(TemplateType.HISTORY_IRIS);
                            updateTemplateCounts();
                        }
                        historyDialog.dismiss();
                    }
                });
                historyDialog.show(getFragmentManager(), "fragment_iris_history");
            }
        });

        captureBarcodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Barcode capture needs SessionState.isEnabled(); otherwise a toast says barcode
                // is unavailable. RFID capture below has no such gate.
                if (SessionState.isEnabled()) {
                    Intent intent = new Intent(getActivity(), BarcodeCaptureActivity.class);
                    startActivityForResult(intent, 103);
                } else {

                    Toast.makeText(getActivity(), R.string.barcode_not_available, Toast.LENGTH_LONG).show();
                }
            }
        });

        captureRfidButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), RFIDCaptureActivity.class);
                startActivityForResult(intent, 104);
            }
        });

        // A new user has nothing to remove, so the button is hidden.
        if (userId < 0) {
            removeUserButton.setVisibility(View.GONE);
        }
        saveUserButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveUser();
            }
        });

        removeUserButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmRemoveUser();
            }
        });

        // When the first name loses focus and no login has been typed, the login is proposed as
        // the lowercased first name, so Alex becomes alex; a non-empty login is left as it is.
        nameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                String loginName = loginEdit.getText().toString();
                if (!hasFocus && (loginName == null || loginName.length() == 0)) {
                    String name = nameEdit.getText().toString();
                    loginEdit.setText(name.toLowerCase());
                }
            }
        });

        photoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Two sources: camera capture through MediaStore.ACTION_IMAGE_CAPTURE with request
                // code 0, or FileExplorerActivity with code 4. Both are started on the activity,
                // so their results reach the activity's onActivityResult, not this fragment's.
                CharSequence optionMenu[] = new CharSequence[]{getString(R.string.msg_photo), "From File"};
                imageSourceDialog = new AlertDialog.Builder(v.getContext())
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(getString(R.string.msg_choose_image_source))
                        .setSingleChoiceItems(optionMenu, -1, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int option) {
                                Intent intent;
                                int reqMode;
                                switch (option) {
                                    case 0:
                                        intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                        reqMode = 0;
                                        break;
                                    case 1:
                                        intent = new Intent(getActivity(), FileExplorerActivity.class);
                                        reqMode = 4;
                                        break;
                                    default:
                                        throw new AssertionError("Invalid Option");
                                }
                                getActivity().startActivityForResult(intent, reqMode);
                                imageSourceDialog.dismiss();
                            }
                        })
                        .show();
            }
        });

        // Form data is fetched only in edit mode.
        if (userId >= 0) {
            new LoadUserTask().execute();
        }

        return rootView;
    }

    /**
     * Each counter is the sum of history, new and existing entries of its modality; 1 picked, 2
     * captured and 3 stored faces show 6.
     */
    private void updateTemplateCounts() {
        faceCountView.setText(String.valueOf(historyFaces.size() + newFaces.size() + existingFaces.size()));
        fingerCountView.setText(String.valueOf(historyFingers.size() + newFingers.size() + existingFingers.size()));
        irisCountView.setText(String.valueOf(historyIrises.size() + newIrises.size() + existingIrises.size()));
    }

    /**
     * Validates on the UI thread and, when the form passes, builds a fresh User from it and hands
     * it to SaveUserTask; a failed validation shows a warning toast next to the field error.
     */
    private void saveUser() {
        Date dt = new Date(System.currentTimeMillis());
        if (!validateInput()) {
            String title = isEditMode() ? getString(R.string.user_update_failed) : getString(R.string.adding_user_failed);
            String msg = isEditMode() ? getString(R.string.error_on_updating_user) : getString(R.string.msg_error_on_adding_user);
            ToastHelper.show(title, msg, Severity.Warning, getActivity());
        } else {
            User user = new User();
            user.setCustomerId(ControlPanelCache.getCustomerId());
            user.setEmailAddress(emailEdit.getText().toString());
            user.setFirstName(nameEdit.getText().toString());
            user.setLastName(lastNameEdit.getText().toString());
            user.setLoginName(loginEdit.getText().toString());
            // New users get id -1; edits keep the loaded user's id. The status set here is
            // replaced further down by the switch.
            if (!isEditMode()) {
                user.setUserId(-1);
                user.setStatus(UserStatus.Active);
            } else {
                user.setUserId(this.user.getUserId());
                user.setStatus(this.user.getStatus());
            }
            byte[] bytesValue;
            // A newly chosen photo is scaled to 300 pixels wide keeping its aspect ratio and
            // stored as JPEG at quality 50; 500 by 375 becomes 300 by 225. photoBitmap is replaced
            // by the scaled copy. Without a new photo an edit reuses the stored photo bytes.
            if (photoBitmap != null) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                int originalWidth = 300;
                photoBitmap = Bitmap.createScaledBitmap(photoBitmap, originalWidth, photoBitmap.getHeight() * originalWidth / photoBitmap.getWidth(), true);
                photoBitmap.compress(Bitmap.CompressFormat.JPEG, 50, stream);
                bytesValue = stream.toByteArray();
                if (bytesValue != null) {
                    user.setPhoto(bytesValue);
                }
            } else if (isEditMode()) {
                if (this.user.getPhoto() != null) {
                    bytesValue = this.user.getPhoto();
                    user.setPhoto(bytesValue);
                }
            }

            // Both branches set the modified date; a new user also gets the same timestamp as its
            // creation date.
            if (isEditMode()) {
                user.setModifiedDate(dt);
            } else {
                user.setModifiedDate(dt);
                user.setCreatedDate(dt);
            }
            // The employee id travels in StringField1, the same field onUserLoaded reads it from.
            user.setStringField1(empIdEdit.getText().toString());
            user.setStatus(statusSwitch.isChecked() ? UserStatus.Active : UserStatus.Blocked);
            // isDisablePassword is the inverse of the checkbox.
            user.setDisablePassword(!passwordCheckBox.isChecked());
            new SaveUserTask().execute(user);
        }
    }

    /**
     * Holds the image data of a face/finger/iris template displayed in a tab.
     */
    private class TemplateImage {

        /**
         * imageIndex is the position in the source list named by templateType and is what the
         * delete handler removes by; refreshImageIndices keeps it current. index is the adapter
         * position at the time the image was added.
         */
        int imageIndex;
        private byte[] imageData;
        int index;
        TemplateType templateType;

        TemplateImage(int index, int imageIndex, byte[] imageData, TemplateType type) {
            this.index = index;
            this.imageIndex = imageIndex;
            this.imageData = imageData;
            this.templateType = type;
        }
    }

    /**
     * Holds the template image and its delete button.
     */
    private class ImageViewHolder extends RecyclerView.ViewHolder {

        ImageView imageView;
        TemplateAdapter adapter;
        ImageButton deleteButton;
        List<TemplateImage> items;

        /**
         * Keeps the adapter and its shared items list so the delete button can remove entries
         * without a lookup.
         */
        public ImageViewHolder(View view, final TemplateAdapter adapter, final List<TemplateImage> items) {
            super(view);
            this.adapter = adapter;
            this.items = items;
            imageView = (ImageView) view.findViewById(R.id.image);
            deleteButton = (ImageButton) view.findViewById(R.id.delete_image);
            deleteButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    TemplateType type;
                    TemplateImage img;
                    // getAdapterPosition gives the item's current place even after earlier
                    // removals; NO_POSITION, while a layout is pending, makes the tap do nothing.
                    int position = getAdapterPosition();
                    Log.d(logTag, "Selected Position: " + position);
                    if (position != RecyclerView.NO_POSITION) {
                        img = items.get(position);
                        type = img.templateType;
                        int index = img.index;
                        int adapterIndex = img.imageIndex;
                        Log.d(logTag, "Selected items-> Image index: " + adapterIndex + " Index: " + index + " Template type: "
                                + type);
                        // Removes the entry from its source list by imageIndex and from the
                        // adapter by position. Deleting an existing record also queues its server
                        // id in removedRecordIds for detaching on save; new and history entries
                        // are simply dropped since they were never stored.
                        switch (type) {
                            case NEW_FACE:
                                newFaces.remove(adapterIndex);
                                items.remove(position);
                                adapter.notifyItemRemoved(position);
                                break;
                            case EXISTING_FACE:
                                removedRecordIds.add(existingFaces.remove(adapterIndex).getId());
                                items.remove(position);
                                adapter.notifyItemRemoved(position);
                                break;
                            case HISTORY_FACE:
                                historyFaces.remove(adapterIndex);
                                items.remove(position);
                                adapter.notifyItemRemoved(position);
                                break;
                            case NEW_FINGER:
                                newFingers.remove(adapterIndex);
                                items.remove(position);
                                adapter.notifyItemRemoved(position);
                                break;
                            case EXISTING_FINGER:
                                removedRecordIds.add(existingFingers.remove(adapterIndex).getId());
                                items.remove(position);
                                adapter.notifyItemRemoved(position);
                                break;
                            case HISTORY_FINGER:
                                historyFingers.remove(adapterIndex);
                                items.remove(position);
                                adapter.notifyItemRemoved(position);
                                break;
                            case NEW_IRIS:
                                newIrises.remove(adapterIndex);
                                items.remove(position);
                                adapter.notifyItemRemoved(position);
                                break;
                            case EXISTING_IRIS:
                                removedRecordIds.add(existingIrises.remove(adapterIndex).getId());
                                items.remove(position);
                                adapter.notifyItemRemoved(position);
                                break;
                            case HISTORY_IRIS:
                                historyIrises.remove(adapterIndex);
                                items.remove(position);
                                adapter.notifyItemRemoved(position);
                                break;
                        }
                        // A removal shifts later positions in the source list down by one, so
                        // every item's imageIndex is recomputed before the next tap.
                        adapter.refreshImageIndices();
                    }
                }
            });
        }
    }

    /**
     * Adapter showing the template images of one modality.
     */
    private class TemplateAdapter extends RecyclerView.Adapter {
        /**
         * These hold the values of the last addImage call and appear only in log messages.
         */
        TemplateType templateType;
        List<TemplateImage> items;
        int imageIndex;
        int index;

        TemplateAdapter(List<TemplateImage> images) {
            this.items = images;
        }

        /**
         * Inflates one thumbnail with its delete button; reached through onCreateViewHolder.
         */
        public ImageViewHolder createHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_image_with_delete, parent, false);
            Log.d(logTag, " onCreateViewHolder-> Image index: " + imageIndex + " Index: " + index);
            return new ImageViewHolder(view, this, items);
        }

        // Re-links each displayed image to its position in the backing template list
        public void refreshImageIndices() {
            // Matches each item to its source list by comparing image bytes with Arrays.equals and
            // takes the first equal entry's position. If newFaces holds A, B and C and B is
            // deleted, C's imageIndex stays 2 until this loop finds its bytes at 1. Entries with
            // identical bytes, or both null, map to the first match; the index field is left
            // unchanged.
            TemplateType type;
            logImages(false);
            for (int i = 0; i < items.size(); i++) {
                type = items.get(i).templateType;
                switch (type) {
                    case NEW_FACE:
                        for (int idx = 0; idx < newFaces.size(); idx++) {
                            if (Arrays.equals(items.get(i).imageData, newFaces.get(idx).getImage())) {
                                items.get(i).imageIndex = idx;
                                break;
                            }
                        }
                        break;
                    case EXISTING_FACE:
                        for (int idx = 0; idx < existingFaces.size(); idx++) {
                            if (Arrays.equals(items.get(i).imageData, existingFaces.get(idx).getImage())) {
                                items.get(i).imageIndex = idx;
                                break;
                            }
                        }
                        break;
                    case HISTORY_FACE:
                        for (int idx = 0; idx < historyFaces.size(); idx++) {
                            if (Arrays.equals(items.get(i).imageData, historyFaces.get(idx).getImageData())) {
                                items.get(i).imageIndex = idx;
                                break;
                            }
                        }
                        break;
                    case NEW_FINGER:
                        for (int idx = 0; idx < newFingers.size(); idx++) {
                            if (Arrays.equals(items.get(i).imageData, newFingers.get(idx).getImage())) {
                                items.get(i).imageIndex = idx;
                                break;
                            }
                        }
                        break;
                    case EXISTING_FINGER:
                        for (int idx = 0; idx < existingFingers.size(); idx++) {
                            if (Arrays.equals(items.get(i).imageData, existingFingers.get(idx).getImage())) {
                                items.get(i).imageIndex = idx;
                                break;
                            }
                        }
                        break;
                    case HISTORY_FINGER:
                        for (int idx = 0; idx < historyFingers.size(); idx++) {
                            if (Arrays.equals(items.get(i).imageData, historyFingers.get(idx).getImageData())) {
                                items.get(i).imageIndex = idx;
                                break;
                            }
                        }
                        break;
                    case NEW_IRIS:
                        for (int idx = 0; idx < newIrises.size(); idx++) {
                            if (Arrays.equals(items.get(i).imageData, newIrises.get(idx).getImage())) {
                                items.get(i).imageIndex = idx;
                                break;
                            }
                        }
                        break;
                    case EXISTING_IRIS:
                        for (int idx = 0; idx < existingIrises.size(); idx++) {
                            if (Arrays.equals(items.get(i).imageData, existingIrises.get(idx).getImage())) {
                                items.get(i).imageIndex = idx;
                                break;
                            }
                        }
                        break;
                    case HISTORY_IRIS:
                        for (int idx = 0; idx < historyIrises.size(); idx++) {
                            if (Arrays.equals(items.get(i).imageData, historyIrises.get(idx).getImageData())) {
                                items.get(i).imageIndex = idx;
                                break;
                            }
                        }
                        break;
                }
            }
            logImages(true);
        }

        /**
         * Appends one TemplateImage and notifies an insertion at index, which equals the new
         * item's list position because showTemplates clears items and counts from 0. currentSize
         * is read before the add and only logged.
         */
        public void addImage(int index, int imageIndex, TemplateType templateType, byte[] imageData) {
            int currentSize = getItemCount();
            this.templateType = templateType;
            this.imageIndex = imageIndex;
            this.index = index;
            items.add(new TemplateImage(index, imageIndex, imageData, templateType));
            notifyItemInserted(index);
            Log.d(logTag, " updateImages-> Image index: " + imageIndex + " Index: " + index + " Template type: "
                    + templateType + " Current size: " + currentSize);
        }

        /**
         * Decodes the thumbnail at reduced size: a bounds-only pass reads the dimensions, then
         * inSampleSize doubles until it reaches min(width / 200, height / 150). For 800 by 600 the
         * ratio is 4 and the image decodes at 200 by 150; for 1000 by 600 it is min(5, 4) = 4,
         * giving 250 by 150.
         */
        public void bindImage(ImageViewHolder holder, int position) {
            Log.d(logTag, " onBindViewHolder-> Image index: " + imageIndex + " Index: " + index);
            byte[] bytes = items.get(position).imageData;

            if (bytes != null) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                // With inJustDecodeBounds set, this call only fills options.outWidth and
                // outHeight; the bitmap it returns is replaced by the second decode.
                Bitmap bm = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);

                int imgHeight = options.outHeight;
                int imgWidth = options.outWidth;
                int imgSize = 1;
                float temp = Math.min((float) imgWidth / 200, (float) imgHeight / 150);
                while (imgSize < temp) {
                    imgSize = imgSize * 2;
                }
                options.inSampleSize = imgSize;
                options.inJustDecodeBounds = false;
                bm = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                if (bm != null) {
                    holder.imageView.setImageBitmap(bm);
                    holder.imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                } else {
                    // Bytes that do not decode, like missing bytes below, show the noimage
                    // drawable stretched to the view.
                    holder.imageView.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.noimage));
                    holder.imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                }
            } else {
                holder.imageView.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.noimage));
                holder.imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            }
        }

        /**
         * Logs each item's imageIndex and type, marked OLD before refreshImageIndices recomputes
         * them and NEW after.
         */
        public void logImages(boolean isNew) {
            int currentImgIndex;
            TemplateType type;
            String prefix = "NEW";
            if (!isNew) {
                prefix = "OLD";
            }
            for (int i = 0; i < items.size(); i++) {
                currentImgIndex = items.get(i).imageIndex;
                type = items.get(i).templateType;
                Log.d(logTag, prefix + " logImageIndex-> Image index: " + currentImgIndex + " Template type: " + type);
            }
        }

        @Override
        public int getItemCount() {
            Log.d(logTag, " getItemCount-> Records size: " + items.size());
            return items.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            bindImage((ImageViewHolder) viewHolder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }
    }
}
