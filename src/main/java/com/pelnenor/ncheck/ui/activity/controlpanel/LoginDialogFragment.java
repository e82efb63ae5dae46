/*
 * Shows a password dialog for signing in to the control panel, with a choice between an admin and
 * a power-user login, and reports the outcome to a listener. Pressing Done on the keyboard calls
 * attemptLogin, which copies the typed text into loginName and starts a LoginTask. The task's
 * onPreExecute builds the user and a hashed identifier, doInBackground sends the login call, and
 * onPostExecute either marks the field with an error or stores the user, sets credentials by role
 * and notifies the listener. loginTask also acts as a guard so that only one attempt runs at a
 * time.
 */
package com.pelnenor.ncheck.ui.activity.controlpanel;

import android.app.DialogFragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelnenor.ncheck.R;
import com.pelnenor.ncheck.control.MainController;
import com.pelnenor.ncheck.logging.AppLogger;
import com.pelnenor.ncheck.logging.Md5Utils;
import com.pelnenor.ncheck.dataService.DataAdapter;
import com.pelnenor.ncheck.dataService.bo.IdentificationTypeValuePair;
import com.pelnenor.ncheck.dataService.bo.User;
import com.pelnenor.ncheck.dataService.bo.common.IdentificationType;
import com.pelnenor.ncheck.dataService.bo.common.UserGroupRole;
import com.pelnenor.ncheck.dataService.bo.util.NCheckServiceObject;
import com.pelnenor.ncheck.dataService.bo.util.ReturnCode;
import com.pelnenor.ncheck.dataService.bo.util.UserGroupRoleBasedLoginEventData;
import com.pelnenor.ncheck.dataService.bo.util.UserGroupRoleBasedLoginStatusCode;
import com.pelnenor.ncheck.ui.activity.controlpanel.common.ControlPanelCache;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LoginDialogFragment extends DialogFragment {

	private static final String TAG = "a";
	/**
	 * Holds the password text from the last attempt; LoginTask reads it both for the credentials
	 * and for the hashed identifier.
	 */
	private String loginName;

	private View statusView;
	private EditText passwordField;
	private Spinner adminSpinner;
	private LoginListener listener;
	/**
	 * Stays false until a successful result arrives; onStop uses it to decide whether to report a
	 * failure.
	 */
	private boolean loginSucceeded;
	/**
	 * Non-null only while an attempt is in flight; onPostExecute and onCancelled set it back to
	 * null.
	 */
	private LoginTask loginTask;

	public interface LoginListener {
		/**
		 * role is null whenever success is false, as onStop passes it.
		 */
		void onLoginResult(boolean success, UserGroupRole role);
	}

	public LoginDialogFragment() {
		loginSucceeded = false;
		loginTask = null;
	}

	private void attemptLogin() {
		AppLogger.logInfo(TAG, "Attempt to Login");
		// A second Done press while a task is running is ignored, so no duplicate request is sent.
		if (loginTask != null) {
			return;
		}
		// Reset errors.
		passwordField.setError(null);
		// Store values at the time of the login attempt.
		String password = passwordField.getText().toString();
		// Show a progress spinner, and kick off a background task to
		// perform the user login attempt.
		loginName = password;
		loginTask = new LoginTask();
		// Execute must come after loginName is set, because onPreExecute hashes it on the UI
		// thread.
		loginTask.execute((Void) null);
	}

	public void setListener(LoginListener l) {
		listener = l;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Get user credentials
		getDialog().setTitle(getString(R.string.login));
		View dialogView = inflater.inflate(R.layout.dialog_admin_login,
				container);
		TextView title = (TextView) dialogView
				.findViewById(R.id.textAuthenticateTitle);
		title.setVisibility(View.GONE);

		statusView = dialogView.findViewById(R.id.login_status);

		adminSpinner = (Spinner) dialogView.findViewById(R.id.spinner_admin);
		List<String> adminSpinnerList = new ArrayList<String>();
		// Position 0 is "Admin" and position 1 is "Power user"; onPreExecute maps position 0 to
		// Password and any other position to WebUiAdminPassword, so this order matters.
		adminSpinnerList.add("Admin");
		adminSpinnerList.add("Power user");
		ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(
				getActivity(), android.R.layout.simple_spinner_item,
				adminSpinnerList);
		spinnerAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		adminSpinner.setAdapter(spinnerAdapter);

		passwordField = (EditText) dialogView
				.findViewById(R.id.textAdminPassword);
		passwordField.setFocusableInTouchMode(true);
		passwordField.requestFocus();
		// Opens the soft keyboard with the password field focused, so the user can type and press
		// Done straight away.
		getActivity().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		passwordField
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView textView, int id,
							KeyEvent keyEvent) {
						// Only the Done action triggers a login; returning false leaves other
						// actions to default handling.
						if (id == EditorInfo.IME_ACTION_DONE) {
							attemptLogin();
							return true;
						}
						return false;
					}
				});
		return dialogView;
	}

	@Override
	public void onStop() {
		super.onStop();
		// Closing the dialog without a success tells the listener the login failed; after a
		// success nothing is sent here, since onPostExecute has already reported it.
		if (!loginSucceeded && listener != null) {
			listener.onLoginResult(loginSucceeded, null);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (loginTask != null) {
			// A cancelled AsyncTask runs onCancelled instead of onPostExecute, so the result never
			// reaches the views of a destroyed fragment.
			loginTask.cancel(true);
		}
	}

	private class LoginTask extends AsyncTask<Void, Void, NCheckServiceObject<UserGroupRoleBasedLoginEventData>> {
		private User user;
		private List<IdentificationTypeValuePair> identifiers;

		@Override
		protected NCheckServiceObject<UserGroupRoleBasedLoginEventData> doInBackground(Void... params) {
			// Uses the "admin" user name with the typed text for this call; onPostExecute replaces
			// these credentials once the role is known.
			DataAdapter.setCredentials("admin", loginName);
			NCheckServiceObject<UserGroupRoleBasedLoginEventData> so = MainController.getInstance().getDataService().userGroupRoleBasedLogin(String.valueOf(ControlPanelCache.getCommonUsersGroupId()),
					MainController.getInstance().getAndroidId(), ControlPanelCache.getDefaultRole(), new Date(System.currentTimeMillis()), user, identifiers);
			return so;
		}

		@Override
		protected void onPostExecute(final NCheckServiceObject<UserGroupRoleBasedLoginEventData> result) {
			// Cleared first so that a new attempt can start after either outcome.
			loginTask = null;

			// A null result, a code other than Ok, a missing value or any status other than
			// AuthenticationSuccess is all shown as an incorrect password.
			if (result == null || result.getCode() != ReturnCode.Ok || result.getValue() == null || result.getValue().getStatus() != UserGroupRoleBasedLoginStatusCode.AuthenticationSuccess) {
				AppLogger.logInfo(TAG, "Failed Login");
				passwordField.setError(getString(R.string.error_incorrect_password));
				passwordField.requestFocus();
			} else {
				ControlPanelCache.setCurrentUser(result.getValue().getUserData());
				AppLogger.logInfo(TAG, "Success Login");
				loginSucceeded = true;
				// CustomerAdmin keeps the "admin" user name; every other role switches to
				// "clientadmin" with the same password.
				DataAdapter.setCredentials(result.getValue().getRole() == UserGroupRole.CustomerAdmin ? "admin" : "clientadmin", loginName);
				if (listener != null) {
					listener.onLoginResult(true, result.getValue().getRole());
				}
			}
			// Hides the progress view on both branches.
			statusView.setVisibility(View.GONE);
		}

		@Override
		protected void onCancelled() {
			// onPostExecute is skipped after a cancel, so the guard is cleared here instead.
			loginTask = null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			statusView.setVisibility(View.VISIBLE);
			// Built on the UI thread because it reads the spinner selection; doInBackground only
			// passes these fields on.
			user = new User();
			user.setLoginName("admin");
			IdentificationTypeValuePair idTypeValuePair = new IdentificationTypeValuePair();
			idTypeValuePair.setIdType(adminSpinner.getSelectedItemPosition() == 0 ? IdentificationType.Password
					: IdentificationType.WebUiAdminPassword);
			// The 16-byte MD5 digest encodes to 24 Base64 characters, and Base64.DEFAULT adds a
			// trailing newline after them.
			idTypeValuePair.setIdentificationValue(Base64.encodeToString(Md5Utils.md5Bytes(loginName), Base64.DEFAULT));
			identifiers = new ArrayList<IdentificationTypeValuePair>();
			identifiers.add(idTypeValuePair);
		}
	}
}
