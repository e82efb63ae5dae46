package com.pelnenor.ncheck.dataService.remote;

import com.pelnenor.ncheck.dataService.DataAdapter;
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
import com.pelnenor.ncheck.dataService.bo.common.IdentificationType;
import com.pelnenor.ncheck.dataService.bo.common.UserGroupRole;
import com.pelnenor.ncheck.dataService.bo.util.ErrorModalitiesDetails;
import com.pelnenor.ncheck.dataService.bo.util.InitReply;
import com.pelnenor.ncheck.dataService.bo.util.InitRequest;
import com.pelnenor.ncheck.dataService.bo.util.NCheckServiceObject;
import com.pelnenor.ncheck.dataService.bo.util.StatusReply;
import com.pelnenor.ncheck.dataService.bo.util.StatusRequest;
import com.pelnenor.ncheck.dataService.bo.util.TaskEnrollEventData;
import com.pelnenor.ncheck.dataService.bo.util.UserGroupRoleBasedLoginEventData;
import com.pelnenor.ncheck.dataService.bo.view.ActiveUserView;
import com.pelnenor.ncheck.dataService.bo.view.EventLogView;
import com.pelnenor.ncheck.dataService.bo.view.TaskInstanceCalenderDayView;
import com.pelnenor.ncheck.dataService.bo.view.TaskWithGroups;
import com.pelnenor.ncheck.dataService.bo.view.UserWorkingDetailsView;
import com.pelnenor.ncheck.dataService.transport.admin.AdministratorServiceClient;
import com.pelnenor.ncheck.dataService.util.DateUtils;

import java.util.Date;
import java.util.List;

import org.springframework.http.HttpHeaders;

/**
 * DataAdapter backed by the remote service. Each call delegates to one client method, converting
 * numeric ids to decimal strings and most Dates to ISO strings where the client takes text.
 */
public class RemoteDataService extends DataAdapter {

	public void setHeaders(HttpHeaders headers) {
		client.setHeaders(headers);
	}

	public HttpHeaders getHeaders() {
		return client.getHeaders();
	}

	/**
	 * Field initialisers run before any constructor body, so the header accessors above can use
	 * the client from construction on.
	 */
	private final AdministratorServiceClient client = new AdministratorServiceClient();

	/**
	 * True only when the client built a new connection, false when the same settings were already
	 * in use.
	 */
	public boolean connect(ServerConfig serverConfig) {
		return client.configure(serverConfig);
	}

	public void reset() {
	}

	@Override
	public NCheckServiceObject<List<EventLogView>> getEventLogs(long customerId, long userGroupId, long userId, long deviceId,
			boolean fromDevices, boolean showUnregisteredUsers, Date from, Date to, int start, int limit) {
		// Ids, start and limit go out as decimal strings, e.g. start 0 and limit 50 become "0" and
		// "50". deviceId and the flags stay typed.
		return client.getEventLogViewsForTask(String.valueOf(customerId), String.valueOf(userGroupId), String.valueOf(userId),
				deviceId, fromDevices, showUnregisteredUsers, DateUtils.formatIso(from), DateUtils.formatIso(to), String.valueOf(start),
				String.valueOf(limit));
	}

	@Override
	public NCheckServiceObject<Integer> removeUser(long customerId, long id) {
		return client.deleteUserForCustomer(customerId, id);
	}

	@Override
	public NCheckServiceObject<List<ExternalExecutable>> getExternalExecutables(String webName, int displayMode, int task) {
		return client.getExternalExecutablesRange(webName, displayMode, task);
	}

	@Override
	public NCheckServiceObject<StatusReply> getStatus(StatusRequest parameters) {
		return client.updateApplicationStatus(parameters);
	}

	@Override
	public NCheckServiceObject<Object> addUserGroupsToTask(String hardwareId, List<Long> taskIds) {
		return client.attachUserGroupsToTask(hardwareId, taskIds);
	}

	@Override
	public NCheckServiceObject<Boolean> isEmptyAdminPasswordUsed(String hardwareId) {
		return client.isUseEmptyAdminPassword(hardwareId);
	}

	@Override
	public NCheckServiceObject<List<PeripheralPair>> getPeripheralPairs(String customerId) {
		return client.getPairedPeripherals(customerId);
	}

	@Override
	public NCheckServiceObject<List<DeleteLog>> getDeleteLogs(String customerId, Date lastLogDate, int start, int limit) {
		// Only the date is converted to text; start and limit stay ints.
		return client.getDeleteLogRange(customerId, DateUtils.formatIso(lastLogDate), start, limit);
	}

