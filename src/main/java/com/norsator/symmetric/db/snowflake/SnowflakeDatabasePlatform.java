/*
 * Adds Snowflake specifics to the generic JDBC platform. Its name, default catalog and default
 * schema come from the session, and no column is treated as a LOB. DDL comes from
 * SnowflakeDdlBuilder, and an inline JDBC metadata reader maps Snowflake's timestamp and
 * semi-structured type names onto JDBC codes.
 */
package com.norsator.symmetric.db.snowflake;

import java.sql.Types;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.norsator.db.model.Column;
import org.norsator.db.platform.AbstractJdbcDatabasePlatform;
import org.norsator.db.platform.AbstractJdbcDdlReader;
import org.norsator.db.platform.IDdlBuilder;
import org.norsator.db.platform.IDdlReader;
import org.norsator.db.sql.SqlTemplateSettings;

/**
 * JDBC platform for Snowflake, chosen by the "snowflake" JDBC subprotocol. The database is the
 * catalog; the current database and schema of the session are the defaults.
 */
public class SnowflakeDatabasePlatform extends AbstractJdbcDatabasePlatform {

    public SnowflakeDatabasePlatform(DataSource dataSource, SqlTemplateSettings settings) {
        super(dataSource, settings);
    }

    public String getName() {
        return "snowflake";
    }

    @Override
    public String getDefaultCatalog() {
        // The query runs once and its result is cached. A blank result is not cached, so the query
        // runs again on the next call.
        if (StringUtils.isBlank(defaultCatalog)) {
            defaultCatalog = getSqlTemplate().queryForObject("select current_database()", String.class);
        }
        return defaultCatalog;
    }

    @Override
    public String getDefaultSchema() {
        // Cached the same way as the catalog, from current_schema().
        if (StringUtils.isBlank(defaultSchema)) {
            defaultSchema = getSqlTemplate().queryForObject("select current_schema()", String.class);
        }
        return defaultSchema;
    }

    @Override
    public boolean isLob(Column column) {
        // Snowflake has no LOB types: long text and binary values are plain VARCHAR and BINARY.
        return false;
    }

    protected IDdlBuilder createDdlBuilder() {
        return new SnowflakeDdlBuilder();
    }

    protected IDdlReader createDdlReader() {
        return new AbstractJdbcDdlReader(this) {
            @Override
            protected int mapJdbcType(int jdbcType, String typeName) {
                // Type names are upper-cased; a null name becomes empty and keeps the driver's
                // code. TZ and LTZ are tested before plain TIMESTAMP because that prefix matches
                // them too, so TIMESTAMP_LTZ gives TIMESTAMP_WITH_TIMEZONE and TIMESTAMP_NTZ gives
                // TIMESTAMP.
                String type = typeName == null ? "" : typeName.toUpperCase();
                if (type.startsWith("TIMESTAMP_TZ") || type.startsWith("TIMESTAMP_LTZ")) {
                    return Types.TIMESTAMP_WITH_TIMEZONE;
                } else if (type.startsWith("TIMESTAMP")) {
                    return Types.TIMESTAMP;
                } else if (type.equals("VARIANT") || type.equals("OBJECT") || type.equals("ARRAY")) {
                    return Types.OTHER;
                }
                return jdbcType;
            }
        };
    }
}
