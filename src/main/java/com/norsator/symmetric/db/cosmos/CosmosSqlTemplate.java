package com.norsator.symmetric.db.cosmos;

import org.norsator.db.sql.AbstractJavaDriverSqlTemplate;

/**
 * The SQL template of the Cosmos DB platform, which is reached through the Cosmos client and
 * takes no SQL of the engine's.
 */
public class CosmosSqlTemplate extends AbstractJavaDriverSqlTemplate {

    @Override
    public String getDatabaseProductName() {
        return "cosmos";
    }
}