	@Override
	public NCheckServiceObject<List<IdentificationRecord>> getIdentificationRecords(String id, boolean enabled) {
		return client.getIdentificationRecords(id, enabled);
	}

	@Override
	public NCheckServiceObject<Boolean> setDeviceConnected(String id, boolean enabled) {
		return client.setDeviceConnected(id, enabled);
	}

	@Override
	public NCheckServiceObject<List<Peripheral>> getPeripherals(String customerId) {
		return client.getDevicePeripherals(customerId);
	}

	@Override
	public NCheckServiceObject<Boolean> checkVersion(String hardwareId) {
		return client.isVersionSupported(hardwareId);
	}

	@Override
	public NCheckServiceObject<TaskEnrollEventData> updateEventLog(EventLog eventLog) {
		return client.updateEventLog(eventLog);
	}

	@Override
	public NCheckServiceObject<List<DbSetting>> getSettingsModifiedSince(String customerId, String webName, String hardwareId,
			Date lastLogDate) {
		// The cut-off date is sent as an ISO string.
		return client.getAllDbSettings(customerId, webName, hardwareId, DateUtils.formatIso(lastLogDate));
	}

	@Override
	public NCheckServiceObject<String> updateAdminPassword(String customerId, boolean enroll, IdentificationRecord record) {
		return client.setUseEmptyAdminPassword(customerId, enroll, record);
	}

	@Override
	public NCheckServiceObject<Boolean> backDateTask(Date dateAndTime, long companyGuid, String userGuid) {
		// The Date is passed through unconverted here.
		return client.rearrangeTaskStartTime(dateAndTime, companyGuid, userGuid);
	}

	@Override
	public NCheckServiceObject<Boolean> getPowerUserSetting(String hardwareId) {
		return client.isSeparatePasswordForWeb(hardwareId);
	}

	@Override
	public NCheckServiceObject<Object> removeTask(String customerId, String userGroupId) {
		return client.deleteTask(customerId, userGroupId);
	}

	@Override
	public NCheckServiceObject<Object> removeUserGroupsFromTask(String hardwareId, List<Long> taskIds) {
		return client.detachUserGroupsFromTask(hardwareId, taskIds);
	}

	@Override
	public NCheckServiceObject<Object> updateSchedules(List<TaskToUserGroupShedule> schedules) {
		return client.setUserGroupTaskSchedule(schedules);
	}

	@Override
	public NCheckServiceObject<Boolean> isBarcodeAvailable(long customerId, String userId, byte[] userTemplate) {
		return client.isBarcodeUnique(customerId, userId, userTemplate);
	}

	@Override
	public NCheckServiceObject<List<UserGroupWithTasks>> getUserGroupsWithTasks(String webName, int displayMode, int task) {
		return client.getUserGroupsRange(webName, displayMode, task);
	}

	@Override
	public NCheckServiceObject<Peripheral> getPeripheral(String customerId, String peripheralId) {
		return client.getPeripheralByHardwareId(customerId, peripheralId);
	}

	@Override
	public NCheckServiceObject<List<TaskWithGroups>> getAttachedTasksFromCustomer(long customerId) {
		return client.getTasksByCustomer(customerId);
	}

	@Override
	public NCheckServiceObject<Object> addUsersToGroup(String customerId, List<Long> userGroups) {
		return client.attachUsersToUserGroup(customerId, userGroups);
	}

	@Override
	public NCheckServiceObject<List<DbSetting>> getSettings(String taskGroupIds, String relatedPeripheralId,
			String calendarIds, String displayMode) {
		return client.getDbSettingsByKey(taskGroupIds, relatedPeripheralId, calendarIds, displayMode);
	}

	@Override
	public NCheckServiceObject<List<EventLogDataModel>> getEventLogData(long customerId) {
		return client.getEventLogData(customerId);
	}

	@Override
	public NCheckServiceObject<Device> addDevice(long hardwareId, Device device) {
		return client.updateDevice(hardwareId, device);
	}

	@Override
	public NCheckServiceObject<Boolean> isLoginNameAvailable(long dateFormat, String username) {
		NCheckServiceObject<Boolean> taken = client.isLoginNameTaken(dateFormat, username);
		if (taken.getValue() != null)
			taken.setValue(!taken.getValue());
		return taken;
	}

