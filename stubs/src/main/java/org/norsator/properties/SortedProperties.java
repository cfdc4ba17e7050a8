// Stand-in for the host engine's Properties that list and store their keys in sorted order.
package org.norsator.properties;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class SortedProperties extends TypedProperties {

    private static final long serialVersionUID = 1L;

    public SortedProperties() {
    }

    private TreeMap<String, Map.Entry<Object, Object>> sorted() {
        TreeMap<String, Map.Entry<Object, Object>> sorted = new TreeMap<>();
        for (Map.Entry<Object, Object> entry : super.entrySet()) {
            sorted.put(String.valueOf(entry.getKey()), entry);
        }
        return sorted;
    }

    @Override
    public synchronized Enumeration<Object> keys() {
        return Collections.enumeration(sorted().values().stream().map(Map.Entry::getKey).toList());
    }

    @Override
    public Set<Map.Entry<Object, Object>> entrySet() {
        return Collections.synchronizedSet(new LinkedHashSet<>(sorted().values()));
    }
}
