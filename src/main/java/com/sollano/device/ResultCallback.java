/*
 * Called by CaptureThread.run with the stored argument and result holder.
 */
package com.sollano.device;

import com.sollano.capture.IntHolder;

public interface ResultCallback {
	void deliver(Object callbackArg, IntHolder errCode);
}
