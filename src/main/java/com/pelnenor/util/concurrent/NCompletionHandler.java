/*
 * Passes the outcome of a native asynchronous operation to a CompletionHandler. register wraps the
 * handle and adds a completion listener. When the listener fires, it fetches the result and passes
 * it, or the throwable that occurred, to the handler along with the attachment, then disposes the
 * operation.
 */
package com.pelnenor.util.concurrent;

import com.pelnenor.event.ChangeEvent;
import com.pelnenor.event.ChangeListener;
import com.pelnenor.jna.HNObject;

public final class NCompletionHandler {

	public static <V, A> void register(HNObject handle, final A attachment, final CompletionHandler<V, ? super A> handler) {
		if (handler == null) {
			throw new NullPointerException("handler");
		}
		final NAsyncOperation<V> asyncOperation = NAsyncOperation.fromHandle(handle);
		asyncOperation.addCompletedListener(new ChangeListener() {

			@Override
			public void stateChanged(ChangeEvent e) {
				try {
					// completed and get share one try, so an exception thrown by completed itself
					// is also passed to failed. The operation is disposed on either path.
					handler.completed(asyncOperation.get(), attachment);
				} catch (Throwable th) {
					handler.failed(th, attachment);
				} finally {
					asyncOperation.dispose();
				}
			}
		});
	}

}
