/*
 * Single-method listener called with each NCameraStillCapturedEvent a camera raises.
 */
package com.pelnenor.devices.event;

import java.util.EventListener;

/**
 * Receives the still images a camera captures.
 */
public interface NCameraStillCaptureListener extends EventListener {

	void stillCaptured(NCameraStillCapturedEvent ev);
}
