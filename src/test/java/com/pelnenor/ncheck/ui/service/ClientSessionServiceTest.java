/*
 * Runs ClientSessionService against the AttendanceServer or the local database and watches what
 * its background loop does. Tests enter through BehindTheGate, point the connection settings at
 * the server with connect when they go online, and start the service through startSession, which
 * first ends any loop left by an earlier service. Because the loop runs on its own threads,
 * results are polled with await, which idles the main looper between checks; sessionThreads finds
 * those threads by their stack frames so they can be interrupted and joined. stop undoes all of
 * this and resets the shared SettingsManager to standalone with offline support off.
 */
package com.pelnenor.ncheck.ui.service;

import static com.pelnenor.ncheck.ui.BehindTheGate.addUser;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Application;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import com.pelnenor.ncheck.control.ActiveUserCache;
import com.pelnenor.ncheck.control.AppSettings;
import com.pelnenor.ncheck.control.AppState;
import com.pelnenor.ncheck.control.DeviceSettings;
import com.pelnenor.ncheck.control.ExternalExecutables;
import com.pelnenor.ncheck.control.MainController;
import com.pelnenor.ncheck.control.PeripheralManager;
import com.pelnenor.ncheck.control.ServerCalls;
import com.pelnenor.ncheck.dataService.DataAdapter;
import com.pelnenor.ncheck.dataService.StandaloneDataTest;
import com.pelnenor.ncheck.dataService.bo.DbSetting;
import com.pelnenor.ncheck.dataService.bo.ExternalExecutable;
import com.pelnenor.ncheck.dataService.bo.IdentificationTypeValuePair;
import com.pelnenor.ncheck.dataService.bo.User;
import com.pelnenor.ncheck.dataService.bo.common.IdentificationType;
import com.pelnenor.ncheck.dataService.bo.util.ReturnCode;
import com.pelnenor.ncheck.dataService.bo.util.TaskEnrollEventData;
import com.pelnenor.ncheck.dataService.bo.util.TaskEnrollmentStatusCode;
import com.pelnenor.ncheck.dataService.bo.view.ActiveUserView;
import com.pelnenor.ncheck.dataService.bo.view.EventLogView;
import com.pelnenor.ncheck.dataService.util.OperationMode;
import com.pelnenor.ncheck.logging.Md5Utils;
import com.pelnenor.ncheck.logging.SettingsManager;
import com.pelnenor.ncheck.R;
import com.pelnenor.ncheck.ui.BehindTheGate;
import com.pelnenor.ncheck.ui.activity.ClientActivity;

import attendanceserver.AttendanceServer;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** The background session, started as the kiosk starts it, behind the licence gate. */
@RunWith(RobolectricTestRunner.class)
public class ClientSessionServiceTest {
    /**
     * Created only by the tests that go online; stop stops it only when it was set.
     */
    private AttendanceServer server;
    /**
     * Set by startSession or taken from the kiosk, and destroyed in stop.
     */
    private ServiceController<ClientSessionService> session;

    @After
    public void stop() throws Exception {
        // The service is destroyed first so its loop ends after its pass, then any loop threads
        // still alive are interrupted and joined before the server goes away.
        if (session != null)
            session.destroy();
        endSessionLoops();
        if (server != null)
            server.stop();
        // SettingsManager is one shared instance, so mode and offline support are reset for the
        // next test.
        SettingsManager.getInstance().setApplicationMode(OperationMode.STANDALONE);
        SettingsManager.getInstance().setOfflineSupport(false);
    }

    private static Thread[] sessionThreads() {
        // Every live thread except the caller whose stack has a frame from a class whose name
        // starts with ClientSessionService's name, so nested and anonymous classes such as
        // ClientSessionService$1 count too.
        return Thread.getAllStackTraces().entrySet().stream()
                .filter(e -> e.getKey() != Thread.currentThread()
                        && Arrays.stream(e.getValue()).anyMatch(f -> f.getClassName().startsWith(ClientSessionService.class.getName())))
                .map(Map.Entry::getKey).toArray(Thread[]::new);
    }

    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        boolean met = false;
        // Up to 400 checks 50 ms apart, about 20 seconds; the condition is checked before each
        // sleep, so one already true returns without idling, and met keeps the last result for the
        // assertion.
        for (int i = 0; i < 400 && !(met = condition.getAsBoolean()); i++) {
            // Idling the main looper runs whatever the session posted to the main thread, which
            // some of the polled conditions depend on.
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertTrue(what, met);
    }

    /** A destroyed service's loop ends after its pass; while it runs, a new service starts no loop. */
    private static void endSessionLoops() throws InterruptedException {
        for (Thread t : sessionThreads()) {
            // Interrupting cuts short any wait inside the loop; the join waits at most 15 seconds
            // per thread and does not fail if the thread is still alive afterwards.
            t.interrupt();
            t.join(15000);
        }
    }

