/*
 * Shows a live camera preview, runs face detection on each preview frame, and when the user has
 * asked for a capture and a face is found, extracts a face template and stores it with a snapshot
 * as an IdentificationRecord in the shared PendingRecords list. Opening the camera (resetCamera)
 * leads to startDetection, which builds the detection task and the shared NFace that
 * onPreviewFrame fills frame by frame. A detected face while capturing is set starts
 * createTemplateAsync; its completion listener runs TemplateExtractTask, whose onPostExecute adds
 * a thumbnail. The capturing and extracting flags gate this so only one extraction runs at a time,
 * and OK or Cancel finish the activity with a matching result code.
 */
package com.pelnenor.ncheck.ui.activity.controlpanel.master_detail;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnenor.biometrics.NBiometricOperation;
import com.pelnenor.biometrics.NBiometricStatus;
import com.pelnenor.biometrics.NBiometricTask;
import com.pelnenor.biometrics.NFace;
import com.pelnenor.biometrics.NSubject;
import com.pelnenor.biometrics.NTemplateSize;
import com.pelnenor.biometrics.client.NBiometricClient;
import com.pelnenor.event.ChangeEvent;
import com.pelnenor.event.ChangeListener;
import com.pelnenor.images.NImage;
import com.pelnenor.images.NImageFormat;
import com.pelnenor.images.NImageRotateFlipType;
import com.pelnenor.images.NPixelFormat;
import com.pelnenor.io.NBuffer;
import com.pelnenor.io.NStream;
import com.pelnenor.ncheck.R;
import com.pelnenor.ncheck.logging.AppLogger;
import com.pelnenor.ncheck.dataService.bo.IdentificationRecord;
import com.pelnenor.ncheck.dataService.bo.common.IdentificationType;
import com.pelnenor.ncheck.ui.activity.alert.AlertChannel;
import com.pelnenor.ncheck.ui.activity.alert.AlertDispatcher;
import com.pelnenor.ncheck.ui.activity.alert.AlertInfo;
import com.pelnenor.ncheck.ui.activity.alert.Severity;
import com.pelnenor.ncheck.ui.activity.alert.SoundPlayer;
import com.pelnenor.ncheck.ui.activity.controlpanel.master_detail.util.PendingRecords;
import com.pelnenor.ncheck.ui.activity.util.BiometricConfigurator;
import com.pelnenor.ncheck.ui.activity.util.CameraUtils;
import com.pelnenor.ncheck.ui.activity.util.NFaceAttributesView;
import com.pelnenor.util.concurrent.NAsyncOperation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.ExecutionException;

