/*
 * Loads three native libraries once, when the class is first initialized, with a two-second pause
 * before and after. It exposes native trial and license-acquisition checks, plus a static call
 * that hands five named biometric and device components back to the licensing library.
 */
package com.nt.license;

import com.pelnenor.licensing.NLicense;

import java.io.IOException;

public class LicManager {  
	static {
		try {
			Thread.sleep(2000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// The libraries load in this order, so each is loaded after the ones listed above it.
		System.loadLibrary("NCore");
		System.loadLibrary("NLicensing");
		System.loadLibrary("LicManager");
		try {
			Thread.sleep(2000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	public native static boolean isTrial(); 
	public native static boolean obtainLicenses();    
	
	public static void releaseLicensedComponents()
	{
		// A single try covers all five calls, so an IOException from one release skips every
		// release after it.
		try {
			NLicense.releaseComponents("Biometrics.FaceExtraction");
			NLicense.releaseComponents("Biometrics.FaceMatching");
			NLicense.releaseComponents("Devices.FingerScanners");
			NLicense.releaseComponents("Biometrics.FingerExtraction");
			NLicense.releaseComponents("Biometrics.FingerMatching");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
};
