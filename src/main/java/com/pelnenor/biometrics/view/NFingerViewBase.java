/*
 * Shows an image in one texture view and draws core, delta and minutia markers in a second,
 * transparent texture view stacked over it. Subclasses supply the raw feature lists and convert
 * each element into the nested holder types. drawFeatures then scales each point by the image
 * resolution over 500 and draws it. Each texture view runs its own background thread that sleeps
 * on a ConditionVariable, so setters and layout only store state and open the condition to ask for
 * a redraw. onLayout works out rotation, scale and mirroring from the shown image's transform,
 * gives both children the same centred rectangle and stores the matrices the threads use.
 */
package com.pelnenor.biometrics.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.os.ConditionVariable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import com.pelnenor.images.NImage;
import com.pelnenor.images.NImageRotateFlipType;
import com.pelnenor.view.NViewBase;

import java.util.List;
import java.util.concurrent.Semaphore;

/**
 * M, C, D and MN are the subclass's own feature element types; the class only touches them through
 * the abstract getNative* and convert* methods.
 */
public abstract class NFingerViewBase<M, C, D, MN> extends NViewBase {

	/**
	 * NONE shows no image and lets the native width and height size the view; RESULT falls back to
	 * the original image when no result image is set.
	 */
	public static enum ShownImage {
		NONE, ORIGINAL, RESULT
	}

	/**
	 * Holds one core point in native coordinates; drawCore draws the direction line only when
	 * angle is neither -1 nor NaN, and angle is taken as radians by Math.cos and Math.sin.
	 */
	protected static final class Core {
		private int x;
		private int y;
		private double angle;
		private int rawAngle;

		public Core(int x, int y, double angle, int rawAngle) {
			this.x = x;
			this.y = y;
			this.angle = angle;
			this.rawAngle = rawAngle;
		}

		public double getAngle() {
			return angle;
		}

		public int getRawAngle() {
			return rawAngle;
		}

		public int getX() {
			return x;
		}

		public int getY() {
			return y;
		}

		public void setAngle(double angle) {
			this.angle = angle;
		}

		public void setRawAngle(int rawAngle) {
			this.rawAngle = rawAngle;
		}

		public void setX(int x) {
			this.x = x;
		}

		public void setY(int y) {
			this.y = y;
		}
	}

	/**
	 * Holds one delta point with up to three directions; each direction line is drawn only when
	 * its raw angle is not -1 and its angle is not NaN.
	 */
	protected static final class Delta {
		private int x;
		private int y;
		private double angle1;
		private double angle2;
		private double angle3;
		private int rawAngle1;
		private int rawAngle2;
		private int rawAngle3;

		public Delta(int x, int y, double angle1, double angle2, double angle3, int rawAngle1, int rawAngle2,
				int rawAngle3) {
			this.x = x;
			this.y = y;
			this.angle1 = angle1;
			this.angle2 = angle2;
			this.angle3 = angle3;
			this.rawAngle1 = rawAngle1;
			this.rawAngle2 = rawAngle2;
			this.rawAngle3 = rawAngle3;
		}

		public double getAngle1() {
			return angle1;
		}

		public double getAngle2() {
			return angle2;
		}

		public double getAngle3() {
			return angle3;
		}

		public int getRawAngle1() {
			return rawAngle1;
		}

		public int getRawAngle2() {
			return rawAngle2;
		}

		public int getRawAngle3() {
			return rawAngle3;
		}

		public int getX() {
			return x;
		}

		public int getY() {
			return y;
		}

		public void setAngle1(double angle1) {
			this.angle1 = angle1;
		}

		public void setAngle2(double angle2) {
			this.angle2 = angle2;
		}

		public void setAngle3(double angle3) {
			this.angle3 = angle3;
		}

		public void setRawAngle1(int rawAngle1) {
			this.rawAngle1 = rawAngle1;
		}

		public void setRawAngle2(int rawAngle2) {
			this.rawAngle2 = rawAngle2;
		}

		public void setRawAngle3(int rawAngle3) {
			this.rawAngle3 = rawAngle3;
		}

		public void setX(int x) {
			this.x = x;
		}

		public void setY(int y) {
			this.y = y;
		}
	}

	/**
	 * The bifurcation flag makes drawMinutiae draw two direction lines instead of one.
	 */
	protected static final class Minutia {
		private int x;
		private int y;
		private double angle;
		private int rawAngle;
		private boolean bifurcation;

