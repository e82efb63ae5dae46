/*
 * Hosts the control panel. On creation it shows a login dialog and waits. A successful login
 * starts a background load of the control panel cache behind a cancellable progress dialog, and
 * fills the menu list with items chosen by the returned role. A failed or abandoned login finishes
 * the activity. Tapping a menu item opens the matching master activity. Logout, like confirming
 * the Back dialog, switches the data adapter credentials back to the client account before
 * finishing. A cancelled or failed cache load also finishes the activity.
 */
package com.pelnenor.ncheck.ui.activity.controlpanel;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.pelnenor.ncheck.R;
import com.pelnenor.ncheck.logging.SettingsManager;
import com.pelnenor.ncheck.dataService.DataAdapter;
import com.pelnenor.ncheck.dataService.bo.common.UserGroupRole;
import com.pelnenor.ncheck.ui.activity.controlpanel.common.ControlPanelAdapter;
import com.pelnenor.ncheck.ui.activity.controlpanel.common.ControlPanelCache;
import com.pelnenor.ncheck.ui.activity.controlpanel.master_detail.ControlPanelSettingsActivity;
import com.pelnenor.ncheck.ui.activity.controlpanel.master_detail.EventMasterActivity;
import com.pelnenor.ncheck.ui.activity.controlpanel.master_detail.ReportMasterActivity;
import com.pelnenor.ncheck.ui.activity.controlpanel.master_detail.ShiftMasterActivity;
import com.pelnenor.ncheck.ui.activity.controlpanel.master_detail.UserGroupMasterActivity;
import com.pelnenor.ncheck.ui.activity.controlpanel.master_detail.UserMasterActivity;

import java.util.Arrays;
import java.util.List;

/*Main Activity Class for the control panel*/
public class ControlPanelFragmentActivity extends Activity {

	/**
	 * Menu entries, each with the string resource used as its label. The order of the constants
	 * doesn't set the displayed order; the arrays below do.
	 */
	public static enum MenuItem2 {
		Users(R.string.control_panel_item_users),
		UserGroups(R.string.control_panel_item_user_groups),
		Shifts(R.string.control_panel_item_shifts),
		Attendance(R.string.control_panel_item_attendance),
		Reports(R.string.control_panel_item_reports),
		Settings(R.string.control_panel_item_settings),
		Logout(R.string.control_panel_item_logout);

		private int labelRes;

		private MenuItem2(int label) {
			labelRes = label;
		}

		public int getLabelRes() {
			return labelRes;
		}

	}

	/**
	 * Set by InitTask.onCancelled so onPostExecute knows the activity is already finishing.
	 */
	private boolean initCancelled;
	private InitTask initTask;

	/**
	 * Shown to CustomerAdmin logins. CLIENT_MENU is the same list without Settings, so other roles
	 * cannot reach ControlPanelSettingsActivity from this menu.
	 */
	private static final MenuItem2[] ADMIN_MENU = { MenuItem2.Users,
			MenuItem2.UserGroups, MenuItem2.Shifts, MenuItem2.Attendance,
			MenuItem2.Reports, MenuItem2.Settings, MenuItem2.Logout };
	private static final MenuItem2[] CLIENT_MENU = { MenuItem2.Users,
			MenuItem2.UserGroups, MenuItem2.Shifts, MenuItem2.Attendance,
			MenuItem2.Reports, MenuItem2.Logout };

	public ControlPanelFragmentActivity() {
		initCancelled = false;
	}

