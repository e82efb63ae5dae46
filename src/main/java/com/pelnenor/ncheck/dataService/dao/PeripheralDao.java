package com.pelnenor.ncheck.dataService.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelnenor.ncheck.dataService.bo.Peripheral;
import com.pelnenor.ncheck.dataService.bo.common.IdentificationType;
import com.pelnenor.ncheck.dataService.bo.common.PeripheralStatus;
import com.pelnenor.ncheck.dataService.storage.database.DaoManager;
import com.pelnenor.ncheck.dataService.tables.PeripheralColumns;
import com.pelnenor.ncheck.dataService.tables.UserColumns;
import com.pelnenor.ncheck.dataService.util.DateUtils;
import com.pelnenor.ncheck.logging.AppLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Represents the database operation to retrieve and store data for peripheral.
 * 
 */
public class PeripheralDao extends BaseDao<Peripheral> {

	/**
	 * Tag to be used in logging
	 */
	private static final String TAG = "o";

	/**
	 * Constructor
	 * 
	 * @param database
	 *            {@link DaoManager} instance
	 */
	public PeripheralDao(DaoManager database) {
		super(database);
	}

	/**
	 * The id column is always removed, so the database assigns a new id even if the item already
	 * carries one.
	 */
	public long insert(Peripheral item) {
		SQLiteDatabase writeableDb = getDatabase().getWritableDatabase();
		ContentValues values = toValues(item);
		values.remove(PeripheralColumns.PeripheralId.name());
		return writeableDb.insert("Peripheral", null, values);
	}

	/**
	 * Creates instances of Peripheral by reading the Database cursor
	 * 
	 * @param cursor
	 *            Database cursor
	 * @return Peripheral
	 */
	public Peripheral fromCursor(Cursor cursor) {
		Peripheral data = new Peripheral();

		// Capability and status are stored as the enum's int value by toValues. They are mapped
		// back with getEnumValue after narrowing the stored long to int.
		int capabilityValue = (int) getLong(cursor, PeripheralColumns.Capability);
		data.setCapability(IdentificationType.getEnumValue(capabilityValue));
		data.setCode(getString(cursor, PeripheralColumns.Code));
		data.setConnectedDate(getDate(cursor, PeripheralColumns.ConnectedDate));
		data.setCurrentMediaFormatId(getLong(cursor, PeripheralColumns.CurrentMediaFormatId));
		data.setDisabled(getBoolean(cursor, PeripheralColumns.Disabled));
		data.setHardwareId(getString(cursor, PeripheralColumns.HardwareId));
		data.setName(getString(cursor, PeripheralColumns.Name));
		data.setPeripheralId(getLong(cursor, PeripheralColumns.PeripheralId));
		data.setRegisteredDate(getDate(cursor, PeripheralColumns.RegisteredDate));

		int statusValue = (int) getLong(cursor, PeripheralColumns.Status);
		data.setStatus(PeripheralStatus.getEnumValue(statusValue));

		data.setSystemId(getString(cursor, PeripheralColumns.SystemId));
		data.setModifiedDate(getDate(cursor, PeripheralColumns.ModifiedDate));
		return data;
	}

	/**
	 * Finds the {@link Peripheral} using {@link PeripheralColumns#HardwareId}
	 * 
	 * @param deviceId
	 *            hardwareId
	 * @return {@link Peripheral} if found or null otherwise
	 */
	public Peripheral findByHardwareId(String deviceId) {
		SQLiteDatabase db = getDatabase().getReadableDatabase();

		Cursor cursor = db.query("Peripheral", null, PeripheralColumns.HardwareId.name() + " = ?", new String[] { deviceId }, null, null, null, null);
		if (cursor.moveToFirst()) {

			return fromCursor(cursor);
		}
		return null;
	}

	/**
	 * Retrieves all the details related to the peripheral with given ID
	 * 
	 * @param id
	 *            Peripheral Id
	 * @return all the details related to the peripheral
	 */
	public Peripheral findById(long id) {
		SQLiteDatabase db = getDatabase().getReadableDatabase();

		Cursor cursor = db.query("Peripheral", null, PeripheralColumns.PeripheralId.name() + " = ?", new String[] { String.valueOf(id) }, null, null, null);
		if (cursor.moveToFirst()) {

			return fromCursor(cursor);
		}
		return null;
	}

