/*
 * Plays a short sound for an alert, keeping one MediaPlayer per sound in static fields.
 */
package com.pelnenor.ncheck.ui.activity.alert;

import android.media.MediaPlayer;

import com.pelnenor.ncheck.R;

public class SoundPlayer {
	/**
	 * Created lazily on first use with the activity of that first alert, then reused for every
	 * later alert that asks for the same sound.
	 */
	private static MediaPlayer shutterPlayer;
	private static MediaPlayer sentPlayer;

	public static void play(AlertInfo alertInfo) {
		MediaPlayer player;
		switch (alertInfo.getSound()) {
			case Shutter:
				if (shutterPlayer == null) {
					shutterPlayer = MediaPlayer.create(alertInfo.getActivity(), R.raw.camerashutter);
				}

				player = shutterPlayer;
				break;
			case Sent:
				if (sentPlayer == null) {
					sentPlayer = MediaPlayer.create(alertInfo.getActivity(), R.raw.resultprocessed);
				}

				player = sentPlayer;
				break;
			// Sound.None plays nothing.
			default:
				return;

		}

		player.start();
	}

	public enum Sound {
		None,
		Shutter,
		Sent
	}
}
