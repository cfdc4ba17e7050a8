/*
 * Reads the delimiter, quoting and cloud storage settings from parameters once, at construction.
 * For each staged file, loadCsv then runs a fixed sequence: record the local file's name as
 * fileName, copy the file up, have the target load it, and remove the cloud copy even when copying
 * or loading throws. Subclasses implement the three steps and can use the Azure or S3 helpers
 * here, which build a new storage client on every call from the fields set in the constructor.
 */
package com.norsator.symmetric.db.bulk;

import java.sql.SQLException;
import java.util.List;

import org.apache.commons.text.StringEscapeUtils;
import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.security.ISecurityService;
import org.norsator.symmetric.io.data.DataContext;
import org.norsator.symmetric.io.data.writer.DatabaseWriterSettings;
import org.norsator.symmetric.io.data.writer.IDatabaseWriterErrorHandler;
import org.norsator.symmetric.io.data.writer.IDatabaseWriterFilter;
import org.norsator.symmetric.io.stage.IStagingManager;
import org.norsator.symmetric.model.Channel;
import org.norsator.symmetric.service.IParameterService;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.azure.storage.blob.BlobContainerClient;
import com.azure.storage.blob.BlobServiceClientBuilder;

/**
 * Base of bulk writers that stage a table's rows as a file in cloud storage (an S3 bucket or an
 * Azure blob container) and have the target database load it from there. The staged file is
 * copied up, loaded and removed from the cloud in loadCsv(); the storage settings come from the
 * cloud.bulk.* parameters, where a value starting with "enc:" is decrypted.
 */
public abstract class CloudBulkDatabaseWriter extends BulkLoadWriter {

    /**
     * Channel the writer was built for; its max batch size, when present, sets the row limit at
     * which BulkLoadWriter loads the staged file.
     */
    protected Channel channel;

    /** The name of the staged file in cloud storage. */
    protected String fileName;

    protected String fieldTerminator;

    protected String codePage;

    protected String azureAccountName;

    protected String azureAccountKey;

    protected String azureBlobContainer;

    protected String azureSasToken;

    protected String s3Bucket;

    protected String s3AccessKey;

    protected String s3SecretKey;

    protected String s3Endpoint;

    protected String s3Region;

    public CloudBulkDatabaseWriter(IDatabasePlatform symmetricPlatform, IDatabasePlatform targetPlatform, Channel channel,
            String tablePrefix, IStagingManager stagingManager, List<IDatabaseWriterFilter> filters,
            List<IDatabaseWriterErrorHandler> errorHandlers, IParameterService parameterService,
            ISecurityService securityService, DatabaseWriterSettings settings) {
        super(symmetricPlatform, targetPlatform, tablePrefix, stagingManager, filters, errorHandlers, parameterService,
                securityService, settings);
        this.channel = channel;
        // Without a channel the limit is zero, which the base class treats as no limit, so all of
        // a table's inserts go into one file.
        this.maxRowsBeforeFlush = channel != null ? channel.getMaxBatchSize() : 0;
        // Terminators and the quote are given in Java escape form and unescaped here, so the
        // default row terminator text backslash-n becomes a real newline character.
        this.fieldTerminator = unescape(parameterService.getString("cloud.bulk.field.terminator", "|"));
        this.rowTerminator = unescape(parameterService.getString("cloud.bulk.row.terminator", "\\n"));
        this.fieldQuote = unescape(parameterService.getString("cloud.bulk.field.quote", "\""));
        // The base formatRow writes fieldDelimiter, so the terminator is copied there to take
        // effect.
        this.fieldDelimiter = fieldTerminator;
        this.codePage = parameterService.getString("cloud.bulk.codepage");
        this.azureAccountName = parameterService.getString("cloud.bulk.load.azure.account.name");
        // Account keys, SAS tokens and S3 keys may be stored as enc:-prefixed text and are
        // decrypted here.
        this.azureAccountKey = decrypt(parameterService.getString("cloud.bulk.load.azure.account.key"));
        this.azureBlobContainer = parameterService.getString("cloud.bulk.load.azure.blob.container", "symmetric");
        this.azureSasToken = decrypt(parameterService.getString("cloud.bulk.load.azure.sas.token"));
        this.s3Bucket = parameterService.getString("cloud.bulk.load.s3.bucket");
        this.s3AccessKey = decrypt(parameterService.getString("cloud.bulk.load.s3.access.key"));
        this.s3SecretKey = decrypt(parameterService.getString("cloud.bulk.load.s3.secret.key"));
        this.s3Endpoint = parameterService.getString("cloud.bulk.load.s3.endpoint");
        // Falls back to us-east-1 when no region is set; it is used as the client region, or as
        // the signing region of a custom endpoint.
        this.s3Region = parameterService.getString("cloud.bulk.load.s3.region", "us-east-1");
    }

