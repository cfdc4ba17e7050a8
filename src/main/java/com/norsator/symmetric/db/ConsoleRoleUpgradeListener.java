/*
 * Seeds three built-in console roles, ADMIN, READ and WRITE, when a database upgrade creates the
 * console_role table on a registration server. beforeUpgrade checks the current model and stores
 * in roleTableMissing whether that table is absent. afterUpgrade reads that flag together with the
 * upgraded model, so the two calls must happen in that order on the same instance. The engine set
 * through setSymmetricEngine supplies the console user service and the parameter service, so it
 * must be set before afterUpgrade.
 */
package com.norsator.symmetric.db;

import com.norsator.symmetric.console.model.ConsoleRole;
import com.norsator.symmetric.console.service.IConsoleUserService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.norsator.db.model.Database;
import org.norsator.db.model.Table;
import org.norsator.extension.IBuiltInExtensionPoint;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.common.TableConstants;
import org.norsator.symmetric.db.ISymmetricDialect;
import org.norsator.symmetric.ext.IDatabaseUpgradeListener;
import org.norsator.symmetric.ext.ISymmetricEngineAware;
import org.norsator.symmetric.service.IParameterService;
import org.norsator.symmetric.service.impl.ISqlMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConsoleRoleUpgradeListener implements IBuiltInExtensionPoint, IDatabaseUpgradeListener,
        ISymmetricEngineAware {

    protected final Logger log = LoggerFactory.getLogger(getClass());
    protected ISymmetricEngine symmetricEngine;
    private ISqlMap sqlMap;
    /**
     * Set by beforeUpgrade and read by afterUpgrade; it is the only state carried between the two
     * calls.
     */
    protected boolean roleTableMissing;

    protected String lookupSql(String... keys) {
        return sqlMap.getSql(keys);
    }

    @Override
    public void setSymmetricEngine(ISymmetricEngine engine) {
        this.symmetricEngine = engine;
    }

    @Override
    public String beforeUpgrade(ISymmetricDialect symmetricDialect, String tablePrefix,
            Database currentModel, Database desiredModel) throws IOException {
        // The returned string is always empty; the call exists to capture whether the table was
        // absent before the schema changes.
        this.roleTableMissing = isRoleTableMissing(tablePrefix, currentModel,
                desiredModel);

        StringBuilder sb = new StringBuilder();
        return sb.toString();
    }

    @Override
    public String afterUpgrade(ISymmetricDialect symmetricDialect, String tablePrefix,
            Database model) throws IOException {
        StringBuilder sb = new StringBuilder();
        // Looked up in the upgraded model, so null here means the table still does not exist after
        // the upgrade.
        Table roleTable = model.findTable(TableConstants.getTableName(tablePrefix,
                "console_role"));
        IConsoleUserService consoleUserService = symmetricEngine
                .getExtensionService().getExtensionPoint(IConsoleUserService.class);
        IParameterService parameterService = symmetricEngine.getParameterService();

        // Seed the built-in roles only when the role table was just created
        if (roleTable != null && parameterService.isRegistrationServer() && this.roleTableMissing) {
            // roleId and roleDescription are paired by index, so entry i of each forms one role,
            // and adding to one list without the other breaks the pairing. roleTableMissing is
            // true only on the upgrade that creates the table, so later upgrades do not save these
            // roles again.
            List<String> roleDescription = new ArrayList<String>();
            List<String> roleId = new ArrayList<String>();
            roleDescription.add("Built-in Administration Role");
            roleDescription.add("Built-in Read Role");
            roleDescription.add("Built-in Write Role");
            roleId.add("ADMIN");
            roleId.add("READ");
            roleId.add("WRITE");

            for (int i = 0; i < roleId.size(); i++) {
                ConsoleRole role = new ConsoleRole(roleId.get(i),
                        roleDescription.get(i));
                consoleUserService.save(role);
            }
        }

        return sb.toString();

    }

    protected boolean isRoleTableMissing(String tablePrefix,
            Database currentModel, Database desiredModel) {
        // Only the current model is checked, so a table absent before the upgrade, as on a first
        // install, counts as missing.
        Table roleTable = currentModel.findTable(TableConstants.getTableName(tablePrefix,
                "console_role"));
        if (roleTable == null) {
            return true;
        } else {
            return false;
        }
    }
}
