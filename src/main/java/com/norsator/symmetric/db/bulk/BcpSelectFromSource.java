/*
 * Extracts a table for a sync batch by running a bulk-copy command that writes a data file and a
 * format file into staging, then reads rows back through a cursor. createCursor resolves the
 * connection settings, creates the staged files named from the batch id, runs copyOut, and decides
 * whether the raw data file can be handed to a single local target unchanged. In that case it
 * returns a cursor with one placeholder row instead of the parsed data. close removes the staged
 * files only when no error occurred, and keeps the data file when it was passed on raw.
 */
package com.norsator.symmetric.db.bulk;

import org.apache.commons.lang3.StringUtils;
import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.db.sql.ISqlReadCursor;
import org.norsator.db.util.BinaryEncoding;
import org.norsator.security.ISecurityService;
import org.norsator.symmetric.AbstractSymmetricEngine;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.db.ISymmetricDialect;
import org.norsator.symmetric.extract.SelectFromTableEvent;
import org.norsator.symmetric.extract.SelectFromTableOptions;
import org.norsator.symmetric.extract.SelectFromTableSource;
import org.norsator.symmetric.io.data.Batch;
import org.norsator.symmetric.io.data.CsvData;
import org.norsator.symmetric.io.data.DataEventType;
import org.norsator.symmetric.io.stage.IStagedResource;
import org.norsator.symmetric.io.stage.IStagingManager;
import org.norsator.symmetric.model.Data;
import org.norsator.symmetric.model.OutgoingBatch;

/**
 * Generic bulk cursor that uses a derivative of BcpCommand to efficiently download data from the database when synchronizing a table
 */
public abstract class BcpSelectFromSource extends SelectFromTableSource {
    protected IStagingManager stagingManager;

    protected ISecurityService securityService;

    /**
     * Empty by default; createCursor sets it to "target." when load.only is on, so the target
     * connection settings are read instead.
     */
    protected String prefix = "";

    protected IStagedResource dataFile;

    protected IStagedResource formatFile;

    /**
     * Left true only when the raw data file goes straight to a local target, which tells close to
     * keep that file.
     */
    protected boolean useRawDataFile;

    /**
     * True if the source node is loading directly into a target node on the local JVM.
     */
    protected boolean isSingleLocalTarget;

    /**
     * Set when createCursor throws, so close leaves both staged files in place.
     */
    protected boolean isError;

    public BcpSelectFromSource(ISymmetricEngine engine, OutgoingBatch outgoingBatch, Batch batch, SelectFromTableEvent event, boolean isSingleLocalTarget) {
        super(engine, outgoingBatch, batch, event);
        this.stagingManager = engine.getStagingManager();
        this.securityService = engine.getSecurityService();
        this.isSingleLocalTarget = isSingleLocalTarget;
        // Binary column values in this batch are written as hex.
        batch.setBinaryEncoding(BinaryEncoding.HEX);
    }

