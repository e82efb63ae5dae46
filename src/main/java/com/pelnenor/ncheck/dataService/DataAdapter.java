/*
 * Holds the process-wide choice between a local data service and a remote host service, and
 * declares the abstract operations both of them implement. Callers first run initialize to build
 * the local service over the main database. They may then call setServerConfig and setCredentials
 * to prepare the shared remote service, and finally setOperationMode to pick which service
 * getDatabase hands out. All state lives in static fields, so every caller shares the same
 * adapters and mode. loginByPassword stands apart: it hashes a password, logs in locally or
 * through its own short-lived remote connection, and registers the device on a successful remote
 * login.
 */
package com.pelnenor.ncheck.dataService;

import android.content.Context;
import android.util.Base64;

import com.pelnenor.ncheck.dataService.bo.DbSetting;
import com.pelnenor.ncheck.dataService.bo.DeleteLog;
import com.pelnenor.ncheck.dataService.bo.Device;
import com.pelnenor.ncheck.dataService.bo.ErrorModality;
import com.pelnenor.ncheck.dataService.bo.EventLog;
import com.pelnenor.ncheck.dataService.bo.EventLogDataModel;
import com.pelnenor.ncheck.dataService.bo.ExternalExecutable;
import com.pelnenor.ncheck.dataService.bo.IdentificationRecord;
import com.pelnenor.ncheck.dataService.bo.IdentificationTypeValuePair;
import com.pelnenor.ncheck.dataService.bo.OfflineEventLogData;
import com.pelnenor.ncheck.dataService.bo.Peripheral;
import com.pelnenor.ncheck.dataService.bo.PeripheralPair;
import com.pelnenor.ncheck.dataService.bo.SyncEventData;
import com.pelnenor.ncheck.dataService.bo.Task;
import com.pelnenor.ncheck.dataService.bo.TaskToUserGroupShedule;
import com.pelnenor.ncheck.dataService.bo.User;
import com.pelnenor.ncheck.dataService.bo.UserGroup;
import com.pelnenor.ncheck.dataService.bo.UserGroupWithTasks;
import com.pelnenor.ncheck.dataService.bo.common.DeviceStatus;
import com.pelnenor.ncheck.dataService.bo.common.DeviceType;
import com.pelnenor.ncheck.dataService.bo.common.IdentificationType;
import com.pelnenor.ncheck.dataService.bo.common.UserGroupRole;
import com.pelnenor.ncheck.dataService.bo.util.ErrorModalitiesDetails;
import com.pelnenor.ncheck.dataService.bo.util.InitReply;
import com.pelnenor.ncheck.dataService.bo.util.InitRequest;
import com.pelnenor.ncheck.dataService.bo.util.NCheckServiceObject;
import com.pelnenor.ncheck.dataService.bo.util.ReturnCode;
import com.pelnenor.ncheck.dataService.bo.util.StatusReply;
import com.pelnenor.ncheck.dataService.bo.util.StatusRequest;
import com.pelnenor.ncheck.dataService.bo.util.TaskEnrollEventData;
import com.pelnenor.ncheck.dataService.bo.util.UserGroupRoleBasedLoginEventData;
import com.pelnenor.ncheck.dataService.bo.util.UserGroupRoleBasedLoginStatusCode;
import com.pelnenor.ncheck.dataService.bo.view.ActiveUserView;
import com.pelnenor.ncheck.dataService.bo.view.EventLogView;
import com.pelnenor.ncheck.dataService.bo.view.TaskInstanceCalenderDayView;
import com.pelnenor.ncheck.dataService.bo.view.TaskWithGroups;
import com.pelnenor.ncheck.dataService.bo.view.UserWorkingDetailsView;
import com.pelnenor.ncheck.dataService.remote.RemoteDataService;
import com.pelnenor.ncheck.dataService.remote.ServerConfig;
import com.pelnenor.ncheck.dataService.enrollment.EnrollmentService;
import com.pelnenor.ncheck.dataService.service.BiometricMatcher;
import com.pelnenor.ncheck.dataService.service.DataServiceImpl;
import com.pelnenor.ncheck.dataService.storage.database.DaoManager;
import com.pelnenor.ncheck.dataService.attendance.query.DatabaseHelper;
import com.pelnenor.ncheck.dataService.util.OperationMode;
import com.pelnenor.ncheck.logging.AppLogger;
import com.pelnenor.ncheck.logging.Md5Utils;
import com.pelnenor.ncheck.logging.SettingsManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.springframework.http.HttpBasicAuthentication;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;

