/*
 * Listener with one method, called with a ChangeEvent when the source changes.
 */
package com.pelnenor.event;

import java.util.EventListener;

public interface ChangeListener extends EventListener {

	void stateChanged(ChangeEvent ev);
}
