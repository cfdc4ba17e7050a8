/*
 * Maps a database name to a DML statement object, with dedicated classes for the z/OS Db2,
 * Snowflake, SparkSql and Databricks platforms. Any other name falls through to the base factory
 * with the same options.
 */
package com.norsator.symmetric.db;

import com.norsator.symmetric.db.databricks.DatabricksDmlStatement;
import com.norsator.symmetric.db.db2.Db2zOsDmlStatement;
import com.norsator.symmetric.db.snowflake.SnowflakeDmlStatement;
import com.norsator.symmetric.db.sparksql.SparkSqlDmlStatement;

import org.norsator.db.platform.DmlStatementFactory;
import org.norsator.db.sql.DmlStatement;
import org.norsator.db.sql.DmlStatementOptions;

public class ProDmlStatementFactory extends DmlStatementFactory {
    public DmlStatement create(String databaseName, DmlStatementOptions dmlOptions) {
        // Only "db2zos" is compared case-sensitively; "snowflake", "sparksql" and "databricks"
        // match in any case.
        if ("db2zos".equals(databaseName)) {
            return new Db2zOsDmlStatement(dmlOptions);
        } else if ("snowflake".equalsIgnoreCase(databaseName)) {
            return new SnowflakeDmlStatement(dmlOptions);
        } else if ("sparksql".equalsIgnoreCase(databaseName)) {
            return new SparkSqlDmlStatement(dmlOptions);
        } else if ("databricks".equalsIgnoreCase(databaseName)) {
            return new DatabricksDmlStatement(dmlOptions);
        } else {
            return super.create(databaseName, dmlOptions);
        }
    }
}
