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
    private static DataServiceImpl localAdapter;
    private static RemoteDataService hostAdapter;
    private static EnrollmentService listener;
    private static DataAdapter currentAdapter = localAdapter;
    private static String serviceUrl;
    private static OperationMode applicationMode = OperationMode.STANDALONE;
    public static final String fileSeparator = System.getProperty("file.separator");


    public abstract NCheckServiceObject<Integer> countByGroup(long loggedInUserId, long groupId);

    public abstract NCheckServiceObject<List<TaskWithGroups>> getTaskGroups(long taskId);

    public abstract NCheckServiceObject<List<EventLogView>> getEventLogs(long loggedInUserId, long groupId, long eventTypeId, long userId, boolean requiresError, boolean recognized, Date fromDate, Date toDate, int page, int pagesize);

    public abstract NCheckServiceObject<Device> saveDevice(long userId, Device device);

    public abstract NCheckServiceObject<Boolean> validateCredentials(long loggedInUserId, String fingerPrintTemplate);

    public abstract NCheckServiceObject<Boolean> setUserTemplate(long loggedInUserId, String fingerPrintTemplate, byte[] photo);

    public abstract NCheckServiceObject<Object> updateUserGroups(long loggedInUserId, List<Long> groupIds);

    public abstract NCheckServiceObject<TaskEnrollEventData> logEnrollEvent(EventLog log);

    public abstract NCheckServiceObject<InitReply> initSession(InitRequest initRequest);

    public abstract NCheckServiceObject<StatusReply> getStatusUpdates(StatusRequest statusRequest);

    public abstract NCheckServiceObject<List<Peripheral>> getPeripherals(String deviceCode);

    public abstract NCheckServiceObject<List<ExternalExecutable>> getExternalExecutables(String deviceCode, int clientId, int plainId);

    public abstract NCheckServiceObject<Long> savePeripheral(String clientKey, long clientId, Peripheral peripheral);

    public abstract NCheckServiceObject<List<TaskInstanceCalenderDayView>> getTaskCalendar(String taskCode, long doorId, long clientId, long deviceId, boolean flag, Date fromDate, Date toDate);

    public abstract NCheckServiceObject<List<UserWorkingDetailsView>> getUserWorkingDetails(String deviceCode, long userId, long loggedInUserId, Date fromDate, Date toDate, int pageNo, int pageSize);

    public abstract NCheckServiceObject<Long> saveErrorModality(String loginName, ErrorModality errorModality);

    public abstract NCheckServiceObject<Long> saveUser(String clientKey, User user);

    public abstract NCheckServiceObject<Long> saveUserGroup(String clientKey, UserGroup userGroup);

    public abstract NCheckServiceObject saveErrorModalitiesDetails(String deviceCode, ErrorModalitiesDetails errorModalitiesDetails);

    public abstract NCheckServiceObject<List<ActiveUserView>> getOnlineUsers(String deviceCode, String clientKey, int fromDate, int toDate, String taskCode, Date offlineTime, boolean is24H, boolean isListFetched);

    public abstract NCheckServiceObject<List<EventLogDataModel>> getEventLogDataModels(long eventId);

    public abstract NCheckServiceObject<Long> saveTask(String taskCode, String name, Task deviceCode);

    public abstract NCheckServiceObject<List<ErrorModality>> getErrorModalities(String deviceCode, String type, IdentificationType status, int userdefined, int pagesize);

    public abstract NCheckServiceObject<UserGroupRoleBasedLoginEventData> loginByUserGroupRole(String clientKey, String userRole, UserGroupRole role, Date modifieddate, User user, List<IdentificationTypeValuePair> fingerPrintTemplate);

    public abstract NCheckServiceObject<List<DbSetting>> getDbSettings(String clientKey, String otherParam, String person_key, String fromDateString);

    public abstract NCheckServiceObject<List<SyncEventData>> syncEventData(String seqIds, String personData, String clientKey, String onlineuserkey, List<OfflineEventLogData> eventLogDatas);

    public abstract NCheckServiceObject<List<DbSetting>> getDbSettingsForPeriod(String deviceCode, String clientKey, String fromDate, Date today);

    public abstract NCheckServiceObject<TaskEnrollEventData> enrollForTaskEvent(String clientKey, String biometricTemplates, String hubId, Date taskCode, User otherParams, IdentificationType user, List<IdentificationTypeValuePair> fingerPrintTemplate, String startTime, String eventBiometricTemplates, String photo, String taskEndTime);

    public abstract NCheckServiceObject<Boolean> checkDuplicateIdentification(String clientKey, String identificationType, String username, List<IdentificationTypeValuePair> password, boolean supplierArray);

    public abstract NCheckServiceObject<Object> assignUserGroups(String clientKey, List<Long> groupIds);

    public abstract NCheckServiceObject<Boolean> isDateValid(String deviceCode, Date fromDate);

    public abstract NCheckServiceObject<List<DeleteLog>> getDeleteLogs(String clientKey, Date fromDate, int plainLength, int verifyThreshold);

    public abstract NCheckServiceObject<Object> assignTasks(String adminId, List<Long> job_primary);

    public abstract NCheckServiceObject<Object> unassignTasks(String deviceCode, List<Long> taskIds);

    public abstract NCheckServiceObject<Object> setServiceEnabled(String clientKey, boolean body);

    public abstract NCheckServiceObject<Boolean> acknowledge(String clientKey, boolean pageable);

    public abstract NCheckServiceObject<String> updateIdentificationRecord(String clientKey, boolean enable, IdentificationRecord draft);

    public abstract NCheckServiceObject<Boolean> getStatusStub(Date dateWithTime, long loggedInUserId, String fingerprintTemplates);

    public abstract NCheckServiceObject<Boolean> isAlive(String clientKey);

    public abstract NCheckServiceObject<User> getUser(String clientKey);

    public abstract NCheckServiceObject saveDbSettings(List<DbSetting> dbSettings);

    public abstract NCheckServiceObject<Boolean> getRequireFace(String clientKey);

    public abstract NCheckServiceObject<List<IdentificationRecord>> getIdentificationRecords(String clientKey, boolean flag);

    public abstract NCheckServiceObject<List<UserGroupWithTasks>> getUserGroupsWithTasks(String clientKey, int pageNo, int pageSize);

    public abstract NCheckServiceObject<Object> updateTaskGroups(String clientKey, List<Long> body);

    public abstract NCheckServiceObject<List<UserWorkingDetailsView>> getUserWorkingDetailsSummary(String clientKey, long userId, long loggedInUserId, Date fromDate, Date toDate, int pageNo, int pageSize);

    public abstract NCheckServiceObject<Object> removeActiveUser(String clientKey, String adminId);

    public abstract NCheckServiceObject<List<ActiveUserView>> getActiveUsersPage(String clientKey, String pageable, int deviceid, int doorid, String page, Date eventType, boolean pageNo, boolean pageSize);

    public abstract NCheckServiceObject<Boolean> verifyRfidTemplate(long userId, String cardSerialNumber, byte[] userHash);

    public abstract NCheckServiceObject<List<PeripheralPair>> getPeripheralPairs(String clientKey);

    public abstract NCheckServiceObject<List<UserWorkingDetailsView>> getUserWorkingDetailsByDate(String deviceCode, long userId, long loggedInUserId, Date fromDate, Date toDate, int pageNo, int pageSize);

    public abstract NCheckServiceObject<Object> removeUserGroup(String clientKey, String siteCode);

    public abstract NCheckServiceObject<List<TaskToUserGroupShedule>> getTaskSchedules(String deviceCode, String clientKey);

    public abstract NCheckServiceObject<Object> saveTaskSchedules(List<TaskToUserGroupShedule> taskToUserGroupShedules);

    public abstract NCheckServiceObject<Object> verifyEvent(long eventId);

    public abstract NCheckServiceObject<Peripheral> getPeripheral(String clientKey, String siteCode);

    public abstract NCheckServiceObject<ErrorModalitiesDetails> getErrorModalitiesDetails(String clientKey);

    public abstract NCheckServiceObject<Object> deleteTask(String siteCode);

    public abstract NCheckServiceObject<Object> deleteIdentificationRecords(String deviceCode, List<IdentificationRecord> identificationRecords);

    public abstract NCheckServiceObject<Boolean> hasEnrolledUsers(String clientKey);

    public static DataAdapter getDatabase() {
        if (currentAdapter != null) {
            return currentAdapter;
        }
        throw new AssertionError("No adapter available");
    }

    public static NCheckServiceObject<UserGroupRoleBasedLoginEventData> loginByPassword(OperationMode operationMode, ServerConfig serverConfig, Long siteId, String deviceCode, User user, String password) {
        byte[] md5Pwd = Md5Utils.md5Bytes(password);

        IdentificationTypeValuePair idVal = new IdentificationTypeValuePair();
        idVal.setIdType(IdentificationType.Password);
        idVal.setIdentificationValue(Base64.encodeToString(md5Pwd, Base64.DEFAULT));

        List<IdentificationTypeValuePair> idValues = new ArrayList<>();

        idValues.add(idVal);

        if (operationMode == OperationMode.STANDALONE) {
            return localAdapter.loginByUserGroupRole(String.valueOf(siteId), deviceCode, UserGroupRole.ClientAdmin, new Date(), user, idValues);
        } else { // Standalone-> Local ; Online-> Host
            RemoteDataService adapter = new RemoteDataService();
            adapter.connect(serverConfig);
            HttpHeaders currentHeaders = adapter.getHeaders();

            HttpHeaders headers = new HttpHeaders();
            List<MediaType> mediaTypes = new ArrayList<>();
            mediaTypes.add(MediaType.APPLICATION_XML);
            headers.setAccept(mediaTypes);
            headers.setContentType(new MediaType("application", "xml"));
            HttpBasicAuthentication authH = new HttpBasicAuthentication(user.getLoginName(), password);
            headers.setAuthorization(authH);
            adapter.setHeaders(headers);

            NCheckServiceObject<UserGroupRoleBasedLoginEventData> res = adapter.loginByUserGroupRole(String.valueOf(siteId), deviceCode, UserGroupRole.CustomerAdmin, new Date(), user, idValues);

            if (res != null && res.getCode() == ReturnCode.Ok) {
                if (res.getValue().getStatus() == UserGroupRoleBasedLoginStatusCode.AuthenticationSuccess) {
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

                    NCheckServiceObject<Device> deviceRes = adapter.saveDevice(device.getDeviceId(), device);
                    if (deviceRes.getCode() == ReturnCode.Ok) {
                        SettingsManager sm = SettingsManager.getInstance();
                        sm.setClientKey(deviceRes.getValue().getDeviceCode());
                        sm.saveDocument();

                        return res;
                    }
                }
            }

            adapter.setHeaders(currentHeaders);
            return res;
        }
    }

    public static void initialize(Context context, String localAdapterUrl, BiometricMatcher.ProgressListener progressListener) {
        if (localAdapter != null) {
            localAdapter.clearCache();
        }
        serviceUrl = localAdapterUrl;
        DatabaseHelper dbhelper = DatabaseHelper.openMain(context);
        final DaoManager db = new DaoManager(dbhelper);
        final BiometricMatcher matcher = new BiometricMatcher();
        localAdapter = new DataServiceImpl(matcher, db);

        new Thread(new Runnable() {
            @Override
            public void run() {
                AppLogger.logInfo(logTag, "Standalone matching service initialization");
                matcher.initialize(progressListener, db);
            }
        }).start();
    }

    public static void setEnrollmentService(EnrollmentService enrollmentListener) {
        listener = enrollmentListener;
    }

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

    public static boolean connect(ServerConfig config) {
        if (hostAdapter == null) {
            hostAdapter = new RemoteDataService();
        }
        return hostAdapter.connect(config);
    }

    public static boolean setApplicationMode(OperationMode mode) {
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
        if (applicationMode != mode) {
            applicationMode = mode;
            return true;
        }
        return false;
    }

    public static void shutdown() {
        hostAdapter.reset();
        localAdapter.clearCache();
        if (listener != null) {
            listener.clear();
        }
    }

    public static String getServiceUrl() {
        return serviceUrl;
    }

    public static DataServiceImpl getListener() {
        return localAdapter;
    }

    public static DataAdapter getHostAdapter() {
        return hostAdapter;
    }
}
