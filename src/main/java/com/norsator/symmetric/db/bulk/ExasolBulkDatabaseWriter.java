/*
 * Adds a size limit to the inherited row limit and loads each staged file with a single IMPORT
 * statement on the target transaction's connection. stage adds the length of each formatted row to
 * a running total and flushes once the total reaches maxBytesBeforeFlush. flush clears that total
 * before the base flush loads and removes the file.
 */
package com.norsator.symmetric.db.bulk;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import org.norsator.db.model.Column;
import org.norsator.db.platform.DatabaseInfo;
import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.db.sql.JdbcSqlTransaction;
import org.norsator.symmetric.io.data.writer.DatabaseWriterSettings;
import org.norsator.symmetric.io.data.writer.IDatabaseWriterFilter;
import org.norsator.symmetric.io.stage.IStagingManager;

/**
 * Loads staged inserts into Exasol with IMPORT ... FROM LOCAL CSV FILE, which the Exasol JDBC
 * driver streams from this machine. The staged file is loaded when the table ends, when it holds
 * the channel's maximum batch size of rows or when it grows past maxBytesBeforeFlush.
 */
public class ExasolBulkDatabaseWriter extends BulkLoadWriter {

    /**
     * Zero or less turns the size limit off.
     */
    protected long maxBytesBeforeFlush;

    protected long stagedBytes;

    public ExasolBulkDatabaseWriter(IDatabasePlatform symmetricPlatform, IDatabasePlatform targetPlatform, String tablePrefix,
            IStagingManager stagingManager, int maxRowsBeforeFlush, long maxBytesBeforeFlush, DatabaseWriterSettings settings,
            List<IDatabaseWriterFilter> filters) {
        super(symmetricPlatform, targetPlatform, tablePrefix, stagingManager, filters, null, null, null, settings);
        this.maxRowsBeforeFlush = maxRowsBeforeFlush;
        this.maxBytesBeforeFlush = maxBytesBeforeFlush;
    }

    @Override
    protected void stage(String[] values) {
        super.stage(values);
        // Counts the characters of the row as formatted by super.stage; with a limit of 1000 and
        // rows of 100 characters, the tenth row brings the total to 1000 and triggers a flush.
        stagedBytes += formatRow(values).length();
        if (maxBytesBeforeFlush > 0 && stagedBytes >= maxBytesBeforeFlush) {
            flush();
        }
    }

    @Override
    protected void flush() {
        // Reset first, so the count starts over even if the load throws.
        stagedBytes = 0;
        super.flush();
    }

    @Override
    public void loadCsv() throws SQLException {
        DatabaseInfo dbInfo = getTargetPlatform().getDatabaseInfo();
        // Without a delimiter token, table and column names are written unquoted.
        String quote = dbInfo.getDelimiterToken() == null ? "" : dbInfo.getDelimiterToken();
        StringBuilder sql = new StringBuilder("IMPORT INTO ");
        sql.append(targetTable.getQualifiedTableName(quote, dbInfo.getCatalogSeparator(), dbInfo.getSchemaSeparator()));
        sql.append(" (");
        Column[] columns = targetTable.getColumns();
        for (int i = 0; i < columns.length; i++) {
            sql.append(i > 0 ? ", " : "").append(quote).append(columns[i].getName()).append(quote);
        }
        // Single quotes in the path are doubled to fit the SQL string literal. The comma, double
        // quote and LF settings match the base defaults for fieldDelimiter, fieldQuote and
        // rowTerminator, which this class leaves unchanged.
        sql.append(") FROM LOCAL CSV FILE '").append(stagedInputFile.getFile().getAbsolutePath().replace("'", "''"))
                .append("' ENCODING = 'UTF-8' COLUMN SEPARATOR = ',' COLUMN DELIMITER = '\"' ROW SEPARATOR = 'LF'");
        // Runs on the connection of the current target transaction; the cast expects a JDBC-based
        // transaction.
        JdbcSqlTransaction transaction = (JdbcSqlTransaction) getTargetTransaction();
        try (Statement statement = transaction.getConnection().createStatement()) {
            statement.execute(sql.toString());
        }
    }
}
