/*
 * Implements the data-service operations on top of a DaoManager for storage and a BiometricMatcher
 * for template matching. Each public method wraps its DAO calls in an NCheckServiceObject whose
 * Code reports Ok, Error or a specific status, and most methods catch every Exception, log it and
 * return Error instead of throwing. Identification requests from enrollForTaskEvent and
 * userGroupRoleBasedLogin go through findUsersByType or identifyUsers, then the private finders
 * and the matcher, and a single matched user is passed to EventLogDao.enroll. Whenever a user's
 * identification records change, the matcher re-enrolls that user from the identification-record
 * DAO so later matching uses the stored records. Report queries first widen their dates to the
 * customer's day boundaries with DateUtils.dayRange, and the face debounce state is shared between
 * enrollment calls.
 */
package com.pelnenor.ncheck.dataService.service;

import com.pelnenor.biometrics.NFRecord;
import com.pelnenor.biometrics.NFTemplate;
import com.pelnenor.biometrics.NLRecord;
import com.pelnenor.biometrics.NLTemplate;
import com.pelnenor.biometrics.NTemplate;
import com.pelnenor.io.NBuffer;
import com.pelnenor.ncheck.dataService.DataAdapter;
import com.pelnenor.ncheck.dataService.bo.DbSetting;
import com.pelnenor.ncheck.dataService.bo.DeleteLog;
import com.pelnenor.ncheck.dataService.bo.Device;
import com.pelnenor.ncheck.dataService.bo.ErrorModality;
import com.pelnenor.ncheck.dataService.bo.Event;
import com.pelnenor.ncheck.dataService.bo.EventLog;
import com.pelnenor.ncheck.dataService.bo.EventLogDataModel;
import com.pelnenor.ncheck.dataService.bo.ExternalExecutable;
import com.pelnenor.ncheck.dataService.bo.IdPolicy;
import com.pelnenor.ncheck.dataService.bo.IdentificationRecord;
import com.pelnenor.ncheck.dataService.bo.IdentificationTypeValuePair;
import com.pelnenor.ncheck.dataService.bo.OfflineEventLogData;
import com.pelnenor.ncheck.dataService.bo.Peripheral;
import com.pelnenor.ncheck.dataService.bo.PeripheralPair;
import com.pelnenor.ncheck.dataService.bo.Session;
import com.pelnenor.ncheck.dataService.bo.SyncEventData;
import com.pelnenor.ncheck.dataService.bo.Task;
import com.pelnenor.ncheck.dataService.bo.TaskToUserGroupShedule;
import com.pelnenor.ncheck.dataService.bo.User;
import com.pelnenor.ncheck.dataService.bo.UserGroup;
import com.pelnenor.ncheck.dataService.bo.UserGroupWithTasks;
import com.pelnenor.ncheck.dataService.bo.common.DeviceStatus;
import com.pelnenor.ncheck.dataService.bo.common.EntityTypeEnum;
import com.pelnenor.ncheck.dataService.bo.common.IdentificationType;
import com.pelnenor.ncheck.dataService.bo.common.OccurrenceType;
import com.pelnenor.ncheck.dataService.bo.common.UserGroupRole;
import com.pelnenor.ncheck.dataService.bo.common.UserStatus;
import com.pelnenor.ncheck.dataService.bo.util.EntityEnum;
import com.pelnenor.ncheck.dataService.bo.util.ErrorModalitiesDetails;
import com.pelnenor.ncheck.dataService.bo.util.InitReply;
import com.pelnenor.ncheck.dataService.bo.util.InitReplyStatus;
import com.pelnenor.ncheck.dataService.bo.util.InitRequest;
import com.pelnenor.ncheck.dataService.bo.util.NCheckServiceObject;
import com.pelnenor.ncheck.dataService.bo.util.ReturnCode;
import com.pelnenor.ncheck.dataService.bo.util.ScoreWithModality;
import com.pelnenor.ncheck.dataService.bo.util.StatusReply;
import com.pelnenor.ncheck.dataService.bo.util.StatusRequest;
import com.pelnenor.ncheck.dataService.bo.util.TaskEnrollEventData;
import com.pelnenor.ncheck.dataService.bo.util.TaskEnrollmentStatusCode;
import com.pelnenor.ncheck.dataService.bo.util.UpdatedEntityData;
import com.pelnenor.ncheck.dataService.bo.util.UserGroupRoleBasedLoginEventData;
import com.pelnenor.ncheck.dataService.bo.util.UserGroupRoleBasedLoginStatusCode;
import com.pelnenor.ncheck.dataService.bo.view.ActiveUserView;
import com.pelnenor.ncheck.dataService.bo.view.EventLogView;
import com.pelnenor.ncheck.dataService.bo.view.TaskInstanceCalenderDayView;
import com.pelnenor.ncheck.dataService.bo.view.TaskWithGroups;
import com.pelnenor.ncheck.dataService.bo.view.UserWorkingDetailsView;
import com.pelnenor.ncheck.dataService.storage.database.DaoManager;
import com.pelnenor.ncheck.dataService.dao.EventLogDao;
import com.pelnenor.ncheck.dataService.util.DateUtils;
import com.pelnenor.ncheck.logging.AppLogger;
import com.pelnenor.ncheck.logging.Md5Utils;
import com.pelnenor.ncheck.logging.SettingsManager;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Service-layer implementation of DataAdapter. Instances keep per-instance state (checked-in
 * events, last face enrollment time, heartbeat lock), so every caller meant to share that state
 * must use the same instance.
 */
public class DataServiceImpl extends DataAdapter {

	private final static DecimalFormat amountFormat = new DecimalFormat("#.00");
	private static final String logTag = DataServiceImpl.class.getSimpleName();
	/**
	 * Only getStatus synchronizes on this lock, so concurrent status polls are serialized against
	 * each other but not against any other method.
	 */
	private final Object heartBeatLock = new Object();
	/**
	 * Maps a user ID to the first event of that user's most recent successful enrollment. Written
	 * only in enrollForTaskEvent after EnrolledForEvent and read there for the face debounce
	 * check; nothing in this class removes entries.
	 */
	private final Map<Long, Event> checkedInEvents = new HashMap<Long, Event>();
	protected final DaoManager services;
	private final BiometricMatcher matcher;
	/**
	 * Wall-clock time of the most recent successful enrollment of any user, not per user.
	 * enrollForTaskEvent compares it with the customer's in/out interval for face requests.
	 */
	private Long lastFaceEventTime = Long.MIN_VALUE;

	public DataServiceImpl(final BiometricMatcher biometricMatcher, final DaoManager daoManager) {
		this.matcher = biometricMatcher;
		this.services = daoManager;
	}

	/**
	 * Returns at most one user: the first active member of the given groups whose login name
	 * equals the supplied user's, ignoring case, and who holds a stored record of the given type
	 * with byte-identical value. Returns an empty list when the supplied user is null or the
	 * groups have no users.
	 */
	private List<User> matchUserByIdValue(User user, List<Long> userGroupIds, byte[] idValue, IdentificationType type) {
		List<User> matchedUsers = new ArrayList<User>();
		int count = services.getUserGroupDao().countUsersInGroups(userGroupIds);
		if (count > 0) {
			// Fetching exactly count users from offset 0 with no search text loads every active
			// member in one page, so no candidate is missed by paging.
			List<ActiveUserView> users = services.getUserGroupDao().getActiveUsers(userGroupIds, DateUtils.EPOCH, 0, count, "", false, false, false);
			if (users.size() > 0) {
				nextUser: for (User currentUser : users) {
					// Login names are compared first so stored identification records are loaded
					// only for the named user and not for every member.
					if (user != null && currentUser.getLoginName().equalsIgnoreCase(user.getLoginName())) {
						List<IdentificationRecord> records = services.getUserDao().getIdentificationRecordsByFlag(currentUser.getUserId(), false);
						for (IdentificationRecord record : records) {
							// The comparison is exact on bytes via Arrays.equals, so the caller
							// must supply the value in the same encoded form it was stored in.
							if (record.getIdType() == type && Arrays.equals(idValue, record.getIdentificationValue())) {
								matchedUsers.add(currentUser);
								// The labeled break leaves both loops at the first match, which is
								// why the result never holds more than one user.
								break nextUser;
							}
						}
					}
				}
			}
		}
		return matchedUsers;
	}

	/**
	 * Matches by login name, then password. A user whose password is disabled never matches. A
	 * user with no stored password record matches when the supplied password is null or empty;
	 * otherwise any stored record equal to the supplied bytes gives a one-element list.
	 */
	private List<User> findUserByPassword(User user, byte[] password) {
		List<User> myList = new ArrayList<User>();
		User data = services.getUserDao().findUserByLoginName(user.getLoginName());
		if (data != null && !data.isDisablePassword()) {
			List<IdentificationRecord> passwordIdentificationRecords = services.getUserDao().getIdentificationRecords(data.getUserId(), IdentificationType.Password);
			// Both conditions must hold: a user with no password record who sends a non-empty
			// password goes to the loop below instead of matching.
			if ((passwordIdentificationRecords == null || passwordIdentificationRecords.isEmpty())
					&& (password == null || password.length == 0)) {
				myList.add(data);
			} else {
				for (IdentificationRecord record : passwordIdentificationRecords) {
					if (Arrays.equals(password, record.getIdentificationValue())) {
						myList.add(data);
						return myList;
					}
				}
			}
		}
		return myList;
	}

