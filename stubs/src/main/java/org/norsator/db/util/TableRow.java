// Stand-in for the host engine's database layer: one row of a table, found by a where clause (used when following foreign keys).
package org.norsator.db.util;

import java.util.Objects;

import org.norsator.db.model.Table;
import org.norsator.db.sql.Row;

public class TableRow {

    private Table table;
    private Row row;
    private String whereSql;
    private String referenceColumnName;
    private String fkName;

    public TableRow(Table table, Row row, String whereSql, String referenceColumnName, String fkName) {
        this.table = table;
        this.row = row;
        this.whereSql = whereSql;
        this.referenceColumnName = referenceColumnName;
        this.fkName = fkName;
    }

    public Table getTable() { return table; }
    public Row getRow() { return row; }
    public String getWhereSql() { return whereSql; }
    public String getReferenceColumnName() { return referenceColumnName; }
    public String getFkName() { return fkName; }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof TableRow && Objects.equals(table.getFullyQualifiedTableName(),
                ((TableRow) obj).table.getFullyQualifiedTableName()) && Objects.equals(whereSql, ((TableRow) obj).whereSql);
    }

    @Override
    public int hashCode() {
        return Objects.hash(table.getFullyQualifiedTableName(), whereSql);
    }
}
