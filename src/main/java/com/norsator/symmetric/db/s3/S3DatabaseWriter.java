/*
 * Loads replicated rows into Amazon S3 as one file per table per batch. bulkWrite formats each
 * inserted or updated row as JSON or CSV and appends it to rowList, recording its table in the
 * parallel tableNames list; internal tables go to the default writer instead. When a table ends,
 * end walks tableNames, and sendToS3 writes that table's rows to a local file, uploads it under
 * folder/table/batch.format and deletes the file. The S3 client is built once per writer from
 * parameters, decrypting keys marked "enc:".
 */
package com.norsator.symmetric.db.s3;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.norsator.symmetric.db.bulk.CloudBulkDatabaseWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.norsator.db.model.Table;
import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.security.ISecurityService;
import org.norsator.symmetric.io.data.CsvData;
import org.norsator.symmetric.io.data.CsvUtils;
import org.norsator.symmetric.io.data.DataEventType;
import org.norsator.symmetric.io.data.writer.DatabaseWriterSettings;
import org.norsator.symmetric.io.stage.IStagingManager;
import org.norsator.symmetric.model.Channel;
import org.norsator.symmetric.service.IParameterService;
import org.norsator.util.Statistics;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class S3DatabaseWriter extends CloudBulkDatabaseWriter {
    private final static Logger log = LoggerFactory.getLogger(S3DatabaseWriter.class);
    /**
     * Set as soon as any row is buffered; end uploads nothing while it is false.
     */
    protected boolean filesHaveBeenPrepped = false;
    protected String awsAccessKey;
    protected String awsSecretKey;
    protected String awsRegion;
    protected String awsBucket;
    protected String awsFolder;
    protected String loadFormat;
    Map<String, String> tableNameAndData = new LinkedHashMap<>();
    /**
     * rowList and tableNames grow together, so index i in each refers to the same row, and
     * sendToS3 depends on that alignment.
     */
    protected List<String> rowList = new ArrayList<>();
    protected List<String> tableNames = new ArrayList<>();
    protected AmazonS3 s3Client;

    
    public S3DatabaseWriter(IDatabasePlatform symmetricPlatform, IDatabasePlatform targetPlatform,
            Channel channel, String tablePrefix, DatabaseWriterSettings settings,
            IParameterService parameterService, ISecurityService securityService, IStagingManager stagingManager) {
        super(symmetricPlatform, targetPlatform, channel, tablePrefix,stagingManager, null, null, parameterService, securityService, settings);
        
        String region = parameterService.getString("target.db.aws.region");
        String bucket = parameterService.getString("target.db.aws.bucket");
        String folder = parameterService.getString("target.db.aws.folder");
        String accessKey = parameterService.getString("s3.load.aws.access.key");

        // A value stored with the "enc:" prefix is decrypted after the prefix is stripped; any
        // other value is used as given.
        if (accessKey != null && accessKey.startsWith("enc:")) {
            accessKey = securityService.decrypt(
                    accessKey.substring("enc:".length(), accessKey.length()));
        }
        
        String secretKey = parameterService.getString("s3.load.aws.secret.key");
        if (secretKey != null && secretKey.startsWith("enc:")) {
            secretKey = securityService.decrypt(
                    secretKey.substring("enc:".length(), secretKey.length()));
        }
        
    
        awsAccessKey = accessKey;
        awsSecretKey = secretKey;
        awsRegion = region;
        awsBucket = bucket;
        awsFolder = folder;
        loadFormat = parameterService.getString("s3.load.format");
        
        // Authentication to Aws
        BasicAWSCredentials awsCreds = new BasicAWSCredentials(awsAccessKey, awsSecretKey);
        // One client is built per writer, using static credentials and the configured region.
        this.s3Client = AmazonS3ClientBuilder.standard().withCredentials(new AWSStaticCredentialsProvider(awsCreds)).withRegion(awsRegion).build();
    
    }
    
    protected Table lookupTableAtTarget(Table sourceTable) {
        // Internal tables keep the base lookup. User tables use the source definition, whose
        // columns supply the JSON field names.
        if (isSymmetricTable(sourceTable)) {
            return super.lookupTableAtTarget(sourceTable);            
        } else {
            return sourceTable;
        }
    }

    @Override
    public void bulkWrite(CsvData data) {
        this.statistics.get(batch).startTimer("LOADMILLIS");
        DataEventType dataEventType = data.getDataEventType();
        // Only inserts and updates are written; every other event type is just timed and counted.
        if (dataEventType == DataEventType.INSERT || dataEventType == DataEventType.UPDATE) {
            if (targetTable != null) {
                if (isSymmetricTable(targetTable)) {
                    writeDefault(data);
                } else {
                    // Rows are formatted as json, any other format is written as csv
                    if (!(loadFormat.equals("csv")) && !(loadFormat.equals("json"))) {
                        log.warn("Improper file extension: " + loadFormat);
                    }
                    tableNames.add(getSourceTable().getName());
                    String[] rowData = getRowData(data, "rowData");
                    String formattedData;
                    if (loadFormat.equals("json")) {
                        formattedData = "\t{\n";

                        // Value i is labelled with column i of the source table, so rowData must
                        // follow the source column order.
                        for (int i = 0; i < rowData.length; i++){                             
                            formattedData += "\t\t\"" + getSourceTable().getColumns()[i].getName() + "\": " + "\"" + rowData[i] + "\",\n";
                        }                 
                        // With columns id and name and values 1 and a, the string is
                        // "\t{\n\t\t"id": "1",\n\t\t"name": "a",\n". Dropping the last two
                        // characters and appending gives a closed object ending in "},\n", with
                        // every value quoted as a string.
                        formattedData = formattedData.substring(0, formattedData.length() - 2) + "\n\t},\n";
                    } else {
                        formattedData = CsvUtils.escapeCsvData(rowData, '\n', '"', 2, "\\N");
                    }
                    rowList.add(formattedData);
                    tableNameAndData.put(getSourceTable().getName(), formattedData);
                    filesHaveBeenPrepped = true;
                }
            }
        }
        // STATEMENTCOUNT and LINENUMBER are incremented on every call, including for event types
        // that were skipped.
        this.statistics.get(batch).stopTimer("LOADMILLIS");
        this.statistics.get(batch).increment("STATEMENTCOUNT");
        this.statistics.get(batch).increment("LINENUMBER");
    }

    public void end(Table table) {
        try {
            if (filesHaveBeenPrepped) {
                String prevTableName = null;                 
                // Consecutive entries for the same table trigger one upload. A table that
                // reappears after a different table is uploaded again, and each upload writes all
                // of that table's rows.
                for (int z = 0; z < tableNames.size(); z++) {
                    if (!(tableNames.get(z).equals(prevTableName))) {
                        sendToS3(tableNames.get(z));
                        prevTableName = tableNames.get(z);
                    }                  
                }
            }
        } finally {
            // The base end still runs if an upload throws.
            super.end(table);
        }
    }
    
    // Write the collected data to an Amazon S3 key on the appropriate bucket
    protected void sendToS3(String tableName) {
        byte[] byteData = null;      
        // The file is opened in append mode, so deleting it after each upload keeps one table's
        // rows out of the next table's file.
        File uploadFile = new File("placeholder." + loadFormat);
        try (FileOutputStream outputStream = new FileOutputStream(uploadFile, true)) {
            if (loadFormat.equals("json")) {
                // Removes the trailing ",\n" from the last buffered row so the JSON array closes
                // without a dangling comma.
                String lastRow = rowList.remove(rowList.size() - 1);
                rowList.add(lastRow.substring(0, lastRow.length() - 2));
                outputStream.write("[\n".getBytes(Charset.defaultCharset()));
            }

            for (int x = 0; x < rowList.size(); x++) {
                // Rows are picked by the matching tableNames entry, so only this table's rows go
                // into the file.
                if (tableNames.get(x).equals(tableName)) {
                    byteData = rowList.get(x).getBytes(Charset.defaultCharset());
                    outputStream.write(byteData);
                }
            }

            if (loadFormat.equals("json")) {
                outputStream.write("\n]".getBytes(Charset.defaultCharset()));
            }
        } catch (IOException e) {
            log.error("Failed to use Amazon S3 database writer ", e);
        }
        // Pads the batch id with zeros to ten digits. Batch 42, folder exports, table Orders and
        // format csv give the key exports/orders/0000000042.csv.
        String csvName = String.format("%010d", batch.getBatchId());
        String awsKeyName = (awsFolder + "/" + tableName.toLowerCase() + "/" + csvName + "." + loadFormat);
        s3Client.putObject(awsBucket, awsKeyName, uploadFile);

        try {
            // Runs only after putObject returns; a failed delete is logged and not rethrown.
            cleanUp(uploadFile.toPath());
        } catch (IOException e) {
            log.error("Failed to delete upload file in Amazon S3 Database Writer", e);
        }
    }
    
    // Delete the file used for uploading to Amazon S3
    public void cleanUp(Path path) throws IOException {
        Files.delete(path);
    }

    public void copyToCloudStorage() throws SQLException {
        // Uploads happen in sendToS3
    }
    public void loadToCloudDatabase() throws SQLException {
        // Nothing to load for S3

    }
    public void cleanUpCloudStorage() throws SQLException {
        // Nothing to clean up for S3

    }
  
}