    /** As the kiosk's startService. */
    private void startSession() throws InterruptedException {
        endSessionLoops();
        // startCommand(0, 1) delivers one start with no flags and start id 1, as a single
        // startService call would.
        session = Robolectric.buildService(ClientSessionService.class).create().startCommand(0, 1);
    }

    /** The launcher's steps after the gate, the connection settings pointed at the server, then the kiosk's startService. */
    private Context startOnline(boolean offlineSupport) throws Exception {
        Context context = connect(offlineSupport);
        startSession();
        return context;
    }

    /** The launcher's steps after the gate and the connection settings pointed at the server (ONLINE). */
    private Context connect(boolean offlineSupport) throws Exception {
        Context context = BehindTheGate.enter();
        SettingsManager settings = SettingsManager.getInstance();
        settings.setApplicationMode(OperationMode.ONLINE);
        settings.setIpAddress("127.0.0.1");
        settings.setPort(String.valueOf(server.getPort()));
        settings.setHttps(false);
        settings.setOfflineSupport(offlineSupport);
        // MainController is refreshed only after every connection value is stored.
        MainController.getInstance().refreshSettings();
        return context;
    }

    private static boolean cached(long userId) {
        // Reads the cache as it is right now, so callers poll it through await.
        for (ActiveUserView u : ActiveUserCache.getInstance().getActiveUsers())
            if (u.getUserId() == userId)
                return true;
        return false;
    }

    @Test
    public void onlineSessionRegistersTheDeviceAndAppliesServerChanges() throws Exception {
        server = new AttendanceServer().start(0, 0);
        Context context = startOnline(false);
        await("session initialized", () -> AppSettings.getState() == AppState.SessionInitialized);
        // Registering the device must leave the registered device code equal to this device's
        // Android id.
        assertEquals(MainController.getInstance().getAndroidId(), DeviceSettings.getDevice().getDeviceCode());
        // Initialization must also have stored the all-common-users group id, which is 4 here.
        assertEquals(4, AppSettings.getAllCommonUsersGroupId());

        // The changes below are made through the data adapter and must show up in the session's
        // caches only through later heartbeats, so every check polls.
        DataAdapter data = DataAdapter.getDatabase();
        long ann = addUser("ann", "pw");
        DbSetting news = new DbSetting();
        news.setCustomerId(1);
        news.setSettingsKey("DEVICENEWS");
        news.setSettingsValue("Closed on Friday");
        data.updateSettings(Collections.singletonList(news));
        // A password identification records an event for ann with event id 1, which must later
        // appear among the recent users.
        ServerCalls.identify(login("ann"), IdentificationType.Password, password("pw"));

        await("new user cached", () -> cached(ann));
        await("settings applied", () -> "Closed on Friday".equals(AppSettings.getDeviceNews(context)));
        await("peripherals reloaded from the server", () -> PeripheralManager.getInstance().getCameraPeripheral().getPeripheralId() > 0);
        await("check-in shown among recent users", () -> ActiveUserCache.getInstance().getRecentUsers().stream()
                .anyMatch(u -> u.getUserId() == ann && u.getLastEventId() == 1));

        // Removing ann must in time drop her from the active-user cache as well.
        data.removeUser(1, ann);
        await("deleted user dropped", () -> !cached(ann));
    }

    /** The session's heartbeat and the kiosk's calls reach the server from two threads at once. */
    @Test
    public void callsFromTwoThreadsAtOnceAllGetTheirReplies() throws Exception {
        // connect alone, without starting a session, so only the two threads below call the
        // server.
        server = new AttendanceServer().start(0, 0);
        connect(false);
        DataAdapter data = DataAdapter.getDatabase();
        // A one-element array lets the lambda count failures; it is read only after join, so the
        // count is complete.
        int[] failed = new int[1];
        // 30 version checks on a second thread run alongside 30 settings reads on this thread, all
        // through the same adapter.
        Thread other = new Thread(() -> {
            for (int i = 0; i < 30; i++)
                if (data.checkVersion("4.7.9.0").getCode() != ReturnCode.Ok)
                    failed[0]++;
        });
        other.start();
        for (int i = 0; i < 30; i++)
            assertEquals(ReturnCode.Ok, data.getSettings("1", "-1", "", "GUID").getCode());
        other.join();
        // Zero failures on the other thread and 30 Ok answers here mean no reply was lost or
        // swapped between the concurrent calls.
        assertEquals(0, failed[0]);
    }

