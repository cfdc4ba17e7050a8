package com.norsator.symmetric.db.exasol;

import javax.sql.DataSource;

import org.norsator.db.platform.DatabaseInfo;
import org.norsator.db.sql.JdbcSqlTemplate;
import org.norsator.db.sql.SqlTemplateSettings;
import org.norsator.db.sql.SymmetricLobHandler;

/**
 * The JDBC template of the Exasol platform: statements go through the Exasol JDBC driver with the
 * platform's database info and LOB handling.
 */
public class ExasolJdbcSqlTemplate extends JdbcSqlTemplate {

    public ExasolJdbcSqlTemplate(DataSource dataSource, SqlTemplateSettings settings, SymmetricLobHandler lobHandler,
            DatabaseInfo databaseInfo) {
        super(dataSource, settings, lobHandler, databaseInfo);
    }
}
