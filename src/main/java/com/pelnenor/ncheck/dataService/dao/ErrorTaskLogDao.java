/*
 * Supplies only deletion for ErrorTaskLog rows, keyed by ErrorTaskLogId, with the removed-row
 * count written to the log.
 */
package com.pelnenor.ncheck.dataService.dao;

import android.database.sqlite.SQLiteDatabase;

import com.pelnenor.ncheck.dataService.bo.ErrorTaskLog;
import com.pelnenor.ncheck.dataService.storage.database.DaoManager;
import com.pelnenor.ncheck.dataService.tables.ErrorTaskLogColumns;
import com.pelnenor.ncheck.logging.AppLogger;

public class ErrorTaskLogDao extends BaseDao<ErrorTaskLog> {
    private static final String TAG = "h";

    public ErrorTaskLogDao(DaoManager daoManager) {
        super(daoManager);
    }

    /**
     * Follows the same shape as the other DAOs' delete: one parameterised WHERE on the id column.
     */
    @Override
    public boolean delete(long id) {
        SQLiteDatabase db = getDatabase().getWritableDatabase();

        int deletedRow = db.delete("ErrorTaskLog",
                ErrorTaskLogColumns.ErrorTaskLogId.name() + " = ? ",
                new String[]{String.valueOf(id)});

        AppLogger.logInfo(TAG, "Deleted Rows: " + deletedRow);
        return deletedRow >= 0;
    }
}
