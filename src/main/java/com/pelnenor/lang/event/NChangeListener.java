/*
 * Listener with two callbacks, changing and changed, each given a plain EventObject.
 */
package com.pelnenor.lang.event;

import java.util.EventListener;
import java.util.EventObject;

public interface NChangeListener extends EventListener {

	void changing(EventObject ev);

	void changed(EventObject ev);
}
