/*
 * Runs one ResultCallback delivery on its own thread. startCallback records the callback, its
 * argument and the IntHolder, raises the running flag and starts the thread. run delivers only
 * while that flag is still set, then clears it. waitFor clears the flag before joining, so calling
 * it before run begins suppresses the delivery.
 */
package com.sollano.device;

import com.sollano.capture.IntHolder;
import com.peltanex.driver.Logger;

public class CaptureThread extends Thread {
	private ResultCallback callback = null;
	private Object callbackArg = null;
	private IntHolder result = null;
	private boolean running = false;

	public CaptureThread() {
		running = false;
	}

	/**
	 * Timeout is in milliseconds, and -1 waits with no limit. Returns at once when the running
	 * flag is already false.
	 */
	public void waitFor(int timeout) {
		if (running == false) {
			return;
		}
		running = false;
		try {
			if (timeout == -1) {
				join();
			} else {
				join(timeout);
			}

		} catch (InterruptedException e) {
			e.printStackTrace();
			Logger.logWithMask("Capture thread exception !", 2);
		}
	}

	public boolean isRunning() {
		return running;
	}

	/**
	 * Thread.start works once per Thread, so a second call on the same instance throws
	 * IllegalThreadStateException; each delivery needs a new CaptureThread. Always returns true.
	 */
	public boolean startCallback(ResultCallback callback, Object arg,IntHolder ret) {
		running = false;

		this.callback = callback;
		this.callbackArg = arg;
		running = true;
		result = ret;
		start();
		return true;
	}

	@Override
	protected void finalize() {
		waitFor(10000);
	}

	@Override
	public void run() {
		if (callback != null) {
			if (running)
				callback.deliver(callbackArg, result);
		}
		running = false;
	}
}
