// Stand-in for the host engine's database layer: builds insert, update, delete and select SQL for a table.
package org.norsator.db.sql;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.apache.commons.codec.binary.Hex;
import org.norsator.db.model.Column;
import org.norsator.db.model.TypeMap;
import org.norsator.db.platform.DatabaseInfo;
import org.norsator.db.util.BinaryEncoding;

public class DmlStatement {

    public enum DmlType {
        INSERT, UPDATE, DELETE, UPSERT, SELECT, SELECT_ALL, FROM, WHERE, COUNT, UNKNOWN
    }

    protected DmlType dmlType;
    protected String catalogName;
    protected String schemaName;
    protected String tableName;
    protected Column[] keys;
    protected Column[] columns;
    protected boolean[] nullKeyValues;
    protected String textColumnExpression;
    protected DatabaseInfo databaseInfo;
    protected String quote;
    protected String sql;
    protected int[] types;

    public DmlStatement(DmlStatementOptions options) {
        this.dmlType = options.getDmlType();
        this.catalogName = options.getCatalogName();
        this.schemaName = options.getSchemaName();
        this.tableName = options.getTableName();
        this.keys = options.getKeys() == null ? new Column[0] : options.getKeys();
        this.columns = options.getColumns() == null ? new Column[0] : options.getColumns();
        this.nullKeyValues = options.getNullKeyValues();
        this.textColumnExpression = options.getTextColumnExpression();
        this.databaseInfo = options.getDatabaseInfo() == null ? new DatabaseInfo() : options.getDatabaseInfo();
        this.quote = options.isQuotedIdentifiers() && databaseInfo.getDelimiterToken() != null
                ? databaseInfo.getDelimiterToken() : "";
        this.sql = buildSql();
        this.types = buildTypes();
    }

    public DmlType getDmlType() { return dmlType; }
    public String getSql() { return sql; }
    public int[] getTypes() { return types; }
    public Column[] getKeys() { return keys; }
    public Column[] getColumns() { return columns; }

    protected String getTableName() {
        StringBuilder name = new StringBuilder();
        if (catalogName != null && catalogName.length() > 0) {
            name.append(quote).append(catalogName).append(quote).append(databaseInfo.getCatalogSeparator());
        }
        if (schemaName != null && schemaName.length() > 0) {
            name.append(quote).append(schemaName).append(quote).append(databaseInfo.getSchemaSeparator());
        }
        return name.append(quote).append(tableName).append(quote).toString();
    }

    protected String name(Column column) {
        return quote + column.getName() + quote;
    }

    protected String selectColumn(Column column) {
        if (textColumnExpression != null && textColumnExpression.length() > 0 && column.isOfTextType()) {
            return textColumnExpression.replace("$(columnName)", name(column)) + " as " + name(column);
        }
        return name(column);
    }

    protected String buildSql() {
        switch (dmlType) {
            case INSERT:
                return "insert into " + getTableName() + " (" + join(columns, ", ", false) + ") values ("
                        + placeholders(columns.length) + ")";
            case UPDATE:
                return "update " + getTableName() + " set " + assignments(columns) + " where " + keyConditions();
            case DELETE:
                return "delete from " + getTableName() + " where " + keyConditions();
            case SELECT:
                return "select " + join(columns, ", ", true) + " from " + getTableName() + " where " + keyConditions();
            case SELECT_ALL:
                return "select " + join(columns, ", ", true) + " from " + getTableName();
            case COUNT:
                return "select count(*) from " + getTableName();
            case FROM:
                return " from " + getTableName() + " ";
            case WHERE:
                return " where " + keyConditions();
            default:
                throw new IllegalStateException("No SQL for a statement of type " + dmlType);
        }
    }

    protected int[] buildTypes() {
        List<Column> bound = new ArrayList<Column>();
        switch (dmlType) {
            case INSERT:
                addAll(bound, columns);
                break;
            case UPDATE:
                addAll(bound, columns);
                addKeys(bound);
                break;
            case DELETE:
            case SELECT:
            case WHERE:
                addKeys(bound);
                break;
            default:
                break;
        }
        int[] result = new int[bound.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = bound.get(i).getMappedTypeCode();
        }
        return result;
    }

    private static void addAll(List<Column> list, Column[] cols) {
        for (Column c : cols) {
            list.add(c);
        }
    }

    private void addKeys(List<Column> list) {
        for (int i = 0; i < keys.length; i++) {
            if (nullKeyValues == null || i >= nullKeyValues.length || !nullKeyValues[i]) {
                list.add(keys[i]);
            }
        }
    }