public abstract class DataAdapter {
    private static final String logTag = "a";
    /**
     * Rebuilt by every initialize call. shutdown and the standalone branch of loginByPassword use
     * it without a null check, so initialize must run before them.
     */
    private static DataServiceImpl localAdapter;
    /**
     * Created lazily by setServerConfig and then kept. setCredentials and setOperationMode(ONLINE)
     * depend on it already existing.
     */
    private static RemoteDataService hostAdapter;
    private static EnrollmentService listener;
    /**
     * Static fields initialize in order, and localAdapter is still null at this point, so this
     * starts as null. getDatabase therefore throws until setOperationMode has been called once.
     */
    private static DataAdapter currentAdapter = localAdapter;
    private static String serviceUrl;
    /**
     * Records only the last mode passed to setOperationMode. Because it starts as STANDALONE, a
     * first call with STANDALONE returns false even though it still sets currentAdapter.
     */
    private static OperationMode applicationMode = OperationMode.STANDALONE;
    /**
     * Read once from the JVM system properties when the class loads.
     */
    public static final String fileSeparator = System.getProperty("file.separator");


    /**
     * DataServiceImpl and RemoteDataService are both assigned to DataAdapter fields, so they
     * subclass this type and supply these operations. Each operation returns an
     * NCheckServiceObject: getCode reports ReturnCode.Ok on success and getValue carries the
     * result, which is how loginByPassword reads them.
     */
    public abstract NCheckServiceObject<Integer> removeUser(long customerId, long userId);

    public abstract NCheckServiceObject<List<TaskWithGroups>> getAttachedTasksFromCustomer(long customerId);

    public abstract NCheckServiceObject<List<EventLogView>> getEventLogs(long customerId, long taskId, long userId, long userGroupId, boolean showOnlyErrors, boolean showDeleted, Date from, Date to, int startIndex, int count);

    public abstract NCheckServiceObject<Device> addDevice(long deviceId, Device device);

    public abstract NCheckServiceObject<Boolean> isLoginNameAvailable(long customerId, String loginName);

    public abstract NCheckServiceObject<Boolean> isBarcodeAvailable(long customerId, String userId, byte[] barcodeHash);

    public abstract NCheckServiceObject<Object> detachIdentificationRecords(long userId, List<Long> recordIds);

    public abstract NCheckServiceObject<TaskEnrollEventData> updateEventLog(EventLog log);

    public abstract NCheckServiceObject<InitReply> initSession(InitRequest initRequest);

    public abstract NCheckServiceObject<StatusReply> getStatus(StatusRequest statusRequest);

    public abstract NCheckServiceObject<List<Peripheral>> getPeripherals(String deviceId);

    public abstract NCheckServiceObject<List<ExternalExecutable>> getExternalExecutables(String clientCode, int startIndex, int count);

    public abstract NCheckServiceObject<Long> savePeripheral(String peripheralId, long deviceId, Peripheral peripheral);

    public abstract NCheckServiceObject<List<TaskInstanceCalenderDayView>> getTaskInstanceCalendarDays(String customerId, long taskId, long userId, long userGroupId, boolean onlyErrors, Date start, Date end);

    public abstract NCheckServiceObject<List<UserWorkingDetailsView>> getWeeklyWorkingDetails(String customerId, long userGroupId, long taskId, Date start, Date end, int startIndex, int count);

    public abstract NCheckServiceObject<Long> putErrorModality(String errorModalityId, ErrorModality errorModality);

    public abstract NCheckServiceObject<Long> saveUser(String userId, User user);

    public abstract NCheckServiceObject<Long> saveUserGroup(String userGroupId, UserGroup userGroup);

    public abstract NCheckServiceObject updateErrorModalitiesDetails(String customerId, ErrorModalitiesDetails errorModalitiesDetails);

    public abstract NCheckServiceObject<List<ActiveUserView>> getUserStatuses(String customerId, String userGroupIds, int startIndex, int count, String sortProperty, Date updatedAfter, boolean isDescending, boolean loadImage);

    public abstract NCheckServiceObject<List<EventLogDataModel>> getEventLogData(long eventLogId);

    public abstract NCheckServiceObject<Long> saveTask(String customerId, String taskId, Task task);

    public abstract NCheckServiceObject<List<ErrorModality>> getErrorModalities(String customerId, String userId, IdentificationType type, int startIndex, int count);

    /**
     * loginByPassword calls this with the site id as a string, the current time, and a one-element
     * list holding the Base64-encoded password hash.
     */
    public abstract NCheckServiceObject<UserGroupRoleBasedLoginEventData> userGroupRoleBasedLogin(String customerId, String deviceCode, UserGroupRole role, Date timeStamp, User knownUserData, List<IdentificationTypeValuePair> idData);

