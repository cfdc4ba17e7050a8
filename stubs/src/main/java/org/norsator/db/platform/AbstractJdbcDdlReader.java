// Stand-in for the host engine's database layer: reads table models from JDBC DatabaseMetaData.
package org.norsator.db.platform;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

import org.norsator.db.model.Column;
import org.norsator.db.model.Database;
import org.norsator.db.model.ForeignKey;
import org.norsator.db.model.IIndex;
import org.norsator.db.model.Index;
import org.norsator.db.model.IndexColumn;
import org.norsator.db.model.Reference;
import org.norsator.db.model.Table;
import org.norsator.db.model.Trigger;
import org.norsator.db.sql.ISqlTransaction;
import org.norsator.db.sql.Row;
import org.norsator.db.sql.SqlException;
import org.norsator.db.util.BinaryEncoding;
import org.norsator.db.util.TableRow;

public abstract class AbstractJdbcDdlReader implements IDdlReader {

    protected IDatabasePlatform platform;
    protected String[] defaultTableTypes = new String[] { "TABLE" };

    public AbstractJdbcDdlReader(IDatabasePlatform platform) {
        this.platform = platform;
    }

    protected interface MetaDataCallback<T> {
        T run(Connection connection, DatabaseMetaData metaData) throws SQLException;
    }

    protected <T> T withMetaData(MetaDataCallback<T> callback) {
        DataSource dataSource = platform.getDataSource();
        try (Connection connection = dataSource.getConnection()) {
            return callback.run(connection, connection.getMetaData());
        } catch (SQLException e) {
            throw new SqlException(e);
        }
    }

    protected String catalogOrDefault(String catalog) {
        return catalog == null ? platform.getDefaultCatalog() : catalog;
    }

    protected String schemaOrDefault(String schema) {
        return schema == null ? platform.getDefaultSchema() : schema;
    }

    public Database readTables(String catalog, String schema, String[] tableTypes) {
        Database database = new Database();
        for (String tableName : getTableNames(catalog, schema, tableTypes)) {
            Table table = readTable(catalog, schema, tableName);
            if (table != null) {
                database.addTable(table);
            }
        }
        database.initialize();
        return database;
    }

    public Table readTable(final String catalog, final String schema, final String tableName) {
        return withMetaData(new MetaDataCallback<Table>() {
            public Table run(Connection connection, DatabaseMetaData metaData) throws SQLException {
                return readTable(connection, metaData, catalog, schema, tableName);
            }
        });
    }

    public Table readTable(ISqlTransaction transaction, String catalog, String schema, String tableName) {
        return readTable(catalog, schema, tableName);
    }

    /** Reads one table, trying the name as given, then in upper and in lower case. */
    protected Table readTable(Connection connection, DatabaseMetaData metaData, String catalog, String schema,
            String tableName) throws SQLException {
        DatabaseMetaDataWrapper wrapper = new DatabaseMetaDataWrapper(metaData, catalogOrDefault(catalog),
                schemaOrDefault(schema), null);
        for (String name : new String[] { tableName, tableName.toUpperCase(), tableName.toLowerCase() }) {
            try (ResultSet rs = wrapper.getTables(escape(metaData, name))) {
                while (rs.next()) {
                    String found = rs.getString("TABLE_NAME");
                    if (found.equals(name)) {
                        Table table = new Table(rs.getString("TABLE_CAT"), rs.getString("TABLE_SCHEM"), found);
                        table.setType(rs.getString("TABLE_TYPE"));
                        table.setDescription(rs.getString("REMARKS"));
                        DatabaseMetaDataWrapper exact = new DatabaseMetaDataWrapper(metaData, table.getCatalog(),
                                table.getSchema(), null);
                        readColumns(exact, table);
                        readPrimaryKeys(exact, table);
                        for (ForeignKey fk : readForeignKeys(connection, exact, found)) {
                            table.addForeignKey(fk);
                        }
                        for (IIndex index : readIndices(exact, table)) {
                            table.addIndex(index);
                        }
                        return table;
                    }
                }
            }
        }
        return null;
    }

