package com.norsator.symmetric.db.bulk;

import de.schlichtherle.util.ObfuscatedString;

import java.nio.charset.Charset;
import java.sql.SQLException;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;
import org.norsator.db.model.Column;
import org.norsator.db.model.Table;
import org.norsator.db.platform.DatabaseInfo;
import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.db.sql.JdbcSqlTransaction;
import org.norsator.db.util.BinaryEncoding;
import org.norsator.symmetric.io.AbstractBulkDatabaseWriter;
import org.norsator.symmetric.io.data.Batch;
import org.norsator.symmetric.io.data.CsvData;
import org.norsator.symmetric.io.data.DataContext;
import org.norsator.symmetric.io.data.DataEventType;
import org.norsator.symmetric.io.data.writer.DatabaseWriterSettings;
import org.norsator.symmetric.io.data.writer.IDatabaseWriterFilter;
import org.norsator.util.Statistics;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A PostgreSQL bulk import process uses the COPY command to insert large blocks of data
 * rapidly using a streaming mechanism instead of doing single-row transactions.
 * Since the bulk writer does not accept all types of inbound changes,
 * it passes on the changes it does not support to the default data writer.
 *
 */
public class PostgresBulkDatabaseWriter extends AbstractBulkDatabaseWriter {

    /**
     * The static logger for this class
     */
    private static final Logger log = LoggerFactory.getLogger(new ObfuscatedString(new long[]{-7757275590349791570L,
            637490877648274938L, 9064822622502664320L, 8572551411952572651L, 5308848564015974984L, -33960846234236604L,
            3492479970408452769L, 970641382693907524L, -1737528388022275849L}).toString());

    /**
     * The minimum number of inserts required to activate the bulk loader
     */
    protected final long BULK_INSERT_MODE_ROWS_MINIMUM = 10;

    /**
     * The number of rows to collect in a COPY session before terminating that session
     */
    protected int maxRowsBeforeFlush;

    /**
     * Indicates that data needs to be converted before sending to the database
     */
    protected boolean unwrapBinaryEncoding;

    /**
     * Use binary format PGCOPY mode (in case setting is enabled and table is compatible)
     */
    protected boolean binaryCopyModeEnabled;

    /**
     * COPY command
     */
    protected PostgresBulkCopyCommand pgBulkCopyCommand = null;


    /**
     * Constructor - passes in connection resources
     */
    public PostgresBulkDatabaseWriter(IDatabasePlatform symmetricPlatform, IDatabasePlatform targetPlatform, String tablePrefix,
            DatabaseWriterSettings settings, int maxRowsBeforeFlush, List<IDatabaseWriterFilter> filters, boolean binaryCopyModeEnabled) {
        super(symmetricPlatform,targetPlatform, tablePrefix, settings);

        this.maxRowsBeforeFlush = maxRowsBeforeFlush;
        // Filters are set on the settings after the parent constructor has stored them.
        this.writerSettings.setDatabaseWriterFilters(filters);
        this.binaryCopyModeEnabled = binaryCopyModeEnabled;
    }


    /**
     * Return the row count for the currently running bulk copy command
     * @return 0 if no command currently running
     */
    protected long getStreamedRowCount() {
        // With no open stream the count is 0.
        if (pgBulkCopyCommand == null) {
            return 0;
        }
        return pgBulkCopyCommand.getCurrentRowNumber();
    }


