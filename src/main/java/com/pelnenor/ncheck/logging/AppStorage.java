/*
 * Builds absolute paths under external storage: a shared root folder holding the licenses, and the
 * app folder with its subfolders, settings file and databases. ensureDirectories creates each
 * folder and throws at the first failure. copyInitialFiles then copies settings.xml and the
 * database in from packaged assets when they are missing. AppLogger reads APP_DIR, DEVICE_LOG_DIR
 * and IMAGE_LOG_PATH from here while its class loads.
 */
package com.pelnenor.ncheck.logging;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public final class AppStorage {
    private static final String TAG = "c";

    public static final String FILE_SEPARATOR = System.getProperty("file.separator");

    /**
     * ROOT_DIR sits beside APP_DIR in the external storage directory, and in this class it holds
     * only LICENSE_DIR.
     */
    public static final String ROOT_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + FILE_SEPARATOR + "Neurotechnology";
    public static final String LICENSE_DIR = ROOT_DIR + FILE_SEPARATOR + "Licenses";

    public static final String APP_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + FILE_SEPARATOR + "NCheck";
    public static final String OFFLINE_DIR = APP_DIR + FILE_SEPARATOR + "Offline1";

    public static final String RESOURCES_DIR = APP_DIR + FILE_SEPARATOR + "Resources";
    static final String REPORTS_DIR = APP_DIR + FILE_SEPARATOR + "Reports";

    static final String DEVICE_LOG_DIR = APP_DIR + FILE_SEPARATOR + "DeviceLog";
    private static final String IMAGE_LOG_DIR = APP_DIR + FILE_SEPARATOR + "ImageLog";

    static final String SETTINGS_FILE = APP_DIR + FILE_SEPARATOR + "settings.xml";

    /**
     * This is the same path as IMAGE_LOG_DIR, and it is the one AppLogger uses.
     */
    static final String IMAGE_LOG_PATH = APP_DIR + FILE_SEPARATOR + "ImageLog";

    public static final String TEMP_DB_FILE = APP_DIR + FILE_SEPARATOR + "Temp.db";

    public static final String DATABASE_FILE = APP_DIR + FILE_SEPARATOR + "NCheckDb.db";

    public static final String CAMERA_DISABLED_IMAGE = RESOURCES_DIR + FILE_SEPARATOR + "camera_disabled.jpg";

    private AppStorage() {

    }

    /**
     * Folders are checked in this order, and the first one that fails throws. mkdirs also creates
     * missing parents, so LICENSE_DIR brings ROOT_DIR with it.
     */
    public static void ensureDirectories() throws Exception {
        if (!ensureDirectory(LICENSE_DIR))
            throw new Exception("Could not create License  Directory");

        if (!ensureDirectory(APP_DIR))
            throw new Exception("Could not create App Directory");

        if (!ensureDirectory(DEVICE_LOG_DIR))
            throw new Exception("Could not create App DeviceLog Directory");

        if (!ensureDirectory(IMAGE_LOG_DIR))
            throw new Exception("Could not create App ImageLog Directory");

        if (!ensureDirectory(REPORTS_DIR))
            throw new Exception("Could not create App Reports Directory");

        if (!ensureDirectory(OFFLINE_DIR))
            throw new Exception("Could not create App Offline Directory");

        if (!ensureDirectory(RESOURCES_DIR))
            throw new Exception("Could not create License  Directory");
    }

    /**
     * Call this after ensureDirectories. The copies write straight into APP_DIR, and
     * FileOutputStream fails when that folder is missing, which shows up here as an exception.
     * Existing files are kept, so an edited settings.xml or a filled database survives restarts.
     */
    public static void copyInitialFiles(Context context) throws Exception {
        if (!copyAsset(APP_DIR, "settings.xml", context))
            throw new Exception("Could not copy Settings XML");

        if (!copySampleDatabase(APP_DIR, "NCheckDb.db", context))
            throw new Exception("Could not copy App Database");
    }

    /**
     * isStorageMounted returns the negation of the MEDIA_MOUNTED check, so this returns false
     * without touching the disk when storage is not mounted. Otherwise it returns true unless
     * creating the folder throws SecurityException.
     */
    private static boolean ensureDirectory(String path) {
        if (isStorageMounted()) {
            return false;
        }

        try {
            File dir = new File(path);
            if (!dir.exists()) {
                dir.mkdirs();
            }

            return true;
        }
        catch (SecurityException ex) {
            Log.e(TAG, "Exception", ex);
            return false;
        }
    }

    /**
     * The target keeps fileName, but the bytes come from the asset named sample.db. An existing
     * regular file counts as success with no check of its content. A directory at that path makes
     * FileOutputStream throw, which returns false.
     */
    private static boolean copySampleDatabase(String targetLocation, String fileName, Context context) {
        File targetFile = new File(targetLocation + FILE_SEPARATOR + fileName);
        if (targetFile.exists() && !targetFile.isDirectory()) {
            Log.d(TAG, fileName + ": File already exists");
            return true;
        } else {
            Log.d(TAG, fileName + ": File not exists, copying");
        }

        AssetManager assetManager = context.getResources().getAssets();
        try {
            InputStream is = assetManager.open("sample.db");
            if (is != null) {
                // Append mode starts from an empty file here, because this point is reached only
                // when no regular file exists at the target.
                OutputStream out = new FileOutputStream(targetLocation + FILE_SEPARATOR + fileName, true);

                byte[] buf = new byte[1024];
                int length;
                // Copies in 1024-byte chunks until read returns -1 at the end of the asset.
                while ((length = is.read(buf)) > 0) {
                    out.write(buf, 0, length);
                }

                out.close();
                is.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    private static boolean isStorageMounted() {
        return !(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED));
    }

    /**
     * Follows the same flow as copySampleDatabase, except that the asset and the target share
     * fileName.
     */
    private static boolean copyAsset(String targetLocation, String fileName, Context context) {
        File targetFile = new File(targetLocation + FILE_SEPARATOR + fileName);
        if (targetFile.exists() && !targetFile.isDirectory()) {
            Log.d(TAG, fileName + ": File already exists");
            return true;
        } else {
            Log.d(TAG, fileName + ": File not exists, copying");
        }

        AssetManager assetManager = context.getResources().getAssets();
        try {
            InputStream is = assetManager.open(fileName);
            if (is != null) {
                OutputStream out = new FileOutputStream(targetLocation + FILE_SEPARATOR + fileName, true);

                byte[] buf = new byte[1024];
                int length;
                while ((length = is.read(buf)) > 0) {
                    out.write(buf, 0, length);
                }

                out.close();
                is.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }
}
