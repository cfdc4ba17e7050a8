/*
 * Reads row changes from an IBM i journal through the qsys2.display_journal table function and
 * turns each entry into a DataObject. open runs one query over a range of sequence numbers and
 * keeps the cursor. readDataObject then pulls rows from it, skips untracked, commit and rollback
 * entries, and holds update before-images in oldUpdateRow for the next update. Each entry's bytes
 * are decoded column by column by readJournaEntry and the readJournal* readers, and every reader
 * returns the offset where the next column starts. setLogTriggerMap must be called before reading,
 * and close or endMining releases the cursor.
 */
package com.norsator.symmetric.log;

import com.ibm.as400.access.AS400PackedDecimal;

import de.schlichtherle.util.ObfuscatedString;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Map;

import org.apache.commons.codec.binary.Hex;
import org.bouncycastle.util.Arrays;
import org.norsator.datasource.common.DataObject;
import org.norsator.datasource.common.Element;
import org.norsator.datasource.common.LogMinerOptions;
import org.norsator.datasource.common.NumberValue;
import org.norsator.datasource.common.ObjectValue;
import org.norsator.db.model.Column;
import org.norsator.db.model.PlatformColumn;
import org.norsator.db.model.Table;
import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.db.sql.ISqlReadCursor;
import org.norsator.db.sql.ISqlTemplate;
import org.norsator.db.sql.Row;
import org.norsator.db.sql.mapper.RowMapper;
import org.norsator.symmetric.ISymmetricEngine;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps reading state (cursor, oldUpdateRow, journal settings) in fields between calls, so calls
 * on one instance run in order: open, then readDataObject until it returns null, then close.
 */
public class Db2As400LogMiner implements IProLogMiner {

    private final Logger log = LoggerFactory.getLogger(new ObfuscatedString(new long[] { -2551471713779896240L,
            -4066725443669494390L, -4284816461577091695L, 4020321807734670777L, -2952473824541314309L,
            -3201259330774836281L, -6500790322396559572L }).toString());

    /**
     * Supplies parameters, the table cache and the platform used for key handling.
     */
    private ISymmetricEngine engine;

    protected ISqlTemplate sqlTemplate;

    private LogMinerOptions options;

    /**
     * Upper sequence bound copied from options in open; it is only bound into the query.
     */
    private long endId;

    /**
     * Open from open until readDataObject finds no more rows, which closes it and sets it to null;
     * after that every read returns null.
     */
    protected ISqlReadCursor<Row> cursor;

    /**
     * Null means no before-image is pending, and an update then uses its own after-image as
     * oldData.
     */
    protected ObjectValue oldUpdateRow;

    /**
     * Keyed by schema and table name joined with a dot; tables without an entry are skipped,
     * except for UB before-images.
     */
    protected Map<String, LogTrigger> logTriggerMap;

    /**
     * Journal entry type codes: the query selects only these eight, and getEventType maps them to
     * DataObject event types.
     */
    protected static final String INSERT_EVENT = "PT";

    protected static final String INSERT_EVENT_RRN = "PX";
    
    protected static final String UPDATE_BEFORE_EVENT = "UB";
    
    protected static final String UPDATE_AFTER_EVENT = "UP";

    protected static final String DELETE_EVENT = "DL";

    /**
     * Selected by the query but mapped to -1 by getEventType, so these entries are logged and
     * skipped.
     */
    protected static final String DELETE_ROLLBACK_EVENT = "DR";
    
    protected static final String ROLLBACK_EVENT = "RB";

    protected static final String COMMIT_EVENT = "CM";

    /**
     * Decodes CHAR, VARCHAR, TIME, DATE, TIMESTAMP, BOOLEAN and NUMERIC bytes; the UTF-16 charset
     * below is used only for NCHAR and NVARCHAR.
     */
    protected static final Charset CHARSET_CP1140 = Charset.forName("cp1140");

    protected static final Charset CHARSET_UTF16 = Charset.forName("UTF-16");

    /**
     * Set from parameters in open and getCurrentScn and spliced directly into the journal query
     * text.
     */
    String journalLibrary = null;

    String journalName = null;
    
    /**
     * When true, inserts get an extra RRN value taken from count_or_rrn rather than from the entry
     * bytes.
     */
    boolean includeRRN = true;

