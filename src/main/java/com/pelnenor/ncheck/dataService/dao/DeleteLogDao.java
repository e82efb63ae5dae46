/*
 * Stores and reads DeleteLog rows, one per deleted entity for a customer. toContentValues and
 * fromCursor convert between the object and a row. listDeleteLogs returns a customer's rows
 * deleted after a given date, with optional paging. findLatestByCustomer picks the row with the
 * highest DeletedDate.
 */
package com.pelnenor.ncheck.dataService.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelnenor.ncheck.dataService.bo.DeleteLog;
import com.pelnenor.ncheck.dataService.bo.common.EntityTypeEnum;
import com.pelnenor.ncheck.dataService.storage.database.DaoManager;
import com.pelnenor.ncheck.dataService.tables.DeleteLogColumns;
import com.pelnenor.ncheck.dataService.util.DateUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DeleteLogDao extends BaseDao<DeleteLog> {

    public DeleteLogDao(DaoManager daoManager) {
        super(daoManager);
    }
    //Insertion
    public long insertDeleteLog(DeleteLog deleteLog){

        SQLiteDatabase db = getDatabase().getWritableDatabase();
        long r = db.insert("DeleteLog", null, toContentValues(deleteLog));

        return r;
    }
    /**
     * The entity type is stored as an integer and turned back into an enum through
     * EntityTypeEnum.getEnum.
     */
    public DeleteLog fromCursor(Cursor c) {
        DeleteLog dl = new DeleteLog();

        dl.setId(getLong(c, DeleteLogColumns.DeleteLogId));
        dl.setCustomerId(getLong(c,DeleteLogColumns.CustomerId));
        dl.setEntityId(getLong(c,DeleteLogColumns.EntityId));
        dl.setEntityType(EntityTypeEnum.getEnum((int)getLong(c,DeleteLogColumns.EntityType)));

        dl.setDeletedTime(getDate(c, DeleteLogColumns.DeletedDate));

        dl.setDescription(getString(c, DeleteLogColumns.Description));

        return dl;
    }
    //Query
    public List<DeleteLog> listDeleteLogs(Integer customerId, Date deletedDate, int page, int pageSize) {
        List<DeleteLog> result = new ArrayList<DeleteLog>();

        SQLiteDatabase db = getDatabase().getReadableDatabase();

        String l, selection;
        String[] args;
        if (page < 0 || pageSize < 0) {
            l = null;
            selection = DeleteLogColumns.CustomerId.name() + " = ? AND "
                    + DeleteLogColumns.DeletedDate.name() +" >DATETIME( ? )";
            args = new String[]{
                    String.valueOf(customerId), DateUtils.formatIso(deletedDate)
            };
        } else {
            l = String.format(Locale.US, "%d, %d", page, pageSize);
            selection = DeleteLogColumns.CustomerId.name() + " = ? AND "
                    + DeleteLogColumns.DeletedDate.name() +" >DATETIME( ? )";
            args = new String[]{
                    String.valueOf(customerId), DateUtils.formatIso(deletedDate)
            };
        }

        Cursor cursor = db.query("DeleteLog", null, selection, args, null, null, null, l);

        while (cursor.moveToNext()) {
            DeleteLog dl = fromCursor(cursor);
            result.add(dl);
        }

        return result;
    }

    /**
     * As in the other DAOs, the result is r >= 0, so removing 0 rows still returns true.
     */
    @Override
    public boolean delete(long deleteId) {
        SQLiteDatabase db = getDatabase().getWritableDatabase();
        int r = db.delete("DeleteLog",
                DeleteLogColumns.DeleteLogId.name() + " = ? ",
                new String[]{String.valueOf(deleteId)});
        return r >= 0;
    }

    /**
     * A null deleted time leaves DeletedDate out of the values entirely. An id of 0 or more is
     * written as DeleteLogId, while a negative id leaves that column out of the insert.
     * getEntityType() must not be null, because its getValue() is called unconditionally.
     */
    public ContentValues toContentValues(DeleteLog deleteLog) {

        ContentValues cv = new ContentValues();

        cv.put(DeleteLogColumns.CustomerId.name(), deleteLog.getCustomerId());

        if (deleteLog.getDeletedTime() != null) {
            cv.put(DeleteLogColumns.DeletedDate.name(), DateUtils.formatDateTimeMillis(deleteLog.getDeletedTime()));
        }

        if (deleteLog.getId() >= 0) {
            //in this case id exist
            cv.put(DeleteLogColumns.DeleteLogId.name(), deleteLog.getId());
        }
        cv.put(DeleteLogColumns.EntityId.name(), deleteLog.getEntityId());
        cv.put(DeleteLogColumns.EntityType.name(), deleteLog.getEntityType().getValue());
        //insert description
        cv.put(DeleteLogColumns.Description.name(), deleteLog.getDescription());

        return cv;
    }

    /**
     * Sorting by DeletedDate descending puts the latest entry first, so only the first row is
     * mapped. Null is returned when the customer has no entries.
     */
    public DeleteLog findLatestByCustomer(long customerId) {
        SQLiteDatabase db = getDatabase().getReadableDatabase();
        Cursor c = db.query("DeleteLog", null, DeleteLogColumns.CustomerId.name() + " = ?",
                new String[]{String.valueOf(customerId)},
                null, null, DeleteLogColumns.DeletedDate.name() + " DESC");
        if (c.moveToFirst()) {
            return fromCursor(c);
        }

        return null;
    }
}
