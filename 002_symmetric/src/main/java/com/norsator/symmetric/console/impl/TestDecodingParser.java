package com.norsator.symmetric.console.impl;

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
 * Parses the output of the 'test_decoding' PostgreSQL logical replication
 * output plugin to capture data changes.
 * 
 * <p>The output plugin emits the following form:<br>
 * table [schema].[tablename]: (INSERT|UPDATE|DELETE): [[name]:[\[datatype\]:[value]]...(\[name]:[\[datatype\]:[value]])...
 * <br>
 * Strings are single-quoted; single quotes in values are escaped by doubling them. BLOB (bytea) values are in Postgres Hex Format,
 * and begin with '\x'. TIME values appear to always be entirely quoted.
 */
public class TestDecodingParser implements RowFilter {
    private final Logger log = LoggerFactory.getLogger(TestDecodingParser.class.getName());
    
    /**
     * A single-quote character
     */
    protected static final char QUOTE = '\'';

    /**
     * A character represent the NUL character
     */
    protected static final char NUL_CHAR = '\0';
    
    protected Map<String, LoggedTrigger> logTriggers;
    
    /**
     * Replaced on each accepted row; only the most recent change is kept.
     */
    protected Data data;
    
    protected Set<String> noPrimaryKeyTables = new HashSet<String>();

    public TestDecodingParser(Map<String, LoggedTrigger> logTriggerMap) {
        logTriggers = logTriggerMap;
    }

    @Override
    public boolean acceptRow(Row row) throws LogMinerException2 {
        String output = row.getString("data");
        // Only output lines starting with "table" carry a row change; all others are skipped. On
        // true, getData returns the parsed change.
        if (output.startsWith("table") && parseRowChange(row.getString("xid"), output)) {
            return true;
        }
        
        return false;
    }

    /**
     * Parse the output for a single row's data
     */
    protected boolean parseRowChange(String xid, String output) {
        int i = output.indexOf(":");
        // The text between "table " (6 characters) and the first colon is the table name; "table
        // public.item: INSERT: ..." gives "public.item".
        String tableName = output.substring(6, i);
        // The first letter after ": " picks the event type, so only I, U or D matter here.
        DataEventType eventType = DataEventType.getEventType(output.substring(i + 2, i + 3).toUpperCase());
        LoggedTrigger logTrigger = logTriggers.get(tableName);
        if (logTrigger != null && logTrigger.matchesEventType(eventType)) {
            // Skips ": ", the 6-letter event keyword and ": " (2 + 6 + 2 = 10); this works only
            // because INSERT, UPDATE and DELETE are all six letters.
            String nameValueText = output.substring(i + 10);
            
            // A delete with no key columns cannot be replicated; the error is logged once per
            // table for the life of this parser.
            if (eventType == DataEventType.DELETE && nameValueText.equals("(no-tuple-data)")) {
                if (! noPrimaryKeyTables.contains(tableName)) {
                    log.error("Table {} has no primary key, so deletes and updates to primary key cannot be replicated", tableName);
                    noPrimaryKeyTables.add(tableName);
                }
                return false;
            }
            
            OldNewValues oldNewMap = parseNameValues(nameValueText, eventType);
            // Key values come from the old-key section when the update has one, otherwise from the
            // new values.
            String pkData = buildColumnValues(oldNewMap.getKeyValues(), logTrigger.getTriggerHistory().getParsedPkColumnNames());
            String rowData = null;
            if (eventType != DataEventType.DELETE) {
                rowData = buildColumnValues(oldNewMap.getNewValues(), logTrigger.getTriggerHistory().getParsedColumnNames());
            }
            data = new Data(logTrigger.getTrigger().getSourceTableName(), eventType, rowData, pkData, 
                    logTrigger.getTriggerHistory(), logTrigger.getTrigger().getChannelId(), xid, null);
            return true;
        } else {
            log.debug("Ignoring table {}", tableName);
        }
        
        return false;
    }
    
    /**
     * Given a map of column names and values, and a list of column names to use, create the comma-separated
     * string used in the data table.
     */
    protected String buildColumnValues(Map<String,Object> map, String[] orderedColumnNames) {
        StringBuilder sb = new StringBuilder();
        // A column that is missing or null still gets its comma, leaving an empty slot: columns
        // a,b,c with b null give 1,,"x".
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
                        sb.append(new String(Base64.encodeBase64( (byte [] )object )));
                    } else {
                        // Backslashes are escaped before double quotes; in the other order the
                        // backslashes added for quotes would be doubled again.
                        object = object.toString().replace("\\", "\\\\").replace("\"", "\\\"");
                        sb.append("\"").append(object.toString()).append("\"");
                    }
                }
            }
        }
        return sb.toString();
    }

    /**
     * Parse the string list of column name/types/values into a collection of key/value properties.
     */
    protected OldNewValues parseNameValues(String nameValueText, DataEventType eventType) {
        OldNewValues oldNewMap = new OldNewValues();
        Map<String, Object> map = oldNewMap.getNewValues();
        int startIndex = 0;
        while (startIndex < nameValueText.length()) {
            
            // fields may be split into 'old-key' and 'new-tuple' in an UPDATE. The old-key
            // fields, when present, are used as the key values for row lookup.
            if (eventType == DataEventType.UPDATE)  {
                // "old-key: " is 9 characters and "new-tuple: " is 11, space included; later pairs
                // go into whichever map was chosen last.
                if (startIndex == 0 && nameValueText.startsWith("old-key:")) {
                    map = oldNewMap.getOldValues();
                    startIndex += 9;
                    continue;
                } else if (oldNewMap.getOldValues().size() > 0 && 
                        nameValueText.indexOf("new-tuple:", startIndex) == startIndex)  {
                    map = oldNewMap.getNewValues();
                    startIndex += 11;
                    continue;
                }
            }
            
            int bracketStartIndex = nameValueText.indexOf("[", startIndex);
            int bracketEndIndex = nameValueText.indexOf("]", bracketStartIndex);
            // The name runs up to the first '[' and the type lies between the brackets; a type
            // containing ']' would cut the type short.
            String name = nameValueText.substring(startIndex, bracketStartIndex);
            String type = nameValueText.substring(bracketStartIndex + 1, bracketEndIndex);
            
            // one space between ] and a string value
            int valueStartIndex = bracketEndIndex + 2;

            // Parse the value and advance the startIndex
            int valueEndIndex = -1;
            // The first character of the value decides whether it is parsed as quoted or bare.
            char firstChar = nameValueText.charAt(valueStartIndex);
            if (firstChar == QUOTE) {
                valueEndIndex = parseQuotedValue(nameValueText, name, type, valueStartIndex, valueEndIndex, map);
            } else {
                valueEndIndex = parseUnquotedValue(nameValueText, name, type, valueStartIndex, valueEndIndex, map);
            }
            
            // one space between values
            startIndex = valueEndIndex + 1;
        }
        
        return oldNewMap;
    }

    protected int parseQuotedValue(String nameValueText, String name, String type, 
            int startIndex, int endIndex, Map<String, Object> map) {
        Object value = null;
        if (type.equals("bytea")) {
            // Hex text holds no quotes, so the next quote closes the value; +3 skips the quote,
            // backslash and 'x'.
            endIndex = nameValueText.indexOf(QUOTE, startIndex + 1);
            try {
                // Skip the opening quote and the \x prefix of the bytea string
                value = Hex.decodeHex(nameValueText.substring(startIndex+3,endIndex));
                // Moves past the closing quote so the returned index is the separating space.
                endIndex++;
            } catch (DecoderException e) {
                throw new SymmetricException(e);
            }
        } else if (type.startsWith("time") || type.equals("interval")) {
            endIndex = nameValueText.indexOf(QUOTE, startIndex + 1);
            value = nameValueText.substring(startIndex + 1, endIndex);
            if (type.equals("timestamp with time zone") || type.equals("time with time zone")) {
                // A space goes before the offset sign: "10:15:00+02" becomes "10:15:00 +02". '-'
                // is tried only when there is no '+'.
                int tzIndex = ((String)value).lastIndexOf("+");
                if (tzIndex == -1) {
                    tzIndex = ((String)value).lastIndexOf("-");
                }
                if (tzIndex != -1) {
                    value = ((String)value).substring(0, tzIndex) + " " + ((String)value).substring(tzIndex);
                }
            }
            endIndex++;
        } else {
            // Parse the string, ends on a space-quote
            StringBuilder sb = new StringBuilder();
            char thisChar = NUL_CHAR;
            char lastChar = NUL_CHAR;
            endIndex = startIndex + 1;
            // A value ends at the first space after an unescaped quote, or at the end of the text;
            // the closing quote is never appended. 'it''s' gives it's.
            while (endIndex < nameValueText.length()) {
                thisChar = nameValueText.charAt(endIndex);
                if (thisChar == QUOTE) {
                    if (lastChar == QUOTE) {
                        // A quoted quote means one quote as input, which is never a terminator.
                        sb.append(thisChar);
                        // Without this reset, a quote or space right after an escaped quote would
                        // be read as another escape or as the end, as in 'a'' b'.
                        thisChar = NUL_CHAR; // string end can't look like an escaped string
                    }
                } else {
                    if (thisChar == ' ' && lastChar == QUOTE) {
                        // string end - a space following the closing quote
                        break;
                    }
                    sb.append(thisChar);
                }
                endIndex++;
                lastChar = thisChar;
            }
            value = sb.toString();
        }
        map.put(name, value);
        
        return endIndex;
    }

    protected int parseUnquotedValue(String nameValueText, String name, String type, int startIndex,
            int endIndex, Map<String, Object> map) {
        Object value = null;
        char firstChar = nameValueText.charAt(startIndex);
        // A bare value ends at the next space, or at the end of the text for the last column.
        endIndex = nameValueText.indexOf(" ", startIndex);
        if (endIndex == -1) {
            endIndex = nameValueText.length();
        }
        if (firstChar == 'n') { // null
            value = null;
        } else if (type.equals("boolean")) {
            // Stored as an Integer so buildColumnValues writes it bare as 1 or 0.
            value = (firstChar == 't') ? 1 : 0;
        } else if (type.equals("bit") || type.equals("bit varying")) {
            // Drops two leading characters and one trailing one, so B'101' becomes 101.
            value = nameValueText.substring(startIndex + 2, endIndex - 1);
        } else {
            // Any other bare value must be numeric; anything else throws NumberFormatException.
            value = new BigDecimal(nameValueText.substring(startIndex, endIndex));
        }
        map.put(name, value);
        
        return endIndex;
    }

    @Override
    public Data getData() {
        return data;
    }

    /**
     * Holds both sections of an update; getKeyValues falls back to the new values when there was
     * no old-key section.
     */
    class OldNewValues {
        protected Map<String, Object> oldValues = new HashMap<String, Object>();
        protected Map<String, Object> newValues = new HashMap<String, Object>();
        
        public Map<String, Object> getOldValues() {
            return oldValues;
        }
        public Map<String, Object> getNewValues() {
            return newValues;
        }
        
        public Map<String, Object> getKeyValues() {
            return (oldValues.size() > 0) ? oldValues : newValues;
        }
    }
}
