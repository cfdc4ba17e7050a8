// Stand-in for the host engine's database layer: the MySQL platform.
package org.norsator.db.platform.mysql;

import javax.sql.DataSource;

import org.norsator.db.platform.AbstractJdbcDatabasePlatform;
import org.norsator.db.platform.PermissionResult;
import org.norsator.db.platform.PermissionType;
import org.norsator.db.sql.Row;
import org.norsator.db.sql.SqlTemplateSettings;

public class MySqlDatabasePlatform extends AbstractJdbcDatabasePlatform {

    public MySqlDatabasePlatform(DataSource dataSource, SqlTemplateSettings settings) {
        super(dataSource, settings);
    }

    public String getName() {
        return "mysql";
    }

    @Override
    public String getDefaultSchema() {
        return null;
    }

    @Override
    public String getDefaultCatalog() {
        if (defaultCatalog == null) {
            defaultCatalog = getSqlTemplate().queryForObject("select database()", String.class);
        }
        return defaultCatalog;
    }

    /** The binary log miner needs the binary log on, in ROW format with full row images. */
    @Override
    public PermissionResult getLogMinePermission() {
        String sql = "select @@log_bin as log_bin, @@binlog_format as binlog_format, @@binlog_row_image as binlog_row_image";
        PermissionResult result = new PermissionResult(PermissionType.LOG_MINE, sql);
        Row row = getSqlTemplate().queryForRow(sql);
        if (row.getInt("log_bin") == 1 && "ROW".equalsIgnoreCase(row.getString("binlog_format"))
                && "FULL".equalsIgnoreCase(row.getString("binlog_row_image"))) {
            result.setStatus(PermissionResult.Status.PASS);
        } else {
            result.setSolution("Set log_bin, binlog_format=ROW and binlog_row_image=FULL");
        }
        return result;
    }

    @Override
    protected MySqlJdbcSqlTemplate createSqlTemplate() {
        return new MySqlJdbcSqlTemplate(dataSource, settings, null, getDatabaseInfo());
    }

    @Override
    protected MySqlDdlBuilder createDdlBuilder() {
        return new MySqlDdlBuilder(getName());
    }

    @Override
    protected MySqlDdlReader createDdlReader() {
        return new MySqlDdlReader(this);
    }

    @Override
    protected String getCreateSymTriggerSql() {
        return "create trigger TEST_TRIGGER after update on " + alterCaseToMatchDatabaseDefaultCase(PERMISSION_TEST_TABLE)
                + " for each row insert into " + alterCaseToMatchDatabaseDefaultCase(PERMISSION_TEST_TABLE)
                + " values(null,null)";
    }
}
