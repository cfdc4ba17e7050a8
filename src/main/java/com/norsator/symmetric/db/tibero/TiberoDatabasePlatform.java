/*
 * Adapts the generic JDBC platform to Tibero. It reports no default catalog and looks up the
 * session schema on first request, caching it. It also supplies a DDL builder for writing tables
 * and a DDL reader that normalises the column types read back from JDBC metadata.
 */
package com.norsator.symmetric.db.tibero;

import java.sql.Types;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.norsator.db.platform.AbstractJdbcDatabasePlatform;
import org.norsator.db.platform.AbstractJdbcDdlReader;
import org.norsator.db.platform.IDdlBuilder;
import org.norsator.db.platform.IDdlReader;
import org.norsator.db.sql.SqlTemplateSettings;

/**
 * JDBC platform for Tibero, chosen by the "tibero:thin" JDBC subprotocol. Like Oracle, it has
 * schemas (users) but no catalogs, and reads the session's schema from its USERENV context.
 */
public class TiberoDatabasePlatform extends AbstractJdbcDatabasePlatform {

    public TiberoDatabasePlatform(DataSource dataSource, SqlTemplateSettings settings) {
        super(dataSource, settings);
    }

    public String getName() {
        return "tibero";
    }

    @Override
    public String getDefaultCatalog() {
        return null;
    }

    @Override
    public String getDefaultSchema() {
        // A null or blank cached value triggers the query; once it yields a non-blank name, later
        // calls reuse it without another round trip.
        if (StringUtils.isBlank(defaultSchema)) {
            defaultSchema = getSqlTemplate().queryForObject(
                    "select sys_context('USERENV', 'CURRENT_SCHEMA') from dual", String.class);
        }
        return defaultSchema;
    }

    protected IDdlBuilder createDdlBuilder() {
        return new TiberoDdlBuilder();
    }

    protected IDdlReader createDdlReader() {
        return new AbstractJdbcDdlReader(this) {
            @Override
            protected int mapJdbcType(int jdbcType, String typeName) {
                // A null type name becomes empty so the comparisons below cannot throw, and
                // upper-casing makes them case-insensitive.
                String type = typeName == null ? "" : typeName.toUpperCase();
                // NUMBER columns reported as NUMERIC read back as DECIMAL, the type the builder
                // uses for its numeric mappings.
                if (type.equals("NUMBER") && jdbcType == Types.NUMERIC) {
                    return Types.DECIMAL;
                } else if (type.startsWith("TIMESTAMP")) {
                    return Types.TIMESTAMP;
                }
                return jdbcType;
            }
        };
    }
}
