/*
 * Immutable double size, fixed in the constructor with no range check; NSizeDData reads it through
 * the getters.
 */
package com.pelnenor.graphics;

/**
 * An immutable width and height (double).
 */
public final class SizeD {

	private final double width;
	private final double height;

	public SizeD(double width, double height) {
		this.width = width;
		this.height = height;
	}

	public double getWidth() {
		return width;
	}

	public double getHeight() {
		return height;
	}
}
