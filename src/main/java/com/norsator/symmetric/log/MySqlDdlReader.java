/*
 * Reads column metadata for MySQL tables with SHOW COLUMNS and caches it under a "database.table"
 * key for the life of the reader. init must supply the connection before the first lookup. Primary
 * key columns become identity fields, and binary or blob types get an isBinary property of "true".
 */
package com.norsator.symmetric.log;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.norsator.datasource.common.CollectionField;

public class MySqlDdlReader {

    private Map<String, List<CollectionField>> collectionFields = new HashMap<>();
    
    private Connection connection;

    public void init(Connection connection) {
        this.connection = connection;
    }

    public List<CollectionField> getCollectionFields(String databaseName, String tableName) {        
        String key = databaseName + "." + tableName;
        // Cached entries are never evicted; a failed load stores nothing, so the next call queries
        // again.
        if (collectionFields.containsKey(key)) {
            return collectionFields.get(key);
        }
        try {
            List<CollectionField> fields = loadCollectionFields(databaseName, tableName);
            collectionFields.put(key, fields);
            return fields;
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    private List<CollectionField> loadCollectionFields(String databaseName, String tableName) throws SQLException {
        if (StringUtils.isEmpty(databaseName) || StringUtils.isEmpty(tableName)) {
            // This exception is also caught in getCollectionFields and rethrown wrapped in a
            // RuntimeException.
            throw new MySqlLogMinerException("databaseName and tableName cannot be empty.");
        }
        // Identifiers go inside backticks with each backtick doubled, so table my`t becomes
        // `my``t`.
        String sql = "SHOW COLUMNS IN `" + tableName.replace("`", "``") + "` IN `" + databaseName.replace("`", "``") + "`";
        List<CollectionField> fields = new ArrayList<>();
        try (
                PreparedStatement ps = connection.prepareStatement(sql);
                ResultSet rs = ps.executeQuery();) {
            while(rs.next()) {
                CollectionField field = new CollectionField();
                field.setFieldName(rs.getString("Field"));
                field.setIdentityField("PRI".equals(rs.getString("Key")));
                String type = rs.getString("Type");
                // Matches BINARY, VARBINARY and every BLOB variant by substring, stored as the
                // string "true" or "false".
                field.getFieldProperties().put("isBinary", String.valueOf(StringUtils.containsIgnoreCase(type, "binary") ||
                		StringUtils.containsIgnoreCase(type, "blob")));
                fields.add(field);
            }
        } 
        return fields;
    }

}
