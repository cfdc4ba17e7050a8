/*
 * Sets up an MS SQL Server bulk-load writer. The constructor passes the shared writer setup to
 * BcpDatabaseWriter. It then configures an MsSqlBcpCommand with connection, trigger,
 * null-handling, certificate, identifier, code-page, terminator, batch-size and credential
 * options. It stores that command in the inherited bcpCommand field, which the parent writer holds
 * from then on.
 */
package com.norsator.symmetric.db.bulk;

import de.schlichtherle.util.ObfuscatedString;

import java.util.List;

import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.symmetric.io.data.writer.DatabaseWriterSettings;
import org.norsator.symmetric.io.data.writer.IDatabaseWriterFilter;
import org.norsator.symmetric.io.stage.IStagingManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MsSqlBcpDatabaseWriter extends BcpDatabaseWriter {

    /**
     * The logger's name is the string that toString builds from the long array when the class
     * loads.
     */
    private static final Logger log = LoggerFactory.getLogger(new ObfuscatedString(new long[]{-3661537207703510776L,
            553272674561819473L, -1540694192083065574L, 7621564216976882954L, -2598420871704651130L,
            -6276347500138608681L, 5051307450989677303L, 6684997097008412261L}).toString());

    public MsSqlBcpDatabaseWriter(IDatabasePlatform symmetricPlatform, IDatabasePlatform targetPlatform, String tablePrefix,
            IStagingManager stagingManager, List<IDatabaseWriterFilter> filters, int maxRowsBeforeFlush, boolean fireTriggers,
            String bcpCommand, String username, String password, String dbUrl, String fieldTerminator, String rowTerminator,
            DatabaseWriterSettings settings, boolean useInstance, boolean keepNullValues, boolean trustServerCert,
            boolean useSourceStaging, boolean useQuotedIdentifiers) {
        // The parent gets only the general writer settings, and every bcp-specific argument is
        // applied to the command below.
        super(symmetricPlatform, targetPlatform, tablePrefix, stagingManager, filters, maxRowsBeforeFlush, settings, useSourceStaging);                        
        // A null settings object is allowed, and it leaves codePage null for both the command and
        // the log line.
        String codePage = settings != null ? settings.getMsSqlBulkLoadBcpCodePage() : null;
        // Each chained setter configures the same command, and batchSize reuses
        // maxRowsBeforeFlush, so a limit of 1000 gives bcp batches of 1000 rows.
        this.bcpCommand = new MsSqlBcpCommand(targetPlatform, bcpCommand, dbUrl).fireTriggers(fireTriggers)
                .useInstance(useInstance).keepNullValues(keepNullValues)
                .trustServerCert(trustServerCert).useQuotedIdentifiers(useQuotedIdentifiers).codePage(codePage)
                .fieldTerminator(fieldTerminator).rowTerminator(rowTerminator).batchSize(maxRowsBeforeFlush).dbUser(username)
                .dbPassword(password);
            
        // Username and password are left out of this debug line.
        log.debug("Initialized with maxRowsBeforeFlush={}, fireTriggers={}, fieldTerminator={}, rowTerminator={}, codePage={}",
                    maxRowsBeforeFlush, fireTriggers, fieldTerminator, rowTerminator, codePage);
        
    }
    
}