    public Db2As400LogMiner() {
    }

    public Db2As400LogMiner(ISymmetricEngine engine, IDatabasePlatform platform, LogMinerOptions options) {
        this.engine = engine;
        // The same target platform is used later for the table cache, so reads and table lookups
        // go to one database.
        this.sqlTemplate = engine.getTargetDialect().getPlatform().getSqlTemplate();
        this.options = options;
    }

    @Override
    public void open() {
        // The start and end SCN options are journal sequence numbers, and both bounds are
        // inclusive: start 100 and end 200 return entries 100 through 200.
        long startId = options.getStartScn();
        this.endId = options.getEndScn();
        try {

            // Defaults are used when the parameters are unset, and they are read again on each
            // open, so a change takes effect at the next open.
            journalLibrary = engine.getParameterService().getString("as400.journal.library", "SYM");
            journalName = engine.getParameterService().getString("as400.journal.name", "QSQJRN");
            includeRRN = engine.getParameterService().is("include.rowidentifier.as.column", true);
            
            // The object column holds the table name in characters 1-10 and the library in 11-20;
            // both come back space-padded and are trimmed in readDataObject and buildData.
            String sql = "select journal_code, journal_entry_type, substr(object,1,10) as table, substr(object,11,10) AS library, commit_cycle, entry_timestamp, sequence_number,"
                    + "entry_data, count_or_rrn "
                    + "from table (qsys2.display_journal( '"
                    + journalLibrary
                    + "', '"
                    + journalName
                    + "'))  "
                    + "where journal_entry_type in ('"
                    + INSERT_EVENT
                    + "', "
                    + "'"
                    + INSERT_EVENT_RRN
                    + "',"
                    + " '"
                    + DELETE_EVENT
                    + "', '"
                    + DELETE_ROLLBACK_EVENT
                    + "',"
                    + " '"
                    + UPDATE_AFTER_EVENT
                    + "',"
                    + " '"
                    + UPDATE_BEFORE_EVENT
                    + "',"
                    + " '"
                    + COMMIT_EVENT
                    + "',"
                    + " '"
                    + ROLLBACK_EVENT
                    + "') "
                    + "and sequence_number >= ? and sequence_number <= ?";

            // Both bounds are bound as DECIMAL; any failure here is rethrown as
            // Db2As400LogMinerException carrying the options.
            this.cursor = sqlTemplate.queryForCursor(sql, new RowMapper(), new Object[] {
                    startId,
                    endId }, new int[] { Types.DECIMAL, Types.DECIMAL });

        } catch (Exception e) {
            String msg = String.format("Failed to init AS400 log miner with options=%s", options);
            throw new Db2As400LogMinerException(msg, e);
        }
    }

