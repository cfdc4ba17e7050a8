// Stand-in for the host engine's database layer: the common DDL writer that each platform's builder tunes.
package org.norsator.db.platform;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.norsator.db.alter.AddColumnChange;
import org.norsator.db.alter.ColumnChange;
import org.norsator.db.alter.ColumnAutoIncrementChange;
import org.norsator.db.alter.CopyColumnValueChange;
import org.norsator.db.alter.IModelChange;
import org.norsator.db.alter.RemoveColumnChange;
import org.norsator.db.alter.TableChange;
import org.norsator.db.model.Column;
import org.norsator.db.model.Database;
import org.norsator.db.model.ForeignKey;
import org.norsator.db.model.IIndex;
import org.norsator.db.model.IndexColumn;
import org.norsator.db.model.Reference;
import org.norsator.db.model.Table;
import org.norsator.db.model.TypeMap;

public abstract class AbstractDdlBuilder implements IDdlBuilder {

    protected static final String INDENT = "    ";

    protected String databaseName;
    protected DatabaseInfo databaseInfo = new DatabaseInfo();
    protected boolean delimitedIdentifierModeOn = true;
    protected boolean caseSensitive;

    public AbstractDdlBuilder(String databaseName) {
        this.databaseName = databaseName;
    }

    public String getDatabaseName() { return databaseName; }
    public DatabaseInfo getDatabaseInfo() { return databaseInfo; }
    public boolean isDelimitedIdentifierModeOn() { return delimitedIdentifierModeOn; }
    public void setDelimitedIdentifierModeOn(boolean on) { this.delimitedIdentifierModeOn = on; }
    public boolean isCaseSensitive() { return caseSensitive; }
    public void setCaseSensitive(boolean caseSensitive) { this.caseSensitive = caseSensitive; }

    public String createTables(Database database, boolean dropTables) {
        StringBuilder ddl = new StringBuilder();
        List<Table> tables = Database.sortByForeignKeys(database.getTablesAsList());
        if (dropTables) {
            for (int i = tables.size() - 1; i >= 0; i--) {
                dropTable(tables.get(i), ddl, false, false);
            }
        }
        for (Table table : tables) {
            createTable(table, ddl, false, false);
        }
        if (databaseInfo.isForeignKeysSupported()) {
            for (Table table : tables) {
                createForeignKeys(table, ddl);
            }
        }
        return ddl.toString();
    }

    public String createTable(Table table) {
        StringBuilder ddl = new StringBuilder();
        createTable(table, ddl, false, false);
        return ddl.toString();
    }

    public String dropTables(Database database) {
        StringBuilder ddl = new StringBuilder();
        List<Table> tables = Database.sortByForeignKeys(database.getTablesAsList());
        for (int i = tables.size() - 1; i >= 0; i--) {
            dropTable(tables.get(i), ddl, false, false);
        }
        return ddl.toString();
    }

    public String dropTable(Table table) {
        StringBuilder ddl = new StringBuilder();
        dropTable(table, ddl, false, false);
        return ddl.toString();
    }

