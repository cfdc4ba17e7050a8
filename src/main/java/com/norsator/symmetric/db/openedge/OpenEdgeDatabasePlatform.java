/*
 * Adapts the generic JDBC platform to the database named "openedge". It supplies the SQL template,
 * DDL builder and DDL reader this platform uses, and looks up the default schema and catalog once
 * with calc-table queries. It rewrites row limits into offset/fetch form. Permission checks
 * inherited from the base class are passed through updateSolution so that a failed check carries a
 * grant hint, and the trigger check runs a real CREATE TRIGGER statement.
 */
package com.norsator.symmetric.db.openedge;

import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.norsator.db.model.Column;
import org.norsator.db.model.Database;
import org.norsator.db.platform.AbstractJdbcDatabasePlatform;
import org.norsator.db.platform.IDdlBuilder;
import org.norsator.db.platform.IDdlReader;
import org.norsator.db.platform.PermissionResult;
import org.norsator.db.platform.PermissionType;
import org.norsator.db.sql.ISqlTemplate;
import org.norsator.db.sql.SqlException;
import org.norsator.db.sql.SqlTemplateSettings;

public class OpenEdgeDatabasePlatform extends AbstractJdbcDatabasePlatform {

    /**
     * Holds tokens to replace in SQL scripts; the constructor maps current_timestamp to now(), and
     * the getter returns this same map, so changes made through it affect this instance.
     */
    private Map<String, String> sqlScriptReplacementTokens = new HashMap<String, String>();

    public OpenEdgeDatabasePlatform(DataSource dataSource, SqlTemplateSettings settings) {
        super(dataSource, settings);
        sqlScriptReplacementTokens.put("current_timestamp", "now()");
    }

    public String getName() {
        return "openedge";
    }

    public String getDefaultSchema() {
        // Queries only while the inherited field is blank, so the first non-blank answer is cached
        // and later calls skip the database.
        if (StringUtils.isBlank(this.defaultSchema)) {
            this.defaultSchema = getSqlTemplate()
                    .queryForObject(
                            "select user() from sysprogress.syscalctable", String.class);
        }
        return this.defaultSchema;
    }

    public String getDefaultCatalog() {
        if (StringUtils.isBlank(this.defaultCatalog)) {
            this.defaultCatalog = getSqlTemplate()
                    .queryForObject(
                            "select database() from sysprogress.syscalctable", String.class);
        }
        return this.defaultCatalog;
    }

    public boolean canColumnBeUsedInWhereClause(Column column) {
        // LOB columns are never allowed in a WHERE clause here; all other columns must still pass
        // the base class check.
        return !isLob(column) && super.canColumnBeUsedInWhereClause(column);
    }

    public Map<String, String> getSqlScriptReplacementTokens() {
        return sqlScriptReplacementTokens;
    }

    protected ISqlTemplate createSqlTemplate() {
        return new OpenEdgeJdbcSqlTemplate(this.dataSource, this.settings, null, getDatabaseInfo());
    }

    protected IDdlBuilder createDdlBuilder() {
        return new OpenEdgeDdlBuilder(getName());
    }

    protected IDdlReader createDdlReader() {
        return new OpenEdgeDdlReader(this);
    }

    @Override
    protected PermissionResult getCreateSymTablePermission(Database db) {
        return updateSolution(super.getCreateSymTablePermission(db));
    }

    @Override
    protected PermissionResult getDropSymTablePermission() {
        return updateSolution(super.getDropSymTablePermission());
    }

    @Override
    protected PermissionResult getAlterSymTablePermission(Database db) {
        return updateSolution(super.getAlterSymTablePermission(db));
    }

    @Override
    protected PermissionResult getDropSymTriggerPermission() {
        return updateSolution(super.getDropSymTriggerPermission());
    }

    private PermissionResult updateSolution(PermissionResult result) {
        // Only results whose status is not PASS get the solution text; passing results come back
        // unchanged.
        if (!PermissionResult.Status.PASS.equals(result.getStatus())) {
            result.setSolution("Grant DBA privilege");
        }
        return result;
    }

    public PermissionResult getCreateSymTriggerPermission() {
        // The trigger body is Java between IMPORT and BEGIN/END, the same form the DDL builder
        // writes for auto-increment triggers, so creating it tests the right to make such
        // triggers.
        String sql = "create trigger TEST_TRIGGER after update on SYM_PERMISSION_TEST for each row \n" +
                "IMPORT\n import java.sql.*; \nBEGIN\n new SQLIStatement(\"insert into SYM_PERMISSION_TEST values(NULL,NULL)\").execute(); \nEND";
        PermissionResult result = new PermissionResult(PermissionType.CREATE_TRIGGER, sql);
        try {
            getSqlTemplate().update(sql);
            result.setStatus(PermissionResult.Status.PASS);
        } catch (SqlException e) {
            result.setException(e);
            result.setSolution("Grant DBA privilege");
        }
        return result;
    }

    public boolean supportsLimitOffset() {
        return true;
    }

    public String massageForLimitOffset(String sql, int limit, int offset) {
        // A trailing semicolon is removed before the clause is appended; e.g. "select * from t;"
        // with limit 10 and offset 20 becomes "select * from t offset 20 rows fetch next 10 rows
        // only".
        if (sql.endsWith(";")) {
            sql = sql.substring(0, sql.length() - 1);
        }
        return sql + " offset " + offset + " rows fetch next " + limit + " rows only";
    }

    public boolean supportsParametersInSelect() {
        return false;
    }
}