    private static String escape(DatabaseMetaData metaData, String name) throws SQLException {
        String esc = metaData.getSearchStringEscape();
        if (esc == null || esc.isEmpty()) {
            return name;
        }
        return name.replace(esc, esc + esc).replace("_", esc + "_").replace("%", esc + "%");
    }

    protected void readColumns(DatabaseMetaDataWrapper metaData, Table table) throws SQLException {
        try (ResultSet rs = metaData.getColumns(escape(metaData.getMetaData(), table.getName()), "%")) {
            while (rs.next()) {
                if (!table.getName().equals(rs.getString("TABLE_NAME"))) {
                    continue;
                }
                table.addColumn(readColumn(rs));
            }
        }
    }

    protected Column readColumn(ResultSet rs) throws SQLException {
        Column column = new Column(rs.getString("COLUMN_NAME"));
        int jdbcType = rs.getInt("DATA_TYPE");
        String typeName = rs.getString("TYPE_NAME");
        column.setJdbcTypeCode(jdbcType);
        column.setJdbcTypeName(typeName);
        column.setMappedTypeCode(mapJdbcType(jdbcType, typeName));
        int size = rs.getInt("COLUMN_SIZE");
        int scale = rs.getInt("DECIMAL_DIGITS");
        DatabaseInfo info = platform.getDatabaseInfo();
        if (info.hasSize(column.getMappedTypeCode()) || info.hasPrecisionAndScale(column.getMappedTypeCode())) {
            column.setSizeAndScale(size, info.hasPrecisionAndScale(column.getMappedTypeCode()) ? scale : 0);
        }
        column.setRequired(rs.getInt("NULLABLE") == DatabaseMetaData.columnNoNulls);
        column.setDefaultValue(cleanDefaultValue(rs.getString("COLUMN_DEF")));
        column.setAutoIncrement("YES".equalsIgnoreCase(rs.getString("IS_AUTOINCREMENT")));
        column.setDescription(rs.getString("REMARKS"));
        return column;
    }

    /** The model type for a column the driver reports. */
    protected int mapJdbcType(int jdbcType, String typeName) {
        return jdbcType;
    }

    /** Takes the quotes and casts off a default the database reports, so that it reads as in a model. */
    protected String cleanDefaultValue(String defaultValue) {
        if (defaultValue == null) {
            return null;
        }
        String value = defaultValue.trim();
        int cast = value.lastIndexOf("::");
        if (cast > 0 && value.startsWith("'")) {
            value = value.substring(0, cast);
        }
        if (value.equalsIgnoreCase("NULL")) {
            return null;
        }
        if (value.length() > 1 && value.startsWith("'") && value.endsWith("'")) {
            value = value.substring(1, value.length() - 1).replace("''", "'");
        }
        return value;
    }

    protected void readPrimaryKeys(DatabaseMetaDataWrapper metaData, Table table) throws SQLException {
        Map<Short, String> keys = new java.util.TreeMap<Short, String>();
        try (ResultSet rs = metaData.getPrimaryKeys(table.getName())) {
            while (rs.next()) {
                keys.put(rs.getShort("KEY_SEQ"), rs.getString("COLUMN_NAME"));
            }
        }
        for (String name : keys.values()) {
            Column column = table.findColumn(name, true);
            if (column != null) {
                column.setPrimaryKey(true);
            }
        }
    }

    protected Collection<ForeignKey> readForeignKeys(Connection connection, DatabaseMetaDataWrapper metaData,
            String tableName) throws SQLException {
        Map<String, ForeignKey> fks = new LinkedHashMap<String, ForeignKey>();
        try (ResultSet rs = metaData.getForeignKeys(tableName)) {
            while (rs.next()) {
                String name = rs.getString("FK_NAME");
                String key = name != null ? name : rs.getString("PKTABLE_NAME");
                ForeignKey fk = fks.get(key);
                if (fk == null) {
                    fk = new ForeignKey(name);
                    fk.setForeignTableCatalog(rs.getString("PKTABLE_CAT"));
                    fk.setForeignTableSchema(rs.getString("PKTABLE_SCHEM"));
                    fk.setForeignTableName(rs.getString("PKTABLE_NAME"));
                    fks.put(key, fk);
                }
                Reference ref = new Reference();
                ref.setSequenceValue(rs.getShort("KEY_SEQ"));
                ref.setLocalColumnName(rs.getString("FKCOLUMN_NAME"));
                ref.setForeignColumnName(rs.getString("PKCOLUMN_NAME"));
                fk.addReference(ref);
            }
        }
        return new ArrayList<ForeignKey>(fks.values());
    }

