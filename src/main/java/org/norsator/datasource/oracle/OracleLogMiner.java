/*
 * Runs an Oracle LogMiner session over JDBC and turns its V$LOGMNR_CONTENTS rows into DataObjects
 * one at a time. open() checks for, or opens, two distinct connections. It then runs
 * startLogMiner, which sets session date formats, wires one shared DmlParser and TableLoader into
 * the converter and fragment collectors, fills in missing SCN bounds, starts dbms_logmnr and runs
 * a filtered contents query. That query's placeholders are bound in owner, operation, table order.
 * readDataObject pulls rows through nextRow, which reads via a LogRowReader over that result set,
 * and then through convertRow. endMining ends the LogMiner session, and close also releases the
 * connections when a DataSource is configured; reading before a successful open() throws.
 */
package org.norsator.datasource.oracle;

import org.norsator.datasource.common.*;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Allows configuration of Oracle Log Miner options with DataSource, list of table names by owner,
 * and optional start SCN and end SCN.
 *
 * By default, SCN range defaults to current log file using V$LOG and SYSDATE.
 *
 * Each row from the log is read into an OracleLogRow, with LOB and XML redo fragments collected.
 *
 * Iteration then passes each OracleLogRow to LogRowConverter for conversion into a
 * DataObject.
 *
 */
public class OracleLogMiner implements ILogMiner {

    private final Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Every start_logmnr call appends these options; the legacy path also appends
     * CONTINUOUS_MINE_SQL, which begins with '+' so it joins the same OPTIONS expression.
     */
    static final String LOG_MINER_OPTIONS_SQL = "OPTIONS => "
            + "DBMS_LOGMNR.SKIP_CORRUPTION" // Skip over corrupted blocks
            + "+DBMS_LOGMNR.NO_SQL_DELIMITER" // Suppress delimiter in SQL_REDO
            // and SQL_UNDO columns
            + "+DBMS_LOGMNR.NO_ROWID_IN_STMT"
            // Suppress the ROWID in SQL_REDO and SQL_UNDO columns
            + "+DBMS_LOGMNR.DICT_FROM_ONLINE_CATALOG"; // Use the latest dictionary
    static final String CONTINUOUS_MINE_SQL = "+DBMS_LOGMNR.CONTINUOUS_MINE";
    /**
     * Picks one member (the lowest name) per online redo log group and skips members whose status
     * is set, so addLogFiles registers each group once.
     */
    static final String LOGFILE_QUERY_SQL = "select min(member), group# from v$logfile where status is null and type = 'ONLINE' group by group#";

    /**
     * The first file registered uses dbms_logmnr.new, which begins a fresh file list; every later
     * file uses addfile to extend that list.
     */
    static final String ADD_LOGFILE_NEW_SQL = "BEGIN dbms_logmnr.add_logfile(logfilename => ?, options => dbms_logmnr.new); END;";
    static final String ADD_LOGFILE_APPEND_SQL = "BEGIN dbms_logmnr.add_logfile(logfilename => ?, options => dbms_logmnr.addfile); END;";

    /**
     * The three %s slots take the owner, operation and table clauses in that order, each either
     * empty or starting with ' AND'; WHERE 1=1 lets every clause be appended the same way.
     */
    static final String CONTENTS_QUERY_FORMAT = "select SCN, CSCN, (XIDUSN || '-' || XIDSLT || '-' || XIDSQN) AS XID, CSF, SEQUENCE#, SEG_OWNER, TABLE_NAME, OPERATION, TIMESTAMP, " +
            "COMMIT_TIMESTAMP, INFO, ROLLBACK, ROW_ID, SQL_REDO FROM V$LOGMNR_CONTENTS " +
            " WHERE 1=1  %s %s %s";

    // When debugging, select * to show the columns
    static final String CONTENTS_DEBUG_FORMAT = "select * FROM V$LOGMNR_CONTENTS " +
            " WHERE 1=1  %s %s %s";

    /**
     * Also written to: validateOptions and handleError store SCN values back into it, so they
     * persist across retries.
     */
    private LogMinerOptions options; // which tables to capture, and optional SCN settings

