/*
 * Scans this process's memory map for executable mappings of shared libraries loaded from the
 * app-data or secure-container mount roots, logging each one and returning false if any is found.
 * System library and binary directories, /dev and the library named by DLL_NAME are exempt.
 */
package com.pelnenor.licensing;

import android.util.Log;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.InputStreamReader;

/**
 *
 * This class checks whether unexpected shared libraries are loaded into the current process.
 *
 */
public class LibraryCheck {

	private static final String DLL_NAME = "NService";
	private static final String TAG = "LibraryCheck";

	private LibraryCheck() {
	}

	public static boolean check() {
		String ANDROID_ROOT = getEnvValue("ANDROID_ROOT", "/system");
		String ANDROID_DATA = getEnvValue("ANDROID_DATA", "/data");
		String ASEC_MOUNTPOINT = getEnvValue("ASEC_MOUNTPOINT", "/mnt/asec");
		boolean ok = true;
		try {
			final FileInputStream fstream = new FileInputStream("/proc/self/maps");
			final DataInputStream in = new DataInputStream(fstream);
			final BufferedReader br = new BufferedReader(new InputStreamReader(in));
			String strLine;
			while ((strLine = br.readLine()) != null) {
				// The limit of 6 keeps a path containing spaces whole in point[5]. Anonymous
				// mappings have no path field, so they are skipped.
				String[] point = strLine.trim().split("\\s+", 6);
				if (point.length < 6) {
					continue;
				}
				// Only readable, executable, private mappings are examined.
				if (!point[1].matches("r-xp")) {
					continue;
				}
				boolean skip = false;
				for (String path : new String[] { ANDROID_ROOT + "/lib/", ANDROID_ROOT + "/bin/", "/dev/" }) {
					if (point[5].matches(path + ".*")) {
						skip = true;
						break;
					}
				}
				if (skip) {
					continue;
				}
				// Here skip turns true only for a .so under these roots, so any other path is
				// ignored below.
				for (String path : new String[] { ASEC_MOUNTPOINT + "/", ANDROID_DATA + "/" }) {
					if (point[5].matches(path + ".*\\.so.*")) {
						skip = true;
						break;
					}
				}
				if (!skip) {
					continue;
				}
				if (point[5].matches(".*/lib" + DLL_NAME + ".so.*")) {
					continue;
				}
				Log.d(TAG, "Error: unable to start - detected loaded library '" + point[5].replace("(deleted)", "")
						+ "'. Please make sure this library is not being loaded and try again.");
				ok = false;
			}
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ok;
	}

	private static String getEnvValue(String name, String defaultValue) {
		String value = System.getenv(name);
		return value == null ? defaultValue : value;
	}

}