    /**
     * Each time a batch begins, determine which strategy to use for writing the data.
     *
     * Also, place some useful type data on the context.
     *
     * @param batch - symmetricdb batch data
     */
    @Override
    public void start(Batch batch) {
        super.start(batch);

		Statistics batchStats = batch.getStatistics();
		long totalRowCount = -1;
		long insertRowCount = -1;
        String batchInfo = "batch=" + batch.getBatchId();

        // Test if the batch contains enough INSERT statements to warrant using the PGCOPY streaming capability
		if (batchStats != null) {
    		totalRowCount = batch.getStatistics().get("DATA_ROW_COUNT");
    		insertRowCount = batch.getStatistics().get("DATA_INSERT_ROW_COUNT");

			// With fewer than 10 inserts the batch uses the default writer. If statistics are
			// missing, no writer choice is put on the context and both counts stay -1 in the log.
			if (insertRowCount < BULK_INSERT_MODE_ROWS_MINIMUM) {
				context.put("bulkWriterToUse", "default");
				log.debug("Switching from bulk to default mode, because batch contains too few rows to allocate resources to PGCOPY stream. InsertRowCount={}, Minimum={}, {}", insertRowCount, BULK_INSERT_MODE_ROWS_MINIMUM, batchInfo);
			} else if (!this.isFallBackToDefault()) {
	    		context.put("bulkWriterToUse", "bulk");
				log.debug("Operating in bulk mode. InsertRowCount={}, Minimum={}, {}", insertRowCount, BULK_INSERT_MODE_ROWS_MINIMUM, batchInfo);
			}
		}

        // Tell the writer to convert data to raw bytes if the DB expects it that way
        this.unwrapBinaryEncoding = isBinaryConversionNeededForBatch(batch);

        if (log.isDebugEnabled()) {
            log.debug("Starting import of batch. DataRowCount={}; InsertRowCount={}; UnwrapBinaryEncoding={}; BinaryCopyModeEnabled={}, {}",
                    totalRowCount, insertRowCount, this.unwrapBinaryEncoding, this.binaryCopyModeEnabled, batchInfo);
        }
    }

    @Override
    public boolean start(Table table) {
        boolean started = super.start(table);
        // Tell the writer to convert data to raw bytes if the DB expects it that way for this table
        this.unwrapBinaryEncoding = isBinaryConversionNeededForBatch(this.batch);
        return started;
    }

    @Override
    public void end(Table table) {
        try {
        	endCopyCommand();
        } catch (Exception ex) {
        	// Translate the Exception
        	throw this.getPlatform().getSqlTemplate().translate(ex);
        } finally {
        	// The parent's end runs even when closing the COPY stream throws.
        	super.end(table);
        }
    }

    @Override
    public void end(Batch batch, boolean inError) {
        if (inError) {
            log.debug("Ending load of batch {}, inError={}", batch.getBatchId(), inError);
            // Reset create statement count
            statistics.get(batch).set("STATEMENTCOUNT", 0);
            statistics.get(batch).set("LINENUMBER", 0);
            try {
                if (pgBulkCopyCommand != null) {
                    pgBulkCopyCommand.cancelAndClose();
                }
            } catch (SQLException ex) {
                // The outer error is more important. Silently log this one.
                log.error("Ignoring secondary error while terminating failed batch " + batch.getBatchId(), ex);
            } finally {
                // This is cleared in all cases, so a later batch never reuses the cancelled
                // command.
                pgBulkCopyCommand = null;
            }
        }
        super.end(batch, inError);
    }

    protected boolean isBinaryConversionNeededForBatch(Batch batch) {
        if (batch.getBinaryEncoding() != BinaryEncoding.NONE && this.targetTable != null) {
            for (Column column : this.targetTable.getColumns()) {
                if (column.isOfBinaryType()) {
                    return true;
                }
            }
        }
        return false;
	}

