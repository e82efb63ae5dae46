/*
 * Shows an iris image on one TextureView and draws the inner and outer iris boundaries of the
 * iris's attribute objects on a transparent TextureView stacked above it. setIris subscribes to
 * the iris's image property, to its object collection and to each object's boundary point
 * collections. Image changes flow through updateImage to the image layer, and any object or point
 * change triggers drawAttributes on the overlay. onLayout sizes both layers to the rotated, scaled
 * image and computes the matrix used by the overlay, so attributes given in image coordinates land
 * on the same pixels as the image. Neither layer draws until its surface exists.
 */
package com.pelnenor.biometrics.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;

import com.pelnenor.biometrics.NEAttributes;
import com.pelnenor.biometrics.NIris;
import com.pelnenor.images.NImage;
import com.pelnenor.images.NImageRotateFlipType;
import com.pelnenor.util.NCollectionChangedAction;
import com.pelnenor.util.event.NCollectionChangeEvent;
import com.pelnenor.util.event.NCollectionChangeListener;
import com.pelnenor.view.NViewBase;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

/**
 * View that visualizes NImage of the subject's iris together with its inner and outer boundaries.
 */
public class NIrisView extends NViewBase {

	// ===========================================================
	// Private static fields
	// ===========================================================

	private static final boolean DEBUG = false;
	private static final String TAG = NIrisView.class.getSimpleName();

	/**
	 * Default stroke widths are density-independent values; initComponents converts them to pixels
	 * with dipToPx.
	 */
	private static final int DEFAULT_INNER_BOUNDARY_COLOR = Color.RED;
	private static final int DEFAULT_INNER_BOUNDARY_WIDTH = 2;
	private static final int DEFAULT_OUTER_BOUNDARY_COLOR = Color.GREEN;
	private static final int DEFAULT_OUTER_BOUNDARY_WIDTH = 2;

	// ===========================================================
	// Private fields
	// ===========================================================

	private final List<NEAttributes> monitoredAttributes = new ArrayList<NEAttributes>();
	/**
	 * Image size last used for layout. updateImage compares against it to decide whether a
	 * relayout is needed, and onLayout builds the image rectangle from it, so it stays 0x0 until
	 * an image arrives.
	 */
	private int mImageHeight;
	private int mImageWidth;
	private Paint mInnerBoundaryPaint;
	private Paint mOuterBoundaryPaint;
	protected NIris mIris;
	/**
	 * Uniform factor from image pixels to view pixels, chosen in onLayout and applied to both the
	 * image and the attribute matrices.
	 */
	private float mScale;

	private NImageTextureView mImageView;
	private NIrisAttributesView mAttributesView;
	/**
	 * Maps image coordinates to overlay pixels. It starts as identity, is replaced on each layout
	 * and is concatenated onto the overlay canvas by drawAttributes.
	 */
	private Matrix mAttributeMatrix;

	// ===========================================================
	// Private fields
	// ===========================================================

	private final PropertyChangeListener irisPropertyChangeListener = new PropertyChangeListener() {

		@Override
		public void propertyChange(PropertyChangeEvent event) {
			// Only image replacements are handled; other iris property changes leave the view
			// untouched.
			if ("Image".equals(event.getPropertyName())) {
				updateImage();
			}
		}
	};

