/*
 * Fills in the three storage steps of the cloud bulk writer: put the staged file, COPY it into the
 * target table, then remove it. Each step branches on stagingType in the same way, so COPY reads
 * from the place the file was put. The steps share inherited state: targetTable, stagedInputFile,
 * fileName, the S3 and Azure settings, fieldDelimiter and fieldQuote. Every SQL statement runs on
 * the target transaction's JDBC connection.
 */
package com.norsator.symmetric.db.bulk;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.norsator.db.model.Column;
import org.norsator.db.platform.DatabaseInfo;
import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.db.sql.JdbcSqlTransaction;
import org.norsator.security.ISecurityService;
import org.norsator.symmetric.io.data.writer.DatabaseWriterSettings;
import org.norsator.symmetric.io.data.writer.IDatabaseWriterErrorHandler;
import org.norsator.symmetric.io.data.writer.IDatabaseWriterFilter;
import org.norsator.symmetric.io.stage.IStagingManager;
import org.norsator.symmetric.model.Channel;
import org.norsator.symmetric.service.IParameterService;

/**
 * Loads staged inserts into Snowflake with COPY INTO. snowflake.staging.type picks where the file
 * is staged: SNOWFLAKE_INTERNAL (the default) puts it into an internal stage over the JDBC
 * connection, snowflake.internal.stage.name or the table's own stage; AWS_S3 and AZURE copy it to
 * the cloud.bulk.load.* bucket or container and COPY reads it from there.
 */
public class SnowflakeBulkDatabaseWriter extends CloudBulkDatabaseWriter {

    /**
     * Compared exactly with "AWS_S3" and "AZURE". Any other value, including a lower-case
     * spelling, takes the internal-stage branch.
     */
    protected String stagingType;

    protected String internalStageName;

    public SnowflakeBulkDatabaseWriter(IDatabasePlatform symmetricPlatform, IDatabasePlatform targetPlatform, Channel channel,
            String tablePrefix, IStagingManager stagingManager, List<IDatabaseWriterFilter> filters,
            List<IDatabaseWriterErrorHandler> errorHandlers, IParameterService parameterService,
            ISecurityService securityService, DatabaseWriterSettings settings) {
        super(symmetricPlatform, targetPlatform, channel, tablePrefix, stagingManager, filters, errorHandlers,
                parameterService, securityService, settings);
        this.stagingType = parameterService.getString("snowflake.staging.type", "SNOWFLAKE_INTERNAL");
        this.internalStageName = parameterService.getString("snowflake.internal.stage.name");
    }

    /**
     * A null delimiter token becomes an empty string, so names are left unquoted. The separators
     * come from the target platform.
     */
    protected String getQualifiedTableName() {
        DatabaseInfo dbInfo = getTargetPlatform().getDatabaseInfo();
        String quote = dbInfo.getDelimiterToken() == null ? "" : dbInfo.getDelimiterToken();
        return targetTable.getQualifiedTableName(quote, dbInfo.getCatalogSeparator(), dbInfo.getSchemaSeparator());
    }

    protected String getInternalStage() {
        // Blank means null, empty or whitespace. For example, table ORDERS with no stage name
        // gives "@%ORDERS", and stage name LOAD_STG gives "@LOAD_STG".
        return StringUtils.isBlank(internalStageName) ? "@%" + targetTable.getName() : "@" + internalStageName;
    }

    protected void execute(String sql) throws SQLException {
        // The cast requires a JDBC transaction, so the statement joins the batch's own connection.
        // The try block closes only the statement, not the connection.
        JdbcSqlTransaction transaction = (JdbcSqlTransaction) getTargetTransaction();
        try (Statement statement = transaction.getConnection().createStatement()) {
            statement.execute(sql);
        }
    }

    @Override
    public void copyToCloudStorage() throws SQLException {
        if ("AWS_S3".equals(stagingType)) {
            copyToS3CloudStorage();
        } else if ("AZURE".equals(stagingType)) {
            copyToAzureCloudStorage();
        } else {
            execute("PUT 'file://" + stagedInputFile.getFile().getAbsolutePath().replace("\\", "/") + "' "
                    + getInternalStage() + " AUTO_COMPRESS=FALSE OVERWRITE=TRUE");
        }
    }

    @Override
    public void loadToCloudDatabase() throws SQLException {
        // The column list covers every target column in table order, so the staged CSV fields must
        // follow that order. For example, ID and NAME with quote '"' give ("ID", "NAME").
        StringBuilder sql = new StringBuilder("COPY INTO ").append(getQualifiedTableName()).append(" (");
        Column[] columns = targetTable.getColumns();
        DatabaseInfo dbInfo = getTargetPlatform().getDatabaseInfo();
        String quote = dbInfo.getDelimiterToken() == null ? "" : dbInfo.getDelimiterToken();
        for (int i = 0; i < columns.length; i++) {
            sql.append(i > 0 ? ", " : "").append(quote).append(columns[i].getName()).append(quote);
        }
        sql.append(") FROM ");
        if ("AWS_S3".equals(stagingType)) {
            sql.append("'s3://").append(s3Bucket).append("/").append(fileName).append("' CREDENTIALS=(AWS_KEY_ID='")
                    .append(s3AccessKey).append("' AWS_SECRET_KEY='").append(s3SecretKey).append("')");
        } else if ("AZURE".equals(stagingType)) {
            sql.append("'azure://").append(azureAccountName).append(".blob.core.windows.net/").append(azureBlobContainer)
                    .append("/").append(fileName).append("' CREDENTIALS=(AZURE_SAS_TOKEN='").append(azureSasToken).append("')");
        } else {
            sql.append(getInternalStage()).append(" FILES=('").append(fileName).append("')");
        }
        // A single quote inside the delimiter or quote character is written as \' so it fits
        // inside the quoted literal. ON_ERROR=ABORT_STATEMENT fails the whole COPY on any bad row,
        // which surfaces as an SQLException from execute. PURGE=TRUE deletes the loaded file from
        // the stage after a successful load.
        sql.append(" FILE_FORMAT=(TYPE=CSV FIELD_DELIMITER='").append(fieldDelimiter.replace("'", "\\'"))
                .append("' FIELD_OPTIONALLY_ENCLOSED_BY='").append(fieldQuote.replace("'", "\\'"))
                .append("' EMPTY_FIELD_AS_NULL=TRUE) ON_ERROR=ABORT_STATEMENT PURGE=TRUE");
        execute(sql.toString());
    }

    @Override
    public void cleanUpCloudStorage() throws SQLException {
        if ("AWS_S3".equals(stagingType)) {
            cleanUpS3Storage();
        } else if ("AZURE".equals(stagingType)) {
            cleanUpAzureStorage();
        } else {
            // Builds a path such as "@%ORDERS/" followed by fileName.
            execute("REMOVE " + getInternalStage() + "/" + fileName);
        }
    }
}
