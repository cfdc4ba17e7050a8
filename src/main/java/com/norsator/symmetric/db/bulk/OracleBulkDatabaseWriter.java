/*
 * Writes a control file beside the staged data file, runs the loader as a child process and waits
 * for it, all inside loadCsv. buildControlFile and getFieldSpec turn the target table's columns
 * into the control file's field list in table order, so the staged values must follow that order.
 * The loader opens its own connection with the stored user and password, so its rows are not part
 * of the writer's JDBC transaction. Companion files share the data file's base name and are
 * removed afterwards unless staging files are kept.
 */
package com.norsator.symmetric.db.bulk;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.norsator.db.model.Column;
import org.norsator.db.platform.DatabaseInfo;
import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.security.ISecurityService;
import org.norsator.symmetric.io.data.writer.DatabaseWriterSettings;
import org.norsator.symmetric.io.data.writer.IDatabaseWriterErrorHandler;
import org.norsator.symmetric.io.data.writer.IDatabaseWriterFilter;
import org.norsator.symmetric.io.stage.IStagingManager;
import org.norsator.symmetric.service.IParameterService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads staged inserts with a SQL*Loader style utility: Oracle's sqlldr or Tibero's tbloader, both
 * driven by a control file. The control file appends the staged rows to the table, and the command
 * runs as "cmd userid=user/password@database control=... log=... bad=..." plus the configured
 * options. A non-zero exit code fails the load with the end of the utility's log.
 */
public class OracleBulkDatabaseWriter extends BulkLoadWriter {

    private static final Logger log = LoggerFactory.getLogger(OracleBulkDatabaseWriter.class);

    protected String loaderCommand;

    /**
     * Split on whitespace before use, so no single option can contain a space.
     */
    protected String loaderOptions;

    protected String dbUser;

    protected String dbPassword;

    /**
     * Appended after @ in userid; when blank no @ part is added.
     */
    protected String dbName;

    protected String infileCharset;

    public OracleBulkDatabaseWriter(IDatabasePlatform symmetricPlatform, IDatabasePlatform targetPlatform, String tablePrefix,
            IStagingManager stagingManager, List<IDatabaseWriterFilter> filters, List<IDatabaseWriterErrorHandler> errorHandlers,
            IParameterService parameterService, ISecurityService securityService, DatabaseWriterSettings settings,
            String loaderCommand, String loaderOptions, String dbUser, String dbPassword, String dbName,
            String fieldTerminator, String lineTerminator, String infileCharset) {
        super(symmetricPlatform, targetPlatform, tablePrefix, stagingManager, filters, errorHandlers, parameterService,
                securityService, settings);
        this.loaderCommand = loaderCommand;
        this.loaderOptions = loaderOptions;
        this.dbUser = dbUser;
        this.dbPassword = dbPassword;
        this.dbName = dbName;
        this.infileCharset = infileCharset;
        // Null or empty terminators fall back to | and newline, which covers settings that are
        // present but empty.
        this.fieldDelimiter = StringUtils.isEmpty(fieldTerminator) ? "|" : fieldTerminator;
        this.rowTerminator = StringUtils.isEmpty(lineTerminator) ? "\n" : lineTerminator;
        this.supportsEmptyStrings = false;
    }

    /**
     * Example: an integer ID and a VARCHAR(50) NAME, with a double-quote delimiter token, end the
     * control file with ("ID",\n "NAME" CHAR(255)) after the INFILE, APPEND INTO TABLE, FIELDS and
     * TRAILING NULLCOLS lines.
     */
    protected String buildControlFile(File dataFile) {
        DatabaseInfo dbInfo = getTargetPlatform().getDatabaseInfo();
        String quote = dbInfo.getDelimiterToken() == null ? "" : dbInfo.getDelimiterToken();
        StringBuilder ctl = new StringBuilder("LOAD DATA\n");
        if (StringUtils.isNotBlank(infileCharset)) {
            ctl.append("CHARACTERSET ").append(infileCharset).append("\n");
        }
        // Newline and carriage return are spelled out as \n and \r inside the str clause, so a
        // CRLF terminator appears as the text \r\n.
        ctl.append("INFILE '").append(dataFile.getAbsolutePath()).append("' \"str '")
                .append(rowTerminator.replace("\n", "\\n").replace("\r", "\\r")).append("'\"\n");
        ctl.append("APPEND INTO TABLE ")
                .append(targetTable.getQualifiedTableName(quote, dbInfo.getCatalogSeparator(), dbInfo.getSchemaSeparator()))
                .append("\n");
        ctl.append("FIELDS TERMINATED BY '").append(fieldDelimiter).append("' OPTIONALLY ENCLOSED BY '\"'\n");
        // Fields missing at the end of a record load as null instead of rejecting the record.
        ctl.append("TRAILING NULLCOLS\n(");
        Column[] columns = targetTable.getColumns();
        for (int i = 0; i < columns.length; i++) {
            ctl.append(i > 0 ? ",\n " : "").append(quote).append(columns[i].getName()).append(quote)
                    .append(getFieldSpec(columns[i]));
        }
        return ctl.append(")\n").toString();
    }

