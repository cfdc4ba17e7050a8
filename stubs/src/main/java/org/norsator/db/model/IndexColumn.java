// Stand-in for the host engine's database layer: a column of an index.
package org.norsator.db.model;

public class IndexColumn implements Cloneable {

    private int ordinalPosition;
    private Column column;
    private String name;

    public IndexColumn() {
    }

    public IndexColumn(String name) {
        this.name = name;
    }

    public IndexColumn(Column column) {
        this.column = column;
        this.name = column.getName();
    }

    public int getOrdinalPosition() { return ordinalPosition; }
    public void setOrdinalPosition(int ordinalPosition) { this.ordinalPosition = ordinalPosition; }
    public Column getColumn() { return column; }
    public void setColumn(Column column) { this.column = column; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    @Override
    public IndexColumn clone() {
        try {
            return (IndexColumn) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