    @Override
    public DataObject readDataObject() {
        DataObject dataObject = null;
        // Loops until a DataObject is ready to return or the cursor runs dry; skipped entries go
        // back to the top via continue.
        while (cursor != null) {
            Row row = cursor.next();
            // End of results: the cursor is closed and cleared so later calls return null at once.
            if (row == null) {
                cursor.close();
                cursor = null;
                dataObject = null;
                break;
            } else {
                if (log.isDebugEnabled()) {
                    log.debug("Row: {}", row);
                }

                String rawEventType = row.getString("journal_entry_type");
                boolean isUpdateOld = false;
                // getEventType gives -1 for UB, so this flag keeps before-images from being
                // dropped by the untracked-type check below.
                if (UPDATE_BEFORE_EVENT.equals(rawEventType)) {
                    isUpdateOld = true;
                }
                dataObject = new DataObject();

                dataObject.setEventType(getEventType(rawEventType));
                // An untracked type is skipped only when it is not a UB entry; a UB entry keeps
                // going with event type -1.
                if (dataObject.getEventType() < 0 && !isUpdateOld) {
                    log.info("Journal entry type not being tracked, skipping (" + rawEventType
                            + ")");
                    continue;
                } else {
                    dataObject.setTransactionId(row.getString("commit_cycle"));
                    // commit_cycle "0" marks an entry made outside commitment control, which is
                    // flagged as auto-commit; any other value is used as the transaction id.
                    if (dataObject.getTransactionId() != null && dataObject.getTransactionId().equals("0")) {
                        dataObject.setAutoCommit(true);
                    }
                }

                // The journal sequence number becomes the data id, so ids grow in journal order.
                dataObject.setDataId(row.getLong("sequence_number"));

                // commit entries
                if (dataObject.getEventType() == 7) {
                    continue;
                }

                // rollback entries
                if (dataObject.getEventType() == 36) {
                    continue;
                }

                dataObject.setCollectionName(
                        row.getString("table") != null ? row.getString("table").trim() : null);
                String schemaName = row.getString("library");
                Table table = engine.getTargetDialect().getPlatform().getTableFromCache(null,
                        schemaName.trim(), dataObject.getCollectionName().trim(), false);
                // The modified table then sends every column's value into idData as well, because
                // each reader checks isPrimaryKey.
                if (table.getPrimaryKeyColumnCount() == 0) {
                    // Temporarily making all columns a primary key
                    table = engine.getTargetDialect().getPlatform().makeAllColumnsPrimaryKeys(table);
                }
                // The key must match the map's format exactly, for example "LIB.ORDERS" for table
                // ORDERS in library LIB.
                LogTrigger logTrigger = this.logTriggerMap.get(table.getSchema() + "." + table.getName());
                // Read as (trigger present and accepting this DML) or (entry is UB): a
                // before-image is always decoded, even when the table has no trigger entry.
                if (logTrigger != null && logTrigger.matchesDml(dataObject.getEventType()) || (rawEventType != null && rawEventType.equals(UPDATE_BEFORE_EVENT)) ) {
                    dataObject.setData(buildData(dataObject.getEventType(), table, row, isUpdateOld));
                    // A before-image is only kept in oldUpdateRow, and the loop reads on so that
                    // the following UP entry can use it.
                    if (isUpdateOld) {
                        continue;
                    }
                    // An insert, update or delete for a tracked table ends the loop and is
                    // returned.
                    break;
                } else {
                    // The event is not tracked for this table, so the object is discarded and the
                    // next row is read.
                    dataObject = null;
                    continue;
                }
            }
        }

        return dataObject;
    }

    /**
     * Puts the trimmed library under "schema"; loadData adds "rowData", "idData" and, for updates
     * and deletes, "oldData".
     */
    protected ObjectValue buildData(int eventType, Table table, Row row, boolean isUpdateOld) {
        ObjectValue data = new ObjectValue();
        data.setValue("schema", row.getString("library").trim());
        loadData(data, table, row, eventType, isUpdateOld);
        return data;
    }

    protected void loadData(ObjectValue data, Table table, Row row, int eventType, boolean isUpdateOld) {
        // entry_data holds the row image as raw bytes in table column order, and readJournaEntry
        // decodes it.
        byte[] entryData = (byte[]) row.get("entry_data");
        ObjectValue rowData = new ObjectValue();
        ObjectValue pkData = new ObjectValue();
        readJournaEntry(table, entryData, rowData, pkData);
        if (isUpdateOld) {
            // oldUpdateRow keeps the latest UB image across calls until the next update uses it.
            this.oldUpdateRow = rowData;
        }
        data.setValue("rowData", rowData);
        data.setValue("idData", pkData);
        // For an update, oldData is the pending before-image if there is one, otherwise the
        // after-image itself. Clearing it afterwards means each before-image serves exactly one
        // update.
        if (eventType == DataObject.UPDATE) {
            if (oldUpdateRow == null) {
                log.debug("UB events not being captured, UB entry is present only if IMAGES(*BOTH) is specified on the STRJRNPF command");
            }
            data.setValue("oldData", oldUpdateRow == null ? rowData : oldUpdateRow);
            this.oldUpdateRow = null;
        } else if (eventType == DataObject.DELETE ) {
            data.setValue("oldData", rowData);
        } else {
            // This branch handles inserts and also UB entries, whose event type is -1. For UB,
            // rowData is the same object just stored in oldUpdateRow, so the RRN is added to the
            // before-image too.
            if (includeRRN) {
                row.getBigDecimal("count_or_rrn");
                // count_or_rrn is read as a long and stored as text in a NumberValue under "RRN".
                NumberValue numberValue = new NumberValue(Long.valueOf(row.getLong("count_or_rrn")).toString());
                rowData.setValue("RRN",  numberValue);
            }
            data.setValue("rowData", rowData);
        }

    }

