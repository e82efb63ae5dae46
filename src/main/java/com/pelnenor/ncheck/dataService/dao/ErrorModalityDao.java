/*
 * Stores error-modality records (timestamp, identification type, data blob, image blob and
 * customer) in the ErrorModalities table and reads them back. toContentValues and fromCursor are
 * the two sides of the column mapping that every insert, update and query goes through. Queries
 * filter by customer and, for some methods, by identification type, and listPaged adds
 * newest-first ordering and a LIMIT window. Each method fetches its database from the inherited
 * getDatabase() per call.
 */
package com.pelnenor.ncheck.dataService.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelnenor.ncheck.dataService.bo.ErrorModality;
import com.pelnenor.ncheck.dataService.bo.common.IdentificationType;
import com.pelnenor.ncheck.dataService.storage.database.DaoManager;
import com.pelnenor.ncheck.dataService.tables.ErrorDataColumns;
import com.pelnenor.ncheck.dataService.util.DateUtils;
import com.pelnenor.ncheck.logging.AppLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ErrorModalityDao extends BaseDao<ErrorModality> {
    private static final String TAG = "g";

    public ErrorModalityDao(DaoManager daoManager) {
        super(daoManager);
    }

    public long insertErrorModality(ErrorModality errorModality) {
        SQLiteDatabase db = getDatabase().getWritableDatabase();

        // Forcing the id to -1 makes toContentValues leave ErrorModalityId out so the database
        // assigns it; the passed object still holds -1 afterwards, since the returned row id is
        // not written back to it.
        errorModality.setErrorModalityId(-1L);
        return db.insert("ErrorModalities", null, toContentValues(errorModality));
    }

    /**
     * Reads the cursor's current row, which the caller must have positioned; Type comes back from
     * its stored int via getEnumValue.
     */
    public ErrorModality fromCursor(Cursor cursor) {
        ErrorModality errorModal = new ErrorModality();

        errorModal.setTimeStamp(getDate(cursor, ErrorDataColumns.TimeStamp));
        errorModal.setType(IdentificationType.getEnumValue((int) getLong(cursor, ErrorDataColumns.Type)));
        errorModal.setData(getBlob(cursor, ErrorDataColumns.Data));
        errorModal.setErrorModalityId(getLong(cursor, ErrorDataColumns.ErrorModalityId));
        errorModal.setCustomerId(getLong(cursor, ErrorDataColumns.CustomerId));
        errorModal.setImageData(getBlob(cursor, ErrorDataColumns.ImageData));

        return errorModal;
    }

    /**
     * IdentificationType.NotDefined means no type filter, so only the customer is matched; any
     * other type adds its int value as a second condition. Both branches sort newest TimeStamp
     * first and use the same LIMIT, so page 0 with rows 20 gives "0, 20" and returns up to the 20
     * newest rows.
     */
    public List<ErrorModality> listPaged(long customerId, int page, int rows, IdentificationType modalityType) {
        List<ErrorModality> resultList = new ArrayList<>();
        SQLiteDatabase db = getDatabase().getReadableDatabase();

        // A negative page is clamped to 0 so the LIMIT offset is never negative.
        if (page < 0) {
            page = 0;
        }
        String whereCondition;
        String[] argList;
        String sortBy;
        String limit;

        // LIMIT clause in the form "offset, count"
        if (modalityType == IdentificationType.NotDefined) {
            whereCondition = ErrorDataColumns.CustomerId.name() + " = ?";
            argList = new String[]{String.valueOf(customerId)};
            sortBy = ErrorDataColumns.TimeStamp.name() + " DESC ";
            limit = String.format(Locale.US, "%d, %d", page, rows);
        } else {
            whereCondition = ErrorDataColumns.CustomerId.name() + " = ? AND " + ErrorDataColumns.Type + " = ? ";
            argList = new String[]{String.valueOf(customerId), String.valueOf(modalityType.getValue())};
            sortBy = ErrorDataColumns.TimeStamp.name() + " DESC ";
            limit = String.format(Locale.US, "%d, %d", page, rows);
        }

        Cursor cursor = db.query("ErrorModalities",
                null,
                whereCondition,
                argList,
                null,
                null,
                sortBy,
                limit);

        while (cursor.moveToNext()) {
            resultList.add(fromCursor(cursor));
        }
        return resultList;
    }

    /**
     * Unlike listPaged, no ordering or limit is applied, and the type is always used as a filter,
     * so NotDefined here matches only rows stored with that type.
     */
    public List<ErrorModality> listByCustomerAndType(long customerId, IdentificationType modalityType) {
        List<ErrorModality> resultList = new ArrayList<>();
        SQLiteDatabase db = getDatabase().getReadableDatabase();

        Cursor cursor = db.query("ErrorModalities",
                null,
                ErrorDataColumns.CustomerId.name() + " = ? AND " + ErrorDataColumns.Type.name() + " = ? ",
                new String[]{String.valueOf(customerId), String.valueOf(modalityType.getValue())},
                null,
                null,
                null
        );
        while (cursor.moveToNext()) {
            resultList.add(fromCursor(cursor));
        }
        return resultList;
    }

    /**
     * Deletes by ErrorModalityId and logs the count of rows removed.
     */
    @Override
    public boolean delete(long id) {
        SQLiteDatabase db = getDatabase().getWritableDatabase();

        int deletedRow = db.delete("ErrorModalities",
                ErrorDataColumns.ErrorModalityId.name() + " = ? ",
                new String[]{String.valueOf(id)});

        AppLogger.logInfo(TAG, "Deleted Rows: " + deletedRow);
        return deletedRow >= 0;
    }

    public ErrorModality findById(long id) {
        SQLiteDatabase db = getDatabase().getReadableDatabase();

        Cursor c = db.query("ErrorModalities", null, ErrorDataColumns.ErrorModalityId.name() + " = ?", new String[]{String.valueOf(id)}, null, null, null);
        if (c.moveToFirst()) {
            return fromCursor(c);
        }
        return null;
    }

    /**
     * Rewrites every mapped column, both blobs included, of the row keyed by the object's id; an
     * id of -1 is left out of the values and matches no row.
     */
    public boolean updateErrorModality(ErrorModality errorModality) {
        SQLiteDatabase db = getDatabase().getWritableDatabase();

        long rowId = db.update("ErrorModalities",
                toContentValues(errorModality),
                ErrorDataColumns.ErrorModalityId.name() + " = ?",
                new String[]{String.valueOf(errorModality.getErrorModalityId())});

        return rowId != -1;
    }

    /**
     * Counts by running a full-row query and taking the cursor's row count; with no projection
     * given, the blob columns are selected too.
     */
    public int countByCustomer(long customerId) {
        SQLiteDatabase db = getDatabase().getReadableDatabase();

        Cursor c = db.query("ErrorModalities",
                null,
                ErrorDataColumns.CustomerId.name() + " = ?",
                new String[]{String.valueOf(customerId)},
                null,
                null,
                null);

        return c.getCount();
    }

    /**
     * getType() is dereferenced, so an entry without a type cannot be mapped.
     */
    public ContentValues toContentValues(ErrorModality object) {
        ContentValues contentValues = new ContentValues();

        contentValues.put(ErrorDataColumns.TimeStamp.name(), DateUtils.formatDateTimeMillis(object.getTimeStamp()));
        contentValues.put(ErrorDataColumns.Type.name(), object.getType().getValue());
        contentValues.put(ErrorDataColumns.Data.name(), object.getData());

        // -1 marks an entry that has not been stored yet
        if (object.getErrorModalityId() != -1L) {
            contentValues.put(ErrorDataColumns.ErrorModalityId.name(), object.getErrorModalityId());
        }

        contentValues.put(ErrorDataColumns.CustomerId.name(), object.getCustomerId());
        contentValues.put(ErrorDataColumns.ImageData.name(), object.getImageData());

        return contentValues;
    }

    /**
     * With no ORDER BY, the first row is whichever one SQLite returns first for the customer. When
     * the customer has none, -1 is returned, the same value that marks unsaved entries.
     */
    public long findFirstIdByCustomer(long customerId) {
        SQLiteDatabase db = getDatabase().getReadableDatabase();

        Cursor c = db.query("ErrorModalities",
                null,
                ErrorDataColumns.CustomerId.name() + " = ?",
                new String[]{String.valueOf(customerId)},
                null,
                null,
                null);

        if (c.moveToFirst()) {
            return getLong(c, ErrorDataColumns.ErrorModalityId);
        }
        return -1L;
    }
}
