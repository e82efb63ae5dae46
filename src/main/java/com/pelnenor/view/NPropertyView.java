/*
 * Builds a simple editor for a map source. setSource clears the old rows, then adds a label and an
 * editable field for each entry in the map's iteration order. Each field writes its text back into
 * the same map on every change.
 */
package com.pelnenor.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Map;

/**
 * Shows the properties of its source, one labelled text field per entry when the source is a map,
 * and writes edited text back into the map.
 */
public class NPropertyView extends LinearLayout {

	private Object source;

	public NPropertyView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	public Object getSource() {
		return source;
	}

	@SuppressWarnings("unchecked")
	public void setSource(Object source) {
		this.source = source;
		removeAllViews();
		// A null or non-map source leaves the view empty, but getSource still returns it.
		if (!(source instanceof Map)) {
			return;
		}
		final Map<String, Object> map = (Map<String, Object>) source;
		for (Map.Entry<String, Object> entry : map.entrySet()) {
			final String key = entry.getKey();
			TextView label = new TextView(getContext());
			label.setText(key);
			addView(label);
			EditText field = new EditText(getContext());
			field.setText(entry.getValue() == null ? "" : String.valueOf(entry.getValue()));
			field.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					// Every keystroke stores the whole text as a String, so a value that was not a
					// string becomes one after the first edit.
					map.put(key, s.toString());
				}
			});
			addView(field);
		}
	}
}
