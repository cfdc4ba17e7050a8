/*
 * Mines changes from SingleStore audit log files and turns them into Data for sync. open loads the
 * saved file path and line offset from the context service. Each hasData call then scans the
 * unread files oldest first through BreakableForEach and the line processor, stopping at the first
 * insert, update or delete whose table has trigger history and passes the user check. That call
 * leaves the parsed statement, table, trigger history and channel in shared fields, which readData
 * turns into a SQL event. savePositionAndCommit persists the file and offset so that the next open
 * resumes there.
 */
package com.norsator.symmetric.db.singlestore;

import com.norsator.symmetric.log.ITransactionMiner;
import com.norsator.symmetric.log.IncomingTransaction;
import com.norsator.symmetric.log.LogMarker;
import com.norsator.symmetric.log.LogTrigger;
import com.norsator.symmetric.log.TransactionMinerEarlyTerminateException;

import java.io.File;
import java.io.LineNumberReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Spliterator;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.delete.Delete;
import net.sf.jsqlparser.statement.insert.Insert;
import net.sf.jsqlparser.statement.update.Update;

import org.apache.commons.lang3.StringUtils;
import org.norsator.db.sql.ISqlTransaction;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.io.data.CsvUtils;
import org.norsator.symmetric.io.data.DataEventType;
import org.norsator.symmetric.model.Data;
import org.norsator.symmetric.model.Trigger;
import org.norsator.symmetric.model.TriggerHistory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SingleStoreTransactionMiner implements ITransactionMiner {

    private final Logger log = LoggerFactory.getLogger(SingleStoreTransactionMiner.class.getName());

    protected ISymmetricEngine engine;

    /**
     * Number of leading lines of currentLogFile to skip on the next read. It grows by one for each
     * line read.
     */
    protected int currentLineNumber = 1;

    /**
     * The audit log file being read or last read; savePositionAndCommit stores its absolute path,
     * and getUnreadLogFiles uses that path to find where to resume.
     */
    protected File currentLogFile;

    /**
     * Loaded in open from the target.db.user parameter; statements logged by this user are ignored
     * unless the trigger syncs on incoming batch.
     */
    protected String symmetricDbUser;

    protected File[] unreadLogFiles;

    /**
     * Resolved on the first getUnreadLogFiles call and kept for the life of this miner once set.
     */
    protected String auditLogDir;

    protected LineNumberReader currentReader;

    /**
     * The statement found by the latest scan, or null when none was found; readData needs it to be
     * non-null.
     */
    protected Statement currentStatement;

    /**
     * Set together with currentTable and currentChannelId by checkIfTableConfiguredForReplication
     * for the statement in currentStatement.
     */
    protected TriggerHistory currentTriggerHistory;

    protected Table currentTable;

    protected String currentChannelId;

    public SingleStoreTransactionMiner(ISymmetricEngine engine) {
        this.engine = engine;
    }

    /**
     * The trigger map, id range and open-transaction setters are ignored; the position comes only
     * from the saved file name and line offset.
     */
    @Override
    public void setLogTriggerMap(Map<String, LogTrigger> logTriggerMap) {
    }

    @Override
    public void setStartId(long id) {
    }

    @Override
    public void setEndId(long id) {
    }

    @Override
    public void setOpenTransactions(Collection<LogMarker> openTransactions) {
    }

    @Override
    public void open() throws TransactionMinerEarlyTerminateException {
        this.symmetricDbUser = engine.getParameterService().getString("target.db.user");
        // With no saved offset the value is 1, so the first line of the first file read is
        // skipped.
        this.currentLineNumber = engine.getContextService().getInt("log.miner.next.id", 1);
        // A null path leaves currentLogFile unchanged; if it is also null, getUnreadLogFiles
        // returns every file in the directory.
        String fullPath = engine.getContextService().getString("log.miner.log.file.name");
        if (fullPath != null) {
            currentLogFile = new File(fullPath);
        }
        currentStatement = null;
    }

    protected void getNextStatement() throws TransactionMinerEarlyTerminateException {

        try {
            File[] logFiles = getUnreadLogFiles();
            log.debug("SS Log Miner about to read " + logFiles.length + " files.");

            currentStatement = null;

            // The loop ends in the first file where a replicated statement is found, and later
            // files wait for the next call.
            for (int i = 0; i < logFiles.length && currentStatement == null; i++) {
                currentLogFile = logFiles[i];
                currentStatement = null;

                // A new processor per file means a half-built continuation record is never carried
                // into the next file.
                BiConsumer<String, BreakableForEach.Breaker> lineProcessor = new SingleStoreLogLineProcessor();
                try (Stream<String> lines = Files.lines(Paths.get(logFiles[i].getAbsolutePath()))) {
                    // skip treats currentLineNumber as a count of lines already consumed, and the
                    // processor adds one for every line it accepts, including the line holding the
                    // found statement, so the next call starts just after it.
                    BreakableForEach.forEach(lines.skip(currentLineNumber), lineProcessor);
                }

                // reads the whole file once more; the result is discarded
                try (Stream<String> lines = Files.lines(Paths.get(logFiles[i].getAbsolutePath()))) {
                    lines.collect(Collectors.joining("/"));
                }

                // The offset resets to 0 only when another file follows; on the last file it keeps
                // the count of lines read, so reading that file from offset 1 with 40 lines leaves
                // 40 and the next call resumes at its end.
                if (currentStatement == null) {
                    log.debug("SS Log Miner finished file without finding any new changes : " + currentLogFile.getName());
                    if (i + 1 < logFiles.length) {
                        currentLineNumber = 0;
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, including an I/O error while reading a file, is rethrown with its
            // message only; the cause is not attached.
            throw new TransactionMinerEarlyTerminateException(e.getMessage());
        }
    }


    /**
     * Parses one audit log line at a time. A line ending in a backslash is buffered until the line
     * that completes it.
     */
    protected class SingleStoreLogLineProcessor implements BiConsumer<String, BreakableForEach.Breaker> {
        /**
         * Holds the pieces of a record whose lines end in a backslash; it lives as long as one
         * processor, which covers one file.
         */
        StringBuffer currentLine = new StringBuffer();

        @Override
        public void accept(String line, BreakableForEach.Breaker breakable) {
            // Continuation lines are buffered with their trailing backslash and counted in
            // currentLineNumber straight away.
            if (line != null && line.length() > 0 && line.charAt(line.length() - 1) == '\\') {
                currentLine.append(line);
                currentLineNumber++;
            } else {

                try {
                    // The line without a trailing backslash completes the record, and the buffer
                    // is replaced so the next record starts empty.
                    String fullLine = currentLine.append(line).toString();
                    currentLine = new StringBuffer();
                    // The limit of 12 keeps commas inside the query in the last field; index 7 is
                    // read as the user name and index 11 as the query, and records with fewer
                    // fields are only counted.
                    String[] parts = fullLine.split(",", 12);
                    if (parts.length >= 12) {

                        String query = parts[11];
                        String username = parts[7];

                        // Removes every backslash, including the ones left from continuation
                        // lines, before the type check.
                        query = query.replace("\\", "");
                        // Only statements starting with insert, update or delete, in any case, go
                        // further; anything else is counted and passed over.
                        if ((query.length() > 0) && (query.toLowerCase().startsWith("insert") || query.toLowerCase().startsWith("update") || query.toLowerCase().startsWith("delete"))) {
                            // A statement containing load extractor is logged at debug and dropped
                            // without parsing.
                            if (query.toLowerCase().contains("load extractor")) {
                                log.debug("Unable to process statement with 'LOAD EXTRACTOR' expression" + query);
                                currentStatement = null;
                            } else {
                                try {
                                    // Strips a with(...) clause right after select before parsing:
                                    // offset 7 is the length of "select ", and the cut runs
                                    // through the first closing parenthesis, so insert into t
                                    // select with(x=1) * from s becomes insert into t select  *
                                    // from s.
                                    if (query.toLowerCase().contains("select with(")) {
                                        int initial = query.toLowerCase().indexOf("select with(");
                                        int finalIdx = query.toLowerCase().indexOf(")", initial);
                                        StringBuilder sb = new StringBuilder(query);
                                        query = sb.replace(initial + 7, finalIdx + 1, "").toString();
                                    }
                                    currentStatement = CCJSqlParserUtil.parse(query);
                                } catch (JSQLParserException e) {
                                    log.info("Unable to parse sql statement : " + query);
                                    log.debug("Parse exception : ", e);
                                }
                            }
                            // If parsing failed, currentStatement is still null here and the line
                            // is only counted.
                            if (currentStatement != null) {
                                // Stopping keeps the parsed statement and the fields the check
                                // set; the increment below still runs, so the saved offset points
                                // past this line.
                                if (checkIfTableConfiguredForReplication(username)) {
                                    log.debug("Insert, update, delete detected for a replicated table : " + query);
                                    // break out of stream
                                    breakable.stop();
                                } else {
                                    currentStatement = null;
                                }
                            }
                        }
                    }

                    currentLineNumber++;
                } catch (Exception e) {
                    // An error in one record is logged and the scan continues, but that line is
                    // not counted because the increment was skipped.
                    log.info("Unable to parse log ", e);
                }
            }
        }
    }

    protected boolean checkIfTableConfiguredForReplication(String username) {

        // Clears the previous statement's values first so they never carry over to this one.
        currentTable = null;
        currentTriggerHistory = null;
        currentChannelId = null;

        if (currentStatement instanceof Insert) {
            currentTable = ((Insert) currentStatement).getTable();
        } else if (currentStatement instanceof Delete) {
            currentTable = ((Delete) currentStatement).getTable();
        } else if (currentStatement instanceof Update) {
            currentTable = ((Update) currentStatement).getTable();
        }

        // An unqualified table takes the target platform's default catalog as its database.
        String databaseName = currentTable.getDatabase().getDatabaseName();
        if (StringUtils.isBlank(databaseName)) {
            databaseName = engine.getTargetDialect().getTargetPlatform().getDefaultCatalog();
        }
        // Lookup is by catalog, schema and table name, and no matching history means the statement
        // is not replicated.
        currentTriggerHistory = engine.getTriggerRouterService().findTriggerHistory(databaseName,
                currentTable.getSchemaName(),
                currentTable.getName());

        if (currentTriggerHistory == null) {
            return false;
        }
        Trigger currentTrigger = engine.getTriggerRouterService().getTriggerById(
        currentTriggerHistory.getTriggerId(), false);

        currentChannelId = currentTrigger.getChannelId();

        // True when the trigger syncs on incoming batch or the logged user differs from
        // target.db.user; otherwise changes logged by that user are skipped.
        return (currentTriggerHistory != null && (currentTrigger.isSyncOnIncomingBatch() || !username.equals(symmetricDbUser)));
    }


    // iterates a stream and lets the consumer stop the iteration early
    public static class BreakableForEach {
        /**
         * A flag shared between forEach and its consumer for one iteration.
         */
        public static class Breaker {
            private boolean shouldBreak = false;

            public void stop() {
                shouldBreak = true;
            }

            boolean get() {
                return shouldBreak;
            }
        }

        public static <T> void forEach(Stream<T> stream, BiConsumer<T, Breaker> consumer) {
            Spliterator<T> spliterator = stream.spliterator();
            Breaker breaker = new Breaker();

            boolean hadNext = true;
            // tryAdvance hands one element at a time to the consumer, so a stop takes effect after
            // the current element finishes and before the next is read; hadNext turns false at the
            // end of the stream.
            while (hadNext && !breaker.get()) {
                hadNext = spliterator.tryAdvance(elem -> {
                    consumer.accept(elem, breaker);
                });
            }
        }
    }


    protected File[] getUnreadLogFiles() {
        // The single.store.audit.log.dir parameter comes first; failing that, the directory is
        // derived from the DATADIR variable of the node of type MA.
        if (auditLogDir == null) {
            auditLogDir = engine.getParameterService().getString("single.store.audit.log.dir", null);
            if (auditLogDir == null) {
                try {
                    String dataDir = engine.getSqlTemplate().queryForString("select variable_value from " +
                            "information_schema.mv_global_variables where variable_name = 'DATADIR' and node_type = 'MA'");
                    // Cuts DATADIR at its first /data and appends /auditlogs, so /srv/node/data
                    // gives /srv/node/auditlogs; any failure is logged and auditLogDir stays null.
                    auditLogDir = dataDir.substring(0, dataDir.indexOf("/data"));
                    if (auditLogDir != null) auditLogDir = auditLogDir + "/auditlogs";
                } catch (Exception e) {
                    log.info("SingleStore audit log directory attempted to set based on global variable - DATADIR, but unable.", e);
                }
            }
        }
        File directory = new File(auditLogDir);
        File[] files = directory.listFiles();
        // Files are ordered oldest first by last-modified time, which is the order they are read
        // in.
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File f1, File f2) {
                return Long.valueOf(f1.lastModified()).compareTo(f2.lastModified());
            }
        });

        // The miner's own current file takes precedence over the value saved in the context.
        String filePathLastReadLog = currentLogFile != null ? currentLogFile.getAbsolutePath() :
                engine.getContextService().getString("log.miner.log.file.name");

        if (filePathLastReadLog == null) {
            return files;
        }
        List<File> unreadFiles = new ArrayList<File>();

        // Keeps the last-read file and every file after it. If that file is no longer in the
        // directory, every file is returned and reading starts at the top of the first.
        for (File file : files) {
            // Once the last-read file has been added, every later file is kept too; this check
            // runs before the path match so that file is added only once.
            if (unreadFiles.size() > 0) {
                unreadFiles.add(file);
            }

            if (file.getAbsolutePath().equals(filePathLastReadLog)) {
                unreadFiles.add(file);
            }
        }
        // If the last-read file is gone, all files are read and the offset resets to 0 so the
        // first is read from its top.
        if (unreadFiles.isEmpty()) {
            currentLineNumber = 0;
            return files;
        }
        return unreadFiles.toArray(new File[unreadFiles.size()]);
    }

    @Override
    public boolean hasData() throws TransactionMinerEarlyTerminateException {
        // Each call moves past the statement it finds, so a second call before readData moves on
        // to the next statement.
        getNextStatement();
        return currentStatement != null;
    }

    @Override
    public Data readData() {
        Data data = new Data();
        data.setDataEventType(DataEventType.SQL);
        // The row data is the parsed statement rendered back to SQL text, then CSV escaped and
        // quoted; table, history and channel come from the last successful check.
        data.setRowData(CsvUtils.escapeAndQuoteCsvData(currentStatement.toString()));
        data.setTriggerHistory(engine.getTriggerRouterService().findTriggerHistoryForGenericSync());
        data.setTableName(currentTable.getName());
        data.setTriggerHistory(currentTriggerHistory);
        data.setChannelId(currentChannelId);
        return data;
    }

    @Override
    public long getCurrentId() {
        // The id is the line offset within currentLogFile, not a position across files.
        return currentLineNumber;
    }

    @Override
    public long getTotalRowsScanned() {
        return 0;
    }

    @Override
    public Collection<LogMarker> getOpenTransactions() {
        return null;
    }

    @Override
    public boolean isWaitsForCommit() {
        return false;
    }

    @Override
    public void close() {
    }

    @Override
    public boolean handlesSaveOfNextID() {
        // Position is persisted by savePositionAndCommit below.
        return true;
    }

    @Override
    public void savePositionAndCommit(ISqlTransaction transaction) {
        if (log.isDebugEnabled()) {
            log.debug("Saving position at ID {} ", currentLineNumber);
        }

        // An offset of 0 is not saved, so the previously stored offset stays in the context.
        if (currentLineNumber > 0) {
            engine.getContextService().save(transaction, "log.miner.next.id", String.valueOf(currentLineNumber));
        }
        if (currentLogFile != null) {
            engine.getContextService().save(transaction, "log.miner.log.file.name", currentLogFile.getAbsolutePath());
        }
        log.debug("SS Log Miner saving position (currentLineNumber=" + currentLineNumber + ", currentLogFile=" + (currentLogFile == null ? "" : currentLogFile.getName()));
        // The commit covers both context saves made on the given transaction.
        transaction.commit();
    }

    @Override
    public boolean needsIncomingTransactions() {
        return false;
    }

    @Override
    public void setIncomingTransactions(Map<String, IncomingTransaction> incomingTransactions) {
    }

    @Override
    public Set<String> getIncomingMinedTransactionIds() {
        return null;
    }

    @Override
    public void setTransaction(ISqlTransaction transaction) {
    }
}
