/*
 * Network helpers: a dotted version comparison, a fetch of the newest published version from the
 * URL kept in SettingsManager, and a connectivity check. fetchLatestVersion reads the whole
 * response and takes the text after "Android:" as the version, which callers can then order with
 * compareVersions. Both availability methods only check that Wi-Fi or mobile data is connected,
 * not that any host answers.
 */
package com.pelnenor.ncheck.logging;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Contains methods for network operations
 *
 */
public final class NetworkUtils {

    private static final String TAG = NetworkUtils.class.getSimpleName();

	private NetworkUtils() {
	}

    /**
     * Compare versions
     * @param currentVersion Current version
     * @param newVersion New version
     * @return Returns -1, if currentVersion < newVersion. 0 if currentVersion == newVersion.
     * 1 if currentVersion > newVersion
     */
    public static int compareVersions(String currentVersion, String newVersion) {
        // Splits on literal dots. Components are compared as strings to find the first differing
        // index, and only that index is parsed as an integer.
        String [] currentVersionSplit = currentVersion.split("\\.");
        String [] newVersionSplit = newVersion.split("\\.");
        int currentLower = 0;
        // currentLower ends as the length of the shared prefix of identical components.
        for(int i = 0; i < currentVersionSplit.length && i < newVersionSplit.length; i++){
            if(!currentVersionSplit[i].equals(newVersionSplit[i])){
                break;
            }
            currentLower++;
        }
        // If a differing index lies within both arrays, its numbers decide: "1.10" vs "1.9" stops
        // at index 1, and 10 > 9 gives 1. Otherwise the longer version is greater: "1.2" vs
        // "1.2.0" gives signum(2 - 3) = -1. A non-numeric differing component throws
        // NumberFormatException.
        return Integer.signum(currentLower < currentVersionSplit.length &&
                currentLower < newVersionSplit.length ?
                Integer.valueOf(currentVersionSplit[currentLower])
                        .compareTo(Integer.valueOf(newVersionSplit[currentLower]))
                : currentVersionSplit.length - newVersionSplit.length);
    }

    /**
     * Sends a request to fetch available version from server
     * @return Available version
     */
    public static String fetchLatestVersion(){
		String availableVersion = null;
		try {
            // Any failure here, such as a malformed URL or an HTTP error status, is caught below
            // and leaves availableVersion null.
            URL url = new URL(SettingsManager.getInstance().getVersionUrl());
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            StringBuilder result = new StringBuilder();
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(connection.getInputStream(),"UTF-8"));
            String line;
            while((line=bufferedReader.readLine())!=null){
                // Lines are joined with no separator, so the marker and the version are searched
                // in one continuous string.
                result.append(line);
                availableVersion=result.toString();
            }
            bufferedReader.close();
        } catch (Exception e){
            e.printStackTrace();
        }
        if(availableVersion!=null){
            String result = null;
            // Needs exactly one "Android:" with text after it, so "...Android:4.8.1" yields
            // "4.8.1", untrimmed. No marker or a repeated marker returns null. A marker at the
            // very end also returns null, because split drops trailing empty strings.
            String[] latestVersion = availableVersion.split("Android:");
            if (latestVersion.length == 2){
                result = latestVersion[1];
                AppLogger.logInfo(TAG, "Available Version: " + result);
            }
            return result;
        }
        else {
            return null;
        }
	}

    /**
     * Determines whether Internet is available or not
     * @param context Context
     * @return True if Internet is available
     */
	public static boolean isInternetAvailable(Context context) {
        return isWifiOrMobileConnected(context);
	}
	
	public static boolean isNetworkReachable(Context context) {
		return isWifiOrMobileConnected(context);
	}

    /**
     * Determines whether WiFi or Mobile is connected
     * @param context Context
     * @return True if connected otherwise false
     */
	public static boolean isWifiOrMobileConnected(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager != null) {
			// Wi-Fi is checked before mobile data. A null service, or no connection on either
			// type, returns false.
			NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (networkInfo != null && networkInfo.isConnected()) {
				AppLogger.logInfo(TAG, "WiFi Available");
				return true;
			}
			networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			if (networkInfo != null && networkInfo.isConnected()) {
                AppLogger.logInfo(TAG, "3G Available");
				return true;
			}
		}
		return false;
	}
}