	/**
	 * Sorts the peripherals of the given system by
	 * {@link Peripheral#getModifiedDate()} in descending order and returns the first one
	 * 
	 * @param id
	 *            {@link PeripheralColumns#SystemId}
	 * @return the first {@link Peripheral} or null if there is none
	 */
	public Peripheral findLatestByHardwareId(String id) {

		// The argument is parsed as a numeric system id. Long.valueOf throws NumberFormatException
		// for text that is not a number.
		List<Peripheral> peripherals = findPeripheralsBySystemId(Long.valueOf(id));
		// Sorting is descending, so the peripheral returned is the one with the largest modified
		// date. Every peripheral needs a non-null modified date, or the comparator throws
		// NullPointerException.
		Collections.sort(peripherals, new Comparator<Peripheral>() {
			@Override
			public int compare(Peripheral l, Peripheral r) {
				return Long.compare(r.getModifiedDate().getTime(), l.getModifiedDate().getTime());
			}
		});
		return peripherals.isEmpty() ? null : peripherals.get(0);
	}

	private List<Peripheral> findPeripheralsBySystemId(long systemId) {
		List<Peripheral> peripherals = new ArrayList<Peripheral>();
		Cursor cursor = getDatabase().getReadableDatabase().query("Peripheral", null, PeripheralColumns.SystemId.name() + " = ?",
				new String[] { String.valueOf(systemId) }, null, null, null);
		while (cursor.moveToNext()) {
			peripherals.add(fromCursor(cursor));
		}
		cursor.close();
		return peripherals;
	}

	@Override
	public boolean delete(long peripheralId) {
		SQLiteDatabase db = getDatabase().getWritableDatabase();
		int deleteCount = db.delete("Peripheral", PeripheralColumns.PeripheralId.name() + " = ? ", new String[] { String.valueOf(peripheralId) });
		AppLogger.logInfo(TAG, "Deleted Rows: " + deleteCount);
		return deleteCount >= 0;
	}

	public boolean update(Peripheral item) {
		SQLiteDatabase writeableDb = getDatabase().getWritableDatabase();
		// Every column from toValues is written, so a null connected date leaves the stored value
		// unchanged rather than clearing it.
		long updateValue = writeableDb.update("Peripheral", toValues(item), PeripheralColumns.PeripheralId.name() + " = ?", new String[] { String.valueOf(item.getPeripheralId()) });
		return updateValue != -1;
	}

	public ContentValues toValues(Peripheral value) {
		ContentValues values = new ContentValues();
		// Capability and status must be non-null, because their int values are read
		// unconditionally.
		values.put(PeripheralColumns.Capability.name(), value.getCapability().getValue());
		values.put(PeripheralColumns.Code.name(), value.getCode());
		// ConnectedDate is only written when set. ModifiedDate and RegisteredDate are always
		// formatted.
		if (value.getConnectedDate() != null) {
			values.put(PeripheralColumns.ConnectedDate.name(), DateUtils.formatDateTimeMillis(value.getConnectedDate()));
		}
		values.put(PeripheralColumns.CurrentMediaFormatId.name(), value.getCurrentMediaFormatId());
		values.put(PeripheralColumns.Disabled.name(), value.isDisabled());
		values.put(PeripheralColumns.HardwareId.name(), value.getHardwareId());
		values.put(PeripheralColumns.ModifiedDate.name(), DateUtils.formatDateTimeMillis(value.getModifiedDate()));
		values.put(PeripheralColumns.Name.name(), value.getName());

		// -1 marks an unassigned id, and the column is then omitted.
		if (value.getPeripheralId() != -1L) {
			values.put(PeripheralColumns.PeripheralId.name(), value.getPeripheralId());
		}
		values.put(PeripheralColumns.RegisteredDate.name(), DateUtils.formatDateTimeMillis(value.getRegisteredDate()));
		values.put(PeripheralColumns.Status.name(), value.getStatus().getValue());
		values.put(UserColumns.SystemId.name(), value.getSystemId());
		return values;
	}

}
