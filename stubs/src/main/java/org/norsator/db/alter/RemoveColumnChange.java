// Stand-in for the host engine's database layer: drops a column from a table.
package org.norsator.db.alter;

import org.norsator.db.model.Column;
import org.norsator.db.model.Database;
import org.norsator.db.model.Table;

public class RemoveColumnChange extends TableChange {

    private Column column;

    public RemoveColumnChange(Table table, Column column) {
        super(table);
        this.column = column;
    }

    public Column getColumn() { return column; }

    public void apply(Database database, boolean caseSensitive) {
        Table table = findChangedTable(database, caseSensitive);
        table.removeColumn(table.findColumn(column.getName(), caseSensitive));
    }
}