    /**
     * Walks the table's columns in order, and each reader consumes a fixed number of bytes from
     * entry and returns the next offset. The layout must match the table definition exactly,
     * because an offset error shifts every later column.
     */
    public void readJournaEntry(Table table, byte[] entry, ObjectValue rowData, ObjectValue pkData) {
        if (log.isDebugEnabled()) {
            log.debug("journal entry:" + Hex.encodeHexString(entry));
        }
        int position = 0;
        PlatformColumn platformColumn = null;
        Column logColumn = null;
        try {
            for (Column column : table.getColumns()) {
                // RRN is the synthetic column that loadData fills from count_or_rrn, so it has no
                // bytes in the entry.
                if (!column.getName().equals("RRN")) {
                    // The "db2as400" platform column gives the native type name and size that
                    // decide how many bytes to read.
                    platformColumn = column.getPlatformColumns().get("db2as400");
                    logColumn = column;
                    // Types not listed below read nothing and leave position unchanged, so the
                    // next column is read from the same offset.
                    if (platformColumn.getType().equals("INTEGER")) {
                        position = readJournalInteger(entry, rowData, pkData, column, position);
                    } else if (platformColumn.getType().equals("SMALLINT")) {
                        position = readJournalSmallInteger(entry, rowData, pkData, column, position);
                    } else if (platformColumn.getType().equals("BIGINT")) {
                        position = readJournalBigInteger(entry, rowData, pkData, column, position);
                    } else if (platformColumn.getType().equals("VARCHAR")) {
                        position = readJournalVarchar(entry, rowData, pkData, column, position, platformColumn);
                    } else if (platformColumn.getType().equals("CHAR")) {
                        position = readJournalChar(entry, rowData, pkData, column, position, platformColumn, CHARSET_CP1140);
                    } else if (platformColumn.getType().equals("NCHAR") || platformColumn.getType().equals("NVARCHAR")) {
                        position = readJournalChar(entry, rowData, pkData, column, position, platformColumn, CHARSET_UTF16);
                    } else if (platformColumn.getType().equals("TIME")) {
                        position = readJournalTime(entry, rowData, pkData, column, position, platformColumn);
                    } else if (platformColumn.getType().equals("DATE")) {
                        position = readJournalDate(entry, rowData, pkData, column, position, platformColumn);
                    } else if (platformColumn.getType().equals("TIMESTAMP")) {
                        position = readJournalTimestamp(entry, rowData, pkData, column, position, platformColumn);
                    } else if (platformColumn.getType().equals("BOOLEAN")) {
                        position = readJournalBoolean(entry, rowData, pkData, column, position, platformColumn);
                    } else if (platformColumn.getType().equals("DECIMAL")) {
                        position = readJournalDecimal(entry, rowData, pkData, column, position, platformColumn);
                    } else if (platformColumn.getType().equals("NUMERIC")) {
                        position = readJournalNumeric(entry, rowData, pkData, column, position, platformColumn);
                    } else if (platformColumn.getType().equals("CLOB") || platformColumn.getType().equals("BLOB")
                            || platformColumn.getType().equals("DCLOB")) {
                        position = readJournalLOB(entry, rowData, pkData, column, position, platformColumn);
                    }

                }
            }
        } catch (Exception e) {
            // Logs the raw entry, the offset reached, the column being read and every value
            // decoded so far, then rethrows with the table name.
            if (log.isInfoEnabled()) {
                log.info("Journal entry failed to read: " + Hex.encodeHexString(entry));
                log.info("Last position recorded: " + position);
                log.info("Platform column: " + logColumn.getName() + ", type: " + platformColumn.getType());
                for (Element element : pkData.getValues().values()) {
                    log.info("PK " + element.getType() + ", " + element.getString());
                }
                for (Element element : rowData.getValues().values()) {
                    log.info("Element " + element.getType() + ", " + element.getString());
                }
            }
            throw new RuntimeException("Unable to read DB2 AS400 journal for table " + table.getFullyQualifiedTableName(), e);
        }        
    }

