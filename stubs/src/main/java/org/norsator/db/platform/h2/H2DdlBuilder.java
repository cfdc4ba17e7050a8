// Stand-in for the host engine's database layer: DDL for H2.
package org.norsator.db.platform.h2;

import java.sql.Types;

import org.norsator.db.platform.AbstractDdlBuilder;

public class H2DdlBuilder extends AbstractDdlBuilder {

    public H2DdlBuilder() {
        super("h2");
        databaseInfo.addNativeTypeMapping(Types.BIT, "BOOLEAN", Types.BOOLEAN);
        databaseInfo.addNativeTypeMapping(Types.FLOAT, "DOUBLE PRECISION", Types.DOUBLE);
        databaseInfo.addNativeTypeMapping(Types.DOUBLE, "DOUBLE PRECISION");
        databaseInfo.addNativeTypeMapping(Types.LONGVARCHAR, "CLOB", Types.CLOB);
        databaseInfo.addNativeTypeMapping(Types.LONGNVARCHAR, "CLOB", Types.CLOB);
        databaseInfo.addNativeTypeMapping(Types.NCLOB, "CLOB", Types.CLOB);
        databaseInfo.addNativeTypeMapping(Types.LONGVARBINARY, "BLOB", Types.BLOB);
        databaseInfo.addNativeTypeMapping(Types.BINARY, "BINARY VARYING", Types.VARBINARY);
        databaseInfo.addNativeTypeMapping(Types.VARBINARY, "BINARY VARYING");
        databaseInfo.addNativeTypeMapping(Types.NVARCHAR, "VARCHAR", Types.VARCHAR);
        databaseInfo.addNativeTypeMapping(Types.NCHAR, "CHAR", Types.CHAR);
        databaseInfo.addNativeTypeMapping(Types.OTHER, "JAVA_OBJECT");
        databaseInfo.setDefaultSize(Types.CHAR, 1);
    }
}