    private static List<IdentificationTypeValuePair> password(String secret) {
        IdentificationTypeValuePair pair = new IdentificationTypeValuePair();
        pair.setIdType(IdentificationType.Password);
        // The secret goes in as its MD5 bytes from Md5Utils.
        pair.setIdentificationValue(Md5Utils.md5Bytes(secret));
        return Collections.singletonList(pair);
    }

    private static User login(String name) {
        // A user carrying only a login name, which is all the password identifications here
        // supply.
        User user = new User();
        user.setLoginName(name);
        return user;
    }

    private List<EventLogView> serverLogs(long userId) {
        Date now = new Date();
        // Logs are read for this user between one hour before and one hour after now, 3600000 ms
        // each side, so an event recorded during the test falls inside.
        List<EventLogView> logs = DataAdapter.getHostAdapter().getEventLogs(1, -1, userId, -1, false, false,
                new Date(now.getTime() - 3600000), new Date(now.getTime() + 3600000), 0, 10).getValue();
        return logs == null ? Collections.emptyList() : logs; // an empty list comes back as none
    }

    @Test
    public void offlineFallbackQueuesCheckInsAndResyncsWhenTheServerReturns() throws Exception {
        server = new AttendanceServer().start(0, 0);
        // The port is kept so the server can be restarted where the stored settings still point.
        int port = server.getPort();
        startOnline(true);
        long ann = addUser("ann", "pw");
        await("session initialized", () -> AppSettings.getState() == AppState.SessionInitialized);
        // the heartbeat's user change fills the offline database
        await("user mirrored offline", () -> DataAdapter.getListener() != null
                && DataAdapter.getListener().findMatchingUsers(login("ann"), IdentificationType.Password, password("pw")).size() == 1);

        server.stop();
        // With the server stopped, heartbeats fail until the session turns offline mode on; the
        // identification that follows is answered from the offline database.
        await("offline after failed heartbeats", AppSettings::isOfflineEnabled);
        TaskEnrollEventData offline = ServerCalls.identify(login("ann"), IdentificationType.Password, password("pw")).getValue();
        assertEquals(TaskEnrollmentStatusCode.EnrolledForEvent, offline.getStatus());

        // Same port as before, so the stored connection settings reach the server again.
        server.start(port, 0);
        for (Thread t : sessionThreads())
            t.interrupt(); // ends the wait between two offline version checks
        // Back online, the queued check-in must arrive as one server log with event id 1, and
        // offline mode must then be off.
        await("queued check-in uploaded", () -> AppSettings.getState() == AppState.SessionInitialized && serverLogs(ann).size() == 1);
        assertEquals(1, serverLogs(ann).get(0).getEventId());
        assertTrue("back online", !AppSettings.isOfflineEnabled());
    }

    @Test
    public void locationIsRecordedAndSentWithEachIdentification() throws Exception {
        server = new AttendanceServer().start(0, 0);
        Context context = startOnlineWithLocation();
        long ann = addUser("ann", "pw");
        Address address = new Address(Locale.US);
        address.setAddressLine(0, "1 Main Street");
        // The service's private geocoder field is read by reflection so its shadow can be given
        // one address to return.
        Geocoder geocoder = ReflectionHelpers.getField(session.get(), "geocoder");
        shadowOf(geocoder).setFromLocation(Collections.singletonList(address));
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(47.5);
        fix.setLongitude(19.25);
        fix.setAltitude(120);
        fix.setTime(System.currentTimeMillis());
        // The fix goes through the shadow LocationManager to the listener the service registered;
        // the address looked up for it must end up as the device identifier.
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        await("address looked up", () -> "1 Main Street".equals(DeviceSettings.getIdentifier()));

        assertEquals(TaskEnrollmentStatusCode.EnrolledForEvent,
                ServerCalls.identify(login("ann"), IdentificationType.Password, password("pw")).getValue().getStatus());
        EventLogView log = serverLogs(ann).get(0);
        // The coordinates come back with six decimals: 47.5 as 47.500000, 19.25 as 19.250000, and
        // altitude 120 as 120.000000.
        assertEquals("47.500000", log.getLat());
        assertEquals("19.250000", log.getLon());
        assertEquals("120.000000", log.getAlt());
        assertEquals("1 Main Street", log.getAddress());
    }