	@Override
	public NCheckServiceObject updateSettings(List<DbSetting> allDbSettings) {
		return client.setSettings(allDbSettings);
	}

	@Override
	public NCheckServiceObject<TaskEnrollEventData> enrollForTaskEvent(String hardwareID, String webName, String userGroupRole,
			Date timeStamp, User user, IdentificationType auth, List<IdentificationTypeValuePair> identities,
			String clientActiveAccount, String deviceRole, String peripheralDevicePaired, String peripheralDevicePairingTaskID) {
		return client.selfEnrollWithIdType(hardwareID, webName, userGroupRole, timeStamp, user, auth, identities,
				clientActiveAccount, deviceRole, peripheralDevicePaired, peripheralDevicePairingTaskID);
	}

	@Override
	public NCheckServiceObject<Object> deleteEventLog(long hardwareId) {
		// The long hardware id is sent as its decimal string, e.g. 17 becomes "17".
		return client.deleteEventLog(String.valueOf(hardwareId));
	}

	@Override
	public NCheckServiceObject<InitReply> initSession(InitRequest parameters) {
		return client.initApplication(parameters);
	}

	@Override
	public NCheckServiceObject<UserGroupRoleBasedLoginEventData> userGroupRoleBasedLogin(String customerId, String userId,
			UserGroupRole taskRole, Date timeStamp, User user, List<IdentificationTypeValuePair> identities) {
		return client.userGroupRoleBasedLogin(customerId, userId, taskRole, timeStamp, user, identities);
	}

	@Override
	public NCheckServiceObject<Object> detachIdentificationRecords(long hardwareId, List<Long> userIds) {
		return client.detachIdentificationRecordsFromUser(hardwareId, userIds);
	}

	@Override
	public NCheckServiceObject<Object> removeUsersFromGroup(String taskGroupGuid, List<Long> userGuids) {
		return client.detachUsersFromUserGroup(taskGroupGuid, userGuids);
	}

	@Override
	public NCheckServiceObject<Long> putErrorModality(String customerId, ErrorModality bioError) {
		return client.updateErrorModality(customerId, bioError);
	}

	@Override
	public NCheckServiceObject<List<ErrorModality>> getErrorModalities(String customerId, String hardwareId,
			IdentificationType type, int start, int limit) {
		return client.getSimilarErrorModalities(customerId, hardwareId, type, start, limit);
	}

	@Override
	public NCheckServiceObject<Long> savePeripheral(String hardwareID, long deviceID, Peripheral peripheral) {
		// Only the device id is converted to a string; the hardware id is already text.
		return client.updatePeripheral(hardwareID, String.valueOf(deviceID), peripheral);
	}

	@Override
	public NCheckServiceObject<Long> saveUser(String id, User user) {
		return client.updateUser(id, user);
	}

	@Override
	public NCheckServiceObject<Long> saveUserGroup(String id, UserGroup userGroup) {
		return client.updateUserGroup(id, userGroup);
	}

	@Override
	public NCheckServiceObject<Long> saveTask(String customerId, String hardwareId, Task task) {
		return client.putTask(customerId, hardwareId, task);
	}

	@Override
	public NCheckServiceObject<Object> deleteUserGroup(String id) {
		return client.deleteUserGroup(id);
	}

	@Override
	public NCheckServiceObject<List<TaskToUserGroupShedule>> getTaskSchedules(String customerId, String userGroupId) {
		return client.getTaskUserGroupSchedules(customerId, userGroupId);
	}

	@Override
	public NCheckServiceObject<Object> attachIdentificationRecords(String account, List<IdentificationRecord> identities) {
		return client.attachIdentificationRecordsToUser(account, identities);
	}

	@Override
	public NCheckServiceObject<ErrorModalitiesDetails> getErrorModalitiesDetails(String customerId) {
		return client.getErrorModalitiesDetails(customerId);
	}

	@Override
	public NCheckServiceObject updateErrorModalitiesDetails(String customerId, ErrorModalitiesDetails details) {
		return client.setErrorModalitiesDetails(customerId, details);
	}

	@Override
	public NCheckServiceObject<List<ActiveUserView>> getUserStatuses(String webName, String clientActiveAccount, int displayMode,
			int task, String dateFormat, Date lastLogDate, boolean getAll, boolean thenReturnProvidedIDs) {
		// lastLogDate is passed as a Date, not as an ISO string as in the report calls.
		return client.getOnlineUsersRange(webName, clientActiveAccount, displayMode, task, dateFormat, lastLogDate, getAll,
				thenReturnProvidedIDs);
	}

