package attendanceserver;

import com.pelnenor.ncheck.dataService.bo.DbSetting;
import com.pelnenor.ncheck.dataService.bo.DeleteLog;
import com.pelnenor.ncheck.dataService.bo.Device;
import com.pelnenor.ncheck.dataService.bo.ErrorModality;
import com.pelnenor.ncheck.dataService.bo.Event;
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
import com.pelnenor.ncheck.dataService.bo.common.EntityTypeEnum;
import com.pelnenor.ncheck.dataService.bo.common.IdentificationType;
import com.pelnenor.ncheck.dataService.bo.common.OccurrenceType;
import com.pelnenor.ncheck.dataService.bo.common.UserGroupRole;
import com.pelnenor.ncheck.dataService.bo.common.UserStatus;
import com.pelnenor.ncheck.dataService.bo.internal.*;
import com.pelnenor.ncheck.dataService.bo.util.EntityEnum;
import com.pelnenor.ncheck.dataService.bo.util.ErrorModalitiesDetails;
import com.pelnenor.ncheck.dataService.bo.util.EventLogType;
import com.pelnenor.ncheck.dataService.bo.util.InitReply;
import com.pelnenor.ncheck.dataService.bo.util.InitReplyStatus;
import com.pelnenor.ncheck.dataService.bo.util.InitRequest;
import com.pelnenor.ncheck.dataService.bo.util.StatusReply;
import com.pelnenor.ncheck.dataService.bo.util.StatusRequest;
import com.pelnenor.ncheck.dataService.bo.util.TaskEnrollEventData;
import com.pelnenor.ncheck.dataService.bo.util.TaskEnrollmentStatusCode;
import com.pelnenor.ncheck.dataService.bo.util.TaskInstanceStatus;
import com.pelnenor.ncheck.dataService.bo.util.UpdatedEntityData;
import com.pelnenor.ncheck.dataService.bo.util.UserGroupRoleBasedLoginEventData;
import com.pelnenor.ncheck.dataService.bo.util.UserGroupRoleBasedLoginStatusCode;
import com.pelnenor.ncheck.dataService.bo.util.UserStatusFlag;
import com.pelnenor.ncheck.dataService.bo.util.UserStatusFlagCountpair;
import com.pelnenor.ncheck.dataService.bo.view.ActiveUserView;
import com.pelnenor.ncheck.dataService.bo.view.EventLogView;
import com.pelnenor.ncheck.dataService.bo.view.TaskInstanceCalenderDayView;
import com.pelnenor.ncheck.dataService.bo.view.TaskWithGroups;
import com.pelnenor.ncheck.dataService.bo.view.UserWorkingDetailsView;
import com.pelnenor.ncheck.dataService.util.DateUtils;
import com.pelnenor.ncheck.logging.Md5Utils;

import java.io.*;
import java.lang.reflect.Field;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.*;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.simpleframework.xml.core.Persister;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Stand-in for the attendance server that the app reaches in ONLINE mode (ncheck/IAdministratorService, XML over
 * HTTP, Basic auth). It keeps its data in memory, seeded as the client expects, answers
 * on 127.0.0.1 (plain HTTP, or TLS with a self-signed certificate on the same port), answers LAN discovery over UDP
 * and the version/update GETs. Start: main [httpPort=18443] [udpPort=35891].
 */
public class AttendanceServer {

	static final String PREFIX = "/ncheck/IAdministratorService/";
	/** A template matches a stored one when its score (see {@link #score}) reaches the FAR setting, 72 by default as on the device. */
	static final int DEFAULT_FAR = 72;
	public static final String VERSION = "4.7.9.308";

	private final Persister xml = new Persister();
	private ServerSocket http;
	private DatagramSocket udp;
	private ServerSocket tls;
	private long nextId = 100;

	final Map<Long, User> users = new TreeMap<>();
	final Map<Long, IdentificationRecord> records = new TreeMap<>();
	final Map<Long, UserGroup> groups = new TreeMap<>();
	final Map<Long, Set<Long>> members = new TreeMap<>();
	final Map<Long, Task> tasks = new TreeMap<>();
	final Map<String, TaskToUserGroupShedule> taskGroups = new TreeMap<>();
	final Map<Long, Event> events = new TreeMap<>();
	final Map<Long, Device> devices = new TreeMap<>();
	final Map<Long, Peripheral> peripherals = new TreeMap<>();
	final Map<Long, Set<Long>> devicePeripherals = new TreeMap<>();
	final List<PeripheralPair> pairs = new ArrayList<>();
	final Map<Long, Long> sessions = new TreeMap<>();
	final Map<Long, EventLog> logs = new TreeMap<>();
	final Map<Long, EventLogDataModel> logImages = new TreeMap<>();
	final Map<String, DbSetting> settings = new TreeMap<>();
	final List<DeleteLog> deleteLogs = new ArrayList<>();
	final Map<Long, ErrorModality> errorModalities = new TreeMap<>();
	final Map<EntityEnum, Date> changed = new EnumMap<>(EntityEnum.class);
	final List<ExternalExecutable> executables = new ArrayList<>();
	final ErrorModalitiesDetails errorDetails = new ErrorModalitiesDetails();
	boolean emptyAdminPassword, separateWebPassword;

	public AttendanceServer() {
		Date now = new Date();
		event(1, "Check in");
		event(2, "Check out");
		group(1, "Client admins", UserGroupRole.ClientAdmin);
		group(2, "Customer admins", UserGroupRole.CustomerAdmin);
		group(3, "Default", UserGroupRole.Common);
		group(4, "All users", UserGroupRole.AllCommonUsers);
		Task t = new Task();
		t.setTaskId(1);
		t.setDescription("Default shift");
		t.setOccurrence(OccurrenceType.Daily);
		t.setSpanTimeSeconds(24 * 3600);
		t.setWorkTmeInSeconds(8 * 3600);
		t.setDefaultUserGroupId(3);
		t.setCreatedDate(now);
		t.setModifiedDate(now);
		tasks.put(1L, t);
		link(1, 3);
		link(1, 4);
		User admin = new User();
		admin.setUserId(1);
		admin.setCustomerId(1);
		admin.setLoginName("admin");
		admin.setFirstName("Admin");
		admin.setStatus(UserStatus.Active);
		admin.setCreatedDate(now);
		admin.setModifiedDate(now);
		users.put(1L, admin);
		members.get(2L).add(1L);
		record(1, IdentificationType.Password, md5("admin"));
		setting("GUID", UUID.randomUUID().toString());
		errorDetails.setMaxCount(10);
		errorDetails.setExpireTimeInDays(1);
		errorDetails.setSaveErrorModalities(true);
	}

