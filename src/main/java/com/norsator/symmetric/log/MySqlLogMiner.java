/*
 * Reads binary log files straight from disk and turns their row events into DataObject records,
 * one row per call, plus a commit record per XID event. open obtains a connection, checks
 * permissions, and places the reader at the first event whose header timestamp reaches the start
 * value, or at the first listed file. readDataObject pulls events and keeps the GTID transaction
 * id, commit time and last table map in fields that createDataObject and loadValues read. It
 * follows ROTATE and STOP events into the next file in modification-time order. A multi-row event
 * is replayed over several calls through ongoingDataEvent and its index.
 */
package com.norsator.symmetric.log;

import com.github.shyiko.mysql.binlog.BinaryLogFileReader;
import com.github.shyiko.mysql.binlog.event.DeleteRowsEventData;
import com.github.shyiko.mysql.binlog.event.Event;
import com.github.shyiko.mysql.binlog.event.EventHeader;
import com.github.shyiko.mysql.binlog.event.EventHeaderV4;
import com.github.shyiko.mysql.binlog.event.EventType;
import com.github.shyiko.mysql.binlog.event.GtidEventData;
import com.github.shyiko.mysql.binlog.event.TableMapEventData;
import com.github.shyiko.mysql.binlog.event.UpdateRowsEventData;
import com.github.shyiko.mysql.binlog.event.WriteRowsEventData;
import com.github.shyiko.mysql.binlog.event.deserialization.ByteArrayEventDataDeserializer;
import com.github.shyiko.mysql.binlog.event.deserialization.ColumnType;
import com.github.shyiko.mysql.binlog.event.deserialization.EventDeserializer;
import com.github.shyiko.mysql.binlog.event.deserialization.NullEventDataDeserializer;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.norsator.datasource.common.CollectionField;
import org.norsator.datasource.common.DataObject;
import org.norsator.datasource.common.DatasourceUtils;
import org.norsator.datasource.common.ILogMiner;
import org.norsator.datasource.common.LogMinerOptions;
import org.norsator.datasource.common.ObjectValue;
import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.db.platform.PermissionResult;
import org.norsator.symmetric.ISymmetricEngine;

public class MySqlLogMiner implements ILogMiner {
    protected ISymmetricEngine engine;
    protected IDatabasePlatform platform;
    protected LogMinerOptions options;
    protected Connection connection;
    /**
     * Upper bound on the same millisecond scale as event header timestamps; readDataObject returns
     * null for any event later than this.
     */
    protected long endId;
    /**
     * Replaced whenever another log file is opened; startReadingLogFile closes the previous one
     * first.
     */
    protected BinaryLogFileReader reader;
    protected MySqlDdlReader ddlReader;
    protected String directoryParameter;
    protected String indexFileParameter;
    /**
     * Bare file name without directory, matched by getNextLogFile against File.getName of the
     * index entries.
     */
    protected String currentLogFileName;
    /**
     * Most recent TABLE_MAP event; the row events that follow apply to its table, and loadValues
     * reads column types from it by position.
     */
    protected TableMapEventData tableData;
    /**
     * Event found by goToTimestamp; readDataObject handles it before reading anything further from
     * the reader.
     */
    protected Event startingEvent;
    /**
     * Row event holding more than one row, kept so later calls can emit its remaining rows;
     * ongoingDataEventIndex is the row to emit next.
     */
    protected Event ongoingDataEvent;
    protected int ongoingDataEventIndex;
    /**
     * Set by an ANONYMOUS_GTID event; the next readDataObject call discards events until a GTID,
     * ROTATE or STOP event.
     */
    protected boolean skipTransaction;
    protected long eventTimestamp;
    /**
     * Header timestamp of the last GTID event, used as the commit time of every record in that
     * transaction.
     */
    protected long commitTimestamp;
    protected long currentTimestamp;
    protected String xid;
    /**
     * Only selects the database name shown in error messages.
     */
    protected boolean isMariaDB;

    public MySqlLogMiner() {
    }

