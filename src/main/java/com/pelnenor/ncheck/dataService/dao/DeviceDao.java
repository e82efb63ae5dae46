/*
 * Maps Device rows to and from Device objects and runs the SQLite queries on the Device table,
 * plus the device-to-peripheral id pairs in the DeviceToPeripheral table. Writes go through
 * toContentValues and reads through fromCursor, so a new column has to be added to both to
 * round-trip. Peripheral rows themselves are handled by the peripheral DAO obtained from the base
 * class; this class stores the id pairs and then loads each peripheral by id. Each method fetches
 * the database from the inherited getDatabase() on every call, opening it writable or readable as
 * it needs.
 */
package com.pelnenor.ncheck.dataService.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelnenor.ncheck.dataService.bo.Device;
import com.pelnenor.ncheck.dataService.bo.Peripheral;
import com.pelnenor.ncheck.dataService.bo.common.DeviceStatus;
import com.pelnenor.ncheck.dataService.bo.common.DeviceType;
import com.pelnenor.ncheck.dataService.storage.database.DaoManager;
import com.pelnenor.ncheck.dataService.devicePeripheralLinks.DeviceToPeripheralColumns;
import com.pelnenor.ncheck.dataService.tables.DeviceColumns;
import com.pelnenor.ncheck.dataService.tables.PeripheralColumns;
import com.pelnenor.ncheck.dataService.util.DateUtils;
import com.pelnenor.ncheck.logging.AppLogger;

import java.util.ArrayList;
import java.util.List;

public class DeviceDao extends BaseDao<Device> {
    private static final String TAG = "f";

    public DeviceDao(DaoManager daoManager) {
        super(daoManager);
    }

    public long insertDevice(Device device) {
        SQLiteDatabase db = getDatabase().getWritableDatabase();

        ContentValues contentValues = toContentValues(device);
        // toContentValues adds DeviceId whenever it is not -1, so it is removed here to let the
        // database assign the key; the result is the new row id, or -1 when SQLiteDatabase.insert
        // fails.
        contentValues.remove(DeviceColumns.DeviceId.name());
        return db.insert("Device", null, contentValues);
    }

    /**
     * Storage is delegated to the peripheral DAO from the base class, and its result is returned
     * unchanged.
     */
    public long insertPeripheral(Peripheral peripheral) {
        return getPeripheralDao().insert(peripheral);
    }

    /**
     * Both customer and device code must match; with no ORDER BY, the first row SQLite yields wins
     * if several match, and null is returned when none do.
     */
    public Device findByCustomerAndCode(long customerId, String deviceCode) {
        SQLiteDatabase db = getDatabase().getReadableDatabase();

        Cursor c = db.query("Device", null,
                DeviceColumns.CustomerId.name() + " = ? AND " + DeviceColumns.DeviceCode + " = ? ",
                new String[]{String.valueOf(customerId), deviceCode},
                null,
                null,
                null,
                null);

        if (c.moveToFirst()) {
            return fromCursor(c);
        }
        return null;
    }

    /**
     * Builds a Device from the cursor's current row, so the caller must already have positioned
     * the cursor. Status and DeviceType are stored as ints and mapped back through getEnumValue,
     * the reverse of the getValue() calls in toContentValues.
     */
    public Device fromCursor(Cursor cursor) {
        Device device = new Device();

        device.setCustomerId(getLong(cursor, DeviceColumns.CustomerId));
        device.setDeviceId(getLong(cursor, DeviceColumns.DeviceId));
        // SystemId is read as a number and turned into its decimal text, e.g. a stored 42 becomes
        // "42".
        device.setSystemId(String.valueOf(getLong(cursor, DeviceColumns.SystemId)));
        device.setDeviceCode(getString(cursor, DeviceColumns.DeviceCode));
        device.setDescription(getString(cursor, DeviceColumns.Description));
        device.setCreatedDate(getDate(cursor, DeviceColumns.CreatedDate));
        device.setModifiedDate(getDate(cursor, DeviceColumns.ModifiedDate));
        device.setStatus(DeviceStatus.getEnumValue((int) getLong(cursor, DeviceColumns.Status)));
        device.setLongField1(getLong(cursor, DeviceColumns.LongField1));
        device.setLongField2(getLong(cursor, DeviceColumns.LongField2));
        device.setLongField3(getLong(cursor, DeviceColumns.LongField3));
        device.setLongField4(getLong(cursor, DeviceColumns.LongField4));
        device.setLongField5(getLong(cursor, DeviceColumns.LongField5));
        device.setStringField1(getString(cursor, DeviceColumns.StringField1));
        device.setStringField2(getString(cursor, DeviceColumns.StringField2));
        device.setStringField3(getString(cursor, DeviceColumns.StringField3));
        device.setStringField4(getString(cursor, DeviceColumns.StringField4));
        device.setStringField5(getString(cursor, DeviceColumns.StringField5));
        device.setDeviceType(DeviceType.getEnumValue((int) getLong(cursor, DeviceColumns.DeviceType)));
        device.setIsConnected(getBoolean(cursor, DeviceColumns.IsConnected));
        device.setLat(getString(cursor, DeviceColumns.Lat));
        device.setLon(getString(cursor, DeviceColumns.Lon));
        device.setAlt(getString(cursor, DeviceColumns.Alt));

        return device;
    }

    /**
     * Removes the row with the given DeviceId and logs how many rows went; only the Device table
     * is touched, so DeviceToPeripheral rows for this id stay as they are.
     */
    @Override
    public boolean delete(long id) {
        SQLiteDatabase db = getDatabase().getWritableDatabase();

        int deletedRow = db.delete("Device", DeviceColumns.DeviceId.name() + " = ? ", new String[]{String.valueOf(id)});
        AppLogger.logInfo(TAG, "Deleted Rows: " + deletedRow);

        return deletedRow >= 0;
    }

