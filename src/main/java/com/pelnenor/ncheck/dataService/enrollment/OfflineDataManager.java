/*
 * Keeps one process-wide manager that opens a per-repository SQLite file under the offline
 * directory and wires an EnrollmentService and a BiometricMatcher to it. It pulls changed users
 * and their identification records from the host adapter, pushes queued offline event logs to the
 * host, and pulls peripheral and peripheral-pair lists. The guid, lastUpdateTime and the updating,
 * initializing and appActive flags are shared between caller threads and the worker threads this
 * class starts. init must run before getInstance returns anything but null. initializeRepository
 * must set a guid before updateUsers will do any work.
 */
package com.pelnenor.ncheck.dataService.enrollment;

import android.content.Context;
import android.content.res.AssetManager;

import com.pelnenor.ncheck.control.AppSettings;
import com.pelnenor.ncheck.control.DeviceSettings;
import com.pelnenor.ncheck.dataService.DataAdapter;
import com.pelnenor.ncheck.dataService.attendance.query.DatabaseHelper;
import com.pelnenor.ncheck.dataService.attendance.query.DatabaseUpgrader;
import com.pelnenor.ncheck.dataService.bo.DbSetting;
import com.pelnenor.ncheck.dataService.bo.IdentificationRecord;
import com.pelnenor.ncheck.dataService.bo.OfflineEventLogData;
import com.pelnenor.ncheck.dataService.bo.Peripheral;
import com.pelnenor.ncheck.dataService.bo.PeripheralPair;
import com.pelnenor.ncheck.dataService.bo.SyncEventData;
import com.pelnenor.ncheck.dataService.bo.User;
import com.pelnenor.ncheck.dataService.bo.common.UserStatus;
import com.pelnenor.ncheck.dataService.bo.util.NCheckServiceObject;
import com.pelnenor.ncheck.dataService.bo.util.ReturnCode;
import com.pelnenor.ncheck.dataService.bo.util.TaskEnrollmentStatusCode;
import com.pelnenor.ncheck.dataService.bo.view.ActiveUserView;
import com.pelnenor.ncheck.dataService.service.BiometricMatcher;
import com.pelnenor.ncheck.dataService.storage.database.DaoManager;
import com.pelnenor.ncheck.dataService.util.DateUtils;
import com.pelnenor.ncheck.logging.AppLogger;
import com.pelnenor.ncheck.logging.AppStorage;
import com.pelnenor.ncheck.logging.NoOp;
import com.pelnenor.ncheck.logging.SettingsManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/***
 * Manages Offline operation synchronization.
 *
 */
public class OfflineDataManager {

    /**
     * Tag passed to every AppLogger call in this class.
     */
    private static final String TAG = "b";
    private final Context context;
    /**
     * Receives progress and completion callbacks; updateUsers and initializeRepository check it
     * for null before each call.
     */
    private UpdateListener listener;
    /**
     * Millisecond time of the newest user change already pulled; updateUsers runs only for a
     * larger maxUpdateTime and asks the host for changes from one second after this value.
     */
    private long lastUpdateTime;
    /**
     * Cleared by setAppActive(false); the user update loop and the event log sync loop stop once
     * it is false.
     */
    private boolean appActive = true;
    /**
     * Set while an updateUsers worker runs, so that overlapping calls are declined instead of
     * starting a second worker.
     */
    private boolean updating = false;
    /**
     * True from the start of initializeRepository until its background matcher initialization
     * finishes; updateUsers declines while it is set.
     */
    private boolean initializing = false;
    private boolean syncing = false;
    /**
     * Matcher for the current repository; initializeRepository destroys it and replaces it for
     * each new repository.
     */
    private BiometricMatcher offlineStore;
    /**
     * Repository id of the open store, compared ignoring case in initializeRepository; null until
     * a repository is initialized, and a running user update stops when it differs from the id the
     * update started with.
     */
    private String guid;

    /**
     * Registered a call back for user list update listener
     */
    public interface UpdateListener {
        /**
         * Receives a percentage from 0 to 100 that counts users already stored plus users
         * processed in this run.
         */
        void onProgress(int progress);
        /**
         * Fired after a user update loop and also after matcher initialization ends.
         */
        void onUpdateFinished();
        void onSyncStarted();
        void onSyncResult(boolean successful);
        /**
         * Forwards the raw progress codes reported by the matcher during initialization.
         */
        void onSyncProgress(int resultCode);
    }

