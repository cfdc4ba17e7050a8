/*
 * Loads incoming batch rows into a table through bcp instead of row-by-row statements.
 * start(Batch) may reuse a data file already extracted by bcp on a source engine running in the
 * same JVM. start(Table) decides whether binary values need re-encoding and whether columns must
 * be reordered to match the database. bulkWrite appends each INSERT to a staged data file in bcp
 * character layout, while other events first flush pending rows and then take the default write
 * path. end(Table) flushes by running bcpCommand.copyIn and deletes the staging files unless they
 * are kept. bcpCommand is not assigned in this class and must be set before rows are written.
 */
package com.norsator.symmetric.db.bulk;

import de.schlichtherle.util.ObfuscatedString;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang3.StringUtils;
import org.norsator.db.model.Column;
import org.norsator.db.model.Table;
import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.db.util.BinaryEncoding;
import org.norsator.symmetric.AbstractSymmetricEngine;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.io.AbstractBulkDatabaseWriter;
import org.norsator.symmetric.io.data.Batch;
import org.norsator.symmetric.io.data.CsvData;
import org.norsator.symmetric.io.data.DataEventType;
import org.norsator.symmetric.io.data.writer.DatabaseWriterSettings;
import org.norsator.symmetric.io.data.writer.IDatabaseWriterFilter;
import org.norsator.symmetric.io.stage.IStagedResource;
import org.norsator.symmetric.io.stage.IStagingManager;
import org.norsator.util.Statistics;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BcpDatabaseWriter extends AbstractBulkDatabaseWriter {

    private static final Logger log = LoggerFactory.getLogger(new ObfuscatedString(new long[]{-6138172944693368749L,
            -2561771138655566338L, 545828147914690323L, 8595184721616749612L, -5489411134031859128L,
            7832358817224421127L, 4752037057984546892L}).toString());

    protected IStagingManager stagingManager;
    protected IStagedResource dataFile;
    protected IStagedResource formatFile;
    protected int writtenRows = 0;
    protected boolean needsBinaryConversion;
    protected boolean needsColumnsReordered;
    protected Table table;
    protected Table databaseTable;
    protected List<String> reorderedColumnNames;
    protected BcpCommand bcpCommand;
    protected boolean useSourceStaging;
    protected boolean foundSourceStaging;

    public BcpDatabaseWriter(IDatabasePlatform symmetricPlatform, IDatabasePlatform platform,
            String tablePrefix, IStagingManager stagingManager, List<IDatabaseWriterFilter> filters,
            int maxRowsBeforeFlush, DatabaseWriterSettings writerSettings, boolean useSourceStaging) {
        super(symmetricPlatform, platform, tablePrefix, writerSettings);
        this.stagingManager = stagingManager;
        this.writerSettings.setDatabaseWriterFilters(filters);
        this.useSourceStaging = useSourceStaging;
    }

    /**
     * Reuse needs source staging enabled, a bulk-loader batch, and a source engine whose bcp
     * extract parameter is on for its matching mssql or ase platform.
     */
    @Override
    public void start(Batch batch) {
        super.start(batch);
        // Reset per batch so a file found for an earlier batch is never treated as source-staged.
        foundSourceStaging = false;
        if (useSourceStaging && batch.isBulkLoaderFlag()) {
            ISymmetricEngine sourceEngine = AbstractSymmetricEngine.findEngineByNodeId(batch.getSourceNodeId());
            if (sourceEngine != null && ((sourceEngine.getParameterService().is(
                    "mssql.bulk.extract.use.bcp") && sourceEngine
                    .getSymmetricDialect().getTargetPlatform().getName().startsWith("mssql")) ||
                    (sourceEngine.getParameterService().is(
                            "ase.bulk.extract.use.bcp") && sourceEngine
                            .getSymmetricDialect().getTargetPlatform().getName().startsWith("ase")))) {
                log.debug("Found source engine for node {}", batch.getSourceNodeId());
                // Rebuilt as an EXTRACT batch with the same ids so the lookup uses that batch
                // type's staged location; batch 42 is looked up as "0000000042.dat".
                Batch outgoingBatch = new Batch(Batch.BatchType.EXTRACT, batch.getBatchId(), batch.getChannelId(),
                        batch.getBinaryEncoding(), batch.getSourceNodeId(), batch.getTargetNodeId(), batch.isCommon());
                String name = StringUtils.leftPad(String.valueOf(batch.getBatchId()), 10, '0');
                dataFile = sourceEngine.getStagingManager().find("bulkextract", outgoingBatch.getStagedLocation(), name + ".dat");
                if (dataFile != null) {
                    foundSourceStaging = true;
                    log.debug("Using source engine staging files");
                } else {
                    log.debug("Using target engine staging files");
                }
            }
        }
    }

    @Override
    public boolean start(Table table) {
        this.table = table;
        if (super.start(table) && targetTable != null) {

            // Recomputed for every table, because the previous table may have had binary columns.
            needsBinaryConversion = false;

            // Conversion is needed only when the batch encodes binary values and the target has at
            // least one binary column.
            if (batch.getBinaryEncoding() != BinaryEncoding.NONE) {
                for (Column column : targetTable.getColumns()) {
                    if (column.isOfBinaryType()) {
                        needsBinaryConversion = true;
                        break;
                    }
                }
            }

            // Compares the incoming column order with the cached database table. For incoming (id,
            // name) against database (id, created, name), the counts differ, so
            // reorderedColumnNames becomes [id, name]; incoming columns the database lacks are
            // dropped.
            if (sourceTable != null) {
                databaseTable = getPlatform(table).getTableFromCache(sourceTable.getCatalog(),
                        sourceTable.getSchema(), sourceTable.getName(), false);
                String[] csvNames = sourceTable.getColumnNames();
                String[] columnNames = databaseTable.getColumnNames();
                needsColumnsReordered = sourceTable.getColumnCount() != databaseTable
                        .getColumnCount();

                if (!needsColumnsReordered) {
                    for (int i = 0; i < csvNames.length; i++) {
                        // Counts are equal in this branch, so indexing columnNames by the incoming
                        // length stays in bounds.
                        if (!csvNames[i].equals(columnNames[i])) {
                            needsColumnsReordered = true;
                            break;
                        }
                    }
                }

                if (needsColumnsReordered) {
                    String[] sourceColumnNames = sourceTable.getColumnNames();
                    List<String> targetColumnNames = Arrays.asList(databaseTable.getColumnNames());
                    reorderedColumnNames = new ArrayList<String>();
                    for (String columnName : sourceColumnNames) {
                        if (targetColumnNames.stream().anyMatch(
                                name -> name.equalsIgnoreCase(columnName))) {
                            reorderedColumnNames.add(columnName);
                        }
                    }
                }
            }

            // Only bulk-loader batches get the file created up front; the padding turns batch 42
            // into "0000000042.dat", the same name the source-staging lookup uses.
            if (dataFile == null && batch.isBulkLoaderFlag()) {
                dataFile = stagingManager.create(
                        "bulkloaddir",
                        StringUtils.leftPad(getBatch().getBatchId() + ".dat", 14, '0'));
            }

            return true;

        } else {
            return false;
        }
    }

    @Override
    public void end(Table table) {
        // super.end runs even when the bcp load throws.
        try {
            flush();
        } finally {
            super.end(table);
        }
    }

    /**
     * Writes one row of the bcp data file per INSERT; any other event type forces pending rows to
     * load first so the events keep their order.
     */
    protected void bulkWrite(CsvData data) {
        if (filterBefore(data)) {
            DataEventType dataEventType = data.getDataEventType();
            switch (dataEventType) {

            case INSERT:
                if (dataFile == null) {
                    dataFile = stagingManager.create(
                            "bulkloaddir",
                            StringUtils.leftPad(getBatch().getBatchId() + ".dat", 14, '0'));
                }

                statistics.get(batch).startTimer("LOADMILLIS");

                try {
                    OutputStream out = dataFile.getOutputStream();

                    // Values are looked up by incoming column name and written in
                    // reorderedColumnNames order, with column types taken from the database table.
                    if (needsColumnsReordered) {
                        Map<String, String> mapData = data.toColumnNameValuePairs(
                                sourceTable.getColumnNames(), CsvData.ROW_DATA);
                        for (int i = 0; i < reorderedColumnNames.size(); i++) {
                            String columnName = reorderedColumnNames.get(i);
                            writeData(mapData.get(columnName), out,
                                    databaseTable.getColumnWithName(columnName),
                                    i + 1 < reorderedColumnNames.size());
                        }
                    } else {
                        String[] parsedData = data.getParsedData(CsvData.ROW_DATA);
                        Column[] columns = targetTable.getColumns();
                        for (int i = 0; i < columns.length; i++) {
                            // The field terminator goes between values but not after the last one;
                            // the row terminator below closes the record.
                            writeData(parsedData[i], out, columns[i], i + 1 < parsedData.length);
                        }
                    }

                    // bcpCommand must have a row terminator set by now, or this line throws.
                    out.write(bcpCommand.getRowTerminator().getBytes(Charset.defaultCharset()));
                    writtenRows++;

                } catch (Exception ex) {
                    throw getPlatform().getSqlTemplate().translate(ex);
                } finally {
                    statistics.get(batch).stopTimer("LOADMILLIS");
                    statistics.get(batch).increment("STATEMENTCOUNT");
                    statistics.get(batch).increment("LINENUMBER");
                }
                break;

            // Pending inserts are loaded before the default write so they reach the table first.
            default:
                flush();
                writeDefault(data);
                break;

            }
            filterAfter(data);
        }
    }

    protected void writeData(String data, OutputStream out, Column column,
            boolean writeFieldTerminator) throws IOException {
        // Null writes nothing and leaves the field empty, while an empty string is written as a
        // single NUL character so the two stay distinct.
        if (data != null) {
            if (data.equals("")) {
                out.write("\0".getBytes(Charset.defaultCharset()));
            } else if (needsBinaryConversion && column.isOfBinaryType()) {
                // For example, Base64 "AQI=" decodes to the bytes 01 02 and is written as "0102".
                if (batch.getBinaryEncoding() == BinaryEncoding.BASE64) {
                    // bcp expects hex encoded data
                    out.write(new String(Hex.encodeHex(Base64.decodeBase64(data
                            .getBytes(Charset.defaultCharset())))).getBytes(Charset.defaultCharset()));
                } else if (batch.getBinaryEncoding() == BinaryEncoding.HEX) {
                    out.write(data.getBytes(Charset.defaultCharset()));
                }
            } else if (column.getMappedTypeCode() == Types.TIME
                    || column.getMappedTypeCode() == Types.TIMESTAMP) {
                // Trim the fractional seconds to the column's configured size
                int index = data.indexOf(".");
                // With size 3, "12:30:45.1234567" has its dot at index 8 and 7 fraction digits, so
                // it is cut to "12:30:45.123".
                if (index != -1 && data.length() - index - 1 > column.getSizeAsInt()) {
                    data = data.substring(0, index + 1 + column.getSizeAsInt());
                }
                out.write(data.getBytes(Charset.defaultCharset()));
            } else {
                out.write(data.getBytes(Charset.defaultCharset()));
            }
        }
        if (writeFieldTerminator) {
            out.write(bcpCommand.getFieldTerminator().getBytes(Charset.defaultCharset()));
        }
    }

    protected void flush() {
        // bcp runs when rows were written here or a source-staged file was found; otherwise only
        // the staging files are cleaned up.
        if (writtenRows > 0 || foundSourceStaging) {
            try {
                statistics.get(batch).startTimer("LOADMILLIS");

                // The source engine's file was never opened for writing here, so only a locally
                // written file is closed before bcp reads it.
                if (!foundSourceStaging) {
                    dataFile.close();
                }
                // A new format file is created on each flush with the same padded naming, for
                // example "0000000042.fmt"; BcpCommand subclasses fill it in createFormatFile.
                formatFile = stagingManager.create(
                        "bulkloaddir",
                        StringUtils.leftPad(batch.getBatchId() + ".fmt", 14, '0'));

                log.info("About to bulk copy table {} from {}",
                        targetTable.getFullyQualifiedTableName(), dataFile.getFile().getPath());

                bcpCommand.copyIn(dataFile, formatFile, targetTable, databaseTable);

                cleanup();
            } finally {
                // Even on failure, the row count resets and the per-row statement and line counts
                // are replaced by the batch's DATA_ROW_COUNT.
                writtenRows = 0;
                long count = batch.getStatistics().get("DATA_ROW_COUNT");
                statistics.get(batch).set("STATEMENTCOUNT", count);
                statistics.get(batch).set("LINENUMBER", count);
                statistics.get(batch).stopTimer("LOADMILLIS");
            }
        } else {
            cleanup();
        }
    }

    /**
     * Deleting and nulling the references makes the next table create fresh files. This includes a
     * reused source-staged file, unless the settings keep bulk staging files.
     */
    protected void cleanup() {
        if (!writerSettings.isKeepBulkStagingFiles()) {
            if (dataFile != null) {
                dataFile.delete();
                dataFile = null;
            }
            if (formatFile != null) {
                formatFile.delete();
                formatFile = null;
            }
        }
    }

}
