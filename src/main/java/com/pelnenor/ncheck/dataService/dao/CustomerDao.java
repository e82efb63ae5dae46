/*
 * Reads and deletes Customer rows and keeps the CustomerToTask link table that ties customers to
 * tasks. listTasksWithGroups walks a customer's link rows and, for each one, calls TaskDao through
 * the shared DaoManager to load the task and its user groups. It then reduces the groups to their
 * ids before returning.
 */
package com.pelnenor.ncheck.dataService.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelnenor.ncheck.dataService.bo.Customer;
import com.pelnenor.ncheck.dataService.bo.Task;
import com.pelnenor.ncheck.dataService.bo.UserGroup;
import com.pelnenor.ncheck.dataService.bo.view.TaskWithGroups;
import com.pelnenor.ncheck.dataService.storage.database.DaoManager;
import com.pelnenor.ncheck.dataService.customerTaskLinks.CustomerToTaskColumns;
import com.pelnenor.ncheck.dataService.tables.CustomerColumns;
import com.pelnenor.ncheck.dataService.tables.TaskColumns;
import com.pelnenor.ncheck.logging.AppLogger;

import java.util.ArrayList;
import java.util.List;

public class CustomerDao extends BaseDao<Customer> {

    final private static String TAG = "b";

    public CustomerDao(DaoManager daoManager) {
        super(daoManager);
    }

    /**
     * Maps the row the cursor is on now, so the caller must have moved the cursor to a valid row
     * first.
     */
    public Customer fromCursor(Cursor c) {
        Customer e = new Customer();
        e.setCustomerId(getLong(c, CustomerColumns.CustomerId));
        e.setDescription(getString(c, CustomerColumns.Description));
        e.setName(getString(c, CustomerColumns.Name));
        e.setSystemId(getString(c, CustomerColumns.SystemId));
        return e;
    }

    /**
     * db.delete returns the number of rows removed, so an id with no row gives 0 and still returns
     * true.
     */
    @Override
    public boolean delete(long id) {
        SQLiteDatabase db = getDatabase().getWritableDatabase();
        int r = db.delete("Customer",
                CustomerColumns.CustomerId.name() + " = ? ",
                new String[]{String.valueOf(id)});
        AppLogger.logInfo(TAG, "Deleted Rows: " + r);
        return r >= 0;
    }

    /**
     * Inserts one link row per task id and stops at the first insert that returns -1. Rows
     * inserted before that point stay, because no transaction wraps the loop. An empty list writes
     * nothing and returns true.
     */
    public boolean linkTasks(long customerId, List<Long> taskIds) {
        SQLiteDatabase db = getDatabase().getWritableDatabase();
        for (long taskId : taskIds) {
            ContentValues cv = new ContentValues();
            cv.put(CustomerColumns.CustomerId.name(), (int) customerId);
            cv.put(TaskColumns.TaskId.name(), (int) taskId);
            long r = db.insert("CustomerToTask", null, cv);
            if(r<0){
                return false;
            }
        }

        return true;
    }

    /**
     * Deletes the link row for each customer and task pair in turn. An empty list or pairs with no
     * matching row still return true.
     */
    public boolean unlinkTasks(long customerId, List<Long> taskIds) {
        SQLiteDatabase db = getDatabase().getWritableDatabase();
        for (long taskId : taskIds) {
            int r = db.delete("CustomerToTask",
                    CustomerToTaskColumns.CustomerId.name() + " = ? AND " +
                            CustomerToTaskColumns.TaskId.name() + " = ? ",
                    new String[]{String.valueOf(customerId), String.valueOf(taskId)});
            if(r<0){
                return false;
            }
        }

        return true;
    }

    /**
     * For each link row, the task and its groups are fetched with separate TaskDao calls, so a
     * customer with 5 tasks causes 10 further lookups. Null groups are skipped, so the id list can
     * be shorter than the group list. The result follows the cursor's row order.
     */
    public List<TaskWithGroups> listTasksWithGroups(long customerId) {
        SQLiteDatabase db = getDatabase().getReadableDatabase();
        List<TaskWithGroups> tasks = new ArrayList<>();
        Cursor c = db.query("CustomerToTask", null, CustomerToTaskColumns.CustomerId.name() + " = ?",
                new String[]{String.valueOf(customerId)},
                null, null, null);
        while (c.moveToNext()){
            int taskId = (int) getLong(c, CustomerToTaskColumns.TaskId);
            Task t = getTaskDao().getTask(taskId);

            List<UserGroup> groups = getTaskDao().getTaskUserGroups(taskId);
            TaskWithGroups taskWithGroups = new TaskWithGroups(t);
            //collect ids of the task's groups
            List<Long> lGroups = new ArrayList<>();
            for(UserGroup userGroup : groups){
                if(userGroup != null) {
                    lGroups.add(userGroup.getUserGroupId());
                }
            }
            taskWithGroups.setUserGroups(lGroups);
            tasks.add(taskWithGroups);
        }
        return tasks;
    }

    /**
     * Returns the first row with that id, or null when there is none.
     */
    public Customer findById(long customerId) {
        SQLiteDatabase db = getDatabase().getReadableDatabase();
        Cursor cursor = db.query("Customer", null, CustomerColumns.CustomerId.name()+" = ?", new String[]{
                String.valueOf(customerId)
        }, null, null, null);
        if(cursor.moveToFirst()){
            return fromCursor(cursor);
        }
        return null;
    }
}
