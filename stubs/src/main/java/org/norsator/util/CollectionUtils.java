// Stand-in for the host engine's collection helpers.
package org.norsator.util;

import java.util.LinkedHashMap;
import java.util.Map;

public class CollectionUtils {

    /** Pairs keys with values by position, in key order; missing values are null. */
    public static Map<String, Object> toMap(String[] keys, Object[] values) {
        Map<String, Object> map = new LinkedHashMap<>();
        if (keys != null) {
            for (int i = 0; i < keys.length; i++) {
                map.put(keys[i], values != null && i < values.length ? values[i] : null);
            }
        }
        return map;
    }
}
