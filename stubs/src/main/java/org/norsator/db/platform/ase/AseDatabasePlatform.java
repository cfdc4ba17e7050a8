// Stand-in for the host engine's database layer: the Sybase ASE platform (no server runs here; names and column types only).
package org.norsator.db.platform.ase;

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

public class AseDatabasePlatform extends AbstractJdbcDatabasePlatform {

    public AseDatabasePlatform(DataSource dataSource, SqlTemplateSettings settings) {
        super(dataSource, settings);
    }

    public String getName() {
        return "ase";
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
                databaseInfo.addNativeTypeMapping(Types.DOUBLE, "DOUBLE PRECISION");
                databaseInfo.addNativeTypeMapping(Types.FLOAT, "DOUBLE PRECISION", Types.DOUBLE);
                databaseInfo.addNativeTypeMapping(Types.TIMESTAMP, "DATETIME");
                databaseInfo.addNativeTypeMapping(Types.LONGVARCHAR, "TEXT", Types.LONGVARCHAR);
                databaseInfo.addNativeTypeMapping(Types.CLOB, "TEXT", Types.LONGVARCHAR);
                databaseInfo.addNativeTypeMapping(Types.BLOB, "IMAGE", Types.LONGVARBINARY);
                databaseInfo.addNativeTypeMapping(Types.LONGVARBINARY, "IMAGE");
                databaseInfo.setDefaultSize(Types.VARCHAR, 254);
            }

            @Override
            protected void writeColumnAutoIncrementStmt(Table table, Column column, StringBuilder ddl) {
                ddl.append("IDENTITY");
            }
        };
    }
}
