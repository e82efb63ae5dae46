/*
 * Base for helpers that act on behalf of an owning NObject, which they keep for their whole
 * lifetime.
 */
package com.pelnenor.lang;

/**
 * Java-side view onto a part of an owner object, such as one of its collections.
 */
public abstract class NAbstractObjectPart {

	protected final NObject owner;

	protected NAbstractObjectPart(NObject owner) {
		this.owner = owner;
	}

	public NObject getOwner() {
		return owner;
	}
}
