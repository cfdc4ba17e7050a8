/*
 * Supplies the S3 data writer to the load pipeline for platforms named "S3". The factory takes the
 * parameter, security and staging services from the engine, either in the constructor or later
 * through setSymmetricEngine. It passes them, with the dialect's platforms, table prefix and the
 * channel, into each new S3DatabaseWriter. Errors while building a writer are logged and rethrown
 * as unchecked exceptions.
 */
package com.norsator.symmetric.db.s3;

import java.util.List;

import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.security.ISecurityService;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.db.ISymmetricDialect;
import org.norsator.symmetric.ext.ISymmetricEngineAware;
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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates the Amazon S3 {@link IDataWriter}
 */
public class S3DataLoaderFactory extends AbstractDataLoaderFactory implements IDataLoaderFactory, ISymmetricEngineAware {
    protected final Logger log = LoggerFactory.getLogger(getClass());
    /**
     * Null until setSymmetricEngine runs, so the no-argument constructor needs that call before
     * getDataWriter is used.
     */
    private ISecurityService securityService;
    private IStagingManager stagingManager;


    public S3DataLoaderFactory(ISymmetricEngine symmetricEngine) {
        setSymmetricEngine(symmetricEngine);
    }

    /**
     * Used when the factory is loaded as an extension point; the engine is handed in afterwards.
     */
    public S3DataLoaderFactory() {
    }

    public void setSymmetricEngine(ISymmetricEngine symmetricEngine) {
        // parameterService is a field inherited from the base factory, so it is filled here
        // together with the two local fields.
        this.parameterService = symmetricEngine.getParameterService();
        this.securityService = symmetricEngine.getSecurityService();
        this.stagingManager = symmetricEngine.getStagingManager();
    }

    public String getTypeName() {
        return "S3";
    }

    /**
     * Only the dialect and channel are used here. The transform writer, filters, error handlers,
     * conflict settings and resolved data are not passed on, and the writer settings argument is
     * null.
     */
    public IDataWriter getDataWriter(String sourceNodeId, Channel channel,
            ISymmetricDialect symmetricDialect, TransformWriter transformWriter,
            List<IDatabaseWriterFilter> filters, List<IDatabaseWriterErrorHandler> errorHandlers,
            List<? extends Conflict> conflictSettings,
            List<ResolvedData> resolvedData) {
        try {
            return new S3DatabaseWriter(
                    symmetricDialect.getPlatform(),
                    symmetricDialect.getTargetPlatform(), channel, symmetricDialect.getTablePrefix(),
                    null, parameterService, securityService, stagingManager);
        } catch (Exception e) {
            log.warn("Failed to create the Amazon S3 database writer.", e);
            // Unchecked exceptions are rethrown as they are, and checked ones are wrapped, so the
            // method needs no throws clause.
            if (e instanceof RuntimeException) {
                throw (RuntimeException)e;
            }
            throw new RuntimeException(e);
        }
    }

    public boolean isPlatformSupported(IDatabasePlatform platform) {
        // Compares against the exact name returned by S3Platform.getName, case included.
        return "S3".equals(platform.getName());
    }

}