    public enum SyncStage {
        UPDATE, EVENTLOGS_SYNCHRONIZING,
        EVENTLOGS_SYNCHRONIZED
    }

    /**
     * Stays null until init runs.
     */
    private static OfflineDataManager instance;

    /**
     * resetState leaves guid null and lastUpdateTime at DateUtils.EPOCH, so no user update can run
     * before a repository is initialized.
     */
    private OfflineDataManager(Context context) {
        this.context = context;
        resetState();
    }

    public static OfflineDataManager getInstance() {
        return instance;
    }

    /***
     * Initializes Offline data manager
     *
     * @param context       Application's context
     * @param updateListener The status update listener
     */
    public static void init(Context context, UpdateListener updateListener) {
        // Each call builds a fresh instance, so guid, update time and flags start over and the new
        // listener replaces the old one.
        instance = new OfflineDataManager(context);
        instance.listener = updateListener;
    }

    /**
     * Open database file from offline db schema
     *
     * @param guid String representing feature database id
     * @return DaoManager object for the database
     */
    private DaoManager openOfflineDatabase(String guid) {
        // Open offline data base
        AppLogger.logInfo(TAG, "Reseting the Offline database");
        // Opening a database clears the updating flag as a side effect.
        updating = false;
        // A null or empty id falls back to a fixed name, so all such calls share TempData.db.
        if (guid == null || guid.length() == 0) {
            guid = "TempData";
        }
        // For guid "abc" the path is OFFLINE_DIR plus the file separator plus "abc.db".
        String databasePath = AppStorage.OFFLINE_DIR + DataAdapter.fileSeparator + guid + ".db";

        String newDatabaseDirectory = AppStorage.OFFLINE_DIR;
        File databaseFile = new File(databasePath);
        // An existing file is reused as it is; only a missing file is created from the bundled
        // template.
        if (!databaseFile.exists()) {
            // Check if folder exists
            File dataDir = new File(newDatabaseDirectory);
            if (!dataDir.exists()) {
                AppLogger.logInfo(TAG, "Directory not exist, Creating new directory!");
                dataDir.mkdirs();
            }

            AppLogger.logInfo(TAG, "Offline record file not exist, Creating new file!");
            // Database doesn't exist, copy preloaded version from assets folder.
            AssetManager assetManager = context.getResources().getAssets();
            InputStream inputStream = null;
            OutputStream outputStream = null;
            try {
                // Copies the "Offline.db" asset in 1024-byte chunks until read reports no more
                // bytes.
                inputStream = assetManager.open("Offline.db");
                if (inputStream != null) {
                    outputStream = new FileOutputStream(databasePath, true);
                    byte[] buffer = new byte[1024];
                    int length;
                    while ((length = inputStream.read(buffer)) > 0) {
                        outputStream.write(buffer, 0, length);
                    }
                    outputStream.close();
                    inputStream.close();
                }
                // Upgrades run only right after a fresh copy, never for an existing file.
                DatabaseUpgrader.upgradeAllDatabases(context);
            } catch (FileNotFoundException fileNotFoundException) {
                fileNotFoundException.printStackTrace();
                AppLogger.logError(TAG, "File not found Offline", fileNotFoundException);
            } catch (Exception exception) {
                exception.printStackTrace();
                AppLogger.logError(TAG, "Exception", exception);
            }
        } else {
            AppLogger.logInfo(TAG, "Offline record file already exists");
        }
        // The DaoManager returned is built over the helper for this exact path.
        DatabaseHelper driver = DatabaseHelper.getInstance(context, databasePath);
        return new DaoManager(driver);
    }

    /**
     * Leaves initializing, syncing, offlineStore and listener untouched.
     */
    private void resetState() {
        guid = null;
        lastUpdateTime = DateUtils.EPOCH.getTime();
        appActive = true;
        updating = false;
    }

    public void deleteUserData(long userID) {
        // Stores an empty record list with the flag set to true, then removes the user, passing -1
        // as the first argument.
        DataAdapter.getListener().updateIdentificationRecords(userID, new ArrayList<IdentificationRecord>(), true);
        DataAdapter.getListener().removeUser(-1L, userID);
    }

