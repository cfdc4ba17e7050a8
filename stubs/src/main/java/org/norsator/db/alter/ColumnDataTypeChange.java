// Stand-in for the host engine's database layer: changes a column's type.
package org.norsator.db.alter;

import org.norsator.db.model.Column;
import org.norsator.db.model.Database;
import org.norsator.db.model.Table;

public class ColumnDataTypeChange extends ColumnChange {

    private int newTypeCode;

    public ColumnDataTypeChange(Table table, Column column, int newTypeCode) {
        super(table, column);
        this.newTypeCode = newTypeCode;
    }

    public int getNewTypeCode() { return newTypeCode; }

    public void apply(Database database, boolean caseSensitive) {
        findChangedColumn(database, caseSensitive).setMappedTypeCode(newTypeCode);
    }
}