	/**
	 * Resolves every user ID the DAO links to the barcode bytes. Callers treat a size other than
	 * one as not found or ambiguous, so the list length matters more than its order.
	 */
	private List<User> findUsersByBarcode(byte[] data) {
		final List<User> myList = new ArrayList<User>();
		final List<Long> ids = services.getIdentificationRecordDao().getUserIdsByBarcode(data);
		for (long id : ids) {
			myList.add(services.getUserDao().findUserById(id));
		}
		return myList;
	}

	/**
	 * Creates the finger part of the template on first use, then parses the raw bytes into a
	 * record and appends it, so repeated calls collect all of a user's finger records in one
	 * template.
	 */
	private void addFingerRecord(byte[] data, NTemplate template) {
		if (template.getFingers() == null) {
			template.setFingers(new NFTemplate());
		}
		NBuffer b = new NBuffer(data);
		NFRecord record = new NFRecord(b);
		template.getFingers().getRecords().add(record);
	}

	/**
	 * Scores the identification against the given user's enrolled data and accepts only when the
	 * score is strictly greater than the global FAR setting. With FAR 36, a score of 36 rejects
	 * and 37 accepts.
	 */
	private boolean verifyUser(User user, List<IdentificationTypeValuePair> identification) {
		boolean addRecords = false;
		AppLogger.logInfo(logTag, "Verifying Users");
		int far = services.getSettingsDao().getFar();
		AppLogger.logInfo(logTag, "FAR: " + far);
		int result = matcher.verifyIdentification(identification, user.getUserId());
		if (result > far) {
			addRecords = true;
		}
		return addRecords;
	}

	/**
	 * Same shape as findUsersByBarcode, keyed by RFID tag bytes; the two-step RFID types require
	 * this list to hold exactly one user.
	 */
	private List<User> findUsersByRfid(byte[] data) {
		final List<User> myList = new ArrayList<User>();
		final List<Long> ids = services.getIdentificationRecordDao().getUserIdsByRfidTag(data);
		for (long id : ids) {
			myList.add(services.getUserDao().findUserById(id));
		}
		return myList;
	}

	/**
	 * Face counterpart of addFingerRecord: the face part of the template is created on first use
	 * and each call appends one parsed record.
	 */
	private void addFaceRecord(byte[] data, NTemplate template) {
		if (template.getFaces() == null) {
			template.setFaces(new NLTemplate());
		}
		NBuffer b = new NBuffer(data);
		NLRecord record = new NLRecord(b);
		template.getFaces().getRecords().add(record);
	}

	/**
	 * One-to-many biometric search. The matcher returns results above the threshold from
	 * getIdentificationFar, negative IDs are skipped and each user ID is loaded once. Any
	 * exception is logged and yields an empty list, which callers report as user not found.
	 */
	private List<User> identifyUsers(List<IdentificationTypeValuePair> idData) {
		AppLogger.logInfo(logTag, "Identifying Users");
		List<User> myList = new ArrayList<User>();

		try {
			int far = getIdentificationFar();
			AppLogger.logInfo(logTag, "FAR: " + far);
			final List<BiometricMatcher.MatchResult> results = matcher.identify(idData, far);
			// A set collapses several results for the same person, such as two matching fingers,
			// into one user, so one person never reads as multiple users. Iteration order of the
			// set is unspecified.
			Set<Long> uniqueUserIds = new HashSet<Long>();
			for (BiometricMatcher.MatchResult result : results) {
				if(result.id >= 0)
					uniqueUserIds.add(result.id);
			}
			for (Long id : uniqueUserIds) {
				myList.add(services.getUserDao().findUserById((long)id));
				AppLogger.logInfo(logTag, "User ID: " + id);
			}
		} catch (Exception e) {
			AppLogger.logInfo(logTag, e.toString());
		}
		return myList;
	}
	
