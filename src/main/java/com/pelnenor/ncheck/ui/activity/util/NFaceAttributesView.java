/*
 * Draws a transparent overlay over the camera preview: corner-bracket boxes around detected faces,
 * plus liveness prompts with guide graphics. setFace registers listeners on an NFace and its
 * object collection, and each NLAttributes in that collection gets a property listener. Any change
 * ends in refreshAttributes, which calls drawOverlay to lock the texture canvas and redraw every
 * face. onLayout builds viewMatrix, which maps image coordinates to view pixels, from the device
 * settings, the display rotation and the image size; updateImageSize keeps that size current by
 * requesting a new layout. initComponents must run before the view is attached, and drawing
 * happens only while the surface exists.
 */
package com.pelnenor.ncheck.ui.activity.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.TextureView;
import android.view.WindowManager;

import com.pelnenor.biometrics.NFace;
import com.pelnenor.biometrics.NLAttributes;
import com.pelnenor.biometrics.NLivenessAction;
import com.pelnenor.images.NImage;
import com.pelnenor.images.NImageRotateFlipType;
import com.pelnenor.ncheck.R;
import com.pelnenor.ncheck.control.DeviceSettings;
import com.pelnenor.ncheck.logging.AppLogger;
import com.pelnenor.util.NCollectionChangedAction;
import com.pelnenor.util.event.NCollectionChangeEvent;
import com.pelnenor.util.event.NCollectionChangeListener;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

public class NFaceAttributesView extends TextureView implements TextureView.SurfaceTextureListener {

	// ===========================================================
	// Private static fields
	// ===========================================================

	private static final String TAG = "NFaceAttributesView";

	// ===========================================================
	// Private fields
	// ===========================================================

	private NFace face;
	/**
	 * Set by the SurfaceTexture callbacks; drawOverlay draws nothing while it is false, so updates
	 * that arrive before the texture exists are dropped until onSurfaceTextureAvailable redraws.
	 */
	private boolean surfaceReady = false;
	/**
	 * Device tilt in degrees (0, 90, 180 or 270) set by the orientation listener;
	 * Surface.ROTATION_0 is 0, so the start value is 0 degrees. drawLivenessHint adds it to the
	 * display rotation.
	 */
	private int deviceOrientation = Surface.ROTATION_0;
	private OrientationEventListener orientationListener;
	private Display display;
	/**
	 * When false, drawTransformedBox skips the roll rotation and boxes are drawn axis-aligned in
	 * image space.
	 */
	private boolean applyTransform = true;

	/**
	 * Size of the face image last seen by updateImageSize; onLayout scales image coordinates into
	 * the view with it, and a zero size makes the scale 1.
	 */
	private int imageWidth;
	private int imageHeight;
	/**
	 * Rotation in degrees derived from rotateFlipType, compared in updateImageSize so that a
	 * rotation change also triggers a relayout.
	 */
	private int imageRotation = 0;

	// Paints
	private Paint boxPaint;
	private Paint fillPaint;
	private Paint textPaint;
	private Paint guidePaint;

	private float previewScale = 1.0f;

	/**
	 * Maps face-image coordinates to view pixels; onLayout replaces it as a whole, and drawOverlay
	 * concatenates it before each box. It is null until initComponents runs.
	 */
	private Matrix viewMatrix;

	/**
	 * Chosen in onLayout from the device settings; it decides both the rotation and whether the
	 * overlay is mirrored.
	 */
	private NImageRotateFlipType rotateFlipType;

	/**
	 * NLAttributes currently tracked with attributesListener registered; addAttributes and
	 * removeAttributes keep it in step with the face's object collection.
	 */
	private final List<NLAttributes> attributesList = new ArrayList<>();

	// ===========================================================
	// Constructor
	// ===========================================================

	public NFaceAttributesView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	// ===========================================================
	// Private methods
	// ===========================================================

