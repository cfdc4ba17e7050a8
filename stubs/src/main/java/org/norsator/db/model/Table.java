// Stand-in for the host engine's database layer: a table model (columns, keys, indexes).
package org.norsator.db.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Table implements Cloneable, Comparable<Table> {

    private String catalog;
    private String schema;
    private String name;
    private String type;
    private String description;
    private List<Column> columns = new ArrayList<Column>();
    private List<ForeignKey> foreignKeys = new ArrayList<ForeignKey>();
    private List<IIndex> indices = new ArrayList<IIndex>();

    public Table() {
    }

    public Table(String tableName) {
        this.name = tableName;
    }

    public Table(String catalog, String schema, String tableName) {
        this.catalog = catalog;
        this.schema = schema;
        this.name = tableName;
    }

    public Table(String catalog, String schema, String tableName, String[] columnNames, String[] keyNames) {
        this(catalog, schema, tableName);
        for (String columnName : columnNames) {
            addColumn(new Column(columnName));
        }
        if (keyNames != null) {
            for (String keyName : keyNames) {
                Column column = getColumnWithName(keyName);
                if (column == null) {
                    column = new Column(keyName);
                    addColumn(column);
                }
                column.setPrimaryKey(true);
            }
        }
    }

    public String getCatalog() { return catalog; }
    public void setCatalog(String catalog) { this.catalog = catalog; }
    public String getSchema() { return schema; }
    public void setSchema(String schema) { this.schema = schema; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getNameLowerCase() { return name == null ? null : name.toLowerCase(); }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }

    public void addColumn(Column column) {
        if (column != null) {
            columns.add(column);
        }
    }

    public void addColumn(int idx, Column column) {
        columns.add(idx, column);
    }

    public void removeColumn(Column column) {
        columns.remove(column);
    }

    public void removeAllColumns() {
        columns.clear();
    }

    public int getColumnCount() { return columns.size(); }
    public Column getColumn(int idx) { return columns.get(idx); }
    public Column[] getColumns() { return columns.toArray(new Column[columns.size()]); }
    public List<Column> getColumnsAsList() { return columns; }
    public int getColumnIndex(Column column) { return columns.indexOf(column); }

    public int getColumnIndex(String columnName) {
        for (int i = 0; i < columns.size(); i++) {
            if (columns.get(i).getName().equalsIgnoreCase(columnName)) {
                return i;
            }
        }
        return -1;
    }

    public String[] getColumnNames() {
        String[] names = new String[columns.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = columns.get(i).getName();
        }
        return names;
    }

    public Column getColumnWithName(CharSequence columnName) {
        return findColumn(columnName == null ? null : columnName.toString(), false);
    }

    public Column findColumn(String columnName) {
        return findColumn(columnName, false);
    }

    public Column findColumn(String columnName, boolean caseSensitive) {
        for (Column column : columns) {
            if (caseSensitive ? column.getName().equals(columnName) : column.getName().equalsIgnoreCase(columnName)) {
                return column;
            }
        }
        return null;
    }

    public Column[] getPrimaryKeyColumns() {
        List<Column> list = getPrimaryKeyColumnsAsList();
        return list.toArray(new Column[list.size()]);
    }

    public List<Column> getPrimaryKeyColumnsAsList() {
        List<Column> list = new ArrayList<Column>();
        for (Column column : columns) {
            if (column.isPrimaryKey()) {
                list.add(column);
            }
        }
        return list;
    }

    public String[] getPrimaryKeyColumnNames() {
        List<Column> list = getPrimaryKeyColumnsAsList();
        String[] names = new String[list.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = list.get(i).getName();
        }
        return names;
    }

    public int getPrimaryKeyColumnCount() { return getPrimaryKeyColumnsAsList().size(); }
    public boolean hasPrimaryKey() { return getPrimaryKeyColumnCount() > 0; }

    public Column[] getAutoIncrementColumns() {
        List<Column> list = new ArrayList<Column>();
        for (Column column : columns) {
            if (column.isAutoIncrement()) {
                list.add(column);
            }
        }
        return list.toArray(new Column[list.size()]);
    }

    public List<ForeignKey> getForeignKeys() { return foreignKeys; }
    public int getForeignKeyCount() { return foreignKeys.size(); }
    public ForeignKey getForeignKey(int idx) { return foreignKeys.get(idx); }

    public void addForeignKey(ForeignKey foreignKey) {
        foreignKeys.add(foreignKey);
    }

    public void removeAllForeignKeys() {
        foreignKeys.clear();
    }

    public IIndex[] getIndices() { return indices.toArray(new IIndex[indices.size()]); }
    public int getIndexCount() { return indices.size(); }

    public void addIndex(IIndex index) {
        indices.add(index);
    }

    public IIndex[] getUniqueIndices() {
        List<IIndex> list = new ArrayList<IIndex>();
        for (IIndex index : indices) {
            if (index.isUnique()) {
                list.add(index);
            }
        }
        return list.toArray(new IIndex[list.size()]);
    }

    /** Puts the named columns first, in the given order; the rest keep their order behind them. */
    public void orderColumns(String[] columnNames) {
        List<Column> ordered = new ArrayList<Column>();
        for (String columnName : columnNames) {
            Column column = findColumn(columnName);
            if (column != null && !ordered.contains(column)) {
                ordered.add(column);
            }
        }
        for (Column column : columns) {
            if (!ordered.contains(column)) {
                ordered.add(column);
            }
        }
        columns = ordered;
    }

    public String getFullyQualifiedTableName() {
        return getFullyQualifiedTableName(catalog, schema, name);
    }

    /** Orders tables by their fully qualified name, as the console's sorted table sets list them. */
    @Override
    public int compareTo(Table other) {
        return getFullyQualifiedTableName().compareTo(other.getFullyQualifiedTableName());
    }

    public String getFullyQualifiedTableNameLowerCase() {
        return getFullyQualifiedTableName().toLowerCase();
    }

    public String getFullyQualifiedTableName(String quote) {
        return getFullyQualifiedTableName(catalog, schema, name, quote, ".", ".");
    }

    public String getQualifiedTableName(String quote, String catalogSeparator, String schemaSeparator) {
        return getFullyQualifiedTableName(catalog, schema, name, quote, catalogSeparator, schemaSeparator);
    }

    public static String getFullyQualifiedTableName(String catalogName, String schemaName, String tableName) {
        return getFullyQualifiedTableName(catalogName, schemaName, tableName, "", ".", ".");
    }

    public static String getFullyQualifiedTableName(String catalogName, String schemaName, String tableName,
            String quote, String catalogSeparator, String schemaSeparator) {
        if (quote == null) {
            quote = "";
        }
        return getQualifiedTablePrefix(catalogName, schemaName, quote, catalogSeparator, schemaSeparator)
                + quote + tableName + quote;
    }

    public static String getFullyQualifiedTablePrefix(String catalogName, String schemaName) {
        return getQualifiedTablePrefix(catalogName, schemaName, "", ".", ".");
    }

    public static String getQualifiedTablePrefix(String catalogName, String schemaName, String quote,
            String catalogSeparator, String schemaSeparator) {
        StringBuilder prefix = new StringBuilder();
        if (catalogName != null && catalogName.length() > 0) {
            prefix.append(quote).append(catalogName).append(quote).append(catalogSeparator);
        }
        if (schemaName != null && schemaName.length() > 0) {
            prefix.append(quote).append(schemaName).append(quote).append(schemaSeparator);
        }
        return prefix.toString();
    }

    /** Identifies a table together with its column layout. */
    public String getTableKey() {
        return getFullyQualifiedTableName() + "-" + Arrays.hashCode(getColumnNames());
    }

    public boolean equalsByName(Table other) {
        return other != null && eq(catalog, other.catalog) && eq(schema, other.schema) && eq(name, other.name);
    }

    private static boolean eq(String a, String b) {
        return a == null || a.length() == 0 ? b == null || b.length() == 0 : a.equalsIgnoreCase(b);
    }

    public Table copy() {
        try {
            return clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public Table copyAndFilterColumns(String[] columnNames, String[] keyNames, boolean setPrimaryKeys) {
        return copyAndFilterColumns(columnNames, keyNames, setPrimaryKeys, false);
    }

    /**
     * Copies the table with only the named columns, in that order. With setPrimaryKeys the key
     * flags follow keyNames; with addMissingColumns a name the table lacks is added as a new column.
     */
    public Table copyAndFilterColumns(String[] columnNames, String[] keyNames, boolean setPrimaryKeys,
            boolean addMissingColumns) {
        Table copy = copy();
        copy.columns = new ArrayList<Column>();
        if (columnNames != null) {
            for (String columnName : columnNames) {
                Column column = findColumn(columnName);
                if (column != null) {
                    copy.columns.add(column.clone());
                } else if (addMissingColumns) {
                    copy.columns.add(new Column(columnName));
                }
            }
        }
        if (setPrimaryKeys && keyNames != null && keyNames.length > 0) {
            List<String> keys = new ArrayList<String>();
            for (String keyName : keyNames) {
                keys.add(keyName.toLowerCase());
            }
            for (Column column : copy.columns) {
                column.setPrimaryKey(keys.contains(column.getName().toLowerCase()));
            }
        }
        return copy;
    }

    @Override
    public Table clone() throws CloneNotSupportedException {
        Table copy = (Table) super.clone();
        copy.columns = new ArrayList<Column>();
        for (Column column : columns) {
            copy.columns.add(column.clone());
        }
        copy.foreignKeys = new ArrayList<ForeignKey>();
        for (ForeignKey fk : foreignKeys) {
            copy.foreignKeys.add(fk.clone());
        }
        copy.indices = new ArrayList<IIndex>();
        for (IIndex index : indices) {
            copy.indices.add(index.clone());
        }
        return copy;
    }

    @Override
    public String toString() {
        return getFullyQualifiedTableName();
    }
}
