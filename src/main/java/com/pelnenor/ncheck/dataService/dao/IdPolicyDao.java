/*
 * Reads identification policies from the IdPolicy table, where one policy spans several rows and
 * each row carries one identification type. findByName gathers the rows of a single name, while
 * listPolicies groups all rows by name into one object each. Deletion is not supported.
 */
package com.pelnenor.ncheck.dataService.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelnenor.ncheck.dataService.bo.IdPolicy;
import com.pelnenor.ncheck.dataService.bo.common.IdentificationType;
import com.pelnenor.ncheck.dataService.storage.database.DaoManager;
import com.pelnenor.ncheck.dataService.tables.IdPolicyColumns;
import com.pelnenor.ncheck.dataService.tables.IdentificationColumns;

import java.util.ArrayList;
import java.util.List;

public class IdPolicyDao extends BaseDao<IdPolicy> {
    private static final String TAG = "k";

    public IdPolicyDao(DaoManager daoManager) {
        super(daoManager);
    }

    /**
     * Returns null when no row has this name. Otherwise each row adds its type to the list, and
     * SystemId is overwritten on every row, so the last row's value is kept.
     */
    public IdPolicy findByName(String name) {
        SQLiteDatabase db = getDatabase().getReadableDatabase();

        Cursor c = db.query("IdPolicy", null, IdPolicyColumns.Name.name() + " = ?", new String[]{name}, null, null, null);
        List<IdentificationType> modalities = new ArrayList<>();
        IdPolicy policy = new IdPolicy();
        policy.setName(name);

        if (c.getCount() > 0) {
            // each row of a policy carries one identification type
            while (c.moveToNext()) {
                policy.setSystemId(String.valueOf(getLong(c, IdPolicyColumns.SystemId)));
                modalities.add(IdentificationType.getEnumValue((int) getLong(c, IdentificationColumns.IdentificationType)));
            }
            policy.setIdTypes(modalities);
        } else {
            return null;
        }
        return policy;
    }

    /**
     * Calling the base-class delete on this DAO always throws.
     */
    @Override
    public boolean delete(long id) {
        throw new UnsupportedOperationException();
    }

    public List<IdPolicy> listPolicies() {
        SQLiteDatabase db = getDatabase().getReadableDatabase();

        List<IdPolicy> policies = new ArrayList<>();
        Cursor c = db.query("IdPolicy", null, null, null, null, null, null);
        while (c.moveToNext()) {
            String idPolicyName = getString(c, IdPolicyColumns.Name);

            IdPolicy policy = new IdPolicy();
            policy.setName(idPolicyName);

            // An earlier policy is found with a probe that carries only the name, so grouping
            // relies on IdPolicy equality; e.g. rows (A,1), (A,2), (B,1) give A with two types and
            // B with one. Each row costs a linear scan of the list.
            int index = policies.indexOf(policy);
            if (index >= 0) {
                policy = policies.get(index);
            } else {
                policy.setIdTypes(new ArrayList<IdentificationType>());
                policies.add(policy);
            }

            IdentificationType identificationType = IdentificationType.getEnumValue((int) getLong(c, IdPolicyColumns.IdentificationType));
            policy.getIdTypes().add(identificationType);
        }
        return policies;
    }
}
