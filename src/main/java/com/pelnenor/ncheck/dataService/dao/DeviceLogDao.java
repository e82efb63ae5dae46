/*
 * Deletes DeviceLog rows by id and logs the number removed; everything else comes from BaseDao.
 */
package com.pelnenor.ncheck.dataService.dao;

import android.database.sqlite.SQLiteDatabase;

import com.pelnenor.ncheck.dataService.bo.DeviceLog;
import com.pelnenor.ncheck.dataService.storage.database.DaoManager;
import com.pelnenor.ncheck.dataService.tables.DeviceLogColumns;
import com.pelnenor.ncheck.logging.AppLogger;

public class DeviceLogDao extends BaseDao<DeviceLog> {

    final private static String TAG = "e";

    public DeviceLogDao(DaoManager daoManager) {
        super(daoManager);
    }

    /**
     * The row count is logged, and any count, 0 included, yields true.
     */
    @Override
    public boolean delete(long id) {
        SQLiteDatabase db = getDatabase().getWritableDatabase();
        int r =  db.delete("DeviceLog",
                DeviceLogColumns.DeviceLogId.name()+ " = ? ",
                new String[]{String.valueOf(id)});
        AppLogger.logInfo(TAG, "Deleted Rows: " + r);
        return r >= 0;
    }
}