    /**
     * Switch between bulk mode (INSERTs will be written to PGCOPY stream)
     * and default mode (data will be sent to default data writer).
     *
     * @param data - data row
     */
    protected void bulkWrite(CsvData data) {
        if (filterBefore(data)) {
        statistics.get(batch).startTimer("LOADMILLIS");
        DataEventType dataEventType = data.getDataEventType();
        // With no target table, only CREATE and SQL events are handled. Other events are skipped
        // but still counted in the statistics.
        if (targetTable != null
            || dataEventType == DataEventType.CREATE
                || dataEventType == DataEventType.SQL) {
        	switch (dataEventType) {
        	case INSERT:
            	try {
            		long loadedRows = this.parseAndStreamRow(data);
            		// When the stream reaches the limit it is closed and committed. The next
            		// INSERT then opens a new COPY command. With a limit of 1000, rows 1 to 1000
            		// go in one COPY and row 1001 starts the next.
            		if (loadedRows >= maxRowsBeforeFlush) {
                        log.trace("Flushing PGCOPY stream. Row={}, MaxRows={}", loadedRows, maxRowsBeforeFlush);
                        this.endCopyCommand();
            		}
            	} catch (Exception e) {
            		log.error("Failed to write row to PGCOPY for batch=" + this.getBatch().getBatchId(), e);

            		// The cause is wrapped when there is one, so the wrapper carries the
            		// underlying error, not the outer one.
            		Throwable t = e.getCause();
	            	if (null != t) {
						throw new PostgresBulkCopyBinaryWriteException(t);
	            	} else {
						throw new PostgresBulkCopyBinaryWriteException(e);
	            	}
            	}
            	break;
    		default:
                // Any event other than INSERT closes the open COPY stream first. Rows already
                // streamed are then committed before this event is written by the default writer,
                // which keeps their order.
                try {
                    this.endCopyCommand();
                } catch (Exception ex) {
                    // Translate the Exception
                    throw this.getPlatform().getSqlTemplate().translate(ex);
                }
                log.info("Switching from bulk to default mode, because DELETE-type rows were detected. batch=" + this.getBatch().getBatchId());
                // From here the default writer is selected for the rest of this batch.
                context.put("bulkWriterToUse", "default");
    			super.write(data);
    			break;
    		}
        }
        statistics.get(batch).stopTimer("LOADMILLIS");
        statistics.get(batch).increment("STATEMENTCOUNT");
        statistics.get(batch).increment("LINENUMBER");
        filterAfter(data);
        }
    }

    /**
     * Parse the CSV data values in the incoming data row for the current batch
     * in order to prepare them to be written to the target database,
     * optionally performing relevant data type changes.
     *
     * @param data - data row
     * @return all values of the row or null if filtered out
     */
    protected String[] parseRowData(CsvData data) {
        try {
	        // Values are matched to columns by position, so the row is expected to have at least
	        // as many values as the table has columns.
	        String[] parsedData = this.getRowData(data, "rowData");
	        if (this.unwrapBinaryEncoding) {
        		final Column[] columns = this.targetTable.getColumns();
	        	for (int i=0; i < columns.length; i++) {
	        		if (columns[i].isOfBinaryType() && parsedData[i] != null) {
        	            // HEX and BASE64 values are decoded to raw bytes and re-encoded as escaped
        	            // octal text. Any other encoding is left unchanged.
        	            if (this.batch.getBinaryEncoding() == BinaryEncoding.HEX) {
        	            	parsedData[i] = encodeToString(Hex.decodeHex(parsedData[i].toCharArray()));
        	            } else if (this.batch.getBinaryEncoding() == BinaryEncoding.BASE64) {
        	            	parsedData[i] = encodeToString(Base64.decodeBase64(parsedData[i].getBytes(Charset.defaultCharset())));
        	            }
	        		}
	        	}
	        }
	        return parsedData;
	    } catch (Exception ex) {
			log.error("parseRowData - Failed to parse incoming data for batch " + this.batch.getBatchId(), ex);
			throw this.getPlatform().getSqlTemplate().translate(ex);
	    }
    }

