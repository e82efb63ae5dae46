/*
 * Computes MD5 digests of a file or a string. md5OfFile and md5Hex render the 16 digest bytes as
 * 32 lowercase hex digits, while md5Bytes returns bytes. The string variants log and return null
 * when the algorithm or charset is unavailable, whereas md5OfFile throws instead.
 */
package com.pelnenor.ncheck.logging;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class Md5Utils {
	
	private Md5Utils() {
	}

    private static final String TAG = Md5Utils.class.getSimpleName();

    public static String md5OfFile(File f) throws IOException, NoSuchAlgorithmException {
        InputStream is = new FileInputStream(f);
        byte[] buffer = new byte[1024];
        MessageDigest digest = MessageDigest.getInstance("MD5");
        int numRead = 0;
        // Reads in 1024-byte chunks until read returns -1. Only positive counts are fed to the
        // digest, so a zero-length read adds nothing.
        while (numRead != -1) {
            numRead = is.read(buffer);
            if (numRead > 0) {
                digest.update(buffer, 0, numRead);
            }
        }
        AppLogger.logInfo(TAG, "File:" + f.getAbsolutePath());
        is.close();
        byte [] b = digest.digest();
        String result = "";

        for (byte aB : b) {
            // Adding 0x100 forces three hex digits so that substring(1) keeps a zero-padded pair.
            // For example, byte 0x0A gives 10 + 256 = 266, which is "10a" and becomes "0a".
            result += Integer.toString((aB & 0xff) + 0x100, 16).substring(1);
        }
        AppLogger.logInfo(TAG, "Result:" + result);
        return result;
    }
	
	/**
	 * Generates MD5 for given string and returns in hex format.
	 * @param input String to generate MD5 hash
	 * @return MD5 in hex format
	 */
    public static String md5Hex (String input) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // The string is hashed as its UTF-8 bytes; a null input throws NullPointerException
            // before the catch blocks apply.
            byte[] hash = md.digest(input.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte aHash : hash) {
                String h = Integer.toHexString(aHash & 0xFF);
                // Pads single-digit values, so 0x07 gives "7" and becomes "07", keeping the result
                // at 32 characters.
                if (h.length() == 1)
                    hex.append('0');
                hex.append(h);
            }
            return hex.toString();
        } catch(NoSuchAlgorithmException e) {
            AppLogger.logInfo(TAG,e.toString());
        } catch(UnsupportedEncodingException e) {
            AppLogger.logInfo(TAG,e.toString());
        }
        return null;
    }
	
	/**
	 * Generates MD5 for given string and returns as bytes.
	 * @param data String to generate MD5 hash
	 * @return MD5 as bytes
	 */
	public static byte[] md5Bytes (String data) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // Unlike md5Hex, the input is encoded as US-ASCII, so characters outside that range
            // are replaced before hashing.
            byte[] result = digest.digest(data.getBytes("US-ASCII"));
            String resultString = new String(result, "US-ASCII");
            return resultString.getBytes("US-ASCII");
        } catch(NoSuchAlgorithmException e) {
            AppLogger.logInfo(TAG,e.toString());
        } catch(UnsupportedEncodingException e) {
            AppLogger.logInfo(TAG,e.toString());
        }
        return null;
	}
}