    /** Writes the DDL that turns the current model into the desired one; tables only in the current model stay. */
    public String alterDatabase(Database currentModel, Database desiredModel, IAlterDatabaseInterceptor... interceptors) {
        currentModel = currentModel.clone();
        List<IModelChange> changes = new ModelComparator(caseSensitive).compare(currentModel, desiredModel);
        if (interceptors != null) {
            for (IAlterDatabaseInterceptor interceptor : interceptors) {
                changes = interceptor.intercept(changes, currentModel, desiredModel);
            }
        }
        StringBuilder ddl = new StringBuilder();
        List<Table> newTables = new ArrayList<Table>();
        List<TableChange> tableChanges = new ArrayList<TableChange>();
        for (IModelChange change : changes) {
            if (change instanceof ModelComparator.AddTableChange) {
                newTables.add(((ModelComparator.AddTableChange) change).getNewTable());
            } else if (change instanceof TableChange) {
                tableChanges.add((TableChange) change);
            }
        }
        for (Table table : Database.sortByForeignKeys(newTables)) {
            createTable(table, ddl, false, false);
        }
        List<Table> changed = new ArrayList<Table>();
        for (TableChange change : tableChanges) {
            if (!changed.contains(change.getChangedTable())) {
                changed.add(change.getChangedTable());
            }
        }
        for (Table sourceTable : changed) {
            List<TableChange> forTable = new ArrayList<TableChange>();
            for (TableChange change : tableChanges) {
                if (change.getChangedTable() == sourceTable) {
                    forTable.add(change);
                }
            }
            Table targetTable = desiredModel.findTable(sourceTable.getName(), caseSensitive);
            processTableStructureChanges(currentModel, desiredModel, sourceTable, targetTable, forTable, ddl);
        }
        if (databaseInfo.isForeignKeysSupported()) {
            for (Table table : newTables) {
                createForeignKeys(table, ddl);
            }
        }
        return ddl.toString();
    }

    public String alterTable(Table currentTable, Table desiredTable, IAlterDatabaseInterceptor... interceptors) {
        Database current = new Database();
        current.addTable(currentTable);
        Database desired = new Database();
        desired.addTable(desiredTable);
        return alterDatabase(current, desired, interceptors);
    }

    /** Writes the changes left in the list, one statement each, and applies them to the current model. */
    protected void processTableStructureChanges(Database currentModel, Database desiredModel, Table sourceTable,
            Table targetTable, List<TableChange> changes, StringBuilder ddl) {
        List<Column> alteredColumns = new ArrayList<Column>();
        for (TableChange change : changes) {
            if (change instanceof AddColumnChange) {
                AddColumnChange add = (AddColumnChange) change;
                writeTableAlterStmt(change.getChangedTable(), ddl);
                ddl.append(" ADD ");
                writeColumn(change.getChangedTable(), add.getNewColumn(), ddl);
                printEndOfStatement(ddl);
            } else if (change instanceof RemoveColumnChange) {
                writeTableAlterStmt(change.getChangedTable(), ddl);
                ddl.append(" DROP COLUMN ");
                printIdentifier(getColumnName(((RemoveColumnChange) change).getColumn()), ddl);
                printEndOfStatement(ddl);
            } else if (change instanceof CopyColumnValueChange) {
                CopyColumnValueChange copy = (CopyColumnValueChange) change;
                ddl.append("UPDATE ");
                ddl.append(getFullyQualifiedTableNameShorten(change.getChangedTable()));
                ddl.append(" SET ");
                printIdentifier(getColumnName(copy.getTargetColumn()), ddl);
                ddl.append("=");
                printIdentifier(getColumnName(copy.getSourceColumn()), ddl);
                printEndOfStatement(ddl);
            } else if (change instanceof ColumnChange || change instanceof ColumnAutoIncrementChange) {
                Column column = change instanceof ColumnChange ? ((ColumnChange) change).getChangedColumn()
                        : ((ColumnAutoIncrementChange) change).getColumn();
                Column desired = targetTable == null ? null : targetTable.findColumn(column.getName(), caseSensitive);
                if (desired != null && !alteredColumns.contains(desired)) {
                    alteredColumns.add(desired);
                    writeAlterColumn(change.getChangedTable(), column, desired, ddl);
                }
            }
            change.apply(currentModel, caseSensitive);
        }
    }

    /** Changes a column to its desired definition. */
    protected void writeAlterColumn(Table table, Column currentColumn, Column desiredColumn, StringBuilder ddl) {
        writeTableAlterStmt(table, ddl);
        ddl.append(" ALTER COLUMN ");
        writeColumn(table, desiredColumn, ddl);
        printEndOfStatement(ddl);
    }

