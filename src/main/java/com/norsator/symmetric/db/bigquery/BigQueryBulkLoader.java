/*
 * Bulk-loads a staged CSV file into a BigQuery table by streaming it through a BigQuery write
 * channel and waiting for the resulting load job. The constructor passes the usual writer
 * dependencies to BulkLoadWriter, sets the inherited field delimiter to ||, and keeps the BigQuery
 * client that loadCsv uses. start and finish do nothing, and the target table is the source table
 * unchanged.
 */
package com.norsator.symmetric.db.bigquery;

import com.google.cloud.bigquery.BigQuery;
import com.google.cloud.bigquery.CsvOptions;
import com.google.cloud.bigquery.Job;
import com.google.cloud.bigquery.JobId;
import com.google.cloud.bigquery.TableDataWriteChannel;
import com.google.cloud.bigquery.TableId;
import com.google.cloud.bigquery.WriteChannelConfiguration;

import java.io.File;
import java.io.OutputStream;
import java.nio.channels.Channels;
import java.sql.SQLException;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.norsator.db.model.Table;
import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.security.ISecurityService;
import org.norsator.symmetric.io.data.writer.DatabaseWriterSettings;
import org.norsator.symmetric.io.data.writer.IDatabaseWriterErrorHandler;
import org.norsator.symmetric.io.data.writer.IDatabaseWriterFilter;
import org.norsator.symmetric.io.stage.IStagingManager;
import org.norsator.symmetric.service.IParameterService;

import com.norsator.symmetric.db.bulk.BulkLoadWriter;

public class BigQueryBulkLoader extends BulkLoadWriter {

	BigQuery bigQuery;
	
	public BigQueryBulkLoader(IDatabasePlatform symmetricPlatform, IDatabasePlatform targetPlatform, String tablePrefix,
			IStagingManager stagingManager, List<IDatabaseWriterFilter> filters,
			List<IDatabaseWriterErrorHandler> errorHandlers, IParameterService parameterService,
			ISecurityService securityService, DatabaseWriterSettings writerSettings, BigQuery bq) {
		super(symmetricPlatform, targetPlatform, tablePrefix, stagingManager, filters, errorHandlers, parameterService, securityService,
				writerSettings);
		// loadCsv passes this inherited field to BigQuery as the CSV field delimiter.
		this.fieldDelimiter  = "||";
		this.bigQuery = bq;
	}

	@Override
	public void loadCsv() throws SQLException {
		try {
		File csvPath = this.stagedInputFile.getFile();

        // The target table's schema serves as the BigQuery dataset. Autodetect is off, so the
        // columns come from the existing destination table and are not inferred from the file.
        TableId tableId = TableId.of(targetTable.getSchema(), targetTable.getName());
        CsvOptions csvOptions = CsvOptions.newBuilder().setFieldDelimiter(fieldDelimiter).build();
        WriteChannelConfiguration writeChannelConfiguration = WriteChannelConfiguration.newBuilder(tableId)
								    .setFormatOptions(csvOptions).setAutodetect(false)
								    .setDestinationTable(tableId).build();
        
        // The job id takes its location and project from the client options, so the load runs
        // where the client is configured.
        JobId jobId = JobId.newBuilder().setLocation(this.bigQuery.getOptions().getLocation()).setProject(this.bigQuery.getOptions().getProjectId()).build();
        TableDataWriteChannel writer = this.bigQuery.writer(jobId, writeChannelConfiguration);

        // Write data to writer
        OutputStream stream = Channels.newOutputStream(writer);
        FileUtils.copyFile(csvPath, stream);
        // Closing the stream closes the write channel and completes the upload; getJob is called
        // only after that.
        stream.close();
        
        Job job = writer.getJob();
        // waitFor blocks until the load job ends. A null result or an error status is turned into
        // an SQLException.
        job = job.waitFor();
        if (job == null) {
            throw new SQLException("BigQuery load job no longer exists");
        } else if (job.getStatus().getError() != null) {
            throw new SQLException(job.getStatus().getError().toString());
        }
		} catch (Exception ex) {
			// Every failure, including the SQLExceptions thrown above and I/O errors from the
			// copy, passes through the platform's SQL template translation.
			throw getPlatform().getSqlTemplate().translate(ex);
		} 
	}

	protected Table lookupTableAtTarget(Table sourceTable) {
  
		// Returns the source table itself, so the target's own definition is never looked up.
		return sourceTable;
	}
	
	@Override
	public void start() throws SQLException {
	}

	@Override
	public void finish() throws SQLException {
	}

}
