package com.norsator.symmetric.console.model;

/**
 * A table chosen in a load or compare wizard, kept in a saved selection profile (as JSON): its
 * names, where clause and whether it is selected.
 */
public class SimpleTableSelect {

    private String catalogName;
    private String schemaName;
    private String tableName;
    private String whereClause;
    private boolean selected;

    public SimpleTableSelect(TableSelect tableSelect, boolean selected) {
        this.catalogName = tableSelect.getSourceCatalogName();
        this.schemaName = tableSelect.getSourceSchemaName();
        this.tableName = tableSelect.getSourceTableName();
        this.whereClause = tableSelect.getInitialLoadSelect();
        this.selected = selected;
    }

    public String getCatalogName() { return catalogName; }
    public String getSchemaName() { return schemaName; }
    public String getTableName() { return tableName; }
    public String getWhereClause() { return whereClause; }
    public boolean isSelected() { return selected; }
}
