package com.peltanex.driver;

import android.app.NotificationManager;
import android.content.Context;
import android.support.v4.app.NotificationCompat;

/**
 * StatusNotifier.java : Shows the connection status in the notification bar
 */

public class StatusNotifier {
	/**
	 * Keeps the first Context passed to getInstance. Later contexts are ignored.
	 */
	private static StatusNotifier instance = null;

	private Context context = null;
	private NotificationManager manager;
	private int notificationId = 0x000000FF;

	/**
	 * Cloning is refused so that only one instance exists.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}

	private StatusNotifier(Context _context) {
		this.context = _context;
		manager = (NotificationManager)this.context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * getInstance : Get the instance of StatusNotifier
	 * 
	 * @param _context Context of this class
	 *
	 * @return Instance of the StatusNotifier
	 */
	public static synchronized StatusNotifier getInstance(Context _context) {
		if (instance == null) {
			instance = new StatusNotifier(_context);
		}

		return instance;
	}

	/**
	 * show : Show the status on the notification bar
	 *
	 * @param _text Status text
	 *
	 * @return none
	 */
	public void show(String _text) {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
				.setSmallIcon(android.R.drawable.ic_menu_view)
				.setContentTitle("Example Devices Inc.")
				.setAutoCancel(true)
				.setOnlyAlertOnce(true)
				.setContentText(_text);

		// Cancelling first makes each call a new notification, so it alerts every time despite
		// setOnlyAlertOnce. Reusing one id keeps at most one on screen.
		manager.cancel(notificationId);
		manager.notify(notificationId, builder.build());
	}
}
