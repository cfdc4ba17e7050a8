// Stand-in for the host engine's database layer: a change to one table of a model.
package org.norsator.db.alter;

import org.norsator.db.model.Database;
import org.norsator.db.model.Table;

public abstract class TableChange implements IModelChange {

    private Table changedTable;

    public TableChange(Table changedTable) {
        this.changedTable = changedTable;
    }

    public Table getChangedTable() {
        return changedTable;
    }

    /** The table in the given model that this change is about. */
    protected Table findChangedTable(Database database, boolean caseSensitive) {
        return database.findTable(changedTable.getName(), caseSensitive);
    }
}
