/*
 * Keeps a cached list of external executables fetched for the current device. When an event comes
 * from a peripheral, it sends an HTTP GET to the path of each matching executable.
 * refreshExecutables replaces the cache at most once per second, and runForEvent does nothing
 * until a refresh has succeeded.
 */
package com.pelnenor.ncheck.control;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.pelnenor.ncheck.dataService.DataAdapter;
import com.pelnenor.ncheck.dataService.bo.ExternalExecutable;
import com.pelnenor.ncheck.dataService.bo.util.NCheckServiceObject;
import com.pelnenor.ncheck.dataService.bo.util.ReturnCode;
import com.pelnenor.ncheck.logging.AppLogger;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class ExternalExecutables {
	private static final String TAG = "e";
	private static List<ExternalExecutable> executables;
	private static Date lastFetchTime = new Date(0);
	private static RequestQueue requestQueue;

	/**
	 * Created lazily on the application context and then reused. It is synchronized so that
	 * concurrent first calls build only one queue.
	 */
	private static synchronized RequestQueue getRequestQueue(Context context) {
		if (requestQueue == null) {
			requestQueue = Volley.newRequestQueue(context.getApplicationContext());
		}
		return requestQueue;
	}

	public static void runForEvent(long eventId, long peripheralId, Context context) {
		if (executables != null) {
			for (ExternalExecutable executable : executables) {
				// Only executables given as HTTP(S) addresses are triggered, with a GET request
				if (executable.getPeripheralId() == peripheralId &&
						executable.getExecutablePath().toLowerCase().matches(".*(http|https).*")) {
					boolean found = false;
					// A non-empty comma-separated eventIds list takes precedence over the single
					// eventId. With "3,7", event 7 matches, but "3, 7" would not, because the
					// entries are compared as exact strings.
					if (executable.getEventIds() != null && executable.getEventIds().length() > 0) {
						if (Arrays.asList(executable.getEventIds().split(",")).contains(String.valueOf(eventId))) {
							found = true;
						}
					} else if (executable.getEventId() == eventId) found = true;
					if (found) {
						// Uses one shared queue for all matches. The request is fire-and-forget, and
						// the response or error is only logged.
						getRequestQueue(context).add(new StringRequest(Request.Method.GET, executable.getExecutablePath(), new Response.Listener<String>() {
							@Override
							public void onResponse(String response) {
								AppLogger.logInfo(TAG, "External exe: " + response);
							}
						}, new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {
								AppLogger.logInfo(TAG, "External exe: " + error.toString());
							}
						}));
					}
				}
			}
		}
	}

	public static List<ExternalExecutable> getExecutables() {
		return executables;
	}

	public static boolean refreshExecutables(Date now) {
		/** not need to refresh when it was refreshed recently, by other calls */
		if (lastFetchTime.getTime() + 1000 < now.getTime()) {
			lastFetchTime = now;
			// Requires DeviceSettings to hold a device. On a non-Ok code the previous list stays
			// and false is returned.
			NCheckServiceObject<List<ExternalExecutable>> response = DataAdapter.getDatabase().getExternalExecutables(
					DeviceSettings.getDevice().getDeviceCode(), -1, -1);

			if (response.getCode() == ReturnCode.Ok) {
				executables = response.getValue();
				return true;
			}
		}
		return false;
	}
}