    /**
     * start_logmnr, addLogFiles, the contents query and end_logmnr all run on this session.
     */
    private Connection logMinerConnection; // Log Miner connection

    private Connection connection; // Used to read Oracle metadata

    /**
     * Re-prepared on every start; the previous one is closed first so a retried or repeated open
     * does not leave it open.
     */
    private PreparedStatement logMinerStatement; // Open transaction logs with Log Miner

    private ResultSet contentsResultSet; // ResultSet for transaction logs from Log Miner

    /**
     * Built over contentsResultSet; nextRow and both fragment collectors read through this one
     * reader.
     */
    private LogRowReader contentsReader;

    /**
     * Set only at the end of a successful startLogMiner and checked by nextRow; nothing here
     * resets it.
     */
    private boolean started = false;

    /**
     * True for major version 12 or lower, and it picks the start statement form. It is only set
     * when checkConnections opens the miner connection from the DataSource, so a connection
     * supplied directly leaves it false.
     */
    private boolean legacyVersion;

    /**
     * The same TableLoader and DmlParser instances are handed to the converter and collectors in
     * startLogMiner, so they share one metadata connection and one table cache.
     */
    private TableLoader tableLoader = new TableLoader();

    private DmlParser valueReader = new DmlParser();

    private LogRowConverter dataObjectBuilder = new LogRowConverter();

    private LobAssembler transactionTracker = new LobAssembler();

    private XmlRedoProcessor rowHandler = new XmlRedoProcessor();

    public OracleLogMiner() {
    }

    /**
     * Connections carried by the options take precedence; checkConnections later opens any that
     * are still missing from the DataSource.
     */
    public OracleLogMiner(LogMinerOptions options) {
        if(options.getLogMinerConnection() != null) {
            this.logMinerConnection = options.getLogMinerConnection();
        }
        if(options.getConnection() != null) {
            this.connection = options.getConnection();
        }
        this.options = options;
    }

    /**
     * Opens only the missing connections from the DataSource, then requires both to be present and
     * distinct. For example, options with a DataSource and no connections yield two getConnection
     * calls. Options with neither a DataSource nor connections throw.
     */
    protected void checkConnections() {
        if(this.options.getDataSource() != null) {
            try {
                if(this.connection == null) {
                    this.connection = options.getDataSource().getConnection();
                }
                if(this.logMinerConnection == null) {
                    this.logMinerConnection = options.getDataSource().getConnection();
                    this.legacyVersion = this.logMinerConnection.getMetaData().getDatabaseMajorVersion() <= 12;
                }
            } catch (SQLException e) {
                throw new LogMinerRuntimeException(e);
            }
        }
        if(this.connection == null || this.logMinerConnection == null) {
            throw new LogMinerRuntimeException("The connection and logMinerConnection must be set");
        }
        if(this.connection == this.logMinerConnection) {
            throw new LogMinerRuntimeException("The connection and logMinerConnection are the SAME connection (ie, same instance.)  These need to be seperate connections as the sessions may get altered on these.");
        }
    }

    @Override
    public void open(){

        checkConnections();

        String openLogMinerSql = null;
        // Loops only while handleError reports that it changed something a retry can use
        // (container switch or SCN reset); any other error is thrown by handleError and ends the
        // loop.
        boolean retry = false;
        do {
            try {
                openLogMinerSql = startLogMiner();
                retry = false;
            } catch (Exception ex) {
                // openLogMinerSql stays null when startLogMiner fails, because it is only assigned
                // from its return value.
                String msg = String.format("Failed to init oracle log miner with options=%s Statement: %s", options, openLogMinerSql);
                retry = handleError(msg, ex);
            }
        } while(retry);
    }

