/*
 * Tests the data adapter in STANDALONE mode against a fresh copy of the shipped sample database.
 * Before each test, the setup deletes the database file, copies the initial files, initializes
 * DataAdapter and waits up to 60 seconds for its progress to reach 100, then switches the mode and
 * takes the adapter. Small helpers build a Base64 MD5 password, a device, a group, a day shift and
 * a password check-in or check-out. The tests combine these helpers to cover users, groups,
 * shifts, event logs, reports, peripherals, settings and the database upgrade. Fixed ids such as
 * customer 1, admin user 1, task 1 and group 5 are rows the tests expect in the copied database.
 */
package com.pelnenor.ncheck.dataService;

import static com.pelnenor.ncheck.ui.BehindTheGate.addUser;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.Base64;

import com.pelnenor.ncheck.dataService.attendance.query.DatabaseUpgrader;
import com.pelnenor.ncheck.dataService.bo.DbSetting;
import com.pelnenor.ncheck.dataService.bo.DeleteLog;
import com.pelnenor.biometrics.NBiometricStatus;
import com.pelnenor.biometrics.NFinger;
import com.pelnenor.biometrics.NSubject;
import com.pelnenor.biometrics.client.NBiometricClient;
import com.pelnenor.images.NImage;
import com.pelnenor.images.NPixelFormat;
import com.pelnenor.ncheck.dataService.bo.Device;
import com.pelnenor.ncheck.dataService.bo.EventLog;
import com.pelnenor.ncheck.dataService.bo.IdentificationRecord;
import com.pelnenor.ncheck.dataService.bo.IdentificationTypeValuePair;
import com.pelnenor.ncheck.dataService.bo.Peripheral;
import com.pelnenor.ncheck.dataService.bo.Task;
import com.pelnenor.ncheck.dataService.bo.User;
import com.pelnenor.ncheck.dataService.bo.UserGroup;
import com.pelnenor.ncheck.dataService.bo.common.DeviceStatus;
import com.pelnenor.ncheck.dataService.bo.common.DeviceType;
import com.pelnenor.ncheck.dataService.bo.common.EventExecutionPolicy;
import com.pelnenor.ncheck.dataService.bo.common.IdentificationType;
import com.pelnenor.ncheck.dataService.bo.common.PeripheralStatus;
import com.pelnenor.ncheck.dataService.bo.common.UserGroupRole;
import com.pelnenor.ncheck.dataService.bo.common.UserStatus;
import com.pelnenor.ncheck.dataService.bo.util.EventLogType;
import com.pelnenor.ncheck.dataService.bo.util.NCheckServiceObject;
import com.pelnenor.ncheck.dataService.bo.util.ReturnCode;
import com.pelnenor.ncheck.dataService.bo.util.TaskEnrollEventData;
import com.pelnenor.ncheck.dataService.bo.util.TaskEnrollmentStatusCode;
import com.pelnenor.ncheck.dataService.bo.util.UserGroupRoleBasedLoginEventData;
import com.pelnenor.ncheck.dataService.bo.util.UserGroupRoleBasedLoginStatusCode;
import com.pelnenor.ncheck.dataService.bo.view.ActiveUserView;
import com.pelnenor.ncheck.dataService.bo.view.EventLogView;
import com.pelnenor.ncheck.dataService.bo.view.TaskInstanceCalenderDayView;
import com.pelnenor.ncheck.dataService.bo.view.TaskWithGroups;
import com.pelnenor.ncheck.dataService.bo.view.UserWorkingDetailsView;
import com.pelnenor.ncheck.dataService.util.DateUtils;
import com.pelnenor.ncheck.dataService.util.OperationMode;
import com.pelnenor.ncheck.logging.AppStorage;
import com.pelnenor.ncheck.logging.Md5Utils;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * STANDALONE jobs at the data level: the database is the shipped sample.db copied at start, the
 * adapter is the one DataAdapter hands out in STANDALONE mode.
 */
@RunWith(RobolectricTestRunner.class)
public class StandaloneDataTest {

	private DataAdapter data;

