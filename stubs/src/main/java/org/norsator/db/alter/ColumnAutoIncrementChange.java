// Stand-in for the host engine's database layer: turns a column's auto-increment on or off (the column holds the old setting).
package org.norsator.db.alter;

import org.norsator.db.model.Column;
import org.norsator.db.model.Database;
import org.norsator.db.model.Table;

public class ColumnAutoIncrementChange extends TableChange {

    private Column column;

    public ColumnAutoIncrementChange(Table table, Column column) {
        super(table);
        this.column = column;
    }

    public Column getColumn() { return column; }

    public void apply(Database database, boolean caseSensitive) {
        Column target = findChangedTable(database, caseSensitive).findColumn(column.getName(), caseSensitive);
        target.setAutoIncrement(!column.isAutoIncrement());
    }
}