	/**
	 * Keeps boundary-point listeners in step with the iris object list. Added objects get
	 * collectionChanged on both point lists, removed ones lose it, and RESET detaches every
	 * tracked object. Every action ends with an overlay redraw.
	 */
	private final NCollectionChangeListener objectsCollectionChanged = new NCollectionChangeListener() {

		@Override
		public void collectionChanged(NCollectionChangeEvent event) {
			if (event.getAction() == NCollectionChangedAction.ADD) {
				// The double cast through the raw List type turns the untyped item list into
				// NEAttributes.
				for (NEAttributes added : (List<NEAttributes>) (List) event.getNewItems()) {
					monitoredAttributes.add(added);
					added.getInnerBoundaryPoints().addCollectionChangeListener(collectionChanged);
					added.getOuterBoundaryPoints().addCollectionChangeListener(collectionChanged);
				}
			} else if (event.getAction() == NCollectionChangedAction.REMOVE) {
				for (NEAttributes removed : (List<NEAttributes>) (List) event.getOldItems()) {
					monitoredAttributes.remove(removed);
					removed.getInnerBoundaryPoints().removeCollectionChangeListener(collectionChanged);
					removed.getOuterBoundaryPoints().removeCollectionChangeListener(collectionChanged);
				}
			} else if (event.getAction() == NCollectionChangedAction.RESET) {
				for (NEAttributes changing: monitoredAttributes) {
					changing.getInnerBoundaryPoints().removeCollectionChangeListener(collectionChanged);
					changing.getOuterBoundaryPoints().removeCollectionChangeListener(collectionChanged);
				}
				monitoredAttributes.clear();
			}
			updateAttributes();
		}
	};

	/**
	 * Any edit to an object's inner or outer boundary points redraws the whole overlay.
	 */
	private final NCollectionChangeListener collectionChanged = new NCollectionChangeListener() {

		@Override
		public void collectionChanged(NCollectionChangeEvent event) {
			updateAttributes();
		}
	};

	// ===========================================================
	// Public constructors
	// ===========================================================

	public NIrisView(Context context) {
		super(context);
		initComponents(context);
	}

