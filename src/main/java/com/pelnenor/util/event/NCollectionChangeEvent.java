/*
 * Carries one collection change to listeners. The constructor stores the action and the two item
 * lists as given, the getters hand back those same references, and the source is kept by
 * EventObject.
 */
package com.pelnenor.util.event;

import com.pelnenor.util.NCollectionChangedAction;

import java.util.EventObject;
import java.util.List;

/**
 * A change of a collection: the action and the items added (new) or removed (old). The starting
 * indexes are passed in but not kept, as nothing reads them.
 */
public class NCollectionChangeEvent<E> extends EventObject {

	private static final long serialVersionUID = 1L;

	private final NCollectionChangedAction action;
	private final List<E> newItems;
	private final List<E> oldItems;

	/**
	 * The lists are stored without a copy or a null check, so a caller that later changes a list
	 * also changes what listeners read.
	 */
	public NCollectionChangeEvent(Object source, NCollectionChangedAction action, int newIndex, List<E> newItems, int oldIndex, List<E> oldItems) {
		super(source);
		this.action = action;
		this.newItems = newItems;
		this.oldItems = oldItems;
	}

	public NCollectionChangedAction getAction() {
		return action;
	}

	public List<E> getNewItems() {
		return newItems;
	}

	public List<E> getOldItems() {
		return oldItems;
	}
}
