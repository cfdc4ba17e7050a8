// Stand-in for the host engine's database layer: makes a column nullable or not null (the column holds the old setting).
package org.norsator.db.alter;

import org.norsator.db.model.Column;
import org.norsator.db.model.Database;
import org.norsator.db.model.Table;

public class ColumnRequiredChange extends ColumnChange {

    public ColumnRequiredChange(Table table, Column column) {
        super(table, column);
    }

    public void apply(Database database, boolean caseSensitive) {
        Column target = findChangedColumn(database, caseSensitive);
        target.setRequired(!getChangedColumn().isRequired());
    }
}
