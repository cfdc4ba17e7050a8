package com.norsator.symmetric.log;

import de.schlichtherle.util.ObfuscatedString;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;
import org.norsator.db.sql.Row;
import org.norsator.symmetric.SymmetricException;
import org.norsator.symmetric.io.data.DataEventType;
import org.norsator.symmetric.model.Data;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parses data coming from Postgres logical replication when using the
 * test_decoding plugin
 */
public class PostgresDefaultOutputParser implements IPostgresOutputParser {

    private final Logger log = LoggerFactory.getLogger(new ObfuscatedString(new long[]{5479967742594559098L,
            -565653926235223940L, 6724809335603024471L, 1824775587880898735L, 5173385232365094582L,
            -8000483607731175932L, -2553852555493533819L, -5263937888359399516L}).toString());

    protected static final char CHAR_TICK = '\'';

    protected static final char CHAR_NULL = '\u0000';

    protected static final String DML_TYPES = "IUD";

    protected Map<String, LogTrigger> logTriggerMap;
    
    protected Data data;
    
    protected Set<String> noPkTables = new HashSet<>();
    
    protected Map<String, IncomingTransaction> incomingTransactions = new HashMap<String, IncomingTransaction>();
    
    protected Set<String> incomingMinedTransactionIds = new HashSet<String>();

    public PostgresDefaultOutputParser() {
    }
    
    public PostgresDefaultOutputParser(Map<String, LogTrigger> logTriggerMap) {
        this.logTriggerMap = logTriggerMap;
    }

    @Override
    public boolean hasData(Row row) throws TransactionMinerEarlyTerminateException {
        String output = row.getString("data");
        log.trace(output);
        
        if (output.startsWith("table") && nextData(row.getString("xid"), output)) {
            return true;
        }
        
        return false;
    }
    
    protected boolean nextData(String xid, String output) {
        // The table name follows "table " and ends at the first colon
        int i = output.indexOf(":");
        String tableName = output.substring(6, i);

        // Skip output about non-DML events
        String dmlType = output.substring(i + 2, i + 3).toUpperCase();
        if (!DML_TYPES.contains(dmlType)) {
            log.debug("Ignoring non-dml event type {}", dmlType);
            return false;
        }

        IncomingTransaction incomingTransaction = incomingTransactions.get(xid);
        DataEventType eventType = DataEventType.getEventType(
                output.substring(i + 2, i + 3).toUpperCase());

        // Skip if not configured
        LogTrigger logTrigger = logTriggerMap.get(tableName);
        if (logTrigger == null) {
            log.debug("Ignoring table {} because it is not configured for capture", tableName);
        } else if (! logTrigger.matchesEventType(eventType)) {
            log.debug("Ignoring {} event for table {} because it is not configured for capture",
                    eventType.getCode(), tableName);
        } else if (incomingTransaction != null
                && ! logTrigger.getTrigger().isSyncOnIncomingBatch()) {

            // Loop back prevention.  Rows from incoming syncs are skipped unless
            //   the trigger syncs on incoming batch.
            log.debug("Loopback prevention for transaction {} from source node {}",
                    xid, incomingTransaction.getSourceNodeId());
            incomingMinedTransactionIds.add(xid);
        } else {
            // Don't even attempt to process if the table contents came from a delete with no tuple
            String nameValueText = output.substring(i + 10);
            if (eventType == DataEventType.DELETE
                    && nameValueText.equals("(no-tuple-data)")) {

                if (! noPkTables.contains(tableName)) {
                    log.error(
                        "Table {} has no primary key, so deletes and updates to primary key cannot be replicated",
                        tableName);
                    noPkTables.add(tableName);
                }
            } else {
                // Explode the name-value block and convert to a Data containing row and identifier
                //   csv.
                OldNewMap oldNewMap = convertToMap(nameValueText, eventType);
                String pkData = convertToCsv(oldNewMap.getOldElseNewMap(),
                        logTrigger.getTriggerHistory().getParsedPkColumnNames());
                String rowData = null;
                if (eventType != DataEventType.DELETE) {
                    rowData = convertToCsv(oldNewMap.getNewMap(),
                            logTrigger.getTriggerHistory().getParsedColumnNames());
                }
                Data data = new Data(
                        logTrigger.getTrigger().getSourceTableName(),
                        eventType,
                        rowData, pkData,
                        logTrigger.getTriggerHistory(),
                        logTrigger.getTrigger().getChannelId(),
                        xid,
                        incomingTransaction == null ? null : incomingTransaction.getSourceNodeId());

                if (logTrigger.meetsSyncCondition(data)) {
                    if (incomingTransaction != null) {
                        incomingMinedTransactionIds.add(xid);
                    }
                    this.data = data;
                    return true;
                } else {
                    log.debug("Ignoring {} event for table {} because it doesn't meet the sync condition",
                            eventType.getCode(), tableName);
                }
            }
        }
        
        return false;
    }

