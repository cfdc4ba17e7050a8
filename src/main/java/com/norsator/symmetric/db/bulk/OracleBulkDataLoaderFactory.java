/*
 * Turns parameters into one OracleBulkDatabaseWriter per getDataWriter call, reading each setting
 * afresh on every call, so a changed parameter reaches the next writer built. Credentials come
 * from target.db.user and target.db.password when load.only is on, otherwise from db.user and
 * db.password, and both pass through decrypt. The field and line terminators are Java-unescaped,
 * so a configured backslash-t becomes a tab character. The factory is offered under oracle_bulk
 * and only for platforms named exactly oracle.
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
 * Builds an OracleBulkDatabaseWriter that loads staged inserts through SQL*Loader (sqlldr, oracle.bulk.load.sqlldr.cmd) with the oracle.bulk.load.* settings; oracle.bulk.load.ezconnect names the database to connect to.
 * The user and password are the target's; a value starting with "enc:" is decrypted.
 */
public class OracleBulkDataLoaderFactory extends AbstractDataLoaderFactory implements IDataLoaderFactory {

    /**
     * Kept so each new writer gets the engine's staging manager at build time.
     */
    private ISymmetricEngine engine;

    /**
     * Used by decrypt and passed on to every writer.
     */
    private ISecurityService securityService;

    public OracleBulkDataLoaderFactory(ISymmetricEngine engine) {
        this.engine = engine;
        this.parameterService = engine.getParameterService();
        this.securityService = engine.getSecurityService();
    }

    public String getTypeName() {
        return "oracle_bulk";
    }

    public IDataWriter getDataWriter(String sourceNodeId, Channel channel, ISymmetricDialect symmetricDialect,
            TransformWriter transformWriter, List<IDatabaseWriterFilter> filters,
            List<IDatabaseWriterErrorHandler> errorHandlers, List<? extends Conflict> conflictSettings,
            List<ResolvedData> resolvedData) {
        // The channel is dropped; both overloads build the same writer.
        return getDataWriter(sourceNodeId, symmetricDialect, transformWriter, filters, errorHandlers, conflictSettings,
                resolvedData);
    }

    public IDataWriter getDataWriter(String sourceNodeId, ISymmetricDialect symmetricDialect,
            TransformWriter transformWriter, List<IDatabaseWriterFilter> filters,
            List<IDatabaseWriterErrorHandler> errorHandlers, List<? extends Conflict> conflictSettings,
            List<ResolvedData> resolvedData) {
        // With load.only the target connection is configured under target.*, so the credentials
        // are read from there.
        String prefix = parameterService.is("load.only") ? "target." : "";
        String dbUser = decrypt(parameterService.getString(prefix + "db.user"));
        String dbPassword = decrypt(parameterService.getString(prefix + "db.password"));
        // The default line terminator, the two characters backslash and n, unescapes to one
        // newline character, while the default field terminator | passes unchanged. An unset
        // charset stays null, and the writer then adds no CHARACTERSET line.
        return new OracleBulkDatabaseWriter(symmetricDialect.getPlatform(), symmetricDialect.getTargetPlatform(),
                symmetricDialect.getTablePrefix(), engine.getStagingManager(), filters, errorHandlers, parameterService,
                securityService, buildParameterDatabaseWriterSettings(conflictSettings),
                parameterService.getString("oracle.bulk.load.sqlldr.cmd", "sqlldr"), parameterService.getString("oracle.bulk.load.sqlldr.options"), dbUser, dbPassword,
                parameterService.getString("oracle.bulk.load.ezconnect"), StringEscapeUtils.unescapeJava(parameterService.getString("oracle.bulk.load.field.terminator", "|")),
                StringEscapeUtils.unescapeJava(parameterService.getString("oracle.bulk.load.line.terminator", "\\n")), parameterService.getString("oracle.bulk.load.sqlldr.infile.charset"));
    }

    /**
     * Only the text after the enc: prefix goes to the security service; null and unprefixed values
     * come back unchanged.
     */
    protected String decrypt(String value) {
        if (value != null && value.startsWith("enc:")) {
            return securityService.decrypt(value.substring("enc:".length()));
        }
        return value;
    }

    public boolean isPlatformSupported(IDatabasePlatform platform) {
        // Case-sensitive exact match; a null platform name gives false.
        return "oracle".equals(platform.getName());
    }
}
