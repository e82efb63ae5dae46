/*
 * Mutable rectangle of four public edges, stored as given without checking that right is at least
 * left; NRectDData converts it to native x, y, width and height.
 */
package com.pelnenor.graphics;

/**
 * A rectangle with double coordinates, held as left, top, right, bottom.
 */
public class RectD {

	public double left;
	public double top;
	public double right;
	public double bottom;

	public RectD(double left, double top, double right, double bottom) {
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}
}
