/*
 * Loads column metadata for an Oracle table from the data dictionary and caches it, so redo values
 * can be decoded by column. getTable resolves an optional owner, checks a cache keyed by name, and
 * on a miss runs two queries: primary-key columns, then all columns in COLUMN_ID order. Each
 * column becomes a CollectionField with a coarse value type, an identity flag for primary-key
 * columns and its dictionary attributes as properties. setConnection must be called before the
 * first lookup.
 */
package org.norsator.datasource.oracle;

import org.norsator.datasource.common.*;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads jdbc metadata from database for decoding data in the redo logs
 */
public class TableLoader {

    private final Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Keyed by the name exactly as passed, so 'HR.EMP' and 'hr.emp' are separate entries. Only
     * found tables are stored, so a missing table is queried again on every call.
     */
    private Map<String, CollectionMetaData> tableCache = new HashMap<>();

    private Connection connection;

    /**
     * Overwritten by every getTable(name, owner) call and read by loadTable for names without an
     * owner; null when the last call passed none.
     */
    private String defaultOwner;

    public TableLoader() {
    }

    public void setConnection(Connection connection) {
        this.connection = connection;
    }

    /**
     * Passes no default owner, so a name without an owner is looked up with a null owner.
     */
    public CollectionMetaData getTable(String collectionName) {
        return getTable(collectionName, null);
    }

    /**
     * Looks up all metadata for a table to support decoding data in the redo logs.
     *
     * @param collectionName - table name, optionally prefixed with the owner (OWNER.TABLE)
     * @param defaultOwner   - if the database user is set for current schema, it is valid to use the short table name without the owner.
     * @return the table metadata, or null if the table could not be found
     */
    public CollectionMetaData getTable(String collectionName, String defaultOwner) {
        // Only the default owner is upper-cased; an owner and table parsed from collectionName are
        // bound exactly as given.
        if (defaultOwner != null) {
            this.defaultOwner = defaultOwner;
            this.defaultOwner = this.defaultOwner.toUpperCase();
        } else {
            this.defaultOwner = null;
        }
        // A cache hit returns the earlier result even when defaultOwner differs from that call,
        // since the key is the name alone.
        if (tableCache.containsKey(collectionName)) {
            return tableCache.get(collectionName);
        }
        try {
            CollectionMetaData collection = loadTable(collectionName);

            if (collection == null) {
                log.debug("Unable to look up a table named: " + collectionName +
                        " - make sure the database user has visibility to this table and that the table exists.");
                return null;
            }

            tableCache.put(collectionName, collection);

            return collection;
        } catch (Exception ex) {
            // Every failure becomes an unchecked exception here, including the empty-name error
            // from loadTable.
            throw new RuntimeException(ex);
        }

    }