    public void removeUserFromGroup(long userId, long groupId) {
        List<Long> userList = new ArrayList<>();
        // Wraps the single id in a list because the listener only takes batches, and passes the
        // group id as a string.
        userList.add(userId);
        DataAdapter.getListener().removeUsersFromGroup(String.valueOf(groupId), userList);
    }

    /**
     * Sync users changed since the last update time from the host
     *
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void updateUsers(final long maxUpdateTime, final String repoGuid) {

        // All five conditions must hold; for example lastUpdateTime 1000 and maxUpdateTime 1000
        // fail the newer-than test, and the else branch logs the reason.
        if (!updating && appActive && !initializing && maxUpdateTime > lastUpdateTime && guid != null) {
            // Set on the calling thread before the worker starts, so a second call made in between
            // sees it and declines.
            updating = true;
            // Five minutes is 300000 ms; a host time further ahead than that is only logged and
            // the update still proceeds.
            if (maxUpdateTime > System.currentTimeMillis() + (60000 * 5)) {
                AppLogger.logInfo(TAG, "Invalid update time detected!!!!!  Device time is lower than Server time."
                        + " Update Time: " + DateUtils.DATE_TIME_FORMAT.format(new Date(maxUpdateTime))
                        + " Client Time: " + DateUtils.DATE_TIME_FORMAT.format(new Date(System.currentTimeMillis())));
            }
            new Thread(new Runnable() {
                @Override
                public void run() {

                    EnrollmentService adapter = (EnrollmentService) DataAdapter.getListener();
                    DataAdapter adapter1 = DataAdapter.getHostAdapter();
                    NCheckServiceObject userRetVal;
                    // With a saved group id of 0 or more, that group's users are fetched and added
                    // to both that group and the common group; otherwise only the common group is
                    // fetched.
                    long lastGroupId = SettingsManager.getInstance().getLastGroupId();
                    if (lastGroupId >= 0) {
                        userRetVal = adapter1.getActiveUserList(String.valueOf(AppSettings.getDeviceId()), String.valueOf(lastGroupId), -1, -1, "", new Date(lastUpdateTime + 1000), false, true);
                        List<Long> users = new ArrayList<>();
                        if (userRetVal != null && userRetVal.getCode() == ReturnCode.Ok && userRetVal.getValue() != null) {
                            for (ActiveUserView user : (List<ActiveUserView>) userRetVal.getValue()) {
                                users.add(user.getUserId());
                            }
                            adapter.addUsersToGroup(String.valueOf(lastGroupId), users);
                            adapter.addUsersToGroup(String.valueOf(AppSettings.getAllCommonUsersGroupId()), users);
                        }
                    } else {
                        userRetVal = adapter1.getActiveUserList(String.valueOf(AppSettings.getDeviceId()), String.valueOf(AppSettings.getAllCommonUsersGroupId()), -1, -1, "", new Date(lastUpdateTime + 1000), false, true);
                        List<Long> users = new ArrayList<>();
                        if (userRetVal != null && userRetVal.getCode() == ReturnCode.Ok && userRetVal.getValue() != null) {
                            for (ActiveUserView user : (List<ActiveUserView>) userRetVal.getValue()) {
                                users.add(user.getUserId());
                            }
                            adapter.addUsersToGroup(String.valueOf(AppSettings.getAllCommonUsersGroupId()), users);
                        }
                    }
                    // The same success test decides whether any users are saved and whether
                    // onUpdateFinished fires.
                    if (userRetVal != null && userRetVal.getCode() == ReturnCode.Ok && userRetVal.getValue() != null) {
                        AppLogger.logInfo(TAG, "Total loaded user: " + ((List) userRetVal.getValue()).size());
                        NCheckServiceObject<Long> retVal;
                        // Read once before the loop so stored users count as done; with 50 stored
                        // and 50 new, i=0 reports (0+50)*100/100 = 50 and i=49 reports 99.
                        int userCount = adapter.getUserCount();
                        for (int i = 0; i < ((List) userRetVal.getValue()).size() && appActive; i++) {
                            User opr = (User) ((List) userRetVal.getValue()).get(i);
                            if (listener != null) {
                                if (((List) userRetVal.getValue()).size() != 0) {
                                    listener.onProgress((i + userCount) * 100 / (((List) userRetVal.getValue()).size() + userCount));
                                } else {
                                    listener.onProgress(100);
                                }
                            }

                            // Compares against the singleton's current guid, so initializing
                            // another repository while this runs stops the loop at the next user.
                            if (!appActive || !repoGuid.equals(getInstance().guid)) {
                                AppLogger.logInfo(TAG, "Stop updating user list! for GUID: " + guid);
                                break;
                            } else {
                                // Records are fetched before the user is saved, and both calls
                                // must return Ok for the records to be stored.
                                NCheckServiceObject<List<IdentificationRecord>> servImage = adapter1.getIdentificationRecords(String.valueOf(opr.getUserId()), false);
                                retVal = adapter.saveUser(String.valueOf(opr.getUserId()), opr);
                                if (retVal != null && retVal.getCode() == ReturnCode.Ok && servImage != null && servImage.getCode() == ReturnCode.Ok) {
                                    AppLogger.logInfo(TAG, "Put user: " + retVal.getValue());


                                    List<IdentificationRecord> records;
                                    // A null record list from the host is treated as empty, which
                                    // still clears the user's records below.
                                    if (servImage.getValue() == null) {
                                        records = new ArrayList<>();
                                    } else {
                                        records = servImage.getValue();
                                    }
                                    AppLogger.logInfo(TAG, "Number of records: " + records.size());

                                    // Clear images before storing the records
                                    for (IdentificationRecord record : records) {
                                        // Images are cleared so that only the other record fields
                                        // are written locally.
                                        record.setImage(null);
                                    }

                                    // The last argument is true only when the user's status is
                                    // Deleted.
                                    adapter.updateIdentificationRecords(opr.getUserId(), records,
                                            opr.getStatus() == UserStatus.Deleted);
                                } else {
                                    AppLogger.logInfo(TAG, "Put user: " + opr.getUserId() + " Failed!");
                                    // Any failed user ends the loop for all remaining users.
                                    break;
                                }
                            }
                        }
                        if (listener != null) {
                            listener.onUpdateFinished();
                        }
                    }
                    // Set whatever the outcome, including a failed host call or an early break, so
                    // the next run queries from maxUpdateTime.
                    lastUpdateTime = maxUpdateTime;
                    AppLogger.logInfo(TAG, "New Last update time: " + DateUtils.DATE_TIME_FORMAT.format(new Date(lastUpdateTime)));
                    // Cleared last, after lastUpdateTime is set, so a new update can only start
                    // once this one is complete.
                    updating = false;
                }
            }).start();
        } else {
            // A null guid or a time that is not newer gets no specific message; only the time
            // comparison below is logged.
            if (updating) {
                AppLogger.logInfo(TAG, "User list updating in progress.");
            }
            if (!appActive) {
                AppLogger.logInfo(TAG, "App not active");
            }
            if (initializing) {
                AppLogger.logInfo(TAG, "Data service initializing in progress.");
            }

            AppLogger.logInfo(TAG, "Last update: " + DateUtils.DATE_TIME_FORMAT.format(new Date(lastUpdateTime))
                    + " New update: " + DateUtils.DATE_TIME_FORMAT.format(new Date(maxUpdateTime)));
        }

    }

    /**
     * Save settings to the offline database
     *
     * @param lDbSettings Settings to save
     */
    public void saveSettings(List<DbSetting> lDbSettings) {
         ((EnrollmentService) DataAdapter.getListener()).updateSettings(lDbSettings);
    }

