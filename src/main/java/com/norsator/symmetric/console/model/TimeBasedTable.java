/*
 * Wraps a table and collects the candidate column names that callers add one at a time through
 * addTimeBasedColumn. Catalog, schema and name are read through to the wrapped table, and
 * compareTo orders instances by name, ignoring case.
 */
package com.norsator.symmetric.console.model;

import java.util.ArrayList;
import java.util.List;

import org.norsator.db.model.Table;

import com.norsator.symmetric.console.ui.common.ITimeBasedTable;

/**
 * A table of the add-tables wizard with the timestamp (or increasing key) columns that time-based
 * capture could use; ordered by name.
 */
public class TimeBasedTable implements ITimeBasedTable<Table> {

    private Table table;
    private List<String> timeBasedColumns = new ArrayList<String>();

    public TimeBasedTable(Table table) {
        this.table = table;
    }

    @Override
    public Table getTable() { return table; }

    @Override
    public String getCatalog() { return table.getCatalog(); }

    @Override
    public String getSchema() { return table.getSchema(); }

    @Override
    public String getName() { return table.getName(); }

    @Override
    public List<String> getTimeBasedColumns() { return timeBasedColumns; }

    @Override
    public void addTimeBasedColumn(String columnName) {
        // Duplicates are kept, and the list holds the columns in the order they were added.
        timeBasedColumns.add(columnName);
    }

    @Override
    public boolean sourceTableExists() {
        // Checks only the constructor argument; getCatalog, getSchema and getName call through
        // table and throw NullPointerException when it is null.
        return table != null;
    }

    @Override
    public int compareTo(ITimeBasedTable<Table> other) {
        // String.valueOf turns a null name into the text "null", so such a table sorts as that
        // word, e.g. after "Notes" and before "Orders".
        return String.CASE_INSENSITIVE_ORDER.compare(String.valueOf(getName()), String.valueOf(other.getName()));
    }
}
