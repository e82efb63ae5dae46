/*
 * Builds a status-bar notification from an alert's title, icon, text and intent, and posts it
 * through the system NotificationManager, with the alert's activity as context.
 */
package com.pelnenor.ncheck.ui.activity.alert;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.support.v4.app.NotificationCompat;

class NotificationHelper {

	public static void show(AlertInfo alertInfo) {
		Notification notification = new NotificationCompat.Builder(alertInfo.getActivity())
			.setContentTitle(alertInfo.getTitle())
			.setSmallIcon(alertInfo.getIcon())
			.setContentText(alertInfo.getMessage())
			.setContentIntent(alertInfo.getIntent())
			.setAutoCancel(true).build();


		NotificationManager notificationManager = (NotificationManager) alertInfo.getActivity().getSystemService(Activity.NOTIFICATION_SERVICE);
		// Posting with the fixed id 0 replaces any notification this method posted before, so only
		// the latest alert stays in the bar. Auto-cancel removes it once it is tapped.
		notificationManager.notify(0, notification);
	}
}
