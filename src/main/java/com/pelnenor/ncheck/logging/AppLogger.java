/*
 * Sends every info and error entry to Crashlytics and also to a log4j logger when debug mode is
 * on, and writes raw byte arrays into the image log folder when image logging is on. The static
 * initializer creates the DeviceLog folder first, then configures log4j, then creates the image
 * log folder. Both flags are shared static state. They are read from SettingsManager when the
 * class loads and again in refreshSettings.
 */
package com.pelnenor.ncheck.logging;

import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.pelnenor.ncheck.dataService.bo.IdentificationTypeValuePair;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public final class AppLogger {
    /**
     * These flags only change when refreshSettings runs, so a settings change has no effect here
     * until then.
     */
    private static boolean debugEnabled = SettingsManager.getInstance().isDebugMode();
    private static boolean fileLoggingEnabled = SettingsManager.getInstance().isImageLog();

    private static final File imageLogDir;

    static {
        // The folder is created before configureLogger because client.log goes into
        // AppStorage.DEVICE_LOG_DIR, which is this same path. mkdir creates only the last level,
        // so nothing is created if APP_DIR is missing.
        File logDir = new File(AppStorage.APP_DIR + AppStorage.FILE_SEPARATOR + "DeviceLog");
        if (!logDir.exists()) {
            logDir.mkdir();
        }

        configureLogger();

        imageLogDir = new File(AppStorage.IMAGE_LOG_PATH);
        if (!imageLogDir.exists()) {
            imageLogDir.mkdir();
        }
    }

    public static void refreshSettings() {
        debugEnabled = SettingsManager.getInstance().isDebugMode();
        fileLoggingEnabled = SettingsManager.getInstance().isImageLog();
    }

    public static void saveIdentificationData(final IdentificationTypeValuePair data) {
        if (!fileLoggingEnabled)
            return;

        // The stamp has one-second resolution. Two calls in the same second give the same names,
        // so the earlier files are deleted and rewritten. The .jpg and .dat written by one call
        // share this stamp.
        final String time = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date(System.currentTimeMillis()));

        if (data.getImageData() != null) {
            String fn = "ID_" + time + ".jpg";
            File file = new File(imageLogDir, fn);
            if (file.exists())
                file.delete();

            try {
                FileOutputStream fs = new FileOutputStream(file);
                fs.write(data.getImageData());
                fs.flush();
                fs.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        if (data.getIdentificationData() != null) {
            String fn = "ID_" + time + ".dat";
            File file = new File(imageLogDir, fn);
            if (file.exists())
                file.delete();

            try {
                FileOutputStream fs = new FileOutputStream(file);
                fs.write(data.getIdentificationData());
                fs.flush();
                fs.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public static void logInfo(String tag, String message) {
        Crashlytics.log(Log.INFO, tag, message);
        if (debugEnabled) {
            Logger logger = Logger.getLogger(tag);
            logger.log(Level.INFO, message);
        }
    }

    public static void logError(String tag, String message, Throwable throwable) {
        // Every throwable goes to Crashlytics, but the message text reaches log4j only when debug
        // mode is on.
        Crashlytics.logException(throwable);

        if (debugEnabled) {
            Logger logger = Logger.getLogger(tag);
            logger.log(Level.ERROR, message, throwable);
        }
    }

    public static void saveDataFile(String title, byte[] data, String format) {
        if (!fileLoggingEnabled)
            return;

        String time = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date(System.currentTimeMillis()));
        // The format is appended after a dot, so title "frame" and format "png" give
        // frame_<time>.png.
        String fn = title + "_" + time + "." + format;

        File file = new File(imageLogDir, fn);
        if (file.exists())
            file.delete();

        try {
            FileOutputStream fs = new FileOutputStream(file);
            fs.write(data);
            fs.flush();
            fs.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static void configureLogger() {
        // The configurator receives a client.log path in DEVICE_LOG_DIR, Level.ALL for the root
        // and for org.apache, two true flags, a log4j pattern and 5L*1024*1024 = 5,242,880, and
        // then its no-argument a() is called. In log4j syntax the pattern prints the date, the
        // level padded to five characters, the last two logger-name parts, the line number and the
        // message.
        de.a.a.a.a.b logConfigurator = new de.a.a.a.a.b();
        logConfigurator.b(AppStorage.DEVICE_LOG_DIR + File.separator + "client.log");
        logConfigurator.a(Level.ALL);
        logConfigurator.a("org.apache", Level.ALL);
        logConfigurator.b(true);
        logConfigurator.a("%d %-5p [%c{2}]-[%L] %m%n");
        logConfigurator.a(5L * 1024 * 1024);
        logConfigurator.a(true);
        logConfigurator.a();
    }
}
