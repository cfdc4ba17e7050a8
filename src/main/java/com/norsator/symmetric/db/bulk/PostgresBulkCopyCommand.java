/*
 * Wraps one COPY stream whose lifecycle is the constructor, any number of writeWholeRow calls,
 * then close or cancelAndClose. The constructor sets the savepoint before starting the copy, so
 * everything streamed can be undone without losing earlier work in the transaction. In CSV mode
 * each row is encoded and sent at once; in binary mode writeBinaryValue converts each text value
 * by its column's JDBC type into the binary writer, which writes into the same CopyIn.
 * currentRowNumber counts rows streamed, and getRowsPerSecond derives throughput from it.
 */
package com.norsator.symmetric.db.bulk;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;

import org.norsator.db.model.Column;
import org.norsator.db.model.Table;
import org.norsator.db.platform.DatabaseInfo;
import org.norsator.db.sql.JdbcSqlTransaction;
import org.postgresql.PGConnection;
import org.postgresql.copy.CopyIn;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One PostgreSQL COPY ... FROM STDIN stream into a table, opened on the transaction's connection
 * behind a savepoint. Rows go in as CSV text, or in the binary COPY format when binary mode is on.
 * close() ends the stream and releases the savepoint, so the rows commit with the transaction;
 * cancelAndClose() cancels the stream and rolls back to the savepoint.
 */
public class PostgresBulkCopyCommand {

    private static final Logger log = LoggerFactory.getLogger(PostgresBulkCopyCommand.class);

    protected final Connection connection;

    protected final Savepoint savepoint;

    /**
     * Open from the constructor until close or cancelAndClose; all row bytes go through it.
     */
    protected final CopyIn copyIn;

    protected final boolean binaryMode;

    /**
     * Set only in binary mode, writing into copyIn through the passthrough stream.
     */
    protected PostgresBulkCopyBinaryWriter binaryWriter;

    protected long currentRowNumber;

    /**
     * Taken at construction, so the rate includes setup time.
     */
    protected final long startTime = System.currentTimeMillis();

    public PostgresBulkCopyCommand(JdbcSqlTransaction transaction, Table table, DatabaseInfo dbInfo, boolean binaryMode,
            String savePointName) throws SQLException, IOException {
        this.connection = transaction.getConnection();
        this.binaryMode = binaryMode;
        String quote = dbInfo.getDelimiterToken() == null ? "" : dbInfo.getDelimiterToken();
        StringBuilder sql = new StringBuilder("COPY ");
        sql.append(table.getQualifiedTableName(quote, dbInfo.getCatalogSeparator(), dbInfo.getSchemaSeparator()));
        sql.append(" (");
        Column[] columns = table.getColumns();
        for (int i = 0; i < columns.length; i++) {
            sql.append(i > 0 ? ", " : "").append(quote).append(columns[i].getName()).append(quote);
        }
        // Example: columns a and b of table t with a double-quote delimiter token give COPY "t"
        // ("a", "b") FROM STDIN WITH (FORMAT csv).
        sql.append(") FROM STDIN WITH (FORMAT ").append(binaryMode ? "binary" : "csv").append(")");
        log.debug("Starting {}", sql);
        // A failed COPY aborts a PostgreSQL transaction, so the savepoint must exist first;
        // rolling back to it lets the transaction go on.
        this.savepoint = connection.setSavepoint(savePointName);
        this.copyIn = connection.unwrap(PGConnection.class).getCopyAPI().copyIn(sql.toString());
        if (binaryMode) {
            binaryWriter = new PostgresBulkCopyBinaryWriter(new PostgresBulkCopyPassthroughStream(copyIn));
            // The binary format needs its header exactly once, before any row.
            binaryWriter.writePgCopyHeader();
        }
    }

    /**
     * Streams one row; values are matched to columns by position. Returns the rows streamed so far.
     */
    public long writeWholeRow(Column[] columns, String[] values) throws SQLException, IOException {
        if (binaryMode) {
            // The field count comes from values, not columns; values past the last column are
            // written as text.
            binaryWriter.startRow(values.length);
            for (int i = 0; i < values.length; i++) {
                writeBinaryValue(i < columns.length ? columns[i] : null, values[i]);
            }
        } else {
            byte[] line = toCsvLine(values).getBytes(StandardCharsets.UTF_8);
            copyIn.writeToCopy(line, 0, line.length);
        }
        return ++currentRowNumber;
    }

