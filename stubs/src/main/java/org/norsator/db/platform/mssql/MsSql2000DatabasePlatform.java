// Stand-in for the host engine's database layer: the SQL Server platform (no server runs here; names and column types only).
package org.norsator.db.platform.mssql;

import java.sql.Types;

import javax.sql.DataSource;

import org.norsator.db.model.Column;
import org.norsator.db.model.Table;
import org.norsator.db.platform.AbstractDdlBuilder;
import org.norsator.db.platform.AbstractJdbcDatabasePlatform;
import org.norsator.db.platform.AbstractJdbcDdlReader;
import org.norsator.db.platform.IDdlBuilder;
import org.norsator.db.platform.IDdlReader;
import org.norsator.db.sql.SqlTemplateSettings;

public class MsSql2000DatabasePlatform extends AbstractJdbcDatabasePlatform {

    public MsSql2000DatabasePlatform(DataSource dataSource, SqlTemplateSettings settings) {
        super(dataSource, settings);
    }

    public String getName() {
        return "mssql2000";
    }

    /** SERVERPROPERTY('EngineEdition') of the server, e.g. 5 for an Azure SQL database. */
    public int getEngineEdition() {
        return getSqlTemplate().queryForInt("select cast(serverproperty('EngineEdition') as int)");
    }

    protected IDdlBuilder createDdlBuilder() {
        return newDdlBuilder(getName());
    }

    protected IDdlReader createDdlReader() {
        return new AbstractJdbcDdlReader(this) {
        };
    }

    public static IDdlBuilder newDdlBuilder(String name) {
        return new AbstractDdlBuilder(name) {
            {
                databaseInfo.setMaxIdentifierLength(128);
                databaseInfo.addNativeTypeMapping(Types.BOOLEAN, "BIT", Types.BIT);
                databaseInfo.addNativeTypeMapping(Types.DOUBLE, "FLOAT", Types.FLOAT);
                databaseInfo.addNativeTypeMapping(Types.TIMESTAMP, "DATETIME2");
                databaseInfo.addNativeTypeMapping(Types.LONGVARCHAR, "VARCHAR(MAX)", Types.LONGVARCHAR);
                databaseInfo.addNativeTypeMapping(Types.CLOB, "VARCHAR(MAX)", Types.LONGVARCHAR);
                databaseInfo.addNativeTypeMapping(Types.LONGNVARCHAR, "NVARCHAR(MAX)", Types.LONGNVARCHAR);
                databaseInfo.addNativeTypeMapping(Types.NCLOB, "NVARCHAR(MAX)", Types.LONGNVARCHAR);
                databaseInfo.addNativeTypeMapping(Types.BLOB, "VARBINARY(MAX)", Types.LONGVARBINARY);
                databaseInfo.addNativeTypeMapping(Types.LONGVARBINARY, "VARBINARY(MAX)");
                databaseInfo.setDefaultSize(Types.VARCHAR, 254);
            }

            @Override
            protected void writeColumnAutoIncrementStmt(Table table, Column column, StringBuilder ddl) {
                ddl.append("IDENTITY (1,1)");
            }
        };
    }
}
