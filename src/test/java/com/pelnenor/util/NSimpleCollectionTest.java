/*
 * Robolectric tests that drive native-backed collections through their list methods. A subject's
 * finger collection is filled, read back by index, trimmed and viewed through subList. A
 * coordinate collection takes and drops a change listener while items are added. Each test
 * disposes every native object it made in a finally block, so a failed assertion still releases
 * them.
 */
package com.pelnenor.util;

import static org.junit.Assert.assertEquals;

import android.graphics.Point;

import com.pelnenor.biometrics.NFinger;
import com.pelnenor.biometrics.NSubject;
import com.pelnenor.biometrics.standards.FIRFingerViewSegment;
import com.pelnenor.util.event.NCollectionChangeListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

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
			// addEx returns the index at which the item was stored, so the first add gives 0 and
			// the second gives 1.
			assertEquals(0, fingers.addEx(first));
			assertEquals(1, fingers.addEx(second));
			assertEquals(2, fingers.size());
			assertEquals(second, fingers.get(1));
			assertEquals(2, fingers.toArray().length);
			// remove(0) hands back the removed item and shifts the rest down, which is why second
			// is then found at index 0.
			assertEquals(first, fingers.remove(0));
			assertEquals(1, fingers.size());
			assertEquals(second, fingers.get(0));
		} finally {
			first.dispose();
			second.dispose();
			subject.dispose();
		}
	}

	/**
	 * A collection whose natives send no change events takes a listener and keeps working.
	 */
	@Test
	public void aListenerOnACollectionWithoutChangeEvents() {
		FIRFingerViewSegment segment = new FIRFingerViewSegment();
		try {
			FIRFingerViewSegment.CoordinateCollection coordinates = segment.getCoordinates();
			// An empty listener is enough here: the test checks only that registering one does not
			// break add and size, not that any event arrives.
			NCollectionChangeListener listener = event -> { };
			coordinates.addCollectionChangeListener(listener);
			coordinates.add(new Point(3, 4));
			assertEquals(1, coordinates.size());
			coordinates.removeCollectionChangeListener(listener);
		} finally {
			segment.dispose();
		}
	}

	@Test
	public void subListSetThenRead() {
		NSubject subject = new NSubject();
		NFinger first = new NFinger();
		NFinger second = new NFinger();
		try {
			NSubject.FingerCollection fingers = subject.getFingers();
			fingers.add(first);
			List<NFinger> view = fingers.subList(0, 1);
			// set on the subList view writes through to the backing collection and returns the
			// item it replaced, here first.
			assertEquals(first, view.set(0, second));
			assertEquals(second, view.get(0));
			assertEquals(1, view.size());
		} finally {
			first.dispose();
			second.dispose();
			subject.dispose();
		}
	}
}
