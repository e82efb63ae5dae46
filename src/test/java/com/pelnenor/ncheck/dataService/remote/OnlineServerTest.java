package com.pelnenor.ncheck.dataService.remote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.pelnenor.ncheck.dataService.bo.DbSetting;
import com.pelnenor.ncheck.dataService.bo.Device;
import com.pelnenor.ncheck.dataService.bo.IdentificationRecord;
import com.pelnenor.ncheck.dataService.bo.IdentificationTypeValuePair;
import com.pelnenor.ncheck.dataService.bo.OfflineEventLogData;
import com.pelnenor.ncheck.dataService.bo.SyncEventData;
import com.pelnenor.ncheck.dataService.bo.User;
import com.pelnenor.ncheck.dataService.bo.common.DeviceStatus;
import com.pelnenor.ncheck.dataService.bo.common.DeviceType;
import com.pelnenor.ncheck.dataService.bo.common.IdentificationType;
import com.pelnenor.ncheck.dataService.bo.common.UserStatus;
import com.pelnenor.ncheck.dataService.bo.util.EntityEnum;
import com.pelnenor.ncheck.dataService.bo.util.InitReply;
import com.pelnenor.ncheck.dataService.bo.util.InitReplyStatus;
import com.pelnenor.ncheck.dataService.bo.util.InitRequest;
import com.pelnenor.ncheck.dataService.bo.util.NCheckServiceObject;
import com.pelnenor.ncheck.dataService.bo.util.ReturnCode;
import com.pelnenor.ncheck.dataService.bo.util.StatusReply;
import com.pelnenor.ncheck.dataService.bo.util.StatusRequest;
import com.pelnenor.ncheck.dataService.bo.util.TaskEnrollEventData;
import com.pelnenor.ncheck.dataService.bo.util.TaskEnrollmentStatusCode;
import com.pelnenor.ncheck.dataService.bo.util.UpdatedEntityData;
import com.pelnenor.ncheck.dataService.transport.admin.AdministratorServiceClient;
import com.pelnenor.ncheck.logging.NetworkUtils;
import com.pelnenor.ncheck.logging.ServerDiscovery;
import com.pelnenor.ncheck.logging.SettingsManager;