	public NIrisView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initComponents(context);
	}

	public NIrisView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initComponents(context);
	}

	// ===========================================================
	// Private methods
	// ===========================================================

	/**
	 * Initialize view components.
	 * @param context
	 */
	private void initComponents(Context context) {
		mAttributeMatrix = new Matrix();
		mInnerBoundaryPaint = new Paint();
		mInnerBoundaryPaint.setStyle(Paint.Style.STROKE);
		mInnerBoundaryPaint.setColor(DEFAULT_INNER_BOUNDARY_COLOR);
		mInnerBoundaryPaint.setStrokeWidth(dipToPx(DEFAULT_INNER_BOUNDARY_WIDTH));
		mOuterBoundaryPaint = new Paint();
		mOuterBoundaryPaint.setStyle(Paint.Style.STROKE);
		mOuterBoundaryPaint.setColor(DEFAULT_OUTER_BOUNDARY_COLOR);
		mOuterBoundaryPaint.setStrokeWidth(dipToPx(DEFAULT_OUTER_BOUNDARY_WIDTH));

		// The image layer is added first and the overlay second, so the overlay is drawn on top.
		mImageView = new NImageTextureView(context);
		addView(mImageView);

		mAttributesView = new NIrisAttributesView(context);
		// Non-opaque, so cleared overlay pixels let the image underneath show through.
		mAttributesView.setOpaque(false);
		addView(mAttributesView);
	}

	/**
	 * Subscribes this view to NIris events.
	 * @param iris
	 */
	private void subscribeToIrisEvents(NIris iris) {
		// A null iris is accepted and results in no subscriptions.
		if (iris != null) {
			iris.addPropertyChangeListener(irisPropertyChangeListener);
			iris.getObjects().addCollectionChangeListener(objectsCollectionChanged);
			// Objects already present are recorded in monitoredAttributes. They can then be
			// detached later even if they were removed from the iris in the meantime.
			for (NEAttributes attribute : iris.getObjects().toArray()) {
				monitoredAttributes.add(attribute);
				attribute.getInnerBoundaryPoints().addCollectionChangeListener(collectionChanged);
				attribute.getOuterBoundaryPoints().addCollectionChangeListener(collectionChanged);
			}
		}
	}

	/**
	 * Unsubscribes this view from previously subscribed NIris events.
	 * @param iris
	 */
	private void unsubscribeFromIrisEvents(NIris iris) {
		if (iris != null) {
			iris.removePropertyChangeListener(irisPropertyChangeListener);
			iris.getObjects().removeCollectionChangeListener(objectsCollectionChanged);
			// Detaches using the tracked list rather than the iris's current objects. It then
			// clears the list so a following subscribeToIrisEvents starts empty.
			for (NEAttributes changing: monitoredAttributes) {
				changing.getInnerBoundaryPoints().removeCollectionChangeListener(collectionChanged);
				changing.getOuterBoundaryPoints().removeCollectionChangeListener(collectionChanged);
			}
			monitoredAttributes.clear();
		}
	}

	/**
	 * Draws attributes on a canvas that is retrieved from bound surface.
	 */
	private void updateAttributes() {
		// Does nothing until the overlay surface exists; onSurfaceTextureAvailable calls this
		// again at that point.
		mAttributesView.drawAttributes();
	}

	/**
	 * Updates view's image.
	 */
	private void updateImage() {
		int imageWidth = 0;
		int imageHeight = 0;
		// A null iris or a missing image counts as 0x0, which onLayout turns into scale 1.
		if (mIris != null && mIris.getImage() != null) {
			imageWidth = mIris.getImage().getWidth();
			imageHeight = mIris.getImage().getHeight();
		}

		if (imageWidth != mImageWidth || imageHeight != mImageHeight) {
			mImageWidth = imageWidth;
			mImageHeight = imageHeight;

			// Layout depends on mImageWidth and mImageHeight, so only a size change requests
			// relayout, queued with post onto the UI thread's message queue. Replacing a 640x480
			// image with another 640x480 image redraws without relayout.
			post(new Runnable() {

				@Override
				public void run() {
					requestLayout();
				}
			});
		}

		// A null image is passed on, and NImageTextureView.drawImage then draws nothing.
		mImageView.drawImage(mIris != null ? mIris.getImage() : null);
	}

	private void updateView() {
		// Used by setIris to refresh both layers for the newly set iris.
		updateImage();
		updateAttributes();
	}

	// ===========================================================
	// Public methods
	// ===========================================================

	/**
	 * Gets the color property of an inner boundary of iris.
	 * @return Iris inner boundary color
	 */
	public int getInnerBoundaryColor() {
		return mInnerBoundaryPaint.getColor();
	}

	/**
	 * Gets the width property of an inner boundary of iris.
	 * @return Iris inner boundary width
	 */
	public float getInnerBoundaryWidth() {
		return mInnerBoundaryPaint.getStrokeWidth();
	}

	/**
	 * Gets NIris associated with this class.
	 * @return NIris object.
	 */
	public NIris getIris() {
		return mIris;
	}

	/**
	 * A matrix that is used to mirror NIrisView items
	 */
	@Override
	protected Matrix getMirrorMatrix() {
		// A fresh matrix is built on each call, so callers can concatenate it without affecting
		// shared state. The row-major values, with -1 as the X scale, map (x, y) to (-x, y): a
		// mirror across the vertical axis.
		Matrix mirrorMatrix = new Matrix();
		mirrorMatrix.setValues(new float[] { -1, 0, 0, 0, 1, 0, 0, 0, 1 });
		return mirrorMatrix;
	}

	/**
	 * Gets the color property of an outer boundary of iris.
	 * @return Iris outer boundary color
	 */
	public int getOuterBoundaryColor() {
		return mOuterBoundaryPaint.getColor();
	}

	/**
	 * Gets the width property of an outer boundary of iris.
	 * @return Iris outer boundary width
	 */
	public float getOuterBoundaryWidth() {
		return mOuterBoundaryPaint.getStrokeWidth();
	}

	@Override
	protected boolean isFlipY(NImageRotateFlipType rotateFlip) {
		// True when the transform value is not -1 and has the bit with value 4 set; onLayout then
		// mirrors both layers horizontally.
		return rotateFlip.getValue() != -1 && (rotateFlip.getValue() & 4) == 4;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Without an image, no rotation or flip is applied.
		int rotationAngle = 0;
		boolean horizontalFlip = false;
		if (mIris != null && mIris.getImage() != null) {
			rotationAngle = getRotation(mIris.getImage().getInfo().getTransform());
			horizontalFlip = isFlipY(mIris.getImage().getInfo().getTransform());
		}

		RectF viewRect = new RectF(l, t, r, b);
		RectF imageRect = new RectF(0, 0, mImageWidth, mImageHeight);
		RectF rotatedImageRect = new RectF();
		RectF imageScaledRect = new RectF();
		RectF rotatedScaledRect = new RectF();
		Matrix imageMatrix = new Matrix();
		Matrix attributesMatrix = new Matrix();

		// Rotating images
		imageMatrix.postRotate(rotationAngle, imageRect.width() / 2, imageRect.height() / 2);
		imageMatrix.mapRect(rotatedImageRect, imageRect);

		// Calculating image scale index
		if (imageRect.width() != 0 && imageRect.height() != 0) {
			// Fits the rotated box inside the view while keeping its aspect ratio. For a 400x400
			// view and the 100x200 box, min(4, 2) gives 2.
			mScale = Math.min((float) viewRect.width() / (float) rotatedImageRect.width(),
			        (float) viewRect.height() / (float) rotatedImageRect.height());
		} else {
			mScale = 1;
		}

		// Scaling image
		imageMatrix.postScale(mScale, mScale);
		// imageMatrix now holds rotation then scale, so this is the rotated image at view size:
		// 200x400 in the example.
		imageMatrix.mapRect(imageScaledRect, imageRect);

		// Positioning view to its correct place
		for (int i = 0; i < getChildCount(); i++) {
			// Both children get the same centred rectangle, (100, 0, 300, 400) in the example.
			// Only widths and heights are used, so the coordinates are relative to this view.
			getChildAt(i).layout(
			(int)(viewRect.width() - imageScaledRect.width()) / 2,
			(int)(viewRect.height() - imageScaledRect.height()) / 2,
			(int)(viewRect.width() + imageScaledRect.width()) / 2,
			(int)(viewRect.height() + imageScaledRect.height()) / 2);
		}

		// The second pass builds the TextureView transform in terms of the laid-out child size
		// rather than image pixels.
		imageMatrix.reset();
		// Rotating images
		imageMatrix.postRotate(rotationAngle, imageScaledRect.width() / 2, imageScaledRect.height() / 2);
		// In the example, rotating the 200x400 child about (100, 200) gives a 400x200 box.
		imageMatrix.mapRect(rotatedScaledRect, imageScaledRect);

		// Translating image to center of TextureView
		imageMatrix.postTranslate((rotatedScaledRect.width() - imageScaledRect.width()) / 2,
		        (rotatedScaledRect.height() - imageScaledRect.height()) / 2);

		// Scaling TextureView to rotated image
		imageMatrix.postScale(imageScaledRect.width() / rotatedScaledRect.width(),
		        imageScaledRect.height() / rotatedScaledRect.height());

		// Mirroring image
		if (horizontalFlip) {
			// Negating x puts the content at -width..0, and shifting by the child width moves it
			// back into 0..width.
			imageMatrix.postConcat(getMirrorMatrix());
			imageMatrix.postTranslate(imageScaledRect.width(), 0);
		}

		// Calculate attributesMatrix
		attributesMatrix.postRotate(rotationAngle, imageRect.width() / 2, imageRect.height() / 2);
		// Rotation about the image centre leaves the box offset, and this shift moves its top-left
		// corner to the origin. In the example, the shift is (-50, 50), moving x 50..150, y
		// -50..150 to x 0..100, y 0..200.
		attributesMatrix.postTranslate((rotatedImageRect.width() - imageRect.width()) / 2, (rotatedImageRect.height()
		        - imageRect.height()) / 2);

		// Scaling by 2 then gives x 0..200, y 0..400, exactly the overlay child's size.
		attributesMatrix.postScale(mScale, mScale);

		// Mirroring image attributes
		if (horizontalFlip) {
			// Same mirror as the image layer, so the boundaries stay aligned with the flipped
			// picture.
			attributesMatrix.postConcat(getMirrorMatrix());
			attributesMatrix.postTranslate(imageScaledRect.width(), 0);
		}

		// setTransform affects only the image layer; the overlay reads mAttributeMatrix instead.
		mImageView.setTransform(imageMatrix);
		// drawAttributes reads this matrix, so the overlay is redrawn with it here.
		mAttributeMatrix = attributesMatrix;
		updateAttributes();
	}

	/**
	 * Sets the color property of an inner boundary of iris.
	 * @param color Iris inner boundary color
	 */
	public void setInnerBoundaryColor(int color) {
		// Redraws only on an actual change. The overlay paths read this Paint object, so the next
		// drawAttributes uses the new value.
		if (getInnerBoundaryColor() != color) {
			mInnerBoundaryPaint.setColor(color);
			invalidate();
		}
	}

	/**
	 * Sets the width of inner boundary of iris.
	 * @param width Iris inner boundary width
	 */
	public void setInnerBoundaryWidth(float width) {
		// Exact float comparison; as with the colour setters, the new width shows at the next
		// overlay draw.
		if (width != getInnerBoundaryWidth()) {
			mInnerBoundaryPaint.setStrokeWidth(width);
			invalidate();
		}
	}

	/**
	 * Sets iris associated with this view.
	 * @param iris
	 */
	public void setIris(NIris iris) {
		// Detaches from the old iris before the field is replaced; this also empties the tracked
		// objects so the new iris starts fresh. Passing null detaches without subscribing to
		// anything.
		unsubscribeFromIrisEvents(mIris);
		mIris = iris;
		subscribeToIrisEvents(mIris);
		updateView();
	}

	/**
	 * Sets the color property of an outer boundary of iris.
	 * @param color Iris outer boundary color
	 */
	public void setOuterBoundaryColor(int color) {
		if (getOuterBoundaryColor() != color) {
			mOuterBoundaryPaint.setColor(color);
			invalidate();
		}
	}

	/**
	 * Sets the width of outer boundary of iris.
	 * @param width Iris outer boundary width
	 */
	public void setOuterBoundaryWidth(float width) {
		if (width != getOuterBoundaryWidth()) {
			mOuterBoundaryPaint.setStrokeWidth(width);
			invalidate();
		}
	}

	/**
	 * Transparent overlay that draws boundary polygons in image coordinates through
	 * mAttributeMatrix. As an inner class, it reads the outer iris, paints and matrix directly.
	 */
	private class NIrisAttributesView extends TextureView implements TextureView.SurfaceTextureListener {

		// ===========================================================
		// Private static fields
		// ===========================================================

		private static final String TAG = "NIrisAttributesView";

		// ===========================================================
		// Public constructors
		// ===========================================================

		public NIrisAttributesView(Context context) {
			super(context);
			initComponents();
		}

		public NIrisAttributesView(Context context, AttributeSet attrs) {
			super(context, attrs);
			initComponents();
		}

		public NIrisAttributesView(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
			initComponents();
		}

		// ===========================================================
		// Private fields
		// ===========================================================

		private boolean mAttributesViewAvailable = false;
		private Surface mSurface;

		// ===========================================================
		// Private methods
		// ===========================================================

		private void drawAttributes() {
			// Needs a live surface and an iris; otherwise the call does nothing.
			if (mAttributesViewAvailable && mIris != null && (mIris.getObjects() != null) && (mSurface != null)) {
				Canvas canvas = null;
				try {
					// A null dirty rectangle locks the whole surface. A failure is logged and the
					// frame is skipped.
					canvas = mSurface.lockCanvas(null);
				} catch (Surface.OutOfResourcesException ex) {
					Log.e(TAG, ex.getMessage(), ex);
				}
				if (canvas != null) {
					// Clears the previous frame so that removed or moved boundaries disappear.
					canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

					// After the concat, point coordinates are interpreted as image pixels.
					canvas.concat(mAttributeMatrix);

					NEAttributes[] attrs = mIris.getObjects().toArray();
					for (int i = 0; i < attrs.length; i++) {
						NEAttributes attr = attrs[i];

						// An available boundary must have at least one point, because index 0 is
						// read unconditionally. The final lineTo back to the first point closes
						// the polygon.
						if (attr.isInnerBoundaryAvailable()) {
							Path path = new Path();
							path.moveTo(attr.getInnerBoundaryPoints().get(0).x, attr.getInnerBoundaryPoints().get(0).y);
							for (int j = 1; j < attr.getInnerBoundaryPoints().size(); j++) {
								path.lineTo(attr.getInnerBoundaryPoints().get(j).x, attr.getInnerBoundaryPoints().get(j).y);
							}
							path.lineTo(attr.getInnerBoundaryPoints().get(0).x, attr.getInnerBoundaryPoints().get(0).y);
							canvas.drawPath(path, mInnerBoundaryPaint);
						}

						// The outer boundary is drawn after the inner one, so it paints over it
						// where they overlap.
						if (attr.isOuterBoundaryAvailable()) {
							Path path = new Path();
							path.moveTo(attr.getOuterBoundaryPoints().get(0).x, attr.getOuterBoundaryPoints().get(0).y);
							for (int j = 1; j < attr.getOuterBoundaryPoints().size(); j++) {
								path.lineTo(attr.getOuterBoundaryPoints().get(j).x, attr.getOuterBoundaryPoints().get(j).y);
							}
							path.lineTo(attr.getOuterBoundaryPoints().get(0).x, attr.getOuterBoundaryPoints().get(0).y);
							canvas.drawPath(path, mOuterBoundaryPaint);
						}

					}

					// Publishes the frame; each successful lockCanvas is paired with this call.
					mSurface.unlockCanvasAndPost(canvas);
				}
			}
		}

		private void initComponents() {
			setSurfaceTextureListener(this);
		}

		// ===========================================================
		// Surface texture listener methods
		// ===========================================================

		@Override
		public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
			// Redraws at once so that attributes set before the surface existed appear.
			mSurface = new Surface(surfaceTexture);
			mAttributesViewAvailable = true;
			updateAttributes();
		}

		@Override
		public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
			// The flag is cleared before release so that drawAttributes skips the released
			// surface.
			mAttributesViewAvailable = false;
			mSurface.release();
			mSurface = null;
			// Returning true lets TextureView release the SurfaceTexture.
			return true;
		}

		@Override
		public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {}

		@Override
		public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {}
	}

	/**
	 * Image layer. Pixels are written through the outer view's drawImage, and the matrix set in
	 * onLayout positions them.
	 */
	private class NImageTextureView extends TextureView implements TextureView.SurfaceTextureListener {

		// ===========================================================
		// Private static fields
		// ===========================================================

		private static final String TAG = "NImageTextureView";

		// ===========================================================
		// Public constructors
		// ===========================================================

		public NImageTextureView(Context context) {
			super(context);
			initComponents();
		}

		public NImageTextureView(Context context, AttributeSet attrs) {
			super(context, attrs);
			initComponents();
		}

		public NImageTextureView(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
			initComponents();
		}

		// ===========================================================
		// Private fields
		// ===========================================================

		private boolean mImageViewAvailable = false;
		private Surface mSurface;
		private NImage mImage;

		// ===========================================================
		// Private methods
		// ===========================================================

		private void drawImage(NImage image) {
			// Before the surface exists, the latest image is held in mImage. Once the surface is
			// available, a null image draws nothing.
			if (mImageViewAvailable) {
				if (image != null) {
					NIrisView.this.drawImage(mSurface, image);
				}
			} else {
				// Surface is not ready yet, keep the image until it becomes available
				mImage = image;
			}
		}

		private void initComponents() {
			setSurfaceTextureListener(this);
		}

		// ===========================================================
		// Surface texture listener methods
		// ===========================================================

		@Override
		public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
			// The flag is set before drawImage, so the held image is drawn now instead of being
			// stored again; mImage is then cleared.
			mImageViewAvailable = true;
			mSurface = new Surface(surfaceTexture);
			drawImage(mImage);
			mImage = null;
		}

		@Override
		public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
			// From here on, drawImage stores images instead of drawing them, until the surface
			// becomes available again.
			mImageViewAvailable = false;
			mSurface.release();
			// Returning true lets TextureView release the SurfaceTexture.
			return true;
		}

		@Override
		public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {}

		@Override
		public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {}
	}

}
