// Stand-in for the host engine's database layer: changes a column's size and scale.
package org.norsator.db.alter;

import org.norsator.db.model.Column;
import org.norsator.db.model.Database;
import org.norsator.db.model.Table;

public class ColumnSizeChange extends ColumnChange {

    private int newSize;
    private int newScale;

    public ColumnSizeChange(Table table, Column column, int newSize, int newScale) {
        super(table, column);
        this.newSize = newSize;
        this.newScale = newScale;
    }

    public int getNewSize() { return newSize; }
    public int getNewScale() { return newScale; }

    public void apply(Database database, boolean caseSensitive) {
        findChangedColumn(database, caseSensitive).setSizeAndScale(newSize, newScale);
    }
}
