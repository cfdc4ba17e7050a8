package com.norsator.symmetric.console.model;

/**
 * Subsets rows by the value of a column, e.g. STATUS=OPEN.
 */
public class ColumnRule extends AbstractSubsetRule {

    private String columnName;
    private String represents;

    public String getColumnName() { return columnName; }
    public void setColumnName(String columnName) { this.columnName = columnName; }
    public String getRepresents() { return represents; }
    public void setRepresents(String represents) { this.represents = represents; }
}