    /**
     * Inserts one id pair into DeviceToPeripheral, keyed by the PeripheralId and DeviceId column
     * names of the peripheral and device tables. False means insert returned -1.
     */
    public boolean linkPeripheral(long deviceId, long peripheralId) {
        SQLiteDatabase db = getDatabase().getWritableDatabase();

        ContentValues contentValues = new ContentValues();
        contentValues.put(PeripheralColumns.PeripheralId.name(), peripheralId);
        contentValues.put(DeviceColumns.DeviceId.name(), deviceId);

        long rowId = db.insert("DeviceToPeripheral", null, contentValues);
        return rowId >= 0;
    }

    /**
     * Primary-key lookup; null when no row has this id.
     */
    public Device findById(long id) {
        SQLiteDatabase db = getDatabase().getReadableDatabase();

        Cursor c = db.query("Device", null, DeviceColumns.DeviceId.name() + " = ?", new String[]{String.valueOf(id)}, null, null, null);
        if (c.moveToFirst()) {
            return fromCursor(c);
        }
        return null;
    }

    /**
     * Rewrites every mapped column of the row whose DeviceId equals device.getDeviceId(); the
     * DeviceId itself is included unless it is -1, in which case no row matches the WHERE either.
     */
    public boolean updateDevice(Device device) {
        SQLiteDatabase db = getDatabase().getWritableDatabase();

        ContentValues contentValues = toContentValues(device);

        long rowId = db.update("Device", contentValues, DeviceColumns.DeviceId.name() + " = ?", new String[]{String.valueOf(device.getDeviceId())});
        return rowId != -1;
    }

    /**
     * Dates go through DateUtils.formatDateTimeMillis and enums through getValue(), mirroring
     * fromCursor. getStatus() and getDeviceType() are dereferenced, so both must be set before a
     * Device can be mapped.
     */
    public ContentValues toContentValues(Device device) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(DeviceColumns.CustomerId.name(), device.getCustomerId());

        // -1 marks a device that has not been stored yet
        if (device.getDeviceId() != -1L) {
            contentValues.put(DeviceColumns.DeviceId.name(), device.getDeviceId());
        }

        contentValues.put(DeviceColumns.SystemId.name(), device.getSystemId());
        contentValues.put(DeviceColumns.DeviceCode.name(), device.getDeviceCode());
        contentValues.put(DeviceColumns.Description.name(), device.getDescription());
        contentValues.put(DeviceColumns.CreatedDate.name(), DateUtils.formatDateTimeMillis(device.getCreatedDate()));
        contentValues.put(DeviceColumns.ModifiedDate.name(), DateUtils.formatDateTimeMillis(device.getModifiedDate()));
        contentValues.put(DeviceColumns.Status.name(), device.getStatus().getValue());
        contentValues.put(DeviceColumns.LongField1.name(), device.getLongField1());
        contentValues.put(DeviceColumns.LongField2.name(), device.getLongField2());
        contentValues.put(DeviceColumns.LongField3.name(), device.getLongField3());
        contentValues.put(DeviceColumns.LongField4.name(), device.getLongField4());
        contentValues.put(DeviceColumns.LongField5.name(), device.getLongField5());
        contentValues.put(DeviceColumns.StringField1.name(), device.getStringField1());
        contentValues.put(DeviceColumns.StringField2.name(), device.getStringField2());
        contentValues.put(DeviceColumns.StringField3.name(), device.getStringField3());
        contentValues.put(DeviceColumns.StringField4.name(), device.getStringField4());
        contentValues.put(DeviceColumns.StringField5.name(), device.getStringField5());
        contentValues.put(DeviceColumns.DeviceType.name(), device.getDeviceType().getValue());
        // Read back with getBoolean in fromCursor.
        contentValues.put(DeviceColumns.IsConnected.name(), device.isConnected());
        contentValues.put(DeviceColumns.Lat.name(), device.getLat());
        contentValues.put(DeviceColumns.Lon.name(), device.getLon());
        contentValues.put(DeviceColumns.Alt.name(), device.getAlt());

        return contentValues;
    }

    /**
     * Reads every link row for the device, then loads each peripheral with one findById call per
     * row, so n links cost n + 1 queries. The peripheral id is cast to int before the lookup. A
     * device with no links gives an empty list.
     */
    public List<Peripheral> listPeripherals(long deviceId) {
        SQLiteDatabase db = getDatabase().getWritableDatabase();

        List<Peripheral> peripherals = new ArrayList<>();
        Cursor c = db.query("DeviceToPeripheral",
                null,
                DeviceToPeripheralColumns.DeviceId.name() + " = ? ",
                new String[]{String.valueOf(deviceId)},
                null,
                null,
                null,
                null);

        while (c.moveToNext()) {
            peripherals.add(getPeripheralDao().findById((int) getLong(c, DeviceToPeripheralColumns.PeripheralId)));
        }
        return peripherals;
    }

    /**
     * The customer's devices are sorted by ModifiedDate descending in SQLite's order on the stored
     * values, and the first is returned; null when the customer has none.
     */
    public Device findLatestByCustomer(long customerId) {
        SQLiteDatabase db = getDatabase().getReadableDatabase();

        Cursor c = db.query("Device",
                null,
                DeviceColumns.CustomerId.name() + " = ?",
                new String[]{String.valueOf(customerId)},
                null,
                null,
                DeviceColumns.ModifiedDate.name() + " DESC"
        );

        if (c.moveToFirst()) {
            return fromCursor(c);
        }
        return null;
    }
}