		public Minutia() {

		}

		public Minutia(int x, int y, double angle, int rawAngle, boolean bifurcation) {
			this.x = x;
			this.y = y;
			this.angle = angle;
			this.rawAngle = rawAngle;
			this.bifurcation = bifurcation;
		}

		public double getAngle() {
			return angle;
		}

		public int getRawAngle() {
			return rawAngle;
		}

		public int getX() {
			return x;
		}

		public int getY() {
			return y;
		}

		public boolean isBifurcation() {
			return bifurcation;
		}

		public void setAngle(double angle) {
			this.angle = angle;
		}

		public void setBifurcation(boolean bifurcation) {
			this.bifurcation = bifurcation;
		}

		public void setRawAngle(int rawAngle) {
			this.rawAngle = rawAngle;
		}

		public void setX(int x) {
			this.x = x;
		}

		public void setY(int y) {
			this.y = y;
		}
	}

	/**
	 * The constructor and the setter both reject a ridgeCount outside 0..255, so no instance ever
	 * holds an out-of-range count; index is not checked.
	 */
	protected static final class MinutiaNeighbor {
		private int index;
		private int ridgeCount;

		public MinutiaNeighbor(int index, int ridgeCount) {
			if (ridgeCount < 0 || ridgeCount > 255)
				throw new IllegalArgumentException("ridgeCount must be in range [0..255]."); //$NON-NLS-1$
			this.index = index;
			this.ridgeCount = ridgeCount;
		}

		public int getIndex() {
			return index;
		}

		public int getRidgeCount() {
			return ridgeCount;
		}

		public void setIndex(int index) {
			this.index = index;
		}

		public void setRidgeCount(int ridgeCount) {
			if (ridgeCount < 0 || ridgeCount > 255)
				throw new IllegalArgumentException("ridgeCount must be in range [0..255]."); //$NON-NLS-1$
			this.ridgeCount = ridgeCount;
		}
	}

	/**
	 * Transparent overlay whose own thread redraws every marker whenever postAttributes is called,
	 * as long as its surface exists.
	 */
	private class NFingerAttributesView extends TextureView implements TextureView.SurfaceTextureListener {

		private static final String TAG = "NFingerAttributesView";

		/**
		 * Loop flag for the render thread; it is written under mTextureViewAvailabilityLock.
		 */
		private boolean mAttributesTextureViewAvailable;
		private Surface mSurface;
		/**
		 * Used as a redraw signal: open wakes the thread, and the thread closes it again after
		 * waking, so several posts made before the thread runs produce a single redraw.
		 */
		private ConditionVariable mAttributesWaitingLock;
		/**
		 * A one-permit semaphore used as a mutex, so stopRendering cannot release the surface
		 * while a frame is being drawn.
		 */
		private Semaphore mTextureViewAvailabilityLock;

		private class AttributeRenderThread extends Thread {
			@Override
			public void run() {
				while (mAttributesTextureViewAvailable) {
					// A post that arrives while a frame is drawing reopens the condition, so
					// exactly one more pass follows.
					mAttributesWaitingLock.block();
					mAttributesWaitingLock.close();
					Canvas canvas = null;
					try {
						mTextureViewAvailabilityLock.acquire();
						if (null != mSurface) {
							canvas = mSurface.lockCanvas(null);
						}
						if (null != canvas) {
							// The overlay is not opaque, so the old markers must be cleared to
							// transparent or they would stay on screen under the new ones.
							canvas.drawColor(0x00000000, PorterDuff.Mode.CLEAR);
							// Maps native feature coordinates into this view's pixels using the
							// matrix built in onLayout.
							canvas.concat(mAttributeMatrix);
							drawFeatures(canvas);
						}
						mSurface.unlockCanvasAndPost(canvas);
						mTextureViewAvailabilityLock.release();
					} catch (Exception e) {
						Log.e(TAG, e.getMessage(), e);
						if (null != canvas)
							mSurface.unlockCanvasAndPost(canvas);
						mTextureViewAvailabilityLock.release();
						break;
					}
				}
			}
		}

		public NFingerAttributesView(Context context) {
			super(context);
			initComponents();
		}

		public NFingerAttributesView(Context context, AttributeSet attrs) {
			super(context, attrs);
			initComponents();
		}

		public NFingerAttributesView(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
			initComponents();
		}

