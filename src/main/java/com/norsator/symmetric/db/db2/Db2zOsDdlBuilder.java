/*
 * Adjusts the inherited DB2 DDL builder: it sets the database name to "db2zos" and maps
 * LONGVARCHAR to the native CLOB type.
 */
package com.norsator.symmetric.db.db2;

import java.sql.Types;

import org.norsator.db.platform.db2.Db2DdlBuilder;

public class Db2zOsDdlBuilder extends Db2DdlBuilder {
    public Db2zOsDdlBuilder() {
        super();
        databaseName = "db2zos";
        databaseInfo.addNativeTypeMapping(Types.LONGVARCHAR, "CLOB");
    }
}
