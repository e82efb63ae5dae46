/*
 * Implements the enrollment-side data service on top of DataServiceImpl, reaching users, groups,
 * tasks, settings and the offline event log through the inherited services DAO accessors. Users
 * are matched by identification type and sample data, then narrowed to members of the device group
 * held in settings, so setStoredValue changes what enrollForTaskEvent and findMatchingUsers
 * return. A single unblocked match is recorded as an offline event log row, and an unmatched
 * sample with image data is also logged, with user id -1. Many methods wrap their result in an
 * NCheckServiceObject whose code reports Ok or Error and whose value carries the payload.
 */
package com.pelnenor.ncheck.dataService.enrollment;

import com.pelnenor.ncheck.dataService.service.BiometricMatcher;
import com.pelnenor.ncheck.dataService.service.DataServiceImpl;
import com.pelnenor.ncheck.dataService.storage.database.DaoManager;
import com.pelnenor.ncheck.logging.AppLogger;
import com.pelnenor.ncheck.dataService.util.DateUtils;
import com.pelnenor.ncheck.dataService.bo.Event;
import com.pelnenor.ncheck.dataService.bo.IdentificationTypeValuePair;
import com.pelnenor.ncheck.dataService.bo.OfflineEventLogData;
import com.pelnenor.ncheck.dataService.bo.Peripheral;
import com.pelnenor.ncheck.dataService.bo.PeripheralPair;
import com.pelnenor.ncheck.dataService.bo.Task;
import com.pelnenor.ncheck.dataService.bo.User;
import com.pelnenor.ncheck.dataService.bo.UserGroup;
import com.pelnenor.ncheck.dataService.bo.common.IdentificationType;
import com.pelnenor.ncheck.dataService.bo.common.UserGroupRole;
import com.pelnenor.ncheck.dataService.bo.common.UserStatus;
import com.pelnenor.ncheck.dataService.bo.util.NCheckServiceObject;
import com.pelnenor.ncheck.dataService.bo.util.ReturnCode;
import com.pelnenor.ncheck.dataService.bo.util.TaskEnrollEventData;
import com.pelnenor.ncheck.dataService.bo.util.TaskEnrollmentStatusCode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class EnrollmentService extends DataServiceImpl {

	private static final String logTag = "a";

	public EnrollmentService(BiometricMatcher biometricMatcher,
			DaoManager daoManager) {
		super(biometricMatcher, daoManager);
	}

	@Override
	public NCheckServiceObject<Integer> removeUser(long customerId, long userId) {
		NCheckServiceObject<Integer> sob = new NCheckServiceObject<Integer>();
		try {
			// Identification records are removed only when the user row was actually marked
			// deleted; an exception from either DAO call is logged and turns the result into
			// Error.
			if (services.getUserDao().markUserDeleted(userId)) {
				services.getIdentificationRecordDao().deleteByUserId(userId);
			}
			sob.setCode(ReturnCode.Ok);
		} catch (Exception e) {
			AppLogger.logInfo(logTag, "Delete user failed");
			AppLogger.logInfo(logTag, e.toString());
			sob.setCode(ReturnCode.Error);
		}
		return sob;
	}

	@Override
	public NCheckServiceObject<List<Peripheral>> getPeripherals(String deviceId) {

		NCheckServiceObject<List<Peripheral>> response = new NCheckServiceObject<List<Peripheral>>();
		// The peripherals loaded from the offline event log DAO are returned with code Ok; an
		// exception from the load is not caught here.
		List<Peripheral> tmp = services.getOfflineEventLogDao().loadPeripherals();

		response.setCode(ReturnCode.Ok);
		response.setValue(tmp);

		return response;
	}

	@Override
	public NCheckServiceObject<Long> saveUser(String sessionId, User user) {

		NCheckServiceObject<Long> result = new NCheckServiceObject<Long>();
		try {

			// sessionId carries the user id; a non-numeric value throws NumberFormatException,
			// which the catch below turns into Error. The value -1 means no user: nothing is
			// written, the code is Ok and -1 is returned.
			long userId = Long.valueOf(sessionId);
			if (userId != -1L) { // check user exists
				// An existing row is updated under the parsed id, which overwrites whatever id the
				// passed user held.
				User tmpUser = services.getUserDao().findUserById(userId);
				// When no row has this id, the user is inserted and the parsed id is linked to the
				// first user group of the customer's first task and to the AllCommonUsers group.
				// An empty task or group list throws, and the catch turns that into Error. The two
				// links are joined with ||, so if the first link fails the second is not attempted
				// and the code is Error.
				if (tmpUser != null) {
					user.setUserId(userId);
					if (services.getUserDao().updateUser(user)) {
						result.Code = ReturnCode.Ok;
					} else {
						result.setCode(ReturnCode.Error);
					}
				} else {
					// create user
					services.getUserDao().insertUser(user);

					// select the customer's first task
					Task defaultTask = services.getCustomerDao()
							.listTasksWithGroups(user.getCustomerId()).get(0);

					// select first user group of that task
					UserGroup taskUserGroup = services.getTaskDao()
							.getTaskUserGroups(defaultTask.getTaskId()).get(0);

					// select AllCommonUsers group
					UserGroup allCommonUsersGroup = services.getUserGroupDao().getUserGroupByRole(
							UserGroupRole.AllCommonUsers);

					// associate new user with the task's group and all common users group
				    if (!services.getUserGroupDao().setUserGroupUsers(taskUserGroup.getUserGroupId(), Collections.singletonList(userId))
						 || !services.getUserGroupDao().setUserGroupUsers(allCommonUsersGroup.getUserGroupId(), Collections.singletonList(userId))) {
                        AppLogger.logInfo(logTag,
                                         "Attach user to default task user group failed");
                        result.setCode(ReturnCode.Error);
                    } else {
                        result.Code = ReturnCode.Ok;
                    }
				}
			}

			if (userId == -1L) {
				result.setCode(ReturnCode.Ok);
			}

			// Set on every path that does not throw, so a sessionId of "42" yields 42 whether the
			// user was updated or created.
			result.ReturnValue = userId;

		} catch (Exception ex) {
			AppLogger.logInfo(logTag, ex.toString());
			result.setCode(ReturnCode.Error);
		}
		return result;
	}

	@Override
	public NCheckServiceObject<TaskEnrollEventData> enrollForTaskEvent(
			String deviceId, String taskId, String sessionId, Date timestamp,
			User user, IdentificationType identificationType,
			List<IdentificationTypeValuePair> imageByte, String latitude,
			String longtitude, String accuracy, String altitude) {

		// The code starts as Ok and stays Ok for the not-found, multiple-match, blocked and failed
		// outcomes, which are reported only through the status in the value. Error is set only
		// when an exception is thrown.
		NCheckServiceObject<TaskEnrollEventData> tmpReturnCodeAndUser = new NCheckServiceObject<TaskEnrollEventData>();
		tmpReturnCodeAndUser.setCode(ReturnCode.Ok);

		try {
			TaskEnrollEventData tmpUser = new TaskEnrollEventData();
			// The value is attached before any work, so even after an exception the caller
			// receives an object holding the timestamp.
			tmpReturnCodeAndUser.setValue(tmpUser);
			tmpUser.setTimeStamp(timestamp);

			// identify the user
			List<User> foundUsers = findUsersByType(identificationType, user,
					imageByte);
			
			// With a device group set, matches outside that group are dropped, and membership is
			// tested with indexOf and therefore User.equals. For example, matches [A, B] against
			// group members [B, C] leave [B], which then counts as a single match. A non-numeric
			// group value throws and ends in Error.
			if (this.getStoredValue() != null) {
				List<User> usersFromGroup = services.getUserGroupDao().getUsersInGroup(Long.valueOf(this.getStoredValue()));
				List<User> invalidUsers = new ArrayList<User>();
				
				for (User user2 : foundUsers) {
					if (usersFromGroup.indexOf(user2) < 0)
						invalidUsers.add(user2);
				}
				foundUsers.removeAll(invalidUsers);
			}

			if (foundUsers == null || foundUsers.size() == 0) {
				// error - user not found
				if (imageByte.size() > 0 && imageByte.get(0).getImageData() != null) {
					OfflineEventLogData offlineEvent = new OfflineEventLogData();
					offlineEvent.setUserId(-1L);
					offlineEvent.setTimeStamp(timestamp);
					offlineEvent.setIdData(imageByte);
					offlineEvent.setLat(latitude);
					offlineEvent.setLon(longtitude);
					offlineEvent.setAlt(altitude);
					offlineEvent.setOfflineId(-1L);
				
					services.getOfflineEventLogDao().insert(
							offlineEvent);
				}
                tmpReturnCodeAndUser.getValue().setStatus(TaskEnrollmentStatusCode.UserNotFound);
			} else if (foundUsers.size() > 1) {
				// error - multiple users found
                tmpReturnCodeAndUser.getValue().setStatus(TaskEnrollmentStatusCode.MultipleUsersFound);
			} else {
				User foundUser = foundUsers.get(0);
				// A blocked user gets the UserBlocked status and no event row is written.
				if (foundUser.getStatus() != UserStatus.Blocked) {
					OfflineEventLogData offlineEvent = new OfflineEventLogData();
					offlineEvent.setUserId(foundUser.getUserId());
					offlineEvent.setTimeStamp(timestamp);

					offlineEvent.setIdData(imageByte);
					offlineEvent.setLat(latitude);
					offlineEvent.setLon(longtitude);
					offlineEvent.setAlt(altitude);
					offlineEvent.setOfflineId(-1L);
					
					// The DAO's insert result is treated as the new row id; a negative value means
					// the insert failed and the status becomes EnrollmentFailed.
					long evenId = services.getOfflineEventLogDao()
							.insert(offlineEvent);

					if (evenId >= 0) {
						tmpUser.setUserId(foundUser.getUserId());

						tmpUser.setUserName(foundUser.getFirstName() + " "
								+ foundUser.getLastName());
						tmpUser.setLoginName(foundUser.getLoginName());

						Event userEvent = new Event();
						userEvent.setDescription("Event recorded");

						// there should be only 1 event
						tmpUser.setEvents(Collections.singletonList(userEvent));

						tmpUser.setStatus(TaskEnrollmentStatusCode.EnrolledForEvent);
						tmpUser.setInsertedId(evenId);
						
						// Work totals are left null, and the single Event carries only a fixed
						// description.
						tmpReturnCodeAndUser.getValue().setDailyWork(null);
						tmpReturnCodeAndUser.getValue().setWeeklyWork(null);
						tmpReturnCodeAndUser.getValue().setMonthlyWork(null);
						tmpReturnCodeAndUser.setCode(ReturnCode.Ok);
					} else {
                        tmpUser.setStatus(TaskEnrollmentStatusCode.EnrollmentFailed);
					}
				} else {
                    tmpUser.setStatus(TaskEnrollmentStatusCode.UserBlocked);
				}
			}
		} catch (Exception ex) {
			AppLogger.logInfo(logTag, ex.toString());
			tmpReturnCodeAndUser.setCode(ReturnCode.Error);
		}

		return tmpReturnCodeAndUser;
	}

	/**
	 * Applies the same identification and device-group filtering as enrollForTaskEvent but writes
	 * no event; exceptions from the lookups or from a non-numeric group value are not caught here.
	 */
	public List<User> findMatchingUsers(User user,
			IdentificationType identificationType,
			List<IdentificationTypeValuePair> byteImage) {

		List<User> foundUsers = this.findUsersByType(identificationType, user, byteImage);
		
		if (this.getStoredValue() != null) {
			List<User> usersFromGroup = services.getUserGroupDao().getUsersInGroup(Long.valueOf(this.getStoredValue()));
			List<User> invalidUsers = new ArrayList<User>();
			
			for (User user2 : foundUsers) {
				if (usersFromGroup.indexOf(user2) < 0)
					invalidUsers.add(user2);
			}
			foundUsers.removeAll(invalidUsers);
		}
		
		return foundUsers;
	}

	@Override
	public NCheckServiceObject<Object> deleteEventLog(long eventId) {

		// The code is Ok exactly when the DAO reports the row deleted.
		boolean result = services.getOfflineEventLogDao()
				.delete(eventId);
		NCheckServiceObject<Object> obj = new NCheckServiceObject<Object>();
		obj.setCode(result ? ReturnCode.Ok : ReturnCode.Error);
		return obj;
	}

	@Override
	public NCheckServiceObject<List<PeripheralPair>> getPeripheralPairs(
			String deviceId) {
		NCheckServiceObject<List<PeripheralPair>> response = new NCheckServiceObject<List<PeripheralPair>>();
		List<PeripheralPair> tmp = services.getOfflineEventLogDao()
				.loadPeripheralPairs();

		response.setCode(ReturnCode.Ok);
		response.setValue(tmp);

		return response;

	}

	/**
	 * Only stores the given peripheral pairs through the offline event log DAO and returns
	 * nothing.
	 */
	public void identifyUsers(List<PeripheralPair> tmp) {
		services.getOfflineEventLogDao()
				.savePairs(tmp);
	}

	public void savePeripherals(List<Peripheral> peripherals) {
		services.getOfflineEventLogDao()
				.savePeripherals(peripherals);
	}
	
	public NCheckServiceObject<Long> deleteUsersFromGroup(long taskId) {
		AppLogger.logInfo(logTag, "Deleting users from group : " + taskId);
		// The task id is passed as the group to keep; the DAO's returned count becomes the value,
		// and the code is Ok whatever that count is.
		int retInt = services.getUserGroupDao().deleteLinksExceptGroup(taskId);
		
		NCheckServiceObject<Long> response = new NCheckServiceObject<Long>();
		response.setCode(ReturnCode.Ok);
		response.setValue((long)retInt);
		
		AppLogger.logInfo(logTag, "Number of deleted users : " + retInt);
		return response;
	}
	
	public int getUserCount() {
		return services.getUserDao().countUsers();
	}

	public NCheckServiceObject<Long> findUsersByLoginName(String loginName) {
		NCheckServiceObject<Long> response = new NCheckServiceObject<Long>();
		try {
			// Returns a modification time in milliseconds. With no login name it is the latest
			// user's modified date, or DateUtils.EPOCH when no latest user is found; otherwise it
			// is the last active user modified date that the group DAO reports for that login
			// name. A null date from either source throws on getTime and ends in Error.
			Date date = DateUtils.EPOCH;
			if (loginName == null) {
				User tmpUser = services.getUserDao().getLatestUser();
				if (tmpUser != null)
					date = tmpUser.getModifiedDate();
			} else {
				date = services.getUserGroupDao().getLastActiveUserModifiedDate(
						loginName);
			}
			
			response.setCode(ReturnCode.Ok);
			response.setValue(date.getTime());
		} catch (Exception ex) {
			AppLogger.logInfo(logTag, ex.toString());
			response.setCode(ReturnCode.Error);
		}
		return response;
	}
	
	/**
	 * The device group is kept in settings as a string and parsed with Long.valueOf wherever it
	 * filters matches; null turns the filter off.
	 */
	public String getStoredValue() {
		return services.getSettingsDao().getDeviceGroup();
	}

	/**
	 * The argument is stored as the device group, so it becomes the group id that getStoredValue
	 * returns.
	 */
	public void setStoredValue(String loginName) {
		services.getSettingsDao().saveDeviceGroup(loginName);
	}
}
