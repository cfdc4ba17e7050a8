/*
 * Supplies data writers that bulk load incoming batches into Exasol, under the type name
 * "exasol_bulk". It only claims platforms whose name is exactly "exasol". Each writer gets the
 * dialect's platform and target platform, its table prefix, the shared staging manager, the
 * channel's max batch size, a byte threshold for flushing, and settings built from the conflict
 * list, plus the filters.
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
import org.norsator.symmetric.io.stage.IStagingManager;
import org.norsator.symmetric.load.AbstractDataLoaderFactory;
import org.norsator.symmetric.load.IDataLoaderFactory;
import org.norsator.symmetric.model.Channel;

public class ExasolBulkDataLoaderFactory extends AbstractDataLoaderFactory implements IDataLoaderFactory {
    private IStagingManager stagingManager;

    public ExasolBulkDataLoaderFactory(ISymmetricEngine engine) {
        this.stagingManager = engine.getStagingManager();
        // The parameter service field comes from the base class and is set here because
        // getDataWriter reads the flush threshold from it.
        this.parameterService = engine.getParameterService();
    }

    public String getTypeName() {
        return "exasol_bulk";
    }

    public IDataWriter getDataWriter(final String sourceNodeId, Channel channel, ISymmetricDialect symmetricDialect, final TransformWriter transformWriter,
            List<IDatabaseWriterFilter> filters, List<IDatabaseWriterErrorHandler> errorHandlers, List<? extends Conflict> conflictSettings,
            List<ResolvedData> resolvedData) {
        // The writer flushes once this many bytes have been buffered; when the parameter is unset,
        // the default is 1,000,000,000 bytes.
        long maxBytesBeforeFlush = parameterService.getLong("bulk.load.max.bytes.before.flush", 1000000000L);
        return new ExasolBulkDatabaseWriter(symmetricDialect.getPlatform(), symmetricDialect.getTargetPlatform(), symmetricDialect.getTablePrefix(),
                stagingManager, channel.getMaxBatchSize(), maxBytesBeforeFlush,
                buildParameterDatabaseWriterSettings(conflictSettings), filters);
    }

    public boolean isPlatformSupported(IDatabasePlatform platform) {
        // The comparison is exact and case sensitive, and it is safe when the platform name is
        // null.
        return "exasol".equals(platform.getName());
    }
}