    /** Location permission granted and the network provider on, before the service registers its listeners. */
    private Context startOnlineWithLocation() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        return startOnline(false);
    }

    @Test
    public void standaloneSessionAndIdentificationUseTheLocalDatabaseAndMatcher() throws Exception {
        BehindTheGate.enter();
        startSession();
        await("session initialized", () -> AppSettings.getState() == AppState.SessionInitialized);
        // the device registered in the local database is the one identification records events for
        assertEquals(MainController.getInstance().getAndroidId(), DeviceSettings.getDevice().getDeviceCode());

        // ann is enrolled with fingerprint template 7 from StandaloneDataTest.
        long ann = addUser("ann", IdentificationType.Fp, StandaloneDataTest.fingerTemplate(7));
        await("heartbeat loads the new user", () -> cached(ann));

        IdentificationTypeValuePair sample = new IdentificationTypeValuePair();
        sample.setIdType(IdentificationType.Fp);
        sample.setIdentificationValue(StandaloneDataTest.fingerTemplate(7));
        // The sample is the same template 7 and the user is empty, so the match can only come from
        // the fingerprint; it must find ann and record event id 1.
        TaskEnrollEventData in = ServerCalls.identify(new User(), IdentificationType.Fp, Collections.singletonList(sample)).getValue();
        assertEquals(TaskEnrollmentStatusCode.EnrolledForEvent, in.getStatus());
        assertEquals(ann, in.getUserId());
        assertEquals(1, in.getEvents().get(0).getEventId());
    }

    /** A service stopped and started again while the old loop still ends its pass runs the session again. */
    @Test
    public void aServiceStartedAgainRunsTheSessionAgain() throws Exception {
        BehindTheGate.enter();
        startSession();
        await("session initialized", () -> AppSettings.getState() == AppState.SessionInitialized);
        // Captured before the new service is built, so only the old loop's threads are ended
        // below.
        Thread[] old = sessionThreads();
        session.destroy();
        // The new service starts while the old loop may still be running; ending the old threads
        // afterwards must still leave a session that initializes.
        session = Robolectric.buildService(ClientSessionService.class).create().startCommand(0, 1);
        for (Thread t : old) {
            t.interrupt();
            t.join(15000);
        }
        await("session initialized again", () -> AppSettings.getState() == AppState.SessionInitialized);
    }

    /**
     * An executable that the server configures for this device reaches it with the heartbeat, is
     * listed in the kiosk's menu, and is called (an HTTP GET) when its event is recorded at the kiosk; one
     * configured for the other event is not.
     */
    @Test
    public void anExecutableFromTheServerRunsWhenItsEventIsRecordedAtTheKiosk() throws Exception {
        server = new AttendanceServer().start(0, 0);
        // Synchronized because the HTTP handler adds from the server's own thread while await
        // reads from this one.
        List<String> calls = Collections.synchronizedList(new ArrayList<String>());
        HttpServer door = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        door.createContext("/", exchange -> {
            calls.add(exchange.getRequestURI().toString());
            // A length of -1 sends the 200 with no response body; closing the exchange ends it.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        door.start();
        try {
            connect(false);
            // The kiosk brings its own session service, which stop will destroy.
            BehindTheGate.Kiosk kiosk = BehindTheGate.startKiosk();
            session = kiosk.session;
            addUser("ann", "pw");
            long keyboard = PeripheralManager.getInstance().getKeyBoardPeripheral().getPeripheralId();
            String base = "http://127.0.0.1:" + door.getAddress().getPort();
            // Both executables carry this device's code and the keyboard peripheral's id; /open is
            // set for event 1, /close for event 0 with event ids "2".
            server.addExecutable(executable(base + "/open", 1, null, keyboard));
            server.addExecutable(executable(base + "/close", 0, "2", keyboard));
            await("executables fetched", () -> ExternalExecutables.getExecutables() != null && ExternalExecutables.getExecutables().size() == 2);

            ClientActivity activity = kiosk.activity.get();
            shadowOf(activity).clickMenuItem(R.id.action_external_executables);
            ShadowLooper.idleMainLooper();
            // The menu shows the executables in a dialog fragment, whose list must hold both.
            AlertDialog listed = (AlertDialog) ((DialogFragment) activity.getFragmentManager().findFragmentByTag("fragment_edit_name")).getDialog();
            assertEquals(2, listed.getListView().getCount());
            listed.dismiss();

            // Logging ann in at the kiosk records her event, which must call /open only; /close
            // must never be requested.
            BehindTheGate.logIn(activity, "ann", "pw");
            await("executable called", () -> calls.contains("/open"));
            assertEquals(Collections.singletonList("/open"), calls);
        } finally {
            // The HTTP server is stopped with no delay, even when an assertion failed.
            door.stop(0);
        }
    }

    private ExternalExecutable executable(String path, long eventId, String eventIds, long peripheralId) {
        ExternalExecutable executable = new ExternalExecutable();
        executable.setClientCode(DeviceSettings.getDevice().getDeviceCode());
        executable.setExecutablePath(path);
        executable.setEventId(eventId);
        executable.setEventIds(eventIds);
        executable.setPeripheralId(peripheralId);
        return executable;
    }
}
