/*
 * A callback pair for asynchronous work: completed receives the result and failed receives the
 * error, each with the caller's attachment.
 */
package com.pelnenor.util.concurrent;

/**
 * Receives the result or the failure of an asynchronous operation.
 */
public interface CompletionHandler<V, A> {

	void completed(V result, A attachment);

	void failed(Throwable th, A attachment);
}