    protected String convertToCsv(Map<String, Object> map, String[] orderedColumnNames) {
        StringBuilder sb = new StringBuilder();
        if (orderedColumnNames != null && map != null) {
            boolean first = true;
            for (String name : orderedColumnNames) {
                if (!first) {
                    sb.append(",");
                }
                first = false;
                Object object = map.get(name);
                if (object != null) {
                    if (object instanceof Number) {
                        sb.append(object.toString());
                    } else if (object instanceof byte[]) {
                        sb.append(new String(Base64.encodeBase64((byte[]) object)));
                    } else {
                        object = object.toString().replace("\\", "\\\\").replace("\"", "\\\"");
                        sb.append("\"").append(object.toString()).append("\"");
                    }
                }
            }
        }
        
        return sb.toString();
    }
    
    protected OldNewMap convertToMap(final String nameValueText, DataEventType eventType) {
        
        OldNewMap oldNewMap = new OldNewMap();
        Map<String, Object> map = oldNewMap.getNewMap();
        int i = 0;
        while (i < nameValueText.length()) {

            if (eventType == DataEventType.UPDATE) {
                if (i == 0 && nameValueText.startsWith("old-key:")) {
                    map = oldNewMap.getOldMap();
                    i += 9;
                    continue;
                } else if (
                        oldNewMap.getOldMap().size() > 0
                        && nameValueText.indexOf("new-tuple:", i) == i) {
                    map = oldNewMap.getNewMap();
                    i += 11;
                    continue;
                }
            }

            int iOpen = nameValueText.indexOf("[", i);
            int iClose = nameValueText.indexOf("]:", iOpen);
            String name = nameValueText.substring(i, iOpen);

            String type = nameValueText.substring(iOpen + 1, iClose);
            int j = iClose + 2;

            // Find the ending index for this particular value
            int k = -1;
            char firstChar = nameValueText.charAt(j);
            if (firstChar == CHAR_TICK) {
                // This is a quoted value
                k = quotedValueIntoMap(nameValueText, name, type, j, k, map);
            } else {
                k = unquotedValueIntoMap(nameValueText, name, type, j, k, map);
            }
            i = k + 1;
        }
        
        return oldNewMap;
    }

