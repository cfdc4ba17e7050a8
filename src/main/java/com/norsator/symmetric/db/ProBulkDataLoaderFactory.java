/*
 * Chooses the data writer used to bulk-load incoming batches into the target database.
 * getDataWriter reads the target platform from the engine's target dialect and walks an ordered
 * chain. A parameter override comes first, then PostgreSQL, then a license check, then
 * platform-specific bulk factories matched by class or by platform-name prefix, and finally the
 * inherited default writer. Each platform-specific branch builds a fresh factory and forwards its
 * own arguments to it, so the chosen writer's behaviour lives in that factory. isPlatformSupported
 * narrows the inherited support check by rejecting RabbitMQ targets.
 */
package com.norsator.symmetric.db;

import com.norsator.symmetric.console.license.LicenseService;
import com.norsator.symmetric.db.bigquery.BigQueryDataLoaderFactory;
import com.norsator.symmetric.db.bigquery.BigQueryPlatform;
import com.norsator.symmetric.db.bulk.AseBulkDataLoaderFactory;
import com.norsator.symmetric.db.bulk.ExasolBulkDataLoaderFactory;
import com.norsator.symmetric.db.bulk.MsSqlAzureBulkDataLoaderFactory;
import com.norsator.symmetric.db.bulk.MsSqlBulkDataLoaderFactory;
import com.norsator.symmetric.db.bulk.MySqlBulkDataLoaderFactory;
import com.norsator.symmetric.db.bulk.OracleBulkDataLoaderFactory;
import com.norsator.symmetric.db.bulk.PostgresBulkDataLoaderFactory;
import com.norsator.symmetric.db.bulk.RedshiftBulkDataLoaderFactory;
import com.norsator.symmetric.db.bulk.SnowflakeBulkDataLoaderFactory;
import com.norsator.symmetric.db.bulk.TeradataBulkDataLoaderFactory;
import com.norsator.symmetric.db.bulk.TiberoBulkDataLoaderFactory;
import com.norsator.symmetric.db.cosmos.CosmosDataLoaderFactory;
import com.norsator.symmetric.db.cosmos.CosmosPlatform;
import com.norsator.symmetric.db.databricks.DatabricksDataLoaderFactory;
import com.norsator.symmetric.db.databricks.DatabricksDatabasePlatform;
import com.norsator.symmetric.db.elasticsearch.ElasticSearchDataLoaderFactory;
import com.norsator.symmetric.db.elasticsearch.ElasticSearchPlatform;
import com.norsator.symmetric.db.exasol.ExasolPlatform;
import com.norsator.symmetric.db.mongo.MongoDataLoaderFactory;
import com.norsator.symmetric.db.mongo.MongoPlatform;
import com.norsator.symmetric.db.opensearch.OpenSearchDataLoaderFactory;
import com.norsator.symmetric.db.opensearch.OpenSearchPlatform;
import com.norsator.symmetric.db.rabbitmq.RabbitMqPlatform;
import com.norsator.symmetric.db.singlestore.SingleStoreDatabasePlatform;
import com.norsator.symmetric.db.sparksql.SparkSqlDataLoaderFactory;
import com.norsator.symmetric.db.sparksql.SparkSqlDatabasePlatform;
import com.norsator.symmetric.db.tibero.TiberoDatabasePlatform;

import java.util.List;

import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.db.platform.ase.AseDatabasePlatform;
import org.norsator.db.platform.mssql.MsSql2000DatabasePlatform;
import org.norsator.db.platform.mysql.MySqlDatabasePlatform;
import org.norsator.db.platform.oracle.OracleDatabasePlatform;
import org.norsator.db.platform.postgresql.PostgreSqlDatabasePlatform;
import org.norsator.db.platform.redshift.RedshiftDatabasePlatform;
import org.norsator.symmetric.db.ISymmetricDialect;
import org.norsator.symmetric.ext.BulkDataLoaderFactory;
import org.norsator.symmetric.io.JdbcBatchBulkDatabaseWriter;
import org.norsator.symmetric.io.data.IDataWriter;
import org.norsator.symmetric.io.data.writer.Conflict;
import org.norsator.symmetric.io.data.writer.IDatabaseWriterErrorHandler;
import org.norsator.symmetric.io.data.writer.IDatabaseWriterFilter;
import org.norsator.symmetric.io.data.writer.ResolvedData;
import org.norsator.symmetric.io.data.writer.TransformWriter;
import org.norsator.symmetric.model.Channel;

