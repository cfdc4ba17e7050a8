/*
 * Wraps a LogMiner query ResultSet and yields one OracleLogRow per logical entry. It skips
 * internal rows and joins SQL that is split across continuation records. Each returned row is
 * queued as pending, so peekRow can look ahead without losing it. peekRow keeps returning the same
 * head row until removeRow drops it from the queue. Every row is linked back to this reader, and
 * nextRow, peekRow and readContinuationSql all advance the same cursor.
 */
package org.norsator.datasource.oracle;

import org.norsator.datasource.common.*;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogRowReader {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Columns left out of each row's debug dump unless trace logging is on.
     */
    private static final Set<String> ignoredColumns = new HashSet<String>(Arrays.asList("XIDUSN",
                "XIDSLT", "XIDSQN","PXIDUSN", "PXIDSLT", "PXIDSQN","TX_NAME", "OPERATION_CODE",
                "SEG_TYPE", "SESSION_INFO", "THREAD#", "SEQUENCE#", "RBASQN", "RBABLK","RBABYTE", "UBAFIL", "UBABLK", "UBAREC", "UBASQN",
                "REDO_VALUE", "UNDO_VALUE", "OBJECT_ID", "EDITION_NAME", "CLIENT_ID", "SRC_CON_NAME",
                "SRC_CON_ID", "SRC_CON_UID", "SRC_CON_DBID", "SRC_CON_GUID" ));

    private ResultSet resultSet;
    /**
     * Rows that have been read but not yet consumed. peekRow serves the head of this queue, and
     * removeRow drops a row by equality.
     */
    private Queue<OracleLogRow> pendingRows = new LinkedList<OracleLogRow>();

    public LogRowReader(ResultSet resultSet) {
        this.resultSet = resultSet;
    }

    /*
     * Get the next log row, skipping all internal operations
     */
    public OracleLogRow nextRow() {
        try {
            // Internal rows are read and discarded inside this loop, so one call may move the
            // cursor many times; null means the result set is exhausted.
            while (resultSet.next()) {
                OracleLogRow row = readRow(resultSet);
                if (row.isInternal()) {
                    continue;
                }

                // Continuation records are consumed here, so they never surface as rows of their
                // own. For example, a head row whose SQL ends mid-statement, followed by one
                // continued record, becomes a single row with the joined text.
                String continuationSql = readContinuationSql(row);
                if (continuationSql != null && continuationSql.length() > 0) {
                    row.setSql(row.getSql() + continuationSql);
                }

                pendingRows.offer(row);
                return row;
            }
            return null;
        } catch (Exception ex) {
            throw new LogMinerRuntimeException("Failed to scroll to next log record.", ex);
        }
    }

    public OracleLogRow peekRow() {
        // When nothing is pending, the look-ahead reads a new row, which nextRow also queues, so
        // the next peek returns that same row.
        if (!pendingRows.isEmpty()) {
            return pendingRows.peek();
        } else {
            return nextRow();
        }
    }

    protected OracleLogRow readRow(ResultSet resultSetLogRow) {

        OracleLogRow logRow = new OracleLogRow();
        logRow.setLogResultSet(this);

        try {
            if (logger.isDebugEnabled()) {
                logRow(resultSetLogRow);
            }

            logRow.setScn(resultSetLogRow.getLong("SCN"));
            logRow.setCommitScn(resultSetLogRow.getLong("CSCN"));
            // Any positive CSF value marks the SQL as continuing in the following record.
            logRow.setSqlContinuationFlag(resultSetLogRow.getInt("CSF") > 0);
            logRow.setTransactionId(resultSetLogRow.getString("XID"));
            logRow.setOwner(resultSetLogRow.getString("SEG_OWNER"));
            logRow.setTableName(resultSetLogRow.getString("TABLE_NAME"));
            logRow.setOperation(resultSetLogRow.getString("OPERATION"));
            logRow.setSql(resultSetLogRow.getString("SQL_REDO"));
            logRow.setTimestamp(resultSetLogRow.getTimestamp("TIMESTAMP"));
            logRow.setCommitTimestamp(resultSetLogRow.getTimestamp("COMMIT_TIMESTAMP"));
            logRow.setRedoLogSequence(resultSetLogRow.getLong("SEQUENCE#"));
            logRow.setInfo(resultSetLogRow.getString("INFO"));
            logRow.setSavepointRollback(resultSetLogRow.getInt("ROLLBACK"));
            logRow.setRowId(resultSetLogRow.getString("ROW_ID"));

            return logRow;
        } catch (Exception ex) {
            throw new LogMinerRuntimeException("Failed while reading log row " + logRow, ex);
        }
    }

    public void removeRow(OracleLogRow oracleLogRow) {
        pendingRows.remove(oracleLogRow);
    }

    /*
     * The SQL of a log entry may be broken into multiple records as denoted by the CSF flag. This
     * method reads ahead in the resultset until we reach the last consecutive row.
     */
    protected String readContinuationSql(OracleLogRow oracleLogRow) throws SQLException {

        StringBuilder sqlBuffer = null;

        OracleLogRow continuationRow = oracleLogRow;
        // Loops until the last record read has no continuation flag. Each continued record's SQL
        // is appended in order and its other fields are discarded. Continued records are not
        // checked for being internal.
        while (continuationRow.getSqlContinuationFlag()) {
            /*
             * We'll lazy assign the sql buffer to not waste space since most cases do not have a
             * continuation
             */
            if (sqlBuffer == null) {
                sqlBuffer = new StringBuilder(4000); // Force preallocate 4k
                                                     // strings
            }

            if (resultSet.next()) {
                continuationRow = readRow(resultSet);
                sqlBuffer.append(continuationRow.getSql());
            } else {
                throw new LogMinerRuntimeException(
                        "Found a log entry with continuationFlag=true but could not read next() on the result set. "
                                + oracleLogRow);
            }
        }

        // Null rather than an empty string when the row had no continuation flag.
        return sqlBuffer != null ? sqlBuffer.toString() : null;
    }

    protected void logRow(ResultSet resultSetLogRow) {
        StringBuilder buff = new StringBuilder();
        buff.append("\n");

        try {
            ResultSetMetaData meta = resultSetLogRow.getMetaData();

            for (int i = 1; i <= meta.getColumnCount(); i++) {
                String name = meta.getColumnName(i);

                // With trace enabled every column is written; otherwise the ignored columns are
                // filtered out. The dump is logged at info level, though readRow builds it only
                // when debug is enabled.
                if (logger.isTraceEnabled() || !ignoredColumns.contains(name)) {
                    Object value = resultSetLogRow.getString(name);
                    buff.append("\t").append(name).append("=").append(value).append("\n");
                }
            }

            logger.info("Read log row:\n{}", buff);

        } catch (Exception ex) {
            // A failure while dumping is only logged as a warning, so a logging problem does not
            // stop the row from being read.
            logger.warn("Failed to properly log result set details " + resultSetLogRow, ex);
        }
    }
}