    /**
     * Parse the CSV data values in the incoming data row for the current batch
     * in order to prepare them to be written to the target database,
     * optionally performing relevant data type changes,
     * and finally insert the row into the PGCOPY stream.
     *
     * @param data - data row
     * @return number of rows streamed so far by the current COPY command
     */
    protected long parseAndStreamRow(CsvData data) {
	    try {
	    	String[] parsedData = this.parseRowData(data);
	        if (parsedData == null) {
	            log.warn("parseAndStreamRow - Data for incoming batch did not get parsed (null). Batch={}; Table={}",
	            		batch.getBatchId(), this.targetTable.getName());
	            // A filtered row does not open a COPY stream and does not advance the row count.
	            return getStreamedRowCount(); // filtered
	        }
	        Column[] columns = this.targetTable.getColumns();
	        // A column count mismatch is only logged. The row is still streamed.
	        if (columns.length != parsedData.length) {
	            log.error(String.format("parseAndStreamRow - Data for incoming batch %d has wrong number of columns (%d) as compared to (%d) the target table (%s.%s) ",
	            		batch.getBatchId(), parsedData.length, columns.length, this.targetTable.getSchema(), this.targetTable.getName()));
	        }
	        // The COPY stream is opened lazily on the first INSERT row, or again after a flush or
	        // a failure.
	        if (pgBulkCopyCommand == null) {
	        	this.startCopyCommand();
	        }
	        return pgBulkCopyCommand.writeWholeRow(columns, parsedData);
	    } catch (Exception ex) {
        	long currentRowNo = 0L;
        	if (pgBulkCopyCommand != null) {
        		currentRowNo = pgBulkCopyCommand.getCurrentRowNumber();
        	}
            String batchInfo = String.format("incoming batch=%d, table=%s, rowNo=%d", batch.getBatchId(), this.targetTable.getFullyQualifiedTableName(), currentRowNo);

            if (this.binaryCopyModeEnabled && ex instanceof PostgresBulkCopyBinaryWriteException && ex.getMessage().startsWith("Unsupported PostgreSQL column type")) {
            	log.warn("Binary PGCOPY mode does not support a column type found in " + batchInfo + ", Details=" + ex.getMessage());
            } else {
            	log.error("PGCOPY had failed for " + batchInfo, ex);
            }

            // Make sure PGCOPY stream is cancelled
            try {
            	if (pgBulkCopyCommand != null) {
		            pgBulkCopyCommand.cancelAndClose();
            	}
            } catch (SQLException e) {
            	// There has been a new problem while trying to cancel.
            	log.error("Detected SQLException while cancelling PGCOPY for " + batchInfo, e);
            	// In binary mode, skip the downgrade to text mode and rethrow the original error
            	if (this.binaryCopyModeEnabled) {
                	log.warn("Skipping binary mode downgrade due to new SQLException while cancelling binary data stream for " + batchInfo);
                	// This rethrows the original row error, not the cancel error, and does not
                	// retry in text mode.
                	throw this.getPlatform().getSqlTemplate().translate(ex);
            	}
            } finally {
            	// This is always cleared, even if the cancel failed, so the next row opens a fresh
            	// stream.
            	pgBulkCopyCommand = null;
            }

            // Switch to text mode for known problems with binary mode
            if (this.binaryCopyModeEnabled) {
                boolean switchToTextMode = false;
                if (ex instanceof PostgresBulkCopyBinaryWriteException && ex.getMessage().contains("Unsupported PostgreSQL timestamp value")) {
                	log.info("Switching PGCOPY mode from binary to text (and re-trying this batch) due to unsupported timestamp value in " + batchInfo + ", Details=" + ex.getMessage());
                	switchToTextMode = true;
                } else if (currentRowNo <= 1L) {
                	if (ex instanceof PostgresBulkCopyBinaryWriteException && ex.getMessage().startsWith("Unsupported PostgreSQL column type")) {
                    	log.info("Switching PGCOPY mode from binary to text (and re-trying this batch) due to unsupported column type in " + batchInfo + ", Details=" + ex.getMessage());
                    	switchToTextMode = true;
                	} else {
	                	log.warn("Downgrading PGCOPY mode from binary to text (and re-trying this batch) due to exception for the first row in " + batchInfo, ex);
	                	switchToTextMode = true;
                	}
                }
                // The flag is cleared before the retry. The retry then runs in text mode, and a
                // second failure falls through to the rethrow, so it recurses at most once.
                if (switchToTextMode) {
	                binaryCopyModeEnabled = false;
	                // The stream was cancelled and nulled above, so this retry starts a new
	                // text-mode COPY command for the same row.
	                return parseAndStreamRow(data);
                }
            }

            // Translate the Exception
            throw this.getPlatform().getSqlTemplate().translate(ex);
	    }
    }

    @Override
    public void open(DataContext context) {
        super.open(context);
    }

