// Stand-in for the host engine's database layer: one column pair of a foreign key.
package org.norsator.db.model;

public class Reference implements Cloneable {

    private int sequenceValue;
    private Column localColumn;
    private Column foreignColumn;
    private String localColumnName;
    private String foreignColumnName;

    public Reference() {
    }

    public Reference(Column localColumn, Column foreignColumn) {
        setLocalColumn(localColumn);
        setForeignColumn(foreignColumn);
    }

    public int getSequenceValue() { return sequenceValue; }
    public void setSequenceValue(int sequenceValue) { this.sequenceValue = sequenceValue; }
    public Column getLocalColumn() { return localColumn; }

    public void setLocalColumn(Column localColumn) {
        this.localColumn = localColumn;
        this.localColumnName = localColumn == null ? null : localColumn.getName();
    }

    public Column getForeignColumn() { return foreignColumn; }

    public void setForeignColumn(Column foreignColumn) {
        this.foreignColumn = foreignColumn;
        this.foreignColumnName = foreignColumn == null ? null : foreignColumn.getName();
    }

    public String getLocalColumnName() { return localColumnName; }
    public void setLocalColumnName(String localColumnName) { this.localColumnName = localColumnName; }
    public String getForeignColumnName() { return foreignColumnName; }
    public void setForeignColumnName(String foreignColumnName) { this.foreignColumnName = foreignColumnName; }

    @Override
    public Reference clone() {
        try {
            return (Reference) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
