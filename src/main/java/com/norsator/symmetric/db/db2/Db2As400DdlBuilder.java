package com.norsator.symmetric.db.db2;

import java.sql.Types;

import org.norsator.db.platform.db2.Db2DdlBuilder;

/**
 * DDL builder for DB2 for IBM i (AS/400), registered under the database name "db2as400".
 */
public class Db2As400DdlBuilder extends Db2DdlBuilder {
    public Db2As400DdlBuilder() {
        super();
        databaseName = "db2as400";
        // System names on IBM i are limited to 10 characters; SQL names may be longer.
        databaseInfo.setMaxIdentifierLength(128);
        databaseInfo.addNativeTypeMapping(Types.LONGVARCHAR, "CLOB", Types.CLOB);
        databaseInfo.addNativeTypeMapping(Types.BOOLEAN, "SMALLINT", Types.SMALLINT);
        databaseInfo.setRequiresAutoCommitForDdl(true);
    }
}
