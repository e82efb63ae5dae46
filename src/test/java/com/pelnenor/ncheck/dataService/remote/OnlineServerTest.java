/*
 * Drives ONLINE jobs through DataAdapter against an AttendanceServer started on loopback for every
 * test. The jobs are device registration and session start, heartbeat changes, admin password
 * login, face check-in and check-out matched by template, offline log upload, credential and
 * version checks, HTTPS, UDP discovery and the version lookup. startServer and stopServer are
 * shared with other tests in the package, and startServer must run before
 * DataAdapter.getDatabase() so the adapter obtained is ONLINE and aimed at the new port. Face
 * identifications travel as Base64 text made by face() from records built by faceRecord().
 */
package com.pelnenor.ncheck.dataService.remote;

import static com.pelnenor.ncheck.ui.BehindTheGate.addUser;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.pelnenor.ncheck.dataService.bo.DbSetting;
import com.pelnenor.ncheck.dataService.bo.Device;
import com.pelnenor.ncheck.dataService.bo.IdentificationTypeValuePair;
import com.pelnenor.ncheck.dataService.bo.OfflineEventLogData;
import com.pelnenor.ncheck.dataService.bo.SyncEventData;
import com.pelnenor.ncheck.dataService.bo.User;
import com.pelnenor.ncheck.dataService.bo.common.DeviceStatus;
import com.pelnenor.ncheck.dataService.bo.common.DeviceType;
import com.pelnenor.ncheck.dataService.bo.common.IdentificationType;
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
import com.pelnenor.ncheck.dataService.bo.util.UserGroupRoleBasedLoginEventData;
import com.pelnenor.ncheck.dataService.bo.util.UserGroupRoleBasedLoginStatusCode;
import com.pelnenor.ncheck.dataService.DataAdapter;
import com.pelnenor.ncheck.dataService.util.OperationMode;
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
 * ONLINE jobs through the app's remote adapter (DataAdapter in ONLINE mode) against the attendance-server stand-in, started on a free loopback port.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineServerTest {

	/**
	 * Ann's template in several tests; built with pattern 1, so it differs from faceRecord(7)
	 * (bob) and faceRecord(3), which the tests expect not to match ann.
	 */
	private static final byte[] TEMPLATE = faceRecord(1);

	private AttendanceServer server;
	private DataAdapter data;

	/** The server stand-in on a free loopback port, and the remote adapter (ONLINE, HTTP) pointed at it. */
	static AttendanceServer startServer() throws Exception {
		// Port 0 for both arguments lets the server pick free ports; the ports actually used are
		// read back through getPort() and getUdpPort().
		AttendanceServer server = new AttendanceServer().start(0, 0);
		// SettingsManager gets the Robolectric application as its context before getInstance() is
		// used below.
		SettingsManager.setContext(RuntimeEnvironment.getApplication());
		// Plain HTTP by default; the HTTPS test turns it on, and stopServer turns it off again
		// because the value is kept in the SettingsManager instance across tests.
		SettingsManager.getInstance().setHttps(false);
		DataAdapter.setServerConfig(new ServerConfig("127.0.0.1", server.getPort(), 5000, 5000));
		DataAdapter.setOperationMode(OperationMode.ONLINE);
		// Default credentials; tests needing others (the device code, clientadmin) replace them
		// after this call.
		DataAdapter.setCredentials("user", "YOUR_PASSWORD");
		return server;
	}

	static void stopServer(AttendanceServer server) throws Exception {
		// HTTPS off and STANDALONE mode are restored before the server stops, so they are reset
		// even if server.stop() throws.
		SettingsManager.getInstance().setHttps(false);
		DataAdapter.setOperationMode(OperationMode.STANDALONE);
		server.stop();
	}

	@Before
	public void connect() throws Exception {
		server = startServer();
		data = DataAdapter.getDatabase();
	}

	@After
	public void stop() throws Exception {
		stopServer(server);
	}

	/** A face record as the SDK's native stand-in saves it: "NSR1", modality 'L', quality, size 16, 0, a 16x16 thumbnail. */
	private static byte[] faceRecord(int pattern) {
		// 264 bytes: an 8-byte header, of which byte 7 stays 0, then 256 thumbnail bytes from
		// offset 8.
		byte[] record = new byte[264];
		System.arraycopy(new byte[] { 'N', 'S', 'R', '1', 'L', 80, 16 }, 0, record, 0, 7);
		for (int i = 0; i < 256; i++)
			record[8 + i] = (byte) (128 + 40 * Math.sin(i * pattern / 10.0));
		return record;
	}

	/**
	 * Wraps one template as the single Face pair that enrollForTaskEvent and OfflineEventLogData
	 * carry, Base64-encoded with android.util.Base64.DEFAULT, which inserts line breaks.
	 */
	private static List<IdentificationTypeValuePair> face(byte[] template) {
		IdentificationTypeValuePair pair = new IdentificationTypeValuePair();
		pair.setIdType(IdentificationType.Face);
		pair.setIdentificationValue(Base64.encodeToString(template, Base64.DEFAULT));
		return Collections.singletonList(pair);
	}

	private TaskEnrollEventData checkIn(byte[] template) {
		// An empty User and -1 ids leave only the face template for the server to find who checks
		// in; the remaining strings are passed through unchanged.
		NCheckServiceObject<TaskEnrollEventData> r = data.enrollForTaskEvent("1", "-1", "-1", new Date(), new User(), IdentificationType.Face,
				face(template), "1.5", "2.5", "desk", "0");
		// Fails on any transport or server error before the reply value is read.
		assertEquals(ReturnCode.Ok, r.getCode());
		return r.getValue();
	}

	/**
	 * indexOf compares with equals, so a probe holding only the entity finds an entry only when
	 * UpdatedEntityData equality goes by entity; null means the reply does not list it.
	 */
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
		// The device is registered with id -1, and the reply carries the id the server assigned.
		NCheckServiceObject<Device> registered = data.addDevice(-1, device);
		assertEquals(ReturnCode.Ok, registered.getCode());
		long deviceId = registered.getValue().getDeviceId();
		assertEquals("registering the same code again finds the device", deviceId, data.addDevice(-1, device).getValue().getDeviceId());

		// The session is opened with the device code as password, the way the registered device
		// would log in.
		DataAdapter.setCredentials("user", registered.getValue().getDeviceCode());
		InitRequest init = new InitRequest();
		init.setCustomerId("1");
		init.setDeviceId(String.valueOf(deviceId));
		// InitRequest takes the customer and device ids as strings, while StatusRequest below
		// takes the customer as a number.
		InitReply session = data.initSession(init).getValue();
		assertEquals(InitReplyStatus.Accepted, session.getStatus());

		// A user saved after the session has started gives the heartbeat a change to report.
		addUser("ann", IdentificationType.Face, TEMPLATE);
		StatusRequest ping = new StatusRequest();
		ping.setCustomerId(1);
		ping.setClientId(String.valueOf(deviceId));
		ping.setSessionId(session.getSessionId());
		ping.setTimeStamp(new Date());
		NCheckServiceObject<StatusReply> beat = data.getStatus(ping);
		assertEquals(ReturnCode.Ok, beat.getCode());
		assertNotNull("a saved user is reported", find(beat.getValue(), EntityEnum.User));
		// The database GUID read through the settings job must equal the description the heartbeat
		// reports under DbGuid.
		DbSetting guid = data.getSettings("1", "-1", "", "GUID").getValue().get(0);
		assertEquals(guid.getSettingsValue(), find(beat.getValue(), EntityEnum.DbGuid).getDescription());

		// The same request is reused with only the device id changed to one the server never
		// registered.
		init.setDeviceId("999");
		assertEquals("an unknown device gets no session", InitReplyStatus.DeviceNotIdentified, data.initSession(init).getValue().getStatus());
	}

	@Test
	public void adminLoginRegistersTheDeviceAndWrongPasswordIsRefused() {
		User admin = new User();
		admin.setLoginName("admin");
		ServerConfig config = new ServerConfig("127.0.0.1", server.getPort(), 5000, 5000);
		// loginByPassword is static and takes the mode and config directly; on success the device
		// code passed in becomes SettingsManager's client key.
		NCheckServiceObject<UserGroupRoleBasedLoginEventData> ok = DataAdapter.loginByPassword(OperationMode.ONLINE, config, 1L, "android-2", admin, "admin");
		assertEquals(UserGroupRoleBasedLoginStatusCode.AuthenticationSuccess, ok.getValue().getStatus());
		assertEquals("android-2", SettingsManager.getInstance().getClientKey());

		NCheckServiceObject<UserGroupRoleBasedLoginEventData> wrong = DataAdapter.loginByPassword(OperationMode.ONLINE, config, 1L, "android-2", admin, "nimda");
		assertEquals("the dialog shows a wrong password only for this code", ReturnCode.OperationFailed, wrong.getCode());
	}

	@Test
	public void checksInThenOutByMatchingTemplate() {
		long ann = addUser("ann", IdentificationType.Face, TEMPLATE);
		// Bob's record is built with pattern 7, so the match must choose ann by template rather
		// than take the first face stored.
		addUser("bob", IdentificationType.Face, faceRecord(7));

		// A clone is used because TEMPLATE is static and shared by the other tests in this class.
		byte[] sample = TEMPLATE.clone();
		sample[20] += 9; // a slightly different capture of the same face
		TaskEnrollEventData in = checkIn(sample);
		assertEquals(TaskEnrollmentStatusCode.EnrolledForEvent, in.getStatus());
		assertEquals(ann, in.getUserId());
		// The first pass of the face is event 1 (check-in), and a second pass of the same sample
		// is event 2 (check-out).
		assertEquals(1, in.getEvents().get(0).getEventId());
		assertEquals(2, checkIn(sample).getEvents().get(0).getEventId());

		// A record with pattern 3 matches no stored user.
		assertEquals(TaskEnrollmentStatusCode.UserNotFound, checkIn(faceRecord(3)).getStatus());
	}

	@Test
	public void offlineUploadReturnsEachRecordWithItsStatus() {
		long ann = addUser("ann", IdentificationType.Face, TEMPLATE);
		// known names its user directly, so it needs no template; its timestamp is a minute
		// earlier, which puts it before byTemplate.
		OfflineEventLogData known = new OfflineEventLogData();
		known.setOfflineId(7);
		known.setUserId(ann);
		known.setTimeStamp(new Date(System.currentTimeMillis() - 60000));
		OfflineEventLogData byTemplate = new OfflineEventLogData();
		byTemplate.setOfflineId(8);
		// With user id -1 the server has to identify the record by the attached template, which is
		// ann's.
		byTemplate.setUserId(-1);
		byTemplate.setTimeStamp(new Date());
		byTemplate.setIdData(face(TEMPLATE));
		OfflineEventLogData stranger = new OfflineEventLogData();
		stranger.setOfflineId(9);
		stranger.setUserId(-1);
		stranger.setTimeStamp(new Date());
		// Eight zero bytes are not a face record, so no user matches them.
		stranger.setIdData(face(new byte[8]));

		// The replies come back in upload order, each carrying the offline id it was sent with.
		NCheckServiceObject<List<SyncEventData>> r = data.syncEventData("1", "-1", "-1", "guid", Arrays.asList(known, byTemplate, stranger));
		assertEquals(ReturnCode.Ok, r.getCode());
		assertEquals(7, r.getValue().get(0).getOfflineId());
		assertEquals(TaskEnrollmentStatusCode.EnrolledForEvent, r.getValue().get(0).getStatus());
		assertEquals(TaskEnrollmentStatusCode.EnrolledForEvent, r.getValue().get(1).getStatus());
		assertEquals(9, r.getValue().get(2).getOfflineId());
		assertEquals(TaskEnrollmentStatusCode.UserNotFound, r.getValue().get(2).getStatus());
		// Ann's known record and her template record became her check-in and check-out, so the
		// first status row shows last event id 2.
		assertEquals("the second upload is the check-out", 2,
				data.getUserStatuses("1", "4", -1, -1, "LastLogTime", null, false, false).getValue().get(0).getLastEventId());
	}

	@Test
	public void unknownCredentialsAreRefusedAndSchemeFollowsHttpsSetting() {
		// A wrong password, or an unknown login with the right password, ends in Error rather than
		// in a false version answer.
		DataAdapter.setCredentials("clientadmin", "nobody");
		assertEquals(ReturnCode.Error, data.checkVersion("4.7.9.0").getCode());
		DataAdapter.setCredentials("nobody", "admin");
		assertEquals(ReturnCode.Error, data.checkVersion("4.7.9.0").getCode());
		DataAdapter.setCredentials("clientadmin", "admin");
		assertEquals(Boolean.TRUE, data.checkVersion("4.7.9.0").getValue());
		assertEquals(Boolean.FALSE, data.checkVersion("3.0").getValue());

		// The URL scheme follows the HTTPS setting: http while startServer's false holds, https
		// for the config built after setHttps(true).
		assertTrue(new ServerConfig("127.0.0.1", 1, 1, 1).getUrl().startsWith("http://"));
		SettingsManager.getInstance().setHttps(true);
		ServerConfig https = new ServerConfig("127.0.0.1", server.getPort(), 20000, 20000);
		assertTrue(https.getUrl().startsWith("https://"));
		DataAdapter.setServerConfig(https);
		assertEquals("the self-signed server is accepted", Boolean.TRUE, data.checkVersion("4.7.9.0").getValue());
	}

	@Test
	public void discoveryAndVersionCheckReachTheSetHosts() throws Exception {
		// setValue is private, so reflection writes the discovery and version settings directly.
		Method set = SettingsManager.class.getDeclaredMethod("setValue", String.class, String.class);
		set.setAccessible(true);
		set.invoke(SettingsManager.getInstance(), "DiscoveryAddress", "127.0.0.1");
		set.invoke(SettingsManager.getInstance(), "DiscoveryPort", String.valueOf(server.getUdpPort()));
		// discoverServer asks the server's UDP port and answers with the host and HTTP port as
		// strings.
		assertArrayEquals(new String[] { "127.0.0.1", String.valueOf(server.getPort()) }, ServerDiscovery.discoverServer());
		set.invoke(SettingsManager.getInstance(), "VersionUrl", "http://127.0.0.1:" + server.getPort() + "/version.php");
		assertEquals(AttendanceServer.VERSION, NetworkUtils.fetchLatestVersion());
	}
}
