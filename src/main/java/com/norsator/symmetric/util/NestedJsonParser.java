package com.norsator.symmetric.util;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * The nested table map is static and is replaced by every parseNestedMap call, so
 * getNestedTableMap reflects only the most recent parse.
 */
public class NestedJsonParser {
    static ArrayList<String> columnNames = new ArrayList<>();
    static LinkedHashMap<String, LinkedHashMap<String, String>> nestedTableMap;

    private NestedJsonParser() {

    }

    /**
     * Parses the json Doc
     *
     * @param map         - This is the LinkedHashMap version of the jSonDoc
     * @param columnNames - This is a list of columns that we want to keep all
     *                    others should be ignored
     * @return LinkedHashMap<String, String> where the string values are stringified
     */
    public static LinkedHashMap<String, String> parseNestedMap(LinkedHashMap<String, Object> map, String[] columnNames) {
        LinkedHashMap<String, String> newMap = new LinkedHashMap<>();
        // Reset before the walk so parent tables from an earlier document do not carry over.
        nestedTableMap = new LinkedHashMap<>();
        return nestedChecker(map, newMap, columnNames, null);
    }

    /**
     * Parses the json Doc - this method as implemented does not use or process the column names list
     *
     * @param json string of the json doc
     * @return JsonObject - a new object with de-nested values in the order they are encountered
     */
    public static JsonObject parseNestedJson(String json) {
        // The root must be a JSON object; Gson throws for any other root.
        JsonObject obj = JsonParser.parseString(json).getAsJsonObject();
        JsonObject newObj = new JsonObject();
        return nestedCheckerJson(obj, newObj, null);
    }

    /**
     * Flattens the rawJson by looking for nested objects
     *
     * @param obj        the rawJSon object
     * @param newObj     the object with all the nested values put into one collection
     * @param nestedParentTable this record is not used here
     * @return the flattened object
     */
    private static JsonObject nestedCheckerJson(JsonObject obj, JsonObject newObj, String nestedParentTable) {
        for (Map.Entry<String, JsonElement> entry : obj.entrySet()) {
            // Fields of nested objects are merged into the single flat result, and a later key
            // with the same name replaces an earlier one. For example, {"a":1,"b":{"c":2}} becomes
            // {"a":1,"c":2}. Arrays and primitives are copied unchanged.
            if (entry.getValue().getClass().toString().toLowerCase().contains("jsonobject")) {
                nestedCheckerJson((JsonObject) entry.getValue(), newObj, entry.getKey());
            } else {
                // The "$oid" key inside a nested id object is stored as "_id".
                if (entry.getKey().equals("$oid")) {
                    newObj.add("_id", entry.getValue());
                } else {
                    newObj.add(entry.getKey(), entry.getValue());
                }
            }
        }
        return newObj;
    }


    public static LinkedHashMap<String, LinkedHashMap<String, String>> getNestedTableMap() {
        return nestedTableMap;
    }

    /**
     * Maps and lists are recursed into. Scalars under a parent key other than "_id" are recorded
     * in nestedTableMap under that parent. Top-level scalars are kept only if listed in
     * columnNames. All values are stored through toString().
     */
    private static LinkedHashMap<String, String> nestedChecker(Map<String, Object> map, LinkedHashMap<String, String> newMap, String[] columnNames, String nestedParentTable) {
        int count = 0;
        boolean isNested = false;
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            if (entry.getValue() == null) {
                continue;
            }

            //count is to make sure the nested json is not the last item in the document
            //checks if the key is already nested, if so, then will build the nestedTableMap with the child table name(as key) and the columns
            if (!StringUtils.isBlank(nestedParentTable) && !nestedParentTable.equals("_id") && !entry.getValue().getClass().toString().toLowerCase().contains("map")) {
                count++;
                // Repeated keys under the same parent overwrite one another, so each parent table
                // keeps the last value for a column.
                if (!entry.getValue().getClass().toString().toLowerCase().contains("map") && !entry.getValue().getClass().toString().toLowerCase().contains("list")) {
                    if (nestedTableMap.containsKey(nestedParentTable)) {
                        LinkedHashMap<String, String> oldMap = nestedTableMap.get(nestedParentTable);
                        oldMap.put(entry.getKey(), entry.getValue().toString());
                        nestedTableMap.put(nestedParentTable, oldMap);
                    } else {
                        LinkedHashMap<String, String> myMap = new LinkedHashMap<>();
                        myMap.put(entry.getKey(), entry.getValue().toString());
                        nestedTableMap.put(nestedParentTable, myMap);
                    }
                } else if (entry.getValue().getClass().toString().toLowerCase().contains("map")) {
                    nestedChecker((LinkedTreeMap) entry.getValue(), newMap, columnNames, entry.getKey());
                    count--;
                } else {
                    ArrayList<LinkedTreeMap> elements = (ArrayList<LinkedTreeMap>) entry.getValue();
                    for (LinkedTreeMap e : elements) {
                        nestedChecker(e, newMap, columnNames, entry.getKey());
                        count--;
                    }
                }
                //keeps the flow of the doc
                isNested = true;
            }
            //This one checks if the value of the current entry is a nested JSON Object
            if (entry.getValue().getClass().toString().toLowerCase().contains("map")) {
                nestedChecker((LinkedTreeMap) entry.getValue(), newMap, columnNames, entry.getKey());
                count = 0;
                //this is if the value is a Json array
            } else if (entry.getValue().getClass().toString().toLowerCase().contains("list")) {
                // Every array element is cast to LinkedTreeMap, so arrays must hold objects, not
                // scalars.
                ArrayList<LinkedTreeMap> elements = (ArrayList<LinkedTreeMap>) entry.getValue();
                for (LinkedTreeMap e : elements) {
                    nestedChecker(e, newMap, columnNames, entry.getKey());
                    count = 0;
                }
                //Object id, hardcode
            } else if (entry.getKey().equals("$oid")) {
                newMap.put("_id", entry.getValue().toString());

                //Only values that are not nested are added to the new map
            } else if (!isNested) {
                //if the column name is defined in the columnsNames, then it will be added to the new map
                for (String columnName : columnNames) {
                    // Exact, case-sensitive match. columnNames must not be null.
                    if (columnName.equals(entry.getKey())) {
                        newMap.put(entry.getKey(), entry.getValue().toString());
                    }
                }
            }
            // Cleared so the flag applies only to the entry just handled.
            isNested = false;
        }
        return newMap;
    }
}