		private void initComponents() {
			// False until the SurfaceTexture exists, so no thread is started before there is
			// something to draw on.
			mAttributesTextureViewAvailable = false;
			setSurfaceTextureListener(this);
			mAttributesWaitingLock = new ConditionVariable();
			mTextureViewAvailabilityLock = new Semaphore(1);
		}

		private void internalPostImage() {
			mAttributesWaitingLock.open();
		}

		/**
		 * The flag must be true before the thread starts, or its while loop would exit at once;
		 * opening the condition afterwards draws the first frame without waiting for a post.
		 */
		private void startRendering(SurfaceTexture surface) {
			try {
				mSurface = new Surface(surface);
				mTextureViewAvailabilityLock.acquire();
				mAttributesTextureViewAvailable = true;
				mTextureViewAvailabilityLock.release();
				new AttributeRenderThread().start();
				mAttributesWaitingLock.open();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Clears the flag and releases the surface while holding the permit, so no frame is
		 * mid-draw; the condition is then opened so a thread waiting in block is released.
		 */
		private void stopRendering(SurfaceTexture surface) {
			try {
				mTextureViewAvailabilityLock.acquire();
				mAttributesTextureViewAvailable = false;
				mSurface.release();
				mTextureViewAvailabilityLock.release();
				mAttributesWaitingLock.open();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
			startRendering(surface);
		}

		@Override
		public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
			// Returning true lets the TextureView release the SurfaceTexture itself once this
			// returns.
			stopRendering(surface);
			return true;
		}

		@Override
		public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
		}

		@Override
		public void onSurfaceTextureUpdated(SurfaceTexture surface) {
		}

		/**
		 * Only signals; the thread reads the current colours, flags, lists and matrix when it
		 * draws.
		 */
		public void postAttributes() {
			internalPostImage();
		}

	}

	/**
	 * Image layer built on the same pattern as the overlay; the outer mImageView field is the
	 * single instance created in initCompoents, so the thread's calls on it act on this view.
	 */
	private class NImageTextureView extends TextureView implements TextureView.SurfaceTextureListener {

		private static final String TAG = "NImageTextureView";

		private Surface mSurface;
		private boolean mNImageTextureViewAvailable;
		private ConditionVariable mImageWaitingLock;
		private Semaphore mNImageTextureViewAvailabilityLock;

		private class ImageRenderThread extends Thread {
			@Override
			public void run() {
				// The flag is checked again after the permit is taken, because stopRendering may
				// clear it while the thread is blocked; in that case the thread frees the permit
				// and exits.
				while (mNImageTextureViewAvailable) {
					mImageWaitingLock.block();
					mImageWaitingLock.close();
					try {
						mNImageTextureViewAvailabilityLock.acquire();
						if (mNImageTextureViewAvailable) {
							if (mImageView.isAvailable()) {
								if (null != mImageToRender) {
									drawImage(mImageView.getSurface(), mImageToRender);
								} else {
									Canvas canvas = null;
									try {
										canvas = mImageView.lockCanvas();
										if (null != canvas) {
											canvas.drawColor(0x00000000, PorterDuff.Mode.CLEAR);
										}
									} finally {
										mImageView.unlockCanvasAndPost(canvas);
									}
								}
							}
							// The permit is freed on both branches so the next pass and
							// stopRendering can take it.
							mNImageTextureViewAvailabilityLock.release();
						} else {
							mNImageTextureViewAvailabilityLock.release();
							break;
						}
					} catch (InterruptedException e) {
						Log.e(TAG, e.toString(), e);
						mNImageTextureViewAvailabilityLock.release();
						break;
					}
				}
			}
		}

		public NImageTextureView(Context context) {
			super(context);
			// Starts false so nothing renders until onSurfaceTextureAvailable.
			mNImageTextureViewAvailable = false;
			initComponents();
		}

		public NImageTextureView(Context context, AttributeSet attrs) {
			super(context, attrs);
			mNImageTextureViewAvailable = false;
			initComponents();
		}

		public NImageTextureView(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
			mNImageTextureViewAvailable = false;
			initComponents();
		}

		private void initComponents() {
			setSurfaceTextureListener(this);
			mImageWaitingLock = new ConditionVariable();
			mNImageTextureViewAvailabilityLock = new Semaphore(1);
		}

		private void internalPostImage() {
			mImageWaitingLock.open();
		}