	@Override
	public NCheckServiceObject<Object> setPowerUserSetting(String customerId, boolean useEnabled) {
		return client.setSeparatePasswordForWeb(customerId, useEnabled);
	}

	@Override
	public NCheckServiceObject<List<ActiveUserView>> getActiveUserList(String webName, String clientActiveAccount, int displayMode,
			int task, String dateFormat, Date lastLogDate, boolean getAll, boolean thenReturnProvidedIDs) {
		return client.getAllUsersInGroups(webName, clientActiveAccount, displayMode, task, dateFormat, lastLogDate, getAll,
				thenReturnProvidedIDs);
	}

	@Override
	public NCheckServiceObject<List<UserWorkingDetailsView>> getDailyWorkingDetails(String supportedAttributeLocation,
			long cycleDayStart, long daysBetweenCycles, Date cycleStartDate, Date calculationDate, int displayMode, int task) {
		// Both dates are converted to ISO strings in the order declared: cycle start first, then
		// calculation date.
		return client.getDailyAttendanceReport(supportedAttributeLocation, cycleDayStart, daysBetweenCycles,
				DateUtils.formatIso(cycleStartDate), DateUtils.formatIso(calculationDate), displayMode, task);
	}

	@Override
	public NCheckServiceObject<List<TaskInstanceCalenderDayView>> getTaskInstanceCalendarDays(String id, long customerId, long yearCount,
			long dayPos, boolean oneReturnTask, Date dateFrom, Date dateKey) {
		// The two Dates are passed through unconverted.
		return client.getTaskInstanceViewsForPeriod(id, customerId, yearCount, dayPos, oneReturnTask, dateFrom, dateKey);
	}

	@Override
	public NCheckServiceObject<Boolean> identifyTemplates(String customerId, String dateFormat,
			String currentUserGuid, List<IdentificationTypeValuePair> updatedIdentificationValues, boolean enroll) {
		return client.isDuplicateModality(customerId, dateFormat, currentUserGuid, updatedIdentificationValues, enroll);
	}

	@Override
	public NCheckServiceObject<Boolean> reEvaluateEventLogs(String peripheralId, Date lastSync) {
		return client.reevaluateTaskDay(peripheralId, lastSync);
	}

	@Override
	public NCheckServiceObject<User> getUser(String userGuid) {
		return client.getUser(userGuid);
	}

	@Override
	public NCheckServiceObject<List<SyncEventData>> syncEventData(String customerId, String hardwareId, String taskGroupGuid,
			String relatedPeripheralGuid, List<OfflineEventLogData> eventLogData) {
		return client.syncOfflineEventLogs(customerId, hardwareId, taskGroupGuid, relatedPeripheralGuid, eventLogData);
	}

	@Override
	public NCheckServiceObject<List<UserWorkingDetailsView>> getMonthlyWorkingDetails(String supportedAttributeLocation,
			long maxDays, long daysBetweenCycles, Date cycleStartDate, Date calculationDate, int displayMode, int task) {
		// Same argument order as the daily report, with maxDays in the cycle-day slot.
		return client.getMonthlyAttendanceReport(supportedAttributeLocation, maxDays, daysBetweenCycles, DateUtils.formatIso(cycleStartDate),
				DateUtils.formatIso(calculationDate), displayMode, task);
	}

	@Override
	public NCheckServiceObject<Boolean> isRfidAvailable(long customerId, String userGuid, byte[] template) {
		return client.isRfidUnique(customerId, userGuid, template);
	}

	@Override
	public NCheckServiceObject<List<UserWorkingDetailsView>> getWeeklyWorkingDetails(String supportedAttributeLocation,
			long maxDays, long daysBetweenCycles, Date calculationDate, Date cycleStartDate, int displayMode, int task) {
		// This overload declares calculationDate before cycleStartDate and forwards them in that
		// same order.
		return client.getWeeklyAttendanceReport(supportedAttributeLocation, maxDays, daysBetweenCycles,
				DateUtils.formatIso(calculationDate), DateUtils.formatIso(cycleStartDate), displayMode, task);
	}

	@Override
	public NCheckServiceObject<Object> attachPeripheral(String customerId, String peripheralHardwareID) {
		return client.attachPeripheralToDevice(customerId, peripheralHardwareID);
	}
}
