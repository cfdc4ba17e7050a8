/*
 * Configures a JDBC platform for Exasol, whose JDBC subprotocol is "exa". It wires an Exasol DDL
 * builder and reader, and builds its SQL template with an Oracle LOB handler. The default schema
 * is fetched lazily with a query and then cached. No catalog is reported.
 */
package com.norsator.symmetric.db.exasol;

import javax.sql.DataSource;

import org.norsator.db.platform.AbstractJdbcDatabasePlatform;
import org.norsator.db.platform.IDdlBuilder;
import org.norsator.db.platform.IDdlReader;
import org.norsator.db.platform.oracle.OracleLobHandler;
import org.norsator.db.sql.ISqlTemplate;
import org.norsator.db.sql.SqlTemplateSettings;

public class ExasolPlatform extends AbstractJdbcDatabasePlatform {

    public final static String JDBC_SUBPROTOCOL = "exa";

    private String defaultSchema;

    public ExasolPlatform(DataSource dataSource, SqlTemplateSettings settings) {
        super(dataSource, settings);
        ddlBuilder = new ExasolDdlBuilder();
        ddlReader = new ExasolDdlReader(this);
    }

    @Override
    public String getName() {
        return "exasol";
    }

    @Override
    protected ISqlTemplate createSqlTemplate() {
        // LOB values go through OracleLobHandler, configured from the settings' JDBC LOB handling
        // mode.
        return new ExasolJdbcSqlTemplate(dataSource, settings, new OracleLobHandler(settings.getJdbcLobHandling()), getDatabaseInfo());
    }

    @Override
    public String getDefaultSchema() {
        // Runs the query only while the cache is null, so if the query returns null it is repeated
        // on each call.
        if (defaultSchema == null) {
            defaultSchema = getSqlTemplate().queryForObject("SELECT CURRENT_SCHEMA", String.class);
        }
        return defaultSchema;
    }

    @Override
    public String getDefaultCatalog() {
        return null;
    }

    @Override
    protected IDdlBuilder createDdlBuilder() {
        // Returns a new builder of the same type that the constructor assigns.
        return new ExasolDdlBuilder();
    }

    @Override
    protected IDdlReader createDdlReader() {
        // Returns a new reader bound to this platform, matching the one the constructor assigns.
        return new ExasolDdlReader(this);
    }
}