    protected ISqlReadCursor<Data> createCursor(ISymmetricDialect symmetricDialectToUse, final SelectFromTableOptions options) {
        if (parameterService.is("load.only")) {
            prefix = "target.";
        }

        String dbUrl = parameterService.getString(prefix + "db.url");
        String dbUser = parameterService.getString(prefix + "db.user");

        // A value prefixed "enc:" is decrypted after the prefix is stripped; a null or plain value
        // is used as is.
        if (dbUser != null && dbUser.startsWith("enc:")) {
            dbUser = engine.getSecurityService().decrypt(dbUser.substring("enc:".length()));
        }

        String dbPassword = parameterService.getString(prefix + "db.password");

        if (dbPassword != null && dbPassword.startsWith("enc:")) {
            dbPassword = engine.getSecurityService().decrypt(dbPassword.substring("enc:".length()));
        }

        // The batch id is left-padded with zeros to ten digits, so batch 4711 gives 0000004711.dat
        // and 0000004711.fmt under the batch's staged location.
        String name = StringUtils.leftPad(String.valueOf(batch.getBatchId()), 10, "0");

        dataFile = stagingManager.create("bulkextract", batch.getStagedLocation(), name + ".dat");
        formatFile = stagingManager.create("bulkextract", batch.getStagedLocation(), name + ".fmt");

        try {

            // The channel's max batch size and the resolved credentials configure the command
            // before it runs.
            BcpCommand bcpCommand = getBcpCommand(platform, dbUrl).batchSize(options.getMaxBatchSize()).dbUser(dbUser).dbPassword(dbPassword);

            bcpCommand.copyOut(dataFile, formatFile, sourceTable);

            // This is null when no engine for the target node id is running in this JVM, which
            // rules out the raw-file path.
            ISymmetricEngine targetEngine = AbstractSymmetricEngine.findEngineByNodeId(batch.getTargetNodeId());

            /*
             * Check to see if there is a single local node to load into and if data can be copied directly to that node's staging directory without modification. 
             */
            if (isSingleLocalTarget && targetEngine != null
                    && targetEngine.getParameterService().is("bcp.bulk.load.use.source.staging")
                    && !targetEngine.getParameterService().is("db.jdbc.bulk.execute.batch.override")) {
                // The raw file fits only when the target loads with bcp on an mssql platform, or
                // when the target platform is ase.
                if ((targetEngine.getParameterService().is("mssql.bulk.load.use.bcp")
                        && targetEngine.getSymmetricDialect().getTargetPlatform().getName().startsWith("mssql"))
                        || targetEngine.getSymmetricDialect().getTargetPlatform().getName().startsWith("ase")) {
                    useRawDataFile = true;
                }
            }

            BcpDataReadCursor cursor = getBcpDataReadCursor(options, bcpCommand.getFieldTerminator(), bcpCommand.getRowTerminator());

            /*
             * Determined that the data can be copied directly to a single target node without modification. 
             */
            if (useRawDataFile && !cursor.dataNeedsReformatted()) {
                // No rows pass through the cursor here, so every extracted row is recorded as an
                // insert in both the load and extract counts.
                outgoingBatch.revertStatsOnError();
                outgoingBatch.setDataInsertRowCount(outgoingBatch.getDataRowCount());
                outgoingBatch.setExtractInsertRowCount(outgoingBatch.getDataRowCount());
                return new EmptyDataReadCursor();
            }

            // Reset because the returned cursor reads the data file, so close must delete it
            // afterwards.
            this.useRawDataFile = false;

            return cursor;

        } catch (RuntimeException ex) {
            // Marked before rethrowing so that close does not delete the staged files.
            isError = true;
            throw ex;
        }
    }

    /**
     * Subclasses build the platform-specific command from the platform and connection url.
     */
    protected abstract BcpCommand getBcpCommand(IDatabasePlatform platform, String dbUrl);

    protected BcpDataReadCursor getBcpDataReadCursor(final SelectFromTableOptions options, String fieldTerminator, String rowTerminator) {
        return new BcpDataReadCursor(batch, sourceTable, dataFile, options, fieldTerminator, rowTerminator);
    }

    /**
     * Rows come only from the bulk data file, so LOBs are never reselected from the source table.
     */
    public boolean requiresLobsSelectedFromSource(CsvData data) {
        return false;
    }

    @Override
    public void close() {
        super.close();
        // Staged files are removed only after a run without errors; the format file always goes,
        // and the data file stays when a local target uses it raw.
        if (!isError) {
            if (!useRawDataFile) {
                dataFile.delete();
            }
            formatFile.delete();
        }
    }

    /**
     * Cursor that returns an empty data set. This can be used when data does not need to be reprocessed such as in the case of single node to node direct load. 
     */
    class EmptyDataReadCursor implements ISqlReadCursor<Data> {

        /**
         * The placeholder row carries only the table name and an UNKNOWN event type.
         */
        protected Data data = new Data();

        EmptyDataReadCursor() {
            data.setTableName(sourceTable.getName());
            data.setDataEventType(DataEventType.UNKNOWN);
        }

        @Override
        public Data next() {
            // The first call returns the placeholder row and clears the field, so every later call
            // returns null and iteration ends after one row.
            try {
                return data;
            } finally {
                data = null;
            }
        }

        @Override
        public void close() {
        }
    }

}
