/*
 * Holds the control panel's working data in static fields: user groups, attached tasks and active
 * users fetched from the data service, plus the current user. loadAll clears everything and
 * refills it in a fixed order, and the add, update and remove methods then edit the same lists in
 * place. The getters hand out these live lists, so every screen reading them shares one copy and
 * sees edits at once.
 */
package com.pelnenor.ncheck.ui.activity.controlpanel.common;

import com.pelnenor.ncheck.control.AppSettings;
import com.pelnenor.ncheck.control.MainController;
import com.pelnenor.ncheck.dataService.DataAdapter;
import com.pelnenor.ncheck.dataService.bo.Task;
import com.pelnenor.ncheck.dataService.bo.User;
import com.pelnenor.ncheck.dataService.bo.UserGroup;
import com.pelnenor.ncheck.dataService.bo.UserGroupWithTasks;
import com.pelnenor.ncheck.dataService.bo.common.UserGroupRole;
import com.pelnenor.ncheck.dataService.bo.util.NCheckServiceObject;
import com.pelnenor.ncheck.dataService.bo.util.ReturnCode;
import com.pelnenor.ncheck.dataService.bo.view.ActiveUserView;
import com.pelnenor.ncheck.dataService.bo.view.TaskWithGroups;
import com.pelnenor.ncheck.dataService.util.DateUtils;
import com.pelnenor.ncheck.logging.AppLogger;

import java.util.ArrayList;
import java.util.List;

public class ControlPanelCache {
    private static final String TAG = "a";

    /**
     * Set from the group whose role is AllCommonUsers during loading; clearAll resets it to -1,
     * which remains if no such group arrives and is then sent as-is to the active-user query.
     */
    private static long allCommonUsersGroupId;
    private static User currentUser;
    /**
     * One reusable search key for removeActiveUser; only its user id is ever set.
     */
    private static final ActiveUserView lookupUser = new ActiveUserView();
    private static final UserGroupRole defaultRole = UserGroupRole.ClientAdmin;

    private static final List<UserGroupWithTasks> userGroups = new ArrayList<>();
    private static final List<TaskWithGroups> attachedTasks = new ArrayList<>();
    private static final List<ActiveUserView> activeUsers = new ArrayList<>();

    public static long getAllCommonUsersGroupId() {
        return allCommonUsersGroupId;
    }

    public static long getCustomerId() {
        // use always 1
        return 1L;
    }

    // The ids below fill the data service's customer id slot, as getCustomerId does.
    public static long getCommonUsersGroupId() {
        return getCustomerId();
    }

    public static long getCurrentUserId() {
        return getCustomerId();
    }

    public static long getOperatorId() {
        return getCustomerId();
    }

    public static long getStationId() {
        return getCustomerId();
    }

    public static long getCurrentId() {
        return getCustomerId();
    }

    /**
     * The position indexes the live group list; a value outside 0 to size minus 1 throws
     * IndexOutOfBoundsException from ArrayList.
     */
    public static void removeUserGroup(int position) {
        userGroups.remove(position);
    }

    public static void removeActiveUser(long userId) {
        // The removal finds a cached user only if ActiveUserView equality matches on the id set
        // here; with no match the list is left as it was.
        lookupUser.setUserId(userId);
        activeUsers.remove(lookupUser);
    }

    public static void addOrUpdateTask(Task task) {
        // An existing entry is updated in place through setValues, so views holding it keep a
        // valid reference; a new task is wrapped in a TaskWithGroups before being appended.
        int idx = attachedTasks.indexOf(task);

        if (idx >= 0) {
            attachedTasks.get(idx).setValues(task);
        } else {
            attachedTasks.add(new TaskWithGroups(task));
        }
    }

    public static void setCurrentUser(User user) {
        currentUser = user;
    }

    /**
     * The search key carries only the group id. A matching entry keeps its object and gets its
     * name and description refreshed. Otherwise a copy of the saved group is appended.
     */
    public static void addOrUpdateUserGroup(UserGroup userGroup) {
        UserGroupWithTasks lookupGroup = new UserGroupWithTasks();
        lookupGroup.setUserGroupId(userGroup.getUserGroupId());
        int idx = userGroups.indexOf(lookupGroup);
        UserGroupWithTasks current;

        if (idx >= 0) {
            current = userGroups.get(idx);
            current.setName(userGroup.getName());
            current.setDescription(userGroup.getDescription());
            current.setUserGroupId(userGroup.getUserGroupId());
        } else {
            current = new UserGroupWithTasks(userGroup);
            current.setSystemId(userGroup.getSystemId());
            userGroups.add(current);
        }
    }

    public static void addOrUpdateActiveUser(ActiveUserView user) {
        int idx = activeUsers.indexOf(user);
        ActiveUserView current;

        // Known users are updated field by field instead of being replaced, keeping the cached
        // object; an unknown user is appended as the passed object itself, so later changes the
        // caller makes to it show in the cache.
        if (idx >= 0) {
            current = activeUsers.get(idx);
            current.setIsOnline(user.is_isOnline());
            current.setFirstName(user.getFirstName());
            current.setLastName(user.getLastName());
            current.setLoginName(user.getLoginName());
            current.setEmailAddress(user.getEmailAddress());
            current.setStatus(user.getStatus());
            current.setPhoto(user.getPhoto());
        } else {
            activeUsers.add(user);
        }
    }

