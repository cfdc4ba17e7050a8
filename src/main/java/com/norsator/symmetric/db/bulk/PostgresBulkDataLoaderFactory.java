/*
 * Builds a new PostgresBulkDatabaseWriter on each getDataWriter call, offered under postgres_bulk
 * for any platform whose name starts with postgres.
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
 * Builds a PostgresBulkDatabaseWriter, which streams inserts through COPY; postgres.bulk.copy.binary
 * switches the stream to the binary format.
 */
public class PostgresBulkDataLoaderFactory extends AbstractDataLoaderFactory implements IDataLoaderFactory {

    public PostgresBulkDataLoaderFactory(ISymmetricEngine engine) {
        // Only the parameter service is kept; the engine itself is not stored.
        this.parameterService = engine.getParameterService();
    }

    public String getTypeName() {
        return "postgres_bulk";
    }

    public IDataWriter getDataWriter(String sourceNodeId, Channel channel, ISymmetricDialect symmetricDialect,
            TransformWriter transformWriter, List<IDatabaseWriterFilter> filters,
            List<IDatabaseWriterErrorHandler> errorHandlers, List<? extends Conflict> conflictSettings,
            List<ResolvedData> resolvedData) {
        // Of the handler lists only the filters reach the writer; error handlers, transform writer
        // and resolved data are not passed on. The channel's max batch size goes in, and binary
        // mode is off unless the parameter is set.
        return new PostgresBulkDatabaseWriter(symmetricDialect.getPlatform(), symmetricDialect.getTargetPlatform(),
                symmetricDialect.getTablePrefix(), buildParameterDatabaseWriterSettings(conflictSettings),
                channel.getMaxBatchSize(), filters, parameterService.is("postgres.bulk.copy.binary", false));
    }

    public boolean isPlatformSupported(IDatabasePlatform platform) {
        // Case-sensitive prefix match; a null name gives false.
        return platform.getName() != null && platform.getName().startsWith("postgres");
    }
}