    /**
     * Null stays null; otherwise Java escapes such as backslash-t are turned into the characters
     * they name.
     */
    protected static String unescape(String value) {
        return value == null ? null : StringEscapeUtils.unescapeJava(value);
    }

    /**
     * Decrypts only when the value starts with enc: and a security service exists; enc:XYZ passes
     * XYZ to the service, while plain text, null or a missing service returns the value unchanged.
     */
    protected String decrypt(String value) {
        if (value != null && value.startsWith("enc:") && securityService != null) {
            return securityService.decrypt(value.substring("enc:".length()));
        }
        return value;
    }

    @Override
    public void open(DataContext context) {
        super.open(context);
    }

    @Override
    public void loadCsv() throws SQLException {
        // Set before the three steps so that each of them uses the same name, that of the local
        // staged file.
        fileName = stagedInputFile.getFile().getName();
        try {
            copyToCloudStorage();
            loadToCloudDatabase();
        } finally {
            cleanUpCloudStorage();
        }
    }

    /** Puts the staged file, under fileName, where the target database can read it. */
    public abstract void copyToCloudStorage() throws SQLException;

    /** Has the target database load fileName from cloud storage into targetTable. */
    public abstract void loadToCloudDatabase() throws SQLException;

    /** Removes fileName from cloud storage. */
    public abstract void cleanUpCloudStorage() throws SQLException;

    /**
     * A non-empty SAS token takes precedence; otherwise the account name and key form a connection
     * string. The client returned points at azureBlobContainer.
     */
    protected BlobContainerClient getAzureContainer() {
        BlobServiceClientBuilder builder = new BlobServiceClientBuilder()
                .endpoint("https://" + azureAccountName + ".blob.core.windows.net");
        if (azureSasToken != null && azureSasToken.length() > 0) {
            builder.sasToken(azureSasToken);
        } else {
            builder.connectionString("DefaultEndpointsProtocol=https;AccountName=" + azureAccountName + ";AccountKey="
                    + azureAccountKey + ";EndpointSuffix=core.windows.net");
        }
        return builder.buildClient().getBlobContainerClient(azureBlobContainer);
    }

    protected void copyToAzureCloudStorage() {
        // Uploads with overwrite on, so an existing blob of the same name is replaced.
        getAzureContainer().getBlobClient(fileName).uploadFromFile(stagedInputFile.getFile().getAbsolutePath(), true);
    }

    protected void cleanUpAzureStorage() {
        // deleteIfExists does not fail when the blob is already gone.
        getAzureContainer().getBlobClient(fileName).deleteIfExists();
    }

    /**
     * Static credentials are set only when an access key is present; otherwise the SDK's default
     * credential lookup applies. A custom endpoint switches to path-style access with s3Region as
     * its signing region.
     */
    protected AmazonS3 getS3Client() {
        AmazonS3ClientBuilder builder = AmazonS3ClientBuilder.standard();
        if (s3AccessKey != null && s3AccessKey.length() > 0) {
            builder.withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials(s3AccessKey, s3SecretKey)));
        }
        if (s3Endpoint != null && s3Endpoint.length() > 0) {
            builder.withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(s3Endpoint, s3Region))
                    .withPathStyleAccessEnabled(true);
        } else {
            builder.withRegion(s3Region);
        }
        return builder.build();
    }

    protected void copyToS3CloudStorage() {
        // The object key is fileName, the local staged file's name.
        getS3Client().putObject(s3Bucket, fileName, stagedInputFile.getFile());
    }

    protected void cleanUpS3Storage() {
        getS3Client().deleteObject(s3Bucket, fileName);
    }
}