    protected void createTable(Table table, StringBuilder ddl, boolean temporary, boolean recreate) {
        ddl.append("CREATE TABLE ");
        ddl.append(getFullyQualifiedTableNameShorten(table));
        println("(", ddl);
        Column[] columns = table.getColumns();
        for (int i = 0; i < columns.length; i++) {
            printIndent(ddl);
            writeColumn(table, columns[i], ddl);
            if (i < columns.length - 1 || table.hasPrimaryKey()) {
                println(",", ddl);
            }
        }
        if (table.hasPrimaryKey()) {
            printIndent(ddl);
            writePrimaryKeyStmt(table, table.getPrimaryKeyColumns(), ddl);
        }
        println("", ddl);
        ddl.append(")");
        printEndOfStatement(ddl);
        if (databaseInfo.isIndicesSupported()) {
            for (IIndex index : table.getIndices()) {
                writeExternalIndexCreateStmt(table, index, ddl);
            }
        }
    }

    protected void dropTable(Table table, StringBuilder ddl, boolean temporary, boolean recreate) {
        ddl.append("DROP TABLE ");
        ddl.append(getFullyQualifiedTableNameShorten(table));
        printEndOfStatement(ddl);
    }

    protected void writePrimaryKeyStmt(Table table, Column[] primaryKeyColumns, StringBuilder ddl) {
        ddl.append("PRIMARY KEY (");
        for (int i = 0; i < primaryKeyColumns.length; i++) {
            if (i > 0) {
                ddl.append(", ");
            }
            printIdentifier(getColumnName(primaryKeyColumns[i]), ddl);
        }
        ddl.append(")");
    }

    protected void writeExternalIndexCreateStmt(Table table, IIndex index, StringBuilder ddl) {
        ddl.append(index.isUnique() ? "CREATE UNIQUE INDEX " : "CREATE INDEX ");
        printIdentifier(shortenName(index.getName(), databaseInfo.getMaxIdentifierLength()), ddl);
        ddl.append(" ON ");
        ddl.append(getFullyQualifiedTableNameShorten(table));
        ddl.append(" (");
        IndexColumn[] columns = index.getColumns();
        for (int i = 0; i < columns.length; i++) {
            if (i > 0) {
                ddl.append(", ");
            }
            printIdentifier(columns[i].getName(), ddl);
        }
        ddl.append(")");
        printEndOfStatement(ddl);
    }

    protected void createForeignKeys(Table table, StringBuilder ddl) {
        int idx = 0;
        for (ForeignKey fk : table.getForeignKeys()) {
            idx++;
            writeTableAlterStmt(table, ddl);
            ddl.append(" ADD CONSTRAINT ");
            String name = fk.getName() != null ? fk.getName() : getConstraintName("FK", table, String.valueOf(idx), null);
            printIdentifier(shortenName(name, databaseInfo.getMaxIdentifierLength()), ddl);
            ddl.append(" FOREIGN KEY (");
            writeReferenceColumns(fk, true, ddl);
            ddl.append(") REFERENCES ");
            Table foreign = fk.getForeignTable();
            if (foreign == null) {
                foreign = new Table(fk.getForeignTableCatalog(), fk.getForeignTableSchema(), fk.getForeignTableName());
            }
            ddl.append(getFullyQualifiedTableNameShorten(foreign));
            ddl.append(" (");
            writeReferenceColumns(fk, false, ddl);
            ddl.append(")");
            printEndOfStatement(ddl);
        }
    }

    private void writeReferenceColumns(ForeignKey fk, boolean local, StringBuilder ddl) {
        boolean first = true;
        for (Reference ref : fk.getReferences()) {
            if (!first) {
                ddl.append(", ");
            }
            printIdentifier(local ? ref.getLocalColumnName() : ref.getForeignColumnName(), ddl);
            first = false;
        }
    }

