// Stand-in for the host engine's database layer: a change to one column of a table.
package org.norsator.db.alter;

import org.norsator.db.model.Column;
import org.norsator.db.model.Database;
import org.norsator.db.model.Table;

public abstract class ColumnChange extends TableChange {

    private Column changedColumn;

    public ColumnChange(Table table, Column column) {
        super(table);
        this.changedColumn = column;
    }

    public Column getChangedColumn() {
        return changedColumn;
    }

    protected Column findChangedColumn(Database database, boolean caseSensitive) {
        Table table = findChangedTable(database, caseSensitive);
        return table == null ? null : table.findColumn(changedColumn.getName(), caseSensitive);
    }
}
