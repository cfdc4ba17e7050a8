/*
 * Plugs a Cosmos bulk loader into the data-loader framework under the type name "cosmos_bulk". The
 * loader applies only to a platform named "cosmos". Each request gets a new CosmosBulkDataWriter
 * built from the dialect's own platform, its target platform and its table prefix. The channel,
 * filters, error handlers, conflict settings, transform writer and resolved data are not passed
 * on.
 */
package com.norsator.symmetric.db.cosmos;

import java.util.List;

import org.norsator.db.platform.IDatabasePlatform;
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

public class CosmosDataLoaderFactory extends AbstractDataLoaderFactory implements IDataLoaderFactory {

    @Override
    public String getTypeName() {
        return "cosmos_bulk";
    }

    @Override
    public IDataWriter getDataWriter(String sourceNodeId, Channel channel, ISymmetricDialect symmetricDialect, TransformWriter transformWriter,
            List<IDatabaseWriterFilter> filters, List<IDatabaseWriterErrorHandler> errorHandlers, List<? extends Conflict> conflictSettings,
            List<ResolvedData> resolvedData) {

        // A new writer per call means no two loads share a row buffer or bulk executor.
        return new CosmosBulkDataWriter(symmetricDialect.getPlatform(), symmetricDialect.getTargetPlatform(), symmetricDialect.getTablePrefix());
    }

    @Override
    public boolean isPlatformSupported(IDatabasePlatform platform) {
        // An exact, case-sensitive match; putting the literal first gives false rather than an
        // exception when the name is null.
        return "cosmos".equals(platform.getName());
    }
}
