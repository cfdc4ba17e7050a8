// Stand-in for the host engine's database layer: copies the values of one column into another of the same table.
package org.norsator.db.alter;

import org.norsator.db.model.Column;
import org.norsator.db.model.Database;
import org.norsator.db.model.Table;

public class CopyColumnValueChange extends TableChange {

    private Column sourceColumn;
    private Column targetColumn;

    public CopyColumnValueChange(Table table, Column sourceColumn, Column targetColumn) {
        super(table);
        this.sourceColumn = sourceColumn;
        this.targetColumn = targetColumn;
    }

    public Column getSourceColumn() { return sourceColumn; }
    public Column getTargetColumn() { return targetColumn; }

    public void apply(Database database, boolean caseSensitive) {
        // the model does not hold data, so nothing changes in it
    }
}
