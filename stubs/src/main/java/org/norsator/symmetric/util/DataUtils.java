// Stand-in for the host engine's data helpers: the column values of a captured row by column name.
package org.norsator.symmetric.util;

import java.util.LinkedHashMap;
import java.util.Map;

import org.norsator.symmetric.model.Data;
import org.norsator.symmetric.model.DataMetaData;
import org.norsator.symmetric.model.TriggerHistory;

public final class DataUtils {

    private DataUtils() {
    }

    /** The row data (the old data when a delete has none) keyed by the trigger history's column names. */
    public static Map<String, String> getDataMap(DataMetaData dataMetaData) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        Data data = dataMetaData.getData();
        TriggerHistory history = data == null ? null : data.getTriggerHistory();
        if (history == null) {
            return map;
        }
        String[] values = data.toParsedRowData();
        if (values == null) {
            values = data.toParsedOldData();
        }
        String[] names = history.getParsedColumnNames();
        if (values != null && names != null) {
            for (int i = 0; i < names.length && i < values.length; i++) {
                map.put(names[i], values[i]);
            }
        }
        return map;
    }
}
