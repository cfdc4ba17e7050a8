/*
 * Fills in the three cloud steps of CloudBulkDatabaseWriter: upload and clean-up delegate to the
 * shared S3 helpers, and loading builds and runs a COPY statement on the target transaction. The
 * constructor overrides S3 values that the base constructor has already set, which is why it reads
 * them after super. The COPY names the uploaded object by bucket and fileName, so both must still
 * describe the uploaded file when loadToCloudDatabase runs.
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
 * Loads staged inserts into Redshift: the file goes to an S3 bucket and Redshift's COPY reads it
 * from there. The redshift.bulk.load.s3.* parameters, where set, take precedence over the
 * cloud.bulk.load.s3.* ones; redshift.append.to.copy.command is added to the COPY statement.
 */
public class RedshiftBulkDatabaseWriter extends CloudBulkDatabaseWriter {

    /**
     * Free text placed after the generated COPY options; null or blank adds nothing.
     */
    protected String appendToCopyCommand;

    public RedshiftBulkDatabaseWriter(IDatabasePlatform symmetricPlatform, IDatabasePlatform targetPlatform, Channel channel,
            String tablePrefix, IStagingManager stagingManager, List<IDatabaseWriterFilter> filters,
            List<IDatabaseWriterErrorHandler> errorHandlers, IParameterService parameterService,
            ISecurityService securityService, DatabaseWriterSettings settings) {
        super(symmetricPlatform, targetPlatform, channel, tablePrefix, stagingManager, filters, errorHandlers,
                parameterService, securityService, settings);
        // A Redshift value that is unset or blank keeps the base value: with only
        // cloud.bulk.load.s3.bucket set, that bucket stays.
        s3Bucket = StringUtils.defaultIfBlank(parameterService.getString("redshift.bulk.load.s3.bucket"), s3Bucket);
        // Keys are decrypted with the inherited decrypt before the blank check.
        s3AccessKey = StringUtils.defaultIfBlank(decrypt(parameterService.getString("redshift.bulk.load.s3.access.key")), s3AccessKey);
        s3SecretKey = StringUtils.defaultIfBlank(decrypt(parameterService.getString("redshift.bulk.load.s3.secret.key")), s3SecretKey);
        s3Endpoint = StringUtils.defaultIfBlank(parameterService.getString("redshift.bulk.load.s3.endpoint"), s3Endpoint);
        appendToCopyCommand = parameterService.getString("redshift.append.to.copy.command");
    }

    @Override
    public void copyToCloudStorage() throws SQLException {
        copyToS3CloudStorage();
    }

    @Override
    public void loadToCloudDatabase() throws SQLException {
        DatabaseInfo dbInfo = getTargetPlatform().getDatabaseInfo();
        String quote = dbInfo.getDelimiterToken() == null ? "" : dbInfo.getDelimiterToken();
        StringBuilder sql = new StringBuilder("COPY ");
        sql.append(targetTable.getQualifiedTableName(quote, dbInfo.getCatalogSeparator(), dbInfo.getSchemaSeparator()));
        sql.append(" (");
        Column[] columns = targetTable.getColumns();
        // Columns are listed in table order and must match the field order of the uploaded file.
        for (int i = 0; i < columns.length; i++) {
            sql.append(i > 0 ? ", " : "").append(quote).append(columns[i].getName()).append(quote);
        }
        sql.append(") FROM 's3://").append(s3Bucket).append("/").append(fileName).append("'");
        sql.append(" CREDENTIALS 'aws_access_key_id=").append(s3AccessKey).append(";aws_secret_access_key=")
                .append(s3SecretKey).append("'");
        // Quote and delimiter come from the base writer and must match those the staged file was
        // written with.
        sql.append(" CSV QUOTE '").append(fieldQuote).append("' DELIMITER '").append(fieldDelimiter).append("'");
        // auto lets Redshift recognize the file's date and time formats; the region comes from the
        // base writer.
        sql.append(" TIMEFORMAT 'auto' DATEFORMAT 'auto' REGION '").append(s3Region).append("'");
        if (StringUtils.isNotBlank(appendToCopyCommand)) {
            sql.append(" ").append(appendToCopyCommand);
        }
        // Runs on the writer's target transaction, so the load commits or rolls back with it.
        JdbcSqlTransaction transaction = (JdbcSqlTransaction) getTargetTransaction();
        try (Statement statement = transaction.getConnection().createStatement()) {
            statement.execute(sql.toString());
        }
    }

    @Override
    public void cleanUpCloudStorage() throws SQLException {
        cleanUpS3Storage();
    }
}
