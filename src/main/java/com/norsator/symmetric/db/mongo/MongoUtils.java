package com.norsator.symmetric.db.mongo;

import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.norsator.symmetric.util.NestedJsonParser;

import java.util.LinkedHashMap;
import java.util.Map;

import org.norsator.symmetric.io.data.CsvUtils;
import org.norsator.symmetric.model.TriggerHistory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles conversion from Json to CSV format.
 */
public class MongoUtils {


    private final static Logger log = LoggerFactory.getLogger(MongoUtils.class);
    /**
     * Static, so the flag is shared by every conversion. It is only ever set to true here and
     * stays true until setContainsNestedData(false) is called.
     */
    private static boolean containsNestedData = false;
    /**
     * Replaced on every call to the four-argument convertJsonToCsv. It stays null until that call
     * or clearNestedTableMap() has run.
     */
    public static LinkedHashMap<String, LinkedHashMap<String, String>> nestedTableMap;

    /**
     * Gets contents of JSon file from object and converts to CSV.
     *
     * @param jsonStr Data in JSON format
     * @return String of CSV
     */
    public static String convertJsonToCsv(String jsonStr) {
        try {
            Gson gson = new Gson();

            Map<?, ?> vals = gson.fromJson(jsonStr, Map.class);
            // The document's "_id" is dropped, so it never becomes a CSV value.
            vals.remove("_id");
            // Values come out in the map's iteration order. Values that are not a String (Gson
            // reads JSON numbers as Double) are written using their toString form.
            Object[] rawVals = vals.values().toArray();
            String[] strVals = new String[rawVals.length];
            for (int i = 0; i < rawVals.length; i++) {
                strVals[i] = rawVals[i] == null ? null : rawVals[i].toString();
            }
            return CsvUtils.escapeCsvData(strVals);
        } catch (Exception e) {
            log.warn("Unable to read MongoDB json. ", e);
            // Null stands for any parse or conversion failure, including a null jsonStr.
            return null;
        }
    }


    /**
     * Returns whether nested data was found during conversion
     * @return data in containsNestedData
     */
    public static boolean getContainsNestedData(){
        return containsNestedData;
    }

    public static void setContainsNestedData(boolean containsNestedData){
        MongoUtils.containsNestedData = containsNestedData;
    }

    /**
     * Sets the nested table map back to an empty map
     */
    public static void clearNestedTableMap() {
        nestedTableMap = new LinkedHashMap<String, LinkedHashMap<String, String>>();
    }

    /**
     * Gets contents of JSon file from object and converts to CSV.
     *
     * @param jsonStr Data in JSON format
     * @return String of CSV
     */
    public static String convertJsonToCsv(String jsonStr, TriggerHistory triggerHist, boolean shouldCheckID, boolean isOldData) {
        try {

            Gson gson = new Gson();
            LinkedHashMap<String, Object> jsonMap = gson.fromJson(jsonStr, LinkedHashMap.class);

            LinkedHashMap<?, ?> parsedMap = NestedJsonParser.parseNestedMap(jsonMap, triggerHist.getParsedColumnNames());

            // Read after parsing so the map reflects this document.
            nestedTableMap = NestedJsonParser.getNestedTableMap();

            // did some data live in an array or object
            if (!nestedTableMap.isEmpty()) {
                containsNestedData = true;
            }

            // "_id" is kept only when the caller checks IDs.
            if (! shouldCheckID) {
                parsedMap.remove("_id");
            }

            // The CSV column order follows the trigger history, not the order of the JSON keys.
            LinkedHashMap<String, String> newDataMap = orderDataToMatchTriggerHist(parsedMap,
                    triggerHist, isOldData);
            return CsvUtils.escapeCsvData(newDataMap.values().toArray(new String[0]));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }



    /**
     * Orders the values of the orig map to match the column order of the trigger history,
     * falling back to lower case keys when a column is not found
     *
     * @param orig - map of the parsed json values
     * @param triggerHist the trig hist, which has the column names
     * @param isOldData whether only the primary key columns are used
     * @return map of values ordered to be the same as trig hist
     */
    public static LinkedHashMap<String, String> orderDataToMatchTriggerHist(
            Map<?, ?> orig, TriggerHistory triggerHist, boolean isOldData) {

        LinkedHashMap<String, String> newMap = new LinkedHashMap<String, String>();
        // Old data carries only the primary key columns, so only those are emitted.
        String[] fieldOrderToMirror = isOldData ? triggerHist.getParsedPkColumnNames():
            triggerHist.getParsedColumnNames();

        for (String columnName : fieldOrderToMirror) {
            Object val = orig.get(columnName);

            // Try the exact column name first, then its lower-case form. If neither is present,
            // the column gets a null value.
            if (val == null) {
                val = orig.get(columnName.toLowerCase());
                if (val == null) {
                    newMap.put(columnName, null);
                    continue;
                }
            }
            
            if (columnName.equals("_id")) {
                // Gson reads an embedded object such as {"$oid": "..."} as a LinkedTreeMap, and
                // only its "$oid" value is kept.
                if (val instanceof LinkedTreeMap<?, ?>) {
                    val = ((LinkedTreeMap<?, ?>) val).get("$oid");
                }
            }

            // A JSON array, which Gson reads as an ArrayList, is kept whole in its toString form,
            // e.g. "[1.0, 2.0]".
            newMap.put(columnName, val.toString());
        }

        return newMap;

    }
    
    
    public static String getFullCollectionName(String node) {
    	// Returns the second underscore-separated part, e.g. "db_orders_x" gives "orders". A name
    	// with no underscore is returned unchanged.
    	return node.contains("_") ? node.split("_")[1] : node;
    }

}
