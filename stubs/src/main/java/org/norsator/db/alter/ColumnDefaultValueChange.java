// Stand-in for the host engine's database layer: changes a column's default value.
package org.norsator.db.alter;

import org.norsator.db.model.Column;
import org.norsator.db.model.Database;
import org.norsator.db.model.Table;

public class ColumnDefaultValueChange extends ColumnChange {

    private String newDefaultValue;

    public ColumnDefaultValueChange(Table table, Column column, String newDefaultValue) {
        super(table, column);
        this.newDefaultValue = newDefaultValue;
    }

    public String getNewDefaultValue() { return newDefaultValue; }

    public void apply(Database database, boolean caseSensitive) {
        findChangedColumn(database, caseSensitive).setDefaultValue(newDefaultValue);
    }
}