	@Before
	public void startStandalone() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// Set before any AppStorage call, so external storage reads as mounted when the
		// directories are made and the files copied.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AppStorage.ensureDirectories();
		// The delete runs before the copy, so no database file written by a previous test remains
		// at that path when the initial files are laid down.
		new File(AppStorage.DATABASE_FILE).delete();
		AppStorage.copyInitialFiles(context);
		// The callback may report many progress values; only one of 100 or more counts the latch
		// down, and any later ones leave it at zero.
		CountDownLatch matcherReady = new CountDownLatch(1);
		DataAdapter.initialize(context, AppStorage.APP_DIR, progress -> {
			if (progress >= 100)
				matcherReady.countDown();
		});
		// getDatabase is called only after the mode is set, so the adapter taken is the STANDALONE
		// one.
		DataAdapter.setOperationMode(OperationMode.STANDALONE);
		data = DataAdapter.getDatabase();
		// await returns false once 60 seconds pass without full progress, which fails the setup
		// before any test runs.
		assertTrue(matcherReady.await(60, TimeUnit.SECONDS));
	}

	/**
	 * The adapter receives passwords as the Base64 text of the MD5 digest, wrapped as the single
	 * identification pair of a login.
	 */
	private static List<IdentificationTypeValuePair> password(String text) {
		IdentificationTypeValuePair pair = new IdentificationTypeValuePair();
		pair.setIdType(IdentificationType.Password);
		pair.setIdentificationValue(Base64.encodeToString(Md5Utils.md5Bytes(text), Base64.DEFAULT));
		return Collections.singletonList(pair);
	}

	/**
	 * The device id -1 asks for a new row; the id returned is the one the adapter assigned.
	 */
	private long addDevice() {
		Device device = new Device();
		device.setDeviceId(-1);
		device.setCustomerId(1);
		device.setDeviceCode("kiosk");
		device.setStatus(DeviceStatus.Active);
		device.setDeviceType(DeviceType.Client);
		device.setCreatedDate(new Date());
		device.setModifiedDate(new Date());
		NCheckServiceObject<Device> saved = data.addDevice(-1, device);
		assertEquals(ReturnCode.Ok, saved.getCode());
		return saved.getValue().getDeviceId();
	}

	/**
	 * The save's code is not checked; a null value would throw when unboxed to long.
	 */
	private long addGroup(String name) {
		UserGroup group = new UserGroup();
		group.setCustomerId(1);
		group.setName(name);
		group.setDescription("");
		group.setRole(UserGroupRole.Common);
		group.setCreatedDate(new Date());
		group.setModifiedDate(new Date());
		return data.saveUserGroup("-1", group).getValue();
	}

	/** A sequential day shift from 06:00, ten hours long, eight of them work. */
	private long addShift(String name) {
		// Times are seconds from midnight: a start at 21600 (06:00), a span of 36000 (ten hours)
		// and a work time of 28800 (eight hours).
		Task task = new Task();
		task.setDescription(name);
		task.setStartTimeSeconds(6 * 3600);
		task.setSpanTimeSeconds(10 * 3600);
		task.setWorkTmeInSeconds(8 * 3600);
		task.setEventPolicy(EventExecutionPolicy.Sequential);
		task.setCreatedDate(new Date());
		task.setModifiedDate(new Date());
		return data.saveTask("1", "-1", task).getValue();
	}

	/**
	 * The user carries only a login name, so the adapter must find the person from that name plus
	 * the password pair.
	 */
	private NCheckServiceObject<TaskEnrollEventData> checkInOut(long deviceId, String login, String pass, Date when) {
		User known = new User();
		known.setLoginName(login);
		return data.enrollForTaskEvent("1", String.valueOf(deviceId), "kiosk", when, known, IdentificationType.Password,
				password(pass), "0", "0", "", "0");
	}

	@Test
	public void adminLogsInWithTheEmptyDefaultPasswordAndIsRefusedAWrongOne() {
		// Admin is asked for under the ClientAdmin role with the empty password the sample
		// database starts with, and must come back as user 1.
		User admin = new User();
		admin.setLoginName("admin");
		NCheckServiceObject<UserGroupRoleBasedLoginEventData> ok = data.userGroupRoleBasedLogin("1", "kiosk", UserGroupRole.ClientAdmin,
				new Date(), admin, password(""));
		assertEquals(ReturnCode.Ok, ok.getCode());
		assertEquals(UserGroupRoleBasedLoginStatusCode.AuthenticationSuccess, ok.getValue().getStatus());
		assertEquals(1, ok.getValue().getUserData().getUserId());

		NCheckServiceObject<UserGroupRoleBasedLoginEventData> wrong = data.userGroupRoleBasedLogin("1", "kiosk", UserGroupRole.ClientAdmin,
				new Date(), admin, password("guess"));
		// A wrong password is reported as UserNotFound, not as a separate password failure.
		assertEquals(UserGroupRoleBasedLoginStatusCode.UserNotFound, wrong.getValue().getStatus());
	}

	@Test
	public void userIsAddedEditedAndRemoved() {
		long id = addUser("ann", "pw");
		User ann = data.getUser(String.valueOf(id)).getValue();
		assertEquals("ann", ann.getLoginName());

		ann.setLastName("Smith");
		assertEquals(ReturnCode.Ok, data.saveUser(String.valueOf(id), ann).getCode());
		assertEquals("Smith", data.getUser(String.valueOf(id)).getValue().getLastName());

		// The removal returns 0, and the user can still be read afterwards, now with the Deleted
		// status.
		assertEquals(Integer.valueOf(0), data.removeUser(1, id).getValue());
		assertEquals(UserStatus.Deleted, data.getUser(String.valueOf(id)).getValue().getStatus());
	}

	/** The kiosk's session asks for the deletions made since the last one it handled. */
	@Test
	public void removedUserIsAmongTheDeletionsSinceThen() {
		long ann = addUser("ann", "pw");
		// Taken after the user is added and before the removal, so the removal is the one deletion
		// after this moment.
		Date since = new Date();
		data.removeUser(1, ann);

		List<DeleteLog> deletions = data.getDeleteLogs("1", since, -1, -1).getValue();
		assertEquals(1, deletions.size());
		assertEquals(ann, deletions.get(0).getEntityId());
	}

	@Test
	public void loginBarcodeAndRfidMustBeUnique() {
		long ann = addUser("ann", "pw");
		// "ANN" is refused while "ann" exists, so the login name check ignores case.
		assertFalse(data.isLoginNameAvailable(1, "ANN").getValue());
		assertTrue(data.isLoginNameAvailable(1, "bob").getValue());
		User again = new User();
		again.setCustomerId(1);
		again.setLoginName("ann");
		assertEquals(ReturnCode.DuplicateLoginName, data.saveUser("-1", again).getCode());

		// Barcode and RFID values are stored as MD5 digests of their text, as the bytes are passed
		// below.
		byte[] barcode = Md5Utils.md5Bytes("4006381333931");
		byte[] rfid = Md5Utils.md5Bytes("04:A2:2B:12");
		IdentificationRecord code = new IdentificationRecord();
		code.setId(-1);
		code.setUnidentifiedId(-1);
		code.setUserId(ann);
		code.setIdType(IdentificationType.Barcode);
		code.setIdentificationValue(barcode);
		IdentificationRecord tag = new IdentificationRecord();
		tag.setId(-1);
		tag.setUnidentifiedId(-1);
		tag.setUserId(ann);
		tag.setIdType(IdentificationType.RfidTag);
		tag.setIdentificationValue(rfid);
		data.attachIdentificationRecords(String.valueOf(ann), java.util.Arrays.asList(code, tag));

		// A value is available to the user who already owns it ("ann") but not to any other user
		// id ("999").
		assertTrue(data.isBarcodeAvailable(1, String.valueOf(ann), barcode).getValue());
		assertFalse(data.isBarcodeAvailable(1, "999", barcode).getValue());
		assertTrue(data.isRfidAvailable(1, String.valueOf(ann), rfid).getValue());
		assertFalse(data.isRfidAvailable(1, "999", rfid).getValue());
		// The RFID check looks only at RFID records, so the barcode's digest is still free as a
		// tag.
		assertTrue(data.isRfidAvailable(1, "999", barcode).getValue());
	}

	@Test
	public void groupGetsAndLosesMembers() {
		long ann = addUser("ann", "pw");
		String groupId = String.valueOf(addGroup("Night"));

		assertEquals(ReturnCode.Ok, data.addUsersToGroup(groupId, Collections.singletonList(ann)).getCode());
		// DateUtils.EPOCH as the since date keeps any earlier activity from filtering out the
		// member.
		List<ActiveUserView> members = data.getActiveUserList("1", groupId, -1, -1, "", DateUtils.EPOCH, false, false).getValue();
		assertEquals(1, members.size());
		assertEquals(ann, members.get(0).getUserId());

		data.removeUsersFromGroup(groupId, Collections.singletonList(ann));
		assertTrue(data.getActiveUserList("1", groupId, -1, -1, "", DateUtils.EPOCH, false, false).getValue().isEmpty());
		// The group is deleted only after it has no members left.
		assertEquals(ReturnCode.Ok, data.deleteUserGroup(groupId).getCode());
	}

	@Test
	public void deletedGroupLeavesEveryShiftItWasGiven() {
		// One group is given two shifts; deleting it must clear the schedule of both, not just the
		// first.
		long groupId = addGroup("Night");
		List<Long> taskIds = new ArrayList<>();
		for (String name : new String[] { "Early", "Late" }) {
			long taskId = addShift(name);
			assertEquals(ReturnCode.Ok, data.addUserGroupsToTask(String.valueOf(taskId), Collections.singletonList(groupId)).getCode());
			taskIds.add(taskId);
		}

		assertEquals(ReturnCode.Ok, data.deleteUserGroup(String.valueOf(groupId)).getCode());
		for (long taskId : taskIds)
			assertTrue(data.getTaskSchedules("1", String.valueOf(taskId)).getValue().isEmpty());
	}

	@Test
	public void shiftIsCreatedGivenGroupsAndRemoved() {
		long taskId = addShift("Early");
		// Group 5 is a group the tests expect to exist already in the sample database.
		assertEquals(ReturnCode.Ok, data.addUserGroupsToTask(String.valueOf(taskId), Collections.singletonList(5L)).getCode());

		TaskWithGroups found = null;
		for (TaskWithGroups t : data.getAttachedTasksFromCustomer(1).getValue())
			if (t.getTaskId() == taskId)
				found = t;
		assertNotNull(found);
		assertEquals("Early", found.getDescription());
		assertTrue(found.getUserGroups().contains(5L));

		data.removeUserGroupsFromTask(String.valueOf(taskId), Collections.singletonList(5L));
		assertEquals(ReturnCode.Ok, data.removeTask("1", String.valueOf(taskId)).getCode());
		// After its groups are taken off and the task is removed, no attached task of customer 1
		// may carry its id.
		for (TaskWithGroups t : data.getAttachedTasksFromCustomer(1).getValue())
			assertFalse(t.getTaskId() == taskId);
	}

	@Test
	public void firstEventOfTheDayChecksInTheNextChecksOut() {
		long device = addDevice();
		long ann = addUser("ann", "pw");
		Date now = new Date();
		// The check-in is an hour before the check-out at now, so the two events fall in time
		// order as the shift's event 1 and then event 2.
		NCheckServiceObject<TaskEnrollEventData> in = checkInOut(device, "ann", "pw", DateUtils.addSeconds(now, -3600));
		assertEquals(TaskEnrollmentStatusCode.EnrolledForEvent, in.getValue().getStatus());
		assertEquals(ann, in.getValue().getUserId());
		assertEquals(1, in.getValue().getEvents().get(0).getEventId());

		NCheckServiceObject<TaskEnrollEventData> out = checkInOut(device, "ann", "pw", now);
		assertEquals(2, out.getValue().getEvents().get(0).getEventId());

		List<EventLogView> logs = data.getEventLogs(1, -1, ann, -1, false, false, now, now, -1, -1).getValue();
		assertEquals(2, logs.size());

		// Both events belong to one shift instance, so the calendar has one day with one
		// occurrence.
		List<TaskInstanceCalenderDayView> calendar = data.getTaskInstanceCalendarDays("1", 1, ann, -1, false, now, now).getValue();
		assertEquals(1, calendar.size());
		assertEquals(1, calendar.get(0).getTotalTaskOccurences());

		// Only the check-out, found by its inserted id, is deleted; the check-in stays.
		assertEquals(ReturnCode.Ok, data.deleteEventLog(out.getValue().getInsertedId()).getCode());
		assertEquals(1, data.getEventLogs(1, -1, ann, -1, false, false, now, now, -1, -1).getValue().size());
	}

	/** A finger template made by the SDK's client from a 64x64 image drawn from the pattern. */
	public static byte[] fingerTemplate(int pattern) {
		// Templates are made without a device manager; the client is initialized before
		// createTemplate is called.
		NBiometricClient client = new NBiometricClient();
		client.setUseDeviceManager(false);
		client.initialize();
		ByteBuffer pixels = ByteBuffer.allocateDirect(64 * 64);
		for (int i = 0; i < 64 * 64; i++)
			pixels.put((byte) (i / 4 * pattern % 251));
		// The puts moved the buffer position to its end; rewinding sets it back to 0 so the image
		// reads the pixels from the start.
		pixels.rewind();
		NSubject subject = new NSubject();
		NFinger finger = new NFinger();
		finger.setImage(NImage.fromData(NPixelFormat.GRAYSCALE_8U, 64, 64, 64, 64, pixels));
		subject.getFingers().add(finger);
		assertEquals(NBiometricStatus.OK, client.createTemplate(subject));
		// Only the first finger record's saved bytes are returned, as one template per image.
		return subject.getTemplate().getFingers().getRecords().get(0).save().toByteArray();
	}

	@Test
	public void fingerIsIdentifiedThroughTheMatcher() {
		long device = addDevice();
		long ann = addUser("ann", "pw");
		// The user is enrolled with pattern 7's template; the loop below identifies with no login
		// name, by finger alone.
		byte[] template = fingerTemplate(7);
		IdentificationRecord record = new IdentificationRecord();
		record.setId(-1);
		record.setUnidentifiedId(-1);
		record.setUserId(ann);
		record.setIdType(IdentificationType.Fp);
		record.setIdentificationValue(template);
		assertEquals(ReturnCode.Ok, data.attachIdentificationRecords(String.valueOf(ann), Collections.singletonList(record)).getCode());

		for (int pattern : new int[] { 7, 13 }) {
			IdentificationTypeValuePair finger = new IdentificationTypeValuePair();
			finger.setIdType(IdentificationType.Fp);
			finger.setIdentificationValue(Base64.encodeToString(fingerTemplate(pattern), Base64.DEFAULT));
			TaskEnrollEventData result = data.enrollForTaskEvent("1", String.valueOf(device), "kiosk", new Date(), null, IdentificationType.Fp,
					Collections.singletonList(finger), "0", "0", "", "0").getValue();
			// Pattern 7 draws the enrolled image again and must identify ann; pattern 13 draws a
			// different image, which must find nobody.
			if (pattern == 7) {
				assertEquals(TaskEnrollmentStatusCode.EnrolledForEvent, result.getStatus());
				assertEquals(ann, result.getUserId());
			} else {
				assertEquals(TaskEnrollmentStatusCode.UserNotFound, result.getStatus());
			}
		}
	}

	@Test
	public void dayIsReEvaluatedAndShiftBackDated() {
		long device = addDevice();
		long ann = addUser("ann", "pw");
		Date now = new Date();
		checkInOut(device, "ann", "pw", now);
		NCheckServiceObject<Boolean> reEvaluated = data.reEvaluateEventLogs("1", now);
		assertEquals(ReturnCode.Ok, reEvaluated.getCode());
		assertTrue(reEvaluated.getValue());

		// Task 1's start is moved to 60 s after midnight from today on, and the check-in logged
		// today must take that start too.
		assertTrue(data.backDateTask(DateUtils.startOfDay(now), 60, "1").getValue());
		for (TaskWithGroups t : data.getAttachedTasksFromCustomer(1).getValue())
			if (t.getTaskId() == 1)
				assertEquals(60, t.getStartTimeSeconds());
		List<EventLogView> logs = data.getEventLogs(1, -1, ann, -1, false, false, now, now, -1, -1).getValue();
		assertEquals(1, logs.size());
		assertEquals(60, DateUtils.secondsSinceMidnight(logs.get(0).getTaskStart()));
	}

	@Test
	public void unknownPasswordIsNotIdentified() {
		long device = addDevice();
		addUser("ann", "pw");
		// A known login with the wrong password is reported as UserNotFound.
		assertEquals(TaskEnrollmentStatusCode.UserNotFound, checkInOut(device, "ann", "nope", new Date()).getValue().getStatus());
	}

	@Test
	public void dailyReportCountsTheHoursBetweenCheckInAndCheckOut() {
		long ann = addUser("ann", "pw");
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, -1);
		day.set(Calendar.HOUR_OF_DAY, 8);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		Date checkIn = day.getTime();
		// 8 * 3600 + 30 * 60 = 30600 s after 08:00 yesterday, so the check-out is at 16:30 and the
		// pair spans 8.5 hours.
		Date checkOut = DateUtils.addSeconds(checkIn, 8 * 3600 + 30 * 60);
		for (Date when : new Date[] { checkIn, checkOut }) {
			EventLog log = new EventLog();
			// Log id -1 makes updateEventLog insert a row; event 1 is the check-in and event 2 the
			// check-out of task 1.
			log.setEventLogId(-1);
			log.setCustomerId(1);
			log.setUserId(ann);
			log.setTaskId(1);
			// Comparing references works here because the loop iterates over the same two Date
			// objects.
			log.setEventId(when == checkIn ? 1 : 2);
			log.setTimeStamp(when);
			log.setLogType(EventLogType.Admin);
			log.setTaskStart(DateUtils.startOfDay(when));
			assertEquals(ReturnCode.Ok, data.updateEventLog(log).getCode());
		}

		List<UserWorkingDetailsView> report = data.getDailyWorkingDetails("1", -1, 1, checkIn, checkIn, -1, -1).getValue();
		UserWorkingDetailsView row = null;
		// Rows with zero hours are skipped, so only the row carrying the pair is taken.
		for (UserWorkingDetailsView v : report)
			if (v.getUserId() == ann && v.getWorkingHoursDecimal() > 0)
				row = v;
		assertNotNull(row);
		assertEquals(8.5, row.getWorkingHoursDecimal(), 0.01);

		List<UserWorkingDetailsView> weekly = data.getWeeklyWorkingDetails("1", -1, 1, checkIn, checkIn, -1, -1).getValue();
		assertEquals("Ann Lee", weekly.get(0).getName());
		assertEquals(8.5, weekly.get(0).getWorkingHoursDecimal(), 0.01);
	}

	/** Ann came in (an hour ago, at most from midnight), left and came back; Bob worked from 22:00 to 02:00. */
	@Test
	public void dailyReportCountsAnOpenCheckInAndANightAcrossMidnight() {
		long device = addDevice();
		long ann = addUser("ann", "pw");
		long bob = addUser("bob", "pw");
		Date now = new Date();
		// The check-in is the later of midnight and an hour ago: at 10:00 it is 09:00, just after
		// midnight at 00:30 it is 00:00, so all three events stay on today.
		Date annIn = new Date(Math.max(DateUtils.startOfDay(now).getTime(), now.getTime() - 3600 * 1000L));
		long third = (now.getTime() - annIn.getTime()) / 3;
		// Events at annIn, annIn + third and annIn + 2 * third get event ids 1, 2, 1 (i % 2 + 1):
		// in, out, and in again with no check-out.
		for (int i = 0; i < 3; i++)
			assertEquals(i % 2 + 1, checkInOut(device, "ann", "pw", new Date(annIn.getTime() + i * third)).getValue().getEvents().get(0).getEventId());
		// Bob checks in at 22:00 two days ago and out at 02:00 the next day, and that 02:00 event
		// must still be event 2 of the same shift.
		Date bobIn = DateUtils.addSeconds(DateUtils.startOfDay(DateUtils.addDays(now, -2)), 22 * 3600);
		checkInOut(device, "bob", "pw", bobIn);
		assertEquals(2, checkInOut(device, "bob", "pw", DateUtils.addSeconds(bobIn, 4 * 3600)).getValue().getEvents().get(0).getEventId());

		double annHours = 0, bobHours = 0;
		// Only today and Bob's check-in day are queried, so Bob's four hours must be reported on
		// the day he checked in, not the day he left.
		for (Date day : new Date[] { annIn, bobIn })
			for (UserWorkingDetailsView v : data.getDailyWorkingDetails("1", -1, 1, day, day, -1, -1).getValue()) {
				if (v.getUserId() == ann)
					annHours += v.getWorkingHoursDecimal();
				if (v.getUserId() == bob)
					bobHours += v.getWorkingHoursDecimal();
			}
		// Ann's hours are the closed third plus the open span from annIn + 2 * third to now, which
		// gives now - annIn - third; with annIn 09:00 and now 10:00, third is 20 minutes and the
		// result is 40 minutes. The 0.01-hour tolerance (36 s) means the open check-in is counted
		// up to about the time of this line.
		assertEquals((new Date().getTime() - annIn.getTime() - third) / 3600000.0, annHours, 0.01);
		assertEquals(4, bobHours, 0.01);
	}

	/** The kiosk asks for the latest status changes first. */
	@Test
	public void userStatusesComeNewestFirstWhenAskedDescending() {
		long device = addDevice();
		long ann = addUser("ann", "pw");
		long bob = addUser("bob", "pw");
		String groupId = String.valueOf(addGroup("Night"));
		data.addUsersToGroup(groupId, Arrays.asList(ann, bob));
		Date now = new Date();
		checkInOut(device, "ann", "pw", DateUtils.addSeconds(now, -120));
		checkInOut(device, "bob", "pw", DateUtils.addSeconds(now, -60));

		// Sorted by TimeStamp, the flag true puts Bob's later check-in (60 s ago) first and false
		// puts Ann's (120 s ago) first.
		assertEquals(bob, data.getUserStatuses("1", groupId, 0, 50, "TimeStamp", DateUtils.EPOCH, true, false).getValue().get(0).getUserId());
		assertEquals(ann, data.getUserStatuses("1", groupId, 0, 50, "TimeStamp", DateUtils.EPOCH, false, false).getValue().get(0).getUserId());
	}

	@Test
	public void newPeripheralIsSavedAndFoundByItsHardwareId() {
		long device = addDevice();
		Peripheral camera = new Peripheral();
		// Peripheral id -1 asks for a new row, which must then be found under customer 1 by its
		// hardware id alone.
		camera.setPeripheralId(-1L);
		camera.setHardwareId("camera-1");
		camera.setName("Camera");
		camera.setCapability(IdentificationType.Face);
		camera.setStatus(PeripheralStatus.Connected);
		camera.setModifiedDate(new Date());
		camera.setRegisteredDate(new Date());

		NCheckServiceObject<Long> saved = data.savePeripheral("-1", device, camera);
		assertEquals(ReturnCode.Ok, saved.getCode());
		assertEquals(saved.getValue().longValue(), data.getPeripheral("1", "camera-1").getValue().getPeripheralId());
	}

	@Test
	public void settingsAndTheAdminPasswordAreSaved() {
		DbSetting day = new DbSetting();
		// Setting id -1 asks for a new row; it is read back by its key.
		day.setSettingId(-1);
		day.setCustomerId(1);
		day.setSettingsKey("STARTDAYOFMONTH");
		day.setSettingsValue("5");
		day.setLastUpdatedDate(new Date());
		assertEquals(ReturnCode.Ok, data.updateSettings(Collections.singletonList(day)).getCode());
		assertEquals("5", data.getSettings("1", "-1", "", "STARTDAYOFMONTH").getValue().get(0).getSettingsValue());

		// The sample database starts with the empty admin password that the first test logs in
		// with.
		assertTrue(data.isEmptyAdminPasswordUsed("1").getValue());
		IdentificationRecord secret = new IdentificationRecord();
		secret.setIdType(IdentificationType.Password);
		secret.setIdentificationValue(Md5Utils.md5Bytes("secret"));
		// The admin password is stored as the raw MD5 bytes, while login below takes their Base64
		// text; both forms come from the same digest.
		assertEquals(ReturnCode.Ok, data.updateAdminPassword("1", false, secret).getCode());
		assertFalse(data.isEmptyAdminPasswordUsed("1").getValue());
		IdentificationRecord stored = data.getIdentificationRecords("1", true).getValue().get(0);
		assertArrayEquals(Md5Utils.md5Bytes("secret"), stored.getIdentificationValue());
		User admin = new User();
		admin.setLoginName("admin");
		assertEquals(UserGroupRoleBasedLoginStatusCode.AuthenticationSuccess, data.userGroupRoleBasedLogin("1", "kiosk",
				UserGroupRole.ClientAdmin, new Date(), admin, password("secret")).getValue().getStatus());

		// The setting is toggled both ways, so neither read can pass just by returning a default.
		data.setPowerUserSetting("1", true);
		assertTrue(data.getPowerUserSetting("1").getValue());
		data.setPowerUserSetting("1", false);
		assertFalse(data.getPowerUserSetting("1").getValue());
	}

	@Test
	public void databaseOfAnOlderVersionIsUpgradedToTheCurrentOne() {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(AppStorage.DATABASE_FILE, null, SQLiteDatabase.OPEN_READWRITE);
		db.execSQL("UPDATE Settings SET SettingsValue = ? WHERE SettingsKey = 'VERSION'", new Object[] { "4.5.0.0" });
		assertTrue(DatabaseUpgrader.upgradeMainDatabase(RuntimeEnvironment.getApplication()));
		// The same connection, opened before the upgrade ran, must read the current version number
		// afterwards.
		Cursor c = db.rawQuery("SELECT SettingsValue FROM Settings WHERE SettingsKey = 'VERSION'", null);
		assertTrue(c.moveToFirst());
		assertEquals("4.6.6.298", c.getString(0));
		c.close();
		db.close();
	}
}
