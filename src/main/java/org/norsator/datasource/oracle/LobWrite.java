/*
 * Holds the pieces of one LOB write record: the owner, table and column it targets, the data
 * chunk, whether that chunk is hex, and the row's where clause. Callers fill it either all at once
 * through the six-argument constructor or field by field through the setters.
 */
package org.norsator.datasource.oracle;

import org.norsator.datasource.common.*;

public class LobWrite {
    private String owner;
    private String tableName;
    private String columnName;
    private String data;
    /**
     * Callers use this flag to choose blob handling (true) or clob handling (false), including
     * which empty-lob marker and which value map apply.
     */
    private boolean hex;
    private String where;

    public LobWrite() {
    }

    public LobWrite(String owner, String tableName, String columnName, String data, boolean isHex, String where) {
        super();
        this.owner = owner;
        this.tableName = tableName;
        this.columnName = columnName;
        this.data = data;
        this.hex = isHex;
        this.where = where;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getWhere() {
        return where;
    }

    public void setWhere(String where) {
        this.where = where;
    }

    public boolean isHex() {
        return hex;
    }

    public void setHex(boolean isHex) {
        this.hex = isHex;
    }

    @Override
    public String toString() {
        // The where clause and the hex flag are left out of this text.
        return "LobWrite [owner=" + owner + ", tableName=" + tableName + ", columnName=" + columnName + ", data=" + data + "]";
    }

}
