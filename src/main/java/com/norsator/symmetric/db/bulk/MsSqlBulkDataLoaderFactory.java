/*
 * Builds a new MsSqlBcpDatabaseWriter on each getDataWriter call. At that moment it reads the
 * connection settings and every mssql.bulk.load switch from the parameter service, so changed
 * parameters take effect with the next writer. The constructor only caches the engine and its
 * parameter and security services. The channel supplies the row limit, and the conflict settings
 * are turned into the writer settings.
 */
package com.norsator.symmetric.db.bulk;

import java.util.List;

import org.apache.commons.text.StringEscapeUtils;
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

/**
 * Builds an MsSqlBcpDatabaseWriter, which loads batches through the SQL Server bcp utility with the
 * mssql.bulk.load.* settings. The connection settings come from the target.-prefixed parameters
 * in load-only mode; a user or password starting with "enc:" is decrypted.
 */
public class MsSqlBulkDataLoaderFactory extends AbstractDataLoaderFactory implements IDataLoaderFactory {

    private ISymmetricEngine engine;

    private ISecurityService securityService;

    public MsSqlBulkDataLoaderFactory(ISymmetricEngine engine) {
        this.engine = engine;
        this.parameterService = engine.getParameterService();
        this.securityService = engine.getSecurityService();
    }

    public String getTypeName() {
        return "mssql_bulk";
    }

    public IDataWriter getDataWriter(String sourceNodeId, Channel channel, ISymmetricDialect symmetricDialect,
            TransformWriter transformWriter, List<IDatabaseWriterFilter> filters,
            List<IDatabaseWriterErrorHandler> errorHandlers, List<? extends Conflict> conflictSettings,
            List<ResolvedData> resolvedData) {
        // With load.only set, the keys read become target.db.url, target.db.user and
        // target.db.password; otherwise they are db.url, db.user and db.password.
        String prefix = parameterService.is("load.only") ? "target." : "";
        String dbUrl = parameterService.getString(prefix + "db.url");
        String dbUser = decrypt(parameterService.getString(prefix + "db.user"));
        String dbPassword = decrypt(parameterService.getString(prefix + "db.password"));
        // The channel must be non-null, since its max batch size is passed on. The terminators are
        // unescaped, so the parameter text backslash-t becomes a tab. Each boolean switch defaults
        // to false when unset.
        return new MsSqlBcpDatabaseWriter(symmetricDialect.getPlatform(), symmetricDialect.getTargetPlatform(),
                symmetricDialect.getTablePrefix(), engine.getStagingManager(), filters, channel.getMaxBatchSize(),
                parameterService.is("mssql.bulk.load.fire.triggers", false),
                parameterService.getString("mssql.bulk.load.bcp.cmd"), dbUser, dbPassword, dbUrl,
                StringEscapeUtils.unescapeJava(parameterService.getString("mssql.bulk.load.field.terminator")),
                StringEscapeUtils.unescapeJava(parameterService.getString("mssql.bulk.load.row.terminator")),
                buildParameterDatabaseWriterSettings(conflictSettings),
                parameterService.is("mssql.bulk.load.bcp.use.instance", false),
                parameterService.is("mssql.bulk.load.bcp.keep.null.values", false),
                parameterService.is("mssql.bulk.load.bcp.trust.server.cert", false),
                parameterService.is("bcp.bulk.load.use.source.staging", false),
                parameterService.is("mssql.bulk.load.bcp.quoted.identifiers", false));
    }

    /**
     * Strips the enc: prefix and decrypts the rest; any other value, including null, is returned
     * unchanged.
     */
    protected String decrypt(String value) {
        if (value != null && value.startsWith("enc:")) {
            return securityService.decrypt(value.substring("enc:".length()));
        }
        return value;
    }

    public boolean isPlatformSupported(IDatabasePlatform platform) {
        // Matches on the name prefix alone, so any platform whose name begins with mssql is
        // accepted; a null name is rejected.
        return platform.getName() != null && platform.getName().startsWith("mssql");
    }
}
