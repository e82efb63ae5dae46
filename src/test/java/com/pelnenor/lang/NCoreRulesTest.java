package com.pelnenor.lang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.pelnenor.event.ChangeEvent;
import com.pelnenor.event.ChangeListener;
import com.pelnenor.io.NIOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
		NTypeReg reg = NTypeMap.get(listener.getClass());
		assertTrue(reg instanceof NCallbackTypeReg);
		assertEquals(ChangeListener.class, reg.getCls());
	}

	@Test
	public void errorCodesBecomeTheirExceptions() {
		assertEquals(3, NResult.check(3));
		assertThrows(IllegalArgumentException.class, () -> NResult.check(-7));
		assertThrows(NIOException.class, () -> NResult.checkIO(NResult.checkUnchecked(-14)));
		// A throwable stored by a callback comes back unchanged from the call that returned its code.
		IllegalStateException th = new IllegalStateException("from a callback");
		int code = NResult.setLastError(th);
		assertTrue(code < 0);
		assertSame(th, assertThrows(IllegalStateException.class, () -> NResult.check(code)));
	}
}
