/*
 * Implements DataAdapter by forwarding each call to one AdministratorServiceClient and returning
 * its NCheckServiceObject. connect must run first so the client has a server and request factory.
 * Most methods pass their arguments straight on under the client's own method names. A few turn
 * ids and counts into decimal strings or dates into ISO text first, and isLoginNameAvailable
 * inverts the client's answer.
 */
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

public class RemoteDataService extends DataAdapter {

	/**
	 * Hands the headers to the client; null makes it fall back to its default XML and basic
	 * authentication headers.
	 */
	public void setHeaders(HttpHeaders headers) {
		client.setHeaders(headers);
	}

	/**
	 * Returns the client's own headers object, so edits to it change the client.
	 */
	public HttpHeaders getHeaders() {
		return client.getHeaders();
	}

	/**
	 * One client for this service's lifetime; connect, headers and every call below share it.
	 */
	private final AdministratorServiceClient client = new AdministratorServiceClient();

	/**
	 * True when the client took a new URL and request factory; false when an equal config,
	 * compared by lowercased URL and both timeouts, was already active.
	 */
	public boolean connect(ServerConfig serverConfig) {
		return client.configure(serverConfig);
	}

	/**
	 * Does nothing here: the client's configuration and headers stay as they are.
	 */
	public void reset() {
	}

	/**
	 * Both dates go through DateUtils.formatIso before sending.
	 */
	@Override
	public NCheckServiceObject<List<EventLogView>> getEventLogs(long customerId, long taskId, long userId, long userGroupId,
			boolean showOnlyErrors, boolean showDeleted, Date from, Date to, int startIndex, int count) {
		// Ids, startIndex and count go out as decimal strings, e.g. startIndex 0 and count 50 become "0" and
		// "50". userGroupId and the flags stay typed.
		return client.getEventLogViewsForTask(String.valueOf(customerId), String.valueOf(taskId), String.valueOf(userId),
				userGroupId, showOnlyErrors, showDeleted, DateUtils.formatIso(from), DateUtils.formatIso(to), String.valueOf(startIndex),
				String.valueOf(count));
	}

	/**
	 * Goes to deleteUserForCustomer with both ids still as longs.
	 */
	@Override
	public NCheckServiceObject<Integer> removeUser(long customerId, long userId) {
		return client.deleteUserForCustomer(customerId, userId);
	}

	/**
	 * Paging values pass unchanged to getExternalExecutablesRange.
	 */
	@Override
	public NCheckServiceObject<List<ExternalExecutable>> getExternalExecutables(String clientCode, int startIndex, int count) {
		return client.getExternalExecutablesRange(clientCode, startIndex, count);
	}

	/**
	 * Sends the request through updateApplicationStatus and returns its reply object.
	 */
	@Override
	public NCheckServiceObject<StatusReply> getStatus(StatusRequest statusRequest) {
		return client.updateApplicationStatus(statusRequest);
	}

	/**
	 * Goes to attachUserGroupsToTask; the task id stays a string and the group ids a list of
	 * longs.
	 */
	@Override
	public NCheckServiceObject<Object> addUserGroupsToTask(String taskId, List<Long> userGroupIds) {
		return client.attachUserGroupsToTask(taskId, userGroupIds);
	}

	/**
	 * Goes to isUseEmptyAdminPassword and, unlike isLoginNameAvailable, returns the answer without
	 * inverting it.
	 */
	@Override
	public NCheckServiceObject<Boolean> isEmptyAdminPasswordUsed(String customerId) {
		return client.isUseEmptyAdminPassword(customerId);
	}

	/**
	 * Goes to getPairedPeripherals.
	 */
	@Override
	public NCheckServiceObject<List<PeripheralPair>> getPeripheralPairs(String deviceId) {
		return client.getPairedPeripherals(deviceId);
	}

	@Override
	public NCheckServiceObject<List<DeleteLog>> getDeleteLogs(String customerId, Date lastUpdated, int startIndex, int count) {
		// Only the date is converted to text; startIndex and count stay ints.
		return client.getDeleteLogRange(customerId, DateUtils.formatIso(lastUpdated), startIndex, count);
	}

