/*
 * Copies face, finger and iris extraction options onto an NBiometricClient from AppSettings and
 * the default shared preferences, using fixed defaults when a preference key is absent. Face setup
 * scales the minimal inter-ocular distance to the camera resolution it is given, and the finger
 * and iris step reports whether the client has a finger scanner.
 */
package com.pelnenor.ncheck.ui.activity.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.pelnenor.biometrics.NMatchingSpeed;
import com.pelnenor.biometrics.NTemplateSize;
import com.pelnenor.biometrics.client.NBiometricClient;
import com.pelnenor.ncheck.control.AppSettings;

public final class BiometricConfigurator {

	public static void configureFaces(Context context, NBiometricClient client, int cameraModelResolution, float rollAngleBase) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		client.setFacesTemplateSize(AppSettings.getFaceTemplateSize(context));
		client.setFacesConfidenceThreshold((byte) AppSettings.getFaceConfidenceThreshold(context));
		// Yaw and roll limits fall back to 15 when the preference is unset.
		client.setFacesMaximalYaw(prefs.getInt("face_maximal_yaw", 15));
		client.setFacesMaximalRoll(prefs.getInt("face_maximal_roll", 15));
		client.setFacesQualityThreshold((byte) AppSettings.getFaceQualityThreshold(context));
		// Property detection stays on, while gender, age, expression, emotion and thumbnail
		// creation are all switched off.
		client.setFacesDetectProperties(true);
		client.setFacesDetermineGender(false);
		client.setFacesDetermineAge(false);
		client.setFacesRecognizeExpression(false);
		client.setFacesRecognizeEmotion(false);
		client.setFacesCreateThumbnailImage(false);
		client.setFacesLivenessMode(AppSettings.getLivenessMode(context));
		client.setFacesLivenessThreshold((byte) AppSettings.getLivenessThreshold(context));

		// A base of 0 leaves the client's roll base property as it is.
		if (rollAngleBase != 0) {
			client.setProperty("Faces.RollAngleBase", rollAngleBase);
		}

		int faceMinimalInterOcularDistance;
		// Higher resolutions need a wider minimum eye distance. For example, 1000000 skips the
		// first two bands, lands at or below 2073600 and gets 80, while anything above 2073600
		// gets 100.
		if (cameraModelResolution <= 307200) {
			faceMinimalInterOcularDistance = 40;
		} else if (cameraModelResolution <= 480000) {
			faceMinimalInterOcularDistance = 50;
		} else if (cameraModelResolution <= 2073600) {
			faceMinimalInterOcularDistance = 80;
		} else {
			faceMinimalInterOcularDistance = 100;
		}

		client.setFacesMinimalInterOcularDistance(faceMinimalInterOcularDistance);
	}

	public static boolean configureFingersAndIrises(Context context, NBiometricClient client) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		client.setFingersMaximalRotation(prefs.getInt("finger_maximal_rotation", 180));
		// The template size is stored as a numeric string, defaulting to SMALL's value;
		// non-numeric text makes Integer.valueOf throw NumberFormatException.
		client.setFingersTemplateSize(NTemplateSize.get(Integer.valueOf(prefs.getString("finger_template_size",
				String.valueOf(NTemplateSize.SMALL.getValue())))));
		client.setFingersQualityThreshold((byte) AppSettings.getFingerThreshold(context));
		client.setFingersFastExtraction(prefs.getBoolean("finger_fast_extraction", false));

		client.setIrisesMatchingSpeed(NMatchingSpeed.get(Integer.valueOf(prefs.getString("iris_matching_speed", String.valueOf(NMatchingSpeed.LOW.getValue())))));
		client.setIrisesMaximalRotation(prefs.getInt("iris_maximal_rotation", 15));
		client.setIrisesTemplateSize(NTemplateSize.get(Integer.valueOf(prefs.getString("finger_template_size", String.valueOf(NTemplateSize.SMALL.getValue())))));
		client.setIrisesQualityThreshold((byte) AppSettings.getIrisThreshold(context));
		client.setIrisesFastExtraction(prefs.getBoolean("finger_fast_extraction", false));

		// True only when the client reports an attached finger scanner.
		return client.getFingerScanner() != null;
	}
}
