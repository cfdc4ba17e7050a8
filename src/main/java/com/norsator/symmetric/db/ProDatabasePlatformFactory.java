/*
 * Chooses the database platform object for a configured connection. The constructor adds extra
 * platform names and JDBC subprotocols to maps inherited from the JDBC factory. create first reads
 * the db.url and db.driver properties to build several non-JDBC or specialised platforms directly.
 * If none of those match, it falls back to the superclass. The overridden name-detection hook
 * renames DB2 variants and Exasol before deferring to the superclass version.
 */
package com.norsator.symmetric.db;

import com.norsator.symmetric.db.bigquery.BigQueryPlatform;
import com.norsator.symmetric.db.bigquery.BigQueryPlatformFactory;
import com.norsator.symmetric.db.cosmos.CosmosPlatform;
import com.norsator.symmetric.db.databricks.DatabricksDatabasePlatform;
import com.norsator.symmetric.db.db2.Db2As400DatabasePlatform;
import com.norsator.symmetric.db.db2.Db2zOsDatabasePlatform;
import com.norsator.symmetric.db.elasticsearch.ElasticSearchPlatformFactory;
import com.norsator.symmetric.db.exasol.ExasolPlatform;
import com.norsator.symmetric.db.mongo.MongoPlatform;
import com.norsator.symmetric.db.openedge.OpenEdgeDatabasePlatform;
import com.norsator.symmetric.db.opensearch.OpenSearchPlatformFactory;
import com.norsator.symmetric.db.rabbitmq.RabbitMqPlatform;
import com.norsator.symmetric.db.s3.S3PlatformFactory;
import com.norsator.symmetric.db.singlestore.SingleStoreDatabasePlatform;
import com.norsator.symmetric.db.snowflake.SnowflakeDatabasePlatform;
import com.norsator.symmetric.db.sparksql.SparkSqlDatabasePlatform;
import com.norsator.symmetric.db.tibero.TiberoDatabasePlatform;
import com.mongodb.ConnectionString;
import com.mongodb.MongoClientSettings;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.norsator.db.platform.DatabaseVersion;
import org.norsator.db.platform.DdlException;
import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.db.platform.IDatabasePlatformFactory;
import org.norsator.db.platform.JdbcDatabasePlatformFactory;
import org.norsator.db.sql.SqlTemplateSettings;
import org.norsator.properties.TypedProperties;

public class ProDatabasePlatformFactory extends JdbcDatabasePlatformFactory implements IDatabasePlatformFactory {

    /**
     * Fills the inherited platforms map, keyed by platform name, and the inherited subprotocol
     * map. The subprotocol keys ("as400", "tibero:thin") are not always the same strings as the
     * platform names ("db2as400", "tibero").
     */
    public ProDatabasePlatformFactory() {
        addPlatform(platforms, "bigquery", BigQueryPlatform.class);
        addPlatform(platforms, "db2zos", Db2zOsDatabasePlatform.class);
        addPlatform(platforms, "db2as400", Db2As400DatabasePlatform.class);
        addPlatform(platforms, "snowflake", SnowflakeDatabasePlatform.class);
        addPlatform(platforms, "singlestore", SingleStoreDatabasePlatform.class);
        addPlatform(platforms, "openedge", OpenEdgeDatabasePlatform.class);
        addPlatform(platforms, "tibero", TiberoDatabasePlatform.class);
        addPlatform(platforms, "exasol", ExasolPlatform.class);
        addPlatform(platforms, "sparksql", SparkSqlDatabasePlatform.class);
        addPlatform(platforms, "databricks", DatabricksDatabasePlatform.class);
        jdbcSubProtocolToPlatform.put("as400", Db2As400DatabasePlatform.class);
        jdbcSubProtocolToPlatform.put("snowflake", SnowflakeDatabasePlatform.class);
        jdbcSubProtocolToPlatform.put("tibero:thin", TiberoDatabasePlatform.class);
    }

