// Stand-in for the host engine's database layer: the Oracle platform (no server runs here; names and column types only).
package org.norsator.db.platform.oracle;

import java.sql.Types;

import javax.sql.DataSource;

import org.norsator.db.platform.AbstractDdlBuilder;
import org.norsator.db.platform.AbstractJdbcDatabasePlatform;
import org.norsator.db.platform.AbstractJdbcDdlReader;
import org.norsator.db.platform.IDdlBuilder;
import org.norsator.db.platform.IDdlReader;
import org.norsator.db.sql.ISqlTemplate;
import org.norsator.db.sql.JdbcSqlTemplate;
import org.norsator.db.sql.SqlTemplateSettings;

public class OracleDatabasePlatform extends AbstractJdbcDatabasePlatform {

    public OracleDatabasePlatform(DataSource dataSource, SqlTemplateSettings settings) {
        super(dataSource, settings);
    }

    public String getName() {
        return "oracle";
    }

    @Override
    protected ISqlTemplate createSqlTemplate() {
        return new JdbcSqlTemplate(dataSource, settings, new OracleLobHandler(settings.getJdbcLobHandling()),
                getDatabaseInfo());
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
                databaseInfo.setMaxIdentifierLength(30);
                databaseInfo.addNativeTypeMapping(Types.BIGINT, "NUMBER(38)", Types.DECIMAL);
                databaseInfo.addNativeTypeMapping(Types.INTEGER, "NUMBER(22)", Types.DECIMAL);
                databaseInfo.addNativeTypeMapping(Types.SMALLINT, "NUMBER(5)", Types.DECIMAL);
                databaseInfo.addNativeTypeMapping(Types.TINYINT, "NUMBER(3)", Types.DECIMAL);
                databaseInfo.addNativeTypeMapping(Types.BIT, "NUMBER(1)", Types.DECIMAL);
                databaseInfo.addNativeTypeMapping(Types.BOOLEAN, "NUMBER(1)", Types.DECIMAL);
                databaseInfo.addNativeTypeMapping(Types.DECIMAL, "NUMBER");
                databaseInfo.addNativeTypeMapping(Types.NUMERIC, "NUMBER", Types.DECIMAL);
                databaseInfo.addNativeTypeMapping(Types.DOUBLE, "FLOAT", Types.FLOAT);
                databaseInfo.addNativeTypeMapping(Types.VARCHAR, "VARCHAR2");
                databaseInfo.addNativeTypeMapping(Types.NVARCHAR, "NVARCHAR2");
                databaseInfo.addNativeTypeMapping(Types.LONGVARCHAR, "CLOB", Types.CLOB);
                databaseInfo.addNativeTypeMapping(Types.LONGVARBINARY, "BLOB", Types.BLOB);
                databaseInfo.addNativeTypeMapping(Types.BINARY, "RAW", Types.VARBINARY);
                databaseInfo.addNativeTypeMapping(Types.VARBINARY, "RAW");
                databaseInfo.addNativeTypeMapping(Types.TIME, "DATE", Types.DATE);
                databaseInfo.setHasPrecisionAndScale(Types.DECIMAL, true);
                databaseInfo.setDefaultSize(Types.VARCHAR, 254);
                databaseInfo.setDefaultSize(Types.BINARY, 254);
                databaseInfo.setDefaultSize(Types.VARBINARY, 254);
                databaseInfo.setEmptyStringNulled(true);
            }
        };
    }
}
