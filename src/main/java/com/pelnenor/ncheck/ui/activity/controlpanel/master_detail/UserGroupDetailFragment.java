/*
 * Edits one user group from the cached list in ControlPanelCache, or creates a new one when
 * groupIndex is -1, and lets the maintainer tick which active users belong to it. loadGroupUsers
 * fills originalUserIds with the group's current members in the background, then binds all cached
 * active users to a multiple-choice list and ticks the members. Each tap records the change in
 * removedUserIds or addedUserIds, and a DataSetObserver reapplies ticks from those lists after
 * search filtering. saveGroup saves the group, updates the cache and sends the member changes,
 * while deleteGroup removes it; both report back through the GroupChangeListener, which must be
 * set through setListener beforehand.
 */
package com.pelnenor.ncheck.ui.activity.controlpanel.master_detail;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.pelnenor.ncheck.R;
import com.pelnenor.ncheck.control.MainController;
import com.pelnenor.ncheck.dataService.bo.UserGroup;
import com.pelnenor.ncheck.dataService.bo.UserGroupWithTasks;
import com.pelnenor.ncheck.dataService.bo.common.UserGroupRole;
import com.pelnenor.ncheck.dataService.bo.util.NCheckServiceObject;
import com.pelnenor.ncheck.dataService.bo.util.ReturnCode;
import com.pelnenor.ncheck.dataService.bo.view.ActiveUserView;
import com.pelnenor.ncheck.dataService.util.DateUtils;
import com.pelnenor.ncheck.ui.activity.controlpanel.common.ControlPanelCache;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** Fragment for creating, editing and removing a user group and its members. */
public class UserGroupDetailFragment extends Fragment {

	/**
	 * Index into ControlPanelCache.getUserGroups(); -1 means a new group. Set from the arguments
	 * and replaced by the cache index after a new group is first saved.
	 */
	private int groupIndex = -1;
	private EditText nameInput;
	private EditText descriptionInput;
	private ListView userList;
	private Button removeButton;
	private ArrayAdapter<ActiveUserView> userAdapter;
	/**
	 * Backing list of userAdapter; refilled from the cache in loadGroupUsers.
	 */
	private List<ActiveUserView> activeUsers = new ArrayList<ActiveUserView>();
	/**
	 * Member ids as loaded from the service; replaced with a new list on each loadGroupUsers and
	 * reconciled after each successful save.
	 */
	private List<Long> originalUserIds;
	/**
	 * Ids of users unticked since the last save; on save this list is sent to
	 * removeUsersFromGroup.
	 */
	final List<Long> addedUserIds = new ArrayList<>();
	/**
	 * Ids of non-members ticked since the last save; on save this list is sent to addUsersToGroup.
	 */
	final List<Long> removedUserIds = new ArrayList<>();
	private GroupChangeListener listener;
	/**
	 * Refreshed from the ListView on every tap before it is read.
	 */
	private static SparseBooleanArray checkedPositions;
	private EditText searchInput;

	private void loadGroupUsers() {
		if (groupIndex >= 0) { // else new usergroup
			UserGroupWithTasks group = ControlPanelCache.getUserGroups().get(groupIndex);
			nameInput.setText(group.getName());
			descriptionInput.setText(group.getDescription());
		}

		new AsyncTask<Void, Void, Void>() {
			private ProgressDialog progressDialog;

			@Override
			protected Void doInBackground(Void... params) {
				// get the users of this group
				if (groupIndex >= 0) { // else new usergroup
					// The group is looked up again by index on the background thread to get its id
					// for the member query.
					UserGroupWithTasks group = ControlPanelCache.getUserGroups().get(
							groupIndex);
					NCheckServiceObject<List<ActiveUserView>> result = MainController
							.getInstance()
							.getDataService()
							.getActiveUserList(String.valueOf(ControlPanelCache.getCustomerId()),
									String.valueOf(group.getUserGroupId()), -1,
									-1, "", DateUtils.EPOCH, false, false);
					if (result != null && result.getCode() == ReturnCode.Ok
							&& result.getValue() != null) {
						for (ActiveUserView activeUserView : result.getValue()) {
							// Skips ids already seen so each member appears once.
							if (!originalUserIds.contains(activeUserView
									.getUserId())) {
								originalUserIds.add(activeUserView.getUserId());
							}
						}
					}
				}

				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				// Copies the cached active users into the adapter's backing list before binding
				// it.
				activeUsers.clear();
				activeUsers.addAll(ControlPanelCache.getActiveUsers());
				userList.setAdapter(userAdapter);

				// Ticks rows by position against the cache's list, which matches the adapter
				// because activeUsers was just copied from it and no search filter has run yet.
				for (int i = 0; i < userAdapter.getCount(); i++) {
					Long userId = ControlPanelCache.getActiveUsers().get(i).getUserId();
					if (originalUserIds.contains(userId)) {
						userList.setItemChecked(i, true);
					} else {
						userList.setItemChecked(i, false);
					}
				}

				if (progressDialog != null) {
					progressDialog.dismiss();
				}

			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				originalUserIds = new ArrayList<Long>();
				progressDialog = ProgressDialog.show(getActivity(),
						getString(R.string.msg_updating),
						getString(R.string.loading_userlist));

			}
		}.execute();
	}

