/*
 * Keeps an Android client device in a live session with a server and mirrors server-side changes
 * into local caches, while also tracking the device's position. onStartCommand starts a background
 * loop whose running flag is shared across service instances. It also registers network and GPS
 * listeners that write coordinates, and a geocoded address line, into DeviceSettings. The loop
 * runs about once a second: while AppSettings reports SessionInitialized it sends periodic status
 * requests and passes each changed entity kind to its on...Changed handler; otherwise it drives
 * establishSession, a resumable state machine held in AppSettings, and with offline support it
 * falls back to or synchronizes an offline repository. It reports progress to the rest of the app
 * through broadcasts tagged CLOCK, UPDATE or SYNCHRONIZE.
 */
package com.pelnenor.ncheck.ui.service;

import android.Manifest;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;

import com.pelnenor.ncheck.R;
import com.pelnenor.ncheck.control.ActiveUserCache;
import com.pelnenor.ncheck.control.AppSettings;
import com.pelnenor.ncheck.control.AppState;
import com.pelnenor.ncheck.control.DeviceSettings;
import com.pelnenor.ncheck.control.ExternalExecutables;
import com.pelnenor.ncheck.control.MainController;
import com.pelnenor.ncheck.control.PeripheralManager;
import com.pelnenor.ncheck.dataService.bo.DbSetting;
import com.pelnenor.ncheck.dataService.bo.DeleteLog;
import com.pelnenor.ncheck.dataService.bo.Device;
import com.pelnenor.ncheck.dataService.bo.common.DeviceStatus;
import com.pelnenor.ncheck.dataService.bo.common.DeviceType;
import com.pelnenor.ncheck.dataService.bo.util.EntityEnum;
import com.pelnenor.ncheck.dataService.bo.util.InitReply;
import com.pelnenor.ncheck.dataService.bo.util.InitReplyStatus;
import com.pelnenor.ncheck.dataService.bo.util.InitRequest;
import com.pelnenor.ncheck.dataService.bo.util.NCheckServiceObject;
import com.pelnenor.ncheck.dataService.bo.util.ReturnCode;
import com.pelnenor.ncheck.dataService.bo.util.StatusReply;
import com.pelnenor.ncheck.dataService.bo.util.StatusRequest;
import com.pelnenor.ncheck.dataService.bo.util.UpdatedEntityData;
import com.pelnenor.ncheck.dataService.enrollment.OfflineDataManager;
import com.pelnenor.ncheck.dataService.util.DateUtils;
import com.pelnenor.ncheck.dataService.util.OperationMode;
import com.pelnenor.ncheck.logging.AppLogger;
import com.pelnenor.ncheck.logging.SettingsManager;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ClientSessionService extends Service {
    private static final String TAG = "ClientSessionService";

    /**
     * Static so that it spans service instances. It is set when a loop is started and cleared only
     * by the instance recorded in sessionOwner, either in onDestroy or when that instance's loop
     * exits, so startSessionThread does not launch another loop while it is set.
     */
    private static boolean sessionThreadRunning = false;
    /**
     * The instance whose loop set sessionThreadRunning; it is compared by identity before the flag
     * is cleared.
     */
    private static ClientSessionService sessionOwner = null;

    /**
     * Per-instance loop condition: set in onStartCommand and cleared in onDestroy, after which the
     * loop ends at the top of its next pass.
     */
    private boolean running = false;

    /**
     * Set only around the ActiveUserCache refresh calls in onEventLogChanged and onUserChanged;
     * while one is set, a new notice of that kind is skipped.
     */
    private boolean eventLogUpdating = false;
    private boolean userUpdating = false;

    private LocationManager locationManager;
    private Geocoder geocoder;

    /**
     * Watermark for onDeleteLogChanged. It starts at the time this service object is created, so
     * only deletions after that are requested, and afterwards holds the newest deletion time
     * already handled.
     */
    private long deleteLogTime = System.currentTimeMillis();
    private long settingsTime = System.currentTimeMillis();

    @Override
    public IBinder onBind(Intent intent)
    {
        // Binding is not supported; returning null means clients can only start the service, and
        // onStartCommand is where the work begins.
        AppLogger.logInfo(TAG, "On bind command");
        return null;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Lets the loop leave at the start of its next pass. Only the owning instance clears the
        // shared flag, so destroying an instance that never started a loop leaves another
        // instance's loop marked as running.
        running = false;
        if (sessionOwner == this) {
            sessionThreadRunning = false;
        }
        // Uses the manager obtained in onStartCommand, so this relies on the service having been
        // started before it is destroyed; both listeners are removed even if only one was
        // registered.
        locationManager.removeUpdates(networkListener);
        locationManager.removeUpdates(gpsListener);

        AppSettings.resetState();
        AppLogger.logInfo(TAG, "Stopping client session service");
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        AppLogger.logInfo(TAG, "On Start command");
        // Set before startSessionThread so that the new loop's while (running) test passes on its
        // first check.
        running = true;

        // Does nothing if MainController is not yet initialized or a loop is already flagged as
        // running; a later start command tries again.
        startSessionThread();

        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

        try {
            // Location is requested if either fine or coarse permission is granted; the step is
            // skipped with a log line only when both are denied.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    &&
                    ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                AppLogger.logInfo(TAG, "GPS permissions not granted!");
            } else {
                if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    // Network fixes come at most every 180000 ms (3 minutes) and GPS fixes below
                    // at 900000 ms (15 minutes), both with no minimum distance. Each provider is
                    // registered only if it is enabled now, so a provider enabled later gets no
                    // updates until onStartCommand runs again.
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 180000, 0, networkListener);
                }

                if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 900000, 0, gpsListener);
                }
            }
        } catch (IllegalArgumentException ex)
        {
            // requestLocationUpdates throws IllegalArgumentException for an unknown provider; it
            // is logged and the service keeps starting.
            AppLogger.logInfo(TAG, ex.toString());
        }

        // Created again on every start command and read by the address threads that the listeners
        // spawn.
        geocoder = new Geocoder(getApplicationContext(), Locale.getDefault());
        // Returns the base class's restart mode unchanged.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Each value is sent as its name() string in a broadcast extra keyed by this enum's simple
     * name. CLOCK goes out about once per minute of initialized session, UPDATE after change
     * handling or the offline fallback, and SYNCHRONIZE with a message while a session is being
     * set up.
     */
    public enum SessionAction
    {
        CLOCK,
        UPDATE,
        SYNCHRONIZE
    }

    /**
     * Receives GPS fixes. It logs latitude, longitude and altitude to six decimals and stores them
     * in DeviceSettings, then resolves an address on a new thread so the geocoder lookup does not
     * block the callback.
     */
    private final LocationListener gpsListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            AppLogger.logInfo(TAG, "New GPS location: " + String.format(Locale.US, "%9.6f", location.getLatitude()) + ", "
                    + String.format(Locale.US, "%9.6f", location.getLongitude()) + ", " + String.format(Locale.US, "%9.6f", location.getAltitude()));

            DeviceSettings.setLongitude(location.getLongitude());
            DeviceSettings.setLatitude(location.getLatitude());
            DeviceSettings.setAltitude(location.getAltitude());
            // update the address
            Thread addressThread = new Thread(new Runnable() {
                                                  @Override
                                                  public void run() {
                                                      try {
                                                          // Reads the coordinates back from DeviceSettings
                                                          // instead of from the Location, so it resolves
                                                          // whatever fix was stored last. At most one address
                                                          // is asked for, and its first line becomes the
                                                          // device identifier.
                                                          List<Address> addresses = geocoder.getFromLocation(DeviceSettings.getLatitude(), DeviceSettings.getLongitude(), 1);
                                                          if (addresses!= null && addresses.size() > 0 ) {
                                                              DeviceSettings.setIdentifier(addresses.get(0).getAddressLine(0));
                                                          }
                                                      } catch (IOException | NullPointerException ex) {
                                                          ex.printStackTrace();
                                                          AppLogger.logInfo(TAG, ex.toString());
                                                      }
                                                  }
                                              }
            );
            addressThread.start();

        }

        @Override
        public void onProviderDisabled(String provider) {

            AppLogger.logInfo(TAG, "GPS Provider Disabled\n");
        }

        @Override
        public void onProviderEnabled(String provider) {

            AppLogger.logInfo(TAG, "GPS Provider Enabled\n");
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            // Status codes other than the three listed are ignored.
            switch (status)
            {
                case LocationProvider.AVAILABLE:
                    AppLogger.logInfo(TAG, "GPS available again\n");
                    break;
                case LocationProvider.OUT_OF_SERVICE:
                    AppLogger.logInfo(TAG, "GPS out of service\n");
                    break;

                case LocationProvider.TEMPORARILY_UNAVAILABLE:
                    AppLogger.logInfo(TAG, "GPS temporarily unavailable\n");
                    break;
            }
        }
    };


    /**
     * Handles fixes from the network provider in the same way as gpsListener, apart from its
     * provider and status log messages; this provider is polled five times as often.
     */
    private final LocationListener networkListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {

            AppLogger.logInfo(TAG, "New GPS location: " + String.format(Locale.US, "%9.6f", location.getLatitude()) + ", "
                    + String.format(Locale.US, "%9.6f", location.getLongitude()) + ", " + String.format(Locale.US, "%9.6f", location.getAltitude()));

            DeviceSettings.setLongitude(location.getLongitude());
            DeviceSettings.setLatitude(location.getLatitude());
            DeviceSettings.setAltitude(location.getAltitude());
            // update the address
            Thread addressThread = new Thread(new Runnable() {
                                                  @Override
                                                  public void run() {
                                                      try {
                                                          List<Address> addresses = geocoder.getFromLocation(DeviceSettings.getLatitude(), DeviceSettings.getLongitude(), 1);
                                                          if (addresses!= null && addresses.size() > 0 ) {
                                                              DeviceSettings.setIdentifier(addresses.get(0).getAddressLine(0));
                                                          }
                                                      } catch (IOException | NullPointerException ex) {
                                                          ex.printStackTrace();
                                                          AppLogger.logInfo(TAG, ex.toString());
                                                      }
                                                  }
                                              }
            );
            addressThread.start();

        }

        @Override
        public void onProviderDisabled(String provider) {

            AppLogger.logInfo(TAG, "Network Provider Disabled\n");
        }

        @Override
        public void onProviderEnabled(String provider) {

            AppLogger.logInfo(TAG, "Network Provider Enabled\n");
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            switch (status)
            {
                case LocationProvider.AVAILABLE:
                    AppLogger.logInfo(TAG, "Network location available again\n");
                    break;
                case LocationProvider.OUT_OF_SERVICE:
                    AppLogger.logInfo(TAG, "Network location out of service\n");
                    break;

                case LocationProvider.TEMPORARILY_UNAVAILABLE:
                    AppLogger.logInfo(TAG, "Network location temporarily unavailable\n");
                    break;
            }
        }
    };


    /**
     * Launches the session loop on a new thread when MainController is initialized and no loop is
     * flagged as running, and records this instance as owner. The loop keeps its counters in
     * locals: lastRequest for the last status ping, clockCount for the minute tick and
     * pingFailCount for consecutive failed pings.
     */
    private void startSessionThread()
    {
        // The static flag allows only one session thread across service instances. It is cleared
        // when the owning service is destroyed or its loop exits.
        if (MainController.isInitialized() && !sessionThreadRunning)
        {
            sessionThreadRunning = true;
            sessionOwner = this;
            final Thread sessionThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Zero makes the first initialized pass send a status request at once.
                    long lastRequest = 0L;

                    // Grows by 1000 per initialized pass; passes made while no session exists do
                    // not count toward the minute tick.
                    int clockCount = 0;
                    int pingFailCount = 0;
                    // One request object is reused for every ping and refilled before each send.
                    StatusRequest request = new StatusRequest();

                    // All three broadcasts use the action string ClientSessionService and carry
                    // the action under the SessionAction key. The SYNCHRONIZE intent is reused,
                    // and each putExtra with the ClientSessionService key replaces its previous
                    // message.
                    Intent intentClock = new Intent(ClientSessionService.class.getSimpleName());
                    intentClock.putExtra(SessionAction.class.getSimpleName(), SessionAction.CLOCK.name());

                    Intent intentUpdate = new Intent(ClientSessionService.class.getSimpleName());
                    intentUpdate.putExtra(SessionAction.class.getSimpleName(), SessionAction.UPDATE.name());

                    Intent intentSynchronize = new Intent(ClientSessionService.class.getSimpleName());
                    intentSynchronize.putExtra(SessionAction.class.getSimpleName(), SessionAction.SYNCHRONIZE.name());


                    // Each pass ends with a one-second sleep and the minute-tick check, whichever
                    // branch ran.
                    while (running)
                    {
                        // With an initialized session the loop pings the server. In any other
                        // state it tries to set up the session again, with the offline fallback
                        // when offline support is on.
                        if (AppSettings.getState() == AppState.SessionInitialized)
                        {
                            clockCount += 1000;
                            // AppSettings.getSessionId holds the heartbeat interval that
                            // establishSession stored from the init reply, so a ping goes out once
                            // more than half an interval has passed. For example, a 30000 ms
                            // interval gives a ping on the first one-second pass after 15000 ms;
                            // an interval of 0 pings on every pass.
                            if ((System.currentTimeMillis() - lastRequest) > (AppSettings.getSessionId() / 2))
                            {
                                lastRequest = System.currentTimeMillis();
                                request.setTimeStamp(new Date(System.currentTimeMillis()));
                                // The device id and code come from the Device stored when
                                // establishSession registered it. The session id sent is the value
                                // that establishSession stored through setServerVersion, and the
                                // customer id is the AppSettings device id.
                                request.setClientId(String.valueOf(DeviceSettings.getDevice().getDeviceId()));
                                request.setClientCode(String.valueOf(DeviceSettings.getDevice().getDeviceCode()));
                                request.setClientType(DeviceSettings.getDevice().getDeviceType().getValue());
                                request.setCustomerId(AppSettings.getDeviceId());
                                request.setSessionId(AppSettings.getServerVersion());

                                NCheckServiceObject<StatusReply> ncheckServiceObject = MainController.getInstance().getDataService().getStatus(request);

                                // A reply counts as success only if it is non-null, Ok and carries
                                // a value; success resets the failure count.
                                if (ncheckServiceObject != null && ncheckServiceObject.getCode() == ReturnCode.Ok && ncheckServiceObject.getValue() != null)
                                {

                                    // User counts from the reply are stored before any change
                                    // handler runs.
                                    AppSettings.updateUserCounts(ncheckServiceObject.getValue().getUserStats());
                                    pingFailCount = 0;
                                    AppSettings.setSettingsReady(false);
                                    List<UpdatedEntityData> updatedData = ncheckServiceObject.getValue().getUpdatedData();

                                    // A single probe object, with only its entity changed, is
                                    // looked up in the reply list once per entity kind. indexOf
                                    // matches through UpdatedEntityData.equals and returns the
                                    // first match. Handlers run in a fixed order, DbGuid first and
                                    // ExternalExecutable last, and kinds absent from the reply are
                                    // skipped.
                                    UpdatedEntityData updatedEntity = new UpdatedEntityData();
                                    int index;
                                    updatedEntity.setEntity(EntityEnum.DbGuid);

                                    index = updatedData.indexOf(updatedEntity);

                                    if (index >= 0)
                                    {
                                        onDbGuidChanged(updatedData.get(index));
                                    }


                                    updatedEntity.setEntity(EntityEnum.DeviceUserGroup);
                                    index = updatedData.indexOf(updatedEntity);

                                    if (index >= 0)
                                    {
                                        onGroupChanged(updatedData.get(index));
                                    }

                                    updatedEntity.setEntity(EntityEnum.Settings);
                                    index = updatedData.indexOf(updatedEntity);

                                    if (index >= 0)
                                    {
                                        onSettingsChanged(updatedData.get(index));
                                    }

                                    updatedEntity.setEntity(EntityEnum.EventLog);
                                    index = updatedData.indexOf(updatedEntity);

                                    if (index >= 0)
                                    {
                                        onEventLogChanged(updatedData.get(index));
                                    }

                                    updatedEntity.setEntity(EntityEnum.User);
                                    index = updatedData.indexOf(updatedEntity);

                                    if (index >= 0)
                                    {
                                        onUserChanged(updatedData.get(index));
                                    }

                                    updatedEntity.setEntity(EntityEnum.DeleteLog);
                                    index = updatedData.indexOf(updatedEntity);

                                    if (index >= 0)
                                    {
                                        onDeleteLogChanged(updatedData.get(index));
                                    }

                                    updatedEntity.setEntity(EntityEnum.Peripheral);
                                    index = updatedData.indexOf(updatedEntity);

                                    if (index >= 0)
                                    {
                                        onPeripheralChanged(updatedData.get(index));
                                    }

                                    updatedEntity.setEntity(EntityEnum.PeripheralMapping);
                                    index = updatedData.indexOf(updatedEntity);

                                    if (index >= 0)
                                    {
                                        onPeripheralMappingChanged(updatedData.get(index));
                                    }

                                    updatedEntity.setEntity(EntityEnum.ExternalExecutable);
                                    index = updatedData.indexOf(updatedEntity);

                                    if (index >= 0)
                                    {
                                        onExternalExecutableChanged(updatedData.get(index));
                                    }

                                    // UPDATE is broadcast after every good reply, whether or not
                                    // any handler acted.
                                    sendBroadcast(intentUpdate);

                                }  else {
                                    AppSettings.setSettingsReady(true);
                                    // Counts consecutive failed pings. The third failure in a row
                                    // drops the state to SettingsNotValidated, so the next pass
                                    // goes back through establishSession from the version check.
                                    // With pings every half interval, that third failure comes
                                    // about one full interval after the first.
                                    pingFailCount += 1;

                                    if (pingFailCount > 2)
                                    {
                                        AppLogger.logInfo(TAG, "Ping failed!");
                                        AppSettings.setState(AppState.SettingsNotValidated);
                                        pingFailCount = 0;
                                    }
                                }
                            }
                        }
                        else
                        {
                            // Logged on every pass while no session is initialized.
                            AppLogger.logInfo(TAG, "Session not initialized!");

                            // With offline support in ONLINE mode, a version check is used first
                            // to see whether the server answers; without offline support the loop
                            // goes straight to establishSession.
                            if (SettingsManager.getInstance().isOfflineSupport() && SettingsManager.getInstance().getApplicationMode() == OperationMode.ONLINE)
                            {
                                NCheckServiceObject<Boolean> result = MainController.getInstance().getDataService().checkVersion(SettingsManager.getInstance().getVersion(false));
                                if (result == null || result.getCode() != ReturnCode.Ok)
                                {
                                    //No server availability
                                    intentSynchronize.putExtra(ClientSessionService.class.getSimpleName(),getString(R.string.toast_msg_no_server_connectivity));
                                    AppLogger.logInfo(TAG, "No server connectivity!");

                                    // The switch to offline data happens only when the state is
                                    // SettingsNotValidated and offline mode is not yet on, so it
                                    // runs once per outage. It opens the repository for the last
                                    // stored GUID, reloads users and peripheral pairs as of now,
                                    // marks User and Device pending and broadcasts UPDATE.
                                    if (AppSettings.getState() == AppState.SettingsNotValidated && !AppSettings.isOfflineEnabled())
                                    {
                                        OfflineDataManager.getInstance().initializeRepository(SettingsManager.getInstance().getLastOfflineGuid());
                                        AppSettings.setOfflineEnabled(true);
                                        ActiveUserCache.getInstance().reset();
                                        ActiveUserCache.getInstance().updateUserList(new Date(System.currentTimeMillis()));
                                        PeripheralManager.getInstance().updatePeripherals();
                                        PeripheralManager.getInstance().reloadPairs(new Date(System.currentTimeMillis()));
                                        AppSettings.addPendingEntity(EntityEnum.User);
                                        AppSettings.addPendingEntity(EntityEnum.Device);
                                        sendBroadcast(intentUpdate);
                                    }

                                    try {
                                        // Waits 10 s on top of the loop's one-second sleep, so an
                                        // unreachable server is probed about every 11 s.
                                        Thread.sleep(1000 * 10);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                                else
                                {
                                    // The server answered, so offline mode is left and the state
                                    // is reset to NoSession, which makes establishSession start
                                    // from the version check. The AppSettings device id is set to
                                    // 1 before the attempt; it is sent as the customer id.
                                    AppLogger.logInfo(TAG, "Server available!");
                                    AppSettings.setOfflineEnabled(false);
                                    AppSettings.setState(AppState.NoSession);

                                    //Synchronize offline data
                                    intentSynchronize.putExtra(ClientSessionService.class.getSimpleName(), getString(R.string.synchronizing));
                                    sendBroadcast(intentSynchronize);

                                    AppSettings.setDeviceId(1L);

                                    //Step 1. Try to establish session with the server
                                    String result1 = establishSession();
                                    AppLogger.logInfo(TAG, result1);
                                    intentSynchronize.putExtra(ClientSessionService.class.getSimpleName(), result1);
                                    sendBroadcast(intentSynchronize);
                                    // Once a session is up, offline records are synchronized
                                    // against the server's database GUID. If a GUID came back and
                                    // differs from the stored one (the stored value is lowercased
                                    // before comparing), the user cache is reset and the GUID
                                    // stored. The offline repository is then opened for the
                                    // returned GUID.
                                    if (AppSettings.getState() == AppState.SessionInitialized)
                                    {
                                        //Step 2. Synchronize
                                        String guid = syncOfflineRecords();

                                        if (guid != null && !(SettingsManager.getInstance().getLastOfflineGuid().toLowerCase().equals(guid)))
                                        {
                                            ActiveUserCache.getInstance().reset();
                                            SettingsManager.getInstance().setLastOfflineGuid(guid);
                                        }
                                        OfflineDataManager.getInstance().initializeRepository(guid);
                                        // Backdates the last ping by one full heartbeat interval,
                                        // so the first initialized pass sends a status request
                                        // immediately.
                                        lastRequest = System.currentTimeMillis() - AppSettings.getSessionId();
                                    }
                                    else
                                    {
                                        try {
                                            // Waits 3 s before retrying a session that did not
                                            // reach SessionInitialized.
                                            Thread.sleep(1000 * 3);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                }
                            }
                            else
                            {
                                // Without offline support, or outside ONLINE mode, the loop calls
                                // establishSession on each pass. It broadcasts the synchronizing
                                // text and then the result message, and waits 3 s extra after each
                                // attempt that does not initialize a session.
                                AppSettings.setOfflineEnabled(false);

                                intentSynchronize.putExtra(ClientSessionService.class.getSimpleName(), getString(R.string.synchronizing));
                                sendBroadcast(intentSynchronize);


                                AppSettings.setDeviceId(1L);
                                String result = establishSession();
                                AppLogger.logInfo(TAG, result);

                                intentSynchronize.putExtra(ClientSessionService.class.getSimpleName(), result);
                                sendBroadcast(intentSynchronize);

                                if (AppSettings.getState() != AppState.SessionInitialized)
                                {
                                    try {
                                        Thread.sleep(1000 * 3);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }

                        try {
                            // The one-second pause that paces the loop; an interrupt is logged and
                            // the loop carries on.
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            AppLogger.logInfo(TAG, e.toString());
                        }

                        //Send clock tick every minute
                        if (clockCount > 60 * 1000)
                        {
                            // clockCount exceeds 60000 after 61 initialized passes and then
                            // restarts from 0; since each pass sleeps one second, ticks are at
                            // least 61 seconds apart.
                            clockCount = 0;
                            sendBroadcast(intentClock);
                        }
                    }

                    // Only the owning instance clears the shared state. If another instance has
                    // since become owner, its flag is left alone.
                    if (sessionOwner == ClientSessionService.this) {
                        sessionThreadRunning = false;
                        sessionOwner = null;
                    }
                    AppLogger.logInfo(TAG, "Client session service stopped");
                }
            });

            sessionThread.start();
        }
    }


    /**
     * Advances the session set-up state machine kept in AppSettings and returns a user-facing
     * message for the outcome. States chain within one call, so from NoSession a fully successful
     * call checks the version, registers the device, loads user groups and opens the session. A
     * failed step sets the state to the one to retry from, and the loop calls again after a pause.
     */
    private String establishSession()
    {


        try {
            // The version check runs only from NoSession or SettingsNotValidated. Ok with true
            // gives ServerVersionCompatible; a non-null reply whose code is anything but Error,
            // including Ok with false, gives ServerVersionIncompatible; a null reply or Error
            // gives SettingsNotValidated. An Ok reply with a null value throws when unboxed and is
            // caught as SettingsNotValidated.
            if (AppSettings.getState() == AppState.NoSession || AppSettings.getState() == AppState.SettingsNotValidated)
            {
                //Step 1.Version compatibility check
                try
                {
                    NCheckServiceObject<Boolean> result = MainController.getInstance().getDataService().checkVersion(SettingsManager.getInstance().getVersion(false));
                    if (result != null && result.getCode() == ReturnCode.Ok && result.getValue()) {
                        //version is okay , continue with next step
                        AppSettings.setState(AppState.ServerVersionCompatible);
                    } else if (result != null && result.getCode() != ReturnCode.Error) {
                        AppSettings.setState(AppState.ServerVersionIncompatible);
                        AppLogger.logInfo(TAG, "Server version incompatible");
                    }
                    else
                    {
                        AppSettings.setState(AppState.SettingsNotValidated);
                        AppLogger.logInfo(TAG, "Issues in checkVersion support");
                    }
                }
                catch(Exception ex)
                {
                    AppSettings.setState(AppState.SettingsNotValidated);
                    AppLogger.logInfo(TAG, ex.toString());
                }
            }


            if (AppSettings.getState() == AppState.SettingsNotValidated)
            {
                //Next attempt starts again from the first step
                AppLogger.logInfo(TAG, "Issues in settings validation");
                return getString(R.string.cannot_connect_to_server);
            }

            //Step 2. Check for server compatibility
            else if (AppSettings.getState() == AppState.ServerVersionIncompatible)
            {
                // For an incompatible server the state returns to NoSession, so the next call
                // repeats the version check.
                AppSettings.setState(AppState.NoSession);
                AppLogger.logInfo(TAG, "Server version incompatible");
                return getString(R.string.server_version_incompatible);
            }


            else if (AppSettings.getState() == AppState.ServerVersionCompatible)
            {
                //register device
                Date now = new Date(System.currentTimeMillis());
                // Registers this device as an active Client, described by its Android id and
                // device name, with the AppSettings device id as customer id. A non-Ok reply keeps
                // ServerVersionCompatible, so the next call registers again.
                Device device = new Device();
                device.setCreatedDate(now);
                device.setModifiedDate(now);
                device.setCustomerId(AppSettings.getDeviceId());
                device.setDeviceCode(MainController.getInstance().getAndroidId());
                device.setStatus(DeviceStatus.Active);
                device.setDeviceType(DeviceType.Client);
                device.setDescription(MainController.getInstance().getDeviceName());

                NCheckServiceObject<Device> addDeviceResponse = MainController.getInstance().getDataService().addDevice(-1L, device);
                if (addDeviceResponse.getCode() == ReturnCode.Ok)
                {
                    DeviceSettings.setDevice(addDeviceResponse.getValue());

                    // A Blocked device moves to DeviceNotEnabled; any other returned status counts
                    // as enabled and reloads peripherals and pairs as of now. Falling back to
                    // ServerVersionCompatible below makes the next call re-register and so re-read
                    // the status.
                    if (DeviceSettings.getDevice().getStatus() == DeviceStatus.Blocked)
                    {
                        AppSettings.setState(AppState.DeviceNotEnabled);
                    }
                    else
                    {
                        AppLogger.logInfo(TAG, "Device not enabled");
                        AppSettings.setState(AppState.DeviceEnabled);
                        PeripheralManager.getInstance().updatePeripherals();
                        PeripheralManager.getInstance().reloadPairs(new Date());
                    }
                }
                else
                {
                    AppLogger.logInfo(TAG, "Issues in adding device");
                    return getString(R.string.issues_in_adding_device);
                }
            }

            if (AppSettings.getState() == AppState.DeviceNotEnabled)
            {
                //Device not enabled, try again later
                AppSettings.setState(AppState.ServerVersionCompatible);
                return getString(R.string.client_not_enabled);
            }

            if (AppSettings.getState() == AppState.DeviceEnabled)
            {
                //Load user groups
                AppState result = AppSettings.loadAllCommonUsersGroup() ? AppState.UserGroupsInitialized : AppState.UserGroupInitilizationFailed;

                // On failure the check below sets DeviceEnabled again, so the next call retries
                // only the group load.
                if (result == AppState.UserGroupInitilizationFailed)
                    AppLogger.logInfo(TAG, "Failed to retrive  user groups!");

                AppSettings.setState(result);
            }

            if (AppSettings.getState() == AppState.UserGroupInitilizationFailed)
            {
                //Failed to retrive users, and users groups, try again
                AppSettings.setState(AppState.DeviceEnabled);
                return getString(R.string.initializing_failed);
            }


            if (AppSettings.getState() == AppState.UserGroupsInitialized)
            {
                //prepare for sending request to server, to claim for sessionId and checkout, if client present on server
                InitRequest initRequest = new InitRequest();
                // Customer id and device id travel as strings.
                initRequest.setCustomerId(String.valueOf(AppSettings.getDeviceId()));
                initRequest.setDeviceId(String.valueOf(DeviceSettings.getDevice().getDeviceId()));
                NCheckServiceObject<InitReply> response = MainController.getInstance().getDataService().initSession(initRequest);
                if (response.getCode() == ReturnCode.Ok)
                {
                    //Success
                    if (response.getValue().getStatus() == InitReplyStatus.Accepted)
                    {
                        // The reply's session id is stored through setServerVersion and its
                        // heartbeat interval through setSessionId. The loop reads them back as the
                        // status request's session id and as the ping period.
                        AppSettings.setServerVersion(response.getValue().getSessionId());
                        AppSettings.setSessionId(response.getValue().getHeartBeatIntervalInMillisecond());

                        PeripheralManager.getInstance().attachEnabledPeripherals();
                        AppSettings.setState(AppState.SessionInitialized);
                        return getString(R.string.session_initialized);
                    }
                    else
                    {
                        //state is kept, try again later
                        AppLogger.logInfo(TAG, "Session initialization failed!");
                        return getString(R.string.session_initialization_failed);
                    }
                } else {
                    // A non-Ok reply costs one extra call. The next call finds
                    // SesionInitializingFailed, resets to UserGroupsInitialized and returns
                    // without contacting the server; the call after that tries initSession again.
                    AppSettings.setState(AppState.SesionInitializingFailed);
                    AppLogger.logInfo(TAG, "Issues in session initialization!");
                    return getString(R.string.session_initializing_failed);
                }
            }

            if (AppSettings.getState() == AppState.SesionInitializingFailed)
            {
                //Failed to initialize session, try again
                AppSettings.setState(AppState.UserGroupsInitialized);
                return getString(R.string.server_did_not_send_information_for_client);
            }
        } catch (Exception ex) {
            // Covers any exception, including a null reply from addDevice or initSession; the
            // state is left as it was at that point.
            return getString(R.string.cannot_connect_to_server);
        }
        // Reached when the state matched none of the steps, for example when the session is
        // already initialized.
        return getString(R.string.client_synchronized);
    }

    /**
     * The entry's description carries the database GUID. A value different from the stored one
     * (compared case-sensitively) resets app state, the user cache and peripheral timing and
     * stores the new GUID, but only while offline mode is off. With offline support in ONLINE
     * mode, the offline repository is reopened for it. DbGuid is then marked pending.
     */
    private void onDbGuidChanged(UpdatedEntityData updatedEntityData)
    {
        //Flush all data and initialize the repository again
        if (updatedEntityData != null && updatedEntityData.getDescription() != null && !updatedEntityData.getDescription().equals(SettingsManager.getInstance().getLastOfflineGuid()))
        {
            if (!AppSettings.isOfflineEnabled())
            {
                AppLogger.logInfo(TAG, "Db changed");
                AppLogger.logInfo(TAG, "Last GUID:" + SettingsManager.getInstance().getLastOfflineGuid());
                AppSettings.resetState();
                ActiveUserCache.getInstance().reset();
                PeripheralManager.getInstance().resetLastUpdateTime();
                SettingsManager.getInstance().setLastOfflineGuid(updatedEntityData.getDescription());

                if (SettingsManager.getInstance().getApplicationMode() == OperationMode.ONLINE && SettingsManager.getInstance().isOfflineSupport())
                    OfflineDataManager.getInstance().initializeRepository(SettingsManager.getInstance().getLastOfflineGuid());

                AppSettings.addPendingEntity(EntityEnum.DbGuid);
            }
        }
    }

    /**
     * The description is a group id in decimal; it is compared as a string with the stored id, so
     * "5" matches a stored 5. On a change the id is stored, user and peripheral caches are reset,
     * the offline store moves to that group and DeviceUserGroup is marked pending. A non-numeric
     * description makes Long.valueOf throw NumberFormatException.
     */
    private void onGroupChanged(UpdatedEntityData updatedEntityData)
    {
        if (updatedEntityData != null && updatedEntityData.getDescription() != null && !updatedEntityData.getDescription().equals(String.valueOf(SettingsManager.getInstance().getLastGroupId())))
        {
            AppLogger.logInfo(TAG, "Group changed");
            SettingsManager.getInstance().setLastGroupId(Long.valueOf(updatedEntityData.getDescription()));
            ActiveUserCache.getInstance().reset();
            PeripheralManager.getInstance().resetLastUpdateTime();

            OfflineDataManager.getInstance().changeGroup(Long.valueOf(updatedEntityData.getDescription()));
            AppSettings.addPendingEntity(EntityEnum.DeviceUserGroup);
        }
    }


    private void onSettingsChanged(UpdatedEntityData updatedEntityData)
    {
        //Only react to changes more than one second newer than the last update
        if (AppSettings.lastUpdate.getTime() + 1000 < updatedEntityData.getTimeStamp().getTime())
        {
            // For example, with lastUpdate at 5000 ms a time stamp of 5900 is ignored, while 6200
            // fetches the settings modified since 5000. saveSettings receives the notice's time
            // stamp. With offline support in ONLINE mode and offline mode off, the settings are
            // also saved to the offline store. Settings is marked pending even when the fetch
            // fails.
            NCheckServiceObject<List<DbSetting>> settingsResponse = MainController.getInstance().getDataService().getSettingsModifiedSince(String.valueOf(AppSettings.getDeviceId()), "", "", AppSettings.lastUpdate);
            if (settingsResponse != null && settingsResponse.getCode() == ReturnCode.Ok && settingsResponse.getValue() != null)
            {
                AppSettings.saveSettings(settingsResponse.getValue(), getApplicationContext(), updatedEntityData.getTimeStamp().getTime());

                if (SettingsManager.getInstance().isOfflineSupport() && SettingsManager.getInstance().getApplicationMode() == OperationMode.ONLINE && !AppSettings.isOfflineEnabled())
                {
                    OfflineDataManager.getInstance().saveSettings(settingsResponse.getValue());
                }

            }

            AppLogger.logInfo(TAG, "Settings change time:" + updatedEntityData.getTimeStamp());
            AppSettings.addPendingEntity(EntityEnum.Settings);
        }
    }

    private void onEventLogChanged(UpdatedEntityData updatedEntityData)
    {
        if (!eventLogUpdating)
        {
            //Compare against the time stamp truncated to whole seconds
            if (ActiveUserCache.getInstance().getLastStatusUpdateTime().getTime() < (updatedEntityData.getTimeStamp().getTime() / 1000) * 1000)
            {
                // For example, a time stamp of 12345678 ms compares as 12345000, and statuses are
                // refreshed up to that truncated time; EventLog is marked pending only when a
                // refresh ran.
                eventLogUpdating = true;
                ActiveUserCache.getInstance().updateUserStatuses(new Date((updatedEntityData.getTimeStamp().getTime() / 1000) * 1000));
                eventLogUpdating = false;

                AppLogger.logInfo(TAG, "Eventlog change time:"+ updatedEntityData.getTimeStamp());
                AppSettings.addPendingEntity(EntityEnum.EventLog);
            }
        }
    }

    private void onUserChanged(UpdatedEntityData updatedEntityData)
    {
        // The offline user store is updated on every User notice, before and independently of the
        // guard and time check below.
        if (SettingsManager.getInstance().isOfflineSupport() && SettingsManager.getInstance().getApplicationMode() == OperationMode.ONLINE && !AppSettings.isOfflineEnabled())
        {
            OfflineDataManager.getInstance().updateUsers(updatedEntityData.getTimeStamp().getTime(), SettingsManager.getInstance().getLastOfflineGuid());
        }
        if (!userUpdating)
        {
            //Compare against the time stamp truncated to whole seconds
            if (ActiveUserCache.getInstance().getLastLoadTime().getTime() < (updatedEntityData.getTimeStamp().getTime() / 1000) * 1000)
            {
                // For example, with the last load at 9000 ms, a time stamp of 9400 truncates to
                // 9000 and is skipped, while 10200 truncates to 10000 and reloads the list up to
                // 10000.
                userUpdating = true;
                ActiveUserCache.getInstance().updateUserList(new Date((updatedEntityData.getTimeStamp().getTime() / 1000) * 1000));
                userUpdating = false;

                AppLogger.logInfo(TAG, "User change time:" + updatedEntityData.getTimeStamp());
                AppSettings.addPendingEntity(EntityEnum.User);
            }
        }
    }


    private void onDeleteLogChanged(UpdatedEntityData updatedEntityData)
    {
        //Only react to changes more than one second newer than the last processed deletion
        if (deleteLogTime + 1000 < updatedEntityData.getTimeStamp().getTime())
        {

            // Fetches deletions since the watermark. After sorting, the first entry's deletion
            // time becomes the new watermark, so a later notice only fetches deletions from that
            // time on.
            NCheckServiceObject<List<DeleteLog>> deleteLogResponse = MainController.getInstance().getDataService().getDeleteLogs(String.valueOf(AppSettings.getDeviceId()), new Date(deleteLogTime), -1, -1);
            if (deleteLogResponse != null && deleteLogResponse.Code == ReturnCode.Ok && deleteLogResponse.ReturnValue != null)
            {
                // Sorted newest first: deletion times 100, 300 and 200 become 300, 200, 100. The
                // raw Comparator casts each element and delegates to compareByDeletedTime.
                List<DeleteLog> deleteLogs = deleteLogResponse.getValue();
                // newest deletion first
                Collections.sort(deleteLogs, new Comparator() {
                    public int compareByDeletedTime(DeleteLog first, DeleteLog second) {
                        return Long.compare(second.getDeletedTime().getTime(), first.getDeletedTime().getTime());
                    }

                    @Override
                    public int compare(Object lhs, Object rhs) {
                        return compareByDeletedTime((DeleteLog)lhs, (DeleteLog)rhs);
                    }
                });

                // An empty list leaves the watermark unchanged and marks nothing pending.
                if (deleteLogs.size() > 0)
                {
                    deleteLogTime = deleteLogs.get(0).getDeletedTime().getTime();

                    for (DeleteLog deleteLog : deleteLogs)
                    {
                        // Only User, PeripheralMapping and UserGroupUser entries act; other entity
                        // types match no case.
                        switch (deleteLog.getEntityType())
                        {
                            case User:
                                ActiveUserCache.getInstance().removeUser(deleteLog.getEntityId());

                                if (SettingsManager.getInstance().isOfflineSupport() && SettingsManager.getInstance().getApplicationMode() == OperationMode.ONLINE && !AppSettings.isOfflineEnabled())
                                    OfflineDataManager.getInstance().deleteUserData(deleteLog.getEntityId());
                                break;
                            case PeripheralMapping:
                                PeripheralManager.getInstance().reloadPairs(deleteLog.getDeletedTime());

                                if (SettingsManager.getInstance().isOfflineSupport() && SettingsManager.getInstance().getApplicationMode() == OperationMode.ONLINE && !AppSettings.isOfflineEnabled())
                                {
                                    OfflineDataManager.getInstance().syncPeripheralPairs();
                                }
                                break;

                            case UserGroupUser:
                                // For UserGroupUser, the description holds the group id. The user
                                // is removed when that group is the stored one, or when both ids
                                // are negative, since && binds tighter than ||: stored -1 with
                                // group -7 matches, stored 4 with group -7 does not.
                                long groupId = Long.valueOf(deleteLog.getDescription());
                                long userId = deleteLog.getEntityId();

                                if (SettingsManager.getInstance().getLastGroupId() < 0 && groupId < 0 || groupId == SettingsManager.getInstance().getLastGroupId())
                                {
                                    AppLogger.logInfo(TAG, "User removed from the group");
                                    ActiveUserCache.getInstance().removeUser(deleteLog.getEntityId());

                                    OfflineDataManager.getInstance().removeUserFromGroup(userId, groupId);
                                }
                                break;
                        }
                    }

                    AppLogger.logInfo(TAG, "Deleted items available time:" + updatedEntityData.getTimeStamp());
                    AppSettings.addPendingEntity(EntityEnum.DeleteLog);
                }
            }
        }
    }

    private void onPeripheralChanged(UpdatedEntityData updatedEntityData)
    {
        //Compare against the time stamp truncated to whole seconds
        if (PeripheralManager.getInstance().getLastUpdateTime().getTime() < (updatedEntityData.getTimeStamp().getTime() / 1000) * 1000)
        {
            // Runs only when the notice, truncated to whole seconds, is newer than
            // PeripheralManager's last update. With offline support in ONLINE mode and offline
            // mode off, the offline copy is synced too.
            PeripheralManager.getInstance().updatePeripherals();

            if (SettingsManager.getInstance().isOfflineSupport() && SettingsManager.getInstance().getApplicationMode() == OperationMode.ONLINE && !AppSettings.isOfflineEnabled())
            {
                OfflineDataManager.getInstance().syncPeripherals();
            }

            AppLogger.logInfo(TAG, "Peripheral Change time:" + updatedEntityData.getTimeStamp());
            AppSettings.addPendingEntity(EntityEnum.Peripheral);
        }
    }

    private void onExternalExecutableChanged(UpdatedEntityData updatedEntityData)
    {
        // refreshExecutables decides from the time stamp whether to reload; its result alone
        // controls whether ExternalExecutable is marked pending.
        if (ExternalExecutables.refreshExecutables(updatedEntityData.getTimeStamp()))
        {
            AppLogger.logInfo(TAG, "External executables change time:" + updatedEntityData.getTimeStamp());
            AppSettings.addPendingEntity(EntityEnum.ExternalExecutable);
        }
    }

    private void onPeripheralMappingChanged(UpdatedEntityData updatedEntityData)
    {
        Date updateModDate = new Date(updatedEntityData.getTimeStamp().getTime());
        // Reloads pairs only when the notice is more than one second newer than the latest pair
        // modification date. For example, with the latest date at 20000 ms, a notice at 20800 is
        // skipped and one at 21500 reloads from 21500.
        if (PeripheralManager.getInstance().getLatestModifiedDate().getTime() + 1000 < updatedEntityData.getTimeStamp().getTime())
        {
            PeripheralManager.getInstance().reloadPairs(updateModDate);
            AppLogger.logInfo(TAG, "Peripheral Pairing data received :" + DateUtils.DATE_TIME_FORMAT.format(updatedEntityData.getTimeStamp()));
            if (SettingsManager.getInstance().isOfflineSupport() && SettingsManager.getInstance().getApplicationMode() == OperationMode.ONLINE && !AppSettings.isOfflineEnabled())
            {
                OfflineDataManager.getInstance().syncPeripheralPairs();
            }

            AppSettings.addPendingEntity(EntityEnum.PeripheralMapping);
        }
    }

    /**
     * Takes the value of the first GUID setting returned for the customer as the database GUID.
     * OfflineDataManager.syncEventLogs is then called with that GUID, the customer id and this
     * device's id and code. Its outcome is only logged, and the GUID is returned either way. null
     * comes back when the reply is missing, not Ok, valueless or empty.
     */
    private String syncOfflineRecords()
    {
        //Get Database GUID and synchronize
        NCheckServiceObject<List<DbSetting>> dbDuidReply = MainController.getInstance().getDataService().getSettings(String.valueOf(AppSettings.getDeviceId()), String.valueOf(-1), "", "GUID");

        if (dbDuidReply != null && dbDuidReply.getCode() == ReturnCode.Ok && dbDuidReply.getValue() != null)
        {
            List<DbSetting> dbSettings = dbDuidReply.getValue();
            if (dbSettings.size() > 0)
            {
                String guid = dbSettings.get(0).getSettingsValue();

                if (OfflineDataManager.getInstance().syncEventLogs(String.valueOf(AppSettings.getDeviceId()), String.valueOf(DeviceSettings.getDevice().getDeviceId()), String.valueOf(DeviceSettings.getDevice().getDeviceCode()), guid))
                {
                    AppLogger.logInfo(TAG, "Synchronize offline records synchronized");
                }
                else
                {
                    AppLogger.logInfo(TAG, "Synchronize offline records failed!");
                }

                return guid;
            }
        }

        return null;
    }
}