    /**
     * ByteBuffer reads big-endian, so bytes 00 00 01 2C decode to 300; always 4 bytes.
     */
    public int readJournalInteger(byte[] entry, ObjectValue value, ObjectValue pkData, Column column, int startPosition)
            throws SQLException {
        NumberValue numberValue = new NumberValue(Integer.valueOf(ByteBuffer.wrap(Arrays.copyOfRange(entry, startPosition,
                startPosition + 4)).getInt()).toString());
        value.setValue(column.getName(), numberValue);
        if (column.isPrimaryKey()) {
            pkData.setValue(column.getName(), numberValue);
        }
        return startPosition + 4;
    }

    /**
     * Two big-endian bytes: FF FE decodes to -2.
     */
    public int readJournalSmallInteger(byte[] entry, ObjectValue value, ObjectValue pkData, Column column, int startPosition)
            throws SQLException {
        NumberValue numberValue = new NumberValue(Short.valueOf(ByteBuffer.wrap(Arrays
                .copyOfRange(entry, startPosition, startPosition + 2)).getShort()).toString());
        value.setValue(column.getName(), numberValue);
        if (column.isPrimaryKey()) {
            pkData.setValue(column.getName(), numberValue);
        }
        return startPosition + 2;
    }

    /**
     * Eight big-endian bytes; Long.SIZE / Byte.SIZE is 64 / 8 = 8.
     */
    public int readJournalBigInteger(byte[] entry, ObjectValue value, ObjectValue pkData, Column column, int startPosition)
            throws SQLException {
        NumberValue numberValue = new NumberValue(Long.valueOf(ByteBuffer.wrap(Arrays
                .copyOfRange(entry, startPosition, startPosition + 8)).getLong()).toString());
        value.setValue(column.getName(), numberValue);
        if (column.isPrimaryKey()) {
            pkData.setValue(column.getName(), numberValue);
        }
        return startPosition + (Long.SIZE / Byte.SIZE);
    }

    /**
     * A 2-byte length prefix is followed by a slot of the declared size. For VARCHAR(20) holding 5
     * bytes, characters come from position+2 to position+7, and the method returns position+22
     * whatever the actual length.
     */
    public int readJournalVarchar(byte[] entry, ObjectValue value, ObjectValue pkData, Column column, int startPosition,
            PlatformColumn platformColumn) throws SQLException {
        int actualSize = ByteBuffer.wrap(Arrays.copyOfRange(entry, startPosition,
                startPosition + 2)).getShort();
        startPosition += 2;
        String stringValue = copyRangeString(entry, startPosition, startPosition + actualSize);
        value.setValue(column.getName(), stringValue);
        if (column.isPrimaryKey()) {
            pkData.setValue(column.getName(), stringValue);
        }
        return startPosition + platformColumn.getSize();
    }

    /**
     * Reads the full declared width. For UTF-16 each character takes two bytes, so NCHAR(10)
     * consumes 20 bytes; trailing spaces are kept, and only NUL characters are removed.
     */
    public int readJournalChar(byte[] entry, ObjectValue value, ObjectValue pkData, Column column, int startPosition,
            PlatformColumn platformColumn, Charset charset) throws SQLException {

        int size = platformColumn.getSize();
        if (charset.equals(CHARSET_UTF16)) {
            size = size * 2;
        }
        String stringValue = copyRangeString(entry, startPosition, startPosition + size, charset);
        value.setValue(column.getName(), stringValue);
        if (column.isPrimaryKey()) {
            pkData.setValue(column.getName(), stringValue);
        }
        return startPosition + size;
    }

    /**
     * Reads 8 characters and turns dots into colons, so "12.30.45" becomes "12:30:45".
     */
    public int readJournalTime(byte[] entry, ObjectValue value, ObjectValue pkData, Column column, int startPosition,
            PlatformColumn platformColumn) throws SQLException {
        String time = copyRangeString(entry, startPosition, startPosition + 8);
        time = time.replaceAll("\\.", ":");
        value.setValue(column.getName(), time);
        if (column.isPrimaryKey()) {
            pkData.setValue(column.getName(), time);
        }
        return startPosition + 8;
    }

