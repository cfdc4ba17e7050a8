/*
 * Registers a data loader type that sends batches to SQL Server targets through Azure blob bulk
 * loading. The constructor pulls the staging, security and parameter services from the engine
 * once. Each getDataWriter call hands those services to a new MsSqlAzureBulkDatabaseWriter, along
 * with the dialect's source and target platforms, the table prefix, the filters, the error
 * handlers and settings built from the conflict list. isPlatformSupported offers this loader only
 * for platforms named mssql.
 */
package com.norsator.symmetric.db.bulk;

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
import org.norsator.symmetric.io.stage.IStagingManager;
import org.norsator.symmetric.load.AbstractDataLoaderFactory;
import org.norsator.symmetric.load.IDataLoaderFactory;
import org.norsator.symmetric.model.Channel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MsSqlAzureBulkDataLoaderFactory extends AbstractDataLoaderFactory implements IDataLoaderFactory {

    final protected Logger log = LoggerFactory.getLogger(getClass());
    protected ISymmetricEngine engine;
    private IStagingManager stagingManager;
    private ISecurityService securityService;

    /**
     * Caches the engine's services once, so every writer built later receives the same instances.
     * parameterService is not declared in this class; it is assigned here so it can be passed to
     * each writer.
     */
    public MsSqlAzureBulkDataLoaderFactory(ISymmetricEngine engine) {
        this.engine = engine;
        this.stagingManager = engine.getStagingManager();
        this.securityService = engine.getSecurityService();
        this.parameterService = engine.getParameterService();
    }

    @Override
    public String getTypeName() {
        return "azure_sql_bulk";
    }

    @Override
    public IDataWriter getDataWriter(String sourceNodeId, Channel channel, ISymmetricDialect symmetricDialect, TransformWriter transformWriter,
                                     List<IDatabaseWriterFilter> filters, List<IDatabaseWriterErrorHandler> errorHandlers,
                                     List<? extends Conflict> conflictSettings, List<ResolvedData> resolvedData) {

        // Builds a fresh writer on every call, so nothing from one batch's writer carries over to
        // the next. The conflict settings are turned into DatabaseWriterSettings each time by the
        // inherited helper.
        return new MsSqlAzureBulkDatabaseWriter(symmetricDialect.getPlatform(), symmetricDialect.getTargetPlatform(), channel,
            symmetricDialect.getTablePrefix(), stagingManager, filters, errorHandlers, parameterService, securityService, buildParameterDatabaseWriterSettings(
                conflictSettings), engine.getContextService());
    }

    @Override
    public boolean isPlatformSupported(IDatabasePlatform platform) {
        // This is an exact, case-sensitive comparison, so a platform reporting any other name,
        // even one differing only in case, is rejected.
        return "mssql".equals(platform.getName());
    }

}
