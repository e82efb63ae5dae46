/*
 * Lets an administrator change the station's admin password or switch to an empty one, and change
 * the power-user setting, each through the data service reached from MainController. When the view
 * is ready, a background task reads both current settings and sets the two check boxes. The boxes'
 * state decides which password sections are shown and which fields are validated. Each save button
 * validates on the UI thread, then runs its own AsyncTask that calls the service off the UI thread
 * and reports the outcome with a toast. Every service call uses the station id and current user
 * held in ControlPanelCache.
 */
package com.pelnenor.ncheck.ui.activity.controlpanel.master_detail.settings;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.pelnenor.ncheck.R;
import com.pelnenor.ncheck.control.MainController;
import com.pelnenor.ncheck.dataService.DataAdapter;
import com.pelnenor.ncheck.dataService.bo.IdentificationRecord;
import com.pelnenor.ncheck.dataService.bo.IdentificationTypeValuePair;
import com.pelnenor.ncheck.dataService.bo.User;
import com.pelnenor.ncheck.dataService.bo.common.IdentificationType;
import com.pelnenor.ncheck.dataService.bo.common.UserGroupRole;
import com.pelnenor.ncheck.dataService.bo.util.NCheckServiceObject;
import com.pelnenor.ncheck.dataService.bo.util.ReturnCode;
import com.pelnenor.ncheck.dataService.bo.util.UserGroupRoleBasedLoginEventData;
import com.pelnenor.ncheck.dataService.bo.util.UserGroupRoleBasedLoginStatusCode;
import com.pelnenor.ncheck.logging.AppLogger;
import com.pelnenor.ncheck.logging.Md5Utils;
import com.pelnenor.ncheck.ui.activity.alert.Severity;
import com.pelnenor.ncheck.ui.activity.alert.ToastHelper;
import com.pelnenor.ncheck.ui.activity.controlpanel.common.ControlPanelCache;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AdminSettingsFragment extends Fragment {
	private static final String TAG = "a";

	/**
	 * Both password sections are hidden together while the empty-password box is checked and shown
	 * together otherwise.
	 */
	private View passwordLayout;
	private View passwordLayout2;
	/**
	 * Hidden when the power-user box is checked and shown when it is unchecked, but only while the
	 * empty-password box is unchecked; otherwise its visibility is left as it was.
	 */
	private View powerUserLayout;
	/**
	 * Visible from the start of the settings load until its results are applied.
	 */
	private ProgressBar progressBar;

	private CheckBox useEmptyPasswordCheckBox;
	private CheckBox enablePowerUserCheckBox;

	private EditText newPasswordEdit, confirmPasswordEdit, currentPasswordEdit;
	private EditText newPowerUserPasswordEdit, confirmPowerUserPasswordEdit;

	/**
	 * Called by both check-box listeners and once more after loaded settings are applied. For
	 * example, empty-password unchecked and power-user checked gives both password sections
	 * visible and the power-user section hidden.
	 */
	private void updateLayoutVisibility() {
		if (useEmptyPasswordCheckBox.isChecked()) {
			passwordLayout.setVisibility(View.GONE);
			passwordLayout2.setVisibility(View.GONE);
		} else {
			passwordLayout.setVisibility(View.VISIBLE);
			passwordLayout2.setVisibility(View.VISIBLE);
			if (enablePowerUserCheckBox.isChecked()) {
				powerUserLayout.setVisibility(View.GONE);
			} else {
				powerUserLayout.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Checks the new and confirmed admin passwords only when the empty-password box is unchecked;
	 * the current password is checked by the service login in the save task instead. At most one
	 * error is set per call: an empty new password is reported before a mismatch, so "" with "x"
	 * flags only the new-password field.
	 */
	private boolean validateAdminPassword() {
		boolean valid = true;

		if (!useEmptyPasswordCheckBox.isChecked()) {
			if (newPasswordEdit.getText().toString().length() == 0) {
				newPasswordEdit.setError(getString(R.string.msg_new_password_cannot_be_empty));
				valid = false;
			} else if (!newPasswordEdit.getText().toString().equals(confirmPasswordEdit.getText().toString())) {
				confirmPasswordEdit.setError(getString(R.string.msg_password_does_not_match));
				valid = false;
			}
		}

		return valid;
	}

	/**
	 * Applies the same rules to the power-user fields, only when the power-user box is unchecked,
	 * which is also the only case in which the save task sends a password.
	 */
	private boolean validatePowerUserPassword() {
		boolean valid = true;

		if (!enablePowerUserCheckBox.isChecked()) {
			if (newPowerUserPasswordEdit.getText().toString().length() == 0) {
				newPowerUserPasswordEdit.setError(getString(R.string.msg_new_password_cannot_be_empty));
				valid = false;
			} else if (!newPowerUserPasswordEdit.getText().toString().equals(confirmPowerUserPasswordEdit.getText().toString())) {
				confirmPowerUserPasswordEdit.setError(getString(R.string.msg_password_does_not_match));
				valid = false;
			}
		}

		return valid;
	}

	/**
	 * The click handlers read EditText and CheckBox fields assigned further down this method,
	 * which works because they can only run after the inflated view has been returned.
	 */
	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_admin_user_settings, container, false);

		progressBar = (ProgressBar) v.findViewById(R.id.progress_loading);

		Button buttonSaveAdmin = (Button) v.findViewById(R.id.buttonSaveAdmin);
		Button buttonSavePoweruser = (Button) v.findViewById(R.id.buttonSavePoweruser);

		buttonSaveAdmin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (validateAdminPassword()) {
					// Holds state across threads: the texts are read in onPreExecute on the UI
					// thread, and success separates a rejected current password from any other
					// failure.
					new AsyncTask<Void, Void, Boolean>() {
						private String currentPassword;
						private String newPassword;
						// Stays true unless the login check fails, so a false result with success
						// still true means an update call failed.
						private boolean success = true;

						@Override
						protected void onPreExecute() {
							super.onPreExecute();
							currentPassword = currentPasswordEdit.getText().toString();
							newPassword = newPasswordEdit.getText().toString();
						}

						protected Boolean doInBackground(Void... arg0) {
							String currentStationId = String.valueOf(ControlPanelCache.getStationId());

							// Store the admin password
							if (useEmptyPasswordCheckBox.isChecked()) {
								// In this case we don't log in with the current password, we will just set the new one.
								IdentificationRecord passwordRecord = new IdentificationRecord();
								passwordRecord.setIdType(IdentificationType.Password);
								// Stores the raw MD5 bytes of the empty string with true as the
								// second argument; no login with the current password is made in
								// this branch.
								passwordRecord.setIdentificationValue(Md5Utils.md5Bytes(""));
								passwordRecord.setUserId(ControlPanelCache.getCurrentUser().getUserId());

								NCheckServiceObject<String> res = MainController
										.getInstance().getDataService().updateAdminPassword(currentStationId, true, passwordRecord);
								if (res != null && res.getCode() == ReturnCode.Ok) {
									// Reached only when the update returned Ok, keeping the
									// DataAdapter credentials in line with the now empty password.
									DataAdapter.setCredentials("admin", "");
									return true;
								}
							} else {
								// We first validate if the current password which the user typed in is correct
								User admin = new User();
								admin.setLoginName("admin");
								IdentificationTypeValuePair identifications = new IdentificationTypeValuePair();
								identifications.setIdType(IdentificationType.Password);
								// The login sends the MD5 of the typed current password as Base64
								// text, while the update below stores raw MD5 bytes.
								identifications.setIdentificationValue(Base64.encodeToString(Md5Utils.md5Bytes(currentPassword), Base64.DEFAULT));
								List<IdentificationTypeValuePair> ids = new ArrayList<>();
								ids.add(identifications);

								final NCheckServiceObject<UserGroupRoleBasedLoginEventData> validationResult = MainController
										.getInstance()
										.getDataService().userGroupRoleBasedLogin(currentStationId, MainController.getInstance().getAndroidId(),
												ControlPanelCache.getDefaultRole(), new Date(System.currentTimeMillis()), admin, ids);
								// The password counts as correct only if all hold: non-null
								// response, Ok code, non-null value, AuthenticationSuccess status
								// and the CustomerAdmin role; a successful login under another
								// role still takes the incorrect-password branch.
								if (validationResult != null && (validationResult.getCode() == ReturnCode.Ok)
										&& (validationResult.getValue() != null)
										&& (validationResult.getValue().getStatus() == UserGroupRoleBasedLoginStatusCode.AuthenticationSuccess)
										&& (validationResult.getValue().getRole() == UserGroupRole.CustomerAdmin)) {
									// The password validation was succeeded, which means the password was correct
									IdentificationRecord passwordRecord = new IdentificationRecord();
									passwordRecord.setIdType(IdentificationType.Password);
									passwordRecord.setIdentificationValue(Md5Utils.md5Bytes(newPassword));
									passwordRecord.setUserId(ControlPanelCache.getCurrentUser().getUserId());

									// Sent only after the login check passes, with false as the
									// second argument, unlike the empty-password branch.
									NCheckServiceObject<String> res = MainController
											.getInstance().getDataService().updateAdminPassword(currentStationId, false, passwordRecord);
									if (res != null && res.getCode() == ReturnCode.Ok) {
										// DataAdapter receives the plain new password, not its
										// hash.
										DataAdapter.setCredentials("admin", newPassword);
										return true;
									}
								} else {
									// Makes onPostExecute show the incorrect-password message
									// instead of the generic failure.
									success = false;
								}
							}
							// Reached when an update call returns null or a non-Ok code.
							return false;
						}

						@Override
						protected void onPostExecute(Boolean result) {
							// True shows success and clears the three admin fields; false with
							// success cleared shows the incorrect-password toast; any other false
							// is logged and shows the generic failure toast. On failure the typed
							// fields are kept.
							if (result) {
								AppLogger.logInfo(TAG, "Admin user enable settings successfully updated");
								// The toast needs the screen; one left before the save ended has none.
								if (getActivity() != null) {
									ToastHelper.show(getString(R.string.msg_successfully_updated), "", Severity.Information, getActivity());
								}
								// Clear the password fields
								currentPasswordEdit.setText("");
								newPasswordEdit.setText("");
								confirmPasswordEdit.setText("");
							} else {
								if (!success) {
									if (getActivity() != null) {
										ToastHelper.show(getString(R.string.msg_current_password_incorrect), "", Severity.Error, getActivity());
									}
								} else {
									AppLogger.logInfo(TAG, "Admin user enable settings update failed");
									if (getActivity() != null) {
										ToastHelper.show(getString(R.string.msg_settings_update_failed), "", Severity.Error, getActivity());
									}
								}
							}
							super.onPostExecute(result);
						}
					}.execute();
				}
			}
		});

		buttonSavePoweruser.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (validatePowerUserPassword()) {
					// The new power-user password is read on the UI thread before the background
					// work starts.
					new AsyncTask<Void, Void, Boolean>() {
						private String newPassword;

						@Override
						protected void onPreExecute() {
							super.onPreExecute();
							newPassword = newPowerUserPasswordEdit.getText().toString();
						}

						protected Boolean doInBackground(Void... arg0) {
							String currentStationId = String.valueOf(ControlPanelCache.getStationId());
							// With the box unchecked, the password record is attached first and
							// the setting is set to true only if that succeeds; with it checked,
							// the setting is set to false and no password is sent. A null or
							// non-Ok result at any step returns false.
							if (!enablePowerUserCheckBox.isChecked()) {
								IdentificationRecord idrec = new IdentificationRecord();
								// The record holds raw MD5 bytes of the new password and is
								// attached under the current user's id as a string.
								idrec.setIdType(IdentificationType.WebUiAdminPassword);
								idrec.setIdentificationValue(Md5Utils.md5Bytes(newPassword));
								idrec.setUserId(ControlPanelCache.getCurrentUser().getUserId());
								List<IdentificationRecord> records = new ArrayList<>();
								records.add(idrec);

								NCheckServiceObject<Object> res = MainController
										.getInstance().getDataService().attachIdentificationRecords(
												String.valueOf(ControlPanelCache.getCurrentUser().getUserId()), records);
								if (res != null && res.getCode() == ReturnCode.Ok) {
									res = MainController
											.getInstance()
											.getDataService().setPowerUserSetting(currentStationId, true);
									if (res != null && res.getCode() == ReturnCode.Ok) {
										return true;
									}
								}
							} else {
								NCheckServiceObject<Object> res = MainController
										.getInstance()
										.getDataService().setPowerUserSetting(currentStationId, false);
								if (res != null && res.getCode() == ReturnCode.Ok) {
									return true;
								}
							}
							return false;
						}

						@Override
						protected void onPostExecute(Boolean result) {
							// Fields are cleared only on success, so a failed save keeps what was
							// typed for another try.
							if (result) {
								AppLogger.logInfo(TAG, "Power user enable settings successfully updated");
								// The toast needs the screen; one left before the save ended has none.
								if (getActivity() != null) {
									ToastHelper.show(getString(R.string.msg_successfully_updated), "", Severity.Information, getActivity());
								}
								// Clear the password fields
								newPowerUserPasswordEdit.setText("");
								confirmPowerUserPasswordEdit.setText("");
							} else {
								AppLogger.logInfo(TAG, "Power user enable settings update failed");
								if (getActivity() != null) {
									ToastHelper.show(getString(R.string.msg_settings_update_failed), "", Severity.Error, getActivity());
								}
							}
							super.onPostExecute(result);
						}
					}.execute();
				}
			}
		});

		newPasswordEdit = (EditText) v.findViewById(R.id.txtNewPassword);
		confirmPasswordEdit = (EditText) v.findViewById(R.id.txtConfirmPassword);
		newPowerUserPasswordEdit = (EditText) v.findViewById(R.id.txtNewPoweruserPassword);
		confirmPowerUserPasswordEdit = (EditText) v.findViewById(R.id.txtConfirmPoweruserPassword);
		currentPasswordEdit = (EditText) v.findViewById(R.id.txtCurrentPassword);

		passwordLayout = v.findViewById(R.id.password_layout);
		powerUserLayout = v.findViewById(R.id.power_user_layout);
		passwordLayout2 = v.findViewById(R.id.password_layout2);

		useEmptyPasswordCheckBox = (CheckBox) v.findViewById(R.id.check_use_emptypassword);

		// Each toggle only recomputes section visibility; validation and the save tasks read the
		// box state directly when they run.
		useEmptyPasswordCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				updateLayoutVisibility();
			}
		});

		enablePowerUserCheckBox = (CheckBox) v.findViewById(R.id.enable_power_user_checkbox);

		enablePowerUserCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				updateLayoutVisibility();
			}
		});

		return v;
	}

	/**
	 * Loads stored settings after the view exists, since onPostExecute sets the check boxes and
	 * sections found in onCreateView.
	 */
	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		new AsyncTask<Void, Void, Void>() {
			// True only when the service reports Ok with a true value; a null or non-Ok response
			// leaves it false.
			private boolean adminEnabled;
			// Mirrors the stored power-user setting; the box is set from its inverse, so a stored
			// true leaves the box unchecked, matching what the save task writes when the box is
			// unchecked.
			private boolean powerUserDisabled;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				progressBar.setVisibility(View.VISIBLE);
			}

			protected Void doInBackground(Void... paramsUnused) {
				String currentStationId = Long.toString(ControlPanelCache.getStationId());

				NCheckServiceObject<Boolean> response = MainController
						.getInstance().getDataService().isEmptyAdminPasswordUsed(currentStationId);
				if (response != null && response.getCode() == ReturnCode.Ok && response.getValue()) {
					adminEnabled = true;
				} else {
					adminEnabled = false;
				}

				NCheckServiceObject<Boolean> response2 = MainController
						.getInstance().getDataService().getPowerUserSetting(currentStationId);
				if (response2 != null && response2.getCode() == ReturnCode.Ok && response2.getValue()) {
					// Power user is disabled
					powerUserDisabled = true;
				} else {
					powerUserDisabled = false;
				}
				return null;
			}

			protected void onPostExecute(Void param) {
				super.onPostExecute(param);
				// setChecked fires the listeners only when the state changes, so the explicit
				// updateLayoutVisibility below is needed when the loaded values match the boxes'
				// current state.
				useEmptyPasswordCheckBox.setChecked(adminEnabled);
				enablePowerUserCheckBox.setChecked(!powerUserDisabled);
				updateLayoutVisibility();
				// Hidden last, once the check boxes and sections reflect the loaded settings.
				progressBar.setVisibility(View.GONE);
			}
		}.execute();
	}
}
