/*
 * Picks the dialect for a database platform, handling Db2 z/OS, Db2 AS/400, Snowflake, OpenEdge,
 * Tibero, Spark SQL and Databricks in addition to the JDBC dialect factory it extends. create
 * tests the platform's type and constructs the matching dialect with the same parameter service
 * and platform. Any other platform is handed to the parent factory.
 */
package com.norsator.symmetric.db;

import com.norsator.symmetric.db.databricks.DatabricksDatabasePlatform;
import com.norsator.symmetric.db.databricks.DatabricksSymmetricDialect;
import com.norsator.symmetric.db.db2.Db2As400DatabasePlatform;
import com.norsator.symmetric.db.db2.Db2zOsDatabasePlatform;
import com.norsator.symmetric.db.openedge.OpenEdgeDatabasePlatform;
import com.norsator.symmetric.db.openedge.OpenEdgeSymmetricDialect;
import com.norsator.symmetric.db.snowflake.SnowflakeDatabasePlatform;
import com.norsator.symmetric.db.snowflake.SnowflakeSymmetricDialect;
import com.norsator.symmetric.db.sparksql.SparkSqlDatabasePlatform;
import com.norsator.symmetric.db.sparksql.SparkSqlSymmetricDialect;
import com.norsator.symmetric.db.tibero.TiberoDatabasePlatform;
import com.norsator.symmetric.db.tibero.TiberoSymmetricDialect;

import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.symmetric.db.ISymmetricDialect;
import org.norsator.symmetric.db.JdbcSymmetricDialectFactory;
import org.norsator.symmetric.db.db2.Db2As400SymmetricDialect;
import org.norsator.symmetric.db.db2.Db2zOsSymmetricDialect;
import org.norsator.symmetric.service.IParameterService;

public class ProSymmetricDialectFactory extends JdbcSymmetricDialectFactory {
    
    @Override
    public ISymmetricDialect create(IParameterService parameterService, 
            IDatabasePlatform platform) {
        // The tests run in the order written and the first instanceof match decides. A platform
        // class that extends another listed one must therefore be tested before it.
        if (platform instanceof Db2zOsDatabasePlatform) {
            return new Db2zOsSymmetricDialect(parameterService, platform);
        } else if (platform instanceof Db2As400DatabasePlatform) {
            return new Db2As400SymmetricDialect(parameterService, platform);            
        } else if (platform instanceof SnowflakeDatabasePlatform) {
            return new SnowflakeSymmetricDialect(parameterService, platform);
        } else if (platform instanceof OpenEdgeDatabasePlatform) {
            return new OpenEdgeSymmetricDialect(parameterService, platform);    
        } else if (platform instanceof TiberoDatabasePlatform) {
            return new TiberoSymmetricDialect(parameterService, platform);
        } else if (platform instanceof SparkSqlDatabasePlatform) {
            return new SparkSqlSymmetricDialect(parameterService, platform);
        } else if (platform instanceof DatabricksDatabasePlatform) {
            return new DatabricksSymmetricDialect(parameterService, platform);  
        } else {
            return super.create(parameterService, platform);
        }
    }    
        
}