    protected void writeColumn(Table table, Column column, StringBuilder ddl) {
        printIdentifier(getColumnName(column), ddl);
        ddl.append(" ");
        ddl.append(getSqlType(column));
        if (column.getDefaultValue() != null && !column.isAutoIncrement()
                && (databaseInfo.isDefaultValuesForLongTypesSupported() || !isLongType(column))) {
            ddl.append(" DEFAULT ");
            writeColumnDefaultValue(table, column, ddl);
        }
        if (column.isRequired() || column.isPrimaryKey()) {
            ddl.append(" NOT NULL");
        } else if (databaseInfo.isNullAsDefaultValueRequired() && databaseInfo.hasNullDefault(column.getMappedTypeCode())) {
            ddl.append(" NULL");
        }
        if (column.isAutoIncrement()) {
            ddl.append(" ");
            writeColumnAutoIncrementStmt(table, column, ddl);
        }
    }

    protected boolean isLongType(Column column) {
        int type = column.getMappedTypeCode();
        return type == Types.LONGVARCHAR || type == Types.LONGVARBINARY || type == Types.CLOB || type == Types.BLOB
                || type == Types.NCLOB || type == Types.LONGNVARCHAR;
    }

    protected void writeColumnAutoIncrementStmt(Table table, Column column, StringBuilder ddl) {
        ddl.append("GENERATED BY DEFAULT AS IDENTITY");
    }

    protected void writeColumnDefaultValue(Table table, Column column, StringBuilder ddl) {
        printDefaultValue(getNativeDefaultValue(column), column, ddl);
    }

    protected String getNativeDefaultValue(Column column) {
        return column.getDefaultValue();
    }

    protected String mapDefaultValue(String defaultValue, Column column) {
        if (defaultValue == null) {
            return null;
        }
        if (column.getMappedTypeCode() == Types.BIT || column.getMappedTypeCode() == Types.BOOLEAN) {
            if (defaultValue.equalsIgnoreCase("true")) {
                return column.getMappedTypeCode() == Types.BIT ? "1" : "TRUE";
            } else if (defaultValue.equalsIgnoreCase("false")) {
                return column.getMappedTypeCode() == Types.BIT ? "0" : "FALSE";
            }
        }
        return defaultValue;
    }

    protected void printDefaultValue(String defaultValue, Column column, StringBuilder ddl) {
        if (defaultValue == null) {
            ddl.append("NULL");
            return;
        }
        String value = mapDefaultValue(defaultValue, column);
        if (shouldUseQuotes(defaultValue, column)) {
            String quote = databaseInfo.getValueQuoteToken();
            ddl.append(quote).append(value.replace(quote, quote + quote)).append(quote);
        } else {
            ddl.append(value);
        }
    }

    /** Text and date defaults are quoted unless they are a function call or a keyword such as CURRENT_TIMESTAMP. */
    protected boolean shouldUseQuotes(String defaultValue, Column column) {
        String value = defaultValue == null ? "" : defaultValue.trim();
        boolean quotedType = TypeMap.isTextType(column.getMappedTypeCode())
                || TypeMap.isDateTimeType(column.getMappedTypeCode());
        String upper = value.toUpperCase();
        boolean function = upper.startsWith("CURRENT_") || upper.startsWith("SYSDATE") || upper.startsWith("NOW(")
                || upper.startsWith("SYSTIMESTAMP") || (value.endsWith(")") && value.indexOf('(') > 0)
                || (value.startsWith("'") && value.endsWith("'") && value.length() > 1);
        return quotedType && !function;
    }

