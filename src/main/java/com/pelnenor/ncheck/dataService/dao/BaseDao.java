/*
 * Gives every data-access class three things: cursor readers, the shared database helper and its
 * sibling DAOs, the last two reached through the owning DaoManager. The readers find a column by
 * the enum constant's name(), so each column enum's constant names must match the SQL column names
 * exactly. A DAO that does not override delete gets the default here, which touches no rows and
 * returns false.
 */
package com.pelnenor.ncheck.dataService.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import com.pelnenor.ncheck.dataService.storage.database.DaoManager;
import com.pelnenor.ncheck.dataService.util.DateUtils;

import java.util.Date;

class BaseDao<T> {

    final private static String TAG = "a";
    private final DaoManager daoManager;

    BaseDao(DaoManager daoManager) {
        this.daoManager = daoManager;
    }

    /**
     * Android's getColumnIndex returns -1 when the cursor has no column of that name, so the enum
     * constant must match a column in the query's projection.
     */
    static long getLong(Cursor c, Enum column) {
        return c.getLong(c.getColumnIndex(column.name()));
    }

    static String getString(Cursor c, Enum column) {
        return c.getString(c.getColumnIndex(column.name()));
    }

    /**
     * Any positive stored integer counts as true: 1 gives true, while 0 or -1 give false.
     */
    static boolean getBoolean(Cursor c, Enum column) {
        int r = c.getInt(c.getColumnIndex(column.name()));
        return r > 0;
    }

    static byte[] getBlob(Cursor c, Enum column) {
        return c.getBlob(c.getColumnIndex(column.name()));
    }

    /**
     * The date is stored as text and parsed by DateUtils.parseDate, so the stored text must be in
     * the format that method accepts.
     */
    static Date getDate(Cursor c, Enum column) {
        return DateUtils.parseDate(getString(c, column));
    }

    final SQLiteOpenHelper getDatabase() {
        return daoManager.getDatabaseHelper();
    }

    /**
     * Default for DAOs without a delete: no rows are touched and false is returned.
     */
    public boolean delete(long id) {
        //do nothing
        return false;
    }

    DeviceDao getDeviceDao() {
        return daoManager.getDeviceDao();
    }

    EventLogDao getEventLogDao() {
        return daoManager.getEventLogDao();
    }

    EventDao getEventDao() {
        return daoManager.getEventDao();
    }

    ErrorModalityDao getErrorModalityDao() {
        return daoManager.getErrorModalityDao();
    }


    IdentificationRecordDao getIdentificationRecordDao() {
        return daoManager.getIdentificationRecordDao();
    }

    IdPolicyDao getIdPolicyDao() {
        return daoManager.getIdPolicyDao();
    }

    PeripheralDao getPeripheralDao() {
        return daoManager.getPeripheralDao();
    }

    SettingsDao getSettingsDao() {
        return daoManager.getSettingsDao();
    }

    TaskDao getTaskDao() {
        return daoManager.getTaskDao();
    }

    UserGroupDao getUserGroupDao() {
        return daoManager.getUserGroupDao();
    }

    UserDao getUserDao() {
        return daoManager.getUserDao();
    }

    DeleteLogDao getDeleteLogDao(){
        return daoManager.getDeleteLogDao();
    }
}
