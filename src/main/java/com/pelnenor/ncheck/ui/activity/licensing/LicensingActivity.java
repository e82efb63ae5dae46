/*
 * Manages licenses on one screen: it lists the .lic files in the license directory, adds licenses
 * from a typed serial number or a chosen file, and removes them through online deactivation. Typed
 * serials and serial-number files both go to activateLicense, which derives an ID from the serial,
 * activates it online in a background task and writes the returned content as a .lic file; chosen
 * .lic files are copied straight in. The licenses list is the adapter's data, so each path that
 * adds or removes a license edits it and notifies the adapter, and refreshLicenseList rebuilds it
 * from disk. onCreate must create the list and the adapter before any of this runs.
 */
package com.pelnenor.ncheck.ui.activity.licensing;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnenor.licensing.NLicense;
import com.pelnenor.ncheck.R;
import com.pelnenor.ncheck.logging.AppLogger;
import com.pelnenor.ncheck.logging.AppStorage;
import com.pelnenor.ncheck.logging.FileUtils;
import com.pelnenor.ncheck.logging.Md5Utils;
import com.pelnenor.ncheck.ui.activity.alert.Severity;
import com.pelnenor.ncheck.ui.activity.alert.ToastHelper;
import com.pelnenor.ncheck.ui.activity.licensing.LicenseAdapter.OnDeleteListener;
import com.pelnenor.ncheck.ui.activity.util.FileExplorerActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class LicensingActivity extends Activity implements OnDeleteListener {

	private static final String TAG = "LicensingActivity";

	/**
	 * Request code for the file picker; onActivityResult throws for any other code.
	 */
	private static final int REQUEST_CODE = 123;
	private LicenseAdapter adapter;
	/**
	 * Backing list shared with the adapter; refreshLicenseList clears and refills it from disk,
	 * and deleteItem removes single entries.
	 */
	private List<LicenseItem> licenses;

	/** Moves focus to the next serial number field once four characters are entered. */
	private class SerialDigitWatcher implements TextWatcher {

		private final EditText next;

		public SerialDigitWatcher(final EditText next) {
			this.next = next;
		}

		@Override
		public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
		}

		@Override
		public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
		}

		@Override
		public void afterTextChanged(final Editable s) {
			if (s.length() >= 4) {
				next.requestFocus();
			}
		}
	}

	/**
	 * Opens the eight-field serial dialog. The field references live on the listener so that the
	 * inner button handler and clearFields can reach them, and each click binds them again to the
	 * new dialog's views.
	 */
	private class AddSerialNumberListener implements View.OnClickListener {

		private EditText serialPart1;
		private EditText serialPart2;
		private EditText serialPart3;
		private EditText serialPart4;
		private EditText serialPart5;
		private EditText serialPart6;
		private EditText serialPart7;
		private EditText serialPart8;

		private void clearFields() {
			serialPart1.setText("");
			serialPart2.setText("");
			serialPart3.setText("");
			serialPart4.setText("");
			serialPart5.setText("");
			serialPart6.setText("");
			serialPart7.setText("");
			serialPart8.setText("");

		}

		private boolean isValidLength(final String serialNumber) {
			AppLogger.logInfo(TAG, "Length" + serialNumber.length());
			// 39 is eight four-character groups plus the seven dashes that getSerialNumber inserts
			// (8*4+7); only the total length is checked, so uneven groups whose characters still
			// add up to 32 pass.
			return serialNumber.length() == 39;
		}

		/**
		 * Seven dashes are inserted even between empty fields, so an all-empty dialog yields a
		 * 7-character string.
		 */
		private String getSerialNumber() {
			return serialPart1.getText().toString() + "-"
					+ serialPart2.getText().toString() + "-"
					+ serialPart3.getText().toString() + "-"
					+ serialPart4.getText().toString() + "-"
					+ serialPart5.getText().toString() + "-"
					+ serialPart6.getText().toString() + "-"
					+ serialPart7.getText().toString() + "-"
					+ serialPart8.getText().toString();
		}

		@Override
		public void onClick(View v) {

			final Dialog dialog = new Dialog(LicensingActivity.this);
			dialog.setTitle(getString(R.string.add_serial_number));
			dialog.setContentView(R.layout.dialog_serialnumber);

			WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();

			lp.width = WindowManager.LayoutParams.FILL_PARENT;

			serialPart1 = (EditText) dialog.findViewById(R.id.sr1);
			serialPart2 = (EditText) dialog.findViewById(R.id.sr2);
			serialPart3 = (EditText) dialog.findViewById(R.id.sr3);
			serialPart4 = (EditText) dialog.findViewById(R.id.sr4);
			serialPart5 = (EditText) dialog.findViewById(R.id.sr5);
			serialPart6 = (EditText) dialog.findViewById(R.id.sr6);
			serialPart7 = (EditText) dialog.findViewById(R.id.sr7);
			serialPart8 = (EditText) dialog.findViewById(R.id.sr8);

			// Each watcher moves focus to the following field once its own field holds four
			// characters, which chains the fields in order.
			serialPart1.addTextChangedListener(new SerialDigitWatcher(
					serialPart2));
			serialPart2.addTextChangedListener(new SerialDigitWatcher(
					serialPart3));
			serialPart3.addTextChangedListener(new SerialDigitWatcher(
					serialPart4));
			serialPart4.addTextChangedListener(new SerialDigitWatcher(
					serialPart5));
			serialPart5.addTextChangedListener(new SerialDigitWatcher(
					serialPart6));
			serialPart6.addTextChangedListener(new SerialDigitWatcher(
					serialPart7));
			serialPart7.addTextChangedListener(new SerialDigitWatcher(
					serialPart8));
			serialPart8.addTextChangedListener(new SerialDigitWatcher(
					serialPart8));

			Button dialogButton = (Button) dialog
					.findViewById(R.id.buttonAddSerialNumber);
			dialogButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (isValidLength(getSerialNumber())) {
						// The serial is rebuilt and trimmed before activation; activation runs
						// asynchronously, so the dialog closes before the outcome is known.
						activateSerialNumber(getSerialNumber().trim());
						clearFields();
						dialog.dismiss();
					} else {
						ToastHelper
								.show(getString(R.string.invalid_serial_number),
										"", Severity.Error,
										LicensingActivity.this);
					}
				}
			});

			dialog.show();
		}
	}

	private void activateSerialNumber(String serialNumber) {

		// The license file is named by the MD5 hex of the serial, so activating the same serial
		// again targets the same file name.
		String fileName = Md5Utils.md5Hex(serialNumber) + ".lic";
		activateLicense(serialNumber, fileName);
	}

	private void activateLicense(final String serialNumber,
			final String fileName) {
		new AsyncTask<Void, Void, Void>() {

			private ProgressDialog progressDialog;
			// The flags record how far the background steps got, and onPostExecute reads them in
			// order; saved starts true so that it turns false only when the received content is
			// found not to be new.
			boolean generated = false;
			boolean activated = false;
			boolean saved = true;
			private String licenseContent;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				progressDialog = ProgressDialog
						.show(LicensingActivity.this,
								getString(R.string.activating_licenses),
								getString(R.string.in_progress));
			}

			@Override
			protected final Void doInBackground(final Void... params) {
				try {
					AppLogger.logInfo(TAG, "Generating ID");
					final String id = NLicense.generateID(serialNumber);
					AppLogger.logInfo(TAG, id);
					generated = true;
					AppLogger.logInfo(TAG, "Activating ID");
					licenseContent = NLicense.activateOnline(id);
					AppLogger.logInfo(TAG, "License received");
					activated = true;
					// A false result means the content matches an existing license, and
					// onPostExecute then shows a warning and writes nothing.
					saved = FileUtils.isNewLicenseContent(licenseContent);
				} catch (IOException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}

				// The checks follow step order, so only the earliest failed stage is reported.
				if (!generated) {
					ToastHelper
							.show(getString(R.string.issues_in_licensing),
									getString(R.string.could_not_generate_id_from_serial_number),
									Severity.Error, LicensingActivity.this);
				} else if (!activated) {
					ToastHelper.show(
							getString(R.string.issues_in_licensing),
							getString(R.string.license_activation_failed),
							Severity.Error, LicensingActivity.this);
				} else if (!saved) {
					ToastHelper
							.show(getString(R.string.save_license_file_failed),
									getString(R.string.same_file_already_available),
									Severity.Warning, LicensingActivity.this);
				} else {
					try {
						// The write runs on the UI thread after the background work; on success
						// the list is rebuilt from the directory so that the new file appears.
						FileUtils.writeFile(AppStorage.LICENSE_DIR + AppStorage.FILE_SEPARATOR
								+ fileName, licenseContent);
						ToastHelper.show(getString(R.string.successfully_updated), "", 
								Severity.Information, LicensingActivity.this);
						refreshLicenseList();
					} catch (IOException e) {
						e.printStackTrace();
						ToastHelper
								.show(getString(R.string.issues_in_licensing),
										getString(R.string.cannot_create_file_with_content),
										Severity.Error, LicensingActivity.this);

					}
				}
				super.onPostExecute(result);
			}
		}.execute();
	}

	private void refreshLicenseList() {
		// The list is emptied first, so entries for files that are gone from disk drop out.
		licenses.clear();
		final FilenameFilter filter = new FilenameFilter() {
			@Override
			public boolean accept(final File dir, final String name) {
				// The .lic suffix is matched case-sensitively here, while onActivityResult
				// compares the extension ignoring case.
				return name.endsWith(".lic");
			}
		};

		final File dir = new File(AppStorage.LICENSE_DIR);

		File[] files = dir.listFiles(filter);

		for (File file : files) {
			LicenseItem licenseItem = new LicenseItem();
			// Every entry read from disk is a file item, so the adapter shows file names for them.
			licenseItem.setFromSerialNumber(false);
			licenseItem.setFile(file);
			licenses.add(licenseItem);
		}

		adapter.notifyDataSetChanged();

	}

	/**
	 * Negative-button handler that does nothing; the alert dialog itself closes when its button is
	 * pressed.
	 */
	private class EmptyClickListener implements DialogInterface.OnClickListener {

		@Override
		public void onClick(final DialogInterface dialog, final int which) {
		}

	}

	/**
	 * Asks for confirmation, then deactivates the license online in a background task; the local
	 * file and the list entry are removed only after deactivation succeeds, and on failure both
	 * stay.
	 */
	@Override
	public void deleteItem(final LicenseItem item) {
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(getString(R.string.title_delete_license))
				.setMessage(
						getResources().getString(R.string.msg_deactivate_license))
				.setPositiveButton(getResources().getString(R.string.yes),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(final DialogInterface dialog,
									final int which) {

								new AsyncTask<Void, Void, Boolean>() {
									private String license;
									private ProgressDialog progressDialog;

									private String readFile(final File file)
											throws IOException {
										final FileInputStream fileInput = new FileInputStream(
												file);
										final String result = readStream(fileInput);
										fileInput.close();
										return result;
									}

									// Reads line by line and appends \n after each line, so all
									// line endings become \n and the result ends with one even
									// when the file did not.
									private String readStream(
											final InputStream inputStream)
											throws IOException {
										BufferedReader reader = new BufferedReader(
												new InputStreamReader(
														inputStream));
										StringBuilder builder = new StringBuilder();
										String line;
										while ((line = reader.readLine()) != null) {
											builder.append(line);
											builder.append("\n");
										}
										reader.close();
										return builder.toString();
									}

									@Override
									protected void onPreExecute() {
										super.onPreExecute();
										progressDialog = ProgressDialog
												.show(LicensingActivity.this,
														getString(R.string.activating_licenses),
														getString(R.string.in_progress));
									}

									@Override
									protected final Boolean doInBackground(
											final Void... params) {
										try {
											license = readFile(item.getFile());

											AppLogger.logInfo(TAG,
													"Deactivating");
											// The deactivation ID is derived from the file's full
											// text and is then sent online together with that
											// text.
											final String id = NLicense
													.generateDeactivationIDForLicense(license);
											NLicense.deactivateOnlineWithID(
													license, id);
											return true;

										} catch (IOException e) {
											e.printStackTrace();
										} catch (Exception e) {
											e.printStackTrace();
										}
										// Any exception ends in false, so onPostExecute shows the
										// failure toast and keeps the file.
										return false;
									}

									@Override
									protected void onPostExecute(
											Boolean isDeactivated) {
										if (progressDialog != null) {
											progressDialog.dismiss();

										}
										if (isDeactivated) {
											ToastHelper
													.show(getString(R.string.deactivated),
															getString(R.string.license_successfully_deactivated),
															Severity.Information,
															LicensingActivity.this);
											FileUtils.deleteFile(item
													.getFile().getPath());
											// ArrayList.remove matches through LicenseItem.equals,
											// which for file items compares paths.
											licenses.remove(item);
											adapter.notifyDataSetChanged();
										} else {
											ToastHelper
													.show(getString(R.string.issues_in_deactivating),
															getString(R.string.could_not_deactivate_license),
															Severity.Error,
															LicensingActivity.this);
										}
										super.onPostExecute(isDeactivated);
									}
								}.execute();

							}
						})

				.setNegativeButton(getResources().getString(R.string.no),
						new EmptyClickListener()).show();

	}

	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		if (requestCode == REQUEST_CODE) {
			if (resultCode == RESULT_CANCELED) {
				Toast.makeText(getApplicationContext(),
						getString(R.string.msg_no_files_selected),
						Toast.LENGTH_LONG).show();
			} else if (resultCode == RESULT_OK) {
				// The file explorer returns the chosen path in the "file" extra.
				final String fileName = data.getStringExtra("file");
				AppLogger.logInfo(TAG, "Selected File name: " + fileName);
				File file = new File(fileName);
				try {
					// A file that FileUtils reports as already present is rejected before any copy
					// or activation.
					if (FileUtils.isFileAlreadyAvailable(file)) {
						Toast.makeText(getApplicationContext(),
								getString(R.string.file_already_available),
								Toast.LENGTH_SHORT).show();
						return;
					}
					if (file.exists() && file.isFile()) {
						String extension = "";
						String name = "";
						final String fullName = file.getName();
						// The text after the last dot is the extension; i > 0 rules out names with
						// no dot and names whose only dot comes first, so ".lic" gets an empty
						// extension and lands in the invalid branch, while "key.sn" gives name
						// "key" and extension "sn".
						final int i = fullName.lastIndexOf('.');
						if (i > 0) {
							extension = fullName.substring(i + 1);
							name = fullName.substring(0, i);
						}

						if (extension.equalsIgnoreCase("lic")) {
							AppLogger.logInfo(TAG,
									"Internet license file found");
							// A .lic file is copied in under its own name, with no online step.
							FileUtils.copyFile(file, new File(AppStorage.LICENSE_DIR + AppStorage.FILE_SEPARATOR
									+ file.getName()), true);
							ToastHelper.show(getString(R.string.license_file_added), "", 
									Severity.Information, this);
							refreshLicenseList();
						} else if (extension.equalsIgnoreCase("sn")
								|| extension.equalsIgnoreCase("txt")) {
							AppLogger.logInfo(TAG, "Serial number file found");

							try {
								final String serialNumber = FileUtils.readFile(file
										.getAbsolutePath());
								AppLogger.logInfo(TAG, "SerialNumber read");
								// The serial file's base name, not an MD5 hash, names the
								// resulting license, so "key.txt" produces "key.lic".
								activateLicense(serialNumber.trim(), name + ".lic");
							} catch (IOException e) {
								ToastHelper.show(
										getString(R.string.invalid_file), "",
										Severity.Error, this);
								e.printStackTrace();
							} catch (IllegalArgumentException e) {
								ToastHelper.show(
										getString(R.string.invalid_file), "",
										Severity.Error, this);
								e.printStackTrace();
							}
						} else {
							Toast.makeText(getApplicationContext(),
									getString(R.string.invalid_file),
									Toast.LENGTH_SHORT).show();
						}

					}
				} catch (Exception e) {
					Toast.makeText(getApplicationContext(),
							getString(R.string.invalid_file), Toast.LENGTH_SHORT)
							.show();

				}

			}
		} else {
			throw new AssertionError(
					getString(R.string.msg_not_recognized_request_code));
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_license);
		// The list and the adapter must exist before refreshLicenseList runs at the end of
		// onCreate and before any listener can fire.
		licenses = new ArrayList<LicenseItem>();
		final ListView licenseList = (ListView) this
				.findViewById(R.id.listViewSerialNumbers);

		TextView textView = (TextView) findViewById(R.id.empty_list_view);
		licenseList.setEmptyView(textView);
		// The adapter gets the application context, which it uses only to obtain the layout
		// inflater.
		adapter = new LicenseAdapter(this.getApplicationContext(),
				licenses, this);
		licenseList.setAdapter(adapter);

		Button buttonContinue = (Button) this
				.findViewById(R.id.buttonContinue);
		buttonContinue.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				finish();
			}
		});

		Button addButton = (Button) this
				.findViewById(R.id.buttonAdd);
		Button browseButton = (Button) this
				.findViewById(R.id.buttonBrowse);

		addButton.setOnClickListener(new AddSerialNumberListener());
		browseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {				
				// The explorer's result comes back through onActivityResult under REQUEST_CODE.
				startActivityForResult(new Intent(getApplicationContext(),FileExplorerActivity.class), REQUEST_CODE);
			}
		});

		// Fills the list from the license directory each time the activity is created.
		refreshLicenseList();
	}
}
