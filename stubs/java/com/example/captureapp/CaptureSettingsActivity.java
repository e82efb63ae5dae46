package com.example.captureapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for the settings screen of the third-party capture app (another app, not available):
 * started through its configuration action (ACTION, which that app's manifest would declare), it
 * hands its capture service's package and class back in the extras the caller reads, and closes.
 */
public class CaptureSettingsActivity extends Activity {
	public static final String ACTION = "com.example.captureapp.CONFIGURE";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent result = new Intent();
		result.putExtra("com.pelnenor.ncheck.sdk.config.serviceclassname", CaptureService.class.getName());
		result.putExtra("com.pelnenor.ncheck.sdk.config.servicepackagename", getPackageName());
		setResult(RESULT_OK, result);
		finish();
	}
}
