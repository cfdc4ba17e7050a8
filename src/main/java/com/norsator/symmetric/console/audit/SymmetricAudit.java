package com.norsator.symmetric.console.audit;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.norsator.db.model.ForeignKey;
import org.norsator.db.model.Table;

/**
 * Audits of a set of tables for channel planning.
 */
public final class SymmetricAudit {

    private SymmetricAudit() {
    }

    /**
     * Splits the tables into segments of tables linked by foreign keys, directly or through other
     * tables of the set, so that each segment can go through one channel. Segments keep the order
     * in which their first table was given; keys to tables outside the set are ignored.
     */
    public static List<List<Table>> segmentTablesByForeignKeys(Table[] tables) {
        Map<String, Table> byName = new LinkedHashMap<String, Table>();
        Map<String, String> parent = new LinkedHashMap<String, String>();
        for (Table table : tables) {
            String key = table.getName().toLowerCase();
            byName.put(key, table);
            parent.put(key, key);
        }
        for (Table table : tables) {
            for (ForeignKey foreignKey : table.getForeignKeys()) {
                Object foreignName = foreignKey.getForeignTableName();
                String other = foreignName == null ? null : foreignName.toString().toLowerCase();
                if (other != null && parent.containsKey(other)) {
                    union(parent, table.getName().toLowerCase(), other);
                }
            }
        }
        Map<String, List<Table>> segments = new LinkedHashMap<String, List<Table>>();
        for (Map.Entry<String, Table> entry : byName.entrySet()) {
            segments.computeIfAbsent(find(parent, entry.getKey()), k -> new ArrayList<Table>()).add(entry.getValue());
        }
        return new ArrayList<List<Table>>(segments.values());
    }

    private static String find(Map<String, String> parent, String key) {
        String root = key;
        while (!parent.get(root).equals(root)) {
            root = parent.get(root);
        }
        parent.put(key, root);
        return root;
    }

    private static void union(Map<String, String> parent, String a, String b) {
        String rootA = find(parent, a);
        String rootB = find(parent, b);
        if (!rootA.equals(rootB)) {
            parent.put(rootB, rootA);
        }
    }
}
