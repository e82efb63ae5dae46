package com.pelnenor.licensing;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import com.nt.license.LicManager;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The licensing libraries refuse: nothing is obtained, online activation and deactivation fail. */
@RunWith(RobolectricTestRunner.class)
public class NLicenseTest {

	@Test
	public void licencesAreRefused() throws IOException {
		assertFalse(LicManager.obtainLicenses());
		assertThrows(IOException.class, () -> NLicense.generateID("serial"));
		assertThrows(IOException.class, () -> NLicense.activateOnline("id"));
		assertThrows(IOException.class, () -> NLicense.deactivateOnlineWithID("licence", "id"));
		NLicense.releaseComponents("Biometrics.FaceExtraction");
	}
}