    /**
     * Returns USER/DB_NAME/TYPE, e.g. APP/SALES/PDB, or null when the query fails or returns no
     * row; it is only called for debug logging.
     */
    private String getConnectionInfo(Connection conn) {
        PreparedStatement ps = null;
        ResultSet rs = null;

        String info = null;
        try {
            DatabaseMetaData meta = conn.getMetaData();
            String sql = null;

            // Versions 11 and older have no containers, so TYPE is fixed to PDB; newer versions
            // report CDB when CON_ID is 1 and use the database name while in the root container.
            if(meta.getDatabaseMajorVersion() <= 11) {
                sql = "select USER, sys_context('USERENV', 'DB_NAME') DB_NAME, 'PDB' TYPE from DUAL";
            } else {
                sql = "select USER, decode(sys_context('USERENV', 'CON_NAME'), 'CDB$ROOT', sys_context('USERENV', 'DB_NAME'),\n" +
                        "sys_context('USERENV', 'CON_NAME')) DB_NAME,\n" +
                        "decode(sys_context('USERENV','CON_ID'),1,'CDB','PDB') TYPE \n" +
                        "from DUAL";
            }
            ps = conn.prepareStatement(sql);
            rs = ps.executeQuery();
            if(rs.next()) {
                info = rs.getString("USER") + "/" + rs.getString("DB_NAME") + "/" + rs.getString("TYPE");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            SqlUtils.closeResultSet(rs);
            SqlUtils.closeStatement(ps);
        }
        return info;
    }

    /**
     * Sets up the sessions and parsers, builds queries based on the options (eg tables, SCN range)
     * and opens the LogMiner session.
     *
     * @return the statement used to start LogMiner
     * @throws SQLException
     */
    private String startLogMiner() throws SQLException {

        // A single line is logged only when both sessions report the same user, database and
        // container type.
        if(log.isDebugEnabled()) {
             String connInfo  = getConnectionInfo(this.connection);
             String logMinerConnInfo = getConnectionInfo(this.logMinerConnection);
             if (StringUtils.equals(connInfo, logMinerConnInfo)) {
                 log.debug("Connection: {}", connInfo);
             } else {
                 log.debug("MetaData Connection: {}", connInfo);
                 log.debug("LogMiner Connection: {}", logMinerConnInfo);
             }
        }

        // Both sessions get the same NLS formats before any parsing: dates to the second,
        // timestamps with six fractional digits, and TZ timestamps with the zone region.
        setTimestampFormats(connection);
        setTimestampFormats(logMinerConnection);

        // Parsers are rewired on every start, so a reopened miner uses whatever metadata
        // connection is current.
        tableLoader.setConnection(connection);

        valueReader.setConnection(connection);

        dataObjectBuilder.init(valueReader, tableLoader);

        transactionTracker.setStatementParser(valueReader);

        rowHandler.setParsers(valueReader, tableLoader);

        // Must run before the start statement is built: it replaces a start SCN of 0 or less with
        // the current redo log's first SCN, and an end SCN of 0 or less with the current SCN.
        this.validateOptions(options);

        String BEGIN_WITH_SCN_SQL ;
        if(this.legacyVersion) {
            // Version 12 and older: add the endScn and continuous mine.  Logs are automatically added
            BEGIN_WITH_SCN_SQL = String.format("BEGIN dbms_logmnr.start_logmnr(STARTSCN => %s, ENDSCN => %s, " + LOG_MINER_OPTIONS_SQL + CONTINUOUS_MINE_SQL + ");END;",
                    options.getStartScn(), options.getEndScn());

        } else {

            // Newer versions get only a start SCN; addLogFiles registers the online redo logs
            // before start_logmnr is executed below.
            BEGIN_WITH_SCN_SQL = String.format("BEGIN dbms_logmnr.start_logmnr(STARTSCN => %s, " + LOG_MINER_OPTIONS_SQL + ");END;",
                    options.getStartScn());

            addLogFiles();
        }

        CallableStatement st = null;
        try {
            log.debug("Query SQL: {}", BEGIN_WITH_SCN_SQL);
            st = this.logMinerConnection.prepareCall(BEGIN_WITH_SCN_SQL);
            st.execute();
        } finally {
            SqlUtils.closeStatement(st);
        }

        // The timing covers only preparing and executing the contents query, not start_logmnr.
        long start = System.currentTimeMillis();

        // The clause order fixes the bind order below: owner, then each operation, then each
        // table. For example, owner HR, operations [INSERT] and tables [EMP, DEPT] bind HR,
        // INSERT, EMP, DEPT to parameters 1 to 4.
        String sql = buildContentsSql();
        // Closes a statement left over from an earlier start before replacing it.
        SqlUtils.closeStatement(this.logMinerStatement);
        this.logMinerStatement = this.logMinerConnection.prepareStatement(sql);

        log.debug("Query SQL: {}", sql);
        int index = 1;
        ArrayList<String> args = new ArrayList<>();
        // Mirrors buildOwnerClause, which adds its placeholder only for a non-empty owner.
        if (!StringUtils.isEmpty(options.getOwner())) {
            this.logMinerStatement.setString(index++, options.getOwner());
            args.add(options.getOwner());
        }
        for (String operation : options.getOperations()) {
            this.logMinerStatement.setString(index++, operation);
            args.add(operation);
        }
        for (String tableName: options.getTableNames()) {
            this.logMinerStatement.setString(index++, tableName);
            args.add(tableName);
        }
        if(log.isDebugEnabled()) {
            log.debug("Query args: {}", args);
        }
        this.contentsResultSet = this.logMinerStatement.executeQuery();
        this.contentsReader = new LogRowReader(this.contentsResultSet);

        long end = System.currentTimeMillis();
        // Queries over one minute are logged at info, so slow redo reads show up without debug
        // logging.
        if (end - start > 60000) {
            log.info("Took {} ms. to query oracle redo logs.", (end - start));
        } else {
            log.debug("Took {} ms. to query oracle redo logs.", (end - start));
        }

        started = true;

        return BEGIN_WITH_SCN_SQL;
    }

    /**
     * Reads every selected member and closes that query before registering any file, so the list
     * is complete before the first add_logfile call. The first file uses new and each later one
     * uses addfile. With no rows, nothing is added.
     */
    private void addLogFiles() throws SQLException {
        List<String> logFiles = new ArrayList<>();

        Statement st = null;
        try {
            log.debug("Query logfile SQL: {}", LOGFILE_QUERY_SQL);
            st = this.logMinerConnection.createStatement();
            ResultSet rs = st.executeQuery(LOGFILE_QUERY_SQL);
            while(rs.next()) {
                logFiles.add(rs.getString(1));
            }
            rs.close();
        } finally {
            SqlUtils.closeStatement(st);
        }

        CallableStatement cs = null;
        try {
            String sql = null;
            for (String logFile : logFiles) {
                if(sql == null) {
                    sql = ADD_LOGFILE_NEW_SQL;
                } else{
                    sql = ADD_LOGFILE_APPEND_SQL;
                }
                log.debug("Add logfile SQL: {} [ {} ]", sql, logFile);
                cs = this.logMinerConnection.prepareCall(sql);
                cs.setString(1, logFile);
                cs.execute();
                // Closed inside the loop to release each call; the finally block covers the one
                // still open when execute throws.
                cs.close();
            }
        } finally {
            SqlUtils.closeStatement(cs);
        }
    }

    private String buildContentsSql(){
        String ownerClause = buildOwnerClause();
        String operationClause = buildOperationClause();
        String tableClause = buildTableClause();

        // With debug logging on, every column is selected instead of the fixed list, under the
        // same filter clauses.
        if(!log.isDebugEnabled()) {
            return String.format(CONTENTS_QUERY_FORMAT, ownerClause, operationClause, tableClause);
        } else {
            return String.format(CONTENTS_DEBUG_FORMAT, ownerClause, operationClause, tableClause);
        }
    }

    /**
     * Example with owner HR and no operation filter: ' AND (SEG_OWNER = ? OR OPERATION = 'COMMIT'
     * OR OPERATION = 'ROLLBACK')', followed by the system-schema exclusion carrying the same OR
     * terms. The exclusion adds no placeholder.
     */
    private String buildOwnerClause() {
        String sql = "";
        if (!StringUtils.isEmpty(options.getOwner())) {
            // Always capture COMMIT/ROLLBACK operation when there is an owner specified
            sql = " AND (SEG_OWNER = ?" + buildCommitRollbackClause() + ")";
        }

        // always ignore these system schemas
        sql += " AND (SEG_OWNER NOT IN ('SYS','SYSTEM','SYSMAN','DBSNMP','CTXSYS','MDSYS','UNKNOWN','AUDSYS')" + buildCommitRollbackClause() + ")";
        return sql;
    }

    /**
     * Emits one placeholder per operation, e.g. three operations give ' AND OPERATION IN (?,?,?)';
     * substring(1) drops the leading comma. An empty list adds no filter.
     */
    private String buildOperationClause() {
        if(!options.getOperations().isEmpty()) {
            String placeholders = StringUtils.repeat(",?", options.getOperations().size());
            return " AND OPERATION IN (" + placeholders.substring(1) + ")";
        }
        return "";
    }

    /**
     * Uses the same placeholder scheme as operations, but ORs the commit/rollback terms inside the
     * parentheses so those rows pass the table filter.
     */
    private String buildTableClause() {
        if(!options.getTableNames().isEmpty()) {
            String placeholders = StringUtils.repeat(",?", options.getTableNames().size());
            String sql = " AND (TABLE_NAME IN (" + placeholders.substring(1) + ")" + buildCommitRollbackClause() + ")";
            return sql;
        }
        return "";
    }

    /**
     * Adds each term only when no operation filter is set or that operation is listed. With
     * [INSERT] it returns an empty string; with [INSERT, COMMIT] it returns just the COMMIT term.
     */
    private String buildCommitRollbackClause() {
        String sql = "";
        if (options.getOperations().isEmpty() || options.getOperations().contains("COMMIT")) {
            sql += " OR OPERATION = 'COMMIT'";
        }
        if (options.getOperations().isEmpty() || options.getOperations().contains("ROLLBACK")) {
            sql += " OR OPERATION = 'ROLLBACK'";
        }
        return sql;
    }

    @Override
    public void close() {
        // endMining runs first so end_logmnr executes while logMinerConnection is still open.
        endMining();

        // Connections are closed only when a DataSource is configured, including any passed in
        // through the options; without a DataSource the caller keeps them.
        if(options.getDataSource() != null) {
            // If we have a data source... manage the connections
            if(this.connection != null) {
                SqlUtils.closeConnection(this.connection);
                SqlUtils.closeConnection(logMinerConnection);
                // Clearing both lets a later open() obtain fresh connections through
                // checkConnections.
                this.connection = null;
                this.logMinerConnection = null;
            }
        }
    }

    @Override
    public void endMining() {
        // A null statement means no mining is active, so repeated calls do nothing. The statement
        // and result set are cleared before end_logmnr, so a failure there, which is only logged,
        // still leaves the miner closed.
        if (this.logMinerStatement != null) {
            SqlUtils.closeStatement(this.logMinerStatement);
            SqlUtils.closeResultSet(this.contentsResultSet);
            this.logMinerStatement = null;
            this.contentsResultSet = null;
            final String END_LOG_MINER_SQL = "BEGIN dbms_logmnr.end_logmnr();END;";
            CallableStatement st = null;
            try {
                log.debug("Query SQL: {}", END_LOG_MINER_SQL);
                st = this.logMinerConnection.prepareCall(END_LOG_MINER_SQL);
                st.execute();
            } catch(Exception ex) {
                log.warn("Failed to close log miner session with statement " + END_LOG_MINER_SQL, ex);
            } finally {
                SqlUtils.closeStatement(st);
            }
        }
    }

    /**
     * Returns true only after changing state so a retry can succeed: for ORA-65040 it switches the
     * miner session to the root container. For ORA-01292 or ORA-01291 it resets the start SCN to
     * 0, which validateOptions then looks up again. Every other case, including a failed container
     * switch, throws with hint text appended to msg.
     */
    protected boolean handleError(String msg, Exception ex) {
        String message = ex.getMessage();
        if(message != null) {
            if (message.contains("PLS-00201")) {
                msg += "\n\t*** PLS-00201 usually means that the user does not have permission to view/execute the DBMS_LOGMNR.START_LOGMNR command. Your user may need the LOGMINER role or EXECUTE_CATALOG_ROLE role.";
            }

            if (message.contains("ORA-65040")) {
                final String ALTER_SESSION_TO_ROOT_SQL = "alter session set container=CDB$ROOT";
                try {
                    log.info("Altering Oracle session: " + ALTER_SESSION_TO_ROOT_SQL);
                    Statement statement = this.logMinerConnection.createStatement();
                    statement.execute(ALTER_SESSION_TO_ROOT_SQL);
                    statement.close();
                    return true;  // error was auto-resolved - retry operation
                } catch (Exception ex2) {
                    log.warn("Failed to execute: " + ALTER_SESSION_TO_ROOT_SQL, ex2);
                    msg += "\n\t*** ORA-65040 usually means you are in a multi-tenant installation and this session is for a particular PDB. You need to be in the root container to enable log miner. (The 'show con_name' command should result in CDB$ROOT)";
                }
            }
            if (message.contains("ORA-01325")) {
                msg += "\n\t*** ORA-01325 usually means you are trying to open a log miner session on a database that is not in archive mode.";
            }
            if (message.contains("ORA-01292")) {
                // Only the start SCN is reset; the end SCN filled in by the earlier attempt is
                // kept.
                log.warn("Resetting SCN number from " + options.getStartScn());
                options.setStartScn(0L); // reset it to re-lookup a good starting SCN
                return true;
            }
            if (message.contains("ORA-01291")) {
                log.warn("Resetting SCN number from " + options.getStartScn());
                options.setStartScn(0L); // reset it to re-lookup a good starting SCN
                return true;
            }
        }
        throw new LogMinerRuntimeException(msg, ex);
    }

    @Override
    public DataObject readDataObject() {
        // The loop body runs at most once. A null row breaks out. When conversion throws,
        // oracleLogRow is already set, so continue also ends the loop. Callers therefore get null
        // both at end of data and for a row that failed to convert.
        DataObject dataObject = null;
        OracleLogRow oracleLogRow = null;
        while (oracleLogRow == null) {
            try {
                dataObject = null;
                oracleLogRow = nextRow(); // raw data from the log
                if(oracleLogRow != null) {
                    dataObject = convertRow(oracleLogRow); // build up CDC object with metadata and assembled oracleLogRow
                    if(log.isDebugEnabled()) {
                        log.debug("\nOracleLogRow: " + oracleLogRow.toString() + "\nDataObject: " + (dataObject != null ? dataObject.toString() : null));
                    }
                }
            } catch(LogMinerException | SqlParseException e) {
                log.warn(e.getMessage(), e);
                continue;
            }
            break;
        }
        return dataObject;
    }

    /**
     * Converts a row from the ResultSet to a DataObject
     * @param oracleLogRow - raw oracleLogRow from the logs
     * @return CDC compatible DataObject representing the SCN changed that triggered this oracleLogRow.
     */
    public DataObject convertRow(OracleLogRow oracleLogRow) throws LogMinerException, SqlParseException {
        return this.dataObjectBuilder.convert(oracleLogRow);
    }

    /**
     * Reads the next row from the ResultSet and collects any LOB and XML redo fragments that belong to it.
     *
     * @return the next row, or null if there are no more rows
     */
    public OracleLogRow nextRow()  {
        // Throws LogMinerRuntimeException before a successful open(), and wraps any reader or
        // collector error in the same type.
        try {
            checkStarted();
            OracleLogRow oracleLogRow = this.contentsReader.peekRow();
            if (oracleLogRow == null) {
                return null;
            } else {
                oracleLogRow.addToResultSet();
            }
            // Both collectors get the same reader with this row as the target, LOBs first, then
            // XML redo.
            this.transactionTracker.collectLobs(this.contentsReader, oracleLogRow);
            this.rowHandler.collectXmlRedo(this.contentsReader, oracleLogRow);
            return oracleLogRow;
        } catch(Exception ex) {
            throw new LogMinerRuntimeException("Failed to read a row from the oracle log.", ex);
        }
    }

    /**
     * Returns the current SCN of the database.
     */
    @Override
    public long getCurrentScn() {
        // May open connections from the DataSource; returns 0 when the query yields no row.
        checkConnections();
        Statement st = null;
        ResultSet rs = null;
        try {
            st = this.logMinerConnection.createStatement();
            // timestamp_to_scn maps the current database time to an SCN, rather than reading the
            // change number directly.
            rs = st.executeQuery("select timestamp_to_scn(sysdate) AS SCN from dual");
            long currentScn = 0;
            if (rs.next()) {
                currentScn = rs.getLong("SCN");
            }

            return currentScn;

        } catch (SQLException e) {
            throw new LogMinerRuntimeException(e);
        } finally {
            SqlUtils.closeResultSet(rs);
            SqlUtils.closeStatement(st);
        }
    }

    /**
     * Returns the low SCN for the current redo log.
     */
    public long getFirstScn() throws SQLException {
        checkConnections();
        Statement st = null;
        ResultSet rs = null;
        try {
            st = this.logMinerConnection.createStatement();
            // If several logs match, the one with the highest SEQUENCE# comes first and only that
            // row is read; with no row the result is 0. SQL errors are rethrown unchecked despite
            // the throws clause.
            final String SQL = "SELECT \"FIRST_CHANGE#\" AS FIRST_SCN FROM V$LOG WHERE status = 'CURRENT' ORDER BY \"SEQUENCE#\" DESC";
            long scn = 0L;
            rs = st.executeQuery(SQL);
            if (rs.next()) {
                scn = rs.getLong("FIRST_SCN");
            }
            return scn;
        } catch (SQLException e) {
            throw new LogMinerRuntimeException(e);
        } finally {
            SqlUtils.closeResultSet(rs);
            SqlUtils.closeStatement(st);
        }
    }

    private void checkStarted() {
        if (!started) {
            throw new LogMinerRuntimeException("Invalid use of OracleLogMiner. Must call configure() and openLogMinder() first.");
        }
    }

    /**
     * Writes the filled-in SCNs back into options, so the start statement and any retry see the
     * same values.
     */
    protected void validateOptions(LogMinerOptions options) throws SQLException {
        if(this.logMinerConnection == null) {
            throw new LogMinerRuntimeException("Invalid use of OracleLogMiner. (logMinerConnection==null) LogMinerOptions must have a valid JDBC connection included. ");
        }
        if(this.connection == null) {
            throw new LogMinerRuntimeException("Invalid use of OracleLogMiner. (connection==null) LogMinerOptions must have a valid JDBC connection included. ");
        }
        if(options.getStartScn() <= 0) {
            options.setStartScn(this.getFirstScn());
        }
        if(options.getEndScn() <= 0) {
            options.setEndScn(this.getCurrentScn());
        }
    }

    public void setConnection(Connection connection) {
        this.connection = connection;
    }

    public void setLogMinerConnection(Connection logMinerConnection) {
        this.logMinerConnection = logMinerConnection;
    }

    /**
     * Stops at the first failing ALTER SESSION; any statements already run stay applied to that
     * session.
     */
    protected void setTimestampFormats(Connection argConnection) {
        Statement st = null;
        try {
            st = argConnection.createStatement();
            st.execute("alter session set nls_date_format='YYYY-MM-DD HH24:MI:SS'");
            st.execute("alter session set nls_timestamp_format='YYYY-MM-DD HH24:MI:SS.FF6'");
            st.execute("alter session set nls_timestamp_tz_format='YYYY-MM-DD HH24:MI:SS.FF6 TZR'");
        } catch (Exception ex) {
            throw new LogMinerRuntimeException("Failed to modify timestamp format.", ex);
        } finally {
            SqlUtils.closeStatement(st);
        }
    }

    /**
     * Leaves connections already held in place; checkConnections only fills the missing ones.
     */
    public void setOptions(LogMinerOptions options) {
        this.options = options;
    }
}
