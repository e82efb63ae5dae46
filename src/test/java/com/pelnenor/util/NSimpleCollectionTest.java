package com.pelnenor.util;

import static org.junit.Assert.assertEquals;

import com.pelnenor.biometrics.NFinger;
import com.pelnenor.biometrics.NSubject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A native-backed collection (a subject's fingers) adds, reads back and removes its items.
 */
@RunWith(RobolectricTestRunner.class)
public class NSimpleCollectionTest {

	@Test
	public void addGetRemove() {
		NSubject subject = new NSubject();
		NFinger first = new NFinger();
		NFinger second = new NFinger();
		try {
			NSubject.FingerCollection fingers = subject.getFingers();
			assertEquals(0, fingers.addEx(first));
			assertEquals(1, fingers.addEx(second));
			assertEquals(2, fingers.size());
			assertEquals(second, fingers.get(1));
			assertEquals(2, fingers.toArray().length);
			assertEquals(first, fingers.remove(0));
			assertEquals(1, fingers.size());
			assertEquals(second, fingers.get(0));
		} finally {
			first.dispose();
			second.dispose();
			subject.dispose();
		}
	}
}
