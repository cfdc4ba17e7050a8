// Stand-in for the host engine's database layer: DDL for DB2 (no server runs here; names and column types only).
package org.norsator.db.platform.db2;

import java.sql.Types;

import org.norsator.db.platform.AbstractDdlBuilder;

public class Db2DdlBuilder extends AbstractDdlBuilder {

    public Db2DdlBuilder() {
        super("db2");
        databaseInfo.setMaxIdentifierLength(128);
        databaseInfo.addNativeTypeMapping(Types.BIT, "SMALLINT", Types.SMALLINT);
        databaseInfo.addNativeTypeMapping(Types.BOOLEAN, "SMALLINT", Types.SMALLINT);
        databaseInfo.addNativeTypeMapping(Types.TINYINT, "SMALLINT", Types.SMALLINT);
        databaseInfo.addNativeTypeMapping(Types.FLOAT, "DOUBLE", Types.DOUBLE);
        databaseInfo.addNativeTypeMapping(Types.LONGVARCHAR, "CLOB", Types.CLOB);
        databaseInfo.addNativeTypeMapping(Types.LONGVARBINARY, "BLOB", Types.BLOB);
        databaseInfo.addNativeTypeMapping(Types.BINARY, "CHAR {0} FOR BIT DATA");
        databaseInfo.addNativeTypeMapping(Types.VARBINARY, "VARCHAR {0} FOR BIT DATA");
        databaseInfo.setDefaultSize(Types.CHAR, 1);
        databaseInfo.setDefaultSize(Types.VARCHAR, 254);
        databaseInfo.setDefaultSize(Types.BINARY, 254);
        databaseInfo.setDefaultSize(Types.VARBINARY, 254);
    }
}
