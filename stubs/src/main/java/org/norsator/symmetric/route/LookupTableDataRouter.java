// Stand-in for the host engine's routing: the expression of the lookup table router (KEY_COLUMN=, LOOKUP_TABLE=, LOOKUP_KEY_COLUMN=, EXTERNAL_ID_COLUMN= lines), as the router form reads it.
package org.norsator.symmetric.route;

import java.util.LinkedHashMap;
import java.util.Map;


public class LookupTableDataRouter {

    public static final String PARAM_TABLE = "LOOKUP_TABLE";
    public static final String PARAM_KEY_COLUMN = "KEY_COLUMN";
    public static final String PARAM_MAPPED_KEY_COLUMN = "LOOKUP_KEY_COLUMN";
    public static final String PARAM_EXTERNAL_ID_COLUMN = "EXTERNAL_ID_COLUMN";

    /** The NAME=value pairs of the expression, one a line or separated by whitespace. */
    public Map<String, String> parse(String routerExpression) {
        Map<String, String> params = new LinkedHashMap<>();
        if (routerExpression != null) {
            for (String token : routerExpression.split("[\\r\\n\\s]+")) {
                int index = token.indexOf('=');
                if (index > 0) {
                    params.put(token.substring(0, index).trim(), token.substring(index + 1).trim());
                }
            }
        }
        return params;
    }
}
