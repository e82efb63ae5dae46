/*
 * Keeps an in-memory copy of the user list fetched from the server, and a short list of recent
 * users ordered newest log time first, with both lists guarded by one lock. updateUserList does a
 * paged full load while the cache is empty and a delta load after that, merging results into
 * activeUsers and refreshing recentUsers. updateUserStatuses separately pulls status changes for
 * the current group into recentUsers. Each update is skipped unless the given time is past its own
 * stored timestamp. reset clears both lists and timestamps, so the next updateUserList starts
 * again with a full load.
 */
package com.pelnenor.ncheck.control;

import com.pelnenor.ncheck.dataService.bo.common.UserStatus;
import com.pelnenor.ncheck.dataService.bo.util.NCheckServiceObject;
import com.pelnenor.ncheck.dataService.bo.util.ReturnCode;
import com.pelnenor.ncheck.dataService.bo.view.ActiveUserView;
import com.pelnenor.ncheck.dataService.util.DateUtils;
import com.pelnenor.ncheck.logging.AppLogger;
import com.pelnenor.ncheck.logging.SettingsManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class ActiveUserCache {

    private static final String TAG = "h";
    private static ActiveUserCache instance;
    /**
     * Starting at time 0 lets the first updateUserList call with any later time run.
     */
    private Date lastLoadTime = new Date(0);
    /**
     * Starts at time 0 for the same reason, so the first updateUserStatuses call with a later time
     * queries the server.
     */
    private Date lastStatusUpdateTime = new Date(0);
    /**
     * Full user list. Known entries are updated in place by field copy, so objects handed out
     * earlier see the new values.
     */
    private final List<ActiveUserView> activeUsers = new ArrayList<>();
    private final Object lock = new Object();
    /**
     * Holds at most 50 users after each update, newest lastLogTime first. For the same user it may
     * hold a different instance than activeUsers does.
     */
    private LinkedList<ActiveUserView> recentUsers = new LinkedList<>();

    private ActiveUserCache() {
    }

    /**
     * Creates the instance on the first call and returns that same one afterwards.
     */
    public static ActiveUserCache getInstance() {
        if (instance == null) {
            instance = new ActiveUserCache();
        }
        return instance;
    }

    /**
     * Removes from both lists by ActiveUserView equality against a view that carries only the id;
     * an unknown id changes nothing.
     */
    public void removeUser(long id) {
        ActiveUserView tmp = new ActiveUserView();
        tmp.setUserId(id);
        synchronized (lock) {
            activeUsers.remove(tmp);
            recentUsers.remove(tmp);
        }
    }

    public void updateUserList(Date currentTime) {

        synchronized (lock) {
            // Runs only when currentTime is after lastLoadTime, which the end of this block sets
            // to one second past the call time.
            if (this.lastLoadTime.getTime() < currentTime.getTime()) {

                List<ActiveUserView> users = null;

                // An empty activeUsers means a first load or a load after reset; after that, only
                // changes are requested.
                if (activeUsers.size() == 0) {
                    // First load: fetch the whole list page by page
                    boolean finished = false;
                    int pageIndex = 0;
                    int pageSize = 100;
                    users = new ArrayList<>();
                    do {
                        AppLogger.logInfo(TAG, "Load Userlist.  index:" + pageIndex);
                        NCheckServiceObject<List<ActiveUserView>> sv =
                                ServerCalls.getActiveUsers(pageIndex, pageSize, "TimeStamp", DateUtils.EPOCH, true, true);
                        if (sv != null && sv.getCode() == ReturnCode.Ok && sv.getValue() != null) {
                            users.addAll(sv.getValue());
                            // pageIndex advances by pageSize and acts as an offset: 0, 100, 200.
                            // With 250 users the pages hold 100, 100 and 50, and the short third
                            // page ends the loop; with exactly 200 users a third, empty page ends
                            // it.
                            pageIndex = pageIndex + pageSize;
                            if (sv.getValue().size() < pageSize) {
                                finished = true;
                            }
                        } else {
                            // A failed page stops paging, the users already gathered are dropped
                            // and lastLoadTime stays, so the next call retries the full load.
                            return;
                        }
                    } while (!finished);
                } else {
                    // Delta request passing -1 for index and size. When it fails, users stays null
                    // and nothing is merged, yet lastLoadTime still advances below.
                    NCheckServiceObject<List<ActiveUserView>> sv =
                            ServerCalls.getActiveUsers(-1, -1, "TimeStamp", new Date(this.lastLoadTime.getTime() - 1000L), true, true);
                    StringBuilder logInfo = new StringBuilder();
                    logInfo.append("Load Userlist\n UpdateTime: ").append(DateUtils.formatDateTimeMillis(currentTime)).
                            append(" lastUserLoadedTime: ").append(DateUtils.formatDateTimeMillis(this.lastLoadTime));
                    AppLogger.logInfo(TAG, logInfo.toString());
                    if (sv != null && sv.getCode() == ReturnCode.Ok) {
                        users = sv.getValue();
                    }
                }
                if (users != null && users.size() > 0) {
                    try {
                        ActiveUserView newUser;
                        ActiveUserView cachedUser;
                        int index;
                        for (Iterator<ActiveUserView> it = users.iterator(); it.hasNext(); ) {
                            newUser = it.next();
                            // Matching uses ActiveUserView equality, the same rule removeUser
                            // relies on with id-only views.
                            index = activeUsers.indexOf(newUser);
                            if (index >= 0) {
                                // A known user is updated field by field on the cached object
                                // rather than replaced, so references held elsewhere stay current.
                                cachedUser = activeUsers.get(index);
                                cachedUser.setIsOnline(newUser.is_isOnline());
                                cachedUser.setLastLogTime(newUser.getLastLogTime());
                                cachedUser.setFirstName(newUser.getFirstName());
                                cachedUser.setLastName(newUser.getLastName());
                                cachedUser.setLoginName(newUser.getLoginName());
                                cachedUser.setStatus(newUser.getStatus());
                                cachedUser.setEmailAddress(newUser.getEmailAddress());
                                cachedUser.setPhoto(newUser.getPhoto());
                            } else {
                                activeUsers.add(newUser);
                            }
                            // Drops the earlier entry for this user, so the fresh view takes its
                            // place instead of sitting beside it.
                            if (recentUsers.remove(newUser)) {
                                AppLogger.logInfo(TAG, "Old record removed from status list:" + newUser.getFirstName());
                            }
                            // Only Active users are re-added, and only while fewer than 50 are
                            // listed, so a user who is no longer Active leaves recentUsers.
                            if (recentUsers.size() < 50 && newUser.getStatus() == UserStatus.Active) {
                                recentUsers.addFirst(newUser);
                            }
                        }
                        // Sorts by lastLogTime descending: rhs is compared with lhs, so an entry
                        // logged at 10:05 comes before one logged at 10:01.
                        Collections.sort(recentUsers, new Comparator() {
                            @Override
                            public int compare(Object lhs, Object rhs) {
                                return compareLastLogTime((ActiveUserView) lhs, (ActiveUserView) rhs);
                            }

                            public int compareLastLogTime(ActiveUserView lhs, ActiveUserView rhs) {
                                return (rhs.getLastLogTime().compareTo(lhs.getLastLogTime()));
                            }
                        });
                    } catch (Exception e) {
                        // A failure mid-merge leaves the users merged so far in place, and the
                        // timestamp below still moves forward.
                        AppLogger.logInfo(TAG, "UpdateUserStatus failed\n" + e.toString());
                    }
                }
                // The next load needs a time past currentTime plus 1 s. For a call at
                // 10:00:00.000, the next call must be after 10:00:01.000, and its delta query
                // starts at 10:00:00.000.
                lastLoadTime = new Date(currentTime.getTime() + 1000L);
            }
        }
    }

    /**
     * With activeUsers empty afterwards, the next updateUserList does a full paged load.
     */
    public void reset() {
        synchronized (lock) {
            this.lastLoadTime = DateUtils.EPOCH;
            this.lastStatusUpdateTime = DateUtils.EPOCH;
            this.activeUsers.clear();
            this.recentUsers.clear();
        }
    }

    public boolean updateUserStatuses(Date currentTimeMillis) {
        synchronized (lock) {
            // A skipped call returns false without any server request.
            if (this.lastStatusUpdateTime.getTime() < currentTimeMillis.getTime()) {
                // Asks for up to 50 status changes since lastStatusUpdateTime, for the last chosen
                // group or, when the stored group id is negative, for the all-common-users group.
                NCheckServiceObject<List<ActiveUserView>> sv = MainController.getInstance().getDataService()
                        .getUserStatuses(String.valueOf(AppSettings.getDeviceId()),
                                String.valueOf(SettingsManager.getInstance().getLastGroupId() >= 0L ?
                                        SettingsManager.getInstance().getLastGroupId() : AppSettings.getAllCommonUsersGroupId()),
                                0, 50, "TimeStamp", lastStatusUpdateTime, true, true);
                if (sv != null && sv.getValue() != null && sv.getValue().size() > 0) {
                    StringBuilder logInfo = new StringBuilder();
                    logInfo.append("Update Userlist\n UpdateTime: ").append(DateUtils.formatDateTimeMillis(currentTimeMillis)).
                            append(" LastUserStatusUpdatedTime: ").append(DateUtils.formatDateTimeMillis(lastStatusUpdateTime));
                    AppLogger.logInfo(TAG, logInfo.toString());
                    try {
                        // Walking the response backwards with addFirst leaves its first element at
                        // the front; the sort below then sets the final order.
                        for (int i = sv.getValue().size() - 1; i >= 0; i--) {
                            ActiveUserView activeUser = sv.getValue().get(i);
                            int index = recentUsers.indexOf(activeUser);
                            if (index >= 0)
                            {
                                recentUsers.remove(index);
                            }
                            recentUsers.addFirst(activeUser);
                        }
                    } catch (Exception e) {
                        AppLogger.logInfo(TAG, "UpdateUserStatus failed\n" + e.toString());
                    }
                    Collections.sort(recentUsers, new Comparator() {
                        @Override
                        public int compare(Object lhs, Object rhs) {
                            return compareLastLogTime((ActiveUserView) lhs, (ActiveUserView) rhs);
                        }

                        public int compareLastLogTime(ActiveUserView lhs, ActiveUserView rhs) {
                            return (rhs.getLastLogTime().compareTo(lhs.getLastLogTime()));
                        }
                    });
                    // Keep only the 50 most recent entries
                    if (recentUsers.size() > 50) {
                        // Removes everything after the 50th entry in place; with 53 entries,
                        // indices 50 to 52 go.
                        recentUsers.subList(50, recentUsers.size()).clear();
                    }
                    // The timestamp advances only when changes arrived. An empty or failed
                    // response keeps it, so the next call repeats the same since-time.
                    lastStatusUpdateTime = new Date(currentTimeMillis.getTime() + 1000L);
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        }
    }

    /**
     * Looks the id up in activeUsers by equality with an id-only view, and returns null when the
     * user is not cached.
     */
    public byte[] getUserPhoto(long id) {
        ActiveUserView tmp = new ActiveUserView();
        tmp.setUserId(id);
        int index = activeUsers.indexOf(tmp);
        if (index >= 0) {
            return activeUsers.get(index).getPhoto();
        }
        return null;
    }

    /**
     * Returns the cache's own list, not a copy.
     */
    public List<ActiveUserView> getActiveUsers() {
        return activeUsers;
    }

    /**
     * Returns the live recent list, so it reflects later adds, sorts and trims.
     */
    public List<ActiveUserView> getRecentUsers() {
        return recentUsers;
    }

    public Date getLastLoadTime() {
        return lastLoadTime;
    }

    public Date getLastStatusUpdateTime() {
        return lastStatusUpdateTime;
    }
}