	public static void main(String[] args) throws Exception {
		AttendanceServer s = new AttendanceServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 18443,
				args.length > 1 ? Integer.parseInt(args[1]) : 35891);
		System.out.println("Attendance server on http://127.0.0.1:" + s.getPort() + PREFIX + ", discovery on udp " + s.getUdpPort());
		Thread.currentThread().join();
	}

	/** Listens on 127.0.0.1; a port of 0 takes a free one. */
	public AttendanceServer start(int port, int udpPort) throws IOException {
		InetAddress lo = InetAddress.getByName("127.0.0.1");
		http = new ServerSocket(port, 50, lo);
		udp = new DatagramSocket(new InetSocketAddress(lo, udpPort));
		thread(() -> {
			while (!http.isClosed()) {
				try {
					Socket c = http.accept();
					thread(() -> connection(c));
				} catch (IOException e) {
					// closed
				}
			}
		});
		thread(this::discovery);
		return this;
	}

	public int getPort() {
		return http.getLocalPort();
	}

	public int getUdpPort() {
		return udp.getLocalPort();
	}

	public void stop() throws IOException {
		http.close();
		if (tls != null)
			tls.close();
		udp.close();
	}

	private static void thread(Runnable r) {
		Thread t = new Thread(r);
		t.setDaemon(true);
		t.start();
	}

	/** LAN discovery: a datagram naming the app gets "NCheck <port>" back. */
	private void discovery() {
		byte[] buf = new byte[1024];
		while (!udp.isClosed()) {
			try {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				udp.receive(p);
				if (new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8).contains("NCheck")) {
					byte[] reply = ("NCheck " + getPort()).getBytes(StandardCharsets.UTF_8);
					udp.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
				}
			} catch (IOException e) {
				// closed
			}
		}
	}

	// ---------------------------------------------------------------- HTTP

	/** Plain HTTP is served here; a TLS handshake is relayed to the internal TLS listener. */
	private void connection(Socket s) {
		try (Socket c = s) {
			InputStream raw = c.getInputStream();
			int first = raw.read();
			if (first == 0x16) { // TLS handshake record
				try (Socket inner = new Socket(InetAddress.getByName("127.0.0.1"), tls().getLocalPort())) {
					thread(() -> pipe(inner, c));
					inner.getOutputStream().write(first);
					pipe(c, inner);
				}
			} else if (first >= 0) {
				exchange(c, new BufferedInputStream(new SequenceInputStream(new ByteArrayInputStream(new byte[] { (byte) first }), raw)));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void pipe(Socket from, Socket to) {
		try {
			from.getInputStream().transferTo(to.getOutputStream());
			to.shutdownOutput();
		} catch (IOException e) {
			// either side closed
		}
	}

	/** One request and its reply on a connection (its input already opened, or null). */
	private void exchange(Socket io, InputStream opened) {
		try (Socket c = io) {
			InputStream in = opened != null ? opened : new BufferedInputStream(c.getInputStream());
			String[] line = readLine(in).split(" ");
			Map<String, String> headers = new HashMap<>();
			for (String h; !(h = readLine(in)).isEmpty();) {
				int i = h.indexOf(':');
				if (i > 0)
					headers.put(h.substring(0, i).trim().toLowerCase(Locale.ROOT), h.substring(i + 1).trim());
			}
			int length = Integer.parseInt(headers.getOrDefault("content-length", "0"));
			byte[] body = in.readNBytes(length);
			Reply r = handle(line[0], line[1], headers.get("authorization"), new String(body, StandardCharsets.UTF_8));
			byte[] out = r.body.getBytes(StandardCharsets.UTF_8);
			OutputStream os = io.getOutputStream();
			os.write(("HTTP/1.1 " + r.status + "\r\nContent-Type: " + r.type + "; charset=utf-8\r\nContent-Length: " + out.length
					+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			os.write(out);
			os.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static String readLine(InputStream in) throws IOException {
		StringBuilder b = new StringBuilder();
		for (int ch; (ch = in.read()) >= 0 && ch != '\n';)
			if (ch != '\r')
				b.append((char) ch);
		return b.toString();
	}

	/** The TLS listener (self-signed key for 127.0.0.1, made with the JDK's keytool), started at the first TLS connection. */
	private synchronized ServerSocket tls() throws Exception {
		if (tls == null) {
			Path dir = Files.createTempDirectory("attendance-server");
			File ks = dir.resolve("server.p12").toFile();
			String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
			new ProcessBuilder(keytool, "-genkeypair", "-keyalg", "RSA", "-alias", "server", "-dname", "CN=127.0.0.1",
					"-ext", "SAN=ip:127.0.0.1", "-validity", "3650", "-storetype", "PKCS12", "-keystore", ks.getPath(),
					"-storepass", "changeit", "-keypass", "changeit").inheritIO().start().waitFor();
			KeyStore store = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(ks)) {
				store.load(in, "changeit".toCharArray());
			}
			Files.delete(ks.toPath());
			Files.delete(dir);
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(store, "changeit".toCharArray());
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(kmf.getKeyManagers(), null, null);
			ServerSocket listener = context.getServerSocketFactory().createServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
			thread(() -> {
				while (!listener.isClosed()) {
					try {
						Socket c = listener.accept();
						thread(() -> exchange(c, null));
					} catch (IOException e) {
						// closed
					}
				}
			});
			tls = listener;
		}
		return tls;
	}

	static class Reply {
		final int status;
		final String type, body;

		Reply(int status, String type, String body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}
	}

	/** One request: target as sent (a leading "//" is accepted), Basic credentials, body text. */
	synchronized Reply handle(String method, String target, String authorization, String body) throws Exception {
		String path = target.replaceFirst("^/+", "/");
		Map<String, String> q = new HashMap<>();
		int qi = path.indexOf('?');
		if (qi >= 0) {
			for (String kv : path.substring(qi + 1).split("&")) {
				int e = kv.indexOf('=');
				if (e > 0)
					q.put(kv.substring(0, e), URLDecoder.decode(kv.substring(e + 1), "UTF-8"));
			}
			path = path.substring(0, qi);
		}
		if (path.equals("/version.php"))
			return new Reply(200, "text/plain", "NCheck versions. Android:" + VERSION);
		if (path.equals("/customers.php"))
			return new Reply(200, "text/plain", "customer " + q.get("customer_id") + " recorded");
		if (!path.startsWith(PREFIX))
			return new Reply(404, "text/plain", "not found");
		if (!authorized(authorization))
			return new Reply(401, "text/plain", "unauthorized");
		String op = method + " " + path.substring(PREFIX.length()).replaceAll("/$", "");
		return new Reply(200, "application/xml", operation(op, op.split("[ /]"), q, body));
	}

	/**
	 * Device sessions log in as user/ncheckclient with their device code (or the client's placeholder, or no key
	 * before the device is registered); the control panel as admin/clientadmin with the login name of an admin-group
	 * user; or any user's login name (the connection settings send name and password; the login call checks it).
	 */
	boolean authorized(String authorization) {
		if (authorization == null || !authorization.startsWith("Basic "))
			return false;
		String pair = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
		int i = pair.indexOf(':');
		String login = pair.substring(0, i), password = pair.substring(i + 1);
		if (login.equals("user") || login.equals("ncheckclient"))
			return password.equals("YOUR_PASSWORD") || password.equals("null") || password.isEmpty()
					|| devices.values().stream().anyMatch(d -> password.equals(d.getDeviceCode()) && d.getStatus() != DeviceStatus.Blocked);
		// the connection settings log in by name and password; a wrong password is left to the login call to refuse
		if (users.values().stream().anyMatch(u -> login.equalsIgnoreCase(u.getLoginName())))
			return true;
		List<User> admins = usersOfGroups(groupIds(UserGroupRole.ClientAdmin, UserGroupRole.CustomerAdmin));
		return (login.equals("admin") || login.equals("clientadmin"))
				&& admins.stream().anyMatch(u -> password.equalsIgnoreCase(u.getLoginName()) || hasPassword(u, md5(password)));
	}

	// ---------------------------------------------------------------- operations

	private String operation(String op, String[] p, Map<String, String> q, String body) throws Exception {
		Date now = new Date();
		// 1
		if (op.equals("GET version/isVersionSupported"))
			return ok(Integer.parseInt(q.get("version").split("\\.")[0]) >= 4);
		// 2..8 devices and peripherals
		if (op.matches("PUT devices/-?\\d+")) {
			Device d = read(Device.class, body);
			Device stored = id(p[2]) >= 0 ? devices.get(id(p[2]))
					: devices.values().stream().filter(x -> x.getCustomerId() == d.getCustomerId() && Objects.equals(x.getDeviceCode(), d.getDeviceCode())).findFirst().orElse(null);
			if (stored == null) {
				d.setDeviceId(nextId++);
				d.setStatus(DeviceStatus.Active);
				if (d.getDeviceType() == null)
					d.setDeviceType(DeviceType.Client);
				d.setCreatedDate(now);
			} else if (id(p[2]) >= 0) {
				d.setDeviceId(stored.getDeviceId());
			} else {
				return ok(stored);
			}
			d.setModifiedDate(now);
			devices.put(d.getDeviceId(), d);
			touch(EntityEnum.Device);
			return ok(d);
		}
		if (op.equals("PUT devices/setdeviceconnected")) {
			Device d = devices.get(id(q.get("deviceId")));
			if (d != null)
				d.setIsConnected(Boolean.parseBoolean(q.get("isConnected")));
			return ok(d != null);
		}
		if (op.matches("GET devices/\\d+/peripherals"))
			return ok(list(PeripheralList.class, devicePeripherals.getOrDefault(id(p[2]), Set.of()).stream().map(peripherals::get).collect(Collectors.toList())));
		if (op.matches("PUT devices/\\d+/peripherals")) {
			long pid = id(text(body));
			if (!peripherals.containsKey(pid))
				return fail("OperationFailed");
			devicePeripherals.computeIfAbsent(id(p[2]), k -> new TreeSet<>()).add(pid);
			peripherals.get(pid).setDisabled(false);
			touch(EntityEnum.Peripheral);
			return ok(null);
		}
		if (op.equals("GET peripheral"))
			return ok(peripherals.values().stream().filter(x -> Objects.equals(x.getHardwareId(), q.get("hardwareId"))).findFirst().orElse(null));
		if (op.equals("PUT peripherals/peripheral")) {
			Peripheral x = read(Peripheral.class, body);
			if (id(q.get("peripheralId")) < 0 || !peripherals.containsKey(id(q.get("peripheralId"))))
				x.setPeripheralId(nextId++);
			x.setModifiedDate(now);
			peripherals.put(x.getPeripheralId(), x);
			touch(EntityEnum.Peripheral);
			return ok(x.getPeripheralId());
		}
		if (op.matches("GET pairedperipherals/-?\\d+"))
			return ok(list(PeripheralPairList.class, pairs.stream().filter(x -> x.getDeviceId() == id(p[2])).collect(Collectors.toList())));
		// 9, 10 session and heartbeat
		if (op.equals("PUT application/init")) {
			InitRequest r = read(InitRequest.class, body);
			InitReply reply = new InitReply();
			Device d = devices.get(id(r.getDeviceId()));
			reply.setStatus(id(r.getCustomerId()) != 1 ? InitReplyStatus.Error
					: d == null || d.getStatus() != DeviceStatus.Active ? InitReplyStatus.DeviceNotIdentified : InitReplyStatus.Accepted);
			if (reply.getStatus() == InitReplyStatus.Accepted) {
				long sid = sessions.entrySet().stream().filter(e -> e.getValue() == d.getDeviceId()).map(Map.Entry::getKey).findFirst().orElseGet(() -> nextId++);
				sessions.put(sid, d.getDeviceId());
				reply.setSessionId(String.valueOf(sid));
				reply.setHeartBeatInterval(DateUtils.toIsoDuration(5000));
			}
			return ok(reply);
		}
		if (op.equals("PUT application/statusupdate")) {
			StatusRequest r = read(StatusRequest.class, body);
			StatusReply reply = new StatusReply();
			List<UpdatedEntityData> data = new ArrayList<>();
			for (Map.Entry<EntityEnum, Date> e : changed.entrySet())
				data.add(updated(e.getKey(), e.getValue(), null));
			data.add(updated(EntityEnum.DbGuid, now, settings.get("GUID").getSettingsValue()));
			reply.setUpdatedData(data);
			List<User> enabled = users.values().stream().filter(u -> u.getStatus() == UserStatus.Active).collect(Collectors.toList());
			long in = enabled.stream().filter(u -> lastLog(u.getUserId()) != null && lastLog(u.getUserId()).getEventId() == 1).count();
			reply.setUserStats(Arrays.asList(count(UserStatusFlag.Enabled, enabled.size()), count(UserStatusFlag.EnabledAndCheckedIn, (int) in)));
			if (r.getSessionId() != null && !sessions.containsKey(id(r.getSessionId())))
				return fail("InvalidSession");
			return ok(reply);
		}
		// 11..18 groups and members
		if (op.equals("GET usergroups/rangebycustomer"))
			return ok(list(UserGroupWithTaskList.class, page(groups.values().stream().map(g -> {
				UserGroupWithTasks x = new UserGroupWithTasks(g);
				x.setTaskIds(taskGroups.values().stream().filter(l -> l.getUserGroup().getUserGroupId() == g.getUserGroupId())
						.map(l -> l.getTask().getTaskId()).collect(Collectors.toList()));
				return x;
			}).collect(Collectors.toList()), q)));
		if (op.matches("PUT usergroups/-?\\d+")) {
			UserGroup g = read(UserGroup.class, body);
			if (id(p[2]) < 0 || !groups.containsKey(id(p[2]))) {
				g.setUserGroupId(nextId++);
				g.setCreatedDate(now);
				members.put(g.getUserGroupId(), new TreeSet<>());
			}
			g.setModifiedDate(now);
			groups.put(g.getUserGroupId(), g);
			return ok(g.getUserGroupId());
		}
		if (op.matches("DELETE usergroups/\\d+")) {
			long gid = id(p[2]);
			if (groups.remove(gid) == null)
				return fail("InvalidGroup");
			members.remove(gid);
			taskGroups.values().removeIf(l -> l.getUserGroup().getUserGroupId() == gid);
			deleted(EntityTypeEnum.UserGroup, gid, null);
			return ok(null);
		}
		if (op.matches("PUT usergroups/\\d+/users")) {
			Set<Long> m = members.get(id(p[2]));
			if (m == null)
				return fail("InvalidGroup");
			for (Element e : children(parse(body).getDocumentElement()))
				m.add(id(e.getTextContent()));
			touchUsers(m);
			return ok(null);
		}
		if (op.matches("PUT usergroups/\\d+/users/delete")) {
			Set<Long> m = members.get(id(p[2]));
			if (m == null)
				return wrapped("DetachUsersFromUserGroup", "InvalidGroup", null);
			for (Long uid : longs(args(body).get("userIds"))) {
				m.remove(uid);
				deleted(EntityTypeEnum.UserGroupUser, uid, p[2]);
			}
			return wrapped("DetachUsersFromUserGroup", "Ok", null);
		}
		if (op.equals("GET usergroups/users/loginname"))
			return ok(users.values().stream().anyMatch(u -> q.get("userName").equalsIgnoreCase(u.getLoginName())));
		if (op.equals("GET usergroups/allusers") || op.equals("GET eventLogviews/onlinestatus")) {
			boolean status = op.startsWith("GET eventLog");
			Date after = DateUtils.parseIsoDateTime(q.get("updatedAfter"));
			List<ActiveUserView> out = new ArrayList<>();
			for (User u : usersOfGroups(ids(q.get("userGroupIds")))) {
				EventLog last = lastLog(u.getUserId());
				Date t = status ? (last == null ? null : last.getModifiedDate()) : u.getModifiedDate();
				if (t == null || (after != null && !t.after(after)))
					continue;
				ActiveUserView v = copy(u, new ActiveUserView(), User.class);
				if (!Boolean.parseBoolean(q.get("loadImage")))
					v.setPhoto((byte[]) null);
				v.setLastEventId(last == null ? -1 : last.getEventId());
				v.setLastLogTime(last == null ? DateUtils.EPOCH : last.getTimeStamp());
				v.setTaskId(last == null ? -1 : last.getTaskId());
				v.setIsOnline(last != null && last.getEventId() == 1);
				out.add(v);
			}
			out.sort(status ? Comparator.comparing(ActiveUserView::getLastLogTime)
					: Comparator.comparing(v -> v.getLoginName() == null ? "" : v.getLoginName()));
			if (Boolean.parseBoolean(q.get("isDescending")))
				Collections.reverse(out);
			return ok(list(ActiveUserViewList.class, page(out, q)));
		}
		// 19..27 users and identification records
		if (op.matches("GET users/\\d+"))
			return users.containsKey(id(p[2])) ? ok(users.get(id(p[2]))) : fail("OperationFailed");
		if (op.matches("PUT users/-?\\d+")) {
			User u = read(User.class, body);
			boolean add = id(p[2]) < 0 || !users.containsKey(id(p[2]));
			if (users.values().stream().anyMatch(x -> x.getLoginName() != null && x.getLoginName().equalsIgnoreCase(u.getLoginName())
					&& (add || x.getUserId() != id(p[2]))))
				return fail("DuplicateLoginName");
			u.setUserId(add ? nextId++ : id(p[2]));
			if (add) {
				u.setCreatedDate(now);
				u.setCustomerId(1);
				if (u.getStatus() == null)
					u.setStatus(UserStatus.Active);
				members.get(tasks.get(1L).getDefaultUserGroupId()).add(u.getUserId());
				members.get(4L).add(u.getUserId());
			}
			u.setModifiedDate(now);
			users.put(u.getUserId(), u);
			touch(EntityEnum.User);
			return ok(u.getUserId());
		}
		if (op.equals("DELETE users/customdelete")) {
			User u = users.get(id(q.get("userId")));
			if (u == null || u.getUserId() == 1)
				return ok(-1);
			u.setStatus(UserStatus.Deleted);
			u.setLoginName("_DELETED_" + u.getLoginName());
			u.setModifiedDate(now);
			members.values().forEach(m -> m.remove(u.getUserId()));
			records.values().removeIf(r -> r.getUserId() == u.getUserId());
			logs.values().stream().filter(l -> l.getUserId() == u.getUserId()).forEach(l -> l.setIsDeleted(true));
			deleted(EntityTypeEnum.User, u.getUserId(), null);
			touch(EntityEnum.User);
			return ok(0);
		}
		if (op.matches("GET users/\\d+/idrecords"))
			return ok(list(IdentificationRecordList.class, records.values().stream().filter(r -> r.getUserId() == id(p[2])).map(r -> {
				IdentificationRecord c = copy(r, new IdentificationRecord(), IdentificationRecord.class);
				if (!Boolean.parseBoolean(q.get("loadImages")))
					c.setImage(null);
				return c;
			}).collect(Collectors.toList())));
		if (op.matches("PUT users/\\d+/idrecords")) {
			long uid = id(p[2]);
			if (!users.containsKey(uid))
				return wrapped("AttachIdentificationRecordsToUser", "OperationFailed", null);
			IdentificationRecordList in = (IdentificationRecordList) args(body).get("records");
			for (IdentificationRecord r : in.getList() == null ? List.<IdentificationRecord>of() : in.getList()) {
				IdentificationType t = r.getIdType();
				if (t == IdentificationType.Password || t == IdentificationType.WebUiAdminPassword || t == IdentificationType.Barcode
						|| t == IdentificationType.RfidTag)
					records.values().removeIf(x -> x.getUserId() == uid && x.getIdType() == t);
				if (r.getUnidentifiedId() >= 0)
					errorModalities.remove(r.getUnidentifiedId());
				record(uid, t, r.getIdentificationValue()).setImage(r.getImage());
			}
			users.get(uid).setModifiedDate(now);
			touch(EntityEnum.User);
			return wrapped("AttachIdentificationRecordsToUser", "Ok", null);
		}
		if (op.matches("PUT users/\\d+/idrecords/delete")) {
			for (Long rid : longs(args(body).get("identificationRecordIds")))
				records.remove(rid);
			if (users.containsKey(id(p[2])))
				users.get(id(p[2])).setModifiedDate(now);
			touch(EntityEnum.User);
			return wrapped("DetachIdentificationRecordsFromUser", "Ok", null);
		}
		if (op.equals("PUT users/uniquebarcode") || op.equals("PUT users/uniquerfid")) {
			IdentificationType t = op.endsWith("barcode") ? IdentificationType.Barcode : IdentificationType.RfidTag;
			byte[] value = Base64.getMimeDecoder().decode(text(body));
			return ok(records.values().stream().noneMatch(r -> r.getIdType() == t && r.getUserId() != id(q.get("userId"))
					&& Arrays.equals(r.getIdentificationValue(), value)));
		}
		if (op.equals("PUT isduplicatemodality")) {
			Map<String, Object> a = args(body);
			long uid = id((String) a.get("userId"));
			boolean duplicate = false;
			for (IdentificationTypeValuePair pair : pairs(a.get("idData")))
				duplicate |= matching(pair, users.keySet()).stream().anyMatch(x -> x != uid);
			return wrapped("IsDuplicateModality", "Ok", duplicate);
		}
		// 28, 29 login and check-in/out
		if (op.equals("PUT UserGroupRoleBasedLogin")) {
			Map<String, Object> a = args(body);
			User known = (User) a.get("knownUserData");
			UserGroupRoleBasedLoginEventData r = new UserGroupRoleBasedLoginEventData();
			r.setRole((UserGroupRole) a.get("role"));
			r.setStatus(UserGroupRoleBasedLoginStatusCode.UserNotFound);
			r.setUserData(new User());
			r.getUserData().setUserId(-1);
			for (IdentificationTypeValuePair pair : pairs(a.get("idData"))) {
				boolean web = pair.getIdType() == IdentificationType.WebUiAdminPassword;
				Set<Long> admins = new HashSet<>(groupIds(web ? UserGroupRole.ClientAdmin : UserGroupRole.CustomerAdmin));
				List<User> found = usersOfGroups(admins).stream().filter(u -> known == null || known.getLoginName() == null
						|| known.getLoginName().equalsIgnoreCase(u.getLoginName())).filter(u -> matching(pair, Set.of(u.getUserId())).size() == 1)
						.collect(Collectors.toList());
				if (found.size() == 1) {
					r.setStatus(UserGroupRoleBasedLoginStatusCode.AuthenticationSuccess);
					r.setUserData(found.get(0));
					r.setRole(web ? UserGroupRole.ClientAdmin : UserGroupRole.CustomerAdmin);
				} else if (found.size() > 1) {
					r.setStatus(UserGroupRoleBasedLoginStatusCode.MultipleUsersFound);
				}
			}
			return wrapped("UserGroupRoleBasedLogin", r.getStatus() == UserGroupRoleBasedLoginStatusCode.AuthenticationSuccess ? "Ok" : "OperationFailed", r);
		}
		if (op.equals("PUT SelfEnrollWithIdType")) {
			Map<String, Object> a = args(body);
			long deviceId = id((String) a.get("deviceId"));
			Device d = devices.get(deviceId);
			TaskEnrollEventData r;
			if (deviceId >= 0 && (d == null || !Objects.equals(d.getDeviceCode(), a.get("deviceCode"))))
				r = status(TaskEnrollmentStatusCode.DeviceNotFound);
			else if (d != null && d.getStatus() == DeviceStatus.Blocked)
				r = status(TaskEnrollmentStatusCode.DeviceNotActivated);
			else
				r = enroll(deviceId, DateUtils.parseIsoDateTime((String) a.get("timeStamp")), (User) a.get("knownUserData"),
						(IdentificationType) a.get("idType"), pairs(a.get("idData")), (String) a.get("locLat"), (String) a.get("locLon"),
						(String) a.get("address"), (String) a.get("locAlt"));
			return wrapped("SelfEnrollWithIdType", "Ok", r);
		}
		// 30..35 event logs
		if (op.equals("PUT eventLogs/update")) {
			EventLog l = (EventLog) args(body).get("log");
			if (!users.containsKey(l.getUserId()))
				return wrapped("UpdateEventLog", "OperationFailed", status(TaskEnrollmentStatusCode.UserNotFound));
			if (l.getEventLogId() <= 0 || !logs.containsKey(l.getEventLogId()))
				l.setEventLogId(nextId++);
			l.setLogType(EventLogType.Admin);
			l.setModifiedDate(now);
			logs.put(l.getEventLogId(), l);
			relink(l.getUserId());
			TaskEnrollEventData r = status(TaskEnrollmentStatusCode.EnrolledForEvent);
			r.setInsertedId(l.getEventLogId());
			return wrapped("UpdateEventLog", "Ok", r);
		}
		if (op.matches("PUT eventLogs/\\d+")) {
			EventLog l = logs.get(id(p[2]));
			if (l == null)
				return fail("OperationFailed");
			l.setIsDeleted(true);
			l.setModifiedDate(now);
			relink(l.getUserId());
			return ok(null);
		}
		if (op.matches("GET eventLogData/\\d+"))
			return ok(list(EventLogDataModelList.class, logImages.values().stream().filter(x -> x.getEventLogId() == id(p[2])).collect(Collectors.toList())));
		if (op.equals("GET raweventLogviews/rangefortask")) {
			Date from = DateUtils.parseIsoDateTime(q.get("from")), to = DateUtils.parseIsoDateTime(q.get("to"));
			List<EventLogView> out = new ArrayList<>();
			for (EventLog l : filteredLogs(q, from, to)) {
				if (l.isDeleted() && !Boolean.parseBoolean(q.get("showDeleted")))
					continue;
				EventLogView v = copy(l, new EventLogView(), EventLog.class);
				User u = users.get(l.getUserId());
				v.setUserName(u == null ? "" : name(u));
				v.setTaskInstanceStatus(l.isDeleted() ? TaskInstanceStatus.Deleted : TaskInstanceStatus.Valid);
				out.add(v);
			}
			return ok(list(EventLogViewList.class, page(out, q)));
		}
		if (op.equals("GET taskinstanceViews/rangeofall")) {
			List<TaskInstanceCalenderDayView> out = new ArrayList<>();
			Date end = DateUtils.parseIsoDateTime(q.get("end"));
			for (Date day = DateUtils.startOfDay(DateUtils.parseIsoDateTime(q.get("start"))); !day.after(end); day = DateUtils.addDays(day, 1)) {
				List<EventLog> dayLogs = filteredLogs(q, day, DateUtils.addDays(day, 1));
				dayLogs.removeIf(EventLog::isDeleted);
				if (dayLogs.isEmpty())
					continue;
				TaskInstanceCalenderDayView v = new TaskInstanceCalenderDayView();
				v.setDayBegin(day);
				v.setTaskId(id(q.get("taskId")));
				v.setTotalTaskOccurences(dayLogs.size());
				v.setStatusList(dayLogs.stream().map(l -> l.getEventId() == 1 ? TaskInstanceStatus.CheckedIn : TaskInstanceStatus.Valid).collect(Collectors.toList()));
				out.add(v);
			}
			return ok(list(TaskInstanceViewRangeForPeriodList.class, out));
		}
		if (op.equals("PUT tasks/reevaluateday")) {
			Date day = DateUtils.startOfDay(DateUtils.parseIsoDateTime(q.get("day")));
			logs.values().stream().filter(l -> DateUtils.isSameDay(l.getTimeStamp(), day)).map(EventLog::getUserId).distinct()
					.collect(Collectors.toList()).forEach(this::relink);
			return ok(true);
		}
		// 36..43 shifts
		if (op.matches("GET customers/\\d+/tasks"))
			return ok(list(TaskWithGroupsList.class, tasks.values().stream().map(t -> {
				TaskWithGroups x = new TaskWithGroups(t);
				x.setUserGroups(groupsOfTask(t.getTaskId()));
				return x;
			}).collect(Collectors.toList())));
		if (op.matches("PUT tasks/-?\\d+")) {
			Task t = (Task) args(body).get("entity");
			if (id(p[2]) < 0 || !tasks.containsKey(id(p[2]))) {
				t.setTaskId(nextId++);
				t.setCreatedDate(now);
				if (t.getOccurrence() == null)
					t.setOccurrence(OccurrenceType.Daily);
			} else {
				t.setTaskId(id(p[2]));
			}
			t.setModifiedDate(now);
			tasks.put(t.getTaskId(), t);
			return wrapped("PutTask", "Ok", t.getTaskId());
		}
		if (op.equals("DELETE tasks/delete")) {
			long tid = id(q.get("taskId"));
			if (tasks.remove(tid) == null)
				return fail("OperationFailed");
			taskGroups.values().removeIf(l -> l.getTask().getTaskId() == tid);
			deleted(EntityTypeEnum.Task, tid, null);
			return ok(null);
		}
		if (op.matches("PUT tasks/\\d+/usergroups")) {
			if (!tasks.containsKey(id(p[2])))
				return fail("OperationFailed");
			for (Element e : children(parse(body).getDocumentElement()))
				if (groups.containsKey(id(e.getTextContent())))
					link(id(p[2]), id(e.getTextContent()));
			return ok(null);
		}
		if (op.matches("PUT tasks/\\d+/usergroups/delete")) {
			for (Long gid : longs(args(body).get("userGroupIds")))
				taskGroups.remove(p[2] + ":" + gid);
			return wrapped("DetachUserGroupsFromTask", "Ok", null);
		}
		if (op.equals("GET usergroups/shedule"))
			return ok(list(TaskToUserGroupSheduleList.class, taskGroups.values().stream()
					.filter(l -> l.getTask().getTaskId() == id(q.get("taskId"))).map(this::fresh).collect(Collectors.toList())));
		if (op.equals("PUT usergroups/shedule")) {
			TaskToUserGroupSheduleList in = (TaskToUserGroupSheduleList) args(body).get("shedule");
			for (TaskToUserGroupShedule s : in.getList() == null ? List.<TaskToUserGroupShedule>of() : in.getList())
				taskGroups.computeIfPresent(s.getTask().getTaskId() + ":" + s.getUserGroup().getUserGroupId(), (k, v) -> s);
			return wrapped("SetUserGroupToTaskShedule", "Ok", null);
		}
		if (op.equals("PUT tasks/rearrangestarttime")) {
			Task t = tasks.get(id(q.get("taskId")));
			if (t == null)
				return ok(false);
			t.setStartTimeSeconds(Long.parseLong(q.get("taskStartSeconds")));
			t.setModifiedDate(now);
			Date from = DateUtils.parseIsoDateTime(q.get("startTime"));
			logs.values().stream().filter(l -> l.getTaskId() == t.getTaskId() && !l.getTimeStamp().before(from)).map(EventLog::getUserId)
					.distinct().collect(Collectors.toList()).forEach(this::relink);
			return ok(true);
		}
		// 44..52 settings
		if (op.equals("GET settings/key"))
			return ok(list(DbSettingList.class, settings.containsKey(q.get("keyValue")) ? List.of(settings.get(q.get("keyValue"))) : List.of()));
		if (op.equals("GET settings/all")) {
			Date since = DateUtils.parseIsoDateTime(q.get("lastupdatedTime"));
			return ok(list(DbSettingList.class, settings.values().stream().filter(s -> since == null || s.getLastUpdatedDate().after(since)).collect(Collectors.toList())));
		}
		if (op.equals("PUT settings/all")) {
			DbSettingList in = (DbSettingList) args(body).get("settings");
			for (DbSetting s : in.getList() == null ? List.<DbSetting>of() : in.getList())
				setting(s.getSettingsKey(), s.getSettingsValue());
			return wrapped("SetSettings", "Ok", null);
		}
		if (op.equals("GET settings/errormodaltiydetails"))
			return ok(errorDetails);
		if (op.equals("PUT settings/errormodaltiydetails")) {
			ErrorModalitiesDetails d = read(ErrorModalitiesDetails.class, body);
			errorDetails.setMaxCount(d.getMaxCount());
			errorDetails.setExpireTimeInDays(d.getExpireTimeInDays());
			errorDetails.setSaveErrorModalities(d.isSaveErrorModalities());
			return ok(null);
		}
		if (op.equals("GET settings/UseEmptyAdminPassword"))
			return ok(emptyAdminPassword);
		if (op.equals("PUT settings/UseEmptyAdminPassword")) {
			Map<String, Object> a = args(body);
			emptyAdminPassword = (Boolean) a.get("useEmptyPassword");
			IdentificationRecord r = (IdentificationRecord) a.get("newPassword");
			records.values().removeIf(x -> x.getUserId() == 1 && x.getIdType() == IdentificationType.Password);
			record(1, IdentificationType.Password, emptyAdminPassword || r == null ? md5("") : r.getIdentificationValue());
			return wrapped("SetUseEmptyAdminPassword", "Ok", null);
		}
		if (op.matches("GET customers/\\d+/useseperatepasswdforweb"))
			return ok(separateWebPassword);
		if (op.equals("PUT customers/useseperatepasswdforweb")) {
			separateWebPassword = Boolean.parseBoolean(q.get("value"));
			return ok(null);
		}
		// 53, 54 unrecognised samples
		if (op.matches("PUT errormodalities/-?\\d+")) {
			ErrorModality m = read(ErrorModality.class, body);
			if (id(p[2]) < 0 || !errorModalities.containsKey(id(p[2]))) {
				m.setErrorModalityId(nextId++);
				while (errorModalities.size() >= errorDetails.getMaxCount())
					errorModalities.remove(errorModalities.keySet().iterator().next());
			} else {
				m.setErrorModalityId(id(p[2]));
			}
			errorModalities.put(m.getErrorModalityId(), m);
			return ok(m.getErrorModalityId());
		}
		if (op.equals("PUT getsimillarerrormodalities")) {
			Map<String, Object> a = args(body);
			long uid = id((String) a.get("userId"));
			IdentificationType type = (IdentificationType) a.get("idType");
			List<ErrorModality> out = errorModalities.values().stream().filter(m -> type == null || m.getType() == type).collect(Collectors.toList());
			Collections.reverse(out);
			if (uid >= 0)
				out.sort(Comparator.comparingInt(m -> -records.values().stream().filter(r -> r.getUserId() == uid)
						.mapToInt(r -> score(r.getIdentificationValue(), m.getData())).max().orElse(0)));
			Map<String, String> range = Map.of("startIndex", String.valueOf(a.get("startIndex")), "count", String.valueOf(a.get("count")));
			return wrapped("GetSimillarToUserErrorModalityRangeByCustomerId", "Ok", list(ErrorModalityList.class, page(out, range)));
		}
		// 55, 56
		if (op.equals("GET deletelog/range")) {
			Date since = DateUtils.parseIsoDateTime(q.get("lastupdatedTime"));
			return ok(list(DeleteLogList.class, page(deleteLogs.stream().filter(d -> since == null || d.getDeletedTime().after(since)).collect(Collectors.toList()), q)));
		}
		if (op.equals("GET externalexecutables/range"))
			return ok(list(ExternalExecutableList.class, page(executables.stream()
					.filter(x -> x.getClientCode().equals(q.get("clientCode"))).collect(Collectors.toList()), q)));
		// 57 offline check-ins
		if (op.matches("PUT eventlogs/\\d+/offlinelogs")) {
			Map<String, Object> a = args(body);
			OfflineEventLogDataList in = (OfflineEventLogDataList) a.get("records");
			List<SyncEventData> out = new ArrayList<>();
			for (OfflineEventLogData r : in.getList() == null ? List.<OfflineEventLogData>of() : in.getList()) {
				User known = null;
				if (r.getUserId() >= 0) {
					known = new User();
					known.setUserId(r.getUserId());
				}
				TaskEnrollEventData e = enroll(id((String) a.get("deviceId")), r.getTimeStamp(), known,
						known != null ? IdentificationType.ClientSide : null, r.getIdData() == null ? List.of() : r.getIdData(), r.getLat(), r.getLon(), null, r.getAlt());
				SyncEventData s = new SyncEventData();
				s.setOfflineId(r.getOfflineId());
				s.setStatus(e.getStatus());
				out.add(s);
			}
			return wrapped("SyncOfflineEventLogs", "Ok", list(SyncEventlogList.class, out));
		}
		// 58..60 reports
		if (op.matches("GET reports/(daily|weekly|monthly)attendantreportall")) {
			Date start = DateUtils.parseIsoDateTime(q.get("start")), end = DateUtils.parseIsoDateTime(q.get("end"));
			long gid = id(q.get("userGroupId"));
			List<UserWorkingDetailsView> out = new ArrayList<>();
			for (Date from = DateUtils.startOfDay(start); from.before(end);) {
				Date to = p[1].startsWith("daily") ? DateUtils.addDays(from, 1) : p[1].startsWith("weekly") ? DateUtils.addDays(from, 7) : DateUtils.addMonths(from, 1);
				for (User u : gid >= 0 ? usersOfGroups(Set.of(gid)) : new ArrayList<>(users.values())) {
					UserWorkingDetailsView v = copy(u, new UserWorkingDetailsView(), User.class);
					v.setName(name(u));
					v.setStartDate(from);
					v.setEndDate(to);
					long worked = worked(u.getUserId(), from, to);
					Task t = tasks.get(id(q.get("taskId")));
					long normal = t == null || t.getWorkTmeInSeconds() <= 0 ? Long.MAX_VALUE : t.getWorkTmeInSeconds() * 1000 * Math.max(1, (to.getTime() - from.getTime()) / 86400000);
					v.setWorkingHoursDecimal(Math.min(worked, normal) / 3600000.0);
					v.setWorkingHoursOverTimeDecimal(Math.max(0, worked - normal) / 3600000.0);
					out.add(v);
				}
				from = to;
			}
			return ok(list(UserWorkingDetailsViewList.class, page(out, q)));
		}
		return "<Reply><Code>EndpointNotFound</Code></Reply>";
	}

	// ---------------------------------------------------------------- check-in/out

	/**
	 * Identifies the user (known user id for ClientSide, else every submitted pair must match, restricted to the login
	 * name when one is given), takes the next event of the user's first shift (1 after none or a check-out, else 2)
	 * and records it.
	 */
	TaskEnrollEventData enroll(long deviceId, Date time, User known, IdentificationType idType, List<IdentificationTypeValuePair> idData,
			String lat, String lon, String address, String alt) {
		Set<Long> candidates = new TreeSet<>(users.keySet());
		candidates.removeIf(id -> users.get(id).getStatus() == UserStatus.Deleted);
		if (idType == IdentificationType.ClientSide)
			candidates.retainAll(Set.of(known.getUserId()));
		else if (known != null && known.getLoginName() != null && !known.getLoginName().isEmpty())
			candidates.removeIf(id -> !known.getLoginName().equalsIgnoreCase(users.get(id).getLoginName()));
		if (idType != IdentificationType.ClientSide) {
			if (idData.isEmpty())
				candidates.clear();
			for (IdentificationTypeValuePair pair : idData)
				candidates.retainAll(matching(pair, candidates));
		}
		if (candidates.size() != 1)
			return status(candidates.isEmpty() ? TaskEnrollmentStatusCode.UserNotFound : TaskEnrollmentStatusCode.MultipleUsersFound);
		User u = users.get(candidates.iterator().next());
		if (u.getStatus() == UserStatus.Blocked)
			return status(TaskEnrollmentStatusCode.UserBlocked);
		List<Long> userGroups = members.entrySet().stream().filter(e -> e.getValue().contains(u.getUserId())).map(Map.Entry::getKey).collect(Collectors.toList());
		Task task = taskGroups.values().stream().filter(l -> userGroups.contains(l.getUserGroup().getUserGroupId())).map(l -> tasks.get(l.getTask().getTaskId()))
				.filter(Objects::nonNull).findFirst().orElse(null);
		if (task == null)
			return status(TaskEnrollmentStatusCode.TasksNotFound);
		Date ts = time == null ? new Date() : time;
		EventLog last = lastLogBefore(u.getUserId(), ts);
		long eventId = last == null || last.getEventId() == 2 ? 1 : 2;
		long sec = DateUtils.secondsSinceMidnight(ts);
		if (eventId == 1 ? task.isRestrictedIn() && (sec < task.getRestrictedInStartInSeconds() || sec > task.getRestrictedInEndInSeconds())
				: task.isRestrictedOut() && (sec < task.getRestrictedOutStartInSeconds() || sec > task.getRestrictedOutEndInSeconds()))
			return status(TaskEnrollmentStatusCode.TasksNotFound);
		EventLog l = new EventLog();
		l.setEventLogId(nextId++);
		l.setUserId(u.getUserId());
		l.setEventId(eventId);
		l.setDeviceId(deviceId);
		l.setCustomerId(1);
		l.setTaskId(task.getTaskId());
		l.setTimeStamp(ts);
		l.setCreatedDate(new Date());
		l.setModifiedDate(new Date());
		l.setLogType(EventLogType.Self);
		l.setLat(lat);
		l.setLon(lon);
		l.setAlt(alt);
		l.setAddress(address);
		l.setDescription(events.get(eventId).getDescription());
		logs.put(l.getEventLogId(), l);
		relink(u.getUserId());
		for (IdentificationTypeValuePair pair : idData)
			if (pair.getImageData() != null) {
				EventLogDataModel m = new EventLogDataModel();
				m.setEventLogDataId(nextId++);
				m.setEventLogId(l.getEventLogId());
				m.setImage(pair.getImageData());
				logImages.put(m.getEventLogDataId(), m);
			}
		TaskEnrollEventData r = status(TaskEnrollmentStatusCode.EnrolledForEvent);
		r.setUserId(u.getUserId());
		r.setUserName(name(u));
		r.setLoginName(u.getLoginName());
		r.setInsertedId(l.getEventLogId());
		r.setTimeStamp(ts);
		r.setAddress(address);
		r.setEvents(new ArrayList<>(List.of(events.get(eventId))));
		r.setTasks(new ArrayList<>(List.of(task)));
		Date day = DateUtils.startOfDay(ts);
		Calendar c = Calendar.getInstance();
		c.setTime(day);
		c.set(Calendar.DAY_OF_WEEK, c.getFirstDayOfWeek());
		r.setDailyWork(DateUtils.toIsoDuration(worked(u.getUserId(), day, DateUtils.addDays(day, 1))));
		r.setWeeklyWork(DateUtils.toIsoDuration(worked(u.getUserId(), c.getTime(), DateUtils.addDays(c.getTime(), 7))));
		r.setMonthlyWork(DateUtils.toIsoDuration(worked(u.getUserId(), DateUtils.addDays(day, 1 - dayOfMonth(day)), DateUtils.addDays(day, 1))));
		return r;
	}

	private static int dayOfMonth(Date d) {
		Calendar c = Calendar.getInstance();
		c.setTime(d);
		return c.get(Calendar.DAY_OF_MONTH);
	}

	/** Users among the candidates that have a record matching the pair (biometrics by score, others by equal bytes). */
	Set<Long> matching(IdentificationTypeValuePair pair, Collection<Long> candidates) {
		IdentificationType t = pair.getIdType() == IdentificationType.FaceFromImage ? IdentificationType.Face
				: pair.getIdType() == IdentificationType.ThirdPartyFpScanner ? IdentificationType.Fp : pair.getIdType();
		byte[] v = pair.getIdentificationData();
		boolean bio = t == IdentificationType.Face || t == IdentificationType.Fp || t == IdentificationType.Iris;
		int far = settings.containsKey("FAR") ? Integer.parseInt(settings.get("FAR").getSettingsValue().trim()) : DEFAULT_FAR;
		Set<Long> out = new TreeSet<>();
		for (IdentificationRecord r : records.values())
			if (candidates.contains(r.getUserId()) && r.getIdType() == t && v != null
					&& (bio ? score(v, r.getIdentificationValue()) >= far : Arrays.equals(v, r.getIdentificationValue())))
				out.add(r.getUserId());
		return out;
	}

	/**
	 * The matching of the SDK's native stand-in: the best 1000 * r^8 over same-modality record pairs, r the correlation
	 * of their 256-byte thumbnails. Data that holds no such records (other scanners' templates) matches only itself.
	 */
	static int score(byte[] a, byte[] b) {
		List<byte[]> ra = nativeRecords(a), rb = nativeRecords(b);
		if (ra.isEmpty() || rb.isEmpty())
			return Arrays.equals(a, b) ? 1000 : 0;
		int best = 0;
		for (byte[] x : ra)
			for (byte[] y : rb)
				if (x[0] == y[0]) {
					double mx = 0, my = 0, sxy = 0, sxx = 0, syy = 0;
					for (int i = 1; i <= 256; i++) {
						mx += (x[i] & 0xff) / 256.0;
						my += (y[i] & 0xff) / 256.0;
					}
					for (int i = 1; i <= 256; i++) {
						double dx = (x[i] & 0xff) - mx, dy = (y[i] & 0xff) - my;
						sxy += dx * dy;
						sxx += dx * dx;
						syy += dy * dy;
					}
					double r = sxx <= 0 || syy <= 0 ? 0 : sxy / Math.sqrt(sxx * syy);
					best = Math.max(best, r <= 0 ? 0 : (int) Math.round(1000 * Math.pow(r, 8)));
				}
		return best;
	}

	/** Modality byte + thumbnail of each record in a record ("NSR1"), template part ("NSP1") or template ("NST1"). */
	static List<byte[]> nativeRecords(byte[] b) {
		List<byte[]> out = new ArrayList<>();
		if (b == null || b.length < 5)
			return out;
		String magic = new String(b, 0, 4, StandardCharsets.ISO_8859_1);
		int o = magic.equals("NST1") ? 5 : 0;
		for (int part = 0; part < (magic.equals("NST1") ? b[4] : 1) && o + 7 <= b.length; part++) {
			boolean isPart = new String(b, o, 4, StandardCharsets.ISO_8859_1).equals("NSP1");
			int count = isPart ? (b[o + 5] & 0xff) | (b[o + 6] & 0xff) << 8 : 1;
			o += isPart ? 7 : 0;
			for (int i = 0; i < count && o + 264 <= b.length && new String(b, o, 4, StandardCharsets.ISO_8859_1).equals("NSR1"); i++, o += 264) {
				byte[] rec = new byte[257];
				rec[0] = b[o + 4];
				System.arraycopy(b, o + 8, rec, 1, 256);
				out.add(rec);
			}
		}
		return out;
	}

	/** Milliseconds worked in [from, to): each check-in paired with the next check-out. */
	long worked(long userId, Date from, Date to) {
		long sum = 0;
		Date in = null;
		for (EventLog l : userLogs(userId)) {
			if (l.getEventId() == 1)
				in = l.getTimeStamp();
			else if (in != null) {
				long a = Math.max(in.getTime(), from.getTime()), b = Math.min(l.getTimeStamp().getTime(), to.getTime());
				sum += Math.max(0, b - a);
				in = null;
			}
		}
		return sum;
	}

	private List<EventLog> userLogs(long userId) {
		return logs.values().stream().filter(l -> l.getUserId() == userId && !l.isDeleted()).sorted(Comparator.comparing(EventLog::getTimeStamp))
				.collect(Collectors.toList());
	}

	EventLog lastLog(long userId) {
		List<EventLog> l = userLogs(userId);
		return l.isEmpty() ? null : l.get(l.size() - 1);
	}

	private EventLog lastLogBefore(long userId, Date ts) {
		EventLog last = null;
		for (EventLog l : userLogs(userId))
			if (!l.getTimeStamp().after(ts))
				last = l;
		return last;
	}

	/** Chains the user's live logs by time (previous/next ids) and marks the change for the heartbeat. */
	private void relink(long userId) {
		List<EventLog> l = userLogs(userId);
		for (int i = 0; i < l.size(); i++) {
			l.get(i).setPreviousEventLogId(i == 0 ? -1 : l.get(i - 1).getEventLogId());
			l.get(i).setNextEventLogId(i == l.size() - 1 ? -1 : l.get(i + 1).getEventLogId());
			l.get(i).setModifiedDate(new Date());
		}
		touch(EntityEnum.EventLog);
	}

	private List<EventLog> filteredLogs(Map<String, String> q, Date from, Date to) {
		long task = id(q.getOrDefault("taskId", "-1")), user = id(q.getOrDefault("userId", "-1")), group = id(q.getOrDefault("userGroupId", "-1"));
		return logs.values().stream().filter(l -> (task < 0 || l.getTaskId() == task) && (user < 0 || l.getUserId() == user)
				&& (group < 0 || members.getOrDefault(group, Set.of()).contains(l.getUserId()))
				&& (from == null || !l.getTimeStamp().before(from)) && (to == null || l.getTimeStamp().before(to)))
				.sorted(Comparator.comparing(EventLog::getTimeStamp)).collect(Collectors.toList());
	}

	// ---------------------------------------------------------------- state helpers

	private void event(long id, String description) {
		Event e = new Event();
		e.setEventId(id);
		e.setDescription(description);
		events.put(id, e);
	}

	private void group(long id, String name, UserGroupRole role) {
		UserGroup g = new UserGroup();
		g.setUserGroupId(id);
		g.setCustomerId(1);
		g.setName(name);
		g.setRole(role);
		g.setCreatedDate(new Date());
		g.setModifiedDate(new Date());
		groups.put(id, g);
		members.put(id, new TreeSet<>());
	}

	private void link(long taskId, long groupId) {
		TaskToUserGroupShedule s = new TaskToUserGroupShedule();
		s.setTask(tasks.get(taskId));
		s.setUserGroup(groups.get(groupId));
		taskGroups.putIfAbsent(taskId + ":" + groupId, s);
	}

	private TaskToUserGroupShedule fresh(TaskToUserGroupShedule s) {
		s.setTask(tasks.get(s.getTask().getTaskId()));
		s.setUserGroup(groups.get(s.getUserGroup().getUserGroupId()));
		return s;
	}

	private List<Long> groupsOfTask(long taskId) {
		return taskGroups.values().stream().filter(l -> l.getTask().getTaskId() == taskId).map(l -> l.getUserGroup().getUserGroupId()).collect(Collectors.toList());
	}

	private IdentificationRecord record(long userId, IdentificationType type, byte[] value) {
		IdentificationRecord r = new IdentificationRecord();
		r.setId(nextId++);
		r.setUserId(userId);
		r.setIdType(type);
		r.setIdentificationValue(value);
		records.put(r.getId(), r);
		return r;
	}

	private void setting(String key, String value) {
		DbSetting s = settings.computeIfAbsent(key, k -> new DbSetting());
		if (s.getSettingId() == 0)
			s.setSettingId(nextId++);
		s.setCustomerId(1);
		s.setSettingsKey(key);
		s.setSettingsValue(value);
		s.setLastUpdatedDate(new Date());
		touch(EntityEnum.Settings);
	}

	private void deleted(EntityTypeEnum type, long entityId, String description) {
		DeleteLog d = new DeleteLog();
		d.setId(nextId++);
		d.setCustomerId(1);
		d.setEntityType(type);
		d.setEntityId(entityId);
		d.setDescription(description);
		d.setDeletedTime(new Date());
		deleteLogs.add(d);
		touch(EntityEnum.DeleteLog);
	}

	/** What the server's administrator does: an address that a device calls when one of its events is recorded. */
	public synchronized void addExecutable(ExternalExecutable executable) {
		executable.setId(nextId++);
		executables.add(executable);
		touch(EntityEnum.ExternalExecutable);
	}

	private void touch(EntityEnum e) {
		changed.put(e, new Date());
	}

	private void touchUsers(Collection<Long> ids) {
		ids.forEach(id -> {
			if (users.containsKey(id))
				users.get(id).setModifiedDate(new Date());
		});
		touch(EntityEnum.User);
	}

	private boolean hasPassword(User u, byte[] md5) {
		return records.values().stream().anyMatch(r -> r.getUserId() == u.getUserId()
				&& (r.getIdType() == IdentificationType.Password || r.getIdType() == IdentificationType.WebUiAdminPassword)
				&& Arrays.equals(r.getIdentificationValue(), md5));
	}

	private List<Long> groupIds(UserGroupRole... roles) {
		List<UserGroupRole> r = Arrays.asList(roles);
		return groups.values().stream().filter(g -> r.contains(g.getRole())).map(UserGroup::getUserGroupId).collect(Collectors.toList());
	}

	List<User> usersOfGroups(Collection<Long> groupIds) {
		Set<Long> ids = new TreeSet<>();
		groupIds.forEach(g -> ids.addAll(members.getOrDefault(g, Set.of())));
		return ids.stream().map(users::get).filter(Objects::nonNull).collect(Collectors.toList());
	}

	private static String name(User u) {
		return ((u.getFirstName() == null ? "" : u.getFirstName()) + " " + (u.getLastName() == null ? "" : u.getLastName())).trim();
	}

	private static UpdatedEntityData updated(EntityEnum e, Date t, String description) {
		UpdatedEntityData d = new UpdatedEntityData();
		d.setEntity(e);
		d.setTimeStamp(t);
		d.setDescription(description);
		return d;
	}

	private static UserStatusFlagCountpair count(UserStatusFlag flag, int n) {
		UserStatusFlagCountpair c = new UserStatusFlagCountpair();
		c.setUserStatus(flag);
		c.setCount(n);
		return c;
	}

	private static TaskEnrollEventData status(TaskEnrollmentStatusCode code) {
		TaskEnrollEventData r = new TaskEnrollEventData();
		r.setStatus(code);
		return r;
	}

	/** A password hash as the app makes it (and so as the app sends and stores it). */
	static byte[] md5(String s) {
		return Md5Utils.md5Bytes(s);
	}

	private static long id(String s) {
		return s == null || s.isEmpty() ? -1 : Long.parseLong(s.trim());
	}

	private static List<Long> ids(String csv) {
		List<Long> out = new ArrayList<>();
		for (String s : csv == null ? new String[0] : csv.split(","))
			if (!s.trim().isEmpty())
				out.add(id(s));
		return out;
	}

	private static <T> List<T> page(List<T> items, Map<String, String> q) {
		int start = (int) id(q.get("startIndex")), count = (int) id(q.get("count"));
		if (start < 0 || count < 0)
			return items;
		return items.subList(Math.min(start, items.size()), Math.min(start + count, items.size()));
	}

	/** Copies the fields declared by type and its superclasses from one object to another. */
	private static <T> T copy(Object from, T to, Class<?> type) {
		try {
			for (Class<?> c = type; c != Object.class; c = c.getSuperclass())
				for (Field f : c.getDeclaredFields())
					if (!java.lang.reflect.Modifier.isStatic(f.getModifiers())) {
						f.setAccessible(true);
						f.set(to, f.get(from));
					}
			return to;
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	// ---------------------------------------------------------------- XML

	private <T> T read(Class<T> type, String body) throws Exception {
		return xml.read(type, plain(body), false);
	}

	/** Drops the collection classes that simple-xml names on lists (e.g. Arrays$ArrayList), so lists read as ArrayList. */
	private static String plain(String xmlText) {
		return xmlText.replaceAll(" class=\"java\\.util\\.[^\"]*\"", "");
	}

	private static Document parse(String body) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		return f.newDocumentBuilder().parse(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)));
	}

	private static List<Element> children(Element e) {
		List<Element> out = new ArrayList<>();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element)
				out.add((Element) n);
		return out;
	}

	private static String text(String body) throws Exception {
		return parse(body).getDocumentElement().getTextContent().trim();
	}

	/** The parameters of a WRAPPED body by name: strings, numbers, booleans and enums as values, the rest read as their class. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private Map<String, Object> args(String body) throws Exception {
		Map<String, Object> out = new HashMap<>();
		for (Element e : children(parse(body).getDocumentElement())) {
			String cls = e.getAttribute("class");
			String text = e.getTextContent().trim();
			Class<?> c = cls.isEmpty() ? String.class : Class.forName(cls);
			Object v;
			if (c == String.class)
				v = text;
			else if (c == Boolean.class)
				v = Boolean.parseBoolean(text);
			else if (c == Integer.class || c == Long.class)
				v = Long.parseLong(text);
			else if (c.isEnum())
				v = Enum.valueOf((Class<Enum>) c, text);
			else {
				StringWriter w = new StringWriter();
				TransformerFactory.newInstance().newTransformer().transform(new DOMSource(e), new StreamResult(w));
				v = read(c, w.toString());
			}
			out.put(e.getLocalName(), v);
		}
		return out;
	}

	private static List<Long> longs(Object wrapper) {
		return wrapper == null ? List.of() : List.of(((LongWrapper) wrapper).getLongval());
	}

	private static List<IdentificationTypeValuePair> pairs(Object list) {
		List<IdentificationTypeValuePair> l = list == null ? null : ((IdentificationTypeValuePairList) list).getList();
		return l == null ? List.of() : l;
	}

	private static <T> Object list(Class<T> listType, List<?> items) throws Exception {
		T l = listType.getDeclaredConstructor().newInstance();
		for (Field f : listType.getDeclaredFields())
			if (f.getType() == List.class) {
				f.setAccessible(true);
				f.set(l, new ArrayList<>(items));
			}
		return l;
	}

	private String ok(Object value) throws Exception {
		return "<Reply><Code>Ok</Code>" + value(value) + "</Reply>";
	}

	private static String fail(String code) {
		return "<Reply><Code>" + code + "</Code></Reply>";
	}

	private String wrapped(String op, String code, Object value) throws Exception {
		return "<" + op + "Response><" + op + "Result><Code>" + code + "</Code>" + value(value) + "</" + op + "Result></" + op + "Response>";
	}

	/** The value as a ReturnValue element: scalars as text, objects as the client's classes write them. */
	private String value(Object v) throws Exception {
		if (v == null)
			return "";
		if (v instanceof Boolean || v instanceof Number || v instanceof String || v instanceof Enum)
			return "<ReturnValue>" + v + "</ReturnValue>";
		StringWriter w = new StringWriter();
		xml.write(v, w);
		String s = plain(w.toString()).trim().replaceFirst("^<[\\w:.]+", "<ReturnValue");
		return s.endsWith("/>") && s.indexOf('<', 1) < 0 ? s : s.replaceFirst("</[\\w:.]+>$", "</ReturnValue>");
	}
}