	private float dpToPx(int pixels) {
		// Converts a value in density-independent pixels to pixels using the current display
		// metrics.
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, pixels, getResources().getDisplayMetrics());
	}

	/**
	 * The low two bits of the value select a quarter turn, so a value of 5 gives (5 & 3) * 90 = 90
	 * degrees; null or -1 count as no rotation.
	 */
	private int getRotationDegrees(NImageRotateFlipType nImageRotateFlipType) {
		if (nImageRotateFlipType == null || nImageRotateFlipType.getValue() == -1)
			return 0;
		return (nImageRotateFlipType.getValue() & 0x03) * 90;
	}

	private Path fitPathToRect(Path source, Rect targetRect, boolean mirror) {
		// Moves the source to the origin in place, so the source path is changed. It can mirror
		// the shape horizontally, then scales it by the smaller of the two ratios so it keeps its
		// aspect and fits inside targetRect. The result is anchored at the target's top-left
		// corner; an 80 by 80 outline fitted to a 100 by 100 rect is scaled by 1.25.
		Matrix matrix = new Matrix();

		RectF sourceRect = new RectF();
		source.computeBounds(sourceRect, true);

		source.offset(-sourceRect.left, -sourceRect.top);
		// Mirroring negates x, which puts the shape in [-width, 0]; the translate by the source
		// width brings it back to [0, width] before scaling.
		if (mirror) {
			matrix.postConcat(getMirrorMatrix());
			matrix.postTranslate(sourceRect.width(), 0);
		}
		float scaleX = targetRect.width() / sourceRect.width();
		float scaleY = targetRect.height() / sourceRect.height();
		float scale = Math.min(scaleX, scaleY);
		matrix.postScale(scale, scale);
		matrix.postTranslate(targetRect.left, targetRect.top);
		Path result = new Path();
		result.addPath(source, matrix);
		return result;
	}

	private void drawBoundingBox(Canvas canvas, NLAttributes attributes) {
		// Draws only corner brackets, two strokes per corner, each one fifth of the side; a 200 by
		// 100 box gives 40 px horizontal and 20 px vertical strokes. Coordinates are in image
		// space, and the caller's canvas matrix maps them into the view.
		Rect boundingRect = attributes.getBoundingRect();
		Path drawingPath = new Path();
		int xLen = Math.abs(boundingRect.left - boundingRect.right) / 5;
		int yLen = Math.abs(boundingRect.top - boundingRect.bottom) / 5;
		drawingPath.moveTo(boundingRect.left, boundingRect.top);
		drawingPath.lineTo(boundingRect.left + xLen, boundingRect.top);

		drawingPath.moveTo(boundingRect.right, boundingRect.top);
		drawingPath.lineTo(boundingRect.right - xLen, boundingRect.top);

		drawingPath.moveTo(boundingRect.right, boundingRect.top);
		drawingPath.lineTo(boundingRect.right, boundingRect.top + yLen);

		drawingPath.moveTo(boundingRect.right, boundingRect.bottom);
		drawingPath.lineTo(boundingRect.right, boundingRect.bottom - yLen);

		drawingPath.moveTo(boundingRect.left, boundingRect.bottom);
		drawingPath.lineTo(boundingRect.left + xLen, boundingRect.bottom);

		drawingPath.moveTo(boundingRect.right, boundingRect.bottom);
		drawingPath.lineTo(boundingRect.right - xLen, boundingRect.bottom);

		drawingPath.moveTo(boundingRect.left, boundingRect.top);
		drawingPath.lineTo(boundingRect.left, boundingRect.top + yLen);

		drawingPath.moveTo(boundingRect.left, boundingRect.bottom);
		drawingPath.lineTo(boundingRect.left, boundingRect.bottom - yLen);

		canvas.drawPath(drawingPath, boxPaint);
	}

	private void drawTransformedBox(Canvas canvas, NLAttributes attributes, Matrix matrix) {
		// Restoring to the saved count keeps the roll rotation from leaking into later drawing on
		// the same canvas.
		final int saveCount = canvas.save();
		if (applyTransform) {
			canvas.concat(matrix);
		}
		drawBoundingBox(canvas, attributes);
		canvas.restoreToCount(saveCount);
	}

	private void drawOverlay(NFace.ObjectCollection collection) {
		// lockCanvas is tried only once the surface exists and may still return null, in which
		// case the frame is skipped; each canvas that is locked is posted back by
		// unlockCanvasAndPost.
		if (surfaceReady) {
			Canvas canvas = lockCanvas();
			if (canvas != null) {
				// Clears the previous frame to full transparency so the preview underneath shows
				// through; a null or empty collection leaves the overlay blank.
				canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
				if (collection != null && collection.size() > 0) {
					boolean mirrored = isMirrored(rotateFlipType);
					Matrix mirrorMatrix = new Matrix(getMirrorMatrix());
					mirrorMatrix.postTranslate(getWidth(), 0);
					for (NLAttributes attributes : (NLAttributes[]) collection.toArray()) {
						int initialState = canvas.save();
						// From here on, drawing is in image coordinates mapped through the
						// viewMatrix built in onLayout.
						canvas.concat(viewMatrix);
						Rect boundingRect = attributes.getBoundingRect();
						Matrix matrix = new Matrix();
						// Rotates the box by the face's roll around its center; (left * 2 + width)
						// / 2 equals left + width / 2, so a box spanning x 100 to 300 pivots at x
						// = 200.
						matrix.postRotate(attributes.getRoll(), (boundingRect.left * 2 + boundingRect.width()) / 2f, (boundingRect.top * 2 + boundingRect.height()) / 2f);
						drawTransformedBox(canvas, attributes, matrix);
						if (mirrored) {
							canvas.concat(mirrorMatrix);
							canvas.translate(getWidth() - (boundingRect.right + boundingRect.left), 0);
							matrix.reset();
							matrix.postRotate((360 - attributes.getRoll()) % 360, (boundingRect.left * 2 + boundingRect.width()) / 2f, (boundingRect.top * 2 + boundingRect.height()) / 2f);
						}
						// Restoring before the hint means drawLivenessHint works in plain view
						// pixels, not image coordinates.
						canvas.restoreToCount(initialState);
						drawLivenessHint(canvas, attributes);
					}

				}
				unlockCanvasAndPost(canvas);
			}
		}
	}

	private void unbindFace(NFace face) {
		// Detaches both listeners so the old face no longer triggers redraws, then drops all
		// tracked attributes, which also redraws the overlay.
		if (face != null) {
			face.removePropertyChangeListener(faceListener);
			face.getObjects().removeCollectionChangeListener(objectsListener);
			clearAttributes();
		}
	}

	private void removeAttributes(List<NLAttributes> currentAttributes) {
		// Iterate over a copy, the given list may be attributesList itself
		for (NLAttributes nLAttributes : new ArrayList<>(currentAttributes)) {
			nLAttributes.removePropertyChangeListener(attributesListener);
			attributesList.remove(nLAttributes);
		}
		// Redraws once after all removals rather than once per item.
		refreshAttributes();
	}

	private int rotationToDegrees(int rotation) {
		// Maps a Display rotation constant to degrees; any other value throws AssertionError.
		switch (rotation) {
		case Surface.ROTATION_0:
			return 0;
		case Surface.ROTATION_90:
			return 90;
		case Surface.ROTATION_180:
			return 180;
		case Surface.ROTATION_270:
			return 270;
		default:
			throw new AssertionError("Not recognised display rotation");
		}
	}

	private void drawLivenessHint(Canvas canvas, NLAttributes attributes) {
		// Nothing is drawn unless the face has at least one pending liveness action.
		if (!attributes.getLivenessAction().isEmpty()) {
			int saveCount = canvas.save();

			// The display rotation plus the device tilt gives the angle the prompt is turned by;
			// with the display at ROTATION_90 and the device at 0 that is 90, and a mirrored image
			// turns it into (360 - 90) % 360 = 270.
			int deviceRotation = rotationToDegrees(display.getRotation()) + deviceOrientation;
			if (isMirrored(rotateFlipType)) {
				deviceRotation = (360 - deviceRotation) % 360;
			}
			if (deviceRotation != 0) {
				Matrix rotationMatrix = new Matrix();
				rotationMatrix.postRotate(deviceRotation, getWidth() / 2, getHeight() / 2);
				double deviceAngle = Math.sin(Math.toRadians(deviceRotation));
				// Rotating about the view center leaves the content off-center when width and
				// height differ; the shift of sin(angle) * (height - width) / 2 makes up for it.
				// At 90 degrees on a 1080 by 1920 view that is 420 px, while 180 degrees gives sin
				// = 0 and no shift.
				rotationMatrix.postTranslate((float) (deviceAngle * (getHeight() - getWidth()) / 2), 0);
				canvas.concat(rotationMatrix);
			}

			boolean blink = attributes.getLivenessAction().contains(NLivenessAction.BLINK);
			boolean rotate = attributes.getLivenessAction().contains(NLivenessAction.ROTATE_YAW);
			boolean keepStill = attributes.getLivenessAction().contains(NLivenessAction.KEEP_STILL);
			byte livenessScore = attributes.getLivenessScore();

			StringBuilder textBuilder = new StringBuilder();

			float actualYaw = attributes.getYaw();
			float targetYaw = attributes.getLivenessTargetYaw();

			// The guide strip is a band one tenth of the view width tall, spanning x from w/10 to
			// 9w/10 and ending one band above the bottom; for a 1000 by 2000 view it is (100,
			// 1800, 900, 1900).
			final int auxRectSize = getWidth() / 10;
			final Rect auxRectangle = new Rect(auxRectSize, getHeight() - auxRectSize * 2, auxRectSize + auxRectSize * 8, getHeight() - auxRectSize);

			// Only one branch runs: KEEP_STILL takes precedence over ROTATE_YAW, which takes
			// precedence over the single-action prompts below.
			if (keepStill) {
				textBuilder.append(getContext().getString(R.string.please_keep_still));
				// The score is appended only when it is at most 100.
				if (livenessScore <= 100) {
					textBuilder.append(", ").append(getContext().getString(R.string.msg_score)).append(": ").append(livenessScore);
				}
			} else if (rotate) {
				Path arrowPath;
				Rect arrowRect;
				boolean flipVertical;
				if (!blink) {
					textBuilder.append(getContext().getString(R.string.turn_to_target));
					float maximumYaw = 35;
					float halfAuxRectSize = auxRectangle.width() / 2f;
					// Yaw is scaled so that 35 degrees reaches the strip's half-width; in the
					// 1000-pixel example a target yaw of 17.5 puts the rings 200 px right of
					// center, at (650, 1800, 750, 1900).
					int targetOffset = (int) ((targetYaw / maximumYaw) * (halfAuxRectSize));
					final Rect secondRectangle = new Rect(auxRectangle.centerX() - auxRectSize / 2 + targetOffset, auxRectangle.top, auxRectangle.centerX() - auxRectSize / 2 + targetOffset + auxRectSize, auxRectangle.top + auxRectSize);
					canvas.drawPath(fitPathToRect(getTargetPath(), secondRectangle, targetYaw < actualYaw), guidePaint);
					// The arrow's position uses the same scale for the current yaw, so both
					// markers share one axis on the strip.
					int arrowOffset = (int) ((actualYaw / maximumYaw) * (halfAuxRectSize));
					arrowRect = new Rect(auxRectangle.centerX() - auxRectSize / 2 + arrowOffset, auxRectangle.top, auxRectangle.centerX() - auxRectSize / 2 + arrowOffset + auxRectSize, auxRectangle.top + auxRectSize);
					arrowPath = getArrowPath();
					// fitPathToRect mirrors the arrow horizontally when the target yaw is below
					// the actual yaw, so the arrow shape points the other way.
					flipVertical = targetYaw < actualYaw;
				} else {
					textBuilder.append(getContext().getString(R.string.msg_blink));
					// With blink also requested, the same yaw offset places the blink icon instead
					// of the arrow, and no target rings are drawn.
					int arrowOffset = (int) ((actualYaw / 35) * (auxRectangle.width() / 2));
					arrowRect = new Rect(auxRectangle.centerX() - auxRectSize / 2 + arrowOffset, auxRectangle.top, auxRectangle.centerX() - auxRectSize / 2 + arrowOffset + auxRectSize, auxRectangle.top + auxRectSize);
					arrowPath = getBlinkPath();
					flipVertical = targetYaw < actualYaw;
				}
				canvas.drawPath(fitPathToRect(arrowPath, arrowRect, flipVertical), guidePaint);
			} else {
				// The first matching action in this order decides the message; if none matches,
				// the text stays empty.
				if (blink) {
					textBuilder.append(getContext().getString(R.string.msg_blink));
				} else if (attributes.getLivenessAction().contains(NLivenessAction.KEEP_ROTATING_YAW)) {
					textBuilder.append(getContext().getString(R.string.msg_side_to_side));
				} else if (attributes.getLivenessAction().contains(NLivenessAction.TURN_DOWN)) {
					textBuilder.append(getContext().getString(R.string.msg_down));
				} else if (attributes.getLivenessAction().contains(NLivenessAction.TURN_UP)) {
					textBuilder.append(getContext().getString(R.string.msg_up));
				} else if (attributes.getLivenessAction().contains(NLivenessAction.TURN_TO_CENTER)) {
					textBuilder.append(getContext().getString(R.string.msg_center));
				} else if (attributes.getLivenessAction().contains(NLivenessAction.TURN_LEFT)) {
					textBuilder.append(getContext().getString(R.string.msg_left));
				} else if (attributes.getLivenessAction().contains(NLivenessAction.TURN_RIGHT)) {
					textBuilder.append(getContext().getString(R.string.msg_right));
				}
			}
			Rect textBounds = new Rect();
			// Measures the text to center it over the strip; it is drawn 10 dp above the strip's
			// top edge.
			textPaint.getTextBounds(textBuilder.toString(), 0, textBuilder.length(), textBounds);
			canvas.drawText(textBuilder.toString(), auxRectangle.centerX() - textBounds.width() / 2, auxRectangle.top - dpToPx(10), textPaint);
			canvas.restoreToCount(saveCount);
		}
	}

	private void addAttributes(List<NLAttributes> newAttributes) {
		// Duplicates are not checked; each given item is appended and gets the listener, followed
		// by a single redraw.
		for (NLAttributes nLAttributes : newAttributes) {
			attributesList.add(nLAttributes);
			nLAttributes.addPropertyChangeListener(attributesListener);
		}
		refreshAttributes();
	}

	private boolean isMirrored(NImageRotateFlipType nImageRotateFlipType) {
		// Bit 0x04 of the value marks a mirrored image, so 5 is mirrored and 1 is not; null or -1
		// count as unmirrored.
		if (nImageRotateFlipType == null || nImageRotateFlipType.getValue() == -1)
			return false;
		return ((nImageRotateFlipType.getValue() & 0x04) == 0x04);
	}

	private void bindFace() {
		if (face != null) {
			face.addPropertyChangeListener(faceListener);
			face.getObjects().addCollectionChangeListener(objectsListener);
			// Objects already in the collection are taken on at once, since the collection
			// listener only reports later changes.
			addAttributes(face.getObjects());
		}
	}

	private synchronized void updateImageSize() {
		// Width and height stay 0 without a face or image, which onLayout treats as a scale of 1.
		int width = 0;
		int height = 0;
		int rotation = getRotationDegrees(rotateFlipType);
		if (face != null) {
			final NImage image = face.getImage();
			if (image != null) {
				// The size is read from a copy built with the image's pixel format and stride;
				// both the copy and the image obtained from the face are disposed right after.
				final NImage extractedImage = NImage.fromImage(image.getPixelFormat(), image.getStride(), image);
				width = extractedImage.getWidth();
				height = extractedImage.getHeight();
				extractedImage.dispose();
				image.dispose();
			}
		}

		// A relayout is requested only when something changed; post runs requestLayout on the UI
		// thread, and the resulting onLayout rebuilds viewMatrix.
		if (width != imageWidth || height != imageHeight || rotation != imageRotation) {
			imageWidth = width;
			imageHeight = height;
			imageRotation = rotation;
			post(new Runnable() {

				@Override
				public void run() {
					requestLayout();
				}
			});
		}
	}

	private final PropertyChangeListener faceListener = new PropertyChangeListener() {

		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			// Only the Image property is acted on; other face property changes are ignored here.
			if ("Image".equals(evt.getPropertyName())) {
				updateImageSize();
			}
		}
	};

	private void refreshAttributes() {
		// Without a face, null is passed, which leaves drawOverlay with a cleared overlay.
		drawOverlay(face != null ? face.getObjects() : null);
	}

	private void clearAttributes() {
		removeAttributes(attributesList);
	}

	private Path getArrowPath() {
		// Arrow outline in arbitrary units; fitPathToRect rescales it, so only its proportions
		// matter.
		Path path = new Path();
		path.moveTo(32, 322);
		path.lineTo(31, 315);
		path.lineTo(29, 308);
		path.lineTo(34, 302);
		path.lineTo(63, 259);
		path.lineTo(92, 216);
		path.lineTo(120, 173);
		path.lineTo(90, 129);
		path.lineTo(61, 84);
		path.lineTo(31, 39);
		path.lineTo(32, 35);
		path.lineTo(30, 28);
		path.lineTo(33, 25);
		path.lineTo(40, 25);
		path.lineTo(47, 22);
		path.lineTo(53, 27);
		path.lineTo(145, 73);
		path.lineTo(236, 118);
		path.lineTo(327, 165);
		path.lineTo(337, 181);
		path.lineTo(317, 187);
		path.lineTo(306, 192);
		path.lineTo(220, 236);
		path.lineTo(134, 279);
		path.lineTo(47, 322);
		path.lineTo(42, 322);
		path.lineTo(37, 323);
		path.lineTo(32, 322);
		return path;
	}

	private Path getBlinkPath() {
		// Blink icon outline, likewise rescaled by fitPathToRect, so its absolute coordinates do
		// not matter.
		Path path = new Path();
		path.moveTo(135, 129);
		path.lineTo(135, 129);
		path.lineTo(135, 126);
		path.lineTo(135, 122);
		path.lineTo(135, 119);
		path.lineTo(131, 119);
		path.lineTo(127, 118);
		path.lineTo(122, 118);
		path.lineTo(120, 123);
		path.lineTo(119, 129);
		path.lineTo(115, 133);
		path.lineTo(111, 132);
		path.lineTo(102, 132);
		path.lineTo(103, 126);
		path.lineTo(104, 122);
		path.lineTo(107, 117);
		path.lineTo(107, 112);
		path.lineTo(103, 110);
		path.lineTo(100, 108);
		path.lineTo(97, 106);
		path.lineTo(93, 110);
		path.lineTo(90, 115);
		path.lineTo(85, 118);
		path.lineTo(81, 116);
		path.lineTo(71, 111);
		path.lineTo(77, 106);
		path.lineTo(79, 102);
		path.lineTo(87, 97);
		path.lineTo(81, 92);
		path.lineTo(79, 88);
		path.lineTo(73, 85);
		path.lineTo(74, 80);
		path.lineTo(78, 76);
		path.lineTo(84, 73);
		path.lineTo(90, 75);
		path.lineTo(97, 78);
		path.lineTo(101, 85);
		path.lineTo(108, 90);
		path.lineTo(124, 101);
		path.lineTo(147, 103);
		path.lineTo(166, 96);
		path.lineTo(176, 92);
		path.lineTo(183, 85);
		path.lineTo(191, 78);
		path.lineTo(195, 74);
		path.lineTo(201, 73);
		path.lineTo(205, 76);
		path.lineTo(210, 78);
		path.lineTo(213, 82);
		path.lineTo(208, 86);
		path.lineTo(206, 89);
		path.lineTo(203, 93);
		path.lineTo(200, 96);
		path.lineTo(204, 101);
		path.lineTo(208, 105);
		path.lineTo(211, 110);
		path.lineTo(208, 113);
		path.lineTo(202, 123);
		path.lineTo(198, 116);
		path.lineTo(194, 113);
		path.lineTo(192, 106);
		path.lineTo(187, 107);
		path.lineTo(182, 110);
		path.lineTo(175, 113);
		path.lineTo(180, 119);
		path.lineTo(182, 123);
		path.lineTo(186, 130);
		path.lineTo(179, 132);
		path.lineTo(175, 133);
		path.lineTo(169, 136);
		path.lineTo(168, 130);
		path.lineTo(166, 126);
		path.lineTo(166, 118);
		path.lineTo(161, 118);
		path.lineTo(158, 119);
		path.lineTo(154, 119);
		path.lineTo(150, 119);
		path.lineTo(150, 125);
		path.lineTo(150, 132);
		path.lineTo(150, 138);
		path.lineTo(145, 138);
		path.lineTo(140, 138);
		path.lineTo(135, 138);
		path.lineTo(135, 135);
		path.lineTo(135, 132);
		path.lineTo(135, 129);
		return path;
	}

	private Matrix getMirrorMatrix() {
		Matrix matrix = new Matrix();
		// Negates x and leaves y alone; callers follow it with a translate by the relevant width
		// to bring coordinates back into range.
		matrix.setValues(new float[] { -1, 0, 0, 0, 1, 0, 0, 0, 1 });
		return matrix;
	}

	private Path getTargetPath() {
		Path path = new Path();
		// Four concentric circles with radii 40 down to 10 around (40, 40), so the bounds are 80
		// by 80.
		path.addCircle(40, 40, 40, Path.Direction.CW);
		path.addCircle(40, 40, 30, Path.Direction.CW);
		path.addCircle(40, 40, 20, Path.Direction.CW);
		path.addCircle(40, 40, 10, Path.Direction.CW);
		return path;
	}

	private final PropertyChangeListener attributesListener = new PropertyChangeListener() {

		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			// Any property change on any tracked attribute redraws the whole overlay.
			refreshAttributes();
		}
	};

	private final NCollectionChangeListener objectsListener = new NCollectionChangeListener() {

		@Override
		public void collectionChanged(NCollectionChangeEvent event) {
			AppLogger.logInfo(TAG, "Collection changed: ".concat(event.getAction().toString()));
			// ADD takes on the new items and RESET drops all of them; other actions are only
			// logged.
			if (event.getAction().equals(NCollectionChangedAction.ADD)) {
				List<NLAttributes> newItems = (List<NLAttributes>) event.getNewItems();
				addAttributes(newItems);
			} else if (event.getAction().equals(NCollectionChangedAction.RESET)) {
				clearAttributes();
			}
		}
	};

	// ===========================================================
	// Public methods
	// ===========================================================

	public void initComponents() {
		// Must run before the view is attached and laid out: onAttachedToWindow enables
		// orientationListener and onLayout reads display, and both are set only here.
		AppLogger.logInfo(TAG, "Init components");
		orientationListener = new OrientationEventListener(getContext(), SensorManager.SENSOR_DELAY_NORMAL) {

			@Override
			public void onOrientationChanged(int orientation) {
				int currentOrientation = 0;
				// Buckets the sensor angle into quarter turns centered on 0, 90, 180 and 270, e.g.
				// 100 becomes 90 and 330 becomes 0; ORIENTATION_UNKNOWN (-1) matches no range and
				// also yields 0.
				if ((orientation >= 315) || ((orientation >= 0) && (orientation < 45))) {
					currentOrientation = 0;
				} else {
					if ((orientation >= 45) && (orientation < 135)) {
						currentOrientation = 90;
					} else {
						if ((orientation >= 135) && (orientation < 225)) {
							currentOrientation = 180;
						} else {
							if ((orientation >= 225) && (orientation < 315)) {
								currentOrientation = 270;
							}
						}
					}
				}
				if (currentOrientation != deviceOrientation) {
					deviceOrientation = currentOrientation;
				}
			}
		};
		WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		display = wm.getDefaultDisplay();

		viewMatrix = new Matrix();

		boxPaint = new Paint();
		boxPaint.setStyle(Paint.Style.STROKE);
		boxPaint.setColor(0xFF33FF33);
		boxPaint.setStrokeWidth(dpToPx(2));

		fillPaint = new Paint();
		fillPaint.setColor(0xFF33FF33);
		fillPaint.setStyle(Paint.Style.FILL);

		textPaint = new Paint();
		textPaint.setColor(0xFFFFFF00);
		textPaint.setTextSize(dpToPx(15));
		textPaint.setStrokeWidth(dpToPx(0));

		guidePaint = new Paint();
		guidePaint.setStyle(Paint.Style.STROKE);
		guidePaint.setColor(0xFFFFFF00);
		guidePaint.setStrokeWidth(dpToPx(2));

		// Registers this view for its own SurfaceTexture callbacks, which switch surfaceReady on
		// and off.
		setSurfaceTextureListener(this);
		setWillNotDraw(false);
	}

	// ===========================================================
	// Overridden methods
	// ===========================================================

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Orientation sensing runs only while the view is attached.
		orientationListener.enable();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		orientationListener.disable();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// The front camera selects the FLIP_XY variant of each quarter turn; a rotation setting
		// other than 0, 90, 180 or 270 leaves rotateFlipType unchanged.
		switch (DeviceSettings.getFaceCaptureDeviceRotation(getContext())) {
			case 0:
				rotateFlipType = DeviceSettings.getFaceCaptureDeviceId(getContext()) == Camera.CameraInfo.CAMERA_FACING_FRONT ? NImageRotateFlipType.ROTATE_NONE_FLIP_XY : NImageRotateFlipType.ROTATE_NONE_FLIP_NONE;
				break;
			case 90:
				rotateFlipType = DeviceSettings.getFaceCaptureDeviceId(getContext()) == Camera.CameraInfo.CAMERA_FACING_FRONT ? NImageRotateFlipType.ROTATE_90_FLIP_XY : NImageRotateFlipType.ROTATE_90_FLIP_NONE;
				break;
			case 180:
				rotateFlipType = DeviceSettings.getFaceCaptureDeviceId(getContext()) == Camera.CameraInfo.CAMERA_FACING_FRONT ? NImageRotateFlipType.ROTATE_180_FLIP_XY : NImageRotateFlipType.ROTATE_180_FLIP_NONE;
				break;
			case 270:
				rotateFlipType = DeviceSettings.getFaceCaptureDeviceId(getContext()) == Camera.CameraInfo.CAMERA_FACING_FRONT ? NImageRotateFlipType.ROTATE_270_FLIP_XY : NImageRotateFlipType.ROTATE_270_FLIP_NONE;
				break;
		}
		AppLogger.logInfo(TAG, "Tab device: " + DeviceSettings.isTablet() + " Front cam:" + (DeviceSettings.getFaceCaptureDeviceId(getContext()) == Camera.CameraInfo.CAMERA_FACING_FRONT) + " RotateFlipType: " + rotateFlipType);

		boolean mirrored = isMirrored(rotateFlipType);
		int exifRotation = getRotationDegrees(rotateFlipType);
		int angle = rotationToDegrees(display.getRotation());
		// Net angle between image and screen: the display angle is subtracted for an unmirrored
		// type and its complement for a mirrored one. Unmirrored 90 with ROTATION_0 gives 90, and
		// mirrored 90 with ROTATION_90 gives 90 - 270 = -180.
		int totalAngle = exifRotation - (mirrored ? (360 - angle) % 360 : angle);

		RectF viewRect = new RectF(l, t, r, b);
		RectF imageRect = new RectF(0, 0, imageWidth, imageHeight);
		RectF rotatedImageRect = new RectF();
		RectF scaledImageRect = new RectF();
		RectF scaledRotatedImageRect = new RectF();
		Matrix drawingMatrix = new Matrix();
		Matrix viewMatrix = new Matrix();
		drawingMatrix.postRotate(totalAngle, imageRect.width() / 2, imageRect.height() / 2);
		drawingMatrix.mapRect(rotatedImageRect, imageRect);
		// A uniform scale fits the rotated image inside the view; a 640 by 480 image turned 90
		// degrees becomes 480 by 640, and in a 1080 by 1920 view the scale is min(2.25, 3) = 2.25.
		// A zero image size falls back to 1.
		previewScale = imageRect.width() == 0 || imageRect.height() == 0 ? 1 : Math.min(viewRect.width() / rotatedImageRect.width(), viewRect.height() / rotatedImageRect.height());
		drawingMatrix.postScale(previewScale, previewScale);
		drawingMatrix.mapRect(scaledImageRect, imageRect);

		Matrix objDrawingMatrix = new Matrix();
		objDrawingMatrix.postRotate(totalAngle, scaledImageRect.width() / 2, scaledImageRect.height() / 2);
		objDrawingMatrix.mapRect(scaledRotatedImageRect, scaledImageRect);
		objDrawingMatrix.postScale(scaledImageRect.width() / scaledRotatedImageRect.width(), scaledImageRect.height() / scaledRotatedImageRect.height(), scaledImageRect.width() / 2, scaledImageRect.height() / 2);
		if (mirrored) {
			objDrawingMatrix.postConcat(getMirrorMatrix());
			objDrawingMatrix.postTranslate(scaledImageRect.width(), 0);
		}

		viewMatrix.postRotate(totalAngle, imageRect.width() / 2, imageRect.height() / 2);
		// Rotating about the image center moves the bounds off the origin; in the example the
		// rotated box spans x 80 to 560 and y -80 to 560, so the translate by (-80, 80) moves its
		// corner back to (0, 0) before scaling.
		viewMatrix.postTranslate((rotatedImageRect.width() - imageRect.width()) / 2, (rotatedImageRect.height() - imageRect.height()) / 2);
		viewMatrix.postScale(previewScale, previewScale);
		if (mirrored) {
			viewMatrix.postConcat(getMirrorMatrix());
			// Mirroring negates x, and the translate by the scaled width (1080 in the example)
			// moves the result back into the view.
			viewMatrix.postTranslate(scaledImageRect.width(), 0);
		}

		// The matrix is built in a local variable that shadows the field and is swapped in only
		// when complete.
		this.viewMatrix = viewMatrix;
	}

	@Override
	public void onSurfaceTextureAvailable(final SurfaceTexture surface, int width, int height) {
		AppLogger.logInfo(TAG, "onSurfaceTextureAvailable");
		// Marks the surface as usable and redraws at once, so faces already tracked appear without
		// waiting for a change event.
		surfaceReady = true;
		refreshAttributes();
	}

	@Override
	public boolean onSurfaceTextureDestroyed(final SurfaceTexture surface) {
		AppLogger.logInfo(TAG, "onSurfaceTextureDestroyed");
		surfaceReady = false;
		// Returning false tells TextureView not to release the SurfaceTexture itself after this
		// call; drawing stops through surfaceReady.
		return false;
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
		AppLogger.logInfo(TAG, "onSurfaceTextureSizeChanged");
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {
	}

	// ===========================================================
	// Getter & Setter
	// ===========================================================

	public void setFace(NFace face) {
		AppLogger.logInfo("NFaceView", "setFaceInternal called");
		// The previous face is unbound first so its listeners stop firing; passing null only
		// detaches the current face.
		unbindFace(this.face);
		this.face = face;
		bindFace();
	}

}
