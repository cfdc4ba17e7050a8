// Stand-in for the host engine's database layer: adds a column to a table, between two given columns.
package org.norsator.db.alter;

import org.norsator.db.model.Column;
import org.norsator.db.model.Database;
import org.norsator.db.model.Table;

public class AddColumnChange extends TableChange {

    private Column newColumn;
    private Column previousColumn;
    private Column nextColumn;

    public AddColumnChange(Table table, Column newColumn, Column previousColumn, Column nextColumn) {
        super(table);
        this.newColumn = newColumn;
        this.previousColumn = previousColumn;
        this.nextColumn = nextColumn;
    }

    public Column getNewColumn() { return newColumn; }
    public Column getPreviousColumn() { return previousColumn; }
    public Column getNextColumn() { return nextColumn; }

    public boolean isAtEnd() {
        return nextColumn == null;
    }

    public void apply(Database database, boolean caseSensitive) {
        Table table = findChangedTable(database, caseSensitive);
        Column column = newColumn.clone();
        if (previousColumn != null) {
            Column prev = table.findColumn(previousColumn.getName(), caseSensitive);
            table.addColumn(table.getColumnIndex(prev) + 1, column);
        } else if (nextColumn != null) {
            Column next = table.findColumn(nextColumn.getName(), caseSensitive);
            table.addColumn(Math.max(table.getColumnIndex(next), 0), column);
        } else {
            table.addColumn(column);
        }
    }
}
