/*
 * Supplies the "opensearch_bulk" data loader for platforms named "opensearch". The constructor
 * keeps the engine's parameter and security services. Each getDataWriter() call builds a new
 * OpenSearchDataWriter from those services, together with the dialect's platform, target platform
 * and table prefix and writer settings derived from the conflict settings.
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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OpenSearchBulkDataLoaderFactory extends AbstractDataLoaderFactory implements IDataLoaderFactory {
    protected final Logger log = LoggerFactory.getLogger(getClass());
    private ISecurityService securityService;

    public OpenSearchBulkDataLoaderFactory(ISymmetricEngine engine) {
        // Sets the parameterService field inherited from AbstractDataLoaderFactory.
        this.parameterService = engine.getParameterService();
        this.securityService = engine.getSecurityService();
    }

    @Override
    public String getTypeName() {
        return "opensearch_bulk";
    }

    @Override
    public IDataWriter getDataWriter(String sourceNodeId, ISymmetricDialect symmetricDialect, TransformWriter transformWriter, List<IDatabaseWriterFilter> filters,
                                     List<IDatabaseWriterErrorHandler> errorHandlers, List<? extends Conflict> conflictSettings, List<ResolvedData> resolvedData) {
        // Errors raised while building the writer reach the caller unchanged.
        return new OpenSearchDataWriter(symmetricDialect.getPlatform(), symmetricDialect.getTargetPlatform(),
                symmetricDialect.getTablePrefix(), buildParameterDatabaseWriterSettings(conflictSettings), this.parameterService, this.securityService);
    }


    @Override
    public boolean isPlatformSupported(IDatabasePlatform platform) {
        // The name must match exactly, case included; a null name gives false.
        return "opensearch".equals(platform.getName());
    }
}
