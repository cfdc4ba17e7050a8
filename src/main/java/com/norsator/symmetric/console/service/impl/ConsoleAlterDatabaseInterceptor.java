/*
 * Rewrites the platform's planned schema changes so that renaming the console user table's role
 * column to user_role keeps its data. intercept passes the detected changes to
 * checkForRoleColumnUpgrade, which edits the list in place, and then returns that same list. The
 * engine set through setSymmetricEngine is used to drop the table's triggers before the new column
 * is added.
 */
package com.norsator.symmetric.console.service.impl;

import java.util.Iterator;
import java.util.List;

import org.norsator.db.alter.AddColumnChange;
import org.norsator.db.alter.CopyColumnValueChange;
import org.norsator.db.alter.IModelChange;
import org.norsator.db.alter.RemoveColumnChange;
import org.norsator.db.model.Database;
import org.norsator.db.platform.IAlterDatabaseInterceptor;
import org.norsator.extension.IBuiltInExtensionPoint;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.ext.ISymmetricEngineAware;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConsoleAlterDatabaseInterceptor implements IAlterDatabaseInterceptor,
        IBuiltInExtensionPoint, ISymmetricEngineAware {

    final static private Logger log = LoggerFactory
            .getLogger(ConsoleAlterDatabaseInterceptor.class);

    ISymmetricEngine engine;

    @Override
    public void setSymmetricEngine(ISymmetricEngine engine) {
        this.engine = engine;
    }

    @Override
    public List<IModelChange> intercept(final List<IModelChange> detectedChanges,
            Database currentModel, Database desiredModel) {
        checkForRoleColumnUpgrade(detectedChanges);
        return detectedChanges;
    }

    /**
     * Matching ignores case and accepts any table whose name ends with console_user, so prefixed
     * table names match as well.
     */
    protected void checkForRoleColumnUpgrade(List<IModelChange> detectedChanges) {
        Iterator<IModelChange> it = detectedChanges.iterator();
        RemoveColumnChange roleRemovalChange = null;
        AddColumnChange roleUserAddChange = null;

        while (it.hasNext()) {
            IModelChange modelChange = it.next();
            if (modelChange instanceof RemoveColumnChange) {
                RemoveColumnChange removeColumnChange = (RemoveColumnChange) modelChange;
                if (removeColumnChange.getChangedTable().getName().toLowerCase()
                        .endsWith("console_user")
                        && removeColumnChange.getColumn().getName().equalsIgnoreCase("role")) {
                    roleRemovalChange = removeColumnChange;
                    // Removing through the iterator avoids a ConcurrentModificationException; the
                    // change is added back below, in the order the copy needs.
                    it.remove();
                }
            }
            if (modelChange instanceof AddColumnChange) {
                AddColumnChange addColumnChange = (AddColumnChange) modelChange;

                if (addColumnChange.getChangedTable().getName().toLowerCase()
                        .endsWith("console_user")
                        && addColumnChange.getNewColumn().getName().equalsIgnoreCase("user_role")) {
                    roleUserAddChange = addColumnChange;
                    it.remove();
                }
            }
        }

        // Trigger removal runs even when no role removal was found; a failure is only logged, and
        // the column add still goes ahead.
        if (roleUserAddChange != null) {
            log.info("Detected role column rename to user_role");

            String tableName = roleUserAddChange.getChangedTable().getName();
            log.info("Removing triggers for the console user table for upgrade");
            try {
                engine.getSymmetricDialect().removeTrigger(null, null, null,
                        "SYM_ON_I_FOR_SYM_CNSL_SR_SRVR  ", tableName);
                engine.getSymmetricDialect().removeTrigger(null, null, null,
                        "SYM_ON_U_FOR_SYM_CNSL_SR_SRVR  ", tableName);
                engine.getSymmetricDialect().removeTrigger(null, null, null,
                        "SYM_ON_D_FOR_SYM_CNSL_SR_SRVR  ", tableName);
            } catch (Exception ex) {
                log.error("Error while trying to remove triggers for {}", tableName, ex);
            }
            // Changes are added back at the end in this order: add user_role, copy role into
            // user_role, then drop role. When both changes are found, the list ends with [add,
            // copy, remove], so the values are copied while both columns exist. Dropping role
            // first would lose them.
            detectedChanges.add(roleUserAddChange);
        }

        if (roleRemovalChange != null && roleUserAddChange != null) {
            detectedChanges.add(new CopyColumnValueChange(roleUserAddChange.getChangedTable(),
                    roleRemovalChange.getColumn(), roleUserAddChange.getNewColumn()));
        }
        // A role removal without a matching user_role add is still applied, but it is moved to the
        // end of the list and no copy is made.
        if (roleRemovalChange != null) {
            detectedChanges.add(roleRemovalChange);
        }
    }
}
