/*
 * Registers the writer under the type name "tibero_bulk" and accepts a platform only when its name
 * is exactly "tibero". The channel-taking getDataWriter drops the channel and delegates to an
 * overload, which reads the database user and password, decrypts them if needed, and passes them
 * to OracleBulkDatabaseWriter. The tbLoader command, options, database name and terminators come
 * from parameters. The terminators are unescaped from Java escape text first.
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
 * Builds an OracleBulkDatabaseWriter that loads staged inserts through Tibero's tbLoader (tibero.bulk.load.tbloader.cmd), which reads SQL*Loader control files, with the tibero.bulk.load.* settings; tibero.bulk.load.dbname names the database to connect to.
 * The user and password are the target's; a value starting with "enc:" is decrypted.
 */
public class TiberoBulkDataLoaderFactory extends AbstractDataLoaderFactory implements IDataLoaderFactory {

    private ISymmetricEngine engine;

    /**
     * Used only by decrypt to turn "enc:" values into plain text.
     */
    private ISecurityService securityService;

    public TiberoBulkDataLoaderFactory(ISymmetricEngine engine) {
        this.engine = engine;
        this.parameterService = engine.getParameterService();
        this.securityService = engine.getSecurityService();
    }

    public String getTypeName() {
        return "tibero_bulk";
    }

    public IDataWriter getDataWriter(String sourceNodeId, Channel channel, ISymmetricDialect symmetricDialect,
            TransformWriter transformWriter, List<IDatabaseWriterFilter> filters,
            List<IDatabaseWriterErrorHandler> errorHandlers, List<? extends Conflict> conflictSettings,
            List<ResolvedData> resolvedData) {
        // The overload without a channel can also be called directly by code that has no channel.
        return getDataWriter(sourceNodeId, symmetricDialect, transformWriter, filters, errorHandlers, conflictSettings,
                resolvedData);
    }

    public IDataWriter getDataWriter(String sourceNodeId, ISymmetricDialect symmetricDialect,
            TransformWriter transformWriter, List<IDatabaseWriterFilter> filters,
            List<IDatabaseWriterErrorHandler> errorHandlers, List<? extends Conflict> conflictSettings,
            List<ResolvedData> resolvedData) {
        // When load.only is true, the credentials come from target.db.user and target.db.password,
        // otherwise from db.user and db.password.
        String prefix = parameterService.is("load.only") ? "target." : "";
        // The user and password are decrypted separately, so either one may be encrypted while the
        // other is plain.
        String dbUser = decrypt(parameterService.getString(prefix + "db.user"));
        String dbPassword = decrypt(parameterService.getString(prefix + "db.password"));
        return new OracleBulkDatabaseWriter(symmetricDialect.getPlatform(), symmetricDialect.getTargetPlatform(),
                symmetricDialect.getTablePrefix(), engine.getStagingManager(), filters, errorHandlers, parameterService,
                securityService, buildParameterDatabaseWriterSettings(conflictSettings),
                parameterService.getString("tibero.bulk.load.tbloader.cmd", "tbloader"), parameterService.getString("tibero.bulk.load.tbloader.options"), dbUser, dbPassword,
                parameterService.getString("tibero.bulk.load.dbname"), StringEscapeUtils.unescapeJava(parameterService.getString("tibero.bulk.load.field.terminator", "|")),
                StringEscapeUtils.unescapeJava(parameterService.getString("tibero.bulk.load.line.terminator", "\\n")), null);
    }

    protected String decrypt(String value) {
        // For example, "enc:abc" gives the decryption of "abc". A null value or one without the
        // prefix is returned as it is.
        if (value != null && value.startsWith("enc:")) {
            return securityService.decrypt(value.substring("enc:".length()));
        }
        return value;
    }

    public boolean isPlatformSupported(IDatabasePlatform platform) {
        // The match is exact and case-sensitive, so "Tibero" or "tibero6" is rejected. Calling
        // equals on the literal makes a null name return false.
        return "tibero".equals(platform.getName());
    }
}