    /**
     * The branches are tested top to bottom and the first match returns. Because most tests are
     * substring checks on the driver name, reordering them can change which platform a
     * configuration gets.
     */
    public IDatabasePlatform create(DataSource dataSource, SqlTemplateSettings settings, 
            boolean delimitedIdentifierMode, boolean caseSensitive, 
            boolean isLoadOnly, boolean isLogBased) throws DdlException {
        TypedProperties properties = settings.getProperties();
        String dbUrl = properties.get("db.url");
        String dbDriver = properties.get("db.driver");
        
        // Trimming first keeps leading whitespace in db.url from defeating the startsWith prefix
        // tests below.
        if (dbUrl != null) {
            dbUrl = dbUrl.trim();
        }
        
        // The BigQuery location falls back to "US" when google.bigquery.location is unset; project
        // id and credentials path are passed through even if null.
        if (dbUrl != null && dbUrl.startsWith("bigquery://")) {
            return new BigQueryPlatformFactory().createDatabasePlatform(settings, properties.get("google.bigquery.project.id"), properties.get("google.bigquery.location", "US"), properties.get("google.bigquery.security.credentials.path"));
        } else if (dbUrl != null && dbUrl.startsWith("mongodb")) {
            ConnectionString connectionString = new ConnectionString(dbUrl);
            MongoClientSettings mongoSettings = MongoClientSettings.builder().applyConnectionString(connectionString).build();
            return new MongoPlatform(settings, mongoSettings, properties.get("mongodb.default.database"));
        } else if (dbDriver != null && dbDriver.contains("Cosmos")) {
            String dbPassword = properties.get("db.password");
            return new CosmosPlatform(settings, dbUrl, dbPassword, properties.get("cosmosdb.default.database"));
        } else if (dbUrl != null && dbDriver != null && dbDriver.contains("elasticsearch")) {
            return new ElasticSearchPlatformFactory().createDatabasePlatform(settings, dbUrl);
        } else if (dbUrl != null && dbDriver != null && dbDriver.contains("opensearch")) {
            return new OpenSearchPlatformFactory().createDatabasePlatform(settings, dbUrl);
        } else if (dbDriver != null && dbDriver.contains("s3")) {
            return new S3PlatformFactory().createDatabasePlatform(settings, dbUrl);
        } else if (dbDriver != null && dbDriver.contains("openedge")) {
            return new OpenEdgeDatabasePlatform(dataSource, settings);
        } else if (dbDriver != null && dbDriver.contains("rabbit")) {
            String dbPassword = properties.get("db.password");
            String dbUser = properties.get("db.user");
            return new RabbitMqPlatform(settings, dbUrl, dbPassword, dbUser);
        } else if (dbDriver != null && dbDriver.contains("hive")) {
            return new SparkSqlDatabasePlatform(dataSource, settings);
        } else if (dbDriver != null && dbDriver.contains("databricks")) {
            return new DatabricksDatabasePlatform(dataSource, settings);
        }
        // When nothing above matched, the inherited JDBC-based creation runs. The four boolean
        // flags are only used on this path.
        return super.create(dataSource, settings, delimitedIdentifierMode, caseSensitive, isLoadOnly, isLogBased);
    }

    /**
     * Rewrites the detected name in place before the superclass finishes detection. Protocol and
     * name comparisons here ignore case.
     */
    @Override
    protected void determineDatabaseNameVersionSubprotocol(DataSource dataSource, Connection connection, DatabaseMetaData metaData,
            DatabaseVersion nameVersion) throws SQLException {
        // && binds tighter than ||, so this reads: protocol "as400", or protocol "db2" with name
        // "AS".
        if (nameVersion.getProtocol().equalsIgnoreCase("as400")
                || nameVersion.getProtocol().equalsIgnoreCase("db2") && nameVersion.getName().equalsIgnoreCase("AS")) {
            nameVersion.setName("db2as400");
        }
        // A db2 name containing "Z" in any case, or a product version starting "DSN", becomes
        // "db2zos". A name already set to "db2as400" above contains no Z, so it stays unless the
        // version starts with "DSN".
        if (nameVersion.getProtocol().equalsIgnoreCase("db2")) {
            String productVersion = metaData.getDatabaseProductVersion();
            if (nameVersion.getName().toUpperCase().indexOf("Z") != -1
                    || (productVersion != null && productVersion.startsWith("DSN"))) {
                nameVersion.setName("db2zos");
            }
        }
        // The "exa" protocol maps to the "exasol" name used when registering ExasolPlatform in the
        // constructor.
        if (nameVersion.getProtocol().equalsIgnoreCase("exa")) {
            nameVersion.setName("exasol");
        }
        
        // The superclass is called last so that it sees the rewritten name.
        super.determineDatabaseNameVersionSubprotocol(dataSource, connection, metaData, nameVersion);
    }
}
