/*
 * Routes data requests from the control layer to one of two DataAdapter instances. Each method
 * takes the adapter from DataAdapter.getListener when offline mode is enabled in AppSettings,
 * SettingsManager reports offline support and the application mode is ONLINE, and
 * DataAdapter.getDatabase otherwise. It then forwards ids from AppSettings and DeviceSettings.
 * When the chosen adapter is null the method returns null. identify can first try to match the
 * user locally through EnrollmentService before the normal request.
 */
package com.pelnenor.ncheck.control;

import com.pelnenor.ncheck.dataService.DataAdapter;
import com.pelnenor.ncheck.dataService.bo.IdentificationTypeValuePair;
import com.pelnenor.ncheck.dataService.bo.Peripheral;
import com.pelnenor.ncheck.dataService.bo.PeripheralPair;
import com.pelnenor.ncheck.dataService.bo.User;
import com.pelnenor.ncheck.dataService.bo.common.IdentificationType;
import com.pelnenor.ncheck.dataService.bo.util.NCheckServiceObject;
import com.pelnenor.ncheck.dataService.bo.util.TaskEnrollEventData;
import com.pelnenor.ncheck.dataService.bo.view.ActiveUserView;
import com.pelnenor.ncheck.dataService.enrollment.EnrollmentService;
import com.pelnenor.ncheck.dataService.util.OperationMode;
import com.pelnenor.ncheck.logging.AppLogger;
import com.pelnenor.ncheck.logging.SettingsManager;

import java.util.Date;
import java.util.List;

public class ServerCalls {

	private final static String logTag = "c";

	public static NCheckServiceObject<List<PeripheralPair>> getPeripheralPairs() {
		DataAdapter dbReqester = null;
		// All three conditions must hold for the listener adapter; any other combination uses the
		// database adapter.
		if (AppSettings.isOfflineEnabled() && SettingsManager.getInstance().isOfflineSupport() && SettingsManager.getInstance().getApplicationMode() == OperationMode.ONLINE) {
			dbReqester = DataAdapter.getListener();
		} else {
			dbReqester = DataAdapter.getDatabase();
		}
		if (dbReqester != null) {
			// With no device set the id sent is the string "-1".
			return dbReqester.getPeripheralPairs(String.valueOf(DeviceSettings.getDevice() != null ? DeviceSettings.getDevice().getDeviceId() : "-1"));
		} else {
			return null;
		}
	}
	
	public static NCheckServiceObject<List<Peripheral>> getPeripherals() {
		DataAdapter dbReqester = null;
		if (AppSettings.isOfflineEnabled() && SettingsManager.getInstance().isOfflineSupport() && SettingsManager.getInstance().getApplicationMode() == OperationMode.ONLINE) {
			dbReqester = DataAdapter.getListener();
		} else {
			dbReqester = DataAdapter.getDatabase();
		}
		if (dbReqester != null) {
			return dbReqester.getPeripherals(String.valueOf(DeviceSettings.getDevice() != null ? DeviceSettings.getDevice().getDeviceId() : "-1"));
		} else {
			return null;
		}
	}

	public static NCheckServiceObject<List<ActiveUserView>> getActiveUsers(int firstResult, int maxResult, String filter, Date from, boolean allGroupsSelected, boolean withDetails) {
		DataAdapter dbReqester = null;
		if (AppSettings.isOfflineEnabled() && SettingsManager.getInstance().isOfflineSupport() && SettingsManager.getInstance().getApplicationMode() == OperationMode.ONLINE) {
			dbReqester = DataAdapter.getListener();
		} else {
			dbReqester = DataAdapter.getDatabase();
		}
		// Online mode uses the last selected group; other modes use the all-common-users group.
		long userGroupId = SettingsManager.getInstance().getApplicationMode() == OperationMode.ONLINE ? SettingsManager.getInstance().getLastGroupId() : AppSettings.getAllCommonUsersGroupId();
		if (dbReqester != null) {
			// A negative group id falls back to the all-common-users id; e.g. an online last group
			// of -1 sends allCommonUsersGroupId.
			return dbReqester.getActiveUserList(String.valueOf(AppSettings.getDeviceId()), String.valueOf(userGroupId < 0 ? AppSettings.getAllCommonUsersGroupId() : userGroupId), firstResult, maxResult, filter, from, allGroupsSelected, withDetails);
		}
		return null;
	}

