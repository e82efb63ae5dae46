/*
 * Deletes DeviceGroup rows by id and logs how many went, using DeviceGroup's simple class name as
 * the log tag.
 */
package com.pelnenor.ncheck.dataService.dao;

import android.database.sqlite.SQLiteDatabase;

import com.pelnenor.ncheck.dataService.bo.DeviceGroup;
import com.pelnenor.ncheck.dataService.storage.database.DaoManager;
import com.pelnenor.ncheck.dataService.tables.DeviceGroupColumns;
import com.pelnenor.ncheck.logging.AppLogger;

public class DeviceGroupDao extends BaseDao<DeviceGroup> {
    private static final String TAG = DeviceGroup.class.getSimpleName();

    public DeviceGroupDao(DaoManager daoManager) {
        super(daoManager);
    }

    /**
     * The result is r >= 0, so an id that matches no row (0 deleted) still returns true.
     */
    @Override
    public boolean delete(long id) {
        SQLiteDatabase db = getDatabase().getWritableDatabase();
        int r =  db.delete("DeviceGroup",
                DeviceGroupColumns.DeviceGroupId.name()+ " = ? ",
                new String[]{String.valueOf(id)});
        AppLogger.logInfo(TAG, "Deleted Rows: " + r);
        return r >= 0;
    }
}
