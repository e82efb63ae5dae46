/*
 * Shows a voice capture's status, whether voice is detected and the sound level, as three text
 * rows and a horizontal progress bar in a vertical layout. setVoice subscribes to the voice's
 * status property and its object collection, and tracks one attributes object for sound-level and
 * voice-detection changes. The listeners only invalidate; onDraw reads the current values and
 * writes them into the child widgets, so the display always reflects the state at draw time.
 */
package com.pelnenor.biometrics.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelnenor.biometrics.NSAttributes;
import com.pelnenor.biometrics.NVoice;
import com.pelnenor.util.NCollectionChangedAction;
import com.pelnenor.util.event.NCollectionChangeEvent;
import com.pelnenor.util.event.NCollectionChangeListener;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class NVoiceView extends LinearLayout {

	private TextView tfStatus;
	private TextView tfVoiceActivity;
	private TextView tfSoundLevel;
	private ProgressBar pbSoundLevel;

	private NVoice mVoice;

	private NSAttributes mAttributes;

	// ===========================================================
	// Constructors
	// ===========================================================

	public NVoiceView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initComponents();
	}

	public NVoiceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initComponents();
	}

	public NVoiceView(Context context) {
		super(context);
		initComponents();
	}

	private void initComponents() {
		// LinearLayout skips onDraw by default; without this line the labels would never be
		// refreshed.
		setWillNotDraw(false);

		tfStatus = new TextView(getContext());
		tfStatus.setText("Status");
		tfStatus.setTextSize(20);
		tfStatus.setGravity(Gravity.CENTER_HORIZONTAL);

		tfVoiceActivity = new TextView(getContext());
		tfVoiceActivity.setText("Voice activity");
		tfVoiceActivity.setTextSize(20);
		tfVoiceActivity.setGravity(Gravity.CENTER_HORIZONTAL);

		tfSoundLevel = new TextView(getContext());
		tfSoundLevel.setText("Sound level");
		tfSoundLevel.setTextSize(20);
		tfSoundLevel.setGravity(Gravity.CENTER_HORIZONTAL);

		// The horizontal style gives a bar whose progress runs 0..100, as set by onDraw, with a
		// fixed height of 50 pixels.
		pbSoundLevel = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
		LinearLayout.LayoutParams progressBarLayoutParams = new LinearLayout.LayoutParams(
		        LinearLayout.LayoutParams.MATCH_PARENT, 50);
		pbSoundLevel.setLayoutParams(progressBarLayoutParams);

		setOrientation(LinearLayout.VERTICAL);
		setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
		        LinearLayout.LayoutParams.MATCH_PARENT));
		setGravity(Gravity.CENTER);
		addView(tfStatus);
		addView(tfVoiceActivity);
		addView(tfSoundLevel);
		addView(pbSoundLevel);
	}

	// ===========================================================
	// Event handlers
	// ===========================================================

	private final PropertyChangeListener voicePropertyChanged = new PropertyChangeListener() {

		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			if ("Status".equals(evt.getPropertyName())) {
				invalidate();
			}
		}
	};

	private final PropertyChangeListener attributesPropertyChanged = new PropertyChangeListener() {

		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			if ("SoundLevel".equals(evt.getPropertyName()) || "IsVoiceDetected".equals(evt.getPropertyName())) {
				invalidate();
			}
		}
	};

	/**
	 * Only events whose source collection belongs to the current voice count. ADD takes the first
	 * new item as the tracked attributes, and REMOVE detaches the tracked object whichever item
	 * was removed.
	 */
	private final NCollectionChangeListener objectsCollectionChanged = new NCollectionChangeListener() {

		@SuppressWarnings("rawtypes")
		@Override
		public void collectionChanged(NCollectionChangeEvent event) {
			if (NCollectionChangedAction.ADD == event.getAction()) {
				if (mVoice.equals(((NVoice.ObjectCollection) event.getSource()).getOwner())) {
					mAttributes = (NSAttributes) event.getNewItems().get(0);
					mAttributes.addPropertyChangeListener(attributesPropertyChanged);
				}
			} else if (NCollectionChangedAction.REMOVE == event.getAction()) {
				if (mVoice.equals(((NVoice.ObjectCollection) event.getSource()).getOwner()) && mAttributes != null) {
					mAttributes.removePropertyChangeListener(attributesPropertyChanged);
					mAttributes = null;
				}
			}
		}
	};

	private void subscribeToVoiceEvents() {
		if (mVoice != null) {
			mVoice.getObjects().addCollectionChangeListener(objectsCollectionChanged);
			mVoice.addPropertyChangeListener(voicePropertyChanged);

			// Only the first existing object is tracked.
			if (mVoice.getObjects().size() > 0) {
				mAttributes = mVoice.getObjects().get(0);
				mAttributes.addPropertyChangeListener(attributesPropertyChanged);
			}
		}
	}

	private void unsubscribeFromVoiceEvents() {
		if (mVoice != null) {
			mVoice.getObjects().removeCollectionChangeListener(objectsCollectionChanged);
			mVoice.removePropertyChangeListener(voicePropertyChanged);
		}

		// Cleared even when there is no voice, so an earlier attributes object does not keep this
		// listener.
		if (mAttributes != null) {
			mAttributes.removePropertyChangeListener(attributesPropertyChanged);
			mAttributes = null;
		}
	}

	// ===========================================================
	// Public methods
	// ===========================================================

	public NVoice getVoice() {
		return mVoice;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mVoice != null) {
			tfStatus.setText(String.format("Status: %s", mVoice.getStatus()));
		} else {
			tfStatus.setText("Status: None");
		}
		if (mAttributes != null) {
			final double MIN_SOUND_LEVEL = 0.0;
			final double MAX_SOUND_LEVEL = 1.0;
			tfVoiceActivity.setText(String.format("Voice detected: %s", mAttributes.isVoiceDetected() ? "Yes" : "No"));
			// Clamps to 0..1, then scales to a percentage with truncation: 0.456 gives 45, 1.7
			// gives 100 and -0.2 gives 0.
			double soundLevel = Math.min(Math.max(MIN_SOUND_LEVEL, mAttributes.getSoundLevel()), MAX_SOUND_LEVEL);
			pbSoundLevel.setProgress((int)(soundLevel*100));
		} else {
			tfVoiceActivity.setText("Voice detected: No");
			pbSoundLevel.setProgress(0);
		}
	}

	public void setVoice(NVoice voice) {
		// Setting the same voice again does nothing, so listeners are never added twice.
		if (mVoice != voice) {
			// Unsubscribing reads mVoice, so it must run before the field is replaced.
			unsubscribeFromVoiceEvents();
			mVoice = voice;
			subscribeToVoiceEvents();
			invalidate();
		}
	}
}