    /**
     * Sets whether the application is active
     *
     * @param active : state of app
     */
    public void setAppActive(boolean active) {
        AppLogger.logInfo(TAG, "Is Application active:" +active);
        // Read by the worker loops on their next check; setting it to false does not stop them at
        // once.
        appActive = active;
    }


    /**
     * Initialize a Repository store at Offline
     *
     * @param newGuid String representing Feature database GUID
     * @return status of initialized
     */
    public boolean initializeRepository(String newGuid) {
        // Returns false without any change when a repository is already open and newGuid is null
        // or equal ignoring case; for example guid "ABC" and newGuid "abc" count as equal.
        if (guid != null &&
                (newGuid == null || this.guid.toLowerCase().equals(newGuid.toLowerCase()))) {

            // Only the log message differs between an initialization still running and one already
            // done.
            if (newGuid != null && this.guid.toLowerCase().equals(newGuid.toLowerCase()) && initializing) {
                AppLogger.logInfo(TAG, "Initializing in progress  GUID:" + newGuid);
            } else {
                AppLogger.logInfo(TAG, "Offline repository already initialized! GUID:" + newGuid);
            }
            return false;
        }
        // The previous matcher is destroyed before the new one is built.
        if (offlineStore != null) {
            offlineStore.destroy();
        }
        // Set before resetState so a concurrent updateUsers declines while the store is rebuilt.
        initializing = true;
        final String guid = newGuid;
        AppLogger.logInfo(TAG, "Initializing repository store! GUID:" + guid);
        // resetState clears guid, so the new guid must be assigned after it; a null newGuid keeps
        // guid null while TempData.db is opened.
        resetState();
        this.guid = guid;
        final DaoManager daoManager = openOfflineDatabase(guid);
        offlineStore = new BiometricMatcher();
        EnrollmentService enrollmentService = new EnrollmentService(offlineStore, daoManager);
        long lastGroupId = SettingsManager.getInstance().getLastGroupId();

        // The group id string, or null when no group is saved, is sent, and the returned Long is
        // used as the resume time for user updates.
        NCheckServiceObject<Long> retValue =enrollmentService.findUsersByLoginName(lastGroupId < 0 ? null : String.valueOf(lastGroupId));

        // Capped at the current time, so a stored time in the future resumes from now; a failed
        // lookup resumes from the epoch.
        lastUpdateTime = (retValue != null && retValue.getCode() == ReturnCode.Ok && retValue.getValue() != null) ?
                Math.min(System.currentTimeMillis(), retValue.getValue()) : DateUtils.EPOCH.getTime();

        DataAdapter.setEnrollmentService(enrollmentService);

        // Matcher initialization runs on its own thread, so this method returns true before the
        // matcher is ready and initializing is cleared only at the end.
        new Thread(new Runnable() {
            @Override
            public void run() {
                AppLogger.logInfo(TAG, "Offline manager matching service initialization");
                offlineStore.initialize(new BiometricMatcher.ProgressListener() {
                    @Override
                    public void onProgress(int resultCode) {
                        if (listener != null) {
                            listener.onSyncProgress(resultCode);
                        }
                    }
                }, daoManager);
                if (listener != null) {
                    listener.onUpdateFinished();
                }
                initializing = false;
            }
        }).start();

        return true;
    }

