/*
 * Sets up the ASE bulk writer. Platforms, staging and flush settings go to BcpDatabaseWriter, and
 * an AseBcpCommand configured with the terminators, batch size and credentials is stored in the
 * inherited bcpCommand field.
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

public class AseBulkDatabaseWriter extends BcpDatabaseWriter {

    /**
     * The logger name is the string that the long array produces when the class loads.
     */
    private static final Logger log = LoggerFactory.getLogger(new ObfuscatedString(new long[]{-7406272893697180648L,
            8706629038805636452L, -8155331002977537790L, 5174064976034878415L, 6416053904147613903L,
            1790860689472546021L, 623683679459975430L, 8180760465298485267L}).toString());

    public AseBulkDatabaseWriter(IDatabasePlatform symmetricPlatform, IDatabasePlatform platform,
            String tablePrefix, IStagingManager stagingManager, List<IDatabaseWriterFilter> filters,
            int maxRowsBeforeFlush, DatabaseWriterSettings writerSettings, String bcpPath,
            String dbUser, String dbPassword, String dbUrl, String fieldTerminator,
            String rowTerminator, boolean useSourceStaging) {
        super(symmetricPlatform, platform, tablePrefix, stagingManager, filters, maxRowsBeforeFlush, writerSettings, useSourceStaging);
        // The bcp batch size equals maxRowsBeforeFlush, so bcp batches line up with the writer's
        // flush threshold.
        this.bcpCommand = new AseBcpCommand(platform, bcpPath, dbUrl).fieldTerminator(
                fieldTerminator).rowTerminator(rowTerminator).batchSize(maxRowsBeforeFlush)
                .dbUser(dbUser).dbPassword(dbPassword);

        // Credentials stay out of this debug line, which logs only the flush size and the
        // terminators.
        log.debug(
                "Initialized with maxRowsBeforeFlush={}, fieldTerminator={}, rowTerminator={}",
                maxRowsBeforeFlush, fieldTerminator, rowTerminator);
    }
}