public class ProBulkDataLoaderFactory extends BulkDataLoaderFactory {

    /**
     * The branches are tested top to bottom and the first match returns, so a platform class that
     * passes more than one test takes the earlier branch. The platform and its name come from
     * engine.getTargetDialect(), not from the symmetricDialect argument, while the writers still
     * receive symmetricDialect.
     */
    @Override
    public IDataWriter getDataWriter(String sourceNodeId, Channel channel, ISymmetricDialect symmetricDialect, 
            TransformWriter transformWriter, List<IDatabaseWriterFilter> filters,
            List<IDatabaseWriterErrorHandler> errorHandlers, List<? extends Conflict> conflictSettings, 
            List<ResolvedData> resolvedData) {
        
        IDatabasePlatform platform = engine.getTargetDialect().getPlatform();
        // Captured once for the Teradata and Snowflake prefix tests below, which check it for null
        // before calling startsWith.
        String platformName = platform.getName();

        // When db.jdbc.bulk.execute.batch.override is true (default false), every platform gets
        // the generic JDBC batch writer and no other branch, including the license check, is
        // consulted. Only the conflict settings reach this writer, through
        // buildParameterDatabaseWriterSettings; filters, error handlers and resolved data are not
        // passed.
        if (engine.getParameterService().is("db.jdbc.bulk.execute.batch.override", false)) {
            return new JdbcBatchBulkDatabaseWriter(
                symmetricDialect.getPlatform(), platform, symmetricDialect.getTablePrefix(),
                buildParameterDatabaseWriterSettings(conflictSettings));
        } else if (platform instanceof PostgreSqlDatabasePlatform) {
            // PostgreSQL is tested before the license check, so it gets its bulk factory whether
            // or not the license is valid.
            return new PostgresBulkDataLoaderFactory(engine).getDataWriter(sourceNodeId, channel, symmetricDialect,
                    transformWriter, filters, errorHandlers, conflictSettings, resolvedData);
        } else if (!LicenseService.isValidLicense(parameterService)) {
            // Without a valid license every remaining platform falls back to the inherited writer,
            // so none of the branches below run.
            return super.getDataWriter(sourceNodeId, channel, symmetricDialect,
                    transformWriter, filters, errorHandlers, conflictSettings, resolvedData);
        } else if (platform instanceof MySqlDatabasePlatform || platform instanceof SingleStoreDatabasePlatform) {
            // MySQL and SingleStore share one bulk factory.
            return new MySqlBulkDataLoaderFactory(engine).getDataWriter(sourceNodeId, channel, symmetricDialect,
                    transformWriter, filters, errorHandlers, conflictSettings, resolvedData);
        } else if (platform instanceof MsSql2000DatabasePlatform) {
            // The engine edition number chooses between two SQL Server factories: exactly 8 goes
            // to the Azure-named factory, and any other value goes to the general one.
            if (((MsSql2000DatabasePlatform) platform).getEngineEdition() == 8) {
                return new MsSqlAzureBulkDataLoaderFactory(engine).getDataWriter(sourceNodeId, channel, symmetricDialect,
                        transformWriter, filters, errorHandlers, conflictSettings, resolvedData);
            } else {
                return new MsSqlBulkDataLoaderFactory(engine).getDataWriter(sourceNodeId, channel, symmetricDialect,
                        transformWriter, filters, errorHandlers, conflictSettings, resolvedData);
            }
        } else if (platform instanceof AseDatabasePlatform) {
            return new AseBulkDataLoaderFactory(engine).getDataWriter(sourceNodeId, channel, symmetricDialect,
                    transformWriter, filters, errorHandlers, conflictSettings, resolvedData);
        } else if (platform instanceof OracleDatabasePlatform) {
            // The Oracle and Tibero factories take no channel argument, so the channel is dropped
            // on these two branches.
            return new OracleBulkDataLoaderFactory(engine).getDataWriter(sourceNodeId, symmetricDialect,
                    transformWriter, filters, errorHandlers, conflictSettings, resolvedData);
        } else if (platform instanceof TiberoDatabasePlatform) {
            return new TiberoBulkDataLoaderFactory(engine).getDataWriter(sourceNodeId, symmetricDialect,
                    transformWriter, filters, errorHandlers, conflictSettings, resolvedData);
        } else if (platform instanceof RedshiftDatabasePlatform) {
            return new RedshiftBulkDataLoaderFactory(engine).getDataWriter(sourceNodeId, channel, symmetricDialect,
                    transformWriter, filters, errorHandlers, conflictSettings, resolvedData);
        } else if (platformName != null && platformName.startsWith("teradata")) {
            // Teradata and Snowflake are matched by the start of the platform name rather than by
            // class, so a name such as "teradata" or any longer name beginning with it takes this
            // branch.
            return new TeradataBulkDataLoaderFactory(engine).getDataWriter(sourceNodeId, channel, symmetricDialect,
                    transformWriter, filters, errorHandlers, conflictSettings, resolvedData);
        } else if (platformName != null && platformName.startsWith("snowflake")) {
            return new SnowflakeBulkDataLoaderFactory(engine).getDataWriter(sourceNodeId, channel, symmetricDialect,
                    transformWriter, filters, errorHandlers, conflictSettings, resolvedData);
        } else if (platform instanceof BigQueryPlatform) {
            // BigQuery and the document and search stores below are reached only with a valid
            // license, because the license test sits above them.
            return new BigQueryDataLoaderFactory(engine).getDataWriter(sourceNodeId, channel, symmetricDialect,
                    transformWriter, filters, errorHandlers, conflictSettings, resolvedData);
        } else if (platform instanceof MongoPlatform) {
            return new MongoDataLoaderFactory(engine).getDataWriter(sourceNodeId, channel, symmetricDialect,
                    transformWriter, filters, errorHandlers, conflictSettings, resolvedData);
        } else if (platform instanceof ElasticSearchPlatform) {
            return new ElasticSearchDataLoaderFactory(engine).getDataWriter(sourceNodeId, channel, symmetricDialect,
                    transformWriter, filters, errorHandlers, conflictSettings, resolvedData);
        } else if (platform instanceof OpenSearchPlatform) {
            return new OpenSearchDataLoaderFactory(engine).getDataWriter(sourceNodeId, channel, symmetricDialect,
                    transformWriter, filters, errorHandlers, conflictSettings, resolvedData);
        } else if (platform instanceof CosmosPlatform) {
            // The Cosmos, Spark SQL and Databricks factories are built without the engine, unlike
            // the other factories in this chain.
            return new CosmosDataLoaderFactory().getDataWriter(sourceNodeId, channel, symmetricDialect,
                    transformWriter, filters, errorHandlers, conflictSettings, resolvedData);
        } else if (platform instanceof ExasolPlatform) {
            return new ExasolBulkDataLoaderFactory(engine).getDataWriter(sourceNodeId, channel, symmetricDialect,
                    transformWriter, filters, errorHandlers, conflictSettings, resolvedData);
        } else if (platform instanceof SparkSqlDatabasePlatform) {
            return new SparkSqlDataLoaderFactory().getDataWriter(sourceNodeId, channel, symmetricDialect,
                    transformWriter, filters, errorHandlers, conflictSettings, resolvedData);
        } else if (platform instanceof DatabricksDatabasePlatform) {
            return new DatabricksDataLoaderFactory().getDataWriter(sourceNodeId, channel, symmetricDialect,
                    transformWriter, filters, errorHandlers, conflictSettings, resolvedData);
        }
        // Licensed platforms that matched none of the branches above use the inherited writer.
        return super.getDataWriter(sourceNodeId, channel, symmetricDialect,
                transformWriter, filters, errorHandlers, conflictSettings, resolvedData);

    }

    @Override
    public boolean isPlatformSupported(IDatabasePlatform platform) {
        // RabbitMQ targets are always reported unsupported here, so this bulk factory is not
        // chosen for them; every other platform gets the superclass answer.
        if (platform instanceof RabbitMqPlatform) {
            return false;
        }
        return super.isPlatformSupported(platform);
    }
}
