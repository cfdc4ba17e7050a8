package com.norsator.symmetric.db.bulk;

import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.norsator.db.model.Column;
import org.norsator.db.platform.DatabaseInfo;
import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.db.sql.JdbcSqlTransaction;
import org.norsator.db.util.BinaryEncoding;
import org.norsator.security.ISecurityService;
import org.norsator.symmetric.io.data.writer.DatabaseWriterSettings;
import org.norsator.symmetric.io.data.writer.IDatabaseWriterErrorHandler;
import org.norsator.symmetric.io.data.writer.IDatabaseWriterFilter;
import org.norsator.symmetric.io.stage.IStagingManager;
import org.norsator.symmetric.service.IParameterService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads staged inserts into MySQL or MariaDB with LOAD DATA, in the writer's transaction. With
 * local set, the client sends the file (LOAD DATA LOCAL, which the JDBC connection must allow);
 * otherwise the server reads it, so it must see the staging directory. Nulls are written as an
 * unquoted NULL; binary values are decoded from the batch's encoding and bit columns converted
 * from their text through user variables.
 */
public class MySqlBulkDatabaseWriter extends BulkLoadWriter {

    private static final Logger log = LoggerFactory.getLogger(MySqlBulkDatabaseWriter.class);

    protected boolean local;

    protected boolean replace;

    public MySqlBulkDatabaseWriter(IDatabasePlatform symmetricPlatform, IDatabasePlatform targetPlatform, String tablePrefix,
            IStagingManager stagingManager, List<IDatabaseWriterFilter> filters, List<IDatabaseWriterErrorHandler> errorHandlers,
            IParameterService parameterService, ISecurityService securityService, DatabaseWriterSettings settings,
            int maxRowsBeforeFlush, boolean local, boolean replace) {
        super(symmetricPlatform, targetPlatform, tablePrefix, stagingManager, filters, errorHandlers, parameterService,
                securityService, settings);
        this.maxRowsBeforeFlush = maxRowsBeforeFlush;
        this.local = local;
        this.replace = replace;
    }

    /**
     * Values are quoted with quotes doubled inside; a null is an unquoted NULL, which LOAD DATA
     * reads as SQL null.
     */
    @Override
    protected String formatRow(String[] values) {
        StringBuilder row = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                row.append(',');
            }
            if (values[i] == null) {
                row.append("NULL");
            } else {
                row.append('"').append(values[i].replace("\"", "\"\"")).append('"');
            }
        }
        return row.append('\n').toString();
    }

    protected String buildLoadSql() {
        DatabaseInfo dbInfo = getTargetPlatform().getDatabaseInfo();
        String quote = dbInfo.getDelimiterToken() == null ? "" : dbInfo.getDelimiterToken();
        String path = stagedInputFile.getFile().getAbsolutePath().replace("\\", "\\\\").replace("'", "\\'");
        StringBuilder sql = new StringBuilder("LOAD DATA ");
        if (local) {
            sql.append("LOCAL ");
        }
        sql.append("INFILE '").append(path).append("' ").append(replace ? "REPLACE " : "IGNORE ");
        sql.append("INTO TABLE ")
                .append(targetTable.getQualifiedTableName(quote, dbInfo.getCatalogSeparator(), dbInfo.getSchemaSeparator()));
        sql.append(" CHARACTER SET utf8mb4 FIELDS TERMINATED BY ',' OPTIONALLY ENCLOSED BY '\"' ESCAPED BY ''");
        sql.append(" LINES TERMINATED BY '\\n' (");
        Column[] columns = targetTable.getColumns();
        List<String> sets = new ArrayList<String>();
        for (int i = 0; i < columns.length; i++) {
            String name = quote + columns[i].getName() + quote;
            String conversion = getConversion(columns[i], "@v" + i);
            sql.append(i > 0 ? ", " : "");
            if (conversion == null) {
                sql.append(name);
            } else {
                sql.append("@v").append(i);
                sets.add(name + " = " + conversion);
            }
        }
        sql.append(")");
        if (sets.size() > 0) {
            sql.append(" SET ").append(String.join(", ", sets));
        }
        return sql.toString();
    }

    /**
     * The expression that turns the loaded text in the variable into the column's value, or null
     * when the text loads as it is.
     */
    protected String getConversion(Column column, String variable) {
        int type = column.getMappedTypeCode();
        if (type == Types.BIT) {
            return "if(" + variable + " is null, null, cast(" + variable + " as unsigned))";
        } else if (column.isOfBinaryType()) {
            BinaryEncoding encoding = batch.getBinaryEncoding();
            if (encoding == BinaryEncoding.HEX) {
                return "unhex(" + variable + ")";
            } else if (encoding == BinaryEncoding.BASE64) {
                return "from_base64(" + variable + ")";
            }
        }
        return null;
    }

    @Override
    public void loadCsv() throws SQLException {
        String sql = buildLoadSql();
        log.debug("Bulk loading {} rows: {}", stagedRows, sql);
        JdbcSqlTransaction transaction = (JdbcSqlTransaction) getTargetTransaction();
        try (Statement statement = transaction.getConnection().createStatement()) {
            statement.execute(sql);
        }
    }
}