    public abstract NCheckServiceObject<List<DbSetting>> getSettings(String customerId, String deviceId, String deviceCode, String key);

    public abstract NCheckServiceObject<List<SyncEventData>> syncEventData(String customerId, String deviceId, String deviceCode, String dbGuid, List<OfflineEventLogData> records);

    public abstract NCheckServiceObject<List<DbSetting>> getSettingsModifiedSince(String customerId, String deviceId, String deviceCode, Date since);

    public abstract NCheckServiceObject<TaskEnrollEventData> enrollForTaskEvent(String customerId, String deviceId, String deviceCode, Date timeStamp, User knownUserData, IdentificationType idType, List<IdentificationTypeValuePair> idData, String locLat, String locLon, String address, String locAlt);

    public abstract NCheckServiceObject<Boolean> identifyTemplates(String customerId, String deviceCode, String userId, List<IdentificationTypeValuePair> idData, boolean errorModalityAdd);

    public abstract NCheckServiceObject<Object> removeUsersFromGroup(String userGroupId, List<Long> userIds);

    public abstract NCheckServiceObject<Boolean> reEvaluateEventLogs(String customerId, Date day);

    public abstract NCheckServiceObject<List<DeleteLog>> getDeleteLogs(String customerId, Date lastUpdated, int startIndex, int count);

    public abstract NCheckServiceObject<Object> addUserGroupsToTask(String taskId, List<Long> userGroupIds);

    public abstract NCheckServiceObject<Object> removeUserGroupsFromTask(String taskId, List<Long> userGroupIds);

    public abstract NCheckServiceObject<Object> setPowerUserSetting(String customerId, boolean value);

    public abstract NCheckServiceObject<Boolean> setDeviceConnected(String deviceId, boolean connected);

    public abstract NCheckServiceObject<String> updateAdminPassword(String customerId, boolean useEmptyPassword, IdentificationRecord newPassword);

    public abstract NCheckServiceObject<Boolean> backDateTask(Date startTime, long taskStartSeconds, String taskId);

    public abstract NCheckServiceObject<Boolean> checkVersion(String version);

    public abstract NCheckServiceObject<User> getUser(String userId);

    public abstract NCheckServiceObject updateSettings(List<DbSetting> dbSettings);

    public abstract NCheckServiceObject<Boolean> isEmptyAdminPasswordUsed(String customerId);

    public abstract NCheckServiceObject<List<IdentificationRecord>> getIdentificationRecords(String userId, boolean loadImages);

    public abstract NCheckServiceObject<List<UserGroupWithTasks>> getUserGroupsWithTasks(String customerId, int startIndex, int count);

    public abstract NCheckServiceObject<Object> addUsersToGroup(String userGroupId, List<Long> userIds);

    public abstract NCheckServiceObject<List<UserWorkingDetailsView>> getDailyWorkingDetails(String customerId, long userGroupId, long taskId, Date start, Date end, int startIndex, int count);

    public abstract NCheckServiceObject<Object> attachPeripheral(String deviceId, String peripheralId);

    public abstract NCheckServiceObject<List<ActiveUserView>> getActiveUserList(String customerId, String userGroupIds, int startIndex, int count, String sortProperty, Date updatedAfter, boolean isDescending, boolean loadImage);

    public abstract NCheckServiceObject<Boolean> isRfidAvailable(long customerId, String userId, byte[] rfidHash);

    public abstract NCheckServiceObject<List<PeripheralPair>> getPeripheralPairs(String deviceId);

    public abstract NCheckServiceObject<List<UserWorkingDetailsView>> getMonthlyWorkingDetails(String customerId, long userGroupId, long taskId, Date start, Date end, int startIndex, int count);

    public abstract NCheckServiceObject<Object> removeTask(String customerId, String taskId);

    public abstract NCheckServiceObject<List<TaskToUserGroupShedule>> getTaskSchedules(String customerId, String taskId);

    public abstract NCheckServiceObject<Object> updateSchedules(List<TaskToUserGroupShedule> schedules);

    public abstract NCheckServiceObject<Object> deleteEventLog(long eventLogId);

    public abstract NCheckServiceObject<Peripheral> getPeripheral(String deviceId, String hardwareId);

    public abstract NCheckServiceObject<ErrorModalitiesDetails> getErrorModalitiesDetails(String customerId);

    public abstract NCheckServiceObject<Object> deleteUserGroup(String userGroupId);