    private CollectionMetaData loadTable(String collectionName) throws SQLException {
        String owner;
        String table;

        if (StringUtils.isEmpty(collectionName)) {
            throw new LogMinerRuntimeException("collectionName cannot be empty.");
        }
        // 'HR.EMP' gives owner HR and table EMP; 'EMP' uses defaultOwner; with more parts, e.g.
        // 'A.B.C', only the first two are used.
        String[] parts = collectionName.split("\\.");
        if (parts.length == 1) {
            owner = defaultOwner; // allow short version of table name w/o schema owner
            table = parts[0];
        } else {
            owner = parts[0];
            table = parts[1];
        }

        final String PK_SQL = "SELECT COLS.COLUMN_NAME, cols.position, cons.status FROM all_constraints cons, all_cons_columns cols "
                + "WHERE cols.OWNER = ? AND cols.table_name = ? AND cons.constraint_type = 'P' "
                + "AND cons.constraint_name = cols.constraint_name AND cons.owner = cols.owner ORDER BY cols.table_name, cols.position";

        PreparedStatement ps = null;
        ResultSet rs = null;

        // LinkedHashSet keeps primary-key columns in constraint position order and drops a name
        // repeated across rows.
        Set<String> pks = new LinkedHashSet<>();

        try {
            ps = this.connection.prepareStatement(PK_SQL);
            ps.setString(1, owner);
            ps.setString(2, table);
            rs = ps.executeQuery();

            while (rs.next()) {
                String columnName = rs.getString("COLUMN_NAME");
                pks.add(columnName);
            }
        } finally {
            SqlUtils.closeResultSet(rs);
            SqlUtils.closeStatement(ps);
            rs = null;
            ps = null;
        }

        final String SQL = "SELECT COLUMN_NAME, DATA_TYPE, DATA_LENGTH, DATA_SCALE, NULLABLE FROM ALL_TAB_COLUMNS "
                + "WHERE OWNER = ? AND TABLE_NAME = ? ORDER BY COLUMN_ID ASC";

        // These labels are read from each dictionary row by readRow.
        List<String> columns = Arrays.asList("COLUMN_NAME", "DATA_TYPE", "DATA_LENGTH", "DATA_SCALE", "NULLABLE");

        CollectionMetaData collection = null;

        try {
            ps = this.connection.prepareStatement(SQL);
            ps.setString(1, owner);
            ps.setString(2, table);
            rs = ps.executeQuery();

            while (rs.next()) {
                // The collection is only created on the first column row, so a table with no
                // visible columns yields null.
                if (collection == null) {
                    collection = new CollectionMetaData();
                    collection.setCollectionName(collectionName);
                }
                addColumn(columns, rs, collection, pks);
            }
        } finally {
            SqlUtils.closeResultSet(rs);
            SqlUtils.closeStatement(ps);
            rs = null;
            ps = null;
        }
        return collection;
    }


    /**
     * Maps DATA_TYPE by substring, checked in order: NUMBER to NUMBER; anything containing
     * TIMESTAMP or DATE, e.g. 'TIMESTAMP(6) WITH TIME ZONE', to TIMESTAMP; BLOB to HEX. Everything
     * else, such as VARCHAR2, CLOB or RAW, becomes STRING.
     */
    private void addColumn(List<String> columns, ResultSet rs, CollectionMetaData collection, Set<String> pks) throws SQLException {
        Map<String, Object> fieldDetailsRow = readRow(columns, rs);
        CollectionField field = new CollectionField();
        field.setFieldName(fieldDetailsRow.get("COLUMN_NAME").toString());

        String type = fieldDetailsRow.get("DATA_TYPE").toString();
        ValueType fieldType = null;
        if (type.contains("NUMBER")) {
            fieldType = ValueType.NUMBER;
        } else if (type.contains("TIMESTAMP") || type.contains("DATE")) {
            fieldType = ValueType.TIMESTAMP;
        } else if (type.contains("BLOB")) {
            fieldType = ValueType.HEX;
        } else {
            fieldType = ValueType.STRING;
        }
        field.setIdentityField(pks.contains(field.getFieldName()));
        field.setFieldName(fieldDetailsRow.get("COLUMN_NAME").toString());
        field.setType(fieldType);

        // Values are stored via String.valueOf, so a null DATA_SCALE becomes the text 'null'.
        field.getFieldProperties().put("DATA_TYPE", String.valueOf(fieldDetailsRow.get("DATA_TYPE")));
        field.getFieldProperties().put("DATA_LENGTH", String.valueOf(fieldDetailsRow.get("DATA_LENGTH")));
        field.getFieldProperties().put("DATA_SCALE", String.valueOf(fieldDetailsRow.get("DATA_SCALE")));
        field.getFieldProperties().put("NULLABLE", String.valueOf(fieldDetailsRow.get("NULLABLE")));
        field.getFieldProperties().put("DATA_TYPE", type);

        collection.getFields().add(field);
    }

    /**
     * Reads each listed column by label with getObject, so values keep the driver's Java types.
     */
    protected Map<String, Object> readRow(List<String> columns, ResultSet rs) throws SQLException {
        Map<String, Object> row = new HashMap<>();
        for (String column : columns) {
            row.put(column, rs.getObject(column));
        }

        return row;
    }
}