    protected String join(Column[] cols, String separator, boolean select) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < cols.length; i++) {
            if (i > 0) {
                b.append(separator);
            }
            b.append(select ? selectColumn(cols[i]) : name(cols[i]));
        }
        return b.toString();
    }

    private static String placeholders(int count) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < count; i++) {
            b.append(i > 0 ? ", ?" : "?");
        }
        return b.toString();
    }

    private String assignments(Column[] cols) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < cols.length; i++) {
            b.append(i > 0 ? ", " : "").append(name(cols[i])).append(" = ?");
        }
        return b.toString();
    }

    protected String keyConditions() {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < keys.length; i++) {
            b.append(i > 0 ? " and " : "").append(name(keys[i]));
            b.append(nullKeyValues != null && i < nullKeyValues.length && nullKeyValues[i] ? " is null" : " = ?");
        }
        return b.toString();
    }

    /** The statement with the row's values written in as literals. */
    public String buildDynamicSql(BinaryEncoding encoding, Row row, boolean useVariableDates, boolean useJdbcTimestampFormat) {
        return buildDynamicSql(encoding, row, useVariableDates, useJdbcTimestampFormat, keys);
    }

    /** The delete statement for the row, its keys written in as literals. */
    public String buildDynamicDeleteSql(BinaryEncoding encoding, Row row, boolean useVariableDates,
            boolean useJdbcTimestampFormat) {
        StringBuilder b = new StringBuilder("delete from ").append(getTableName()).append(" where ");
        appendKeyLiterals(b, encoding, row, useJdbcTimestampFormat);
        return b.append(databaseInfo.getSqlCommandDelimiter()).toString();
    }

    protected String buildDynamicSql(BinaryEncoding encoding, Row row, boolean useVariableDates,
            boolean useJdbcTimestampFormat, Column[] keyColumns) {
        StringBuilder b = new StringBuilder();
        switch (dmlType) {
            case INSERT:
                b.append("insert into ").append(getTableName()).append(" (").append(join(columns, ", ", false))
                        .append(") values (");
                for (int i = 0; i < columns.length; i++) {
                    b.append(i > 0 ? ", " : "").append(literal(encoding, columns[i], row.get(columns[i].getName()),
                            useJdbcTimestampFormat));
                }
                b.append(")");
                break;
            case UPDATE:
                b.append("update ").append(getTableName()).append(" set ");
                for (int i = 0; i < columns.length; i++) {
                    b.append(i > 0 ? ", " : "").append(name(columns[i])).append(" = ").append(literal(encoding,
                            columns[i], row.get(columns[i].getName()), useJdbcTimestampFormat));
                }
                b.append(" where ");
                appendKeyLiterals(b, encoding, row, useJdbcTimestampFormat);
                break;
            case DELETE:
                b.append("delete from ").append(getTableName()).append(" where ");
                appendKeyLiterals(b, encoding, row, useJdbcTimestampFormat);
                break;
            default:
                b.append(sql);
                break;
        }
        return b.append(databaseInfo.getSqlCommandDelimiter()).toString();
    }

    private void appendKeyLiterals(StringBuilder b, BinaryEncoding encoding, Row row, boolean useJdbcTimestampFormat) {
        for (int i = 0; i < keys.length; i++) {
            Object value = row.get(keys[i].getName());
            b.append(i > 0 ? " and " : "").append(name(keys[i]));
            b.append(value == null ? " is null" : " = " + literal(encoding, keys[i], value, useJdbcTimestampFormat));
        }
    }

    protected String literal(BinaryEncoding encoding, Column column, Object value, boolean useJdbcTimestampFormat) {
        if (value == null) {
            return "null";
        }
        String q = databaseInfo.getValueQuoteToken();
        if (column.isOfBinaryType()) {
            byte[] bytes;
            if (value instanceof byte[]) {
                bytes = (byte[]) value;
            } else if (encoding == BinaryEncoding.HEX) {
                try {
                    bytes = Hex.decodeHex(value.toString());
                } catch (org.apache.commons.codec.DecoderException e) {
                    throw new IllegalArgumentException(e);
                }
            } else if (encoding == BinaryEncoding.BASE64) {
                bytes = Base64.getDecoder().decode(value.toString());
            } else {
                bytes = value.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8);
            }
            return "X" + q + Hex.encodeHexString(bytes) + q;
        } else if (TypeMap.isNumericType(column.getMappedTypeCode()) && !(value instanceof Boolean)) {
            return value.toString();
        } else if (value instanceof Boolean) {
            return ((Boolean) value) ? "1" : "0";
        } else if (value instanceof java.util.Date) {
            String text = new java.sql.Timestamp(((java.util.Date) value).getTime()).toString();
            return useJdbcTimestampFormat ? "{ts " + q + text + q + "}" : q + text + q;
        }
        return q + value.toString().replace(q, q + q) + q;
    }
}
