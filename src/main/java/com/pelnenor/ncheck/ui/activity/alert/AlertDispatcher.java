/*
 * Routes one alert to the helper for its channel: Toast passes only the fields ToastHelper needs,
 * while NotificationBar and Beep hand over the whole AlertInfo.
 */
package com.pelnenor.ncheck.ui.activity.alert;

public class AlertDispatcher {
	public static void dispatch(AlertChannel channel, AlertInfo alertInfo) {
		switch (channel) {
			case Toast:
				ToastHelper.show(alertInfo.getTitle(), alertInfo.getMessage(), alertInfo.getSeverity(), alertInfo.getActivity());
				break;
			case NotificationBar:
				NotificationHelper.show(alertInfo);
				break;
			case Beep:
				SoundPlayer.play(alertInfo);
				break;
			case Vibration:
				break;
			default:
				break;
		}
	}
}
