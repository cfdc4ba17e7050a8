// Stand-in for the host engine's data export: writes the rows of the given tables as SQL, per table a delete then inserts (the engine's configuration export).
package org.norsator.symmetric.io.data;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

import org.norsator.db.model.Column;
import org.norsator.db.model.Table;
import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.db.sql.Row;

public class DbExportUtils {

    private DbExportUtils() {
    }

    /** For each table that exists, in the given order, a delete of its rows and an insert for every row. */
    public static void extractConfigurationStandalone(IDatabasePlatform platform, List<String> tableNames,
            Writer writer) throws IOException {
        for (String tableName : tableNames) {
            Table table = platform.getTableFromCache(null, null, tableName, false);
            if (table == null) {
                continue;
            }
            Column[] columns = table.getColumns();
            StringBuilder names = new StringBuilder();
            for (int i = 0; i < columns.length; i++) {
                names.append(i > 0 ? ", " : "").append(columns[i].getName());
            }
            writer.write("delete from " + table.getName() + ";\n");
            for (Row row : platform.getSqlTemplate().query("select " + names + " from " + table.getName())) {
                StringBuilder values = new StringBuilder();
                for (int i = 0; i < columns.length; i++) {
                    values.append(i > 0 ? ", " : "").append(literal(row.get(columns[i].getName())));
                }
                writer.write("insert into " + table.getName() + " (" + names + ") values (" + values + ");\n");
            }
        }
        writer.flush();
    }

    private static String literal(Object value) {
        if (value == null) {
            return "null";
        }
        if (value instanceof Number || value instanceof Boolean) {
            return value.toString();
        }
        return "'" + value.toString().replace("'", "''") + "'";
    }
}