    protected int quotedValueIntoMap(final String nameValueText, final String name,
                                     final String type, int j, int k, Map<String, Object> map) {
        Object value = null;
        if (type.equals("bytea")) {
        	k = nameValueText.indexOf(CHAR_TICK, j + 1);
        	try {
        		value = Hex.decodeHex(nameValueText.substring(j + 3, k));
            	k++;
    		} catch (DecoderException e) {
    			throw new SymmetricException(e);
    		}

        } else if (type.startsWith("time") || type.equals("interval")) {
        	k = nameValueText.indexOf(CHAR_TICK, j + 1);
            value = nameValueText.substring(j + 1, k);
            
            // Add the space necessary before the time zone UTC offset
            if (type.equals("timestamp with time zone")
                    || type.equals("time with time zone")) {
                int lastPlusIndex = ((String)value).lastIndexOf("+");
                // Just in case we're using a negative sign
                if (lastPlusIndex == -1) {
                    lastPlusIndex = ((String)value).lastIndexOf("-");
                }
                if (lastPlusIndex != -1) {
                    value = ((String)value).substring(0, lastPlusIndex) + " "
                            + ((String)value).substring(lastPlusIndex);
                }
            }
            k++;
        } else {
            // A general string.  We have to check every single character
            //   here to find the one CHAR_TICK that is not doubled
            StringBuilder sb = new StringBuilder();
            char thisChar = CHAR_NULL;
            char lastChar = CHAR_NULL;
            for (k=j+1; k < nameValueText.length(); k++) {
                thisChar = nameValueText.charAt(k);
                // Stop unless this is an embedded CHAR_TICK
                if (thisChar == CHAR_TICK) {
                    if (lastChar == CHAR_TICK) {
                        sb.append(thisChar);
                        // Reset to NULL so we don't catch the next one
                        thisChar = CHAR_NULL;
                    }
                } else if (thisChar == ' ') {
                    if (lastChar == CHAR_TICK) {
                        // A closing tick followed by a space ends the value
                        break;
                    }
                    sb.append(thisChar);
                } else {
                	sb.append(thisChar);
                }
                lastChar = thisChar;
            }
            value = sb.toString();
        }
        map.put(name, value);
        return k;
    }
    
    protected int unquotedValueIntoMap(final String nameValueText, final String name,
                                       final String type, int j, int k, Map<String, Object> map) {
        Object value = null;

        // A value starting with 'n' or 'N' is taken as null
        char firstChar = nameValueText.charAt(j);
        k = nameValueText.indexOf(" ", j);
        if (k == -1) {
            k = nameValueText.length();
        }
        if (firstChar == 'n' || firstChar == 'N') {
            value = null;
        } else {
            if (type.equals("boolean")) {
                // Anything other than 't' is false
                value = (firstChar == 't' ? 1 : 0);
            } else if (type.equals("bit") || type.equals("bit varying")) {
                value = nameValueText.substring(j + 2, k - 1);
            } else {
            	value = new BigDecimal(nameValueText.substring(j, k));
            }
        }
        map.put(name, value);
        return k;
    }

    /**
     * @see com.norsator.symmetric.log.IPostgresOutputParser#readData()
     */
    @Override
    public Data readData() {
        return data;
    }

    /**
     * @see com.norsator.symmetric.log.IPostgresOutputParser#setLogTriggerMap()
     */
    @Override
    public void setLogTriggerMap(Map<String, LogTrigger> logTriggerMap) {
        this.logTriggerMap = logTriggerMap;
    }
    
    /**
     * @see com.norsator.symmetric.log.IPostgresOutputParser#setIncomingTransactions()
     */
    @Override
    public void setIncomingTransactions(Map<String, IncomingTransaction> incomingTransactions) {
        this.incomingTransactions = incomingTransactions;
    }
    
    /**
     * @see com.norsator.symmetric.log.IPostgresOutputParser#getIncomingMinedTransactionIds()
     */
    @Override
    public Set<String> getIncomingMinedTransactionIds() {
        return incomingMinedTransactionIds;
    }
    
    /**
     * Class allows for storing old and new data from an update
     */
    class OldNewMap {
        protected Map<String, Object> oldMap = new HashMap<>();
        protected Map<String, Object> newMap = new HashMap<>();
        
        public Map<String, Object> getOldMap() {
            return oldMap;
        }
        
        public Map<String, Object> getNewMap() {
            return newMap;
        }
        
        public Map<String, Object> getOldElseNewMap() {
            return oldMap.size() > 0 ? oldMap : newMap;
        }
    }

}