	@Override
	public void onBackPressed() {
		//ask user to logout or not, if the user selects 'yes' then the credentials are set back to the client and the activity closes.
		new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(getString(R.string.logout))
				.setMessage(
						getResources().getString(R.string.logout_controlpanel))
				.setPositiveButton(
						getResources().getString(R.string.yes),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Replaces the logged-in credentials with the client account and
								// the client key from SettingsManager before closing.
								DataAdapter.setCredentials("ncheckclient",
										SettingsManager.getInstance()
												.getClientKey());
								finish();
							}
						})
				.setNegativeButton(getResources().getString(R.string.no),
						new DialogInterface.OnClickListener() {
							// No, and dismissing the dialog, do nothing, which leaves the panel
							// open and still logged in.
							@Override
							public void onClick(DialogInterface dialog,
									int which) {

							}

						}).setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {

					}
				}).show();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getString(R.string.control_panel));

		setContentView(R.layout.activity_controlpanelfregment);
		final ListView menuList = (ListView) findViewById(R.id.control_panel_menu);

		// show login fragment
		final LoginDialogFragment loginDialog = new LoginDialogFragment();
		// Called with true and the role after a successful check. It is also called with false and
		// a null role when the dialog stops without success, and that finishes this activity.
		loginDialog.setListener(new LoginDialogFragment.LoginListener() {

			@Override
			public void onLoginResult(boolean success, UserGroupRole role) {
				if (success) {
					// Cache loading starts only after a successful login, while the menu is being
					// built.
					initTask = new InitTask();
					initTask.execute();
					// Example: a CustomerAdmin role gets seven entries, Settings included; any
					// other role gets the six-entry CLIENT_MENU.
					final List<MenuItem2> menuItems = Arrays.asList(role == UserGroupRole.CustomerAdmin ? ADMIN_MENU
							: CLIENT_MENU);

					// create the control panel menu
					ControlPanelAdapter adapter = new ControlPanelAdapter(
							ControlPanelFragmentActivity.this, menuItems);
					menuList.setAdapter(adapter);
					menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						// based on the user's choice decide what to do
						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							Intent intent = null;
							// position indexes the same list that was passed to the adapter, so
							// entry and action stay in step only while the adapter keeps that
							// order.
							switch (menuItems.get(position)) {
							case Users:
								intent = new Intent().setClass(
										getApplicationContext(),
										UserMasterActivity.class);
								// Only Users is started for a result, with request code 123; the
								// other screens are started plainly.
								startActivityForResult(intent,
										123);
								break;
							case UserGroups:
								intent = new Intent().setClass(
										getApplicationContext(),
										UserGroupMasterActivity.class);
								startActivity(intent);
								break;
							case Shifts:
								intent = new Intent().setClass(
										getApplicationContext(),
										ShiftMasterActivity.class);
								startActivity(intent);
								break;
							case Attendance:
								intent = new Intent().setClass(
										getApplicationContext(),
										EventMasterActivity.class);
								startActivity(intent);
								break;
							case Reports:
								intent = new Intent().setClass(
										getApplicationContext(),
										ReportMasterActivity.class);
								startActivity(intent);
								break;
							case Settings:
								intent = new Intent().setClass(
										getApplicationContext(),
										ControlPanelSettingsActivity.class);
								startActivity(intent);
								break;
							case Logout:
								//set credentials back to being the client.
								DataAdapter.setCredentials("ncheckclient",
										SettingsManager.getInstance()
												.getClientKey());
								// Same credential reset as confirming Back, but without asking
								// first.
								finish();
								break;
							default:
								// Reached only by a MenuItem2 constant not handled above.
								throw new AssertionError("Invalid case");
							}
						}
					});
					// The dialog is dismissed only after success. Its onStop then sees
					// loginSucceeded set and reports nothing more.
					loginDialog.dismiss();
				} else {
					// This branch also covers the dialog being closed without logging in.
					finish();
				}
			}
		});
		loginDialog.show(getFragmentManager(), "fragment_login");
	}

	// Cache related initialization should be done in an AsyncTask in order to
	// not block the UI thread.
	private class InitTask extends AsyncTask<Void, Integer, Boolean> {

		/**
		 * Created in onPreExecute. AsyncTask runs that before any progress update or result
		 * reaches the UI thread.
		 */
		private ProgressDialog progressDialog;

		@Override
		protected Boolean doInBackground(Void... params) {
			// Runs off the UI thread. ControlPanelCache.loadAll reports progress through the
			// listener, and its boolean result decides in onPostExecute whether the panel stays
			// open.
			return ControlPanelCache
					.loadAll(new ControlPanelCache.ProgressListener() {

						@Override
						public void onProgress(int progress) {
							// publishProgress hands each value to onProgressUpdate on the UI
							// thread, where the dialog may be touched.
							publishProgress(progress);
						}
					});
		}

		/**
		 * AsyncTask calls this instead of onPostExecute after a cancel. The flag is set before
		 * finish so that onPostExecute returns early if it still runs.
		 */
		protected void onCancelled(Boolean result) {
			super.onCancelled(result);
			initCancelled = true;
			finish();
		}

		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			progressDialog.setProgress(values[0]);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (initCancelled) {
				return;
			}

			progressDialog.dismiss();
			// A false result from loadAll closes the panel after the progress dialog is gone.
			if (!result) {
				finish();
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new ProgressDialog(ControlPanelFragmentActivity.this);
			progressDialog.setTitle(getString(R.string.progress));
			progressDialog.setMessage(getString(R.string.msg_initializing));
			// Back cancels the dialog but a tap outside does not, so the load is abandoned only on
			// purpose.
			progressDialog.setCancelable(true);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// cancel(true) may interrupt loadAll. AsyncTask then calls onCancelled, which
					// finishes the activity.
					initTask.cancel(true);
				}
			});
			progressDialog.setProgress(0);
			progressDialog.show();
		}
	}
}
