/*
 * Creates the ASE bulk loading writer. Connection settings, the bcp executable and the terminators
 * are read from engine parameters and passed into an AseBulkDatabaseWriter, together with the
 * dialect's platforms and the staging manager. The factory registers under the type name ase_bulk
 * and accepts only platforms named ase.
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

public class AseBulkDataLoaderFactory extends AbstractDataLoaderFactory implements IDataLoaderFactory {

    private ISymmetricEngine engine;

    private ISecurityService securityService;

    public AseBulkDataLoaderFactory(ISymmetricEngine engine) {
        this.engine = engine;
        // parameterService is an inherited field, and getDataWriter reads every setting through
        // it.
        this.parameterService = engine.getParameterService();
        this.securityService = engine.getSecurityService();
    }

    public String getTypeName() {
        return "ase_bulk";
    }

    public IDataWriter getDataWriter(String sourceNodeId, Channel channel,
            ISymmetricDialect symmetricDialect, TransformWriter transformWriter,
            List<IDatabaseWriterFilter> filters, List<IDatabaseWriterErrorHandler> errorHandlers,
            List<? extends Conflict> conflictSettings, List<ResolvedData> resolvedData) {
        // The channel's maximum batch size becomes both the writer's flush threshold and the bcp
        // batch size.
        int maxRowsBeforeFlush = channel.getMaxBatchSize();
        String prefix = "";
        // In load-only mode the target connection keys are used, so db.url becomes target.db.url,
        // and the same applies to the user and password.
        if (parameterService.is("load.only")) {
            prefix = "target.";
        }

        String dbUrl = parameterService.getString(prefix + "db.url");
        String dbUser = parameterService.getString(prefix + "db.user");
        // A value prefixed enc: is decrypted after the prefix is removed, so enc:abc is passed to
        // decrypt as abc. A null or unprefixed value passes through unchanged.
        if (dbUser != null && dbUser.startsWith("enc:")) {
            dbUser = securityService.decrypt(dbUser.substring("enc:".length()));
        }

        String dbPassword = parameterService.getString(prefix + "db.password");
        if (dbPassword != null && dbPassword.startsWith("enc:")) {
            dbPassword = securityService.decrypt(dbPassword.substring("enc:".length()));
        }

        String bcpPath = parameterService.getString("ase.bulk.load.bcp.cmd");
        String rowTerminator = StringEscapeUtils.unescapeJava(parameterService
                .getString("ase.bulk.load.row.terminator"));
        String fieldTerminator = StringEscapeUtils.unescapeJava(parameterService
                .getString("ase.bulk.load.field.terminator"));
        // This key starts with bcp, not ase, unlike the other bulk settings read here.
        boolean useSourceStaging = parameterService
                .is("bcp.bulk.load.use.source.staging");

        // The dialect's own platform and its target platform are passed separately, and the writer
        // builds its bcp command against the target one.
        return new AseBulkDatabaseWriter(symmetricDialect.getPlatform(),
                symmetricDialect.getTargetPlatform(), symmetricDialect.getTablePrefix(),
                engine.getStagingManager(), filters, maxRowsBeforeFlush,
                buildParameterDatabaseWriterSettings(conflictSettings), bcpPath, dbUser, dbPassword,
                dbUrl, fieldTerminator, rowTerminator, useSourceStaging);

    }

    public boolean isPlatformSupported(IDatabasePlatform platform) {
        // The name must match exactly, including case.
        return "ase".equals(platform.getName());
    }

}