	private void saveGroup() {
		if (validateInput()) {
			new AsyncTask<Void, Void, Boolean>() {
				private ProgressDialog progressDialog;
				private String name, description;
				private int savedIndex = -1;

				@Override
				protected Boolean doInBackground(Void... params) {
					UserGroup group;
					// A new group gets the same timestamp as both created and modified date.
					Date lcd = new Date(System.currentTimeMillis());
					if (groupIndex < 0) { // new group
						group = new UserGroup();
						group.setCreatedDate(lcd);
						group.setCustomerId(ControlPanelCache.getCustomerId());
						group.setDescription(description);
						group.setModifiedDate(lcd);
						group.setName(name);
						group.setRole(UserGroupRole.Common);
						group.setSystemId("-1");
						// A new group is sent with id -1; its real id comes back in
						// result.getValue().
						group.setUserGroupId(-1L);
					}
					else {
						UserGroupWithTasks g = ControlPanelCache.getUserGroups()
								.get(groupIndex);
						group = new UserGroup();
						if (g.getCreatedDate() != null) {
							group.setCreatedDate(g.getCreatedDate());
						}
						group.setCustomerId(ControlPanelCache.getCustomerId());
						group.setDescription(description);
						group.setRole(UserGroupRole.Common);
						group.setModifiedDate(lcd);
						group.setName(name);
						group.setSystemId("-1");
						// For an existing group, the cached role and system id replace the
						// defaults set a few lines above.
						group.setRole(g.getRole());
						group.setSystemId(g.getSystemId());
						group.setUserGroupId(g.getUserGroupId());
					}

					NCheckServiceObject<Long> result = MainController
							.getInstance()
							.getDataService()
							.saveUserGroup(String.valueOf(group.getUserGroupId()), group);
					if (result != null && result.getCode() == ReturnCode.Ok) {

						if (groupIndex < 0) { // if new group
							group.setUserGroupId(result.getValue());
						}

						ControlPanelCache.addOrUpdateUserGroup(group);
						if (groupIndex < 0) { // find the new group in the cache
							// Ids are compared as strings; if several groups match, the last one
							// wins.
							List<UserGroupWithTasks> groups = ControlPanelCache.getUserGroups();
							for (int i = 0; i < groups.size(); i++) {
								if (String.valueOf(group.getUserGroupId()).equals(
										String.valueOf(groups.get(i).getUserGroupId()))) {
									savedIndex = i;
								}
							}
						}

						// update the members of this group
						if (addedUserIds.size() > 0) {
							NCheckServiceObject<?> membersResult = MainController
									.getInstance()
									.getDataService()
									.removeUsersFromGroup(String.valueOf(group.getUserGroupId()),
											addedUserIds);
							if (membersResult == null || membersResult.getCode() != ReturnCode.Ok) {
								return false;
							}
						}
						if (removedUserIds.size() > 0) {
							NCheckServiceObject<?> membersResult = MainController
									.getInstance()
									.getDataService()
									.addUsersToGroup(String.valueOf(group.getUserGroupId()),
											removedUserIds);
							if (membersResult == null || membersResult.getCode() != ReturnCode.Ok) {
								return false;
							}
						}
						return true;
					}

					else {
						return false;
					}
				}

				@Override
				protected void onPostExecute(Boolean result) {
					super.onPostExecute(result);
					// The dialog is dismissed before the outcome is checked, on both paths.
					progressDialog.dismiss();
					if (result) {
						if (groupIndex >= 0) {
							listener.onGroupUpdated();
						}
						else {
							listener.onGroupCreated();
						}

						// Ticked non-members become members and unticked users stop being members;
						// both change lists are then cleared so the next save sends only newer
						// changes.
						originalUserIds.addAll(removedUserIds);
						removedUserIds.clear();
						originalUserIds.removeAll(addedUserIds);
						addedUserIds.clear();
						userAdapter.notifyDataSetChanged();
						// The group now exists, so deleting it becomes possible.
						removeButton.setVisibility(View.VISIBLE);
						Toast.makeText(getActivity(), R.string.user_group_updated, Toast.LENGTH_LONG).show();
					}
					else {
						Toast.makeText(getActivity(), R.string.update_failed, Toast.LENGTH_LONG)
								.show();
					}
					// savedIndex is set before the member updates, so even when they fail the
					// fragment switches to the saved group and the next save updates it instead of
					// creating another.
					if (savedIndex >= 0) { // the new group is now in the cache
						groupIndex = savedIndex;
					}

				}

				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					name = nameInput.getText().toString();
					description = descriptionInput.getText().toString();

					progressDialog = ProgressDialog.show(getActivity(),
							getString(R.string.update),
							getString(R.string.update_usergroup));
				}
			}.execute();
		}
	}

	private void deleteGroup() {
		// At least one group must remain in the cache, so deleting the only group is refused.
		if (ControlPanelCache.getUserGroups().size() <= 1) {
			Toast.makeText(getActivity(), R.string.minimum_required_usergroup,
					Toast.LENGTH_LONG).show();
			return;
		}

		new AsyncTask<Void, Void, Void>() {
			private ProgressDialog progressDialog;

			@Override
			protected Void doInBackground(Void... params) {
				// Relies on groupIndex >= 0; the remove button is hidden until the group exists.
				UserGroupWithTasks group = ControlPanelCache.getUserGroups().get(groupIndex);
				NCheckServiceObject<Object> result = MainController
						.getInstance()
						.getDataService()
						.deleteUserGroup(String.valueOf(group.getUserGroupId()));
				if (result != null && result.getCode() == ReturnCode.Ok) {
					// The cache changes only when the service reports Ok.
					ControlPanelCache.removeUserGroup(groupIndex);
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				progressDialog.dismiss();
				// The listener is told of the deletion whatever the service returned.
				listener.onGroupDeleted();

			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				progressDialog = ProgressDialog.show(getActivity(),
						getString(R.string.remove),
						getString(R.string.remove_usergroup));
			}
		}.execute();

	}

	private boolean validateInput() {
		// Reset errors.
		nameInput.setError(null);
		descriptionInput.setError(null);

		boolean cancel = false;

		// Check for a valid name.
		if (nameInput.getText() == null
				|| nameInput.getText().toString().length() == 0) {
			nameInput.setError(getString(R.string.msg_wrong_name));
			cancel = true;
		}
		else if (descriptionInput.getText() == null
				|| descriptionInput.getText().toString().length() == 0) {
			descriptionInput.setError(getString(R.string.msg_wrong_discription));
			cancel = true;
		}

		if (cancel) {
			// There was an error; don't attempt save.
			return false;
		}
		return true;
	}

	public void setListener(GroupChangeListener listener) {
		this.listener = listener;
	}

	/** Called when the fragment is created
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getArguments().containsKey("usergroupIndex")) {
			// The index is stored as a long in the arguments and narrowed to int here.
			groupIndex = (int) getArguments().getLong("usergroupIndex");
		}

	}
	/** Called when the fragment's UI is to be created.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_detail_usergroup,
				container, false);

		userAdapter = new ArrayAdapter<ActiveUserView>(getActivity(),
				android.R.layout.simple_list_item_multiple_choice, activeUsers);
		nameInput = (EditText) rootView.findViewById(R.id.text_usergroup_name);
		descriptionInput = (EditText) rootView
				.findViewById(R.id.text_usergroup_description);
		userList = (ListView) rootView.findViewById(R.id.list_users);
		userList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		// Runs asynchronously; the list is bound and ticked after this view has been returned.
		loadGroupUsers();
		Button saveButton = (Button) rootView.findViewById(R.id.buttonSave);
		saveButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				saveGroup();
			}
		});
		removeButton = (Button) rootView.findViewById(R.id.buttonRemove);
		searchInput = (EditText) rootView.findViewById(R.id.search_users);

		// don't show remove button for new usergroups
		if (groupIndex < 0) {
			removeButton.setVisibility(View.GONE);
		}

		removeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				new AlertDialog.Builder(getActivity())
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle(getString(R.string.confirm_delete))
						.setMessage(
								getString(R.string.want_to_remove_the_user_group))
						.setPositiveButton(getResources().getString(R.string.yes),
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										deleteGroup();
									}
								}).setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								return;
							}
						}).show();

			}
		});

		searchInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence text, int start,
					int lengthBefore, int lengthAfter) {
				// when the text changes, filter the list
				userAdapter.getFilter().filter(text.toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable editable) {
			}
		});
		userAdapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				super.onChanged();
				// this is needed to check the original users after any
				// filtering
				for (int i = 0; i < userAdapter.getCount(); i++) {
					Long userId = userAdapter.getItem(i).getUserId();
					// A row is ticked if it was newly ticked, or it is a member that was not
					// unticked; for example, member 5 after being unticked is in addedUserIds and
					// stays unticked after any filter.
					if (removedUserIds.contains(userId)
							|| (originalUserIds.contains(userId) && !addedUserIds
									.contains(userId))) {
						userList.setItemChecked(i, true);
					}
					else {
						userList.setItemChecked(i, false);
					}
				}
			}
		});
		userList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(android.widget.AdapterView<?> parent,
					View view,
					int position, long id
			) {
        checkedPositions = userList.getCheckedItemPositions();

				Long userId = userAdapter.getItem(position).getUserId();
				// userId is a boxed Long, so remove takes the remove(Object) overload and deletes
				// by value, not by position.
				if (checkedPositions.get(position)) { // checked
					if (!originalUserIds.contains(userId)) {
						removedUserIds.add(userId);
					}
					// Ticking again cancels an earlier untick of the same user.
					addedUserIds.remove(userId);
				}
				else { // unchecked
					removedUserIds.remove(userId);
					// Unticking cancels a pending tick and records the user for removal, whether
					// or not they were an original member.
					addedUserIds.add(userId);
				}
			}
		});
		return rootView;
	}

	public interface GroupChangeListener {
		void onGroupCreated();

		void onGroupUpdated();

		void onGroupDeleted();
	}
}
