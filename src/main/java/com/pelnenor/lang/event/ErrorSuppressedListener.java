/*
 * Callback interface that receives ErrorSuppressedEvent notifications.
 */
package com.pelnenor.lang.event;

import java.util.EventListener;

public interface ErrorSuppressedListener extends EventListener {

	void errorSuppressed(ErrorSuppressedEvent ev);
}
