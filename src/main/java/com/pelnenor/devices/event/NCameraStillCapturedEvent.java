/*
 * Immutable event holding the captured image stream and an error object, either of which may be
 * null, since the constructor checks neither.
 */
package com.pelnenor.devices.event;

import com.pelnenor.io.NStream;
import com.pelnenor.util.NPropertyBag;

import java.util.EventObject;

/**
 * A still image captured by a camera (the source), or the error that stopped the capture.
 */
public class NCameraStillCapturedEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Stored as given, not copied, so the receiver shares the stream with whoever raised the
	 * event.
	 */
	private final NStream image;
	private final Object error;

	public NCameraStillCapturedEvent(Object source, NStream image, Object error, NPropertyBag metadata) {
		super(source);
		this.image = image;
		this.error = error;
	}

	public NStream getImage() {
		return image;
	}

	public Object getError() {
		return error;
	}
}
