/*
 * Static debug logging, switched on by enabled. log writes to logcat under one tag. logWithMask
 * appends time-stamped lines to a per-day file on external storage when its mask passes
 * categoryMask. clearLogFile empties that day's file. Both file methods build the same directory
 * and file name, so the two must be changed together.
 */
package com.peltanex.driver;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.Calendar;

/**
 * Logger.java : Logger Utility
 *
 * Definition of Logger Utility
 */

public class Logger {
	/**
	 * Bit mask of categories that logWithMask writes, where 0 means every category. With 8, the
	 * mask 1 used by every call here is filtered out.
	 */
	static int categoryMask = 8;
	/**
	 * False by default, so nothing is logged or cleared until it is set.
	 */
	public static boolean enabled;

	/**
	 * clearLogFile : To clear the log file
	 *
	 * @param none
	 *
	 * @return none
	 */
	public static void clearLogFile() {
		if (!Logger.enabled) {
			return;
		}

		// Calendar.MONTH is zero-based, so January files carry month 0. The name must match the
		// one logWithMask builds.
		Calendar cal = Calendar.getInstance();
		int date = cal.get(Calendar.DATE);
		int month = cal.get(Calendar.MONTH);
		int year = cal.get(Calendar.YEAR);
		String dir = Environment.getExternalStorageDirectory().getPath() + "/exampledevices/logs/";
		String filePath = dir + "Log_" + date + "_" + month + "_" + year + ".txt";

		File logDirObj = new File(dir);

		Logger.log(dir);
		
		// Only truncates an existing file for today. It does not create the directory or the file.
		if( logDirObj.exists() ) {
			try {
				File logFile = new File(filePath);

				Logger.log(filePath);
				
				if( logFile.exists() ) {
					// Opening with append set to false truncates the file to zero length; the
					// writer itself writes nothing.
					FileOutputStream fOut = new FileOutputStream(logFile, false);

					OutputStreamWriter osw = new OutputStreamWriter(fOut);
					osw.close();
					fOut.close();

					Logger.log("Clear log file successfully!");
				}
			} catch (Exception e) {
				// Any failure here is only logged, and the caller is not told.
				Logger.log("Failed to clear log file !");
			}
		}
	}
	
	/**
	 * log : Create a log with normal mode
	 *
	 * @param text The error log text
	 *
	 * @return none
	 */
	public static void log(Object text) {
		if (Logger.enabled) {
			// The arrows around the text show where it starts and ends, so empty text or trailing
			// spaces stay visible in logcat.
			Log.d("USB Controller", "-->" + text + "<--");
		}
	}

	/**
	 * logWithMask : Create a log with mask
	 *
	 * @param text The text of the error
	 * @param mask The mask
	 *
	 * @return none
	 */
	public static void logWithMask(Object text, int mask) {
		// With categoryMask 8, a call with mask 1 gives 1 & 8 = 0 and returns early, while mask 9
		// gives 8 and writes. With categoryMask 0, every mask writes.
		if (!Logger.enabled || ((0 != Logger.categoryMask) && ((mask & Logger.categoryMask) == 0)))
			return;
		
		Calendar cal = Calendar.getInstance();

		int date = cal.get(Calendar.DATE);
		int month = cal.get(Calendar.MONTH);
		int year = cal.get(Calendar.YEAR);
		// Calendar.HOUR is on a 12-hour clock, and no AM/PM is written.
		int hour = cal.get(Calendar.HOUR);
		int min = cal.get(Calendar.MINUTE);
		int sec = cal.get(Calendar.SECOND);
		String dir = Environment.getExternalStorageDirectory().getPath() + "/exampledevices/logs/";

		String filePath = dir + "Log_" + date + "_" + month + "_" + year + ".txt";
		File logDirObj = new File(dir);
		if (logDirObj.exists() == false) {
			Logger.log("LOG_PATH not existed !");
			// If the directory cannot be made, the line is dropped without any write.
			if (logDirObj.mkdirs() == false) {
				Logger.log("Failed to create log directory !");
				return;
			} else {
				Logger.log("Create log directory ok !");
			}
		}

		try {
			File logFile = new File(filePath);

			// A failed createNewFile is only logged. The FileOutputStream below still tries to
			// open the file, and if that fails the catch logs it.
			if (logFile.exists() == false && logFile.createNewFile() == false) {
				Logger.log("Cannot reate file!");
			}

			// The file is opened in append mode and closed for every line, so lines survive a
			// crash but each call does file I/O.
			FileOutputStream fOut = new FileOutputStream(logFile, true);

			OutputStreamWriter osw = new OutputStreamWriter(fOut);
			// The time fields are not zero-padded, so 9:05:03 is written as 9:5:3.
			osw.append("" + hour + ":" + min + ":" + sec + ":" + text + "\n");
			osw.close();
			fOut.close();

		} catch (Exception e) {
			Logger.log("Failed to create log file !");
		}
	}
	
}
