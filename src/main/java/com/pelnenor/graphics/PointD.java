/*
 * Mutable pair of double coordinates in public fields, which NPointDData reads and writes
 * directly.
 */
package com.pelnenor.graphics;

/**
 * A point with double coordinates.
 */
public class PointD {

	public double x;
	public double y;

	public PointD(double x, double y) {
		this.x = x;
		this.y = y;
	}
}
