/*
 * Caches MySQL column metadata for each database and table pair, filling an entry from SHOW
 * COLUMNS on the first lookup. setConnection must be called before any uncached lookup. All calls
 * share the one map and connection.
 */
package com.norsator.symmetric.log;

import com.norsator.symmetric.console.impl.TableField;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.norsator.db.sql.SqlUtils;

public class MySqlTableFieldCache {

    private Map<String, List<TableField>> tableFieldCache = new HashMap<String, List<TableField>>();

    private Connection connection;

    public void setConnection(Connection connection) {
        this.connection = connection;
    }

    public List<TableField> getTableFields(final String databaseName, final String tableName) {
        // For example, database sales and table orders give the key sales.orders.
        final String key = databaseName + "." + tableName;
        if (tableFieldCache.containsKey(key)) {
            return tableFieldCache.get(key);
        } else {
            // A failed query is not cached, so the next call retries it. Checked SQLException and
            // InvalidTableException are both wrapped in RuntimeException.
            try {
                final List<TableField> tableFields = queryTableFields(databaseName, tableName);
                tableFieldCache.put(key, tableFields);
                return tableFields;
            } catch (final Exception ex) {
                throw new RuntimeException(ex);
            }
        }
    }

    private List<TableField> queryTableFields(final String databaseName, final String tableName) throws SQLException {
        // Null or empty names are rejected before any SQL runs.
        if (StringUtils.isEmpty(databaseName) || StringUtils.isEmpty(tableName)) {
            throw new InvalidTableException("databaseName and tableName cannot be empty.");
        }

        final String query = "SHOW COLUMNS IN " + SqlUtils.sanitizeIdentifier(tableName) + " IN " +  SqlUtils.sanitizeIdentifier(databaseName);
        final List<TableField> result = new ArrayList<>();
        try (final PreparedStatement ps = connection.prepareStatement(query);
                final ResultSet rs = ps.executeQuery();) {
            while (rs.next()) {
                final TableField tableField = new TableField();
                tableField.setName(rs.getString("Field"));
                // Only the key value PRI marks a primary key. Values such as UNI or MUL leave it
                // false.
                tableField.setPrimaryKey("PRI".equals(rs.getString("Key")));
                final String type = rs.getString("Type");
                // The match ignores case, so varbinary(16) or LONGBLOB store "true" and
                // varchar(20) stores "false" as a string attribute.
                tableField.getAttributes().put("isBinary", String.valueOf(Strings.CI.contains(type, "binary") || Strings.CI.contains(type, "blob")));
                result.add(tableField);
            }
        }
        return result;
    }
}
