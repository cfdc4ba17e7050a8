/*
 * Produces Elasticsearch bulk writers from the dialect's platforms, table prefix, conflict-derived
 * settings and the engine's parameter and security services, with guarded construction. A failure
 * while building the writer is logged as a warning and then rethrown, with checked exceptions
 * wrapped in RuntimeException so callers see only unchecked errors. Platform support is decided by
 * an exact match on the name "elasticsearch".
 */
package com.norsator.symmetric.db.elasticsearch;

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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ElasticSearchDataLoaderFactory extends AbstractDataLoaderFactory implements IDataLoaderFactory {

    protected final Logger log = LoggerFactory.getLogger(getClass());

    private ISecurityService securityService;

    public ElasticSearchDataLoaderFactory(ISymmetricEngine engine) {
        this.parameterService = engine.getParameterService();
        this.securityService = engine.getSecurityService();
    }

    @Override
    public String getTypeName() {
        return "elasticsearch_bulk";
    }

    @Override
    public IDataWriter getDataWriter(String sourceNodeId, ISymmetricDialect symmetricDialect,
            TransformWriter transformWriter, List<IDatabaseWriterFilter> filters,
            List<IDatabaseWriterErrorHandler> errorHandlers, List<? extends Conflict> conflictSettings,
            List<ResolvedData> resolvedData) {
        // Everything the writer receives comes from the dialect, the conflict settings and the two
        // services stored by the constructor.
        try {
            return new ElasticSearchBulkWriter(symmetricDialect.getPlatform(),
                    symmetricDialect.getTargetPlatform(), symmetricDialect.getTablePrefix(),
                    buildParameterDatabaseWriterSettings(conflictSettings), parameterService,
                    securityService);
        } catch (Exception e) {
            log.warn("Failed to create the elasticsearch database writer.", e);
            // A RuntimeException is rethrown as is, keeping its type; any other exception is
            // wrapped with itself as the cause.
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            } else {
                throw new RuntimeException(e);
            }
        }
    }

    @Override
    public boolean isPlatformSupported(IDatabasePlatform platform) {
        // Exact, case-sensitive name check; a null name gives false.
        return "elasticsearch".equals(platform.getName());
    }

}
