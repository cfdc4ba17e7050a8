package com.norsator.symmetric.db.cosmos;

import java.sql.Types;

import org.norsator.db.platform.AbstractDdlBuilder;

/**
 * The DDL builder of the Cosmos DB platform. Containers are schemaless JSON, so every column is a
 * JSON value: text, number or boolean; there are no indexes or foreign keys to create.
 */
public class CosmosDdlBuilder extends AbstractDdlBuilder {

    public CosmosDdlBuilder(String databaseName) {
        super(databaseName);
        databaseInfo.setIndicesSupported(false);
        databaseInfo.setForeignKeysSupported(false);
        databaseInfo.setDelimiterToken("");
        databaseInfo.addNativeTypeMapping(Types.BIT, "BOOLEAN", Types.BOOLEAN);
        databaseInfo.addNativeTypeMapping(Types.BLOB, "VARCHAR", Types.VARCHAR);
        databaseInfo.addNativeTypeMapping(Types.CLOB, "VARCHAR", Types.VARCHAR);
        databaseInfo.addNativeTypeMapping(Types.LONGVARBINARY, "VARCHAR", Types.VARCHAR);
        databaseInfo.addNativeTypeMapping(Types.LONGVARCHAR, "VARCHAR", Types.VARCHAR);
    }
}
