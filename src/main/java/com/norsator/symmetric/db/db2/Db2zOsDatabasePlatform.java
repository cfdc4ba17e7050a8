package com.norsator.symmetric.db.db2;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.norsator.db.platform.AbstractJdbcDatabasePlatform;
import org.norsator.db.platform.AbstractJdbcDdlReader;
import org.norsator.db.platform.IDdlBuilder;
import org.norsator.db.platform.IDdlReader;
import org.norsator.db.sql.SqlTemplateSettings;

/**
 * JDBC platform for DB2 on z/OS, chosen for DB2 connections whose product version starts with
 * "DSN" or whose product name holds a "z".
 */
public class Db2zOsDatabasePlatform extends AbstractJdbcDatabasePlatform {

    public Db2zOsDatabasePlatform(DataSource dataSource, SqlTemplateSettings settings) {
        super(dataSource, settings);
    }

    public String getName() {
        return "db2zos";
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
        // The location name is not a catalog that table names are qualified with.
        return null;
    }

    protected IDdlBuilder createDdlBuilder() {
        return new Db2zOsDdlBuilder();
    }

    protected IDdlReader createDdlReader() {
        return new AbstractJdbcDdlReader(this) {
        };
    }
}
