package com.norsator.symmetric.db.bulk;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.norsator.db.model.Table;
import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.security.ISecurityService;
import org.norsator.symmetric.io.AbstractBulkDatabaseWriter;
import org.norsator.symmetric.io.data.Batch;
import org.norsator.symmetric.io.data.CsvData;
import org.norsator.symmetric.io.data.DataEventType;
import org.norsator.symmetric.io.data.writer.DatabaseWriterSettings;
import org.norsator.symmetric.io.data.writer.IDatabaseWriterErrorHandler;
import org.norsator.symmetric.io.data.writer.IDatabaseWriterFilter;
import org.norsator.symmetric.io.stage.IStagedResource;
import org.norsator.symmetric.io.stage.IStagingManager;
import org.norsator.symmetric.service.IParameterService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of bulk writers that load a staged delimited file. Inserted rows of a table are written to a
 * file in the staging area; when the table ends, another kind of change arrives or the flush size
 * is reached, the file is handed to the target's loader through start(), loadCsv() and finish().
 * Updates, deletes and the engine's own tables go through the default writer.
 */
public abstract class BulkLoadWriter extends AbstractBulkDatabaseWriter {

    private static final Logger log = LoggerFactory.getLogger(BulkLoadWriter.class);

    protected IStagingManager stagingManager;

    protected IParameterService parameterService;

    protected ISecurityService securityService;

    protected IStagedResource stagedInputFile;

    protected Writer stagedInputWriter;

    /** Written between the values of a row. */
    protected String fieldDelimiter = ",";

    /** Written after each row. */
    protected String rowTerminator = "\n";

    /** Encloses every non-null value; doubled inside a value. Empty for no quoting. */
    protected String fieldQuote = "\"";

    /** False when the target reads an empty quoted value as null: empty strings are then written like nulls. */
    protected boolean supportsEmptyStrings = true;

    /** Rows staged before the file is loaded; zero or less for no limit. */
    protected int maxRowsBeforeFlush;

    protected long stagedRows;

    public BulkLoadWriter(IDatabasePlatform symmetricPlatform, IDatabasePlatform targetPlatform, String tablePrefix,
            IStagingManager stagingManager, List<IDatabaseWriterFilter> filters,
            List<IDatabaseWriterErrorHandler> errorHandlers, IParameterService parameterService,
            ISecurityService securityService, DatabaseWriterSettings writerSettings) {
        super(symmetricPlatform, targetPlatform, tablePrefix, writerSettings);
        this.stagingManager = stagingManager;
        this.parameterService = parameterService;
        this.securityService = securityService;
        if (filters != null) {
            this.writerSettings.setDatabaseWriterFilters(filters);
        }
        if (errorHandlers != null) {
            this.writerSettings.setDatabaseWriterErrorHandlers(errorHandlers);
        }
    }

    @Override
    protected void bulkWrite(CsvData data) {
        if (data.getDataEventType() == DataEventType.INSERT) {
            statistics.get(batch).startTimer(LOADMILLIS);
            if (filterBefore(data)) {
                String[] values = getRowData(data, CsvData.ROW_DATA);
                stage(values);
                filterAfter(data);
            }
            statistics.get(batch).stopTimer(LOADMILLIS);
            statistics.get(batch).increment(STATEMENTCOUNT);
            statistics.get(batch).increment(LINENUMBER);
            if (maxRowsBeforeFlush > 0 && stagedRows >= maxRowsBeforeFlush) {
                flush();
            }
        } else {
            flush();
            writeDefault(data);
        }
    }

    protected void stage(String[] values) {
        try {
            if (stagedInputWriter == null) {
                String name = StringUtils.leftPad(batch.getBatchId() + "-" + targetTable.getName() + ".csv", 14, '0');
                stagedInputFile = stagingManager.create("bulkloaddir", name);
                File file = stagedInputFile.getFile();
                file.getParentFile().mkdirs();
                stagedInputWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8));
            }
            stagedInputWriter.write(formatRow(values));
            stagedRows++;
        } catch (IOException e) {
            throw getPlatform().getSqlTemplate().translate(e);
        }
    }

    /**
     * One row of the staged file: values quoted with fieldQuote (doubled inside a value), nulls
     * left empty and unquoted.
     */
    protected String formatRow(String[] values) {
        StringBuilder row = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                row.append(fieldDelimiter);
            }
            String value = values[i];
            if (value != null && (supportsEmptyStrings || value.length() > 0)) {
                if (fieldQuote != null && fieldQuote.length() > 0) {
                    row.append(fieldQuote).append(value.replace(fieldQuote, fieldQuote + fieldQuote)).append(fieldQuote);
                } else {
                    row.append(value);
                }
            }
        }
        return row.append(rowTerminator).toString();
    }

    /**
     * Loads what is staged, then removes the file unless staging files are kept.
     */
    protected void flush() {
        if (stagedInputWriter == null) {
            return;
        }
        try {
            stagedInputWriter.close();
            stagedInputWriter = null;
            if (stagedRows > 0) {
                statistics.get(batch).startTimer(LOADMILLIS);
                log.debug("Bulk loading {} rows of {} from {}", stagedRows, targetTable.getName(), stagedInputFile.getFile());
                start();
                loadCsv();
                finish();
                statistics.get(batch).stopTimer(LOADMILLIS);
            }
        } catch (IOException e) {
            throw getPlatform().getSqlTemplate().translate(e);
        } catch (SQLException e) {
            throw getPlatform().getSqlTemplate().translate(e);
        } finally {
            stagedRows = 0;
            removeStagedFile();
        }
    }

    protected void removeStagedFile() {
        if (stagedInputWriter != null) {
            try {
                stagedInputWriter.close();
            } catch (IOException e) {
                log.debug("Could not close the staged file", e);
            }
            stagedInputWriter = null;
        }
        if (stagedInputFile != null) {
            if (!writerSettings.isKeepBulkStagingFiles()) {
                stagedInputFile.delete();
            }
            stagedInputFile = null;
        }
    }

    @Override
    public void end(Table table) {
        try {
            flush();
        } finally {
            super.end(table);
        }
    }

    @Override
    public void end(Batch batch, boolean inError) {
        if (inError) {
            stagedRows = 0;
            removeStagedFile();
        } else {
            flush();
        }
        super.end(batch, inError);
    }

    /** Runs before the staged file is loaded. */
    public void start() throws SQLException {
    }

    /** Loads the staged file, stagedInputFile, into targetTable. */
    public abstract void loadCsv() throws SQLException;

    /** Runs after the staged file was loaded. */
    public void finish() throws SQLException {
    }
}
