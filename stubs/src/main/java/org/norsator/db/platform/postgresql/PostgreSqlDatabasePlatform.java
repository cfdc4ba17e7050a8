// Stand-in for the host engine's database layer: the PostgreSQL platform.
package org.norsator.db.platform.postgresql;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.sql.Types;

import javax.sql.DataSource;

import org.norsator.db.model.Table;
import org.norsator.db.platform.AbstractJdbcDatabasePlatform;
import org.norsator.db.platform.AbstractJdbcDdlReader;
import org.norsator.db.platform.IDdlBuilder;
import org.norsator.db.platform.IDdlReader;
import org.norsator.db.sql.SqlTemplateSettings;

public class PostgreSqlDatabasePlatform extends AbstractJdbcDatabasePlatform {

    public PostgreSqlDatabasePlatform(DataSource dataSource, SqlTemplateSettings settings) {
        super(dataSource, settings);
    }

    public String getName() {
        return "postgres";
    }

    /** Tables are named by schema and table alone, as in the log's output: the database is no catalog. */
    @Override
    public String getDefaultCatalog() {
        return null;
    }

    protected IDdlBuilder createDdlBuilder() {
        return new PostgreSqlDdlBuilder();
    }

    protected IDdlReader createDdlReader() {
        return new AbstractJdbcDdlReader(this) {
            @Override
            protected int mapJdbcType(int jdbcType, String typeName) {
                if ("text".equalsIgnoreCase(typeName)) {
                    return Types.LONGVARCHAR;
                } else if ("bytea".equalsIgnoreCase(typeName)) {
                    return Types.LONGVARBINARY;
                } else if ("bool".equalsIgnoreCase(typeName) || jdbcType == Types.BIT) {
                    return Types.BOOLEAN;
                }
                return jdbcType;
            }

            @Override
            protected Table readTable(Connection connection, DatabaseMetaData metaData, String catalog, String schema,
                    String tableName) throws SQLException {
                Table table = super.readTable(connection, metaData, catalog, schema, tableName);
                if (table != null) {
                    table.setCatalog(null);
                }
                return table;
            }
        };
    }
}