	/**
	 * The loadImages flag passes unchanged to the client.
	 */
	@Override
	public NCheckServiceObject<List<IdentificationRecord>> getIdentificationRecords(String userId, boolean loadImages) {
		return client.getIdentificationRecords(userId, loadImages);
	}

	@Override
	public NCheckServiceObject<Boolean> setDeviceConnected(String deviceId, boolean connected) {
		return client.setDeviceConnected(deviceId, connected);
	}

	/**
	 * Goes to getDevicePeripherals.
	 */
	@Override
	public NCheckServiceObject<List<Peripheral>> getPeripherals(String deviceId) {
		return client.getDevicePeripherals(deviceId);
	}

	/**
	 * Goes to isVersionSupported and returns its Boolean as is.
	 */
	@Override
	public NCheckServiceObject<Boolean> checkVersion(String version) {
		return client.isVersionSupported(version);
	}

	/**
	 * Sends the log through updateEventLog and returns TaskEnrollEventData from it.
	 */
	@Override
	public NCheckServiceObject<TaskEnrollEventData> updateEventLog(EventLog log) {
		return client.updateEventLog(log);
	}

	/**
	 * Only since is converted, to ISO text; the three ids go to getAllDbSettings unchanged.
	 */
	@Override
	public NCheckServiceObject<List<DbSetting>> getSettingsModifiedSince(String customerId, String deviceId, String deviceCode,
			Date since) {
		return client.getAllDbSettings(customerId, deviceId, deviceCode, DateUtils.formatIso(since));
	}

	/**
	 * The flag and the new password record go together in one setUseEmptyAdminPassword call.
	 */
	@Override
	public NCheckServiceObject<String> updateAdminPassword(String customerId, boolean useEmptyPassword, IdentificationRecord newPassword) {
		return client.setUseEmptyAdminPassword(customerId, useEmptyPassword, newPassword);
	}

	/**
	 * Goes to rearrangeTaskStartTime with startTime still a Date, not ISO text.
	 */
	@Override
	public NCheckServiceObject<Boolean> backDateTask(Date startTime, long taskStartSeconds, String taskId) {
		return client.rearrangeTaskStartTime(startTime, taskStartSeconds, taskId);
	}

	/**
	 * Reads through isSeparatePasswordForWeb; setPowerUserSetting writes through
	 * setSeparatePasswordForWeb.
	 */
	@Override
	public NCheckServiceObject<Boolean> getPowerUserSetting(String customerId) {
		return client.isSeparatePasswordForWeb(customerId);
	}

	/**
	 * Goes to deleteTask with both ids as strings.
	 */
	@Override
	public NCheckServiceObject<Object> removeTask(String customerId, String taskId) {
		return client.deleteTask(customerId, taskId);
	}

	/**
	 * Counterpart of addUserGroupsToTask with the same arguments, sent to
	 * detachUserGroupsFromTask.
	 */
	@Override
	public NCheckServiceObject<Object> removeUserGroupsFromTask(String taskId, List<Long> userGroupIds) {
		return client.detachUserGroupsFromTask(taskId, userGroupIds);
	}

	/**
	 * The whole list goes in one setUserGroupTaskSchedule call.
	 */
	@Override
	public NCheckServiceObject<Object> updateSchedules(List<TaskToUserGroupShedule> schedules) {
		return client.setUserGroupTaskSchedule(schedules);
	}

	/**
	 * Goes to isBarcodeUnique with the hash bytes as given; the Boolean is not inverted.
	 */
	@Override
	public NCheckServiceObject<Boolean> isBarcodeAvailable(long customerId, String userId, byte[] barcodeHash) {
		return client.isBarcodeUnique(customerId, userId, barcodeHash);
	}

	/**
	 * Goes to getUserGroupsRange with paging values unchanged.
	 */
	@Override
	public NCheckServiceObject<List<UserGroupWithTasks>> getUserGroupsWithTasks(String customerId, int startIndex, int count) {
		return client.getUserGroupsRange(customerId, startIndex, count);
	}

