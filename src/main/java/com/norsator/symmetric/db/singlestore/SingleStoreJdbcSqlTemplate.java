/*
 * A MySQL JDBC template for SingleStore that fixes the fetch size at 1000.
 */
package com.norsator.symmetric.db.singlestore;

import javax.sql.DataSource;

import org.norsator.db.platform.DatabaseInfo;
import org.norsator.db.platform.mysql.MySqlJdbcSqlTemplate;
import org.norsator.db.sql.SqlTemplateSettings;
import org.norsator.db.sql.SymmetricLobHandler;

public class SingleStoreJdbcSqlTemplate extends MySqlJdbcSqlTemplate {

    public SingleStoreJdbcSqlTemplate(DataSource dataSource, SqlTemplateSettings settings,
                                    SymmetricLobHandler lobHandler, DatabaseInfo databaseInfo) {
        super(dataSource, settings, lobHandler, databaseInfo);
        // This is set after the parent constructor runs and on the settings object passed in, so
        // the caller's settings change too.
        settings.setFetchSize(1000);
    }

}