    public abstract NCheckServiceObject<Object> attachIdentificationRecords(String userId, List<IdentificationRecord> records);

    public abstract NCheckServiceObject<Boolean> getPowerUserSetting(String customerId);

    /**
     * Returns whichever adapter setOperationMode chose last. It throws an AssertionError instead
     * of returning null when no mode has been set, or when the chosen adapter did not exist yet,
     * such as ONLINE before setServerConfig.
     */
    public static DataAdapter getDatabase() {
        if (currentAdapter != null) {
            return currentAdapter;
        }
        throw new AssertionError("No adapter available");
    }

    /**
     * Authenticates a user by password against the local store or a remote host based on the
     * operationMode argument, independently of the mode set through setOperationMode.
     */
    public static NCheckServiceObject<UserGroupRoleBasedLoginEventData> loginByPassword(OperationMode operationMode, ServerConfig serverConfig, Long siteId, String deviceCode, User user, String password) {
        // The credential sent is the byte result of Md5Utils.md5Bytes, Base64-encoded with the
        // platform's DEFAULT flags, so the receiving side must compare against that same encoding
        // rather than the plain text.
        byte[] md5Pwd = Md5Utils.md5Bytes(password);

        IdentificationTypeValuePair idVal = new IdentificationTypeValuePair();
        idVal.setIdType(IdentificationType.Password);
        idVal.setIdentificationValue(Base64.encodeToString(md5Pwd, Base64.DEFAULT));

        List<IdentificationTypeValuePair> idValues = new ArrayList<>();

        idValues.add(idVal);

        if (operationMode == OperationMode.STANDALONE) {
            // Standalone login uses the ClientAdmin role and needs initialize to have built
            // localAdapter. Any mode other than STANDALONE, including ONLINE, takes the remote
            // branch.
            return localAdapter.userGroupRoleBasedLogin(String.valueOf(siteId), deviceCode, UserGroupRole.ClientAdmin, new Date(), user, idValues);
        } else { // Standalone-> Local ; Online-> Host
            // A fresh RemoteDataService is used instead of the shared hostAdapter, so this login's
            // credentials never touch the headers other callers rely on.
            RemoteDataService adapter = new RemoteDataService();
            adapter.connect(serverConfig);
            // The headers left by connect are saved so they can be put back when login or device
            // registration does not succeed.
            HttpHeaders currentHeaders = adapter.getHeaders();

            // Builds the same XML accept and content type and basic authentication as
            // setCredentials. Here the user's login name is paired with the plain-text password,
            // not the hash.
            HttpHeaders headers = new HttpHeaders();
            List<MediaType> mediaTypes = new ArrayList<>();
            mediaTypes.add(MediaType.APPLICATION_XML);
            headers.setAccept(mediaTypes);
            headers.setContentType(new MediaType("application", "xml"));
            HttpBasicAuthentication authH = new HttpBasicAuthentication(user.getLoginName(), password);
            headers.setAuthorization(authH);
            adapter.setHeaders(headers);

            // Remote login asks for the CustomerAdmin role, unlike the ClientAdmin role on the
            // local path.
            NCheckServiceObject<UserGroupRoleBasedLoginEventData> res = adapter.userGroupRoleBasedLogin(String.valueOf(siteId), deviceCode, UserGroupRole.CustomerAdmin, new Date(), user, idValues);

            // The device is registered only when the call returned Ok and the reported status is
            // AuthenticationSuccess. Any other outcome falls through to restore the headers and
            // return the login result unchanged.
            if (res != null && res.getCode() == ReturnCode.Ok) {
                if (res.getValue().getStatus() == UserGroupRoleBasedLoginStatusCode.AuthenticationSuccess) {
                    // One timestamp serves both fields, so the created and modified dates match
                    // exactly.
                    Date d = new Date(System.currentTimeMillis());

                    // Register this device as a client of the customer
                    Device device = new Device();
                    device.setCreatedDate(d);
                    device.setModifiedDate(d);
                    device.setCustomerId(siteId);
                    device.setDeviceCode(deviceCode);
                    device.setStatus(DeviceStatus.Active);
                    device.setDeviceType(DeviceType.Client);
                    device.setDeviceId(-1L);

                    // The stored client key is the device code from the returned device, not the
                    // one sent. saveDocument persists it before the successful login result is
                    // returned, and the headers are left as set because this adapter is not kept.
                    NCheckServiceObject<Device> deviceRes = adapter.addDevice(device.getDeviceId(), device);
                    if (deviceRes.getCode() == ReturnCode.Ok) {
                        SettingsManager sm = SettingsManager.getInstance();
                        sm.setClientKey(deviceRes.getValue().getDeviceCode());
                        sm.saveDocument();

                        return res;
                    }
                }
            }

            // The original headers come back, and the login result is still returned so callers
            // can inspect its code and status.
            adapter.setHeaders(currentHeaders);
            return res;
        }
    }

