/*
 * Owns the single application controller. initialize creates the instance, which starts the
 * biometric client and session state and builds a device identifier, then configures the remote
 * server from SettingsManager, opens the local data service, sets the operation mode and starts
 * OfflineDataManager. Progress and sync callbacks from the data layer become broadcasts on one
 * shared Intent, which carries a SyncStage name and, for updates, an "Update" percentage, where -1
 * marks a finished update. Standalone mode reports through the DataAdapter matcher listener and
 * online mode through updateListener. refreshSettings reapplies settings after they change and
 * marks them unvalidated.
 */
package com.pelnenor.ncheck.control;

import android.content.Context;
import android.content.Intent;

import com.pelnenor.biometrics.client.NBiometricClient;
import com.pelnenor.ncheck.dataService.DataAdapter;
import com.pelnenor.ncheck.dataService.remote.ServerConfig;
import com.pelnenor.ncheck.dataService.enrollment.OfflineDataManager;
import com.pelnenor.ncheck.dataService.service.BiometricMatcher;
import com.pelnenor.ncheck.dataService.util.OperationMode;
import com.pelnenor.ncheck.logging.AppLogger;
import com.pelnenor.ncheck.logging.AppStorage;
import com.pelnenor.ncheck.logging.SettingsManager;
import com.pelnenor.ncheck.ui.activity.util.SessionState;

public final class MainController {
	private static final String TAG = "f";
	/**
	 * One Intent is reused for every broadcast, so extras from earlier broadcasts stay on it. Each
	 * broadcast puts its own sync stage on it.
	 */
	private static final Intent broadcastIntent = new Intent(MainController.class.getSimpleName());
	private static MainController instance;
	private final NBiometricClient biometricClient;
	private final Context context;
	private final String deviceName, androidId;
	/**
	 * Only updateListener writes these, and only in online mode. Sync start sets synchronizing and
	 * clears synchronized, and the sync result stores the outcome and clears synchronizing.
	 */
	private boolean eventLogsSynchronized = false, eventLogsSynchronizing = false;

	public static MainController getInstance() {
		// Fails hard instead of returning null, so callers must run initialize first.
		if (instance == null) {
			throw new AssertionError("Initialize the MainController before getInstance");
		}
		return instance;
	}

	public static void initialize(Context context) {
		// The instance is created first because the listeners registered below call getInstance to
		// reach the context.
		instance = new MainController(context);
		SettingsManager settings = SettingsManager.getInstance();
		boolean changed =
				DataAdapter.setServerConfig(new ServerConfig(settings.getIpAddress(), Integer.valueOf(settings.getPort()),
						settings.getShortTimeout(), settings.getTimeout()));
		AppLogger.logInfo(TAG, changed ? "Host data service initialized" : "Host data service not initialized!");
		DataAdapter.initialize(context, AppStorage.APP_DIR, new BiometricMatcher.ProgressListener() {

			@Override
			public void onProgress(int percentage) {
				if (SettingsManager.getInstance().getApplicationMode() == OperationMode.STANDALONE) {
					broadcastIntent.putExtra(OfflineDataManager.SyncStage.class.getSimpleName(),
							OfflineDataManager.SyncStage.UPDATE.name());
					// Percentages below 100 pass through unchanged. 100 or more are sent as -1, so
					// 100 becomes -1, the same finished marker that online mode sends from
					// onUpdateFinished.
					if (percentage < 100)
						broadcastIntent.putExtra("Update", percentage);
					else
						broadcastIntent.putExtra("Update", -1);
					getInstance().context.sendBroadcast(broadcastIntent);
				}
			}
		});
		AppLogger.logInfo(TAG, "Local data service initialized");
		DataAdapter.setOperationMode(SettingsManager.getInstance().getApplicationMode());
		OfflineDataManager.init(context, updateListener);
		// The repository is reopened only when offline support is on and a previous offline guid
		// was saved.
		if (settings.isOfflineSupport() && settings.getLastOfflineGuid() != null) {
			OfflineDataManager.getInstance().initializeRepository(settings.getLastOfflineGuid());
		}
	}

	public static boolean isInitialized() {
		return instance != null;
	}

	private MainController(Context context) {
		AppLogger.logInfo(TAG, "Start initializing the main controller");
		this.biometricClient = new NBiometricClient();
		this.biometricClient.setUseDeviceManager(true);
		this.biometricClient.initialize();
		SessionState.initialize(context);
		this.context = context;
		String buildString = android.os.Build.MANUFACTURER + "-" + android.os.Build.PRODUCT;
		// Produces MANUFACTURER-PRODUCT-RA followed by the secure ANDROID_ID, while deviceName
		// keeps only MANUFACTURER-PRODUCT.
		this.androidId = buildString + "-RA" + android.provider.Settings.Secure.getString(this.context.getContentResolver(),
				android.provider.Settings.Secure.ANDROID_ID);
		this.deviceName = buildString;
		AppLogger.logInfo(TAG, "AndroidId:" + androidId + " Name:" + deviceName);
	}

