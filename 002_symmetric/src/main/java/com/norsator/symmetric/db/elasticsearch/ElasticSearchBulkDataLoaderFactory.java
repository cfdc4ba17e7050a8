/*
 * Supplies bulk writers for loading into Elasticsearch. The constructor keeps the engine's
 * parameter and security services. getDataWriter combines them with the dialect's platforms, table
 * prefix and settings derived from the conflict list. isPlatformSupported accepts a platform only
 * when its name is exactly "elasticsearch".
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

public class ElasticSearchBulkDataLoaderFactory extends AbstractDataLoaderFactory implements IDataLoaderFactory {

    protected final Logger log = LoggerFactory.getLogger(getClass());

    private ISecurityService securityService;

    public ElasticSearchBulkDataLoaderFactory(ISymmetricEngine engine) {
        // parameterService is a field inherited from AbstractDataLoaderFactory; it is set here and
        // handed to every writer.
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
        // A new writer is built on each call. The source node id, transform writer, filters, error
        // handlers and resolved data are not passed on.
        return new ElasticSearchBulkWriter(symmetricDialect.getPlatform(), symmetricDialect
                .getTargetPlatform(), symmetricDialect.getTablePrefix(),
                buildParameterDatabaseWriterSettings(conflictSettings), parameterService, securityService);
    }

    @Override
    public boolean isPlatformSupported(IDatabasePlatform platform) {
        // Case-sensitive match; a null name returns false rather than throwing.
        return "elasticsearch".equals(platform.getName());
    }

}
