/*
 * Registers the writer under the type name "teradata_bulk" and accepts a platform only when its
 * name starts with "teradata". No staging manager or security service is involved. Filters and
 * error handlers are stored in the settings object, and JdbcBatchBulkDatabaseWriter receives only
 * the two platforms, the table prefix and those settings. The source node id, channel, transform
 * writer and resolved data are not used.
 */
package com.norsator.symmetric.db.bulk;

import java.util.List;

import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.db.ISymmetricDialect;
import org.norsator.symmetric.io.data.IDataWriter;
import org.norsator.symmetric.io.data.writer.Conflict;
import org.norsator.symmetric.io.data.writer.DatabaseWriterSettings;
import org.norsator.symmetric.io.data.writer.IDatabaseWriterErrorHandler;
import org.norsator.symmetric.io.data.writer.IDatabaseWriterFilter;
import org.norsator.symmetric.io.data.writer.ResolvedData;
import org.norsator.symmetric.io.data.writer.TransformWriter;
import org.norsator.symmetric.load.AbstractDataLoaderFactory;
import org.norsator.symmetric.load.IDataLoaderFactory;
import org.norsator.symmetric.model.Channel;
import org.norsator.symmetric.io.JdbcBatchBulkDatabaseWriter;

/**
 * Bulk loading for Teradata goes through JDBC batches, which the Teradata driver turns into a
 * FastLoad when the connection asks for it (TYPE=FASTLOAD in the URL).
 */
public class TeradataBulkDataLoaderFactory extends AbstractDataLoaderFactory implements IDataLoaderFactory {

    public TeradataBulkDataLoaderFactory(ISymmetricEngine engine) {
        // The engine itself is not kept, since only the parameter service is needed, by
        // buildParameterDatabaseWriterSettings.
        this.parameterService = engine.getParameterService();
    }

    public String getTypeName() {
        return "teradata_bulk";
    }

    public IDataWriter getDataWriter(String sourceNodeId, Channel channel, ISymmetricDialect symmetricDialect,
            TransformWriter transformWriter, List<IDatabaseWriterFilter> filters,
            List<IDatabaseWriterErrorHandler> errorHandlers, List<? extends Conflict> conflictSettings,
            List<ResolvedData> resolvedData) {
        DatabaseWriterSettings settings = buildParameterDatabaseWriterSettings(conflictSettings);
        // The writer's constructor takes no separate filter or handler lists, so they reach it
        // only through the settings.
        settings.setDatabaseWriterFilters(filters);
        settings.setDatabaseWriterErrorHandlers(errorHandlers);
        return new JdbcBatchBulkDatabaseWriter(symmetricDialect.getPlatform(), symmetricDialect.getTargetPlatform(),
                symmetricDialect.getTablePrefix(), settings);
    }

    public boolean isPlatformSupported(IDatabasePlatform platform) {
        // A null name returns false rather than throwing.
        return platform.getName() != null && platform.getName().startsWith("teradata");
    }
}