	protected void startCopyCommand() {
        JdbcSqlTransaction currentTransaction = (JdbcSqlTransaction) this.getTargetTransaction();
        String batchInfo = String.format("batch=%d, BinaryMode=%b, Table=%s", this.batch.getBatchId(), this.binaryCopyModeEnabled, targetTable.getFullyQualifiedTableName());
        try {
            // The savepoint name carries the mode and batch id, for example "sym_pgcopyin_bin_42".
            String savePointName = String.format("sym_pgcopyin_%s_%d", (this.binaryCopyModeEnabled ? "bin" : "csv"), batch.getBatchId());
            batchInfo += ", Savepoint=" + savePointName;

            log.debug("Setting up PGCOPY stream for " + batchInfo);
            // Prepare for COPY command: commit changes and initiate COPY command to stream data to
            currentTransaction.commit();

            DatabaseInfo dbInfo = this.getPlatform().getDatabaseInfo();
        	pgBulkCopyCommand = new PostgresBulkCopyCommand(
        			currentTransaction,
        			targetTable,
        			dbInfo,
        			binaryCopyModeEnabled,
        			savePointName
        			);
            log.info("Initalized PGCOPY stream for " + batchInfo);
        } catch (Exception ex) {
        	log.error("startCopyCommand - error for " + batchInfo, ex);
        	// On failure no half-built command is kept, so the next row tries to start again.
        	pgBulkCopyCommand = null;

        	// Translate the Exception
        	throw this.getPlatform().getSqlTemplate().translate(ex);
        }

	}


	/**
	 * Finish and close the COPY stream and do not perform any error recovery.
	 *
	 * Will reset the row statistics of the current batch to zero rows in case of error.
	 */
	protected void endCopyCommand() {
		// This returns with no effect when no stream is open, so it can be called at any table or
		// event boundary.
		if (pgBulkCopyCommand == null) {
			return;
		}
		String batchInfo = String.format("batch=%d, BinaryMode=%b, Table=%s, Rows=%d, Rows per second=%.1f",
	    		this.batch.getBatchId(),
	    		this.binaryCopyModeEnabled,
	    		this.targetTable.getName(),
				pgBulkCopyCommand.getCurrentRowNumber(),
				pgBulkCopyCommand.getRowsPerSecond()
	    		);
		try {
            log.trace("Closing PGCOPY stream for {}", batchInfo);
            pgBulkCopyCommand.close();
            log.info("Closed PGCOPY stream and committed data for {}", batchInfo);
        } catch (Exception ex) {
            log.error("Error while closing PGCOPY and committing data for " + batchInfo, ex);
            // Reset create statement count
            statistics.get(batch).set("STATEMENTCOUNT", 0);
            statistics.get(batch).set("LINENUMBER", 0);
            // Translate the Exception
            throw this.getPlatform().getSqlTemplate().translate(ex);
        } finally {
        	// This is cleared even when the close fails, so a failed stream is never closed twice.
        	pgBulkCopyCommand = null;
        }
	}


	 /**
     * Get an ASCII string from a byte array that is understood by PostgreSQL when
     * reading from user-supplied input stream being prepared for import into a bytea column.
     *
     * See Section 8.4. Binary Data Types: Table 8-7. bytea Literal Escaped Octet Meanings
     *
     * @param byteData the array of bytes
     *
     * @return an escaped octal string representation
     */
    protected String encodeToString(final byte[] byteData) {
        // Each byte becomes either one printable character or a backslash and three octal digits.
        // For example 65 gives "A", 92 (backslash) gives "\134", 200 gives "\310", 5 gives "\005"
        // and 10 gives "\012".
        final StringBuilder sb = new StringBuilder();
        for (final byte b : byteData) {
            // Masking gives a value from 0 to 255, so bytes above 127 are not handled as negative.
            final int i = b & 0xFF;
            if (i < 0 || i > 31) {
            	if (i != 92 && i < 127) {
            		sb.append(Character.toChars(i));
            	} else {
            		sb.append("\\")
            				.append(Integer.toString(i, 8));
            	}
            } else {
            	// Values 0 to 7 have one octal digit and 8 to 31 have two, so the zero padding
            	// here differs to keep the escape three digits long.
            	if (i <= 7) {
            		sb.append("\\00")
		            .append(Integer.toString(i, 8));
            	} else {
            		sb.append("\\0")
            			.append(Integer.toString(i, 8));
            	}
            }
        }
        return sb.toString();
    }
}
