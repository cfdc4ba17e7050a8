/*
 * Supplies the "bigquery_bulk" data loader type. For each batch, getDataWriter casts the dialect's
 * target platform to BigQueryPlatform and builds a BigQueryBulkLoader from the engine's own
 * platform, the target platform, the table prefix, the engine's staging manager and security
 * service, the parameter service, writer settings derived from the conflict settings, and the
 * platform's BigQuery client. isPlatformSupported reports which platforms this factory serves.
 */
package com.norsator.symmetric.db.bigquery;

import java.util.List;

import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.db.ISymmetricDialect;
import org.norsator.symmetric.io.data.IDataWriter;
import org.norsator.symmetric.io.data.writer.Conflict;
import org.norsator.symmetric.io.data.writer.IDatabaseWriterErrorHandler;
import org.norsator.symmetric.io.data.writer.IDatabaseWriterFilter;
import org.norsator.symmetric.io.data.writer.ResolvedData;
import org.norsator.symmetric.io.data.writer.TransformWriter;
import org.norsator.symmetric.load.AbstractDataLoaderFactory;
import org.norsator.symmetric.load.IDataLoaderFactory;
import org.norsator.symmetric.model.Channel;

/**
 * Builds a BigQueryBulkLoader, which stages inserts as a delimited file and loads it into the
 * table with a BigQuery load job.
 */
public class BigQueryDataLoaderFactory extends AbstractDataLoaderFactory implements IDataLoaderFactory {

    /**
     * Kept so the staging manager and security service can be read from the engine on each
     * getDataWriter call.
     */
    private ISymmetricEngine engine;

    public BigQueryDataLoaderFactory(ISymmetricEngine engine) {
        this.engine = engine;
        // parameterService is an inherited field; it is set here because getDataWriter hands it to
        // every loader it builds.
        this.parameterService = engine.getParameterService();
    }

    public String getTypeName() {
        return "bigquery_bulk";
    }

    public IDataWriter getDataWriter(String sourceNodeId, Channel channel, ISymmetricDialect symmetricDialect,
            TransformWriter transformWriter, List<IDatabaseWriterFilter> filters,
            List<IDatabaseWriterErrorHandler> errorHandlers, List<? extends Conflict> conflictSettings,
            List<ResolvedData> resolvedData) {
        // The cast throws ClassCastException for any target platform that is not a
        // BigQueryPlatform, the same test isPlatformSupported makes.
        BigQueryPlatform platform = (BigQueryPlatform) symmetricDialect.getTargetPlatform();
        return new BigQueryBulkLoader(symmetricDialect.getPlatform(), platform, symmetricDialect.getTablePrefix(),
                engine.getStagingManager(), filters, errorHandlers, parameterService, engine.getSecurityService(),
                buildParameterDatabaseWriterSettings(conflictSettings), platform.getBigQuery());
    }

    public boolean isPlatformSupported(IDatabasePlatform platform) {
        // An instanceof test, so subclasses of BigQueryPlatform also count and a null platform
        // gives false.
        return platform instanceof BigQueryPlatform;
    }
}