		/**
		 * The flag is set before the Surface and thread are created, so the new thread's loop
		 * condition already holds when it begins.
		 */
		private void startRendering(SurfaceTexture surface) {
			try {
				mNImageTextureViewAvailabilityLock.acquire();
				mNImageTextureViewAvailable = true;
				mNImageTextureViewAvailabilityLock.release();
				mSurface = new Surface(surface);
				new ImageRenderThread().start();
				mImageWaitingLock.open();
			} catch (InterruptedException e) {
				Log.e(TAG, e.toString(), e);
			}
		}

		/**
		 * Opening the condition after clearing the flag wakes a blocked thread, which then sees
		 * the flag false under the permit and exits.
		 */
		private void stopRendering(SurfaceTexture surface) {
			try {
				mNImageTextureViewAvailabilityLock.acquire();
				mNImageTextureViewAvailable = false;
				mNImageTextureViewAvailabilityLock.release();
				mImageWaitingLock.open();
				mSurface.release();
			} catch (InterruptedException e) {
				Log.e(TAG, e.toString(), e);
			}
		}

		/**
		 * Returns the Surface that wraps the current SurfaceTexture; it is replaced on each
		 * startRendering.
		 */
		protected Surface getSurface() {
			return mSurface;
		}

		@Override
		public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
			// The texture can become available after onLayout has already run, so the last stored
			// transform is applied again here.
			if (null != mImageTransformationMatrix)
				setTransform(mImageTransformationMatrix);
			startRendering(surface);
		}

		@Override
		public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
			stopRendering(surface);
			return true;
		}

