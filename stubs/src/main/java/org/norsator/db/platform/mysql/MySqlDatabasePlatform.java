// Stand-in for the host engine's database layer: the MySQL platform.
package org.norsator.db.platform.mysql;

import javax.sql.DataSource;

import org.norsator.db.platform.AbstractJdbcDatabasePlatform;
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
