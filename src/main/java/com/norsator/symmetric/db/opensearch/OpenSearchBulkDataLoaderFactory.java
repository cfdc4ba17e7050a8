/*
 * Supplies the bulk OpenSearch writer to the loading framework. The constructor takes the
 * parameter and security services from the engine. Each getDataWriter call then builds a fresh
 * OpenSearchBulkDatabaseWriter from the dialect's platforms, table prefix and conflict-derived
 * settings, and hands both services on so the writer can read and decrypt its signing keys.
 * Platform support is decided by the platform name alone.
 */
package com.norsator.symmetric.db.opensearch;

import java.util.List;

import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.security.ISecurityService;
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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OpenSearchBulkDataLoaderFactory extends AbstractDataLoaderFactory implements IDataLoaderFactory {

    final protected Logger log = LoggerFactory.getLogger(getClass());
    private ISecurityService securityService;

    /**
     * Stores the inherited parameterService field as well, since getDataWriter passes it to every
     * writer it builds.
     */
    public OpenSearchBulkDataLoaderFactory(ISymmetricEngine engine) {
        this.parameterService = engine.getParameterService();
        this.securityService = engine.getSecurityService();
    }

    public String getTypeName() {
        return "opensearch_bulk";
    }

    public IDataWriter getDataWriter(String sourceNodeId, Channel channel, ISymmetricDialect symmetricDialect, TransformWriter transformWriter, List<IDatabaseWriterFilter> filters,
            List<IDatabaseWriterErrorHandler> errorHandlers, List<? extends Conflict> conflictSettings, List<ResolvedData> resolvedData) {
        // Each call creates a new writer, and so a new HTTP client. sourceNodeId, channel,
        // transformWriter, filters, errorHandlers and resolvedData are not passed on.
        return new OpenSearchBulkDatabaseWriter(symmetricDialect.getPlatform(), symmetricDialect.getTargetPlatform(),
                symmetricDialect.getTablePrefix(), buildParameterDatabaseWriterSettings(conflictSettings), parameterService, securityService);
    }

    public boolean isPlatformSupported(IDatabasePlatform platform) {
        // The comparison is exact and case-sensitive, and a platform whose name is null counts as
        // unsupported.
        return "opensearch".equals(platform.getName());
    }

}
