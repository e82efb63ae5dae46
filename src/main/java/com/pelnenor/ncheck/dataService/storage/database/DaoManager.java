/*
 * Owns one DatabaseHelper and one instance of each DAO; every DAO gets this manager and reaches
 * the helper and its sibling DAOs through it. All DAOs are built eagerly in the constructor. Each
 * getter returns the same instance every time, so all callers of one manager share those DAOs and
 * their database helper.
 */
package com.pelnenor.ncheck.dataService.storage.database;

import com.pelnenor.ncheck.dataService.dao.CustomerDao;
import com.pelnenor.ncheck.dataService.dao.DeleteLogDao;
import com.pelnenor.ncheck.dataService.dao.DeviceDao;
import com.pelnenor.ncheck.dataService.dao.DeviceGroupDao;
import com.pelnenor.ncheck.dataService.dao.DeviceLogDao;
import com.pelnenor.ncheck.dataService.dao.ErrorModalityDao;
import com.pelnenor.ncheck.dataService.dao.ErrorTaskLogDao;
import com.pelnenor.ncheck.dataService.dao.EventDao;
import com.pelnenor.ncheck.dataService.dao.EventLogDao;
import com.pelnenor.ncheck.dataService.dao.IdPolicyDao;
import com.pelnenor.ncheck.dataService.dao.IdentificationRecordDao;
import com.pelnenor.ncheck.dataService.dao.MediaFormatDao;
import com.pelnenor.ncheck.dataService.dao.OfflineEventLogDao;
import com.pelnenor.ncheck.dataService.dao.PeripheralDao;
import com.pelnenor.ncheck.dataService.dao.SessionDao;
import com.pelnenor.ncheck.dataService.dao.SettingsDao;
import com.pelnenor.ncheck.dataService.dao.TaskDao;
import com.pelnenor.ncheck.dataService.dao.UserDao;
import com.pelnenor.ncheck.dataService.dao.UserGroupDao;
import com.pelnenor.ncheck.dataService.attendance.query.DatabaseHelper;

public class DaoManager {
    /**
     * The one helper shared by all DAOs; BaseDao.getDatabase opens readable and writable databases
     * from it.
     */
    private final DatabaseHelper databaseHelper;
    private final UserDao userDao;
    private final CustomerDao customerDao;
    private final DeviceGroupDao deviceGroupDao;
    private final DeviceLogDao deviceLogDao;
    private final DeviceDao deviceDao;
    private final ErrorModalityDao errorModalityDao;
    private final ErrorTaskLogDao errorTaskLogDao;
    private final EventLogDao eventLogDao;
    private final EventDao eventDao;
    private final IdentificationRecordDao identificationRecordDao;
    private final IdPolicyDao idPolicyDao;
    private final MediaFormatDao mediaFormatDao;
    private final PeripheralDao peripheralDao;
    private final SessionDao sessionDao;
    private final SettingsDao settingsDao;
    private final TaskDao taskDao;
    private final UserGroupDao userGroupDao;
    private final DeleteLogDao deleteLogDao;
    private final OfflineEventLogDao offlineEventLogDao;

    /**
     * this is handed out before every field is assigned. A DAO constructor that called a getter
     * would get null for any DAO built after it: during UserDao's construction, getCustomerDao()
     * still returns null.
     */
    public DaoManager(DatabaseHelper databaseHelper) {
        this.databaseHelper = databaseHelper;
        userDao = new UserDao(this);
        customerDao = new CustomerDao(this);
        deviceGroupDao = new DeviceGroupDao(this);
        deviceLogDao = new DeviceLogDao(this);
        deviceDao = new DeviceDao(this);
        errorModalityDao = new ErrorModalityDao(this);
        errorTaskLogDao = new ErrorTaskLogDao(this);
        eventLogDao = new EventLogDao(this);
        eventDao = new EventDao(this);
        identificationRecordDao = new IdentificationRecordDao(this);
        idPolicyDao = new IdPolicyDao(this);
        mediaFormatDao = new MediaFormatDao(this);
        peripheralDao = new PeripheralDao(this);
        sessionDao = new SessionDao(this);
        settingsDao = new SettingsDao(this);
        taskDao = new TaskDao(this);
        userGroupDao = new UserGroupDao(this);
        deleteLogDao = new DeleteLogDao(this);
        offlineEventLogDao = new OfflineEventLogDao(this);
    }

    public CustomerDao getCustomerDao() {
        return customerDao;
    }

    public DeviceDao getDeviceDao() {
        return deviceDao;
    }

    public ErrorModalityDao getErrorModalityDao() {
        return errorModalityDao;
    }

    public EventLogDao getEventLogDao() {
        return eventLogDao;
    }

    public EventDao getEventDao() {
        return eventDao;
    }

    public IdentificationRecordDao getIdentificationRecordDao() {
        return identificationRecordDao;
    }

    public IdPolicyDao getIdPolicyDao() {
        return idPolicyDao;
    }


    public PeripheralDao getPeripheralDao() {
        return peripheralDao;
    }

    public SessionDao getSessionDao() {
        return sessionDao;
    }

    public SettingsDao getSettingsDao() {
        return settingsDao;
    }

    public TaskDao getTaskDao() {
        return taskDao;
    }

    public UserGroupDao getUserGroupDao() {
        return userGroupDao;
    }

    public UserDao getUserDao() {
        return userDao;
    }

    public DeleteLogDao getDeleteLogDao() {
        return deleteLogDao;
    }

    public OfflineEventLogDao getOfflineEventLogDao() {
        return offlineEventLogDao;
    }

    /**
     * BaseDao takes this as a SQLiteOpenHelper, so every database access by the DAOs goes through
     * this object.
     */
    public DatabaseHelper getDatabaseHelper() {
        return databaseHelper;
    }
}