    public MySqlLogMiner(ISymmetricEngine engine, IDatabasePlatform platform, LogMinerOptions options) {
        this.engine = engine;
        this.platform = platform;
        this.options = options;
        ddlReader = new MySqlDdlReader();
        // Parameter names read in getLogFiles: the directory replaces the path of each index
        // entry, and the index path replaces the log_bin_index lookup.
        directoryParameter = "log.miner.mysql.directory";
        indexFileParameter = "log.miner.mysql.index";
    }

    protected void checkPermissions(IDatabasePlatform platform) {
        PermissionResult result = platform.getLogMinePermission();
        // Only FAIL stops the miner; any other status lets open continue.
        if (result.getStatus() == PermissionResult.Status.FAIL) {
            String solution = result.getSolution();
            throw getException("Cannot start the log miner with the current system variables. " + solution, null);
        }
    }

    public void open() {
        // A connection given in the options wins; otherwise checkOpenedConnection takes one from
        // the data source.
        if (options.getConnection() != null) {
            connection = options.getConnection();
        }

        checkPermissions(platform);
        checkOpenedConnection();

        // Start and end are epoch-millisecond timestamps compared with event header timestamps, on
        // the same scale getCurrentScn returns.
        long startId = options.getStartScn();
        endId = options.getEndScn();

        // Initialised before any event is read, so column metadata is ready for the first row
        // event.
        ddlReader.init(connection);

        try {
            // A start of zero or less begins at the oldest log file.
            if (startId > 0) {
                goToTimestamp(startId);
            } else {
                startReadingLogFile(getNextLogFile());
            }
        } catch (Exception e) {
            String msg = String.format("Failed to init %s log miner with options=%s", isMariaDB ? "MariaDB" : "MySQL", options);
            throw getException(msg, e);
        }
    }

    protected void checkOpenedConnection() {
        // The data source is used only when no connection has been set yet.
        if (options.getDataSource() != null && connection == null) {
            try {
                connection = options.getDataSource().getConnection();
            } catch (SQLException e) {
                throw getException(null, e);
            }
        }
        if (connection == null) {
            throw getException("The connection must be set", null);
        }
    }

    private void goToTimestamp(long timestamp) throws IOException {
        // Files are scanned oldest first, and the scan stops in the first file that holds a
        // matching event, leaving that file open.
        for (File logFile : getLogFiles()) {
            startReadingLogFile(logFile);
            startingEvent = reader.readEvent();

            while (startingEvent != null) {
                // The comparison is >=, so an event exactly at the start value is kept in
                // startingEvent; if no file has such an event, the reader is left at the end of
                // the last file and the first readDataObject call returns null.
                if (startingEvent.getHeader().getTimestamp() >= timestamp) {
                    return;
                }

                startingEvent = reader.readEvent();
            }
        }
    }

    private List<File> getLogFiles() throws IOException {
        checkOpenedConnection();
        List<File> logFiles = new ArrayList<>();
        String directoryPath = engine.getParameterService().getString(directoryParameter);
        String indexFilePath = engine.getParameterService().getString(indexFileParameter);

        // With no index parameter, the server is asked for log_bin_index; column 2 of SHOW
        // VARIABLES holds the value.
        if (StringUtils.isBlank(indexFilePath)) {
            try (
                    Statement st = connection.createStatement();
                    ResultSet rs = st.executeQuery("show variables like 'log_bin_index'");
            ) {
                if (rs.next()) {
                    indexFilePath = rs.getString(2);
                }
            } catch (SQLException e) {
                throw getException("Failed to query for log_bin_index system variable", e);
            }
        }

        try {
            BufferedReader indexFileReader = new BufferedReader(new FileReader(indexFilePath));
            String fileName = indexFileReader.readLine();

            while (fileName != null) {
                // With a directory set, each entry is cut to its bare name at the last / or \ and
                // placed under it, e.g. entry /var/lib/mysql/binlog.000003 with directory /logs
                // becomes /logs/binlog.000003; without one, entries are used as written.
                if (StringUtils.isNotBlank(directoryPath)) {
                    if (fileName.contains("/")) {
                        fileName = fileName.substring(fileName.lastIndexOf("/") + 1);
                    }
                    if (fileName.contains("\\")) {
                        fileName = fileName.substring(fileName.lastIndexOf("\\") + 1);
                    }
                    fileName = directoryPath + "/" + fileName;
                }
                logFiles.add(new File(fileName));
                fileName = indexFileReader.readLine();
            }

            indexFileReader.close();
        } catch (FileNotFoundException e) {
            String msg = String.format("Binary log index file not found at %s", indexFilePath);
            throw getException(msg, e);
        }

        // Ordered by modification time rather than index order; File.lastModified returns 0 for a
        // missing file, so such entries sort first.
        logFiles.sort((l0, l1) -> Long.compare(l0.lastModified(), l1.lastModified()));

        return logFiles;
    }