    public String getSqlType(Column column) {
        int typeCode = column.getMappedTypeCode();
        String nativeType = databaseInfo.getNativeType(typeCode);
        if (nativeType == null) {
            nativeType = column.getMappedType() == null ? "VARCHAR" : column.getMappedType();
        }
        if (nativeType.contains("{0}")) {
            int size = column.getSizeAsInt() > 0 ? column.getSizeAsInt()
                    : databaseInfo.getDefaultSize(typeCode) == null ? 1 : databaseInfo.getDefaultSize(typeCode);
            return nativeType.replace("{0}", "(" + size + ")");
        }
        StringBuilder type = new StringBuilder(nativeType);
        if (nativeType.indexOf('(') < 0) {
            if (databaseInfo.hasSize(typeCode)) {
                int size = column.getSizeAsInt();
                if (size <= 0 && databaseInfo.getDefaultSize(typeCode) != null) {
                    size = databaseInfo.getDefaultSize(typeCode);
                }
                if (size > 0) {
                    type.append("(").append(size).append(")");
                }
            } else if (databaseInfo.hasPrecisionAndScale(typeCode) && column.getSizeAsInt() > 0) {
                type.append("(").append(column.getSizeAsInt());
                if (column.getScale() > 0) {
                    type.append(",").append(column.getScale());
                }
                type.append(")");
            }
        }
        return type.toString();
    }

    protected String getFullyQualifiedTableNameShorten(Table table) {
        StringBuilder name = new StringBuilder();
        if (table.getCatalog() != null && table.getCatalog().length() > 0) {
            name.append(getDelimitedIdentifier(table.getCatalog())).append(databaseInfo.getCatalogSeparator());
        }
        if (table.getSchema() != null && table.getSchema().length() > 0) {
            name.append(getDelimitedIdentifier(table.getSchema())).append(databaseInfo.getSchemaSeparator());
        }
        name.append(getDelimitedIdentifier(getTableName(table.getName())));
        return name.toString();
    }

    protected String getTableName(String tableName) {
        return shortenName(tableName, databaseInfo.getMaxIdentifierLength());
    }

    protected String getColumnName(Column column) {
        return shortenName(column.getName(), databaseInfo.getMaxIdentifierLength());
    }

    /** Joins the parts with underscores and cuts the result to the longest identifier the database takes. */
    protected String getConstraintName(String prefix, Table table, String secondPart, String suffix) {
        StringBuilder name = new StringBuilder();
        if (prefix != null) {
            name.append(prefix).append("_");
        }
        name.append(table.getName());
        if (secondPart != null) {
            name.append("_").append(secondPart);
        }
        if (suffix != null) {
            name.append("_").append(suffix);
        }
        return shortenName(name.toString(), databaseInfo.getMaxIdentifierLength());
    }

    protected String shortenName(String name, int desiredLength) {
        if (name == null || desiredLength <= 0 || name.length() <= desiredLength) {
            return name;
        }
        String hash = Integer.toHexString(name.hashCode()).toUpperCase();
        int keep = Math.max(desiredLength - hash.length(), 0);
        return (name.substring(0, keep) + hash).substring(0, desiredLength);
    }

    protected String getDelimitedIdentifier(String identifier) {
        if (delimitedIdentifierModeOn && databaseInfo.getDelimiterToken() != null) {
            return databaseInfo.getDelimiterToken() + identifier + databaseInfo.getDelimiterToken();
        }
        return identifier;
    }

    protected void writeTableAlterStmt(Table table, StringBuilder ddl) {
        ddl.append("ALTER TABLE ");
        ddl.append(getFullyQualifiedTableNameShorten(table));
    }

    protected void printIdentifier(String identifier, StringBuilder ddl) {
        ddl.append(getDelimitedIdentifier(identifier));
    }

    protected void printlnIdentifier(String identifier, StringBuilder ddl) {
        printIdentifier(identifier, ddl);
        println("", ddl);
    }

    protected void println(String text, StringBuilder ddl) {
        ddl.append(text).append("\n");
    }

    protected void printIndent(StringBuilder ddl) {
        ddl.append(INDENT);
    }

    protected void printEndOfStatement(StringBuilder ddl) {
        println(databaseInfo.getSqlCommandDelimiter(), ddl);
    }
}
