/*
 * Returns the Db2 z/OS, Db2 AS/400, Snowflake or Tibero DDL builders for the names "db2zos",
 * "db2as400", "snowflake" and "tibero", matched without regard to case, and sends every other name
 * to the base factory.
 */
package com.norsator.symmetric.db;

import com.norsator.symmetric.db.db2.Db2As400DdlBuilder;
import com.norsator.symmetric.db.db2.Db2zOsDdlBuilder;
import com.norsator.symmetric.db.snowflake.SnowflakeDdlBuilder;
import com.norsator.symmetric.db.tibero.TiberoDdlBuilder;

import org.norsator.db.platform.DdlBuilderFactory;
import org.norsator.db.platform.IDdlBuilder;

public class ProDdlBuilderFactory extends DdlBuilderFactory {
    @Override
    public IDdlBuilder create(String databaseName) {
        // These strings match the names set by ProDatabasePlatformFactory, for example "db2zos"
        // from its DB2 renaming.
        if ("db2zos".equalsIgnoreCase(databaseName)) {
            return new Db2zOsDdlBuilder();
        } else if ("db2as400".equalsIgnoreCase(databaseName)) {
            return new Db2As400DdlBuilder();
        } else if ("snowflake".equalsIgnoreCase(databaseName)) {
            return new SnowflakeDdlBuilder();
        } else if ("tibero".equalsIgnoreCase(databaseName)) {
            return new TiberoDdlBuilder();
        } else {
            return super.create(databaseName);
        }
    }
}
