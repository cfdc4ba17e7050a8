// Stand-in for the host engine's database layer: the PostgreSQL platform.
package org.norsator.db.platform.postgresql;

import java.sql.Types;

import javax.sql.DataSource;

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
        };
    }
}