    protected Collection<IIndex> readIndices(DatabaseMetaDataWrapper metaData, Table table) throws SQLException {
        Map<String, Index> indices = new LinkedHashMap<String, Index>();
        try (ResultSet rs = metaData.getIndices(table.getName(), false, false)) {
            while (rs.next()) {
                String name = rs.getString("INDEX_NAME");
                String columnName = rs.getString("COLUMN_NAME");
                if (name == null || columnName == null || rs.getShort("TYPE") == DatabaseMetaData.tableIndexStatistic) {
                    continue;
                }
                Index index = indices.get(name);
                if (index == null) {
                    index = new Index(name, !rs.getBoolean("NON_UNIQUE"));
                    indices.put(name, index);
                }
                IndexColumn column = new IndexColumn(columnName);
                column.setOrdinalPosition(rs.getShort("ORDINAL_POSITION"));
                column.setColumn(table.findColumn(columnName, true));
                index.addColumn(column);
            }
        }
        List<IIndex> result = new ArrayList<IIndex>();
        for (Index index : indices.values()) {
            if (!isPrimaryKeyIndex(table, index) && !isForeignKeyIndex(table, index)) {
                result.add(index);
            }
        }
        return result;
    }

    /** The index the database made for the primary key is part of the key, not an index of its own. */
    protected boolean isPrimaryKeyIndex(Table table, Index index) {
        Column[] keys = table.getPrimaryKeyColumns();
        if (!index.isUnique() || keys.length != index.getColumnCount()) {
            return false;
        }
        for (Column key : keys) {
            if (!index.hasColumn(key)) {
                return false;
            }
        }
        return true;
    }

    /** A non-unique index on just the columns of a foreign key is the one the database keeps for that key. */
    protected boolean isForeignKeyIndex(Table table, Index index) {
        if (index.isUnique()) {
            return false;
        }
        for (ForeignKey fk : table.getForeignKeys()) {
            if (fk.getReferenceCount() == index.getColumnCount()) {
                boolean all = true;
                for (Reference ref : fk.getReferences()) {
                    Column column = table.findColumn(ref.getLocalColumnName(), true);
                    all &= column != null && index.hasColumn(column);
                }
                if (all) {
                    return true;
                }
            }
        }
        return false;
    }

    public List<String> getTableTypes() {
        return withMetaData(new MetaDataCallback<List<String>>() {
            public List<String> run(Connection connection, DatabaseMetaData metaData) throws SQLException {
                return strings(metaData.getTableTypes(), "TABLE_TYPE");
            }
        });
    }

    public List<String> getCatalogNames() {
        return withMetaData(new MetaDataCallback<List<String>>() {
            public List<String> run(Connection connection, DatabaseMetaData metaData) throws SQLException {
                return strings(metaData.getCatalogs(), "TABLE_CAT");
            }
        });
    }

    public List<String> getSchemaNames(final String catalog) {
        return withMetaData(new MetaDataCallback<List<String>>() {
            public List<String> run(Connection connection, DatabaseMetaData metaData) throws SQLException {
                List<String> names = new ArrayList<String>();
                try (ResultSet rs = metaData.getSchemas(catalog, null)) {
                    while (rs.next()) {
                        String cat = rs.getString("TABLE_CATALOG");
                        if (catalog == null || cat == null || catalog.equalsIgnoreCase(cat)) {
                            names.add(rs.getString("TABLE_SCHEM"));
                        }
                    }
                }
                return names;
            }
        });
    }

