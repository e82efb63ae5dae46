/*
 * Holds helpers shared by image views: converting dip units, painting an NImage onto a Surface,
 * and reading the rotation out of an NImageRotateFlipType. Subclasses supply the mirror matrix and
 * the flip test and use these helpers when laying out.
 */
package com.pelnenor.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Surface;
import android.view.ViewGroup;

import com.pelnenor.images.NImage;
import com.pelnenor.images.NImageRotateFlipType;

/**
 * Base of the views that show an image with overlays: subclasses lay their children out from the
 * image's rotation (getRotation), flip (isFlipY) and mirror matrix.
 */
public abstract class NViewBase extends ViewGroup {

	public NViewBase(Context context) {
		super(context);
	}

	public NViewBase(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NViewBase(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	protected abstract Matrix getMirrorMatrix();

	protected abstract boolean isFlipY(NImageRotateFlipType transform);

	/**
	 * A length in device-independent pixels converted to pixels of this display.
	 */
	protected float dipToPx(int dip) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, getResources().getDisplayMetrics());
	}

	/**
	 * Draws the image onto the whole surface, replacing what was there; a surface that cannot be
	 * locked is left as it is.
	 */
	protected void drawImage(Surface surface, NImage image) {
		Bitmap bitmap = image.toBitmap();
		// Passing null locks the whole surface. The canvas is unlocked and posted in finally, so
		// the surface is never left locked if drawing throws.
		Canvas canvas = surface.lockCanvas(null);
		if (canvas == null) {
			return;
		}
		try {
			// CLEAR wipes the previous frame first, so transparent parts of the bitmap do not show
			// it; the bitmap is then stretched to the full canvas size.
			canvas.drawColor(0x00000000, PorterDuff.Mode.CLEAR);
			canvas.drawBitmap(bitmap, null, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), null);
		} finally {
			surface.unlockCanvasAndPost(canvas);
		}
	}

	/**
	 * The clockwise rotation of a transform in degrees (0, 90, 180 or 270); UNSPECIFIED gives 0.
	 */
	protected int getRotation(NImageRotateFlipType transform) {
		// The low two bits give the quarter turns: a value of 3 gives 270, and 5 gives 90, since 5
		// & 3 is 1.
		return transform.getValue() == -1 ? 0 : (transform.getValue() & 3) * 90;
	}
}
