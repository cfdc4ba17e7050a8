package com.norsator.symmetric.db.db2;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.norsator.db.platform.AbstractJdbcDatabasePlatform;
import org.norsator.db.platform.AbstractJdbcDdlReader;
import org.norsator.db.platform.IDdlBuilder;
import org.norsator.db.platform.IDdlReader;
import org.norsator.db.sql.SqlTemplateSettings;

/**
 * JDBC platform for DB2 for IBM i (AS/400), reached through the jt400 "as400" subprotocol or a
 * DB2 connection whose product name is "AS".
 */
public class Db2As400DatabasePlatform extends AbstractJdbcDatabasePlatform {

    public Db2As400DatabasePlatform(DataSource dataSource, SqlTemplateSettings settings) {
        super(dataSource, settings);
    }

    public String getName() {
        return "db2as400";
    }

    @Override
    public String getDefaultSchema() {
        if (StringUtils.isBlank(defaultSchema)) {
            defaultSchema = getSqlTemplate().queryForObject("select current schema from sysibm.sysdummy1",
                    String.class);
        }
        return defaultSchema;
    }

    @Override
    public String getDefaultCatalog() {
        // Libraries are schemas on IBM i; there is no catalog level in table names.
        return null;
    }

    protected IDdlBuilder createDdlBuilder() {
        return new Db2As400DdlBuilder();
    }

    protected IDdlReader createDdlReader() {
        return new AbstractJdbcDdlReader(this) {
        };
    }
}