public class FaceCaptureActivity extends AppCompatActivity implements
		Camera.PreviewCallback, TextureView.SurfaceTextureListener, View.OnClickListener {

	private LinearLayout templateContainer;
	private FrameLayout scrollContainer;
	private RelativeLayout templateView;
	private Button okButton;
	private Button cancelButton;
	private TextureView cameraPreview;

	private FloatingActionButton captureButton;
	private FloatingActionButton cancelCaptureButton;
	private TextView messageText;

	/**
	 * Runs DETECT on every preview frame; it is created and initialized in findViews and disposed
	 * in onDestroy, like extractionClient.
	 */
	private NBiometricClient detectionClient;
	private NBiometricTask detectionTask;
	/**
	 * Shared by detectionTask and faceAttributesView; onPreviewFrame sets each frame's image on
	 * it, so the overlay draws from the same face that detection fills.
	 */
	private NFace face;
	private NBiometricClient extractionClient;
	private NFaceAttributesView faceAttributesView;

	/**
	 * True from the start of a template extraction until its completion listener runs; while true,
	 * detected faces start no new extraction.
	 */
	private boolean extracting = false;
	private long userId;
	/**
	 * Set from the preview session as front-facing; when false, startDetection flips the sign of
	 * the roll base.
	 */
	private boolean mirrored = true;
	private static final String TAG = "FaceCaptureActivity";

	private Camera camera;
	/**
	 * Roll base stored by startDetection; TemplateExtractTask turns its snapshot upright with it
	 * through rotateForRoll.
	 */
	private float rollAngle = 0.0f;
	/**
	 * Set by the capture button and cleared by cancel, or by onPreviewFrame as soon as it starts
	 * an extraction, so one press yields at most one capture.
	 */
	private boolean capturing;

	private NImage rotateForRoll(NImage image) {

		NImageRotateFlipType imageRotateFlipType = NImageRotateFlipType.ROTATE_NONE_FLIP_NONE;

		float actualRoll = rollAngle;

		// Negative rolls are wrapped into 0..360, e.g. -90 becomes 270.
		if (rollAngle < 0) {
			actualRoll = (actualRoll + 360) % 360;
		}

		// See if the roll angle signals portrait or landscape orientation
		if (((actualRoll <= 0) && (actualRoll < 45))
				|| ((actualRoll > 315) && (actualRoll <= 360))) {
			// Image should be used as it is
			imageRotateFlipType = NImageRotateFlipType.ROTATE_NONE_FLIP_NONE;
		} else if (((actualRoll >= 45) && (actualRoll < 135))) {
			// Rolls from 45 up to 135, e.g. 90, are turned 270 degrees.
			imageRotateFlipType = NImageRotateFlipType.ROTATE_270_FLIP_NONE;
		} else if (((actualRoll >= 135) && (actualRoll <= 180))
				|| ((actualRoll >= 180) && (actualRoll < 225))) {
			imageRotateFlipType = NImageRotateFlipType.ROTATE_180_FLIP_NONE;
		} else {
			// The remaining angles land here, e.g. 270 from a roll of -90 is turned 90 degrees.
			imageRotateFlipType = NImageRotateFlipType.ROTATE_90_FLIP_NONE;
		}

		return image.rotateFlip(imageRotateFlipType);
	}

	private NImage toGrayImage(byte[] data, int width, int height) {

		// Preview data is NV21, whose first width*height bytes are the luminance plane; wrapping
		// only those with a row stride of width gives an 8-bit grayscale image, e.g. 640*480 =
		// 307200 bytes.
		final NBuffer buffer = NBuffer.fromByteBuffer(ByteBuffer.wrap(data, 0,
				width * height));
		return NImage.getWrapper(NPixelFormat.GRAYSCALE_8U, width, height,
				width, buffer);
	}

	private void startDetection(float rollBase, int imageSize) {

		// Angles past 180 become their negative equivalent, e.g. 270 becomes -(360-270) = -90.
		if (rollBase > 180) {
			rollBase = (360 - rollBase) * (-1);
		}

		if (!mirrored) {
			rollBase *= (-1);
		}

		AppLogger.logInfo(TAG, "Roll angle base: " + rollBase);
		rollAngle = rollBase;
		// Tells the detector which roll to expect, so faces in a rotated preview are still found;
		// extraction gets the same base through BiometricConfigurator along with the frame's pixel
		// count.
		detectionClient.setProperty("Faces.RollAngleBase", rollBase);
		detectionClient.setFacesTemplateSize(NTemplateSize.LARGE);
		BiometricConfigurator.configureFaces(this, extractionClient, imageSize,
				rollBase);
		extractionClient.setUseDeviceManager(false);

		final EnumSet<NBiometricOperation> operations = EnumSet
				.of(NBiometricOperation.DETECT);

		face = new NFace();
		// Marks the face as one sample in a stream of preview frames rather than a single still.
		face.setHasMoreSamples(true);
		NSubject subject = new NSubject();
		subject.getFaces().add(face);
		// The task is built once here and rerun on every frame by onPreviewFrame; a new NFace
		// replaces the old one on each camera reset.
		detectionTask = detectionClient.createTask(operations, subject);

	}

	private void addRecordView(IdentificationRecord record) {
		LayoutInflater li = getLayoutInflater();
		View child = li.inflate(R.layout.item_image_with_delete, null, false);

		// Set up the thumbnail
		ImageView thumb = (ImageView) child.findViewById(R.id.image);
		Bitmap bm = null;

		ImageButton deleteButton = (ImageButton) child
				.findViewById(R.id.delete_image);

		final byte[] imageData = record.getImage();

		ScaleType scaleType;

		if (imageData != null) {

			BitmapFactory.Options o = new BitmapFactory.Options();
			// Decodes at one eighth of width and height, enough for a thumbnail, e.g. 640x480
			// becomes 80x60.
			o.inSampleSize = 8;
			o.inDither = false;

			bm = BitmapFactory.decodeByteArray(imageData, 0, imageData.length,
					o);

			thumb.setImageBitmap(bm);
			scaleType = ScaleType.FIT_CENTER;

		} else {

			thumb.setImageDrawable(ContextCompat.getDrawable(this,
					R.drawable.noimage));
			// With no image the placeholder is stretched to the fixed 200x200 box.
			scaleType = ScaleType.FIT_XY;
		}

		thumb.setScaleType(scaleType);
		ViewGroup.LayoutParams thumbLayoutParams = thumb.getLayoutParams();

		final int MAX_HEIGHT = 200;

		thumbLayoutParams.height = MAX_HEIGHT;
		thumbLayoutParams.width = MAX_HEIGHT;

		if (bm != null) {
			// Keeps the decoded aspect at a height of 200, e.g. 80x60 gives width 200*80/60 = 266.
			thumbLayoutParams.width = (thumbLayoutParams.height * bm.getWidth())
					/ bm.getHeight();
		}
		thumb.setLayoutParams(thumbLayoutParams);

		// Index the record will get in PendingRecords; the child's id is position+1, so each later
		// child anchors to the one before it by id.
		final int position = PendingRecords.records.size();

		PendingRecords.records.add(record);
		child.setId((position + 1));

		deleteButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {

				// Removes by the index captured at creation; rebuildRecordViews then re-adds all
				// records with fresh indices, so the captured indices keep matching the list after
				// every delete.
				PendingRecords.records.remove(position);
				rebuildRecordViews();
				updateContainerVisibility();
			}
		});

		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);

		layoutParams.setMargins(0, 0, 20, 0);

		if (position == 0) {

			ImageView separator = new ImageView(this);

			templateView.addView(separator);

		}

		// A layout with a HorizontalScrollView lines thumbnails up left to right; otherwise they
		// stack downward.
		if (scrollContainer instanceof HorizontalScrollView) {

			layoutParams.addRule(RelativeLayout.RIGHT_OF, position);

		} else {

			layoutParams.addRule(RelativeLayout.BELOW, position);
		}

		templateView.addView(child, layoutParams);
	}

	private void resetCamera() {
		AppLogger.logInfo(TAG, "Resetting camera");

		// A null session leaves camera unchanged and skips detection setup.
		CameraUtils.PreviewSession previewSession = CameraUtils.openCamera(
				this, cameraPreview, faceAttributesView, this,
				Camera.CameraInfo.CAMERA_FACING_BACK);
		if (previewSession == null) {
			return;
		}
		camera = previewSession.getCamera();
		mirrored = previewSession.isFrontFacing();

		// The image size passed on is the preview's pixel count, e.g. 640x480 gives 307200.
		startDetection(previewSession.getRotation(),
				previewSession.getPreviewSize().width
						* previewSession.getPreviewSize().height);

		faceAttributesView.setFace(face);

	}

	private void releaseCamera() {
		if (camera != null) {
			// Detaching the callback first stops frames from reaching onPreviewFrame for a camera
			// about to be released.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	private void rebuildRecordViews() {
		templateView.removeAllViews();

		// addRecordView appends to PendingRecords.records, so the list is swapped for an empty one
		// first; without that each record would be added twice.
		List<IdentificationRecord> temp = PendingRecords.records;
		PendingRecords.records = new ArrayList<>();

		for (int i = 0; i < temp.size(); i++) {
			addRecordView(temp.get(i));
		}
	}

	private void updateContainerVisibility() {
		if (PendingRecords.records.size() > 0) {
			templateContainer.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE rather than GONE keeps the container's layout space when no records exist.
			templateContainer.setVisibility(View.INVISIBLE);
		}
	}

	private void findViews() {

		templateContainer = (LinearLayout) findViewById(R.id.template_container);
		templateContainer.setVisibility(View.INVISIBLE);
		scrollContainer = (FrameLayout) findViewById(R.id.horizontalScrollView);

		// Layouts hold either a horizontalScrollView or a scrollView; whichever exists becomes the
		// container that addRecordView checks.
		if (scrollContainer == null) {
			scrollContainer = (FrameLayout) findViewById(R.id.scrollView);
		}
		templateView = (RelativeLayout) findViewById(R.id.template_view);

		captureButton = (FloatingActionButton) findViewById(R.id.btnFloatingAction);
		cancelCaptureButton = (FloatingActionButton) findViewById(R.id.btnFloatingActionCancel);
		cancelCaptureButton.setVisibility(View.GONE);

		okButton = (Button) findViewById(R.id.button_ok);
		cancelButton = (Button) findViewById(R.id.button_cancel);

		cameraPreview = (TextureView) findViewById(R.id.textureView);
		faceAttributesView = (NFaceAttributesView) findViewById(R.id.faceAttributeView);

		extractionClient = new NBiometricClient();
		detectionClient = new NBiometricClient();
		detectionClient.initialize();
		extractionClient.initialize();

		captureButton.setOnClickListener(this);
		cancelCaptureButton.setOnClickListener(this);
		okButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);

		messageText = (TextView) findViewById(R.id.txt_message);

	}

	public void onClick(View view) {

		if (view == okButton) {

			// An empty list only shows a notice; the activity still finishes with RESULT_OK.
			if (PendingRecords.records.size() == 0) {

				Toast.makeText(this, R.string.no_faces_captured,
						Toast.LENGTH_LONG).show();
			}

			setResult(RESULT_OK);
			finish();

		} else if (view == cancelButton) {

			setResult(RESULT_CANCELED);
			finish();
		}

		else if (view == captureButton) {

			if (capturing) {

				return;
			}

			// Nothing is captured yet; onPreviewFrame consumes this flag on the next frame where a
			// face is detected.
			capturing = true;

			captureButton.setVisibility(View.GONE);
			cancelCaptureButton.setVisibility(View.VISIBLE);
			messageText.setText(getString(R.string.look_at_the_camera));

		} else if (view == cancelCaptureButton) {
			// An extraction that has already begun is not stopped here; its result still arrives
			// as a thumbnail.
			capturing = false;
			cancelCaptureButton.setVisibility(View.GONE);
			captureButton.setVisibility(View.VISIBLE);
			messageText.setText(getString(R.string.press_capture_to_start));

		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_facecapture);

		android.support.v7.app.ActionBar actionBar = getSupportActionBar();

		actionBar.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.ab_background_textured_ncheck_theme));

		setTitle(getString(R.string.capture_face));

		Intent intent = getIntent();
		// Defaults to -1 when the caller passes no user; TemplateExtractTask stores this value in
		// every record.
		userId = intent.getLongExtra("UserId", -1);

		findViews();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.facecapture_activity_menu, menu);
		return true;
	}

	@Override
	protected void onDestroy() {

		Log.d(TAG, "Destroying");
		if (detectionClient != null) {
			detectionClient.dispose();
			detectionClient = null;
		}
		if (extractionClient != null) {
			extractionClient.dispose();
			extractionClient = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// noinspection SimplifiableIfStatement
		if (id == R.id.action_switch_camera) {

			// Switch camera

			CameraUtils.switchCamera(this);
			// The current camera is released before resetCamera opens one again.
			releaseCamera();
			resetCamera();

			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();

		if (camera != null) {
			// Stops detection while paused; the camera stays open until onStop or the surface is
			// destroyed, and onResume attaches the callback again.
			camera.setPreviewCallback(null);
		}

		// Cancels a template extraction still in progress on extractionClient.
		extractionClient.cancel();

	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {

		// only capture when a face is found, else do nothing
		if (data != null) {

			// Reads the size from the field camera, which resetCamera set when opening it.
			final Camera.Size previewSize = this.camera.getParameters()
					.getPreviewSize();

			NImage image = toGrayImage(data, previewSize.width,
					previewSize.height);

			if (image == null) {
				AppLogger.logInfo(TAG, "Image not available");

				return;

			} else {

				// Detection runs synchronously on each frame, on the thread that delivers preview
				// callbacks.
				face.setImage(image);
				detectionClient.performTask(detectionTask);

				if (detectionTask.getStatus() == NBiometricStatus.OK) {
					AppLogger.logInfo(TAG, "Face detected");

					if (!this.capturing) {
						return;
					}

					if (extracting) {
						return;
					}

					// Both flags change before the async call, so the frames that follow neither
					// start a second extraction nor reuse this capture request.
					capturing = false;
					extracting = true;

					// A separate face and subject are used for extraction so the detection task's
					// shared face keeps taking new frames.
					NFace face = new NFace();
					face.setImage(image);

					NSubject subject = new NSubject();
					subject.getFaces().add(face);

					NAsyncOperation operation = extractionClient
							.createTemplateAsync(subject);

					final NSubject finalSubject = subject;
					// The raw NV21 frame is kept so TemplateExtractTask can save a colour snapshot
					// instead of the grayscale detection image.
					final byte[] imageData = data;
					final int finalPreviewWidth = previewSize.width;
					final int finalPreviewHeight = previewSize.height;

					operation.addCompletedListener(new ChangeListener() {

						public void stateChanged(ChangeEvent changeEvent) {

							try {
								// The completed operation's result is the extraction status.
								NBiometricStatus status = (NBiometricStatus) ((NAsyncOperation) changeEvent.getSource())
										.get();

								AppLogger.logInfo(TAG, "Extraction status: "
										+ status.toString());
								if (status != NBiometricStatus.OK) {

									// The listener may not run on the UI thread, so the failure
									// notice is posted to it.
									runOnUiThread(new Runnable() {
										public void run() {

											AlertInfo info = new AlertInfo(
													Severity.Information,
													getString(R.string.capture_failed),
													getString(R.string.try_capture_again),
													-1,
													null,
													null,
													FaceCaptureActivity.this);

											AlertDispatcher.dispatch(
													AlertChannel.Toast, info);

										}
									});

									AppLogger.logInfo(TAG, status.toString());

								} else {

									AppLogger.logInfo(TAG, "Image captured");

									AppLogger
											.logInfo(
													TAG,
													"Template Client:QualityThreshold: "
															+ extractionClient
																	.getFacesQualityThreshold()
															+ "\nConfidence: "
															+ extractionClient
																	.getFacesConfidenceThreshold()
															+ "\nTemplateSize:"
															+ extractionClient
																	.getFacesTemplateSize()

									);

									// Image encoding and template serialization run in an
									// AsyncTask so they stay off the listener's thread.
									TemplateExtractTask task = new TemplateExtractTask(
											imageData, finalPreviewWidth,
											finalPreviewHeight);

									task.execute(finalSubject);

								}
							}

							catch (ExecutionException e) {
								e.printStackTrace();
							}

							// Cleared whatever the status, so a failed extraction does not block
							// later captures; the user must press capture again because capturing
							// is already false.
							extracting = false;

							runOnUiThread(new Runnable() {
								public void run() {
									captureButton.setVisibility(View.VISIBLE);
									cancelCaptureButton
											.setVisibility(View.GONE);
									messageText
											.setText(getString(R.string.press_capture_to_start));
								}
							});

						}
					});

				} // status

			}
		} // data!=null

		else {

			AppLogger.logInfo(TAG, "Null data on On preview frame!");
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		if (camera != null) {
			// Frame processing stopped in onPause starts again here.
			camera.setPreviewCallback(this);
		}
	}

	@Override
	protected void onStart() {

		super.onStart();
		// Registered on every start so surface events reach this activity and open or release the
		// camera.
		cameraPreview.setSurfaceTextureListener(this);
		faceAttributesView.initComponents();
		faceAttributesView.setOpaque(false);

		// If the surface already exists, onSurfaceTextureAvailable will not fire again, so the
		// camera is opened here directly.
		if (cameraPreview.isAvailable()) {

			resetCamera();
		}

		// Rebuilds thumbnails from the static PendingRecords list, which outlives this activity
		// instance.
		rebuildRecordViews();
		updateContainerVisibility();

	}

	@Override
	protected void onStop() {

		// When the surface is gone the camera was already released in onSurfaceTextureDestroyed.
		if (cameraPreview.isAvailable() && camera != null) {
			AppLogger.logInfo(TAG, "releasing the camera in on stop");

			camera.stopPreview();
			camera.release();
			camera = null;
		}

		super.onStop();
	}

	private class TemplateExtractTask extends AsyncTask<NSubject, Integer, Void> {

		private final IdentificationRecord record = new IdentificationRecord();
		private byte[] imageData = null;
		private int width;
		private int height;

		/**
		 * A null imageData makes doInBackground fall back to the subject's grayscale face image.
		 */
		public TemplateExtractTask(byte imageData[], int width, int height) {

			this.imageData = imageData;
			this.width = width;
			this.height = height;

		}

		private NImage yuvToNImage(byte[] image, int w, int h) {

			NImage nImage = null;

			YuvImage yuvimage = new YuvImage(image, ImageFormat.NV21, w, h,
					null);
			Rect rect = new Rect();
			rect.bottom = h;
			rect.top = 0;
			rect.left = 0;
			rect.right = w;

			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			// The full NV21 frame is compressed to JPEG at quality 80 and then decoded back into
			// an NImage; on an IOException this returns null.
			yuvimage.compressToJpeg(rect, 80, baos);

			NStream stream = NStream.fromInputStream(new ByteArrayInputStream(
					baos.toByteArray()));

			try {
				nImage = NImage.fromStream(stream, NImageFormat.getJPEG());
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					baos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			return nImage;
		}

		@Override
		protected Void doInBackground(NSubject... nSubjects) {

			NImage img = null;

			NSubject subject = nSubjects[0];

			if (imageData == null) {

				img = subject.getFaces().get(0).getImage();

			} else {

				img = yuvToNImage(imageData, width, height);
			}

			// Serializes the first face record of the subject's extracted template as the record's
			// identification value.
			byte template[] = subject.getTemplate().getFaces().getRecords()
					.get(0).save().toByteArray();

			AppLogger.logInfo(TAG, "Template extracted");

			record.setIdentificationValue(template);
			record.setIdType(IdentificationType.Face);
			record.setUserId(userId);

			// Turns the snapshot upright using the roll base set by startDetection.
			NImage nImage = rotateForRoll(img);

			// This local array shadows the field that holds the raw frame.
			byte imageData[] = nImage.save(NImageFormat.getJPEG()).toByteArray();
			record.setImage(imageData);

			return null;

		}

		@Override
		protected void onPostExecute(Void aVoid) {

			super.onPostExecute(aVoid);

			// Runs on the UI thread, so views can be added here directly.
			addRecordView(record);

			captureButton.setVisibility(View.VISIBLE);
			cancelCaptureButton.setVisibility(View.GONE);
			updateContainerVisibility();

			// Plays the shutter sound to confirm the capture.
			AlertDispatcher.dispatch(
					AlertChannel.Beep,
					new AlertInfo(Severity.Information, null, null, -1,
							SoundPlayer.Sound.Shutter, null,
							FaceCaptureActivity.this));

		}
	}

	public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture,
			int width, int height) {
		AppLogger.logInfo(TAG, "Surface Texture Available");
		// The preview needs a surface, so the camera is opened only once it exists.
		resetCamera();
	}

	public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {

		AppLogger.logInfo(TAG, "onSurfaceTextureDestroyed");

		if (camera != null) {
			AppLogger.logInfo(TAG, "releasing the camera in on surface destroy");

			camera.stopPreview();
			camera.release();
			camera = null;
		}

		// Returning true lets the TextureView release its SurfaceTexture itself.
		return true;
	}

	public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture,
			int width, int height) {
		// Only logs a size change; the camera is not reconfigured.
		AppLogger.logInfo(TAG, "onSurfaceTextureSizeChanged");

	}

	public void onSurfaceTextureUpdated(SurfaceTexture surface) {
	}

}
