package com.pelnenor.ncheck.ui.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.pelnenor.ncheck.control.ActiveUserCache;
import com.pelnenor.ncheck.control.AppSettings;
import com.pelnenor.ncheck.control.AppState;
import com.pelnenor.ncheck.control.DeviceSettings;
import com.pelnenor.ncheck.control.MainController;
import com.pelnenor.ncheck.control.PeripheralManager;
import com.pelnenor.ncheck.dataService.DataAdapter;
import com.pelnenor.ncheck.dataService.bo.DbSetting;
import com.pelnenor.ncheck.dataService.bo.User;
import com.pelnenor.ncheck.dataService.bo.common.UserStatus;
import com.pelnenor.ncheck.dataService.bo.view.ActiveUserView;
import com.pelnenor.ncheck.dataService.util.OperationMode;
import com.pelnenor.ncheck.logging.SettingsManager;
import com.pelnenor.ncheck.ui.BehindTheGate;

import attendanceserver.AttendanceServer;

import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/** The background session (V1-V4), started as the kiosk starts it, behind the licence gate. */
@RunWith(RobolectricTestRunner.class)
public class ClientSessionServiceTest {
    private AttendanceServer server;
    private ServiceController<ClientSessionService> session;

    @After
    public void stop() throws Exception {
        if (session != null)
            session.destroy();
        // the loop leaves at the end of its pass; a new service starts no loop while the old one runs
        for (Thread t : sessionThreads()) {
            t.interrupt();
            t.join(5000);
        }
        if (server != null)
            server.stop();
        SettingsManager.getInstance().setApplicationMode(OperationMode.STANDALONE);
        SettingsManager.getInstance().setOfflineSupport(false);
    }

    private static Thread[] sessionThreads() {
        return Thread.getAllStackTraces().entrySet().stream()
                .filter(e -> e.getKey() != Thread.currentThread()
                        && java.util.Arrays.stream(e.getValue()).anyMatch(f -> f.getClassName().startsWith(ClientSessionService.class.getName())))
                .map(java.util.Map.Entry::getKey).toArray(Thread[]::new);
    }

    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertTrue(what, condition.getAsBoolean());
    }

    /** The launcher's steps after the gate, the connection settings pointed at the server, then the kiosk's startService. */
    private Context startOnline(boolean offlineSupport) throws Exception {
        Context context = BehindTheGate.enter();
        SettingsManager settings = SettingsManager.getInstance();
        settings.setApplicationMode(OperationMode.ONLINE);
        settings.setIpAddress("127.0.0.1");
        settings.setPort(String.valueOf(server.getPort()));
        settings.setHttps(false);
        settings.setOfflineSupport(offlineSupport);
        MainController.getInstance().refreshSettings();
        session = Robolectric.buildService(ClientSessionService.class).create().startCommand(0, 1);
        return context;
    }

    private static boolean cached(long userId) {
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
        assertEquals(MainController.getInstance().getAndroidId(), DeviceSettings.getDevice().getDeviceCode());
        assertEquals(4, AppSettings.getAllCommonUsersGroupId());

        DataAdapter data = DataAdapter.getDatabase();
        User user = new User();
        user.setLoginName("ann");
        user.setFirstName("Ann");
        user.setStatus(UserStatus.Active);
        long ann = data.saveUser("-1", user).getValue();
        DbSetting news = new DbSetting();
        news.setCustomerId(1);
        news.setSettingsKey("DEVICENEWS");
        news.setSettingsValue("Closed on Friday");
        data.updateSettings(Collections.singletonList(news));

        await("new user cached", () -> cached(ann));
        await("settings applied", () -> "Closed on Friday".equals(AppSettings.getDeviceNews(context)));
        await("peripherals reloaded from the server", () -> PeripheralManager.getInstance().getCameraPeripheral().getPeripheralId() > 0);

        data.removeUser(1, ann);
        await("deleted user dropped", () -> !cached(ann));
    }
}