	public NBiometricClient getBiometricClient() {
		return biometricClient;
	}

	public String getAndroidId() {
		return androidId;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public boolean isEventLogsSynchronized() {
		return eventLogsSynchronized;
	}

	public boolean isEventLogsSynchronizing() {
		return eventLogsSynchronizing;
	}

	/**
	 * Each callback acts only in online mode. In standalone mode these events send no broadcast
	 * and leave the sync flags untouched.
	 */
	private static final OfflineDataManager.UpdateListener updateListener = new OfflineDataManager.UpdateListener() {

		@Override
		public void onUpdateFinished() {
			if (SettingsManager.getInstance().getApplicationMode() == OperationMode.ONLINE) {
				broadcastIntent.putExtra(OfflineDataManager.SyncStage.class.getSimpleName(),
						OfflineDataManager.SyncStage.UPDATE.name());
				broadcastIntent.putExtra("Update", -1);
				getInstance().context.sendBroadcast(broadcastIntent);
			}
		}

		@Override
		public void onProgress(int percentage) {
			if (SettingsManager.getInstance().getApplicationMode() == OperationMode.ONLINE) {
				AppLogger.logInfo(TAG, "Update percentage: " + percentage + "%");
				broadcastIntent.putExtra(OfflineDataManager.SyncStage.class.getSimpleName(),
						OfflineDataManager.SyncStage.UPDATE.name());
				broadcastIntent.putExtra("Update", percentage);
				getInstance().context.sendBroadcast(broadcastIntent);
			}
		}

		@Override
		public void onSyncResult(boolean synchronizedProperly) {
			if (SettingsManager.getInstance().getApplicationMode() == OperationMode.ONLINE) {
				instance.eventLogsSynchronized = synchronizedProperly;
				instance.eventLogsSynchronizing = false;
				broadcastIntent.putExtra(OfflineDataManager.SyncStage.class.getSimpleName(),
						OfflineDataManager.SyncStage.EVENTLOGS_SYNCHRONIZED.name());
				getInstance().context.sendBroadcast(broadcastIntent);
			}
		}

		@Override
		public void onSyncStarted() {
			if (SettingsManager.getInstance().getApplicationMode() == OperationMode.ONLINE) {
				instance.eventLogsSynchronizing = true;
				instance.eventLogsSynchronized = false;
				broadcastIntent.putExtra(OfflineDataManager.SyncStage.class.getSimpleName(),
						OfflineDataManager.SyncStage.EVENTLOGS_SYNCHRONIZING.name());
				getInstance().context.sendBroadcast(broadcastIntent);
			}
		}

		@Override
		public void onSyncProgress(int percentage) {
			if (SettingsManager.getInstance().getApplicationMode() == OperationMode.ONLINE) {
				// Sync progress goes out under the UPDATE stage with the same Update extra as data
				// updates, so the stage alone does not separate the two.
				broadcastIntent.putExtra(OfflineDataManager.SyncStage.class.getSimpleName(),
						OfflineDataManager.SyncStage.UPDATE.name());
				AppLogger.logInfo(TAG, "Initialization percentage: " + percentage + "%");
				broadcastIntent.putExtra("Update", percentage);
				getInstance().context.sendBroadcast(broadcastIntent);
			}
		}
	};

	public DataAdapter getDataService() {
		return DataAdapter.getDatabase();
	}

	/**
	 * Reapplies the server address, credentials and operation mode from SettingsManager, reloads
	 * the identification switches, and ends with the app state set to SettingsNotValidated.
	 */
	public void refreshSettings() {
		SettingsManager settings = SettingsManager.getInstance();
		boolean changed = DataAdapter.setServerConfig(new ServerConfig(settings.getIpAddress(), Integer.valueOf(settings.getPort()),
				settings.getShortTimeout(), settings.getTimeout()));
		DataAdapter.setCredentials("user", settings.getClientKey());
		AppLogger.logInfo(TAG, changed ? "Server address changed" : "Server address not changed");
		changed = DataAdapter.setOperationMode(SettingsManager.getInstance().getApplicationMode());
		AppLogger.logInfo(TAG, changed ? "Mode changed" : "Mode not changed");
		// This value only chooses the log message below, and nothing else reads it.
		changed = DataAdapter.getDatabase() == null && settings.isOfflineSupport();
		AppLogger.logInfo(TAG, changed ? "Offline enabled" : "Offline status not changed");
		DeviceSettings.loadIdentificationStates();

		AppSettings.setState(AppState.SettingsNotValidated);
	}
}
