/*
 * Lists the ways an alert can be delivered, as chosen by AlertDispatcher.
 */
package com.pelnenor.ncheck.ui.activity.alert;

public enum AlertChannel {
	Toast,
	NotificationBar,
	Beep,
	Vibration
}