    /**
     * Synchronize Event logs
     */
    public boolean syncEventLogs(String customerId, String deviceID, String deviceCode, String guId) {
        // Runs on the caller's thread and blocks until no offline records remain or the app
        // becomes inactive.
        syncing = true;
        AppLogger.logInfo(TAG, "Synchronizing the event logs!");
        AppLogger.logInfo(TAG, "CustomerId: " + customerId + " DeviceID: " + deviceID + " DeviceCode: " + deviceCode + " GUID:" + guId);
        // Opens the database for the given id, which also clears the updating flag.
        final DaoManager daoManager = openOfflineDatabase(guId);

        AppLogger.logInfo(TAG, "Offline records available: " + daoManager.getOfflineEventLogDao().hasRecords());
        AppLogger.logInfo(TAG, "Number of  record: " + daoManager.getOfflineEventLogDao().hasRecords());
        // Id of the last record the host answered for; it is passed to loadRecords together with 1
        // on each pass.
        long offLineId = 0;
        while (daoManager.getOfflineEventLogDao().hasRecords() && appActive) {
            listener.onSyncStarted();
            long startTime = System.currentTimeMillis();
            AppLogger.logInfo(TAG, "Start querying records");
            List<OfflineEventLogData> eventLogs = daoManager.getOfflineEventLogDao().loadRecords(offLineId, 1);
            AppLogger.logInfo(TAG, "Total Records:" + eventLogs.size());
            // This id is fetched from the offline event log store and sent with every batch.
            String guid = daoManager.getOfflineEventLogDao().getOrCreateGuid();
            AppLogger.logInfo(TAG, "CustomerID: " + customerId);
            AppLogger.logInfo(TAG, "  DeviceID: " + deviceID);
            AppLogger.logInfo(TAG, "  Device Code:  " + deviceCode);
            AppLogger.logInfo(TAG, "  GUID:" + guid);
            for (OfflineEventLogData ed : eventLogs) {
                AppLogger.logInfo(TAG, "Offline record id: " + ed.getOfflineId());
            }
            NCheckServiceObject<List<SyncEventData>> retVal = DataAdapter.getHostAdapter().syncEventData(customerId, deviceID, deviceCode, guid, eventLogs);
            AppLogger.logInfo(TAG, " Time for sync: " + (System.currentTimeMillis() - startTime));
            NoOp.noOp();
            if (retVal != null && retVal.getCode() == ReturnCode.Ok && retVal.getValue() != null) {
                // Each record the host answers for is deleted locally, whether it succeeded or
                // failed; failures only log the stored row first.
                for (SyncEventData ed : retVal.getValue()) {
                    offLineId = ed.getOfflineId();
                    AppLogger.logInfo(TAG, "Synchronizing offline record: " + offLineId);
                    if (ed.getStatus() == TaskEnrollmentStatusCode.Success || ed.getStatus() == TaskEnrollmentStatusCode.EnrolledForEvent) {
                        AppLogger.logInfo(TAG, "Synchronized");
                    } else {
                        AppLogger.logInfo(TAG, "Failed to synchronize: " + ed.getStatus() + " Offline Data ID: " + ed.getOfflineId());
                        // Looked up before the delete below, while the row still exists.
                        OfflineEventLogData record = daoManager.getOfflineEventLogDao().findById(offLineId);
                        AppLogger.logInfo(TAG, record.toString());
                    }
                    daoManager.getOfflineEventLogDao().delete(offLineId);
                }
            } else {
                // On a failed call nothing is deleted, onSyncResult(false) fires, and the loop
                // retries after a one-second sleep while records remain and the app is active.
                AppLogger.logInfo(TAG, "Sync method call failed! ");
                AppLogger.logInfo(TAG, retVal == null ? "RetVal Null!" : retVal.getCode().toString());
                if (retVal != null && retVal.getValue() != null) {
                    AppLogger.logInfo(TAG, "Return value available: ");
                    for (SyncEventData ed : retVal.getValue()) {
                        AppLogger.logInfo(TAG, ed.getOfflineId() + "  " + ed.getStatus());
                    }
                }
                syncing = false;
                listener.onSyncResult(false);

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached only after the loop ends, so the method reports success and returns true every
        // time it returns normally.
        syncing = false;
        listener.onSyncResult(true);
        return true;
    }

    /**
     * Sync Peripheral Pairs from Host App
     */
    public void syncPeripheralPairs() {
        // Asks the host for pairs of the configured device; on an Ok reply its value is handed to
        // identifyUsers.
        NCheckServiceObject<List<PeripheralPair>> value = DataAdapter.getHostAdapter().getPeripheralPairs(String.valueOf(DeviceSettings.getDevice().getDeviceId()));
        if (value != null && value.getCode() == ReturnCode.Ok) {
            ((EnrollmentService) DataAdapter.getListener()).identifyUsers(value.getValue());
        }
    }

    public void changeGroup(long groupID) {
        EnrollmentService _enrollmentService = (EnrollmentService) DataAdapter.getListener();
        String storedValue = _enrollmentService.getStoredValue();
        // Always resets the update time to 0, so the next updateUsers fetches the full user list
        // again even when the group did not change.
        lastUpdateTime = new Date(0).getTime();
        // Acts only when the new id differs from the stored string; stored "5" and group 5 do
        // nothing, while stored "5" and group -1 clear the common group and store null.
        if ((storedValue != null || groupID >= 0) && !String.valueOf(groupID).equals(storedValue)) {
            AppLogger.logInfo(TAG, "Group ID changed");
            _enrollmentService.deleteUsersFromGroup(AppSettings.getAllCommonUsersGroupId());
            _enrollmentService.setStoredValue(groupID >= 0 ? String.valueOf(groupID) : null);
        }
    }

    /**
     * Sync Peripherals from Host App
     */
    public void syncPeripherals() {
        // Asks the host for peripherals of the configured device and saves the list only when the
        // reply is Ok.
        NCheckServiceObject<List<Peripheral>> value = DataAdapter.getHostAdapter().getPeripherals(String.valueOf(DeviceSettings.getDevice().getDeviceId()));
        if (value != null && value.getCode() == ReturnCode.Ok) {
            ((EnrollmentService) DataAdapter.getListener()).savePeripherals(value.getValue());
        }
    }
}
