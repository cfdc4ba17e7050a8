// Stand-in for the host engine's transforms: the "json" column transform, whose expression maps JSON names to columns (name=column, one a line or comma separated).
package org.norsator.symmetric.io.data.transform;

import java.util.LinkedHashMap;
import java.util.Map;

public class JsonColumnTransform {

    public static final String NAME = "json";

    public static Map<String, String> parseExpression(String expression) {
        Map<String, String> map = new LinkedHashMap<>();
        if (expression != null) {
            for (String part : expression.split("[\\r\\n,]+")) {
                int index = part.indexOf('=');
                if (index > 0) {
                    map.put(part.substring(0, index).trim(), part.substring(index + 1).trim());
                } else if (!part.isBlank()) {
                    map.put(part.trim(), part.trim());
                }
            }
        }
        return map;
    }
}