	public static NCheckServiceObject<Object> fetchEntity(long eventId) {
		DataAdapter dbReqester = null;
		if (AppSettings.isOfflineEnabled() && SettingsManager.getInstance().isOfflineSupport() && SettingsManager.getInstance().getApplicationMode() == OperationMode.ONLINE) {
			dbReqester = DataAdapter.getListener();
		} else {
			dbReqester = DataAdapter.getDatabase();
		}
		if (dbReqester != null) {
			return dbReqester.deleteEventLog(eventId);
		}
		return null;
	}

	public static NCheckServiceObject<TaskEnrollEventData> identify(User sampleUser, IdentificationType identificationType, List<IdentificationTypeValuePair> typeValuePairs) {
		// Taken on entry, so it marks capture time rather than when either request is made.
		Date capturedAt = new Date(System.currentTimeMillis());

		DataAdapter dbRequester = null;
		if (AppSettings.isOfflineEnabled() && SettingsManager.getInstance().isOfflineSupport() && SettingsManager.getInstance().getApplicationMode() == OperationMode.ONLINE) {
			dbRequester = DataAdapter.getListener();
		} else {
			dbRequester = DataAdapter.getDatabase();
		}

		if (dbRequester != null) {
			// Runs only when offline is disabled while offline support and ONLINE mode hold; then
			// dbRequester is the database adapter and matching uses the listener adapter as an
			// EnrollmentService.
			if (!AppSettings.isOfflineEnabled() && SettingsManager.getInstance().isOfflineSupport() && SettingsManager.getInstance().getApplicationMode() == OperationMode.ONLINE) {

				EnrollmentService enrollmentService = (EnrollmentService) DataAdapter.getListener();
				List<User> users = enrollmentService.findMatchingUsers(sampleUser, identificationType, typeValuePairs);
				// Exactly one match is required; none or several fall through to the request below
				// with the sample user.
				if (users != null && users.size() == 1) {
					AppLogger.logInfo(logTag, "Successfully identified offline!");
					String id = String.valueOf(AppSettings.getDeviceId());
					String deviceId = DeviceSettings.getDevice() != null ? String.valueOf(DeviceSettings.getDevice().getDeviceId()) : "-1";
					String deviceCode = DeviceSettings.getDevice() != null ? String.valueOf(DeviceSettings.getDevice().getDeviceCode()) : "-1";

					// Sends the matched stored user with IdentificationType.ClientSide instead of
					// the sample user and the caller's type.
					return dbRequester.enrollForTaskEvent(id, deviceId, deviceCode, capturedAt, users.get(0), IdentificationType.ClientSide, typeValuePairs, DeviceSettings.getLatitudeText(), DeviceSettings.getLongitudeText(),
							DeviceSettings.getIdentifier(), DeviceSettings.getAltitudeText());
				} else {
					AppLogger.logInfo(logTag, "Offline identification failed!");
				}
			}
			// With offline enabled the first three arguments become the last group id and "-1"
			// twice; otherwise they are the ids from AppSettings and DeviceSettings.
			String deviceId = AppSettings.isOfflineEnabled() ? String.valueOf(SettingsManager.getInstance().getLastGroupId()) : String.valueOf(AppSettings.getDeviceId());
			String taskId = AppSettings.isOfflineEnabled() ? String.valueOf(-1) : DeviceSettings.getDevice() != null ? String.valueOf(DeviceSettings.getDevice().getDeviceId()) : "-1";
			String deviceCode = AppSettings.isOfflineEnabled() ? String.valueOf(-1) : DeviceSettings.getDevice() != null ? String.valueOf(DeviceSettings.getDevice().getDeviceCode()) : "-1";
			return dbRequester.enrollForTaskEvent(deviceId, taskId, deviceCode, capturedAt, sampleUser, identificationType, typeValuePairs, DeviceSettings.getLatitudeText(), DeviceSettings.getLongitudeText(), DeviceSettings.getIdentifier(), DeviceSettings.getAltitudeText());
		}
		return null;

	}

}
