/*
 * Immutable float size, fixed in the constructor with no range check; NSizeFData reads it through
 * the getters.
 */
package com.pelnenor.graphics;

/**
 * An immutable width and height (float).
 */
public final class SizeF {

	private final float width;
	private final float height;

	public SizeF(float width, float height) {
		this.width = width;
		this.height = height;
	}

	public float getWidth() {
		return width;
	}

	public float getHeight() {
		return height;
	}
}
