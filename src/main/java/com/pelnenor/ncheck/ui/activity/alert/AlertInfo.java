/*
 * Immutable carrier for everything one alert may need, so one object can be dispatched to any
 * channel. Each helper reads only its own fields, such as the intent and icon for the notification
 * bar or the sound for a beep.
 */
package com.pelnenor.ncheck.ui.activity.alert;

import android.app.Activity;
import android.app.PendingIntent;

public class AlertInfo {
	private final String title;
	private final String message;
	private final int icon;
	private final PendingIntent intent;
	private final Severity severity;
	private final Activity activity;
	private final SoundPlayer.Sound sound;

	/**
	 * Argument order differs from field order: severity comes first and the activity last. The
	 * activity is the context that the toast, notification and sound helpers all use.
	 */
	public AlertInfo(Severity severity, String title, String message, int icon, SoundPlayer.Sound sound, PendingIntent intent, Activity activity) {
		this.title = title;
		this.message = message;
		this.icon = icon;
		this.intent = intent;
		this.severity = severity;
		this.activity = activity;
		this.sound = sound;
	}

	public String getTitle() {
		return title;
	}

	public String getMessage() {
		return message;
	}

	public int getIcon() {
		return icon;
	}

	public PendingIntent getIntent() {
		return intent;
	}

	public Severity getSeverity() {
		return severity;
	}

	public Activity getActivity() {
		return activity;
	}

	public SoundPlayer.Sound getSound() {
		return sound;
	}
}
