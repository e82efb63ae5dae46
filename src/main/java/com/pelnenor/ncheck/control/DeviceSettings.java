/*
 * Holds process-wide device state in static fields: screen size and a tablet flag measured once
 * from the default display, the last known location, the current device record and identifier, and
 * a per-type map of enabled identification methods. initialize must run before anything reads the
 * tablet flag, screen size or identification map, and loadIdentificationStates later re-reads only
 * the map from SettingsManager. Each isXEnabled check combines that stored switch with the live
 * disabled state of the matching peripheral from PeripheralManager. The face capture camera choice
 * is kept apart from the static fields, in the default SharedPreferences.
 */
package com.pelnenor.ncheck.control;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.pelnenor.ncheck.dataService.bo.Device;
import com.pelnenor.ncheck.dataService.bo.common.IdentificationType;
import com.pelnenor.ncheck.logging.AppLogger;
import com.pelnenor.ncheck.logging.SettingsManager;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class DeviceSettings {
	private static final String TAG = "d";
	/**
	 * Captured once by initialize in the orientation the display had at that moment, and never
	 * swapped when the screen later rotates.
	 */
	private static int screenWidth;
	private static int screenHeight;
	/**
	 * True when the device's natural orientation is landscape; only initialize sets it.
	 */
	private static boolean tablet;
	private static Device device;
	private static double latitude;
	private static double longitude;
	private static double altitude;
	/**
	 * Filled by initialize and loadIdentificationStates with one entry for each of the six
	 * identification types they read. The isXEnabled getters unbox these values, so one of those
	 * calls must have run first, or the lookup yields null and unboxing throws.
	 */
	private static Map<IdentificationType, Boolean> enabledIdentifications = new HashMap<IdentificationType, Boolean>();
	private static String identifier;

	public static boolean isTablet() {
		return tablet;
	}

	/**
	 * Pairs the rotation read from the given display now with the width and height stored at
	 * initialize, so the size is the startup size, not the display's current one.
	 */
	public static DisplayInfo getDisplayInfo(Display display) {
		return new DisplayInfo(display.getRotation(), screenWidth, screenHeight);
	}

	public static void setLatitude(double latitude) {
		DeviceSettings.latitude = latitude;
	}
	
	public static void setLongitude(double longitude) {
		DeviceSettings.longitude = longitude;
	}
	
	public static void setAltitude(double altitude) {
		DeviceSettings.altitude = altitude;
	}
	
	public static String getLatitudeText() {
		// Locale.US keeps a dot as the decimal separator. The width of 9 pads short values with
		// leading spaces, which trim removes, so 1.5 becomes "1.500000".
		return String.format(Locale.US, "%9.6f", latitude).trim();
	}
	
	public static double getLatitude() {
		return latitude;
	}
	
	public static String getLongitudeText() {
		return String.format(Locale.US, "%9.6f", longitude).trim();
	}
	public static double getLongitude() {
		return longitude;
	}
	
	public static String getAltitudeText() {
		return String.format(Locale.US, "%9.6f", altitude).trim();
	}
	
	public static double getAltitude() {
		return altitude;
	}
	
	public static class DisplayInfo {
		private int rotation, height, width;
		public DisplayInfo(int rotation, int width, int height) {
			this.rotation = rotation;
			this.height = height;
			this.width = width;
		}

		public int getRotationDegrees() {
			// Maps the Surface rotation constant to degrees, and any unknown value falls back to
			// 0.
			switch (rotation) {
			case Surface.ROTATION_90:
				return 90;
			case Surface.ROTATION_180:
				return 180;
			case Surface.ROTATION_270:
				return 270;
			case Surface.ROTATION_0:
			default:
				return 0;
			}
		}

		public boolean isPortrait() {
			// For tablets, rotations 0 and 180 count as portrait, while for other devices only 90
			// and 270 do.
			if (isTablet() && (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180)) {
				return true;
			} else if (!isTablet() && (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270)) {
				return true;
			}

			return false;
		}

		public int getWidth() {
			return width;
		}

		public int getHeight() {
			return height;
		}
	}

	public static void initialize(Context context) {
		Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		// The rotation tells whether the measured size is in natural orientation. Example: at
		// rotation 0 a 1280x800 size has height below width, so tablet is true; at rotation 90 the
		// same 1280x800 size means the natural orientation is portrait, so tablet is false.
		int rotation = display.getRotation();
		Point size = new Point();
		display.getSize(size);
		screenWidth = size.x;
		screenHeight = size.y;
		// A device whose natural orientation is landscape is treated as a tablet
		tablet = rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180 ? screenHeight < screenWidth : screenHeight > screenWidth;
		
		AppLogger.logInfo(TAG, "Is Tab Device: " + tablet);

		// Fills the same six entries that loadIdentificationStates overwrites later.
		enabledIdentifications.put(IdentificationType.Face, SettingsManager.getInstance().isIdentificationEnabled(IdentificationType.Face));
		enabledIdentifications.put(IdentificationType.Fp, SettingsManager.getInstance().isIdentificationEnabled(IdentificationType.Fp));
		enabledIdentifications.put(IdentificationType.Iris, SettingsManager.getInstance().isIdentificationEnabled(IdentificationType.Iris));
		enabledIdentifications.put(IdentificationType.RfidTag, SettingsManager.getInstance().isIdentificationEnabled(IdentificationType.RfidTag));
		enabledIdentifications.put(IdentificationType.Barcode, SettingsManager.getInstance().isIdentificationEnabled(IdentificationType.Barcode));
		enabledIdentifications.put(IdentificationType.Password, SettingsManager.getInstance().isIdentificationEnabled(IdentificationType.Password));
	}

	/**
	 * Re-reads the six identification switches from SettingsManager and replaces the earlier
	 * entries. MainController.refreshSettings calls it after settings change.
	 */
	public static void loadIdentificationStates() {
		enabledIdentifications.put(IdentificationType.Face, SettingsManager.getInstance().isIdentificationEnabled(IdentificationType.Face));
		enabledIdentifications.put(IdentificationType.Fp, SettingsManager.getInstance().isIdentificationEnabled(IdentificationType.Fp));
		enabledIdentifications.put(IdentificationType.Iris, SettingsManager.getInstance().isIdentificationEnabled(IdentificationType.Iris));
		enabledIdentifications.put(IdentificationType.RfidTag, SettingsManager.getInstance().isIdentificationEnabled(IdentificationType.RfidTag));
		enabledIdentifications.put(IdentificationType.Barcode, SettingsManager.getInstance().isIdentificationEnabled(IdentificationType.Barcode));
		enabledIdentifications.put(IdentificationType.Password, SettingsManager.getInstance().isIdentificationEnabled(IdentificationType.Password));
	}

	public static int getFaceCaptureDeviceId(Context context) {
		// Falls back to 1 when no value has been saved yet.
		return PreferenceManager.getDefaultSharedPreferences(context).getInt("face_capture_device_id", 1);
	}

	public static int getFaceCaptureDeviceRotation(Context context) {
		// Falls back to 270 when no value has been saved. saveFaceCaptureDevice writes both keys
		// together.
		return PreferenceManager.getDefaultSharedPreferences(context).getInt("face_capture_device_rotation", 270);
	}

	public static void saveFaceCaptureDevice(Context context, int deviceId, int rotation) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("face_capture_device_id", deviceId);
		editor.putInt("face_capture_device_rotation", rotation);
		// commit writes synchronously, so both getters above see the new values as soon as this
		// returns.
		editor.commit();
	}

	public static boolean isFingerprintEnabled() {
		// True only if the stored switch is on and the fingerprint peripheral is not disabled. The
		// other isXEnabled methods follow the same pattern with their own peripheral, and the
		// password one checks the keyboard.
		return enabledIdentifications.get(IdentificationType.Fp) && !PeripheralManager.getInstance().getFingerprintPeripheral().isDisabled();
	}

	public static boolean isIrisEnabled() {
		return enabledIdentifications.get(IdentificationType.Iris) && !PeripheralManager.getInstance().getIrisPeripheral().isDisabled();
	}

	public static boolean isFaceEnabled() {
		return enabledIdentifications.get(IdentificationType.Face) && !PeripheralManager.getInstance().getCameraPeripheral().isDisabled();
	}

	public static boolean isBarcodeEnabled() {
		return enabledIdentifications.get(IdentificationType.Barcode) && !PeripheralManager.getInstance().getBarcodePeripheral().isDisabled();
	}

	public static boolean isRfidTagEnabled() {
		return enabledIdentifications.get(IdentificationType.RfidTag) && !PeripheralManager.getInstance().getRfidPeripheral().isDisabled();
	}

	public static boolean isPasswordEnabled() {
		return enabledIdentifications.get(IdentificationType.Password) && !PeripheralManager.getInstance().getKeyBoardPeripheral().isDisabled();
	}

	public static void setDevice(Device device) {
		DeviceSettings.device = device;
	}

	public static Device getDevice() {
		return device;
	}

	public static void setIdentifier(String identifier) {
		DeviceSettings.identifier = identifier;
	}

	public static String getIdentifier() {
		return identifier;
	}
}
