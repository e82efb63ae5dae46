/*
 * Wraps a native ODBC biometric database connection object and exposes its query, table, column
 * and connection-string settings as Java string properties. The static initializer binds the
 * native functions and registers the class with NTypeMap, so generic code can turn a native handle
 * of this type into this class. The public constructor asks the native library for a new object
 * and owns the handle it gets back. Each getter and setter passes a property name to the inherited
 * getProperty or setProperty, so values live in native state and no Java field holds them.
 */
package com.pelnenor.biometrics.client;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.sun.jna.Native;

public final class NOdbcBiometricConnection extends NDatabaseBiometricConnection {

	// ===========================================================
	// Native methods
	// ===========================================================

	static {
		// Binds the private native methods below to the library when the class loads, so none of
		// them can be called before this runs.
		Native.register(NOdbcBiometricConnection.class, NBiometricClient.NATIVE_LIBRARY);

		// Registers a type-of callback plus a factory; the factory passes false for ownership, so
		// wrappers built from handles that already exist never take over releasing them.
		NTypeMap.add(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference typePtr) {
				return NOdbcBiometricConnectionTypeOf(typePtr);
			}
		}, NOdbcBiometricConnection.class, new NObject.FromHandle() {

			@Override
			public NObject fromHandle(HNObject handle) {
				return new NOdbcBiometricConnection(handle, false);
			}
		});
	}

	private static native int NOdbcBiometricConnectionCreate(HNObjectByReference objPtr);

	private static native int NOdbcBiometricConnectionTypeOf(HNObjectByReference typePtr);

	// ===========================================================
	// Constructors
	// ===========================================================

	public NOdbcBiometricConnection() {
		// create() runs before the superclass constructor, and true makes this instance
		// responsible for the new handle.
		this(create(), true);
	}

	private NOdbcBiometricConnection(HNObject handle, boolean handleOwner) {
		super(handle, handleOwner);
	}

	// ===========================================================
	// Private static methods
	// ===========================================================

	private static HNObject create() {
		HNObjectByReference ptr = new HNObjectByReference();
		// The handle in ptr is read only after the native result code has gone through
		// NResult.check.
		NResult.check(NOdbcBiometricConnectionCreate(ptr));
		return ptr.getValue();
	}

	// ===========================================================
	// Public static methods
	// ===========================================================

	public static NType nativeTypeOf() {
		HNObjectByReference ptr = new HNObjectByReference();
		NResult.check(NOdbcBiometricConnectionTypeOf(ptr));
		HNObject hValue = ptr.getValue();
		try {
			// On success hValue is set to null so the finally block does not unref the reference
			// now held by the returned NType; if fromHandle throws, hValue is still set and unref
			// gets it.
			NType value = fromHandle(hValue, true, true, NType.class);
			// Ownership passed to the returned object
			hValue = null;
			return value;
		} finally {
			unref(hValue);
		}
	}

	// ===========================================================
	// Public properties
	// ===========================================================

	public String getClearQuery() {
		// Each getter and its setter must use the same name string, for example "ClearQuery" in
		// both getClearQuery and setClearQuery.
		return getProperty("ClearQuery", String.class);
	}

	public String getConnectionString() {
		return getProperty("ConnectionString", String.class);
	}

	public String getDeleteQuery() {
		return getProperty("DeleteQuery", String.class);
	}

	public String getEnrollQuery() {
		return getProperty("EnrollQuery", String.class);
	}

	public String getSelectAllQuery() {
		return getProperty("SelectAllQuery", String.class);
	}

	public String getSelectSubjectQuery() {
		return getProperty("SelectSubjectQuery", String.class);
	}

	public String getSubjectIdColumn() {
		return getProperty("SubjectIdColumn", String.class);
	}

	public String getTableName() {
		return getProperty("TableName", String.class);
	}

	public String getTemplateColumn() {
		return getProperty("TemplateColumn", String.class);
	}

	/**
	 * No null check is made here; the value, null included, goes straight to setProperty with
	 * String.class as its type.
	 */
	public void setClearQuery(String clearQuery) {
		setProperty("ClearQuery", String.class, clearQuery);
	}

	public void setConnectionString(String connectionString) {
		setProperty("ConnectionString", String.class, connectionString);
	}

	public void setDeleteQuery(String deleteQuery) {
		setProperty("DeleteQuery", String.class, deleteQuery);
	}

	public void setEnrollQuery(String enrollQuery) {
		setProperty("EnrollQuery", String.class, enrollQuery);
	}

	public void setSelectAllQuery(String selectAllQuery) {
		setProperty("SelectAllQuery", String.class, selectAllQuery);
	}

	public void setSelectSubjectQuery(String selectSubjectQuery) {
		setProperty("SelectSubjectQuery", String.class, selectSubjectQuery);
	}

	public void setSubjectIdColumn(String subjectIdColumn) {
		setProperty("SubjectIdColumn", String.class, subjectIdColumn);
	}

	public void setTableName(String tableName) {
		setProperty("TableName", String.class, tableName);
	}

	public void setTemplateColumn(String templateColumn) {
		setProperty("TemplateColumn", String.class, templateColumn);
	}
}