	/**
	 * True when the user's login name is in any listed group; stops at the first hit. A null user
	 * or an empty group list gives false.
	 */
	private boolean isMemberOfAnyGroup(User user, List<Long> userGroupIds) {
		if (user == null) {
			return false;
		}
		for (Long groupId : userGroupIds) {
			if (services.getUserGroupDao().containsLoginName(groupId, user.getLoginName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The list always holds exactly one entry, the lookup's result, so the size check of one in
	 * findUsersByType always passes for login-name types.
	 */
	private List<User> findUsersByLoginName(String namePattern) {
		List<User> myList = new ArrayList<User>();
		myList.add(services.getUserDao().findUserByLoginName(namePattern));
		return myList;
	}

	@Override
	public NCheckServiceObject<List<TaskWithGroups>> getAttachedTasksFromCustomer(long customerId) {
		final NCheckServiceObject<List<TaskWithGroups>> result = new NCheckServiceObject<List<TaskWithGroups>>();
		try {
			result.setValue(services.getCustomerDao().listTasksWithGroups(customerId));
			result.setCode(ReturnCode.Ok);
		} catch (Exception e) {
			AppLogger.logInfo(logTag, e.toString());
			result.setCode(ReturnCode.Error);
		}
		return result;
	}

	@Override
	public NCheckServiceObject<Integer> removeUser(long customerId, long userId) {
		final NCheckServiceObject<Integer> result = new NCheckServiceObject<>();
		try {
			result.setValue(-1);
			// Templates are dropped and the matcher refreshed before the deletion mark is set.
			refreshUserTemplates(userId);
			if (services.getUserDao().markUserDeleted(userId)) {
				result.setValue(0);
				// The delete-log entry is written only when the mark succeeded, so getDeleteLogs
				// reports this user only after an actual deletion.
				final DeleteLog deleteLog = new DeleteLog();
				deleteLog.setId(-1L);
				deleteLog.setCustomerId(customerId);
				deleteLog.setDeletedTime(new Date());
				deleteLog.setDescription("User delete");
				deleteLog.setEntityId(userId);
				deleteLog.setEntityType(EntityTypeEnum.User);
				services.getDeleteLogDao().insertDeleteLog(deleteLog);
			}
			result.setCode(ReturnCode.Ok);
		} catch (Exception e) {
			AppLogger.logInfo(logTag, "Delete user failed");
			AppLogger.logInfo(logTag, e.toString());
			result.setCode(ReturnCode.Error);
		}
		return result;
	}

	@Override
	public NCheckServiceObject<List<EventLogView>> getEventLogs(long customerId, long taskId, long userId, long deviceId,
			boolean limitToTask, boolean showDeleted, Date from, Date to, int page, int pageSize) {
		NCheckServiceObject<List<EventLogView>> result = new NCheckServiceObject<List<EventLogView>>();
		try {
			long offset = services.getSettingsDao().getStartTimeOfDay(customerId);
			// from and to are widened to whole customer days using the configured start-time
			// offset before the query; the same offset is also passed on to the DAO.
			Date[] fixed = DateUtils.dayRange(from, to, offset);
			result.ReturnValue = services.getTaskDao().getEventLogViews(customerId, taskId, userId, deviceId, limitToTask, fixed[0], fixed[1], offset,
					page, pageSize);
			result.Code = ReturnCode.Ok;
		} catch (Exception e) {
			AppLogger.logInfo(logTag, e.toString());
			result.setCode(ReturnCode.Error);
		}
		return result;
	}

	@Override
	public NCheckServiceObject<Device> addDevice(long deviceId, Device device) {
		final NCheckServiceObject<Device> result = new NCheckServiceObject<>();
		try {
			long deviceIdInside = deviceId;
			if (deviceId != -1) {
				device.setDeviceId(deviceId);
				services.getDeviceDao().updateDevice(device);
			} else {
				// Matching on customer and code keeps a device that registers again with -1 from
				// creating a duplicate row.
				Device dev = services.getDeviceDao().findByCustomerAndCode(device.getCustomerId(), device.getDeviceCode());
				if (dev == null) {
					long newDeviceId = services.getDeviceDao().insertDevice(device);

					if (newDeviceId >= 0) {
						// The first task of the first page (offset 0, size 1) serves as the
						// template: its ID policy names are copied onto the new device. With no
						// tasks, get(0) throws and the call ends with Error.
						List<Task> tasks = services.getTaskDao().listTasks(0, 1);
						List<IdPolicy> policies = services.getTaskDao().getIdPolicies(tasks.get(0).getTaskId());
						List<String> policiesNames = new ArrayList<String>();
						for (IdPolicy policy : policies) {
							policiesNames.add(policy.getName());
						}
						if (policiesNames.size() > 0) {
							services.getTaskDao().addIdPolicies(newDeviceId, policiesNames);

							// Events are linked to the new device only when at least one policy
							// name was copied.
							List<Event> events = services.getTaskDao().getEvents(newDeviceId);
							for (Event event : events) {
								services.getEventDao().insertEventDevices(event.getEventId(), Collections.singletonList(newDeviceId));
							}
						}
						result.setCode(ReturnCode.Ok);
						// When insertion returns a negative ID this branch is skipped and
						// deviceIdInside stays -1, so the final lookup uses -1.
						deviceIdInside = newDeviceId;
					}
				} else {
					// The existing row's ID, status and description win over the incoming values,
					// so re-registering cannot change a device's status or description; other
					// fields come from the request.
					device.setDeviceId(dev.getDeviceId());
					device.setStatus(dev.getStatus());
					device.setDescription(dev.getDescription());
					services.getDeviceDao().updateDevice(device);
					deviceIdInside = dev.getDeviceId();
				}
			}
			result.setValue(services.getDeviceDao().findById(deviceIdInside));
			result.setCode(ReturnCode.Ok);
		} catch (Exception e) {
			AppLogger.logInfo(logTag, e.toString());
			result.setCode(ReturnCode.Error);
		}
		return result;
	}

	@Override
	public NCheckServiceObject<Boolean> isLoginNameAvailable(long customerId, String loginName) {
		final NCheckServiceObject<Boolean> result = new NCheckServiceObject<>();
		result.setValue(services.getUserGroupDao().isLoginNameAvailable(customerId, loginName));
		result.setCode(ReturnCode.Ok);
		return result;
	}

	@Override
	public NCheckServiceObject<Boolean> isBarcodeAvailable(long customerId, String userId, byte[] barcodeHash) {
		final NCheckServiceObject<Boolean> result = new NCheckServiceObject<>();
		result.setCode(ReturnCode.Ok);
		result.setValue(false);
		List<User> users = findUsersByBarcode(barcodeHash);
		// For example, with userId "7" and one holder whose ID is 7 the barcode stays available;
		// two holders, or one other holder, make it unavailable. A non-numeric userId throws
		// NumberFormatException, which is not caught here.
		if (users.size() == 0 || (users.size() == 1 && Long.valueOf(userId).equals(users.get(0).getUserId()))) {
			result.setValue(true);
		}
		return result;
	}

	@Override
	public NCheckServiceObject<Object> detachIdentificationRecords(long userId, List<Long> idData) {
		final NCheckServiceObject<Object> result = new NCheckServiceObject<Object>();
		try {
			if (services.getUserDao().deleteUsers(idData)) {
				matcher.enrollUser(services.getUserDao().findUserById(userId), services.getIdentificationRecordDao());
				result.setCode(ReturnCode.Ok);
			}
		} catch (Exception e) {
			AppLogger.logInfo(logTag, e.toString());
			result.setCode(ReturnCode.Error);
		}
		return result;
	}

	/**
	 * Always removes every stored record of the user first. New records are saved only when
	 * deleteOldRecords is false, so passing true clears the user's records entirely. The matcher
	 * is re-enrolled in both cases.
	 */
	public NCheckServiceObject<Object> updateIdentificationRecords(long userId, List<IdentificationRecord> newRecords, boolean deleteOldRecords) {
		NCheckServiceObject<Object> result = new NCheckServiceObject<>();
		try {
			services.getIdentificationRecordDao().deleteByUserId(userId);
			if (!deleteOldRecords) {
				services.getUserDao().saveIdentificationRecords(newRecords);
			}
			matcher.enrollUser(services.getUserDao().findUserById(userId), services.getIdentificationRecordDao());
			result.setCode(ReturnCode.Ok);
		} catch (Exception e) {
			AppLogger.logInfo(logTag, e.toString());
			result.setCode(ReturnCode.Error);
		}
		return result;
	}

	@Override
	public NCheckServiceObject<TaskEnrollEventData> updateEventLog(EventLog eventLog) {
		NCheckServiceObject<TaskEnrollEventData> result = new NCheckServiceObject<>();
		try {
			EventLogDao.EventLogPlacement placement = services.getEventLogDao().placeEventLog(eventLog);
			if (placement.replaced) {
				TaskEnrollEventData resultData = new TaskEnrollEventData();
				resultData.setInsertedId(placement.insertedId);
				resultData.setStatus(TaskEnrollmentStatusCode.EnrolledForEvent);
				result.setValue(resultData);
				result.Code = ReturnCode.Ok;
			}
		} catch (Exception e) {
			AppLogger.logInfo(logTag, e.toString());
			result.setCode(ReturnCode.Error);
		}
		return result;
	}

	@Override
	public NCheckServiceObject<InitReply> initSession(InitRequest request) {
		NCheckServiceObject<InitReply> result = new NCheckServiceObject<>();
		result.setValue(new InitReply());
		result.getValue().setSessionId("-1");
		result.getValue().setStatus(InitReplyStatus.Error);
		try {
			if (services.getCustomerDao().findById(Long.valueOf(request.getCustomerId())) != null) {
				Device device = services.getDeviceDao().findById(Long.valueOf(request.getDeviceId()));
				// An inactive device returns the default reply without a code. A missing device
				// makes this line throw, which ends in Error.
				if (device.getStatus() != DeviceStatus.Active) {
					return result;
				} else {
					// A session already stored for this device is reused and reactivated instead
					// of inserting a second one, so a device keeps one session ID across restarts.
					Session oldSession = services.getSessionDao().getEventLogDataModels(Long.valueOf(request.getDeviceId()));
					boolean success = true;
					long sessionId;
					if (oldSession == null) {
						Session newSession = new Session();
						newSession.setSessionId(-1);
						newSession.setCustomerId(Long.valueOf(request.getCustomerId()));
						newSession.setDeviceId(device.getDeviceId());
						Date date = new Date(System.currentTimeMillis());
						newSession.setStartTime(date);
						newSession.setTimeStamp(date);
						sessionId = services.getSessionDao().insert3(newSession);
						// The insert reports failure as a negative ID.
						success = sessionId >= 0;
					} else {
						sessionId = oldSession.getSessionId();
						if (services.getSessionDao().setActive(oldSession.getSessionId(), true)) {
							success = true;
						} else {
							success = false;
						}
					}

					if (success) {
						result.getValue().setSessionId(String.valueOf(sessionId));
						result.getValue().setStatus(InitReplyStatus.Accepted);
						// The heartbeat interval is sent as the string "5000", the value in
						// milliseconds the DAO layer does not supply.
						result.getValue().setHeartBeatInterval(String.valueOf(5000l));
						result.setCode(ReturnCode.Ok);
					}
				}
			} else {
				result.setCode(ReturnCode.CustomerNotFound);
			}
		} catch (Exception e) {
			AppLogger.logInfo(logTag, "Init session failed\n" + e.toString());
			result.setCode(ReturnCode.Error);
		}
		return result;
	}

	@Override
	public NCheckServiceObject<StatusReply> getStatus(StatusRequest request) {
		NCheckServiceObject<StatusReply> result = new NCheckServiceObject<>();
		try {
			synchronized (heartBeatLock) {
				StatusReply reply = services.getSessionDao().getStatusUpdates(request);
				result.setValue(reply);
				UpdatedEntityData peripheralMapping = new UpdatedEntityData();
				peripheralMapping.setEntity(EntityEnum.PeripheralMapping);
				// The extra entry's timestamp is the last pairing update from SettingsManager, so
				// the reply also carries the time the pairing settings, which getPeripheralPairs
				// reports, last changed.
				peripheralMapping.setTimeStamp(SettingsManager.getInstance().getLastPairingUpdate());
				result.getValue().getUpdatedData().add(peripheralMapping);
				result.setCode(ReturnCode.Ok);
			}
		} catch (Exception e) {
			AppLogger.logInfo("PerformHeartBeat failed", e.toString());
			result.setCode(ReturnCode.Error);
		}
		return result;
	}

	@Override
	public NCheckServiceObject<List<Peripheral>> getPeripherals(String deviceId) {
		NCheckServiceObject<List<Peripheral>> result = new NCheckServiceObject<>();
		long deviceIdLong = Integer.valueOf(deviceId);
		result.setValue(services.getDeviceDao().listPeripherals(deviceIdLong));
		result.setCode(ReturnCode.Ok);
		return result;
	}

	@Override
	public NCheckServiceObject<List<ExternalExecutable>> getExternalExecutables(String customerId, int offset, int limit) {
		final List<ExternalExecutable> myList = new ArrayList<ExternalExecutable>();
		final NCheckServiceObject<List<ExternalExecutable>> result = new NCheckServiceObject<List<ExternalExecutable>>();
		result.setCode(ReturnCode.Ok);
		result.setValue(myList);
		return result;
	}

	@Override
	public NCheckServiceObject<List<TaskInstanceCalenderDayView>> getTaskInstanceCalendarDays(String customerId, long taskId, long userId,
			long deviceId, boolean limitToTask, Date start, Date end) {
		NCheckServiceObject<List<TaskInstanceCalenderDayView>> result = new NCheckServiceObject<>();
		try {
			long customerIdLong = Long.valueOf(customerId);
			long offset = services.getSettingsDao().getStartTimeOfDay(Long.valueOf(customerId).longValue());
			Date[] fixed = DateUtils.dayRange(start, end, offset);
			start = fixed[0];
			end = fixed[1];
			result.setValue(services.getTaskDao().getCalendarDays(customerIdLong, taskId, userId, deviceId, limitToTask, start, end, offset));
			result.setCode(ReturnCode.Ok);
		} catch (Exception e) {
			AppLogger.logInfo(logTag, e.toString());
			result.setCode(ReturnCode.Error);
			e.printStackTrace();
		}
		return result;
	}

	@Override
	public NCheckServiceObject<List<UserWorkingDetailsView>> getWeeklyWorkingDetails(String customerId, long userGroupId, long taskId,
			Date startDate, Date endDate, int offset, int limit) {
		NCheckServiceObject<List<UserWorkingDetailsView>> result = new NCheckServiceObject<List<UserWorkingDetailsView>>();
		try {
			long offsetMilis = services.getSettingsDao().getStartTimeOfDay(Long.valueOf(customerId). longValue());
			Date[] fixed = DateUtils.dayRange(startDate, endDate, offsetMilis);
			result.setValue(services.getEventDao().getWeeklyUserWorkingDetails(Long.valueOf(customerId). longValue(), userGroupId, taskId, fixed[0], fixed[1], offset, limit));
			result.setCode(ReturnCode.Ok);
		} catch (Exception e) {
			AppLogger.logInfo(logTag, e.toString());
			result.setCode(ReturnCode.Error);
		}
		return result;
	}

	@Override
	public NCheckServiceObject<Long> savePeripheral(String peripheralId, long deviceId, Peripheral peripheral) {
		NCheckServiceObject<Long> result = new NCheckServiceObject<Long>();
		long id = Integer.valueOf(peripheralId);
		if (id != -1) {
			Device dev = services.getDeviceDao().findById(deviceId);
			if (dev != null) {
				Peripheral old =services.getPeripheralDao().findById(id); 
				if (old != null && services.getPeripheralDao().update(peripheral)) {
					result.setCode(ReturnCode.Ok);
				}
			}
		} else {
			// The new ID replaces -1 so the caller receives it; a negative result means the insert
			// failed.
			id = services.getDeviceDao().insertPeripheral(peripheral);
			if (id >= 0) {
				result.Code = ReturnCode.Ok;
			}
		}
		result.setValue(id);
		return result;
	}

	@Override
	public NCheckServiceObject<Long> putErrorModality(String errorModalityId, ErrorModality errorModality) {
		NCheckServiceObject<Long> result = new NCheckServiceObject<>();
		try {
			long errorModalityIdLong = Long.valueOf(errorModalityId);
			if (errorModalityIdLong != -1) {
				if (services.getErrorModalityDao().findById(errorModalityIdLong) != null) {
					services.getErrorModalityDao().updateErrorModality(errorModality);
					result.Code = ReturnCode.Ok;
				}
			} else {
				int count = services.getErrorModalityDao().countByCustomer(errorModality.getCustomerId());
				int max = services.getSettingsDao().getErrorModalityCount(Long.valueOf(errorModality.getCustomerId()));
				// With max 10 and count 10, one entry is removed and the insert brings the count
				// back to 10.
				if (count == max) {
					long idToRemove = services.getErrorModalityDao().findFirstIdByCustomer(errorModality.getCustomerId());
					if (idToRemove >= 0) {
						services.getErrorModalityDao().delete(idToRemove);
					}
				} else if (count > max) {
					// With max 10 and count 12, needToRemove is 3, leaving 9 before the insert
					// makes 10. Each pass asks the DAO again for the first ID because the previous
					// one was just deleted.
					int needToRemove = (count - max) + 1;
					for (int i = 0; i < needToRemove; i++) {
						long idToRemove = services.getErrorModalityDao().findFirstIdByCustomer(errorModality.getCustomerId());
						if (idToRemove >= 0) {
							services.getErrorModalityDao().delete(idToRemove);
						}
					}
				}
				if (services.getErrorModalityDao().insertErrorModality(errorModality) >= 0) {
					result.Code = ReturnCode.Ok;
				}
			}
			// For inserts the returned value stays -1; the ID returned by insertErrorModality is
			// only checked for success.
			result.ReturnValue = errorModalityIdLong;
		} catch (Exception e) {
			AppLogger.logInfo(logTag, e.toString());
			result.setCode(ReturnCode.Error);
		}
		return result;
	}

	@Override
	public NCheckServiceObject<Long> saveUser(String userId, User user) {
		final NCheckServiceObject<Long> result = new NCheckServiceObject<>();
		try {
			long id = Long.valueOf(userId);
			boolean duplicateLoginName = false;

			if (id != -1) {
				User dbUser = services.getUserDao().findUserById(id);
				if (dbUser != null) {
					user.setUserId(id);
					if (services.getUserDao().updateUser(user)) {
						result.Code = ReturnCode.Ok;
					}
				}
			} else {
				id = services.getUserDao().insertUserIfAbsent(user);
				if (id < 0) {
					// -100 from insertUserIfAbsent is turned into DuplicateLoginName after the
					// branches; any other negative ID leaves the code unset.
					if (id == -100) {
						duplicateLoginName = true;
					}
				} else {
					// Both get(0) calls assume the customer has at least one task with a user
					// group; an empty list throws and the call ends in Error.
					Task defaultTask = services.getCustomerDao().listTasksWithGroups(user.getCustomerId()).get(0);

					UserGroup taskUserGroup = services.getTaskDao().getTaskUserGroups(defaultTask.getTaskId()).get(0);
					UserGroup commonUserGroup = services.getUserGroupDao().getUserGroupByRole(UserGroupRole.AllCommonUsers);
					// The && short-circuits, so when adding to the task group fails the common
					// group is not tried and the new user stays only in the user table.
					if (services.getUserGroupDao().setUserGroupUsers(taskUserGroup.getUserGroupId(), Collections.singletonList(id))
							&& services.getUserGroupDao().setUserGroupUsers(commonUserGroup.getUserGroupId(), Collections.singletonList(id))) {
						result.Code = ReturnCode.Ok;
					} else {
						AppLogger.logInfo(logTag, "Attach user to default task user group failed");
					}
				}
			}
			result.ReturnValue = id;
			// The duplicate flag is applied only when no Ok was set, so it cannot replace a
			// successful result.
			if (result.Code != ReturnCode.Ok) {
				if (duplicateLoginName) {
					result.Code = ReturnCode.DuplicateLoginName;
				}
			}
		} catch (Exception e) {
			AppLogger.logInfo(logTag, e.toString());
			result.setCode(ReturnCode.Error);
		}
		return result;
	}

	@Override
	public NCheckServiceObject<Long> saveUserGroup(String userGroupId, UserGroup userGroup) {
		NCheckServiceObject<Long> result = new NCheckServiceObject<>();
		try {
			long userGroupIdLong = Long.valueOf(userGroupId);
			if (userGroupIdLong != -1) {
				UserGroup dbUserGroup = services.getUserGroupDao().getUserGroup(userGroupIdLong);
				if (dbUserGroup != null) {
					if (services.getUserGroupDao().updateUserGroup(userGroup)) {
						result.Code = ReturnCode.Ok;
					}
				}
			} else {
				userGroup.setUserGroupId(-1L);
				long id = services.getUserGroupDao().insertUserGroup(userGroup);
				if (id >= 0)
					result.Code = ReturnCode.Ok;
				userGroupIdLong = id;
			}
			result.ReturnValue = userGroupIdLong;
		} catch (Exception e) {
			AppLogger.logInfo(logTag, e.toString());
			result.setCode(ReturnCode.Error);
		}
		return result;
	}

	@Override
	public NCheckServiceObject updateErrorModalitiesDetails(String customerId, ErrorModalitiesDetails details) {
		NCheckServiceObject result = new NCheckServiceObject();
		try {
			services.getSettingsDao().saveErrorModalities(Long.valueOf(customerId), details);
			result.Code = ReturnCode.Ok;
		} catch (Exception e) {
			AppLogger.logInfo(logTag, e.toString());
			result.setCode(ReturnCode.Error);
		}
		return result;
	}
	
	@Override
	public NCheckServiceObject<List<ActiveUserView>> getUserStatuses(String customerId, String userGroupIds, int startIndex, int count, String searchText, Date lastInActive,
			boolean onlyLogedIn, boolean lastLoginFirst) {
		NCheckServiceObject<List<ActiveUserView>> result = new NCheckServiceObject<List<ActiveUserView>>();
		try {
			// "1, 2" parses to [1, 2] after trimming; an empty string or a non-numeric part throws
			// NumberFormatException, which ends in Error.
			String[] strings = userGroupIds.split(",");
			List<Long> ids = new ArrayList<Long>();
			for (String strValue : strings) {
				ids.add(Long.valueOf(strValue.trim()));
			}
			result.setValue(services.getUserGroupDao().getActiveUsersUnfiltered(ids, lastInActive, startIndex, count, searchText, onlyLogedIn, lastLoginFirst, true));
			result.setCode(ReturnCode.Ok);
		} catch (Exception e) {
			AppLogger.logInfo(logTag, "Get on-line status failed");
			AppLogger.logInfo(logTag, e.toString());
			result.setCode(ReturnCode.Error);
		}
		return result;
	}

	@Override
	public NCheckServiceObject<Long> saveTask(String customerId, String strTaskId, Task task) {
		NCheckServiceObject<Long> result = new NCheckServiceObject<>();
		try {
			long taskId = Long.valueOf(strTaskId);
			if (taskId != -1) {
				Task dbTask = services.getTaskDao().getTask(taskId);
				if (dbTask != null) {
					if (services.getTaskDao().updateTask(task)) {
						result.Code = ReturnCode.Ok;
					}
				}
			} else {
				task.setTaskId(-1);
				// A new task without an occurrence defaults to Daily.
				if (task.getOccurrence() == null) {
					task.setOccurrence(OccurrenceType.Daily);
				}
				long id = services.getTaskDao().insertTask(task);
				if (id >= 0) {
					// Both filters are -1, and every returned event is attached to the new task.
					List<Event> events = services.getEventDao().getEvents(-1, -1);
					List<Long> eventIds = new ArrayList<Long>();
					for (Event event : events) {
						eventIds.add(event.getEventId());
					}
					services.getTaskDao().addEvents(id, eventIds);

					List<IdPolicy> policies = services.getIdPolicyDao().listPolicies();
					List<String> policesNames = new ArrayList<String>();
					for (IdPolicy policy : policies) {
						// The contains check keeps each policy name once even when several
						// policies share it.
						if (!policesNames.contains(policy.getName())) {
							policesNames.add(policy.getName());
						}
					}
					if (services.getTaskDao().addIdPolicies(id, policesNames)) {
						if (services.getCustomerDao().linkTasks(Long.valueOf(customerId), Collections.singletonList(id))) {
							result.Code = ReturnCode.Ok;
						}
					}
				}
				// The new ID, or the negative insert result, replaces -1 so the caller receives
				// it.
				taskId = id;
			}
			result.ReturnValue = taskId;
		} catch (Exception e) {
			AppLogger.logInfo(logTag, e.toString());
			result.setCode(ReturnCode.Error);
		}
		return result;
	}

	@Override
	public NCheckServiceObject<List<ErrorModality>> getErrorModalities(String customerId, String userId, IdentificationType type, int startIndex,
			int count) {
		NCheckServiceObject<List<ErrorModality>> result = new NCheckServiceObject<List<ErrorModality>>();
		try {
			long userIdLong = Long.valueOf(userId);
			if (userIdLong < 0) {
				result.setValue(services.getErrorModalityDao().listPaged(Long.valueOf(customerId), startIndex, count, type));
				result.setCode(ReturnCode.Ok);
				return result;
			}
			List<ScoreWithModality> sortedList = new ArrayList<ScoreWithModality>();
			List<UserGroup> groups = services.getUserDao().getUserGroups(Long.valueOf(userId));
			// A user in no group gets an empty result, because the scoring block is skipped.
			if (groups != null && groups.size() > 0) {
				// build template for comparison
				List<IdentificationRecord> existingRecords;
				existingRecords = services.getUserDao().getIdentificationRecords(userIdLong, type);
				NTemplate template = new NTemplate();
				for (IdentificationRecord record : existingRecords) {
					// type ordinal 1 holds finger records, 2 face records; 3 and 5 carry no template
					switch (record.getIdType().ordinal()) {
					case 1:
						addFingerRecord(record.getIdentificationValue(), template);
						break;
					case 2:
						addFaceRecord(record.getIdentificationValue(), template);
						break;
					case 3:
					case 5:
						break;
					// AssertionError is an Error, not an Exception, so it escapes the catch below
					// and reaches the caller.
					default:
						throw new AssertionError("Identification Nod defined");
					}
				}
				// build template for comparison
				List<ErrorModality> modalities = services.getErrorModalityDao().listByCustomerAndType(Long.valueOf(customerId), type);
				for (ErrorModality modality : modalities) {
					// Only face and finger modalities are scored; other types are left out of the
					// result entirely.
					if (modality.getType() == IdentificationType.Face || modality.getType() == IdentificationType.Fp) {
						NTemplate data = new NTemplate();
						switch (modality.getType().ordinal()) {
						case 1:
							addFingerRecord(modality.getData(), data);
							break;
						case 2:
							addFaceRecord(modality.getData(), data);
							break;
						case 3:
						case 5:
							break;
						default:
							throw new AssertionError("Identification Nod defined");
						}
						// Each modality is scored against the one template built from all of the
						// user's records of the type.
						int score = matcher.verifyTemplates(template, data);
						sortedList.add(new ScoreWithModality(score, modality));
					}
				}
			}
			Collections.sort(sortedList);

			List<ErrorModality> modalities = new ArrayList<ErrorModality>();
			for (ScoreWithModality score : sortedList) {
				modalities.add(score.getErrorModality());
				AppLogger.logInfo(logTag, "Score for error modality: " + score.getScore());
			}
			// Paging applies only when both startIndex and count are non-negative; a negative
			// value returns the whole sorted list.
			if (startIndex >= 0 && count >= 0) {
				if (count <= 0 || startIndex >= modalities.size()) {
					modalities = new ArrayList<ErrorModality>();
				} else {
					// With 7 modalities, startIndex 5 and count 5, secondIndex 10 is clipped to 7
					// and the page holds items 5 and 6.
					int firstIndex = startIndex;
					int secondIndex = count + firstIndex;
					if (secondIndex > modalities.size()) {
						secondIndex = modalities.size();
					}
					modalities = modalities.subList(firstIndex, secondIndex);
				}
			}
			result.setValue(modalities);
			result.setCode(ReturnCode.Ok);
		} catch (Exception e) {
			AppLogger.logInfo(logTag, e.toString());
			result.setCode(ReturnCode.Error);
		}
		return result;
	}

	@Override
	public NCheckServiceObject<UserGroupRoleBasedLoginEventData> userGroupRoleBasedLogin(String customerId, String deviceCode,
			UserGroupRole requestRole, Date timeStamp, User userData, List<IdentificationTypeValuePair> identification) {
		NCheckServiceObject<UserGroupRoleBasedLoginEventData> result = new NCheckServiceObject<UserGroupRoleBasedLoginEventData>();
		List<User> returnUserList = new ArrayList<User>();
		result.setValue(new UserGroupRoleBasedLoginEventData());

		// Not wrapped in try: an empty identification list throws IndexOutOfBoundsException to the
		// caller.
		IdentificationTypeValuePair pair = identification.get(0);
		// Password pairs always authenticate against CustomerAdmin groups and WebUiAdminPassword
		// pairs against ClientAdmin groups, whatever role was requested.
		if (pair.getIdType() == IdentificationType.Password) {
			requestRole = UserGroupRole.CustomerAdmin;
		} else if (pair.getIdType() == IdentificationType.WebUiAdminPassword) {
			requestRole = UserGroupRole.ClientAdmin;
		}
		List<UserGroup> adminGroups = services.getUserGroupDao().getUserGroupsByRole(Integer.valueOf(customerId), requestRole);
		if (adminGroups != null && adminGroups.size() > 0) {
			List<Long> userGroupRolesAsLong = new ArrayList<Long>(adminGroups.size());
			for (UserGroup group : adminGroups) {
				userGroupRolesAsLong.add(group.getUserGroupId());
			}
			List<User> tempList = new ArrayList<User>();
			if (pair.getIdType() == IdentificationType.Password || pair.getIdType() == IdentificationType.WebUiAdminPassword) {
				tempList.addAll(matchUserByIdValue(userData, userGroupRolesAsLong, pair.getIdentificationData(), pair.getIdType()));
			}
			returnUserList.addAll(tempList);
			// Biometric matching runs for every request, including password ones, and its results
			// count only for users in one of the role's groups.
			tempList = identifyUsers(identification);
			for (User identifiedUser : tempList) {
				if (isMemberOfAnyGroup(identifiedUser, userGroupRolesAsLong)) {
					returnUserList.add(identifiedUser);
				}
			}
		}
		// Zero users gives UserNotFound and more than one gives MultipleUsersFound; in both cases
		// the code is left unset.
		if (returnUserList.size() == 0) {
			result.getValue().setStatus(UserGroupRoleBasedLoginStatusCode.UserNotFound);
		} else if (returnUserList.size() == 1) {
			result.getValue().setRole(requestRole);
			result.getValue().setStatus(UserGroupRoleBasedLoginStatusCode.AuthenticationSuccess);
			result.setCode(ReturnCode.Ok);
			result.getValue().setUserData(returnUserList.get(0));
		} else if (returnUserList.size() > 1) {
			result.getValue().setStatus(UserGroupRoleBasedLoginStatusCode.MultipleUsersFound);
		}
		return result;
	}

	@Override
	public NCheckServiceObject<List<DbSetting>> getSettings(String customerId, String deviceId, String deviceCode,
			String key) {
		NCheckServiceObject<List<DbSetting>> result = new NCheckServiceObject<List<DbSetting>>();
		try {
			result.setCode(ReturnCode.Ok);

			result.setValue(services.getSettingsDao().getSettingsByKey(key));
		} catch (Exception e) {
			AppLogger.logInfo(logTag, e.toString());
			result.setCode(ReturnCode.Error);
		}
		return result;
	}

	@Override
	public NCheckServiceObject<List<SyncEventData>> syncEventData(String customerId, String deviceId, String deviceCode, String dbGuid,
			List<OfflineEventLogData> records) {
		throw new UnsupportedOperationException();
	}

	@Override
	public NCheckServiceObject<List<DbSetting>> getSettingsModifiedSince(String customerId, String deviceId, String deviceCode,
			Date since) {
		NCheckServiceObject result = new NCheckServiceObject<List<DbSetting>>();
		try {
			long parsedDeviceId = -1;
			// A null or empty deviceId is passed to the DAO as -1.
			if (deviceId == null || deviceId.length() == 0) {} else {
				parsedDeviceId = Long.valueOf(deviceId);

			}
			result.ReturnValue = services.getSettingsDao().findDeviceSettings(Long.valueOf(customerId), parsedDeviceId, deviceCode, since);
			result.Code = ReturnCode.Ok;
		} catch (Exception e) {
			AppLogger.logInfo(logTag, e.toString());
			result.setCode(ReturnCode.Error);
		}
		return result;
	}

	@Override
	public NCheckServiceObject<TaskEnrollEventData> enrollForTaskEvent(String customerId, String deviceId, String deviceCode, Date timeStamp, User user,
			IdentificationType identificationType, List<IdentificationTypeValuePair> identificationValues, String locLat, String locLon,
			String address, String locAlt) {
		NCheckServiceObject<TaskEnrollEventData> result = new NCheckServiceObject<TaskEnrollEventData>();
		result.setCode(ReturnCode.Ok);
		try {
			TaskEnrollEventData enrollmentData = new TaskEnrollEventData();
			result.setValue(enrollmentData);
			enrollmentData.setTimeStamp(timeStamp);
			Device dbDevice = services.getDeviceDao().findById(Integer.valueOf(deviceId));

			// A missing or blocked device stops the request before any identification is done.
			if (dbDevice == null || dbDevice.getStatus() == DeviceStatus.Blocked) { 
				result.getValue().setStatus(TaskEnrollmentStatusCode.DeviceNotFound);
				return result;
			}

			List<User> users = findUsersByType(identificationType, user, identificationValues);

			// findUsersByType returns null when a two-step identification fails, which is reported
			// like an empty result.
			if (users == null || users.size() == 0) {
				result.getValue().setStatus(TaskEnrollmentStatusCode.UserNotFound);
				return result;
			} else if (users.size() > 1) {
				result.getValue().setStatus(TaskEnrollmentStatusCode.MultipleUsersFound);
				return result;
			}

			User dbUser = users.get(0);
			
			// The debounce applies when any pair is a face, but refuses only when the requested
			// type is Face and this user has an event from an earlier enrollment.
			boolean faceOriented = identificationValues.stream().filter(x -> x.getIdType() == IdentificationType.Face).findAny().isPresent();
			// Example: with an interval of 60000 ms, a face request 30000 ms after the last
			// successful enrollment of any user falls inside the window.
			if (faceOriented && System.currentTimeMillis() - lastFaceEventTime < services.getSettingsDao().getInOutIntervalMillis(Long.valueOf(customerId).longValue())) {
				if (checkedInEvents.containsKey(dbUser.getUserId()) && (identificationType == IdentificationType.Face)) {
					// Event ID 1 reads as already checked in, any other ID as already checked out.
					enrollmentData.setStatus((checkedInEvents.get(dbUser.getUserId()).getEventId() == 1) ? TaskEnrollmentStatusCode.UserAlreadyCheckedIn : TaskEnrollmentStatusCode.UserAlreadyCheckedOut);
					AppLogger.logInfo(logTag, "Face timeout delay!");
					return result;
				}
			}

			// The blocked-user check comes after the debounce, so a blocked user inside the window
			// gets the checked-in or checked-out status instead of UserBlocked.
			if (dbUser.getStatus() == UserStatus.Blocked) {
				enrollmentData.setStatus(TaskEnrollmentStatusCode.UserBlocked);
				return result;
			}

			enrollmentData.setUserId(dbUser.getUserId());
			enrollmentData.setUserName(dbUser.getFirstName() + " " + dbUser.getLastName());
			enrollmentData.setLoginName(dbUser.getLoginName());

			// Location data goes into generic fields: remark holds the latitude, reference the
			// longitude, comment the altitude and message the address.
			EnrollmentParams params = new EnrollmentParams();
			params.deviceEvents = services.getEventDao().getEventsByDevice(dbDevice.getDeviceId());
			params.eventList = services.getEventDao().getAllEvents();
			params.customerId = Long.valueOf(customerId);
			params.i = null;
			params.device = dbDevice;
			params.user = dbUser;
			params.identifications = identificationValues;
			params.remark = locLat;
			params.reference = locLon;
			params.comment = locAlt;
			params.timeStamp = timeStamp;
			params.message = address;
			// The DAO writes its status and events into result, so the checks below read what
			// enroll produced.
			services.getEventLogDao().enroll(params, result);
			if (result.getValue() != null && result.getValue().getStatus() == TaskEnrollmentStatusCode.EnrolledForEvent) {
				// Only a successful enrollment updates the debounce state, so rejected attempts do
				// not restart the window.
				checkedInEvents.put(dbUser.getUserId(), result.getValue().getEvents().get(0));
				lastFaceEventTime = System.currentTimeMillis();
			}
		} catch (Exception e) {
			AppLogger.logInfo(logTag, e.toString());
			e.printStackTrace();
			result.setCode(ReturnCode.Error);
		}
		return result;
	}

   @Override
   public NCheckServiceObject<Boolean> identifyTemplates(String customerId, String deviceId, String userId,
         List<IdentificationTypeValuePair> identificationValues, boolean strongAuthentication)
   {
      long currentUserId = Long.valueOf(userId);
      NCheckServiceObject<Boolean> result = new NCheckServiceObject<Boolean>();
      result.setCode(ReturnCode.Ok);
      result.setValue(false);
      // These reads and the userId parse sit outside the try, so their failures reach the caller.
      int far = services.getSettingsDao().getFar();
      int enrollFar = services.getSettingsDao().getEnrollmentFar();
      AppLogger.logInfo(logTag, "ENROLLMENT FAR: " + enrollFar + " IDENTIFICATION FAR: " + far);
      try
      {
         // The smaller of the two thresholds is passed to the matcher, so candidates for both
         // checks below are returned.
         int matchingFar = Math.min(far, enrollFar);
         final List<BiometricMatcher.MatchResult> results = matcher.identify(identificationValues, matchingFar);
         for (BiometricMatcher.MatchResult record : results)
         {
            if (record.id < 0)
               continue;
            if (record.id == currentUserId)
            {
               // With an identification FAR of 48, a score of 40 for the current user is below 48
               // and counts as not matching.
               if (record.score < far)
               {
                  AppLogger.logInfo(logTag, "Records are not matching with current user! \nUser ID:" + record.id
                        + "\nScore: " + record.score);
                  result.setValue(true);
                  return result;
               }
               continue;
            }
            // With an enrollment FAR of 36, another user scoring 40 exceeds 36 and is reported as
            // a duplicate.
            if (record.score > enrollFar)
            {
               AppLogger.logInfo(logTag,
                     "Records are matching with another user! \nDuplicate User ID:" + record.id + "\nUser ID:"
                           + record.id + "\nScore: " + record.score);
               result.setValue(true);
               return result;
            }
         }
      } catch (Exception e)
      {
         AppLogger.logInfo(logTag, e.toString());
      }
      return result;
   }

	@Override
	public NCheckServiceObject<Boolean> reEvaluateEventLogs(String customerId, Date date) {
		NCheckServiceObject<Boolean> result = new NCheckServiceObject<Boolean>();
		try {
			long customer = Long.valueOf(customerId);
			Date[] day = DateUtils.dayRange(date, date, services.getSettingsDao().getStartTimeOfDay(customer));
			services.getEventLogDao().relinkLogs(services.getEventLogDao().findLogs(customer, -1, day[0], day[1]));
			result.setValue(true);
			result.setCode(ReturnCode.Ok);
		} catch (Exception e) {
			AppLogger.logInfo(logTag, e.toString());
			result.setCode(ReturnCode.Error);
		}
		return result;
	}

	@Override
	public NCheckServiceObject<List<DeleteLog>> getDeleteLogs(String customerId, Date lastUpdated, int startIndex, int count) {
		NCheckServiceObject<List<DeleteLog>> result = new NCheckServiceObject<List<DeleteLog>>();
		try {
			result.ReturnValue = services.getDeleteLogDao().listDeleteLogs(Integer.valueOf(customerId), lastUpdated, startIndex, count);
			result.Code = ReturnCode.Ok;
		} catch (Exception e) {
			AppLogger.logInfo(logTag, e.toString());
			result.setCode(ReturnCode.Error);
		}
		return result;
	}

	@Override
	public NCheckServiceObject<Object> addUserGroupsToTask(String taskId, List<Long> userGroupIds) {
		NCheckServiceObject<Object> result = new NCheckServiceObject<Object>();
		try {
			long taskIdLong = Long.valueOf(taskId);
			services.getTaskDao().addUserGroups(taskIdLong, userGroupIds);
			result.Code = ReturnCode.Ok;
		} catch (Exception e) {
			AppLogger.logInfo(logTag, e.toString());
			result.setCode(ReturnCode.Error);
		}
		return result;
	}

	@Override
	public NCheckServiceObject<Object> removeUserGroupsFromTask(String taskId, List<Long> userGroupIds) {
		NCheckServiceObject<Object> result = new NCheckServiceObject<Object>();
		try {
			services.getTaskDao().removeUserGroups(Long.valueOf(taskId), userGroupIds);
			result.Code = ReturnCode.Ok;
		} catch (Exception e) {
			AppLogger.logInfo(logTag, e.toString());
			result.setCode(ReturnCode.Error);
		}
		return result;
	}

	@Override
	public NCheckServiceObject<Boolean> setDeviceConnected(String deviceId, boolean connected) {
		final NCheckServiceObject<Boolean> result = new NCheckServiceObject<Boolean>();
		result.setCode(ReturnCode.Ok);
		return result;
	}

	@Override
	public NCheckServiceObject<String> updateAdminPassword(String customerId, boolean useEmptyPassword, IdentificationRecord newPassword) {
		final NCheckServiceObject<String> result = new NCheckServiceObject<String>();
		result.setCode(ReturnCode.Error);
		// The empty-password flag is saved before the record lookup, so it changes even when no
		// record exists and the result is Error.
		services.getSettingsDao().setEmptyAdminPass(useEmptyPassword);
		IdentificationRecord dbPasswordRecord = services.getIdentificationRecordDao().getPasswordRecord();
		if (dbPasswordRecord != null) {
			// When useEmptyPassword is true the stored value is the MD5 of the empty string and
			// newPassword is not read.
			dbPasswordRecord.setIdentificationValue(useEmptyPassword ? Md5Utils.md5Bytes("") : newPassword.getIdentificationValue());
			services.getIdentificationRecordDao().updateRecord(dbPasswordRecord);
			result.setCode(ReturnCode.Ok);
		}
		return result;
	}

	@Override
	public NCheckServiceObject<Boolean> backDateTask(Date startTime, long taskStartSeconds, String taskId) {
		NCheckServiceObject<Boolean> result = new NCheckServiceObject<Boolean>();
		try {
			Task task = services.getTaskDao().getTask(Long.valueOf(taskId));
			task.setStartTimeSeconds(taskStartSeconds);
			// The task is saved before the logs are placed so placement sees the new start.
			services.getTaskDao().updateTask(task);
			// logs from the given time on are placed again on the task's new window
			for (EventLog log : services.getEventLogDao().findLogs(-1, task.getTaskId(), startTime, new Date())) {
				services.getEventLogDao().placeEventLog(log);
			}
			result.setValue(true);
			result.setCode(ReturnCode.Ok);
		} catch (Exception e) {
			AppLogger.logInfo(logTag, e.toString());
			result.setCode(ReturnCode.Error);
		}
		return result;
	}

	@Override
	public NCheckServiceObject updateSettings(List<DbSetting> toSaveSettings) {
		NCheckServiceObject result = new NCheckServiceObject<>();
		try {
			services.getSettingsDao().saveSettings(toSaveSettings);
			result.setCode(ReturnCode.Ok);
		} catch (Exception e) {
			AppLogger.logInfo(logTag, e.toString());
			result.setCode(ReturnCode.Error);
		}
		return result;
	}

	/**
	 * Single-factor biometric, RFID, password and barcode types return every matching user.
	 * Two-step types first resolve the token in the first pair to exactly one user and then verify
	 * that user against all pairs, returning null, not an empty list, when either step fails.
	 * Types with no case return an empty list.
	 */
	protected List<User> findUsersByType(IdentificationType identificationType, User user, List<IdentificationTypeValuePair> identificationValues) {
		List<User> users = new ArrayList<>();
		switch (identificationType) {
		case Face:
		case Fp:
		case Iris:
			users = identifyUsers(identificationValues);
			break;
		case RfidTag:
			users = findUsersByRfid(identificationValues.get(0).getIdentificationData());
			break;
		case Password:
			// Password lookup goes by the supplied user's login name, so user must not be null for
			// this type.
			users = findUserByPassword(user, identificationValues.get(0).getIdentificationData());
			break;
		case Barcode:
			users = findUsersByBarcode(identificationValues.get(0).getIdentificationData());
			break;
		case RfidThenIris:
		case RfidThenFace:
		case RfidThenFinger:
			users = findUsersByRfid(identificationValues.get(0).getIdentificationData());
			// When the RFID tag matches several users verification is not attempted and null is
			// returned.
			if (users.size() == 1 && verifyUser(users.get(0), identificationValues)) {
				return users;
			} else {
				return null;
			}
		case BarcodeThenFace:
		case BarcodeThenFinger:
		case BarcodeThenIris:
			users = findUsersByBarcode(identificationValues.get(0).getIdentificationData());
			if (users.size() == 1 && verifyUser(users.get(0), identificationValues)) {
				return users;
			} else {
				return null;
			}
		case LoginNameThenFace:
		case LoginNameThenFinger:
		case LoginNameThenIris:
			// The login name comes from the supplied user; the second factor is then checked by
			// verifyUser.
			users = findUsersByLoginName(user.getLoginName());
			if (users.size() == 1 && verifyUser(users.get(0), identificationValues)) {
				return users;
			} else {
				return null;
			}
		}
		return users;
	}

	@Override
	public NCheckServiceObject<Object> deleteEventLog(long eventLogId) {
		NCheckServiceObject<Object> result = new NCheckServiceObject<>();
		try {
			if (services.getEventLogDao().invalidateEventLog(eventLogId)) {
				result.setCode(ReturnCode.Ok);
			}
		} catch (Exception e) {
			AppLogger.logInfo(logTag, e.toString());
			result.setCode(ReturnCode.Error);
		}
		return result;
	}

	@Override
	public NCheckServiceObject<Boolean> isRfidAvailable(long customerId, String userId, byte[] rfidHash) {
		final NCheckServiceObject<Boolean> result = new NCheckServiceObject<>();
		result.setCode(ReturnCode.Ok);
		result.setValue(false);
		List<User> users = findUsersByRfid(rfidHash);
		if (users.size() == 0 || (users.size() == 1 && Long.valueOf(userId).equals(users.get(0).getUserId()))) {
			result.setValue(true);
		}
		return result;
	}

	@Override
	public NCheckServiceObject<List<PeripheralPair>> getPeripheralPairs(String deviceId) {
		NCheckServiceObject<List<PeripheralPair>> result = new NCheckServiceObject<List<PeripheralPair>>();
		List<PeripheralPair> pairs = new ArrayList<PeripheralPair>();
		SettingsManager settings = SettingsManager.getInstance();

		if (settings.isPairingBarcodeAndFace()) {
			PeripheralPair barPeri = new PeripheralPair();
			barPeri.setFromPeripheralName("Barcode");
			barPeri.setToPeripheralName("Camera");
			pairs.add(barPeri);
		}

		if (settings.isPairingRfidAndFace()) {
			PeripheralPair barPeri = new PeripheralPair();
			barPeri.setFromPeripheralName("RFID");
			barPeri.setToPeripheralName("Camera");
			pairs.add(barPeri);
		}
		result.setCode(ReturnCode.Ok);
		result.setValue(pairs);
		return result;
	}

	@Override
	public NCheckServiceObject<List<UserGroupWithTasks>> getUserGroupsWithTasks(String customerId, int startIndex, int count) {
		NCheckServiceObject<List<UserGroupWithTasks>> result = new NCheckServiceObject<List<UserGroupWithTasks>>();
		try {
			Long customerIdLong = Long.valueOf(customerId);
			result.ReturnValue = services.getUserGroupDao().getUserGroupsWithTasks(customerIdLong, startIndex, count);
			result.Code = ReturnCode.Ok;
		} catch (Exception e) {
			AppLogger.logInfo(logTag, e.toString());
			result.setCode(ReturnCode.Error);
		}
		return result;
	}

	@Override
	public NCheckServiceObject<List<UserWorkingDetailsView>> getDailyWorkingDetails(String customerId, long userGroupId, long taskId,
			Date startDate, Date endDate, int offset, int limit) {
		NCheckServiceObject<List<UserWorkingDetailsView>> result = new NCheckServiceObject<List<UserWorkingDetailsView>>();
		try {
			long offsetMillis = services.getSettingsDao().getStartTimeOfDay(Long.valueOf(customerId). longValue());
			Date[] fixed = DateUtils.dayRange(startDate, endDate, offsetMillis);
			result.setValue(services.getEventDao().getUserWorkingDetailsPage(Long.valueOf(customerId). longValue(), userGroupId, taskId, fixed[0], fixed[1], offset, limit));
			result.setCode(ReturnCode.Ok);
		} catch (Exception e) {
			AppLogger.logInfo(logTag, e.toString());
			result.setCode(ReturnCode.Error);
		}
		return result;
	}

	@Override
	public NCheckServiceObject<Object> attachPeripheral(String deviceCode, String peripheralId) {
		NCheckServiceObject<Object> result = new NCheckServiceObject<Object>();
		try {
			long deviceid = Long.valueOf(deviceCode);
			long perectaId = Long.valueOf(peripheralId);
			Peripheral peripheral = services.getPeripheralDao().findById(perectaId);
			Device dbDevice = services.getDeviceDao().findById(deviceid);
			if (dbDevice == null) {
				AppLogger.logInfo(logTag, "Device not available with ID: " + deviceid);
				result.setCode(ReturnCode.Error);
				return result;
			}
			// The peripheral is saved as enabled only when the link succeeds, but the code is Ok
			// in both cases.
			peripheral.setDisabled(false);
			if (services.getDeviceDao().linkPeripheral(deviceid, perectaId)) {
				services.getPeripheralDao().update(peripheral);
			}
			result.setCode(ReturnCode.Ok);
		} catch (Exception e) {
			AppLogger.logInfo(logTag, e.toString());
			result.setCode(ReturnCode.Error);
		}
		return result;
	}

	@Override
	public NCheckServiceObject<List<ActiveUserView>> getActiveUserList(String customerId, String userGroupIds, int startIndex, int count, String searchText,
			Date lastInActive, boolean onlyLogedIn, boolean lastLoginFirst) {
		NCheckServiceObject<List<ActiveUserView>> result = new NCheckServiceObject<List<ActiveUserView>>();
		try {
			String[] strings = userGroupIds.split(",");
			List<Long> ids = new ArrayList<Long>();
			for (String strValue : strings) {
				ids.add(Long.valueOf(strValue.trim()));
			}
			result.ReturnValue = services.getUserGroupDao().getActiveUsers(ids, lastInActive, startIndex, count, searchText, onlyLogedIn, lastLoginFirst, true);
			result.Code = ReturnCode.Ok;
		} catch (Exception e) {
			AppLogger.logInfo(logTag, e.toString());
			result.setCode(ReturnCode.Error);
		}
		return result;
	}

	@Override
	public NCheckServiceObject<List<IdentificationRecord>> getIdentificationRecords(String userId, boolean includeTemplates) {
		NCheckServiceObject<List<IdentificationRecord>> result = new NCheckServiceObject<List<IdentificationRecord>>();
		try {

			long userIdLong = Integer.valueOf(userId);
			result.setValue(services.getUserDao().getIdentificationRecordsByFlag(userIdLong, includeTemplates));
			result.setCode(ReturnCode.Ok);
		} catch (Exception e) {
			AppLogger.logInfo(logTag, e.toString());
			result.setCode(ReturnCode.Error);
		}
		return result;
	}

	@Override
	public NCheckServiceObject<Object> updateSchedules(List<TaskToUserGroupShedule> request) {
		NCheckServiceObject<Object> result = new NCheckServiceObject<>();
		try {
			services.getUserGroupDao().updateTaskSchedules(request);
			result.Code = ReturnCode.Ok;
		} catch (Exception e) {
			AppLogger.logInfo(logTag, e.toString());
			result.setCode(ReturnCode.Error);
		}
		return result;
	}

	@Override
	public NCheckServiceObject<List<EventLogDataModel>> getEventLogData(long eventLogId) {
		NCheckServiceObject<List<EventLogDataModel>> result = new NCheckServiceObject<>();
		try {
			result.setValue(services.getTaskDao().getEventLogData(eventLogId));
			result.setCode(ReturnCode.Ok);
		} catch (Exception e) {
			AppLogger.logInfo(logTag, e.toString());
			result.setCode(ReturnCode.Error);
		}
		return result;
	}

	@Override
	public NCheckServiceObject<ErrorModalitiesDetails> getErrorModalitiesDetails(String customerId) {
		NCheckServiceObject result = new NCheckServiceObject();
		try {
			ErrorModalitiesDetails details = new ErrorModalitiesDetails();
			int maxCount = services.getSettingsDao().getErrorModalityCount(Long.valueOf(customerId));
			int lifeTime = services.getSettingsDao().getErrorModalityExpireTime(Long.valueOf(customerId));
			boolean saveErrorModalities = services.getSettingsDao().shouldSaveErrorModalities(Long.valueOf(customerId));
			details.setMaxCount(maxCount);
			details.setExpireTimeInDays(lifeTime);
			details.setSaveErrorModalities(saveErrorModalities);
			result.ReturnValue = details;
			result.Code = ReturnCode.Ok;
		} catch (Exception e) {
			AppLogger.logInfo(logTag, e.toString());
			result.setCode(ReturnCode.Error);
		}
		return result;
	}

	@Override
	public NCheckServiceObject<List<UserWorkingDetailsView>> getMonthlyWorkingDetails(String customerId, long userGroupId, long taskId, Date startDate,
			Date endDate, int offset, int limit) {
		NCheckServiceObject<List<UserWorkingDetailsView>> result = new NCheckServiceObject<List<UserWorkingDetailsView>>();
		try {

			long offsetMillis = services.getSettingsDao().getStartTimeOfDay(Long.valueOf(customerId). longValue());
			Date[] fixed = DateUtils.dayRange(startDate, endDate, offsetMillis);
			result.setValue(services.getEventDao().getMonthlyUserWorkingDetails(Long.valueOf(customerId). longValue(), userGroupId, taskId, fixed[0], fixed[1], offset, limit));
			result.setCode(ReturnCode.Ok);
		} catch (Exception e) {
			AppLogger.logInfo(logTag, e.toString());
			result.setCode(ReturnCode.Error);
		}
		return result;
	}

	@Override
	public NCheckServiceObject<Peripheral> getPeripheral(String deviceId, String hardwareId) {
		NCheckServiceObject<Peripheral> result = new NCheckServiceObject<Peripheral>();
		result.setValue(services.getPeripheralDao().findByHardwareId(hardwareId));
		result.setCode(ReturnCode.Ok);
		return result;
	}

	@Override
	public NCheckServiceObject<Object> addUsersToGroup(String userGroupId, List<Long> userIds) {
		NCheckServiceObject<Object> result = new NCheckServiceObject<>();
		try {
			long id = Integer.valueOf(userGroupId);
			if (services.getUserGroupDao().setUserGroupUsers(id, userIds)) {
				result.setCode(ReturnCode.Ok);
			}
		} catch (Exception e) {
			AppLogger.logInfo(logTag, e.toString());
			result.setCode(ReturnCode.Error);
		}
		return result;
	}

	@Override
	public NCheckServiceObject<Object> setPowerUserSetting(String customerId, boolean enabled) {
		final NCheckServiceObject<Object> result = new NCheckServiceObject<>();
		result.setCode(services.getSettingsDao().saveUseDifferentPasForWeb(customerId,enabled) ? ReturnCode.Ok : ReturnCode.Error);
		return result;
	}

	/**
	 * Deletes the user's stored templates and re-enrolls the user in the matcher. On success no
	 * code is set; only an exception sets Error. removeUser calls it before marking the user
	 * deleted.
	 */
	public NCheckServiceObject<Object> refreshUserTemplates(long userId) {
		final NCheckServiceObject<Object> result = new NCheckServiceObject<>();
		try {
			services.getIdentificationRecordDao().deleteTemplates(userId);
			matcher.enrollUser(services.getUserDao().findUserById(userId), services.getIdentificationRecordDao());
		} catch (Exception e) {
			AppLogger.logInfo(logTag, e.toString());
			result.setCode(ReturnCode.Error);
		}
		return result;
	}

	@Override
	public NCheckServiceObject<Boolean> checkVersion(String version) {
		NCheckServiceObject<Boolean> result = new NCheckServiceObject<>();
		result.setValue(true);
		result.Code = ReturnCode.Ok;
		return result;
	}

	@Override
	public NCheckServiceObject<Object> removeTask(String customerId, String taskId) {
		NCheckServiceObject<Object> result = new NCheckServiceObject<>();
		try {
			long id = Long.valueOf(taskId);
			if (services.getCustomerDao().unlinkTasks(Long.valueOf(customerId), Collections.singletonList(id)) && services.getTaskDao().delete(id)) {
				result.Code = ReturnCode.Ok;
			}
		} catch (Exception e) {
			AppLogger.logInfo(logTag, e.toString());
			result.setCode(ReturnCode.Error);
		}
		return result;
	}

	@Override
	public NCheckServiceObject<Object> removeUsersFromGroup(String userGroupId, List<Long> userIds) {
		final NCheckServiceObject<Object> result = new NCheckServiceObject<Object>();
		try {
			long userGroupIdLong = Long.parseLong(userGroupId);
			services.getUserGroupDao().removeUsersFromGroup(userGroupIdLong, userIds);
			result.setCode(ReturnCode.Ok);
		} catch (Exception e) {
			AppLogger.logInfo(logTag, "detach users from task failed");
			AppLogger.logInfo(logTag, e.toString());
			result.setCode(ReturnCode.Error);
		}
		return result;
	}

	@Override
	public NCheckServiceObject<Object> deleteUserGroup(String userGroupId) {
		NCheckServiceObject<Object> result = new NCheckServiceObject<>();
		try {
			long id = Long.valueOf(userGroupId);
			services.getTaskDao().deleteTaskUserGroups(Long.valueOf(id));
			if (services.getUserGroupDao().delete(id)) {
				result.Code = ReturnCode.Ok;
			}
		} catch (Exception e) {
			AppLogger.logInfo(logTag, e.toString());
			result.setCode(ReturnCode.Error);
		}
		return result;
	}

	@Override
	public NCheckServiceObject<List<TaskToUserGroupShedule>> getTaskSchedules(String customerId, String taskId) {
		NCheckServiceObject<List<TaskToUserGroupShedule>> result = new NCheckServiceObject<>();
		try {
			Long taskIdLong = Long.valueOf(taskId);
			final List<TaskToUserGroupShedule> schedules = services.getUserGroupDao().getTaskSchedules(taskIdLong);
			result.ReturnValue = schedules;
			result.Code = ReturnCode.Ok;
		} catch (Exception e) {
			AppLogger.logInfo(logTag, e.toString());
			result.setCode(ReturnCode.Error);
		}
		return result;
	}

	@Override
	public NCheckServiceObject<Object> attachIdentificationRecords(String userId, List<IdentificationRecord> records) {
		final NCheckServiceObject<Object> result = new NCheckServiceObject<Object>();
		try {
			services.getUserDao().saveIdentificationRecords(records);
			matcher.enrollUser(services.getUserDao().findUserById(Long.valueOf(userId)), services.getIdentificationRecordDao());
			result.setCode(ReturnCode.Ok);
		} catch (Exception e) {
			AppLogger.logInfo(logTag, e.toString());
			result.setCode(ReturnCode.Error);
		}
		return result;
	}

	@Override
	public NCheckServiceObject<User> getUser(String userId) {
		NCheckServiceObject<User> result = new NCheckServiceObject<User>();
		try {
			long id = Long.valueOf(userId);
			result.setValue(services.getUserDao().findUserById(id));
			result.setCode(ReturnCode.Ok);
		} catch (Exception e) {
			AppLogger.logInfo(logTag, "Get user failed");
			AppLogger.logInfo(logTag, e.toString());
			result.setCode(ReturnCode.Error);
		}
		return result;
	}

	@Override
	public NCheckServiceObject<Boolean> getPowerUserSetting(String customerId) {
		// read back from the key setPowerUserSetting writes
		final List<DbSetting> settings = services.getSettingsDao().getSettingsByKey("USE_DIFFERENT_PAS_FOR_WEB");
		NCheckServiceObject<Boolean> result = new NCheckServiceObject<Boolean>();
		result.setCode(ReturnCode.Ok);
		// True only when at least one setting exists and its value reads as "true", ignoring case;
		// a null value reads as false.
		result.setValue(settings.size() > 0 && Boolean.valueOf(settings.get(0).getSettingsValue()));
		return result;
	}

	/**
	 * Releases the matcher through destroy; nothing here sets it up again.
	 */
	public void clearCache() {
		matcher.destroy();
	}

	/**
	 * Bundle of inputs for EventLogDao.enroll. As a non-static inner class, each instance keeps a
	 * reference to the enclosing service.
	 */
	public class EnrollmentParams {
		public long customerId;
		public Date timeStamp;
		public List<IdentificationTypeValuePair> identifications;
		/**
		 * Set from the latitude argument in enrollForTaskEvent.
		 */
		public String remark;
		/**
		 * Set from the longitude argument.
		 */
		public String reference;
		/**
		 * Set from the altitude argument.
		 */
		public String comment;
		public User user;
		public Device device;
		public String i;
		/**
		 * Events linked to the enrolling device; eventList holds all events.
		 */
		public List<Event> deviceEvents;
		public List<Event> eventList;
		/**
		 * Set from the address argument.
		 */
		public String message;
	}

	/**
	 * identifyUsers takes its threshold from this method, so a subclass can override it; by
	 * default it is the global FAR setting.
	 */
	protected int getIdentificationFar() {
		int far = services.getSettingsDao().getFar();
		return far;
	}

	@Override
	public NCheckServiceObject<Boolean> isEmptyAdminPasswordUsed(String customerId) {
		NCheckServiceObject<Boolean> result = new NCheckServiceObject<Boolean>();
		result.setCode(ReturnCode.Ok);
		result.setValue(services.getSettingsDao().isEmptyAdminPass());
		return result;
	}
}