	/**
	 * Goes to getPeripheralByHardwareId.
	 */
	@Override
	public NCheckServiceObject<Peripheral> getPeripheral(String deviceId, String hardwareId) {
		return client.getPeripheralByHardwareId(deviceId, hardwareId);
	}

	/**
	 * The customer id stays a long for getTasksByCustomer.
	 */
	@Override
	public NCheckServiceObject<List<TaskWithGroups>> getAttachedTasksFromCustomer(long customerId) {
		return client.getTasksByCustomer(customerId);
	}

	/**
	 * Goes to attachUsersToUserGroup; the group id stays a string and the user ids a list of
	 * longs.
	 */
	@Override
	public NCheckServiceObject<Object> addUsersToGroup(String userGroupId, List<Long> userIds) {
		return client.attachUsersToUserGroup(userGroupId, userIds);
	}

	/**
	 * Goes to getDbSettingsByKey with all four strings unchanged.
	 */
	@Override
	public NCheckServiceObject<List<DbSetting>> getSettings(String customerId, String deviceId,
			String deviceCode, String key) {
		return client.getDbSettingsByKey(customerId, deviceId, deviceCode, key);
	}

	@Override
	public NCheckServiceObject<List<EventLogDataModel>> getEventLogData(long eventLogId) {
		return client.getEventLogData(eventLogId);
	}

	/**
	 * Sent through updateDevice with the id and device as given.
	 */
	@Override
	public NCheckServiceObject<Device> addDevice(long deviceId, Device device) {
		return client.updateDevice(deviceId, device);
	}

	/**
	 * Asks whether the name is taken and flips the answer: taken true returns false and the
	 * reverse. A null value stays null. The client's response object is changed in place and
	 * returned, so its other fields are kept.
	 */
	@Override
	public NCheckServiceObject<Boolean> isLoginNameAvailable(long customerId, String loginName) {
		NCheckServiceObject<Boolean> taken = client.isLoginNameTaken(customerId, loginName);
		if (taken.getValue() != null)
			taken.setValue(!taken.getValue());
		return taken;
	}

	/**
	 * Returns the raw NCheckServiceObject from setSettings.
	 */
	@Override
	public NCheckServiceObject updateSettings(List<DbSetting> dbSettings) {
		return client.setSettings(dbSettings);
	}

	/**
	 * All eleven arguments go to selfEnrollWithIdType in the same order.
	 */
	@Override
	public NCheckServiceObject<TaskEnrollEventData> enrollForTaskEvent(String customerId, String deviceId, String deviceCode,
			Date timeStamp, User knownUserData, IdentificationType idType, List<IdentificationTypeValuePair> idData,
			String locLat, String locLon, String address, String locAlt) {
		return client.selfEnrollWithIdType(customerId, deviceId, deviceCode, timeStamp, knownUserData, idType, idData,
				locLat, locLon, address, locAlt);
	}

	@Override
	public NCheckServiceObject<Object> deleteEventLog(long eventLogId) {
		// The long event log id is sent as its decimal string, e.g. 17 becomes "17".
		return client.deleteEventLog(String.valueOf(eventLogId));
	}

	/**
	 * Goes to initApplication.
	 */
	@Override
	public NCheckServiceObject<InitReply> initSession(InitRequest initRequest) {
		return client.initApplication(initRequest);
	}

	/**
	 * Goes to the client method of the same name, with arguments in the same order.
	 */
	@Override
	public NCheckServiceObject<UserGroupRoleBasedLoginEventData> userGroupRoleBasedLogin(String customerId, String deviceCode,
			UserGroupRole role, Date timeStamp, User knownUserData, List<IdentificationTypeValuePair> idData) {
		return client.userGroupRoleBasedLogin(customerId, deviceCode, role, timeStamp, knownUserData, idData);
	}

	/**
	 * Here userId is a long, while attachIdentificationRecords takes it as a string.
	 */
	@Override
	public NCheckServiceObject<Object> detachIdentificationRecords(long userId, List<Long> recordIds) {
		return client.detachIdentificationRecordsFromUser(userId, recordIds);
	}

