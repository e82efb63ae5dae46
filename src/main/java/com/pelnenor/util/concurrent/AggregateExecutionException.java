/*
 * Combines several failures into one ExecutionException. Each constructor copies the given causes
 * into a private list that rejects null entries, then sets the first entry as the standard cause,
 * so ordinary cause chains still show one of them. getCauses returns that list, which callers can
 * read but not modify. Both printStackTrace overloads print this exception's own frames, then
 * every cause numbered in order.
 */
package com.pelnenor.util.concurrent;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

public class AggregateExecutionException extends ExecutionException {

	private static final long serialVersionUID = 1L;

	/**
	 * Only get and size are overridden, so add, set and remove on the list returned by getCauses
	 * throw UnsupportedOperationException; the list can change only through these constructors.
	 */
	private static final class CauseCollection extends AbstractList<Throwable> {

		private ArrayList<Throwable> elements = new ArrayList<Throwable>();

		public CauseCollection() {
		}

		/**
		 * Copies elements in iteration order. A null iterable or any null element throws
		 * NullPointerException, which aborts construction even if earlier elements were already
		 * copied.
		 */
		public CauseCollection(Iterable<? extends Throwable> elements) {
			this();
			if (elements == null) {
				throw new NullPointerException("elements");
			}
			for (Throwable element : elements) {
				if (element == null) {
					throw new NullPointerException("One of the elements is null");
				}
				this.elements.add(element);
			}
		}

		public CauseCollection(Throwable element) {
			this();
			if (element == null) {
				throw new NullPointerException("element");
			}
			elements.add(element);
		}

		/**
		 * Same rules as the Iterable constructor: array order is kept, and a null array or a null
		 * element throws NullPointerException.
		 */
		public CauseCollection(Throwable[] elements) {
			this();
			if (elements == null) {
				throw new NullPointerException("elements");
			}
			for (Throwable element : elements) {
				if (element == null) {
					throw new NullPointerException("One of the elements is null");
				}
				this.elements.add(element);
			}
		}

		@Override
		public Throwable get(int index) {
			return elements.get(index);
		}

		@Override
		public int size() {
			return elements.size();
		}
	}

	private CauseCollection causes;

	public AggregateExecutionException() {
		super();
		causes = new CauseCollection();
		initCause();
	}

	public AggregateExecutionException(Iterable<? extends Throwable> causes) {
		super();
		this.causes = new CauseCollection(causes);
		initCause();
	}

	public AggregateExecutionException(String message) {
		super(message);
		causes = new CauseCollection();
		initCause();
	}

	public AggregateExecutionException(String message, Iterable<? extends Throwable> causes) {
		super(message);
		this.causes = new CauseCollection(causes);
		initCause();
	}

	public AggregateExecutionException(String message, Throwable cause) {
		super(message);
		this.causes = new CauseCollection(cause);
		initCause();
	}

	public AggregateExecutionException(String message, Throwable[] causes) {
		super(message);
		this.causes = new CauseCollection(causes);
		initCause();
	}

	public AggregateExecutionException(Throwable cause) {
		super();
		this.causes = new CauseCollection(cause);
		initCause();
	}

	public AggregateExecutionException(Throwable[] causes) {
		super();
		this.causes = new CauseCollection(causes);
		initCause();
	}

	/**
	 * The super constructors used here leave the cause unset, so this single initCause call is
	 * allowed. With no causes, getCause stays null; with several, only the first one becomes the
	 * standard cause.
	 */
	private void initCause() {
		if (causes.size() != 0) {
			initCause(causes.get(0));
		}
	}

	public List<Throwable> getCauses() {
		return causes;
	}

	@Override
	public void printStackTrace(PrintStream s) {
		s.println(this);
		for (StackTraceElement e : getStackTrace()) {
			s.println("\tat " + e);
		}
		// Each cause is printed in full, including its own cause chain, after a prefix such as
		// "Caused by[2 of 3]: ". Unlike the default Throwable output, frames shared with the
		// enclosing trace are not shortened.
		for (int i = 0; i < causes.size(); i++) {
			s.printf("Caused by[%d of %d]: ", i + 1, causes.size());
			causes.get(i).printStackTrace(s);
		}
	}

	@Override
	public void printStackTrace(PrintWriter s) {
		// Same layout as the PrintStream overload, written to a PrintWriter.
		s.println(this);
		for (StackTraceElement e : getStackTrace()) {
			s.println("\tat " + e);
		}
		for (int i = 0; i < causes.size(); i++) {
			s.printf("Caused by[%d of %d]: ", i + 1, causes.size());
			causes.get(i).printStackTrace(s);
		}
	}
}
