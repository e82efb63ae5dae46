/*
 * Process-wide static store of runtime session data and server-provided settings. Runtime values
 * such as state, ids, server version, offline flag, user counts and pending entities live in
 * static fields shared across callers. Settings pushed by the server are written by saveSettings
 * into the default SharedPreferences as strings. The typed getters read them back, applying a
 * default when a key is absent and parsing the string into a number, enum or boolean.
 * loadAllCommonUsersGroup queries the data service to fill the id that getAllCommonUsersGroupId
 * later returns.
 */
package com.pelnenor.ncheck.control;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.pelnenor.biometrics.NLivenessMode;
import com.pelnenor.biometrics.NTemplateSize;
import com.pelnenor.ncheck.dataService.bo.DbSetting;
import com.pelnenor.ncheck.dataService.bo.SettingsEnum;
import com.pelnenor.ncheck.dataService.bo.UserGroupWithTasks;
import com.pelnenor.ncheck.dataService.bo.common.UserGroupRole;
import com.pelnenor.ncheck.dataService.bo.util.EntityEnum;
import com.pelnenor.ncheck.dataService.bo.util.NCheckServiceObject;
import com.pelnenor.ncheck.dataService.bo.util.ReturnCode;
import com.pelnenor.ncheck.dataService.bo.util.UserStatusFlag;
import com.pelnenor.ncheck.dataService.bo.util.UserStatusFlagCountpair;
import com.pelnenor.ncheck.dataService.util.DateUtils;
import com.pelnenor.ncheck.logging.AppLogger;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class AppSettings {
	private final static String logTag = "a";

	private static AppState state;
	private static long sessionId;
	private static long deviceId;
	private static long allCommonUsersGroupId;
	private static boolean settingsReady;
	private static String serverVersion;
	private static boolean offlineEnabled;
	private static int enabledCount, checkedInCount, notCheckedInCount;
	/**
	 * Entities collected until drainPendingEntities hands them over; duplicates collapse because
	 * it is a set.
	 */
	private static Set<EntityEnum> pendingEntities = new HashSet<EntityEnum>();
	/**
	 * Starts at and is reset to DateUtils.EPOCH; saveSettings sets it to the timestamp it is
	 * given.
	 */
	public static Date lastUpdate = DateUtils.EPOCH;

	private AppSettings() {
		// make sure it is not instantiated
	}

	/**
	 * Resets only lastUpdate, state and the offline flag; ids, session, counts, pending entities
	 * and the common-users group id keep their values.
	 */
	public static void resetState() {
		lastUpdate = DateUtils.EPOCH;
		state = AppState.SettingsNotValidated;
		offlineEnabled = false;
	}

	public static long getSessionId() {
		return sessionId;
	}

	public static void setSessionId(long sessionId) {
		AppSettings.sessionId = sessionId;
	}

	public static long getDeviceId() {
		return deviceId;
	}

	public static void setDeviceId(long deviceId) {
		AppSettings.deviceId = deviceId;
	}

	public static boolean isSettingsReady() {
		return settingsReady;
	}

	public static void setSettingsReady(boolean settingsReady) {
		AppSettings.settingsReady = settingsReady;
	}

	public static void setState(AppState state) {
		AppSettings.state = state;
	}

	public static void addPendingEntity(EntityEnum entity) {
		pendingEntities.add(entity);
	}

	/**
	 * Swaps in a new empty set and returns the old one, so the caller gets every entity added so
	 * far and later adds go to the new set.
	 */
	public static Set<EntityEnum> drainPendingEntities() {
		Set<EntityEnum> pendings = pendingEntities;
		pendingEntities = new HashSet<EntityEnum>();
		return pendings;
	}

	public static AppState getState() {
		return state;
	}

	public static void setServerVersion(String serverVersion) {
		AppSettings.serverVersion = serverVersion;
	}

	public static String getServerVersion() {
		return serverVersion;
	}

	/**
	 * A null list leaves all three counts unchanged. Entries are found with indexOf on a probe
	 * pair, so matching depends on UserStatusFlagCountpair.equals.
	 */
	public static void updateUserCounts(List<UserStatusFlagCountpair> countpairs) {
		if (countpairs != null) {
			UserStatusFlagCountpair enabledPair = new UserStatusFlagCountpair();
			enabledPair.setUserStatus(UserStatusFlag.Enabled);
			int enbabledIndex = countpairs.indexOf(enabledPair);
			if (enbabledIndex >= 0) {
				enabledCount = countpairs.get(enbabledIndex).getCount();
			} else {
				// With no Enabled entry every count ends at zero, since checkedIn is capped at
				// enabledCount.
				enabledCount = 0;
			}

			// Reuses the same probe with a new status; the first lookup is already done, so
			// changing it does not affect that result.
			UserStatusFlagCountpair checkedInPair = enabledPair;
			checkedInPair.setUserStatus(UserStatusFlag.EnabledAndCheckedIn);
			int checkedInIndex = countpairs.indexOf(checkedInPair);
			if (checkedInIndex >= 0) {
				// Capped at enabledCount. Example: Enabled 10 with EnabledAndCheckedIn 12 gives
				// checkedIn 10 and notCheckedIn 0; Enabled 10 with EnabledAndCheckedIn 4 gives 4
				// and 6.
				checkedInCount = Math.min(enabledCount, countpairs.get(checkedInIndex).getCount());
			} else {
				checkedInCount = 0;
			}
			notCheckedInCount = Math.max(0, enabledCount - checkedInCount);
		}
	}

	public static boolean loadAllCommonUsersGroup() {
		// Queries with the device id held here at the time of the call.
		NCheckServiceObject<List<UserGroupWithTasks>> userGroups = MainController.getInstance().getDataService().getUserGroupsWithTasks(String.valueOf(AppSettings.getDeviceId()), -1, -1);

		if (userGroups != null && userGroups.getCode() == ReturnCode.Ok && userGroups.getValue() != null) {
			for (UserGroupWithTasks ugwt : userGroups.getValue()) {
				// Takes the first group with the AllCommonUsers role; if there is none, or the
				// call fails or returns no list, the stored id is left as it was and false is
				// returned.
				if (ugwt.getRole() == UserGroupRole.AllCommonUsers) {
					allCommonUsersGroupId = ugwt.getUserGroupId();
					return true;
				}
			}
		}
		return false;
	}

	public static long getAllCommonUsersGroupId() {
		return allCommonUsersGroupId;
	}

	/**
	 * Order is enabled, checked in, not checked in, as last computed by updateUserCounts; all zero
	 * before the first update.
	 */
	public static int[] getUserStatusCounts() {
		return new int[] { enabledCount, checkedInCount, notCheckedInCount };
	}

	public static void saveSettings(List<DbSetting> setings, Context context, long lastUpdate) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor e = pref.edit();
		for (DbSetting setting : setings) {
			try {
				// valueOf needs an exact constant name, so a known key is written under the same
				// text it arrived with.
				SettingsEnum settingsKey = SettingsEnum.valueOf(setting.getSettingsKey());
				String settingsValue = setting.getSettingsValue();
				e.putString(settingsKey.name(), settingsValue);
				AppLogger.logInfo(logTag, settingsKey.name() + " " + settingsValue);
			} catch (IllegalArgumentException ex) {
				AppLogger.logInfo(logTag, "Settings not available\n" + ex.toString());
				// Unknown keys are still saved under their raw key; only the log line differs.
				e.putString(setting.getSettingsKey(), setting.getSettingsValue());
			}
		}
		// commit writes synchronously, so the getters below see the new values once this returns;
		// lastUpdate changes only after that.
		e.commit();
		AppSettings.lastUpdate = new Date(lastUpdate);
	}

	public static void setOfflineEnabled(boolean offlineEnabled) {
		AppSettings.offlineEnabled = offlineEnabled;
	}

	public static boolean isOfflineEnabled() {
		return offlineEnabled;
	}

	public static int getFingerThreshold(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// Values are stored as strings, so a non-numeric value makes Integer.valueOf throw
		// NumberFormatException; a missing key gives 50.
		return Integer.valueOf(pref.getString(SettingsEnum.FINGERTHRESHOULD.name(), "50"));
	}

	public static int getFaceQualityThreshold(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		String qualityThreshold = pref.getString(SettingsEnum.FACETHRESHOULD.name(), "40");
		AppLogger.logInfo(logTag, "Quality threshold:" + qualityThreshold);
		return Integer.valueOf(qualityThreshold);
	}

	public static NTemplateSize getFaceTemplateSize(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// Upper-cased with an English locale so a stored 'large' matches LARGE whatever the device
		// language; text naming no NTemplateSize constant throws.
		String templateSizeString = pref.getString(SettingsEnum.FACETEMPLATESIZE.name(), NTemplateSize.LARGE.name()).toUpperCase(Locale.ENGLISH);
		AppLogger.logInfo(logTag, "Template Size:" + templateSizeString);
		return NTemplateSize.valueOf(templateSizeString);
	}

	public static int getFaceConfidenceThreshold(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		String confidenceThreshold = pref.getString(SettingsEnum.FACECONFIDENCE.name(), "40");
		AppLogger.logInfo(logTag, "Confidence threshold:" + confidenceThreshold);
		return Integer.valueOf(confidenceThreshold);
	}

	public static int getLivenessThreshold(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		String livenessThreshold = pref.getString(SettingsEnum.LIVENESSTHRESHOULD.name(), "50");
		AppLogger.logInfo(logTag, "Liveness threshold:" + livenessThreshold);
		return Integer.valueOf(livenessThreshold);
	}

	public static NLivenessMode getLivenessMode(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		String livenessMode = pref.getString(SettingsEnum.LIVENESSMODE.name(), "0");
		AppLogger.logInfo(logTag, "Liveness:" + livenessMode);
		// Codes 1 to 5 map to the modes below; 0, a missing key and any other number give NONE,
		// while a non-numeric value throws.
		switch (Integer.valueOf(livenessMode)) {
		case 1:
			return NLivenessMode.PASSIVE;
		case 2:
			return NLivenessMode.ACTIVE;
		case 3:
			return NLivenessMode.PASSIVE_AND_ACTIVE;
		case 4:
			return NLivenessMode.SIMPLE;
		case 5:
			return NLivenessMode.CUSTOM;
		default:
			return NLivenessMode.NONE;
		}
	}

	public static int getIrisThreshold(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		return Integer.valueOf(pref.getString(SettingsEnum.IRISTHRESHOULD.name(), "50"));
	}

	public static boolean isSaveErrorModalities(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		String value = pref.getString(SettingsEnum.SAVEERRORMODALTIES.name(), "true");
		// Boolean.valueOf gives true only for 'true' in any letter case; any other stored text
		// reads as false.
		return Boolean.valueOf(value);
	}

	public static boolean isSaveEventLogImages(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		String value = pref.getString(SettingsEnum.SAVEEVENTLOGIMAGES.name(), "true");
		return Boolean.valueOf(value);
	}

	public static boolean isShowDeviceNews(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		String value = pref.getString(SettingsEnum.SHOWDEVICENEWS.name(), "false");
		return Boolean.valueOf(value);
	}

	public static String getDeviceNews(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// Empty string when no news has been saved.
		return pref.getString(SettingsEnum.DEVICENEWS.name(), "");
	}
}