    /**
     * Runs clear, then groups, tasks and users in that order, skipping every step after the first
     * failure. Groups must come first because loadActiveUsers queries with the group id they set.
     * Progress goes 10, 20, 30, 50, 100; a failure skips the later intermediate values but 100 is
     * still reported. Example: if loadAttachedTasks fails, the listener sees 10, 20, 30, 100 and
     * loadAll returns false.
     */
    public static boolean loadAll(final ProgressListener listener) {
        boolean result = true;

        if (listener != null) listener.onProgress(10);

        clearAll();

        if (listener != null) listener.onProgress(20);

        if (result) result = loadUserGroups();

        if (result && listener != null) listener.onProgress(30);

        if (result) result = loadAttachedTasks();

        if (result && listener != null) listener.onProgress(50);

        if (result)  result = loadActiveUsers();

        if (listener != null) listener.onProgress(100);

        return result;
    }

    public static interface ProgressListener {
        void onProgress(int progress);
    }

    public static UserGroupRole getDefaultRole() {
        return defaultRole;
    }

    public static void removeAttachedTask(int position) {
        attachedTasks.remove(position);
    }

    public static User getCurrentUser() {
        return currentUser;
    }

    public static List<ActiveUserView> getActiveUsers() {
        return activeUsers;
    }

    public static List<UserGroupWithTasks> getUserGroups() {
        return userGroups;
    }

    public static List<TaskWithGroups> getAttachedTasks() {
        return attachedTasks;
    }

    private static void clearAll() {
        activeUsers.clear();
        userGroups.clear();
        attachedTasks.clear();
        // Resetting to -1 keeps an id from an earlier load from carrying over into the next query.
        allCommonUsersGroupId = -1L;
    }

    private static boolean loadAttachedTasks() {
        boolean result = false;

        NCheckServiceObject<List<TaskWithGroups>> attachedTasksSO =
                MainController.getInstance().getDataService().getAttachedTasksFromCustomer(AppSettings.getDeviceId());

        // Success here needs only an Ok return code; a null value list still counts as success and
        // leaves the task list empty.
        if (attachedTasksSO != null && attachedTasksSO.getCode() == ReturnCode.Ok) {
            result = true;

            List<TaskWithGroups> attachedTasksVal = attachedTasksSO.getValue();

            if (attachedTasksVal != null) {
                attachedTasks.addAll(attachedTasksVal);
            }
        } else {
            AppLogger.logInfo(TAG, "GetAttachedTasksFromCustomer failed!");
        }

        return result;
    }

    private static boolean loadUserGroups() {
        boolean result = false;
        NCheckServiceObject<List<UserGroupWithTasks>> userGroupsSO =
                MainController.getInstance().getDataService().getUserGroupsWithTasks("" + getCustomerId(), -1, -1);

        // Unlike task loading, an Ok code with a null value list counts as failure here.
        if (userGroupsSO != null && userGroupsSO.getCode() == ReturnCode.Ok) {
            List<UserGroupWithTasks> userGroupsVal = userGroupsSO.getValue();

            if (userGroupsVal != null) {
                result = true;

                for (UserGroupWithTasks userGroup : userGroupsVal) {
                    // Only Common groups are cached for display; if several AllCommonUsers groups
                    // arrive, the last one's id is kept.
                    if (userGroup.getRole() == UserGroupRole.Common) {
                        userGroups.add(userGroup);
                    }

                    if (userGroup.getRole() == UserGroupRole.AllCommonUsers) {
                        allCommonUsersGroupId = userGroup.getUserGroupId();
                    }
                }
            }
        }

        return result;
    }

    private static boolean loadActiveUsers() {
        boolean result = true;
        // Clearing again here means paging always starts from an empty list.
        activeUsers.clear();
        boolean done = false;
        int startPosition = 0;

        // Pages through the service 100 users at a time; a page shorter than 100, or a null page,
        // ends the loop. Example: 250 users gives requests at 0, 100 and 200 returning 100, 100
        // and 50, and the 50 ends it. With exactly 200 users a third request returns an empty
        // page, which also ends it.
        do {
            AppLogger.logInfo(TAG, "Load Userlist.  index:" + startPosition);
            NCheckServiceObject<List<ActiveUserView>> activeUsersSO = DataAdapter.getDatabase().getActiveUserList(
                    getCustomerId() + "", allCommonUsersGroupId + "", startPosition, 100,
                    "TimeStamp",
                    DateUtils.EPOCH, true, false);

            // A failed page ends loading with false, but users from earlier pages stay in the
            // list.
            if (activeUsersSO == null || activeUsersSO.getCode() != ReturnCode.Ok) {
                result = false;
                done = true;
            } else {
                if (activeUsersSO.getValue() != null) {
                    activeUsers.addAll(activeUsersSO.getValue());
                    startPosition += 100;

                    if (activeUsersSO.getValue().size() < 100) {
                        done = true; // this was the last set of users
                    }
                } else {
                    done = true; // no further users returned
                }
            }
        } while (!done);

        return result;
    }
}