	/**
	 * Goes to detachUsersFromUserGroup.
	 */
	@Override
	public NCheckServiceObject<Object> removeUsersFromGroup(String userGroupId, List<Long> userIds) {
		return client.detachUsersFromUserGroup(userGroupId, userIds);
	}

	/**
	 * Goes to updateErrorModality and returns the Long it gives.
	 */
	@Override
	public NCheckServiceObject<Long> putErrorModality(String errorModalityId, ErrorModality errorModality) {
		return client.updateErrorModality(errorModalityId, errorModality);
	}

	/**
	 * Goes to getSimilarErrorModalities with type and paging unchanged.
	 */
	@Override
	public NCheckServiceObject<List<ErrorModality>> getErrorModalities(String customerId, String userId,
			IdentificationType type, int startIndex, int count) {
		return client.getSimilarErrorModalities(customerId, userId, type, startIndex, count);
	}

	@Override
	public NCheckServiceObject<Long> savePeripheral(String peripheralId, long deviceId, Peripheral peripheral) {
		// Only the device id is converted to a string; the peripheral id is already text.
		return client.updatePeripheral(peripheralId, String.valueOf(deviceId), peripheral);
	}

	/**
	 * Goes to updateUser.
	 */
	@Override
	public NCheckServiceObject<Long> saveUser(String userId, User user) {
		return client.updateUser(userId, user);
	}

	/**
	 * Goes to updateUserGroup.
	 */
	@Override
	public NCheckServiceObject<Long> saveUserGroup(String userGroupId, UserGroup userGroup) {
		return client.updateUserGroup(userGroupId, userGroup);
	}

	/**
	 * Goes to putTask with all three values.
	 */
	@Override
	public NCheckServiceObject<Long> saveTask(String customerId, String taskId, Task task) {
		return client.putTask(customerId, taskId, task);
	}

	/**
	 * Goes to deleteUserGroup.
	 */
	@Override
	public NCheckServiceObject<Object> deleteUserGroup(String userGroupId) {
		return client.deleteUserGroup(userGroupId);
	}

	/**
	 * Goes to getTaskUserGroupSchedules.
	 */
	@Override
	public NCheckServiceObject<List<TaskToUserGroupShedule>> getTaskSchedules(String customerId, String taskId) {
		return client.getTaskUserGroupSchedules(customerId, taskId);
	}

	/**
	 * Goes to attachIdentificationRecordsToUser with the full records, not their ids.
	 */
	@Override
	public NCheckServiceObject<Object> attachIdentificationRecords(String userId, List<IdentificationRecord> records) {
		return client.attachIdentificationRecordsToUser(userId, records);
	}

	/**
	 * Goes to getErrorModalitiesDetails.
	 */
	@Override
	public NCheckServiceObject<ErrorModalitiesDetails> getErrorModalitiesDetails(String customerId) {
		return client.getErrorModalitiesDetails(customerId);
	}

	/**
	 * Goes to setErrorModalitiesDetails and returns the raw NCheckServiceObject.
	 */
	@Override
	public NCheckServiceObject updateErrorModalitiesDetails(String customerId, ErrorModalitiesDetails errorModalitiesDetails) {
		return client.setErrorModalitiesDetails(customerId, errorModalitiesDetails);
	}

	/**
	 * Goes to getOnlineUsersRange; userGroupIds is a single string passed unchanged.
	 */
	@Override
	public NCheckServiceObject<List<ActiveUserView>> getUserStatuses(String customerId, String userGroupIds, int startIndex,
			int count, String sortProperty, Date updatedAfter, boolean isDescending, boolean loadImage) {
		// updatedAfter is passed as a Date, not as an ISO string as in the report calls.
		return client.getOnlineUsersRange(customerId, userGroupIds, startIndex, count, sortProperty, updatedAfter, isDescending,
				loadImage);
	}

	@Override
	public NCheckServiceObject<Object> setPowerUserSetting(String customerId, boolean value) {
		return client.setSeparatePasswordForWeb(customerId, value);
	}