    /**
     * Reads the 10 characters that follow and advances 11 bytes in all.
     */
    public int readJournalDate(byte[] entry, ObjectValue value, ObjectValue pkData, Column column, int startPosition,
            PlatformColumn platformColumn) throws SQLException {
        // Getting rid of first byte
        String stringValue = copyRangeString(entry, startPosition + 1, startPosition + 11);
        value.setValue(column.getName(), stringValue);
        if (column.isPrimaryKey()) {
            pkData.setValue(column.getName(), stringValue);
        }
        return startPosition + 11;
    }

    /**
     * Reads 25 characters and turns dots into colons. It then replaces the characters at index 10
     * and 19 with a space and a dot, which leaves date, time and fraction in "date time.fraction"
     * form.
     */
    public int readJournalTimestamp(byte[] entry, ObjectValue value, ObjectValue pkData, Column column, int startPosition,
            PlatformColumn platformColumn) throws SQLException {
        String stringValue = copyRangeString(entry, startPosition, startPosition + 25);
        stringValue = stringValue.replaceAll("\\.", ":");
        stringValue = stringValue.substring(0, 10) + " " + stringValue.substring(11, 19)
                + "." + stringValue.substring(20);
        value.setValue(column.getName(), stringValue);
        if (column.isPrimaryKey()) {
            pkData.setValue(column.getName(), stringValue);
        }
        return startPosition + 25;
    }

    /**
     * One byte decoded as a CP1140 character and stored as a string, not as a number.
     */
    public int readJournalBoolean(byte[] entry, ObjectValue value, ObjectValue pkData, Column column, int startPosition,
            PlatformColumn platformColumn) throws SQLException {
        String stringValue = copyRangeString(entry, startPosition, startPosition + 1);
        value.setValue(column.getName(), stringValue);
        if (column.isPrimaryKey()) {
            pkData.setValue(column.getName(), stringValue);
        }
        return startPosition + 1;
    }

    /**
     * Reads a packed decimal value of size / 2 + 1 bytes.
     */
    public int readJournalDecimal(byte[] entry, ObjectValue value, ObjectValue pkData, Column column, int startPosition,
            PlatformColumn platformColumn) throws SQLException {
        // Precision 7 gives 3 + 1 = 4 bytes, and precision 6 also gives 4, because the division
        // floors.
        int packedSize = (int) Math.floor((double) column.getSizeAsInt() / 2) + 1;
        byte[] tempArray = Arrays.copyOfRange(entry, startPosition, startPosition + packedSize);

        // A single zero byte is stored as an empty value
        if (tempArray.length == 1 && tempArray[0] == 0) {
            Element emptyElement = null;
            value.setValue(column.getName(), emptyElement);
            if (column.isPrimaryKey()) {
                pkData.setValue(column.getName(), emptyElement);
            }
            return startPosition + packedSize;
        }

        // Precision and scale come from the Column, not from the platform column. The bytes are
        // decoded to a double before being turned into text.
        AS400PackedDecimal as400PackedDecimal = new AS400PackedDecimal(column.getSizeAsInt(),
                column.getScale());
        double decimalValue = as400PackedDecimal.toDouble(Arrays.copyOfRange(entry,
                startPosition, startPosition + packedSize));
        NumberValue numberValue = null;
        // With scale 0 the double is cut to an integer string, so 42.0 gives "42"; otherwise
        // String.valueOf is used, so 12.5 gives "12.5".
        if (column.getScale() == 0) {
            numberValue = new NumberValue(BigDecimal.valueOf(decimalValue).toBigInteger().toString());
        } else {
            numberValue = new NumberValue(String.valueOf(decimalValue));
        }

        value.setValue(column.getName(), numberValue);
        if (column.isPrimaryKey()) {
            pkData.setValue(column.getName(), numberValue);
        }
        return startPosition + packedSize;

    }