		@Override
		public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

		}

		@Override
		public void onSurfaceTextureUpdated(SurfaceTexture surface) {

		}

		/**
		 * Stores the image in the outer field that the thread reads, then signals; if several
		 * posts happen before a pass, only the last image is drawn.
		 */
		public void postImage(NImage image) {
			mImageToRender = image;
			internalPostImage();
		}
	}

	private static final boolean DEBUG = false;

	private static final String TAG = "NFingerViewBase"; //$NON-NLS-1$

	/**
	 * Reference resolution for feature coordinates: a point is multiplied by image resolution /
	 * 500, so x = 100 at 1000 ppi is drawn at 200.
	 */
	protected static final int RESOLUTION = 500;
	/**
	 * Marker sizes are in native canvas units and are scaled again by mAttributeMatrix.
	 */
	protected static final int MINUTIA_DRAW_RADIUS = 7;
	protected static final int MINUTIA_DRAW_LINE_LENGTH = 15;
	protected static final int DELTA_DRAW_LINE_LENGTH = 30;
	protected static final int CORE_DRAW_LINE_LENGTH = 30;

	protected static final int DEFAULT_MINUTIA_COLOR = Color.RED;
	protected static final int DEFAULT_SINGULAR_POINT_COLOR = Color.RED;

	private ShownImage mShownImage = ShownImage.ORIGINAL;
	private int mMinutiaColor = DEFAULT_MINUTIA_COLOR;
	private int mSingularPointColor = DEFAULT_SINGULAR_POINT_COLOR;
	private boolean mShowMinutiae = true;
	private boolean mShowSingularPoints = true;

	/**
	 * Written on the calling thread by postImage and read on the image render thread.
	 */
	private NImage mImageToRender = null;
	/**
	 * Last texture transform from onLayout, kept so it can be applied again when the texture
	 * becomes available.
	 */
	private Matrix mImageTransformationMatrix = null;
	private NImage mImage;
	/**
	 * Size used for the last layout; updateImage and updateAttributes compare against it to decide
	 * whether to post a new layout.
	 */
	private int mImageWidth;
	private int mImageHeight;
	private NImage mResultImage;
	protected float mImageHorizontalResolution;
	protected float mImageVerticalResolution;
	private float mScale;
	/**
	 * Built in onLayout and read by the overlay thread on each redraw.
	 */
	private Matrix mAttributeMatrix;

	/**
	 * Shared by every marker draw; colour is set per feature group and stroke width per marker.
	 */
	private Paint mPaint;
	private NImageTextureView mImageView;
	private NFingerAttributesView mAttributesView;

	public NFingerViewBase(Context context) {
		super(context);
		initCompoents(context);
	}

	public NFingerViewBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		initCompoents(context);
	}

	public NFingerViewBase(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initCompoents(context);
	}

	/**
	 * Draws a 30 by 30 square around the point, since half the side is MINUTIA_DRAW_LINE_LENGTH =
	 * 15, plus a 30-unit direction line; for example, x = 100 at 500 ppi with angle 0 gives a line
	 * from (100, y) to (130, y). Scaled coordinates are truncated to int.
	 */
	private void drawCore(Canvas canvas, Core core) {
		if (null == core)
			return;
		Path path = new Path();
		int scaledX = (int) (core.x * mImageHorizontalResolution / RESOLUTION);
		int scaledY = (int) (core.y * mImageVerticalResolution / RESOLUTION);

		path.addRect((float) scaledX - MINUTIA_DRAW_LINE_LENGTH, (float) scaledY - MINUTIA_DRAW_LINE_LENGTH,
				(float) scaledX + MINUTIA_DRAW_LINE_LENGTH, (float) scaledY + MINUTIA_DRAW_LINE_LENGTH, Path.Direction.CW);
		double angle = core.getAngle();
		if (core.angle != -1 && !Double.isNaN(angle)) {
			float dx = (float) (CORE_DRAW_LINE_LENGTH * Math.cos(angle));
			float dy = (float) (CORE_DRAW_LINE_LENGTH * Math.sin(angle));
			path.moveTo(scaledX, scaledY);
			path.lineTo(scaledX + dx, scaledY + dy);
		}
		mPaint.setStrokeWidth(4.0f);
		canvas.drawPath(path, mPaint);
	}

	/**
	 * Adds one 30-unit spoke from the delta point to the path, skipped when the raw angle is -1 or
	 * the angle is NaN.
	 */
	private void drawDeltaAngle(Path path, int scaledX, int scaledY, int rawAngle, double angle) {
		if (rawAngle != -1 && !Double.isNaN(angle)) {
			float dx = (float) (DELTA_DRAW_LINE_LENGTH * Math.cos(angle));
			float dy = (float) (DELTA_DRAW_LINE_LENGTH * Math.sin(angle));
			path.moveTo(scaledX, scaledY);
			path.lineTo(scaledX + dx, scaledY + dy);
		}
	}

	/**
	 * Draws a triangle with its top vertex 15 above the point: a = round(15 * sqrt(3) / 2) = 13
	 * and b = 15 / 2 = 7 by integer division, giving vertices (x, y - 15), (x - 13, y + 7) and (x
	 * + 13, y + 7); the three spokes are added to the same path.
	 */
	private void drawDeltas(Canvas canvas, Delta delta) {
		if (null == delta)
			return;

		int lineLength = Math.round(MINUTIA_DRAW_LINE_LENGTH);
		int a = (int) Math.round(lineLength * Math.sqrt(3) / 2.0f);
		int b = lineLength / 2;
		Path path = new Path();
		int scaledX = (int) (delta.x * mImageHorizontalResolution / RESOLUTION);
		int scaledY = (int) (delta.y * mImageVerticalResolution / RESOLUTION);
		path.moveTo(scaledX, scaledY - lineLength);
		path.lineTo(scaledX - a, scaledY + b);
		path.lineTo(scaledX + a, scaledY + b);
		path.close();

		drawDeltaAngle(path, scaledX, scaledY, delta.getRawAngle1(), delta.getAngle1());
		drawDeltaAngle(path, scaledX, scaledY, delta.getRawAngle2(), delta.getAngle2());
		drawDeltaAngle(path, scaledX, scaledY, delta.getRawAngle3(), delta.getAngle3());
		mPaint.setStrokeWidth(4.0f);
		canvas.drawPath(path, mPaint);
	}

	/**
	 * Draws a circle of radius 7 and one 15-unit line along the angle; a bifurcation instead gets
	 * two lines at angle - PI/12 and angle + PI/12, so angle 0 gives ends near (x + 14.49, y -
	 * 3.88) and (x + 14.49, y + 3.88).
	 */
	private void drawMinutiae(Canvas canvas, Minutia minutia) {
		if (null == minutia)
			return;
		mPaint.setStrokeWidth(2.0f);
		Path path = new Path();

		double angle;
		int scaledX = (int) (minutia.x * mImageHorizontalResolution / RESOLUTION);
		int scaledY = (int) (minutia.y * mImageVerticalResolution / RESOLUTION);
		path.addCircle(scaledX, scaledY, MINUTIA_DRAW_RADIUS, Path.Direction.CW);
		float dx2, dy2;
		if (minutia.bifurcation) {
			float dy1, dx1;
			angle = minutia.getAngle();
			dx1 = (float) (MINUTIA_DRAW_LINE_LENGTH * Math.cos(angle - Math.PI / 12.0f));
			dy1 = (float) (MINUTIA_DRAW_LINE_LENGTH * Math.sin(angle - Math.PI / 12.0f));
			path.moveTo(scaledX, scaledY);
			path.lineTo(scaledX + dx1, scaledY + dy1);

			// The shared moveTo and lineTo after the if/else draw this second line.
			angle += Math.PI / 12;
			dx2 = (float) (MINUTIA_DRAW_LINE_LENGTH * Math.cos(angle));
			dy2 = (float) (MINUTIA_DRAW_LINE_LENGTH * Math.sin(angle));

		} else {
			angle = minutia.getAngle();
			dx2 = (float) (MINUTIA_DRAW_LINE_LENGTH * Math.cos(angle));
			dy2 = (float) (MINUTIA_DRAW_LINE_LENGTH * Math.sin(angle));
		}
		path.moveTo(scaledX, scaledY);
		path.lineTo(scaledX + dx2, scaledY + dy2);
		canvas.drawPath(path, mPaint);
	}

	/**
	 * Maps the display choice to an image; the result may be null for NONE or when no image is
	 * set.
	 */
	private NImage getShownImage(ShownImage shownImage) {
		switch (shownImage) {
		case NONE:
			return null;
		case ORIGINAL:
			return mImage;
		case RESULT:
			if (null != mResultImage)
				return mResultImage;
			return mImage;
		default:
			throw new AssertionError("Not recognised shown image type"); //$NON-NLS-1$
		}
	}

	private void initCompoents(Context context) {
		// This stroke width is overwritten before each marker is drawn.
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setColor(Color.RED);
		mPaint.setStrokeWidth(dipToPx(2));

		// The overlay is added second and made non-opaque so its transparent areas show the image
		// view under it.
		mImageView = new NImageTextureView(context);
		addView(mImageView);
		mAttributesView = new NFingerAttributesView(context);
		mAttributesView.setOpaque(false);
		addView(mAttributesView);
	}

	/**
	 * Turns the subclass's neighbour entries into MinutiaNeighbor, whose ridge count must lie in
	 * 0..255.
	 */
	protected abstract MinutiaNeighbor[] convertMinutiaNeighbors(MN[] nativeMinutiae);

	protected abstract MinutiaNeighbor convertMinutiaeNeighbor(MN nativeMinutia);

	protected abstract Core convertToCore(C nativeCore);

	protected abstract Delta convertToDelta(D nativeDelta);

	protected abstract Minutia convertToMinutia(M nativeMinutia);

	/**
	 * Runs on the overlay thread with the canvas already mapped by mAttributeMatrix; cores and
	 * deltas are drawn first in the singular point colour, then minutiae. A null list is skipped,
	 * and a converter returning null is skipped by each draw method's null check.
	 */
	protected void drawFeatures(Canvas canvas) {

		if (mShowSingularPoints) {
			mPaint.setColor(mSingularPointColor);
			List<C> cores = getNativeCores();
			List<D> deltas = getNativeDeltas();

			if (cores != null && !cores.isEmpty()) {
				for (C nativeCore : cores) {
					drawCore(canvas, convertToCore(nativeCore));
				}
			}

			if (deltas != null && !deltas.isEmpty()) {
				for (D nativeDelta : deltas) {
					drawDeltas(canvas, convertToDelta(nativeDelta));
				}
			}
		}

		if (mShowMinutiae) {
			mPaint.setColor(mMinutiaColor);
			List<M> minutiae = getNativeMinutiae();
			if (minutiae != null) {
				for (M nativeMinutia : minutiae) {
					drawMinutiae(canvas, convertToMinutia(nativeMinutia));
				}
			}
		}
	}

	protected NImage getImage() {
		return mImage;
	}

	public int getMinutiaColor() {
		return mMinutiaColor;
	}

	@Override
	protected Matrix getMirrorMatrix() {
		// Negates x, mirroring about the y axis; callers then translate by the width to bring the
		// content back into view.
		Matrix matrix = new Matrix();
		matrix.setValues(new float[] { -1, 0, 0, 0, 1, 0, 0, 0, 1 });
		return matrix;
	}

	protected abstract List<C> getNativeCores();

	protected abstract List<D> getNativeDeltas();

	protected abstract int getNativeHeight();

	protected abstract int getNativeHorzResolution();

	protected abstract List<M> getNativeMinutiae();

	protected abstract List<MN[]> getNativeMinutiaeNeighbours();

	protected abstract int getNativeVertResolution();

	protected abstract int getNativeWidth();

	protected NImage getResultImage() {
		return mResultImage;
	}

	public ShownImage getShownImage() {
		return mShownImage;
	}

	public int getSingularPointColor() {
		return mSingularPointColor;
	}

	@Override
	protected boolean isFlipY(NImageRotateFlipType transform) {
		// True only when the transform value is not -1 and has bit 4 set, so a value of 6 flips
		// and a value of 2 does not.
		return (transform.getValue() != -1) && ((transform.getValue() & 4) == 4);
	}

	public boolean isShowMinutiae() {
		return mShowMinutiae;
	}

	public boolean isShowSingularPoints() {
		return mShowSingularPoints;
	}

	/**
	 * Example with angle 0: an image of 400 by 600 in an 800 by 800 view gives mScale =
	 * min(800/400, 800/600) = 1.333, a scaled size of 533.3 by 800, and a child left edge of
	 * (int)(266.67) / 2 = 133. With no image, the angle is 0 and no flip is applied.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int angle = 0;
		boolean transform = false;
		NImage shownImage = getShownImage(mShownImage);
		if (null != shownImage) {
			angle = getRotation(shownImage.getInfo().getTransform());
			transform = isFlipY(shownImage.getInfo().getTransform());
		}

		RectF viewSize = new RectF(l, t, r, b);
		RectF imageSize = new RectF(0, 0, mImageWidth, mImageHeight);
		RectF imageSizeScaled = new RectF();
		RectF rotatedViewSize = new RectF();
		RectF rotatedScaledSize = new RectF();
		Matrix scaleMatrix = new Matrix();
		Matrix attributesMatrix = new Matrix();

		// The rotated bounds decide the fit, so a 90-degree turn of a 400 by 600 image is fitted
		// as 600 by 400.
		scaleMatrix.postRotate(angle, imageSize.width() / 2.0f, imageSize.height() / 2.0f);
		scaleMatrix.mapRect(rotatedViewSize, imageSize);
		// A zero image size would divide by zero, so the scale falls back to 1.
		mScale = (imageSize.width() != 0 && imageSize.height() != 0) ? Math.min(viewSize.width() / rotatedViewSize.width(), viewSize.height() / rotatedViewSize.height())
				: 1;
		scaleMatrix.postScale(mScale, mScale);
		scaleMatrix.mapRect(imageSizeScaled, imageSize);
		int childCount = getChildCount();
		for (int i = 0; i < childCount; ++i) {
			// Both children get the same centred rectangle so the overlay lines up with the image.
			View child = getChildAt(i);
			child.layout((int) (viewSize.width() - imageSizeScaled.width()) / 2, (int) (viewSize.height() - imageSizeScaled.height()) / 2,
					(int) (viewSize.width() + imageSizeScaled.width()) / 2, (int) (viewSize.height() + imageSizeScaled.height()) / 2);
		}

		Matrix textureTransformation = new Matrix();
		// Rotates the texture content inside the child's fixed rectangle, then shifts and rescales
		// it so the rotated content fills that rectangle exactly.
		textureTransformation.postRotate(angle, imageSizeScaled.width() / 2.0f, imageSizeScaled.height() / 2.0f);
		textureTransformation.mapRect(rotatedScaledSize, imageSizeScaled);
		textureTransformation.postTranslate((rotatedScaledSize.width() - imageSizeScaled.width()) / 2.0f,
				(rotatedScaledSize.height() - imageSizeScaled.height()) / 2.0f);
		textureTransformation.postScale(imageSizeScaled.width() / rotatedScaledSize.width(), imageSizeScaled.height()
				/ rotatedScaledSize.height());
		if (transform) {
			textureTransformation.postConcat(getMirrorMatrix());
			textureTransformation.postTranslate(imageSizeScaled.width(), 0);
		}

		// Feature coordinates are native, so they are rotated about the unscaled image centre,
		// moved so the rotated bounds start at the origin, then scaled by mScale.
		attributesMatrix.postRotate(angle, imageSize.width() / 2.0f, imageSize.height() / 2.0f);
		attributesMatrix.postTranslate((rotatedViewSize.width() - imageSize.width()) / 2.0f, (rotatedViewSize.height() - imageSize.height()) / 2.0f);
		attributesMatrix.postScale(mScale, mScale);
		if (transform) {
			attributesMatrix.postConcat(getMirrorMatrix());
			attributesMatrix.postTranslate(imageSizeScaled.width(), 0);
		}
		// The new matrices take effect on the next redraw, which the two update calls below
		// request.
		mImageTransformationMatrix = textureTransformation;
		mImageView.setTransform(mImageTransformationMatrix);
		mAttributeMatrix = attributesMatrix;
		updateAttributes();
		updateImage();
	}

	protected abstract void setCore(int index, Core core);

	protected abstract void setDelta(int index, Delta delta);

	/**
	 * Only stores the reference; nothing redraws until updateImage or a layout pass runs.
	 */
	protected void setImage(NImage image) {
		mImage = image;
	}

	protected abstract void setMinutia(int index, Minutia minutia);

	/**
	 * Each public setter requests a redraw only when the value actually changes; setShownImage
	 * goes through updateImage because the image and its size may change.
	 */
	public void setMinutiaColor(int color) {
		int color0 = mMinutiaColor;
		mMinutiaColor = color;
		if (color0 != color) {
			updateAttributes();
		}
	}

	protected void setResultImage(NImage resultImage) {
		mResultImage = resultImage;
	}

	public void setShowMinutiae(boolean showMinutiae) {
		boolean showMinutiae0 = mShowMinutiae;
		mShowMinutiae = showMinutiae;
		if (showMinutiae0 != showMinutiae)
			updateAttributes();
	}

	public void setShowSingularPoints(boolean showSingularPoints) {
		boolean showSingularPoints0 = mShowSingularPoints;
		mShowSingularPoints = showSingularPoints;
		if (showSingularPoints0 != showSingularPoints)
			updateAttributes();
	}

	public void setShownImage(ShownImage shownImage) {
		ShownImage shownImage0 = mShownImage;
		mShownImage = shownImage;
		if (shownImage0 != shownImage)
			updateImage();
	}

	public void setSingularPointColor(int color) {
		int color0 = mSingularPointColor;
		mSingularPointColor = color;
		if (color0 != color) {
			updateAttributes();
		}
	}

	/**
	 * Loads the native resolution that the draw methods read, then always signals the overlay to
	 * redraw.
	 */
	protected synchronized void updateAttributes() {
		int w = getNativeWidth();
		int h = getNativeHeight();
		mImageHorizontalResolution = getNativeHorzResolution();
		mImageVerticalResolution = getNativeVertResolution();

		// No image is shown: size the view from the native dimensions
		if ((getShownImage(mShownImage) == null) && (w != 0) && (h != 0) && (w != mImageWidth || h != mImageHeight)) {
			// requestLayout is posted rather than called, so it is not requested from inside a
			// layout pass that may have led here.
			mImageWidth = w;
			mImageHeight = h;

			post(new Runnable() {

				@Override
				public void run() {
					requestLayout();
				}
			});
		}
		mAttributesView.postAttributes();
	}

	protected void updateImage() {
		NImage image = getShownImage(mShownImage);
		int width = 0, height = 0;
		// With no image, the native size is used at the 500 reference resolution, so feature
		// coordinates are drawn unscaled.
		float horzResolution = RESOLUTION;
		float vertResolution = RESOLUTION;
		if (null != image) {
			width = image.getWidth();
			height = image.getHeight();
			// A zero resolution on the image is treated as 500, which gives a scale factor of 1.
			horzResolution = image.getHorzResolution() == 0 ? 500 : image.getHorzResolution();
			vertResolution = image.getVertResolution() == 0 ? 500 : image.getVertResolution();
		} else if (getNativeWidth() != 0 && getNativeHeight() != 0) {
			width = getNativeWidth();
			height = getNativeHeight();
		}
		// A resolution change only redraws the overlay.
		if (horzResolution != mImageHorizontalResolution || vertResolution != mImageVerticalResolution) {
			mImageHorizontalResolution = horzResolution;
			mImageVerticalResolution = vertResolution;
			mAttributesView.postAttributes();
		}
		// Relayout only when size actually changed. onLayout calls updateImage, so
		// requesting layout every time would keep relayouting.
		if (width != mImageWidth || height != mImageHeight) {
			mImageWidth = width;
			mImageHeight = height;
			post(new Runnable() {
				@Override
				public void run() {
					requestLayout();
				}
			});
		}
		// A null image makes the image thread clear its texture.
		mImageView.postImage(image);
	}
}