	/**
	 * Same arguments as getUserStatuses, but sent to getAllUsersInGroups.
	 */
	@Override
	public NCheckServiceObject<List<ActiveUserView>> getActiveUserList(String customerId, String userGroupIds, int startIndex,
			int count, String sortProperty, Date updatedAfter, boolean isDescending, boolean loadImage) {
		return client.getAllUsersInGroups(customerId, userGroupIds, startIndex, count, sortProperty, updatedAfter, isDescending,
				loadImage);
	}

	@Override
	public NCheckServiceObject<List<UserWorkingDetailsView>> getDailyWorkingDetails(String customerId,
			long userGroupId, long taskId, Date start, Date end, int startIndex, int count) {
		// Both dates are converted to ISO strings in the order declared: start first, then
		// end.
		return client.getDailyAttendanceReport(customerId, userGroupId, taskId,
				DateUtils.formatIso(start), DateUtils.formatIso(end), startIndex, count);
	}

	/**
	 * Unlike the working-details reports, start and end stay Dates for
	 * getTaskInstanceViewsForPeriod.
	 */
	@Override
	public NCheckServiceObject<List<TaskInstanceCalenderDayView>> getTaskInstanceCalendarDays(String customerId, long taskId, long userId,
			long userGroupId, boolean onlyErrors, Date start, Date end) {
		return client.getTaskInstanceViewsForPeriod(customerId, taskId, userId, userGroupId, onlyErrors, start, end);
	}

	/**
	 * Goes to isDuplicateModality; the Boolean passes back unchanged.
	 */
	@Override
	public NCheckServiceObject<Boolean> identifyTemplates(String customerId, String deviceCode,
			String userId, List<IdentificationTypeValuePair> idData, boolean errorModalityAdd) {
		return client.isDuplicateModality(customerId, deviceCode, userId, idData, errorModalityAdd);
	}

	/**
	 * Goes to reevaluateTaskDay with day still a Date.
	 */
	@Override
	public NCheckServiceObject<Boolean> reEvaluateEventLogs(String customerId, Date day) {
		return client.reevaluateTaskDay(customerId, day);
	}

	/**
	 * Goes to the client's getUser.
	 */
	@Override
	public NCheckServiceObject<User> getUser(String userId) {
		return client.getUser(userId);
	}

	/**
	 * Goes to syncOfflineEventLogs with dbGuid and records unchanged.
	 */
	@Override
	public NCheckServiceObject<List<SyncEventData>> syncEventData(String customerId, String deviceId, String deviceCode,
			String dbGuid, List<OfflineEventLogData> records) {
		return client.syncOfflineEventLogs(customerId, deviceId, deviceCode, dbGuid, records);
	}

	@Override
	public NCheckServiceObject<List<UserWorkingDetailsView>> getMonthlyWorkingDetails(String customerId,
			long userGroupId, long taskId, Date start, Date end, int startIndex, int count) {
		// Same argument order as the daily report.
		return client.getMonthlyAttendanceReport(customerId, userGroupId, taskId, DateUtils.formatIso(start),
				DateUtils.formatIso(end), startIndex, count);
	}

	/**
	 * Goes to isRfidUnique; like the barcode check, the Boolean is not inverted.
	 */
	@Override
	public NCheckServiceObject<Boolean> isRfidAvailable(long customerId, String userId, byte[] rfidHash) {
		return client.isRfidUnique(customerId, userId, rfidHash);
	}

	@Override
	public NCheckServiceObject<List<UserWorkingDetailsView>> getWeeklyWorkingDetails(String customerId,
			long userGroupId, long taskId, Date start, Date end, int startIndex, int count) {
		// This overload declares start before end and forwards them in that
		// same order.
		return client.getWeeklyAttendanceReport(customerId, userGroupId, taskId,
				DateUtils.formatIso(start), DateUtils.formatIso(end), startIndex, count);
	}

	/**
	 * Goes to attachPeripheralToDevice.
	 */
	@Override
	public NCheckServiceObject<Object> attachPeripheral(String deviceId, String peripheralId) {
		return client.attachPeripheralToDevice(deviceId, peripheralId);
	}
}
