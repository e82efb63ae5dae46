/*
 * Receives NCollectionChangeEvent objects; the raw parameter type lets one listener take events of
 * any element type.
 */
package com.pelnenor.util.event;

import java.util.EventListener;

public interface NCollectionChangeListener extends EventListener {

	@SuppressWarnings("rawtypes")
	void collectionChanged(NCollectionChangeEvent ev);
}