    /**
     * Can be called again. The previous local service's cache is cleared and a new service
     * replaces it, but currentAdapter keeps pointing at the old instance until setOperationMode
     * runs again.
     */
    public static void initialize(Context context, String localAdapterUrl, BiometricMatcher.ProgressListener progressListener) {
        if (localAdapter != null) {
            localAdapter.clearCache();
        }
        serviceUrl = localAdapterUrl;
        DatabaseHelper dbhelper = DatabaseHelper.openMain(context);
        final DaoManager db = new DaoManager(dbhelper);
        final BiometricMatcher matcher = new BiometricMatcher();
        // The service can be used as soon as this method returns. The matcher's own initialization
        // runs on the background thread below, so biometric matching may not be ready yet.
        localAdapter = new DataServiceImpl(matcher, db);

        new Thread(new Runnable() {
            @Override
            public void run() {
                AppLogger.logInfo(logTag, "Standalone matching service initialization");
                // Runs off the caller's thread with the same DaoManager the service uses.
                // progressListener receives its callbacks from this thread.
                matcher.initialize(progressListener, db);
            }
        }).start();
    }

    /**
     * Stored only so that shutdown can clear its cache and getListener can return it.
     */
    public static void setEnrollmentService(EnrollmentService enrollmentListener) {
        listener = enrollmentListener;
    }

    /**
     * Replaces the shared host adapter's headers with XML content negotiation and basic
     * authentication. A null login or password removes the headers instead. setServerConfig must
     * have created hostAdapter first.
     */
    public static void setCredentials(String login, String password) {
        if (login != null && password != null) {
            HttpHeaders headers = new HttpHeaders();
            List<MediaType> mediaTypes = new ArrayList<>();
            mediaTypes.add(MediaType.APPLICATION_XML);
            headers.setAccept(mediaTypes);
            headers.setContentType(new MediaType("application", "xml"));
            HttpBasicAuthentication authH = new HttpBasicAuthentication(login, password);
            headers.setAuthorization(authH);
            hostAdapter.setHeaders(headers);
        } else {
            hostAdapter.setHeaders(null);
        }
    }

    /**
     * The host adapter is created once and reconnected on later calls, so currentAdapter still
     * holds the same instance after a configuration change. Returns the result of connect.
     */
    public static boolean setServerConfig(ServerConfig config) {
        if (hostAdapter == null) {
            hostAdapter = new RemoteDataService();
        }
        return hostAdapter.connect(config);
    }

    /**
     * Picks the adapter that getDatabase returns and reports whether the mode actually changed, so
     * callers can act only on a real switch. The adapter reference is read at call time, so
     * choosing ONLINE before setServerConfig stores null.
     */
    public static boolean setOperationMode(OperationMode mode) {
        DataAdapter adapter;
        switch (mode) {
            case STANDALONE:
                AppLogger.logInfo(logTag, "Using Local Data adapter");
                adapter = localAdapter;
                break;
            case ONLINE:
                AppLogger.logInfo(logTag, "Using Host Data adapter");
                adapter = hostAdapter;
                break;
            default:
                throw new AssertionError("Undefined Application mode");
        }
        currentAdapter = adapter;
        // currentAdapter is reassigned even when the mode is unchanged, which picks up a
        // localAdapter rebuilt by a later initialize.
        if (applicationMode != mode) {
            applicationMode = mode;
            return true;
        }
        return false;
    }

    /**
     * Resets the host connection if one exists and clears the local and enrollment caches. The
     * adapters themselves stay in place for later use.
     */
    public static void shutdown() {
        if (hostAdapter != null) {
            hostAdapter.reset();
        }
        // Needs a prior initialize, since localAdapter is used without a null check.
        localAdapter.clearCache();
        if (listener != null) {
            listener.clearCache();
        }
    }

    /**
     * Returns the URL passed to the latest initialize, or null before the first call.
     */
    public static String getServiceUrl() {
        return serviceUrl;
    }

    public static EnrollmentService getListener() {
        return listener;
    }

    /**
     * Returns the shared remote service whatever the current mode is. It is null until
     * setServerConfig has run.
     */
    public static DataAdapter getHostAdapter() {
        return hostAdapter;
    }
}