    private File getNextLogFile() throws IOException {
        List<File> logFiles = getLogFiles();

        if (currentLogFileName != null) {
            // Stops one short of the end so i + 1 stays in range; null means the current file is
            // the last one or is not listed, which readDataObject treats as end of data.
            for (int i = 0; i < logFiles.size() - 1; i++) {
                if (logFiles.get(i).getName().equals(currentLogFileName)) {
                    return logFiles.get(i + 1);
                }
            }
            return null;
        } else {
            // First call: the oldest file in the sorted list.
            return logFiles.get(0);
        }
    }

    private void startReadingLogFile(File logFile) throws IOException {
        if (reader != null) {
            reader.close();
        }
        BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(logFile));
        EventDeserializer deserializer = new EventDeserializer();
        // Char and binary columns arrive as byte[] and temporal columns as long microseconds, the
        // forms loadValues converts.
        deserializer.setCompatibilityMode(
                EventDeserializer.CompatibilityMode.CHAR_AND_BINARY_AS_BYTE_ARRAY,
                EventDeserializer.CompatibilityMode.DATE_AND_TIME_AS_LONG_MICRO
        );
        // QUERY and PREVIOUS_GTIDS bodies are not parsed; ANONYMOUS_GTID, ROTATE, STOP and XID are
        // kept as raw bytes because readDataObject uses only their type.
        deserializer.setEventDataDeserializer(EventType.PREVIOUS_GTIDS, new NullEventDataDeserializer());
        deserializer.setEventDataDeserializer(EventType.QUERY, new NullEventDataDeserializer());
        deserializer.setEventDataDeserializer(EventType.ANONYMOUS_GTID, new ByteArrayEventDataDeserializer());
        deserializer.setEventDataDeserializer(EventType.ROTATE, new ByteArrayEventDataDeserializer());
        deserializer.setEventDataDeserializer(EventType.STOP, new ByteArrayEventDataDeserializer());
        deserializer.setEventDataDeserializer(EventType.XID, new ByteArrayEventDataDeserializer());

