/*
 * Supplies an OpenSearchBulkDatabaseWriter for each getDataWriter call, built from the dialect's
 * platforms, table prefix and conflict settings plus the engine's parameter and security services.
 * It uses the same type name and the same platform-name test as the bulk factory. Construction
 * failures are logged as a warning and rethrown as unchecked exceptions.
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

public class OpenSearchDataLoaderFactory extends AbstractDataLoaderFactory implements IDataLoaderFactory {

    final protected Logger log = LoggerFactory.getLogger(getClass());
    private ISecurityService securityService;

    /**
     * Both services are taken from the engine once and shared by every writer this factory
     * creates.
     */
    public OpenSearchDataLoaderFactory(ISymmetricEngine engine) {
        this.parameterService = engine.getParameterService();
        this.securityService = engine.getSecurityService();
    }

    public String getTypeName() {
        return "opensearch_bulk";
    }

    public IDataWriter getDataWriter(String sourceNodeId, Channel channel, ISymmetricDialect symmetricDialect, TransformWriter transformWriter, List<IDatabaseWriterFilter> filters,
            List<IDatabaseWriterErrorHandler> errorHandlers, List<? extends Conflict> conflictSettings, List<ResolvedData> resolvedData) {
        // A new writer and client are built per call; any failure in the writer's constructor,
        // such as the cast of a target platform that is not an OpenSearchPlatform, is logged here
        // before it propagates.
        try {
            return new OpenSearchBulkDatabaseWriter(symmetricDialect.getPlatform(), symmetricDialect.getTargetPlatform(),
                symmetricDialect.getTablePrefix(), buildParameterDatabaseWriterSettings(conflictSettings), parameterService, securityService);
        } catch (Exception e) {
            log.warn("Failed to create the OpenSearch database writer.", e);
            // RuntimeExceptions are rethrown as they are; checked ones are wrapped, since
            // getDataWriter declares none.
            if (e instanceof RuntimeException) {
                throw (RuntimeException)e;
            } else {
                throw new RuntimeException(e);
            }
        }
    }

    public boolean isPlatformSupported(IDatabasePlatform platform) {
        // The name must match exactly and case-sensitively; a null name means unsupported.
        return "opensearch".equals(platform.getName());
    }

}
