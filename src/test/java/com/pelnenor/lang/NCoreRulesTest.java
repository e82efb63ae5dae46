/*
 * Checks the core conversions in com.pelnenor.lang: a handle taken from an NValue wraps back into
 * an NValue, and an anonymous listener maps to its callback interface. Result codes map to
 * exceptions, and buffers and streams consume bytes from the current position. Every native object
 * is disposed in a finally block so a failed assertion does not leak it.
 */
package com.pelnenor.lang;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.pelnenor.event.ChangeEvent;
import com.pelnenor.event.ChangeListener;
import com.pelnenor.io.NBuffer;
import com.pelnenor.io.NIOException;
import com.pelnenor.io.NMemoryStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * The rules every wrapper rests on: a native handle finds its Java class, and a result code finds
 * its exception.
 */
@RunWith(RobolectricTestRunner.class)
public class NCoreRulesTest {

	@Test
	public void handleAndListenerResolveToTheirRegistrations() {
		NValue value = NValue.fromObject("forty-two");
		try {
			// Wrapping the same handle gives a second object of the registered class, disposed on
			// its own; the original value is still disposed in the finally block.
			NObject obj = NObject.fromHandle(value.getHandle(), false, false, NObject.class);
			assertEquals(NValue.class, obj.getClass());
			assertEquals("forty-two", ((NValue) obj).toObject());
			obj.dispose();
		} finally {
			value.dispose();
		}
		ChangeListener listener = new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent ev) {
			}
		};
		// The lookup goes by the anonymous class, yet the registration it finds names the
		// ChangeListener interface.
		NTypeReg reg = NTypeMap.get(listener.getClass());
		assertTrue(reg instanceof NCallbackTypeReg);
		assertEquals(ChangeListener.class, reg.getCls());
	}

	@Test
	public void errorCodesBecomeTheirExceptions() {
		// A non-negative code passes through check unchanged. Negative codes become exceptions by
		// value: -7 gives an IllegalArgumentException, and -14, kept as a code by checkUnchecked,
		// gives an NIOException from checkIO.
		assertEquals(3, NResult.check(3));
		assertThrows(IllegalArgumentException.class, () -> NResult.check(-7));
		assertThrows(NIOException.class, () -> NResult.checkIO(NResult.checkUnchecked(-14)));
		// A throwable stored by a callback comes back unchanged from the call that returned its code.
		IllegalStateException th = new IllegalStateException("from a callback");
		int code = NResult.setLastError(th);
		assertTrue(code < 0);
		assertSame(th, assertThrows(IllegalStateException.class, () -> NResult.check(code)));
	}

	@Test
	public void buffersAndStreamsTakeBytesFromThePosition() throws IOException {
		ByteBuffer heap = ByteBuffer.wrap(new byte[] {1, 2, 3, 4, 5});
		// Position 2 of five bytes leaves 3, 4 and 5 remaining, and only those are copied.
		heap.position(2);
		NBuffer fromHeap = NBuffer.fromByteBuffer(heap);
		try {
			assertArrayEquals(new byte[] {3, 4, 5}, fromHeap.toByteArray());
		} finally {
			fromHeap.dispose();
		}
		ByteBuffer direct = ByteBuffer.allocateDirect(5).put(new byte[] {1, 2, 3, 4, 5});
		// After put, the direct buffer sits at position 5, so setting 2 both rewinds it and skips
		// the first two bytes.
		direct.position(2);
		NBuffer fromDirect = NBuffer.fromByteBuffer(direct);
		try {
			assertArrayEquals(new byte[] {3, 4, 5}, fromDirect.toByteArray());
		} finally {
			fromDirect.dispose();
		}
		// A written buffer is used up, as the output-stream adapter expects.
		NMemoryStream stream = new NMemoryStream();
		try {
			ByteBuffer src = ByteBuffer.wrap(new byte[] {7, 8, 9});
			assertEquals(3, stream.write(src));
			assertEquals(0, src.remaining());
			assertEquals(3, stream.size());
		} finally {
			stream.dispose();
		}
	}

	@Test
	public void aJavaObjectComesBackFromItsValue() {
		Object object = new StringBuilder("kept");
		NValue value = NValue.fromObject(object);
		try {
			// assertSame: the very object comes back, not a copy or its string form.
			assertSame(object, value.toObject());
		} finally {
			value.dispose();
		}
	}
}