    /**
     * Null becomes an empty unquoted field, which COPY's CSV format reads as NULL, while every
     * non-null value is quoted, so an empty string stays empty. Example: a"b, null and an empty
     * string give "a""b",,"" and a newline.
     */
    protected static String toCsvLine(String[] values) {
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                line.append(',');
            }
            if (values[i] != null) {
                line.append('"').append(values[i].replace("\"", "\"\"")).append('"');
            }
        }
        return line.append('\n').toString();
    }

    protected void writeBinaryValue(Column column, String value) throws IOException {
        if (value == null) {
            binaryWriter.writeNull();
            return;
        }
        int type = column == null ? Types.VARCHAR : column.getMappedTypeCode();
        switch (type) {
            case Types.BIT:
            case Types.BOOLEAN:
                // Only 1, and true or t in any case, are true; anything else, including yes or 0,
                // is false.
                binaryWriter.writeBoolean(value.equals("1") || value.equalsIgnoreCase("true") || value.equalsIgnoreCase("t"));
                break;
            case Types.TINYINT:
            case Types.SMALLINT:
                // TINYINT goes out as a 2-byte smallint; text that is not an integer throws
                // NumberFormatException.
                binaryWriter.writeShort(Integer.parseInt(value.trim()));
                break;
            case Types.INTEGER:
                binaryWriter.writeInt(Integer.parseInt(value.trim()));
                break;
            case Types.BIGINT:
                binaryWriter.writeLong(Long.parseLong(value.trim()));
                break;
            case Types.REAL:
                binaryWriter.writeFloat(Float.parseFloat(value.trim()));
                break;
            case Types.FLOAT:
            case Types.DOUBLE:
                binaryWriter.writeDouble(Double.parseDouble(value.trim()));
                break;
            case Types.DECIMAL:
            case Types.NUMERIC:
                binaryWriter.writeDecimal(new BigDecimal(value.trim()));
                break;
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.LONGVARCHAR:
            case Types.NCHAR:
            case Types.NVARCHAR:
            case Types.LONGNVARCHAR:
            case Types.CLOB:
                binaryWriter.writeString(value);
                break;
            case Types.DATE:
                // Only the first ten characters, in yyyy-MM-dd form, are parsed, so any time part
                // is dropped; shorter text throws StringIndexOutOfBoundsException.
                binaryWriter.writeInt(PostgresBinaryDataUtils
                        .convertToPostgresDays(LocalDate.parse(value.trim().substring(0, 10)).atStartOfDay()));
                break;
            case Types.TIMESTAMP:
                String text = value.trim();
                try {
                    binaryWriter.writeLong(PostgresBinaryDataUtils.convertToPostgresMicroSeconds(
                            Timestamp.valueOf(text.length() == 10 ? text + " 00:00:00" : text).toLocalDateTime()));
                } catch (IllegalArgumentException e) {
                    throw new PostgresBulkCopyBinaryWriteException("Unsupported PostgreSQL timestamp value " + value, e);
                }
                break;
            default:
                // Reached only with a real column, since values without one map to VARCHAR; binary
                // and other types are rejected here.
                throw new PostgresBulkCopyBinaryWriteException("Unsupported PostgreSQL column type "
                        + (column.getJdbcTypeName() != null ? column.getJdbcTypeName() : String.valueOf(type)) + " for column "
                        + column.getName());
        }
    }

    public long getCurrentRowNumber() {
        return currentRowNumber;
    }

    public double getRowsPerSecond() {
        // At least one millisecond avoids division by zero; 5000 rows after 2000 ms give 2500 rows
        // per second.
        long millis = Math.max(1, System.currentTimeMillis() - startTime);
        return currentRowNumber * 1000d / millis;
    }

    /**
     * Ends the COPY stream; the rows are then part of the transaction.
     */
    public void close() throws SQLException {
        if (binaryMode) {
            // Closed before endCopy, since the stream takes no more data once the copy has ended.
            binaryWriter.close();
        }
        // The server's row count is only logged, not compared with currentRowNumber.
        long rows = copyIn.endCopy();
        log.debug("COPY ended with {} rows", rows);
        // If endCopy throws, this is not reached and the savepoint remains for cancelAndClose to
        // roll back to.
        connection.releaseSavepoint(savepoint);
    }

    /**
     * Cancels the COPY stream and undoes what it wrote back to the savepoint.
     */
    public void cancelAndClose() throws SQLException {
        try {
            if (binaryMode) {
                binaryWriter.cancelAndClose();
            }
            // A stream already ended or cancelled is not cancelled again.
            if (copyIn.isActive()) {
                copyIn.cancelCopy();
            }
        } finally {
            // In finally, so the rollback happens even when cancelling throws.
            connection.rollback(savepoint);
        }
    }
}