import attendanceserver.AttendanceServer;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * ONLINE jobs through the app's own client against the attendance-server stand-in, started on a free loopback port.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineServerTest {

	private static final byte[] TEMPLATE = { 10, 20, 30, 40, 50, 60, 70, 80 };

	private AttendanceServer server;
	private AdministratorServiceClient client;

	@Before
	public void connect() throws Exception {
		server = new AttendanceServer().start(0, 0);
		SettingsManager.setContext(RuntimeEnvironment.getApplication());
		SettingsManager.getInstance().setHttps(false);
		client = new AdministratorServiceClient();
		client.configure(new ServerConfig("127.0.0.1", server.getPort(), 5000, 5000));
	}

	@After
	public void stop() throws Exception {
		SettingsManager.getInstance().setHttps(false);
		server.stop();
	}

	private long enrolUser(String login, byte[] face) {
		User user = new User();
		user.setLoginName(login);
		user.setFirstName(login);
		user.setStatus(UserStatus.Active);
		NCheckServiceObject<Long> saved = client.updateUser("-1", user);
		assertEquals(ReturnCode.Ok, saved.getCode());
		IdentificationRecord record = new IdentificationRecord();
		record.setId(-1);
		record.setUnidentifiedId(-1);
		record.setUserId(saved.getValue());
		record.setIdType(IdentificationType.Face);
		record.setIdentificationValue(face);
		assertEquals(ReturnCode.Ok, client.attachIdentificationRecordsToUser(String.valueOf(saved.getValue()), Collections.singletonList(record)).getCode());
		return saved.getValue();
	}

	private static List<IdentificationTypeValuePair> face(byte[] template) {
		IdentificationTypeValuePair pair = new IdentificationTypeValuePair();
		pair.setIdType(IdentificationType.Face);
		pair.setIdentificationValue(Base64.encodeToString(template, Base64.DEFAULT));
		return Collections.singletonList(pair);
	}

	private TaskEnrollEventData checkIn(byte[] template) {
		NCheckServiceObject<TaskEnrollEventData> r = client.selfEnrollWithIdType("1", "-1", "-1", new Date(), new User(), IdentificationType.Face,
				face(template), "1.5", "2.5", "desk", "0");
		assertEquals(ReturnCode.Ok, r.getCode());
		return r.getValue();
	}

	private static UpdatedEntityData find(StatusReply reply, EntityEnum entity) {
		UpdatedEntityData probe = new UpdatedEntityData();
		probe.setEntity(entity);
		int i = reply.getUpdatedData().indexOf(probe);
		return i < 0 ? null : reply.getUpdatedData().get(i);
	}

	@Test
	public void registersDeviceOpensSessionAndHeartbeatReportsChanges() {
		Device device = new Device();
		device.setCustomerId(1);
		device.setDeviceCode("android-1");
		device.setDeviceType(DeviceType.Client);
		device.setStatus(DeviceStatus.Active);
		device.setDeviceId(-1);
		NCheckServiceObject<Device> registered = client.updateDevice(-1, device);
		assertEquals(ReturnCode.Ok, registered.getCode());
		long deviceId = registered.getValue().getDeviceId();
		assertEquals("registering the same code again finds the device", deviceId, client.updateDevice(-1, device).getValue().getDeviceId());

		InitRequest init = new InitRequest();
		init.setCustomerId("1");
		init.setDeviceId(String.valueOf(deviceId));
		InitReply session = client.initApplication(init).getValue();
		assertEquals(InitReplyStatus.Accepted, session.getStatus());

		enrolUser("ann", TEMPLATE);
		StatusRequest ping = new StatusRequest();
		ping.setCustomerId(1);
		ping.setClientId(String.valueOf(deviceId));
		ping.setSessionId(session.getSessionId());
		ping.setTimeStamp(new Date());
		NCheckServiceObject<StatusReply> beat = client.updateApplicationStatus(ping);
		assertEquals(ReturnCode.Ok, beat.getCode());
		assertNotNull("a saved user is reported", find(beat.getValue(), EntityEnum.User));
		DbSetting guid = client.getDbSettingsByKey("1", "-1", "", "GUID").getValue().get(0);
		assertEquals(guid.getSettingsValue(), find(beat.getValue(), EntityEnum.DbGuid).getDescription());

		init.setDeviceId("999");
		assertEquals("an unknown device gets no session", InitReplyStatus.DeviceNotIdentified, client.initApplication(init).getValue().getStatus());
	}

	@Test
	public void checksInThenOutByMatchingTemplate() {
		long ann = enrolUser("ann", TEMPLATE);
		enrolUser("bob", new byte[] { 90, 100, 110, 120, (byte) 130, (byte) 140, (byte) 150, (byte) 160 });

		byte[] sample = TEMPLATE.clone();
		sample[0] += 3; // a slightly different capture of the same face
		TaskEnrollEventData in = checkIn(sample);
		assertEquals(TaskEnrollmentStatusCode.EnrolledForEvent, in.getStatus());
		assertEquals(ann, in.getUserId());
		assertEquals(1, in.getEvents().get(0).getEventId());
		assertEquals(2, checkIn(sample).getEvents().get(0).getEventId());

		assertEquals(TaskEnrollmentStatusCode.UserNotFound, checkIn(new byte[] { 0, 0, 0, 0, 0, 0, 0, 0 }).getStatus());
	}

	@Test
	public void offlineUploadReturnsEachRecordWithItsStatus() {
		long ann = enrolUser("ann", TEMPLATE);
		OfflineEventLogData known = new OfflineEventLogData();
		known.setOfflineId(7);
		known.setUserId(ann);
		known.setTimeStamp(new Date(System.currentTimeMillis() - 60000));
		OfflineEventLogData byTemplate = new OfflineEventLogData();
		byTemplate.setOfflineId(8);
		byTemplate.setUserId(-1);
		byTemplate.setTimeStamp(new Date());
		byTemplate.setIdData(face(TEMPLATE));
		OfflineEventLogData stranger = new OfflineEventLogData();
		stranger.setOfflineId(9);
		stranger.setUserId(-1);
		stranger.setTimeStamp(new Date());
		stranger.setIdData(face(new byte[8]));

		NCheckServiceObject<List<SyncEventData>> r = client.syncOfflineEventLogs("1", "-1", "-1", "guid", Arrays.asList(known, byTemplate, stranger));
		assertEquals(ReturnCode.Ok, r.getCode());
		assertEquals(7, r.getValue().get(0).getOfflineId());
		assertEquals(TaskEnrollmentStatusCode.EnrolledForEvent, r.getValue().get(0).getStatus());
		assertEquals(TaskEnrollmentStatusCode.EnrolledForEvent, r.getValue().get(1).getStatus());
		assertEquals(9, r.getValue().get(2).getOfflineId());
		assertEquals(TaskEnrollmentStatusCode.UserNotFound, r.getValue().get(2).getStatus());
		assertEquals("the second upload is the check-out", 2,
				client.getOnlineUsersRange("1", "4", -1, -1, "LastLogTime", null, false, false).getValue().get(0).getLastEventId());
	}

	@Test
	public void wrongAdminPasswordIsRefusedAndSchemeFollowsSetting() {
		org.springframework.http.HttpHeaders headers = new org.springframework.http.HttpHeaders();
		headers.setContentType(org.springframework.http.MediaType.APPLICATION_XML);
		headers.setAuthorization(new org.springframework.http.HttpBasicAuthentication("admin", "nobody"));
		client.setHeaders(headers);
		assertEquals(ReturnCode.Error, client.isVersionSupported("4.7.9.0").getCode());
		headers.setAuthorization(new org.springframework.http.HttpBasicAuthentication("admin", "admin"));
		assertEquals(Boolean.TRUE, client.isVersionSupported("4.7.9.0").getValue());

		assertEquals(Boolean.FALSE, client.isVersionSupported("3.0").getValue());

		assertTrue(new ServerConfig("127.0.0.1", 1, 1, 1).getUrl().startsWith("http://"));
		SettingsManager.getInstance().setHttps(true);
		assertEquals("https://127.0.0.1:1/", new ServerConfig("127.0.0.1", 1, 1, 1).getUrl());
	}

	@Test
	public void discoveryAndVersionCheckReachTheSetHosts() throws Exception {
		Method set = SettingsManager.class.getDeclaredMethod("setValue", String.class, String.class);
		set.setAccessible(true);
		set.invoke(SettingsManager.getInstance(), "DiscoveryAddress", "127.0.0.1");
		set.invoke(SettingsManager.getInstance(), "DiscoveryPort", String.valueOf(server.getUdpPort()));
		assertArrayEquals(new String[] { "127.0.0.1", String.valueOf(server.getPort()) }, ServerDiscovery.discoverServer());
		set.invoke(SettingsManager.getInstance(), "VersionUrl", "http://127.0.0.1:" + server.getPort() + "/version.php");
		assertEquals(AttendanceServer.VERSION, NetworkUtils.fetchLatestVersion());
	}
}