    public List<String> getTableNames(final String catalog, final String schema, final String[] tableTypes) {
        return withMetaData(new MetaDataCallback<List<String>>() {
            public List<String> run(Connection connection, DatabaseMetaData metaData) throws SQLException {
                DatabaseMetaDataWrapper wrapper = new DatabaseMetaDataWrapper(metaData, catalogOrDefault(catalog),
                        schemaOrDefault(schema), tableTypes == null || tableTypes.length == 0 ? defaultTableTypes : tableTypes);
                return strings(wrapper.getTables("%"), "TABLE_NAME");
            }
        });
    }

    public List<String> getColumnNames(String catalog, String schema, String tableName) {
        List<String> names = new ArrayList<String>();
        Table table = readTable(catalog, schema, tableName);
        if (table != null) {
            for (Column column : table.getColumns()) {
                names.add(column.getName());
            }
        }
        return names;
    }

    private static List<String> strings(ResultSet rs, String column) throws SQLException {
        List<String> list = new ArrayList<String>();
        try {
            while (rs.next()) {
                list.add(rs.getString(column));
            }
        } finally {
            rs.close();
        }
        return list;
    }

    /** Triggers as the information schema lists them. */
    public List<Trigger> getTriggers(String catalog, String schema, String tableName) {
        List<Trigger> triggers = new ArrayList<Trigger>();
        String sql = "select * from information_schema.triggers where upper(event_object_table) = upper(?)";
        List<Object> args = new ArrayList<Object>();
        args.add(tableName);
        String cat = catalogOrDefault(catalog);
        String sch = schemaOrDefault(schema);
        if (sch != null) {
            sql += " and upper(event_object_schema) = upper(?)";
            args.add(sch);
        }
        for (Row row : platform.getSqlTemplate().query(sql, args.toArray(), null)) {
            Trigger trigger = new Trigger();
            trigger.setName(row.getString("TRIGGER_NAME"));
            trigger.setCatalogName(row.containsKey("EVENT_OBJECT_CATALOG") ? row.getString("EVENT_OBJECT_CATALOG") : cat);
            trigger.setSchemaName(row.containsKey("EVENT_OBJECT_SCHEMA") ? row.getString("EVENT_OBJECT_SCHEMA") : sch);
            trigger.setTableName(row.getString("EVENT_OBJECT_TABLE"));
            if (row.containsKey("ACTION_STATEMENT")) {
                trigger.setSource(row.getString("ACTION_STATEMENT"));
            }
            if (row.containsKey("EVENT_MANIPULATION") && row.get("EVENT_MANIPULATION") != null) {
                try {
                    trigger.setTriggerType(Trigger.TriggerType.valueOf(row.getString("EVENT_MANIPULATION").toUpperCase()));
                } catch (IllegalArgumentException e) {
                    // a kind of event the model has no name for
                }
            }
            triggers.add(trigger);
        }
        return triggers;
    }

    public Trigger getTriggerFor(Table table, String name) {
        for (Trigger trigger : getTriggers(table.getCatalog(), table.getSchema(), table.getName())) {
            if (trigger.getName().equalsIgnoreCase(name)) {
                return trigger;
            }
        }
        return null;
    }

    /** The foreign keys of other tables that point at this table. */
    public Collection<ForeignKey> getExportedKeys(final Table table) {
        return withMetaData(new MetaDataCallback<Collection<ForeignKey>>() {
            public Collection<ForeignKey> run(Connection connection, DatabaseMetaData metaData) throws SQLException {
                Map<String, ForeignKey> fks = new LinkedHashMap<String, ForeignKey>();
                DatabaseMetaDataWrapper wrapper = new DatabaseMetaDataWrapper(metaData, table.getCatalog(), table.getSchema(), null);
                try (ResultSet rs = wrapper.getExportedKeys(table.getName())) {
                    while (rs.next()) {
                        String key = rs.getString("FKTABLE_NAME") + "." + rs.getString("FK_NAME");
                        ForeignKey fk = fks.get(key);
                        if (fk == null) {
                            fk = new ForeignKey(rs.getString("FK_NAME"));
                            fk.setForeignTableCatalog(rs.getString("FKTABLE_CAT"));
                            fk.setForeignTableSchema(rs.getString("FKTABLE_SCHEM"));
                            fk.setForeignTableName(rs.getString("FKTABLE_NAME"));
                            fks.put(key, fk);
                        }
                        Reference ref = new Reference();
                        ref.setSequenceValue(rs.getShort("KEY_SEQ"));
                        ref.setLocalColumnName(rs.getString("PKCOLUMN_NAME"));
                        ref.setForeignColumnName(rs.getString("FKCOLUMN_NAME"));
                        fk.addReference(ref);
                    }
                }
                return new ArrayList<ForeignKey>(fks.values());
            }
        });
    }

