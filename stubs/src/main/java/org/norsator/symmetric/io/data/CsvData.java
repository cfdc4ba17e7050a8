// Stand-in for the host engine's data pipeline: one row of change data, held as CSV text and parsed values by key (row, key and old data).
package org.norsator.symmetric.io.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.norsator.db.model.Column;
import org.norsator.db.model.Table;

/**
 * Holds each part of a row (row, key and old data) either as CSV text or as parsed values, and
 * converts between the two through CsvUtils when read. Putting one form drops the other for that
 * key, while parsing on read keeps both. Attributes sit in a map made on first put. Key values,
 * changed-column flags and name-value maps are derived from these parts, falling back from key
 * data to old data to row data.
 */
public class CsvData {

    public static final String ROW_DATA = "rowData";
    public static final String PK_DATA = "pkData";
    public static final String OLD_DATA = "oldData";
    public static final String RESOLVE_DATA = "resolveData";

    public static final String ATTRIBUTE_TABLE_NAME = "tableName";
    public static final String ATTRIBUTE_CHANNEL_ID = "channelId";
    public static final String ATTRIBUTE_TX_ID = "transactionId";
    public static final String ATTRIBUTE_SOURCE_NODE_ID = "sourceNodeId";
    public static final String ATTRIBUTE_EXTERNAL_DATA = "externalData";
    public static final String ATTRIBUTE_ROUTER_ID = "routerId";
    public static final String ATTRIBUTE_DATA_ID = "dataId";
    public static final String ATTRIBUTE_CREATE_TIME = "createTime";

    private Map<String, String[]> parsedCsvData;

    private Map<String, String> csvData;

    private Map<String, Object> attributes;

    private DataEventType dataEventType;

    private boolean noBinaryOldData;

    public CsvData() {
    }

    public CsvData(DataEventType dataEventType) {
        this.dataEventType = dataEventType;
    }

    public CsvData(DataEventType dataEventType, String[] rowData) {
        this.dataEventType = dataEventType;
        putParsedData(ROW_DATA, rowData);
    }

    public CsvData(DataEventType dataEventType, String[] pkData, String[] rowData) {
        this(dataEventType, rowData);
        putParsedData(PK_DATA, pkData);
    }

    public CsvData(DataEventType dataEventType, String[] pkData, String[] rowData, String[] oldData) {
        this(dataEventType, pkData, rowData);
        putParsedData(OLD_DATA, oldData);
    }

    public DataEventType getDataEventType() {
        return dataEventType;
    }

    public void setDataEventType(DataEventType dataEventType) {
        this.dataEventType = dataEventType;
    }

    public void putCsvData(String key, String data) {
        if (csvData == null) {
            csvData = new HashMap<>(3);
        }
        if (parsedCsvData != null) {
            parsedCsvData.remove(key);
        }
        csvData.put(key, data);
    }

    public String getCsvData(String key) {
        String data = csvData == null ? null : csvData.get(key);
        if (data == null && parsedCsvData != null && parsedCsvData.get(key) != null) {
            data = CsvUtils.escapeCsvData(parsedCsvData.get(key));
        }
        return data;
    }

    public void putParsedData(String key, String[] data) {
        if (parsedCsvData == null) {
            parsedCsvData = new HashMap<>(3);
        }
        if (csvData != null) {
            csvData.remove(key);
        }
        parsedCsvData.put(key, data);
    }

    public String[] getParsedData(String key) {
        String[] values = parsedCsvData == null ? null : parsedCsvData.get(key);
        if (values == null && csvData != null) {
            String data = csvData.get(key);
            if (data != null) {
                values = CsvUtils.tokenizeCsvData(data);
                putParsedData(key, values);
                csvData.put(key, data);
            }
        }
        return values;
    }

    public void removeData(String key) {
        if (csvData != null) {
            csvData.remove(key);
        }
        if (parsedCsvData != null) {
            parsedCsvData.remove(key);
        }
    }

    public boolean contains(String key) {
        return (csvData != null && csvData.get(key) != null)
                || (parsedCsvData != null && parsedCsvData.get(key) != null);
    }

    public Object getAttribute(String name) {
        return attributes == null ? null : attributes.get(name);
    }

    public void putAttribute(String name, Object value) {
        if (attributes == null) {
            attributes = new HashMap<>();
        }
        attributes.put(name, value);
    }

    public Map<String, Object> getAttributes() {
        return attributes;
    }

    /** Per column of the row data, whether it differs from the old data (every column when there is none). */
    public boolean[] getChangedDataIndicators() {
        String[] row = getParsedData(ROW_DATA);
        String[] old = getParsedData(OLD_DATA);
        boolean[] changed = new boolean[row == null ? 0 : row.length];
        for (int i = 0; i < changed.length; i++) {
            changed[i] = old == null || i >= old.length || !java.util.Objects.equals(row[i], old[i]);
        }
        return changed;
    }

    /** The length of the CSV text held for the row. */
    public long getSizeInBytes() {
        long size = 0;
        for (String key : new String[] { ROW_DATA, PK_DATA, OLD_DATA }) {
            String value = getCsvData(key);
            size += value == null ? 0 : value.length();
        }
        return size;
    }

    public boolean isNoBinaryOldData() {
        return noBinaryOldData;
    }

    public void setNoBinaryOldData(boolean noBinaryOldData) {
        this.noBinaryOldData = noBinaryOldData;
    }

    /**
     * The key values of the row for the given table: the key data when the row carries it, else
     * the key columns picked out of the old data (updates and deletes) or the row data.
     */
    public String[] getPkData(Table table) {
        String[] pkData = getParsedData(PK_DATA);
        if (pkData != null && pkData.length > 0) {
            return pkData;
        }
        String[] data = null;
        if (dataEventType == DataEventType.UPDATE || dataEventType == DataEventType.DELETE) {
            data = getParsedData(OLD_DATA);
        }
        if (data == null || data.length == 0) {
            data = getParsedData(ROW_DATA);
        }
        if (data == null) {
            return null;
        }
        Column[] keys = table.getPrimaryKeyColumns();
        if (keys.length == 0) {
            return data;
        }
        String[] values = new String[keys.length];
        for (int i = 0; i < keys.length; i++) {
            int index = table.getColumnIndex(keys[i]);
            values[i] = index >= 0 && index < data.length ? data[index] : null;
        }
        return values;
    }

    public Map<String, String> toKeyColumnValuePairs(Table table) {
        Map<String, String> pairs = new LinkedHashMap<>();
        String[] keyNames = table.getPrimaryKeyColumnNames();
        if (keyNames.length == 0) {
            keyNames = table.getColumnNames();
        }
        String[] values = getPkData(table);
        for (int i = 0; values != null && i < keyNames.length && i < values.length; i++) {
            pairs.put(keyNames[i], values[i]);
        }
        return pairs;
    }

    public Map<String, String> toColumnNameValuePairs(String[] keyNames, String key) {
        Map<String, String> pairs = new LinkedHashMap<>();
        String[] values = getParsedData(key);
        if (values != null && keyNames != null) {
            for (int i = 0; i < keyNames.length && i < values.length; i++) {
                pairs.put(keyNames[i], values[i]);
            }
        }
        return pairs;
    }

    public Map<String, String> toColumnNameValuePairs(Iterable<String> keyNames, String key) {
        List<String> names = new ArrayList<>();
        for (String name : keyNames) {
            names.add(name);
        }
        return toColumnNameValuePairs(names.toArray(new String[names.size()]), key);
    }

    @Override
    public String toString() {
        return dataEventType + " " + getCsvData(ROW_DATA);
    }
}
