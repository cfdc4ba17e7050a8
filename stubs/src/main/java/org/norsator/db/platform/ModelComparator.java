// Stand-in for the host engine's database layer: finds the changes that turn one database model into another.
package org.norsator.db.platform;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.norsator.db.alter.AddColumnChange;
import org.norsator.db.alter.ColumnAutoIncrementChange;
import org.norsator.db.alter.ColumnDataTypeChange;
import org.norsator.db.alter.ColumnDefaultValueChange;
import org.norsator.db.alter.ColumnRequiredChange;
import org.norsator.db.alter.ColumnSizeChange;
import org.norsator.db.alter.IModelChange;
import org.norsator.db.alter.RemoveColumnChange;
import org.norsator.db.model.Column;
import org.norsator.db.model.Database;
import org.norsator.db.model.Table;
import org.norsator.db.model.TypeMap;

public class ModelComparator {

    private final boolean caseSensitive;

    public ModelComparator(boolean caseSensitive) {
        this.caseSensitive = caseSensitive;
    }

    /** Adds a table that only the desired model has. */
    public static class AddTableChange implements IModelChange {
        private final Table newTable;

        public AddTableChange(Table newTable) {
            this.newTable = newTable;
        }

        public Table getNewTable() {
            return newTable;
        }

        public void apply(Database database, boolean caseSensitive) {
            database.addTable(newTable.copy());
        }
    }

    public List<IModelChange> compare(Database currentModel, Database desiredModel) {
        List<IModelChange> changes = new ArrayList<IModelChange>();
        for (Table desiredTable : desiredModel.getTables()) {
            Table currentTable = currentModel.findTable(desiredTable.getName(), caseSensitive);
            if (currentTable == null) {
                changes.add(new AddTableChange(desiredTable));
            } else {
                changes.addAll(compareTables(currentTable, desiredTable));
            }
        }
        return changes;
    }

    public List<IModelChange> compareTables(Table currentTable, Table desiredTable) {
        List<IModelChange> changes = new ArrayList<IModelChange>();
        Column[] desiredColumns = desiredTable.getColumns();
        for (int i = 0; i < desiredColumns.length; i++) {
            Column desired = desiredColumns[i];
            Column current = currentTable.findColumn(desired.getName(), caseSensitive);
            if (current == null) {
                changes.add(new AddColumnChange(currentTable, desired, i > 0 ? desiredColumns[i - 1] : null,
                        i < desiredColumns.length - 1 ? desiredColumns[i + 1] : null));
            } else {
                compareColumns(currentTable, current, desired, changes);
            }
        }
        for (Column current : currentTable.getColumns()) {
            if (desiredTable.findColumn(current.getName(), caseSensitive) == null) {
                changes.add(new RemoveColumnChange(currentTable, current));
            }
        }
        return changes;
    }

    private void compareColumns(Table table, Column current, Column desired, List<IModelChange> changes) {
        if (current.getMappedTypeCode() != desired.getMappedTypeCode()
                && !(TypeMap.isTextType(current.getMappedTypeCode()) && TypeMap.isTextType(desired.getMappedTypeCode())
                        && current.getMappedTypeCode() != java.sql.Types.CLOB
                        && desired.getMappedTypeCode() != java.sql.Types.CLOB)) {
            changes.add(new ColumnDataTypeChange(table, current, desired.getMappedTypeCode()));
        } else if (desired.getSize() != null && (desired.getSizeAsInt() > current.getSizeAsInt()
                || desired.getScale() != current.getScale())) {
            changes.add(new ColumnSizeChange(table, current, desired.getSizeAsInt(), desired.getScale()));
        }
        if (current.isRequired() != desired.isRequired() && !desired.isPrimaryKey()) {
            changes.add(new ColumnRequiredChange(table, current));
        }
        if (!Objects.equals(unquote(current.getDefaultValue()), unquote(desired.getDefaultValue()))) {
            changes.add(new ColumnDefaultValueChange(table, current, desired.getDefaultValue()));
        }
        if (current.isAutoIncrement() != desired.isAutoIncrement()) {
            changes.add(new ColumnAutoIncrementChange(table, current));
        }
    }

    private static String unquote(String value) {
        if (value != null && value.length() > 1 && value.startsWith("'") && value.endsWith("'")) {
            return value.substring(1, value.length() - 1);
        }
        return value;
    }
}
