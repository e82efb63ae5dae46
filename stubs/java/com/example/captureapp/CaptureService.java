package com.example.captureapp;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;

/**
 * Stand-in for the capture service of the third-party capture app (another app, not available): a
 * bound service speaking the kiosk's Messenger protocol. 100 registers msg.replyTo (answered by 201
 * device ready with one fingerprint scanner, and 203 READY), 101 unregisters it, 300 starts a
 * capture of CAPTURE_TYPE and 301 stops it. The finger on the scanner is the image file named by
 * the system property "captureapp.image": while capturing, each new version of that file goes to
 * the registered clients as 202 (CAPTURE_TYPE, CAPTURED_DATA = the file's bytes, TEXT_DATA = its name).
 */
public class CaptureService extends Service {
	private static final long POLL_MS = 500;

	private final ArrayList<Messenger> clients = new ArrayList<Messenger>();
	private String captureType;
	private long lastCaptured;

	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 100: {
					clients.add(msg.replyTo);
					Bundle ready = new Bundle();
					ready.putString("DEVICE_NAME", "captureapp scanner");
					ArrayList<String> types = new ArrayList<String>();
					types.add("FINGERPRINT");
					ready.putStringArrayList("CAPTURE_TYPES", types);
					send(201, ready);
					send(203, status("READY"));
					break;
				}
				case 101:
					clients.remove(msg.replyTo);
					break;
				case 300:
					captureType = msg.getData().getString("CAPTURE_TYPE", "FINGERPRINT");
					lastCaptured = 0;
					send(203, status("CAPTURING"));
					removeCallbacks(poll);
					poll.run();
					break;
				case 301:
					captureType = null;
					removeCallbacks(poll);
					send(203, status("READY"));
					break;
				default:
					super.handleMessage(msg);
			}
		}
	};

	private final Runnable poll = new Runnable() {
		@Override
		public void run() {
			File image = new File(System.getProperty("captureapp.image", ""));
			if (image.isFile() && image.lastModified() != lastCaptured) {
				try {
					Bundle captured = new Bundle();
					captured.putString("CAPTURE_TYPE", captureType);
					captured.putByteArray("CAPTURED_DATA", Files.readAllBytes(image.toPath()));
					captured.putString("TEXT_DATA", image.getName());
					lastCaptured = image.lastModified();
					send(202, captured);
				} catch (IOException e) {
				}
			}
			handler.postDelayed(this, POLL_MS);
		}
	};

	private static Bundle status(String status) {
		Bundle b = new Bundle();
		b.putString("STATUS", status);
		return b;
	}

	private void send(int what, Bundle data) {
		for (Messenger client : new ArrayList<Messenger>(clients)) {
			Message msg = Message.obtain(null, what);
			msg.setData(data);
			try {
				client.send(msg);
			} catch (RemoteException e) {
				clients.remove(client);
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new Messenger(handler).getBinder();
	}

	@Override
	public void onDestroy() {
		handler.removeCallbacks(poll);
		super.onDestroy();
	}
}
