// Stand-in for the host engine's database layer: a unique or non-unique index.
package org.norsator.db.model;

import java.util.ArrayList;
import java.util.List;

public class Index implements IIndex {

    private String name;
    private boolean unique;
    private List<IndexColumn> columns = new ArrayList<IndexColumn>();

    public Index() {
    }

    public Index(String name, boolean unique) {
        this.name = name;
        this.unique = unique;
    }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public boolean isUnique() { return unique; }
    public void setUnique(boolean unique) { this.unique = unique; }
    public IndexColumn[] getColumns() { return columns.toArray(new IndexColumn[columns.size()]); }
    public int getColumnCount() { return columns.size(); }

    public void addColumn(IndexColumn column) {
        int pos = column.getOrdinalPosition();
        int idx = 0;
        while (idx < columns.size() && pos > 0 && columns.get(idx).getOrdinalPosition() <= pos) {
            idx++;
        }
        columns.add(pos > 0 ? idx : columns.size(), column);
    }

    public boolean hasColumn(Column column) {
        for (IndexColumn c : columns) {
            if (c.getName() != null && c.getName().equalsIgnoreCase(column.getName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Index clone() {
        Index copy = new Index(name, unique);
        for (IndexColumn c : columns) {
            copy.columns.add(c.clone());
        }
        return copy;
    }
}
