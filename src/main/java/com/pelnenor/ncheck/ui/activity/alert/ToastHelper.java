/*
 * Shows a custom toast with a heading, text and severity icon, and keeps at most one on screen by
 * cancelling the previous one first. A null message only hides the toast currently shown.
 */
package com.pelnenor.ncheck.ui.activity.alert;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnenor.ncheck.R;

public final class ToastHelper {
	/**
	 * Last toast shown, kept so the next call can cancel it before showing a new one or when asked
	 * only to hide.
	 */
	private static Toast currentToast;

	public static void show(String title, String message, Severity severity, Activity activity) {
		if (message != null) {
			LayoutInflater inflater = activity.getLayoutInflater();
			// The activity's toast_layout_root view is passed as the parent. If it is absent,
			// findViewById returns null and the layout is inflated without a parent.
			View layout = inflater.inflate(R.layout.ncheck_toast,
				(ViewGroup) activity.findViewById(R.id.toast_layout_root));

			TextView headingTextView = (TextView) layout.findViewById(R.id.toast_heading);
			TextView textTextView = (TextView) layout.findViewById(R.id.toast_text);
			ImageView iconImageView = (ImageView) layout.findViewById(R.id.toast_icon);

			// A severity outside the three listed leaves the icon as the layout defines it.
			switch (severity) {
				case Information:
					iconImageView.setImageResource(R.drawable.info);
					break;

				case Warning:
					iconImageView.setImageResource(R.drawable.warning);
					break;

				case Error:
					iconImageView.setImageResource(R.drawable.error);
					break;

				default:
					break;
			}

			headingTextView.setText(title);
			textTextView.setText(message);
			Toast toast = new Toast(activity.getApplicationContext());
			// Stretches across the screen width at the bottom, lifted 50 pixels off the bottom
			// edge.
			toast.setGravity(Gravity.FILL_HORIZONTAL | Gravity.BOTTOM, 0, 50);
			toast.setDuration(Toast.LENGTH_SHORT);
			toast.setView(layout);
			if (currentToast != null) {
				currentToast.cancel();
			}
			currentToast = toast;
			toast.show();
		} else if (currentToast != null) {
			currentToast.cancel();
		}
	}
}
