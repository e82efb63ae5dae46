/*
 * Lets the user browse external storage and returns a chosen absolute path in a "file" extra with
 * RESULT_OK. The "FileMode" extra picks the behaviour: when true, which is the default, tapping a
 * file returns it; when false, a save-as box takes a typed name or one copied from a tapped file,
 * and asks before reusing an existing file. currentDir drives everything: the up button, the home
 * action, directory taps and the storage dropdown all change it and call refreshList, which
 * rebuilds both the list and the action bar. populateRoots must run before setupActionBar, because
 * the dropdown adapter wraps the array that populateRoots builds.
 */
package com.pelnenor.ncheck.ui.activity.util;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnenor.ncheck.R;
import com.pelnenor.ncheck.logging.AppLogger;
import com.pelnenor.ncheck.logging.SettingsManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class FileExplorerActivity extends Activity {

	private static final String logTag = FileExplorerActivity.class.getSimpleName();

	/**
	 * rootDir comes from EXTERNAL_STORAGE, and sdCardDir stays null unless a usable secondary
	 * storage directory exists.
	 */
	private File sdCardDir;
	private File rootDir;
	private File currentDir;
	private boolean fileMode = true;

	// Ui Components
	private ListView listView;
	private EditText fileNameText;
	private TextView locationText;

	/**
	 * Slot 0 holds the current path label, slot 1 is internal storage and slot 2, when present, is
	 * the SD card. The adapter wraps this array, so refreshList's write to slot 0 shows once it
	 * calls notifyDataSetChanged.
	 */
	private String[] navigationItems = new String[]{};
	private ArrayAdapter<CharSequence> navigationAdapter;

	/**
	 * Case 0 is the path label and does nothing, returning false. Case 1 jumps to internal
	 * storage, and case 2 jumps to the SD card or shows a toast when there is none.
	 */
	private ActionBar.OnNavigationListener createNavigationListener(final ActionBar actionBar) {
		return new ActionBar.OnNavigationListener() {

			@Override
			public boolean onNavigationItemSelected(int itemPosition, long itemId) {
				int selectedIndex = actionBar.getSelectedNavigationIndex();
				AppLogger.logInfo(logTag, "Selected Index " + selectedIndex);

				switch (selectedIndex) {
				case 0:
					return false;
				case 1:
					currentDir = rootDir;
					refreshList();
					break;
				case 2:
					if (sdCardDir != null) {
						currentDir = sdCardDir;
						refreshList();
					} else {
						Toast.makeText(FileExplorerActivity.this, getString(R.string.sd_card_not_available), Toast.LENGTH_LONG).show();
					}
					break;
				default:
					break;
				}
				return true;
			}
		};
	}

	/**
	 * The empty first entry is a placeholder that refreshList replaces with the current path. File
	 * rejects a null path, so EXTERNAL_STORAGE must be set.
	 */
	private void populateRoots() {
		List<String> items = new ArrayList<String>();
		items.add("");
		String rootPath = System.getenv("EXTERNAL_STORAGE");
		rootDir = new File(rootPath);
		items.add("Internal Storage");
		currentDir = rootDir;
		String sdCardPath = System.getenv("SECONDARY_STORAGE");
		// The SD card entry is added only for a non-empty path that exists as a directory.
		// Otherwise the list has two entries, and index 2 can never be selected.
		if ((sdCardPath != null) && (sdCardPath.length() > 0)) {
			sdCardDir = new File(sdCardPath);
			if (sdCardDir.exists() && sdCardDir.isDirectory()) {
				items.add("SD Card");
			} else {
				sdCardDir = null;
			}
		} else {
			sdCardDir = null;
		}
		this.navigationItems = items.toArray(navigationItems);
	}

	/**
	 * listFiles returns null for an unreadable path or one that is not a directory, which gives an
	 * empty list rather than an error.
	 */
	private void refreshList() {
		AppLogger.logInfo(logTag, "Populating Lists from " + currentDir.getAbsolutePath());
		List<FileItem> fileItems = new ArrayList<>();
		File[] files = currentDir.listFiles();
		if (files != null) {
			for (File f : files) {
				fileItems.add(new FileItem(f.getName(), f.isDirectory()));
			}
		}
		FileExplorerAdapter adapter = new FileExplorerAdapter(FileExplorerActivity.this, fileItems);
		listView.setAdapter(adapter);

		ActionBar actionBar = getActionBar();
		// The selection is reset to slot 0 so the dropdown shows the path that is written into it
		// just below.
		actionBar.setSelectedNavigationItem(0);
		navigationItems[0] = currentDir.getAbsolutePath();
		navigationAdapter.notifyDataSetChanged();
		actionBar.setTitle(currentDir.getName());
		// The up arrow is hidden at either storage root. A null sdCardDir never equals a
		// directory, so only rootDir counts in that case.
		if (currentDir.equals(rootDir) || currentDir.equals(sdCardDir)) {
			actionBar.setDisplayHomeAsUpEnabled(false);
		} else {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	private void setupActionBar() {
		ActionBar actionBar = getActionBar();
		actionBar.setIcon(R.drawable.ic_folder_black_36dp);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		navigationAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, navigationItems);
		actionBar.setListNavigationCallbacks(navigationAdapter, createNavigationListener(actionBar));
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Marks the pick as cancelled, so callers see RESULT_CANCELED when the user backs out.
		setResult(Activity.RESULT_CANCELED);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When this setting reports true, the screen is locked to portrait.
		if (SettingsManager.getInstance().isRotationSupported()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

		populateRoots();
		setContentView(R.layout.activity_file_explorer);

		Intent callingIntent = getIntent();
		this.fileMode = callingIntent.getBooleanExtra("FileMode", true);

		setupActionBar();
		// Save-as mode shows the name box and its button.
		if (!fileMode) {
			findViewById(R.id.save_as_view_file_explorer).setVisibility(View.VISIBLE);
			Button saveFileButton = (Button) findViewById(R.id.button_save_file_explorer);
			fileNameText = (EditText) findViewById(R.id.edit_text_save_file_explorer);

			saveFileButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View v) {
					if ((fileNameText.getText() != null) && (fileNameText.getText().toString().length() > 0)) {
						// The name is resolved inside currentDir. A new name returns at once,
						// while an existing one needs a Yes from the user first.
						final File file = new File(currentDir, fileNameText.getText().toString());
						if (!file.exists()) {
							Intent resultIntent = new Intent();
							resultIntent.putExtra("file", file.getAbsolutePath());
							setResult(Activity.RESULT_OK, resultIntent);
							finish();
						} else {
							new AlertDialog.Builder(v.getContext())
									.setIcon(android.R.drawable.ic_dialog_alert)
									.setTitle(getString(R.string.file_already_exist))
									.setMessage(getString(R.string.want_to_overwrite_the_file)).setPositiveButton(getResources().getString(R.string.yes),
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog, int which) {
											Intent resultIntent = new Intent();
											resultIntent.putExtra("file", file.getAbsolutePath());
											setResult(Activity.RESULT_OK, resultIntent);
											finish();
										}
									})
									.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {

										// Choosing No only closes the prompt, so the user stays in
										// the explorer.
										@Override
										public void onClick(DialogInterface dialog, int which) {
										}
									}).show();
						}
					} else {
						Toast.makeText(getApplicationContext(), getString(R.string.invalid_file_name), Toast.LENGTH_SHORT).show();
					}
				}
			});
		}

		listView = (ListView) findViewById(R.id.list_files_file_explorer);
		Button backButton = (Button) findViewById(R.id.button_up_file_explorer);
		locationText = (TextView) findViewById(R.id.text_location_file_explorer);

		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Going up stops at either storage root. getParentFile returns null at the
				// filesystem root, so nothing changes there.
				if (!rootDir.equals(currentDir) && !currentDir.equals(sdCardDir)) {
					File parent = currentDir.getParentFile();
					if (parent != null) {
						currentDir = parent;
						locationText.setText(currentDir.getAbsolutePath());
						refreshList();
					}
				}
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
				String selectedItem = ((FileItem) listView.getItemAtPosition(position)).getName();
				AppLogger.logInfo(logTag, "Selected Item: " + selectedItem);
				File selectedFile = new File(currentDir, selectedItem);
				// In file mode a tapped file ends the activity. In save-as mode its name is copied
				// into the box, and a tapped directory is entered in both modes.
				if (selectedFile.isFile() && fileMode) {
					Intent result = new Intent();
					result.putExtra("file", selectedFile.getAbsolutePath());
					setResult(Activity.RESULT_OK, result);
					finish();
				} else if (selectedFile.isFile() && !fileMode) {
					fileNameText.setText(selectedFile.getName());
				} else if (selectedFile.isDirectory()) {
					currentDir = selectedFile;
					locationText.setText(currentDir.getAbsolutePath());
					refreshList();
				}
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				if (!rootDir.equals(currentDir) && !currentDir.equals(sdCardDir)) {
					File parent = currentDir.getParentFile();
					if (parent != null) {
						currentDir = parent;
						locationText.setText(currentDir.getAbsolutePath());
						refreshList();
					}
				}
				return true;
			default:
				// Returns true even for items this activity does not handle.
				super.onOptionsItemSelected(item);
				return true;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		locationText.setText(currentDir.getAbsolutePath());
		// The list is first filled here, because onCreate never calls refreshList.
		refreshList();
	}
}
