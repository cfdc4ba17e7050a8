// Stand-in for the host engine's database layer: an index of a table model.
package org.norsator.db.model;

public interface IIndex extends Cloneable {

    String getName();

    void setName(String name);

    boolean isUnique();

    IndexColumn[] getColumns();

    void addColumn(IndexColumn column);

    int getColumnCount();

    IIndex clone() throws CloneNotSupportedException;
}
