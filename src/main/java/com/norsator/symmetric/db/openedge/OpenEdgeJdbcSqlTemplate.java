package com.norsator.symmetric.db.openedge;

import javax.sql.DataSource;

import org.norsator.db.platform.DatabaseInfo;
import org.norsator.db.sql.JdbcSqlTemplate;
import org.norsator.db.sql.SqlTemplateSettings;
import org.norsator.db.sql.SymmetricLobHandler;

/**
 * The JDBC template of the OpenEdge platform: statements go through the OpenEdge JDBC driver with the
 * platform's database info and LOB handling.
 */
public class OpenEdgeJdbcSqlTemplate extends JdbcSqlTemplate {

    public OpenEdgeJdbcSqlTemplate(DataSource dataSource, SqlTemplateSettings settings, SymmetricLobHandler lobHandler,
            DatabaseInfo databaseInfo) {
        super(dataSource, settings, lobHandler, databaseInfo);
    }
}
