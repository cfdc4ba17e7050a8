/*
 * Builds one comma-separated line from a row, taking values in the order of the given column names
 * and wrapping each non-null value in double quotes; a null array of names gives an empty string.
 */
package com.norsator.symmetric.log;

import org.apache.commons.codec.binary.Base64;
import org.norsator.db.sql.Row;

public class BaseTransactionMiner {
    protected String convertToCsv(Row row, String[] columnNames) {
        StringBuilder sb = new StringBuilder();
        if (columnNames != null) {
            boolean first = true;
            for (String name : columnNames) {
                if (!first) {
                    sb.append(",");
                }
                first = false;

                Object object = row.get(name);
                // A null value adds nothing, so columns a and b with b null give "x", with nothing
                // after the comma.
                if (object != null) {
                    if (object instanceof String) {
                        // Backslashes are doubled before quotes are escaped, so the backslash put
                        // before a quote is not itself doubled.
                        object = object.toString().replace("\\", "\\\\").replace("\"", "\\\"");
                    } else if (object instanceof byte[]) {
                        object = new String(Base64.encodeBase64((byte[]) object));
                    }
                    sb.append("\"").append(object.toString()).append("\"");
                }
            }

        }
        return sb.toString();
    }
}