        reader = new BinaryLogFileReader(inputStream, deserializer);
        // Recorded so getNextLogFile can find which file follows this one.
        currentLogFileName = logFile.getName();
    }

    public DataObject readDataObject() {
        DataObject dataObject = null;
        boolean isDataEvent = false;

        // GTID, TABLE_MAP, rotation and other events only update state, so the loop continues
        // until a row or XID event yields a record.
        while (!isDataEvent) {
            try {
                Event event;

                // Order matters: the positioned start event comes first, then the next row of a
                // multi-row event, and only then a new event from the file.
                if (startingEvent != null) {
                    event = startingEvent;
                } else if (ongoingDataEvent != null) {
                    event = ongoingDataEvent;
                } else {
                    event = reader.readEvent();
                }

                if (skipTransaction) {
                    // Starts from the event after the ANONYMOUS_GTID; since ANONYMOUS_GTID itself
                    // does not end the skip, back-to-back anonymous transactions are all dropped.
                    while (
                            event != null &&
                                    !event.getHeader().getEventType().equals(EventType.GTID) &&
                                    !event.getHeader().getEventType().equals(EventType.ROTATE) &&
                                    !event.getHeader().getEventType().equals(EventType.STOP)
                    ) {
                        event = reader.readEvent();
                    }
                    skipTransaction = false;
                }

                // A null event means the current file ran out without a ROTATE or STOP; a start
                // event past endId is not cleared, so the next call checks it again.
                if (event == null || event.getHeader().getTimestamp() > endId) {
                    return null;
                }

                EventHeader header = event.getHeader();
                eventTimestamp = header.getTimestamp();

                // Event types passed on: 1 = insert, 2 = delete, 3 = update, 7 = commit
                switch (event.getHeader().getEventType()) {
                    case ANONYMOUS_GTID:
                        // Transactions without a GTID produce no records, not even a commit.
                        skipTransaction = true;
                        break;
                    case GTID:
                        commitTimestamp = eventTimestamp;
                        String gtid = ((GtidEventData) event.getData()).getMySqlGtid().toString();
                        // Keeps the transaction number after the colon, e.g. GTID text
                        // <source-uuid>:23 gives xid 23.
                        xid = gtid.substring(gtid.indexOf(':') + 1);
                        break;
                    case TABLE_MAP:
                        // Following row events take their database, table and column types from
                        // this map.
                        tableData = event.getData();
                        break;
                    case WRITE_ROWS:
                    case EXT_WRITE_ROWS:
                    case PRE_GA_WRITE_ROWS:
                        isDataEvent = true;
                        dataObject = createDataObject(event, DataObject.INSERT);
                        break;
                    case UPDATE_ROWS:
                    case EXT_UPDATE_ROWS:
                    case PRE_GA_UPDATE_ROWS:
                        isDataEvent = true;
                        dataObject = createDataObject(event, DataObject.UPDATE);
                        break;
                    case DELETE_ROWS:
                    case EXT_DELETE_ROWS:
                    case PRE_GA_DELETE_ROWS:
                        isDataEvent = true;
                        dataObject = createDataObject(event, DataObject.DELETE);
                        break;
                    case XID:
                        isDataEvent = true;
                        // Commit record carrying the transaction's xid and commitTimestamp but no
                        // row data.
                        dataObject = createDataObject(event, 7);
                        break;
                    case ROTATE:
                    case STOP:
                        // On rotation the next file is opened and the loop keeps reading from it;
                        // with no next file the call returns null.
                        File nextLogFile = getNextLogFile();

                        if (nextLogFile == null) {
                            return null;
                        }

                        startReadingLogFile(nextLogFile);
                        break;
                    default:
                        break;
                }
                // Cleared only after the start event was handled; the early returns above leave it
                // for the next call.
                startingEvent = null;
            } catch (IOException e) {
                throw getException(null, e);
            }
        }

        return dataObject;
    }

    private DataObject createDataObject(Event event, int type) {
        DataObject dataObject = new DataObject();
        ObjectValue data = null;

        // For an XID event this block is skipped, so only the event type, transaction id and
        // headers are set.
        if (type == DataObject.INSERT || type == DataObject.UPDATE || type == DataObject.DELETE) {
            if (type == DataObject.INSERT) {
                WriteRowsEventData eventData = event.getData();
                List<Serializable[]> rows = eventData.getRows();
                updateOngoingDataEvent(event, rows.size());
                data = loadInsertData(rows.get(ongoingDataEventIndex));
            } else if (type == DataObject.UPDATE) {
                UpdateRowsEventData eventData = event.getData();
                List<Map.Entry<Serializable[], Serializable[]>> rows = eventData.getRows();
                updateOngoingDataEvent(event, rows.size());
                data = loadUpdateData(rows.get(ongoingDataEventIndex));
            } else {
                DeleteRowsEventData eventData = event.getData();
                List<Serializable[]> rows = eventData.getRows();
                updateOngoingDataEvent(event, rows.size());
                data = loadDeleteData(rows.get(ongoingDataEventIndex));
            }

            data.setValue("catalog", tableData.getDatabase());
            data.setValue("collectionName", tableData.getTable());
            dataObject.setData(data);
            dataObject.setCollectionName(tableData.getTable());
            // The event's start offset in its file, so all rows of one multi-row event share the
            // same rowid.
            dataObject.setRowid(String.valueOf(((EventHeaderV4) event.getHeader()).getPosition()));
        }

        // Trace for 3 rows: call 1 keeps the event and emits row 0 (index becomes 1), call 2 emits
        // row 1 (index 2), and call 3 clears the event, emits row 2 and resets the index to 0.
        if (ongoingDataEvent != null) {
            ongoingDataEventIndex++;
        } else {
            ongoingDataEventIndex = 0;
        }

        dataObject.setEventType(type);
        dataObject.setTransactionId(xid);
        // dataId and the scn and timestamp headers use this event's time; the cscn and commit
        // headers use the time of the transaction's GTID event.
        dataObject.setDataId(eventTimestamp);
        dataObject.putHeader("origin-datasource", "MysqlDataSource");
        dataObject.putHeader("origin-scn", String.valueOf(eventTimestamp));
        dataObject.putHeader("origin-cscn", String.valueOf(commitTimestamp));
        dataObject.putHeader("origin-timestamp", String.valueOf(eventTimestamp));
        dataObject.putHeader("origin-commit-timestamp", String.valueOf(commitTimestamp));

        return dataObject;
    }

    private ObjectValue loadInsertData(Serializable[] row) {
        ObjectValue data = new ObjectValue();

        // The fields must list columns in the same order and number as the binlog row, because
        // loadValues pairs them by index.
        List<CollectionField> collectionFields = ddlReader.getCollectionFields(tableData.getDatabase(), tableData.getTable());
        loadValues(data, "rowData", row, collectionFields);
        loadValues(data, "idData", row, collectionFields);

        return data;
    }

    private ObjectValue loadUpdateData(Map.Entry<Serializable[], Serializable[]> row) {
        ObjectValue data = new ObjectValue();

        List<CollectionField> collectionFields = ddlReader.getCollectionFields(tableData.getDatabase(), tableData.getTable());
        // rowData and idData come from the after image (entry value) and oldData from the before
        // image (entry key).
        loadValues(data, "rowData", row.getValue(), collectionFields);
        loadValues(data, "idData", row.getValue(), collectionFields);
        loadValues(data, "oldData", row.getKey(), collectionFields);

        return data;
    }

    private ObjectValue loadDeleteData(Serializable[] row) {
        ObjectValue data = new ObjectValue();

        List<CollectionField> collectionFields = ddlReader.getCollectionFields(tableData.getDatabase(), tableData.getTable());
        // A delete has no new values, so rowData is an empty object and both idData and oldData
        // come from the deleted row.
        data.setValue("rowData", new ObjectValue());
        loadValues(data, "idData", row, collectionFields);
        loadValues(data, "oldData", row, collectionFields);

        return data;
    }

    private void loadValues(ObjectValue data, String valueFieldName, Serializable[] row, List<CollectionField> fields) {
        ObjectValue values = new ObjectValue();

        // Position i indexes the field list, the row values and the table map's column types
        // alike.
        for (int i = 0; i < fields.size(); i++) {
            CollectionField field = fields.get(i);

            // idData keeps only identity fields, giving the key that identifies the row.
            if (valueFieldName.equals("idData") && !field.isIdentityField()) {
                continue;
            }

            if (row[i] != null) {
                byte columnType = tableData.getColumnTypes()[i];
                // -4 is the BLOB/TEXT type code (252) read as a signed byte
                if (columnType == ColumnType.VARCHAR.getCode() || columnType == -4 || row[i] instanceof byte[]) {
                    // Binary fields are Base64 text; other byte arrays are decoded with the JVM's
                    // default charset.
                    if (Boolean.valueOf(field.getFieldProperty("isBinary"))) {
                        values.setValue(field.getFieldName(), Base64.encodeBase64String((byte[]) row[i]));
                    } else {
                        values.setValue(field.getFieldName(), new String((byte[]) row[i]));
                    }
                } else if (columnType == ColumnType.DATETIME.getCode() || columnType == ColumnType.DATETIME_V2.getCode() ||
                        columnType == ColumnType.TIMESTAMP.getCode() || columnType == ColumnType.TIMESTAMP_V2.getCode()) {
                    long micros = (long) row[i];
                    // floorDiv and floorMod keep pre-1970 values valid, e.g. micros -1 gives -1 s
                    // and 999999 µs, formatted as 1969-12-31 23:59:59.999999; the nanosecond value
                    // is at most 999,999,000 and fits an int.
                    LocalDateTime dateTime = LocalDateTime.ofEpochSecond(Math.floorDiv(micros, 1000000L), (int) Math.floorMod(micros, 1000000L) * 1000, ZoneOffset.UTC);
                    DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSSSSS");
                    values.setValue(field.getFieldName(), formatter.format(dateTime));
                } else if (columnType == ColumnType.DATE.getCode()) {
                    long micros = (long) row[i];
                    // 86400000000 µs per day, e.g. 172800000000 gives epoch day 2, formatted as
                    // 1970-01-03.
                    LocalDate date = LocalDate.ofEpochDay(micros / 86400000000L);
                    DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
                    values.setValue(field.getFieldName(), formatter.format(date));
                } else if (columnType == ColumnType.TIME.getCode() || columnType == ColumnType.TIME_V2.getCode()) {
                    long micros = (long) row[i];
                    LocalTime time = LocalTime.of(0, 0);
                    // Microseconds since midnight, e.g. 3723000000 gives 01:02:03.000000;
                    // plusNanos wraps around past 24 hours.
                    time = time.plusNanos(micros * 1000);
                    DateTimeFormatter formatter = DateTimeFormatter.ofPattern("HH:mm:ss.SSSSSS");
                    values.setValue(field.getFieldName(), formatter.format(time));
                } else {
                    // Any other type, such as numeric columns, uses the value's toString.
                    values.setValue(field.getFieldName(), String.valueOf(row[i]));
                }
            } else {
                // A SQL NULL is stored as an explicit null, so the field name is still present.
                values.setValue(field.getFieldName(), (String) null);
            }
        }
        data.setValue(valueFieldName, values);
    }

    private void updateOngoingDataEvent(Event event, int rowCount) {
        // A one-row event is never kept; a multi-row event is kept on its first row and released
        // when the index reaches its last row.
        if (ongoingDataEvent == null && rowCount > 1) {
            ongoingDataEvent = event;
        } else if (ongoingDataEventIndex == rowCount - 1) {
            ongoingDataEvent = null;
        }
    }

    public long getCurrentScn() {
        checkOpenedConnection();
        try {
            try (
                    Statement st = connection.createStatement();
                    ResultSet rs = st.executeQuery("SELECT UNIX_TIMESTAMP()");
            ) {
                if (rs.next()) {
                    // One second before server time, in milliseconds, e.g. UNIX_TIMESTAMP() 1000
                    // gives 999000; with no row the previous value is returned.
                    currentTimestamp = (rs.getLong(1) - 1) * 1000;
                }
                return currentTimestamp;
            }
        } catch (SQLException e) {
            throw getException(null, e);
        }
    }

    public void endMining() {
        try {
            if (reader != null) {
                // Only the reader is closed here; the connection stays open until close.
                reader.close();
            }
        } catch (IOException e) {
            String msg = String.format("Failed to close %s log miner with options=%s", isMariaDB ? "MariaDB" : "MySQL", options);
            throw getException(msg, e);
        }
    }

    public void close() {
        endMining();

        // The connection is closed only when a data source is configured; a connection supplied
        // without one is left to the caller.
        if (options.getDataSource() != null && connection != null) {
            DatasourceUtils.close(connection);
            connection = null;
        }
    }

    protected RuntimeException getException(String message, Throwable cause) {
        // Without a message the cause-only constructor is used, which takes its message from the
        // cause's toString.
        if (message != null) {
            if (cause != null) {
                return new MySqlLogMinerException(message, cause);
            }
            return new MySqlLogMinerException(message);
        }
        return new MySqlLogMinerException(cause);
    }
}
