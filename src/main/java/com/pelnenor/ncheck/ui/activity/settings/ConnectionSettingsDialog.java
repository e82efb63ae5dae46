/*
 * Lets the user choose standalone (local) or online (remote) operation, set a server host and
 * port, and pick which identification methods are enabled, but stores these choices only after a
 * password login succeeds. onCreateView binds the widgets, selects a radio from the stored mode
 * and wires three actions: discovery fills host and port from a background lookup, a mode change
 * calls updateViews, and save validates the input, logs in on a background task and then writes
 * the settings. The settings field is shared by all of these and must be assigned before
 * updateViews first runs. On success the controller is refreshed and the dialog dismisses itself.
 */
package com.pelnenor.ncheck.ui.activity.settings;

import android.app.DialogFragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.pelnenor.ncheck.R;
import com.pelnenor.ncheck.control.AppSettings;
import com.pelnenor.ncheck.control.MainController;
import com.pelnenor.ncheck.dataService.DataAdapter;
import com.pelnenor.ncheck.dataService.bo.User;
import com.pelnenor.ncheck.dataService.bo.common.IdentificationType;
import com.pelnenor.ncheck.dataService.bo.util.NCheckServiceObject;
import com.pelnenor.ncheck.dataService.bo.util.ReturnCode;
import com.pelnenor.ncheck.dataService.bo.util.UserGroupRoleBasedLoginEventData;
import com.pelnenor.ncheck.dataService.bo.util.UserGroupRoleBasedLoginStatusCode;
import com.pelnenor.ncheck.dataService.remote.ServerConfig;
import com.pelnenor.ncheck.dataService.util.OperationMode;
import com.pelnenor.ncheck.logging.AppLogger;
import com.pelnenor.ncheck.logging.ServerDiscovery;
import com.pelnenor.ncheck.logging.SettingsManager;

public class ConnectionSettingsDialog extends DialogFragment {

	/**
	 * Tag passed to AppLogger when a login succeeds.
	 */
	private static final String logTag = "a";

	// UI Components
	private EditText hostNameText;
	private EditText portNumberText;
	private RadioButton localRadio;
	private RadioButton remoteRadio;
	private View hostLayout;
	private EditText adminPasswordText;
	private EditText usernameText;
	private Button saveButton;
	private CheckBox offlineCheck;
	private ProgressBar discoveryProgress;
	private ImageButton discoveryButton;
	private ProgressBar authProgress;
	private View standaloneLayout;
	private CheckBox faceCheck;
	private CheckBox fingerCheck;
	private CheckBox irisCheck;
	private CheckBox keyboardCheck;
	private CheckBox barcodeCheck;
	private CheckBox rfidCheck;

	/**
	 * Singleton settings store, assigned in onCreateView before any method here reads it; null
	 * until then.
	 */
	private SettingsManager settings;

