/*
 * Chooses which database platform object to build for a connection. It extends the JDBC platform
 * factory with BigQuery and two DB2 variants, and routes non-JDBC stores by URL or driver name.
 * The constructor registers platform names and the as400 subprotocol in the inherited lookup maps.
 * create checks the db.url and db.driver properties and either builds a dedicated platform
 * directly or falls back to the JDBC path. On that path, determineDatabaseNameVersionSubprotocol
 * rewrites a detected DB2 name to db2zos or db2as400 before the superclass call.
 */
package com.norsator.symmetric.db;

import com.norsator.symmetric.console.impl.Db2As400Platform;
import com.norsator.symmetric.console.impl.Db2ZosPlatform;
import com.norsator.symmetric.db.bigquery.BigQueryPlatform;
import com.norsator.symmetric.db.bigquery.BigQueryPlatformFactory;
import com.norsator.symmetric.db.cosmos.CosmosPlatform;
import com.norsator.symmetric.db.elasticsearch.ElasticSearchPlatformFactory;
import com.norsator.symmetric.db.mongo.MongoDatabasePlatform;
import com.norsator.symmetric.db.opensearch.OpenSearchPlatformFactory;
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

public class ProDatabasePlatformFactory extends JdbcDatabasePlatformFactory
        implements IDatabasePlatformFactory {

    public ProDatabasePlatformFactory() {
        // Registers each class under the same lowercase name that
        // determineDatabaseNameVersionSubprotocol assigns below.
        addPlatform(platforms, "bigquery", BigQueryPlatform.class);
        addPlatform(platforms, "db2zos", Db2ZosPlatform.class);
        addPlatform(platforms, "db2as400", Db2As400Platform.class);
        // A JDBC URL whose subprotocol is as400 maps straight to the AS/400 platform class.
        jdbcSubProtocolToPlatform.put("as400", Db2As400Platform.class);
    }

    @Override
    public IDatabasePlatform create(DataSource dataSource, SqlTemplateSettings settings,
            boolean delimitedIdentifierModeOn, boolean caseSensitive, boolean isLoadOnly,
            boolean isLogBased) throws DdlException {

        TypedProperties properties = settings.getProperties();
        String jdbcUrl = properties.get("db.url");
        String jdbcDriver = properties.get("db.driver");

        // Branches are tried in order and the first match wins. Only the JDBC fallback uses the
        // DataSource and the identifier, load-only and log-based flags. The BigQuery location
        // defaults to US when google.bigquery.location is unset.
        if (jdbcUrl != null && jdbcUrl.startsWith("bigquery://")) {
            return new BigQueryPlatformFactory().createDatabasePlatform(settings,
                    properties.get("google.bigquery.project.id"),
                    properties.get("google.bigquery.location", "US"),
                    properties.get("google.bigquery.security.credentials.path"));
        } else if (jdbcUrl != null && jdbcUrl.startsWith("mongodb")) {
            // The whole db.url is parsed as a MongoDB connection string, so a malformed value
            // throws here before any platform is built.
            ConnectionString connectionString = new ConnectionString(jdbcUrl);
            MongoClientSettings mongoSettings = MongoClientSettings.builder()
                    .applyConnectionString(connectionString).build();
            return new MongoDatabasePlatform(settings, mongoSettings,
                    properties.get("mongodb.default.database"));
        } else if (jdbcDriver != null && jdbcDriver.contains("Cosmos")) {
            // This branch tests only the driver name, case-sensitively for "Cosmos", and hands the
            // URL and password to the platform as they are.
            String jdbcPassword = properties.get("db.password");
            return new CosmosPlatform(settings, jdbcUrl, jdbcPassword, properties.get(
                    "cosmosdb.default.database"));
        } else if (jdbcUrl != null && jdbcDriver != null && jdbcDriver.contains("elasticsearch")) {
            return new ElasticSearchPlatformFactory().createDatabasePlatform(settings, jdbcUrl);
        } else if (jdbcUrl != null && jdbcDriver != null && jdbcDriver.contains("opensearch")) {
            return new OpenSearchPlatformFactory().createDatabasePlatform(settings, jdbcUrl);
        } else {
            return super.create(dataSource, settings, delimitedIdentifierModeOn, caseSensitive,
                    isLoadOnly, isLogBased);
        }
    }

    @Override
    protected void determineDatabaseNameVersionSubprotocol(DataSource dataSource,
            Connection connection, DatabaseMetaData metaData, DatabaseVersion nameVersion)
            throws SQLException {
        // Special introspection for DB2 on AS/400 and z/OS
        if (nameVersion.getProtocol().equalsIgnoreCase("as400") || (nameVersion.getProtocol()
                .equalsIgnoreCase("db2") && nameVersion.getName().equalsIgnoreCase("AS"))) {
            // Example: protocol db2 with name AS becomes db2as400, and protocol as400 is renamed
            // whatever the name was.
            nameVersion.setName("db2as400");
        }
        // This runs after the AS/400 rename and can override it: protocol db2, name AS and a
        // product version starting with DSN end up as db2zos. The Z test is case-insensitive
        // through toUpperCase, and db2as400 itself contains no Z.
        if (nameVersion.getProtocol().equalsIgnoreCase("db2")) {
            String productVersion = metaData.getDatabaseProductVersion();

            if (nameVersion.getName().toUpperCase().indexOf("Z") != -1
                    || (productVersion != null && productVersion.startsWith("DSN"))) {
                nameVersion.setName("db2zos");
            }
        }
        // Called last so the superclass receives the rewritten name.
        super.determineDatabaseNameVersionSubprotocol(dataSource, connection, metaData,
                nameVersion);
    }

}
