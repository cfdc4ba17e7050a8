/*
 * Turns MongoDB documents, given as JSON, into escaped CSV rows. jsonToCsv takes every field
 * except "_id", in key order. jsonToCsvRow instead orders values by a trigger history's column
 * list through mapToColumnValues, and writes non-string values back out as JSON text. Both methods
 * return null when parsing or conversion fails.
 */
package com.norsator.symmetric.db.mongo;

import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import org.bson.Document;
import org.norsator.symmetric.io.data.CsvUtils;
import org.norsator.symmetric.model.TriggerHistory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MongoDocumentConverter {

    private static final Logger log = LoggerFactory.getLogger(MongoDocumentConverter.class);

    public static String jsonToCsv(String json) {
        try {
            Gson gson = new Gson();
            // A TreeMap sorts its keys, so values come out in key order: {"b":"2","a":"1"} becomes
            // the row "1","2".
            TreeMap map = gson.fromJson(json, TreeMap.class);
            map.remove("_id");
            return CsvUtils.escapeCsvData((String[]) map.values().toArray(new String[]{}));
        } catch (Exception e) {
            log.warn("Unable to read MongoDB json. ", e);
            return null;
        }
    }

    public static String documentToCsv(Document doc) {
        // Goes through the document's JSON form, so it shares jsonToCsv's ordering and its null
        // result on failure.
        return jsonToCsv(doc.toJson());
    }


    public static String jsonToCsvRow(String json, TriggerHistory history, boolean useMongoIds, boolean isDelete) {
        try {
            Gson gson = new Gson();
            Map map = gson.fromJson(json, Map.class);
            // The Mongo id is kept only when Mongo ids are in use, so that it can fill an "_id"
            // column.
            if (!useMongoIds) {
                map.remove("_id");
            }

            LinkedHashMap<String, String> orderredMap = mapToColumnValues(map, history, isDelete);
            String[] values = new String[orderredMap.size()];
            int i = 0;
            for (Object value : ((LinkedHashMap<?, ?>) orderredMap).values()) {
                // Gson reads JSON numbers as Double, so a field holding 5 is written back as
                // "5.0". Nested objects and arrays become JSON strings, and null stays null.
                values[i++] = value == null || value instanceof String ? (String) value : gson.toJson(value);
            }
            return CsvUtils.escapeCsvData(values);

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }


    // Orders the values by the trigger history's columns; columns missing from the document get null.
    public static LinkedHashMap mapToColumnValues(Map orig, TriggerHistory history, boolean isDelete) {
        LinkedHashMap newMap = new LinkedHashMap();
        // A delete needs only its key, so it uses just the primary key columns.
        String[] columnNames = isDelete ? history.getParsedPkColumnNames() : history.getParsedColumnNames();
        for (String columnName : columnNames) {
            Object val = orig.get(columnName);
            if(val == null) {
                // Falls back to the lower-case name, so column "NAME" also matches the field
                // "name".
                val = orig.get(columnName.toLowerCase());
            }
            // an ObjectId is read as {"$oid": "..."}
            if(columnName.equals("_id") && val instanceof LinkedTreeMap) {
                val = ((LinkedTreeMap) val).get("$oid");
            }
            newMap.put(columnName,val);
        }
        return newMap;
    }

    public static String extractTableName(String name) {
        // Keeps the piece after the first underscore and drops anything after a second one:
        // "db_orders" gives "orders" and "a_b_c" gives "b".
        return name.contains("_") ? name.split("_")[1] : name;
    }
}
