// Stand-in for the host engine's database layer: what a DML statement is built from (type, table, keys, columns).
package org.norsator.db.sql;

import org.norsator.db.model.Column;
import org.norsator.db.model.Table;
import org.norsator.db.platform.DatabaseInfo;

public class DmlStatementOptions implements Cloneable {

    private DmlStatement.DmlType dmlType;
    private String catalogName;
    private String schemaName;
    private String tableName;
    private Column[] keys;
    private Column[] columns;
    private boolean[] nullKeyValues;
    private String textColumnExpression;
    private DatabaseInfo databaseInfo;
    private boolean quotedIdentifiers;

    public DmlStatementOptions(DmlStatement.DmlType dmlType, String tableName) {
        this.dmlType = dmlType;
        this.tableName = tableName;
    }

    public DmlStatementOptions(DmlStatement.DmlType dmlType, Table table) {
        this(dmlType, table.getName());
        this.catalogName = table.getCatalog();
        this.schemaName = table.getSchema();
        this.keys = table.getPrimaryKeyColumns();
        this.columns = table.getColumns();
    }

    private DmlStatementOptions copy() {
        try {
            return (DmlStatementOptions) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A copy with another statement type, so one set of options serves several statements. */
    public DmlStatementOptions dmlType(DmlStatement.DmlType dmlType) {
        DmlStatementOptions copy = copy();
        copy.dmlType = dmlType;
        return copy;
    }

    public DmlStatementOptions catalogName(String catalogName) { this.catalogName = catalogName; return this; }
    public DmlStatementOptions schemaName(String schemaName) { this.schemaName = schemaName; return this; }
    public DmlStatementOptions keys(Column[] keys) { this.keys = keys; return this; }
    public DmlStatementOptions columns(Column[] columns) { this.columns = columns; return this; }
    public DmlStatementOptions nullKeyValues(boolean[] nullKeyValues) { this.nullKeyValues = nullKeyValues; return this; }
    public DmlStatementOptions textColumnExpression(String expression) { this.textColumnExpression = expression; return this; }
    public DmlStatementOptions databaseInfo(DatabaseInfo databaseInfo) { this.databaseInfo = databaseInfo; return this; }
    public DmlStatementOptions quotedIdentifiers(boolean quotedIdentifiers) { this.quotedIdentifiers = quotedIdentifiers; return this; }

    public DmlStatement.DmlType getDmlType() { return dmlType; }
    public String getCatalogName() { return catalogName; }
    public String getSchemaName() { return schemaName; }
    public String getTableName() { return tableName; }
    public Column[] getKeys() { return keys; }
    public Column[] getColumns() { return columns; }
    public boolean[] getNullKeyValues() { return nullKeyValues; }
    public String getTextColumnExpression() { return textColumnExpression; }
    public DatabaseInfo getDatabaseInfo() { return databaseInfo; }
    public boolean isQuotedIdentifiers() { return quotedIdentifiers; }
}
