/*
 * Adds one biometric record from serialized bytes to a target NTemplate. Each method creates the
 * target's finger, iris or face sub-template if it is missing, then parses the bytes. Only the
 * first parsed record is appended; when there are none, the target gains at most an empty
 * sub-template.
 */
package com.pelnenor.ncheck.dataService.template;

import com.pelnenor.biometrics.NETemplate;
import com.pelnenor.biometrics.NFTemplate;
import com.pelnenor.biometrics.NLTemplate;
import com.pelnenor.biometrics.NTemplate;

import java.nio.ByteBuffer;

public class TemplateMerger {

	
	public static void mergeFingerprints(NTemplate target, byte[] fingerprint) {
		ByteBuffer buffer = ByteBuffer.wrap(fingerprint);
		if (target.getFingers() == null) {
			target.setFingers(new NFTemplate());
		}
		// Finger and face bytes are parsed as a whole NTemplate, but iris bytes directly as an
		// NETemplate, so each method expects a different layout.
		NTemplate source = new NTemplate(buffer);
		NFTemplate sourceFingers = source.getFingers();
		if (sourceFingers.getRecords().size() > 0) {
			target.getFingers().getRecords().add(sourceFingers.getRecords().get(0));
		}
	}
	
	public static void mergeIrises(NTemplate target, byte[] irises) {
		ByteBuffer buffer = ByteBuffer.wrap(irises);
		if (target.getIrises() == null) {
			target.setIrises(new NETemplate());
		}
		NETemplate sourceIrises = new NETemplate(buffer);
		if (sourceIrises.getRecords().size() > 0) {
			target.getIrises().getRecords().add(sourceIrises.getRecords().get(0));
		}
	}
	
	public static void mergeFaces(NTemplate target, byte[] faces) {		
		ByteBuffer buffer = ByteBuffer.wrap(faces);
		if (target.getFaces() == null) {
			target.setFaces(new NLTemplate());
		}		
		NTemplate source = new NTemplate(buffer);
		NLTemplate sourceFaces = source.getFaces();
		if (sourceFaces.getRecords().size() > 0) {
			target.getFaces().getRecords().add(sourceFaces.getRecords().get(0));
		}
	}

}
