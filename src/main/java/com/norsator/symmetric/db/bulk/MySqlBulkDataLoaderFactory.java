/*
 * Builds a new MySqlBulkDatabaseWriter on each getDataWriter call from the dialect's two platforms
 * and table prefix, the engine's staging manager and security service, and the channel's max batch
 * size. Both mysql.bulk.load switches are read on every call, so changes apply to the next writer.
 * isPlatformSupported limits use to platforms whose names begin with mysql, mariadb or
 * singlestore.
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
import org.norsator.symmetric.load.AbstractDataLoaderFactory;
import org.norsator.symmetric.load.IDataLoaderFactory;
import org.norsator.symmetric.model.Channel;

/**
 * Builds a MySqlBulkDatabaseWriter, which loads staged inserts with LOAD DATA. With
 * mysql.bulk.load.local (the default) the file is sent by the client; mysql.bulk.load.replace
 * makes rows with an existing key replace the old ones.
 */
public class MySqlBulkDataLoaderFactory extends AbstractDataLoaderFactory implements IDataLoaderFactory {

    private ISymmetricEngine engine;

    public MySqlBulkDataLoaderFactory(ISymmetricEngine engine) {
        this.engine = engine;
        this.parameterService = engine.getParameterService();
    }

    public String getTypeName() {
        return "mysql_bulk";
    }

    public IDataWriter getDataWriter(String sourceNodeId, Channel channel, ISymmetricDialect symmetricDialect,
            TransformWriter transformWriter, List<IDatabaseWriterFilter> filters,
            List<IDatabaseWriterErrorHandler> errorHandlers, List<? extends Conflict> conflictSettings,
            List<ResolvedData> resolvedData) {
        // The channel must be non-null, since its max batch size is passed on; the local switch
        // defaults to true and replace to false.
        return new MySqlBulkDatabaseWriter(symmetricDialect.getPlatform(), symmetricDialect.getTargetPlatform(),
                symmetricDialect.getTablePrefix(), engine.getStagingManager(), filters, errorHandlers, parameterService,
                engine.getSecurityService(), buildParameterDatabaseWriterSettings(conflictSettings),
                channel.getMaxBatchSize(), parameterService.is("mysql.bulk.load.local", true),
                parameterService.is("mysql.bulk.load.replace", false));
    }

    public boolean isPlatformSupported(IDatabasePlatform platform) {
        // Prefix checks accept any name that starts with one of the three words, such as mysql
        // followed by a version; a null name returns false.
        return platform.getName() != null
                && (platform.getName().startsWith("mysql") || platform.getName().startsWith("mariadb")
                        || platform.getName().startsWith("singlestore"));
    }
}
