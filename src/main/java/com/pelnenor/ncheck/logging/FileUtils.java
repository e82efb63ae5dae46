package com.pelnenor.ncheck.logging;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public final class FileUtils {
    private static final String TAG = "FileUtils";

    private FileUtils() {

    }

    public static void copyFile(final File source, final File target, final boolean overwrite) throws IOException {
        if (target.exists() && !overwrite) {
            throw new IOException("File already exists: " + target.getPath());
        }
        final InputStream in = new FileInputStream(source);
        try {
            final OutputStream out = new FileOutputStream(target);
            try {
                StreamCopier.copyStream(in, out);
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    public static String readFile(final String path) throws IOException {
        return new String(readBytes(new File(path)), "UTF-8");
    }

    public static void writeFile(final String path, final String content) throws IOException {
        final OutputStream out = new FileOutputStream(path);
        try {
            out.write(content.getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    public static void writeToFile(final String content, final String path) {
        try {
            writeFile(path, content);
        } catch (IOException e) {
            AppLogger.logError(TAG, "Cannot write " + path, e);
        }
    }

    public static boolean deleteFile(final String path) {
        return new File(path).delete();
    }

    /** False when a license file with the same content is already in the license directory. */
    public static boolean isNewLicenseContent(final String content) throws IOException {
        return !isInLicenseDir(content.getBytes("UTF-8"));
    }

    /** True when a file with the same content as the given one is already in the license directory. */
    public static boolean isFileAlreadyAvailable(final File file) throws IOException {
        return isInLicenseDir(readBytes(file));
    }

    private static boolean isInLicenseDir(final byte[] content) throws IOException {
        final File[] files = new File(AppStorage.LICENSE_DIR).listFiles();
        if (files != null) {
            for (File existing : files) {
                if (existing.isFile() && Arrays.equals(content, readBytes(existing))) {
                    return true;
                }
            }
        }
        return false;
    }

    private static byte[] readBytes(final File file) throws IOException {
        final InputStream in = new FileInputStream(file);
        try {
            final java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            StreamCopier.copyStream(in, out);
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