    /**
     * Text columns get at least 255 characters, so VARCHAR(50) gives CHAR(255) and VARCHAR(4000)
     * gives CHAR(4000); large and LOB types share one big length; other non-text types get no
     * clause and use the loader's default.
     */
    protected String getFieldSpec(Column column) {
        switch (column.getMappedTypeCode()) {
            case Types.DATE:
            case Types.TIMESTAMP:
                // DATE columns use the full date-time mask too, so their staged values are parsed
                // with a time part.
                return " TIMESTAMP 'YYYY-MM-DD HH24:MI:SS.FF'";
            case Types.TIME:
                return " TIMESTAMP 'HH24:MI:SS.FF'";
            case Types.CLOB:
            case Types.LONGVARCHAR:
            case Types.BLOB:
            case Types.LONGVARBINARY:
                return " CHAR(100000000)";
            default:
                return column.isOfTextType() ? " CHAR(" + Math.max(255, column.getSizeAsInt()) + ")" : "";
        }
    }

    @Override
    public void loadCsv() throws SQLException {
        File dataFile = stagedInputFile.getFile();
        // Only a trailing .csv is cut: /stage/t.csv gives /stage/t.ctl, .log and .bad, while a
        // file without that suffix keeps its whole name, as in t.dat.ctl.
        String base = dataFile.getAbsolutePath().replaceAll("\\.csv$", "");
        File controlFile = new File(base + ".ctl");
        File logFile = new File(base + ".log");
        File badFile = new File(base + ".bad");
        try {
            // Rewritten on every load, replacing any control file left by an earlier run with the
            // same base name.
            Files.write(controlFile.toPath(), buildControlFile(dataFile).getBytes(StandardCharsets.UTF_8));
            List<String> cmd = new ArrayList<String>();
            cmd.add(loaderCommand);
            cmd.add("userid=" + dbUser + "/" + dbPassword + (StringUtils.isBlank(dbName) ? "" : "@" + dbName));
            cmd.add("control=" + controlFile.getAbsolutePath());
            cmd.add("log=" + logFile.getAbsolutePath());
            cmd.add("bad=" + badFile.getAbsolutePath());
            if (StringUtils.isNotBlank(loaderOptions)) {
                for (String option : loaderOptions.trim().split("\\s+")) {
                    cmd.add(option);
                }
            }
            log.debug("Running {} for {} rows of {}", loaderCommand, stagedRows, targetTable.getName());
            // Output and errors go to one .out file, so the child never stalls on an unread pipe;
            // waitFor then blocks with no time limit.
            Process process = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(new File(base + ".out")).start();
            int exitCode = process.waitFor();
            if (exitCode != 0) {
                // The loader log, read as UTF-8, is cut to its last 2000 characters for the
                // message; without a log only the exit code is reported.
                String detail = logFile.exists() ? new String(Files.readAllBytes(logFile.toPath()), StandardCharsets.UTF_8) : "";
                throw new SQLException(loaderCommand + " failed with exit code " + exitCode + ": "
                        + StringUtils.right(detail, 2000));
            }
        } catch (IOException e) {
            throw new SQLException("Could not run " + loaderCommand, e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag before converting, so callers can still see the
            // interruption.
            Thread.currentThread().interrupt();
            throw new SQLException("Interrupted while running " + loaderCommand, e);
        } finally {
            // Runs after success and failure alike; the staged data file itself is not deleted
            // here, and failed deletes are ignored.
            if (!writerSettings.isKeepBulkStagingFiles()) {
                controlFile.delete();
                logFile.delete();
                badFile.delete();
                new File(base + ".out").delete();
            }
        }
    }
}
