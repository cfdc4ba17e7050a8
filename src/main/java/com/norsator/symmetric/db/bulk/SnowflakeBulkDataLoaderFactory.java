/*
 * Registers the writer under the type name "snowflake_bulk" and accepts a platform only when its
 * name starts with "snowflake". getDataWriter passes the writer the dialect's source and target
 * platforms and table prefix, the engine's staging manager and security service, and settings
 * built from the conflict settings. It does not use the source node id, transform writer or
 * resolved data.
 */
package com.norsator.symmetric.db.bulk;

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
 * Builds a SnowflakeBulkDatabaseWriter, which stages inserts in cloud storage and loads them with the
 * target's COPY command.
 */
public class SnowflakeBulkDataLoaderFactory extends AbstractDataLoaderFactory implements IDataLoaderFactory {

    /**
     * Kept so that each getDataWriter call can fetch the staging manager and security service from
     * the engine.
     */
    private ISymmetricEngine engine;

    public SnowflakeBulkDataLoaderFactory(ISymmetricEngine engine) {
        this.engine = engine;
        // parameterService is inherited and must be set here, because
        // buildParameterDatabaseWriterSettings and the writer both read it.
        this.parameterService = engine.getParameterService();
    }

    public String getTypeName() {
        return "snowflake_bulk";
    }

    public IDataWriter getDataWriter(String sourceNodeId, Channel channel, ISymmetricDialect symmetricDialect,
            TransformWriter transformWriter, List<IDatabaseWriterFilter> filters,
            List<IDatabaseWriterErrorHandler> errorHandlers, List<? extends Conflict> conflictSettings,
            List<ResolvedData> resolvedData) {
        return new SnowflakeBulkDatabaseWriter(symmetricDialect.getPlatform(), symmetricDialect.getTargetPlatform(), channel,
                symmetricDialect.getTablePrefix(), engine.getStagingManager(), filters, errorHandlers, parameterService,
                engine.getSecurityService(), buildParameterDatabaseWriterSettings(conflictSettings));
    }

    public boolean isPlatformSupported(IDatabasePlatform platform) {
        // This is a prefix match, so any name beginning with "snowflake" is accepted. A null name
        // returns false rather than throwing.
        return platform.getName() != null && platform.getName().startsWith("snowflake");
    }
}
