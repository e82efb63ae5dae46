/*
 * Callback receiving a batch of image frames with changed settings, capture status and command
 * result.
 */
package com.sollano.capture;

import java.util.ArrayList;

public interface FrameCallback {
	void onFrame(final ArrayList<ImageFrame> frames,
			final DeviceSettings changedSettings, final CaptureStatus status,
                 CommandResult result);
}
