/*
 * Keeps the app's settings in an XML file on external storage, seeded from the bundled
 * settings.xml asset, behind a lazily created singleton. Each setting is a child element named by
 * its tag. getValue reads through a static string cache, and setValue writes both the cache and
 * the in-memory DOM. Most getters store and return a default when the tag is missing. The DOM
 * reaches disk through saveDocument, which runs when the singleton is created, when setValue adds
 * a new tag, and from the two last-id setters; edits to existing tags otherwise stay in memory.
 */
package com.pelnenor.ncheck.logging;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.pelnenor.ncheck.dataService.bo.common.IdentificationType;
import com.pelnenor.ncheck.dataService.util.OperationMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class SettingsManager {

	private static final String FRONT_CAMERA = CameraFacing.FrontCamera.toString();
	private static final String DEFAULT_MODE = OperationMode.STANDALONE.toString();

	// Tags
	private static final String LAST_GROUP_ID = "LastGroupId";
	private static final String FINGER = "FINGER";
	private static final String IRIS = "IRIS";
	private static final String RFID = "RFID";
	private static final String KEYBOARD = "KEYBOARD";
	private static final String LAST_OFFLINE_GUID = "LastOfflineGuid";
	private static final String DEBUG_MODE = "DebugMode";
	private static final String SHOW_USER_LIST = "ShowUserList";
	private static final String OFFLINE_SUPPORT = "OfflineSupport";
	private static final String EXTERNAL_SERVICE_NAME = "external_service_name";
	private static final String EXTERNAL_SERVICE_CLASS = "external_service_class";
	private static final String EXTERNAL_SERVICE_PACKAGE = "external_service_package";
	private static final String ROTATION_SUPPORT = "RotationSupport";
	private static final String DELAY_EXTRACTION = "DelayExtraction";
	private static final String PORT = "Port";
	private static final String IP_ADDRESS = "IPAddress";
	private static final String TIMEOUT = "Timeout";
	private static final String APPLICATION_MODE = "ApplicationMode";
	private static final String IMAGE_LOG = "ImageLog";
	private static final String SHORT_TIMEOUT = "ShortTimeout";
    private static final String FACE = "FACE";
    private static final String PAIRING_BARCODE_AND_FACE = "PairingBarcodeAndFace";
	private static final String LAST_PAIRING_UPDATE = "Last_Pairing_Update";
	private static final String PAIRING_RFID_AND_FACE = "PairingRFIDAndFace";
	private static final String KEEP_SCREEN_ON = "KeepScreenOn";
	private static final String HTTPS = "Https";
	private static final String DISCOVERY_ADDRESS = "DiscoveryAddress";
	private static final String DISCOVERY_PORT = "DiscoveryPort";
	private static final String VERSION_URL = "VersionUrl";
	private static final String UPDATE_URL = "UpdateUrl";
	
	private static final String CLIENT_KEY = "CLIENT_KEY";

	/**
	 * Maps each tag to its text and is consulted before the DOM. It is only ever filled, never
	 * cleared, so a value once read or set stays authoritative for the process even if the file
	 * changes.
	 */
	private static final Map<String, String> cache = new HashMap<String, String>();

	/**
	 * Must be set through setContext before the first getInstance when the settings file doesn't
	 * exist yet, because copying the default asset reads it.
	 */
	private static Context context;

	/**
	 * Null when external storage is unavailable or parsing failed. The getters then fall back to
	 * their defaults, which live only in the cache.
	 */
	private Document document;

	private static SettingsManager instance;

	private static final String TAG = SettingsManager.class.getSimpleName();

	private SettingsManager() {
	}
	
	/**
	 * Creates the document with the latest data from file system
	 */
	private void loadDocument() {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			File settingsFile = getSettingsFile();
			// A missing file leaves document null instead of throwing. A parse error is reported
			// to Crashlytics and has the same effect.
			if (settingsFile != null) {
				document = builder.parse(settingsFile);
			}
		}catch (Exception e) {
			Crashlytics.logException(e);
			e.printStackTrace();
		}
	}

	public static SettingsManager getInstance() {
		// The first call parses the file and writes it straight back. Later calls return the same
		// instance and never reread the file, so outside edits made after that are not seen.
		if (instance == null) {
			instance = new SettingsManager();
			instance.loadDocument();
			instance.saveDocument();
		}
		return instance;
	}
	
	public static void setContext(Context context) {
		SettingsManager.context = context;
	}

    private void copyDefaultSettings(File destinationFile) {
		OutputStream outputStream;
		InputStream inputStream;
		byte[] buffer = new byte[1024];
		int len;

		// This runs outside the try, so a null context throws here; loadDocument's catch turns
		// that into a null document.
		AssetManager assetManager = context.getResources().getAssets();
		try {
			inputStream = assetManager.open("settings.xml");
			if (inputStream != null) {
				// Streams the asset in 1024-byte chunks into the newly created file.
				outputStream = new FileOutputStream(destinationFile, true);
				while ((len = inputStream.read(buffer)) > 0) {
					outputStream.write(buffer, 0, len);
				}
				outputStream.close();
				inputStream.close();
			}
		} catch (Exception e) {
			Crashlytics.logException(e);
			e.printStackTrace();
		}
	}

	private synchronized void setValue(String tag, String value) {
		// The cache is updated first, so getValue returns the new value even when the DOM is null
		// and the NullPointerException below is caught.
		cache.put(tag, value);
		try {
			NodeList nodes = document.getElementsByTagName(tag);
			// Only the first element with this tag name is used, wherever it sits in the document.
			if (nodes.getLength() > 0) {
				// Update
				Node node = nodes.item(0);
				Log.d(TAG, "Before Edit:" + node.getTextContent());
				node.setTextContent(value);
				Log.d(TAG, "After Edit:" + node.getTextContent());
			} else {
				// Create New
				Log.d(TAG, "TAG not found, Creating new tag");
				Element element = document.createElement(tag);
				element.setTextContent(value);
				document.getDocumentElement().appendChild(element);
		        // Only a newly created tag triggers a save; changing an existing tag leaves the
		        // file behind until some later saveDocument.
		        saveDocument();
			}
		} catch(NullPointerException e) {
			Crashlytics.logException(e);
			e.printStackTrace();
		}
	}

	private String getValue(String tag) {
		// Try from cache
		String result = cache.get(tag);
		// A cached value, including a default stored earlier by a getter, skips the DOM lookup.
		if (result != null) {
			return result;
		}
		AppLogger.logInfo(TAG, "Cache Miss");
		// Go to file System
		try {
			NodeList nodes = document.getElementsByTagName(tag);
			if (nodes != null && nodes.getLength() > 0) {
				Node node = nodes.item(0);
				Log.d(TAG, tag + ": " + node.getTextContent());
				result = node.getTextContent();
			}
			// Absent tags are not cached, so each lookup of a missing tag goes back to the DOM
			// until a getter stores a default.
			if (result != null) {
				cache.put(tag, result);
			}
			return result;
		} catch(NullPointerException e) {
			Crashlytics.logException(e);
			e.printStackTrace();
		}
		return null;
	}

	private File getStorageDir() {
		String state = Environment.getExternalStorageState();
		// Returns null unless external storage is mounted; mkdir creates only the last directory
		// level.
		if (state != null && state.equals(Environment.MEDIA_MOUNTED)) {
			try {
				File dir = new File(AppStorage.APP_DIR);
				if (!dir.exists()) {
					dir.mkdir();
				}
				if (dir.exists() && dir.isDirectory()) {
					return dir;
				}
			} catch (SecurityException e) {
				Log.e(TAG, "Security Exception", e);
			}
		}
		return null;
	}

	private File getSettingsFile() {
		File dir = getStorageDir();
		if (dir != null) {
			try {
				// The directory check only gates this step; the file path itself comes from
				// AppStorage.SETTINGS_FILE.
				File settingsFile = new File(AppStorage.SETTINGS_FILE);
				// On first run the file is seeded from the bundled asset. If copying fails, the
				// exists check below returns null.
				if (!settingsFile.exists()) {
					copyDefaultSettings(settingsFile);
				}

				if (settingsFile.exists() && settingsFile.isFile()) {
					return settingsFile;
				}
			} catch(SecurityException e) {
				AppLogger.logInfo(TAG, "Exception on getSettingsFile\n" + e.toString());
			}
		}
		return null;
	}

	public String getLastOfflineGuid() {
		String guid = getValue(LAST_OFFLINE_GUID);
		if (guid != null) {
			return guid;
		}
		// Stores "temp" as the default. With a loaded DOM the tag is new at this point, so
		// setValue also saves the file; the same holds for the other getters' defaults.
		setValue(LAST_OFFLINE_GUID, "temp");
		return "temp";
	}

	public void setLastOfflineGuid(String guid) {
		setValue(LAST_OFFLINE_GUID, guid);
		// Saves explicitly, because setValue only saves when it creates the tag.
		saveDocument();
	}

	public long getLastGroupId() {
		String id = getValue(LAST_GROUP_ID);
		if (id == null) {
			setValue(LAST_GROUP_ID, "-1");
			id = "-1";
		}
		// Long.valueOf throws NumberFormatException on a non-numeric stored value; the default
		// "-1" yields -1.
		return Long.valueOf(id);
	}

	public void setLastGroupId(long value) {
		setValue(LAST_GROUP_ID, String.valueOf(value));
		saveDocument();
	}
	
	public void setKeepScreenOn(boolean keepOn) {
		setValue(KEEP_SCREEN_ON, Boolean.toString(keepOn));
	}
	
	public boolean isKeepScreenOn() {
		String keepScreenOn = getValue(KEEP_SCREEN_ON);
		if (keepScreenOn != null) {
			return Boolean.parseBoolean(keepScreenOn);
		}
		setValue(KEEP_SCREEN_ON, "true");
		return Boolean.parseBoolean("true");
	}

	public void setIdentificationEnabled(IdentificationType identificationType, boolean enabled) {
		String tag;
		// Barcode and any other unlisted type return here without storing anything.
		switch (identificationType) {
			case Fp:
				tag = FINGER;
				break;
            case Face:
                tag = FACE;
                break;
			case RfidTag:
				tag = RFID;
				break;
			case Password:
				tag = KEYBOARD;
				break;
			case Iris:
				tag = IRIS;
				break;
			default:
				return;
		}
		setValue(tag, String.valueOf(enabled));
	}

	/**
	 * Disable debug mode by default
	 */
	public boolean isDebugEnabled() {
		String debugMode = getValue(DEBUG_MODE);
		if (debugMode != null) {
			return Boolean.parseBoolean(debugMode);
		}
		setValue(DEBUG_MODE, "False");
		// Stored as "False"; parseBoolean ignores case, so it reads back as false. isDebugMode
		// below reads the same tag the same way.
		return Boolean.parseBoolean("False");
	}

	/**
	 * Disable debug mode by default
	 */
	public boolean isDebugMode() {
		String debugMode = getValue(DEBUG_MODE);
		if (debugMode != null) {
			return Boolean.parseBoolean(debugMode);
		}
		setValue(DEBUG_MODE, "False");
		return Boolean.parseBoolean("False");
	}

	/**
	 * Show the user list by default
	 */
	public boolean isShowUserList() {
		String showUserList = getValue(SHOW_USER_LIST);
		if (showUserList != null) {
			return Boolean.parseBoolean(showUserList);
		}
		setValue(SHOW_USER_LIST, "true");
		return Boolean.parseBoolean("true");
	}

	/**
	 * Disable offline by default
	 */
	public boolean isOfflineSupport() {
		String offlineSupport = getValue(OFFLINE_SUPPORT);
		if (offlineSupport != null) {
			return Boolean.parseBoolean(offlineSupport);
		}
		setValue(OFFLINE_SUPPORT, "false");
		return Boolean.parseBoolean("false");
	}

	/**
	 * Returns the external service's package and class, or null if no service is set
	 */
	public String[] getExternalService() {
		String serviceName = getValue(EXTERNAL_SERVICE_NAME);
		// An empty name counts as no service. Otherwise the result is {package, class}, returned
		// only when both are stored.
		if (serviceName != null && serviceName.length() != 0) {
			String pakcage = getValue(EXTERNAL_SERVICE_PACKAGE);
			String clazz = getValue(EXTERNAL_SERVICE_CLASS);
			if (clazz != null && pakcage != null) {
				String[] info = new String[2];
				info[0] = pakcage;
				info[1] = clazz;
				return info;
			}
		}
		return null;
	}

	public String getExternalServiceName() {
		return getValue(EXTERNAL_SERVICE_NAME);

	}

	/**
	 * The stored flag disables rotation:
	 * true means disable
	 * false means enable
	 * Rotation is disabled by default
	 */
	public boolean isRotationSupported() {
		String rotationSupport = getValue(ROTATION_SUPPORT);
		if (rotationSupport != null) {
			// Inverted: the stored default "true" makes this return false, while "false" in the
			// file means rotation is supported.
			return !Boolean.parseBoolean(rotationSupport);
		}
		setValue(ROTATION_SUPPORT, "true");
		return !Boolean.parseBoolean("true");
	}

	/**
	 * Disable image log by default
	 */
	public boolean isImageLog() {
		String imageLog = getValue(IMAGE_LOG);
		if (imageLog != null) {
			return Boolean.parseBoolean(imageLog);

		}
		setValue(IMAGE_LOG, "false");
		return Boolean.parseBoolean("false");
	}

	/**
	 * Enable delay extraction by default
	 */
	public boolean isDelayExtraction() {
		String delayExtraction = getValue(DELAY_EXTRACTION);
		if (delayExtraction != null) {
			return Boolean.parseBoolean(delayExtraction);
		}
		setValue(DELAY_EXTRACTION, "true");
		return Boolean.parseBoolean("true");
	}

	/**
	 * Disable barcode and face pairing by default
	 */
	public boolean isPairingBarcodeAndFace() {
        String pairing = getValue(PAIRING_BARCODE_AND_FACE);
        if (pairing != null) {
			return Boolean.parseBoolean(pairing);
		}
        setValue(PAIRING_BARCODE_AND_FACE, "false");
		return Boolean.parseBoolean("false");
	}

	/**
	 * Disable RFID and face pairing by default
	 */
	public boolean isPairingRfidAndFace() {
		String pairing = getValue(PAIRING_RFID_AND_FACE);
		if (pairing != null) {
			return Boolean.parseBoolean(pairing);
		}
		setValue(PAIRING_RFID_AND_FACE, "false");
		return Boolean.parseBoolean("false");
	}
	
	public void setHttps(boolean isHttps) {
		setValue(HTTPS,Boolean.toString(isHttps));
	}

	/**
	 * The server is reached over https unless the setting says otherwise.
	 */
	public boolean isHttps() {
		String https = getValue(HTTPS);
		if (https != null) {
			return Boolean.parseBoolean(https);
		}
		setValue(HTTPS, "true");
		return true;
	}

	/**
	 * Where LAN discovery sends its request first (a broadcast address by default).
	 */
	public String getDiscoveryAddress() {
		String address = getValue(DISCOVERY_ADDRESS);
		if (address != null) {
			return address;
		}
		setValue(DISCOVERY_ADDRESS, "255.255.255.255");
		return "255.255.255.255";
	}

	public int getDiscoveryPort() {
		String port = getValue(DISCOVERY_PORT);
		if (port == null) {
			setValue(DISCOVERY_PORT, "35891");
			port = "35891";
		}
		// Integer.valueOf throws NumberFormatException on a non-numeric stored port.
		return Integer.valueOf(port);
	}

	/**
	 * Page whose text names the latest version after "Android:".
	 */
	public String getVersionUrl() {
		String url = getValue(VERSION_URL);
		if (url != null) {
			return url;
		}
		setValue(VERSION_URL, "http://version-server.example/version.php");
		return "http://version-server.example/version.php";
	}

	/**
	 * Page that records the customer on the About screen; the query is appended to it.
	 */
	public String getUpdateUrl() {
		String url = getValue(UPDATE_URL);
		if (url != null) {
			return url;
		}
		setValue(UPDATE_URL, "http://updates.example//customers.php");
		return "http://updates.example//customers.php";
	}
	
	public void setExternalService(String externalServiceName, String packageName, String className) {
		setValue(EXTERNAL_SERVICE_NAME, externalServiceName);
		setValue(EXTERNAL_SERVICE_PACKAGE, packageName);
		setValue(EXTERNAL_SERVICE_CLASS, className);
	}

	public String getClientKey() {
		// No default: returns null when no client key is stored.
		return getValue(CLIENT_KEY);
	}
	
	public String getPort() {
		String port = getValue(PORT);
		if (port != null) {
			return port;
		}
		setValue(PORT, "443");
		return "443";
	}

	public void setPort(String port) {
		setValue(PORT, port);
	}
	
	public void setClientKey(String value) {
		setValue(CLIENT_KEY, value);
	}

	public OperationMode getApplicationMode() {
		String appMode = getValue(APPLICATION_MODE);
		try {
			if (appMode != null) {
				// An unknown stored name makes valueOf throw. The catch below resets the setting
				// to STANDALONE and returns that mode.
				return OperationMode.valueOf(appMode);
			} else {
				setValue(APPLICATION_MODE, DEFAULT_MODE);
				return OperationMode.valueOf(DEFAULT_MODE);
			}
		} catch(IllegalArgumentException e) {
			setValue(APPLICATION_MODE, DEFAULT_MODE);
			return OperationMode.valueOf(DEFAULT_MODE);
		}
	}

	public void setApplicationMode(OperationMode applicationMode) {
		setValue(APPLICATION_MODE, applicationMode.toString());
	}

	public String getIpAddress() {
		String address = getValue(IP_ADDRESS);
		if (address != null) {
			return address;
		}
		setValue(IP_ADDRESS, "192.168.1.1");
		return "192.168.1.1";
	}

	public void setIpAddress(String ipAddress) {
		setValue(IP_ADDRESS, ipAddress);
	}

	public int getTimeout() {
		String timeout = getValue(TIMEOUT);
		if (timeout == null) {
			setValue(TIMEOUT, "60");
			timeout = "60";
		}
		// Stored in seconds and returned in milliseconds, so the default "60" gives 60000. Values
		// above about 2147483 seconds overflow int.
		return Integer.valueOf(timeout) * 1000;
	}

	public int getShortTimeout() {
		String timeout = getValue(SHORT_TIMEOUT);
		if (timeout == null) {
			setValue(SHORT_TIMEOUT, "3");
			timeout = "3";
		}
		// Same conversion as getTimeout: the default "3" gives 3000 milliseconds.
		return Integer.valueOf(timeout) * 1000;
	}

	public String getVersion(boolean full) {
		if (full) {
			return "4.7.9.308";
		}
		String[] versionSplit = "4.7.9.308".split("\\.");
		return versionSplit[0] + "." + versionSplit[1] + "." + versionSplit[2] + ".0";
	}

	public void setDebugMode(boolean checked) {
		setValue(DEBUG_MODE, Boolean.toString(checked));
	}

	public void setShowUserList(boolean checked) {
		setValue(SHOW_USER_LIST, Boolean.toString(checked));
	}

	public void setOfflineSupport(boolean checked) {
		setValue(OFFLINE_SUPPORT, Boolean.toString(checked));
	}

	public void setDelayExtraction(boolean checked) {
		setValue(DELAY_EXTRACTION, Boolean.toString(checked));
	}

	public void setPairingBarcodeAndFace(boolean checked) {
		setValue(PAIRING_BARCODE_AND_FACE, String.valueOf(checked));
		// Both pairing setters stamp the same LAST_PAIRING_UPDATE with the current epoch
		// milliseconds, which getLastPairingUpdate turns back into a Date.
		setValue(LAST_PAIRING_UPDATE, String.valueOf(System.currentTimeMillis()));
	}

	public void setPairingRfidAndFace(boolean checked) {
		setValue(PAIRING_RFID_AND_FACE, String.valueOf(checked));
		setValue(LAST_PAIRING_UPDATE, String.valueOf(System.currentTimeMillis()));
	}

	public Date getLastPairingUpdate() {
		String lastUpdate = getValue(LAST_PAIRING_UPDATE);

		if (lastUpdate != null) {
			return new Date(Long.valueOf(lastUpdate));
		}

		// A missing stamp is stored as 0 and returned as the epoch start.
		setValue(LAST_PAIRING_UPDATE, String.valueOf(0));
		return new Date(0);
	}

	public boolean isIdentificationEnabled(IdentificationType identificationType) {
		String enabled;
		// Unlike the other getters, a missing value defaults to true without being stored. Barcode
		// is always false, and unlisted types fall through to false.
		switch (identificationType) {
			case Fp:
				enabled = getValue(FINGER);
				if (enabled != null) {
					return Boolean.valueOf(enabled);
				} else {
					return true;
				}
            case Face:
                enabled = getValue(FACE);
                if (enabled != null) {
                    return Boolean.valueOf(enabled);
                } else {
                    return true;
                }
			case Barcode:
				return false;
			case RfidTag:
				enabled = getValue(RFID);
				if (enabled != null) {
					return Boolean.valueOf(enabled);
				} else {
					return true;
				}
			case Password:
				enabled = getValue(KEYBOARD);
				if (enabled != null) {
					return Boolean.valueOf(enabled);
				} else {
					return true;
				}
			case Iris:
				enabled = getValue(IRIS);
				if (enabled != null) {
					return Boolean.valueOf(enabled);
				} else {
					return true;
				}
			default:
                break;
		}
		return false;
	}

	public boolean isDocumentLoaded() {
		return document != null;
	}

    public void saveDocument(){
        try {
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            DOMSource source = new DOMSource(document);
            // Always writes to AppStorage.SETTINGS_FILE, even when getSettingsFile returned null.
            // Failures are only reported to Crashlytics.
            StreamResult result = new StreamResult(new File(AppStorage.SETTINGS_FILE));
            transformer.transform(source, result);
        } catch (TransformerException | NullPointerException e) {
            Crashlytics.logException(e);
        }
    }
	
	
}
