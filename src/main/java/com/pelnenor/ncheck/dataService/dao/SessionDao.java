/*
 * Maps Session objects to and from rows of the "Session" table, reached through the readable and
 * writable databases that the base DAO obtains from the DaoManager. fromCursor turns a positioned
 * row into a Session, and toContentValues turns a Session into column values. Together they serve
 * insert, update, delete and lookups by session id or device id. setActive chains them: it loads a
 * row, changes the flag in memory and writes the whole row back. getStatusUpdates does not touch
 * this table; it gathers latest-change times and user counts from other DAOs into one StatusReply.
 */
package com.pelnenor.ncheck.dataService.dao;

import android.content.ContentValues;
import android.database.Cursor;

import com.pelnenor.ncheck.dataService.bo.DbSetting;
import com.pelnenor.ncheck.dataService.bo.DeleteLog;
import com.pelnenor.ncheck.dataService.bo.Device;
import com.pelnenor.ncheck.dataService.bo.EventLog;
import com.pelnenor.ncheck.dataService.bo.Peripheral;
import com.pelnenor.ncheck.dataService.bo.Session;
import com.pelnenor.ncheck.dataService.bo.User;
import com.pelnenor.ncheck.dataService.bo.util.EntityEnum;
import com.pelnenor.ncheck.dataService.bo.util.StatusReply;
import com.pelnenor.ncheck.dataService.bo.util.StatusRequest;
import com.pelnenor.ncheck.dataService.bo.util.UpdatedEntityData;
import com.pelnenor.ncheck.dataService.bo.util.UserStatusFlag;
import com.pelnenor.ncheck.dataService.bo.util.UserStatusFlagCountpair;
import com.pelnenor.ncheck.dataService.bo.view.ActiveUserView;
import com.pelnenor.ncheck.dataService.storage.database.DaoManager;
import com.pelnenor.ncheck.dataService.tables.SessionColumns;
import com.pelnenor.ncheck.dataService.util.DateUtils;
import com.pelnenor.ncheck.logging.AppLogger;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SessionDao extends BaseDao<Session> {

    private static final String tag = "p";
    private Date epoch = new Date(0);

    private List<ActiveUserView> activeUserViews = new ArrayList<>();

    public SessionDao(DaoManager daoManager) {
        super(daoManager);
    }

    /**
     * Returns the row id that Android's insert reports, which is -1 when the insert fails; a
     * session whose id is -1 is written without a SessionId column.
     */
    public long insert3(Session o) {
        long id = getDatabase().getWritableDatabase().insert(
                "Session",
                null,
                toContentValues(o));
        return id;
    }

    /**
     * Reads only the row the cursor currently points at, so the caller must move it first, as
     * verifyEvent does with moveToFirst; the cursor is neither advanced nor closed here.
     */
    public Session fromCursor(Cursor cursor) {
        Session session = new Session();
        session.setCustomerId((getLong(cursor, SessionColumns.CustomerId)));
        session.setSessionId((getLong(cursor, SessionColumns.SessionId)));
        session.setDeviceId((getLong(cursor, SessionColumns.DeviceId)));
        session.setStartTime((getDate(cursor, SessionColumns.StartTime)));
        session.setTimeStamp((getDate(cursor, SessionColumns.TimeStamp)));
        session.setIsActive((getBoolean(cursor, SessionColumns.IsActive)));
        return session;
    }

    /**
     * Builds one UpdatedEntityData per entity kind in a fixed order: Device, EventLog, Peripheral,
     * User, Settings, DbGuid, DeleteLog. Each kind except DbGuid is added only when a record
     * exists and its date is non-null. For example, if only a device with a modified date and a
     * delete log with a deleted time are found, updatedData holds Device, DbGuid and DeleteLog in
     * that order. userStats always gets exactly two pairs.
     */
    public StatusReply getStatusUpdates(StatusRequest statusRequest) {
        StatusReply statusReply = new StatusReply();
        statusReply.setUpdatedData(new ArrayList<>());
        statusReply.setUserStats(new ArrayList<UserStatusFlagCountpair>());
        UpdatedEntityData updatedEntityData;

        Device device = getDeviceDao().findLatestByCustomer(statusRequest.getCustomerId());
        if (device != null) {

            updatedEntityData = new UpdatedEntityData();
            updatedEntityData.setEntity(EntityEnum.Device);
            if (device.getModifiedDate() != null) {
                updatedEntityData.setTimeStamp(device.getModifiedDate());
                statusReply.getUpdatedData().add(updatedEntityData);
            }
        }

        EventLog eventLog = getEventLogDao().findLatestByCustomer(statusRequest.getCustomerId());
        if (eventLog != null) {
            updatedEntityData = new UpdatedEntityData();
            updatedEntityData.setEntity(EntityEnum.EventLog);
            if (eventLog.getModifiedDate() != null) {
                updatedEntityData.setTimeStamp(eventLog.getModifiedDate());
                statusReply.getUpdatedData().add(updatedEntityData);
            }
        }

        // Unlike the other lookups, the peripheral is found by the request's client id, passed as
        // a hardware id, not by customer id.
        Peripheral peripheral = getPeripheralDao().findLatestByHardwareId(statusRequest.getClientId());
        if (peripheral != null) {
            updatedEntityData = new UpdatedEntityData();
            updatedEntityData.setEntity(EntityEnum.Peripheral);
            if (peripheral.getModifiedDate() != null) {
                updatedEntityData.setTimeStamp(peripheral.getModifiedDate());
                statusReply.getUpdatedData().add(updatedEntityData);
            }
        }

        User user = getUserDao().findLatestUser(statusRequest.getCustomerId());
        if (user != null) {
            updatedEntityData = new UpdatedEntityData();
            updatedEntityData.setEntity(EntityEnum.User);
            if (user.getModifiedDate() != null) {
                updatedEntityData.setTimeStamp(user.getModifiedDate());
                statusReply.getUpdatedData().add(updatedEntityData);
            }
        }

        DbSetting dbSetting = getSettingsDao().getLastUpdatedSetting(statusRequest.getCustomerId());
        if (dbSetting != null) {
            updatedEntityData = new UpdatedEntityData();
            updatedEntityData.setEntity(EntityEnum.Settings);
            if (dbSetting.getLastUpdatedDate() != null) {
                updatedEntityData.setTimeStamp(dbSetting.getLastUpdatedDate());
                statusReply.getUpdatedData().add(updatedEntityData);
            }
        }

        // This entry is added unconditionally and carries no timestamp, so updatedData is never
        // empty.
        updatedEntityData = new UpdatedEntityData();
        updatedEntityData.setEntity(EntityEnum.DbGuid);
        updatedEntityData.setDescription("");
        statusReply.getUpdatedData().add(updatedEntityData);

        DeleteLog deleteLog = getDeleteLogDao().findLatestByCustomer(statusRequest.getCustomerId());
        if (deleteLog != null) {
            updatedEntityData = new UpdatedEntityData();
            updatedEntityData.setEntity(EntityEnum.DeleteLog);
            if (deleteLog.getDeletedTime() != null) {
                updatedEntityData.setTimeStamp(deleteLog.getDeletedTime());
                statusReply.getUpdatedData().add(updatedEntityData);
            }
        }
        // The Enabled count comes from the user DAO, while the EnabledAndCheckedIn count below
        // comes from counting user-group links.
        UserStatusFlagCountpair enabledUsersCount = new UserStatusFlagCountpair();
        enabledUsersCount.setUserStatus(UserStatusFlag.Enabled);
        enabledUsersCount.setCount(getUserDao().countActiveUsers());
        statusReply.getUserStats().add(enabledUsersCount);

        int checkedinUsers = getUserGroupDao().countUserGroupLinks();
        UserStatusFlagCountpair eactiveUsersCount = new UserStatusFlagCountpair();
        eactiveUsersCount.setUserStatus(UserStatusFlag.EnabledAndCheckedIn);
        eactiveUsersCount.setCount(checkedinUsers);
        statusReply.getUserStats().add(eactiveUsersCount);

        return statusReply;
    }

    @Override
    public boolean delete(long id) {
        // Android's delete returns how many rows matched, so an unknown id gives 0 and the method
        // still returns true; the count is also logged.
        int delete = this.getDatabase().getWritableDatabase().delete(
                "Session",
                SessionColumns.SessionId.name() + " = ? ",
                new String[]{String.valueOf(id)});
        AppLogger.logInfo(tag, "Deleted Rows: " + delete);
        return delete >= 0;
    }

    /**
     * Works as a read-modify-write: it returns false when no row has this id. Otherwise every
     * column is rewritten from the loaded copy with only IsActive changed.
     */
    public boolean setActive(long sessionId, boolean active) {
        Session session = verifyEvent(sessionId);
        if (session != null) {
            session.setIsActive(active);
            return update3(session);
        }
        return false;
    }

    /**
     * Returns the first row whose SessionId equals the argument, or null when the query finds
     * none.
     */
    public Session verifyEvent(long sessionId) {
        Cursor query = this.getDatabase().getReadableDatabase().query(
                "Session",
                null,
                SessionColumns.SessionId.name() + " = ?",
                new String[]{String.valueOf(sessionId)},
                null, null, null);

        if (query.moveToFirst()) {
            return fromCursor(query);
        }
        return null;
    }

    /**
     * Matches the row by the session's own id and writes every column that toContentValues
     * produces, so all stored fields take the values held in the object.
     */
    public boolean update3(Session o) {
        long updated = getDatabase()
                .getWritableDatabase()
                .update("Session",
                        toContentValues(o),
                        SessionColumns.SessionId.name() + " = ?",
                        new String[]{String.valueOf(o.getSessionId())});
        // The value compared here is the affected-row count from Android's update.
        return updated != -1;
    }

    /**
     * Both dates are stored as text produced by DateUtils.formatDateTimeMillis, so readers of
     * these columns must parse them in the same format; fromCursor reads them back with getDate.
     */
    public ContentValues toContentValues(Session model) {
        ContentValues contentValues = new ContentValues();
        // -1 marks a session without an id yet
        if (model.getSessionId() != -1)
            contentValues.put(SessionColumns.SessionId.name(), model.getSessionId());
        contentValues.put(SessionColumns.CustomerId.name(), model.getCustomerId());
        contentValues.put(SessionColumns.StartTime.name(), DateUtils.formatDateTimeMillis(model.getStartTime()));
        contentValues.put(SessionColumns.TimeStamp.name(), DateUtils.formatDateTimeMillis(model.getTimeStamp()));
        contentValues.put(SessionColumns.DeviceId.name(), model.getDeviceId());
        contentValues.put(SessionColumns.IsActive.name(), model.isIsActive());
        return contentValues;
    }

    /**
     * Despite its name, this looks up a Session by DeviceId. With no ordering given, it returns
     * whichever matching row the query yields first, or null if the device has none.
     */
    public Session getEventLogDataModels(long deviceId) {
        Cursor query = this.getDatabase().getReadableDatabase().query(
                "Session",
                null,
                SessionColumns.DeviceId.name() + " = ? ",
                new String[]{String.valueOf(deviceId)},
                null,
                null,
                null,
                null);
        if (query.moveToFirst()) {
            return fromCursor(query);
        }
        return null;
    }
}
