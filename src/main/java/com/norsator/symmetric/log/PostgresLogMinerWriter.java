/*
 * Streams mined change records into the engine's data table through a PostgreSQL bulk copy
 * command. The constructor builds a table definition once; the first writeData call commits the
 * transaction and opens a copy stream on it, and later calls turn each Data into ten strings and
 * append them as a row. flushForCommit closes the stream, and error cancels it. Both then clear
 * the command field, so the next writeData opens a new stream.
 */
package com.norsator.symmetric.log;

import com.norsator.symmetric.db.bulk.PostgresBulkCopyCommand;

import de.schlichtherle.util.ObfuscatedString;

import java.io.IOException;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.norsator.db.model.Column;
import org.norsator.db.model.Table;
import org.norsator.db.platform.DatabaseInfo;
import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.db.sql.JdbcSqlTransaction;
import org.norsator.db.sql.SqlException;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.common.TableConstants;
import org.norsator.symmetric.model.Data;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PostgresLogMinerWriter implements ILogMinerWriter {

    private final Logger log = LoggerFactory.getLogger(new ObfuscatedString(new long[]{-5783725336505739905L,
            5292168305414640585L, 8686037093842132711L, 5232313814865696748L, -1983868351583638727L,
            -4242972707139108851L, 3308634111738099271L, -7692885656964447440L}).toString());

    /**
     * writeWholeRow pairs these names with the values from convertRowToInternalData by position,
     * so both orders must stay in step.
     */
    protected static final String[] DATA_TABLE_COLUMNS = new String[] {
        "table_name", "event_type", "row_data", "pk_data", "old_data", "trigger_hist_id",
        "channel_id", "transaction_id", "source_node_id", "create_time"
    };
    
    protected ISymmetricEngine engine;
    protected DatabaseInfo dbInfo;
    protected PostgresBulkCopyCommand pgBulkCopyCommand;
    protected Table dataTable;
    protected Column[] dataColumns;
    /**
     * Formats create times to millisecond precision, e.g. "2023-04-05 06:07:08.009", in the JVM's
     * default time zone.
     */
    protected final SimpleDateFormat postgresTimestampFormat =
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    /**
     * The table definition and its columns are built once here and reused by every copy stream
     * this writer opens.
     */
    public PostgresLogMinerWriter(ISymmetricEngine engine) {
        this.engine = engine;
        dbInfo = engine.getDatabasePlatform().getDatabaseInfo();
        this.dataTable = generateDataTable();
        this.dataColumns = dataTable.getColumns();
    }

    @Override
    public void writeData(JdbcSqlTransaction transaction, Data data) {
        // The stream opens lazily: on the first row after construction, and again after
        // flushForCommit or error has reset the field.
        if (pgBulkCopyCommand == null) {
            startCopyCommand(transaction);
        }
        try {
            String[] internalData = convertRowToInternalData(data);

            pgBulkCopyCommand.writeWholeRow(dataColumns, internalData);
        } catch (SQLException | IOException ex) {
            // Checked SQL and I/O failures from the copy stream become an unchecked SqlException;
            // conversion failures were already translated inside convertRowToInternalData.
            throw new SqlException(ex);
        }
    }

    @Override
    public void flushForCommit(JdbcSqlTransaction transaction) {
        if (pgBulkCopyCommand != null) {
            // The row count and rate are read before close, so the same figures appear in both the
            // success and failure log lines.
            String diagInfo = String.format("Rows=%d, Rows per second=%.1f", 
                    pgBulkCopyCommand.getCurrentRowNumber(), 
                    pgBulkCopyCommand.getRowsPerSecond());
            try {
                pgBulkCopyCommand.close();
                log.info("Closed PGCOPY stream and committed data. {}", diagInfo);
            } catch (Exception e) {
                log.error("Error while closing PGCOPY and committing data. " + diagInfo, e);
                // translate yields a runtime exception that is thrown here; the finally block
                // still clears the field first.
                throw engine.getDatabasePlatform().getSqlTemplate().translate(e);
            } finally {
                // Null out the pg bulk writer so that a new copy command is started later
                pgBulkCopyCommand = null;
            }
        }
    }

    @Override
    public void error(Exception e) {
        if (pgBulkCopyCommand != null) {
            try {
                // If cancelling fails, the field is still cleared by finally, so a later writeData
                // starts a new stream instead of reusing this one.
                pgBulkCopyCommand.cancelAndClose();
            } catch (SQLException ex) {
                throw new SqlException(ex);
            } finally {
                // Null out the pg bulk writer so that a new copy command is started later
                pgBulkCopyCommand = null;
            }
        }
    }
    
    protected Table generateDataTable() {
        IDatabasePlatform platform = engine.getDatabasePlatform();
        String catalogName = platform.getDefaultCatalog();
        String schemaName = platform.getDefaultSchema();
        String tableName = TableConstants.getTableName(engine.getTablePrefix(),
                TableConstants.SYM_DATA);

        // The empty array gives the table definition no primary key columns.
        return new Table(catalogName, schemaName, tableName, DATA_TABLE_COLUMNS, new String[0]);
    }
    
    /** 
     * Convert the mined data into symmetric internal data
     * @param data
     * @return
     */
    protected String[] convertRowToInternalData(Data data) {
        try {
            // A Data without trigger history is written with the id "-1".
            String triggerHistoryId = String.format("%d",
                    data.getTriggerHistory() != null
                    ? data.getTriggerHistory().getTriggerHistoryId() : -1);
            // A Data without a create time is stamped with the current time.
            String createTime = postgresTimestampFormat.format(
                    data.getCreateTime() == null ? new Date() : data.getCreateTime());

            // Null row, pk or old data stays null in the array, in the same order as
            // DATA_TABLE_COLUMNS.
            String[] internalData = new String[] {
                data.getTableName(), data.getDataEventType().getCode(), data.getRowData(),
                data.getPkData(), data.getOldData(), triggerHistoryId,
                data.getChannelId(), data.getTransactionId(), data.getSourceNodeId(),
                createTime};
            return internalData;
        } catch (Exception ex) {
            log.error("Failed to convert row data into internal data record", ex);
            throw engine.getDatabasePlatform().getSqlTemplate().translate(ex);
        }

    }

    /**
     * Start the bulk copy command into the data table
     * @param transaction
     */
    protected void startCopyCommand(JdbcSqlTransaction transaction) {
        // The epoch milliseconds are zero-padded to twelve digits, e.g. 5 becomes
        // "sym_pgcopyin_csv_logminer_000000000005"; current times already have thirteen digits, so
        // they are not padded.
        String savePointName = String.format("sym_pgcopyin_csv_logminer_%012d",
                new Date().getTime());
        String diagInfo = "SavePoint=" + savePointName;
        try {
            log.debug("Setting up PGCOPY stream for {}", diagInfo);
            // The transaction is committed before the copy command is created on it, so earlier
            // work in it is finished before the stream starts.
            transaction.commit();
            this.pgBulkCopyCommand = new PostgresBulkCopyCommand(transaction, dataTable, dbInfo,
                    false, savePointName);
            
            log.debug("Initalized PGCOPY stream for {}", diagInfo);

        } catch (Exception e) {
            log.error("Error for " + diagInfo, e);
            // Null out the pg bulk writer so that a new copy command is started later
            pgBulkCopyCommand = null;
            throw engine.getDatabasePlatform().getSqlTemplate().translate(e);

        }
    }

}
