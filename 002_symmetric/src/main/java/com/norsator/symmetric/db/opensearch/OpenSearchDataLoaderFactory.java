/*
 * Supplies an OpenSearch data loader, reporting the type name "opensearch_bulk", for platforms
 * named "opensearch". Each getDataWriter() call builds a new OpenSearchDataWriter from the
 * dialect's platform, target platform and table prefix. It also passes writer settings derived
 * from the conflict settings and the parameter and security services kept at construction. A
 * failure while building the writer is logged and rethrown as an unchecked exception.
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

public class OpenSearchDataLoaderFactory extends AbstractDataLoaderFactory implements IDataLoaderFactory {
    protected final Logger log = LoggerFactory.getLogger(getClass());
    private ISecurityService securityService;

    public OpenSearchDataLoaderFactory(ISymmetricEngine engine) {
        // Sets the inherited parameterService field, which is passed to each writer that
        // getDataWriter() builds.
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
        try {
            return new OpenSearchDataWriter(symmetricDialect.getPlatform(), symmetricDialect.getTargetPlatform(),
                    symmetricDialect.getTablePrefix(), buildParameterDatabaseWriterSettings(conflictSettings), parameterService, securityService);
        } catch (Exception e) {
            log.warn("Failed to create the OpenSearch database writer.", e);
            // Runtime exceptions are rethrown as they are, keeping their type, while checked ones
            // are wrapped in RuntimeException. The caller therefore only sees unchecked
            // exceptions.
            if (e instanceof RuntimeException)
                throw (RuntimeException)e;
            else
                throw new RuntimeException(e);
        }
    }


    @Override
    public boolean isPlatformSupported(IDatabasePlatform platform) {
        // An exact, case-sensitive name match; a null name gives false.
        return "opensearch".equals(platform.getName());
    }
}