    /** Rows of other tables whose foreign keys point at the given rows, followed until no new row turns up. */
    public List<TableRow> getExportedForeignTableRows(ISqlTransaction transaction, List<TableRow> tableRows,
            Set<TableRow> visited, BinaryEncoding encoding) {
        List<TableRow> found = new ArrayList<TableRow>();
        for (TableRow tableRow : tableRows) {
            if (!visited.add(tableRow)) {
                continue;
            }
            for (ForeignKey fk : getExportedKeys(tableRow.getTable())) {
                Table child = readTable(fk.getForeignTableCatalog(), fk.getForeignTableSchema(), fk.getForeignTableName());
                if (child != null) {
                    found.addAll(selectRows(child, fk, tableRow, true));
                }
            }
        }
        if (!found.isEmpty()) {
            found.addAll(getExportedForeignTableRows(transaction, found, visited, encoding));
        }
        return found;
    }

    /** Rows the given rows point at through their foreign keys, followed until no new row turns up. */
    public List<TableRow> getImportedForeignTableRows(List<TableRow> tableRows, Set<TableRow> visited,
            BinaryEncoding encoding) {
        List<TableRow> found = new ArrayList<TableRow>();
        for (TableRow tableRow : tableRows) {
            if (!visited.add(tableRow)) {
                continue;
            }
            for (ForeignKey fk : tableRow.getTable().getForeignKeys()) {
                Table parent = readTable(fk.getForeignTableCatalog(), fk.getForeignTableSchema(), fk.getForeignTableName());
                if (parent != null) {
                    found.addAll(selectRows(parent, fk, tableRow, false));
                }
            }
        }
        if (!found.isEmpty()) {
            found.addAll(getImportedForeignTableRows(found, visited, encoding));
        }
        return found;
    }

    private List<TableRow> selectRows(Table target, ForeignKey fk, TableRow source, boolean exported) {
        String quote = platform.getDdlBuilder().isDelimitedIdentifierModeOn() ? platform.getDatabaseInfo().getDelimiterToken() : "";
        StringBuilder where = new StringBuilder();
        List<Object> args = new ArrayList<Object>();
        for (Reference ref : fk.getReferences()) {
            String sourceColumn = exported ? ref.getLocalColumnName() : ref.getLocalColumnName();
            String targetColumn = ref.getForeignColumnName();
            Object value = source.getRow().get(sourceColumn);
            if (value == null) {
                return new ArrayList<TableRow>();
            }
            where.append(where.length() > 0 ? " and " : "").append(quote).append(targetColumn).append(quote).append("=?");
            args.add(value);
        }
        String sql = "select * from " + target.getQualifiedTableName(quote, platform.getDatabaseInfo().getCatalogSeparator(),
                platform.getDatabaseInfo().getSchemaSeparator()) + " where " + where;
        List<TableRow> rows = new ArrayList<TableRow>();
        for (Row row : platform.getSqlTemplate().query(sql, args.toArray(), null)) {
            StringBuilder whereSql = new StringBuilder();
            for (Column key : (target.hasPrimaryKey() ? target.getPrimaryKeyColumns() : target.getColumns())) {
                Object value = row.get(key.getName());
                whereSql.append(whereSql.length() > 0 ? " and " : "").append(quote).append(key.getName()).append(quote)
                        .append(value == null ? " is null" : "=" + literal(value, key));
            }
            rows.add(new TableRow(target, row, whereSql.toString(), fk.getReferences().get(0).getForeignColumnName(), fk.getName()));
        }
        return rows;
    }

    private static String literal(Object value, Column column) {
        if (value instanceof Number && column.getMappedTypeCode() != Types.VARCHAR) {
            return value.toString();
        }
        return "'" + value.toString().replace("'", "''") + "'";
    }
}