	/**
	 * Only remote mode is checked, so local mode always passes. The host and port must be
	 * non-empty, and the port must parse as an int inside the accepted range; "8080" passes, while
	 * "abc" goes to the catch. Each failure puts an error on the offending field and stops at the
	 * first problem.
	 */
	private boolean validateInput() {
		if (remoteRadio.isChecked()) {
			if (hostNameText.getText() == null || hostNameText.getText().toString().length() == 0) {
				hostNameText.setError(getActivity().getString(R.string.invalid_host_name));
				return false;
			} else if (portNumberText.getText() == null || portNumberText.getText().toString().length() == 0) {
				portNumberText.setError(getActivity().getString(R.string.invalid_port_number));
				return false;
			} else {
				try {
					int portNumber = Integer.parseInt(portNumberText.getText().toString());
					if ((portNumber < 0) || (portNumber > 65536)) {
						portNumberText.setError(getActivity().getString(R.string.invalid_port_number));
						return false;
					}
				} catch (NumberFormatException nfe) {
					portNumberText.setError(getActivity().getString(R.string.invalid_port_number));
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Shows the host block for remote or the standalone block for local, then reloads every field
	 * from the stored settings. Because the mode listener calls this, switching the radio discards
	 * any unsaved host, port or checkbox edits.
	 */
	private void updateViews() {
        if (remoteRadio.isChecked()) {
            hostLayout.setVisibility(View.VISIBLE);
            standaloneLayout.setVisibility(View.GONE);
        } else {
            standaloneLayout.setVisibility(View.VISIBLE);
            hostLayout.setVisibility(View.GONE);
        }

        offlineCheck.setChecked(settings.isOfflineSupport());

        String hostName = settings.getIpAddress();
        hostNameText.setText(hostName);

        Integer portNumber = Integer.valueOf(settings.getPort());
        portNumberText.setText(String.valueOf(portNumber));

        faceCheck.setChecked(settings.isIdentificationEnabled(IdentificationType.Face));
        fingerCheck.setChecked(settings.isIdentificationEnabled(IdentificationType.Fp));
        irisCheck.setChecked(settings.isIdentificationEnabled(IdentificationType.Iris));
        keyboardCheck.setChecked(settings.isIdentificationEnabled(IdentificationType.Password));
        barcodeCheck.setChecked(settings.isIdentificationEnabled(IdentificationType.Barcode));
        rfidCheck.setChecked(settings.isIdentificationEnabled(IdentificationType.RfidTag));
    }

	@Override
	@Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup view, Bundle savedInstanceState) {
		View window = inflater.inflate(R.layout.dialog_hostname, view);
		getDialog().setTitle(R.string.connection_settings);

		hostNameText = (EditText) window.findViewById(R.id.editTextHostName);
		portNumberText = (EditText) window.findViewById(R.id.editTextPortNumber);

		hostLayout = window.findViewById(R.id.host_layout);

		RadioGroup mode = (RadioGroup) window.findViewById(R.id.client_mode);
		localRadio = (RadioButton) window.findViewById(R.id.radioButtonLocal);
		remoteRadio = (RadioButton) window.findViewById(R.id.radioButtonRemote);

		discoveryButton = (ImageButton) window.findViewById(R.id.btn_service_discovery);
		discoveryProgress = (ProgressBar) window.findViewById(R.id.progress_server_discovery);

		adminPasswordText = (EditText) window.findViewById(R.id.textAdminPassword);
		usernameText = (EditText) window.findViewById(R.id.textUsernameText);
		offlineCheck = (CheckBox) window.findViewById(R.id.check_enable_offline);
		authProgress = (ProgressBar) window.findViewById(R.id.progress_autentication);

		standaloneLayout = window.findViewById(R.id.standalone_layout);
        faceCheck = (CheckBox) window.findViewById(R.id.check_enable_face);
        fingerCheck = (CheckBox) window.findViewById(R.id.check_enable_finger);
        irisCheck = (CheckBox) window.findViewById(R.id.check_enable_iris);
        keyboardCheck = (CheckBox) window.findViewById(R.id.check_enable_keyboard);
        barcodeCheck = (CheckBox) window.findViewById(R.id.check_enable_barcode);
        rfidCheck = (CheckBox) window.findViewById(R.id.check_enable_rfid);
        // The barcode box is hidden, but updateViews still loads it and save writes it back, so
        // the stored barcode flag carries through unchanged.
        faceCheck.setVisibility(View.VISIBLE);
        fingerCheck.setVisibility(View.VISIBLE);
        irisCheck.setVisibility(View.VISIBLE);
        keyboardCheck.setVisibility(View.VISIBLE);
        barcodeCheck.setVisibility(View.GONE);
        rfidCheck.setVisibility(View.VISIBLE);
		saveButton = (Button) window.findViewById(R.id.action_save_settings);

		discoveryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// onPreExecute shows progress and disables the button, doInBackground runs the
				// network lookup off the UI thread, and onPostExecute restores the controls. A
				// non-null result is read as host at index 0 and port at index 1.
				new AsyncTask<Void, Void, String[]>() {

                    protected void handleDiscoveryResult(String[] discoveryResult) {
                        super.onPostExecute(discoveryResult);
                        // A null result means no server was found, so only a toast is shown and
                        // the fields keep their text.
                        if (discoveryResult != null) {
                            hostNameText.setText(discoveryResult[0]);
                            portNumberText.setText(discoveryResult[1]);
                        } else {
                            Toast.makeText(getActivity(), R.string.server_discovery_fail, Toast.LENGTH_LONG).show();
                        }
                        // Runs on both outcomes so that another discovery can be started.
                        discoveryProgress.setVisibility(View.GONE);
                        discoveryButton.setEnabled(true);
                    }

                    protected String[] discoverInBackground(Void... voids) {
                        return ServerDiscovery.discoverServer();
                    }

                    @Override
                    protected String[] doInBackground(Void[] voids) {
                        return discoverInBackground(voids);
                    }

                    @Override
                    protected void onPostExecute(String[] strings) {
                        handleDiscoveryResult(strings);
                    }

                    @Override
					protected void onPreExecute() {
						super.onPreExecute();
						discoveryProgress.setVisibility(ProgressBar.VISIBLE);
						discoveryButton.setEnabled(false);
					}

				}.execute();
			}
		});

		// The settings must be read before the radio is set and before updateViews runs. ONLINE
		// selects remote, and any other mode selects local.
		this.settings = SettingsManager.getInstance();
		(settings.getApplicationMode() == OperationMode.ONLINE ? remoteRadio : localRadio).setChecked(true);

		// The listener is registered after the initial radio selection, so that selection does not
		// trigger it.
		mode.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
				updateViews();
			}
		});
		// Needed because the listener was not yet attached when the radio was first checked.
		updateViews();

		saveButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (validateInput()) {
					final ServerConfig config;
					// Local mode passes a null server config, paired with STANDALONE in the login
					// call.
					if (localRadio.isChecked()) {
						config = null;
					} else {
						String hostName = hostNameText.getText().toString();
						// In remote mode validateInput has already parsed this same text, so this
						// yields the same number.
						int port = Integer.valueOf(portNumberText.getText().toString());
						config = new ServerConfig(hostName, port, settings.getShortTimeout(), settings.getTimeout());
					}

					// Captured as final so the background login uses the mode chosen at click
					// time.
					final OperationMode mode = localRadio.isChecked() ? OperationMode.STANDALONE : OperationMode.ONLINE;

					// The user and password are filled on the UI thread in onPreExecute, which
					// runs before doInBackground reads them in performLogin.
					new AsyncTask() {

						private User user;
						private String password;

                        protected NCheckServiceObject<UserGroupRoleBasedLoginEventData> performLogin(Void... voids) {
							return DataAdapter.loginByPassword(mode, config,
									Long.valueOf(AppSettings.getDeviceId()), MainController.getInstance().getAndroidId(), user, password);
                        }

                        // Always hides progress and re-enables save first, so a failed attempt can
                        // be retried.
                        protected void handleLoginResult(NCheckServiceObject<UserGroupRoleBasedLoginEventData> loginResponse) {
							super.onPostExecute(loginResponse);
							authProgress.setVisibility(View.GONE);
							saveButton.setEnabled(true);
							// Success needs a non-null response with code Ok and a status of
							// AuthenticationSuccess. Any other result leaves the stored settings
							// untouched.
							if ((loginResponse != null) && ((loginResponse.getCode() == ReturnCode.Ok)
									&& loginResponse.getValue().getStatus() == UserGroupRoleBasedLoginStatusCode.AuthenticationSuccess)) {
								AppLogger.logInfo(logTag, "Success");
								// Writes the mode first, then the mode-specific values, then the
								// identification flags. refreshSettings is called only after every
								// write, so the controller sees the complete set.
								settings.setApplicationMode(remoteRadio.isChecked() ? OperationMode.ONLINE : OperationMode.STANDALONE);
								if (remoteRadio.isChecked()) {
									applySettings();
								} else {
									applyStandaloneSettings();
								}
								settings.setIdentificationEnabled(IdentificationType.Face, faceCheck.isChecked());
								settings.setIdentificationEnabled(IdentificationType.Fp, fingerCheck.isChecked());
								settings.setIdentificationEnabled(IdentificationType.Iris, irisCheck.isChecked());
								settings.setIdentificationEnabled(IdentificationType.Password, keyboardCheck.isChecked());
								settings.setIdentificationEnabled(IdentificationType.Barcode, barcodeCheck.isChecked());
								settings.setIdentificationEnabled(IdentificationType.RfidTag, rfidCheck.isChecked());
								MainController.getInstance().refreshSettings();
								ConnectionSettingsDialog.this.dismiss();
							} else {
								// In remote mode, a null response or any code other than
								// OperationFailed is shown as a host problem. OperationFailed in
								// remote mode, and every failure in local mode, is shown as a
								// wrong password. For example, remote plus OperationFailed marks
								// the password field.
								if (remoteRadio.isChecked() && ((loginResponse == null) || (loginResponse.getCode() != ReturnCode.OperationFailed))) {
									Toast.makeText(getActivity(), R.string.invalid_hostname, Toast.LENGTH_LONG).show();
								} else {
									adminPasswordText.setError(getActivity().getString(R.string.error_incorrect_password));
								}
							}
						}
                        // Used only for remote mode. It stores the host, stores the port as text,
                        // forces HTTPS on and saves the offline-support choice.
                        private void applySettings() {
							settings.setIpAddress(hostNameText.getText().toString());
							settings.setPort(portNumberText.getText().toString());
							settings.setHttps(true);
							settings.setOfflineSupport(offlineCheck.isChecked());
						}

                        private void applyStandaloneSettings() {
						}

						@Override
						protected NCheckServiceObject<?> doInBackground(Object[] objects) {
							return performLogin(new Void[0]);
						}

						@Override
						protected void onPostExecute(Object o) {
							handleLoginResult((NCheckServiceObject) o);
						}

						@Override
						protected void onPreExecute() {
							super.onPreExecute();
							// Disabling save stops a second login from starting while this one
							// runs; handleLoginResult enables it again.
							saveButton.setEnabled(false);
							authProgress.setVisibility(View.VISIBLE);
							user = new User();
							user = new User();
							user.setLoginName(usernameText.getText().toString());
							password = adminPasswordText.getText().toString();
						}
					}.execute();
				}
			}
		});
		return window;
	}
}