    /**
     * Zoned layout: one CP1140 byte per digit, with the declared size in bytes and the sign
     * carried in the last byte.
     */
    public int readJournalNumeric(byte[] entry, ObjectValue value, ObjectValue pkData, Column column, int startPosition,
            PlatformColumn platformColumn) throws SQLException {
        int lastPostion = startPosition + column.getSizeAsInt() - 1;
        boolean isNegative = false;
        boolean isNull = false;

        // The last byte is changed inside the entry array itself, so a negative digit such as 0xD5
        // becomes 0xF5 before decoding.
        byte lastChar = entry[lastPostion];
        if (lastChar == 0x40) {
            // a last byte of 0x40 is treated as a null value
            isNull = true;
        } else if ((lastChar & 0x20) == 0x00) {
            /*
             * a cleared 0x20 bit on the last digit marks a negative value;
             * restore the bit so the digit decodes and negate the result
             */
            entry[lastPostion] = (byte) (lastChar | 0x20);
            isNegative = true;

        }
        // A null value is stored only in rowData, never in idData.
        if (isNull) {
            value.setValue(column.getName(), new NumberValue(null));
        } else {
            String stringValue = new String(Arrays.copyOfRange(entry, startPosition,
                    startPosition + column.getSizeAsInt()), CHARSET_CP1140);
            stringValue = stringValue.replaceAll("\\.", ":");
            // Inserts the decimal point from the scale: size 5, scale 2 and digits "12345" give
            // "123.45".
            if (column.getScale() > 0) {
                stringValue = stringValue.substring(0, column.getSizeAsInt() - column.getScale()) + "." + stringValue.substring(column.getSizeAsInt() - column.getScale());
            }
            BigDecimal bigDecimalValue = new BigDecimal(stringValue);
            if (isNegative) {
                bigDecimalValue = bigDecimalValue.negate();
            }
            // stripping trailing zeros
            stringValue = bigDecimalValue.stripTrailingZeros().toPlainString();
            NumberValue numberValue = new NumberValue(stringValue);
            value.setValue(column.getName(), numberValue);
            if (column.isPrimaryKey()) {
                pkData.setValue(column.getName(), numberValue);
            }
        }
        return startPosition + column.getSizeAsInt();
    }

    /**
     * TODO - Currently we are ignoring LOB fields
     */
    public int readJournalLOB(byte[] entry, ObjectValue value, ObjectValue pkData, Column column, int startPosition,
            PlatformColumn platformColumn) throws SQLException {
        // Stores "\b" in rowData only, even for key columns, and skips a fixed 44 bytes for the
        // LOB descriptor slot.
        value.setValue(column.getName(), "\b");
        return startPosition + 44;
    }

    /**
     * Uses CP1140 for every caller that does not pass a charset.
     */
    protected String copyRangeString(byte[] original, int from, int to) {
        return copyRangeString(original, from, to, CHARSET_CP1140);
    }

    protected String copyRangeString(byte[] original, int from, int to, Charset charset) {
        String str = new String(Arrays.copyOfRange(original, from, to), charset);
        // Bytes of zero decode to NUL characters, which are removed, so zero-filled padding
        // disappears while space padding stays.
        return str.replaceAll("\0", "");
    }

    /**
     * PT and PX map to INSERT, UP to UPDATE, DL to DELETE, CM to 7 and RB to 36; everything else,
     * including UB and DR, maps to -1. readDataObject skips 7 and 36 after setting the data id.
     */
    protected int getEventType(String eventType) {
        if (INSERT_EVENT.equals(eventType) || INSERT_EVENT_RRN.equals(eventType)) {
            return DataObject.INSERT;
        } else if (UPDATE_AFTER_EVENT.equals(eventType)) {
            // do not use the before events
            return DataObject.UPDATE;
        } else if (DELETE_EVENT.equals(eventType)) {
            // do not use the roll-back delete events
            return DataObject.DELETE;
        } else if (COMMIT_EVENT.equals(eventType)) {
            return 7;
        } else if (ROLLBACK_EVENT.equals(eventType)) {
            return 36;
        } else {
            return -1;
        }
    }

    @Override
    public long getCurrentScn() {
        journalLibrary = engine.getParameterService().getString("as400.journal.library", "SYM");
        journalName = engine.getParameterService().getString("as400.journal.name", "QSQJRN");
        return sqlTemplate
                .queryForLong("select max(sequence_number) as sequence_number from table (qsys2.display_journal( '"
                        + journalLibrary + "', '" + journalName + "'))");
    }

    @Override
    public void endMining() {
        if (cursor != null) {
            cursor.close();
            cursor = null;
        }
    }

    @Override
    public void close() {
        if (cursor != null) {
            cursor.close();
            cursor = null;
        }
    }

    @Override
    public void setLogTriggerMap(Map<String, LogTrigger> logTriggerMap) {
        this.logTriggerMap = logTriggerMap;
    }

}
